/*
 * Routes the signed-in user to the right pairing screen. An already paired user goes straight to
 * the timeline; anyone else waits behind a progress dialog while TMInvitation.getInvitations reads
 * their invitations. pickInvitation ranks that list, and dispatch starts the chosen screen. The
 * chosen invitation reaches PairingWaitActivity2 through its static mInvitation field, written
 * just before the activity starts, so that field is state shared with the wait screen. A failed
 * query offers a retry that runs the whole path again.
 */
package com.ar.talrolor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.ar.Util;
import com.ar.db.TMInvitation;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.List;

/**
 * Decides which pairing screen the current user belongs on, and holds the progress-dialog callback
 * that the pairing and anniversary screens share.
 */
public class PairingUtil {
    static final String TAG = PairingUtil.class.getSimpleName();

    /**
     * Reads the current user's invitations from the server and starts the screen they call for:
     * <ul>
     * <li>already paired: TimelineActivity (no server call);</li>
     * <li>an invitation I sent that the other side accepted: PairingWaitActivity2, to confirm;</li>
     * <li>a waiting invitation sent to me: PairingWaitActivity2, to accept or reject;</li>
     * <li>a waiting invitation I sent: PairingWaitActivity2, to wait or cancel;</li>
     * <li>none of these: PairingInviteActivity2.</li>
     * </ul>
     * Rejected, canceled and broken-up invitations are history and are skipped. When the caller
     * already is PairingInviteActivity2 and that is the answer, it is left as it is.
     *
     * @param finishActivity  finish the calling activity once the next screen is started
     * @param progressMessage message of the progress dialog shown during the query; null for the
     *                        default loading text
     */
    public static void updateInvitationAndDispatchToActivity(final Activity activity,
            final boolean finishActivity, String progressMessage) {
        TMUser me = TMUser.getCurrent();
        // A null current user is not treated as paired, so it falls through to the server query.
        if (me != null && me.getPairedUser() != null) {
            dispatch(activity, TimelineActivity.class, null, finishActivity);
            return;
        }

        String message = progressMessage != null ? progressMessage
                : activity.getString(R.string.progress_loading);
        TMInvitation.getInvitations(new MyTmCallback<List<TMInvitation>>(activity, message) {
            @Override
            public void onComplete(List<TMInvitation> ret, String errorMessage) {
                // super.onComplete comes first so the progress dialog is closed before an error
                // dialog opens or another screen starts.
                super.onComplete(ret, errorMessage);
                // If the activity was finishing while the query ran, nothing is shown on it and
                // nothing new is started from it.
                if (activity.isFinishing()) {
                    return;
                }
                // The query failed: OK asks again, Cancel stays (or leaves the blank dispatcher).
                if (ret == null) {
                    new AlertDialog.Builder(activity)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The retry passes null, so it shows the default loading text
                                    // even if the first call had its own message; each press runs
                                    // a fresh query.
                                    updateInvitationAndDispatchToActivity(activity, finishActivity, null);
                                }
                            })
                            .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // PairingDispatchActivity shows nothing of its own.
                                    if (activity instanceof PairingDispatchActivity) {
                                        activity.finish();
                                    }
                                }
                            })
                            .setCancelable(false)
                            .show();
                    return;
                }

                TMInvitation inv = pickInvitation(ret);
                // Any chosen invitation, of whatever kind, goes to the wait screen; only an empty
                // choice leads to the invite screen.
                dispatch(activity, inv != null ? PairingWaitActivity2.class : PairingInviteActivity2.class,
                        inv, finishActivity);
            }
        });
    }

    /**
     * The invitation that needs the current user, or null: first one of mine that was accepted
     * (to confirm), then a waiting one sent to me (to answer), then a waiting one of mine.
     */
    private static TMInvitation pickInvitation(List<TMInvitation> invitations) {
        // One slot per kind of invitation; each slot keeps the first match in list order.
        TMInvitation toConfirm = null;
        TMInvitation toAnswer = null;
        TMInvitation sent = null;

        for (TMInvitation inv : invitations) {
            boolean fromMe = inv.getFrom().isMe();
            int status = inv.getStatus();
            if (fromMe && status == TMInvitation.STATUS_ACCEPTED) {
                if (toConfirm == null) toConfirm = inv;
            } else if (!fromMe && status == TMInvitation.STATUS_WAITING) {
                if (toAnswer == null) toAnswer = inv;
            } else if (fromMe && status == TMInvitation.STATUS_WAITING) {
                if (sent == null) sent = inv;
            }
        }

        // Priority: accepted by the other side, then waiting for my answer, then waiting for
        // theirs; null when no slot was filled.
        return toConfirm != null ? toConfirm : (toAnswer != null ? toAnswer : sent);
    }

    /**
     * Starts target from activity, handing over the invitation if there is one, and finishes the
     * caller when asked.
     */
    private static void dispatch(Activity activity, Class<?> target, TMInvitation invitation,
            boolean finishActivity) {
        Util.TMLogger.LogD(TAG, String.format("dispatch %s to %s",
                activity.getClass().getSimpleName(), target.getSimpleName()));
        // Only a screen dispatching to its own class with no invitation stays, and then it is not
        // finished even when finishActivity is true. PairingWaitActivity2 always has an invitation
        // here, so it gets a fresh instance showing the new one.
        if (invitation == null && target == activity.getClass()) {
            return;
        }
        // The wait screen takes its invitation from a static field, as PairingInviteActivity2 sets it.
        if (invitation != null) {
            // Written before startActivity so the new screen's onCreate can read it; with no
            // invitation the field keeps its old value.
            PairingWaitActivity2.mInvitation = invitation;
        }
        activity.startActivity(new Intent(activity, target));
        if (finishActivity) {
            // Finished only after the next screen is started, so the task is never left without an
            // activity.
            activity.finish();
        }
    }

    /**
     * The timeline's progress-dialog callback, under the name the pairing and anniversary screens
     * use: a non-cancelable dialog with the message shows until onComplete.
     */
    public static class MyTmCallback<T> extends TimelineActivity.MyTmCallback<T> {
        /**
         * Adds no behaviour; the dialog and its closing come from the timeline's callback.
         */
        public MyTmCallback(Context context, String dialogMessage) {
            super(context, dialogMessage);
        }
    }
}
