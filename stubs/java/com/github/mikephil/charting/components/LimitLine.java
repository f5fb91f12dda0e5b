// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

import android.graphics.Color;

/**
 * A marked value on an axis: drawn as a line across the plot, with an optional label.
 */
public class LimitLine {

    public enum LimitLabelPosition {
        LEFT_TOP, RIGHT_TOP
    }

    private final float mLimit;
    private final String mLabel;
    private float mLineWidth = 2f;
    private int mLineColor = Color.RED;
    private float mTextSize = 10f;
    private LimitLabelPosition mLabelPosition = LimitLabelPosition.RIGHT_TOP;
    private float[] mDash = null;
    private float mDashPhase = 0f;

    public LimitLine(float limit, String label) {
        mLimit = limit;
        mLabel = label;
    }

    public float getLimit() {
        return mLimit;
    }

    public String getLabel() {
        return mLabel;
    }

    /** Width in dp. */
    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    public int getLineColor() {
        return mLineColor;
    }

    /** Label text size in dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public void setLabelPosition(LimitLabelPosition position) {
        mLabelPosition = position;
    }

    public LimitLabelPosition getLabelPosition() {
        return mLabelPosition;
    }

    /** Draws the line in dashes of lineLength dp with gaps of spaceLength dp. */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) {
        mDash = new float[]{lineLength, spaceLength};
        mDashPhase = phase;
    }

    /** {dash, gap} in dp, or null for a solid line. */
    public float[] getDash() {
        return mDash;
    }

    public float getDashPhase() {
        return mDashPhase;
    }
}
