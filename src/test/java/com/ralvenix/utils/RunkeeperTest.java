/*
 * Tests the RunkeeperHelper sign-in and training upload against the fake services of
 * WebServicesTestCase, using the same startSignIn, playBrowser and finishSignIn sequence with
 * request code 1004. One test covers a successful sign-in, the shortcut taken when already
 * connected, and disconnecting. Another shows that a user decline, the close button and a page
 * load error each end as a failed sign-in. The last checks the JSON body of a posted activity and
 * that a bad stored token makes the upload fail.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;

import com.ralvenix.WebServicesTestCase;
import com.ralvenix.running_common.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import nativegame.NativeGame;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class RunkeeperTest extends WebServicesTestCase {

	@Before
	public void registerTheApp() {
		// The fake service accepts only this registered client id and secret.
		services.runKeeperClients.put(RunkeeperHelper.CONSUMER_KEY, RunkeeperHelper.CONSUMER_SECRET);
	}

	@Test
	public void signInStoresTheTokenAndTellsTheGame() throws Exception {
		RunkeeperHelper signIn = startSignIn(RunkeeperHelper::loginToRK, RunkeeperHelper.class, 1004);
		String appUrl = playBrowser(signIn);
		// The redirect uses a custom scheme built from "rk" and the key, and it carries an
		// authorization code instead of an oauth_token.
		assertTrue(appUrl.startsWith("rk" + RunkeeperHelper.CONSUMER_KEY + "://success?code="));
		finishSignIn(signIn);
		assertEquals(1, NativeGame.count("notifyRKLoggedIn"));
		assertTrue(RunkeeperHelper.isConnected(activity, RunkeeperHelper.OAUTH_ID));

		RunkeeperHelper.loginToRK();
		idle();
		// When already connected, no login screen is started and the game is told again at once.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals(2, NativeGame.count("notifyRKLoggedIn"));

		RunkeeperHelper.disconnectRK();
		assertFalse(RunkeeperHelper.isConnected(activity, RunkeeperHelper.OAUTH_ID));
	}

	@Test
	public void declineCloseAndPageErrorFailTheSignIn() throws Exception {
		services.runKeeperUserDeclines = true;
		RunkeeperHelper signIn = startSignIn(RunkeeperHelper::loginToRK, RunkeeperHelper.class, 1004);
		// With the decline flag set, the fake page redirects with error=access_denied, which must
		// count as a failed sign-in.
		assertTrue(playBrowser(signIn).contains("error=access_denied"));
		finishSignIn(signIn);
		assertEquals(1, NativeGame.count("notifyRKFailedLoggedIn"));

		signIn = startSignIn(RunkeeperHelper::loginToRK, RunkeeperHelper.class, 1004);
		signIn.findViewById(R.id.oauth_login_close_button).performClick();
		finishSignIn(signIn);
		assertEquals(2, NativeGame.count("notifyRKFailedLoggedIn"));

		signIn = startSignIn(RunkeeperHelper::loginToRK, RunkeeperHelper.class, 1004);
		WebView view = signIn.findViewById(R.id.oauth_login_web_view);
		// -2 is WebViewClient.ERROR_HOST_LOOKUP. A load error on the authorize page also ends the
		// sign-in as a failure.
		shadowOf(view).getWebViewClient().onReceivedError(view, -2, "host lookup", "https://runkeeper.com/apps/authorize");
		finishSignIn(signIn);
		assertEquals(3, NativeGame.count("notifyRKFailedLoggedIn"));
		// After three failed attempts there is no success callback and no stored connection.
		assertEquals(0, NativeGame.count("notifyRKLoggedIn"));
		assertFalse(RunkeeperHelper.isConnected(activity, RunkeeperHelper.OAUTH_ID));
	}

	/**
	 * Builds a two-point path from a start point at 0 s to an end point at 10 s, about 111 m
	 * north.
	 */
	private static HashMap<String, Object> training() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("logId", 7);
		params.put("startDateTime", 1500000000.0);
		params.put("type", "Running");
		params.put("total_distance", 5000.0);
		ArrayList<HashMap<String, Object>> path = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < 2; i++) {
			HashMap<String, Object> point = new HashMap<String, Object>();
			point.put("timestamp", i * 10.0);
			point.put("latitude", 48.0 + i * 0.001);
			point.put("longitude", 11.0);
			point.put("type", i == 0 ? "start" : "end");
			path.add(point);
		}
		params.put("path", path);
		return params;
	}

	@Test
	public void trainingIsPublishedWithTheStoredToken() throws Exception {
		RunkeeperHelper.publishTrainingToRK(training());
		// Without a token the upload fails before any request is recorded.
		awaitCall("notifyRKTrainingPostFailed", 1);

		RunkeeperHelper signIn = startSignIn(RunkeeperHelper::loginToRK, RunkeeperHelper.class, 1004);
		playBrowser(signIn);
		finishSignIn(signIn);
		RunkeeperHelper.publishTrainingToRK(training());
		awaitCall("notifyRKTrainingPosted", 1);
		// The game receives logId 7 back as a Long. Exactly one activity body reached the service.
		assertEquals(Arrays.asList(7L), NativeGame.lastArgs("notifyRKTrainingPosted"));
		assertEquals(1, services.runKeeperActivities.size());
		JSONObject posted = new JSONObject(services.runKeeperActivities.get(0));
		// start_time is startDateTime times 1000, formatted in the default zone with US month and
		// day names. logId and startDateTime are left out of the JSON body.
		String start = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US).format(1500000000000L);
		assertEquals(start, posted.getString("start_time"));
		assertTrue(posted.getBoolean("detect_pauses"));
		assertEquals(2, posted.getJSONArray("path").length());
		assertEquals("end", posted.getJSONArray("path").getJSONObject(1).getString("type"));
		assertFalse(posted.has("logId") || posted.has("startDateTime"));

		// The stored token lives in private preferences named by OAUTH_ID under the key
		// oauth_token. Overwriting it with a token the service rejects makes the next upload fail
		// without recording a second activity.
		activity.getSharedPreferences(RunkeeperHelper.OAUTH_ID, Context.MODE_PRIVATE).edit()
				.putString("oauth_token", "not-a-token").commit();
		RunkeeperHelper.publishTrainingToRK(training());
		awaitCall("notifyRKTrainingPostFailed", 2);
		assertEquals(1, services.runKeeperActivities.size());
	}
}
