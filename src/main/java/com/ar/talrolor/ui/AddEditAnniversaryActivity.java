/*
 * Screen for adding or editing one named anniversary, which is stored in the current user's couple
 * info as a name and a date in milliseconds. The intent extras carry an existing name and date; a
 * non-null name means edit mode, which also shows the delete button. The date picker fragment
 * reports the chosen day back through refreshDate, which sets mDate. The done action checks for
 * empty, invalid and unchanged input, then sets the entry and saves it asynchronously, and the
 * save and delete callbacks finish the activity with RESULT_OK on success. Both Back and Up ask
 * for confirmation before discarding changes.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.Util;
import com.ar.talrolor.widget.MinMaxDatePickerDialog;
import com.ar.db.TMCoupleInfo;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddEditAnniversaryActivity extends BaseFragmentActivity {

    public static final String PARAM_ANNI_KEY = "anniversary_key";
    public static final String PARAM_ANNI_VALUE = "anniversary_value";
    /**
     * Null in add mode; in edit mode it is the entry's current name, which stays unchanged even if
     * the user types a new name.
     */
    public String mAnniKey = null;
    /**
     * Zero means no stored date.
     */
    public long mAnniValue = 0;
    /**
     * Holds the date picked during this session. It stays null until a day is picked, and once set
     * it takes precedence over mAnniValue.
     */
    private Date mDate;

    /**
     * Both callbacks are created in setupCallbacks and must exist before a save or delete runs.
     */
    TMService.ITmCallback<Boolean> mSaveAnniversaryCallback;
    TMService.ITmCallback<Boolean> mDeleteAnniversaryCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Styled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_anniversary);
        String title = getString(R.string.page_name_add_anniversary);
        mAnniKey = getIntent().getStringExtra(PARAM_ANNI_KEY);
        mAnniValue = getIntent().getLongExtra(PARAM_ANNI_VALUE, 0);
        if(mAnniKey != null){
        	findViewById(R.id.anniversary_delete).setVisibility(View.VISIBLE);
        	EditText name = (EditText)findViewById(R.id.anniversary_name_input);
        	name.setText(mAnniKey);
        	// The name is appended directly to the edit title with no separator.
        	title = getString(R.string.page_name_edit_anniversary) + mAnniKey;
        	Button time = (Button)findViewById(R.id.new_anniversary_time);
        	time.setText(getDateString(mAnniValue));
        	time.setTextColor(getResources().getColor(R.color.text_comment_color));
        }
        setActionBarTitle(title);
        // The callbacks are set up before the click listeners, which can lead to a save or delete.
        setupCallbacks();
        
        Button date = (Button)findViewById(R.id.new_anniversary_time);
        date.setOnClickListener(mClickListener);
        Button delete = (Button)findViewById(R.id.anniversary_delete);
        delete.setOnClickListener(mClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, R.id.ID_ACTION_DONE, 0, R.string.done)
        .setIcon(R.drawable.navbar_icon_tick)
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }
    
    private void refreshDate(Date date) {
        mDate = date;
        // The pattern is built from "MMM d", the localized day string and " y", and is formatted
        // in the device's configured locale.
        SimpleDateFormat df = new SimpleDateFormat("MMM d" + getString(R.string.day) + " y", getResources ().getConfiguration ().locale);        
        Button btn = (Button)findViewById(R.id.new_anniversary_time);
        btn.setText(df.format(mDate));
        btn.setTextColor(getResources().getColor(R.color.text_comment_color));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// A yes answer calls the superclass onBackPressed directly, which bypasses this
            	// class's override so the user is not asked a second time.
            	if(isContentChanged()){
            		new AlertDialog.Builder(this)
            		.setMessage(R.string.confirm_add_exit)
            		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
            			@Override
            			public void onClick(DialogInterface dialog, int which) {
            				AddEditAnniversaryActivity.super.onBackPressed();
            			}
            		})
            		.setNegativeButton(R.string.confirm_no, null)
            		.show();
            	}else{
            		finish();
            	}
                break;
            case R.id.ID_ACTION_DONE:
            	// The checks run in order (empty, then invalid, then unchanged), and each one
            	// stops the action before anything is saved.
            	if(isContentEmpty()){
            		new AlertDialog.Builder(this)
            		.setMessage(R.string.anniversary_no_data_prompt)
            		.setPositiveButton(R.string.confirm_yes, null)
            		.show();
            		break;
            	}
            	if(!isContentValid()){
            		new AlertDialog.Builder(this)
            		.setMessage(String.format(getString(R.string.anniversary_invalid_data_prompt), getContentInvalidString()))
            		.setPositiveButton(R.string.confirm_yes, null)
            		.show();
            		break;
            	}
            	if(!isContentChanged()){
            		finish();
            		break;
            	}
            	EditText note = (EditText)findViewById(R.id.anniversary_name_input);
            	String eventKey = note.getText().toString().trim();
            	// If no new day was picked, the stored date is kept.
            	long dateValue = mDate == null ? mAnniValue : mDate.getTime();
                TMCoupleInfo couple = TMUser.getCurrent().getCoupleInfo();
                // A rename in edit mode removes the old entry first, so renaming "A" to "B" leaves
                // only "B" rather than both.
                if(mAnniKey != null && !eventKey.equals(mAnniKey)){
                	couple.deleteMemorialDay(mAnniKey);
                }
            	couple.setMemorialDay(eventKey, dateValue);
                // The save is asynchronous, and the screen closes only when the callback reports
                // success.
                couple.save(mSaveAnniversaryCallback);
                break;
        }

        return true;
    }
    private void setupCallbacks(){
    	// super.onComplete runs first. On failure an error alert is shown and the screen stays
    	// open so the user can retry.
    	mSaveAnniversaryCallback = new PairingUtil.MyTmCallback<Boolean>(this, getString(R.string.anniversary_save_prompt)){
    		@Override
    		public void onComplete(Boolean ret, String errorMessage) {
    			super.onComplete(ret, errorMessage);
    			if(!ret){
    				Util.displayErrorAlert(AddEditAnniversaryActivity.this, "Error to save the anniversary", errorMessage);
    			}else{
    				setResult(RESULT_OK);
    				finish();
    			}
    		}
    	};
    	mDeleteAnniversaryCallback = new PairingUtil.MyTmCallback<Boolean>(this, getString(R.string.anniversary_delete_progress_prompt)){
    		@Override
    		public void onComplete(Boolean ret, String errorMessage) {
    			super.onComplete(ret, errorMessage);
    			if(!ret){
    				Util.displayErrorAlert(AddEditAnniversaryActivity.this, "Error to delete the anniversary", errorMessage);
    			}else{
    				setResult(RESULT_OK);
    				finish();
    			}
    		}
    	};
    }
    
	/**
	 * Uses the same pattern and locale as refreshDate, so stored and newly picked dates look alike
	 * on the button.
	 */
	public String getDateString(long time){
        SimpleDateFormat df = new SimpleDateFormat("MMM d" + getString(R.string.day) + " y", getResources ().getConfiguration ().locale);        
		return df.format(new Date(time));	
	}

    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        /**
         * Set through setOwner when the fragment is shown from the click listener.
         */
        AddEditAnniversaryActivity mAddAnniversary;

        public void setOwner(AddEditAnniversaryActivity activity) {
            mAddAnniversary = activity;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment that the system recreated has no owner set; its activity is the owner.
            if (mAddAnniversary == null) mAddAnniversary = (AddEditAnniversaryActivity) getActivity();
            // Default to the stored anniversary date, or today if none is set
        	Calendar defaultValue  = Calendar.getInstance();
        	if(mAddAnniversary.mAnniValue != 0) defaultValue.setTimeInMillis(mAddAnniversary.mAnniValue);
            MinMaxDatePickerDialog picker = new MinMaxDatePickerDialog(defaultValue, getActivity(),
            		this, false);
            picker.setCancelable(true);
            picker.setCanceledOnTouchOutside(true);
            
            return picker;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker reports a zero-based month, which GregorianCalendar expects, and the
            // result is local midnight. Picking the same day therefore counts as unchanged only if
            // the stored value is exactly that midnight.
            mAddAnniversary.refreshDate(new Date(new GregorianCalendar(year, month, day).getTimeInMillis()));
            dismiss();
        }
    }
    
    
    /**
     * True when the trimmed name is blank or there is neither a picked nor a stored date.
     */
    public boolean isContentEmpty(){
        EditText note = (EditText)findViewById(R.id.anniversary_name_input);
    	// A value of 0 for mAnniValue means no stored date. The name length is checked after
    	// trimming.
    	if(note.getText().toString().trim().length()==0 || (mDate == null && mAnniValue==0)) return true;
    	return false;
    }
    /**
     * Returns the character quoted in the invalid-data message, which is the same one
     * isContentValid rejects.
     */
    String getContentInvalidString(){
    	return ";";
    }
    boolean isContentValid(){
        EditText note = (EditText)findViewById(R.id.anniversary_name_input);
    	// The untrimmed text is checked, so a semicolon anywhere in the name fails validation.
    	return !note.getText().toString().contains(";");
    }
    /**
     * In edit mode, input counts as unchanged when the trimmed name equals the key and the date is
     * either not picked or has the same milliseconds. In add mode it counts as unchanged only when
     * the field is empty and no date is picked, and that length is not trimmed, so typed spaces
     * count as a change.
     */
    public boolean isContentChanged(){
        EditText note = (EditText)findViewById(R.id.anniversary_name_input);
    	if(mAnniKey != null){
    		if(note.getText().toString().trim().equals(mAnniKey) && (mDate == null || mDate.getTime() == mAnniValue)) return false;
    	}else{
    		if(note.getText().length() <= 0 && mDate == null) return false;
    	}
    	return true;
    }

  	@Override
  	public void onBackPressed() {
      	// Uses the same confirmation as the Up button, and a yes answer skips this override.
      	if(isContentChanged()){
      		new AlertDialog.Builder(this)
      		.setMessage(R.string.confirm_add_exit)
      		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
      			@Override
      			public void onClick(DialogInterface dialog, int which) {
      				AddEditAnniversaryActivity.super.onBackPressed();
      			}
      		})
      		.setNegativeButton(R.string.confirm_no, null)
      		.show();
      	}else{
      		super.onBackPressed();
      	}
  	}

    private View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// The clicked view is matched by identity against the views looked up by id.
        	if(v ==  findViewById(R.id.new_anniversary_time)){
                DialogFragment newFragment = new DatePickerFragment();
                ((DatePickerFragment) newFragment).setOwner(AddEditAnniversaryActivity.this);
                newFragment.show(getSupportFragmentManager(), "datePicker");
        	}
        	else if(v ==  findViewById(R.id.anniversary_delete)){
        		// Delete only works in edit mode with a non-empty name. After confirmation it
        		// removes the entry and saves, and the delete callback closes the screen on
        		// success.
        		if(mAnniKey != null && mAnniKey.length() != 0){
        			String dialogMessage = String.format(getString(R.string.anniversary_delete_prompt), mAnniKey);
		    		new AlertDialog.Builder(v.getContext())
		    		.setMessage(dialogMessage)
		    		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
		    			@Override
		    			public void onClick(DialogInterface dialog, int which) {
		                    TMCoupleInfo couple = TMUser.getCurrent().getCoupleInfo();
		                    couple.deleteMemorialDay(mAnniKey);
		                    couple.save(mDeleteAnniversaryCallback);
		    			}
		    		})
		    		.setNegativeButton(R.string.confirm_no, null)
		    		.show();
        		}
        	}
        }
    };
}
