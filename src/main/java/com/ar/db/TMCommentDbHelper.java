/*
 * Stores comments in a local SQLite table with a unique server objectId, and keeps each event's
 * comment count in TMService.sEventDb in step with inserts. The constructor opens the writable
 * database, which first runs onCreate or onUpgrade, and then compiles reusable insert and delete
 * statements. Every method that touches the database or those shared statements is synchronized on
 * the helper, so a compiled statement is never bound from two threads at once. All reads go
 * through convert, which turns cursor rows back into TMComment objects.
 */
package com.ar.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ar.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TMCommentDbHelper extends SQLiteOpenHelper {
    static final String TABLE_NAME = "comment";
    static final String KEY_ID = "_id";
    static final String KEY_OBJECTID = "objectId";
    static final String KEY_EVENTID = "event";
    static final String KEY_CREATEDBYUSER = "createdByUser";
    static final String KEY_CREATEDAT = "createdAt";
    static final String KEY_TEXT = "text";
    static final String KEY_TYPE = "type";
    static final String KEY_STICKER_KEY = "sticker_key";
    static final String DEFAULT_STICKER_KEY = TMDataSchema.COMMENT_STICKER_KEY_DEFAULT_VALUE;

    static final String DB_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);
    /**
     * createdAt holds milliseconds, and type holds the numeric comment type.
     */
    private final String DB_CREATE_TABLE =
            String.format(Locale.US, "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT, %s TEXT, %s TEXT, %s TINYINT, %s LONG, %s TEXT, %s TEXT )",
                    TABLE_NAME, KEY_ID, KEY_OBJECTID, KEY_EVENTID, KEY_CREATEDBYUSER, KEY_TYPE, KEY_CREATEDAT, KEY_TEXT, KEY_STICKER_KEY);
    /**
     * Makes a second insert of the same server comment fail. Insert paths rely on this to skip
     * duplicates and avoid double-counting.
     */
    private final String DB_CREATE_UNIQUE_INDEX_OBJECTID =
            String.format("CREATE UNIQUE INDEX objectId_unique ON %s(%s)", TABLE_NAME, KEY_OBJECTID);
    /**
     * Used only when upgrading from versions 1 or 2; onCreate builds the column directly.
     */
    private final String DB_ADD_STICKER_KEY_COLUMN =
            String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT %s", TABLE_NAME, KEY_STICKER_KEY, DEFAULT_STICKER_KEY);

    /* Version 2:
     *   a. Add unique index on objectId
     * Version 3:
     *   a. Add sticker_key for indexing a sticker image file
     */
    private static final int VERSION = 3;
    private static final String DB_NAME = "comment.db";

    private static final String sTag = TMCommentDbHelper.class.getSimpleName();
    private SQLiteDatabase mDB = null;

    public TMCommentDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

        // Instance field initializers run right after super returns, so the SQL strings used by
        // onCreate, onUpgrade and the statements below are already set here. The statements must
        // be compiled after the database is opened.
        mDB = getWritableDatabase();
        mInsertStatement = mDB.compileStatement(mInsertSQL);
        mDeleteStatement = mDB.compileStatement(mDeleteSQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Util.TMLogger.LogD(sTag, "onCreate");
        db.execSQL(DB_CREATE_TABLE);
        db.execSQL(DB_CREATE_UNIQUE_INDEX_OBJECTID);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Util.TMLogger.LogD(sTag, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));

        // Each step falls through to the later ones
        switch (oldVersion) {
            // From version 1 both steps run, index then column. From version 2 only the column is
            // added.
            case 1:
                db.execSQL(DB_CREATE_UNIQUE_INDEX_OBJECTID);
            case 2:
                db.execSQL(DB_ADD_STICKER_KEY_COLUMN);
                break;
            default:
                break;
        }
    }

    synchronized List<TMComment> query(String eventId) {
        // The event id is bound as an argument rather than formatted into the SQL.
        String sql = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_NAME, KEY_EVENTID);
        String[] selectionArgs = {eventId};
        Cursor cursor = mDB.rawQuery(sql, selectionArgs);
        return convert(cursor);
    }

    synchronized int count() {
        // Loads every row just to count it; the cursor is closed before returning.
        String sql = String.format("SELECT * FROM %s", TABLE_NAME);
        Cursor cursor = mDB.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    synchronized TMComment queryLatestByEvent(String eventId) {
        String selection = String.format("%s = ?", KEY_EVENTID);
        String[] selectionArgs = {eventId};
        // The limit is appended to the ORDER BY text, giving "ORDER BY createdAt DESC LIMIT 1", so
        // at most the newest row comes back.
        String sort = String.format("%s DESC LIMIT 1", KEY_CREATEDAT);
        List<TMComment> ret = query(null, selection, selectionArgs, sort);
        return (ret != null && ret.size() > 0) ? ret.get(0) : null;
    }

    synchronized TMComment queryLatestByUser(String userId) {
        String selection = String.format("%s = ?", KEY_CREATEDBYUSER);
        String[] selectionArgs = {userId};
        String sort = String.format("%s DESC LIMIT 1", KEY_CREATEDAT);
        List<TMComment> ret = query(null, selection, selectionArgs, sort);
        return (ret != null && ret.size() > 0) ? ret.get(0) : null;
    }

    synchronized TMComment queryLatest() {
        String sort = String.format("%s DESC LIMIT 1", KEY_CREATEDAT);
        List<TMComment> ret = query(null, null, null, sort);
        return (ret != null && ret.size() > 0) ? ret.get(0) : null;
    }

    synchronized List<TMComment> query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        // Null arguments fall back to all columns, all rows and unspecified order. convert looks
        // up columns by name, so the projection must include every comment column.
        Cursor cursor = mDB.query(TABLE_NAME, projection, selection, selectionArgs, null, null, orderBy);
        return convert(cursor);
    }

    /**
     * Inserts one comment row without updating the event's comment count.
     *
     * @param cmt Comment to insert
     * @return true if the row was inserted
     */
    private synchronized boolean insertInner(TMComment cmt) {
        // Clears the bindings left from the previous call. Indexes 1 to 7 follow the column order
        // in mInsertSQL.
        mInsertStatement.clearBindings();
        mInsertStatement.bindString(1, cmt.getId());
        mInsertStatement.bindString(2, cmt.getEventId());
        mInsertStatement.bindString(3, cmt.getUser().getId());
        mInsertStatement.bindLong(4, cmt.getType());
        mInsertStatement.bindLong(5, cmt.getTime());
        mInsertStatement.bindString(6, cmt.getText());
        mInsertStatement.bindString(7, cmt.getStickerKey());

        long ret = -1;
        // executeInsert returns -1 on failure or throws, for example on a duplicate objectId under
        // the unique index. Both cases are reported as false.
        try {
            ret = mInsertStatement.executeInsert();
        } catch (Exception e) {
            Util.TMLogger.LogD(sTag, "insert fail: " + e.toString());
        }

        return (ret != -1);
    }

    synchronized boolean insert(TMComment cmt) {
        boolean bSucceed = true;

        // The event's comment count goes up by 1 only when the row was actually inserted.
        if (insertInner(cmt)) {
            TMService.sEventDb.incCommentNum(cmt.getEventId(), 1);
        } else {
            bSucceed = false;
        }

        return bSucceed;
    }

    synchronized List<TMComment> insert(List<TMComment> cmtList) {
        List<TMComment> ret = new ArrayList<TMComment>();
        // Counts the inserted rows per event id. For example, rows for events A, A and B give {A:
        // 2, B: 1}.
        Map<String, Integer> cmtNumber = new HashMap<String, Integer>();

        // Start transaction before the for loop
        mDB.beginTransaction();
        try {
            for (TMComment cmt : cmtList) {
                int num = 0;
                if (insertInner(cmt)) {
                    if (cmtNumber.containsKey(cmt.getEventId())) {
                        num = cmtNumber.get(cmt.getEventId());
                    }
                    cmtNumber.put(cmt.getEventId(), num + 1);
                    ret.add(cmt);
                } else {
                    Util.TMLogger.LogD(sTag, "insert comment fail");
                }
            }

            mDB.setTransactionSuccessful();
        } catch (Exception e) {
            // If an error escapes the loop, the transaction is not marked successful. The returned
            // list is emptied, so no counts are applied and callers see nothing inserted.
            ret.clear();
            Util.TMLogger.LogD(sTag, "insert comment fail. " + e.toString());
        } finally {
            mDB.endTransaction();
        }

        // Counts are applied after the transaction ends, one call per event with its tally.
        if (ret.size() != 0) {
            Iterator<Map.Entry<String, Integer>> iterator = cmtNumber.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Integer> entry = iterator.next();
                TMService.sEventDb.incCommentNum(entry.getKey(), entry.getValue());
            }
        }

        return ret;
    }

    /**
     * The column order here fixes the bind indexes used in insertInner.
     */
    private final String mInsertSQL =
            String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    TABLE_NAME, KEY_OBJECTID, KEY_EVENTID, KEY_CREATEDBYUSER, KEY_TYPE, KEY_CREATEDAT, KEY_TEXT, KEY_STICKER_KEY);
    private SQLiteStatement mInsertStatement = null;
    private final String mDeleteSQL =
            String.format("DELETE FROM %s WHERE %s = ?", TABLE_NAME, KEY_OBJECTID);
    private SQLiteStatement mDeleteStatement = null;

    /**
     * Returns true whether or not a row matched. The event's comment count is not changed.
     */
    synchronized boolean delete(String objectId) {
        Util.TMLogger.LogD(sTag, String.format("Local database delete objectId = %s", objectId));
        mDeleteStatement.bindString(1, objectId);
        mDeleteStatement.execute();
        return true;
    }

    synchronized void resetTable() {
        Util.TMLogger.LogD(sTag, "Drop tables");
        // Drops all rows and recreates the table and unique index with the same statements
        // onCreate uses. The compiled statements are reused against the recreated table.
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
        mDB.execSQL(DB_CREATE_UNIQUE_INDEX_OBJECTID);
    }

    /**
     * Returns an empty list for a null cursor. Column indexes are looked up once before the row
     * loop.
     */
    private List<TMComment> convert(Cursor cursor) {
        List<TMComment> cmtList = new ArrayList<TMComment>();
        if (cursor == null) {
            return cmtList;
        }

        final int row_num = cursor.getCount();
        cmtList = new ArrayList<TMComment>(row_num);
        final int index_objectId = cursor.getColumnIndex(KEY_OBJECTID);
        final int index_eventId = cursor.getColumnIndex(KEY_EVENTID);
        final int index_type = cursor.getColumnIndex(KEY_TYPE);
        final int index_createdAt = cursor.getColumnIndex(KEY_CREATEDAT);
        final int index_createdByUser = cursor.getColumnIndex(KEY_CREATEDBYUSER);
        final int index_text = cursor.getColumnIndex(KEY_TEXT);
        final int index_sticker_key = cursor.getColumnIndex(KEY_STICKER_KEY);

        while (cursor.moveToNext()) {
            final String id = cursor.getString(index_objectId);
            final String eventId = cursor.getString(index_eventId);
            final int type = cursor.getInt(index_type);
            final long time = cursor.getLong(index_createdAt);
            final String userId = cursor.getString(index_createdByUser);
            final String text = cursor.getString(index_text);
            final String key = cursor.getString(index_sticker_key);

            // The constructor maps each author id to the current or paired user and defaults a
            // null sticker key.
            TMComment cmt = new TMComment(text, userId, time, id, eventId, type, key);
            cmtList.add(cmt);
        }

        // The cursor is closed here, so callers must not reuse it.
        cursor.close();
        return cmtList;
    }

}
