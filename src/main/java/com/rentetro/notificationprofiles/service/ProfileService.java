/*
 * Applies user-defined device profiles (volumes, ringer and do-not-disturb modes, radios, display,
 * sounds, wallpaper, lockscreen) as an IntentService. Its static helpers queue action intents, and
 * onHandleIntent handles them one at a time on the worker thread. Before a profile is applied, the
 * current device values of every setting that profile changes are written to a private preferences
 * file. Toggling the profile off rebuilds a Profile from that file and applies it back. Timed
 * profiles store their target, fallback and end time through Preferences and arm an alarm whose
 * intent re-enters this service to switch back. Each activation or toggle then refreshes the
 * ongoing status-bar notification and broadcasts to widgets and other listeners.
 */
package com.rentetro.notificationprofiles.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.rentetro.notificationprofiles.IconProvider;
import com.rentetro.notificationprofiles.Preferences;
import com.rentetro.notificationprofiles.ProfileLayoutManager;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.TimedProfile;
import com.rentetro.notificationprofiles.Utils;
import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.model.Profile;

import java.io.IOException;
import java.util.Calendar;

public class ProfileService extends IntentService {

    /**
     * Intent extra keys. onHandleIntent reads the profile ID as a long and the minutes as an int,
     * each with -1 when the extra is absent.
     */
    private static final String EXTRA_PROFILE_ID = "com.rentetro.notificationprofiles.service.extra.EXTRA_PROFILE_ID";
    private static final String EXTRA_MINUTES = "com.rentetro.notificationprofiles.service.extra.EXTRA_MINUTES";

    /**
     * Actions understood by onHandleIntent. ACTION_DEACTIVATE_TIMED_PROFILE is sent only by the
     * alarm PendingIntent, and ACTION_TOGGLE_PROFILE only through sendToggleProfileIntent.
     */
    private static final String ACTION_ACTIVATE_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_ACTIVATE_PROFILE";
    private static final String ACTION_ACTIVATE_TIMED_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_ACTIVATE_TIMED_PROFILE";
    private static final String ACTION_DEACTIVATE_TIMED_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_DEACTIVATE_TIMED_PROFILE";
    private static final String ACTION_TOGGLE_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_TOGGLE_PROFILE";
    private static final String ACTION_CANCEL_TIMED_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_CANCEL_TIMED_PROFILE";

    /**
     * Notification and alarm actions. INIT refreshes the notification only when the user
     * preference allows it, while SHOW refreshes it regardless.
     */
    private static final String ACTION_SET_TIMED_PROFILE = "com.rentetro.notificationprofiles.action.ACTION_SET_TIMED_PROFILE";
    private static final String ACTION_INIT_NOTIFICATION = "com.rentetro.notificationprofiles.action.ACTION_INIT_NOTIFICATION";
    private static final String ACTION_HIDE_NOTIFICATION = "com.rentetro.notificationprofiles.action.ACTION_HIDE_NOTIFICATION";
    private static final String ACTION_SHOW_NOTIFICATION = "com.rentetro.notificationprofiles.action.ACTION_SHOW_NOTIFICATION";
    /**
     * Keys in the SAVED_PROFILE_PREFERENCES file. saveProfileState and restoreSavedProfile must
     * agree on each key and its stored type; for example AUTO_ROTATE is stored as an int (0 or 1)
     * while AUTO_SYNC is a boolean.
     */
    private static final String KEY_AUTO_ROTATE = "AUTO_ROTATE";
    private static final String KEY_SCREEN_TIMEOUT = "SCREEN_TIMEOUT";
    private static final String KEY_BRIGHTNESS = "BRIGHTNESS";
    private static final String KEY_BRIGHTNESS_ADAPTIVE = "BRIGHTNESS_ADAPTIVE";
    private static final String KEY_VIBRATE_ON_RING = "VIBRATE_WHEN_RINGING";
    private static final String KEY_BLUETOOTH_ENABLED = "BLUETOOTH_ENABLED";
    private static final String KEY_DATA_ENABLED = "DATA_ENABLED";
    private static final String KEY_WIFI_ENABLED = "WIFI_ENABLED";
    private static final String KEY_LOCATION_ENABLED = "LOCATION_ENABLED";
    private static final String KEY_AIRPLANE_ENABLED = "AIRPLANE_ENABLED";
    private static final String KEY_RINGER_MODE = "RINGER_MODE";
    private static final String KEY_DND_MODE = "DND_MODE";
    private static final String KEY_SYSTEM_VOLUME = "VOLUME_SYSTEM";
    private static final String KEY_VOICE_VOLUME = "VOLUME_VOICE";
    private static final String KEY_ALARM_VOLUME = "VOLUME_ALARM";
    private static final String KEY_MUSIC_VOLUME = "VOLUME_MUSIC";
    private static final String KEY_RING_VOLUME = "VOLUME_RING";
    private static final String KEY_NOTIFICATIONS_VOLUME = "VOLUME_NOTIFICATION";
    private static final String KEY_RINGTONE = "RINGTONE";
    private static final String KEY_NOTIFICATION = "NOTIFICATION";
    private static final String KEY_AUTO_SYNC = "AUTO_SYNC";
    private static final String KEY_PREVENT_LOCKSCREEN = "PREVENT_LOCKSCREEN";
    private static final String KEY_LOCKSCREEN_TIMEOUT = "LOCKSCREEN_TIMEOUT";
    /**
     * Rebuilt by loadSettings at the start of every handled intent, so each action sees the
     * current database and the latest user preferences.
     */
    private ProfilesDataSource dataSource;
    private ProfileLayoutManager layoutManager;
    /**
     * Notification appearance values, read from user preferences in loadSettings and passed to the
     * layout manager when the notification is built.
     */
    private int activeProfileColor, inactiveProfileColor, backgroundColor;
    private boolean showProfileNames, showLockscreenToggles;

