/*
 * Models one comment on an event and moves comments between the Parse server, the local comment
 * table in TMService.sCommentDb, and callers. The public static entry points start async tasks on
 * TMService executors: sync and insert run on the server executor, and local queries run on the
 * local one. Each task reports to an ITmCallback through onPreExecute, onProgress and onComplete.
 * Sync pages server comments newer than a stored cursor into the local table, raises notifications
 * and updates event comment info. Insert saves to the server first and writes the local row only
 * after that save succeeds.
 */
package com.ar.db;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.ar.Util;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Class to represent comments
 */
public class TMComment {
    /**
     * Type names accepted by the five-argument insert. InsertAsyncTask matches them
     * case-insensitively, and any value other than TYPE_STICKER becomes a text comment.
     */
    public final static String TYPE_TEXT = "text";
    public final static String TYPE_STICKER = "sticker";

    private final static String TAG = TMComment.class.getSimpleName();
    private String mText;
    private TMUser mUser;
    private long mTime;
    private String mId;
    private String mEventId;
    /**
     * Holds the numeric TMDataSchema.COMMENT_VALUE type, not one of the string constants above.
     */
    private int mType;
    public String mStickerKey;

    /**
     * The author id is compared with the current user's id, and any other id is mapped to the
     * paired user. A comment built here therefore refers to one of those two users. A null sticker
     * key is replaced by the schema default, so text comments and rows stored without a key share
     * that value.
     */
    TMComment(String text, String user, long time, String id, String eventId, int type, String sticker_key) {
        mText = text;
        if (TMUser.getCurrent().getId().compareTo(user) == 0) {
            mUser = TMUser.getCurrent();
        } else {
            mUser = TMUser.getCurrent().getPairedUser();
        }
        mTime = time;
        mId = id;
        mEventId = eventId;
        mType = type;
        if (sticker_key == null) {
            mStickerKey = TMDataSchema.COMMENT_STICKER_KEY_DEFAULT_VALUE;
        } else {
            mStickerKey = sticker_key;
        }
    }

    // Output all the members to a Bundle.
    public Bundle toBundle() {
        // The keys here are the same ones create(Bundle) reads, so a comment survives a round trip
        // through a Bundle. The author is stored as an id and resolved again on the way back.
        Bundle bundle = new Bundle();
        bundle.putString("text", mText);
        bundle.putString("createdByUser", mUser.getId());
        bundle.putLong("createdAt", mTime);
        bundle.putString("objectId", mId);
        bundle.putString("event", mEventId);
        bundle.putInt("type", mType);
        bundle.putString("sticker_key", mStickerKey);
        return bundle;
    }

    public String getText() {
        return mText;
    }

    public String getStickerKey() {
        return mStickerKey;
    }

    public TMUser getUser() {
        return mUser;
    }

    public long getTime() {
        return mTime;
    }

    public String getId() {
        return mId;
    }

    public String getEventId() {
        return mEventId;
    }

    public int getType() {
        return mType;
    }

    /**
     * The callback receives only a success flag and error message; the synced comments themselves
     * are not passed on.
     */
    public static void syncData(TMService.ITmCallback<Boolean> callback) {
        new SyncAsyncTask(TMService.sServerCommandExecutor2, callback).execute();
    }

    public static void query(String[] projection, String selection, String[] selectionArgs, String sortOrder,
            TMService.ITmCallback<List<TMComment>> callback) {
        // The four arguments are passed positionally, and QueryAsyncTask reads them back in the
        // same order.
        new QueryAsyncTask(TMService.sLocalCommandExecutor, callback).execute(projection, selection, selectionArgs, sortOrder);
    }

    public static void insert(String eventId, String text, TMService.ITmCallback<TMComment> callback) {
        // Only two parameters reach the task, so the comment is always a text comment with the
        // default sticker key.
        new InsertAsyncTask(TMService.sServerCommandExecutor2, callback).execute(eventId, text);
    }

    /**
     * Insert a comment to both local database and server.
     * @param eventId Id of an event
     * @param text Text (not HTML)
     * @param type text / sticker type
     * @param sticker_key It's identifier of a sticker image of a particular user
     * @param callback Receives the created comment
     */
    public static void insert(String eventId, String text, String sticker_key, String type, TMService.ITmCallback<TMComment> callback) {
        new InsertAsyncTask(TMService.sServerCommandExecutor2, callback).execute(eventId, text, type, sticker_key);
    }

