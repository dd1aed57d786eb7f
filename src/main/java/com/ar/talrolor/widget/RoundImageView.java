/*
 * Draws a bitmap drawable as a centered square crop, scaled to the view's size and painted inside
 * a rectangle with 10-pixel rounded corners. getCenterBitmap cuts and scales the square; onDraw
 * paints it through a clamped bitmap shader.
 */
package com.ar.talrolor.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RemoteViews;

/**
 * A implement of {@link ImageView} which crop the inner image into round corner rect.
 */
@RemoteViews.RemoteView
public class RoundImageView extends ImageView {

    public RoundImageView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Bitmap getCenterBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int x = bitmap.getWidth() / 2;
        int y = bitmap.getHeight() / 2;
        // Despite its name, radius holds the side length of the crop square: the shorter of the
        // bitmap's width and height.
        int radius;
        if (bitmap.getHeight() > bitmap.getWidth()) {
            radius = bitmap.getWidth();
        } else {
            radius = bitmap.getHeight();
        }
        // For a 200x100 bitmap: centre (100, 50), side 100, so the square starts at (50, 0) and
        // spans x 50 to 150.
        x = x - radius / 2;
        y = y - radius / 2;

        Matrix matrix = new Matrix();
        // Scales each axis separately, so a 100-pixel square drawn into an 80x40 view is scaled by
        // 0.8 and 0.4 and looks stretched.
        float scaleWidth = ((float) newWidth) / radius;
        float scaleHeight = ((float) newHeight) / radius;
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, x, y, radius, radius, matrix, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rounds a BitmapDrawable; any other drawable, or none, is drawn as ImageView draws it. A
        // new bitmap is built on every draw.
        if (!(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        Bitmap bitmap = getCenterBitmap(drawable.getBitmap(), getWidth(), getHeight());
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
        // Corner radius in pixels on both axes.
        float emboss = 10;
        canvas.drawRoundRect(rect, emboss, emboss, paint);
    }
}
