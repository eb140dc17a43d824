package com.rentetro.notificationprofiles;

/**
 * The stored record of a profile that is active until a set time, and the profile to go back to.
 */
public class TimedProfile {

    private final long profileId;
    private final long fallbackProfileId;
    private final long deactivateAt;

    public TimedProfile(long profileId, long fallbackProfileId, long deactivateAt) {
        this.profileId = profileId;
        this.fallbackProfileId = fallbackProfileId;
        this.deactivateAt = deactivateAt;
    }

    public long getProfileId() {
        return profileId;
    }

    /**
     * @return the profile to activate when the timed one ends, -1 for none
     */
    public long getFallbackProfileId() {
        return fallbackProfileId;
    }

    /**
     * @return the deactivation time in epoch milliseconds
     */
    public long getDeactivateAt() {
        return deactivateAt;
    }
}
