// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.formatter;

/**
 * Turns an axis value into its label. The screens subclass it and override getFormattedValue.
 */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
