package com.rentetro.notificationprofiles.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.adapter.SwipeableRecyclerViewAdapter;
import com.rentetro.notificationprofiles.dataProvider.AbstractDataProvider;

/**
 * A list whose rows are swiped away, with a Snackbar to undo the removal. The subclass's layout
 * holds the RecyclerView recycler_view.
 */
public abstract class SwipeableListFragment extends Fragment implements SwipeableRecyclerViewAdapter.EventListener {

    protected RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewSwipeManager swipeManager;
    private RecyclerView recyclerView;

    public abstract AbstractDataProvider getDataProvider();

    public abstract SwipeableRecyclerViewAdapter getRecyclerViewAdapter();

    protected abstract String getDeleteText();

    public abstract void onItemPinned(int position);

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // A view made again for the same fragment gets a new manager; the old one lets go first.
        if (swipeManager != null) {
            swipeManager.release();
        }
        swipeManager = new RecyclerViewSwipeManager();
        getRecyclerViewAdapter().setEventListener(this);
        createWrappedRecyclerViewAdapter();
        recyclerView.setAdapter(mWrappedAdapter);
        onRecyclerViewAttach(recyclerView);
    }

    protected void createWrappedRecyclerViewAdapter() {
        mWrappedAdapter = swipeManager.createWrappedAdapter(getRecyclerViewAdapter());
    }

    protected void onRecyclerViewAttach(RecyclerView recyclerView) {
        swipeManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (swipeManager != null) {
            swipeManager.release();
            swipeManager = null;
        }
        WrapperAdapterUtils.releaseAll(mWrappedAdapter);
        mWrappedAdapter = null;
    }

    /**
     * Tells that the row was removed and offers to undo it.
     */
    @Override
    public void onItemRemoved(final int position) {
        Snackbar.make(getView(), getDeleteText(), Snackbar.LENGTH_LONG)
                .setAction(R.string.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteUndo(position);
                    }
                })
                .show();
    }

    /**
     * Shows the item that the subclass put back at the given position.
     */
    public void onDeleteUndo(int position) {
        getRecyclerViewAdapter().notifyItemInserted(position);
        recyclerView.scrollToPosition(position);
    }
}
