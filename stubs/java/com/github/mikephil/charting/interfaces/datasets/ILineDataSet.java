// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * What the chart reads from one line series.
 */
public interface ILineDataSet {

    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    int getCircleColor();

    /** Line width in dp. */
    float getLineWidth();

    boolean isDrawCirclesEnabled();
}
