/*
 * A RecyclerView adapter over an AbstractDataProvider, with swiping from advrecyclerview. Row ids,
 * the row count and the entities all come from the provider; subclasses only bind the row views.
 * Clicks on a row's container and swipes both go to the EventListener, which decides whether a
 * swipe removes the row. On removal the provider changes and the view is notified first, and
 * onItemRemoved is called only after the slide animation ends.
 */
package com.rentetro.notificationprofiles.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.rentetro.notificationprofiles.R;
import com.rentetro.notificationprofiles.dataProvider.AbstractDataProvider;

/**
 * A list over a data provider whose rows can be clicked and swiped away to either side.
 */
public abstract class SwipeableRecyclerViewAdapter
        extends RecyclerView.Adapter<SwipeableRecyclerViewAdapter.ViewHolder>
        implements SwipeableItemAdapter<SwipeableRecyclerViewAdapter.ViewHolder> {

    /**
     * The screen's side of the list; it must be set before the first click or swipe reaches the
     * adapter.
     */
    public interface EventListener {
        boolean canRemoveItem(int position);

        void onItemRemoved(int position);

        /**
         * pinned is false for every call made from this class.
         */
        void onItemViewClicked(View v, int position, boolean pinned);
    }

    /**
     * Holds the views of one list_item row; the container is the part that slides during a swipe.
     */
    public static class ViewHolder extends AbstractDraggableSwipeableItemViewHolder {

        public final View container;
        public final ImageView icon;
        public final TextView name;
        public final TextView details;

        public ViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.container);
            icon = (ImageView) v.findViewById(R.id.icon);
            name = (TextView) v.findViewById(R.id.name);
            details = (TextView) v.findViewById(R.id.details);
        }

        @Override
        public View getSwipeableContainerView() {
            return container;
        }
    }

    /**
     * Subclasses read entities from this in onBindViewHolder.
     */
    protected final AbstractDataProvider provider;
    private EventListener eventListener;

    public SwipeableRecyclerViewAdapter(AbstractDataProvider provider) {
        this.provider = provider;
        // The swipe and drag managers need stable ids.
        setHasStableIds(true);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public long getItemId(int position) {
        // Each row's id is the provider item's own id, so an id stays with its item when rows move
        // or are removed.
        return provider.getItem(position).getId();
    }

    @Override
    public int getItemCount() {
        return provider.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false));
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, so it reflects moves
                // and removals made since the row was bound.
                eventListener.onItemViewClicked(v, holder.getAdapterPosition(), false);
            }
        });
        return holder;
    }

    @Override
    public int onGetSwipeReactionType(ViewHolder holder, int position, int x, int y) {
        // Any row can be swiped left or right; onSwipeItem decides whether the swipe removes it.
        return SwipeableItemConstants.REACTION_CAN_SWIPE_BOTH_H;
    }

    @Override
    public void onSwipeItemStarted(ViewHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(ViewHolder holder, final int position, int result) {
        // A swipe to either side removes the row, but only when the listener allows it for that
        // position.
        if ((result == SwipeableItemConstants.RESULT_SWIPED_LEFT || result == SwipeableItemConstants.RESULT_SWIPED_RIGHT)
                && eventListener.canRemoveItem(position)) {
            return new SwipeResultActionRemoveItem() {
                @Override
                protected void onPerformAction() {
                    // The provider keeps the removed item and this position, so undoLastRemoval
                    // can put it back in the same place.
                    provider.removeItem(position);
                    notifyItemRemoved(position);
                }

                @Override
                protected void onSlideAnimationEnd() {
                    // The listener learns of the removal only after the row has slid out, by which
                    // point the provider has already dropped the item.
                    eventListener.onItemRemoved(position);
                }
            };
        }
        // The row slides back to where it was.
        return new SwipeResultActionDefault();
    }
}