    /**
     * Get all new data from server and sync them into local database (synchronous operation)
     *
     * @param ret The details of error message will be returned
     * @return The list of synced comments
     */
    static List<TMComment> syncAllNewFromServer(TMService.AsyncTaskResult ret) {
        // Errors are gathered here and copied into ret only at the end, after the decision whether
        // to commit the sync cursor.
        TMService.AsyncTaskResult retSyncComment = new TMService.AsyncTaskResult();
        TMUser me = TMUser.getCurrent();
        TMUser partner = me.getPairedUser();

        // Page size for the server query. A page shorter than this ends the loop.
        final int page_limit = 1000;
        int page = 0;
        int count_per_page = page_limit;
        List<ParseObject> retObjectList = null;
        List<TMComment> retCmts = new ArrayList<TMComment>();
        final long latest_time = TMDataSchema.MAX_DATE_TIME; // 9999/12/31 23:59:59 UTC
        // The time check range is (createTimeLowerBound, createTimeUpperBound]
        Date createTimeUpperBound = new Date(latest_time);
        // Exclusive lower bound taken from the stored cursor. It is 0 before the first sync, so
        // every comment is fetched.
        Date createTimeLowerBound = new Date(TMService.sDBPreferences.getLong("comment_last_sync_time", 0));
        Date newSyncTime = createTimeLowerBound;
        // Stores at least 1 even when the first sync finds nothing, so isFirstSync reports false
        // once any sync has succeeded.
        if (createTimeLowerBound.getTime() == 0) {
            newSyncTime = new Date(1); // set greater than 0
        }

        TMService.sCommentDb.count();

        // Repeats while the last page was full. For example, 2500 matching comments give pages of
        // 1000, 1000 and 500, and the loop stops after the third.
        do {
            // Query all comments newer than this time cursor
            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(TMDataSchema.COMMENT_TABLE_NAME);
            query.whereEqualTo("pair_fbid", TMDataSchema.genPair_FbID(me, partner));
            query.setLimit(count_per_page);
            // Offsets are whole pages; page 2 skips 2000 rows.
            query.setSkip(page * count_per_page);
            query.addDescendingOrder("createdAt");
            query.whereGreaterThan("createdAt", createTimeLowerBound);
            query.whereLessThanOrEqualTo("createdAt", createTimeUpperBound);
            Util.TMLogger.LogD(TAG, "query param createTimeLowerBound: " + createTimeLowerBound.toLocaleString());
            Util.TMLogger.LogD(TAG, "query param createTimeUpperBound: " + createTimeUpperBound.toLocaleString());
            Util.TMLogger.LogD(TAG, "query param setLimit: " + count_per_page);
            Util.TMLogger.LogD(TAG, "query param setSkip: " + (page * count_per_page));
            Util.TMLogger.LogD(TAG, "Start to query comment from server");
            try {
                retObjectList = query.find();
                Util.TMLogger.LogD(TAG, "Finish of query comment from server: " + ((retObjectList != null) ? retObjectList.size() : "0"));
            } catch (ParseException e) {
                Util.TMLogger.LogD(TAG, e.toString());
                retSyncComment.setErrorMessage(e.toString());
                // The cursor is not saved on failure. Rows from pages already processed stay in
                // the local table, and the next sync refetches them; the unique objectId index
                // rejects those as duplicates.
                break;
            }

            Util.TMLogger.LogD(TAG, "Page: " + page);
            // create keeps the server's descending order, so element 0 of page 0 is the newest
            // comment in the window.
            List<TMComment> cmts = create(retObjectList);
            List<TMComment> cmtInserted = syncCommentInternal(cmts);

            retCmts.addAll(cmtInserted);

            // After page 0 the upper bound is pinned to the newest comment seen, so comments
            // created during paging cannot shift the skip offsets of later pages. For example, if
            // the newest has time T, pages 1 onwards query (lower, T]. T also becomes the next
            // cursor, and because the lower bound is exclusive that comment is not fetched again.
            if (page == 0) {
                if (cmts != null && cmts.size() > 0) {
                    createTimeUpperBound = new Date(cmts.get(0).getTime());
                    newSyncTime = createTimeUpperBound;
                }
            }
            page++;
        } while (retObjectList != null && retObjectList.size() == count_per_page);

        // Commits the cursor only when every page succeeded.
        if (retSyncComment.isSucceed()) {
            // Commit to the newest sync time
            SharedPreferences.Editor editor = TMService.sDBPreferences.edit();
            editor.putLong("comment_last_sync_time", newSyncTime.getTime());
            editor.commit();
            Util.TMLogger.LogD(TAG, "newSyncTime: " + newSyncTime.toLocaleString());
        } else {
            ret.setErrorMessage(retSyncComment.getErrorMessage());
            // A null list tells the caller the sync failed; the details are in ret.
            retCmts = null;
        }

        return retCmts;
    }

