package com.rentetro.notificationprofiles.service;

import android.content.Intent;

import com.rentetro.notificationprofiles.database.ProfilesSQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the service intents that the app queued, and drops the database singleton between tests.
 */
public class TestHelper {

    /**
     * Handles each queued ProfileService intent in order, as the IntentService's worker would.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(ProfileService.class).get().onHandleIntent(intent);
        }
    }

    /**
     * Each test has a new application and data folder, but the helper is a static singleton.
     */
    public static void resetDatabase() throws Exception {
        Field instance = ProfilesSQLiteHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            ((ProfilesSQLiteHelper) instance.get(null)).close();
        }
        instance.set(null, null);
    }
}
