/*
 * Shows one stored logger report as charts and a summary screen, and lets the user narrow the time
 * range it covers. onCreate reads the report id from the launching intent. InitData then loads the
 * raw report on a worker thread and seeds BeginTime/EndTime from it, and HandleData passes further
 * processing to InfoActivityReportRunnable on another thread. LoadChart and LoadChart1 draw
 * _Report as static line charts, with alarm limits as dashed horizontal lines and marks as green
 * vertical lines. Each navigation button forwards ReportId and the current range to another
 * screen, and the filter dialog edits that range before rerunning HandleData.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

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
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.utils.AppUtil;
import com.obvania.utils.DateUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The report fields and the range are written on worker threads and read by UI-thread code, such
 * as click handlers, chart formatters and the filter dialog.
 */
public class InfoActivity extends AppCompatActivity {
    /**
     * Tag passed to LogUtil.e for every error this screen logs.
     */
    private final String TAG = "InfoActivity";

    /**
     * The report as returned by the report helper. Its BeginTime/EndTime seed the range on first
     * load, bound the filter's range check, and are the values the filter's reset button restores.
     * Package-private, so other classes in this package can reach it.
     */
    Report _RawReport = null;
    /**
     * Parsed in onCreate from the string extra "ReportId". It is passed on as a string again ("" +
     * ReportId) to every screen this one opens.
     */
    public int ReportId = 0;
    /**
     * Timestamp of each DataList row, indexed like the row. Chart x values are row indices, not
     * times, so the axis formatter maps an index back to its time through this array.
     */
    private long[] ChartX = null;
    /**
     * Per row, a pair {temperature, humidity} in stored units, with -1000 for a missing value.
     * Rows whose create time is 0 are skipped and keep a null entry here.
     */
    private double[][] ChartY = null;

    /**
     * The report the two charts draw. LoadChart and LoadChart1 return without drawing while it is
     * null.
     */
    Report _Report = null;
    /**
     * Current filter range in epoch milliseconds. Both are 0 until InitData seeds them, and Filter
     * does nothing while either is 0. Every launched screen receives the range as the "Filter"
     * extra "BeginTime,EndTime".
     */
    long BeginTime = 0,EndTime = 0;

    private ImageView btnBack,btnFilter;
    private LinearLayout linearLayoutChart,btnInfo,btnChart,btnTable,btnEvents;
    LinearLayout linearLayoutChart1;
    private LineChart chart,chart1;
    TextView labDeviceName,labDeviceID,labMac,labFirmwareVersion,labTemperature,labTemperatureMin,labTemperatureMAX,labTemperatureAverage,labTemperatureMKT,labHumidityMin,labHumidityMAX,labHumidityAverage,
            labTemperature1,labTemperature1Min,labTemperature1MAX,labTemperature1Average,labTemperature1MKT,labHumidity,labBeginTime,labEndTime,labTotalTime,labTotalCount,labTemperatureAlarmName,
            labTempL1,labTempL1_TotalCount,labTempL1_Status,labTempH1,labTempH1_TotalCount,labTempH1_Status,labTempL2,labTempL2_TotalCount,labTempL2_Status,labTempH2,labTempH2_TotalCount,labTempH2_Status,
            labTemperature1AlarmName,labTemp1L1,labTemp1L1_TotalCount,labTemp1L1_Status,labTemp1H1,labTemp1H1_TotalCount,labTemp1H1_Status,labTemp1L2,labTemp1L2_TotalCount,labTemp1L2_Status,labTemp1H2,labTemp1H2_TotalCount,labTemp1H2_Status,
            labHumidityAlarmName,labRhL1,labRhL1_TotalCount,labRhL1_Status,labRhH1,labRhH1_TotalCount,labRhH1_Status,labRhL2,labRhL2_TotalCount,labRhL2_Status,labRhH2,labRhH2_TotalCount,labRhH2_Status,
            labStartDelay,labLogInterval,labStartMode,labStopMode,labDescription;
    private LinearLayout layoutTemperatureAlarm, layoutRhAlarm;
    LinearLayout layoutTemperature1Alarm, layoutTemperature1;
    private Button btnExport,btnPrint;

    private Dialog _AlertDialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Keeps the soft keyboard hidden when the screen opens, even though the filter dialog
        // holds editable text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = (ImageView)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnFilter = (ImageView)findViewById(R.id.btnFilter);
        linearLayoutChart = (LinearLayout)findViewById(R.id.linearLayoutChart);
        chart = (LineChart)findViewById(R.id.chart);
        linearLayoutChart1 = (LinearLayout)findViewById(R.id.linearLayoutChart1);
        chart1 = (LineChart)findViewById(R.id.chart1);
        labDeviceName = (TextView)findViewById(R.id.labDeviceName);
        labDeviceID = (TextView)findViewById(R.id.labDeviceID);
        labMac = (TextView)findViewById(R.id.labMac);
        labFirmwareVersion = (TextView)findViewById(R.id.labFirmwareVersion);
        labTemperature = (TextView)findViewById(R.id.labTemperature);
        labTemperatureMin = (TextView)findViewById(R.id.labTemperatureMin);
        labTemperatureMAX = (TextView)findViewById(R.id.labTemperatureMAX);
        labTemperatureAverage = (TextView)findViewById(R.id.labTemperatureAverage);
        labTemperatureMKT = (TextView)findViewById(R.id.labTemperatureMKT);
        labHumidityMin = (TextView)findViewById(R.id.labHumidityMin);
        labHumidityMAX = (TextView)findViewById(R.id.labHumidityMAX);
        labHumidityAverage = (TextView)findViewById(R.id.labHumidityAverage);

        layoutTemperature1 = (LinearLayout)findViewById(R.id.layoutTemperature1);
        labTemperature1 = (TextView)findViewById(R.id.labTemperature1);
        labTemperature1Min = (TextView)findViewById(R.id.labTemperature1Min);
        labTemperature1MAX = (TextView)findViewById(R.id.labTemperature1MAX);
        labTemperature1Average = (TextView)findViewById(R.id.labTemperature1Average);
        labTemperature1MKT = (TextView)findViewById(R.id.labTemperature1MKT);

