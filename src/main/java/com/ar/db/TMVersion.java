/*
 * Compares the running app's version code, captured by initialize, with the latest and
 * force-upgrade codes returned by the check_for_update Parse cloud function. checkVersion starts a
 * server task only when at least one whole day has passed since the last successful check, whose
 * time is kept in the DB preferences. The task blocks its worker thread on a Syncher until the
 * cloud callback fires or 30 seconds pass. It then hands the built TMVersion, or an error, to the
 * caller's callback. The update prompt can be muted per latest version code through app
 * preferences.
 */
package com.ar.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ar.Util;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.galrono.R;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.Executor;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TMVersion {
    private String mLatestVersion, mForceUpgradeVersion;
    private int mLatestVersionCode, mForceUpgradeVersionCode;
    static volatile String sCurrentVersion;
    static final String TAG = TMVersion.class.getSimpleName();
    static volatile int sCurrentVersionCode;

    /**
     * Must run before any comparison; until then sCurrentVersionCode is 0, so any positive remote
     * code counts as newer.
     */
    static void initialize(Context context) {
        sCurrentVersion = Util.getAppVersion(context);
        sCurrentVersionCode = Util.getAppVersionCode(context);
    }

    protected TMVersion(String latestV, int latestVC, String forceV, int forceVC) {
        mLatestVersion = latestV;
        mLatestVersionCode = latestVC;
        mForceUpgradeVersion = forceV;
        mForceUpgradeVersionCode = forceVC;
    }

    public boolean isNeedForceUpgrade() {
        // The comparison is strict: a current code equal to the force-upgrade code needs no
        // upgrade.
        return sCurrentVersionCode < mForceUpgradeVersionCode;
    }

    public boolean hasNewVersion() {
        return sCurrentVersionCode < mLatestVersionCode;
    }

    public static String getCurrentVersion() {
        return sCurrentVersion;
    }

    public String getLatestVersion() {
        return mLatestVersion;
    }

    static final String PREF_NAME = "APP_PREFERENCE";
    static final String DISABLE_ALERT_APP_VERSION_CODE = "DISABLE_ALERT_APP_VERSION_CODE";

    public boolean getShowUpdateToggle() {
        SharedPreferences prefs = null;
        if (null == prefs) {
            prefs = TMService.sApplicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }

        int toggle = prefs.getInt(DISABLE_ALERT_APP_VERSION_CODE, 0);

        // A stored 0 means the prompt was never dismissed, so it shows. Otherwise it shows only
        // for a newer latest code: dismissed at 12, it stays hidden while the latest is 12 and
        // shows again at 13.
        return 0 == toggle ? true : mLatestVersionCode > toggle;
    }

    public void setShowUpdateToggle(boolean set) {
        SharedPreferences prefs = null;
        if (null == prefs) {
            prefs = TMService.sApplicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = prefs.edit();
        // true clears the dismissal; false records the current latest code as dismissed.
        if (set) {
            editor.putInt(DISABLE_ALERT_APP_VERSION_CODE, 0);
        } else {
            editor.putInt(DISABLE_ALERT_APP_VERSION_CODE, mLatestVersionCode);
        }

        editor.commit();
    }

    /**
     * Returns true only when a task was started; when it returns false, the callback receives no
     * calls.
     */
    static public boolean checkVersion(TMService.ITmCallback<TMVersion> callback) {
        boolean ret = false;
        if (isNeedToCheckVersion()) {
            new CheckVersionAsyncTask(TMService.sServerCommandExecutor2, callback).execute();
            ret = true;
        }

        return ret;
    }

    private static boolean isNeedToCheckVersion() {
        long lastSyncTime = getLastSyncTime();
        Date lastSyncDate = new Date(lastSyncTime);
        DateTime dateTime2 = new DateTime(lastSyncDate);
        Date current = new Date();
        DateTime dateTime1 = new DateTime(current);
        // Joda counts whole days between the two instants, so a call 23 hours after the last check
        // is skipped. A stored time of 0, meaning never synced, gives a large count and forces a
        // check.
        Days d = Days.daysBetween(dateTime2, dateTime1);

        int days = d.getDays();

        boolean ret = (days == 0) ? false : true;

        return ret;
    }

    private static long getLastSyncTime() {
        // Returns 0 until a check has succeeded once.
        return TMService.sDBPreferences.getLong("version_last_sync_time", 0);
    }

    private static void stampSyncTime() {
        SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
        Date date = new Date();
        editor.putLong("version_last_sync_time", date.getTime());
        editor.commit();
    }

    private static class CheckVersionAsyncTask extends TMService.TMServerAsyncTask<Object, Long> {
        TMService.ITmCallback<TMVersion> mCallback = null;
        /**
         * Set only by the cloud callback on success; it stays null on error or timeout and is
         * passed unchanged to onComplete.
         */
        TMVersion retVersion = null;
        final Util.Syncher sync = new Util.Syncher();

        CheckVersionAsyncTask(Executor executor, TMService.ITmCallback<TMVersion> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, "CheckVersionAsyncTask");

            final TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

            HashMap<String, Object> map = new HashMap<>();
            map.put("client_version", sCurrentVersion);
            // The Parse call returns at once and reports through its own callback, which is why
            // the Syncher wait below is needed.
            ParseCloud.callFunctionInBackground("check_for_update", map, new FunctionCallback<HashMap<String, String>>() {
                @Override
                public void done(HashMap<String, String> resultData, ParseException e) {
                    if (null != e) {
                        String error = String.format("Failed to check app version: %s", e.toString());
                        result.setErrorMessage(error);
                    } else {
                        String lv = resultData.get("latest_version");
                        // Version codes arrive as strings and are parsed to int before the
                        // TMVersion is built.
                        int lvc = Integer.parseInt(resultData.get("latest_version_code"));
                        String fuv = resultData.get("force_upgrade_version");
                        int fuvc = Integer.parseInt(resultData.get("force_upgrade_version_code"));
                        Util.TMLogger.LogD(TAG, String.format("lv(%s, %d), fuv (%s, %d)", lv, lvc, fuv, fuvc));
                        retVersion = new TMVersion(lv, lvc, fuv, fuvc);
                    }
                    // Signalled on both success and error, so the waiting worker wakes without
                    // reaching the timeout.
                    sync.setReadyAndnotify();
                }
            });

            // Block until the cloud callback finishes or the request times out
            if (false == sync.waitForReady(30 * 1000L)) {
                Util.TMLogger.LogW(TAG, "request timeout");
                result.setErrorMessage(TMService.sApplicationContext.getString(R.string.request_timeout));
            }

            // Only a successful check stamps the time, so a failed or timed-out check is retried
            // on the next checkVersion call.
            if (result.isSucceed()) {
                stampSyncTime();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            // After a failure retVersion is null, so the callback gets null together with the
            // error message.
            mCallback.onComplete(retVersion, result.getErrorMessage());
        }
    }
}
