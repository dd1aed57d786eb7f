package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ar.db.TMUser;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.view.DisplayElement;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Instant;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** J5: a moment with a picked and cropped photo, text, place and date reaches S3, parse-server and the partner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMomentTest {

    @Test
    public void momentWithCroppedPhotoIsSavedShownAndSynced() throws Exception {
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pair(Phone.newFbId(), b);
        Phone.follow(timeline, 30); // the first run's coach mark
        timeline.findViewById(R.id.actionbar_add).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_camera).performClick();
        Activity add = Phone.follow(timeline, 10);
        ((EditText) add.findViewById(R.id.showedit_description)).setText("Picnic");
        ((EditText) add.findViewById(R.id.showedit_place)).setText("Lake");
        Calendar day = TimelineTest.midnight(-5);
        pickDate(add, R.id.showedit_time, day);

        add.findViewById(R.id.showedit_select_image_icon).performClick();
        ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
        items.performItemClick(items.getChildAt(1), 1, 1); // from the gallery
        ShadowActivity.IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        ShadowActivity.IntentForResult adjust = shadowOf(add).getNextStartedActivityForResult();
        Activity crop = Phone.start(adjust.intent);
        Phone.waitFor("the picture to crop", 30, () -> ((ImageView) crop.findViewById(R.id.roi_adjust_image)).getDrawable());
        crop.findViewById(R.id.roi_adjust_confirm_btn).performClick();
        Intent roi = shadowOf(crop).getResultIntent();
        shadowOf(add).receiveResult(adjust.intent, shadowOf(crop).getResultCode(), roi);
        // the crop screen's frame is about square: the middle of the wide picture, all of its height
        assertEquals(0.5f, roi.getFloatExtra("roi_x", 0) + roi.getFloatExtra("roi_w", 0) / 2, 0.01f);
        assertEquals(1f, roi.getFloatExtra("roi_h", 0), 0.01f);
        shadowOf(add).clickMenuItem(R.id.ID_ACTION_DONE);
        timeline = Phone.follow(add, 60);

        JSONObject row = Phone.query("events", new JSONObject().put("createdByUser", TMUser.getCurrert().getId()))
                .getJSONObject(0);
        assertEquals(Arrays.asList("Picnic", "Lake", 0, day.getTimeInMillis()), Arrays.asList(row.get("description"),
                row.get("place"), row.get("type"), Instant.parse(row.getJSONObject("date").getString("iso")).toEpochMilli()));
        for (String k : new String[] {"roi_x", "roi_y", "roi_w", "roi_h"}) {
            assertEquals(k, roi.getFloatExtra(k, -1), (float) row.getDouble(k), 0.0001f);
        }
        byte[] photo;
        try (InputStream in = new URL("http://127.0.0.1:4568/tm-event/" + row.getString("photo_server_id")).openStream()) {
            photo = in.readAllBytes();
        }
        assertEquals(400, BitmapFactory.decodeByteArray(photo, 0, photo.length).getWidth()); // the whole picture

        // the timeline shows the crop: blue across, where the whole picture has red sides
        Activity shown = timeline;
        ImageView image = Phone.waitFor("the moment's photo", 30, () -> photoOf(shown, row.getString("objectId")));
        Bitmap drawn = draw(image.getDrawable());
        int y = drawn.getHeight() / 2;
        for (int x : new int[] {drawn.getWidth() / 10, drawn.getWidth() * 9 / 10}) {
            assertTrue(Integer.toHexString(drawn.getPixel(x, y)), Color.blue(drawn.getPixel(x, y)) > 200
                    && Color.red(drawn.getPixel(x, y)) < 60);
        }

        assertEquals(Arrays.asList("TimelineActivity", "Picnic Lake " + row.getString("photo_server_id") + " " + photo.length),
                SecondPhone.run(AddMomentTest.class.getName() + "#partnerSyncs", b, "Sam Lee", "female"));
    }

    /** On the partner's phone: the timeline's sync brings the moment and its photo. */
    static void partnerSyncs(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        Note note = Phone.waitFor("the moment", 60, () -> noteOn(timeline, "Picnic"));
        Phone.waitFor("its photo on the timeline", 30, () -> photoOf(timeline, note.mObjectId));
        System.out.println("PHONE2 " + note.mDescription + " " + note.mPlace + " " + note.mPhotoId + " "
                + new File(note.mPhotoPath).length());
    }

    /** The entry with the description among the timeline's rows, or null. */
    static Note noteOn(Activity timeline, String description) {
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

    /** Sets a date through the date dialog that the button opens. */
    static void pickDate(Activity screen, int button, Calendar day) throws Exception {
        // Robolectric's framework clock stands near 1970 and does not run: the picker's calendar
        // takes its time of day from it, the app's bounds from the real clock. A minute ahead of
        // the real clock, the picker's today is within them, as on a phone.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + 60000);
        screen.findViewById(button).performClick();
        DatePickerDialog picker = Phone.waitFor("the date dialog", 10, () -> (DatePickerDialog) ShadowDialog.getLatestDialog());
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photo view of the timeline row that shows the entry, once it shows a picture. */
    static ImageView photoOf(Activity timeline, String objectId) {
        View text = find(timeline.findViewById(R.id.memory_list), objectId);
        ImageView image = text == null ? null : (ImageView) ((View) text.getParent()).findViewById(
                text.getId() == R.id.moment_note ? R.id.moment_image : R.id.moment_image_2);
        return image != null && image.getDrawable() != null ? image : null;
    }

    private static View find(View view, String tag) {
        if (tag.equals(view.getTag())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Bitmap draw(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A picture as a gallery holds it: 400 x 200, red at the sides, blue in the middle half. */
    static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        for (int x = 100; x < 300; x++) {
            for (int y = 0; y < 200; y++) {
                bitmap.setPixel(x, y, Color.BLUE);
            }
        }
        File file = File.createTempFile("picked", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
