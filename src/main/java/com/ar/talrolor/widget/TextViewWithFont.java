/*
 * A TextView that picks its typeface from FontManager using an integer read from the
 * TextViewWithFont styleable attributes, defaulting to the app font.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ar.talrolor.util.FontManager;
import com.galrono.R;

public class TextViewWithFont extends TextView {

	public TextViewWithFont(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray nTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.TextViewWithFont);

		// Reads the first attribute of the styleable with default 0, so a view without it gets the
		// app font; the value is kept before recycle returns the array for reuse.
		int index = nTypedArray.getInt(0, 0);
		nTypedArray.recycle();
		setTypefaceByType(context, index);
	}

	public TextViewWithFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray nTypedArray = context.obtainStyledAttributes(attrs,
				R.styleable.TextViewWithFont, defStyle, 0);

		int index = nTypedArray.getInt(0, 0);
		nTypedArray.recycle();
		setTypefaceByType(context, index);
	}

	/**
	 * The code-only constructor has no attributes to read, so it always uses the app font.
	 */
	public TextViewWithFont(Context context) {
		super(context);

		setTypeface(FontManager.getAppFont(context));
	}

	// 0: app, 1: menu, 2: bold app, 3: italic app, 4: login; anything else falls back to the app font.
	protected void setTypefaceByType(Context context, int index) {
		switch (index) {
		default:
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

		}
	}
}
