/*
 * Drives the backup and restore screen. The backup button writes a backup through BackupHelper
 * once the write-storage permission is held; if the permission is missing, the click only requests
 * it with code 7. The backup then runs from onRequestPermissionsResult if this fragment receives a
 * grant for that code. The restore button opens a single-file picker and hands the chosen file to
 * BackupHelper.restore. The helper is built in onViewCreated, and the buttons and the permission
 * callback use it without a null check.
 */
package com.rentetro.notificationprofiles.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.database.BackupHelper;

import java.io.File;

public class BackupFragment extends Fragment {

    FilePickerDialog filePickerDialog;
    BackupHelper backupHelper;

    /**
     * Returns true only when the permission is already granted. Otherwise it starts a request with
     * code 7 and returns false, so the button click does nothing until an answer arrives.
     */
    private boolean checkStoragePermission() {
        boolean isPermissionAvailable = true;

        // Check if the storage write permission has been granted
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is missing and must be requested.
            isPermissionAvailable = false;

            // Request the permission
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    7);
        }

        return isPermissionAvailable;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_backup_restore, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Of the codes handled, only 7 can lead to a backup. Code 112 returns after showing the
        // picker on a grant; otherwise it shows a toast and then fails the grant check below. Any
        // other code returns at once.
        switch (requestCode) {
            case 7:
                break;
            case 112:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The picker is only built by the restore click, so a grant for 112 that
                    // arrives before any restore click shows nothing.
                    if(filePickerDialog != null){
                        filePickerDialog.show();
                    }
                    return;
                }
                Toast.makeText(getContext(), "Permission is Required for getting list of files", Toast.LENGTH_SHORT).show();
                break;
            default:
                return;
        }
        // An empty grantResults array counts as a denial here, the same as an explicit refusal.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            backupHelper.backup();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new helper is made each time the view is created, before the listeners that use it are
        // set.
        backupHelper = new BackupHelper(getActivity());

        Button backupButton = (Button) view.findViewById(R.id.btn_backup);
        Button restoreButton = (Button) view.findViewById(R.id.btn_restore);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(checkStoragePermission()) {
                    backupHelper.backup();
                }
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogProperties properties = new DialogProperties();
                properties.selection_mode = DialogConfigs.SINGLE_MODE;
                properties.selection_type = DialogConfigs.FILE_SELECT;
                // The picker is rooted at /sdcard and opens in the Profile Manager folder inside
                // it.
                properties.root = new File("/sdcard");
                properties.error_dir = new File("/sdcard");
                properties.offset = new File("/sdcard/Profile Manager");
                properties.extensions = null;

                // A new dialog is built on each click and stored in the field, so the 112
                // permission path shows the most recent one.
                filePickerDialog = new FilePickerDialog(getContext(), properties);
                filePickerDialog.setTitle("Select a backup");
                filePickerDialog.setDialogSelectionListener(new DialogSelectionListener() {
                    @Override
                    public void onSelectedFilePaths(String[] files) {
                        // Only the first path is restored, and an empty selection restores
                        // nothing.
                        if (files.length > 0) {
                            File backup = new File(files[0]);
                            backupHelper.restore(backup);
                        }
                    }
                });
                filePickerDialog.show();
            }
        });
    }
}
