/*
 * Checks that running.onActivityResult turns request codes 1001 to 1004 into sign-in success or
 * failure calls to the native game and sends any other code to the Facebook helper. It also checks
 * that the helper's pending-request flag survives saving and restoring the instance state.
 */
package com.ralvenix.common.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ralvenix.RunningTestCase;
import com.ralvenix.utils.FacebookHelper;

import nativegame.NativeGame;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ActivityResultsTest extends RunningTestCase {

	@Test
	public void signInResultsTellTheGame() {
		int[] codes = { 1001, 1002, 1003, 1004 };
		String[] loggedIn = { "notifyTwitterLoggedIn", "notifyMMRLoggedIn", "notifyFitbitLoggedIn", "notifyRKLoggedIn" };
		String[] failed = { "notifyTwitterFailedLoggedIn", "notifyMMRFailedLoggedIn", "notifyFitbitFailedLoggedIn",
				"notifyRKFailedLoggedIn" };
		for (int i = 0; i < codes.length; i++) {
			// Each code gets three results, and RESULT_FIRST_USER and RESULT_CANCELED both count
			// as failures, so each code must end with one success and two failures.
			activity.onActivityResult(codes[i], Activity.RESULT_FIRST_USER, null);
			activity.onActivityResult(codes[i], Activity.RESULT_OK, null);
			activity.onActivityResult(codes[i], Activity.RESULT_CANCELED, null);
			// Counts are kept per name, so a code that notified another service's name would fail
			// here.
			assertEquals(1, NativeGame.count(loggedIn[i]));
			assertEquals(2, NativeGame.count(failed[i]));
		}
	}

	@Test
	public void otherResultsGoToFacebookAndInstanceStateKeepsThePendingFlag() {
		FacebookHelper.makeLogin();
		idle();
		Intent user = new Intent().putExtra("id", "42").putExtra("name", "Ann");
		// 0xface is none of 1001 to 1004, so this result goes to Facebook, carrying a user id and
		// name.
		activity.onActivityResult(0xface, Activity.RESULT_OK, user);
		idle();
		assertEquals(1, NativeGame.count("fbLoggedInEvent"));
		assertTrue(FacebookHelper.isSessionOpened());

		Bundle saved = new Bundle();
		controller.saveInstanceState(saved);
		// Clearing the field after saving proves that the restore, and not the live object, brings
		// back true.
		ReflectionHelpers.setField(FacebookHelper.getInstance(), "pendingRequest", false);
		controller.stop().restoreInstanceState(saved);
		assertEquals(true, ReflectionHelpers.getField(FacebookHelper.getInstance(), "pendingRequest"));
	}
}
