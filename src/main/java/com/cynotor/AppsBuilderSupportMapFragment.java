/*
 * Map screen for a category. Once the activity exists, it reads the feed named by the "feed"
 * argument through the application and adds a titled marker for each item that has both latitude
 * and longitude. The traffic and showPosition setters only store their flag. showTraffic and
 * showPosition then apply the stored value to the map, so a setter must run before its matching
 * call to take effect.
 */
package com.cynotor;

import android.os.Bundle;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map of a category: the places of its feed as markers, with map type, traffic and position.
 */
public class AppsBuilderSupportMapFragment extends SupportMapFragment {

	private boolean traffic;
	private boolean showPosition;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		AppsBuilderApplication app = (AppsBuilderApplication) getActivity().getApplication();
		JSONObject feed = app.getFeed(getActivity(), getArguments().getString("feed"));
		// A missing feed or items array leaves the map without markers, and items lacking either
		// coordinate are skipped.
		JSONArray items = feed == null ? null : feed.optJSONArray("items");
		for(int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			if(item.has("latitude") && item.has("longitude")) {
				getMap().addMarker(new MarkerOptions()
						.position(new LatLng(item.optDouble("latitude"), item.optDouble("longitude")))
						.title(item.optString("title")));
			}
		}
	}

	public boolean getTraffic() {
		return traffic;
	}

	public void setTraffic(boolean traffic) {
		this.traffic = traffic;
	}

	public boolean getShowPosition() {
		return showPosition;
	}

	public void setShowPosition(boolean showPosition) {
		this.showPosition = showPosition;
	}

	public void setMapType(int type) {
		getMap().setMapType(type);
	}

	public void showTraffic() {
		getMap().setTrafficEnabled(traffic);
	}

	public void showPosition() {
		getMap().setMyLocationEnabled(showPosition);
	}
}
