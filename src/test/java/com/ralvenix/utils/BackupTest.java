/*
 * Writes a preference and a small log database file, then runs RunningBackupManager.onBackup and
 * checks that it emits exactly two entities with the files' bytes unchanged. The preference file
 * goes under key app_prefs:AppPrefs and logdb.sqlite under database:logdb.sqlite. The test then
 * deletes both files and feeds the same entities to onRestore, which must write both back byte for
 * byte.
 */
package com.ralvenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.ralvenix.RunningTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

public class BackupTest extends RunningTestCase {

	@Test
	public void preferencesAndLogDatabaseAreBackedUpAndRestored() throws Exception {
		activity.getSharedPreferences(PlatformUtils.APP_PREFS_VAL, Context.MODE_PRIVATE).edit()
				.putInt("APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY", 1).commit();
		File prefs = new File(activity.getDataDir(), "shared_prefs/AppPrefs.xml");
		File logs = new File(activity.getFilesDir(), "logdb.sqlite");
		// The content only has to be bytes to copy; it starts with the SQLite header text but is
		// not a usable database.
		Files.write(logs.toPath(), "SQLite format 3\0logs".getBytes(StandardCharsets.UTF_8));
		byte[] prefsBytes = Files.readAllBytes(prefs.toPath());
		byte[] logBytes = Files.readAllBytes(logs.toPath());
		File state = File.createTempFile("backup", ".state");
		// One state file serves as the new state for the backup and as the old state for the
		// restore.
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);

		RunningBackupManager agent = Robolectric.setupBackupAgent(RunningBackupManager.class);
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		// A null old state is passed, as for a first backup.
		agent.onBackup(null, output, newState);
		List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
		assertEquals(2, entities.size());
		// The order is fixed: preferences first, then the database.
		assertEquals("app_prefs:AppPrefs", entities.get(0).key());
		assertArrayEquals(prefsBytes, entities.get(0).data());
		assertEquals("database:logdb.sqlite", entities.get(1).key());
		assertArrayEquals(logBytes, entities.get(1).data());

		// Both deletions must succeed, so the files checked afterwards can only be the ones the
		// restore wrote.
		assertTrue(prefs.delete() && logs.delete());
		BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : entities) {
			backup.addEntity(entity);
		}
		BackupDataInput input = backup.build();
		// The restore is given app version code 1 and the state the backup left.
		agent.onRestore(input, 1, newState);
		assertArrayEquals(prefsBytes, Files.readAllBytes(prefs.toPath()));
		assertArrayEquals(logBytes, Files.readAllBytes(logs.toPath()));
	}
}
