/*
 * Stand-in for Google Play services maps (not served at the version the code calls): an image
 * laid on the ground at a position, a width in metres wide.
 */
package com.google.android.gms.maps.model;

public class GroundOverlayOptions {

	private BitmapDescriptor image;
	private LatLng location;
	private float width;
	private float zIndex;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	/**
	 * Unchecked here; Play services rejects a negative width, or a position once bounds are set.
	 */
	public GroundOverlayOptions position(LatLng location, float width) {
		this.location = location;
		this.width = width;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public BitmapDescriptor getImage() {
		return image;
	}

	public LatLng getLocation() {
		return location;
	}

	public float getWidth() {
		return width;
	}

	public float getZIndex() {
		return zIndex;
	}
}
