package com.ar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ar.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TMPicksDbHelper extends SQLiteOpenHelper {

    private static final String TAG = TMPicksDbHelper.class.getSimpleName();

    private static final String DB_NAME = "picks.db";
    private static final int VERSION = 2;

    static final String TABLE_NAME = "galrono_picks";
    static final String KEY_ID = "_id";
    static final String KEY_PICKS_OBJECT_ID = "objectId";
    static final String KEY_PICKS_ID = "picks_id";
    static final String KEY_PICKS_NAME = "name";
    static final String KEY_LANGUAGE = "language";
    static final String KEY_COUNTRY = "country";
    static final String KEY_CATEGORIES = "categories";
    static final String KEY_HREF_SOURCE = "href_source";
    static final String KEY_HREF_IMAGE = "href_image";
    static final String KEY_ORDER = "picks_order";
    static final String KEY_PLACE = "place";
    static final String KEY_TIME = "time";
    static final String KEY_IS_CATEGORY = "is_category";
    static final String KEY_VIEW_STATUS = "view_status";
    static final String KEY_CREATE_DATE = "create_date";

    /**
     * create_date defaults to the epoch timestamp string and view_status defaults to 0 for rows
     * written without them.
     */
    static final String DB_CREATE_TABLE = String.format(Locale.US,
            "CREATE TABLE %s ( %s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT UNIQUE, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT %d, %s TEXT DEFAULT '%s' )",
            TABLE_NAME, KEY_ID, KEY_PICKS_OBJECT_ID, KEY_PICKS_ID, KEY_PICKS_NAME, KEY_LANGUAGE, KEY_COUNTRY, KEY_CATEGORIES, KEY_HREF_SOURCE, KEY_HREF_IMAGE, KEY_ORDER, KEY_PLACE, KEY_TIME, KEY_IS_CATEGORY, KEY_VIEW_STATUS, TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_SEEN, KEY_CREATE_DATE, "1970-01-01T00:00:00Z");

    static final String DB_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

    static final String INSERT_SQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            , TABLE_NAME, KEY_PICKS_OBJECT_ID, KEY_PICKS_ID, KEY_PICKS_NAME, KEY_LANGUAGE, KEY_COUNTRY, KEY_CATEGORIES, KEY_HREF_SOURCE, KEY_HREF_IMAGE, KEY_ORDER, KEY_PLACE, KEY_TIME, KEY_IS_CATEGORY, KEY_VIEW_STATUS, KEY_CREATE_DATE);

    private SQLiteStatement mInsertStatement = null;
    private SQLiteDatabase mDB = null;

    /**
     * Opens the writable database and compiles the insert statement once. The synchronized methods
     * share both.
     */
    public TMPicksDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mDB = getWritableDatabase();
        mInsertStatement = mDB.compileStatement(INSERT_SQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Util.TMLogger.LogD(TAG, "onCreate");
        Util.TMLogger.LogD(TAG, DB_CREATE_TABLE);
        db.execSQL(DB_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Util.TMLogger.LogD(TAG, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));
        // Only version 1 needs steps. The added columns use the same defaults as DB_CREATE_TABLE,
        // so upgraded and fresh tables read alike. Any other oldVersion leaves the table as is.
        switch (oldVersion) {
            case 1:
                String column_view_status = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d", TABLE_NAME, KEY_VIEW_STATUS, TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_SEEN);
                db.execSQL(column_view_status);
                String column_create_date = String.format("ALTER TABLE %s ADD COLUMN %s TEXT DEFAULT '%s'", TABLE_NAME, KEY_CREATE_DATE, "1970-01-01T00:00:00Z");
                db.execSQL(column_create_date);
                break;
        }
    }

    /**
     * Recreates the table with the current schema, so all rows are lost and AUTOINCREMENT ids
     * restart.
     */
    public void resetTable() {
        Util.TMLogger.LogD(TAG, "Drop tables");
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
    }

    synchronized List<TMPicks> query(String[] projection, String selection, String[] selectionArgs, String orderBy) {
        Cursor cursor = mDB.query(TABLE_NAME, projection, selection, selectionArgs, null, null, orderBy);
        return convertCursorToPicks(cursor);
    }

    synchronized int count() {
        int count = 0;
        String SQL_STATEMENT = String.format("SELECT COUNT(*) FROM %s", TABLE_NAME);
        Cursor cursor = mDB.rawQuery(SQL_STATEMENT, null);
        if (cursor != null) {
            // COUNT(*) always returns exactly one row, even for an empty table (0).
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * Counts non-category rows with view_status 1 whose categories value equals the picks_id of a
     * category row. A category with picks_order -1 is not counted, so its unread picks are
     * excluded.
     */
    synchronized int countForUnreadPicks() {
        int count = 0;

        Set<String> allAppearedCategoryId = new HashSet<>();

        String SQL_SHOWN_CATEGORY = String.format("SELECT * FROM %s WHERE %s%s AND %s == %d", TABLE_NAME, KEY_ORDER, "!= -1", KEY_IS_CATEGORY, 1);
        Util.TMLogger.LogD(TAG, "countForUnreadPicksUnderCategory:" + SQL_SHOWN_CATEGORY);
        Cursor cursor = mDB.rawQuery(SQL_SHOWN_CATEGORY, null);
        if (cursor != null) {
            List<TMPicks> appearedCategories = convertCursorToPicksWithoutTreeStructure(cursor);
            for (TMPicks p : appearedCategories) {
                allAppearedCategoryId.add(p.getPicksID());
            }
            cursor.close();
        }

        // view_status 1 marks a pick as unread and 0 as seen, matching the values insertToDb
        // writes.
        String SQL_UNREAD_PICKS = String.format("SELECT * FROM %s WHERE %s == %d AND %s == %d", TABLE_NAME, KEY_VIEW_STATUS, TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_UNREAD, KEY_IS_CATEGORY, 0);
        cursor = mDB.rawQuery(SQL_UNREAD_PICKS, null);
        if (cursor != null) {
            List<TMPicks> unreadPicks = convertCursorToPicksWithoutTreeStructure(cursor);
            for (TMPicks p : unreadPicks) {
                if (allAppearedCategoryId.contains(p.getCategoryID())) count++;
            }
            cursor.close();
        }
        return count;
    }

    private List<TMPicks> convertCursorToPicksWithoutTreeStructure(Cursor cursor) {
        List<TMPicks> allPicks = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TMPicks pick = new TMPicks();
                pick.objectID = getString(cursor, KEY_PICKS_OBJECT_ID);
                pick.picksID = getString(cursor, KEY_PICKS_ID);
                pick.name = getString(cursor, KEY_PICKS_NAME);
                pick.language = getString(cursor, KEY_LANGUAGE);
                pick.country = getString(cursor, KEY_COUNTRY);
                pick.categories = getStringList(cursor, KEY_CATEGORIES);
                pick.hrefSource = getString(cursor, KEY_HREF_SOURCE);
                pick.hrefImage = getString(cursor, KEY_HREF_IMAGE);
                pick.order = getInt(cursor, KEY_ORDER);
                pick.place = getString(cursor, KEY_PLACE);
                pick.time = getString(cursor, KEY_TIME);
                pick.isCategory = getBoolean(cursor, KEY_IS_CATEGORY);
                pick.viewStatus = getInt(cursor, KEY_VIEW_STATUS);
                pick.createDateString = getString(cursor, KEY_CREATE_DATE);

                allPicks.add(pick);
            }
            cursor.close();
        }
        return allPicks;
    }

    /**
     * Builds a two-level tree. Rows with is_category set become roots. Every row with a categories
     * value is grouped under that value, and each root takes the group whose key equals its
     * picksID. Rows whose category has no root row are dropped.
     */
    private List<TMPicks> convertCursorToPicks(Cursor cursor) {
        List<TMPicks> root = new ArrayList<>();
        HashMap<String, List<TMPicks>> categories = new HashMap<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                TMPicks pick = new TMPicks();
                pick.objectID = getString(cursor, KEY_PICKS_OBJECT_ID);
                pick.picksID = getString(cursor, KEY_PICKS_ID);
                pick.name = getString(cursor, KEY_PICKS_NAME);
                pick.language = getString(cursor, KEY_LANGUAGE);
                pick.country = getString(cursor, KEY_COUNTRY);
                pick.categories = getStringList(cursor, KEY_CATEGORIES);
                pick.hrefSource = getString(cursor, KEY_HREF_SOURCE);
                pick.hrefImage = getString(cursor, KEY_HREF_IMAGE);
                pick.order = getInt(cursor, KEY_ORDER);
                pick.place = getString(cursor, KEY_PLACE);
                pick.time = getString(cursor, KEY_TIME);
                pick.isCategory = getBoolean(cursor, KEY_IS_CATEGORY);
                pick.viewStatus = getInt(cursor, KEY_VIEW_STATUS);
                pick.createDateString = getString(cursor, KEY_CREATE_DATE);

                if (pick.categories != null && pick.categories.size() > 0) {
                    String key = pick.categories.get(0);
                    if (!categories.containsKey(key)) {
                        List<TMPicks> picks = new ArrayList<>();
                        picks.add(pick);
                        categories.put(key, picks);
                    } else {
                        List<TMPicks> picks = categories.get(key);
                        picks.add(pick);
                    }
                }

                if (pick.isCategory()) root.add(pick);
            }
            cursor.close();

            // The roots and groups are sorted only when both exist. Otherwise the roots come back
            // in cursor order with no subPicks set.
            if (root.size() > 0 && categories.size() > 0) {
                for (TMPicks pick : root) {
                    assert (pick.isCategory());
                    List<TMPicks> subPicks = categories.get(pick.picksID);
                    // Assertions are off by default, so a root with no matching rows can keep null
                    // subPicks.
                    assert (subPicks != null);
                    pick.subPicks = subPicks;
                    this.sort(subPicks);
                    categories.remove(pick.picksID);
                }
                this.sort(root);
                assert (categories.size() == 0);
            }
        }
        return root;
    }

    /**
     * Ascending by order. Collections.sort is stable, so equal orders keep their cursor order.
     */
    private void sort(List<TMPicks> target) {
        Collections.sort(target, new Comparator<TMPicks>() {
            @Override
            public int compare(TMPicks p1, TMPicks p2) {
                return (p1.getOrder() == p2.getOrder()) ? 0 : ((p1.getOrder() > p2.getOrder()) ? 1 : -1);
            }
        });
    }

    /**
     * The column holds a single value, wrapped as a one-element list. SQL NULL yields a null list
     * rather than an empty one.
     */
    private List<String> getStringList(Cursor c, String k) {
        int index = c.getColumnIndex(k);
        String s = c.getString(index);
        ArrayList<String> strings = new ArrayList<>();
        strings.add(s);
        if (s == null) {
            strings = null;
        }
        return strings;
    }

    private String getString(Cursor c, String k) {
        int index = c.getColumnIndex(k);
        return c.getString(index);
    }

    private int getInt(Cursor c, String k) {
        int index = c.getColumnIndex(k);
        return c.getInt(index);
    }

    private boolean getBoolean(Cursor c, String k) {
        int index = c.getColumnIndex(k);
        return (c.getInt(index) != 0);
    }

    /**
     * All picks go into one transaction. A single failed insert is only logged and the rest still
     * commit. Any exception that escapes insertToDb rolls back the whole batch and returns an
     * empty list.
     */
    synchronized List<TMPicks> insertPicksToDb(List<TMPicks> picks, boolean forceViewStatusAsSeen) {
        List<TMPicks> ret = new ArrayList<>();
        mDB.beginTransaction();
        try {
            for (TMPicks pick : picks) {
                if (insertToDb(pick, forceViewStatusAsSeen)) {
                    ret.add(pick);
                } else {
                    Util.TMLogger.LogD(TAG, "insert galrono picks fail");
                }
            }
            mDB.setTransactionSuccessful();
        } catch (Exception exception) {
            Util.TMLogger.LogD(TAG, "insert galrono picks exception : " + exception);
            ret.clear();
        } finally {
            mDB.endTransaction();
        }

        return ret;
    }

    private boolean updateToDb(TMPicks pick) {
        long updated = 0;
        if (pick != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_PICKS_OBJECT_ID, pick.getObjectId());
            cv.put(KEY_PICKS_ID, pick.getPicksID());
            cv.put(KEY_PICKS_NAME, pick.getName());
            cv.put(KEY_LANGUAGE, pick.getLanguage());
            cv.put(KEY_COUNTRY, pick.getCountry());
            cv.put(KEY_CATEGORIES, pick.getCategoryID());
            cv.put(KEY_HREF_SOURCE, pick.getHrefSource());
            cv.put(KEY_HREF_IMAGE, pick.getHrefImage());
            cv.put(KEY_ORDER, pick.getOrder());
            cv.put(KEY_PLACE, pick.getPlace());
            cv.put(KEY_TIME, pick.getTime());
            // A boolean is stored as 1/0, the same encoding insertToDb binds and getBoolean reads
            // back.
            cv.put(KEY_IS_CATEGORY, pick.isCategory());
            cv.put(KEY_CREATE_DATE, pick.getCreateDateString());
            // Matches both picks_id and language, so the same picks_id in another language is a
            // separate row.
            String where = String.format("%s=? AND %s=?", KEY_PICKS_ID, KEY_LANGUAGE);
            String[] whereArgs = new String[]{String.valueOf(pick.getPicksID()), String.valueOf(pick.getLanguage())};
            updated = mDB.update(TABLE_NAME, cv, where, whereArgs);
        }
        return (updated > 0);
    }

    /**
     * Upsert keyed on picks_id plus language. The UPDATE runs first and keeps the row's view
     * status, which only this device sets. The INSERT runs only when no row matched, and then
     * view_status is forced: 0 when forceViewStatusAsSeen, else 1, which countForUnreadPicks
     * treats as unread.
     */
    private boolean insertToDb(TMPicks pick, boolean forceViewStatusAsSeen) {
        boolean success = true;
        long ret = 0;
        if (!updateToDb(pick)) {
            mInsertStatement.clearBindings();

            mInsertStatement.bindString(1, pick.getObjectId());
            mInsertStatement.bindString(2, pick.getPicksID());
            mInsertStatement.bindString(3, pick.getName());
            mInsertStatement.bindString(4, pick.getLanguage());
            mInsertStatement.bindString(5, pick.getCountry());
            mInsertStatement.bindString(6, pick.getCategoryID());
            mInsertStatement.bindString(7, pick.getHrefSource());
            mInsertStatement.bindString(8, pick.getHrefImage());
            mInsertStatement.bindLong(9, pick.getOrder());
            mInsertStatement.bindString(10, pick.getPlace());
            mInsertStatement.bindString(11, pick.getTime());
            mInsertStatement.bindLong(12, pick.isCategory() ? 1 : 0);
            mInsertStatement.bindLong(13, forceViewStatusAsSeen ? TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_SEEN : TMDataSchema.GALRONO_PICKS_VALUE.VIEW_STATUS_PICKS_UNREAD);
            // Bind indexes 1 to 14 must follow the column order in INSERT_SQL. clearBindings above
            // keeps values from the previous pick off this reused statement.
            mInsertStatement.bindString(14, pick.getCreateDateString());

            try {
                // objectId is UNIQUE, so a row with a known objectId but a new picks_id/language
                // pair is rejected here. The failure becomes -1 and the pick is left out of the
                // caller's result.
                ret = mInsertStatement.executeInsert();
            } catch (Exception e) {
                ret = -1;
                Util.TMLogger.LogD(TAG, "insert fail: " + e.toString());
            }
            if (ret == -1) {
                success = false;
            }
        }
        return success;
    }

    public synchronized boolean updateViewStatus(TMPicks pick) {
        boolean success = false;
        if (pick != null) {
            ContentValues values = new ContentValues();
            values.put(KEY_VIEW_STATUS, pick.getViewStatus());
            // Matches picks_id only, so every language's row with this id gets the new status. The
            // result is false when no row exists.
            String where = String.format("%s=?", KEY_PICKS_ID);
            String[] whereArgs = new String[]{String.valueOf(pick.getPicksID())};
            if (mDB.update(TABLE_NAME, values, where, whereArgs) > 0) {
                success = true;
            } else {
                Util.TMLogger.LogW(TAG, String.format("Failed to mark galrono picks view status : (id : %s, status : %d)", pick.getPicksID(), pick.getViewStatus()));
            }
        }
        return success;
    }
}
