// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

/**
 * A short text drawn in the bottom right corner of the plot; none when empty.
 */
public class Description {

    private String mText = "Description Label";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
