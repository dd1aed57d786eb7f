/*
 * EditText that applies a FontManager typeface when constructed. Only the three-argument
 * constructor reads a type attribute, where 0 gives the app font and any other value gives the
 * menu font.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.EditText;

import com.ar.talrolor.util.FontManager;
import com.galrono.R;

public class EditTextWithFont extends EditText {

    /**
     * Ignores any font attribute in attrs and always uses the app font.
     */
    public EditTextWithFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getAppFont(context));
    }

    public EditTextWithFont(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewWithFont, defStyle, 0);
        int type = a.getInt(0, 0);
        // Any nonzero type, not only 1, selects the menu font.
        if(type == 0) {
            setTypeface(FontManager.getAppFont(context));
        } else {
            setTypeface(FontManager.getMenuFont(context));
        }
    }

    public EditTextWithFont(Context context) {
        super(context);
        setTypeface(FontManager.getAppFont(context));
    }
}
