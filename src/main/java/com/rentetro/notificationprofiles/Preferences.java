/*
 * Stores a timed profile as three longs under separate keys and reads them back as a TimedProfile;
 * it also reads the default lock timeout. setTimedProfile writes all three keys in one edit and
 * resetTimedProfile removes all three. getTimedProfile checks only the profile id key to decide
 * whether a record exists.
 */
package com.rentetro.notificationprofiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Values the app keeps in its default shared preferences.
 */
public class Preferences {

    private static final String KEY_TIMED_PROFILE_ID = "timed_profile_id";
    private static final String KEY_TIMED_FALLBACK_PROFILE_ID = "timed_fallback_profile_id";
    private static final String KEY_TIMED_DEACTIVATE_AT = "timed_deactivate_at";
    private static final String KEY_DEFAULT_LOCKSCREEN_TIMEOUT = "pref_default_lockscreen_timeout";

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * All three keys go through one editor, so apply writes them together in a single commit.
     */
    public static void setTimedProfile(Context context, long profileId, long fallbackProfileId, long deactivateAtMs) {
        get(context).edit()
                .putLong(KEY_TIMED_PROFILE_ID, profileId)
                .putLong(KEY_TIMED_FALLBACK_PROFILE_ID, fallbackProfileId)
                .putLong(KEY_TIMED_DEACTIVATE_AT, deactivateAtMs)
                .apply();
    }

    /**
     * @return the stored timed profile, or null when none is stored
     */
    public static TimedProfile getTimedProfile(Context context) {
        SharedPreferences preferences = get(context);
        // Only the profile id key decides presence; the -1 and 0 defaults below apply only when
        // the other keys are missing.
        if (!preferences.contains(KEY_TIMED_PROFILE_ID)) {
            return null;
        }
        return new TimedProfile(preferences.getLong(KEY_TIMED_PROFILE_ID, -1),
                preferences.getLong(KEY_TIMED_FALLBACK_PROFILE_ID, -1),
                preferences.getLong(KEY_TIMED_DEACTIVATE_AT, 0));
    }

    public static void resetTimedProfile(Context context) {
        get(context).edit()
                .remove(KEY_TIMED_PROFILE_ID)
                .remove(KEY_TIMED_FALLBACK_PROFILE_ID)
                .remove(KEY_TIMED_DEACTIVATE_AT)
                .apply();
    }

    /**
     * @return the lock timeout (ms) that applies while no profile prevents the lockscreen
     */
    public static int getDefaultLockscreenLockTimeout(Context context) {
        // 5000 is returned when the key has never been written.
        return get(context).getInt(KEY_DEFAULT_LOCKSCREEN_TIMEOUT, 5000);
    }
}
