/*
 * Bridges a native training engine to Android UI, sound, alarms, preferences and HTTP, mostly
 * through static entry points that fetch the lazily created singleton and post work to the UI
 * thread of the Activity returned by running.getContext(). The tip overlay is built once by
 * showOrCreateWebView and then reused: the shared progress dialog, layout and WebView fields are
 * shown, hidden or reloaded by later calls. The countdown runs on its own thread and hands off to
 * startTraining. Alarm notifications are remembered in a static list so removeNotifications can
 * cancel them. App mode values are cached in the "AppPrefs" SharedPreferences file, where -1 means
 * not yet stored.
 */
package com.ralvenix.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ralvenix.common.running.running;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class PlatformUtils {
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed object
	 * to other threads.
	 */
	private static volatile PlatformUtils    instance = null;
	
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Brightness saved by preventAutolockAndroid(true) and restored by
	 * preventAutolockAndroid(false); 0.6 is used if the restore happens before any save.
	 */
	private float currentBrightness = 0.6f;
	
	private static final String APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY = "APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY";
	private static final String APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY = "APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY";
	private static final String APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY = "APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY";
	public static final String APP_PREFS_VAL = "AppPrefs";
		
	public static PlatformUtils getInstance() {
		if (instance == null) {
			synchronized (PlatformUtils.class) {
				if (instance == null) {
					instance = new PlatformUtils();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Every alarm set by addNotification, kept so removeNotifications can cancel each one; it is
	 * shared by all callers because it is static.
	 */
	private static LinkedList<PendingIntent> scheduledNotifications = new LinkedList<PendingIntent>();
	
	/**
	 * Implemented in native code; polled between countdown beeps so a start triggered elsewhere
	 * ends the countdown early.
	 */
	public static native boolean isTrainingStarted();
	
	public static native void startTraining();
	public static native void applicationBecameActive();
	public static native void notifySmthChanged();
	
	public static native void deleteAllLogs();
	
	public static native String getCurrentTimeLeftChanged();
	public static native String getCurrentStageChanged();
	public static native String getCurrentDistanceChanged();
	
	/**
	 * Blocks the calling thread for about 3.55 s (950 + 950 + 950 + 700 ms) and is run on a worker
	 * thread by startCountdown. Before each later beep and before starting, it checks
	 * isTrainingStarted, so it stops at the first point where training is already running. An
	 * interrupt ends the countdown silently without starting training.
	 */
	public void startCountDownAndroid(int soundLevel) {
		try {
			SoundsAndroid.playSound("beep1", null, soundLevel);
			Thread.sleep(950);
			if (!isTrainingStarted()) {
				SoundsAndroid.playSound("beep2", null, soundLevel);
				Thread.sleep(950);
				if (!isTrainingStarted()) {
					SoundsAndroid.playSound("beep3", null, soundLevel);
					Thread.sleep(950);
					if (!isTrainingStarted()) {
						SoundsAndroid.playSound("beep4", null, soundLevel);
						Thread.sleep(700);
						if (!isTrainingStarted()) {
							startTraining();
						}
					}
				}
			}
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Created on the first startBackground call and reused by later calls.
	 */
	static Intent notifService = null;
	/**
	 * stopBackground only clears this flag and never calls stopService.
	 */
	public static boolean shouldContinueBackService = false;
	
	/**
	 * Shared by the single tip WebView: the progress dialog is shown while a page loads and is
	 * dismissed only in onPageFinished.
	 */
	private WebViewClient webClient = new WebViewClient() {
		
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
      	  	}
			
			// Transparent background and software layering are reapplied after each load so the
			// overlay lets the screen behind show through.
			tipWebView.setBackgroundColor(Color.TRANSPARENT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
      	};
      	
      	public void onPageStarted(WebView view, String url, Bitmap favicon) {
      		super.onPageStarted(view, url, favicon);
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
      	};
      	
      	@Override
      	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      		super.onReceivedError(view, errorCode, description, failingUrl);
      		if (mProgressDialog != null) {
      			mProgressDialog.show();
      		}
      	}
      	
      	@Override
           public boolean shouldOverrideUrlLoading(WebView view, String url) {
               if(url != null && (url.startsWith("market://") || url.startsWith("amzn://"))) {
                   view.getContext().startActivity(
                           new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                   return true;
               }
               return false;
           }
	};
	
	RelativeLayout lTipViewLayout = null;
	WebView tipWebView = null;
	
	@SuppressLint({"InlinedApi", "NewApi"})
	@SuppressWarnings("deprecation")
	private void showOrCreateWebView(double topMargin, double bottomMargin, double sideMargin) {
		RelativeLayout.LayoutParams lWebview = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lWebview.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lWebview.setMargins((int)sideMargin, (int)topMargin, (int)sideMargin, (int)bottomMargin);
		
		if (lTipViewLayout == null) {
			//progress dialog
			mProgressDialog = new ProgressDialog(running.getContext());
			mProgressDialog.setCancelable(false);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.show();

			//web view
			lTipViewLayout = new RelativeLayout(running.getContext());
			lTipViewLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			lTipViewLayout.setBackgroundColor(Color.TRANSPARENT);
			
			tipWebView = new WebView(running.getContext());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				tipWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			
			tipWebView.setWebViewClient(webClient);
			tipWebView.setFocusable(false);
			tipWebView.setClickable(false);
			
			tipWebView.setLayoutParams(lWebview);
			lTipViewLayout.addView(tipWebView);
			
			((Activity)running.getContext()).addContentView(lTipViewLayout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else {
			tipWebView.setLayoutParams(lWebview);
			
			lTipViewLayout.setVisibility(RelativeLayout.VISIBLE);
		}
	}
	
	public void showTipsWebView(boolean isFirst, String header1, String content1, String header2, String content2,
			String header3, String content3, String quote, double topMargin, double bottomMargin, double sideMargin) {
		String dataString = null;
		try { 
		    //get asset file as InputStream 
			InputStream is;
		    if (isFirst) {
		    	is = running.getContext().getAssets().open("template-first.html");
		    } else {
		    	is = running.getContext().getAssets().open("template.html");
		    }
		    
		    // Get the size of the file 
		    int size = is.available(); 
		    // Read the entire asset into a local byte buffer. 
		    byte[] buffer = new byte[size]; 
		    is.read(buffer); 
		    // Convert the buffer into a String. 
		    is.close();
		    // Decoded with the platform default charset, while the page is later loaded as UTF-8.
		    dataString = new String(buffer);
		} catch (IOException e1) { 
			e1.printStackTrace();
		}
		if (dataString == null || dataString.isEmpty()) {
			return;
		}
		
		dataString = dataString.replace("put_header_here1", header1);
		dataString = dataString.replace("put_content_here1", content1);
		if (header2 != null) {
			dataString = dataString.replace("put_header_here2", header2);
			dataString = dataString.replace("put_content_here2", content2);
		} else {
			dataString = dataString.replace("put_header_here2", "").replace("put_content_here2", "");
		}
		if (header3 != null) {
			dataString = dataString.replace("put_header_here3", header3);
			dataString = dataString.replace("put_content_here3", content3);
		} else {
			dataString = dataString.replace("put_header_here3", "").replace("put_content_here3", "");
		}
		if (quote != null) {
			// Newlines in the quote become <br> so line breaks survive in the HTML, for example
			// "a\nb" becomes "a<br>b".
			dataString = dataString.replace("put_quote_here", quote.replace("\n", "<br>"));
		} else {
			dataString = dataString.replace("put_quote_here", "");
		}
		
		showOrCreateWebView(topMargin, bottomMargin, sideMargin);
		
		mProgressDialog.show();
		
		// The asset base URL lets relative links and images in the template resolve to files under
		// assets.
		tipWebView.loadDataWithBaseURL("file:///android_asset/", dataString, "text/html", "UTF-8", null);
	}
	
	/**
	 * Hides the overlay with GONE and loads an empty page so the old tip is cleared. It requires
	 * showOrCreateWebView to have run before, because the layout and WebView fields are null until
	 * then.
	 */
	public void removeTipView() {
		lTipViewLayout.setVisibility(RelativeLayout.GONE);
		tipWebView.loadDataWithBaseURL("file:///android_asset/", "<html></html>", "text/html", "UTF-8", null);
	}
	
	/**
	 * Runs the blocking countdown on a new thread so the caller and the UI thread are not held by
	 * the sleeps.
	 */
	public static void startCountdown(final int soundLevel) {
		// when finished, call startTraining on android
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().startCountDownAndroid(soundLevel);
			}
		}).start();
	}
	
	/**
	 * Posts to the UI thread because the WebView and dialog may only be touched there; the
	 * arguments are captured as finals for the Runnable.
	 */
	public static void showWebView(final boolean isFirst, final String header1, final String content1, 
			final String header2, final String content2, final String header3, final String content3, final String quote,
			final double topMargin, final double bottomMargin, final double sideMargin) {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().showTipsWebView(isFirst, header1, content1, header2, 
						content2, header3, content3, quote, topMargin, bottomMargin, sideMargin);
			}
		});
	}
	
	public static void removeTipWebView() {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().removeTipView();
			}
		});
	}
	
	/**
	 * Passes a bottom margin of 0 to showOrCreateWebView whatever bottomMargin holds, and shows
	 * the dialog until onPageFinished dismisses it.
	 */
	public void  loadUrl(final String urlString, final double topMargin, final double bottomMargin, final double sideMargin) {
		
		showOrCreateWebView(topMargin, 0, sideMargin);
		
		mProgressDialog.show();
		
		tipWebView.loadUrl(urlString);
	}
	
	public static void loadWebViewWithUrl(final String urlString, final double topMargin, final double bottomMargin, final double sideMargin) {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().loadUrl(urlString, topMargin, bottomMargin, sideMargin);
			}
		});
	}
	
	/**
	 * Switches only between VISIBLE and INVISIBLE. A layout made GONE by removeTipView is left as
	 * it is, and nothing happens before the overlay exists.
	 */
	public void setWebViewVisibleAndroid(boolean visible) {
		if (lTipViewLayout != null) {
			if (visible && lTipViewLayout.getVisibility() == RelativeLayout.INVISIBLE) {
				lTipViewLayout.setVisibility(RelativeLayout.VISIBLE);
			} else if (!visible && lTipViewLayout.getVisibility() == RelativeLayout.VISIBLE) {
				lTipViewLayout.setVisibility(RelativeLayout.INVISIBLE);
			}
		}
	}
	
	public static void setWebViewVisible(final boolean visible) {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().setWebViewVisibleAndroid(visible);
			}
		});
	}
	
	/**
	 * With prevent=true it keeps the screen on, saves the window brightness and dims it to 0.1.
	 * With false it clears the flag and restores the saved value. Two true calls in a row save 0.1
	 * over the earlier value, so calls should alternate.
	 */
	public void preventAutolockAndroid(boolean prevent) {
		if (prevent) {
			((Activity)running.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			WindowManager.LayoutParams lp = ((Activity)running.getContext()).getWindow().getAttributes();
			currentBrightness = lp.screenBrightness;
			lp.screenBrightness = 0.1f;
			((Activity)running.getContext()).getWindow().setAttributes(lp);
		} else {
			((Activity)running.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			WindowManager.LayoutParams lp = ((Activity)running.getContext()).getWindow().getAttributes();
			lp.screenBrightness = currentBrightness;
			((Activity)running.getContext()).getWindow().setAttributes(lp);
		}
	}
	
	public static void preventAutolock(final boolean prevent) {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				PlatformUtils.getInstance().preventAutolockAndroid(prevent);
			}
		});
	}
	
	/**
	 * Sets the flag before starting the service, and reuses one Intent so repeated calls address
	 * the same service.
	 */
	public static void startBackground() {
		shouldContinueBackService = true;
		if (notifService == null) {
			notifService = new Intent(running.getContext(), BackgroundService.class);
		}
		running.getContext().startService(notifService);
	}
	
	public static void stopBackground() {
		shouldContinueBackService = false;
	}
	
	/**
	 * Schedules a wake-up alarm timeout seconds from now that broadcasts to SoundNotification with
	 * the sound path and volume. The id comes from the current time in milliseconds truncated to
	 * int and is put into both the data URI and the action, so alarms made in different
	 * milliseconds are distinct PendingIntents. Two calls in the same millisecond match, and
	 * FLAG_UPDATE_CURRENT makes the second one replace the first one's extras.
	 */
	public static void addNotification(String notifPathToSound, int timeout, int volume) {
		Calendar cal=Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, timeout);
        AlarmManager am=(AlarmManager)running.getContext().getSystemService(Context.ALARM_SERVICE);
        int id = (int)System.currentTimeMillis();
        Intent i = new Intent(running.getContext(), SoundNotification.class);
        i.putExtra("path", notifPathToSound);
        i.putExtra("volume", volume);
        i.setData(Uri.parse("notif://" + id));
        i.setAction("notif://" + id);
        PendingIntent pi = PendingIntent.getBroadcast(running.getContext(), id, i, PendingIntent.FLAG_UPDATE_CURRENT);
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        scheduledNotifications.add(pi);
	}
	
	/**
	 * Cancels every remembered alarm, empties the list and clears the background flag, so after
	 * this call no alarm set here is left pending.
	 */
	public static void removeNotifications() {
		AlarmManager am=(AlarmManager)running.getContext().getSystemService(Context.ALARM_SERVICE);
		for (PendingIntent pi : scheduledNotifications) {
			am.cancel(pi);
		}
		scheduledNotifications.clear();
		// stop current service
		stopBackground();
	}
	
	/**
	 * Fallback used when checkAppTypes fails. Each key gets its argument only while it still reads
	 * -1 (absent), so values already stored are kept.
	 */
	private static void setDefaults(int appFunctionalMode, int appAdvertMode, int appDownloadedMode) {
		SharedPreferences prefs = running.getContext().getSharedPreferences(APP_PREFS_VAL, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.getInt(APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY, -1) == -1) {
			editor.putInt(APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY, appFunctionalMode);
		}
		if (prefs.getInt(APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY, -1) == -1) {
			editor.putInt(APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY, appAdvertMode);
		}
		if (prefs.getInt(APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY, -1) == -1) {
			editor.putInt(APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY, appDownloadedMode);
		}
		
		editor.commit();
	}
	
	/**
	 * Blocks for the network call, with up to 7 s to connect and 10 s between data. The body must
	 * be exactly three integers separated by ';', in the order functional;advert;downloaded. For
	 * example "1;2;0" stores functional 1 and downloaded 0 only if those keys were unset, and
	 * always overwrites advert with 2. A network error, a wrong part count or a non-number lands
	 * in the catch before commit, so nothing from the response is stored. The defaults are
	 * applied, and adverts are restarted either way.
	 */
	public static void checkAppTypes(String urlString, int appFunctionalMode, int appAdvertMode, int appDownloadedMode) {
		try {
			HttpGet get = new HttpGet(urlString);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(get);
			String strResponse = EntityUtils.toString(response.getEntity());
			String[] resultTypes = strResponse.split(";");
			if (resultTypes.length != 3) {
				throw new Exception();
			}
			
			SharedPreferences prefs = running.getContext().getSharedPreferences(APP_PREFS_VAL, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			if (prefs.getInt(APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY, -1) == -1) {
				editor.putInt(APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY, Integer.valueOf(resultTypes[0]));
			}
			if (prefs.getInt(APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY, -1) == -1) {
				editor.putInt(APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY, Integer.valueOf(resultTypes[2]));
			}
			editor.putInt(APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY, Integer.valueOf(resultTypes[1]));
			editor.commit();
			
			AdvertUtils.restartAdverts();
		} catch (Exception e) {
			setDefaults(appFunctionalMode, appAdvertMode, appDownloadedMode);
			AdvertUtils.restartAdverts();
		}
	}
	
	/**
	 * The three getters return -1 until a value has been stored by checkAppTypes or setDefaults.
	 */
	public static int getAppFunctionalType() {
		return running.getContext().getSharedPreferences(APP_PREFS_VAL, Context.MODE_PRIVATE)
					.getInt(APPLICATION_FUNCTIONAL_MODE_USER_DEFAULTS_KEY, -1);
	}
	
	public static int getAppAdvertType() {
		return running.getContext().getSharedPreferences(APP_PREFS_VAL, Context.MODE_PRIVATE)
					.getInt(APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY, -1);
	}
	
	public static int getAppDownloadedType() {
		return running.getContext().getSharedPreferences(APP_PREFS_VAL, Context.MODE_PRIVATE)
					.getInt(APPLICATION_DOWNLOADED_MODE_USER_DEFAULTS_KEY, -1);
	}
	
	/**
	 * Returns the ';'-separated parts of the response body, or null on any failure. String.split
	 * drops trailing empty strings, so "a;b;" gives two parts.
	 */
	public static String[] getNewMoreApps(String urlString) {
		String[] resultTypes = null;
		try {
			HttpGet get = new HttpGet(urlString);
			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			int timeoutConnection = 7000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) 
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse response = httpClient.execute(get);
			String strResponse = EntityUtils.toString(response.getEntity());
			resultTypes = strResponse.split(";");
			return resultTypes;
		} catch (Exception e) {
		}
		return resultTypes;
	}
	
	/**
	 * The okButton label is put on the negative button, which calls the native deleteAllLogs, and
	 * the cancelButton label on the positive button, which does nothing but close the dialog.
	 */
	public static void confirmDeletingAllLogs(final String title, final String okButton, final String cancelButton) {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				new AlertDialog.Builder(running.getContext())
			    .setTitle(title)
			    .setPositiveButton(cancelButton, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			            
			        }
			     })
			     .setNegativeButton(okButton, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	deleteAllLogs();
			        }

			    })
			     .show();
			}
		});
	}
	
	public static void removeLoader() {
		((Activity)running.getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Looks up the container with id 1111 and removes its child with
				// running.LOADER_VIEW_ID from it.
				ViewGroup cocosView = (ViewGroup)((Activity)running.getContext()).findViewById(1111);
				View startView = cocosView.findViewById(running.LOADER_VIEW_ID);
				cocosView.removeView(startView);
			}
		});
	}
	
	/**
	 * Treats the package as installed only when getPackageInfo succeeds; NameNotFoundException
	 * yields false.
	 */
	public static boolean isFreeAppInstalled(String runtasticMoreAppsId) {
		PackageManager pm = running.getContext().getPackageManager();
		boolean appInstalled = false;
		try {
		    pm.getPackageInfo(runtasticMoreAppsId, PackageManager.GET_ACTIVITIES);
		    appInstalled = true;
		}
		catch (PackageManager.NameNotFoundException e) {
		}
		return appInstalled;
	}
	
	/**
	 * proPackageName is prefixed to "logdb.sqlite" to form a content URI. The data is copied in 1
	 * KB chunks to logdb.sqlite in this app's files directory, overwriting any file there. A
	 * failure partway is only printed and can leave a partial copy, and both streams are closed in
	 * finally.
	 */
	public static void copyDb(String proPackageName) {
		Uri db = Uri.parse(proPackageName + "logdb.sqlite");
	    InputStream in = null;
	    OutputStream out = null;
	    try {
	        in = running.getContext().getContentResolver().openInputStream(db);
	        out = new FileOutputStream(running.getContext().getFilesDir().getAbsolutePath() + "/logdb.sqlite");
	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        // Stops when read returns 0 or -1.
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } catch (FileNotFoundException e) {
	    	e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
	        try {
	            if (in != null) {
	                in.close();
	            }
	            if (out != null) {
	                out.close();
	            }
	        } catch (IOException e) {}
	    }
	}
}
