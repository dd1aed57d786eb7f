/*
 * Shows one note, looked up by the "objectId" extra in the application-wide data store. Its
 * description is tinted by the creator's gender, and a comment-count button is tinted when some
 * comments are unread. The view is rebuilt in both onCreate and onResume, so changes made in other
 * screens show on return. If the note is missing, it opens LoadingActivity when the store is empty
 * and the timeline otherwise. Menu actions open the editor or delete the note, and the local copy
 * is removed only after the delete callback reports success.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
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

public class ShowNoteActivity2 extends BaseFragmentActivity implements  View.OnClickListener{
	static final String TAG = ShowNoteActivity2.class.getSimpleName();

	String mObjectId;
	Note mNote;
	TMUser mCreator = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_show_note);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_note2);

        Bundle extras = getIntent().getExtras();
        // Callers must supply an objectId extra, because getExtras() is used here without a null
        // check.
        mObjectId = extras.getString("objectId");

        setupComponents();
	}

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the view is built twice; the
        // repeat refreshes the note after returning from the editor or comments.
        setupComponents();
    }

    public void setupComponents()
    {
        mNote = getDataCenter().find(mObjectId);

        if (mNote == null) {
            Util.TMLogger.LogW(TAG, "Failed to find : " + mObjectId + " from data center");
            // An empty store sends the user to LoadingActivity and closes this screen; a non-empty
            // store that lacks the note falls back to the timeline instead.
            if (getDataCenter().isDataEmpty())
            {
                startActivity(new Intent(this, LoadingActivity.class));
                finish();
            }
            else{
                enterTimeline();
            }
            return;
        }
        TMUser me = TMUser.getCurrent();

        // get the creator user object
        if (me.getId().compareTo(mNote.mCreatedByUser) == 0) {
            mCreator = me;
        } else {
            mCreator = me.getPairedUser();
        }

        TextView description = (TextView)findViewById(R.id.shownote_description);
        description.setText(mNote.mDescription);

        if (mCreator.getGender() == TMUser.GENDER_FEMALE) {
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_pink);
            // The background tiles across the width and extends its edge pixels down the height.
            d.setTileModeX(Shader.TileMode.REPEAT);
            d.setTileModeY(Shader.TileMode.CLAMP);
            description.setBackgroundDrawable(d);
        }
        else
        {
            BitmapDrawable d = (BitmapDrawable) getResources().getDrawable(R.drawable.editplan_bg_green);
            d.setTileModeX(Shader.TileMode.REPEAT);
            d.setTileModeY(Shader.TileMode.CLAMP);
            description.setBackgroundDrawable(d);
        }

        TextView message = (TextView) findViewById(R.id.showedit_message_number);
        message.setOnClickListener(this);

        // Read styling is the default and is replaced only when some comments are unread, with the
        // variant chosen by the partner's gender. For example, 5 comments with 3 read gives unread
        // styling, while 5 with 5 read keeps the read styling.
        int msg_icon = R.drawable.commentread_male_large;
        int icon_color = getResources().getColor(R.color.comment_number_read);

        if(mNote.mReadComments < mNote.mComments) {

            TMUser partner = TMUser.getCurrent().getPairedUser();
            if(partner.getGender() == TMUser.GENDER_FEMALE) {
                msg_icon = R.drawable.commentunread_female_large;
                icon_color  = getResources().getColor(R.color.comment_number_unread_female);
            } else {
                msg_icon = R.drawable.commentunread_male_large;
                icon_color  = getResources().getColor(R.color.comment_number_unread_male);
            }
        }

        message.setCompoundDrawablesWithIntrinsicBounds(msg_icon, 0, 0, 0);
        message.setTextColor(icon_color);
        message.setText(String.valueOf(mNote.mComments));
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.show_date_menu, menu);
		return true;
	}

    public MainApplication getDataCenter() {
        return (MainApplication)getApplicationContext();
    }



	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		Bundle extras;
		// Every branch returns true, so unmatched items are still reported as handled.
		switch (item.getItemId()) {
		      case android.R.id.home:
		        // app icon in action bar clicked; go home
		        enterTimeline();   
		        break;
			case R.id.menu_moment_edit:
				extras = new Bundle();
				// The editor receives the same "objectId" key that this activity reads.
				extras.putString("objectId", mObjectId);
				Intent intent = new Intent(ShowNoteActivity2.this,
						EditNoteActivity.class);
				intent.putExtras(extras);
				startActivity(intent);
				break;
			case R.id.menu_moment_delete:
				deleteItem();
				break;
			default:
				break;
		}
		return true;
	}
	
	
	private void deleteItem()
	{
		   new AlertDialog.Builder(ShowNoteActivity2.this)
           .setMessage(R.string.confirm_delete)
           .setPositiveButton(R.string.confirm_yes
        	    , new DialogInterface.OnClickListener() {
       	    	@Override
       	    	public void onClick(DialogInterface dialog, int which) {	    		
       	    		// Delete item here
   	    			new TMDataManager().delete(mObjectId, new TMService.ITmCallback<Boolean>(){
	    				
                           ProgressDialog dialog = new ProgressDialog(ShowNoteActivity2.this);
	    				
	    				@Override
	    				public void onProgress(Long percentage) {}
	    				
	    				@Override
	    				public void onPreExecute() {	    	
	    					dialog.setMessage("Deleting");
	    					dialog.setCancelable(false);
	    		        	dialog.show();          
	    				}
	    				
	    				@Override
	    				public void onComplete(Boolean isSucceed, String error) {
	    					try{
	    						dialog.dismiss();
	    						dialog = null;
    						} catch(Exception ex){}
	    					
	    					// On failure the note stays in the store and this screen stays open
	    					// behind the error alert; on success the cached note is removed before
	    					// finishing, so no other screen finds it again.
	    					if (!isSucceed) {
	    						Util.displayErrorAlert(ShowNoteActivity2.this, getString(R.string.error_post), error);
	    					} else {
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
		// The clicked view is matched against the comment-count TextView, the only view this
		// activity registers itself on.
		if (v == findViewById(R.id.showedit_message_number)) {
			Intent intent = new Intent(ShowNoteActivity2.this, CommentActivity.class);
			// The comment screen gets the note's own id under the key "eventid", not "objectId".
			intent.putExtra("eventid", mNote.mObjectId);
			startActivity(intent);
		}
	}
    /**
     * Back goes through enterTimeline, the same as the action bar home button, instead of the
     * default back behaviour.
     */
    public void onBackPressed() {
        enterTimeline();
    }
}
