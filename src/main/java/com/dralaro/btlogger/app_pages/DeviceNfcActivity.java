/*
 * Drives the screen for one NFC logger. It takes a Mac from the launching intent, waits for an NFC
 * tap whose device matches it, and can then unlock the logger, start or stop it, and read its
 * samples into a stored report. Scanning fills _NfcDevice and _Device. The start button then runs
 * Start, InitDataManager and Unlock, and the shared dataCallback carries each device reply back:
 * onUnlock leads to RequestDataInfo, onRequestDataInfo keeps the header in RequestDataInfo, and
 * onData hands the samples to Save. IsRunning marks an active read session, and while it is set
 * the back, access-key, config, start/stop and unlock buttons only show a tip. Scanning starts in
 * onResume and stops in onPause, in onDestroy and as soon as a match is found.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_widgets.Loading.TextRoundProgress;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * All session state sits in fields shared by the click listeners, the scan callback, dataCallback
 * and the worker threads started in Save and in the start/stop callbacks.
 */
public class DeviceNfcActivity extends AppCompatActivity {
    private final String TAG = "DeviceNfcActivity";

    private ImageView btnBack;
    private LinearLayout layoutBackground;
    private LinearLayout layoutBackgroundImage;
    private TextView txtActivityTitle;
    private Button btnStart;
    private TextRoundProgress txtProgress;
    private TextView txtDeviceMac;
    private TextView txtDeviceID;
    private TextView txtUpdateTime;
    private TextView txtHardware;
    private TextView txtTemperature;
    private TextView txtHumidity;

    private TextView labBattery;
    private ImageView imgBattery;
    private TextView txtVoltage;
    private TextView txtRssi;

    private LinearLayout layoutLoggerStatus;
    private TextView txtLoggerStatus;

    private ImageView imageTempAlarm;
    private ImageView imageRhAlarm;

    private LinearLayout layout3;
    private LinearLayout layout32;
    private LinearLayout layout33;

    private LinearLayout layoutAccessKey;
    private ImageView imageAccessKey;

    private LinearLayout linearLayoutBottom;
    private LinearLayout linearLayoutOp;
    private LinearLayout linearLayoutUnlock;

    private LinearLayout btnInfo;
    private LinearLayout btnConfig;
    private LinearLayout btnStop;

    private ImageView btnInfo_i;
    private ImageView btnConfig_i;
    private ImageView btnStop_i;

    private TextView txtStop;

    /**
     * Device address from the launching intent's "Mac" extra. Scan results are accepted only when
     * their Mac equals it, and onCreate leaves the screen when it is missing.
     */
    public String InMac = null;

    /**
     * Raw NFC handle from the latest matching scan. InitDataManager needs it together with
     * _Device, so a device restored from the broadcast list alone still needs a tap before a
     * session can start.
     */
    private NfcDevice _NfcDevice;
    /**
     * Guard that lets Scan register only one scan callback at a time; StopScan clears it, and so
     * does a failed scan start.
     */
    public boolean IsScanning = false;
    public boolean IsConnecting = false;
    /**
     * Parsed view of the matched device, used by RefreshUI and by the type checks. While it is
     * null the start button scans instead of opening a session.
     */
    public BroadcastDevice _Device = null;
    /**
     * Numeric password sent by Unlock. It is seeded from the cache in onCreate, replaced by the
     * dialog or by the access-key screen result, and cleared when the device rejects it or when
     * the config screen returns.
     */
    public String Password = "";
    /**
     * Created by InitDataManager for NFC01 or NFC02 and reused by later sessions on this screen.
     * The null checks in Unlock, SetStartStatus and the callbacks treat null as not connected.
     */
    public DataManagerBase _DataManager = null;

    /**
     * Per-Mac stored device info. RefreshUI writes device details into it, and the password dialog
     * and onUnlock store or clear the password there.
     */
    public DeviceInfoCache _Cache = null;
    /**
     * Report built or reused by Save. onStart clears it so the next read creates a new one, and
     * the info button only opens when it is set.
     */
    public Report _Report = null;

    /**
     * Last known recording state, set by onRequestDataInfo and onGetLogStatus. It decides whether
     * the start/stop button starts or stops, and whether configuring is allowed.
     */
    public DeviceRecordType RecordStatus = DeviceRecordType.Unknown;

    public int ScanProgress = 0;

    private Timer _Timer;
    /**
     * True from Start until Stop. While it is set the navigation and device buttons only show a
     * tip, and the data callbacks act only when it is true.
     */
    public boolean IsRunning = false;

    /**
     * End time of the stored report. It is copied from _Report.EndTime in Start and after Save,
     * and reset to 0 by a successful start.
     */
    public long LastDataUpdateTime = 0;

