/*
 * Shows recharge records (Paycenter) as animated cards in a RecyclerView, using the same footer
 * scheme: an entry whose id is -1 is drawn with the footer layout. Each card shows username, trade
 * number, creation value, price with a currency suffix, and a filled or outline bookmark icon
 * chosen by whether finish is null. Swipe and drag gestures from ItemTouchHelperAdapter remove or
 * reorder the backing list, and each removal offers an undo Snackbar.
 */
package com.rensaza.quotespirit.adapter;

import android.content.Context;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensaza.quotespirit.view.stack.ItemTouchHelperAdapter;

import java.util.ArrayList;
import java.util.List;

import net800t.paycenter.Paycenter;

import quotespirit.net800t.com.quotespirit.R;

/**
 * item的主要内容修改这里
 */
public class MyRechargeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

    //模拟分为两种viewType
    private final int TYPE_NORMAL = 1;
    private final int TYPE_FOOTER = 2;
    private final String FOOTER = "footer";
    private int color = 0;
    //这里type为id
    private List<Paycenter> mItems;
    private Context context;
    /**
     * Set in onCreateViewHolder and used as the anchor for the undo Snackbar, so a view holder
     * must exist before onItemDismiss runs.
     */
    private View parentView;


    public MyRechargeAdapter(Context context) {
        this.context = context;
        this.mItems = new ArrayList<>();
    }


    /**
     * Appends a sentinel record with id -1; getItemViewType turns it into the footer, and each
     * call adds another one.
     */
    public void addFooter() {

        Paycenter pc = new Paycenter();
        pc.setId(-1);

        this.mItems.add(pc);
        notifyItemInserted(mItems.size() - 1);
    }

    public void addItem(int position, Paycenter pc) {


        this.mItems.add(position, pc);

        notifyItemInserted(position);
    }

    /**
     * With 4 entries and 2 new ones the size becomes 6, so positions 4 and 5 are reported as
     * inserted after a footer, if one exists.
     */
    public void addItems(List<Paycenter> items) {

        this.mItems.addAll(items);
        notifyItemRangeInserted(mItems.size() - items.size(), items.size());
    }

    @Override

    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only id -1 selects the footer layout; every other id is a normal card.
        return (mItems.get(position).getId() == -1) ? TYPE_FOOTER : TYPE_NORMAL;
    }

    /**
     * Returns the smallest positive id, or 999999999 when no entry has one. For ids 40, 35 and -1
     * the result is 35.
     */
    public int getMinId() {
        int minId = 999999999;
        for (Paycenter pc : mItems) {
            minId = (pc.getId() > 0 && minId >= pc.getId()) ? pc.getId() : minId;
        }
        return minId;
    }

    /**
     * True if any entry has id -1, at any position.
     */
    public boolean hasFooter() {
        for (Paycenter pc : mItems) {
            if (pc.getId() == -1) return true;
        }
        return false;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Footer holders are left unbound.
        if (holder instanceof RecyclerViewHolder) {
            RecyclerViewHolder viewHolder = (RecyclerViewHolder) holder;
            Animation anim = AnimationUtils.loadAnimation(context, R.anim.anim_recycler_item_show);
            viewHolder.mView.startAnimation(anim);

            Paycenter pc = this.mItems.get(position);


            viewHolder.tv_recycler_item_1.setText(pc.getUsername());
            viewHolder.tv_recycler_item_2.setText(pc.getTradeno());
            viewHolder.tv_recycler_item_3.setText(pc.getCreated());
            // Price is concatenated as text with the suffix, so a price of 30 is shown as "30"
            // followed by the suffix.
            viewHolder.money.setText(pc.getPrice() + "元");
            // A null finish gives the outline bookmark; any non-null value gives the filled one.
            viewHolder.status.setImageResource((pc.getFinish()==null)?R.drawable.ic_bookmark_border_black_24dp:R.drawable.ic_bookmark_black_24dp);

            viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    

                }


            });





        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Saved for onItemDismiss; each call overwrites it with the current parent.
        this.parentView = parent;
        RecyclerView.ViewHolder viewHolder;
        if (viewType == TYPE_NORMAL) {
            //这里加载的是我们自定义的item布局文件
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.myrechargeitem, parent, false);
            viewHolder = new RecyclerViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_footer, parent, false);
            viewHolder = new FooterViewHolder(v);
        }

        return viewHolder;
    }

    /**
     * Keeps the removed record so the undo action can put it back at the same index through
     * addItem.
     */
    @Override
    public void onItemDismiss(final int position) {
        final Paycenter removed = mItems.remove(position);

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
        // Moves the entry, as notifyItemMoved reports it, and always accepts the move.
        mItems.add(toPosition, mItems.remove(fromPosition));

        notifyItemMoved(fromPosition, toPosition);

        return true;
    }

    /**
     * Removes the last entry whenever any footer exists, so the footer must be the last entry; the
     * notified index is the old last index, equal to the new size.
     */
    public void removeFooter() {

        if (hasFooter()) {
            this.mItems.remove(this.mItems.size() - 1);

            notifyItemRemoved(mItems.size());
        }

    }

    public void setColor(int color) {
        this.color = color;
        notifyDataSetChanged();
    }

    /**
     * Clears the list and copies in the given records, then rebinds every row.
     */
    public void setItems(List<Paycenter> items) {
        this.mItems.clear();
        this.mItems.addAll(items);
        notifyDataSetChanged();
    }


    private class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progress_bar_load_more;

        private FooterViewHolder(View itemView) {
            super(itemView);

            progress_bar_load_more = (ProgressBar) itemView.findViewById(R.id.progress_bar_load_more);

        }
    }


    private class RecyclerViewHolder extends RecyclerView.ViewHolder {
        private View mView;


        private TextView tv_recycler_item_1;
        private TextView tv_recycler_item_2;
        private TextView tv_recycler_item_3;
        private ImageView status;
        private TextView money;


        private RecyclerViewHolder(View itemView) {
            super(itemView);

            mView = itemView;

            tv_recycler_item_1 = (TextView) mView.findViewById(R.id.tv_recycler_item_1);
            tv_recycler_item_2 = (TextView) mView.findViewById(R.id.tv_recycler_item_2);
            tv_recycler_item_3 = (TextView) mView.findViewById(R.id.tv_recycler_item_3);
            money = (TextView) mView.findViewById(R.id.money);
            status = (ImageView)mView.findViewById(R.id.status);


        }
    }


}
