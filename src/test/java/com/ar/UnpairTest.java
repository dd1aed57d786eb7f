/*
 * Unpairs a paired user from Settings through the pairing status screen, which must show the
 * partner's name. After the confirmation, this phone must land on the dispatch screen, the pair
 * row must hold the breakup status and user a's pairedUser must be empty. The partner's phone, run
 * as a child, must see a prompt on its timeline, reach the status screen and end on the invite
 * screen. clickOk is also used by other tests to press OK on the newest dialog.
 */
package com.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import br.com.dina.ui.widget.UITableView;

import com.ar.db.TMInvitation;
import com.ar.talrolor.ui.PairingDispatchActivity;
import com.ar.talrolor.ui.PairingInviteActivity2;
import com.ar.talrolor.ui.PairingStatusActivity2;
import com.ar.talrolor.ui.SettingActivity;
import com.galrono.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

/** From Settings, the pairing status screen shows the partner and unpairs both. */
@RunWith(RobolectricTestRunner.class)
public class UnpairTest {

    @Test
    public void unpairFromSettingsSendsBothBackToPairing() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity timeline = PairingTest.pairedTimeline(a, b);

        timeline.findViewById(R.id.left_menu_setting).performClick();
        Activity settings = Phone.follow(timeline, 30);
        assertEquals(SettingActivity.class, settings.getClass());
        ((UITableView) settings.findViewById(R.id.tableView_1)).getItemView(0).performClick();
        Activity status = Phone.follow(settings, 30);
        assertEquals(PairingStatusActivity2.class, status.getClass());
        assertEquals("Sam Lee", ((TextView) status.findViewById(R.id.paired_name)).getText().toString());

        status.findViewById(R.id.button_unpair).performClick();
        // This confirms the unpair dialog.
        clickOk();
        assertEquals(PairingDispatchActivity.class, Phone.follow(status, 60).getClass());

        JSONObject pair = Phone.query("pair", new JSONObject().put("pair_fbid", PairingTest.pairFbId(a, b))).getJSONObject(0);
        assertEquals(TMInvitation.STATUS_BREAKUP, pair.getInt("status"));
        // optString gives "" both when pairedUser is empty and when it is missing, so either state
        // passes.
        assertEquals("", Phone.query("_User", new JSONObject().put("fb_id", a)).getJSONObject(0)
                .optString("pairedUser"));

        // The partner's phone reports three screens: the timeline, the status screen and the
        // invite screen.
        assertEquals(Arrays.asList("TimelineActivity", "PairingStatusActivity2", "PairingInviteActivity2"),
                SecondPhone.run(UnpairTest.class.getName() + "#partnerIsToldAndUnpaired", b, "Sam Lee", "female"));
    }

    /**
     * Presses the positive button of the newest dialog, which must exist and be an AlertDialog.
     */
    static void clickOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** On the partner's phone: the timeline tells that the pair was ended, and unpairs. */
    static void partnerIsToldAndUnpaired(Activity timeline) throws Exception {
        Phone.follow(timeline, 30); // the first run's coach mark
        // The wait takes any dialog that is showing; its title is not checked.
        Phone.waitFor("the broken-up prompt", 60, () -> ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing());
        clickOk();
        Activity status = Phone.follow(timeline, 30);
        System.out.println("PHONE2 " + status.getClass().getSimpleName());
        Activity next = Phone.follow(status, 60);
        // As in SecondPhone, a dispatch screen is followed once more to reach the invite screen.
        if (next instanceof PairingDispatchActivity) {
            next = Phone.follow(next, 60);
        }
        System.out.println("PHONE2 " + next.getClass().getSimpleName());
        assertEquals(PairingInviteActivity2.class, next.getClass());
    }
}
