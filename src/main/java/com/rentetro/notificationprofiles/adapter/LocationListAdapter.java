/*
 * Binds each location row with its name and shows its centre and radius as details, with the icon
 * hidden.
 */
package com.rentetro.notificationprofiles.adapter;

import android.view.View;

import com.rentetro.notificationprofiles.dataProvider.LocationDataProvider;
import com.rentetro.notificationprofiles.model.Location;

import java.util.Locale;

public class LocationListAdapter extends SwipeableRecyclerViewAdapter {

    public LocationListAdapter(LocationDataProvider provider) {
        super(provider);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Location location = (Location) provider.getItem(position).getEntity();
        holder.icon.setVisibility(View.GONE);
        holder.name.setText(location.getName());
        // Locale.US keeps a dot as the decimal mark whatever the device language; for example,
        // 48.2, 16.37 and 250 show as "48.20000, 16.37000  (250 m)".
        holder.details.setText(String.format(Locale.US, "%.5f, %.5f  (%d m)",
                location.getLatitude(), location.getLongitude(), location.getRadius()));
    }
}
