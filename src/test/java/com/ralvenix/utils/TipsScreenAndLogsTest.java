/*
 * Checks the tip WebView, web pages shown in it, the keep-screen-on mode, the delete-all-logs
 * dialog, copying the log database out of another app's content provider, and the installed-app
 * check. Each test calls a PlatformUtils entry point, idles the main looper so that posted UI work
 * runs, then reads Robolectric shadows. ProAppProvider serves a temporary file as the other app's
 * database.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralvenix.DeviceContentProvider;
import com.ralvenix.RunningTestCase;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import nativegame.NativeGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class TipsScreenAndLogsTest extends RunningTestCase {

	private static ShadowWebView.LoadDataWithBaseURL lastPage(WebView view) {
		return shadowOf(view).getLastLoadDataWithBaseURL();
	}

	@Test
	public void tipWebViewShowsTheFilledTemplate() {
		// The last three arguments set the margins: 10, 20, 5 give top 10, bottom 20 and 5 on each
		// side. The null fifth heading must leave an empty h2 heading and drop its text, and a
		// newline must become a br tag.
		PlatformUtils.showWebView(false, "Head 1", "Text 1", "Head 2", "Text 2", null, "Text 3", "Keep\ngoing", 10, 20, 5);
		idle();
		WebView view = PlatformUtils.getInstance().tipWebView;
		ShadowWebView.LoadDataWithBaseURL page = lastPage(view);
		assertEquals("file:///android_asset/", page.baseUrl);
		assertTrue(page.data.contains("<h2>Head 1</h2>") && page.data.contains("<p>Text 2</p>"));
		assertTrue(page.data.contains("<h2></h2>") && !page.data.contains("Text 3"));
		assertTrue(page.data.contains("Keep<br>going"));
		// No put_ text may be left over from the template.
		assertFalse(page.data.contains("put_"));
		RelativeLayout.LayoutParams margins = (RelativeLayout.LayoutParams) view.getLayoutParams();
		assertEquals(Arrays.asList(5, 10, 5, 20),
				Arrays.asList(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

		// A progress dialog must show while the page loads. The test calls the client's
		// onPageFinished itself, and that call must hide the dialog.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onPageFinished(view, "file:///android_asset/");
		assertFalse(progress.isShowing());

		// With the first argument true, the heading must be an h1.
		PlatformUtils.showWebView(true, "First", "Welcome", null, null, null, null, null, 10, 20, 5);
		idle();
		assertTrue(lastPage(view).data.contains("<h1>First</h1>"));

		// A market link must be claimed, returning true, and opened as a view intent. An ordinary
		// web link returns false, so the WebView loads it.
		assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example"));
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.example", store.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(view, "https://example.org/"));
	}

	@Test
	public void webPageVisibilityAndRemoval() {
		PlatformUtils.loadWebViewWithUrl("https://example.org/tips", 10, 20, 5);
		idle();
		WebView view = PlatformUtils.getInstance().tipWebView;
		assertEquals("https://example.org/tips", shadowOf(view).getLastLoadedUrl());
		// Unlike the template page, a page loaded by address gets no bottom margin.
		assertEquals(0, ((RelativeLayout.LayoutParams) view.getLayoutParams()).bottomMargin);
		RelativeLayout layout = PlatformUtils.getInstance().lTipViewLayout;

		PlatformUtils.setWebViewVisible(false);
		idle();
		assertEquals(RelativeLayout.INVISIBLE, layout.getVisibility());
		PlatformUtils.setWebViewVisible(true);
		idle();
		assertEquals(RelativeLayout.VISIBLE, layout.getVisibility());

		// Removal must make the layout gone and blank the page, and the layout must stay gone even
		// when visibility is asked for again.
		PlatformUtils.removeTipWebView();
		idle();
		assertEquals(RelativeLayout.GONE, layout.getVisibility());
		assertEquals("<html></html>", lastPage(view).data);
		PlatformUtils.setWebViewVisible(true);
		idle();
		assertEquals(RelativeLayout.GONE, layout.getVisibility());
	}

	@Test
	public void screenStaysOnAndDimWhileTraining() {
		float before = activity.getWindow().getAttributes().screenBrightness;
		PlatformUtils.preventAutolock(true);
		idle();
		WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
		assertTrue((attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// Brightness is held at 0.1 while the screen is kept on; turning the mode off must restore
		// the exact earlier value.
		assertEquals(0.1f, attributes.screenBrightness, 0);

		PlatformUtils.preventAutolock(false);
		idle();
		attributes = activity.getWindow().getAttributes();
		assertEquals(0, attributes.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(before, attributes.screenBrightness, 0);
	}

	@Test
	public void deletingAllLogsAsksFirst() {
		PlatformUtils.confirmDeletingAllLogs("Delete all?", "Delete", "Keep");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Keep sits on the positive button and must not delete; Delete sits on the negative one
		// and must call deleteAllLogs. NativeGame's count is not reset between the two dialogs, so
		// 1 is the total.
		assertEquals("Keep", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, NativeGame.count("deleteAllLogs"));

		PlatformUtils.confirmDeletingAllLogs("Delete all?", "Delete", "Keep");
		idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, NativeGame.count("deleteAllLogs"));
	}

	/** The pro app's provider, which hands out its log database. */
	public static class ProAppProvider extends DeviceContentProvider {
		/**
		 * Set by the test before the provider is used; static because Robolectric makes the
		 * provider instance itself.
		 */
		static File database;

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Only logdb.sqlite is served; any other name gives FileNotFoundException.
			if (!uri.getLastPathSegment().equals("logdb.sqlite")) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(database, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Test
	public void logDatabaseIsCopiedFromTheProAppAndInstalledAppsAreFound() throws Exception {
		ProAppProvider.database = File.createTempFile("prologdb", ".sqlite");
		byte[] logs = "SQLite format 3\0pro logs".getBytes(StandardCharsets.UTF_8);
		Files.write(ProAppProvider.database.toPath(), logs);
		File copy = new File(activity.getFilesDir(), "logdb.sqlite");
		// The existing copy is longer than the new data, so the exact comparison shows it was
		// replaced, not overwritten in place with its tail left over.
		Files.write(copy.toPath(), "an older, longer copy of the logs".getBytes(StandardCharsets.UTF_8));
		Robolectric.setupContentProvider(ProAppProvider.class, "com.example.runningpro.provider");

		// copyDb must finish before it returns, since the file is read without idling.
		PlatformUtils.copyDb("content://com.example.runningpro.provider/");
		assertArrayEquals(logs, Files.readAllBytes(copy.toPath()));

		PackageInfo pro = new PackageInfo();
		pro.packageName = "com.example.runningpro";
		// Only the registered package must count as installed; an unregistered name must give
		// false.
		shadowOf(activity.getPackageManager()).installPackage(pro);
		assertTrue(PlatformUtils.isFreeAppInstalled("com.example.runningpro"));
		assertFalse(PlatformUtils.isFreeAppInstalled("com.example.notinstalled"));
	}
}
