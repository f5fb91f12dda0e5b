/*
 * Lets the user view and edit the settings of one BT06 logger over Bluetooth LE and write them
 * back to it. onCreate checks the MAC passed in the intent, loads the cached key and calls
 * ReadConfig. ReadConfig and SaveConfig set IsReading or IsWriting and connect if needed; the
 * connect callback opens the ConfigManager, whose notify and unlock replies in configCallback
 * resume whichever flag is set. Reading is a chain in which each get-callback fills controls and
 * requests the next item, ending in OnReadConfig. Saving is a chain in which each set-callback
 * issues the next write, ending in OnSaveConfig. Alarm lists and the access key are edited on
 * separate pages and come back through onActivityResult.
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
import android.widget.CompoundButton;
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
import com.obvania.devices.bt06.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.Date;
import java.util.List;

/**
 * Holds the controls, the connection state and the in-progress flags that the click handlers and
 * the asynchronous BLE callbacks below read and write in common.
 */
public class BT06ConfigActivity extends AppCompatActivity {

    private final String TAG = "BT06ConfigActivity";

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
    private Switch switchTransmitRate;
    private Spinner spinnerLoggingInterval_H;
    private Spinner spinnerLoggingInterval_M;
    private Spinner spinnerLoggingInterval_S;
    private TextView txtLoggingCycle;
    private TextView txtAccessKey;
    private TextView txtAlarms;
    private EditText etxtDescription;
    private LinearLayout btnSave;

    /**
     * Keeps the most recently built dialog; each new dialog created in this class overwrites it.
     */
    private Dialog _AlertDialog;

    /// 传递过来的设备 Mac 与 BleDevice
    public String InMac = null;
    /**
     * Null until a connection succeeds or a held device is reused, and cleared again on connect
     * failure and disconnect, so the next connect initializes it afresh.
     */
    public BleDevice _BleDevice = null;

    /// 设备密钥
    public String Password = "";
    /// 设备密钥等级
    public int Level = 0;
    /// 设备配置管理
    public ConfigManager _ConfigManager = null;
    /// 设备缓存数据
    public DeviceInfoCache _Cache = null;

    /// 读取配置参数
    public boolean IsReading = false;
    /// 写入配置参数
    public boolean IsWriting = false;
    /// 读取配置参数完成标志
    public boolean IsReadCompleted = false;

    /// 温度告警设置集合
    public List<AlarmSetting> TempAlarmList = null;
    /// 湿度告警设置集合
    public List<AlarmSetting> RhAlarmList = null;

