/*
 * Represents one sticker in a sticker package, and holds the static entry points that move sticker
 * data between a Parse backend, a local database reached through TMService, and image files on
 * storage. Each public job is wrapped in a task that runs on one of TMService's executors and
 * reports start, progress and result to an optional callback. Sync copies the 'sticker_packages'
 * and 'stickers' tables into the database, but skips the work when the last successful sync was
 * less than a whole day ago, and it keeps that time in shared preferences. Downloads fetch each
 * sticker from S3 into a per-package folder and then create a sibling '.f' flag file; a sticker
 * counts as downloaded only when both files exist.
 */
package com.ar.db;

import android.content.Context;
import android.content.SharedPreferences;

import com.ar.Util;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.json.JSONException;
import org.json.JSONObject;

public class TMSticker {
    /**
     * Log tag shared by every log call in this class and in its task classes.
     */
    private static final String TAG = TMSticker.class.getSimpleName();

    // <package id>_<sticker id>
    String mUniqueKey;

    // sticker_id
    String mStickerId;

    /**
     * The constructor does not set this; the single-sticker download reads it from the sticker to
     * form the first part of the S3 key.
     */
    String mPackageServerId;

    // sticker_packages_recordid
    String mPackageId;

    /**
     * Maps a language code to text and is filled by setText; it stays null until setText has run,
     * and getText depends on it.
     */
    HashMap<String, String> mTextMap;
    int mOrder;
    int mWidth;
    int mHeight;
    Date mCreatedAt;
    Date mUpdatedAt;

    // Local file path of the sticker
    String mStickerDownloadPath;

    // 0 = not downloaded, 1 = downloaded
    int mDownloadStatus;

    /***************************************************************************************************************
     * Interfaces for UI *
     ***************************************************************************************************************/

    public TMSticker(String sticker_package_record_id, String sticker_record_id) {
        // Ids are turned into a key and a file path here. For example, package "P" and sticker "S"
        // give the key "P_S" and the path SD_FOLDER_STICKERS + "P/S". The status always starts at
        // 0, whatever is on disk.
        mPackageId = sticker_package_record_id;
        mUniqueKey = uniqueKey(sticker_package_record_id, sticker_record_id);
        mStickerId = sticker_record_id;
        mStickerDownloadPath = getDownloadPath(mPackageId, mStickerId);
        mDownloadStatus = 0;
    }

    public static String uniqueKey(String sticker_package_record_id, String sticker_record_id) {
        // String.format writes a null id as the text "null", so a null argument still yields a key
        // rather than throwing.
        return String.format("%s_%s", sticker_package_record_id, sticker_record_id);
    }

    public String getRecordId() {
        // Returns the composite "<package>_<sticker>" key, the same value as getUniqueKey, not the
        // bare sticker id.
        return mUniqueKey;
    }

    public String getStickerId() {
        return mStickerId;
    }

    public String getUniqueKey() {
        return mUniqueKey;
    }

    public String getPackageId() {
        return mPackageId;
    }

    public void setText(String value) {
        // Replaces any earlier map. A null or empty value leaves a fresh empty map, so getText
        // then returns null.
        mTextMap = new HashMap<String, String>();
        parseValueToMaps(value, mTextMap);
    }

    public String getText(Context ctx) {
        // Only the "zh-hant" or "en" entry can come back; any other language in the JSON is stored
        // but never returned here.
        return mTextMap.get(languageKey(ctx));
    }

    public String getPath() {
        return mStickerDownloadPath;
    }

    public boolean isDownloaded() {
        // Checks the disk rather than mDownloadStatus. An image left without its flag, for example
        // after an interrupted download, counts as not downloaded.
        File f = new File(getDownloadPath(getPackageId(), getStickerId()));
        File flag = new File(getDownloadCompleteFlagPath(getPackageId(), getStickerId()));
        if ( f.exists() && flag.exists() ) {
            return true;
        }
        return false;
    }

    /***************************************************************************************************************
     * Interfaces for API *
     ***************************************************************************************************************/
    public static void sort(List<TMSticker> target) {
        // Sorts the caller's list in place by sticker id, ignoring case, so "a2" comes before
        // "B1"; every mStickerId must be non-null.
        Collections.sort(target, new Comparator<TMSticker>() {
            @Override
            public int compare(TMSticker p1, TMSticker p2) {
                return p1.mStickerId.compareToIgnoreCase(p2.mStickerId);
            }
        });
    }

