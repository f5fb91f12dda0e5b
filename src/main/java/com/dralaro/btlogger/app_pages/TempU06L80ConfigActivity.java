/*
 * Lets the user read, edit and write the settings of one Bluetooth temperature logger, or store
 * the current form as a named profile. onCreate checks the MAC from the intent and starts a read.
 * Connect, bleGattCallback and InitConfigManager bring up a ConfigManager, and its onNotify and
 * onUnlock replies continue with StartReadConfig or StartSaveConfig depending on whether IsReading
 * or IsWriting is set. A read runs GetDeviceInfo, GetDateTime, GetLogSetting, GetPDFSetting and
 * GetAlarm, each request sent from the previous reply, and fills the controls. A save runs
 * SetDeviceName, SetDateTime, SetLogSetting, SetPDFSetting, SetAlarm, an optional SetPassword and
 * SetSaveChanged in the same way. Spinner positions, the Config_* fields and TempAlarmList are the
 * state shared by both chains, the profile loader and the child screens.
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
import com.obvania.devices.u06L80.ConfigManager;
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

public class TempU06L80ConfigActivity extends AppCompatActivity {
    private final String TAG = "TempU06L80ConfigActivity";
    // 设置参数
    // controls
    private ImageView btnBack;
    private ImageView btnAdd;
    private TextView labDeviceType;
    private TextView labDeviceID;
    private EditText etxtDeviceName;
    /**
     * Tapping this row opens ConfigActivity with request code 1. The chosen profile name comes
     * back through onActivityResult and is applied by ShowConfigProfile.
     */
    private LinearLayout linearLayoutConfigurationProfile;
    private TextView txtConfigName;
    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0;
    private RadioButton rbtnTemperatureUnit1;
    /**
     * The three interval spinners list 00..18, 00..59 and 00..59, so each selected position equals
     * its hour, minute or second value. Every interval in this class is computed as H * 3600 + M *
     * 60 + S.
     */
    private Spinner spinnerLoggingInterval_H;
    private Spinner spinnerLoggingInterval_M;
    private Spinner spinnerLoggingInterval_S;
    private TextView txtLoggingCycle;
    /**
     * Visible in delay start mode (Config_StartMode 0) and hidden in timed mode. onSetDateTime
     * tests this visibility to decide whether to send the delay or 0.
     */
    private LinearLayout layoutStartDelay;
    private Spinner spinnerStartDelay_H;
    private Spinner spinnerStartDelay_M;
    private Spinner spinnerStartDelay_S;
    private TextView txtStartMode;
    /**
     * Visible only in timed start mode. Its year, month, day and time spinners are turned into a
     * local-time epoch value with Calendar.
     */
    private LinearLayout layoutStartTime;
    private Spinner spinnerStartTime_Year;
    private Spinner spinnerStartTime_Month;
    private Spinner spinnerStartTime_Day;
    private Spinner spinnerStartTime_H;
    private Spinner spinnerStartTime_M;
    private Spinner spinnerStartTime_S;
    private Switch switchStopButton;
    private Switch switchRepeatStart;
    /**
     * Tapping opens ConfigAccessKeyActivity with request code 2. The label shows one string for
     * lock level 0 and another for any other level.
     */
    private TextView txtAccessKey;
    /**
     * Tapping opens TempU06L80ConfigAlarmActivity with request code 3. The label shows whether
     * TempAlarmList currently holds alarms.
     */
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

    // dialog
    private Dialog _AlertDialog;

    /**
     * Uppercased MAC from the intent. onCreate closes the screen unless it matches six
     * colon-separated hex pairs, such as AA:BB:CC:DD:EE:FF.
     */
    public String InMac=null;
    /**
     * Set from AppBase's lookup in Connect or from onConnectSuccess, and cleared on disconnect or
     * connect failure. While it is null, the next connection event runs InitConfigManager.
     */
    public BleDevice _BleDevice = null;
    /**
     * Password used to unlock the device. It comes from the intent, or from the device cache when
     * the intent gave none. It is replaced by the user's entry in InputPassword and cleared when
     * the device reports it invalid.
     */
    public String Password = "";
    public int Level = 0;
    /**
     * Created once by InitConfigManager and kept across reconnects. Every device request goes
     * through it, and its answers arrive in configCallback.
     */
    public ConfigManager _ConfigManager = null;
    /**
     * Per-device cache keyed by the MAC. It supplies and stores the unlock password.
     */
    public DeviceInfoCache _Cache = null;
    /**
     * True from ReadConfig until OnReadConfig ends the read. The shared onNotify and onUnlock
     * handlers test it before IsWriting to pick which chain to continue or fail.
     */
    public boolean IsReading = false;
    /**
     * True from a validated SaveConfig until OnSaveConfig ends the write. It also blocks repeated
     * Save taps while a write is under way.
     */
    public boolean IsWriting = false;
    /**
     * Set after a full successful read. onConnectFail closes the screen only while this is false,
     * so a failed reconnect during a later save keeps the edited form open.
     */
    public boolean IsReadCompleted = false;
    /**
     * Temperature alarms in the unit currently selected. It is null when nothing is set or no
     * limit is enabled on the device or in the profile. SetAlarm sends it as it is, profiles store
     * it, and the alarm screen receives it as JSON.
     */
    public List<AlarmSetting> TempAlarmList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Controls are bound, then listeners attached, then the intent parsed. SetControl must
        // give the spinners adapters before ReadConfig, because the read callbacks select
        // positions in them.
        setContentView(R.layout.activity_tempu06l80_config);
        // 绑定UI控件
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before finish stops a quick second tap from acting on a
                // closing screen.
                btnBack.setEnabled(false);
                finish();
            }
        });
        btnAdd = findViewById(R.id.btnAdd);
        labDeviceType = findViewById(R.id.labDeviceType);
        labDeviceID = findViewById(R.id.labDeviceID);
        etxtDeviceName = findViewById(R.id.etxtDeviceName);
        linearLayoutConfigurationProfile = findViewById(R.id.linearLayoutConfigurationProfile);
        txtConfigName = findViewById(R.id.txtConfigName);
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
        txtStartMode = findViewById(R.id.txtStartMode);
        layoutStartTime = findViewById(R.id.layoutStartTime);
        spinnerStartTime_Year = findViewById(R.id.spinnerStartTime_Year);
        spinnerStartTime_Month = findViewById(R.id.spinnerStartTime_Month);
        spinnerStartTime_Day = findViewById(R.id.spinnerStartTime_Day);
        spinnerStartTime_H = findViewById(R.id.spinnerStartTime_H);
        spinnerStartTime_M = findViewById(R.id.spinnerStartTime_M);
        spinnerStartTime_S = findViewById(R.id.spinnerStartTime_S);
        switchStopButton = findViewById(R.id.switchStopButton);
        switchRepeatStart = findViewById(R.id.switchRepeatStart);
        txtAccessKey = findViewById(R.id.txtAccessKey);
        txtAlarms = findViewById(R.id.txtAlarms);
        layoutTimeZone = findViewById(R.id.layoutTimeZone);
        txtTimeZone = findViewById(R.id.txtTimeZone);
        txtDateTimeFormat = findViewById(R.id.txtDateTimeFormat);
        txtDateTimeFormatSetting = findViewById(R.id.txtDateTimeFormatSetting);
        layoutShowTabularData = findViewById(R.id.layoutShowTabularData);
        switchShowTabularData = findViewById(R.id.switchShowTabularData);
        layoutLanguage = findViewById(R.id.layoutLanguage);
        txtLanguage = findViewById(R.id.txtLanguage);
        etxtDescription = findViewById(R.id.etxtDescription);
        btnSave = findViewById(R.id.btnSave);

        // event
        txtStartMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtStartMode_click();
            }
        });
        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row stays disabled for two seconds after a tap, so a double tap does not
                // open ConfigActivity twice.
                linearLayoutConfigurationProfile.setEnabled(false);

                Intent it = new Intent(TempU06L80ConfigActivity.this, ConfigActivity.class);
                Bundle bundle = new Bundle();
                // The isResult extra is set to "1" and request code 1 is used. For that code,
                // onActivityResult reads a configName extra back.
                bundle.putString("isResult", "1");
                it.putExtras(bundle);
                startActivityForResult(it, 1);

                linearLayoutConfigurationProfile.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutConfigurationProfile.setEnabled(true);
                    }
                },2000);
            }
        });
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtAccessKey.setEnabled(false);

                Intent it = new Intent(TempU06L80ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                // The current access-key pair is passed as strings, Level as decimal text. Request
                // code 2 brings the edited pair back into Config_Password and
                // Config_PasswordLevel.
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", Config_PasswordLevel + "");
                it.putExtras(bundle);
                startActivityForResult(it, 2);

                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAccessKey.setEnabled(true);
                    }
                },2000);
            }
        });
        // Fires on every change of the checked unit, including changes made by the read callbacks
        // and ShowConfigProfile. It rewrites every threshold in TempAlarmList into the new unit in
        // place.
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //  切换单位
                try {
                    if (TempAlarmList != null) {
                        // Button 1 is Fahrenheit throughout this screen: it maps to unit value 1
                        // and to TemperatureUnitType.F.
                        if (rbtnTemperatureUnit1.isChecked()) {
                            // 摄氏度 转 华氏度
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarm = TempAlarmList.get(i);
                                if (alarm != null) {
                                    // Only thresholds above -1000 are converted; lower values stay
                                    // as they are. Example: L = 25 becomes 25 * 1.8 + 32 = 77.0,
                                    // which StringUtil.ToOneDecimal rounds to one decimal before
                                    // it is parsed back into a double.
                                    if (alarm.L > -1000)
                                        alarm.L = Double.parseDouble(StringUtil.ToOneDecimal(alarm.getL() * 1.8 + 32));
                                    if (alarm.H > -1000)
                                        alarm.H = Double.parseDouble(StringUtil.ToOneDecimal(alarm.getH() * 1.8 + 32));
                                }
                            }
                        } else {
                            // 华氏度 转 摄氏度
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting alarm = TempAlarmList.get(i);
                                if (alarm != null) {
                                    // This is the inverse conversion. Example: H = 77 becomes (77
                                    // - 32) / 1.8 = 25.0, again rounded to one decimal. A
                                    // threshold at -1000 or below is skipped in this direction
                                    // too.
                                    if (alarm.L > -1000)
                                        alarm.L = Double.parseDouble(StringUtil.ToOneDecimal((alarm.getL() - 32) / 1.8));
                                    if (alarm.H > -1000)
                                        alarm.H = Double.parseDouble(StringUtil.ToOneDecimal((alarm.getH() - 32) / 1.8));
                                }
                            }
                        }
                    }
                }
                catch (Exception ex){

                }
            }
        });
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtAlarms.setEnabled(false);

                // Unit 0 is Celsius and 1 is Fahrenheit. The alarm screen receives the unit as
                // text and the list as JSON, or an empty string when TempAlarmList is null, so the
                // limits it shows are in the unit selected here.
                int unit = 0;
                if( rbtnTemperatureUnit1.isChecked())
                    unit = 1;

                Intent it = new Intent(TempU06L80ConfigActivity.this, TempU06L80ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit", unit + "");
                bundle.putString("AlarmList", TempAlarmList != null ? JSON.toJSONString(TempAlarmList) : "");
                it.putExtras(bundle);
                startActivityForResult(it, 3);

                txtAlarms.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAlarms.setEnabled(true);
                    }
                },2000);
            }
        });
        txtTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtTimeZone_click();
            }
        });
        txtDateTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtDateTimeFormat_click();
            }
        });
        txtDateTimeFormatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtDateTimeFormat_click();
            }
        });
        txtLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtLanguage_click();
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prompts for a profile name and stores the current form under it. The button is
                // disabled for two seconds to absorb double taps.
                btnAdd.setEnabled(false);
                InputConfigFileName();
                btnAdd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnAdd.setEnabled(true);
                    }
                },2000);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no two-second lock on this button; SaveConfig's IsWriting check ignores
                // taps while a write is running.
                SaveConfig();
            }
        });

        // All extras are read inside one try. If Mac, DeviceId or Password is missing, the
        // exception skips every later step, so Password can stay empty and Level stay 0.
        try {
            Bundle bundle = getIntent().getExtras();
            // Uppercasing lets a lower-case MAC pass the upper-case-only pattern checked below.
            InMac = bundle.getString("Mac").toUpperCase();
            labDeviceID.setText(bundle.getString("DeviceId").toUpperCase());
            labDeviceType.setText( AppBase.GetDeviceType(DeviceType.TempU06L80));

            Password = bundle.getString("Password").toUpperCase();
            Level = Integer.parseInt(bundle.getString("Level"));
        }
        catch (Exception ex) { }

        // Example: aa:bb:cc:dd:ee:ff passes after uppercasing. AABBCCDDEEFF or a missing MAC shows
        // the l_010 tip and closes the screen before any Bluetooth work starts.
        if (StringUtil.IsNullOrEmpty(InMac)
                || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})"))
        {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }

        try {
            // The cached password is used only when the intent supplied none.
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();
            if(StringUtil.IsNullOrEmpty(Password))
                Password = _Cache.getPassword();
        }
        catch (Exception ex) { }

        SetControl();

        // Starts the chain of connecting, then unlocking, then reading. The progress dialog and
        // all later UI updates come from the callbacks.
        ReadConfig();
    }

    public void SetControl(){
        try {
            // Spinner sizes set the reachable ranges: interval up to 18 h 59 m 59 s, start delay
            // up to 4 h 59 m, start time 00:00:00 to 23:59:59. The save checks then narrow the
            // interval and delay ranges further.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            // A maxValue of 0 gives a single 00 entry, so start delays always have zero seconds.
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);

            // The year spinner holds 2018 to five years ahead, so position = year - 2018.
            SetTimeSpanSpinnerYear(spinnerStartTime_Year, 2018, Calendar.getInstance().get(Calendar.YEAR) + 5);
            // Month and day spinners start at 01, so their positions are value - 1.
            SetTimeSpanSpinnerMonth(spinnerStartTime_Month);
            SetTimeSpanSpinnerDay(spinnerStartTime_Day);

            SetTimeSpanSpinner(spinnerStartTime_H, 23);
            SetTimeSpanSpinner(spinnerStartTime_M, 59);
            SetTimeSpanSpinner(spinnerStartTime_S, 59);

            // The screen starts in delay mode. A read or a loaded profile switches it to timed
            // mode when the start mode is 1.
            layoutStartTime.setVisibility(View.GONE);
            layoutStartDelay.setVisibility(View.VISIBLE);

            // Each interval spinner calls ShowLoggingCycle(0), which recomputes the label from all
            // three spinners.
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });
            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    ShowLoggingCycle(0);
                }
                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // These rows stay hidden, but their values (Config_TimeZone, Config_Language and the
            // tabular-data switch) are still filled by reads and profiles and stored in profiles.
            layoutTimeZone.setVisibility(View.GONE);
            layoutLanguage.setVisibility(View.GONE);
            layoutShowTabularData.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Loads a stored profile into the controls and Config_* fields without contacting the device;
     * the values reach the logger only on the next SaveConfig. It returns quietly when no config
     * is stored. An exception shows the l_017 tip and leaves whatever was already applied.
     */
    public void ShowConfigProfile(String configName){
        try {
            // This local _Cache hides the per-device field of the same name, so the device
            // password cache is not touched here.
            ConfigProfileCache _Cache = new ConfigProfileCache(configName);
            _Cache.GetCache();
            Config config = _Cache.getConfig();
            if (config == null)
                return;
            // Changing the radio button fires the unit listener, which converts the current
            // TempAlarmList before the profile's alarm list replaces it further down.
            if (config.TemperatureUnitTypeID == TemperatureUnitType.F)
                rbtnTemperatureUnit1.setChecked(true);
            else
                rbtnTemperatureUnit0.setChecked(true);

            // 记录间隔
            spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[1]);
            // Elements 1, 2 and 3 of DateUtil.GetTimeSpan's result are used as the hour, minute
            // and second spinner positions.
            spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[2]);
            spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(config.LoggingInterval)[3]);
            // The stored interval is passed straight in, so the label reflects the profile value.
            // An interval of 0 makes ShowLoggingCycle fall back to the spinners.
            ShowLoggingCycle(config.LoggingInterval);

            // 开始延时
            spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[1]);
            spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[2]);
            spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(config.StartDelay)[3]);

            // 重开记录
            if (config.RepeatStart)
                switchRepeatStart.setChecked(true);
            else
                switchRepeatStart.setChecked(false);

            // 按钮
            if (config.StopButton)
                switchStopButton.setChecked(true);
            else
                switchStopButton.setChecked(false);

            // mode[0] is the delay-start label and mode[1] the timed-start label. Any StartMode
            // other than 1 is treated as delay start.
            String[] mode = {getString(R.string.l_011), getString(R.string.l_012)};
            // 快速
            if (config.StartMode != 1)
            {
                Config_StartMode = 0;
                txtStartMode.setText(mode[0]);
                layoutStartTime.setVisibility(View.GONE);
                layoutStartDelay.setVisibility(View.VISIBLE);
            }
            // 定时
            else
            {
                Config_StartMode = 1;
                txtStartMode.setText(mode[1]);
                layoutStartTime.setVisibility(View.VISIBLE);
                layoutStartDelay.setVisibility(View.GONE);
                // StartTime is taken as epoch milliseconds and split in the phone's local time
                // zone. Example: year 2020, month 3, day 5 select positions 2, 2 and 4; a year of
                // 2018 or earlier selects position 0.
                try {
                    Date date = new Date();
                    date.setTime(config.StartTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    int _Year = cal.get(Calendar.YEAR);
                    int _Month = cal.get(Calendar.MONTH) + 1;
                    int _Day = cal.get(Calendar.DAY_OF_MONTH);
                    int _Hour = cal.get(Calendar.HOUR_OF_DAY);
                    int _Minute = cal.get(Calendar.MINUTE);
                    int _Second = cal.get(Calendar.SECOND);

                    if (_Year > 2018)
                        spinnerStartTime_Year.setSelection(_Year - 2018);
                    else
                        spinnerStartTime_Year.setSelection(0);
                    if (_Month > 0)
                        spinnerStartTime_Month.setSelection(_Month - 1);
                    else
                        spinnerStartTime_Month.setSelection(0);
                    if (_Day > 0)
                        spinnerStartTime_Day.setSelection(_Day - 1);
                    else
                        spinnerStartTime_Day.setSelection(0);
                    spinnerStartTime_H.setSelection(_Hour);
                    spinnerStartTime_M.setSelection(_Minute);
                    spinnerStartTime_S.setSelection(_Second);
                } catch (Exception ex) {

                }
            }

            // 时区
            Config_TimeZone = config.TimeZone;
            // The stored code is compared with column 1 of each AppBase.TimeZone row, parsed as an
            // int. The first match's column 0 becomes the label. With no match, the label keeps
            // its old text while Config_TimeZone still takes the code.
            for(int i = 0; i<AppBase.TimeZone.length; i++)
            {
                if(Integer.parseInt(AppBase.TimeZone[i][1]) == config.TimeZone) {
                    txtTimeZone.setText(AppBase.TimeZone[i][0]);
                    break;
                }
            }

            // 时间格式
            String[] dateTimeFormats=new String[3];
            dateTimeFormats[0] = "MM/DD/YY HH:MM:SS";
            dateTimeFormats[1] = "DD/MM/YY HH:MM:SS";
            dateTimeFormats[2] = "YY/MM/DD HH:MM:SS";
            // The shown format depends on the app language as well as the profile. In en-US, 1
            // selects DD/MM/YY and any other value MM/DD/YY; in every other language, format 2
            // (YY/MM/DD) is used.
            if ( AppBase.AppLanguage.equals("en-US") ) {
                if (config.DateTimeFormat == 1) {
                    Config_DateTimeFormat = 1;
                    txtDateTimeFormat.setText(dateTimeFormats[1]);
                } else {
                    Config_DateTimeFormat = 0;
                    txtDateTimeFormat.setText(dateTimeFormats[0]);
                }
            }
            else
            {
                Config_DateTimeFormat = 2;
                txtDateTimeFormat.setText(dateTimeFormats[2]);
            }

            // 语言
            String[] langs = {"zh-CN", "en-US"};
            // An empty profile language leaves Config_Language and its label unchanged. Any value
            // other than en-US is treated as zh-CN.
            if( !StringUtil.IsNullOrEmpty(config.Language))
            {
                if (config.Language.equals("en-US"))
                {
                    Config_Language = langs[1];
                    txtLanguage.setText(getString(R.string.l_014));
                }
                else
                {
                    Config_Language = langs[0];
                    txtLanguage.setText(getString(R.string.l_013));
                }
            }
            // 显示表格
            if (config.ShowTabularData)
                switchShowTabularData.setChecked(true);
            else
                switchShowTabularData.setChecked(false);
            // 描述
            if( !StringUtil.IsNullOrEmpty(config.Description) )
                etxtDescription.setText(config.Description);

            // The profile's alarms are kept only if at least one entry has its high or low limit
            // enabled. Example: two entries with both limits off set TempAlarmList to null and
            // show the l_016 label.
            boolean isOpen = false;
            if (config.TempAlarmList != null) {
                for (AlarmSetting alarm : config.TempAlarmList) {
                    if (alarm.getH_Enable() || alarm.getL_Enable()) {
                        isOpen = true;
                    }
                }
            }
            if( isOpen )
            {
                TempAlarmList = config.TempAlarmList;
                txtAlarms.setText(R.string.l_015);
            }
            else
            {
                TempAlarmList = null;
                txtAlarms.setText(R.string.l_016);
            }
        } catch (Exception ex) {
            AppBase.ShowTips( getString(R.string.l_017) );
        }
    }

    /**
     * Fills a spinner with 0..maxValue as two-digit text, so the selected position is the number
     * itself. Example: maxValue 59 gives 60 items, 00 to 59.
     */
    public void SetTimeSpanSpinner(Spinner spinner, int maxValue)
    {
        String[] spinner_items=new String[maxValue+1];
        for(int i=0; i<=maxValue; i++)
        {
            spinner_items[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, spinner_items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Lists every year from startYear to endYear inclusive, padded to four characters. Example:
     * 2018 to 2030 gives 2030 - 2018 + 1 = 13 items, with position 0 for 2018.
     */
    public void SetTimeSpanSpinnerYear(Spinner spinner, int startYear, int endYear)
    {
        int count = endYear - startYear + 1;
        String[] spinner_items=new String[count];
        for(int i = 0; i<count; i++)
        {
            spinner_items[i] = startYear+i + "";
            spinner_items[i] = StringUtil.PadLeft(spinner_items[i], 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, spinner_items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Lists months 01..12, so position equals month - 1, the same zero-based numbering as
     * Calendar.MONTH.
     */
    public void SetTimeSpanSpinnerMonth(Spinner spinner)
    {
        String[] spinner_items=new String[12];
        for(int i = 0; i<12; i++)
            spinner_items[i] = StringUtil.PadLeft((i+1)+"",2);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, spinner_items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Always lists 31 days, whatever the month. CheckConfigurationParameters and SaveConfigFile
     * reject a day beyond the month's end.
     */
    public void SetTimeSpanSpinnerDay(Spinner spinner)
    {
        String[] spinner_items=new String[31];
        for(int i = 0; i<31; i++)
            spinner_items[i] = StringUtil.PadLeft((i+1)+"",2);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, spinner_items);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Modal prompt shown when the device reports the password as invalid. The field takes masked
     * digits, at most 6. OK stores the entry in Password and the device cache and retries Unlock;
     * Cancel closes the screen; back and outside taps are ignored because the dialog is not
     * cancelable.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        txtPassword.setFilters(filters);
        if(!StringUtil.IsNullOrEmpty(Password))
            txtPassword.setText(Password);

        new AlertDialog.Builder( this)
                .setTitle( R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton( R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Password = txtPassword.getText().toString();
                            if( _Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        }catch (Exception ex){}

                        // The retry is posted to the UI thread. If Unlock throws there, it shows a
                        // tip and closes the screen.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();
                            }
                        });
                    }
                })
                .setNegativeButton( R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }
    /**
     * Reuses a BleDevice that AppBase already holds for this MAC; otherwise it starts a BleManager
     * connection whose result arrives in bleGattCallback. With a held device, the manager is set
     * up only while _BleDevice is still null, and when it is already set this method sends
     * nothing.
     */
    public void Connect() {
        BleDevice bleDevice = AppBase.GetBleDevice(InMac);
        if (bleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        }
        else
        {
            if(_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * Builds the ConfigManager once, binds it to _BleDevice and configCallback, and then calls
     * Notify. A successful onNotify leads to Unlock. After a reconnect the existing manager is
     * kept and only Notify is repeated. Any exception shows the l_020 tip and closes the screen.
     */
    public void InitConfigManager(){
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }

            _ConfigManager.Notify();
        }catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    /**
     * Entry point of the read chain. IsReading is set before any connection attempt so that
     * onUnlock later knows to call StartReadConfig; a second call during a read returns at once.
     * With an existing connected manager, the device-info request is sent directly and no new
     * unlock happens.
     */
    public void ReadConfig() {
        if(IsReading)
            return;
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

    /**
     * Shows progress until OnReadConfig closes it. A throw ends the read through
     * OnReadConfig(false).
     */
    private void StartReadConfig(){
        try {
            AppBase.ShowProgressDialog(TempU06L80ConfigActivity.this, getString(R.string.l_021));
            // The reply, in onDeviceInfo, starts the remaining read requests one after another.
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false);
        }
    }

    /**
     * Sends Password to the device; the answer arrives in onUnlock. It does nothing before the
     * manager exists, and an exception closes the screen.
     */
    public void Unlock(){
        if(_ConfigManager == null)
            return;
        try {
            _ConfigManager.Unlock(Password);
        }
        catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            // 解锁失败，退出
            finish();
        }
    }

    /**
     * Ends the read chain once. The IsReading check turns later calls into no-ops, so failures
     * reported by several callbacks show a single dialog. On failure, the device goes to
     * AppBase.RemoveBleDevice and a dialog's OK closes the screen. On success, IsReadCompleted is
     * set.
     */
    public void OnReadConfig(boolean isSuccess){
        if(!IsReading)
            return;
        IsReading = false;

        AppBase.CloseProgressDialog();
        if( !isSuccess) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(TempU06L80ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_024)
                    .setPositiveButton( R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
        else
            IsReadCompleted = true;
    }

    /**
     * Checks the form before a device write and shows a dialog for the first problem found. An
     * exception also yields false, without a dialog.
     */
    private boolean CheckConfigurationParameters(){
        try {
            // 设备名称
            String _DeviceName = etxtDeviceName.getText().toString().trim();
            if( !StringUtil.IsNullOrEmpty(_DeviceName))
            {
                // The limit is 15 bytes of UTF-8, not 15 characters. Example: 15 ASCII letters
                // pass, but six CJK characters take 18 bytes and are refused.
                int slen = _DeviceName.getBytes("UTF-8").length;
                if( slen > 15) {
                    String msg = String.format(AppBase.GetString(R.string.l_025), 15);
                    AppBase.ShowDialog(this, msg);
                    return false;
                }
            }

            // Example: 0 h 0 m 5 s = 5 s is under the 10 s minimum, and 18 h 0 m 0 s = 64800 s is
            // the maximum. The spinners can reach 18 h 59 m 59 s = 68399 s, which is refused here.
            long LoggingInterval = (long)(spinnerLoggingInterval_H.getSelectedItemPosition()*3600)
                    + (spinnerLoggingInterval_M.getSelectedItemPosition()*60)
                    + (spinnerLoggingInterval_S.getSelectedItemPosition());
            if( LoggingInterval < 10 || LoggingInterval > 64800){
                String msg = AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274),
                        AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800));
                AppBase.ShowDialog(this, msg);
                return false;
            }

            // The delay must lie between 0 and 15240 s. The spinners reach 4 h 59 m = 17940 s, so
            // 4 h 15 m = 15300 s is refused and 4 h 14 m = 15240 s passes.
            long StartDelay = (long) (spinnerStartDelay_H.getSelectedItemPosition() * 3600)
                    + (spinnerStartDelay_M.getSelectedItemPosition() * 60)
                    + (spinnerStartDelay_S.getSelectedItemPosition());
            if( StartDelay < 0 || StartDelay > 15240){
                String msg = AppBase.GetString(R.string.l_134) + String.format(AppBase.GetString(R.string.l_274),
                        AppBase.GetTimeSpanString(0) + "-" + AppBase.GetTimeSpanString(15240));
                AppBase.ShowDialog(this, msg);
                return false;
            }

            // The start date is checked in every start mode, even when its row is hidden. It fails
            // whenever DateUtil.GetMaxDayByYearMonth returns fewer days than the day chosen, for
            // example day 31 in a 30-day month.
            int year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            if( DateUtil.GetMaxDayByYearMonth(year, month) < day )
            {
                AppBase.ShowDialog(this, getString(R.string.l_281));
                return false;
            }

            // The limit counts Java chars: 55 when the app language is zh-CN and 110 for any other
            // language.
            String _Description = etxtDescription.getText().toString();
            if( !StringUtil.IsNullOrEmpty(_Description) )
            {
                int maxLen = 55;
                if( AppBase.AppLanguage.equals("zh-CN"))
                    maxLen = 55;
                else
                    maxLen = 110;
                if( !StringUtil.IsNullOrEmpty(_Description)
                        && _Description.length() > maxLen )
                {
                    String msg = String.format(AppBase.GetString(R.string.l_246), maxLen);
                    AppBase.ShowDialog(TempU06L80ConfigActivity.this, msg);
                    return false;
                }
            }

            return true;
        } catch (Exception ex) {
        }

        return false;
    }

    /**
     * Entry point of the write chain. IsWriting is set only after validation passes and before any
     * connection attempt, so onUnlock later continues with StartSaveConfig. With a connected
     * manager, the chain starts directly at SetDeviceName.
     */
    public void SaveConfig() {
        if( IsWriting)
            return;

        // 检查输入数据
        if( !CheckConfigurationParameters() )
            return;

        IsWriting = true;

        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (!_ConfigManager.IsCnnected()) {// 检测当前连接状态，如果断开，则开始重连
            Connect();
            return;
        }

        StartSaveConfig();
    }

    private void StartSaveConfig(){
        try {
            // Shows the progress dialog that OnSaveConfig later closes. The device name is sent
            // trimmed, and onSetDeviceName continues the chain.
            AppBase.ShowProgressDialog(TempU06L80ConfigActivity.this, getString(R.string.l_021));

            String _DeviceName = etxtDeviceName.getText().toString().trim();
            // 设置设备名称
            _ConfigManager.SetDeviceName(_DeviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Ends the write chain once, guarded by IsWriting like OnReadConfig. On failure, the device
     * goes to AppBase.RemoveBleDevice and a dialog shows l_026 followed by errMsg when one is
     * given; OK closes the screen. Success shows nothing here, because onSetSaveChanged shows its
     * own dialog.
     */
    public void OnSaveConfig(boolean isSuccess, String errMsg){
        if(!IsWriting)
            return;
        IsWriting = false;

        AppBase.CloseProgressDialog();
        if( !isSuccess){
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(TempU06L80ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(getString(R.string.l_026) + (errMsg == null ? "" : errMsg))
                    .setPositiveButton( R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Asks for a profile name in a plain text field and passes the text, untrimmed, to
     * SaveConfigFile on the UI thread.
     */
    public void InputConfigFileName() {
        final EditText txtFileName = new EditText(this);

        new AlertDialog.Builder( this)
                .setTitle( R.string.l_247)
                .setView(txtFileName)
                .setPositiveButton( R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String configName = txtFileName.getText().toString();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SaveConfigFile(configName);
                                }
                            });
                        }catch (Exception ex){ }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the name prompt closes only the dialog; the screen stays open.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Copies the current controls and Config_* fields into a Config and stores it under configName
     * through ConfigProfileCache; nothing is sent to the device. Only the day-of-month rule is
     * applied here. The interval, delay, name and description limits are checked only before a
     * device write.
     */
    public void SaveConfigFile(final String configName) {
        try {
            int year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            if( DateUtil.GetMaxDayByYearMonth(year, month) < day )
            {
                AppBase.ShowTips(getString(R.string.l_281));
                return;
            }

            Config getConfig = new Config();
            if( rbtnTemperatureUnit1.isChecked())
                getConfig.TemperatureUnitTypeID = TemperatureUnitType.F;
            else
                getConfig.TemperatureUnitTypeID = TemperatureUnitType.C;

            // 间隔
            getConfig.LoggingInterval = (long)(spinnerLoggingInterval_H.getSelectedItemPosition()*3600)
                    + (spinnerLoggingInterval_M.getSelectedItemPosition()*60)
                    + (spinnerLoggingInterval_S.getSelectedItemPosition());
            // 延时
            getConfig.StartDelay = (long)(spinnerStartDelay_H.getSelectedItemPosition()*3600)
                    + (spinnerStartDelay_M.getSelectedItemPosition()*60)
                    + (spinnerStartDelay_S.getSelectedItemPosition());
            // 开始模式
            int mode = Config_StartMode;
            // Calendar.set does not touch the millisecond field, so the computed instant keeps the
            // milliseconds of the moment Calendar.getInstance ran.
            Calendar cal = Calendar.getInstance();
            int _Year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int _Month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int _Day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            int _Hour = spinnerStartTime_H.getSelectedItemPosition();
            int _Minute = spinnerStartTime_M.getSelectedItemPosition();
            int _Second = spinnerStartTime_S.getSelectedItemPosition();
            cal.set(_Year, _Month - 1, _Day, _Hour, _Minute, _Second);
            long time = cal.getTime().getTime();
            getConfig.StartMode = mode;
            // StartTime is stored only for timed start (mode 1); delay start stores 0.
            if( mode == 1)
                getConfig.StartTime = time;
            else
                getConfig.StartTime = 0;

            // 按钮
            if (switchStopButton.isChecked())
                getConfig.StopButton = true;
            else
                getConfig.StopButton = false;

            // 重开记录
            if (switchRepeatStart.isChecked())
                getConfig.RepeatStart = true;
            else
                getConfig.RepeatStart = false;
            // 密码
            getConfig.Locklevel = Config_PasswordLevel;
            // The key and level come from the access-key screen or from the level the device
            // reported. When the key was empty, onUnlock fills it with the unlocking Password.
            getConfig.Password = Config_Password;

            // 告警设置
            getConfig.TempAlarmList = TempAlarmList;

            // 时区
            getConfig.TimeZone = Config_TimeZone;
            // 夏令时
            getConfig.DST = false;
            // 时间格式
            getConfig.DateTimeFormat = this.Config_DateTimeFormat;
            // 显示表格
            if (switchShowTabularData.isChecked())
                getConfig.ShowTabularData = true;
            else
                getConfig.ShowTabularData = false;
            // 语言
            getConfig.Language = this.Config_Language;
            // 描述
            getConfig.Description = etxtDescription.getText().toString();

            // Any exception while building or storing the profile shows the l_028 tip instead of
            // the confirmation. After the confirmation's OK, the name appears in txtConfigName.
            ConfigProfileCache _Cache = new ConfigProfileCache(configName);
            _Cache.setConfig(getConfig);
            _Cache.SubmitChange();
            _AlertDialog = new AlertDialog.Builder( TempU06L80ConfigActivity.this)
                    .setTitle( R.string.l_023)
                    .setMessage(R.string.l_027)
                    .setPositiveButton( R.string.l_019,new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            txtConfigName.setText(configName);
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
        switch (requestCode)
        {
            case 0:
                if( resultCode == RESULT_OK )
                {
                    try {
                        Bundle bundle = data.getExtras();
                        String name  = bundle.getString("result");
                        etxtDeviceName.setText(name);
                    }catch (Exception ex){ }
                }
                break;
            case 1:
                if( resultCode == RESULT_OK )
                {
                    try {
                        Bundle bundle = data.getExtras();
                        String configName  = bundle.getString("configName");
                        txtConfigName.setText(configName);
                        ShowConfigProfile(configName);
                    }catch (Exception ex){ }
                }
                break;
            case 2:
                if( resultCode == RESULT_OK )
                {
                    try {
                        Bundle bundle = data.getExtras();
                        Config_Password  = bundle.getString("Password");
                        // Level arrives as decimal text. If parsing throws, the exception is
                        // swallowed after Config_Password has already been replaced.
                        Config_PasswordLevel  = Integer.parseInt( bundle.getString("Level"));
                        try {
                            if (Config_PasswordLevel == 0)
                                txtAccessKey.setText(R.string.l_031);
                            else
                                txtAccessKey.setText(R.string.l_032);
                        }catch (Exception ex){ }
                    }catch (Exception ex){ }
                }
                break;
            case 3:
                if( resultCode == RESULT_OK ) {
                    try {
                        Bundle bundle = data.getExtras();
                        // The alarm screen returns JSON in the unit that was sent to it, and an
                        // empty string means no alarms. Unlike onGetAlarm, a returned non-empty
                        // list is kept even when none of its limits is enabled.
                        String list = bundle.getString("AlarmList");
                        LogUtil.i(TAG, "onActivityResult: "+requestCode + " " + list);
                        if( !StringUtil.IsNullOrEmpty(list))
                            TempAlarmList = JSON.parseArray(list, AlarmSetting.class);
                        else
                            TempAlarmList=null;

                        try {
                            if (TempAlarmList != null)
                                txtAlarms.setText(R.string.l_015);
                            else
                                txtAlarms.setText(R.string.l_016);
                        }
                        catch (Exception ex)
                        {

                        }
                    }catch (Exception ex){ }
                }
                break;
        }
    }

    //region 回调
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            // A connection attempt uses the same shared progress dialog that the read and write
            // steps close later.
            AppBase.ShowProgressDialog( TempU06L80ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failed connect clears the device and both busy flags, so a later ReadConfig or
            // SaveConfig starts over. The screen closes only if the first read never completed.
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));

            if( !IsReadCompleted )
                finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);

            AppBase.CloseProgressDialog();

            // Only a connection made while _BleDevice is null sets up the manager. Its Notify
            // leads to onNotify and then Unlock.
            if(_BleDevice == null)
            {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Any disconnect clears the device and both flags but keeps _ConfigManager. When
            // IsCnnected then reports false, the next read or save calls Connect, and
            // InitConfigManager repeats Notify on the same manager.
            AppBase.CloseProgressDialog();
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Receives every reply from _ConfigManager. Each handler either sends the next request of the
     * running chain or ends it through OnReadConfig or OnSaveConfig.
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onNotify(boolean isSuccess) {
            LogUtil.i(TAG, "onNotify: status => " + isSuccess);

            // onNotify and onUnlock serve both chains. IsReading is tested before IsWriting, and a
            // failure with neither flag set does nothing.
            if(isSuccess)
            {
                Unlock();
            }
            else
            {
                if( IsReading)
                    OnReadConfig(false);
                else if( IsWriting)
                    OnSaveConfig(false, null);
            }
        }

        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isOK);

            if(isOK) {
                // The device answered but reported the password as invalid. The cached password is
                // wiped and InputPassword asks again, which leads back to Unlock. An isOK of false
                // instead fails the running chain.
                if (passwordValid == false) {
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                    InputPassword();
                    return;
                }
                else {
                    // An empty key to write takes the password that just unlocked the device, so
                    // onSetAlarm can send it when the level is not 0.
                    if (StringUtil.IsNullOrEmpty(Config_Password))
                        Config_Password= Password;

                    if( IsReading)
                        StartReadConfig();
                    else if( IsWriting)
                        StartSaveConfig();
                }
            }
            else {
                if (IsReading)
                    OnReadConfig(false);
                else if( IsWriting)
                    OnSaveConfig(false, null);
            }
        }

        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            // First reply of the read chain. The name is shown only when it is non-empty, the lock
            // level is recorded, and GetDateTime continues the chain.
            if(isOK) {
                // 设备名称
                if( !StringUtil.IsNullOrEmpty(deviceName))
                    etxtDeviceName.setText(deviceName);

                // The access-key label and Config_PasswordLevel come from the lockLevel the device
                // reports.
                if (lockLevel == 0)
                    txtAccessKey.setText(R.string.l_031);
                else
                    txtAccessKey.setText(R.string.l_032);

                Config_PasswordLevel = lockLevel;
                _ConfigManager.GetDateTime();
            }
            else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetDeviceName(boolean isSuccess) {
            if( isSuccess)
            {
                // Second write step. The device clock is set to the phone's current time in
                // milliseconds, with AppBase's time zone rather than Config_TimeZone, daylight
                // saving off and the chosen date format. onSetDateTime follows.
                int timeZone = AppBase.GetAppTimeZone();
                int dateTimeFormat = Config_DateTimeFormat;
                long nowSecondTime = new Date().getTime();
                _ConfigManager.SetDateTime(timeZone, false, dateTimeFormat, nowSecondTime);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean isSuccess) {

        }

        @Override
        public void onSetPassword(boolean isSuccess) {
            // After the key is written, SetSaveChanged(false) is the last request, answered in
            // onSetSaveChanged.
            if( isSuccess) {
                _ConfigManager.SetSaveChanged(false);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onStartDfu(boolean isSuccess) {

        }

        @Override
        public void onSetAlarm(boolean isSuccess) {
            // Chooses the password step. Level 0 sends the level with a null key. A non-zero level
            // with a stored key sends both. A non-zero level with no key skips straight to
            // SetSaveChanged.
            if( isSuccess)
            {
                if (Config_PasswordLevel == 0)
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                else if (!StringUtil.IsNullOrEmpty(Config_Password))
                    _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                else
                    _ConfigManager.SetSaveChanged(false);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDateTime(boolean isSuccess) {
            if( isSuccess)
            {
                // Third write step: reads the log settings from the controls into one
                // SetLogSetting call, which onSetLogSetting answers. Any exception here fails the
                // write.
                try {
                    long LoggingInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600)
                            + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60)
                            + (spinnerLoggingInterval_S.getSelectedItemPosition());

                    // 定时启动时不使用启动延时
                    long StartDelay = (long) (spinnerStartDelay_H.getSelectedItemPosition() * 3600)
                            + (spinnerStartDelay_M.getSelectedItemPosition() * 60)
                            + (spinnerStartDelay_S.getSelectedItemPosition());
                    // In timed mode the delay row is hidden and 0 is sent, whatever the delay
                    // spinners show.
                    if( layoutStartDelay.getVisibility() != View.VISIBLE)
                        StartDelay = 0;

                    boolean RepeatStart = false;
                    if (switchRepeatStart.isChecked())
                        RepeatStart = true;

                    int TemperatureUnit = 0;
                    if( rbtnTemperatureUnit1.isChecked())
                        TemperatureUnit = 1;

                    boolean StopButton = false;
                    if (switchStopButton.isChecked())
                        StopButton = true;

                    // 开始模式
                    int mode = Config_StartMode;
                    // The start time is computed from the date spinners and sent in every mode. In
                    // delay mode those spinners still hold their last values.
                    Calendar cal = Calendar.getInstance();
                    int _Year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
                    int _Month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
                    int _Day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
                    int _Hour = spinnerStartTime_H.getSelectedItemPosition();
                    int _Minute = spinnerStartTime_M.getSelectedItemPosition();
                    int _Second = spinnerStartTime_S.getSelectedItemPosition();
                    cal.set(_Year, _Month - 1, _Day, _Hour, _Minute, _Second);
                    long time = cal.getTime().getTime();
                    // The fourth argument is always false and the last two are always 0. They sit
                    // in the same positions as fullCoverage, logCycle and buzzerTime in
                    // onGetLogSetting.
                    _ConfigManager.SetLogSetting(LoggingInterval, StartDelay, RepeatStart, false, TemperatureUnit, StopButton, mode, time, 0, 0);
                }
                catch (Exception ex){
                    OnSaveConfig(false, null);
                }
        }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {

        }

        @Override
        public void onSetBroadcastSetting(boolean isSuccess) {

        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            // Second read step. It records the device's time-zone code, and it maps the date
            // format for display as ShowConfigProfile does. The device clock value itself is not
            // shown. GetLogSetting continues the chain.
            if( isOK)
            {
                // 时区
                Config_TimeZone  =timeZone;
                for(int i = 0; i<AppBase.TimeZone.length; i++)
                {
                    if( Integer.parseInt(AppBase.TimeZone[i][1]) == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[i][0]);
                        break;
                    }
                }

                // 时间格式
                String[] dateTimeFormats=new String[3];
                dateTimeFormats[0] = "MM/DD/YY HH:MM:SS";
                dateTimeFormats[1] = "DD/MM/YY HH:MM:SS";
                dateTimeFormats[2] = "YY/MM/DD HH:MM:SS";
                if ( AppBase.AppLanguage.equals("en-US") ) {
                    if (dateTimeFormat == 1) {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(dateTimeFormats[1]);
                    } else {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(dateTimeFormats[0]);
                    }
                }
                else
                {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(dateTimeFormats[2]);
                }
            }
            else
            {
                OnReadConfig(false);
                return;
            }

            _ConfigManager.GetLogSetting();
        }

        @Override
        public void onSetLogSetting(boolean isSuccess) {
            if( isSuccess)
            {
                // Fourth write step. It sends the app's current language rather than
                // Config_Language, sets the show-data flag to true and includes the trimmed
                // description. onSetPDFSetting follows.
                String _Language = AppBase.AppLanguage;

                String _Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(_Language, true, _Description);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if( isOK)
            {
                // Third read step. An exception while filling the controls is only logged, and the
                // chain still moves on to GetPDFSetting.
                try {
                    // TempAlarmList still holds earlier values at this point, so the unit listener
                    // converts any list present. On a first read it is null, and onGetAlarm
                    // replaces it later.
                    if (temperatureUnit == 1)
                        rbtnTemperatureUnit1.setChecked(true);
                    else
                        rbtnTemperatureUnit0.setChecked(true);

                    // 记录间隔
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // The device's interval is shown directly, so the label is right even before
                    // the spinner listeners fire.
                    ShowLoggingCycle(interval);

                    // 开始延时
                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);

                    // 重开记录
                    if (repeatStart)
                        switchRepeatStart.setChecked(true);
                    else
                        switchRepeatStart.setChecked(false);

                    // 按钮
                    if (stopButton)
                        switchStopButton.setChecked(true);
                    else
                        switchStopButton.setChecked(false);

                    String[] mode = {getString(R.string.l_011), getString(R.string.l_012)};
                    // 快速
                    if (startMode != 1) {
                        Config_StartMode = 0;
                        txtStartMode.setText(mode[0]);
                        layoutStartTime.setVisibility(View.GONE);
                        layoutStartDelay.setVisibility(View.VISIBLE);
                    }
                    // 定时
                    else {
                        Config_StartMode = 1;
                        txtStartMode.setText(mode[1]);
                        layoutStartTime.setVisibility(View.VISIBLE);
                        layoutStartDelay.setVisibility(View.GONE);
                        try {
                            Date date = new Date();
                            // startTime is split in the phone's local time zone. Example: year
                            // 2021 selects position 3, and a month of 1 selects position 0.
                            date.setTime(startTime);
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            int _Year = cal.get(Calendar.YEAR);
                            int _Month = cal.get(Calendar.MONTH) + 1;
                            int _Day = cal.get(Calendar.DAY_OF_MONTH);
                            int _Hour = cal.get(Calendar.HOUR_OF_DAY);
                            int _Minute = cal.get(Calendar.MINUTE);
                            int _Second = cal.get(Calendar.SECOND);

                            if (_Year > 2018)
                                spinnerStartTime_Year.setSelection(_Year - 2018);
                            else
                                spinnerStartTime_Year.setSelection(0);
                            if (_Month > 0)
                                spinnerStartTime_Month.setSelection(_Month - 1);
                            else
                                spinnerStartTime_Month.setSelection(0);
                            if (_Day > 0)
                                spinnerStartTime_Day.setSelection(_Day - 1);
                            else
                                spinnerStartTime_Day.setSelection(0);
                            spinnerStartTime_H.setSelection(_Hour);
                            spinnerStartTime_M.setSelection(_Minute);
                            spinnerStartTime_S.setSelection(_Second);
                        } catch (Exception ex) {

                        }
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }

                // This request is sent even when filling the controls threw, so one bad value does
                // not stop the read.
                _ConfigManager.GetPDFSetting();
            }
            else
            {
                OnReadConfig(false);
            }
        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            if( isOK)
            {
                // Fourth read step. The language and tabular flag update the hidden rows, a
                // non-empty description replaces the text, and GetAlarm continues the chain.
                String[] langs = {"zh-CN", "en-US"};
                if( !StringUtil.IsNullOrEmpty(language)) {
                    if (language.equals(langs[1])) {
                        Config_Language = langs[1];
                        txtLanguage.setText(getString(R.string.l_014));
                    } else {
                        Config_Language = langs[0];
                        txtLanguage.setText(getString(R.string.l_013));
                    }
                }

                if (showData)
                    switchShowTabularData.setChecked(true);
                else
                    switchShowTabularData.setChecked(false);

                if( !StringUtil.IsNullOrEmpty(description))
                    etxtDescription.setText(description);

                _ConfigManager.GetAlarm();
            }
            else
            {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetPDFSetting(boolean isSuccess) {
            if( isSuccess)
            {
                // Fifth write step. TempAlarmList is sent unchanged, in the unit currently
                // selected, with null for the other two lists.
                List<AlarmSetting> _Alarms = TempAlarmList;
                _ConfigManager.SetAlarm(_Alarms, null ,null);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            // Last read step. Only the first list is used, and only when one of its limits is
            // enabled. OnReadConfig(true) then closes the progress dialog.
            if( isOK)
            {
                boolean isOpen = false;
                if( tempAlarmList!=null) {
                    for (AlarmSetting alarm : tempAlarmList) {
                        if (alarm.getH_Enable() || alarm.getL_Enable())
                            isOpen = true;
                    }
                }
                if( isOpen )
                {
                    TempAlarmList = tempAlarmList;
                    txtAlarms.setText(R.string.l_015);
                }
                else
                {
                    TempAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }
                OnReadConfig(true);
            }
            else
            {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetSaveChanged(boolean isSuccess) {
            if( isSuccess)
            {
                // Final write step. IsWriting is copied first because OnSaveConfig(true) clears
                // it, and the copy decides whether the completion dialog appears; its OK closes
                // the screen.
                boolean isWrite = IsWriting;

                // 设置设备成功后，清除缓存
                try {
                    // The device goes to AppBase.RemoveBleDevice, and the calling thread then
                    // sleeps one second before success is reported.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex){ }

                OnSaveConfig(true, null);

                if(isWrite)
                {
                    _AlertDialog = new AlertDialog.Builder(TempU06L80ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setMessage(R.string.l_027)
                            .setPositiveButton( R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }
    };
    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    //region 事件

    //数据
    private int Config_StartMode = 0;
    /**
     * Time-zone code in the form of column 1 of AppBase.TimeZone. It is filled by reads, profiles
     * and the picker, and stored in profiles.
     */
    private int Config_TimeZone = 0;
    /**
     * Index into the three date formats: 0 is MM/DD/YY, 1 is DD/MM/YY and 2 is YY/MM/DD.
     * onSetDeviceName sends it to the device.
     */
    private int Config_DateTimeFormat = 0;

    /**
     * Either zh-CN or en-US. Profiles store it, while device writes send AppBase.AppLanguage
     * instead.
     */
    private String Config_Language = "en-US";
    /**
     * Key and level to write to the device. They are set by the access-key screen, by the level
     * the device reports in onDeviceInfo, or by a loaded profile's values when a profile is saved.
     */
    public String Config_Password = "";
    public int Config_PasswordLevel = 0;

    /**
     * Lets the user pick delay start (0) or timed start (1), and the index goes straight into
     * Config_StartMode. Timed start shows the date-time row and fills it with the phone's current
     * local time; delay start shows the delay row.
     */
    public void txtStartMode_click()
    {
        final String[] mode = {getString(R.string.l_011), getString(R.string.l_012)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //标题
        builder.setTitle(R.string.l_035);
        //内容
        builder.setItems(mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击按钮激发的事件
                // which 下标从0开始
                Config_StartMode = which;
                txtStartMode.setText(mode[which]);

                if( which == 1){
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutStartDelay.setVisibility(View.GONE);

                    try {
                        Date date = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        int _Year = cal.get(Calendar.YEAR);
                        int _Month = cal.get(Calendar.MONTH) + 1;
                        int _Day = cal.get(Calendar.DAY_OF_MONTH);
                        int _Hour = cal.get(Calendar.HOUR_OF_DAY);
                        int _Minute = cal.get(Calendar.MINUTE);
                        int _Second = cal.get(Calendar.SECOND);

                        if (_Year > 2018)
                            spinnerStartTime_Year.setSelection(_Year - 2018);
                        else
                            spinnerStartTime_Year.setSelection(0);
                        if (_Month > 0)
                            spinnerStartTime_Month.setSelection(_Month - 1);
                        else
                            spinnerStartTime_Month.setSelection(0);
                        if (_Day > 0)
                            spinnerStartTime_Day.setSelection(_Day - 1);
                        else
                            spinnerStartTime_Day.setSelection(0);
                        spinnerStartTime_H.setSelection(_Hour);
                        spinnerStartTime_M.setSelection(_Minute);
                        spinnerStartTime_S.setSelection(_Second);
                    } catch (Exception ex) {

                    }
                }
                else {
                    layoutStartTime.setVisibility(View.GONE);
                    layoutStartDelay.setVisibility(View.VISIBLE);
                }
                //取消弹出框
                _AlertDialog.dismiss();
            }
        });
        // The dialog is stored in _AlertDialog before it is shown, so the item handler can dismiss
        // it through that field.
        _AlertDialog = builder.create();
        _AlertDialog.show();
    }
    /**
     * Lists column 0 of AppBase.TimeZone. The picked row's column 1, parsed as an int, becomes
     * Config_TimeZone.
     */
    public void txtTimeZone_click()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //标题
        builder.setTitle(R.string.l_039);
        //内容
        final String[] strings = new String[AppBase.TimeZone.length];
        for(int i = 0; i< AppBase.TimeZone.length; i++) {
            strings[i] = AppBase.TimeZone[i][0];
        }
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击按钮激发的事件
                // which 下标从0开始
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[which][1]);
                txtTimeZone.setText(strings[which]);
                //取消弹出框
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = builder.create();
        _AlertDialog.show();
    }
    /**
     * The formats offered depend on the app language. zh-CN gets only YY/MM/DD (value 2). Any
     * other language gets MM/DD/YY and DD/MM/YY, and the list index (0 or 1) is the stored value.
     */
    public void txtDateTimeFormat_click()
    {
        if( AppBase.AppLanguage.equals("zh-CN") ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //标题
            builder.setTitle(R.string.l_040);
            //内容
            final String[] strings = {"YY/MM/DD HH:MM:SS"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //点击按钮激发的事件
                    // which 下标从0开始
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(strings[0]);
                    //取消弹出框
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = builder.create();
            _AlertDialog.show();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            //标题
            builder.setTitle(R.string.l_040);
            //内容
            final String[] strings = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS"};
            builder.setItems(strings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //点击按钮激发的事件
                    // which 下标从0开始
                    Config_DateTimeFormat = which;
                    txtDateTimeFormat.setText(strings[which]);
                    //取消弹出框
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = builder.create();
            _AlertDialog.show();
        }
    }
    /**
     * Stores the raw code in Config_Language. The label first shows that code and is then replaced
     * by the localized name: l_014 for en-US and l_013 otherwise.
     */
    public void txtLanguage_click()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //标题
        builder.setTitle(R.string.l_041);
        //内容
        final String[] strings = {"zh-CN", "en-US"};
        builder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //点击按钮激发的事件
                // which 下标从0开始
                Config_Language = strings[which];
                txtLanguage.setText(strings[which]);
                if (strings[which].equals("en-US"))
                    txtLanguage.setText(getString(R.string.l_014));
                else
                    txtLanguage.setText(getString(R.string.l_013));
                //取消弹出框
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    /**
     * Shows 32000 divided by how many intervals fit in a day (86400 s), in integer arithmetic.
     * Example: 60 s gives 1440 per day and 32000 / 1440 = 22; 10 s gives 8640 and 3. An argument
     * of 0 recomputes the interval from the spinners.
     */
    public void ShowLoggingCycle(long logInterval)
    {
        try {
            if(logInterval == 0) {
                logInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600)
                        + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60)
                        + (spinnerLoggingInterval_S.getSelectedItemPosition());
            }
            // Between 43201 and 86400 s, 86400 / logInterval is 1 and the label shows 32000. Above
            // 86400 s the divisor is 0, the division throws, and the catch logs it while the label
            // keeps its previous text.
            if(logInterval > 0)
            {
                long count = 32000 / (86400 / logInterval);
                txtLoggingCycle.setText( count + " " + getString(R.string.l_034));
            }
            else
            {
                // A zero interval, such as all spinners at 00, shows dashes instead of a count.
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        }
        catch (Exception ex)
        {
            LogUtil.e(TAG, "ShowLoggingCycle: "+ex.toString());
        }
    }
    //endregion

}
