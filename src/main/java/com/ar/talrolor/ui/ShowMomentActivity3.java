/*
 * Shows one moment from the application data center, chosen by the "objectId" extra: its photo,
 * description, place, date, an info band colored by the creator's gender, and its comment count.
 * onCreate only sets the layout and sizes a top margin view to the image. setupComponents fills in
 * the content on every onResume, so changes made on the edit or comment screens appear on return.
 * Tapping the count opens comments, and tapping the image opens the full-screen image screen. The
 * menu offers edit, delete and, for photos only, share. Back and up go to the timeline.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.ImageLoader.DeferredImageLoaderRequest;
import com.ar.talrolor.widget.PassingTouchEventView;
import com.ar.db.TMDataManager;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ShowMomentActivity3 extends BaseFragmentActivity implements View.OnClickListener {
	
	Note mNote;
	String	mObjectId;
    /**
     * Id of whichever of the two comment-count views is in use; set in setupComponents and read by
     * onResume and onClick.
     */
    private int mMessageId;
    /**
     * Makes the pre-draw listener resize the header only once, after the first layout with a
     * nonzero width.
     */
    private boolean mFirstGlobalLayoutPerformed;

    /**
     * @return the mDateCenter
     */
    public MainApplication getDataCenter() {
        return (MainApplication)getApplicationContext();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Styled);
		// The up arrow is handled in onOptionsItemSelected, which goes to the timeline.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_show_moment);
        
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_edit_moment_3);
        Bundle bundle = this.getIntent().getExtras();
        mObjectId = bundle.getString("objectId");

        // Prepare top margin to hide the current image that is below the top.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                ViewGroup.LayoutParams.MATCH_PARENT, View.MeasureSpec.EXACTLY);
        // Gives the header an initial height from measuring the image before layout; the pre-draw
        // listener replaces it once real sizes exist.
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(
                ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.EXACTLY);
        View image = findViewById(R.id.showedit_moment_image);
        image.measure(widthMeasureSpec, heightMeasureSpec);
        int measuredHeight = image.getMeasuredHeight();
        setHeaderHeight(measuredHeight);        
        View root = findViewById(R.id.showedit_moment_root_layout);
        ViewTreeObserver vto = root.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                View image = findViewById(R.id.showedit_moment_image_layout);
                // The header is made square: its height is the image layout's width, so a 720 px
                // wide layout gives a 720 px top margin. A width of 0 means layout has not
                // happened yet, so the listener waits.
                int height = image.getWidth();
                if (mFirstGlobalLayoutPerformed || height == 0) {
                    // Returning true lets every draw proceed; the listener stays registered, but
                    // the flag makes it a no-op.
                    return true;
                } else {
                    setHeaderHeight(height); 
                    mFirstGlobalLayoutPerformed = true;
                    return true;
                }
            }
        });
    }
    
	private void setupComponents() {
		// The note can be missing, for example when the data center was emptied. In that case this
		// screen leaves for the loading screen if nothing is loaded, otherwise for the timeline.
		// onResume skips its own work when mNote is null.
		mNote = getDataCenter().find(mObjectId);
		if(mNote == null){
			Util.TMLogger.LogW(TAG, "Failed to find : "+mObjectId+" from data center");
			if(getDataCenter().isDataEmpty()){
				startActivity(new Intent(this, LoadingActivity.class));
				finish();
			}
			else{
				enterTimeline();
			}
		}else{
	        // With a photo, the image loads in the photo layer and the description needs no
	        // minimum height. Without one, the photo layer is hidden and the description keeps six
	        // lines so the text area is not collapsed.
	        if (mNote.getPhotoUri() != null) {
	            ImageViewTouch image = (ImageViewTouch) findViewById(R.id.showedit_moment_image);
	            DeferredImageLoaderRequest.request(mNote,image);

	            View layer1 = findViewById(R.id.showedit_moment_photo_layer_layout);
	            layer1.setVisibility(View.VISIBLE);
	            TextView tv = (TextView) findViewById(R.id.showedit_description);
	            tv.setMinLines(0);
	        } else {
	            findViewById(R.id.showedit_moment_photo_layer_layout).setVisibility(View.GONE);
	            View view = findViewById(R.id.showedit_moment_root_layout);
	            view.setBackgroundColor(getResources().getColor(R.color.bg_app));
                TextView descTV = (TextView) findViewById(R.id.showedit_description);
                descTV.setMinLines(6);
	        }
	
	        if (mNote.mDescription != null) {
		        TextView tv = (TextView) findViewById(R.id.showedit_description);
		        tv.setText(mNote.mDescription);
	        }
	        if (mNote.mPlace != null) {
		        TextView tv = (TextView) findViewById(R.id.showedit_place);
		        tv.setText(mNote.mPlace);
	        }
	
	        TextView tv = (TextView) findViewById(R.id.showedit_time);
	        // Someday notes keep whatever text the time view already has. Other notes show the
	        // date as month, day, the localized day word and year, in the device locale.
	        if(!mNote.isSomeday()) {
		        SimpleDateFormat format = new SimpleDateFormat("MMM d"+getString(R.string.day)+" y", getResources().getConfiguration().locale);
		        java.util.Date date = new java.util.Date(mNote.mDate);
		        tv.setText(format.format(date));
	        }
	        
	        TMUser creator;
	        TMUser current = TMUser.getCurrent();
	        // The creator is the current user when the ids match; otherwise it is taken to be the
	        // paired user.
	        if (current.getId().compareTo(mNote.mCreatedByUser) == 0 ) {
	        	creator = current;
	        }
	        else {
	        	creator = current.getPairedUser();
	        }
	        RelativeLayout infoLayout = (RelativeLayout)findViewById(R.id.showedit_info_layout);
	        int bgColor;
	        if (creator.getGender() == TMUser.GENDER_FEMALE) { // female
	        	bgColor = getResources().getColor(R.color.info_bg_female);
	        }
	        else {
	        	bgColor = getResources().getColor(R.color.info_bg_male);
	        }
	        infoLayout.setBackgroundColor(bgColor);
	        
	        // Photo and non-photo layouts each have their own count view; the unused one is
	        // hidden, and mMessageId records the visible one.
	        if (mNote.getPhotoUri() != null) { // photo note
	            mMessageId = R.id.showedit_message_number;
	            View msgView2 = findViewById(R.id.showedit_message_number_2);
	            msgView2.setVisibility(View.GONE);
	            // The top margin view is given the photo layer as its dispatcher.
	            PassingTouchEventView eventView = (PassingTouchEventView) findViewById(R.id.showedit_top_margin);
	            ViewGroup dispatcher = (ViewGroup) findViewById(R.id.showedit_moment_photo_layer_layout);
	            eventView.setDispatcher(dispatcher);	            
	        }
	        else {
	        	mMessageId = R.id.showedit_message_number_2;
	        	View msgView1 = findViewById(R.id.showedit_message_number);
	        	msgView1.setVisibility(View.GONE);	        	
	        }
	        TextView msg = (TextView) findViewById(mMessageId);
	        msg.setVisibility(View.VISIBLE);
	        msg.setOnClickListener(this);    
            
	        int commentIcon = R.drawable.commentread_male_large;
	        int commentColor = getResources().getColor(R.color.comment_number_read);
	        // Unread is counted against the total. For example, 3 comments with 1 read gives the
	        // unread icon, colored by the partner's gender, while 3 of 3 read keeps the default
	        // read icon and color.
	        if( mNote.mReadComments < mNote.mComments ) {
	        	TMUser partner = TMUser.getCurrent().getPairedUser();
	        	if ( partner.getGender() == TMUser.GENDER_FEMALE) { // female
	            	commentIcon =  R.drawable.commentunread_female_large;
	            	commentColor = getResources().getColor(R.color.comment_number_unread_female);
	        	}
	        	else {
	        		commentIcon = R.drawable.commentunread_male_large;
	        		commentColor = getResources().getColor(R.color.comment_number_unread_male);
	        	}
	        }
	        msg.setCompoundDrawablesWithIntrinsicBounds(commentIcon, 0, 0, 0);
	        msg.setTextColor(commentColor);
	        msg.setText(String.valueOf(mNote.mComments));

	        ImageViewTouch image = (ImageViewTouch) findViewById(R.id.showedit_moment_image);
	        // Zoom and scroll are off here; tapping the image opens ShowImageActivity, which
	        // enables them.
	        image.setScaleEnabled(false);
	        image.setScrollEnabled(false);
	        
	        View ivClk = findViewById(R.id.showedit_moment_image_layout);
	        ivClk.setOnClickListener(this);	
		}
	}
    
    /**
     * Sets the top margin view's height in pixels; used for the initial estimate and the square
     * size.
     */
    public void setHeaderHeight(int height) {
        View top = findViewById(R.id.showedit_top_margin);
        ViewGroup.LayoutParams vParams = top.getLayoutParams();
        vParams.height = height;
        top.setLayoutParams(vParams);
    }
    
	@Override
	protected void onResume() {
	    super.onResume();
	    // Rebuilt on every resume so edits and new comments show when returning.
	    setupComponents();
	    if(mNote != null){
	        TextView tv = (TextView) findViewById(mMessageId);
	        tv.setOnClickListener(this);
	    	tv.setText(String.valueOf(mNote.mComments));
	    }
	    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.show_moment_menu, menu);
	    // Only a photo can be shared: the Facebook preview renders it under its template.
	    menu.findItem(R.id.menu_moment_share).setVisible(mNote != null && mNote.getPhotoUri() != null);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        enterTimeline();
	        break;
	    case R.id.menu_moment_edit: {
	    	Bundle bundle = new Bundle();
	    	bundle.putString("objectId", mObjectId);
	    	// Only the id is passed; onResume reloads the note when the edit screen returns.
	    	Intent intent = new Intent(this, EditMomentActivity.class);
	    	intent.putExtras(bundle);
	    	startActivity(intent);
	    	break;
	    }
	    case R.id.menu_moment_delete:
	    	deleteItem();
	        break;
	    case R.id.menu_moment_share:
	    	startActivity(new Intent(this, FbPreviewActivity2.class).putExtra("objectId", mObjectId));
	    	break;
	    }
	    return true;
	}
    
	private void deleteItem(){
		// Deletion runs only after the user confirms; the negative button just closes the dialog.
		new AlertDialog.Builder(this)
		.setMessage(R.string.confirm_delete)
		.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
		        TMDataManager mgr = new TMDataManager();
		        mgr.delete(mObjectId, new TMService.ITmCallback<Boolean>(){

					// Shown in onPreExecute and dismissed in onComplete.
					ProgressDialog dialog = new ProgressDialog(ShowMomentActivity3.this);
					@Override
					public void onProgress(Long completeByte) {
						
					}
					@Override
					public void onPreExecute() {
						dialog.setMessage("Deleting");
						dialog.setCancelable(false);
						dialog.show();
					}
					@Override
					public void onComplete(
							Boolean isSucceed,
							String errorMessage) {
						try{
							dialog.dismiss();
							dialog = null;}
						catch(Exception e){
							
						}
						if(!isSucceed){
				    		Util.displayErrorAlert(ShowMomentActivity3.this, 
				    				getString(R.string.error_post),
				    				errorMessage);
						}
						else{
							// On success, the note is removed from the data center too, so the
							// timeline stops listing it, and this screen closes.
							getDataCenter().remove(mObjectId);
							finish();
						}
					}        	
		        });
			}
		})
		.setNegativeButton(R.string.confirm_no, null).show(); 
	}

	@Override
	public void onClick(View v) {
		// Matches the tapped view against the current count view, which depends on whether the
		// note has a photo.
		if (v == findViewById(mMessageId) ) {
	        Intent intent = new Intent(this, CommentActivity.class);
	        intent.putExtra("eventid", mNote.mObjectId);
	        startActivity(intent);			
		}
		else if ( v == findViewById(R.id.showedit_moment_image_layout) ){
            Intent intent = new Intent(this, ShowImageActivity.class);
            intent.putExtra(ShowImageActivity.PARAM_OBJID, mNote.mObjectId);
            startActivity(intent);			
		}
	}

	@Override
	public void onBackPressed() {
	    // Back always goes to the timeline rather than to the previous screen.
	    enterTimeline();	
	}
}
