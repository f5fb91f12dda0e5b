/*
 * Lets the user read and rewrite the settings of a BT05 Bluetooth logger, identified by the MAC,
 * device ID and optional password passed in the starting intent. Reading and saving go through the
 * same gate: the IsReading or IsWriting flag is set first, a connection and ConfigManager are set
 * up if needed, and the device is unlocked with the password. onUnlock then starts the matching
 * chain. Each chain is a fixed sequence in which every ConfigManager callback issues the next
 * request. The read chain fills the form with device info, clock, broadcast, logging, PDF and
 * alarm settings; the write chain sends the name, clock, broadcast, logging, PDF text, alarm
 * limits, an optional access key and a final save command. A failed step ends the chain through
 * OnReadConfig or OnSaveConfig, which clear the flag, drop the cached device and show a dialog
 * that closes the screen.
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
import com.obvania.devices.bt05.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen state is shared between the UI handlers and the two callback objects below. The callbacks
 * read the form views directly when writing and fill them when reading.
 */
public class BT05ConfigActivity extends AppCompatActivity {

    private final String TAG = "BT05ConfigActivity";

    private ImageView btnBack;
    private TextView labDeviceType, labDeviceID;
    private EditText etxtDeviceID, etxtDeviceName, etxtDescription;
    private LinearLayout layoutDeviceID, layoutBroadcastInterval, btnSave;
    private Spinner spinnerBroadcastInterval, spinnerTransmitPower, spinnerLoggingInterval_H, spinnerLoggingInterval_M, spinnerLoggingInterval_S, spinnerL1_1, spinnerH1_1;
    private TextView txtLoggingCycle, txtAccessKey;

    /**
     * Uppercased MAC from the intent. It must pass the colon-separated hex check in onCreate or
     * the screen closes, and it is the key for both the cache and the connection lookup.
     */
    public String InMac = null;
    /**
     * Null means no usable connection. Connect and onConnectSuccess adopt a device only while this
     * is null, so a repeated success callback does not run InitConfigManager a second time.
     */
    public BleDevice _BleDevice = null;
    /**
     * Password sent with Unlock. Empty means the user is prompted first, and onUnlock clears it
     * when the device rejects it.
     */
    public String Password = "";
    /**
     * Created on the first InitConfigManager call and kept for the life of the screen. Every
     * request goes through it, and every reply arrives on configCallback.
     */
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * Set before any connection work so that onUnlock, which runs after asynchronous connect and
     * unlock steps, knows to start the read chain. It also blocks a second ReadConfig while one is
     * running.
     */
    public boolean IsReading = false;
    /**
     * Counterpart of IsReading for the save chain. It is cleared by OnSaveConfig, a disconnect or
     * a connection failure.
     */
    public boolean IsWriting = false;
    /**
     * Becomes true only after a full read succeeds. From then on a connection failure leaves the
     * screen open instead of finishing it.
     */
    public boolean IsReadCompleted = false;
    /**
     * Holds the alarm list returned by the device on read; on save it is replaced by a one-entry
     * list built from the spinners.
     */
    public List<AlarmSetting> TempAlarmList = null;
    /**
     * Keeps the most recent result dialog, whether for failure or for a completed save.
     */
    private Dialog _AlertDialog;

