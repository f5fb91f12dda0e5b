// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.components;

import android.graphics.Canvas;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * The tip the chart draws at a selected entry.
 */
public interface IMarker {

    /** Called before each drawing with the selected entry. */
    void refreshContent(Entry e, Highlight highlight);

    /** Where the tip's top left corner goes, relative to the entry's point. */
    MPPointF getOffset();

    /** Draws the tip for the entry at pixel (posX, posY). */
    void draw(Canvas canvas, float posX, float posY);
}
