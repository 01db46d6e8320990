/*
 * Checks sound playback, the start countdown, alarm-driven sound notifications and the ongoing
 * training notification under Robolectric. Before each test every raw beep is tied to its name by
 * its start offset. The shadow media player then appends the name of each sound it is given to
 * played, and the tests compare that list and the player's volume. Game calls are counted and
 * steered through NativeGame, and time moves by idling the main looper.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.ralvenix.RunningTestCase;
import com.ralvenix.threekfree.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nativegame.NativeGame;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.util.DataSource;

public class SoundsAndNotificationsTest extends RunningTestCase {

	/** The raw sounds the device played, in order. */
	private final List<String> played = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void deviceKnowsTheSounds() throws Exception {
		// Data sources made from asset descriptors are keyed by start offset alone, so the map
		// below can match them. For example, a beep starting at offset 5000 becomes offset:5000.
		// This needs the four beeps to have distinct offsets.
		DataSource.setFileDescriptorTransform((fd, offset) -> "offset:" + offset);
		final Map<DataSource, String> names = new HashMap<DataSource, String>();
		int[] ids = { R.raw.beep1, R.raw.beep2, R.raw.beep3, R.raw.beep4 };
		for (int i = 0; i < ids.length; i++) {
			AssetFileDescriptor afd = activity.getResources().openRawResourceFd(ids[i]);
			names.put(DataSource.toDataSource("offset:" + afd.getStartOffset()), "beep" + (i + 1));
			afd.close();
		}
		// Called when a player gets a data source. It logs the name, or null if the source is not
		// in the map, and makes every sound last 100 ms with no preparation delay, the timing the
		// two-sound test counts on.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(names.get(source));
			return new ShadowMediaPlayer.MediaInfo(100, 0);
		});
	}

	/**
	 * Expected volume for a level is 1 − ln(100 − level)/ln 100, so 50 gives about 0.1505, 70
	 * about 0.2614 and 80 about 0.3495. Level 100 would take log 0 and give infinity, hence the
	 * direct check against 1 further down.
	 */
	private static float logVolume(int level) {
		return (float) (1.0 - Math.log(100 - level) / Math.log(100.0));
	}

	private static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void countdownPlaysFourBeepsThenStartsTraining() throws Exception {
		PlatformUtils.startCountdown(70);
		awaitCall("startTraining", 1);
		assertEquals(Arrays.asList("beep1", "beep2", "beep3", "beep4"), played);
		ShadowMediaPlayer player = shadowOf(SoundsAndroid.getInstance().mp);
		// The last volume set on the shared player must be the one for level 70, about 0.2614.
		assertEquals(logVolume(70), player.getLeftVolume(), 1e-6);
		assertEquals(1, NativeGame.count("startTraining"));
	}

	@Test
	public void countdownStopsWhenTrainingAlreadyStarted() throws Exception {
		PlatformUtils.startCountdown(70);
		await("beep1 played", () -> !played.isEmpty());
		NativeGame.trainingStarted = true;
		// Real time passes here, which the test takes as long enough for another beep. After idle,
		// only beep1 and no startTraining may have happened.
		Thread.sleep(1500);
		idle();
		assertEquals(Arrays.asList("beep1"), played);
		assertEquals(0, NativeGame.count("startTraining"));
	}

	@Test
	public void soundPlaysAtItsVolumeAndTheSecondOnceAfterIt() {
		// With each sound 100 ms long, beep3 must follow beep2 by 150 ms and nothing more by 300
		// ms, so the second name plays once and is not repeated.
		SoundsAndroid.playSound("beep2", "beep3", 50);
		idle();
		ShadowMediaPlayer player = shadowOf(SoundsAndroid.getInstance().mp);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(logVolume(50), player.getLeftVolume(), 1e-6);
		assertEquals(Arrays.asList("beep2"), played);
		advance(150);
		assertEquals(Arrays.asList("beep2", "beep3"), played);
		advance(150);
		assertEquals(Arrays.asList("beep2", "beep3"), played);

		// An unknown name must never reach the player; had it, the provider would have logged null
		// and the size would be 3.
		SoundsAndroid.playSound("no_such_sound", null, 50);
		idle();
		assertEquals(2, played.size());

		SoundsAndroid.playSound("beep1", null, 100);
		idle();
		assertEquals(1f, player.getLeftVolume(), 1e-6);
	}

	@Test
	public void notificationAlarmPlaysTheSoundWhenItFires() throws Exception {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		long now = ShadowSystem.currentTimeMillis();
		PlatformUtils.addNotification("beep4", 30, 80);
		advance(3);
		PlatformUtils.addNotification("beep1", 60, 80);
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm first = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, first.getType());
		// The first alarm must be due within a second of now plus 30 000 ms.
		assertEquals(now + 30000, first.getTriggerAtMs(), 1000);

		// Sending the pending intent by hand takes the place of the alarm time arriving; beep4
		// must then play at level 80, about 0.3495.
		first.operation.send();
		idle();
		assertEquals(Arrays.asList("beep4"), played);
		assertEquals(logVolume(80), shadowOf(SoundsAndroid.getInstance().mp).getLeftVolume(), 1e-6);

		// An intent with a path but no level must play at level 50, so 50 is the expected default.
		activity.sendBroadcast(new Intent(activity, SoundNotification.class).putExtra("path", "beep3"));
		idle();
		assertEquals(Arrays.asList("beep4", "beep3"), played);
		assertEquals(logVolume(50), shadowOf(SoundsAndroid.getInstance().mp).getLeftVolume(), 1e-6);
	}

	@Test
	public void removedNotificationsLeaveNoAlarmAndPlayNothing() {
		// Auto-scheduled alarms fire as the clock passes them, so silence after 61 s shows both
		// alarms were cancelled.
		ShadowAlarmManager.setAutoSchedule(true);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		PlatformUtils.addNotification("beep2", 40, 70);
		advance(3);
		PlatformUtils.addNotification("beep1", 60, 70);
		PlatformUtils.removeNotifications();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		advance(61000);
		assertTrue(played.isEmpty());
	}

	@Test
	public void backgroundServiceShowsTheTrainingUntilStopped() {
		// Robolectric only records started services, so the test builds BackgroundService from the
		// last started intent and delivers one start command with flags 0 and start id 1.
		PlatformUtils.startBackground();
		List<Intent> services = shadowOf(activity).getAllStartedServices();
		Intent started = services.get(services.size() - 1);
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started)
				.create().startCommand(0, 1);
		idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getNotification(BackgroundService.NOTIFICATION_ID);
		// The text is stage, time left and distance from NativeGame's defaults, joined by " | ".
		assertEquals("Warm up | 05:00 | 0.00 km", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(1, NativeGame.count("notifySmthChanged"));

		NativeGame.stage = "Run";
		NativeGame.distance = "1.20 km";
		// Changed stage and distance must reach the notification within a second of looper time.
		advance(1000);
		shown = shadowOf(manager).getNotification(BackgroundService.NOTIFICATION_ID);
		assertEquals("Run | 05:00 | 1.20 km", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Removing notifications must also clear this notification and make the service stop
		// itself.
		PlatformUtils.removeNotifications();
		advance(1000);
		assertNull(shadowOf(manager).getNotification(BackgroundService.NOTIFICATION_ID));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
