/*
 * Reads and writes the configuration of a BT03 device over Bluetooth LE from one settings form:
 * name, temperature unit, broadcast interval, transmit power, logging interval, description,
 * access key and alarm thresholds. Reading starts once from onCreate and writing from the save
 * button. Both first connect through BleManager, create a ConfigManager, enable notifications and
 * unlock with the password; the onUnlock callback then continues whichever of the IsReading or
 * IsWriting flags is set. Each step is an asynchronous request whose IConfigCallback handler
 * issues the next one. The read goes device info, time, broadcast, logging, PDF settings, then
 * alarms; the write goes name, broadcast, logging, PDF settings, alarms, time, password when
 * needed, then save-changed. A step reporting failure ends its chain through OnReadConfig or
 * OnSaveConfig, and the access-key and alarm pages hand their values back through
 * onActivityResult.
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
import com.obvania.devices.bt03.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Needs the Mac, DeviceId, Password and Level extras as strings. onCreate closes the page with a
 * tip when the Mac is missing or malformed, before any Bluetooth request is made.
 */
public class BT03ConfigActivity extends AppCompatActivity {

    private final String TAG = "BT03ConfigActivity";

    private ImageView btnBack;
    private TextView labDeviceType, labDeviceID;

    //配置页面
    private EditText etxtDeviceName;
    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0, rbtnTemperatureUnit1;
    private LinearLayout layoutBroadcastInterval;
    /**
     * The logging spinners list 00 up to their maximum, so a selected position equals the shown
     * number and is used directly as hours, minutes or seconds.
     */
    private Spinner spinnerBroadcastInterval, spinnerTransmitPower, spinnerLoggingInterval_H, spinnerLoggingInterval_M, spinnerLoggingInterval_S;
    private TextView txtLoggingCycle, txtAccessKey, txtAlarms;
    private EditText etxtDescription;
    private Switch switchSaveAndStart;
    private LinearLayout btnSave;

