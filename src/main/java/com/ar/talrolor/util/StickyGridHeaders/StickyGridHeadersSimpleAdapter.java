package com.ar.talrolor.util.StickyGridHeaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adapter whose sections come from the items themselves. Items that return the same getHeaderId
 * share one header view.
 */
public interface StickyGridHeadersSimpleAdapter extends ListAdapter {
	
	/**
	 * @return An ID for the header at the given position.<br/><br/>
	 * For two items to have the same header and therefore the same ID, the name of the
	 * section that is to be shown when either one of the items is at the top of the
	 * screen must be identical between both items.
	 * @param position The position of the item within the adapter's data set
	 * whose header's ID we want.
	 */
	public long getHeaderId(int position);
	
	/**
	 * @return A view representation of the header that you can edit.
	 * @param position The position of the item within the adapter's data set
	 * 			whose header view we want.
	 * 
	 * @param convertView The old view to reuse, if possible. Note: You should check 
	 * 			that this view is non-null and of an appropriate type before using.
	 */
	public View getHeaderView(int position, View convertView, ViewGroup parent);

    /**
     * Generic click callback. StickersArrayAdapter passes id 0 and the clicked sticker as data.
     */
    public interface ViewClickListener {
        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        void onViewClicked(View v, long id, Object data);
    }
}
