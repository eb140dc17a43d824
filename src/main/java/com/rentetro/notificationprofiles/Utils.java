package com.rentetro.notificationprofiles;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import java.io.IOException;

/**
 * Static helpers that read and change device settings, and show alerts.
 */
public class Utils {

    private static final String TAG = "Utils";
    private static final String MOBILE_DATA = "mobile_data";
    private static final String LOCK_AFTER_TIMEOUT = "lock_screen_lock_after_timeout";
    private static final String POWER_BUTTON_INSTANTLY_LOCKS = "lockscreen.power_button_instantly_locks";

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Tells whether the app may make a change under Do Not Disturb.
     *
     * @param onlyInDndMode true for a volume or ringer mode change, which needs the notification
     *                      policy access only while Do Not Disturb is on; false for the
     *                      interruption filter itself, which always needs it
     */
    public static boolean checkNotificationPolicyPermission(Context context, boolean onlyInDndMode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (onlyInDndMode && manager.getCurrentInterruptionFilter() == NotificationManager.INTERRUPTION_FILTER_ALL) {
            return true;
        }
        return manager.isNotificationPolicyAccessGranted();
    }

    public static boolean isAirplaneModeEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isLocationEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public static boolean isMobileDataEnabled(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), MOBILE_DATA, 0) != 0;
    }

    public static boolean isScreenBrightnessModeAdaptive(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }

    public static int getScreenBrightness(Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    public static int getLockscreenLockTimeout(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), LOCK_AFTER_TIMEOUT, 5000);
    }

    public static void setVibrateWhenRinging(Context context, boolean vibrate) {
        putSystemSetting(context, Settings.System.VIBRATE_WHEN_RINGING, vibrate ? 1 : 0);
    }

    /**
     * @param brightness the manual brightness, applied only when not adaptive; may be null
     */
    public static void setScreenBrightness(Context context, boolean adaptive, Integer brightness) {
        putSystemSetting(context, Settings.System.SCREEN_BRIGHTNESS_MODE, adaptive
                ? Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC : Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        if (!adaptive && brightness != null) {
            putSystemSetting(context, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
    }

    public static void setMobileDataEnabled(Context context, boolean enabled) {
        try {
            Settings.Global.putInt(context.getContentResolver(), MOBILE_DATA, enabled ? 1 : 0);
        } catch (RuntimeException e) {
            // Only apps with system rights may write global settings.
            Log.e(TAG, MOBILE_DATA, e);
        }
    }

    public static void setPowerButtonInstantlyLocks(Context context, boolean instantlyLocks) {
        try {
            Settings.Secure.putInt(context.getContentResolver(), POWER_BUTTON_INSTANTLY_LOCKS, instantlyLocks ? 1 : 0);
        } catch (RuntimeException e) {
            // Only apps with system rights may write secure settings.
            Log.e(TAG, POWER_BUTTON_INSTANTLY_LOCKS, e);
        }
    }

    public static void setAirplaneMode(boolean enabled) {
        runAsRoot("settings put global " + Settings.Global.AIRPLANE_MODE_ON + " " + (enabled ? 1 : 0)
                + " && am broadcast -a android.intent.action.AIRPLANE_MODE --ez state " + enabled);
    }

    public static void setLocationEnabled(boolean enabled) {
        runAsRoot("settings put secure " + Settings.Secure.LOCATION_MODE + " "
                + (enabled ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF));
    }

    public static void setLockscreenLockTimeout(int timeout) {
        runAsRoot("settings put secure " + LOCK_AFTER_TIMEOUT + " " + timeout);
    }

    private static void putSystemSetting(Context context, String name, int value) {
        try {
            Settings.System.putInt(context.getContentResolver(), name, value);
        } catch (RuntimeException e) {
            // Without the WRITE_SETTINGS grant the setting stays as it is.
            Log.e(TAG, name, e);
        }
    }

    /**
     * Runs a shell command with root rights; settings an app can't change itself go this way.
     */
    private static void runAsRoot(String command) {
        try {
            int exitCode = Runtime.getRuntime().exec(new String[]{"su", "-c", command}).waitFor();
            if (exitCode != 0) {
                Log.e(TAG, command + " exited with " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, command, e);
        }
    }
}
