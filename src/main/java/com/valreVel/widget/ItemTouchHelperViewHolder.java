package com.valreVel.widget;

/**
 * Implemented by view holders that react to being picked up and released through
 * ItemTouchHelperSimpleCallback.
 */
public interface ItemTouchHelperViewHolder {
    /**
     * Callback when an item has been selected.
     */
    void onItemSelected();

    /**
     * Callback when the selection is released.
     */
    void onItemClear();
}
