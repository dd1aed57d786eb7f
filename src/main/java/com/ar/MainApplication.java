/*
 * Sets up app-wide services when the process starts and builds one Universal Image Loader plus six
 * display option sets that the display methods choose between by URI scheme. Remote and AWS event
 * URIs are cached on disk, while local file, content, asset and drawable URIs are cached only in
 * memory. Note methods pass straight through to the DisplayManager in mLayout; when it is null
 * they return a neutral result instead. The static instance is assigned first in onCreate, and
 * getApp and the static cache-name accessor depend on it. ErrorCenter holds one pending error
 * until an activity registers to show it.
 */
package com.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.Toast;

import com.ar.talrolor.data.Note;
import com.ar.talrolor.util.ImageLoader.Roi;
import com.ar.talrolor.util.ImageLoader.RoiImageViewAware;
import com.ar.talrolor.util.ImageLoader.TMImageDownloader;
import com.ar.talrolor.util.ImageLoader.TMScheme;
import com.ar.talrolor.util.LayoutManager;
import com.ar.talrolor.util.StickerManager;
import com.ar.talrolor.util.TextEmoticonManager;
import com.ar.talrolor.util.TimeManager;
import com.ar.talrolor.view.DisplayManager;
import com.ar.sollelor.Purchase;
import com.ar.db.TMCoupleInfo;
import com.ar.db.TMDataConfig;
import com.ar.db.TMService;
import com.ar.db.TMUser;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.galrono.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Queue;

/** Custom Application class for global info management */
public class MainApplication extends Application {

    private final static String TAG = MainApplication.class.getSimpleName();

    /**
     * Null until onCreate runs; every static accessor built on getApp depends on it.
     */
    private static MainApplication instance;
    
	ImageLoader mImageLoader;
    DisplayImageOptions mOptions, mSimpleOptions, mFadeinOptions;
    DisplayImageOptions mOptionsNoDiskCache, mSimpleOptionsNoDiskCache, mFadeinOptionsNoDiskCache;
    /**
     * Kept so callers can compute the same disk-cache file names that the UnlimitedDiscCache below
     * uses.
     */
    FileNameGenerator mDiskCacheFileNameGenerator;

    private LayoutManager mDisplay;
    private DisplayManager mLayout;
    private ErrorCenter mErrorCenter;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that getApp() and getImageLoaderDiskCacheFileNameGenerator() work for
        // everything started below.
        instance = this;

        Util.TMLogger.LogD(TAG, "onCreate");

        TMService.initialize(this);
        TextEmoticonManager.initialize(this);
        StickerManager.initialize(this);
        Purchase.reUploadPurchase();

        mLayout = new DisplayManager();
        // mDisplay has to exist before initImageLoader runs, because the memory-cache size limit
        // is read from its display width.
        mDisplay = new LayoutManager(this);

        initImageLoader(MainApplication.this);
        mErrorCenter = new ErrorCenter();

