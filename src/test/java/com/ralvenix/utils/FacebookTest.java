/*
 * Drives FacebookHelper against the SDK and the web services of WebServicesTestCase. answer plays
 * the screen the SDK starts for sign-in or for write permission, and each test then waits for the
 * call the native game should hear. Together the tests cover sign-in and the saved avatar, and
 * achievements and training logs posted with their encoded fields. They also cover a declined
 * permission and a share begun while signed out, which signs in first and then posts once.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.Request;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.ralvenix.WebServicesTestCase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookTest extends WebServicesTestCase {

	/** The sign-in or permission screen that the Facebook SDK started, answered by the user. */
	private void answer(int expectedRequestCode, int result, Intent data) {
		// Each call takes the oldest unread start-for-result record, so answers must follow the
		// order in which the screens were started.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Sign-in and the write-permission request both use Session.ACTION_SIGN_IN; only the
		// request code tells them apart, the SDK's default code for sign-in and 100 for
		// permission.
		assertEquals(Session.ACTION_SIGN_IN, started.intent.getAction());
		assertEquals(expectedRequestCode, started.requestCode);
		// The result goes back through running.onActivityResult, as the system would deliver it.
		shadowOf(activity).receiveResult(started.intent, result, data);
		idle();
	}

	private static Intent user() {
		return new Intent().putExtra(Session.EXTRA_USER_ID, "4242").putExtra(Session.EXTRA_USER_NAME, "Ann Runner")
				.putExtra(Session.EXTRA_USER_EMAIL, "ann@example.org").putExtra(Session.EXTRA_USER_BIRTHDAY, "01/02/1990");
	}

	private void logIn() throws Exception {
		FacebookHelper.makeLogin();
		idle();
		answer(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, user());
		// Login counts as done once the game hears notifyFBUpdated.
		awaitCall("notifyFBUpdated", 1);
	}

	@Test
	public void loginTellsTheGameAndSavesTheRoundedAvatar() throws Exception {
		assertFalse(FacebookHelper.isSessionOpened());
		logIn();
		assertTrue(FacebookHelper.isSessionOpened());
		assertEquals(1, NativeGame.count("fbLoggedInEvent"));
		// The four user extras reach fbLoggedIn in the order id, name, email, birthday.
		assertEquals(Arrays.asList("4242", "Ann Runner", "ann@example.org", "01/02/1990"), NativeGame.lastArgs("fbLoggedIn"));
		Bitmap avatar = BitmapFactory.decodeFile(new File(activity.getFilesDir(), "fbimage.png").getPath());
		// The avatar is cut to a 60 by 60 circle: the corner pixel is fully transparent and the
		// centre pixel fully opaque.
		assertEquals(60, avatar.getWidth());
		assertEquals(60, avatar.getHeight());
		assertEquals(0, Color.alpha(avatar.getPixel(0, 0)));
		assertEquals(255, Color.alpha(avatar.getPixel(30, 30)));

		// A second makeLogin while the session is open starts no sign-in screen.
		FacebookHelper.makeLogin();
		idle();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void achievementIsPostedOnceWritePermissionIsGranted() throws Exception {
		logIn();
		FacebookHelper.postAchievment("https://apps.example/medal.png", "Run 5k", "First 5 km");
		idle();
		// Request code 100 is the write-permission screen, and granting it lets the waiting post
		// go out.
		answer(100, Activity.RESULT_OK, null);
		awaitCall("notifySuccessShareAchieve", 1);
		List<Request> posted = Request.getPosted();
		assertEquals(1, posted.size());
		assertEquals(NativeGame.earnAction, posted.get(0).getGraphPath());
		GraphObject action = posted.get(0).getGraphObject();
		assertEquals("true", action.getProperty("fb:explicitly_shared"));
		// Spaces in the title and description become %20, the picture address goes in unencoded,
		// and the query ends with locale en_US.
		assertEquals(NativeGame.earnUrl + "?og:title=Run%205k&og:description=First%205%20km"
				+ "&picture=https://apps.example/medal.png&og:locale=en_US",
				((GraphObject) action.getProperty("achievment")).getProperty("url"));

		// with the permission held the post goes at once; each text stays one query value
		FacebookHelper.postAchievment("https://apps.example/medal.png", "Run & walk", "5 km = 3.1 mi");
		awaitCall("notifySuccessShareAchieve", 2);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		// "&" becomes %26 and "=" becomes %3D, so neither can split the query.
		assertEquals(NativeGame.earnUrl + "?og:title=Run%20%26%20walk&og:description=5%20km%20%3D%203.1%20mi"
				+ "&picture=https://apps.example/medal.png&og:locale=en_US",
				((GraphObject) Request.getPosted().get(1).getGraphObject().getProperty("achievment")).getProperty("url"));

		// the receivers are gone
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FB_WRITE_PERMISSION_REQUEST_SUCCESS"));
		idle();
		// The pause gives any background post time to show up before the count is read.
		Thread.sleep(200);
		idle();
		assertEquals(2, Request.getPosted().size());
	}

	@Test
	public void declinedWritePermissionFailsTheShare() throws Exception {
		logIn();
		FacebookHelper.postAchievment("https://apps.example/medal.png", "Run 5k", "First 5 km");
		idle();
		answer(100, Activity.RESULT_CANCELED, null);
		awaitCall("notifyFailedToShareAchieve", 1);
		// A declined permission fails the share but leaves the session open.
		assertTrue(FacebookHelper.isSessionOpened());

		FacebookHelper.postTrainingLog("https://apps.example/log/3", null, 3);
		idle();
		answer(100, Activity.RESULT_CANCELED, null);
		awaitCall("notifyFailedToShareTrainingLog", 1);
		// A declined permission posts nothing, for achievements and training logs alike.
		assertTrue(Request.getPosted().isEmpty());
	}

	@Test
	public void trainingLogIsPostedWithItsMessage() throws Exception {
		logIn();
		FacebookHelper.postTrainingLog("https://apps.example/log/3?name=Park run", "Good one", 3);
		idle();
		answer(100, Activity.RESULT_OK, null);
		awaitCall("notifySuccessShareTrainingLog", 1);
		// The log id 3 is passed back with the success call.
		assertEquals(Arrays.asList(3), NativeGame.lastArgs("notifySuccessShareTrainingLog"));
		Request post = Request.getPosted().get(0);
		assertEquals(NativeGame.fbPostAction, post.getGraphPath());
		// Only the space in the workout address is encoded, as %20; the rest stays as given.
		assertEquals("https://apps.example/log/3?name=Park%20run", post.getParameters().getString("workout"));
		assertTrue(post.getParameters().getBoolean("fb:explicitly_shared"));
		assertEquals("Good one", post.getParameters().getString("message"));

		FacebookHelper.postTrainingLog("https://apps.example/log/4", null, 4);
		awaitCall("notifySuccessShareTrainingLog", 2);
		// A null message leaves the message parameter out instead of sending it empty.
		assertFalse(Request.getPosted().get(1).getParameters().containsKey("message"));
	}

	@Test
	public void shareBegunSignedOutPostsOnceAfterSignIn() throws Exception {
		FacebookHelper.postAchievment("https://apps.example/badges/first.png", "First Run", "3.2 km done");
		idle();
		// While signed out, the share first starts sign-in and, once that succeeds, the permission
		// screen.
		answer(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_OK, user());
		answer(100, Activity.RESULT_OK, null);
		awaitCall("notifySuccessShareAchieve", 1);
		Thread.sleep(200);
		idle();
		// After a pause there is still one post and one success, so signing in did not repeat the
		// share.
		assertEquals(1, Request.getPosted().size());
		assertEquals(1, NativeGame.count("notifySuccessShareAchieve"));
	}

	@Test
	public void loginForAShareThatFailsSendsTheFailure() throws Exception {
		FacebookHelper.postAchievment("https://apps.example/medal.png", "Run 5k", "First 5 km");
		idle();
		// Cancelling the sign-in the share needed sends the share failure and no login event.
		answer(Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE, Activity.RESULT_CANCELED, null);
		awaitCall("notifyFailedToShareAchieve", 1);
		assertFalse(FacebookHelper.isSessionOpened());
		assertEquals(0, NativeGame.count("fbLoggedInEvent"));
	}
}
