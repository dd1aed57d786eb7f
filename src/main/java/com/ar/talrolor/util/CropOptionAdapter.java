/*
 * Adapter for the list of crop apps. It builds each row in code as a TextView with the option's
 * icon on the left and its title as text, reusing recycled rows.
 */
package com.ar.talrolor.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * List of the crop apps to choose from: each row shows an option's icon and title.
 */
public class CropOptionAdapter extends ArrayAdapter<CropOption>
{
	public CropOptionAdapter(Context context, List<CropOption> options)
	{
		// The layout resource is 0 because getView is overridden and never inflates anything.
		super(context, 0, options);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Recycled rows are always TextViews built below, so the cast holds.
		TextView row = (TextView) convertView;
		float density = getContext().getResources().getDisplayMetrics().density;
		if (row == null)
		{
			row = new TextView(getContext());
			// 12dp in pixels; at density 2.0 this is 24 px of padding and icon gap.
			int padding = (int) (12 * density);
			row.setPadding(padding, padding, padding, padding);
			row.setCompoundDrawablePadding(padding);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// With no unit given, setTextSize takes scaled pixels (sp).
			row.setTextSize(16);
		}

		CropOption option = getItem(position);
		row.setText(option.title);
		// App icons come in many sizes, so each is drawn 40dp square.
		Drawable icon = option.icon;
		if (icon != null)
		{
			int size = (int) (40 * density);
			icon.setBounds(0, 0, size, size);
		}
		// setCompoundDrawables uses the bounds set above rather than the icon's own size. A null
		// icon clears the icon a recycled row may still show.
		row.setCompoundDrawables(icon, null, null, null);
		return row;
	}
}
