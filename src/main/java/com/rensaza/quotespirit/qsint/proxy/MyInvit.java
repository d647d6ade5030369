/*
 * Shows a horizontally paged set of cards under a toolbar whose up arrow closes the screen.
 * onCreate builds all eight cards from the same pair of string resources and hands them to a
 * CardPagerAdapter. A ShadowTransformer tied to both the ViewPager and that adapter is set as the
 * page transformer. The pager opens on the middle card.
 */
package com.rensaza.quotespirit.qsint.proxy;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.rensaza.quotespirit.adapter.CardPagerAdapter;
import com.rensaza.quotespirit.view.ShadowTransformer;
import com.rensaza.quotespirit.view.IntPair;

import quotespirit.net800t.com.quotespirit.R;

public class MyInvit extends AppCompatActivity {

    private CardPagerAdapter mCardAdapter;
    private ShadowTransformer mCardShadowTransformer;
    private ViewPager mViewPager;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myinvit);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar_myinvit);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The status and navigation bar colour setters exist only from API 21, so older devices
        // keep the theme defaults.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.color_primary_dark));
            this.getWindow().setNavigationBarColor(this.getResources().getColor(R.color.colorPrimary));
        }
        // The cards are added before the transformer is built and before the pager gets the
        // adapter, so both start with the full set.
        mCardAdapter = new CardPagerAdapter();
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardAdapter.addCardItem(new IntPair(R.string.donate_title,R.string.donate_title));
        mCardShadowTransformer = new ShadowTransformer(mViewPager, mCardAdapter);
        mCardShadowTransformer.enableScaling(true);
        mViewPager.setAdapter(mCardAdapter);
        // false keeps the normal drawing order of the pages.
        mViewPager.setPageTransformer(false, mCardShadowTransformer);
        // Keeps one page on each side of the current one built, so neighbouring cards are ready
        // when a swipe begins.
        mViewPager.setOffscreenPageLimit(1);

        // Integer division picks the middle: eight cards give index 4, leaving cards to both
        // sides.
        mViewPager.setCurrentItem(mCardAdapter.getCount()/2);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow ends this screen; other items fall through to the default handling.
        if(item.getItemId()==android.R.id.home){
            this.finish();
            return true;
        }else{
            return super.onOptionsItemSelected(item);
        }
    }
}
