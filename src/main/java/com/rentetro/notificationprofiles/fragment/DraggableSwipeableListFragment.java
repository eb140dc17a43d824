/*
 * Adds long-press drag reordering to the swipeable list fragment. A new
 * RecyclerViewDragDropManager is made for each view before the parent sets up, wraps the parent's
 * adapter and is attached to the recycler view. The manager is released in onDestroy, and also
 * before it is replaced when the view is made again.
 */
package com.rentetro.notificationprofiles.fragment;

import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.adapter.DraggableSwipeableRecyclerViewAdapter;

public abstract class DraggableSwipeableListFragment extends SwipeableListFragment
        implements DraggableSwipeableRecyclerViewAdapter.DraggableEventListener {

    private RecyclerViewDragDropManager dragDropManager;

    @Override
    protected void createWrappedRecyclerViewAdapter() {
        super.createWrappedRecyclerViewAdapter();
        // The drag wrapper goes around the adapter that the parent has already wrapped, so it
        // becomes the outermost layer of mWrappedAdapter.
        mWrappedAdapter = dragDropManager.createWrappedAdapter(mWrappedAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dragDropManager != null) {
            dragDropManager.release();
            // Nulling it lets the null checks here and in onViewCreated skip a manager that is
            // already released.
            dragDropManager = null;
        }
    }

    @Override
    protected void onRecyclerViewAttach(RecyclerView recyclerView) {
        super.onRecyclerViewAttach(recyclerView);
        dragDropManager.attachRecyclerView(recyclerView);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // This must be set before super.onViewCreated, because createWrappedRecyclerViewAdapter
        // and onRecyclerViewAttach use dragDropManager without a null check. A view made again for
        // the same fragment gets a new manager, so the old one lets go of the old view first.
        if (dragDropManager != null) {
            dragDropManager.release();
        }
        dragDropManager = new RecyclerViewDragDropManager();
        // Dragging starts only on a long press, not as soon as an item is moved.
        dragDropManager.setInitiateOnLongPress(true);
        dragDropManager.setInitiateOnMove(false);
        dragDropManager.setDraggingItemShadowDrawable(
                (NinePatchDrawable) ContextCompat.getDrawable(getContext(), R.drawable.material_shadow_z3_9));

        super.onViewCreated(view, savedInstanceState);
    }
}