        AppConfig.ANALYTIC.init(instance);
    }

    /**
     * Guarded by the mImageLoader null check, so any later call keeps the first configuration and
     * option sets.
     */
    public void initImageLoader(Context context) {
        if (mImageLoader == null) {
	    	mDiskCacheFileNameGenerator = DefaultConfigurationFactory.createFileNameGenerator();
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
	                .threadPoolSize(3)
	                .threadPriority(Thread.MIN_PRIORITY)
	                .memoryCacheExtraOptions(mDisplay.getDisplayWidth() / 2, mDisplay.getDisplayWidth() / 2)
	                .denyCacheImageMultipleSizesInMemory()
	                .diskCache(new UnlimitedDiscCache(new File(TMDataConfig.SD_FOLDER_PHOTO_CACHE), null, mDiskCacheFileNameGenerator))
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .imageDownloader(new TMImageDownloader(context))
                    .build();
	        // Initialize ImageLoader with configuration.
        	mImageLoader = ImageLoader.getInstance();
	        mImageLoader.init(config);

		    // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha. The fade-in lasts 200
		    // ms and plays for images from the network or disk but not from the memory cache.
		    mOptions = new DisplayImageOptions.Builder()
		    .resetViewBeforeLoading(true)
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new FadeInBitmapDisplayer(200, true, true, false))
		    .build();

            // Same as mOptions but without cacheOnDisk, for URIs whose source is already local.
            mOptionsNoDiskCache = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new FadeInBitmapDisplayer(200, true, true, false))
                    .build();

		    mSimpleOptions = new DisplayImageOptions.Builder()
		    .resetViewBeforeLoading(true)
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new SimpleBitmapDisplayer())
		    .build();
		    
            mSimpleOptionsNoDiskCache = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .considerExifParams(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new SimpleBitmapDisplayer())
                    .build();
		    
		    mFadeinOptions = new DisplayImageOptions.Builder()
		    .resetViewBeforeLoading(true)
		    .cacheInMemory(true)
		    .cacheOnDisk(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new FadeInBitmapDisplayer(200, true, true, false))
		    .build();
		    
		    mFadeinOptionsNoDiskCache = new DisplayImageOptions.Builder()
		    .resetViewBeforeLoading(true)
		    .cacheInMemory(true)
		    .considerExifParams(true)
		    .bitmapConfig(Bitmap.Config.RGB_565)
		    .displayer(new FadeInBitmapDisplayer(200, true, true, false))
		    .build();
        }
    }

    /** display an image through a view aware that applies the given region of interest */
    public void displayImageWRoiForEvent(String uri, ImageView imageView, Roi roi) {
    	// A null or empty URI clears the view rather than starting a load, so a recycled view
    	// never keeps an old image.
    	if (uri != null && !uri.equals("")) {
	        DisplayImageOptions options = mOptions;
	        switch (ImageDownloader.Scheme.ofUri(uri)){
    			case HTTP:
    			case HTTPS: {
    				options = mOptions;
    				break;
    			}
                case FILE:
            	case CONTENT:
            	case ASSETS:
            	case DRAWABLE: {
                    options = mOptionsNoDiskCache;
            		break;
            	}
            	// Scheme names the library cannot parse are checked against the app's own schemes.
            	// Only AWS_EVENT_FILE is listed, and any other unknown scheme keeps the default
            	// mOptions.
            	case UNKNOWN:
        			switch (TMScheme.ofUri(uri)) {
    					case AWS_EVENT_FILE:
    						options = mOptions;
    						break;
    	    			default:
    	    				break;
        			}
    		}
	        // The view is wrapped in RoiImageViewAware so the region of interest is applied when
	        // the image is displayed. No loading listener is passed.
	        mImageLoader.displayImage(uri, new RoiImageViewAware(imageView, roi), options, null);
		} else {
			imageView.setImageBitmap(null);
		}
    }

    /** convenient method */
    public void displayImage(String uri, ImageView imageView) {
    	displayImage(uri, imageView, false);
    }

    public void displayImage(String uri, ImageView imageView, boolean fadein) {
    	if (uri != null && !uri.equals("")) {
	        DisplayImageOptions options = mSimpleOptions;
	        // For example, an https URI with fadein true gets mFadeinOptions, and a file URI with
	        // fadein false gets mSimpleOptionsNoDiskCache.
	        switch (ImageDownloader.Scheme.ofUri(uri)){
    			case HTTP:
    			case HTTPS: {
    				options = fadein ? mFadeinOptions : mSimpleOptions;
    				break;
    			}
    			case ASSETS:
    			case DRAWABLE:
                case FILE:
            	case CONTENT: {
                    options = fadein ? mFadeinOptionsNoDiskCache : mSimpleOptionsNoDiskCache;
            		break;
            	}
            	case UNKNOWN:
        			switch (TMScheme.ofUri(uri)) {
    					case AWS_EVENT_FILE:
    						options = fadein ? mFadeinOptions : mSimpleOptions;
    						break;
    	    			default:
    	    				break;
        			}
    		}
	        mImageLoader.displayImage(uri, imageView, options, null);
		} else {
			imageView.setImageBitmap(null);
		}
    }

    /** check if an image that produce by uri is cache or not */
    public boolean hasImageCacheInDisk(String uri) {
    	// Asks the loader's disk cache for the file mapped to this URI and reports true only when
    	// that file exists.
    	File file = mImageLoader.getDiscCache().get(uri);
    	if (file != null) {
    		return file.exists();
    	} else {
    		return false;
    	}
    }

	public static MainApplication getApplication(Context context) {
		// The cast throws ClassCastException if the application context is not a MainApplication.
		return (MainApplication)context.getApplicationContext();
	}
	
	public static ImageLoader getImageLoader(Context context) {
		return ((MainApplication)context.getApplicationContext()).mImageLoader;
	}
	
	/**
	 * Static, and it goes through getApp, so it fails with a NullPointerException if called before
	 * onCreate has set the instance.
	 */
	public static FileNameGenerator getImageLoaderDiskCacheFileNameGenerator() {
		return getApp().mDiskCacheFileNameGenerator;
	}

    public void add(Note note) {
        if (mLayout != null) {
            mLayout.add(note, true);
        }
    }

    public void add(ArrayList<Note> notes) {
        if (mLayout != null) {
            mLayout.add(notes);
        }
    }

    public Note find(String noteID) {
        if (mLayout != null) {
            return mLayout.find(noteID);
        }

        return null;
    }

    public void remove(Note note) {
        if (mLayout != null) {
            // Removal is keyed by the note's mObjectId, not by the note object.
            mLayout.remove(note.mObjectId);
        }
    }

    public void remove(String objectId) {
        if (mLayout != null) {
            mLayout.remove(objectId);
        }
    }

    public void modifyAs(Note newNote) {
    	if (mLayout != null) {
            mLayout.modifyAs(newNote);
        }
    }

    public DisplayManager getDisplayManager() {
        return mLayout;
    }

    public void notifyDataSetChanged() {
        if(mLayout != null)
            mLayout.invalidate();
    }

    public boolean isDataEmpty() {
        // Returns false when there is no DisplayManager, so a missing layout does not count as
        // empty.
        return mLayout != null && mLayout.isEmpty();
    }

    // do like a cache
    private static long sTogetherDays = TMCoupleInfo.NO_FIRST_DAY;
    /**
     * With cache true, the static value is reused once it differs from NO_FIRST_DAY. With cache
     * false, it is recomputed from the current couple's first day. It returns 0 when there is no
     * current user or couple info.
     */
    public static long daysSinceTogether(boolean cache) {
        long together = 0;
        TMUser user = TMUser.getCurrent();
        if(user != null) {
            TMCoupleInfo coupleInfo = user.getCoupleInfo();
            if(coupleInfo != null) {
            	if (!cache || sTogetherDays == TMCoupleInfo.NO_FIRST_DAY) {
    	            Date today = new Date();
    	        	long firstDay = coupleInfo.getFirstDay();
    	            // When no first day is set, the static value is left unchanged, so it may
    	            // still hold NO_FIRST_DAY or an earlier result.
    	            if (firstDay != TMCoupleInfo.NO_FIRST_DAY) {
    	            	sTogetherDays = TimeManager.daysBetween(new Date(firstDay), today);
    	            	// the first day is also counted
    	            	if (sTogetherDays == 0L) {
    	            		// A first day equal to today gives daysBetween 0, which is stored as 1
    	            		// so the starting day counts as day one.
    	            		sTogetherDays = 1L;
    	            	}
    	            }
                }
            	// Returns whatever the static value holds, including the NO_FIRST_DAY value when
            	// nothing has ever been computed.
            	together = sTogetherDays;
            }
        }
        return together;
    }

    public static boolean hasFirstDay() {
        TMUser user = TMUser.getCurrent();
        if(user != null) {
            TMCoupleInfo coupleInfo = user.getCoupleInfo();
            if(coupleInfo != null)
            	return coupleInfo.hasFirstDay();
        }
        return false;
    }
    
    public int findNotePos(Note note) {
        if (mLayout != null) {
            return mLayout.findNotePos(note);
        }

        // -1 signals that the note cannot be located because no DisplayManager exists.
        return -1;
    }

    public ErrorCenter getErrorCenter() {
        return mErrorCenter;
    }

    // -----------------------------
    // erroe center that caches an
    // error until activity pick it
    // -----------------------------

    public static class ErrorCenter {
        /**
         * The activity used as the Context for toasts and dialogs. At most one is registered at a
         * time.
         */
        private Activity mErrorHandler;
        /**
         * Only one pending error is kept, so a new setError replaces an earlier one that has not
         * been shown.
         */
        private Error mNowError;
        /**
         * Toasts that have been shown are kept here so cancelOnGoingErrorToast can dismiss any
         * still on screen.
         */
        Queue<Toast> mErrorToastQueue = new ArrayDeque<Toast>();


        public void registerErrorHandler(Activity activity) {
            mErrorHandler = activity;

            // hot case that error happened before anyone want to catch it
            if(mNowError != null)
                showErrorDialogIfPossible(mNowError);
        }

        public void unregisterErrorHandler(Activity activity) {
            // Clears the handler only when the same activity unregisters, so a late call from an
            // old activity cannot remove a newer handler.
            if(mErrorHandler == activity)
                mErrorHandler = null;
            else
                Util.TMLogger.LogE(TAG, "unregister incorrect error handler activity");
        }

        public void cancelOnGoingErrorToast() {
        	// Drains the queue, cancelling each toast until poll returns null.
        	Toast errorToast = mErrorToastQueue.poll();
        	while (errorToast != null) {
        		errorToast.cancel();
                errorToast = mErrorToastQueue.poll();
        	}
        }

        private void showErrorDialogIfPossible(final Error err) {
            if(mErrorHandler != null) {
                // A toast error is cleared as soon as it is shown. A dialog error stays pending
                // until OK is pressed, and setCancelable(false) means that is the only way to
                // dismiss it.
                if(mNowError.toast) {
                    final Toast t = Toast.makeText(mErrorHandler, String.format("%s: %s", err.ErrorTitle, err.ErrorMessage), Toast.LENGTH_SHORT);
                    t.show();
                    mErrorToastQueue.add(t);
                    resetError();
                } else {
                    AlertDialog.Builder confirm = new AlertDialog.Builder(mErrorHandler)
                            .setTitle(err.ErrorTitle)
                            .setMessage(err.ErrorMessage)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    resetError();
                                }
                            })
                            .setCancelable(false);
                    confirm.show();
                }
            } else {
                // The error stays in mNowError and is shown on the next registerErrorHandler.
                Util.TMLogger.LogD(TAG, "ErrorCenter, no registered handler");
            }
        }

        public Error getError() {
            return mNowError;
        }

        public void setError(String errTitle, String errMsg, boolean toast) {
            // The error code is always 0 here. The toast flag is set before the show attempt,
            // which reads it.
            mNowError = new Error(0, errTitle, errMsg);
            mNowError.toast = toast;

            showErrorDialogIfPossible(mNowError);
        }

        private void resetError() {
            mNowError = null;
        }

        interface OnErrorListener {
            void onError(Error err);
        }

        /**
         * An inner (non-static) class, so each Error is bound to an ErrorCenter. Its private
         * fields are read directly by the enclosing class.
         */
        class Error {
            private int ErrorCode = 0;
            private String ErrorTitle;
            private String ErrorMessage;
            private boolean toast = false;

            public Error(int errCode, String errTitle, String errMsg) {
                ErrorCode = errCode;
                ErrorTitle = errTitle;
                ErrorMessage = errMsg;
            }
        }
    }

    /**
     * Returns null before onCreate has run.
     */
    public static MainApplication getApp() {
        return instance;
    }
}
