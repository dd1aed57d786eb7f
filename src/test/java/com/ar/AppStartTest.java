/*
 * Checks the first launch and the upgrade of an old database in a simulated runtime.
 * launchAndFollow starts the manifest's launcher activity, advances the main looper one second so
 * the splash's timed start fires, and then starts the activity that was queued. The walkthrough
 * test checks the pager and sign-in controls and renders the screen to a PNG through screenshot.
 * The upgrade test builds a version-2 events table by hand, opens it with the app's helper under a
 * German locale, and reads back columns the old table lacked.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ar.db.TMEventDbHelper;
import com.ar.talrolor.ui.LoginActivity;
import com.galrono.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Locale;

/**
 * The app, started from its manifest's launcher, shows the splash and then the sign-in
 * walkthrough. Also the README's start command: it writes a screenshot of that screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void newUserSeesSplashThenWalkthrough() throws Exception {
        Activity login = launchAndFollow();

        assertEquals(LoginActivity.class, login.getClass());
        ViewPager pager = (ViewPager) login.findViewById(R.id.pager);
        // The walkthrough has four pages.
        assertEquals(4, pager.getAdapter().getCount());
        assertNotNull((CirclePageIndicator) login.findViewById(R.id.page_indicator));
        Button signIn = (Button) login.findViewById(R.id.btn_login);
        // isShown is true only if the button and all its parents are visible.
        assertTrue(signIn.isShown());
        assertTrue(((TextView) login.findViewById(R.id.term_notice_link)).getText().length() > 0);

        System.out.println("Screenshot: " + screenshot(login, "start.png"));
    }

    /** A diary kept by an older version (database version 2) opens on a phone whose decimals take a comma. */
    @Test
    public void olderDiaryOpensWhereDecimalsTakeAComma() throws Exception {
        File path = RuntimeEnvironment.getApplication().getDatabasePath("tmdb.db");
        // Deleting first keeps a database left by an earlier test from changing the starting
        // version.
        SQLiteDatabase.deleteDatabase(path);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old schema has no roi_w or comment_num column; both exist only after the helper
        // upgrades the table.
        old.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, objectId TEXT, date LONG,"
                + " description TEXT, photo_path TEXT, photo_server_id TEXT, place TEXT, createdByUser TEXT,"
                + " type TINYINT, sync_status INTEGER, createdAt LONG, updatedAt LONG, done INTEGER, text TEXT)");
        old.execSQL("INSERT INTO events (objectId, description) VALUES ('e1', 'Picnic')");
        // Marking the file as version 2 makes the helper treat it as an older database.
        old.setVersion(2);
        old.close();
        Locale before = Locale.getDefault();
        // Under GERMANY, locale-formatted decimals use a comma, so -1.0 prints as -1,0. The
        // finally restores the previous default so other tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            // Constructing and then closing the helper is enough to bring the file up to date, as
            // the read below shows.
            new TMEventDbHelper(RuntimeEnvironment.getApplication()).close();
        } finally {
            Locale.setDefault(before);
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT description, roi_w, comment_num FROM events", null)) {
            assertTrue(c.moveToFirst());
            // The old row keeps its description and gains roi_w -1.0 and comment_num 0.
            assertEquals("Picnic -1.0 0", c.getString(0) + " " + c.getFloat(1) + " " + c.getInt(2));
        } finally {
            db.close();
        }
    }

    /** Starts the launcher activity, lets the splash run out, and starts what it asked for. */
    static Activity launchAndFollow() {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // what earlier screens started is not this launch's doing
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity splash = Phone.start(launch);
        // A splash with no child in its content view would mean nothing was laid out.
        assertTrue("no splash shown", ((ViewGroup) splash.findViewById(android.R.id.content)).getChildCount() > 0);
        // Runs every main-looper task due within the next second, including the splash's delayed
        // start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("the splash started nothing", next);
        return Phone.start(next);
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the picture the same size on every
        // run.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and mkdirs creates the folder when it is
        // missing.
        File file = new File("target/screenshots", name).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
