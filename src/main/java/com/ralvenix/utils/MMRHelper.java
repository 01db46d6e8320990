/*
 * Connects the app to a remote fitness service over OAuth 1.0a and posts finished workouts to it.
 * Every outcome is reported through native callbacks. loginToMMR moves onto the UI thread. If a
 * token is already stored it reports success at once; otherwise it starts this class as the login
 * activity, whose result returns under running.MMR_LOGIN_REQUEST_CODE. publishTrainingToMMR works
 * on a background thread: it first tries to create a route from the same parameter map, then
 * creates the workout, adding the route id and key only when the route was created. Each request
 * is signed with the token the base activity saved under OAUTH_ID.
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

import org.json.JSONException;
import org.json.JSONObject;
import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Response;
import org.scribe.oauth.OAuthService;

public class MMRHelper extends OAUthLoginActivity{
	
	/**
	 * Also names the SharedPreferences file where the base activity stores and reads this
	 * service's token, so changing it orphans any saved login.
	 */
	public static String OAUTH_ID = "MapMyRun";
	
	public static String CONSUMER_KEY = "YOUR_CONSUMER_KEY"; 
	public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

	
	
	
	/**
	 * Implemented outside Java; because the public methods return nothing, these four calls are
	 * the only way results reach the caller.
	 */
	public static native void notifyMMRLoggedIn();
	public static native void notifyMMRFailedLoggedIn();
	public static native void notifyMMRTrainingPosted(long logId);
	public static native void notifyMMRTrainingPostFailed();
	
	/**
	 * Must run on the UI thread, and running.getContext() must be a FragmentActivity, because that
	 * activity receives the login result. When a token is already stored, no screen is shown.
	 */
	public static void makeAndroidLogin(){
		
		if(!OAUthLoginActivity.isConnected(running.getContext(), OAUTH_ID)){
			Intent intent = new Intent(running.getContext(), MMRHelper.class);	
			((FragmentActivity) running.getContext()).startActivityForResult(intent, running.MMR_LOGIN_REQUEST_CODE);	
		}else{
			notifyMMRLoggedIn();
		}	
	}
	
	public static void loginToMMR(){

		((Activity) running.getContext()).runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				// Any failure, such as a context of the wrong type, is reported as a failed login
				// instead of being thrown on the UI thread.
				try {
					makeAndroidLogin();
				} catch (Exception e) {
					notifyMMRFailedLoggedIn();
				}
			}
		});
	}
	
	/**
	 * Returns null when route_data is absent, when the reply's result.status is not 1, or when the
	 * body lacks the expected JSON; otherwise returns a map of route_id (as text) and route_key.
	 * Fields that are not Strings throw ClassCastException to the caller.
	 */
	private static HashMap<String, String> publishRouteToMMR(HashMap<String, Object> params){
		
		
		
		if(params.get("route_data") == null) return null;
		
		
		HashMap<String, String> answerParams = new HashMap<String, String>();
		answerParams.put("route_name", (String) params.get("route_name"));
		answerParams.put("route_type_id",  (String)params.get("route_type_id"));
		answerParams.put("total_distance",  (String)params.get("total_distance"));
		answerParams.put("route_data",  (String)params.get("route_data"));
		answerParams.put("o",  "json");
		
		
		
		
		OAuthService service = (new ServiceBuilder()).provider(MMRApi.class).apiKey(CONSUMER_KEY).apiSecret(CONSUMER_SECRET).build();
		Response response = OAUthLoginActivity.makePostRequest(service, "https://api.mapmyfitness.com/3.1/routes/create_route", answerParams, OAUthLoginActivity.getToken(running.getContext(), OAUTH_ID), OAUTH_ID);	
		
		HashMap<String, String> mmrAnswerParams = null;
		try {
			// The expected reply has the shape
			// {"result":{"status":1,"output":{"route_id":...,"route_key":...}}}. A missing key
			// throws JSONException, which leaves the result null.
			JSONObject jsonObject = new JSONObject(response.getBody());
			JSONObject result = jsonObject.getJSONObject("result");
			
			if(result.getInt("status") == 1){
				JSONObject output = result.getJSONObject("output");
				long routeId = output.getLong("route_id");
				String routeKey = output.getString("route_key");
				
				mmrAnswerParams = new HashMap<String, String>();
				mmrAnswerParams.put("route_id", String.valueOf(routeId));
				mmrAnswerParams.put("route_key", routeKey);
				
				return mmrAnswerParams;
			}else{
				return null;
			}
			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return mmrAnswerParams;
	}
	
	@SuppressLint("SimpleDateFormat") 
	public static void publishTrainingToMMR(final HashMap<String, Object> params){
		
		
		
		Thread publishThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
					
					// A null route is not an error: the workout is still posted, just without
					// route_id and route_key.
					HashMap<String, String> routeData = publishRouteToMMR(params);
					
					
					HashMap<String, String> answerParams = new HashMap<String, String>();
					answerParams.put("workout_type_id", (String) params.get("workout_type_id"));
					answerParams.put("distance",  (String)params.get("distance"));
					answerParams.put("workout_description",  (String)params.get("workout_description"));
					answerParams.put("time_taken", ((Integer)params.get("time_taken")).toString());
					answerParams.put("o",  "json");
					
					
					// Seconds since the epoch, which may be fractional, are turned into
					// milliseconds; for example, 1.5 becomes 1500 ms. Calendar.getInstance()
					// formats date and time in the device's default time zone.
					Double startDateTime = (Double)params.get("startDateTime");		
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis((long)(startDateTime * 1000));
					answerParams.put("workout_date", dateFormat.format(cal.getTime()));
					answerParams.put("workout_start_time", timeFormat.format(cal.getTime()));
					
					if(routeData != null){
						answerParams.put("route_id",  routeData.get("route_id"));
						answerParams.put("route_key",  routeData.get("route_key"));
					}
					
					
					
					OAuthService service = (new ServiceBuilder()).provider(MMRApi.class).apiKey(CONSUMER_KEY).apiSecret(CONSUMER_SECRET).build();
					Response response = OAUthLoginActivity.makePostRequest(service, "https://api.mapmyfitness.com/3.1/workouts/create_workout", answerParams, OAUthLoginActivity.getToken(running.getContext(), OAUTH_ID), OAUTH_ID);
					// Only HTTP 200 counts as success; the response body is not read.
					if(response.getCode() == 200){
						notifyMMRTrainingPosted(((Integer) params.get("logId")).longValue());
					}else{
						notifyMMRTrainingPostFailed();
					}
					
					
					
				} catch (Exception e) {
					notifyMMRTrainingPostFailed();
				}
			}
		});

		publishThread.start();

	}
	
	/**
	 * Clears the stored token, so isConnected then returns false and the next login shows the web
	 * page again.
	 */
	public static void disconnectMMR(){
		OAUthLoginActivity.logOutOfService(running.getContext(), OAUTH_ID);
	}
	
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

	@Override
	protected String getCallBackUrl() {
		// A null callback makes the base activity build its service without one.
		return null;
	}
	
	@Override
	protected String getOauthVerifierParamString() {
		// Names the query parameter in the redirect URL whose value is used as the verifier.
		return "oauth_token";
	}

	@Override
	protected Class<? extends DefaultApi10a> getApiClass() {
		return MMRApi.class;
	}
	
	@Override
	protected String getOauthScheme(){
		return "mmr" + CONSUMER_KEY + "://success";
	}

}
