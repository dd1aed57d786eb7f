/*
 * Runs an alert dialog that asks for a password twice and hands it to a listener only when both
 * entries match exactly and have at least PW_LENGTH characters. Builder collects title, message,
 * cancelable flag and listener. createDialog then inflates the password layout and adds OK and
 * Cancel buttons with null listeners. onCreate looks up the fields. show wires text watchers and
 * replaces both buttons' click handlers, so a failed check leaves the dialog open with an error
 * instead of closing it.
 */
package com.ar.talrolor.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galrono.R;

/**
 * Dialog asking for a password and its confirmation.
 */

public class PasswordDialog extends AlertDialog {

    private TextView mTitleView = null;
    private TextView mMessageView = null;
    private TextView mErrorView = null;

    private EditText mPwEditText = null;
    private EditText mConfirmPwEditText = null;

    /**
     * Of this instance's parameters only mListener is read; title, message and cancelable go
     * straight to the AlertDialog setters in createDialog.
     */
    private Parameters mParam = new Parameters();
    private final int PW_LENGTH = 8;

    public interface PasswordListener {
        void onCanceled();

        void onFinished(String pw);
    }

    /**
     * Internal storage for the dialog data.
     */
    static private class Parameters {
        private String mTitle = null;
        private String mMessageText = null;
        private boolean mCancelable = true;
        private PasswordListener mListener = null;
    }

    /**
     * Class for creating dialog object
     */
    public static class Builder {
        private Parameters params = new Parameters();
        private Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Set dialog's message
         */
        public Builder setMessage(String msg) {
            params.mMessageText = msg;
            return this;
        }

        /**
         * Set dialog's title
         */
        public Builder setTitle(String title) {
            params.mTitle = title;
            return this;
        }


        /**
         * Make cancelable or not
         */
        public Builder setCancelable(boolean cancel)
        {
            params.mCancelable = cancel;
            return this;
        }

        public Builder setListener(PasswordListener listener) {
            params.mListener = listener;
            return this;
        }

        /**
         * Create dialog object from parameters.
         */
        public PasswordDialog createDialog() {
            PasswordDialog dlg = new PasswordDialog(activity);
            dlg.setTitle(params.mTitle);
            dlg.setMessage(params.mMessageText);
            dlg.setCancelable(params.mCancelable);
            dlg.setListener(params.mListener);
            dlg.setView(activity.getLayoutInflater().inflate(R.layout.dialog_password, null));
            // Null listeners still make AlertDialog create the buttons; show replaces their click
            // handling afterwards.
            dlg.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.password_ok), (DialogInterface.OnClickListener) null);
            dlg.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.password_cancel), (DialogInterface.OnClickListener) null);
            return dlg;
        }
    }

    public PasswordDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate runs from the first super.show, so these views are assigned before show wires
        // listeners to them.
        mPwEditText = (EditText) findViewById(R.id.password_edittext);
        mConfirmPwEditText = (EditText) findViewById(R.id.confirm_password_edittext);
        mErrorView = (TextView) findViewById(R.id.pw_checking_result);
        // The back key or a touch outside cancels too, and the listener hears of it.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mParam.mListener != null) mParam.mListener.onCanceled();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        mPwEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Editing either field hides the last error message.
                if (mErrorView != null) mErrorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        mConfirmPwEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mErrorView != null) mErrorView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Setting the listener on the Button itself bypasses AlertDialog's dismiss-after-click, so
        // the dialog stays open when verification fails.
        Button posBtn = getButton(AlertDialog.BUTTON_POSITIVE);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "abcdefgh" typed twice passes; "abcdefg" twice fails on length; "abcdefgh" and
                // "abcdefgH" fail on the case-sensitive comparison.
                boolean pwVerified = verifyPassword(mPwEditText.getText().toString(), mConfirmPwEditText.getText().toString());
                if (pwVerified) {
                    // The listener gets the password before the dialog is dismissed.
                    if (mParam.mListener != null)
                        mParam.mListener.onFinished(mPwEditText.getText().toString());
                    PasswordDialog.this.dismiss();
                } else {
                    if (mErrorView != null) {
                        mErrorView.setText(getContext().getString(R.string.password_invalid));
                        mErrorView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        Button negBtn = getButton(AlertDialog.BUTTON_NEGATIVE);
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing does not fire the cancel listener set in onCreate, so the Cancel
                // button reports onCanceled itself, once.
                if (mParam.mListener != null) mParam.mListener.onCanceled();
                PasswordDialog.this.dismiss();
            }
        });
    }

    private boolean verifyPassword(String pw1, String pw2) {
        // compareTo returning 0 means the two strings are identical character for character.
        if (pw1 != null && pw2 != null &&
                pw1.length() >= PW_LENGTH && pw2.length() >= PW_LENGTH && pw1.compareTo(pw2) == 0)
            return true;
        return false;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /***
     * Set dialog listener.
     */
    public void setListener(PasswordListener listener) {
        mParam.mListener = listener;
    }
}
