/*
 * Lets the user edit an existing moment's description, place, date and photo crop, then sends only
 * the changed fields to the data layer. onCreate looks the note up by the "objectId" extra and
 * keeps it as the baseline in mInputNote, while edits go into the copy in mCachedNote. The camera,
 * gallery and crop screens are launched for a result, and onActivityResult folds their outcomes
 * into the copy. A picked photo waits in mTemporarySelectImagePath until its crop is confirmed.
 * Done builds a ContentValues of objectId plus each changed field and ROI, and calls
 * TMDataManager.update only when more than objectId is present; Back and Up ask for confirmation
 * when an edit is pending.
 */
package com.ar.talrolor.ui;

import android.app.Activity;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ar.MainApplication;
import com.ar.Util;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.ImageLoader.DeferredImageLoaderRequest;
import com.ar.talrolor.util.ImageLoader.Roi;
import com.ar.talrolor.widget.MinMaxDatePickerDialog;
import com.ar.talrolor.widget.TextEmoticonKeyboardView;
import com.ar.db.TMDataConfig;
import com.ar.db.TMDataManager;
import com.ar.db.TMDataSchema;
import com.ar.db.TMService;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EditMomentActivity extends BaseFragmentActivity  implements View.OnClickListener {
	
	
	/**
	 * Request codes that onActivityResult uses to tell apart results from the camera, the gallery
	 * and the crop screen.
	 */
	private static final int TAKE_PICTURE_IMAGE = 100;								
	private static final int PICK_IMAGE = 101;	
	private static final int ADJUST_ROI = 102;
	
    /**
     * File.createTempFile puts a random part between this prefix (plus timestamp) and the suffix.
     */
    private static final String JPEG_FILE_PREFIX = "galrono_";
    private static final String JPEG_FILE_SUFFIX = ".jpx";
		
	/**
	 * Date shown on the time button; it stays null for a someday note until refreshDate sets it.
	 */
	private Date 					mDate;
	
		
	/**
	 * Output file handed to the camera; it is read back when the camera returns and survives
	 * activity recreation through the saved state.
	 */
	private Uri 					mCameraCreatedImageUri;
	/**
	 * Set only by refreshDate; it makes isFieldChanged true and makes Done send a date.
	 */
	private boolean					mIsDateDirty;	
	/**
	 * Path of a photo just taken or picked; it is copied into mCachedNote.mPhotoPath only when its
	 * crop returns RESULT_OK.
	 */
	private String          		mTemporarySelectImagePath;
	
	
	/**
	 * Working copy that all edits go into; mInputNote is the baseline that isFieldChanged,
	 * isROIChanged and the Done handler compare against.
	 */
	private Note					mCachedNote;
	private ImageViewTouch		 	mImageView;	
	private Note					mInputNote;
	private TextEmoticonKeyboardView mKeyboard;
	

	private String 					mObjectId;
	
	/**
	 * Group and item ids for the photo context menu, matched in onContextItemSelected.
	 */
	static int sImageGroupID = 10;
	static int sCameraID = 11;
	static int sGalleryID = 12;
	static int sChangeRoi = 13;
	
	/**
	 * The application object doubles as the store of notes used for find, isDataEmpty and
	 * modifyAs.
	 */
	public MainApplication getDataCenter()
	{
		return (MainApplication)getApplicationContext();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The theme and the Up button are set before super.onCreate and setContentView, so the
		// layout is inflated with this theme.
		setTheme(R.style.Theme_Styled);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setActionBarTitle(R.string.page_name_edit_moment);		
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_new_moments_2);
		// The starting intent must carry extras; getExtras returns null without them, and the
		// getString call would then throw.
		mObjectId = getIntent().getExtras().getString("objectId"); 
		setupComponents();
		// A recreated screen gets back a pending camera or crop result's photo.
		if (savedInstanceState != null) {
			mCameraCreatedImageUri = savedInstanceState.getParcelable("camera_uri");
			mTemporarySelectImagePath = savedInstanceState.getString("temporary_path");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("camera_uri", mCameraCreatedImageUri);
		outState.putString("temporary_path", mTemporarySelectImagePath);
	}
	
	@Override
	 public void onDestroy() {
		if(null != mKeyboard) {
			mKeyboard.deInit();
			mKeyboard = null;
		}
		
		super.onDestroy();
	};
	
	private void setupComponents()
	{		
		// An unknown id leaves mCachedNote null and binds no views: with an empty data center the
		// loading screen is opened and this one finished, otherwise the timeline is entered.
		mInputNote = getDataCenter().find(mObjectId);
		if ( null == mInputNote )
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
			// The copy becomes the working note; the shared note is replaced only through modifyAs
			// after a successful save.
			mCachedNote = Note.copy(mInputNote);						
			mImageView = (ImageViewTouch)findViewById(R.id.showedit_moment_image);
			// Zoom and scroll are off, so the touch image view acts as a fixed preview.
			mImageView.setScaleEnabled(false);
			mImageView.setScrollEnabled(false);
			// A note with a photo loads it and shows the photo layer; without one, the no-image
			// layout is shown instead.
			if (null != mCachedNote.getPhotoUri()) {
				DeferredImageLoaderRequest.request(mCachedNote, mImageView);
				findViewById(R.id.showedit_moment_photo_layer_layout).setVisibility(View.VISIBLE);
				setupPhotoView(true);
			} else {
				setupPhotoView(false);
			}
			
			if (null != mCachedNote.mDescription) {				
				TextView description = (TextView)findViewById(R.id.showedit_description);
				description.setText(mCachedNote.mDescription);
				description.setOnClickListener(this);
			}
			if (null != mCachedNote.mPlace) {				
				TextView place = (TextView)findViewById(R.id.showedit_place);
				place.setText(mCachedNote.mPlace);
				place.setOnClickListener(this);
			}
			
			Button b = (Button) findViewById(R.id.showedit_time);
			b.setOnClickListener(this);		
			
			// A someday note keeps the button's layout text. The format puts the localized
			// R.string.day suffix after the day number, in the device locale.
			if (!mCachedNote.isSomeday())
			{
				SimpleDateFormat sdf = new SimpleDateFormat(
						"MMM d" + getString(R.string.day) +" y", getResources().getConfiguration().locale);
				mDate = new Date(mCachedNote.mDate);
				b.setText(sdf.format(mDate));
			}
			ImageView imagePlus = (ImageView)findViewById(R.id.showedit_moment_change_photo);
			imagePlus.setOnClickListener(this);
			// Both photo icons open the same context menu, and onClick opens it on a plain tap.
			registerForContextMenu(findViewById(R.id.showedit_moment_change_photo));
			
			ImageView imageAdd = (ImageView)findViewById(R.id.showedit_select_image_icon);
			imageAdd.setOnClickListener(this);
			registerForContextMenu(findViewById(R.id.showedit_select_image_icon));
			
			// The emoticon keyboard is bound to the description field and released in onDestroy.
			mKeyboard = new TextEmoticonKeyboardView(this, (ViewGroup)findViewById(R.id.new_moment_root_layout), (EditText)findViewById(R.id.showedit_description), findViewById(R.id.emoticon_keyboard_switcher), null);
		}
	}
	
	/**
	 * Exactly one of the has-image and no-image layouts is visible after each call.
	 */
	private void setupPhotoView(boolean hasPhoto) {
		View noImg = findViewById(R.id.showedit_moment_photo_layer_layout_noimg);
		View hasImg = findViewById(R.id.showedit_moment_photo_layer_layout_hasimg);
		if (hasPhoto) {
			hasImg.setVisibility(View.VISIBLE);
			noImg.setVisibility(View.GONE);
		} else {
			hasImg.setVisibility(View.GONE);
			noImg.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.ID_ACTION_DONE, Menu.NONE, R.string.done)
			.setIcon(R.drawable.navbar_icon_tick)
       		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);	
		return true;
	}
	
	/**
	 * Compares the on-screen text with the baseline rather than the copy. A null baseline
	 * description counts as changed, because even an empty field fails equals(null). Any non-empty
	 * photo path on the copy also counts.
	 */
	public boolean isFieldChanged()
	{
		TextView tv = (TextView)findViewById(R.id.showedit_description);		
		String text = tv.getText().toString();
		if ( !text.equals(mInputNote.mDescription))
			return true;
		tv = (TextView)findViewById(R.id.showedit_place);  // place
		String place = tv.getText().toString();
		if ( !place.equals(mInputNote.mPlace))
			return true;
		if ( mIsDateDirty)
			return true;
		if (mCachedNote.mPhotoPath != null && !mCachedNote.mPhotoPath.isEmpty())
				return true;
		return false;		
	}
	
	/**
	 * Reports a change only when all four ROI values of the copy pass IS_INVALID_ROI and at least
	 * one differs from the baseline; the leave prompts use this check.
	 */
	public boolean isROIChanged()
	{
		if ( !TMDataSchema.IS_INVALID_ROI(mCachedNote.mROI_X)
			&& !TMDataSchema.IS_INVALID_ROI(mCachedNote.mROI_Y)
			&& !TMDataSchema.IS_INVALID_ROI(mCachedNote.mROI_W)
			&& !TMDataSchema.IS_INVALID_ROI(mCachedNote.mROI_H) )
		{
			if ( (mCachedNote.mROI_X!=mInputNote.mROI_X)
			    || (mCachedNote.mROI_Y!=mInputNote.mROI_Y)
			    || (mCachedNote.mROI_W!=mInputNote.mROI_W)
			    || (mCachedNote.mROI_H!=mInputNote.mROI_H) )
			{
				return true;			
			}
		}
		return false;
	}
	/**
	 * Unlike isROIChanged, any difference counts here, even invalid values; Done uses this check
	 * to decide whether to send the ROI.
	 */
	public boolean isInvalidOrROIChanged()
	{		
		if ( (mCachedNote.mROI_X!=mInputNote.mROI_X)	    
			 || (mCachedNote.mROI_Y!=mInputNote.mROI_Y)
			 || (mCachedNote.mROI_W!=mInputNote.mROI_W)    
			 || (mCachedNote.mROI_H!=mInputNote.mROI_H) )
		    return true;
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch ( item.getItemId() )
		{
		case android.R.id.home:
		    	// Home leaves at once when nothing changed; otherwise finish runs only if the user
		    	// confirms.
		    	if ( isFieldChanged() || isROIChanged() )
										
					new AlertDialog.Builder(this).setMessage(R.string.confirm_modified_exit)

					.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

						@Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	finish();		                    	
		                }
		            })
		            .setNegativeButton(R.string.confirm_no, null).show();
				else
		      		finish();
		    	break;
		 case R.id.ID_ACTION_DONE:
		 {				
			 // objectId is always present, so size > 1 later means at least one real change was
			 // added.
			 ContentValues values = new ContentValues();
			 values.put("objectId", mCachedNote.mObjectId);
		     if ( isFieldChanged() ) // text, date, photo path changed
			 {				
				TextView tv = (TextView)findViewById(R.id.showedit_description);		
				String description = tv.getText().toString();				
				mCachedNote.mDescription = description;
				// The copy keeps the raw text while the trimmed text is sent. For example, " beach
				// " is stored as " beach " and sent as "beach".
				if ( !mCachedNote.mDescription.equals(mInputNote.mDescription) )
				{
					values.put("description", description.trim());
				}			
				tv = (TextView)findViewById(R.id.showedit_place);  // place
				String place = tv.getText().toString();	
				mCachedNote.mPlace = place;
				if ( !mCachedNote.mPlace.equals(mInputNote.mPlace) )
				{
					values.put("place", place.trim());
				}  
				if ( mIsDateDirty)
				{		
					// A someday note sends MAX_DATE_TIME; any other note sends the picked date in
					// milliseconds.
					if(mCachedNote.isSomeday()) {
						values.put("date", TMDataSchema.MAX_DATE_TIME);
					} else {
						values.put("date", mDate.getTime());
					}							
					// refreshDate already stored the picked time in the copy, so only a someday
					// note is overwritten here.
					mCachedNote.mDate = (mCachedNote.isSomeday()? TMDataSchema.MAX_DATE_TIME: mCachedNote.mDate); 
				}			
				if (mCachedNote.mPhotoPath != null && !mCachedNote.mPhotoPath.isEmpty())
				{
					values.put("photo_path", mCachedNote.mPhotoPath);					
				}			
			 }				
			 // The four ROI values are always sent together, never one at a time.
			 if ( isInvalidOrROIChanged() )
			 {	
				 values.put("roi_x", mCachedNote.mROI_X);
				 values.put("roi_y", mCachedNote.mROI_Y);
				 values.put("roi_w", mCachedNote.mROI_W);				
				 values.put("roi_h", mCachedNote.mROI_H);										
			 }			
			if ( values.size()>1 ) {
				// onPreExecute shows a progress dialog that cannot be cancelled. onComplete closes
				// it, then on a null result shows the error and keeps the screen open so the user
				// can retry. On success it replaces the stored note with
				// mCachedNote.parse(retValues) and finishes.
				new TMDataManager().update(values, new TMService.ITmCallback<ContentValues>() 
				{
					ProgressDialog	dialog = new ProgressDialog(EditMomentActivity.this);
			
					@Override
					public void onProgress(Long progress) { }		
					@Override
					public void onPreExecute() {			
			
						dialog.setMessage("Saving...");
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
							Util.displayErrorAlert(EditMomentActivity.this, getString(R.string.error_post), error);
								} else {
									// post succeeded						
									getDataCenter().modifyAs(mCachedNote.parse(retValues));
							finish();
						}
					}
				});
			}
			else
				finish();
		 }
		 break;				
		 default:
		 break;
		}
		return true;
		
	}	
	
	/**
	 * A gallery or camera result only starts the crop screen without an ROI; the photo is
	 * committed after the crop returns RESULT_OK. A missing ROI extra falls back to 0 for x and y
	 * and 1 for w and h.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Photo
		if (requestCode == PICK_IMAGE && data != null && data.getData() != null && resultCode== Activity.RESULT_OK)
		{
			// The gallery content URI is resolved to a file path, so the crop screen and a later
			// upload work from a local file.
			mTemporarySelectImagePath = Util.getRealPathFromURI(this, data.getData());
			launchRoiAdjustment(ImageDownloader.Scheme.FILE.wrap(mTemporarySelectImagePath), false);
		}
		else if(requestCode == TAKE_PICTURE_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera wrote to the file chosen in launchCamera, so the path comes from the
				// saved URI and not from data.
				mTemporarySelectImagePath = mCameraCreatedImageUri.getPath();
				launchRoiAdjustment(ImageDownloader.Scheme.FILE.wrap(mTemporarySelectImagePath), false);
			}
			else { // result is not ok
				mCameraCreatedImageUri = null; // clear created image uri
			}
		} else if (requestCode == ADJUST_ROI && resultCode == Activity.RESULT_OK) {	
			if(data != null) {		
				
            	// set photopath
            	if(mTemporarySelectImagePath != null)
            		mCachedNote.mPhotoPath = mTemporarySelectImagePath;                          
	            // set new roi
            	mCachedNote.mROI_X = data.getFloatExtra("roi_x", 0.f);
            	mCachedNote.mROI_Y = data.getFloatExtra("roi_y", 0.f);
            	mCachedNote.mROI_W = data.getFloatExtra("roi_w", 1.f);
            	mCachedNote.mROI_H = data.getFloatExtra("roi_h", 1.f);
            	
            	// The preview reloads from the committed local file when one exists, otherwise
            	// from the note's own photo URI, cropped to the new ROI.
            	DeferredImageLoaderRequest.request(
            			(mCachedNote.mPhotoPath != null && !mCachedNote.mPhotoPath.isEmpty())?
            					ImageDownloader.Scheme.FILE.wrap(mCachedNote.mPhotoPath): mCachedNote.getPhotoUri(), 
            					mImageView,
		            			new Roi(
		            					mCachedNote.mROI_X, 
		            					mCachedNote.mROI_Y,
		            					mCachedNote.mROI_W,
		            					mCachedNote.mROI_H
		            			)
	                                );                                	
            	setupPhotoView(true);
			}            	
        } else if (requestCode == ADJUST_ROI && mTemporarySelectImagePath != null
        		&& !mTemporarySelectImagePath.equals(mCachedNote.mPhotoPath)) {
        	// Backing out of a newly picked photo's crop drops that photo, so a later crop is of
        	// the note's own photo.
        	mTemporarySelectImagePath = null;
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The name is the prefix, a yyyyMMdd_HHmmss timestamp and "_", followed by a random part and
	 * the suffix, created inside the album folder. IOException is thrown if the file cannot be
	 * created there.
	 */
	private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        return File.createTempFile(imageFileName, JPEG_FILE_SUFFIX, getAlbumDir());
	}
	
	 File getAlbumDir() {
        return new File(TMDataConfig.SD_FOLDER_PHOTO_V2);
	}
	 
	 public void launchCamera() {
		 File oFile;
		 try {
			 // If file creation fails, only a log line is written and the camera is not launched;
			 // mCameraCreatedImageUri keeps its previous value.
			 oFile = createImageFile();
			 // The URI is stored before the launch because onActivityResult reads the photo's path
			 // from it.
			 mCameraCreatedImageUri = Uri.fromFile(oFile);
	         Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	         intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, mCameraCreatedImageUri);
	         startActivityForResult(intent, TAKE_PICTURE_IMAGE);
		 } catch(IOException e) {
			 Log.e(TAG, "Launch Camera error : " + e);
		 }
	}
	 
	public void launchGallery() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);   
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMAGE);
	}
	
	/**
	 * withRoi passes the copy's current ROI so the crop screen starts from it; new photos are
	 * launched without one.
	 */
	public void launchRoiAdjustment(String realImageUrl, boolean withRoi) {
        Intent intent = new Intent(this, AdjustRoiActivity.class);
        intent.putExtra("roi_source_url", realImageUrl);
        if (withRoi) {
        	intent.putExtra("roi_x", mCachedNote.mROI_X);
        	intent.putExtra("roi_y", mCachedNote.mROI_Y);
        	intent.putExtra("roi_w", mCachedNote.mROI_W);
        	intent.putExtra("roi_h", mCachedNote.mROI_H);        	
        }
        startActivityForResult(intent, ADJUST_ROI);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {	
        menu.add(sImageGroupID, sCameraID, 4, getString(R.string.take_profile_image_from_camera));
        menu.add(sImageGroupID, sGalleryID, 5, getString(R.string.choose_profile_image_from_gallery));        
        // The crop option appears only when the note already has a photo URI.
        if (null != mCachedNote.getPhotoUri()) {
        	menu.add(sImageGroupID,  sChangeRoi, 6, getString(R.string.change_image_roi));
        }
    }
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
        if ( item.getItemId() == sCameraID) {	                                	  
        	launchCamera();     
        }
        else if ( item.getItemId() == sGalleryID) {        	
        	launchGallery();
        }
        else if (item.getItemId() == sChangeRoi) {
        	// A picked photo is the one the crop result commits, so it is the one cropped.
        	launchRoiAdjustment(mTemporarySelectImagePath != null ? ImageDownloader.Scheme.FILE.wrap(mTemporarySelectImagePath)
        			: mCachedNote.getPhotoUri(), true);
        }
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Views are matched by identity against findViewById lookups.
		if(view == findViewById(R.id.showedit_time)) {
			DatePickerFragment newFragment = new DatePickerFragment();
		    newFragment.setOwner(this);
		    newFragment.show(getSupportFragmentManager(), "datePicker");
		}
		else if (view == findViewById(R.id.showedit_moment_change_photo)) {
			openContextMenu(view);
		} else if (view == findViewById(R.id.showedit_select_image_icon)) {
			openContextMenu(view);
		}
	}
	
	/**
	 * Updates mDate, the copy's date, the dirty flag and the button label together, so Done and
	 * isFieldChanged see the new date.
	 */
	private void refreshDate(Date date)
	{			
		this.mDate = date;		
		mCachedNote.mDate = mDate.getTime();
		mIsDateDirty = true;				
		SimpleDateFormat sdf = new SimpleDateFormat("MMM d" +getString(R.string.day) + " y", getResources().getConfiguration().locale);
		Button b = (Button) findViewById(R.id.showedit_time);
		b.setText(sdf.format(mDate));
	}
	
	// DatePickerFragment
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {
	   
		EditMomentActivity mEditMomentActivity;
		public void setOwner(EditMomentActivity activity) {mEditMomentActivity = activity;}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {		 	
	        // A fragment that the system recreated has no owner set; its activity is the owner.
	        if (mEditMomentActivity == null) mEditMomentActivity = (EditMomentActivity) getActivity();
	        // Use the current date as the default date in the picker
	        final Calendar c = Calendar.getInstance();	        
	        if (mEditMomentActivity.mCachedNote.isSomeday())
				c.setTime(new Date());
	        else
	        	c.setTime(new Date(mEditMomentActivity.mCachedNote.mDate));
	        
	        MinMaxDatePickerDialog dialog = new MinMaxDatePickerDialog(c, getActivity(), this, true);
	        dialog.setCancelable(true);
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.setMaxDateToday(); // set max date as today
			return dialog;			
		}	
	     		 
	    @Override
	    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
	    	// DatePicker months are 0-based, as GregorianCalendar expects, so the values pass
	    	// straight through; the time is local midnight of that day.
	    	mEditMomentActivity.refreshDate(new Date(new GregorianCalendar(year, monthOfYear, dayOfMonth).getTimeInMillis()));
	    	this.dismiss();
	    	
	    }	    	    
	}
	
	@Override
	public void onBackPressed() {
		// Same confirmation as the Up button, but a confirmed exit runs the normal back behaviour.
		if (isFieldChanged() || isROIChanged()) {
			new AlertDialog.Builder(EditMomentActivity.this).setMessage(R.string.confirm_modified_exit)

				.setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
				
					@Override
					public void onClick(DialogInterface dialog, int which) {
					    EditMomentActivity.super.onBackPressed();		                    		                    	
					}
				})
				.setNegativeButton(R.string.confirm_no, null).show();
			}
			else {
				super.onBackPressed();
			}	
	}
	
}
