package com.rentetro.notificationprofiles;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.model.Profile;

/**
 * Builds the notification's content: a button for each profile.
 */
public class ProfileLayoutManager {

    private final Context context;

    public ProfileLayoutManager(Context context) {
        this.context = context;
    }

    /**
     * @param isWidget whether the views are for a home screen widget rather than the notification
     */
    public RemoteViews getRemoteViews(boolean isWidget, boolean showProfileNames, int backgroundColor,
                                      int activeProfileColor, int inactiveProfileColor) {
        RemoteViews root = new RemoteViews(context.getPackageName(), R.layout.notification);
        root.setInt(R.id.notification_root, "setBackgroundColor", backgroundColor);

        for (Profile profile : new ProfilesDataSource(context).getAllProfiles()) {
            // A profile is left out only when it is set not to show.
            if (Boolean.FALSE.equals(profile.getShowInNotification())) {
                continue;
            }
            int color = profile.isActive() ? activeProfileColor : inactiveProfileColor;
            RemoteViews button = new RemoteViews(context.getPackageName(), R.layout.notification_button);
            button.setImageViewResource(R.id.button_icon, IconProvider.getIconById(profile.getIconId()));
            button.setInt(R.id.button_icon, "setColorFilter", color);
            button.setTextViewText(R.id.button_name, profile.getName());
            button.setTextColor(R.id.button_name, color);
            button.setViewVisibility(R.id.button_name, showProfileNames ? View.VISIBLE : View.GONE);

            Intent intent = new Intent(context, ProfileButtonReceiver.class);
            intent.putExtra(ProfileButtonReceiver.EXTRA_PROFILE_ID, profile.getId());
            // The profile id as request code keeps one PendingIntent per button.
            button.setOnClickPendingIntent(R.id.button_root, PendingIntent.getBroadcast(context,
                    (int) profile.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
            root.addView(R.id.notification_root, button);
        }
        return root;
    }
}
