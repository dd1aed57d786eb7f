/*
 * Turns each incoming push broadcast into an optional status-bar notification and, for event and
 * comment pushes, a background sync through BackgroundSyncService. The category parsed by TMPush
 * sets the notification id, title and text. Event and comment ids come from counters kept in a
 * separate preference file.
 */
package com.ar.db;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.ar.Util.TMLogger;
import com.ar.talrolor.ui.LoadingActivity;

public class PushReceiver extends BroadcastReceiver {
	private static final String TAG = "PushReceiver";
	public static final String ACTION_PUSH = "com.galrono.UPDATE_STATUS";
	public static final String ACTION_PUSH_V2 = "com.galrono.UPDATE_STATUS_V2";
	static final String PREF_NAME = "PUSH_PREFERENCE";
	static final String PUSH_EVENT_COUNT = "PUSH_EVENT_COUNT";
	static final String PUSH_COMMENT_COUNT = "PUSH_COMMENT_COUNT";
	private static int event_counter = 0;
	private static int comment_counter = 0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		TMLogger.LogD(TAG, "onReceive");
		String intentAction = intent.getAction();		
		
		int category = TMPush.parsePushCategory(intent);
		int notifId = 0;
		String title = "";
		String info = "";
		
		Intent launcherIntent = new Intent(context, LoadingActivity.class);
		// Appending a random number gives each launcher intent an action distinct from earlier
		// ones.
		launcherIntent.setAction(ACTION_PUSH_V2 + Math.random());
		
		Bundle b = intent.getExtras();
	    launcherIntent.putExtras(b);
		launcherIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean notify = false;
		
		if (TMPush.isPairPush(category)) {
			notifId = TMNotificationManager.NOTIFY_ID_PAIR;				
			title = TMPush.formatPairPushTitle(context, intent);
			info = TMPush.formatPairPushInformation(context, intent);
			notify = true;
		} else
		if (TMPush.isEventPush(category)) {
			// Only added events are shown; delete and modify pushes show nothing but are still
			// synced below.
			if (category == TMPush.PUSH_CATEGORY_EVENT_ADD) {
				// Only the last three digits of the stored count are used, so ids run from
				// 10002000 to 10002999; the 1234th event push gets 10002234.
				notifId = 10002000 + incCounter(PUSH_EVENT_COUNT) % 1000;
				title = TMPush.formatEventPushTitle(context, intent);
				info = TMPush.formatEventPushInformation(context, intent);
				notify = true;				
			} else
				notify = false;
			
			// schedule in background
			BackgroundSyncService.startService(context, BackgroundSyncService.SYNCTYPE_FROM_PUSH, TMPush.getPushBundle(intent));
		} else
		if (TMPush.isCommentPush(category)) {
			// The id has no wrap here: the third comment push gets 10003003, and the id keeps
			// growing with the stored count.
			notifId = 10003000 + incCounter(PUSH_COMMENT_COUNT);
			title = TMPush.formatCommentPushTitle(context, intent);
			info = TMPush.formatCommentPushInformation(context, intent);	
			notify = true;	
			
			// schedule in background
			BackgroundSyncService.startService(context, BackgroundSyncService.SYNCTYPE_FROM_PUSH, TMPush.getPushBundle(intent));		
		}		
		
		// Pushes of an unknown category leave notify false and produce nothing. When the config is
		// disabled, no notification is posted, but syncs were already scheduled above.
		if (true == TMPush.Config.getEnable() && notify == true)
			TMNotificationManager.notifyStatusBar(context, title, info, notifId, launcherIntent);
	}
	
	/**
	 * Reads, increments and writes back the count for the given key and returns the new value, so
	 * the first call yields 1. The write goes through apply() and lands asynchronously.
	 */
	public int incCounter(String push_type) {
		SharedPreferences settings = null;
		if (0 == 0) {
			settings = TMService.sApplicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);	
		}
		
		int count = settings.getInt(push_type, 0);
		
		SharedPreferences.Editor editor = settings.edit(); 
		editor.putInt(push_type, ++count);
		editor.apply();
		
		return count;
	}
}
