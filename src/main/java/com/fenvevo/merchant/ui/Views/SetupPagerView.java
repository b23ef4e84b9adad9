package com.fenvevo.merchant.ui.Views;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Pages through setup steps, with the current step's text under the page.
 */
public class SetupPagerView extends LinearLayout {

    /** The steps: a page and a text for each. */
    public abstract static class StepAdapter extends FragmentStatePagerAdapter {

        public StepAdapter(FragmentManager fm) {
            super(fm);
        }

        public abstract String getText(int position);
    }

    private final ViewPager mPager;
    private final TextView mText;
    private StepAdapter mAdapter;

    public SetupPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPager = new ViewPager(context);
        mPager.setId(generateViewId());
        addView(mPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        mText = new TextView(context);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mText.setText(mAdapter.getText(position));
            }
        });
    }

    public void setAdapter(StepAdapter adapter) {
        mAdapter = adapter;
        mPager.setAdapter(adapter);
        if (adapter.getCount() > 0) {
            mText.setText(adapter.getText(mPager.getCurrentItem()));
        }
    }

    public int getPosition() {
        return mPager.getCurrentItem();
    }
}
