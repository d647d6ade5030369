/*
 * Connects RecyclerView's drag and swipe gestures to an ItemTouchHelperAdapter. ItemTouchHelper
 * first asks getMovementFlags which directions are allowed. It then reports each drag step to
 * onMove and each finished swipe to onSwiped, and both pass adapter positions on. The adapter
 * alone changes the data and notifies the list.
 */
package com.rensaza.quotespirit.view;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int drag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // Grids can also be reordered sideways.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            drag |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        return makeMovementFlags(drag, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The boolean from onItemMove tells ItemTouchHelper whether the item really moved; either
        // position can be NO_POSITION (-1) while a layout is pending.
        return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The direction is ignored, so a swipe to the left and a swipe to the right both dismiss
        // the item.
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
