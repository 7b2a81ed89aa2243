package com.valreVel.widget;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told when the user starts dragging an item, so that its ItemTouchHelper can pick it up.
 */
public interface OnStartDragListener {
    /**
     * Called when a view is requesting a start of a drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
