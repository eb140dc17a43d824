/*
 * Opens and versions the app's SQLite file through Android's SQLiteOpenHelper, and holds the table
 * and column names the rest of the data layer builds its queries from. A new database goes through
 * onCreate, which builds the profiles, locations, rules and ruleStatus tables and seeds two
 * profiles. An older database goes through onUpgrade, which enters at the stored version and falls
 * through every later patch. Each patch statement runs through executeSqlIgnoringErrors, so a
 * failing statement is logged and the rest still run. getInstance hands out one shared helper
 * built on the application context.
 */
package com.rentetro.notificationprofiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.AudioManager;
import android.util.Log;

/**
 * Custom SQLiteHelper implementation - contains DB schema and functions used
 * for column names, table names, schema creation and versioning etc.
 */
public class ProfilesSQLiteHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion.
     * Each bump needs a matching case placed before default in onUpgrade. The same column must
     * also be added to the create statement in onCreate, because new installs skip onUpgrade.
     */
    private static final int DATABASE_VERSION = 15;

    /**
     * File name of the database; a different name opens a different file, which would start empty
     * through onCreate instead of being upgraded.
     */
    private static final String DATABASE_NAME = "profiles.db";

    public static final String TABLE_PROFILES = "profiles";
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_RULES = "rules";

    /**
     * Holds per-rule condition flags; unlike the other three tables it has no _id key, and its
     * rows are tied to rules only through rule_id.
     */
    public static final String TABLE_RULE_STATUS = "ruleStatus";

    /**
     * Primary key name shared by profiles, locations and rules; the foreign keys in rules and
     * ruleStatus point at it.
     */
    public static final String COLUMN_ID = "_id";

    // Profile columns
    public static final String COLUMN_ORDER = "orderNum";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ICON = "icon";
    public static final String COLUMN_RINGER_MODE = "ringerMode";
    public static final String COLUMN_RING_VOLUME = "ringVolume";
    public static final String COLUMN_NOTIFICATIONS_VOLUME = "notificationsVolume";
    public static final String COLUMN_MUSIC_VOLUME = "musicVolume";
    public static final String COLUMN_ALARM_VOLUME = "alarmVolume";
    public static final String COLUMN_VOICE_VOLUME = "voiceVolume";
    public static final String COLUMN_SYSTEM_VOLUME = "systemVolume";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_WIFI_ENABLED = "wifiEnabled";
    public static final String COLUMN_DATA_ENABLED = "dataEnabled";
    public static final String COLUMN_BT_ENABLED = "bluetoothEnabled";
    public static final String COLUMN_VIBRATE_RING = "vibrateOnRing";
    public static final String COLUMN_SCREEN_TIMEOUT = "screenTimeout";
    public static final String COLUMN_BRIGHTNESS = "brightness";
    public static final String COLUMN_BRIGHTNESS_ADAPTIVE = "brightnessAdaptive";
    public static final String COLUMN_AUTO_ROTATE = "autoRotate";
    public static final String COLUMN_AUTO_SYNC = "autoSync";
    public static final String COLUMN_RINGTONE = "ringtone";
    public static final String COLUMN_NOTIFICATION_SOUND = "notificationSound";
    public static final String COLUMN_LAUNCH_APPLICATION = "launchApplication";
    public static final String COLUMN_WALLPAPER = "wallpaper";
    public static final String COLUMN_AIRPLANE_ENABLED = "airplaneEnabled";
    public static final String COLUMN_LOCATION_ENABLED = "locationEnabled";
    public static final String COLUMN_DND_MODE = "dndMode";
    public static final String COLUMN_SHOW_IN_NOTIFICATION = "showInNotification";
    public static final String COLUMN_PREVENT_LOCKSCREEN = "preventLockscreen";
    public static final String COLUMN_LOCKSCREEN_TIMEOUT = "lockscreenTimeout";

    // Location columns
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_RADIUS = "radius";

    // Rule columns
    public static final String COLUMN_LOCATION_ID = "location_id";
    /**
     * Rules keep two separate nullable references into the profiles table, so either one may be
     * left null.
     */
    public static final String COLUMN_CONDITIONS_MET_PROFILE_ID = "conditionsMetProfile_id";
    public static final String COLUMN_CONDITIONS_NO_LONGER_MET_PROFILE_ID = "conditionsNoLongerMetProfile_id";
    public static final String COLUMN_TIME_PERIOD = "timePeriod";
    public static final String COLUMN_WIFI = "wifi";
    /**
     * Still referenced by the version 5 to 7 patch in onUpgrade. onCreate never creates this column,
     * so only databases that went through that patch have it.
     */
    @Deprecated public static final String COLUMN_BLUETOOTH = "bluetooth";
    /**
     * Stored as text, unlike the integer bluetooth column that the 5 to 7 patch adds.
     */
    public static final String COLUMN_BLUETOOTH_ADDRESS = "bluetoothAddress";
    public static final String COLUMN_PRIORITY = "priority";
    public static final String COLUMN_RULE_ID = "rule_id";

    // RuleStatus columns
    public static final String COLUMN_CONDITION_MET_TIME = "conditionMetTime";
    public static final String COLUMN_CONDITION_MET_LOCATION = "conditionMetLocation";
    public static final String COLUMN_CONDITION_MET_WIFI = "conditionMetWifi";
    public static final String COLUMN_CONDITION_MET_BLUETOOTH = "conditionMetBluetooth";

    /**
     * Shared helper, created lazily by getInstance under the class lock and never cleared in this
     * class.
     */
    private static ProfilesSQLiteHelper instance;
    /**
     * This is the application context, because the constructor is private and is only called from
     * getInstance, which passes getApplicationContext().
     */
    private final Context context;

    private ProfilesSQLiteHelper(Context context) {
        // A null cursor factory gives the default cursors. The version passed here is what
        // SQLiteOpenHelper compares with the stored one to choose between onCreate and onUpgrade.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * SQLite statements used to create the database tables.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // Profile schema
        String createTableProfiles = "create table " + TABLE_PROFILES
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_ORDER + " int not null,"
                + COLUMN_NAME + " text not null, "
                + COLUMN_ICON + " int not null, "
                + COLUMN_ACTIVE + " boolean not null, "
                + COLUMN_RING_VOLUME + " int null, "
                + COLUMN_MUSIC_VOLUME + " int null, "
                + COLUMN_ALARM_VOLUME + " int null, "
                + COLUMN_VOICE_VOLUME + " int null, "
                + COLUMN_SYSTEM_VOLUME + " int null, "
                + COLUMN_WIFI_ENABLED + " boolean null, "
                + COLUMN_DATA_ENABLED + " boolean null, "
                + COLUMN_BT_ENABLED + " boolean null, "
                + COLUMN_VIBRATE_RING + " boolean null, "
                + COLUMN_SCREEN_TIMEOUT + " int null, "
                + COLUMN_BRIGHTNESS + " int null, "
                + COLUMN_BRIGHTNESS_ADAPTIVE + " boolean null, "
                + COLUMN_AUTO_ROTATE + " int null, "
                + COLUMN_AUTO_SYNC + " int null, "
                + COLUMN_RINGTONE + " text null, "
                + COLUMN_NOTIFICATION_SOUND + " text null, "
                + COLUMN_NOTIFICATIONS_VOLUME + " int null, "
                + COLUMN_RINGER_MODE + " int null, "
                + COLUMN_LAUNCH_APPLICATION + " text null, "
                + COLUMN_WALLPAPER + " text null, "
                + COLUMN_AIRPLANE_ENABLED + " boolean null, "
                + COLUMN_LOCATION_ENABLED + " boolean null, "
                + COLUMN_DND_MODE + " int null, "
                + COLUMN_PREVENT_LOCKSCREEN + " boolean null, "
                + COLUMN_SHOW_IN_NOTIFICATION + " boolean null, "
                + COLUMN_LOCKSCREEN_TIMEOUT + " int null "
                + ");";

        // Location schema
        String createTableLocations = "create table " + TABLE_LOCATIONS
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_NAME + " text not null, "
                + COLUMN_LATITUDE + " real not null, "
                + COLUMN_LONGITUDE + " real not null, "
                + COLUMN_RADIUS + " integer not null "
                + ");";

        // Rule schema
        String createTableRules = "create table " + TABLE_RULES
                + "(" + COLUMN_ID + " integer primary key autoincrement, "
                + COLUMN_NAME + " text not null, "
                + COLUMN_LOCATION_ID + " integer null, "
                + COLUMN_CONDITIONS_MET_PROFILE_ID + " integer null, "
                + COLUMN_CONDITIONS_NO_LONGER_MET_PROFILE_ID + " integer null, "
                + COLUMN_TIME_PERIOD + " text null, "
                + COLUMN_WIFI + " integer null, "
                + COLUMN_BLUETOOTH_ADDRESS + " text null, "
                + COLUMN_ACTIVE + " integer not null, "
                + COLUMN_PRIORITY + " integer not null, "
                + "foreign key (" + COLUMN_LOCATION_ID + ") references " + TABLE_LOCATIONS + "(" + COLUMN_ID + "), "
                + "foreign key (" + COLUMN_CONDITIONS_MET_PROFILE_ID + ") references " + TABLE_PROFILES + "(" + COLUMN_ID + "), "
                + "foreign key (" + COLUMN_CONDITIONS_NO_LONGER_MET_PROFILE_ID + ") references " + TABLE_PROFILES + "(" + COLUMN_ID + ") "
                + ");";

        // RuleStatus schema
        String createTableRuleStatus = "create table " + TABLE_RULE_STATUS
                + "(" + COLUMN_RULE_ID + " integer not null, "
                + COLUMN_CONDITION_MET_TIME + " integer not null, "
                + COLUMN_CONDITION_MET_LOCATION + " integer not null, "
                + COLUMN_CONDITION_MET_WIFI + " integer not null, "
                + COLUMN_CONDITION_MET_BLUETOOTH + " integer not null, "
                + "foreign key (" + COLUMN_RULE_ID + ") references " + TABLE_RULES + "(" + COLUMN_ID + ") "
                + ");";

        // Tables are created in reference order: rules points at locations and profiles, and
        // ruleStatus points at rules.
        database.execSQL(createTableProfiles);
        database.execSQL(createTableLocations);
        database.execSQL(createTableRules);
        database.execSQL(createTableRuleStatus);

        // Create two default profiles
        ContentValues values = new ContentValues();
        // Both seeded profiles start inactive, in order 1 and 2. Any column not put here, such as
        // brightness or the wifi flag, is left null.
        values.put(COLUMN_ORDER, 1);
        values.put(COLUMN_NAME, "Normal");
        values.put(COLUMN_ICON, 1);
        values.put(COLUMN_ACTIVE, 0);
        values.put(COLUMN_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
        values.put(COLUMN_RING_VOLUME, 5);
        values.put(COLUMN_NOTIFICATIONS_VOLUME, 5);
        values.put(COLUMN_MUSIC_VOLUME, 8);
        values.put(COLUMN_ALARM_VOLUME, 5);
        database.insert(TABLE_PROFILES, null, values);

        // Clearing is needed because the same ContentValues is reused. Without it the Silent row
        // would inherit the Normal row's volumes; with it, Silent's volume columns stay null.
        values.clear();
        values.put(COLUMN_ORDER, 2);
        values.put(COLUMN_NAME, "Silent");
        values.put(COLUMN_ICON, 2);
        values.put(COLUMN_ACTIVE, 0);
        values.put(COLUMN_RINGER_MODE, AudioManager.RINGER_MODE_VIBRATE);
        database.insert(TABLE_PROFILES, null, values);
    }

    /**
     * Private method used to execute an SQLite statement, only logging any errors.
     *
     * @param database the database.
     * @param sql      the SQL statement.
     */
    private void executeSqlIgnoringErrors(SQLiteDatabase database, String sql) {
        // Used only by onUpgrade, where a patch may meet a column or table that already exists.
        // SQLite then throws an SQLiteException, which is logged as a warning so the following
        // patch statements still run. Other exception types are not caught here.
        try {
            database.execSQL(sql);
        } catch (SQLiteException e) {
            Log.w(ProfilesSQLiteHelper.class.getName(), e);
        }
    }

    /**
     * Database upgrade code for patch versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database,
                          int oldVersion,
                          int newVersion) {
        // Runs when the stored version is lower than DATABASE_VERSION; new installs go through
        // onCreate instead.
        Log.w(ProfilesSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion + "...");

        // Apply patches
        switch (oldVersion) {
            // The cases have no break, so the switch enters at the stored version and runs every
            // later case down to default. For example, oldVersion 9 runs the patches for 9, 10,
            // 11/12, 13 and 14 in that order, ending with the lockscreenTimeout column.
            case 1:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_BRIGHTNESS_ADAPTIVE + " boolean null ");

                // A brightness of -1 marked adaptive brightness
                executeSqlIgnoringErrors(database, "update " + TABLE_PROFILES +
                        " set " + COLUMN_BRIGHTNESS_ADAPTIVE + " = 1 where " + COLUMN_BRIGHTNESS + " = -1");
            case 2:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_NOTIFICATIONS_VOLUME + " int null ");
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_RINGER_MODE + " int null ");
            case 3:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_LAUNCH_APPLICATION + " text null ");

                // These create statements are separate copies of the schema in onCreate. Editing
                // onCreate does not change what a database upgraded from version 3 or lower
                // receives.
                executeSqlIgnoringErrors(database, "create table " + TABLE_LOCATIONS
                        + "(" + COLUMN_ID + " integer primary key autoincrement, "
                        + COLUMN_NAME + " text not null, "
                        + COLUMN_LATITUDE + " real not null, "
                        + COLUMN_LONGITUDE + " real not null, "
                        + COLUMN_RADIUS + " integer not null "
                        + ");");

                // This rules table already has wifi, bluetoothAddress and priority. For a database
                // coming from version 3 or lower, the later alter statements for those columns
                // therefore fail, are logged, and the run goes on. The bluetooth column is not in
                // it, so the 5 to 7 patch still adds that one.
                executeSqlIgnoringErrors(database, "create table " + TABLE_RULES
                        + "(" + COLUMN_ID + " integer primary key autoincrement, "
                        + COLUMN_NAME + " text not null, "
                        + COLUMN_LOCATION_ID + " integer null, "
                        + COLUMN_CONDITIONS_MET_PROFILE_ID + " integer null, "
                        + COLUMN_CONDITIONS_NO_LONGER_MET_PROFILE_ID + " integer null, "
                        + COLUMN_TIME_PERIOD + " text null, "
                        + COLUMN_WIFI + " integer null, "
                        + COLUMN_BLUETOOTH_ADDRESS + " text null, "
                        + COLUMN_ACTIVE + " integer not null, "
                        + COLUMN_PRIORITY + " integer not null, "
                        + "foreign key (" + COLUMN_LOCATION_ID + ") references " + TABLE_LOCATIONS + "(" + COLUMN_ID + "), "
                        + "foreign key (" + COLUMN_CONDITIONS_MET_PROFILE_ID + ") references " + TABLE_PROFILES + "(" + COLUMN_ID + "), "
                        + "foreign key (" + COLUMN_CONDITIONS_NO_LONGER_MET_PROFILE_ID + ") references " + TABLE_PROFILES + "(" + COLUMN_ID + ") "
                        + ");");

                // ruleStatus is created here with the wifi and bluetooth flags already present, so
                // on this path the 5 to 7 alters for them fail and are only logged.
                executeSqlIgnoringErrors(database, "create table " + TABLE_RULE_STATUS
                        + "(" + COLUMN_RULE_ID + " integer not null, "
                        + COLUMN_CONDITION_MET_TIME + " integer not null, "
                        + COLUMN_CONDITION_MET_LOCATION + " integer not null, "
                        + COLUMN_CONDITION_MET_WIFI + " integer not null, "
                        + COLUMN_CONDITION_MET_BLUETOOTH + " integer not null, "
                        + "foreign key (" + COLUMN_RULE_ID + ") references " + TABLE_RULES + "(" + COLUMN_ID + ") "
                        + ");");
            case 4:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_WALLPAPER + " text null ");
            // Versions 5, 6 and 7 share the same patches.
            case 5:
            case 6:
            case 7:
                // Both columns are added as nullable integers, so rules that existed before the
                // patch hold null in them.
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULES + " add " +
                        COLUMN_WIFI + " integer null ");
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULES + " add " +
                        COLUMN_BLUETOOTH + " integer null ");

                // SQLite only lets alter table add a not-null column that has a non-null default.
                // Default 0 therefore fills both new columns with 0 in every existing row.
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULE_STATUS + " add " +
                        COLUMN_CONDITION_MET_WIFI + " integer not null default 0");
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULE_STATUS + " add " +
                        COLUMN_CONDITION_MET_BLUETOOTH + " integer not null default 0");
            case 8:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULES + " add " +
                        COLUMN_BLUETOOTH_ADDRESS + " text null");

                // Default 0 is needed for the same not-null reason, and the update below then
                // overwrites it. Because ids are unique, each existing rule gets a distinct
                // priority in id order; for example, rules 3 and 7 get priorities 3 and 7.
                executeSqlIgnoringErrors(database, "alter table " + TABLE_RULES + " add " +
                        COLUMN_PRIORITY + " integer not null default 0");

                // Set priority to the same value as the ID
                executeSqlIgnoringErrors(database, "update " + TABLE_RULES + " set " +
                        COLUMN_PRIORITY + " = " + COLUMN_ID);

                // Clear the WiFi condition of all rules
                executeSqlIgnoringErrors(database, "update " + TABLE_RULES + " set " +
                        COLUMN_WIFI + " = null");

                // System volume is added as a nullable column, so existing profiles hold null for
                // it.
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_SYSTEM_VOLUME + " int null");

            case 9:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_AIRPLANE_ENABLED + " boolean null");

                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_LOCATION_ENABLED + " boolean null");

            case 10:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_DND_MODE + " int null");

            // Databases stored at 11 or 12 both take this patch; 11 has no statements of its own
            // and falls into it.
            case 11:
            case 12:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_SHOW_IN_NOTIFICATION + " boolean null");

            case 13:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_PREVENT_LOCKSCREEN + " boolean null");

            case 14:
                executeSqlIgnoringErrors(database, "alter table " + TABLE_PROFILES + " add " +
                        COLUMN_LOCKSCREEN_TIMEOUT + " int null");
            // Reached after the 14 patch, and directly for any other oldVersion such as 15 or
            // above, for which no patch runs.
            default:
                break;
        }
    }

    /**
     * Gets the DB instance. The use of the singleton anti-pattern is required to ensure only one instance of ProfilesSQLiteHelper is available at any
     * given time.
     *
     * @param context Context of the application.
     * @return Singleton instance of ProfilesSQLiteHelper.
     */
    public static ProfilesSQLiteHelper getInstance(Context context) {
        // The class lock makes the null check and the construction one step, so two threads
        // calling at once still end up with a single helper.
        synchronized (ProfilesSQLiteHelper.class) {
            // Only the first caller's context is used; later callers get the existing helper
            // whatever context they pass. Holding the application context rather than an Activity
            // keeps this long-lived static helper from keeping that Activity alive.
            if (instance == null) {
                // Force the usage of the application context
                instance = new ProfilesSQLiteHelper(context.getApplicationContext());
            }
            return instance;
        }
    }
}
