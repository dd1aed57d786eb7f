/*
 * Exercises comments on a paired couple's note. The test adds a note and opens its comments with
 * openComments, sends a typed text, a text with an emoticon inserted at the cursor, and a sticker,
 * then checks the saved server rows and the timeline count through count. partnerReads runs on the
 * second phone: it waits for the unread count, replays each comment push as a broadcast, collects
 * the three notifications and opens the comments so the count turns read. Each step prints a
 * PHONE2 line that the main test's last assertion expects in order.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.db.TMDataConfig;
import com.ar.db.TMPush;
import com.ar.db.TMUser;
import com.galrono.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * On a note's comment screen A sends a text, a text emoticon and a sticker; the timeline
 * counts them, and the partner gets a push for each and reads them on the second phone.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
    /**
     * Both phones find the note's timeline row by this text.
     */
    static final String NOTE = "Our first note";

    @Test
    public void textEmoticonAndStickerReachThePartner() throws Exception {
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), b);
        timeline = TimelineTest.add(timeline, R.id.add_note, R.id.newnote_description, NOTE, null, null);
        ListView list = (ListView) timeline.findViewById(R.id.memory_list);
        Activity comments = openComments(list);
        EditText reply = (EditText) comments.findViewById(R.id.reply_comment);
        // The pull-to-refresh wrapper holds the real list, and rows are counted on that inner
        // list.
        ListView rows = ((PullToRefreshListView) comments.findViewById(R.id.pull_refresh_list)).getRefreshableView();

        reply.setText("Hello there");
        comments.findViewById(R.id.reply).performClick();
        Phone.waitFor("the text comment", 30, () -> Phone.find(rows, "Hello there"));

        comments.findViewById(R.id.emoticon_keyboard_switcher).performClick();
        // The switcher opens the keyboard as a popup window, so its views are found from the
        // latest popup.
        View keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        Phone.find(keyboard, "Emoticons").performClick();
        GridView emoticons = Phone.waitFor("the emoticons", 10, () -> (GridView) keyboard.findViewById(R.id.emoticon_grid));
        reply.setText("Nice ");
        // Putting the cursor at 5, after "Nice ", means the emoticon is inserted at the end,
        // giving "Nice ^_^".
        reply.setSelection(5);
        // The third emoticon is "^_^", as the two checks below show.
        emoticons.getChildAt(2).performClick();
        comments.findViewById(R.id.reply).performClick();
        Phone.waitFor("the emoticon comment", 30, () -> Phone.find(rows, "Nice ^_^"));
        // After it is used, "^_^" moves to the first cell.
        assertEquals("^_^", ((TextView) emoticons.getChildAt(0)).getText().toString()); // recent ones first

        Phone.find(keyboard, "Stickers").performClick();
        stickerGrid(keyboard).getChildAt(0).performClick();
        Phone.waitFor("three comments", 30, () ->
                ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 3);

        // The comment screen carries the note's objectId, which is used to query its comments as a
        // pointer.
        String noteId = comments.getIntent().getStringExtra("eventid");
        JSONArray saved = Phone.query("comments", new JSONObject().put("event", new JSONObject()
                .put("__type", "Pointer").put("className", TMDataConfig.getEventDataTableName()).put("objectId", noteId)));
        List<String> got = new ArrayList<>();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject c = saved.getJSONObject(i);
            got.add(c.getInt("type") + " " + c.getString("text") + " " + c.getString("sticker_key"));
        }
        // Sorting removes any dependence on the order the server returns rows in.
        Collections.sort(got);
        // Text comments are type 1 with sticker_key NONE; the sticker is type 2 with its key.
        assertEquals(Arrays.asList("1 Hello there NONE", "1 Nice ^_^ NONE", "2 Sticker 01 00000_01"), got);
        // The sender sees the count in the read colour.
        assertEquals("3 read", count(list));

        assertEquals(Arrays.asList("TimelineActivity", "3 unread", "[Hello there, Nice ^_^, Sent a sticker]", "3 read"),
                SecondPhone.run(CommentTest.class.getName() + "#partnerReads", b, "Sam Lee", "female"));
    }

    /** On the partner's phone: three unread comments on the note, a push each, then read. */
    static void partnerReads(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        ListView list = (ListView) timeline.findViewById(R.id.memory_list);
        System.out.println("PHONE2 " + Phone.waitFor("the comments", 60, () -> Phone.find(list, NOTE) != null
                && count(list).startsWith("3") ? count(list) : null));

        // Selects the pushes sent to this user's channel, "c_" plus the user id, whose payload has
        // the comment category.
        JSONArray pushes = Phone.query("_PushStatus", new JSONObject().put("query",
                "{\"channels\":{\"$in\":[\"c_" + TMUser.getCurrent().getId() + "\"]}}").put("payload",
                new JSONObject().put("$regex", "\"category\":" + TMPush.PUSH_CATEGORY_COMMENT)));
        Context app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < pushes.length(); i++) { // delivered as the host would
            // Each stored payload is passed in the com.parse.Data extra of the app's update
            // broadcast.
            app.sendBroadcast(new Intent("com.galrono.UPDATE_STATUS").putExtra("com.parse.Data",
                    pushes.getJSONObject(i).getString("payload")));
        }
        NotificationManager bar = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> shown = new ArrayList<>();
        for (Notification n : Phone.waitFor("the pushes", 10, () -> shadowOf(bar).size() == 3
                ? shadowOf(bar).getAllNotifications() : null)) {
            shown.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        Collections.sort(shown);
        System.out.println("PHONE2 " + shown);

        // Opening the comments is what should switch the timeline count to read.
        ListView rows = ((PullToRefreshListView) openComments(list).findViewById(R.id.pull_refresh_list)).getRefreshableView();
        Phone.waitFor("the three comments", 30, () ->
                ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter().getCount() == 3);
        System.out.println("PHONE2 " + Phone.waitFor("the count read", 10, () -> count(list).endsWith(" read") ? count(list) : null));
    }

    /** Opens the note from the timeline, then its comments from the note's comment count. */
    static Activity openComments(ListView timelineList) throws Exception {
        // The list's context is the timeline activity, which started the note screen.
        Activity timeline = (Activity) timelineList.getContext();
        Phone.waitFor("the note", 30, () -> Phone.find(timelineList, NOTE)).performClick();
        Activity show = Phone.follow(timeline, 30);
        // Tapping the comment number opens the comment screen.
        show.findViewById(R.id.showedit_message_number).performClick();
        return Phone.follow(show, 30);
    }

    /** The note's comment count on the timeline, and whether it shows as read. */
    static String count(ListView list) {
        View row = Phone.find(list, NOTE);
        // Climbs from the note's text up to the list's direct child, which is the whole row. The
        // code assumes the note is currently shown.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        TextView count = (TextView) row.findViewById(R.id.comment_numbers);
        int read = list.getResources().getColor(R.color.comment_number_read);
        // Compares the text colour with the read colour, for example giving "3 read" or "3
        // unread".
        return count.getText() + (count.getCurrentTextColor() == read ? " read" : " unread");
    }

    static GridView stickerGrid(View keyboard) {
        // The pager keeps several pages as children; the sticker grid that is visible belongs to
        // the current page, and null is returned when none is visible.
        ViewGroup pager = (ViewGroup) keyboard.findViewById(R.id.sticker_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i).findViewById(R.id.sticker_grid);
            if (grid.getVisibility() == View.VISIBLE) {
                return grid;
            }
        }
        return null;
    }
}
