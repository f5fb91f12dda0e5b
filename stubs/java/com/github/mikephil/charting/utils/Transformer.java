// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.utils;

/**
 * Maps data values to pixels in the plot area of a ViewPortHandler, for the value ranges set by
 * the chart before each drawing.
 */
public class Transformer {

    private final ViewPortHandler mViewPortHandler;
    private float mXMin = 0f, mXMax = 1f, mYMin = 0f, mYMax = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges shown in the plot area. */
    public void setRanges(float xMin, float xMax, float yMin, float yMax) {
        mXMin = xMin;
        mXMax = xMax;
        mYMin = yMin;
        mYMax = yMax;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin() {
        return mYMin;
    }

    public float getYMax() {
        return mYMax;
    }

    public float xToPixel(float x) {
        float left = mViewPortHandler.contentLeft();
        float width = mViewPortHandler.contentRight() - left;
        return left + (x - mXMin) / (mXMax - mXMin) * width;
    }

    public float yToPixel(float y) {
        float bottom = mViewPortHandler.contentBottom();
        float height = bottom - mViewPortHandler.contentTop();
        return bottom - (y - mYMin) / (mYMax - mYMin) * height;
    }
}
