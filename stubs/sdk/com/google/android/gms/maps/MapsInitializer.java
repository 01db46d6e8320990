/*
 * Stand-in for Google Play services maps (not served at the version the code calls).
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

	private static boolean initialized;

	/**
	 * Only sets a flag; Google's version initializes the maps library.
	 */
	public static void initialize(Context context) {
		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}
}
