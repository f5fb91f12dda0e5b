/*
 * Loads a stored report by the id passed in the intent, optionally cuts it to a begin/end window
 * from the same intent, draws its readings on one or two line charts, and on request turns those
 * charts into PDF and Excel files that the user can open or mail. onCreate reads the extras and
 * starts InitData, which fetches the report on a worker thread and hands over to HandleData, which
 * filters the report on another worker and then draws the charts on the UI thread. The submit
 * button goes through CheckPermissions to Generate, which snapshots the drawn charts, builds the
 * files on a worker thread and then shows OpenActionType. That menu leads to OpenFile,
 * OpenSystemEmail or OpenAppEmail. The report fields, the time window and the ChartX timestamp
 * array are shared between these threads and callbacks, so the charts must be loaded before
 * Generate can capture them.
 */
package com.dralaro.btlogger.app_pages;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.itextpdf.text.Image;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.utils.OpenFileUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_code.ReportBuilder.mtd801.ExcelBuilder;
import com.dralaro.btlogger.app_code.ReportBuilder.mtd801.PdfBuilder;
import com.dralaro.btlogger.app_code.Utils.MailUtil.SendMailUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity whose state is written by worker threads and read back in UI-thread callbacks posted
 * with runOnUiThread, so each step only starts after the previous one has stored its result in
 * these fields.
 */
public class GeneratePDFActivity extends AppCompatActivity {

    //region 宣告 Property
    private final String TAG = "GeneratePDF";
    private ImageView btnBack; //回上一頁
    private Button btnSubmit; //生成

    /**
     * Main chart: the temperature series, plus a humidity series when any row has humidity, with
     * alarm threshold lines and mark lines.
     */
    private LineChart chart;
    /**
     * Second chart for the temperature1 channel; made visible and filled only when the report's
     * DeviceTypeID is DeviceType.MTD801, otherwise set to GONE.
     */
    private LineChart chart1;

    /**
     * Unfiltered report fetched by id in InitData on a worker thread; stays null when the lookup
     * finds nothing, which later leads to the no-data tip.
     */
    private Report _RawReport = null;
    /**
     * Parsed from the "ReportId" string extra; a missing or non-numeric value throws in onCreate
     * and closes the activity before any loading starts.
     */
    public int ReportId = 0;
    /**
     * Create time of each DataList row, indexed like the chart entries, whose x value is the row
     * index; the axis formatters turn a float x back into a timestamp through this array. Both
     * chart loaders rebuild it from the same DataList.
     */
    private long[] ChartX = null;
    /**
     * Raw reading pair per row index, left null for rows skipped because their create time is
     * zero.
     */
    private double[][] ChartY = null;
    /**
     * Filtered and generated report that every chart, file and mail step reads; Generate returns
     * at once while it is null or has no rows.
     */
    private Report _Report = null;

    /**
     * Both stay zero when the intent carries no usable window; InitData then copies the report's
     * own BeginTime and EndTime into them before filtering.
     */
    private long BeginTime = 0L;
    private long EndTime = 0L;

