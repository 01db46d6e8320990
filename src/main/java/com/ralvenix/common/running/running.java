/*
 * The main cocos2d-x activity. Its class initializer loads the native "game" library, and on a
 * fresh launch it lays a start-image loader view over the container with id 1111. It forwards each
 * lifecycle event to the crash, analytics, attribution, ad, GPS and session SDKs and to helper
 * classes. onActivityResult sends login results to a per-service helper based on the request code,
 * sends in-app purchase results to AdvertUtils, and hands everything else to Facebook. The last
 * saved-state bundle is kept in a public static field so other code can reach it through the
 * class.
 */
package com.ralvenix.common.running;

import android.app.backup.BackupManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.ralvenix.running_common.R;
import com.ralvenix.utils.AdvertUtils;
import com.ralvenix.utils.FacebookHelper;
import com.ralvenix.utils.FitbitHelper;
import com.ralvenix.utils.GpsUtils;
import com.ralvenix.utils.MMRHelper;
import com.ralvenix.utils.PlatformUtils;
import com.ralvenix.utils.RunkeeperHelper;
import com.ralvenix.utils.TwitterHelper;
import com.mobileapptracker.MobileAppTracker;
import com.mopub.mobileads.MoPubConversionTracker;
import com.sessionm.api.SessionListener;
import com.sessionm.api.SessionM;
import com.sessionm.api.User;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class running extends Cocos2dxActivity implements SessionListener{
	/**
	 * onActivityResult uses these request codes to tell results apart. APPBOY_FEED_CODE has no
	 * branch of its own, so its results fall through to the Facebook handling.
	 */
	public static final int TWITTER_LOGIN_REQUEST_CODE = 1001;
	public static final int MMR_LOGIN_REQUEST_CODE = 1002;
	public static final int FITBIT_LOGIN_REQUEST_CODE = 1003;
	public static final int RUNKEEPER_LOGIN_REQUEST_CODE = 1004;
	public static final int APPBOY_FEED_CODE = 1005;
	public static final int INAPP_PURCHASE_REQUEST_CODE = 2001;
	/**
	 * Assigned to the inflated loader view so that view can be looked up by id.
	 */
	public static final int LOADER_VIEW_ID = 1112;
	public static final int MAP_VIEW_ID = 1113;
	
	/**
	 * Overwritten in onCreate and in onRestoreInstanceState, so it always holds the bundle from
	 * the latest creation or restore, which may be null.
	 */
	public static Bundle savedInstanceState;
	
	private static final String KIIP_TAG = "kiip_fragment_tag";
	public MobileAppTracker mobileAppTracker = null;

    static {
         // Runs once when the class is loaded, so the native library is available before any
         // onCreate call.
         System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		Crashlytics.start(this);

		mobileAppTracker = new MobileAppTracker(this,
				"YOUR_MAT_ADVERTISER_ID",
				"YOUR_MAT_CONVERSION_KEY");
		new MoPubConversionTracker().reportAppOpen(this);

    	// Stored before GpsUtils.onCreate and init run.
    	running.savedInstanceState = savedInstanceState;
    	GpsUtils.getInstance().onCreate(savedInstanceState);
		init();
        
        // The bundle is null only on a fresh launch; when the activity is recreated with saved
        // state, the loader view is not added again.
        if(savedInstanceState == null){
        	// container view holding the cocos2d-x surface
        	ViewGroup encompassingView = (ViewGroup) findViewById(1111);

            ViewGroup loaderView = (ViewGroup) View.inflate(this, R.layout.star_screen, null);
            loaderView.setId(running.LOADER_VIEW_ID);
            
            ImageView imageview = new ImageView(this.getContext());
            String packageName = this.getContext().getPackageName();
            // Looks up the drawable named "start" by name at runtime instead of through a
            // generated R field.
            int drawableID = this.getContext().getResources().getIdentifier("start", "drawable",packageName);

            Bitmap icon = BitmapFactory.decodeResource(this.getContext().getResources(), drawableID);
            imageview.setImageBitmap(icon);
            loaderView.addView(imageview);
            
            encompassingView.addView(loaderView);
        }
        Cocos2dxHelper.init(this, this);

		AdvertUtils.getInstance().bindService();
    }

	@Override
	public void onStart(){
		super.onStart();
		SessionM.getInstance().onActivityStart(this);
	    SessionM.getInstance().setSessionListener(this);
		Apptentive.onStart(this);

		FlurryAgent.onStartSession(getContext(), getContext().getString(R.string.com_flurry_api_key));

		AdvertUtils.initYext(this);
	}
    
	@Override
	protected void onResume() {
		super.onResume();
		// Lifecycle callbacks already run on the UI thread, so runOnUiThread runs this block at
		// once rather than queuing it.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {            
				AdvertUtils.restartAdverts();
				PlatformUtils.applicationBecameActive();
				PlatformUtils.shouldContinueBackService = false;
				GpsUtils.getInstance().onResume();
		    }

		});
		SessionM.getInstance().onActivityResume(this);
		
		AppEventsLogger.activateApp(this, FacebookHelper.getFBIdentifyer());
	}
	
	@Override
	protected void onPause() {
		// Asks Android's backup service to schedule a backup pass; onStop makes the same request.
		BackupManager bm = new BackupManager(this.getContext());
	    bm.dataChanged(); 
		Log.d("running", "on pause");
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
				GpsUtils.getInstance().onPause();
		    }
		});
		SessionM.getInstance().onActivityPause(this);
		// super.onPause is called last, after the GPS and SessionM pause hooks have been issued.
		super.onPause();
	}
	
	@Override
    protected void onStop() {
		BackupManager bm = new BackupManager(this.getContext());
	    bm.dataChanged(); 
		SessionM.getInstance().onActivityStop(this);

		FlurryAgent.onEndSession(getContext());

		super.onStop();
		// Apptentive is told to stop only after the superclass has finished its own stop handling.
		Apptentive.onStop(this);
	}

	@Override
	protected void onDestroy() {
		GpsUtils.getInstance().onDestroy();
	    AdvertUtils.getInstance().unBindService();
	    super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == TWITTER_LOGIN_REQUEST_CODE){
			// For every login flow, only RESULT_FIRST_USER counts as success; any other result,
			// including RESULT_OK or RESULT_CANCELED, is reported as a failed login.
			if(resultCode == RESULT_FIRST_USER){
				TwitterHelper.notifyTwitterLoggedIn();
			} else {
				TwitterHelper.notifyTwitterFailedLoggedIn();
			}
		} else if (requestCode == MMR_LOGIN_REQUEST_CODE) {
			if(resultCode == RESULT_FIRST_USER){
				MMRHelper.notifyMMRLoggedIn();
			} else {
				MMRHelper.notifyMMRFailedLoggedIn();
			}
		} else if(requestCode == FITBIT_LOGIN_REQUEST_CODE){
			if(resultCode == RESULT_FIRST_USER){
				FitbitHelper.notifyFitbitLoggedIn();
			} else {
				FitbitHelper.notifyFitbitFailedLoggedIn();
			}
		} else if(requestCode == RUNKEEPER_LOGIN_REQUEST_CODE){
			if(resultCode == RESULT_FIRST_USER){
				RunkeeperHelper.notifyRKLoggedIn();
			} else {
				RunkeeperHelper.notifyRKFailedLoggedIn();
			}
		} else if(requestCode == INAPP_PURCHASE_REQUEST_CODE && data != null){
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			
			// The response code defaults to 0 when the extra is missing, so only an explicit -1
			// with both the purchase data and the signature present reaches AdvertUtils; otherwise
			// the result is dropped.
			if (responseCode == -1 && purchaseData != null && dataSignature != null) {
				AdvertUtils.inAppCompleted(purchaseData, dataSignature);
				
			}
		} else {
			// Catch-all branch: both the active Facebook session and FacebookHelper receive every
			// result that did not match above.
			Session.getActiveSession().onActivityResult(this, requestCode,
	                resultCode, data);
			FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data, this);		
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
	
		super.onRestoreInstanceState(savedInstanceState);
		
		FacebookHelper.getInstance().onRestoreInstanceState(savedInstanceState);
		
		// Replaces the bundle stored in onCreate with the one being restored.
		running.savedInstanceState = savedInstanceState;
	}
	
	// save all Activity data right before diff Activity or alert window is called
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);

	    FacebookHelper.getInstance().onSaveInstanceState(outState);
	}

	@Override
	public void onSessionStateChanged(SessionM session, SessionM.State state) {

	}

	@Override
	public void onSessionFailed(SessionM session, int errorType) {
		// Reads the SDK version and discards it; no other failure handling takes place.
		session.getSDKVersion();
	}

	@Override
	public void onUserUpdated(SessionM session, User user) {
		
	}
	

}
