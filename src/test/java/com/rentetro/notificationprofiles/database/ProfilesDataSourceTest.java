/*
 * Exercises ProfilesDataSource against a Robolectric SQLite database. The tests cover the two
 * default profiles of a new database and the rule that one profile is active at a time. They also
 * cover upgrades from database files written at versions 1, 5 and 8, and backup followed by
 * restore. createOldDatabase writes profiles.db directly and sets its version before the data
 * source reads it, so the app's helper runs its upgrade on first access. tearDown resets the
 * database after each test.
 */
package com.rentetro.notificationprofiles.database;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Environment;

import com.rentetro.notificationprofiles.model.Location;
import com.rentetro.notificationprofiles.model.Profile;
import com.rentetro.notificationprofiles.service.TestHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfilesDataSourceTest {

    /**
     * Left without its closing parenthesis so that PROFILES_V5 can append columns. The version 1
     * test closes it with ")".
     */
    private static final String PROFILES_V1 = "create table profiles(_id integer primary key autoincrement, orderNum int not null,"
            + " name text not null, icon int not null, active boolean not null, ringVolume int null, musicVolume int null,"
            + " alarmVolume int null, voiceVolume int null, wifiEnabled boolean null, dataEnabled boolean null,"
            + " bluetoothEnabled boolean null, vibrateOnRing boolean null, screenTimeout int null, brightness int null,"
            + " autoRotate int null, autoSync int null, ringtone text null, notificationSound text null";
    /**
     * The version 1 columns plus five more, closed here.
     */
    private static final String PROFILES_V5 = PROFILES_V1 + ", brightnessAdaptive boolean null, notificationsVolume int null,"
            + " ringerMode int null, launchApplication text null, wallpaper text null)";

    /**
     * JUnit creates a new instance for each test, so each test gets its own data source on the
     * application context.
     */
    private final ProfilesDataSource dataSource = new ProfilesDataSource(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() throws Exception {
        TestHelper.resetDatabase();
    }

    /**
     * Writes a database file as an older version of the app left it.
     */
    private static void createOldDatabase(int version, String... statements) {
        // The name must match the file the app's helper opens. Otherwise the data source would
        // create a fresh database instead of upgrading this one.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("profiles.db");
        // The databases directory may not exist yet in a fresh test sandbox, and opening the file
        // would then fail.
        file.getParentFile().mkdirs();
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String sql : statements) {
            database.execSQL(sql);
        }
        // Writes SQLite's user_version. The helper compares it with its own version and upgrades
        // from this number.
        database.setVersion(version);
        database.close();
    }

    @Test
    public void newDatabaseHasTwoInactiveDefaultProfiles() {
        List<Profile> profiles = dataSource.getAllProfiles();
        assertEquals(2, profiles.size());
        assertEquals("Normal", profiles.get(0).getName());
        assertEquals(Integer.valueOf(5), profiles.get(0).getRingVolume());
        assertEquals("Silent", profiles.get(1).getName());
        assertEquals(Integer.valueOf(AudioManager.RINGER_MODE_VIBRATE), profiles.get(1).getRingerMode());
        assertNull(profiles.get(1).getRingVolume());
        // Neither default profile starts active, and an id with no row gives null instead of
        // throwing.
        assertNull(dataSource.getActiveProfile());
        assertNull(dataSource.getProfile(-1));
    }

    @Test
    public void activatingOneProfileDeactivatesTheOther() {
        dataSource.setActiveProfile(1);
        // Activating 2 after 1 must leave only profile 2 active.
        dataSource.setActiveProfile(2);
        assertEquals(2, dataSource.getActiveProfile().getId());
        assertFalse(dataSource.getProfile(1).isActive());
        dataSource.setInactiveProfile(2);
        assertNull(dataSource.getActiveProfile());
    }

    @Test
    public void upgradesVersion1() {
        createOldDatabase(1, PROFILES_V1 + ")",
                "insert into profiles(orderNum, name, icon, active, brightness) values (1, 'Dim', 3, 1, -1)");
        Profile profile = dataSource.getActiveProfile();
        assertEquals("Dim", profile.getName());
        assertEquals(Boolean.TRUE, profile.getBrightnessAdaptive());
        assertNull(profile.getLockscreenTimeout());
        // A version 1 file is carried all the way to version 15, and the upgrade creates an empty
        // locations table.
        assertEquals(15, ProfilesSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().getVersion());
        assertEquals(0, dataSource.getAllLocations().size());
    }

    @Test
    public void upgradesVersion5() {
        createOldDatabase(5, PROFILES_V5, "insert into profiles(orderNum, name, icon, active) values (1, 'Work', 2, 1)");
        // Undo after a delete writes every column back, those of later versions included.
        Profile work = dataSource.getActiveProfile();
        dataSource.deleteProfile(work.getId());
        dataSource.createProfile(work);
        // Finding it as the active profile shows that the re-inserted row kept its active flag.
        assertEquals("Work", dataSource.getActiveProfile().getName());
    }

    @Test
    public void upgradesVersion8AndCountsRulesByLocation() {
        createOldDatabase(8, PROFILES_V5,
                "create table locations(_id integer primary key autoincrement, name text not null,"
                        + " latitude real not null, longitude real not null, radius integer not null)",
                "create table rules(_id integer primary key autoincrement, name text not null, location_id integer null,"
                        + " conditionsMetProfile_id integer null, conditionsNoLongerMetProfile_id integer null,"
                        + " timePeriod text null, wifi integer null, bluetooth integer null, active integer not null)",
                "insert into profiles(orderNum, name, icon, active, ringerMode) values (1, 'Loud', 1, 0, 2)",
                "insert into locations(name, latitude, longitude, radius) values ('Home', 1.5, 2.5, 100)",
                "insert into rules(name, location_id, wifi, active) values ('At home', 1, 3, 1)");
        // A ringer mode stored by version 8 survives the upgrade unchanged.
        assertEquals(Integer.valueOf(2), dataSource.getProfile(1).getRingerMode());
        assertEquals("Home", dataSource.getLocation(1).getName());
        assertEquals(1, dataSource.getRuleCountByLocation(1));
        // The count is by location_id, so a location with no rules, or no row at all, gives 0.
        assertEquals(0, dataSource.getRuleCountByLocation(2));
        SQLiteDatabase database = ProfilesSQLiteHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor rule = database.rawQuery("select priority, wifi from rules", null);
        assertTrue(rule.moveToFirst());
        // After the upgrade the existing rule has a priority column holding 1. The wifi value 3 it
        // had before comes back as null.
        assertEquals(1, rule.getInt(0));
        assertTrue(rule.isNull(1));
        rule.close();
    }

    @Test
    public void restoreBringsBackTheBackedUpDatabase() {
        // BackupHelper is constructed from an Activity, so a bare one is set up for it.
        Activity activity = Robolectric.setupActivity(Activity.class);
        BackupHelper backupHelper = new BackupHelper(activity);
        Location location = new Location();
        location.setName("Office");
        dataSource.createLocation(location);
        backupHelper.backup();
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Profile Manager").listFiles();
        // One backup call must leave exactly one file in the Profile Manager folder on external
        // storage.
        assertEquals(1, backups.length);

        dataSource.deleteLocation(1);
        // Both changes are made after the backup, so the restore must undo them.
        dataSource.setActiveProfile(2);
        assertEquals(0, dataSource.getAllLocations().size());
        backupHelper.restore(backups[0]);
        assertEquals("Office", dataSource.getLocation(1).getName());
        // Restore brings back the deleted location and clears the later activation, so it replaces
        // the database rather than merging into it.
        assertNull(dataSource.getActiveProfile());
    }
}
