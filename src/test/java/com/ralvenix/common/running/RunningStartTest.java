/*
 * Checks what launching running sets up: the game surface inside view 1111 with the loader 1112
 * nested in it, and a map view 1113 that receives the lifecycle. It also checks each SDK session,
 * the billing bind, a hidden banner and exactly one applicationBecameActive call. The second test
 * then checks that pause, stop and destroy are passed on to the map, the SDKs, the backup manager
 * and the billing binding.
 */
package com.ralvenix.common.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.MapView;
import com.mopub.mobileads.MoPubConversionTracker;
import com.ralvenix.RunningTestCase;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.PlatformUtils;
import com.sessionm.api.SessionM;

import java.util.Arrays;

import nativegame.NativeGame;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.shadows.ShadowBackupManager;

public class RunningStartTest extends RunningTestCase {

	@Test
	public void startShowsGameLoaderAndMapAndStartsSessions() {
		ViewGroup container = activity.findViewById(1111);
		// The game surface must be the container's first child.
		assertSame(Cocos2dxGLSurfaceView.getInstance(), container.getChildAt(0));
		ViewGroup loader = container.findViewById(1112);
		// The loader shows an image with a drawable already set.
		assertNotNull(((ImageView) loader.getChildAt(0)).getDrawable());
		MapView map = activity.findViewById(1113);
		// Only onCreate and onResume: the map was not paused during setup.
		assertEquals(Arrays.asList("onCreate", "onResume"), map.getLifecycle());
		assertNotNull(map.getMap());

		assertSame(activity, Crashlytics.getStartedWith());
		assertEquals("YOUR_MAT_ADVERTISER_ID", activity.mobileAppTracker.getAdvertiserId());
		assertEquals(1, MoPubConversionTracker.getAppOpensReported());
		assertEquals(SessionM.State.RESUMED, SessionM.getInstance().getSessionState());
		assertSame(activity, Apptentive.getRunningWith());
		assertEquals(activity.getString(R.string.com_flurry_api_key), FlurryAgent.getApiKey());
		assertTrue(FlurryAgent.isSessionActive());

		// The first service intent recorded is the billing bind, checked by its action and
		// package.
		Intent billing = shadowOf(activity).getNextStartedService();
		assertEquals("com.android.vending.billing.InAppBillingService.BIND", billing.getAction());
		assertEquals("com.android.vending", billing.getPackage());
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		// The banner is GONE because no advert type above 0 is stored at start.
		assertEquals(View.GONE, activity.findViewById(R.id.adview).getVisibility());
		assertEquals(1, NativeGame.count("applicationBecameActive"));

		// The loader is gone only after idle drains the main looper, and the container 1111 stays.
		PlatformUtils.removeLoader();
		idle();
		assertNull(activity.findViewById(1112));
		assertNotNull(activity.findViewById(1111));
	}

	@Test
	public void pauseStopAndDestroyAreForwarded() {
		MapView map = activity.findViewById(1113);
		// Pause and stop run in one chain: the map sees only onPause, while SessionM stops and the
		// Flurry and Apptentive sessions end.
		controller.pause().stop();
		assertEquals(Arrays.asList("onCreate", "onResume", "onPause"), map.getLifecycle());
		assertEquals(SessionM.State.STOPPED, SessionM.getInstance().getSessionState());
		// Stopping marks the backup data as changed.
		assertTrue(((ShadowBackupManager) shadowOf(new BackupManager(activity))).isDataChanged());
		assertFalse(FlurryAgent.isSessionActive());
		assertNull(Apptentive.getRunningWith());

		controller.destroy();
		// onDestroy is at index 3, after onCreate, onResume and onPause.
		assertEquals("onDestroy", map.getLifecycle().get(3));
		// Destroying the activity unbinds its one billing connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
