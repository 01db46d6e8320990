/*
 * Stand-in for the Flurry analytics SDK (not served at the version the code calls): it keeps the
 * API key of the session and whether a session is open.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	private static String apiKey;
	private static boolean sessionActive;

	public static void onStartSession(Context context, String key) {
		// Only records the key and the flag, where Flurry would start an analytics session.
		apiKey = key;
		sessionActive = true;
	}

	public static void onEndSession(Context context) {
		sessionActive = false;
	}

	public static String getApiKey() {
		return apiKey;
	}

	public static boolean isSessionActive() {
		return sessionActive;
	}
}
