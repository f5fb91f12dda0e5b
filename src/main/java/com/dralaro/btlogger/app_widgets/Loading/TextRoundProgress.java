/*
 * Draws a full track circle, an arc over it whose sweep is proportional to the clamped progress,
 * and the text centred in the ring. Both setters only store a value and post a redraw; onDraw
 * reads the fields on the UI thread, sizing everything from the smaller side of the view.
 */
package com.dralaro.btlogger.app_widgets.Loading;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the progress (0..100), with a line of text in
 * its centre. setText and setProgress may be called from any thread.
 */
public class TextRoundProgress extends View {
    private static final int MAX = 100;
    private final Paint roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * volatile so a value written off the UI thread is seen by the next onDraw.
     */
    private volatile int progress = 0;
    private volatile String text = "";

    public TextRoundProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        roundPaint.setStyle(Paint.Style.STROKE);
        roundPaint.setStrokeWidth(6 * density);
        roundPaint.setColor(0xFFDDDDDD);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(6 * density);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF3F88C5);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(14 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setText(String text) {
        // Null is stored as the empty string so that drawText never gets null.
        this.text = text == null ? "" : text;
        // postInvalidate, unlike invalidate, may be called off the UI thread; it schedules onDraw
        // there.
        postInvalidate();
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // E.g. 150 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(MAX, progress));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = roundPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The stroke is centred on the radius, so subtracting the whole stroke width keeps the
        // ring inside the view. A 100×80 px view at density 2 has a 12 px stroke and a radius of
        // 40 - 12 = 28.
        float radius = Math.min(getWidth(), getHeight()) / 2f - stroke;
        if (radius <= 0)
            return;
        canvas.drawCircle(cx, cy, radius, roundPaint);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // -90° is the top of the circle; progress 45 sweeps 360 × 45 / 100 = 162° clockwise.
        canvas.drawArc(oval, -90, 360f * progress / MAX, false, progressPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // ascent is negative and descent positive, so shifting the baseline by -(ascent + descent)
        // / 2 centres the glyphs vertically on cy.
        canvas.drawText(text, cx, cy - (fm.ascent + fm.descent) / 2f, textPaint);
    }
}
