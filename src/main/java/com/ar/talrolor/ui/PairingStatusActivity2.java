/*
 * Shows the partner's name and round photo and offers an unpair button guarded by a yes/no dialog.
 * The button and the "unpair" extra both call TMInvitation.unpair with the same mUnpairCallback.
 * On failure the callback shows an error alert; on success it restarts the pairing flow in a
 * cleared task.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.ImageUtility;
import com.ar.Util;
import com.ar.db.TMInvitation;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

/**
 * Shows the partner and lets the user end the pairing. With the extra "unpair" set (the partner
 * has already ended it, see TimelineActivity), the local side is unpaired at once. After an unpair
 * the whole task is replaced by the pairing screens.
 */
public class PairingStatusActivity2 extends BaseActivity implements View.OnClickListener {
    private final static String TAG = PairingStatusActivity2.class.getSimpleName();

    private Button mUnpairBtn = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window is built with it.
        setTheme(R.style.Theme_Styled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.setting_pair_status);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_status2);

        // The partner may be null, e.g. after an unpair; the name and photo views then keep their
        // layout defaults.
        TMUser partner = TMUser.getCurrent().getPairedUser();
        if (partner != null) {
            ((TextView) findViewById(R.id.paired_name)).setText(partner.getNickName());
            ImageView image = (ImageView) findViewById(R.id.paired_image);
            ImageUtility.setCircleProfileImage(this, image, partner.getProfilePicture(), partner.getGender());
        }

        mUnpairBtn = (Button) findViewById(R.id.button_unpair);
        mUnpairBtn.setOnClickListener(this);

        // With the extra, unpairing starts at once, without the confirmation dialog.
        if (getIntent().getBooleanExtra("unpair", false)) {
            Util.TMLogger.LogD(TAG, "unpair on start");
            TMInvitation.unpair(mUnpairCallback);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        }
        // Returns true for every item, so no menu item goes on to the base class.
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v == mUnpairBtn) {
            TMUser partner = TMUser.getCurrent().getPairedUser();
            // With no partner, an empty name fills the prompt.
            String name = partner != null ? partner.getNickName() : "";
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.unpair_prompt, name))
                    .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            TMInvitation.unpair(mUnpairCallback);
                        }
                    })
                    .setNegativeButton(R.string.confirm_no, null)
                    .show();
        }
    }

    /**
     * Created along with the object, before onCreate, so the unpair started in onCreate already
     * has its callback.
     */
    TMService.ITmCallback<Boolean> mUnpairCallback = new PairingUtil.MyTmCallback<Boolean>(this, "Processing...") {
        @Override
        public void onComplete(Boolean ret, String errorMessage) {
            // super.onComplete runs first, whatever the outcome.
            super.onComplete(ret, errorMessage);
            // A null result counts as a failure.
            if (ret == null || !ret) {
                Util.displayErrorAlert(PairingStatusActivity2.this, "Failed to processing the unpair...", errorMessage);
            } else {
                // Nothing of the couple (timeline, settings) may stay behind the pairing screens.
                Intent intent = new Intent(PairingStatusActivity2.this, PairingDispatchActivity.class);
                // CLEAR_TASK, which needs NEW_TASK beside it, removes every activity of the task
                // before the dispatch screen starts.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // finish is still called, although CLEAR_TASK already removes this activity.
                finish();
            }
        }
    };
}