    // 藍芽回傳－－－－－－－－－－－－
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        // The progress dialog shown here is closed by whichever of the three connection outcomes
        // arrives.
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(BT05ConfigActivity.this, getString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            // Both flags are cleared so that a later ReadConfig or SaveConfig can start again. The
            // screen closes only if no read has finished yet, because until then the form holds
            // only defaults.
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            if (IsReadCompleted == false) {
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // Only the first success is adopted; later ones just close the progress dialog.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            // Flags are cleared here without calling OnReadConfig or OnSaveConfig, so no failure
            // dialog appears. _ConfigManager is kept, and the next ReadConfig or SaveConfig calls
            // Connect when the manager reports it is not connected.
            AppBase.CloseProgressDialog();
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Receives every ConfigManager reply. Each handler either sends the next request of its chain
     * or ends the chain through OnReadConfig or OnSaveConfig.
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onUnlock(boolean status, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + status);
            // A false status means the unlock request itself failed. A true status with
            // passwordValid false means the device rejected the password: the user is prompted
            // again and the pending flag stays set, so the chain resumes after the next successful
            // unlock.
            if (status) {
                if (!passwordValid) {
                    Password = "";
                    AppBase.ShowTips(AppBase.GetString(R.string.l_264));
                    InputPassword();
                    return;
                }
                // The first accepted password seeds the access key, so a save rewrites the same
                // key unless the user changed it in ConfigAccessKeyActivity.
                if (StringUtil.IsNullOrEmpty(Config_Password)) {
                    Config_Password = Password;
                }

                // If both flags are set, only the read chain starts here.
                if (IsReading) {
                    StartReadConfig();
                    return;
                }
                if (IsWriting) {
                    StartSaveConfig();
                    return;
                }
            } else {
                if (IsReading) {
                    OnReadConfig(false, null);
                    return;
                }
                if (IsWriting) {
                    OnSaveConfig(false, null);
                    return;
                }
            }
        }

        @Override
        public void onNotify(boolean status) {

        }

        @Override
        public void onStartDfu(boolean status) {

        }

        @Override
        public void onSetSaveChanged(boolean status) {
            if (status) {
                // Captured before OnSaveConfig clears IsWriting. The closing dialog appears only
                // if the save was still in progress when the final command returned.
                boolean isWriting = IsWriting;
                try {
                    // The cached device is dropped and the thread waits 1000 ms before success is
                    // reported; an interrupt only shortens the wait.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                OnSaveConfig(true, null);
                if (isWriting) {
                    _AlertDialog = new AlertDialog.Builder(BT05ConfigActivity.this)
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
        public void onGetDateTime(boolean status, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            // The returned clock values are not used; success only moves the chain on to the
            // broadcast settings.
            if (status) {
                _ConfigManager.GetBroadcastSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetDateTime(boolean status) {
            if (status) {
                try {
                    // The spinner holds seconds 1 to 10, sent as milliseconds: "5" becomes 5000.
                    // The power text "+4" becomes 4 once the plus sign is removed. A parse failure
                    // ends the save.
                    long interval = Integer.parseInt(spinnerBroadcastInterval.getSelectedItem().toString()) * 1000;
                    int TXPower = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));
                    _ConfigManager.SetBroadcastSetting(interval, TXPower, 0);
                } catch (Exception e) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onDeviceInfo(boolean status, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (status) {
                // The field is overwritten only when the device returns a non-empty name;
                // otherwise it keeps its current text.
                if (StringUtil.IsNullOrEmpty(deviceName) == false) {
                    etxtDeviceName.setText(deviceName);
                }

                // The access key label gets the same text that onActivityResult sets after the key
                // is changed.
                txtAccessKey.setText(R.string.l_032);
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean status, long broadcastInterval, int transmitPower, int transmitRate) {
            // A value with no matching entry falls back to the first spinner position; see the two
            // Set…Spinner overloads.
            if (status) {
                // 周期
                SetBroadcastIntervalSpinner(broadcastInterval);
                // 傳輸功率
                SetTransmitPowerSpinner(transmitPower);
                // 走 記錄設定
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetBroadcastSetting(boolean status) {
            if (status) {
                try {
                    // Cycle = H·3600 + M·60 + S; for example, 0 h 1 m 30 s gives 90.
                    // CheckConfigurationParameters has already limited it to 10–3600. Only the
                    // interval comes from the form; the other SetLogSetting arguments are fixed.
                    long Cycle = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                            + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                            + spinnerLoggingInterval_S.getSelectedItemPosition();
                    _ConfigManager.SetLogSetting(Cycle, 0, false, false, 0, false, 0, 0, 0, 0);
                } catch (Exception e) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean status, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (status) {
                // 周期
                try {
                    // Indexes 1, 2 and 3 of DateUtil.GetTimeSpan feed the hour, minute and second
                    // spinners, whose positions equal their values. An exception is only logged,
                    // so the read still continues to the PDF settings.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    // The device interval is passed in directly. Because it is non-zero,
                    // ShowLoggingCycle does not re-read the spinners.
                    ShowLoggingCycle(interval);
                } catch (Exception ex) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetLogSetting(boolean status) {
            if (status) {
                // Trimming can only shorten the text, so the description sent is never longer than
                // the one validated. The first and second SetPDFSetting arguments are fixed.
                String Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting("", true, Description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetPDFSetting(boolean status, String language, boolean showData, String description) {
            if (status) {
                // As with the name, an empty description from the device leaves the field
                // untouched.
                if (StringUtil.IsNullOrEmpty(description) == false) {
                    etxtDescription.setText(description);
                }
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetPDFSetting(boolean status) {
            if (status) {
                // 走 警報設定
                TempAlarmList = new ArrayList<>();
                AlarmSetting setting = new AlarmSetting();
                setting.L_Enable = true;
                setting.L = GetTemperatureSpinner("L1");
                setting.H_Enable = true;
                setting.H = GetTemperatureSpinner("H1");
                TempAlarmList.add(setting);

                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean status, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (status) {
                // Only the first temperature entry is shown; the other two lists are ignored. A
                // null or empty list leaves the defaults of 2 and 8 set by SetControl.
                if (tempAlarmList != null) {
                    TempAlarmList = tempAlarmList;
                    if (TempAlarmList != null && TempAlarmList.size() > 0) {
                        AlarmSetting temp = TempAlarmList.get(0);
                        SetTemperatureSpinner("L1", temp.getL());
                        SetTemperatureSpinner("H1", temp.getH());
                    }
                }
                // The alarm reply is the last step of the read chain.
                OnReadConfig(true, null);
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetAlarm(boolean status) {
            if (status) {
                // The access key is written, at level -1, only when Config_Password is non-empty.
                // Either way the chain ends with SetSaveChanged(false).
                if (StringUtil.IsNullOrEmpty(Config_Password) == false) {
                    _ConfigManager.SetPassword(-1, Config_Password);
                } else {
                    _ConfigManager.SetSaveChanged(false);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetPassword(boolean status) {
            if (status) {
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceName(boolean status) {
            if (status) {
                // Date.getTime gives the phone's current time in milliseconds since the epoch. The
                // other three SetDateTime arguments are fixed at 0, false and 0.
                Date now = new Date();
                // 重置使用者時間
                _ConfigManager.SetDateTime(0, false, 0, now.getTime());
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean status) {

        }
    };
    // --------------------------------------------------

    public String Config_Password = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt05_config);

        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the button first means a quick second tap cannot call finish again.
                btnBack.setEnabled(false);
                finish();
            }
        });

        labDeviceType = findViewById(R.id.labDeviceType);
        labDeviceID = findViewById(R.id.labDeviceID);
        layoutDeviceID = findViewById(R.id.layoutDeviceID);
        etxtDeviceID = findViewById(R.id.etxtDeviceID);
        etxtDeviceName = findViewById(R.id.etxtDeviceName);
        layoutBroadcastInterval = findViewById(R.id.layoutBroadcastInterval);
        spinnerBroadcastInterval = findViewById(R.id.spinnerBroadcastInterval);
        spinnerTransmitPower = findViewById(R.id.spinnerTransmitPower);
        spinnerLoggingInterval_H = findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = findViewById(R.id.txtLoggingCycle);
        txtAccessKey = findViewById(R.id.txtAccessKey);
        spinnerL1_1 = findViewById(R.id.spinnerL1_1);
        spinnerH1_1 = findViewById(R.id.spinnerH1_1);
        etxtDescription = findViewById(R.id.etxtDescription);
        btnSave = findViewById(R.id.btnSave);

        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled for 2000 ms so a second tap cannot open a second
                // ConfigAccessKeyActivity. The current key and level "-1" are passed along, and
                // the new key returns in onActivityResult under request code 2.
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent();
                intent.setClass(BT05ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bnd = new Bundle();
                bnd.putString("Password", Config_Password);
                bnd.putString("Level", "-1");
                intent.putExtras(bnd);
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
            public void onClick(View view) {
                SaveConfig();
            }
        });

        // A missing extra throws and skips the rest of this block. For example, without "Password"
        // the earlier fields are set and Password stays "", which later leads to the password
        // prompt. Without "Mac", InMac stays null and the check below closes the screen.
        try {
            InMac = getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            etxtDeviceID.setText(getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT05));
            Password = getIntent().getExtras().getString("Password").toUpperCase();
        } catch (Exception ex) {
        }

        // The pattern needs six pairs of uppercase hex digits joined by colons. toUpperCase above
        // lets lowercase input pass, while other separators such as dashes fail.
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
            return;
        }
        try {
            // Cache errors are ignored; InputPassword checks _Cache for null before using it.
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();
        } catch (Exception ex) {
        }
        // The broadcast interval row is hidden, but its spinner is still built and its selection
        // is still sent during a save.
        layoutBroadcastInterval.setVisibility(View.GONE);
        // SetControl must run before ReadConfig so the adapters exist when the read callbacks call
        // setSelection.
        SetControl();
        ReadConfig();
    }

    public void SetControl() {
        try {
            layoutDeviceID.setVisibility(View.GONE);
            SetBroadcastIntervalSpinner();
            SetTransmitPowerSpinner();
            // Hours run 0–1 and minutes and seconds 0–59, so the largest possible cycle, 1 h 0 m 0
            // s, equals the 3600 s limit.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 1);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);
            // Each listener passes 0, which makes ShowLoggingCycle recompute the interval from all
            // three spinners.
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

            // 81 entries from "-20" to "60": position p holds p − 20, so position 0 is −20 and
            // position 80 is 60. Both limit spinners share this adapter.
            String[] list = new String[81];
            for (int i = 0; i < 81; i++) {
                list[i] = "" + (i - 20);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    R.layout.app_widgets_spinner_item, list);
            adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerL1_1.setAdapter(adapter);
            spinnerH1_1.setAdapter(adapter);
            // Default limits of 2 and 8 select positions 22 and 28.
            SetTemperatureSpinner("L1", 2);
            SetTemperatureSpinner("H1", 8);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Builds MaxNo + 1 entries where position i holds i, padded to two characters by
     * StringUtil.PadLeft. getSelectedItemPosition therefore returns the numeric value directly;
     * MaxNo 59 gives 60 entries.
     */
    public void SetTimeSpanSpinner(Spinner s, int MaxNo) {
        String[] list = new String[(MaxNo + 1)];
        for (int i = 0; i <= MaxNo; i++) {
            list[i] = StringUtil.PadLeft("" + i, 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        s.setAdapter(adapter);
    }

    /**
     * Builds endYear − startYear + 1 entries beginning at startYear, padded to four characters.
     * For example, start 5 and end 7 give three entries. endYear one below startYear gives an
     * empty list, and anything lower makes the array size negative.
     */
    public void SetTimeSpanSpinnerYear(Spinner s, int startYear, int endYear) {
        int count = endYear - startYear + 1;
        String[] list = new String[count];
        for (int i = 0; i < count; i++) {
            list[i] = StringUtil.PadLeft("" + (startYear + i), 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        s.setAdapter(adapter);
    }

    /**
     * Twelve entries: month m sits at position m − 1.
     */
    public void SetTimeSpanSpinnerMonth(Spinner s) {
        String[] list = new String[12];
        for (int i = 0; i < 12; i++) {
            list[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        s.setAdapter(adapter);
    }

    /**
     * Always 31 entries, whatever the month; day d sits at position d − 1.
     */
    public void SetTimeSpanSpinnerDay(Spinner s) {
        String[] list = new String[31];
        for (int i = 0; i < 31; i++) {
            list[i] = StringUtil.PadLeft("" + (i + 1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        s.setAdapter(adapter);
    }

    /**
     * Broadcast interval choices in seconds, in the same order as the lookup list in the overload
     * below.
     */
    public void SetBroadcastIntervalSpinner() {
        String[] list = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(adapter);
    }

    /**
     * Matches interval / 1000 using integer division, so 2500 ms becomes 2 and selects position 1.
     * An unmatched value selects position 0, "1".
     */
    public void SetBroadcastIntervalSpinner(long interval) {
        String[] list = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10"};
        int selectID = 0;
        for (int i = 0; i < list.length; i++) {
            if ((Integer.parseInt(list[i].replace("+", ""))) == (int) (interval / 1000)) {
                selectID = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(selectID);
    }

    /**
     * Transmit power choices in the same order as the lookup list in the overload below.
     */
    public void SetTransmitPowerSpinner() {
        String[] list = {"+4", "0", "-4", "-8", "-12", "-16", "-30"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                R.layout.app_widgets_spinner_item, list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(adapter);
    }

    /**
     * An exact match is needed: −8 selects position 3, while an unlisted value such as 2 selects
     * position 0, "+4".
     */
    public void SetTransmitPowerSpinner(int power) {
        String[] list = {"+4", "0", "-4", "-8", "-12", "-16", "-30"};
        int selectID = 0;
        for (int i = 0; i < list.length; i++) {
            if ((Integer.parseInt(list[i].replace("+", ""))) == (power)) {
                selectID = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(selectID);
    }

    /**
     * Turns the spinner position back into a temperature, position − 20. Only "H1" and "L1" are
     * recognised; any other ID returns NaN.
     */
    public double GetTemperatureSpinner(String ID) {
        double Temperature = Double.NaN;
        try {
            if (ID.equals("H1")) {
                int nowSelect = spinnerH1_1.getSelectedItemPosition();
                Temperature = Double.parseDouble("" + (nowSelect - 20));
            } else if (ID.equals("L1")) {
                int nowSelect = spinnerL1_1.getSelectedItemPosition();
                Temperature = Double.parseDouble("" + (nowSelect - 20));
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: " + ID + " " + Temperature);
        } catch (Exception ex) {
            return Double.NaN;
        }
        return Temperature;
    }

    /**
     * The int cast truncates toward zero, so 7.9 selects position 27 and −3.5 selects position 17.
     * Values outside −20 to 60 are checked before truncation and leave the selection unchanged.
     */
    public void SetTemperatureSpinner(String ID, double Temperature) {
        int b = (int) Temperature;
        try {
            LogUtil.i(TAG, "SetTemperatureSpinner:" + ID + " " + Temperature + ">>" + b);
            if (Temperature < -20 || Temperature > 60) {
                return;
            }
            if (ID.equals("H1")) {
                spinnerH1_1.setSelection(b + 20);
            } else if (ID.equals("L1")) {
                spinnerL1_1.setSelection(b + 20);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a numeric, masked password of up to six characters, prefilled with the current one.
     * The dialog cannot be dismissed by touching outside it. OK stores the password in the cache
     * and retries Unlock, and onUnlock re-prompts if it is wrong; cancel closes the screen.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (StringUtil.IsNullOrEmpty(Password) == false) {
            txtPassword.setText(Password);
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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

    /**
     * A device already known to AppBase for InMac is reused at once. Otherwise BleManager
     * connects, and InitConfigManager runs later from onConnectSuccess.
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
     * The manager is bound only once, to _BleDevice and configCallback. After that the user is
     * prompted for a password or an unlock is sent, and any exception closes the screen.
     */
    public void InitConfigManager() {
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            if (StringUtil.IsNullOrEmpty(Password)) {
                InputPassword();
            } else {
                Unlock();
            }
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    /**
     * With a live connection the read starts at once, without a new unlock. Otherwise it resumes
     * from onUnlock after Connect.
     */
    public void ReadConfig() {
        if (IsReading) return;
        IsReading = true;
        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (_ConfigManager.IsCnnected() == false) {
            Connect();
            return;
        }
        StartReadConfig();
    }

    /**
     * The progress dialog opened here stays until OnReadConfig closes it.
     */
    private void StartReadConfig() {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            _ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false, null);
        }
    }

    /**
     * The result arrives in onUnlock; an exception while sending closes the screen.
     */
    public void Unlock() {
        if (_ConfigManager == null) return;
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
            return;
        }
    }

    /**
     * The flag guard means only the first call per read has any effect, so a late reply after the
     * chain has ended is ignored. A failure closes the screen once the user confirms the dialog.
     */
    public void OnReadConfig(boolean success, String msg) {
        if (IsReading == false) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (!success) {
            AppBase.RemoveBleDevice(_BleDevice);
            if (msg == null || msg.isEmpty()) {
                msg = AppBase.GetString(R.string.l_024);
            }
            _AlertDialog = new AlertDialog.Builder(BT05ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(msg)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
        IsReadCompleted = true;
    }

    /**
     * Checks run in order: the name must be at most 7 UTF-8 bytes, the cycle within 10–3600 s, the
     * low limit below the high one, and the description at most 56 bytes. Seven ASCII letters pass
     * the name check, but three 3-byte CJK characters (9 bytes) fail it. The first failing check
     * shows a dialog, and any exception returns false without a message.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String DeviceName = etxtDeviceName.getText().toString();
            if (!StringUtil.IsNullOrEmpty(DeviceName)) {
                if (DeviceName.getBytes("UTF-8").length > 7) {
                    AppBase.ShowDialog(BT05ConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 7));
                    return false;
                }
            }
            long Cycle = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                    + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                    + spinnerLoggingInterval_S.getSelectedItemPosition();
            // For example, 0 h 0 m 9 s (9) and 1 h 0 m 1 s (3601) are both rejected.
            if (Cycle < 10 || Cycle > 3600) {
                AppBase.ShowDialog(BT05ConfigActivity.this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(3600)));
                return false;
            }
            double l = GetTemperatureSpinner("L1");
            double h = GetTemperatureSpinner("H1");
            // Equal limits are rejected too, for example 8 and 8.
            if (l >= h) {
                AppBase.ShowDialog(BT05ConfigActivity.this, getString(R.string.l_280));
                return false;
            }
            String Description = etxtDescription.getText().toString();
            if (!StringUtil.IsNullOrEmpty(Description)) {
                if (Description.getBytes("UTF-8").length > 56) {
                    AppBase.ShowDialog(BT05ConfigActivity.this, String.format(AppBase.GetString(R.string.l_033), 56));
                    return false;
                }
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Validation runs before the flag is set, so a rejected form does not block later saves.
     * Connection handling then matches ReadConfig.
     */
    public void SaveConfig() {
        if (IsWriting) return;
        if (!CheckConfigurationParameters()) {
            return;
        }
        IsWriting = true;
        if (_ConfigManager == null) {
            Connect();
            return;
        }
        if (_ConfigManager.IsCnnected() == false) {
            Connect();
            return;
        }

        StartSaveConfig();
    }

    /**
     * The write chain begins with the device name from etxtDeviceName; an empty name passes
     * validation and is sent as is.
     */
    private void StartSaveConfig() {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            String deviceID = etxtDeviceName.getText().toString();
            _ConfigManager.SetDeviceName(deviceID);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Uses the same guard as OnReadConfig. Success only clears the flag and the progress dialog;
     * the completion dialog comes from onSetSaveChanged.
     */
    public void OnSaveConfig(boolean success, String msg) {
        if (IsWriting == false) {
            return;
        }
        IsWriting = false;
        AppBase.CloseProgressDialog();
        if (!success) {
            AppBase.RemoveBleDevice(_BleDevice);
            _AlertDialog = new AlertDialog.Builder(BT05ConfigActivity.this)
                    .setTitle(R.string.l_023)
                    .setMessage(getString(R.string.l_026) + (msg == null ? "" : msg))
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
            return;
        }
    }

    /**
     * Request code 2 replaces Config_Password, which is written on the next save through
     * SetPassword. Request code 0 copies "result" into the name field. A missing intent or extra
     * is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        try {
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    String scanResult = intent.getExtras().getString("result");
                    etxtDeviceName.setText(scanResult);
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    intent.getExtras().getString("configName");
                }
            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    Config_Password = intent.getExtras().getString("Password");
                    txtAccessKey.setText(R.string.l_032);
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
     * rtc_Count = 86400 / interval, the records per 86400 s; count = 12000 / rtc_Count. For 60 s
     * this gives 1440, then 8; for 3600 s it gives 24, then 500. An interval of 0 from the
     * spinners, or one above 86400, divides by zero: the error is logged and the label is left
     * unchanged.
     */
    public void ShowLoggingCycle(long interval) {
        try {
            int MaxNumberOfRecords = 12000;
            long max_time = 86400;
            if (interval == 0) {
                interval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600
                        + spinnerLoggingInterval_M.getSelectedItemPosition() * 60
                        + spinnerLoggingInterval_S.getSelectedItemPosition();
            }
            int rtc_Count = (int) (max_time / interval);
            int count = (int) (MaxNumberOfRecords / rtc_Count);
            txtLoggingCycle.setText(count + " " + getString(R.string.l_034));
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }
}
