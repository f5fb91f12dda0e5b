// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The chart's size and the rectangle inside it where the data is plotted.
 */
public class ViewPortHandler {

    private final RectF mContentRect = new RectF();
    private float mChartWidth;
    private float mChartHeight;

    /** Sets the chart size and the offsets (in pixels) of the plot area from each edge. */
    public void setDimens(float width, float height, float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mChartWidth = width;
        mChartHeight = height;
        float right = Math.max(offsetLeft + 1f, width - offsetRight);
        float bottom = Math.max(offsetTop + 1f, height - offsetBottom);
        mContentRect.set(offsetLeft, offsetTop, right, bottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float getChartWidth() {
        return mChartWidth;
    }

    public float getChartHeight() {
        return mChartHeight;
    }
}
