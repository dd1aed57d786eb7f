/*
 * Decodes image files into Bitmaps downsampled by a power of two and caches them in memory.
 * getImage reads the file's bounds to pick a sample size, then looks for a soft-referenced bitmap
 * keyed by path and sample size. On a miss it decodes the file, rotates it by its EXIF orientation
 * and stores the result. Both maps are static, so all callers share one cache, and soft references
 * let the runtime reclaim bitmaps under memory pressure, forcing a fresh decode on the next
 * request.
 */
package com.ar;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class ImageCache {

    private static String sTag = ImageCache.class.getName();

    private static HashMap<String, SoftReference<BitmapFactory.Options>> mBitmapInfoCache =
            new HashMap<String, SoftReference<BitmapFactory.Options>>();
    private static HashMap<String, SoftReference<Bitmap>> mCache =
            new HashMap<String, SoftReference<Bitmap>>();


    public static Bitmap getImage(String path) {
        // Zero sizes make the sample size target a quarter of the image's own width and height.
        return getImage(path, 0, 0);
    }

    public static Bitmap getImage(String path, int reqW, int reqH) {
        if (path == null || path.length() == 0)
            return null;

        Bitmap bmp;
        int inSampleSize = calculateInSampleSize(path, reqW, reqH);
        // Requests that resolve to the same sample size share one entry, for example "/a.jpg-2".
        String key = String.format("%s-%d", path, inSampleSize);

        // find in cache
        if (mCache.containsKey(key)) {
            // A cleared soft reference yields null, so the code falls through, decodes again and
            // replaces the stale entry.
            bmp = mCache.get(key).get();
            if (bmp != null) {
                return bmp;
            }
        }

        Util.TMLogger.LogD(sTag, String.format("decode file: %s", key));
        // bitmap not found in cache, decode.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = inSampleSize;
        // create bitmap
        Bitmap bmpO = BitmapFactory.decodeFile(path, opts);
        // A nonzero EXIF rotation is applied by building a new bitmap; unrotated images are cached
        // exactly as decoded.
        int degree = ImageUtility.getExifOrientation(path);
        if (degree != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree, reqW / 2f, reqH / 2f);
            bmp = Bitmap.createBitmap(
                    bmpO,
                    0,
                    0,
                    bmpO.getWidth(),
                    bmpO.getHeight(),
                    matrix,
                    true );
        } else {
            bmp = bmpO;
        }

        // cache
        if (bmp != null) {
            mCache.put(key, new SoftReference<Bitmap>(bmp));
        }

        return bmp;
    }

    private static int calculateInSampleSize(String path, int reqW, int reqH) {
        BitmapFactory.Options opts = null;

        // find in cache
        if (mBitmapInfoCache.containsKey(path)) {
            opts = mBitmapInfoCache.get(path).get();
        }

        if (opts == null) {
            opts = new BitmapFactory.Options();
            // inJustDecodeBounds fills only outWidth and outHeight, without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, opts);
        }

        if (reqW == 0)
            reqW = opts.outWidth / 4;
        if (reqH == 0)
            reqH = opts.outHeight / 4;

        int result = calculateInSampleSize(opts, reqW, reqH);
        Util.TMLogger.LogD(sTag, String.format("path=%s, w=%d, h=%d, reqW=%d, reqH=%d, sampleSize=%d",
                path, opts.outWidth, opts.outHeight, reqW, reqH, result));
        return result;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Example: a 4000x3000 image with reqW 1000 and reqH 750 halves to 2000x1500. At sample
        // size 1 both halves exceed the request, so the size doubles to 2. Then 2000/2 is not
        // above 1000, so the loop stops and 2 is returned.
        if (height > reqHeight || width > reqWidth) {

            // Half of the raw height and width
            final int heightRatio = height / 2;
            final int widthRatio = width / 2;

            // Largest power of two that keeps both halved dimensions
            // larger than the requested height and width.
            while (heightRatio / inSampleSize > reqHeight
                    && widthRatio / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

}
