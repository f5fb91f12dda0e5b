// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Drawing helpers shared by the chart classes.
 */
public final class Utils {

    private Utils() {
    }

    /** Density-independent pixels to pixels, by the system display density. */
    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /**
     * Draws one line of text at (x, y). The anchor says which point of the text box sits there:
     * (0, 0) is its top left corner, (0.5, 0) the middle of its top edge, (1, 1) its bottom right
     * corner. The text is turned by angleDegrees around (x, y).
     */
    public static void drawXAxisValue(Canvas c, String text, float x, float y, Paint paint, MPPointF anchor, float angleDegrees) {
        Paint.Align oldAlign = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        float width = paint.measureText(text);
        float height = fm.descent - fm.ascent;
        float dx = -width * anchor.x;
        float dy = -height * anchor.y - fm.ascent;
        if (angleDegrees == 0f) {
            c.drawText(text, x + dx, y + dy, paint);
        } else {
            int save = c.save();
            c.translate(x, y);
            c.rotate(angleDegrees);
            c.drawText(text, dx, dy, paint);
            c.restoreToCount(save);
        }
        paint.setTextAlign(oldAlign);
    }
}
