// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Settings shared by the x axis and the y axes, and the choice of label values for a range.
 */
public abstract class AxisBase {

    private float mTextSize = 10f;
    private int mTextColor = Color.BLACK;
    private boolean mDrawLabels = true;
    private boolean mDrawGridLines = true;
    private boolean mDrawAxisLine = true;
    private float mGranularity = 0f;
    private int mLabelCount = 6;
    private boolean mForceLabelCount = false;
    private ValueFormatter mValueFormatter;
    private int mDecimals = 0;
    private final List<LimitLine> mLimitLines = new ArrayList<>();

    /** Label text size in dp. */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    /** Smallest step between two labels, in data units. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    /**
     * About how many labels to show. With force, exactly count labels spread evenly from the
     * lowest to the highest value; otherwise round steps.
     */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, count);
        mForceLabelCount = force;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    /**
     * The label values between min and max. Without force they are multiples of a round step
     * (1, 2 or 5 times a power of ten, and never below the granularity).
     */
    public float[] computeLabelValues(float min, float max) {
        float range = max - min;
        if (!(range > 0f)) {
            mDecimals = 0;
            return new float[]{min};
        }
        if (mForceLabelCount) {
            float step = range / (mLabelCount - 1);
            setDecimalsFor(step);
            float[] values = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) {
                values[i] = min + i * step;
            }
            return values;
        }
        double raw = range / mLabelCount;
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double norm = raw / magnitude;
        double step = (norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 5 ? 5 : 10) * magnitude;
        if (mGranularity > 0f && step < mGranularity) {
            step = mGranularity;
        }
        setDecimalsFor((float) step);
        double first = Math.ceil(min / step) * step;
        List<Float> list = new ArrayList<>();
        for (double v = first; v <= max + step * 1e-4 && list.size() < 100; v += step) {
            list.add((float) v);
        }
        float[] values = new float[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = list.get(i);
        }
        return values;
    }

    private void setDecimalsFor(float step) {
        mDecimals = step >= 1f ? 0 : Math.min(4, (int) Math.ceil(-Math.log10(step)));
    }

    /** The label for value: the caller's formatter if set, else the number. */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        return String.format(Locale.getDefault(), "%." + mDecimals + "f", value);
    }
}
