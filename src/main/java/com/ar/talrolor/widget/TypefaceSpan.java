/*
 * Applies one typeface to spanned text for both measuring and drawing, so measured widths match
 * what is drawn; the typeface is chosen once in the constructor and set on every paint the span is
 * handed.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.ar.talrolor.util.FontManager;

/**
 * Sets a font from the assets on the spanned text, for example on the action bar title.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	/**
	 * fontName is the file name under assets/fonts without ".otf", as FontManager names its
	 * fonts. The app font comes from FontManager's cache.
	 */
	public TypefaceSpan(Context context, String fontName) {
		// Only the app font's name is served from the shared FontManager cache; any other name
		// loads a new typeface from the assets each time a span is built.
		mTypeface = FontManager.getAppFontName().equals(fontName) ? FontManager.getAppFont(context)
				: Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".otf");
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}
}
