/*
 * Lets the user compose a planned date note from a required description, an optional place, an
 * optional date picked in a dialog and an optional photo that comes back through onActivityResult.
 * The done action builds ContentValues, logs analytics and inserts them through TMDataManager; on
 * success the new Note is added to the application's data and the timeline opens scrolled to it.
 * The date picker fragment sets mDate, the image result and the delete dialog set mImageUri, and
 * both fields are read when saving and by hasNewContent. The emoticon keyboard is created in
 * setupComponents and released in onDestroy.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.AppConfig;
import com.ar.ImageUtility;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.widget.MinMaxDatePickerDialog;
import com.ar.talrolor.widget.TextEmoticonKeyboardView;
import com.ar.db.TMDataManager;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class AddNewDateActivity2 extends BaseFragmentActivity {

	static final String INTENT_PARAM_DATE_PLACE = "date_place";
	static final String INTENT_PARAM_DATE_DESCRIPTION = "date_description";
	private final static int PICK_IMAGE = 1;
	boolean mIsExit;
	private Uri mImageUri;
	private Date mDate;
	private TextEmoticonKeyboardView mKeyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before the layout is inflated so the views pick it up.
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_add_date);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_date_3);
		setupComponents();
	}

	@Override
	public void onDestroy() {
		// deInit releases the keyboard attached in setupComponents, and nulling the field keeps a
		// second onDestroy from releasing it again.
		if (mKeyboard != null) {
			mKeyboard.deInit();
			mKeyboard = null;
		}
		super.onDestroy();
	}

	public String parseInputData() {
		return getIntent().getStringExtra(INTENT_PARAM_DATE_DESCRIPTION);
	}

	public String parseInputDataPlace() {
		return getIntent().getStringExtra(INTENT_PARAM_DATE_PLACE);
	}

	/* Init view here */
	public void setupComponents() {
		TMUser me = TMUser.getCurrent();
		// gender 2 uses the female color
		int c = (me.getGender() == TMUser.GENDER_FEMALE) ? R.color.female : R.color.male;
		int color = getResources().getColor(c);

		EditText description = (EditText) findViewById(R.id.newdate_description);
		description.setBackgroundColor(color);
		String s = parseInputData();
		// A missing or empty extra leaves the field as the layout defines it.
		if (s != null && !s.equals("")) {
			description.setText(s);
		}
		description.setOnClickListener(mClickListener);

		EditText place = (EditText) findViewById(R.id.newdate_place);
		place.setOnClickListener(mClickListener);
		s = parseInputDataPlace();
		if (s != null && !s.equals("")) {
			place.setText(s);
		}
		Button date = (Button) findViewById(R.id.newdate_time);
		date.setOnClickListener(mClickListener);
		findViewById(R.id.newdate_image_delete).setOnClickListener(mClickListener);

		// The keyboard is bound only to the description field, so emoticons go into the
		// description and never into the place.
		mKeyboard = new TextEmoticonKeyboardView(AddNewDateActivity2.this, (ViewGroup) findViewById(R.id.new_date_root_layout),
				(EditText) findViewById(R.id.newdate_description), findViewById(R.id.emoticon_keyboard_switcher), null);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(Menu.NONE, R.id.ID_ACTION_DONE, Menu.NONE, R.string.done);
		item.setIcon(R.drawable.navbar_icon_tick);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	public MainApplication getDataCenter() {
		return (MainApplication) getApplicationContext();
	}

	/**
	 * Passing -1 adds no scroll extra, so the timeline falls back to its own default; finish()
	 * removes this screen so going back from the timeline does not return here.
	 */
	public void enterTimeline(int scrollToPos) {
		Intent intent = new Intent(this, TimelineActivity.class);
		if (scrollToPos != -1) {
			intent.putExtra("scroll_element", scrollToPos);
		}
		this.startActivity(intent);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow goes through onBackPressed, so it gets the same unsaved-content
		// confirmation.
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.ID_ACTION_DONE:
			String text = ((TextView) findViewById(R.id.newdate_description)).getText().toString();

			// A blank or whitespace-only description aborts silently with no message, even when a
			// place or photo was given.
			if (text.trim().length() == 0) // no input
			{
				break;
			}

			final String place = ((TextView) findViewById(R.id.newdate_place)).getText().toString();

			ContentValues values = new ContentValues();
			values.put("type", Integer.valueOf(1));
			values.put("createdAt", Long.valueOf(new Date().getTime()));

			if (this.mDate == null) {
				// no date chosen: use a far-future placeholder date
				values.put("date", Long.valueOf(TMDataSchema.MAX_DATE_TIME));
			} else {
				values.put("date", Long.valueOf(mDate.getTime()));
			}

			if (!text.equals("")) {
				values.put("description", text);
			}

			// An empty place is left out of the values instead of being stored as an empty string.
			if (!place.equals("")) {
				values.put("place", place);
			}

			if (mImageUri != null) {
				// The stored photo_path is the file path resolved from the content URI, not the
				// URI itself.
				String path = Util.getRealPathFromURI(this, mImageUri);
				values.put("photo_path", path);
			}

			Bundle bundleFromPicks = getIntent().getExtras();
			if (bundleFromPicks != null) {
				DateSuggestionActivity.logEventWhenDateSave(bundleFromPicks);
			}

			Map<String, String> par = new HashMap<String, String>();
			// Analytics records only whether a place and a date were given, as the strings "true"
			// or "false", never the values.
			par.put(AppConfig.ANALYTIC.PARAMETERS_PLACE, "" + !place.equals(""));
			par.put(AppConfig.ANALYTIC.PARAMETERS_DATE, "" + (mDate != null));
			AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_SAVE_PLAN_DATE, par, false);

			TMDataManager manager = new TMDataManager();
			manager.insert(values, new TMService.ITmCallback<ContentValues>() {

				// The progress dialog is built with the callback, shown in onPreExecute and
				// dismissed in onComplete.
				ProgressDialog dialog = new ProgressDialog(AddNewDateActivity2.this);

				@Override
				public void onProgress(Long progress) {

				}

				@Override
				public void onPreExecute() {
					dialog.setMessage(getString(R.string.post_to));
					dialog.setCancelable(false);
					dialog.show();
				}

				@Override
				public void onComplete(ContentValues values, String error) {
					// Any exception from dismissing, for example when the window is already gone,
					// is swallowed so the result is still handled.
					try {
						dialog.dismiss();
						dialog = null;
					} catch (Exception ex) {
					}

					// Null values mean the insert failed and the error text is shown; otherwise
					// the parsed note's position in the app data becomes the timeline scroll
					// target.
					if (values == null) {
						Util.displayErrorAlert(AddNewDateActivity2.this, getString(R.string.error_post), error);
					} else {
						Note newNote = new Note().parse(values);

						getDataCenter().add(newNote);
						int pos = getDataCenter().findNotePos(newNote);

						enterTimeline(pos);
					}
				}

			});
			break;
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick with a data URI replaces the image; a cancelled pick keeps any
		// earlier one.
		if (requestCode == AddNewDateActivity2.PICK_IMAGE && data != null && data.getData() != null
				&& resultCode == RESULT_OK) {
			Uri _uri = data.getData();
			if (_uri != null) {
				mImageUri = _uri;

				ImageViewTouch mImage = (ImageViewTouch) findViewById(R.id.newdate_image);
				View photoLayout = findViewById(R.id.newdate_photo_layer_layout);

				if (mImage != null && photoLayout != null) {
					// The description shrinks to three lines to make room for the photo, and
					// deleting the photo restores ten.
					ImageUtility.setImageViewScaledImageByPath(mImage, Util.getRealPathFromURI(this, mImageUri));
					photoLayout.setVisibility(View.VISIBLE);
					((EditText) findViewById(R.id.newdate_description)).setLines(3);
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Views are told apart by identity against findViewById; the description and place
			// fields also use this listener but match neither branch, so tapping them does nothing
			// here.
			if (v == AddNewDateActivity2.this.findViewById(R.id.newdate_time)) {
				DatePickerFragment newFragment = new DatePickerFragment();
				newFragment.setOwner(AddNewDateActivity2.this);
				newFragment.show(getSupportFragmentManager(), "datePicker");
			} else if (v == AddNewDateActivity2.this.findViewById(R.id.newdate_image_delete)) {

				new AlertDialog.Builder(AddNewDateActivity2.this)
						.setMessage(R.string.confirm_image_delete)
						.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing the URI drops photo_path from the next save and stops
								// the image from counting in hasNewContent.
								mImageUri = null;
								findViewById(R.id.newdate_photo_layer_layout).setVisibility(View.GONE);
								((EditText) findViewById(R.id.newdate_description)).setLines(10);
							}

						}).setNegativeButton(R.string.confirm_no, null).show();
			}
		}
	};

	private void refreshDate(Date d) {
		mDate = d;

		// The pattern gives the abbreviated month, the day of month, the localized day string and
		// the year, formatted in the device locale.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d"
				+ getString(R.string.day)
				+ " y", getResources().getConfiguration().locale);
		((TextView) findViewById(R.id.newdate_time)).setText(sdf.format(mDate));
	}

	/**
	 * The owning activity is passed through setOwner instead of a constructor argument, so the
	 * fragment keeps the no-argument constructor it needs to be recreated.
	 */
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

		AddNewDateActivity2 mNewDateActivity;

		public void setOwner(AddNewDateActivity2 a) {
			mNewDateActivity = a;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// A fragment that the system recreated has no owner set; its activity is the owner.
			if (mNewDateActivity == null) mNewDateActivity = (AddNewDateActivity2) getActivity();
			Calendar c = Calendar.getInstance();
			// The dialog opens on the current date, and setMinDateToday keeps past days from being
			// chosen.
			MinMaxDatePickerDialog p = new MinMaxDatePickerDialog(
					c,
					getActivity(),
					this,
					true);
			p.setCancelable(true);
			p.setCanceledOnTouchOutside(true);
			p.setMinDateToday();

			return p;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// DatePicker months are zero-based, matching GregorianCalendar, and the time is
			// midnight in the default time zone.
			mNewDateActivity.refreshDate(new Date(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTimeInMillis()));
			dismiss();
		}
	}

	public boolean hasNewContent() {
		String text = ((TextView) findViewById(R.id.newdate_description)).getText().toString();
		String place = ((TextView) findViewById(R.id.newdate_place)).getText().toString();

		// A place or image alone counts as new content even though saving needs a description, and
		// whitespace-only text counts too.
		return (!text.equals("") || !place.equals("") || mImageUri != null);
	}

	@Override
	public void onBackPressed() {
		mIsExit = true;
		if (hasNewContent()) {
			new AlertDialog.Builder(AddNewDateActivity2.this)
					.setMessage(R.string.confirm_add_exit)
					.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Calls the superclass directly so confirming does not bring up this
							// dialog again; the negative button only closes it.
							AddNewDateActivity2.super.onBackPressed();
						}

					}).setNegativeButton(R.string.confirm_no, null).show();
		} else {
			super.onBackPressed();
		}
	}
}
