/*
 * Stand-in for the UITableView library's UIButton (br.com.dina.ui, a modified copy, not served): the
 * members the app calls, as a plain horizontal LinearLayout of a title over a subtitle, with a value
 * on the right. The subtitle is the layout's android:subtitle until setSubtilteText; it shows while
 * enabled (the default) and not empty, the value while enabled (off by default) and not empty. A
 * click is reported to every added ClickListener with this button as the view.
 */
package br.com.dina.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UIButton extends LinearLayout {

    public interface ClickListener {
        void onClick(View view);
    }

    private final TextView mTitle, mSubtitle, mValue;
    private final List<ClickListener> mClickListeners = new ArrayList<ClickListener>();
    private boolean mSubtitleEnabled = true;
    private boolean mValueEnabled;

    public UIButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
        setPadding(pad, pad, pad, pad);
        TypedValue background = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true)) {
            setBackgroundResource(background.resourceId);
        }

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        mTitle = addText(texts, 16, 0xFF222222);
        mSubtitle = addText(texts, 13, 0xFF888888);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.subtitle});
        mSubtitle.setText(a.getText(0));
        a.recycle();
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mValue = addText(this, 14, 0xFF888888);
        refresh();

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (ClickListener listener : mClickListeners) {
                    listener.onClick(UIButton.this);
                }
            }
        });
    }

    public void addClickListener(ClickListener listener) {
        mClickListeners.add(listener);
    }

    public void setTitleText(String text) {
        mTitle.setText(text);
    }

    public void setTitleTextTypeFace(Typeface typeface) {
        mTitle.setTypeface(typeface);
    }

    public void setSubtilteText(String text) {
        mSubtitle.setText(text);
        refresh();
    }

    public void enableSubtitle(boolean enable) {
        mSubtitleEnabled = enable;
        refresh();
    }

    public void setValueText(String text) {
        mValue.setText(text);
        refresh();
    }

    public void setValueColor(int color) {
        mValue.setTextColor(color);
    }

    public void enableValue(boolean enable) {
        mValueEnabled = enable;
        refresh();
    }

    private void refresh() {
        mSubtitle.setVisibility(mSubtitleEnabled && !TextUtils.isEmpty(mSubtitle.getText()) ? VISIBLE : GONE);
        mValue.setVisibility(mValueEnabled && !TextUtils.isEmpty(mValue.getText()) ? VISIBLE : GONE);
    }

    /** Adds a text of the size and colour to the parent; UITableView's rows use it too. */
    static TextView addText(LinearLayout parent, int sizeSp, int color) {
        TextView text = new TextView(parent.getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        parent.addView(text);
        return text;
    }
}
