/*
 * Stand-in for Google Play services maps (not served at the version the code calls).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	/**
	 * Needs no prior MapsInitializer call here, unlike Play services.
	 */
	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}
}
