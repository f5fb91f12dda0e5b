// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the x axis: its grid lines, its line and its labels. Each label goes through drawLabel,
 * which a subclass may override (the screens split labels into lines there).
 */
public class XAxisRenderer {

    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected Transformer mTrans;
    protected Paint mAxisLabelPaint;
    private final Paint mLinePaint;

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    /** Draws grid lines, axis line and labels for the transformer's current x range. */
    public void renderAxis(Canvas c) {
        float[] values = mXAxis.computeLabelValues(mTrans.getXMin(), mTrans.getXMax());
        float top = mViewPortHandler.contentTop();
        float bottom = mViewPortHandler.contentBottom();
        boolean atBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;

        if (mXAxis.isDrawGridLinesEnabled()) {
            mLinePaint.setColor(Color.rgb(220, 220, 220));
            mLinePaint.setStrokeWidth(Utils.dpToPx(0.7f));
            for (float v : values) {
                float x = mTrans.xToPixel(v);
                c.drawLine(x, top, x, bottom, mLinePaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mLinePaint.setColor(Color.GRAY);
            mLinePaint.setStrokeWidth(Utils.dpToPx(1f));
            float y = atBottom ? bottom : top;
            c.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mLinePaint);
        }
        if (mXAxis.isDrawLabelsEnabled()) {
            mAxisLabelPaint.setTextSize(Utils.dpToPx(mXAxis.getTextSize()));
            mAxisLabelPaint.setColor(mXAxis.getTextColor());
            float gap = Utils.dpToPx(5f);
            float y = atBottom ? bottom + gap : top - gap;
            MPPointF anchor = atBottom ? new MPPointF(0.5f, 0f) : new MPPointF(0.5f, 1f);
            for (float v : values) {
                drawLabel(c, mXAxis.getFormattedLabel(v), mTrans.xToPixel(v), y, anchor, 0f);
            }
        }
    }

    /** Draws one label with its anchor point at (x, y). */
    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
