/*
 * Lets the user edit the description of an existing plain note. The note is looked up by the
 * "objectId" extra and kept as the baseline, while edits go into a copy. The description field
 * gets a pink background when the note's creator is female and a green one otherwise; the creator
 * is the current user when the ids match, else the paired user. Done sends objectId plus the
 * trimmed description only when the text differs, through the same TMDataManager.update flow with
 * a progress dialog. Back and Up share one confirmation prompt.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.widget.TextEmoticonKeyboardView;
import com.ar.db.TMDataManager;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

public class EditNoteActivity extends BaseFragmentActivity implements View.OnClickListener {

	
	/**
	 * mModifiedNote is the working copy that gets saved; mNote is the note found in the data
	 * center and serves as the baseline for comparisons.
	 */
	Note             mModifiedNote;	
	Note             mNote;
	
	String 			 mObjectId;
	boolean 		 mIsExit;
	private TextEmoticonKeyboardView mKeyboard;
	
	public MainApplication getDataCenter()
	{
		return (MainApplication)getApplicationContext();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
					
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		setActionBarTitle(R.string.page_name_edit_note);
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_new_note);
		mObjectId = getIntent().getExtras().getString("objectId"); 
		
		setupComponents();
	}
	
	private void setupComponents()
	{
		// An unknown id leaves mModifiedNote null and binds no views: with an empty data center
		// the loading screen opens and this one finishes, otherwise the timeline is entered.
		mNote = getDataCenter().find(mObjectId);
		if ( null == mNote )
		{	
			Util.TMLogger.LogW(TAG, "Failed to find : " + mObjectId + " from data center");
			if ( getDataCenter().isDataEmpty() )
			{
				startActivity(new Intent(this, LoadingActivity.class));
				finish();	
			}
			else
			{
				enterTimeline();
			}
		}
		else
		{
			mModifiedNote = Note.copy(mNote);			
			TMUser currentUser = TMUser.getCurrent();
			TMUser creator;
			// The note's mCreatedByUser is compared with the current user's id; any other creator
			// is taken to be the paired user.
			if ( currentUser.getId().compareTo(mNote.mCreatedByUser) == 0 )
				creator = currentUser;
			else
				creator = currentUser.getPairedUser();
		
		
			EditText description =  (EditText)findViewById(R.id.newnote_description);
			if ( creator.getGender() == TMUser.GENDER_FEMALE )
			{
			
				BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_pink);
				// The vertical tile mode CLAMP repeats the bitmap's edge pixels instead of
				// repeating the whole image down a tall field.
				bitmapDrawable.setTileModeY(Shader.TileMode.CLAMP);
				description.setBackgroundDrawable(bitmapDrawable);
			}
			else
			{
			
				BitmapDrawable bitmapDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_green);
				bitmapDrawable.setTileModeY(Shader.TileMode.CLAMP);
				description.setBackgroundDrawable(bitmapDrawable);
				
			}
		
			if (null != mModifiedNote.mDescription) {
			
				description.setText(mModifiedNote.mDescription);
				description.setOnClickListener(this);
			}
		
			// The emoticon keyboard is bound to the description field and released in onDestroy.
			mKeyboard = new TextEmoticonKeyboardView(this, (ViewGroup)findViewById(R.id.new_note_root_layout), (EditText)findViewById(R.id.newnote_description), findViewById(R.id.emoticon_keyboard_switcher), null);
		}
		
	}
	
	@Override
	 public void onDestroy() {
		if(null != mKeyboard) {
			mKeyboard.deInit();
			mKeyboard = null;
		}
		
		super.onDestroy();
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.ID_ACTION_DONE, Menu.NONE, R.string.done)
			.setIcon(R.drawable.navbar_icon_tick)
       		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		return true;
	}
	
	/**
	 * Compares the on-screen text with the baseline, so a null baseline description always counts
	 * as changed.
	 */
	public boolean isFieldChanged()
	{
		TextView tv = (TextView)findViewById(R.id.newnote_description);		
		String text = tv.getText().toString();
		if ( !text.equals(mNote.mDescription))
			return true;		
		return false;		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
						    		
		switch ( item.getItemId() )
		{
		case android.R.id.home:
		    	// Home goes through onBackPressed so both exits share one confirmation prompt.
		    	onBackPressed();
		    	break;
		    case R.id.ID_ACTION_DONE:
		    	 
	    		ContentValues values = new ContentValues();
	    		// objectId is always present, so the size > 1 test below means the description
	    		// really changed.
	    		values.put("objectId", mModifiedNote.mObjectId);
	    		if (isFieldChanged()) {
	    			
					TextView tv = (TextView)findViewById(R.id.newnote_description);		
					String text = tv.getText().toString();
					
					mModifiedNote.mDescription = text;		
					if ( !mModifiedNote.mDescription.equals(mNote.mDescription) )
					{
						// The copy keeps the raw text while the trimmed text is sent to the
						// server.
						values.put("description", text.trim());
											}
				}		
				if ( values.size()>1 ) {
					// The progress dialog cannot be cancelled. On a null result an error is shown
					// and the screen stays open; on success the stored note is replaced with the
					// parsed reply and the screen finishes.
					new TMDataManager().update(values, new TMService.ITmCallback<ContentValues>() { 			
						ProgressDialog	dialog = new ProgressDialog(EditNoteActivity.this);
				
						@Override
						public void onProgress(Long progress) { }		
						@Override
						public void onPreExecute()
						{
							dialog.setMessage("Posting");
							dialog.setCancelable(false);			
							dialog.show();
						}			
						@Override
						public void onComplete(ContentValues retValues, String error) {	
							try {
								dialog.dismiss();
								dialog = null;
							} catch (Exception e) {}
							if (retValues == null) {
								Util.displayErrorAlert(EditNoteActivity.this, getString(R.string.error_post), error); 
							}
							else {
									// post succeeded
								getDataCenter().modifyAs(mModifiedNote.parse(retValues)); // update data center
								finish();
							}
						}
					});
				}
				else
				finish();
	    	break;
	    		
	    	default:
	    		break;
		}
		return true;
		
	}
		
	/**
	 * Sets the enabled state on the view and then recursively on every descendant of a ViewGroup.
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

	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onBackPressed() {
       	// The prompt appears only when the text differs from the baseline; a confirmed exit runs
       	// the normal back behaviour.
       	if (isFieldChanged())
       							
       		new AlertDialog.Builder(this).setMessage(R.string.confirm_modified_exit)

       		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

       			public void onClick(DialogInterface dialog, int which) {
       				EditNoteActivity.super.onBackPressed();		                    		                    	
		            }
		        })
		        .setNegativeButton(R.string.confirm_no, null).show();
       	else
       		super.onBackPressed();
	}
}
