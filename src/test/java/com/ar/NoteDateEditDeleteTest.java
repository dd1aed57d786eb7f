/*
 * Adds a note and a date plan on a paired timeline, then opens each from its row and edits and
 * deletes it through its own show and edit screens. editTo checks each saved text on the server
 * and in this phone's database, and for a date plan also the new day. delete then checks that the
 * row is gone here and marked deleted on the server. The row, server and local lookups come from
 * MomentViewEditDeleteTest.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.ar.talrolor.ui.EditDateActivity;
import com.ar.talrolor.ui.EditNoteActivity;
import com.ar.talrolor.ui.ShowDateActivity;
import com.ar.talrolor.ui.ShowNoteActivity2;
import com.galrono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A note and a date plan on their own show and edit screens: view, edit, delete. */
@RunWith(RobolectricTestRunner.class)
public class NoteDateEditDeleteTest {

    @Test
    public void editAndDeleteNoteAndDate() throws Exception {
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), Phone.newFbId());
        // add gives back the timeline, which stays the screen the rows are tapped on.
        timeline = TimelineTest.add(timeline, R.id.add_note, R.id.newnote_description, "Buy flowers", null, null);
        timeline = TimelineTest.add(timeline, R.id.add_dating_plan, R.id.newdate_description, "Dinner", null, null);

        Activity note = MomentViewEditDeleteTest.tapRow(timeline, "Buy flowers");
        assertEquals(ShowNoteActivity2.class, note.getClass());
        // editTo gives back the objectId, so delete can check the same row afterwards.
        String noteId = editTo(note, EditNoteActivity.class, R.id.newnote_description, "Buy roses");
        assertEquals("Buy roses", ((TextView) note.findViewById(R.id.shownote_description)).getText().toString());
        delete(note, noteId);

        Activity date = MomentViewEditDeleteTest.tapRow(timeline, "Dinner");
        assertEquals(ShowDateActivity.class, date.getClass());
        String dateId = editTo(date, EditDateActivity.class, R.id.newdate_description, "Dinner at the harbor");
        assertEquals("Dinner at the harbor", ((TextView) date.findViewById(R.id.showedit_description)).getText().toString());
        delete(date, dateId);
    }

    /** Edit from the show screen's menu: new text, saved here and on the server; back on the show screen. */
    private static String editTo(Activity show, Class<?> editor, int field, String text) throws Exception {
        // The show screen was started with the event's objectId as an extra.
        String id = show.getIntent().getStringExtra("objectId");
        Phone.menu(show, R.id.menu_moment_edit);
        Activity edit = Phone.follow(show, 10);
        assertEquals(editor, edit.getClass());
        // Only the date plan editor has a date, so only it gets a new day.
        if (editor == EditDateActivity.class) { // a new day, picked with the phone turned while the date dialog is open
            edit = Phone.pickDateTurned(edit, R.id.newdate_time, TimelineTest.midnight(3));
        }
        ((EditText) edit.findViewById(field)).setText(text);
        Phone.menu(edit, R.id.ID_ACTION_DONE);
        Phone.waitFor("the edit saved", 60, edit::isFinishing);
        assertEquals(text, MomentViewEditDeleteTest.event(id).getString("description"));
        assertEquals(text, MomentViewEditDeleteTest.local("description", id));
        if (editor == EditDateActivity.class) {
            // The local date column holds epoch milliseconds as text.
            assertEquals(TimelineTest.midnight(3).getTimeInMillis(), Long.parseLong(MomentViewEditDeleteTest.local("date", id)));
        }
        // Pausing and resuming makes the show screen display the saved text, which the caller then
        // reads.
        Phone.controller(show).pause().resume();
        return id;
    }

    /** Delete from the show screen's menu: gone here, marked deleted on the server. */
    private static void delete(Activity show, String id) throws Exception {
        Phone.menu(show, R.id.menu_moment_delete);
        UnpairTest.clickOk();
        Phone.waitFor("the delete", 60, show::isFinishing);
        // local gives null once the row is removed from this phone's database.
        assertNull(MomentViewEditDeleteTest.local("description", id));
        // The server keeps the row with its deleted flag set to 1.
        assertEquals(1, MomentViewEditDeleteTest.event(id).getInt("deleted"));
    }
}
