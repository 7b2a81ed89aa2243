/*
 * An abstract RecyclerView adapter backed by an in-memory list: subclasses supply the view holders
 * and binding, while the methods here replace, add, remove, move and clear items and send the
 * matching change notification after each edit. Item ids are simply the positions.
 */
package com.valreVel.widget;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public List items = new ArrayList<T>();

    /**
     * Copies the given elements into the adapter's own list; a null argument leaves the list
     * empty.
     */
    public void setItems(List items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void setItemsArray(T[] itemsArray) {
        this.items.clear();
        if (itemsArray != null) {
            for (T item : itemsArray) {
                this.items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    public List getItems() {
        return items;
    }

    public T getItem(int position) {
        return (T) items.get(position);
    }

    public int indexOfItem(T item) {
        return items.indexOf(item);
    }

    public void addItem(T item) {
        items.add(item);
        // The new item is last, so its position is the count after adding minus one.
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeItem(T item) {
        int pos = indexOfItem(item);
        if (pos >= 0) {
            // Removes the first equal element, which is at the index indexOf just returned.
            items.remove(item);
            notifyItemRemoved(pos);
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        int itemCount = items.size();
        if (fromPosition < 0 || fromPosition > itemCount) {
            throw new ArrayIndexOutOfBoundsException(fromPosition);
        }
        if (toPosition < 0 || toPosition > itemCount) {
            throw new ArrayIndexOutOfBoundsException(toPosition);
        }
        // The insert index refers to the list after removal: moving 0 to 2 in [a, b, c] gives [b,
        // c, a].
        items.add(toPosition, items.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public void clearItems() {
        // The count is taken before clearing so the removal notification covers all the old rows.
        int count = getItemCount();
        items.clear();
        notifyItemRangeRemoved(0, count);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // Because ids equal positions, an item's id changes whenever it moves.
        return position;
    }
}
