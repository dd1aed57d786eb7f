/*
 * Shows a four-row table of push notification settings and writes each change straight to
 * TMPush.Config. createList builds the rows from the stored config, and one click listener maps a
 * row position to an action. The first three rows flip a boolean and redraw their own row. The
 * ringtone row launches the system ringtone picker, and its reply comes back through
 * onActivityResult, matched by RINGTONE_PICKED, which saves the chosen URI and relabels the row.
 * While push is off, the three rows below the first are hidden.
 */
package com.ar.talrolor.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.db.TMPush;
import com.galrono.R;

public class PushConfigurationActivity extends BaseFragmentActivity {

	UITableView mTableView1;

	private BasicItem mPushNotification;
	private BasicItem mPreview;
	private BasicItem mVibration;
	private BasicItem mRingtone;

	// Setting list index
	private static final int NOTIFICATION_INDEX = 0;
	/**
	 * These are row positions in mTableView1, because the table reports clicks by position; they
	 * must match the order of the addBasicItem calls in createList.
	 */
	private static final int PREVIEW_INDEX = 1;
	private static final int VIBRATION_INDEX = 2;
	private static final int RINGTONE_INDEX = 3;
	
	/**
	 * Request code passed to startActivityForResult and checked in onActivityResult to recognise
	 * the ringtone picker's reply.
	 */
	static final int RINGTONE_PICKED = 100;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is set before super.onCreate and setContentView so that the layout is inflated
		// with it.
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_push_setting);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_setting);

		mTableView1 = (UITableView) findViewById(R.id.tableView_1);

		createList();
	}

	private void createList()
	{
		// Clearing first keeps rows from being added twice if createList runs again.
		mTableView1.clear();

		// /////////////////////////////////
		// Push Notification status
		String status;
		mPushNotification = new BasicItem(
				getString(R.string.setting_push_notification));
		mPushNotification.setClickable(true);
		mPushNotification.setChevron(false);
		// The row shows the on or off label; the toggle in the click listener reads the stored
		// value again rather than this text.
		status = TMPush.Config.getEnable() ? getString(R.string.setting_push_on_status)
				: getString(R.string.setting_push_off_status);
		mPushNotification.setValue(status);
		mTableView1.addBasicItem(mPushNotification);

		// /////////////////////////////////
		// Show contents
		mPreview = new BasicItem(
				getString(R.string.setting_push_show_contents));
		mPreview.setClickable(true);
		mPreview.setSubtitle(getString(R.string.setting_push_show_contents_details));
		mPreview.setChevron(false);
		status = TMPush.Config.getShowDetail() ? getString(R.string.setting_push_on_status)
				: getString(R.string.setting_push_off_status);
		mPreview.setValue(status);
		mTableView1.addBasicItem(mPreview);

		// /////////////////////////////////
		// Vibration
		mVibration = new BasicItem(
				getString(R.string.setting_push_vibration));
		mVibration.setClickable(true);
		mVibration.setSubtitle(getString(R.string.setting_push_vibration_details));
		mVibration.setChevron(false);
		status = TMPush.Config.getVibration() ? getString(R.string.setting_push_on_status)
				: getString(R.string.setting_push_off_status);
		mVibration.setValue(status);
		mTableView1.addBasicItem(mVibration);

		// /////////////////////////////////
		// Rings
		
		mRingtone = new BasicItem(
				getString(R.string.setting_push_rings));
		mRingtone.setClickable(true);
		mRingtone.setSubtitle(getString(R.string.setting_push_rings_details));

		Uri ringtoneUri = TMPush.Config.getRingtone();
		String ringtoneName = getString(R.string.setting_push_silence);
		// The row falls back to the silence label when no URI is stored or RingtoneManager cannot
		// resolve the stored one; for example, a null URI shows the silence label.
		if(ringtoneUri != null && RingtoneManager.getRingtone(this, ringtoneUri) != null){
			ringtoneName = RingtoneManager.getRingtone(this, ringtoneUri).getTitle(this);
		}
		
		mRingtone.setValue(ringtoneName);
		// Only the ringtone row shows a chevron because it opens another screen; the other rows
		// toggle in place.
		mRingtone.setChevron(true);
		mTableView1.addBasicItem(mRingtone);

		mTableView1.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {
				switch (index) {
				case NOTIFICATION_INDEX: 
					String status;
					// The new value is the inverse of the stored one. For example, stored false
					// gives on = true, so the row shows the on label, true is saved, and the three
					// rows below become VISIBLE.
					boolean on = (TMPush.Config.getEnable() == false);
					status = on ? getString(R.string.setting_push_on_status)
							: getString(R.string.setting_push_off_status);
					mPushNotification.setValue(status);
					TMPush.Config.setEnable(on);
					mTableView1.replaceBasicItem(index, mPushNotification);
					
					// Turning push off only hides the dependent rows with GONE; their stored
					// preview, vibration and ringtone values are left as they are.
					int visibility = on ? View.VISIBLE : View.GONE;
					mTableView1.setItemVisibility(PREVIEW_INDEX, visibility);
					mTableView1.setItemVisibility(VIBRATION_INDEX, visibility);
					mTableView1.setItemVisibility(RINGTONE_INDEX, visibility);
					break;
					
				case PREVIEW_INDEX:
					on = !TMPush.Config.getShowDetail();
					status = on ? getString(R.string.setting_push_on_status)
							: getString(R.string.setting_push_off_status);
					mPreview.setValue(status);
					TMPush.Config.setShowDetail(on);
					mTableView1.replaceBasicItem(index, mPreview);
					break;
					
				case VIBRATION_INDEX:
					on = !TMPush.Config.getVibration();
					status = on ? getString(R.string.setting_push_on_status)
							: getString(R.string.setting_push_off_status);
					mVibration.setValue(status);
					TMPush.Config.setVibrationEnable(on);
					mTableView1.replaceBasicItem(index, mVibration);
					break;
					
				case RINGTONE_INDEX:
					Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.setting_push_setting_rings));
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
					// The existing URI makes the picker preselect the current choice; when nothing
					// is stored, a null Uri is passed explicitly.
					Uri push_ringtone = TMPush.Config.getRingtone();
					if(push_ringtone != null){
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, push_ringtone);
					}
					else{
						intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri)null);
					}
					startActivityForResult(intent, RINGTONE_PICKED);
					break;

				}
			}
		});

		// Visibility is applied after commit, once the rows have been built, so that the rows
		// start in the state that matches the stored enable flag.
		mTableView1.commit();

		int visibility = TMPush.Config.getEnable() ? View.VISIBLE : View.GONE;
		mTableView1.setItemVisibility(PREVIEW_INDEX, visibility);
		mTableView1.setItemVisibility(VIBRATION_INDEX, visibility);
		mTableView1.setItemVisibility(RINGTONE_INDEX, visibility);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {     

	    // Only RESULT_OK replies are handled, so cancelling the picker leaves both the config and
	    // the row unchanged.
	    if (requestCode == RINGTONE_PICKED && resultCode == Activity.RESULT_OK) {
	        Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
	        // A null picked URI means the silent option was chosen; it is saved as null, which
	        // createList later shows as the silence label.
	        if (uri != null) {
	        	Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
	        	String title = ringtone.getTitle(this);
	        	
	        	mRingtone.setValue(title);
	    		mTableView1.replaceBasicItem(RINGTONE_INDEX, mRingtone);
	        }
	        else
	        {
	        	mRingtone.setValue(getString(R.string.setting_push_silence));
	    		mTableView1.replaceBasicItem(RINGTONE_INDEX, mRingtone);
	        }
	        TMPush.Config.setRingtone(uri);
	    }
	    super.onActivityResult(requestCode, resultCode, data);
	}
}
