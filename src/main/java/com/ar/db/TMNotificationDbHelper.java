/*
 * Stores app notifications in one SQLite table and serves the reads and writes that
 * TMNotificationManager schedules. The constructor opens the writable database once and
 * precompiles the insert and trim statements. Every later call reuses those statements, which keep
 * bound values between calls, so each public method is synchronized on the helper. Rows are
 * written from TMNotification objects and read back through convert, which rebuilds the objects
 * and closes the cursor.
 */
package com.ar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.ar.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TMNotificationDbHelper extends SQLiteOpenHelper {
    private final static String sTag = TMNotificationDbHelper.class.getSimpleName();
    
    private static final String DB_NAME     = "notification.db";
    private static final int    VERSION     = 1;

    static final String TABLE_NAME      = "notification";

    static final String KEY_ID          = "_id";
    static final String KEY_TYPE        = "type";
    static final String KEY_EVENTID     = "event";
    static final String KEY_TEXT        = "text";
    static final String KEY_DATE		= "date";
    static final String KEY_UPDATEDTIME = "updatedAt";
    static final String KEY_READ        = "read";
 

    /**
     * Column order here must match the argument order below. type holds the enum ordinal, date and
     * updatedAt hold long values, and read is 0 or 1, defaulting to 0.
     */
    static final String DB_CREATE_TABLE = String.format(
            Locale.US,
            "CREATE TABLE %s (" +
            " %s INTEGER PRIMARY KEY AUTOINCREMENT," + 
            " %s INTEGER," +
            " %s TEXT," +
            " %s TEXT," +
            " %s LONG," +
            " %s LONG," +
            " %s INTEGER DEFAULT 0)",

            TABLE_NAME, 
            KEY_ID,
            KEY_TYPE,
            KEY_EVENTID,
            KEY_TEXT,
            KEY_DATE,
            KEY_UPDATEDTIME,
            KEY_READ
        );

    static final String DB_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

    private SQLiteDatabase mDB = null;

    /**
     * The six placeholders are bound by position in insertInner: 1 type, 2 event, 3 text, 4 date,
     * 5 updatedAt, 6 read. _id is left to AUTOINCREMENT.
     */
    private final String    mInsertSQL = String.format(
            "INSERT INTO %s (%s, %s, %s, %s, %s, %s) VALUES (?, ?, ?, ?, ?, ?)",
            TABLE_NAME, 
            KEY_TYPE,
            KEY_EVENTID, 
            KEY_TEXT,
            KEY_DATE,
            KEY_UPDATEDTIME,
            KEY_READ
        );

    private SQLiteStatement mInsertStatement = null;

    /*
     * Keep the newest 100 records
     */
    private final int NUM_DATA = 100;
    /**
     * SQLite treats LIMIT -1 as no limit, so the subquery selects every row after the first
     * NUM_DATA, ordered by newest updatedAt. Example: with 130 rows, the 30 with the oldest
     * updatedAt are deleted and 100 remain; with 100 or fewer, nothing is removed.
     */
    private final String mDeleteSQL = String.format(
            "DELETE FROM %s WHERE %s in (SELECT %s FROM %s ORDER BY %s DESC LIMIT -1 OFFSET %d) ",
            TABLE_NAME,
            KEY_ID,
            KEY_ID,
            TABLE_NAME,
            KEY_UPDATEDTIME,
            NUM_DATA
        );

    private SQLiteStatement mDeleteStatement = null;

    public TMNotificationDbHelper(Context context) { 
        super(context, DB_NAME, null, VERSION);

        this.mDeleteStatement = null;

        // Opening the writable database here runs onCreate on first use, so the table exists
        // before the statements below are compiled against it.
        mDB = this.getWritableDatabase();
        mInsertStatement = mDB.compileStatement(mInsertSQL);
        mDeleteStatement = mDB.compileStatement(mDeleteSQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Util.TMLogger.LogD(sTag, "onCreate");
        db.execSQL(DB_CREATE_TABLE);
    }

    @Override
    public void onUpgrade (SQLiteDatabase db, int oldVersion, int newVersion) {
        Util.TMLogger.LogD(sTag, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));
    }

    /**
     * Returns up to number rows, newest updatedAt first. number is formatted straight into LIMIT,
     * so a negative value returns all rows.
     */
    synchronized
    List<TMNotification> query(int number) {
        String sql = String.format(
                "SELECT * FROM %s ORDER BY %s DESC LIMIT %d", 
                TABLE_NAME, 
                KEY_UPDATEDTIME,
                number
            );

        Cursor c = mDB.rawQuery(sql, null);

        return convert(c);
    }

    /**
     * Passes the arguments to SQLiteDatabase.query with no grouping. convert looks columns up by
     * name, so the projection must include the columns it reads.
     */
    synchronized
    List<TMNotification> query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = mDB.query(
                TMNotificationDbHelper.TABLE_NAME, 
                projection,
                selection, selectionArgs, 
                null, null,
                sortOrder
            );

        return convert(c);
    }

    /**
     * Need to be wrapped by explicit synchronized mechanism
     * @return true on success, false on failure
     */
    private synchronized
    boolean insertInner(TMNotification notif) {
        // The same compiled statement serves every insert, so clearing first keeps the previous
        // row's values out of this one.
        mInsertStatement.clearBindings();
        // Stores the enum's ordinal, and convert maps it back with values()[type]. Reordering
        // NotificationType therefore changes the meaning of rows already stored.
        mInsertStatement.bindLong(1, notif.getType().ordinal());
        mInsertStatement.bindString(2, notif.getEventId());
        mInsertStatement.bindString(3, notif.getText());
        mInsertStatement.bindLong(4, notif.getDate());
        mInsertStatement.bindLong(5, notif.getUpdateTime());
        mInsertStatement.bindLong(6, notif.isRead() ? 1 : 0);

        // executeInsert returns the new row id, or -1 when the insert fails.
        return (mInsertStatement.executeInsert() != -1);
    }

    synchronized
    boolean insert(TMNotification notif) {
        return insertInner(notif);
    }

    synchronized
    boolean insert(List<TMNotification> notifList) {
        boolean ret = true;

        // All inserts share one transaction. If any row fails, the transaction is never marked
        // successful, so endTransaction rolls back the whole batch and either every notification
        // is stored or none is. An exception also rolls back and returns false.
        mDB.beginTransaction();
        try {
            for (TMNotification notif : notifList) {
                if (!insertInner(notif)) {
                    ret = false;
                }
            }

            if (ret) mDB.setTransactionSuccessful();
        } catch (Exception e) {
            return false;
        } finally {
            mDB.endTransaction();
        }

        return ret;
    }
    
    synchronized
    int   countUnread() {
        // Counts by loading every unread row and taking the cursor size.
        String sql = String.format("SELECT * FROM %s WHERE %s = 0", TABLE_NAME, KEY_READ);

        Cursor c = mDB.rawQuery(sql, null);
        int count = c.getCount();
        c.close();

        return count;
    }

    synchronized
    boolean setAllRead() {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);

        // A null where clause marks every row read. The method returns true whatever the update
        // changed.
        mDB.update(
                TABLE_NAME,
                values,
                null,
                null
            );
        
        return true;
    }
    
    synchronized
    boolean setEventRead(String eventId) {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);

        // Matches this event's rows whose type is ADD_EVENT, EDIT_EVENT or DELETE_EVENT, so
        // comment notifications for the same event stay unread. The event id is bound as an
        // argument, while the type ordinals are formatted into the clause.
        String where = String.format(
                "%s=? AND (%s='%s' OR %s='%s' OR %s='%s')",  
                KEY_EVENTID, 
                KEY_TYPE, TMNotification.NotificationType.ADD_EVENT.ordinal(), 
                KEY_TYPE, TMNotification.NotificationType.EDIT_EVENT.ordinal(), 
                KEY_TYPE, TMNotification.NotificationType.DELETE_EVENT.ordinal()
            );
        mDB.update(
                TABLE_NAME,
                values,
                where,
                new String[] { String.valueOf(eventId) }
            );
        
        return true;
    }
    
    synchronized
    boolean setCommentRead(String eventId) {
        ContentValues values = new ContentValues();
        values.put(KEY_READ, 1);

        // Marks only ADD_COMMENT rows for the event, leaving its event notifications untouched.
        String where = String.format(
                "%s=? AND %s='%s'",  
                KEY_EVENTID, 
                KEY_TYPE, TMNotification.NotificationType.ADD_COMMENT.ordinal()
            );
        mDB.update(
                TABLE_NAME,
                values,
                where,
                new String[] { String.valueOf(eventId) }
            );
        
        return true;
    }
    
    synchronized
    boolean delete()
    {
        Util.TMLogger.LogD(sTag, "Local database delete objectId");
        
        // Trims the table to the newest NUM_DATA rows with the precompiled statement; no row is
        // picked by id.
        mDeleteStatement.execute();
     
        return true;
    }

    synchronized
    void resetTable()
    {
        Util.TMLogger.LogD(sTag, "Drop tables");
        // Dropping and recreating removes all rows and the table's AUTOINCREMENT counter, so ids
        // start over.
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
    }

    private List<TMNotification> convert(Cursor cursor) {
        List<TMNotification> notifList = new ArrayList<TMNotification>();
        
        if (null != cursor) {
            int row_num = cursor.getCount();
            notifList = new ArrayList<TMNotification>(row_num);

            // Indices are resolved by name once per cursor, so the column order of the result does
            // not matter.
            int index_type = cursor.getColumnIndex(KEY_TYPE);
            int index_eventId = cursor.getColumnIndex(KEY_EVENTID);
            int index_text = cursor.getColumnIndex(KEY_TEXT);
            int index_date = cursor.getColumnIndex(KEY_DATE);
            int index_updatedAt = cursor.getColumnIndex(KEY_UPDATEDTIME);
            int index_read = cursor.getColumnIndex(KEY_READ);
            
            while(cursor.moveToNext()) {
                int type = cursor.getInt(index_type);
                String eventId = cursor.getString(index_eventId);
                String text = cursor.getString(index_text);
                long date = cursor.getLong(index_date);
                long updatedAt = cursor.getLong(index_updatedAt);
                // read is stored as 0 or 1, and any positive value counts as read.
                long read = cursor.getLong(index_read);
                
                TMNotification notif = new TMNotification(
                        TMNotification.NotificationType.values()[type], 
                        eventId, 
                        text, 
                        date,
                        updatedAt, 
                        read > 0
                    );
                notifList.add(notif);
            }

            // The cursor is closed here, so callers must not use it after convert returns. A null
            // cursor yields an empty list.
            cursor.close();
        }
        
        return notifList;
    } 
}
