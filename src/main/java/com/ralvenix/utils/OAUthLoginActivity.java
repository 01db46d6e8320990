/*
 * Runs a three-legged OAuth 1.0a login inside a WebView and keeps the resulting access token in
 * per-service SharedPreferences. onCreate reads the keys from the subclass and calls askOAuth.
 * askOAuth fetches a request token on a background thread, then loads the authorization page on
 * the UI thread. When the page redirects to a URL containing the subclass's scheme,
 * saveAccessTokenAndFinish trades the request token and verifier for an access token, stores it,
 * and finishes with a success or failure code. The static helpers read, clear and sign with that
 * stored token by service id, so other classes can use it without an instance.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import com.ralvenix.running_common.R;

import java.util.HashMap;
import java.util.Iterator;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.model.Verifier;
import org.scribe.oauth.OAuthService;

public abstract class OAUthLoginActivity extends Activity {
	
	
	
	/**
	 * Hooks each service subclass fills in. onCreate and the WebView client call them, so they
	 * must return usable values as soon as the activity is created.
	 */
	protected abstract String getOauthId();
	protected abstract String getConsumerKey();
	protected abstract String getConsumerSecret();
	protected abstract String getCallBackUrl();
	protected abstract String getOauthVerifierParamString();
	protected abstract Class<? extends DefaultApi10a> getApiClass();
	protected abstract String getOauthScheme();
	
	private ProgressDialog mProgressDialog;
	/**
	 * Passed to setResult; the starting activity compares them in onActivityResult.
	 */
	public static final int OAUTH_LOGIN_RESULT_CODE_SUCCESS = 1;
	public static final int OAUTH_LOGIN_RESULT_CODE_FAILURE = 2;
	
	private WebView oauthLoginWebView;
	
	
	public String oauthConsumerKey;
	public String oauthConsumerSecret;

	private String oauthCallbackUrl;
	
	/**
	 * Set by askOAuth's background thread and read later by saveAccessTokenAndFinish; oauthService
	 * is shared between them in the same way.
	 */
	private Token requestToken;
	protected OAuthService oauthService;
	
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_oauth_login);
		
		
		Button oauthLoginCloseButton = (Button) findViewById(R.id.oauth_login_close_button);

		
		oauthLoginCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				finish();
			}
		});
		
		// get consumer keys from the subclass
				
		oauthConsumerKey = getConsumerKey();
		
		oauthConsumerSecret = getConsumerSecret();
		
		oauthCallbackUrl = getCallBackUrl();

		// A missing key or secret sets a failure result and finishes the activity.
		if ((oauthConsumerKey == null) || (oauthConsumerSecret == null)) {
			Log.e("T4JTwitterLogin", "ERROR: Consumer Key and Consumer Secret required!");
			setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
			finish();
		}

		// show progress dialog
		
		mProgressDialog = new ProgressDialog(this);
		// The dialog can't be dismissed by the user. It stays up until the first page finishes
		// loading and shows again each time another page starts.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();

		// load the OAuth authorization page into the WebView

		oauthLoginWebView = (WebView) findViewById(R.id.oauth_login_web_view);
		oauthLoginWebView.requestFocus(View.FOCUS_DOWN);

		WebSettings webSettings = oauthLoginWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		oauthLoginWebView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.requestFocus(View.FOCUS_DOWN);
				
				// Catches the redirect back to the app: that URL is not loaded and the token
				// exchange starts instead. For any other URL this returns false, so the WebView
				// loads it normally.
				if (url.contains(getOauthScheme())) {
					Uri uri = Uri.parse(url);
					saveAccessTokenAndFinish(uri);
					return true;
				}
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

				if (mProgressDialog != null && !mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
			
			
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Any load error ends the login with a failure result.
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				finish();

			}
		});

		Log.d("T4JTwitterLogin", "ASK OAUTH");
		askOAuth();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Uses a new thread because getAccessToken makes a network call. The activity finishes whether
	 * or not the exchange worked.
	 */
	private void saveAccessTokenAndFinish(Uri uri) {

		
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				String verifier = uri.getQueryParameter(getOauthVerifierParamString());
				try {

					SharedPreferences sharedPrefs = getSharedPreferences(getOauthId(), MODE_PRIVATE);

					Verifier v = new Verifier(verifier);
					
					Token accessToken = oauthService.getAccessToken(requestToken, v);

					SharedPreferences.Editor e = sharedPrefs.edit();
					// Saved under fixed keys in a preferences file named by the service id;
					// isConnected, getToken and logOutOfService read the same keys.
					e.putString("oauth_token", accessToken.getToken());
					e.putString("oauth_token_secret", accessToken.getSecret());
					// commit writes synchronously, so the token is on disk before finish returns
					// control to the caller.
					e.commit();

					setResult(OAUTH_LOGIN_RESULT_CODE_SUCCESS);

				} catch (Exception e) {
					e.printStackTrace();
					if (e.getMessage() != null) {
						Log.e("T4JTwitterLogin", e.getMessage());
					} else {
						Log.e("T4JTwitterLogin", "ERROR: Twitter callback failed");
					}
					setResult(OAUTH_LOGIN_RESULT_CODE_FAILURE);
				}

				finish();
			}
		}).start();
	}

	/**
	 * A service counts as connected when a token string is stored; the secret is not checked.
	 */
	public static boolean isConnected(Context ctx, String serviceId) {
		SharedPreferences sharedPrefs = ctx.getSharedPreferences(serviceId, MODE_PRIVATE);

		return sharedPrefs.getString("oauth_token", null) != null;
	}

	/**
	 * Removes authentication keys from shared preferences
	 * 
	 * @param ctx
	 */
	public static void logOutOfService(Context ctx, String serviceId) {

		SharedPreferences sharedPrefs = ctx.getSharedPreferences(serviceId, MODE_PRIVATE);

		SharedPreferences.Editor e = sharedPrefs.edit();
		// Putting null removes the key, so isConnected returns false afterwards.
		e.putString("oauth_token", null);
		e.putString("oauth_token_secret", null);
		e.commit();

	}

	public static String getAccessToken(Context ctx, String serviceId) {

		SharedPreferences sharedPrefs = ctx.getSharedPreferences(serviceId, MODE_PRIVATE);

		return sharedPrefs.getString("oauth_token", null);
	}

	public static String getAccessTokenSecret(Context ctx, String serviceId) {

		SharedPreferences sharedPrefs = ctx.getSharedPreferences(serviceId, MODE_PRIVATE);

		return sharedPrefs.getString("oauth_token_secret", null);
	}

	public static Token getToken(Context ctx, String serviceId) {
		// When nothing is stored, both the token and the secret are null.
		return new Token(getAccessToken(ctx, serviceId), getAccessTokenSecret(ctx, serviceId));
	}

	
	
	/**
	 * oauthService includes a callback only when the subclass supplies one. If fetching the
	 * request token fails, the error text appears as a toast and the activity finishes without
	 * setting a result code.
	 */
	private void askOAuth() {
		Thread requestTokenThread = new Thread(new Runnable() {
			public void run() {

				try {
					
					if(oauthCallbackUrl != null){
						oauthService = (new ServiceBuilder()).provider(getApiClass())
								.apiKey(oauthConsumerKey).apiSecret(oauthConsumerSecret)
								.callback(oauthCallbackUrl).build();
					}else{
						oauthService = (new ServiceBuilder()).provider(getApiClass())
								.apiKey(oauthConsumerKey).apiSecret(oauthConsumerSecret).build();
					}
					
					// get the Request Token

					requestToken = oauthService.getRequestToken();

				} catch (final Exception e) {

					
					final String errorString = e.toString();
					
					OAUthLoginActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mProgressDialog != null && mProgressDialog.isShowing())
								mProgressDialog.cancel();
							Toast.makeText(OAUthLoginActivity.this,errorString, Toast.LENGTH_SHORT).show();
							finish();
						}
					});
					e.printStackTrace();
					
					return;
				}

				// The WebView may only be touched on the UI thread, so the authorization URL is
				// loaded there once requestToken is set.
				OAUthLoginActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("T4JTwitterLogin", "LOADING AUTH URL");
						oauthLoginWebView.loadUrl(oauthService.getAuthorizationUrl(requestToken));
					}
				});
			}
		});
		requestTokenThread.start();
	}
	
	
	/**
	 * Each map entry becomes a form body parameter, and all of them are added before signing. The
	 * request is sent synchronously, so the caller must be off the UI thread.
	 */
	public static Response makePostRequest(OAuthService service, String url, HashMap<String, String> params, Token accessToken, String serviceId){
        OAuthRequest request = new OAuthRequest(Verb.POST, url);
        for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();) {
			String key =  iterator.next();
			request.addBodyParameter(key, params.get(key));
		}
        
        service.signRequest(accessToken, request);
        return request.send();
	}


}
