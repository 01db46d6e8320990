/*
 * Stand-in for Google Play services (not served at the version the code calls): result codes.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
