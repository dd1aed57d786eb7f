/*
 * Passes each broadcast it receives to the single registered listener, ignores the boolean result,
 * and does nothing while no listener is set.
 */
package com.ar.talrolor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DateChangeReceiver extends BroadcastReceiver {
    public static String DATE_CHANGE_INTENT = "com.galrono.DateChangeReceiver";
    // Interface
    public static interface DateChangeListener {
    	boolean onDateChanged();
    }
    
	// DateChangeListener
	private DateChangeListener mListener;
	

    /**
     * Replaces any earlier listener; passing null stops forwarding.
     */
    public void setDateChangeListener(DateChangeListener listener) {
    	mListener = listener;
    }
    
    @Override
	public void onReceive(Context context, Intent intent) {
    	if (mListener != null) {
    		mListener.onDateChanged();
    	}
    }
}
