/*
 * Adds a moment with an all-red photo on a paired timeline, shares it to Facebook through its
 * preview, and checks the published photo pixel by pixel against where the preview showed it. The
 * post is read back as a JSON file from a temporary folder that is named through a system
 * property. The diary is then exported twice with a password: first while external storage is
 * unavailable, then after it is mounted. The encrypted zip is extracted and its index.html is
 * checked for escaped text and an image file. The MediaScanner shadow makes every media scan
 * finish at once.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ar.db.TMDataConfig;
import com.ar.db.TMUser;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A moment is shared to Facebook from its screen, then the diary is exported to a zip. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MomentShareExportTest.MediaScanner.class)
public class MomentShareExportTest {
    /**
     * The ampersand and less-than sign make the export's HTML escaping visible: the page must show
     * them as "Tom &amp; Jerry &lt;3".
     */
    static final String TEXT = "Tom & Jerry <3";

    @Test
    public void shareAMomentThenExportTheDiary() throws Exception {
        File published = Files.createTempDirectory("published").toFile();
        // The property is set before anything is published, so the post lands in this test's own
        // folder.
        System.setProperty("facebook.standin.published", published.getPath());
        Activity paired = PairingTest.pairedTimeline(Phone.newFbId(), Phone.newFbId());
        Activity timeline = AddMomentTest.addMoment(paired, TEXT, "", AddMomentTest.picture(Color.RED, Color.RED));
        // The moment is found by its text and creator because its id is only known to the server.
        String objectId = Phone.query("events", new JSONObject().put("description", TEXT)
                .put("createdByUser", TMUser.getCurrent().getId())).getJSONObject(0).getString("objectId");

        // Sharing: the moment's menu opens the preview; "done" publishes the photo under the template.
        View row = Phone.waitFor("the moment", 30, () -> timeline.getWindow().getDecorView().findViewWithTag(objectId));
        row.performClick();
        Activity moment = Phone.follow(timeline, 30);
        shadowOf(moment).clickMenuItem(R.id.menu_moment_share);
        Activity preview = Phone.follow(moment, 30);
        ImageViewTouch photoView = (ImageViewTouch) preview.findViewById(R.id.fb_preview_image);
        // The preview loads its photo asynchronously, so the drawable is waited for before it is
        // measured.
        Drawable shownPhoto = Phone.waitFor("the photo", 30, photoView::getDrawable);
        RectF shown = new RectF(0, 0, shownPhoto.getIntrinsicWidth(), shownPhoto.getIntrinsicHeight());
        // Mapping the drawable's own bounds through the view matrix gives the photo's rectangle in
        // view pixels; since the published picture has the view's width, these coordinates index
        // it directly.
        photoView.getImageViewMatrix().mapRect(shown); // where the preview shows the photo
        preview.findViewById(R.id.com_facebook_picker_done_button).performClick();
        // The lambda gives null until a .json file exists, which keeps waitFor polling.
        File[] posts = Phone.waitFor("the post", 30, () -> published.listFiles((d, n) -> n.endsWith(".json")).length > 0
                ? published.listFiles((d, n) -> n.endsWith(".json")) : null);
        JSONObject post = new JSONObject(new String(Files.readAllBytes(posts[0].toPath()), StandardCharsets.UTF_8));
        assertEquals("me/photos", post.getString("graphPath"));
        assertEquals(TEXT, post.getJSONObject("params").getString("name"));
        // The picture travels as Base64 JPEG inside the post's data.
        byte[] jpeg = Base64.decode(post.getJSONObject("data").getString("picture"), Base64.DEFAULT);
        Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(photoView.getWidth(), picture.getWidth());
        assertTrue(shown.left > 8); // the fitted photo leaves bars at its sides, which stay black
        // Eight pixels to the left of the photo, on row 2, should be a dark bar; the sum under 60
        // allows for JPEG noise, for example (20, 20, 19) adds up to 59 and still passes.
        int bar = picture.getPixel((int) shown.left - 8, 2);
        assertTrue(Color.red(bar) + Color.green(bar) + Color.blue(bar) < 60);
        // Eight pixels inside each edge keeps the sample away from the blurred border that JPEG
        // leaves between red and black.
        assertTrue(Color.red(picture.getPixel((int) shown.left + 8, 2)) > 240); // the photo, red, from its left edge
        assertTrue(Color.red(picture.getPixel((int) shown.right - 8, 2)) > 240); // to its right edge
        int strip = picture.getPixel((int) shown.left + 8, picture.getHeight() - 3); // the photo under the template's dark strip
        // A bright red seen through the dark strip comes out around a middle red with almost no
        // green; for example 255 dimmed to 40% is 102, inside 80 to 125.
        assertTrue(Color.red(strip) > 80 && Color.red(strip) < 125 && Color.green(strip) < 20);
        // The latest alert dialog is polled until its title is "Shared", then it is returned.
        AlertDialog done = Phone.waitFor("the success", 30, () -> "Shared".equals(
                shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle()) ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null);
        // Closing the success dialog is what lets the preview finish.
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Phone.waitFor("the preview closed", 10, preview::isFinishing);

        // Export with a password; storage gone, it says so; mounted, the zip is made and counted.
        timeline.findViewById(R.id.left_menu_export).performClick();
        Activity export = Phone.follow(timeline, 30);
        // Storage is set to mounted only after this call, so this attempt takes the unavailable
        // branch and shows the message.
        assertEquals("Export failed: External storage is not available.", export(export, "secret123"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Exported to GalronoDate/galrono_export.zip", export(export, "secret123"));
        // The button label counts the exports that are left, and it changes only after the
        // successful export.
        assertEquals("Export (2 left)", ((TextView) export.findViewById(R.id.button_export)).getText().toString());
        // The zip is written under TMDataConfig's export folder, with a fixed name.
        ZipFile zip = new ZipFile(new File(TMDataConfig.SD_FOLDER_EXPORT_FOLDER_PATH, "galrono_export.zip"));
        assertTrue(zip.isEncrypted());
        // Without the right password, extractAll cannot read an encrypted entry.
        zip.setPassword("secret123");
        File out = Files.createTempDirectory("unzipped").toFile();
        zip.extractAll(out.getPath());
        String index = new String(Files.readAllBytes(new File(out, "galrono_export/index.html").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(index, index.contains("<p>Tom &amp; Jerry &lt;3</p>"));
        // The captured group is the image path relative to the galrono_export folder, which is
        // where it is resolved below.
        Matcher photo = Pattern.compile("<img src=\"(img/[^\"]+)\"/>").matcher(index);
        assertTrue(index, photo.find());
        // The image must exist with content, not only be referenced by the page.
        assertTrue(new File(out, "galrono_export/" + photo.group(1)).length() > 0);
    }

    /** Taps export, gives the password twice, and gives back the result shown. */
    private static String export(Activity export, String password) throws Exception {
        TextView result = (TextView) export.findViewById(R.id.export_result);
        // The old text is kept because the result is detected as any change to it.
        String before = result.getText().toString();
        export.findViewById(R.id.button_export).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.password_edittext)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password_edittext)).setText(password);
        // Both fields get the same password, so the dialog's confirmation matches.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Because it waits for a change, two identical results in a row would never be seen and
        // the wait would run out after 60.
        return Phone.waitFor("the export", 60, () -> result.getText().toString().equals(before) ? null
                : result.getText().toString());
    }

    /** The phone's media scanner: it takes the file in and answers with its media uri. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback is called straight away with only the first path and a fixed content
            // uri, so the code that waits on the scan goes on without a real scanner.
            callback.onScanCompleted(paths[0], Uri.parse("content://media/external/file/1"));
        }
    }
}
