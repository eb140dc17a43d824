/*
 * Binds each profile row with its name and its icon, tinted by whether the profile is active, and
 * hides the details line. Dragging comes from the parent class.
 */
package com.rentetro.notificationprofiles.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.rentetro.notificationprofiles.IconProvider;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.dataProvider.ProfileDataProvider;
import com.rentetro.notificationprofiles.model.Profile;

public class ProfileListAdapter extends DraggableSwipeableRecyclerViewAdapter {

    public ProfileListAdapter(ProfileDataProvider provider) {
        super(provider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Profile profile = (Profile) provider.getItem(position).getEntity();
        // The active and inactive colours come from resources and here tint only the icon, not the
        // name.
        int color = ContextCompat.getColor(holder.itemView.getContext(), profile.isActive()
                ? R.color.color_default_active_profile : R.color.color_default_inactive_profile);
        holder.icon.setImageResource(IconProvider.getIconById(profile.getIconId()));
        holder.icon.setColorFilter(color);
        holder.name.setText(profile.getName());
        holder.details.setVisibility(View.GONE);
    }
}
