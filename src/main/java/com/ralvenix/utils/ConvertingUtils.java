/*
 * Formats numbers for display in the default locale and decides from the app's configured country
 * whether metric units apply.
 */
package com.ralvenix.utils;

import com.ralvenix.common.running.running;

import java.text.NumberFormat;

public class ConvertingUtils {
	/**
	 * Exactly numberOfFractionalDigits digits are shown, rounding or padding as needed: 3.14159
	 * with 2 gives "3.14", and 2 with 2 gives "2.00".
	 */
	public static String convertDoubleWithLocale(double value, int numberOfFractionalDigits) {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(numberOfFractionalDigits);
		numberFormat.setMaximumFractionDigits(numberOfFractionalDigits);
		return numberFormat.format(value);
	}
	
	public static boolean isDefaultLocaleMetric()
	{
		String countryCode = running.getContext().getResources().getConfiguration().locale.getISO3Country();
		boolean isImperialCountry = countryCode.equalsIgnoreCase("USA") || countryCode.equalsIgnoreCase("UMI") || countryCode.equalsIgnoreCase("GBR");
		return !isImperialCountry;
	}
}
