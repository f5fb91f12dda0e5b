/*
 * Lets the user pick a Bluetooth device found by discovery, connect to it as a printer and print
 * one stored report. onCreate reads ReportId and an optional "begin,end" Filter from the intent,
 * installs the list adapter and starts Scan. searchDevices, registered between onResume and
 * onStop, feeds found devices into that adapter. Tapping a row reaches _ListViewCallBack, which
 * opens a BluetoothPort connection that reports to mHandler, and only a SUCCESS message leads to
 * PrintReport. PrintReport loads and filters the report on a worker thread, then sends the header,
 * summary, one row per reading and an end marker to _Printer.
 */
package com.dralaro.btlogger.app_pages;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.print.sdk.PrinterConstants;
import com.android.print.sdk.PrinterInstance;
import com.android.print.sdk.bluetooth.BluetoothPort;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Printer;
import com.dralaro.btlogger.app_code.Model.Report;

import java.util.Date;

public class BlePrintActivity extends ListActivity {

    /**
     * Implemented by _ListViewCallBack and handed to the list adapter in onCreate; OnView receives
     * the Printer of the chosen row and ignores a null one.
     */
    public interface ListViewCallBack {
        void OnView(Printer printer);
    }

    private ImageView btnBack;
    private ImageView btnRefresh;
    public final String TAG = "BlePrintActivity";
    /**
     * Assigned lazily in Scan; PrintReport later uses it without a null check, so Scan must have
     * run first, as onCreate arranges.
     */
    private BluetoothAdapter _bluetoothAdapter = null;

    /**
     * The full report loaded by ReportId; _Report below holds its Filter result for the
     * BeginTime..EndTime window, and only _Report is printed.
     */
    private Report _RawReport = null;
    public int ReportId = 0;
    private Report _Report = null;
    /**
     * BeginTime and EndTime both 0 means no usable Filter extra was given; PrintReport then copies
     * the report's own bounds into them before filtering.
     */
    private long BeginTime = 0;
    private long EndTime = 0;

    /**
     * Live printer connection returned by btConnnect; each tap closes the previous one before
     * replacing it, and onDestroy closes the last.
     */
    private PrinterInstance _Printer;

