/*
 * Exercises the OAuth sign-in and training upload of FitbitHelper and MMRHelper against the fake
 * services of WebServicesTestCase. Each sign-in follows the same order of calls. startSignIn
 * launches the login screen and expects the given request code, playBrowser walks the fake
 * authorization page and returns the app URL it redirected to, and finishSignIn hands the result
 * back. Success or failure is then read from the calls recorded by NativeGame and from the
 * connection state OAUthLoginActivity keeps per OAUTH_ID. Uploads run asynchronously, so awaitCall
 * waits for the given number of game callbacks before the posted bodies are inspected.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ralvenix.WebServicesTestCase;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;

public class FitbitAndMapMyRunTest extends WebServicesTestCase {

	@Before
	public void registerTheApp() {
		// The fake servers accept only registered consumer key and secret pairs. Clearing the map
		// makes them refuse the app.
		services.fitbit.consumers.put(FitbitHelper.CONSUMER_KEY, FitbitHelper.CONSUMER_SECRET);
		services.mapMyFitness.consumers.put(MMRHelper.CONSUMER_KEY, MMRHelper.CONSUMER_SECRET);
	}

	@Test
	public void fitbitSignInStoresTheAccessTokenAndTellsTheGame() throws Exception {
		// 1003 is the request code expected for Fitbit sign-in, and 1002 the one expected for
		// MapMyRun.
		FitbitHelper signIn = startSignIn(FitbitHelper::loginToFitbit, FitbitHelper.class, 1003);
		String appUrl = playBrowser(signIn);
		// The redirect carries the consumer key and an oauth_token but never the consumer secret.
		assertTrue(appUrl.startsWith("fitbit://" + FitbitHelper.CONSUMER_KEY + "?oauth_token="));
		assertFalse(appUrl.contains(FitbitHelper.CONSUMER_SECRET));
		finishSignIn(signIn);
		assertEquals(1, NativeGame.count("notifyFitbitLoggedIn"));
		assertTrue(OAUthLoginActivity.isConnected(activity, FitbitHelper.OAUTH_ID));
		assertTrue(OAUthLoginActivity.getAccessTokenSecret(activity, FitbitHelper.OAUTH_ID) != null);

		// When already connected, logging in again opens no browser and notifies the game at once,
		// so the count rises to 2.
		FitbitHelper.loginToFitbit();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, NativeGame.count("notifyFitbitLoggedIn"));

		// Disconnecting drops both the connected flag and the stored token secret.
		FitbitHelper.disconnectFitbit();
		assertFalse(OAUthLoginActivity.isConnected(activity, FitbitHelper.OAUTH_ID));
		assertNull(OAUthLoginActivity.getAccessTokenSecret(activity, FitbitHelper.OAUTH_ID));
	}

	@Test
	public void fitbitSignInFailsWhenTheConsumerKeyIsRefused() throws Exception {
		services.fitbit.consumers.clear();
		FitbitHelper signIn = startSignIn(FitbitHelper::loginToFitbit, FitbitHelper.class, 1003);
		finishSignIn(signIn);
		// With the key refused, the game gets exactly one failure callback and no connection is
		// stored.
		assertEquals(1, NativeGame.count("notifyFitbitFailedLoggedIn"));
		assertFalse(OAUthLoginActivity.isConnected(activity, FitbitHelper.OAUTH_ID));
	}

	@Test
	public void fitbitTrainingIsPostedSignedWithTheStoredToken() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("activityId", "90009");
		params.put("distance", "5000");
		// durationMillis and logId are Integers and startDateTime is seconds as a Double. The
		// helper must convert them when building the request.
		params.put("durationMillis", 1800000);
		params.put("startDateTime", 1500000000.0);
		params.put("logId", 11);
		// Without a stored token the post fails before anything reaches the fake service.
		FitbitHelper.publishTrainingToFitbit(params);
		awaitCall("notifyFitbitTrainingPostFailed", 1);

		FitbitHelper signIn = startSignIn(FitbitHelper::loginToFitbit, FitbitHelper.class, 1003);
		playBrowser(signIn);
		finishSignIn(signIn);
		FitbitHelper.publishTrainingToFitbit(params);
		awaitCall("notifyFitbitTrainingPosted", 1);
		// The game receives logId 11 back as a Long.
		assertEquals(Arrays.asList(11L), NativeGame.lastArgs("notifyFitbitTrainingPosted"));
		Map<String, String> posted = services.fitbitActivities.get(0);
		// The fake records form fields as strings. The distance goes out in meters, and date and
		// startTime are startDateTime times 1000, formatted in the default zone.
		assertEquals("Meter", posted.get("distanceUnit"));
		assertEquals("1800000", posted.get("durationMillis"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(1500000000000L), posted.get("date"));
		assertEquals(new SimpleDateFormat("HH:mm").format(1500000000000L), posted.get("startTime"));
	}

	@Test
	public void mapMyRunSignInThroughTheRedirectPage() throws Exception {
		MMRHelper signIn = startSignIn(MMRHelper::loginToMMR, MMRHelper.class, 1002);
		String appUrl = playBrowser(signIn);
		// MapMyRun uses a custom scheme built from "mmr" and the consumer key, with a success
		// host.
		assertTrue(appUrl.startsWith("mmr" + MMRHelper.CONSUMER_KEY + "://success?oauth_token="));
		finishSignIn(signIn);
		assertEquals(1, NativeGame.count("notifyMMRLoggedIn"));
		assertTrue(OAUthLoginActivity.isConnected(activity, MMRHelper.OAUTH_ID));

		MMRHelper.disconnectMMR();
		assertFalse(OAUthLoginActivity.isConnected(activity, MMRHelper.OAUTH_ID));
	}

	/**
	 * Builds one workout, adding route_data only when asked, so the same builder covers uploads
	 * with and without a route.
	 */
	private static HashMap<String, Object> workout(boolean withRoute) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("route_name", "Park loop");
		params.put("route_type_id", "1");
		params.put("total_distance", "5000");
		if (withRoute) {
			params.put("route_data", "48.0,11.0|48.001,11.0");
		}
		params.put("workout_type_id", "16");
		params.put("distance", "5000");
		params.put("workout_description", "Morning run");
		params.put("time_taken", 1800);
		params.put("startDateTime", 1500000000.0);
		params.put("logId", 21);
		return params;
	}

	@Test
	public void mapMyRunWorkoutCarriesItsRoute() throws Exception {
		MMRHelper.publishTrainingToMMR(workout(true));
		awaitCall("notifyMMRTrainingPostFailed", 1);

		MMRHelper signIn = startSignIn(MMRHelper::loginToMMR, MMRHelper.class, 1002);
		playBrowser(signIn);
		finishSignIn(signIn);
		MMRHelper.publishTrainingToMMR(workout(true));
		awaitCall("notifyMMRTrainingPosted", 1);
		assertEquals(Arrays.asList(21L), NativeGame.lastArgs("notifyMMRTrainingPosted"));
		// The route is created first with its point string. The workout then refers to that route
		// by id "1" and a non-empty key.
		assertEquals("48.0,11.0|48.001,11.0", services.mapMyFitnessRoutes.get(0).get("route_data"));
		Map<String, String> posted = services.mapMyFitnessWorkouts.get(0);
		assertEquals("1", posted.get("route_id"));
		assertTrue(posted.get("route_key").length() > 0);
		assertEquals("1800", posted.get("time_taken"));
		assertEquals(new SimpleDateFormat("HH:mm:ss").format(1500000000000L), posted.get("workout_start_time"));
		// Neither endpoint appears in the fake's record of plain HTTP requests.
		assertFalse(services.plainHttpRequests.contains("api.mapmyfitness.com/3.1/routes/create_route"));
		assertFalse(services.plainHttpRequests.contains("api.mapmyfitness.com/3.1/workouts/create_workout"));

		MMRHelper.publishTrainingToMMR(workout(false));
		awaitCall("notifyMMRTrainingPosted", 2);
		// Without route_data no second route is created and the workout carries no route_id.
		assertEquals(1, services.mapMyFitnessRoutes.size());
		assertFalse(services.mapMyFitnessWorkouts.get(1).containsKey("route_id"));
	}
}
