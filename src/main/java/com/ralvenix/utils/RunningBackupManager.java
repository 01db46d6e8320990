/*
 * Registers the AppPrefs shared preferences and the logdb.sqlite database file with Android's
 * backup service, under the keys app_prefs and database.
 */
package com.ralvenix.utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class RunningBackupManager extends BackupAgentHelper{

	@Override
    public void onCreate() {
        addHelper("app_prefs", new SharedPreferencesBackupHelper(this, "AppPrefs"));
        addHelper("database", new FileBackupHelper(this, "logdb.sqlite"));
        
    }
	
}
