/*
 * Plain stand-in for Google Play services' LocationClient (a device service, not rebuilt here):
 * it only records that it was connected.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationClient {

	private boolean connected;

	public LocationClient(Context context) {}

	/**
	 * Connects at once here, unlike Play services, where connect is asynchronous and reports back
	 * through callbacks.
	 */
	public void connect() {
		connected = true;
	}

	public boolean isConnected() {
		return connected;
	}
}
