/*
 * Lets the user compose a moment (description, place, a day no later than today and an optional
 * photo with a crop region) and saves it as a new event. A camera or gallery photo first lands in
 * a temporary path and goes through AdjustRoiActivity. Only an OK result from that screen makes it
 * the selected photo, stores the normalized crop in the mRoi fields and shows it. Done builds
 * ContentValues, inserts them through TMDataManager, adds the returned Note to the application's
 * list and opens the timeline at its index. Date, photo path, crop and a pending camera URI
 * survive recreation through the saved instance state.
 */
package com.ar.talrolor.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ar.AppConfig;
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
import java.util.HashMap;
import java.util.Map;

public class AddNewMomentActivity extends BaseFragmentActivity {
    // New Moment

    // Context menu
    static int sImageGroupID = 10;
    static int sCameraID = sImageGroupID + 1;
    static int sGalleryID = sImageGroupID + 2;
    static int sChangeRoi = sImageGroupID + 3;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, so they must
     * stay distinct from one another.
     */
    private static final int TAKE_PICTURE_IMAGE = 100;
    private static final int PICK_IMAGE = 101;
    private static final int ADJUST_ROI = 102;
    /**
     * Name parts for the camera output file built in createImageFile.
     */
    private static final String JPEG_FILE_PREFIX = "galrono_";
    private static final String JPEG_FILE_SUFFIX = ".jpx";

    // Date selector
    static final String INTENT_PARAM_DATE_DESCRIPTION = "date_description";

    /**
     * Midnight of the chosen day, set only through refreshDate. setupComponents sets it to today
     * during onCreate, so onSaveInstanceState can always read it.
     */
    private Date mTargetDate;

    // Picture choose
    private String mTemporarySelectImagePath; // Local path
    /**
     * Copied from mTemporarySelectImagePath only when the crop screen returns OK; until then the
     * camera or gallery file lives in the temporary path. Non-null means a photo is attached: the
     * change-crop menu item appears, Done may save without a description, and leaving asks for
     * confirmation.
     */
    private String mSelectImagePath; // Provide the timeline path, but after ok. It's means path is
                                     // real

    private Uri mCameraCreatedImageUri;

    // Keyboard
    private TextEmoticonKeyboardView mKeyboard;

