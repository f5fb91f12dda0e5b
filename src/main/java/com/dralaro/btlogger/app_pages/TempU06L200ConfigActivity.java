/*
 * Runs a settings screen that reads a Bluetooth LE temperature logger's configuration into a form,
 * writes the edited form back to the device, and saves or loads the same form as named profiles in
 * ConfigProfileCache. Reading and writing are each a chain of asynchronous ConfigManager requests:
 * each IConfigCallback method checks its result and either issues the next request or ends the
 * chain through OnReadConfig or OnSaveConfig. IsReading and IsWriting are set before the first
 * request and tell the shared connect, notify and unlock steps which chain to continue. The
 * Config_* fields hold choices that have no widget of their own, such as start mode, password,
 * time zone, date format and PDF language. Save writes them to the device and to profiles together
 * with the spinner, switch and text values. onCreate validates the MAC from the intent, builds the
 * spinners and starts a read at once.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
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
import com.obvania.devices.TemperatureUnitType;
import com.obvania.devices.u06L200.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.ConfigProfileCache;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Config;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TempU06L200ConfigActivity extends AppCompatActivity {
    private final String TAG = "TempU06L200ConfigActivity";
    /**
     * Upper-cased MAC taken from the intent. onCreate closes the screen unless it matches the
     * six-pair hex pattern. It is the key for DeviceInfoCache, AppBase.GetBleDevice and
     * BleManager.connect.
     */
    public String InMac = null;
    private ImageView btnBack;
    private ImageView btnAdd;
    private TextView labDeviceType;
    private TextView labDeviceID;
    private EditText etxtDeviceName;
    private LinearLayout linearLayoutConfigurationProfile;
    private TextView txtConfigName;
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
    private TextView txtStartMode;
    private LinearLayout layoutStartTime;
    private Spinner spinnerStartTime_Year;
    private Spinner spinnerStartTime_Month;
    private Spinner spinnerStartTime_Day;
    private Spinner spinnerStartTime_H;
    private Spinner spinnerStartTime_M;
    private Spinner spinnerStartTime_S;
    private Switch switchStopButton;
    private Switch switchRepeatStart;
    private TextView txtAccessKey;
    private TextView txtAlarms;
    private LinearLayout layoutTimeZone;
    private TextView txtTimeZone;
    private TextView txtDateTimeFormat;
    private TextView txtDateTimeFormatSetting;
    private LinearLayout layoutShowTabularData;
    private Switch switchShowTabularData;
    private LinearLayout layoutLanguage;
    private TextView txtLanguage;
    private EditText etxtDescription;
    private LinearLayout btnSave;

    public BleDevice _BleDevice = null;
    /**
     * Password sent to the device by Unlock. It comes from the intent, then from DeviceInfoCache
     * when the intent gave none, then from the password dialog. onUnlock clears it in memory and
     * in the cache when the device reports it as invalid.
     */
    public String Password = "";

    public int Level = 0;
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * Only one chain runs at a time. ReadConfig and SaveConfig return early while their flag is
     * set, and OnReadConfig and OnSaveConfig clear it. onConnectFail and onDisConnected also reset
     * both flags.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Set once the read chain reaches onGetAlarm with success. After that, a failed reconnect
     * shows a tip but keeps the screen open so the user can still edit and retry the save.
     */
    public boolean IsReadCompleted = false;
    /**
     * Alarm list edited on the alarm screen and sent by SetAlarm. It is null when no entry has a
     * high or low alarm enabled, and its L and H values are converted in place whenever the
     * temperature unit radio changes.
     */
    public List<AlarmSetting> TempAlarmList = null;

    /**
     * Password and lock level that the save chain writes. They are kept apart from Password, which
     * only unlocks. The access key screen fills them, or onUnlock and onDeviceInfo fill them from
     * the device.
     */
    public String Config_Password = "";
    public int Config_PasswordLevel = 0;
    /**
     * 0 selects the start-delay row and 1 selects the start-time row. The same index is used for
     * the start-mode dialog items, so the dialog order must stay in step with these values.
     */
    private int Config_StartMode = 0;
    private int Config_TimeZone = 0;
    private int Config_DateTimeFormat = 0;
    private String Config_Language = "en-US";

    /**
     * Holds the most recent dialog. The list dialogs dismiss themselves through this field, so
     * each builder assigns it before show.
     */
    private Dialog _AlertDialog;

    /**
     * Connection events from BleManager. A success starts the notify and unlock steps, and a
     * failure or disconnect resets the reading and writing flags so a later ReadConfig or
     * SaveConfig can start again.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(TempU06L200ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());

            // Clears the device reference and flags, so the next Connect goes back to
            // AppBase.GetBleDevice or a new connect.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            // Without a completed read the form holds no device values, so the screen closes.
            // After a read it stays open.
            if (!IsReadCompleted) {
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);

            AppBase.CloseProgressDialog();
            // Only the first successful connection adopts the device and starts ConfigManager. A
            // repeated success while _BleDevice is set does nothing.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // The flags are dropped without calling OnReadConfig or OnSaveConfig. Their result
            // dialogs are therefore not shown on a disconnect, but the progress dialog is closed
            // here.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Device replies for both chains. Read: Notify, Unlock, GetDeviceInfo, GetDateTime,
     * GetLogSetting, GetPDFSetting, GetAlarm, then OnReadConfig(true). Save: Notify, Unlock,
     * SetDeviceName, SetDateTime, SetLogSetting, SetPDFSetting, SetAlarm, then SetPassword or
     * SetSaveChanged, then OnSaveConfig(true).
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onNotify(boolean success) {
            LogUtil.i(TAG, "onNotify: status => " + success);

            // A working notification is always followed by an unlock. Read and write both pass
            // through onUnlock before their first real request.
            if (success) {
                Unlock();
            } else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        // With isOK and passwordValid both true, the unlock password becomes the password written
        // back on save. IsReading or IsWriting, set before connecting, picks which chain starts.
        // With isOK true but passwordValid false, the cached password is cleared and the user is
        // asked for one. That prompt calls Unlock again.
        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isOK);

            if (isOK) {
                if (!passwordValid) {
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();

                    InputPassword();
                } else {
                    // A password already picked on the access key screen is kept. Only an empty
                    // one takes the unlock password.
                    if (StringUtil.IsNullOrEmpty(Config_Password)) {
                        Config_Password = Password;
                    }
                    if (IsReading) {
                        StartReadConfig();
                    } else if (IsWriting) {
                        StartSaveConfig();
                    }
                }
            } else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        // The access key label and Config_PasswordLevel are taken from the level the device
        // reports.
        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }

                int le = lockLevel;
                if (le == 0) {
                    txtAccessKey.setText(R.string.l_031);
                } else {
                    txtAccessKey.setText(R.string.l_032);
                }
                Config_PasswordLevel = le;
                // The device info step hands over to the date/time read, which is the next link in
                // the read chain.
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetDeviceID(boolean success) {

        }

        @Override
        public void onSetDeviceName(boolean success) {
            if (success) {
                // The written clock uses the app's time zone and the phone's current time, with
                // DST always false. The format index is the one last picked in the form or read
                // from the device.
                int timezone = AppBase.GetAppTimeZone();
                boolean dst = false;
                int datetimeformat = Config_DateTimeFormat;
                long datetime = new Date().getTime();
                _ConfigManager.SetDateTime(timezone, dst, datetimeformat, datetime);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (isOK) {
                Config_TimeZone = timeZone;
                // Column 1 of each AppBase.TimeZone row is parsed as the offset and column 0 is
                // the label. The first matching row wins, and with no match the label keeps its
                // old text while Config_TimeZone still takes the device value.
                for (int i = 0; i < AppBase.TimeZone.length; i++) {
                    int tz = Integer.parseInt(AppBase.TimeZone[i][1]);
                    if (tz == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[i][0]);
                        break;
                    }
                }
                String[] timeItems = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
                // Under en-US only formats 0 and 1 are kept, and any other device value becomes 0.
                // Every other app language forces format 2 whatever the device sent.
                if (AppBase.AppLanguage.equals("en-US")) {
                    if (dateTimeFormat == 1) {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(timeItems[1]);
                    } else {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(timeItems[0]);
                    }
                } else {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(timeItems[2]);
                }

                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetDateTime(boolean success) {
            if (success) {
                try {
                    //设置 Log Setting
                    long loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                            + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                            + spinnerLoggingInterval_S.getSelectedItemPosition();

                    //设置 Start Delay
                    long startDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600
                            + spinnerStartDelay_M.getSelectedItemPosition() * 60
                            + spinnerStartDelay_S.getSelectedItemPosition();
                    // The delay row is hidden in start mode 1, so a start time and a delay are
                    // never written together.
                    if (layoutStartDelay.getVisibility() != View.VISIBLE) {
                        startDelay = 0;
                    }

                    //设置 Options
                    boolean repeatStart = switchRepeatStart.isChecked();
                    // Radio 1 maps to unit id 1 and anything else to 0, the same mapping
                    // onGetLogSetting uses when reading.
                    int temperatureUnitTypeId = 0;
                    if (rbtnTemperatureUnit1.isChecked()) {
                        temperatureUnitTypeId = 1;
                    }
                    boolean stopButton = switchStopButton.isChecked();

                    //设置 Start Time
                    int startMode = Config_StartMode;
                    // The month position is passed straight through because Calendar months are
                    // 0-based, and the day gets +1. For example, positions 7, 2, 14 give
                    // 2025-03-15. The millisecond field keeps its value from getInstance because
                    // set does not touch it.
                    Calendar cl = Calendar.getInstance();
                    cl.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018,
                            spinnerStartTime_Month.getSelectedItemPosition(),
                            spinnerStartTime_Day.getSelectedItemPosition() + 1,
                            spinnerStartTime_H.getSelectedItemPosition(),
                            spinnerStartTime_M.getSelectedItemPosition(),
                            spinnerStartTime_S.getSelectedItemPosition());
                    Date date = cl.getTime();
                    long startTime = date.getTime();

                    //设置Log Setting
                    _ConfigManager.SetLogSetting(loggingInterval, startDelay, repeatStart, false, temperatureUnitTypeId, stopButton, startMode, startTime, 0, 0);
                } catch (Exception ex) {
                    // Any exception while reading the widgets, for example from Calendar, ends the
                    // save chain as a failure instead of leaving it waiting for a reply.
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart,
                                    boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (isOK) {
                try {
                    // Errors anywhere in this block are only logged. The chain still moves on to
                    // GetPDFSetting, so one bad field does not stop the read.
                    if (temperatureUnit == 1) {
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }

                    // Elements 1 to 3 of the span array go to the hour, minute and second
                    // spinners. Positions equal values because SetTimeSpanSpinner lists 0..max, so
                    // 3725 seconds selects 01, 02, 05.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // The device interval is passed directly so the cycle matches the device value
                    // even before the spinner listeners fire.
                    ShowLoggingCycle(interval);

                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);

                    if (repeatStart) {
                        switchRepeatStart.setChecked(true);
                    } else {
                        switchRepeatStart.setChecked(false);
                    }

                    if (stopButton) {
                        switchStopButton.setChecked(true);
                    } else {
                        switchStopButton.setChecked(false);
                    }

                    String[] items = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
                    // Any start mode other than 1 is shown as mode 0 and restores the delay row.
                    if (startMode == 1) {
                        Config_StartMode = 1;
                        txtStartMode.setText(items[1]);
                        layoutStartTime.setVisibility(View.VISIBLE);
                        layoutStartDelay.setVisibility(View.GONE);

                        try {
                            //显示Start Time

                            Date dt = new Date();
                            // The stored start time is split into local-time fields to select the
                            // date spinners. The year index is year-2018, and the month and day
                            // indexes are the 1-based values minus one.
                            dt.setTime(startTime);
                            Calendar cl = Calendar.getInstance();
                            cl.setTime(dt);

                            int year = cl.get(Calendar.YEAR);
                            int month = cl.get(Calendar.MONTH) + 1;
                            int day = cl.get(Calendar.DATE);
                            int hour = cl.get(Calendar.HOUR_OF_DAY);
                            int minute = cl.get(Calendar.MINUTE);
                            int second = cl.get(Calendar.SECOND);

                            try {
                                // Years before 2018 fall back to the first entry. The year spinner
                                // ends five years ahead.
                                if (year > 2018) {
                                    spinnerStartTime_Year.setSelection(year - 2018);
                                } else {
                                    spinnerStartTime_Year.setSelection(0);
                                }
                                if (month > 0) {
                                    spinnerStartTime_Month.setSelection(month - 1);
                                } else {
                                    spinnerStartTime_Month.setSelection(0);
                                }
                                if (day > 0) {
                                    spinnerStartTime_Day.setSelection(day - 1);
                                } else {
                                    spinnerStartTime_Day.setSelection(0);
                                }

                                spinnerStartTime_H.setSelection(hour);
                                spinnerStartTime_M.setSelection(minute);
                                spinnerStartTime_S.setSelection(second);
                            } catch (Exception e) {

                            }
                        } catch (Exception ex) {

                        }
                    } else {
                        Config_StartMode = 0;
                        txtStartMode.setText(items[0]);
                        layoutStartTime.setVisibility(View.GONE);
                        layoutStartDelay.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }

                // Continues the read chain whether or not the form updates above succeeded.
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetLogSetting(boolean success) {
            if (success) {
                // The PDF language written is the app language, not Config_Language, and showGraph
                // is always true. The description is trimmed here, while the length check in
                // CheckConfigurationParameters measures the untrimmed text.
                String language = AppBase.AppLanguage;
                boolean showGraph = true;
                String description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(language, showGraph, description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            if (isOK) {
                String[] languages = new String[]{"zh-CN", "en-US"};

                // An empty language leaves Config_Language and its label unchanged. Any value
                // other than en-US is shown and stored as zh-CN.
                if (!StringUtil.IsNullOrEmpty(language)) {
                    if (language.equals("en-US")) {
                        Config_Language = languages[1];
                        txtLanguage.setText(getString(R.string.l_014));
                    } else {
                        Config_Language = languages[0];
                        txtLanguage.setText(getString(R.string.l_013));
                    }
                }
                if (showData) {
                    switchShowTabularData.setChecked(true);
                } else {
                    switchShowTabularData.setChecked(false);
                }
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }

                // The PDF step hands over to the alarm read, the last request of the read chain.
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetPDFSetting(boolean success) {
            if (success) {
                // Only the first alarm list is sent; the other two arguments are null.
                // TempAlarmList itself may be null when no alarm is enabled.
                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (isOK) {
                boolean alarms = false;

                // Only the first list is examined. rhAlarmList and tempAlarmList1 are ignored.
                if (tempAlarmList != null) {
                    for (int i = 0; i < tempAlarmList.size(); i++) {
                        if (tempAlarmList.get(i).getH_Enable() || tempAlarmList.get(i).getL_Enable()) {
                            alarms = true;
                        }
                    }
                }

                // The list is kept only when at least one entry has its high or low alarm enabled.
                // A list with every alarm off is dropped to null.
                if (alarms) {
                    TempAlarmList = tempAlarmList;
                    txtAlarms.setText(R.string.l_015);
                } else {
                    TempAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }

                // Reaching the end of the alarm read is the only place that reports a successful
                // read.
                OnReadConfig(true);
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetAlarm(boolean success) {
            if (success) {
                // Lock level 0 clears the password with null. A non-zero level is sent with
                // Config_Password when one exists. Otherwise the password step is skipped and the
                // chain goes straight to SetSaveChanged.
                if (Config_PasswordLevel == 0) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                } else {
                    if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                        _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                    } else {
                        _ConfigManager.SetSaveChanged(false);
                    }
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetPassword(boolean success) {
            if (success) {
                // The password step hands over to SetSaveChanged, the last request of the save
                // chain.
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetSaveChanged(boolean success) {
            if (success) {
                // The flag is copied before OnSaveConfig, which clears IsWriting. Without the copy
                // the completion dialog below would never show.
                boolean isWriting = IsWriting;
                try {
                    AppBase.RemoveBleDevice(_BleDevice);
                    // The device is dropped from AppBase's list, followed by a one-second pause,
                    // before success is reported. An interrupt only cuts the pause short.
                    Thread.sleep(1000);
                } catch (InterruptedException exception) {
                }
                // Closes the progress dialog and clears IsWriting. On success OnSaveConfig shows
                // nothing, so the dialog below is the user's confirmation.
                OnSaveConfig(true, null);

                if (isWriting) {
                    _AlertDialog = new AlertDialog.Builder(TempU06L200ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setMessage(R.string.l_027)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .show();
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {

        }

        @Override
        public void onSetBroadcastSetting(boolean success) {

        }

        @Override
        public void onStartDfu(boolean success) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempu06l200_config);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        // The button is disabled before finish so a second tap cannot act while the screen is
        // closing.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnBack.setEnabled(false);
                finish();
            }
        });

        btnAdd = (ImageView) findViewById(R.id.btnAdd);
        labDeviceType = (TextView) findViewById(R.id.labDeviceType);
        labDeviceID = (TextView) findViewById(R.id.labDeviceID);
        etxtDeviceName = (EditText) findViewById(R.id.etxtDeviceName);
        linearLayoutConfigurationProfile = (LinearLayout) findViewById(R.id.linearLayoutConfigurationProfile);
        txtConfigName = (TextView) findViewById(R.id.txtConfigName);
        rbtnTemperatureUnit = (RadioGroup) findViewById(R.id.rbtnTemperatureUnit);
        rbtnTemperatureUnit0 = (RadioButton) findViewById(R.id.rbtnTemperatureUnit0);
        rbtnTemperatureUnit1 = (RadioButton) findViewById(R.id.rbtnTemperatureUnit1);
        spinnerLoggingInterval_H = (Spinner) findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = (Spinner) findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = (Spinner) findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = (TextView) findViewById(R.id.txtLoggingCycle);
        layoutStartDelay = (LinearLayout) findViewById(R.id.layoutStartDelay);
        spinnerStartDelay_H = (Spinner) findViewById(R.id.spinnerStartDelay_H);
        spinnerStartDelay_M = (Spinner) findViewById(R.id.spinnerStartDelay_M);
        spinnerStartDelay_S = (Spinner) findViewById(R.id.spinnerStartDelay_S);
        txtStartMode = (TextView) findViewById(R.id.txtStartMode);
        layoutStartTime = (LinearLayout) findViewById(R.id.layoutStartTime);
        spinnerStartTime_Year = (Spinner) findViewById(R.id.spinnerStartTime_Year);
        spinnerStartTime_Month = (Spinner) findViewById(R.id.spinnerStartTime_Month);
        spinnerStartTime_Day = (Spinner) findViewById(R.id.spinnerStartTime_Day);
        spinnerStartTime_H = (Spinner) findViewById(R.id.spinnerStartTime_H);
        spinnerStartTime_M = (Spinner) findViewById(R.id.spinnerStartTime_M);
        spinnerStartTime_S = (Spinner) findViewById(R.id.spinnerStartTime_S);
        switchStopButton = (Switch) findViewById(R.id.switchStopButton);
        switchRepeatStart = (Switch) findViewById(R.id.switchRepeatStart);
        txtAccessKey = (TextView) findViewById(R.id.txtAccessKey);
        txtAlarms = (TextView) findViewById(R.id.txtAlarms);
        layoutTimeZone = (LinearLayout) findViewById(R.id.layoutTimeZone);
        txtTimeZone = (TextView) findViewById(R.id.txtTimeZone);
        txtDateTimeFormat = (TextView) findViewById(R.id.txtDateTimeFormat);
        txtDateTimeFormatSetting = (TextView) findViewById(R.id.txtDateTimeFormatSetting);
        layoutShowTabularData = (LinearLayout) findViewById(R.id.layoutShowTabularData);
        switchShowTabularData = (Switch) findViewById(R.id.switchShowTabularData);
        layoutLanguage = (LinearLayout) findViewById(R.id.layoutLanguage);
        txtLanguage = (TextView) findViewById(R.id.txtLanguage);
        etxtDescription = (EditText) findViewById(R.id.etxtDescription);
        btnSave = (LinearLayout) findViewById(R.id.btnSave);


        txtStartMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtStartMode_click();
            }
        });
        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each launcher disables its view and re-enables it after 2000 ms. This stops a
                // double tap from starting two result screens with the same request code.
                linearLayoutConfigurationProfile.setEnabled(false);
                Intent intent = new Intent(TempU06L200ConfigActivity.this, ConfigActivity.class);
                Bundle bundle = new Bundle();
                // Marks the profile screen as opened for a result. Its reply arrives as request
                // code 1 with the chosen profile name.
                bundle.putString("isResult", "1");
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);

                linearLayoutConfigurationProfile.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutConfigurationProfile.setEnabled(true);
                    }
                }, 2000);
            }
        });
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(TempU06L200ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                // The access key screen gets the password and level to be written, not the unlock
                // password. Its reply under request code 2 replaces both.
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", "" + Config_PasswordLevel);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);

                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAccessKey.setEnabled(true);
                    }
                }, 2000);
            }
        });
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Alarm limits follow the unit change in place. For example, 25.0 °C becomes
                // 25×1.8+32 = 77.0 °F, and back becomes (77−32)/1.8 = 25.0. Each value is rounded
                // to one decimal through ToOneDecimal.
                try {
                    //温度单位已修改
                    if (TempAlarmList != null) {
                        //现在是F
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarm = TempAlarmList.get(i);
                                if (alarm != null) {
                                    // Limits at or below -1000 are left unconverted.
                                    if (alarm.L > -1000) {
                                        alarm.L = Double.parseDouble(StringUtil.ToOneDecimal(alarm.getL() * 1.8 + 32));
                                    }
                                    if (alarm.H > -1000) {
                                        alarm.H = Double.parseDouble(StringUtil.ToOneDecimal(alarm.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        }
                        //现在是C
                        else {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarm = TempAlarmList.get(i);
                                if (alarm != null) {
                                    if (alarm.L > -1000) {
                                        alarm.L = Double.parseDouble(StringUtil.ToOneDecimal((alarm.getL() - 32.0) / 1.8));
                                    }
                                    if (alarm.H > -1000) {
                                        alarm.H = Double.parseDouble(StringUtil.ToOneDecimal((alarm.getH() - 32.0) / 1.8));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }
        });
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtAlarms.setEnabled(false);
                int temperatureUnitTypeId = 0;
                if (rbtnTemperatureUnit1.isChecked()) {
                    temperatureUnitTypeId = 1;
                }
                Intent intent = new Intent(TempU06L200ConfigActivity.this, TempU06L200ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit", "" + temperatureUnitTypeId);
                // The list travels as a JSON string. An empty string stands for no list, which the
                // alarm screen's reply under request code 3 mirrors.
                bundle.putString("AlarmList", TempAlarmList != null ? JSON.toJSONString(TempAlarmList) : "");
                intent.putExtras(bundle);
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
        txtLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLanguage_click();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAdd.setEnabled(false);
                InputConfigFileName();

                btnAdd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnAdd.setEnabled(true);
                    }
                }, 2000);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveConfig();
            }
        });

        try {
            // Each extra is read in order inside one try. If Mac is missing, the following lines
            // are skipped and the MAC check below closes the screen. If Password is missing, its
            // toUpperCase throws and Level is not parsed, so Level stays 0.
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.TempU06L200));
            Password = getIntent().getExtras().getString("Password").toUpperCase();
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        } catch (Exception ex) {

        }

        // Needs six colon-separated pairs of upper-case hex digits, such as 0A:1B:2C:3D:4E:5F.
        // Lower-case input already passed because of the toUpperCase above.
        if (StringUtil.IsNullOrEmpty(InMac) || (!InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})"))) {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }

        try {
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();

            // An unlock password from the intent takes precedence over the one cached for this
            // MAC.
            if (StringUtil.IsNullOrEmpty(Password)) {
                Password = _Cache.getPassword();
            }
        } catch (Exception ex) {

        }

        // The spinners get their adapters before ReadConfig, because the read callbacks select
        // positions in them.
        SetControl();

        ReadConfig();
    }

    public void SetControl() {
        try {
            // Interval positions reach 18:59:59 (68399 s), although CheckConfigurationParameters
            // accepts only 10 to 64800 seconds.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            // Delay positions reach 04:59:00, above the 15240-second limit (04:14:00) that
            // CheckConfigurationParameters enforces. The seconds spinner holds only 00.
            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);

            // The year list runs from 2018 to five years past the current year. For example, in
            // 2025 it has 13 entries, 2018 to 2030.
            SetTimeSpanSpinnerYear(spinnerStartTime_Year, 2018, Calendar.getInstance().get(Calendar.YEAR) + 5);
            SetTimeSpanSpinnerMonth(spinnerStartTime_Month);
            SetTimeSpanSpinnerDay(spinnerStartTime_Day);
            SetTimeSpanSpinner(spinnerStartTime_H, 23);
            SetTimeSpanSpinner(spinnerStartTime_M, 59);
            SetTimeSpanSpinner(spinnerStartTime_S, 59);

            layoutStartTime.setVisibility(View.GONE);
            layoutStartDelay.setVisibility(View.VISIBLE);

            // Any interval change recomputes the logging cycle from the spinners, because
            // ShowLoggingCycle(0) means to read the current selections.
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // These three rows stay hidden. Their fields are still filled by reads and profiles
            // and are still saved.
            layoutTimeZone.setVisibility(View.GONE);
            layoutLanguage.setVisibility(View.GONE);
            layoutShowTabularData.setVisibility(View.GONE);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    public void ShowConfigProfile(String name) {
        try {
            // Loads the profile named in the cache. A missing config leaves the form untouched,
            // and any exception only shows a tip.
            ConfigProfileCache fl = new ConfigProfileCache(name);
            fl.GetCache();
            Config config = fl.getConfig();
            // Nothing here sends to the device. Loading a profile only fills the form until the
            // user presses save.
            if (config == null) {
                return;
            }

            if (config.TemperatureUnitTypeID == TemperatureUnitType.F) {
                rbtnTemperatureUnit1.setChecked(true);
            } else {
                rbtnTemperatureUnit0.setChecked(true);
            }

            // Same span-to-spinner mapping as onGetLogSetting. The delay is shown even in start
            // mode 1, where the save chain then writes 0.
            spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[1]);
            spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[2]);
            spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[3]);
            ShowLoggingCycle(config.LoggingInterval);

            spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[1]);
            spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[2]);
            spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[3]);

            if (config.RepeatStart) {
                switchRepeatStart.setChecked(true);
            } else {
                switchRepeatStart.setChecked(false);
            }

            if (config.StopButton) {
                switchStopButton.setChecked(true);
            } else {
                switchStopButton.setChecked(false);
            }

            String[] items = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
            if (config.StartMode == 1) {
                Config_StartMode = 1;
                txtStartMode.setText(items[1]);
                layoutStartTime.setVisibility(View.VISIBLE);
                layoutStartDelay.setVisibility(View.GONE);

                try {
                    //显示Start Time

                    Date dt = new Date();
                    dt.setTime(config.StartTime);
                    Calendar cl = Calendar.getInstance();
                    cl.setTime(dt);

                    int year = cl.get(Calendar.YEAR);
                    int month = cl.get(Calendar.MONTH) + 1;
                    int day = cl.get(Calendar.DATE);
                    int hour = cl.get(Calendar.HOUR_OF_DAY);
                    int minute = cl.get(Calendar.MINUTE);
                    int second = cl.get(Calendar.SECOND);

                    try {
                        if (year > 2018) {
                            spinnerStartTime_Year.setSelection(year - 2018);
                        } else {
                            spinnerStartTime_Year.setSelection(0);
                        }
                        if (month > 0) {
                            spinnerStartTime_Month.setSelection(month - 1);
                        } else {
                            spinnerStartTime_Month.setSelection(0);
                        }
                        if (day > 0) {
                            spinnerStartTime_Day.setSelection(day - 1);
                        } else {
                            spinnerStartTime_Day.setSelection(0);
                        }

                        spinnerStartTime_H.setSelection(hour);
                        spinnerStartTime_M.setSelection(minute);
                        spinnerStartTime_S.setSelection(second);
                    } catch (Exception e) {

                    }

                } catch (Exception ex) {

                }
            } else {
                Config_StartMode = 0;
                txtStartMode.setText(items[0]);
                layoutStartTime.setVisibility(View.GONE);
                layoutStartDelay.setVisibility(View.VISIBLE);
            }

            // Config_TimeZone takes the profile value even when no row in AppBase.TimeZone matches
            // it.
            Config_TimeZone = config.TimeZone;
            for (int i = 0; i < AppBase.TimeZone.length; i++) {
                int tz = Integer.parseInt(AppBase.TimeZone[i][1]);
                if (tz == config.TimeZone) {
                    txtTimeZone.setText(AppBase.TimeZone[i][0]);
                    break;
                }
            }
            String[] timeItems = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
            if (AppBase.AppLanguage.equals("en-US")) {
                if (config.DateTimeFormat == 1) {
                    Config_DateTimeFormat = 1;
                    txtDateTimeFormat.setText(timeItems[1]);
                } else {
                    Config_DateTimeFormat = 0;
                    txtDateTimeFormat.setText(timeItems[0]);
                }
            } else {
                Config_DateTimeFormat = 2;
                txtDateTimeFormat.setText(timeItems[2]);
            }

            String[] languages = new String[]{"zh-CN", "en-US"};
            if (!StringUtil.IsNullOrEmpty(config.Language)) {
                if (config.Language.equals("en-US")) {
                    Config_Language = languages[1];
                    txtLanguage.setText(getString(R.string.l_014));
                } else {
                    Config_Language = languages[0];
                    txtLanguage.setText(getString(R.string.l_013));
                }
            }
            if (config.ShowTabularData) {
                switchShowTabularData.setChecked(true);
            } else {
                switchShowTabularData.setChecked(false);
            }
            if (!StringUtil.IsNullOrEmpty(config.Description)) {
                etxtDescription.setText(config.Description);
            }

            // Same rule as onGetAlarm: the profile's list is kept only if some entry has a high or
            // low alarm enabled.
            boolean alarms = false;
            if (config.TempAlarmList != null) {
                for (int i = 0; i < config.TempAlarmList.size(); i++) {
                    if (config.TempAlarmList.get(i).getH_Enable() || config.TempAlarmList.get(i).getL_Enable()) {
                        alarms = true;
                    }
                }
            }
            if (alarms) {
                TempAlarmList = config.TempAlarmList;
                txtAlarms.setText(R.string.l_015);
            } else {
                TempAlarmList = null;
                txtAlarms.setText(R.string.l_016);
            }
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_017));
        }
    }

    public void SetTimeSpanSpinner(Spinner spinner, int max) {
        // Builds max+1 two-digit items from 00 to max, so a selected position is also its numeric
        // value. With max 0 the spinner has only 00.
        String[] items = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            items[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void SetTimeSpanSpinnerYear(Spinner spinner, int min, int max) {
        // Holds years min..max inclusive, padded to four digits, so the position plus min is the
        // year.
        String[] items = new String[max - min + 1];
        for (int i = 0; i < max - min + 1; i++) {
            items[i] = StringUtil.PadLeft("" + (min + i), 4);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        // Items 01 to 12. Position = month−1, which matches Calendar's 0-based months directly.
        String[] items = new String[12];
        for (int i = 0; i < 12; i++) {
            items[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        // Always 31 days. An impossible date such as 31 February is caught later with
        // GetMaxDayByYearMonth, not here.
        String[] items = new String[31];
        for (int i = 0; i < 31; i++) {
            items[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        // Numeric, masked input limited to six characters, and prefilled with the current Password
        // when there is one.
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The entered password replaces Password and is cached for this MAC
                            // before the unlock is retried. An empty entry is stored and sent as
                            // empty.
                            Password = txtPassword.getText().toString();

                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception ex) {

                        }

                        // Unlock runs again with the new password, and onUnlock either continues
                        // the pending chain or asks again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog cannot be cancelled, so refusing the password always closes
                        // the screen.
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public void Connect() {
        // A device already in AppBase's list is reused without a new connect. Otherwise BleManager
        // connects by MAC and onConnectSuccess continues.
        BleDevice device = AppBase.GetBleDevice(InMac);
        if (device == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        } else {
            if (_BleDevice == null) {
                _BleDevice = device;
                InitConfigManager();
            }
        }
    }

    public void InitConfigManager() {
        try {
            // The manager is created and bound to _BleDevice only once. Later calls reuse it and
            // only issue Notify again, which restarts the unlock step.
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            // Notify is the entry to both chains. Its reply arrives in onNotify.
            _ConfigManager.Notify();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    public void ReadConfig() {
        // Ignores a second request while a read is in flight.
        if (IsReading) {
            return;
        }
        // The flag must be set before connecting. The connect and unlock callbacks read it to
        // decide that the read chain should start.
        IsReading = true;
        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }
        StartReadConfig();
    }

    private void StartReadConfig() {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            // First request of the read chain. Its reply goes to onDeviceInfo.
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false);
        }
    }

    public void Unlock() {
        if (_ConfigManager == null) {
            return;
        }
        try {
            // Without a manager the call does nothing, so a password typed before the connection
            // exists is only stored.
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    public void OnReadConfig(boolean success) {
        // Only the first result of a read counts. Later success or failure calls find IsReading
        // false and do nothing.
        if (IsReading) {
            IsReading = false;
            AppBase.CloseProgressDialog();
            if (!success) {
                // A failed read drops the device from AppBase's list, so the next attempt cannot
                // reuse its handle. Accepting the dialog closes the screen.
                AppBase.RemoveBleDevice(_BleDevice);
                _AlertDialog = new AlertDialog.Builder(TempU06L200ConfigActivity.this)
                        .setTitle(R.string.l_023)
                        .setMessage(R.string.l_024)
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                IsReadCompleted = true;
            }
        }
    }

    private boolean CheckConfigurationParameters() {
        try {
            //检测Device Name
            String deviceName = etxtDeviceName.getText().toString().trim();
            if (!StringUtil.IsNullOrEmpty(deviceName)) {
                // The limit is 15 UTF-8 bytes, not characters. For example, five CJK characters of
                // three bytes each use all 15.
                if (deviceName.getBytes("UTF-8").length > 15) {
                    AppBase.ShowDialog(TempU06L200ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 15));
                    return false;
                }
            }

            //检测 Logging Interval
            long loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                    + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();
            // The interval must be between 10 seconds and 18 hours. For example, 00:00:05 and
            // 18:00:01 are both rejected.
            if (loggingInterval >= 10 && loggingInterval <= 64800) {
            } else {
                AppBase.ShowDialog(TempU06L200ConfigActivity.this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800)));
                return false;
            }

            //检测 Start Delay
            long startDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600
                    + spinnerStartDelay_M.getSelectedItemPosition() * 60
                    + spinnerStartDelay_S.getSelectedItemPosition();
            // Zero is allowed. The upper limit, 15240 seconds, is 4 h 14 min.
            if (startDelay >= 0 && startDelay <= 15240) {

            } else {
                AppBase.ShowDialog(TempU06L200ConfigActivity.this, AppBase.GetString(R.string.l_134) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(0) + "-" + AppBase.GetTimeSpanString(15240)));
                return false;
            }

            //检测开始日期是否合法
            int year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            // Catches dates that the 31-day spinner allows but the month does not, such as
            // 2023-02-30. The check runs even in start mode 0.
            int maxDay = DateUtil.GetMaxDayByYearMonth(year, month);
            if (maxDay < day) {
                AppBase.ShowDialog(TempU06L200ConfigActivity.this, getString(R.string.l_281));
                return false;
            }

            //检测PDF描述
            String description = etxtDescription.getText().toString();
            if (!StringUtil.IsNullOrEmpty(description)) {
                //中文 55汉字，英文110字母
                int desc = 55;
                // The description limit is 55 characters when the app language is zh-CN and 110
                // for any other language. It counts Java chars, not bytes.
                if (!AppBase.AppLanguage.equals("zh-CN")) {
                    desc = 110;
                }
                if (!StringUtil.IsNullOrEmpty(description)) {
                    if (description.length() > desc) {
                        AppBase.ShowDialog(TempU06L200ConfigActivity.this, String.format(AppBase.GetString(R.string.l_246), desc));
                        return false;
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception while checking counts as invalid input, and nothing is shown to the
            // user.
            return false;
        }
        return true;
    }

    public void SaveConfig() {
        // Save is ignored while a save is in flight. The form is checked before IsWriting is set,
        // so rejected input never starts a connection.
        if (IsWriting) {
            return;
        }
        //检测配置参数
        if (!CheckConfigurationParameters()) {
            return;
        }
        // Set before connecting for the same reason as in ReadConfig: onUnlock reads it to start
        // the save chain.
        IsWriting = true;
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
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));

            //设置 Device Name
            String deviceName = etxtDeviceName.getText().toString().trim();
            // First write of the save chain. Its reply goes to onSetDeviceName, which carries on
            // to the clock.
            _ConfigManager.SetDeviceName(deviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    public void OnSaveConfig(boolean success, String message) {
        // Only the first result of a save counts. On success nothing is shown here, and
        // onSetSaveChanged opens the completion dialog itself.
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();
            if (!success) {
                // A failed write also drops the device from AppBase's list, and accepting the
                // dialog closes the screen.
                AppBase.RemoveBleDevice(_BleDevice);
                _AlertDialog = new AlertDialog.Builder(TempU06L200ConfigActivity.this)
                        .setTitle(R.string.l_023)
                        .setMessage(getString(R.string.l_026) + (message == null ? "" : message))
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Backing out of this dialog closes only the dialog, and the screen stays open.
     */
    public void InputConfigFileName() {
        final EditText txtFileName = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.l_247)
                .setView(txtFileName)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The name is used as typed, including an empty one, and nothing
                            // checks whether a profile with that name already exists.
                            final String fileName = txtFileName.getText().toString();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SaveConfigFile(fileName);
                                }
                            });
                        } catch (Exception ex) {

                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    public void SaveConfigFile(final String fileName) {
        try {
            //检测开始日期是否合法
            int year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            // Only the calendar date is checked before saving a profile. The interval and delay
            // limits that CheckConfigurationParameters enforces are not applied here.
            int maxDay = DateUtil.GetMaxDayByYearMonth(year, month);
            if (maxDay < day) {
                AppBase.ShowTips(getString(R.string.l_281));
                return;
            }

            Config config = new Config();
            if (rbtnTemperatureUnit1.isChecked()) {
                config.TemperatureUnitTypeID = TemperatureUnitType.F;
            } else {
                config.TemperatureUnitTypeID = TemperatureUnitType.C;
            }

            long loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                    + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();
            config.LoggingInterval = loggingInterval;

            //设置 Start Delay
            long startDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600
                    + spinnerStartDelay_M.getSelectedItemPosition() * 60
                    + spinnerStartDelay_S.getSelectedItemPosition();
            config.StartDelay = startDelay;

            //设置 Start Time
            int startMode = Config_StartMode;
            Calendar cl = Calendar.getInstance();
            cl.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018,
                    spinnerStartTime_Month.getSelectedItemPosition(),
                    spinnerStartTime_Day.getSelectedItemPosition() + 1,
                    spinnerStartTime_H.getSelectedItemPosition(),
                    spinnerStartTime_M.getSelectedItemPosition(),
                    spinnerStartTime_S.getSelectedItemPosition());
            Date date = cl.getTime();
            long startTime = date.getTime();
            config.StartMode = startMode;
            // The start time is stored only for mode 1. Mode 0 stores 0, while the delay is stored
            // in both modes.
            if (startMode == 1) {
                config.StartTime = startTime;
            } else {
                config.StartTime = 0;
            }


            boolean stopButton = switchStopButton.isChecked();
            config.StopButton = stopButton;

            boolean repeatStart = switchRepeatStart.isChecked();
            config.RepeatStart = repeatStart;

            // The profile keeps the password and level to be written, plus the alarm list, which
            // may be null.
            config.Locklevel = Config_PasswordLevel;
            config.Password = Config_Password;

            config.TempAlarmList = TempAlarmList;

            config.TimeZone = Config_TimeZone;
            config.DST = false;
            config.DateTimeFormat = Config_DateTimeFormat;

            boolean showGraph = switchShowTabularData.isChecked();
            config.ShowTabularData = showGraph;

            String language = Config_Language;
            config.Language = language;
            String description = etxtDescription.getText().toString();
            config.Description = description;

            // Stores the assembled Config under the given name. Loading it later goes through
            // ShowConfigProfile and request code 1.
            ConfigProfileCache fl = new ConfigProfileCache(fileName);
            fl.setConfig(config);
            fl.SubmitChange();

            _AlertDialog = new AlertDialog.Builder(TempU06L200ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_027)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The profile label changes only after the user accepts the
                            // confirmation.
                            txtConfigName.setText(fileName);
                        }
                    }).show();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_028));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        // Request code 0 is not started anywhere in this class. Codes 1, 2 and 3 answer the
        // profile, access key and alarm screens launched from onCreate.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    String name = bundle.getString("result");
                    etxtDeviceName.setText(name);
                } catch (Exception ex) {

                }
            }
        } else {
            // A chosen profile first sets the label and then loads its values into the form.
            if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle bundle = data.getExtras();
                        String name = bundle.getString("configName");

                        txtConfigName.setText(name);
                        ShowConfigProfile(name);
                    } catch (Exception ex) {

                    }
                }
            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle bundle = data.getExtras();
                        // The password is assigned before the level is parsed. A bad Level string
                        // still keeps the new password and leaves the old level and label.
                        Config_Password = bundle.getString("Password");
                        Config_PasswordLevel = Integer.parseInt(bundle.getString("Level"));

                        try {
                            if (Config_PasswordLevel == 0) {
                                txtAccessKey.setText(R.string.l_031);
                            } else {
                                txtAccessKey.setText(R.string.l_032);
                            }
                        } catch (Exception e) {

                        }
                    } catch (Exception ex) {

                    }
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    try {
                        Bundle bundle = data.getExtras();
                        String alarmList = bundle.getString("AlarmList");
                        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + alarmList);
                        if (!StringUtil.IsNullOrEmpty(alarmList)) {
                            // The alarm screen returns the whole list, which replaces
                            // TempAlarmList. An empty string clears it.
                            TempAlarmList = JSON.parseArray(alarmList, AlarmSetting.class);
                        } else {
                            TempAlarmList = null;
                        }
                        List<AlarmSetting> list = TempAlarmList;
                        try {
                            // Unlike the read and profile paths, any non-null returned list counts
                            // as alarms set, even if every entry is disabled.
                            if (list != null) {
                                txtAlarms.setText(R.string.l_015);
                            } else {
                                txtAlarms.setText(R.string.l_016);
                            }
                        } catch (Exception e) {

                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    public void txtStartMode_click() {
        // The item index becomes Config_StartMode directly, so index 0 is delay mode and index 1
        // is start-time mode.
        final String[] items = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_035);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                Config_StartMode = index;
                txtStartMode.setText(items[index]);
                if (index == 1) {
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutStartDelay.setVisibility(View.GONE);

                    try {
                        //显示Start Time
                        Date dt = new Date();

                        // Picking start-time mode preselects the current local time, using the
                        // same index arithmetic as onGetLogSetting.
                        Calendar cl = Calendar.getInstance();
                        cl.setTime(dt);

                        int year = cl.get(Calendar.YEAR);
                        int month = cl.get(Calendar.MONTH) + 1;
                        int day = cl.get(Calendar.DATE);
                        int hour = cl.get(Calendar.HOUR_OF_DAY);
                        int minute = cl.get(Calendar.MINUTE);
                        int second = cl.get(Calendar.SECOND);

                        try {
                            if (year > 2018) {
                                spinnerStartTime_Year.setSelection(year - 2018);
                            } else {
                                spinnerStartTime_Year.setSelection(0);
                            }
                            if (month > 0) {
                                spinnerStartTime_Month.setSelection(month - 1);
                            } else {
                                spinnerStartTime_Month.setSelection(0);
                            }
                            if (day > 0) {
                                spinnerStartTime_Day.setSelection(day - 1);
                            } else {
                                spinnerStartTime_Day.setSelection(0);
                            }

                            spinnerStartTime_H.setSelection(hour);
                            spinnerStartTime_M.setSelection(minute);
                            spinnerStartTime_S.setSelection(second);
                        } catch (Exception e) {

                        }
                    } catch (Exception ex) {

                    }
                } else {
                    layoutStartTime.setVisibility(View.GONE);
                    layoutStartDelay.setVisibility(View.VISIBLE);
                }

                // Closes the list dialog through the field, which points at this dialog because
                // create assigns it before show.
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    public void txtTimeZone_click() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_039);
        final String[] strings = new String[AppBase.TimeZone.length];
        for (int i = 0; i < AppBase.TimeZone.length; i++) {
            strings[i] = AppBase.TimeZone[i][0];
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                // The label comes from column 0 and the stored offset is column 1 parsed as an
                // integer, matching how onGetDateTime looks the row up.
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[index][1]);
                txtTimeZone.setText(strings[index]);

                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    public void txtDateTimeFormat_click() {
        // Only zh-CN gets the single format 2. Every other app language gets formats 0 and 1, and
        // their index is the stored value.
        if (AppBase.AppLanguage.equals("zh-CN")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_040);
            final String[] strings = new String[]{"YY/MM/DD HH:MM:SS"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {

                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(strings[0]);

                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = builder.create();
            _AlertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_040);
            final String[] strings = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int index) {

                    Config_DateTimeFormat = index;
                    txtDateTimeFormat.setText(strings[index]);

                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = builder.create();
            _AlertDialog.show();
        }
    }

    public void txtLanguage_click() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_041);
        final String[] strings = new String[]{"zh-CN", "en-US"};
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {

                // The code string is stored, while the label is replaced by the localized name
                // right after the plain code is set.
                Config_Language = strings[index];
                txtLanguage.setText(strings[index]);
                String language = strings[index];
                if (language.equals("en-US")) {
                    txtLanguage.setText(getString(R.string.l_014));
                } else {
                    txtLanguage.setText(getString(R.string.l_013));
                }

                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    public void ShowLoggingCycle(long loggingInterval) {
        try {
            // Zero means the spinners should be read, which is what the interval listeners pass.
            // Other callers pass the interval they have.
            if (loggingInterval == 0) {
                loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                        + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                        + spinnerLoggingInterval_S.getSelectedItemPosition();
            }
            // The cycle is 32000 records divided by the records per day, 86400/interval, both
            // steps in integer division. For example, 60 s gives 86400/60 = 1440 and 32000/1440 =
            // 22. Zero shows --.
            if (loggingInterval > 0) {
                //32000条记录/(86400/间隔时间)
                int cycle = (int) (32000 / (86400 / loggingInterval));
                txtLoggingCycle.setText(cycle + " " + getString(R.string.l_034));
            } else {
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }
}
