/*
 * Builds the main settings screen from three UITableViews: a pairing status row, a group with push
 * and passcode rows, and a version group. The push row opens PushConfigurationActivity. The
 * passcode row either clears an existing passcode in place or opens PadLockActivity to set a new
 * one. onResume re-reads TMPush.Config and Passcode so these rows show changes made on those
 * screens. The check-version row runs TMVersion.checkVersion, which shows a progress dialog and
 * then either an upgrade dialog or a latest-version dialog.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import br.com.dina.ui.model.BasicItem;
import br.com.dina.ui.widget.UITableView;

import com.actionbarsherlock.view.MenuItem;
import com.ar.db.Passcode;
import com.ar.db.TMPush;
import com.ar.db.TMService;
import com.ar.db.TMVersion;
import com.galrono.R;

public class SettingActivity extends BaseActivity
{
	UITableView mTableView1; // pair status
	UITableView mTableView2; // primary settings
	UITableView mTableView3; // version

	BasicItem mNotification;
	BasicItem mPasscode;

	// Setting list index
	private static final int NOTIFICATION_INDEX = 0;
	/**
	 * These are positions in mTableView2 and must match the order in which createList adds
	 * mNotification and mPasscode.
	 */
	private static final int PASSCODE_INDEX = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_setting);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		mTableView1 = (UITableView) findViewById(R.id.tableView_1);
		mTableView2 = (UITableView) findViewById(R.id.tableView_2);
		mTableView3 = (UITableView) findViewById(R.id.tableView_3);

		createList();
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

	private void createList()
	{
		// /////////////////////////////////////////////
		// Pairing Status

		mTableView1.clear();
		// Add simple one-line element to the first model
		BasicItem item;
		// This is the only row in mTableView1, so the click listener below handles index 0 alone.
		item = new BasicItem(getString(R.string.setting_pair_status));
		item.setClickable(true);
		mTableView1.addBasicItem(item);
		mTableView1.setClickListener(new UITableView.ClickListener() {

			@Override
			public void onClick(int index) {
				switch (index) {
				case 0:
					Intent intent = new Intent(SettingActivity.this,
							PairingStatusActivity2.class);
					SettingActivity.this.startActivity(intent);
					break;

				}
			}
		});

		mTableView1.commit();

		// /////////////////////////////////////////////
		// Other standard
		String status;

		mTableView2.clear();

		// Create Notification button
		mNotification = new BasicItem(
				getString(R.string.setting_push_configuration));
		mNotification.setClickable(true);
		mNotification.setChevron(true);
		status = TMPush.Config.getEnable() ? getString(R.string.setting_push_on_status)
				: getString(R.string.setting_push_off_status);
		mNotification.setValue(status);
		mTableView2.addBasicItem(mNotification);

		// Pass code button
		mPasscode = new BasicItem(getString(R.string.setting_passcode_status));
		mPasscode.setClickable(true);
		mPasscode.setValue(Passcode.hasPasscode() ? 
				getString(R.string.setting_passcode_on_status) : 
				getString(R.string.setting_passcode_off_status));
		mPasscode.setChevron(true);
		mTableView2.addBasicItem(mPasscode);
		mTableView2.setClickListener(new UITableView.ClickListener()
		{
			@Override
			public void onClick(int index)
			{
				switch (index)
				{
				case NOTIFICATION_INDEX: // notification setting
					Intent pushIntent = new Intent(SettingActivity.this,
							PushConfigurationActivity.class);
					SettingActivity.this.startActivity(pushIntent);
					break;
				case PASSCODE_INDEX: // passcode setting
					Intent padIntent = new Intent(SettingActivity.this,
							PadLockActivity.class);

					// With a passcode set, a click clears it and its reference count at once,
					// without asking, and relabels the row off. Without one, a click opens
					// PadLockActivity in set-password mode, and the row reads on only after
					// onResume runs on return.
					if (Passcode.hasPasscode())
					{
						Passcode.resetPasscode();
						Passcode.resetRefCount();
						
						Toast.makeText(getBaseContext(), 
								getString(R.string.clear_passcode_hint), 10).show();
						mPasscode.setValue(getString(R.string.setting_passcode_off_status));

						mTableView2.replaceBasicItem(PASSCODE_INDEX, mPasscode);
					}
					else
					{
						padIntent.putExtra(PadLockActivity.INTENT_PAD_TYPE, PadLockActivity.INTENT_SET_PASSWORD);
						SettingActivity.this.startActivity(padIntent);
					}

					break;
				}
			}
		});
		mTableView2.commit();

		// /////////////////////////////////////////////
		// Version

		mTableView3.clear();

		BasicItem checkVersion;
		checkVersion = new BasicItem(getString(R.string.setting_check_version));
		checkVersion.setClickable(true);

		mTableView3.addBasicItem(checkVersion);

		// This placeholder stays if the package lookup below throws NameNotFoundException.
		String versionName = "N/A";
		try
		{
			// The app looks up its own package with flags 0, which is enough to read versionName.
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		BasicItem version;
		version = new BasicItem(getString(R.string.setting_version));
		version.setClickable(false);
		version.setValue(versionName);
		version.setChevron(false);

		mTableView3.addBasicItem(version);

		mTableView3.setClickListener(new UITableView.ClickListener()
		{
			@Override
			public void onClick(int index)
			{
				switch (index)
				{
				// Index 0 is the check-version row. Index 1 is the version row, which is not
				// clickable, so its case does nothing.
				case 0:
					checkVersionUpdate();
					break;
				case 1:
					break;

				}
			}
		});

		mTableView3.commit();
	}

	void checkVersionUpdate()
	{
		TMVersion.checkVersion(new TMService.ITmCallback<TMVersion>()
		{
			// The dialog is held in the callback object so that onPreExecute can create it and
			// onComplete can dismiss it.
			ProgressDialog dialog;

			@Override
			public void onPreExecute()
			{
				dialog = new ProgressDialog(SettingActivity.this);
				dialog.setMessage("Processing...");
				dialog.setCancelable(false);
				dialog.show();
			}

			@Override
			public void onProgress(Long progress)
			{
			}

			@Override
			public void onComplete(TMVersion version, String errorMessage)
			{
				// Any exception from dismiss is swallowed so that the version result is still
				// handled afterwards.
				try
				{
					dialog.dismiss();
					dialog = null;
				}
				catch (Exception e)
				{
				}

				// A null version means the check failed. Nothing is shown, and errorMessage is
				// ignored.
				if (version != null)
				{
					// hasNewVersion picks the dialog: an upgrade offer when true, a plain notice
					// otherwise.
					if (version.hasNewVersion())
					{
						showUpgradeDialog(version);
					}
					else
					{
						showLatestDialog();
					}
				}
			}
		});
	}

	void showLatestDialog()
	{
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.latest_version_title))
				.setMessage(getString(R.string.latest_version))
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
							}
						}).setCancelable(false).show();
	}

	void showUpgradeDialog(final TMVersion version)
	{
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.upgrade_available_title))
				.setMessage(getString(R.string.upgrade_available))
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// Accepting the upgrade opens the app's listing through a market:
								// URI and then finishes this screen.
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.galrono"));
								
								startActivity(intent);
								finish();
							}
						})
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
							}
						}).setCancelable(false).show();
	}

	@Override
	protected void onResume()
	{
		// onCreate has already run createList, so mNotification and mPasscode exist here. This
		// refresh picks up changes made in PushConfigurationActivity or PadLockActivity.
		String status;
		status = TMPush.Config.getEnable() ? getString(R.string.setting_push_on_status)
				: getString(R.string.setting_push_off_status);
		mNotification.setValue(status);
		mTableView2.replaceBasicItem(NOTIFICATION_INDEX, mNotification);

		mPasscode.setValue(Passcode.hasPasscode() ? 
				getString(R.string.setting_passcode_on_status) : 
				getString(R.string.setting_passcode_off_status));
		mTableView2.replaceBasicItem(PASSCODE_INDEX, mPasscode);

		super.onResume();
	}
}
