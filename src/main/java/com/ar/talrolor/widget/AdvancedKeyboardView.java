/*
 * Shows a sticker and text-emoticon keyboard in a popup window over the bottom of a parent layout,
 * sized to match the soft keyboard. The constructor inflates the tabbed content first, then sets
 * up focus handling, the popup and a global layout listener, and registers for sticker changes. A
 * switcher view opens or closes the popup. Each layout pass measures the soft keyboard as screen
 * height minus the visible frame bottom and keeps that height in a static cache, which is saved to
 * preferences when the popup is dismissed. Emoticon clicks go into the target EditText, and
 * sticker clicks go to the ISubmitable listener.
 */
package com.ar.talrolor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ar.talrolor.ui.StickerDetailActivity;
import com.ar.talrolor.ui.StickersActivity;
import com.ar.talrolor.util.LayoutManager;
import com.ar.talrolor.util.PreferenceUtils;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.util.StickyGridHeaders.StickersArrayAdapter;
import com.ar.talrolor.util.StickyGridHeaders.StickyGridHeadersSimpleAdapter;
import com.ar.talrolor.util.StickyGridHeaders.TextEmoticonArrayAdapter;
import com.ar.talrolor.util.TextEmoticonManager;
import com.ar.db.TMSticker;
import com.ar.db.TMStickerPackage;
import com.galrono.R;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class AdvancedKeyboardView extends View
        implements StickyGridHeadersSimpleAdapter.ViewClickListener, StickerManager.OnStickerChangedListener {

    /**
     * Checked on each switcher click; when true, the sticker pages are rebuilt and the flag is
     * cleared.
     */
    public static boolean sIsContentChanged = false;
    /**
     * Static, so it is shared by every instance; -1 means not yet loaded from preferences. It only
     * changes to heights of 100 or more, and is written back to preferences on dismiss.
     */
    private static int sCachedPreviousKeyboardHeight = -1;

    /**
     * onViewClicked ignores the returned boolean.
     */
    public interface ISubmitable {
        boolean onReadyForSubmit(String text, String uniqueKey);
    }

    private ISubmitable mSubmitableListener;
    private Context mCtx;
    private ViewGroup mParentLayout;
    private View mSwitcher;

    private EditText mTargetEditInput; // our EditInputText
    private View mKeyboardFooter;
    private GridView mGridView;

    private View mAdvancedKeyboardView;
    private PopupWindow mKeyboardWindow;

    /**
     * Popup height in pixels. It stays 0 until a height of 100 or more has been measured or
     * loaded.
     */
    private int mKeyboardHeight;
    private int mScreenHeight;
    /**
     * Height difference from the previous layout pass, used to spot jumps of more than 50 pixels.
     */
    private int mPrevHeightDelta;
    /**
     * True when the last measured difference was over 100 pixels, taken to mean the soft keyboard
     * is open.
     */
    private boolean mIsKeyBoardVisible;

    /**
     * Must match the position of text_emoticon_title in CONTENT, which is 1.
     */
    private static int sTextEmoticonTabIndex = 1;

    public AdvancedKeyboardView(Context context, ViewGroup parentLayout, EditText targetEditText,
                                View switcher, View keyboardFooter) {
        super(context);
        mCtx = context;
        mParentLayout = parentLayout;
        mTargetEditInput = targetEditText;
        mSwitcher = switcher;
        mKeyboardFooter = keyboardFooter;

        // With no footer, the switcher is hidden when the input loses focus or the measured height
        // jumps.
        mHideSwitcherIfNoKeyboard = (mKeyboardFooter == null ? true : false);

        // Content must be inflated first, because setupKeyboardWindow hands mAdvancedKeyboardView
        // to the PopupWindow.
        setupAdvancedKeyboardContent();
        setupKeyboardComponents();
        StickerManager.setStickerChangedListener(this);
    }

    /**
     * Drops the held views and context, saves recent text emoticons and unregisters this view from
     * StickerManager.
     */
    public void deInit() {
        mCtx = null;
        mParentLayout = null;
        mTargetEditInput.setOnFocusChangeListener(null);
        mTargetEditInput = null;
        mSwitcher = null;
        mKeyboardFooter = null;

        TextEmoticonManager.saveRecentTextEmoticon();
        StickerManager.setStickerChangedListener(null);
    }

    public void setSubmitableListener(ISubmitable listener) {
        mSubmitableListener = listener;
    }

    /**
     * Every call passes a null root, so inflate returns the new view itself and does not attach
     * it.
     */
    private View inflateLayout(int layoutId, ViewGroup contentView) {
        LayoutInflater inflater = (LayoutInflater) mCtx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, contentView);
    }

    private void setupAdvancedKeyboardContent() {
        mAdvancedKeyboardView = inflateLayout(R.layout.advanced_keyboard, null);

        mKeyboardTabAdapter = new KeyboardTabAdapter(mCtx);
        ViewPager pager = (ViewPager) mAdvancedKeyboardView.findViewById(R.id.keyboard_pager);
        pager.setAdapter(mKeyboardTabAdapter);

        mTabPageIndicator = (TabPageIndicator) mAdvancedKeyboardView.findViewById(R.id.keyboard_indicator);
        mTabPageIndicator.setViewPager(pager);
        // The listener's onPageSelected is empty, so tab changes have no side effect here.
        mTabPageIndicator.setOnPageChangeListener(new TabPageChangeListener());
    }

    private class TabPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {

        }
    }

    /**
     * Closes the popup and the soft keyboard, then opens StickersActivity from the plus tab.
     */
    private class PlusTabSelectedListener implements CustomStickerTabIndicator.OnPlusTabSelectedListener {

        @Override
        public void onPlusTabSelected(int position) {
            mKeyboardWindow.dismiss();
            if (mTargetEditInput != null) {
                InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mTargetEditInput.getWindowToken(), 0);
            }

            Intent i = new Intent(mCtx, StickersActivity.class);
            mCtx.startActivity(i);
        }

    }

    private PagerAdapter mKeyboardTabAdapter;

    /**
     * Has two top-level pages, indexed as in CONTENT: 0 is the sticker-package pager and 1 is the
     * text-emoticon grid. Pages are the views themselves, hence the identity check in
     * isViewFromObject.
     */
    class KeyboardTabAdapter extends PagerAdapter {

        Context mCtx;

        public KeyboardTabAdapter(Context ctx) {
            mCtx = ctx;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View v;

            // Any position other than the emoticon index builds the nested sticker pager.
            if (position == sTextEmoticonTabIndex) {
                v = inflateLayout(R.layout.emoticon_keyboard, null);
                view.addView(v, 0);

                // mGridView is assigned only here.
                mGridView = (GridView) v.findViewById(R.id.emoticon_grid);
                TextEmoticonArrayAdapter adapter =
                        new TextEmoticonArrayAdapter(mCtx, R.layout.emoticon_header, R.layout.emoticon_item);
                adapter.setKeyClickListener(AdvancedKeyboardView.this);
                mGridView.setAdapter(adapter);
                setActivateOnItemClick(mGridView, true);
            }
            else {
                v = inflateLayout(R.layout.sticker_tab_keyboard, null);
                view.addView(v, 0);

                ViewPager pager = (ViewPager) v.findViewById(R.id.sticker_pager);
                // Each time this page is built, both fields are replaced, so onStickerChanged
                // refreshes the newest adapter and indicator.
                mStickerPackageAdapter = new StickerPackagesAdapter(mCtx);
                pager.setAdapter(mStickerPackageAdapter);

                mStickerTabIndicator = (CustomStickerTabIndicator) v.findViewById(R.id.sticker_indicator);
                mStickerTabIndicator.setViewPager(pager);
                mStickerTabIndicator.setOnPlusTabSelectedListener(new PlusTabSelectedListener());
            }
            return v;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The modulo keeps the index inside CONTENT; for the two positions used, 0 and 1, it
            // has no effect.
            return mCtx.getString(CONTENT[position % CONTENT.length]);
        }

        @Override
        public int getCount() {
            return CONTENT.length;
        }
    }

    /**
     * Tab titles: index 0 is stickers, index 1 is text emoticons.
     */
    private static final int[] CONTENT = new int[] {R.string.sticker_title, R.string.text_emoticon_title};
    private PagerAdapter            mStickerPackageAdapter;
    private CustomStickerTabIndicator mStickerTabIndicator;
    TabPageIndicator                mTabPageIndicator;

    /**
     * One page per keyboard-sendable sticker package, in StickerManager's order. The indicator
     * takes each tab icon from the package thumbnail.
     */
    class StickerPackagesAdapter extends PagerAdapter implements IconPagerAdapter {

        Context mCtx;

        public StickerPackagesAdapter(Context ctx) {
            mCtx = ctx;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page, so changes
            // in download state show up.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            final TMStickerPackage p = StickerManager.getKeyboardSendableStickerPackage(position);
            assert (p != null);

            View v = inflateLayout(R.layout.sticker_keyboard, null);
            view.addView(v, 0);
            // Downloaded packages show their sticker grid; others hide the grid and show a
            // download hint and button.
            if (p.isDownloaded()) {
                GridView grid = (GridView) v.findViewById(R.id.sticker_grid);
                grid.setVisibility(View.VISIBLE);

                StickersArrayAdapter adapter =
                        new StickersArrayAdapter(mCtx, R.layout.sticker_header, R.layout.sticker_item,
                                StickerManager.getKeyboardSendableStickerPackage(position).getPackageId());
                adapter.setKeyClickListener(AdvancedKeyboardView.this);
                grid.setAdapter(adapter);
                setActivateOnItemClick(grid, true);
            }
            else {
                GridView grid = (GridView) v.findViewById(R.id.sticker_grid);
                grid.setVisibility(View.GONE);

                View emptyView = v.findViewById(R.id.sticker_download_hit);
                emptyView.setVisibility(View.VISIBLE);

                TextView downloadBtn = (TextView) v.findViewById(R.id.sticker_download_btn);
                // Closes the popup and the soft keyboard, then opens the detail screen for this
                // package.
                downloadBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mKeyboardWindow.dismiss();
                        // hide internal keyboard
                        if (mTargetEditInput != null) {
                            InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mTargetEditInput.getWindowToken(), 0);
                        }

                        Intent i = StickerDetailActivity.getStartIntent(mCtx, p.getPackageId());
                        mCtx.startActivity(i);
                    }
                });
            }

            return v;
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return StickerManager.getKeyboardSendableStickerPackage(position).getName(mCtx);
        }

        @Override
        public int getCount() {
            return StickerManager.getKeyboardSendableStickerPackageCount();
        }

        @Override
        public int getIconResId(int index) {
            return R.drawable.sticker;
        }

        public Bitmap getIconBitmap(int index) {
            return StickerManager.getKeyboardSendableStickerPackage(index).getThumbnail();
        }
    }

    /**
     * Refreshes only when the sendable list is non-empty and the sticker tab has been built. A
     * null or empty list changes nothing.
     */
    @Override
    public void onStickerChanged(List<TMStickerPackage> all, List<TMStickerPackage> keyboardSendable) {
        if (keyboardSendable != null && keyboardSendable.size() > 0) {
            if (mStickerPackageAdapter == null || mStickerTabIndicator == null) {
                return;
            }
            mStickerPackageAdapter.notifyDataSetChanged();
            mStickerTabIndicator.notifyDataSetChanged();
        }
    }

    /**
     * A null data means a text-emoticon cell, whose TextView text is inserted at the selection
     * start. For example, with the cursor at 3 in "abcdef", the emoticon lands after "abc".
     * Otherwise data is a TMSticker whose text and unique key go to the submit listener; with no
     * listener set, the click is dropped.
     */
    @Override
    public void onViewClicked(View v, long position, Object data) {
        if (data == null) {
            // text emoticon
            int cursorPos = mTargetEditInput.getSelectionStart();
            mTargetEditInput.getText().insert(cursorPos, ((TextView) v).getText());
        }
        else if (mSubmitableListener != null) {
            // notify for sticker listener
            TMSticker sticker = (TMSticker) data;
            mSubmitableListener.onReadyForSubmit(sticker.getText(getContext()), sticker.getUniqueKey());
        }
    }

    private boolean mHideSwitcherIfNoKeyboard;

    /**
     * Order matters: the cached height is loaded before it is applied, and the height is applied
     * before the popup is created with mKeyboardHeight.
     */
    private void setupKeyboardComponents() {

        mScreenHeight = new LayoutManager(mCtx).getDisplayHeight();
        mTargetEditInput.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean isFocused) {
                if (isFocused) {
                    // show switcher button
                    mSwitcher.setVisibility(View.VISIBLE);
                }
                else if (mHideSwitcherIfNoKeyboard) {
                    // hide switcher button
                    mSwitcher.setVisibility(View.INVISIBLE);
                }
            }
        });

        loadDefaultKeyboardHeight();
        changeKeyboardHeight(sCachedPreviousKeyboardHeight);
        setupKeyboardWindow();
        setupKeyboardHeightAndVisibilityCondition();
    }

    /**
     * Only the first instance in the process reads preferences, because later ones find the cache
     * already set.
     */
    private void loadDefaultKeyboardHeight() {
        if (sCachedPreviousKeyboardHeight == -1) {
            sCachedPreviousKeyboardHeight = PreferenceUtils.getDefaultKeyboardHeight(getContext());
        }
    }

    /**
     * Choice modes need API 11, so on older versions this does nothing.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void setActivateOnItemClick(GridView grid, boolean activateOnItemClick) {
        if (Build.VERSION.SDK_INT >= 11) {
            grid.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE
                    : GridView.CHOICE_MODE_NONE);
        }
    }

    private void setupKeyboardWindow() {
        int screenWidth = new LayoutManager(mCtx).getDisplayWidth();
        // Created non-focusable (the last argument), so the popup does not take focus from the
        // target input.
        mKeyboardWindow = new PopupWindow(mAdvancedKeyboardView, screenWidth, mKeyboardHeight, false);
        mKeyboardWindow.setBackgroundDrawable(new ColorDrawable());
        mKeyboardWindow.setClippingEnabled(false); // allow us to go beyond
        // the visible screen area

        mKeyboardWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (mKeyboardFooter != null) {
                    mKeyboardFooter.setVisibility(View.GONE);
                }
                // Saves the last measured height so a new process starts at the same size.
                PreferenceUtils.setDefaultKeyboardHeight(getContext(), sCachedPreviousKeyboardHeight);
            }
        });

        // refresh the sticker pages if their content changed while the keyboard was hidden
        mSwitcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is cleared even when the sticker adapter has not been built yet.
                if (sIsContentChanged) {
                    if (mStickerPackageAdapter != null) {
                        mStickerPackageAdapter.notifyDataSetChanged();
                    }
                    sIsContentChanged = false;
                }

                if (!mKeyboardWindow.isShowing()) {
                    if (mKeyboardFooter != null) {
                        // With the soft keyboard open, the footer is hidden. Otherwise it is shown
                        // at keyboard height so the popup does not cover the content above it.
                        if (mIsKeyBoardVisible) {
                            mKeyboardFooter.setVisibility(View.GONE); // save some for the keyboard peak out
                        }
                        else {
                            mKeyboardFooter.setVisibility(View.VISIBLE); // align the keyboard
                        }
                    }

                    // Sets the height again right before showing so the latest measurement is
                    // used.
                    mKeyboardWindow.setHeight(mKeyboardHeight);
                    mKeyboardWindow.showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);
                }
                else {
                    mKeyboardWindow.dismiss();
                }
            }
        });
    }

    /**
     * Runs on every layout of the parent. For example, with a screen height of 1920 and a visible
     * bottom of 1100, the difference is 820: the keyboard counts as visible and 820 becomes the
     * new height. Going from 0 to 820, or from 820 back to 0, is a jump of more than 50, so the
     * popup is dismissed.
     */
    private void setupKeyboardHeightAndVisibilityCondition() {
        mParentLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        mParentLayout.getWindowVisibleDisplayFrame(r);

                        // get keyboard height
                        int heightDiff = mScreenHeight - r.bottom;
                        if (Math.abs(mPrevHeightDelta - heightDiff) > 50) {
                            mKeyboardWindow.dismiss();

                            if (mTargetEditInput.isFocused() && mHideSwitcherIfNoKeyboard) {
                                // hide switcher button
                                mSwitcher.setVisibility(View.INVISIBLE);
                            }
                        }
                        mPrevHeightDelta = heightDiff;

                        // The 100-pixel threshold keeps small frame changes from being counted as
                        // a keyboard.
                        mIsKeyBoardVisible = heightDiff > 100;
                        if (mIsKeyBoardVisible && mTargetEditInput.isFocused()) {
                            // show switcher
                            mSwitcher.setVisibility(View.VISIBLE);
                        }

                        // A difference under 100, such as 0 after the keyboard closes, is ignored,
                        // so the last real height is kept.
                        changeKeyboardHeight(heightDiff);
                    }
                });
    }

    /**
     * Heights under 100 are ignored. Otherwise the height updates the instance value and the
     * static cache, and sizes the footer to the height minus the footer offset dimension
     * (truncated to int), e.g. 820 minus an offset of 40 gives 780.
     */
    private void changeKeyboardHeight(int height) {
        if (height >= 100) {
            mKeyboardHeight = height;
            sCachedPreviousKeyboardHeight = height;
            if (mKeyboardFooter != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                        mKeyboardHeight - ((int) getResources().getDimension(R.dimen.emoticon_keyboard_footer_offset)));
                mKeyboardFooter.setLayoutParams(params);
            }
        }
    }
}
