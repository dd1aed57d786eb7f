/*
 * Stand-in for the SlidingMenu library (com.slidingmenu.lib, not served): the members the app
 * calls, as a plain FrameLayout. The menu lies behind the activity's content; showing it slides the
 * content to the right until only a strip as wide as the behind offset is left, with a shadow of
 * the shadow width on the content's left edge. While the menu shows, a tap on that strip closes it;
 * in TOUCHMODE_FULLSCREEN a horizontal swipe anywhere opens (to the right) or closes (to the left) it.
 */
package com.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** Menu on the left; the content slides to the right. The only mode there is. */
    public static final int LEFT = 0;
    /** attachToActivity slides only the content view, not the action bar. */
    public static final int SLIDING_CONTENT = 1;
    /** A swipe anywhere on the screen opens or closes the menu. */
    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenListener {
        void onOpen();
    }

    private static final int ANIMATION_MILLIS = 250;

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    /**
     * A fixed dark-to-clear gradient; the library draws a shadow only from a drawable given to
     * setShadowDrawable, which this stub lacks.
     */
    private final GradientDrawable mShadow = new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT, new int[] {0x66000000, 0x00000000});
    private final int mTouchSlop;
    private View mMenu;
    private int mBehindOffset;
    private int mShadowWidth;
    /**
     * -1 matches no mode, so swipes do nothing until setTouchModeAbove(TOUCHMODE_FULLSCREEN); the
     * library starts in its margin touch mode.
     */
    private int mTouchModeAbove = -1;
    private boolean mMenuShowing;
    private OnOpenListener mOpenListener;
    private float mDownX, mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mBehind.setVisibility(INVISIBLE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mAbove = new FrameLayout(context);
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Only LEFT is supported. */
    public void setMode(int mode) {
        if (mode != LEFT) {
            throw new IllegalArgumentException("Only SlidingMenu.LEFT is supported: " + mode);
        }
    }

    /**
     * Only TOUCHMODE_FULLSCREEN has an effect here; any other value leaves swipes off, while the
     * library also honours margin and none modes.
     */
    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    /** The width of the content strip that stays in view while the menu shows. */
    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        ((MarginLayoutParams) mBehind.getLayoutParams()).rightMargin = mBehindOffset;
        mBehind.requestLayout();
        if (mMenuShowing) {
            mAbove.setTranslationX(getWidth() - mBehindOffset);
        }
    }

    /** Moves the activity's content views into this menu and puts the menu in their place. */
    public void attachToActivity(Activity activity, int slideStyle) {
        if (slideStyle != SLIDING_CONTENT) {
            throw new IllegalArgumentException("Only SlidingMenu.SLIDING_CONTENT is supported: " + slideStyle);
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0);
            content.removeViewAt(0);
            mAbove.addView(child);
        }
        content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the layout as the menu, replacing any earlier one. */
    public void setMenu(int layoutResId) {
        mBehind.removeAllViews();
        mMenu = LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false);
        mBehind.addView(mMenu);
    }

    public View getMenu() {
        return mMenu;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** Slides the content aside; the open listener hears of it when the menu was closed. */
    public void showMenu(boolean animate) {
        if (mMenuShowing) {
            return;
        }
        mMenuShowing = true;
        mBehind.setVisibility(VISIBLE);
        slideAboveTo(getWidth() - mBehindOffset, animate, null);
        if (mOpenListener != null) {
            mOpenListener.onOpen();
        }
    }

    /** Slides the content back over the menu. */
    public void showContent(boolean animate) {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        slideAboveTo(0, animate, new Runnable() {
            @Override
            public void run() {
                if (!mMenuShowing) {
                    mBehind.setVisibility(INVISIBLE);
                }
            }
        });
    }

    private void slideAboveTo(float x, boolean animate, Runnable endAction) {
        mAbove.animate().cancel();
        if (animate) {
            mAbove.animate().translationX(x).setDuration(ANIMATION_MILLIS).withEndAction(endAction);
        } else {
            mAbove.setTranslationX(x);
            if (endAction != null) {
                endAction.run();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mMenuShowing) {
            mAbove.animate().cancel();
            mAbove.setTranslationX(w - mBehindOffset);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int left = (int) mAbove.getTranslationX();
        if (left > 0 && mShadowWidth > 0) {
            mShadow.setBounds(left - mShadowWidth, 0, left, getHeight());
            mShadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mDownX = ev.getX();
            mDownY = ev.getY();
            // While the menu shows, the strip of content takes the touch to close the menu.
            return mMenuShowing && mDownX >= mAbove.getTranslationX();
        case MotionEvent.ACTION_MOVE:
            float dx = Math.abs(ev.getX() - mDownX);
            return mTouchModeAbove == TOUCHMODE_FULLSCREEN && dx > mTouchSlop
                    && dx > Math.abs(ev.getY() - mDownY);
        default:
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Unlike the library, the content does not follow the finger during a drag; only on
        // lifting does a long enough swipe open or close the menu.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            // E.g. with a slop of 16 px, lifting 40 px right of the down point opens the menu and
            // 30 px left closes it; a 10 px move counts as a tap.
            if (mTouchModeAbove == TOUCHMODE_FULLSCREEN && Math.abs(dx) > mTouchSlop) {
                if (dx > 0) {
                    showMenu(true);
                } else {
                    showContent(true);
                }
            } else if (mMenuShowing && mDownX >= mAbove.getTranslationX()) {
                showContent(true);
            }
        }
        return true;
    }
}
