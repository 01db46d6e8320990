/*
 * Converts between epoch seconds held as doubles and calendar values in the default time zone and
 * locale.
 */
package com.ralvenix.utils;

import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DateUtils {

	public static double getCurrentDate() {
		Calendar cal = Calendar.getInstance();
		// Milliseconds are divided by 1000 in floating point, so 1500 ms gives 1.5 rather than 1.
		return (double)cal.getTimeInMillis() / 1000;
	}
	
	public static String nameOfMonthToString(double timeInSeconds) {
		Calendar cal = Calendar.getInstance();
		// The cast truncates, so 1.0019 seconds becomes 1001 ms.
		cal.setTimeInMillis((long)(timeInSeconds * 1000));
		DateFormatSymbols symbol = new DateFormatSymbols();
		// Calendar.MONTH runs from 0 to 11, matching the index into the short month names.
		return symbol.getShortMonths()[cal.get(Calendar.MONTH)];
	}
	
	public static String dayOfMonthToString(double timeInSeconds) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis((long)(timeInSeconds * 1000));
		return String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
	}
	
}
