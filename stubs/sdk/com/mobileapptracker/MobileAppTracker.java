/*
 * Stand-in for the MobileAppTracker attribution SDK (not served at the version the code calls):
 * it keeps the advertiser id and conversion key it was made with.
 */
package com.mobileapptracker;

import android.content.Context;

public class MobileAppTracker {

	private final String advertiserId;
	private final String conversionKey;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
		this.advertiserId = advertiserId;
		this.conversionKey = conversionKey;
	}

	public String getAdvertiserId() {
		return advertiserId;
	}

	public String getConversionKey() {
		return conversionKey;
	}
}
