/*
 * Android screen that reads a BT04 logger's configuration over Bluetooth LE, lets the user edit it
 * and writes it back. onCreate checks the MAC passed in the intent, builds the spinners and calls
 * ReadConfig. ReadConfig and SaveConfig both go through Connect, InitConfigManager and Unlock when
 * no connected ConfigManager exists. The device's answer arrives in configCallback.onUnlock, which
 * uses IsReading or IsWriting to start the right chain. Reading runs device info, date/time,
 * broadcast, log, PDF and then alarm settings, each started from the previous callback. Saving
 * writes the name, time, broadcast, log, PDF, alarm and optional password settings in that order,
 * then commits them, and any failing step ends the operation through OnReadConfig or OnSaveConfig.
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
import com.obvania.devices.bt04.ConfigManager;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BT04ConfigActivity extends AppCompatActivity {
    private final String TAG = "BT04ConfigActivity";

    /**
     * Holds the most recent result dialog; OnReadConfig, OnSaveConfig and onSetSaveChanged each
     * replace it.
     */
    private Dialog _AlertDialog; //alert
    private ImageView btnBack; //返回键
    private TextView labDeviceType; //设备名称
    private TextView labDeviceID; //设备ID
    private EditText etxtDeviceName; //装置名称(配置名称)

    private LinearLayout layoutBroadcastInterval; //广播周期
    private Spinner spinnerBroadcastInterval;
    private Spinner spinnerTransmitPower; //发射功率

    private Spinner spinnerLoggingInterval_H; //记录周期
    private Spinner spinnerLoggingInterval_M; //记录周期
    private Spinner spinnerLoggingInterval_S; //记录周期
    private TextView txtLoggingCycle; //记录周期-显示次数
    private TextView txtAccessKey; //访问码

    private Spinner spinnerL1_1;
    private Spinner spinnerH1_1;

    private EditText etxtDescription; //描述

    private LinearLayout btnSave; //保存

    /**
     * Uppercased MAC taken from the intent; if it is missing or does not match the six-pair hex
     * pattern, onCreate shows a tip and finishes.
     */
    public String InMac = null; //MAC
    public BleDevice _BleDevice = null;
    /**
     * Unlock password. It starts from the intent; when empty, InitConfigManager prompts for it,
     * and onUnlock clears it again when the device rejects it.
     */
    public String Password = "";
    /**
     * Created once in InitConfigManager and bound to _BleDevice and configCallback; every read and
     * write step goes through it.
     */
    public ConfigManager _ConfigManager = null;
    public DeviceInfoCache _Cache = null;
    /**
     * IsReading and IsWriting are set before connecting, so onUnlock knows which chain to start
     * after unlocking. OnReadConfig/OnSaveConfig and the connection-fail and disconnect callbacks
     * clear them again, and they also block a second read or save while one is running.
     */
    public boolean IsReading = false; //是否正在读取
    public boolean IsWriting = false; //是否正在写入
    /**
     * Set only after the whole read chain succeeds; after that, onConnectFail keeps the screen
     * open instead of finishing it.
     */
    public boolean IsReadCompleted = false; //是否已经读取完成

    /**
     * Alarm list read from the device in onGetAlarm, replaced by a single freshly built item in
     * onSetPDFSetting.
     */
    public List<AlarmSetting> TempAlarmList = null;

    /**
     * Password written to the device near the end of a save; it comes from the access-key screen
     * (request code 2) or from the unlock password.
     */
    public String Config_Password = ""; //访问码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt04_config);

        //绑定
        btnBack = (ImageView)findViewById(R.id.btnBack);
        // Disabling the button before finish stops a second tap from calling finish again while
        // the activity is closing.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnBack.setEnabled(false);
                finish();
            }
        });
        labDeviceType = (TextView)findViewById(R.id.labDeviceType);
        labDeviceID = (TextView)findViewById(R.id.labDeviceID);
        etxtDeviceName = (EditText)findViewById(R.id.etxtDeviceName);
        layoutBroadcastInterval = (LinearLayout)findViewById(R.id.layoutBroadcastInterval);
        spinnerBroadcastInterval = (Spinner)findViewById(R.id.spinnerBroadcastInterval);
        spinnerTransmitPower = (Spinner)findViewById(R.id.spinnerTransmitPower);
        spinnerLoggingInterval_H = (Spinner)findViewById(R.id.spinnerLoggingInterval_H);
        spinnerLoggingInterval_M = (Spinner)findViewById(R.id.spinnerLoggingInterval_M);
        spinnerLoggingInterval_S = (Spinner)findViewById(R.id.spinnerLoggingInterval_S);
        txtLoggingCycle = (TextView)findViewById(R.id.txtLoggingCycle);
        txtAccessKey = (TextView)findViewById(R.id.txtAccessKey);
        spinnerL1_1 = (Spinner)findViewById(R.id.spinnerL1_1);
        spinnerH1_1 = (Spinner)findViewById(R.id.spinnerH1_1);
        etxtDescription = (EditText)findViewById(R.id.etxtDescription);
        btnSave = (LinearLayout)findViewById(R.id.btnSave);

        //初始化
        txtAccessKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //访问码
                txtAccessKey.setEnabled(false);
                // The current Config_Password and level "-1" are passed to the access-key screen;
                // its reply arrives in onActivityResult under request code 2.
                Intent intent = new Intent(BT04ConfigActivity.this, ConfigAccessKeyActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Password", Config_Password);
                bundle.putString("Level", "-1");
                intent.putExtras(bundle);
                startActivityForResult(intent, 2);

                // Re-enables the label after two seconds, so fast repeated taps cannot open the
                // access-key screen several times.
                txtAccessKey.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAccessKey.setEnabled(true);
                    }
                }, 2 * 1000);
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //保存配置
                SaveConfig();
            }
        });
        //获取传入参数
        try {
            // A missing extra makes getString return null and toUpperCase throw. The empty catch
            // then skips every assignment after the failing one, and the MAC check below or the
            // password prompt deals with the gap.
            this.InMac = this.getIntent().getExtras().getString("Mac").toUpperCase(); //MAC
            labDeviceID.setText(this.getIntent().getExtras().getString("DeviceId").toUpperCase());
            labDeviceType.setText(AppBase.GetDeviceType(DeviceType.BT04));
            this.Password = this.getIntent().getExtras().getString("Password").toUpperCase(); //Password
        } catch (Exception e) {
        }
        // The MAC must be six uppercase hex pairs joined by colons, such as "A1:B2:C3:D4:E5:F6";
        // the toUpperCase above lets a lowercase MAC pass.
        if (StringUtil.IsNullOrEmpty(this.InMac) || this.InMac.matches("([A-F0-9]{2}:){5}([A-F0-9]{2})") == false)
        {
            AppBase.ShowTips(getString(R.string.l_010));
            finish();
        }
        else
        {
            //设置缓存
            try {
                // A cache failure is ignored; _Cache may then be null, which InputPassword checks
                // before storing the password.
                this._Cache = new DeviceInfoCache(this.InMac);
                this._Cache.GetCache();
            } catch (Exception e) {
            }
            //隐藏广播周期设置
            layoutBroadcastInterval.setVisibility(View.GONE);
            //控件初始化
            SetControl();
            // Reading starts at once, so the connection and unlock flow begins as soon as the
            // screen opens.
            ReadConfig(); //读取已有配置
        }
    }

    //控件设置
    public void SetControl()
    {
        // Hours take only 00–01 while minutes and seconds take 00–59, and each change of the three
        // recomputes the logging-cycle text. The temperature list holds 131 entries, "-30" to
        // "100", so a position is the value plus 30. Both temperature spinners share one adapter,
        // and the defaults 2 and 8 select positions 32 and 38.
        try{
            //设置广播时间
            SetBroadcastIntervalSpinner();
            //设置发射功率
            SetTransmitPowerSpinner();
            //时间间隔
            SetTimeSpanSpinner(spinnerLoggingInterval_H, 1);
            SetTimeSpanSpinner(spinnerLoggingInterval_M, 59);
            SetTimeSpanSpinner(spinnerLoggingInterval_S, 59);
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
            //温度设置
            String[] from = new String[131];
            for (int i = 0; i < 131; i++) {
                from[i] = ""+(i-30);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
            adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerL1_1.setAdapter(adapter);
            spinnerH1_1.setAdapter(adapter);
            //默认温度
            this.SetTemperatureSpinner("L1", 2);
            this.SetTemperatureSpinner("H1", 8);
        }catch(Exception ex)
        {
            LogUtil.e(TAG, "SetControl => Exception:" + ex.toString());
        }
    }
    //时间间隔设置
    public void SetTimeSpanSpinner(Spinner sender, int MaxVal)
    {
        // Builds MaxVal+1 zero-padded entries, so the position equals the number shown; for MaxVal
        // 59 the entries run "00".."59". The logging-interval math relies on this when it reads
        // getSelectedItemPosition instead of the text.
        String[] from = new String[MaxVal + 1];
        for (int i = 0; i <= MaxVal; i++) {
            from[i] = StringUtil.PadLeft(""+i, 2);
        }
        ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        sender.setAdapter(adapter);
    }
    public void SetTimeSpanSpinnerYear(Spinner sender, int begin, int end)
    {
        // Builds four-digit entries from begin to end inclusive; for begin 2000 and end 2002 that
        // gives three entries and position 1 is "2001".
        String[] from = new String[(end - begin) + 1];
        for (int i = 0; i < from.length; i++) {
            from[i] = StringUtil.PadLeft(""+(begin+i), 4);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        sender.setAdapter(adapter);
    }
    public void SetTimeSpanSpinnerMonth(Spinner sender)
    {
        // Months are 01–12 and days (below) are 01–31, so here the position is the value minus
        // one.
        String[] from = new String[12];
        for (int i = 0; i < from.length; i++) {
            from[i] = StringUtil.PadLeft(""+(i+1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        sender.setAdapter(adapter);
    }
    public void SetTimeSpanSpinnerDay(Spinner sender)
    {
        String[] from = new String[31];
        for (int i = 0; i < from.length; i++) {
            from[i] = StringUtil.PadLeft(""+(i+1), 2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        sender.setAdapter(adapter);
    }
    //设置广播时间
    public void SetBroadcastIntervalSpinner()
    {
        // Choices are whole seconds, 1 to 10. The row is hidden in onCreate, but onSetDateTime
        // still writes the current selection back to the device.
        String[] from = new String[]{
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, from);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerBroadcastInterval.setAdapter(adapter);
    }
    public void SetBroadcastIntervalSpinner(long time)
    {
        String[] from = new String[] {
                "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"
        };
        int index = 0;
        for (int i = 0; i < from.length; i ++)
        {
            // The time argument is in milliseconds and integer division truncates it, so 5000
            // selects "5" (index 4) and 2500 selects "2". A value with no match leaves index 0,
            // which is "1".
            if (Integer.parseInt(from[i].replace("+", "")) == (int) (time / 1000))
            {
                index = i;
                break;
            }
        }
        spinnerBroadcastInterval.setSelection(index);
    }
    //设置发射功率
    public void SetTransmitPowerSpinner()
    {
        // onSetDateTime parses the selected text back to an integer, and the "+" is stripped
        // before parsing, so "+4" becomes 4.
        String values[] = new String[] {"+4", "0", "-4", "-8", "-12", "-16", "-30"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, values);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTransmitPower.setAdapter(adapter);
    }
    public void SetTransmitPowerSpinner(int level)
    {
        String values[] = new String[] {"+4", "0", "-4", "-8", "-12", "-16", "-30"};
        int index = 0;
        for (int i = 0; i < values.length; i ++)
        {
            // Matches the numeric level to an entry; for example -12 selects index 4, and an
            // unmatched level falls back to index 0 ("+4").
            if (Integer.parseInt(values[i].replace("+", "")) == level)
            {
                index = i;
                break;
            }
        }
        spinnerTransmitPower.setSelection(index);
    }
    //获取温度设置
    public double GetTemperatureSpinner(String type)
    {
        try {
            double temp = Double.NaN;
            if (type.equals("H1")) {
                // The value is recovered from the position, for example position 38 gives 8.0. Any
                // type other than "H1" or "L1" returns NaN.
                temp = Double.parseDouble("" + (spinnerH1_1.getSelectedItemPosition() - 30));

            }else if (type.equals("L1")) {
                temp = Double.parseDouble("" + (spinnerL1_1.getSelectedItemPosition() - 30));
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: " + type + " " + temp);
            return temp;
        }catch(Exception ex)
        {
            return Double.NaN;
        }
    }
    //设置温度显示
    public void SetTemperatureSpinner(String type, double val)
    {
        // The cast truncates toward zero, so 7.9 selects 7 and -2.5 selects -2. The range check
        // uses the original value: anything outside -30..100 leaves the spinner as it was.
        int FromVal = (int)val; //不能为小数点的值
        try{
            LogUtil.i(TAG, "SetTemperatureSpinner:" + type + " " + val + ">>" + FromVal);
            if (!(val >= -30 && val <= 100))
            {
                return;
            }
            if (type.equals("H1")) {
                spinnerH1_1.setSelection(FromVal + 30);
            }else if (type.equals("L1")) {
                spinnerL1_1.setSelection(FromVal + 30);
            }
        }catch (Exception ex){}
    }
    //输入密码
    public void InputPassword()
    {
        final EditText txtPassword = new EditText(this);
        // The entry is numeric, masked and at most six characters, and it is filled in with the
        // current password when one exists.
        txtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        txtPassword.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(6)
        });
        if (!StringUtil.IsNullOrEmpty(this.Password))
        {
            txtPassword.setText(this.Password);
        }
        new android.app.AlertDialog.Builder(this)
                .setTitle(R.string.l_018).setView(txtPassword)
                .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //确认
                        try {
                            // The typed password is stored in the cache so it can be reused on
                            // later visits, and Unlock then retries with it. Cancelling closes the
                            // screen, and setCancelable(false) means only the two buttons can
                            // close the dialog.
                            Password = txtPassword.getText().toString();
                            if (_Cache != null) {
                                _Cache.setPassword(Password);
                                _Cache.SubmitChange();
                            }
                        }catch(Exception ex){}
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
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //取消
                        finish();
                    }
                }).setCancelable(false).show();
    }
    //连接设备
    public void Connect()
    {
        // If AppBase already holds a device for this MAC, it is reused and the manager set up, but
        // only when none is bound yet. Otherwise BleManager connects and the flow continues in
        // bleGattCallback.onConnectSuccess.
        BleDevice newBleDevice = AppBase.GetBleDevice(InMac);
        if (newBleDevice == null) {
            _BleDevice = null;
            BleManager.getInstance().connect(InMac, bleGattCallback);
        }else{
            if (_BleDevice == null)
            {
                _BleDevice = newBleDevice;
                InitConfigManager();
            }
        }
    }
    //初始化ConfigManager
    public void InitConfigManager()
    {
        try {
            // The manager is created only once. Later calls go straight to the password check, and
            // the device answers the unlock in configCallback.onUnlock.
            if (_ConfigManager == null) {
                _ConfigManager = new ConfigManager();
                _ConfigManager.Initialize(_BleDevice, configCallback);
            }
            if (StringUtil.IsNullOrEmpty(Password) == true) {
                InputPassword();
                return;
            }
            //解锁
            this.Unlock();
        } catch (Exception e) {
            // Any exception while setting up or unlocking shows a tip and closes the screen
            // instead of leaving a half-ready connection.
            AppBase.ShowTips(getString(R.string.l_020));
            finish();
            return;
        }
    }
    //读取配置
    public void ReadConfig()
    {
        // The guard drops a second request while a read is running. Setting the flag before
        // connecting is what lets onUnlock start the read later. When the manager is already
        // connected, StartReadConfig runs directly without a new unlock.
        if (IsReading == true)
        {
            return;
        }
        IsReading = true;
        if (_ConfigManager == null)
        {
            Connect();
        }else if (_ConfigManager.IsCnnected() != true){
            Connect();
        }else{
            StartReadConfig();
        }
    }
    private void StartReadConfig()
    {
        //读取数据
        try {
            //创建显示
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            //读取设备信息
            _ConfigManager.GetDeviceInfo();
        } catch (Exception e) {
            LogUtil.e(TAG, "ReadConfig => Exception:" + e.toString());
            // OnReadConfig acts only while IsReading is true, which ReadConfig set just before
            // this.
            OnReadConfig(false, null);
        }
    }
    //解锁
    public void Unlock()
    {
        if (_ConfigManager == null) {
            return;
        }
        try
        {
            //解锁
            _ConfigManager.Unlock(Password);
        } catch (Exception e) {
            AppBase.ShowTips(getString(R.string.l_022));
            finish();
        }
    }
    //OnReadConfig
    public void OnReadConfig(boolean success, String error)
    {
        // The guard makes failure reports that arrive after the read has ended do nothing, so only
        // one dialog appears.
        if (IsReading == false) {
            return;
        }
        IsReading = false;
        AppBase.CloseProgressDialog();

        if (!success) {
            // Removing the device from AppBase means the next Connect opens a new connection
            // instead of reusing this one.
            AppBase.RemoveBleDevice(_BleDevice);
            //关闭现有连接
            //alert
            if (error == null || error.isEmpty()) error = AppBase.GetString(R.string.l_024);
            // The failure dialog closes the screen when confirmed.
            _AlertDialog = new android.app.AlertDialog.Builder(this)
                    .setTitle(R.string.l_023).setMessage(error)
                    .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //退出
                            finish();
                        }
                    }).show();
            return;
        }
        //读取完成
        IsReadCompleted = true;
    }
    //检查设置
    private boolean CheckConfigurationParameters()
    {
        try {
            //设备名称
            String DeviceName = etxtDeviceName.getText().toString();
            // The limit counts UTF-8 bytes, not characters: "ABC" is 3 bytes, but three CJK
            // characters are 9 bytes and fail the 7-byte limit.
            if (StringUtil.IsNullOrEmpty(DeviceName) == false && DeviceName.getBytes("UTF-8").length > 7) {
                String error = String.format(AppBase.GetString(R.string.l_025), 7);
                AppBase.ShowDialog(this, error);
                return false;
            }
            //记录周期
            long LoggingInterval = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition();
            if (LoggingInterval < 10 || LoggingInterval > 3600) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_131) + String.format(AppBase.GetString(R.string.l_274), AppBase.GetTimeSpanString(10) + "-" + AppBase.GetTimeSpanString(3600)));
                return false;
            }
            //温度校验
            double L1 = GetTemperatureSpinner("L1");
            double H1 = GetTemperatureSpinner("H1");
            // The low alarm must be strictly below the high alarm; equal values such as 8 and 8
            // are rejected.
            if (L1 >= H1)
            {
                AppBase.ShowDialog(this, getString(R.string.l_280));
                return false;
            }
            //判断描述
            String Description = etxtDescription.getText().toString();
            // The description is also measured in UTF-8 bytes, up to 56.
            if (StringUtil.IsNullOrEmpty(Description) == false && Description.getBytes("UTF-8").length > 56) {
                String error = String.format(AppBase.GetString(R.string.l_033), 56);
                AppBase.ShowDialog(this, error);
                return false;
            }
            return true;
        }catch(Exception ex){}
        // Any exception during validation counts as invalid input.
        return false;
    }
    //保存设置
    public void SaveConfig()
    {
        if (IsWriting) {
            return;
        }
        //检查基本参数
        if (!CheckConfigurationParameters()) {
            return;
        }

        IsWriting = true;
        // Same connect-or-continue choice as ReadConfig. After a reconnect, onUnlock sees
        // IsWriting and calls StartSaveConfig.
        if (_ConfigManager == null) {
            Connect();
        }else if (_ConfigManager.IsCnnected() != true){
            Connect();
        }else{
            StartSaveConfig();
        }
    }
    private void StartSaveConfig()
    {
        try {
            AppBase.ShowProgressDialog(this, getString(R.string.l_021));
            String DeviceName = etxtDeviceName.getText().toString();
            // First step of the save chain, which goes on in onSetDeviceName; an empty name is
            // sent as it is.
            _ConfigManager.SetDeviceName(DeviceName); //设置设备名称
        } catch (Exception e) {
            LogUtil.e(TAG, "SaveConfig => Exception:" + e.toString());
            OnSaveConfig(false, null); //保存失败
        }
    }
    public void OnSaveConfig(boolean success, String error)
    {
        // The guard means only the first result of a save is reported. onSetSaveChanged calls this
        // with true to close the progress dialog.
        if (IsWriting)
        {
            IsWriting = false;
            AppBase.CloseProgressDialog();

            if (!success) {
                AppBase.RemoveBleDevice(_BleDevice); //关闭现有连接
                //alert
                _AlertDialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.l_023).setMessage(getString(R.string.l_026) + (error == null ? "" : error))
                        .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //退出
                                finish();
                            }
                        }).show();
            }
        }
    }
    //返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode ,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        LogUtil.i(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        // Request code 0 puts the returned "result" text into the device-name field.
        if (requestCode == 0)
        {
            if (resultCode==RESULT_OK){
                try {
                    Bundle bundle =  data.getExtras();
                    String result=bundle.getString("result");
                    etxtDeviceName.setText(result);
                } catch(Exception ex){}
            }
        }
        else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle =  data.getExtras();
                    bundle.getString("configName");
                } catch(Exception ex){}
            }
        }
        else if (requestCode == 2)
        {
            //配置访问码
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle =  data.getExtras();
                    Config_Password = bundle.getString("Password");
                    txtAccessKey.setText(R.string.l_032);
                } catch(Exception ex){}
            }
        }
    }
    //Activity销毁
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //计算记录周期显示
    public void ShowLoggingCycle(long val)
    {
        try{
            // val is an interval in seconds; 0 means the spinners are read instead. The first
            // value is the number of records per day (86400 / interval) and the second is 12000
            // divided by that. For example, 60 s gives 1440 and then 8, while 10 s gives 8640 and
            // then 1. An all-zero interval divides by zero, and the catch below logs it.
            long MaxNum = 86400 / (val == 0 ? (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition() : val);
            int Times = (int)(12000 / MaxNum);
            txtLoggingCycle.setText((Times + " " + getString(R.string.l_034)));

        }catch(Exception ex){
            LogUtil.e(TAG, "ShowLoggingCycle: " + ex.toString());
        }
    }

    
    //region DeviceManager相关
    public BleGattCallback bleGattCallback = new BleGattCallback() {
        @Override
        public void onStartConnect() {
            //连接开始
            AppBase.ShowProgressDialog(BT04ConfigActivity.this, getString(R.string.l_273));
        }
        @Override
        public void onConnectFail(BleDevice bleDevice, BleException exception) {
            AppBase.CloseProgressDialog();
            LogUtil.e(TAG, "onConnectFail: " + exception.toString());
            // Both flags are cleared, so later OnReadConfig/OnSaveConfig calls do nothing and the
            // next save or read starts a fresh connection. The screen closes only if no read has
            // ever completed.
            _BleDevice = null;
            IsWriting = IsReading = false;
            BleManager.getInstance().destroy();
            AppBase.ShowTips(getString(R.string.l_029));
            if (IsReadCompleted == false)
            {
                finish();
            }
        }
        @Override
        public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // Only the first successful connection binds the device and starts InitConfigManager,
            // which leads to unlock and then to the pending read or save.
            if (_BleDevice == null) {
                _BleDevice = bleDevice;
                InitConfigManager(); //初始化DeviceManager
            }
        }
        @Override
        public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            AppBase.CloseProgressDialog();
            // Clearing the device and flags lets a later save reconnect through Connect;
            // IsReadCompleted is kept, so the screen stays open.
            _BleDevice = null;
            IsWriting = IsReading = false;
            AppBase.ShowTips(getString(R.string.l_030));
        }
    };
    //endregion

    //region DeviceManager Event相关
    public IConfigCallback configCallback = new IConfigCallback() {
        @Override
        public void onUnlock(boolean success, boolean passwordValid) {
            LogUtil.i(TAG, "onUnlock: status => " + success);
            if (success) {
                //进入下一步
                if (passwordValid == false) {
                    //密码错误
                    Password = "";
                    AppBase.ShowTips(AppBase.GetString(R.string.l_264));
                    InputPassword();
                    return;
                }
                // The unlock password becomes Config_Password unless the access-key screen already
                // set one, so onSetAlarm writes a password on each save unless it is still empty.
                if (StringUtil.IsNullOrEmpty(Config_Password)) {
                    Config_Password = Password;
                }
                // Only one chain starts, chosen by the flag set in ReadConfig or SaveConfig.
                if (IsReading) {
                    StartReadConfig();
                }
                else if (IsWriting)
                {
                    StartSaveConfig();
                }
            }
            else
            {
                // A failed unlock is reported to whichever operation is waiting.
                if (IsReading) {
                    OnReadConfig(false, null);
                }
                else if (IsWriting)
                {
                    OnSaveConfig(false, null);
                }
            }
        }
        @Override
        public void onDeviceInfo(boolean success, String deviceName, String mac, String hardwareType, String version, int lockLevel) {
            if (success) {
                // An empty name from the device leaves the field as it was. The other returned
                // values are not shown, and the read goes on with the date/time.
                if (!StringUtil.IsNullOrEmpty(deviceName))
                {
                    etxtDeviceName.setText(deviceName);//装置名称
                }
                txtAccessKey.setText(R.string.l_032);
                _ConfigManager.GetDateTime();
            }
            else
            {
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onSetDeviceName(boolean success) {
            //onSetDeviceName
            if (success)
            {
                // Writes the phone's current time in milliseconds since the epoch, taken from
                // Date.getTime().
                long timesec = new Date().getTime();
                _ConfigManager.SetDateTime(0, false, 0, timesec);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onNotify(boolean status) {
            //广播
        }
        @Override
        public void onSetDateTime(boolean success) {
            if (success) {
                try {
                    //广播时间
                    long BroadcastInterval = Integer.parseInt(spinnerBroadcastInterval.getSelectedItem().toString()); //广播周期
                    BroadcastInterval = BroadcastInterval * 1000; //毫秒
                    int TransmitPower = Integer.parseInt(spinnerTransmitPower.getSelectedItem().toString().replace("+", "")); //发射功率

                    _ConfigManager.SetBroadcastSetting(BroadcastInterval, TransmitPower, 0);
                    return;
                } catch (Exception ex) {}
                OnSaveConfig(false, null);
            }
            else
            {
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onGetDateTime(boolean success, int timeZone, boolean dst, int dateTimeFormat, long dateTime) {
            if (success) {
                //读取广播时间
                _ConfigManager.GetBroadcastSetting();
            }else{
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onStartDfu(boolean success) {}
        @Override
        public void onSetBroadcastSetting(boolean success) {
            if (success) {
                //设置记录周期
                try {
                    // Same seconds formula as the validation, for example 0:10:30 gives 630; the
                    // remaining log-setting arguments are fixed at zero or false.
                    long LoggingInterval = (spinnerLoggingInterval_H.getSelectedItemPosition() * 3600) + (spinnerLoggingInterval_M.getSelectedItemPosition() * 60) + spinnerLoggingInterval_S.getSelectedItemPosition();
                    _ConfigManager.SetLogSetting(LoggingInterval, 0, false, false, 0, false, 0, 0, 0, 0);
                    return;
                } catch (Exception ex) {}
                OnSaveConfig(false, null);
            }else{
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onGetBroadcastSetting(boolean success, long broadcastInterval, int transmitPower, int transmitRate) {
            if (success) {
                //读取记录周期
                SetBroadcastIntervalSpinner(broadcastInterval);
                SetTransmitPowerSpinner(transmitPower);
                _ConfigManager.GetLogSetting();
            }else{
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onSetLogSetting(boolean success) {
            if (success) {
                //设置描述
                String Description = etxtDescription.getText().toString().trim();
                _ConfigManager.SetPDFSetting("", true, Description);
            }else{
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onGetLogSetting(boolean success, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {
            if (success) {
                try {
                    //记录周期
                    spinnerLoggingInterval_H.setSelection(DateUtil.GetTimeSpan(interval)[1]);
                    spinnerLoggingInterval_M.setSelection(DateUtil.GetTimeSpan(interval)[2]);
                    spinnerLoggingInterval_S.setSelection(DateUtil.GetTimeSpan(interval)[3]);
                    //显示记录周期
                    ShowLoggingCycle(interval);
                }catch(Exception ex){
                    LogUtil.e(TAG, "onGetLogSetting => Exception:" + ex.toString());
                }
                _ConfigManager.GetPDFSetting();
            }else{
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onSetPDFSetting(boolean success) {
            if (success) {
                // A new one-item list replaces whatever was read, with both limits enabled and
                // taken from the spinners, so only the first alarm entry is written.
                TempAlarmList = new ArrayList<AlarmSetting>();
                //设置报警
                AlarmSetting item = new AlarmSetting();
                item.L_Enable = true;
                item.L = GetTemperatureSpinner("L1");
                item.H_Enable = true;
                item.H = GetTemperatureSpinner("H1");
                TempAlarmList.add(item); //添加项
                _ConfigManager.SetAlarm(TempAlarmList, null, null);
            }else{
                //配置保存
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onGetPDFSetting(boolean success, String language, boolean showData, String description) {
            if (success) {
                // An empty description from the device keeps the current text; the read goes on to
                // the alarms.
                if (!StringUtil.IsNullOrEmpty(description))
                {
                    etxtDescription.setText(description);
                }
                //读取报警
                _ConfigManager.GetAlarm();
            }else{
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onSetAlarm(boolean success) {
            if (success) {
                // With no access key the password step is skipped and the changes are committed at
                // once; otherwise onSetPassword commits them.
                if (!StringUtil.IsNullOrEmpty(Config_Password)) {
                    _ConfigManager.SetPassword(-1, Config_Password);
                }
                else
                {
                    //保存参数
                    _ConfigManager.SetSaveChanged(false);
                }
            }else{
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onGetAlarm(boolean success, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            if (success)
            {
                // Only the first temperature alarm updates the spinners, and limits outside
                // -30..100 are ignored by SetTemperatureSpinner. The other two lists are not used,
                // and the read is then reported complete.
                if (tempAlarmList != null)
                {
                    TempAlarmList = tempAlarmList;
                    if (TempAlarmList != null && TempAlarmList.size() > 0)
                    {
                        //设备报警温度
                        AlarmSetting item1 = TempAlarmList.get(0);
                        SetTemperatureSpinner("L1", item1.getL());
                        SetTemperatureSpinner("H1", item1.getH());
                    }
                }
                OnReadConfig(true, null);
            }
            else
            {
                OnReadConfig(false, null);
            }
        }
        @Override
        public void onSetDeviceID(boolean success) {}
        @Override
        public void onSetPassword(boolean success) {
            if (success) {
                //保存参数
                _ConfigManager.SetSaveChanged(false);
            }else{
                OnSaveConfig(false, null);
            }
        }
        @Override
        public void onSetSaveChanged(boolean success) {
            if (success) {
                // IsWriting is captured before OnSaveConfig clears it; the success dialog appears
                // only if a save was still running.
                boolean IsShowDialog = IsWriting; //是否显示提示框

                try{
                    // The device is removed from AppBase and the calling thread then sleeps for
                    // one second before the save is reported as finished.
                    AppBase.RemoveBleDevice(_BleDevice);
                    Thread.sleep(1000);
                }catch(InterruptedException ex){}
                OnSaveConfig(true, null);
                if (IsShowDialog) {
                    //alert
                    _AlertDialog = new android.app.AlertDialog.Builder(BT04ConfigActivity.this)
                            .setTitle(R.string.l_023).setMessage(R.string.l_027)
                            .setPositiveButton(R.string.l_019, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish(); //退出
                                }
                            }).show();
                }
            }else{
                OnSaveConfig(false, null);
            }
        }
    };
    //endregion
}
