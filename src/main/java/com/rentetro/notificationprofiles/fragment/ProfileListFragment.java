/*
 * Shows the stored profiles as a list whose rows can be dragged, swiped away or tapped.
 * onViewCreated loads every profile from ProfilesDataSource into a ProfileDataProvider, which
 * backs the ProfileListAdapter. The base classes call back into this fragment when a row moves, is
 * removed or is put back, and each callback writes the change to the database. Between onStart and
 * onStop, a broadcast receiver reloads the whole list from the database each time the active
 * profile changes.
 */
package com.rentetro.notificationprofiles.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.adapter.ProfileListAdapter;
import com.rentetro.notificationprofiles.adapter.SwipeableRecyclerViewAdapter;
import com.rentetro.notificationprofiles.dataProvider.AbstractDataProvider;
import com.rentetro.notificationprofiles.dataProvider.ProfileDataProvider;
import com.rentetro.notificationprofiles.database.ProfilesDataSource;
import com.rentetro.notificationprofiles.model.Profile;
import com.rentetro.notificationprofiles.service.ProfileService;

/**
 * The profiles in their order; a tap switches one through ProfileService.
 */
public class ProfileListFragment extends DraggableSwipeableListFragment {

    private ProfileListAdapter profileAdapter;
    private ProfileDataProvider dataProvider;
    private ProfilesDataSource dataSource;

    // ProfileService tells of every change of the active profile.
    private final BroadcastReceiver profileChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The whole list is reloaded rather than a single row, so that every row's active flag
            // matches the database again.
            dataProvider.setProfiles(dataSource.getAllProfiles());
            profileAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public boolean canRemoveItem(int position) {
        // Every profile can be swiped away, including the active one.
        return true;
    }

    @Override
    public AbstractDataProvider getDataProvider() {
        return dataProvider;
    }

    @Override
    protected String getDeleteText() {
        // The base class puts this text in the Snackbar that offers undo.
        return getString(R.string.profile_deleted);
    }

    @Override
    public SwipeableRecyclerViewAdapter getRecyclerViewAdapter() {
        return profileAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // These three must be built before super.onViewCreated. That call reads
        // getRecyclerViewAdapter() to set this fragment as the event listener and to wrap the
        // adapter, so with the order reversed it would get null.
        dataSource = new ProfilesDataSource(getActivity().getApplicationContext());
        dataProvider = new ProfileDataProvider(dataSource.getAllProfiles());
        profileAdapter = new ProfileListAdapter(dataProvider);
        // Drag events reach onItemMoved below.
        profileAdapter.setDraggableEventListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only while the fragment is started, so broadcasts sent while
        // it is stopped are missed. The next reload happens only when another broadcast arrives.
        getActivity().registerReceiver(profileChangeReceiver,
                new IntentFilter("com.rentetro.notificationprofiles.ACTION_NOTIFY_ACTIVE_PROFILE_CHANGED"));
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(profileChangeReceiver);
        super.onStop();
    }

    /**
     * Both positions are ignored, because the provider already holds the new order and every row
     * is renumbered from it. For example, orders 1, 4, 7 become 1, 2, 3 after any move.
     */
    @Override
    public void onItemMoved(int fromPosition, int toPosition) {
        // The stored numbers may have gaps left by deleted profiles, so every row gets its position.
        for (int i = 0; i < dataProvider.getCount(); i++) {
            ((Profile) dataProvider.getItem(i).getEntity()).setOrder(i + 1);
            // Each row is written separately, so a drag over n profiles makes n updates.
            dataSource.updateProfileOrder(dataProvider.getItem(i).getId(), i + 1);
        }
    }

    @Override
    public void onItemRemoved(int position) {
        // The provider has already taken the row out, so its id comes from getRemovedItem rather
        // than from position.
        dataSource.deleteProfile(dataProvider.getRemovedItem().getId());
        super.onItemRemoved(position);
    }

    @Override
    public void onDeleteUndo(int position) {
        // The profile comes back with its id and order, at the place it was removed from.
        dataSource.createProfile((Profile) dataProvider.getRemovedItem().getEntity());
        // The removed item is read before undoLastRemoval is called. The position given to super
        // is the one undoLastRemoval returns, not the position parameter.
        super.onDeleteUndo(dataProvider.undoLastRemoval());
    }

    @Override
    public void onItemPinned(int position) {
        //do nothing
    }

    @Override
    public void onItemViewClicked(View v, int position, boolean pinned) {
        // Only the row's database id goes to the service, and the list is not changed here.
        ProfileService.startActionToggleOrActivateProfile(getContext(), dataProvider.getItem(position).getId());
    }
}
