/*
 * Stores the emoticon keyboard height in a private SharedPreferences file, which is opened on
 * first use, and mirrors the last value read or written in a static field. The getter falls back
 * to a dimension resource when nothing is stored. The setter writes only heights above 100 that
 * differ from the mirrored value.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrono.R;

public class PreferenceUtils
{
	public static final String PREF_NAME = "APP_PREFERENCE";
	public static final String DEFAULT_KEYBOARD_HEIGHT = "DEFAULT_KEYBOARD_HEIGHT";

	static SharedPreferences sAppPreference = null;
	/**
	 * Stays -1 until a get or an accepted set, so any valid first height passes the setter's
	 * equality check.
	 */
	static int sDefaultKeyboardHeight = -1;

	public static int getDefaultKeyboardHeight(Context context)
	{
		if (sAppPreference == null)
			sAppPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		sDefaultKeyboardHeight = sAppPreference.getInt(DEFAULT_KEYBOARD_HEIGHT,
				(int) context.getResources().getDimension(R.dimen.emoticon_keyboard_default_height));
		return sDefaultKeyboardHeight;
	}

	public static void setDefaultKeyboardHeight(Context context, int height)
	{
		// skip when the height matches the cached value
		if (height != sDefaultKeyboardHeight)
		{
			if (sAppPreference == null)
				sAppPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sAppPreference.edit();

			// Heights of 100 or less are dropped without touching the cache or the file, so
			// setting 80 leaves the stored value as it was.
			if (height > 100)
			{
				sDefaultKeyboardHeight = height;
				editor.putInt(DEFAULT_KEYBOARD_HEIGHT, height);
				editor.commit();
			}
		}
	}

}
