/*
 * Pairs A and B, has B add a note on the second phone, then plays the push that the server logged
 * for A's channel through the app's receiver. recordedPush reads that log newest first, deliver
 * broadcasts the push and returns the notification it posts, and open taps it and follows the
 * splash to the screen it leads to. Between delivery and tapping, the sync service the receiver
 * started is run by hand, and the test checks the note arrived in the local database. The test
 * ends by moving the default time zone so local time is just past midnight and sending the
 * date-change broadcast.
 */
package com.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ar.db.BackgroundSyncService;
import com.ar.db.PushReceiver;
import com.ar.db.TMPush;
import com.ar.db.TMUser;
import com.ar.talrolor.receiver.DateChangeReceiver;
import com.ar.talrolor.ui.PairingDispatchActivity;
import com.ar.talrolor.ui.ShowNoteActivity2;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The partner adds a note; its push, delivered as the host would, notifies, the background
 * sync stores it and a tap opens it. A pairing push leads to the pairing screens; a date change
 * moves the timeline to the new day.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerChangePushTest {
    /**
     * B types this text on the second phone; the same text is then expected in A's local row and
     * on the shown note.
     */
    static final String NOTE = "Dinner at eight";

    @Test
    public void partnersNoteArrivesByPush() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, b);
        // A's push channel: "c_" followed by the signed-in user's id.
        String channel = "c_" + TMUser.getCurrent().getId();

        SecondPhone.run(PartnerChangePushTest.class.getName() + "#addNote", b, "Sam Lee", "female");
        // Polls the push log until B's add-event push for A's channel shows up.
        JSONObject data = Phone.waitFor("the push", 30, () -> recordedPush(channel, TMPush.PUSH_CATEGORY_EVENT_ADD));
        // The note is not yet stored on A's phone, so finding it later proves the background sync
        // stored it.
        assertNull(MomentViewEditDeleteTest.local("description", data.getString("objectId")));

        Notification posted = deliver(data);
        assertEquals("Sam Lee added a new moment", posted.extras.getString(Notification.EXTRA_TEXT));
        assertArrayEquals(new long[] {300, 300}, posted.vibrate);
        // The receiver is expected to have started the sync service; Robolectric only records the
        // start, so the service is run by hand next.
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundSyncService.class.getName(), sync.getComponent().getClassName());
        // Builds the intent service from the recorded intent, creates it and starts it with flags
        // 0 and start id 1.
        Robolectric.buildIntentService(BackgroundSyncService.class, sync).create().startCommand(0, 1);
        assertEquals(NOTE, Phone.waitFor("the synced note", 30,
                () -> MomentViewEditDeleteTest.local("description", data.getString("objectId"))));

        Activity shown = Phone.follow(open(posted), 30);
        assertEquals(ShowNoteActivity2.class, shown.getClass());
        assertEquals(NOTE, ((TextView) shown.findViewById(R.id.shownote_description)).getText().toString());

        // The partner's accept, pushed while pairing, leads to the pairing screens.
        assertEquals(PairingDispatchActivity.class, open(deliver(recordedPush(channel, TMPush.PUSH_CATEGORY_PAIR_ACCEPT))).getClass());

        // The date changes (midnight passed a second ago in a new time zone): the timeline moves to the new day.
        TextView today = (TextView) timeline.findViewById(R.id.actionbar_text_today);
        Calendar now = Calendar.getInstance();
        // Local time of day in milliseconds is UTC millis plus zone and daylight offsets modulo a
        // day; toMidnight is what is left. At 22:00 local it is 7,200,000, and exactly at midnight
        // the remainder is 0, giving a whole day.
        int toMidnight = (int) (24 * 3600 * 1000L - (now.getTimeInMillis() + now.get(Calendar.ZONE_OFFSET)
                + now.get(Calendar.DST_OFFSET)) % (24 * 3600 * 1000L));
        // A zone whose offset is the old one plus toMidnight plus one second: at 22:00 the clock
        // now reads 00:00:01 of the next day.
        TimeZone.setDefault(new SimpleTimeZone(now.get(Calendar.ZONE_OFFSET) + now.get(Calendar.DST_OFFSET)
                + toMidnight + 1000, "next day"));
        String day = String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        // The day label still shows the old day before the broadcast.
        assertNotEquals(day, today.getText().toString());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DateChangeReceiver.DATE_CHANGE_INTENT));
        // One second of main looper time lets the broadcast be handled and the label updated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(day, today.getText().toString());
    }

    /** On the partner's phone: timeline "+", add a note, type, save. */
    static void addNote(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        // Adds the note with its text and no further values.
        TimelineTest.add(timeline, R.id.add_note, R.id.newnote_description, NOTE, null, null);
    }

    /** Delivers a push as the host would; gives back the status-bar notification it posts. */
    static Notification deliver(JSONObject data) {
        Application app = RuntimeEnvironment.getApplication();
        // Setting the package makes the broadcast reach only this app's receiver; the push JSON
        // travels as a string under the Parse data extra.
        app.sendBroadcast(new Intent(PushReceiver.ACTION_PUSH).setPackage(app.getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        // Runs the receiver and whatever it posts on the main looper before the notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        // Takes the newest posted notification; with none posted this throws an index error.
        return posted.get(posted.size() - 1);
    }

    /** Taps a notification: the splash it opens runs out; gives back the screen it leads to. */
    static Activity open(Notification notification) throws Exception {
        // The content intent's saved intent is started as the system would start it on a tap.
        Activity loading = Phone.start(shadowOf(notification.contentIntent).getSavedIntent());
        // A second of looper time lets the splash run out before its next screen is followed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return Phone.follow(loading, 30);
    }

    /** The data of the latest push of a category recorded for a channel, or null. */
    static JSONObject recordedPush(String channel, int category) throws Exception {
        // The log path comes from the PUSH_LOG environment variable when set; each line is one
        // JSON push.
        List<String> lines = Files.readAllLines(Paths.get(System.getenv().getOrDefault("PUSH_LOG",
                "stubs/server/run/pushes.jsonl")), StandardCharsets.UTF_8); // as push-adapter.js writes
        // Walks backwards so the latest matching push wins.
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject line = new JSONObject(lines.get(i));
            // Matches the channel quoted as it appears in the serialized array, so a channel that
            // merely starts with it does not match; a push without a category reads as 0.
            if (line.getJSONArray("channels").toString().contains("\"" + channel + "\"")
                    && line.getJSONObject("data").optInt("category") == category) {
                return line.getJSONObject("data");
            }
        }
        return null;
    }
}
