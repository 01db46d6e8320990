/*
 * Runs an OAuth 2 authorization-code login against Runkeeper inside a WebView activity, stores the
 * returned access token in private SharedPreferences, and posts fitness activities with that
 * token. makeAndroidLogin, usually reached through loginToRK on the UI thread, starts this
 * activity only when no token is stored. onCreate loads the authorization page, and the WebView
 * client watches for the custom redirect built by getOauthScheme. saveAccessTokenAndFinish then
 * exchanges the code for a token on a background thread and finishes with a success or failure
 * result code. The static helpers read or clear the token under the OAUTH_ID preference file, and
 * publishTrainingToRK reports its outcome through native callbacks.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ralvenix.common.running.running;
import com.ralvenix.running_common.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RunkeeperHelper extends Activity {

	
	/**
	 * Result codes handed back to the caller of startActivityForResult; success is set only after
	 * a token has been stored.
	 */
	public static final int OAUTH_LOGIN_RESULT_CODE_SUCCESS = 1;
	public static final int OAUTH_LOGIN_RESULT_CODE_FAILURE = 2;
	
	/**
	 * Client credentials sent in both the authorization URL and the token exchange; the key also
	 * forms the redirect scheme, so changing it changes which redirect is recognised.
	 */
	public static String CONSUMER_KEY    = "YOUR_CONSUMER_KEY";
	public static String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
	/**
	 * Name of the SharedPreferences file that holds the token under the key oauth_token.
	 */
	public static String OAUTH_ID = "Runkeeper";
	/**
	 * Instance copies of the static credentials, filled in onCreate and checked there for null.
	 */
	public String oauthConsumerKey;
	public String oauthConsumerSecret;

	
	/**
	 * Non-cancelable, so the user cannot dismiss it while a page is loading.
	 */
	private ProgressDialog mProgressDialog;
	private WebView oauthLoginWebView;	

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_oauth_login);		
			
		Button closeBtn = (Button) findViewById(R.id.oauth_login_close_button);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				finish();
			}
		});
		
		oauthConsumerKey = CONSUMER_KEY;
		oauthConsumerSecret = CONSUMER_SECRET;
		
		// A null credential sets the failure result and asks the activity to finish.
		if(oauthConsumerKey==null||oauthConsumerSecret==null){
			Log.e("T4JTwitterLogin","ERROR: Consumer Key and Consumer Secret required!");
			setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
			finish();
		}
		
		
		// The dialog stays up until onPageFinished or onReceivedError dismisses it, and
		// onPageStarted shows it again for each later page.
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCancelable(false);
	    mProgressDialog.setCanceledOnTouchOutside(false);
	   	mProgressDialog.show();
		
	    oauthLoginWebView = (WebView) findViewById(R.id.oauth_login_web_view);
    	oauthLoginWebView.requestFocus(View.FOCUS_DOWN);
		
		oauthLoginWebView.getSettings().setJavaScriptEnabled(true);
		oauthLoginWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.requestFocus(View.FOCUS_DOWN);
				// Any URL containing the redirect, e.g. rk<key>://success?code=abc, is intercepted
				// instead of loaded. If the URL also contains "error" anywhere, the login fails;
				// otherwise the code is exchanged. Returning true keeps the WebView from trying to
				// open the custom scheme.
				if(url.contains(getOauthScheme())){
					if(url.contains("error")) {
						setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
						finish();
					}
					else
					{
						Uri uri = Uri.parse(url);
						saveAccessTokenAndFinish(uri);
					}
					return true;
				}
				// Other URLs, such as the login pages themselves, load normally in the WebView.
				return false;
			}
			
			@Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
            }
			
			@Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	            super.onPageStarted(view, url, favicon);
	            if (mProgressDialog != null) {
	                mProgressDialog.show();
	            }
	        }
			
			
			// Any load error, including one on the login pages, ends the activity with the failure
			// code.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				finish();	
			}
		});		
		
		Log.d("T4JTwitterLogin","ASK OAUTH");
		// Loading starts only after the WebView client is set, so the redirect is caught from the
		// first page onward.
		askOAuth();
	}
	
	
	@Override
	protected void onResume() {	
		super.onResume();

	}
	
	protected String getOauthScheme(){
		return "rk"+CONSUMER_KEY+"://success";
	}
	
	
	
	/**
	 * Exchanges the authorization code from the redirect for an access token off the UI thread,
	 * because the HTTP call blocks. An error parameter, a network error or a response without
	 * access_token all set the failure code. In every case the activity finishes once the thread
	 * is done.
	 */
	private void saveAccessTokenAndFinish(final Uri uri){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Throwing routes an error redirect into the same failure path as any other
					// exception.
					if(uri.getQueryParameter("error") != null) throw new Exception();
		            String code = uri.getQueryParameter("code");
		            
		            // Create a new HttpClient and Post Header
		            HttpPost httppost = new HttpPost("https://runkeeper.com/apps/token");
		            List<NameValuePair> kv = new ArrayList<NameValuePair>(5);
		            kv.add(new BasicNameValuePair("grant_type", "authorization_code"));
		            kv.add(new BasicNameValuePair("code", code));
		            kv.add(new BasicNameValuePair("client_id", CONSUMER_KEY));
		            kv.add(new BasicNameValuePair("client_secret", CONSUMER_SECRET));
		            kv.add(new BasicNameValuePair("redirect_uri", getOauthScheme()));
		            // The form body is URL-encoded, as the authorization_code grant of OAuth 2
		            // specifies for the token endpoint.
		            httppost.setEntity(new UrlEncodedFormEntity(kv));

		            // Execute HTTP Post Request
		            HttpClient httpClient = new DefaultHttpClient();
		            HttpResponse response = httpClient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            
		            String rawResponse = EntityUtils.toString(entity);
		            // The connection manager is shut down only after the body has been read into a
		            // string.
		            httpClient.getConnectionManager().shutdown();
		            JSONObject jsonResp = new JSONObject(rawResponse);
		            // getString throws when access_token is absent, e.g. for an error JSON body,
		            // which sends control to the catch block.
		            String accessToken = jsonResp.getString("access_token");
		            SharedPreferences sp = getSharedPreferences(OAUTH_ID, MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("oauth_token", accessToken);
					// commit writes synchronously, so the token is stored before the result is set
					// and the activity finishes.
					editor.commit();
					
	                setResult(OAUTH_LOGIN_RESULT_CODE_SUCCESS);
		        } catch (Exception e) {
		        	e.printStackTrace();
		            if(e.getMessage()!=null) Log.e("T4JTwitterLogin",e.getMessage());
					else Log.e("T4JTwitterLogin","ERROR: Twitter callback failed");
					setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				}				
				finish();
			}
	    }).start();
	}
	
	/**
	 * A stored token counts as logged in; the token is not checked against the server.
	 */
	public static boolean isConnected(Context ctx, String oauthId){
		SharedPreferences sp = ctx.getSharedPreferences(oauthId, MODE_PRIVATE);
		return sp.getString("oauth_token", null) != null;
	}
	
	/**
	 * Writing null for the key makes isConnected and getAccessToken report no token afterwards.
	 */
	public static void logOutOfService(Context ctx, String oauthId){
		SharedPreferences sp = ctx.getSharedPreferences(oauthId, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("oauth_token", null);
		editor.commit();
	}
	
	public static String getAccessToken(Context ctx, String oauthId){
		SharedPreferences sp = ctx.getSharedPreferences(oauthId, MODE_PRIVATE);
		return sp.getString("oauth_token", null);
	}
	
	/**
	 * Returns null if UTF-8 encoding is unsupported. Only the redirect URI is URL-encoded; the key
	 * is appended as is.
	 */
	private String getAuthorizationUrl(){
		String authorizationUrl = null;
		try {
			authorizationUrl = "https://runkeeper.com/apps/authorize?"
					+"client_id="+CONSUMER_KEY
					+"&response_type=code"
					+"&redirect_uri="+URLEncoder.encode(getOauthScheme(),"UTF-8");
					
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return authorizationUrl;
	}
	
	/**
	 * The thread's only work is posting loadUrl back to the UI thread, because WebView methods
	 * must run there.
	 */
	private void askOAuth() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				RunkeeperHelper.this.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Log.d("T4JTwitterLogin","LOADING AUTH URL");
		            	Log.d("T4JTwitterLogin",getAuthorizationUrl());
		            	oauthLoginWebView.loadUrl(getAuthorizationUrl());  
		            }
			    });				
			}
		}).start();
	}

	
    /**
     * Delegates to OAUthLoginActivity.logOutOfService with the Runkeeper preference file name.
     */
    public static void disconnectRK(){
    	OAUthLoginActivity.logOutOfService(running.getContext(), OAUTH_ID);
    }
	
    /**
     * Declared native; makeAndroidLogin calls notifyRKLoggedIn when a token already exists.
     */
    public native static void notifyRKLoggedIn ();
    public native static void notifyRKFailedLoggedIn ();
    
	/**
	 * Requires running.getContext() to be a FragmentActivity; its result arrives with
	 * running.RUNKEEPER_LOGIN_REQUEST_CODE. With a stored token, no UI is shown and native code is
	 * notified at once.
	 */
	public static void makeAndroidLogin(){
    	if(!isConnected(running.getContext(), RunkeeperHelper.OAUTH_ID)) {
			Intent intent = new Intent(running.getContext(),RunkeeperHelper.class);
			((FragmentActivity) running.getContext()).startActivityForResult(intent, running.RUNKEEPER_LOGIN_REQUEST_CODE);
		}else{
			notifyRKLoggedIn();
		} 
    }
    
    /**
     * Wraps makeAndroidLogin in runOnUiThread, so it can be called from any thread as long as
     * running.getContext() is an Activity.
     */
    public static void loginToRK(){
    	
       	((Activity)running.getContext()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				makeAndroidLogin();
			}
	    });
    }
    
    /**
     * Registers an https scheme on port 443 in the given client's connection manager, using
     * GRSSLSocketFactory with browser-compatible hostname checks. It then builds a new client that
     * shares that manager and the given client's parameters.
     */
    private static HttpClient sslClient(HttpClient client){
		DefaultHttpClient result = null;
    	try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // default trust managers validate the server certificate chain
            ctx.init(null, null, null);
            SSLSocketFactory ssf = new GRSSLSocketFactory(ctx);
            ssf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager ccm = client.getConnectionManager();
            SchemeRegistry sr = ccm.getSchemeRegistry();
            sr.register(new Scheme("https", ssf, 443));
            result = new DefaultHttpClient(ccm, client.getParams());
    	} catch (Exception ex) {
            
    	}
    	return result;
	}
	
	/**
	 * Native callbacks for publishTrainingToRK: the success callback carries the caller's logId,
	 * and the failure callback takes nothing.
	 */
	public native static void notifyRKTrainingPosted (long logId);
	public native static void notifyRKTrainingPostFailed ();
	
	
	/**
	 * Converts the caller's map into a NewFitnessActivity JSON body and posts it off the UI
	 * thread, reporting back through the native callbacks. The map is modified in place. It must
	 * hold logId as an Integer and startDateTime as a Double in seconds; otherwise the cast fails
	 * and the failure callback runs.
	 */
	public static void publishTrainingToRK(final HashMap<String, Object> params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					long logId = (Integer)params.get("logId");
					Double timeStamp = (Double)params.get("startDateTime");
			    	Calendar cal = Calendar.getInstance();
			    	// Seconds are scaled to milliseconds, e.g. 1400000000.5 becomes 1400000000500,
			    	// then formatted in the device's default time zone.
			    	cal.setTimeInMillis((long)(timeStamp*1000));
			    	SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss",Locale.US);
			    	params.put("start_time", sdf.format(cal.getTime()));
			    	// The internal keys are dropped so they are not sent, and detect_pauses is
			    	// added to the body.
			    	params.remove("startDateTime");
			    	params.remove("logId");
			    	params.put("detect_pauses", true);
			    	
			    	JSONArray pathJArray = null;
			    	// Each path point map becomes a JSON object. The list is removed from the map
			    	// first and reattached as a JSONArray after the rest of the map has been
			    	// converted.
			    	if(params.get("path")!=null){
			    		ArrayList<HashMap<String, Object>> path = (ArrayList<HashMap<String, Object>>)params.get("path");
			    		params.remove("path");
			    		pathJArray = new JSONArray();
			    		
			    		Iterator<HashMap<String,Object>> it = path.iterator();
			    		while(it.hasNext()){
			    			HashMap<String,Object> map = it.next();
			    			JSONObject inner = new JSONObject(map);
			    			pathJArray.put(inner);
			    		}
			    	}
			    	JSONObject post = new JSONObject(params);
			    	if(pathJArray!=null) post.put("path", pathJArray);
			    	String body = post.toString();
			    	HttpPost request = new HttpPost("https://api.runkeeper.com/fitnessActivities");
			    	
			    	StringEntity se = new StringEntity(body);
			    	se.setContentEncoding("UTF-8");
			    	se.setContentType("application/vnd.com.runkeeper.NewFitnessActivity+json");
			    	request.setEntity(se);
			    	request.addHeader("Content-Type", "application/vnd.com.runkeeper.NewFitnessActivity+json");
			    	// The Bearer token is read from the preferences stored by the login flow.
			    	request.addHeader("Authorization", "Bearer "+getAccessToken(running.getContext(), RunkeeperHelper.OAUTH_ID));
			    	
			    	HttpClient client = sslClient(new DefaultHttpClient());
			    	HttpResponse response = client.execute(request);
			    	int statusCode = response.getStatusLine().getStatusCode();
			    	client.getConnectionManager().shutdown();

			    	// Only status 201 Created counts as success; any other status, including other
			    	// 2xx codes, reports failure.
			    	if(statusCode==201) notifyRKTrainingPosted(logId);
			    	else notifyRKTrainingPostFailed();
				}catch (Exception e){
					 e.printStackTrace();
					 // Exceptions such as a cast failure or a network error also report failure
					 // through the native callback.
					 notifyRKTrainingPostFailed();
						if(e.getMessage()!=null) Log.e("T4JTwitterLogin",e.getMessage());
						else Log.e("T4JTwitterLogin","ERROR: Twitter callback failed");
	        	}	
			}
		}).start();	
	}
    
	
}
