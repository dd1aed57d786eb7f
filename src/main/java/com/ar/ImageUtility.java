/*
 * Puts images from file paths into image views once the views have a size, builds circular profile
 * avatars over gender placeholder drawables, and reads, copies and downsamples image files. The
 * two path-based view setters defer loading to a pre-draw listener, so ImageCache receives the
 * view's laid-out width and height. The listener stays registered until a bitmap arrives. The
 * decodeBitmapSize variants pick a power-of-two sample size for a cheap first decode, then scale
 * exactly to the target. The path-based avatar setter fetches a bitmap and hands it to the bitmap
 * overload; both fall back to the placeholder chosen by getGenderResId.
 */
package com.ar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ar.db.TMUser;
import com.galrono.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.IOException;

public class ImageUtility {
	
	/**
	 * Log tag used by the public decodeBitmapSize; the private overload logs under a literal tag
	 * instead.
	 */
	static String sTag = ImageUtility.class.getSimpleName();
	
	/**
	 * The listener removes itself only after ImageCache returns a non-null bitmap; until then it
	 * retries on every pre-draw pass, and returning true never blocks the frame.
	 */
	public static void setImageViewScaledImageByPath(final ImageViewTouch view, final String path) {
		
		ViewTreeObserver vto = view.getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Width and height are read here, not when the listener is registered, because a
                // view that has not been laid out yet reports zero for both.
                final Bitmap bmp = ImageCache.getImage(path, view.getWidth(), view.getHeight());
                if (bmp != null) {
                    view.setImageBitmap(bmp, null, 1f, 1f);
		            ViewTreeObserver observer = view.getViewTreeObserver();
		            // The observer is fetched again instead of reusing vto, because the view's
		            // observer can be replaced after registration and removal must target the live
		            // one.
		            observer.removeOnPreDrawListener(this);
                }
                return true;
            }
        };
        vto.addOnPreDrawListener(listener);
	}

	/**
	 * Returns the clockwise rotation in degrees (90, 180 or 270), or 0 when the file can't be
	 * read, the tag is missing (read as -1), or the value is any other orientation.
	 */
	public static int getExifOrientation(String path) {
		
		int degree = 0;
		ExifInterface exif = null;

		/* Get the Exif orientation. */
		try {
			// A failure is printed and swallowed, which leaves exif null and the result 0.
			exif = new ExifInterface(path);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if (exif != null) {
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, -1);
			if (orientation != -1) {
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
			}
		}
		return degree;
	}
	
	/**
	 * Same deferred loading as the ImageViewTouch overload, but for a plain ImageView. CENTER_CROP
	 * is set with the bitmap so the image fills the view and the overflow is cropped.
	 */
	public static void setImageViewScaledImageByPath(final ImageView view, final String path) {
		
		ViewTreeObserver vto = view.getViewTreeObserver();
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                final Bitmap bmp = ImageCache.getImage(path, view.getWidth(), view.getHeight());
                if (bmp != null) {
                    view.setImageBitmap(bmp);
	                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
		            ViewTreeObserver observer = view.getViewTreeObserver();
		            observer.removeOnPreDrawListener(this);
                }
                return true;
            }
        };
        vto.addOnPreDrawListener(listener);
	}
	
	/**
	 * Copies each listed tag only when the source has it, so tags the source lacks never clear the
	 * destination's own. The destination's size tags are then rewritten from its real pixels. An
	 * IOException from opening either file or from saving is printed and ends the copy.
	 */
	public static void copyExif(String srcFile, String dstFile) {
		try {
			ExifInterface src = new ExifInterface(srcFile);
			ExifInterface dst = new ExifInterface(dstFile);
			
			int build_ver = Build.VERSION.SDK_INT; 

            // The tag groups are gated by SDK level, so on an older device a whole group is
            // skipped while the ungated tags further down are still copied.
            if (build_ver >= Build.VERSION_CODES.HONEYCOMB) {
            	if (src.getAttribute("FNumber") != null)
    				dst.setAttribute("FNumber", src.getAttribute("FNumber"));
    			
    			if (src.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
    				dst.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, src.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
    			
    			if (src.getAttribute(ExifInterface.TAG_ISO) != null)
    				dst.setAttribute(ExifInterface.TAG_ISO, src.getAttribute(ExifInterface.TAG_ISO));
            }
            
            if (build_ver >= Build.VERSION_CODES.GINGERBREAD) {
            	if (src.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
    				dst.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, src.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
    			if (src.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
    				dst.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, src.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }
            
            if (build_ver >= Build.VERSION_CODES.FROYO) {
            	if (src.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
    				dst.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, src.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
    			if (src.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
    				dst.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, src.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
    			if (src.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
    				dst.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, src.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
    			if (src.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
    				dst.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, src.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) + "");
            }
            
            if (src.getAttribute(ExifInterface.TAG_DATETIME) != null)
				dst.setAttribute(ExifInterface.TAG_DATETIME, src.getAttribute(ExifInterface.TAG_DATETIME));
			if (src.getAttribute(ExifInterface.TAG_FLASH) != null)
				dst.setAttribute(ExifInterface.TAG_FLASH, src.getAttribute(ExifInterface.TAG_FLASH));
			if (src.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
				dst.setAttribute(ExifInterface.TAG_GPS_LATITUDE, src.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
			if (src.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
				dst.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, src.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
			if (src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
				dst.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
			if (src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
				dst.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
			if (src.getAttribute(ExifInterface.TAG_MAKE) != null)
				dst.setAttribute(ExifInterface.TAG_MAKE, src.getAttribute(ExifInterface.TAG_MAKE));
			if (src.getAttribute(ExifInterface.TAG_MODEL) != null)
				dst.setAttribute(ExifInterface.TAG_MODEL, src.getAttribute(ExifInterface.TAG_MODEL));
			if (src.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
				dst.setAttribute(ExifInterface.TAG_ORIENTATION, src.getAttribute(ExifInterface.TAG_ORIENTATION));
			if (src.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
				dst.setAttribute(ExifInterface.TAG_WHITE_BALANCE, src.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
			
			// Only the destination's bounds are decoded, with no pixels, so the written width and
			// length describe the destination image, not the source.
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
	    	BitmapFactory.decodeFile(dstFile, opt);
			dst.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.format("%d", opt.outHeight));
			dst.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.format("%d", opt.outWidth));
			
			// Nothing is written to the destination file until this call; without it every
			// setAttribute above is lost.
			dst.saveAttributes();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
	}
	
	/**
	 * Decodes to about MAX_PIXELS pixels at the file's aspect ratio and never upscales. When
	 * inNative is set, the decoder's inNativeAlloc flag is also turned on through reflection.
	 */
	public static Bitmap decodeBitmapSize(String filePath, final int MAX_PIXELS, boolean inNative) {
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		
		int CurrentWidth = opt.outWidth;
		int CurrentHeight = opt.outHeight;

		double ratio = (double)CurrentWidth / (double)CurrentHeight;
		
		// The target size solves dstW*dstH = MAX_PIXELS with dstW/dstH = ratio. For 4000x3000 and
		// 1,200,000, ratio 1.333 gives dstH 948 and dstW 1264.
		int dstH = (int)Math.sqrt((double)MAX_PIXELS / ratio);
		int dstW = (int)(Math.sqrt((double)MAX_PIXELS / ratio) * ratio);

		// A target taller than the source would upscale, so the source size is kept instead.
		if (dstH > CurrentHeight) {
			dstH = CurrentHeight;
			dstW = CurrentWidth;
		}
		
		int bigger_side_size = (dstW > dstH)? dstW : dstH;
		
		int scale = 1;
		int PowerOfTwo = 0, ResW=CurrentWidth, ResH=CurrentHeight;
		// Tracing the 4000x3000 example against the longer side 1264: scale 2 gives 2000 (still at
		// least 1264), scale 4 gives 1000 and stops, so the step back lands on scale 2. The
		// sampled bitmap is never smaller than the target, so the final scale only shrinks.
		if (ResW > bigger_side_size || ResH > bigger_side_size) {
			// go past the target size, then step back to the last power of two that still covers it
			do {
				PowerOfTwo++;
				scale = (int) Math.pow(2, PowerOfTwo);
				
				ResW = opt.outWidth/scale;
				ResH = opt.outHeight/scale;
			} while( Math.max(ResW,  ResH) >= bigger_side_size );
			
			PowerOfTwo--;
            scale = (int) Math.pow(2, PowerOfTwo);
			
			ResW = opt.outWidth/scale;
			ResH = opt.outHeight/scale;
		}
		
		Util.TMLogger.LogD(sTag, String.format("maxPixel=%d, w=%d, h =%d, dstW=%d, dstH=%d, inSampleSize = %d", 
				MAX_PIXELS, CurrentWidth, CurrentHeight, dstW, dstH, scale) );
		
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		opt2.inSampleSize = scale;
		
		if( inNative ) {
            try {
                // If the field is missing or can't be set, the flag falls back to false and the
                // change is only logged; decoding goes ahead with the sample size alone.
                BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(opt2, true);

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                inNative = false;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                inNative = false;
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
                inNative = false;
            }
            
            Util.TMLogger.LogD(sTag, "inNative:" + inNative);
		}
		
		Bitmap b = BitmapFactory.decodeFile(filePath, opt2);

		// The check below compares b with sb, so the returned bitmap is never recycled even if
		// createScaledBitmap hands back the same object.
		Bitmap sb = Bitmap.createScaledBitmap(b, dstW, dstH, true);		
		Util.TMLogger.LogD(sTag, "out w,h:" + sb.getWidth() + "," + sb.getHeight());
		
		if(  !b.isRecycled() && b != sb ) {
			b.recycle();
		}
		
    	return sb;
	}
	
	/**
	 * Caps the longer side at MAX_IMAGE_BIGGER_SIDE_SIZE. For 3000x2000 with 1024, scale 2 decodes
	 * 1500x1000, and that is then scaled to 1024x682.
	 */
	private static Bitmap decodeBitmapSize(String filePath, int MAX_IMAGE_BIGGER_SIDE_SIZE) {
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opt);
		int CurrentWidth = opt.outWidth;
		int CurrentHeight = opt.outHeight;

		Util.TMLogger.LogD("ImageUtility", "oriW, oriH = " + CurrentWidth + "," + CurrentHeight);
		
		int bigger_size_size = 0;
		
		// The cap applies only when both sides exceed it. For 3000x800 with 1024, the target
		// becomes 3000 and the image keeps its full size.
		if( MAX_IMAGE_BIGGER_SIDE_SIZE < CurrentWidth && MAX_IMAGE_BIGGER_SIDE_SIZE < CurrentHeight  )
			bigger_size_size = MAX_IMAGE_BIGGER_SIDE_SIZE;
		else {
			bigger_size_size = (CurrentWidth > CurrentHeight)? CurrentWidth : CurrentHeight;
		}
		
		int scale = 1;
		int PowerOfTwo = 0, ResW=CurrentWidth, ResH=CurrentHeight;
		if (ResW > bigger_size_size || ResH > bigger_size_size) {
			// go past the target size, then step back to the last power of two that still covers it
			do {
				PowerOfTwo++;
				scale = (int) Math.pow(2, PowerOfTwo);
				
				ResW = (int)((double)opt.outWidth/(double)scale);
				ResH = (int)((double)opt.outHeight/(double)scale);
			} while( Math.max(ResW,  ResH) >= bigger_size_size );
			
			PowerOfTwo--;
            scale = (int) Math.pow(2, PowerOfTwo);
			
			ResW = (int)((double)opt.outWidth/(double)scale);
			ResH = (int)((double)opt.outHeight/(double)scale);
		}
		
		BitmapFactory.Options opt2 = new BitmapFactory.Options();
		opt2.inSampleSize = scale;
		Bitmap b = BitmapFactory.decodeFile(filePath, opt2);
		
		int w = b.getWidth();
		int h = b.getHeight();
		
		// The longer side of the sampled bitmap is set to the target and the other side is scaled
		// in proportion; a square counts as wide.
		if( w >= h ) {
			w = bigger_size_size;
			h = (int)((double)b.getHeight()*((double)w/(double)b.getWidth()));
		} else {
			h = bigger_size_size;
			w = (int)((double)b.getWidth()*((double)h/(double)b.getHeight()));			
		}
		
		// After decoding, opt2 holds the sampled bitmap's size, so when it already matches the
		// computed size no second scaled copy is made.
		if( opt2.outHeight != h || opt2.outWidth != w ) {

			Bitmap sb = Bitmap.createScaledBitmap(b, w, h, true);		
			Util.TMLogger.LogD("ImageUtility", "sb w,h:" + sb.getWidth() + "," + sb.getHeight());
			
			if( !b.isRecycled() ) {
				b.recycle();
			}
			
			b = sb;
			
		}
		
		return b;
	}
	
	/**
	 * Asks ImageCache for a square bitmap twice the view's width, or 200 when the view has no
	 * width yet. A null result shows only the gender placeholder.
	 */
	public static void setCircleProfileImage(Context ctx, ImageView view, String imagePath, int gender ){

		int defaultEdgeSize = 200;
		if (view.getWidth() > 0) {
			defaultEdgeSize = view.getWidth() * 2;
		}

        final Bitmap circledBmp = ImageCache.getImage(imagePath, defaultEdgeSize, defaultEdgeSize);

        if (circledBmp != null) {
            setCircleProfileImage(ctx, view, circledBmp, gender);
        } else {
            view.setImageResource( getGenderResId(gender) );
        }

	}
	
	/**
	 * Draws the bitmap clipped to a circle on a transparent canvas sized to the placeholder's
	 * intrinsic size, then stacks that canvas over the placeholder.
	 */
	public static void setCircleProfileImage(Context ctx, ImageView view, Bitmap bmp, int gender) {
		
		if( bmp == null ) {
			view.setImageResource( getGenderResId(gender) );
			return;
		}
		
		final Drawable overlayer = ctx.getResources().getDrawable(getGenderResId(gender));
		int oW = overlayer.getIntrinsicWidth();
		int oH = overlayer.getIntrinsicHeight();
		Bitmap output = Bitmap.createBitmap(oW, oH, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    paint.setAntiAlias(true);

	    // The canvas is cleared to transparent so that everything outside the circle stays
	    // see-through and the placeholder shows there.
	    canvas.drawARGB(0, 0, 0, 0);

	    // draw circle
	    paint.setColor(0xFF424242);
	    int center = oW/2;
	    // Both center coordinates use oW/2 and the diameter is 75% of the width; for oW 200 that
	    // gives center (100,100) and radius 75.
	    float radius = oW * 0.75f / 2f;
	    canvas.drawCircle(center, center, radius, paint);

	    // set how images merge 
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    
	    // scale 
	    bmp = Bitmap.createScaledBitmap(bmp, oW, oH, true);

	    // set mask by circle icon size
	    int delta = (int) (oW *  0.25f / 2f);
	    // With oW 200, delta is 25 and dest spans 25..175, the same 150-pixel square that bounds
	    // the circle. SRC_IN keeps only the bitmap pixels that fall inside the circle.
	    Rect rect = new Rect(0, 0, oW, oH);
	    Rect dest = new Rect(delta, delta, oW - delta, oH - delta);


	    // draw on canvas
	    canvas.drawBitmap(bmp, rect, dest, paint);

        Resources r = ctx.getResources();
        
        // Layer 0 is drawn first, so the placeholder sits underneath and stays visible around the
        // circular image in layer 1.
        Drawable[] layers = new Drawable[2];
        layers[0] = overlayer;
        BitmapDrawable bitmapDrawable = new BitmapDrawable(r, output);
        layers[1] = bitmapDrawable;

        LayerDrawable layerDrawable = new LayerDrawable(layers);
        view.setImageDrawable(layerDrawable);
	}
	
	/**
	 * Any gender value other than the female or male constant maps to the undecided placeholder.
	 */
	private static int getGenderResId( int gender ) {

        if( gender == TMUser.GENDER_FEMALE ) {
            return R.drawable.avatarplaceholder_female;
        }
        else if( gender == TMUser.GENDER_MALE ) {
            return R.drawable.avatarplaceholder_male;
        }

        return R.drawable.avatarplaceholder_undecided;
	}
}
