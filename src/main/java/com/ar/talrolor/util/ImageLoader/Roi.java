/*
 * Holds a region of interest as left, top, width and height floats, with the four-argument
 * constructor clamping negatives to zero.
 */
package com.ar.talrolor.util.ImageLoader;

public class Roi {
    public Roi(float l, float t, float w, float h) {
        x = l < 0 ? 0 : l;
        y = t < 0 ? 0 : t;
        this.w = w < 0 ? 0 : w;
        this.h = h < 0 ? 0 : h;
    }

    public Roi() {
        x = 0;
        y = 0;
        w = 0;
        h = 0;
    }

    public float x, y, w, h;

    public boolean isValid() {
        return x >= 0f && y >= 0f && w >= 0f && h >= 0f;
    }
}
