/*
 * Shows one stored report as a table, optionally limited to a time range. onCreate reads the
 * report id and an optional "begin,end" filter from the intent extras. InitData then loads the raw
 * report on a worker thread and, if no range was given, takes the report's own range. It then
 * hands over to HandleData on the UI thread, which filters and generates the report on a second
 * worker thread, then sets the column headers and the list adapter on the UI thread. Each stage
 * shows a progress dialog and closes it. On failure it shows a toast and finishes the screen.
 */
package com.dralaro.btlogger.app_pages;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvania.devices.DeviceType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

public class TableActivity extends ListActivity {

    private final String TAG = "TableActivity";
    private ImageView btnBack;
    private LinearLayout layoutTemperatureName, layoutTemperatureName1, layoutHumidityName;
    private TextView labTemperatureName, labTemperatureName1, labHumidity;
    /**
     * The report as loaded. _Report below is the filtered and generated copy that feeds the list.
     */
    private Report _RawReport = null;
    public int ReportId = 0;
    private Report _Report = null;
    private ListView_TableListAdapter _ListView_TableListAdapter;
    /**
     * 0 for both times means no range was given. InitData then replaces them with the report's own
     * range.
     */
    private long BeginTime = 0;
    private long EndTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置布局
        setContentView(R.layout.activity_table);

        //默认隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TableActivity.this.finish();//结束Activity
            }
        });

        layoutTemperatureName = this.findViewById(R.id.layoutTemperatureName);
        labTemperatureName = this.findViewById(R.id.labTemperatureName);

        layoutHumidityName = this.findViewById(R.id.layoutHumidityName);
        labHumidity = this.findViewById(R.id.labHumidity);

        layoutTemperatureName1 = this.findViewById(R.id.layoutTemperatureName1);
        labTemperatureName1 = this.findViewById(R.id.labTemperatureName1);

        try {
            //读取传入的报表ID和时间过滤条件
            ReportId = Integer.parseInt(this.getIntent().getExtras().getString("ReportId"));
            String filter = getIntent().getExtras().getString("Filter");
            if (!StringUtil.IsNullOrEmpty(filter)) {
                // For example, "1000,2000" gives BeginTime 1000 and EndTime 2000. A value with
                // fewer than two parts leaves both at 0.
                String[] ff = filter.split(",");
                if (ff.length >= 2) {
                    BeginTime = Long.parseLong(ff[0]);
                    EndTime = Long.parseLong(ff[1]);
                }
            }
        } catch (Exception ex) {
            //参数异常
            LogUtil.e(TAG, ex.toString());
            // After the tip, the screen is closed, and the return keeps InitData from running with
            // a bad id.
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }

        // Starts the load chain: InitData, then HandleData.
        InitData();
    }

    /**
     * 初始化
     */
    protected void InitData() {
        // The report is read off the UI thread. Only HandleData is posted back to the UI thread.
        try {
            //弹出进度条
            AppBase.ShowProgressDialog(TableActivity.this, AppBase.GetString(R.string.l_042));
            //开启线程,这里执行的是处理耗时的业务逻辑问题
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        // A null result is not handled here. It makes the Filter call in
                        // HandleData throw.
                        _RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);
                        // Both times must be 0 to take the report's range, so a filter of "0,0"
                        // acts like no filter.
                        if (_RawReport != null && BeginTime == 0 && EndTime == 0) {
                            BeginTime = _RawReport.BeginTime;
                            EndTime = _RawReport.EndTime;
                        }
                        //业务处理完关闭进度条
                        AppBase.CloseProgressDialog();
                        //活动管理器的runOnUiThread方法把一个Runnable加入到UI线程进行更新
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // HandleData must start on the UI thread because it shows a
                                // progress dialog before starting its own worker.
                                HandleData();
                            }
                        });
                    } catch (Exception ex) {
                        // Any load error, or an interrupted sleep, closes the dialog and then
                        // shows l_044 and finishes on the UI thread.
                        AppBase.CloseProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TableActivity.this, getString(R.string.l_044), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            finish();
        }
    }

    /*
     * 处理
     */
    protected void HandleData() {
        // Second stage: filters and generates off the UI thread, then fills the table on the UI
        // thread.
        try {
            //弹出进度条
            AppBase.ShowProgressDialog(TableActivity.this, getString(R.string.l_021));

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        // A null _RawReport throws here, and the catch below closes the progress
                        // dialog, shows the l_043 toast and closes the screen.
                        _Report = _RawReport.Filter(BeginTime, EndTime);
                        // Generate is called only on a non-null filtered report, and the null case
                        // is handled on the UI thread below.
                        if (_Report != null) _Report.Generate();

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A missing report, a missing data list or an empty data list
                                    // all end the screen with the l_043 toast.
                                    if (_Report == null || _Report.DataList == null || _Report.DataList.size() == 0) {
                                        Toast.makeText(TableActivity.this, getString(R.string.l_043), Toast.LENGTH_SHORT).show();
                                        finish();
                                    } else {
                                        // MTD801 reports get two temperature columns and a
                                        // prefixed humidity label, with l_356 and l_357 as the
                                        // prefixes. Other types get one temperature column.
                                        if (_Report.DeviceTypeID == DeviceType.MTD801) {
                                            String sTemperature = AppBase.GetString(R.string.l_045);
                                            labTemperatureName.setText("[" + AppBase.GetString(R.string.l_356) + "]" + sTemperature);
                                            layoutTemperatureName1.setVisibility(View.VISIBLE);
                                            labTemperatureName1.setText("[" + AppBase.GetString(R.string.l_357) + "]" + sTemperature);

                                            String sHumidity = AppBase.GetString(R.string.l_087);
                                            labHumidity.setText("[" + AppBase.GetString(R.string.l_356) + "]" + sHumidity);
                                        } else {
                                            labTemperatureName.setText(AppBase.GetString(R.string.l_045));
                                            layoutTemperatureName1.setVisibility(View.GONE);
                                        }
                                        // The adapter is created only when none exists, so a
                                        // second HandleData run would keep the first adapter and
                                        // its list.
                                        if (_ListView_TableListAdapter == null) {
                                            _ListView_TableListAdapter = new ListView_TableListAdapter(TableActivity.this, _Report.DataList);
                                            _ListView_TableListAdapter.DType = _Report.DeviceTypeID;
                                            _ListView_TableListAdapter.UnitType = _Report.TemperatureUnitTypeID;
                                            setListAdapter(_ListView_TableListAdapter);
                                        }
                                    }
                                } catch (Exception ex) {
                                } finally {
                                    // The progress dialog closes whether the table was filled or
                                    // an exception occurred while filling it.
                                    AppBase.CloseProgressDialog();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        // Errors in filtering or generating close the dialog, then show l_043 and
                        // finish.
                        AppBase.CloseProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(TableActivity.this, getString(R.string.l_043), Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception ex) {
            finish();
        }
    }

}
