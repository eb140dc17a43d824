/*
 * Maps profiles and locations to and from rows of the profiles, locations and rules tables,
 * getting the database from ProfilesSQLiteHelper on each call. Profiles are read by a
 * column-by-column mapper and written in full by createProfile. Their optional settings are stored
 * as NULL when unset and read back as null, so an unset setting stays distinct from off or zero.
 * The active flag lives on the profile rows, and setActiveProfile clears it on every row before
 * setting it on one. Profile reads are sorted by the order column and location reads by id.
 */
package com.rentetro.notificationprofiles.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.rentetro.notificationprofiles.model.Location;
import com.rentetro.notificationprofiles.model.Profile;

import java.util.ArrayList;
import java.util.List;

import static com.rentetro.notificationprofiles.database.ProfilesSQLiteHelper.*;

/**
 * Reads and writes profiles and locations through the shared ProfilesSQLiteHelper.
 */
public class ProfilesDataSource {

    /**
     * Used only to reach the helper; no database handle is held between calls.
     */
    private final Context context;

    public ProfilesDataSource(Context context) {
        this.context = context;
    }

    /**
     * Asked for on every call, so a database closed by a restore is opened (and upgraded) again.
     */
    private SQLiteDatabase getDatabase() {
        return ProfilesSQLiteHelper.getInstance(context).getWritableDatabase();
    }

    /**
     * Builds the single bind argument for the "id = ?" selections, so ids are bound as parameters
     * rather than pasted into the SQL.
     */
    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    public List<Profile> getAllProfiles() {
        // A null selection reads every row, sorted by the order column.
        return queryProfiles(null, null);
    }

