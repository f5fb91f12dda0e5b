/*
 * Reads a temperature logger's settings over Bluetooth LE into this screen, lets the user edit
 * them, and writes them back or saves them as a named local profile. Reading and writing are each
 * a chain of asynchronous ConfigManager requests. Each configCallback handler issues the next
 * request, and any failure ends the chain through OnReadConfig or OnSaveConfig. Both chains start
 * the same way: ReadConfig or SaveConfig connects, InitConfigManager enables notifications,
 * onNotify unlocks, and onUnlock then starts whichever chain IsReading or IsWriting marks as
 * pending. The Config_* fields hold choices that have no single widget, and several dialogs and
 * result screens share them.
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
import com.obvania.devices.u06L60.ConfigManager;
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

//U06L60 Configuration Page
public class TempU06L60ConfigActivity extends AppCompatActivity {
    private final String TAG = "TempU06L60ConfigActivity";

    /**
     * Upper-cased MAC from the launching intent; onCreate closes the page unless it matches the
     * colon-separated upper-case hex pattern.
     */
    public String InMac = null;
    public BleDevice _BleDevice = null;
    /**
     * Key sent by Unlock. It comes from the intent extras, else from the per-device cache, else
     * from the password dialog, and it is cleared when the device reports it invalid.
     */
    public String Password = "";
    public int Level = 0;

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

    //Set Alert Dialog
    private Dialog _AlertDialog = null;

    ////////////////////////////////////////////////////////////////////////////////////
    //BLE READ/WRITE
    ////////////////////////////////////////////////////////////////////////////////////
    public ConfigManager _ConfigManager = null;

    /**
     * Per-MAC cache, created in onCreate only for a valid MAC; it persists the password that
     * InputPassword collects and that onUnlock wipes.
     */
    public DeviceInfoCache _Cache = null;

    /**
     * These flags are shared with the callbacks: onNotify and onUnlock test IsReading before
     * IsWriting to decide which chain to continue or end, and OnReadConfig/OnSaveConfig only act
     * while their flag is set, so a second failure report for the same chain is ignored.
     */
    public boolean IsReading = false; //Is the read parameter
    public boolean IsWriting = false; //Whether to write parameters
    /**
     * Set only by a successful OnReadConfig; after that a connection failure leaves the page open
     * instead of closing it.
     */
    public boolean IsReadCompleted = false; //Is the read parameter complete

    /**
     * Temperature alarm thresholds in the unit currently selected on screen; null shows "Not set".
     * The unit radio listener converts the entries in place, and the list is sent as-is by
     * onSetPDFSetting's SetAlarm call.
     */
    public List<AlarmSetting> TempAlarmList = null;

    ////////////////////////////////////////////////////////////////////////////////////
    //BLE Setting
    ////////////////////////////////////////////////////////////////////////////////////
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            // The progress dialog opened here is closed by whichever of fail, success or
            // disconnect arrives next.
            AppBase.ShowProgressDialog(TempU06L60ConfigActivity.this, AppBase.GetString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // A failed connect clears the device and both operation flags, so the next ReadConfig
            // or SaveConfig passes its guard and connects afresh.
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsReading = false;
            IsWriting = false;
            // Tears down the BleManager singleton entirely, not just this connection.
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            // A failure before the first full read leaves no data on screen, so the page closes;
            // once IsReadCompleted is true the user keeps the loaded form.
            if (!IsReadCompleted) {
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            LogUtil.i(TAG, "onConnectSuccess: " + status);
            AppBase.CloseProgressDialog();
            // Only the first success is adopted; InitConfigManager then enables notifications,
            // whose onNotify result starts the unlock step.
            if(_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // Clearing _BleDevice lets a later Connect adopt a new device; the ConfigManager
            // object built earlier is kept, because InitConfigManager only creates one when the
            // field is null.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030)); //Bluetooth disconnection
        }
    };

    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onNotify(boolean isDevice) { //true: device ready (Bluetooth Notify success), false: device not ready
            LogUtil.i(TAG, "onNotify: status => " + isDevice);
            if (isDevice) {
                Unlock();
            } else {
                // Reading is checked first, so if both flags were set the read chain would be the
                // one ended.
                if (IsReading) {
                    OnReadConfig(false);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        // The unlock result drives both chains. On success with passwordValid, the password that
        // worked is kept in Config_Password (unless a key is already set there) and the pending
        // read or write starts. With passwordValid false, the cached password is wiped and the user
        // is prompted, and nothing resumes until the retry's own onUnlock. A failed unlock ends
        // whichever operation is flagged.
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
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            // First reply of the read chain; a non-empty device name replaces the text field, and
            // an empty one leaves it unchanged.
            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }

                //Set password status from the level the device reports
                int passwordLevel_b = lockLevel;
                // It seeds Config_PasswordLevel, which picks the password step when writing.
                if (passwordLevel_b == 0) {
                    txtAccessKey.setText(R.string.l_031); //No password
                } else {
                    txtAccessKey.setText(R.string.l_032); //Password
                }

                // Seeding the level from the device means that a write without a visit to the
                // access-key page re-sends the device's current lock level in onSetAlarm.
                Config_PasswordLevel = passwordLevel_b;
                //Continue to read the configuration
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false); //Read configuration failed
            }
        }

        @Override
        public void onSetDeviceName(boolean isSuccess) {
            // First reply of the write chain; the next step stamps the device clock with the
            // phone's current time in milliseconds, the app-wide time zone, no DST and the chosen
            // date format index.
            if (isSuccess) {
                //Set the device calibration time
                int timeZone = AppBase.GetAppTimeZone();
                int dateTimeFormat = Config_DateTimeFormat;
                long calibrationTime = new Date().getTime();
                // The time zone sent here comes from AppBase, not from Config_TimeZone, which only
                // profiles store.
                _ConfigManager.SetDateTime(timeZone, false, dateTimeFormat, calibrationTime);
            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }

        // Neither chain issues this request, so the handler is empty and a result here advances
        // nothing.
        @Override
        public void onSetDeviceID(boolean isSuccess) {
        }

        @Override
        public void onStartDfu(boolean isSuccess) {
        }

        @Override
        public void onSetDateTime(boolean isSuccess) {
            // Second write step: the whole log setting is gathered from the widgets, and any
            // exception while reading them fails the write instead of escaping the callback.
            if (isSuccess) {
                //Set product parameter Settings
                try {
                    //Logging Interval
                    long loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
                    //Start Delay
                    long StartDelay = 0;
                    // The delay is sent only in "Start Now" mode, when its row is visible; in
                    // specified-time mode the delay is 0 whatever the spinners show.
                    if (layoutStartDelay.getVisibility() == View.VISIBLE) {
                        StartDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60 + spinnerStartDelay_S.getSelectedItemPosition();
                    }
                    //Repeat Start
                    boolean repeatStart = switchRepeatStart.isChecked();
                    //Temperature Unit
                    boolean temperatureUnit_b = rbtnTemperatureUnit1.isChecked();
                    // Radio button 1 is Fahrenheit and maps to unit 1; Celsius maps to 0, matching
                    // the values onGetLogSetting interprets.
                    int temperatureUnit = 0;
                    if (temperatureUnit_b) {
                        temperatureUnit = 1;
                    }
                    //Stop Button
                    boolean stopButten = switchStopButton.isChecked();
                    //Start Mode
                    int startMode = Config_StartMode;
                    //Start Time
                    long startTime = 0;
                    // Year position is an offset from 2018, month position is the 0-based month
                    // that Calendar expects, and day position is day minus 1. For example,
                    // positions 3, 4, 9 with 10:20:30 give the 10th of the fifth month of 2021 at
                    // 10:20:30. Calendar.set leaves the millisecond field at the current clock's
                    // value.
                    Calendar startTime_Calendar = Calendar.getInstance();
                    startTime_Calendar.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018, spinnerStartTime_Month.getSelectedItemPosition(), spinnerStartTime_Day.getSelectedItemPosition() + 1, spinnerStartTime_H.getSelectedItemPosition(), spinnerStartTime_M.getSelectedItemPosition(), spinnerStartTime_S.getSelectedItemPosition());
                    startTime = startTime_Calendar.getTime().getTime();
                    //No setting: Photo Logging Interval
                    int PhotoLoggingInterval = 0;
                    //No setting: Calibration Time
                    long CalibrationTime = 0;
                    // The start time is computed and sent even in "Start Now" mode. The fourth
                    // argument is fixed at false, and the photo interval and calibration time are
                    // fixed at 0.
                    _ConfigManager.SetLogSetting(loggingInterval, StartDelay, repeatStart, false, temperatureUnit, stopButten, startMode, startTime, PhotoLoggingInterval, CalibrationTime);

                } catch (Exception ex) {
                    OnSaveConfig(false, null); //setting failed
                }
            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {
        }

        @Override
        public void onSetBroadcastSetting(boolean isSuccess) {
        }

        @Override
        public void onSetLogSetting(boolean isSuccess) {
            if (isSuccess) {
                // Third write step; the language sent is the app's language rather than
                // Config_Language, and the tabular-data flag is forced true because its row is
                // hidden in SetControl.
                String language = AppBase.AppLanguage;
                boolean showTabularData = true;
                String description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting(language, showTabularData, description);
            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (isOK) {
                // Second read step; the device's zone value is matched against column 1 of
                // AppBase.TimeZone, and the first matching row's label is shown; with no match the
                // label is left as it was.
                Config_TimeZone = timeZone;
                //Select the default time zone
                for (int i = 0; i < AppBase.TimeZone.length; i++) {
                    // Each AppBase.TimeZone row holds a display label in column 0 and the zone
                    // value as a decimal string in column 1.
                    if (Integer.parseInt(AppBase.TimeZone[i][1]) == timeZone) {
                        txtTimeZone.setText(AppBase.TimeZone[i][0]);
                        break;
                    }
                }

                String[] items = new String[]{
                        "MM/DD/YY HH:MM:SS",
                        "DD/MM/YY HH:MM:SS",
                        "YY/MM/DD HH:MM:SS"
                };

                // The device's format is honoured only under en-US (1 gives DD/MM/YY, anything
                // else MM/DD/YY); every other app language forces format 2, YY/MM/DD.
                // Config_DateTimeFormat holds the index into this array.
                if (AppBase.AppLanguage.equals("en-US")) {
                    //Choose the default date and time display format
                    if (dateTimeFormat == 1) {
                        Config_DateTimeFormat = 1;
                        txtDateTimeFormat.setText(items[1]);
                    } else {
                        Config_DateTimeFormat = 0;
                        txtDateTimeFormat.setText(items[0]);
                    }
                } else {
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(items[2]);
                }

                // Continue the read chain with the log settings.
                _ConfigManager.GetLogSetting();

            } else {
                OnReadConfig(false); //Read configuration failed
            }
        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            // Third read step; each widget is set from the device value, and since every spinner
            // position equals its number, GetTimeSpan's entries 1, 2 and 3 go straight into the
            // hour, minute and second spinners.
            if (isOK) {
                try {
                    //Temperature unit
                    if (temperatureUnit == 1) {
                        rbtnTemperatureUnit1.setChecked(true);
                    } else {
                        rbtnTemperatureUnit0.setChecked(true);
                    }

                    //Set TabControl Logging Interval value(the second time to start)
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // Passing the device interval directly avoids recomputing from spinners whose
                    // setSelection calls have not yet fired their listeners.
                    ShowLoggingCycle(interval);

                    //Set the TabControl Start Delay value (seconds before the start)
                    spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(delayTime)[1]);
                    // The delay seconds spinner holds only "00", so delays are edited in whole
                    // minutes.
                    spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(delayTime)[2]);
                    spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(delayTime)[3]);

                    //Repeat Start
                    if (repeatStart) {
                        switchRepeatStart.setChecked(true);
                    } else {
                        switchRepeatStart.setChecked(false);
                    }

                    //Stop Button
                    if (stopButton) {
                        switchStopButton.setChecked(true);
                    } else {
                        switchStopButton.setChecked(false);
                    }

                    //Start Mode
                    String[] items = new String[]{
                            getString(R.string.l_011),      //Start Now
                            getString(R.string.l_012)       //Specified time
                    };
                    // Mode 1 (specified time) shows the start-time row and hides the delay row;
                    // any other value is treated as mode 0 (Start Now). This visibility is what
                    // onSetDateTime later tests to decide whether to send the delay.
                    if (startMode == 1) { //Specified time
                        Config_StartMode = 1;
                        txtStartMode.setText(items[1]);
                        layoutStartTime.setVisibility(View.VISIBLE);
                        layoutStartDelay.setVisibility(View.GONE);

                        // The start time is a millisecond timestamp broken into local calendar
                        // fields; a failure here only leaves the start-time spinners as they were.
                        try {
                            //Set Start Time details
                            Date startTime_Date = new Date();
                            startTime_Date.setTime(startTime);
                            Calendar startTime_Calendar = Calendar.getInstance();
                            startTime_Calendar.setTime(startTime_Date);
                            int startTime_Y = startTime_Calendar.get(Calendar.YEAR);
                            int startTime_M = startTime_Calendar.get(Calendar.MONTH);
                            int startTime_Month = startTime_M + 1;
                            int startTime_Day = startTime_Calendar.get(Calendar.DAY_OF_MONTH);
                            int startTime_Hour = startTime_Calendar.get(Calendar.HOUR_OF_DAY);
                            int startTime_Minute = startTime_Calendar.get(Calendar.MINUTE);
                            int startTime_Second = startTime_Calendar.get(Calendar.SECOND);
                            //Year
                            if (startTime_Y > 2018) {
                                // The year list runs from 2018 to five years ahead, so the position is year - 2018;
                                // earlier years clamp to 2018.
                                spinnerStartTime_Year.setSelection(startTime_Y - 2018);
                            } else {
                                spinnerStartTime_Year.setSelection(0);
                            }
                            //Month
                            if (startTime_Month > 0) {
                                // The spinner position is Calendar's 0-based month, so the fifth
                                // month (MONTH 4) selects item "05".
                                spinnerStartTime_Month.setSelection(startTime_M);
                            } else {
                                spinnerStartTime_Month.setSelection(0);
                            }
                            //Day
                            if (startTime_Day > 0) {
                                // Day items start at "01", so day 17 is position 16.
                                spinnerStartTime_Day.setSelection(startTime_Day - 1);
                            } else {
                                spinnerStartTime_Day.setSelection(0);
                            }
                            spinnerStartTime_H.setSelection(startTime_Hour);
                            spinnerStartTime_M.setSelection(startTime_Minute);
                            spinnerStartTime_S.setSelection(startTime_Second);
                        } catch (Exception e) {
                        }
                    } else {
                        Config_StartMode = 0;
                        txtStartMode.setText(items[0]);
                        layoutStartTime.setVisibility(View.GONE);
                        layoutStartDelay.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    // A UI error is only logged; the read still continues to GetPDFSetting, so a
                    // partly filled form can still complete the read.
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }

                //Continue to read the configuration
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false); //Read configuration failed
            }
        }

        @Override
        public void onSetPDFSetting(boolean isSuccess) {
            // Fourth write step; only the temperature list is sent, and the other two alarm lists
            // are passed as null.
            if (isSuccess) {
                //Continue setting the alarm parameter
                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
            // Fourth read step; a non-empty language other than exactly "en-US" is mapped to
            // zh-CN, and an empty one keeps the previous Config_Language.
            if (isOK) {
                String[] items = new String[]{
                        "zh-CN",
                        "en-US"
                };
                if (!StringUtil.IsNullOrEmpty(language)) {
                    if (language.equals("en-US")) {
                        Config_Language = items[1];
                        txtLanguage.setText(getString(R.string.l_014));
                    } else {
                        Config_Language = items[0];
                        txtLanguage.setText(getString(R.string.l_013));
                    }
                }

                // This switch sits in a row that SetControl hides, but its state is still copied
                // into saved profiles.
                if (showData) {
                    switchShowTabularData.setChecked(true);
                } else {
                    switchShowTabularData.setChecked(false);
                }

                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }

                //Continue to read the configuration
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false); //Read configuration failed
            }
        }


        @Override
        public void onSetAlarm(boolean isSuccess) {
            // Fifth write step, run only after the alarms are stored: lock level 0 clears the
            // password, a non-zero level is written with Config_Password when one is known, and
            // otherwise the password step is skipped. All three paths end in onSetSaveChanged.
            if (isSuccess) {
                //U06L60: Configure parameters after setting the high and low setpoint parameters successfully
                //Modify the password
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
                OnSaveConfig(false, null); //setting failed
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            // Last read step. Only the first (temperature) list is used, and it is kept only if at
            // least one entry has its high or low alarm enabled. For example, two entries with
            // neither flag set leave TempAlarmList null and show "Not set".
            if (isOK) {
                //Read the alarm parameter settings
                int enableAlarmCount = 0;
                if (tempAlarmList != null) {
                    for (AlarmSetting item : tempAlarmList) {
                        if (item.getH_Enable() || item.getL_Enable()) {
                            enableAlarmCount++;
                        }
                    }
                }

                if (enableAlarmCount > 0) {
                    TempAlarmList = tempAlarmList;
                    txtAlarms.setText(R.string.l_015); //Set
                } else {
                    TempAlarmList = null;
                    txtAlarms.setText(R.string.l_016); //Not set
                }

                // Marks the read complete and closes the progress dialog.
                OnReadConfig(true);

            } else {
                OnReadConfig(false); //Read configuration failed
            }
        }

        @Override
        public void onSetPassword(boolean isSuccess) {
            // The password step succeeded, so the device is asked to commit the changes.
            if (isSuccess) {
                //Modify the password successfully, save the configuration
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }

        @Override
        public void onSetSaveChanged(boolean isSuccess) {
            // Final write step: the device is released from AppBase's list and the callback thread
            // pauses one second before the write is reported as finished.
            if (isSuccess) {
                //Save the configuration after successful setting
                boolean isOldWriting = IsWriting;
                try {
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                // OnSaveConfig clears IsWriting, which is why the flag was copied to isOldWriting
                // first; the success dialog shows only if a write was in progress, and its button
                // closes the page.
                OnSaveConfig(true, null); //setting successful

                if (isOldWriting) {
                    _AlertDialog = new AlertDialog.Builder(TempU06L60ConfigActivity.this)
                            .setTitle(R.string.l_023)
                            .setMessage(R.string.l_027) //Configuration setting succeeded
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            }).show();
                }

            } else {
                OnSaveConfig(false, null); //setting failed
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////
    //Complete parameter setting
    ////////////////////////////////////////////////////////////////////////////////////
    public String Config_Password = "";
    /**
     * Lock level and key written to the device in onSetAlarm and stored in profiles; level 0 means
     * no password. They are set from onDeviceInfo, from onUnlock when empty, and from the
     * access-key page result.
     */
    public int Config_PasswordLevel = 0;

    /**
     * 0 = Start Now, 1 = specified time; the same index is used by the start-mode dialog, the
     * device value and profiles.
     */
    private int Config_StartMode = 0;
    /**
     * Zone value from column 1 of AppBase.TimeZone; saved into profiles only.
     */
    private int Config_TimeZone = 0;
    /**
     * 0 = MM/DD/YY, 1 = DD/MM/YY, 2 = YY/MM/DD, the index into the format arrays used by the read
     * handler, the profile loader and the format dialog.
     */
    private int Config_DateTimeFormat = 0;
    /**
     * Language code saved into profiles, either "zh-CN" or "en-US".
     */
    private String Config_Language = "en-US";

    // ============== 0.Activity Setting ===================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Binds every view, registers the click handlers, reads the launch extras, then builds the
        // spinners and starts the read chain; a bad MAC closes the page instead.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_tempu06l60_config);

        btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from calling finish twice.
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

        spinnerLoggingInterval_H = this.findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = this.findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = this.findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = this.findViewById(R.id.txtLoggingCycle);
        layoutStartDelay = this.findViewById(R.id.layoutStartDelay);
        spinnerStartDelay_H = this.findViewById(R.id.spinnerStartDelay_H);
        spinnerStartDelay_M = this.findViewById(R.id.spinnerStartDelay_M);
        spinnerStartDelay_S = this.findViewById(R.id.spinnerStartDelay_S);
        txtStartMode = this.findViewById(R.id.txtStartMode);
        layoutStartTime = this.findViewById(R.id.layoutStartTime);
        spinnerStartTime_Year = this.findViewById(R.id.spinnerStartTime_Year);
        spinnerStartTime_Month = this.findViewById(R.id.spinnerStartTime_Month);
        spinnerStartTime_Day = this.findViewById(R.id.spinnerStartTime_Day);
        spinnerStartTime_H = this.findViewById(R.id.spinnerStartTime_H);
        spinnerStartTime_M = this.findViewById(R.id.spinnerStartTime_M);
        spinnerStartTime_S = this.findViewById(R.id.spinnerStartTime_S);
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
        btnSave = this.findViewById(R.id.btnSave);

        //register event
        //Start Mode
        txtStartMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtStartMode_click();
            }
        });

        //Select the configuration profile
        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row is disabled while the picker opens and re-enabled after 2 seconds, so a
                // quick double tap cannot launch two pickers; the other launch buttons below use
                // the same pattern.
                linearLayoutConfigurationProfile.setEnabled(false);
                Intent intent = new Intent(TempU06L60ConfigActivity.this, ConfigActivity.class);
                Bundle bundle = new Bundle();
                // The "isResult" flag is sent to ConfigActivity; the chosen profile name comes
                // back through request code 1.
                bundle.putString("isResult", "1"); //Call for result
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

        //Configuring devices with access keys
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(TempU06L60ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                // The current key and level are passed as strings, and the edited pair returns
                // through request code 2.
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

        //Temperature Unit Switch C-F
        rbtnTemperatureUnit.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                //Switch the value of the temperature unit
                try {
                    // Switching unit converts every stored threshold in place and rounds it to one
                    // decimal, so the list always matches the unit shown. Thresholds at or below
                    // -1000 are not converted.
                    if (TempAlarmList != null) {
                        //Check: F
                        if (rbtnTemperatureUnit1.isChecked()) {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting item = TempAlarmList.get(i);
                                if (item != null) {
                                    // Celsius to Fahrenheit: 25.0 becomes 25 × 1.8 + 32 = 77.0.
                                    if (item.L > -1000) {
                                        item.L = Double.parseDouble(StringUtil.ToOneDecimal(item.getL() * 1.8 + 32));
                                    }
                                    if (item.H > -1000) {
                                        item.H = Double.parseDouble(StringUtil.ToOneDecimal(item.getH() * 1.8 + 32));
                                    }
                                }
                            }
                        }
                        //Check: C
                        else {
                            for (int i = 0; i < TempAlarmList.size(); i++) {
                                AlarmSetting item = TempAlarmList.get(i);
                                if (item != null) {
                                    if (item.L > -1000) {
                                        // Fahrenheit to Celsius: 77.0 becomes (77 − 32) / 1.8 =
                                        // 25.0.
                                        item.L = Double.parseDouble(StringUtil.ToOneDecimal((item.getL() - 32) / 1.8));
                                    }
                                    if (item.H > -1000) {
                                        item.H = Double.parseDouble(StringUtil.ToOneDecimal((item.getH() - 32) / 1.8));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });

        //Alarms Setting
        txtAlarms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alarm page gets the current unit (0 = C, 1 = F) and the list as JSON, or an
                // empty string when no alarms are set; its result comes back through request code
                // 3.
                txtAlarms.setEnabled(false);
                boolean temperatureUnit_b = rbtnTemperatureUnit1.isChecked();
                int temperatureUnit = 0;
                if (temperatureUnit_b) {
                    temperatureUnit = 1;
                }
                Intent intent = new Intent(TempU06L60ConfigActivity.this, TempU06L60ConfigAlarmActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TemperatureUnit", "" + temperatureUnit);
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

        //Time Zone
        txtTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtTimeZone_click();
            }
        });

        //Date and Time format
        txtDateTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });
        // Both the format value and its setting label open the same chooser.
        txtDateTimeFormatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });

        //Language
        txtLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLanguage_click();
            }
        });

        //Add parameter profile
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for a profile name, then SaveConfigFile stores the current form under it.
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

        //Configuration Settings
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts the write chain; SaveConfig validates the form first and ignores taps
                // while a write is running.
                SaveConfig();
            }
        });

        //Read Mac and Device ID parameters from activity passes over
        try {
            // Extras are read in order inside one try, so a missing extra stops the later ones
            // from being read; a missing Mac leaves InMac null, and the check below then closes
            // the page.
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.TempU06L60));
            // The password is upper-cased like the MAC; if it ends up empty, the cached password
            // is used instead.
            Password = getIntent().getExtras().getString("Password").toUpperCase();
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        } catch (Exception ex) {
        }

        // Only a full six-pair upper-case hex MAC such as "AA:BB:CC:00:11:22" is accepted;
        // lower-case input passes because it was upper-cased above.
        if (!StringUtil.IsNullOrEmpty(InMac) && InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            //Get device information from the cache
            try {
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();

                // The intent password takes priority; the cached one is only a fallback.
                if (StringUtil.IsNullOrEmpty(Password)) {
                    Password = _Cache.getPassword();
                }
            } catch (Exception ex) {
            }

            //Initialize control
            SetControl();
            //Load data from a device
            ReadConfig();
        } else {
            // Without a usable MAC nothing can be read, so the page closes right after the tip.
            AppBase.ShowTips(getString(R.string.l_010)); //MAC address is invalid

            finish();
        }
    }

    // ============= 1.Initialize control ================================================

    //Initialize control
    public void SetControl() {
        // The spinner ranges bound the values that can be picked: interval up to 18:59:59; delay
        // hours 0..4, minutes 0..59 and seconds 00 only; start years 2018 to five years ahead.
        try {
            //Initialize Logging Interval
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 18);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            //Initialize Start Delay
            SetTimeSpanSpinner(spinnerStartDelay_H, 4);
            SetTimeSpanSpinner(spinnerStartDelay_M, 59);
            SetTimeSpanSpinner(spinnerStartDelay_S, 0);

            //Initialize Start Time
            SetTimeSpanSpinnerYear(spinnerStartTime_Year, 2018, Calendar.getInstance().get(Calendar.YEAR) + 5);
            SetTimeSpanSpinnerMonth(spinnerStartTime_Month);
            SetTimeSpanSpinnerDay(spinnerStartTime_Day);
            SetTimeSpanSpinner(spinnerStartTime_H, 23);
            SetTimeSpanSpinner(spinnerStartTime_M, 59);
            SetTimeSpanSpinner(spinnerStartTime_S, 59);

            // The form starts in "Start Now" layout until a read or a profile says otherwise.
            layoutStartTime.setVisibility(View.GONE);
            layoutStartDelay.setVisibility(View.VISIBLE);

            //Register time change listeners
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Zero tells ShowLoggingCycle to recompute from the three spinners, so a
                    // change to any one of them refreshes the cycle text.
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

            // These rows are hidden; the device write sends fixed or app-wide values for them,
            // while profiles still store their fields.
            layoutTimeZone.setVisibility(View.GONE);
            layoutLanguage.setVisibility(View.GONE);
            layoutShowTabularData.setVisibility(View.GONE);

        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    //Show Config Profile
    public void ShowConfigProfile(String configName) {
        //Show Config Profile
        try {
            // Fills the form from a saved profile using the same mappings as the read callbacks,
            // without touching the device. A missing profile returns silently, and any exception
            // shows the "incorrect profile" tip.
            ConfigProfileCache _ConfigProfileCache = new ConfigProfileCache(configName);
            _ConfigProfileCache.GetCache();

            Config _Config = _ConfigProfileCache.getConfig();
            // A null config leaves the form unchanged.
            if (_Config == null) {
                return;
            }

            //Temperature unit: Unit Switch C-F
            if (_Config.TemperatureUnitTypeID == TemperatureUnitType.F) {
                rbtnTemperatureUnit1.setChecked(true);
            } else {
                rbtnTemperatureUnit0.setChecked(true);
            }

            //Set TabControl Logging Interval value
            spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(_Config.LoggingInterval)[1]);
            spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(_Config.LoggingInterval)[2]);
            spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(_Config.LoggingInterval)[3]);
            // The profile's interval is passed directly so the cycle text does not depend on
            // spinner listeners having fired.
            ShowLoggingCycle(_Config.LoggingInterval);

            //Set the TabControl Start Delay value (seconds before the start)
            spinnerStartDelay_H.setSelection(DateUtil.GetTimeSpan(_Config.StartDelay)[1]);
            spinnerStartDelay_M.setSelection(DateUtil.GetTimeSpan(_Config.StartDelay)[2]);
            spinnerStartDelay_S.setSelection(DateUtil.GetTimeSpan(_Config.StartDelay)[3]);

            //Repeat Start
            if (_Config.RepeatStart) {
                switchRepeatStart.setChecked(true);
            } else {
                switchRepeatStart.setChecked(false);
            }

            //Stop Button
            if (_Config.StopButton) {
                switchStopButton.setChecked(true);
            } else {
                switchStopButton.setChecked(false);
            }


            //Start Mode
            try {
                String[] items = new String[]{
                        getString(R.string.l_011),      //Start Now
                        getString(R.string.l_012)       //Specified time
                };
                // Same start-mode mapping as onGetLogSetting: 1 shows the start-time row, anything
                // else shows the delay row.
                if (_Config.StartMode == 1) {
                    Config_StartMode = 1;
                    txtStartMode.setText(items[1]);
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutStartDelay.setVisibility(View.GONE);

                    try {
                        //Set Start Time details
                        Date startTime_Date = new Date();
                        startTime_Date.setTime(_Config.StartTime);
                        Calendar startTime_Calendar = Calendar.getInstance();
                        startTime_Calendar.setTime(startTime_Date);
                        int startTime_Y = startTime_Calendar.get(Calendar.YEAR);
                        int startTime_M = startTime_Calendar.get(Calendar.MONTH);
                        int startTime_Month = startTime_M + 1;
                        int startTime_Day = startTime_Calendar.get(Calendar.DAY_OF_MONTH);
                        int startTime_Hour = startTime_Calendar.get(Calendar.HOUR_OF_DAY);
                        int startTime_Minute = startTime_Calendar.get(Calendar.MINUTE);
                        int startTime_Second = startTime_Calendar.get(Calendar.SECOND);
                        //Year
                        if (startTime_Y > 2018) {
                            spinnerStartTime_Year.setSelection(startTime_Y - 2018);
                        } else {
                            spinnerStartTime_Year.setSelection(0);
                        }
                        //Month
                        if (startTime_Month > 0) {
                            spinnerStartTime_Month.setSelection(startTime_M);
                        } else {
                            spinnerStartTime_Month.setSelection(0);
                        }
                        //Day
                        if (startTime_Day > 0) {
                            spinnerStartTime_Day.setSelection(startTime_Day - 1);
                        } else {
                            spinnerStartTime_Day.setSelection(0);
                        }
                        spinnerStartTime_H.setSelection(startTime_Hour);
                        spinnerStartTime_M.setSelection(startTime_Minute);
                        spinnerStartTime_S.setSelection(startTime_Second);
                    } catch (Exception e) {
                    }
                } else {
                    Config_StartMode = 0;
                    txtStartMode.setText(items[0]);
                    layoutStartTime.setVisibility(View.GONE);
                    layoutStartDelay.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // A start-mode error returns early, so the time zone, format, PDF and alarm fields
                // are left as they were.
                AppBase.ShowTips(getString(R.string.l_017)); //Incorrect configuration profile
                return;
            }

            //Set Time Zone
            Config_TimeZone = _Config.TimeZone;
            // The zone label is looked up by value in column 1; with no match, the label keeps its
            // old text while Config_TimeZone still takes the profile value.
            for (int i = 0; i < AppBase.TimeZone.length; i++) {
                if (Integer.parseInt(AppBase.TimeZone[i][1]) == _Config.TimeZone) {
                    txtTimeZone.setText(AppBase.TimeZone[i][0]);
                    break;
                }
            }

            //Date and Time Format
            String[] items = new String[]{
                    "MM/DD/YY HH:MM:SS",
                    "DD/MM/YY HH:MM:SS",
                    "YY/MM/DD HH:MM:SS"
            };

            // As with the device read, only en-US keeps the profile's format choice between 0 and
            // 1; other app languages force format 2.
            if (AppBase.AppLanguage.equals("en-US")) {
                //Choose the default date and time display format
                if (_Config.DateTimeFormat == 1) {
                    Config_DateTimeFormat = 1;
                    txtDateTimeFormat.setText(items[1]);
                } else {
                    Config_DateTimeFormat = 0;
                    txtDateTimeFormat.setText(items[0]);
                }
            } else {
                Config_DateTimeFormat = 2;
                txtDateTimeFormat.setText(items[2]);
            }

            //PDF Setting
            String[] items_PDF = new String[]{
                    "zh-CN",
                    "en-US"
            };
            if (!StringUtil.IsNullOrEmpty(_Config.Language)) {
                if (_Config.Language.equals("en-US")) {
                    Config_Language = items_PDF[1];
                    txtLanguage.setText(getString(R.string.l_014));
                } else {
                    Config_Language = items_PDF[0];
                    txtLanguage.setText(getString(R.string.l_013));
                }
            }

            if (_Config.ShowTabularData) {
                switchShowTabularData.setChecked(true);
            } else {
                switchShowTabularData.setChecked(false);
            }
            if (!StringUtil.IsNullOrEmpty(_Config.Description)) {
                etxtDescription.setText(_Config.Description);
            }

            //Set the alarm parameters
            //Read the alarm parameter settings
            int enableAlarmCount = 0;
            // A profile list with no enabled high or low alarm is treated as no alarms and clears
            // TempAlarmList.
            if (_Config.TempAlarmList != null) {
                for (AlarmSetting item : _Config.TempAlarmList) {
                    if (item.getH_Enable() || item.getL_Enable()) {
                        enableAlarmCount++;
                    }
                }
            }

            if (enableAlarmCount > 0) {
                TempAlarmList = _Config.TempAlarmList;
                txtAlarms.setText(R.string.l_015); //Set
            } else {
                TempAlarmList = null;
                txtAlarms.setText(R.string.l_016); //Not set
            }

        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_017)); //Incorrect configuration profile
        }
    }

    //Set the Spinner time
    public void SetTimeSpanSpinner(Spinner spSpinner, int count) {
        // Builds count + 1 two-digit items from "00" to the given count, so each position equals
        // its number. For example, count 59 gives "00".."59", and count 0 gives just "00".
        String[] items = new String[count + 1];
        for (int i = 0; i <= count; i++) {
            items[i] = StringUtil.PadLeft(i + "", 2);
        }

        // Every spinner on this page uses the same item and dropdown layouts.
        ArrayAdapter<String> aaForSpinner = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, items);
        aaForSpinner.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spSpinner.setAdapter(aaForSpinner);
    }

    //Set the Spinner-year
    public void SetTimeSpanSpinnerYear(Spinner spSpinner, int start, int end) {
        // The list runs from start to end inclusive, with position 0 = start.
        int count = end - start + 1;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            // Items are padded to 4 digits, and position 0 is the start year; the page relies on
            // that start being 2018.
            items[i] = StringUtil.PadLeft((start + i) + "", 4);
        }

        ArrayAdapter<String> aaForSpinner = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, items);
        aaForSpinner.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spSpinner.setAdapter(aaForSpinner);
    }

    //Set the Spinner-Month
    public void SetTimeSpanSpinnerMonth(Spinner spSpinner) {
        // Twelve items "01".."12"; position i is Calendar month i.
        int count = 12;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }

        ArrayAdapter<String> aaForSpinner = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, items);
        aaForSpinner.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spSpinner.setAdapter(aaForSpinner);
    }

    //Set the Spinner-Day
    public void SetTimeSpanSpinnerDay(Spinner spSpinner) {
        // Always 31 days whatever the month; impossible dates such as the 31st of a 30-day month
        // are caught by CheckConfigurationParameters and SaveConfigFile.
        int count = 31;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }

        ArrayAdapter<String> aaForSpinner = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, items);
        aaForSpinner.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spSpinner.setAdapter(aaForSpinner);
    }

    // ============== 2.Load data from U06L60 Configuration ==============================

    //Input Password
    public void InputPassword() {
        // Shown when the device rejects the password. The dialog cannot be dismissed by back or an
        // outside tap: OK retries the unlock and Cancel closes the page.
        final EditText txtPassword = new EditText(this);
        // A numeric password field limited to 6 characters by the length filter.
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filter = new InputFilter[]{new InputFilter.LengthFilter(6)};
        txtPassword.setFilters(filter);
        // The field is prefilled with the current password; after a rejection onUnlock has already
        // emptied it.
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Password = txtPassword.getText().toString();
                            // The new password is cached before the retry, so a later visit to
                            // this device starts with it even if the retry fails.
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception ex) {
                        }

                        // The retry goes back through onUnlock, which either resumes the pending
                        // chain or shows this dialog again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Unlock again with the new password
                                Unlock();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Giving up on the password leaves nothing readable or writable, so the
                        // page closes.
                        finish();
                    }
                })
                .setCancelable(false).show();
    }

    //Check whether the device is connected
    public void Connect() {
        // Reuses a device already known to AppBase, otherwise starts a connection whose success
        // callback runs InitConfigManager.
        BleDevice bleDevice = AppBase.GetBleDevice(InMac);
        if (bleDevice == null) {
            _BleDevice = null;
            // _BleDevice is cleared first so that onConnectSuccess adopts the new device.
            BleManager.getInstance().connect(InMac, bleGattCallback);
        }else {
            // When the device is already held, nothing is re-initialised here.
            if(_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }
    }

    //Initialize the ConfigManager object
    public void InitConfigManager() {
        // The manager is created and bound to _BleDevice only once per page; each call re-enables
        // notifications, whose result arrives in onNotify.
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            //Enable Notify
            _ConfigManager.Notify();
        } catch (Exception ex) {
            // Without a working manager neither chain can run, so the page closes.
            AppBase.ShowTips(getString(R.string.l_020)); //Unable to connect to Bluetooth device
            finish();
        }
    }

    //Read U06L60 configuration parameters
    public void ReadConfig() {
        // The guard stops overlapping reads; the flag stays set through the connect, notify and
        // unlock steps so that onUnlock knows to start the read.
        if (IsReading) {
            return;
        }
        IsReading = true;
        if (_ConfigManager == null) {
            //Determine if it is already connected
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected()) {
                //Determine if it is already connected
                Connect();
            } else {
                // An already connected manager skips the notify and unlock steps and goes straight
                // to GetDeviceInfo.
                StartReadConfig();            }
        }
    }

    /**
     * Opens the progress dialog that OnReadConfig closes, then sends the first read request; its
     * reply arrives in onDeviceInfo.
     */
    private void StartReadConfig(){
        try {
            AppBase.ShowProgressDialog(TempU06L60ConfigActivity.this, getString(R.string.l_021)); //Loading configuration and parameters, please wait

            //Read device information
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            // A synchronous failure ends the read the same way as a failed callback.
            OnReadConfig(false);
        }
    }

    //Unlocking device
    public void Unlock() {
        // Before the manager exists there is nothing to unlock, so the call is silently ignored.
        if (_ConfigManager == null) {
            return;
        }
        try {
            // The result comes back through onUnlock.
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    //Process end read configuration
    public void OnReadConfig(boolean isCompletion) {
        // The guard makes this idempotent: only the first report after a read starts takes effect,
        // and later ones return at once.
        if (!IsReading) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (!isCompletion) {
            // On failure the device is released from AppBase, and the dialog's only button closes
            // the page.
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(TempU06L60ConfigActivity.this)
                    .setTitle(R.string.l_023) //Reminder
                    .setMessage(R.string.l_024) //Loading the parameters failed, quit the configuration
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
        } else {
            // Keeps the page open on later connection failures, as checked in onConnectFail.
            IsReadCompleted = true;
        }
    }


    // ============= 3.Configuration U06L60 ==============================================

    //Check the configuration parameters
    private boolean CheckConfigurationParameters() {
        // Validates the form before any write starts. Each failure shows a dialog and returns
        // false, and an exception while reading the widgets also returns false.
        try {
            String deviceName = etxtDeviceName.getText().toString().trim();
            if (!StringUtil.IsNullOrEmpty(deviceName)) {
                // The name limit counts UTF-8 bytes, not characters, so 5 three-byte characters
                // (15 bytes) pass but 6 do not.
                if (deviceName.getBytes("UTF-8").length > 15) {
                    AppBase.ShowDialog(TempU06L60ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 15));
                    return false;
                }
            }

            //Logging Interval
            long LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            // Accepted range is 10 to 64800 seconds (00:00:10 to 18:00:00). The hour spinner
            // reaches 18, so for example 18:00:01 (64801 s) or 00:00:09 is rejected.
            if (LoggingInterval < 10 || LoggingInterval > 64800) {
                AppBase.ShowDialog(TempU06L60ConfigActivity.this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274),
                        AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(64800)));
                return false;
            }

            //Start Delay (seconds to start)
            long StartDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60 + spinnerStartDelay_S.getSelectedItemPosition();
            // The delay must not exceed 15240 seconds (4:14:00); for example 4:15:00 (15300 s) is
            // rejected even though the spinners allow up to 4:59:00.
            if (StartDelay < 0 || StartDelay > 15240) {
                AppBase.ShowDialog(TempU06L60ConfigActivity.this, AppBase.GetString(R.string.l_134) + String.format(AppBase.GetString(R.string.l_274),
                        AppBase.GetTimeSpanString(0) + "-" + AppBase.GetTimeSpanString(15240)));
                return false;
            }

            //Start Time
            int startTime_Y = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int startTime_Month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int startTime_Day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            // The start date is checked even in "Start Now" mode; for example, day 31 in a 30-day
            // month fails.
            int maxDay = DateUtil.GetMaxDayByYearMonth(startTime_Y, startTime_Month);
            if (maxDay < startTime_Day) {
                String msg = getString(R.string.l_281); //Start date is incorrect
                AppBase.ShowDialog(TempU06L60ConfigActivity.this, msg);
                return false;
            }

            //Description
            String description = etxtDescription.getText().toString();
            if (!StringUtil.IsNullOrEmpty(description)) {
                int maxLength;
                // Under zh-CN the description is limited to 55 characters, and under any other
                // language to 110.
                if (AppBase.AppLanguage.equals("zh-CN")) {
                    maxLength = 55;
                } else {
                    maxLength = 110;
                }

                if (!StringUtil.IsNullOrEmpty(description) && description.length() > maxLength) {
                    AppBase.ShowDialog(TempU06L60ConfigActivity.this, String.format(AppBase.GetString(R.string.l_246), maxLength));
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    //Save the configuration
    public void SaveConfig() {
        // Ignored while a write runs; validation happens before the flag is set, so an invalid
        // form leaves IsWriting false.
        if (IsWriting) {
            return;
        }

        if (!CheckConfigurationParameters()) {
            return;
        }

        // The flag is set before connecting so that onNotify and onUnlock continue the write
        // chain.
        IsWriting = true;
        if (_ConfigManager == null) {
            //Determine if it is already connected
            Connect();
        } else {
            if (!_ConfigManager.IsCnnected()) {
                //Determine if it is already connected
                Connect();
            } else {
                // When already connected, the write starts at once without a new unlock.
                StartSaveConfig();
            }
        }
    }

    /**
     * Opens the progress dialog and sends the first write request, the trimmed device name; its
     * reply arrives in onSetDeviceName.
     */
    private void StartSaveConfig(){
        try {
            AppBase.ShowProgressDialog(TempU06L60ConfigActivity.this, getString(R.string.l_021)); //Loading configuration and parameters, please wait

            //Set the device name
            String deviceName = etxtDeviceName.getText().toString().trim();
            // An empty name is sent as-is; only the byte length was checked.
            _ConfigManager.SetDeviceName(deviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    //Process end write configurations
    public void OnSaveConfig(boolean isSuccess, String errMsg) {
        // Only the first report after a write starts takes effect; success just closes the
        // progress dialog, because onSetSaveChanged shows the success dialog itself.
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();
            if (!isSuccess) {
                AppBase.RemoveBleDevice(_BleDevice);
                // The failure dialog appends errMsg when it is given; every call in this class
                // passes null.
                _AlertDialog = new AlertDialog.Builder(TempU06L60ConfigActivity.this)
                        .setTitle(R.string.l_023) //Reminder
                        .setMessage(getString(R.string.l_026) + (errMsg == null ? "" : errMsg)) //Configuration failed
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        }
    }

    //Input the Profile Name
    public void InputConfigFileName() {
        // Only the name is collected here; the profile is built from the form at the moment OK is
        // pressed.
        final EditText txtFileName = new EditText(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.l_247) //Please enter a profile name
                .setView(txtFileName)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String fileName = txtFileName.getText().toString();
                            // SaveConfigFile is posted to the UI thread because it reads widgets
                            // and shows dialogs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    //Save the Config Profile
                                    SaveConfigFile(fileName);
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the name dialog closes only the dialog; the page stays open.
                dialog.dismiss();
            }
        })
                .show();
    }

    //Save the Config Profile file
    public void SaveConfigFile(final String fileName) {
        // Builds a Config from the current form and stores it under the given name. The start date
        // must be valid, otherwise only a tip is shown and nothing is saved.
        try {
            //Check Start Time
            int startTime_Y = spinnerStartTime_Year.getSelectedItemPosition() + 2018;
            int startTime_Month = spinnerStartTime_Month.getSelectedItemPosition() + 1;
            int startTime_Day = spinnerStartTime_Day.getSelectedItemPosition() + 1;
            int maxDay = DateUtil.GetMaxDayByYearMonth(startTime_Y, startTime_Month);
            if (maxDay < startTime_Day) {
                String msg = getString(R.string.l_281); //Start date is incorrect
                AppBase.ShowTips(msg);
                return;
            }

            //Set the profile
            Config _Config = new Config();

            //Temperature Unit
            boolean temperatureUnit_b = rbtnTemperatureUnit1.isChecked();
            if (temperatureUnit_b) {
                _Config.TemperatureUnitTypeID = TemperatureUnitType.F;
            } else {
                _Config.TemperatureUnitTypeID = TemperatureUnitType.C;
            }

            //Logging Interval
            long LoggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            // Stored as H × 3600 + M × 60 + S seconds, so 00:01:30 becomes 90.
            _Config.LoggingInterval = LoggingInterval;

            //Start Delay
            long StartDelay = spinnerStartDelay_H.getSelectedItemPosition() * 3600 + spinnerStartDelay_M.getSelectedItemPosition() * 60 + spinnerStartDelay_S.getSelectedItemPosition();
            _Config.StartDelay = StartDelay;

            //Start Mode
            int startMode = Config_StartMode;
            //Start Time
            long startTime = 0;
            Calendar startTime_Calendar = Calendar.getInstance();
            startTime_Calendar.set(spinnerStartTime_Year.getSelectedItemPosition() + 2018, spinnerStartTime_Month.getSelectedItemPosition(), spinnerStartTime_Day.getSelectedItemPosition() + 1, spinnerStartTime_H.getSelectedItemPosition(), spinnerStartTime_M.getSelectedItemPosition(), spinnerStartTime_S.getSelectedItemPosition());
            startTime = startTime_Calendar.getTime().getTime();
            _Config.StartMode = startMode;
            // The start time is kept only in specified-time mode; "Start Now" profiles store 0.
            if (startMode == 1) {
                _Config.StartTime = startTime;
            } else {
                _Config.StartTime = 0;
            }

            //Stop Button
            boolean isStopButton = switchStopButton.isChecked();
            _Config.StopButton = isStopButton;

            //Repeat Start
            boolean isRepeatStart = switchRepeatStart.isChecked();
            _Config.RepeatStart = isRepeatStart;

            //Set access lock
            int passwordLevel = Config_PasswordLevel;
            String password = Config_Password;
            // The access key and its level are stored in the profile.
            _Config.Locklevel = passwordLevel;
            _Config.Password = password;

            //Set Temp Alarm
            _Config.TempAlarmList = TempAlarmList;

            //Set Time Zone
            _Config.TimeZone = Config_TimeZone;
            // DST is stored as false, matching the false sent to the device in onSetDeviceName.
            _Config.DST = false;
            _Config.DateTimeFormat = Config_DateTimeFormat;

            //Set Tabular Data
            _Config.ShowTabularData = switchShowTabularData.isChecked();
            //Set Language
            _Config.Language = Config_Language;
            //Set Description
            _Config.Description = etxtDescription.getText().toString();


            //Save file data
            ConfigProfileCache _ConfigCache = new ConfigProfileCache(fileName);
            // SubmitChange persists the profile; any exception in this method shows the
            // save-failed tip instead.
            _ConfigCache.setConfig(_Config);
            _ConfigCache.SubmitChange();

            //Alarm Dialog
            _AlertDialog = new AlertDialog.Builder(TempU06L60ConfigActivity.this)
                    .setTitle(R.string.l_023) //Reminder
                    .setMessage(R.string.l_027) //Configuration setting succeeded
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The profile label changes only when the user confirms the success
                            // dialog.
                            txtConfigName.setText(fileName);
                        }
                    }).show();
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_028));
        }
    }


    // ============== 4.Event handler ====================================================
    //Select the callback event
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 = device name, 1 = profile picked, 2 = access key edited, 3 = alarms
        // edited; any result other than RESULT_OK is ignored, and all exceptions are swallowed.
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);

        try {
            //Set devicename
            if (requestCode == 0) {
                // Only the text field changes; the name reaches the device on the next save.
                if (resultCode == RESULT_OK) {
                    String deviceName = data.getExtras().getString("result");
                    etxtDeviceName.setText(deviceName);
                }
            }
            //Choose a Config Profile
            else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    // Picking a profile changes only the form; nothing is written until Save.
                    String configName = data.getExtras().getString("configName");
                    txtConfigName.setText(configName);
                    //Show Config Profile
                    ShowConfigProfile(configName);
                }
            }
            //Configuring devices with access keys
            else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    Config_Password = bundle.getString("Password");
                    // The level comes back as a string; a non-numeric value throws and leaves the
                    // label unchanged, after the password has already been stored.
                    Config_PasswordLevel = Integer.parseInt(bundle.getString("Level"));

                    //Set password status
                    if (Config_PasswordLevel == 0) {
                        txtAccessKey.setText(R.string.l_031); //No password
                    } else {
                        txtAccessKey.setText(R.string.l_032); //Password
                    }
                }
            }
            //Set Alarms parameter
            else if (requestCode == 3) {
                if (resultCode == RESULT_OK) {
                    //Get alarm parameter
                    String alarmList = data.getExtras().getString("AlarmList");
                    LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + alarmList);
                    if (!StringUtil.IsNullOrEmpty(alarmList)) {
                        // An empty string means no alarms; otherwise the JSON is parsed back into
                        // AlarmSetting objects in the unit that was sent.
                        TempAlarmList = JSON.parseArray(alarmList, AlarmSetting.class);
                    } else {
                        TempAlarmList = null;
                    }

                    //Setting the interface parameters
                    if (TempAlarmList != null) {
                        // Any non-null list shows "Set" here, without the enabled-entry count used
                        // after a read or a profile load.
                        txtAlarms.setText(R.string.l_015); //Set
                    } else {
                        txtAlarms.setText(R.string.l_016); //Not set
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    //Destroy the event
    @Override
    protected void onDestroy() {
        // No teardown happens here; the Bluetooth connection and manager are left as they are.
        super.onDestroy();
    }

    //Start Mode
    public void txtStartMode_click() {
        // Lets the user choose the start mode; the chosen index becomes Config_StartMode directly.
        final String[] items = new String[]{
                getString(R.string.l_011),      //Start Now
                getString(R.string.l_012)       //Specified time
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(TempU06L60ConfigActivity.this);
        builder.setTitle(R.string.l_035); //Start Mode

        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is Start Now and 1 is specified time, the values sent to the device as
                // startMode.
                Config_StartMode = which;
                txtStartMode.setText(items[which]);
                if (which == 1) {
                    layoutStartTime.setVisibility(View.VISIBLE);
                    layoutStartDelay.setVisibility(View.GONE);

                    try {
                        //set the default start time
                        Date startTime_Date = new Date();
                        // Choosing specified time presets the start-time spinners to the current
                        // moment, using the same position mapping as onGetLogSetting.
                        Calendar startTime_Calendar = Calendar.getInstance();
                        startTime_Calendar.setTime(startTime_Date);
                        int startTime_Y = startTime_Calendar.get(Calendar.YEAR);
                        int startTime_M = startTime_Calendar.get(Calendar.MONTH);
                        int startTime_Month = startTime_M + 1;
                        int startTime_Day = startTime_Calendar.get(Calendar.DAY_OF_MONTH);
                        int startTime_Hour = startTime_Calendar.get(Calendar.HOUR_OF_DAY);
                        int startTime_Minute = startTime_Calendar.get(Calendar.MINUTE);
                        int startTime_Second = startTime_Calendar.get(Calendar.SECOND);
                        //Year
                        if (startTime_Y > 2018) {
                            spinnerStartTime_Year.setSelection(startTime_Y - 2018);
                        } else {
                            spinnerStartTime_Year.setSelection(0);
                        }
                        //Month
                        if (startTime_Month > 0) {
                            spinnerStartTime_Month.setSelection(startTime_M);
                        } else {
                            spinnerStartTime_Month.setSelection(0);
                        }
                        //Day
                        if (startTime_Day > 0) {
                            spinnerStartTime_Day.setSelection(startTime_Day - 1);
                        } else {
                            spinnerStartTime_Day.setSelection(0);
                        }
                        spinnerStartTime_H.setSelection(startTime_Hour);
                        spinnerStartTime_M.setSelection(startTime_Minute);
                        spinnerStartTime_S.setSelection(startTime_Second);
                    } catch (Exception e) {
                    }

                } else {
                    layoutStartTime.setVisibility(View.GONE);
                    layoutStartDelay.setVisibility(View.VISIBLE);
                }
                // _AlertDialog already holds this dialog, because it is assigned below before the
                // list can be clicked.
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //Time Zone
    ////////////////////////////////////////////////////////////////////////////////////
    public void txtTimeZone_click() {
        // Lists every label in column 0 of AppBase.TimeZone; the chosen row's column 1 value
        // becomes Config_TimeZone.
        AlertDialog.Builder builder = new AlertDialog.Builder(TempU06L60ConfigActivity.this);
        builder.setTitle(R.string.l_039); //Select the date and time zone
        final String[] items = new String[AppBase.TimeZone.length];
        for (int i = 0; i < AppBase.TimeZone.length; i++) {
            items[i] = AppBase.TimeZone[i][0];
        }

        builder.setItems(items, new DialogInterface.OnClickListener() {
            //When you click on the items, events trigger
            public void onClick(DialogInterface dialog, int which) {
                // The item index equals the row index, so the label and the value come from the
                // same row.
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[which][1]);
                txtTimeZone.setText(items[which]);
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = builder.create();
        _AlertDialog.show();
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //DateTimeFormat
    ////////////////////////////////////////////////////////////////////////////////////
    public void txtDateTimeFormat_click() {
        // Under zh-CN the only choice is format 2 (YY/MM/DD); other languages choose between 0 and
        // 1, so the item index is the format value.
        if (AppBase.AppLanguage.equals("zh-CN")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TempU06L60ConfigActivity.this);
            builder.setTitle(R.string.l_040); //Select date and time format
            final String[] items = new String[]{
                    "YY/MM/DD HH:MM:SS"
            };

            builder.setItems(items, new DialogInterface.OnClickListener() {
                //When you click on the items, events trigger
                public void onClick(DialogInterface dialog, int which) {
                    // With a single item the value is fixed at 2 whatever index is clicked.
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(items[0]);
                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = builder.create();
            _AlertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(TempU06L60ConfigActivity.this);
            builder.setTitle(R.string.l_040); //Select date and time format
            final String[] items = new String[]{
                    "MM/DD/YY HH:MM:SS",
                    "DD/MM/YY HH:MM:SS"
            };

            builder.setItems(items, new DialogInterface.OnClickListener() {
                //When you click on the items, events trigger
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 = MM/DD/YY and 1 = DD/MM/YY, the same numbering used in
                    // onGetDateTime.
                    Config_DateTimeFormat = which;
                    txtDateTimeFormat.setText(items[which]);
                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = builder.create();
            _AlertDialog.show();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    //Language
    ////////////////////////////////////////////////////////////////////////////////////
    public void txtLanguage_click() {
        // Sets the language code stored in profiles; the label then shows a localised name instead
        // of the code.
        AlertDialog.Builder builder = new AlertDialog.Builder(TempU06L60ConfigActivity.this);
        builder.setTitle(R.string.l_041); //Select Languages
        final String[] items = new String[]{
                "zh-CN",
                "en-US"
        };

        builder.setItems(items, new DialogInterface.OnClickListener() {
            //When you click on the items, events trigger
            public void onClick(DialogInterface dialog, int which) {
                Config_Language = items[which];
                txtLanguage.setText(items[which]);

                // This overwrites the code set just above, so the label ends up as the localised
                // name of the chosen language.
                if (items[which].equals("en-US")) {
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

    //Show Logging Cycle
    public void ShowLoggingCycle(long interval) {
        // Shows how many days of logging the chosen interval gives; a zero argument means reading
        // the interval from the spinners.
        try {
            if (interval == 0) {
                interval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            }

            if (interval > 0) {
                // Integer arithmetic: 32000 divided by the whole number of intervals per day. For
                // example, 60 s gives 86400 / 60 = 1440 and 32000 / 1440 = 22 days, and 10 s gives
                // 32000 / 8640 = 3 days. The interval cannot exceed 18:59:59 (68399 s), so the
                // divisor is at least 1.
                int LoggingCycle = (int) (32000L / (86400L / interval)); //days
                txtLoggingCycle.setText(LoggingCycle + " " + getString(R.string.l_034));
            } else {
                // An all-zero interval shows dashes instead of dividing by zero.
                txtLoggingCycle.setText("-- " + getString(R.string.l_034));
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }
}
