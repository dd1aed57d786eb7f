package com.ar.talrolor.ui;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.ar.ImageUtility;
import com.ar.MainApplication;
import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.FileUtils;
import com.ar.db.TMDataConfig;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Full-screen zoomable view of a note's photo. Its button copies the cached image file into the
 * save folder and registers the copy in the MediaStore.
 */
public class ShowImageActivity extends BaseFragmentActivity {
    public static final String PARAM_OBJID = "objectId";
    private static final String PNG_FILE_SUFFIX = ".png";
	Note mNote;
	String	mObjectId;
	private String mMessage;
	private ProgressDialog mProgressDlg;
    private DownloadOnClickListener mDownloadListener = new DownloadOnClickListener();
	
    
    /**
     * @return the mDateCenter
     */
    public MainApplication getDataCenter() {
        return (MainApplication)getApplicationContext();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    setTheme(R.style.Theme_Styled);
		requestWindowFeature((long) Window.FEATURE_NO_TITLE); // no title
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_image);
		mObjectId = getIntent().getStringExtra(PARAM_OBJID);
        // mNote must exist here; its photo URI and creation time are used for display and for
        // saving.
        mNote = getDataCenter().find(mObjectId);

        ImageViewTouch image = (ImageViewTouch) findViewById(R.id.show_image);
        image.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        MainApplication.getApplication(this).displayImage(mNote.getPhotoUri(), image);
        image.setScrollEnabled(true);
        image.setDoubleTapEnabled(true);
        image.setScaleEnabled(true);

        View download = findViewById(R.id.save_image);
        download.setOnClickListener(mDownloadListener);
	}
	
    /*
     * Creates the target file and returns its path.
     * output format:yyyyMMdd_HHmmss_<random>.png
     */
    public String generateSaveFileName() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                .format(mNote.mCreatedAt);
        String imageFileName = timeStamp + "_";
        File image = File.createTempFile(imageFileName, PNG_FILE_SUFFIX, new File(TMDataConfig.SD_FOLDER_SAVE_PHOTO));

        return image.getAbsolutePath();
    }
    
    /**
     * The dialog is built lazily. Dismissing also drops it, so the next show builds a fresh one.
     */
    public void enableLoadingDlg(boolean enable) {
        if (mProgressDlg == null) {
            mProgressDlg = new ProgressDialog(this);
            mProgressDlg.setMessage(getString(R.string.save_image_loading));
            mProgressDlg.setCancelable(false);
        }
        if (enable) {
            mProgressDlg.show();
        } else {
            try {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            } catch (Exception e) {
                // Dismissing may fail if the window is already gone.
            }
        }
    }

    /**
     * Inserts a MediaStore row for a file already on disk and returns the new content URI. The
     * same timestamp is written to all three date columns, in seconds where MediaStore counts
     * seconds.
     */
    public Uri updateMediaStore (final String imagePath, final String title, final String displayName,
            final String description, long unixtime_ms, final int orientation, final Location loc) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.DATE_ADDED, unixtime_ms / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, unixtime_ms);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, unixtime_ms / 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);

        File imageFile = new File(imagePath);
        File dir = imageFile.getParentFile();
        String path = dir.toString().toLowerCase();
        String name = dir.getName().toLowerCase();
        // The bucket id is the hash of the lowercased parent path, so every image in one folder
        // shares a bucket.
        values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
        values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
        values.put("_size", imageFile.length());
        // No "_data": the media store (Android 10 on) refuses a caller's path and sets its own.

        ContentResolver resolver = getContentResolver();
        return resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
    
    /**
     * Leaves the result text in mMessage. When the note has no photo URI, mMessage keeps its
     * previous value.
     */
    public void saveImageToStorage() {
        if (mNote.getPhotoUri() != null) {
            // Step 1. Check image cache file.
            // Only the disk-cached copy can be saved. An image not yet in the disk cache gives the
            // failure message, and nothing is downloaded.
            File srcFile = MainApplication.getImageLoader(this).getDiscCache().get(mNote.getPhotoUri());
            if (srcFile == null) {
                mMessage = getString(R.string.save_image_failure);
            } else {
                // Success is assumed up front; the IOException handler below replaces it.
                mMessage = getString(R.string.save_image_success);
                try {
                    // Step 2.Create new files
                    String savedFileName =  generateSaveFileName();
                    File desFile = new File(savedFileName);
                    
                    // Step 3.Copy cache files to SD folder
                    FileUtils.copyFile(srcFile, desFile);

                    // Step 4.Register the copy in the MediaStore.
                    int degree = ImageUtility.getExifOrientation(srcFile.getAbsolutePath());
                    // The title uses the note's creation time in the same format as the file name.
                    // The orientation comes from the cached source's EXIF data, and no location is
                    // stored.
                    updateMediaStore(savedFileName,
                            new SimpleDateFormat("yyyyMMdd_HHmmss").format(mNote.mCreatedAt), "", "",
                            new Date().getTime(), degree, null);
                } catch (IOException e) {
                    mMessage = getString(R.string.save_image_failure);
                }
            }
        }
    }
    
    class DownloadOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The copy runs on the UI thread inside this click. The dialog and the toast are held
            // back by a further 500 ms after it returns.
            enableLoadingDlg(true);
            saveImageToStorage();
            
            // close the dialog and report the result after a short delay
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                public void run() {
                    enableLoadingDlg(false);
                    Toast.makeText(ShowImageActivity.this.getBaseContext(),
                            mMessage, 200).show();
                }
            }, 500);
        }
    }
}