    /**
     * A stored cursor of 0 means no sync has ever committed.
     */
    private static boolean isFirstSync() {
        long lastSyncTime = TMService.sDBPreferences.getLong("comment_last_sync_time", 0);
        return (lastSyncTime == 0);
    }

    /**
     * Only rows the local insert accepted are notified and passed on, so duplicates rejected by
     * the objectId index produce no second notification. The cursor is committed only after the
     * paging loop, so on a first sync every page stays silent.
     */
    protected static List<TMComment> syncCommentInternal(List<TMComment> cmts) {
        List<TMComment> cmtInserted = TMService.sCommentDb.insert(cmts);
        boolean bFirstSync = isFirstSync();
        // Notifications are suppressed on the first sync
        if (!bFirstSync) {
            TMNotificationManager.insertNotification(TMNotification.genFromComment(TMNotification.NotificationType.ADD_COMMENT, cmtInserted));
        }
        TMDataManager.syncEventCommentInfoInternal(cmtInserted);
        return cmtInserted;
    }

    /**
     * Returns null unless all six required keys are present. sticker_key is optional; a missing
     * key reads as null and the constructor substitutes the default.
     */
    public static TMComment create(Bundle bundle) {
        TMComment cmt = null;
        if (bundle.containsKey("objectId") &&
                bundle.containsKey("event") &&
                bundle.containsKey("createdByUser") &&
                bundle.containsKey("text") &&
                bundle.containsKey("type") &&
                bundle.containsKey("createdAt")) {
            final String objectId = bundle.getString("objectId");
            final String eventId = bundle.getString("event");
            final String user = bundle.getString("createdByUser");
            final String text = bundle.getString("text");
            final long time = bundle.getLong("createdAt");
            final int type = bundle.getInt("type");
            final String sticker_key = bundle.getString("sticker_key");


            cmt = new TMComment(text, user, time, objectId, eventId, type, sticker_key);
        }

        return cmt;
    }

    static TMComment create(ParseObject parseObject) {
        final String objectId = parseObject.getObjectId();
        // The time comes from the server-assigned createdAt, in milliseconds. The event id comes
        // from the event pointer's objectId.
        final long time = parseObject.getCreatedAt().getTime();
        final String text = parseObject.getString("text");
        final String eventId = parseObject.getParseObject("event").getObjectId();
        final String createdByUser = parseObject.getString("createdByUser");
        final int type = parseObject.getInt("type");
        final String sticker_key = parseObject.getString("sticker_key");

        return new TMComment(text, createdByUser, time, objectId, eventId, type, sticker_key);
    }

    static List<TMComment> create(List<ParseObject> parseObjs) {
        // Preserves input order, which syncAllNewFromServer relies on to find the newest comment
        // at index 0.
        List<TMComment> ret = new ArrayList<TMComment>(parseObjs.size());
        for (ParseObject obj : parseObjs) {
            ret.add(create(obj));
        }

        return ret;
    }

    /**
     * Runs a full server sync in the background and reports only success or failure to the
     * callback.
     */
    private static class SyncAsyncTask extends TMService.TMServerAsyncTask<Void, Long> {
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
            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            Util.TMLogger.LogD(TAG, "SyncAsyncTask:: doInBackground");

            List<TMComment> cmtlist = syncAllNewFromServer(ret);

