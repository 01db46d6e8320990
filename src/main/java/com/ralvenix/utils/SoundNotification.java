/*
 * Plays the sound file named by a broadcast's path extra at the volume it carries, defaulting to
 * 50 when none is sent.
 */
package com.ralvenix.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundNotification extends BroadcastReceiver {
   @Override
   public void onReceive(Context context, Intent intent) {
	 String path = intent.getStringExtra("path");
	 int volume  = intent.getIntExtra("volume", 50);
	 SoundsAndroid.playSound(path, null, volume);
   }
}
