/*
 * Reads the default display's metrics once, in the constructor, and serves the pixel width and
 * height from that snapshot.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class LayoutManager
{
	/**
	 * Never refreshed after construction, so the values describe the display as it was then, for
	 * example before a rotation.
	 */
	DisplayMetrics mMetrics;

	public LayoutManager(Context context)
	{
		mMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(mMetrics);
	}

	public int getDisplayWidth()
	{
		return mMetrics.widthPixels;
	}

	public int getDisplayHeight()
	{
		return mMetrics.heightPixels;
	}
}
