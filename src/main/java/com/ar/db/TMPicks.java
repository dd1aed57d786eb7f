/*
 * Holds one pick record and the static entry points that load, check and sync picks in the
 * background. sync calls a server cloud function with the display language and country, converts
 * the returned objects into TMPicks and inserts them into the local picks database. After a sync
 * that inserts something, it stores the sync time in shared preferences, which needSync and
 * hasDataToQuery read. query, checkUnreadPicksAsyncTask and updateViewStatusAsSeen run on the
 * local command executor. Each task reports its start, progress and result to an ITmCallback, and
 * onComplete gets the task's result together with its error message.
 */
package com.ar.db;

import android.content.SharedPreferences;

import com.ar.Util;
import com.ar.talrolor.util.TimeManager;
import com.parse.ParseCloud;
import com.parse.ParseObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.joda.time.Days;

public class TMPicks {
    private static final String TAG = TMPicks.class.getSimpleName();

    /**
     * The two placeholders are bound in order as country, then language. QueryAsyncTask's fallback
     * depends on this order, because it keeps selectionArgs[0] as the country and replaces only
     * the language. Rows whose picks_order is -1 are left out.
     */
    public static final String PICKS_SELECTION_STATEMENT = "picks_order!=-1 AND country=? AND language=?";

    public String objectID = "";
    String picksID = "";
    String name = "";
    String language = "";
    String country = "";
    /**
     * Null when the server object had no category; convertObject2Picks puts at most one entry
     * here.
     */
    List<String> categories = null;
    String hrefImage = "";
    String hrefSource = "";
    /**
     * -1 is both the default and the value getInt returns when the server object has no "order"
     * key.
     */
    int order = -1;
    String place = "";
    String time = "";
    boolean isCategory = false;
    /**
     * Null on a new instance; convertObject2Picks sets it to "" when "create_date" is missing.
     */
    String createDateString;
    List<TMPicks> subPicks = null;
    int viewStatus = 0;

    public String getObjectId() {
        return objectID;
    }
    public String getPicksID() { return picksID; }

    public String getName() {
        return name;
    }
    public String getLanguage() { return language; }
    public String getCountry() {
        return country;
    }

    public List<String> getCategories() { return categories; }
    /**
     * Returns "" instead of null when there is no category, so callers can use it as a plain ID
     * string.
     */
    public String getCategoryID() { return (categories == null || categories.size() == 0) ? "" : categories.get(0); }

    public String getHrefSource() {
        return hrefSource;
    }
    public String getHrefImage() {
        return hrefImage;
    }
    public int getOrder() { return order; }

    public String getPlace() {
        return place;
    }
    public String getTime() {
        return time;
    }
    public boolean isCategory() {return isCategory;}
    public List<TMPicks> getSubPicks() { return subPicks; }
    public int getViewStatus() { return viewStatus;}
    public String getCreateDateString() { return createDateString; }

    // Counts whole days from the day after creation until today; an unparsable date counts as not new
    public boolean isNewInDays(int daysCount) {
        // Starting at daysCount means a parse failure makes the final check false.
        int days = daysCount;

        try {
            // The trailing Z is a quoted literal, not a zone pattern, so the zone has to be set to
            // UTC on the next line to read the value as UTC.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date date = format.parse(createDateString);
            DateTime createDate = new DateTime(date).plusDays(1);
            // Both ends are cut to midnight, so only calendar days count. Created yesterday: plus
            // one day is today, which gives 0 days, and 0 < 3 is true. Created four days ago with
            // daysCount 3: the shifted date is three days back, and 3 < 3 is false.
            days = Days.daysBetween(createDate.toDateMidnight(), new DateTime(new Date()).toDateMidnight()).getDays();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return days < daysCount;
    }

    public void updateViewStatusAsSeen() {
        // Kept so the in-memory status can be rolled back if the database write fails.
        final int oldViewStatus = viewStatus;
        // Set before the task starts because the background write reads this object's current
        // viewStatus through TMPicks.this.
        viewStatus = TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_SEEN;

        new UpdateViewStatusAsSeenAsyncTask(TMService.sLocalCommandExecutor,
                new TMService.ITmCallback<Boolean>() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onProgress(Long data) {

                    }

                    @Override
                    public void onComplete(Boolean succeed, String message) {

                        if (!succeed) {
                            // Runs in onPostExecute, so the rollback happens only after the
                            // background write has reported failure.
                            viewStatus = oldViewStatus;
                            Util.TMLogger.LogE(TAG, "Failed to update view status as seen:" + message);
                        }
                    }
                }).execute();
    }