    /**
     * @return the profile, or null when there is no such row
     */
    public Profile getProfile(long id) {
        // Only the first match is returned, and no match gives null.
        List<Profile> profiles = queryProfiles(COLUMN_ID + " = ?", args(id));
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * @return the active profile, or null when none is active
     */
    public Profile getActiveProfile() {
        // "1" matches the true value written by setActiveProfile; if several rows are flagged, the
        // one first in order wins.
        List<Profile> profiles = queryProfiles(COLUMN_ACTIVE + " = ?", new String[]{"1"});
        return profiles.isEmpty() ? null : profiles.get(0);
    }

    /**
     * Makes the given profile the only active one.
     */
    public void setActiveProfile(long id) {
        SQLiteDatabase database = getDatabase();
        ContentValues values = new ContentValues();
        // The first update clears the flag on every row and the second sets it on the chosen id.
        // In the other order no profile would be left active, and the same happens when the id has
        // no row.
        values.put(COLUMN_ACTIVE, 0);
        database.update(TABLE_PROFILES, values, null, null);
        // The same ContentValues is reused; put overwrites the flag, so the second update writes
        // only 1.
        values.put(COLUMN_ACTIVE, 1);
        database.update(TABLE_PROFILES, values, COLUMN_ID + " = ?", args(id));
    }

    public void setInactiveProfile(long id) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ACTIVE, 0);
        // Only this profile's flag is cleared; other rows keep theirs.
        getDatabase().update(TABLE_PROFILES, values, COLUMN_ID + " = ?", args(id));
    }

    public void updateProfileOrder(long id, int order) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ORDER, order);
        // Only the order column changes, and profile listings sort by it.
        getDatabase().update(TABLE_PROFILES, values, COLUMN_ID + " = ?", args(id));
    }

    public void deleteProfile(long id) {
        // An id with no row deletes nothing and raises no error.
        getDatabase().delete(TABLE_PROFILES, COLUMN_ID + " = ?", args(id));
    }

    /**
     * Inserts the profile with all its values, its id included, so a deleted profile comes back
     * as it was.
     */
    public void createProfile(Profile profile) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, profile.getId());
        values.put(COLUMN_ORDER, profile.getOrder());
        values.put(COLUMN_NAME, profile.getName());
        values.put(COLUMN_ICON, profile.getIconId());
        // A Boolean is stored by SQLite as 1 or 0, which getBoolean reads back through value != 0.
        values.put(COLUMN_ACTIVE, profile.isActive());
        // Nullable settings round-trip: a null put stores NULL, and getInteger reads NULL back as
        // null.
        values.put(COLUMN_RINGER_MODE, profile.getRingerMode());
        values.put(COLUMN_RING_VOLUME, profile.getRingVolume());
        values.put(COLUMN_NOTIFICATIONS_VOLUME, profile.getNotificationsVolume());
        values.put(COLUMN_MUSIC_VOLUME, profile.getMusicVolume());
        values.put(COLUMN_ALARM_VOLUME, profile.getAlarmVolume());
        values.put(COLUMN_VOICE_VOLUME, profile.getVoiceVolume());
        values.put(COLUMN_SYSTEM_VOLUME, profile.getSystemVolume());
        values.put(COLUMN_WIFI_ENABLED, profile.getWifiEnabled());
        values.put(COLUMN_DATA_ENABLED, profile.getDataEnabled());
        values.put(COLUMN_BT_ENABLED, profile.getBluetoothEnabled());
        values.put(COLUMN_VIBRATE_RING, profile.getVibrateOnRing());
        values.put(COLUMN_SCREEN_TIMEOUT, profile.getScreenTimeout());
        values.put(COLUMN_BRIGHTNESS, profile.getBrightness());
        values.put(COLUMN_BRIGHTNESS_ADAPTIVE, profile.getBrightnessAdaptive());
        values.put(COLUMN_AUTO_ROTATE, profile.getAutoRotate());
        values.put(COLUMN_AUTO_SYNC, profile.getAutoSync());
        // Text values are stored as they are, and null as NULL, for getString to read back.
        values.put(COLUMN_RINGTONE, profile.getRingtone());
        values.put(COLUMN_NOTIFICATION_SOUND, profile.getNotificationSound());
        values.put(COLUMN_LAUNCH_APPLICATION, profile.getLaunchApplication());
        values.put(COLUMN_WALLPAPER, profile.getWallpaper());
        values.put(COLUMN_AIRPLANE_ENABLED, profile.getAirplaneEnabled());
        values.put(COLUMN_LOCATION_ENABLED, profile.getLocationEnabled());
        values.put(COLUMN_DND_MODE, profile.getDndMode());
        values.put(COLUMN_SHOW_IN_NOTIFICATION, profile.getShowInNotification());
        values.put(COLUMN_PREVENT_LOCKSCREEN, profile.getPreventLockscreen());
        values.put(COLUMN_LOCKSCREEN_TIMEOUT, profile.getLockscreenTimeout());
        // SQLiteDatabase.insert reports a failure, such as a constraint conflict, by returning -1
        // rather than throwing.
        getDatabase().insert(TABLE_PROFILES, null, values);
    }

    private List<Profile> queryProfiles(String selection, String[] selectionArgs) {
        List<Profile> profiles = new ArrayList<>();
        // A null projection selects every column, and rows come back sorted by the order column,
        // so every profile listing shares that order.
        Cursor cursor = getDatabase().query(TABLE_PROFILES, null, selection, selectionArgs, null, null, COLUMN_ORDER);
        try {
            while (cursor.moveToNext()) {
                Profile profile = new Profile();
                // Id, order and icon use plain getters, so these columns must exist
                // (getColumnIndex gives -1 otherwise), and a NULL in them reads as 0.
                profile.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                profile.setOrder(cursor.getInt(cursor.getColumnIndex(COLUMN_ORDER)));
                profile.setName(getString(cursor, COLUMN_NAME));
                // A NULL icon reads as 0, which IconProvider maps to its default drawable.
                profile.setIconId(cursor.getInt(cursor.getColumnIndex(COLUMN_ICON)));
                // From here on the null-aware helpers are used, so a NULL or absent column gives
                // null instead of failing.
                profile.setActive(getBoolean(cursor, COLUMN_ACTIVE));
                profile.setRingerMode(getInteger(cursor, COLUMN_RINGER_MODE));
                profile.setRingVolume(getInteger(cursor, COLUMN_RING_VOLUME));
                profile.setNotificationsVolume(getInteger(cursor, COLUMN_NOTIFICATIONS_VOLUME));
                profile.setMusicVolume(getInteger(cursor, COLUMN_MUSIC_VOLUME));
                profile.setAlarmVolume(getInteger(cursor, COLUMN_ALARM_VOLUME));
                profile.setVoiceVolume(getInteger(cursor, COLUMN_VOICE_VOLUME));
                profile.setSystemVolume(getInteger(cursor, COLUMN_SYSTEM_VOLUME));
                profile.setWifiEnabled(getBoolean(cursor, COLUMN_WIFI_ENABLED));
                profile.setDataEnabled(getBoolean(cursor, COLUMN_DATA_ENABLED));
                profile.setBluetoothEnabled(getBoolean(cursor, COLUMN_BT_ENABLED));
                profile.setVibrateOnRing(getBoolean(cursor, COLUMN_VIBRATE_RING));
                profile.setScreenTimeout(getInteger(cursor, COLUMN_SCREEN_TIMEOUT));
                profile.setBrightness(getInteger(cursor, COLUMN_BRIGHTNESS));
                profile.setBrightnessAdaptive(getBoolean(cursor, COLUMN_BRIGHTNESS_ADAPTIVE));
                profile.setAutoRotate(getBoolean(cursor, COLUMN_AUTO_ROTATE));
                profile.setAutoSync(getBoolean(cursor, COLUMN_AUTO_SYNC));
                profile.setRingtone(getString(cursor, COLUMN_RINGTONE));
                profile.setNotificationSound(getString(cursor, COLUMN_NOTIFICATION_SOUND));
                profile.setLaunchApplication(getString(cursor, COLUMN_LAUNCH_APPLICATION));
                profile.setWallpaper(getString(cursor, COLUMN_WALLPAPER));
                profile.setAirplaneEnabled(getBoolean(cursor, COLUMN_AIRPLANE_ENABLED));
                profile.setLocationEnabled(getBoolean(cursor, COLUMN_LOCATION_ENABLED));
                profile.setDndMode(getInteger(cursor, COLUMN_DND_MODE));
                profile.setShowInNotification(getBoolean(cursor, COLUMN_SHOW_IN_NOTIFICATION));
                profile.setPreventLockscreen(getBoolean(cursor, COLUMN_PREVENT_LOCKSCREEN));
                profile.setLockscreenTimeout(getInteger(cursor, COLUMN_LOCKSCREEN_TIMEOUT));
                profiles.add(profile);
            }
        } finally {
            // The finally block closes the cursor even when a read throws part way through.
            cursor.close();
        }
        return profiles;
    }

    // A NULL column, or one missing from the table, reads as null.
    private static Integer getInteger(Cursor cursor, String column) {
        // getColumnIndex gives -1 for a column the table lacks, so a missing column and a NULL
        // value both come out as null; a NULL ring volume gives null, while 7 gives 7.
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getInt(index);
    }

    private static Boolean getBoolean(Cursor cursor, String column) {
        Integer value = getInteger(cursor, column);
        // Any non-zero value reads as true: 1 or 2 give true, and 0 gives false.
        return value == null ? null : value != 0;
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // Follows the same rule as getInteger, for text.
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    public List<Location> getAllLocations() {
        return queryLocations(null, null);
    }

    /**
     * @return the location, or null when there is no such row
     */
    public Location getLocation(long id) {
        List<Location> locations = queryLocations(COLUMN_ID + " = ?", args(id));
        // Gives the first match, or null when there is none.
        return locations.isEmpty() ? null : locations.get(0);
    }

    /**
     * @return the id of the new row
     */
    public long createLocation(Location location) {
        // toValues puts no id, so SQLite assigns one and insert returns it, or -1 on failure.
        return getDatabase().insert(TABLE_LOCATIONS, null, toValues(location));
    }

    public void updateLocation(Location location) {
        // Because toValues carries no id, the row keeps its id and only the name, centre and
        // radius change.
        getDatabase().update(TABLE_LOCATIONS, toValues(location), COLUMN_ID + " = ?", args(location.getId()));
    }

    public void deleteLocation(long id) {
        getDatabase().delete(TABLE_LOCATIONS, COLUMN_ID + " = ?", args(id));
    }

    /**
     * @return how many rules have their location condition on the given location
     */
    public long getRuleCountByLocation(long id) {
        // Counts the rows of the rules table whose location column holds this id, without loading
        // them.
        return DatabaseUtils.queryNumEntries(getDatabase(), TABLE_RULES, COLUMN_LOCATION_ID + " = ?", args(id));
    }

    private static ContentValues toValues(Location location) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, location.getName());
        values.put(COLUMN_LATITUDE, location.getLatitude());
        values.put(COLUMN_LONGITUDE, location.getLongitude());
        values.put(COLUMN_RADIUS, location.getRadius());
        return values;
    }

    private List<Location> queryLocations(String selection, String[] selectionArgs) {
        List<Location> locations = new ArrayList<>();
        // Every column is selected, and locations come back sorted by id.
        Cursor cursor = getDatabase().query(TABLE_LOCATIONS, null, selection, selectionArgs, null, null, COLUMN_ID);
        try {
            while (cursor.moveToNext()) {
                Location location = new Location();
                location.setId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
                location.setName(getString(cursor, COLUMN_NAME));
                // Latitude, longitude and radius use plain getters, so a NULL in any of them reads
                // as 0 rather than null.
                location.setLatitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LATITUDE)));
                location.setLongitude(cursor.getDouble(cursor.getColumnIndex(COLUMN_LONGITUDE)));
                location.setRadius(cursor.getInt(cursor.getColumnIndex(COLUMN_RADIUS)));
                locations.add(location);
            }
        } finally {
            cursor.close();
        }
        return locations;
    }
}
