/*
 * Shows an image from a URL in a zoomable dialog window, starting at the region passed in the
 * intent, and returns the region the user has zoomed and panned to. onCreate sizes the window,
 * loads the image with the incoming region and presets a cancelled result. The confirm button
 * calls returnRoi, which reads the view's display matrix through loadROI. Only if that succeeds
 * does it replace the result with RESULT_OK and the four ROI extras, before finish.
 */
package com.ar.talrolor.ui;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.ImageLoader.DeferredImageLoaderRequest;
import com.ar.talrolor.util.ImageLoader.Roi;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class AdjustRoiActivity extends BaseFragmentActivity {

	/**
	 * Intent extra keys; the ROI_* keys carry both the incoming region and the returned one.
	 */
	public static final String ROI_ADJUST_SOURCE_URL = "roi_source_url";
	
	public static final String ROI_X = "roi_x";
	public static final String ROI_Y = "roi_y";
	public static final String ROI_W = "roi_w";
	public static final String ROI_H = "roi_h";
	
	float mRoi_x;
	float mRoi_y;
	float mRoi_w;
	float mRoi_h;
	
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        // The theme and the no-title feature are set before super.onCreate and setContentView,
        // since window features can't be requested once content is set.
        setTheme(R.style.Theme_Sherlock_Dialog);
		requestWindowFeature((long) Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_roi_adjustment);
		
		Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // The window is 98% of the display width and at most 80% of its height; e.g. a 1080x1920
        // display gives 1058 wide and min(1536, 1178) = 1178 tall.
        int width = (int) (display.getWidth()*0.98);
        int maxH = (int) (display.getHeight()*0.8); 
        params.height = Math.min(maxH, width+120);
        params.width = (int) (display.getWidth()*0.98);
		getWindow().setAttributes(params);
		
        String srcUrl = getIntent().getStringExtra(ROI_ADJUST_SOURCE_URL);
        if (srcUrl != null && srcUrl.length() > 0) {
        	ImageViewTouch muti = (ImageViewTouch) this.findViewById(R.id.roi_adjust_image);
            Note note = new Note(); // get ROI from note, make it easier to pass around
    		// Missing extras fall back to x and y of 0 and width and height of 1.
    		note.mROI_X = getIntent().getFloatExtra(ROI_X, 0);
    		note.mROI_Y = getIntent().getFloatExtra(ROI_Y, 0);
    		note.mROI_W = getIntent().getFloatExtra(ROI_W, 1);
    		note.mROI_H = getIntent().getFloatExtra(ROI_H, 1);
            
            DeferredImageLoaderRequest.request(srcUrl, 
            		muti, 
            		new Roi(note.mROI_X, note.mROI_Y, note.mROI_W, note.mROI_H));
        }
        
        setResult(RESULT_CANCELED); // making this result default, make non-success on back key pressed
        
        Button confirmButton = (Button) this.findViewById(R.id.roi_adjust_confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// returnRoi runs before finish so the result is in place when the activity closes.
            	returnRoi();
            	finish();
            }
        });
	}

	public void returnRoi() {
		// When loadROI fails, the RESULT_CANCELED set in onCreate stays.
		if (loadROI()) {
			Intent intent = new Intent();
			
			// fulfill the ROI info
			intent.putExtra(ROI_X, mRoi_x);
			intent.putExtra(ROI_Y, mRoi_y);
			intent.putExtra(ROI_W, mRoi_w);
			intent.putExtra(ROI_H, mRoi_h);
			
			setResult(RESULT_OK, intent);
		}
	}
	
	/**
	 * Returns false when the view or its drawable is null, and then leaves the mRoi_* fields
	 * unchanged. The matrix is the user's zoom and pan on top of the fitted image.
	 */
	private boolean loadROI() {
		boolean result = false;
		ImageViewTouch muti = (ImageViewTouch) this.findViewById(R.id.roi_adjust_image);
        if (muti != null) {
        	float[] values = new float[9];
			Matrix m = muti.getDisplayMatrix();
			m.getValues(values);
			Drawable d = muti.getDrawable();
			if (d != null) {
				int intrinsicWidth = d.getIntrinsicWidth();
				int intrinsicHeight = d.getIntrinsicHeight();
				int containerWidth = muti.getWidth();
				int containerHeight = muti.getHeight();
				
				float fitWidth;
				float fitHeight;
				// Portrait images are scaled so their width fills the container, others (square
				// included) so their height does; e.g. 500x1000 in a 1000x1000 view gives f = 2
				// and a fitted size of 1000x2000.
				if (intrinsicWidth < intrinsicHeight) {
					float f = (float) containerWidth / (float) intrinsicWidth;
					
					fitWidth = f * intrinsicWidth;
					fitHeight = f * intrinsicHeight;
				} else {
					float f = (float) containerHeight / (float) intrinsicHeight;
					
					fitWidth = f * intrinsicWidth;
					fitHeight = f * intrinsicHeight;
				}
				
				// ROI in fractions of the fitted image, from the matrix translation (values[2], values[5])
				// and zoom (values[0], values[4])
				mRoi_x = (-values[2] / values[0] + fitWidth / 2 - containerWidth / 2) / fitWidth;
				mRoi_y = (-values[5] / values[4] + fitHeight / 2 - containerHeight / 2) / fitHeight;
				mRoi_w = ((float) containerWidth) / (fitWidth * values[0]);
				mRoi_h = ((float) containerHeight) / (fitHeight * values[4]);
				result = true;
			}
        }
        return result;
	}
}
