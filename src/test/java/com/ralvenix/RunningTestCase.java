package com.ralvenix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvenix.common.running.running;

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
		NativeGame.reset();
		controller = Robolectric.buildActivity(running.class).setup();
		activity = controller.get();
		NativeGame.renewEagerSingletons();
	}

	@After
	public void stopApp() {
		idle();
	}

	/** Runs what is waiting on the main thread. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits, running the main thread, until the game heard name at least times times. */
	protected static void awaitCall(String name, int times) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (NativeGame.count(name) < times) {
			if (System.currentTimeMillis() > deadline) {
				fail("the game did not hear " + name + " " + times + " times: " + NativeGame.calls());
			}
			idle();
			Thread.sleep(10);
		}
	}
}
