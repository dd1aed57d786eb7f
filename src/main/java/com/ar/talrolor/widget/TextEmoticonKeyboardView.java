/*
 * Shows a grid of text emoticons in a popup at the bottom of a parent layout, sized like the soft
 * keyboard, and inserts a tapped emoticon at the edit text's cursor. A global layout listener on
 * the parent treats the space the visible window frame loses at the bottom as keyboard height. It
 * dismisses the popup when that height jumps, and stores the height in a static shared by later
 * instances. A switcher view toggles the popup, and an optional footer view is resized to the
 * keyboard height and shown or hidden with it. deInit removes the layout and focus listeners and
 * saves recent emoticons.
 */
package com.ar.talrolor.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ar.talrolor.util.LayoutManager;
import com.ar.talrolor.util.StickyGridHeaders.StickyGridHeadersSimpleAdapter;
import com.ar.talrolor.util.StickyGridHeaders.TextEmoticonArrayAdapter;
import com.ar.talrolor.util.TextEmoticonManager;
import com.galrono.R;

/**
 * A simple text emoticon inputter for your edittext.
 */
public class TextEmoticonKeyboardView extends View implements StickyGridHeadersSimpleAdapter.ViewClickListener {
    // start with previous keyboard dimen if exist
    private static int sCachedPreviousKeyboardHeight = -1;

    private Context mCtx;
    private ViewGroup mParentLayout;
    private EditText mTargetEdit;
    private boolean mHideSwitcherIfNoKeyboard;
    private int mKeyboardHeight;
    private int mPrevHeightDelta;
    private int mScreenHeight;
    private boolean mIsKeyBoardVisible;

    private View mSwitcher;
    private GridView mGridView;
    private View mEmoticonFooter;
    private PopupWindow mKeyboardWindow;
    private View emoticonKeyboardView;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    public TextEmoticonKeyboardView(Context ctx, ViewGroup parentLayout, EditText targetEdit, View switcher, View keyboardView) {
        super(ctx);

        mCtx = ctx;
        mParentLayout = parentLayout;
        mTargetEdit = targetEdit;
        mSwitcher = switcher;
        mEmoticonFooter = keyboardView;
        // Without a footer, the switcher is hidden whenever the edit text loses focus or the
        // keyboard state changes.
        mHideSwitcherIfNoKeyboard = (mEmoticonFooter == null);
        setupEmoticonKeyboard();
    }

    public void deInit() {
        // Removes the listener registered in checkKeyboardHeight; after this the instance's view
        // references are null.
        mParentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
        mCtx = null;
        mParentLayout = null;
        mTargetEdit.setOnFocusChangeListener(null);
        mTargetEdit = null;
        mSwitcher = null;
        mEmoticonFooter = null;
        TextEmoticonManager.saveRecentTextEmoticon();
    }

    private void setupEmoticonKeyboard() {
        LayoutInflater inflator = (LayoutInflater) mCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        emoticonKeyboardView = inflator.inflate(R.layout.emoticon_only_keyboard, null);
        mScreenHeight = new LayoutManager(mCtx).getDisplayHeight();

        mTargetEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mSwitcher.setVisibility(View.VISIBLE);
                } else if (mHideSwitcherIfNoKeyboard) {
                    mSwitcher.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Order matters: the cached height is filled first, changeKeyboardHeight turns it into
        // mKeyboardHeight, and enableKeyboardView then builds the popup with that height.
        loadDefaultKeyboardHeight();
        // A cached height under 100 px is ignored, leaving mKeyboardHeight at 0 until the layout
        // listener supplies a larger one.
        changeKeyboardHeight(sCachedPreviousKeyboardHeight);
        enableKeyboardView();
        setupEmoticonKeyboardContent();

        checkKeyboardHeight(mParentLayout);
    }

    private void loadDefaultKeyboardHeight() {
        // if sCached havn't been initialized yet. assign default from resource
        if (sCachedPreviousKeyboardHeight == -1)
            sCachedPreviousKeyboardHeight = (int) getResources().getDimension(R.dimen.emoticon_keyboard_default_height);
    }

    private void setupEmoticonKeyboardContent() {
        mGridView = (GridView) emoticonKeyboardView.findViewById(R.id.emoticon_grid);
        // The adapter reports taps back through onViewClicked, since this view is registered as
        // its click listener.
        TextEmoticonArrayAdapter adapter = new TextEmoticonArrayAdapter(mCtx, R.layout.emoticon_only_header, R.layout.emoticon_item);
        adapter.setKeyClickListener(this);
        mGridView.setAdapter(adapter);

        setActivateOnItemClick(true);
    }

