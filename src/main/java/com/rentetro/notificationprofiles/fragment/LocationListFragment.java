/*
 * Lists saved locations, with swipe to delete, undo, and a map screen for adding or editing.
 * Adding uses request code 1 and editing uses code 2. On RESULT_OK, the id extra from the map
 * screen is read back from ProfilesDataSource and appended to or updated in the
 * LocationDataProvider, and the adapter is notified at that position. A swipe deletes the row from
 * the database at once and keeps the entity in pendingDeleteLocation so that undo can write it
 * back.
 */
package com.rentetro.notificationprofiles.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentetro.notificationprofiles.LocationMapActivity;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.Utils;
import com.rentetro.notificationprofiles.adapter.LocationListAdapter;
import com.rentetro.notificationprofiles.adapter.SwipeableRecyclerViewAdapter;
import com.rentetro.notificationprofiles.dataProvider.AbstractDataProvider;
import com.rentetro.notificationprofiles.dataProvider.LocationDataProvider;
import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.model.Location;

import java.util.List;

public class LocationListFragment extends SwipeableListFragment {

    private LocationListAdapter locationAdapter;
    private LocationDataProvider dataProvider;
    private ProfilesDataSource dataSource;
    private Location pendingDeleteLocation;

    @Override
    public boolean canRemoveItem(int position) {

        // A location that any rule still uses cannot be swiped away; an alert is shown and
        // returning false keeps the item.
        long id = dataProvider.getItem(position).getId();
        if (dataSource.getRuleCountByLocation(id) > 0) {
            Utils.showAlert(getActivity(), getActivity().getString(R.string.cannot_delete_location_used_by_rule));
            return false;
        }

        return true;
    }

    @Override
    public AbstractDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    protected String getDeleteText() {
        return getString(R.string.location_deleted);
    }

    @Override
    public SwipeableRecyclerViewAdapter getRecyclerViewAdapter() {
        return locationAdapter;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            // A missing id extra gives -1, which is then passed to getLocation.
            long locationId = data.getLongExtra("id", -1);
            Location location = dataSource.getLocation(locationId);
            if (requestCode == 1) {
                dataProvider.addEntity(location);
                // New locations go at the end. For example, with three items the count becomes 4
                // and position 3 is reported as inserted.
                locationAdapter.notifyItemInserted(dataProvider.getCount() - 1);
            } else if (requestCode == 2) {
                // updateEntity returns the position of the changed location, and that row is the
                // one redrawn.
                int pos = dataProvider.updateEntity(location);
                locationAdapter.notifyItemChanged(pos);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_location_list, container, false);
    }

    @Override
    public void onDeleteUndo(int position) {
        // Re-insert deleted location
        long id = dataSource.createLocation(pendingDeleteLocation);

        // Undo writes a new row, so the location comes back under the id returned by
        // createLocation rather than its old id. It is read back so the provider holds that new
        // id.
        pendingDeleteLocation = dataSource.getLocation(id);
        dataProvider.addEntity(pendingDeleteLocation);
        // Cleared once the location is restored; onItemRemoved sets it again on the next delete.
        pendingDeleteLocation = null;

        // The restored location is appended at the end of the list
        super.onDeleteUndo(dataProvider.getCount() - 1);
    }

    @Override
    public void onItemPinned(int position) {
        //do nothing
    }

    @Override
    public void onItemRemoved(int position) {
        // The entity is taken from the provider's removed item and deleted from the database
        // before super.onItemRemoved runs. From then on, this copy is all that undo has to
        // restore.
        pendingDeleteLocation = ((Location) dataProvider.getRemovedItem().getEntity());
        dataSource.deleteLocation(pendingDeleteLocation.getId());
        super.onItemRemoved(position);
    }

    @Override
    public void onItemViewClicked(View v, int position, boolean pinned) {

        long id = getDataProvider().getItem(position).getId();
        Intent i = new Intent(getActivity(), LocationMapActivity.class);
        i.putExtra("id", id);
        // Code 2 makes onActivityResult update the existing row instead of appending a new one.
        startActivityForResult(i, 2);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The data source, provider, adapter and add button are set up before super.onViewCreated,
        // so getDataProvider and getRecyclerViewAdapter return them from that point on.
        dataSource = new ProfilesDataSource(getActivity().getApplicationContext());
        List<Location> locations = dataSource.getAllLocations();

        dataProvider = new LocationDataProvider(locations);

        locationAdapter = new LocationListAdapter(dataProvider);

        FloatingActionButton fabAdd = (FloatingActionButton) view.findViewById(R.id.button_new_location);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), LocationMapActivity.class);
                startActivityForResult(i, 1);
            }
        });

        super.onViewCreated(view, savedInstanceState);
    }
}
