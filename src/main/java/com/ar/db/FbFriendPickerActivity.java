/*
 * Builds its list screen in code and fills it from an asynchronous Graph request for the signed-in
 * user's friends. mFriends and the adapter are filled in the same order, so a row's position is
 * also the index of its GraphUser. The result is set to canceled at the start and changed only by
 * pick. pick stores the one chosen friend in the static list before finishing, so the caller can
 * read it once the activity returns.
 */
package com.ar.db;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ar.Util.TMLogger;
import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the Facebook friends of the signed-in user and lets one be picked. Started through
 * TMInvitation.startFriendPickerActivity with FRIEND_PICKER as the data. A tap puts the friend in
 * sListFbPickedUser and finishes with RESULT_OK; leaving without a tap leaves the list empty and
 * finishes with RESULT_CANCELED.
 */
public class FbFriendPickerActivity extends Activity {
	private static final String TAG = FbFriendPickerActivity.class.getSimpleName();

	public static final Uri FRIEND_PICKER = Uri.parse("picker://friend");

	/**
	 * The friends picked by the last picker, read by TMInvitation.getPickedUser. Emptied when a
	 * picker starts.
	 */
	public static List<GraphUser> sListFbPickedUser = new ArrayList<GraphUser>();

	private final List<GraphUser> mFriends = new ArrayList<GraphUser>();
	private ArrayAdapter<String> mAdapter = null;
	private TextView mStatusView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A new list is assigned rather than the old one cleared, so a reference kept from an
		// earlier picker keeps its content.
		sListFbPickedUser = new ArrayList<GraphUser>();
		// Set at the start so that back, or a failed request, returns RESULT_CANCELED with the
		// list empty.
		setResult(RESULT_CANCELED);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		mStatusView = new TextView(this);
		// 16 dp in pixels: e.g. a density of 2.0 gives 32 px.
		int padding = (int)(16 * getResources().getDisplayMetrics().density);
		mStatusView.setPadding(padding, padding, padding, padding);
		mStatusView.setText("Loading friends...");
		layout.addView(mStatusView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ListView listView = new ListView(this);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions match mFriends because the callback adds the names in the same order
				// as the users.
				pick(mFriends.get(position));
			}
		});
		layout.addView(listView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		setContentView(layout);

		Request request = Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List<GraphUser> users, Response response) {
				FacebookRequestError error = response.getError();
				// On an error the message replaces the status text and the list stays empty;
				// nothing can be picked, so the result stays canceled.
				if (error != null) {
					TMLogger.LogD(TAG, "friends request failed: " + error.getErrorMessage());
					mStatusView.setText(error.getErrorMessage());
					return;
				}
				// Both lists are cleared first, so a second delivery does not duplicate the rows.
				mFriends.clear();
				mFriends.addAll(users);
				mAdapter.clear();
				for (GraphUser user : users) {
					mAdapter.add(user.getName());
				}
				mStatusView.setText(users.isEmpty() ? "No friends to invite" : "Pick a friend");
			}
		});
		new RequestAsyncTask(request).execute();
	}

	private void pick(GraphUser friend) {
		TMLogger.LogD(TAG, "picked friend " + friend.getId());
		// Only one friend is ever kept, because the list is cleared before the add.
		sListFbPickedUser.clear();
		sListFbPickedUser.add(friend);
		setResult(RESULT_OK);
		finish();
	}
}