    /**
     * Upper-cased Mac extra. onCreate requires six two-digit hex groups joined by colons, and
     * Connect uses this value both to look up a known device and to connect.
     */
    public String InMac = null;
    /**
     * Device of the current connection. Connect and onConnectSuccess set it only while it is null,
     * and connection failure or disconnect clears it, so a non-null value stops a second
     * InitConfigManager from those paths.
     */
    public BleDevice _BleDevice = null;
    /**
     * Key sent by Unlock. The intent value wins, the cached value fills in when it is empty, and
     * InputPassword replaces it after the device rejects it.
     */
    public String Password = "";
    public int Level = 0;
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * Mark which chain is pending. onNotify and onUnlock test IsReading first, so a read takes
     * precedence when both are set. The guards in ReadConfig and SaveConfig stop a second request
     * while one is running.
     */
    public boolean IsReading = false, IsWriting = false;
    /**
     * Set once the read chain succeeds. After that, a connection failure shows a tip but keeps the
     * page open.
     */
    public boolean IsReadCompleted = false;
    /**
     * Null means no alarm list. onGetAlarm keeps device lists only when an alarm is enabled, and
     * the alarm-page result keeps them when their JSON is not empty. The unit listener converts
     * temperature entries in place.
     */
    public List<AlarmSetting> TempAlarmList = null, RhAlarmList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt03_config);

        //返回
        btnBack = findViewById(R.id.btnBack);
        // Disabling the button on the first tap keeps further taps from calling finish again while
        // the page closes.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnBack.setEnabled(false);
                BT03ConfigActivity.this.finish();
            }
        });

        //设备类型、设备ID
        labDeviceType = findViewById(R.id.labDeviceType);
        labDeviceID = findViewById(R.id.labDeviceID);

        //配置页面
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

        //跳转密码设置页面
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Launched with request code 2 and given Config_Password and the level as a
                // string. The button stays disabled for 2000 ms so a quick second tap cannot open
                // the page twice.
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(BT03ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", Config_PasswordLevel + "");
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

        // Converts the stored temperature alarm limits in place whenever the unit changes,
        // rounding each result to one decimal through a string. During the first read the lists
        // are still null when onGetLogSetting sets the unit, so the device's values are not
        // converted then. Any exception is swallowed.
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                try {
                    if (TempAlarmList != null) {
                        // Celsius to Fahrenheit, F = C × 1.8 + 32: a limit of 20.5 becomes 36.9 +
                        // 32 = 68.9. Limits at or below -1000 are left unchanged in both
                        // directions.
                        if (rbtnTemperatureUnit1.isChecked()) {
                            //切换为℉，温度alarm转换为℉
                            for (int j = 0; j < TempAlarmList.size(); j++) {
                                AlarmSetting _AlarmSetting = TempAlarmList.get(j);
                                if (_AlarmSetting != null) {
                                    if (_AlarmSetting.L > -1000) {
                                        _AlarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal(_AlarmSetting.getL() * 1.8 + 32));
                                    }
                                    if (_AlarmSetting.H > -1000) {
                                        _AlarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal(_AlarmSetting.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        } else {
                            //切换为℃，温度alarm转换为℃
                            for (int j = 0; j < TempAlarmList.size(); j++) {
                                // Fahrenheit back to Celsius, C = (F − 32) / 1.8: 68.9 gives 36.9
                                // / 1.8 = 20.5, so that value survives a round trip at one
                                // decimal.
                                AlarmSetting _AlarmSetting = TempAlarmList.get(j);
                                if (_AlarmSetting != null) {
                                    if (_AlarmSetting.L > -1000) {
                                        _AlarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal((_AlarmSetting.getL() - 32) / 1.8));
                                    }
                                    if (_AlarmSetting.H > -1000) {
                                        _AlarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal((_AlarmSetting.getH() - 32) / 1.8));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ee) {
                }
            }
        });

        //跳转警告设置页面
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives the alarm page the unit as "0" for Celsius or "1" for Fahrenheit, and both
                // lists as fastjson JSON. A null list goes out as an empty string, which
                // onActivityResult turns back into null. Request code 3 returns the edited lists,
                // and the button again stays disabled for 2000 ms.
                txtAlarms.setEnabled(false);
                int TemperatureUnit = rbtnTemperatureUnit1.isChecked() == false ? 0 : 1;
                Intent intent = new Intent(BT03ConfigActivity.this, BT03ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit", TemperatureUnit + "");
                String jsonTemp = TempAlarmList != null ? JSON.toJSONString(TempAlarmList) : "";
                bundle.putString("TempAlarmList", jsonTemp);
                String jsonRh = RhAlarmList != null ? JSON.toJSONString(RhAlarmList) : "";
                bundle.putString("RhAlarmList", jsonRh);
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

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveConfig();
            }
        });

        // Extras are read in order inside one try. A missing extra throws, the exception is
        // ignored, and that field and every later one keep their defaults. A missing Mac then
        // fails the check below.
        try {
            String InMac = getIntent().getExtras().getString("Mac");
            this.InMac = InMac.toUpperCase();
            String DeviceId = getIntent().getExtras().getString("DeviceId");
            labDeviceID.setText(DeviceId.toUpperCase());
            String deviceTypeName = AppBase.GetDeviceType(DeviceType.BT03);
            labDeviceType.setText(deviceTypeName);
            String Password = getIntent().getExtras().getString("Password");
            this.Password = Password.toUpperCase();
            int Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
            this.Level = Level;
        } catch (Exception ee) {
        }

        // Because InMac was upper-cased, a lower-case Mac passes. Anything else, including null,
        // shows a tip and closes the page.
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(this.getString(R.string.l_010));
            this.finish();
            return;
        }

        try {
            //获取当前设备缓存
            this._Cache = new DeviceInfoCache(InMac);
            // The cached password is only a fallback: it fills Password when the intent gave none.
            // Cache errors are ignored, and if the constructor throws, _Cache stays null.
            this._Cache.GetCache();
            if (StringUtil.IsNullOrEmpty(this.Password)) {
                this.Password = this._Cache.getPassword();
            }
        } catch (Exception ee) {
        }

        layoutBroadcastInterval.setVisibility(View.VISIBLE);
        // SetControl must bind the adapters before ReadConfig runs, because the read callbacks
        // select spinner positions in them.
        SetControl();
        ReadConfig();
    }

    //设置控件
    public void SetControl() {
        // Binds fixed choices to every spinner. It also hooks the three logging spinners so any
        // change recomputes the logging-cycle text from the current selection.
        try {
            SetBroadcastIntervalSpinner();

            SetTransmitPowerSpinner();

            // Hours offer 0 to 18, and minutes and seconds 0 to 59. The largest pick is 18:59:59 =
            // 67199 s, which is above the 64800 s that CheckConfigurationParameters allows.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ShowLoggingCycle(0);//重新计算采样周期、刷新文本
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ShowLoggingCycle(0);//重新计算采样周期、刷新文本
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    ShowLoggingCycle(0);//重新计算采样周期、刷新文本
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
        } catch (Exception ee) {
            LogUtil.e(TAG, "SetControl => Exception:" + ee.toString());
        }
    }

    //spinner绑定数据源time span(0 - Len)
    public void SetTimeSpanSpinner(Spinner spinner, int Len) {
        // Builds Len + 1 entries for 0 through Len, each padded to width 2 by StringUtil.PadLeft.
        // Len 18 gives 19 entries, so position and value coincide.
        String[] Text1 = new String[Len + 1];
        for (int i = 0; i <= Len; i++) {
            Text1[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    //spinner绑定数据源time span year(start - end)
    public void SetTimeSpanSpinnerYear(Spinner spinner, int start, int end) {
        // Fills end − start + 1 entries, entry i holding start + i padded to width 4. For example,
        // start 5 and end 7 give three entries, for 5, 6 and 7.
        String[] Text1 = new String[end - start + 1];
        for (int i = 0; i < end - start + 1; i++) {
            Text1[i] = StringUtil.PadLeft((start + i) + "", 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    //spinner绑定数据源time span month(1 - 12)
    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        // Twelve entries for 1 to 12, with position i holding i + 1. A selected position is
        // therefore one less than the number shown.
        String[] Text1 = new String[12];
        for (int i = 0; i < 12; i++) {
            Text1[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    //spinner绑定数据源time span day(1 - 31)
    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        // Thirty-one entries for 1 to 31; as with months, position i holds i + 1.
        String[] Text1 = new String[31];
        for (int i = 0; i < 31; i++) {
            Text1[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    //spinner绑定数据源Broadcast interval
    public void SetBroadcastIntervalSpinner() {
        // Intervals are shown in seconds. The save path multiplies the chosen text by 1000 to send
        // milliseconds, so "0.5" is sent as 500.
        String[] Text1 = new String[]{"0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "20", "30"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(adapter);
    }

    //spinner选择Broadcast interval
    public void SetBroadcastIntervalSpinner(long index) {
        // Selects the entry whose seconds value equals the device interval in milliseconds divided
        // by 1000: 2000 gives 2.0 and position 2, and 500 gives position 0. A value not in the
        // list, such as 1500, falls back to position 0. This list must stay identical to the one
        // bound above.
        String[] Text1 = new String[]{"0.5", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "20", "30"};
        int SelectedIndex = 0;
        for (int i = 0; i < Text1.length; i++) {
            if (Float.parseFloat(Text1[i].replace("+", "")) == index / 1000f) {
                SelectedIndex = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(SelectedIndex);
    }

    //spinner绑定数据源transmit power
    public void SetTransmitPowerSpinner() {
        // The save path strips the plus sign before parsing, so "+4" is sent as 4 and "0" as 0.
        String[] Text1 = new String[]{"+4", "0"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Text1);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(adapter);
    }

    //spinner选择transmit power
    public void SetTransmitPowerSpinner(int index) {
        // Matches the device power against the list with plus signs removed: 4 selects position 0
        // and 0 selects position 1. Any other value falls back to position 0.
        String[] Text1 = new String[]{"+4", "0"};
        int SelectedIndex = 0;
        for (int i = 0; i < Text1.length; i++) {
            if (Integer.parseInt(Text1[i].replace("+", "")) == index) {
                SelectedIndex = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(SelectedIndex);
    }

    /**
     * Asks for the key after the device rejects the current one, using a numeric password field of
     * at most six characters pre-filled with Password. OK stores the entry in Password and the
     * device cache, then retries Unlock. The negative button closes the page, and the dialog
     * cannot be dismissed any other way.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }
        new AlertDialog.Builder(this).setTitle(R.string.l_018).setView(txtPassword).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    String _P = txtPassword.getText().toString();
                    Password = _P;
                    //设置密码、存储缓存
                    if (_Cache != null) {
                        _Cache.setPassword(Password);
                        _Cache.SubmitChange();
                    }
                } catch (Exception ee) {
                }
                // The retry starts another onUnlock round, which either continues the pending
                // chain or asks again.
                BT03ConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Unlock();
                    }
                });
            }
        }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BT03ConfigActivity.this.finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Reuses a device AppBase already holds for this Mac; otherwise it starts a connection whose
     * result arrives in bleGattCallback. In both cases InitConfigManager runs only while
     * _BleDevice is still null.
     */
    public void Connect() {
        String mac = InMac;
        BleDevice _bleDevice = AppBase.GetBleDevice(mac);
        if (_bleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(mac, bleGattCallback);
        } else {
            if (_BleDevice == null) {
                _BleDevice = _bleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * The manager is created and bound to the device and configCallback only once. Every call asks
     * it to enable notifications, and onNotify then continues with Unlock. A failure here shows a
     * tip and closes the page.
     */
    public void InitConfigManager() {
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            _ConfigManager.Notify();
        } catch (Exception ee) {
            AppBase.ShowTips(BT03ConfigActivity.this.getString(R.string.l_020));
            BT03ConfigActivity.this.finish();
        }
    }

    /**
     * Sets IsReading before connecting so that onUnlock, reached after connect, notify and unlock,
     * knows to start the read chain. When already connected, reading starts at once.
     */
    public void ReadConfig() {
        if (IsReading) {
            return;
        }
        IsReading = true;
        if (_ConfigManager == null) {
            Connect();
        } else if (!_ConfigManager.IsCnnected()) {
            Connect();
        } else {
            StartReadConfig();
        }
    }

    /**
     * First step of the read chain. The progress dialog stays up until OnReadConfig closes it, and
     * a thrown request ends the read as failed.
     */
    private void StartReadConfig() {
        try {
            AppBase.ShowProgressDialog(this, BT03ConfigActivity.this.getString(R.string.l_021));
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ee) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ee.toString());
            OnReadConfig(false);
        }
    }

    /**
     * Sends Password to the device, and the answer arrives in onUnlock. Without a manager the call
     * does nothing.
     */
    public void Unlock() {
        if (_ConfigManager == null) {
            return;
        }
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception ee) {
            AppBase.ShowTips(BT03ConfigActivity.this.getString(R.string.l_022));
            BT03ConfigActivity.this.finish();
        }
    }

    /**
     * Ends a read only if one is pending, so a result arriving after IsReading was cleared is
     * ignored. Failure drops the device from AppBase and shows a dialog whose button closes the
     * page. Success only sets IsReadCompleted, because the form was already filled step by step.
     */
    public void OnReadConfig(boolean status) {
        if (!IsReading) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (!status) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(BT03ConfigActivity.this).setTitle(R.string.l_023).setMessage(R.string.l_024).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    BT03ConfigActivity.this.finish();
                }
            }).show();
            return;
        }
        IsReadCompleted = true;
    }

    private boolean CheckConfigurationParameters() {
        try {
            // The name is measured in UTF-8 bytes, not characters: five CJK characters take 15
            // bytes and pass, while six take 18 and fail. An empty name skips the check.
            String newDeviceName = etxtDeviceName.getText().toString().trim();

            //设备名称编码长度不能超过最大值
            if (!StringUtil.IsNullOrEmpty(newDeviceName) && newDeviceName.getBytes("UTF-8").length > 15) {
                AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_025), 15));
                return false;
            }

            //sampling周期10s - 18h
            int SamplingMin = 10;
            int SamplingMax = 60 * 60;
            //检查sampling周期
            long LoggingInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 60 * 60) + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            // The interval is H × 3600 + M × 60 + S from the spinner positions. For example,
            // 0:00:05 gives 5 and fails the 10 s minimum, and 18:00:01 gives 64801 and fails the
            // 3600 × 18 = 64800 maximum.
            if (LoggingInterval < SamplingMin || LoggingInterval > SamplingMax * 18) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(SamplingMin) + "-" + AppBase.GetTimeSpanString(SamplingMax * 18)));
                return false;
            }

            //description
            String description = etxtDescription.getText().toString();
            //描述长度限制：zh-CN = 55，其他语言 = 110
            int descriptionLimit = AppBase.AppLanguage.equals("zh-CN") ? 55 : 110;
            // String length counts UTF-16 units, so under zh-CN 56 characters are refused. Any
            // exception in these checks returns false without showing a message.
            if (!StringUtil.IsNullOrEmpty(description) && description.length() > descriptionLimit) {
                AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_246), descriptionLimit));
                return false;
            }

            return true;
        } catch (Exception ee) {
        }

        return false;
    }

    /**
     * Validation runs before IsWriting is set, so rejected input leaves no pending write. As in
     * ReadConfig, it connects first when needed and lets onUnlock start the chain.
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
        } else if (!_ConfigManager.IsCnnected()) {
            Connect();
        } else {
            StartSaveConfig();
        }
    }

    /**
     * First step of the write chain: the trimmed name is sent, and onSetDeviceName moves on to the
     * broadcast settings.
     */
    private void StartSaveConfig() {
        try {
            AppBase.ShowProgressDialog(this, BT03ConfigActivity.this.getString(R.string.l_021));
            String newDeviceName = etxtDeviceName.getText().toString().trim();
            _ConfigManager.SetDeviceName(newDeviceName);
        } catch (Exception e) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + e.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Acts only while a write is pending, clearing the flag and progress dialog in every case. On
     * failure it appends the error text (a null error adds nothing), drops the device and shows a
     * dialog whose button closes the page. On success nothing is shown here; onSetSaveChanged
     * handles the follow-up.
     */
    public void OnSaveConfig(boolean status, String error) {
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();
            if (!status) {
                error = error == null ? "" : error;
                String text = BT03ConfigActivity.this.getString(R.string.l_026) + error;
                AppBase.RemoveBleDevice(_BleDevice);
                _AlertDialog = new AlertDialog.Builder(BT03ConfigActivity.this).setTitle(R.string.l_023).setMessage(text).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        BT03ConfigActivity.this.finish();
                    }
                }).show();
            }
        }
    }

    private Dialog _AlertDialog;
    /**
     * Connection events for BleManager.connect in Connect. Success hands the device to
     * InitConfigManager only when none is held yet.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(BT03ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failed connection clears both pending flags and destroys the BleManager instance.
            // The page closes only if the initial read never finished; otherwise the filled form
            // stays open.
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(BT03ConfigActivity.this.getString(R.string.l_029));
            if (!IsReadCompleted) {
                BT03ConfigActivity.this.finish();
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
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // A disconnect clears the device and both flags but keeps the page open. The next
            // SaveConfig asks the manager whether it is connected before choosing Connect.
            AppBase.CloseProgressDialog();
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(BT03ConfigActivity.this.getString(R.string.l_030));
        }
    };

    /**
     * Each handler either issues the next ConfigManager request or reports failure through
     * OnReadConfig or OnSaveConfig, so these replies drive both chains.
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        // Once notifications are enabled, the unlock follows. On failure, whichever chain is
        // pending fails, with the read checked before the write.
        @Override
        public void onNotify(boolean status) {
            LogUtil.i(TAG, "onNotify: status => " + status);
            if (status) {
                Unlock();
            } else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        // status says whether the exchange worked, and passwordValid whether the key was accepted.
        // A rejected key is wiped from Password and the cache before InputPassword asks again. An
        // accepted key becomes Config_Password when the access-key page set none, so a later
        // SetPassword keeps it.
        @Override
        public void onUnlock(boolean status, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + status);
            if (status) {
                if (!passwordValid) {
                    //密码无效，重新输入
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                    InputPassword();
                } else {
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

        // Read step 1. It fills the name only when the device reports one, and sets the access-key
        // label and Config_PasswordLevel from lockLevel, where 0 selects the first label. It then
        // asks for the date and time.
        @Override
        public void onDeviceInfo(boolean status, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (status) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }

                if (lockLevel == 0) {
                    txtAccessKey.setText(R.string.l_031);
                } else {
                    txtAccessKey.setText(R.string.l_032);
                }

                // Config_PasswordLevel and the access-key label follow the level the device
                // reports.
                Config_PasswordLevel = lockLevel;
                //获取时间
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false);
            }
        }

        // Write step 2. The broadcast text in seconds is converted to milliseconds ("0.5" gives
        // 500), and the power is parsed with its plus sign removed. The third argument is always
        // 0, and a parse error fails the save.
        @Override
        public void onSetDeviceName(boolean status) {
            if (status) {
                try {
                    long BroadcastInterval = (int) (Float.parseFloat(spinnerBroadcastInterval.getSelectedItem().toString()) * 1000);
                    int TransmitPower = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));
                    _ConfigManager.SetBroadcastSetting(BroadcastInterval, TransmitPower, 0);
                } catch (Exception ee) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Read step 2. The time values are not used; success only moves on to the broadcast
        // settings.
        @Override
        public void onGetDateTime(boolean status, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (status) {
                //获取Broadcast setting
                _ConfigManager.GetBroadcastSetting();
            } else {
                OnReadConfig(false);
            }
        }

        // Write step 7, after the clock is set. Level 0 sends SetPassword with a null key, and a
        // non-zero level sends Config_Password when it is not empty. A non-zero level with no key
        // skips straight to SetSaveChanged, so onSetPassword is not reached in that case.
        @Override
        public void onSetDateTime(boolean status) {
            if (status) {
                if (Config_PasswordLevel == 0x00) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                } else {
                    if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                        _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                    } else {
                        boolean SaveChanged = switchSaveAndStart.isChecked();
                        _ConfigManager.SetSaveChanged(SaveChanged);
                    }
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean status) {
        }

        // Write step 3. It builds the logging interval the same way as the validation, so 0:01:30
        // gives 90 s, with unit 1 for Fahrenheit or 0 for Celsius.
        @Override
        public void onSetBroadcastSetting(boolean status) {
            if (status) {
                try {
                    //logging周期值
                    long interval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 60 * 60) + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
                    //单位：℃、℉
                    int unit = rbtnTemperatureUnit1.isChecked() == true ? 1 : 0;

                    // Only the interval and unit come from the form; every other argument is a
                    // fixed 0, 0L or false.
                    _ConfigManager.SetLogSetting(interval, 0L, false, false, unit, false, 0, 0L, 0, 0L);
                } catch (Exception ee) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Read step 3. It selects the broadcast and power spinners from the device values, then
        // requests the logging settings.
        @Override
        public void onGetBroadcastSetting(boolean status, long broadcastInterval, int transmitPower, int transmitRate) {
            if (status) {
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);

                //获取Logging Setting
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }

        // Write step 4. It sends the app language, a fixed true flag and the trimmed description;
        // the length check earlier measured the untrimmed text.
        @Override
        public void onSetLogSetting(boolean status) {
            if (status) {
                //获取语言
                String Language = AppBase.AppLanguage;
                //描述
                String description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(Language, true, description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Read step 4. It sets the unit radio button, splits interval into the H, M and S
        // spinners, and shows the cycle for that interval. Errors while filling the form are only
        // logged, and the PDF settings are requested regardless.
        @Override
        public void onGetLogSetting(boolean status, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (status) {
                try {
                    //设置温度单位℃、℉
                    int TemperatureUnit_Value = temperatureUnit;
                    if (TemperatureUnit_Value == 1) {
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }

                    //设置Logging Interval
                    int LoggingInterval_H = 0, LoggingInterval_M = 0, LoggingInterval_S = 0;
                    // GetTimeSpan is called once per element. Its indices 1, 2 and 3 are used as
                    // spinner positions, which equal the values in these spinners.
                    LoggingInterval_H = DateUtil.GetTimeSpan(interval)[1];
                    LoggingInterval_M = DateUtil.GetTimeSpan(interval)[2];
                    LoggingInterval_S = DateUtil.GetTimeSpan(interval)[3];
                    spinnerLoggingInterval_H.setSelection(LoggingInterval_H);
                    spinnerLoggingInterval_M.setSelection(LoggingInterval_M);
                    spinnerLoggingInterval_S.setSelection(LoggingInterval_S);

                    //采样周期（天）
                    ShowLoggingCycle(interval);
                } catch (Exception ee) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ee.toString());
                }

                //获取PDF设置
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false);
            }
        }

        // Write step 5. It sends both alarm lists, which are null when there are none, and null
        // for the third argument.
        @Override
        public void onSetPDFSetting(boolean status) {
            if (status) {
                _ConfigManager.SetAlarm(TempAlarmList, RhAlarmList, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Read step 5. The form's description is kept when the device reports none; alarms are
        // requested next.
        @Override
        public void onGetPDFSetting(boolean status, String language, boolean showData, String description) {
            if (status) {
                //设置设备描述
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }

                //获取alarm
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false);
            }
        }

        // Write step 6. It sets the device clock from the phone's current time in milliseconds
        // since the epoch, with 0, false and 0 for the other arguments.
        @Override
        public void onSetAlarm(boolean status) {
            if (status) {
                //获取当前时间
                long Tick = new Date().getTime();
                _ConfigManager.SetDateTime(0, false, 0, Tick);
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Read step 6, the last. Lists are kept only if at least one entry in either has its high
        // or low alarm enabled; otherwise both become null and the label shows the no-alarm text.
        // The fourth parameter is not read, and OnReadConfig(true) then closes the read.
        @Override
        public void onGetAlarm(boolean status, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (status) {
                boolean hasAlarm = false;
                if (tempAlarmList != null) {
                    for (AlarmSetting a : tempAlarmList) {
                        if (a.getH_Enable() || a.getL_Enable()) {
                            hasAlarm = true;
                        }
                    }
                }

                if (rhAlarmList != null) {
                    for (AlarmSetting a : rhAlarmList) {
                        if (a.getH_Enable() || a.getL_Enable()) {
                            hasAlarm = true;
                        }
                    }
                }

                if (hasAlarm) {
                    TempAlarmList = tempAlarmList;
                    RhAlarmList = rhAlarmList;
                    txtAlarms.setText(R.string.l_015);
                } else {
                    TempAlarmList = null;
                    RhAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }

                //完成数据读取
                OnReadConfig(true);
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetPassword(boolean status) {
            if (status) {
                // Write step 8. The switch state decides the argument sent to SetSaveChanged.
                boolean SaveChanged = switchSaveAndStart.isChecked();
                //设置并保存，并启动设备
                _ConfigManager.SetSaveChanged(SaveChanged);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetSaveChanged(boolean status) {
            // Write step 9, the last. IsWriting is captured before OnSaveConfig clears it. It is
            // false here only if a disconnect or connection failure already cleared it, and then
            // no success dialog appears.
            if (status) {
                //只有并保存有强制断开连接自动重连过程，这里需要获取状态做判断提示
                boolean IsSaveAndStart = IsWriting;

                try {
                    //立即断开当前连接
                    AppBase.RemoveBleDevice(_BleDevice);
                    // Drops the device and blocks the calling thread for one second before
                    // reporting success.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                //关闭提示，修改为配置成功
                OnSaveConfig(true, null);

                // The success dialog's button closes the page.
                if (IsSaveAndStart) {
                    String ConstantTitle = getString(R.string.l_023);
                    String ConstantText = getString(R.string.l_027);
                    _AlertDialog = new AlertDialog.Builder(BT03ConfigActivity.this).setTitle(ConstantTitle).setMessage(ConstantText).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BT03ConfigActivity.this.finish();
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
     * Config_Password is set from Password on a valid unlock while still empty, or from the
     * access-key page.
     * Config_PasswordLevel is taken from the device level and replaced by the access-key page.
     */
    public String Config_Password = "";
    public int Config_PasswordLevel = 0;

    /**
     * Dispatches results by request code: 0 copies the returned text into the name field, 2 comes
     * from the access-key page and 3 from the alarm page. Only RESULT_OK results are used, and any
     * exception is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i("BT03ConfigActivity", "onActivityResult: " + requestCode + " " + resultCode);
        try {
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String result = bundle.getString("result");
                    etxtDeviceName.setText(result);
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    bundle.getString("configName");
                }
            } else if (requestCode == 2) {
                // The level arrives as a string, and the label follows it, with 0 choosing the
                // first text. Both values reach the device only during the next save.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String password = bundle.getString("Password");
                    Config_Password = password;
                    Config_PasswordLevel = Integer.parseInt(bundle.getString("Level"));
                    try {
                        if (Config_PasswordLevel == 0) {
                            txtAccessKey.setText(R.string.l_031);
                        } else {
                            txtAccessKey.setText(R.string.l_032);
                        }
                    } catch (Exception ee) {
                    }
                }
            } else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String jsonTemp = bundle.getString("TempAlarmList");
                    String jsonRh = bundle.getString("RhAlarmList");
                    LogUtil.i("BT03ConfigActivity", "onActivityResult: " + requestCode + " jsonTemp = " + jsonTemp + " jsonRh = " + jsonRh);
                    // An empty or missing string means no list. When both lists end up null the
                    // label shows the no-alarm text; otherwise it shows the alarm text.
                    if (!StringUtil.IsNullOrEmpty(jsonTemp)) {
                        TempAlarmList = JSON.parseArray(jsonTemp, AlarmSetting.class);
                    } else {
                        TempAlarmList = null;
                    }
                    if (!StringUtil.IsNullOrEmpty(jsonRh)) {
                        RhAlarmList = JSON.parseArray(jsonRh, AlarmSetting.class);
                    } else {
                        RhAlarmList = null;
                    }

                    if (TempAlarmList == null && RhAlarmList == null) {
                        txtAlarms.setText(R.string.l_016);
                    } else {
                        txtAlarms.setText(R.string.l_015);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows how many whole days 53248 intervals span at the given interval in seconds. Passing 0
     * means recompute the interval from the spinners, as the spinner listeners do.
     */
    public void ShowLoggingCycle(long loggingInterval) {
        try {
            long loggingCount = 53248;
            if (loggingInterval == 0) {
                loggingInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 60 * 60) + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            }

            if (loggingInterval > 0) {
                // Uses integer division twice. At 60 s there are 86400 / 60 = 1440 intervals a day
                // and 53248 / 1440 = 36 days; at 10 s, 8640 a day give 6 days.
                int LoggingCycle_Day = (int) (loggingCount / (TimeUnit.DAYS.toSeconds(1) / loggingInterval));
                txtLoggingCycle.setText(LoggingCycle_Day + " " + getString(R.string.l_034));
            } else {
                // A zero interval, with all three spinners at 00, shows dashes instead of a
                // number.
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        } catch (Exception ee) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ee.toString());
        }
    }
}
