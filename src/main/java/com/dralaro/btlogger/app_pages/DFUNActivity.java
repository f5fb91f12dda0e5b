/*
 * Runs a firmware update for one Bluetooth device given by the MAC and device type in the
 * launching intent. Download fetches the firmware image unless a file with the expected name
 * already exists, then goes either straight to Dfu (IsInterrupt) or to EnterDfu, which connects,
 * sets up a ConfigManager, enables notifications, unlocks with the password and requests DFU mode.
 * Each step is started from the previous step's callback, ending in Dfu, which reads the file off
 * the main thread and hands the bytes to DfuService in RunDfu. OnSucceed and OnFail clear the
 * IsUpgrading guard and show a dialog that closes the page.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceType;
import com.obvania.devices.DfuService;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.IDfuCallback;
import com.obvania.devices.bt06.ConfigManager;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Utils.DownloadFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class DFUNActivity extends Activity {
    public final String TAG = "DFUNActivity";
    private ImageView btnBack;
    private TextView txtProgress;
    private ProgressBar pbarProgress;
    private TextView txtSpeed;

    /**
     * Main-thread handler used for the delayed starts of the download and of the file read;
     * Download and Dfu each replace it with a new instance, and onDestroy clears pending posts
     * only on the latest one.
     */
    private Handler _Handler = null;
    /**
     * Upper-cased MAC from the intent, used to look up a cached BleDevice, to connect, and as the
     * key for the DfuService listener.
     */
    public String _DeviceMac = null;
    /**
     * Stays Unknown if the extras can't be read; its name and firmware version make up the
     * firmware file name.
     */
    public DeviceType _DeviceType = DeviceType.Unknown;
    /**
     * True only when the intent carries IsInterrupt == 1; then a cached or freshly downloaded file
     * leads straight to Dfu, skipping the connect, unlock and StartDfu steps.
     */
    public boolean IsInterrupt = false;
    /**
     * Set once per connection, because Connect and its callbacks only assign it while it is null;
     * cleared on connect failure or disconnect.
     */
    public BleDevice _BleDevice = null;
    /**
     * Created once in InitConfigManager and reused afterwards; EnterDfu checks its connection
     * state to decide whether to reconnect.
     */
    public ConfigManager _ConfigManager = null;
    public DfuService _DfuService = null;
    /**
     * Set by EnterDfu and cleared by OnSucceed or OnFail, so a second EnterDfu during an update
     * returns at once.
     */
    public boolean IsUpgrading = false;
    /**
     * Upper-cased password from the intent, or the value typed in InputPassword; sent by Unlock
     * and wiped when the device rejects it.
     */
    public String Password = "";
    /**
     * Per-device cache loaded in onCreate; stays null if creating or loading it throws, which
     * InputPassword checks before saving.
     */
    public DeviceInfoCache _Cache = null;
    /**
     * Firmware image read from disk in Dfu on a worker thread; left null when reading fails and
     * passed unchanged to DfuService.start.
     */
    protected byte[] DfuFileBytes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set DisplayView
        setContentView(R.layout.activity_dfun);
        // get control
        btnBack = findViewById(R.id.btnBack);
        txtProgress = findViewById(R.id.txtProgress);
        txtSpeed = findViewById(R.id.txtSpeed);
        pbarProgress = findViewById(R.id.pbarProgress);
        // process
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Missing extras throw here and are swallowed, leaving the field defaults above;
        // IsInterrupt and Password are optional keys.
        try {
            _DeviceMac = getIntent().getExtras().getString("Mac").toUpperCase();
            _DeviceType = DeviceType.valueOf(getIntent().getExtras().getString("DeviceType"));
            if (getIntent().getExtras().containsKey("IsInterrupt")) {
                IsInterrupt = (getIntent().getExtras().getInt("IsInterrupt") == 1);
            }
            if (getIntent().getExtras().containsKey("Password")) {
                Password = getIntent().getExtras().getString("Password").toUpperCase();
            }
        } catch (Exception e) {
        }
        try{
            _Cache = new DeviceInfoCache(_DeviceMac);
            _Cache.GetCache();
        } catch (Exception e){}
        // Download starts the whole update as soon as the page opens.
        InitControl();
        Download();
    }

    public void InitControl() {
        txtProgress.setText(R.string.l_291);
        pbarProgress.setProgress(0);
    }

    public void Download() {
        try {
            // The file name is type + "V" + firmware version, so type T with version 5 gives
            // TV5.bin under DfuFolderPath; an existing file counts as already downloaded, with no
            // further check of its content.
            final String FileName = _DeviceType.toString() + "V" + AppPublish.getFirmwareVersion(_DeviceType);
            final File file = new File(AppBase.DfuFolderPath, FileName + ".bin");
            if (file.exists()) {
                if (IsInterrupt) {
                    Dfu();
                } else {
                    EnterDfu();
                }
                return;
            }
            // firmware file not cached yet: download it
            final String httpUrl = AppPublish.getDfuDownloadUrl(_DeviceType);
            // No download URL for this device type: show a message whose button closes the page.
            if (httpUrl == null) {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.l_023)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.l_303)
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .show();
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtProgress.setText(getString(R.string.l_302));
                    pbarProgress.setIndeterminate(true);
                }
            });
            _Handler = new Handler(Looper.getMainLooper());
            // The download starts 1500 ms later on a new thread so it runs off the main thread;
            // its result is applied back on the UI thread.
            _Handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final boolean flag = DownloadFileUtil.GetDownloadFile(httpUrl, file);
                                Thread.sleep(1000);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Stops here if the user already left the page while the
                                        // download ran.
                                        if (isFinishing()) return;
                                        pbarProgress.setIndeterminate(false);
                                        // On success continue exactly as for a cached file;
                                        // otherwise toast and close.
                                        if (flag) {
                                            txtProgress.setText(R.string.l_304);
                                            if (IsInterrupt) {
                                                Dfu();
                                            } else {
                                                EnterDfu();
                                            }
                                        } else {
                                            Toast.makeText(DFUNActivity.this, R.string.l_303, Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                });
                            } catch (InterruptedException e) {
                            }
                        }
                    }).start();
                }
            }, 1500);
        } catch (Exception e) {
            // Any exception while preparing the download, such as from building the file name,
            // closes the page with the same message as a failed download.
            Toast.makeText(DFUNActivity.this, R.string.l_303, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Shown after the device rejects the password: a numeric, masked field of at most 6 digits,
     * prefilled with Password when it is non-empty. The dialog can't be dismissed except by its
     * buttons, and Cancel abandons the update by closing the page.
     */
    public void InputPassword() {
        // init popup dialog view
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // process
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // update
                            Password = txtPassword.getText().toString();
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        } catch (Exception e) {
                        }
                        // next
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Unlock();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Gets a BleDevice for _DeviceMac, reusing the one AppBase already holds or otherwise
     * connecting through BleManager. In both cases InitConfigManager runs only while _BleDevice is
     * still null, so a repeated call or success callback does not initialize twice; if both are
     * already set nothing happens.
     */
    public void Connect() {
        BleDevice bleDevice = AppBase.GetBleDevice(_DeviceMac);
        if (bleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(_DeviceMac, new BleGattCallback() {
                @Override
                public void onStartConnect() {
                    pbarProgress.setIndeterminate(true);
                    txtProgress.setText(R.string.l_273);
                }

                @Override
                public void onConnectFail(BleDevice bleDevice, BleException exception) {
                    _BleDevice = null;
                    // A failed connection tears down BleManager before the failure dialog is
                    // shown.
                    BleManager.getInstance().destroy();
                    OnFail(getString(R.string.l_029));
                }

                @Override
                public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                    if (_BleDevice == null) {
                        _BleDevice = bleDevice;
                        InitConfigManager();
                    }
                }

                @Override
                public void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status) {
                    // Clearing it lets a later success callback store the new device and call
                    // InitConfigManager again, which reuses the existing ConfigManager.
                    _BleDevice = null;
                }
            });
        } else if (_BleDevice == null) {
            _BleDevice = bleDevice;
            InitConfigManager();
        }
    }

    /**
     * Creates the ConfigManager once, bound to _BleDevice, and on every call asks it to Notify;
     * the reply in onNotify starts the unlock step. Any exception shows a tip and closes the page.
     */
    public void InitConfigManager() {
        try {
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, new IConfigCallback() {
                    @Override
                    public void onNotify(boolean status) {
                        LogUtil.i(TAG, "onNotify: status => " + status);
                        // Notifications enabled: unlock with the current Password; otherwise show
                        // the generic failure dialog.
                        if (status) {
                            Unlock();
                        } else {
                            OnFail(null);
                        }
                    }

                    @Override
                    public void onUnlock(boolean status, boolean passwordValid) {
                        LogUtil.i(TAG, "onUnlock: status => " + status);
                        // status false means the unlock exchange itself failed. status true with
                        // passwordValid false means the password was wrong, so it is wiped from
                        // memory and cache and the user is asked again, which loops back through
                        // Unlock.
                        if (status) {
                            if (passwordValid) {
                                pbarProgress.setIndeterminate(true);
                                txtProgress.setText(R.string.l_294);
                                // Password accepted: ask the device to enter DFU mode; the answer
                                // arrives in onStartDfu.
                                _ConfigManager.StartDfu();
                            } else {
                                Password = "";
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                                // show input-password dialog
                                InputPassword();
                            }
                        } else {
                            OnFail(getString(R.string.l_083));
                        }
                    }

                    // The settings callbacks below are required by IConfigCallback but have no
                    // role during an update.
                    @Override
                    public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
                    }

                    @Override
                    public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
                    }

                    @Override
                    public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {
                    }

                    @Override
                    public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
                    }

                    @Override
                    public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {
                    }

                    @Override
                    public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
                    }

                    @Override
                    public void onSetAlarm(boolean status) {
                    }

                    @Override
                    public void onSetBroadcastSetting(boolean status) {
                    }

                    @Override
                    public void onSetPDFSetting(boolean status) {
                    }

                    @Override
                    public void onSetSaveChanged(boolean status) {
                    }

                    @Override
                    public void onStartDfu(boolean status) {
                        // The device agreed to switch to DFU mode: begin the transfer.
                        if (status) {
                            Dfu();
                        } else {
                            OnFail(null);
                        }
                    }

                    @Override
                    public void onSetPassword(boolean status) {
                    }

                    @Override
                    public void onSetDeviceID(boolean status) {
                    }

                    @Override
                    public void onSetDeviceName(boolean status) {
                    }

                    @Override
                    public void onSetLogSetting(boolean status) {
                    }

                    @Override
                    public void onSetDateTime(boolean status) {
                    }
                });
            }
            _ConfigManager.Notify();
        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
        }
    }

    /**
     * Entry point when IsInterrupt is false. Connects first when there is no ConfigManager or it
     * reports no connection; otherwise the existing connection goes straight to StartDfu.
     */
    public void EnterDfu() {
        // Ignores repeat calls while an update is running.
        if (IsUpgrading) {
            return;
        }
        IsUpgrading = true;
        if (_ConfigManager == null) {
            Connect();
        } else if (!_ConfigManager.IsCnnected()) {
            Connect();
        } else {
            pbarProgress.setIndeterminate(true);
            txtProgress.setText(R.string.l_294);
            _ConfigManager.StartDfu();
        }
    }

    /**
     * Sends Password to the device, and does nothing before a ConfigManager exists; the answer
     * comes back in onUnlock.
     */
    public void Unlock() {
        if (_ConfigManager == null) {
            return;
        }
        try {
            _ConfigManager.Unlock(Password);
        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }

    /**
     * Shows the status and calls AppBase.RemoveBleDevice for the current device. After 5000 ms it
     * reads the firmware file on a worker thread, then calls RunDfu on the UI thread whether or
     * not the read succeeded.
     */
    public void Dfu() {
        pbarProgress.setIndeterminate(true);
        txtProgress.setText(R.string.l_297);
        AppBase.RemoveBleDevice(_BleDevice);
        // Same type + "V" + version + ".bin" name as in Download, appended directly to
        // DfuFolderPath.
        final String dfuFilePath = AppBase.DfuFolderPath + _DeviceType.toString() + "V" + AppPublish.getFirmwareVersion(_DeviceType) + ".bin";
        _Handler = new Handler(Looper.getMainLooper());
        _Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Reset first so a failed read never reuses bytes from an earlier attempt.
                        DfuFileBytes = null;
                        try {
                            FileInputStream fis = null;
                            byte[] array = null;
                            try {
                                fis = new FileInputStream(dfuFilePath);
                                // The buffer is sized by available() and filled by a single read
                                // call.
                                int iLen = fis.available();
                                array = new byte[iLen];
                                fis.read(array);
                                fis.close();
                            } catch (FileNotFoundException e) {
                                LogUtil.e(TAG, e.toString());
                            } catch (IOException e) {
                                LogUtil.e(TAG, e.toString());
                            }
                            // array stays null when opening or reading failed, so DfuFileBytes
                            // stays null too.
                            if (array != null) {
                                DfuFileBytes = array;
                            }
                        } catch (Exception e) {
                            LogUtil.e(TAG, e.toString());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RunDfu();
                            }
                        });
                    }
                }).start();
            }
        }, 5000);
    }

    /**
     * Creates the DfuService once, registers a listener for _DeviceMac and starts it with
     * DfuFileBytes. The callbacks update the progress UI; only onDfuCompleted decides the outcome,
     * while onError just logs.
     */
    public void RunDfu() {
        if (_DfuService == null) {
            _DfuService = new DfuService();
        }
        _DfuService.registerListener(_DeviceMac, new IDfuCallback() {
            @Override
            public void onDfuStarted() {
                LogUtil.i(TAG, "onDfuStarted");
                pbarProgress.setIndeterminate(true);
                txtProgress.setText(R.string.l_295);
            }

            @Override
            public void onDfuProgressChanged(int progress, float speed) {
                LogUtil.i(TAG, "onDfuProgressChanged => progress:" + progress + " speed:" + speed);
                try {
                    // For example, progress 42 sets the bar to 42 and the label to "42%", and
                    // speed 12.345 shows as "12.35Kb/s"; exceptions here are only logged.
                    pbarProgress.setProgress(progress);
                    pbarProgress.setIndeterminate(false);
                    txtProgress.setText(progress + "%");
                    txtSpeed.setText(String.format("%.2f", speed) + "Kb/s");
                } catch (Exception e) {
                    LogUtil.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onError(String e) {
                LogUtil.i(TAG, "onError");
            }

            @Override
            public void onDfuCompleted(boolean status) {
                LogUtil.i(TAG, "onComplete");
                if (status) {
                    // On success the bar is forced to 100 before the closing dialog.
                    txtProgress.setText(R.string.l_298);
                    pbarProgress.setProgress(100);
                    pbarProgress.setIndeterminate(false);
                    OnSucceed();
                } else {
                    OnFail(null);
                }
            }
        });
        _DfuService.start(DfuFileBytes);
    }

    /**
     * Clears the upgrade guard and the DfuService listener, then shows a non-cancelable dialog
     * whose only button closes the page.
     */
    public void OnSucceed() {
        IsUpgrading = false;
        if (_DfuService != null) {
            _DfuService.unregisterListener();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.l_023)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.l_300)
                .setCancelable(false)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Does the same cleanup as OnSucceed. A null or empty error shows the generic failure text,
     * otherwise the given message, and either dialog can only be closed by its button, which
     * finishes the page.
     */
    public void OnFail(final String error) {
        IsUpgrading = false;
        if (_DfuService != null) {
            _DfuService.unregisterListener();
        }
        if (StringUtil.IsNullOrEmpty(error)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_023);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(getString(R.string.l_301));
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            builder.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.l_023);
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(error);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            });
            builder.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending delayed starts of the download or file read; work already running on a
        // worker thread is not stopped by this.
        if (_Handler != null) {
            _Handler.removeCallbacksAndMessages(null);
        }
        // set status
        AppBase.RemoveBleDevice(_BleDevice);
        // unregister listener
        if (_DfuService != null) {
            _DfuService.unregisterListener();
        }
    }
}
