/*
 * Adds drag-to-reorder to the swipeable list. Any row may start a drag and may be dropped at any
 * position. Each move reorders the provider first and then tells the listener, which must be set
 * before the first drag.
 */
package com.rentetro.notificationprofiles.adapter;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.rentetro.notificationprofiles.dataProvider.AbstractDataProvider;

/**
 * A swipeable list whose rows can also be dragged to another place after a long press.
 */
public abstract class DraggableSwipeableRecyclerViewAdapter extends SwipeableRecyclerViewAdapter
        implements DraggableItemAdapter<SwipeableRecyclerViewAdapter.ViewHolder> {

    public interface DraggableEventListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    private DraggableEventListener draggableEventListener;

    public DraggableSwipeableRecyclerViewAdapter(AbstractDataProvider provider) {
        super(provider);
    }

    public void setDraggableEventListener(DraggableEventListener draggableEventListener) {
        this.draggableEventListener = draggableEventListener;
    }

    @Override
    public boolean onCheckCanStartDrag(ViewHolder holder, int position, int x, int y) {
        return true;
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(ViewHolder holder, int position) {
        // Null sets no range, so a drag can cover the whole list.
        return null;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // The provider moves first, so the listener already sees the new order; for example,
        // moving 0 to 2 in [A, B, C] gives [B, C, A].
        provider.moveItem(fromPosition, toPosition);
        draggableEventListener.onItemMoved(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }
}
