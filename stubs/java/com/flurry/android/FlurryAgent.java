/*
 * Stand-in for the Flurry analytics SDK (not served): the members the app calls. Sessions and
 * events go to the Android log under the tag "FlurryAgent" instead of an analytics server.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";
    private static boolean sLogEnabled = false;
    private static int sLogLevel = Log.WARN;

    private FlurryAgent() {
    }

    private static void log(String msg) {
        // With the default WARN level and logging off, nothing is logged; setLogEnabled(true) or a
        // DEBUG or VERBOSE level turns it on.
        if (sLogEnabled || sLogLevel <= Log.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void init(Context context, String apiKey) {
        log("init " + apiKey);
    }

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static void setContinueSessionMillis(long millis) {
        log("continue session millis " + millis);
    }

    /**
     * The apiKey is ignored here.
     */
    public static void onStartSession(Context context, String apiKey) {
        log("start session " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        log("end session " + context.getClass().getSimpleName());
    }

    public static void setUserId(String userId) {
        log("user " + userId);
    }

    public static void setAge(int age) {
        log("age " + age);
    }

    public static void setGender(byte gender) {
        log("gender " + gender);
    }

    public static void logEvent(String eventName) {
        log("event " + eventName);
    }

    public static void logEvent(String eventName, boolean timed) {
        log("event " + eventName + (timed ? " (timed)" : ""));
    }

    public static void logEvent(String eventName, Map<String, String> params, boolean timed) {
        log("event " + eventName + " " + params + (timed ? " (timed)" : ""));
    }

    public static void endTimedEvent(String eventName) {
        log("end event " + eventName);
    }
}