            // The list is non-null only when the sync succeeded, so the size is read only in that
            // case.
            if (ret.isSucceed()) {
                Util.TMLogger.LogD(TAG, String.format("Found %d comments to update", cmtlist.size()));
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... params) {
            mCallback.onProgress(params[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            mCallback.onComplete(result.isSucceed(), result.getErrorMessage());
        }
    }

    /**
     * Runs a local query. The result is kept in mRetList between the background step and
     * onPostExecute, which hands it to the callback.
     */
    private static class QueryAsyncTask extends TMService.TMAsyncTask<Object, Long> {
        TMService.ITmCallback<List<TMComment>> mCallback = null;
        List<TMComment> mRetList = null;

        QueryAsyncTask(final Executor executor, TMService.ITmCallback<List<TMComment>> callback) {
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
            mRetList = TMService.sCommentDb.query(projection, selection, selectionArgs, sortOrder);
            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // A null list is treated as failure; an empty list is a successful query with no rows.
            if (mRetList == null) {
                ret.setErrorMessage("Failed to query");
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
     * Saves a new comment to the server and then records it locally. The created comment, or null
     * on failure, goes to the callback.
     */
    private static class InsertAsyncTask extends TMService.TMServerAsyncTask<String, Long> {
        TMService.ITmCallback<TMComment> mCallback = null;
        TMComment mRetComment = null;

        InsertAsyncTask(ExecutorService executor, TMService.ITmCallback<TMComment> callback) {
            super(executor);

            mCallback = callback;
        }

        @Override
        protected void onPreExecute() {
            mCallback.onPreExecute();
        }

        @Override
        protected TMService.AsyncTaskResult doInBackgroundInner(String... params) {
            // Params are eventId, text, then the optional type name and the optional sticker key.
            final int len = params.length;
            final String eventId = params[0];
            final String text = params[1];
            // 1 = text, 2 = sticker
            int type = TMDataSchema.COMMENT_VALUE.TYPE_TEXT;
            // With two params the type stays text. With "Sticker" as the third param it becomes
            // sticker, and any other third param gives text.
            if (len > 2) {
                if (params[2].equalsIgnoreCase(TYPE_STICKER)) {
                    type = TMDataSchema.COMMENT_VALUE.TYPE_STICKER;
                } else {
                    type = TMDataSchema.COMMENT_VALUE.TYPE_TEXT;
                }
            }
            String key = TMDataSchema.COMMENT_STICKER_KEY_DEFAULT_VALUE;
            // A null or absent fourth param keeps the default key.
            if (len > 3 && params[3] != null) {
                key = params[3];
            }

            TMService.AsyncTaskResult ret = new TMService.AsyncTaskResult();
            // Empty or null ids and text are rejected before any server work is started.
            if (eventId == null || eventId.length() == 0 ||
                    text == null || text.length() == 0) {
                ret.setErrorMessage("Invalid input");
                return ret;
            }

            final TMUser me = TMUser.getCurrent();
            final ParseObject parseObj = new ParseObject(TMDataSchema.COMMENT_TABLE_NAME);
            parseObj.put("text", text);
            parseObj.put("type", type);
            parseObj.put("createdByUser", me.getId());
            // References the event by id without fetching it.
            ParseObject eventObj = ParseObject.createWithoutData(TMDataConfig.getEventDataTableName(), eventId);
            parseObj.put("event", eventObj);
            // Uses the same pair key that syncAllNewFromServer filters on, so the paired user's
            // sync finds this comment.
            parseObj.put("pair_fbid", TMDataSchema.genPair_FbID(me, me.getPairedUser()));

            parseObj.put("sticker_key", key);
            // Set ACL
            ParseHelper.setPermission(parseObj);

            try {
                // The save runs synchronously on this background thread; on success the server
                // fills in objectId and createdAt, which are read below.
                parseObj.save();
            } catch (ParseException e) {
                Util.TMLogger.LogD(TAG, e.toString());
                ret.setErrorMessage(String.format("Failed to make the comment: %s", e.toString()));
            }

            if (ret.isSucceed()) {
                final String objectId = parseObj.getObjectId();
                final long time = parseObj.getCreatedAt().getTime();

                // A text comment passes a null key so the constructor applies the default; a
                // sticker comment keeps the chosen key.
                if (type == TMDataSchema.COMMENT_VALUE.TYPE_TEXT) {
                    mRetComment = new TMComment(text, me.getId(), time, objectId, eventId, TMDataSchema.COMMENT_VALUE.TYPE_TEXT, null);
                } else {
                    mRetComment = new TMComment(text, me.getId(), time, objectId, eventId, TMDataSchema.COMMENT_VALUE.TYPE_STICKER, key);
                }
                // The single-item insert also increments the event's comment count. When a later
                // sync pulls this same comment, the unique objectId index rejects it, so the count
                // is not raised twice.
                TMService.sCommentDb.insert(mRetComment);
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            mCallback.onProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(TMService.AsyncTaskResult result) {
            // mRetComment is still null when validation or the server save failed.
            mCallback.onComplete(mRetComment, result.getErrorMessage());
        }
    }

}
