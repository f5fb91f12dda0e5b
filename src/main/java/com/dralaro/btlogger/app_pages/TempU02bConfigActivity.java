/*
 * Lets the user read and change the logging setup of one TempU02B Bluetooth temperature logger,
 * identified by the MAC passed in the intent. Reading and saving each run as a chain of
 * asynchronous ConfigManager requests: each IConfigCallback reply checks its status and either
 * sends the next request or ends the chain in OnReadConfig or OnSaveConfig. The IsReading and
 * IsWriting flags are shared state. They tell the connect and notify callbacks which chain to
 * start or fail, and they stop a second read or save from starting while one runs. Alarm
 * thresholds are edited in a separate screen and come back as JSON through onActivityResult.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.u02b.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class TempU02bConfigActivity extends AppCompatActivity {

    private final String TAG = "TempU02bConfigActivity";

    private ImageView btnBack;
    private TextView labDeviceType;
    private TextView labDeviceID;
    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0;
    private RadioButton rbtnTemperatureUnit1;
    private Spinner spinnerLoggingInterval_H;
    private Spinner spinnerLoggingInterval_M;
    private Spinner spinnerLoggingInterval_S;
    private TextView txtLoggingCycle;
    private LinearLayout layoutStartDelay;
    private Spinner spinnerStartDelay_H;
    private Spinner spinnerStartDelay_M;
    private Spinner spinnerStartDelay_S;
    private TextView txtAlarms;
    private LinearLayout layoutTimeZone;
    private TextView txtTimeZone;
    private TextView txtDateTimeFormat;
    private TextView txtDateTimeFormatSetting;

    private EditText etxtDescription;

    private LinearLayout btnSave;

    /**
     * Upper-cased MAC from the intent; the connect path and the cache lookup both use it.
     */
    public String InMac = null;
    /**
     * Set on the first successful connection and cleared on connect failure or disconnect; Connect
     * and onConnectSuccess build the ConfigManager only while it is null.
     */
    public BleDevice _BleDevice = null;
    /**
     * Filled from DeviceInfoCache in onCreate when still empty.
     */
    public String Password = "";
    public int Level = 0;

    private Dialog _AlertDialog;
    /**
     * Created once in InitConfigManager with configCallback, then reused on every later connect.
     */
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * IsReading and IsWriting mark which request chain is running; the completion handlers clear
     * them, and onNotify uses them to decide what to start.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Becomes true after the first full read; after that a failed connection no longer closes the
     * screen.
     */
    public boolean IsReadCompleted = false;

    /**
     * Alarm thresholds held in the unit currently checked on screen; null means no alarms, which
     * is how onGetAlarm stores lists with nothing enabled.
     */
    public List<AlarmSetting> TempAlarmList = null;
    public List<AlarmSetting> RhAlarmList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_u02b_config);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled first so a second tap before the activity closes does nothing.
                btnBack.setEnabled(false);
                finish();
            }
        });
        labDeviceType = findViewById(R.id.labDeviceType);
        labDeviceID = findViewById(R.id.labDeviceID);
        rbtnTemperatureUnit = findViewById(R.id.rbtnTemperatureUnit);
        rbtnTemperatureUnit0 = findViewById(R.id.rbtnTemperatureUnit0);
        rbtnTemperatureUnit1 = findViewById(R.id.rbtnTemperatureUnit1);
        spinnerLoggingInterval_H = findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = findViewById(R.id.txtLoggingCycle);
        layoutStartDelay = findViewById(R.id.layoutStartDelay);
        spinnerStartDelay_H = findViewById(R.id.spinnerStartDelay_H);
        spinnerStartDelay_M = findViewById(R.id.spinnerStartDelay_M);
        spinnerStartDelay_S = findViewById(R.id.spinnerStartDelay_S);
        txtAlarms = findViewById(R.id.txtAlarms);
        layoutTimeZone = findViewById(R.id.layoutTimeZone);
        txtTimeZone = findViewById(R.id.txtTimeZone);
        txtDateTimeFormat = findViewById(R.id.txtDateTimeFormat);
        txtDateTimeFormatSetting = findViewById(R.id.txtDateTimeFormatSetting);
        etxtDescription = findViewById(R.id.etxtDescription);
        btnSave = findViewById(R.id.btnSave);

        // Rewrites the stored temperature alarm thresholds whenever the unit radio changes, so
        // TempAlarmList keeps matching the checked unit. It assumes the previous unit was the
        // other one: with °F now checked it converts from °C, e.g. 25.0 becomes 25.0*1.8+32 =
        // 77.0, and switching back gives (77.0-32)/1.8 = 25.0. Each result is rounded to one
        // decimal, so repeated switching can shift a value slightly.
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                try {
                    // When onGetLogSetting sets the radio during the first read, the alarms have
                    // not been fetched yet, so this early return skips the conversion.
                    if (TempAlarmList == null) return;
                    if (rbtnTemperatureUnit1.isChecked()) {//°F
                        for (int j = 0; j < TempAlarmList.size(); j++) {
                            AlarmSetting m = TempAlarmList.get(j);
                            if (m != null) {
                                // Thresholds of -1000 or lower are left unconverted.
                                if (m.L > -1000)
                                    m.L = Double.parseDouble(StringUtil.ToOneDecimal(m.getL() * 1.8 + 32));
                                if (m.H > -1000)
                                    m.H = Double.parseDouble(StringUtil.ToOneDecimal(m.getH() * 1.8 + 32));
                            }
                        }
                    } else {
                        for (int j = 0; j < TempAlarmList.size(); j++) {
                            AlarmSetting m = TempAlarmList.get(j);
                            if (m != null) {
                                if (m.L > -1000)
                                    m.L = Double.parseDouble(StringUtil.ToOneDecimal((m.getL() - 32.0) / 1.8));
                                if (m.H > -1000)
                                    m.H = Double.parseDouble(StringUtil.ToOneDecimal((m.getH() - 32.0) / 1.8));
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled for two seconds, re-enabled by the posted runnable, so a double tap
                // cannot open the alarm screen twice.
                txtAlarms.setEnabled(false);
                int temperatureUnit = rbtnTemperatureUnit1.isChecked() ? 1 : 0;
                Intent intent = new Intent(TempU02bConfigActivity.this, TempU02bConfigAlarmActivity.class);
                Bundle _b = new Bundle();
                // The unit travels as the text "0" or "1" and a null list as an empty string;
                // onActivityResult reverses this under request code 3.
                _b.putString("TemperatureUnit", "" + temperatureUnit);
                _b.putString("TempAlarmList", TempAlarmList != null ? JSON.toJSONString(TempAlarmList) : "");
                _b.putString("RhAlarmList", RhAlarmList != null ? JSON.toJSONString(RhAlarmList) : "");
                intent.putExtras(_b);
                startActivityForResult(intent, 3);
                txtAlarms.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAlarms.setEnabled(true);
                    }
                }, 2000);
            }
        });
        txtTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtTimeZone_click();
            }
        });
        txtDateTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });
        txtDateTimeFormatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveConfig();
            }
        });

        try {
            // Missing extras throw here and are swallowed, leaving InMac null so the check below
            // closes the screen. Upper-casing lets input such as "aa:bb:cc:dd:ee:ff" pass the
            // upper-case-only pattern.
            String mac = getIntent().getExtras().getString("Mac").toUpperCase();
            InMac = mac;
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.TempU02B));
        } catch (Exception ex) {
        }
        // Requires exactly six two-digit hex groups joined by colons, e.g. AA:BB:CC:DD:EE:FF.
        if (StringUtil.IsNullOrEmpty(InMac) || (!InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})"))) {//Not match Mac address
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
        } else {
            try {
                // Cache errors are ignored; the read still proceeds.
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();
                if (StringUtil.IsNullOrEmpty(Password))
                    Password = _Cache.getPassword();
            } catch (Exception ex) {
            }
            // Spinners need their adapters before ReadConfig, because the read callbacks select
            // spinner positions.
            SetControl();
            ReadConfig();
        }
    }

    /**
     * Fills the interval and delay spinners and makes any change to the interval recompute the
     * logging-cycle label.
     */
    public void SetControl() {
        try {
            // Maximum hour 18 gives a top interval of 18*3600 = 64800 s, the upper bound
            // CheckConfigurationParameters enforces.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);
            // Start delay offers up to 4 h 59 m with seconds fixed at 00; values above 15240 s are
            // still rejected when saving.
            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // Passing 0 makes ShowLoggingCycle read the interval from the three spinners.
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Lists 0..m as two-digit text, so an item's position equals its numeric value; every reader
     * of these spinners relies on that and uses getSelectedItemPosition as the number. With m = 4
     * the items are 00 to 04; with m = 0 only 00.
     */
    public void SetTimeSpanSpinner(Spinner spinner, int m) {
        String[] data = new String[m + 1];
        for (int i = 0; i <= m; i++) {
            data[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Lists min..max as four-character text; position 0 is min, so the value is position + min.
     */
    public void SetTimeSpanSpinnerYear(Spinner spinner, int min, int max) {
        String[] data = new String[max - min + 1];
        for (int i = 0; i < data.length; i++) {
            data[i] = StringUtil.PadLeft("" + (min + i), 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Months 01 to 12; the value is position + 1, unlike the zero-based time spinners.
     */
    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        String[] data = new String[12];
        for (int i = 0; i < data.length; i++) {
            data[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Days 01 to 31 regardless of month length; the value is position + 1.
     */
    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        String[] data = new String[31];
        for (int i = 0; i < data.length; i++) {
            data[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, data);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    //Connect Device
    public void Connect() {
        // Reuses a device AppBase already tracks for this MAC; only when none is tracked does it
        // open a new BLE connection, whose result arrives in bleGattCallback. When a device is
        // tracked and _BleDevice is already set, nothing is started here.
        BleDevice bleDevice = AppBase.GetBleDevice(InMac);
        if (bleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        } else {
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * Connection results for Connect. Success hands over to InitConfigManager; failure and
     * disconnect reset both flags so the next ReadConfig or SaveConfig goes through Connect again.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(TempU02bConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            // Tears down the BLE manager before reporting; the screen closes only if the settings
            // were never read, since there is then nothing to edit.
            BleManager.getInstance().destroy();
            AppBase.ShowTips(AppBase.GetString(R.string.l_029));
            if (!IsReadCompleted)
                finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);
            AppBase.CloseProgressDialog();
            // The null check keeps a repeated success callback from re-running the setup.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // The ConfigManager is kept, so a later connect only calls Notify on it again.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    //InitConfigManager
    public void InitConfigManager() {
        // Binds the manager once, then calls Notify on every connect; the reply lands in
        // configCallback.onNotify, which resumes whichever chain is pending. Any exception here
        // ends the screen.
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            _ConfigManager.Notify();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    /**
     * Device replies. The read order is GetDateTime, GetLogSetting, GetPDFSetting, GetAlarm. The
     * save order is SetLogSetting, SetPDFSetting, SetAlarm, SetDateTime, SetSaveChanged. A failed
     * status at any step ends its chain with a failure dialog. The callbacks left empty answer
     * requests this screen does not send.
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onNotify(boolean success) {
            LogUtil.i(TAG, "onNotify: status => " + success);
            // A pending read takes priority; if neither flag is set the notification is only
            // logged.
            if (success) {
                if (IsReading) {
                    StartReadConfig();
                } else if (IsWriting) {
                    StartSaveConfig();
                }
            } else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        @Override
        public void onUnlock(boolean status, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + status);
        }

        @Override
        public void onDeviceInfo(boolean status, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
        }

        @Override
        public void onGetBroadcastSetting(boolean status, long broadcastInterval, int transmitPower, int transmitRate) {
        }

        @Override
        public void onGetDateTime(boolean status, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (status) {
                // Stored even when no TimeZone row matches, in which case the label keeps its old
                // text.
                Config_TimeZone = timeZone;
                for (int i = 0; i < AppBase.TimeZone.length; i++) {
                    // Column 1 of each AppBase.TimeZone row holds the device value as text, column
                    // 0 the name shown.
                    if (Integer.parseInt(AppBase.TimeZone[i][1]) == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[i][0]);
                        break;
                    }
                }
                String[] datetimeFormat = {"MM/DD/YY", "DD/MM/YY", "YY/MM/DD"};
                // Only the en-US language keeps the device's choice: 1 shows DD/MM/YY and any
                // other value MM/DD/YY. Every other language forces format 2, YY/MM/DD, and that
                // value is what a later save writes back.
                if (AppBase.AppLanguage.equals("en-US")) {
                    if (dateTimeFormat == 1) {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(datetimeFormat[1]);
                    } else {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(datetimeFormat[0]);
                    }
                } else {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(datetimeFormat[2]);
                }
                // Next read step.
                _ConfigManager.GetLogSetting();
            } else
                OnReadConfig(false);
        }

        @Override
        public void onSetDateTime(boolean status) {
            if (status) {
                // Final save request; its reply is handled in onSetSaveChanged.
                _ConfigManager.SetSaveChanged(false);
            } else
                OnSaveConfig(false, null);
        }

        @Override
        public void onGetLogSetting(boolean status, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (status) {
                try {
                    // This setChecked fires the unit listener; see the note there on why the
                    // alarms are not converted at this point.
                    if (temperatureUnit == 1)
                        rbtnTemperatureUnit1.setChecked(true);
                    else
                        rbtnTemperatureUnit0.setChecked(true);
                    // Elements 1 to 3 of the split interval are used directly as the hour, minute
                    // and second positions, which works because each spinner item's position
                    // equals its value.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // Uses the device interval directly instead of the spinner positions.
                    ShowLoggingCycle(interval);
                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }
                _ConfigManager.GetPDFSetting();
            } else
                OnReadConfig(false);
        }

        @Override
        public void onSetLogSetting(boolean status) {
            if (status) {
                // The PDF description is the trimmed text box, while the save-time length check
                // measured it before trimming.
                String language = AppBase.AppLanguage;
                String meaDescription = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(language, true, meaDescription);
            } else
                OnSaveConfig(false, null);
        }

        @Override
        public void onGetPDFSetting(boolean status, String language, boolean showData, String description) {
            if (status) {
                if (!StringUtil.IsNullOrEmpty(description))
                    etxtDescription.setText(description);
                _ConfigManager.GetAlarm();
            } else
                OnReadConfig(false);
        }

        @Override
        public void onSetPDFSetting(boolean status) {
            if (status) {
                // Lists go out in the unit currently checked, as kept by the unit listener; the
                // third list argument is null.
                _ConfigManager.SetAlarm(TempAlarmList, RhAlarmList, null);
            } else
                OnSaveConfig(false, null);
        }

        @Override
        public void onGetAlarm(boolean status, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (status) {
                // An alarm counts when its high or low limit is enabled, in either list.
                boolean hasAlarm = false;
                if (tempAlarmList != null) {
                    for (AlarmSetting m : tempAlarmList) {
                        if (m.getH_Enable() || m.getL_Enable())
                            hasAlarm = true;
                    }
                }
                if (rhAlarmList != null) {
                    for (AlarmSetting m : rhAlarmList) {
                        if (m.getH_Enable() || m.getL_Enable())
                            hasAlarm = true;
                    }
                }
                // Lists with nothing enabled are dropped, so null means no alarms here, and the
                // alarm screen then receives an empty string.
                if (hasAlarm) {
                    TempAlarmList = tempAlarmList;
                    RhAlarmList = rhAlarmList;
                    txtAlarms.setText(R.string.l_015);
                } else {
                    TempAlarmList = null;
                    RhAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }
                // Last read step; marks the read as complete.
                OnReadConfig(true);
            } else
                OnReadConfig(false);
        }

        @Override
        public void onSetAlarm(boolean status) {
            if (status) {
                // Uses the values last read or picked, with DST always false and the phone's
                // current time from Date.getTime(), which is milliseconds since the epoch.
                int timeZone = Config_TimeZone;
                int dateTimeFormat = Config_DateTimeFormat;
                long unixTimestamp = new Date().getTime();
                _ConfigManager.SetDateTime(timeZone, false, dateTimeFormat, unixTimestamp);
            } else
                OnSaveConfig(false, null);
        }

        @Override
        public void onSetSaveChanged(boolean status) {
            if (status) {
                // Captured before OnSaveConfig clears IsWriting, so the completion dialog shows
                // only when this reply belongs to a running save.
                boolean isWriting = IsWriting;
                try {
                    // The device entry is dropped and the thread waits one second before reporting
                    // success; the sleep runs on whichever thread delivers this callback.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                OnSaveConfig(true, null);
                if (isWriting) {
                    // After a successful save the screen closes when the user confirms.
                    _AlertDialog = new AlertDialog.Builder(TempU02bConfigActivity.this).setTitle(R.string.l_023).setMessage(R.string.l_027)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            }).show();
                }
            } else
                OnSaveConfig(false, null);
        }

        @Override
        public void onSetDeviceName(boolean status) {
        }

        @Override
        public void onSetPassword(boolean status) {
        }

        @Override
        public void onSetDeviceID(boolean status) {
        }

        @Override
        public void onSetBroadcastSetting(boolean status) {
        }

        @Override
        public void onStartDfu(boolean status) {
        }
    };

    //Read Config Handler
    public void ReadConfig() {
        // Ignores a second call while a read runs. The flag is set before connecting, so onNotify
        // knows to start the read once the link is ready.
        if (IsReading) return;
        IsReading = true;
        if (_ConfigManager == null) {
            Connect();
            return;
        }
        // A manager that exists but is no longer connected needs a fresh connect; the read then
        // resumes from onNotify.
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }
        StartReadConfig();
    }

    private void StartReadConfig() {
        try {
            // Starts the read chain with the date-time query; the progress dialog stays up until
            // OnReadConfig closes it.
            AppBase.ShowProgressDialog(TempU02bConfigActivity.this, getString(R.string.l_021));
            _ConfigManager.GetDateTime();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false);
        }
    }

    public void OnReadConfig(boolean isSuccess) {
        // Only the first completion acts; once IsReading is cleared, later calls return here.
        if (!IsReading) return;
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (isSuccess) {
            IsReadCompleted = true;
        } else {
            // On failure the device is dropped from AppBase and the only choice offered is to
            // leave the screen.
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(TempU02bConfigActivity.this).setTitle(R.string.l_023).setMessage(R.string.l_024)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Checks the form before a save and shows a dialog for the first problem found; it also
     * returns false on any exception.
     */
    private boolean CheckConfigurationParameters() {
        try {
            // Seconds from the spinner positions, e.g. 00:01:30 gives 0*3600 + 1*60 + 30 = 90.
            // Allowed range is 10 to 64800 s, so 00:00:05 is rejected.
            long loggingInterval_s = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition();
            if (loggingInterval_s < 10 || loggingInterval_s > 64800) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800)));
                return false;
            }
            long startDelay_s = (spinnerStartDelay_H.getSelectedItemPosition() * 3600) + (spinnerStartDelay_M.getSelectedItemPosition() * 60) + spinnerStartDelay_S.getSelectedItemPosition();
            // The spinners reach 4*3600 + 59*60 = 17940 s, so the 15240 s limit (4 h 14 m) is what
            // caps the delay; positions cannot produce a negative value.
            if (startDelay_s < 0 || startDelay_s > 15240) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_134) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(0) + "-" + AppBase.GetTimeSpanString(15240)));
                return false;
            }
            String userDefinedMessage = etxtDescription.getText().toString();
            if (!StringUtil.IsNullOrEmpty(userDefinedMessage)) {
                // Every character must be ASCII, code 0 to 127; any accented or CJK letter fails.
                if (!Pattern.matches("\\A\\p{ASCII}*\\z", userDefinedMessage)) {
                    AppBase.ShowDialog(this, AppBase.GetString(R.string.l_352));
                    return false;
                }
                // At most 110 characters, counted before the trim applied when the text is sent.
                if (!StringUtil.IsNullOrEmpty(userDefinedMessage) && userDefinedMessage.length() > 110) {
                    AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_246), 110));
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    //Save Config Handler
    public void SaveConfig() {
        // Validation runs before IsWriting is set, so a rejected form leaves no save pending.
        if (IsWriting) return;
        if (!CheckConfigurationParameters()) return;
        IsWriting = true;
        // Same connect-first path as ReadConfig; onNotify calls StartSaveConfig once connected.
        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }
        StartSaveConfig();
    }

    private void StartSaveConfig() {
        try {
            AppBase.ShowProgressDialog(TempU02bConfigActivity.this, getString(R.string.l_021));
            long loggingInterval = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition();
            long startDelay = (spinnerStartDelay_H.getSelectedItemPosition() * 3600) + (spinnerStartDelay_M.getSelectedItemPosition() * 60) + spinnerStartDelay_S.getSelectedItemPosition();
            // A hidden start-delay row means the delay is sent as 0, whatever the spinners show.
            if (layoutStartDelay.getVisibility() != View.VISIBLE)
                startDelay = 0;
            int unit = rbtnTemperatureUnit1.isChecked() ? 1 : 0;
            // First save step, using the same seconds formula as the validation; the reply arrives
            // in onSetLogSetting, and the remaining arguments are fixed at false or 0.
            _ConfigManager.SetLogSetting(loggingInterval, startDelay, false, false, unit, false, 0, 0, 0, 0);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    public void OnSaveConfig(boolean isSuccess, String message) {
        // Acts only while a save is pending, so repeated failure reports show one dialog. A
        // success here only closes the progress dialog; onSetSaveChanged shows the confirmation.
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();
            if (!isSuccess) {
                AppBase.RemoveBleDevice(_BleDevice);
                // The optional message is appended to the failure text; every caller in this class
                // passes null.
                _AlertDialog = new AlertDialog.Builder(TempU02bConfigActivity.this).setTitle(R.string.l_023).setMessage(getString(R.string.l_026) + (message == null ? "" : message))
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        try {
            // Only request code 3, the alarm screen started from txtAlarms, changes state; the
            // other codes read their extras without using them.
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    data.getExtras().getString("result");
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    data.getExtras().getString("configName");
                }
            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    data.getExtras();
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    Bundle b = data.getExtras();
                    String jsonTemp = b.getString("TempAlarmList");
                    String jsonRh = b.getString("RhAlarmList");
                    LogUtil.i(TAG, "onActivityResult: " + requestCode + " jsonTemp = " + jsonTemp + " jsonRh = " + jsonRh);
                    // An empty or missing string becomes null, matching how the lists were sent.
                    if (!StringUtil.IsNullOrEmpty(jsonTemp))
                        TempAlarmList = JSON.parseArray(jsonTemp, AlarmSetting.class);
                    else
                        TempAlarmList = null;
                    if (!StringUtil.IsNullOrEmpty(jsonRh))
                        RhAlarmList = JSON.parseArray(jsonRh, AlarmSetting.class);
                    else
                        RhAlarmList = null;
                    // Shows l_015 when at least one list is present and l_016 when both are null,
                    // the same choice onGetAlarm makes.
                    if (TempAlarmList == null && RhAlarmList == null)
                        txtAlarms.setText(R.string.l_016);
                    else
                        txtAlarms.setText(R.string.l_015);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Time zone and date format values that onSetAlarm sends; filled by the device read and
     * changed by the two pickers.
     */
    private int Config_TimeZone = 0;
    private int Config_DateTimeFormat = 0;

    /**
     * Offers every AppBase.TimeZone name; the chosen row's column 1 is parsed into the value
     * stored for saving.
     */
    public void txtTimeZone_click() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_039);
        String[] strings = new String[AppBase.TimeZone.length];
        for (int i = 0; i < AppBase.TimeZone.length; i++) {
            strings[i] = AppBase.TimeZone[i][0];
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[i][1]);
                txtTimeZone.setText(strings[i]);
                // Dismisses through the shared _AlertDialog field, which holds this picker while
                // it is open.
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    /**
     * zh-CN offers only YY/MM/DD, stored as 2; any other language offers MM/DD/YY and DD/MM/YY,
     * where the list index 0 or 1 is the stored value.
     */
    public void txtDateTimeFormat_click() {
        if (AppBase.AppLanguage.equals("zh-CN")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_040);
            final String[] strings = new String[]{"YY/MM/DD"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Config_DateTimeFormat = 2;//YY/MM/DD
                    txtDateTimeFormat.setText(strings[0]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = builder.create();
            _AlertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_040);
            final String[] strings = new String[]{"MM/DD/YY", "DD/MM/YY"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Config_DateTimeFormat = i;//0:MM/DD/YY,1:DD/MM/YY
                    txtDateTimeFormat.setText(strings[i]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = builder.create();
            _AlertDialog.show();
        }
    }

    /**
     * Displays 34560 divided by the number of intervals per day, each division done in integers;
     * an argument of 0 means read the interval from the spinners. E.g. 60 s: 86400/60 = 1440 per
     * day, 34560/1440 = 24; 10 s: 8640 per day, giving 4; 64800 s: 86400/64800 = 1, giving 34560.
     */
    public void ShowLoggingCycle(long loggingInterval) {
        try {
            if (loggingInterval == 0)
                loggingInterval = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition();
            if (loggingInterval > 0) {
                // An interval over 86400 s makes the inner division 0; the resulting
                // ArithmeticException is caught and logged, and the label keeps its old text.
                int count = (int) (34560L / (86400L / loggingInterval));
                txtLoggingCycle.setText(count + " " + getString(R.string.l_034));
            } else
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }
}
