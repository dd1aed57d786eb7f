/*
 * Shared helpers for the Robolectric tests, all run on the main looper. newFbId, setting and
 * signInAs choose who the phone signs in as; waitFor polls a condition while idling the looper.
 * start, follow, turn and controller share two maps keyed by activity: the controller driving each
 * started activity and the starts it made during its own setup. A screen must come from start, or
 * from follow, which calls it, before turn or controller can work on it. The rest drive dialogs
 * and menus, read this phone's SQLite files, and query the Parse server over HTTP with the master
 * key.
 */
package com.ar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;

/** Test helpers: who is signed in on this phone, driving the main looper, the screens, reading the servers. */
final class Phone {
    /**
     * Base of the Parse REST paths that query and request build on.
     */
    static final String PARSE = "http://127.0.0.1:1337/parse/";

    private Phone() {
    }

    /** A Facebook id not used by earlier runs against the same servers. */
    static String newFbId() {
        // nextInt(899999999) yields 0 to 899999998, so ids run from 100000000 to 999999998 and
        // always have nine digits.
        return String.valueOf(100000000L + new Random().nextInt(899999999));
    }

    /** Sets the Facebook stand-in's setting: this phone's person and their friends. */
    static void signInAs(String fbId, String name, String gender, String... friendIdAndName) throws Exception {
        // Stores the path of a freshly written setting file in the facebook.standin system
        // property.
        System.setProperty("facebook.standin", setting(fbId, name, gender, friendIdAndName));
    }

    /** Writes a Facebook stand-in setting and gives back its path. */
    static String setting(String fbId, String name, String gender, String... friendIdAndName) throws Exception {
        JSONObject me = new JSONObject().put("id", fbId).put("name", name).put("gender", gender)
                .put("email", fbId + "@example.com");
        JSONArray friends = new JSONArray();
        // Arguments come in id and name pairs; an odd count throws on the missing name.
        for (int i = 0; i < friendIdAndName.length; i += 2) {
            friends.put(new JSONObject().put("id", friendIdAndName[i]).put("name", friendIdAndName[i + 1]));
        }
        // A new temporary file each call, so settings from earlier sign-ins are left alone.
        File setting = File.createTempFile("facebook-standin", ".json");
        Files.write(setting.toPath(), new JSONObject().put("me", me).put("friends", friends).toString()
                .getBytes(StandardCharsets.UTF_8));
        return setting.getPath();
    }

