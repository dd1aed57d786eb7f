/*
 * Drives a paired user's Settings screen through three parts that share one settings activity and
 * its table rows. Push preferences are toggled and a ringtone result is fed back to the screen;
 * pushes are then delivered by broadcast, and the posted notifications are checked. A passcode is
 * set on the pad and must then be typed after the activity is stopped and restarted. Finally the
 * last version sync is moved back before "check version" is tapped, and the store intent is
 * checked. Small helpers deliver a push, read a row's value text and tap the pad's digit buttons.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import com.ar.db.PushReceiver;
import com.ar.db.TMPush;
import com.ar.db.TMUser;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** Push preferences, the passcode lock and "check version", all from Settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * The Robolectric application, used for preferences, broadcasts and the notification manager.
     */
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushPreferencesPasscodeAndVersionCheck() throws Exception {
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), Phone.newFbId());
        timeline.findViewById(R.id.left_menu_setting).performClick();
        Activity settings = Phone.follow(timeline, 30);
        UITableView rows = (UITableView) settings.findViewById(R.id.tableView_2);

        // Push preferences: preview and vibration off, a sound picked; a push then rings that sound, unvibrated.
        rows.getItemView(0).performClick();
        Activity push = Phone.follow(settings, 30);
        UITableView pushRows = (UITableView) push.findViewById(R.id.tableView_1);
        // Rows 1 and 2 switch preview and vibration off, as the stored preferences checked below
        // confirm. Row 3 starts the ringtone picker for a result.
        pushRows.getItemView(1).performClick();
        pushRows.getItemView(2).performClick();
        pushRows.getItemView(3).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(push).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7"); // a sound the phone has:
        // The media player shadow gets a duration of 900 and no preparation delay for this URI, so
        // the app can prepare the chosen sound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(900, 0));
        // The picker's result is fed straight back to the push screen as RESULT_OK, carrying the
        // chosen URI.
        shadowOf(push).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        SharedPreferences kept = app.getSharedPreferences("PUSH_PREFERENCE", 0);
        // The defaults here are true, so a missing key fails the check; only a stored false
        // passes. The key names are used exactly as the app spells them.
        assertFalse(kept.getBoolean("KEY_PUSH_SHOWDETIAL_EANBLE", true));
        assertFalse(kept.getBoolean("KEY_PUSH_VIBRATION_ENABLE", true));
        assertEquals(tone.toString(), kept.getString("KEY_PUSH_RINGTONE", null));
        // The pair-accept push recorded for this user's channel "c_" plus the user id is replayed
        // as a real push.
        JSONObject accepted = PartnerChangePushTest.recordedPush("c_" + TMUser.getCurrent().getId(),
                TMPush.PUSH_CATEGORY_PAIR_ACCEPT);
        assertNotNull(accepted);
        List<Notification> posted = deliver(accepted);
        assertEquals(1, posted.size());
        assertEquals(tone, posted.get(0).sound);
        assertNull(posted.get(0).vibrate);
        pushRows.getItemView(0).performClick(); // notifications off: the next push posts nothing
        assertEquals(View.GONE, pushRows.getItemView(1).getVisibility());
        // deliver returns every notification posted so far. A count that stays at 1 therefore
        // means the second push posted nothing.
        assertEquals(1, deliver(accepted).size());
        // Pausing and resuming settings makes it show row 0's new value.
        Phone.controller(settings).pause().resume();
        assertEquals("Off", value(rows, 0));

        // Passcode lock: set 1234 twice; leaving and returning asks for it, refuses 0000, takes 1234.
        rows.getItemView(1).performClick();
        Activity pad = Phone.follow(settings, 30);
        // "12341234" enters 1234 and then the same four digits as the confirmation; the pad
        // finishing means both entries matched.
        type(pad, "12341234");
        assertTrue(pad.isFinishing());
        // The pad is destroyed and settings is stopped and restarted, as if the user left and came
        // back. The screen followed after the restart is the lock.
        Phone.controller(pad).pause().stop().destroy();
        Phone.controller(settings).pause().stop().restart();
        Activity lock = Phone.follow(settings, 30);
        type(lock, "0000");
        // A wrong code leaves the lock open and shows the hint text.
        assertEquals("Wrong passcode", ((TextView) lock.findViewById(R.id.input_hint)).getText().toString());
        assertFalse(lock.isFinishing());
        type(lock, "1234");
        assertTrue(lock.isFinishing());
        Phone.controller(settings).resume();
        assertEquals("On", value(rows, 1));
        rows.getItemView(1).performClick(); // a second tap clears it
        assertEquals("Off", value(rows, 1));
        // The cleared passcode is stored as an empty string, not removed; a null default keeps the
        // two cases apart.
        assertEquals("", app.getSharedPreferences("APP_PREFERENCE", 0).getString("PASSCODE", null));

        // A day later, "check version" offers 1.1 and opens the store.
        app.getSharedPreferences("DB_PREFERENCE", 0).edit()
                .putLong("version_last_sync_time", System.currentTimeMillis() - 2 * 86400000L).commit();
        // The latest dialog is noted before the tap, so the wait accepts only an update offer
        // created after it.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        ((UITableView) settings.findViewById(R.id.tableView_3)).getItemView(0).performClick();
        AlertDialog offer = Phone.waitFor("the update offer", 30, () -> ShadowAlertDialog.getLatestDialog() != before
                && "Update available".equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle())
                ? (AlertDialog) ShadowAlertDialog.getLatestDialog() : null);
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("market://details?id=com.galrono", Phone.waitFor("the store", 10,
                () -> shadowOf(settings).getNextStartedActivity()).getDataString());
    }

    /**
     * Sends the push broadcast only to this package, with the payload under "com.parse.Data". It
     * idles the main looper so the receiver runs before the notification manager's list is read.
     * The list holds every notification posted so far in the test, so counts add up across calls.
     */
    private List<Notification> deliver(JSONObject data) {
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The value shown on the right of a row of the table. */
    private static String value(UITableView table, int row) {
        // The value is the text of the row's third child, so the row layout must have at least
        // three children.
        return ((TextView) ((ViewGroup) table.getItemView(row)).getChildAt(2)).getText().toString();
    }

    /** Taps the pad's digit buttons. */
    static void type(Activity pad, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each digit button is looked up by a tag equal to that digit as a string. A digit
            // with no button gives null and fails the test.
            pad.findViewById(android.R.id.content).findViewWithTag(String.valueOf(digit)).performClick();
        }
    }
}
