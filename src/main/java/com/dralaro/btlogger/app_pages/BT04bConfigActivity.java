/*
 * Shows and edits the settings of one BLE temperature logger, identified by the MAC address passed
 * in the launching intent: name, broadcast interval, transmit power, logging interval, low and
 * high temperature alarm, description and access key. Reading and saving work the same way: set
 * IsReading or IsWriting, connect if needed, unlock with the stored password, then run a fixed
 * chain of ConfigManager requests. In that chain each IConfigCallback result issues the next
 * request, and any failure ends in OnReadConfig or OnSaveConfig. The two flags carry the pending
 * operation across connect, password entry and unlock, and stop a second read or save from
 * starting while one is running.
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
import com.obvania.devices.bt04b.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BT04bConfigActivity extends AppCompatActivity {
    private final String TAG = "BT04bConfigActivity";
    private ImageView btnBack;
    private TextView labDeviceType;
    private TextView labDeviceID;
    private EditText etxtDeviceName;
    private LinearLayout layoutBroadcastInterval;
    private Spinner spinnerBroadcastInterval;
    private Spinner spinnerTransmitPower;
    private Spinner spinnerLoggingInterval_H;
    private Spinner spinnerLoggingInterval_M;
    private Spinner spinnerLoggingInterval_S;
    private TextView txtLoggingCycle;
    private TextView txtAccessKey;
    private Spinner spinnerL1_1;
    private Spinner spinnerH1_1;
    private EditText etxtDescription;
    private LinearLayout btnSave;

    /**
     * Upper-cased MAC taken from the "Mac" extra; onCreate closes the screen unless it has the
     * form XX:XX:XX:XX:XX:XX in hex.
     */
    public String InMac = null;
    /**
     * Connected device handed to ConfigManager; null means not connected, and Connect and
     * onConnectSuccess only adopt a device while it is null.
     */
    public BleDevice _BleDevice = null;
    /**
     * Password used to unlock the device; an empty value makes InitConfigManager ask the user
     * before unlocking.
     */
    public String Password = "";
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * IsReading and IsWriting mark which request chain is pending, so onUnlock knows whether to
     * resume reading or saving and the Start methods are not entered twice.
     */
    public boolean IsReading = false;
    public boolean IsWriting = false;
    /**
     * Set only after the whole read chain succeeds; onConnectFail uses it to keep the screen open
     * when settings are already on show.
     */
    public boolean IsReadCompleted = false;
    public List<AlarmSetting> TempAlarmList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt04b_config);
        btnBack = (ImageView) super.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnBack.setEnabled(false);
                finish();
            }
        });
        labDeviceType = (TextView) super.findViewById(R.id.labDeviceType);
        labDeviceID = (TextView) super.findViewById(R.id.labDeviceID);
        etxtDeviceName = (EditText) super.findViewById(R.id.etxtDeviceName);
        layoutBroadcastInterval = (LinearLayout) super.findViewById(R.id.layoutBroadcastInterval);
        spinnerBroadcastInterval = (Spinner) super.findViewById(R.id.spinnerBroadcastInterval);
        spinnerTransmitPower = (Spinner) super.findViewById(R.id.spinnerTransmitPower);
        spinnerLoggingInterval_H = (Spinner) super.findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = (Spinner) super.findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = (Spinner) super.findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = (TextView) super.findViewById(R.id.txtLoggingCycle);
        txtAccessKey = (TextView) super.findViewById(R.id.txtAccessKey);
        spinnerL1_1 = (Spinner) super.findViewById(R.id.spinnerL1_1);
        spinnerH1_1 = (Spinner) super.findViewById(R.id.spinnerH1_1);
        etxtDescription = (EditText) super.findViewById(R.id.etxtDescription);
        btnSave = (LinearLayout) super.findViewById(R.id.btnSave);

        // Opens the access key screen with the key chosen so far and level "-1"; the result comes
        // back under request code 2 in onActivityResult.
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled for two seconds so a double tap cannot start the access key screen
                // twice.
                txtAccessKey.setEnabled(false);
                Intent intent = new Intent(BT04bConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle _SelectBundle = new Bundle();
                _SelectBundle.putString("Password", Config_Password);
                _SelectBundle.putString("Level", "-1");
                intent.putExtras(_SelectBundle);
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

        // Extras are read in this order, so a missing "DeviceId" or "Password" leaves Password
        // empty while InMac is still set; a missing "Mac" leaves InMac null and the check below
        // closes the screen.
        try {
            InMac = super.getIntent().getExtras().getString("Mac").toUpperCase();
            labDeviceID.setText(super.getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT04B));
            Password = super.getIntent().getExtras().getString("Password").toUpperCase();
        } catch (Exception ex) {
        }
        if (StringUtil.IsNullOrEmpty(InMac) || !InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})")) {
            AppBase.ShowTips(getString(R.string.l_010));
            this.finish();
            return;
        }

        // Builds the cache for this device and loads it; a failure leaves _Cache null or unloaded,
        // which InputPassword copes with.
        try {
            _Cache = new DeviceInfoCache(InMac);
            _Cache.GetCache();
        } catch (Exception ex) {
        }

        // The broadcast row is hidden, but its spinner still holds the interval read from the
        // device and onSetDateTime writes it back on save.
        layoutBroadcastInterval.setVisibility(View.GONE);

        // Adapters must be set before ReadConfig, because the read callbacks select spinner
        // positions by index.
        SetControl();
        ReadConfig();
    }

    /**
     * Fills every spinner with its choices, links the three logging-interval spinners to the cycle
     * label, and selects the default alarm limits of 2 and 8.
     */
    public void SetControl() {
        try {
            SetBroadcastIntervalSpinner();
            SetTransmitPowerSpinner();
            // The hour spinner offers only 00 and 01, and minutes and seconds offer 00 to 59, so
            // each position equals its value; the largest interval that can be picked is 1:59:59.
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 1);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);
            spinnerLoggingInterval_H.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Passing 0 makes ShowLoggingCycle recompute the interval from the current
                    // spinner positions.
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

            // 131 entries from -30 to 100, so position p stands for p - 30; for example, position
            // 32 is 2.
            String[] nums = new String[131];
            for (int i = 0; i < nums.length; i++) {
                nums[i] = (i - 30) + "";
            }
            ArrayAdapter<String> adapterTemperature = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, nums);
            adapterTemperature.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerL1_1.setAdapter(adapterTemperature);
            // Both limit spinners share one adapter because they offer the same range and map
            // positions the same way.
            spinnerH1_1.setAdapter(adapterTemperature);
            SetTemperatureSpinner("L1", 2);
            SetTemperatureSpinner("H1", 8);

        } catch (Exception ex) {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Builds entries 0 through timespan padded to two digits; for example, timespan 59 gives 60
     * entries "00" to "59".
     */
    public void SetTimeSpanSpinner(Spinner spinner, int timespan) {
        String[] nums = new String[timespan + 1];
        for (int i = 0; i <= timespan; i++) {
            nums[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> adapterTimeSpan = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, nums);
        adapterTimeSpan.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapterTimeSpan);
    }

    /**
     * Gives max - start_year + 1 entries starting at start_year, each padded to four digits.
     */
    public void SetTimeSpanSpinnerYear(Spinner spinner, int start_year, int max) {
        int count = max - start_year + 1;
        String[] nums = new String[count];
        for (int i = 0; i < count; i++) {
            nums[i] = StringUtil.PadLeft((start_year + i) + "", 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, nums);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void SetTimeSpanSpinnerMonth(Spinner spinner) {
        String[] nums = new String[12];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, nums);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    public void SetTimeSpanSpinnerDay(Spinner spinner) {
        String[] nums = new String[31];
        for (int i = 0; i < nums.length; i++) {
            nums[i] = StringUtil.PadLeft((i + 1) + "", 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, nums);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }

    /**
     * Entries 1 to 10; onSetDateTime multiplies the chosen entry by 1000 to get the value sent to
     * the device.
     */
    public void SetBroadcastIntervalSpinner() {
        String[] Nums = new String[10];
        Nums[0] = "1";
        Nums[1] = "2";
        Nums[2] = "3";
        Nums[3] = "4";
        Nums[4] = "5";
        Nums[5] = "6";
        Nums[6] = "7";
        Nums[7] = "8";
        Nums[8] = "9";
        Nums[9] = "10";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Nums);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(adapter);
    }

    /**
     * Selects the entry equal to the device value divided by 1000 with integer division; for
     * example, 5000 gives 5 and index 4, and a value with no match such as 15000 falls back to
     * index 0.
     */
    public void SetBroadcastIntervalSpinner(long value) {
        try {
            String[] Nums = new String[10];
            Nums[0] = "1";
            Nums[1] = "2";
            Nums[2] = "3";
            Nums[3] = "4";
            Nums[4] = "5";
            Nums[5] = "6";
            Nums[6] = "7";
            Nums[7] = "8";
            Nums[8] = "9";
            Nums[9] = "10";

            int index = 0;
            for (int i = 0; i < Nums.length; i++) {
                // The entries have no "+" sign, but the same parse as the power list is kept so
                // both lookups read alike.
                int tempValue = Integer.parseInt(Nums[i].replace("+", ""));
                if (tempValue == (int) (value / 1000)) {
                    index = i;
                    break;
                }
            }
            spinnerBroadcastInterval.setSelection(index);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetBroadcastIntervalSpinner: " + ex.getMessage());
        }
    }

    /**
     * Entries are ordered from the strongest to the weakest power; "+4" keeps its sign for display
     * and has it stripped when parsed.
     */
    public void SetTransmitPowerSpinner() {
        String[] Nums = new String[7];
        Nums[0] = "+4";
        Nums[1] = "0";
        Nums[2] = "-4";
        Nums[3] = "-8";
        Nums[4] = "-12";
        Nums[5] = "-16";
        Nums[6] = "-30";

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, Nums);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(adapter);
    }

    /**
     * Finds the entry equal to value after dropping "+"; for example, -8 gives index 3 and 4 gives
     * index 0, and an unknown value also falls back to index 0.
     */
    public void SetTransmitPowerSpinner(int value) {
        try {
            String[] Nums = new String[7];
            Nums[0] = "+4";
            Nums[1] = "0";
            Nums[2] = "-4";
            Nums[3] = "-8";
            Nums[4] = "-12";
            Nums[5] = "-16";
            Nums[6] = "-30";

            int index = 0;
            for (int i = 0; i < Nums.length; i++) {
                int tempValue = Integer.parseInt(Nums[i].replace("+", ""));
                if (tempValue == value) {
                    index = i;
                    break;
                }
            }
            spinnerTransmitPower.setSelection(index);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SetTransmitPowerSpinner: " + ex.getMessage());
        }
    }

    /**
     * Turns the selected position back into a temperature by subtracting 30; for example, position
     * 38 gives 8.0. Names other than "H1" and "L1" return NaN.
     */
    public double GetTemperatureSpinner(String name) {
        double value = Double.NaN;
        try {
            if (name.equals("H1")) {
                value = Double.parseDouble((spinnerH1_1.getSelectedItemPosition() - 30) + "");
            } else if (name.equals("L1")) {
                value = Double.parseDouble((spinnerL1_1.getSelectedItemPosition() - 30) + "");
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: " + name + " " + value);
        } catch (Exception ex) {
            return Double.NaN;
        }

        return value;
    }

    /**
     * Truncates toward zero before selecting, so 2.7 selects position 32 (2) and -5.5 selects
     * position 25 (-5).
     */
    public void SetTemperatureSpinner(String name, double value) {
        int valueInt = (int) value;
        try {
            LogUtil.i(TAG, "SetTemperatureSpinner:" + name + " " + value + ">>" + valueInt);
            // The range is checked on the raw double, so values outside -30 to 100, such as 100.4,
            // leave the current selection unchanged.
            if (!(value >= -30 && value <= 100)) {
                return;
            }
            if (name.equals("H1")) {
                spinnerH1_1.setSelection(new Double(valueInt + 30).intValue());
            } else if (name.equals("L1")) {
                spinnerL1_1.setSelection(new Double(valueInt + 30).intValue());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for a numeric key of up to six digits, prefilled with the current Password; the dialog
     * cannot be dismissed, so the user must either unlock or leave the screen.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }
        new AlertDialog.Builder(this).setTitle(R.string.l_018).setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The entered key is saved to the device cache before unlocking, so it
                            // is offered again next time even if unlocking then fails.
                            Password = txtPassword.getText().toString();
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception ex) {
                        }

                        // Unlock runs after the dialog closes; the pending IsReading or IsWriting
                        // flag lets onUnlock resume the right chain.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();
                            }
                        });
                    }
                }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setCancelable(false)
                .show();
    }

    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            // The progress dialog opened here is closed by whichever of success, failure or
            // disconnect follows.
            AppBase.ShowProgressDialog(BT04bConfigActivity.this, getString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            if (!IsReadCompleted) {
                finish();
            }
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // The null check stops a repeated success callback from initializing and unlocking a
            // second time.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            _BleDevice = null;
            IsWriting = false;
            IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };

    /**
     * Reuses a device already known to AppBase when there is one; otherwise it starts a connection
     * whose result arrives in bleGattCallback, which then calls InitConfigManager.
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
     * Creates ConfigManager only once per screen, then unlocks, asking for a password first if
     * none is stored; any exception closes the screen.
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
     * The flag is set before connecting, so the read starts from onUnlock once the link and unlock
     * succeed; a second call during this time is ignored.
     */
    public void ReadConfig() {
        if (IsReading) {
            return;
        }
        IsReading = true;

        if (_ConfigManager == null) {
            Connect();
            return;
        }
        // A ConfigManager that has lost its link goes back through Connect, which leads to a fresh
        // unlock before reading.
        if (!_ConfigManager.IsCnnected()) {
            Connect();
            return;
        }
        StartReadConfig();
    }

    /**
     * Starts the read chain; each result callback asks for the next item: device info, date and
     * time, broadcast, logging, PDF and alarm settings.
     */
    private void StartReadConfig() {
        try {
            AppBase.ShowProgressDialog(BT04bConfigActivity.this, getString(R.string.l_021));
            this._ConfigManager.GetDeviceInfo();
        } catch (Exception ex) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + ex.toString());
            OnReadConfig(false, null);
        }
    }

    /**
     * Does nothing until ConfigManager exists; the result arrives in onUnlock.
     */
    public void Unlock() {
        if (_ConfigManager == null) {
            return;
        }
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    private Dialog _AlertDialog;

    /**
     * Ends a read: the IsReading guard makes only the first of several reports count, so a single
     * failure dialog appears. On failure the cached device is dropped so the next attempt
     * reconnects.
     */
    public void OnReadConfig(boolean status, String message) {
        if (!IsReading) return;
        IsReading = false;
        AppBase.CloseProgressDialog();
        if (!status) {
            AppBase.RemoveBleDevice(_BleDevice);
            if (message == null || message.isEmpty()) {
                message = AppBase.GetString(R.string.l_024);
            }
            _AlertDialog = new AlertDialog.Builder(this).setTitle(R.string.l_023).setMessage(message)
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
     * Checks the inputs in order and stops at the first problem, showing one dialog; an exception
     * also counts as invalid.
     */
    private boolean CheckConfigurationParameters() {
        try {
            String name = etxtDeviceName.getText().toString();
            // The limit is counted in UTF-8 bytes, not characters; for example, "ABCDEFGH" is 8
            // bytes and is rejected, and a name of three 3-byte characters (9 bytes) is rejected
            // too.
            if (!StringUtil.IsNullOrEmpty(name) && name.getBytes("UTF-8").length > 7) {
                AppBase.ShowDialog(BT04bConfigActivity.this, String.format(AppBase.GetString(R.string.l_025), 7));
                return false;
            }

            // Spinner positions equal hours, minutes and seconds; for example, 0h 5m 30s gives
            // 330. Only 10 to 3600 passes, so 1h 0m 1s (3601) is rejected.
            long tempSpan = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            if (tempSpan < 10 || tempSpan > 3600) {
                String tips = AppBase.GetString(R.string.l_131);
                tips += String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(3600));
                AppBase.ShowDialog(BT04bConfigActivity.this, tips);
                return false;
            }

            double MinValue = GetTemperatureSpinner("L1");
            double MaxValue = GetTemperatureSpinner("H1");
            // Equal limits are rejected as well; the low limit must be strictly below the high
            // one.
            if (MinValue >= MaxValue) {
                String tips = getString(R.string.l_280);
                AppBase.ShowDialog(BT04bConfigActivity.this, tips);
                return false;
            }

            String description = etxtDescription.getText().toString();
            // The description limit is 56 UTF-8 bytes, checked on the untrimmed text even though
            // onSetLogSetting sends the trimmed text.
            if (!StringUtil.IsNullOrEmpty(description) && description.getBytes("UTF-8").length > 56) {
                AppBase.ShowDialog(BT04bConfigActivity.this, String.format(AppBase.GetString(R.string.l_033), 56));
                return false;
            }
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Inputs are checked before IsWriting is set, so invalid input leaves no save pending;
     * otherwise the flow mirrors ReadConfig.
     */
    public void SaveConfig() {
        if (IsWriting) return;
        if (!CheckConfigurationParameters()) return;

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

    /**
     * Starts the save chain with the device name; each success callback sends the next item: date
     * and time, broadcast, logging, PDF, alarm, optional access key, then SetSaveChanged.
     */
    private void StartSaveConfig() {
        try {
            AppBase.ShowProgressDialog(BT04bConfigActivity.this, getString(R.string.l_021));
            String deviceName = etxtDeviceName.getText().toString();
            _ConfigManager.SetDeviceName(deviceName);
        } catch (Exception ex) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + ex.toString());
            OnSaveConfig(false, null);
        }
    }

    /**
     * Ends a save only while one is pending. Success closes the progress dialog quietly, because
     * onSetSaveChanged shows the success message itself.
     */
    public void OnSaveConfig(boolean status, String message) {
        if (IsWriting) {
            IsWriting = false;
            AppBase.CloseProgressDialog();
            if (!status) {
                AppBase.RemoveBleDevice(_BleDevice);
                _AlertDialog = new AlertDialog.Builder(this).setTitle(R.string.l_023)
                        .setMessage(getString(R.string.l_026) + (message == null ? "" : message))
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Access key written to the device during save; set by the access key screen, or defaulted to
     * the unlock password after the first successful unlock.
     */
    public String Config_Password = "";

    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onUnlock(boolean isUnlockSuccess, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isUnlockSuccess);
            if (isUnlockSuccess) {
                // The device unlocked but reported the key as invalid. Clear the stored password
                // and ask for it again; the pending read or save resumes after the new unlock.
                if (!passwordValid) {
                    Password = "";
                    AppBase.ShowTips(AppBase.GetString(R.string.l_264));
                    InputPassword();
                    return;
                }

                // Defaulting to the unlock password means a save with no new key chosen writes
                // back the key already in use.
                if (StringUtil.IsNullOrEmpty(Config_Password)) {
                    Config_Password = Password;
                }
                if (IsReading) {
                    StartReadConfig();
                } else if (IsWriting) {
                    StartSaveConfig();
                }
            } else {
                // A failed unlock ends whichever operation was pending with its failure dialog.
                if (IsReading) {
                    OnReadConfig(false, null);
                } else if (IsWriting) {
                    OnSaveConfig(false, null);
                }
            }
        }

        @Override
        public void onDeviceInfo(boolean isSuccess, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (isSuccess) {
                if (!StringUtil.IsNullOrEmpty(deviceName)) {
                    etxtDeviceName.setText(deviceName);
                }
                txtAccessKey.setText(R.string.l_032);
                // Starts the next step of the read chain; the device's reply arrives in
                // onGetDateTime.
                _ConfigManager.GetDateTime();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceName(boolean isSuccess) {
            if (isSuccess) {
                // Saving always sets the device clock to the phone's current time; the other
                // arguments are passed as zero or false.
                long date = new Date().getTime();
                _ConfigManager.SetDateTime(0, false, 0, date);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetDeviceID(boolean isSuccess) {
        }

        // The date and time read from the device are not shown; success only moves the read chain
        // on to the broadcast settings.
        @Override
        public void onGetDateTime(boolean isSuccess, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (isSuccess) {
                _ConfigManager.GetBroadcastSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetDateTime(boolean isSuccess) {
            if (isSuccess) {
                try {
                    // For example, entry "3" is sent as 3000 and power "+4" as 4.
                    long interval = Integer.parseInt(spinnerBroadcastInterval.getSelectedItem().toString()) * 1000;
                    int power = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", ""));
                    _ConfigManager.SetBroadcastSetting(interval, power, 0);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetBroadcastSetting(boolean isSuccess, long broadcastInterval, int transmitPower, int transmitRate) {
            if (isSuccess) {
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);
                _ConfigManager.GetLogSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetBroadcastSetting(boolean isSuccess) {
            if (isSuccess) {
                try {
                    // The interval is sent in seconds, computed as in
                    // CheckConfigurationParameters; for example, 0h 5m 30s sends 330.
                    long logInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
                    _ConfigManager.SetLogSetting(logInterval, 0, false, false, 0, false, 0, 0, 0, 0);
                } catch (Exception ex) {
                    OnSaveConfig(false, null);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetLogSetting(boolean isSuccess, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (isSuccess) {
                try {
                    // Elements 1, 2 and 3 of GetTimeSpan's result select the hour, minute and
                    // second positions; an error here is only logged, so the read chain still goes
                    // on to the PDF settings.
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    ShowLoggingCycle(interval);
                } catch (Exception e) {
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + e.toString());
                }
                _ConfigManager.GetPDFSetting();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetLogSetting(boolean isSuccess) {
            if (isSuccess) {
                // The description is trimmed before sending; the language argument is empty and
                // the show flag is always true.
                String Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting("", true, Description);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetPDFSetting(boolean isSuccess, String language, boolean showData, String description) {
            if (isSuccess) {
                if (!StringUtil.IsNullOrEmpty(description)) {
                    etxtDescription.setText(description);
                }
                _ConfigManager.GetAlarm();
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetPDFSetting(boolean isSuccess) {
            if (isSuccess) {
                // Always writes a single alarm entry with both limits enabled, taken from the
                // spinners; for example, low 2 and high 8.
                TempAlarmList = new ArrayList<AlarmSetting>();
                AlarmSetting temp = new AlarmSetting();
                temp.L_Enable = true;
                temp.L = GetTemperatureSpinner("L1");
                temp.H_Enable = true;
                temp.H = GetTemperatureSpinner("H1");
                TempAlarmList.add(temp);

                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onGetAlarm(boolean isSuccess, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (isSuccess) {
                // Only the first entry is shown; a null or empty list keeps the current limits,
                // which are 2 and 8 unless changed.
                if (tempAlarmList != null) {
                    TempAlarmList = tempAlarmList;
                    if (TempAlarmList != null && TempAlarmList.size() > 0) {
                        AlarmSetting temp = TempAlarmList.get(0);
                        SetTemperatureSpinner("L1", temp.getL());
                        SetTemperatureSpinner("H1", temp.getH());
                    }
                }
                OnReadConfig(true, null);
            } else {
                OnReadConfig(false, null);
            }
        }

        @Override
        public void onSetAlarm(boolean isSuccess) {
            if (isSuccess) {
                // The access key is written only when one is known; either path then ends with
                // SetSaveChanged.
                if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                    _ConfigManager.SetPassword(-1, Config_Password);
                } else {
                    _ConfigManager.SetSaveChanged(false);
                }
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onSetPassword(boolean isSuccess) {
            if (isSuccess) {
                _ConfigManager.SetSaveChanged(false);
            } else {
                OnSaveConfig(false, null);
            }
        }

        @Override
        public void onNotify(boolean isSuccess) {
        }

        @Override
        public void onSetSaveChanged(boolean isSuccess) {
            if (isSuccess) {
                // IsWriting is copied first because OnSaveConfig clears it, and the success dialog
                // must only appear when a save was really pending.
                boolean _IsWriting = IsWriting;
                try {
                    // Drops the cached device so the next operation reconnects, then waits one
                    // second before reporting success.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                OnSaveConfig(true, null);
                if (_IsWriting) {
                    _AlertDialog = new AlertDialog.Builder(BT04bConfigActivity.this)
                            .setTitle(R.string.l_023).setMessage(R.string.l_027)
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
        public void onStartDfu(boolean status) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        try {
            // Code 0 copies the "result" extra into the device name field; code 2 receives the
            // access key chosen on the screen opened from txtAccessKey.
            if (requestCode == 0) {
                if (resultCode == RESULT_OK) {
                    String result = data.getExtras().getString("result");
                    etxtDeviceName.setText(result);
                }
            } else if (requestCode == 1) {
                if (resultCode == RESULT_OK) {
                    data.getExtras().getString("configName");
                }
            } else if (requestCode == 2) {
                if (resultCode == RESULT_OK) {
                    // The new key is only held here and reaches the device in the next save,
                    // through onSetAlarm.
                    Config_Password = data.getExtras().getString("Password");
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
     * Estimates the recording span from the interval: 12000 divided by the number of readings per
     * day, using integer division. For example, 60 s gives 86400 / 60 = 1440 per day and 12000 /
     * 1440 = 8; 0h 0m 0s gives a division by zero, which the catch only logs.
     */
    public void ShowLoggingCycle(long loggingInterval) {
        try {
            // Zero is the signal used by the spinner listeners to read the interval from the
            // current selection instead.
            if (loggingInterval == 0) {
                loggingInterval = spinnerLoggingInterval_H.getSelectedItemPosition() * 3600 + spinnerLoggingInterval_M.getSelectedItemPosition() * 60 + spinnerLoggingInterval_S.getSelectedItemPosition();
            }

            int size = (int) (12000L / (86400L / loggingInterval));
            txtLoggingCycle.setText(size + " " + getString(R.string.l_034));
        } catch (Exception ex) {
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }
}
