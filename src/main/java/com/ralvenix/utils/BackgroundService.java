/*
 * Runs a repeating one-second tick on the main looper while a training goes on. Each tick calls
 * PlatformUtils.notifySmthChanged and reposts one ongoing notification that is rebuilt from the
 * current stage, time left and distance. Every tick reads the shared flag
 * PlatformUtils.shouldContinueBackService, and once it is cleared the next tick cancels the
 * notification and stops the service. The ticking flag keeps repeated start commands from queueing
 * a second loop, and onDestroy removes any tick still pending.
 */
package com.ralvenix.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.ralvenix.running_common.R;

/**
 * Keeps the training going while the app is away: started by PlatformUtils.startBackground, it
 * asks native code about once a second to update the training and shows the stage, time left and
 * distance in an ongoing notification. Once PlatformUtils.shouldContinueBackService is cleared it
 * removes the notification and stops itself.
 */
public class BackgroundService extends Service {

	/**
	 * Both notify and cancel use this id, so each tick replaces the one notification instead of
	 * adding another.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "training";
	private static final long TICK_MILLIS = 1000;

	/**
	 * Tied to the main looper, so ticks run on the UI thread whichever thread started the service.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean ticking = false;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (!PlatformUtils.shouldContinueBackService) {
				// Cleared before stopSelf, so a start command that arrives before destruction
				// begins a new loop.
				ticking = false;
				nm.cancel(NOTIFICATION_ID);
				stopSelf();
				return;
			}
			PlatformUtils.notifySmthChanged();
			nm.notify(NOTIFICATION_ID, buildNotification());
			// The next tick is posted only after this one's work, so the period is one second plus
			// the time the tick itself takes.
			handler.postDelayed(this, TICK_MILLIS);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26, and notifications posted to CHANNEL_ID
		// there need the channel created first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!ticking) {
			ticking = true;
			handler.post(tick);
		}
		// START_NOT_STICKY means that if the process is killed the system does not recreate the
		// service; it has to be started again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Removing pending ticks keeps a queued run from working on a destroyed service.
		handler.removeCallbacks(tick);
		ticking = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification buildNotification() {
		// Before API 26 the builder takes no channel id.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, CHANNEL_ID)
				: new Notification.Builder(this);
		return builder.setSmallIcon(R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(PlatformUtils.getCurrentStageChanged() + " | "
						+ PlatformUtils.getCurrentTimeLeftChanged() + " | "
						+ PlatformUtils.getCurrentDistanceChanged())
				.setOngoing(true)
				.build();
	}
}
