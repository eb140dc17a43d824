/*
 * Tests ProfileService's actions: each static start method only queues an intent, which
 * TestHelper.runStartedServices then handles in order on a fresh service. setUp fixes ringer mode
 * vibrate, ring volume 2 and music volume 3, which differ from profile 1's values (5, 8, normal).
 * That way every assertion shows whether a profile was applied or the earlier values were
 * restored. The tests cover toggling with and without the preference, timed profiles ending
 * through an AlarmManager alarm, and the notification with one button per profile.
 */
package com.rentetro.notificationprofiles.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentetro.notificationprofiles.Preferences;
import com.rentetro.notificationprofiles.ProfileButtonReceiver;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.TimedProfile;
import com.rentetro.notificationprofiles.database.ProfilesDataSource;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileServiceTest {

    private Application context;
    private AudioManager audio;
    private ProfilesDataSource dataSource;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        dataSource = new ProfilesDataSource(context);
        // The baseline must differ from profile 1's settings, or applying and restoring could not
        // be told apart.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 2, 0);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
    }

    @After
    public void tearDown() throws Exception {
        TestHelper.resetDatabase();
    }

    private long activeId() {
        // -1 stands for no active profile.
        return dataSource.getActiveProfile() == null ? -1 : dataSource.getActiveProfile().getId();
    }

    @Test
    public void activateAppliesProfileAndToggleRestoresSavedValues() {
        ProfileService.startActionActivateProfile(context, 1);
        // Nothing runs until the queued intent is handled here.
        TestHelper.runStartedServices();
        assertEquals(1, activeId());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // The ring volume from before the activation, 2, is kept in SAVED_PROFILE_PREFERENCES so
        // that turning the profile off can put it back.
        assertEquals(2, context.getSharedPreferences("SAVED_PROFILE_PREFERENCES", 0).getInt("VOLUME_RING", -1));

        // Tapping the active profile turns it off and restores what it changed.
        ProfileService.startActionToggleOrActivateProfile(context, 1);
        TestHelper.runStartedServices();
        assertEquals(-1, activeId());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        // Tapping another one activates it.
        ProfileService.startActionToggleOrActivateProfile(context, 2);
        TestHelper.runStartedServices();
        assertEquals(2, activeId());
    }

    @Test
    public void withoutTogglingEveryTapActivates() {
        // commit writes at once, so the service reads the changed preference.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_profile_toggling", false).commit();
        ProfileService.startActionToggleOrActivateProfile(context, 1);
        // With toggling off, the second tap on profile 1 activates it again instead of turning it
        // off, unlike the first test.
        ProfileService.startActionToggleOrActivateProfile(context, 1);
        TestHelper.runStartedServices();
        assertEquals(1, activeId());
    }

    @Test
    public void timedProfileEndsWithFallbackAndCanBeCancelledOrRearmed() throws Exception {
        // Queued intents run in order, so profile 1 is active when the timed profile starts and
        // becomes its fallback.
        ProfileService.startActionActivateProfile(context, 1);
        long before = System.currentTimeMillis();
        ProfileService.startActionActivateTimedProfile(context, 2, 30);
        TestHelper.runStartedServices();
        assertEquals(2, activeId());
        TimedProfile timed = Preferences.getTimedProfile(context);
        assertEquals(1, timed.getFallbackProfileId());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // 30 minutes is 30 × 60000 = 1,800,000 ms after the start; the 5000 ms margin covers time
        // spent before the service ran.
        assertTrue(Math.abs(alarm.triggerAtTime - before - 30 * 60000) < 5000);

        // The alarm fires: the fallback profile comes back and the record is gone.
        alarm.operation.send();
        TestHelper.runStartedServices();
        assertEquals(1, activeId());
        assertNull(Preferences.getTimedProfile(context));

        // A stored record is armed again, and cancelling removes alarm and record.
        Preferences.setTimedProfile(context, 2, 1, before + 1000);
        // Rearming must schedule exactly the stored end time, before + 1000, not a newly computed
        // one.
        ProfileService.startActionSetTimedProfile(context);
        TestHelper.runStartedServices();
        assertEquals(before + 1000, alarms.getNextScheduledAlarm().triggerAtTime);
        ProfileService.startActionCancelTimedProfile(context);
        TestHelper.runStartedServices();
        assertNull(alarms.getNextScheduledAlarm());
        assertNull(Preferences.getTimedProfile(context));
    }

    @Test
    public void timedProfileWithoutFallbackIsToggledBack() throws Exception {
        // No profile is active, so the timed profile has no fallback and its end turns profile 1
        // off, restoring ring volume 2.
        ProfileService.startActionActivateTimedProfile(context, 1, 10);
        TestHelper.runStartedServices();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        TestHelper.runStartedServices();
        assertEquals(-1, activeId());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void notificationHasAButtonPerProfileAndTapActivatesIt() throws Exception {
        ProfileService.startActionInitNotification(context);
        TestHelper.runStartedServices();
        // The notification is looked up by id 7.
        Notification notification = shadowOf(notifications()).getNotification(7);
        // RemoteViews are inflated into a throwaway parent so their children can be inspected: one
        // button per profile, two in all.
        ViewGroup root = (ViewGroup) notification.contentView.apply(context, new FrameLayout(context));
        assertEquals(2, root.getChildCount());
        View silent = root.getChildAt(1);
        assertEquals("Silent", ((TextView) silent.findViewById(R.id.button_name)).getText().toString());

        // The button's broadcast, as the system hands it to the manifest's receiver.
        PendingIntent tap = PendingIntent.getBroadcast(context, 2, new Intent(context, ProfileButtonReceiver.class), PendingIntent.FLAG_NO_CREATE);
        // The receiver is called directly with the button's saved intent, since nothing here
        // delivers the broadcast.
        new ProfileButtonReceiver().onReceive(context, shadowOf(tap).getSavedIntent());
        TestHelper.runStartedServices();
        assertEquals(2, activeId());

        ProfileService.startActionHideNotification(context);
        TestHelper.runStartedServices();
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void notificationOffIsPostedOnlyWhenShown() {
        // With the preference off, init posts nothing, while the explicit show action still posts
        // one notification.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_show_notification", false).commit();
        ProfileService.startActionInitNotification(context);
        TestHelper.runStartedServices();
        assertEquals(0, shadowOf(notifications()).size());
        ProfileService.startActionShowNotification(context);
        TestHelper.runStartedServices();
        assertEquals(1, shadowOf(notifications()).size());
    }
}
