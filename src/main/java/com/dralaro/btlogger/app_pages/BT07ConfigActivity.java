/*
 * Lets the user read and edit the settings of one BT07 logger over Bluetooth LE: name, temperature
 * unit, broadcast interval, transmit power, logging interval, description, alarms and access key.
 * onCreate checks the MAC from the intent and calls ReadConfig. Reading and saving both connect if
 * needed, wait for the config manager's notify callback and unlock with Password. They then run a
 * fixed chain in which each IConfigCallback result issues the next ConfigManager request, until
 * OnReadConfig or OnSaveConfig ends it. The IsReading and IsWriting flags are the shared state
 * that tells onNotify and onUnlock which chain to continue. Alarm lists and a new access key come
 * back from child screens through onActivityResult and are held in fields until the save chain
 * writes them.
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
import com.obvania.devices.bt07.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.Date;
import java.util.List;

/**
 * Most settings live only in the widgets between reading and saving: the read callbacks fill the
 * widgets and the save callbacks read them back. Alarms and the new access key are the exceptions
 * and are held in fields.
 */
public class BT07ConfigActivity extends AppCompatActivity {

    private final String TAG = "BT07ConfigActivity";

    private ImageView btnBack;

    private TextView labDeviceType;
    private TextView labDeviceID;
    private EditText etxtDeviceName;
    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0;
    private RadioButton rbtnTemperatureUnit1;
    private LinearLayout layoutBroadcastInterval;
    private Spinner spinnerBroadcastInterval;
    private Spinner spinnerTransmitPower;
    private Spinner spinnerLoggingInterval_H;
    private Spinner spinnerLoggingInterval_M;
    private Spinner spinnerLoggingInterval_S;
    private TextView txtLoggingCycle;
    private TextView txtAccessKey;
    private TextView txtAlarms;
    private EditText etxtDescription;
    private Switch switchSaveAndStart;
    private LinearLayout btnSave;

