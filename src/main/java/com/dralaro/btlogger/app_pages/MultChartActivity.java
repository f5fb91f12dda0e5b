/*
 * Plots several stored reports as overlaid lines in one MPAndroidChart LineChart, showing either
 * temperature or humidity as chosen by two radio buttons. The intent extra "ReportIds" supplies
 * the IDs. LoadData fetches the reports on a worker thread, then on the UI thread takes the
 * temperature unit from the first report and calls LoadChart. LoadChart rebuilds the axes, one
 * data set per report, and the Y range from the cached _Reports according to ShowType. X values
 * are seconds relative to XBase; the axis formatter and the marker view add XBase back to show
 * absolute times.
 */
package com.dralaro.btlogger.app_pages;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MultChartActivity extends AppCompatActivity {

    private final String TAG = "MultChartActivity";
    private ImageView btnBack;
    private RadioGroup rbtnUnit;
    private RadioButton rbtnUnit0, rbtnUnit1;
    private LineChart chart;

    /**
     * Report IDs from the intent, in the order used for colors and for XBase.
     */
    public List<Integer> ReportIds;
    /**
     * Stays null until LoadData's worker fills it. A radio toggle before that triggers a full
     * reload instead of only a redraw.
     */
    private List<Report> _Reports = null;
    /**
     * Taken from the reports in LoadData and used only for the unit suffix in the marker text.
     */
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    /**
     * 0 plots temperature and 1 plots humidity, in both LoadChart and the marker.
     */
    public int ShowType = 0;
    /** Seconds taken off every X (the first report's begin time), so X stays exact in a float. */
    private long XBase = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mult_chart);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rbtnUnit = (RadioGroup) findViewById(R.id.rbtnUnit);
        rbtnUnit0 = (RadioButton) findViewById(R.id.rbtnUnit0);
        rbtnUnit1 = (RadioButton) findViewById(R.id.rbtnUnit1);
        chart = (LineChart) findViewById(R.id.chart);
        // The two listeners differ only in the ShowType they set.
        rbtnUnit0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only the button that becomes checked acts, so one toggle triggers one load
                // rather than one per button. The group is disabled for 2000 ms afterwards.
                if (isChecked) {
                    rbtnUnit.setEnabled(false);
                    ShowType = 0;
                    // Reports are loaded once. Later toggles redraw from the cached list.
                    if (_Reports == null) {
                        LoadData();
                    } else {
                        LoadChart();
                    }
                    rbtnUnit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rbtnUnit.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        });
        rbtnUnit1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    rbtnUnit.setEnabled(false);
                    ShowType = 1;
                    if (_Reports == null) {
                        LoadData();
                    } else {
                        LoadChart();
                    }
                    rbtnUnit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rbtnUnit.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        });

        try {
            // A missing extras bundle throws here. The catch shows a tip, finishes, and returns so
            // that LoadData never runs.
            ReportIds = getIntent().getExtras().getIntegerArrayList("ReportIds");
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.toString());
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }
        LoadData();
    }

    /**
     * Shows a progress dialog, waits one second on a worker thread, then fetches each report by ID
     * in order, so _Reports matches ReportIds index for index. Any exception on the worker shows a
     * tip and closes the activity from the UI thread.
     */
    protected void LoadData() {
        try {
            AppBase.ShowProgressDialog(MultChartActivity.this, getString(R.string.l_042));
            new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                        _Reports = new ArrayList<>();
                        for (int i = 0; i < ReportIds.size(); i++) {
                            _Reports.add(AppBase.getReportHelperInstance().GetReport(ReportIds.get(i)));
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    AppBase.CloseProgressDialog();
                                    // The list is empty only when ReportIds is empty.
                                    if (_Reports.size() == 0) {
                                        AppBase.ShowTips(getString(R.string.l_043));
                                        finish();
                                        return;
                                    }
                                    // Keeps the first non-null unit in list order. For example,
                                    // units [null, F, C] give F.
                                    TemperatureUnitType o_TemperatureUnit = null;
                                    for (int i = 0; i < _Reports.size(); i++) {
                                        Report item = _Reports.get(i);
                                        if (o_TemperatureUnit == null) {
                                            o_TemperatureUnit = item.TemperatureUnitTypeID;
                                        }
                                    }
                                    TemperatureUnit = o_TemperatureUnit;
                                    LoadChart();
                                } catch (Exception ex) {
                                }
                            }
                        });
                    } catch (Exception ex) {
                        LogUtil.e(TAG, ex.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.CloseProgressDialog();
                                AppBase.ShowTips(getString(R.string.l_044));
                                finish();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_044));
            finish();
        }
    }

    /**
     * One color per report by list position. The array holds five entries.
     */
    private int[] MultChartColor = new int[]{
            Color.BLACK,
            Color.BLUE,
            Color.RED,
            Color.parseColor("#9ACD32"),
            Color.parseColor("#9400D3"),
    };

    /**
     * Rebuilds the whole chart from _Reports. The steps are: style, X formatter, one data set per
     * report, a padded Y range from all plotted values, the label renderer and the marker. Any
     * exception is logged and leaves the chart as it was.
     */
    private void LoadChart() {
        try {
            if (_Reports == null){
                return;
            }
            /* Start - Chart LOADING */
            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);
            Description desc = new Description();
            desc.setText("");
            chart.setDescription(desc);
            chart.setExtraBottomOffset(15);
            chart.setExtraLeftOffset(5);
            chart.getLegend().setWordWrapEnabled(true);

            XAxis xAxis = chart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(6, false);
            // Labels use "yyyy/MM/dd HH:mm:ss". The space between date and time is where
            // myXAxisRenderer breaks the label into two lines.
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        // X values are whole seconds after XBase, so they are multiplied back to milliseconds.
                        // For example, x = 90.0 gives 90000 ms.
                        Date date = new Date(XBase * 1000 + (long) (value * 1000d));
                        return sdf.format(date);
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });
            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);
            /* End - Chart LOADING */

            double ymax = Double.NaN, ymin = Double.NaN;

            // Draw multiple line
            XBase = _Reports.get(0).BeginTime / 1000;
            List<ILineDataSet> lineDataSets = new ArrayList<>();
            // XBase comes from the first report, so points of a report that started earlier get
            // negative X.
            for (int i = 0; i < _Reports.size(); i++) {
                Report item = _Reports.get(i);
                List<Entry> yVals1 = new ArrayList<>();
                for (int j = 0; j < item.DataList.size(); j++) {
                    LoggingData loggingdata = item.DataList.get(j);
                    if (ShowType == 1) {
                        // Integer division drops the milliseconds before XBase is subtracted. For
                        // example, with BeginTime 5000000 ms, XBase is 5000; a createTime of
                        // 5090500 ms gives 5090 − 5000 = 90. A float holds whole numbers exactly
                        // up to 16,777,216, about 194 days of seconds.
                        float x = Float.valueOf(loggingdata.getCreateTime() / 1000 - XBase);
                        double y = loggingdata.getHumidity();
                        // Values at or below −1000 are skipped. They are neither plotted nor
                        // counted in the Y range.
                        if (y > -1000) {
                            // The plotted value is the first string of GetShowHumidity parsed as a
                            // float. The range uses the raw humidity y.
                            yVals1.add(new Entry(x, Float.parseFloat(AppBase.GetShowHumidity(y)[0])));

                            // The NaN test makes the first accepted value seed both ymax and ymin.
                            if (y > ymax || Double.isNaN(ymax)) {
                                ymax = y;
                            }
                            if (y < ymin || Double.isNaN(ymin)) {
                                ymin = y;
                            }
                        }
                    } else {
                        float x = Float.valueOf(loggingdata.getCreateTime() / 1000 - XBase);
                        double y = loggingdata.getTemperature();
                        if (y > -1000) {
                            // Each report is converted with its own unit before it is plotted and
                            // tracked, so the range matches the plotted numbers.
                            y = AppBase.GetShowTemperatureValue(y, item.TemperatureUnitTypeID);
                            yVals1.add(new Entry(x, (float) y));

                            if (y > ymax || Double.isNaN(ymax)) {
                                ymax = y;
                            }
                            if (y < ymin || Double.isNaN(ymin)) {
                                ymin = y;
                            }
                        }
                    }
                }
                // The legend label is DeviceID-SerialID.
                lineDataSets.add(setData(chart, yVals1, MultChartColor[i], item.DeviceID + "-" + item.SerialID));
            }
            LineData data = new LineData(lineDataSets);
            // Per-point value labels are turned off.
            data.setDrawValues(false);
            chart.setData(data);

            /* Start - Chart Y-Axis LOADING */
            YAxis leftAxis = chart.getAxisLeft();
            // Both stay NaN when no point passed the −1000 filter. In that case the left axis
            // keeps its automatic range.
            if (!Double.isNaN(ymax) && !Double.isNaN(ymin)) {
                double diff = Math.abs(ymax - ymin);
                // A spread of 1 or less counts as 1, so the padding is at least 0.1. For example,
                // 20..30 pads by 1 to 19..31, and a flat 25 becomes 24.9..25.1.
                if (diff <= 1) {
                    diff = 1;
                }
                float diff_c = (float) (diff * 0.1);
                leftAxis.setAxisMaximum((float) ymax + diff_c);
                leftAxis.setAxisMinimum((float) ymin - diff_c);
            }
            // 修复X轴时间重叠的方法
            chart.setXAxisRenderer(new myXAxisRenderer(
                    chart.getViewPortHandler(), chart.getXAxis(),
                    chart.getTransformer(YAxis.AxisDependency.LEFT)));
            /* End - Chart Y-Axis LOADING */

            /* Start - Chart Tip LOADING */
            CustomMarkerView mv = new CustomMarkerView(this, R.layout.app_widgets_chart_tip);
            chart.setMarkerView(mv);
            // The chart is redrawn once, after data, renderer and marker are all set.
            chart.invalidate();
            /* End - Chart Tip LOADING */
        } catch (Exception ex) {
            LogUtil.e(TAG, "LoadChart => " + ex.toString());
        }
    }

    // 通过重写XAxisRenderer的drawLabel方法，修复X轴时间重叠的方法
    public class myXAxisRenderer extends XAxisRenderer {

        public myXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Splits each label at spaces and draws each piece one text-size lower than the previous,
         * shifted 20 px right. With the formatter's pattern, the date sits above the time.
         */
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            String[] newlines = formattedLabel.split(" ");
            for (int i = 0; i < newlines.length; i++) {
                float vOffset = i * mAxisLabelPaint.getTextSize();    //i用于控制偏移几个lineheight单位
                Utils.drawXAxisValue(c, newlines[i], x + 20, y + vOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }

    }

    /**
     * Creates a 1-px line in the given color with point circles turned off.
     */
    private LineDataSet setData(LineChart lineChart, List<Entry> yVals, int lineColor, String label) {
        LineDataSet set = new LineDataSet(yVals, label);
        // 绘制折线的宽度
        set.setLineWidth(1f);
        // 曲线圆圈
        set.setDrawCircles(false);
        // 折线的颜色
        set.setColor(lineColor);

        set.setCircleColor(lineColor);

        return set;
    }

    // 自定义 Tip 视图
    public class CustomMarkerView extends MarkerView {
        /**
         * Text view inside the marker layout that receives the tip text.
         */
        private TextView labContent;

        public CustomMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            labContent = (TextView) findViewById(R.id.labContent);
        }

        // 刷新回调
        public void refreshContent(Entry e, Highlight highlight) {
            try {
                // Turns relative seconds back into absolute milliseconds. For example, x = 90 with
                // XBase 5000 gives 5090 s, so GetShowDateTime receives 5090000.
                long x = XBase + (long) e.getX();
                float y = e.getY();
                // Humidity gets a "%" suffix. Temperature gets the suffix of the unit chosen in
                // LoadData.
                if (ShowType == 1) {
                    labContent.setText(AppBase.GetString(R.string.l_168) + ":" + AppBase.GetShowDateTime(x * 1000) + "\n" + AppBase.GetString(R.string.l_087) + ":" + y + "%");
                } else {
                    labContent.setText(AppBase.GetString(R.string.l_168) + ":" + AppBase.GetShowDateTime(x * 1000) + "\n" + AppBase.GetString(R.string.l_045) + ":" + y + AppBase.GetTemperatureUnit(TemperatureUnit));
                }
            } catch (Exception ex) {
            }

            // The superclass call comes after the text is set because MarkerView re-measures and
            // lays out its view there.
            super.refreshContent(e, highlight);
        }

        // offset for the refresh callback 'draw(canvas, pos)' draws the Tip
        public MPPointF getOffset() {

            // An offset of minus the width and minus the height puts the marker's bottom-right
            // corner at the touched point, so the tip appears above and to the left.
            return new MPPointF(-(getWidth()), -getHeight());
        }
    }
}
