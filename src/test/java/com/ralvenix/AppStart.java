/*
 * Launches running through RunningTestCase and prints, without asserting, what the start produced.
 * It prints the views with ids 1111 to 1113, the analytics and advert SDK sessions, whether a
 * billing service is bound, and a rendering of the whole screen. Because it has no assertions, it
 * fails only when a step throws, for example a zero-sized decor view that cannot back a bitmap.
 */
package com.ralvenix;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.mopub.mobileads.MoPubConversionTracker;
import com.sessionm.api.SessionM;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric: launches running as a user opens the app, prints what the
 * screen holds and the SDK sessions started, and writes a screenshot to target/screenshot.png.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends RunningTestCase {

	/**
	 * Builds a one-line summary: class name, size, then the class names of direct children only,
	 * for example "FrameLayout 480x800 holding A, B", or "missing" when the view was not found.
	 */
	private static String describe(View view) {
		if (view == null) {
			return "missing";
		}
		String text = view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// The first child is preceded by " holding ", and each later one by a comma.
				text += (i == 0 ? " holding " : ", ") + group.getChildAt(i).getClass().getSimpleName();
			}
		}
		return text;
	}

	@Test
	public void start() throws Exception {
		View screen = activity.getWindow().getDecorView();
		System.out.println("view 1111 (game):   " + describe(activity.findViewById(1111)));
		System.out.println("view 1112 (loader): " + describe(activity.findViewById(1112)));
		System.out.println("view 1113 (map):    " + describe(activity.findViewById(1113)));
		System.out.println("Crashlytics started:  " + (Crashlytics.getStartedWith() != null));
		System.out.println("MobileAppTracker:     " + activity.mobileAppTracker.getAdvertiserId());
		System.out.println("MoPub app opens:      " + MoPubConversionTracker.getAppOpensReported());
		System.out.println("SessionM session:     " + SessionM.getInstance().getSessionState());
		System.out.println("Apptentive running:   " + (Apptentive.getRunningWith() != null));
		System.out.println("Flurry session:       " + FlurryAgent.isSessionActive() + " (key " + FlurryAgent.getApiKey() + ")");
		// Any bound connection counts, so this prints true once AdvertUtils.bindService has bound.
		System.out.println("billing bound:        "
				+ !shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());

		// Drawing the decor view into a real ARGB_8888 bitmap needs the native graphics mode set
		// on the class.
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// The path is relative to the working directory, and the target directory must already
		// exist or the stream fails to open.
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot:           " + file.getAbsolutePath());
	}
}
