/*
 * Passes a tap on a notification profile button to ProfileService, with the profile id taken from
 * the intent extra.
 */
package com.rentetro.notificationprofiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentetro.notificationprofiles.service.ProfileService;

/**
 * Receives the taps on the notification's profile buttons.
 */
public class ProfileButtonReceiver extends BroadcastReceiver {

    public static final String EXTRA_PROFILE_ID = "com.rentetro.notificationprofiles.extra.PROFILE_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The service receives -1 when the broadcast has no profile id extra.
        ProfileService.startActionToggleOrActivateProfile(context, intent.getLongExtra(EXTRA_PROFILE_ID, -1));
    }
}