    //endregion

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generate_pdf);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        //region 掛載 Controller
        //回上一頁
        btnBack = (ImageView) findViewById(R.id.btnBack);
        // Leaves the activity without generating anything.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //生成
        chart = (LineChart) findViewById(R.id.chart);
        chart1 = (LineChart) findViewById(R.id.chart1);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for two seconds after each tap so repeated taps cannot
                // start several permission requests or generations; it is re-enabled by the
                // delayed runnable whatever CheckPermissions did.
                btnSubmit.setEnabled(false);
                CheckPermissions();
                btnSubmit.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnSubmit.setEnabled(true);
                    }
                }, 2000);
            }
        });
        //endregion

        try {
            // getExtras() may be null or the string non-numeric; either throws and lands in the
            // catch below, which closes the activity.
            ReportId = Integer.parseInt(getIntent().getExtras().getString("ReportId"));

            // Expected as two longs joined by a comma, e.g. "1000,2000" gives BeginTime 1000 and
            // EndTime 2000. A single value leaves both at zero, parts after the second are
            // ignored, and a non-numeric part throws.
            String sFilter = getIntent().getExtras().getString("Filter");
            if (!StringUtil.IsNullOrEmpty(sFilter)) {
                String[] arr = sFilter.split(",");
                if (arr.length >= 2) {
                    BeginTime = Long.parseLong(arr[0]);
                    EndTime = Long.parseLong(arr[1]);
                }
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.toString());
            AppBase.ShowTips(getString(R.string.l_010));
            // The return keeps InitData from starting a worker thread for an activity that is
            // already finishing.
            finish();
            return;
        }

        InitData();
    }

    //region 資料初始化
    protected void InitData() {
        try {
            // The dialog is opened here on the UI thread and closed from the worker once the
            // lookup is done.
            AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_042));

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Fixed one-second pause before the lookup, so the progress dialog stays
                        // up at least that long.
                        Thread.sleep(1000);

                        // A missing report comes back as null rather than as an exception, so the
                        // code carries on and HandleData later shows the no-data tip.
                        _RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);

                        // The report's own range is used only when the intent gave no window, that
                        // is, when both bounds are still zero.
                        if (_RawReport != null && BeginTime == 0 && EndTime == 0) {
                            BeginTime = _RawReport.BeginTime;
                            EndTime = _RawReport.EndTime;
                        }

                        AppBase.CloseProgressDialog();

                        // HandleData shows a dialog and starts its own worker, so it is posted to
                        // the UI thread rather than called from here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleData();
                            }
                        });
                    } catch (Exception ignored) {
                        // Any failure in the lookup closes the dialog, shows an error tip and
                        // closes the activity, all on the UI thread.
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
            });
            thread.start();
        } catch (Exception ex) {
            finish();
        }
    }
    //endregion

    //region 資料拆解
    protected void HandleData() {
        try {
            // Second progress dialog for the filter step; it is closed in the finally block of the
            // posted chart runnable or in the worker's catch.
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Half-second pause before filtering, mirroring the pause in InitData.
                        Thread.sleep(500);

                        // A null _RawReport leaves _Report null, so the no-data tip below shows.
                        _Report = _RawReport != null ? _RawReport.Filter(BeginTime, EndTime) : null;

                        // Generate is called only on a non-null filtered report, so a null from
                        // the lookup or from Filter skips it.
                        if (_Report != null) {
                            _Report.Generate();
                        }

                        // Chart views may only be touched on the UI thread, so chart loading is
                        // posted back there after the filter work ends.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An empty window (no rows between BeginTime and EndTime) is
                                    // treated like a missing report: tip, then close.
                                    if (_Report == null || _Report.DataList == null || _Report.DataList.size() == 0) {
                                        AppBase.ShowTips(getString(R.string.l_043));
                                        finish();
                                        return;
                                    }

                                    LoadChart();

                                    // Only DeviceType.MTD801 reports get the second chart; for
                                    // every other type it is set to GONE so the layout space
                                    // collapses.
                                    if (_Report.DeviceTypeID == DeviceType.MTD801) {
                                        chart1.setVisibility(View.VISIBLE);
                                        LoadChart1();
                                    } else {
                                        chart1.setVisibility(View.GONE);
                                    }
                                } catch (Exception ex) {
                                } finally {
                                    // The finally block closes the dialog even when a chart loader
                                    // throws; that exception is otherwise dropped.
                                    AppBase.CloseProgressDialog();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // The worker's own failures close the dialog and the activity; tip and
                        // finish are posted to the UI thread.
                        AppBase.CloseProgressDialog();
                        LogUtil.e(TAG, ex.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.ShowTips(getString(R.string.l_044));
                                finish();
                            }
                        });
                    }
                }
            });
            thread.start();

        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_044));
            finish();
        }
    }
    //endregion

    //region LoadChart
    private void LoadChart() {
        try {
            // Guard for direct calls; HandleData already checks for a null or empty report before
            // calling.
            if (_Report == null) {
                return;
            }

            // background color
            chart.setBackgroundColor(Color.WHITE);

            // grid background color
            chart.setGridBackgroundColor(Color.WHITE);

            // disable description text
            Description description = new Description();
            description.setText("");
            chart.setDescription(description);
            // Extra bottom space leaves room for the two-line labels that myXAxisRenderer draws
            // below the axis.
            chart.setExtraBottomOffset(15f);
            chart.setExtraLeftOffset(5f);

            XAxis x = chart.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            x.setTextSize(5f);
            // Granularity 1 keeps label positions on whole row indices, and at most about three
            // labels are shown (the count is not forced).
            x.setGranularity(1f);
            x.setLabelCount(3, false);
            x.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        if (ChartX != null) {
                            // The float x is truncated to a row index into ChartX; an index
                            // outside the array throws, is caught, and gives an empty label.
                            return AppBase.GetShowDateTime(ChartX[(int) value]);
                        }
                    } catch (Exception ignored) {
                    }
                    return "";
                }
            });

            YAxis rightAxis = chart.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setTextSize(5f);
            chart.getAxisLeft().setTextSize(5f);

            List<ILineDataSet> dataSets = new ArrayList<>();
            List<Entry> tempList = new ArrayList<>();
            List<Entry> rhList = new ArrayList<>();
            // Both arrays are sized to DataList so that row i, entry x = i and ChartX[i] always
            // refer to the same reading.
            ChartX = new long[_Report.DataList.size()];
            ChartY = new double[_Report.DataList.size()][];

            // Becomes true once any row has a humidity value, which decides whether the humidity
            // series is added.
            boolean bRh = false;
            // NaN means no value seen yet; each comparison below also replaces the bound while it
            // is NaN, so the first value sets both max and min.
            double max = Double.NaN;
            double min = Double.NaN;
            for (int i = 0; i < _Report.DataList.size(); i++) {
                LoggingData d = _Report.DataList.get(i);
                ChartX[i] = d.getCreateTime();

                // Rows with a zero create time get no entry, mark or ChartY slot, but ChartX[i] is
                // still written, so indices stay aligned and the chart simply has a gap at x = i.
                if (d.getCreateTime() == 0) {
                    continue;
                }

                try {
                    // Missing channels stay NaN in the stored pair.
                    double[] arr = new double[]{Double.NaN, Double.NaN};
                    // Readings of -1000 or below are treated as absent and add neither an entry
                    // nor a range update.
                    if (d.getTemperature() > -1000) {
                        arr[0] = d.getTemperature();
                        // The plotted value is converted to the report's temperature unit, and
                        // that converted value is what widens the axis range.
                        float val = AppBase.GetShowTemperatureValue(d.getTemperature(), _Report.TemperatureUnitTypeID);
                        tempList.add(new Entry(i, val));

                        if (val > max || Double.isNaN(max)) {
                            max = val;
                        }
                        if (val < min || Double.isNaN(min)) {
                            min = val;
                        }
                    }

                    if (d.getHumidity() > -1000) {
                        bRh = true;
                        arr[1] = d.getHumidity();
                        // The first element of the formatted humidity is parsed as a float; a
                        // parse failure throws and is caught per row, skipping the rest of that
                        // row including ChartY[i] and any mark line.
                        float val = Float.parseFloat(AppBase.GetShowHumidity(d.getHumidity())[0]);
                        rhList.add(new Entry(i, val));

                        if (d.getHumidity() > max || Double.isNaN(max)) {
                            max = d.getHumidity();
                        }
                        if (d.getHumidity() < min || Double.isNaN(min)) {
                            min = d.getHumidity();
                        }
                    }
                    ChartY[i] = arr;

                    // Mark and MarkAlarm rows get a solid green vertical line at their row index
                    // on the x axis.
                    if (d.getDataTypeID() == LoggingData.DataType.Mark || d.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
                        LimitLine ll = new LimitLine(i, "");
                        ll.setLineWidth(2f);
                        ll.setLineColor(Color.GREEN);
                        ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                        chart.getXAxis().addLimitLine(ll);
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, ex.toString());
                }
            }

            // The temperature series is always added, even when no row had a temperature, so the
            // chart always has at least one data set.
            dataSets.add(setData(chart, tempList, Color.BLACK, AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID)));

            if (bRh) {
                dataSets.add(setData(chart, rhList, Color.BLUE, AppBase.GetString(R.string.l_087) + "%"));
            }


            // Only the first two alarm settings are drawn: index 0 as H1/L1 and index 1 as H2/L2;
            // further entries are ignored. Each threshold needs its enable flag and a value above
            // -1000, and it also widens the axis range so its line stays in view.
            if (_Report.TempAlarmList != null) {
                int size = _Report.TempAlarmList.size();
                if (size > 0) {
                    AlarmSetting alarm1 = _Report.TempAlarmList.get(0);
                    if (alarm1.H_Enable && alarm1.getH() > -1000) {
                        float showH = AppBase.GetShowTemperatureValue(alarm1.getH(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart, showH, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(alarm1.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (showH > max || Double.isNaN(max)) {
                            max = showH;
                        }
                        if (showH < min || Double.isNaN(min)) {
                            min = showH;
                        }
                    }
                    if (alarm1.L_Enable && alarm1.getL() > -1000) {
                        float showL = AppBase.GetShowTemperatureValue(alarm1.getL(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart, showL, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(alarm1.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (showL > max || Double.isNaN(max)) {
                            max = showL;
                        }
                        if (showL < min || Double.isNaN(min)) {
                            min = showL;
                        }
                    }
                }
                // The second setting is checked independently of the first, so H2/L2 appear even
                // when H1 and L1 are disabled.
                if (_Report.TempAlarmList.size() > 1) {
                    AlarmSetting alarm2 = _Report.TempAlarmList.get(1);
                    if (alarm2.H_Enable && alarm2.getH() > -1000) {
                        float showH = AppBase.GetShowTemperatureValue(alarm2.getH(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart, showH, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(alarm2.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (showH > max || Double.isNaN(max)) {
                            max = showH;
                        }
                        if (showH < min || Double.isNaN(min)) {
                            min = showH;
                        }
                    }
                    if (alarm2.L_Enable && alarm2.getL() > -1000) {
                        float showL = AppBase.GetShowTemperatureValue(alarm2.getL(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart, showL, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(alarm2.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (showL > max || Double.isNaN(max)) {
                            max = showL;
                        }
                        if (showL < min || Double.isNaN(min)) {
                            min = showL;
                        }
                    }
                }
            }

            // Humidity thresholds go on the same left axis as temperature, without unit
            // conversion, with labels formatted through DeviceType.Unknown.
            if (_Report.RhAlarmList != null) {
                int size = _Report.RhAlarmList.size();
                if (size > 0) {
                    AlarmSetting alarm1 = _Report.RhAlarmList.get(0);
                    if (alarm1.H_Enable && alarm1.getH() > -1000) {
                        setLimitLine(chart, (float) alarm1.getH(), Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_311) + "H1:" + AppBase.GetShowStringHumidity(alarm1.getH(), DeviceType.Unknown), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (alarm1.getH() > max || Double.isNaN(max)) {
                            max = alarm1.getH();
                        }
                        if (alarm1.getH() < min || Double.isNaN(min)) {
                            min = alarm1.getH();
                        }
                    }
                    if (alarm1.L_Enable && alarm1.getL() > -1000) {
                        setLimitLine(chart, (float) alarm1.getL(), Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_312) + "L1:" + AppBase.GetShowStringHumidity(alarm1.getL(), DeviceType.Unknown), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (alarm1.getL() > max || Double.isNaN(max)) {
                            max = alarm1.getL();
                        }
                        if (alarm1.getL() < min || Double.isNaN(min)) {
                            min = alarm1.getL();
                        }
                    }
                }
                if (_Report.RhAlarmList.size() > 1) {
                    AlarmSetting alarm2 = _Report.RhAlarmList.get(1);
                    if (alarm2.H_Enable && alarm2.getH() > -1000) {
                        setLimitLine(chart, (float) alarm2.getH(), Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_311) + "H2:" + AppBase.GetShowStringHumidity(alarm2.getH(), DeviceType.Unknown), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (alarm2.getH() > max || Double.isNaN(max)) {
                            max = alarm2.getH();
                        }
                        if (alarm2.getH() < min || Double.isNaN(min)) {
                            min = alarm2.getH();
                        }
                    }
                    if (alarm2.L_Enable && alarm2.getL() > -1000) {
                        setLimitLine(chart, (float) alarm2.getL(), Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_312) + "L2:" + AppBase.GetShowStringHumidity(alarm2.getL(), DeviceType.Unknown), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (alarm2.getL() > max || Double.isNaN(max)) {
                            max = alarm2.getL();
                        }
                        if (alarm2.getL() < min || Double.isNaN(min)) {
                            min = alarm2.getL();
                        }
                    }
                }
            }

            // Values are not drawn on the points; only lines, thresholds and marks appear.
            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            data.setValueTextSize(5f);
            chart.setData(data);

            YAxis y = chart.getAxisLeft();
            // Pads the axis by 10% of the range, with a range of at least 1. E.g. min 20 and max
            // 30 give range 10, offset 1 and an axis of 19..31; min = max = 25 gives range 1,
            // offset 0.1 and 24.9..25.1. With no values and no thresholds both stay NaN and the
            // chart scales itself.
            if (!Double.isNaN(max) && !Double.isNaN(min)) {
                double range = Math.abs(max - min);
                if (range <= 1) {
                    range = 1;
                }

                float offset = (float) (range * 0.10);
                y.setAxisMaximum((float) max + offset);
                y.setAxisMinimum((float) min - offset);
            }

            // A local alias of the field; the renderer is replaced with one that splits labels on
            // spaces, built from this chart's own view port, axis and left transformer.
            LineChart chart = this.chart;
            chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));

            // Forces a redraw with the new data, limits and renderer.
            chart.invalidate();
        } catch (Exception ex) {
            LogUtil.e(TAG, "LoadChart => " + ex.toString());
        }
    }
    //endregion


    private void LoadChart1() {
        try {
            if (_Report == null) {
                return;
            }

            // Looks for any row with a temperature1 value above -1000; the loop stops at the first
            // one found.
            boolean bok = false;
            for (int i = 0; i < _Report.DataList.size(); i++) {
                LoggingData d = _Report.DataList.get(i);
                if (d.getTemperature1() > -1000) {
                    bok = true;
                    break;
                }
            }

            // With no temperature1 data the chart shows the no-data text and the custom renderer
            // only; no data set is attached, so the snapshot taken by Generate is of that empty
            // chart.
            if (!bok) {
                chart1.setNoDataText(AppBase.GetString(R.string.l_358));
                chart1.setXAxisRenderer(new myXAxisRenderer(chart1.getViewPortHandler(), chart1.getXAxis(), chart1.getTransformer(YAxis.AxisDependency.LEFT)));
                chart1.invalidate();
                return;
            }

            // background color
            chart1.setBackgroundColor(Color.WHITE);

            // grid background color
            chart1.setGridBackgroundColor(Color.WHITE);

            // disable description text
            Description description = new Description();
            description.setText("");
            chart1.setDescription(description);
            chart1.setExtraBottomOffset(15f);
            chart1.setExtraLeftOffset(5f);

            // This chart is static: touch, drag, scaling and pinch zoom are all off.
            chart1.setTouchEnabled(false);
            chart1.setDragEnabled(false);
            chart1.setScaleEnabled(false);
            chart1.setPinchZoom(false);

            XAxis x = chart1.getXAxis();
            x.setPosition(XAxis.XAxisPosition.BOTTOM);
            x.setGranularity(1f);
            x.setLabelCount(3, false);
            x.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        if (ChartX != null) {
                            return AppBase.GetShowDateTime(ChartX[(int) value]);
                        }
                    } catch (Exception ignored) {
                    }
                    return "";
                }
            });

            YAxis rightAxis = chart1.getAxisRight();
            rightAxis.setDrawLabels(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setDrawAxisLine(false);

            List<ILineDataSet> dataSets = new ArrayList<>();
            List<Entry> tempList = new ArrayList<>();
            // Rewrites the shared ChartX from the same DataList, so the main chart's formatter
            // still gets the same timestamps.
            ChartX = new long[_Report.DataList.size()];
            ChartY = new double[_Report.DataList.size()][];

            double max = Double.NaN;
            double min = Double.NaN;
            for (int i = 0; i < _Report.DataList.size(); i++) {
                LoggingData d = _Report.DataList.get(i);
                ChartX[i] = d.getCreateTime();

                if (d.getCreateTime() == 0) {
                    continue;
                }

                try {
                    // Here a missing channel is stored as -1000, the same marker used for absent
                    // readings, rather than NaN as in LoadChart.
                    double[] arr = new double[]{-1000.0, -1000.0};
                    if (d.getTemperature1() > -1000) {
                        arr[0] = d.getTemperature1();
                        float val = AppBase.GetShowTemperatureValue(d.getTemperature1(), _Report.TemperatureUnitTypeID);
                        tempList.add(new Entry(i, val));

                        if (val > max || Double.isNaN(max)) {
                            max = val;
                        }
                        if (val < min || Double.isNaN(min)) {
                            min = val;
                        }
                    }
                    ChartY[i] = arr;

                    if (d.getDataTypeID() == LoggingData.DataType.Mark || d.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
                        LimitLine ll = new LimitLine(i, "");
                        ll.setLineWidth(2f);
                        ll.setLineColor(Color.GREEN);
                        ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                        chart1.getXAxis().addLimitLine(ll);
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, ex.toString());
                }
            }

            // Only one series is drawn here; the bracketed prefix tells it apart from the main
            // chart's temperature series.
            dataSets.add(setData(chart1, tempList, Color.BLACK, "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID)));


            // Same two-setting threshold scheme as LoadChart, read from TempAlarmList1 and drawn
            // on chart1.
            if (_Report.TempAlarmList1 != null) {
                int size = _Report.TempAlarmList1.size();
                if (size > 0) {
                    AlarmSetting alarm1 = _Report.TempAlarmList1.get(0);
                    if (alarm1.H_Enable && alarm1.getH() > -1000) {
                        float showH = AppBase.GetShowTemperatureValue(alarm1.getH(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart1, showH, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(alarm1.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (showH > max || Double.isNaN(max)) {
                            max = showH;
                        }
                        if (showH < min || Double.isNaN(min)) {
                            min = showH;
                        }
                    }
                    if (alarm1.L_Enable && alarm1.getL() > -1000) {
                        float showL = AppBase.GetShowTemperatureValue(alarm1.getL(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart1, showL, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(alarm1.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (showL > max || Double.isNaN(max)) {
                            max = showL;
                        }
                        if (showL < min || Double.isNaN(min)) {
                            min = showL;
                        }
                    }
                }
                if (_Report.TempAlarmList1.size() > 1) {
                    AlarmSetting alarm2 = _Report.TempAlarmList1.get(1);
                    if (alarm2.H_Enable && alarm2.getH() > -1000) {
                        float showH = AppBase.GetShowTemperatureValue(alarm2.getH(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart1, showH, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(alarm2.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);

                        if (showH > max || Double.isNaN(max)) {
                            max = showH;
                        }
                        if (showH < min || Double.isNaN(min)) {
                            min = showH;
                        }
                    }
                    if (alarm2.L_Enable && alarm2.getL() > -1000) {
                        float showL = AppBase.GetShowTemperatureValue(alarm2.getL(), _Report.TemperatureUnitTypeID);
                        setLimitLine(chart1, showL, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(alarm2.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);

                        if (showL > max || Double.isNaN(max)) {
                            max = showL;
                        }
                        if (showL < min || Double.isNaN(min)) {
                            min = showL;
                        }
                    }
                }
            }

            LineData data = new LineData(dataSets);
            data.setDrawValues(false);
            chart1.setData(data);

            // Same 10% padding with a minimum range of 1 as in LoadChart.
            YAxis y = chart1.getAxisLeft();
            if (!Double.isNaN(max) && !Double.isNaN(min)) {
                double range = Math.abs(max - min);
                if (range <= 1) {
                    range = 1;
                }

                float offset = (float) (range * 0.10);
                y.setAxisMaximum((float) max + offset);
                y.setAxisMinimum((float) min - offset);
            }

            LineChart chart = this.chart1;
            chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));

            chart.invalidate();
        } catch (Exception ex) {
            LogUtil.e(TAG, "LoadChart1 => " + ex.toString());
        }

    }

    /**
     * X-axis renderer that draws each label as stacked lines, one per space-separated part.
     */
    public class myXAxisRenderer extends XAxisRenderer {

        public myXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas canvas, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // A label "A B" draws A at y and B one text height lower at y plus the text size;
            // every line is shifted 20 px to the right of the computed x.
            String line[] = formattedLabel.split(" ");
            for (int i = 0; i < line.length; i++) {
                float vOffset = i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(canvas, line[i], x + 20, y + vOffset, mAxisLabelPaint, anchor, angleDegrees);
            }

        }
    }


    /**
     * Builds a series with a 1 px line in the given colour and no point circles; the chart
     * argument is not read.
     */
    private LineDataSet setData(LineChart _chart, List<Entry> values, int color, String key) {
        LineDataSet set = new LineDataSet(values, key);
        set.setLineWidth(1f);
        set.setDrawCircles(false);
        set.setColor(color);
        set.setCircleColor(color);
        return set;
    }

    /**
     * Adds a horizontal dashed threshold line at value _Tag on the left axis, with a 10 on, 10 off
     * dash, 5-unit label text and the given label position.
     */
    private void setLimitLine(LineChart _chart, float _Tag, int color, String key, LimitLine.LimitLabelPosition position) {
        LimitLine ll = new LimitLine(_Tag, key);
        ll.setLineWidth(1f);
        ll.setLineColor(color);
        ll.setTextSize(5);
        ll.enableDashedLine(10f, 10f, 0f);
        ll.setLabelPosition(position);
        _chart.getAxisLeft().addLimitLine(ll);
    }

    /**
     * Snapshots the chart as drawn on screen, copies it through an identity scale matrix, encodes
     * it as PNG and wraps the bytes in an iText Image; any failure is logged and gives null. The
     * copy is recycled only after compress has written its bytes.
     */
    private Image GetImageGraph(LineChart _chart) {
        try {
            Bitmap img = _chart.getChartBitmap();
            Matrix matrix = new Matrix();
            matrix.postScale(1f, 1f);
            Bitmap resizeBitmap = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);


            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            resizeBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);

            resizeBitmap.recycle();
            byte data[] = bs.toByteArray();
            try {
                bs.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return Image.getInstance(data);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveGraph => " + ex.toString());
            return null;
        }
    }

    /**
     * Decodes a drawable or mipmap resource and returns it re-encoded as PNG bytes for the report
     * builders.
     */
    public byte[] getImageBytes(int id) {
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, bs);
        return bs.toByteArray();
    }

    /**
     * On API 33 and above the check is for MANAGE_EXTERNAL_STORAGE, below it for
     * WRITE_EXTERNAL_STORAGE. If the permission is held, Generate runs at once; otherwise a
     * request is made with the same request code that onRequestPermissionsResult checks, and
     * generation continues from there.
     */
    public void CheckPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            int readStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE);
            if (readStoragePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE}, 16 * 17);
                return;
            }
        } else {
            int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 16 * 17);
                return;
            }
        }
        Generate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any result for the request code used in CheckPermissions continues to Generate.
        if (requestCode == 16 * 17) {
            Generate();
        }
    }

    /**
     * Captures the drawn charts on the UI thread, then builds the PDF and Excel files on a worker
     * thread and shows the open/send menu when both are written. It relies on LoadChart (and
     * LoadChart1 for MTD801) having run, since it snapshots whatever the charts currently show.
     */
    public void Generate() {
        try {
            if (_Report == null || _Report.DataList == null || _Report.DataList.size() == 0) {
                return;
            }

            AppBase.ShowProgressDialog(this, getString(R.string.l_021));

            // Logo and the x and v icons are converted to PNG bytes here, before the worker
            // starts, and are passed to whichever builders run.
            final byte[] logo = getImageBytes(R.drawable.logo);

            final byte[] chartBytes0 = GetImageGraph(chart).getOriginalData();
            // chart1 is captured only for MTD801 reports; other types pass null here and never use
            // it.
            final byte[] chartBytes1 = _Report.DeviceTypeID == DeviceType.MTD801 ? GetImageGraph(chart1).getOriginalData() : null;
            final byte[] x = getImageBytes(R.mipmap.x);
            final byte[] v = getImageBytes(R.mipmap.v);

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (_Report.DeviceTypeID == DeviceType.MTD801) {
                            // Chart images are passed in display order: the main chart first, then
                            // chart1.
                            List<byte[]> bs = new ArrayList<byte[]>() {{
                                add(chartBytes0);
                                add(chartBytes1);
                            }};

                            PdfBuilder pdfBuilder = new PdfBuilder(_Report.Mac, _Report.SerialID, logo, bs, x, v);
                            pdfBuilder.GeneratePDF(_Report);

                            ExcelBuilder excelBuilder = new ExcelBuilder(_Report.Mac, _Report.SerialID);
                            excelBuilder.SaveExcel(_Report);
                        } else {
                            // Every device type other than MTD801 uses the single-chart builders
                            // from the other package, which receive only the main chart image.
                            com.dralaro.btlogger.app_code.ReportBuilder.other.PdfBuilder _PdfBuilder = new com.dralaro.btlogger.app_code.ReportBuilder.other.PdfBuilder(_Report.Mac, _Report.SerialID, logo, chartBytes0, x, v);
                            _PdfBuilder.GeneratePDF(_Report);

                            com.dralaro.btlogger.app_code.ReportBuilder.other.ExcelBuilder _ExcelBuilder = new com.dralaro.btlogger.app_code.ReportBuilder.other.ExcelBuilder(_Report.Mac, _Report.SerialID);
                            _ExcelBuilder.SaveExcel(_Report);
                        }


                        // The menu is shown only when both builders finished without throwing; a
                        // failure is only logged.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                OpenActionType(_Report);
                            }
                        });
                    } catch (Exception ex) {
                        LogUtil.e(TAG, "Generate => " + ex.toString());
                    }

                    // The dialog is closed after both success and failure paths.
                    AppBase.CloseProgressDialog();
                }
            });
            thread.start();
        } catch (Exception ex) {
            LogUtil.e(TAG, "Generate => " + ex.toString());
            AppBase.CloseProgressDialog();
        }
    }

    //region 開啟方式
    public void OpenActionType(final Report _Report) {
        // Menu indices map to actions: 0 opens the PDF, 1 opens the Excel file, 2 mails both
        // through the system chooser, 3 mails them from inside the app.
        String[] arr = new String[]{getString(R.string.l_284), getString(R.string.l_285), getString(R.string.l_286), getString(R.string.l_334) + "(beta)"};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_menu_help);
        builder.setTitle(R.string.l_283);
        builder.setItems(arr, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int index) {
                if (index == 0) {
                    OpenFile(_Report, 0);
                } else if (index == 1) {
                    OpenFile(_Report, 1);
                } else if (index == 2) {
                    OpenSystemEmail(_Report);
                } else if (index == 3) {
                    OpenAppEmail(_Report);
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }
    //endregion

    //region 開啟檔案
    public void OpenFile(Report _Report, int mode) {
        try {
            // File paths are rebuilt from the report's MAC (colons removed) and SerialID, e.g. MAC
            // "AA:BB:CC" with serial 5 gives "Pdf_AABBCC_5.pdf" or "Excel_AABBCC_5.xls" under the
            // ReportFiles folder.
            String path = AppBase.ReportFolderPath + "ReportFiles" + File.separator;

            // Mode 1 opens the Excel file; every other mode, including 0, opens the PDF.
            if (mode == 1) {
                String key = "Excel_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID;
                String filepath = path + "Excel_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".xls";

                OpenFileUtil.OpenFile(this, new File(filepath));
            } else {
                String key = "Pdf_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID;
                String filepath = path + "Pdf_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".pdf";

                OpenFileUtil.OpenFile(this, new File(filepath));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "OpenFile =>  " + ex.toString());
            AppBase.ShowTips(getString(R.string.l_282));
        }
    }
    //endregion

    //region 開啟系統電子郵件
    public void OpenSystemEmail(Report _Report) {
        try {
            String path = AppBase.ReportFolderPath + "ReportFiles" + File.separator;
            // Subject is "DeviceName(DeviceID) -- " plus the date part of the current time: the
            // formatted text before the first space with slashes removed, so "D1/D2/D3 T" gives
            // "D1D2D3".
            String subject = _Report.DeviceName + "(" + _Report.DeviceID + ") -- " + AppBase.GetShowDateTime(new Date().getTime()).split(" ")[0].replace("/", "");

            String filepath = path + "Pdf_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".pdf";
            String filepath1 = path + "Excel_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".xls";

            // Both files go in one send intent, the PDF first and the Excel file second, as
            // content URIs built by OpenFileUtil.
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setData(Uri.parse("mailto:"));
            // The recipient list holds a single empty address, so the user fills it in in the mail
            // app.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);

            ArrayList<Uri> uris = new ArrayList<>();
            uris.add(OpenFileUtil.getUriForFile(this, new File(filepath)));
            uris.add(OpenFileUtil.getUriForFile(this, new File(filepath1)));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

            // A wildcard type lets apps that accept both the PDF and the Excel attachment appear
            // in the chooser.
            intent.setType("*/*");

            startActivity(Intent.createChooser(intent, getString(R.string.l_088)));
        } catch (Exception ex) {
            LogUtil.e(TAG, "OpenEmailApp =>  " + ex.toString());
            AppBase.ShowTips(getString(R.string.l_089));
        }
    }
    //endregion

    //region 開啟應用郵件
    public void OpenAppEmail(Report _Report) {
        try {
            String path = AppBase.ReportFolderPath + "ReportFiles" + File.separator;
            // Same subject format as OpenSystemEmail; the two mails add "(1)" and "(2)" to it.
            String subject = _Report.DeviceName + "(" + _Report.DeviceID + ") -- " + AppBase.GetShowDateTime(new Date().getTime()).split(" ")[0].replace("/", "");

            String filepath = path + "Pdf_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".pdf";
            String filepath1 = path + "Excel_" + _Report.Mac.replace(":", "") + "_" + _Report.SerialID + ".xls";

            // Sending runs on a worker thread behind a progress dialog, and the result dialog is
            // shown on the UI thread.
            AppBase.ShowProgressDialog(this, getString(R.string.l_337));

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean bBoolean = false;
                    try {
                        // The PDF is sent first; the Excel mail is tried only when that send
                        // reports success, so the flag is true only if both succeed.
                        bBoolean = SendMailUtil.sendFile(subject + "(1)", "", new File(filepath));
                        if (bBoolean) {
                            bBoolean = SendMailUtil.sendFile(subject + "(2)", "", new File(filepath1));
                        }
                    } catch (Exception ignored) {
                    }
                    // A thrown exception leaves the flag false, which shows the failure dialog
                    // rather than the success one.
                    final boolean flag = bBoolean;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppBase.CloseProgressDialog();
                            if (flag) {
                                AppBase.ShowDialog(GeneratePDFActivity.this, AppBase.GetString(R.string.l_335));
                            } else {
                                AppBase.ShowDialog(GeneratePDFActivity.this, AppBase.GetString(R.string.l_336));
                            }
                        }
                    });
                }
            });
            thread.start();
        } catch (Exception ex) {
            LogUtil.e(TAG, "OpenAppEmail =>  " + ex.toString());
            AppBase.ShowTips(getString(R.string.l_089));
        }
    }
    //endregion
}
