/*
 * Loads typefaces from the app's asset fonts on first request and caches each in its own static
 * field, so later calls return the same Typeface object whatever Context is passed. Each getter
 * checks only its own field, so a font that is never requested is never loaded. The font name
 * getter returns a fixed string and loads nothing.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.graphics.Typeface;

public class FontManager
{
	static final String sAppFontPath = "fonts/Whitney-Book.otf";
	static final String sAppBoldFontPath = "fonts/Whitney-Bold.otf";
	static final String sAppItalicFontPath = "fonts/Whitney-MediumItalic.otf";
	static final String sMenuFontPath = "fonts/FuturaStd-Heavy.otf";
	static final String sLoginFontPath = "fonts/MercuryTextG4-Roman.otf";
	static final String sAppFontName = "Whitney-Book";
	/**
	 * Each stays null until its getter first runs, and only the Context given on that first call
	 * is used to read the assets.
	 */
	static Typeface sAppFont, sMenuFont, sAppBoldFont, sAppItalicFont,
			sLoginFont;

	public static Typeface getAppFont(Context context)
	{
		if (sAppFont == null)
			sAppFont = Typeface.createFromAsset(context.getAssets(),
					sAppFontPath);
		return sAppFont;
	}

	public static Typeface getMenuFont(Context context)
	{
		if (sMenuFont == null)
			sMenuFont = Typeface.createFromAsset(context.getAssets(),
					sMenuFontPath);
		return sMenuFont;
	}

	public static Typeface getAppBoldFont(Context context)
	{
		if (sAppBoldFont == null)
			sAppBoldFont = Typeface.createFromAsset(context.getAssets(),
					sAppBoldFontPath);
		return sAppBoldFont;
	}

	public static Typeface getAppItalicFont(Context context)
	{
		if (sAppItalicFont == null)
			sAppItalicFont = Typeface.createFromAsset(context.getAssets(),
					sAppItalicFontPath);
		return sAppItalicFont;
	}

	public static Typeface getLoginFont(Context context)
	{
		if (sLoginFont == null)
			sLoginFont = Typeface.createFromAsset(context.getAssets(),
					sLoginFontPath);
		return sLoginFont;
	}

	public static String getAppFontName()
	{
		return sAppFontName;
	}
}
