// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, left or right. Its limit lines are horizontal.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mDependency;
    private float mAxisMinimum = Float.NaN;
    private float mAxisMaximum = Float.NaN;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    /** Fixes the lowest value shown; unset, the chart picks it from the data. */
    public void setAxisMinimum(float min) {
        mAxisMinimum = min;
    }

    /** Fixes the highest value shown; unset, the chart picks it from the data. */
    public void setAxisMaximum(float max) {
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }
}
