/*
 * Drives the add-moment flow end to end on a paired timeline: the test fills the form, picks a
 * generated two-colour picture through the gallery and crop screens, turns the screen with the
 * date dialog open, saves, and then checks the server row, the uploaded file and the pixels the
 * timeline draws. The crop helpers form one chain: pickPhoto clicks a photo button and answers the
 * gallery pick, then adjustCrop starts the crop activity the screen queued, zooms or drags it and
 * feeds its result back. partnerSyncs runs on the second phone, and its printed PHONE2 line is
 * what the main test's last assertion expects.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.db.TMUser;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.view.DisplayElement;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** A moment with a picked and cropped photo, text, place and date reaches S3, parse-server and the partner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMomentTest {

    @Test
    public void momentWithCroppedPhotoIsSavedShownAndSynced() throws Exception {
        // The partner's id is used twice, once to pair and once to start the second phone as that
        // user.
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), b);
        timeline.findViewById(R.id.actionbar_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_camera).performClick();
        Activity add = Phone.follow(timeline, 10);
        ((EditText) add.findViewById(R.id.showedit_description)).setText("Picnic");
        ((EditText) add.findViewById(R.id.showedit_place)).setText("Lake");
        // The first date is replaced after the turn with a different day, so the saved date shows
        // that the re-created dialog still works.
        Calendar day = TimelineTest.midnight(-5);
        Phone.pickDate(add, R.id.showedit_time, day);
        // The picture is 400 by 200, and a square frame covers 200 of 400 columns, so roi_w is 0.5
        // and roi_x is 0.25, which centres the frame at 0.5.
        Intent roi = pickPhoto(add, R.id.showedit_select_image_icon, picture(Color.RED, Color.BLUE));
        // the crop screen's frame is about square: the middle of the wide picture, all of its height
        assertEquals(0.5f, roi.getFloatExtra("roi_x", 0) + roi.getFloatExtra("roi_w", 0) / 2, 0.01f);
        // The square frame takes the whole 200-pixel height, so roi_h is 1.
        assertEquals(1f, roi.getFloatExtra("roi_h", 0), 0.01f);
        // Zoomed in twice over, the crop is half as wide and high, around the same middle.
        Intent zoomed = pickPhoto(add, R.id.showedit_moment_change_photo, picture(Color.RED, Color.BLUE), 2);
        // At a zoom of 2, the width halves from 0.5 to 0.25.
        assertEquals(roi.getFloatExtra("roi_w", 0) / 2, zoomed.getFloatExtra("roi_w", 0), 0.01f);
        // The vertical centre stays at 0.5, for example with roi_y 0.25 plus half of 0.5.
        assertEquals(0.5f, zoomed.getFloatExtra("roi_y", 0) + zoomed.getFloatExtra("roi_h", 0) / 2, 0.01f);
        // The zoomed crop is the last one confirmed, so it is the one the save must store.
        roi = zoomed;
        // Turned with the date dialog open: the screen keeps its date, photo and crop, and the dialog still sets the date.
        String date = ((TextView) add.findViewById(R.id.showedit_time)).getText().toString();
        // The turn re-creates the activity, so the old reference is dropped and the returned one
        // is used from here on.
        add = Phone.openDateTurned(add, R.id.showedit_time);
        assertEquals(date, ((TextView) add.findViewById(R.id.showedit_time)).getText().toString());
        // This is a different day from the one picked before the turn, so a stale date would fail
        // the check below.
        day = TimelineTest.midnight(-6);
        // No view id is passed because the date dialog is already open on the turned screen.
        Phone.pickDate(add, 0, day);
        shadowOf(add).clickMenuItem(R.id.ID_ACTION_DONE);
        timeline = Phone.follow(add, 60);

        // A freshly made user has only this one moment, so taking the first row is enough.
        JSONObject row = Phone.query("events", new JSONObject().put("createdByUser", TMUser.getCurrent().getId()))
                .getJSONObject(0);
        // A moment is saved with type 0. The server's ISO date is turned into epoch milliseconds
        // so it can be compared with the picked midnight.
        assertEquals(Arrays.asList("Picnic", "Lake", 0, day.getTimeInMillis()), Arrays.asList(row.get("description"),
                row.get("place"), row.get("type"), Instant.parse(row.getJSONObject("date").getString("iso")).toEpochMilli()));
        for (String k : new String[] {"roi_x", "roi_y", "roi_w", "roi_h"}) {
            // The server keeps the crop exactly as the crop screen returned it, so the tolerance
            // is tiny.
            assertEquals(k, roi.getFloatExtra(k, -1), (float) row.getDouble(k), 0.0001f);
        }
        byte[] photo;
        try (InputStream in = new URL("http://127.0.0.1:4568/tm-event/" + row.getString("photo_server_id")).openStream()) {
            photo = in.readAllBytes();
        }
        // A width of 400 shows the upload is the uncropped picture; the crop is applied only when
        // the photo is shown.
        assertEquals(400, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth()); // the whole picture

        // the timeline shows the crop: blue across, where the whole picture has red sides
        Activity shown = timeline;
        // The lambda reads shown, an effectively final copy, because timeline was reassigned
        // earlier. The wait ends once the row's photo view has a drawable.
        ImageView image = Phone.waitFor("the moment's photo", 30, () -> photoOf(shown, row.getString("objectId")));
        Bitmap drawn = draw(image.getDrawable());
        // With a crop of width 0.25 around the centre, only columns 150 to 250 of the original are
        // shown, and they all lie in the blue band from 100 to 299. The samples at 10% and 90% of
        // the drawn width are therefore blue, whereas at x 40 and 360 the whole picture is red.
        int y = drawn.getHeight() / 2;
        for (int x : new int[] {drawn.getWidth() / 10, drawn.getWidth() * 9 / 10}) {
            // The thresholds leave room for JPEG blur near the colour seams.
            assertTrue(Integer.toHexString(drawn.getPixel(x, y)), Color.blue(drawn.getPixel(x, y)) > 200
                    && Color.red(drawn.getPixel(x, y)) < 60);
        }

        // The expected second entry repeats the description, place, photo id and byte count that
        // partnerSyncs prints.
        assertEquals(Arrays.asList("TimelineActivity", "Picnic Lake " + row.getString("photo_server_id") + " " + photo.length),
                SecondPhone.run(AddMomentTest.class.getName() + "#partnerSyncs", b, "Sam Lee", "female"));
    }

    /** On the partner's phone: the timeline's sync brings the moment and its photo. */
    static void partnerSyncs(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        // The photo is waited for separately because the row can appear before its picture is
        // downloaded.
        Note note = Phone.waitFor("the moment", 60, () -> noteOn(timeline, "Picnic"));
        Phone.waitFor("its photo on the timeline", 30, () -> photoOf(timeline, note.mObjectId));
        // The file length printed here must equal the byte count downloaded on the first phone.
        System.out.println("PHONE2 " + note.mDescription + " " + note.mPlace + " " + note.mPhotoId + " "
                + new File(note.mPhotoPath).length());
    }

    /** The entry with the description among the timeline's rows, or null. */
    static Note noteOn(Activity timeline, String description) {
        // Each adapter item is a list of DisplayElement, because one row can hold several entries.
        // The method returns the first match, or null while no row has it yet.
        Adapter rows = ((ListView) timeline.findViewById(R.id.memory_list)).getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            for (DisplayElement e : (List<DisplayElement>) rows.getItem(i)) {
                if (description.equals(e.getNote().mDescription)) {
                    return e.getNote();
                }
            }
        }
        return null;
    }

    /** The photo view of the timeline row that shows the entry, once it shows a picture. */
    static ImageView photoOf(Activity timeline, String objectId) {
        // The row's text view carries the objectId as its tag. A moment_note text pairs with
        // moment_image, and any other text pairs with moment_image_2.
        View text = timeline.findViewById(R.id.memory_list).findViewWithTag(objectId);
        ImageView image = text == null ? null : (ImageView) ((View) text.getParent()).findViewById(
                text.getId() == R.id.moment_note ? R.id.moment_image : R.id.moment_image_2);
        // Returns null until a drawable is set, so a caller's wait keeps polling.
        return image != null && image.getDrawable() != null ? image : null;
    }

    /**
     * Renders the drawable at its intrinsic size. A drawable without a positive intrinsic width
     * and height cannot be turned into a bitmap here.
     */
    private static Bitmap draw(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A picture as a gallery holds it: 400 x 200, one colour at the sides, another in the middle half. */
    static File picture(int sides, int middle) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(sides);
        int[] half = new int[200 * 200];
        Arrays.fill(half, middle);
        // Writes a 200 by 200 block starting at x 100 with stride 200, so columns 100 to 299 form
        // the middle half and the rest keep the side colour.
        bitmap.setPixels(half, 0, 200, 100, 0, 200, 200);
        File file = File.createTempFile("picked", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 blurs the colour edges slightly, which is why the pixel checks
            // use ranges.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** From the timeline's add dialog: a moment with a picked photo, text and place; gives the next timeline. */
    static Activity addMoment(Activity timeline, String text, String place, File photo) throws Exception {
        // Follows the same path as the main test, but without a date and without any crop checks.
        timeline.findViewById(R.id.actionbar_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_camera).performClick();
        Activity add = Phone.follow(timeline, 10);
        ((EditText) add.findViewById(R.id.showedit_description)).setText(text);
        ((EditText) add.findViewById(R.id.showedit_place)).setText(place);
        pickPhoto(add, R.id.showedit_select_image_icon, photo);
        Phone.menu(add, R.id.ID_ACTION_DONE);
        return Phone.follow(add, 60);
    }

    /** Opens the photo menu, picks the gallery, answers with the file and confirms the crop; gives the crop. */
    static Intent pickPhoto(Activity screen, int button, File photo) throws Exception {
        // A zoom of 1 leaves the crop screen's starting frame untouched.
        return pickPhoto(screen, button, photo, 1);
    }

    /** The same, zoomed in before the crop is confirmed. */
    static Intent pickPhoto(Activity screen, int button, File photo, float zoom) throws Exception {
        screen.findViewById(button).performClick();
        Phone.contextItem(2); // from the gallery
        // The gallery pick must be the next activity started for a result, otherwise the test
        // stops here.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answering the pick with the file's URI is what makes the screen queue the crop screen
        // that adjustCrop picks up.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The crop is used without a drag. The crop screen's own result intent carries the roi
        // extras.
        return shadowOf(adjustCrop(screen, 0, zoom)).getResultIntent();
    }

    /** Starts the crop screen the activity asked for, zooms, drags, confirms and hands its result back; gives the crop screen. */
    static Activity adjustCrop(Activity screen, float drag, float zoom) throws Exception {
        // This takes the crop request the screen queued after the gallery result, so it must run
        // after that result is delivered.
        ShadowActivity.IntentForResult adjust = shadowOf(screen).getNextStartedActivityForResult();
        Activity roi = Phone.start(adjust.intent);
        ImageViewTouch crop = (ImageViewTouch) roi.findViewById(R.id.roi_adjust_image);
        // The zoom and drag act on the loaded picture, so they wait until the crop view has a
        // drawable.
        Phone.waitFor("the picture to crop", 30, () -> crop.getDrawable() != null);
        if (zoom != 1) { // as two fingers spread from the middle
            // zoomTo(float) is reached through reflection and called with the target scale.
            Method zoomTo = ImageViewTouchBase.class.getDeclaredMethod("zoomTo", float.class);
            zoomTo.setAccessible(true);
            zoomTo.invoke(crop, zoom);
        }
        if (drag != 0) { // a finger's drag across the picture
            // The gesture puts a finger down at the centre, makes five moves 20 ms apart each
            // adding drag/5, and lifts at 120 ms. For example, a drag of 100 moves by 20, 40, 60,
            // 80 and 100.
            long t = SystemClock.uptimeMillis();
            float x = crop.getWidth() / 2f;
            float y = crop.getHeight() / 2f;
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 5; i++) {
                crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x + drag * i / 5, y, 0));
            }
            crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + drag, y, 0));
        }
        roi.findViewById(R.id.roi_adjust_confirm_btn).performClick();
        // Hands the crop screen's result code and intent back to the calling screen as its
        // activity result.
        shadowOf(screen).receiveResult(adjust.intent, shadowOf(roi).getResultCode(), shadowOf(roi).getResultIntent());
        return roi;
    }
}
