/*
 * Adds to RunningTestCase a web-services server that runs for each test, and three steps that walk
 * through a sign-in. startSignIn checks which screen running asked for and builds it. playBrowser
 * follows the redirects that the screen's page would follow and hands the final address to its web
 * view client. finishSignIn returns the screen's result to running. The three steps must be called
 * in that order on the same screen.
 */
package com.ralvenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ralvenix.running_common.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import webservices.WebServices;

/**
 * Runs the web-services stand-in beside the app, and plays the browser of the sign-in screens.
 */
public abstract class WebServicesTestCase extends RunningTestCase {

	protected WebServices services;

	@Before
	public void startWebServices() throws Exception {
		// JUnit runs the superclass's @Before first, so the activity already exists when the
		// services start.
		services = WebServices.start();
	}

	@After
	public void stopWebServices() {
		services.stop();
	}

	/** Asks for a sign-in as the game does; running starts the sign-in screen, which is made here. */
	protected <T extends Activity> T startSignIn(Runnable login, Class<T> screen, int requestCode) {
		login.run();
		idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// Both the screen class and the request code must match, so a screen started under another
		// code fails here.
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The screen is built from the exact intent running sent, so its extras reach it as they
		// would in the app.
		return Robolectric.buildActivity(screen, started.intent).setup().get();
	}

	/**
	 * Takes the address the sign-in screen loaded, follows the services' redirects as a browser
	 * would until the app's own scheme, and hands that address to the screen's web view client.
	 */
	protected static String playBrowser(Activity signIn) throws Exception {
		WebView view = signIn.findViewById(R.id.oauth_login_web_view);
		// A screen that finishes without loading anything also ends the wait.
		await("the sign-in screen loaded a page", () -> shadowOf(view).getLastLoadedUrl() != null || signIn.isFinishing());
		String url = shadowOf(view).getLastLoadedUrl();
		// For example, an http address that redirects twice, with the second redirect going to the
		// app's scheme, runs this loop twice and leaves the custom-scheme address in url.
		while (url.startsWith("http")) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Redirects are followed by hand, so every hop can be checked for a 302 and the chain
			// stops at the first address that is not http.
			connection.setInstanceFollowRedirects(false);
			assertTrue(url + " gave " + connection.getResponseCode(), connection.getResponseCode() == 302);
			url = connection.getHeaderField("Location");
			connection.disconnect();
		}
		// The final address is handed to the client as if the web view were navigating to it.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
		return url;
	}

	/** Waits until the sign-in screen has finished, then hands its result to running. */
	protected void finishSignIn(Activity signIn) throws InterruptedException {
		await("the sign-in screen finished", signIn::isFinishing);
		ShadowActivity result = shadowOf(signIn);
		// The result is delivered against the sign-in screen's own intent, which Robolectric
		// matches to the original request code.
		shadowOf(activity).receiveResult(signIn.getIntent(), result.getResultCode(), result.getResultIntent());
		idle();
	}
}
