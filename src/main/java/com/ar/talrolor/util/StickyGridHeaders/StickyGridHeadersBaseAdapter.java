package com.ar.talrolor.util.StickyGridHeaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter with explicit headers: a header count and an item count under each header, instead of a
 * header ID per item.
 */
public interface StickyGridHeadersBaseAdapter extends ListAdapter {
	/**
	 * @return The number of headers in this adapter.
	 */
	public int getNumHeaders();

	/**
	 * @return The number of GridView items under this header.
	 */
	public int getCountForHeader(int header);
	
	/**
	 * @return A view that will represent the item at the given header.
	 * Works the same way as
	 * {@link android.widget.ListAdapter#getView(int, View, ViewGroup)}
	 */
	public View getHeaderView(int position, View convertView, ViewGroup parent);
}
