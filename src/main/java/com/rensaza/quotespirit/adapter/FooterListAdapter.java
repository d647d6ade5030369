/*
 * Base RecyclerView adapter for the paged lists, holding rows of T in one list where a row whose
 * idOf is -1 is drawn with the footer layout. Subclasses supply idOf, footer and bind. The base
 * class decides view types, picks the next-page cursor in getMinId, and keeps the list and the
 * RecyclerView notifications in step. onItemDismiss anchors its Snackbar to the parent recorded in
 * onCreateViewHolder, so it needs at least one view created first.
 */
package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;

import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

/**
 * The paged lists' adapter, shaped like MyRechargeAdapter: a footer row is an item whose id is -1, a swiped row
 * can be put back from the Snackbar, rows can be dragged.
 */
abstract class FooterListAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final int TYPE_NORMAL = 1;
    private final int TYPE_FOOTER = 2;
    private final List<T> mItems = new ArrayList<>();
    private final int itemLayout;
    /**
     * Returned by getMinId when no row has a positive id: 99999 for articles and 0 for invited
     * users.
     */
    private final int emptyMinId;
    protected final Context context;
    private View parentView;

    FooterListAdapter(Context context, int itemLayout, int emptyMinId) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.emptyMinId = emptyMinId;
    }

    abstract int idOf(T item);

    /** A new item with id -1. */
    abstract T footer();

    abstract void bind(View view, T item);

    /**
     * Appends unconditionally; hasFooter lets callers avoid adding a second footer row.
     */
    public void addFooter() {
        this.mItems.add(footer());
        notifyItemInserted(mItems.size() - 1);
    }

    public void addItem(int position, T item) {
        this.mItems.add(position, item);
        notifyItemInserted(position);
    }

    public void addItems(List<T> items) {
        this.mItems.addAll(items);
        // The range starts where the new rows begin: 5 existing rows plus 3 added gives start 5
        // and count 3.
        notifyItemRangeInserted(mItems.size() - items.size(), items.size());
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the id decides the layout, so any row with id -1 becomes a footer wherever it sits.
        return (idOf(mItems.get(position)) == -1) ? TYPE_FOOTER : TYPE_NORMAL;
    }

    /**
     * Smallest positive id; with none, the screen's first-page cursor.
     */
    public int getMinId() {
        int minId = Integer.MAX_VALUE;
        for (T item : mItems) {
            // Keeps the smallest positive id: ids 12, 7, -1 and 9 give 7, and the footer and
            // non-positive ids never count.
            minId = (idOf(item) > 0 && minId >= idOf(item)) ? idOf(item) : minId;
        }
        // With no positive id, including an empty list or a lone footer, the subclass's emptyMinId
        // becomes the cursor.
        return minId == Integer.MAX_VALUE ? emptyMinId : minId;
    }

    public boolean hasFooter() {
        for (T item : mItems) {
            if (idOf(item) == -1) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Footer rows get no animation and no binding; they show their layout as inflated.
        if (holder.getItemViewType() == TYPE_NORMAL) {
            // Replays the show animation every time a normal row is bound, including rebinds while
            // scrolling.
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_recycler_item_show));
            bind(holder.itemView, mItems.get(position));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept as the Snackbar anchor in onItemDismiss.
        this.parentView = parent;
        // All subclasses share the same footer layout; normal rows use the subclass's itemLayout.
        int layout = viewType == TYPE_NORMAL ? itemLayout : R.layout.item_recycler_footer;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onItemDismiss(final int position) {
        // The row is taken out of the list before notifying, and removed is kept for the undo
        // action.
        final T removed = mItems.remove(position);
        notifyItemRemoved(position);
        Snackbar.make(parentView,
                context.getString(R.string.item_swipe_dismissed),
                Snackbar.LENGTH_SHORT).setAction(context.getString(R.string.item_swipe_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo puts the row back at the index it was swiped from.
                addItem(position, removed);
            }
        }).show();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing and then inserting moves one row: moving from 1 to 3 on A,B,C,D gives A,C,D,B,
        // matching notifyItemMoved.
        mItems.add(toPosition, mItems.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Assumes the footer is last.
     */
    public void removeFooter() {
        if (hasFooter()) {
            // With 6 rows, index 5 is removed, and the new size 5 is then the notified position,
            // which is the old last index.
            this.mItems.remove(this.mItems.size() - 1);
            notifyItemRemoved(mItems.size());
        }
    }

    /**
     * Replaces all rows, footer included.
     */
    public void setItems(List<T> items) {
        this.mItems.clear();
        this.mItems.addAll(items);
        // Triggers a full rebind instead of per-row insert or remove animations.
        notifyDataSetChanged();
    }
}
