/*
 * Plain holder pairing a display title and icon with the Intent that one choice would launch.
 */
package com.ar.talrolor.util;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption
{
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
