/*
 * Stand-in for the MoPub conversion tracker (not served at the version the code calls): it counts
 * the app opens reported.
 */
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {

	private static int appOpensReported;

	/**
	 * Only counts here; MoPub's tracker sends a conversion request.
	 */
	public void reportAppOpen(Context context) {
		appOpensReported++;
	}

	public static int getAppOpensReported() {
		return appOpensReported;
	}
}
