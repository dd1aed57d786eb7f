/*
 * Shows the invitation left in the static mInvitation field and offers the buttons that fit its
 * direction and status. A button press sends cancel, confirm, accept or reject to the server under
 * a progress dialog. Every outcome ends in dispatch(), which asks PairingUtil to pick the next
 * screen and finish this one. The mIsBusy and mIsNeedToRecheckInvitations flags coordinate that
 * with onPause and onResume, so a return from the background rechecks the invitations only while
 * no call of this screen is running.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ar.ImageUtility;
import com.ar.Util;
import com.ar.db.TMInvitation;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

/**
 * Shows one pending invitation. The sender may cancel it while it waits and confirm it once it is
 * accepted; the recipient may accept or reject it. After each answer the user is redispatched
 * through PairingUtil.
 */
public class PairingWaitActivity2 extends BaseActivity implements View.OnClickListener {
    private final static String TAG = PairingWaitActivity2.class.getSimpleName();

    /**
     * The invitation to show, set by whoever starts this activity.
     */
    static TMInvitation mInvitation = null;

    private Button mAcceptBtn = null;
    private Button mRejectBtn = null;
    private Button mCancelBtn = null;
    private Button mConfirmBtn = null;

    /**
     * Set at every pause. The first onResume after onCreate therefore finds it false, and every
     * later resume rechecks.
     */
    private boolean mIsNeedToRecheckInvitations = false;
    /**
     * Set once a server call of this screen has started; it always ends in a redispatch, so
     * onResume must not start another one.
     */
    private boolean mIsBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before setContentView, and the theme before the
        // window is built; Android throws on a late requestWindowFeature.
        this.setTheme(R.style.Theme_Sherlock_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_wait2);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.layout_pair);
        TMUser me = TMUser.getCurrent();
        // Female users get the female colour; any other gender value gets the male one.
        final int color = getResources().getColor(me.getGender() == TMUser.GENDER_FEMALE ? R.color.female : R.color.male);
        layout.setBackgroundColor(color);

        mAcceptBtn = (Button) findViewById(R.id.button_invitation_accept);
        mRejectBtn = (Button) findViewById(R.id.button_invitation_reject);
        mCancelBtn = (Button) findViewById(R.id.button_invitation_cancel);
        mConfirmBtn = (Button) findViewById(R.id.button_invitation_confirm);
        // All four buttons get the listener; the state checks below decide which ones become
        // visible.
        mAcceptBtn.setOnClickListener(this);
        mRejectBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mConfirmBtn.setOnClickListener(this);

        // Read once into a local, so the whole layout is built from one invitation.
        final TMInvitation inv = mInvitation;
        if (inv == null) {
            // Nothing was handed over (e.g. the process was restarted): ask the server again.
            dispatch();
            return;
        }

        boolean fromMe = inv.getFrom().isMe();
        // other is always the party who is not the current user, whichever way the invitation
        // went.
        TMUser other = fromMe ? inv.getTo() : inv.getFrom();
        String message;
        if (fromMe && inv.getStatus() == TMInvitation.STATUS_WAITING) {
            message = getString(R.string.pair_waiting, other.getName());
            mCancelBtn.setVisibility(View.VISIBLE);
        } else if (fromMe && inv.getStatus() == TMInvitation.STATUS_ACCEPTED) {
            message = getString(R.string.pair_accept, other.getName());
            mConfirmBtn.setVisibility(View.VISIBLE);
        } else if (!fromMe && inv.getStatus() == TMInvitation.STATUS_WAITING) {
            message = getString(R.string.pair_invite, other.getName());
            mAcceptBtn.setVisibility(View.VISIBLE);
            mRejectBtn.setVisibility(View.VISIBLE);
        } else {
            // Rejected, canceled or broken up: nothing left to do here.
            dispatch();
            return;
        }

        ((TextView) findViewById(R.id.textview_status)).setText(message);
        ImageView image = (ImageView) findViewById(R.id.imageview_user_pic);
        // The picture and gender are the other party's, so the screen shows the person being
        // paired with.
        ImageUtility.setCircleProfileImage(this, image, other.getProfilePicture(), other.getGender());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The other side may have answered while this screen was in the background.
        if (mIsNeedToRecheckInvitations && !mIsBusy) {
            // Cleared before dispatching so one resume starts at most one query.
            mIsNeedToRecheckInvitations = false;
            dispatch();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsNeedToRecheckInvitations = true;
    }

    @Override
    public void onClick(View v) {
        // Each TMInvitation action returns whether its server call started; when it did, its
        // callback will redispatch.
        TMInvitation inv = mInvitation;
        boolean started = false;
        if (v == mCancelBtn) {
            started = inv.cancel(newCallback("Failed to cancel the invitation"));
        } else if (v == mConfirmBtn) {
            started = inv.confirm(newCallback("Failed to confirm the invitation"));
        } else if (v == mAcceptBtn) {
            started = inv.accept(newCallback("Failed to accept the invitation"));
        } else if (v == mRejectBtn) {
            started = inv.reject(newCallback("Failed to reject the invitation"));
        }
        if (started) {
            // Blocks the recheck in onResume while the action's result is still pending.
            mIsBusy = true;
        } else {
            // A refused local check means the invitation shown is out of date.
            Util.TMLogger.LogD(TAG, "invitation action refused locally");
            dispatch();
        }
    }

    private void dispatch() {
        // Set here as well, so the redispatch from onCreate or from a callback is never followed
        // by a second one from onResume. finishActivity is true, so this screen is replaced by
        // whatever PairingUtil picks.
        mIsBusy = true;
        PairingUtil.updateInvitationAndDispatchToActivity(this, true, null);
    }

    /**
     * On success the user is redispatched at once; on failure after the error is read.
     */
    private TMService.ITmCallback<Boolean> newCallback(final String errorTitle) {
        // The base class shows the "Processing..." dialog while the action runs and closes it in
        // super.onComplete.
        return new PairingUtil.MyTmCallback<Boolean>(this, "Processing...") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                // A null result and false both count as failure; the user must dismiss the error
                // before the redispatch.
                if (ret == null || !ret) {
                    new AlertDialog.Builder(PairingWaitActivity2.this)
                            .setTitle(errorTitle)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dispatch();
                                }
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    dispatch();
                }
            }
        };
    }
}
