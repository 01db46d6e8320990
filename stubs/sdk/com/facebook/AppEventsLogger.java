/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): keeps the app id that the
 * app was activated with.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private static String activatedAppId;

	public static void activateApp(Context context, String applicationId) {
		// Only stores the id, where the Facebook SDK logs an app activation event.
		activatedAppId = applicationId;
	}

	public static String getActivatedAppId() {
		return activatedAppId;
	}
}
