/*
 * A base ItemTouchHelper callback whose drag and swipe directions pass straight to SimpleCallback.
 * Subclasses still supply onMove and onSwiped, which SimpleCallback leaves abstract.
 */
package com.valreVel.widget;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onItemSelected when the action state leaves idle, and onItemClear in clearView, for holders
 * implementing ItemTouchHelperViewHolder.
 */
public abstract class ItemTouchHelperSimpleCallback extends ItemTouchHelper.SimpleCallback {
    public ItemTouchHelperSimpleCallback(int dragDirs, int swipeDirs) {
        super(dragDirs, swipeDirs);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The holder is told before super runs. The instanceof check below also rejects null
        // holders.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof ItemTouchHelperViewHolder) {
                ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
                itemViewHolder.onItemSelected();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // super runs first, so onItemClear is called after the library's own cleanup of the item
        // view.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ItemTouchHelperViewHolder itemViewHolder = (ItemTouchHelperViewHolder) viewHolder;
            itemViewHolder.onItemClear();
        }
    }
}
