/*
 * Sets a title-less theme, then on creation passes itself to
 * PairingUtil.updateInvitationAndDispatchToActivity with true and null, with no layout of its own.
 */
package com.ar.talrolor.ui;

import android.os.Bundle;
import android.view.Window;

import com.galrono.R;

public class PairingDispatchActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.Theme_Sherlock_NoActionBar);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        PairingUtil.updateInvitationAndDispatchToActivity(this, true, null);
    }

}
