/*
 * Edits an existing note found through the "objectId" extra: the note is copied, and the copy is
 * shown in description, place and date fields tinted by the creator's gender. The Done action
 * compares the fields with the original note and builds ContentValues holding only the changed
 * fields, then sends them through TMDataManager.update. On success the data center is updated from
 * the returned values and the screen closes. The date button opens DatePickerFragment, which
 * reports back through refreshDate, and leaving with unsaved changes asks for confirmation first.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditDateActivity extends BaseFragmentActivity implements View.OnClickListener {
    private TextEmoticonKeyboardView mKeyboard;
    /**
     * Set only by refreshDate; tells the change check and the save that a new date was picked.
     */
    private boolean mIsDateDirty;
    /**
     * Date shown on the time button; stays null for a someday note until a date is picked.
     */
    private Date mDate;
    boolean mIsExit;
    String mObjectId;
    /**
     * mNote is the stored original and is not changed here; mModifiedNote is the copy that edits
     * go into and that is parsed from the server's reply.
     */
    Note mNote, mModifiedNote;
    
    /**
     * The application object serves as the in-memory note store.
     */
    public MainApplication getDataCenter(){
    	return (MainApplication) getApplicationContext();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	setTheme(R.style.Theme_Styled);
    	
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_edit_date);
        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_date_3);
        
        Bundle extras = getIntent().getExtras();
        // Callers must supply extras with "objectId"; getExtras is used without a null check.
        mObjectId = extras.getString("objectId");
        
        setupComponents();
    }    
    
    @Override
    public void onDestroy(){
        if(mKeyboard!=null){
            mKeyboard.deInit();
            mKeyboard = null;
        }
        super.onDestroy();
    }

    private void setupComponents(){
        mNote = getDataCenter().find(mObjectId);
        // With no matching note, the app goes to the loading screen if the store holds no data at
        // all, and otherwise to the timeline.
        if(mNote==null){
        	Util.TMLogger.LogW(TAG, "Failed to find : " + mObjectId + " from data center");
        	if(getDataCenter().isDataEmpty()){
	        	// go to loading activity
	    	    Intent intent = new Intent(this, LoadingActivity.class);
	    	    startActivity(intent);
        		finish();
        	}
        	else
        		enterTimeline();
        }
        else{
            mModifiedNote = Note.copy(mNote);
            
            // theme setting
			TMUser me = TMUser.getCurrent();
			// The creator is the current user when their id matches mCreatedByUser, otherwise the
			// paired user; the creator's gender chooses the field color.
			TMUser creator = me.getId().compareTo(mNote.mCreatedByUser)==0 ? me : me.getPairedUser();
			int colorId = creator.getGender()==TMUser.GENDER_FEMALE ? R.color.female:R.color.male;
        	int c = getResources().getColor(colorId);
        	
            EditText edit;

            edit = (EditText) findViewById(R.id.newdate_description);
            edit.setBackgroundColor(c);
            if(mModifiedNote.mDescription!=null){
                edit.setText(mModifiedNote.mDescription);
                edit.setOnClickListener(this);
            }
            
            if(mModifiedNote.mPlace!=null){
                TextView text = (TextView) findViewById(R.id.newdate_place);
                text.setText(mModifiedNote.mPlace);
                text.setOnClickListener(this);       	
            }
            
            Button time = (Button) findViewById(R.id.newdate_time);            
            time.setOnClickListener(this);      
            
            // A someday note keeps the button's layout text and leaves mDate null.
            if(!mModifiedNote.isSomeday()){
                // The pattern is the abbreviated month, the day followed by the localized day
                // string, then the year, in the device locale.
                SimpleDateFormat df = new SimpleDateFormat("MMM d"+getString(R.string.day)+" y", getResources().getConfiguration().locale);
                mDate = new Date(mModifiedNote.mDate);
                time.setText(df.format(mDate));            	
            }
            
            mKeyboard = new TextEmoticonKeyboardView(this, (ViewGroup)findViewById(R.id.new_date_root_layout), (EditText)findViewById(R.id.newdate_description),
                    findViewById(R.id.emoticon_keyboard_switcher), null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {    
    	MenuItem item = menu.add(0, R.id.ID_ACTION_DONE, 0, R.string.done).setIcon(R.drawable.navbar_icon_tick);
    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	return true;
    }
    
    /**
     * Checks description, place, a picked date, then a photo path, in that order; the first
     * difference found returns true.
     */
    public boolean isFieldChanged(){
    	boolean ret = false;
    	
        String text = ((TextView) findViewById(R.id.newdate_description)).getText().toString();
        // A null original description or place counts as empty. Any non-empty photo path also
        // counts as a change.
        if(!text.equals(mNote.mDescription == null ? "" : mNote.mDescription)){
        	ret = true;
        }
        else{
        	text = ((TextView) findViewById(R.id.newdate_place)).getText().toString();
        	if(!text.equals(mNote.mPlace == null ? "" : mNote.mPlace)){
        		ret = true;
        	}
        	else if(mIsDateDirty){
        		ret = true;
        	}
        	else if(mModifiedNote.mPhotoPath!=null && !mModifiedNote.mPhotoPath.isEmpty()){
        		ret = true;
        	}
        }
        
        return ret;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch(item.getItemId()){
    	case android.R.id.home:
    		onBackPressed();
    		break;
    	case R.id.ID_ACTION_DONE:
    		// objectId is always the first entry, so values.size() > 1 below means at least one
    		// changed field was added.
    		ContentValues values = new ContentValues();
        	values.put("objectId", mModifiedNote.mObjectId);
    		
        	if(isFieldChanged()){
	    		
		        String text = ((TextView) findViewById(R.id.newdate_description)).getText().toString();
		        mModifiedNote.mDescription = text;
		        // Untrimmed text is compared with the original while trimmed text is stored; a
		        // null original with empty text also counts as different here.
		        if(!mModifiedNote.mDescription.equals(mNote.mDescription)){
		        	values.put("description", text.trim());
		        }
		
		        text = ((TextView) findViewById(R.id.newdate_place)).getText().toString();
		        mModifiedNote.mPlace = text;
		        if(!mModifiedNote.mPlace.equals(mNote.mPlace)){
		            values.put("place", text.trim());
		        }    			
	        	
		        if(mIsDateDirty){

	                // A someday note is stored with MAX_DATE_TIME; otherwise the time of the
	                // picked date is sent.
	                long value = mModifiedNote.isSomeday() ? TMDataSchema.MAX_DATE_TIME : mDate.getTime();
	                values.put("date", value);
	                mModifiedNote.mDate = mModifiedNote.isSomeday() ? TMDataSchema.MAX_DATE_TIME : mModifiedNote.mDate;
		        }
	
	            if(mModifiedNote.mPhotoPath!=null && !mModifiedNote.mPhotoPath.isEmpty()){
	                values.put("photo_path", mModifiedNote.mPhotoPath);
	            }        	
        	}
	            
	        // Example: editing only the place gives objectId and place, size 2, so an update is
	        // sent; with nothing changed only objectId is present and the screen just closes.
	        if(values.size()>1){
	            TMDataManager dataManager = new TMDataManager();
	            dataManager.update(values, new TMService.ITmCallback<ContentValues>(){
	                
	                ProgressDialog dialog;
	                
	                {
	                    // Built in the instance initializer so it exists before onPreExecute shows
	                    // it.
	                    dialog = new ProgressDialog(EditDateActivity.this);
	                }

	                @Override
	                public void onProgress(Long progress) {
	                }

	                @Override
	                public void onPreExecute() {
	                    dialog.setMessage("Posting");
	                    dialog.setCancelable(false);
	                    dialog.show();
	                }

	                @Override
	                public void onComplete(ContentValues retValues, String error) {
	                    try {
	                        // Any failure while dismissing is swallowed so the result is still
	                        // handled.
	                        dialog.dismiss();
	                        dialog = null;
	                    } catch (Exception e) {
	                    }
	                    
	                    if(retValues==null){
	                        Util.displayErrorAlert(EditDateActivity.this,
	                                EditDateActivity.this.getString(R.string.error_post), error);                                    
	                    }
	                    else{
	                    	// The returned values are parsed into mModifiedNote, which then
	                    	// replaces the stored note before the screen closes.
	                    	getDataCenter().modifyAs(mModifiedNote.parse(retValues));
	                        EditDateActivity.this.finish();
	                    }
	                }});
	        }else{
	        	finish();
	        }
	    	break;
    	}

    
    	return true;
    }

    /**
     * Sets the enabled state on the view and, recursively, on every descendant.
     */
    private void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;
    
            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }
    
    // for date picker
    public static class DatePickerFragment extends DialogFragment
                                implements DatePickerDialog.OnDateSetListener {
        /**
         * Owner whose mModifiedNote sets the start date and whose refreshDate receives the picked
         * date.
         */
        EditDateActivity editDateActivity;
        
    	public void setOwner(EditDateActivity activity){
    		editDateActivity = activity;
    	}
    	
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment that the system recreated has no owner set; its activity is the owner.
            if (editDateActivity == null) editDateActivity = (EditDateActivity) getActivity();
            // Start the picker at the note's date, or at today for someday notes
        	
            final Calendar c = Calendar.getInstance();
            // Calendar starts from the note's own date, so the dialog opens on it.
            if(editDateActivity.mModifiedNote.isSomeday())
            	c.setTime(new Date());
            else
            	c.setTime(new Date(editDateActivity.mModifiedNote.mDate));
            
            MinMaxDatePickerDialog dialog = new MinMaxDatePickerDialog(c, getActivity(), this, true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setMinDateToday();
            return dialog;
        }
    
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // GregorianCalendar takes the zero-based month as the picker gives it and yields
            // midnight local time of that day.
            editDateActivity.refreshDate(new Date(new GregorianCalendar(year, month, day).getTimeInMillis()));
            dismiss();
        }
    }
    
    @Override
    public void onClick(View v) {
        // Compared by identity with the time button; other views using this listener are ignored.
        if (v == findViewById(R.id.newdate_time)) {
            DatePickerFragment newFragment = new DatePickerFragment();
            newFragment.setOwner(this);
            newFragment.show(getSupportFragmentManager(),"datePicker");
        }       
    }
    
    private void refreshDate(Date date){
    	mDate = date;
		// The copy's date is kept in step with mDate so the picker reopens on the newly chosen
		// day.
		mModifiedNote.mDate = mDate.getTime();
		mIsDateDirty = true;
        SimpleDateFormat df = new SimpleDateFormat("MMM d"+getString(R.string.day)+" y", getResources().getConfiguration().locale);
        TextView text = (TextView) findViewById(R.id.newdate_time);
        text.setText(df.format(mDate));  
    }

	@Override
	public void onBackPressed() {
		// With changes, Yes leaves through the superclass back handling and No keeps editing;
		// without changes the screen leaves at once.
		if(isFieldChanged()){
			new AlertDialog.Builder(EditDateActivity.this)
	        .setMessage(R.string.confirm_modified_exit)
	        .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                EditDateActivity.super.onBackPressed();
	            }
	        })
	        .setNegativeButton(R.string.confirm_no, null)
	        .show();
		}
		else{
			super.onBackPressed();
		}
	}
}