    /**
     * The name passed to IntentService labels the worker thread that runs onHandleIntent.
     */
    public ProfileService() {
        super("ProfileService");
    }

    /**
     * Queues a plain activation. Unlike startActionToggleOrActivateProfile, it leaves any pending
     * timed profile and its alarm in place.
     */
    public static void startActionActivateProfile(Context context, long profileId) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_ACTIVATE_PROFILE);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        context.startService(intent);
    }

    /**
     * Queues activation of a profile that switches back after the given number of minutes, when
     * the deactivation alarm fires.
     */
    public static void startActionActivateTimedProfile(Context context, long profileId, int minutes) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_ACTIVATE_TIMED_PROFILE);
        intent.putExtra(EXTRA_PROFILE_ID, profileId);
        intent.putExtra(EXTRA_MINUTES, minutes);
        context.startService(intent);
    }

    /**
     * Queues removal of the deactivation alarm and the stored timed-profile data; the active
     * profile itself is not changed.
     */
    public static void startActionCancelTimedProfile(Context context) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_CANCEL_TIMED_PROFILE);
        context.startService(intent);
    }

    public static void startActionHideNotification(Context context) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_HIDE_NOTIFICATION);
        context.startService(intent);
    }

    public static void startActionInitNotification(Context context) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_INIT_NOTIFICATION);
        context.startService(intent);
    }

    /**
     * Queues re-arming of the deactivation alarm from the timed profile already stored in
     * Preferences; nothing happens if none is stored.
     */
    public static void startActionSetTimedProfile(Context context) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_SET_TIMED_PROFILE);
        context.startService(intent);
    }

    public static void startActionShowNotification(Context context) {
        Intent intent = new Intent(context, ProfileService.class);
        intent.setAction(ACTION_SHOW_NOTIFICATION);
        context.startService(intent);
    }

    /**
     * Entry point for a user choosing a profile. Any running timed profile is cancelled first. The
     * profile is then toggled when pref_profile_toggling is on (default true), otherwise simply
     * activated.
     */
    public static void startActionToggleOrActivateProfile(Context context, long profileId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enableProfileToggling = preferences.getBoolean("pref_profile_toggling", true);

        // The cancel intent is queued before the toggle or activate intent, so the service handles
        // it first and the new choice is not undone by an old alarm.
        startActionCancelTimedProfile(context);
        if (enableProfileToggling) {
            sendToggleProfileIntent(context, profileId);
        } else {
            startActionActivateProfile(context, profileId);
        }
    }

    /**
     * Runs on the IntentService worker thread for each queued intent in turn, so these handlers
     * never overlap. Intents queued from inside a handler run only after the current one returns.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        loadSettings();

        final String action = intent.getAction();
        // Actions that carry no profile extra receive -1 here and ignore it.
        final long profileId = intent.getLongExtra(EXTRA_PROFILE_ID, -1);

        // An action not listed below falls through the switch and does nothing.
        switch (action) {
            case ACTION_ACTIVATE_PROFILE:
                activateProfile(profileId);
                break;
            case ACTION_SET_TIMED_PROFILE:
                scheduleDeactivation();
                break;
            case ACTION_ACTIVATE_TIMED_PROFILE:
                int minutes = intent.getIntExtra(EXTRA_MINUTES, -1);
                activateTimedProfile(profileId, minutes);
                break;
            case ACTION_DEACTIVATE_TIMED_PROFILE:
                deactivateTimedProfile();
                break;
            case ACTION_CANCEL_TIMED_PROFILE:
                cancelTimedProfile();
                break;
            case ACTION_TOGGLE_PROFILE:
                toggleProfile(profileId);
                break;
            case ACTION_INIT_NOTIFICATION:
                updateNotification(false);
                break;
            case ACTION_SHOW_NOTIFICATION:
                updateNotification(true);
                break;
            case ACTION_HIDE_NOTIFICATION:
                hideNotification();
                break;
        }
    }

    /**
     * Loads the profiles datasource, layout manager and all relevant user preferences
     */
    private void loadSettings() {
        dataSource = new ProfilesDataSource(this);
        layoutManager = new ProfileLayoutManager(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        showProfileNames = preferences.getBoolean("pref_show_profile_names", true);
        showLockscreenToggles = preferences.getBoolean("pref_show_lockscreen_toggles", true);
        // Each color falls back to a resource default when the user never picked one.
        inactiveProfileColor = preferences.getInt("pref_inactive_profile_color", ContextCompat.getColor(this, R.color.color_default_inactive_profile));
        activeProfileColor = preferences.getInt("pref_active_profile_color", ContextCompat.getColor(this, R.color.color_default_active_profile));
        backgroundColor = preferences.getInt("pref_background_color", ContextCompat.getColor(this, R.color.color_default_background_color));
    }

    /**
     * Activates the given profile
     *
     * @param profileId the profile ID to activate
     */
    private void activateProfile(long profileId) {
        // Update the DB to set the selected profile state
        dataSource.setActiveProfile(profileId);

        // Read back after marking it active, so the notification and broadcasts that follow
        // reflect the new active profile.
        Profile profile = dataSource.getProfile(profileId);

        // Current device values must be captured before applyProfile overwrites them. Reversing
        // these two calls would save the profile's own values, and a later toggle-off would
        // restore nothing useful.
        saveProfileState(profile);
        applyProfile(profile);
        updateNotification(false);
        broadcastWidgetUpdate();
        // false marks a plain activation, which becomes CHANGE_TYPE_EXTRA 1 in the broadcast.
        broadcastProfileChange(profileId, false);
    }

    /**
     * Activates the given timed profile
     *
     * @param profileId the ID of the profile to activate
     * @param minutes   the number of minutes to keep the profile active for
     */
    private void activateTimedProfile(long profileId, int minutes) {
        // A timed profile that is already running keeps its original fallback, so chaining timed
        // profiles still returns to the profile active before the first one. Otherwise the current
        // active profile becomes the fallback, unless none is active or it is the very profile
        // being timed, in which case -1 is stored.
        TimedProfile timedProfile = Preferences.getTimedProfile(this);
        long fallbackProfileId;
        if (timedProfile != null) {
            fallbackProfileId = timedProfile.getFallbackProfileId();
        } else {
            Profile currentProfile = dataSource.getActiveProfile();
            fallbackProfileId = currentProfile != null && currentProfile.getId() != profileId ? currentProfile.getId() : -1;
        }

        // Get the time to deactivate the profile
        Calendar deactivateAt = Calendar.getInstance();
        // Example: 45 minutes requested at 14:20 gives a deactivation time of 15:05, stored in
        // epoch milliseconds. A missing minutes extra (-1) gives a time one minute in the past.
        deactivateAt.add(Calendar.MINUTE, minutes);
        long deactivateAtMs = deactivateAt.getTimeInMillis();

        // Store locally the information required to deactivate the profile
        Preferences.setTimedProfile(this, profileId, fallbackProfileId, deactivateAtMs);

        // Scheduling again replaces any earlier deactivation alarm, because createDeactivateIntent
        // returns a matching PendingIntent each time.
        scheduleAlarm(deactivateAtMs);
        activateProfile(profileId);
    }

    /**
     * Schedules an alarm to restore the device to its non-timed profile state
     *
     * @param alarmTime the time when the alarm should be fired
     */
    private void scheduleAlarm(long alarmTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        PendingIntent pendingIntent = createDeactivateIntent();
        // RTC_WAKEUP takes wall-clock time and wakes the device. The newest API level uses the
        // call that fires exactly even while idle, KitKat-level devices use setExact, and older
        // ones fall back to an inexact set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
        }
    }

    /**
     * Creates a {@link PendingIntent} for the {@link ProfileService}
     *
     * @return the pending intent to deactivate the last timed profile
     */
    private PendingIntent createDeactivateIntent() {
        // The component, action and request code 0 are the same on every call, so scheduling and
        // cancelTimedProfile address the same PendingIntent. FLAG_UPDATE_CURRENT keeps that single
        // instance.
        Intent deactivateIntent = new Intent(this, ProfileService.class);
        deactivateIntent.setAction(ProfileService.ACTION_DEACTIVATE_TIMED_PROFILE);
        return PendingIntent.getService(this, 0, deactivateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Toggles the given profile: if it is active it is deactivated and the saved state is restored,
     * otherwise it is activated
     *
     * @param profileId the profile ID to toggle
     */
    private void toggleProfile(long profileId) {
        Profile toggledProfile;
        Profile activeProfile = dataSource.getActiveProfile();
        // Toggling off only happens when the given ID is the active profile. In every other case,
        // including no active profile, the profile is activated and the device state saved first,
        // exactly as in activateProfile.
        if (activeProfile != null && activeProfile.getId() == profileId) {
            dataSource.setInactiveProfile(profileId);
            // Turning off applies the profile rebuilt from the saved device values, not a stored
            // profile.
            toggledProfile = restoreSavedProfile();
        } else {
            dataSource.setActiveProfile(profileId);
            toggledProfile = dataSource.getProfile(profileId);
            saveProfileState(toggledProfile);
        }

        applyProfile(toggledProfile);
        updateNotification(false);
        broadcastWidgetUpdate();
        // The broadcast carries the toggled ID with CHANGE_TYPE_EXTRA 2, both when the profile was
        // switched on and when it was switched off.
        broadcastProfileChange(profileId, true);
    }

    /**
     * Handles timed profile deactivation.
     * Toggles the timed profile and reactivates the fallback profile if set, or else fallbacks to the saved profile.
     */
    private void deactivateTimedProfile() {
        // Runs when the deactivation alarm fires; with no stored timed profile it does nothing.
        TimedProfile timedProfile = Preferences.getTimedProfile(this);
        if (timedProfile != null) {
            // Reset all fields related to the TimedProfile feature
            Preferences.resetTimedProfile(this);
            // A stored fallback profile is activated directly. Otherwise a toggle for the timed
            // profile is queued: it switches that profile off and restores the saved state if it
            // is still active, or activates it again if another profile became active meanwhile.
            if (dataSource.getProfile(timedProfile.getFallbackProfileId()) != null) {
                startActionActivateProfile(this, timedProfile.getFallbackProfileId());
            } else {
                sendToggleProfileIntent(this, timedProfile.getProfileId());
            }
        }
    }

    /**
     * Cancel pending deactivation alarms for the current timed profile
     */
    private void cancelTimedProfile() {
        // Cancel the scheduled alarm
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Cancelling needs an equal PendingIntent, which createDeactivateIntent supplies.
        alarmManager.cancel(createDeactivateIntent());

        Preferences.resetTimedProfile(this);
    }

    /**
     * Sends a broadcast to notify other components that a profile has been activated
     *
     * @param profileId the ID of the profile that has been activated
     * @param toggling  whether the event was triggered by profile toggling
     */
    private void broadcastProfileChange(long profileId, boolean toggling) {
        Intent event = new Intent("com.rentetro.notificationprofiles.ACTION_NOTIFY_ACTIVE_PROFILE_CHANGED");
        event.putExtra("ID_EXTRA", profileId);
        // 2 means the change came from toggling, 1 from a plain activation.
        event.putExtra("CHANGE_TYPE_EXTRA", toggling ? 2 : 1);
        sendBroadcast(event);
    }

    /**
     * Sends an Intent to toggle the given profile
     *
     * @param context   the calling context
     * @param profileId the ID of the profile to pass to the service
     */
    private static void sendToggleProfileIntent(Context context, long profileId) {
        // Static so that startActionToggleOrActivateProfile can call it from any context, in the
        // same way as the public starters.
        Intent toggleIntent = new Intent(context, ProfileService.class);
        toggleIntent.setAction(ACTION_TOGGLE_PROFILE);
        toggleIntent.putExtra(ProfileService.EXTRA_PROFILE_ID, profileId);
        context.startService(toggleIntent);
    }

    /**
     * Applies the given profile
     *
     * @param profile the profile to apply
     */
    private void applyProfile(Profile profile) {
        // Each profile field is nullable, and null leaves that setting unchanged. A profile
        // rebuilt by restoreSavedProfile therefore reverts only what was saved.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Apply volume levels. The ring volume is restored after setting the notification volume
        if (profile.getNotificationsVolume() != null && Utils.checkNotificationPolicyPermission(this, true)) {
            // The ring volume is read before the notification stream changes and written back
            // afterwards, so this block leaves the ring stream where it was.
            int ringerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);

            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, profile.getNotificationsVolume(), 0);

            audioManager.setStreamVolume(AudioManager.STREAM_RING, ringerVolume, 0);
        }
        // Runs after the notification block, so a profile that sets both streams ends with its own
        // ring volume.
        if (profile.getRingVolume() != null && Utils.checkNotificationPolicyPermission(this, true)) {
            audioManager.setStreamVolume(AudioManager.STREAM_RING, profile.getRingVolume(), 0);
        }
        if (profile.getMusicVolume() != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, profile.getMusicVolume(), 0);
        }
        if (profile.getAlarmVolume() != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, profile.getAlarmVolume(), 0);
        }
        if (profile.getVoiceVolume() != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, profile.getVoiceVolume(), 0);
        }
        // Notification, ring and system volumes and the ringer mode are changed only when
        // Utils.checkNotificationPolicyPermission allows it.
        if (profile.getSystemVolume() != null && Utils.checkNotificationPolicyPermission(this, true)) {
            audioManager.setStreamVolume(AudioManager.STREAM_SYSTEM, profile.getSystemVolume(), 0);
        }

        // Now that the volume streams are correctly updated, change the ringer modes
        if (profile.getDndMode() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Change DND mode if accessing notification policy is allowed
            if (Utils.checkNotificationPolicyPermission(this, false)) {
                notificationManager.setInterruptionFilter(profile.getDndMode());
            }
        }
        if (profile.getRingerMode() != null && Utils.checkNotificationPolicyPermission(this, true)) {
            audioManager.setRingerMode(profile.getRingerMode());
        }

        // Apply settings that usually need to be performed from the System Settings screen
        if (profile.getAirplaneEnabled() != null) {
            // Airplane mode, location and mobile data go through Utils helpers, while Wi-Fi is
            // switched directly with WifiManager.
            Utils.setAirplaneMode(profile.getAirplaneEnabled());
        }
        if (profile.getLocationEnabled() != null) {
            Utils.setLocationEnabled(profile.getLocationEnabled());
        }
        if (profile.getWifiEnabled() != null) {
            wifiManager.setWifiEnabled(profile.getWifiEnabled());
        }
        if (profile.getDataEnabled() != null) {
            Utils.setMobileDataEnabled(this, profile.getDataEnabled());
        }
        if (profile.getBluetoothEnabled() != null) {
            // true enables the default Bluetooth adapter and false disables it.
            if (profile.getBluetoothEnabled()) {
                BluetoothAdapter.getDefaultAdapter().enable();
            } else {
                BluetoothAdapter.getDefaultAdapter().disable();
            }
        }

        if (profile.getVibrateOnRing() != null) {
            Utils.setVibrateWhenRinging(this, profile.getVibrateOnRing());
        }

        if (profile.getBrightnessAdaptive() != null) {
            // The brightness level is passed along with the adaptive flag; only the adaptive field
            // decides whether this call happens.
            Utils.setScreenBrightness(this, profile.getBrightnessAdaptive(), profile.getBrightness());
        }

        if (profile.getScreenTimeout() != null) {
            // The screen timeout is written as stored in the profile, in the units of
            // SCREEN_OFF_TIMEOUT.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, profile.getScreenTimeout());
        }

        if (profile.getAutoRotate() != null) {
            // ACCELEROMETER_ROTATION holds 1 for on and 0 for off, matching the int that
            // saveProfileState records.
            Settings.System.putInt(getContentResolver(),
                    Settings.System.ACCELEROMETER_ROTATION, profile.getAutoRotate() ? 1 : 0);
        }

        if (profile.getAutoSync() != null) {
            // Sets the device-wide automatic sync switch, not sync for any single account.
            ContentResolver.setMasterSyncAutomatically(profile.getAutoSync());
        }

        // Change ringtone and notification sounds and launch the configured app
        if (profile.getRingtone() != null) {
            // Ringtone and notification sound are stored as URI strings and parsed back here.
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, Uri.parse(profile.getRingtone()));
        }
        if (profile.getNotificationSound() != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION, Uri.parse(profile.getNotificationSound()));
        }
        if (profile.getLaunchApplication() != null) {
            // A package without a launcher entry gives null and is skipped, so no activity starts.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(profile.getLaunchApplication());
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }

        // Set Wallpaper
        if (profile.getWallpaper() != null) {
            WallpaperManager manager = WallpaperManager.getInstance(this);
            try {
                // A wallpaper URI that cannot be read is logged, and the wallpaper stays
                // unchanged.
                Bitmap wallpaper = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(profile.getWallpaper()));
                manager.setBitmap(wallpaper);
            } catch (IOException e) {
                Log.e("ProfileService", "Wallpaper", e);
            }
        }

        // Lockscreen Behavior
        if (profile.getPreventLockscreen() != null) {
            // When prevention is on and no explicit lock timeout is set, the timeout is pushed to
            // Integer.MAX_VALUE and the power button stops locking instantly. When prevention is
            // off, the default timeout from Preferences and instant locking return. Example:
            // prevention on with a timeout of 30000 skips the MAX_VALUE step, and the block below
            // sets 30000.
            if (profile.getPreventLockscreen()) {
                if (profile.getLockscreenTimeout() == null) {
                    Utils.setLockscreenLockTimeout(Integer.MAX_VALUE);
                }
                Utils.setPowerButtonInstantlyLocks(this, false);
            } else {
                if (profile.getLockscreenTimeout() == null) {
                    Utils.setLockscreenLockTimeout(Preferences.getDefaultLockscreenLockTimeout(this));
                }
                Utils.setPowerButtonInstantlyLocks(this, true);
            }
        }
        // An explicit timeout is applied last, so it overrides whatever the prevention block would
        // have chosen.
        if (profile.getLockscreenTimeout() != null) {
            Utils.setLockscreenLockTimeout(profile.getLockscreenTimeout());
        }
    }

    /**
     * Creates, sends, and updates the notification that appears in the status bar
     *
     * @param forceShow whether to force a notification update
     */
    private void updateNotification(boolean forceShow) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // INIT passes forceShow false and is shown only when pref_show_notification is on (default
        // true). SHOW passes true and ignores the preference.
        boolean shouldShowNotification = preferences.getBoolean("pref_show_notification", true);

        if (forceShow || shouldShowNotification) {
            // Get the remote views and set the icon for the active profile
            RemoteViews remoteViews = layoutManager.getRemoteViews(false, showProfileNames, backgroundColor, activeProfileColor, inactiveProfileColor);
            Profile activeProfile = dataSource.getActiveProfile();
            // Uses the active profile's icon, or the generic status icon when no profile is
            // active.
            int iconId = activeProfile != null ? IconProvider.getIconById(activeProfile.getIconId()) : R.drawable.ic_stat_notification;

            // Show the notification in lockscreen if user enabled the lockscreen toggles
            int notificationPriority = showLockscreenToggles ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_MIN;

            // Ongoing, so the user cannot swipe it away. Reusing ID 7, which hideNotification also
            // cancels, replaces the previous notification instead of adding a second one.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(iconId)
                    .setPriority(notificationPriority)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setContent(remoteViews);

            NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
            managerCompat.notify(7, builder.build());
        }
    }

    /**
     * Schedules profile deactivation according to saved preferences
     */
    private void scheduleDeactivation() {
        // The alarm is rebuilt only from the stored deactivation time, so it can be re-armed
        // without any in-memory state.
        TimedProfile timedProfile = Preferences.getTimedProfile(this);
        if (timedProfile != null) {
            scheduleAlarm(timedProfile.getDeactivateAt());
        }
    }

    /**
     * Reads the preferences storing the "saved" settings into a profile
     *
     * @return the saved profile object
     */
    private Profile restoreSavedProfile() {
        // Only keys present in the file are copied, so every other field stays null and
        // applyProfile leaves it alone. The fallback values passed to the getters are never
        // reached because of the contains checks. The exception is KEY_BRIGHTNESS, whose -1 would
        // apply if the adaptive key existed without it; saveProfileState always writes both
        // together.
        SharedPreferences prefs = getSharedPreferences("SAVED_PROFILE_PREFERENCES", Context.MODE_PRIVATE);

        // Store all relevant preferences in a new profile
        Profile profile = new Profile();
        if (prefs.contains(KEY_NOTIFICATIONS_VOLUME)) {
            profile.setNotificationsVolume(prefs.getInt(KEY_NOTIFICATIONS_VOLUME, -1));
        }
        if (prefs.contains(KEY_RING_VOLUME)) {
            profile.setRingVolume(prefs.getInt(KEY_RING_VOLUME, -1));
        }
        if (prefs.contains(KEY_MUSIC_VOLUME)) {
            profile.setMusicVolume(prefs.getInt(KEY_MUSIC_VOLUME, -1));
        }
        if (prefs.contains(KEY_ALARM_VOLUME)) {
            profile.setAlarmVolume(prefs.getInt(KEY_ALARM_VOLUME, -1));
        }
        if (prefs.contains(KEY_VOICE_VOLUME)) {
            profile.setVoiceVolume(prefs.getInt(KEY_VOICE_VOLUME, -1));
        }
        if (prefs.contains(KEY_SYSTEM_VOLUME)) {
            profile.setSystemVolume(prefs.getInt(KEY_SYSTEM_VOLUME, -1));
        }
        if (prefs.contains(KEY_DND_MODE)) {
            profile.setDndMode(prefs.getInt(KEY_DND_MODE, -1));
        }
        if (prefs.contains(KEY_RINGER_MODE)) {
            profile.setRingerMode(prefs.getInt(KEY_RINGER_MODE, -1));
        }
        if (prefs.contains(KEY_AIRPLANE_ENABLED)) {
            profile.setAirplaneEnabled(prefs.getBoolean(KEY_AIRPLANE_ENABLED, false));
        }
        if (prefs.contains(KEY_LOCATION_ENABLED)) {
            profile.setLocationEnabled(prefs.getBoolean(KEY_LOCATION_ENABLED, false));
        }
        if (prefs.contains(KEY_WIFI_ENABLED)) {
            profile.setWifiEnabled(prefs.getBoolean(KEY_WIFI_ENABLED, false));
        }
        if (prefs.contains(KEY_DATA_ENABLED)) {
            profile.setDataEnabled(prefs.getBoolean(KEY_DATA_ENABLED, false));
        }
        if (prefs.contains(KEY_BLUETOOTH_ENABLED)) {
            profile.setBluetoothEnabled(prefs.getBoolean(KEY_BLUETOOTH_ENABLED, false));
        }
        if (prefs.contains(KEY_VIBRATE_ON_RING)) {
            profile.setVibrateOnRing(prefs.getBoolean(KEY_VIBRATE_ON_RING, false));
        }
        if (prefs.contains(KEY_BRIGHTNESS_ADAPTIVE)) {
            // Brightness level and adaptive flag are restored as a pair, as applyProfile's single
            // brightness call expects.
            boolean adaptive = prefs.getBoolean(KEY_BRIGHTNESS_ADAPTIVE, false);
            int brightness = prefs.getInt(KEY_BRIGHTNESS, -1);
            profile.setBrightnessAdaptive(adaptive);
            profile.setBrightness(brightness);
        }
        if (prefs.contains(KEY_SCREEN_TIMEOUT)) {
            profile.setScreenTimeout(prefs.getInt(KEY_SCREEN_TIMEOUT, -1));
        }
        if (prefs.contains(KEY_AUTO_ROTATE)) {
            // AUTO_ROTATE is kept as the raw settings int, so 1 becomes true and any other value
            // false.
            profile.setAutoRotate(prefs.getInt(KEY_AUTO_ROTATE, -1) == 1);
        }
        if (prefs.contains(KEY_AUTO_SYNC)) {
            profile.setAutoSync(prefs.getBoolean(KEY_AUTO_SYNC, false));
        }
        if (prefs.contains(KEY_RINGTONE)) {
            profile.setRingtone(prefs.getString(KEY_RINGTONE, null));
        }
        if (prefs.contains(KEY_NOTIFICATION)) {
            profile.setNotificationSound(prefs.getString(KEY_NOTIFICATION, null));
        }
        if (prefs.contains(KEY_PREVENT_LOCKSCREEN)) {
            // This value is already the opposite of the activated profile's flag (see
            // saveProfileState), so applying it reverses that lockscreen behaviour.
            profile.setPreventLockscreen(prefs.getBoolean(KEY_PREVENT_LOCKSCREEN, false));
        }
        if (prefs.contains(KEY_LOCKSCREEN_TIMEOUT)) {
            profile.setLockscreenTimeout(prefs.getInt(KEY_LOCKSCREEN_TIMEOUT, 5000));
        }

        return profile;
    }

    /**
     * Stores the given Profile parameters into preferences so it can be restored later on first toggle
     *
     * @param profile the profile used for storing its settings into the preferences for later use
     */
    private void saveProfileState(Profile profile) {
        // clear() drops the keys from the previous save, so the file holds only the fields of this
        // profile. The saved state always describes the device just before the latest activation,
        // even when another profile was already active and had changed it.
        SharedPreferences.Editor editor = getSharedPreferences("SAVED_PROFILE_PREFERENCES", Context.MODE_PRIVATE).edit();
        editor.clear();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);

        // Each block records the device's current value, not the profile's, and only for fields
        // the profile sets. Restoring therefore reverts exactly the settings this profile touched.
        if (profile.getNotificationsVolume() != null) {
            editor.putInt(KEY_NOTIFICATIONS_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
        }
        if (profile.getRingVolume() != null) {
            editor.putInt(KEY_RING_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_RING));
        }
        if (profile.getMusicVolume() != null) {
            editor.putInt(KEY_MUSIC_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
        if (profile.getAlarmVolume() != null) {
            editor.putInt(KEY_ALARM_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        }
        if (profile.getVoiceVolume() != null) {
            editor.putInt(KEY_VOICE_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
        }
        if (profile.getSystemVolume() != null) {
            editor.putInt(KEY_SYSTEM_VOLUME, audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM));
        }
        // The DND filter is recorded only from API level M, matching the level check in
        // applyProfile.
        if (profile.getDndMode() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            editor.putInt(KEY_DND_MODE, notificationManager.getCurrentInterruptionFilter());
        }
        if (profile.getRingerMode() != null) {
            editor.putInt(KEY_RINGER_MODE, audioManager.getRingerMode());
        }
        if (profile.getAirplaneEnabled() != null) {
            editor.putBoolean(KEY_AIRPLANE_ENABLED, Utils.isAirplaneModeEnabled(this));
        }
        if (profile.getLocationEnabled() != null) {
            editor.putBoolean(KEY_LOCATION_ENABLED, Utils.isLocationEnabled(this));
        }
        if (profile.getWifiEnabled() != null) {
            editor.putBoolean(KEY_WIFI_ENABLED, wifiManager.isWifiEnabled());
        }
        if (profile.getDataEnabled() != null) {
            editor.putBoolean(KEY_DATA_ENABLED, Utils.isMobileDataEnabled(this));
        }
        if (profile.getBluetoothEnabled() != null) {
            editor.putBoolean(KEY_BLUETOOTH_ENABLED, BluetoothAdapter.getDefaultAdapter().isEnabled());
        }
        if (profile.getVibrateOnRing() != null) {
            // Vibrate-on-ring is stored as true only when the ringer vibrate setting is exactly
            // VIBRATE_SETTING_ON.
            editor.putBoolean(KEY_VIBRATE_ON_RING, audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON);
        }
        if (profile.getBrightnessAdaptive() != null) {
            // Adaptive mode and the current brightness level are saved together so
            // restoreSavedProfile can rebuild both.
            editor.putBoolean(KEY_BRIGHTNESS_ADAPTIVE, Utils.isScreenBrightnessModeAdaptive(this));
            editor.putInt(KEY_BRIGHTNESS, Utils.getScreenBrightness(this));
        }
        if (profile.getScreenTimeout() != null) {
            // If the setting cannot be found, the key is not written, and a later restore leaves
            // the screen timeout as it is.
            try {
                editor.putInt(KEY_SCREEN_TIMEOUT, Settings.System.getInt(
                        this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (profile.getAutoRotate() != null) {
            try {
                editor.putInt(KEY_AUTO_ROTATE, Settings.System.getInt(
                        this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (profile.getAutoSync() != null) {
            editor.putBoolean(KEY_AUTO_SYNC, ContentResolver.getMasterSyncAutomatically());
        }
        if (profile.getRingtone() != null) {
            Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            // A missing default URI is not saved, so toggling off does not touch that sound.
            if (defaultRingtoneUri != null) {
                editor.putString(KEY_RINGTONE, defaultRingtoneUri.toString());
            }
        }
        if (profile.getNotificationSound() != null) {
            Uri defaultNotificationUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_NOTIFICATION);
            if (defaultNotificationUri != null) {
                editor.putString(KEY_NOTIFICATION, defaultNotificationUri.toString());
            }
        }
        if (profile.getPreventLockscreen() != null) {
            // Unlike the other entries, this stores the negation of the profile's own flag instead
            // of reading the device.
            editor.putBoolean(KEY_PREVENT_LOCKSCREEN, !profile.getPreventLockscreen());
        }
        if (profile.getLockscreenTimeout() != null) {
            editor.putInt(KEY_LOCKSCREEN_TIMEOUT, Utils.getLockscreenLockTimeout(this));
        }

        // apply() writes the file asynchronously, and later reads of the same preferences in this
        // process see the new values at once.
        editor.apply();
    }

    /**
     * Cancels the currently visible notification
     */
    private void hideNotification() {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
        // Uses ID 7, the same ID updateNotification posts with, so the profile notification is the
        // one removed.
        notificationManagerCompat.cancel(7);
    }

    /**
     * Broadcasts an active profile update event
     */
    private void broadcastWidgetUpdate() {
        // Carries no extras, so receivers have to look up the active profile themselves.
        Intent updateIntent = new Intent("com.rentetro.notificationprofiles.widget.ACTION_UPDATE_ACTIVE_PROFILE");
        sendBroadcast(updateIntent);
    }
}
