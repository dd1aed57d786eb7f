/*
 * Pairs A and B, waits for A's first sync, then has B add a note so it arrives as new. sync
 * presses refresh until the unread badge on the title shows 1. Tapping the title opens the
 * notification list, where row reads the newest entry; a tap on that entry opens the note.
 * Afterwards the test marks B's event deleted on the server with its description removed and
 * checks that the delete notice reaches the list. unread counts the unread rows in the local
 * notification database.
 */
package com.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.talrolor.ui.ShowNoteActivity2;
import com.galrono.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The partner's new entry shows in the timeline's notification list with an unread badge;
 * opening the list marks it read, a tap opens the entry. A later delete of an entry whose server
 * row has no description is told too.
 */
@RunWith(RobolectricTestRunner.class)
public class PartnerNotificationsTest {
    static final String NOTE = "Movie on Friday";

    @Test
    public void partnersEntryIsNotified() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, b);
        SharedPreferences prefs = timeline.getSharedPreferences("DB_PREFERENCE", 0);
        // A nonzero last sync time shows the first sync finished, so B's note comes after it and
        // counts as new.
        Phone.waitFor("the first sync", 60, () -> prefs.getLong("event_last_sync_time", 0) != 0);
        SecondPhone.run(PartnerNotificationsTest.class.getName() + "#addNote", b, "Sam Lee", "female");

        View title = timeline.findViewById(R.id.abs__action_bar_title);
        TextView badge = (TextView) DateIdeasTest.badge(title);
        sync(timeline, badge);
        // Opening the list is what marks the entry read; the test waits for the unread count to
        // reach 0.
        title.performClick();
        View row = Phone.waitFor("the notification", 30, () -> row(timeline, NOTE));
        Phone.waitFor("the notification read", 10, () -> unread() == 0);
        title.performClick();
        // Closed and opened again, the title must no longer show the badge.
        title.performClick();
        Phone.waitFor("no unread badge", 10, () -> !badge.isShown());
        row.performClick();
        assertEquals(ShowNoteActivity2.class, Phone.follow(timeline, 10).getClass());

        // The server row for B's note is found by its text and the pair key.
        String id = Phone.query("events", new JSONObject().put("description", NOTE)
                .put("pair_fbid", PairingTest.pairFbId(a, b))).getJSONObject(0).getString("objectId");
        // Sets deleted to 1 and removes the description with a Delete op, written with the master
        // key.
        Phone.request("PUT", Phone.PARSE + "classes/events/" + id,
                "{\"deleted\":1,\"description\":{\"__op\":\"Delete\"}}"); // as a photo moment without text is
        // The list is closed before refreshing and opened again after, so the badge shows the new
        // entry.
        title.performClick();
        sync(timeline, badge);
        title.performClick();
        String deleted = timeline.getString(R.string.notification_delete_message);
        Phone.waitFor("the delete notification", 30, () -> row(timeline, deleted));
    }

    /** Refreshes the timeline until the unread badge tells of one notification. */
    static void sync(Activity timeline, TextView badge) throws Exception {
        timeline.findViewById(R.id.actionbar_refresh).performClick();
        // Waits up to a minute for a visible badge reading exactly "1".
        Phone.waitFor("the unread badge", 60, () -> badge.isShown() && "1".equals(badge.getText().toString()));
    }

    /** The newest notification row, if it tells of the text. */
    static View row(Activity timeline, String text) {
        ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.message_center_list)).getRefreshableView();
        // Only the first child holding a message text is looked at; later rows are never checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView message = (TextView) list.getChildAt(i).findViewById(R.id.message_time_text);
            if (message != null) {
                // Returns that row when its text contains the given text; otherwise null, so
                // waitFor keeps polling.
                return message.getText().toString().contains(text) ? list.getChildAt(i) : null;
            }
        }
        return null;
    }

    static long unread() {
        // Counts local notification rows whose read flag is 0.
        return DeveloperScreensTest.count("notification.db", "SELECT COUNT(*) FROM notification WHERE read = 0");
    }

    /** On the partner's phone: timeline "+", add a note, type, save. */
    static void addNote(Activity timeline) throws Exception {
        // The partner's timeline shows its first-run coach mark, which is followed past first.
        Phone.follow(timeline, 30); // the first run's coach mark
        TimelineTest.add(timeline, R.id.add_note, R.id.newnote_description, NOTE, null, null);
    }
}