    /**
     * Upper-cased MAC from the intent extras. onCreate goes no further unless it matches six
     * colon-separated hex pairs, and it keys both the device cache and the connection.
     */
    public String InMac = null;
    /**
     * The device in use, or null while disconnected. Connect and onConnectSuccess initialise the
     * config manager only while this is null, so a repeated success does not run InitConfigManager
     * again.
     */
    public BleDevice _BleDevice = null;
    /**
     * Key passed to Unlock. It comes from the intent, else from the device cache, else from
     * InputPassword, and it is cleared and asked for again when the device reports it invalid.
     */
    public String Password = "";
    public int Level = 0;
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * Set when a read or save chain starts, and cleared by OnReadConfig/OnSaveConfig or by a
     * connection loss. Both can be set at once because SaveConfig checks only IsWriting; onNotify
     * and onUnlock test IsReading first, so a pending read is continued before a save.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Set once a read finishes successfully. After that, a failed connection leaves the screen
     * open with the values already loaded instead of closing it.
     */
    public boolean IsReadCompleted = false;
    /**
     * Null means no alarm is enabled. onGetAlarm and onActivityResult keep the lists in that form,
     * and onSetPDFSetting passes them to SetAlarm unchanged.
     */
    public List<AlarmSetting> TempAlarmList = null;
    public List<AlarmSetting> RhAlarmList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Handlers are wired before the extras are checked. An invalid MAC still closes the screen
        // before SetControl or ReadConfig touch Bluetooth.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bt07_config);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap before the activity goes away does not call finish
                // again.
                btnBack.setEnabled(false);
                finish();
            }
        });

        labDeviceType = findViewById(R.id.labDeviceType);
        labDeviceID = findViewById(R.id.labDeviceID);
        etxtDeviceName = findViewById(R.id.etxtDeviceName);
        rbtnTemperatureUnit = findViewById(R.id.rbtnTemperatureUnit);
        rbtnTemperatureUnit0 = findViewById(R.id.rbtnTemperatureUnit0);
        rbtnTemperatureUnit1 = findViewById(R.id.rbtnTemperatureUnit1);
        layoutBroadcastInterval = findViewById(R.id.layoutBroadcastInterval);
        spinnerBroadcastInterval = findViewById(R.id.spinnerBroadcastInterval);
        spinnerTransmitPower = findViewById(R.id.spinnerTransmitPower);
        spinnerLoggingInterval_H = findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = findViewById(R.id.txtLoggingCycle);
        txtAccessKey = findViewById(R.id.txtAccessKey);
        txtAlarms = findViewById(R.id.txtAlarms);
        etxtDescription = findViewById(R.id.etxtDescription);
        switchSaveAndStart = findViewById(R.id.switchSaveAndStart);
        btnSave = findViewById(R.id.btnSave);

        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for two seconds so a double tap cannot start the child screen twice.
                txtAccessKey.setEnabled(false);

                Intent intent = new Intent(BT07ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                // The key and level to be written (Config_Password and Config_PasswordLevel, not
                // the unlock Password) go to the child screen as strings. Its result comes back
                // under request code 2 in onActivityResult.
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

        // Converts the held temperature alarm limits whenever the unit changes, so they stay in
        // the selected unit. Example: a limit of 25 becomes 25*1.8+32 = 77.0 on switching to °F,
        // and switching back gives (77-32)/1.8 = 25.0. Each result is rounded to one decimal by
        // way of a string. onGetLogSetting checks a button programmatically, which also fires this
        // listener; at that point in the read chain the lists have not been loaded yet.
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                try {
                    if(TempAlarmList != null){
                        if(rbtnTemperatureUnit1.isChecked()) {//°F
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarmSetting = TempAlarmList.get(i);
                                if (alarmSetting != null) {
                                    // Limits at or below -1000 are left unconverted by these
                                    // checks.
                                    if (alarmSetting.L > -1000) {
                                        alarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getL() * 1.8 + 32));
                                    }
                                    if (alarmSetting.H > -1000) {
                                        alarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        }else{
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarmSetting = TempAlarmList.get(i);
                                if (alarmSetting != null) {
                                    if (alarmSetting.L > -1000) {
                                        // Inverse of the °F formula above; any parse or rounding
                                        // failure is swallowed by the surrounding catch and leaves
                                        // the remaining entries unconverted.
                                        alarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal((alarmSetting.getL() - 32) / 1.8));
                                    }
                                    if (alarmSetting.H > -1000) {
                                        alarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal((alarmSetting.getH() - 32) / 1.8));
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
                // The unit is sent as "1" for Fahrenheit and "0" otherwise, the same coding the
                // device uses in onGetLogSetting.
                int temperatureUnit = rbtnTemperatureUnit1.isChecked() ? 1 : 0;

                Intent intent = new Intent(BT07ConfigActivity.this, BT07ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit",""+temperatureUnit);
                // Null lists are sent as empty strings; onActivityResult maps empty strings back
                // to null when request code 3 returns.
                bundle.putString("TempAlarmList",TempAlarmList !=null ? JSON.toJSONString(TempAlarmList) : "");
                bundle.putString("RhAlarmList",RhAlarmList !=null ? JSON.toJSONString(RhAlarmList) : "");
                intent.putExtras(bundle);
                startActivityForResult(intent,3);

                txtAlarms.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAlarms.setEnabled(true);
                    }
                }, 2000);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // SaveConfig ignores taps while a save is running and validates the inputs before
                // anything is sent.
                SaveConfig();
            }
        });

        try {
            // All extras are read in one try block, so a missing one stops the rest. Example:
            // without a Password extra, toUpperCase throws, Level stays 0 and Password stays
            // empty, so the cached password is used below.
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT07));
            Password = getIntent().getExtras().getString("Password").toUpperCase();
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        } catch (Exception ex) {
        }

        // Example: "aa:bb:cc:dd:ee:ff" passes because it was upper-cased above, while
        // "AABBCCDDEEFF" without colons fails and closes the screen.
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(this.getString(R.string.l_010));
            finish();
            return;
        } else {
            try {
                // GetCache loads the stored info for this MAC; its password is used only when the
                // intent brought none.
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();
                if (StringUtil.IsNullOrEmpty(Password)) {
                    Password = _Cache.getPassword();
                }
            } catch (Exception ex) {
            }
            layoutBroadcastInterval.setVisibility(View.VISIBLE);
            // SetControl must run before ReadConfig, because the read callbacks call setSelection
            // on spinners that need their adapters in place.
            SetControl();
            ReadConfig();
        }
    }

    /**
     * Fills the spinners: hours 0–18, minutes 0–59 and seconds 0–59. Every change of the three
     * logging-interval spinners calls ShowLoggingCycle(0), which recomputes the cycle from the
     * spinner positions.
     */
    public void SetControl() {
        try {
            SetBroadcastIntervalSpinner();
            SetTransmitPowerSpinner();
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:"+ex.toString());
        }
    }

    /**
     * Builds Max+1 items for values 0..Max, so the selected position equals the value. The
     * interval checks and the save chain rely on this when they multiply positions by 3600 and 60.
     * Example: Max 18 gives 19 items.
     */
    public void SetTimeSpanSpinner(Spinner spinner, int Max) {
        String[] m_key = new String[Max + 1];
        for (int i = 0; i <= Max; i++) {
            m_key[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(_Adapter);
    }

    public void SetTimeSpanSpinnerYear(Spinner spinner, int Min, int Max) {
        // Max is raised by one so the range is inclusive: Min 5 and Max 8 give Max-Min+1 = 4
        // items, labelled 5 to 8 and padded to width 4.
        Max += 1;
        String[] m_key = new String[Max - Min];
        for (int i = 0; i < m_key.length; i++) {
            m_key[i] = StringUtil.PadLeft((Min + i) + "", 4);
        }
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(_Adapter);
    }

    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        // Twelve items for 1..12, so the selected position is the value minus one.
        String[] m_key = new String[12];
        for (int i = 0; i < m_key.length; i++) {
            m_key[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(_Adapter);
    }

    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        // Thirty-one items for 1..31, so the selected position is the value minus one.
        String[] m_key = new String[31];
        for (int i = 0; i < m_key.length; i++) {
            m_key[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(_Adapter);
    }

    public void SetBroadcastIntervalSpinner() {
        // Items are seconds as text. onSetDeviceName parses the selected one and multiplies it by
        // 1000 to get milliseconds, and the overload below must keep the same array so positions
        // match.
        String[] m_key = new String[]{"0", "0.5",
                "1","2","3","4","5","6","7","8","9","10","20","30"};
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(_Adapter);
    }

    /**
     * Selects the item equal to the device's interval in seconds. Example: 500 ms becomes 0.5 and
     * selects position 1; an interval not in the list falls back to position 0, the "0" entry.
     */
    public void SetBroadcastIntervalSpinner(long interval_ms) {
        float interval_s = interval_ms / 1000f;
        String[] m_key = new String[]{"0", "0.5",
                "1","2","3","4","5","6","7","8","9","10","20","30"};
        int index = 0;
        for (int i = 0; i < m_key.length; i++) {
            String n = m_key[i].replace("+", "");
            // Exact float equality works here because 0.5 and the whole numbers listed are all
            // exactly representable.
            if (Float.parseFloat(n) == interval_s) {
                index = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(index);
    }

    public void SetTransmitPowerSpinner(){
        // Power in dBm as text. A leading "+" is stripped before parsing, both here and in
        // onSetDeviceName.
        String[] m_key = new String[]{"+4", "0", "-4", "-8","-12","-16", "-20"};
        ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, m_key);
        _Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(_Adapter);
    }

    /**
     * Example: -8 matches position 3, and 4 matches "+4" at position 0 once the plus sign is
     * removed. A power not in the list also selects position 0, which shows +4.
     */
    public void SetTransmitPowerSpinner(int power){
        String[] m_key = new String[]{"+4", "0", "-4", "-8","-12","-16", "-20"};
        int index = 0;
        for (int i = 0; i < m_key.length; i++) {
            String n = m_key[i].replace("+", "");
            if (Integer.parseInt(n) == power) {
                index = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(index);
    }

    /**
     * Asks for a numeric key of up to six digits, prefilled with the current one. Because the
     * dialog cannot be cancelled, the user must either confirm, which stores the key and retries
     * Unlock, or decline, which closes the screen.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }

        new AlertDialog.Builder(this).setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The typed key is saved to the device cache so the next visit can
                            // unlock without asking.
                            Password = txtPassword.getText().toString();
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception ex) {
                        }

                        // Unlock is retried with the new key, and onUnlock then continues
                        // whichever chain is pending.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();
                            }
                        });
                    }
                }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Reuses a device AppBase already holds for this MAC and initialises the manager at once;
     * otherwise it starts a connection whose outcome arrives in bleGattCallback.
     */
    public void Connect() {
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
     * Connection events from BleManager. A successful connection leads to InitConfigManager, and a
     * failure or disconnect resets the device and both flags.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(BT07ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            // Destroys the BleManager and clears both flags directly, without going through
            // OnReadConfig or OnSaveConfig. The screen closes only if no read has completed, so
            // values loaded by an earlier read stay editable.
            BleManager.getInstance().destroy();
            AppBase.ShowTips(BT07ConfigActivity.this.getString(R.string.l_029));
            if(!IsReadCompleted){
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);
            AppBase.CloseProgressDialog();
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // The flags are cleared so a later Save tap is not blocked by the IsWriting guard.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(BT07ConfigActivity.this.getString(R.string.l_030));
        }
    };

    /**
     * All device results arrive here. Each handler either issues the next ConfigManager request or
     * ends the current chain through OnReadConfig or OnSaveConfig with false.
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onNotify(boolean isNotify) {
            LogUtil.i(TAG, "onNotify: status => " + isNotify);
            // A successful notify subscription is the signal to unlock; on failure, whichever
            // chain is running is failed.
            if (isNotify) {
                Unlock();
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
            // status false means the unlock exchange itself failed, while passwordValid false
            // means the device rejected the key. In that case the cached key is wiped and the user
            // is asked again.
            if (status) {
                if (!passwordValid) {
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                    InputPassword();
                } else {
                    // With no new key chosen yet, the unlock key becomes the one the save chain
                    // writes back, so saving keeps the current key.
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

        @Override
        public void onDeviceInfo(boolean status, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (status) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }

                // The label and Config_PasswordLevel follow the lockLevel reported by the device.
                if (lockLevel == 0) {
                    txtAccessKey.setText(R.string.l_031);
                }else{
                    txtAccessKey.setText(R.string.l_032);
                }
                Config_PasswordLevel = lockLevel;

                // Second step of the read chain; the date and time results are not shown and only
                // continue the chain.
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetDateTime(boolean status, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (status) {
                // Third read step; the broadcast result selects the interval and power spinners.
                _ConfigManager.GetBroadcastSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean status, long broadcastInterval, int transmitPower, int transmitRate) {
            if (status) {
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetLogSetting(boolean status,
                                    long interval,
                                    long delayTime,
                                    boolean repeatStart,
                                    boolean fullCoverage,
                                    int temperatureUnit,
                                    boolean stopButton,
                                    int startMode,
                                    long startTime,
                                    int logCycle,
                                    long buzzerTime) {
            if (status) {
                try {
                    if (temperatureUnit == 1) {//°F
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }

                    // Entries 1, 2 and 3 of GetTimeSpan's result select the hour, minute and
                    // second spinners, whose positions equal their values.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // The device interval is passed directly so the label shows the device value
                    // even before the spinner listeners fire.
                    ShowLoggingCycle(interval);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:"+ex.toString());
                }
                // The PDF step runs even if filling the widgets threw, because the catch above
                // only logs.
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetPDFSetting(boolean status, String language, boolean showData, String description) {
            if (status) {
                // An empty description from the device leaves the field as it is.
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetAlarm(boolean status, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (status) {
                // showAlarm becomes true if any entry in either list has its high or low alarm
                // enabled; the third list the device reports is not used.
                boolean showAlarm = false;
                if(tempAlarmList != null){
                    for (AlarmSetting a: tempAlarmList) {
                        if (a.getH_Enable() || a.getL_Enable()) {
                            showAlarm = true;
                        }
                    }
                }
                if(rhAlarmList != null){
                    for (AlarmSetting a: rhAlarmList) {
                        if (a.getH_Enable() || a.getL_Enable()) {
                            showAlarm = true;
                        }
                    }
                }

                if (showAlarm) {
                    TempAlarmList = tempAlarmList;
                    RhAlarmList = rhAlarmList;
                    txtAlarms.setText(R.string.l_015);
                } else {
                    // With nothing enabled, both lists are dropped, so a later save passes null to
                    // SetAlarm.
                    TempAlarmList = null;
                    RhAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }

                // Last step of the read chain.
                OnReadConfig(true);
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetDeviceName(boolean status) {
            if (status) {
                try {
                    // Example: "0.5" gives 500 ms and "+4" gives 4 dBm. The third
                    // SetBroadcastSetting argument is always 0 here.
                    float interval_s = Float.parseFloat(spinnerBroadcastInterval.getSelectedItem().toString());
                    long interval_ms = (int) (interval_s * 1000);
                    int power_dbm = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));
                    _ConfigManager.SetBroadcastSetting(interval_ms, power_dbm, 0);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean status) {
        }

        @Override
        public void onSetBroadcastSetting(boolean status) {
            if (status) {
                try {
                    // Positions equal values, so 0 h, 5 min and 30 s give 0*3600 + 5*60 + 30 = 330
                    // s. Only the interval and temperature unit come from the screen; the
                    // remaining SetLogSetting arguments are fixed zeros and false.
                    long interval_s = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) +
                            (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) +
                            spinnerLoggingInterval_S.getSelectedItemPosition();

                    int tempUnit = rbtnTemperatureUnit1.isChecked() ? 1 : 0;

                    _ConfigManager.SetLogSetting(interval_s, 0, false, false, tempUnit, false, 0, 0, 0, 0);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetLogSetting(boolean status) {
            if (status) {
                String language = AppBase.AppLanguage;
                String decription = etxtDescription.getText().toString().trim();
                // The app language and the trimmed description are sent with true as the second
                // argument.
                _ConfigManager.SetPDFSetting(language, true, decription);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetPDFSetting(boolean status) {
            if (status) {
                // The held alarm lists go out as they are, null included, with null as the third
                // list.
                _ConfigManager.SetAlarm(TempAlarmList, RhAlarmList, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetAlarm(boolean status) {
            if (status) {
                // Sets the device clock to the phone's current time in milliseconds, with 0 or
                // false for the zone, DST and format arguments.
                long current = new Date().getTime();
                _ConfigManager.SetDateTime(0, false, 0, current);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDateTime(boolean status) {
            if (status) {
                // Level 0 writes level 0 with no key, and a nonzero level with a key writes both.
                // A nonzero level without a key skips SetPassword and goes straight to
                // SetSaveChanged.
                if (Config_PasswordLevel == 0) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                } else if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                } else {
                    //确定是否立即开始记录
                    boolean actLog = switchSaveAndStart.isChecked();
                    _ConfigManager.SetSaveChanged(actLog);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetPassword(boolean status) {
            if (status) {
                //确定是否立即开始记录
                boolean actLog = switchSaveAndStart.isChecked();
                // Final save step; the switch decides whether the device starts logging at once.
                _ConfigManager.SetSaveChanged(actLog);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetSaveChanged(boolean status) {
            if (status) {
                // Captured before OnSaveConfig clears IsWriting, because that call decides whether
                // the success dialog appears.
                boolean canShowTips = IsWriting;
                //断开连接
                try {
                    // The device is removed and the calling thread pauses one second before
                    // success is reported.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                //提示
                OnSaveConfig(true, null);
                if(canShowTips) {
                    // Confirming the success dialog closes the screen.
                    _AlertDialog = new AlertDialog.Builder(BT07ConfigActivity.this).setTitle(R.string.l_023).setMessage(R.string.l_027).
                            setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onStartDfu(boolean status) {

        }
    };

    /**
     * The manager is created once per screen, bound to _BleDevice and configCallback, and Notify
     * is sent on every call. onNotify(true) then leads to Unlock. Any exception closes the screen.
     */
    public void InitConfigManager() {
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            _ConfigManager.Notify();
        } catch (Exception ex) {
            AppBase.ShowTips(BT07ConfigActivity.this.getString(R.string.l_020));
            finish();
        }
    }

    /**
     * The flag is set before connecting so onUnlock knows to call StartReadConfig. When already
     * connected, the read starts at once without a new unlock. Repeated calls during a read are
     * ignored.
     */
    public void ReadConfig() {
        if (IsReading) {
            return;
        }

        IsReading = true;
        if (_ConfigManager == null) {
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected()) {
                Connect();
            } else {
                StartReadConfig();
            }
        }
    }

    /**
     * First request of the read chain: GetDeviceInfo, then GetDateTime, GetBroadcastSetting,
     * GetLogSetting, GetPDFSetting and GetAlarm, each started by the previous result.
     */
    private void StartReadConfig(){
        try {
            AppBase.ShowProgressDialog(BT07ConfigActivity.this, BT07ConfigActivity.this.getString(R.string.l_021));
            _ConfigManager.GetDeviceInfo();
        }
        catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:"+ex.toString());
            OnReadConfig(false);
        }
    }

    /**
     * Does nothing before a manager exists. An exception from Unlock closes the screen.
     */
    public void Unlock() {
        if (_ConfigManager == null) {
            return;
        }

        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(BT07ConfigActivity.this.getString(R.string.l_022));
            finish();
        }
    }

    /**
     * The guard lets only the first report end a read, even when several failure paths fire. A
     * failure disconnects the device and shows a dialog whose OK closes the screen.
     */
    public void OnReadConfig(boolean status) {
        if (!IsReading) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();

        if (!status) {
            AppBase.RemoveBleDevice(_BleDevice);

            _AlertDialog = new AlertDialog.Builder(BT07ConfigActivity.this).setTitle(R.string.l_023).setMessage(R.string.l_024).
                    setPositiveButton(R.string.l_019, new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }else{
            IsReadCompleted = true;
        }
    }

    /**
     * Shows a dialog and returns false at the first invalid value. An exception returns false with
     * no dialog.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String deviceName = etxtDeviceName.getText().toString().trim();
            if (!StringUtil.IsNullOrEmpty(deviceName)) {
                // The limit counts UTF-8 bytes, not characters: fifteen ASCII letters pass, but
                // six CJK characters at three bytes each (18 bytes) fail.
                int deviceNameLen = deviceName.getBytes("UTF-8").length;
                if (deviceNameLen > 15) {
                    AppBase.ShowDialog(BT07ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 15));
                    return false;
                }
            }

            long interval_s = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) +
                    (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) +
                    spinnerLoggingInterval_S.getSelectedItemPosition();
            // 64800 s is 18*3600, so with the hour spinner at 18, for example 18:00:01 = 64801 s
            // is rejected. Anything under 10 s is rejected as well.
            if (interval_s < 10 || interval_s > 64800) {
                String error = AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274),
                        AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800));
                AppBase.ShowDialog(BT07ConfigActivity.this, error);
                return false;
            }

            String description = etxtDescription.getText().toString();
            if(!StringUtil.IsNullOrEmpty(description)){
                // The limit counts characters: 55 when the app language is "zh-CN", otherwise 110.
                int max_len = AppBase.AppLanguage.equals("zh-CN") ? 55 : 110;
                if(!StringUtil.IsNullOrEmpty(description) && description.length() > max_len) {
                    AppBase.ShowDialog(BT07ConfigActivity.this, String.format(AppBase.GetString(R.string.l_246), max_len));
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Validation runs before the flag is set, so invalid input leaves IsWriting false and the next
     * tap can try again.
     */
    public void SaveConfig() {
        if (IsWriting) {
            return;
        }

        if (!CheckConfigurationParameters()) {
            return;
        }

        IsWriting = true;
        if (_ConfigManager == null) {
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected()) {
                Connect();
            } else {
                StartSaveConfig();
            }
        }
    }

    /**
     * First request of the save chain: SetDeviceName, then SetBroadcastSetting, SetLogSetting,
     * SetPDFSetting, SetAlarm, SetDateTime, an optional SetPassword and SetSaveChanged. The name
     * sent may be empty.
     */
    private void StartSaveConfig(){
        try {
            AppBase.ShowProgressDialog(BT07ConfigActivity.this, BT07ConfigActivity.this.getString(R.string.l_021));
            String deviceName = etxtDeviceName.getText().toString().trim();
            _ConfigManager.SetDeviceName(deviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:"+ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Acts only while IsWriting is set, so the end of a save is handled once. Every call shown
     * passes null for ex, so the failure message is l_026 alone. On success it only closes the
     * progress dialog; onSetSaveChanged shows the result.
     */
    public void OnSaveConfig(boolean status, String ex) {
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();

            if (!status) {
                AppBase.RemoveBleDevice(_BleDevice);
                _AlertDialog = new AlertDialog.Builder(BT07ConfigActivity.this).setTitle(R.string.l_023).setMessage(BT07ConfigActivity.this.getString(R.string.l_026) + (ex == null ? "" : ex)).
                        setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }


    /**
     * Holds the last result dialog shown by the read or save chain.
     */
    private Dialog _AlertDialog;
    /**
     * Key and level that the save chain writes. They are filled by onDeviceInfo, onUnlock and the
     * access-key screen, and are separate from the unlock Password.
     */
    public String Config_Password = "";
    public int Config_PasswordLevel = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        // Everything is inside one try block, so a missing extra or an unparsable level silently
        // ends handling of that result.
        try {
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    String deviceName = data.getExtras().getString("result");
                    etxtDeviceName.setText(deviceName);
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    data.getExtras().getString("configName");
                }
            } else if(requestCode == 2){
                if(resultCode == RESULT_OK){
                    Bundle BD = data.getExtras();
                    Config_Password = BD.getString("Password");
                    // Config_Password is assigned before the level is parsed, so a level that
                    // fails to parse leaves the new key with the old level.
                    Config_PasswordLevel = Integer.parseInt(BD.getString("Level"));

                    try {
                        //修改访问密码按钮文本
                        if (Config_PasswordLevel == 0) {
                            txtAccessKey.setText(R.string.l_031);
                        } else {
                            txtAccessKey.setText(R.string.l_032);
                        }
                    } catch (Exception ex) {
                    }
                }
            }else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    Bundle BD = data.getExtras();
                    String jsonStr_TempAlarms = BD.getString("TempAlarmList");
                    String jsonStr_RHAlarms = BD.getString("RhAlarmList");
                    LogUtil.i(TAG, "onActivityResult: " + requestCode + " jsonTemp = " + jsonStr_TempAlarms + " jsonRh = " + jsonStr_RHAlarms);
                    // Missing or empty strings become null. The label reads l_016 only when both
                    // lists are null.
                    if (!StringUtil.IsNullOrEmpty(jsonStr_TempAlarms)) {
                        TempAlarmList = JSON.parseArray(jsonStr_TempAlarms, AlarmSetting.class);
                    } else {
                        TempAlarmList = null;
                    }
                    if (!StringUtil.IsNullOrEmpty(jsonStr_RHAlarms)) {
                        RhAlarmList = JSON.parseArray(jsonStr_RHAlarms, AlarmSetting.class);
                    } else {
                        RhAlarmList = null;
                    }

                    if(TempAlarmList == null && RhAlarmList == null){
                        txtAlarms.setText(R.string.l_016);
                    }else {
                        txtAlarms.setText(R.string.l_015);
                    }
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
     * A value of 0 means recompute from the spinners. The cycle is 8640 / (86400 / interval) in
     * integer division: 60 s gives 8640/1440 = 6, 3600 s gives 8640/24 = 360 and 64800 s gives
     * 8640/1 = 8640. Intervals under 10 s give 0, and a non-positive interval shows "--".
     */
    public void ShowLoggingCycle(long interval_seconds) {
        try {
            if (interval_seconds == 0) {
                interval_seconds = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) +
                        (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) +
                        spinnerLoggingInterval_S.getSelectedItemPosition();
            }
            if (interval_seconds > 0) {
                int loggingCycle = (int) (8640 / (3600 * 24 / interval_seconds));
                txtLoggingCycle.setText(loggingCycle + " " + this.getString(R.string.l_034));
            } else {
                txtLoggingCycle.setText("-- " + this.getString(R.string.l_034));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: "+ex.toString());
        }
    }
}
