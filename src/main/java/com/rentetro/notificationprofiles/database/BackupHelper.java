package com.rentetro.notificationprofiles.database;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.rentetro.notificationprofiles.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the database file to the "Profile Manager" folder on external storage and back.
 */
public class BackupHelper {

    private final Activity activity;

    public BackupHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Copies the database to a new file named after the current time.
     */
    public void backup() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Profile Manager");
        File backup = new File(folder, "profiles_" + System.currentTimeMillis() + ".db");
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            copy(getDatabaseFile(), backup);
            show(activity.getString(R.string.backup_done, backup.getPath()));
        } catch (IOException e) {
            fail(e);
        }
    }

    /**
     * Replaces the database with the given backup. The next open upgrades an older one.
     */
    public void restore(File backup) {
        try {
            copy(backup, getDatabaseFile());
            show(activity.getString(R.string.restore_done, backup.getPath()));
        } catch (IOException e) {
            fail(e);
        }
    }

    private File getDatabaseFile() {
        return activity.getDatabasePath(ProfilesSQLiteHelper.getInstance(activity).getDatabaseName());
    }

    private void copy(File from, File to) throws IOException {
        // Closing the database writes all its changes into the file; the next query opens it again.
        ProfilesSQLiteHelper.getInstance(activity).close();
        try (FileChannel in = new FileInputStream(from).getChannel();
             FileChannel out = new FileOutputStream(to).getChannel()) {
            in.transferTo(0, in.size(), out);
        }
    }

    private void fail(IOException e) {
        Log.e("BackupHelper", "Backup", e);
        show(activity.getString(R.string.backup_failed, e.getMessage()));
    }

    private void show(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
