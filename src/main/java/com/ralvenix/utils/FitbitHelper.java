/*
 * Connects to Fitbit over OAuth 1.0a and posts finished workouts as activities, reporting each
 * outcome to native code. Login runs on the UI thread and starts this class as an activity for
 * result when no connection exists, and the overrides feed the inherited login flow its service
 * settings. Posting builds form parameters from the params map and sends them on a background
 * thread with the stored token.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ralvenix.common.running.running;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Response;
import org.scribe.oauth.OAuthService;

public class FitbitHelper extends OAUthLoginActivity {

public static String CONSUMER_KEY="YOUR_FITBIT_CONSUMER_KEY";
public static String CONSUMER_SECRET="YOUR_FITBIT_CONSUMER_SECRET";
public static String OAUTH_ID = "Fitbit";
 
	@SuppressLint("SimpleDateFormat")
	public static void publishTrainingToFitbit(final HashMap<String, Object> params)
	{		
		final Thread publishThread=new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				final HashMap<String,String> parameters = new HashMap<String,String>();
				parameters.put("activityId",(String)params.get("activityId"));
				parameters.put("distance",(String)params.get("distance"));
				parameters.put("durationMillis", ((Integer)params.get("durationMillis")).toString());
				// The distance string is always sent as meters.
				parameters.put("distanceUnit","Meter");
				Double timeStamp = (Double)params.get("startDateTime"); 
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
				Calendar cal = Calendar.getInstance();

				// Seconds become milliseconds, for example 1.5 s gives 1500 ms, and date and start
				// time are formatted in the device's default time zone.
				cal.setTimeInMillis((long)(timeStamp * 1000));
				parameters.put("date", dateFormat.format(cal.getTime()));
				parameters.put("startTime", timeFormat.format(cal.getTime()));
				
				 OAuthService service = new ServiceBuilder()
			            .provider(FitbitApi.class)
			            .apiKey(CONSUMER_KEY)
			            .apiSecret(CONSUMER_SECRET)
			            .build();
		
						Response response = makePostRequest(service,
								"https://api.fitbit.com/1/user/-/activities.xml",
								parameters, OAUthLoginActivity.getToken(
										running.getContext(), OAUTH_ID),
										OAUTH_ID);
						// Only HTTP 201 counts as posted; any other code, including other 2xx
						// codes, reports failure.
						if (response.getCode() == 201) {
							// Created
							notifyFitbitTrainingPosted(((Integer)params.get("logId")).longValue());
						} else {
							notifyFitbitTrainingPostFailed();
						}
					} catch (Exception ex) {
						notifyFitbitTrainingPostFailed();
					}
				}
			});
	    publishThread.start();
	}
		
		/**
		 * Delegates to the inherited logOutOfService with OAUTH_ID.
		 */
		public static void disconnectFitbit()
		{
			OAUthLoginActivity.logOutOfService(running.getContext(),OAUTH_ID);
		}
	
		/**
		 * Any exception from makeAndroidLogin, such as a context that is not a FragmentActivity,
		 * is reported as a failed login.
		 */
		public static void loginToFitbit()
		{
			((Activity)running.getContext()).runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			try {
	    				FitbitHelper.makeAndroidLogin();
	    			} catch (Exception e) {
	    				notifyFitbitFailedLoggedIn();
	    			}
	    		}
	    	});
		}
		
		/**
		 * When already connected, this reports success without opening the activity. Otherwise the
		 * context must be a FragmentActivity, and the result returns with running.FITBIT_LOGIN_REQUEST_CODE.
		 */
		public static void makeAndroidLogin() {
			if (!isConnected(running.getContext(),OAUTH_ID)) {
				final Intent intent = new Intent(running.getContext(), FitbitHelper.class);
				((FragmentActivity)running.getContext()).startActivityForResult(intent, running.FITBIT_LOGIN_REQUEST_CODE);
			} else {
				notifyFitbitLoggedIn();
			}
		}
		public static native void notifyFitbitLoggedIn();
		public static native void notifyFitbitFailedLoggedIn();
		public static native void notifyFitbitTrainingPosted(long logId);
		public static native void notifyFitbitTrainingPostFailed();

		
		@Override
		protected String getOauthId() {
			return OAUTH_ID;
		}

		@Override
		protected String getConsumerKey() {
			return CONSUMER_KEY;
		}

		@Override
		protected String getConsumerSecret() {
			return CONSUMER_SECRET;
		}

		/**
		 * The callback URL uses the fitbit scheme with the consumer key as host, and
		 * getOauthScheme returns the same string.
		 */
		@Override
		protected String getCallBackUrl() {
			return "fitbit://"+ CONSUMER_KEY;
		}

		@Override
		protected String getOauthVerifierParamString() {
			return "oauth_verifier";
		}

		@Override
		protected Class<? extends DefaultApi10a> getApiClass() {
			return FitbitApi.class;
		}

		@Override
		protected String getOauthScheme() {
			return getCallBackUrl();
		}
	
}
