package com.rentetro.notificationprofiles.dataProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a list screen, in the order shown, with the last removed one kept for Undo.
 */
public abstract class AbstractDataProvider {

    public static class Data {

        private final long id;
        private final Object entity;

        public Data(long id, Object entity) {
            this.id = id;
            this.entity = entity;
        }

        public long getId() {
            return id;
        }

        public Object getEntity() {
            return entity;
        }
    }

    protected final List<Data> items = new ArrayList<>();
    private Data removedItem;
    private int removedPosition = -1;

    public int getCount() {
        return items.size();
    }

    public Data getItem(int position) {
        return items.get(position);
    }

    public void removeItem(int position) {
        removedItem = items.remove(position);
        removedPosition = position;
    }

    public Data getRemovedItem() {
        return removedItem;
    }

    /**
     * Puts the last removed item back where it was.
     *
     * @return its position
     */
    public int undoLastRemoval() {
        items.add(removedPosition, removedItem);
        return removedPosition;
    }

    public void moveItem(int fromPosition, int toPosition) {
        items.add(toPosition, items.remove(fromPosition));
    }
}
