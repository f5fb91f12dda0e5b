/*
 * Runs a timed wake-up screen: while a BLE advertisement is broadcast, a progress bar fills over
 * about 25 seconds, and then the app moves to RegisteredDeviceActivity. onCreate reads an optional
 * "ID" extra, builds BleAdvertise with a callback that sends the user to the same activity on
 * failure, and calls Start. Start restarts the Timer and advertising. Each 500 ms tick increments
 * tickCount on the timer thread and posts a UI update. onPause stops both and sets _Paused, and
 * onResume calls Start again only when that flag is set.
 */
package com.dralaro.btlogger.app_pages;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.bluetooth.Advertise.BleAdvertise;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class WakeUpActivity extends AppCompatActivity {

    private final String TAG = "WakeUpActivity";

    private Timer _Timer;
    /**
     * Set only in onPause, so the onResume that follows onCreate does not call Start a second
     * time.
     */
    private boolean _Paused = false;
    public BleAdvertise _BleAdvertise = null;
    /**
     * Used by Start only when it is exactly 12 characters long; otherwise the fixed default
     * service ID is advertised.
     */
    public String _DeivceID = null;

    private ImageView btnBack;
    private TextView txtActivityTitle;
    private TextView txtTips;
    private TextView txtProgress;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wake_up);

        //返回按钮
        btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        txtActivityTitle = findViewById(R.id.txtActivityTitle);
        txtTips = findViewById(R.id.txtTips);
        txtProgress = findViewById(R.id.txtProgress);
        progress = findViewById(R.id.progress);
        //获取设备ID
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // If the intent has no extras, bundle is null and this call throws; the empty catch
            // then leaves _DeivceID null and the title unchanged.
            String deviceID = bundle.getString("ID");
            if (deviceID != null && !deviceID.isEmpty()) {
                this._DeivceID = deviceID;
                txtActivityTitle.setText(R.string.l_120);
            }
        } catch (Exception ex) {
        }

        //检测权限
        AppBase.BluetoothPermissionRequest(this);

        //初始化广播数据
        Context context = this.getApplication();
        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        _BleAdvertise = new BleAdvertise(bluetoothManager, new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);

            }

            @Override
            public void onStartFailure(int errorCode) {
                super.onStartFailure(errorCode);

                // On failure, a tip is shown on the UI thread, the registered-device list is
                // opened and this screen is closed, which is the same path the Start catch block
                // takes.
                WakeUpActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppBase.ShowTips(getString(R.string.l_121));
                        Intent intent = new Intent(WakeUpActivity.this, RegisteredDeviceActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            }
        });

        Start();
    }

    /**
     * Counts 500 ms ticks. Start never resets it, so after a pause and resume the progress
     * continues from where it stopped.
     */
    int tickCount = 0;

    public void Start() {
        try {
            // Cancelling the old timer keeps only one task ticking when Start runs again after a
            // resume.
            if (_Timer != null) {
                _Timer.cancel();
            }
            this._Timer = new Timer();

            String _TempServiceID = "99999999-9999-990f-a22e-efc0f59e2aae";
            byte[] uuids = null;
            // Example: for ID "AABBCCDDEEFF", the service ID becomes
            // "0000FFEE-0000-1000-8000-00805f9b34fb", built from the last two byte pairs in
            // reverse order. The payload is the character bytes of "AA", converted through
            // HexUtil, followed by the hex bytes of "BBCCDDEEFF".
            if (!StringUtil.IsNullOrEmpty(_DeivceID) && _DeivceID.length() == 12) {
                _TempServiceID = "0000" + _DeivceID.substring(10, 12) + _DeivceID.substring(8, 10) + "-0000-1000-8000-00805f9b34fb";
                String ids = HexUtil.formatHexString(_DeivceID.substring(0, 2).getBytes());
                uuids = HexUtil.hexStringToBytes(ids + _DeivceID.substring(2, 12));
            }
            if (_BleAdvertise != null) {
                _BleAdvertise.startAction(_TempServiceID, uuids);
            }

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {
                            tickCount++;

                            WakeUpActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        // 每500ms一次, 进度每次加2
                                        int progressValue = tickCount * 2;
                                        // The value reaches 100 at tick 50, which is 25 seconds.
                                        // Later ticks that are already queued stay capped rather
                                        // than overshooting.
                                        if (progressValue > 100) {
                                            progressValue = 100;
                                        }
                                        progress.setProgress(progressValue);
                                        // The cast truncates, so tick 1 shows "0s" and tick 3
                                        // shows "1s".
                                        txtProgress.setText((int) (tickCount * 0.5) + "s");

                                        // Navigation is triggered only when the capped value first
                                        // hits 100.
                                        if (progressValue == 100) {
                                            Intent intent = new Intent(WakeUpActivity.this, RegisteredDeviceActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }

                                    } catch (Exception ex) {
                                        LogUtil.e(TAG, "Start => " + ex.toString());
                                    }
                                }
                            });

                        }

                    } catch (Exception ex) {
                        LogUtil.e(TAG, "Start => " + ex.toString());
                    }
                }
            };
            // With no initial delay, the first tick runs at once and shows 2% and "0s".
            this._Timer.schedule(task, 0, 500);

        } catch (
                Exception ex) {
            // Any setup error, for example from the hex conversion, leads to the same tip and
            // navigation as an advertising failure.
            LogUtil.e(TAG, "Start => " + ex.toString());
            AppBase.ShowTips(getString(R.string.l_121));
            Intent intent = new Intent(WakeUpActivity.this, RegisteredDeviceActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Stop is called from both onPause and onDestroy, so it can run twice in a row. A second
     * Timer.cancel has no further effect.
     */
    public void Stop() {
        try {
            if (_Timer != null) {
                _Timer.cancel();
            }
            if (_BleAdvertise != null) {
                _BleAdvertise.stopAction();
            }

        } catch (Exception ex) {
            LogUtil.e(TAG, "StopScan => " + ex.toString());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A resume without an earlier pause does nothing, because onCreate has already started the
        // timer and advertising.
        if (_Paused) {
            _Paused = false;
            Start();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The timer and advertising stop when the screen is left. onResume restarts them.
        _Paused = true;
        Stop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop runs again here so that the timer and advertising end if the activity is destroyed.
        Stop();
    }


}
