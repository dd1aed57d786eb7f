/*
 * Models a pairing invitation between the current user and one other user, and runs each server
 * step of its lifecycle on background tasks. Static entry points open a friend picker, send an
 * invitation, load every invitation the current user sent or received, or unpair; instance methods
 * accept, reject, cancel or confirm a loaded invitation after checking its status and its sender.
 * Each operation builds a TMServerAsyncTask on TMService.sServerCommandExecutor2 and reports
 * through the caller's ITmCallback: onPreExecute first, onComplete last. Tasks that call cloud
 * functions block their worker on a Syncher until the reply arrives or 60 seconds pass. Status
 * comes from the server's status_list through getInvitationStatus, and accept, confirm and unpair
 * update the current TMUser's couple data.
 */
package com.ar.db;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ar.Util;
import com.ar.Util.Syncher;
import com.ar.Util.TMLogger;
import com.ar.db.TMService.AsyncTaskResult;
import com.ar.db.TMService.ITmCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.galrono.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class TMInvitation {
	private static final String TAG = TMInvitation.class.getSimpleName();

	/**
	 * Status codes are stored as integers in an invitation's status_list, and the accepted and
	 * breakup codes are also written to a pair row's status; STATUS_UNKNOWN is only produced
	 * locally, when the list is null or empty.
	 */
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_WAITING = 0;
	public static final int STATUS_REJECTED = 1;
	public static final int STATUS_ACCEPTED = 2;
	public static final int STATUS_BREAKUP = 3;
	public static final int STATUS_CANCELED = 4;

	/**
	 * Launches FbFriendPickerActivity for a result; after it returns, getPickedUser reads the
	 * choice from the picker's static list, so that call must follow this one.
	 */
	public static void startFriendPickerActivity(Activity activity, Uri data,
			int requestCode) {
		Bundle args = new Bundle();
		// Turns off multi-select, so the picker is expected to leave at most one user in its list.
		args.putBoolean("com.facebook.widget.FriendPickerFragment.MultiSelect", false);
		Intent i = new Intent();
		i.setData(data);
		i.putExtras(args);
		i.setClass(activity, FbFriendPickerActivity.class);
		activity.startActivityForResult(i, requestCode);
	}

	/**
	 * Returns null unless the picker's list holds exactly one user; an empty list or two or more
	 * picks both give null.
	 */
	public static TMUser getPickedUser() {
		TMUser user = null;

		if (FbFriendPickerActivity.sListFbPickedUser != null
				&& FbFriendPickerActivity.sListFbPickedUser.size() == 1) {
			user = new TMUser(FbFriendPickerActivity.sListFbPickedUser.get(0));
		}

		return user;
	}

	/**
	 * The callback receives the created invitation, or null together with an error message.
	 */
	static public void invite(TMUser anotherUser,
			TMService.ITmCallback<TMInvitation> completeCallback) {
		InviteAsyncTask task = new InviteAsyncTask(
				TMService.sServerCommandExecutor2, completeCallback);
		task.execute(anotherUser);
	}

	static public void unpair(TMService.ITmCallback<Boolean> completeCallback) {
		UnpairAsyncTask unpairAsyncTask = new UnpairAsyncTask(
				TMService.sServerCommandExecutor2, completeCallback);
		unpairAsyncTask.execute(new Void[0]);

	}

	/**
	 * The callback receives the list of invitations, which is null when any server step fails.
	 */
	static public void getInvitations(
			TMService.ITmCallback<List<TMInvitation>> completeCallback) {
		GetInvitations task = new GetInvitations(
				TMService.sServerCommandExecutor2, completeCallback);
		task.execute(new Void[0]);
	}

	/**
	 * Instances are only built through convert2Invitation from server rows.
	 */
	protected TMInvitation() {
	}

	/**
	 * Server object id of the invitation row; reject and accept send it to cloud functions, and
	 * cancel and confirm use it to address the row directly.
	 */
	protected String mId = "";
	protected TMUser mFrom = null;
	protected TMUser mTo = null;
	/**
	 * Starts as waiting, but convert2Invitation always overwrites it with the value derived from
	 * status_list.
	 */
	protected int mStatus = STATUS_WAITING;

	/**
	 * Returns false right away when the invitation is not waiting or was sent by the current user
	 * (compared by mId), and the callback is then never called; true only means the task started,
	 * and the real outcome arrives through onComplete.
	 */
	public boolean accept(TMService.ITmCallback<Boolean> completeCallback) {
		boolean succeed = true;

		if (mStatus != STATUS_WAITING) {
			TMLogger.LogW(TAG,
					"Error: Only invitations that is in waiting status can be accepted");
			succeed = false;
		} else if (mFrom.mId.compareTo(TMUser.getCurrent().mId) == 0) {
			{
				TMLogger.LogW(TAG,
						"Error: You can not accept yourself invitation.");
				succeed = false;
			}
		} else {
			AcceptAsyncTask task = new AcceptAsyncTask(
					TMService.sServerCommandExecutor2, completeCallback);
			task.execute(new Void[0]);
		}

		return succeed;
	}

	/**
	 * Same checks as accept: only a waiting invitation that someone else sent can be rejected;
	 * false means no task ran and the callback is not called.
	 */
	public boolean reject(TMService.ITmCallback<Boolean> completeCallback) {
		boolean succeed = true;

		if (mStatus != STATUS_WAITING) {
			TMLogger.LogW(TAG,
					"Error: Only invitations that is in waiting status can be rejected");
			succeed = false;
		} else if (mFrom.mId.compareTo(TMUser.getCurrent().mId) == 0) {
			TMLogger.LogW(TAG,
					"Error: You can only reject the invitation that was created by others.");
			succeed = false;
		} else {
			RejectAsyncTask rejectAsyncTask = new RejectAsyncTask(
					TMService.sServerCommandExecutor2, completeCallback);
			rejectAsyncTask.execute(new Void[0]);
		}

		return succeed;
	}

	/**
	 * The reverse sender check from reject: only the sender may cancel, and only while the
	 * invitation is still waiting.
	 */
	public boolean cancel(TMService.ITmCallback<Boolean> completeCallback) {
		boolean succeed = true;

		if (mStatus != STATUS_WAITING) {
			TMLogger.LogW(TAG,
					"Error: Only invitations that is in waiting status can be canceled");
			succeed = false;
		} else if (mFrom.mId.compareTo(TMUser.getCurrent().mId) != 0) {
			TMLogger.LogW(TAG,
					"Error: You can only cancel the invitation that was created by you.");
			succeed = false;
		} else {
			CancelAsyncTask cancelAsyncTask = new CancelAsyncTask(
					TMService.sServerCommandExecutor2, completeCallback);
			cancelAsyncTask.execute(new Void[0]);
		}

		return succeed;
	}

	/**
	 * Only the sender may confirm, and only after the other side has accepted; this finishes
	 * pairing on the sender's side.
	 */
	public boolean confirm(TMService.ITmCallback<Boolean> completeCallback) {
		boolean succeed = true;

		if (mStatus != STATUS_ACCEPTED) {
			TMLogger.LogW(TAG,
					"Error: Only invitations that is in ACCEPTED status can be confirmed");
			succeed = false;
		} else if (mFrom.mId.compareTo(TMUser.getCurrent().mId) != 0) {
			TMLogger.LogW(TAG,
					"Error: You can only confirm the invitation that was created by you.");
			succeed = false;
		} else {
			ConfirmAsyncTask confirmAsyncTask = new ConfirmAsyncTask(
					TMService.sServerCommandExecutor2, completeCallback);
			confirmAsyncTask.execute(new Void[0]);
		}

		return succeed;
	}

	public int getStatus() {
		return this.mStatus;
	}

	public TMUser getFrom() {
		return this.mFrom;
	}

	public TMUser getTo() {
		return this.mTo;
	}

	// The first response (rejected, accepted or canceled) decides the status;
	// an accepted invitation may later turn into a breakup.
	static int getInvitationStatus(List<Object> status_list) {
		// Null or empty input gives STATUS_UNKNOWN; a list holding only waiting entries stays
		// STATUS_WAITING. Every entry must be an Integer, or the cast fails.
		int status = STATUS_UNKNOWN;

		if (status_list != null && status_list.size() != 0) {
			status = STATUS_WAITING;

			// i lives outside the first loop so that the breakup scan resumes at the accepted
			// entry. Breakup entries before the deciding response are ignored. Example [0, 2, 3]:
			// the first loop stops at index 1 with accepted, and the second loop finds 3 and gives
			// breakup. Example [0, 1, 2]: rejected comes first and wins.
			int i = 0;

			for (; i < status_list.size(); ++i) {
				int s = (Integer) status_list.get(i);
				if (s == STATUS_REJECTED || s == STATUS_ACCEPTED
						|| s == STATUS_CANCELED) {
					status = s;
					break;
				}
			}

			if (status == STATUS_ACCEPTED) {
				for (; i < status_list.size(); ++i) {
					int s = (Integer) status_list.get(i);
					if (s == STATUS_BREAKUP) {
						status = s;
					}
				}
			}
		}

		return status;
	}

	/**
	 * Copies the sender and receiver columns into two new TMUser objects. A missing gender column
	 * keeps TMUser's default gender.
	 */
	private static TMInvitation convert2Invitation(ParseObject inv_obj) {
		TMUser me = TMUser.getCurrent();
		TMInvitation inv = new TMInvitation();
		inv.mId = inv_obj.getObjectId();

		inv.mStatus = getInvitationStatus(inv_obj.getList("status_list"));

		TMUser from = new TMUser();
		from.mId = inv_obj.getString("from_user_id");
		from.mFbId = inv_obj.getString("from_Fb_Id");
		from.mName = inv_obj.getString("from_fb_name");
		from.mGender = inv_obj.containsKey("from_user_gender") ? inv_obj
				.getInt("from_user_gender") : from.mGender;
		inv.mFrom = from;

		TMUser to = new TMUser();
		to.mId = inv_obj.getString("to_user_id");
		to.mFbId = inv_obj.getString("to_Fb_Id");
		to.mName = inv_obj.getString("to_fb_name");
		to.mGender = inv_obj.containsKey("to_user_gender") ? inv_obj
				.getInt("to_user_gender") : to.mGender;
		inv.mTo = to;

		// Sides are matched by Facebook id; when the sender's id differs from the current user's,
		// the receiver is marked as me without a second check.
		if (from.mFbId.compareTo(me.mFbId) == 0) {
			from.isMe = true;
		} else {
			to.isMe = true;
		}

		return inv;
	}

	/**
	 * An inner class that reads the outer invitation's mId, mFrom and mTo; mCallback must be
	 * non-null, since every hook calls it without a check.
	 */
	private class ConfirmAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<Boolean> mCallback = null;

		ConfirmAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "Confirm: Going to confirm an accepted invitation");
			TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			TMUser user1 = null;
			TMUser user2 = null;

			List<ParseObject> pairObjs = null;

			// Puts the user with the smaller mId in the user1 slot, the same order AcceptAsyncTask
			// uses when it sends the pair. For ids "a1" and "b2", user1 is "a1", so the query hits
			// the row the accept step wrote.
			if (mFrom.mId.compareTo(mTo.mId) < 0) {
				user1 = mFrom;
				user2 = mTo;
			} else {
				user1 = mTo;
				user2 = mFrom;
			}

			ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					TMDataSchema.PAIR_TABLE_NAME);
			query.whereEqualTo("user1_id", user1.getId());
			query.whereEqualTo("user2_id", user2.getId());
			// Matches only pairs still in accepted status, so a pair that has broken up is not
			// confirmed again.
			query.whereEqualTo("status", STATUS_ACCEPTED);

			try {
				pairObjs = query.find();
				// An empty result is made an error so that pairObjs.get(0) below is only reached
				// when at least one row exists.
				if (pairObjs == null || pairObjs.size() == 0) {
					result.setErrorMessage("Cant not find pair information");
				}
			} catch (ParseException e) {
				TMLogger.LogD(TAG, e.toString());
				result.setErrorMessage(e.toString());
			}
			TMLogger.LogD(TAG, "get the pair info end");

			if (result.isSucceed()) {
				ParseObject pairObj = pairObjs.get(0);
				TMUser me = TMUser.getCurrent();

				// Writes the current user's profile into whichever slot holds them, leaving the
				// partner's slot unchanged.
				if (user1.isMe()) {
					pairObj.put("user1_gender", me.mGender);
					pairObj.put("user1_id", me.mId);
					pairObj.put("user1_fbid", me.mFbId);
					pairObj.put("user1_name", me.mName);
					pairObj.put("user1_nickname", me.mName);
				} else {
					pairObj.put("user2_gender", me.mGender);
					pairObj.put("user2_id", me.mId);
					pairObj.put("user2_fbid", me.mFbId);
					pairObj.put("user2_name", me.mName);
					pairObj.put("user2_nickname", me.mName);
				}
				// Builds a pointer to the invitation from its id without fetching it.
				ParseObject invObj = ParseObject.createWithoutData(
						TMDataSchema.INVITATION_TABLE_NAME, mId);

				ParseUser user = ParseUser.getCurrentUser();
				user.put("inv_obj", invObj);
				user.put("pair_obj", pairObj);
				// Confirm only runs for the sender, so mTo is the partner here.
				user.put("pairedUser", mTo.mId);

				try {
					user.save();
				} catch (ParseException e) {
					TMLogger.LogD(TAG, e.toString());
					result.setErrorMessage(e.toString());
				}
				TMLogger.LogD(TAG, "Update the user data end");

				// Refreshes the local current user from the pair row only after the user save
				// succeeds.
				if (result.isSucceed()) TMUser.updateCurrent(TMUser.getFromServerData(
						TMUser.getCurrent().mId, pairObjs.get(0)));
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback.onComplete(result.isSucceed(),
					result.getErrorMessage());
		}
	}

	private class CancelAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<Boolean> mCallback = null;

		CancelAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		/**
		 * Cancels by appending a response rather than deleting the row, so the server list keeps
		 * every earlier entry.
		 */
		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "Cancel: Going to delete an invitation");
			TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			ParseObject inv_obj = ParseObject.createWithoutData(
					TMDataSchema.INVITATION_TABLE_NAME, mId);
			inv_obj.add("status_list", STATUS_CANCELED);

			try {
				inv_obj.save();

				// The first response in the list wins, so an accept or reject appended before this
				// cancel makes the status differ from canceled. Example: [0, 2] plus 4 gives [0,
				// 2, 4], which reads as accepted and is reported as a failed cancel.
				int status = getInvitationStatus(inv_obj.getList("status_list"));

				if (status != STATUS_CANCELED) {
					result.setErrorMessage("Failed to cancel since it already has the response.");
				}
			} catch (ParseException e) {
				TMLogger.LogD(TAG, e.toString());
				result.setErrorMessage(e.toString());
			}
			TMLogger.LogD(TAG, "delete from server end");

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback.onComplete(result.isSucceed(),
					result.getErrorMessage());
		}
	}

	private class RejectAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<Boolean> mCallback = null;
		/**
		 * Lets the worker thread wait for the cloud function's asynchronous reply.
		 */
		Syncher sync = new Syncher();

		RejectAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "Reject: going to reject an invitation");
			final TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			HashMap<String, Object> params2 = new HashMap<String, Object>();
			// The cloud function gets the invitation id plus the sender's and receiver's
			// identities.
			params2.put("invitation_id", mId);

			params2.put("from_user_id", mFrom.getId());
			params2.put("from_Fb_Id", mFrom.getFbId());
			params2.put("from_fb_name", mFrom.getName());

			params2.put("to_Fb_Id", mTo.getFbId());
			params2.put("to_fb_name", mTo.getName());

			ParseCloud.callFunctionInBackground("reject", params2,
					new FunctionCallback<String>() {

						@Override
						public void done(String ret, ParseException e) {
							if (e != null) {
								TMLogger.LogD(TAG, e.toString());
								result.setErrorMessage(String.format(
										"Failed to make a new invitaoin on server: %s",
										e.toString()));
							}

							// Signals on both success and error so the wait below ends as soon as
							// any reply arrives.
							sync.setReadyAndnotify();
						}
					});

			// Waits up to 60 * 1000 = 60000 ms; on timeout, the localized request_timeout string
			// becomes the error.
			if (!sync.waitForReady(60 * 1000)) {
				TMLogger.LogW(TAG, "request timeout");
				result.setErrorMessage(TMService.sApplicationContext
						.getString(R.string.request_timeout));
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback.onComplete(result.isSucceed(),
					result.getErrorMessage());
		}

	}

	private class AcceptAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<Boolean> mCallback = null;
		/**
		 * Set by the cloud callback on success and read after the wait to refresh the current
		 * user.
		 */
		ParseObject mPairObject = null;
		Syncher sync = new Syncher();

		AcceptAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "Accept: going to accept an invitaion");
			final TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			TMUser me = TMUser.getCurrent();

			HashMap<String, Object> params2 = new HashMap<String, Object>();
			params2.put("invitation_id", mId);

			TMUser user1 = null;
			TMUser user2 = null;
			// Same ordering as ConfirmAsyncTask: the smaller mId goes in the user1 slot, and each
			// gender goes with its user. Example: sender "k" and me "m" give user1 = sender and
			// user2 = me.
			if (mFrom.mId.compareTo(me.mId) < 0) {
				user1 = mFrom;
				user2 = me;

				params2.put("user2_gender", me.mGender);
				params2.put("user1_gender", mFrom.getGender());
			} else {
				user1 = me;
				user2 = mFrom;

				params2.put("user1_gender", me.mGender);
				params2.put("user2_gender", mFrom.getGender());
			}
			params2.put("user1_id", user1.mId);
			params2.put("user1_fbid", user1.mFbId);
			params2.put("user1_name", user1.mName);
			// The nickname starts out as the name on each side.
			params2.put("user1_nickname", user1.mName);

			params2.put("user2_id", user2.mId);
			params2.put("user2_fbid", user2.mFbId);
			params2.put("user2_name", user2.mName);
			params2.put("user2_nickname", user2.mName);

			params2.put("from_user_id", mFrom.getId());
			params2.put("from_Fb_Id", mFrom.getFbId());
			params2.put("from_fb_name", mFrom.getName());

			params2.put("to_Fb_Id", mTo.getFbId());
			params2.put("to_fb_name", mTo.getName());

			ParseCloud.callFunctionInBackground("accept", params2,
					new FunctionCallback<ParseObject>() {

						@Override
						public void done(ParseObject pair_obj, ParseException e) {
							if (e != null) {
								TMLogger.LogD(TAG, e.toString());
								result.setErrorMessage(String.format(
										"Failed to make a new invitaoin on server: %s",
										e.toString()));
							} else {
								mPairObject = pair_obj;
							}

							sync.setReadyAndnotify();
						}
					});

			if (!sync.waitForReady(60 * 1000)) {
				TMLogger.LogW(TAG, "request timeout");
				result.setErrorMessage(TMService.sApplicationContext
						.getString(R.string.request_timeout));
			}

			// Updates the local couple data from the returned pair object only when no error and
			// no timeout occurred.
			if (result.isSucceed()) {
				TMUser.updateCurrent(TMUser.getFromServerData(TMUser
						.getCurrent().getId(), mPairObject));
			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback.onComplete(result.isSucceed(),
					result.getErrorMessage());
		}
	}

	/**
	 * Reads the pairing from the current user and the server rather than from an invitation
	 * instance, so the class is static.
	 */
	private static class UnpairAsyncTask extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<Boolean> mCallback = null;

		UnpairAsyncTask(ExecutorService executor,
				TMService.ITmCallback<Boolean> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "Going to unpair");
			TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			TMUser me = TMUser.getCurrent();
			TMUser partner = me.getPairedUser();
			TMCoupleInfo coupleInfo = me.getCoupleInfo();

			// Fails without any server call when the local user has no partner or no couple info.
			if (partner == null || coupleInfo == null) {
				result.setErrorMessage("You are not paired.");
				return result;
			}

			ParseUser parseMe = null;
			String pairId = null;
			String invId = null;

			try {
				// Fetches the current user from the server to read the pair and invitation
				// pointers stored by accept or confirm.
				parseMe = ParseUser.getQuery().get(me.getId());

				ParseObject pi = parseMe.getParseObject("pair_obj");
				pairId = pi.getObjectId();
				ParseObject ia = parseMe.getParseObject("inv_obj");
				invId = ia.getObjectId();
			} catch (ParseException e1) {
				TMLogger.LogD(TAG, e1.toString());
				result.setErrorMessage(e1.toString());
			}
			TMLogger.LogD(TAG, "Finish getting user info from server ");

			if (result.isSucceed()) {
				TMLogger.LogD(TAG,
						String.format("pairId: %s,  invId: %s", pairId, invId));
				ParseObject pair_obj = ParseObject.createWithoutData(
						TMDataSchema.PAIR_TABLE_NAME, pairId);
				// Marks the pair row as broken up and appends breakup to status_list;
				// getInvitationStatus then reads the accepted invitation as STATUS_BREAKUP.
				pair_obj.put("status", STATUS_BREAKUP);

				ParseObject inv_obj = ParseObject.createWithoutData(
						TMDataSchema.INVITATION_TABLE_NAME, invId);
				inv_obj.add("status_list", STATUS_BREAKUP);

				parseMe.put("pair_obj", pair_obj);
				parseMe.put("inv_obj", inv_obj);
				// Saving the user carries the pair and invitation changes and clears the partner
				// id to an empty string.
				parseMe.put("pairedUser", "");

				try {
					parseMe.save();
				} catch (ParseException e) {
					TMLogger.LogD(TAG, e.toString());
					result.setErrorMessage(e.toString());
				}
				TMLogger.LogD(TAG,
						"Unpair: saving user, pair and ack info on server end");

				// Local cleanup runs only after the server save succeeds: couple data, all stored
				// db data, then the push subscription.
				if (result.isSucceed()) {
					me.clearCoupleData();

					TMService.clearAllDbData();
					TMPush.unsubscribePush();

					TMLogger.LogD(TAG, "Unpair: clear local side for unpair");
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback.onComplete(result.isSucceed(),
					result.getErrorMessage());
		}
	}

	/**
	 * onComplete receives mInvitations, which stays null if the access call or the query fails.
	 */
	private static class GetInvitations extends
			TMService.TMServerAsyncTask<Void, Long> {
		ITmCallback<List<TMInvitation>> mCallback = null;
		List<TMInvitation> mInvitations = null;
		Syncher sync = new Syncher();

		GetInvitations(ExecutorService executor,
				ITmCallback<List<TMInvitation>> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(Void... params) {
			TMLogger.LogD(TAG, "GetInvitations");

			final TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			TMUser me = TMUser.getCurrent();

			HashMap<String, Object> parseParams = new HashMap<String, Object>();
			parseParams.put("to_Fb_Id", me.getFbId());
			parseParams.put("to_user_id", me.getId());

			// The access cloud function must succeed before the table is queried, because the
			// query below runs only on success.
			ParseCloud.callFunctionInBackground(
					"grant_access_for_invite_table", parseParams,
					new FunctionCallback<String>() {

						@Override
						public void done(String ret, ParseException e) {
							if (e != null) {
								result.setErrorMessage(String.format(
										"Check invitations: %s", e.toString()));
							}

							sync.setReadyAndnotify();
						}
					});

			if (!sync.waitForReady(60 * 1000)) {
				TMLogger.LogW(TAG, "request timeout");
				result.setErrorMessage(TMService.sApplicationContext
						.getString(R.string.request_timeout));
			}

			if (result.isSucceed()) {
				ParseQuery<ParseObject> query1 = new ParseQuery<ParseObject>(
						TMDataSchema.INVITATION_TABLE_NAME);
				// Two queries, one matching the current user as sender and one as receiver, are
				// joined with ParseQuery.or so one find returns both.
				query1.whereEqualTo("from_Fb_Id", me.getFbId());

				ParseQuery<ParseObject> query2 = new ParseQuery<ParseObject>(
						TMDataSchema.INVITATION_TABLE_NAME);
				query2.whereEqualTo("to_Fb_Id", me.getFbId());

				List<ParseQuery<ParseObject>> queries = new ArrayList<ParseQuery<ParseObject>>();
				queries.add(query1);
				queries.add(query2);

				ParseQuery<ParseObject> mainQuery = ParseQuery.or(queries);
				// At most 1000 rows come back; any more are not returned.
				mainQuery.setLimit(1000);

				try {
					List<ParseObject> objs = mainQuery.find();
					mInvitations = new ArrayList<TMInvitation>(objs.size());

					for (ParseObject obj : objs) {
						TMInvitation inv = convert2Invitation(obj);
						mInvitations.add(inv);
					}
				} catch (ParseException e) {
					TMLogger.LogD(TAG, e.toString());
					result.setErrorMessage(e.toString());
				}
				TMLogger.LogD(TAG, "Handle data on invitation table end");

				if (!result.isSucceed()) {

				}

			}

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			this.mCallback
					.onComplete(this.mInvitations, result.getErrorMessage());
		}
	};

	/**
	 * Takes the invitee as its single task parameter, read as params[0].
	 */
	private static class InviteAsyncTask extends
			TMService.TMServerAsyncTask<TMUser, Long> {
		ITmCallback<TMInvitation> mCallback = null;
		TMInvitation mRetInvitation = null;
		Syncher sync = new Syncher();

		InviteAsyncTask(ExecutorService executor,
				ITmCallback<TMInvitation> callback) {
			super(executor);
			this.mCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			this.mCallback.onPreExecute();
		}

		@Override
		protected TMService.AsyncTaskResult doInBackgroundInner(
				final TMUser... params) {
			final TMService.AsyncTaskResult result = new TMService.AsyncTaskResult();

			TMUser currUser = TMUser.getCurrent();
			TMUser pairUser = params[0];

			TMLogger.LogD(TAG, "RequestPairAsyncTask");
			TMLogger.LogD(TAG, Util.dumpObject(pairUser));

			HashMap<String, Object> invParams = new HashMap<String, Object>();
			// Sends the sender's id, Facebook id, name and gender, but only the invitee's Facebook
			// id and name.
			invParams.put("from_user_id", currUser.getId());
			invParams.put("from_Fb_Id", currUser.getFbId());
			invParams.put("from_fb_name", currUser.getName());
			invParams.put("from_user_gender", currUser.getGender());

			invParams.put("to_Fb_Id", pairUser.getFbId());
			invParams.put("to_fb_name", pairUser.getName());

			invParams.put("status", STATUS_WAITING);

			ParseCloud.callFunctionInBackground("invite", invParams,
					new FunctionCallback<ParseObject>() {

						@Override
						public void done(ParseObject obj, ParseException e) {
							if (e == null) {
								// Builds the returned invitation from the server's row inside the
								// callback, before the Syncher is signalled.
								mRetInvitation = convert2Invitation(obj);
							} else {
								TMLogger.LogD(TAG, e.toString());
								result.setErrorMessage(String.format(
										"Failed to make a new invitaoin on server: %s",
										e.toString()));
							}

							sync.setReadyAndnotify();
						}
					});

			if (!sync.waitForReady(60 * 1000)) {
				TMLogger.LogW(TAG, "request timeout");
				result.setErrorMessage(TMService.sApplicationContext
						.getString(R.string.request_timeout));
			}

			TMLogger.LogD(TAG, "Make a new invitation END");

			return result;
		}

		@Override
		protected void onProgressUpdate(Long... progress) {
			this.mCallback.onProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(AsyncTaskResult result) {
			// mRetInvitation stays null on error or timeout, and the callback then gets null with
			// the message.
			this.mCallback.onComplete(this.mRetInvitation,
					result.getErrorMessage());
		}
	}

}
