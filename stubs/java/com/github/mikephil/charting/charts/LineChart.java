// A small replacement for MPAndroidChart, written for this app: only the members its screens call.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

/**
 * A line chart drawn on a Canvas: grid background, grid, axes with labels, one line per data set
 * (with circles when enabled), limit lines, legend, description and the tip of a tapped entry.
 * Without data it shows the no-data text. A tap (when touch is enabled) selects the nearest
 * entry; there are no other gestures and no animation. Every data set is on the left axis; the
 * right axis repeats its range.
 */
public class LineChart extends View {

    private static final int DEFAULT_WIDTH = 800;
    private static final int DEFAULT_HEIGHT = 480;

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer;
    private IMarker mMarker;
    private Highlight mHighlight;
    private Entry mHighlightEntry;

    private String mNoDataText = "No chart data available.";
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private float mExtraBottomOffset = 0f;
    private float mExtraLeftOffset = 0f;
    private boolean mTouchEnabled = true;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] mYValues = new float[0];
    private float[] mLegendX = new float[0];
    private int[] mLegendRow = new int[0];

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    }

    // ---- settings called by the screens ----

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    /** Extra space in dp below the x axis labels. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = offset;
    }

    /** Extra space in dp left of the y axis labels. */
    public void setExtraLeftOffset(float offset) {
        mExtraLeftOffset = offset;
    }

    /** Whether a tap selects an entry. */
    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    /** Kept for the callers; this chart has no dragging. */
    public void setDragEnabled(boolean enabled) {
    }

    /** Kept for the callers; this chart has no zooming. */
    public void setScaleEnabled(boolean enabled) {
    }

    /** Kept for the callers; this chart has no zooming. */
    public void setPinchZoom(boolean enabled) {
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** The value-to-pixel mapping; both axes share it, as every data set is on the left axis. */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    /** Sets the data and drops any selection. */
    public void setData(LineData data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setMarkerView(IMarker marker) {
        mMarker = marker;
    }

    /**
     * The chart as a bitmap of its current size, on its background (white if it has none). A
     * chart that was never laid out is first laid out at 800 x 480 pixels.
     */
    public Bitmap getChartBitmap() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            measure(MeasureSpec.makeMeasureSpec(DEFAULT_WIDTH, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(DEFAULT_HEIGHT, MeasureSpec.EXACTLY));
            layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (getBackground() == null) {
            canvas.drawColor(Color.WHITE);
        }
        draw(canvas);
        return bitmap;
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasData()) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            selectNearest(event.getX(), event.getY());
            performClick();
            invalidate();
        }
        return true;
    }

    /** Selects the entry whose point is nearest to (px, py); a tap outside the plot clears it. */
    private void selectNearest(float px, float py) {
        layoutChart(getWidth(), getHeight());
        mHighlight = null;
        mHighlightEntry = null;
        RectF plot = mViewPortHandler.getContentRect();
        if (px < plot.left || px > plot.right || py < plot.top || py > plot.bottom) {
            return;
        }
        float best = Float.MAX_VALUE;
        List<ILineDataSet> sets = mData.getDataSets();
        for (int s = 0; s < sets.size(); s++) {
            ILineDataSet set = sets.get(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float dx = mTransformer.xToPixel(e.getX()) - px;
                float dy = mTransformer.yToPixel(e.getY()) - py;
                float d = dx * dx + dy * dy;
                if (d < best) {
                    best = d;
                    mHighlight = new Highlight(e.getX(), e.getY(), s);
                    mHighlightEntry = e;
                }
            }
        }
    }

    // ---- drawing ----

    private boolean hasData() {
        return mData != null && mData.getEntryCount() > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (!hasData()) {
            mTextPaint.setTextSize(Utils.dpToPx(12f));
            mTextPaint.setColor(Color.rgb(247, 189, 51));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText == null ? "" : mNoDataText, width / 2f, height / 2f, mTextPaint);
            return;
        }
        layoutChart(width, height);
        RectF content = mViewPortHandler.getContentRect();

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        mPaint.setColor(mGridBackgroundColor);
        canvas.drawRect(content, mPaint);

        drawYAxes(canvas);
        mXAxisRenderer.renderAxis(canvas);
        drawLimitLines(canvas);
        drawDataSets(canvas);
        drawLegend(canvas, width, height);
        drawDescription(canvas);

        if (mMarker != null && mHighlightEntry != null) {
            float x = mTransformer.xToPixel(mHighlightEntry.getX());
            float y = mTransformer.yToPixel(mHighlightEntry.getY());
            if (x >= content.left && x <= content.right && y >= content.top && y <= content.bottom) {
                mMarker.refreshContent(mHighlightEntry, mHighlight);
                mMarker.draw(canvas, x, y);
            }
        }
    }

    /** Works out the value ranges, the y labels, the plot rectangle and the legend rows. */
    private void layoutChart(int width, int height) {
        float[] b = mData.getBounds();
        float xMin = b[0], xMax = b[1];
        if (!(xMax > xMin)) {
            xMin -= 1f;
            xMax += 1f;
        }
        float span = b[3] - b[2];
        if (!(span > 0f)) {
            span = 1f;
        }
        float yMin = Float.isNaN(mAxisLeft.getAxisMinimum()) ? b[2] - span * 0.1f : mAxisLeft.getAxisMinimum();
        float yMax = Float.isNaN(mAxisLeft.getAxisMaximum()) ? b[3] + span * 0.1f : mAxisLeft.getAxisMaximum();
        if (!(yMax > yMin)) {
            yMax = yMin + 1f;
        }
        mYValues = mAxisLeft.computeLabelValues(yMin, yMax);

        float minOffset = Utils.dpToPx(10f);
        float labelGap = Utils.dpToPx(5f);
        float left = minOffset + Utils.dpToPx(mExtraLeftOffset);
        if (mAxisLeft.isDrawLabelsEnabled()) {
            left += widestLabel(mAxisLeft) + labelGap;
        }
        float right = minOffset;
        if (mAxisRight.isDrawLabelsEnabled()) {
            right += widestLabel(mAxisRight) + labelGap;
        }
        float xLabels = 0f;
        if (mXAxis.isDrawLabelsEnabled()) {
            mTextPaint.setTextSize(Utils.dpToPx(mXAxis.getTextSize()));
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            xLabels = fm.descent - fm.ascent + labelGap;
        }
        boolean xAtBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = minOffset + (xAtBottom ? 0f : xLabels);
        float bottom = minOffset + (xAtBottom ? xLabels : 0f) + Utils.dpToPx(mExtraBottomOffset)
                + layoutLegend(width);
        mViewPortHandler.setDimens(width, height, left, top, right, bottom);
        mTransformer.setRanges(xMin, xMax, yMin, yMax);
    }

    private float widestLabel(YAxis axis) {
        mTextPaint.setTextSize(Utils.dpToPx(axis.getTextSize()));
        float widest = 0f;
        for (float v : mYValues) {
            widest = Math.max(widest, mTextPaint.measureText(axis.getFormattedLabel(v)));
        }
        return widest;
    }

    private void drawYAxes(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(null);
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            boolean isLeft = axis == mAxisLeft;
            if (axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(Color.rgb(220, 220, 220));
                mPaint.setStrokeWidth(Utils.dpToPx(0.7f));
                for (float v : mYValues) {
                    float y = mTransformer.yToPixel(v);
                    canvas.drawLine(content.left, y, content.right, y, mPaint);
                }
            }
            if (axis.isDrawAxisLineEnabled()) {
                mPaint.setColor(Color.GRAY);
                mPaint.setStrokeWidth(Utils.dpToPx(1f));
                float x = isLeft ? content.left : content.right;
                canvas.drawLine(x, content.top, x, content.bottom, mPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mTextPaint.setTextSize(Utils.dpToPx(axis.getTextSize()));
                mTextPaint.setColor(axis.getTextColor());
                mTextPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                float gap = Utils.dpToPx(5f);
                float x = isLeft ? content.left - gap : content.right + gap;
                for (float v : mYValues) {
                    float y = mTransformer.yToPixel(v) - (fm.ascent + fm.descent) / 2f;
                    canvas.drawText(axis.getFormattedLabel(v), x, y, mTextPaint);
                }
            }
        }
    }

    /** Horizontal lines of the y axes, vertical lines of the x axis, each with its label. */
    private void drawLimitLines(Canvas canvas) {
        RectF content = mViewPortHandler.getContentRect();
        float pad = Utils.dpToPx(4f);
        for (int pass = 0; pass < 3; pass++) {
            List<LimitLine> lines = pass == 0 ? mXAxis.getLimitLines()
                    : pass == 1 ? mAxisLeft.getLimitLines() : mAxisRight.getLimitLines();
            boolean vertical = pass == 0;
            for (LimitLine ll : lines) {
                Path path = new Path();
                if (vertical) {
                    float x = mTransformer.xToPixel(ll.getLimit());
                    if (x < content.left || x > content.right) {
                        continue;
                    }
                    path.moveTo(x, content.top);
                    path.lineTo(x, content.bottom);
                } else {
                    float y = mTransformer.yToPixel(ll.getLimit());
                    if (y < content.top || y > content.bottom) {
                        continue;
                    }
                    path.moveTo(content.left, y);
                    path.lineTo(content.right, y);
                }
                mPaint.setStyle(Paint.Style.STROKE);
                mPaint.setColor(ll.getLineColor());
                mPaint.setStrokeWidth(Utils.dpToPx(ll.getLineWidth()));
                float[] dash = ll.getDash();
                mPaint.setPathEffect(dash == null ? null : new DashPathEffect(
                        new float[]{Utils.dpToPx(dash[0]), Utils.dpToPx(dash[1])}, Utils.dpToPx(ll.getDashPhase())));
                canvas.drawPath(path, mPaint);
                mPaint.setPathEffect(null);

                String label = ll.getLabel();
                if (label == null || label.isEmpty()) {
                    continue;
                }
                boolean atLeft = ll.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP;
                mTextPaint.setTextSize(Utils.dpToPx(ll.getTextSize()));
                mTextPaint.setColor(ll.getLineColor());
                Paint.FontMetrics fm = mTextPaint.getFontMetrics();
                if (vertical) {
                    float x = mTransformer.xToPixel(ll.getLimit());
                    mTextPaint.setTextAlign(atLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
                    canvas.drawText(label, atLeft ? x - pad : x + pad, content.top + pad - fm.ascent, mTextPaint);
                } else {
                    float y = mTransformer.yToPixel(ll.getLimit());
                    mTextPaint.setTextAlign(atLeft ? Paint.Align.LEFT : Paint.Align.RIGHT);
                    canvas.drawText(label, atLeft ? content.left + pad : content.right - pad, y - pad - fm.descent, mTextPaint);
                }
            }
        }
    }

    private void drawDataSets(Canvas canvas) {
        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        mPaint.setPathEffect(null);
        for (ILineDataSet set : mData.getDataSets()) {
            int count = set.getEntryCount();
            if (count == 0) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < count; i++) {
                Entry e = set.getEntryForIndex(i);
                float x = mTransformer.xToPixel(e.getX());
                float y = mTransformer.yToPixel(e.getY());
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(Utils.dpToPx(set.getLineWidth()));
            canvas.drawPath(path, mPaint);

            if (set.isDrawCirclesEnabled()) {
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(set.getCircleColor());
                float radius = Utils.dpToPx(3f);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawCircle(mTransformer.xToPixel(e.getX()), mTransformer.yToPixel(e.getY()), radius, mPaint);
                }
            }
            if (mData.isDrawValuesEnabled()) {
                mTextPaint.setTextSize(Utils.dpToPx(mData.getValueTextSize()));
                mTextPaint.setColor(set.getColor());
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                float lift = Utils.dpToPx(5f);
                for (int i = 0; i < count; i++) {
                    Entry e = set.getEntryForIndex(i);
                    canvas.drawText(String.format(Locale.getDefault(), "%.1f", e.getY()),
                            mTransformer.xToPixel(e.getX()), mTransformer.yToPixel(e.getY()) - lift, mTextPaint);
                }
            }
        }
        canvas.restoreToCount(save);
    }

    private float legendTextSize() {
        return Utils.dpToPx(11f);
    }

    /**
     * Places the legend keys in rows across the width (a new row only when word wrap is on) and
     * returns the legend's height.
     */
    private float layoutLegend(int width) {
        List<ILineDataSet> sets = mData.getDataSets();
        mLegendX = new float[sets.size()];
        mLegendRow = new int[sets.size()];
        if (sets.isEmpty()) {
            return 0f;
        }
        mTextPaint.setTextSize(legendTextSize());
        float margin = Utils.dpToPx(10f);
        float form = Utils.dpToPx(8f);
        float formGap = Utils.dpToPx(4f);
        float entryGap = Utils.dpToPx(12f);
        float x = margin;
        int row = 0;
        for (int i = 0; i < sets.size(); i++) {
            String label = sets.get(i).getLabel() == null ? "" : sets.get(i).getLabel();
            float w = form + formGap + mTextPaint.measureText(label);
            if (mLegend.isWordWrapEnabled() && x > margin && x + w > width - margin) {
                row++;
                x = margin;
            }
            mLegendX[i] = x;
            mLegendRow[i] = row;
            x += w + entryGap;
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return (row + 1) * (fm.descent - fm.ascent) + Utils.dpToPx(4f);
    }

    private void drawLegend(Canvas canvas, int width, int height) {
        List<ILineDataSet> sets = mData.getDataSets();
        if (sets.isEmpty()) {
            return;
        }
        mTextPaint.setTextSize(legendTextSize());
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = fm.descent - fm.ascent;
        int rows = 0;
        for (int r : mLegendRow) {
            rows = Math.max(rows, r + 1);
        }
        float top = height - Utils.dpToPx(5f) - rows * lineHeight;
        float form = Utils.dpToPx(8f);
        float formGap = Utils.dpToPx(4f);
        mPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < sets.size(); i++) {
            float rowTop = top + mLegendRow[i] * lineHeight;
            float centerY = rowTop + lineHeight / 2f;
            mPaint.setColor(sets.get(i).getColor());
            canvas.drawRect(mLegendX[i], centerY - form / 2f, mLegendX[i] + form, centerY + form / 2f, mPaint);
            String label = sets.get(i).getLabel() == null ? "" : sets.get(i).getLabel();
            canvas.drawText(label, mLegendX[i] + form + formGap, rowTop - fm.ascent, mTextPaint);
        }
    }

    private void drawDescription(Canvas canvas) {
        if (mDescription == null || mDescription.getText() == null || mDescription.getText().isEmpty()) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        mTextPaint.setTextSize(Utils.dpToPx(8f));
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        float pad = Utils.dpToPx(4f);
        canvas.drawText(mDescription.getText(), content.right - pad, content.bottom - pad, mTextPaint);
    }
}
