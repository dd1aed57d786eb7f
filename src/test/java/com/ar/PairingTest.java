/*
 * Drives a full pairing between two fresh Facebook ids and lends each step to other tests. invite
 * signs A in and walks the login to the invite screen. inviteFrom and pickFriend run the friend
 * picker by hand and hand its result back, and pair then has the second phone accept before A
 * confirms. The ids also build the pair row's key through pairFbId, which is how the server row is
 * read back. Every step waits through Phone.follow and Phone.waitFor, so a screen must have come
 * from Phone.start or follow before it can be followed or cycled.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ar.db.FbFriendPickerActivity;
import com.ar.db.TMInvitation;
import com.ar.talrolor.ui.PairingInviteActivity2;
import com.ar.talrolor.ui.PairingWaitActivity2;
import com.ar.talrolor.ui.TimelineActivity;
import com.galrono.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** A invites B from the friend picker, B accepts on the second phone, A confirms. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    @Test
    public void inviteAcceptConfirmPairsBoth() throws Exception {
        // Fresh ids each run, so the pair row found below can only come from this pairing.
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = pair(a, b);

        assertEquals(TimelineActivity.class, timeline.getClass());
        // Exactly one pair row must exist for the key, and its status must be the accepted one.
        JSONArray pairs = Phone.query("pair", new JSONObject().put("pair_fbid", pairFbId(a, b)));
        assertEquals(1, pairs.length());
        assertEquals(TMInvitation.STATUS_ACCEPTED, pairs.getJSONObject(0).getInt("status"));
    }

    /** A invites B, B accepts on the second phone, A confirms: gives back A's next screen. */
    static Activity pair(String a, String b) throws Exception {
        Activity wait = invite(a, b);
        // The second phone runs accept as B and must report its waiting screen and then, after the
        // accept, its timeline.
        assertEquals(Arrays.asList("PairingWaitActivity2", "TimelineActivity"),
                SecondPhone.run(PairingTest.class.getName() + "#accept", b, "Sam Lee", "female"));

        // Cycling A's waiting screen through pause and resume makes it run its resume step again,
        // after which it is expected to start the confirm screen.
        Phone.controller(wait).pause().resume();
        Activity confirm = Phone.follow(wait, 60);
        assertEquals(PairingWaitActivity2.class, confirm.getClass());
        // The confirm screen is another PairingWaitActivity2; its confirm button finishes the
        // pairing and starts A's next screen.
        confirm.findViewById(R.id.button_invitation_confirm).performClick();
        return Phone.follow(confirm, 60);
    }

    /** Pairs A with B, as pair does, and leaves the first run's coach mark: gives back A's timeline. */
    static Activity pairedTimeline(String a, String b) throws Exception {
        Activity timeline = pair(a, b);
        Phone.follow(timeline, 30); // the first run's coach mark
        return timeline;
    }

    /** The pair row's pair_fbid: the two Facebook ids, the smaller first, joined by "_". */
    static String pairFbId(String a, String b) {
        // Plain string order, which for the same-length digit ids from newFbId matches numeric
        // order: a "500000000", b "200000000" gives "200000000_500000000", whichever side invited.
        return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
    }

    /** On the second phone: accepts the invitation shown. */
    static void accept(Activity wait) throws Exception {
        wait.findViewById(R.id.button_invitation_accept).performClick();
        // The PHONE2 line names the screen the accept leads to, which pair expects to be the
        // timeline.
        System.out.println("PHONE2 " + Phone.follow(wait, 60).getClass().getSimpleName());
    }

    /** Signs A in and invites B through the friend picker; gives back A's waiting screen. */
    static Activity invite(String a, String b) throws Exception {
        // A's only friend is B, so the picker will list one row.
        Phone.signInAs(a, "Alex Kim", "male", b, "Sam Lee");
        Activity login = AppStartTest.launchAndFollow();
        login.findViewById(R.id.btn_login).performClick();
        // Login leads to one screen and that one to the invite screen, which inviteFrom checks.
        return inviteFrom(Phone.follow(Phone.follow(login, 60), 60));
    }

    /** On the invite screen, picks the only friend and invites them. */
    static Activity inviteFrom(Activity screen) throws Exception {
        assertEquals(PairingInviteActivity2.class, screen.getClass());
        screen.findViewById(R.id.button_invite).performClick();
        // Drops starts recorded before the picker, so the queue read below holds only what the OK
        // press leads to.
        shadowOf(screen).clearNextStartedActivities(); // earlier starts are passed over
        UnpairTest.clickOk();
        // The picker is started for a result, so it is read from the for-result queue.
        ShadowActivity.IntentForResult pick = Phone.waitFor("the friend picker", 10,
                () -> shadowOf(screen).getNextStartedActivityForResult());
        // The same start is also in the plain queue; taking it out keeps the follow below from
        // starting the picker again instead of the waiting screen.
        shadowOf(screen).getNextStartedActivity();
        pickFriend(screen, pick);

        // Once the result is handed back, the invite screen is expected to start the waiting
        // screen.
        Activity wait = Phone.follow(screen, 60);
        assertEquals(PairingWaitActivity2.class, wait.getClass());
        return wait;
    }

    /** In the friend picker that the screen asked for, picks the only friend and hands the result back. */
    static void pickFriend(Activity screen, ShadowActivity.IntentForResult pick) throws Exception {
        // setup runs create, start and resume on the picker built from the intent the screen asked
        // with.
        Activity picker = Robolectric.buildActivity(FbFriendPickerActivity.class, pick.intent).setup().get();
        ListView friends = Phone.waitFor("the friends", 30, () -> findList(picker));
        friends.performItemClick(null, 0, 0);
        // Only the request code and the picker's result code go back; the data intent is null.
        shadowOf(screen).callOnActivityResult(pick.requestCode, shadowOf(picker).getResultCode(), null);
    }

    private static ListView findList(Activity picker) {
        // The list is taken by position: the second child of the content view's first child.
        ViewGroup content = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ListView list = (ListView) content.getChildAt(1);
        // Null while the adapter is empty, so waitFor keeps polling until the friends have loaded.
        return list.getAdapter().getCount() > 0 ? list : null;
    }
}
