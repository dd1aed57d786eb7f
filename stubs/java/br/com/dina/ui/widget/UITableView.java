/*
 * Stand-in for the UITableView widget (br.com.dina.ui, a modified copy, not served): the members
 * the app calls, as a plain vertical LinearLayout. Items are collected with addBasicItem and turned
 * into rows by commit(), one row per item in order; a click on a clickable row reports the row's
 * index to the ClickListener. Row images are loaded through the given image loader.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.dina.ui.model.BasicItem;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class UITableView extends LinearLayout {

    public interface ClickListener {
        void onClick(int index);
    }

    private final List<BasicItem> mItems = new ArrayList<BasicItem>();
    private final List<Row> mRows = new ArrayList<Row>();
    private ClickListener mClickListener;
    private ImageLoader mImageLoader;
    private DisplayImageOptions mImageOption;

    private final OnClickListener mRowClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mClickListener != null) {
                mClickListener.onClick(((Row) v).mIndex);
            }
        }
    };

    public UITableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(0xFFDDDDDD);
        divider.setSize(1, 1);
        setDividerDrawable(divider);
        setShowDividers(SHOW_DIVIDER_MIDDLE);
    }

    /** Drops all items and rows. */
    public void clear() {
        mItems.clear();
        mRows.clear();
        removeAllViews();
    }

    /** The item becomes a row at the next commit(). */
    public void addBasicItem(BasicItem item) {
        mItems.add(item);
    }

    /** Puts the item at the index and redraws its row if it is built already. */
    public void replaceBasicItem(int index, BasicItem item) {
        mItems.set(index, item);
        if (index < mRows.size()) {
            bind(mRows.get(index), item);
        }
    }

    public void setClickListener(ClickListener listener) {
        mClickListener = listener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public void setImageOption(DisplayImageOptions option) {
        mImageOption = option;
    }

    /** Builds one row per item, replacing the rows of an earlier commit. */
    public void commit() {
        removeAllViews();
        mRows.clear();
        for (int i = 0; i < mItems.size(); i++) {
            Row row = new Row(getContext(), i);
            bind(row, mItems.get(i));
            mRows.add(row);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setItemVisibility(int index, int visibility) {
        mRows.get(index).setVisibility(visibility);
    }

    /** The row built for the item at the index by commit(). */
    public View getItemView(int index) {
        return mRows.get(index);
    }

    private void bind(Row row, BasicItem item) {
        row.mTitle.setText(item.getTitle());
        showText(row.mSubtitle, item.getSubtitle());
        showText(row.mPeriod, item.getPeriod());
        showText(row.mValue, item.getValue());
        row.mChevron.setVisibility(item.hasChevron() ? VISIBLE : GONE);
        boolean hasImage = item.getImageUrl() != null && mImageLoader != null;
        row.mImage.setVisibility(hasImage ? VISIBLE : GONE);
        if (hasImage) {
            mImageLoader.displayImage(item.getImageUrl(), row.mImage, mImageOption);
        }
        row.setOnClickListener(item.isClickable() ? mRowClickListener : null);
        row.setClickable(item.isClickable());
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    /** One row: image, title over subtitle and period, value, chevron. */
    private static final class Row extends LinearLayout {
        final int mIndex;
        final ImageView mImage;
        final TextView mTitle, mSubtitle, mPeriod, mValue, mChevron;

        Row(Context context, int index) {
            super(context);
            mIndex = index;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            int pad = dp(12);
            setPadding(pad, pad, pad, pad);
            setMinimumHeight(dp(48));
            TypedValue background = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
                setBackgroundResource(background.resourceId);
            }

            mImage = new ImageView(context);
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LayoutParams imageParams = new LayoutParams(dp(48), dp(48));
            imageParams.rightMargin = pad;
            addView(mImage, imageParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(VERTICAL);
            mTitle = UIButton.addText(texts, 16, 0xFF222222);
            mSubtitle = UIButton.addText(texts, 13, 0xFF888888);
            mPeriod = UIButton.addText(texts, 13, 0xFF888888);
            addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

            mValue = UIButton.addText(this, 14, 0xFF888888);
            mChevron = UIButton.addText(this, 20, 0xFFBBBBBB);
            mChevron.setText("\u203A");
            mChevron.setPadding(pad, 0, 0, 0);
        }

        private int dp(int value) {
            return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
        }
    }
}
