/*
 * Listens for broadcasts and, when the action is boot completed or user present, only logs a
 * message; no other work is done for any action.
 */
package com.ar.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ar.Util.TMLogger;

public class DeviceOnReceiver extends BroadcastReceiver {
	private static final String TAG = DeviceOnReceiver.class.getSimpleName();
	Context mApplicationContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		TMLogger.LogD(TAG, "onReceive");
		String intentAction = intent.getAction();
		if (intentAction.compareTo(Intent.ACTION_BOOT_COMPLETED) == 0 || intentAction.compareTo(Intent.ACTION_USER_PRESENT) == 0) {
			TMLogger.LogD(TAG, "going to starting ");
		}
	}
}
