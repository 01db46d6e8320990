/*
 * Checks four groups of helpers. It checks the internal files path and file copying,
 * locale-dependent number formatting and metric detection, date fields in the default zone and
 * locale, and the image helpers that cut an arc out of a PNG and round a bitmap's corners. The
 * date and number tests change the JVM-wide default Locale and TimeZone. The two fields capture
 * those defaults and restoreDefaults puts them back after every test, so no test leaks its locale
 * or zone into another.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ralvenix.RunningTestCase;
import com.ralvenix.cocos2dx.FileUtilsExtensions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormatSymbols;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes bitmaps carry real pixels, so PNG compression, decoding and the
 * per-pixel alpha and colour checks below see actual image data.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesNumbersDatesImagesTest extends RunningTestCase {

	/**
	 * JUnit builds a new instance for each test method, so this captures the defaults as they were
	 * before that test ran.
	 */
	private final Locale defaultLocale = Locale.getDefault();
	private final TimeZone defaultZone = TimeZone.getDefault();

	@After
	public void restoreDefaults() {
		Locale.setDefault(defaultLocale);
		TimeZone.setDefault(defaultZone);
	}

	@Test
	public void filesAreFoundAndCopied() throws Exception {
		String internal = FileUtilsExtensions.getInternalPath();
		// The helper's internal path must be the activity's files directory, because the copies
		// below are made there.
		assertEquals(activity.getFilesDir().getAbsolutePath(), internal);
		File source = new File(internal, "source.bin");
		File destination = new File(internal, "destination.bin");
		Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
		assertTrue(FileUtilsExtensions.fileExistsAtPath(source.getPath()));
		assertFalse(FileUtilsExtensions.fileExistsAtPath(destination.getPath()));

		FileUtilsExtensions.copyFile(source.getPath(), destination.getPath());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(destination.toPath()));

		// The destination now holds 16 bytes and the source only 3. The second copy matches only
		// if the destination is truncated, not overwritten in place.
		Files.write(destination.toPath(), "older and longer".getBytes(StandardCharsets.UTF_8));
		FileUtilsExtensions.copyFile(source.getPath(), destination.getPath());
		assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(destination.toPath()));
	}

	/**
	 * Sets the locale both in the resources configuration and as the JVM default. The expectations
	 * then hold whichever of the two the helpers consult.
	 */
	private void deviceLocale(Locale locale) {
		Configuration configuration = activity.getResources().getConfiguration();
		configuration.locale = locale;
		activity.getResources().updateConfiguration(configuration, null);
		Locale.setDefault(locale);
	}

	@Test
	public void numbersFollowTheLocale() {
		deviceLocale(Locale.US);
		// Two fraction digits are always printed. The US uses a point as the separator and Germany
		// a comma.
		assertEquals("2.50", ConvertingUtils.convertDoubleWithLocale(2.5, 2));
		// The US and the UK count as not metric, while Germany, Australia and Canada count as
		// metric.
		assertFalse(ConvertingUtils.isDefaultLocaleMetric());
		deviceLocale(Locale.GERMANY);
		assertEquals("2,50", ConvertingUtils.convertDoubleWithLocale(2.5, 2));
		assertTrue(ConvertingUtils.isDefaultLocaleMetric());
		deviceLocale(Locale.UK);
		assertFalse(ConvertingUtils.isDefaultLocaleMetric());
		deviceLocale(new Locale("en", "AU"));
		assertTrue(ConvertingUtils.isDefaultLocaleMetric());
		deviceLocale(Locale.CANADA);
		assertTrue(ConvertingUtils.isDefaultLocaleMetric());
	}

	@Test
	public void datesInTheDefaultZoneAndLocale() {
		long before = System.currentTimeMillis();
		double now = DateUtils.getCurrentDate();
		// getCurrentDate returns seconds as a double. It must fall between the millisecond clock
		// read before and after the call, each divided by 1000.
		assertTrue(before / 1000.0 <= now && now <= System.currentTimeMillis() / 1000.0);
		// 2017-07-14 02:40 UTC is still the 13th in Los Angeles
		double time = 1500000000;
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		Locale.setDefault(Locale.US);
		assertEquals("Jul", DateUtils.nameOfMonthToString(time));
		assertEquals("14", DateUtils.dayOfMonthToString(time));
		TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
		assertEquals("13", DateUtils.dayOfMonthToString(time));
		Locale.setDefault(Locale.FRANCE);
		// Index 6 of the zero-based month table is July. Comparing against DateFormatSymbols
		// avoids hard-coding the French abbreviation.
		assertEquals(new DateFormatSymbols(Locale.FRANCE).getShortMonths()[6], DateUtils.nameOfMonthToString(time));
	}

	/**
	 * Encodes a square of one solid colour as PNG, so every source pixel is opaque and the same.
	 */
	private static byte[] png(int size, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Reads the alpha byte of pixel (x, y) from a buffer of 4 bytes per pixel in row-major order.
	 * For example, (110, 11) with side 220 gives (11 * 220 + 110) * 4 + 3 = 10123.
	 */
	private static int alpha(byte[] pixels, int side, int x, int y) {
		return pixels[(y * side + x) * 4 + 3] & 0xff;
	}

	@Test
	public void arcedImageKeepsOnlyTheArc() {
		byte[] source = png(300, Color.GREEN);
		// A 300 px source with arguments 90 and 220 yields a 220 by 220 buffer of 4-byte pixels,
		// and getImageWidth reports that 220.
		byte[] pixels = ImageUtils.getArcedImage(source, source.length, 90, 220);
		assertEquals(220 * 220 * 4, pixels.length);
		assertEquals(220, ImageUtils.getImageWidth());
		// the ring's middle runs 99 px around the centre (110, 110)
		assertEquals(255, alpha(pixels, 220, 110, 11));
		// (180, 40) lies 70 px right of and 70 px above the centre, about 99 px out, so it is on
		// the ring 45 degrees right of the top. It is opaque, while the matching point 45 degrees
		// left of the top and the bottom of the ring stay clear.
		assertEquals(255, alpha(pixels, 220, 180, 40));
		assertEquals(0, alpha(pixels, 220, 110, 209));
		assertEquals(0, alpha(pixels, 220, 40, 40));
		// The centre is clear, so only the ring itself is kept.
		assertEquals(0, alpha(pixels, 220, 110, 110));
		// green sits second both in RGBA and in BGRA order
		assertEquals(255, pixels[(11 * 220 + 110) * 4 + 1] & 0xff);

		byte[] small = png(100, Color.BLUE);
		// A 100 px source still gives a 220 by 220 result, so the output size follows the
		// requested side and not the source.
		assertEquals(220 * 220 * 4, ImageUtils.getArcedImage(small, small.length, 360, 220).length);
	}

	@Test
	public void roundedCornersAreClear() {
		Bitmap square = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.RED);
		// The rounded copy keeps the 60 by 60 size. Opposite corners become fully transparent
		// while the centre keeps the exact opaque red.
		Bitmap rounded = ImageUtils.getRoundedCornerBitmap(square);
		assertEquals(60, rounded.getWidth());
		assertEquals(60, rounded.getHeight());
		assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
		assertEquals(0, Color.alpha(rounded.getPixel(59, 59)));
		assertEquals(Color.RED, rounded.getPixel(30, 30));
	}
}
