/*
 * Runs a local HTTP server that replies with whatever body holds, and changes body before each
 * call so one server gives several answers. With it, the tests check how
 * PlatformUtils.checkAppTypes stores the three semicolon-separated types, when it falls back to
 * its defaults, and how the banner follows the advert type. They also check how getNewMoreApps
 * splits a reply, and that only a purchase signed with the key in AdvertUtils.BASE64_PUBLIC_KEY
 * removes the banner.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.View;

import com.ralvenix.RunningTestCase;
import com.ralvenix.running_common.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AppTypesAndAdvertsTest extends RunningTestCase {

	private HttpServer server;
	/**
	 * It is volatile because the server's handler thread reads what the test thread last wrote.
	 */
	private volatile String body;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back to build url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] answer = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
		url = "http://localhost:" + server.getAddress().getPort() + "/types";
	}

	@After
	public void stopServer() {
		server.stop(0);
		// The key is static, so it is set back here for the next test.
		AdvertUtils.BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
	}

	private int banner() {
		return activity.findViewById(R.id.adview).getVisibility();
	}

	@Test
	public void appTypesAreStoredAndTheBannerFollowsTheAdvertType() {
		// All three types are -1 before any check.
		assertEquals(-1, PlatformUtils.getAppFunctionalType());
		assertEquals(-1, PlatformUtils.getAppAdvertType());
		assertEquals(-1, PlatformUtils.getAppDownloadedType());
		assertEquals(View.GONE, banner());

		body = "1;1;2";
		// With a reply, the defaults 7, 7, 7 are not used: "1;1;2" gives functional 1, advert 1
		// and downloaded 2, and advert 1 shows the banner.
		PlatformUtils.checkAppTypes(url, 7, 7, 7);
		assertEquals(1, PlatformUtils.getAppFunctionalType());
		assertEquals(1, PlatformUtils.getAppAdvertType());
		assertEquals(2, PlatformUtils.getAppDownloadedType());
		assertEquals(View.VISIBLE, banner());

		body = "3;0;4";
		// This reply changes only the advert type, to 0; functional and downloaded keep their
		// first values, 1 and 2.
		PlatformUtils.checkAppTypes(url, 7, 7, 7);
		assertEquals(1, PlatformUtils.getAppFunctionalType());
		assertEquals(0, PlatformUtils.getAppAdvertType());
		assertEquals(2, PlatformUtils.getAppDownloadedType());
		assertEquals(View.GONE, banner());

		body = "not the types";
		// A reply that does not split into types leaves the stored advert type at 0 and does not
		// bring in the defaults.
		PlatformUtils.checkAppTypes(url, 7, 7, 7);
		assertEquals(0, PlatformUtils.getAppAdvertType());

		body = "a;b;c";
		assertArrayEquals(new String[] { "a", "b", "c" }, PlatformUtils.getNewMoreApps(url));
	}

	@Test
	public void noServerGivesTheDefaults() {
		server.stop(0);
		// With nothing listening, the defaults 1, 2, 3 are stored, and advert type 2 shows the
		// banner.
		PlatformUtils.checkAppTypes(url, 1, 2, 3);
		assertEquals(1, PlatformUtils.getAppFunctionalType());
		assertEquals(2, PlatformUtils.getAppAdvertType());
		assertEquals(3, PlatformUtils.getAppDownloadedType());
		assertEquals(View.VISIBLE, banner());
		// When the server cannot be reached, the result is null rather than an empty array.
		assertNull(PlatformUtils.getNewMoreApps(url));
	}

	private static Intent purchase(String data, String signature) {
		// These are the extras a purchase result carries; the tests send them under request code
		// 2001.
		return new Intent().putExtra("RESPONSE_CODE", -1).putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", signature);
	}

	@Test
	public void onlyAVerifiedPurchaseRemovesTheAdverts() throws Exception {
		body = "1;1;1";
		PlatformUtils.checkAppTypes(url, 0, 0, 0);
		// A key pair made here signs the data exactly as verifyPurchase checks it: SHA1withRSA
		// over the UTF-8 bytes, then Base64 without line breaks.
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String data = "{\"productId\":\"remove_adverts\",\"purchaseState\":0}";
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(data.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

		// the placeholder key verifies nothing
		activity.onActivityResult(2001, Activity.RESULT_OK, purchase(data, signature));
		assertEquals(View.VISIBLE, banner());

		// The public key goes in X.509-encoded form, which is the form verifyPurchase parses.
		AdvertUtils.BASE64_PUBLIC_KEY = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
		// Data changed after signing, and a result with no purchase extras, both leave the banner
		// visible.
		activity.onActivityResult(2001, Activity.RESULT_OK, purchase(data.replace("0}", "1}"), signature));
		activity.onActivityResult(2001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", -1));
		assertEquals(View.VISIBLE, banner());

		activity.onActivityResult(2001, Activity.RESULT_OK, purchase(data, signature));
		assertEquals(View.GONE, banner());
		// A new check that stores advert type 1 still leaves the banner hidden, because the stored
		// purchase wins.
		PlatformUtils.checkAppTypes(url, 0, 0, 0);
		assertEquals(View.GONE, banner());
	}
}
