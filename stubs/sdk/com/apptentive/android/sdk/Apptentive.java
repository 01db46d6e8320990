/*
 * Stand-in for the Apptentive feedback SDK (not served at the version the code calls): it keeps
 * the activity it runs with between onStart and onStop.
 */
package com.apptentive.android.sdk;

import android.app.Activity;

public class Apptentive {

	private static Activity runningWith;

	public static void onStart(Activity activity) {
		runningWith = activity;
	}

	public static void onStop(Activity activity) {
		if (runningWith == activity) {
			runningWith = null;
		}
	}

	public static Activity getRunningWith() {
		return runningWith;
	}
}
