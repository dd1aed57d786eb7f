/*
 * Keeps events in a single SQLite table and converts between its rows and ContentValues keyed by
 * the column-name constants. The constructor opens the writable database, which runs onCreate or
 * onUpgrade, and then compiles the shared insert and delete statements against it, so every later
 * call reuses that one connection. Inserts fill in defaults and reject rows missing required
 * fields, updates and deletes match on the objectId column, and reads go through convert, which
 * copies each row and closes the cursor. The data methods are synchronized on the helper, so two
 * threads calling them cannot interleave bindings on the shared statements.
 */
package com.ar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ar.Util.TMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TMEventDbHelper extends SQLiteOpenHelper {
    private static final String sTag = TMEventDbHelper.class.getSimpleName();
    private static final String DB_NAME  = "tmdb.db";
    /**
     * Schema version compared with the one stored in the file; raising it makes onUpgrade run from
     * the stored value. Each bump therefore needs a matching case there and the same columns added
     * to DB_CREATE_TABLE, because fresh installs only run onCreate.
     */
    private static final int    VERSION  = 4;

    /**
     * The column names are package-visible so other classes in the package, such as
     * TMNotification, read ContentValues with the same keys that convert writes.
     */
    static
    final String TABLE_NAME = "events";
    static final String KEY_ID = "_id";
    static final String KEY_OBJECTID = "objectId";
    static final String KEY_DATE = "date";
    static final String KEY_DESC = "description";
    static final String KEY_PHOTOPATH = "photo_path";
    static final String KEY_PHOTOID   = "photo_server_id";
    static final String KEY_PLACE  = "place";
    static final String KEY_CREATEDBYUSER = "createdByUser";
    static final String KEY_SYNCSTATUS = "sync_status";
    static final String KEY_TYPE   = "type";
    static final String KEY_CREATEDAT = "createdAt";
    static final String KEY_UPDATEDAT = "updatedAt";
    static final String KEY_DONE = "done";
    static final String KEY_TEXT = "text";
    static final String KEY_ROI_X = "roi_x";
    static final String KEY_ROI_Y = "roi_y";
    static final String KEY_ROI_W = "roi_w";
    static final String KEY_ROI_H = "roi_h";
    static final String KEY_COMMENT_NUM = "comment_num";
    static final String KEY_COMMENT_READ = "comment_read_num";

    /**
     * Built with Locale.US so the %f defaults render as -1.000000 with a period; a locale that
     * uses a decimal comma would otherwise produce invalid SQL. The ROI columns default to -1 and
     * the comment counters to 0, matching what onUpgrade adds, so fresh and upgraded tables end up
     * with the same columns.
     */
    final static String DB_CREATE_TABLE =
            String.format(
                    Locale.US,
                    "CREATE TABLE %s ( " +
                            "%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "%s TEXT, " +
                            "%s LONG, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TEXT, " +
                            "%s TINYINT, " +
                            "%s INTEGER, " +
                            "%s LONG, " +
                            "%s LONG, " +
                            "%s INTEGER, " +
                            "%s TEXT, " +
                            "%s FLOAT DEFAULT %f, " +
                            "%s FLOAT DEFAULT %f, " +
                            "%s FLOAT DEFAULT %f, " +
                            "%s FLOAT DEFAULT %f, " +
                            "%s INTEGER DEFAULT %d, " +
                            "%s INTEGER DEFAULT %d)",
                    TABLE_NAME,
                    KEY_ID,
                    KEY_OBJECTID,
                    KEY_DATE,
                    KEY_DESC,
                    KEY_PHOTOPATH,
                    KEY_PHOTOID,
                    KEY_PLACE,
                    KEY_CREATEDBYUSER,
                    KEY_TYPE,
                    KEY_SYNCSTATUS,
                    KEY_CREATEDAT,
                    KEY_UPDATEDAT,
                    KEY_DONE,
                    KEY_TEXT,
                    KEY_ROI_X, -1.0f,
                    KEY_ROI_Y, -1.0f,
                    KEY_ROI_W, -1.0f,
                    KEY_ROI_H, -1.0f,
                    KEY_COMMENT_NUM, 0,
                    KEY_COMMENT_READ, 0
            );

    /**
     * Used together with DB_CREATE_TABLE by resetTable; IF EXISTS keeps the drop from failing when
     * the table is already gone.
     */
    final static String DB_DROP_TABLE =
            String.format(
                "DROP TABLE IF EXISTS %s",
                TABLE_NAME
            );

    /**
     * Opened once in the constructor and shared by every method; the compiled statements below
     * belong to this connection.
     */
    private SQLiteDatabase mDB = null;
    /**
     * Lists 17 columns in an order that differs from the table definition, with place before
     * photo_path; the bind indexes in insert follow this list, not the table. _id is filled by
     * AUTOINCREMENT, and the two comment counters take their column defaults of 0.
     */
    private final String mInsertSQL =
            String.format("INSERT INTO %s " +
                    "(%s, %s, %s, %s, %s, %s, %s, %s, %s, " +
                    "%s, %s, %s, %s, %s, %s, %s, %s) " +
                    "VALUES " +
                    "(?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, " +
                    "?, ?, ?, ?, " +
                    "?, ?, ?, ?)",
                    TABLE_NAME, KEY_OBJECTID, KEY_DATE, KEY_DESC, KEY_PLACE, KEY_PHOTOPATH, KEY_PHOTOID, KEY_CREATEDBYUSER, KEY_SYNCSTATUS,
                                KEY_TYPE, KEY_CREATEDAT, KEY_UPDATEDAT, KEY_DONE, KEY_TEXT, KEY_ROI_X, KEY_ROI_Y, KEY_ROI_W, KEY_ROI_H
            );
    /**
     * Compiled once and reused; insert clears its bindings before each use so values from an
     * earlier row cannot carry over.
     */
    private SQLiteStatement mInsertStatement = null;

    /**
     * Removes every row whose objectId equals the bound value, so duplicated objectIds are all
     * deleted together.
     */
    private final String mDeleteSQL =
            String.format("DELETE FROM %s WHERE %s = ?", TABLE_NAME, KEY_OBJECTID);
    private SQLiteStatement mDeleteStatement = null;

    /**
     * Calling getWritableDatabase here creates or upgrades the file immediately. That has to
     * happen before compileStatement, because both statements refer to the events table.
     */
    public TMEventDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);

        mDB = this.getWritableDatabase();
        mInsertStatement = mDB.compileStatement(mInsertSQL);
        mDeleteStatement = mDB.compileStatement(mDeleteSQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TMLogger.LogD(sTag, "onCreate");
        TMLogger.LogD(sTag, DB_CREATE_TABLE);
        // Runs only when the database file is new; existing files go through onUpgrade instead.
        db.execSQL(DB_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TMLogger.LogD(sTag, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));

        /*
         * It's important not to have break statements in each of the switch cases
         * For these break statements would mean that only one change of DB gets
         * applied. It's much more safe to have the cases without break statement
         * in sequence so you can jump in at the right position and get all of the
         * upgrades that are needed to update from A to F
         */
        switch (oldVersion) {
            // Version 1 tables lack done and text; existing rows get done = 0 and a NULL text.
            case 1:
                String column_done = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, KEY_DONE);
                String column_text = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, KEY_TEXT);
                db.execSQL(column_done);
                db.execSQL(column_text);
            // Example: a version 2 file enters here and falls through to case 3, so it gains the
            // four ROI columns and both comment counters. Locale.US keeps the -1.000000 default
            // valid SQL.
            case 2:
                String column_roi_x = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s FLOAT DEFAULT %f", TABLE_NAME, KEY_ROI_X, -1.0f);
                String column_roi_y = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s FLOAT DEFAULT %f", TABLE_NAME, KEY_ROI_Y, -1.0f);
                String column_roi_w = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s FLOAT DEFAULT %f", TABLE_NAME, KEY_ROI_W, -1.0f);
                String column_roi_h = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s FLOAT DEFAULT %f", TABLE_NAME, KEY_ROI_H, -1.0f);
                db.execSQL(column_roi_x);
                db.execSQL(column_roi_y);
                db.execSQL(column_roi_w);
                db.execSQL(column_roi_h);
            // Version 3 files gain only the comment counters, which start at 0 for existing rows.
            case 3:
                String column_comment_num = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, KEY_COMMENT_NUM);
                String column_comment_read = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE_NAME, KEY_COMMENT_READ);
                db.execSQL(column_comment_num);
                db.execSQL(column_comment_read);
        }
    }

    /**
     * Returns an open cursor over every column of the rows matching objectId. The caller owns the
     * cursor and must close it, as convert and incCommentNum do. The objectId is passed as a bound
     * argument rather than formatted into the SQL.
     */
    synchronized Cursor queryForCursor(String objectId) {
        final String sql = String.format("SELECT * FROM %s WHERE %s = ?", TABLE_NAME, KEY_OBJECTID);
        final String[] selectionArgs = {objectId};
        return mDB.rawQuery(sql, selectionArgs);
    }

    /**
     * Returns null when no row matches. When the objectId appears more than once it returns the
     * first row and logs a warning, since nothing in the schema makes objectId unique.
     */
    synchronized ContentValues query(String objectId) {
        final Cursor cursor = queryForCursor(objectId);
        final List<ContentValues> retList = convert(cursor);
        ContentValues retValues = null;

        if (retList.size() == 1) {
            retValues = retList.get(0);
        } else if (retList.size() > 1) {
            retValues = retList.get(0);
            TMLogger.LogW(sTag, "ERROR: multiple results when finding data by objectId, ret count = " + retList.size());
        }

        return retValues;
    }

    /**
     * Thin wrapper over SQLiteDatabase.query on the events table, where a null projection selects
     * every column. convert looks up each column it copies by name, so a projection should be null
     * or include all of them.
     */
    synchronized List<ContentValues> query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        final Cursor cursor = mDB.query(TABLE_NAME, projection, selection, selectionArgs, null, null, orderBy);

        return convert(cursor);
    }

    /**
     * Missing keys get defaults: empty strings for text fields, -1 for sync status, type and ROI,
     * and 0 for timestamps and done. A second insert with the same objectId adds another row,
     * which query(String) then reports as multiple results.
     */
    synchronized boolean insert(ContentValues values) {
        mInsertStatement.clearBindings();

        final String objectId = values.containsKey(KEY_OBJECTID) ? values.getAsString(KEY_OBJECTID)
                                                    : "";
        // Default date is 9999-12-31 23:59:59 UTC
        final long   date     = values.containsKey(KEY_DATE) ? values.getAsLong(KEY_DATE)
                                                       : TMDataSchema.MAX_DATE_TIME;
        final String description = values.containsKey(KEY_DESC)     ? values.getAsString(KEY_DESC)
                                                                   : "";
        final String photoPath = values.containsKey(KEY_PHOTOPATH) ? values.getAsString(KEY_PHOTOPATH)
                                                                   : "";
        final String photoId   = values.containsKey(KEY_PHOTOID)   ? values.getAsString(KEY_PHOTOID)
                                                                   : "";
        final String place     = values.containsKey(KEY_PLACE)     ? values.getAsString(KEY_PLACE)
                                                                   : "";
        final String createdByUser = values.containsKey(KEY_CREATEDBYUSER) ? values.getAsString(KEY_CREATEDBYUSER)
                                                                           : "";
        final int    syncstatus    = values.containsKey(KEY_SYNCSTATUS)    ? values.getAsInteger(KEY_SYNCSTATUS)
                                                                           : -1;
        final int    type          = values.containsKey(KEY_TYPE) ? values.getAsInteger(KEY_TYPE)
                                                                 : -1;
        final long   createdAt = values.containsKey(KEY_CREATEDAT) ? values.getAsLong(KEY_CREATEDAT)
                                                                           : 0;
        final long   updatedAt = values.containsKey(KEY_UPDATEDAT) ? values.getAsLong(KEY_UPDATEDAT)
                : 0;
        final int done = values.containsKey(KEY_DONE) ? values.getAsInteger(KEY_DONE)
                : 0;
        final String text = values.containsKey(KEY_TEXT) ? values.getAsString(KEY_TEXT)
                : "";
        final float roi_x = values.containsKey(KEY_ROI_X) ? values.getAsFloat(KEY_ROI_X)
                : -1;
        final float roi_y = values.containsKey(KEY_ROI_Y) ? values.getAsFloat(KEY_ROI_Y)
                : -1;
        final float roi_w = values.containsKey(KEY_ROI_W) ? values.getAsFloat(KEY_ROI_W)
                : -1;
        final float roi_h = values.containsKey(KEY_ROI_H) ? values.getAsFloat(KEY_ROI_H)
                : -1;

        boolean result = false;
        // A key can be present with a null value, so the strings are replaced with empty ones
        // here, because bindString does not accept null.
        String writeObjId    = objectId    != null ? objectId    : "";
        String writeDesc     = description != null ? description : "";
        String writePlace    = place       != null ? place       : "";
        String writePhotoPath= photoPath   != null ? photoPath   : "";
        String writePhotoId  = photoId     != null ? photoId     : "";
        String writeCreatedByUser = createdByUser       != null ? createdByUser       : "";
        String writeText = text != null ? text : "";

        TMLogger.LogD(sTag, String.format("objectId=%s, date = %d, desc=%s, place=%s, photoPath=%s, photoId=%s, createdByUser=%s, " +
                                               "syncstatus=%d, type=%d, roi_x=%f, roi_y=%f, roi_w=%f, roi_h=%f",
                                           writeObjId, date, writeDesc, writePlace, writePhotoPath, writePhotoId, writeCreatedByUser, syncstatus, type,
                                           roi_x, roi_y, roi_w, roi_h));

        // Returns false without writing when date is 0, createdByUser is empty, or sync status or
        // type is negative. Example: values lacking sync_status default to -1 and are rejected
        // even when every other field is set.
        if (date == 0 || writeCreatedByUser.length() == 0 || syncstatus < 0 || type < 0) {
            TMLogger.LogD(sTag, "insert with an invalid data");
            return result;
        }

        // Need to bind in the right order
        // Important:
        //    we have to match the element type since SQLite will keep strictly
        //    for example a string input to a INTEGER insertString won't work anymore
        mInsertStatement.bindString(1, writeObjId);
        mInsertStatement.bindLong  (2, date);
        mInsertStatement.bindString(3, writeDesc);
        mInsertStatement.bindString(4, writePlace);
        mInsertStatement.bindString(5, writePhotoPath);
        mInsertStatement.bindString(6, writePhotoId);
        mInsertStatement.bindString(7, writeCreatedByUser);
        mInsertStatement.bindLong  (8, syncstatus);
        mInsertStatement.bindLong  (9, type);
        // createdAt and updatedAt default to 0 and are not checked above, unlike date.
        mInsertStatement.bindLong  (10, createdAt);
        mInsertStatement.bindLong  (11, updatedAt);
        mInsertStatement.bindLong  (12, done);
        mInsertStatement.bindString(13, writeText);
        // ROI floats are widened to double for binding, and SQLite stores them as reals in the
        // FLOAT columns.
        mInsertStatement.bindDouble(14, roi_x);
        mInsertStatement.bindDouble(15, roi_y);
        mInsertStatement.bindDouble(16, roi_w);
        mInsertStatement.bindDouble(17, roi_h);

        mInsertStatement.executeInsert();
        result = true;

        return result;
    }

    /**
     * Requires objectId in values and updates every row with that objectId, setting only the
     * columns present in values. The caller's ContentValues is modified by the removal below.
     * Returns true whenever objectId is present, including when no row matched.
     */
    synchronized boolean update(ContentValues values) {
        boolean result = false;
        if (!values.containsKey(KEY_OBJECTID)) {
            TMLogger.LogD(sTag, "Failed to update due to no objectId");
            return result;
        }

        // The "deleted" flag is not a column of this table
        values.remove("deleted");

        // objectId stays in values, so the update also rewrites the objectId column with the same
        // value.
        String objectId = values.getAsString(KEY_OBJECTID);
        TMLogger.LogD(sTag, String.format("Update event database: %s", values.toString()));

        mDB.update(TABLE_NAME,
                values,
                String.format("%s = ?", KEY_OBJECTID),
                new String[]{String.valueOf(objectId)});

        result = true;
        return result;
    }

    /**
     * Reads the current comment_num and writes it back increased by inc_num through update. If no
     * row matches, the count starts from 0 and the update changes nothing. Example: a stored value
     * of 3 with inc_num 2 writes 5, and a negative inc_num lowers the count.
     */
    synchronized boolean incCommentNum(String id, int inc_num) {
        Cursor cursor = queryForCursor(id);
        int index_comment_num = cursor.getColumnIndex(KEY_COMMENT_NUM);
        int prev_comment_num = 0;

        // Only the first matching row's count is read, but update then writes the result to every
        // row with that objectId.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            prev_comment_num = cursor.getInt(index_comment_num);
        }

        cursor.close();

        ContentValues values = new ContentValues();
        values.put(KEY_OBJECTID, id);
        values.put(KEY_COMMENT_NUM, prev_comment_num + inc_num);
        update(values);

        return true;
    }

    /**
     * Returns true whether or not any row was removed.
     */
    synchronized boolean delete(String objectId) {
        TMLogger.LogD(sTag, String.format("Local database delete objectId = %s", objectId));
        mDeleteStatement.bindString(1, objectId);
        mDeleteStatement.execute();
        return true;
    }

    /**
     * Drops and recreates the table in place, discarding every row. The stored schema version does
     * not change, so onUpgrade is not triggered.
     */
    synchronized void resetTable() {
        TMLogger.LogD(sTag, "Drop tables");
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
    }

    /**
     * Copies every row into a ContentValues keyed by the column constants and then closes the
     * cursor; a null cursor yields an empty list. _id is not copied, so the returned values can be
     * passed to update without touching the primary key.
     */
    private List<ContentValues> convert(Cursor cursor) {
        List<ContentValues> retValuesList = new ArrayList<>();

        if (cursor != null) {
            int row_num = cursor.getCount();

            retValuesList = new ArrayList<>(row_num);

            int index_objectId = cursor.getColumnIndex(KEY_OBJECTID);
            int index_date     = cursor.getColumnIndex(KEY_DATE);
            int index_desc     = cursor.getColumnIndex(KEY_DESC);
            int index_photoPath= cursor.getColumnIndex(KEY_PHOTOPATH);
            int index_photoId  = cursor.getColumnIndex(KEY_PHOTOID);
            int index_place    = cursor.getColumnIndex(KEY_PLACE);
            int index_type     = cursor.getColumnIndex(KEY_TYPE);
            int index_createdAt = cursor.getColumnIndex(KEY_CREATEDAT);
            int index_updatedAt = cursor.getColumnIndex(KEY_UPDATEDAT);
            int index_createdByUser = cursor.getColumnIndex(KEY_CREATEDBYUSER);
            int index_syncStatus = cursor.getColumnIndex(KEY_SYNCSTATUS);
            int index_done = cursor.getColumnIndex(KEY_DONE);
            int index_text = cursor.getColumnIndex(KEY_TEXT);
            int index_roi_x = cursor.getColumnIndex(KEY_ROI_X);
            int index_roi_y = cursor.getColumnIndex(KEY_ROI_Y);
            int index_roi_w = cursor.getColumnIndex(KEY_ROI_W);
            int index_roi_h = cursor.getColumnIndex(KEY_ROI_H);
            int index_comment_num = cursor.getColumnIndex(KEY_COMMENT_NUM);
            int index_comment_read = cursor.getColumnIndex(KEY_COMMENT_READ);

            ContentValues values;
            // A fresh cursor sits before the first row, so moveToNext visits each row once,
            // starting from the first.
            while(cursor.moveToNext()) {
                values = new ContentValues();
                values.put(KEY_OBJECTID, cursor.getString(index_objectId));
                values.put(KEY_DATE, cursor.getLong(index_date));
                values.put(KEY_DESC, cursor.getString(index_desc));
                values.put(KEY_PHOTOPATH, cursor.getString(index_photoPath));
                values.put(KEY_PHOTOID, cursor.getString(index_photoId));
                values.put(KEY_PLACE, cursor.getString(index_place));
                values.put(KEY_TYPE, cursor.getInt(index_type));
                TMLogger.LogD(sTag, "type=" + cursor.getInt(index_type));
                values.put(KEY_CREATEDAT, cursor.getLong(index_createdAt));
                values.put(KEY_UPDATEDAT, cursor.getLong(index_updatedAt));
                values.put(KEY_CREATEDBYUSER, cursor.getString(index_createdByUser));
                values.put(KEY_SYNCSTATUS, cursor.getInt(index_syncStatus));
                values.put(KEY_DONE, cursor.getInt(index_done));
                values.put(KEY_TEXT, cursor.getString(index_text));
                // NULL ROI values map to -1, the same value the column default and insert use for
                // an unset region.
                values.put(KEY_ROI_X, cursor.isNull(index_roi_x) ? -1 : cursor.getFloat(index_roi_x));
                values.put(KEY_ROI_Y, cursor.isNull(index_roi_y) ? -1 : cursor.getFloat(index_roi_y));
                values.put(KEY_ROI_W, cursor.isNull(index_roi_w) ? -1 : cursor.getFloat(index_roi_w));
                values.put(KEY_ROI_H, cursor.isNull(index_roi_h) ? -1 : cursor.getFloat(index_roi_h));
                values.put(KEY_COMMENT_NUM, cursor.getInt(index_comment_num));
                values.put(KEY_COMMENT_READ, cursor.getInt(index_comment_read));

                TMLogger.LogD(sTag, "KEY_ROI_X=" + values.getAsFloat(KEY_ROI_X));
                TMLogger.LogD(sTag, "KEY_ROI_Y=" + values.getAsFloat(KEY_ROI_Y));
                TMLogger.LogD(sTag, "KEY_ROI_W=" + values.getAsFloat(KEY_ROI_W));
                TMLogger.LogD(sTag, "KEY_ROI_H=" + values.getAsFloat(KEY_ROI_H));
                retValuesList.add(values);
            }
            cursor.close();
        }

        return retValuesList;
    }
}
