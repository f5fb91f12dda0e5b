/*
 * Shows the list of registered devices found by repeated Bluetooth LE scanning, and raises a
 * looping alarm sound and dialog for devices reported as alarming. onResume calls Scan, which
 * starts a Timer that restarts a 5-second scan whenever the scanner is idle and asks RefreshUI to
 * redraw the list. Each scan result is parsed into a BroadcastDevice and handed to the list
 * adapter. Unrecognised packets are checked for an update-mode name so a firmware update can be
 * offered. Row actions come back through ListViewCallBack to open other screens, delete a cached
 * device or report an alarm. Sound state is shared through IsPlaySound, AppConfig.PlayAlarm and
 * mediaPlayer, and onDestroy releases the player and the Bluetooth manager.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleScanCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.data.BleScanState;
import com.obvania.bluetooth.scan.BleScanRuleConfig;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.DeviceType;
import com.obvania.utils.BroadcastPacketsUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 已注册设备列表
 */
public class RegisteredDeviceActivity extends ListActivity
{
    private final String TAG = "RegisteredDevice";

    private ImageView btnBack;
    private TextView txtActivityTitle;
    private TextView txtSearch;          //搜索关键字
    private LinearLayout btnWakeUp;      //Wake Up
    /**
     * Created once in onCreate; receives parsed scan results through Update and reports row
     * actions through _ListViewCallBack.
     */
    private ListView_RegisteredDeviceListAdapter _ListView_deviceAdapter;  //列表适配器

    private ImageView btnPlaySound;      //停止声音
    /**
     * Read by PlaySound to decide between starting and stopping the loop; loaded from
     * AppConfig.PlayAlarm in onCreate, flipped by the sound button, and forced false by the alarm
     * dialog's button and by a playback failure.
     */
    private boolean IsPlaySound = true;  //是否播放提示音

    /**
     * Replaced by each Scan call, so only the newest timer drives rescans; cancelled by StopScan
     * and by the task itself after too many failed starts.
     */
    private Timer _Timer;
    /**
     * Counts consecutive failed scan starts: a successful start resets it to 0, and the timer task
     * stops rescanning once it exceeds 5, i.e. after the sixth failure in a row.
     */
    int onScanStartedError = 0;

    /**
     * 扫描回调
     */
    public BleScanCallback DeviceScanCallback = new BleScanCallback() {
        // Only logs; the next scan is started by the timer tick that finds the scanner idle.
        @Override
        public void onScanFinished(List<BleDevice> scanResultList) {
            LogUtil.i(TAG,"onScanFinished => " + scanResultList.size());
        }

        @Override
        public void onScanStarted(boolean success) {

            LogUtil.i(TAG,"onScanStarted => " + success);
            // A failed start also destroys the BleManager instance, so the next tick's scan call
            // runs against a freshly obtained manager.
            if (!success)  onScanStartedError ++;
            else onScanStartedError = 0;
            if (!success)  {
                BleManager.getInstance().destroy();
            }
        }

        @Override
        public void onScanning(BleDevice result) {
            if (result != null)
            {
                LogUtil.i(TAG,"onScanning => " + result.getMac() + " " + result.getName());
                BroadcastDevice model = new BroadcastDevice();
                // fromBroadcast reports whether the packet was understood as a device; only then
                // is the row added or refreshed in the adapter.
                boolean r = model.fromBroadcast(result);
                if (r)
                {
                    _ListView_deviceAdapter.Update(model);
                }
                else
                {
                    //是否为OTA设备
                    try {
                        // For packets not understood as a device, the scan record is turned into
                        // upper-case hex, the first value under field "09" is hex-decoded into
                        // text and split on "_"; for example text "OTA_BT06" gives ["OTA","BT06"]
                        // and offers a BT06 update. Any parsing exception is swallowed, so
                        // malformed packets are simply skipped.
                        List<String> list_DfuName = BroadcastPacketsUtil.GetScanParam(
                                HexUtil.formatHexString(result.getScanRecord()).toUpperCase(),
                                "09");
                        if(list_DfuName!=null) {
                            String str_DfuName = list_DfuName.get(0).toUpperCase();
                            str_DfuName = new String(HexUtil.hexStringToBytes(str_DfuName));
                            String[] str_device = str_DfuName.split("_");
                            // At least two parts are required, so a bare "OTA" name offers
                            // nothing; only BT06 and BT03 suffixes are handled and other suffixes
                            // fall through without action.
                            if (str_device != null && str_device.length > 1 && str_device[0].toUpperCase().equals("OTA")) {
                                if (str_device[1].toUpperCase().equals("BT06")) {
                                    ShowDfuDevice(result.getMac(), DeviceType.BT06);
                                    return;
                                }
                                if (str_device[1].toUpperCase().equals("BT03")) {
                                    ShowDfuDevice(result.getMac(), DeviceType.BT03);
                                    return;
                                }
                            }
                        }
                    }catch (Exception e){}
                }
            }
        }
    };

