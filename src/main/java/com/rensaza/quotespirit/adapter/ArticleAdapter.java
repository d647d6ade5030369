package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.android.mina.Article;
import com.rensaza.quotespirit.qsint.menuactions.OfficialAction;
import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

public class ArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    private final int TYPE_NORMAL = 1;
    /**
     * Rows whose Article id is -1 use this type and the footer layout.
     */
    private final int TYPE_FOOTER = 2;
    private List<Article> mItems;
    private Context context;
    private View parentView;

    public ArticleAdapter(Context context) {
        this.context = context;
        this.mItems = new ArrayList<>();
    }

    public void addFooter() {
        Article footer = new Article();
        footer.setId(-1);
        this.mItems.add(footer);
        notifyItemInserted(mItems.size() - 1);
    }

    public void addItem(int position, Article article) {
        this.mItems.add(position, article);
        notifyItemInserted(position);
    }

    public void addItems(List<Article> items) {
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
     * Smallest positive id; with none, 99999 (the first-page cursor).
     */
    public int getMinId() {
        int minId = 99999;
        for (Article a : mItems) {
            minId = (a.getId() > 0 && minId >= a.getId()) ? a.getId() : minId;
        }
        return minId;
    }

    public boolean hasFooter() {
        for (Article a : mItems) {
            if (a.getId() == -1) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RecyclerViewHolder) {
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
            viewHolder.mView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.anim_recycler_item_show));
            final Article article = this.mItems.get(position);
            viewHolder.title.setText(article.getTitle());
            viewHolder.desc.setText(article.getDesc());
            viewHolder.created.setText(article.getCreated());
            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, OfficialAction.class);
                    intent.putExtra("title", article.getTitle());
                    intent.putExtra("actionurl", article.getUrl());
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept as the Snackbar anchor in onItemDismiss.
        this.parentView = parent;
        if (viewType == TYPE_NORMAL) {
            return new RecyclerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.article_item, parent, false));
        }
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_footer, parent, false)) {
        };
    }

    @Override
    public void onItemDismiss(final int position) {
        final Article removed = mItems.remove(position);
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
    public void setItems(List<Article> items) {
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }

    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private TextView title;
        private TextView desc;
        private TextView created;

        private RecyclerViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            title = (TextView) mView.findViewById(R.id.article_title);
            desc = (TextView) mView.findViewById(R.id.article_desc);
            created = (TextView) mView.findViewById(R.id.article_created);
        }
    }
}
