/*
 * Tests the backup tab of the launcher activity under Robolectric, driving each storage permission
 * request by hand. A backup click first raises a write request with code 7, and only answering it
 * puts a file in the "Profile Manager" folder on external storage. A restore click then raises a
 * read request with code 112, and the grant shows the file picker without writing another backup.
 * The grant helper stands in for the system dialog, and tearDown drops the database singleton so
 * the next test opens its own.
 */
package com.rentetro.notificationprofiles.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import com.rentetro.notificationprofiles.MainActivity;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.service.TestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {

    @After
    public void tearDown() throws Exception {
        TestHelper.resetDatabase();
    }

    /**
     * Checks the last permission request and answers it with a grant.
     */
    private static void grant(MainActivity activity, int requestCode, String permission) {
        // Robolectric records the request instead of showing a dialog; checking the code first
        // makes the test fail if a different permission flow started.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(requestCode, request.requestCode);
        // Granting in the shadow application makes later permission checks pass, and the result is
        // then handed to the activity directly because nothing here delivers it.
        shadowOf(activity.getApplication()).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    @Test
    public void backupAfterGrantAndPickerAfterReadGrant() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Idling lets the tab's fragment transaction finish, so btn_backup exists for
        // findViewById.
        shadowOf(Looper.getMainLooper()).idle();
        File folder = new File(Environment.getExternalStorageDirectory(), "Profile Manager");

        activity.findViewById(R.id.btn_backup).performClick();
        // listFiles returns null for a folder that does not exist, so null proves the click wrote
        // nothing before the grant.
        assertNull(folder.listFiles());
        grant(activity, 7, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, folder.listFiles().length);

        // The picker asks to read storage; the grant shows it again and makes no backup.
        activity.findViewById(R.id.btn_restore).performClick();
        grant(activity, 112, Manifest.permission.READ_EXTERNAL_STORAGE);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        // Still one file: answering the read request reopened the picker and did not run a backup.
        assertEquals(1, folder.listFiles().length);
    }
}
