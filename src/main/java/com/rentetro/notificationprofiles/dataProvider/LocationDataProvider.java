/*
 * Holds locations as list items keyed by their database id, in the given order, and lets an edited
 * location replace its old item in place.
 */
package com.rentetro.notificationprofiles.dataProvider;

import com.rentetro.notificationprofiles.model.Location;

import java.util.List;

public class LocationDataProvider extends AbstractDataProvider {

    public LocationDataProvider(List<Location> locations) {
        for (Location location : locations) {
            addEntity(location);
        }
    }

    public void addEntity(Location location) {
        items.add(new Data(location.getId(), location));
    }

    /**
     * Replaces the item with the same id.
     *
     * @return its position, -1 when there is none
     */
    public int updateEntity(Location location) {
        for (int i = 0; i < items.size(); i++) {
            // Items are matched by id, not by object, so a freshly loaded copy of a location
            // replaces the one on screen; -1 tells the caller there was no row to refresh.
            if (items.get(i).getId() == location.getId()) {
                items.set(i, new Data(location.getId(), location));
                return i;
            }
        }
        return -1;
    }
}
