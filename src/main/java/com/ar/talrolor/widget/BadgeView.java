/*
 * Puts a small red, rounded badge with bold white text over a corner of another view. The
 * constructor swaps the target for a private FrameLayout subclass at the same index and with the
 * same layout params, then puts the target and the badge in it; a later badge on the same target
 * reuses that wrapper. The badge's FrameLayout gravity holds its corner, and its visibility holds
 * shown or hidden.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small rounded text badge over a corner of a target view, hidden until show(). The target is
 * wrapped in a FrameLayout that takes its place in its parent (same index, same layout params), and
 * the badge lies on top of it; a later badge on the same target joins that FrameLayout. A target
 * without a parent gets no badge on screen.
 */
public class BadgeView extends TextView {

    /**
     * Gravity for each badge position, 1 to 4: top left, top right, bottom left, bottom right.
     */
    private static final int[] POSITION_GRAVITY = {
            Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
            Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT};

    /**
     * Kept in a field so setBadgeBackgroundColor can recolour the same drawable without replacing
     * the background.
     */
    private final GradientDrawable mBackground = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        // 8dp corners; at density 3.0 the radius is 24 px.
        mBackground.setCornerRadius(8 * density);
        mBackground.setColor(Color.RED);
        setBackground(mBackground);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setGravity(Gravity.CENTER);
        int padding = (int) (5 * density);
        setPadding(padding, 0, padding, 0);
        // Hidden until show(), so creating a badge changes nothing visible.
        setVisibility(GONE);

        if (target != null && target.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) target.getParent();
            ViewGroup container = parent;
            // A target already in a Container is one that an earlier badge wrapped, so the badge
            // joins it instead of wrapping again.
            if (!(parent instanceof Container)) {
                // The index and params are read before the target is removed, since removal loses
                // its position and the parent may discard its params.
                int index = parent.indexOfChild(target);
                ViewGroup.LayoutParams params = target.getLayoutParams();
                parent.removeViewAt(index);
                container = new Container(context);
                // The target fills the wrapper, and the wrapper takes the target's old params and
                // index, so the layout around it does not change.
                container.addView(target, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                parent.addView(container, index, params);
            }
            // New badges start at position 2, the top right corner.
            container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_GRAVITY[1]));
        }
    }

    /**
     * 1: top left, 2: top right (the default), 3: bottom left, 4: bottom right.
     */
    public void setBadgePosition(int position) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Params are null for a badge never attached, so the call does nothing there.
        if (params != null) {
            // Positions outside 1 to 4 throw ArrayIndexOutOfBoundsException.
            params.gravity = POSITION_GRAVITY[position - 1];
            setLayoutParams(params);
        }
    }

    public void setBadgeBackgroundColor(int color) {
        mBackground.setColor(color);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** The FrameLayout that holds a target and its badges. */
    private static final class Container extends FrameLayout {
        Container(Context context) {
            super(context);
        }
    }
}
