/*
 * Signs a new person in from the walkthrough with the identity set by Phone.signInAs, and follows
 * the dispatch screen to the invite screen. On the server it checks that a single user row has the
 * expected name, email and gender, and that one push registration exists on that user's "c_"
 * channel. A second launch then skips the login screen.
 */
package com.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.ar.db.TMUser;
import com.ar.talrolor.ui.LoginActivity;
import com.ar.talrolor.ui.PairingDispatchActivity;
import com.ar.talrolor.ui.PairingInviteActivity2;
import com.galrono.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The walkthrough's sign-in button signs a new person in, and the login is kept. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInCreatesTheUserRegistersPushAndIsKept() throws Exception {
        String fbId = Phone.newFbId();
        Phone.signInAs(fbId, "Alex Kim", "male");

        Activity login = AppStartTest.launchAndFollow();
        assertEquals(LoginActivity.class, login.getClass());
        login.findViewById(R.id.btn_login).performClick();
        Activity next = Phone.follow(login, 60);
        assertEquals(PairingDispatchActivity.class, next.getClass());
        assertEquals(PairingInviteActivity2.class, Phone.follow(next, 60).getClass());

        JSONArray users = Phone.query("_User", new JSONObject().put("fb_id", fbId));
        // Exactly one user row for this id: the sign-in created the user once.
        assertEquals(1, users.length());
        JSONObject user = users.getJSONObject(0);
        assertEquals("Alex Kim", user.getString("fb_name"));
        assertEquals(fbId + "@example.com", user.getString("email"));
        assertEquals(TMUser.GENDER_MALE, user.getInt("gender"));
        assertEquals(1, Phone.query("gcm_registration",
                new JSONObject().put("channel", "c_" + user.getString("objectId"))).length());

        assertFalse(TMUser.needLogin());
        // Relaunching now goes straight to PairingDispatchActivity, without LoginActivity.
        assertEquals(PairingDispatchActivity.class, AppStartTest.launchAndFollow().getClass());
    }
}
