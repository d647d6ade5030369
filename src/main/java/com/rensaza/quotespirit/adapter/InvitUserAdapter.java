package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.mina.User;
import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

public class InvitUserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final int TYPE_NORMAL = 1;
    /**
     * Rows whose User id is -1 use this type and the footer layout.
     */
    private final int TYPE_FOOTER = 2;
    private List<User> mItems;
    private Context context;
    private View parentView;

    public InvitUserAdapter(Context context) {
        this.context = context;
        this.mItems = new ArrayList<>();
    }

    public void addFooter() {
        User footer = new User();
        footer.setId(-1);
        this.mItems.add(footer);
        notifyItemInserted(mItems.size() - 1);
    }

    public void addItem(int position, User user) {
        this.mItems.add(position, user);
        notifyItemInserted(position);
    }

    public void addItems(List<User> items) {
        this.mItems.addAll(items);
        notifyItemInserted(mItems.size() - 1);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (mItems.get(position).getId() == -1) ? TYPE_FOOTER : TYPE_NORMAL;
    }

    /**
     * Smallest positive id; with none, 0 (the first-page cursor).
     */
    public int getMinId() {
        int minId = 0;
        for (User u : mItems) {
            minId = (u.getId() > 0 && (minId == 0 || minId >= u.getId())) ? u.getId() : minId;
        }
        return minId;
    }

    public boolean hasFooter() {
        for (User u : mItems) {
            if (u.getId() == -1) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecyclerViewHolder) {
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
            viewHolder.mView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_recycler_item_show));
            User user = this.mItems.get(position);
            viewHolder.username.setText(user.getUsername());
            viewHolder.created.setText(user.getCreated());
            viewHolder.invitation.setText(user.getInvitation());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept as the Snackbar anchor in onItemDismiss.
        this.parentView = parent;
        if (viewType == TYPE_NORMAL) {
            return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.invituser_item, parent, false));
        }
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_footer, parent, false)) {
        };
    }

    @Override
    public void onItemDismiss(final int position) {
        final User removed = mItems.remove(position);
        notifyItemRemoved(position);
        Snackbar.make(parentView,
                context.getString(R.string.item_swipe_dismissed),
                Snackbar.LENGTH_SHORT).setAction(context.getString(R.string.item_swipe_undo), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addItem(position, removed);
            }
        }).show();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        Collections.swap(mItems, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * Assumes the footer is last.
     */
    public void removeFooter() {
        if (hasFooter()) {
            this.mItems.remove(this.mItems.size() - 1);
            notifyItemRemoved(mItems.size());
        }
    }

    /**
     * Replaces all rows, footer included.
     */
    public void setItems(List<User> items) {
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private TextView username;
        private TextView created;
        private TextView invitation;

        private RecyclerViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            username = (TextView) mView.findViewById(R.id.invituser_username);
            created = (TextView) mView.findViewById(R.id.invituser_created);
            invitation = (TextView) mView.findViewById(R.id.invituser_invitation);
        }
    }
}
