/*
 * Button that sets its typeface from a type integer read from the TextViewWithFont styleable.
 * Types 0 to 4 select different FontManager fonts, and anything else falls back to the app font.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.ar.talrolor.util.FontManager;
import com.galrono.R;

public class ButtonWithFont extends Button {

    public ButtonWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads the first attribute of the TextViewWithFont styleable, defaulting to 0, which is
        // the app font.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont);
        int type = a.getInt(0, 0);
        a.recycle();
        setTypefaceByType(context, type);
    }

    public ButtonWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont, defStyle, 0);
        int type = a.getInt(0, 0);
        a.recycle();
        setTypefaceByType(context, type);
    }

    /**
     * Created without attributes, so it always uses the app font.
     */
    public ButtonWithFont(Context context) {
        super(context);
        setTypeface(FontManager.getAppFont(context));
    }

    /**
     * 0 is app, 1 menu, 2 bold, 3 italic, 4 login; any other value, such as 7, also gives the app
     * font.
     */
    private void setTypefaceByType(Context context, int type) {
        switch (type) {
            case 0:
                setTypeface(FontManager.getAppFont(context));
                break;
            case 1:
                setTypeface(FontManager.getMenuFont(context));
                break;
            case 2:
                setTypeface(FontManager.getAppBoldFont(context));
                break;
            case 3:
                setTypeface(FontManager.getAppItalicFont(context));
                break;
            case 4:
                setTypeface(FontManager.getLoginFont(context));
                break;
            default:
                setTypeface(FontManager.getAppFont(context));
        }
    }
}
