/*
 * Lets a user invite a Facebook friend to pair. The screen is coloured by the current user's
 * gender. Tapping invite shows a confirm dialog that opens the friend picker. The picked user is
 * then invited through TMInvitation, and an analytics event is logged with the user's gender. The
 * invite callback either shows an error that leads back to PairingUtil dispatching, or hands the
 * invitation to PairingWaitActivity2 and closes this screen. A recheck flag set on pause makes
 * onResume re-run the dispatch when the screen returns without a pick.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ar.AppConfig;
import com.ar.Util;
import com.ar.db.FbFriendPickerActivity;
import com.ar.db.TMInvitation;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.HashMap;
import java.util.Map;

public class PairingInviteActivity2 extends BaseActivity implements View.OnClickListener {
    private final static String TAG = PairingInviteActivity2.class.getSimpleName();
    private final int REQUEST_CODE_FB_FRIEND_PICKER = 2;

    private Button mInviteBtn = null;

    /**
     * Set on every pause, including the one when the friend picker opens; Android calls
     * onActivityResult before onResume, so a successful pick clears it first and no re-dispatch
     * happens, while backing out of the picker leaves it set.
     */
    private boolean mIsNeedToRecheckInvitations = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.Theme_Sherlock_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_invite2);
        
        // change color
        final RelativeLayout layout = (RelativeLayout)findViewById(R.id.layout_pair);
		TMUser me = TMUser.getCurrent();
		// Female users get the female colour and everyone else the male colour, used for both the
		// background and the button text.
		final int res = me.getGender() == TMUser.GENDER_FEMALE ? R.color.female : R.color.male;
		final int color = this.getResources().getColor(res);
		layout.setBackgroundColor(color);
		
        mInviteBtn = (Button)findViewById(R.id.button_invite);
        mInviteBtn.setOnClickListener(this);
        mInviteBtn.setTextColor(color);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.TMLogger.LogD(TAG,"onPause");
        if( mIsNeedToRecheckInvitations) {
            PairingUtil.updateInvitationAndDispatchToActivity(this, true, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.TMLogger.LogD(TAG,"onPause");
        mIsNeedToRecheckInvitations = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsNeedToRecheckInvitations = false;
    }

    @Override
    public void onClick(View v) {
        if( v == mInviteBtn) {
            new AlertDialog.Builder(this)
            .setMessage(getString(R.string.invite_prompt))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The request code passed here is the one onActivityResult switches on.
                    TMInvitation.startFriendPickerActivity(PairingInviteActivity2.this, FbFriendPickerActivity.FRIEND_PICKER, REQUEST_CODE_FB_FRIEND_PICKER);
                }
            })
            .setCancelable(false)
            .show();
        }
    }

    // Catches the friend picker result and invites the picked user; PairingWaitActivity2 is launched from mInviteCallback.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Util.TMLogger.LogD(TAG, String.format("requestCode %d, resultCode %d, Intent data", requestCode, resultCode ));
        switch( requestCode )
        {
            case REQUEST_CODE_FB_FRIEND_PICKER:
                Util.TMLogger.LogD(TAG, "Fb friend picker done" );
                TMUser pickedUser = TMInvitation.getPickedUser();
                // With no picked user nothing is invited and the recheck flag stays set, so
                // onResume re-dispatches.
                if( pickedUser != null ) {
                    TMInvitation.invite(pickedUser, mInviteCallback);
                    Map<String, String> map = new HashMap<String, String> ();
                    map.put(AppConfig.ANALYTIC.PARAMETERS_GENDER, AppConfig.ANALYTIC.formatUserGender());
                    AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_INVITE, map, false); 
                    mIsNeedToRecheckInvitations = false;
                }
                break;
        }
    }

    /**
     * "Processing..." is the message handed to the PairingUtil base callback, whose onComplete
     * runs first in the override below.
     */
    TMService.ITmCallback<TMInvitation> mInviteCallback = new PairingUtil.MyTmCallback<TMInvitation>(this, "Processing...") {
        @Override
        public void onComplete(TMInvitation ret, String errorMessage) {
            super.onComplete(ret, errorMessage);
            if (ret == null) {
                new AlertDialog.Builder(PairingInviteActivity2.this)
                        .setMessage("Failed to invite. There might be some network problems or you have received a same invitation.")
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a failed invite, confirming the alert re-runs the
                                        // dispatch, which decides where the user goes next.
                                        PairingUtil.updateInvitationAndDispatchToActivity(PairingInviteActivity2.this, true, null);
                                    }
                                })
                        .setCancelable(false).show();
            } else {
                Intent intent = new Intent(PairingInviteActivity2.this,
                        PairingWaitActivity2.class);
                // The invitation is stored in a static field before the activity starts, so
                // PairingWaitActivity2 can read it once created.
                PairingWaitActivity2.mInvitation = ret;
                PairingInviteActivity2.this.startActivity(intent);
                PairingInviteActivity2.this.finish();
            }
        }
    };
}
