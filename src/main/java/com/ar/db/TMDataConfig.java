/*
 * Fixes the paths of the app's folders on external storage and names the server table for events.
 * Each folder path ends in a slash, so file names can be appended directly; the export path is the
 * one exception. All paths are computed once, when the class loads, from the storage directory at
 * that time.
 */
package com.ar.db;

import android.os.Environment;

/** Where the app keeps its files on the external storage, and the server's event table. */
public class TMDataConfig {
    /**
     * Computed in the static initializer, so the constants keep this path even if the storage
     * directory changes later.
     */
    public static final String SD_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Galrono/";

    public static final String SD_FOLDER_PHOTO_V1 = SD_FOLDER + "photo/";
    public static final String SD_FOLDER_PHOTO_V2 = SD_FOLDER + "photo2/";
    public static final String SD_FOLDER_CACHE = SD_FOLDER + "cache/";
    public static final String SD_FOLDER_PHOTO_CACHE = SD_FOLDER_CACHE + "photo/";
    public static final String SD_FOLDER_PROFILE = SD_FOLDER + "profile/";
    public static final String SD_FOLDER_SAVE_PHOTO = SD_FOLDER + "saved/";
    public static final String SD_FOLDER_STICKERS = SD_FOLDER + "stickers/";
    /** Beside the app's folder, where ExportActivity tells the user to find the zip: "GalronoDate/". */
    public static final String SD_FOLDER_EXPORT_FOLDER_PATH =
            Environment.getExternalStorageDirectory().getAbsolutePath() + "/GalronoDate";

    /** Marker files: their presence alone switches on debug logging or the test backends. */
    public static final String DEBUG_FILE = SD_FOLDER + "debug";
    public static final String TEST_SERVER = SD_FOLDER + "test_server";
    public static final String TEST_ANALYTICS = SD_FOLDER + "test_analytics";

    public static String getEventDataTableName() {
        // Returns TMDataSchema's constant unchanged.
        return TMDataSchema.EVENT_TABLE_NAME;
    }
}