        labHumidity = (TextView)findViewById(R.id.labHumidity);
        labBeginTime = (TextView)findViewById(R.id.labBeginTime);
        labEndTime = (TextView)findViewById(R.id.labEndTime);
        labTotalTime = (TextView)findViewById(R.id.labTotalTime);
        labTotalCount = (TextView)findViewById(R.id.labTotalCount);
        layoutTemperatureAlarm = (LinearLayout)findViewById(R.id.layoutTemperatureAlarm);
        labTemperatureAlarmName = (TextView)findViewById(R.id.labTemperatureAlarmName);
        labTempL1 = (TextView)findViewById(R.id.labTempL1);
        labTempL1_TotalCount = (TextView)findViewById(R.id.labTempL1_TotalCount);
        labTempL1_Status = (TextView)findViewById(R.id.labTempL1_Status);
        labTempH1 = (TextView)findViewById(R.id.labTempH1);
        labTempH1_TotalCount = (TextView)findViewById(R.id.labTempH1_TotalCount);
        labTempH1_Status = (TextView)findViewById(R.id.labTempH1_Status);
        labTempL2 = (TextView)findViewById(R.id.labTempL2);
        labTempL2_TotalCount = (TextView)findViewById(R.id.labTempL2_TotalCount);
        labTempL2_Status = (TextView)findViewById(R.id.labTempL2_Status);
        labTempH2 = (TextView)findViewById(R.id.labTempH2);
        labTempH2_TotalCount = (TextView)findViewById(R.id.labTempH2_TotalCount);
        labTempH2_Status = (TextView)findViewById(R.id.labTempH2_Status);
        layoutTemperature1Alarm = (LinearLayout)findViewById(R.id.layoutTemperature1Alarm);
        labTemperature1AlarmName = (TextView)findViewById(R.id.labTemperature1AlarmName);
        labTemp1L1 = (TextView)findViewById(R.id.labTemp1L1);
        labTemp1L1_TotalCount = (TextView)findViewById(R.id.labTemp1L1_TotalCount);
        labTemp1L1_Status = (TextView)findViewById(R.id.labTemp1L1_Status);
        labTemp1H1 = (TextView)findViewById(R.id.labTemp1H1);
        labTemp1H1_TotalCount = (TextView)findViewById(R.id.labTemp1H1_TotalCount);
        labTemp1H1_Status = (TextView)findViewById(R.id.labTemp1H1_Status);
        labTemp1L2 = (TextView)findViewById(R.id.labTemp1L2);
        labTemp1L2_TotalCount = (TextView)findViewById(R.id.labTemp1L2_TotalCount);
        labTemp1L2_Status = (TextView)findViewById(R.id.labTemp1L2_Status);
        labTemp1H2 = (TextView)findViewById(R.id.labTemp1H2);
        labTemp1H2_TotalCount = (TextView)findViewById(R.id.labTemp1H2_TotalCount);
        labTemp1H2_Status = (TextView)findViewById(R.id.labTemp1H2_Status);
        layoutRhAlarm = (LinearLayout)findViewById(R.id.layoutRhAlarm);
        labHumidityAlarmName = (TextView)findViewById(R.id.labHumidityAlarmName);
        labRhL1 = (TextView)findViewById(R.id.labRhL1);
        labRhL1_TotalCount = (TextView)findViewById(R.id.labRhL1_TotalCount);
        labRhL1_Status = (TextView)findViewById(R.id.labRhL1_Status);
        labRhH1 = (TextView)findViewById(R.id.labRhH1);
        labRhH1_TotalCount = (TextView)findViewById(R.id.labRhH1_TotalCount);
        labRhH1_Status = (TextView)findViewById(R.id.labRhH1_Status);
        labRhL2 = (TextView)findViewById(R.id.labRhL2);
        labRhL2_TotalCount = (TextView)findViewById(R.id.labRhL2_TotalCount);
        labRhL2_Status = (TextView)findViewById(R.id.labRhL2_Status);
        labRhH2 = (TextView)findViewById(R.id.labRhH2);
        labRhH2_TotalCount = (TextView)findViewById(R.id.labRhH2_TotalCount);
        labRhH2_Status = (TextView)findViewById(R.id.labRhH2_Status);
        labStartDelay = (TextView)findViewById(R.id.labStartDelay);
        labLogInterval = (TextView)findViewById(R.id.labLogInterval);
        labStartMode = (TextView)findViewById(R.id.labStartMode);
        labStopMode = (TextView)findViewById(R.id.labStopMode);
        labDescription = (TextView)findViewById(R.id.labDescription);

        btnExport = (Button)findViewById(R.id.btnExport);
        btnPrint = (Button)findViewById(R.id.btnPrint);
        btnInfo = (LinearLayout)findViewById(R.id.btnInfo);
        btnChart = (LinearLayout)findViewById(R.id.btnChart);
        btnTable = (LinearLayout)findViewById(R.id.btnTable);
        btnEvents = (LinearLayout)findViewById(R.id.btnEvents);

        // Tapping the main chart area opens ChartActivity for the same report and range. The area
        // is disabled for 2000 ms so a quick double tap cannot start two activities; the same
        // guard is used by every button below.
        linearLayoutChart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                linearLayoutChart.setEnabled(false);

                //打开图表
                Intent intent = new Intent(InfoActivity.this,ChartActivity.class);
                Bundle bundle = new Bundle();
                // All extras are strings: the id as decimal text, and the range as two millisecond
                // values joined by a comma.
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                linearLayoutChart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutChart.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Same as the main chart tap, plus "IsExtSensor" = "1", which asks ChartActivity for the
        // second-temperature log shown in chart1.
        linearLayoutChart1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                linearLayoutChart1.setEnabled(false);

