// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.utils;

/**
 * A point in pixels (an offset or an anchor).
 */
public class MPPointF {

    public float x;
    public float y;

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
