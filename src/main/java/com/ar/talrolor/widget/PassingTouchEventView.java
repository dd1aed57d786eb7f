/*
 * Forwards each touch it receives to a dispatcher view group when one is set; with none, it
 * behaves as a plain View.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * This view swallows touch events and passes them on to a dispatcher view group, if one is set.
 */
public class PassingTouchEventView extends View {
    ViewGroup mTouchDispatcher;

    public PassingTouchEventView(Context context) {
        super(context);
    }

    public PassingTouchEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PassingTouchEventView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Passing null turns forwarding off again.
     */
    public void setDispatcher(ViewGroup viewToDispatch) {
        mTouchDispatcher = viewToDispatch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While forwarding, the result is true whatever the dispatcher returns, so this view keeps
        // getting the rest of the gesture.
        boolean result = true;
        if (mTouchDispatcher != null) {
            mTouchDispatcher.dispatchTouchEvent(event);
        } else {
            result = super.onTouchEvent(event);
        }
        return result;
    }
}