    @TargetApi(11)
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        if (Build.VERSION.SDK_INT >= 11)
            mGridView.setChoiceMode(activateOnItemClick ? GridView.CHOICE_MODE_SINGLE : GridView.CHOICE_MODE_NONE);
    }

    @Override
    public void onViewClicked(View clickedView, long itemId, Object data) {
        // insert text at cursor position
        int cursor = mTargetEdit.getSelectionStart();
        // The emoticon goes in at the selection start; with a range selected, it lands before the
        // range and the selected text stays.
        mTargetEdit.getText().insert(cursor, ((TextView) clickedView).getText());
    }

    private void enableKeyboardView() {
        // Creating a popup window for keyboard
        DisplayMetrics mMetrics = new DisplayMetrics();
        // Popup width is the full display width in pixels.
        WindowManager wm = (WindowManager) mCtx.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(mMetrics);

        // Not focusable, so the edit text keeps input focus and the soft keyboard while the popup
        // shows.
        mKeyboardWindow = new PopupWindow(emoticonKeyboardView, mMetrics.widthPixels, mKeyboardHeight, false);
        mKeyboardWindow.setBackgroundDrawable(new ColorDrawable());
        // Without clipping, the popup may be placed past the window's edges, e.g. over the
        // keyboard area at the bottom.
        mKeyboardWindow.setClippingEnabled(false);

        mKeyboardWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // hide the footer, if there is one
                if (mEmoticonFooter != null)
                    mEmoticonFooter.setVisibility(GONE);
            }
        });

        mSwitcher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mKeyboardWindow.isShowing()) {
                    if (mEmoticonFooter != null) {
                        // With the soft keyboard up, the popup covers it and the footer stays
                        // gone; with no keyboard, the footer is shown to reserve room under the
                        // content for the popup.
                        if (mIsKeyBoardVisible)
                            mEmoticonFooter.setVisibility(GONE);
                        else
                            mEmoticonFooter.setVisibility(VISIBLE);
                    }
                    // The height is reapplied on every show because the layout listener may have
                    // measured a new keyboard height since the popup was built.
                    mKeyboardWindow.setHeight(mKeyboardHeight);
                    mKeyboardWindow.showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);
                } else {
                    mKeyboardWindow.dismiss();
                }
            }
        });
    }

    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {                 @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            parentLayout.getWindowVisibleDisplayFrame(r);

            int screenHeight = mScreenHeight;
            // Screen height 1920 with a visible frame ending at 1100 gives 820, taken as the
            // keyboard height.
            int heightDifference = screenHeight - (r.bottom);

            // Only a jump over 50 px between layout passes counts as the keyboard showing or
            // hiding, e.g. 0 to 820; smaller changes leave the popup alone.
            if (Math.abs(mPrevHeightDelta - heightDifference) > 50)
            {
                // keyboard state change between show and hide
                mKeyboardWindow.dismiss();
                if (mTargetEdit.isFocused() && mHideSwitcherIfNoKeyboard)
                    mSwitcher.setVisibility(INVISIBLE);
            }

            mPrevHeightDelta = heightDifference;
            // A difference over 100 px means the keyboard is up.
            mIsKeyBoardVisible = (heightDifference > 100);
            if (mIsKeyBoardVisible && mTargetEdit.isFocused())
                mSwitcher.setVisibility(VISIBLE);

            // Runs on every pass; values under 100 are dropped by changeKeyboardHeight, so the
            // last real keyboard height survives while the keyboard is hidden.
            changeKeyboardHeight(heightDifference);
        }
        });
    }

    // dynamically change keyboard height
    private void changeKeyboardHeight(int height) {
        // lower bound is 100 px
        if (height >= 100) {
            // Heights under 100 px are ignored, so a hidden keyboard never shrinks the popup or
            // footer.
            mKeyboardHeight = height;
            // The static cache lets the next instance start with this height.
            sCachedPreviousKeyboardHeight = mKeyboardHeight;

            if (mEmoticonFooter != null) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mKeyboardHeight);
                mEmoticonFooter.setLayoutParams(params);
            }
        }
    }
}
