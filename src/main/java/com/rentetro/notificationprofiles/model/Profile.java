/*
 * Carries one profile between the database and the screens as plain fields with a getter and
 * setter for each. The identity and list fields (id, order, name, iconId, active) are primitives
 * and so always hold a value. Every device setting uses Integer, Boolean or String so that it can
 * be null. Nothing here checks ranges or applies a setting; the values are only stored and
 * returned.
 */
package com.rentetro.notificationprofiles.model;

/**
 * A row of the profiles table. Each setting is null when the profile leaves it alone.
 */
public class Profile {

    /**
     * The database row id. ProfileListFragment uses it for deleteProfile, updateProfileOrder and
     * the tap sent to ProfileService.
     */
    private long id;
    /**
     * ProfileListFragment writes this as a 1-based position. After any drag, three profiles hold
     * 1, 2 and 3 in list order.
     */
    private int order;
    private String name;
    private int iconId;
    /**
     * In the tests, activating profile 2 after profile 1 leaves profile 1 with false here. The
     * setter alone does not affect any other Profile object.
     */
    private boolean active;
    /**
     * Holds an AudioManager ringer mode constant. The default Silent profile stores
     * RINGER_MODE_VIBRATE here.
     */
    private Integer ringerMode;
    /**
     * The default Normal profile stores 5 here, and Silent stores null.
     */
    private Integer ringVolume;
    private Integer notificationsVolume;
    private Integer musicVolume;
    private Integer alarmVolume;
    private Integer voiceVolume;
    private Integer systemVolume;
    private Boolean wifiEnabled;
    private Boolean dataEnabled;
    private Boolean bluetoothEnabled;
    private Boolean vibrateOnRing;
    private Integer screenTimeout;
    private Integer brightness;
    /**
     * A database upgraded from version 1 with a stored brightness of -1 comes back with TRUE here,
     * as upgradesVersion1 shows.
     */
    private Boolean brightnessAdaptive;
    private Boolean autoRotate;
    private Boolean autoSync;
    private String ringtone;
    private String notificationSound;
    private String launchApplication;
    private String wallpaper;
    private Boolean airplaneEnabled;
    private Boolean locationEnabled;
    private Integer dndMode;
    private Boolean showInNotification;
    private Boolean preventLockscreen;
    /**
     * After an upgrade from version 1 this is null, so older rows leave the lockscreen timeout
     * alone.
     */
    private Integer lockscreenTimeout;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * The getter returns the wrapper. Compare values with equals, since == on two Integer objects
     * compares references outside the small cached range.
     */
    public Integer getRingerMode() {
        return ringerMode;
    }

    public void setRingerMode(Integer ringerMode) {
        this.ringerMode = ringerMode;
    }

    public Integer getRingVolume() {
        return ringVolume;
    }

    public void setRingVolume(Integer ringVolume) {
        this.ringVolume = ringVolume;
    }

    public Integer getNotificationsVolume() {
        return notificationsVolume;
    }

    public void setNotificationsVolume(Integer notificationsVolume) {
        this.notificationsVolume = notificationsVolume;
    }

    public Integer getMusicVolume() {
        return musicVolume;
    }

    public void setMusicVolume(Integer musicVolume) {
        this.musicVolume = musicVolume;
    }

    public Integer getAlarmVolume() {
        return alarmVolume;
    }

    public void setAlarmVolume(Integer alarmVolume) {
        this.alarmVolume = alarmVolume;
    }

    public Integer getVoiceVolume() {
        return voiceVolume;
    }

    public void setVoiceVolume(Integer voiceVolume) {
        this.voiceVolume = voiceVolume;
    }

    public Integer getSystemVolume() {
        return systemVolume;
    }

    public void setSystemVolume(Integer systemVolume) {
        this.systemVolume = systemVolume;
    }

    /**
     * Assigning the result to a plain boolean unboxes it, and that throws NullPointerException
     * when the profile leaves this setting alone.
     */
    public Boolean getWifiEnabled() {
        return wifiEnabled;
    }

    public void setWifiEnabled(Boolean wifiEnabled) {
        this.wifiEnabled = wifiEnabled;
    }

    public Boolean getDataEnabled() {
        return dataEnabled;
    }

    public void setDataEnabled(Boolean dataEnabled) {
        this.dataEnabled = dataEnabled;
    }

    public Boolean getBluetoothEnabled() {
        return bluetoothEnabled;
    }

    public void setBluetoothEnabled(Boolean bluetoothEnabled) {
        this.bluetoothEnabled = bluetoothEnabled;
    }

    public Boolean getVibrateOnRing() {
        return vibrateOnRing;
    }

    public void setVibrateOnRing(Boolean vibrateOnRing) {
        this.vibrateOnRing = vibrateOnRing;
    }

    public Integer getScreenTimeout() {
        return screenTimeout;
    }

    public void setScreenTimeout(Integer screenTimeout) {
        this.screenTimeout = screenTimeout;
    }

    public Integer getBrightness() {
        return brightness;
    }

    public void setBrightness(Integer brightness) {
        this.brightness = brightness;
    }

    public Boolean getBrightnessAdaptive() {
        return brightnessAdaptive;
    }

    public void setBrightnessAdaptive(Boolean brightnessAdaptive) {
        this.brightnessAdaptive = brightnessAdaptive;
    }

    public Boolean getAutoRotate() {
        return autoRotate;
    }

    public void setAutoRotate(Boolean autoRotate) {
        this.autoRotate = autoRotate;
    }

    public Boolean getAutoSync() {
        return autoSync;
    }

    public void setAutoSync(Boolean autoSync) {
        this.autoSync = autoSync;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public String getLaunchApplication() {
        return launchApplication;
    }

    public void setLaunchApplication(String launchApplication) {
        this.launchApplication = launchApplication;
    }

    public String getWallpaper() {
        return wallpaper;
    }

    public void setWallpaper(String wallpaper) {
        this.wallpaper = wallpaper;
    }

    public Boolean getAirplaneEnabled() {
        return airplaneEnabled;
    }

    public void setAirplaneEnabled(Boolean airplaneEnabled) {
        this.airplaneEnabled = airplaneEnabled;
    }

    public Boolean getLocationEnabled() {
        return locationEnabled;
    }

    public void setLocationEnabled(Boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    public Integer getDndMode() {
        return dndMode;
    }

    public void setDndMode(Integer dndMode) {
        this.dndMode = dndMode;
    }

    public Boolean getShowInNotification() {
        return showInNotification;
    }

    public void setShowInNotification(Boolean showInNotification) {
        this.showInNotification = showInNotification;
    }

    public Boolean getPreventLockscreen() {
        return preventLockscreen;
    }

    public void setPreventLockscreen(Boolean preventLockscreen) {
        this.preventLockscreen = preventLockscreen;
    }

    public Integer getLockscreenTimeout() {
        return lockscreenTimeout;
    }

    public void setLockscreenTimeout(Integer lockscreenTimeout) {
        this.lockscreenTimeout = lockscreenTimeout;
    }
}