    /// 配置密钥
    public String Config_Password = "";
    /// 密钥等级
    public int Config_PasswordLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt06_config);

        //后退按钮
        btnBack = findViewById(R.id.btnBack);
        // The button is disabled before finish so further taps are ignored while the page closes.
        btnBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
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
        switchTransmitRate = findViewById(R.id.switchTransmitRate);
        spinnerLoggingInterval_H = findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = findViewById(R.id.txtLoggingCycle);
        txtAccessKey = findViewById(R.id.txtAccessKey);
        txtAlarms = findViewById(R.id.txtAlarms);
        etxtDescription = findViewById(R.id.etxtDescription);
        btnSave = findViewById(R.id.btnSave);

        // 更改设备密钥
        txtAccessKey.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The link stays disabled for 2000 ms after the key page is launched, so a quick
                // second tap does not start it twice. The current key and its level travel as
                // strings, the level turned into text by concatenation. The result returns under
                // request code 2.
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(BT06ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password",Config_Password);
                bundle.putString("Level",""+Config_PasswordLevel);
                intent.putExtras(bundle);
                startActivityForResult(intent, 2); //跳转界面
                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run()
                    {

                        txtAccessKey.setEnabled(true);
                    }
                }, 2000); //延时
            }
        });

        // 发射速率切换
        switchTransmitRate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The warning appears only after a read has completed and only when the switch
                // turns on. onGetBroadcastSetting sets the switch while IsReadCompleted is still
                // false, so loading the device value never prompts. The negative button turns the
                // switch back off, which calls this listener again with the switch off, so no
                // second dialog appears.
                if (IsReadCompleted && switchTransmitRate.isChecked()) {
                    _AlertDialog = new AlertDialog.Builder(BT06ConfigActivity.this)
                        .setTitle(R.string.l_023)
                        .setMessage(R.string.l_324)
                        .setPositiveButton(R.string.l_244,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int which){}

                        })
                        .setNegativeButton(R.string.l_245,new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog,int which){
                                switchTransmitRate.setChecked(false);
                            }
                        })
                        .show();
                }
            }
        });

        // 温度单位改变，及时切换告警值
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId){
                try {
                    // Alarm limits are converted in place so TempAlarmList follows the unit now
                    // selected; limits of -1000 or lower are left as they are. Example: a limit of
                    // 25.0 becomes 25.0 × 1.8 + 32 = 77.0 when unit 1 is chosen, and (77.0 - 32) /
                    // 1.8 = 25.0 when switching back, each rounded to one decimal through
                    // ToOneDecimal. The listener also fires when onGetLogSetting sets the unit
                    // during a read.
                    if (TempAlarmList!=null) {
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarmSetting = TempAlarmList.get(i);
                                if (alarmSetting != null) {
                                    if (alarmSetting.L > -1000) {
                                        alarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getL() * 1.8 + 32));
                                    }
                                    if (alarmSetting.H > -1000) {
                                        alarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        } else {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarmSetting = TempAlarmList.get(i);
                                if (alarmSetting != null) {
                                    if (alarmSetting.L > -1000) {
                                        alarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal((alarmSetting.getL() - 32) / 1.8));
                                    }
                                    if (alarmSetting.H > -1000) {
                                        alarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal((alarmSetting.getH() - 32) / 1.8));
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception e) {
                }
            }
        });

        // 告警设置
        txtAlarms.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                txtAlarms.setEnabled(false);

                // The unit is sent as "0" or "1" so the alarm page shows limits in the same unit
                // that TempAlarmList currently holds.
                int TemperatureUnit = 0;
                if (rbtnTemperatureUnit1.isChecked()) {
                    TemperatureUnit = 1;
                }

                // Both lists are serialized to JSON with fastjson, and a null list is sent as an
                // empty string, which onActivityResult turns back into null under request code 3.
                Intent intent = new Intent(BT06ConfigActivity.this, BT06ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit",""+TemperatureUnit);
                //防止空数据
                String TempAlarmListString = "";
                if (TempAlarmList != null) TempAlarmListString = JSON.toJSONString(TempAlarmList);
                bundle.putString("TempAlarmList",TempAlarmListString);
                //防止空数据
                String RhAlarmListString = "";
                if (RhAlarmList != null) RhAlarmListString = JSON.toJSONString(RhAlarmList);
                bundle.putString("RhAlarmList",RhAlarmListString);
                intent.putExtras(bundle);
                startActivityForResult(intent, 3); //跳转界面
                // Re-enables the link after 2000 ms, the same debounce used for the access key
                // link.
                txtAlarms.postDelayed(new Runnable(){
                    @Override
                    public void run(){
                        txtAlarms.setEnabled(true);
                    }
                }, 2000); //延时
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Validation happens first; the actual writing runs through the configCallback
                // chain.
                SaveConfig();
            }
        });

        // All extras are read inside one try, so a missing extra throws and leaves the fields
        // after it at their defaults; for example, a missing "Level" leaves Level at 0. The MAC is
        // upper-cased so it can match the uppercase-only pattern checked below.
        try {
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT06));

            Password = getIntent().getExtras().getString("Password").toUpperCase();
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        }
        catch(Exception e){
        }

        // Only a MAC made of six colon-separated two-digit uppercase hex groups continues;
        // anything else shows a tip and closes the page.
        if (! StringUtil.IsNullOrEmpty(InMac) && InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            try{
                //获取缓存信息
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();
                if (StringUtil.IsNullOrEmpty(Password))
                    Password = _Cache.getPassword();
            }
            catch(Exception e) {
            }

            layoutBroadcastInterval.setVisibility(View.VISIBLE);

            // The spinners must be filled before ReadConfig, because the read callbacks select
            // entries in them by position.
            SetControl();
            ReadConfig();
        }
        else {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
        }
    }

    /**
     * Setup control with preset values
     */
    public void SetControl() {
        try {
            SetBroadcastIntervalSpinner();
            SetTransmitPowerSpinner();
            // Hours go up to 18 and minutes and seconds up to 59, so the spinners can show
            // 18:59:59 (68399 s), which the 64800-second limit in CheckConfigurationParameters
            // rejects.
            SetTimeSpanSpinner(spinnerLoggingInterval_H,18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M,59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S,59);
	
            // Any change on one of the three interval spinners recomputes the capacity text from
            // the spinners, since ShowLoggingCycle treats 0 as a request to read them.
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });

            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });

            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parent,View view,int position,long id){
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent){
                }
            });
        }
        catch(Exception e){
            LogUtil.e(TAG,"SetControl => Exception:" + e.toString());
        }
    }

    /**
     * Set the drop-down list of specified time span
     * @param spinner
     * @param Maxnum
     */
    public void SetTimeSpanSpinner(Spinner spinner, int Maxnum) {
        // Entries run from "00" to Maxnum, padded to two digits, so each entry's position equals
        // its numeric value. Callers rely on this when they use getSelectedItemPosition as hours,
        // minutes or seconds and pass numbers to setSelection.
        String[] timeSpanList = new String[Maxnum + 1];
        for (int i = 0; i < timeSpanList.length; i++) {
            timeSpanList[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Set the year drop-down list
     * @param spinner Control
     * @param startNum Starting year
     * @param endNum End year
     */
    public void SetTimeSpanSpinnerYear(Spinner spinner, int startNum, int endNum) {
        // Lists every year from startNum to endNum inclusive, padded to four digits; start and end
        // values 10 apart give 11 entries. endNum must be at least startNum - 1, or the array size
        // is negative.
        String[] timeSpanList = new String[endNum - startNum + 1];
        for (int i = 0; i < timeSpanList.length; i++) {
            timeSpanList[i] = StringUtil.PadLeft("" + (startNum + i), 4);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Set the list of monthly drop-down boxes
     * @param spinner
     */
    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        // Entries are 1 to 12, so the month number is position + 1.
        String[] timeSpanList = new String[12];
        for (int i = 0; i < timeSpanList.length; i++) {
            timeSpanList[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Set the date drop-down box
     * @param spinner
     */
    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        // Entries are 1 to 31 whatever the month, so the day is position + 1.
        String[] timeSpanList = new String[31];
        for (int i = 0; i < timeSpanList.length; i++) {
            timeSpanList[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Set the drop-down list for broadcast interval
     */
    public void SetBroadcastIntervalSpinner() {
        // Entries are in seconds, with position 0 standing for half a second. The values and their
        // order must match the overload below, which searches an identical list by position.
        String[] timeSpanList = new String[13];
        timeSpanList[0] = "0.5";
        timeSpanList[1] = "1";
        timeSpanList[2] = "2";
        timeSpanList[3] = "3";
        timeSpanList[4] = "4";
        timeSpanList[5] = "5";
        timeSpanList[6] = "6";
        timeSpanList[7] = "7";
        timeSpanList[8] = "8";
        timeSpanList[9] = "9";
        timeSpanList[10] = "10";
        timeSpanList[11] = "20";
        timeSpanList[12] = "30";
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(adapter);
    }

    /**
     * Select the broadcast interval in the drop-down list
     * @param broadcastInterval
     */
    public void SetBroadcastIntervalSpinner(long broadcastInterval) {
        // Selects the entry equal to broadcastInterval in milliseconds divided by 1000; for
        // example, 500 maps to "0.5" at index 0 and 20000 to "20" at index 11. A value with no
        // matching entry leaves index 0, so the spinner shows 0.5.
        String[] timeSpanList = new String[13];
        timeSpanList[0] = "0.5";
        timeSpanList[1] = "1";
        timeSpanList[2] = "2";
        timeSpanList[3] = "3";
        timeSpanList[4] = "4";
        timeSpanList[5] = "5";
        timeSpanList[6] = "6";
        timeSpanList[7] = "7";
        timeSpanList[8] = "8";
        timeSpanList[9] = "9";
        timeSpanList[10] = "10";
        timeSpanList[11] = "20";
        timeSpanList[12] = "30";
        int index = 0;
        for (int i = 0; i < timeSpanList.length; i++) {
            float timeSpan = Float.parseFloat(timeSpanList[i].replace("+", ""));
            if (timeSpan == (float)broadcastInterval / 1000f) {
                index = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(index);
    }

    /**
     * Set the drop-down list for broadcast transmit power
     */
    public void SetTransmitPowerSpinner() {
        // Entries are signed integers in descending order; the '+' sign is for display only and is
        // stripped before parsing here and in onSetDeviceName.
        String[] timeSpanList = new String[9];
        timeSpanList[0] = "+8";
        timeSpanList[1] = "+6";
        timeSpanList[2] = "+4";
        timeSpanList[3] = "0";
        timeSpanList[4] = "-4";
        timeSpanList[5] = "-8";
        timeSpanList[6] = "-12";
        timeSpanList[7] = "-16";
        timeSpanList[8] = "-20";
        ArrayAdapter adapter = new ArrayAdapter(this, R.layout.app_widgets_spinner_item, timeSpanList);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(adapter);
    }

    /**
     * Select the broadcast transmit power in the drop-down list
     * @param TransmitPower
     */
    public void SetTransmitPowerSpinner(int TransmitPower) {
        // Finds the entry whose value equals TransmitPower once '+' is dropped; for example, -12
        // selects index 6 and 8 selects index 0. An unmatched value also falls back to index 0,
        // the "+8" entry.
        String[] timeSpanList = new String[9];
        timeSpanList[0] = "+8";
        timeSpanList[1] = "+6";
        timeSpanList[2] = "+4";
        timeSpanList[3] = "0";
        timeSpanList[4] = "-4";
        timeSpanList[5] = "-8";
        timeSpanList[6] = "-12";
        timeSpanList[7] = "-16";
        timeSpanList[8] = "-20";
        int index = 0;
        for (int i = 0; i < timeSpanList.length; i++) {
            int timeSpan = Integer.parseInt(timeSpanList[i].replace("+", ""));
            if (timeSpan == TransmitPower) {
                index = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(index);
    }

    /**
     * 输入密钥
     */
    public void InputPassword() {
        // The field accepts only digits, shown masked, at most 6 characters long, and is prefilled
        // with the current Password.
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        txtPassword.setFilters(filters);
        if (!StringUtil.IsNullOrEmpty(Password))
            txtPassword.setText(Password);

        // The dialog cannot be dismissed by back or by tapping outside, so the user either submits
        // a key, which is stored in the cache and retried through Unlock, or cancels and the page
        // closes.
        new AlertDialog.Builder(this)
            .setTitle(R.string.l_018)
            .setView(txtPassword)
            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        Password = txtPassword.getText().toString();

                        //更新缓存密钥
                        if (_Cache != null) {
                            _Cache.setPassword(Password);
                            _Cache.SubmitChange();
                        }
                    } catch (Exception e) {
                    }
                    //在UI线程运行解锁
                    BT06ConfigActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Unlock sends the new key; onUnlock then resumes the pending read or
                            // save or, if the key is rejected again, clears it and reopens this
                            // dialog.
                            Unlock();
                        }
                    });
                }
            })
            .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setCancelable(false)
            .show();
    }

    /**
     * Bluetooth manager Gatt callback
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect(){
            // Only used when Connect found no held device and asked BleManager for a new
            // connection.
            AppBase.ShowProgressDialog(BT06ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice,BleException exception){
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG,"onConnectFail: " + exception.toString());

            // The flags are cleared so the next ReadConfig or SaveConfig is not stopped by its
            // guard, and BleManager is destroyed. The page closes only if no read has completed
            // yet; after a successful read the values stay on screen and Save can try to connect
            // again.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(BT06ConfigActivity.this.getString(R.string.l_029));
            if (!IsReadCompleted)
                finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status){
            LogUtil.i(TAG,"onConnectSuccess: " + status);

            AppBase.CloseProgressDialog();
            // The null check avoids a second initialization when a device is already set.
            // InitConfigManager then enables notifications, whose result arrives in onNotify.
            if (_BleDevice==null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected,BleDevice bleDevice,BluetoothGatt gatt,int status){
            AppBase.CloseProgressDialog();
            // A disconnect drops the device and both flags, so a later save goes through Connect
            // and onConnectSuccess instead of using the old device; the page stays open.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Connect to the device
     */
    public void Connect() {
        // A device AppBase already holds for this MAC is reused directly. Otherwise a new
        // connection is requested, and its outcome arrives in bleGattCallback.
        BleDevice bleDevice = AppBase.GetBleDevice(InMac);
        if (bleDevice==null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac,bleGattCallback);
        }
        else {
            if (_BleDevice==null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * Initialization configuration management
     */
    public void InitConfigManager() {
        try {
            // The ConfigManager is created and bound to the device and configCallback once per
            // page; later reconnects only call Notify on it. Notify's reply arrives in onNotify,
            // which starts Unlock. Any exception shows a tip and closes the page.
            if (_ConfigManager==null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice,configCallback);
            }
            _ConfigManager.Notify();
        }
        catch(Exception e){
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    /**
     * will read configuration
     */
    public void ReadConfig(){
        // IsReading is set before connecting because the connect, notify and unlock steps are
        // asynchronous, and onNotify and onUnlock use the flag to decide to start the read chain.
        // A second call while it is set is ignored.
        if (IsReading)
            return;

        IsReading = true;  //正在读取配置信息

        if (_ConfigManager==null) {
            Connect();
            return;
        }
        // An existing ConfigManager whose link is down also goes through Connect; only a live
        // connection starts the read at once.
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }

        StartReadConfig();
    }

    /**
     * Start reading configuration asynchronously
     */
    private void StartReadConfig(){
        try{
            // GetDeviceInfo is the first link of the read chain; its reply lands in onDeviceInfo,
            // which requests the next item.
            AppBase.ShowProgressDialog(BT06ConfigActivity.this, getString(R.string.l_021));
            _ConfigManager.GetDeviceInfo(); //读取数据
        }
        catch(Exception e){
            LogUtil.e(TAG,"ReadConfig => Exception:" + e.toString());
            OnReadConfig(false);
        }
    }

    /**
     * Request authentication
     */
    public void Unlock() {
        // Without a ConfigManager nothing is sent and the pending read or save flag stays set.
        if (_ConfigManager==null)
            return;

        try {
            // The reply arrives in onUnlock; an exception here shows a tip and closes the page.
            _ConfigManager.Unlock(Password);
        }
        catch(Exception e){
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    /**
     * read complete
     * @param isSuccessful
     */
    public void OnReadConfig(boolean isSuccessful) {
        // The guard means completion is handled once per read; later reports for the same read are
        // ignored.
        if (!IsReading)
            return;
        IsReading = false;
        AppBase.CloseProgressDialog();

        if (!isSuccessful) {
            // On failure the device is passed to AppBase.RemoveBleDevice, and the dialog's only
            // button closes the page.
            AppBase.RemoveBleDevice(_BleDevice);  //移除设备
            _AlertDialog = new AlertDialog.Builder(BT06ConfigActivity.this)
                .setTitle(R.string.l_023)
                .setMessage(R.string.l_024)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int which){
                    finish();
                }
            }).show();
            return;
        }

        // The only place IsReadCompleted becomes true, and nothing here resets it. It enables the
        // transmit-rate warning and keeps the page open on later connect failures.
        IsReadCompleted = true;
    }

    /**
     * 监测参数
     * @return
     */
    private boolean CheckConfigurationParameters(){
        try {
            // The trimmed name is limited to 15 bytes of UTF-8, not 15 characters; five CJK
            // characters take 15 bytes and pass, while six take 18 and are rejected. An empty name
            // skips the check.
            String DeviceName = etxtDeviceName.getText().toString().trim();
            if (!StringUtil.IsNullOrEmpty(DeviceName)) {
                byte[] bytes = DeviceName.getBytes("UTF-8");
                if (bytes.length > 15) {
                    AppBase.ShowDialog(BT06ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 15));
                    return false;
                }
            }

            // Spinner positions equal their values, so the interval in seconds is hours × 3600 +
            // minutes × 60 + seconds; 01:30:05 gives 5405. It must lie between 10 and 64800
            // seconds, which is 18 hours.
            long LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            if (LoggingInterval < 10 || LoggingInterval > 64800) {
                AppBase.ShowDialog(BT06ConfigActivity.this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800)));
                return false;
            }

            String Description = etxtDescription.getText().toString();
            if (! StringUtil.IsNullOrEmpty(Description)) {
                // The description limit counts characters: 110 by default and 55 when the app
                // language is "zh-CN". It is checked untrimmed, while onSetLogSetting sends it
                // trimmed.
                int MaxLength = 110;
                if (AppBase.AppLanguage.equals("zh-CN")) {
                    MaxLength = 55;
                }
                if (!StringUtil.IsNullOrEmpty(Description)) {
                    if (Description.length() > MaxLength){
                        AppBase.ShowDialog(BT06ConfigActivity.this, String.format(AppBase.GetString(R.string.l_246), MaxLength));
                        return false;
                    }
                }
            }
            return true;
        }
        catch(Exception e){ }
        // Any exception during the checks returns false, so the save stops without a message.
        return false;
    }

    /**
     * Save configuration
     */
    public void SaveConfig() {
        // The checks run before IsWriting is set, so rejected input does not block a later save.
        if (IsWriting)
            return;

        if (! CheckConfigurationParameters()) {
            return;
        }

        // As in ReadConfig, the flag is set before connecting so onNotify and onUnlock resume the
        // save chain after a reconnect.
        IsWriting = true;

        if (_ConfigManager==null) {
            Connect();
            return;
        }
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }

        StartSaveConfig();
    }

    /**
     * save configuration
     */
    private void StartSaveConfig(){
        // SetDeviceName is the first write; onSetDeviceName continues with the broadcast settings,
        // and each later callback issues the next write. The name is trimmed the same way as
        // during validation.
        try {
            AppBase.ShowProgressDialog(BT06ConfigActivity.this, getString(R.string.l_021));

            //设置参数
            String DeviceName = etxtDeviceName.getText().toString().trim();
            _ConfigManager.SetDeviceName(DeviceName);
        }
        catch(Exception e){
            LogUtil.e(TAG,"SaveConfig => Exception:" + e.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * configuration done
     * @param isSuccessful
     * @param error
     */
    public void OnSaveConfig(boolean isSuccessful, String error) {
        // As with OnReadConfig, only the first report for a save is acted on. Success needs no
        // work here because onSetSaveChanged shows its own dialog. A failure removes the device,
        // shows the error text (if any) after the generic message, and closes the page on OK.
        if (! IsWriting)
            return;
        IsWriting = false;

        AppBase.CloseProgressDialog();

        if (! isSuccessful) {
            AppBase.RemoveBleDevice(_BleDevice);  //移除设备
            _AlertDialog = new AlertDialog.Builder(BT06ConfigActivity.this)
                .setTitle(R.string.l_023)
                .setMessage(getString(R.string.l_026) + (error==null?"":error))
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
        }
    }

    /**
     * Configure callback
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        /// 通知打开结果
        @Override
        public void onNotify(boolean Result) {
            LogUtil.i(TAG, "onNotify: status => " + Result);
            // Working notifications mean the device can answer, so authentication comes next. If
            // they fail, whichever operation is pending is reported as failed.
            if (Result) {
                Unlock();
            } else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        /// 解锁结果(设备密钥)
        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isOK);
            // Unlock is the gate for both read and save. IsReading or IsWriting was set before
            // connecting, so this decides which chain to resume. If passwordValid is false, the stored
            // key is wiped from the cache and the user is asked for a new one.
            if (isOK) {
                if (!passwordValid) {
                    Password = "";
                    //更新缓存密钥
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                    InputPassword();
                } else {
                    // Config_Password is the key written back on save. It takes the key that just
                    // unlocked the device unless the access key page has already supplied one.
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

        /// 设备信息
        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            // A non-empty name replaces the field, while an empty one leaves the user's text.
            // lockLevel 0 shows one label and any other level the other. The level becomes the one
            // written on save unless the access key page changes it.
            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(deviceName))
                    etxtDeviceName.setText(deviceName);

                if (lockLevel == 0)
                    txtAccessKey.setText(R.string.l_031);
                else
                    txtAccessKey.setText(R.string.l_032);
                Config_PasswordLevel = lockLevel;

                //读取时间数据
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false);
            }
        }

        /// 读取日期时间
        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            // The date and time values read here are not used; success only moves on to the
            // broadcast settings, and a save later sets the clock in onSetAlarm.
            if (isOK) {
                //读取广播设置参数
                _ConfigManager.GetBroadcastSetting();
            } else {
                OnReadConfig(false);
            }
        }

        /// 读取广播设置参数
        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {
            // A transmitRate of 2 turns the switch on and any other value turns it off;
            // onSetDeviceName writes back 2 or 0. The switch is set while IsReadCompleted is still
            // false, so its warning stays hidden.
            if (isOK) {
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);
                if (transmitRate==2)
                    switchTransmitRate.setChecked(true);
                else
                    switchTransmitRate.setChecked(false);
                //读取记录参数
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }

        /// 读取读取记录参数
        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (isOK) {
                try {
                    // The unit is set before the alarm lists arrive in onGetAlarm; the radio
                    // listener converts TempAlarmList only if that list is already non-null at
                    // this point.
                    if (temperatureUnit == 1) {
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }

                    // Elements 1, 2 and 3 of DateUtil.GetTimeSpan(interval) are used as the hour,
                    // minute and second positions. An exception here is only logged, and the read
                    // chain still continues with the PDF settings.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);

                    // The device interval is passed directly instead of 0, so the capacity shown
                    // does not depend on whether the spinner listeners have fired yet.
                    ShowLoggingCycle(interval);
                }
                catch(Exception e){
                    LogUtil.e(TAG,"onGetLogSetting => Exception:" + e.toString());
                }

                //读取PDF设置参数
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false);
            }
        }

        /// 读取PDF设置参数
        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            // The language and showData values read here are not applied; on save, onSetLogSetting
            // sends the app language and true.
            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }

                //读取报警设置参数
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false);
            }
        }

        /// 读取报警设置参数
        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            // The lists are kept only if at least one temperature or humidity alarm has its high
            // or low limit enabled. Otherwise both fields become null, and a later save passes
            // null lists to SetAlarm. This is the last read step and completes the read.
            if (isOK) {
                boolean hasAlarm = false;
                if (tempAlarmList != null) {
                    for (AlarmSetting alarm : tempAlarmList) {
                        if (alarm.getH_Enable() || alarm.getL_Enable()) {
                            hasAlarm = true;
                        }
                    }
                }
                if (rhAlarmList != null) {
                    for (AlarmSetting alarm : rhAlarmList) {
                        if (alarm.getH_Enable() || alarm.getL_Enable()) {
                            hasAlarm = true;
                        }
                    }
                }
                if (hasAlarm) {
                    BT06ConfigActivity.this.TempAlarmList = tempAlarmList;
                    BT06ConfigActivity.this.RhAlarmList = rhAlarmList;
                    txtAlarms.setText(R.string.l_015);
                }
                else{
                    BT06ConfigActivity.this.TempAlarmList = null;
                    BT06ConfigActivity.this.RhAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }
                OnReadConfig(true);
            } else {
                OnReadConfig(false);
            }
        }

        ///DFU (OTA) 更新
        @Override
        public void onStartDfu(boolean Result) {
        }

        /// 设置设备id
        @Override
        public void onSetDeviceID(boolean Result) {
        }

        /// 设置设备名称
        @Override
        public void onSetDeviceName(boolean Result) {
            // The interval entry is converted from seconds to milliseconds ("0.5" gives 500), the
            // power entry loses its '+' before parsing ("+4" gives 4), and the rate is 2 when the
            // switch is on, otherwise 0. A parse failure ends the save as failed.
            if (Result) {
                try {  //设置广播设置参数
                    long BroadcastInterval = (int) (Float.parseFloat(spinnerBroadcastInterval.getSelectedItem().toString()) * 1000);
                    int BroadcastTransmitPower = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));
                    int BroadcastTransmitRate;
                    if (switchTransmitRate.isChecked())
                        BroadcastTransmitRate = 2;
                    else
                        BroadcastTransmitRate = 0;
                    _ConfigManager.SetBroadcastSetting(BroadcastInterval, BroadcastTransmitPower, BroadcastTransmitRate);
                } catch (Exception e) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置日期时间
        @Override
        public void onSetDateTime(boolean Result) {
            // After the clock write comes the key. Level 0 is written with a null key, a non-empty
            // Config_Password is written with its level, and otherwise the key step is skipped and
            // SetSaveChanged is called straight away.
            if (Result) {
                if (Config_PasswordLevel==0) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                }
                else if (! StringUtil.IsNullOrEmpty(Config_Password)) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                }
                else {
                    _ConfigManager.SetSaveChanged(false);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置广播设置参数
        @Override
        public void onSetBroadcastSetting(boolean Result) {
            if (Result) {
                try {  //设置记录设置参数
                    // The interval is computed as in CheckConfigurationParameters. Only the
                    // interval and temperature unit come from the page; the other log settings are
                    // sent as fixed zeros and false.
                    long LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
                    int TemperatureUnit = 0;
                    if (rbtnTemperatureUnit1.isChecked()) {
                        TemperatureUnit = 1;
                    }
                    _ConfigManager.SetLogSetting(LoggingInterval, 0, false, false, TemperatureUnit, false, 0, 0, 0, 0);
                } catch (Exception e) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置记录设置参数
        @Override
        public void onSetLogSetting(boolean Result) {
            if (Result) {
                // The description is trimmed and sent together with the app language and true for
                // the remaining flag.
                String language = AppBase.AppLanguage;
                String Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(language, true, Description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置PDF设置参数
        @Override
        public void onSetPDFSetting(boolean Result) {
            if (Result) {
                // Null alarm lists, left by a read with no enabled alarm or by an alarm page that
                // returned none, are passed unchanged; the third list is passed as null.
                _ConfigManager.SetAlarm(TempAlarmList, RhAlarmList, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置报警设置参数
        @Override
        public void onSetAlarm(boolean Result) {
            if (Result) {
                //写入时间
                long time = new Date().getTime();  //读取当前UTC时间
                // The clock is set to the phone's current epoch milliseconds, with time zone 0, no
                // DST and format 0; this is the last settings write before the key.
                _ConfigManager.SetDateTime(0, false, 0, time);
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 设置密码参数
        @Override
        public void onSetPassword(boolean Result) {
            if (Result) {
                // The final step is SetSaveChanged(false), and its reply in onSetSaveChanged
                // finishes the save.
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        /// 保存设置
        @Override
        public void onSetSaveChanged(boolean Result) {
            if (Result) {
                // IsWriting is captured before OnSaveConfig clears it, so it is true only if this
                // save has not already been reported, and the success dialog appears only then.
                // The device is first passed to AppBase.RemoveBleDevice, and the calling thread
                // sleeps 1000 ms before success is reported.
                boolean IsUpdateDeviceName = IsWriting;

                //移除设备
                try {
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                OnSaveConfig(true, null);

                if (IsUpdateDeviceName) {
                    // OK on the success dialog closes the page, so the next visit reads the device
                    // again.
                    _AlertDialog = new AlertDialog.Builder(BT06ConfigActivity.this)
                        .setTitle(R.string.l_023)
                        .setMessage(R.string.l_027)
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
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
    };

    /**
     * This method is called after invokeing 'startActivityForResult'.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG,"onActivityResult: " + requestCode + " " + resultCode);
        // Request code 0 fills the device name from the "result" extra; any failure is ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    String result = data.getExtras().getString("result");
                    etxtDeviceName.setText(result);
                }
                catch (Exception e) {
                }
            }
        }
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    data.getExtras().getString("configName");
                }
                catch (Exception e) {
                }
            }
        }
        else if (requestCode == 2) {
            // Code 2 carries the key and level chosen on the access key page. They replace
            // Config_Password and Config_PasswordLevel, which onSetDateTime writes on save, and
            // the label is updated to match. A missing or non-numeric level throws after
            // Config_Password has already been replaced, leaving the old level.
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    Config_Password = bundle.getString("Password");
                    Config_PasswordLevel = Integer.parseInt(bundle.getString("Level"));
                    if (Config_PasswordLevel==0)
                        txtAccessKey.setText(R.string.l_031);
                    else
                        txtAccessKey.setText(R.string.l_032);
                }
                catch (Exception e) {
                }
            }
        }
        else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                //返回告警列表
                try {
                    Bundle bundle = data.getExtras();
                    String TempAlarmListString = bundle.getString("TempAlarmList");
                    String RhAlarmListString = bundle.getString("RhAlarmList");
                    LogUtil.i(TAG,"onActivityResult: " + requestCode + " jsonTemp = " + TempAlarmListString + " jsonRh = " + RhAlarmListString);

                    // An empty string means no alarms and becomes null. The label shows l_016 only
                    // when both lists are null, matching the labels onGetAlarm sets.
                    if (! StringUtil.IsNullOrEmpty(TempAlarmListString))
                        TempAlarmList = JSON.parseArray(TempAlarmListString,AlarmSetting.class);
                    else
                        TempAlarmList = null;

                    if (! StringUtil.IsNullOrEmpty(RhAlarmListString))
                        RhAlarmList = JSON.parseArray(RhAlarmListString,AlarmSetting.class);
                    else
                        RhAlarmList = null;

                    if (TempAlarmList==null && RhAlarmList==null)
                        txtAlarms.setText(R.string.l_016);
                    else
                        txtAlarms.setText(R.string.l_015);
                }
                catch (Exception e) {
                }
            }
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Display calculated cache capacity
     * @param logInterval
     */
    public void ShowLoggingCycle(long logInterval){
        try {
            // With logInterval 0 the interval comes from the spinners. Capacity is fixed at 32000
            // records: records per day is 86400 / interval and days is 32000 divided by that, both
            // by integer division. An interval of 60 s gives 1440 per day and 22 days, and 10 s
            // gives 8640 per day and 3 days.
            if (logInterval==0){
                logInterval = spinnerLoggingInterval_H.getSelectedItemPosition()*3600 + spinnerLoggingInterval_M.getSelectedItemPosition()*60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            }

            if (logInterval > 0) {
                int memoryCapacity = 32000;
                long memoryLogInterval = 86400 / logInterval;
                int days = (int) (memoryCapacity / memoryLogInterval);

                txtLoggingCycle.setText(days + " " + getString(R.string.l_034));
            }
            else{
                // An interval of 0, as when all three spinners are at 00, shows dashes instead of
                // a day count.
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        }
        catch(Exception e){
            LogUtil.e(TAG,"ShowLoggingCycle: " + e.toString());
        }
    }
}
