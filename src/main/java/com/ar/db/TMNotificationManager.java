/*
 * Static front end for notifications: it posts status-bar alerts, stores incoming batches, and
 * runs reads and read-marking on TMService.sLocalCommandExecutor against the shared
 * TMService.sNotificationDb. Queries and the unread count run as TMAsyncTask subclasses. Each
 * keeps its result in a field during doInBackgroundInner, then hands it with any error message to
 * the caller's ITmCallback in onPostExecute. After a batch is stored, the single registered
 * observer is told on the main thread. The mark-read methods return at once and report nothing
 * back.
 */
package com.ar.db;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.ar.Util;
import com.ar.db.TMService.AsyncTaskResult;
import com.ar.db.TMService.ITmCallback;
import com.ar.db.TMService.ITmDataChangeObserver;
import com.ar.db.TMService.TMAsyncTask;
import com.galrono.R;

import java.util.List;
import java.util.concurrent.Executor;

public class TMNotificationManager {
    final static String TAG = TMNotificationManager.class.getSimpleName();
    
    /**
     * These serve as both notification ids and PendingIntent request codes. Posting again with the
     * same id replaces the notification already shown.
     */
    final static int NOTIFY_ID_PAIR         = 10001;
    final static int NOTIFY_ID_EVENT        = 10002;
    final static int NOTIFY_ID_COMMENT      = 10003;
    
    /**
     * Holds one observer only; registering another replaces it.
     */
    private static ITmDataChangeObserver<Integer, List<TMNotification>> sDataChangeObserver = null;
    
    public static 
    void notifyStatusBar(Context context, String title, String text, int notifyId, Intent intent)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        NotificationCompat.Builder notifyBuilder = new NotificationCompat.Builder(context)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_LIGHTS);

        Uri ringtone = TMPush.Config.getRingtone();
        boolean vibrate = TMPush.Config.getVibration();
        // For NotificationCompat, the first value is the delay before vibrating and the second is
        // the vibration length, here 300 ms each.
        long[]vibratePattern = new long[]{300, 300};
        
        // When vibration is enabled it is set in both branches. The sound is set only when a
        // ringtone is configured; otherwise the notification has only the default lights.
        if (ringtone == null) {
            if (vibrate) notifyBuilder.setVibrate(vibratePattern);
        } else {
            if (vibrate) notifyBuilder.setVibrate(vibratePattern);
            notifyBuilder.setSound(ringtone);
        }

        // Starting an activity from a notification rather than from an existing activity requires
        // a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // notifyId serves as the request code, so each notification id gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces an existing one's extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, 
                notifyId, 
                intent, 
                PendingIntent.FLAG_UPDATE_CURRENT
            );
        
        notifyBuilder.setContentIntent(pendingIntent);
        notificationManager.notify(notifyId, notifyBuilder.build());
    }
    
    public static void registerObserver(ITmDataChangeObserver<Integer, List<TMNotification>> observer) {
        sDataChangeObserver = observer;
    }
    
    public static void unregisterObserver(ITmDataChangeObserver<Integer, List<TMNotification>> observer) {
        // Clears the slot only when the same instance is passed, so a stale unregister cannot
        // remove a newer observer.
        if (sDataChangeObserver == observer) sDataChangeObserver = null;
    }

    public static void query(int number, ITmCallback<List<TMNotification>> callback) {
        new QueryAsyncTask(TMService.sLocalCommandExecutor, callback).execute(number);
    }

    public static void getUnReadCount(ITmCallback<Integer> callback) {
        new CountUnreadAsyncTask(TMService.sLocalCommandExecutor, callback).execute();
    }
    
    /**
     * Runs on the caller's thread. The observer hears of the batch only when every row was stored,
     * since insert rolls back on any failure.
     */
    protected static void insertNotification(List<TMNotification> notifList) {
        if (TMService.sNotificationDb.insert(notifList)) {
            notifyDataChange(notifList);
        }
    }

    /**
     * Runs on the executor and returns before the update is done; no callback or observer is told.
     */
    public static void setAllRead() {
        TMService.sLocalCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TMService.sNotificationDb.setAllRead();
            }
        });
    }
    
    public static void setEventRead(final String eventId) {
        TMService.sLocalCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TMService.sNotificationDb.setEventRead(eventId);
            }
        });
    }
    
    public static void setEventCommentRead(final String eventId) {
        TMService.sLocalCommandExecutor.execute(new Runnable() {
            @Override
            public void run() {
                TMService.sNotificationDb.setCommentRead(eventId);
            }
        });
    }
    
    private static void notifyDataChange(final List<TMNotification> notifList) {
        if (null != sDataChangeObserver) {
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the observer may be unregistered between posting and
                    // running on the main thread.
                    if (null != sDataChangeObserver) {
                        // The first argument is always 0 here.
                        sDataChangeObserver.onChange(0, notifList);
                    }
                }
            });
        }
    }
    
    private static class CountUnreadAsyncTask extends TMAsyncTask<Object, Long> {
        ITmCallback<Integer> mCallback = null;
        /**
         * Set on the executor thread in doInBackgroundInner and read in onPostExecute. The
         * AsyncTaskResult carries only the error message, which this task never sets.
         */
        int mRetCount = 0;
        
        CountUnreadAsyncTask(Executor executor, ITmCallback<Integer> callback) {
            super(executor);
            mCallback = callback;
        }
        
        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }
        
        @Override
        protected AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, CountUnreadAsyncTask.class.getSimpleName() + "::doInBackground()");
            Util.TMLogger.LogD(TAG, String.format("Thread: %d %s", Thread.currentThread().getId(), Thread.currentThread().getName()));

            AsyncTaskResult ret = new AsyncTaskResult();
            
            mRetCount = TMService.sNotificationDb.countUnread();
            
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress)
        {
            mCallback.onProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            mCallback.onComplete(mRetCount, result.getErrorMessage());
        }
    }
    
    private static class QueryAsyncTask extends TMAsyncTask<Object, Long> {
        ITmCallback<List<TMNotification>> mCallback = null;
        List<TMNotification> mRetList = null;
        
        QueryAsyncTask(Executor executor, ITmCallback<List<TMNotification>> callback) {
            super(executor);
            mCallback = callback;
        }
        
        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }
        
        @Override
        protected AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, QueryAsyncTask.class.getSimpleName() + "::doInBackground()");
            Util.TMLogger.LogD(TAG, String.format("Thread: %d %s", Thread.currentThread().getId(), Thread.currentThread().getName()));

            // execute(number) autoboxes the int, so params[0] arrives as an Integer.
            int number = (Integer) params[0];
            
            mRetList = TMService.sNotificationDb.query(number);

            AsyncTaskResult ret = new AsyncTaskResult();
            
            // A null list is reported as "Failed to query", and the null list is still passed to
            // onComplete.
            if (null == mRetList) {
                ret.setErrorMessage("Failed to query");
            }
            
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress)
        {
            mCallback.onProgress(progress[0]);
        }
        
        @Override
        protected void onPostExecute(final AsyncTaskResult result) {
            mCallback.onComplete(mRetList, result.getErrorMessage());
        }
    }
}
