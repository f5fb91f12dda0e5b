// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The line series shown by one chart, and whether their values are written beside the points.
 */
public class LineData {

    private final List<ILineDataSet> mDataSets;
    private boolean mDrawValues = true;
    private float mValueTextSize = 9f;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets == null ? new ArrayList<ILineDataSet>() : dataSets;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    /** Size in dp of the value texts. */
    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public int getEntryCount() {
        int count = 0;
        for (ILineDataSet set : mDataSets) {
            count += set.getEntryCount();
        }
        return count;
    }

    /**
     * Smallest and largest x and y over all points, as {xMin, xMax, yMin, yMax}; NaN when there is
     * no point.
     */
    public float[] getBounds() {
        float[] b = new float[]{Float.NaN, Float.NaN, Float.NaN, Float.NaN};
        for (ILineDataSet set : mDataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (Float.isNaN(b[0]) || e.getX() < b[0]) b[0] = e.getX();
                if (Float.isNaN(b[1]) || e.getX() > b[1]) b[1] = e.getX();
                if (Float.isNaN(b[2]) || e.getY() < b[2]) b[2] = e.getY();
                if (Float.isNaN(b[3]) || e.getY() > b[3]) b[3] = e.getY();
            }
        }
        return b;
    }
}
