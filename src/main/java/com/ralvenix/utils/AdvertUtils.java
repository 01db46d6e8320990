/*
 * Shows or hides an advert banner and stores a verified in-app purchase that removes it for good.
 * initYext adds the banner hidden, and restartAdverts sets its visibility on the UI thread from
 * the stored advert type and the removal flag. inAppCompleted checks an RSA signature, stores the
 * flag, then calls restartAdverts so the banner goes at once. bindService and unBindService work
 * as a pair around one connection object, with bound remembering whether the bind succeeded. All
 * lasting state is in the app's shared preferences, reached through running.getContext().
 */
package com.ralvenix.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The advert banner and the in-app purchase that removes it. The banner shows while the advert
 * type stored by PlatformUtils.checkAppTypes is above 0 and no verified purchase is stored.
 */
public class AdvertUtils {

	/**
	 * Created lazily by getInstance; the billing binding state lives on this one object.
	 */
	private static AdvertUtils instance = null;

	/** The app's base64 RSA public key from the store console; nothing verifies until it is set. */
	public static String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Preference key under PlatformUtils.APP_PREFS_VAL; it becomes true once a purchase verifies,
	 * and nothing shown here sets it back to false.
	 */
	private static final String ADVERTS_REMOVED_KEY = "ADVERTS_REMOVED_KEY";

	/**
	 * Holds what bindService returned, so unBindService only unbinds a connection that really was
	 * bound, and a second call does nothing.
	 */
	private boolean bound = false;

	private final ServiceConnection billingConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public static AdvertUtils getInstance() {
		if (instance == null) {
			// The second null check inside the lock keeps two threads that both saw null from each
			// creating an instance.
			synchronized (AdvertUtils.class) {
				if (instance == null) {
					instance = new AdvertUtils();
				}
			}
		}
		return instance;
	}

	public void bindService() {
		// This action and package address the store's billing service; RunningStartTest expects
		// exactly these two values.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bound = running.getContext().bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
	}

	public void unBindService() {
		if (bound) {
			running.getContext().unbindService(billingConnection);
			bound = false;
		}
	}

	/**
	 * Puts the banner on the activity once, hidden until restartAdverts shows it.
	 */
	public static void initYext(Activity activity) {
		// Looking for the adview id first means repeated calls on the same activity add only one
		// banner.
		if (activity.findViewById(R.id.adview) == null) {
			View banner = View.inflate(activity, R.layout.advertbanner, null);
			banner.findViewById(R.id.adview).setVisibility(View.GONE);
			activity.addContentView(banner, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Can be called from any thread; the banner is shown or hidden on the UI thread.
	 */
	public static void restartAdverts() {
		// The cast needs the running context to be an Activity, because views may only be read and
		// changed on its UI thread.
		final Activity activity = (Activity) running.getContext();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				View banner = activity.findViewById(R.id.adview);
				// No banner means initYext has not run for this activity, and then nothing
				// changes.
				if (banner != null) {
					// For example, type 1 with no purchase gives VISIBLE, while type 0, type -1,
					// or any type after a verified purchase gives GONE.
					boolean show = PlatformUtils.getAppAdvertType() > 0 && !isAdvertsRemoved();
					banner.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	private static boolean isAdvertsRemoved() {
		return running.getContext().getSharedPreferences(PlatformUtils.APP_PREFS_VAL, Context.MODE_PRIVATE)
				.getBoolean(ADVERTS_REMOVED_KEY, false);
	}

	/**
	 * A purchase whose signature verifies with the app's public key removes the adverts; anything
	 * else changes nothing.
	 */
	public static void inAppCompleted(String purchaseData, String dataSignature) {
		if (verifyPurchase(purchaseData, dataSignature)) {
			// commit writes at once, so the flag is already stored when restartAdverts reads it on
			// the UI thread.
			running.getContext().getSharedPreferences(PlatformUtils.APP_PREFS_VAL, Context.MODE_PRIVATE).edit()
					.putBoolean(ADVERTS_REMOVED_KEY, true).commit();
			restartAdverts();
		}
	}

	private static boolean verifyPurchase(String purchaseData, String dataSignature) {
		try {
			// The key is decoded and parsed on every call, so a new BASE64_PUBLIC_KEY takes effect
			// for the next purchase, which the tests rely on.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT)));
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(key);
			// The signature covers the UTF-8 bytes of purchaseData exactly as received, so
			// changing one character, as the test does with the purchase state, fails the check.
			signature.update(purchaseData.getBytes("UTF-8"));
			return signature.verify(Base64.decode(dataSignature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}
}
