/*
 * Stand-in for Google Play services (not served at the version the code calls): the services are
 * always there, and the error dialog is a plain one.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		// Always SUCCESS, where the library checks the Play services installed on the device.
		return ConnectionResult.SUCCESS;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}

	public static String getOpenSourceSoftwareLicenseInfo(Context context) {
		return "Google Play services stand-in: no third-party licences.";
	}
}
