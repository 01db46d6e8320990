/*
 * Stand-in for Google Play services maps (not served at the version the code calls). A map is a
 * renderer and a service; this one draws nothing and keeps what is put on it, so that a run can
 * read the map.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_HYBRID = 4;

	private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
	private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
	private final List<GroundOverlayOptions> groundOverlays = new ArrayList<GroundOverlayOptions>();
	private CameraUpdate camera;

	/**
	 * Returns nothing, where the library returns the Marker, Polyline or GroundOverlay it added;
	 * the options are kept for getMarkers and the like.
	 */
	public void addMarker(MarkerOptions options) {
		markers.add(options);
	}

	public void addPolyline(PolylineOptions options) {
		polylines.add(options);
	}

	public void addGroundOverlay(GroundOverlayOptions options) {
		groundOverlays.add(options);
	}

	public void moveCamera(CameraUpdate update) {
		camera = update;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
		groundOverlays.clear();
	}

	public List<MarkerOptions> getMarkers() {
		return markers;
	}

	public List<PolylineOptions> getPolylines() {
		return polylines;
	}

	public List<GroundOverlayOptions> getGroundOverlays() {
		return groundOverlays;
	}

	public CameraUpdate getCamera() {
		return camera;
	}
}