                //打开图表
                Intent intent = new Intent(InfoActivity.this,ChartActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                bundle.putString("IsExtSensor","1");//是否外部传感器日志
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                linearLayoutChart1.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutChart1.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // The Chart tab opens the same ChartActivity view as tapping the main chart area.
        btnChart.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnChart.setEnabled(false);

                //打开图表
                Intent intent = new Intent(InfoActivity.this,ChartActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                btnChart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnChart.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens TableActivity with the same report id and range extras.
        btnTable.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnTable.setEnabled(false);

                //打开表格
                Intent intent = new Intent(InfoActivity.this,TableActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                btnTable.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnTable.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens EventActivity with the same report id and range extras.
        btnEvents.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnEvents.setEnabled(false);

                //打开事件
                Intent intent = new Intent(InfoActivity.this,EventActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                btnEvents.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnEvents.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // The filter button is disabled for 2000 ms like the others. Filter itself returns without
        // a dialog until the range has been loaded.
        btnFilter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnFilter.setEnabled(false);


                Filter();

                //关闭防多次点击
                btnFilter.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnFilter.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens GeneratePDFActivity with the current report id and range.
        btnExport.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnExport.setEnabled(false);

                //打开生成PDF
                Intent intent = new Intent(InfoActivity.this,GeneratePDFActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                btnExport.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnExport.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens BlePrintActivity with the current report id and range.
        btnPrint.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //防多次点击
                btnPrint.setEnabled(false);

                //打开打印页面
                Intent intent = new Intent(InfoActivity.this,BlePrintActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("ReportId",""+ReportId);
                bundle.putString("Filter",BeginTime+","+EndTime);
                intent.putExtras(bundle);
                startActivity(intent);

                //关闭防多次点击
                btnPrint.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnPrint.setEnabled(true);
                    }
                }, 2000);

            }
        });

        try {
            // Missing extras, a missing "ReportId" key or non-numeric text all throw here. They
            // all reach the catch below, so no load is attempted without a valid id.
            ReportId = Integer.parseInt(this.getIntent().getExtras().getString("ReportId"));
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());

