/*
 * Plain stand-in for the Google Maps SupportMapFragment (a map renderer is not rebuilt here): its
 * view is a text that shows the state of its GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView view = new TextView(getActivity());
		view.setBackgroundColor(0xFFE8F5E9);
		view.setTextColor(0xFF1B5E20);
		map = new GoogleMap(view);
		return view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
