package com.rentetro.notificationprofiles;

/**
 * Maps the icon id stored with a profile to its drawable.
 */
public class IconProvider {

    public static int getIconById(int iconId) {
        switch (iconId) {
            case 1:
                return R.drawable.ic_profile_normal;
            case 2:
                return R.drawable.ic_profile_silent;
            default:
                return R.drawable.ic_stat_notification;
        }
    }
}
