/*
 * Drives the developer-only screens from start to finish on one simulated phone, and runs a second
 * phone through SecondPhone whenever the partner has to answer. After sign-in reaches the invite
 * screen, the test goes through pairing (cancel, reject, then accept and confirm), profile
 * editing, the picks list and comments. After each step it checks the server's rows with
 * Phone.query or this phone's local databases. Nearly every tap is followed by settle, so each
 * server call is finished before the next step reads its result. The static reject and accept
 * methods are what SecondPhone runs by the name "class#method", and both reuse open, row and
 * settle.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.belsanor.TestCommentActivity;
import com.ar.belsanor.TestGalronoPicksActivity;
import com.ar.belsanor.TestPairingActivity;
import com.ar.belsanor.TestProfileActivity;
import com.ar.db.TMInvitation;
import com.galrono.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

/** The developer screens, opened as a developer would, work against the same servers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is decoded
public class DeveloperScreensTest {

    @Test
    public void developerScreensDoTheirOperations() throws Exception {
        // a is this phone's user and b is the partner, who is signed in here only as the friend
        // that can be invited.
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Phone.signInAs(a, "Alex Kim", "male", b, "Sam Lee");
        Activity login = AppStartTest.launchAndFollow();
        login.findViewById(R.id.btn_login).performClick();
        // From the login screen, two screen changes have to be followed, each with its own wait of
        // 60, before the invite screen is current.
        Phone.follow(Phone.follow(login, 60), 60); // the invite screen

        // Pairing: invite and cancel; invite, the partner rejects; invite, the partner accepts, confirm.
        Activity pairing = open(new Intent(RuntimeEnvironment.getApplication(), TestPairingActivity.class));
        // The first invitation is cancelled from this phone, so the server keeps a row that was
        // never answered by the partner.
        invite(pairing);
        // row gives back the row view the adapter built, so the button clicked is the one inside
        // that same row.
        row(pairing, R.id.button_invitation_cancel).findViewById(R.id.button_invitation_cancel).performClick();
        // The cancel must reach the server before the next invite, or the two invitations could
        // overlap.
        settle();
        invite(pairing);
        // The partner's phone signs in as b and rejects; its second expected entry is the user and
        // status text that answer prints for the row it sees.
        assertEquals(Arrays.asList("PairingWaitActivity2", "FR: Alex Kim waiting"), SecondPhone.run(
                DeveloperScreensTest.class.getName() + "#reject", b, "Sam Lee", "female"));
        // A third invitation, because the rejected one can no longer be answered.
        invite(pairing);
        assertEquals(Arrays.asList("PairingWaitActivity2", "FR: Alex Kim waiting"), SecondPhone.run(
                DeveloperScreensTest.class.getName() + "#accept", b, "Sam Lee", "female"));
        // Refreshing is what makes the accepted invitation show its confirm button; without it,
        // row finds no visible confirm and throws.
        pairing.findViewById(R.id.button_refresh).performClick();
        settle();
        row(pairing, R.id.button_invitation_confirm).findViewById(R.id.button_invitation_confirm).performClick();
        settle();
        // Every invitation sent by a, whatever its outcome, is read back so that all three
        // histories can be checked together.
        JSONArray invitations = Phone.query("pair_invitation", new JSONObject().put("from_Fb_Id", a));
        List<String> statuses = new ArrayList<String>();
        for (int i = 0; i < invitations.length(); i++) {
            statuses.add(invitations.getJSONObject(i).getJSONArray("status_list").toString());
        }
        // The server's row order is not fixed, so the JSON strings are sorted; "[0,1]" < "[0,2]" <
        // "[0,4]" because they differ only in the second number.
        Collections.sort(statuses);
        assertEquals("[[0,1], [0,2], [0,4]]", statuses.toString()); // rejected, accepted, canceled
        String pairFbId = PairingTest.pairFbId(a, b);
        // Confirming must leave the pair row itself in the accepted status, not only the
        // invitation.
        assertEquals(TMInvitation.STATUS_ACCEPTED, Phone.query("pair", new JSONObject().put("pair_fbid", pairFbId)).getJSONObject(0)
                .getInt("status"));

        // Profile: nicknames, a birthday and a photo for both.
        Activity profile = open(new Intent(RuntimeEnvironment.getApplication(), TestProfileActivity.class));
        // The partner's field starts out filled with the name given at sign-in.
        assertEquals("Sam Lee", ((EditText) profile.findViewById(R.id.edittext_name2)).getText().toString());
        Phone.pickDate(profile, R.id.button_pickbirthday2, new GregorianCalendar(1990, 4, 17));
        Phone.menu(profile, 1); // refresh from the server, then a second pick is the one saved
        settle();
        ((EditText) profile.findViewById(R.id.edittext_name1)).setText("Alex");
        ((EditText) profile.findViewById(R.id.edittext_name2)).setText("Sammy");
        // GregorianCalendar months are zero-based, so 5 is June; the check below reads
        // Calendar.MONTH, which is zero-based too, and compares with 5.
        Phone.pickDate(profile, R.id.button_pickbirthday2, new GregorianCalendar(1991, 5, 18));
        // Tapping the picture starts a pick for a result; the test answers it below instead of a
        // gallery.
        profile.findViewById(R.id.imageview_profile_pic1).performClick();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
        // A new TYPE_INT_RGB image is all black; 64 by 64 is enough for a real PNG that the screen
        // can decode.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(profile).receiveResult(shadowOf(profile).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Done saves both users, so a single settle has to wait through both server calls.
        profile.findViewById(R.id.button_done).performClick();
        settle(); // user1, then user2
        JSONObject pair = Phone.query("pair", new JSONObject().put("pair_fbid", pairFbId)).getJSONObject(0);
        // Either user can be stored in either slot of the pair row, so the prefix is chosen by the
        // slot that holds a.
        String me = a.equals(pair.getString("user1_fbid")) ? "user1_" : "user2_";
        String partner = me.equals("user1_") ? "user2_" : "user1_";
        assertEquals("Alex", pair.getString(me + "nickname"));
        assertEquals("Sammy", pair.getString(partner + "nickname"));
        Calendar birthday = Calendar.getInstance();
        // The birthday is stored as milliseconds and is read back in the default time zone, the
        // same one the picker used.
        birthday.setTimeInMillis(pair.getLong(partner + "birthday"));
        assertEquals(Arrays.asList(1991, 5, 18), Arrays.asList(birthday.get(Calendar.YEAR),
                birthday.get(Calendar.MONTH), birthday.get(Calendar.DAY_OF_MONTH)));
        // A 200 from the local server for the stored picture key shows that the photo was
        // uploaded, not just named.
        assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:4568/tm-profilepicture/"
                + pair.getString(me + "picture")).openConnection()).getResponseCode());

        // Picks: synced from the server; the screen lists only TW/zh-Hant picks, none here.
        Activity picks = open(new Intent(RuntimeEnvironment.getApplication(), TestGalronoPicksActivity.class));
        // An empty list here, together with the US rows in picks.db below, shows that the sync
        // happened and the screen filtered them out.
        assertEquals(0, ((ListView) picks.findViewById(R.id.galrono_picks_list)).getAdapter().getCount());
        // count runs the SQL on the local database and parses its single value.
        assertTrue(count("picks.db", "SELECT COUNT(*) FROM galrono_picks WHERE country = 'US'") > 0);

        // Comments on a note added from the timeline: post one, and the screen lists it when opened again.
        PartnerChangePushTest.addNote(AppStartTest.launchAndFollow());
        // Index 0 is taken as the pair's only event: the note just added.
        String event = Phone.query("events", new JSONObject().put("pair_fbid", pairFbId)).getJSONObject(0).getString("objectId");
        Intent comments = new Intent(RuntimeEnvironment.getApplication(), TestCommentActivity.class)
                .putExtra(TestCommentActivity.PARAM_EVENTID, event);
        Activity comment = open(comments);
        ((EditText) comment.findViewById(R.id.edittext_comment)).setText("Looks good");
        comment.findViewById(R.id.button_send).performClick();
        settle();
        // Comments refer to their event as a Pointer object, so the query has to match that exact
        // shape, not the plain id.
        JSONObject where = new JSONObject().put("event", new JSONObject().put("__type", "Pointer")
                .put("className", "events").put("objectId", event));
        assertEquals("Looks good", Phone.query("comments", where).getJSONObject(0).getString("text"));
        // Opening the same intent again builds a new screen that loads the comments from the
        // server, not a list kept in memory.
        ListView listed = (ListView) open(comments).findViewById(R.id.listview_comment);
        assertEquals(1, listed.getAdapter().getCount());
        // The prefix is "Alex", not "Alex Kim", so the name shown is the nickname set on the
        // profile screen.
        assertTrue(((String) listed.getAdapter().getItem(0)).startsWith("Alex: Looks good."));
    }

    /** On the partner's phone: the developer pairing screen lists the invitation; rejects it. */
    static void reject(Activity first) throws Exception {
        // Reject and accept differ only in the button that answer looks for and clicks.
        answer(R.id.button_invitation_reject);
    }

    /** On the partner's phone: the developer pairing screen lists the invitation; accepts it. */
    static void accept(Activity first) throws Exception {
        answer(R.id.button_invitation_accept);
    }

    /**
     * Runs on the partner's phone: it opens the pairing screen, prints the answered row and
     * settles, so the answer reaches the server before that phone's run ends.
     */
    private static void answer(int button) throws Exception {
        Activity pairing = open(new Intent(RuntimeEnvironment.getApplication(), TestPairingActivity.class));
        View row = row(pairing, button);
        // This printed line is what the main test expects as the second entry of SecondPhone.run,
        // for example "FR: Alex Kim waiting".
        System.out.println("PHONE2 " + ((TextView) row.findViewById(R.id.textview_user)).getText() + " "
                + ((TextView) row.findViewById(R.id.textview_status)).getText());
        row.findViewById(button).performClick();
        settle();
    }

    /** Starts a screen and waits until its first server call is done. */
    static Activity open(Intent intent) throws Exception {
        // The screen's first load is a server call, so the helper settles before it hands the
        // screen over.
        Activity screen = Phone.start(intent);
        settle();
        return screen;
    }

    /** Waits until the latest dialog (the progress of a server call) is gone. */
    static void settle() throws Exception {
        // The latest dialog is taken as the progress of the call; the wait gives up after 60.
        Phone.waitFor("the server", 60, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Invites the only friend from the developer pairing screen, then refreshes its list. */
    static void invite(Activity pairing) throws Exception {
        // Invite starts the friend picker for a result, and pickFriend answers it with the
        // partner.
        pairing.findViewById(R.id.button_invite).performClick();
        PairingTest.pickFriend(pairing, shadowOf(pairing).getNextStartedActivityForResult());
        settle();
        // Refreshing after the invite has settled makes the new invitation appear as a row.
        pairing.findViewById(R.id.button_refresh).performClick();
        settle();
    }

    /** The row of the developer pairing screen that shows a button. */
    static View row(Activity pairing, int button) {
        // Every item is scanned because rows for the same partner differ only in which buttons are
        // visible.
        ListView list = (ListView) pairing.findViewById(R.id.listview_allinvitations);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a new row for each item, so this works on
            // rows that are not currently on screen.
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(button).getVisibility() == View.VISIBLE) {
                return row;
            }
        }
        // The message names the button by its resource entry, for example "no invitation shows
        // button_invitation_confirm".
        throw new AssertionError("no invitation shows " + pairing.getResources().getResourceEntryName(button));
    }

    static long count(String database, String sql) {
        // Phone.local gives the value as text; a non-numeric or null value makes parseLong throw
        // NumberFormatException.
        return Long.parseLong(Phone.local(database, sql));
    }
}
