/*
 * Builds a new couple's timeline and checks its coach mark and side menu. Three entries are added
 * from "+": a note for today, a plan 3 days ahead and a photo entry 40 days back. The server's
 * event rows are checked, and the pair's first day is set through the REST API. The partner's
 * phone, run as a child process, must print the same grouped rows and then adds an undated plan.
 * After a refresh, this timeline must show that plan on top, and "today" must scroll back to
 * today's row. The rows helper flattens each list row into its view type followed by its visible
 * texts.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.db.TMUser;
import com.ar.talrolor.ui.CoachMarkActivity;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The timeline of a new couple (coach mark, side menu), a note and a date plan added
 * from its "+", the partner's entry and first day brought by the refresh, the rows grouped around
 * today, "today" scrolling back; the partner's phone shows the note and the plan.
 */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Test
    public void timelineGroupsAndSyncsNotesAndDatePlans() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pair(a, b);
        // A new pair's timeline first opens the coach mark; the timeline reference stays the one
        // used afterwards.
        assertEquals(CoachMarkActivity.class, Phone.follow(timeline, 30).getClass());
        View setting = timeline.findViewById(R.id.left_menu_setting);
        // The setting item is hidden until the action-bar menu button opens the side menu; the
        // second click closes it again.
        assertFalse(setting.isShown());
        timeline.findViewById(R.id.actionbar_menu).performClick();
        assertTrue(setting.isShown());
        timeline.findViewById(R.id.actionbar_menu).performClick();

        timeline = add(timeline, R.id.add_note, R.id.newnote_description, "Buy flowers", null, null);
        Calendar plan = midnight(3);
        timeline = add(timeline, R.id.add_dating_plan, R.id.newdate_description, "Movie night", "Cinema", plan);
        Calendar past = midnight(-40);
        timeline = add(timeline, R.id.add_camera, R.id.showedit_description, "Museum", null, past);
        String me = TMUser.getCurrent().getId();
        // Type 3 is the stored type of the note and type 1 that of the date plan.
        assertEquals("Buy flowers", Phone.query("events", new JSONObject().put("createdByUser", me).put("type", 3))
                .getJSONObject(0).getString("description"));
        JSONObject date = Phone.query("events", new JSONObject().put("createdByUser", me).put("type", 1)).getJSONObject(0);
        // The stored ISO date is parsed back to epoch milliseconds and must equal the plan's local
        // midnight.
        assertEquals(Arrays.asList("Movie night", "Cinema", plan.getTimeInMillis()), Arrays.asList(date.get("description"),
                date.get("place"), Instant.parse(date.getJSONObject("date").getString("iso")).toEpochMilli()));

        // the first day, as the anniversary screen keeps it on the couple's row
        String pairId = Phone.query("pair", new JSONObject().put("pair_fbid", PairingTest.pairFbId(a, b)))
                .getJSONObject(0).getString("objectId");
        // The first day is set 99 days back, and the expected "Today" row reads "100 days".
        Phone.request("PUT", Phone.PARSE + "classes/pair/" + pairId, new JSONObject().put("anniversary_day",
                new JSONObject().put("first_day", midnight(-99).getTimeInMillis()).toString()).toString());
        SimpleDateFormat month = new SimpleDateFormat("MMM y", Locale.US);
        // Expected rows run newest first: a month header, the plan, the Today row, today's note,
        // the past month's header and the museum entry. Each row is its view type followed by its
        // texts, so a row reads "5 Movie night|<day>|Cinema".
        List<String> couple = Arrays.asList("0 " + month.format(plan.getTime()), "5 Movie night|" + day(plan) + "|Cinema",
                "1 Today|100 days", "3 Buy flowers|" + day(midnight(0)), "0 " + month.format(past.getTime()), "3 Museum|" + day(past));
        List<String> partner = new ArrayList<String>(Arrays.asList("TimelineActivity"));
        partner.addAll(couple);
        // The partner's phone prints the screen it reached and then the same six rows.
        assertEquals(partner, SecondPhone.run(TimelineTest.class.getName() + "#partnerSeesAndAdds", b, "Sam Lee", "female"));

        Activity shown = timeline;
        shown.findViewById(R.id.actionbar_refresh).performClick();
        Phone.waitFor("the partner's plan", 60, () -> rows(shown).contains("4 Paris trip"));
        // After the refresh, the partner's undated "Paris trip" sits under a "Someday" header
        // above the couple's rows, making 8 rows.
        List<String> mine = new ArrayList<String>(Arrays.asList("0 Someday", "4 Paris trip"));
        mine.addAll(couple);
        assertEquals(mine, rows(shown));

        ListView list = (ListView) shown.findViewById(R.id.memory_list);
        // Position 7 is the last of the 8 rows, the museum entry.
        list.setSelection(7);
        Phone.waitFor("the oldest row on top", 10, () -> list.getFirstVisiblePosition() == 7);
        shown.findViewById(R.id.actionbar_today).performClick();
        // Today's row is at index 4, after Someday, Paris trip, the plan's month header and Movie
        // night.
        Phone.waitFor("today's row on top", 10, () -> list.getFirstVisiblePosition() == 4);
        assertEquals("Back to today", ShadowToast.getTextOfLatestToast());
    }

    /** On the partner's phone: the timeline shows the couple's entries; then a plan for someday. */
    static void partnerSeesAndAdds(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        // The wait returns the rows once there are at least six, and each one is printed with the
        // prefix.
        for (String row : Phone.waitFor("the entries", 60, () -> rows(timeline).size() >= 6 ? rows(timeline) : null)) {
            System.out.println("PHONE2 " + row);
        }
        add(timeline, R.id.add_dating_plan, R.id.newdate_description, "Paris trip", null, null);
    }

    /** From the timeline's "+": fills an entry's screen and saves it; gives the timeline shown next. */
    static Activity add(Activity timeline, int choice, int text, String description, String place, Calendar date)
            throws Exception {
        timeline.findViewById(R.id.actionbar_add).performClick();
        // The "+" dialog's window must be full width.
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT,
                ShadowAlertDialog.getLatestAlertDialog().getWindow().getAttributes().width);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(choice).performClick();
        Activity screen = Phone.follow(timeline, 10);
        ((EditText) screen.findViewById(text)).setText(description);
        if (place != null) {
            ((EditText) screen.findViewById(R.id.newdate_place)).setText(place);
        }
        if (date != null) {
            // Photo entries use the showedit_time picker; notes and plans use newdate_time.
            Phone.pickDate(screen, choice == R.id.add_camera ? R.id.showedit_time : R.id.newdate_time, date);
        }
        shadowOf(screen).clickMenuItem(R.id.ID_ACTION_DONE);
        // Saving finishes the entry screen, and the followed screen is given back as the timeline.
        return Phone.follow(screen, 60);
    }

    /** The timeline's rows as shown: the row type, then its texts. */
    static List<String> rows(Activity timeline) {
        ListView list = (ListView) timeline.findViewById(R.id.memory_list);
        Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The row's view type comes first, and replaceFirst turns the first "|" into a space.
            // So "5|Movie night|…" becomes "5 Movie night|…".
            StringBuilder row = new StringBuilder().append(adapter.getItemViewType(i));
            // A null convertView makes the adapter build a fresh view for every row.
            texts(adapter.getView(i, null, list), row);
            rows.add(row.toString().replaceFirst("\\|", " "));
        }
        return rows;
    }

    private static void texts(View view, StringBuilder into) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add nothing, so only shown words take part in the comparison.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            into.append('|').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), into);
        }
    }

    static Calendar midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Building from year, month and day alone gives 00:00:00.000 local time. The earlier add
        // carries across months, so -40 may land two months back.
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static String day(Calendar date) {
        return new SimpleDateFormat("MMM d", Locale.US).format(date.getTime());
    }
}
