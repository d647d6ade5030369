/*
 * Callbacks that the touch helper calls with adapter positions to reorder or remove items.
 */
package com.rensaza.quotespirit.view.stack;

public interface ItemTouchHelperAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
