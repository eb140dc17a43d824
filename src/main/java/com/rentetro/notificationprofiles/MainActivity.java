/*
 * Shows one of three screens in a single container: the profile list, the location list or the
 * backup screen, chosen by tab position. Each tab selection builds a fresh fragment that replaces
 * whatever the container holds. Each create also starts the notification through ProfileService
 * and passes permission results on to all attached fragments.
 */
package com.rentetro.notificationprofiles;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.rentetro.notificationprofiles.fragment.BackupFragment;
import com.rentetro.notificationprofiles.fragment.LocationListFragment;
import com.rentetro.notificationprofiles.fragment.ProfileListFragment;
import com.rentetro.notificationprofiles.service.ProfileService;

/**
 * The launcher: the profile list, with tabs for the locations and the backup screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the fragment manager restores the shown fragment itself, so the profile
        // list is added only on the first create; adding it again would replace the restored
        // screen.
        if (savedInstanceState == null) {
            showFragment(new ProfileListFragment());
        }

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        showFragment(new ProfileListFragment());
                        break;
                    case 1:
                        showFragment(new LocationListFragment());
                        break;
                    // Any position other than 0 and 1 opens the backup screen.
                    default:
                        showFragment(new BackupFragment());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // This runs on every onCreate, including recreations.
        ProfileService.startActionInitNotification(this);
    }

    private void showFragment(Fragment fragment) {
        // replace removes the fragment already in the container before adding the new one, so only
        // one screen is shown at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    /**
     * The backup screen and the file picker ask for permissions through this activity, so their
     * results are handed on to the fragments.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // Each fragment receives every result, including those for requests made elsewhere, so
            // requestCode is what tells them apart.
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
