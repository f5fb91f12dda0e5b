/*
 * Drives an Android screen that reads and writes the settings of one BT05B Bluetooth logger over
 * BLE through a ConfigManager. onCreate checks the MAC passed in the Intent and starts ReadConfig.
 * ReadConfig and SaveConfig each set a flag, connect if needed and unlock with the password, then
 * run a chain in which each configCallback handler issues the next ConfigManager request. The read
 * chain fills the widgets from the device, and the write chain sends widget values back and ends
 * with SetSaveChanged. IsReading and IsWriting tell onUnlock which chain to resume, and they make
 * OnReadConfig and OnSaveConfig act once per run.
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
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.bt05b.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BT05bConfigActivity extends AppCompatActivity {

    private final String TAG = "BT05bConfigActivity";
    private ImageView btnBack;
    private TextView
            labDeviceType,
            labDeviceID;
    private LinearLayout
            layoutDeviceID;
    private EditText
            etxtDeviceID,
            etxtDeviceName;
    private LinearLayout
            layoutBroadcastInterval;
    private Spinner
            spinnerBroadcastInterval,
            spinnerTransmitPower;
    private Spinner
            spinnerLoggingInterval_H,
            spinnerLoggingInterval_M,
            spinnerLoggingInterval_S;
    private TextView
            txtLoggingCycle,
            txtAccessKey;
    private Spinner
            spinnerL1_1,
            spinnerH1_1;
    private EditText etxtDescription;
    private LinearLayout btnSave;

    /**
     * MAC taken from the "Mac" extra and uppercased. onCreate accepts it only as six two-digit
     * uppercase hex groups joined by colons, and it is the key for both AppBase.GetBleDevice and
     * the DeviceInfoCache.
     */
    public String InMac = null;

    /**
     * Device in use, taken from AppBase.GetBleDevice or from onConnectSuccess. Null means no
     * device has been taken yet, and both paths adopt a device only while this is null, so a
     * repeated success does not run InitConfigManager twice.
     */
    public com.obvania.bluetooth.data.BleDevice _BleDevice = null;
    /**
     * Unlock password, uppercased from the "Password" extra or typed into InputPassword. When it
     * is empty, InitConfigManager asks for it, and onUnlock resets it to empty when the device
     * reports it invalid.
     */
    public String Password = "";

    /**
     * Created and initialized once, in InitConfigManager, against the device held at that moment;
     * later connects reuse this instance.
     */
    public ConfigManager _ConfigManager = null;

    /**
     * Cache keyed by InMac, built in onCreate. InputPassword stores each typed password into it
     * whenever it exists.
     */
    public DeviceInfoCache _Cache = null;

    /**
     * IsReading and IsWriting mark a running read or write chain. They are set at the start of
     * ReadConfig and SaveConfig, cleared by OnReadConfig, OnSaveConfig and the connect-fail and
     * disconnect callbacks, and checked by onUnlock to choose which chain to resume.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Set once a full read succeeds; from then on a failed connect leaves the screen open instead
     * of closing it.
     */
    public boolean IsReadCompleted = false;

    /**
     * Temperature alarm list, either as last read by onGetAlarm or as built by onSetPDFSetting for
     * SetAlarm.
     */
    public List<AlarmSetting> TempAlarmList = null;

    /**
     * Receives connection events from BleManager.connect, which Connect uses only when AppBase
     * holds no device for InMac.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {

        @Override
        public void onStartConnect() {

            AppBase.ShowProgressDialog(BT05bConfigActivity.this, getString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {

            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            // Shuts down the shared BleManager instance after a failed attempt. The flags are
            // cleared here without calling OnReadConfig or OnSaveConfig, so only a tip is shown
            // and no failure dialog.
            BleManager.getInstance().destroy();

            AppBase.ShowTips(getString(R.string.l_029));

            // Before any full read there is nothing to show, so the screen closes; after one, it
            // stays open with the values already read.
            if (!IsReadCompleted)
                finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {

            AppBase.CloseProgressDialog();
            // Only the first connected device is adopted; InitConfigManager then either asks for
            // the password or sends it.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {

            AppBase.CloseProgressDialog();
            // Clears the device and both flags but keeps _ConfigManager. The next ReadConfig or
            // SaveConfig reconnects when IsCnnected reports false.
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    //region 配置管理事件

    public IConfigCallback configCallback = new IConfigCallback() {

        // Unlock is the join point for both chains. A successful unlock with passwordValid false clears
        // the stored password and fails the read with a message. Otherwise the password is kept as
        // Config_Password unless a key is already set there, and the read chain is resumed ahead
        // of the write chain.
        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {


            LogUtil.i(TAG, "onUnlock: status => " + isOK);
            if (isOK) {
                // An invalid password does not end the run. Password is cleared, a tip is shown
                // and the prompt opens again, while IsReading or IsWriting stays set, so the next
                // Unlock resumes the same chain.
                if (!passwordValid) {
                    Password = "";

                    AppBase.ShowTips(AppBase.GetString(R.string.l_264));
                    InputPassword();
                } else {
                    if (StringUtil.IsNullOrEmpty(Config_Password))
                        Config_Password = Password;

                    if (IsReading) {
                        StartReadConfig();
                        return;
                    }
                    if (IsWriting) {
                        StartSaveConfig();
                        return;
                    }
                }
            } else {

                // A failed unlock ends whichever chain is running, with read taking precedence;
                // when neither flag is set nothing happens.
                if (IsReading)
                    OnReadConfig(false, null);
                else if (IsWriting)
                    OnSaveConfig(false, null);
            }
        }

        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {


            // First step of the read chain. It fills the name only when one is reported and shows
            // the access key label, then asks for the date and time; mac, hardwareType, version
            // and lockLevel are not used.
            if (isOK) {

                if (!StringUtil.IsNullOrEmpty(deviceName)) {

                    etxtDeviceName.setText(deviceName);
                }
                txtAccessKey.setText(R.string.l_032);

                _ConfigManager.GetDateTime();
            } else {

                OnReadConfig(false, null);
            }
        }

        // The write chain starts at SetDeviceName and never sets the ID, so this result needs no
        // handling.
        @Override
        public void onSetDeviceID(boolean success) {

        }

        @Override
        public void onSetDeviceName(boolean success) {

            // Second write step: the device clock gets the phone's current time in milliseconds
            // since the epoch, with the other three arguments fixed at 0, false and 0.
            if (success) {
                long ticks = new Date().getTime();
                _ConfigManager.SetDateTime(0, false, 0, ticks);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDateTime(boolean success) {

            if (success) {
                try {

                    // The broadcast spinner holds seconds, which become milliseconds here, so "5"
                    // gives 5000. Its row is hidden, so the value sent is whatever
                    // SetBroadcastIntervalSpinner(long) selected during the read.
                    long broadcst = Integer.parseInt(spinnerBroadcastInterval.getSelectedItem().toString()) * 1000;

                    // The plus sign is dropped before parsing, so "+4" gives 4 and "-30" keeps its
                    // sign.
                    int power = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));

                    _ConfigManager.SetBroadcastSetting(broadcst, power, 0);
                } catch (Exception ignored) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {


            // The time read here is not used; this step only moves the read chain on to the
            // broadcast settings.
            if (isOK) {

                _ConfigManager.GetBroadcastSetting();
            } else {

                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetBroadcastSetting(boolean success) {

            if (success) {
                try {
                    // Each spinner's position equals its value, so hour 0, minute 10 and second 0
                    // give 600 seconds. The spinners allow up to 1*3600+59*60+59 = 7199, but
                    // CheckConfigurationParameters has already limited the value to 10..3600.
                    long logInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600)
                            + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                            + spinnerLoggingInterval_S.getSelectedItemPosition();

                    // Only the interval comes from the screen; every other log setting is sent as
                    // zero or false.
                    _ConfigManager.SetLogSetting(logInterval, 0L, false, false, 0, false, 0, 0L, 0, 0L);
                } catch (Exception e) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {


            // broadcastInterval arrives in milliseconds and is matched in whole seconds. A value
            // or power that is not in the lists falls back to the first item.
            if (isOK) {
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);

                _ConfigManager.GetLogSetting();
            } else {

                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetLogSetting(boolean success) {

            if (success) {

                // The description is sent trimmed, while CheckConfigurationParameters measured the
                // untrimmed text, so the byte limit was checked on a string at least as long as
                // the one written.
                String description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting("", true, description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime,
                                    boolean repeatStart, boolean fullCoverage, int temperatureUnit,
                                    boolean stopButton, int startMode, long startTime,
                                    int logCycle, long buzzerTime) {

            if (isOK) {
                try {

                    // Indices 1, 2 and 3 of the span array go to the hour, minute and second
                    // spinners. Changing a selection fires their listeners, which recompute the
                    // cycle from the spinners; the call below shows it from the device value.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);

                    ShowLoggingCycle(interval);
                } catch (Exception e) {
                    // A failure here is only logged, and the read chain still moves on to the PDF
                    // settings.
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + e.toString());
                }

                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetPDFSetting(boolean success) {

            if (success) {

                // A new single-entry list replaces whatever was read. Both limits are enabled and
                // taken from the spinners, and the other two alarm lists are sent as null.
                TempAlarmList = new ArrayList<>();
                AlarmSetting item = new AlarmSetting();
                item.L_Enable = true;
                item.L = GetTemperatureSpinner("L1");
                item.H_Enable = true;
                item.H = GetTemperatureSpinner("H1");
                TempAlarmList.add(item);

                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {

            if (isOK) {
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }

                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetAlarm(boolean success) {

            if (success) {
                // A non-empty Config_Password is written before the commit, which adds an
                // onSetPassword step; otherwise the chain goes straight to SetSaveChanged.
                if (!StringUtil.IsNullOrEmpty(Config_Password))

                    _ConfigManager.SetPassword(-1, Config_Password);
                else
                    _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {

            if (isOK) {
                if (tempAlarmList != null) {
                    // Only the first entry is shown. rhAlarmList and tempAlarmList1 are ignored, and a
                    // null list leaves TempAlarmList unchanged.
                    TempAlarmList = tempAlarmList;

                    if (TempAlarmList != null && TempAlarmList.size() > 0) {
                        AlarmSetting item = TempAlarmList.get(0);
                        SetTemperatureSpinner("L1", item.getL());
                        SetTemperatureSpinner("H1", item.getH());
                    }
                }

                // Reaching here completes the read even when no alarm entry came back, in which
                // case the limit spinners keep their current selection.
                OnReadConfig(true, null);
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetPassword(boolean success) {

            if (success) {

                // The password write succeeded, so the commit follows as the final request of the
                // chain.
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetSaveChanged(boolean success) {

            if (success) {
                // Saved before OnSaveConfig clears IsWriting, so the closing dialog appears only
                // when this commit belongs to a running save.
                boolean resetDevice = IsWriting;
                try {

                    // The device is removed from AppBase, then the thread waits one second before
                    // success is reported; an interrupt only shortens the wait.
                    AppBase.RemoveBleDevice(_BleDevice);

                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {
                }

                OnSaveConfig(true, null);
                if (resetDevice) {

                    // After a successful save, the dialog's button closes the screen.
                    _AlertDialog = new AlertDialog.Builder(BT05bConfigActivity.this)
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
        public void onNotify(boolean success) {

        }

        @Override
        public void onStartDfu(boolean success) {

        }

    };
    //endregion

    private Dialog _AlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt05b_config);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before finish keeps a quick second tap from acting again.
                btnBack.setEnabled(false);

                finish();
            }
        });
        labDeviceType = (TextView) findViewById(R.id.labDeviceType);
        labDeviceID = (TextView) findViewById(R.id.labDeviceID);
        layoutDeviceID = (LinearLayout) findViewById(R.id.layoutDeviceID);
        etxtDeviceID = (EditText) findViewById(R.id.etxtDeviceID);
        etxtDeviceName = (EditText) findViewById(R.id.etxtDeviceName);
        layoutBroadcastInterval = (LinearLayout) findViewById(R.id.layoutBroadcastInterval);
        spinnerBroadcastInterval = (Spinner) findViewById(R.id.spinnerBroadcastInterval);
        spinnerTransmitPower = (Spinner) findViewById(R.id.spinnerTransmitPower);
        spinnerLoggingInterval_H = (Spinner) findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = (Spinner) findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = (Spinner) findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = (TextView) findViewById(R.id.txtLoggingCycle);
        txtAccessKey = (TextView) findViewById(R.id.txtAccessKey);
        spinnerL1_1 = (Spinner) findViewById(R.id.spinnerL1_1);
        spinnerH1_1 = (Spinner) findViewById(R.id.spinnerH1_1);
        etxtDescription = (EditText) findViewById(R.id.etxtDescription);
        btnSave = (LinearLayout) findViewById(R.id.btnSave);

        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is disabled for 2000 ms after a tap, so one tap opens only one access
                // key screen. That screen receives the current Config_Password and level -1, and
                // its result comes back under request code 2.
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(BT05bConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", "" + -1);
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
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SaveConfig();
            }
        });

        try {

            // Each extra is uppercased. A missing Bundle or key throws, the catch swallows it and
            // the reads after that point are skipped, so InMac can be set while Password stays
            // empty.
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            etxtDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());

            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT05B));

            Password = getIntent().getExtras().getString("Password").toUpperCase();
        } catch (Exception ignored) {
        }

        // Only a colon-separated MAC of six uppercase hex pairs goes on, and since InMac was
        // uppercased, lowercase input also passes. Anything else, null included, shows a tip and
        // closes the screen.
        if (!StringUtil.IsNullOrEmpty(InMac) && InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            try {

                // Cache errors are ignored; if construction throws, _Cache stays null, which
                // InputPassword checks for.
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();
            } catch (Exception ignored) {
            }

            // The broadcast row is hidden, yet the write chain still sends its spinner value.
            layoutBroadcastInterval.setVisibility(View.GONE);

            // The spinners need their adapters before ReadConfig, because the read callbacks
            // select items in them.
            SetControl();

            ReadConfig();
        } else {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
        }
    }

    public void SetControl() {
        try {
            layoutDeviceID.setVisibility(View.GONE);

            SetBroadcastIntervalSpinner();
            SetTransmitPowerSpinner();
            // Hours run 0..1 and minutes and seconds run 0..59, so a spinner's position always
            // equals the value it shows.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 1);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);

            // Any change to the hours, minutes or seconds recomputes the cycle from the three
            // spinners, which is what the argument 0 asks for.
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerLoggingInterval_M.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            spinnerLoggingInterval_S.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                    ShowLoggingCycle(0);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // 0x79 is 121 items covering -40 through 80. Item i shows i - 40, so 2 is at position
            // 42 and 80 is at position 120.
            int len = 0x79;
            String[] ComboIndex = new String[len];

            int idx = -40;
            for (int i = 0; i < len; i++) {
                ComboIndex[i] = "" + idx++;
            }
            ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
            aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Both limit spinners share one adapter and so use the same -40..80 scale.
            spinnerL1_1.setAdapter(aspnNumberOptions);
            spinnerH1_1.setAdapter(aspnNumberOptions);

            // Starting limits before any read: low 2 and high 8, at positions 42 and 48.
            SetTemperatureSpinner("L1", 2.0D);
            SetTemperatureSpinner("H1", 8.0D);
        } catch (Exception e) {
            LogUtil.e(TAG, "SetControl => Exception:" + e.toString());
        }
    }

    //region 选择器

    public void SetTimeSpanSpinner(Spinner spinner, int maxValue) {

        // Builds maxValue + 1 items from 0 up to maxValue, each padded to width 2, so 59 gives 60
        // entries and position equals value.
        int len = maxValue + 1;
        String[] ComboIndex = new String[len];
        for (int i = 0; i < len; i++) {
            ComboIndex[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinner.setAdapter(aspnNumberOptions);
    }

    public void SetTimeSpanSpinnerYear(Spinner spinner, int minYear, int maxYear) {

        // Item i is minYear + i padded to width 4, so a year sits at position year - minYear. If
        // minYear is above maxYear the list is empty, or the array size is negative and the call
        // throws.
        int len = maxYear - minYear + 1;
        String[] ComboIndex = new String[len];
        for (int i = 0; i < len; i++) {
            ComboIndex[i] = StringUtil.PadLeft("" + (minYear + i), 4);
        }
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinner.setAdapter(aspnNumberOptions);
    }

    public void SetTimeSpanSpinnerMonth(Spinner spinner) {

        // Items run 01..12, so month m sits at position m - 1.
        int len = 12;
        String[] ComboIndex = new String[len];
        for (int i = 0; i < len; i++) {
            ComboIndex[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinner.setAdapter(aspnNumberOptions);
    }

    public void SetTimeSpanSpinnerDay(Spinner spinner) {

        // Items run 01..31 for every month, so day d sits at position d - 1.
        int len = 31;
        String[] ComboIndex = new String[len];
        for (int i = 0; i < len; i++) {
            ComboIndex[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinner.setAdapter(aspnNumberOptions);
    }

    public void SetBroadcastIntervalSpinner() {
        // Seconds 1 to 10. The long overload maps back by index into an identical list, so both
        // lists must change together.
        String[] ComboIndex = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinnerBroadcastInterval.setAdapter(aspnNumberOptions);
    }

    /**
     * Takes milliseconds, so 3000 divides to 3 and selects position 2. Integer division drops the
     * remainder, so 3500 also maps to 3, and a value with no match selects position 0.
     */
    public void SetBroadcastIntervalSpinner(long interval) {
        String[] ComboIndex = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};

        int idx = 0;
        for (int i = 0; i < ComboIndex.length; i++) {
            if (Integer.parseInt(ComboIndex[i].replace("+", "")) == (int) (interval / 1000)) {
                idx = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(idx);
    }

    public void SetTransmitPowerSpinner() {
        // Power steps in descending order. The int overload searches its own copy of this list by
        // index, so both copies must change together.
        String[] ComboIndex = {"+4", "0", "-4", "-8", "-12", "-16", "-30"};
        ArrayAdapter<String> aspnNumberOptions = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, ComboIndex);
        aspnNumberOptions.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

        spinnerTransmitPower.setAdapter(aspnNumberOptions);
    }

    /**
     * A power of -8 selects position 3, and a power not in the list selects position 0, "+4".
     */
    public void SetTransmitPowerSpinner(int power) {
        String[] ComboIndex = {"+4", "0", "-4", "-8", "-12", "-16", "-30"};

        int idx = 0;
        for (int i = 0; i < ComboIndex.length; i++) {
            if (Integer.parseInt(ComboIndex[i].replace("+", "")) == power) {
                idx = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(idx);
    }

    /**
     * Undoes the -40 offset, so position 42 gives 2.0. Only whole degrees come back, and a name
     * other than L1 or H1 gives NaN.
     */
    public double GetTemperatureSpinner(String name) {
        try {
            double temperature = Double.NaN;
            if (name.equals("H1")) {
                temperature = Double.parseDouble("" + (-40 + spinnerH1_1.getSelectedItemPosition()));
            } else if (name.equals("L1")) {
                temperature = Double.parseDouble("" + (-40 + spinnerL1_1.getSelectedItemPosition()));
            }

            LogUtil.i(TAG, "GetTemperatureSpinner: " + name + " " + temperature);
            return temperature;
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /**
     * The value is truncated toward zero before indexing, so 2.9 selects 2 and -3.5 selects -3.
     * Values outside -40..80 leave the spinner as it was.
     */
    public void SetTemperatureSpinner(String name, double temperature) {
        int t = (int) temperature;
        try {
            LogUtil.i(TAG, "SetTemperatureSpinner:" + name + " " + temperature + ">>" + t);
            if (temperature >= -40 && temperature <= 80) {
                if (name.equals("H1")) {
                    spinnerH1_1.setSelection(40 + t);
                } else if (name.equals("L1")) {
                    spinnerL1_1.setSelection(40 + t);
                }
            }
        } catch (Exception ignored) {

        }
    }

    //endregion

    public void InputPassword() {
        // Numeric password entry capped at six characters and prefilled with the current Password.
        final EditText txtPassword = new EditText(this);

        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        InputFilter[] filters = {new InputFilter.LengthFilter(6)};
        txtPassword.setFilters(filters);
        if (!StringUtil.IsNullOrEmpty(Password))
            txtPassword.setText(Password);

        // Back and outside touches cannot dismiss the dialog: OK unlocks with the typed text and
        // Cancel closes the screen.
        new AlertDialog.Builder(this)
                .setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {

                            // The typed text becomes Password as it is, with no uppercasing and no
                            // check for empty, and it is saved to the cache before unlocking.
                            Password = txtPassword.getText().toString();

                            if (_Cache != null) {

                                _Cache.setPassword(Password);

                                _Cache.SubmitChange();
                            }
                        } catch (Exception e) {
                        }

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
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    //region 连接设备并初始化配置管理器

    public void Connect() {

        // A device that AppBase already holds is used directly. Otherwise BleManager connects, and
        // onConnectSuccess picks up at InitConfigManager.
        BleDevice device = AppBase.GetBleDevice(InMac);
        if (device == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        } else {
            // A held device is adopted only when none is set, so a repeated call does not
            // initialize again.
            if (_BleDevice == null) {
                _BleDevice = device;

                InitConfigManager();
            }
        }
    }

    public void InitConfigManager() {
        try {
            // The manager is initialized only once with the callbacks above; later calls run only
            // the password step.
            if (_ConfigManager == null) {

                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }

            // Both branches end in onUnlock, which resumes whichever chain is flagged.
            if (StringUtil.IsNullOrEmpty(Password)) {

                InputPassword();
            } else {

                Unlock();
            }
        } catch (Exception e) {

            // Any failure while setting up the manager or unlocking closes the screen.
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    //endregion

    public void ReadConfig() {
        // A second call while a read is running is ignored. The flag is set before connecting so
        // that onUnlock knows to resume the read.
        if (IsReading)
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

    private void StartReadConfig() {
        try {

            AppBase.ShowProgressDialog(BT05bConfigActivity.this, getString(R.string.l_021));

            // Starts the read chain; each onGet callback issues the next request until onGetAlarm
            // ends it.
            _ConfigManager.GetDeviceInfo();
        } catch (Exception e) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + e.toString());
            OnReadConfig(false, null);
        }
    }

    public void Unlock() {

        // With no manager there is nothing to unlock, so the call does nothing; an exception from
        // Unlock closes the screen.
        if (_ConfigManager == null)
            return;
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    public void OnReadConfig(boolean success, String msg) {
        // The flag is cleared here, so only the first report of a run acts; later reports, and
        // reports after a disconnect, are ignored.
        if (!IsReading)
            return;
        IsReading = false;

        AppBase.CloseProgressDialog();

        if (!success) {

            // On failure the device is removed from AppBase and the dialog's button closes the
            // screen. A null or empty msg falls back to a stock string.
            AppBase.RemoveBleDevice(_BleDevice);

            if (msg == null || msg.isEmpty()) msg = AppBase.GetString(R.string.l_024);
            _AlertDialog = new AlertDialog.Builder(BT05bConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(msg)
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

    /**
     * Checks the form in order and stops at the first problem, showing a dialog for it. The name
     * and description limits count UTF-8 bytes, so a 7-byte name allows seven ASCII letters but
     * only two three-byte characters. Any exception counts as invalid.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String counterName = etxtDeviceName.getText().toString();
            int counterNameLen = 7;
            if (!StringUtil.IsNullOrEmpty(counterName) && counterName.getBytes("UTF-8").length > counterNameLen) {
                AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_025), counterNameLen));
                return false;
            }

            long logInterval = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600)
                    + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();
            // The allowed range is 10 to 3600 seconds inclusive, narrower than the spinners' 7199.
            if (logInterval < 10 || logInterval > 3600) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(3600)));
                return false;
            }

            double temperature_1_L = GetTemperatureSpinner("L1");
            double temperature_1_H = GetTemperatureSpinner("H1");
            // Equal limits are rejected too, so L1 must be strictly below H1.
            if (temperature_1_L >= temperature_1_H) {
                AppBase.ShowDialog(this, getString(R.string.l_280));
                return false;
            }

            String enterpriseDescription = etxtDescription.getText().toString();
            int enterpriseDescriptionLen = 56;
            if (!StringUtil.IsNullOrEmpty(enterpriseDescription) && enterpriseDescription.getBytes("UTF-8").length > enterpriseDescriptionLen) {
                AppBase.ShowDialog(this, String.format(AppBase.GetString(R.string.l_033), enterpriseDescriptionLen));
                return false;
            }

        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void SaveConfig() {
        // Validation runs before the flag is set, so a rejected form leaves IsWriting false and
        // Save can be pressed again.
        if (IsWriting)
            return;
        if (!CheckConfigurationParameters())
            return;
        IsWriting = true;

        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }

        // When already connected the chain starts here; otherwise onUnlock starts it once the
        // connection and unlock finish.
        StartSaveConfig();
    }

    private void StartSaveConfig() {
        try {

            AppBase.ShowProgressDialog(BT05bConfigActivity.this, getString(R.string.l_021));

            String counterName = etxtDeviceName.getText().toString();

            // First write of the chain; onSetDeviceName continues it with the clock.
            _ConfigManager.SetDeviceName(counterName);
        } catch (Exception e) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + e.toString());
            OnSaveConfig(false, null);
        }
    }

    public void OnSaveConfig(boolean success, String msg) {
        // As in OnReadConfig, only the first report of a run acts. Success needs nothing here
        // because onSetSaveChanged shows its own dialog.
        if (!IsWriting)
            return;
        IsWriting = false;

        AppBase.CloseProgressDialog();
        if (!success) {

            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(BT05bConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(getString(R.string.l_026) + (msg == null ? "" : msg))
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    /**
     * New access key for the device. It is set by the access key screen (request 2), or, while
     * still empty, by the password that unlocked, and a save writes it with SetPassword when it is
     * non-empty.
     */
    public String Config_Password = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);

        try {
            // Request 2 comes from the access key screen opened by txtAccessKey. Any exception,
            // such as a null Intent with RESULT_OK, is swallowed.
            switch (requestCode) {
                case 0: {

                    if (resultCode == RESULT_OK) {
                        String txt = data.getExtras().getString("result");
                        etxtDeviceName.setText(txt);
                    }
                }
                break;
                case 1: {

                    if (resultCode == RESULT_OK) {
                        data.getExtras().getString("configName");
                    }
                }
                break;
                case 2: {

                    if (resultCode == RESULT_OK) {
                        Config_Password = data.getExtras().getString("Password");
                        txtAccessKey.setText(R.string.l_032);
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Computes 12000 divided by the number of whole intervals that fit in 86400 seconds. With 600
     * s, 86400/600 = 144 and 12000/144 = 83 in integer arithmetic. A timeSpan of 0 means the
     * interval is read from the spinners.
     */
    public void ShowLoggingCycle(long timeSpan) {
        try {

            int pfMax = 12000;
            int hs = 86400;
            long ti = timeSpan;
            if (timeSpan == 0) {
                ti = (long) (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600)
                        + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                        + spinnerLoggingInterval_S.getSelectedItemPosition();
            }

            // An interval of 0, with all spinners at 00, divides by zero; the exception is logged
            // and the text keeps its previous value.
            long num = hs / ti;
            num = (pfMax / num);
            txtLoggingCycle.setText(num + " " + getString(R.string.l_034));
        } catch (Exception e) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + e.toString());
        }
    }

}
