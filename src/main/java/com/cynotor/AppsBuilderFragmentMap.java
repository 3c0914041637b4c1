/*
 * Hosts a map screen: once the base class's content job reports SUCCESS, it adds
 * AppsBuilderSupportMapFragment into R.id.map with this fragment's arguments. Menu choices for map
 * type, traffic and location are then forwarded to that map fragment.
 */
package com.cynotor;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;

public class AppsBuilderFragmentMap extends AppsBuilderFragment
{
	private final String LOG_TAG = "AppsBuilderFragmentMap";

	private FragmentManager fragmentManager;	

	private AppsBuilderSupportMapFragment supportMapFragment;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is stored in the inherited view field before delegating, and the base
		// onCreateView supplies the returned view.
		view = inflater.inflate(R.layout.mapview, container, false);

		return super.onCreateView(inflater, container, savedInstanceState);		
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	

		// The map is built only on SUCCESS; any other result leaves supportMapFragment null, so
		// menu selections fall through to the base class.
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {					
			@Override
			public void callback(AppsBuilderApplication.ABResult result) {
				if(result.equals(AppsBuilderApplication.ABResult.SUCCESS)){
					prepareMap();
				}
			}
		};

	}
	
	private void prepareMap(){
		supportMapFragment = new AppsBuilderSupportMapFragment();
		// The map fragment receives the same arguments Bundle as this fragment, and is added
		// through getFragmentManager rather than a child manager.
		supportMapFragment.setArguments(getArguments());
		fragmentManager = getFragmentManager();

		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.add(R.id.map, supportMapFragment);
		fragmentTransaction.show(supportMapFragment);
		fragmentTransaction.commit();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is not cleared, so the map actions are added to whatever it already holds.
		inflater.inflate(R.menu.mapmenu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean handled = true;
		// The map exists only once the content job has succeeded.
		if(supportMapFragment == null) return super.onOptionsItemSelected(item);
		if(item.getItemId() == R.id.satellite){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else if(item.getItemId() == R.id.hibrid){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if(item.getItemId() == R.id.terrain){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
		} else if(item.getItemId() == R.id.normal){
			supportMapFragment.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		} else if(item.getItemId() == R.id.traffic){
			// Traffic and location are toggles: the stored flag is flipped, then the map fragment
			// applies it.
			supportMapFragment.setTraffic(!supportMapFragment.getTraffic());
			supportMapFragment.showTraffic();
			// to do refresh menu
		} else if(item.getItemId() == R.id.location){
			supportMapFragment.setShowPosition(!supportMapFragment.getShowPosition());
			supportMapFragment.showPosition();		
			// to do refresh menu
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;    	
	}
}