            // The user sees a tip, the screen closes, and the return keeps InitData from running
            // on a finishing activity.
            AppBase.ShowTips(AppBase.GetString(R.string.l_010));
            this.finish();
            return;
        }
        InitData();

    }

    /**
     * First load. It fetches the raw report off the UI thread, fixes the initial range, then hands
     * over to HandleData on the UI thread. It is called once, at the end of onCreate.
     */
    protected void InitData()
    {
        try{
            // The progress dialog opens before the thread starts. Both the success path and the
            // failure path close it.
            AppBase.ShowProgressDialog(InfoActivity.this, AppBase.GetString(R.string.l_042));


            //开线程处理数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The worker waits one second before fetching the report.
                        Thread.sleep(1000);

                        // If the helper returns null, the range stays at 0. HandleData still runs,
                        // but Filter will then refuse to open.
                        _RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);

                        if (_RawReport != null) {
                            // Only seeds the range when nothing is set yet, so a range chosen
                            // earlier is not replaced by the full report span.
                            if (BeginTime == 0 && EndTime == 0) {
                                BeginTime = _RawReport.BeginTime;
                                EndTime = _RawReport.EndTime;
                            }
                        }

                        AppBase.CloseProgressDialog();

                        //数据处理
                        InfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleData();
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        // Any failure while loading, including from GetReport, closes the progress
                        // dialog, shows a tip and finishes the screen, all on the UI thread.
                        InfoActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.CloseProgressDialog();
                                AppBase.ShowTips(AppBase.GetString(R.string.l_044));
                                finish();
                            }
                        });
                    }
                }
            }).start();



        }
        catch (Exception e)
        {
            // Only covers failures while showing the dialog or starting the thread. Errors inside
            // the thread are handled there.
            this.finish();
        }



    }

    /**
     * Reprocesses the report for the current range. It runs after the first load and again after
     * each confirmed filter. It opens a second progress dialog and starts
     * InfoActivityReportRunnable, which receives this activity.
     */
    protected void HandleData()
    {

        try{
            // The progress dialog is opened here but not closed in this method.
            AppBase.ShowProgressDialog(InfoActivity.this, AppBase.GetString(R.string.l_021));

            //开线程处理数据
            new Thread(new InfoActivityReportRunnable(this)).start();
        }
        catch (Exception e)
        {
            this.finish();
        }
    }

    /**
     * Draws the main temperature series, the humidity series if any row has humidity, and the
     * alarm limits of TempAlarmList and RhAlarmList onto chart. It rebuilds ChartX/ChartY and fits
     * the left axis around everything drawn.
     */
    final void LoadChart() {
        try {
            if (_Report == null)
                return;

            //初始化线条
            chart.setBackgroundColor(Color.WHITE);
            chart.setGridBackgroundColor(Color.WHITE);
            Description description = new Description();
            description.setText("");
            chart.setDescription(description);
            //线条下移
            chart.setExtraBottomOffset(15);
            chart.setExtraLeftOffset(5);
            // All touch, drag and zoom are off, so the chart acts as a static preview.
            chart.setTouchEnabled(false);// 设置是否可以触摸
            chart.setDragEnabled(false);// 是否可以拖拽
            chart.setScaleEnabled(false);// 是否可以缩放
            chart.setPinchZoom(false);

            //设置表格上下左右边和文字的样式（颜色、宽度等等）
            XAxis xAxis = chart.getXAxis();
            //位置
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            //间隙，默认为1
            xAxis.setGranularity(1.0f);
            //设置数量，是否平均分布
            xAxis.setLabelCount(3, false);
            //设置X轴描述的显示
            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    try {
                        if (ChartX != null) {
                            return AppBase.GetShowDateTime(ChartX[(int) value]);// 换成日期显示
                        }
                    } catch (Exception e) {
                    }
                    return "";
                }
            });

            //右Y轴隐藏
            YAxis yRightAxis = chart.getAxisRight();
            yRightAxis.setDrawLabels(false);//描述
            yRightAxis.setDrawGridLines(false);//网格线
            yRightAxis.setDrawAxisLine(false);//轴线
            //绘制数据
            List<ILineDataSet> lineDataSets = new ArrayList<>();
            List<Entry> entries = new ArrayList<>();
            List<Entry> entriesHumidty = new ArrayList<>();
            // Rebuilt from scratch on each call, sized to the full DataList, so one slot matches
            // one row.
            ChartX = new long[_Report.DataList.size()];
            ChartY = new double[_Report.DataList.size()][];

            // NaN means no bound yet. Each update tests isNaN, so the first plotted value sets
            // both bounds. For example, a first temperature of 22.5 makes maxV = minV = 22.5.
            double maxV = Double.NaN, minV = Double.NaN;
            boolean haveHumidity = false;
            for (int i = 0; i < _Report.DataList.size(); i++) {
                LoggingData logData = _Report.DataList.get(i);
                ChartX[i] = logData.getCreateTime();
                // A row with time 0 adds no point and leaves ChartY[i] null. Its index is still
                // used, so the line has a gap there and ChartX[i] stays 0.
                if (logData.getCreateTime() == 0)
                    continue;
                try {
                    // -1000 is this code's marker for a missing reading. Only values above it are
                    // plotted.
                    double[] temps = new double[]{-1000, -1000};
                    if (logData.getTemperature() > -1000) {
                        temps[0] = logData.getTemperature();
                        // Plotted points and the axis bounds both use the report's display unit,
                        // the same unit the temperature alarm lines are converted to.
                        float showTemp = toShowTemperature(logData.getTemperature());
                        entries.add(new Entry(i, showTemp));


                        if (showTemp > maxV || Double.isNaN(maxV))
                            maxV = showTemp;
                        if (showTemp < minV || Double.isNaN(minV))
                            minV = showTemp;
                    }
                    if (logData.getHumidity() > -1000) {
                        haveHumidity = true;
                        temps[1] = logData.getHumidity();
                        // The plotted humidity is the first string from GetShowHumidity, parsed as
                        // a float. The bounds below use the raw stored humidity instead.
                        entriesHumidty.add(new Entry(i, Float.parseFloat(AppBase.GetShowHumidity(logData.getHumidity())[0])));
                        if (logData.getHumidity() > maxV || Double.isNaN(maxV))
                            maxV = logData.getHumidity();
                        if (logData.getHumidity() < minV || Double.isNaN(minV))
                            minV = logData.getHumidity();
                    }

                    ChartY[i] = temps;


                    //标签
                    if (logData.getDataTypeID() == LoggingData.DataType.Mark || logData.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
                        LimitLine ll = new LimitLine(i, "");
                        ll.setLineWidth(2f);
                        ll.setLineColor(Color.GREEN);
                        ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                        chart.getXAxis().addLimitLine(ll);
                    }

                } catch (Exception ex) {
                    // A failing row is logged and skipped. The rows already added and the rows
                    // still to come are kept.
                    LogUtil.e(TAG, ex.toString());
                }
            }
            // For MTD801 reports, the legend label is prefixed with a bracketed l_356 string,
            // which tells this series apart from the sensor shown in chart1.
            if (_Report.DeviceTypeID == DeviceType.MTD801)
                lineDataSets.add(setData(chart, entries, Color.BLACK, "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID)));
            else
                lineDataSets.add(setData(chart, entries, Color.BLACK, AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID)));
            // The humidity data set is added only if at least one row had a reading, so a
            // temperature-only report shows a single legend entry.
            if(haveHumidity)
                lineDataSets.add(setData(chart, entriesHumidty, Color.BLUE, AppBase.GetString(R.string.l_087)+"%"));

            //绘制警报线
            if (_Report.TempAlarmList != null) {
                if (_Report.TempAlarmList.size() > 0) {
                    AlarmSetting _AlarmSetting = _Report.TempAlarmList.get(0);
                    if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                        float hv = toShowTemperature(_AlarmSetting.getH());
                        setLimitLine(chart, hv, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(_AlarmSetting.getH(),_Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);
                        //设置警报线的最大最小值
                        if (hv > maxV || Double.isNaN(maxV))
                            maxV = hv;
                        if (hv < minV || Double.isNaN(minV))
                            minV = hv;
                    }
                    if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                        float lv = toShowTemperature(_AlarmSetting.getL());
                        setLimitLine(chart, lv, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(_AlarmSetting.getL(),_Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);
                        if (lv > maxV || Double.isNaN(maxV))
                            maxV = lv;
                        if (lv < minV || Double.isNaN(minV))
                            minV = lv;
                    }
                }
                if (_Report.TempAlarmList.size() > 1) {
                    AlarmSetting _AlarmSetting = _Report.TempAlarmList.get(1);
                    if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                        float hv = toShowTemperature(_AlarmSetting.getH());
                        setLimitLine(chart, hv, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(_AlarmSetting.getH(),_Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);
                        if (hv > maxV || Double.isNaN(maxV))
                            maxV = hv;
                        if (hv < minV || Double.isNaN(minV))
                            minV = hv;
                    }
                    if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                        float lv = toShowTemperature(_AlarmSetting.getL());
                        setLimitLine(chart, lv, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(_AlarmSetting.getL(),_Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);
                        if (lv > maxV || Double.isNaN(maxV))
                            maxV = lv;
                        if (lv < minV || Double.isNaN(minV))
                            minV = lv;
                    }
                }
            }
            // Humidity limits go on the same left axis as temperature, at their raw value with no
            // unit conversion. They also widen the shared bounds.
            if (_Report.RhAlarmList != null) {
                if (_Report.RhAlarmList.size() > 0) {
                    AlarmSetting _AlarmSetting = _Report.RhAlarmList.get(0);
                    if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                        setLimitLine(chart, (float) _AlarmSetting.getH(), Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_311) + "H1:" + AppBase.GetShowStringHumidity(_AlarmSetting.getH(), DeviceType.Unknown), LimitLine.LimitLabelPosition.LEFT_TOP);
                        if (_AlarmSetting.getH() > maxV || Double.isNaN(maxV))
                            maxV = _AlarmSetting.getH();
                        if (_AlarmSetting.getH() < minV || Double.isNaN(minV))
                            minV = _AlarmSetting.getH();
                    }
                    if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                        setLimitLine(chart, (float) _AlarmSetting.getL(), Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_312) + "L1:" + AppBase.GetShowStringHumidity(_AlarmSetting.getL(), DeviceType.Unknown), LimitLine.LimitLabelPosition.RIGHT_TOP);
                        if (_AlarmSetting.getL() > maxV || Double.isNaN(maxV))
                            maxV = _AlarmSetting.getL();
                        if (_AlarmSetting.getL() < minV || Double.isNaN(minV))
                            minV = _AlarmSetting.getL();
                    }
                }
                if (_Report.RhAlarmList.size() > 1) {
                    AlarmSetting _AlarmSetting = _Report.RhAlarmList.get(1);
                    if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                        setLimitLine(chart, (float) _AlarmSetting.getH(), Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_311) + "H2:" + AppBase.GetShowStringHumidity(_AlarmSetting.getH(), DeviceType.Unknown), LimitLine.LimitLabelPosition.LEFT_TOP);
                        if (_AlarmSetting.getH() > maxV || Double.isNaN(maxV))
                            maxV = _AlarmSetting.getH();
                        if (_AlarmSetting.getH() < minV || Double.isNaN(minV))
                            minV = _AlarmSetting.getH();
                    }
                    if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                        setLimitLine(chart, (float) _AlarmSetting.getL(), Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_312) + "L2:" + AppBase.GetShowStringHumidity(_AlarmSetting.getL(), DeviceType.Unknown), LimitLine.LimitLabelPosition.RIGHT_TOP);
                        if (_AlarmSetting.getL() > maxV || Double.isNaN(maxV))
                            maxV = _AlarmSetting.getL();
                        if (_AlarmSetting.getL() < minV || Double.isNaN(minV))
                            minV = _AlarmSetting.getL();
                    }
                }
            }
            // Value labels on each point are turned off, so only the lines are drawn.
            LineData ld = new LineData(lineDataSets);
            ld.setDrawValues(false);//不绘制数值
            chart.setData(ld);
            //调整Y轴标签
            YAxis leftAxis = chart.getAxisLeft();

            // Pads the axis by 10% of the span, and the span is never less than 1. For example,
            // max 30 and min 20 give a span of 10 and padding 1, so the axis runs from 19 to 31. A
            // flat series at 25 has span 0, treated as 1, so the axis runs from 24.9 to 25.1.
            if (!Double.isNaN(maxV) && !Double.isNaN(minV)) {
                double dif = Math.abs(maxV - minV);
                if (dif <= 1)
                    dif = 1;

                float y = (float) (dif * 0.1);

                leftAxis.setAxisMaximum((float) maxV + y);
                leftAxis.setAxisMinimum((float) minV - y);
            }
            //设置X轴为多行显示
            chart.setXAxisRenderer(new myXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart.getTransformer(YAxis.AxisDependency.LEFT)));

            chart.invalidate();//刷新
        } catch (Exception e) {
            // Any error leaves the chart as it was and is only logged.
            LogUtil.e(TAG, "LoadChart => " + e.toString());
        }
    }


    /**
     * Draws the second temperature channel (Temperature1 with TempAlarmList1) into chart1, but
     * only when at least one row has such a reading. Otherwise it shows the l_358 no-data text.
     */
    final void LoadChart1() {
        try {
            if (_Report == null)
                return;

            //查找是否存在温度1数据
            for(int i =0 ; i < _Report.DataList.size(); i++) {
               if (_Report.DataList.get(i).getTemperature1() > -1000) {
                   //初始化线条
                   chart1.setBackgroundColor(Color.WHITE);
                   chart1.setGridBackgroundColor(Color.WHITE);
                   Description description = new Description();
                   description.setText("");
                   chart1.setDescription(description);
                   //线条下移
                   chart1.setExtraBottomOffset(15);
                   chart1.setExtraLeftOffset(5);
                   chart1.setTouchEnabled(false);// 设置是否可以触摸
                   chart1.setDragEnabled(false);// 是否可以拖拽
                   chart1.setScaleEnabled(false);// 是否可以缩放
                   chart1.setPinchZoom(false);

                   //设置表格上下左右边和文字的样式（颜色、宽度等等）
                   XAxis xAxis = chart1.getXAxis();
                   //位置
                   xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                   //间隙，默认为1
                   xAxis.setGranularity(1.0f);
                   //设置数量，是否平均分布
                   xAxis.setLabelCount(3, false);
                   //设置X轴描述的显示
                   xAxis.setValueFormatter(new ValueFormatter() {
                       @Override
                       public String getFormattedValue(float value) {
                           try {
                               if (ChartX != null) {
                                   return AppBase.GetShowDateTime(ChartX[(int) value]);// 换成日期显示
                               }
                           } catch (Exception e) {
                           }
                           return "";
                       }
                   });

                   //右Y轴隐藏
                   YAxis yRightAxis = chart1.getAxisRight();
                   yRightAxis.setDrawLabels(false);//描述
                   yRightAxis.setDrawGridLines(false);//网格线
                   yRightAxis.setDrawAxisLine(false);//轴线
                   //绘制数据
                   List<ILineDataSet> lineDataSets = new ArrayList<>();
                   List<Entry> entries = new ArrayList<>();
                   // Overwrites the arrays LoadChart filled. ChartX gets the same timestamps, so
                   // both charts' formatters still read matching values. ChartY rows now hold
                   // Temperature1 in slot 0 and -1000 for humidity.
                   ChartX = new long[_Report.DataList.size()];
                   ChartY = new double[_Report.DataList.size()][];

                   double maxV = Double.NaN, minV = Double.NaN;
                   // Uses i1 because the outer search loop still holds i.
                   for (int i1 = 0; i1 < _Report.DataList.size(); i1++) {
                       LoggingData logData = _Report.DataList.get(i1);
                       ChartX[i1] = logData.getCreateTime();
                       if (logData.getCreateTime() == 0)
                           continue;
                       try {
                           double[] temps = new double[]{-1000, -1000};
                           if (logData.getTemperature1() > -1000) {
                               temps[0] = logData.getTemperature1();
                               float showTemp = toShowTemperature(logData.getTemperature1());
                               entries.add(new Entry(i1, showTemp));


                               if (showTemp > maxV || Double.isNaN(maxV))
                                   maxV = showTemp;
                               if (showTemp < minV || Double.isNaN(minV))
                                   minV = showTemp;
                           }
                           ChartY[i1] = temps;


                           //标签
                           if (logData.getDataTypeID() == LoggingData.DataType.Mark || logData.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
                               LimitLine ll = new LimitLine(i1, "");
                               ll.setLineWidth(2f);
                               ll.setLineColor(Color.GREEN);
                               ll.setLabelPosition(LimitLine.LimitLabelPosition.LEFT_TOP);
                               chart1.getXAxis().addLimitLine(ll);
                           }

                       } catch (Exception ex) {
                           LogUtil.e(TAG, ex.toString());
                       }
                   }
                   // A single series with the l_357 prefix. This chart has no humidity line.
                   lineDataSets.add(setData(chart1, entries, Color.BLACK, "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045) + AppBase.GetTemperatureUnit(_Report.TemperatureUnitTypeID)));

                   //绘制警报线
                   if (_Report.TempAlarmList1 != null) {
                       if (_Report.TempAlarmList1.size() > 0) {
                           AlarmSetting _AlarmSetting = _Report.TempAlarmList1.get(0);
                           if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                               float hv = toShowTemperature(_AlarmSetting.getH());
                               setLimitLine(chart1, hv, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H1:" + AppBase.GetShowStringTemperature(_AlarmSetting.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);
                               //设置警报线的最大最小值
                               if (hv > maxV || Double.isNaN(maxV))
                                   maxV = hv;
                               if (hv < minV || Double.isNaN(minV))
                                   minV = hv;
                           }
                           if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                               float lv = toShowTemperature(_AlarmSetting.getL());
                               setLimitLine(chart1, lv, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L1:" + AppBase.GetShowStringTemperature(_AlarmSetting.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);
                               if (lv > maxV || Double.isNaN(maxV))
                                   maxV = lv;
                               if (lv < minV || Double.isNaN(minV))
                                   minV = lv;
                           }
                       }
                       if (_Report.TempAlarmList1.size() > 1) {
                           AlarmSetting _AlarmSetting = _Report.TempAlarmList1.get(1);
                           if (_AlarmSetting.H_Enable && _AlarmSetting.getH() > -1000) {
                               float hv = toShowTemperature(_AlarmSetting.getH());
                               setLimitLine(chart1, hv, Color.rgb(255, 0, 0), AppBase.GetString(R.string.l_109) + "H2:" + AppBase.GetShowStringTemperature(_AlarmSetting.getH(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.LEFT_TOP);
                               if (hv > maxV || Double.isNaN(maxV))
                                   maxV = hv;
                               if (hv < minV || Double.isNaN(minV))
                                   minV = hv;
                           }
                           if (_AlarmSetting.L_Enable && _AlarmSetting.getL() > -1000) {
                               float lv = toShowTemperature(_AlarmSetting.getL());
                               setLimitLine(chart1, lv, Color.rgb(0, 0, 255), AppBase.GetString(R.string.l_110) + "L2:" + AppBase.GetShowStringTemperature(_AlarmSetting.getL(), _Report.TemperatureUnitTypeID), LimitLine.LimitLabelPosition.RIGHT_TOP);
                               if (lv > maxV || Double.isNaN(maxV))
                                   maxV = lv;
                               if (lv < minV || Double.isNaN(minV))
                                   minV = lv;
                           }
                       }
                   }
                   LineData ld = new LineData(lineDataSets);
                   ld.setDrawValues(false);//不绘制数值
                   chart1.setData(ld);
                   //调整Y轴标签
                   YAxis leftAxis = chart1.getAxisLeft();

                   if (!Double.isNaN(maxV) && !Double.isNaN(minV)) {
                       double dif = Math.abs(maxV - minV);
                       if (dif <= 1)
                           dif = 1;

                       float y = (float) (dif * 0.1);

                       leftAxis.setAxisMaximum((float) maxV + y);
                       leftAxis.setAxisMinimum((float) minV - y);
                   }
                   //设置X轴为多行显示
                   chart1.setXAxisRenderer(new myXAxisRenderer(chart1.getViewPortHandler(), chart1.getXAxis(), chart1.getTransformer(YAxis.AxisDependency.LEFT)));

                   chart1.invalidate();//刷新

                   // Returns after the first matching row, so the chart is built once and the
                   // no-data text below is skipped.
                   return;
               }
            }

            // With no Temperature1 data, chart1 keeps no data set and shows the l_358 text. The
            // renderer is still replaced, the same way as on the data path.
            chart1.setNoDataText(AppBase.GetString(R.string.l_358));
            //设置X轴为多行显示
            chart1.setXAxisRenderer(new myXAxisRenderer(chart1.getViewPortHandler(), chart1.getXAxis(), chart1.getTransformer(YAxis.AxisDependency.LEFT)));

            chart1.invalidate();//刷新

        } catch (Exception e) {
            LogUtil.e(TAG, "LoadChart1 => " + e.toString());
        }
    }
    //画线
    private LineDataSet setData(LineChart chart, List<Entry> inputList, int color, String d1) {
        LineDataSet bardataSet = new LineDataSet(inputList, d1);
        bardataSet.setLineWidth(1f);//线条宽度
        bardataSet.setDrawCircles(false);//是否绘制圆形
        bardataSet.setColor(color);// 颜色
        bardataSet.setCircleColor(color);

        return bardataSet;
    }

    // Converts a stored temperature to the report's display unit, as plotted.
    private float toShowTemperature(double value) {
        return AppBase.GetShowTemperatureValue(value, _Report.TemperatureUnitTypeID);
    }

    //设置警报线
    private void setLimitLine(LineChart chart, float Y, int color, String name, LimitLine.LimitLabelPosition lp) {
        //设置Y轴上的警报线
        LimitLine limitLine = new LimitLine(Y, name);
        // Adds a horizontal dashed line at value Y to the left axis, with a 10-unit dash and a
        // 10-unit gap. Calls add up, so each alarm becomes its own line.
        limitLine.setLineWidth(1f);//警报线宽度
        limitLine.setLineColor(color);//警报线颜色
        //警报线开启虚线模式 lineLength：线段长度 spaceLength:空白间距长度   phase:反向虚线开始的点
        limitLine.enableDashedLine(10f, 10f, 0);
        limitLine.setLabelPosition(lp);//警报线文字位置
        chart.getAxisLeft().addLimitLine(limitLine);
    }

    /**
     * Shows a modal dialog with begin and end text fields seeded from the current range. Each
     * field has a picker icon that swaps this dialog for SelectDateTime. OK parses both fields
     * into the range and reruns HandleData; the other button restores the report's full span in
     * the fields.
     */
    private void Filter() {
        // No range is known before InitData finishes, so there is nothing to seed the fields with.
        if (BeginTime == 0 || EndTime == 0)
            return;


        // 创建布局对象
        LinearLayout linearLayout = new LinearLayout(this);
        // Vertical container holding one row for the begin time and one for the end time.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setBackgroundColor(Color.WHITE);

        //开始时间
        LinearLayout layoutStartTime = new LinearLayout(InfoActivity.this);
        // Each row is 60 dp high and holds a caption, a stretching text field and a 30 dp picker
        // icon.
        layoutStartTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dip2px(InfoActivity.this, 60)));
        layoutStartTime.setOrientation(LinearLayout.HORIZONTAL);
        layoutStartTime.setBackgroundColor(Color.WHITE);
        layoutStartTime.setPadding(50, 20, 50, 0);
        layoutStartTime.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
        TextView labStartTime = new TextView(InfoActivity.this);
        labStartTime.setText(R.string.l_327);
        layoutStartTime.addView(labStartTime);

        //文本编辑
        EditText txtBeginTime = new EditText(InfoActivity.this);
        // The field shows the current BeginTime as text from DateUtil.ToString. OK later reads
        // this text back with DateUtil.fromString.
        txtBeginTime.setText(DateUtil.ToString(BeginTime));

        txtBeginTime.setInputType(InputType.TYPE_CLASS_DATETIME);
        // Input is capped at 19 characters.
        txtBeginTime.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        txtBeginTime.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layoutStartTime.addView(txtBeginTime);

        //选择
        ImageView imgBeginTime = new ImageView(InfoActivity.this);
        imgBeginTime.setImageResource(R.mipmap.datetime);
        imgBeginTime.setLayoutParams(new LinearLayout.LayoutParams(AppUtil.dip2px(InfoActivity.this, 30), ViewGroup.LayoutParams.WRAP_CONTENT));
        // The filter dialog is hidden, not dismissed, so its view and typed text survive.
        // SelectDateTime shows it again when the picker closes or cannot open.
        imgBeginTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //关闭另外一个窗口 重新开启的时候再显示
                        if(_filterDialog != null)
                        {
                            _filterDialog.hide();
                        }
                        SelectDateTime(txtBeginTime);
                    }
                });

            }
        });
        // The picker icon sits to the right of the text field in the same row.
        layoutStartTime.addView(imgBeginTime);
        linearLayout.addView(layoutStartTime);

        //结束时间
        LinearLayout layoutEndTime = new LinearLayout(InfoActivity.this);
        layoutEndTime.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dip2px(InfoActivity.this, 60)));
        layoutEndTime.setOrientation(LinearLayout.HORIZONTAL);
        layoutEndTime.setBackgroundColor(Color.WHITE);
        layoutEndTime.setPadding(50, 20, 50, 0);
        layoutEndTime.setTextAlignment(LinearLayout.TEXT_ALIGNMENT_CENTER);
        TextView labEndTime = new TextView(InfoActivity.this);
        labEndTime.setText(R.string.l_328);
        layoutEndTime.addView(labEndTime);

        //文本编辑
        EditText txtEndTime = new EditText(InfoActivity.this);
        // Seeded from EndTime, the same way as the begin field.
        txtEndTime.setText(DateUtil.ToString(EndTime));

        txtEndTime.setInputType(InputType.TYPE_CLASS_DATETIME);
        txtEndTime.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19)});
        txtEndTime.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        layoutEndTime.addView(txtEndTime);

        //选择
        ImageView imgEndTime = new ImageView(InfoActivity.this);
        imgEndTime.setImageResource(R.mipmap.datetime);
        imgEndTime.setLayoutParams(new LinearLayout.LayoutParams(AppUtil.dip2px(InfoActivity.this, 30), ViewGroup.LayoutParams.WRAP_CONTENT));
        imgEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //关闭另外一个窗口 重新开启的时候再显示
                        if(_filterDialog != null)
                        {
                            _filterDialog.hide();
                        }
                        SelectDateTime(txtEndTime);
                    }
                });

            }
        });
        layoutEndTime.addView(imgEndTime);
        linearLayout.addView(layoutEndTime);

        // A filter dialog still on screen from an earlier call is dismissed before the new one
        // replaces the _filterDialog reference.
        if (_filterDialog != null) {
            if (_filterDialog.isShowing())
                _filterDialog.dismiss();
        }

        //弹出
        _filterDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.l_326)
                .setView(linearLayout)
                .setCancelable(false)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        // Sets the Dialog's private mShowing flag to false, so the automatic
                        // dismiss that follows a button click returns early and the dialog stays
                        // up. Any reflection failure is ignored and leaves normal dismissal.
                        Field field = null;
                        try {
                            Class<?> cls = dialog1.getClass().getSuperclass();
                            field = cls.getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog1, false);
                        } catch (Exception e) {
                        }
                        try {
                            // If either field does not parse, or _RawReport is null, a tip is
                            // shown and BeginTime/EndTime keep their old values. HandleData below
                            // still reruns.
                            Date tempStart = DateUtil.fromString(txtBeginTime.getText().toString());
                            Date tempEnd = DateUtil.fromString(txtEndTime.getText().toString());

                            // A range reaching outside the recorded span only triggers a warning
                            // tip. The lines below still apply it.
                            if (tempStart.getTime() < _RawReport.BeginTime || tempEnd.getTime() > _RawReport.EndTime) {
                                AppBase.ShowTips(getString(R.string.l_330));
                            }
                            //赋值时间段
                            BeginTime = tempStart.getTime();
                            EndTime = tempEnd.getTime();

                        } catch (Exception e) {
                            AppBase.ShowTips(getString(R.string.l_329));
                        }


                        try {
                            // Restores the flag, so the explicit dismiss below really closes the
                            // dialog.
                            if (field != null)
                                field.set(dialog1, true);

                            //重新刷新数据
                            InfoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    HandleData();
                                }
                            });


                            dialog1.dismiss();
                        } catch (Exception e) {
                        }

                    }
                })
                .setNegativeButton(R.string.l_331, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog1, int which) {
                        // The flag is set to false and not restored, so the dialog stays open with
                        // the fields reset. BeginTime and EndTime are not changed until OK is
                        // pressed.
                        try {
                            Class<?> cls = dialog1.getClass().getSuperclass();
                            Field field = cls.getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog1, false);
                        } catch (Exception e) {
                        }
                        //恢复初始时间段
                        if (_RawReport != null) {
                            txtBeginTime.setText(DateUtil.ToString(_RawReport.BeginTime));
                            txtEndTime.setText(DateUtil.ToString(_RawReport.EndTime));
                        }
                    }
                })
                .show();

    }
    /**
     * The current filter dialog. SelectDateTime hides it and shows it again, and Filter dismisses
     * an earlier one that is still showing.
     */
    private Dialog _filterDialog = null;
    /**
     * Shows a date picker, then a time picker, both seeded from txtValue, and writes the choice
     * back into it. If the current text does not parse, no picker appears and the filter dialog is
     * shown again.
     */
    private void SelectDateTime(EditText txtValue) {
        try {

            // The field's current text seeds both pickers. A parse failure jumps to the catch,
            // which only brings the filter dialog back.
            Date _Date = DateUtil.fromString(txtValue.getText().toString());

            LinearLayout linearLayout = new LinearLayout(InfoActivity.this);
            linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setBackgroundColor(Color.WHITE);

            //Calendar对象
            Calendar c = Calendar.getInstance();
            // The Calendar splits the parsed date into the fields the two pickers need.
            c.setTime(_Date);

            //日期选择器默认年月日
            final DatePicker dp = new DatePicker(InfoActivity.this);
            //日期选择器引用隐藏掉年
            View dateSpinner = dp.getChildAt(0);
            ((ViewGroup) dateSpinner).getChildAt(0).setVisibility(View.GONE);//隐藏年份
            // The date picker goes first in a horizontal row, and the hidden time picker is added
            // after it.
            linearLayout.addView(dp, 0);

            //时间选择
            final TimePicker timePicker = new TimePicker(InfoActivity.this);
            // The time picker starts hidden and appears only once a date has been changed.
            timePicker.setVisibility(View.GONE);
            timePicker.setHour(c.get(Calendar.HOUR_OF_DAY));
            timePicker.setMinute(c.get(Calendar.MINUTE));
            // 24-hour mode, so getHour below returns 0 to 23 and no AM/PM is needed.
            timePicker.setIs24HourView(true);
            View timeSpinner = timePicker.getChildAt(0);
            ((ViewGroup) timeSpinner).getChildAt(0).setVisibility(View.GONE);//隐藏第一个子控件
            linearLayout.addView(timePicker, 1);

            //初始化时间
            dp.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                // Any change of date swaps the date picker for the time picker. There is no way
                // back to the date in this dialog.
                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    //隐藏日期，显示时间
                    dp.setVisibility(View.GONE);
                    timePicker.setVisibility(View.VISIBLE);

                }
            });

            //日期选择对话框显示
            new AlertDialog.Builder(InfoActivity.this)
                    .setTitle(R.string.l_326)
                    .setView(linearLayout)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismissal and writing the field are posted to the UI thread.
                            // Afterwards the hidden filter dialog is shown again with the new
                            // text.
                            InfoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The text is built without zero padding and with seconds
                                    // fixed at 00. For example, hour 9 and minute 5 give "9:5:00",
                                    // and month index 0 becomes 1. The filter's OK handler later
                                    // parses this text.
                                    dialog.dismiss();

                                    //赋值时间
                                    txtValue.setText(dp.getYear()
                                            + "/" + (dp.getMonth() + 1) + "/" + dp.getDayOfMonth() + " " + timePicker.getHour() + ":" + timePicker.getMinute() + ":00");


                                    //重新显示
                                    if (_filterDialog != null) {
                                        // The filter dialog is shown again only if it is currently
                                        // hidden, which it is after a picker icon tap.
                                        if (_filterDialog.isShowing() == false) {
                                            _filterDialog.show();
                                        }
                                    }
                                }
                            });

                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                            // Back or an outside tap leaves the field unchanged and brings the
                            // filter dialog back.
                            InfoActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialog.dismiss();

                                    //重新显示
                                    if (_filterDialog != null) {
                                        if (_filterDialog.isShowing() == false) {
                                            _filterDialog.show();
                                        }
                                    }
                                }
                            });


                        }
                    })



                    .show();
        }
        catch (Exception e)
        {
            //重新显示
            if (_filterDialog != null && !_filterDialog.isShowing()) {
                // With no readable text in the field, no picker appears and the user returns
                // straight to the filter dialog.
                _filterDialog.show();
            }
        }
    }

    //X轴对象
    public class myXAxisRenderer extends XAxisRenderer {
        /**
         * renderer that is responsible for drawing the x-axis labels.
         *
         * @param viewPortHandler
         * @param xAxis
         * @param trans
         */
        public myXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            // Passes the chart's viewport, x axis and left-axis transformer straight to the
            // library renderer. Only label drawing is changed.
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Draws each label as stacked lines, splitting on spaces. A label with one space, such as
         * a date and a time, becomes two lines.
         */
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // 按空格拆分为多行绘制
            String line[] = formattedLabel.split(" ");
            for (int i = 0; i < line.length; i++) {
                // Each further line moves down by one text height. With a 30 px text size, lines
                // are drawn at y, y+30 and y+60.
                float vOffset = i * mAxisLabelPaint.getTextSize();
                // Each line is also shifted 20 px right of the label's x position.
                Utils.drawXAxisValue(c, line[i], x + 20f, y + vOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

}
