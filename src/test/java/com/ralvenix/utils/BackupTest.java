package com.ralvenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.ralvenix.RunningTestCase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;

@Config(shadows = BackupTest.ShadowFileBackupHelperBase.class)
public class BackupTest extends RunningTestCase {

	/**
	 * The device's backup engine, whose file part is native on a device: each file goes into the
	 * backup as one entity under its key, and an entity restored is written back to its file.
	 */
	@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
	public static class ShadowFileBackupHelperBase {
		@Implementation
		protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
				ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
			for (int i = 0; i < files.length; i++) {
				byte[] bytes = Files.readAllBytes(new File(files[i]).toPath());
				data.writeEntityHeader(keys[i], bytes.length);
				data.writeEntityData(bytes, bytes.length);
			}
		}

		@Implementation
		protected boolean writeFile(File file, BackupDataInputStream in) throws IOException {
			byte[] bytes = new byte[in.size()];
			int read = 0;
			while (read < bytes.length) {
				read += in.read(bytes, read, bytes.length - read);
			}
			Files.write(file.toPath(), bytes);
			return true;
		}
	}

	@Test
	public void preferencesAndLogDatabaseAreBackedUpAndRestored() throws Exception {
		activity.getSharedPreferences(PlatformUtils.APP_PREFS_VAL, Context.MODE_PRIVATE).edit()
				.putInt("APPLICATION_ADVERT_MODE_USER_DEFAULTS_KEY", 1).commit();
		File prefs = new File(activity.getDataDir(), "shared_prefs/AppPrefs.xml");
		File logs = new File(activity.getFilesDir(), "logdb.sqlite");
		Files.write(logs.toPath(), "SQLite format 3\0logs".getBytes(StandardCharsets.UTF_8));
		byte[] prefsBytes = Files.readAllBytes(prefs.toPath());
		byte[] logBytes = Files.readAllBytes(logs.toPath());
		File state = File.createTempFile("backup", ".state");
		ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE);

		RunningBackupManager agent = Robolectric.setupBackupAgent(RunningBackupManager.class);
		BackupDataOutput output = BackupDataOutputFactory.newInstance();
		agent.onBackup(null, output, newState);
		List<BackupDataEntity> entities = ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities();
		assertEquals(2, entities.size());
		assertEquals("app_prefs:AppPrefs", entities.get(0).key());
		assertArrayEquals(prefsBytes, entities.get(0).data());
		assertEquals("database:logdb.sqlite", entities.get(1).key());
		assertArrayEquals(logBytes, entities.get(1).data());

		assertTrue(prefs.delete() && logs.delete());
		BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
		for (BackupDataEntity entity : entities) {
			backup.addEntity(entity);
		}
		BackupDataInput input = backup.build();
		agent.onRestore(input, 1, newState);
		assertArrayEquals(prefsBytes, Files.readAllBytes(prefs.toPath()));
		assertArrayEquals(logBytes, Files.readAllBytes(logs.toPath()));
	}
}
