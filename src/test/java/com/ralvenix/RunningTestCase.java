/*
 * Gives every Robolectric test a freshly reset native game recorder and a running activity taken
 * through its launch steps. It also gives helpers that drain the main looper. await polls a
 * condition while draining, so work that other threads post still runs; on timeout, the failure
 * lists every call the game received.
 */
package com.ralvenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvenix.common.running.running;

import java.util.function.BooleanSupplier;

import nativegame.NativeGame;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts a new game and launches running as a user opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningTestCase {

	protected ActivityController<running> controller;
	protected running activity;

	@Before
	public void startApp() throws Exception {
		// The reset comes before the activity is built, so calls made during start are counted for
		// this test alone.
		NativeGame.reset();
		controller = Robolectric.buildActivity(running.class).setup();
		activity = controller.get();
		NativeGame.renewEagerSingletons();
	}

	@After
	public void stopApp() {
		// Draining after each test runs any posted work before the next test resets the recorder.
		idle();
	}

	/** Runs what is waiting on the main thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, running the main thread, until the condition holds; fails after 15 s. */
	protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is checked only between polls, so one slow drain can run past the 15000 ms.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting until " + what + "; the game heard " + NativeGame.calls());
			}
			idle();
			// The 10 ms sleep lets background threads make progress between drains.
			Thread.sleep(10);
		}
	}

	/** Waits, running the main thread, until the game heard name at least times times. */
	protected static void awaitCall(String name, int times) throws InterruptedException {
		// For example, awaitCall("notifyFBUpdated", 1) returns as soon as one such call is
		// counted, and a count above one still passes.
		await("the game heard " + name + " " + times + " times", () -> NativeGame.count(name) >= times);
	}
}
