/*
 * Follows a date idea from the server to a saved date plan. The test waits for the first ideas
 * sync, posts a new idea, forces two re-syncs by backdating the last-sync preference, and checks
 * that the idea's local view_status stays 1 and the add button's badge appears. It then goes
 * through the categories to the idea list, taps an idea once for its link and once for a plan,
 * saves the plan and checks the server event. Last, it stops the list screen and waits for the
 * status to turn 0; the finally deletes the posted idea.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import com.ar.talrolor.ui.AddNewDateActivity2;
import com.ar.talrolor.ui.TimelineActivity;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The timeline's "+" opens the date ideas by category; an idea added on the server later shows
 * unread (and stays so over a re-sync) until its list is left; a tap opens its link or a date plan.
 */
@RunWith(RobolectricTestRunner.class)
public class DateIdeasTest {

    @Test
    public void ideaTurnsIntoDatePlan() throws Exception {
        Activity timeline = PairingTest.pairedTimeline(Phone.newFbId(), Phone.newFbId());
        SharedPreferences prefs = timeline.getSharedPreferences("DB_PREFERENCE", 0);
        // A non-zero sync time shows the first ideas sync has finished.
        Phone.waitFor("the first ideas sync", 30, () -> prefs.getLong("galrono_picks_last_sync_time", 0) != 0);
        View addBadge = badge(timeline.findViewById(R.id.actionbar_add));
        // Before the new idea arrives, nothing is unread, so the badge is hidden.
        assertFalse(addBadge.isShown());

        // A fresh picks_id keeps this idea apart from ideas posted by other runs.
        String picksId = "t" + Phone.newFbId();
        String id = new JSONObject(Phone.request("POST", Phone.PARSE + "classes/galrono_picks", new JSONObject()
                .put("picks_id", picksId).put("name", "Rooftop dinner").put("categories", "c1").put("order", 9)
                .put("is_category", 0).put("language", "en").put("country", "US").put("place", "Roof")
                .put("create_date", "2015-01-01T00:00:00Z").toString())).getString("objectId");
        try {
            for (int day = 1; day <= 2; day++) { // a day later, twice: the refresh syncs the ideas again
                // Backdates the stamp by 2 × 86,400,000 ms, that is 48 hours, and commit writes it
                // before the refresh reads it.
                long before = System.currentTimeMillis() - 2 * 86400000L;
                prefs.edit().putLong("galrono_picks_last_sync_time", before).commit();
                timeline.findViewById(R.id.actionbar_refresh).performClick();
                Phone.waitFor("the ideas re-sync", 30, () -> prefs.getLong("galrono_picks_last_sync_time", 0) > before);
                // Repeating the sync shows a re-sync keeps the idea unread (1) instead of
                // resetting it.
                assertEquals(1, viewStatus(picksId));
            }
            Phone.waitFor("the unread badge", 10, addBadge::isShown);

            timeline.findViewById(R.id.actionbar_add).performClick();
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_recommend).performClick();
            Activity ideas = Phone.follow(timeline, 10);
            // rows returns null until the table has at least two rows, so the wait keeps polling.
            UITableView categories = Phone.waitFor("the categories", 30, () -> rows(ideas, 2));
            assertEquals("Outdoor dates", title(categories, 0));
            assertEquals("Indoor dates", title(categories, 1));
            // The first category holds the new idea, so only its badge shows.
            assertTrue(badge(categories.getItemView(0)).isShown());
            assertFalse(badge(categories.getItemView(1)).isShown());

            categories.getItemView(0).performClick();
            Activity outdoor = Phone.follow(ideas, 10);
            UITableView list = Phone.waitFor("the ideas", 30, () -> rows(outdoor, 4));
            // Because of its order 9, the new idea is the fourth and last row.
            assertEquals("Rooftop dinner", title(list, 3));
            assertTrue(badge(list.getItemView(3)).isShown());
            assertFalse(badge(list.getItemView(0)).isShown());

            list.getItemView(0).performClick();
            // The first choice opens the idea's link.
            Phone.contextItem(1);
            Intent link = shadowOf(outdoor).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("https://example.com/picks/picnic", link.getDataString());

            list.getItemView(0).performClick();
            // The second choice opens a date plan filled from the idea.
            Phone.contextItem(2);
            Activity plan = Phone.follow(outdoor, 10);
            assertEquals(AddNewDateActivity2.class, plan.getClass());
            // The plan's description is the idea's text, three line breaks, and then its link.
            String description = "Picnic in the park\n\n\nhttps://example.com/picks/picnic";
            assertEquals(description, ((TextView) plan.findViewById(R.id.newdate_description)).getText().toString());
            assertEquals("City park", ((TextView) plan.findViewById(R.id.newdate_place)).getText().toString());
            shadowOf(plan).clickMenuItem(R.id.ID_ACTION_DONE);
            assertEquals(TimelineActivity.class, Phone.follow(plan, 60).getClass());
            JSONObject event = Phone.query("events", new JSONObject().put("description", description)
                    .put("place", "City park")).getJSONObject(0);
            // A date plan is saved as type 1, whereas AddMomentTest expects 0 for a moment.
            assertEquals(1, event.getInt("type"));

            // Leaving the list is what marks its ideas as seen.
            Phone.controller(outdoor).pause().stop();
            Phone.waitFor("the idea marked seen", 10, () -> viewStatus(picksId) == 0);
        } finally {
            // Deleting in finally removes the idea even when an assertion fails.
            Phone.request("DELETE", Phone.PARSE + "classes/galrono_picks/" + id, null);
        }
    }

    /** The badge that BadgeView laid over a view, its sibling in the frame it wraps the view in. */
    static View badge(View target) {
        // Child 0 of the wrapping frame is the target itself, and child 1 is the badge.
        return ((ViewGroup) target.getParent()).getChildAt(1);
    }

    static UITableView rows(Activity screen, int atLeast) {
        UITableView table = (UITableView) screen.findViewById(R.id.tableView);
        return table.getChildCount() >= atLeast ? table : null;
    }

    static String title(UITableView table, int row) {
        // The row's second child holds the texts, and the first of them is the title.
        ViewGroup texts = (ViewGroup) ((ViewGroup) table.getItemView(row)).getChildAt(1);
        return ((TextView) texts.getChildAt(0)).getText().toString();
    }

    static int viewStatus(String picksId) {
        String status = Phone.local("picks.db", "SELECT view_status FROM galrono_picks WHERE picks_id = ?", picksId);
        // Returns -1 when the local table has no row for the id.
        return status == null ? -1 : Integer.parseInt(status);
    }
}
