/*
 * Checks that an invitation that ends without a pairing sends the inviter back to the invite
 * screen, once when the partner rejects on a second phone and once when this phone cancels its own
 * new invitation.
 */
package com.ar;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ar.talrolor.ui.PairingInviteActivity2;
import com.galrono.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A rejected and a cancelled invitation leave both unpaired, on the invite screen. */
@RunWith(RobolectricTestRunner.class)
public class InvitationDeclinedTest {

    @Test
    public void rejectedThenCancelledInvitationLeavesBothUnpaired() throws Exception {
        String a = Phone.newFbId();
        String b = Phone.newFbId();
        Activity wait = PairingTest.invite(a, b);
        assertEquals(Arrays.asList("PairingWaitActivity2", "PairingInviteActivity2"),
                SecondPhone.run(InvitationDeclinedTest.class.getName() + "#reject", b, "Sam Lee", "female"));

        // Pausing and resuming puts the wait screen through a lifecycle pass after the partner's
        // answer; follow then waits for the screen that is started next.
        Phone.controller(wait).pause().resume();
        Activity invite = Phone.follow(wait, 60);
        assertEquals(PairingInviteActivity2.class, invite.getClass());

        // A fresh invitation is made from the invite screen that was reached, and this time it is
        // cancelled here.
        wait = PairingTest.inviteFrom(invite);
        wait.findViewById(R.id.button_invitation_cancel).performClick();
        assertEquals(PairingInviteActivity2.class, Phone.follow(wait, 60).getClass());
    }

    /** On the second phone: rejects the invitation shown. */
    static void reject(Activity wait) throws Exception {
        wait.findViewById(R.id.button_invitation_reject).performClick();
        // The class the second phone ends on is printed, and the main test expects it to be
        // PairingInviteActivity2.
        System.out.println("PHONE2 " + Phone.follow(wait, 60).getClass().getSimpleName());
    }
}
