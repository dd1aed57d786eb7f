/*
 * Pairs A and B, then has A set a nickname and a cropped picture from the timeline header, and set
 * the first day and memorial days from the side menu. After each step it polls the pair row in the
 * slot, user1 or user2, that holds A's id. The gallery pick and the crop are answered with made-up
 * results, and the test checks the stored picture key exists in the object store. memorialDay
 * adds, renames or deletes a day on the edit screen and hands its result back by hand. The second
 * phone then must show the same nickname and titles.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ar.db.TMUser;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * In the timeline header A gives themself a nickname and a cropped picture; from the
 * side menu A sets the first day and adds, edits and deletes memorial days. Each reaches the pair
 * row (the picture S3), and B's phone shows them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileAnniversaryTest {

    @Test
    public void profileAndMemorialDaysReachPartner() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, b);
        // The pair row stores each person under user1 or user2; A's slot is whichever holds A's
        // id.
        String slot = pair(a, b).getString("user1_fbid").equals(a) ? "user1" : "user2";

        timeline.findViewById(R.id.self_name).performClick();
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nickname.findViewById(R.id.dialog_profile_input)).setText("Lexi");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.waitFor("the nickname on the pair row", 30, () -> "Lexi".equals(pair(a, b).optString(slot + "_nickname")));

        timeline.findViewById(R.id.self_image).performClick();
        // The second item of the picture's context menu picks from the gallery.
        Phone.contextItem(2); // from the gallery
        Intent pick = shadowOf(timeline).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        ResolveInfo cropper = new ResolveInfo();
        cropper.activityInfo = new ActivityInfo();
        cropper.activityInfo.packageName = "com.example.crop";
        cropper.activityInfo.name = "com.example.crop.CropActivity";
        // Registers an app answering the crop intent, so the app finds a cropper after the pick.
        shadowOf(timeline.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.android.camera.action.CROP").setType("image/*"), cropper);
        // Answers the gallery pick with a new empty file's URI.
        shadowOf(timeline).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(File.createTempFile("picked", ".png"))));
        Intent crop = shadowOf(timeline).getNextStartedActivity();
        // The crop intent must name the registered cropper's package.
        assertEquals("com.example.crop", crop.getComponent().getPackageName());
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.BLUE);
        // The crop result carries a 200 by 200 blue bitmap under "data".
        shadowOf(timeline).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        String picture = Phone.waitFor("the picture on the pair row", 60, () -> {
            String key = pair(a, b).optString(slot + "_picture");
            // An empty key means not uploaded yet, so the wait goes on.
            return key.isEmpty() ? null : key;
        });
        HttpURLConnection s3 = (HttpURLConnection) new URL("http://127.0.0.1:4568/tm-profilepicture/" + picture).openConnection();
        // The picture key must be fetchable from the object store.
        assertEquals(200, s3.getResponseCode());

        timeline.findViewById(R.id.left_menu_anniversary).performClick();
        Activity anniversary = Phone.follow(timeline, 10);
        Phone.pickDate(anniversary, R.id.uibutton_anniversary, new GregorianCalendar(2012, 5, 1));
        Phone.waitFor("the first day", 30, () -> memorialDays(a, b).has("first_day"));
        // Adds Engagement and Trip, renames Trip to First trip, then deletes Engagement, leaving
        // the first day and First trip on the pair row.
        memorialDay(anniversary, null, "Engagement", 2014);
        memorialDay(anniversary, null, "Trip", 2013);
        memorialDay(anniversary, "Trip", "First trip", 0);
        memorialDay(anniversary, "Engagement", null, 0);
        assertEquals(Arrays.asList("first_day", "First trip"), keys(memorialDays(a, b)));
        // Shown titles start with the first day's text, so First trip is second.
        List<String> shown = new ArrayList<String>(titles(anniversary));
        assertEquals("First trip", shown.get(1));

        shown.add(0, "TimelineActivity");
        // The partner's run is expected to report its timeline, A's nickname, then the same
        // titles.
        shown.add(1, "Lexi");
        assertEquals(shown, SecondPhone.run(ProfileAnniversaryTest.class.getName() + "#partnerSees", b, "Sam Lee", "female"));
    }

    /** On the partner's phone: A's nickname and picture after the sync, then the memorial days. */
    static void partnerSees(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        TMUser partner = TMUser.getCurrent().getPairedUser();
        // Waits until A's picture has been saved as a file for A's partner record.
        Phone.waitFor("the partner's picture", 60, () -> new File(partner.getProfilePicture()).isFile());
        // The partner's name field must show A's nickname.
        System.out.println("PHONE2 " + ((TextView) timeline.findViewById(R.id.paired_name)).getText());
        timeline.findViewById(R.id.left_menu_anniversary).performClick();
        for (String title : titles(Phone.follow(timeline, 10))) {
            System.out.println("PHONE2 " + title);
        }
    }

    /**
     * Adds a memorial day (key null), or edits the one shown under key: renames it (name given)
     * or deletes it (name null). A year other than 0 is picked as its date.
     */
    static void memorialDay(Activity anniversary, String key, String name, int year) throws Exception {
        if (key == null) {
            // A null key adds through the menu; otherwise the row titled key is tapped.
            shadowOf(anniversary).clickMenuItem(R.id.ID_MENU_ADD_ANNIVERSARY);
        } else {
            row(anniversary, key).performClick();
        }
        Activity edit = Phone.follow(anniversary, 10);
        if (year != 0) { // picked with the phone turned while the date dialog is open
            // The date is picked with the phone turned, so the edit screen is replaced by the
            // recreated one.
            edit = Phone.pickDateTurned(edit, R.id.new_anniversary_time, new GregorianCalendar(year, 1, 14));
        }
        if (name == null) {
            edit.findViewById(R.id.anniversary_delete).performClick();
            UnpairTest.clickOk();
        } else {
            ((EditText) edit.findViewById(R.id.anniversary_name_input)).setText(name);
            shadowOf(edit).clickMenuItem(R.id.ID_ACTION_DONE);
        }
        // The edit screen finishes once saved or deleted.
        Phone.waitFor("the memorial day saved", 30, edit::isFinishing);
        // The edit screen's result is handed to the memorial day list, using the intent it was
        // started with.
        shadowOf(anniversary).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        String shown = name != null ? name : key;
        // After a save the name must appear; after a delete the key must be gone.
        Phone.waitFor("the memorial days shown", 10, () -> titles(anniversary).contains(shown) == (name != null));
    }

    /** The first day's text, then the title of each other memorial day row. */
    static List<String> titles(Activity anniversary) {
        List<String> titles = new ArrayList<String>();
        // The first day's button comes first, then one title per row.
        titles.add(title(anniversary.findViewById(R.id.uibutton_anniversary)));
        ViewGroup rows = (ViewGroup) anniversary.findViewById(R.id.new_anniversaries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(title(rows.getChildAt(i).findViewById(R.id.uibutton_anniversary)));
        }
        return titles;
    }

    static View row(Activity anniversary, String key) {
        ViewGroup rows = (ViewGroup) anniversary.findViewById(R.id.new_anniversaries);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View button = rows.getChildAt(i).findViewById(R.id.uibutton_anniversary);
            if (key.equals(title(button))) {
                return button;
            }
        }
        // Fails the test when no row has that title.
        throw new AssertionError("no row " + key);
    }

    private static String title(View button) {
        // A button's title is the text of its first child's first child.
        return ((TextView) ((ViewGroup) ((ViewGroup) button).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    static JSONObject pair(String a, String b) throws Exception {
        // The single pair row for the two ids.
        return Phone.query("pair", new JSONObject().put("pair_fbid", PairingTest.pairFbId(a, b)))
                .getJSONObject(0);
    }

    static JSONObject memorialDays(String a, String b) throws Exception {
        // The memorial days are a JSON string on the pair row; with none yet it reads as an empty
        // object.
        return new JSONObject(pair(a, b).optString("anniversary_day", "{}"));
    }

    static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<String>();
        // Keys come back in the JSON object's iteration order.
        json.keys().forEachRemaining(keys::add);
        return keys;
    }
}
