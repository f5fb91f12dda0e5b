/*
 * Edits the settings of one TempU06L100 Bluetooth temperature logger and keeps named settings
 * profiles. On start it checks the MAC from the intent, then runs a read chain: connect, enable
 * notifications, unlock with the password, then fetch device info, date-time, log settings, PDF
 * settings and alarms. Each handler in configCallback issues the next ConfigManager request.
 * Saving first checks the form, then runs a write chain in the same style: name, date-time, log
 * settings, PDF settings, alarms, password, save-changed. The shared flags IsReading and IsWriting
 * tell each callback which chain to continue or fail, while profiles go through ConfigProfileCache
 * and sub-screens report back through onActivityResult.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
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
import com.obvania.devices.u06L100.ConfigManager;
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

public class TempU06L100ConfigActivity extends AppCompatActivity {

    private final String TAG = "TempU06L100ConfigActivity";
    /**
     * MAC taken from the intent and uppercased in onCreate. It must be six colon-separated pairs
     * of uppercase hex digits, or the screen closes before any Bluetooth work.
     */
    public String InMac = null;
    /**
     * Set from the device cached in AppBase in Connect, or from onConnectSuccess. Cleared on
     * connect failure or disconnect. InitConfigManager runs only when this goes from null to a
     * device.
     */
    public BleDevice _BleDevice = null;
    /**
     * Password sent to unlock the device. It comes from the intent, or from DeviceInfoCache when
     * that is empty, and is cleared and asked for again when onUnlock reports it invalid. It is
     * kept apart from Config_Password, which is the key written to the device on save.
     */
    public String Password = "";
    /**
     * Parsed from the intent's Level extra. It stays 0 when reading an earlier extra throws.
     */
    public int Level = 0;
    /**
     * Created once in InitConfigManager and kept across reconnects. Every device request goes
     * through it, and its replies arrive in configCallback.
     */
    public ConfigManager _ConfigManager = null;
    /**
     * Per-MAC cache holding the unlock password. It stays null if building it throws in onCreate.
     */
    public DeviceInfoCache _Cache = null;
    /**
     * IsReading and IsWriting mark which chain is running. Each is set before connecting, and the
     * shared callbacks read it to choose StartReadConfig or StartSaveConfig, or which failure to
     * report. OnReadConfig, OnSaveConfig, a connect failure or a disconnect clears it.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Set only by a fully successful read. While it is false, onConnectFail closes the screen.
     */
    public boolean IsReadCompleted = false;
    /**
     * Temperature alarms to write or store. null means no entry has a high or low limit enabled.
     * Limits are kept in the unit checked in the radio group and converted in place when it
     * changes.
     */
    public List<AlarmSetting> TempAlarmList = null;

    /**
     * Config_Password and Config_PasswordLevel are the access key and lock level written on save
     * and stored in profiles. They come from the access-key screen (request 2); the level also
     * comes from onDeviceInfo, and an empty key falls back to the unlock password after a
     * successful unlock.
     */
    public String Config_Password = "";
    public int Config_PasswordLevel = 0;
    /**
     * 0 shows the start-delay row and 1 the start-time row. Save sends it as the start mode, and
     * only mode 1 keeps a start time in profiles.
     */
    private int Config_StartMode = 0;
    /**
     * Integer from the second column of AppBase.TimeZone, set from a profile, the device or the
     * picker and stored in profiles. The device clock write uses AppBase.GetAppTimeZone() instead.
     */
    private int Config_TimeZone = 0;
    /**
     * Index into the three format labels: 0 or 1 when the app language is en-US, 2 for any other
     * app language.
     */
    private int Config_DateTimeFormat = 0;
    /**
     * Either zh-CN or en-US, the two codes offered by txtLanguage_click. It is stored in profiles.
     */
    private String Config_Language = "en-US";

    private ImageView btnBack, btnAdd;
    private TextView labDeviceType, labDeviceID, txtConfigName, txtLoggingCycle, txtStartMode, txtAccessKey, txtAlarms, txtTimeZone, txtDateTimeFormat, txtDateTimeFormatSetting, txtLanguage;
    private EditText etxtDeviceName, etxtDescription;

    private LinearLayout layoutStartTime, layoutStartDelay, layoutTimeZone, layoutLanguage, layoutShowTabularData, linearLayoutConfigurationProfile, btnSave;

    private RadioGroup rbtnTemperatureUnit;
    private RadioButton rbtnTemperatureUnit0, rbtnTemperatureUnit1;

    private Spinner spinnerLoggingInterval_H, spinnerLoggingInterval_M, spinnerLoggingInterval_S;
    private Spinner spinnerStartDelay_H, spinnerStartDelay_M, spinnerStartDelay_S;
    private Spinner spinnerStartTime_Year, spinnerStartTime_Month, spinnerStartTime_Day;
    private Spinner spinnerStartTime_H, spinnerStartTime_M, spinnerStartTime_S;

    private Switch switchStopButton, switchRepeatStart, switchShowTabularData;

    /**
     * Most recent dialog. The item pickers dismiss it from their click handlers, which works
     * because it is assigned from create() before show() lets the user pick.
     */
    private Dialog _AlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // setContentView has to come before the findViewById calls below, or they would find no
        // views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tempu06l100_config);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled before finish, so further taps do nothing while the activity closes.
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

        txtStartMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtStartMode_click();
            }
        });

        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the profile list with isResult "1" under request 1; onActivityResult then
                // loads the chosen profile. The row is re-enabled 2 × 1000 = 2000 ms later, so
                // taps in between start no second screen.
                linearLayoutConfigurationProfile.setEnabled(false);
                Intent mIntent = new Intent(com.dralaro.btlogger.app_pages.TempU06L100ConfigActivity.this, com.dralaro.btlogger.app_pages.ConfigActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("isResult", "1");
                mIntent.putExtras(mBundle);
                startActivityForResult(mIntent, 1);
                linearLayoutConfigurationProfile.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutConfigurationProfile.setEnabled(true);
                    }
                }, 2 * 1000);
            }
        });

        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the current key and its level as strings. Request 2 returns the new
                // Password and Level; the row is locked for 2000 ms like the profile row.
                txtAccessKey.setEnabled(false);
                Intent mIntent = new Intent(com.dralaro.btlogger.app_pages.TempU06L100ConfigActivity.this, com.dralaro.btlogger.app_pages.ConfigAccessKeyActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("Password", Config_Password);
                mBundle.putString("Level", "" + Config_PasswordLevel);
                mIntent.putExtras(mBundle);
                startActivityForResult(mIntent, 2);
                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAccessKey.setEnabled(true);
                    }
                }, 2 * 1000);
            }
        });

        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                try {
                    // Runs whenever the checked unit changes, including through setChecked in
                    // ShowConfigProfile and onGetLogSetting. Button 1 is Fahrenheit: 25.0 becomes
                    // 25.0 × 1.8 + 32 = 77.0, and going back (77.0 − 32) / 1.8 = 25.0. Limits of
                    // -1000 or less are skipped, null entries are passed over, and exceptions are
                    // swallowed.
                    if (TempAlarmList != null) {
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int m = 0; m < TempAlarmList.size(); m++) {
                                AlarmSetting mAlarmSetting = TempAlarmList.get(m);
                                if (mAlarmSetting == null) continue;
                                if (mAlarmSetting.L > -1000) {
                                    mAlarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal((mAlarmSetting.getL() * 1.8) + 32));
                                }
                                if (mAlarmSetting.H > -1000) {
                                    mAlarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal((mAlarmSetting.getH() * 1.8) + 32));
                                }
                            }
                        } else {
                            for (int m = 0; m < TempAlarmList.size(); m++) {
                                AlarmSetting mAlarmSetting = TempAlarmList.get(m);
                                if (mAlarmSetting == null) continue;
                                if (mAlarmSetting.L > -1000) {
                                    mAlarmSetting.L = Double.parseDouble(StringUtil.ToOneDecimal((mAlarmSetting.getL() - 32) / 1.8));
                                }
                                if (mAlarmSetting.H > -1000) {
                                    mAlarmSetting.H = Double.parseDouble(StringUtil.ToOneDecimal((mAlarmSetting.getH() - 32) / 1.8));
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
            public void onClick(View view) {
                txtAlarms.setEnabled(false);
                // The alarm screen gets the unit as "1" or "0" and the list as fastjson JSON, or
                // an empty string when there are no alarms. Request 3 returns the edited list in
                // the same form.
                int temperatureUnit = rbtnTemperatureUnit1.isChecked() ? 1 : 0;
                Intent mIntent = new Intent(com.dralaro.btlogger.app_pages.TempU06L100ConfigActivity.this, com.dralaro.btlogger.app_pages.TempU06L100ConfigAlarmActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("TemperatureUnit", "" + temperatureUnit);
                mBundle.putString("AlarmList", TempAlarmList != null ? JSON.toJSONString(TempAlarmList) : "");
                mIntent.putExtras(mBundle);
                startActivityForResult(mIntent, 3);
                txtAlarms.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAlarms.setEnabled(true);
                    }
                }, 2 * 1000);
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
            public void onClick(View view) {
                // Asks for a profile name and saves the current form under it, without any device
                // traffic. The button is locked for 2000 ms.
                btnAdd.setEnabled(false);
                InputConfigFileName();
                btnAdd.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnAdd.setEnabled(true);
                    }
                }, 2 * 1000);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button has no delay lock. Instead, SaveConfig ignores taps while IsWriting
                // is set.
                SaveConfig();
            }
        });

        try {
            // The extras are read in order inside one try. A missing Mac leaves InMac null; a
            // missing DeviceId or Password, or a non-numeric Level, stops reading at that point,
            // so the later fields keep their defaults.
            InMac = this.getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(this.getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.TempU06L100));
            Password = this.getIntent().getExtras().getString("Password").toUpperCase();
            this.Level = Integer.parseInt(this.getIntent().getExtras().getString("Level"));
        } catch (Exception ex) {
        }

        // Lowercase input passes because InMac was uppercased. A null or malformed MAC shows a tip
        // and closes the screen.
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
        } else {
            try {
                // An empty intent password is replaced by the one cached for this MAC. That cache
                // is written by InputPassword and cleared by onUnlock.
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();
                if (StringUtil.IsNullOrEmpty(Password)) {
                    Password = _Cache.getPassword();
                }
            } catch (Exception deviceInfoCacheException) {
            }

            // SetControl must run before ReadConfig, because the read callbacks call setSelection
            // on spinners that need their adapters first.
            SetControl();
            ReadConfig();
        }
    }

    public void SetControl() {
        try {
            // Each list starts at 00, so a spinner position equals the value shown. The logging
            // interval reaches 18:59:59. The start delay reaches 4 hours 59 minutes, and its
            // seconds list holds only 00. The start-time hours run 0–23, and the years run from
            // 2018 to five years past the current year.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);
            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);
            SetTimeSpanSpinnerYear(spinnerStartTime_Year, 2018, Calendar.getInstance().get(Calendar.YEAR) + 5);
            SetTimeSpanSpinnerMonth(spinnerStartTime_Month);
            SetTimeSpanSpinnerDay(spinnerStartTime_Day);
            SetTimeSpanSpinner(spinnerStartTime_H, 23);
            SetTimeSpanSpinner(spinnerStartTime_M, 59);
            SetTimeSpanSpinner(spinnerStartTime_S, 59);
            // Defaults to the delay row, matching Config_StartMode 0.
            layoutStartTime.setVisibility(View.GONE);
            layoutStartDelay.setVisibility(View.VISIBLE);

            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
                    // Passing 0 makes ShowLoggingCycle read the three interval spinners itself.
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long arg3) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                }
            });

            // These rows stay hidden. Their values are still kept in the Config_ fields and the
            // tabular switch, and saved into profiles.
            layoutTimeZone.setVisibility(View.GONE);
            layoutLanguage.setVisibility(View.GONE);
            layoutShowTabularData.setVisibility(View.GONE);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Applies the profile saved under name to the form without contacting the device. It returns
     * quietly when the cache holds no config, and any exception shows a tip. Fields outside the
     * profile, such as the device name, keep their text.
     */
    public void ShowConfigProfile(String name) {
        ConfigProfileCache configProfileCache = null;
        Config mConfig;
        try {
            configProfileCache = new ConfigProfileCache(name);
            configProfileCache.GetCache();
            mConfig = configProfileCache.getConfig();
            if (mConfig == null)
                return;
            // The unit is set first, so the radio listener converts the alarms currently held. The
            // profile's own list then replaces TempAlarmList at the end.
            if (mConfig.TemperatureUnitTypeID == TemperatureUnitType.F)
                rbtnTemperatureUnit1.setChecked(true);
            else
                rbtnTemperatureUnit0.setChecked(true);
            // Elements 1, 2 and 3 of DateUtil.GetTimeSpan go to the hour, minute and second
            // spinners; element 0 is not read here.
            spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(mConfig.LoggingInterval)[1]);
            spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(mConfig.LoggingInterval)[2]);
            spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(mConfig.LoggingInterval)[3]);
            // The stored interval is passed directly, so the cycle comes from the profile value
            // rather than from the spinners.
            ShowLoggingCycle(mConfig.LoggingInterval);
            spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(mConfig.StartDelay)[1]);
            spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(mConfig.StartDelay)[2]);
            spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(mConfig.StartDelay)[3]);
            if (mConfig.RepeatStart)
                switchRepeatStart.setChecked(true);
            else
                switchRepeatStart.setChecked(false);
            if (mConfig.StopButton)
                switchStopButton.setChecked(true);
            else
                switchStopButton.setChecked(false);
            String[] arrStartMode = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
            // Mode 1 restores the start time, stored as epoch milliseconds, into the spinners in
            // the phone's local time zone. Any other value becomes mode 0.
            if (mConfig.StartMode == 1) {
                Config_StartMode = 1;
                txtStartMode.setText(arrStartMode[1]);
                layoutStartTime.setVisibility(View.VISIBLE);
                layoutStartDelay.setVisibility(View.GONE);
                try {
                    Date startTime = new Date();
                    startTime.setTime(mConfig.StartTime);
                    Calendar mCalendar = Calendar.getInstance();
                    mCalendar.setTime(startTime);
                    int year = mCalendar.get(Calendar.YEAR);
                    // Calendar months are 0-based, so month is 1–12 here and month − 1 is the
                    // spinner position. The year position is year − 2018, and earlier years clamp
                    // to position 0.
                    int month = mCalendar.get(Calendar.MONTH) + 1;
                    int day = mCalendar.get(Calendar.DATE);
                    int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                    int minute = mCalendar.get(Calendar.MINUTE);
                    int second = mCalendar.get(Calendar.SECOND);
                    try {
                        if (year > 2018)
                            spinnerStartTime_Year.setSelection(year - 2018);
                        else
                            spinnerStartTime_Year.setSelection(0);
                        if (month > 0)
                            spinnerStartTime_Month.setSelection(month - 1);
                        else
                            spinnerStartTime_Month.setSelection(0);
                        if (day > 0)
                            spinnerStartTime_Day.setSelection(day - 1);
                        else
                            spinnerStartTime_Day.setSelection(0);
                        spinnerStartTime_H.setSelection(hour);
                        spinnerStartTime_M.setSelection(minute);
                        spinnerStartTime_S.setSelection(second);
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                }
            } else {
                Config_StartMode = 0;
                txtStartMode.setText(arrStartMode[0]);
                layoutStartTime.setVisibility(View.GONE);
                layoutStartDelay.setVisibility(View.VISIBLE);
            }
            Config_TimeZone = mConfig.TimeZone;
            // The label is the first column of the AppBase.TimeZone row whose second column equals
            // the stored value. When no row matches, Config_TimeZone still changes but the label
            // keeps its old text.
            for (int t = 0; t < AppBase.TimeZone.length; t++) {
                if (Integer.parseInt(AppBase.TimeZone[t][1]) == mConfig.TimeZone) {
                    txtTimeZone.setText(AppBase.TimeZone[t][0]);
                    break;
                }
            }
            // Only an en-US app keeps a stored format of 0 or 1, and any other stored value
            // becomes 0. Every other app language forces format 2, the only choice
            // txtDateTimeFormat_click offers there.
            String[] dateTimeFormatList = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
            if (AppBase.AppLanguage.equals("en-US")) {
                if (mConfig.DateTimeFormat == 1) {
                    Config_DateTimeFormat = 1;
                    txtDateTimeFormat.setText(dateTimeFormatList[1]);
                } else {
                    Config_DateTimeFormat = 0;
                    txtDateTimeFormat.setText(dateTimeFormatList[0]);
                }
            } else {
                Config_DateTimeFormat = 2;
                txtDateTimeFormat.setText(dateTimeFormatList[2]);
            }
            String[] languageList = new String[]{"zh-CN", "en-US"};
            // Any non-empty value other than en-US is treated as zh-CN. An empty value keeps the
            // current choice and label.
            if (!StringUtil.IsNullOrEmpty(mConfig.Language)) {
                if (mConfig.Language.equals("en-US")) {
                    Config_Language = languageList[1];
                    txtLanguage.setText(getString(R.string.l_014));
                } else {
                    Config_Language = languageList[0];
                    txtLanguage.setText(getString(R.string.l_013));
                }
            }
            if (mConfig.ShowTabularData)
                switchShowTabularData.setChecked(true);
            else
                switchShowTabularData.setChecked(false);
            if (!StringUtil.IsNullOrEmpty(mConfig.Description)) {
                etxtDescription.setText(mConfig.Description);
            }
            // The list is kept only if at least one entry enables a high or low limit. Otherwise
            // TempAlarmList becomes null and the alarms row shows the other label.
            boolean hasAlarmSetting = false;
            if (mConfig.TempAlarmList != null) {
                for (AlarmSetting alarmSetting : mConfig.TempAlarmList) {
                    if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                        hasAlarmSetting = true;
                    }
                }
            }
            if (hasAlarmSetting) {
                TempAlarmList = mConfig.TempAlarmList;
                txtAlarms.setText(R.string.l_015);
            } else {
                TempAlarmList = null;
                txtAlarms.setText(R.string.l_016);
            }
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_017));
        }
    }

    /**
     * Builds maxValue + 1 entries from 0 to maxValue, each padded to two characters by
     * StringUtil.PadLeft, so position i shows i. maxValue 0 gives a single entry.
     */
    public void SetTimeSpanSpinner(Spinner spinner, int maxValue) {
        String[] TimeUnitList = new String[maxValue + 1];
        for (int i = 0; i <= maxValue; i++) {
            TimeUnitList[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, TimeUnitList);
        mArrayAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(mArrayAdapter);
    }

    public void SetTimeSpanSpinnerYear(Spinner spinner, int start, int end) {
        // The end year is inclusive.
        int length = end - start + 1;
        // With current year Y, the call in SetControl gives (Y + 5) − 2018 + 1 = Y − 2012 entries,
        // with 2018 at position 0. Everywhere else, year = position + 2018.
        String[] TimeUnitList = new String[length];
        for (int i = 0; i < length; i++) {
            TimeUnitList[i] = StringUtil.PadLeft(((start + i) + ""), 4);
        }
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, TimeUnitList);
        mArrayAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(mArrayAdapter);
    }

    /**
     * Entries 1–12, so the month is position + 1 and position is the 0-based Calendar month.
     */
    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        String[] TimeUnitList = new String[12];
        for (int i = 0; i < 12; i++) {
            TimeUnitList[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, TimeUnitList);
        mArrayAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(mArrayAdapter);
    }

    /**
     * Always 31 entries. A day beyond the end of the month is rejected later by
     * CheckConfigurationParameters and SaveConfigFile.
     */
    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        String[] TimeUnitList = new String[31];
        for (int i = 0; i < 31; i++) {
            TimeUnitList[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> mArrayAdapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, TimeUnitList);
        mArrayAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(mArrayAdapter);
    }

    /**
     * Asks for the unlock password in a dialog that cannot be cancelled. Input is numeric, masked
     * and at most 6 characters. Confirm stores it in Password and the device cache, then calls
     * Unlock again, which resumes the chain; the other button closes the screen.
     */
    public void InputPassword() {
        Context _Context = this;
        EditText txtPassword = new EditText(_Context);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});//只能输入6个字符
        if (!StringUtil.IsNullOrEmpty(this.Password)) {
            txtPassword.setText(this.Password);
        }
        AlertDialog dialog = new AlertDialog.Builder(_Context).setTitle(R.string.l_018).setView(txtPassword).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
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
                        Unlock();
                    }
                });
            }
        }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setCancelable(false).show();
    }

    /**
     * Reuses a device AppBase already holds for this MAC; otherwise BleManager connects and the
     * result arrives in bleGattCallback. With a held device, InitConfigManager runs only while
     * _BleDevice is still null.
     */
    public void Connect() {
        BleDevice mBleDevice = com.dralaro.btlogger.app_code.AppBase.GetBleDevice(InMac);
        if (mBleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        } else {
            if (_BleDevice == null) {
                _BleDevice = mBleDevice;
                InitConfigManager();
            }
        }
    }

    /**
     * The manager is created and bound to _BleDevice and configCallback only once. Each call then
     * runs Notify, whose result in onNotify leads to Unlock. Any exception shows a tip and closes
     * the screen.
     */
    public void InitConfigManager() {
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
     * IsReading is set before connecting so the shared callbacks continue the read chain. A call
     * while a read is running is ignored. An open connection goes straight to StartReadConfig;
     * otherwise connect, notify and unlock come first.
     */
    public void ReadConfig() {
        if (IsReading)
            return;
        IsReading = true;
        if (_ConfigManager == null)
            Connect();
        else if (_ConfigManager.IsCnnected() == false)
            Connect();
        else
            StartReadConfig();
    }

    /**
     * Shows progress and asks for device info; onDeviceInfo continues the chain. An exception
     * thrown here ends the read as failed.
     */
    private void StartReadConfig() {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false);
        }
    }

    /**
     * Sends the current Password, and the reply arrives in onUnlock. Does nothing until
     * InitConfigManager has created the manager.
     */
    public void Unlock() {
        if (_ConfigManager == null)
            return;

        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    /**
     * Ends a read only once, because the IsReading check turns later reports into no-ops. Failure
     * drops the device from AppBase and shows a dialog whose button closes the screen.
     */
    public void OnReadConfig(boolean success) {
        if (!IsReading)
            return;
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (success) {
            IsReadCompleted = true;
        } else {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_024)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        }
    }

    /**
     * Checks the form before any Bluetooth work and shows a dialog for the first rule broken. Any
     * exception returns false without a message.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String deviceName = etxtDeviceName.getText().toString().trim();
            if (!StringUtil.IsNullOrEmpty(deviceName)) {
                // The limit counts UTF-8 bytes, not characters. Five CJK characters take 15 bytes
                // and pass; six take 18 and fail.
                byte[] nameBytes = deviceName.getBytes("UTF-8");
                if (nameBytes.length > 15) {
                    AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_025), 15));
                    return false;
                }
            }
            int hour, minute, second;
            hour = spinnerLoggingInterval_H.getSelectedItemPosition();
            minute = spinnerLoggingInterval_M.getSelectedItemPosition();
            second = spinnerLoggingInterval_S.getSelectedItemPosition();
            // Example: 0:00:09 gives 9 s and is rejected. 18:00:01 gives 64801, just over 64800,
            // and is rejected even though the hour spinner reaches 18:59:59.
            long loggingInterval = hour * 3600 + minute * 60 + second;
            if (loggingInterval < 10 || loggingInterval > 64800) {//18:00:00=64800
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800)));
                return false;
            }
            hour = spinnerStartDelay_H.getSelectedItemPosition();
            minute = spinnerStartDelay_M.getSelectedItemPosition();
            second = spinnerStartDelay_S.getSelectedItemPosition();
            // With the seconds list holding only 00, 4:14:00 = 4 × 3600 + 14 × 60 = 15240 is the
            // largest delay accepted; 4:15:00 = 15300 fails.
            long startDelay = hour * 3600 + minute * 60 + second;
            if (startDelay < 0 || startDelay > 15240) {//4:14:00=15240
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_134) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(0) + "-" + AppBase.GetTimeSpanString(15240)));
                return false;
            }
            int year, month, day;
            // The start date is checked whatever the start mode. A 31st in a month for which
            // GetMaxDayByYearMonth returns 30 blocks saving even when the delay row is in use.
            year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            int maxDay = DateUtil.GetMaxDayByYearMonth(year, month);
            if (maxDay < day) {
                AppBase.ShowDialog(this, getString(R.string.l_281));
                return false;
            }
            String description = etxtDescription.getText().toString();
            if (!StringUtil.IsNullOrEmpty(description)) {
                // Counted in Java chars: 55 when the app language is zh-CN, 110 otherwise.
                int maxLength;
                if (AppBase.AppLanguage.equals("zh-CN"))
                    maxLength = 55;
                else
                    maxLength = 110;
                if (!StringUtil.IsNullOrEmpty(description) && description.length() > maxLength) {
                    AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_246), maxLength));
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * The checks come before IsWriting is set, so a rejected form leaves no chain running. As in
     * ReadConfig, an open connection goes straight to StartSaveConfig; otherwise connect, notify
     * and unlock come first, and onUnlock starts the write.
     */
    public void SaveConfig() {
        if (IsWriting) {
            return;
        }
        if (CheckConfigurationParameters() == false)
            return;
        IsWriting = true;
        if (_ConfigManager == null)
            Connect();
        else if (_ConfigManager.IsCnnected() == false)
            Connect();
        else
            StartSaveConfig();
    }

    /**
     * Starts the write chain with the trimmed device name, which may be empty; onSetDeviceName
     * continues. An exception ends the write as failed.
     */
    private void StartSaveConfig() {
        try {
            AppBase.ShowProgressDialog(TempU06L100ConfigActivity.this, getString(R.string.l_021));
            String deviceName = etxtDeviceName.getText().toString().trim();
            _ConfigManager.SetDeviceName(deviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Ends a write only once, as OnReadConfig does for reads. Success only closes the progress
     * dialog, and the success dialog comes from onSetSaveChanged. On failure, a non-null message
     * is appended to the error text.
     */
    public void OnSaveConfig(boolean isSuccess, String message) {
        if (!IsWriting)
            return;
        IsWriting = false;
        AppBase.CloseProgressDialog();
        if (!isSuccess) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(TempU06L100ConfigActivity.this)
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

    public void InputConfigFileName() {
        EditText txtFileName = new EditText(this);
        // There is no cancel button, and cancelling the dialog only closes the dialog. An empty
        // name is passed on as it is.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.l_247).setView(txtFileName).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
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
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Saves the form as a profile under fileName without contacting the device. Only the
     * day-of-month check is repeated here, not the interval, delay, name or description limits.
     * The profile name shown on screen changes only after the user confirms the result dialog.
     */
    public void SaveConfigFile(final String fileName) {
        try {
            int year, month, day;
            year = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            int maxDay = DateUtil.GetMaxDayByYearMonth(year, month);
            if (maxDay < day) {
                AppBase.ShowTips(getString(R.string.l_281));
                return;
            }
            Config mConfig = new Config();
            if (rbtnTemperatureUnit1.isChecked()) {
                mConfig.TemperatureUnitTypeID = TemperatureUnitType.F;
            } else {
                mConfig.TemperatureUnitTypeID = TemperatureUnitType.C;
            }
            int hour, minute, second;
            hour = spinnerLoggingInterval_H.getSelectedItemPosition();
            minute = spinnerLoggingInterval_M.getSelectedItemPosition();
            second = spinnerLoggingInterval_S.getSelectedItemPosition();
            long loggingInterval = hour * 3600 + minute * 60 + second;
            hour = spinnerStartDelay_H.getSelectedItemPosition();
            minute = spinnerStartDelay_M.getSelectedItemPosition();
            second = spinnerStartDelay_S.getSelectedItemPosition();
            long startDelay = hour * 3600 + minute * 60 + second;
            int startMode = Config_StartMode;
            Calendar mCalendar = Calendar.getInstance();
            // Calendar.set takes the 0-based month, so the month position goes in without + 1. The
            // year is position + 2018. Fields not set here, such as milliseconds, keep the values
            // from Calendar.getInstance().
            mCalendar.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018, spinnerStartTime_Month.getSelectedItemPosition(), spinnerStartTime_Day.getSelectedItemPosition() + 1, spinnerStartTime_H.getSelectedItemPosition(), spinnerStartTime_M.getSelectedItemPosition(), spinnerStartTime_S.getSelectedItemPosition());
            long startTime = mCalendar.getTime().getTime();
            mConfig.LoggingInterval = loggingInterval;
            mConfig.StartDelay = startDelay;
            mConfig.StartMode = startMode;
            // Only mode 1 stores a start time; mode 0 stores 0 and relies on the delay.
            if (startMode == 1)
                mConfig.StartTime = startTime;
            else
                mConfig.StartTime = 0;
            mConfig.StopButton = switchStopButton.isChecked();
            mConfig.RepeatStart = switchRepeatStart.isChecked();
            // The key and level come from the Config_ fields, not from the unlock password. The
            // alarms are stored in whatever unit is checked.
            mConfig.Locklevel = Config_PasswordLevel;
            mConfig.Password = Config_Password;
            mConfig.TempAlarmList = TempAlarmList;

            mConfig.TimeZone = Config_TimeZone;
            // Profiles always store DST as false and take the time zone, format, language and
            // tabular flag from the hidden or picked values.
            mConfig.DST = false;
            mConfig.DateTimeFormat = Config_DateTimeFormat;
            mConfig.ShowTabularData = switchShowTabularData.isChecked();
            mConfig.Language = Config_Language;

            // The description is stored untrimmed, while the device write in onSetLogSetting trims
            // it.
            mConfig.Description = etxtDescription.getText().toString();

            ConfigProfileCache configProfileCache = new ConfigProfileCache(fileName);
            configProfileCache.setConfig(mConfig);
            configProfileCache.SubmitChange();
            _AlertDialog = new AlertDialog.Builder(TempU06L100ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(R.string.l_027)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            txtConfigName.setText(fileName);
                        }
                    }).show();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_028));
        }
    }

    /**
     * Handles sub-screens by request code: 1 loads a profile, 2 sets the access key, 3 replaces
     * the alarm list, and 0 copies a returned result into the device-name field. Results other
     * than RESULT_OK change nothing. Any exception, such as from null data, is swallowed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        try {
            if (requestCode == 0) {
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getExtras().getString("result");
                    etxtDeviceName.setText(result);
                }
            } else if (requestCode == 1) {
                if (resultCode == Activity.RESULT_OK) {
                    String configName = data.getExtras().getString("configName");
                    txtConfigName.setText(configName);
                    ShowConfigProfile(configName);
                }
            } else if (requestCode == 2) {
                if (resultCode == Activity.RESULT_OK) {
                    Bundle mBundle = data.getExtras();
                    Config_Password = mBundle.getString("Password");
                    // The level arrives as a string. Level 0 and non-zero choose between the two
                    // access-key labels, as in onDeviceInfo.
                    Config_PasswordLevel = Integer.parseInt(mBundle.getString("Level"));
                    try {
                        if (Config_PasswordLevel == 0)
                            txtAccessKey.setText(R.string.l_031);
                        else
                            txtAccessKey.setText(R.string.l_032);
                    } catch (Exception ex) {
                    }
                }
            } else if (requestCode == 3) {
                if (resultCode == Activity.RESULT_OK) {
                    String AlarmList = data.getExtras().getString("AlarmList");
                    LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + AlarmList);
                    // An empty string from the alarm screen means no alarms, matching what the
                    // alarms row sends it.
                    if (!StringUtil.IsNullOrEmpty(AlarmList))
                        this.TempAlarmList = JSON.parseArray(AlarmList, AlarmSetting.class);
                    else
                        this.TempAlarmList = null;
                    try {
                        if (this.TempAlarmList != null)
                            txtAlarms.setText(R.string.l_015);
                        else
                            txtAlarms.setText(R.string.l_016);
                    } catch (Exception ex) {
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
     * The picked index becomes Config_StartMode. Mode 1 shows the start-time row and fills it with
     * the current local time, using the position rules of ShowConfigProfile. Mode 0 shows the
     * delay row. The hidden row's spinners keep their values.
     */
    public void txtStartMode_click() {
        final String[] items = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(TempU06L100ConfigActivity.this);
        mBuilder.setTitle(R.string.l_035);
        mBuilder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Config_StartMode = which;
                txtStartMode.setText(items[which]);
                if (which == 1) {
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutStartDelay.setVisibility(View.GONE);
                    try {
                        Date startTime = new Date();
                        Calendar mCalendar = Calendar.getInstance();
                        mCalendar.setTime(startTime);
                        int year = mCalendar.get(Calendar.YEAR);
                        int month = mCalendar.get(Calendar.MONTH) + 1;
                        int day = mCalendar.get(Calendar.DATE);
                        int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                        int minute = mCalendar.get(Calendar.MINUTE);
                        int second = mCalendar.get(Calendar.SECOND);
                        try {
                            if (year > 2018)
                                spinnerStartTime_Year.setSelection(year - 2018);
                            else
                                spinnerStartTime_Year.setSelection(0);
                            if (month > 0)
                                spinnerStartTime_Month.setSelection(month - 1);
                            else
                                spinnerStartTime_Month.setSelection(0);
                            if (day > 0)
                                spinnerStartTime_Day.setSelection(day - 1);
                            else
                                spinnerStartTime_Day.setSelection(0);
                            spinnerStartTime_H.setSelection(hour);
                            spinnerStartTime_M.setSelection(minute);
                            spinnerStartTime_S.setSelection(second);
                        } catch (Exception ex1) {
                        }
                    } catch (Exception ex) {
                    }
                } else {
                    layoutStartTime.setVisibility(View.GONE);
                    layoutStartDelay.setVisibility(View.VISIBLE);
                }
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = mBuilder.create();
        _AlertDialog.show();
    }

    /**
     * Lists the first column of AppBase.TimeZone. The chosen row's second column, parsed as an
     * integer, becomes Config_TimeZone.
     */
    public void txtTimeZone_click() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(TempU06L100ConfigActivity.this);
        mBuilder.setTitle(R.string.l_039);
        final String[] strings = new String[AppBase.TimeZone.length];
        for (int t = 0; t < AppBase.TimeZone.length; t++) {
            strings[t] = AppBase.TimeZone[t][0];
        }
        mBuilder.setItems(strings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[which][1]);
                txtTimeZone.setText(strings[which]);
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = mBuilder.create();
        _AlertDialog.show();
    }

    /**
     * zh-CN offers only the third format, code 2. Other languages offer codes 0 and 1, where the
     * item index is the code.
     */
    public void txtDateTimeFormat_click() {
        if (AppBase.AppLanguage.equals("zh-CN")) {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(TempU06L100ConfigActivity.this);
            mBuilder.setTitle(R.string.l_040);
            final String[] items = new String[]{"YY/MM/DD HH:MM:SS"};
            mBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(items[0]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = mBuilder.create();
            _AlertDialog.show();
        } else {
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(TempU06L100ConfigActivity.this);
            mBuilder.setTitle(R.string.l_040);
            final String[] items = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS"};
            mBuilder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Config_DateTimeFormat = which;
                    txtDateTimeFormat.setText(items[which]);
                    _AlertDialog.dismiss();
                }
            });
            _AlertDialog = mBuilder.create();
            _AlertDialog.show();
        }
    }

    /**
     * The items show raw language codes, but the field shows a localized label. The first setText
     * is replaced at once by the second.
     */
    public void txtLanguage_click() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(TempU06L100ConfigActivity.this);
        mBuilder.setTitle(R.string.l_041);
        final String[] languageList = new String[]{"zh-CN", "en-US"};
        mBuilder.setItems(languageList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Config_Language = languageList[which];
                txtLanguage.setText(languageList[which]);
                if (languageList[which].equals("en-US")) {
                    txtLanguage.setText(getString(R.string.l_014));
                } else {
                    txtLanguage.setText(getString(R.string.l_013));
                }
                _AlertDialog.dismiss();
            }
        });
        _AlertDialog = mBuilder.create();
        _AlertDialog.show();
    }

    /**
     * Computes sps = 86400 / interval and shows 32000 / sps, with integer division at both steps.
     * Example: 60 s gives sps 1440 and 32000 / 1440 = 22; 10 s gives 8640 and 3; 64800 s gives 1
     * and 32000. An interval of zero shows dashes.
     */
    public void ShowLoggingCycle(long loggingInterval) {
        try {
            if (loggingInterval == 0) {
                int hour, minute, second;
                hour = spinnerLoggingInterval_H.getSelectedItemPosition();
                minute = spinnerLoggingInterval_M.getSelectedItemPosition();
                second = spinnerLoggingInterval_S.getSelectedItemPosition();
                loggingInterval = hour * 3600 + minute * 60 + second;
            }
            if (loggingInterval > 0) {
                // From the spinners the interval is at most 18:59:59 = 67199 s, so sps is at least
                // 1. A value over 86400 passed in makes sps 0, and the ArithmeticException is
                // caught and logged.
                long sps = 86400 / loggingInterval;
                int loggingCycle = (int) (32000 / sps);
                txtLoggingCycle.setText(loggingCycle + " " + getString(R.string.l_034));
            } else {
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }

    /**
     * Connection events from BleManager.connect. Success binds the device and starts the manager.
     * Failure or disconnect clears _BleDevice and both chain flags, so the next ReadConfig or
     * SaveConfig connects again.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(TempU06L100ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            // After a failure the BleManager instance is destroyed. The screen closes only if no
            // read ever completed, so a failed reconnect while saving keeps the edited form.
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            if (!IsReadCompleted) {
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);
            AppBase.CloseProgressDialog();
            // Only a success while _BleDevice is null binds the device and calls
            // InitConfigManager, which then runs Notify.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // Only a tip is shown; the screen stays open. Clearing _BleDevice lets the next
            // onConnectSuccess bind the device again.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Replies from ConfigManager, with the read and write chains sharing them. Read order:
     * GetDeviceInfo, GetDateTime, GetLogSetting, GetPDFSetting, GetAlarm. Write order:
     * SetDeviceName, SetDateTime, SetLogSetting, SetPDFSetting, SetAlarm, then SetPassword when
     * needed, then SetSaveChanged. Each failure ends its chain through OnReadConfig or
     * OnSaveConfig.
     */
    public IConfigCallback configCallback = new IConfigCallback() {

        @Override
        public void onNotify(boolean success) {
            LogUtil.i(TAG, "onNotify: status => " + success);
            // Enabled notifications lead to Unlock. On failure the running chain is ended, with
            // IsReading checked before IsWriting.
            if (success)
                Unlock();
            else {
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isOK);
            if (isOK) {
                // When passwordValid is false, the stored password is cleared and the user is asked
                // for one. The chain then resumes from the Unlock that InputPassword runs.
                if (!passwordValid) {
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();
                    InputPassword();//insert password to connect
                    return;
                }
                // An empty Config_Password takes the unlock password. A later save with a non-zero
                // level then writes the same key back instead of skipping SetPassword.
                if (StringUtil.IsNullOrEmpty(Config_Password)) {
                    Config_Password = Password;
                }
                // IsReading is checked first, so only one chain continues after unlock.
                if (IsReading) {
                    StartReadConfig();
                }
                else if (IsWriting) {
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
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            // Fills the name and the access-key label, records the lock level, then asks for the
            // date-time. Failure ends the read.
            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }
                if (lockLevel == 0) {
                    txtAccessKey.setText(R.string.l_031);
                } else {
                    txtAccessKey.setText(R.string.l_032);
                }
                Config_PasswordLevel = lockLevel;
                // The device-name field gets deviceName, replacing any text already typed.
                _ConfigManager.GetDateTime();
            }
            else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetDeviceName(boolean isSuccess) {
            if (isSuccess) {
                // The device clock is set from the app time zone and the phone's current epoch
                // milliseconds, with DST false and the chosen format. Config_TimeZone is not sent.
                int timeZone = AppBase.GetAppTimeZone();
                int dateTimeFormat = Config_DateTimeFormat;
                long curentDateTime = (new Date()).getTime();
                _ConfigManager.SetDateTime(timeZone, false, dateTimeFormat, curentDateTime);
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean isSuccess) {

        }

        @Override
        public void onSetDateTime(boolean isSuccess) {
            // Rebuilds the interval and delay from the spinners, the same way the checks did. When
            // the delay row is hidden (start mode 1) the delay sent is 0. The start time is always
            // built from the start spinners and sent with the mode.
            if (isSuccess) {
                try {
                    int hour, minute, second;
                    hour = spinnerLoggingInterval_H.getSelectedItemPosition();
                    minute = spinnerLoggingInterval_M.getSelectedItemPosition();
                    second = spinnerLoggingInterval_S.getSelectedItemPosition();
                    long loggingInterval = hour * 3600 + minute * 60 + second;
                    hour = spinnerStartDelay_H.getSelectedItemPosition();
                    minute = spinnerStartDelay_M.getSelectedItemPosition();
                    second = spinnerStartDelay_S.getSelectedItemPosition();
                    long startDelay = hour * 3600 + minute * 60 + second;
                    if (layoutStartDelay.getVisibility() != View.VISIBLE) {
                        startDelay = 0;
                    }
                    boolean repeatStart = switchRepeatStart.isChecked();
                    int temperatureUnit;
                    if (rbtnTemperatureUnit1.isChecked())
                        temperatureUnit = 1;
                    else
                        temperatureUnit = 0;
                    boolean stopButton = switchStopButton.isChecked();
                    int startMode = Config_StartMode;
                    Calendar mCalendar = Calendar.getInstance();
                    // As in SaveConfigFile, the month position is already 0-based and the year is
                    // position + 2018.
                    mCalendar.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018, spinnerStartTime_Month.getSelectedItemPosition(), spinnerStartTime_Day.getSelectedItemPosition() + 1, spinnerStartTime_H.getSelectedItemPosition(), spinnerStartTime_M.getSelectedItemPosition(), spinnerStartTime_S.getSelectedItemPosition());
                    long startTime = mCalendar.getTime().getTime();
                    // The overwrite and extTempType arguments of SetLogSetting are fixed to false
                    // and 0; the tabular-data switch is not read here.
                    int extTempType = 0;
                    boolean overwrite = false;
                    _ConfigManager.SetLogSetting(loggingInterval, startDelay, repeatStart, overwrite, temperatureUnit, stopButton, startMode, startTime, extTempType, 0);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (isOK) {
                // Config_TimeZone takes the device value even when no AppBase.TimeZone row
                // matches, and then the label keeps its old text. The format follows the app
                // language as in ShowConfigProfile, so a non-en-US app always shows code 2.
                Config_TimeZone = timeZone;
                for (int t = 0; t < AppBase.TimeZone.length; t++) {
                    if (Integer.parseInt(AppBase.TimeZone[t][1]) == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[t][0]);
                        break;
                    }
                }
                String[] dateTimeFormatList = new String[]{"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
                if (AppBase.AppLanguage.equals("en-US")) {
                    if (dateTimeFormat == 1) {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(dateTimeFormatList[1]);
                    } else {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(dateTimeFormatList[0]);
                    }
                } else {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(dateTimeFormatList[2]);
                }
                // Continues the read with the log settings; failure ends it.
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetLogSetting(boolean isSuccess) {
            if (isSuccess) {
                // Sends the app's current language, a fixed true for tabular data and the trimmed
                // description. Config_Language and the tabular switch are not sent.
                String language = AppBase.AppLanguage;
                String Description = etxtDescription.getText().toString().trim();
                boolean ShowTabularData = true;
                _ConfigManager.SetPDFSetting(language, ShowTabularData, Description);
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (isOK) {
                // Fills the form from the device; fullCoverage, logCycle and buzzerTime are not
                // shown. Setting the unit first makes the radio listener convert any alarms
                // already held, and onGetAlarm replaces that list later in the chain. Errors while
                // filling controls are logged, and the read still goes on to GetPDFSetting.
                try {
                    ///////////TemperatureUnit//////////////////
                    if (temperatureUnit == 1) {
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }
                    /////////LoggingInterval////////////////////////
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // The device interval is passed directly, so the cycle shown matches it even
                    // if the spinners cannot hold it.
                    ShowLoggingCycle(interval);
                    /////////StartDelay////////////////////////
                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);
                    //////////RepeatStart///////////////////////
                    if (repeatStart)
                        switchRepeatStart.setChecked(true);
                    else
                        switchRepeatStart.setChecked(false);
                    /////////StopButton//////////////////////
                    if (stopButton)
                        switchStopButton.setChecked(true);
                    else
                        switchStopButton.setChecked(false);
                    //////////startMode///////////////////////
                    String[] arrStartMode = new String[]{getString(R.string.l_011), getString(R.string.l_012)};
                    // startTime is epoch milliseconds read in local time, with the same position
                    // rules and clamping as ShowConfigProfile.
                    if (startMode == 1) {
                        Config_StartMode = 1;
                        txtStartMode.setText(arrStartMode[1]);
                        layoutStartTime.setVisibility(View.VISIBLE);
                        layoutStartDelay.setVisibility(View.GONE);
                        try {
                            Date dateTime = new Date();
                            dateTime.setTime(startTime);
                            Calendar mCalendar = Calendar.getInstance();
                            mCalendar.setTime(dateTime);
                            int year = mCalendar.get(Calendar.YEAR);
                            int month = mCalendar.get(Calendar.MONTH) + 1;
                            int day = mCalendar.get(Calendar.DATE);
                            int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
                            int minute = mCalendar.get(Calendar.MINUTE);
                            int second = mCalendar.get(Calendar.SECOND);
                            try {
                                if (year > 2018)
                                    spinnerStartTime_Year.setSelection(year - 2018);
                                else
                                    spinnerStartTime_Year.setSelection(0);
                                if (month > 0)
                                    spinnerStartTime_Month.setSelection(month - 1);
                                else
                                    spinnerStartTime_Month.setSelection(0);
                                if (day > 0)
                                    spinnerStartTime_Day.setSelection(day - 1);
                                else
                                    spinnerStartTime_Day.setSelection(0);
                                spinnerStartTime_H.setSelection(hour);
                                spinnerStartTime_M.setSelection(minute);
                                spinnerStartTime_S.setSelection(second);
                            } catch (Exception ex1) {
                            }
                        } catch (Exception ex) {
                        }
                    } else {
                        Config_StartMode = 0;
                        txtStartMode.setText(arrStartMode[0]);
                        layoutStartTime.setVisibility(View.GONE);
                        layoutStartDelay.setVisibility(View.VISIBLE);
                    }
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }
                _ConfigManager.GetPDFSetting();
            }
            else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetBroadcastSetting(boolean isSuccess) {

        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {

        }

        @Override
        public void onSetPDFSetting(boolean isSuccess) {
            // Writes TempAlarmList, which may be null, as the temperature alarms, with null for
            // the other two lists.
            if (isSuccess) {
                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            // An empty language keeps the current choice and an empty description keeps the
            // current text. The alarms are read next.
            if (isOK) {
                String[] languageList = new String[]{"zh-CN", "en-US"};
                if (!StringUtil.IsNullOrEmpty(language)) {
                    if (language.equals("en-US")) {
                        Config_Language = languageList[1];
                        txtLanguage.setText(getString(R.string.l_014));
                    } else {
                        Config_Language = languageList[0];
                        txtLanguage.setText(getString(R.string.l_013));
                    }
                }
                if (showData)
                    switchShowTabularData.setChecked(true);
                else
                    switchShowTabularData.setChecked(false);
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }
                _ConfigManager.GetAlarm();
            }
            else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetAlarm(boolean isSuccess) {
            // Three cases. Level 0 sends SetPassword with no key. A non-zero level with a key
            // sends both. A non-zero level with an empty key skips straight to SetSaveChanged; for
            // example, level 1 with an empty Config_Password goes directly to the last step.
            if (isSuccess) {
                if (Config_PasswordLevel == 0) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, null);
                } else if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                    _ConfigManager.SetPassword(Config_PasswordLevel, Config_Password);
                } else {
                    _ConfigManager.SetSaveChanged(false);
                }
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (isOK) {
                // Only the temperature list is used. It is kept only when some entry enables a
                // high or low limit, and OnReadConfig(true) then ends the read and sets
                // IsReadCompleted.
                boolean hasAlarmSetting = false;
                if (tempAlarmList != null) {
                    for (AlarmSetting alarmSetting : tempAlarmList) {
                        if (alarmSetting.getH_Enable() || alarmSetting.getL_Enable()) {
                            hasAlarmSetting = true;
                        }
                    }
                }
                if (hasAlarmSetting) {
                    TempU06L100ConfigActivity.this.TempAlarmList = tempAlarmList;
                    txtAlarms.setText(R.string.l_015);
                } else {
                    TempU06L100ConfigActivity.this.TempAlarmList = null;
                    txtAlarms.setText(R.string.l_016);
                }
                OnReadConfig(true);
            }
            else {
                OnReadConfig(false);
            }
        }

        @Override
        public void onSetPassword(boolean isSuccess) {
            if (isSuccess) {
                // With the key written, SetSaveChanged(false) is the last request of the write
                // chain.
                _ConfigManager.SetSaveChanged(false);
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetSaveChanged(boolean isSuccess) {
            if (isSuccess) {
                // IsWriting is copied before OnSaveConfig clears it, so the success dialog appears
                // only while a save was running. The device is dropped from AppBase, and the
                // callback waits 1000 ms before reporting. OK on the dialog closes the screen.
                boolean isSetPassword = IsWriting;
                try {
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
                OnSaveConfig(true, null);
                if (isSetPassword) {
                    _AlertDialog = new AlertDialog.Builder(TempU06L100ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setMessage(R.string.l_027)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }
            }
            else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onStartDfu(boolean isSuccess) {

        }
    };
}