    public static void parseValueToMaps(String value, HashMap<String, String> outputMap) {
        // Null or empty input adds nothing and leaves the map as it was.
        if ( value == null || value.length() == 0 ) {
            return;
        }

        try {
            // Malformed JSON throws here, before any entry is added. Entries put before a later
            // failure stay in the map, and matching keys already in the map are overwritten.
            JSONObject jsonobj = new JSONObject(value);
            Iterator<String> itor = jsonobj.keys();
            while ( itor.hasNext() ) {
                String language = itor.next();
                String value_string = jsonobj.getString(language);
                outputMap.put(language, value_string);
            }
        }
        catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    public static String languageKey(Context context) {
        // Any locale whose language is "zh", whatever its region, maps to "zh-hant"; every other
        // language falls back to "en".
        return (context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh") ? "zh-hant" : "en");
    }

    public static void query(String[] projection, String selection, String[] selectionArgs, String sortOrder, TMService.ITmCallback<List<TMStickerPackage>> callback) {
        // Runs on the local-command executor; the four arguments are passed positionally and must
        // stay in the order the task casts them.
        QueryAsyncTask aTask = new QueryAsyncTask(TMService.sLocalCommandExecutor, callback);
        aTask.execute(projection, selection, selectionArgs, sortOrder);
    }

    public static void sync(TMService.ITmCallback<Boolean> callback) {
        // Sync runs on the second server executor, separate from the executors for local queries
        // and downloads.
        SyncAsyncTask aTask = new SyncAsyncTask(TMService.sServerCommandExecutor2, callback);
        aTask.execute();
    }

    private static void syncAllFromServerToLocalDb(TMService.AsyncTaskResult ret) {
        // A default of 0 means it has never synced. The epoch is then thousands of days back, so
        // the sync goes ahead.
        long last_update_time = TMService.sDBPreferences.getLong("sticker_last_sync_time", 0);
        // Whole days between the stored time and now. For example, a sync 10 hours ago gives 0 and
        // is skipped, while one 30 hours ago gives 1 and runs.
        int diff_day = Days.daysBetween(new DateTime(new Date(last_update_time)), new DateTime(new Date())).getDays();
        Util.TMLogger.LogV(TAG, "Synchronize sticker data from server : " + diff_day);
        if ( diff_day == 0 ) {
            Util.TMLogger.LogV(TAG, "Skip synchronize sticker data from server : " + diff_day);
            return;
        }

        // SYNC Table : 'sticker_packages'
        {
            // Packages are fetched with a single find and no skip loop, so at most 1000 rows come
            // back here.
            int count_per_page = 1000;
            ParseQuery<ParseObject> sticker_package_query = new ParseQuery<ParseObject>("sticker_packages");
            sticker_package_query.setLimit(count_per_page);

            // Paired with clearCacheForSyncUpdate after the stickers block. That call is reached
            // even when either query fails, because both catch their ParseException.
            TMService.sStickerDb.queryCacheForSyncUpdate();
            try {
                List<ParseObject> retObjectList = sticker_package_query.find();
                TMService.sStickerDb.insertOrUpdateToDb(retObjectList);
                // Frees the fetched rows once they have been written to the database.
                retObjectList.clear();
            }
            catch ( ParseException e ) {
                e.printStackTrace();
                Util.TMLogger.LogW(TAG, e.toString());
                // The error is recorded, but the stickers block below still runs.
                ret.setErrorMessage(e.toString());
            }
        }

        // SYNC Table : 'stickers'
        {
            int count_per_page = 1000;
            ParseQuery<ParseObject> sticker_query = new ParseQuery<ParseObject>("stickers");
            sticker_query.setLimit(count_per_page);

            try {
                List<ParseObject> retObjectList;
                // Pages are fetched until one comes back shorter than count_per_page.
                do {
                    // Each find returns at most count_per_page rows starting at the current skip
                    // offset.
                    retObjectList = sticker_query.find();
                    TMService.sStickerDb.insertStickerToDb(retObjectList);
                    // Advances the offset. With 2350 rows the pages hold 1000, 1000 and 350, and
                    // the short last page ends the loop; with exactly 2000 rows a third, empty
                    // page is fetched and then the loop stops.
                    sticker_query.setSkip(sticker_query.getSkip() + count_per_page);
                } while (retObjectList.size() == count_per_page);
            }
            catch ( ParseException e ) {
                e.printStackTrace();
                Util.TMLogger.LogW(TAG, e.toString());
                ret.setErrorMessage(e.toString());
            }
            // Ends the cache window opened before the package query.
            TMService.sStickerDb.clearCacheForSyncUpdate();
        }

        // The time is stored only when ret reports success, so a failed pass is attempted again on
        // the next call instead of waiting a day.
        if ( ret.isSucceed() ) {
            SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
            editor.putLong("sticker_last_sync_time", new Date().getTime());
            // commit writes synchronously, which is acceptable here because this runs inside a
            // background task.
            editor.commit();
        }
    }

    public static void downloadStickerPackage(TMStickerPackage stickerPackage, TMService.ITmCallback<Boolean> callback) {
        // All download jobs share the download executor.
        DownloadStickerPackageAsyncTask aTask = new DownloadStickerPackageAsyncTask(TMService.sDownloadCommandExecutor, callback);
        aTask.execute(stickerPackage);
    }

    public static void downloadSticker(TMSticker sticker, TMService.ITmCallback<Boolean> callback) {
        DownloadStickerAsyncTask aTask = new DownloadStickerAsyncTask(TMService.sDownloadCommandExecutor, callback);
        aTask.execute(sticker);
    }

    public static void downloadAllSendableStickerPackage(List<TMStickerPackage> allPackages,
                                                         TMService.ITmCallback<Boolean> callback) {
        DownloadAllSendableStickerAsyncTask aTask = new DownloadAllSendableStickerAsyncTask(
                TMService.sDownloadCommandExecutor,
                callback);
        aTask.execute(allPackages);
    }

    /**
     * Downloads every sticker of each package in turn and records failures in the shared ret. A
     * package is marked downloaded only if ret still reports success after its stickers.
     */
    private static void downloadStickers(List<TMStickerPackage> allPackages, TMService.AsyncTaskResult ret) {
        for ( TMStickerPackage p : allPackages ) {
            for ( int i = 0; i < p.getAllPackageStickerCount(); i++ ) {
                try {
                    // A true result moves on to the next sticker.
                    if ( downloadStickerIfNeeded(p.mPackageServerId, p.getSticker(i)) ) {
                        continue;
                    }
                    else {
                        Util.TMLogger.LogW(TAG, "sticker download has problem : " + p.getSticker(i));
                        ret.setErrorMessage("sticker download has problem : " + p.getSticker(i));
                    }
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    Util.TMLogger.LogW(TAG, e.toString());
                    ret.setErrorMessage(e.toString());
                    // An exception abandons the whole run: no further stickers are tried, and
                    // neither this package nor any later one is marked.
                    return;
                }
                // Reached only after a failed sticker, so the rest of this package's stickers are
                // skipped.
                break;
            }

            // Nothing here clears an error in ret, so after one package fails, later packages are
            // not marked either, even if their stickers download.
            if ( ret.isSucceed() ) {
                p.mDownloadStatus = 1;
                // Sets the in-memory status first, then writes the downloaded state of the package
                // to the database.
                TMService.sStickerDb.updateStickerAsDownloaded(p, null);
            }
        }
    }

    public static boolean downloadStickerIfNeeded(String sticker_package_server_id,
                                                  TMSticker sticker) throws Exception {
        // A null sticker counts as a failure and is not an exception.
        if ( sticker == null ) {
            return false;
        }

        {
            String folderPath = String.format(
                    "%s%s",
                    TMDataConfig.SD_FOLDER_STICKERS,
                    sticker.getPackageId());
            File folder = new File(folderPath);
            // mkdirs returns false when the folder already exists, so isDirectory tells "already
            // there" from a real failure to create it.
            if ( !folder.mkdirs() && !folder.isDirectory() ) {
                return false;
            }
        }

        String s3bucket = "tm-stickers";
        // For example, server id "A", package "P" and sticker "S" give the key "A_P/S" in the
        // bucket above.
        String s3Key = String.format(
                "%s_%s/%s",
                sticker_package_server_id,
                sticker.getPackageId(),
                sticker.getStickerId());

        // download flag
        String completeFlag = getDownloadCompleteFlagPath(
                sticker.getPackageId(),
                sticker.getStickerId());
        File fileFlag = new File(completeFlag);

        // check if sticker is downloaded
        if ( fileFlag.exists() ) {
            // The flag alone decides here; the image file itself is not checked.
            sticker.mDownloadStatus = 1;
            return true;
        }

        String savePath = getDownloadPath(sticker.getPackageId(), sticker.getStickerId());
        {   // delete file if exist
            File f = new File(savePath);
            // Removes any leftover image, such as a partial file from an earlier run, before
            // downloading. If it cannot be deleted, the download is not attempted.
            if ( f.exists() && !f.delete() ) {
                return false;
            }
        }

        // download sticker from s3
        TMService.downloadFileFromS3(s3bucket, s3Key, savePath);

        // sticker downloaded!
        if ( fileFlag.createNewFile() ) {
            // createNewFile is true only when the flag did not exist before. The flag is written
            // after the S3 call returns, so an exception from that call leaves no flag.
            sticker.mDownloadStatus = 1;
            return true;
        }
        // Reached when the flag already existed at creation time, for example when another
        // download of the same sticker wrote it first.
        return false;
    }

    /***************************************************************************************************************
     * Private helpers *
     ***************************************************************************************************************/
    private static String getDownloadPath(String sticker_package_unique_id, String sticker_id) {
        // Gives SD_FOLDER_STICKERS + "<package>/<sticker>". Callers pass the package id used for
        // the folder in downloadStickerIfNeeded, so the file lands in that folder.
        return String.format("%s%s/%s", TMDataConfig.SD_FOLDER_STICKERS, sticker_package_unique_id, sticker_id);
    }

    private static String getDownloadCompleteFlagPath(String sticker_package_unique_id, String sticker_id) {
        // The same path with ".f" appended; it is an empty marker file that shows the download
        // finished.
        return String.format("%s%s/%s.f", TMDataConfig.SD_FOLDER_STICKERS, sticker_package_unique_id, sticker_id);
    }

    /***************************************************************************************************************
     * AsyncTask *
     ***************************************************************************************************************/
    private static class QueryAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        /**
         * It may be null, so every callback use is guarded.
         */
        TMService.ITmCallback<List<TMStickerPackage>> mCallback = null;
        /**
         * Set on the background side and read in onPostExecute; it holds null when the database
         * query failed.
         */
        List<TMStickerPackage> mRetList = null;

        QueryAsyncTask(Executor executor, TMService.ITmCallback<List<TMStickerPackage>> callback) {
            super(executor);
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            if ( mCallback != null ) {
                mCallback.onPreExecute();
            }
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            // Casts follow the argument order of query: projection, selection, selectionArgs,
            // sortOrder.
            String[] projection = (String[])(params[0]);
            String selection = (String)params[1];
            String[] selectionArgs = (String[])(params[2]);
            String sortOrder = (String)params[3];
            mRetList = TMService.sStickerDb.query(projection, selection, selectionArgs, sortOrder);

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // A null list is the only failure signal; the callback then gets a null list together
            // with this message.
            if ( mRetList == null ) {
                ret.setErrorMessage("Failed to query stickers.");
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if ( mCallback != null ) {
                // Forwards only the first progress value.
                mCallback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            if ( mCallback != null ) {
                // The list is delivered even if it is empty; the error message accompanies it.
                mCallback.onComplete(mRetList, result.getErrorMessage());
            }
        }
    }

    // sync from server to local db
    private static class SyncAsyncTask extends TMService.TMServerAsyncTask<Void, Long> {
        TMService.ITmCallback<Boolean> mCallback = null;

        SyncAsyncTask(ExecutorService executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            if ( mCallback != null ) {
                mCallback.onPreExecute();
            }
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
            Util.TMLogger.LogD(TAG, "SyncAsyncTask:: doInBackground");

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            // The result object is filled in by the sync itself, and its success state is what the
            // callback receives.
            syncAllFromServerToLocalDb(ret);

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if ( mCallback != null ) {
                mCallback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            if ( mCallback != null ) {
                // The callback gets a boolean for success plus the message, which may be null.
                mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
            }
        }
    }

    private static class DownloadStickerPackageAsyncTask extends TMService.TMServerAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback = null;

        DownloadStickerPackageAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            if ( mCallback != null ) {
                mCallback.onPreExecute();
            }
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, "DownloadAsyncTask:: doInBackground");

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            TMStickerPackage stickerPackage = (TMStickerPackage)params[0];
            List<TMSticker> stickers = stickerPackage.getAllStickers();
            // Progress is measured against this count of stickers in the package.
            int count = stickers.size();
            for ( int i = 0; i < count; i++ ) {
                try {
                    if ( downloadStickerIfNeeded(stickerPackage.mPackageServerId, stickers.get(i)) ) {
                        // Integer percentage after each sticker. For example, with 3 stickers the
                        // callback sees 33, 66 and then 100.
                        publishProgress((long)((i + 1) * 100 / count));
                        continue;
                    }
                    else {
                        Util.TMLogger.LogW(TAG, "Failed to download sticker : " + stickers.get(i).getUniqueKey());
                        ret.setErrorMessage("Failed to download sticker : " + stickers.get(i).getUniqueKey());
                    }
                }
                catch ( Exception e ) {
                    e.printStackTrace();
                    Util.TMLogger.LogW(TAG, e.toString());
                    // Unlike downloadStickers, an exception here still falls through to the break
                    // and the success check below.
                    ret.setErrorMessage(e.toString());
                }
                // Reached only after a failure, so one bad sticker stops the rest of the package.
                break;
            }

            // An empty package skips the loop, so it is marked downloaded without any file being
            // fetched.
            if ( ret.isSucceed() ) {
                stickerPackage.mDownloadStatus = 1;
                TMService.sStickerDb.updateStickerAsDownloaded(stickerPackage, null);
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if ( mCallback != null ) {
                mCallback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            if ( mCallback != null ) {
                mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
            }
        }
    }

    private static class DownloadStickerAsyncTask extends TMService.TMServerAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback = null;

        DownloadStickerAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            if ( mCallback != null ) {
                mCallback.onPreExecute();
            }
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, "DownloadStickerAsyncTask:: doInBackground");

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            TMSticker sticker = (TMSticker)params[0];
            try {
                // The S3 key uses this sticker's own mPackageServerId, not one taken from a
                // package object.
                if ( downloadStickerIfNeeded(sticker.mPackageServerId, sticker) ) {
                    // done
                }
                else {
                    Util.TMLogger.LogW(TAG, "Failed to download sticker : " + sticker.getUniqueKey());
                    ret.setErrorMessage("Failed to download sticker : " + sticker.getUniqueKey());
                }
            }
            catch ( Exception e ) {
                e.printStackTrace();
                Util.TMLogger.LogW(TAG, e.toString());
                ret.setErrorMessage(e.toString());
            }

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if ( mCallback != null ) {
                mCallback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            if ( mCallback != null ) {
                mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
            }
        }
    }

    private static class DownloadAllSendableStickerAsyncTask extends TMService.TMServerAsyncTask<Object, Long> {
        TMService.ITmCallback<Boolean> mCallback = null;

        DownloadAllSendableStickerAsyncTask(Executor executor, TMService.ITmCallback<Boolean> callback) {
            super(executor);
            this.mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            if ( mCallback != null ) {
                mCallback.onPreExecute();
            }
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(Object... params) {
            Util.TMLogger.LogD(TAG, "DownloadAllSendableStickerAsyncTask:: doInBackground");

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();

            List<TMStickerPackage> stickerPackages = (List<TMStickerPackage>)params[0];
            // Delegates to downloadStickers, which publishes no progress, so the callback only
            // sees start and completion.
            TMSticker.downloadStickers(stickerPackages, ret);

            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            if ( mCallback != null ) {
                mCallback.onProgress(progress[0]);
            }
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            if ( mCallback != null ) {
                // Success here means no error was recorded while downloading any of the packages.
                mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
            }
        }
    }
}
