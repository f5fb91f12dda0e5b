// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.data;

/**
 * One point of a line: x and y in data units.
 */
public class Entry {

    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