    /** Runs the main looper until the condition gives a non-null, non-false value. */
    static <T> T waitFor(String what, int seconds, Callable<T> condition) throws Exception {
        // Deadline is wall-clock time, not the looper's clock; each pass idles the looper, checks
        // once, then sleeps 50 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            // Both null and Boolean.FALSE mean keep waiting, so conditions may return a value or a
            // plain boolean.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // Exceptions thrown by the condition are not caught and end the wait at once.
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits until the activity starts another one, then starts that one. */
    static Activity follow(final Activity from, int seconds) throws Exception {
        Deque<Intent> own = STARTED_ON_START.get(from);
        // Starts queued during the activity's own setup come first, in order; only when none are
        // left does it wait on the shadow's queue.
        Intent next = own != null && !own.isEmpty() ? own.poll()
                : waitFor("an activity started from " + from.getClass().getSimpleName(), seconds,
                        () -> shadowOf(from).getNextStartedActivity());
        return start(next);
    }

    /**
     * The controller of each activity begun by start, kept so turn and controller can drive its
     * life cycle later.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS = new HashMap<>();
    /**
     * Starts made during each activity's setup; start drains them from the shadow, so follow must
     * read them here.
     */
    private static final Map<Activity, Deque<Intent>> STARTED_ON_START = new HashMap<>();

    /**
     * Starts the activity an intent names, as the system would. What it starts while starting is
     * kept for follow(), so that later starts are told apart from it.
     */
    static Activity start(Intent intent) {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(AppStartTest.activityClass(intent), intent).setup();
        Deque<Intent> own = new ArrayDeque<>();
        // Drains every start made during setup into the activity's own queue.
        for (Intent i; (i = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            own.add(i);
        }
        STARTED_ON_START.put(controller.get(), own);
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Sets a date through the dialog that the button opens, the phone turned while it is open; gives the screen made anew. */
    static Activity pickDateTurned(Activity screen, int button, Calendar day) throws Exception {
        Activity turned = openDateTurned(screen, button);
        pickDate(turned, 0, day);
        return turned;
    }

    /** Opens the date dialog that the button opens and turns the phone; gives the screen made anew, its dialog open. */
    static Activity openDateTurned(Activity screen, int button) {
        // Moves the framework clock a minute past real time before the dialog opens, for the same
        // reason pickDate gives.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000); // as pickDate
        screen.findViewById(button).performClick();
        // The dialog must be open when the screen is recreated, so the new screen restores it
        // open.
        return turn(screen);
    }

    /** Turns the phone: the system makes the screen anew from its saved state; gives the new one. */
    static Activity turn(Activity screen) {
        // Only works for activities begun by start or kept by turn; otherwise the lookup is null
        // and recreate throws.
        ActivityController<? extends Activity> controller = CONTROLLERS.remove(screen);
        controller.recreate();
        // Re-keyed under the new activity so a later turn or controller call finds it.
        CONTROLLERS.put(controller.get(), controller);
        return controller.get();
    }

    /** Drives the life cycle of an activity that start() began. */
    static ActivityController<? extends Activity> controller(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    /** The first view shown under root whose text contains the text, or null. */
    static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Text match is case-insensitive and covers views whose text contains the given text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Chooses the n-th item (from 1) of the context menu shown. */
    static void contextItem(int n) {
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Uses the list's shown child at index n-1, so the item must be on screen.
        items.performItemClick(items.getChildAt(n - 1), n - 1, n - 1);
    }

    /** Chooses an action bar item, as a tap on it does. */
    static void menu(Activity screen, int id) {
        RoboMenu menu = new RoboMenu(screen);
        // The activity fills and prepares the menu before the item is looked up; otherwise
        // findItem would find nothing.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
    }

    /** Sets a date through the date dialog that the button opens (0: the one open). */
    static void pickDate(Activity screen, int button, Calendar day) throws Exception {
        // Robolectric's framework clock stands near 1970 and does not run: the picker's calendar
        // takes its time of day from it, the app's bounds from the real clock. A minute ahead of
        // the real clock, the picker's today is within them, as on a phone.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        // Button 0 means a date dialog is already open, as after openDateTurned.
        if (button != 0) {
            screen.findViewById(button).performClick();
        }
        // Waits until the latest dialog exists; a latest dialog of another type fails the cast.
        DatePickerDialog picker = waitFor("the date dialog", 10, () -> (DatePickerDialog) ShadowDialog.getLatestDialog());
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button applies the date; idling lets the screen's date callback run.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first column of the first row that a query finds in one of this phone's databases, or null. */
    static String local(String database, String sql, String... args) {
        // Opened read-only by the path of the app's database file, and closed in the finally
        // block.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath(database).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, args)) {
            // Null when the query finds no row.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** The server's rows of a class matching a where clause, read with the master key. */
    static JSONArray query(String className, JSONObject where) throws Exception {
        // The where clause is JSON, URL-encoded into the query string.
        String url = PARSE + "classes/" + className + "?where="
                + URLEncoder.encode(where.toString(), "UTF-8");
        return new JSONObject(request("GET", url, null)).getJSONArray("results");
    }

    static String request(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "galrono-master-key");
        // With a body, sends it as UTF-8 JSON; without one, sends no body.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Status 400 and up reads the error stream, so a failure gives back the server's error
        // body instead of throwing.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
