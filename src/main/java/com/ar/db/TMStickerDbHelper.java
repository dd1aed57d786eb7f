/*
 * Keeps a local SQLite copy of sticker packages and their stickers, filled from server records
 * that arrive as ParseObjects. The constructor opens one writable database and compiles one insert
 * statement per table. query reads all package rows, sorts them by order and attaches each sticker
 * row to its package by package key. A sync pass calls queryCacheForSyncUpdate first to take a
 * static snapshot; insertOrUpdateToDb and insertStickerToDb then compare each server record with
 * that snapshot to choose between an update and an insert, and clearCacheForSyncUpdate drops the
 * snapshot afterwards. Separate update methods write download status, view status and the sendable
 * flag for a single package or sticker.
 */
package com.ar.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ar.Util;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Holds one writable database handle and two compiled insert statements for its whole life; those
 * statements are reused for every row, and the public batch methods that drive them are
 * synchronized.
 */
public class TMStickerDbHelper extends SQLiteOpenHelper
{
    private final static String TAG = TMStickerDbHelper.class.getSimpleName();

    private static final String DB_NAME = "stickers.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the installed version on
     * existing databases; new installs go straight to onCreate.
     */
    private static final int    VERSION = 2;
    static final String TABLE_NAME = "sticker_package";
    static final String TABLE_STICKER_NAME = "stickers";

    static final String KEY_ID = "_id";

    static final String KEY_PACKAGE_ID = "package_id";
    static final String KEY_PACKAGE_NAME = "name";
    static final String KEY_PACKAGE_AUTHORS = "authors";
    static final String KEY_PACKAGE_DESCRIPTION = "description";
    static final String KEY_PACKAGE_AUTHOR_DESC = "author_desc";   //for author introduction
    static final String KEY_PACKAGE_URL = "detail_url";
    static final String KEY_PACKAGE_OBJECT_ID = "objectId";
    static final String KEY_PACKAGE_SERVER_ID = "package_server_id";
    static final String KEY_PACKAGE_IS_EXPIRED = "is_expired";
    static final String KEY_PACKAGE_DOWNLOAD_STATUS = "download_status";
    static final String KEY_PACKAGE_IS_SENDABLE = "is_sendable";
    static final String KEY_PACKAGE_IS_FREE = "is_free";
    static final String KEY_PACKAGE_IS_DEFAULT_PACKAGE = "is_default_package";
    static final String KEY_PACKAGE_ORDER_NUM = "order_num";
    static final String KEY_PACKAGE_VERSION = "version_seq";
    static final String KEY_PACKAGE_EXPIRATION_TIME = "expiration_time";
    static final String KEY_PACKAGE_VALID_DAYS = "valid_days";
    static final String KEY_PACKAGE_STARTING_TIME_OF_DOWNLOAD = "starting_time_of_download";
    static final String KEY_PACKAGE_CREATED_TIME = "created_time";
    static final String KEY_PACKAGE_THUMBNAIL_NORMAL = "thumbnail_normal";
    static final String KEY_PACKAGE_THUMBNAIL_DISABLED = "thumbnail_disabled";
    static final String KEY_PACKAGE_CREATEDAT = "createdAt";
    static final String KEY_PACKAGE_UPDATEDAT = "updatedAt";
    static final String KEY_PACKAGE_VIEW_STATUS = "view_status";
    static final String KEY_PACKAGE_PRODUCT_ID = "and_product_id";

    /**
     * Builds the package table with _id as the rowid alias and objectId UNIQUE, so inserting a
     * second row with the same objectId breaks the constraint; the declared type LONG has no INT,
     * TEXT, BLOB or REAL in it, so SQLite gives those columns NUMERIC affinity, and they hold
     * Date.getTime epoch milliseconds.
     */
    static final String DB_CREATE_TABLE = String.format(Locale.US,
                "CREATE TABLE %s ( %s INTEGER PRIMARY KEY , %s TEXT UNIQUE, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s LONG, %s INTEGER, %s LONG, %s LONG, %s BLOB, %s BLOB, %s LONG, %s LONG,%s INTEGER, %s TEXT)",
                TABLE_NAME, KEY_ID, KEY_PACKAGE_OBJECT_ID , KEY_PACKAGE_ID, KEY_PACKAGE_NAME, KEY_PACKAGE_AUTHORS, KEY_PACKAGE_DESCRIPTION, KEY_PACKAGE_AUTHOR_DESC, KEY_PACKAGE_URL, KEY_PACKAGE_SERVER_ID, KEY_PACKAGE_IS_EXPIRED,
                KEY_PACKAGE_DOWNLOAD_STATUS, KEY_PACKAGE_IS_SENDABLE, KEY_PACKAGE_IS_FREE, KEY_PACKAGE_IS_DEFAULT_PACKAGE, KEY_PACKAGE_ORDER_NUM, KEY_PACKAGE_VERSION, KEY_PACKAGE_EXPIRATION_TIME, KEY_PACKAGE_VALID_DAYS,
                KEY_PACKAGE_STARTING_TIME_OF_DOWNLOAD, KEY_PACKAGE_CREATED_TIME, KEY_PACKAGE_THUMBNAIL_NORMAL, KEY_PACKAGE_THUMBNAIL_DISABLED,
                KEY_PACKAGE_CREATEDAT, KEY_PACKAGE_UPDATEDAT, KEY_PACKAGE_VIEW_STATUS, KEY_PACKAGE_PRODUCT_ID);