    /**
     * ACTION_FOUND adds the device. The discovery-finished action redraws the list so devices
     * skipped by the redraw throttle still show. The MAC is upper-cased before it reaches the adapter.
     */
    private final BroadcastReceiver searchDevices = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Printer printer = new Printer();
                printer.setName(device.getName());
                printer.setMac(device.getAddress().toUpperCase());
                if(device.getBondState() == BluetoothDevice.BOND_BONDED)
                    printer.setBindStatus(true);
                else
                    printer.setBindStatus(false);
                _ListView_blePrintAdapter.AddOrUpdate(printer);
                RefreshUI();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                _ListView_blePrintAdapter.notifyDataSetChanged();
            }
        }
    };

    private ListView_BlePrintListAdapter _ListView_blePrintAdapter;
    public Date RefreshTime = new Date(); //本地界面刷新时间
    /**
     * Set before a redraw is posted and cleared once it runs, so found events arriving in between
     * return from RefreshUI without posting a second one.
     */
    public boolean IsRefreshing = false; //本地是否正在刷新界面
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack() {
        @Override
        public void OnView(Printer printer) {
            if(printer == null){
                return;
            }
            // The dialog stays up until mHandler receives the connection result, and the handler
            // closes it as its first step.
            AppBase.ShowProgressDialog(BlePrintActivity.this, AppBase.GetString(R.string.l_273));
            //点击连接Ble
            if (_Printer != null) {
                // Closing the earlier connection before reassigning _Printer keeps one printer
                // link open; otherwise the old instance would be dropped while still connected.
                _Printer.closeConnection();
            }
            BluetoothPort bp = new BluetoothPort();
            // The outcome reaches mHandler as a PrinterConstants.Connect code; printing starts
            // only from its SUCCESS case, not from this return value.
            _Printer = bp.btConnnect(BlePrintActivity.this, printer.getMac(), _bluetoothAdapter, mHandler);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble_print);
        //隐藏软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //返回
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //扫描刷新
        btnRefresh = (ImageView) findViewById(R.id.btnRefresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Scan();
            }
        });

        try {
            //获取外部参数
            ReportId = Integer.parseInt(getIntent().getExtras().getString("ReportId"));
            String filterStr = getIntent().getExtras().getString("Filter");
            if(!StringUtil.IsNullOrEmpty(filterStr)) {
                // Filter is "begin,end" in the units Report.Filter takes; for example "100,200"
                // sets BeginTime 100 and EndTime 200, while a single value leaves both at 0,
                // meaning the whole report.
                String[] arrFilter = filterStr.split(",");
                if (arrFilter.length >= 2) {
                    BeginTime = Long.parseLong(arrFilter[0]);
                    EndTime = Long.parseLong(arrFilter[1]);
                }
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, ex.toString());
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            // Returning keeps onCreate from building the adapter and starting discovery on a page
            // that is closing.
            return;
        }

        // The adapter must exist before Scan, which clears it.
        if (_ListView_blePrintAdapter == null) {
            _ListView_blePrintAdapter = new ListView_BlePrintListAdapter(this, _ListViewCallBack);
            setListAdapter(_ListView_blePrintAdapter);
        }
        AppBase.BluetoothPermissionRequest(this);
        Scan();
    }

    /**
     * Restarts discovery from scratch: a running discovery is cancelled and the list emptied, so
     * only devices reported by the new run reappear through searchDevices.
     */
    private void Scan(){
        if (_bluetoothAdapter == null) {
            _bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (_bluetoothAdapter.isDiscovering()) {
            _bluetoothAdapter.cancelDiscovery();
        }
        _ListView_blePrintAdapter.Clear();
        _bluetoothAdapter.startDiscovery();
    }

    /**
     * Throttles list redraws to at most one per second. A found event within 1000 ms of the last
     * redraw is dropped, not queued. For example, with a redraw at 0 ms, events at 200 ms and 700
     * ms are skipped and an event at 1300 ms redraws. Devices from skipped events show only when a
     * later event redraws or discovery finishes. RefreshTime starts at construction, so events in
     * the first second are skipped too.
     */
    private void RefreshUI(){
        try{
            if (!IsRefreshing) {
                if (_ListView_blePrintAdapter != null) {
                    Date now = new Date();
                    long lastTime = now.getTime() - RefreshTime.getTime();
                    IsRefreshing = true;
                    if (lastTime > 1000) { //每秒刷新一次
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (this) {
                                    try{
                                        _ListView_blePrintAdapter.notifyDataSetChanged(); //刷新界面
                                    }catch (Exception ex){}
                                    IsRefreshing = false;
                                }
                            }
                        });
                        // RefreshTime marks when the redraw was posted, not when it ran, so the
                        // one-second window counts from the post.
                        RefreshTime = now;
                    } else {
                        IsRefreshing = false;
                    }
                }
            }
        } catch (Exception ex) {
            // Clearing the flag here keeps an exception from leaving IsRefreshing stuck true,
            // which would block every later redraw.
            IsRefreshing = false;
        }
    }

    // Connection result messages from BluetoothPort
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The dialog opened in OnView closes on every message, including codes that none of
            // the cases below handle.
            AppBase.CloseProgressDialog();
            switch (msg.what) {
                case PrinterConstants.Connect.SUCCESS:
                    PrintReport();
                    break;
                case PrinterConstants.Connect.FAILED:
                    AppBase.ShowTips(AppBase.GetString(R.string.l_029));
                    break;
                case PrinterConstants.Connect.CLOSED:
                    AppBase.ShowTips(AppBase.GetString(R.string.l_030));
                    break;
                // NODEVICE shows the same text as FAILED.
                case PrinterConstants.Connect.NODEVICE:
                    AppBase.ShowTips(AppBase.GetString(R.string.l_029));
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    protected void PrintReport() {
        if (_Printer == null) {
            return;
        }

        // Discovery is a heavy radio operation that Android advises stopping during connections,
        // so it is cancelled before data goes to the printer.
        if (_bluetoothAdapter.isDiscovering()) {
            _bluetoothAdapter.cancelDiscovery();
        }

        // Closed by the final step of the worker thread below, after printing ends or the catch
        // reports an error.
        AppBase.ShowProgressDialog(this, AppBase.GetString(R.string.l_319));
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The report lookup and all printer writes run on this worker thread, keeping
                    // them off the UI thread.
                    _RawReport = AppBase.getReportHelperInstance().GetReport(ReportId);
                    if (_RawReport!= null) {
                        // With no Filter extra, the report's own begin and end times become the
                        // window, so Filter spans the whole report.
                        if (BeginTime ==0&&EndTime ==0) {
                            BeginTime = _RawReport.BeginTime;
                            EndTime = _RawReport.EndTime;
                        }
                        _Report = _RawReport.Filter(BeginTime, EndTime);
                    }
                    // A missing report, or a window with no readings, shows a toast and closes the
                    // page instead of printing.
                    if (_Report == null || _Report.DataList == null || _Report.DataList.size() == 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(BlePrintActivity.this, getString(R.string.l_043), Toast.LENGTH_SHORT).show();
                            }
                        });
                        finish();
                        return;
                    }
                    Report report = _Report;
                    // Any unit other than TemperatureUnitType.F keeps the Celsius sign.
                    String tempUnitName = "℃";
                    if (report.TemperatureUnitTypeID == TemperatureUnitType.F) {
                        tempUnitName = "℉";
                    }
                    //打印数据
                    _Printer.init();
                    _Printer.printText(AppBase.GetString(R.string.l_221) + ": "  +
                            AppBase.GetDeviceType(report.DeviceTypeID)+ "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_186) + " " +
                            report.Version.toString() + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_184) + " " +
                            report.DeviceID + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_134) + " " +
                            (report.StartDelay / 60) + " " + AppBase.GetString(R.string.l_092) + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_131) + " " +
                            report.LoggingInterval + " " + AppBase.GetString(R.string.l_093) + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_145) + ": " +
                            report.Description + "\n");
                    //日期格式
                    String dateTimePattern;
                    // The pattern is only descriptive text for the printed legend and formats no
                    // dates: en-US uses day-first when AppConfig.DateTimeFormat is 1 and
                    // month-first otherwise, and every other language uses year-first.
                    if (AppBase.AppLanguage.equals("en-US")) {
                        // DD/MM/YY = 1 or MM/DD/YY
                        dateTimePattern = (AppConfig.DateTimeFormat == 1 ? "DD/MM/YY HH:MM:SS" : "MM/DD/YY HH:MM:SS");
                    } else {
                        dateTimePattern = "YY/MM/DD HH:MM:SS";
                    }
                    String[] tipsFormat = {AppBase.GetString(R.string.l_214) + "\n",
                            AppBase.GetShowTimeZone(AppBase.GetAppTimeZone()),
                            dateTimePattern};
                    // l_214 acts as the format string; its placeholders receive the time-zone
                    // label first and the pattern text second.
                    _Printer.printText(String.format(tipsFormat[0], tipsFormat[1], tipsFormat[2]));
                    _Printer.printText("\n");
                    _Printer.printText(AppBase.GetString(R.string.l_222) + "\n");
                    _Printer.printText("----------\n");
                    _Printer.printText(AppBase.GetString(R.string.l_179) + " " +
                            AppBase.GetShowDateTime(report.BeginTime) + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_180) + " " +
                            AppBase.GetShowDateTime(report.EndTime) + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_182) + " " +
                            report.TotalCount + "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_181) + " " +
                            AppBase.GetTimeSpanString((int) report.TotalTime) + "\n");
                    // StartMode 0, 1 and 2 map to labels, and any other value prints as "--"; the
                    // record-status block below follows the same rule.
                    String strStartMode = "--";
                    if (report.StartMode == 0) {
                        strStartMode = AppBase.GetString(R.string.l_095);
                    } else if (report.StartMode == 1) {
                        strStartMode = AppBase.GetString(R.string.l_094);
                    } else if (report.StartMode == 2) {
                        strStartMode = AppBase.GetString(R.string.l_249);
                    }
                    _Printer.printText(AppBase.GetString(R.string.l_035) + " " +
                            strStartMode + "\n");
                    String strRecordStatus = "--";
                    if (report.RecordStatus == DeviceRecordType.Initialize) {
                        strRecordStatus = AppBase.GetString(R.string.l_096);
                    } else if (report.RecordStatus == DeviceRecordType.Stop) {
                        strRecordStatus = AppBase.GetString(R.string.l_097);
                    } else if (report.RecordStatus == DeviceRecordType.Stop_USB) {
                        strRecordStatus = AppBase.GetString(R.string.l_098);
                    } else if (report.RecordStatus == DeviceRecordType.Stop_StorageFull) {
                        strRecordStatus = AppBase.GetString(R.string.l_099);
                    } else if (report.RecordStatus == DeviceRecordType.Stop_App) {
                        strRecordStatus = AppBase.GetString(R.string.l_100);
                    } else if (report.RecordStatus == DeviceRecordType.Recording) {
                        strRecordStatus = AppBase.GetString(R.string.l_101);
                    } else if (report.RecordStatus == DeviceRecordType.Delay) {
                        strRecordStatus = AppBase.GetString(R.string.l_072);
                    }
                    _Printer.printText(AppBase.GetString(R.string.l_192) + " " +
                            strRecordStatus + "\n");
                    // A humidity at or below -1000.0 prints as "--", so an H_Max of -1000.0 ends
                    // the line with "--%RH(Humidity)"; the temperature part uses the first element
                    // GetShowTemperature returns.
                    _Printer.printText(AppBase.GetString(R.string.l_176) + " " +
                            AppBase.GetShowTemperature(report.T_Max, report.TemperatureUnitTypeID)[0] + tempUnitName +
                            "(Temp)/" + (report.H_Max > -1000.0 ? report.H_Max + "" : "--") + "%RH(Humidity)" +
                            "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_175) + " " +
                            AppBase.GetShowTemperature(report.T_Min, report.TemperatureUnitTypeID)[0] +tempUnitName +
                            "(Temp)/" + (report.H_Min > -1000.0 ? report.H_Min + "" : "--") + "%RH(Humidity)" +
                            "\n");
                    _Printer.printText(AppBase.GetString(R.string.l_177) + " " +
                            AppBase.GetShowTemperature(report.T_Average, report.TemperatureUnitTypeID)[0] +tempUnitName +
                            "(Temp)/" + (report.H_Average > -1000.0 ? report.H_Average + "" : "--") + "%RH(Humidity)" +
                            "\n");
                    // This MKT line has no newline of its own; the "\n\n" after it ends the line
                    // and adds a blank one.
                    _Printer.printText(AppBase.GetString(R.string.l_178) + " " +
                            AppBase.GetShowTemperature(report.MKT, report.TemperatureUnitTypeID)[0] + tempUnitName);
                    _Printer.printText("\n\n");
                    _Printer.printText(AppBase.GetString(R.string.l_323) + "\n");
                    _Printer.printText("----------\n");
                    _Printer.printText(AppBase.GetString(R.string.l_168) + "          " +
                            AppBase.GetString(R.string.l_045) + "(" + AppBase.GetTemperatureUnit(report.TemperatureUnitTypeID) + ") " +
                            AppBase.GetString(R.string.l_087) + "(%RH)" +
                            "\n");
                    // Each row splits the shown time at spaces and rejoins the first two parts, so
                    // a value with a third part loses it, and a value with no space throws into
                    // the catch after the earlier rows were already sent.
                    for (LoggingData data : report.DataList) {
                        _Printer.printText("" + AppBase.GetShowDateTime(data.getCreateTime()).split(" ")[0] + " " +
                                AppBase.GetShowDateTime(data.getCreateTime()).split(" ")[1] + "  " +
                                AppBase.GetShowTemperature(data.getTemperature(), report.TemperatureUnitTypeID)[0] + " " +
                                (data.getHumidity() > -1000.0 ? AppBase.GetShowHumidity(data.getHumidity())[0] + "" : "--")
                                + "\n");
                    }
                    _Printer.printText("\n");
                    _Printer.printText("************* END *************\n");
                    _Printer.printText("\n\n");
                    _Printer.setPrinter(PrinterConstants.Command.PRINT_AND_WAKE_PAPER_BY_LINE, 2);
                } catch (Exception ex) {
                    LogUtil.e(TAG, ex.toString());
                    final String error = ex.toString();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(BlePrintActivity.this, error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
                BlePrintActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppBase.CloseProgressDialog(); //加载完成，关闭Loading
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered here and unregistered in onStop, so found events reach the list only while
        // the page is in the foreground.
        this.registerReceiver(searchDevices, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (_bluetoothAdapter != null && _bluetoothAdapter.isDiscovering())
            _bluetoothAdapter.cancelDiscovery();
        this.unregisterReceiver(searchDevices);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            if (_bluetoothAdapter != null && _bluetoothAdapter.isDiscovering()) {
                _bluetoothAdapter.cancelDiscovery();
            }
            if(_Printer != null) {
                _Printer.closeConnection();
            }
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as after onStop has run; the empty catch absorbs it.
            this.unregisterReceiver(searchDevices);
        } catch (Exception ex) {}
    }

}
