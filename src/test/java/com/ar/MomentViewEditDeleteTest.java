/*
 * Follows one moment with an all-red photo through its life on two paired phones: it is viewed,
 * its photo saved, re-cropped by the partner, edited here with a new date, text and photo, and
 * finally deleted by the partner. Each change is checked in three places: the server's events row
 * (event), this phone's tmdb.db row (local) and the photo objects on the local storage server
 * (s3). The partner's steps run as partnerRecrops and partnerDeletes on a second phone, and each
 * prints PHONE2 lines that the main test compares. tapRow and find locate timeline rows by their
 * visible text, and they are shared with NoteDateEditDeleteTest.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ar.db.TMDataConfig;
import com.ar.db.TMUser;
import com.ar.talrolor.ui.EditMomentActivity;
import com.ar.talrolor.ui.ShowImageActivity;
import com.ar.talrolor.ui.ShowMomentActivity3;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;

/** A moment with a photo: view, save the photo, edit, delete; the partner follows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MomentViewEditDeleteTest {

    @Test
    public void viewSaveEditDeleteMoment() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, b);
        // addMoment gives back the timeline it returns to, and the test keeps that screen from
        // here on.
        timeline = AddMomentTest.addMoment(timeline, "Picnic", "Lake", AddMomentTest.picture(Color.RED, Color.RED));
        // Index 0 is the one event this user has created so far.
        JSONObject added = Phone.query("events", new JSONObject().put("createdByUser", TMUser.getCurrent().getId()))
                .getJSONObject(0);
        String id = added.getString("objectId");

        // The row opens the moment, its photo opens the viewer, whose save keeps a copy.
        Activity show = tapRow(timeline, "Picnic");
        assertEquals(ShowMomentActivity3.class, show.getClass());
        assertEquals("Lake", ((TextView) show.findViewById(R.id.showedit_place)).getText().toString());
        // The image area of the moment screen opens the full-size viewer.
        show.findViewById(R.id.showedit_moment_image_layout).performClick();
        Activity image = Phone.follow(show, 10);
        assertEquals(ShowImageActivity.class, image.getClass());
        // Saving is tapped only once the photo is drawn, so there is a bitmap to save.
        Phone.waitFor("the photo", 30, () -> ((ImageView) image.findViewById(R.id.show_image)).getDrawable() != null);
        image.findViewById(R.id.save_image).performClick();
        // Running the main looper for a second lets the save finish and post its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(image.getString(R.string.save_image_success), ShadowToast.getTextOfLatestToast());
        // Exactly one file in the save folder: the copy just made.
        assertEquals(1, new File(TMDataConfig.SD_FOLDER_SAVE_PHOTO).list().length);

        // The partner changes the crop: it reaches the server, and this phone's sync brings it, photo file included.
        assertEquals(Arrays.asList("TimelineActivity", "crops awsevent://" + added.getString("photo_server_id")),
                SecondPhone.run(MomentViewEditDeleteTest.class.getName() + "#partnerRecrops", b, "Sam Lee", "female"));
        JSONObject recropped = event(id);
        // The crop's x must have changed by more than 0.001, or the partner's drag did not reach
        // the server.
        assertNotEquals(added.getDouble("roi_x"), recropped.getDouble("roi_x"), 0.001);
        timeline.findViewById(R.id.actionbar_refresh).performClick();
        // Local roi_x is read as text and parsed as a float, so it is compared with a 0.001
        // tolerance rather than for equality.
        Phone.waitFor("the new crop here", 30, () -> Math.abs(Float.parseFloat(local("roi_x", id)) - recropped.getDouble("roi_x")) < 0.001);
        File synced = new File(local("photo_path", id));
        // The synced photo file is named after its server photo id, which shows that the recropped
        // photo itself was fetched.
        assertEquals(recropped.getString("photo_server_id"), synced.getName());
        assertTrue(synced.exists());

        // The edit here: new text and photo, then "change crop" crops the new photo.
        Phone.menu(show, R.id.menu_moment_edit);
        Activity edit = Phone.follow(show, 10);
        assertEquals(EditMomentActivity.class, edit.getClass());
        // A new day, picked with the phone turned while the date dialog is open.
        edit = Phone.pickDateTurned(edit, R.id.showedit_time, TimelineTest.midnight(-3));
        ((EditText) edit.findViewById(R.id.showedit_description)).setText("Picnic by the lake");
        // A picked photo whose crop is backed out of is dropped: "change crop" crops the moment's own photo.
        edit.findViewById(R.id.showedit_moment_change_photo).performClick();
        // The context item chosen here starts a photo pick for a result.
        Phone.contextItem(2);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(AddMomentTest.picture(Color.GREEN, Color.GREEN))));
        // The next started activity, the crop, is cancelled, so the green photo just picked is
        // dropped.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        edit.findViewById(R.id.showedit_moment_change_photo).performClick();
        Phone.contextItem(3);
        // With no new photo kept, the crop's source is the moment's server photo under the
        // awsevent scheme.
        assertEquals("awsevent://" + recropped.getString("photo_server_id"),
                AddMomentTest.adjustCrop(edit, 0, 1).getIntent().getStringExtra("roi_source_url"));
        File blue = AddMomentTest.picture(Color.BLUE, Color.BLUE);
        AddMomentTest.pickPhoto(edit, R.id.showedit_moment_change_photo, blue);
        edit.findViewById(R.id.showedit_moment_change_photo).performClick();
        Phone.contextItem(3);
        // Once the blue photo is kept, the crop works on its local file instead.
        assertEquals("file://" + blue.getPath(), AddMomentTest.adjustCrop(edit, 0, 1).getIntent().getStringExtra("roi_source_url"));
        Phone.menu(edit, R.id.ID_ACTION_DONE);
        // The edit screen finishes only after its save is done.
        Phone.waitFor("the edit saved", 60, edit::isFinishing);
        JSONObject edited = event(id);
        String photo = edited.getString("photo_server_id");
        assertEquals("Picnic by the lake", edited.getString("description"));
        // The server keeps the date as an ISO instant; its epoch milliseconds must equal midnight
        // three days before, the day picked.
        assertEquals(TimelineTest.midnight(-3).getTimeInMillis(), Instant.parse(edited.getJSONObject("date").getString("iso")).toEpochMilli());
        assertEquals("Picnic by the lake", local("description", id));
        assertEquals(photo, local("photo_server_id", id));
        // After the edit, the new photo is served (200) and the replaced one is gone (404).
        assertEquals(200, s3(photo));
        assertEquals(404, s3(added.getString("photo_server_id")));

        // The partner sees the edit, photo included, and deletes the moment; this phone's sync drops it.
        assertEquals(Arrays.asList("TimelineActivity", "sees Picnic by the lake " + photo, "rows left 0"),
                SecondPhone.run(MomentViewEditDeleteTest.class.getName() + "#partnerDeletes", b, "Sam Lee", "female"));
        // The server marks the row as deleted instead of removing it, while its photo object is
        // removed.
        assertEquals(1, event(id).getInt("deleted"));
        assertEquals(404, s3(photo));
        timeline.findViewById(R.id.actionbar_refresh).performClick();
        // local gives null once this phone's sync has dropped the row.
        Phone.waitFor("the moment gone here", 30, () -> local("description", id) == null);
    }

    /** On the partner's phone: opens the moment, drags its crop and saves. */
    static void partnerRecrops(Activity timeline) throws Exception {
        // On the partner's first run a coach mark screen opens first and has to be passed.
        Phone.follow(timeline, 30); // the first run's coach mark
        Activity show = tapRow(timeline, "Picnic");
        Phone.menu(show, R.id.menu_moment_edit);
        Activity edit = Phone.follow(show, 10);
        edit.findViewById(R.id.showedit_moment_change_photo).performClick();
        Phone.contextItem(3);
        // The printed crop source must be the moment's server photo, which the main test checks
        // against photo_server_id.
        System.out.println("PHONE2 crops " + AddMomentTest.adjustCrop(edit, -60, 1).getIntent().getStringExtra("roi_source_url"));
        Phone.menu(edit, R.id.ID_ACTION_DONE);
        Phone.waitFor("the crop saved", 60, edit::isFinishing);
    }

    /** On the partner's phone: the edited moment with its new photo; delete it. */
    static void partnerDeletes(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        Activity show = tapRow(timeline, "Picnic by the lake");
        // The show screen was opened with the event's objectId as an extra.
        String id = show.getIntent().getStringExtra("objectId");
        // The photo is waited for so that the printed photo id belongs to a moment that has
        // finished loading.
        Phone.waitFor("the photo", 30, () -> ((ImageView) show.findViewById(R.id.showedit_moment_image)).getDrawable() != null);
        System.out.println("PHONE2 sees " + ((TextView) show.findViewById(R.id.showedit_description)).getText() + " "
                + local("photo_server_id", id));
        Phone.menu(show, R.id.menu_moment_delete);
        UnpairTest.clickOk();
        Phone.waitFor("the delete", 60, show::isFinishing);
        // Prints 0 when the partner's own local row is gone after the delete.
        System.out.println("PHONE2 rows left " + (local("objectId", id) == null ? 0 : 1));
    }

    static JSONObject event(String id) throws Exception {
        // Index 0: objectId selects a single server row.
        return Phone.query("events", new JSONObject().put("objectId", id)).getJSONObject(0);
    }

    /** A column of an entry in this phone's database. */
    static String local(String column, String id) {
        // The id is passed as a bound argument; the column name goes into the SQL itself.
        return Phone.local("tmdb.db", "SELECT " + column + " FROM events WHERE objectId = ?", id);
    }

    /** The status s3rver answers for a photo in tm-event. */
    static int s3(String key) throws Exception {
        // Only the status code is read, 200 if the object exists and 404 once it is deleted.
        return ((HttpURLConnection) new URL("http://127.0.0.1:4568/tm-event/" + key).openConnection()).getResponseCode();
    }

    /** Taps the timeline row that shows the text, and gives the screen it opens. */
    static Activity tapRow(Activity timeline, String text) throws Exception {
        // find gives null until the row is drawn, which keeps waitFor polling for up to 30.
        View row = Phone.waitFor("the row " + text, 30, () -> find(timeline.findViewById(R.id.memory_list), text));
        row.performClick();
        return Phone.follow(timeline, 10);
    }

    private static View find(View view, String text) {
        // Only tagged TextViews match, so an untagged label with the same text is skipped.
        if (view instanceof TextView && view.getTag() != null && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // The search is depth-first, and the first match in child order is returned.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
