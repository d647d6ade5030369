/*
 * ViewPager adapter that inflates one card page per added IntPair, filling the title and text
 * views from the pair's first and second values. Each page is its own View: it is added to the
 * container on instantiate and removed on destroy. The first inflated card's elevation is recorded
 * for getBaseElevation.
 */
package com.rensaza.quotespirit.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rensaza.quotespirit.view.IntPair;

import java.util.ArrayList;
import java.util.List;

import quotespirit.net800t.com.quotespirit.R;

public class CardPagerAdapter extends PagerAdapter {
    private final List<IntPair> items = new ArrayList<>();
    /**
     * Stays 0 until instantiateItem has run once.
     */
    private float baseElevation;

    /**
     * Doesn't notify the pager, so items added after the adapter is attached need
     * notifyDataSetChanged from the caller.
     */
    public void addCardItem(IntPair item) {
        items.add(item);
    }

    /**
     * The card elevation from the layout, known once a page has been made.
     */
    public float getBaseElevation() {
        return baseElevation;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is its View, so an identity comparison is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(container.getContext()).inflate(R.layout.card_pager_item, container, false);
        IntPair item = items.get(position);
        ((TextView) page.findViewById(R.id.card_title)).setText(item.getFirst());
        ((TextView) page.findViewById(R.id.card_text)).setText(item.getSecond());
        // Read only while still 0, so the first page created sets it.
        if (baseElevation == 0) {
            baseElevation = ((CardView) page.findViewById(R.id.card)).getCardElevation();
        }
        // The pager expects the page added to the container here and removed again in destroyItem.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
