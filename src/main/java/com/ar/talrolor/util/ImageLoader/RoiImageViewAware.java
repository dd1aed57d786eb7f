/*
 * Crops each bitmap the image loader delivers to a stored region of interest before handing it to
 * the wrapped ImageView. The crop is worked out from fractions of the bitmap's actual size and
 * clamped to its edges, so it fits whatever size the loader decoded.
 */
package com.ar.talrolor.util.ImageLoader;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Shows only the stored region of interest of a loaded image. The Roi holds fractions of the
 * image's width and height; an empty region (zero width or height) shows the whole image. A zoomable
 * view shows that region fitted to it, not at its own pixel size.
 */
public class RoiImageViewAware extends ImageViewAware {
    private final Roi mRoi;

    public RoiImageViewAware(ImageView imageView, Roi roi) {
        super(imageView);
        mRoi = roi;
    }

    @Override
    public boolean setImageBitmap(Bitmap bitmap) {
        ImageView view = getWrappedView();
        // Set before the bitmap so a zoomable view scales the cropped image to fit instead of
        // showing it at pixel size.
        if (view instanceof ImageViewTouchBase) {
            ((ImageViewTouchBase) view).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        }
        return super.setImageBitmap(crop(bitmap));
    }

    private Bitmap crop(Bitmap bitmap) {
        // A missing Roi or a zero or negative width or height returns the bitmap unchanged.
        if (bitmap == null || mRoi == null || mRoi.w <= 0f || mRoi.h <= 0f) {
            return bitmap;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // For example, a 1000x500 bitmap with Roi x=0.25, y=0.5, w=0.5, h=0.6 gives x=250, y=250,
        // w=500, and h=min(300, 250)=250. The clamps keep the rectangle inside the bitmap and at
        // least 1 px in each direction.
        int x = Math.min((int) (mRoi.x * width), width - 1);
        int y = Math.min((int) (mRoi.y * height), height - 1);
        int w = Math.max(1, Math.min((int) (mRoi.w * width), width - x));
        int h = Math.max(1, Math.min((int) (mRoi.h * height), height - y));
        return Bitmap.createBitmap(bitmap, x, y, w, h);
    }
}
