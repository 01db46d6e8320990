/*
 * Tests GpsUtils: provider state, forwarding of location fixes to the game, distance filtering of
 * the last location, and drawing a GPSLog route onto the map view with id 1113. The fix helper
 * builds a GPS Location stamped with the current time. The device helper grants fine location
 * permission and returns the shadow LocationManager that feeds fixes and provider state to the
 * code. Every asynchronous step is followed by idle(), because registration, delivery and map
 * drawing run as posted main-thread work.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralvenix.RunningTestCase;

import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

public class GpsAndMapTest extends RunningTestCase {

	private static Location fix(double latitude, double longitude, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private ShadowLocationManager device() {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
	}

	@Test
	public void locationUpdatesReachTheGameAndTheLastLocationIsFiltered() {
		ShadowLocationManager gps = device();
		// GPSEnabled follows the GPS provider's enabled flag in both directions.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertFalse(GpsUtils.GPSEnabled());
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertTrue(GpsUtils.GPSEnabled());

		GpsUtils.startRecievingLocationEvents();
		idle();
		gps.simulateLocation(fix(48.0, 11.0, 7.5f));
		idle();
		// The accuracy reported is that of the latest fix, 7.5.
		assertEquals(7.5f, GpsUtils.getLocationAccuracy(), 0);
		assertEquals(1, NativeGame.count("locationChanged"));

		// the first fix is the baseline only
		assertNull(GpsUtils.getLastLocation());
		// about 1.1 m away: filtered, the baseline stays
		gps.simulateLocation(fix(48.00001, 11.0, 5f));
		idle();
		assertNull(GpsUtils.getLastLocation());
		// about 2.2 m from the baseline: given, and it becomes the baseline
		gps.simulateLocation(fix(48.00002, 11.0, 5f));
		idle();
		assertEquals(48.00002, GpsUtils.getLastLocation().getLatitude(), 1e-9);
		// Once a location has been handed out, the next call gives null until another fix moves
		// far enough from the new baseline.
		assertNull(GpsUtils.getLastLocation());

		GpsUtils.stopRecievingLocationEvents();
		idle();
		gps.simulateLocation(fix(48.1, 11.0, 3f));
		idle();
		// The count is 3, from the three fixes delivered while listening. The fix sent after
		// stopping adds nothing.
		assertEquals(3, NativeGame.count("locationChanged"));

		// one degree of longitude on the equator
		assertEquals(111319.49, GpsUtils.calculateDistance(0, 0, 0, 1), 1);
	}

	@Test
	public void noFixClearsTheBaseline() {
		ShadowLocationManager gps = device();
		// A last known location becomes the baseline, and a null one clears it. The 48.001 fix,
		// about 111 m from the old one, therefore gives null again: it is taken as a fresh
		// baseline, not compared with the cleared one.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.0, 11.0, 5f));
		assertNull(GpsUtils.getLastLocation());
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		assertNull(GpsUtils.getLastLocation());
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.001, 11.0, 5f));
		assertNull(GpsUtils.getLastLocation());
	}

	@Test
	public void routeMapHasColouredSegmentsStartFinishAndCamera() {
		// Clears the log first, so only these five points shape the route.
		GPSLog.removePointsArray();
		double[][] points = { { 48.0, 11.0 }, { 48.001, 11.0 }, { 48.002, 11.001 }, { 48.003, 11.002 }, { 48.004, 11.004 } };
		// Type changes split the route into lines. Points 0 to 2 (types 0, 0 and the first type 1)
		// form the yellow line, and points 2 to 4 form the red one. Point 2 is shared, so the two
		// lines join.
		int[] types = { 0, 0, 1, 1, 2 };
		for (int i = 0; i < points.length; i++) {
			GPSLog.addNewPointToArray(points[i][0], points[i][1], 500, types[i]);
		}
		// The arguments give the margins top 10, bottom 20, left 30 and right 40, then the
		// camera's width 300, height 200 and padding 16. The final false selects the larger start
		// and finish images.
		GpsUtils.loadMap(10, 20, 30, 40, 300, 200, 16, false);
		idle();

		MapView mapView = activity.findViewById(1113);
		GoogleMap map = mapView.getMap();
		// No markers are used. Start and finish are drawn as ground overlays instead.
		assertTrue(map.getMarkers().isEmpty());
		List<PolylineOptions> lines = map.getPolylines();
		assertEquals(2, lines.size());
		assertEquals(Color.YELLOW, lines.get(0).getColor());
		assertEquals(5f, lines.get(0).getWidth(), 0);
		assertEquals(Arrays.asList(at(points[0]), at(points[1]), at(points[2])), lines.get(0).getPoints());
		assertEquals(Color.RED, lines.get(1).getColor());
		assertEquals(Arrays.asList(at(points[2]), at(points[3]), at(points[4])), lines.get(1).getPoints());

		// The camera bounds span the minimum and maximum latitude and longitude of the points.
		assertEquals(at(new double[] { 48.0, 11.0 }), map.getCamera().bounds.southwest);
		assertEquals(at(new double[] { 48.004, 11.004 }), map.getCamera().bounds.northeast);
		assertEquals(Arrays.asList(300, 200, 16),
				Arrays.asList(map.getCamera().width, map.getCamera().height, map.getCamera().padding));

		float diagonal = GpsUtils.calculateDistance(48.004, 11.004, 48.0, 11.0);
		List<GroundOverlayOptions> marks = map.getGroundOverlays();
		assertEquals(2, marks.size());
		assertEquals(at(points[0]), marks.get(0).getLocation());
		assertEquals(at(points[4]), marks.get(1).getLocation());
		for (GroundOverlayOptions mark : marks) {
			// Each overlay is one sixth of the route's bounding diagonal wide and sits at z-index
			// 5000, above the lines.
			assertEquals(diagonal / 6, mark.getWidth(), 0.01);
			assertEquals(5000f, mark.getZIndex(), 0);
		}
		int startColour = marks.get(0).getImage().getBitmap().getPixel(32, 32);
		int finishColour = marks.get(1).getImage().getBitmap().getPixel(32, 32);
		// The start image is mainly green at its centre pixel and the finish image mainly red.
		assertTrue(Color.green(startColour) > Color.red(startColour));
		assertTrue(Color.red(finishColour) > Color.green(finishColour));
		int bigWidth = marks.get(0).getImage().getBitmap().getWidth();

		RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
		assertEquals(Arrays.asList(30, 10, 40, 20),
				Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

		GpsUtils.loadMap(10, 20, 30, 40, 300, 200, 16, true);
		idle();
		// Reloading with true redraws the same map, and the start overlay's bitmap is now narrower
		// than before.
		assertTrue(map.getGroundOverlays().get(0).getImage().getBitmap().getWidth() < bigWidth);

		GPSLog.removePointsArray();
		GPSLog.addNewPointToArray(48.0, 11.0, 500, 0);
		GpsUtils.loadMap(0, 0, 0, 0, 300, 200, 16, false);
		idle();
		// A single point yields no lines and no start or finish overlays.
		assertTrue(map.getPolylines().isEmpty());
		assertTrue(map.getGroundOverlays().isEmpty());
	}

	private static LatLng at(double[] point) {
		return new LatLng(point[0], point[1]);
	}

	@Test
	public void hideShiftAndVisibility() {
		MapView mapView = activity.findViewById(1113);
		Point screen = new Point();
		((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screen);
		// Hiding leaves the view as a 60 by 80 box centred on the screen. On a 400 by 600 screen,
		// for example, the side margins are 170 and the top and bottom margins 260.
		GpsUtils.hideMap();
		idle();
		RelativeLayout.LayoutParams box = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
		int side = (screen.x - 60) / 2;
		int topBottom = (screen.y - 80) / 2;
		assertEquals(Arrays.asList(side, topBottom, side, topBottom),
				Arrays.asList(box.leftMargin, box.topMargin, box.rightMargin, box.bottomMargin));

		GpsUtils.shiftMapPixels(25);
		idle();
		box = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
		// Shifting by 25 raises the box. The top margin shrinks and the bottom margin grows by the
		// same amount, so its height is kept.
		assertEquals(topBottom - 25, box.topMargin);
		assertEquals(topBottom + 25, box.bottomMargin);
		assertSame(mapView, GpsUtils.getInstance().mapView);

		RRMapView routeView = new RRMapView(activity, new GoogleMapOptions());
		// setVisible maps false to INVISIBLE, so the view keeps its layout space, and true to
		// VISIBLE.
		routeView.setVisible(false);
		assertEquals(View.INVISIBLE, routeView.getVisibility());
		routeView.setVisible(true);
		assertEquals(View.VISIBLE, routeView.getVisibility());
	}
}
