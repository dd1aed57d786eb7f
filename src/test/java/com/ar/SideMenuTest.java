/*
 * Declines the update offer on a paired timeline and checks that the skipped version code is
 * stored. It then taps each of the side menu's outside actions and inspects the intent that action
 * starts. The tap helper clears the activities recorded so far, so each check sees only the start
 * caused by its own click. Share and feedback intents are read from the EXTRA_INTENT of the
 * started intent.
 */
package com.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import com.galrono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The optional update prompt on the timeline, and the side menu's outside actions. */
@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    @Test
    public void updatePromptAndSideMenuIntents() throws Exception {
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), Phone.newFbId());

        // The server's 1.1 (code 2) is offered to this 1.0 (code 1), not forced: "No" skips it.
        AlertDialog offer = Phone.waitFor("the update offer", 30, () -> ShadowAlertDialog.getLatestDialog() != null
                && "Update available".equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle())
                ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null);
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // waitFor gives back the supplier's non-null value. Here that value is 2, and only once
        // the stored skipped code has reached 2.
        assertEquals(2, (int) Phone.waitFor("the skipped version", 10, () -> RuntimeEnvironment.getApplication()
                .getSharedPreferences("APP_PREFERENCE", 0).getInt("DISABLE_ALERT_APP_VERSION_CODE", 0) == 2 ? 2 : null));

        // The side menu's outside actions: rate, tell a friend, feedback, the sibling apps.
        assertEquals("market://details?id=com.galrono", tap(timeline, R.id.left_menu_rate_us).getDataString());
        // The started intent wraps the one of interest, which is taken out of its EXTRA_INTENT.
        Intent tell = tap(timeline, R.id.left_menu_tell_friend).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, tell.getAction());
        assertEquals(timeline.getString(R.string.suggest_content), tell.getStringExtra(Intent.EXTRA_TEXT));
        Intent mail = tap(timeline, R.id.left_menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"feedback@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(text, text.contains("OS version: " + Build.VERSION.RELEASE) && text.contains("App version: 1.0"));
        // the sibling apps are not installed: their store pages open
        assertEquals("market://details?id=com.galrono.bgnews", tap(timeline, R.id.left_menu_more_app).getDataString());
        assertEquals("market://details?id=com.galrono.pixgram", tap(timeline, R.id.left_menu_pixgram_app).getDataString());
    }

    /** Taps a side-menu item and gives back the intent it started. */
    private static Intent tap(Activity timeline, int item) {
        // Without this clear, getNextStartedActivity could return an older start, for example one
        // left from opening the timeline.
        shadowOf(timeline).clearNextStartedActivities(); // earlier starts are passed over
        timeline.findViewById(item).performClick();
        return shadowOf(timeline).getNextStartedActivity();
    }
}