    static final String DB_DROP_TABLE = String.format("DROP TABLE IF EXISTS %s", TABLE_NAME);

    /**
     * Lists the 25 data columns without _id, so SQLite assigns the rowid; parameter 1 is objectId
     * and 25 is and_product_id, and the numbered binds in insertOrUpdate rely on exactly this
     * order.
     */
    static final String INSERT_SQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            TABLE_NAME,
            KEY_PACKAGE_OBJECT_ID,KEY_PACKAGE_ID, KEY_PACKAGE_NAME, KEY_PACKAGE_AUTHORS, KEY_PACKAGE_DESCRIPTION, KEY_PACKAGE_AUTHOR_DESC, KEY_PACKAGE_URL,
            KEY_PACKAGE_SERVER_ID, KEY_PACKAGE_IS_EXPIRED, KEY_PACKAGE_DOWNLOAD_STATUS, KEY_PACKAGE_IS_SENDABLE, KEY_PACKAGE_IS_FREE,
            KEY_PACKAGE_IS_DEFAULT_PACKAGE, KEY_PACKAGE_ORDER_NUM, KEY_PACKAGE_VERSION, KEY_PACKAGE_EXPIRATION_TIME, KEY_PACKAGE_VALID_DAYS,
            KEY_PACKAGE_STARTING_TIME_OF_DOWNLOAD, KEY_PACKAGE_CREATED_TIME, KEY_PACKAGE_THUMBNAIL_NORMAL, KEY_PACKAGE_THUMBNAIL_DISABLED,
            KEY_PACKAGE_CREATEDAT, KEY_PACKAGE_UPDATEDAT , KEY_PACKAGE_VIEW_STATUS, KEY_PACKAGE_PRODUCT_ID) ;

    /**
     * Upper bound, in whole days, used at insert time to choose the new-package view status
     * instead of the seen status.
     */
    static final int NEW_PACKAGE_DAYS_CONDITION = 14;

    static final String KEY_STICKER_OBJECT_ID = "objectId";
    static final String KEY_STICKER_ID = "sticker_id";
    /**
     * Same column name as the package key; stickers are tied to packages only by this text value,
     * not by a declared foreign key.
     */
    static final String KEY_STICKER_PACKAGE_ID = "package_id";
    static final String KEY_STICKER_ORDER = "order_num";
    static final String KEY_STICKER_WIDTH = "width";
    static final String KEY_STICKER_HEIGHT = "height";
    static final String KEY_STICKER_TEXT = "text_description";
    static final String KEY_STICKER_SERVER_ID = "sticker_server_id";
    static final String KEY_STICKER_CREATEDAT = "createdAt";
    static final String KEY_STICKER_UPDATEDAT = "updatedAt";
    static final String KEY_STICKER_DOWNLOADSTATUS = "is_downloaded";

    /**
     * Sticker table with objectId UNIQUE as well; is_downloaded is the last column and is the one
     * updateStickerAsDownloaded writes.
     */
    static final String DB_CREATE_TABLE_STICKER = String.format(Locale.US,
            "CREATE TABLE %s ( %s INTEGER PRIMARY KEY , %s TEXT UNIQUE, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s TEXT, %s LONG, %s LONG, %s INTEGER )",
            TABLE_STICKER_NAME, KEY_ID, KEY_STICKER_OBJECT_ID, KEY_STICKER_ID, KEY_STICKER_PACKAGE_ID, KEY_STICKER_ORDER,
            KEY_STICKER_WIDTH, KEY_STICKER_HEIGHT, KEY_STICKER_TEXT, KEY_STICKER_SERVER_ID,
            KEY_STICKER_CREATEDAT, KEY_STICKER_UPDATEDAT, KEY_STICKER_DOWNLOADSTATUS);

    /**
     * Eleven parameters in column order; insertSticker binds only the first ten.
     */
    static final String INSERT_STICKER_SQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            TABLE_STICKER_NAME,
            KEY_STICKER_OBJECT_ID,KEY_STICKER_ID, KEY_STICKER_PACKAGE_ID, KEY_STICKER_ORDER, KEY_STICKER_WIDTH, KEY_STICKER_HEIGHT, KEY_STICKER_TEXT,
            KEY_STICKER_SERVER_ID,
            KEY_STICKER_CREATEDAT, KEY_STICKER_UPDATEDAT, KEY_STICKER_DOWNLOADSTATUS) ;

    static final String DB_DROP_TABLE_STICKER = String.format("DROP TABLE IF EXISTS %s", TABLE_STICKER_NAME);

    /**
     * Compiled once against mDB in the constructor and rebound for every inserted package.
     */
    private SQLiteStatement mInsertStatement = null;
    private SQLiteStatement mStickerInsertStatement = null;
    private SQLiteDatabase mDB = null;

    /**
     * Static, so every helper instance shares one snapshot; it is null outside a sync pass, and
     * the find methods then return null.
     */
    private static List<TMStickerPackage> sLocalDbStickerPackagesForSync;

    public TMStickerDbHelper(Context context)
    {
        super(context, DB_NAME, null, VERSION);
        // Opening the writable database here runs onCreate or onUpgrade first, so the tables exist
        // before the statements below are compiled against them.
        mDB = getWritableDatabase();
        mInsertStatement = mDB.compileStatement(INSERT_SQL);
        mStickerInsertStatement = mDB.compileStatement(INSERT_STICKER_SQL);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Util.TMLogger.LogD(TAG, "onCreate");
        Util.TMLogger.LogD(TAG, DB_CREATE_TABLE);
        // Both tables are created with the current schema, which already includes and_product_id,
        // so fresh installs never need the version 1 migration.
        db.execSQL(DB_CREATE_TABLE);
        db.execSQL(DB_CREATE_TABLE_STICKER);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {

        Util.TMLogger.LogD(TAG, String.format("onUpgrade from version %d to %d", oldVersion, newVersion));

        // Version 1 databases get the product id column; the case has no break and falls into
        // default, which only leaves the switch.
        switch (oldVersion) {
            case 1:
                String column_product_id = "";
                column_product_id = String.format("ALTER TABLE %s ADD COLUMN %s TEXT", TABLE_NAME, KEY_PACKAGE_PRODUCT_ID);
                db.execSQL(column_product_id);
            default:
                break;
        }


        // Runs after every upgrade: with updatedAt at 0 (the epoch), each cached package's
        // mUpdatedAt is before any server updatedAt, so the next sync takes the update branch and
        // rewrites every existing package row from the server.
        String reset_update_time = String.format("UPDATE %s SET %s = 0", TABLE_NAME, KEY_PACKAGE_UPDATEDAT);

        db.execSQL(reset_update_time);
    }

    /**
     * Drops and recreates both tables on mDB, discarding all rows including locally written
     * download, view and sendable values.
     */
    public void resetTable()
    {
        Util.TMLogger.LogD(TAG, "Drop tables");
        mDB.execSQL(DB_DROP_TABLE);
        mDB.execSQL(DB_CREATE_TABLE);
        mDB.execSQL(DB_DROP_TABLE_STICKER);
        mDB.execSQL(DB_CREATE_TABLE_STICKER);
    }

    /**
     * projection, selection and sortOrder apply to packages only; convertCursorToStickerPackages
     * reads every package column by name, so a projection has to include them all.
     */
    synchronized List<TMStickerPackage> query(String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = mDB.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        List<TMStickerPackage> packages =  convertCursorToStickerPackages(cursor);

        // Reads every sticker row; stickers whose package is not in the filtered list are dropped
        // in addToStickerPackage.
        cursor =  mDB.query(TABLE_STICKER_NAME, null, null, null, null, null, null);
        convertCursorToStickers(cursor,packages);

        return packages;
    }

    /**
     * A null cursor yields an empty list; otherwise each row becomes one package object, with both
     * thumbnails decoded into Bitmaps, and the cursor is closed once all rows are read.
     */
    private List<TMStickerPackage> convertCursorToStickerPackages(Cursor cursor)
    {
        List<TMStickerPackage> packages = new ArrayList<TMStickerPackage>();

        if(cursor != null) {
            while (cursor.moveToNext()) {
                String key = getString(cursor, KEY_PACKAGE_ID);
                String name = getString(cursor, KEY_PACKAGE_NAME);
                TMStickerPackage tmsp = new TMStickerPackage(key, name);
                tmsp.setAuthors(getString(cursor, KEY_PACKAGE_AUTHORS));
                tmsp.setDescription(getString(cursor, KEY_PACKAGE_DESCRIPTION));
                tmsp.setAuthorDescription(getString(cursor, KEY_PACKAGE_AUTHOR_DESC));
                tmsp.mPackageServerId = getString(cursor, KEY_PACKAGE_SERVER_ID);
                tmsp.mDetailUrl = getString(cursor, KEY_PACKAGE_URL);
                tmsp.mIsExpired = getInt(cursor, KEY_PACKAGE_IS_EXPIRED);
                tmsp.mDownloadStatus = getInt(cursor, KEY_PACKAGE_DOWNLOAD_STATUS);
                tmsp.mIsSendable = getInt(cursor, KEY_PACKAGE_IS_SENDABLE);
                tmsp.mIsFree = getInt(cursor, KEY_PACKAGE_IS_FREE);
                tmsp.mIsDefaultPackage = getInt(cursor, KEY_PACKAGE_IS_DEFAULT_PACKAGE);
                tmsp.mOrder = getInt(cursor, KEY_PACKAGE_ORDER_NUM);
                tmsp.mVersion = getInt(cursor, KEY_PACKAGE_VERSION);
                tmsp.mExpirationTime = getDate(cursor, KEY_PACKAGE_EXPIRATION_TIME);
                tmsp.mValidDays = getInt(cursor, KEY_PACKAGE_VALID_DAYS);
                tmsp.mStartingTimeOfDownload = getDate(cursor, KEY_PACKAGE_STARTING_TIME_OF_DOWNLOAD);
                tmsp.mCreatedTime = getDate(cursor, KEY_PACKAGE_CREATED_TIME);
                tmsp.mThumbnail = getBlob(cursor, KEY_PACKAGE_THUMBNAIL_NORMAL);
                tmsp.mDisabledThumbnail = getBlob(cursor, KEY_PACKAGE_THUMBNAIL_DISABLED);
                tmsp.mCreatedAt = getDate(cursor, KEY_PACKAGE_CREATEDAT);
                tmsp.mUpdatedAt = getDate(cursor, KEY_PACKAGE_UPDATEDAT);
                tmsp.mViewStatus = getInt(cursor, KEY_PACKAGE_VIEW_STATUS);
                tmsp.mProductId = getString(cursor, KEY_PACKAGE_PRODUCT_ID);

                packages.add(tmsp);
            }
            cursor.close();
        }

        // Re-sorts by order number, so the SQL sortOrder only decides the order among packages
        // with equal order numbers.
        sort(packages);
        return packages;
    }


    /**
     * Sorts ascending by getOrder; Collections.sort is stable, so orders 3, 1, 3 become 1, 3, 3
     * with the two 3s kept in cursor order.
     */
    private static void sort(List<TMStickerPackage> target) {
        Collections.sort(target, new Comparator<TMStickerPackage>() {
            @Override
            public int compare(TMStickerPackage lhs, TMStickerPackage rhs) {
                return lhs.getOrder() == rhs.getOrder() ? 0 : lhs.getOrder() > rhs.getOrder() ? 1 : -1;
            }
        });
    }

    /**
     * Builds a sticker from each row and hands it to its package; returns the same list it was
     * given, or nothing is done if either argument is null.
     */
    private List<TMStickerPackage> convertCursorToStickers(Cursor cursor, List<TMStickerPackage> packages)
    {
        if(cursor != null && packages != null) {
            while(cursor.moveToNext()){
                String id = getString(cursor, KEY_STICKER_ID);
                String packageId = getString(cursor, KEY_STICKER_PACKAGE_ID);
                TMSticker ts = new TMSticker(packageId, id);
                ts.mOrder = getInt(cursor, KEY_STICKER_ORDER);
                ts.mWidth = getInt(cursor,KEY_STICKER_WIDTH);
                ts.mHeight = getInt(cursor,KEY_STICKER_HEIGHT);
                ts.setText(getString(cursor, KEY_STICKER_TEXT));
                ts.mCreatedAt = getDate(cursor,KEY_STICKER_CREATEDAT);
                ts.mUpdatedAt = getDate(cursor,KEY_STICKER_UPDATEDAT);
                addToStickerPackage(ts, packages);
            }
            cursor.close();
        }
        return packages;
    }

    /**
     * Linear search over the packages: the first package whose key matches takes the sticker and
     * lends it its server id; a sticker with no matching package is not kept anywhere.
     */
    private void addToStickerPackage(TMSticker s, List<TMStickerPackage> packages)
    {
        for(TMStickerPackage tmp : packages) {
            if(tmp.sameKey(s.getPackageId())){
                s.mPackageServerId = tmp.mPackageServerId;
                tmp.addSticker(s);
                break;
            }
        }
    }

    /**
     * Loads every package with its stickers into the static snapshot; insertOrUpdateToDb and
     * insertStickerToDb only take their update branches while this snapshot is set.
     */
    public void queryCacheForSyncUpdate()
    {
        sLocalDbStickerPackagesForSync = query(null, null, null, null);
    }

    /**
     * Must follow queryCacheForSyncUpdate, because it calls clear on the list before setting the
     * field to null.
     */
    public void  clearCacheForSyncUpdate()
    {
        sLocalDbStickerPackagesForSync.clear();
        sLocalDbStickerPackagesForSync = null;
    }

    /**
     * Returns the first snapshot package with a matching key, or null when there is no snapshot or
     * no match.
     */
    public TMStickerPackage findStickerPackageCache(String packageId)
    {
        TMStickerPackage result = null;
        if(sLocalDbStickerPackagesForSync != null) {
            for (TMStickerPackage tmsp : sLocalDbStickerPackagesForSync) {
                if (tmsp.sameKey(packageId)) {
                    result = tmsp;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Looks the sticker up by TMSticker.uniqueKey inside each package with a matching key and
     * stops at the first hit; returns null with no snapshot or no hit.
     */
    public TMSticker findStickerCache(String packageId, String stickerId)
    {
        TMSticker result = null;
        if(sLocalDbStickerPackagesForSync != null) {
            for (TMStickerPackage tmsp : sLocalDbStickerPackagesForSync) {
                if (tmsp.sameKey(packageId)) {
                    result = tmsp.getSticker(TMSticker.uniqueKey(packageId, stickerId));
                    if(result != null)
                        break;
                }
            }
        }

        return result;
    }

    /**
     * Handles each record on its own with no surrounding transaction: a failed record is logged
     * and skipped, and the rows written before it stay in the table.
     */
    public synchronized void insertOrUpdateToDb(List<ParseObject> serverList)
    {
        for(final ParseObject po: serverList) {
            if(!insertOrUpdate(po))
                Util.TMLogger.LogD(TAG, String.format("Insert %s failure", po.getObjectId()));
        }
    }

    /**
     * Returns true when a row was updated or inserted; a matching cached package that is not
     * newer, or an update that changes no row, falls through to a plain insert.
     */
    private boolean insertOrUpdate(ParseObject po)
    {
        String objectId = po.getObjectId();
        String packageId = po.getString("package_id");
        String packageName = po.getString("name");
        String authors = po.getString("authors");
        String description = po.getString("description");
        String author_desc = po.getString("author_desc");
        String detail_url = po.getString("detail_url");
        // SQLiteStatement.bindString rejects null, so optional text fields get an empty string
        // before the insert binds them.
        author_desc = author_desc == null ? "" : author_desc;
        detail_url   = detail_url == null ? "" : detail_url;
        String server_id = po.getString("package_server_id");
        int is_expired = po.getInt("is_expired");
        int download_status = po.getInt("download_status");
        int is_sendable = po.getInt("is_sendable");
        int is_free = po.getInt("is_free");
        int is_default_package = po.getInt("is_default_package");
        int order_num = po.getInt("order_num");
        int version = po.getInt("version_seq");
        Date expiration_time = po.getDate("expiration_time");
        int valid_days = po.getInt("valid_days");
        Date starting_time_of_download = po.getDate("starting_time_of_download");
        Date created_time = po.getDate("created_time");
        byte[] thumbnail_normal = po.getBytes("thumbnail_normal");
        // Missing thumbnails become a one-byte array so that bindBlob and ContentValues always
        // receive a value.
        thumbnail_normal = thumbnail_normal == null ? new byte[] { (byte) 0xe0 } : thumbnail_normal;
        byte[] thumbnail_disabled = po.getBytes("thumbnail_disabled");
        thumbnail_disabled = thumbnail_disabled == null ? new byte[] { (byte) 0xe0 } : thumbnail_disabled;
        Date created_at = po.getCreatedAt();
        Date updated_at = po.getUpdatedAt();
        String product_id = po.getString("and_product_id");
        product_id = product_id == null ? "" : product_id;
        // Null when no snapshot was taken, in which case every record goes to the insert path.
        TMStickerPackage cachedSP = findStickerPackageCache(packageId);

        // Updates only when the server version is higher or the cached updatedAt is earlier; for
        // example, cached version 3 and server version 3 with the same updatedAt fails both tests,
        // so the insert runs, and a repeated objectId then breaks the UNIQUE constraint and the
        // method returns false.
        if(cachedSP != null) {
            //update
            if(version > cachedSP.mVersion || cachedSP.mUpdatedAt.before(updated_at)) {
                // download_status and is_sendable are left out, so values written locally by
                // updateStickerAsDownloaded and updateStickerPackageSendable survive a server
                // update.
                ContentValues cv = new ContentValues();
                cv.put(TMStickerDbHelper.KEY_PACKAGE_OBJECT_ID, objectId);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_NAME, packageName);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_AUTHORS, authors);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_DESCRIPTION, description);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_AUTHOR_DESC, author_desc);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_URL, detail_url);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_SERVER_ID, server_id);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_IS_EXPIRED, is_expired);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_IS_FREE, is_free);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_IS_DEFAULT_PACKAGE, is_default_package);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_ORDER_NUM, order_num);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_VERSION, version);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_EXPIRATION_TIME, expiration_time.getTime());
                cv.put(TMStickerDbHelper.KEY_PACKAGE_VALID_DAYS, valid_days);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_STARTING_TIME_OF_DOWNLOAD, starting_time_of_download.getTime());
                cv.put(TMStickerDbHelper.KEY_PACKAGE_CREATED_TIME, created_time.getTime());
                cv.put(TMStickerDbHelper.KEY_PACKAGE_THUMBNAIL_NORMAL, thumbnail_normal);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_THUMBNAIL_DISABLED, thumbnail_disabled);
                cv.put(TMStickerDbHelper.KEY_PACKAGE_CREATEDAT, created_at.getTime());
                cv.put(TMStickerDbHelper.KEY_PACKAGE_UPDATEDAT, updated_at.getTime());
                cv.put(TMStickerDbHelper.KEY_PACKAGE_VIEW_STATUS, TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_PACKAGE_UPDATED);  //always updated packages are 2.
                cv.put(TMStickerDbHelper.KEY_PACKAGE_PRODUCT_ID, product_id);

                // If no row matches this package_id, r is 0 and control falls through to the
                // insert below.
                int r = mDB.update(TABLE_NAME, cv, "package_id=?", new String[]{packageId});
                if (r > 0)
                    return true;
            }
        }

        // Clears the previous record's values before binding this one in the INSERT_SQL column
        // order.
        mInsertStatement.clearBindings();

        mInsertStatement.bindString(1, objectId);
        mInsertStatement.bindString(2,packageId);
        mInsertStatement.bindString(3, packageName);
        mInsertStatement.bindString(4, authors);
        mInsertStatement.bindString(5, description);
        mInsertStatement.bindString(6, author_desc);
        mInsertStatement.bindString(7, detail_url);
        mInsertStatement.bindString(8, server_id);
        mInsertStatement.bindLong(9,is_expired);
        mInsertStatement.bindLong(10,download_status);
        mInsertStatement.bindLong(11,is_sendable);
        mInsertStatement.bindLong(12,is_free);
        mInsertStatement.bindLong(13,is_default_package);
        mInsertStatement.bindLong(14,order_num);
        mInsertStatement.bindLong(15,version);
        mInsertStatement.bindLong(16,expiration_time.getTime());
        mInsertStatement.bindLong(17,valid_days);
        mInsertStatement.bindLong(18,starting_time_of_download.getTime());
        mInsertStatement.bindLong(19,created_time.getTime());
        mInsertStatement.bindBlob(20, thumbnail_normal);
        mInsertStatement.bindBlob(21,thumbnail_disabled);
        mInsertStatement.bindLong(22,created_at.getTime());
        mInsertStatement.bindLong(23,updated_at.getTime());
        //set new or not
        //if the days between now and created time <= 14, it is a "NEW" package
        int period = Days.daysBetween(new DateTime(created_time).plusDays(1).toDateMidnight(), new DateTime(new Date()).toDateMidnight()).getDays();
        // Whole days from midnight of the day after created_time to midnight today: created on the
        // 1st and checked on the 15th gives 13, so the package is new; checked on the 17th gives
        // 15, so it is marked seen; created today gives -1, also new.
        mInsertStatement.bindLong(24, period <= NEW_PACKAGE_DAYS_CONDITION ? TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_NEW_PACKAGE : TMDataSchema.STICKER_PACKAGE_VALUE.VALUE_STATUS_PACKAGE_SEEN);
        mInsertStatement.bindString(25, product_id);

        long rowId = -1;

        try {
            // executeInsert throws on a constraint failure; the exception is caught and logged, so
            // rowId stays -1.
            rowId = mInsertStatement.executeInsert();
        }catch(Exception e)
        {
            Util.TMLogger.LogD(TAG, "insert sticker package fail: " + e.toString());
        }

        // True only when SQLite returned a real rowid.
        return rowId != -1;

    }

    /**
     * Same per-record pattern as insertOrUpdateToDb: failures are logged and the loop continues.
     */
    public synchronized void insertStickerToDb(List<ParseObject> serverList)
    {
        for(final ParseObject po: serverList) {
            if(!insertSticker(po))
                Util.TMLogger.LogD(TAG, String.format("Insert %s failure", po.getObjectId()));
        }
    }

    /**
     * Public but not synchronized itself; it reuses mStickerInsertStatement, which
     * insertStickerToDb reaches while holding the lock.
     */
    public boolean insertSticker(ParseObject po)
    {
        String objectId = po.getObjectId();
        String stickerId = po.getString("sticker_id");
        String packageId = po.getString("package_id");
        int order_num = po.getInt("order_num");
        int width = po.getInt("width");
        int height = po.getInt("height");
        String text_description = po.getString("text_description");
        // Defaults keep bindString from receiving null for the text description and the server id.
        text_description = text_description == null ? "sticker" : text_description;
        String servier_id = po.getString("sticker_server_id");
        servier_id = servier_id == null? "default" : servier_id;
        Date created_at = po.getCreatedAt();
        Date updated_at = po.getUpdatedAt();

        // Null without a snapshot, or when the snapshot has no sticker with this package and
        // sticker id.
        TMSticker cachedSP = findStickerCache(packageId, stickerId);
        if(cachedSP != null) {
            //update
            if(cachedSP.mUpdatedAt.before(updated_at)) {
                // Stickers update only on a newer server updatedAt, with no version check;
                // is_downloaded is not in these values, so the local download flag is kept.
                ContentValues cv = new ContentValues();
                cv.put(TMStickerDbHelper.KEY_STICKER_OBJECT_ID, objectId);
                cv.put(TMStickerDbHelper.KEY_STICKER_ORDER, order_num);
                cv.put(TMStickerDbHelper.KEY_STICKER_WIDTH, width);
                cv.put(TMStickerDbHelper.KEY_STICKER_HEIGHT, height);
                cv.put(TMStickerDbHelper.KEY_STICKER_TEXT, text_description);
                cv.put(TMStickerDbHelper.KEY_STICKER_SERVER_ID, servier_id);
                cv.put(TMStickerDbHelper.KEY_STICKER_CREATEDAT, created_at.getTime());
                cv.put(TMStickerDbHelper.KEY_STICKER_UPDATEDAT, updated_at.getTime());

                // Rows are matched on the package and sticker id pair; zero matched rows falls
                // through to the insert below.
                int r = mDB.update(TABLE_STICKER_NAME, cv, "package_id=? AND sticker_id=?", new String[]{packageId,stickerId});
                if (r > 0)
                    return true;
            }
        }

        // After clearBindings, parameter 11 (is_downloaded) goes in as NULL. createdAt and
        // updatedAt are bound below, so a later sync compares against the server's updatedAt.
        mStickerInsertStatement.clearBindings();

        // Binds parameters 1 to 10 in INSERT_STICKER_SQL column order.
        mStickerInsertStatement.bindString(1, objectId);
        mStickerInsertStatement.bindString(2, stickerId);
        mStickerInsertStatement.bindString(3,packageId);
        mStickerInsertStatement.bindLong(4,order_num);
        mStickerInsertStatement.bindLong(5, width);
        mStickerInsertStatement.bindLong(6,height);
        mStickerInsertStatement.bindString(7, text_description);
        mStickerInsertStatement.bindString(8, servier_id);
        mStickerInsertStatement.bindLong(9, created_at.getTime());
        mStickerInsertStatement.bindLong(10, updated_at.getTime());

        long rowId = -1;
        try {
            // A constraint failure, such as a repeated objectId, throws here and is logged,
            // leaving rowId at -1.
            rowId = mStickerInsertStatement.executeInsert();
        }catch(Exception e)
        {
            Util.TMLogger.LogD(TAG, "insert sticker fail: " + e.toString());
        }


        return rowId != -1;
    }

    //either update package or stickers
    public synchronized boolean updateStickerAsDownloaded(TMStickerPackage stickerPackage, TMSticker sticker)
    {
        // With both arguments null there is nothing to write.
        if(stickerPackage == null && sticker == null) return false;

        // A sticker is tried first; when its row matches, the call returns without touching the
        // package, and when none matches it goes on to the package if one was given.
        if(sticker != null) {

            ContentValues cv = new ContentValues();

            cv.put(KEY_STICKER_DOWNLOADSTATUS, sticker.mDownloadStatus);

            int r = mDB.update(TABLE_STICKER_NAME, cv, "package_id=? AND sticker_id=?", new String[]{sticker.getPackageId(), sticker.getStickerId()});
            if (r > 0)
                return true;
        }

        // Writes the package's own status and then sets is_downloaded to 1 on each sticker held in
        // the package object, whatever value mDownloadStatus has.
        if(stickerPackage != null) {
            ContentValues cv = new ContentValues();
            cv.put(KEY_PACKAGE_DOWNLOAD_STATUS, stickerPackage.mDownloadStatus);

            int r = mDB.update(TABLE_NAME, cv, "package_id=?", new String[]{stickerPackage.mPackageId});
            if( r > 0) {
                List<TMSticker> stickers = stickerPackage.getAllStickers();
                cv.clear();
                cv.put(KEY_STICKER_DOWNLOADSTATUS, 1);
                for (TMSticker s : stickers){
                    if(mDB.update(TABLE_STICKER_NAME, cv, "package_id=? AND sticker_id=?", new String[]{s.getPackageId(), s.getStickerId()}) < 1)
                        Util.TMLogger.LogD(TAG, "failed to update sticker as downloaded : " + s.getUniqueKey());
                }

                // Returns true once the package row is updated, even if some sticker rows matched
                // nothing and were only logged.
                return true;
            }
        }

        return false;
    }

    /**
     * Stores the object's mViewStatus for its package_id; returns false and logs a warning when no
     * row matches.
     */
    public synchronized boolean updateStickerPackageViewStatus(TMStickerPackage stickerPackage)
    {
        if(stickerPackage == null) return false;

        if(stickerPackage != null) {
            ContentValues cv = new ContentValues();
            cv.put(TMStickerDbHelper.KEY_PACKAGE_VIEW_STATUS, stickerPackage.mViewStatus);

            int r = mDB.update(TABLE_NAME, cv, "package_id=?", new String[]{stickerPackage.mPackageId});
            if(r > 0)
                return  true;
        }

        Util.TMLogger.LogW(TAG, String.format("Failed to mark sticker package status : (id : %s, status : %d)", stickerPackage.getPackageId(), stickerPackage.mViewStatus));

        return false;
    }

    /**
     * Stores the object's mIsSendable for its package_id; returns false and logs a warning when no
     * row matches.
     */
    public synchronized boolean updateStickerPackageSendable(TMStickerPackage stickerPackage)
    {
        if(stickerPackage == null) return false;

        if(stickerPackage != null) {
            ContentValues cv = new ContentValues();
            cv.put(TMStickerDbHelper.KEY_PACKAGE_IS_SENDABLE, stickerPackage.mIsSendable);

            int r = mDB.update(TABLE_NAME, cv, "package_id=?", new String[]{stickerPackage.mPackageId});
            if(r > 0)
                return  true;
        }

        Util.TMLogger.LogW(TAG, String.format("Failed to mark sticker package sendable : (id : %s, status : %d)", stickerPackage.getPackageId(), stickerPackage.mIsSendable));

        return false;
    }


    /**
     * getColumnIndex returns -1 for a column the cursor does not have, so every key read through
     * these helpers has to be in the query's columns.
     */
    private String getString(Cursor c, String k)
    {
        int index = c.getColumnIndex(k);
        return c.getString(index);
    }

    private int getInt(Cursor c, String k)
    {
        int index = c.getColumnIndex(k);
        return c.getInt(index);
    }

    /**
     * Turns the stored epoch milliseconds back into a Date.
     */
    private Date getDate(Cursor c, String k)
    {
        int index = c.getColumnIndex(k);
        long time = c.getLong(index);
        return new Date(time);
    }

    /**
     * BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so a
     * package thumbnail can be null.
     */
    private Bitmap getBlob(Cursor c, String k)
    {
        int index = c.getColumnIndex(k);
        byte[] raw = c.getBlob(index);

        return BitmapFactory.decodeByteArray(raw, 0, raw.length);
    }

}
