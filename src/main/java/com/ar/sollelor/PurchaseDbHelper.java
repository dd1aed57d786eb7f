/*
 * Opens the local SQLite database "pc.db" with one table of purchases, each row holding the order
 * id, the raw purchase JSON, the product id and an upload status. The constructor opens a writable
 * connection at once, which runs onCreate on first use, and precompiles the statement that insert
 * reuses. query rebuilds Purchase objects from the stored JSON, and updatePurchaseAsUploaded
 * rewrites the status of rows that match an order id.
 */
package com.ar.sollelor;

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

import org.json.JSONException;

public class PurchaseDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "pc.db";
    private static final int VERSION = 1;
    private static final String TAG = "purchase";

    static final String TABLE_NAME = "temp_purchase";

    static final String KEY_ID = "_id";
    static final String KEY_ORDER_ID = "order_id";
    static final String KEY_INFO = "info";
    static final String KEY_PRODUCT_ID = "product_id";
    static final String KEY_UPLOADED_STATUS = "upload_status";

    /**
     * Because order_id is UNIQUE, a second insert for the same order fails instead of adding a
     * duplicate; the INTEGER PRIMARY KEY _id is the SQLite row id.
     */
    static final String DB_CREATE_TABLE = String.format(Locale.US, "CREATE TABLE %s " +
                    "( %s INTEGER PRIMARY KEY , %s TEXT UNIQUE, %s TEXT, %s TEXT, %s LONG  )",
            TABLE_NAME, KEY_ID, KEY_ORDER_ID, KEY_INFO, KEY_PRODUCT_ID, KEY_UPLOADED_STATUS);

    /**
     * Placeholders follow the listed column order, which the bind indexes 2 to 5 in insert depend
     * on.
     */
    static final String INSERT_SQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s) " +
                    "VALUES (?, ?, ?, ?, ?)", TABLE_NAME, KEY_ID,
            KEY_ORDER_ID, KEY_INFO, KEY_PRODUCT_ID, KEY_UPLOADED_STATUS);

    final String DB_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

    /**
     * One compiled statement is shared by every insert call, so its bindings must be cleared
     * before each use.
     */
    private SQLiteStatement mInsertStatement = null;
    private SQLiteDatabase mDB = null;

    public PurchaseDbHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mDB = this.getWritableDatabase();
        mInsertStatement = mDB.compileStatement(INSERT_SQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        TMLogger.LogD(TAG, "onCreate");
        TMLogger.LogD(TAG, DB_CREATE_TABLE);
        db.execSQL(DB_CREATE_TABLE);
    }

    /**
     * VERSION stays 1 and nothing migrates; an upgrade only logs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TMLogger.LogD(TAG, String.format("onUpgrade from version %d to %d",
                oldVersion, newVersion));
    }

    /**
     * Erases every stored purchase, including those not yet uploaded.
     */
    public void resetTable() {
        TMLogger.LogD(TAG, "Drop tables");
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
    }

    /**
     * A null projection returns all columns, which transformToPurchase needs because it reads
     * order_id, info and upload_status by name.
     */
    synchronized List<Purchase> query(String[] projection, String selection, String[] selectionArgs,
                                      String sortOrder) {
        Cursor cursor = mDB.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);

        return transformToPurchase(cursor);
    }

    private List<Purchase> transformToPurchase(Cursor cursor) {
        List<Purchase> purchases = new ArrayList<>();


        if (cursor != null) {
            while (cursor.moveToNext()) {
                String purchaseId = getString(cursor, KEY_ORDER_ID);
                String json = getString(cursor, KEY_INFO);

                try {
                    // Rows are rebuilt as "inapp" with an empty signature, whatever they were
                    // stored from.
                    Purchase p = new Purchase("inapp", json, "");
                    // The constructor always sets not-uploaded, so the stored status is copied in
                    // afterwards.
                    p.mUploadStatus = getLong(cursor, KEY_UPLOADED_STATUS);
                    purchases.add(p);
                } catch (JSONException e) {
                    // Rows with unparsable JSON are skipped, so the list can be shorter than the
                    // cursor.
                    TMLogger.LogE(TAG, "Failed to parse the purchase json information");
                }
            }
            // The cursor is closed after it is fully read; callers get a list, not a cursor.
            cursor.close();
        }
        return purchases;
    }

    private String getString(Cursor c, String k) {
        // getColumnIndex returns -1 when the column is absent from the projection.
        int index = c.getColumnIndex(k);
        return c.getString(index);
    }

    private long getLong(Cursor c, String k) {
        int index = c.getColumnIndex(k);
        return c.getLong(index);
    }

    public boolean insert(Purchase aPurchase) {

        // bindString rejects null, so a null order id, JSON or SKU throws below, outside the try.
        String purchaseId = aPurchase.getOrderId();
        String json = aPurchase.getOriginalJson();
        String productId = aPurchase.getSku();
        long uploadStatus = aPurchase.getUploadStatus();

        long row = -1;

        // Index 1 (_id) stays unbound so SQLite assigns the row id
        mInsertStatement.clearBindings();
        mInsertStatement.bindString(2, purchaseId);
        mInsertStatement.bindString(3, json);
        mInsertStatement.bindString(4, productId);
        mInsertStatement.bindLong(5, uploadStatus);
        try {
            row = mInsertStatement.executeInsert();
        } catch (Exception e) {
            TMLogger.LogD(TAG, "insert purchase failed :" + e.toString());
        }

        // executeInsert returns the new row id, or -1 on failure; a constraint error such as a
        // repeated order id is caught above and also leaves -1.
        return row == -1 ? false : true;
    }

    /**
     * Copies the purchase's in-memory status into rows with its order id; true when at least one
     * row changed, false for null input or no match.
     */
    public synchronized boolean updatePurchaseAsUploaded(Purchase aPurchase) {
        if (aPurchase == null)
            return false;
        if (aPurchase != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_UPLOADED_STATUS, aPurchase.getUploadStatus());
               // The order id is passed as a bound argument rather than joined into the clause.
               int row = mDB.update(TABLE_NAME, cv, KEY_ORDER_ID + "=?", new String[]{aPurchase.getOrderId()});
            if (row > 0)
                return true;
        }

        TMLogger.LogW(TAG, String.format("Failed to mark purchase as uploaded : (id : %s, status : %d)",
                aPurchase.getOrderId(), aPurchase.getUploadStatus()));
        return false;
    }

}
