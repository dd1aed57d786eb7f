/*
 * Lists invitations between the current user and others and lets the user send, cancel, accept,
 * reject or confirm them. onCreate and the refresh button fetch the invitations, and the result
 * replaces the adapter's list. The invite button opens a friend picker, and when the picker
 * returns, onActivityResult sends an invitation to the picked user. Each row shows buttons chosen
 * by the invitation's status and by whether the current user sent it, and each button calls the
 * matching TMInvitation method. MyTmCallback, which the comment screen also uses, shows a modal
 * progress dialog for every service call.
 */
package com.ar.belsanor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.Util;
import com.ar.db.FbFriendPickerActivity;
import com.ar.db.TMInvitation;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.ArrayList;
import java.util.List;

public class TestPairingActivity extends Activity implements View.OnClickListener {
	static final String TAG = TestPairingActivity.class.getSimpleName();

	/**
	 * Request code passed to the friend picker and matched in onActivityResult, so that the
	 * picker's result can be told apart from others.
	 */
	private final int REQUEST_CODE_FB_FRIEND_PICKER = 2;

	ListView mInvitationsListView = null;
	Button mInviteBtn = null;
	Button mRefreshBtn = null;

	// all invitations, including few inviters invite you or you invite few
    // the invitation status could be waiting, rejected, accepted
    MyAdapter mInvListViewAdapter = null;
    /**
     * Empty list handed to the adapter at first; after the first successful fetch the adapter
     * holds the fetched list instead, so later changes here no longer reach the screen.
     */
    List<TMInvitation> mAllInvitations = new ArrayList<TMInvitation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_paring);

		mInvitationsListView = (ListView) findViewById(R.id.listview_allinvitations);
        mInvListViewAdapter = new MyAdapter(mAllInvitations, this);
		mInvitationsListView.setAdapter(mInvListViewAdapter);
		
        mInviteBtn = (Button) findViewById(R.id.button_invite);
        mInviteBtn.setOnClickListener(this);
        
        mRefreshBtn = (Button) findViewById(R.id.button_refresh);
        mRefreshBtn.setOnClickListener(this);

        // Fetches at start so the list fills without pressing refresh; the result arrives in
        // mGetInvitationsCallback.
        TMInvitation.getInvitations(mGetInvitationsCallback);
	}

	@Override
	public void onClick(View v) {
		// The buttons are told apart by identity, since this activity is the single listener for
		// both.
		if (v == mInviteBtn) {
			TMInvitation.startFriendPickerActivity(this,
					FbFriendPickerActivity.FRIEND_PICKER,
					REQUEST_CODE_FB_FRIEND_PICKER);
        } else if (v == mRefreshBtn) {
            TMInvitation.getInvitations(mGetInvitationsCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Util.TMLogger.LogD(TAG, String.format(
				"requestCode %d, resultCode %d, Intent data", requestCode,
				resultCode));
		// Matches the picker's request code and invites whoever TMInvitation.getPickedUser
		// returns; the outcome arrives in mInviteCallback.
		switch (requestCode) {
		case REQUEST_CODE_FB_FRIEND_PICKER:
			Util.TMLogger.LogD(TAG, "Fb friend picker done");
			TMInvitation.invite(TMInvitation.getPickedUser(), mInviteCallback);
		}
	}

	// Shows a progress dialog while a service call is running
	static class MyTmCallback<T> implements TMService.ITmCallback<T> {
		/**
		 * One dialog per callback instance: onPreExecute creates it and onComplete dismisses it,
		 * so onComplete needs onPreExecute to have run first on the same instance, and each
		 * instance serves one call at a time.
		 */
		ProgressDialog dialog = null;
		Context mContext;
		String mDialogMessage;

		MyTmCallback(Context context, String dialogMessage) {
			mContext = context;
			mDialogMessage = dialogMessage;
		}

		@Override
		public void onPreExecute() {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(mDialogMessage);
			// Not cancelable, so the user cannot dismiss the dialog and act on the screen before
			// the call completes.
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public void onProgress(Long progress) {
		}

		@Override
		public void onComplete(T ret, String errorMessage) {
			// Subclasses call super first, so the dialog closes before any error alert appears.
			dialog.dismiss();
		}
	}

	TMService.ITmCallback<TMInvitation> mInviteCallback = new MyTmCallback<TMInvitation>(this, "Make an Iinviting...") {
        @Override
        public void onComplete(TMInvitation ret, String errorMessage) {
            super.onComplete(ret, errorMessage);
            // A null result means the invite failed; on success nothing is reloaded, so the new
            // invitation shows only after a refresh.
            if (ret == null) {
                Util.displayErrorAlert(TestPairingActivity.this, "Error to make the invitation", errorMessage);
            }
        }
    };

	TMService.ITmCallback<List<TMInvitation>> mGetInvitationsCallback = new MyTmCallback<List<TMInvitation>>(this, "Get the invitations on server..") {
		@Override
		public void onComplete(List<TMInvitation> ret, String errorMessage) {
			super.onComplete(ret, errorMessage);
            if (ret == null) {
                Util.displayErrorAlert(TestPairingActivity.this, "Error to get invitations", errorMessage);
            } else {
                // Replaces the adapter's list reference instead of copying it, and
                // notifyDataSetChanged makes the ListView redraw with the new count.
                mInvListViewAdapter.setData(ret);
                mInvListViewAdapter.notifyDataSetChanged();
            }
		}
	};

    /**
     * Binds each invitation to a row; getCount follows whichever list setData last supplied.
     */
    private class MyAdapter extends BaseAdapter {
        private List<TMInvitation> mInvitations;
        private LayoutInflater mInflater;
        private Context mContext;

        public void setData(List<TMInvitation> data) {
            mInvitations = data;
        }

        MyAdapter(List<TMInvitation> data, Context context) {
            mInvitations = data;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Throws if the list is null, so setData must get a non-null list; the fetch callback
            // passes it only non-null results.
            return mInvitations.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // General ListView optimization code.
            if (convertView == null) {
                // A row is inflated and its views are looked up only once; the holder is stored as
                // the view's tag, so recycled rows skip the lookups.
                holder = new ViewHolder();

                convertView = mInflater.inflate(R.layout.test_invitation_item, null);
                holder.profile_pic = (ImageView) convertView.findViewById(R.id.imageview_user_pic);
                holder.name = (TextView) convertView.findViewById(R.id.textview_user);
                holder.status = (TextView) convertView.findViewById(R.id.textview_status);
                holder.acceptBtn = (Button) convertView.findViewById(R.id.button_invitation_accept);
                holder.rejectBtn = (Button) convertView.findViewById(R.id.button_invitation_reject);
                holder.cancelBtn = (Button) convertView.findViewById(R.id.button_invitation_cancel);
                holder.confirmBtn = (Button) convertView.findViewById(R.id.button_invitation_confirm);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final TMInvitation inv = mInvitations.get(position);
            TMUser from = inv.getFrom();
            TMUser to = inv.getTo();

            // User name
            if (from.isMe()) {
                // Rows sent by the current user name the recipient as "TO: name"; rows received
                // name the sender as "FR: name".
                holder.name.setText(String.format("TO: %s", to.getName()));
            } else {
                holder.name.setText(String.format("FR: %s", from.getName()));
            }

            // Buttons
            holder.confirmBtn.setVisibility(View.GONE);
            // All buttons start hidden because a recycled row keeps the visibility set for the
            // invitation it showed before; the switch then reveals only the ones this status
            // allows.
            holder.cancelBtn.setVisibility(View.GONE);
            holder.acceptBtn.setVisibility(View.GONE);
            holder.rejectBtn.setVisibility(View.GONE);

            // While waiting (0), the sender may cancel and the recipient may accept or reject.
            // Once accepted (2), only the sender may confirm. Any other value hides all buttons
            // and clears the status text.
            switch (inv.getStatus()) {
                case TMInvitation.STATUS_WAITING: // waiting
                    holder.status.setText("waiting");
                    if (from.isMe()) {
                        holder.cancelBtn.setVisibility(View.VISIBLE);
                    } else {
                        holder.acceptBtn.setVisibility(View.VISIBLE);
                        holder.rejectBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                case TMInvitation.STATUS_REJECTED: // rejected
                    holder.status.setText("rejected");
                    holder.confirmBtn.setVisibility(View.GONE);
                    holder.cancelBtn.setVisibility(View.GONE);
                    holder.acceptBtn.setVisibility(View.GONE);
                    holder.rejectBtn.setVisibility(View.GONE);
                    break;
                case TMInvitation.STATUS_ACCEPTED: // accepted
                    holder.status.setText("accepted");
                    if (from.isMe()) {
                        holder.confirmBtn.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    holder.status.setText("");
                    break;
            }

            // Listeners are set again on every bind so they capture this row's invitation;
            // otherwise a recycled row would act on the invitation it showed earlier.
            holder.cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inv.cancel(mCancelCallback);
                }
            });
            holder.confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inv.confirm(mConfirmCallback);
                }
            });
            holder.acceptBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inv.accept(mAcceptCallback);
                }
            });
            holder.rejectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    inv.reject(mRejectCallback);
                }
            });
            return convertView;
        }

        /**
         * A null or false result counts as failure and shows an alert; success does not reload, so
         * the row keeps its old status until refresh is pressed. The confirm, accept and reject
         * callbacks below follow the same rule.
         */
        TMService.ITmCallback<Boolean> mCancelCallback = new MyTmCallback<Boolean>(TestPairingActivity.this, "Cancel an invitation...") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                if (ret == null || !ret) {
                    Util.displayErrorAlert(TestPairingActivity.this, "Error to cancel the invitation", errorMessage);
                }
            }
        };

        TMService.ITmCallback<Boolean> mConfirmCallback = new MyTmCallback<Boolean>(TestPairingActivity.this, "Confirm an invitation...") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                if (ret == null || !ret) {
                    Util.displayErrorAlert(TestPairingActivity.this, "Error to confirm the invitation", errorMessage);
                }
            }
        };

        TMService.ITmCallback<Boolean> mAcceptCallback = new MyTmCallback<Boolean>(TestPairingActivity.this, "Accept an invitation...") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                if (ret == null || !ret) {
                    Util.displayErrorAlert(TestPairingActivity.this, "Error to accept the invitation", errorMessage);
                }
            }
        };

        TMService.ITmCallback<Boolean> mRejectCallback = new MyTmCallback<Boolean>(TestPairingActivity.this, "Reject an invitation...") {
            @Override
            public void onComplete(Boolean ret, String errorMessage) {
                super.onComplete(ret, errorMessage);
                if (ret == null || !ret) {
                    Util.displayErrorAlert(TestPairingActivity.this, "Error to reject the invitation", errorMessage);
                }
            }
        };

        /**
         * Holds the child views found for one inflated row, kept as that row's tag.
         */
        class ViewHolder {
            public ImageView profile_pic;
            public TextView name;
            public TextView status;
            public Button acceptBtn;
            public Button rejectBtn;
            public Button cancelBtn;
            public Button confirmBtn;
        }
    }

}
