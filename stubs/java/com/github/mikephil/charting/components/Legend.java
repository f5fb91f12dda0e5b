// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

/**
 * The row of colour keys and series names under the chart.
 */
public class Legend {

    private boolean mWordWrap = false;

    /** When on, keys that do not fit the width go on a new line. */
    public void setWordWrapEnabled(boolean enabled) {
        mWordWrap = enabled;
    }

    public boolean isWordWrapEnabled() {
        return mWordWrap;
    }
}
