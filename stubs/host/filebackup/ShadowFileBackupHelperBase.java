/*
 * Stand-in for the device's native file-backup engine (the native part of FileBackupHelperBase),
 * a no-op under Robolectric: each file goes into the backup as one entity under its key, and an
 * entity restored is written back to its file.
 */
package filebackup;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {
	/**
	 * Ignores oldState and newState and writes every file; Android's helper writes a new state and
	 * skips files unchanged since the old.
	 */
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
