/*
 * Stand-in for the Crashlytics SDK (crash reporting, not served at the version the code calls):
 * it only keeps the context that started it.
 */
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	private static Context startedWith;

	public static void start(Context context) {
		// Only keeps the context, where Crashlytics.start sets up crash reporting for the app.
		startedWith = context;
	}

	public static Context getStartedWith() {
		return startedWith;
	}
}
