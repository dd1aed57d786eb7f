/*
 * Starts a region-of-interest image load into an ImageView through the application's
 * displayImageWRoiForEvent once the view has a non-zero size. The load runs at once if the view
 * already has a size, and otherwise from a one-shot pre-draw listener.
 */
package com.ar.talrolor.util.ImageLoader;

import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ar.MainApplication;
import com.ar.talrolor.data.Note;

public class DeferredImageLoaderRequest {
    public static void request(final String url,
                               final ImageView imageView, final Roi roi) {
        // A null URL clears any bitmap left in a reused view and starts no load.
        if (url == null) {
            imageView.setImageBitmap(null);
            return;
        }
        if (imageView.getHeight() != 0 && imageView.getWidth() != 0) {
            MainApplication.getApp().displayImageWRoiForEvent(url, imageView, roi);
        } else {

            ViewTreeObserver vto = imageView.getViewTreeObserver();
            // Without an observer there is nothing to wait on, so the load starts at once even at
            // zero size.
            if (vto == null) {
                MainApplication.getApp().displayImageWRoiForEvent(url, imageView, roi);
            } else {
                vto.addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                if (imageView.getWidth() != 0
                                        && imageView.getHeight() != 0) {
                                    // The observer is fetched again because the one captured
                                    // earlier may no longer be alive, and the listener is removed
                                    // before loading so the load runs only once.
                                    ViewTreeObserver vto = imageView
                                            .getViewTreeObserver();
                                    if (vto.isAlive()) {
                                        vto.removeOnPreDrawListener(this);
                                        MainApplication.getApp().displayImageWRoiForEvent(url, imageView, roi);
                                    }

                                }
                                // Returning true lets each draw go ahead, whether or not the load
                                // has started.
                                return true;
                            }
                        });
            }
        }
    }

    public static void request(Note note, ImageView imageView) {
        // Negative ROI fields from the note become 0 in the Roi constructor.
        request(note.getPhotoUri(), imageView, new Roi(note.mROI_X, note.mROI_Y, note.mROI_W, note.mROI_H));
    }
}
