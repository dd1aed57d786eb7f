/*
 * Handles sync requests that arrive as intents, mostly from push messages. startService packs a
 * sync type and the push extras into an intent, onHandleIntent reads the type on the IntentService
 * worker thread, and handlePushIntent chooses an event or comment sync by push category. Each sync
 * is wrapped in a Callable and handed by runSyncTask to TMService.sServerCommandExecutor2. The
 * worker thread blocks until the sync finishes or five minutes pass, so intents are handled one
 * after another.
 */
package com.ar.db;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ar.Util.TMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BackgroundSyncService extends IntentService {
	static final String TAG = BackgroundSyncService.class.getSimpleName(); 
	public static final int SYNCTYPE_FROM_PUSH = 1;
	public static String KEY_SYNCTYPE = "key_synctype";
	
	/**
	 * The sync type is written before the bundle's extras are merged in, so a KEY_SYNCTYPE entry
	 * inside the bundle would replace it.
	 */
	public static void startService(Context context, int syncType, Bundle bundle) {
		Intent intent = new Intent(context, BackgroundSyncService.class);
		intent.putExtra(KEY_SYNCTYPE, syncType);
		intent.putExtras(bundle);
		
		context.startService(intent);
	}
	
	private int getIntentType(Intent intent) {
		// An intent with no type reads as 0, which matches no case in onHandleIntent, so it is
		// dropped.
		return intent.getIntExtra(KEY_SYNCTYPE, 0);
		
	}
	public BackgroundSyncService() {
		super(BackgroundSyncService.class.getSimpleName());
		// With redelivery on, an intent whose onHandleIntent has not returned when the process is
		// killed is delivered again after restart, so a push sync is retried rather than lost.
		this.setIntentRedelivery(true);
	}

	public BackgroundSyncService(String name) {
		super(name);
		this.setIntentRedelivery(true);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		TMLogger.LogD(TAG, "onHandleIntent");
		TMLogger.LogD(TAG, String.format("Thread: %d %s", Thread.currentThread().getId() , Thread.currentThread().getName()));
		
		switch(getIntentType(intent)) {
			case SYNCTYPE_FROM_PUSH:
				handlePushIntent(intent);
				break;					
		}
	}
	
	private void handlePushIntent(final Intent intent) {
		int aPushCategory = TMPush.parsePushCategory(intent);
		
		// Categories other than the three event kinds and comments are ignored.
		switch (aPushCategory) {
			case TMPush.PUSH_CATEGORY_EVENT_ADD:
			case TMPush.PUSH_CATEGORY_EVENT_DELETE:
			case TMPush.PUSH_CATEGORY_EVENT_MODIFY:
				TMLogger.LogD(TAG, "handlePushIntent: PUSH_CATEGORY_EVENT...");
				runSyncTask(new Callable<Boolean>() {
					public Boolean call() {
						// Add, delete and modify pushes share one path: the single event's values
						// go into a one-item list and are handed to syncEventDataInternal with a
						// fresh result holder that is never read afterwards.
						ContentValues cvEvent = TMPush.getEventPush(intent);
						List<ContentValues> cvEvents = new ArrayList<ContentValues>(1);
						cvEvents.add(cvEvent);
						TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
						TMDataManager.syncEventDataInternal(cvEvents, ret);
						return true; 
					}					
				});	
				TMLogger.LogD(TAG, "handlePushIntent: PUSH_CATEGORY_EVENT... DONE");
				break;
			case TMPush.PUSH_CATEGORY_COMMENT:
				TMLogger.LogD(TAG, "handlePushIntent: PUSH_CATEGORY_COMMENT");				
				runSyncTask(new Callable<Boolean>() {
					public Boolean call() {
						TMComment cmt = TMPush.getCommentPush(intent);
						List<TMComment> cmts = new ArrayList<TMComment>(1);
						cmts.add(cmt);		
						TMComment.syncCommentInternal(cmts);
						return true;
					}					
				});				
				TMLogger.LogD(TAG, "handlePushIntent: PUSH_CATEGORY_COMMENT DONE");
				break;
		}
		
	}
	
	/**
	 * Blocks the worker thread for at most 300000 ms (1000 * 60 * 5). On timeout, interruption or
	 * a thrown exception the error is only logged. The future is not cancelled, so a timed-out
	 * task may still be running on the executor while the next intent is handled.
	 */
	private void runSyncTask(Callable<Boolean> callable) {
		FutureTask<Boolean> future = new FutureTask<Boolean>(callable);
		TMService.sServerCommandExecutor2.execute(future);
		
		try {
			future.get(1000 * 60 * 5, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
			TMLogger.LogW(TAG, e.toString());
		} catch (ExecutionException e) {
			e.printStackTrace();
			TMLogger.LogW(TAG, e.toString());
		} catch (TimeoutException e) {
			e.printStackTrace();
			TMLogger.LogW(TAG, e.toString());
		}
	}
	
	private void test() {
		TMNotificationManager.getUnReadCount(new TMService.ITmCallback<Integer>() {
			@Override
			public void onPreExecute() {				
			}

			@Override
			public void onProgress(Long aProgress) {				
			}

			@Override
			public void onComplete(final Integer aObject, String aMsgResult) {
				TMLogger.LogD(TAG, "NotificaitonUnRead: " + aObject);
			}			
		});
		
		TMNotificationManager.query(30, new TMService.ITmCallback<List<TMNotification>>() {
			@Override
			public void onPreExecute() {				
			}

			@Override
			public void onProgress(Long aProgress) {				
			}

			@Override
			public void onComplete(final List<TMNotification> topNotifications, String aMsgResult) {
				if (topNotifications != null) {
					TMLogger.LogD(TAG, "Notificaiton : " + topNotifications.size());
					int i = 0;
					for (TMNotification aNotif : topNotifications) {
						TMLogger.LogD(TAG, "" + i++);
						TMLogger.LogD(TAG, "Notificaiton : " + aNotif.getType());
						TMLogger.LogD(TAG, "Notificaiton : " + aNotif.getEventId());
						TMLogger.LogD(TAG, "Notificaiton : " + aNotif.getText());
						TMLogger.LogD(TAG, "Notificaiton : " + aNotif.getDate());
						TMLogger.LogD(TAG, "Notificaiton : " + aNotif.getUpdateTime());
					}
				}
			}			
		});
		
	}
}