    /**
     * Throttle state for RefreshUI: RefreshTime is when the last redraw was posted, IsRefreshing
     * blocks a new one while a posted redraw has not yet run.
     */
    public Date RefreshTime = new Date(); //刷新时间
    public boolean IsRefreshing = false; //正在刷新

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registered_device);

        // Keeps the keyboard closed on entry even though the screen has a search text field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        btnBack = (ImageView)findViewById(R.id.btnBack);
        txtActivityTitle = (TextView)findViewById(R.id.txtActivityTitle);
        btnPlaySound = (ImageView)findViewById(R.id.btnPlaySound);
        txtSearch = (TextView)findViewById(R.id.txtSearch);
        btnWakeUp = (LinearLayout)findViewById(R.id.btnWakeUp);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each edit of the search text refilters the list; see textWatcher.
        txtSearch.addTextChangedListener(textWatcher);

        btnPlaySound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggled choice is saved to AppConfig; PlaySound is only called while alarms
                // exist, so it starts or stops the loop and swaps the icon then, and otherwise the
                // choice waits for the next alarm.
                if (IsPlaySound)
                    IsPlaySound = false;
                else
                    IsPlaySound = true;

                AppConfig.PlayAlarm = IsPlaySound;
                AppConfig.SubmitChange();
                if (AlarmDevices != null && AlarmDevices.size() > 0)
                    PlaySound();
            }
        });

        //Wake Up
        btnWakeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisteredDeviceActivity.this, WakeUpActivity.class);
                startActivity(intent);
                // This screen is closed after opening the wake-up screen, so onDestroy runs and
                // stops scanning.
                finish();
            }
        });

        //初始化适配器
        if (_ListView_deviceAdapter == null)
        {
            // The adapter is given the callback object so its row buttons can reach this activity.
            _ListView_deviceAdapter = new ListView_RegisteredDeviceListAdapter(RegisteredDeviceActivity.this, _ListViewCallBack);
            setListAdapter(_ListView_deviceAdapter);
        }

        //连续播放场建
        IsPlaySound = AppConfig.PlayAlarm;

        //重新设置媒体音量
        try
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Sets the music stream to its own current level with flags 0, so no volume UI is
            // shown; any failure is ignored.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current,0);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * 开始扫描
     */
    public void Scan()
    {
        // Returns at once when the app is not in the foreground; otherwise disconnects all devices
        // and cancels a running scan before setting a 5000 ms scan timeout.
        try
        {
            if (AppBase.isForeground(this) == false)
            {
                return;
            }

            BleManager.getInstance().disconnectAllDevice();
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
            {
                BleManager.getInstance().cancelScan();
            }
            BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                    .setScanTimeOut(5 * 1000)              // 扫描超时时间
                    .build();
            BleManager.getInstance().initScanRule(scanRuleConfig);

            // Cancelling the previous timer keeps a repeated Scan call (for example on every
            // onResume) from leaving several timers running.
            if(_Timer!=null) {
                _Timer.cancel();
            }
            _Timer = new Timer();
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    try
                    {
                        synchronized (this)
                        {
                            //启动扫描失败次数过多则停止
                            if (onScanStartedError > 5)
                            {
                                // Cancelling from inside the task stops all later runs of this
                                // timer; scanning resumes only when Scan creates a new timer.
                                _Timer.cancel();
                                return;
                            }

                            try
                            {
                                //重新扫描
                                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_IDLE)
                                {
                                    // Starting only from the idle state means a 5-second scan in
                                    // progress is left alone; once it times out, the next 500 ms
                                    // tick starts another, so scanning is near-continuous.
                                    BleManager.getInstance().scan(DeviceScanCallback);
                                }
                            }
                            catch (Exception e) { }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Called on every tick; RefreshUI itself limits how often the
                                    // list is actually redrawn.
                                    RefreshUI();
                                }
                            });
                        }
                    }
                    catch (Exception e){ }
                }
            };
            // First run after 1000 ms, then every 500 ms until cancelled.
            _Timer.schedule(task, 1000, 500);
        }
        catch (Exception e) { LogUtil.e(TAG, "Scan => " + e.toString()); }
    }

    //停止
    public void StopScan()
    {
        // Stops the rescan timer and any running scan but keeps the BleManager instance; onDestroy
        // destroys it afterwards.
        try
        {
            if(_Timer!=null) {
                _Timer.cancel();
            }
            if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING)
                BleManager.getInstance().cancelScan();
        }
        catch (Exception e) { LogUtil.e(TAG,"StopScan => " + e.toString()); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 刷新界面
     */
    private void RefreshUI()
    {
        // Redraws only if more than 1000 ms passed since the last posted redraw. With exact 500 ms
        // ticks, a 1000 ms gap is not greater than 1000, so redraws land on every third tick,
        // about every 1.5 s.
        try
        {
            //刷新完成
            if (IsRefreshing) return;
            if (_ListView_deviceAdapter == null) return;
            //完成刷新时间
            Date now = new Date();
            long msec = now.getTime() - RefreshTime.getTime();
            // Set before posting and cleared inside the posted runnable (or at once when no redraw
            // is due), so a second redraw cannot be queued while one is pending.
            IsRefreshing = true;
            if (msec > 1000)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        synchronized (this)
                        {
                            try
                            {
                                _ListView_deviceAdapter.notifyDataSetChanged();
                                // The title is a string resource followed by the row count in
                                // brackets, for example "...[3]".
                                txtActivityTitle.setText(AppBase.GetString(R.string.l_204) + "[" + _ListView_deviceAdapter.getCount() + "]");
                                ShowAlarm(null);
                            }
                            catch (Exception e) {

                            }
                            IsRefreshing = false;
                        }
                    }
                });
                // The time is recorded when the redraw is posted, not when it runs on the UI
                // thread.
                RefreshTime = now;
            }
            else
            {
                IsRefreshing = false;
            }
        }
        catch (Exception e)
        {
            IsRefreshing = false;
        }
    }

    //ListView按钮回调
    public interface ListViewCallBack
    {
        /**
         * Row actions reported back by the list adapter; the only implementation here is
         * _ListViewCallBack, given to the adapter in onCreate.
         */
        void OnView(BroadcastDevice model);
        void OnDelete(BroadcastDevice model);
        void OnWakeUp(BroadcastDevice model);
        void OnAlarm(BroadcastDevice model);
        void OnPlaySound(boolean IsPlay);
    }
    /**
     * Shared by OnView and OnWakeUp: a navigation tap is accepted only if more than 2000 ms passed
     * since the last accepted one. With taps at 0 ms and 1500 ms, only the first opens a screen.
     * As it starts at construction time, taps in the first 2 s are ignored too.
     */
    public Date ClickDateTime = new Date(); //点击时间
    public ListViewCallBack _ListViewCallBack = new ListViewCallBack()
    {
        @Override
        public void OnView(BroadcastDevice model)
        {
            //无效设备
            if (model == null) return;
            RegisteredDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Date now = new Date();
                    if (now.getTime() - ClickDateTime.getTime() > 2000)  //点击时间
                    {
                        ClickDateTime = new Date();
                        Intent intent = new Intent(RegisteredDeviceActivity.this, DeviceActivity.class);
                        Bundle bundle = new Bundle();
                        // The device screen receives both ID and Mac; finishing this screen
                        // afterwards triggers onDestroy, which stops scanning and destroys the
                        // BleManager.
                        bundle.putString("ID",model.getID());
                        bundle.putString("Mac",model.getMac());
                        intent.putExtras(bundle);
                        RegisteredDeviceActivity.this.startActivity(intent);
                        //删除堆栈
                        RegisteredDeviceActivity.this.finish();
                    }
                }
            });
        }

        @Override
        public void OnWakeUp(BroadcastDevice model)
        {
            //无效设备
            if (model == null) return;
            RegisteredDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Date now = new Date();
                    if (now.getTime() - ClickDateTime.getTime() > 2000)  //点击时间
                    {
                        ClickDateTime = new Date();
                        Intent intent = new Intent(RegisteredDeviceActivity.this, WakeUpActivity.class);
                        Bundle bundle = new Bundle();
                        // The wake-up screen receives only the device ID.
                        bundle.putString("ID", model.getID());
                        intent.putExtras(bundle);
                        RegisteredDeviceActivity.this.startActivity(intent);
                        //删除堆栈
                        RegisteredDeviceActivity.this.finish();
                    }
                }
            });
        }

        @Override
        public void OnDelete(BroadcastDevice model)
        {
            //无效设备
            if (model == null) return;
            RegisteredDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Removes the cached record keyed by MAC, cancels a running scan, then
                        // rebuilds the adapter's list with Search; the timer restarts scanning on
                        // its next idle tick.
                        DeviceInfoCache cache = new DeviceInfoCache(model.getMac());
                        cache.Delete();
                        //停止
                        if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                            BleManager.getInstance().cancelScan();
                        }

                        _ListView_deviceAdapter.Search();
                        _ListView_deviceAdapter.notifyDataSetChanged();

                        AppBase.ShowTips(getString(R.string.l_108));
                    } catch (Exception e) { }
                }
            });
        }

        @Override
        public void OnAlarm(final BroadcastDevice model)
        {
            //无效设备
            if (model == null) return;
            RegisteredDeviceActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Builds a text of optional name, "(ID) ", then one label per status slot with
                    // codes 1, 2 or 3. Slot 0 gets an external-sensor prefix when IsExternalSensor
                    // is true, slot 1 is joined with "|", and slot 2 is read only for external
                    // sensors. Example: name "A", ID "7", internal, status {2,1} gives "A(7) "
                    // plus the code-2 label, "|" and the slot-1 code-1 label.
                    String message = "";
                    if (!StringUtil.IsNullOrEmpty(model.getName())) message += model.getName();
                    message += "(" + model.getID() + ") ";
                    if (model.getAlarmStatus().length > 0)
                    {
                        if (!model.IsExternalSensor())
                        {
                            //internal
                            if (model.getAlarmStatus()[0] == 1) message += AppBase.GetString(R.string.l_109);
                            else if (model.getAlarmStatus()[0] == 2) message += AppBase.GetString(R.string.l_110);
                            else if (model.getAlarmStatus()[0] == 3) message += AppBase.GetString(R.string.l_111);
                            else message += "";
                        }
                        else
                        {
                            //external
                            if (model.getAlarmStatus()[0] == 1) message += "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_109);
                            else if (model.getAlarmStatus()[0] == 2) message += "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_110);
                            else if (model.getAlarmStatus()[0] == 3) message += "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_111);
                            else message += "";
                        }
                    }

                    if (model.getAlarmStatus().length > 1)
                    {
                        if (model.getAlarmStatus()[1] == 1) message += "|" + AppBase.GetString(R.string.l_311);
                        else if (model.getAlarmStatus()[1] == 2) message += "|" + AppBase.GetString(R.string.l_312);
                        else if (model.getAlarmStatus()[1] == 3) message += "|" + AppBase.GetString(R.string.l_313);
                    }

                    if (model.getAlarmStatus().length > 2)
                    {
                        if (model.IsExternalSensor())
                        {
                            if (model.getAlarmStatus()[2] == 1) message += "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_109);
                            else if (model.getAlarmStatus()[2] == 2) message += "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_110);
                            else if (model.getAlarmStatus()[2] == 3) message += "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_111);
                        }
                    }

                    //去掉首尾的 |
                    message = message.replaceAll("^\\|+|\\|+$", "");

                    // The device's last active time is appended in the app's display format.
                    message += ", DateTime : " + AppBase.GetShowDateTime(model.getLastActiveTime());
                    // The alarm list and sound are driven by ShowAlarm, which adds each MAC only
                    // once.
                    ShowAlarm(model);
                }
            });
        }

        @Override
        public void OnPlaySound(boolean IsPlay) {
            // Only a false argument does anything: it stops a playing loop without changing
            // IsPlaySound or the button icon.
            if (!IsPlay && mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            synchronized (this) {
                try {
                    // The trimmed search text becomes the adapter's filter key before Search
                    // rebuilds the rows on the UI thread; a running scan is cancelled first and
                    // the timer restarts it on a later tick.
                    _ListView_deviceAdapter.Key = txtSearch.getText().toString().trim();

                    RegisteredDeviceActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (BleManager.getInstance().getScanSate() == BleScanState.STATE_SCANNING) {
                                    BleManager.getInstance().cancelScan();
                                }
                            } catch (Exception e) { }

                            _ListView_deviceAdapter.Search();
                            _ListView_deviceAdapter.notifyDataSetChanged();
                        }
                    });
                }
                catch (Exception e) { }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    //播放声音
    public MediaPlayer mediaPlayer = null;
    /**
     * Starts the looping alarm only when enabled and not already playing. Any earlier player is
     * released and a new one is created from the raw alarm resource, since stop leaves a player
     * that this code does not restart. When disabled it stops playback and shows the muted icon.
     */
    private void PlaySound()
    {
        try
        {
            if (IsPlaySound)
            {
                if (mediaPlayer != null && mediaPlayer.isPlaying())
                {
                    //已播放
                }
                else
                {
                    //播放声音
                    if (mediaPlayer != null) mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(RegisteredDeviceActivity.this, R.raw.alarm);
                    mediaPlayer.setLooping(true);
                    mediaPlayer.start();

                    btnPlaySound.setImageResource(R.mipmap.volume_on);
                }
            }
            else
            {
                if (mediaPlayer != null) mediaPlayer.stop();
                btnPlaySound.setImageResource(R.mipmap.volume_off);
            }
        }
        catch (Exception e)
        {
            // Any failure, such as MediaPlayer.create returning null, turns sound off, shows the
            // muted icon and a tip.
            IsPlaySound = false;
            btnPlaySound.setImageResource(R.mipmap.volume_off);
            AppBase.ShowTips(getString(R.string.l_112));
        }
    }

    //告警设备
    public List<BroadcastDevice> AlarmDevices = new ArrayList<>();
    /**
     * Shows the count of devices in the alarm dialog; set by ShowAlarmDialog.
     */
    public TextView labAlarmCont;
    ListView_AlarmListAdapter _ListView_AlarmListAdapter;
    View view;
    /**
     * Null means no alarm dialog is open: ShowAlarm opens one when null, and the dialog's button
     * sets it back to null.
     */
    AlertDialog.Builder AlarmDialog = null;
    public boolean isOpen = true;

    /**
     * Builds a new, empty alarm list adapter each time, so a reopened dialog lists only devices
     * alarmed after it opened. The dialog cannot be dismissed by back or outside taps; its single
     * button turns sound off and marks the dialog closed.
     */
    public void ShowAlarmDialog()
    {
        LayoutInflater inflater = getLayoutInflater();
        view = inflater.inflate(R.layout.activity_registered_alarm, null);

        labAlarmCont = (TextView)view.findViewById(R.id.labAlarmCont);

        ListView list = (ListView)view.findViewById(R.id.listView);
        _ListView_AlarmListAdapter = new ListView_AlarmListAdapter(RegisteredDeviceActivity.this);
        list.setAdapter(_ListView_AlarmListAdapter);

        //弹出对话框
        isOpen = true;
        AlarmDialog = new AlertDialog.Builder(this);
        AlarmDialog.setView(view);
        AlarmDialog.setCancelable(false);

        AlarmDialog.setPositiveButton(R.string.l_278, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    isOpen = false;
                    IsPlaySound = false;
                    PlaySound();
                    AlarmDialog = null;
                }
                catch (Exception e){ }
            }
        });

        AlarmDialog.show();
    }
    /**
     * ShowDfuDevice builds the update dialog only while DfuDialog is null, and nothing here sets
     * it back to null, so the offer appears at most once per activity instance.
     */
    private AlertDialog DfuDialog;
    private boolean isCancelDfu;

    /*
    告警
     */
    public void ShowAlarm(BroadcastDevice device)
    {
        // A device is added only if no entry has the same MAC, compared null-safely. It is added
        // to AlarmDevices before the UI work is posted, so repeated reports in the same moment are
        // still deduplicated. AlarmDevices is never cleared here, so a MAC that already alarmed
        // does not raise the dialog again for this activity.
        synchronized (this)
        {
            if(device!=null) {
                try {
                    //是否已存在
                    boolean isExist = false;
                    for (int ii = 0; ii < AlarmDevices.size(); ii++) {
                        BroadcastDevice md2 = AlarmDevices.get(ii);
                        if (device.Mac == null ? md2.Mac == null : device.Mac.equals(md2.Mac)) isExist = true;
                    }

                    //不存在则添加并显示弹出框
                    if (isExist == false) {
                        {
                            AlarmDevices.add(device);
                            this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Reloads the saved sound choice so a new alarm plays even
                                    // after the dialog button muted it, unless the user turned
                                    // alarms off with the sound button.
                                    IsPlaySound = AppConfig.PlayAlarm;
                                    PlaySound();

                                    if (AlarmDialog == null) ShowAlarmDialog();

                                    if (_ListView_AlarmListAdapter != null) {
                                        _ListView_AlarmListAdapter.Add(device);
                                        _ListView_AlarmListAdapter.notifyDataSetChanged();

                                        // The count label is a format resource filled with the
                                        // alarm adapter's row count.
                                        labAlarmCont.setText(String.format(AppBase.GetString(R.string.l_230),
                                                _ListView_AlarmListAdapter.getCount()));
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) { }
            }
        }
    }

    private void ShowDfuDevice(final String mac,final DeviceType type)
    {
        if(DfuDialog==null&&!isCancelDfu){
            try {
                // Confirming opens the update screen with the MAC, the device type name and
                // IsInterrupt set to 1, while this screen stays open; the negative button only
                // closes the dialog.
                DfuDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.l_023)//设置对话框标题
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.l_339)
                        .setPositiveButton(R.string.l_244, new DialogInterface.OnClickListener()//设置确定按钮
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //跳转到DFUNActivity
                                Intent intent = new Intent(RegisteredDeviceActivity.this, DFUNActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("Mac", mac);
                                bundle.putString("DeviceType",type.toString());
                                bundle.putInt("IsInterrupt",1);
                                intent.putExtras(bundle);
                                RegisteredDeviceActivity.this.startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.l_245, null)
                        .show();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen restarts the scan loop; Scan cancels the previous timer
        // first.
        Scan();
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the alarm player, stops the rescan timer and scan, then destroys the
        // shared BleManager instance.
        super.onDestroy();
        if (mediaPlayer != null)
        {
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        StopScan();
        BleManager.getInstance().destroy();
    }
}
