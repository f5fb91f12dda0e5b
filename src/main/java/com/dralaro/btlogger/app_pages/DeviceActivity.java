/*
 * Drives the screen for one Bluetooth logger, from finding it to a stored report. onCreate sends
 * NFC IDs to DeviceNfcActivity and takes the logger from the broadcast list if it is already
 * there; ScanTick keeps scanning, and onScanning updates _Device and RefreshUI. Start connects
 * through bleGattCallback, InitDataManager and Unlock. dataCallback then follows the reply chain
 * onNotify, onUnlock, onSetConfig, onRequestDataInfo, onGetAlarm, the optional onGetMark, and
 * onData; each reply sends the next request until Save and SaveData build and store the Report.
 * IsRunning marks a session under way, a non-null _DataManager marks an open session, and
 * SetOpControl shows the rows that state allows.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleScanCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.data.BleScanState;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.scan.BleScanRuleConfig;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_widgets.Loading.TextRoundProgress;

import java.util.Date;
import java.util.List;

/**
 * Screen for one Bluetooth logger, the BLE twin of DeviceNfcActivity. It is opened with "ID"
 * and/or "Mac": it finds the logger in the broadcast list or by scanning, shows its broadcast
 * values, connects and unlocks it, reads the log into a stored Report, and starts the logger's
 * operations (start/stop, mark, clear, flight mode, access key, config screen, firmware update).
 * An NFC logger (7-byte tag UID) is handed over to DeviceNfcActivity.
 */
public class DeviceActivity extends AppCompatActivity {
    private final String TAG = "DeviceActivity";

    /**
     * Length of one scan, and how long a logger that was not yet seen is looked for.
     */
    private static final long SCAN_TIME_OUT = 30000;

    private ImageView btnBack;
    private TextView txtActivityTitle;
    private Button btnStart;
    private TextRoundProgress txtProgress;
    private LinearLayout layoutScan;
    private TextView txtDeviceMac;
    private TextView txtDeviceID;
    private TextView txtUpdateTime;
    private TextView txtHardware;
    private TextView txtTemperature;
    private LinearLayout layoutTemperature1;
    private TextView txtTemperature1;
    private TextView txtHumidity;

    private TextView labBattery;
    private ImageView imgBattery;
    private TextView txtVoltage;
    private TextView txtRssi;
    private TextView txtLoggerStatus;

    private ImageView imageTempAlarm;
    private ImageView imageRhAlarm;
    private ImageView imageTemp1Alarm;

    private LinearLayout layout3;
    private LinearLayout layoutAccessKey;
    private ImageView imageAccessKey;
    private LinearLayout layoutClear;
    private LinearLayout layoutFligthMode;
    private Switch switchFlight;
    private LinearLayout layoutDFU;

    private LinearLayout linearLayoutBottom;
    private LinearLayout linearLayoutOp;
    private LinearLayout linearLayoutUnlock;

    private LinearLayout btnInfo;
    private LinearLayout btnConfig;
    private LinearLayout btnStop;
    private LinearLayout btnMark;
    private ImageView btnStop_i;
    private TextView txtStop;

    /**
     * From the "ID" and "Mac" extras. A logger found by ID sets InMac to its address.
     */
    public String InID = null;
    public String InMac = null;

    /**
     * Stops Scan from starting a second tick chain; StopScan clears it.
     */
    public boolean IsScanning = false;
    /**
     * SystemClock.uptimeMillis at Scan. A wall-clock change does not move it, so the SCAN_TIME_OUT
     * check in ScanTick still holds.
     */
    private long ScanBeginTime = 0;
    /**
     * Latest broadcast of the wanted logger, null until found. Every button registered through
     * OnClick with check set refuses to act while it is null.
     */
    public BroadcastDevice _Device = null;
    /**
     * Connected device for the session. It is set by onConnectSuccess or from
     * AppBase.GetBleDevice, and cleared on any disconnect, by CloseSession and by codes 3 and 4 in
     * onActivityResult.
     */
    public BleDevice _BleDevice = null;
    /**
     * Unlock password, taken from DeviceInfoCache and replaced by the prompt or the access-key
     * screen; onCreate turns a null cached value into an empty one.
     */
    public String Password = "";
    /**
     * Non-null once InitDataManager has set it up. HasSession, SetOpControl and RefreshUI treat
     * that as an open session, even after Stop has cleared IsRunning.
     */
    public DataManagerBase _DataManager = null;

    public DeviceInfoCache _Cache = null;
    /**
     * Report read or continued on this screen. Save appends to it, Start reads its EndTime, and
     * onStart and onClearFlash drop it so the next read begins a new one.
     */
    public Report _Report = null;

    /**
     * Last known record state. ShowRecordStatus never overwrites it with Unknown; codes 3 and 4 in
     * onActivityResult reset it.
     */
    public DeviceRecordType RecordStatus = DeviceRecordType.Unknown;

    /**
     * True from Start until Stop: a connect, unlock or read is under way. IsReading tells whether
     * the session goes on to read the log after the unlock.
     */
    public boolean IsRunning = false;
    public boolean IsReading = false;

    /**
     * End time of the report last saved, or 0 after a new recording has been started. A read asks
     * the logger for the records after it.
     */
    public long LastDataUpdateTime = 0;

    /**
     * Access level: the logger's broadcast lock level, or the one chosen on the access-key screen;
     * -1 when unknown.
     */
    public int PasswordLevel = -1;

    /**
     * Which SetOpControl row is shown; 0 until the logger is found.
     */
    private int OpType = 0;

