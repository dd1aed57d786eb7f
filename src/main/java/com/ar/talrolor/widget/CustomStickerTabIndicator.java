/*
 * Builds a horizontally scrolling strip of icon tabs that follows a ViewPager.
 * notifyDataSetChanged rebuilds every tab from the pager's adapter and adds the plus tab last. A
 * tab's index equals its page number, so the tab at index count is the plus tab. The page change
 * listener set in setViewPager keeps the highlighted tab in step with swipes. setViewPager must
 * come before notifyDataSetChanged, which reads mViewPager.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrono.R;
import com.viewpagerindicator.IconPagerAdapter;

/**
 * Tab strip for the sticker pager: one icon tab per page and a last "plus" tab. A page tab turns
 * the pager to its page; the plus tab turns no page but tells the OnPlusTabSelectedListener. A
 * page's icon is its package thumbnail (StickerPackagesAdapter.getIconBitmap) when there is one,
 * else the adapter's icon resource.
 */
public class CustomStickerTabIndicator extends HorizontalScrollView {

    public interface OnPlusTabSelectedListener {
        /**
         * @param position the plus tab's position, which is the pager's page count.
         */
        void onPlusTabSelected(int position);
    }

    /**
     * The scroll view's single child; every tab lives in it.
     */
    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private OnPlusTabSelectedListener mPlusTabSelectedListener;

    public CustomStickerTabIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        mTabLayout = new LinearLayout(context);
        // WRAP_CONTENT width lets the row grow past the screen, so the scroll view can scroll it.
        addView(mTabLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager must have its adapter already. This indicator becomes the pager's page change
     * listener.
     */
    public void setViewPager(ViewPager pager) {
        mViewPager = pager;
        // A pager has one such listener, so this replaces any listener set on the pager before.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        notifyDataSetChanged();
    }

    public void setOnPlusTabSelectedListener(OnPlusTabSelectedListener listener) {
        mPlusTabSelectedListener = listener;
    }

    /**
     * Rebuilds the tabs from the pager's adapter.
     */
    public void notifyDataSetChanged() {
        // For example, 3 pages give tabs 0 to 2 for the pages and tab 3 for plus.
        mTabLayout.removeAllViews();
        PagerAdapter adapter = mViewPager.getAdapter();
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            ImageView tab = addTab(i);
            // A thumbnail from StickerPackagesAdapter comes first; an adapter that is neither kind
            // leaves the tab without an image.
            Bitmap icon = adapter instanceof AdvancedKeyboardView.StickerPackagesAdapter
                    ? ((AdvancedKeyboardView.StickerPackagesAdapter) adapter).getIconBitmap(i) : null;
            if (icon != null) {
                tab.setImageBitmap(icon);
            } else if (adapter instanceof IconPagerAdapter) {
                tab.setImageResource(((IconPagerAdapter) adapter).getIconResId(i));
            }
        }
        addTab(count).setImageResource(R.drawable.navbar_icon_add);
        // Restores the highlight on the current page after the rebuild.
        selectTab(mViewPager.getCurrentItem());
    }

    private ImageView addTab(final int position) {
        ImageView tab = new ImageView(getContext());
        tab.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = dp(6);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page count is read at click time, so the tab is checked against the adapter
                // as it is now.
                if (position < mViewPager.getAdapter().getCount()) {
                    mViewPager.setCurrentItem(position);
                } else if (mPlusTabSelectedListener != null) {
                    mPlusTabSelectedListener.onPlusTabSelected(position);
                }
            }
        });
        // Every tab is a fixed 56x44dp.
        mTabLayout.addView(tab, new LinearLayout.LayoutParams(dp(56), dp(44)));
        return tab;
    }

    /**
     * Marks the page's tab and scrolls it into the middle of the strip.
     */
    private void selectTab(int position) {
        // The plus tab is included but is never marked, because the pager never selects a page at
        // its index.
        for (int i = 0; i < mTabLayout.getChildCount(); i++) {
            View tab = mTabLayout.getChildAt(i);
            tab.setSelected(i == position);
            // 0x22000000 is black at low alpha, a light shade behind the selected tab; others are
            // cleared to transparent.
            tab.setBackgroundColor(i == position ? 0x22000000 : 0);
        }
        View selected = mTabLayout.getChildAt(position);
        if (selected != null) {
            // For example, a tab at left 300 and 84 px wide in a 1080 px strip gives 300 - 498 =
            // -198. smoothScrollTo clamps that to 0.
            smoothScrollTo(selected.getLeft() - (getWidth() - selected.getWidth()) / 2, 0);
        }
    }

    private int dp(int value) {
        // Adds 0.5 so the cast rounds to nearest; at density 1.5, 6dp is 9.5 and becomes 9 px.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
