/*
 * Stand-in for Google Play services maps (not served at the version the code calls): holds the
 * options it is given.
 */
package com.google.android.gms.maps;

public class GoogleMapOptions {

	private boolean zoomControlsEnabled = true;
	private boolean zOrderOnTop;
	private int mapType;

	public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}

	public GoogleMapOptions zOrderOnTop(boolean onTop) {
		zOrderOnTop = onTop;
		return this;
	}

	public GoogleMapOptions mapType(int type) {
		mapType = type;
		return this;
	}

	public boolean getZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean getZOrderOnTop() {
		return zOrderOnTop;
	}

	public int getMapType() {
		return mapType;
	}
}
