/*
 * Holds profiles as list items keyed by their database id; setProfiles replaces the whole list.
 */
package com.rentetro.notificationprofiles.dataProvider;

import com.rentetro.notificationprofiles.model.Profile;

import java.util.List;

public class ProfileDataProvider extends AbstractDataProvider {

    public ProfileDataProvider(List<Profile> profiles) {
        setProfiles(profiles);
    }

    public void setProfiles(List<Profile> profiles) {
        // The list is cleared first, so a reload does not add to the old items.
        items.clear();
        for (Profile profile : profiles) {
            items.add(new Data(profile.getId(), profile));
        }
    }
}
