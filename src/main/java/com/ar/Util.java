/*
 * Gathers the static helpers the rest of the app calls directly, with no shared instance: a logger
 * that can be switched on and off, a one-shot wait/notify latch, alert dialogs that skip
 * activities already finishing, lookups of a content path, the locale, the package version and the
 * device, an MD5 hex digest, a flat folder cleaner, a reflective field dump for logs, and
 * SDK-level feature checks. The only state shared across callers is TMLogger's static switch. It
 * gates debug, verbose and info output for every caller, while warnings and errors always print.
 * Syncher is the one stateful type, and nothing resets its ready flag, so after setReadyAndnotify
 * every later waitForReady returns true at once.
 */
package com.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.Locale;

/** Static helpers shared by the whole app: logging, alerts, versions, files. */
public class Util {

    /** The app's logger: LogD, LogV and LogI print only once enable(true) was called. */
    public static class TMLogger {
        /**
         * Static, so one call to enable switches debug, verbose and info output for every caller
         * at once; it starts off.
         */
        private static boolean sEnabled = false;

        public static void enable(boolean enable) {
            sEnabled = enable;
        }

        public static void LogD(String tag, String msg) {
            // String.valueOf turns a null msg into the text "null" before it reaches Log.
            if (sEnabled) Log.d(tag, String.valueOf(msg));
        }

        public static void LogV(String tag, String msg) {
            if (sEnabled) Log.v(tag, String.valueOf(msg));
        }

        public static void LogI(String tag, String msg) {
            if (sEnabled) Log.i(tag, String.valueOf(msg));
        }

        public static void LogW(String tag, String msg) {
            // Warnings and errors ignore sEnabled and always reach the log.
            Log.w(tag, String.valueOf(msg));
        }

        public static void LogE(String tag, String msg) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    /**
     * Lets one thread wait until another says it is ready: setReadyAndnotify() wakes a waiter,
     * waitForReady(ms) returns false when the time runs out first.
     */
    public static class Syncher {
        /**
         * Once true it stays true: no method clears it, so each instance fires only once.
         */
        private boolean mReady = false;

        public synchronized void setReadyAndnotify() {
            mReady = true;
            notifyAll();
        }

        public synchronized boolean waitForReady(long milli) {
            // The deadline is absolute, so a spurious or early wake-up waits only for the time
            // that remains rather than for the full milli again.
            long end = System.currentTimeMillis() + milli;
            while (!mReady) {
                // Recomputed on each round; e.g. milli 500 and a wake-up after 200 ms leave about
                // 300 ms for the next wait.
                long left = end - System.currentTimeMillis();
                // Also covers a milli of zero or less, which returns false at once unless the flag
                // is already set; the check keeps left positive, because wait(0) would block with
                // no timeout.
                if (left <= 0) {
                    return false;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait with false, the same answer as a timeout.
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Error and information alerts look the same: both show a dialog with only an OK button and no
     * dismiss action.
     */
    public static void displayErrorAlert(Context context, String title, String message) {
        displayAlert(context, title, message, null);
    }

    public static void displayInformationAlert(Context context, String title, String message) {
        displayAlert(context, title, message, null);
    }

    /** Shows the alert and finishes the given activity when it is dismissed. */
    public static void displayErrorAlertAndFinishActivity(Context context, String title, String message,
            final Activity activity) {
        // The listener runs on any dismissal, whether by OK or by cancelling, so the activity
        // finishes in every case.
        displayAlert(context, title, message, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    private static void displayAlert(Context context, String title, String message,
            DialogInterface.OnDismissListener onDismiss) {
        // An activity that is already finishing gets no alert, and the dismiss listener is then
        // never attached; for displayErrorAlertAndFinishActivity that activity is finishing
        // anyway.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // A null listener, as the two plain alerts pass, leaves the dialog with no dismiss action.
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /** The file path behind a content uri, or the uri's own path for a file uri. */
    public static String getRealPathFromURI(Context context, Uri uri) {
        // A null uri gives null, not an exception.
        if (uri == null) {
            return null;
        }
        // A file uri already holds the path, so no provider query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // If the provider has no DATA column, getColumnIndexOrThrow below throws
        // IllegalArgumentException to the caller.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) {
            // When the provider returns no cursor, the code falls back to the uri's own path,
            // which for a content uri is its path part rather than a file path.
            return uri.getPath();
        }
        try {
            int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read, and an empty result gives null.
            return cursor.moveToFirst() ? cursor.getString(index) : null;
        } finally {
            // Closed in finally, so the cursor is released both on return and on a throw from the
            // lines above.
            cursor.close();
        }
    }

    public static String getPicksDisplayLanguage(Context context) {
        // Taken from the resources' configuration, so it follows the locale the app's resources
        // are using, e.g. "en".
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getPicksDisplayCountry(Context context) {
        return context.getResources().getConfiguration().locale.getCountry();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is present while the app runs, so a missing name is rethrown
            // unchecked instead of being handled.
            throw new IllegalStateException(e);
        }
    }

    public static String getAppVersion(Context context) {
        return getPackageInfo(context).versionName;
    }

    public static int getAppVersionCode(Context context) {
        // versionCode is the integer build number, while versionName is the display string.
        return getPackageInfo(context).versionCode;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        // The manufacturer and the model are joined with one space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /** Lower-case hex MD5 of the string's UTF-8 bytes. */
    public static String md5(String s) {
        try {
            // MD5 and UTF-8 are required on every Java platform, so the catch wraps what should
            // not occur; a null s throws NullPointerException, which the catch also wraps in
            // IllegalStateException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte keeps leading zeros and uses the unsigned value, so -1 gives "ff"
                // and 10 gives "0a"; the result is always 32 characters.
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Deletes the files directly inside the folder; the folder and its sub-folders stay. */
    public static void deleteFilesInFolder(String folder) {
        // listFiles returns null when the path is missing or is not a folder, or on an I/O error;
        // in those cases nothing happens.
        File[] files = new File(folder).listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isFile()) {
                // The result of delete is not checked: a file that is not removed stays in place,
                // and the loop goes on.
                f.delete();
            }
        }
    }

    /** The object's class and its declared fields with their values, for logging. */
    public static String dumpObject(Object obj) {
        if (obj == null) {
            return "null";
        }
        // Only the fields declared by the runtime class are listed: its static fields are
        // included, but inherited fields are not.
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append(" {");
        for (Field field : obj.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            try {
                Object value = field.get(obj);
                // Other objects are named, not dumped: a user and its partner point at each other.
                boolean plain = value == null || value instanceof CharSequence || value instanceof Number
                        || value instanceof Boolean || value instanceof Character || value instanceof Enum;
                // e.g. a class User with a name field "x" and a partner field pointing at another
                // User gives "User { name=x; partner=User; }".
                sb.append(' ').append(field.getName()).append('=')
                        .append(plain ? value : value.getClass().getSimpleName()).append(';');
            } catch (IllegalAccessException e) {
                // Reached only if the field stays unreadable despite setAccessible.
                sb.append(' ').append(field.getName()).append("=?;");
            }
        }
        return sb.append(" }").toString();
    }

    /** The sibling apps run from Android 4.0 on. */
    public static boolean supportBgNews(Context context) {
        // Both checks ignore the context and depend on the SDK level alone: API 14 or higher.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Uses the same test as supportBgNews, so both give the same answer on every device.
     */
    public static boolean supportPixgram(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }
}
