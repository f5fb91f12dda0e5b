/*
 * Runs a firmware update for one BLE logger whose MAC, type and password come from the launching
 * intent. onCreate loads those values and the device cache, registers the DFU progress listener
 * and calls Download, which reuses a cached firmware zip or fetches it on a worker thread before
 * calling Dfu. Dfu connects through BleManager when no device or config manager is held;
 * InitConfigManager then builds a type-specific manager and unlocks it, asking for a password if
 * none is known. A valid unlock in configCallback calls StartDfu, which hands the zip to
 * DfuService, and dfuProgressListener mirrors its progress into the views and ends with a success
 * or failure dialog. IsOping marks that an update has been requested and gates both Dfu and the
 * unlock path.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IConfigCallback;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.DfuService;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Utils.DownloadFileUtil;

import java.io.File;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DFUActivity extends Activity {

    // Components
    private ImageView btnBack;
    private TextView txtProgress;
    private TextView txtSpeed;
    private ProgressBar pbarProgress;

    // Members
    public final String TAG = "DFUActivity";
    /**
     * Main-looper handler behind the 1500 ms delays in Download and StartDfu; each of those
     * replaces it, and onDestroy clears pending posts on whichever one is held last.
     */
    private Handler _Handler = null;

    /**
     * Upper-cased MAC from the "Mac" extra; it keys the device cache, the BleManager connection
     * and the DfuServiceInitiator target. Stays null if the extra is missing.
     */
    public String _DeviceMac = null;
    public DeviceType _DeviceType = DeviceType.Unknown;
    public BleDevice _BleDevice = null;
    public ConfigManagerBase _ConfigManager = null;
    /**
     * Unlock password, empty when unknown; InitConfigManager asks for it when empty, and onUnlock
     * resets it to empty when the device rejects it.
     */
    public String Password = "";
    /**
     * Per-device cache loaded in onCreate; InputPassword writes the entered password back to it.
     * Null if constructing it failed.
     */
    public DeviceInfoCache _Cache = null;
    /**
     * Set by the first Dfu call and never cleared, so later Dfu calls return at once; onUnlock
     * starts the transfer only while it is true.
     */
    public boolean IsOping = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dfu);

        this.btnBack = (ImageView)this.findViewById(R.id.btnBack);
        this.txtProgress = (TextView)this.findViewById(R.id.txtProgress);
        this.txtSpeed = (TextView)this.findViewById(R.id.txtSpeed);
        this.pbarProgress = (ProgressBar)this.findViewById(R.id.pbarProgress);

        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DFUActivity.this.finish();
            }
        });

        // The three extras are read in order inside one try, so a failure stops the rest: a
        // missing Mac leaves the type Unknown and the password empty, and a type name that
        // DeviceType.valueOf rejects leaves the password empty. The error itself is ignored.
        try {
            // Get mac address
            this._DeviceMac = this.getIntent().getExtras().getString("Mac").toUpperCase();

            // Get device type
            this._DeviceType = DeviceType.valueOf(this.getIntent().getExtras().getString("DeviceType"));

            // Get password
            this.Password = this.getIntent().getExtras().getString("Password").toUpperCase();
        }
        catch (Exception error) {

        }

        // If the constructor throws, _Cache stays null; if GetCache throws, the object whose load
        // failed is kept. Either way the error is ignored.
        try {
            // Get device info cache
            this._Cache = new DeviceInfoCache(this._DeviceMac);
            this._Cache.GetCache();
        }
        catch (Exception error) {

        }

        // Register dfu listener
        DfuServiceListenerHelper.registerProgressListener(this, dfuProgressListener);

        // Initialize components
        this.InitControl();

        // Download firmware file
        this.Download();
    }

    /*
    Initialize components
     */
    public void InitControl() {
        // Resets the status text and bar to zero before Download takes over the views.
        this.txtProgress.setText(R.string.l_291);
        this.pbarProgress.setProgress(0);
    }

    /*
    Download firmware file
     */
    public void Download() {
        try {
            // Cached firmware is named from the device type, a V and the published firmware
            // version; with type BT05 and version 3, say, the zip is BT05V3.zip in the DFU folder.
            // A newer published version therefore misses the cache and triggers a download.
            String filePrefix = this._DeviceType.toString() + "V" + AppPublish.getFirmwareVersion(this._DeviceType);
            final File file = new File(AppBase.DfuFolderPath, filePrefix + ".zip");
            // A zip already on disk skips the network and goes straight to the connect, unlock and
            // transfer sequence.
            if (file.exists()) {
                this.Dfu();
            }
            else {
                // get firmware download url
                final String httpUrl = AppPublish.getDfuDownloadUrl(this._DeviceType);
                // No URL for this device type means no firmware can be offered, so the dialog's
                // only button closes the activity.
                if (httpUrl == null) {
                    new AlertDialog.Builder(DFUActivity.this)
                            .setTitle(R.string.l_023)
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(R.string.l_303)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    DFUActivity.this.finish();
                                }
                            })
                            .show();

                    return;
                }

                // Switches the views to an indeterminate downloading state; runOnUiThread runs
                // this at once when already on the main thread.
                DFUActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtProgress.setText(DFUActivity.this.getString(R.string.l_302));
                        pbarProgress.setIndeterminate(true);
                    }
                });

                // Delay
                DFUActivity.this._Handler = new Handler(Looper.getMainLooper());
                // After 1.5 seconds a new thread does the blocking download so the main thread is
                // not held during the network transfer.
                DFUActivity.this._Handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Writes the download to the cache path built above, so a
                                    // later run finds it through file.exists.
                                    final boolean result = DownloadFileUtil.GetDownloadFile(httpUrl, file);
                                    // Waits one more second after the download before the result
                                    // is shown; an interrupt during this wait is swallowed and the
                                    // views are not updated.
                                    Thread.sleep(1000);
                                    DFUActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The download may finish after the user left the
                                            // screen, so a closing activity is not driven into Dfu
                                            // or finish again.
                                            if (DFUActivity.this.isFinishing()) return;
                                            pbarProgress.setIndeterminate(false);
                                            // A success continues into Dfu; a failed download
                                            // reports the same message as a missing URL and closes
                                            // the screen.
                                            if (result) {
                                                DFUActivity.this.txtProgress.setText(R.string.l_304);
                                                DFUActivity.this.Dfu();
                                            }
                                            else {
                                                Toast.makeText(DFUActivity.this, R.string.l_303, Toast.LENGTH_SHORT).show();
                                                DFUActivity.this.finish();
                                            }
                                        }
                                    });

                                } catch (InterruptedException e) {

                                }
                            }
                        });

                        thread.start();
                    }
                }, 1500);
            }
        }
        catch (Exception error) {
            // Any exception raised while building the path or scheduling the download ends the
            // activity with the download-failed message.
            Toast.makeText(DFUActivity.this, R.string.l_303, Toast.LENGTH_SHORT).show();
            DFUActivity.this.finish();
        }
    }

    /*
    Input password
     */
    public void InputPassword() {
        // Shows a non-cancelable dialog for a numeric password limited to six characters,
        // prefilled with the current Password if any. OK saves it to the cache and calls Unlock;
        // Cancel closes the activity.
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        if (!StringUtil.IsNullOrEmpty(this.Password)) {
            txtPassword.setText(this.Password);
        }

        new AlertDialog.Builder(DFUActivity.this)
                .setTitle(R.string.l_018)
                .setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            // The entered text becomes the password even when empty; saving to the
                            // cache is best effort and its errors are ignored, so Unlock still
                            // runs.
                            DFUActivity.this.Password = txtPassword.getText().toString();
                            if (DFUActivity.this._Cache != null) {
                                DFUActivity.this._Cache.setPassword(DFUActivity.this.Password);
                                DFUActivity.this._Cache.SubmitChange();
                            }
                        } catch (Exception error) { }

                        DFUActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DFUActivity.this.Unlock();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DFUActivity.this.finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /*
    Connect device
     */
    public void Connect() {
        // Reuses a device AppBase already holds for this MAC, otherwise starts a BleManager
        // connection whose outcome arrives in bleGattCallback.
        BleDevice bleDevice = AppBase.GetBleDevice(this._DeviceMac);
        if (bleDevice == null) {
            BleManager.getInstance().connect(this._DeviceMac, this.bleGattCallback);
        }
        else {
            // A held device triggers InitConfigManager directly since no connect callback will
            // fire; the null check stops a second initialisation when _BleDevice was already set.
            if (this._BleDevice == null) {
                this._BleDevice = bleDevice;
                this.InitConfigManager();
            }
        }
    }

    /**
     * Drives the connection started by Connect: a progress dialog while connecting, success
     * feeding InitConfigManager, and failure ending the screen.
     */
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            AppBase.ShowProgressDialog(DFUActivity.this, DFUActivity.this.getString(R.string.l_273));
        }

        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(DFUActivity.this.TAG, "onConnectFail: " + exception.toString());

            DFUActivity.this._BleDevice = null;
            // Failure clears the held device and destroys the shared BleManager instance before
            // leaving the screen.
            BleManager.getInstance().destroy();

            AppBase.ShowTips(DFUActivity.this.getString(R.string.l_029));
            DFUActivity.this.finish();
        }

        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();

            // Only the first successful connection initialises the config manager; a repeated
            // success while a device is held does nothing.
            if (DFUActivity.this._BleDevice == null) {
                DFUActivity.this._BleDevice = bleDevice;
                DFUActivity.this.InitConfigManager();
            }
        }

        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();

            // A disconnect clears the device reference; the config manager is kept.
            DFUActivity.this._BleDevice = null;
        }
    };

    /*
    Initialize configuration manager
     */
    public void InitConfigManager() {
        // Builds the manager once per activity, then unlocks: the manager class is chosen by
        // device type, and any other type, including Unknown from a bad intent, shows a message
        // and closes. Any exception, including one from Initialize, also closes the screen.
        try {
            if (this._ConfigManager == null) {
                if (this._DeviceType == DeviceType.BT04B) {
                    this._ConfigManager = new com.obvania.devices.bt04b.ConfigManager();
                }
                else if (this._DeviceType == DeviceType.BT05) {
                    this._ConfigManager = new com.obvania.devices.bt05.ConfigManager();
                }
                else if (this._DeviceType == DeviceType.BT05B) {
                    this._ConfigManager = new com.obvania.devices.bt05b.ConfigManager();
                }
                else {
                    AppBase.ShowTips(this.getString(R.string.l_060));
                    this.finish();
                    return;
                }

                // Binds the manager to the held device and routes its replies, including the
                // unlock result, to configCallback.
                this._ConfigManager.Initialize(this._BleDevice, this.configCallback);
            }

            // An empty password means the user must enter one first; otherwise the stored one is
            // tried directly.
            if (StringUtil.IsNullOrEmpty(this.Password)) {
                this.InputPassword();
            }
            else {
                this.Unlock();
            }
        }
        catch (Exception error) {
            AppBase.ShowTips(this.getString(R.string.l_020));
            this.finish();
        }
    }

    /*
    Dfu
     */
    public void Dfu() {
        // Entry point once the firmware file is ready. It marks the update as requested, then
        // needs both a device and a config manager; lacking either it connects, and StartDfu is
        // reached later through onUnlock. Because _ConfigManager starts null, the first call
        // always goes through Connect.
        if (this.IsOping) return;
        this.IsOping = true;

        if (this._ConfigManager == null) {
            this.Connect();
            return;
        }

        if (this._BleDevice == null) {
            this.Connect();
            return;
        }

        this.StartDfu();
    }

    /*
    Start dfu
     */
    public void StartDfu() {
        // Rebuilds the zip path from the same device type and firmware version that Download used.
        final String dfuFilePath = AppBase.DfuFolderPath + this._DeviceType.toString() + "V" + AppPublish.getFirmwareVersion(this._DeviceType) + ".zip";

        this._Handler = new Handler(Looper.getMainLooper());
        // Waits 1.5 seconds, then starts DfuService from a worker thread; the service is given
        // only the MAC and the zip path.
        this._Handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                final Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DfuServiceInitiator starter = new DfuServiceInitiator(DFUActivity.this._DeviceMac);
                        // The notification channel is created before start because notifications
                        // are left enabled for the service.
                        DfuServiceInitiator.createDfuNotificationChannel(DFUActivity.this);
                        starter.setDisableNotification(false);
                        starter.setZip(dfuFilePath).start(DFUActivity.this.getBaseContext(), DfuService.class);
                    }
                });

                thread.start();
            }
        }, 1500);
    }

    /*
    On succeed
     */
    public void OnSucceed() {
        // Reports a completed update in a dialog whose button closes the activity.
        new AlertDialog.Builder(DFUActivity.this)
                .setTitle(R.string.l_023)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.l_300)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DFUActivity.this.finish();
                    }
                })
                .show();
    }

    /*
    On fail
     */
    public void OnFail() {
        // Reports an aborted or failed update; both onDfuAborted and onError end here.
        new AlertDialog.Builder(DFUActivity.this)
                .setTitle(R.string.l_023)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.l_301)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DFUActivity.this.finish();
                    }
                })
                .show();
    }

    /*
    Unlock
     */
    public void Unlock()
    {
        // Sends the password to the device; the reply comes back through configCallback.onUnlock.
        // Without a manager nothing happens, and an exception from Unlock closes the screen.
        if (this._ConfigManager == null) {
            return;
        }

        try {
            this._ConfigManager.Unlock(this.Password);
        }
        catch (Exception error) {
            AppBase.ShowTips(this.getString(R.string.l_022));
            this.finish();
        }
    }

    /*
    Configuration callback
     */
    public IConfigCallback configCallback = new IConfigCallback() {
        // Of the config replies only onUnlock is acted on; the other handlers are empty.
        @Override
        public void onUnlock(boolean result, boolean passwordValid) {
            LogUtil.i(DFUActivity.this.TAG, "onUnlock: status => " + result);

            // A false result means the unlock exchange failed and closes the screen; a valid
            // password continues into StartDfu only if Dfu already asked for the update, while a
            // rejected password clears Password and closes.
            if (result) {
                if (passwordValid) {
                    if (DFUActivity.this.IsOping) {
                        DFUActivity.this.StartDfu();
                    }
                }
                else {
                    DFUActivity.this.Password = "";
                    AppBase.ShowTips(DFUActivity.this.getString(R.string.l_264));
                    DFUActivity.this.finish();
                }
            }
            else {
                AppBase.ShowTips(DFUActivity.this.getString(R.string.l_083));
                DFUActivity.this.finish();
            }
        }

        @Override
        public void onNotify(boolean result) {

        }

        @Override
        public void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {

        }

        @Override
        public void onSetDateTime(boolean b) {

        }

        @Override
        public void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel) {

        }

        @Override
        public void onSetDeviceName(boolean b) {

        }

        @Override
        public void onSetDeviceID(boolean b) {

        }

        @Override
        public void onSetPassword(boolean b) {

        }

        @Override
        public void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {

        }

        @Override
        public void onSetLogSetting(boolean b) {

        }

        @Override
        public void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate) {

        }

        @Override
        public void onSetBroadcastSetting(boolean b) {

        }

        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {

        }

        @Override
        public void onSetAlarm(boolean b) {

        }

        @Override
        public void onSetSaveChanged(boolean b) {

        }

        @Override
        public void onStartDfu(boolean b) {

        }

        @Override
        public void onGetPDFSetting(boolean isOK, String language, boolean showData, String description) {

        }

        @Override
        public void onSetPDFSetting(boolean b) {

        }

    };

    /*
    Dfu listener
     */
    private final DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        // Mirrors the DFU service states into the views: connecting, starting, enabling DFU mode,
        // validating and disconnecting show an indeterminate bar with a status text, and progress
        // events show percent and speed.
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDeviceConnecting");
            DFUActivity.this.pbarProgress.setIndeterminate(true);
            DFUActivity.this.txtProgress.setText(R.string.l_273);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDfuProcessStarting");
            DFUActivity.this.pbarProgress.setIndeterminate(true);
            DFUActivity.this.txtProgress.setText(R.string.l_294);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onEnablingDfuMode");
            DFUActivity.this.pbarProgress.setIndeterminate(true);
            DFUActivity.this.txtProgress.setText(R.string.l_295);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtil.i(DFUActivity.this.TAG, "onProgressChanged");
            // Example: percent 42 and speed 12.5 give a bar at 42, the text 42% and 12.50Kb/s; the
            // bar leaves indeterminate mode on each progress event. String.format uses the default
            // locale, so the decimal separator may be a comma.
            DFUActivity.this.pbarProgress.setProgress(percent);
            DFUActivity.this.pbarProgress.setIndeterminate(false);
            DFUActivity.this.txtProgress.setText(percent + "%");
            DFUActivity.this.txtSpeed.setText(String.format("%.2f", speed) + "Kb/s");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onFirmwareValidating");
            DFUActivity.this.pbarProgress.setIndeterminate(true);
            DFUActivity.this.txtProgress.setText(R.string.l_296);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDeviceDisconnected");
            DFUActivity.this.pbarProgress.setIndeterminate(true);
            DFUActivity.this.txtProgress.setText(R.string.l_297);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // Completion forces the bar to 100 even if the last progress event was lower, then
            // shows the success dialog.
            LogUtil.i(DFUActivity.this.TAG, "onDfuCompleted");
            DFUActivity.this.txtProgress.setText(R.string.l_298);
            DFUActivity.this.pbarProgress.setProgress(100);
            DFUActivity.this.pbarProgress.setIndeterminate(false);
            DFUActivity.this.OnSucceed();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            LogUtil.i(DFUActivity.this.TAG, "onDfuAborted");
            DFUActivity.this.txtProgress.setText(R.string.l_299);
            DFUActivity.this.OnFail();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            // Errors share the aborted status text and the failure dialog; the error codes and
            // message are not logged.
            LogUtil.i(DFUActivity.this.TAG, "onError");
            DFUActivity.this.txtProgress.setText(R.string.l_299);
            DFUActivity.this.OnFail();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate so DFU events no longer reach views of a
        // destroyed activity, then drops any pending delayed posts on the held handler.
        DfuServiceListenerHelper.unregisterProgressListener(this, dfuProgressListener);
        if (this._Handler != null) {
            this._Handler.removeCallbacksAndMessages(null);
        }
    }
}
