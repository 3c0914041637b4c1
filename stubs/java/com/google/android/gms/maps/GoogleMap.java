/*
 * Plain stand-in for the Google Maps GoogleMap (a map renderer is not rebuilt here): it keeps the
 * map type, traffic and my-position flags and the markers, and writes them on its view.
 */
package com.google.android.gms.maps;

import android.text.TextUtils;
import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
	private static final String[] TYPE_NAMES = {"none", "normal", "satellite", "terrain", "hybrid"};

	private final TextView view;
	private final List<String> markers = new ArrayList<String>();
	private int mapType = MAP_TYPE_NORMAL;
	private boolean traffic;
	private boolean myLocation;

	GoogleMap(TextView view) {
		this.view = view;
		show();
	}

	public void setMapType(int type) {
		mapType = type;
		show();
	}

	public void setTrafficEnabled(boolean enabled) {
		traffic = enabled;
		show();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocation = enabled;
		show();
	}

	/**
	 * Returns nothing here, unlike Google Maps, where addMarker returns the Marker it placed.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options.getTitle() + " (" + options.getPosition().latitude + ", " + options.getPosition().longitude + ")");
		show();
	}

	private void show() {
		view.setText("Map: " + TYPE_NAMES[mapType] + "\nTraffic: " + (traffic ? "on" : "off")
				+ "\nMy position: " + (myLocation ? "on" : "off") + "\n" + TextUtils.join("\n", markers));
	}
}
