/*
 * Drives a settings page that reads an MTD801 logger's configuration over BLE into the form and
 * writes the edited form back to the device. Reading and saving both go through Connect,
 * InitConfigManager, Notify and Unlock. After that, each ConfigManager request gets its answer in
 * configCallback, and that answer starts the next request. The IsReading and IsWriting flags tell
 * the shared notify and unlock callbacks which chain to continue. OnReadConfig and OnSaveConfig
 * end a chain, clear its flag and report failure. Settings that have no visible control live in
 * the Config_ fields and in the three alarm lists, which the profile, access key and alarm pages
 * also exchange through onActivityResult.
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
import com.obvania.devices.mtd801.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.ConfigProfileCache;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Config;

import java.util.Date;
import java.util.List;

//读取配置流程：
//BLE连接
//Notify成功后解锁
//解锁成功读取设备信息
//读取设备信息成功读取时间设置
//读取时间设置成功读取采样间隔等
//读取采样间隔等成功读取PDF设置
//读取PDF设置成功读取报警设置
//以上全部成功说明读取配置成功，设置读取完成标志位

//保存配置流程：
//点击保存配置并检查参数
//BLE连接并解锁
//依次写设备名、采样设置、PDF设置、报警设置、密码（如需）、时间
//最后根据switchSaveAndStart写入保存并启动，全部成功显示成功弹框

public class MTD801ConfigActivity extends AppCompatActivity {

    private final String TAG = "MTD801ConfigActivity";

    private ImageView btnBack;//返回按钮
    private ImageView btnAdd;//添加
    private LinearLayout btnSave;//保存

    private TextView labDeviceType;//设备类型
    private TextView labDeviceID;//设备ID
    private EditText etxtDeviceName;//设备名称
    private LinearLayout linearLayoutConfigurationProfile;
    private TextView txtConfigName;//配置名称
    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0;//℃
    private RadioButton rbtnTemperatureUnit1;//℉
    private Spinner spinnerRecordMethod;//Logging method
    private LinearLayout layoutInterval;//interval
    private Spinner spinnerLoggingInterval_H;//采样间隔 时
    private Spinner spinnerLoggingInterval_M;//采样间隔 分
    private Spinner spinnerLoggingInterval_S;//采样间隔 秒
    private LinearLayout layoutShowCycle;//显示Cycle
    private TextView txtLoggingCycle;//采样周期
    private LinearLayout layoutCycle;//cycle
    private Spinner spinnerLoggingCycle_Day;// cycle 天
    private LinearLayout layoutStartDelay;//延时开始Layout
    private Spinner spinnerStartDelay_H;//时
    private Spinner spinnerStartDelay_M;//分
    private Spinner spinnerStartDelay_S;//秒
    private Spinner spinnerBuzzer;//Buzzer
    private LinearLayout layoutBuzzer;//buzzer layout
    private Spinner spinnerBuzzer_M;//Buzzer 分
    private Spinner spinnerBuzzer_S;//Buzzer 秒
    private Switch switchStopButton;//停止键
    private Switch switchRepeatStart;//重复启动
    private TextView txtAccessKey;//Access Key
    private TextView txtAlarms;//Alarms
    private LinearLayout layoutTimeZone;//时区类型
    private TextView txtTimeZone;//时区类型
    private TextView txtDateTimeFormat;//日期时间格式
    private TextView txtDateTimeFormatSetting;//日期时间格式
    private LinearLayout layoutShowTabularData;
    private Switch switchShowTabularData;
    private LinearLayout layoutLanguage;
    private TextView txtLanguage;
    private EditText etxtDescription;//描述
    private Switch switchSaveAndStart;//保存并启动

    /**
     * Upper-cased MAC from the Mac extra. onCreate requires it to match six colon-separated hex
     * pairs. It is the key for AppBase.GetBleDevice, BleManager.connect and DeviceInfoCache.
     */
    public String InMac = null;//Mac
    /**
     * Null means no connected device for this page. Connect and onConnectSuccess run
     * InitConfigManager only while it is null, so one connection sets up the manager once.
     * onConnectFail and onDisConnected set it back to null.
     */
    public BleDevice _BleDevice = null;//设备
    /**
     * Password sent to ConfigManager.Unlock to open the device. It comes from the Password extra
     * or the cached one, and InputPassword replaces it when the device rejects it. Config_Password
     * is the password that gets written to the device.
     */
    public String Password = "";//密码
    public int Level = 0;
    /**
     * Created once by InitConfigManager and then reused. Every device answer it produces arrives
     * in configCallback.
     */
    public ConfigManager _ConfigManager = null;//配置管理器
    /**
     * Per-MAC cache that supplies a stored unlock password and stores the one typed in
     * InputPassword. It stays null if its constructor throws in onCreate.
     */
    public DeviceInfoCache _Cache = null;//设备缓存

    /**
     * ReadConfig and SaveConfig set these flags and refuse to start while they are set.
     * OnReadConfig and OnSaveConfig clear them, and so do the connection failure callbacks. The
     * notify and unlock callbacks test IsReading before IsWriting.
     */
    public boolean IsReading = false;//是否正在读取
    public boolean IsWriting = false;//是否正在保存
    /**
     * Set only by a successful OnReadConfig. After that, a failed connect shows a tip and leaves
     * the page open instead of finishing it.
     */
    public boolean IsReadCompleted = false;//是否读取配置完成

    /**
     * A null list shows as the l_016 alarm text. onGetAlarm and ShowConfigProfile set all three to
     * null together when none of their entries has H or L enabled. The unit switch converts the
     * internal and external temperature lists, but never RhAlarmList.
     */
    public List<AlarmSetting> IntTempAlarmList = null;//内部温度报警列表
    public List<AlarmSetting> RhAlarmList = null;//湿度报警列表
    public List<AlarmSetting> ExtTempAlarmList = null;//外部温度报警列表

    /**
     * Holds the last dialog shown. The chooser dialogs dismiss themselves through this field, so
     * each is assigned here before it is shown.
     */
    private Dialog _AlertDialog;//弹窗

    /**
     * Finds the views and wires the listeners, then reads the intent extras and checks the MAC.
     * SetControl runs before ReadConfig so that every spinner already has its adapter when the
     * device's values arrive in the callbacks.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtd801_config);
        btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button makes repeated taps do nothing while the page finishes.
                btnBack.setEnabled(false);
                finish();
            }
        });

        btnAdd = this.findViewById(R.id.btnAdd);
        labDeviceType = this.findViewById(R.id.labDeviceType);
        labDeviceID = this.findViewById(R.id.labDeviceID);
        etxtDeviceName = this.findViewById(R.id.etxtDeviceName);
        linearLayoutConfigurationProfile = this.findViewById(R.id.linearLayoutConfigurationProfile);
        txtConfigName = this.findViewById(R.id.txtConfigName);
        rbtnTemperatureUnit = this.findViewById(R.id.rbtnTemperatureUnit);
        rbtnTemperatureUnit0 = this.findViewById(R.id.rbtnTemperatureUnit0);
        rbtnTemperatureUnit1 = this.findViewById(R.id.rbtnTemperatureUnit1);
        spinnerRecordMethod = this.findViewById(R.id.spinnerRecordMethod);
        layoutInterval = this.findViewById(R.id.layoutInterval);
        layoutShowCycle = this.findViewById(R.id.layoutShowCycle);
        layoutCycle = this.findViewById(R.id.layoutCycle);
        spinnerLoggingInterval_H = this.findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = this.findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = this.findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = this.findViewById(R.id.txtLoggingCycle);
        spinnerLoggingCycle_Day = this.findViewById(R.id.spinnerLoggingCycle_Day);
        layoutStartDelay = this.findViewById(R.id.layoutStartDelay);
        spinnerStartDelay_H = this.findViewById(R.id.spinnerStartDelay_H);
        spinnerStartDelay_M = this.findViewById(R.id.spinnerStartDelay_M);
        spinnerStartDelay_S = this.findViewById(R.id.spinnerStartDelay_S);
        spinnerBuzzer = this.findViewById(R.id.spinnerBuzzer);
        layoutBuzzer = this.findViewById(R.id.layoutBuzzer);
        spinnerBuzzer_M = this.findViewById(R.id.spinnerBuzzer_M);
        spinnerBuzzer_S = this.findViewById(R.id.spinnerBuzzer_S);
        switchStopButton = this.findViewById(R.id.switchStopButton);
        switchRepeatStart = this.findViewById(R.id.switchRepeatStart);
        txtAccessKey = this.findViewById(R.id.txtAccessKey);
        txtAlarms = this.findViewById(R.id.txtAlarms);
        layoutTimeZone = this.findViewById(R.id.layoutTimeZone);
        txtTimeZone = this.findViewById(R.id.txtTimeZone);
        txtDateTimeFormat = this.findViewById(R.id.txtDateTimeFormat);
        txtDateTimeFormatSetting = this.findViewById(R.id.txtDateTimeFormatSetting);
        layoutShowTabularData = this.findViewById(R.id.layoutShowTabularData);
        switchShowTabularData = this.findViewById(R.id.switchShowTabularData);
        layoutLanguage = this.findViewById(R.id.layoutLanguage);
        txtLanguage = this.findViewById(R.id.txtLanguage);
        etxtDescription = this.findViewById(R.id.etxtDescription);
        switchSaveAndStart = this.findViewById(R.id.switchSaveAndStart);
        btnSave = this.findViewById(R.id.btnSave);




        // Opens the profile list with request code 1 and the isResult extra set to "1".
        // onActivityResult loads the chosen profile into the form through ShowConfigProfile.
        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                linearLayoutConfigurationProfile.setEnabled(false);//按钮不可用
                Intent intent = new Intent(MTD801ConfigActivity.this, ConfigActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("isResult", "1");
                intent.putExtras(bundle);
                startActivityForResult(intent, 1);

                //延时启用，避免短时间连续点击
                linearLayoutConfigurationProfile.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutConfigurationProfile.setEnabled(true);//按钮可用
                    }
                }, 2000);
            }
        });


        // Opens the access key page with request code 2. It passes the current Config_Password and
        // its level as strings, and onActivityResult stores the values that come back.
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtAccessKey.setEnabled(false);//按钮不可用
                Intent intent = new Intent(MTD801ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", Config_PasswordLevel + "");
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);

                //延时启用，避免短时间连续点击
                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAccessKey.setEnabled(true);//按钮可用
                    }
                }, 2000);
            }
        });

        //切换温度单位
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Converts the held alarm limits whenever the unit radio changes, including calls
                // to setChecked from onGetLogSetting and ShowConfigProfile. Switching to ℉ maps
                // 25.0 to 25.0*1.8+32 = 77.0, and switching back maps 77.0 to (77-32)/1.8 = 25.0.
                // Each result is passed through StringUtil.ToOneDecimal and parsed back to a
                // double.
                try {
                    if (IntTempAlarmList != null) {
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int j = 0; j < IntTempAlarmList.size(); j++) {
                                AlarmSetting alarmSetting = IntTempAlarmList.get(j);
                                if (alarmSetting != null) {
                                    // Limits of -1000 or below are left as they are. Only values
                                    // above that threshold are converted.
                                    if (alarmSetting.L > -1000) {
                                        alarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getL() * 1.8 + 32));

                                    }
                                    if (alarmSetting.H > -1000) {
                                        alarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal(alarmSetting.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        } else {
                            // The ℃ branch applies the inverse formula to the same entries. Null
                            // entries in the list are skipped.
                            for (int j = 0; j < IntTempAlarmList.size(); j++) {
                                AlarmSetting alarmSetting = IntTempAlarmList.get(j);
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

                    // The external temperature list gets the same two conversions. RhAlarmList
                    // holds humidity, so no branch touches it.
                    if (ExtTempAlarmList != null) {
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int j = 0; j < ExtTempAlarmList.size(); j++) {
                                AlarmSetting alarmSetting = ExtTempAlarmList.get(j);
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
                            for (int j = 0; j < ExtTempAlarmList.size(); j++) {
                                AlarmSetting alarmSetting = ExtTempAlarmList.get(j);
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


                } catch (Exception ex) {
                }
            }
        });

        // Opens the alarm page with request code 3. It passes the unit as "0" for ℃ or "1" for ℉,
        // and each list as JSON, or "" when the list is null. The keys TempAlarmList, RhAlarmList
        // and TempAlarmList1 carry the internal, humidity and external lists.
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtAlarms.setEnabled(false);//按钮不可用

                int TemperatureUnit = 0;
                if (rbtnTemperatureUnit1.isChecked()) {
                    TemperatureUnit = 1;
                }

                Intent intent = new Intent(MTD801ConfigActivity.this, MTD801ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit", TemperatureUnit + "");
                bundle.putString("TempAlarmList", IntTempAlarmList != null ? JSON.toJSONString(IntTempAlarmList) : "");
                bundle.putString("RhAlarmList", RhAlarmList != null ? JSON.toJSONString(RhAlarmList) : "");
                bundle.putString("TempAlarmList1", ExtTempAlarmList != null ? JSON.toJSONString(ExtTempAlarmList) : "");
                intent.putExtras(bundle);
                startActivityForResult(intent, 3);

                //延时启用，避免短时间连续点击
                txtAlarms.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAlarms.setEnabled(true);//按钮可用
                    }
                }, 2000);
            }
        });


        // The time zone, date format and language choosers edit the Config_ fields. The format
        // chooser can be opened from either of two views.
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


        // Saves the current form as a named local profile through InputConfigFileName and
        // SaveConfigFile. Nothing is written to the device.
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnAdd.setEnabled(false);
                InputConfigFileName();
                // 延时启用按钮，避免连续点击。

                btnAdd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnAdd.setEnabled(true);//按钮可用
                    }
                }, 2000);
            }
        });

        // SaveConfig checks the form and then starts the write chain. It ignores taps while a save
        // is already running.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SaveConfig();
            }
        });

        //读取传入参数
        try {
            // If any extra is missing, the exception skips the rest of this block. For example,
            // with no DeviceId extra, Password stays "" and Level stays 0, and the MAC check and
            // cached password below still apply.
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.MTD801));
            Password = getIntent().getExtras().getString("Password").toUpperCase();
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        } catch (Exception ex) {
        }

        // The MAC is upper-cased before this test, so "aa:bb:cc:dd:ee:ff" passes. A null or empty
        // MAC, or one with dashes, shows the l_010 tip and closes the page.
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }

        // A cached password is used only when the Password extra is absent or empty. If the cache
        // cannot be built, Password keeps whatever the extra gave.
        try {
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();

            if (StringUtil.IsNullOrEmpty(Password)) {
                Password = _Cache.getPassword();
            }
        } catch (Exception ex) {
        }

        // Both ReadConfig and SaveConfig depend on the adapters SetControl creates. ReadConfig
        // then starts the connect and unlock chain.
        SetControl();
        ReadConfig();
    }

    //设置控件事件
    public void SetControl() {
        // Fills every spinner. The time spinners are built by SetTimeSpanSpinner, so a spinner's
        // position equals its number. Later code reads getSelectedItemPosition as hours, minutes
        // or seconds and sets positions from device values. Any exception is only logged, which
        // leaves the remaining spinners without adapters.
        try {
            //RecordMethod
            String[] recordMethodItem = new String[]{AppBase.GetString(R.string.l_361), AppBase.GetString(R.string.l_362)};
            // Position 0 is interval mode and 1 is cycle mode. The page starts in interval mode,
            // with the cycle-day row hidden.
            ArrayAdapter<String> spinnerRecordMethod_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, recordMethodItem);
            spinnerRecordMethod_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerRecordMethod.setAdapter(spinnerRecordMethod_Adapter);
            layoutInterval.setVisibility(View.VISIBLE);
            layoutShowCycle.setVisibility(View.VISIBLE);
            layoutCycle.setVisibility(View.GONE);

            // Cycle lengths in days, kept as text. onSetDeviceName parses the selected text with
            // Integer.parseInt, and onGetLogSetting finds the device's value by text through
            // getPosition.
            String[] cycleItem = new String[]{"6", "15", "30", "60", "90", "120", "150", "180"};
            ArrayAdapter<String> cycleItem_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, cycleItem);
            cycleItem_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerLoggingCycle_Day.setAdapter(cycleItem_Adapter);

            //采样间隔 时分秒
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            // Hours run from 0 to 18 and minutes and seconds from 0 to 59. The widest choice,
            // 18:59:59, is 68399 seconds, which CheckConfigurationParameters rejects because it is
            // over 64800.
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            //选择记录方式
            spinnerRecordMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Shows either the interval row with its cycle estimate, or the cycle-day row, to
                // match the selected method.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    //Logging method
                    if (position == 1)//Cycle
                    {
                        layoutCycle.setVisibility(View.VISIBLE);
                        layoutInterval.setVisibility(View.GONE);
                        layoutShowCycle.setVisibility(View.GONE);
                    } else//Interval
                    {
                        layoutInterval.setVisibility(View.VISIBLE);
                        layoutShowCycle.setVisibility(View.VISIBLE);
                        layoutCycle.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //设置采样间隔联动 采样周期
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Each of the three interval spinners refreshes the cycle text.
                // ShowLoggingCycle(0) recomputes the interval from all three spinners.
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

            //Start Delay 时分秒
            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            // Delay hours run from 0 to 4, minutes from 0 to 59, and seconds offer only 00. The
            // largest choice, 4:59:00, is 17940 seconds, which the save check rejects because it
            // is over 15240.
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);
            layoutStartDelay.setVisibility(View.VISIBLE);

            //Buzzer
            String[] BuzzerItem = new String[]{AppBase.GetString(R.string.l_031), AppBase.GetString(R.string.l_032)};
            // Position 0 turns the buzzer off and position 1 turns it on. onSetDeviceName writes a
            // buzzer time only for position 1.
            ArrayAdapter<String> spinnerBuzzer_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, BuzzerItem);
            spinnerBuzzer_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerBuzzer.setAdapter(spinnerBuzzer_Adapter);
            layoutBuzzer.setVisibility(View.GONE);

            //Buzzer 分秒
            SetTimeSpanSpinner(spinnerBuzzer_M, 30);
            // Buzzer minutes run from 0 to 30 and seconds from 0 to 59, so the longest buzzer time
            // is 30*60+59 = 1859 seconds.
            SetTimeSpanSpinner(spinnerBuzzer_S, 59);

            //Buzzer 开关
            spinnerBuzzer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // Shows the minute and second row only while the buzzer is on.
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (position == 1)//enabled
                    {
                        layoutBuzzer.setVisibility(View.VISIBLE);
                    } else//disabled
                    {
                        layoutBuzzer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // These rows stay hidden. Their values are still kept in Config_TimeZone,
            // Config_Language and the tabular switch, and are saved into profiles by
            // SaveConfigFile.
            layoutTimeZone.setVisibility(View.GONE);
            layoutLanguage.setVisibility(View.GONE);
            layoutShowTabularData.setVisibility(View.GONE);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }


    }

//指定显示当前配置
    public void ShowConfigProfile(String configName)
    {
        // Copies a stored profile into the form. It sets the unit, the interval and delay
        // spinners, the switches, time zone, date format, language, description and alarm lists.
        // It leaves the record method, cycle days and buzzer as they were. A missing profile
        // returns silently, and an exception shows the l_017 tip with any earlier fields already
        // changed.
        try{
            ConfigProfileCache configProfileCache = new ConfigProfileCache(configName);
            configProfileCache.GetCache();

            Config config = configProfileCache.getConfig();
            if(config==null)
                return;

            //温度单位
            if(config.TemperatureUnitTypeID==TemperatureUnitType.F)
                rbtnTemperatureUnit1.setChecked(true);
            else
                rbtnTemperatureUnit0.setChecked(true);

            //采样间隔
            spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[1]);
            // GetTimeSpan elements 1, 2 and 3 go to the hour, minute and second spinners, which
            // works because a position equals its number.
            spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[2]);
            spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[3]);
            // Passing the stored interval shows its cycle estimate directly. An interval of 0
            // makes ShowLoggingCycle read the spinners instead.
            ShowLoggingCycle(config.LoggingInterval);

            //延时开始
            spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[1]);
            spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[2]);
            spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[3]);

            //重复开始
            if (config.RepeatStart)
                switchRepeatStart.setChecked(true);
            else
                switchRepeatStart.setChecked(false);

            //停止按钮
            if (config.StopButton)
                switchStopButton.setChecked(true);
            else
                switchStopButton.setChecked(false);

            //时区
            Config_TimeZone = config.TimeZone;
            // Each AppBase.TimeZone row pairs a display label with a numeric code. When no code
            // matches, Config_TimeZone is still set but the label keeps its old text.
            for (int i = 0; i < AppBase.TimeZone.length; i++) {
                if (Integer.parseInt(AppBase.TimeZone[i][1]) == config.TimeZone) {
                    txtTimeZone.setText(AppBase.TimeZone[i][0]);
                    break;
                }
            }

            //dateTimeFormat
            String[] dteTimeFormatItem = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
            // The stored format is used only under en-US, where 1 stays 1 and any other value
            // becomes 0. Every other app language gets 2, the same rule onGetDateTime applies.
            if (AppBase.AppLanguage.equals("en-US"))//英文
            {
                if (config.DateTimeFormat == 1)//DD/MM/YY
                {
                    Config_DateTimeFormat = 1;
                    txtDateTimeFormat.setText(dteTimeFormatItem[1]);
                } else//MM/DD/YY
                {
                    Config_DateTimeFormat = 0;
                    txtDateTimeFormat.setText(dteTimeFormatItem[0]);
                }
            } else {
                Config_DateTimeFormat = 2;
                txtDateTimeFormat.setText(dteTimeFormatItem[2]);
            }

            //Language
            String[] langItems = new String[]{"zh-CN", "en-US"};
            // Only "en-US" maps to English. Any other non-empty value maps to zh-CN, and an empty
            // value leaves Config_Language unchanged.
            if (!StringUtil.IsNullOrEmpty(config.Language)) {
                if (config.Language.equals("en-US"))//英语
                {
                    Config_Language = langItems[1];
                    txtLanguage.setText(getString(R.string.l_014));
                } else //中文
                {
                    Config_Language = langItems[0];
                    txtLanguage.setText(getString(R.string.l_013));
                }
            }

            //ShowTabularData
            if (config.ShowTabularData)
                switchShowTabularData.setChecked(true);
            else
                switchShowTabularData.setChecked(false);

            if (!StringUtil.IsNullOrEmpty(config.Description))
                etxtDescription.setText(config.Description);


            //任一报警启用即保留 3 组报警
            boolean HaveAlarm = false;
            if (config.TempAlarmList != null) {
                for (AlarmSetting alarmSetting : config.TempAlarmList) {
                    if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                        HaveAlarm = true;
                    }
                }
            }

            if (config.RhAlarmList != null) {
                for (AlarmSetting alarmSetting : config.RhAlarmList) {
                    if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                        HaveAlarm = true;
                    }
                }
            }

            if (config.TempAlarmList1!= null) {
                for (AlarmSetting alarmSetting : config.TempAlarmList1) {
                    if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                        HaveAlarm = true;
                    }
                }
            }

            // The unit radio is set earlier in this method, so its listener converts the lists
            // held before the profile loaded. The lists assigned here are kept in the profile's
            // stored values.
            if (HaveAlarm) {
                IntTempAlarmList = config.TempAlarmList;
                RhAlarmList = config.RhAlarmList;
                ExtTempAlarmList = config.TempAlarmList1;
                txtAlarms.setText(R.string.l_015);
            } else {
                IntTempAlarmList=null;
                RhAlarmList=null;
                ExtTempAlarmList=null;
                txtAlarms.setText(R.string.l_016);
            }
        }catch (Exception e)
        {
            // The tip appears for any exception here, including one from a time span position
            // outside a spinner's range.
            AppBase.ShowTips(getString(R.string.l_017));
        }
    }


    //设置下拉框为 时分或 日月小时
    public void SetTimeSpanSpinner(Spinner spinner, int count) {
        // Builds count+1 items from "00" to the count, each padded to two digits. With a count of
        // 4 the items are 00, 01, 02, 03 and 04, so a selected position is the number itself. A
        // count of 0 gives the single item "00".
        String[] item = new String[count + 1];
        for (int i = 0; i <= count; i++) {
            item[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> item_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, item);
        item_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(item_Adapter);
    }


    //设置下拉框为 年 yyyy
    public void SetTimeSpanSpinnerYear(Spinner spinner, int nowYear, int afterYear) {
        // Builds one item for each year from nowYear to afterYear, both included, each padded to
        // four digits. Position p stands for the year nowYear+p.
        int count = afterYear - nowYear + 1;
        String[] item = new String[count];
        for (int i = 0; i < count; i++) {
            item[i] = StringUtil.PadLeft((nowYear + i) + "", 4);
        }
        ArrayAdapter<String> item_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, item);
        item_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(item_Adapter);
    }

    //设置下拉框为 月 MM
    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        // Unlike SetTimeSpanSpinner, this list starts at 1. Position p stands for month p+1, from
        // "01" to "12".
        String[] item = new String[12];
        for (int i = 0; i < 12; i++) {
            item[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> item_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, item);
        item_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(item_Adapter);
    }

    //设置下拉框为 日 DD
    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        // Always builds 31 days, "01" to "31", whatever the month. Position p stands for day p+1.
        int count = 31;
        String[] item = new String[count];
        for (int i = 0; i < count; i++) {
            item[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> item_Adapter = new ArrayAdapter<>(MTD801ConfigActivity.this, R.layout.app_widgets_spinner_item, item);
        item_Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(item_Adapter);
    }


    //显示密码输入框
    public void InputPassword() {
        // Asks for the unlock password after the device has rejected it. The field takes digits
        // only, is capped at 6 characters by the length filter, and is prefilled with any password
        // still held.
        EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }
        //进入输入密码框
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The typed password replaces Password and is saved to the per-MAC
                            // cache before Unlock runs again. onUnlock then either continues the
                            // read or write, or asks again.
                            Password = txtPassword.getText().toString();
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception ex) {
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();//解锁
                            }
                        });
                    }
                })

                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        //返回设备列表
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    //连接设备
    public void Connect() {
        // A device that AppBase already holds is reused without a new BLE connection, and
        // InitConfigManager runs directly. Otherwise BleManager connects by MAC and the result
        // arrives in bleGattCallback. If a cached device exists and _BleDevice is already set,
        // this method does nothing more.
        BleDevice BleDevice = AppBase.GetBleDevice(InMac);
        if (BleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        } else {
            if (_BleDevice == null) {
                _BleDevice = BleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * Connection results from BleManager. A progress dialog opens on start and every outcome
     * closes it. Success continues into InitConfigManager, and both failure paths clear the
     * session and the read and write flags.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(MTD801ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Destroys the BleManager instance after a failed connect. The page closes only if the
            // configuration was never read, so edits made after a successful read stay on screen.
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            //关闭提交
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            // 如果读取成功就不关闭页面；如果未读取成功就关闭页面
            if (!IsReadCompleted)
                finish();
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            // A disconnect clears the session and the flags but leaves the page open. A later
            // ReadConfig or SaveConfig finds the manager unconnected and calls Connect again.
            AppBase.CloseProgressDialog();
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);
            AppBase.CloseProgressDialog();
            // The null test means InitConfigManager runs only for the first success while
            // _BleDevice is unset.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }
    };

    //初始化配置管理器
    public void InitConfigManager() {
        // Initialize runs only when the manager is first created. Later calls only repeat Notify,
        // and onNotify then goes on to Unlock. If either step throws, the page shows the l_020 tip
        // and closes.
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

    //点击读取设置
    public void ReadConfig() {
        // Marks a read and then either connects or, on a link that is already open, asks for
        // device info straight away. Starting with Connect leads through Notify and Unlock, and
        // onUnlock then calls StartReadConfig because IsReading is set.
        if (IsReading) {
            return;
        }
        //标记正在读取配置
        IsReading = true;
        //如果配置管理器为空，连接设备
        if (_ConfigManager == null) {
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected())//未连接
            {
                Connect();
            } else//已连接
            {
                StartReadConfig();
            }
        }
    }

    //开始读取设置
    private void StartReadConfig() {
        // Opens the read chain with GetDeviceInfo. The other reads follow from the callbacks in
        // this order: date and time, log settings, PDF settings, then alarms.
        try {
            AppBase.ShowProgressDialog(MTD801ConfigActivity.this, getString(R.string.l_021));
            //读取设备信息
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false);
        }
    }

    //设备解锁
    public void Unlock() {
        // Sends Password to the device, and the answer arrives in onUnlock. Nothing happens while
        // no manager exists. A throw shows the l_022 tip and closes the page.
        if (_ConfigManager == null)
            return;
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    /**
     * Ends a read. The IsReading guard makes sure only the first report is handled. A failure
     * removes the device from AppBase's list and shows a dialog whose button closes the page.
     */
    public void OnReadConfig(boolean IsSuccess) {
        //标记未读取配置
        if (!IsReading) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();

        if (!IsSuccess) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(MTD801ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_024)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
        // Set only here, once every read in the chain has answered.
        IsReadCompleted = true;
    }


    /**
     * Checks the form before any BLE traffic. It returns false after showing a message for the
     * first rule that fails, and also returns false when an exception is thrown.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String Name = etxtDeviceName.getText().toString().trim();
            // The name limit counts UTF-8 bytes. Five Chinese characters take 15 bytes and pass,
            // and six take 18 and fail. An empty name passes.
            if (!StringUtil.IsNullOrEmpty(Name) && Name.getBytes("UTF-8").length>15) {
                AppBase.ShowDialog(MTD801ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 15));
                return false;
            }

            //检查 Interval 是否小于十秒或大于18小时；
            long LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();

            // Checks the seconds from the interval spinners, even when cycle mode is selected. For
            // example, 0:00:09 is 9 seconds and fails, 0:00:10 passes, and 18:00:00 is 64800 and
            // passes.
            if(LoggingInterval<10||LoggingInterval>64800) {
                AppBase.ShowDialog(MTD801ConfigActivity.this, AppBase.GetString(R.string.l_131)+String.format(AppBase.GetString(R.string.l_274),AppBase.GetTimeSpanString(10)+"-"+AppBase.GetTimeSpanString(64800)));
                return false;
            }

            //检查 Start Delay 是否小于零或大于4小时14分；
            long StartDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60
                    + spinnerStartDelay_S.getSelectedItemPosition();

            // 15240 seconds is 4 h 14 min. Since the seconds spinner only offers 00, 4:14:00 is
            // the longest delay accepted.
            if(StartDelay < 0 || StartDelay > 15240) {
                AppBase.ShowDialog(MTD801ConfigActivity.this, AppBase.GetString(R.string.l_134)+String.format(AppBase.GetString(R.string.l_274),AppBase.GetTimeSpanString(0)+"-"+AppBase.GetTimeSpanString(15240)));
                return false;
            }

            //描述上限为中文55个、其他110个字符
            String Description= etxtDescription.getText().toString();
            if(!StringUtil.IsNullOrEmpty(Description))
            {
                // The limit counts Java chars. It is 55 when the app language is zh-CN and 110 for
                // every other language.
                int DescriptionLimit=AppBase.AppLanguage.equals("zh-CN")?55:110;
                if(!StringUtil.IsNullOrEmpty(Description)&&Description.length()>DescriptionLimit)
                {
                    AppBase.ShowDialog(MTD801ConfigActivity.this,String.format(AppBase.GetString(R.string.l_246), DescriptionLimit));
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    //保存配置
    public void SaveConfig() {
        // Ignores taps while a save is running, and validation runs before the flag is set. The
        // flag then tells the shared notify and unlock callbacks to continue with StartSaveConfig.
        if (IsWriting) {
            return;
        }
        if (!CheckConfigurationParameters()) {
            return;
        }

        //标记正在保存中
        IsWriting = true;
        //如果配置管理器为空，连接设备
        if (_ConfigManager == null) {
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected())//未连接
            {
                Connect();
            } else//已连接
            {
                StartSaveConfig();
            }
        }
    }

    //开始保存
    private void StartSaveConfig() {
        // Opens the write chain with the trimmed device name. Each set-callback then starts the
        // next write in this order: log settings, PDF settings, alarms, password when needed, date
        // and time, and finally SetSaveChanged.
        try {
            AppBase.ShowProgressDialog(MTD801ConfigActivity.this, getString(R.string.l_021));

            //写设备名
            String Username = etxtDeviceName.getText().toString().trim();
            _ConfigManager.SetDeviceName(Username);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Ends a save. The IsWriting guard handles only the first report. A failure removes the device
     * from AppBase's list and shows l_026 followed by Message, if one is given, with a button that
     * closes the page. Success only clears the flag and the progress dialog.
     */
    public void OnSaveConfig(boolean IsSuccess, String Message) {
        //标记保存结束
        if (!IsWriting) {
            return;
        }
        IsWriting = false;
        AppBase.CloseProgressDialog();

        if (!IsSuccess) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(MTD801ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(getString(R.string.l_026) + (Message == null ? "" : Message))
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
    }

    //显示下拉文本框输入文件名
    public void InputConfigFileName() {
        // Asks for a profile name. Confirming saves right away. Back closes only the dialog, and
        // no value is saved.
        EditText txtFileName = new EditText(this);
        //进入输入文件名框
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.l_247)
                .setView(txtFileName)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The name is used as typed. An empty name is also passed on to
                            // SaveConfigFile.
                            String fileName = txtFileName.getText().toString();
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
                    // Cancelling with the back key closes only the dialog; the page stays open.
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        dialogInterface.dismiss();
                    }
                })
                .show();
    }

    //保存配置文件
    public void SaveConfigFile(String Filename) {
        // Builds a Config from the form and stores it under Filename. The interval is always taken
        // from the three spinners, even in cycle mode, and the delay is stored whether or not its
        // row is visible.
        try {
            Config config = new Config();
            //1.TemperatureUnitTypeID
            if (rbtnTemperatureUnit1.isChecked())
                config.TemperatureUnitTypeID = TemperatureUnitType.F;
            else
                config.TemperatureUnitTypeID = TemperatureUnitType.C;
            //2.LoggingInterval 该参数单位秒
            config.LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();

            //3.StartDeclay 该参数单位秒
            config.StartDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60
                    + spinnerStartDelay_S.getSelectedItemPosition();

            // Start time is always stored as 0 and DST as false. Neither has a control on this
            // page.
            config.StartTime = 0;
            config.StopButton = switchStopButton.isChecked();
            config.RepeatStart = switchRepeatStart.isChecked();
            // Stores the level and password last set by the device read or by the access key page.
            config.Locklevel = Config_PasswordLevel;
            config.Password = Config_Password;
            config.TempAlarmList = IntTempAlarmList;
            config.RhAlarmList = RhAlarmList;
            config.TempAlarmList1=ExtTempAlarmList;
            config.TimeZone=Config_TimeZone;
            config.DST=false;
            config.DateTimeFormat=Config_DateTimeFormat;
            config.ShowTabularData=switchShowTabularData.isChecked();
            config.Language=Config_Language;
            config.Description=etxtDescription.getText().toString();

            // Storing under a name that already exists goes through the same setConfig and
            // SubmitChange calls. The success dialog then names the profile in txtConfigName once
            // confirmed.
            ConfigProfileCache configProfileCache = new ConfigProfileCache(Filename);
            configProfileCache.setConfig(config);
            configProfileCache.SubmitChange();

            //显示保存成功
            _AlertDialog = new AlertDialog.Builder(MTD801ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_027)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            txtConfigName.setText(Filename);
                        }
                    })
                    .show();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_028));
        }
    }

    /**
     * Handles results from the pages this one opens. Code 0 carries a device name under "result",
     * code 1 a profile name, code 2 the access key and level, and code 3 the three alarm lists as
     * JSON. Results that are not RESULT_OK change nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        //返回扫描结果
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                try {
                    String Username = data.getExtras().getString("result");
                    etxtDeviceName.setText(Username);
                } catch (Exception ex) {
                }
            }
        }
        //返回选择的模板文件名称
        else if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                // ShowConfigProfile loads the chosen profile into the form. A missing extra is
                // swallowed, and the form stays as it was.
                String configName = data.getExtras().getString("configName");
                txtConfigName.setText(configName);
                ShowConfigProfile(configName);
            } catch (Exception ex) {
            }
        }
        //返回密码和密码级别
        else if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                return;
            }
            try {
                Bundle bundle = data.getExtras();
                // If either value is missing or the level is not a number, the code returns before
                // the label is updated. Config_Password may already have changed by then.
                Config_Password = bundle.getString("Password");
                Config_PasswordLevel = Integer.parseInt(bundle.getString("Level"));
            } catch (Exception ex) {
                return;
            }
            try {
                // Level 0 shows l_031. Any other level shows l_032, the same rule onDeviceInfo
                // uses.
                if (Config_PasswordLevel == 0) {
                    txtAccessKey.setText(R.string.l_031);
                } else {
                    txtAccessKey.setText(R.string.l_032);
                }
            } catch (Exception ex) {
            }

        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    String jsonTemp = bundle.getString("TempAlarmList");
                    String jsonRh = bundle.getString("RhAlarmList");
                    String jsonTemp1 = bundle.getString("TempAlarmList1");

                    LogUtil.i(TAG, "onActivityResult: " + requestCode + " jsonTemp = " + jsonTemp + " jsonRh = " + jsonRh + " jsonTemp1 = " + jsonTemp1);

                    // An empty or missing string maps back to a null list, which reverses the ""
                    // the alarm page was sent for null lists.
                    if (!StringUtil.IsNullOrEmpty(jsonTemp)) {
                        IntTempAlarmList = JSON.parseArray(jsonTemp, AlarmSetting.class);
                    } else {
                        IntTempAlarmList = null;
                    }

                    if (!StringUtil.IsNullOrEmpty(jsonRh)) {
                        RhAlarmList = JSON.parseArray(jsonRh, AlarmSetting.class);
                    } else {
                        RhAlarmList = null;
                    }

                    if (!StringUtil.IsNullOrEmpty(jsonTemp1)) {
                        ExtTempAlarmList = JSON.parseArray(jsonTemp1, AlarmSetting.class);
                    } else {
                        ExtTempAlarmList = null;
                    }

                    // The text shows l_015 when any of the three lists is non-null, even if its
                    // entries are all disabled. Only onGetAlarm and ShowConfigProfile look at the
                    // enable flags.
                    if (IntTempAlarmList == null && RhAlarmList == null && ExtTempAlarmList == null)
                        txtAlarms.setText(R.string.l_016);
                    else
                        txtAlarms.setText(R.string.l_015);
                } catch (Exception ex) {
                }
                return;
            }
        }
    }

    //销毁
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //开始方式
    public void txtStartMode_click() {
        //USB CABLE  PUSH BUTTON
        final String[] StartModeItems = {getString(R.string.l_011), getString(R.string.l_012)};
        // Offers two start modes, and picking either one only makes the delay row visible. The
        // choice is not stored, and onSetDeviceName always writes start mode 0.
        AlertDialog.Builder dialog = new AlertDialog.Builder(MTD801ConfigActivity.this);
        dialog.setTitle(R.string.l_035);
        dialog.setItems(StartModeItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                //显示延时开始
                layoutStartDelay.setVisibility(View.VISIBLE);
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = dialog.create();
        _AlertDialog.show();
    }

    //时区
    public void txtTimeZone_click() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.l_039);
        // The chooser lists the label column of AppBase.TimeZone. The clicked index selects the
        // matching numeric code.
        final String[] Timezone = new String[AppBase.TimeZone.length];
        for (int i = 0; i < AppBase.TimeZone.length; i++) {
            Timezone[i] = AppBase.TimeZone[i][0];
        }
        dialog.setItems(Timezone, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int chose) {
                // Only Config_TimeZone changes here. The device gets AppBase.GetAppTimeZone, not
                // this value, when the time is written.
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[chose][1]);
                txtTimeZone.setText(Timezone[chose]);
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = dialog.create();
        _AlertDialog.show();
    }

    //日期时间格式
    public void txtDateTimeFormat_click() {
        // The choices depend on the app language. zh-CN offers only code 2. Every other language
        // offers codes 0 and 1, whose list index is also the code.
        if (AppBase.AppLanguage.equals("zh-CN"))//中文
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.l_040);
            final String[] DateTimeItem = new String[]{"YY/MM/DD HH:MM:SS"};
            dialog.setItems(DateTimeItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int chose) {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(DateTimeItem[0]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = dialog.create();
            _AlertDialog.show();
        } else//英文
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.l_040);
            final String[] DateTimeItem = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS"};
            dialog.setItems(DateTimeItem, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int chose) {
                    Config_DateTimeFormat = chose;
                    txtDateTimeFormat.setText(DateTimeItem[chose]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = dialog.create();
            _AlertDialog.show();
        }
    }

    //语言
    public void txtLanguage_click() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.l_041);
        // Stores the raw language tag in Config_Language. The label then shows l_014 for en-US and
        // l_013 for anything else.
        final String[] LangItems = new String[]{"zh-CN", "en-US"};
        dialog.setItems(LangItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int chose) {
                Config_Language = LangItems[chose];
                txtLanguage.setText(LangItems[chose]);
                if (LangItems[chose].equals("en-US"))//英语
                    txtLanguage.setText(getString(R.string.l_014));
                else
                    txtLanguage.setText(getString(R.string.l_013));
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = dialog.create();
        _AlertDialog.show();
    }


    /**
     * Password written to the device by SetPassword when the level is not 0. If it is still empty,
     * onUnlock sets it to the unlock password.
     */
    public String Config_Password = "";//密码
    /**
     * Level as reported by the device or returned by the access key page. 0 makes onSetAlarm clear
     * the device password.
     */
    public int Config_PasswordLevel = 0;
    /**
     * Numeric code from the second column of AppBase.TimeZone.
     */
    private int Config_TimeZone = 0;//时区代码
    private int Config_DateTimeFormat = 0;//显示时间格式 0 MMDDYY 1 DD MM YY 2 YY MM DD
    /**
     * Only "zh-CN" or "en-US" is ever stored here. It goes into profiles but not into the PDF
     * setting written to the device.
     */
    private String Config_Language = "en-US";//语言


    //配置回调
    public IConfigCallback configCallback = new IConfigCallback() {


        // Receives every ConfigManager answer and moves the read or write chain one step on. A
        // successful notify always goes to Unlock. A failed one ends whichever chain is running.
        @Override
        public void onNotify(boolean isSuccess) {
            LogUtil.i(TAG, "onNotify: status => " + isSuccess);
            if (isSuccess) {
                Unlock();
            } else {
                if (IsReading)
                    OnReadConfig(false);
                else if (IsWriting)
                    OnSaveConfig(false, null);
            }
        }

        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            // A rejected password clears the cached one and asks for a new one. An accepted
            // password starts the chain that IsReading or IsWriting marks. If neither flag is set,
            // the unlock ends here.
            LogUtil.i(TAG, "onUnlock: status => " + isOK);
            if (isOK) {
                //密码无效，清除缓存的密码
                if (!passwordValid) {
                    // _Cache is used here without a null test, unlike in InputPassword.
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();

                    //输入密码
                    InputPassword();
                } else {
                    if (StringUtil.IsNullOrEmpty(Config_Password)) {
                        Config_Password = Password;
                    }
                    //开始读配置
                    if (IsReading)
                        StartReadConfig();
                    else if (IsWriting)
                        StartSaveConfig();
                }
            } else {
                if (IsReading)
                    OnReadConfig(false);
                else if (IsWriting)
                    OnSaveConfig(false, null);
            }
        }

        //device info 设备信息
        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            // Fills the name only when the device reports a non-empty one, and takes the device's
            // lock level. It then asks for date and time. A failure here is always reported as a
            // read failure.
            if (isOK) {
                //用户名
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }
                //密码级别，取设备报告的级别
                if (lockLevel == 0) {
                    txtAccessKey.setText(R.string.l_031);
                } else {
                    txtAccessKey.setText(R.string.l_032);
                }
                // The level shown and later written comes from the device unless the access key
                // page has returned another one.
                Config_PasswordLevel = lockLevel;
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false);
            }
        }


        @Override
        public void onSetDeviceID(boolean isSuccess) {
            //无效
        }

        // Once the name is written, gathers the log settings from the form and sends them. Any
        // exception, such as a cycle text that cannot be parsed, ends the save as a failure.
        @Override
        public void onSetDeviceName(boolean isSuccess) {
            if (isSuccess) {
                try {
                    //计算输入的采样间隔
                    long LoggingInterval = 0;
                    int RecordIndex = spinnerRecordMethod.getSelectedItemPosition();//0 Interval  1 Cycle
                    int LoggingDays = 0;//记录天数
                    // Cycle mode derives the interval from the day count. For example, 30 days
                    // gives calcInterval(30) = 120 seconds, and 30 is also passed as LoggingDays.
                    // In interval mode LoggingDays stays 0.
                    if (RecordIndex == 1)//按天
                    {
                        //天
                        LoggingDays = Integer.parseInt(spinnerLoggingCycle_Day.getSelectedItem().toString());
                        //根据天数算出采样间隔
                        LoggingInterval = calcInterval(LoggingDays);
                    } else//间隔
                    {
                        LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                                + spinnerLoggingInterval_S.getSelectedItemPosition();
                    }

                    long StartDeclay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60
                            + spinnerStartDelay_S.getSelectedItemPosition();

                    //延时开始不可见时不延时
                    long StartDelay = layoutStartDelay.getVisibility() == View.VISIBLE ? StartDeclay : 0;

                    boolean StopButton = switchStopButton.isChecked();
                    boolean RepeatStart = switchRepeatStart.isChecked();

                    int TemperatureUnit = 0;
                    if (rbtnTemperatureUnit1.isChecked())
                        TemperatureUnit = 1;

                    // Full coverage, start mode and start time are not taken from this page and are
                    // always written as off or 0.
                    boolean fullCoverage = false;

                    int startMode = 0;

                    long startTime = 0;
                    //蜂鸣声
                    long Buzzer = spinnerBuzzer.getSelectedItemPosition() == 1 ? spinnerBuzzer_M.getSelectedItemPosition() * 60 + spinnerBuzzer_S.getSelectedItemPosition() : 0;
                    // The arguments go in this order: interval, delay, repeat start, full
                    // coverage, unit as 0 for ℃ or 1 for ℉, stop button, start mode, start time,
                    // days and buzzer seconds.
                    _ConfigManager.SetLogSetting(LoggingInterval, StartDelay, RepeatStart, fullCoverage, TemperatureUnit, StopButton, startMode, startTime, LoggingDays, Buzzer);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Takes the device's time zone code and date format, then asks for the log settings. A
        // failure ends the read.
        @Override
        public void onGetDateTime(boolean isOK, final int timeZone, final boolean dst, int dateTimeFormat, long dateTime) {
            if (isOK) {
                // The code is stored even when no AppBase.TimeZone row matches it. In that case
                // the label keeps its previous text.
                Config_TimeZone = timeZone;
                //时区
                for (int i = 0; i < AppBase.TimeZone.length; i++) {
                    if (Integer.parseInt(AppBase.TimeZone[i][1]) == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[i][0]);
                        break;
                    }
                }

                String[] dteTimeFormatItem = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};

                // Under en-US only code 1 is kept, and any other value shows as 0. Every other app
                // language always uses 2, whatever the device reported. dst and dateTime are not
                // used.
                if (AppBase.AppLanguage.equals("en-US"))//英文
                {
                    if (dateTimeFormat == 1)//DD/MM/YY
                    {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(dteTimeFormatItem[1]);
                    } else//MM/DD/YY
                    {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(dteTimeFormatItem[0]);
                    }
                } else {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(dteTimeFormatItem[2]);
                }

                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }


        // Once the time is written, commits the changes. The switch value tells the device whether
        // to save only or to save and start.
        @Override
        public void onSetDateTime(boolean isSuccess) {
            if (isSuccess) {
                _ConfigManager.SetSaveChanged(switchSaveAndStart.isChecked());
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Copies the device's log settings into the form, then asks for the PDF settings. An
        // exception while filling the form is only logged, and the read still continues.
        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (isOK) {
                try {
                    //温度单位
                    if (temperatureUnit == 1)
                        rbtnTemperatureUnit1.setChecked(true);
                    else
                        rbtnTemperatureUnit0.setChecked(true);

                    //采样间隔
                    if (logCycle > 0)//按天
                    {
                        // logCycle above 0 means cycle mode. The interval spinners are still
                        // filled below, so switching back to interval mode shows the device's
                        // interval.
                        spinnerRecordMethod.setSelection(1);
                        layoutInterval.setVisibility(View.GONE);
                        layoutShowCycle.setVisibility(View.GONE);
                        layoutCycle.setVisibility(View.VISIBLE);
                    } else//间隔
                    {
                        spinnerRecordMethod.setSelection(0);
                        layoutInterval.setVisibility(View.VISIBLE);
                        layoutShowCycle.setVisibility(View.VISIBLE);
                        layoutCycle.setVisibility(View.GONE);
                    }
                    // GetTimeSpan elements 1, 2 and 3 are hours, minutes and seconds, used as
                    // spinner positions. For example, 3725 seconds selects 01, 02 and 05.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    ShowLoggingCycle(interval);

                    if (logCycle > 0)//按天
                    {
                        // Looks the day count up as text. A value not in the list gives -1, and
                        // the spinner keeps its current selection. "6" sits at position 0, so the
                        // > 0 test skips it too.
                        int index = ((ArrayAdapter)spinnerLoggingCycle_Day.getAdapter()).getPosition(logCycle+"");
                        if(index>0)
                            spinnerLoggingCycle_Day.setSelection(index);
                    }

                    //延时时分秒
                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);

                    //Buzzer
                    if (buzzerTime > 0L) {
                        spinnerBuzzer.setSelection(1);
                        layoutBuzzer.setVisibility(View.VISIBLE);
                        spinnerBuzzer_M.setSelection(DateUtil.GetTimeSpan(buzzerTime)[2]);
                        spinnerBuzzer_S.setSelection(DateUtil.GetTimeSpan(buzzerTime)[3]);
                    } else {
                        spinnerBuzzer.setSelection(0);
                        layoutBuzzer.setVisibility(View.GONE);
                        spinnerBuzzer_M.setSelection(0);
                        spinnerBuzzer_S.setSelection(0);
                    }

                    //是否重复开始
                    if (repeatStart)
                        switchRepeatStart.setChecked(true);
                    else
                        switchRepeatStart.setChecked(false);

                    //是否启用停止按钮
                    if (stopButton)
                        switchStopButton.setChecked(true);
                    else
                        switchStopButton.setChecked(false);
                    // The delay row is shown after every read, so onSetDeviceName writes the delay
                    // spinners instead of 0.
                    layoutStartDelay.setVisibility(View.VISIBLE);

                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false);
            }
        }


        // Writes the PDF settings with the current app language, tabular data always on, and the
        // trimmed description. Config_Language and the tabular switch are not used for this write.
        @Override
        public void onSetLogSetting(boolean isSuccess) {
            if (isSuccess) {
                String Language = AppBase.AppLanguage;
                boolean ShowTabularData = true;
                //备注
                String Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(Language, ShowTabularData, Description);
            } else {
                OnSaveConfig(false, null);
            }
        }


        // Copies language, the tabular flag and the description from the device, then asks for the
        // alarms. An empty description leaves the text field as it was.
        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            if (isOK) {
                //语言
                String[] langItems = new String[]{"zh-CN", "en-US"};
                if (!StringUtil.IsNullOrEmpty(language)) {
                    if (language.equals("en-US"))//英文
                    {
                        Config_Language = langItems[1];
                        txtLanguage.setText(getString(R.string.l_014));
                    } else//中文
                    {
                        Config_Language = langItems[0];
                        txtLanguage.setText(getString(R.string.l_013));
                    }
                }

                //是否显示表格数据
                switchShowTabularData.setChecked(showData);

                //显示备注
                if (!StringUtil.IsNullOrEmpty(description))
                    etxtDescription.setText(description);
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false);
            }
        }

        // Writes the three alarm lists as they stand, null lists included. onSetAlarm then picks
        // the password step.
        @Override
        public void onSetPDFSetting(boolean IsSuccess) {
            if (IsSuccess) {
                _ConfigManager.SetAlarm(IntTempAlarmList, RhAlarmList, ExtTempAlarmList);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetBroadcastSetting(boolean isSuccess) {

        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {

        }

        // Commits end the save. The device is removed from AppBase's list, then a one-second pause
        // runs on the thread that called back, and after that OnSaveConfig(true).
        @Override
        public void onSetSaveChanged(boolean isSuccess) {
            if (isSuccess) {
                //OnSaveConfig 会清除保存标志，先记录
                boolean StartLogging=IsWriting;
                try {
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                // This call clears IsWriting, which is why StartLogging is read first. The success
                // dialog appears only if a save was still marked as running.
                OnSaveConfig(true, null);

                if(StartLogging)
                {
                    _AlertDialog = new AlertDialog.Builder(MTD801ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setMessage(R.string.l_027)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .show();
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        // Picks the step after the alarms. Level 0 clears the device password. A non-zero level
        // with no stored password skips the password and writes the time. Otherwise the password
        // is written. Every path reaches onSetDateTime.
        @Override
        public void onSetAlarm(boolean IsSuccess) {
            if (IsSuccess) {
                //1.当权限为0时候没有密码
                if (Config_PasswordLevel == 0)//无密码
                {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                }
                //2.当密码为空时候程序上传时间
                else if (StringUtil.IsNullOrEmpty(Config_Password)) {
                    // Uses the app's time zone and the chosen date format, with DST always false.
                    int TimeZone = AppBase.GetAppTimeZone();
                    boolean DST = false;
                    int DateTimeFormat = Config_DateTimeFormat;
                    // The value passed is Date.getTime(), the current time in milliseconds since
                    // the epoch.
                    long seconds = new Date().getTime();
                    _ConfigManager.SetDateTime(TimeZone, DST, DateTimeFormat, seconds);
                }
                //3.有密码
                else {
                    _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (isOK) {
                // All three lists decide here. If none of their entries has H or L enabled, all
                // three lists are set to null and the l_016 text is shown.
                boolean HaveAlarm = false;
                if (tempAlarmList != null) {
                    for (AlarmSetting alarmSetting : tempAlarmList) {
                        if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                            HaveAlarm = true;
                        }
                    }
                }
                if (rhAlarmList != null) {
                    for (AlarmSetting alarmSetting : rhAlarmList) {
                        if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                            HaveAlarm = true;
                        }
                    }
                }
                if (tempAlarmList1 != null) {
                    for (AlarmSetting alarmSetting : tempAlarmList1) {
                        if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                            HaveAlarm = true;
                        }
                    }
                }
                if (HaveAlarm) {
                    txtAlarms.setText(R.string.l_015);
                    IntTempAlarmList = tempAlarmList;
                    MTD801ConfigActivity.this.RhAlarmList = rhAlarmList;
                    ExtTempAlarmList = tempAlarmList1;
                } else {
                    txtAlarms.setText(R.string.l_016);
                    IntTempAlarmList = null;
                    MTD801ConfigActivity.this.RhAlarmList = null;
                    ExtTempAlarmList = null;
                }
                // Reaching the alarm answer means every read in the chain succeeded, so this ends
                // the read and marks it completed.
                OnReadConfig(true);
            } else {
                OnReadConfig(false);
            }
        }

        // After the password is written, the device time is set with the same values onSetAlarm
        // uses when it skips the password.
        @Override
        public void onSetPassword(boolean IsSuccess) {
            if (IsSuccess) {
                int TimeZone = AppBase.GetAppTimeZone();
                boolean DST = false;
                int DateTimeFormat = Config_DateTimeFormat;
                long seconds = new Date().getTime();
                _ConfigManager.SetDateTime(TimeZone, DST, DateTimeFormat, seconds);
            } else {
                OnSaveConfig(false, null);
            }
        }
        

        @Override
        public void onStartDfu(boolean b) {

        }

    };


    //显示采样周期
    public void ShowLoggingCycle(long LoggingInterval) {
        // Shows how many days the logger can record at this interval, based on 34560 records. An
        // argument of 0 means the interval is read from the spinners. Exceptions are only logged.
        try {
            if (LoggingInterval == 0)
                LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                        + spinnerLoggingInterval_S.getSelectedItemPosition();

            // The integer math gives, for example, 60 seconds → 86400/60 = 1440 records a day →
            // 34560/1440 = 24 days. 10 seconds gives 8640 a day and 4 days. The largest spinner
            // value, 68399 seconds, gives 86400/68399 = 1 and so 34560 days.
            if (LoggingInterval > 0) {
                //最多记录 34560 条，按每天采样数换算可记录天数
                int cycleCount = (int) (34560L / (86400L / LoggingInterval));

                txtLoggingCycle.setText(cycleCount + " " + getString(R.string.l_034));
            } else {
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }

    //根据记录天数计算采样间隔（秒）
    public long calcInterval(int loggingCycle) {
        // 150 days returns 480 seconds directly. The formula below would give ceil(1440/230.4) = 7
        // minutes, which is 420 seconds.
        if (loggingCycle == 150) {
            return 480;
        }
        // Zero or negative day counts give an interval of 0. The spinner's values are all
        // positive.
        if (loggingCycle <= 0) {
            return 0;
        }
        try {
            //每天可记录条数
            double logCount = 34560.0 / loggingCycle;

            //每天 1440 分钟，向上取整得到间隔分钟数
            int psIndex = (int) Math.ceil(1440.0 / logCount);

            // The interval is whole minutes converted to seconds. 6 days gives 34560/6 = 5760
            // records a day, ceil(1440/5760) = 1 minute, so 60 seconds. 90 days gives 384 records,
            // ceil(3.75) = 4 minutes, so 240 seconds. 180 days gives 192 records, ceil(7.5) = 8
            // minutes, so 480 seconds.
            return psIndex * 60;
        } catch (Exception ex) {
            return 0;
        }
    }
}
