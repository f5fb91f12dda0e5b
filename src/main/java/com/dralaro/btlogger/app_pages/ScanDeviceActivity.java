/*
 * Scans for Bluetooth LE advertisements, lists the devices it recognises and opens the device page
 * for the one the user picks. onResume calls Scan, which sets a 30 s scan rule, starts a scan, and
 * starts a Timer that restarts the scan whenever the manager is idle and asks RefreshUI to redraw.
 * onPause and onDestroy stop the timer and the scan. Each result goes through DeviceScanCallback:
 * packets that BroadcastDevice can parse go to the adapter, and other packets are checked for an
 * OTA tag that offers a firmware update. Typing in the search box sets the adapter's Key and
 * clears the list. The filter dialog keeps a dBm value in RSSI and shows it in the search box.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleScanCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.data.BleScanState;
import com.obvania.bluetooth.scan.BleScanRuleConfig;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.DeviceType;
import com.obvania.utils.AppUtil;
import com.obvania.utils.BroadcastPacketsUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ScanDeviceActivity extends ListActivity {
    private final String TAG = "ScanDevice";
    //基础控件
    private ImageView btnBack, btnFilter;
    private TextView txtActivityTitle, txtSearch;

    //数据列表
    private ListView_ScanDeviceListAdapter _ListView_deviceAdapter;
    private Timer _Timer;

    //搜索条件
    private Dialog _filterDialog = null;
    /**
     * RSSI values between MIN_RSSI and MAX_RSSI count as a chosen filter; anything outside that
     * range means no filter.
     */
    private final int MAX_RSSI=-40;
    private final int MIN_RSSI=-100;
    /**
     * 0 lies outside [-100, -40], so a fresh page shows "-- dBm" and leaves the seek bar at its
     * default position.
     */
    private int RSSI=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_device);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = this.findViewById(R.id.btnBack);
        txtActivityTitle = this.findViewById(R.id.txtActivityTitle);
        txtSearch = this.findViewById(R.id.txtSearch);
        btnFilter = this.findViewById(R.id.btnFilter);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanDeviceActivity.this.finish();
            }
        });

        txtSearch.addTextChangedListener(textWatcher);

        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnFilter.setEnabled(false);

                Filter();

                btnFilter.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnFilter.setEnabled(true);
                    }
                }, 2000);
            }
        });

        if (_ListView_deviceAdapter == null) {
            _ListView_deviceAdapter = new ListView_ScanDeviceListAdapter(this, _ListViewCallBack);
            setListAdapter(_ListView_deviceAdapter);
        }

        AppBase.BluetoothPermissionRequest(this);

    }

    /**
     * Builds the filter dialog in code: a seek bar from 0 to 100 mapped linearly onto -40 to -100
     * dBm, with a label beside it. OK writes the value into the search box, and Cancel resets RSSI
     * and the search box.
     */
    public void Filter() {
        LinearLayout loginform = new LinearLayout(ScanDeviceActivity.this);
        loginform.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loginform.setOrientation(LinearLayout.VERTICAL);
        loginform.setBackgroundColor(Color.WHITE);

        LinearLayout layout = new LinearLayout(ScanDeviceActivity.this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dip2px(ScanDeviceActivity.this,60)));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(50,80,50,0);
        layout.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        SeekBar _SeekBar=new SeekBar(ScanDeviceActivity.this);
        _SeekBar.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1));

        if(RSSI>=MIN_RSSI && RSSI<=MAX_RSSI){
            // Reverse of the listener's mapping: RSSI -70 gives (-70 - -40) / (-100 - -40) = -30 /
            // -60 = 0.5, so progress is 50.
            float v = (float) (RSSI - MAX_RSSI) / (MIN_RSSI - MAX_RSSI);
            int p = (int) (v * 100);
            _SeekBar.setProgress(p);
        }

        layout.addView(_SeekBar);

        TextView labRSSI=new TextView(ScanDeviceActivity.this);
        if(RSSI>=MIN_RSSI && RSSI<=MAX_RSSI){
            labRSSI.setText(RSSI+" dBm");
        }
        else{
            labRSSI.setText("-- dBm");
        }
        layout.addView(labRSSI);

        loginform.addView(layout);

        _SeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 50 gives 0.5 * (-60) + (-40) = -70 dBm; 0 gives -40 and 100 gives -100.
                // RSSI changes while the bar is dragged, before OK is pressed.
                float v = (float) progress / 100;
                float result = v * (MIN_RSSI - MAX_RSSI) + MAX_RSSI;

                labRSSI.setText((int) result+" dBm");
                RSSI=(int)result;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Closes any earlier filter dialog so only one is on screen.
        if (_filterDialog != null && _filterDialog.isShowing()) {
            _filterDialog.dismiss();
        }

        _filterDialog = new android.app.AlertDialog.Builder(ScanDeviceActivity.this)
                .setTitle(R.string.l_338)
                .setView(loginform)
                .setCancelable(false)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Field field = null;
                        try {
                            field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为false，表示对话框已关闭
                            field.set(dialog, false);
                        } catch (Exception e) {
                        }
                        try {
                            if (field != null) {
                                field.set(dialog, true);
                            }

                            ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The label is written only for an in-range value, and the box
                                    // is disabled so it can't be typed over. setText also fires
                                    // textWatcher, so the adapter's Key becomes this label text
                                    // and the list is cleared.
                                    if(RSSI>=MIN_RSSI && RSSI<=MAX_RSSI){
                                        txtSearch.setText("Filter:"+RSSI+" dBm");
                                        txtSearch.setTextColor(Color.parseColor("#2f62b2"));
                                        txtSearch.setEnabled(false);
                                    }
                                }
                            });


                            // 关闭olgView对话框
                            dialog.dismiss();
                        } catch (Exception e) {

                        }
                    }
                })
                .setNegativeButton(R.string.l_050, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，表示对话框已显示
                            field.set(dialog, true);
                        } catch (Exception ex) {

                        }

                        // 0 falls outside the valid range, which clears the filter; emptying the
                        // box through textWatcher also sets Key back to empty and re-enables
                        // typing.
                        RSSI=0;
                        ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtSearch.setText("");
                                txtSearch.setTextColor(Color.parseColor("#3a3a3a"));
                                txtSearch.setEnabled(true);
                            }
                        });

                        // 关闭alert对话框
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Counts scan starts that failed in a row; a successful start resets it, and once it passes 5
     * (the sixth failure) the timer in Scan cancels itself.
     */
    int onScanStartedError=0;
    public BleScanCallback DeviceScanCallback = new BleScanCallback() {
        @Override
        public void onScanStarted(boolean success) {
            LogUtil.i(TAG, "onScanStarted => "+success);
            if(!success){
                onScanStartedError++;
                BleManager.getInstance().destroy();
            }
            else{
                onScanStartedError=0;
            }
        }

        @Override
        public void onScanning(BleDevice bleDevice) {
            if(bleDevice==null){
                return;
            }

            BroadcastDevice broadcastDevice = new BroadcastDevice();
            // fromBroadcast returns true for packets it recognises; those are added or refreshed
            // in the adapter, and the list is redrawn later by RefreshUI.
            if (broadcastDevice.fromBroadcast(bleDevice)) {
                _ListView_deviceAdapter.AddOrUpdate(broadcastDevice);
            }
            else{
                try{
                    // Other packets: the scan record is turned to hex, the field tagged "09" is
                    // taken, decoded to text and split on "_". For example, "OTA_BT06" gives
                    // ["OTA","BT06"] and offers a BT06 update. Text with fewer than two parts is
                    // ignored, and any parse error skips the packet.
                    String _hex = HexUtil.formatHexString(bleDevice.getScanRecord()).toUpperCase();
                    List<String> _list = BroadcastPacketsUtil.GetScanParam(_hex, "09");
                    if (_list != null) {
                        String _UpDataHex=_list.get(0).toUpperCase();
                        String _DFUData=new String(HexUtil.hexStringToBytes(_UpDataHex));

                        String[] _DFUDatas=_DFUData.split("_");
                        if(_DFUDatas==null || _DFUDatas.length<=1){
                            return;
                        }

                        if(_DFUDatas[0].toUpperCase().equals("OTA")){
                            if(_DFUDatas[1].toUpperCase().equals("BT06")){
                                ShowDfuDevice(bleDevice.getMac(),DeviceType.BT06);
                            }
                            else if(_DFUDatas[1].toUpperCase().equals("BT03")){
                                ShowDfuDevice(bleDevice.getMac(),DeviceType.BT03);
                            }
                        }
                    }
                }catch (Exception ex){

                }
            }
        }

        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            LogUtil.i(TAG, "onScanFinished => "+scanResultList.size());
        }
    };

    /**
     * Runs only while the page is in the foreground. It drops all connections and any running
     * scan, then starts a fresh scan with a 30 s timeout. The timer first fires after 1 s and then
     * every 500 ms, so scanning resumes soon after each timeout.
     */
    public void Scan() {
        try {

            if(!AppBase.isForeground(ScanDeviceActivity.this)){
                return;
            }

            BleManager.getInstance().disconnectAllDevice();
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }

            BleScanRuleConfig _BleScanRuleConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(30000)
                    .build();

            BleManager.getInstance().initScanRule(_BleScanRuleConfig);
            BleManager.getInstance().scan(DeviceScanCallback);

            // Cancels the previous timer so repeated onResume calls do not stack timers.
            if (_Timer != null) {
                _Timer.cancel();
            }

            _Timer = new Timer();
            TimerTask _myTimerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        synchronized (this) {

                            if(onScanStartedError>5){
                                _Timer.cancel();
                                return;
                            }

                            try {
                                // A scan is restarted only when the manager is idle, for example
                                // after the 30 s timeout or after textWatcher cancelled the scan.
                                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_IDLE) {
                                    BleManager.getInstance().scan(DeviceScanCallback);
                                }
                            } catch (Exception ex) {
                            }

                            ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    RefreshUI();
                                }
                            });
                        }
                    } catch (Exception ex) {

                    }
                }
            };
            _Timer.schedule(_myTimerTask, 1000, 500);

        } catch (Exception ex) {
            LogUtil.e(TAG, "Scan => " + ex.toString());
        }
    }

    public void StopScan() {
        try {

            if(_Timer!=null){
                _Timer.cancel();
            }

            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                BleManager.getInstance().cancelScan();
            }

        } catch (Exception ex) {
            LogUtil.e(TAG, "StopScan => " + ex.toString());
        }
    }


    private TextWatcher textWatcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        // Each edit sets the adapter's Key, cancels the scan and empties the list. The timer then
        // finds the manager idle and restarts the scan, so the list refills under the new key.
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            synchronized (this) {
                try {

                    _ListView_deviceAdapter.Key = txtSearch.getText().toString().trim();
                    ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                    BleManager.getInstance().cancelScan();
                                }
                            } catch (Exception ex) {

                            }

                            _ListView_deviceAdapter.Clear();
                            _ListView_deviceAdapter.notifyDataSetChanged();
                        }
                    });

                } catch (Exception ex) {

                }
            }
        }

        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Request code 0 returns a "result" string that is put into the search box, which filters the
     * list through textWatcher.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                String result = data.getExtras().getString("result");
                txtSearch.setText(result);
            }
        }
    }


    public interface ListViewCallBack {
        void OnSelect(BroadcastDevice broadcastDevice);
    }



    /**
     * Called by the adapter when a row is picked. It opens DeviceActivity with the device ID and
     * Mac, then finishes this page, so onPause and onDestroy stop scanning.
     */
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack() {
        @Override
        public void OnSelect(final BroadcastDevice broadcastDevice) {
            ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    Intent intent = new Intent(ScanDeviceActivity.this, DeviceActivity.class);

                    Bundle bundle = new Bundle();
                    bundle.putString("ID", broadcastDevice.getID());
                    bundle.putString("Mac", broadcastDevice.getMac());
                    intent.putExtras(bundle);
                    ScanDeviceActivity.this.startActivity(intent);
                    ScanDeviceActivity.this.finish();
                }
            });

        }
    };

    public Date RefreshTime=new Date();
    public boolean IsRefreshing=false;
    /**
     * Redraws the list and the count in the title at most once per second. IsRefreshing blocks
     * overlapping calls until the posted redraw finishes. With 500 ms timer ticks, a tick exactly
     * 1000 ms after the last redraw fails the strict greater-than test, so redraws tend to come
     * about every 1.5 s.
     */
    private void RefreshUI() {
        try {

            if(IsRefreshing){
                return;
            }

            if(_ListView_deviceAdapter==null){
                return;
            }

            Date time=new Date();
            long timespan=time.getTime()-RefreshTime.getTime();
            IsRefreshing=true;
            if(timespan>1000){
                ScanDeviceActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            try {
                                _ListView_deviceAdapter.notifyDataSetChanged();
                                txtActivityTitle.setText(AppBase.GetString(R.string.l_115) + "[" + _ListView_deviceAdapter.getCount() + "]");
                            } catch (Exception ex) {

                            }

                            IsRefreshing=false;
                        }
                    }
                });

                RefreshTime=time;
            }
            else{
                IsRefreshing=false;
            }
        } catch (Exception ex) {
            IsRefreshing=false;
        }

    }

    private AlertDialog DfuDialog=null;
    private boolean isCancelDfu=false;
    private void ShowDfuDevice(final String mac,final DeviceType deviceType){
        // DfuDialog is assigned only here and is never cleared in this class, so only the first
        // OTA advertisement during the page's life gets a prompt.
        if(DfuDialog==null && isCancelDfu==false){
            try {
                DfuDialog = new AlertDialog.Builder(ScanDeviceActivity.this)
                        .setTitle(R.string.l_023)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.l_339)
                        .setPositiveButton(R.string.l_244, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(ScanDeviceActivity.this, DFUNActivity.class);

                                Bundle bundle = new Bundle();
                                bundle.putString("Mac", mac);
                                bundle.putString("DeviceType", deviceType.toString());
                                bundle.putInt("IsInterrupt",1);
                                intent.putExtras(bundle);
                                ScanDeviceActivity.this.startActivity(intent);
                            }
                        }).setNegativeButton(R.string.l_245, null).show();
            }catch (Exception ex){

            }

        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Scanning starts on every resume, including when the user comes back from the firmware
        // update page.
        Scan();
    }

    @Override
    protected void onPause() {
        super.onPause();

        StopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        StopScan();
        // Releases the Bluetooth manager after the timer and scan are stopped.
        BleManager.getInstance().destroy();
    }
}
