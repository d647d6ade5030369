/*
 * Page transformer for a card ViewPager. ViewPager calls transformPage for each visible page on
 * every scroll step. Each call raises the elevation of the card nearest the centre, scaled from
 * the adapter's base value. Enlarging that card as well stays off until enableScaling(true) is
 * called.
 */
package com.rensaza.quotespirit.view;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.View;

import com.rensaza.quotespirit.adapter.CardPagerAdapter;

import quotespirit.net800t.com.quotespirit.R;

public class ShadowTransformer implements ViewPager.PageTransformer {
    private final ViewPager viewPager;
    private final CardPagerAdapter adapter;
    private boolean scaling;

    public ShadowTransformer(ViewPager viewPager, CardPagerAdapter adapter) {
        this.viewPager = viewPager;
        this.adapter = adapter;
    }

    public void enableScaling(boolean enable) {
        scaling = enable;
    }

    @Override
    public void transformPage(View page, float position) {
        // ViewPager counts position from its left padding; shift so the centred page is at 0.
        int width = viewPager.getWidth() - viewPager.getPaddingLeft() - viewPager.getPaddingRight();
        if (width > 0) {
            position -= (float) viewPager.getPaddingLeft() / width;
        }
        // 1 at the centre, 0 one page or more away.
        float near = 1 - Math.min(1f, Math.abs(position));
        if (scaling) {
            page.setScaleX(1 + 0.1f * near);
            page.setScaleY(1 + 0.1f * near);
        }
        // Every page must contain a CardView with id card, or this line throws.
        CardView card = (CardView) page.findViewById(R.id.card);
        card.setCardElevation(adapter.getBaseElevation() * (1 + 3 * near));
    }
}
