/*
 * Resolves an event id from the launching intent to a note and forwards to the screen that shows
 * it. onCreate calls init, which reads "objectId" and runs localQuery(true). If the local query
 * finds no row, syncdata runs, and its success runs localQuery(false), so at most one sync happens
 * per launch. A found row is parsed into a Note and added to the application data center. dispatch
 * then reads it back, picks the note, moment or date screen, passes the same id on and finishes. A
 * failed sync or a second empty result shows a dialog that leads to the timeline.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ar.MainApplication;
import com.ar.talrolor.data.Note;
import com.ar.db.TMDataManager;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import java.util.List;

public class ShowDispatchActivity extends BaseFragmentActivity {
	
	TMUser 			mCreator = null;
	Note 			mNote;
	/**
	 * Id read from the "objectId" extra; it is the query argument and the id forwarded to the
	 * target screen.
	 */
	String			mObjectId;
	/**
	 * Shared by the query and sync callbacks: shown before each query or sync and dismissed when
	 * it completes.
	 */
	ProgressDialog 	mProgressDialog;
	
    /**
     * @return the mDateCenter
     */
    public MainApplication getDataCenter() {
        return (MainApplication)getApplicationContext();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before any view is inflated so the layout picks it up.
		setTheme(R.style.Theme_Styled);
		setContentView(R.layout.activity_show_dispatch);
		super.onCreate(savedInstanceState);
		init();
	}
	
	@SuppressWarnings("rawtypes")
	private void dispatch() {
		// Relies on localQuery having just added the parsed note to the data center under this id.
		mNote = getDataCenter().find(mObjectId);
		Class 	activityClass;
		// The note type is checked first, so a note-type event with a photo still opens the note
		// screen. Other events split on whether a photo URI exists.
		if (mNote.mType==TMDataSchema.EVENT_VALUE.TYPE_NOTE) {
			activityClass = ShowNoteActivity2.class;
		}
		else if (mNote.getPhotoUri() != null) {
			activityClass = ShowMomentActivity3.class; // moment
		}
		else {
			activityClass = ShowDateActivity.class; // no photo
		}
		Intent intent = new Intent(this, activityClass);
		Bundle bundle = new Bundle();
		bundle.putString("objectId", mObjectId);
		intent.putExtras(bundle);
		startActivity(intent);	
		// Finishing removes this dispatcher from the back stack, so back from the target screen
		// does not re-run the lookup.
		finish();
	}
	
	/*
	 * init
	 */
	private void init() {
        Bundle bundle = this.getIntent().getExtras();        
        // The launching intent must carry extras with "objectId"; getExtras returns null
        // otherwise.
        mObjectId = bundle.getString("objectId");
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Loading");
        // Not cancelable, so the user cannot dismiss the spinner while a query or sync is in
        // flight.
        mProgressDialog.setCancelable(false);
		localQuery(true);
	}
	
	/*
	 * syncdata
	 */
	private void syncdata(){
        TMDataManager mgr = new TMDataManager();
        mgr.syncData(new TMService.ITmCallback<Boolean>(){

			@Override
			public void onPreExecute() {
			}

			@Override
			public void onProgress(Long completeByte) {
			}

			@Override
			public void onComplete(Boolean ret,
					String errorMessage) {
				// On sync failure the server's error text is shown and the screen leaves for the
				// timeline.
				if(!ret){
					try{
                        mProgressDialog.dismiss();
                    }catch(Exception e){

                    }
                    noDataDialogAndLeave(errorMessage);
				}else{
		            // Passing false means a still-empty result ends in "No data found." instead of
		            // another sync.
		            localQuery(false);
				}
			}        	
        });
	}

	/*
	 * localQuery
	 */
	private void localQuery(final boolean syncIfNoRet) {
        mProgressDialog.show();
        // Produces the selection "objectId = ?", with the id bound through selectionArgs.
        String selection = String.format("%s = ?","objectId");
        String[] selectionArgs = new String[]{mObjectId};
        TMDataManager mgr = new TMDataManager();
        mgr.query(null,selection, selectionArgs,null,
        		new TMService.ITmCallback<List<ContentValues>>() {

					@Override
					public void onPreExecute() {
					}

					@Override
					public void onProgress(Long completeByte) {
					}

					@Override
					public void onComplete(List<ContentValues> result,
							String errorMessage) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        	
                        }
                        // do query fail
                        if (result == null || result.size() == 0) {
                        	// Example: first launch, nothing cached locally, so the result is
                        	// empty with syncIfNoRet true. The spinner is shown again and a sync
                        	// starts; an empty retry then ends in the dialog.
                        	if( syncIfNoRet ) {
                                // sync data, then query again
                                mProgressDialog.show();
                                syncdata();
                        	}
                        	else {
	                            noDataDialogAndLeave("No data found.");                        		
                        	}
                        }
                        else {
                        	// Only the first matching row is used.
                        	getDataCenter().add(new Note().parse(result.get(0)));            				
                			dispatch();                            
                        }
					}});
	}
	
	private void noDataDialogAndLeave(String msg) {
        new AlertDialog.Builder(ShowDispatchActivity.this)
        .setMessage(msg)
        .setPositiveButton(R.string.confirm_yes,
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(
            DialogInterface dialog, int which) {
        	  // Confirming is the only way out of this screen here: the dialog leads to the
        	  // timeline.
        	  enterTimeline();
          }
        }).show();			
	}
	
    @Override
    public void enterTimeline() {
    	// Starts the timeline and finishes, so back from the timeline does not return here.
    	startActivity(new Intent(ShowDispatchActivity.this, TimelineActivity.class));
    	finish();				
    }
	
	@Override
	protected void onResume() {
	    super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.show_moment_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    // The up button just closes this screen.
	    case android.R.id.home:
	        finish();
	        break;
	    }
	    return true;
	}
}