    /**
     * Shows the chosen photo cropped to the stored region. Zoom and scroll are turned off in
     * setupComponents, so the crop cannot be moved on this screen.
     */
    ImageViewTouch mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before any views are created, so it comes before super.onCreate
        // and setContentView.
        setTheme(R.style.Theme_Styled);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.page_name_add_moment);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_moments_2);
        // setupComponents resets the date to today and shows the placeholder, so the restored
        // values below must come after it.
        setupComponents();
        // A recreated screen gets back its date, its photo with the crop, and a pending camera or
        // crop result's photo.
        if (savedInstanceState != null) {
            mCameraCreatedImageUri = savedInstanceState.getParcelable("camera_uri");
            mTemporarySelectImagePath = savedInstanceState.getString("temporary_path");
            refreshDate(new Date(savedInstanceState.getLong("date")));
            mSelectImagePath = savedInstanceState.getString("select_path");
            if (mSelectImagePath != null) {
                // The roi array is always written together with select_path in
                // onSaveInstanceState, so it is present whenever the path is.
                float[] roi = savedInstanceState.getFloatArray("roi");
                mRoi_x = roi[0];
                mRoi_y = roi[1];
                mRoi_w = roi[2];
                mRoi_h = roi[3];
                // Reloads the file through the image loader with the same crop that
                // onActivityResult used.
                DeferredImageLoaderRequest.request(ImageDownloader.Scheme.FILE.wrap(mSelectImagePath), mImageView, new Roi(mRoi_x, mRoi_y, mRoi_w, mRoi_h));
                setupPhotoView(true);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera URI and temporary path are saved as well, because a camera or crop result can
        // arrive after this activity was recreated. The roi array is written even with no photo
        // selected and is then ignored on restore.
        outState.putParcelable("camera_uri", mCameraCreatedImageUri);
        outState.putString("temporary_path", mTemporarySelectImagePath);
        outState.putLong("date", mTargetDate.getTime());
        outState.putString("select_path", mSelectImagePath);
        outState.putFloatArray("roi", new float[] {mRoi_x, mRoi_y, mRoi_w, mRoi_h});
    }

    @Override
    public void onDestroy() {
        // Calls deInit on the emoticon keyboard and drops the reference; the null check keeps a
        // second call harmless.
        if (mKeyboard != null) {
            mKeyboard.deInit();
            mKeyboard = null;
        }
        super.onDestroy();
    }

    /**
     * Setup UI compontnes
     */
    public void setupComponents() {

        // Wires the fields, date button and both photo icons to mClickListener, sets today's date,
        // starts with the placeholder visible and attaches the emoticon keyboard to the
        // description field.
        EditText description = (EditText) findViewById(R.id.showedit_description);

        String inputDescription = getIntent().getStringExtra(INTENT_PARAM_DATE_DESCRIPTION);

        if (inputDescription != null && !inputDescription.equals("")) {
            description.setText(inputDescription);
        }

        description.setOnClickListener(mClickListener);

        EditText place = (EditText) findViewById(R.id.showedit_place);
        place.setOnClickListener(mClickListener);

        // Date
        Button date = (Button) findViewById(R.id.showedit_time);
        date.setOnClickListener(mClickListener);
        // Only year, month and day are taken, so the stored date is midnight in the default time
        // zone. At 15:42 this gives 00:00 of the same day.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        refreshDate(new Date(new GregorianCalendar(year, month, day).getTimeInMillis()));

        mImageView = (ImageViewTouch) findViewById(R.id.showedit_moment_image);
        mImageView.setScaleEnabled(false);
        mImageView.setScrollEnabled(false);

        ImageView imagePlus = (ImageView) findViewById(R.id.showedit_moment_change_photo);
        imagePlus.setOnClickListener(mClickListener);
        // Both photo icons get a context menu, and a plain click opens that same menu through
        // mClickListener.
        registerForContextMenu(findViewById(R.id.showedit_moment_change_photo));

        // My Image
        ImageView imageAdd = (ImageView) findViewById(R.id.showedit_select_image_icon);
        imageAdd.setOnClickListener(mClickListener);
        registerForContextMenu(findViewById(R.id.showedit_select_image_icon));

        // No photo is selected yet, so the placeholder layer is shown.
        setupPhotoView(false);

        // Keyboard
        mKeyboard = new TextEmoticonKeyboardView(this, (ViewGroup) findViewById(R.id.new_moment_root_layout),
                (EditText) findViewById(R.id.showedit_description), findViewById(R.id.emoticon_keyboard_switcher), null);

    }

    /**
     * Shows either the photo layer or the empty placeholder layer
     *
     * @param showPhoto
     *            - true to show the selected photo, false to show the placeholder
     */
    private void setupPhotoView(boolean showPhoto) {
        View noImg = findViewById(R.id.showedit_moment_photo_layer_layout_noimg);
        View hasImg = findViewById(R.id.showedit_moment_photo_layer_layout_hasimg);
        // Setup photo
        if (showPhoto) {
            hasImg.setVisibility(View.VISIBLE);
            noImg.setVisibility(View.GONE);
        } else {
            hasImg.setVisibility(View.GONE);
            noImg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the done action to the action bar.
        menu.add(0, R.id.ID_ACTION_DONE, 0, R.string.done).setIcon(R.drawable.navbar_icon_tick)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Compares the clicked view with each view looked up by id. The description and place fields
     * are registered too but match no branch, so clicks on them do nothing here.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == findViewById(R.id.showedit_time)) {

                // The fragment gets this activity as its owner, so the picked day reaches
                // refreshDate.
                DatePickerFragment newFragment = new DatePickerFragment();
                newFragment.setOwner(AddNewMomentActivity.this);
                newFragment.show(getSupportFragmentManager(), "datePicker");

            } else if (v == findViewById(R.id.showedit_select_image_icon)) {
                openContextMenu(v);
            } else if (v == findViewById(R.id.showedit_moment_change_photo)) {
                openContextMenu(v);
            }
        }
    };

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The change-crop item exists only while a photo is selected, so mSelectImagePath is
        // non-null when that branch runs.
        if (item.getItemId() == sCameraID) {
            launchCamera();
        } else if (item.getItemId() == sGalleryID) {
            launchGallery();
        } else if (item.getItemId() == sChangeRoi) {
            launchRoiAdjustment(mSelectImagePath, true);
        }
        return true;
    }

    /**
     * Opens AdjustRoiActivity on a file URL for the given path, and its result comes back as
     * ADJUST_ROI in onActivityResult. With edit true the current normalized crop is passed so the
     * user starts from it; otherwise no crop extras are sent.
     */
    public void launchRoiAdjustment(String realImagePath, boolean edit) {
        Intent intent = new Intent(this, AdjustRoiActivity.class);
        intent.putExtra("roi_source_url", ImageDownloader.Scheme.FILE.wrap(realImagePath));
        if (edit) {
            intent.putExtra("roi_x", mRoi_x);
            intent.putExtra("roi_y", mRoi_y);
            intent.putExtra("roi_w", mRoi_w);
            intent.putExtra("roi_h", mRoi_h);
        }
        startActivityForResult(intent, ADJUST_ROI);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The trailing underscore separates the timestamp from the digits that createTempFile
        // appends.
        String imageFileName = JPEG_FILE_PREFIX + timeStamp + "_";
        // createTempFile adds random digits before the suffix and creates the empty file, so names
        // stay unique even within one second, e.g. galrono_yyyyMMdd_HHmmss_<digits>.jpx. It throws
        // IOException if the album directory does not exist or cannot be written.
        File image = File.createTempFile(imageFileName, /* prefix */
                JPEG_FILE_SUFFIX, /* suffix */
                getAlbumDir() /* directory */
        );

        return image;
    }

    File getAlbumDir() {
        // Builds the File for the configured photo folder without creating the folder.
        File storageDir = new File(TMDataConfig.SD_FOLDER_PHOTO_V2);
        return storageDir;
    }

    /**
     * Creates the empty target file first and keeps its URI, which onActivityResult reads back as
     * the photo path. If the file cannot be created, the camera is not started and only a log line
     * is written.
     */
    public void launchCamera() {
        try {
            File oFile = createImageFile();
            mCameraCreatedImageUri = Uri.fromFile(oFile);

            // Let the camera app save image to the uri path we created instead of convert to
            // bitmap rsult.

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraCreatedImageUri);
            startActivityForResult(intent, TAKE_PICTURE_IMAGE);
        } catch (IOException e) {
            Log.e(TAG, "Launch Camera error : " + e);
        }
    }

    public void launchGallery() {
        // Asks any image picker for one image. onActivityResult turns the returned content URI
        // into a file path.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent, PICK_IMAGE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Order values 4, 5 and 6 keep camera, gallery and change crop in that order. Change crop
        // is added only once a photo is selected.
        menu.add(sImageGroupID, sCameraID, 4, getString(R.string.take_profile_image_from_camera));
        menu.add(sImageGroupID, sGalleryID, 5, getString(R.string.choose_profile_image_from_gallery));
        if (mSelectImagePath != null)
            menu.add(sImageGroupID, sChangeRoi, 6, getString(R.string.change_image_roi));
    }

    /**
     * The application object holds the in-memory note list that a saved note is added to.
     */
    public MainApplication getDataCenter() {
        return (MainApplication) getApplicationContext();
    };

    /**
     * Starts the timeline and closes this screen. A value of -1 sends no scroll position; any
     * other value is passed as scroll_element, such as the index of the note just saved.
     */
    public void enterTimeline(int position) {
        Intent i = new Intent(this, TimelineActivity.class);
        if (position != -1)
            i.putExtra("scroll_element", position);
        startActivity(i);
        finish();
    }

    /**
     * Normalized crop of the selected photo, set from the crop screen's result. A missing extra
     * gives x and y 0 and w and h 1, which is the whole image.
     */
    private float mRoi_x, mRoi_y, mRoi_w, mRoi_h;

    private boolean loadROI() {
        Drawable drawable = mImageView.getDrawable();
        if (drawable == null)
            return false;
        float[] MatrixValues = new float[9];
        Matrix matrix = mImageView.getDisplayMatrix();
        matrix.getValues(MatrixValues);

        float scale = 1;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        int vWidth = mImageView.getWidth();
        int vHeight = mImageView.getHeight();

        if (width < height)
            scale = (float) vWidth / (float) width;
        else
            scale = (float) vHeight / (float) height;
        float height2 = scale * height;
        float width2 = scale * width;

        mRoi_x = ((width2 / 2f - MatrixValues[Matrix.MTRANS_X] - vWidth / 2)) / width2;
        mRoi_y = ((height2 / 2f - MatrixValues[Matrix.MTRANS_Y] - vHeight / 2)) / height2;
        mRoi_w = (vWidth) / width2;
        mRoi_h = (vHeight) / height2;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.ID_ACTION_DONE:

                // Raw text is read without trimming, so a description of only spaces counts as
                // present here, unlike in hasNewContent, which trims.
                String title = ((TextView) findViewById(R.id.showedit_description)).getText().toString();
                String place = ((TextView) findViewById(R.id.showedit_place)).getText().toString();

                ContentValues values = new ContentValues();
                values.put("type", TMDataSchema.EVENT_VALUE.TYPE_MOMENT);
                // setupComponents always sets mTargetDate, so MAX_DATE_TIME is only a fallback.
                if (mTargetDate == null)
                    values.put("date", TMDataSchema.MAX_DATE_TIME);
                else
                    values.put("date", mTargetDate.getTime());
                // An empty description or place is left out of the values rather than stored as an
                // empty string.
                if (!title.equals(""))
                    values.put("description", title);
                if (!place.equals(""))
                    values.put("place", place);
                // createdAt is written only for moments that have a photo.
                if (mSelectImagePath != null) {
                    values.put("photo_path", mSelectImagePath);
                    values.put("createdAt", new Date().getTime());
                }

                // If no image, force to input description
                if (mSelectImagePath == null && title.length() == 0) {
                    // Returning here keeps the screen open with everything the user entered.
                    new AlertDialog.Builder(this).setMessage(R.string.notify_no_image_and_no_description).setPositiveButton(R.string.ok, null)
                            .show();
                    return true;
                }

                // The ROI saved is the one AdjustRoiActivity returned. The view shows only that
                // crop, so reading it back from the view would give the crop of the crop.
                if (mSelectImagePath != null) {
                    values.put("roi_x", mRoi_x);
                    values.put("roi_y", mRoi_y);
                    values.put("roi_w", mRoi_w);
                    values.put("roi_h", mRoi_h);
                }

                // Records which fields were filled, each as the string "true" or "false"; the
                // today entry is true only when the chosen day matches the current day.
                Map<String, String> params = new HashMap<String, String>();
                params.put(AppConfig.ANALYTIC.PARAMETERS_PHOTO, (mSelectImagePath != null) + "");
                params.put(AppConfig.ANALYTIC.PARAMETERS_DESCRIPTION, !title.equals("") + "");
                params.put(AppConfig.ANALYTIC.PARAMETERS_PLACE, !place.equals("") + "");
                params.put(AppConfig.ANALYTIC.PARAMETERS_DATE, (mTargetDate != null) + "");
                params.put(AppConfig.ANALYTIC.PARAMETERS_TODAY, isSetDayAsToday(mTargetDate) + "");
                AppConfig.ANALYTIC.logEvent(AppConfig.ANALYTIC.EVENT_SAVE_MOMENT, params, false);

                // The insert reports through this callback. onPreExecute shows a modal progress
                // dialog, and onComplete dismisses it and then either shows the error or turns the
                // returned values into a Note.
                TMDataManager tdd = new TMDataManager();
                tdd.insert(values, new TMService.ITmCallback<ContentValues>() {

                    ProgressDialog dialog = new ProgressDialog(AddNewMomentActivity.this);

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
                        // Any exception from dismissing the dialog is ignored, so the result below
                        // is still handled.
                        try {
                            dialog.dismiss();
                            dialog = null;
                        } catch (Exception ex) {
                        }

                        // A null result means the insert failed, and the screen stays open with
                        // its content.
                        if (values == null) {
                            Util.displayErrorAlert(AddNewMomentActivity.this, getString(R.string.error_post), error);
                        } else {
                            // The note is parsed from the values the insert returned and added to
                            // the shared list, and its index there becomes the timeline's scroll
                            // target.
                            Note newNote = new Note().parse(values);
                            getDataCenter().add(newNote);
                            int pos = getDataCenter().findNotePos(newNote);

                            enterTimeline(pos);
                        }
                    }
                });
                break;
            // Up asks for confirmation only when something was entered, then goes to the timeline
            // with no scroll position.
            case android.R.id.home:
                if (hasNewContent()) {
                    new AlertDialog.Builder(this).setMessage(R.string.confirm_add_exit).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int witch) {
                            enterTimeline(-1);
                        }
                    }).setNegativeButton(R.string.confirm_no, null).show();
                } else {
                    enterTimeline(-1);
                }
                break;
        }

        return true;
    }

    /**
     * Two-step photo flow: camera and gallery results only set the temporary path and open the
     * crop screen. Only an OK crop result commits that path as mSelectImagePath, so cancelling the
     * crop keeps any earlier photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent imageReturnedIntent) {
        // Choose an image from gallery
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && imageReturnedIntent != null) {
            if (imageReturnedIntent.getData() != null) {
                // Util converts the content URI from the picker into a file path.
                mTemporarySelectImagePath = Util.getRealPathFromURI(this, imageReturnedIntent.getData());
                launchRoiAdjustment(mTemporarySelectImagePath, false); // Second step: do roi
            }
        }
        // Take a photo
        else if (requestCode == TAKE_PICTURE_IMAGE) {
            // The camera writes into the file made in launchCamera, so the path comes from the
            // stored URI, not from the returned intent.
            if (resultCode == RESULT_OK && mCameraCreatedImageUri != null) {
                mTemporarySelectImagePath = mCameraCreatedImageUri.getPath();
                launchRoiAdjustment(mTemporarySelectImagePath, false); // Second step: do roi
            } else {
                // On cancel or failure the stored URI is cleared.
                mCameraCreatedImageUri = null;
            }
        }
        // Adjust ROI
        else if (requestCode == ADJUST_ROI && resultCode == RESULT_OK && imageReturnedIntent != null) {

            mSelectImagePath = mTemporarySelectImagePath;

            // This Note only carries the crop and path into the image request and is never saved.
            Note note = new Note();

            // Here, we use normalize ROI
            note.mROI_X = imageReturnedIntent.getFloatExtra("roi_x", 0f);
            mRoi_x = note.mROI_X;
            note.mROI_Y = imageReturnedIntent.getFloatExtra("roi_y", 0f);
            mRoi_y = note.mROI_Y;
            note.mROI_W = imageReturnedIntent.getFloatExtra("roi_w", 1f);
            mRoi_w = note.mROI_W;
            note.mROI_H = imageReturnedIntent.getFloatExtra("roi_h", 1f);
            mRoi_h = note.mROI_H;

            note.mPhotoPath = mSelectImagePath;

            // Wraps the local path as a file URL for the image loader, which draws the photo with
            // the given crop.
            String url = ImageDownloader.Scheme.FILE.wrap(note.mPhotoPath);
            DeferredImageLoaderRequest.request(url, mImageView, new Roi(note.mROI_X, note.mROI_Y, note.mROI_W, note.mROI_H));
            setupPhotoView(true);
        }
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
    }

    /**
     * Dialog fragment showing a date picker whose picked day goes to the owner activity's
     * refreshDate.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        boolean mCancel;

        AddNewMomentActivity mNewMomentActivity;

        public DatePickerFragment() {
            super();
        }

        public void setOwner(AddNewMomentActivity newMoment) {
            mNewMomentActivity = newMoment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment that the system recreated has no owner set; its activity is the owner.
            if (mNewMomentActivity == null) mNewMomentActivity = (AddNewMomentActivity) getActivity();
            // Use the current date as the default date in the picker
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // The picker always opens on today, not on the date the activity currently shows.
            MinMaxDatePickerDialog dialog = new MinMaxDatePickerDialog(getActivity(), this, year, month, day, true);
            dialog.setMaxDateToday();
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            return dialog;
        }

        /**
         * Months are zero-based as in Calendar, so month 0 with day 5 stores midnight of the fifth
         * day of the first month.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            if (!mCancel) {
                mNewMomentActivity.refreshDate(new Date(new GregorianCalendar(year, month, day).getTimeInMillis()));
            }
            dismiss();
        }
    }

    /**
     * Keeps mTargetDate and the date button's text in step. The pattern gives the abbreviated
     * month, the day number, the R.string.day text and the year, formatted in the configuration
     * locale.
     */
    private void refreshDate(Date date) {
        mTargetDate = date;

        SimpleDateFormat df = new SimpleDateFormat("MMM d" + getString(R.string.day) +  " y", getResources().getConfiguration().locale);
        TextView date_string = (TextView) findViewById(R.id.showedit_time);
        date_string.setText(df.format(mTargetDate));
    }

    /**
     * Compares year, month and day of month with the current time and ignores the time of day;
     * null gives false.
     */
    private boolean isSetDayAsToday(Date day) {
        boolean isToday = false;
        if (day != null) {
            Date today = new Date();
            if (day.getYear() == today.getYear() && day.getMonth() == today.getMonth() && day.getDate() == today.getDate()) {
                isToday = true;
            }
        }
        return isToday;
    }

    /**
     * Trimmed text is checked, so fields holding only spaces do not trigger the exit confirmation.
     */
    public boolean hasNewContent() {

        String title = ((TextView) findViewById(R.id.showedit_description)).getText().toString().trim();

        String place = ((TextView) findViewById(R.id.showedit_place)).getText().toString().trim();

        return title.length() > 0 || place.length() > 0 || mSelectImagePath != null;
    }

    @Override
    public void onBackPressed() {
        // With unsaved content, yes runs the normal back handling and no keeps the screen;
        // otherwise back proceeds at once.
        if (hasNewContent()) {
            new AlertDialog.Builder(this).setMessage(R.string.confirm_add_exit).setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int witch) {
                    AddNewMomentActivity.super.onBackPressed();
                }
            }).setNegativeButton(R.string.confirm_no, null).show();
        } else {
            super.onBackPressed();
        }
    }
}