    /**
     * 0 shows the unlocked access-key icon and any other value the locked icon. The access-key
     * result sets it from its Level extra, RefreshUI sets it to -1, and it is passed to the NFC01
     * config screen as Level.
     */
    public int PasswordLevel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_nfc);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        layoutBackground = (LinearLayout) findViewById(R.id.layoutBackground);
        layoutBackgroundImage = (LinearLayout) findViewById(R.id.layoutBackgroundImage);
        txtActivityTitle = (TextView) findViewById(R.id.txtActivityTitle);

        btnStart = (Button) findViewById(R.id.btnStart);
        txtProgress = (TextRoundProgress) findViewById(R.id.txtProgress);
        txtDeviceMac = (TextView) findViewById(R.id.txtDeviceMac);
        txtDeviceID = (TextView) findViewById(R.id.txtDeviceID);
        txtUpdateTime = (TextView) findViewById(R.id.txtUpdateTime);
        txtHardware = (TextView) findViewById(R.id.txtHardware);
        txtTemperature = (TextView) findViewById(R.id.txtTemperature);
        txtHumidity = (TextView) findViewById(R.id.txtHumidity);

        labBattery = (TextView) findViewById(R.id.labBattery);
        imgBattery = (ImageView) findViewById(R.id.imgBattery);
        txtVoltage = (TextView) findViewById(R.id.txtVoltage);
        txtRssi = (TextView) findViewById(R.id.txtRssi);

        layoutLoggerStatus = (LinearLayout) findViewById(R.id.layoutLoggerStatus);
        txtLoggerStatus = (TextView) findViewById(R.id.txtLoggerStatus);

        imageTempAlarm = (ImageView) findViewById(R.id.imageTempAlarm);
        imageRhAlarm = (ImageView) findViewById(R.id.imageRhAlarm);

        layout3 = (LinearLayout) findViewById(R.id.layout3);
        layout32 = (LinearLayout) findViewById(R.id.layout32);
        layout33 = (LinearLayout) findViewById(R.id.layout33);

        layoutAccessKey = (LinearLayout) findViewById(R.id.layoutAccessKey);
        imageAccessKey = (ImageView) findViewById(R.id.imageAccessKey);

        linearLayoutBottom = (LinearLayout) findViewById(R.id.linearLayoutBottom);
        linearLayoutOp = (LinearLayout) findViewById(R.id.linearLayoutOp);
        linearLayoutUnlock = (LinearLayout) findViewById(R.id.linearLayoutUnlock);

        btnInfo = (LinearLayout) findViewById(R.id.btnInfo);
        btnConfig = (LinearLayout) findViewById(R.id.btnConfig);
        btnStop = (LinearLayout) findViewById(R.id.btnStop);

        btnInfo_i = (ImageView) findViewById(R.id.btnInfo_i);
        btnConfig_i = (ImageView) findViewById(R.id.btnConfig_i);
        btnStop_i = (ImageView) findViewById(R.id.btnStop_i);
        txtStop = (TextView) findViewById(R.id.txtStop);

        // Back is refused while IsRunning is set; otherwise the button is disabled first so a
        // second tap cannot run goBack twice.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    return;
                }

                btnBack.setEnabled(false);
                goBack();
            }
        });

        // Starts in scan mode: the button is visible and the progress ring hidden until Start
        // swaps them.
        btnStart.setText(R.string.l_346);
        btnStart.setVisibility(View.VISIBLE);
        txtProgress.setVisibility(View.GONE);

        // One button serves both phases: with no matched device it scans, and after a match it
        // opens a session. It stays disabled for two seconds to absorb repeated taps.
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStart.setEnabled(false);
                if (_Device == null) {
                    Scan();
                } else {
                    Start();
                }

                btnStart.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnStart.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens the access-key screen only for NFC01 or NFC02, with a device present and no
        // session running. The result comes back through onActivityResult with request code 2,
        // carrying the new password and level.
        layoutAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutAccessKey.setEnabled(false);
                if (_Device == null) {
                    AppBase.ShowTips(getString(R.string.l_058));
                    layoutAccessKey.setEnabled(true);
                    return;
                }

                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    layoutAccessKey.setEnabled(true);
                    return;
                }

                if (_Device.getDeviceType() == DeviceType.NFC01 || _Device.getDeviceType() == DeviceType.NFC02) {
                    Intent intent = new Intent(DeviceNfcActivity.this, ConfigAccessKeyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Password", Password);
                    // This screen always gets Level -1 from here, while the config screen gets the
                    // current PasswordLevel.
                    bundle.putString("Level", "-1");
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }

                layoutAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        layoutAccessKey.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Opens the stored report when one exists. Without a report it shows a tip and re-enables
        // the button after two seconds.
        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnInfo.setEnabled(false);
                if (_Report != null) {
                    btnInfo.setEnabled(true);
                    Intent intent = new Intent(DeviceNfcActivity.this, InfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ReportId", _Report.ID + "");
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    AppBase.ShowTips(AppBase.GetString(R.string.l_043));
                    btnInfo.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnInfo.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        });

        // Configuration opens only while the logger is idle and the type is NFC01. Its result
        // arrives with request code 3, which makes the screen forget the device.
        btnConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnConfig.setEnabled(false);
                if (_Device == null) {
                    AppBase.ShowTips(getString(R.string.l_058));
                    btnConfig.setEnabled(true);
                    return;
                }

                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    btnConfig.setEnabled(true);
                    return;
                }

                // Idle means Initialize or any Stop variant. Recording and Delay get one dialog,
                // and every other state, such as Unknown before the first status read, gets
                // another.
                if (RecordStatus == DeviceRecordType.Initialize || RecordStatus == DeviceRecordType.Stop
                        || RecordStatus == DeviceRecordType.Stop_StorageFull || RecordStatus == DeviceRecordType.Stop_App) {
                    if (_Device.getDeviceType() == DeviceType.NFC01) {
                        Intent intent = new Intent(DeviceNfcActivity.this, Nfc01ConfigActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("Mac", _Device.getMac());
                        bundle.putString("DeviceId", _Device.getID());
                        bundle.putString("DeviceName", _Device.getName());
                        bundle.putString("Password", Password);
                        bundle.putString("Level", PasswordLevel + "");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 3);
                    } else {
                        AppBase.ShowTips(getString(R.string.l_060));
                        btnConfig.setEnabled(true);
                        return;
                    }

                } else if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                    AppBase.ShowDialog(DeviceNfcActivity.this, getString(R.string.l_061));
                } else {
                    AppBase.ShowDialog(DeviceNfcActivity.this, getString(R.string.l_237));
                }


                btnConfig.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnConfig.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Start/stop toggle. SetStartStatus picks the command from RecordStatus, and the device's
        // answer comes back through onStart or onStop.
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnStop.setEnabled(false);
                if (_Device == null) {
                    AppBase.ShowTips(getString(R.string.l_058));
                    btnStop.setEnabled(true);
                    return;
                }

                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    btnStop.setEnabled(true);
                    return;
                }

                SetStartStatus();

                btnStop.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnStop.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Unlock needs both the parsed device and the NFC handle. It then sends the stored
        // password, or the dialog asks for one first.
        linearLayoutUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                linearLayoutUnlock.setEnabled(false);
                if (_Device == null) {
                    AppBase.ShowTips(getString(R.string.l_058));
                    linearLayoutUnlock.setEnabled(true);
                    return;
                }

                if (_NfcDevice == null) {
                    AppBase.ShowTips(getString(R.string.l_229));
                    linearLayoutUnlock.setEnabled(true);
                    return;
                }

                if (IsRunning) {
                    AppBase.ShowTips(getString(R.string.l_059));
                    linearLayoutUnlock.setEnabled(true);
                    return;
                }

                // The re-enable is scheduled before unlocking, so the button recovers even while
                // the password dialog stays open.
                linearLayoutUnlock.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutUnlock.setEnabled(true);
                    }
                }, 2000);

                if (!StringUtil.IsNullOrEmpty(Password)) {
                    Unlock();
                } else {
                    InputPassword();
                }
            }
        });

        // A missing extras bundle throws here and leaves InMac null. The next check turns that
        // into a tip and a return to the device list.
        try {
            InMac = this.getIntent().getExtras().getString("Mac");
        } catch (Exception ex) {
        }

        if (InMac == null) {
            AppBase.ShowTips("Request error");
            goBack();
            // The return skips the cache lookup, the broadcast-list lookup and the initial
            // SetOpControl call once finish has been requested.
            return;
        }

        if (InMac != null)
            txtActivityTitle.setText(InMac);

        try {
            // Only a value made of uppercase hex pairs joined by colons, seven pairs in all, such
            // as 01:23:45:67:89:AB:CD, passes. Other values skip the cache and list lookup but
            // keep the screen open.
            if (!StringUtil.IsNullOrEmpty(InMac) && InMac.matches("([A-F0-9]{2}:){6}([A-F0-9]{2})")) {
                _Cache = new DeviceInfoCache(InMac);
                _Cache.GetCache();

                // A cached password is used only when none is set yet, so a saved password lets
                // Unlock run without the dialog.
                if (StringUtil.IsNullOrEmpty(Password)) {
                    Password = _Cache.getPassword();
                }

                if (AppBase.AppBroadcastDeviceList != null && AppBase.AppBroadcastDeviceList.size() > 0) {
                    for (int i = 0; i < AppBase.AppBroadcastDeviceList.size(); i++) {
                        BroadcastDevice device = AppBase.AppBroadcastDeviceList.get(i);
                        if (device.getMac().equals(InMac)) {
                            // A listed device counts only if it was seen within the last 5000 ms.
                            // One active 3 s ago is shown at once; one active 6 s ago is ignored
                            // until a tap. Either way the loop ends at the first Mac match.
                            if (device.getLastActiveTime() > 0 && new Date().getTime() - device.getLastActiveTime() < 5000) {
                                _Device = device;
                                // The device is shown at once, but _NfcDevice stays null. A start
                                // tap then reaches InitDataManager, which finds no handle, stops
                                // and scans again.
                                RefreshUI(true);

                                btnStart.setText(R.string.l_346);
                                btnStart.setVisibility(View.VISIBLE);
                                txtProgress.setVisibility(View.GONE);
                                txtProgress.setText("");
                                txtProgress.setProgress(0);
                            }

                            break;
                        }
                    }

                }
            }
        } catch (Exception ex) {
        }

        // Mode 0 keeps the detail row and the bottom bar hidden until an unlock succeeds.
        SetOpControl(0);

        AppBase.NFCPermissionRequest(this);
    }


    /**
     * Only the battery caption depends on the type. NFC01 and NFC02, whose reading RefreshUI shows
     * in volts, get l_156; other types, shown as a percentage, get l_263.
     */
    public void InitControl(DeviceType deviceType) {
        try {
            if (deviceType == DeviceType.NFC01 || deviceType == DeviceType.NFC02) {
                labBattery.setText(R.string.l_156);
            } else {
                labBattery.setText(R.string.l_263);
            }

        } catch (Exception ex) {
            LogUtil.e(TAG, "InitControl: " + ex.toString());
        }
    }

    /**
     * Layout modes: 0 leaves the detail row and bottom bar hidden, 1 shows them with only the
     * unlock action, 2 shows the full operation bar after a valid unlock, and 3 keeps them hidden
     * and blanks the logger status. Any other number acts like 0. The access-key icon is refreshed
     * in every mode.
     */
    public void SetOpControl(int type) {
        LogUtil.i(TAG, "SetOpControl: " + type);

        // Both containers are hidden first, so each mode starts from the same state and only shows
        // again what it needs.
        layout3.setVisibility(View.GONE);
        linearLayoutBottom.setVisibility(View.GONE);

        if (type == 3) {
            txtLoggerStatus.setText("N/A");
        } else if (type == 2) {
            layout3.setVisibility(View.VISIBLE);
            layout32.setVisibility(View.VISIBLE);
            layout33.setVisibility(View.VISIBLE);

            linearLayoutBottom.setVisibility(View.VISIBLE);
            linearLayoutOp.setVisibility(View.VISIBLE);

            linearLayoutUnlock.setVisibility(View.GONE);

            btnInfo_i.setImageResource(R.mipmap.info);
            btnConfig_i.setImageResource(R.mipmap.setting);

            // Shows the stop icon for Recording or Delay and the start icon otherwise, matching
            // what SetStartStatus does on the next tap.
            if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                btnStop_i.setImageResource(R.mipmap.stop);
                txtStop.setText(R.string.l_037);
            } else {
                btnStop_i.setImageResource(R.mipmap.start);
                txtStop.setText(R.string.l_036);
            }

        } else if (type == 1) {
            layout3.setVisibility(View.VISIBLE);
            linearLayoutBottom.setVisibility(View.VISIBLE);
            linearLayoutOp.setVisibility(View.GONE);
            linearLayoutUnlock.setVisibility(View.VISIBLE);
        }

        // Level 0 shows the unlocked icon; any nonzero level, positive or negative, shows the
        // locked icon.
        if (PasswordLevel == 0) {
            imageAccessKey.setImageResource(R.mipmap.unlock);
        } else {
            if (PasswordLevel > 0) {
                imageAccessKey.setImageResource(R.mipmap.locked);
            } else {
                imageAccessKey.setImageResource(R.mipmap.locked);
            }
        }

    }

    /**
     * Starts an NFC scan and waits for a tag whose parsed Mac equals InMac; other tags are ignored
     * and the scan keeps running. It does nothing when the activity is not in the foreground or a
     * scan is already active.
     */
    public void Scan() {
        try {
            if (!AppBase.isForeground(DeviceNfcActivity.this)) {
                return;
            }

            if (IsScanning) {
                return;
            }

            IsScanning = true;

            // Tags that fromNfcBroadcast cannot parse are dropped before the Mac comparison.
            NfcReaderManager.getInstance().scan(DeviceNfcActivity.this, new NfcScanCallback() {
                @Override
                public void onLeScan(final NfcDevice device) {
                    if (device == null)
                        return;

                    // Here this is the scan callback object, so the lock serialises overlapping
                    // invocations of this callback.
                    synchronized (this) {
                        BroadcastDevice _broadcastDevice = new BroadcastDevice();
                        if (_broadcastDevice.fromNfcBroadcast(device) && InMac != null) {
                            if (_broadcastDevice.getMac().equals(InMac)) {
                                // View updates and the field assignments are posted to the UI
                                // thread. StopScan is called right after posting, which ends the
                                // scan once the wanted device is found.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The start button is reset only on the first match; a
                                        // repeated match keeps the current button state.
                                        if (_Device == null) {
                                            btnStart.setText(R.string.l_346);
                                            btnStart.setVisibility(View.VISIBLE);
                                            txtProgress.setVisibility(View.GONE);
                                            txtProgress.setText("");
                                            txtProgress.setProgress(0);
                                        }

                                        _NfcDevice = device;
                                        _Device = _broadcastDevice;
                                        // A forced refresh bypasses the one-second throttle in
                                        // RefreshUI.
                                        RefreshUI(true);
                                    }
                                });
                                StopScan();
                            }
                        }
                    }
                }

                @Override
                public void onScanStarted(boolean success) {
                    // NFC off: a later tap on the start button scans again.
                    if (!success) IsScanning = false;
                }
            });
        } catch (Exception ex) {
            LogUtil.e(TAG, "Scan => " + ex.toString());
        }
    }

    /**
     * The guard is cleared before cancelling, so a later Scan can register again even if
     * cancelScan throws.
     */
    public void StopScan() {
        try {
            IsScanning = false;
            NfcReaderManager.getInstance().cancelScan(DeviceNfcActivity.this);
        } catch (Exception ex) {
            LogUtil.e(TAG, "StopScan => " + ex.toString());
        }
    }

    /**
     * Opens a read session. It sets IsRunning, stops scanning, swaps the start button for the
     * progress ring and hands over to InitDataManager. A second call while a session is running
     * returns at once.
     */
    public void Start() {
        if (_Device == null)
            return;

        if (IsRunning) {
            return;
        }

        IsRunning = true;

        // stop scan
        StopScan();

        try {
            btnStart.setVisibility(View.GONE);
            txtProgress.setVisibility(View.VISIBLE);
            txtProgress.setText(getString(R.string.l_064));
            txtProgress.setProgress(0);

            // Copies the stored report's end time into LastDataUpdateTime before the new read.
            if (_Report != null) {
                LastDataUpdateTime = _Report.EndTime;
            }

            LogUtil.i(TAG, "Start: connect " + _Device.getMac());
            InitDataManager();

        } catch (Exception ex) {
            LogUtil.e(TAG, "Start => " + ex.toString());
            // Any failure here ends the session through Stop, which restores the start button.
            Stop(getString(R.string.l_065));
        }
    }

    /**
     * Shows a non-cancellable numeric prompt of up to six digits, pre-filled with the current
     * password. OK stores a non-empty entry in the cache and calls Unlock; the negative button
     * closes the dialog and leaves the screen.
     */
    public void InputPassword() {
        final EditText txtPassword = new EditText(this);
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        if (!StringUtil.IsNullOrEmpty(Password)) {
            txtPassword.setText(Password);
        }

        new AlertDialog.Builder(DeviceNfcActivity.this).setTitle(R.string.l_018).setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // keep the dialog open until a password has been entered
                        Field field = null;
                        try {
                            // AlertDialog's parent Dialog class keeps a private mShowing flag.
                            // With it set to false, the automatic dismiss after the button click
                            // has no effect, so an empty entry leaves the prompt on screen. A
                            // failure to reach the field is ignored.
                            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            field.set(dialog, false);
                        } catch (Exception ex) {
                        }

                        try {
                            // An empty entry sends nothing and the dialog stays open.
                            Password = txtPassword.getText().toString();
                            if (!StringUtil.IsNullOrEmpty(Password)) {
                                if (_Cache != null) {
                                    _Cache.setPassword(Password);
                                    _Cache.SubmitChange();
                                }

                                // Unlock is posted rather than called, so it runs after this click
                                // handler returns.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Unlock();
                                    }
                                });

                                // Setting the flag back to true before dismiss lets the dialog
                                // close normally.
                                field.set(dialog, true);
                                dialog.dismiss();
                            }
                        } catch (Exception ex) {

                        }
                    }
                }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    // The flag is set to true in case an earlier OK press with an empty entry
                    // cleared it, so this dismiss takes effect.
                    final Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                    field.setAccessible(true);
                    field.set(dialog, true);
                    dialog.dismiss();
                } catch (Exception ex) {

                }

                // Declining the password abandons the device and returns to the registered device
                // list.
                goBack();
            }
        }).setCancelable(false).show();
    }

    /**
     * Receives every reply from the data manager bound in InitDataManager; callbacks this screen
     * does not use have empty bodies.
     */
    public IDataCallback dataCallback = new IDataCallback() {
        @Override
        public void onRequestDataInfo(boolean status, String[] data) {
            // Replies that arrive after Stop has cleared IsRunning are ignored.
            if (IsRunning) {
                int dataCount = 0;
                if (data != null) {
                    // The header layout used here and in Save puts the sample count at index 0 and
                    // the recording state at index 3, as an ordinal of DeviceRecordType. An
                    // ordinal outside the enum leaves RecordStatus unchanged.
                    dataCount = Integer.parseInt(data[0]);
                    int recordStatus = Integer.parseInt(data[3].toString());
                    try {
                        RecordStatus = DeviceRecordType.values()[recordStatus];
                    } catch (Exception ex) {

                    }

                    // status
                    if (RecordStatus == DeviceRecordType.Initialize) {
                        txtLoggerStatus.setText(R.string.l_071);
                    } else if (RecordStatus == DeviceRecordType.Delay) {
                        txtLoggerStatus.setText(R.string.l_072);
                    } else if (RecordStatus == DeviceRecordType.Recording) {
                        txtLoggerStatus.setText(R.string.l_073);
                    } else if (RecordStatus == DeviceRecordType.Stop || RecordStatus == DeviceRecordType.Stop_StorageFull || RecordStatus == DeviceRecordType.Stop_App) {
                        txtLoggerStatus.setText(R.string.l_074);
                    } else {
                        txtLoggerStatus.setText("N/A");
                    }

                    if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                        btnStop_i.setImageResource(R.mipmap.stop);
                        txtStop.setText(R.string.l_037);

                    } else {
                        btnStop_i.setImageResource(R.mipmap.start);
                        txtStop.setText(R.string.l_036);
                    }

                    // The whole header is kept for Save, which reads the remaining fields when it
                    // builds the report.
                    RequestDataInfo = data;
                }

                // A successful reply with no samples ends the session quietly after a tip, and a
                // failed reply ends it with l_079. A positive count leaves the session running for
                // the sample data.
                if (status) {
                    if (dataCount <= 0) {
                        AppBase.ShowTips(getString(R.string.l_080));
                        Stop(null);
                    }
                } else {
                    Stop(getString(R.string.l_079));
                }
            }
        }

        @Override
        public void onData(final List<LoggingData> dataList) {
            LogUtil.i(TAG, "onData: data => " + (dataList != null ? dataList.size() : "0"));
            if (IsRunning) {
                txtProgress.setProgress(100);
                //保存报告 DataCount信息

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Save(dataList);
                                }
                            });
                        } catch (Exception ex) {
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onProgress(int progress) {

        }

        @Override
        public void onStart(boolean status) {
            if (status) {
                AppBase.ShowTips(getString(R.string.l_082));

                btnStop_i.setImageResource(R.mipmap.stop);
                txtStop.setText(R.string.l_037);

                _Report = null;
                LastDataUpdateTime = 0;

                txtLoggerStatus.setText(R.string.l_073);

                //设备状态更新，需要时间
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Without a data manager the state is assumed to be Recording, and
                                // the status text falls back to N/A.
                                if (_DataManager != null) {
                                    _DataManager.GetLogStatus();
                                } else {
                                    RecordStatus = DeviceRecordType.Recording;
                                    txtLoggerStatus.setText("N/A");
                                }
                            }
                        });

                    }
                }).start();
            } else {
                AppBase.ShowTips(getString(R.string.l_083));
            }
        }

        @Override
        public void onStop(boolean status) {
            if (status) {
                AppBase.ShowTips(getString(R.string.l_082));

                btnStop_i.setImageResource(R.mipmap.start);
                txtStop.setText(R.string.l_036);

                txtLoggerStatus.setText(R.string.l_074);

                if (_Report != null) {
                    _Report.RecordStatus = DeviceRecordType.Stop_App;
                    AppBase.getReportHelperInstance().Add(_Report, _Report.DataList.size());
                }

                //设备状态更新，需要时间
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ex) {
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (_DataManager != null) {
                                    _DataManager.GetLogStatus();
                                } else {
                                    // Without a data manager the state is assumed to be Stop, and
                                    // the status text falls back to N/A.
                                    RecordStatus = DeviceRecordType.Stop;
                                    txtLoggerStatus.setText("N/A");
                                }
                            }
                        });
                    }
                }).start();
            } else {
                AppBase.ShowTips(getString(R.string.l_083));
            }
        }

        @Override
        public void onSetDateTime(boolean status) {

        }

        @Override
        public void onFligthMode(boolean status) {

        }

        @Override
        public void onClearFlash(boolean status) {

        }

        @Override
        public void onNotify(boolean status) {
            LogUtil.i(TAG, "onNotify: status => " + status);
        }

        @Override
        public void onPassword(boolean status) {
            if (status) {
                AppBase.ShowTips(getString(R.string.l_082));
            } else {
                AppBase.ShowTips(getString(R.string.l_083));
            }
        }

        // isOK false means the exchange failed and ends the session. isOK true with passwordValid false
        // means the password was rejected.
        @Override
        public void onUnlock(boolean isOK, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + isOK + " isOk => " + passwordValid);
            if (isOK) {
                if (passwordValid) {
                    // A valid password shows the full operation bar. Inside a read session it also
                    // requests the header, which leads to onRequestDataInfo.
                    SetOpControl(2);

                    if (IsRunning) {
                        _DataManager.RequestDataInfo();
                    }

                } else {
                    // The rejected password is cleared from memory and from the cache, so it is
                    // not sent again automatically.
                    Password = "";
                    _Cache.setPassword(Password);
                    _Cache.SubmitChange();

                    if (_Device != null) {
                        // NFC01 and NFC02 prompt again and keep the session open; other types end
                        // it with l_264.
                        if (_Device.getDeviceType() == DeviceType.NFC01 || _Device.getDeviceType() == DeviceType.NFC02) {
                            AppBase.ShowTips(getString(R.string.l_264));
                            InputPassword();
                            return;
                        }
                    }

                    Stop(AppBase.GetString(R.string.l_264));
                }
            } else {
                Stop(getString(R.string.l_079));
            }
        }

        @Override
        public void onSetConfig(boolean status) {

        }

        @Override
        public void onReceive(boolean isOK, boolean isOpen) {

        }

        @Override
        public void onGetMark(boolean status, List<Integer> data) {

        }

        @Override
        public void onMark(boolean status) {

        }

        @Override
        public void onGetLogStatus(boolean status, DeviceRecordType recordStatus) {
            LogUtil.i(TAG, "onGetLogStatus: " + "status => " + status + " recordStatus => " + recordStatus.name());
            if (status) {
                RecordStatus = recordStatus;

                //status
                if (RecordStatus == DeviceRecordType.Initialize) {
                    txtLoggerStatus.setText(R.string.l_071);
                } else if (RecordStatus == DeviceRecordType.Delay) {
                    txtLoggerStatus.setText(R.string.l_072);
                } else if (RecordStatus == DeviceRecordType.Recording) {
                    txtLoggerStatus.setText(R.string.l_073);
                } else if (RecordStatus == DeviceRecordType.Stop || RecordStatus == DeviceRecordType.Stop_StorageFull || RecordStatus == DeviceRecordType.Stop_App) {
                    txtLoggerStatus.setText(R.string.l_074);
                } else {
                    txtLoggerStatus.setText("N/A");
                }

                if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                    btnStop_i.setImageResource(R.mipmap.stop);
                    txtStop.setText(R.string.l_037);
                } else {
                    btnStop_i.setImageResource(R.mipmap.start);
                    txtStop.setText(R.string.l_036);
                }
            }
        }


        @Override
        public void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            TempAlarmList = tempAlarmList;
            RhAlarmList = rhAlarmList;
        }


    };

    /**
     * Needs both the parsed device and the NFC handle; without them it ends the session and scans
     * again. The manager is created only when none exists, chosen by type and bound to the handle
     * and dataCallback. It then unlocks with the known password or prompts for one.
     */
    public void InitDataManager() {
        if (_Device == null || _NfcDevice == null) {
            Stop(getString(R.string.l_229));
            Scan();
            return;
        }

        try {
            if(_DataManager==null){
                if (_Device.getDeviceType() == DeviceType.NFC01) {
                    _DataManager = new com.obvania.devices.nfc01.DataManager();
                } else if (_Device.getDeviceType() == DeviceType.NFC02) {
                    _DataManager = new com.obvania.devices.nfc02.DataManager();
                } else {
                    IsRunning = false;
                    AppBase.ShowTips(getString(R.string.l_060));
                    return;
                }

                _DataManager.Initialize(_NfcDevice, dataCallback);
            }

            if (!StringUtil.IsNullOrEmpty(Password)) {
                Unlock();
            } else {
                InputPassword();
            }
        } catch (Exception ex) {
            // Any exception while creating or binding the manager leaves the screen.
            AppBase.ShowTips(getString(R.string.l_067));
            goBack();
        }
    }

    /**
     * Sends Password to the device, and the answer arrives in onUnlock. Without a manager it does
     * nothing; a call that throws leaves the screen.
     */
    public void Unlock() {
        if (_DataManager == null)
            return;

        try {
            _DataManager.Unlock(Password);
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_022));
            goBack();
        }
    }

    /**
     * Chooses the device command from RecordStatus: Recording or Delay sends stop, Initialize or
     * any Stop variant sends start, and other states such as Unknown only show a dialog. The
     * replies come through onStart and onStop.
     */
    public void SetStartStatus() {
        if (_DataManager == null)
            return;

        try {
            if (RecordStatus == DeviceRecordType.Recording || RecordStatus == DeviceRecordType.Delay) {
                // stop
                _DataManager.SetStop();

            } else if (RecordStatus == DeviceRecordType.Initialize || RecordStatus == DeviceRecordType.Stop
                    || RecordStatus == DeviceRecordType.Stop_StorageFull || RecordStatus == DeviceRecordType.Stop_App) {
                _DataManager.SetStart();
            } else {
                AppBase.ShowDialog(DeviceNfcActivity.this, AppBase.GetString(R.string.l_236));
            }
        } catch (Exception ex) {
            AppBase.ShowTips(getString(R.string.l_068));
            goBack();
        }
    }

    /**
     * Ends a session. IsRunning is cleared at once, while the button swap is posted through the
     * view with a 100 ms delay, so it is applied on the UI thread even when Stop is called from
     * the save worker. A null or empty message shows no tip.
     */
    public void Stop(String message) {
        IsRunning = false;

        try {
            if (message != null && !message.isEmpty())
                AppBase.ShowTips(message);

            // show button, hide progressbar
            btnStart.postDelayed(new Runnable() {
                public void run() {
                    btnStart.setVisibility(View.VISIBLE);
                    if (_Device == null) {
                        btnStart.setText(R.string.l_346);
                    } else {
                        btnStart.setText(R.string.l_346);
                    }

                    txtProgress.setVisibility(View.GONE);
                }
            }, 100);
        } catch (Exception ex) {
            LogUtil.e(TAG, "Stop => " + ex.toString());
        }
    }

    /**
     * Raw header strings from the last onRequestDataInfo reply. While it is null, Save uses its
     * defaults and compares the sample count against 0.
     */
    private String[] RequestDataInfo = null;

    /**
     * Checks the samples against the stored header, finds or creates the matching report, then
     * copies new samples into it on a worker thread and stores it through the report helper. Each
     * failure path ends the session through Stop with a message.
     */
    public void Save(final List<LoggingData> data) {
        try {
            // No device or an empty sample list ends the session with l_079 before any report
            // work.
            if (_Device == null) {
                Stop(getString(R.string.l_079));
                return;
            }

            if (data == null || data.size() == 0) {
                Stop(getString(R.string.l_079));
                return;
            }

            String description = null;

            try {
                // These defaults stay when a header field is missing or fails to parse: unknown
                // state, Celsius, start mode 0, zero times and an MKT of -1000.
                DeviceRecordType recordType = DeviceRecordType.Unknown;
                TemperatureUnitType unitType = TemperatureUnitType.C;
                int startMode = 0;

                int dataCount = 0;
                long beginTime = 0, startDelay = 0, timeSpan = 0;
                double mkt = -1000;

                if (RequestDataInfo != null) {
                    // All fields parse inside one try, so the first bad field leaves itself and
                    // every later one at its default. For example, a bad index 4 leaves the unit
                    // at C, start mode 0, no description and MKT -1000.
                    try {
                        dataCount = Integer.parseInt(RequestDataInfo[0]);

                        beginTime = Long.parseLong(RequestDataInfo[1]);
                        timeSpan = Long.parseLong(RequestDataInfo[2]);
                        recordType = DeviceRecordType.values()[Integer.parseInt(RequestDataInfo[3])];

                        startDelay = Long.parseLong(RequestDataInfo[4]);
                        Integer.parseInt(RequestDataInfo[5]);

                        // The unit is Fahrenheit only when the text equals the string form of
                        // TemperatureUnitType.F; any other text counts as Celsius.
                        unitType = RequestDataInfo[6].equals(TemperatureUnitType.F.toString()) ? TemperatureUnitType.F : TemperatureUnitType.C;
                        Integer.parseInt(RequestDataInfo[7]);
                        startMode = Integer.parseInt(RequestDataInfo[8]);

                        Long.parseLong(RequestDataInfo[9]);
                        description = RequestDataInfo[10];

                        // An empty MKT field keeps the -1000 default.
                        if (!RequestDataInfo[12].equals(""))
                            mkt = Double.parseDouble(RequestDataInfo[12]);

                    } catch (Exception ex) {
                        LogUtil.e(TAG, "创建报告: Exception = >" + ex.toString());
                    }

                    // A zero begin time falls back to the first sample's time, which is also the
                    // value matched against the last report below.
                    if (beginTime == 0) {
                        beginTime = data.get(0).getCreateTime();
                    }
                }

                // The header count must equal the number of samples. For the listed BT types a
                // mismatch is allowed once a report exists; for every other type, NFC01 and NFC02
                // included, it ends the session. With no header dataCount stays 0, so any
                // non-empty list counts as a mismatch.
                if (dataCount != data.size()) {
                    if (_Device.getDeviceType() == DeviceType.BT04 || _Device.getDeviceType() == DeviceType.BT04B
                            || _Device.getDeviceType() == DeviceType.BT05 || _Device.getDeviceType() == DeviceType.BT05B || _Device.getDeviceType() == DeviceType.BT06 || _Device.getDeviceType() == DeviceType.BT03 || _Device.getDeviceType() == DeviceType.BT07) {
                        if (_Report == null) {
                            LogUtil.i(TAG, "数据数目不一致！");
                            Stop(getString(R.string.l_079));
                            return;
                        }
                    } else {
                        LogUtil.i(TAG, "数据数目不一致！");
                        Stop(getString(R.string.l_079));
                        return;
                    }
                }

                for (LoggingData d : data) {
                    // Temperatures at or below -1000 mean no reading and are skipped. Other
                    // readings must lie within -368..360 for Fahrenheit or -220..180 for Celsius,
                    // so a single Celsius sample of 200 aborts the whole save.
                    if (d.getTemperature() > -1000) {
                        if (unitType == TemperatureUnitType.F) {
                            if (d.getTemperature() < -368 || d.getTemperature() > 360) {
                                LogUtil.i(TAG, "温度范围超过正常范围");
                                Stop(getString(R.string.l_079) + getString(R.string.l_287));
                                return;
                            }
                        } else {
                            if (d.getTemperature() < -220 || d.getTemperature() > 180) {
                                LogUtil.i(TAG, "温度范围超过正常范围");
                                Stop(getString(R.string.l_079) + getString(R.string.l_287));
                                return;
                            }
                        }
                    }

                }

                LogUtil.i(TAG, "创建报告: dataCount = > " + dataCount + " beginTime => " + beginTime + " timeSpan =>" + timeSpan);

                // Default serial for a Mac with no earlier report: "1" padded to six characters by
                // StringUtil.PadLeft.
                String serialId = StringUtil.PadLeft("1", 6);

                // A stored report whose begin time equals this run's is reused, so a repeated read
                // of the same run adds to it. Otherwise the serial is one above the last one; a
                // last SerialID that parses as 7 gives a new serial built from 8.
                if (_Report == null) {
                    Report last = AppBase.getReportHelperInstance().GetLastReport(_Device.getMac());
                    if (last != null) {
                        if (beginTime == last.BeginTime) {
                            _Report = last;
                        } else {
                            serialId = StringUtil.PadLeft("" + (Integer.parseInt(last.SerialID) + 1), 6);
                        }
                    }
                }

                // A new report gets the device details, the header values and the alarm lists kept
                // by onGetAlarm.
                if (_Report == null) {
                    _Report = new Report();
                    _Report.DeviceID = _Device.getID();
                    _Report.SerialID = serialId;
                    _Report.DeviceTypeID = _Device.getDeviceType();
                    _Report.DeviceName = _Device.getName();
                    _Report.Version = _Device.getVersion();

                    _Report.Mac = _Device.getMac();
                    _Report.BeginTime = beginTime;
                    _Report.TemperatureUnitTypeID = unitType;
                    _Report.LoggingInterval = timeSpan;
                    _Report.StartDelay = startDelay;
                    _Report.StartMode = startMode;
                    _Report.RecordStatus = recordType;
                    _Report.MKT = mkt;
                    _Report.Description = description;
                    _Report.TempAlarmList = TempAlarmList;
                    _Report.RhAlarmList = RhAlarmList;
                    _Report.CreateTime = new Date().getTime();

                    // If Create fails, the session ends. On success the helper is asked again for
                    // this Mac's newest report to learn the ID it assigned, which the info screen
                    // needs.
                    if (!AppBase.getReportHelperInstance().Create(_Report)) {
                        Stop(getString(R.string.l_079));
                        return;
                    }

                    Report _report = AppBase.getReportHelperInstance().GetLastReport(_Report.Mac);
                    if (_report != null) {
                        _Report.ID = _report.ID;
                    }
                } else {
                    // A reused report takes only its MKT and state from the new header.
                    _Report.MKT = mkt;
                    _Report.RecordStatus = recordType;
                }
            } catch (Exception ex) {
                LogUtil.e(TAG, "创建报告: Exception = >" + ex.toString());
                Stop(getString(R.string.l_079));
                return;
            }

            // The ring restarts at 1 with the l_085 text while the worker runs.
            btnStart.setVisibility(View.GONE);
            txtProgress.setVisibility(View.VISIBLE);
            txtProgress.setText(getString(R.string.l_085));
            txtProgress.setProgress(1);

            // startPoint is the report's sample total before this save, and endTime is the time of
            // its last sample, or 0 if it has none; the append below builds on both.
            final int startPoint = _Report.TotalCount;
            final long endTime = _Report.DataList != null && _Report.DataList.size() > 0 ? _Report.DataList.get(_Report.DataList.size() - 1).getCreateTime() : 0;

            // create save data thread
            Thread myThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    Date date = new Date();
                    int added = 0;
                    for (int i = 0; i < data.size(); i++) {
                        // A sample that throws is logged and skipped, and the loop goes on with
                        // the next one.
                        try {
                            final LoggingData data_ = data.get(i);
                            // Only samples newer than the report's last one are appended: with
                            // endTime 5000 and samples at 4000, 5000 and 6000, only the one at
                            // 6000 is added.
                            if (data_.getCreateTime() > endTime) {
                                // IDs follow the count of samples added, skipped samples
                                // excluded. With TotalCount 10, the first added sample gets ID 11
                                // even if older samples before it were skipped.
                                added++;
                                data_.setID(startPoint + added);
                                _Report.DataList.add(data_);
                            }

                            // Progress is posted at most about once every 100 ms, as the share of
                            // the list walked so far: index 250 of 1000 gives 25.
                            Date date_ = new Date();
                            if (date_.getTime() - date.getTime() > 100) {
                                date = date_;
                                int progress = (int) ((float) i / data.size() * 100.0);
                                progress = progress > 100 ? 100 : progress;

                                final int progress_ = progress;
                                txtProgress.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtProgress.setProgress(progress_);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                            LogUtil.i(TAG, "保存报告数据，依次存储数据 => " + ex.toString());
                        }
                    }

                    // MarkList entries are positions in DataList; positions past its end are
                    // skipped.
                    if (MarkList != null && MarkList.size() > 0) {
                        for (int i = 0; i < MarkList.size(); i++) {
                            int index = MarkList.get(i);
                            if (_Report.DataList != null && index < _Report.DataList.size()) {
                                _Report.DataList.get(index).setDataTypeID(LoggingData.DataType.Mark);
                            }
                        }
                    }

                    txtProgress.post(new Runnable() {
                        @Override
                        public void run() {
                            txtProgress.setProgress(100);
                        }
                    });

                    // Generate runs on the full list before storing, and the report's EndTime is
                    // then copied into LastDataUpdateTime.
                    _Report.Generate();
                    LastDataUpdateTime = _Report.EndTime;

                    // Add receives the sample total from before this save; a false result ends the
                    // session with l_079.
                    boolean status = AppBase.getReportHelperInstance().Add(_Report, startPoint);
                    if (!status) {
                        Stop(getString(R.string.l_079));
                        return;
                    }

                    try {
                        txtProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                txtProgress.setProgress(100);
                                txtProgress.setText(getString(R.string.l_081));
                            }
                        });

                        // The half-second pause keeps the finished text visible before Stop swaps
                        // the ring back to the start button.
                        Thread.sleep(500);
                        Stop(null);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The closing dialog offers to open the saved report in the info
                                // screen; the negative button only closes it.
                                new AlertDialog.Builder(DeviceNfcActivity.this).setTitle(R.string.l_086).setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (_Report != null) {
                                                    Intent intent = new Intent(DeviceNfcActivity.this, InfoActivity.class);
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("ReportId", _Report.ID + "");
                                                    intent.putExtras(bundle);
                                                    startActivity(intent);
                                                }
                                            }
                                        });
                                    }
                                }).setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                    }
                                }).show();
                            }
                        });
                    } catch (Exception ex) {
                    }

                }
            });

            myThread.start();
        } catch (Exception ex) {
            LogUtil.i(TAG, "保存报告数据 => " + ex.toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Scan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StopScan();
    }

    /**
     * Time of the last refresh that was applied, used for the one-second throttle.
     */
    public Date RefreshTime = new Date();

    /**
     * Copies the current device's details into the cache and the views. An unforced call within a
     * second of the previous refresh returns early: one 400 ms later is dropped, one 1200 ms later
     * runs. Most readings are written only when the device has a value above its no-data marker.
     */
    public void RefreshUI(boolean isForce) {
        try {
            Date now = new Date();
            if (isForce || now.getTime() - RefreshTime.getTime() > 1000) {
                RefreshTime = now;
            } else
                return;

            if (_Device == null) {
                return;
            }

            if (_Cache == null) {
                _Cache = new DeviceInfoCache(_Device.getMac());
                _Cache.GetCache();
            }

            // The device's id, name, hardware type and version are written back to the per-Mac
            // cache on every applied refresh.
            _Cache.setId(_Device.getID());
            _Cache.setName(_Device.getName());
            _Cache.setHardwareType(_Device.getHardwareType());
            _Cache.setVersion(_Device.getVersion());
            _Cache.SubmitChange();

            InitControl(_Device.getDeviceType());

            if (!StringUtil.IsNullOrEmpty(_Device.getName()))
                txtActivityTitle.setText(_Device.getName());
            else
                txtActivityTitle.setText(R.string.l_325);

            txtDeviceID.setText(_Device.getID() + "");
            txtUpdateTime.setText(AppBase.GetShowDateTime(_Device.getLastActiveTime()).replace(" ", "  "));

            long passSeconds = (new Date().getTime() - _Device.getLastActiveTime()) / 1000;
            // A value of -1000 or below marks a missing temperature or humidity, and the view then
            // keeps its previous text.
            if (_Device.getTemperature() > -1000) {
                txtTemperature.setText(AppBase.GetShowTemperature(_Device.getTemperature(), _Device.getTemperatureUnitTypeID())[0]
                        + AppBase.GetShowTemperature(_Device.getTemperature(), _Device.getTemperatureUnitTypeID())[1]);

                txtTemperature.setTextColor(Color.parseColor("#000000"));

            }

            if (_Device.getHumidity() > -1000) {
                txtHumidity.setText(AppBase.GetShowHumidity(_Device.getHumidity())[0] + AppBase.GetShowHumidity(_Device.getHumidity())[1]);
                txtHumidity.setTextColor(Color.parseColor("#000000"));
            }

            // The hardware line needs both a hardware type and a version; it shows the type name
            // with the version in parentheses.
            if (_Device.getHardwareType() != null && !_Device.getHardwareType().isEmpty()) {
                if (_Device.getVersion() != null && !_Device.getVersion().isEmpty()) {
                    txtHardware.setText(AppBase.GetDeviceType(_Device.getDeviceType()) + "(v" + _Device.getVersion() + ")");
                }
            }

            // NFC types show volts and other types a battery percentage; a value of -1 or below
            // leaves the view unchanged.
            if (_Device.getDeviceType() == DeviceType.NFC01 || _Device.getDeviceType() == DeviceType.NFC02) {
                if (_Device.getVoltage() > -1) {
                    txtVoltage.setText(_Device.getVoltage() + "V");
                }

            } else {
                if (_Device.getBattery() > -1) {
                    txtVoltage.setText(_Device.getBattery() + "%");
                }
            }

            // battery
            if (_Device.getBatteryBar() == 1) {
                imgBattery.setImageResource(R.mipmap.battery_20);
            } else if (_Device.getBatteryBar() == 2) {
                imgBattery.setImageResource(R.mipmap.battery_50);
            } else if (_Device.getBatteryBar() == 3) {
                imgBattery.setImageResource(R.mipmap.battery_80);
            } else if (_Device.getBatteryBar() == 4) {
                imgBattery.setImageResource(R.mipmap.battery_100);
            } else {
                imgBattery.setImageResource(R.mipmap.battery_100);
            }

            // rssi
            if (_Device.getRssi() > -1000) {
                txtRssi.setText(_Device.getRssi() + "");
            }

            // status
            if (_Device.getRecordStatus() == DeviceRecordType.Initialize) {
                txtLoggerStatus.setText(R.string.l_071);
            } else if (_Device.getRecordStatus() == DeviceRecordType.Delay) {
                txtLoggerStatus.setText(R.string.l_072);
            } else if (_Device.getRecordStatus() == DeviceRecordType.Recording) {
                txtLoggerStatus.setText(R.string.l_073);
            } else if (_Device.getRecordStatus() == DeviceRecordType.Stop || _Device.getRecordStatus() == DeviceRecordType.Stop_StorageFull || _Device.getRecordStatus() == DeviceRecordType.Stop_App) {
                txtLoggerStatus.setText(R.string.l_074);
            } else {
                txtLoggerStatus.setText("N/A");
            }

            imageTempAlarm.setVisibility(View.GONE);
            // Index 0 of the alarm status is temperature and index 1 humidity. A value of -1 hides
            // the icon; 1, 2 and 3 pick the _up, _down and _up_down images; any other value shows
            // the _n image.
            if (_Device.getAlarmStatus()[0] != -1) {
                imageTempAlarm.setVisibility(View.VISIBLE);
                if (_Device.getAlarmStatus()[0] == 1) {
                    imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up);
                } else if (_Device.getAlarmStatus()[0] == 2) {
                    imageTempAlarm.setImageResource(R.mipmap.temp_alarm_down);
                } else if (_Device.getAlarmStatus()[0] == 3) {
                    imageTempAlarm.setImageResource(R.mipmap.temp_alarm_up_down);
                } else {
                    imageTempAlarm.setImageResource(R.mipmap.temp_alarm_n);
                }
            }

            imageRhAlarm.setVisibility(View.GONE);
            if (_Device.getAlarmStatus()[1] != -1) {
                imageRhAlarm.setVisibility(View.VISIBLE);
                if (_Device.getAlarmStatus()[1] == 1) {
                    imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up);
                } else if (_Device.getAlarmStatus()[1] == 2) {
                    imageRhAlarm.setImageResource(R.mipmap.rh_alarm_down);
                } else if (_Device.getAlarmStatus()[1] == 3) {
                    imageRhAlarm.setImageResource(R.mipmap.rh_alarm_up_down);
                } else {
                    imageRhAlarm.setImageResource(R.mipmap.rh_alarm_n);
                }
            }
            // Each applied refresh sets PasswordLevel to -1 with the unlocked icon, then passes
            // the device to AppBase.AppDeviceUpdate.
            PasswordLevel = -1;
            imageAccessKey.setImageResource(R.mipmap.unlock);
            AppBase.AppDeviceUpdate(_Device);
        } catch (Exception ex) {
            LogUtil.e(TAG, "RefreshUI => " + ex.toString());
        }
    }


    /**
     * Alarm lists filled by onGetAlarm and mark positions read by Save; each stays null until it
     * is assigned.
     */
    public List<AlarmSetting> TempAlarmList = null;
    public List<AlarmSetting> RhAlarmList = null;
    public List<Integer> MarkList = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == 2) {
                if (resultCode != RESULT_OK) {
                    return;
                }

                Bundle bundle = intent.getExtras();
                Password = bundle.getString("Password");
                // Level arrives as text. A non-numeric value throws and is logged, with Password
                // already replaced.
                PasswordLevel = Integer.parseInt(bundle.getString("Level"));

                if (PasswordLevel == 0) {
                    imageAccessKey.setImageResource(R.mipmap.unlock);
                } else {
                    if (PasswordLevel > 0) {
                        imageAccessKey.setImageResource(R.mipmap.locked);
                    } else {
                        imageAccessKey.setImageResource(R.mipmap.locked);
                    }
                }

                if (_DataManager != null) {
                    _DataManager.SetPassword(PasswordLevel, Password);
                    return;
                }
            } else if (requestCode == 3) {
                _Device = null;
                Password = "";
            } else if (requestCode == 4) {
                _Device = null;
                Password = "";
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "onActivityResult: " + ex.toString());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StopScan();
    }

    /**
     * Leaves by starting the registered device list and finishing this activity. A failure to
     * start the list is ignored, and finish still runs.
     */
    public void goBack() {
        try {
            startActivity(new Intent(DeviceNfcActivity.this, RegisteredDeviceActivity.class));
        } catch (Exception ex) {
        }
        finish();
    }
}
