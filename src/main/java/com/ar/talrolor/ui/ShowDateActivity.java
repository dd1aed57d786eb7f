/*
 * Displays one Note, found in MainApplication's in-memory data by the "objectId" extra, with its
 * description, place, date, creator colour and comment count. setupComponents runs from both
 * onCreate and onResume. If the note is missing, it sends the user to LoadingActivity when the app
 * data is empty and to the timeline otherwise. The edit menu item passes the same objectId to
 * EditDateActivity. The delete item asks for confirmation, calls TMDataManager.delete, and drops
 * the note locally on success. Tapping the comment count opens CommentActivity, and both back and
 * home return to the timeline.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.db.TMDataManager;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowDateActivity extends BaseFragmentActivity implements View.OnClickListener
{
	String mObjectId;

	Note mNote;

	TMUser mCreator = null;


	public MainApplication getDataCenter()
	{
		// The application object is cast to MainApplication, which holds the notes that find and
		// remove work on.
		return (MainApplication) getApplicationContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_show_date);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_date);
		Intent intent = getIntent();

		// The activity must be started with an "objectId" string extra; the edit menu item passes
		// the same key on to EditDateActivity.
		mObjectId = intent.getExtras().getString("objectId");
		setupComponents();
	}

	private void setupComponents()
	{
		mNote = getDataCenter().find(mObjectId);
		if (mNote == null)
		{
			Util.TMLogger.LogW(TAG,
					"Failed to find : " + mObjectId + " from data center");

			// Empty data means the notes are gone from memory, so they are reloaded through
			// LoadingActivity and this screen closes.
			if (getDataCenter().isDataEmpty())
			{
				// task killed case, need reload data again.
				startActivity(new Intent(this, LoadingActivity.class));
				finish();
			}
			else
			{
				// back to calendar not crash
				enterTimeline();
			}
		}
		else
		{
		
			if (mNote.mDescription != null)
			{
				TextView title = (TextView) findViewById(R.id.showedit_description);
				title.setText(mNote.mDescription);
			}
	
			if (mNote.mPlace != null)
			{
				TextView place = (TextView) findViewById(R.id.showedit_place);
				place.setText(mNote.mPlace);
			}
	
			// Date
			TextView date = (TextView) findViewById(R.id.showedit_time);
			// Someday notes have no date, so the time view keeps whatever text the layout gives
			// it.
			if (!mNote.isSomeday())
			{
				// The pattern is the month abbreviation and day, then the localised day string,
				// then the year, formatted in the device locale; mDate is in epoch milliseconds.
				SimpleDateFormat df = new SimpleDateFormat("MMM d"
						+ getString(R.string.day) + " y", 
						this.getResources().getConfiguration().locale);
				Date d = new Date(mNote.mDate); // milliseconds
				date.setText(df.format(d));
			}
	
			// User icon
			TMUser me = TMUser.getCurrent();
			// The creator is the current user when the ids match; otherwise it is taken to be the
			// paired user.
			if (me.getId().compareTo(mNote.mCreatedByUser) == 0)
			{
				mCreator = me;
			}
			else
			{
				mCreator = me.getPairedUser();
			}
			
			int color;
			RelativeLayout infoLayout = (RelativeLayout) findViewById(R.id.showedit_date_content_layout);
			if (mCreator.getGender() == TMUser.GENDER_FEMALE) 
			{
				color = getResources().getColor(R.color.info_bg_female);
			}
			else 
			{
				color = getResources().getColor(R.color.info_bg_male);
			}
			infoLayout.setBackgroundColor(color);
	
			TextView message = (TextView) findViewById(R.id.showedit_message_number);
			message.setOnClickListener(this);
	
			int commentIcon = R.drawable.commentread_male_large;
			int commentNumColor = getResources().getColor(R.color.comment_number_read);
			
			// The unread icon and colour appear only when fewer comments are read than exist, and
			// they follow the partner's gender. For example, with 5 comments and 3 read, the
			// unread style is shown; with 5 read, the read style is kept.
			if(mNote.mReadComments < mNote.mComments) 
			{
				TMUser partner = TMUser.getCurrent().getPairedUser();
				
				if (partner.getGender() == TMUser.GENDER_FEMALE) 
				{
					commentIcon = R.drawable.commentunread_female_large;
					commentNumColor = getResources().getColor(R.color.comment_number_unread_female);
				}
				else {
					commentIcon = R.drawable.commentunread_male_large;
					commentNumColor = getResources().getColor(R.color.comment_number_unread_male);
				}
			}
			
			message.setCompoundDrawablesWithIntrinsicBounds(commentIcon,0,0,0);
			message.setTextColor(commentNumColor);
			message.setText(String.valueOf(mNote.mComments));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// setupComponents runs again on every resume so that edits made in EditDateActivity, and
		// comment counts changed in CommentActivity, are shown.
		setupComponents();
		// note not found: setupComponents already left this page
		if (mNote == null)
		{
			return;
		}
		
		TextView message = (TextView) findViewById(R.id.showedit_message_number);
		message.setOnClickListener(this);
		message.setText(String.valueOf(mNote.mComments));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getSupportMenuInflater().inflate(R.menu.show_date_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			enterTimeline();
			break;
		case R.id.menu_moment_edit:
			{
				Bundle b = new Bundle();
				b.putString("objectId", mObjectId);
				Intent intent = new Intent(this, EditDateActivity.class);
				intent.putExtras(b);
				startActivity(intent);
			}
			break;
		case R.id.menu_moment_delete:
			deleteItem();
			break;
		}
		return true;
	}

	private void deleteItem()
	{
        new AlertDialog.Builder(this)
        .setMessage(R.string.confirm_delete)
        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {

		    	TMDataManager manager = new TMDataManager();
				manager.delete(mObjectId, new TMService.ITmCallback<Boolean>()
				{
					ProgressDialog dialog = new ProgressDialog(ShowDateActivity.this);
		
					@Override
					public void onProgress(Long progress)
					{
					}
		
					@Override
					public void onPreExecute()
					{
						dialog.setMessage("Deleting");
						dialog.setCancelable(false);
						dialog.show();
					}
		
					@Override
					public void onComplete(Boolean isSucceed, String error)
					{
						try
						{
							dialog.dismiss();
							dialog = null;
						}
						catch (Exception e)
						{
		
						}
		
						// On failure, the server's error text is shown and the page stays open. On
						// success, the note is removed from memory only after the server delete,
						// and the page closes.
						if (!isSucceed)
						{
							Util.displayErrorAlert(ShowDateActivity.this, getString(R.string.error_post), error);
						}
						else
						{
							getDataCenter().remove(mObjectId);
							finish();
						}
					}
				});
			}
        })
        .setNegativeButton(R.string.confirm_no, null)
        .show();
	}

	@Override
	public void onClick(View v) {
		// The clicked view is compared with the comment-count view looked up by id, because this
		// listener is attached only to that view.
		if(v == findViewById(R.id.showedit_message_number)) {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("eventid", mNote.mObjectId);
			startActivity(intent);
			
		}
	}
	
	@Override
	public void onBackPressed() {
		enterTimeline();
	}
}