    public static boolean needSync() {
        // Reads 0 when no sync has ever stored a time.
        long lastSyncTime = TMService.sDBPreferences.getLong("galrono_picks_last_sync_time", 0);
        return TimeManager.oneDayLongerThan(new Date(lastSyncTime), new Date());
    }

    public static boolean hasDataToQuery() {
        long lastSyncTime = TMService.sDBPreferences.getLong("galrono_picks_last_sync_time", 0);
        // Nonzero only after a sync whose insert returned a non-empty list, since that is the only
        // place the key is written.
        return lastSyncTime != 0;
    }

    public static void checkUnreadPicksAsyncTask(TMService.ITmCallback<Boolean> callback)
    {
        new CheckUnreadPicksAsyncTask(TMService.sLocalCommandExecutor,
                callback).execute();
    }

    public static void query(String[] projection, String selection, String[] selectionArgs, String sortOrder, TMService.ITmCallback<List<TMPicks>> callback) {
        // The four arguments are passed by position; QueryAsyncTask casts params[0] to params[3]
        // in this same order.
        new QueryAsyncTask(TMService.sLocalCommandExecutor,
                callback).execute(projection, selection, selectionArgs, sortOrder);
    }

    public static void sync(final TMService.ITmCallback<Boolean> callback) {
        // Server work uses its own executor, separate from the local command executor used by the
        // database tasks.
        new SyncAsyncTask(TMService.sServerCommandExecutor2,
                callback).execute();
    }

    private static class CheckUnreadPicksAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback = null;
        /**
         * Stays false unless the unread count is positive. This task never sets an error.
         */
        Boolean mRetHasNewPicks = false;

        CheckUnreadPicksAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            // A count of zero and a count of one both end up as a single boolean; the number
            // itself is not passed to the callback.
            int count = TMService.sPicksDb.countForUnreadPicks();
            if (count > 0) {
                mRetHasNewPicks = true;
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            mCallback.onComplete(mRetHasNewPicks, result.getErrorMessage());
        }
    }

    private static class QueryAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<List<TMPicks>> mCallback = null;
        List<TMPicks> mRetList = null;

        QueryAsyncTask(Executor executor, TMService.ITmCallback<List<TMPicks>> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            String[] projection = (String[]) params[0];
            String selection = (String) params[1];
            String[] selectionArgs = (String[]) params[2];
            String sortOrder = (String) params[3];

            // mRetList can be null (a failed query), empty, or filled; only the empty case starts
            // the fallbacks below.
            mRetList = TMService.sPicksDb.query(projection, selection, selectionArgs, sortOrder);

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // Only a failed query sets an error. When the first returns empty, the task tries the
            // same country in English, then GLOBAL in English. It can complete with an empty list
            // and no error.
            if (mRetList != null && mRetList.size() == 0) {
                // Assumes the caller used PICKS_SELECTION_STATEMENT or a selection with the same
                // argument order. For example, {"FR","fr"} with no rows becomes {"FR","en"}, and
                // then {"GLOBAL","en"}.
                String[] newSelectionArgs = {selectionArgs[0], "en"};
                mRetList = TMService.sPicksDb.query(projection, selection, newSelectionArgs, sortOrder);
                //Fall back to the global picks in English
                if (mRetList != null && mRetList.size() == 0) {
                    String[] globalSelectionArgs = {"GLOBAL", "en"};
                    mRetList = TMService.sPicksDb.query(projection, selection, globalSelectionArgs, sortOrder);
                }
            }
            // Checks only the outcome of the last query attempted, so a null at any fallback step
            // becomes an error.
            if (mRetList == null) {
                ret.setErrorMessage("Failed to query galrono picks.");
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            mCallback.onComplete(mRetList, result.getErrorMessage());
        }
    }

    /**
     * Non-static so that the background step can pass the enclosing pick to updateViewStatus.
     */
    private class UpdateViewStatusAsSeenAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback;

        UpdateViewStatusAsSeenAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);

            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            // The database update reads the status already set by updateViewStatusAsSeen.
            if (!TMService.sPicksDb.updateViewStatus(TMPicks.this)) {
                ret.setErrorMessage("Failed to update picks view status");
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress){
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result){
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }

    }

    private static class SyncAsyncTask extends TMService.TMServerAsyncTask<Void, Long>
    {
        TMService.ITmCallback<Boolean> mCallback = null;

        SyncAsyncTask(ExecutorService executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
            Util.TMLogger.LogD(TAG, "SyncAsyncTask:: doInBackground");

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            // Returns null when the cloud call throws a ParseException, and in that case ret
            // already carries the error message.
            List<TMPicks> list = syncAllNewFromServer(ret);
            if(ret.isSucceed() && list != null){
                Util.TMLogger.LogD(TAG, String.format("Found %d comments to update", list.size()));
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress){
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result){
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }
    }

    private static List<TMPicks> syncAllNewFromServer(TMService.AsyncTaskResult ret) {
        List<TMPicks> finalList = null;
        try {
            HashMap<String, Object> parameters = new HashMap<String, Object>();
            // The language and country come from the app's display settings, not from any stored
            // pick.
            parameters.put("language", Util.getPicksDisplayLanguage(TMService.sApplicationContext));
            parameters.put("country", Util.getPicksDisplayCountry(TMService.sApplicationContext));

            // A blocking network call, which is why this runs only from SyncAsyncTask's background
            // step.
            ArrayList<ParseObject> objects = ParseCloud.callFunction("get_galrono_picks", parameters);
            List<TMPicks> list = convertObject2Picks(objects);

            // The insert is told whether the local table was empty before this sync.
            int currentRecordCount = TMService.sPicksDb.count();
            finalList = TMService.sPicksDb.insertPicksToDb(list, currentRecordCount == 0);
            // A null or empty insert result leaves the stored sync time unchanged, so on a fresh
            // install hasDataToQuery stays false.
            if (finalList != null && !finalList.isEmpty()) {
                //Remember when the last successful sync happened
                SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
                editor.putLong("galrono_picks_last_sync_time", new Date().getTime());
                editor.commit();
            }
        } catch (com.parse.ParseException pe) {
            ret.setErrorMessage(pe.getLocalizedMessage());
        }
        return finalList;
    }

    static boolean getBoolean(ParseObject object, String key) {
        // A missing key gives false; any nonzero integer counts as true.
        return object.has(key) && object.getInt(key) != 0;
    }

    static int getInt(ParseObject object, String key) {
        // A missing key gives -1, the same value the order field defaults to.
        return object.has(key) ? object.getInt(key) : -1;
    }

    static String getString(ParseObject object, String key) {
        // A missing key gives "", never null.
        return object.has(key) ? object.getString(key) : "";
    }

    private static List<TMPicks> convertObject2Picks(ArrayList<ParseObject> objects) {
        List<TMPicks> picks = new ArrayList<TMPicks> ();
        for (ParseObject object : objects) {
            // Null entries in the server list are skipped without producing a pick.
            if (object != null) {
                TMPicks pick = new TMPicks();
                pick.objectID = object.getObjectId();
                pick.picksID = getString(object, "picks_id");
                pick.name = getString(object, "name");
                pick.language = getString(object, "language");
                pick.country = getString(object, "country");
                // The server sends a single string, which is wrapped in a one-element list. An
                // empty string leaves categories null, so getCategoryID returns "".
                String category = getString(object, "categories");
                if (category.length() > 0) {
                    pick.categories = new ArrayList<String>();
                    pick.categories.add(category);
                }
                pick.hrefSource = getString(object, "href_source");
                pick.hrefImage = getString(object, "href_image");
                pick.order = getInt(object, "order");
                pick.place = getString(object, "place");
                pick.time = getString(object, "time");
                pick.isCategory = getBoolean(object, "is_category");
                // When create_date is missing this is "", which isNewInDays cannot parse, so that
                // pick is reported as not new.
                pick.createDateString = getString(object, "create_date");

                picks.add(pick);
            }
        }

        return picks;
    }
}
