/*
 * Shows the marked entries of one stored report as a list. onCreate reads the report id and an
 * optional "begin,end" time filter from the intent. InitData loads the report on a worker thread,
 * then HandleData filters it to the time range and generates it, and back on the UI thread the
 * report's marks go into the list adapter. A progress dialog covers each worker step, and a load
 * failure or an empty result shows a message and closes the page.
 */
package com.dralaro.btlogger.app_pages;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obvania.devices.LoggingData;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.util.List;

public class EventActivity extends ListActivity {
    private final String TAG = "EventActivity";
    private ImageView btnBack;
    private ListView_EventListAdapter _ListView_EventListAdapter;

    public boolean IsLoaded = false;
    /**
     * The time range used to filter the report; 0 and 0 mean no filter was given, and the report's
     * own range is used instead.
     */
    private long BeginTime;
    private long EndTime;
    private Report _RawReport = null;
    public int ReportId = 0;
    private Report _Report = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set DisplayView
        setContentView(R.layout.activity_event);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // get control
        btnBack = findViewById(R.id.btnBack);
        // init control
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        BeginTime = 0;
        EndTime = 0;
        try {
            // ReportId arrives as a string; a missing or non-numeric value lands in the catch and
            // closes the page.
            ReportId = Integer.parseInt(getIntent().getExtras().getString("ReportId"));
            String filter = getIntent().getExtras().getString("Filter");
            if (!StringUtil.IsNullOrEmpty(filter)) {
                // Filter is "begin,end", so "1000,2000" gives BeginTime 1000 and EndTime 2000.
                // Extra parts are ignored, a single value leaves both at 0, and a non-numeric part
                // closes the page.
                String[] split = filter.split(",");
                if (split.length >= 2) {
                    BeginTime = Long.parseLong(split[0]);
                    EndTime = Long.parseLong(split[1]);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }
        // next
        InitData();
    }

    protected void InitData() {
        try {
            AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_042));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        _RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);
                        if (_RawReport != null) {
                            // Falls back to the full report range only when no filter was supplied
                            // or it was "0,0".
                            if (BeginTime == 0 && EndTime == 0) {
                                BeginTime = _RawReport.BeginTime;
                                EndTime = _RawReport.EndTime;
                            }
                        }
                        AppBase.CloseProgressDialog();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HandleData();
                            }
                        });
                    } catch (Exception e) {
                        AppBase.CloseProgressDialog();
                        LogUtil.e(TAG, e.toString());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppBase.ShowDialog(EventActivity.this, AppBase.GetString(R.string.l_044));
                                finish();
                            }
                        });
                    }
                }
            }).start();
        } catch (Exception e) {
            finish();
        }
    }

    protected void HandleData() {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        // A missing report gives a null _Report, which the UI step below treats as
                        // having no data.
                        _Report = _RawReport != null ? _RawReport.Filter(BeginTime, EndTime) : null;
                        if (_Report != null) {
                            _Report.Generate();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Only a report with at least one data row gets its marks
                                    // listed; otherwise a message is shown and the page closes.
                                    // The finally block closes the progress dialog in either case.
                                    if (_Report != null && _Report.DataList != null && _Report.DataList.size() != 0) {
                                        List<LoggingData> mList = _Report.GetMarks();
                                        LoadMarkList(mList);
                                    } else {
                                        AppBase.ShowDialog(EventActivity.this, AppBase.GetString(R.string.l_043));
                                        finish();
                                    }
                                } catch (Exception e) {
                                } finally {
                                    AppBase.CloseProgressDialog();
                                }
                            }
                        });
                    } catch (Exception e) {
                        // A failure while filtering or generating closes the dialog and is only
                        // logged, so the page stays open with no list.
                        AppBase.CloseProgressDialog();
                        LogUtil.e(TAG, e.toString());
                    }
                }
            }).start();
        } catch (Exception e) {
            AppBase.ShowDialog(this, AppBase.GetString(R.string.l_044));
            finish();
        }
    }

    public void LoadMarkList(List<LoggingData> rows) {
        // The adapter is built once; later calls with new rows are ignored.
        if (_ListView_EventListAdapter == null) {
            _ListView_EventListAdapter = new ListView_EventListAdapter(this, rows);
            setListAdapter(_ListView_EventListAdapter);
        }
    }

    /**
     * Empty handler: viewing an item does nothing.
     */
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack() {
        @Override
        public void OnView(LoggingData item) {
        }
    };

    public interface ListViewCallBack {
        public void OnView(LoggingData item);
    }
}