    /**
     * Main-thread handler that carries the ScanTick chain; removeCallbacks on it is what ends the
     * chain.
     */
    private final Handler _Handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);

        // Each cast must match the view type in activity_device, or onCreate throws
        // ClassCastException before any listener is set.
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);
        btnStart = (Button) findViewById(R.id.btnStart);
        txtProgress = (TextRoundProgress) findViewById(R.id.txtProgress);
        layoutScan = (LinearLayout) findViewById(R.id.layoutScan);
        txtDeviceMac = (TextView) findViewById(R.id.txtDeviceMac);
        txtDeviceID = (TextView) findViewById(R.id.txtDeviceID);
        txtUpdateTime = (TextView) findViewById(R.id.txtUpdateTime);
        txtHardware = (TextView) findViewById(R.id.txtHardware);
        txtTemperature = (TextView) findViewById(R.id.txtTemperature);
        layoutTemperature1 = (LinearLayout) findViewById(R.id.layoutTemperature1);
        txtTemperature1 = (TextView) findViewById(R.id.txtTemperature1);
        txtHumidity = (TextView) findViewById(R.id.txtHumidity);
        labBattery = (TextView) findViewById(R.id.labBattery);
        imgBattery = (ImageView) findViewById(R.id.imgBattery);
        txtVoltage = (TextView) findViewById(R.id.txtVoltage);
        txtRssi = (TextView) findViewById(R.id.txtRssi);
        txtLoggerStatus = (TextView) findViewById(R.id.txtLoggerStatus);
        imageTempAlarm = (ImageView) findViewById(R.id.imageTempAlarm);
        imageRhAlarm = (ImageView) findViewById(R.id.imageRhAlarm);
        imageTemp1Alarm = (ImageView) findViewById(R.id.imageTemp1Alarm);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layoutAccessKey = (LinearLayout) findViewById(R.id.layoutAccessKey);
        imageAccessKey = (ImageView) findViewById(R.id.imageAccessKey);
        layoutClear = (LinearLayout) findViewById(R.id.layoutClear);
        layoutFligthMode = (LinearLayout) findViewById(R.id.layoutFligthMode);
        switchFlight = (Switch) findViewById(R.id.switchFlight);
        layoutDFU = (LinearLayout) findViewById(R.id.layoutDFU);
        linearLayoutBottom = (LinearLayout) findViewById(R.id.linearLayoutBottom);
        linearLayoutOp = (LinearLayout) findViewById(R.id.linearLayoutOp);
        linearLayoutUnlock = (LinearLayout) findViewById(R.id.linearLayoutUnlock);
        btnInfo = (LinearLayout) findViewById(R.id.btnInfo);
        btnConfig = (LinearLayout) findViewById(R.id.btnConfig);
        btnStop = (LinearLayout) findViewById(R.id.btnStop);
        btnMark = (LinearLayout) findViewById(R.id.btnMark);
        btnStop_i = (ImageView) findViewById(R.id.btnStop_i);
        txtStop = (TextView) findViewById(R.id.txtStop);

        // Back is refused while a session runs. The button is disabled before goBack, so a second
        // tap cannot open the registered list twice.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    return;
                }
                btnBack.setEnabled(false);
                goBack();
            }
        });

        // Idle look: the start button with its label and no progress ring. Start and Stop swap
        // these two views.
        btnStart.setText(R.string.l_346);
        txtProgress.setVisibility(View.GONE);

        // Every button below locks itself for 2000 ms, so a double tap cannot start two sessions.
        OnClick(btnStart, false, new Runnable() {
            // Before the logger is found the tap starts the search (Scan ignores it if one is
            // running); afterwards it runs a full session that reads the log. check is false, so
            // this button works before _Device is known.
            public void run() {
                if (_Device == null)
                    Scan();
                else
                    Start(true);
            }
        });
        // Unlock only: Start(false) ends the session after onUnlock without reading, but keeps the
        // connection, so the operation row becomes usable.
        OnClick(linearLayoutUnlock, true, new Runnable() {
            public void run() {
                Start(false);
            }
        });
        // Passes the current password and level as strings. The chosen values come back in
        // onActivityResult under request code 2.
        OnClick(layoutAccessKey, true, new Runnable() {
            public void run() {
                Intent intent = new Intent(DeviceActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password", Password);
                bundle.putString("Level", PasswordLevel + "");
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);
            }
        });
        // Needs no session: it opens the report read or continued on this screen, or shows a tip
        // when there is none.
        OnClick(btnInfo, false, new Runnable() {
            public void run() {
                if (_Report != null)
                    OpenReport();
                else
                    AppBase.ShowTips(AppBase.GetString(R.string.l_043));
            }
        });
        OnClick(btnConfig, true, new Runnable() {
            public void run() {
                OpenConfig();
            }
        });
        // HasSession either lets the tap act or starts an unlock, so a tap on a closed session
        // only connects and the user taps again.
        OnClick(btnStop, true, new Runnable() {
            public void run() {
                SetStartStatus();
            }
        });
        OnClick(btnMark, true, new Runnable() {
            public void run() {
                if (HasSession())
                    _DataManager.SetMark();
            }
        });
        // Clearing asks for confirmation. _DataManager is checked again inside the dialog because
        // the session can close while the dialog is open.
        OnClick(layoutClear, true, new Runnable() {
            public void run() {
                if (!HasSession())
                    return;
                new AlertDialog.Builder(DeviceActivity.this).setTitle(R.string.l_243)
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (_DataManager != null)
                                    _DataManager.ClearFlash();
                            }
                        }).setNegativeButton(R.string.l_050, null).show();
            }
        });
        // Shared by the flight-mode row; onFligthMode sets the switch from the logger's answer.
        Runnable flightMode = new Runnable() {
            public void run() {
                // The row takes the tap; the switch only shows the result, checked once the
                // logger confirms.
                switchFlight.setChecked(false);
                if (HasSession())
                    _DataManager.SetFligthMode();
            }
        };
        OnClick(layoutFligthMode, true, flightMode);
        // Shown only for BT04B, BT05 and BT05B while AppConfig.IsOpenDFU is set. check is true, so
        // _Device is non-null here. The result returns under request code 4, which drops the
        // session.
        OnClick(layoutDFU, true, new Runnable() {
            public void run() {
                Intent intent = new Intent(DeviceActivity.this, DFUActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Mac", _Device.getMac());
                bundle.putString("DeviceType", _Device.getDeviceType().name());
                bundle.putString("Password", Password == null ? "" : Password);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4);
            }
        });

        // getExtras() returns null when the intent carries no extras. The exception is swallowed,
        // both inputs stay null, and the check below turns that into a request error.
        try {
            InID = this.getIntent().getExtras().getString("ID");
            InMac = this.getIntent().getExtras().getString("Mac");
        } catch (Exception ex) {
        }
        // Blank inputs become null. The MAC is upper-cased, so the regex checks below can require
        // capital hex digits.
        InID = StringUtil.IsNullOrEmpty(InID) ? null : InID.trim();
        InMac = StringUtil.IsNullOrEmpty(InMac) ? null : InMac.trim().toUpperCase();

        if (InID == null && InMac == null) {
            AppBase.ShowTips("Request error");
            goBack();
            return;
        }

        // An NFC logger's ID is its 7-byte tag UID (14 hex characters): DeviceNfcActivity reads
        // it, with the UID written as a MAC.
        String nfcMac = null;
        // A MAC with seven pairs is taken as a tag UID as it stands. An ID alone of 14 hex digits
        // is reformatted: the regex puts a colon after every pair that is not at the end, so
        // 04A1B2C3D4E5F6 becomes 04:A1:B2:C3:D4:E5:F6. InID is non-null in that branch because the
        // case where both are null returned above.
        if (InMac != null && InMac.matches("([A-F0-9]{2}:){6}([A-F0-9]{2})"))
            nfcMac = InMac;
        else if (InMac == null && InID.matches("[0-9A-Fa-f]{14}"))
            nfcMac = InID.toUpperCase().replaceAll("(..)(?!$)", "$1:");
        // finish follows startActivity, so Back from the NFC screen does not return here, and the
        // return skips all BLE setup.
        if (nfcMac != null) {
            Intent intent = new Intent(this, DeviceNfcActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("Mac", nfcMac);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
            return;
        }

        // Any other MAC must have exactly six pairs. Seven pairs were handed off above, so this
        // rejects inputs such as AA:BB:CC.
        if (InMac != null && !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(getString(R.string.l_010));
            goBack();
            return;
        }

        // Provisional title; RefreshUI replaces it with the logger's name, or a default text, once
        // _Device is known.
        txtActivityTitle.setText(InMac != null ? InMac : InID);

        // A logger already heard by the registered-device list is shown at once.
        try {
            // Only the first match is taken. A match found by ID sets InMac, so the cache below
            // and every later IsWanted check go by address. If the shared list throws, the error
            // is ignored and finding the logger is left to the scan.
            for (BroadcastDevice device : AppBase.AppBroadcastDeviceList) {
                if (IsWanted(device)) {
                    _Device = device;
                    InMac = device.getMac();
                    break;
                }
            }
        } catch (Exception ex) {
        }

        // The cache is keyed by address. With only an ID and no broadcast match it stays null
        // until RefreshUI creates it after the scan finds the logger.
        if (InMac != null) {
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();
            Password = _Cache.getPassword();
        }
        if (Password == null)
            Password = "";

        // SetOpControl(0) hides the rows. RefreshUI(true) then calls ResetOpControl when _Device
        // is already known, because OpType is 0.
        SetOpControl(0);
        RefreshUI(true);

        // Scanning itself begins in onResume, which follows onCreate.
        AppBase.BluetoothPermissionRequest(this);
    }

    /**
     * Click handler with the 2000 ms lock. With check set it refuses to act while no logger is
     * known or a session runs.
     */
    private void OnClick(final View view, final boolean check, final Runnable action) {
        // The lock is applied before the checks, so a refused tap also disables the view for 2000
        // ms. postDelayed on a view runs on the main thread.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 2000);

                if (check && _Device == null) {
                    AppBase.ShowTips(getString(R.string.l_058));
                    return;
                }
                if (check && IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    return;
                }
                action.run();
            }
        });
    }

    /**
     * The address takes priority: once InMac is set the ID is ignored, so a logger first found by
     * ID is followed by address from then on. A device with no MAC never matches.
     */
    private boolean IsWanted(BroadcastDevice device) {
        if (device == null || device.getMac() == null)
            return false;
        if (InMac != null)
            return InMac.equalsIgnoreCase(device.getMac());
        return InID != null && InID.equalsIgnoreCase(device.getID());
    }

    /**
     * True when the logger is connected and unlocked; otherwise it connects and unlocks again, and
     * the user taps once more.
     */
    private boolean HasSession() {
        // Start(false) does nothing while no logger is known or a session runs, so repeated taps
        // cannot stack sessions.
        if (_DataManager == null) {
            Start(false);
            return false;
        }
        return true;
    }

    /**
     * Models that show a battery percentage, unlock without the Notify step and need a password
     * entered before unlocking.
     */
    private static boolean IsBT04Family(DeviceType type) {
        return type == DeviceType.BT04 || type == DeviceType.BT04B || type == DeviceType.BT05 || type == DeviceType.BT05B;
    }

    /**
     * TempU06 variants: the only models with the mark and flight-mode rows and with marks read
     * after the alarms.
     */
    private static boolean IsTempU06(DeviceType type) {
        return type == DeviceType.TempU06L60 || type == DeviceType.TempU06L80 || type == DeviceType.TempU06L100 || type == DeviceType.TempU06L200;
    }

    /**
     * States from which SetStartStatus starts the logger. Delay and Recording count as running
     * instead, and any other state gets a dialog.
     */
    private static boolean IsStopped(DeviceRecordType status) {
        return status == DeviceRecordType.Initialize || status == DeviceRecordType.Stop || status == DeviceRecordType.Stop_USB
                || status == DeviceRecordType.Stop_StorageFull || status == DeviceRecordType.Stop_App;
    }

    /**
     * The model's DataManager, or null for a model this screen cannot read (TempU02B, BT10).
     */
    private static DataManagerBase CreateDataManager(DeviceType type) {
        // Makes a fresh manager on every call. Start and ResetOpControl call it only to test
        // support and drop the result; InitDataManager keeps the one it makes.
        switch (type) {
            case BT03: return new com.obvania.devices.bt03.DataManager();
            case BT04: return new com.obvania.devices.bt04.DataManager();
            case BT04B: return new com.obvania.devices.bt04b.DataManager();
            case BT05: return new com.obvania.devices.bt05.DataManager();
            case BT05B: return new com.obvania.devices.bt05b.DataManager();
            case BT06: return new com.obvania.devices.bt06.DataManager();
            case BT07: return new com.obvania.devices.bt07.DataManager();
            case MTD801: return new com.obvania.devices.mtd801.DataManager();
            case TempU06L60: return new com.obvania.devices.u06L60.DataManager();
            case TempU06L80: return new com.obvania.devices.u06L80.DataManager();
            case TempU06L100: return new com.obvania.devices.u06L100.DataManager();
            case TempU06L200: return new com.obvania.devices.u06L200.DataManager();
            default: return null;
        }
    }

    /**
     * TempU02B has a config screen but no DataManager, so it opens config without ever getting a
     * session here. A null result makes OpenConfig refuse with a tip.
     */
    private static Class<?> GetConfigActivity(DeviceType type) {
        switch (type) {
            case BT03: return BT03ConfigActivity.class;
            case BT04: return BT04ConfigActivity.class;
            case BT04B: return BT04bConfigActivity.class;
            case BT05: return BT05ConfigActivity.class;
            case BT05B: return BT05bConfigActivity.class;
            case BT06: return BT06ConfigActivity.class;
            case BT07: return BT07ConfigActivity.class;
            case MTD801: return MTD801ConfigActivity.class;
            case TempU02B: return TempU02bConfigActivity.class;
            case TempU06L60: return TempU06L60ConfigActivity.class;
            case TempU06L80: return TempU06L80ConfigActivity.class;
            case TempU06L100: return TempU06L100ConfigActivity.class;
            case TempU06L200: return TempU06L200ConfigActivity.class;
            default: return null;
        }
    }

    /**
     * 1 shows the unlock row with the report and config buttons (the config screens connect and
     * unlock by themselves), 2 the operations the model offers; 0 hides both until the logger is
     * found.
     */
    public void SetOpControl(int type) {
        // OpType is read by RefreshUI, which resets the row only while it is 0. Example: after a
        // successful unlock, type 2 with _DataManager set shows the access key and start/stop; a
        // TempU06 adds mark and flight mode, and BT03, BT07 or MTD801 add clear.
        OpType = type;
        layout3.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        linearLayoutBottom.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        linearLayoutUnlock.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
        linearLayoutOp.setVisibility(type == 0 ? View.GONE : View.VISIBLE);

        DeviceType deviceType = _Device != null ? _Device.getDeviceType() : DeviceType.Unknown;
        // The operations need an open session. Row 2 without one (a model with no DataManager)
        // hides them all.
        boolean session = type == 2 && _DataManager != null;
        layoutAccessKey.setVisibility(session ? View.VISIBLE : View.GONE);
        btnStop.setVisibility(session ? View.VISIBLE : View.GONE);
        btnMark.setVisibility(session && IsTempU06(deviceType) ? View.VISIBLE : View.GONE);
        layoutFligthMode.setVisibility(session && IsTempU06(deviceType) ? View.VISIBLE : View.GONE);
        layoutClear.setVisibility(session && (deviceType == DeviceType.BT03 || deviceType == DeviceType.BT07
                || deviceType == DeviceType.MTD801) ? View.VISIBLE : View.GONE);
        // The firmware row needs no session, only a found logger of one of these three models and
        // the AppConfig switch.
        layoutDFU.setVisibility(type != 0 && AppConfig.IsOpenDFU && (deviceType == DeviceType.BT04B
                || deviceType == DeviceType.BT05 || deviceType == DeviceType.BT05B) ? View.VISIBLE : View.GONE);

        // The icon follows PasswordLevel: 0 shows unlocked, and any other value, -1 included,
        // shows locked.
        imageAccessKey.setImageResource(PasswordLevel == 0 ? R.mipmap.unlock : R.mipmap.locked);
        ShowRecordStatus(RecordStatus);
    }

    /**
     * The row a found logger starts with: unlock when the screen can read it, else straight to the
     * operations (only report and config).
     */
    private void ResetOpControl() {
        // Example: a BT06 gives 1 (the unlock row), a TempU02B gives 2 with no session, and no
        // logger gives 0.
        SetOpControl(_Device == null ? 0 : CreateDataManager(_Device.getDeviceType()) != null ? 1 : 2);
    }

    /**
     * Shows a record state on the status line and the start/stop button, and keeps it in
     * RecordStatus unless it is Unknown.
     */
    private void ShowRecordStatus(DeviceRecordType status) {
        // A null or Unknown value never overwrites a known state, so a broadcast without a state
        // keeps the last one; the labels still refresh from RecordStatus.
        if (status != null && status != DeviceRecordType.Unknown)
            RecordStatus = status;

        if (RecordStatus == DeviceRecordType.Initialize) {
            txtLoggerStatus.setText(R.string.l_071);
        } else if (RecordStatus == DeviceRecordType.Delay) {
            txtLoggerStatus.setText(R.string.l_072);
        } else if (RecordStatus == DeviceRecordType.Recording) {
            txtLoggerStatus.setText(R.string.l_073);
        } else if (IsStopped(RecordStatus)) {
            txtLoggerStatus.setText(R.string.l_074);
        } else {
            txtLoggerStatus.setText("N/A");
        }

        // Delay counts as running: the button offers stop, and SetStartStatus sends SetStop for
        // it.
        boolean recording = RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay;
        btnStop_i.setImageResource(recording ? R.mipmap.stop : R.mipmap.start);
        txtStop.setText(recording ? R.string.l_037 : R.string.l_036);
    }

    //region Scan

    /**
     * Scans between onResume and onPause while no session holds the logger. A tick every second
     * restarts a scan that ended or was torn down (the list screens destroy BleManager when they
     * close). A logger not seen within SCAN_TIME_OUT ends the search with a message.
     */
    public void Scan() {
        // The flag keeps a single tick chain, and removeCallbacks before post drops any tick still
        // queued. The search panel is shown only while no logger is known.
        if (IsScanning)
            return;
        IsScanning = true;
        ScanBeginTime = SystemClock.uptimeMillis();
        layoutScan.setVisibility(_Device == null ? View.VISIBLE : View.GONE);
        _Handler.removeCallbacks(ScanTick);
        _Handler.post(ScanTick);
    }

    private final Runnable ScanTick = new Runnable() {
        @Override
        public void run() {
            if (!IsScanning)
                return;

            // The timeout applies only while nothing is found; once _Device is set, ticks go on
            // until StopScan. Example: started at uptime 10000, a tick at 40001 with nothing found
            // ends the search with a dialog.
            if (_Device == null && SystemClock.uptimeMillis() - ScanBeginTime > SCAN_TIME_OUT) {
                StopScan();
                layoutScan.setVisibility(View.GONE);
                AppBase.ShowDialog(DeviceActivity.this, getString(R.string.l_058));
                return;
            }

            try {
                // A new scan starts only when BleManager is idle and no session or connection
                // holds the logger, so no scan runs during a session. Each scan is limited to
                // SCAN_TIME_OUT by the scan rule.
                if (_DataManager == null && !IsRunning && BleManager.getInstance().getScanSate() == BleScanState.STATE_IDLE) {
                    BleManager.getInstance().initScanRule(new BleScanRuleConfig.Builder().setScanTimeOut(SCAN_TIME_OUT).build());
                    BleManager.getInstance().scan(DeviceScanCallback);
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "Scan => " + ex.toString());
            }
            // Reposted every second whether or not a scan was started, until IsScanning is
            // cleared.
            _Handler.postDelayed(this, 1000);
        }
    };

    public void StopScan() {
        // Clearing the flag first makes any tick already queued return at once.
        IsScanning = false;
        _Handler.removeCallbacks(ScanTick);
        try {
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
                BleManager.getInstance().cancelScan();
        } catch (Exception ex) {
            LogUtil.e(TAG, "StopScan => " + ex.toString());
        }
    }

    public BleScanCallback DeviceScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            LogUtil.i(TAG, "onScanStarted => " + success);
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            // Each result is parsed into a new BroadcastDevice. Results that fail to parse or
            // belong to another logger are dropped, and each match replaces _Device, so the shown
            // values follow the broadcasts.
            if (bleDevice == null)
                return;
            BroadcastDevice device = new BroadcastDevice();
            if (!device.fromBroadcast(bleDevice) || !IsWanted(device))
                return;

            // The first match hides the search panel and forces a refresh; later matches go
            // through the one-per-second limit.
            boolean first = _Device == null;
            if (first)
                layoutScan.setVisibility(View.GONE);
            // A logger found by ID fixes InMac to this address and clears _Cache, so RefreshUI
            // builds the cache for the address.
            if (InMac == null) {
                InMac = device.getMac();
                _Cache = null;
            }
            _Device = device;
            RefreshUI(first);
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
        }
    };

    //endregion

    //region Session

    /**
     * Connects (or reuses an open connection), unlocks, and with read set goes on to read the
     * log. Models without a DataManager are refused.
     */
    public void Start(boolean read) {
        // A call before the logger is found, or while a session runs, is ignored.
        if (_Device == null || IsRunning)
            return;

        // The manager made here only tests support and is discarded.
        if (CreateDataManager(_Device.getDeviceType()) == null) {
            AppBase.ShowTips(getString(R.string.l_060));
            return;
        }

        // IsRunning is set before StopScan, and ScanTick checks it, so no scan restarts during the
        // session.
        IsRunning = true;
        IsReading = read;
        StopScan();

        btnStart.setVisibility(View.GONE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText(getString(R.string.l_064));
        txtProgress.setProgress(0);

        // Keeps the end of the previous report so the read continues from it.
        if (_Report != null)
            LastDataUpdateTime = _Report.EndTime;

        try {
            // A connected session skips connecting and the subscribe step and goes straight to
            // Unlock. Otherwise the old manager is dropped. If AppBase returns a device for the
            // address, InitDataManager runs at once; if not, BleManager connects and
            // bleGattCallback continues.
            if (_DataManager != null && _BleDevice != null && BleManager.getInstance().isConnected(_BleDevice)) {
                Unlock();
                return;
            }
            _DataManager = null;
            _BleDevice = AppBase.GetBleDevice(_Device.getMac());
            if (_BleDevice != null)
                InitDataManager();
            else
                BleManager.getInstance().connect(_Device.getMac(), bleGattCallback);
        } catch (Exception ex) {
            LogUtil.e(TAG, "Start => " + ex.toString());
            Fail(getString(R.string.l_065));
        }
    }

    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            LogUtil.e(TAG, "onConnectFail: " + exception);
            Fail(getString(R.string.l_029));
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // The connected device is kept for Initialize and for RemoveBleDevice in CloseSession
            // and onDestroy.
            _BleDevice = bleDevice;
            InitDataManager();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onDisConnected: " + isActiveDisConnected);
            // Any disconnect clears the device. A disconnect the app asked for only drops the
            // manager and resets the row, with no message; any other one ends the session with a
            // failure tip. A finishing screen skips the view work.
            _BleDevice = null;
            if (isFinishing())
                return;
            if (isActiveDisConnected) {
                _DataManager = null;
                ResetOpControl();
            } else {
                Fail(getString(R.string.l_030));
            }
        }
    };

    /**
     * The BT04 family unlocks at once; the others first subscribe to the logger's replies and
     * unlock from onNotify.
     */
    public void InitDataManager() {
        try {
            // A model without a manager would make Initialize throw, which ends here as a failure;
            // Start's support check normally rules this out.
            _DataManager = CreateDataManager(_Device.getDeviceType());
            _DataManager.Initialize(_BleDevice, dataCallback);
            if (IsBT04Family(_Device.getDeviceType()))
                Unlock();
            else
                _DataManager.Notify();
        } catch (Exception ex) {
            LogUtil.e(TAG, "InitDataManager => " + ex.toString());
            Fail(getString(R.string.l_067));
        }
    }

    /**
     * The BT04 family needs a 6-digit password, so an empty one is asked for first. The others
     * are tried without one: a logger with no password unlocks anyway.
     */
    public void Unlock() {
        // Called from Start's reuse path, InitDataManager, onNotify and the password prompt. If
        // the session has closed in the meantime, it does nothing.
        if (_DataManager == null)
            return;
        // Example: a BT04B with no cached password opens the prompt, while a BT06 is sent its
        // empty password and onUnlock decides.
        if (StringUtil.IsNullOrEmpty(Password) && IsBT04Family(_Device.getDeviceType())) {
            InputPassword();
            return;
        }
        try {
            _DataManager.Unlock(Password);
        } catch (Exception ex) {
            Fail(getString(R.string.l_022));
        }
    }

    /**
     * Numeric password prompt, limited to 6 digits. OK keeps the dialog open while the entry is
     * empty; Cancel leaves this screen.
     */
    public void InputPassword() {
        // The field starts with the current password, which is empty after onUnlock has cleared a
        // rejected one.
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        txtPassword.setText(Password);

        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.l_018).setView(txtPassword)
                .setPositiveButton(R.string.l_019, null)
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        goBack();
                    }
                }).setCancelable(false).show();
        // Setting the positive button's listener after show() replaces the default that closes the
        // dialog, so an empty entry just leaves it open. IsRunning stays true while it waits, so
        // the checked buttons stay refused.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Password = txtPassword.getText().toString();
                if (StringUtil.IsNullOrEmpty(Password))
                    return;
                // Cached before it is tried; a wrong one is cleared again in onUnlock.
                if (_Cache != null) {
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                }
                dialog.dismiss();
                Unlock();
            }
        });
    }

    /**
     * Recording or delayed stops the logger; initialized or stopped starts it.
     */
    public void SetStartStatus() {
        // Without a session this starts an unlock and returns, and the user taps again after
        // onUnlock. The logger's answer arrives in onStart or onStop.
        if (!HasSession())
            return;
        try {
            if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                _DataManager.SetStop();
            } else if (IsStopped(RecordStatus)) {
                _DataManager.SetStart();
            } else {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_236));
            }
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_068));
        }
    }

    /**
     * Opens the model's config screen, which connects and unlocks by itself. A recording logger
     * must be stopped first.
     */
    public void OpenConfig() {
        // _Device is non-null because the config button's handler checks it. Request code 3 comes
        // back to onActivityResult, which drops the session.
        Class<?> target = GetConfigActivity(_Device.getDeviceType());
        if (target == null) {
            AppBase.ShowTips(getString(R.string.l_060));
            return;
        }
        if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
            AppBase.ShowDialog(this, getString(R.string.l_061));
            return;
        }
        Intent intent = new Intent(this, target);
        Bundle bundle = new Bundle();
        bundle.putString("Mac", _Device.getMac());
        bundle.putString("DeviceId", _Device.getID() == null ? "" : _Device.getID());
        bundle.putString("DeviceName", _Device.getName());
        bundle.putString("Password", Password == null ? "" : Password);
        bundle.putString("Level", PasswordLevel + "");
        intent.putExtras(bundle);
        startActivityForResult(intent, 3);
    }

    /**
     * Ends the session. The view changes are posted, so the save thread can call it too.
     */
    public void Stop(final String message) {
        // The flags change at once on the calling thread, so the callbacks guarded by IsRunning
        // stop acting before the views change 100 ms later.
        IsRunning = false;
        IsReading = false;

        btnStart.postDelayed(new Runnable() {
            public void run() {
                if (message != null && !message.isEmpty())
                    AppBase.ShowTips(message);
                btnStart.setText(R.string.l_346);
                btnStart.setVisibility(View.VISIBLE);
                txtProgress.setVisibility(View.GONE);
            }
        }, 100);
    }

    /**
     * A failed connect or exchange: ends the session, drops the connection and returns to the
     * unlock row.
     */
    public void Fail(String message) {
        // After CloseSession, HasSession finds no manager, so the next operation tap goes through
        // Start and reconnects.
        Stop(message);
        CloseSession();
    }

    /**
     * Clears both session fields, hands the device to AppBase.RemoveBleDevice, and returns to the
     * starting row for the model.
     */
    private void CloseSession() {
        _DataManager = null;
        if (_BleDevice != null) {
            BleDevice device = _BleDevice;
            _BleDevice = null;
            AppBase.RemoveBleDevice(device);
        }
        ResetOpControl();
    }

    //endregion

    public IDataCallback dataCallback = new IDataCallback() {
        // First reply of a session for models outside the BT04 family: the subscription result
        // decides between Unlock and failure. The session steps from here to onData return early
        // once IsRunning is false, so late replies after Stop or Fail are ignored.
        @Override
        public void onNotify(boolean status) {
            LogUtil.i(TAG, "onNotify: status => " + status);
            if (!IsRunning)
                return;
            if (status)
                Unlock();
            else
                Fail(getString(R.string.l_079));
        }

        // isOK false means the exchange failed; passwordValid false means the password was rejected.
        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            // Example: a wrong password gives isOK true and passwordValid false. The tip shows
            // only if a password was actually tried, then the prompt opens with the session still
            // running.
            LogUtil.i(TAG, "onUnlock: status => " + isOK + " isOk => " + passwordValid);
            if (!IsRunning)
                return;
            if (!isOK) {
                Fail(getString(R.string.l_079));
                return;
            }
            if (!passwordValid) {
                // A rejected password is removed from memory and the cache, then asked for.
                if (!StringUtil.IsNullOrEmpty(Password))
                    AppBase.ShowTips(getString(R.string.l_264));
                Password = "";
                if (_Cache != null) {
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                }
                InputPassword();
                return;
            }

            // Unlocked, so the operation row opens. A read asks for the records after
            // LastDataUpdateTime. An unlock-only session ends here through Stop but keeps
            // _DataManager, and the logger's state comes back in onGetLogStatus.
            SetOpControl(2);
            if (IsReading) {
                // Only the records after the last saved report are asked for.
                _DataManager.SetConfig(LastDataUpdateTime, 0);
            } else {
                Stop(null);
                _DataManager.GetLogStatus();
            }
        }

        @Override
        public void onSetConfig(boolean status) {
            // Next step of a read: once the logger accepts the settings, the data info is
            // requested.
            if (!IsRunning)
                return;
            if (status)
                _DataManager.RequestDataInfo();
            else
                Fail(getString(R.string.l_079));
        }

        // data[0] is the record count and data[3] an index into DeviceRecordType.values().
        @Override
        public void onRequestDataInfo(boolean status, String[] data) {
            if (!IsRunning)
                return;
            if (!status || data == null) {
                Fail(getString(R.string.l_079));
                return;
            }
            // The raw reply is kept for Save, which reads the other fields from it.
            RequestDataInfo = data;
            int dataCount = 0;
            // The count is parsed before the state, so a bad state index still leaves a valid
            // count. Example: data[0] of 0, or text that will not parse, means nothing to read, so
            // a tip and Stop follow and the connection stays open.
            try {
                dataCount = Integer.parseInt(data[0]);
                ShowRecordStatus(DeviceRecordType.values()[Integer.parseInt(data[3])]);
            } catch (Exception ex) {
            }
            if (dataCount <= 0) {
                AppBase.ShowTips(getString(R.string.l_080));
                Stop(null);
                return;
            }
            _DataManager.GetAlarm();
        }

        // Kept so Save can attach the lists to a new Report. MTD801's third list is its external
        // probe.
        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            // The lists are stored even after the session has ended, so a late reply still reaches
            // the next new Report.
            TempAlarmList = tempAlarmList;
            RhAlarmList = rhAlarmList;
            TempAlarmList1 = tempAlarmList1;
            if (!IsRunning)
                return;
            // Only the TempU06 loggers keep marks.
            if (IsTempU06(_Device.getDeviceType()))
                _DataManager.GetMark();
            else
                Receive();
        }

        @Override
        public void onGetMark(boolean status, List<Integer> data) {
            // A failed mark request leaves no marks instead of ending the read.
            MarkList = status ? data : null;
            if (IsRunning)
                Receive();
        }

        @Override
        public void onReceive(boolean isOK, boolean isOpen) {
            LogUtil.i(TAG, "onReceive: " + isOK + " isOpen:" + isOpen);
            // Only a failure while the receive channel is open ends the session; other results are
            // only logged.
            if (IsRunning && isOpen && !isOK)
                Fail(getString(R.string.l_079));
        }

        @Override
        public void onProgress(int progress) {
            if (IsRunning)
                txtProgress.setProgress(progress);
        }

        @Override
        public void onData(final List<LoggingData> dataList) {
            LogUtil.i(TAG, "onData: data => " + (dataList != null ? dataList.size() : "0"));
            if (!IsRunning)
                return;
            // Receive(false) pairs with the Receive(true) sent by Receive, and is sent as soon as
            // the samples arrive.
            _DataManager.Receive(false);
            txtProgress.setProgress(100);
            // Nothing after the last saved report is no error when appending to it.
            if ((dataList == null || dataList.size() == 0) && _Report != null) {
                Stop(getString(R.string.l_080));
                return;
            }
            Save(dataList);
        }

        // A new recording must not append to the old report.
        @Override
        public void onStart(boolean status) {
            if (status) {
                AppBase.ShowTips(getString(R.string.l_082));
                _Report = null;
                LastDataUpdateTime = 0;
                ShowRecordStatus(DeviceRecordType.Recording);
                // GetLogStatusLater reads the state back from the logger after 1000 ms.
                GetLogStatusLater();
            } else {
                AppBase.ShowTips(getString(R.string.l_083));
            }
        }

        // The current report is stored again with its record state set to Stop_App.
        @Override
        public void onStop(boolean status) {
            if (status) {
                AppBase.ShowTips(getString(R.string.l_082));
                ShowRecordStatus(DeviceRecordType.Stop_App);
                // Add is given the current sample count as its start point, in the way SaveData
                // gives TotalCount.
                if (_Report != null) {
                    _Report.RecordStatus = DeviceRecordType.Stop_App;
                    AppBase.getReportHelperInstance().Add(_Report, _Report.DataList.size());
                }
                GetLogStatusLater();
            } else {
                AppBase.ShowTips(getString(R.string.l_083));
            }
        }

        @Override
        public void onGetLogStatus(boolean status, DeviceRecordType recordStatus) {
            LogUtil.i(TAG, "onGetLogStatus: status => " + status + " recordStatus => " + recordStatus);
            // A failed status request leaves the shown state as it was.
            if (status)
                ShowRecordStatus(recordStatus);
        }

        @Override
        public void onMark(boolean status) {
            AppBase.ShowTips(getString(status ? R.string.l_082 : R.string.l_083));
        }

        // Cleared memory belongs to no report any more: the next read starts a new one.
        @Override
        public void onClearFlash(boolean status) {
            AppBase.ShowTips(getString(status ? R.string.l_082 : R.string.l_083));
            if (status) {
                _Report = null;
                LastDataUpdateTime = 0;
            }
        }

        @Override
        public void onFligthMode(boolean status) {
            AppBase.ShowTips(getString(status ? R.string.l_082 : R.string.l_083));
            // The switch follows the logger's answer, after the tap had unchecked it.
            switchFlight.setChecked(status);
        }

        @Override
        public void onPassword(boolean status) {
            AppBase.ShowTips(getString(status ? R.string.l_082 : R.string.l_083));
            // A password set through the access-key screen is cached only after the logger accepts
            // it, whereas the prompt caches its entry before trying it.
            if (status && _Cache != null) {
                _Cache.setPassword(Password);
                _Cache.SubmitChange();
            }
        }

        @Override
        public void onSetDateTime(boolean status) {
        }
    };

    /**
     * The logger needs a moment to update its state after start or stop.
     */
    private void GetLogStatusLater() {
        // Posted on btnStop, so it runs on the main thread. It is skipped if the session closed
        // during that second.
        btnStop.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (_DataManager != null)
                    _DataManager.GetLogStatus();
            }
        }, 1000);
    }

    private void Receive() {
        // Resets the ring for the download; onProgress moves it and onData sets it to 100.
        txtProgress.setText(getString(R.string.l_085));
        txtProgress.setProgress(0);
        _DataManager.Receive(true);
    }

    /**
     * Filled by onGetAlarm and onGetMark and copied into the next new Report.
     */
    public List<AlarmSetting> TempAlarmList = null;
    public List<AlarmSetting> RhAlarmList = null;
    public List<AlarmSetting> TempAlarmList1 = null;
    /**
     * Indexes into the report's whole DataList; SaveData skips any index outside the list.
     */
    public List<Integer> MarkList = null;

    /**
     * Raw reply of the last data info request.
     */
    private String[] RequestDataInfo = null;

    /**
     * Turns downloaded samples into a Report, in DeviceNfcActivity's steps: the count must match
     * the logger unless appending, every reading must be plausible, samples go to the stored report
     * with the same begin time or to a new one, and are stored in the background. Then it offers
     * to open the report.
     */
    public void Save(final List<LoggingData> data) {
        // Empty data with no report ends here as a failure; onData has already turned empty data
        // with a report into a tip.
        if (_Device == null || data == null || data.size() == 0) {
            Stop(getString(R.string.l_079));
            return;
        }

        try {
            // Defaults for a missing info reply or a field that fails: Unknown state, Celsius, and
            // an MKT of -1000, which field 12 replaces only when it is not empty.
            DeviceRecordType recordType = DeviceRecordType.Unknown;
            TemperatureUnitType unitType = TemperatureUnitType.C;
            int startMode = 0, dataCount = 0;
            long beginTime = 0, startDelay = 0, timeSpan = 0;
            double mkt = -1000;
            String description = null;

            if (RequestDataInfo != null) {
                // One try for every field: a parse failure keeps the fields read before it.
                try {
                    dataCount = Integer.parseInt(RequestDataInfo[0]);
                    beginTime = Long.parseLong(RequestDataInfo[1]);
                    timeSpan = Long.parseLong(RequestDataInfo[2]);
                    recordType = DeviceRecordType.values()[Integer.parseInt(RequestDataInfo[3])];
                    startDelay = Long.parseLong(RequestDataInfo[4]);
                    // Fahrenheit only when field 6 equals the string form of
                    // TemperatureUnitType.F; any other text means Celsius.
                    unitType = RequestDataInfo[6].equals(TemperatureUnitType.F.toString()) ? TemperatureUnitType.F : TemperatureUnitType.C;
                    startMode = Integer.parseInt(RequestDataInfo[8]);
                    description = RequestDataInfo[10];
                    if (!RequestDataInfo[12].equals(""))
                        mkt = Double.parseDouble(RequestDataInfo[12]);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "Save: info => " + ex.toString());
                }
            }
            // With no begin time from the logger, the first sample's time is used.
            if (beginTime == 0)
                beginTime = data.get(0).getCreateTime();

            // A partial read only continues a report already shown here.
            if (dataCount != data.size() && _Report == null) {
                // Example: the logger reports 500 records, 480 arrive and no report is open, so
                // the read is refused. With a report open, any count is accepted.
                LogUtil.i(TAG, "Save: count " + dataCount + " != " + data.size());
                Stop(getString(R.string.l_079));
                return;
            }

            for (LoggingData d : data) {
                double t = d.getTemperature();
                // Readings at or below -1000 are skipped as not present. Any other reading must
                // lie within -220 to 180 in Celsius or -368 to 360 in Fahrenheit. One reading
                // outside, such as 200 in Celsius, rejects the whole download before anything is
                // stored.
                if (t > -1000 && (unitType == TemperatureUnitType.F ? (t < -368 || t > 360) : (t < -220 || t > 180))) {
                    Stop(getString(R.string.l_079) + getString(R.string.l_287));
                    return;
                }
            }

            // Serial numbers count up per address: 1 with no earlier report, otherwise the last
            // report's SerialID plus 1, both padded to 6 by StringUtil.PadLeft. Example: a last
            // SerialID of 7 gives 8. A non-numeric SerialID throws and fails the save.
            String serialId = StringUtil.PadLeft("1", 6);
            if (_Report == null) {
                // Looked up only when nothing is open on this screen, so reopening the screen on
                // the same recording continues the stored report.
                Report last = AppBase.getReportHelperInstance().GetLastReport(_Device.getMac());
                if (last != null) {
                    // The same begin time means the same recording: append to it.
                    if (beginTime == last.BeginTime)
                        _Report = last;
                    else
                        serialId = StringUtil.PadLeft("" + (Integer.parseInt(last.SerialID) + 1), 6);
                }
            }

            if (_Report == null) {
                Report report = new Report();
                report.DeviceID = _Device.getID();
                report.SerialID = serialId;
                report.DeviceTypeID = _Device.getDeviceType();
                report.DeviceName = _Device.getName();
                report.Version = _Device.getVersion();
                report.Mac = _Device.getMac();
                report.BeginTime = beginTime;
                report.TemperatureUnitTypeID = unitType;
                report.LoggingInterval = timeSpan;
                report.StartDelay = startDelay;
                report.StartMode = startMode;
                report.RecordStatus = recordType;
                report.MKT = mkt;
                report.Description = description;
                report.TempAlarmList = TempAlarmList;
                report.RhAlarmList = RhAlarmList;
                report.TempAlarmList1 = TempAlarmList1;
                // CreateTime is the phone's clock when saving; BeginTime comes from the logger or
                // from the first sample.
                report.CreateTime = new Date().getTime();

                // The report is created empty first. Its ID is taken from the last report the
                // helper returns for this address, so SaveData's Add refers to that record.
                if (!AppBase.getReportHelperInstance().Create(report)) {
                    Stop(getString(R.string.l_079));
                    return;
                }
                Report stored = AppBase.getReportHelperInstance().GetLastReport(report.Mac);
                if (stored != null)
                    report.ID = stored.ID;
                _Report = report;
            } else {
                // An appended report takes the latest MKT and state from this read; its other
                // header fields keep their first stored values.
                _Report.MKT = mkt;
                _Report.RecordStatus = recordType;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "Save: report => " + ex.toString());
            Stop(getString(R.string.l_079));
            return;
        }

        // These views are set here on the main thread; the worker only moves the progress ring and
        // ends through Stop.
        btnStart.setVisibility(View.GONE);
        txtProgress.setVisibility(View.VISIBLE);
        txtProgress.setText(getString(R.string.l_085));
        txtProgress.setProgress(1);

        // Only samples newer than the last stored one are appended; IDs follow TotalCount.
        final int startPoint = _Report.TotalCount;
        // endTime is the time of the newest stored sample, or 0 for an empty report. Both values
        // are read before the worker starts.
        final long endTime = _Report.DataList != null && _Report.DataList.size() > 0 ? _Report.DataList.get(_Report.DataList.size() - 1).getCreateTime() : 0;

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failure in the worker ends the session through Stop, which posts its view
                    // changes.
                    SaveData(data, startPoint, endTime);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "Save: data => " + ex.toString());
                    Stop(getString(R.string.l_079));
                }
            }
        }).start();
    }

    /**
     * Save's worker-thread part: appends, marks, stores, then offers to open the report.
     */
    private void SaveData(List<LoggingData> data, int startPoint, long endTime) {
        int added = 0;
        for (int i = 0; i < data.size(); i++) {
            LoggingData item = data.get(i);
            // Example: TotalCount 120, stored samples up to 10:00, and 50 received, of which 20
            // are not newer: 30 are appended with IDs 121 to 150. The progress is the share of
            // items checked, so item 25 of 50 shows 50.
            if (item.getCreateTime() > endTime) {
                item.setID(startPoint + (++added));
                _Report.DataList.add(item);
            }
            txtProgress.setProgress((int) ((float) i / data.size() * 100.0));
        }

        if (MarkList != null) {
            // Marks are applied after appending, against the whole list.
            for (int index : MarkList) {
                if (index >= 0 && index < _Report.DataList.size())
                    _Report.DataList.get(index).setDataTypeID(LoggingData.DataType.Mark);
            }
        }

        // Generate is called before EndTime is read here, and the next read starts from that
        // EndTime.
        _Report.Generate();
        LastDataUpdateTime = _Report.EndTime;

        // startPoint tells the helper where the new samples begin in the stored report.
        if (!AppBase.getReportHelperInstance().Add(_Report, startPoint)) {
            Stop(getString(R.string.l_079));
            return;
        }

        txtProgress.setProgress(100);
        txtProgress.setText(getString(R.string.l_081));
        try {
            // Holds the finished state for half a second before Stop hides the ring.
            Thread.sleep(500);
        } catch (Exception ex) {
        }
        Stop(null);

        // The dialog has to be built on the main thread, so it is posted with runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(DeviceActivity.this).setTitle(R.string.l_086)
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                OpenReport();
                            }
                        }).setNegativeButton(R.string.l_050, null).show();
            }
        });
    }

    private void OpenReport() {
        // InfoActivity receives the report's stored ID as a string under ReportId.
        if (_Report == null)
            return;
        Intent intent = new Intent(this, InfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ReportId", _Report.ID + "");
        intent.putExtras(bundle);
        startActivity(intent);
    }

    public Date RefreshTime = new Date();

    /**
     * Shows the logger's broadcast values and records it in DeviceInfoCache, so it is listed
     * under Registered devices. Unforced calls run at most once a second.
     */
    public void RefreshUI(boolean isForce) {
        try {
            Date now = new Date();
            // Unforced calls within 1000 ms of the last accepted one return. RefreshTime is
            // updated even while no logger is known. Example: calls at 0 and 600 ms drop the
            // second, and one at 1200 passes.
            if (!isForce && now.getTime() - RefreshTime.getTime() <= 1000)
                return;
            RefreshTime = now;

            if (_Device == null)
                return;

            // Created here when onCreate had no address to build it; a cached password fills an
            // empty one.
            if (_Cache == null) {
                _Cache = new DeviceInfoCache(_Device.getMac());
                _Cache.GetCache();
                if (StringUtil.IsNullOrEmpty(Password) && _Cache.getPassword() != null)
                    Password = _Cache.getPassword();
            }
            // The values are compared as strings, so null on both sides counts as equal. The cache
            // is written only when the ID, name, hardware type or version changed, not on every
            // broadcast.
            if (!("" + _Device.getID()).equals("" + _Cache.getId()) || !("" + _Device.getName()).equals("" + _Cache.getName())
                    || !("" + _Device.getHardwareType()).equals("" + _Cache.getHardwareType())
                    || !("" + _Device.getVersion()).equals("" + _Cache.getVersion())) {
                _Cache.setId(_Device.getID());
                _Cache.setName(_Device.getName());
                _Cache.setHardwareType(_Device.getHardwareType());
                _Cache.setVersion(_Device.getVersion());
                _Cache.SubmitChange();
            }

            DeviceType deviceType = _Device.getDeviceType();
            // The row is chosen on the first refresh that has a logger; after that, only the
            // session code changes it.
            if (OpType == 0)
                ResetOpControl();

            txtActivityTitle.setText(!StringUtil.IsNullOrEmpty(_Device.getName()) ? _Device.getName() : getString(R.string.l_325));
            txtDeviceMac.setText(_Device.getMac());
            txtDeviceID.setText(_Device.getID() + "");
            // The shown date and time are separated by two spaces instead of one.
            if (_Device.getLastActiveTime() > 0)
                txtUpdateTime.setText(AppBase.GetShowDateTime(_Device.getLastActiveTime()).replace(" ", "  "));
            if (_Device.getVersion() != null && !_Device.getVersion().isEmpty())
                txtHardware.setText(AppBase.GetDeviceType(deviceType) + "(v" + _Device.getVersion() + ")");

            // -1000 marks a value the logger did not broadcast; such fields keep their text.
            if (_Device.getTemperature() > -1000) {
                String[] t = AppBase.GetShowTemperature(_Device.getTemperature(), _Device.getTemperatureUnitTypeID());
                txtTemperature.setText(t[0] + t[1]);
                txtTemperature.setTextColor(Color.parseColor("#000000"));
            }
            // The external temperature row is shown only for loggers with an external sensor.
            layoutTemperature1.setVisibility(_Device.IsExternalSensor() ? View.VISIBLE : View.GONE);
            if (_Device.getTemperature1() > -1000) {
                String[] t = AppBase.GetShowTemperature(_Device.getTemperature1(), _Device.getTemperatureUnitTypeID());
                txtTemperature1.setText(t[0] + t[1]);
            }
            if (_Device.getHumidity() > -1000) {
                String[] h = AppBase.GetShowHumidity(_Device.getHumidity());
                txtHumidity.setText(h[0] + h[1]);
                txtHumidity.setTextColor(Color.parseColor("#000000"));
            }

            // The BT04 family broadcasts a battery percentage, the others a voltage.
            if (IsBT04Family(deviceType)) {
                labBattery.setText(R.string.l_263);
                if (_Device.getBattery() > -1000)
                    txtVoltage.setText(_Device.getBattery() + "%");
            } else {
                labBattery.setText(R.string.l_156);
                if (_Device.getVoltage() > -1000)
                    txtVoltage.setText(_Device.getVoltage() + "V");
            }
            int bar = _Device.getBatteryBar();
            // Example: bar 1 shows the 20 image, 2 the 50 image and 3 the 80 image; any other
            // value, 0 included, shows the 100 image.
            imgBattery.setImageResource(bar == 1 ? R.mipmap.battery_20 : bar == 2 ? R.mipmap.battery_50 : bar == 3 ? R.mipmap.battery_80 : R.mipmap.battery_100);

            if (_Device.getRssi() > -1000)
                txtRssi.setText(_Device.getRssi() + " dBm");

            // The broadcast state counts only while no session reads the logger itself.
            if (_DataManager == null)
                ShowRecordStatus(_Device.getRecordStatus());
            // The broadcast lock level is used only when known (0 or more) and no session holds
            // the logger.
            if (_Device.getLocklevel() >= 0 && _DataManager == null) {
                PasswordLevel = _Device.getLocklevel();
                imageAccessKey.setImageResource(PasswordLevel == 0 ? R.mipmap.unlock : R.mipmap.locked);
            }

            // Index 0 is temperature, 1 humidity and 2 MTD801's external probe. -1 hides the
            // icon; 1, 2 and 3 pick up, down and up-down.
            int[] alarm = _Device.getAlarmStatus();
            ShowAlarm(imageTempAlarm, alarm.length > 0 ? alarm[0] : -1, R.mipmap.temp_alarm_up, R.mipmap.temp_alarm_down, R.mipmap.temp_alarm_up_down, R.mipmap.temp_alarm_n);
            ShowAlarm(imageRhAlarm, alarm.length > 1 ? alarm[1] : -1, R.mipmap.rh_alarm_up, R.mipmap.rh_alarm_down, R.mipmap.rh_alarm_up_down, R.mipmap.rh_alarm_n);
            ShowAlarm(imageTemp1Alarm, alarm.length > 2 ? alarm[2] : -1, R.mipmap.ext_temp_alarm_up, R.mipmap.ext_temp_alarm_down, R.mipmap.ext_temp_alarm_up_down, R.mipmap.ext_temp_alarm_n);

            // Passes the refreshed logger to AppBase. Any exception in the refresh is logged, and
            // the rest of the refresh is skipped.
            AppBase.AppDeviceUpdate(_Device);
        } catch (Exception ex) {
            LogUtil.e(TAG, "RefreshUI => " + ex.toString());
        }
    }

    private static void ShowAlarm(ImageView view, int status, int up, int down, int upDown, int none) {
        // Status -1 hides the icon. Any value other than -1, 1, 2 or 3, such as 0, shows the none
        // image.
        view.setVisibility(status == -1 ? View.GONE : View.VISIBLE);
        view.setImageResource(status == 1 ? up : status == 2 ? down : status == 3 ? upDown : none);
    }

    /**
     * Code 2 applies a new password and level (written to the logger when a session is open).
     * Codes 3 (config) and 4 (firmware update) drop the session: those screens end the connection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Only an OK result applies, so a cancelled access-key screen leaves the password and
            // level unchanged. A missing intent or a Level that will not parse throws and shows
            // the failure tip.
            if (requestCode == 2) {
                if (resultCode != RESULT_OK)
                    return;
                Bundle bundle = intent.getExtras();
                Password = bundle.getString("Password");
                PasswordLevel = Integer.parseInt(bundle.getString("Level"));
                imageAccessKey.setImageResource(PasswordLevel == 0 ? R.mipmap.unlock : R.mipmap.locked);
                if (_DataManager != null)
                    _DataManager.SetPassword(PasswordLevel, Password);
            } else if (requestCode == 3 || requestCode == 4) {
                // RecordStatus returns to Unknown so the next broadcast sets it, and the row goes
                // back to the model's starting row.
                _DataManager = null;
                _BleDevice = null;
                RecordStatus = DeviceRecordType.Unknown;
                ResetOpControl();
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "onActivityResult: " + ex.toString());
            AppBase.ShowTips(getString(R.string.l_083));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Scanning resumes on every return to this screen, for example from the config screen.
        // Scan ignores the call while it is already scanning.
        if (InID != null || InMac != null)
            Scan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning stops while the screen is in the background.
        StopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopScan();
        // A connection still held when the screen closes is handed to AppBase.RemoveBleDevice.
        if (_BleDevice != null)
            AppBase.RemoveBleDevice(_BleDevice);
    }

    /**
     * Opens the registered-device list before finishing, as DeviceNfcActivity does.
     */
    public void goBack() {
        try {
            // The registered list is started whichever screen opened this one. If it fails to
            // start, the error is ignored and the screen still finishes.
            startActivity(new Intent(this, RegisteredDeviceActivity.class));
        } catch (Exception ex) {
        }
        finish();
    }
}
