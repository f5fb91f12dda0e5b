/*
 * Configures a Bluetooth LE device by writing request frames to one characteristic and reading
 * replies from another. Each operation builds a payload, sends it through ExecutCMD, and reports
 * the result to the IConfigCallback given to Initialize. Initialize must run first. Notify must
 * have succeeded, or no reply frame reaches the pending Command. ExecutCMD keeps only the latest
 * Command in the shared CMD field, polls it on a worker thread for up to five seconds, and then
 * reports on the main looper. Multi-step operations start each next command from the previous
 * one's success callback, so within one operation each command waits for the last result. Read
 * operations cache parsed values in private fields before passing them on.
 */
package com.obvania.devices.bt07;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.bt07.Command.Command;
import com.obvania.devices.bt07.Command.CommandCallBack;
import com.obvania.devices.bt07.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The fields _BleDevice and _ConfigCallback used by every method come from ConfigManagerBase and
 * are set by Initialize; each operation returns without doing anything while _BleDevice is still
 * null.
 */
public class ConfigManager extends ConfigManagerBase {
    /**
     * Log tag used by most log calls in this class; a few calls in ExecutCMD write the class name
     * literally instead.
     */
    public final String TAG="ConfigManager";
    /**
     * Service identifier passed to BleManager for both the notify subscription and every command
     * write.
     */
    public final String CONFIG_SERVICE="";
    /**
     * Characteristic that ExecutCMD writes command frames to.
     */
    public final String TX="";
    /**
     * Characteristic that Notify subscribes to; device replies arrive through it.
     */
    public final String RX="";

    public ConfigManager(){

    }
    /**
     * Bound to the main looper, so every CommandCallBack posted by ExecutCMD runs on the UI
     * thread, not on the polling thread or the BLE callback thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void SetDeviceID(String id) {

    }

    /**
     * Validates both arguments before storing them, so a later operation never sees a null
     * callback set through this path. The cast means a device object that is not a BleDevice
     * throws ClassCastException here, before any field is changed.
     */
    @Override
    public void Initialize(Object device, IConfigCallback callback){
        if (device == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        else if (callback == null)
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");

        this._BleDevice = (BleDevice)device;
        this._ConfigCallback = callback;
    }

    /**
     * Returns false before Initialize instead of passing null to BleManager; otherwise the answer
     * comes straight from BleManager for the stored device.
     */
    public boolean IsCnnected() {
        if(_BleDevice == null)
            return false;

        return  BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * Subscribes to the reply characteristic and reports the outcome through onNotify(true/false).
     * This must succeed before any command can succeed, because replies only reach a Command
     * through onCharacteristicChanged below; without it, every ExecutCMD runs into its five-second
     * timeout and reports failure.
     */
    @Override
    public void Notify() {
        if(_BleDevice == null)
            return;
        Log.i(TAG,"Notify");

        BleManager.getInstance().notify(
                _BleDevice,
                CONFIG_SERVICE,
                RX,
                new BleNotifyCallback() {

                    @Override
                    public void onNotifySuccess() {
                        // 打开通知操作成功
                        Log.i(TAG, "onNotifySuccess: ");

                        if (_ConfigCallback != null)
                            _ConfigCallback.onNotify(true);

                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // 打开通知操作失败
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if (_ConfigCallback != null)
                            _ConfigCallback.onNotify(false);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // 打开通知后，设备发过来的数据将在这里出现
                        synchronized (this) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Only frames whose first byte is '&' are passed on, and only once
                            // some command has been issued. A frame goes to whatever Command CMD
                            // holds at that moment, so a late reply that arrives after a newer
                            // ExecutCMD call is handed to the newer command.
                            if (data != null && data.length > 0 && data[0] == '&' && CMD != null) {
                                CMD.Revice(data);
                            }
                        }
                    }
                });
    }

    /**
     * The most recent command. ExecutCMD replaces it on every call and the notification callback
     * reads it, so only one command at a time can receive replies.
     */
    private Command CMD = null;
    public  String ID =null ;
    public  boolean IsLock = true ;
    public  String Password = "" ;
    private String DeviceName = null ;
    private String Mac = null ;
    private String HardwareType = null ;
    private String Version = null ;
    /**
     * Default 2 is also the value GetDeviceInfo resets to and reports when it cannot read a level.
     */
    private int Locklevel = 2 ;
    /**
     * GetDateTime resets these four fields before each read, and only DeviceDateTime is filled
     * from the reply; the other three are reported with their reset values.
     */
    private int Timezone = 0;
    private boolean Dst = false;
    private int DateTimeFormat=0 ;
    private long DeviceDateTime = 0;
    /**
     * GetBroadcastSetting fills BroadcastInterval and TransmitPower from the reply; TransmitRate
     * is reported as currently stored.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    private int TransmitRate = 0;
    /**
     * GetLogSetting fills Interval and TemperatureUnit from the reply; the other log fields are
     * passed to the callback with their stored values.
     */
    private long Interval = 0;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0;
    private long StartTime = 0;
    private boolean StopButton = false;
    /**
     * GetPDFSetting resets these three fields before each read and fills Description from the
     * reply.
     */
    private String Language = "";
    private boolean IsShowData = true;
    private String Description = null;

    /**
     * Sends one command and reports its result asynchronously; the method itself returns at once.
     * A null key does nothing and never calls callBack. delay is the wait in milliseconds between
     * the end of polling and the callback; zero or negative means 200. The callback gets
     * ResponseData on success or Response on failure, and it is skipped only when callBack is
     * null.
     */
    public void ExecutCMD(byte[] key, byte[] data, final long delay, final CommandCallBack callBack){
        if(key==null)
            return;

        CMD = new Command(key,data);
        // Captured in a final local so the write callback and the poller keep watching this
        // command even after a later call replaces CMD.
        final Command command = CMD;
        final byte[] writeCmd = CMD.GetWriteCmd();

        Log.i(TAG,"ExecutCMD => " + HexUtil.formatHexString(writeCmd));
        // Set before the write starts so the polling loop waits on it; a write failure changes it
        // to Error and ends the wait early.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
                TX,
                writeCmd,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // A successful write only means the frame went out; success is decided
                        // later by the command status, not here.
                        Log.i("ConfigManager","ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.i("ConfigManager","ExecutCMD => onWriteFailure " + exception.toString());
                        command.Status = CommandStatus.Error;
                    }
                });

        // Start of the five-second reply window, in wall-clock milliseconds.
        final long start = new Date().getTime();
        // Polling runs on its own thread so the caller, often the main thread inside a previous
        // callback, is never blocked while waiting for the device.
        Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // wait up to 5 seconds for the device response
                        while (true){
                            try {
                                // Leaves the loop after 5000 ms or as soon as the status is no
                                // longer Executing, checking every 10 ms. For example, a reply at
                                // 120 ms ends the wait at about 130 ms. With no reply, the loop
                                // ends after about 5000 ms with the status still Executing, which
                                // later counts as failure.
                                if(((new Date()).getTime() - start) > 5000 || command == null || command.Status != CommandStatus.Executing)
                                    break;
                                else
                                    Thread.sleep(10);
                            }
                            catch (Exception ex){

                            }
                        }

                        // Hands the result to the main thread after the delay. With delay 0 and a
                        // reply at 120 ms, the callback runs about 330 ms after the write was
                        // started.
                        _MainHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                        if(command != null && callBack != null) {
                                            Log.i("ConfigManager", "ExecutCMD => Status:" + command.Status.toString() + " Response:" + (int) command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));

                                            // Only OK counts as success. Error, a status still
                                            // Executing after the timeout, or any other status
                                            // goes to onFailure with the command's Response value.
                                            if (command.Status == CommandStatus.OK)
                                                callBack.onSuccess(command.ResponseData);
                                            else {
                                                callBack.onFailure(command.Response);
                                            }
                                        }

                                    }
                                },
                                delay > 0 ? delay : 200);
                    }
                });
        thread.start();
    }

    /**
     * Two-step unlock. The first command reads the lock state; a first reply byte of 0 means the
     * device is already open. Otherwise a valid password is sent in a second command. onUnlock's
     * first argument tells whether the state query succeeded, the second whether the device ended
     * up unlocked. IsLock is cleared only on an unlocked outcome.
     */
    @Override
    public void Unlock(final String password) {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"Unlock");
        // Set to locked up front so every failure path leaves IsLock true without touching it
        // again.
        IsLock = true;

        ExecutCMD(new byte[]{},null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                        // A null reply gives no onUnlock call at all, so the caller gets no answer
                        // for that attempt.
                        if(data != null) {
                            if (data[0] == 0) {
                                IsLock = false;

                                if (_ConfigCallback != null)
                                    _ConfigCallback.onUnlock(true, true);
                            } else {
                                // The password must be exactly six ASCII digits: "012345" is sent,
                                // while "12345" or "12a456" is not sent and reports
                                // onUnlock(true,false).
                                if (!StringUtil.IsNullOrEmpty(password) && Pattern.matches("[0-9]{6}", password)) {  //6位数字
                                    char[] chars = password.toCharArray();
                                    // Each digit character becomes its ASCII code, so "123456" is
                                    // sent as 31 32 33 34 35 36.
                                    byte[] bData = {(byte) chars[0], (byte) chars[1], (byte) chars[2], (byte) chars[3], (byte) chars[4], (byte) chars[5]};

                                    ExecutCMD(new byte[]{}, bData ,0,new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));

                                            // Any successful reply to the password command counts
                                            // as unlocked; the reply bytes are only logged.
                                            IsLock = false;
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onUnlock(true,true);
                                        }

                                        @Override
                                        public void onFailure(int code) {
                                            Log.i(TAG, "onFailure: " + code);

                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onUnlock(true,false);
                                        }
                                    });
                                }
                                else if(_ConfigCallback != null)
                                    _ConfigCallback.onUnlock(true,false);
                            }
                        }
                    }

                    // The lock-state query failed or timed out, so neither step counts as done.
                    @Override
                    public void onFailure(int code) {
                        Log.i(TAG, "onFailure: " + code);

                        if(_ConfigCallback != null)
                            _ConfigCallback.onUnlock(false,false);
                    }
                });
    }

    /**
     * Reads the name with a first command and the lock level with a second, then reports both in
     * one onDeviceInfo call. Mac, HardwareType and Version are reset to null and never filled
     * here, so they reach the callback as null. If either command fails, the callback gets false,
     * all nulls and level 2.
     */
    @Override
    public void GetDeviceInfo() {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetDeviceInfo");

        // Reset before the read so values from an earlier call are never reported for this one.
        DeviceName = null ;
        Mac = null ;
        HardwareType = null ;
        Version = null ;
        Locklevel = 2 ;

        ExecutCMD(new byte[]{}, null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if(data != null) {
                            try{
                                // strip trailing 0xFF padding
                                int len = data.length;
                                // Drops the 0xFF padding that SetDeviceName writes. For example,
                                // 41 42 FF FF … gives len 2, so the name becomes "AB". An all-0xFF
                                // reply gives len 0.
                                while (len > 0 && data[len-1] == (byte)0xff)
                                    len--;

                                // CloneRange takes offset and length and copies the first len
                                // bytes; BytesUtil.TrimEnd then runs on that copy. The String uses
                                // the platform default charset, which on Android is UTF-8.
                                byte[] realName = BytesUtil.TrimEnd(BytesUtil.CloneRange(data, 0,len));

                                if(realName != null)
                                    DeviceName = new String(realName);
                                Log.i(TAG,"GetDeviceInfo => DeviceName:" + DeviceName);
                            }
                            catch (Exception ex){
                                Log.e(TAG,"GetDeviceInfo => Exception:" + ex.toString());
                            }
                        }

                        // The lock-level read runs even if the name could not be parsed or the
                        // reply was null; in that case DeviceName just stays null.
                        ExecutCMD(new byte[]{}, null,0,new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                // Success here needs a recognised lock byte, not just a reply.
                                boolean isComplete = false;
                                if(data != null) {
                                    try {
                                        if (data.length > 0) {
                                            // 0x00 maps to level 0, 0x0A to 1 and 0x1A to 2, the
                                            // same codes SetPassword writes. Any other byte keeps
                                            // level 2 and reports isComplete false.
                                            if(data[0] == (byte)0x00) {
                                                Locklevel=0;
                                                isComplete = true;
                                            }
                                            else if(data[0] == (byte)0x0A) {
                                                Locklevel=1;
                                                isComplete = true;
                                            }
                                            else if(data[0] == (byte)0x1A) {
                                                Locklevel=2;
                                                isComplete = true;
                                            }

                                            Log.i(TAG, "GetDeviceInfo: Locklevel => " + Locklevel);
                                        }
                                    } catch (Exception ex) {
                                        Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                                    }
                                }
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onDeviceInfo(isComplete, DeviceName, Mac, HardwareType, Version, Locklevel);
                            }

                            @Override
                            public void onFailure(int code) {
                                if(_ConfigCallback != null)
                                    _ConfigCallback.onDeviceInfo(false, null, null, null, null,2);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int code) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null,2);
                    }
                });
    }

    /**
     * Builds a 7-byte payload: byte 0 is the lock-level code and bytes 1–6 are the password
     * characters. For example, level 1 with "123456" gives 0A 31 32 33 34 35 36. The result goes
     * to onSetPassword.
     */
    @Override
    public void SetPassword(int level, final String password) {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "SetPassword");

        // Starts as all zeros, so level 0 or any level other than 1 or 2 sends code 0x00, which
        // GetDeviceInfo reads back as level 0.
        byte[] byLevel = new byte[7];

        if(level> 0){
            if(level==1)
                byLevel[0] = (byte)0x0A;
            else if(level==2)
                byLevel[0] = (byte)0x1A;
        }

        // A password that is null or not exactly six characters leaves bytes 1–6 at zero and the
        // frame is still sent. Unlike Unlock, no digit check is made, and each char keeps only its
        // low 8 bits.
        if(password!=null && password.length()==6){
            char[] chars = password.toCharArray();
            byLevel[1] = (byte)chars[0];
            byLevel[2] = (byte)chars[1];
            byLevel[3] = (byte)chars[2];
            byLevel[4] = (byte)chars[3];
            byLevel[5] = (byte)chars[4];
            byLevel[6] = (byte)chars[5];
        }

        ExecutCMD(new byte[]{}, byLevel,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetPassword(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetPassword(false);
                    }
                });
    }

    /**
     * Writes the name as a fixed 15-byte field and reports through onSetDeviceName.
     */
    @Override
    public void SetDeviceName(String deviceName) {
        if (_BleDevice == null)
            return;

        // The name goes out as UTF-8 in a fixed 15-byte field. Longer names are cut at 15 bytes,
        // which can split a multi-byte character. Shorter names are padded with 0xFF, the padding
        // GetDeviceInfo strips. For example, "Box" becomes 42 6F 78 followed by twelve FF bytes.
        byte[] byDeviceName = new byte[15];
        byte[] hexDeviceName = null;
        // A null deviceName throws inside this try, so hexDeviceName stays null and all 15 bytes
        // become 0xFF.
        try {
            deviceName = deviceName.trim();
            hexDeviceName = deviceName.getBytes("UTF-8");
        }
        catch (Exception e) {
        }

        for (int i = 0; i < 15; i++) {
            if (hexDeviceName != null && i < hexDeviceName.length)
                byDeviceName[i] = hexDeviceName[i];
            else
                byDeviceName[i] = (byte) 0xFF;
        }

        Log.i(TAG, "SetDeviceName : " + deviceName + " bytes:" + HexUtil.formatHexString(byDeviceName));

        ExecutCMD(new byte[]{}, byDeviceName,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDeviceName(false);
                    }
                });
    }

    /**
     * Sends one command with the payload built below and reports its outcome through
     * onSetDateTime.
     */
    @Override
    public void SetDateTime(final int timeZone, final boolean dst, final int dateTimeFormat, long dateTime) {
        if (_BleDevice == null)
            return;

        final int seconds = (int) (dateTime/1000);

        byte[] byDateTime =  {};

        Log.i(TAG, "SetDateTime : " + timeZone +" "+dst+" "+dateTimeFormat+" "+dateTime + "bytes:" + HexUtil.formatHexString(byDateTime));

        ExecutCMD(new byte[]{}, byDateTime,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDateTime(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetDateTime(false);
                    }
                });
    }

    /**
     * Reads the device clock and reports it through onGetDateTime. Timezone, Dst and
     * DateTimeFormat go out with their reset values; failure reports false and zeros.
     */
    @Override
    public void GetDateTime() {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetDateTime");

        Timezone = 0;
        Dst = false;
        DateTimeFormat=0 ;
        DeviceDateTime = 0;

        ExecutCMD(new byte[]{}, null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean isComplete = false;
                        if(data != null) {
                            try {
                                // A reply shorter than 4 bytes leaves isComplete false and reports
                                // the reset values.
                                if (data.length >= 4) {
                                    // The first four bytes are little-endian seconds. Reversing
                                    // them gives a big-endian hex string that is parsed as an
                                    // unsigned number into a long, so values of 0x80000000 and
                                    // above stay positive. For example, 00 E1 F5 05 gives
                                    // "05f5e100", which is 100000000 seconds.
                                    long utc = Long.parseLong(HexUtil.formatHexString(new byte[]{data[3], data[2], data[1], data[0]}), 16);
                                    // Converted to milliseconds, so the example becomes
                                    // 100000000000.
                                    DeviceDateTime = utc * 1000;
                                    isComplete = true;

                                    Log.i(TAG, " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));

                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                            }
                        }
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetDateTime(isComplete, Timezone, Dst, DateTimeFormat, DeviceDateTime);
                    }

                    @Override
                    public void onFailure(int code) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                    }
                });
    }

    /**
     * Builds a 3-byte payload: byte 0 is the transmit-power code, bytes 1–2 the interval in 100 ms
     * units. transmitRate is not part of the frame. The result goes to onSetBroadcastSetting.
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetBroadcastSetting");

        byte[] byBroadcastSetting =  new byte[3];

        // Maps dBm to codes 1–9, the reverse of the table in GetBroadcastSetting. Any dBm value
        // not listed leaves byte 0 at zero.
        if(transmitPower == -20)
            byBroadcastSetting[0] = (byte)0x1;
        else if(transmitPower == -16)
            byBroadcastSetting[0] = (byte)0x2;
        else if(transmitPower == -12)
            byBroadcastSetting[0] = (byte)0x3;
        else if(transmitPower == -8)
            byBroadcastSetting[0] = (byte)0x4;
        else if(transmitPower == -4)
            byBroadcastSetting[0] = (byte)0x5;
        else if(transmitPower == 0)
            byBroadcastSetting[0] = (byte)0x6;
        else if(transmitPower == 4)
            byBroadcastSetting[0] = (byte)0x7;
        else if(transmitPower == 6)
            byBroadcastSetting[0] = (byte)0x8;
        else if(transmitPower == 8)
            byBroadcastSetting[0] = (byte)0x9;

        // The cast happens before the division, so this is integer division that truncates: 1000
        // ms gives 10, and 1050 ms also gives 10. Byte order comes from
        // TypeConvertUtil.GetDevice2Bytes, which GetDeivceUint16 reverses when reading.
        byte[] intI = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval/100);
        byBroadcastSetting[1] = intI[0];
        byBroadcastSetting[2] = intI[1];

        ExecutCMD(new byte[]{}, byBroadcastSetting,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
    }

    /**
     * Sends a zeroed 3-byte payload and decodes the reply in the same layout that
     * SetBroadcastSetting writes, reporting through onGetBroadcastSetting.
     */
    @Override
    public void GetBroadcastSetting() {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetBroadcastSetting");

        byte[] data = new byte[3];

        ExecutCMD(new byte[]{}, data,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // A reply shorter than three bytes reports failure with zeros instead of
                        // reading past its end.
                        if(data != null && data.length >= 3){

                            //data[0] : 0x01：-20dBm，0x02：-16dBm，0x03：-12dBm，0x04：-8dBm
                            //          0x05：-4dBm，0x06：0dBm, 0x07：+4dBm, 0x08：+6dBm, 0x09：+8dBm
                            TransmitPower = 0;
                            // An unknown code leaves TransmitPower at the 0 set just above, which
                            // reads the same as code 0x06.
                            if(data[0]==(byte)0x01)
                                TransmitPower =-20;
                            else if(data[0]==(byte)0x02)
                                TransmitPower =-16;
                            else if(data[0]==(byte)0x03)
                                TransmitPower =-12;
                            else if(data[0]==(byte)0x04)
                                TransmitPower =-8;
                            else if(data[0]==(byte)0x05)
                                TransmitPower =-4;
                            else if(data[0]==(byte)0x06)
                                TransmitPower =0;
                            else if(data[0]==(byte)0x07)
                                TransmitPower =4;
                            else if(data[0]==(byte)0x08)
                                TransmitPower =6;
                            else if(data[0]==(byte)0x09)
                                TransmitPower =8;

                            int hex = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1],data[2]});
                            // The device counts in 100 ms steps, so a raw 10 becomes 1000 ms. Only
                            // multiples of 100 survive a write and read round trip unchanged.
                            BroadcastInterval = hex*100;

                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, TransmitRate);
                        }
                        else {
                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetBroadcastSetting(false,0,0,0);
                    }
                });
    }

    /**
     * Builds a 15-byte payload: bytes 0–1 hold the interval little-endian and byte 6 holds the
     * temperature unit. All other bytes are sent as zero. The result goes to onSetLogSetting.
     */
    @Override
    public void SetLogSetting(
            long interval,
            long delayTime,
            boolean repeatStart,
            boolean fullCoverage,
            int temperatureUnit,
            boolean stopButton,
            int startMode,
            long startTime,
            int logCycle,
            long buzzerTime) {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "SetLogSetting");

        byte[] data = new byte[15];
        // The interval becomes hex padded to four digits, then two big-endian bytes, which are
        // swapped into little-endian order. For example, 600 gives "258", then "0258", then 02 58,
        // so data[0]=0x58 and data[1]=0x02.
        byte[] byInterval = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) interval), 4));
        data[0] = byInterval[1];
        data[1] = byInterval[0];
        // Only the low 8 bits of temperatureUnit are kept.
        data[6] = (byte)temperatureUnit;

        ExecutCMD(new byte[]{}, data,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {

                        if(_ConfigCallback != null)
                            _ConfigCallback.onSetLogSetting(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetLogSetting(false);
                    }
                });
    }

    /**
     * Reads the interval and temperature unit back from the same byte positions SetLogSetting
     * writes. The remaining log values reach onGetLogSetting as stored in their fields.
     */
    @Override
    public void GetLogSetting() {

        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetLogSetting");
        ExecutCMD(new byte[]{}, null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // Reverses the write: bytes 1 and 0 are joined into a hex string and
                            // parsed, so 58 02 gives "0258", which is 600.
                            Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1],data[0]}),16);
                            // The byte is signed, so a stored unit above 0x7F would read back
                            // negative.
                            TemperatureUnit = data[6];

                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetLogSetting(true,Interval,DelayTime,RepeatStart,FullCoverage,TemperatureUnit,StopButton,StartMode,StartTime,0,0);

                        }
                        catch (Exception ex){
                            // A null or too-short reply throws while indexing and ends up here,
                            // reporting failure with StartMode -1.
                            Log.e(TAG, "onSuccess => Exception:" + ex.toString());

                            if(_ConfigCallback != null)
                                _ConfigCallback.onGetLogSetting(false,0,0,false,false,0,false,-1,0,0,0);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetLogSetting(false,0,0,false,false,0,false,-1,0,0,0);
                    }
                });
    }

    /**
     * Sends the description as a series of 15-byte blocks, one command per block in order, and
     * reports through onSetPDFSetting. Any block failure stops the series and reports false.
     * language and showData are not part of any frame. A null description makes getBytes throw
     * inside the try, so nothing is sent and success is reported.
     */
    @Override
    public void SetPDFSetting(String language, boolean showData, String description) {
        if (_BleDevice == null)
            return;

        byte[] byDescription = null;

        Log.i(TAG, "SetPDFSetting");

        try {
            byDescription = description.getBytes("UTF-8");
        }
        catch (Exception e) {
        }

        if(byDescription != null) {
            // split the description into 15-byte blocks, zero-padding the last one
            final List<byte[]> byteList = new ArrayList<byte[]>();
            // Cuts the bytes into 15-byte blocks and zero-pads a short final block. For example,
            // 40 bytes gives 15, 15, and 10 plus 5 zero bytes. Exactly 30 bytes gives two full
            // blocks through the equality branch. A zero-length description produces no blocks
            // here.
            for(int i=0;i<byDescription.length;){
                if(i+15 > byDescription.length){
                    byteList.add(BytesUtil.Merge((BytesUtil.CloneRange(byDescription,i,byDescription.length-i)),new byte[15-(byDescription.length-i)]));
                    break;
                }
                else if(i+15 == byDescription.length){
                    byteList.add(BytesUtil.CloneRange(byDescription,i,byDescription.length-i));
                    break;
                }
                else {
                    byteList.add(BytesUtil.CloneRange(byDescription,i,15));
                    i+=15;
                }
            }

            // Pads the list to eight blocks with all-zero blocks, so a short description still
            // clears the rest of the device field. The chain below stops after block index 7, so
            // at most eight blocks, 120 bytes, are ever sent.
            int len = 8 - byteList.size();
            if(len > 0){
                for(int i=0; i<len;i++)
                    byteList.add(new byte[15]);
            }

            if(byteList.size()>0){
                Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
                // Each success callback sends the next block only if the list has that index, and
                // otherwise reports success. Since padding always makes at least eight blocks, all
                // eight are sent one after another, each waiting for the previous reply.
                ExecutCMD(new byte[]{}, byteList.get(0),0,new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if(byteList.size()>1) {
                            Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                            ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    if (byteList.size() > 2) {
                                        Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                        ExecutCMD(new byte[]{}, byteList.get(2), 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                if (byteList.size() > 3) {
                                                    Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                    ExecutCMD(new byte[]{}, byteList.get(3), 0, new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            if (byteList.size() > 4) {
                                                                Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                                ExecutCMD(new byte[]{}, byteList.get(4), 0, new CommandCallBack() {
                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        if (byteList.size() > 5) {
                                                                            Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                            ExecutCMD(new byte[]{}, byteList.get(5), 0, new CommandCallBack() {
                                                                                @Override
                                                                                public void onSuccess(byte[] data) {
                                                                                    if (byteList.size() > 6) {
                                                                                        Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                        ExecutCMD(new byte[]{}, byteList.get(6), 0, new CommandCallBack() {
                                                                                            @Override
                                                                                            public void onSuccess(byte[] data) {
                                                                                                if (byteList.size() > 7) {
                                                                                                    Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                    // The eighth block is the last one sent; its reply
                                                                                                    // decides the final result even when the list holds
                                                                                                    // more blocks.
                                                                                                    ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {
                                                                                                        @Override
                                                                                                        public void onSuccess(byte[] data) {
                                                                                                            if (_ConfigCallback != null)
                                                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onFailure(int code) {
                                                                                                            if (_ConfigCallback != null)
                                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                                        }
                                                                                                    });
                                                                                                } else {
                                                                                                    if (_ConfigCallback != null)
                                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(int code) {
                                                                                                if (_ConfigCallback != null)
                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        if (_ConfigCallback != null)
                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onFailure(int code) {
                                                                                    if (_ConfigCallback != null)
                                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                                }
                                                                            });
                                                                        } else {
                                                                            if (_ConfigCallback != null)
                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int code) {
                                                                        if (_ConfigCallback != null)
                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                    }
                                                                });
                                                            } else {
                                                                if (_ConfigCallback != null)
                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int code) {
                                                            if (_ConfigCallback != null)
                                                                _ConfigCallback.onSetPDFSetting(false);
                                                        }
                                                    });
                                                } else {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int code) {
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        });
                                    } else {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onSetPDFSetting(true);
                                    }
                                }

                                @Override
                                public void onFailure(int code) {
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(false);
                                }
                            });
                        }
                        else {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onSetPDFSetting(true);
                        }
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetPDFSetting(false);
                    }
                });
            }
            else {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetPDFSetting(true);
            }
        }
        else {
            // Reached only when encoding failed, so no command is sent and success is reported.
            if (_ConfigCallback != null)
                _ConfigCallback.onSetPDFSetting(true);
        }
    }

    /**
     * Reads the description with one command. After a successful command it always reports true,
     * even if decoding left Description null; a failed command reports false with nulls.
     */
    @Override
    public void GetPDFSetting() {
        if(_BleDevice == null)
            return;

        Log.i(TAG, "GetPDFSetting");

        Language = "";
        IsShowData = true;
        Description = null;

        ExecutCMD(new byte[]{}, null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if(data != null) {
                            try {
                                if (Language.equals(""))
                                    Description = new String(data,"").trim();
                                else
                                    Description = new String(data,"UTF-8").trim();
                            } catch (Exception ex) {
                            }
                        }
                        Log.i(TAG, "Description:" + Description);

                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);
                    }
                    @Override
                    public void onFailure(int code) {
                        if(_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(false, null, false,  null);
                    }
                });
    }

    /**
     * Filled by GetAlarm with at most one entry per read and passed to onGetAlarm.
     */
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Only the first entry of tempAlarmList is encoded, through GetAlarmWriteBytes, and sent as
     * one 12-byte command; the result goes to onSetAlarm.
     */
    @Override
    public void SetAlarm(
            List<AlarmSetting> tempAlarmList,
            List<AlarmSetting> rhAlarmList,
            List<AlarmSetting> tempAlarmList1) {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetAlarm");

        // A null list is replaced by one default AlarmSetting, so a default-constructed alarm is
        // written.
        if(tempAlarmList == null ){
            tempAlarmList = new ArrayList<AlarmSetting>();
            tempAlarmList.add(new AlarmSetting());
        }

        byte[] alarmBytes = GetAlarmWriteBytes(tempAlarmList.get(0));

        Log.i(TAG,"SetTempAlarm A1 => " + HexUtil.formatHexString(alarmBytes));

        ExecutCMD(new byte[]{}, alarmBytes,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {

                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetAlarm(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetAlarm(false);
                    }
                });
    }

    /**
     * Decodes one temperature alarm from a 12-byte reply, in the layout GetAlarmWriteBytes writes,
     * and reports it as a one-element list through onGetAlarm.
     */
    @Override
    public void GetAlarm() {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"GetAlarm");

        // Cleared before the read so a failed read never reports a list from an earlier call.
        TempAlarmList = null;

        ExecutCMD(new byte[]{}, null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {

                        try {
                            // Only a reply of exactly 12 bytes is decoded; any other length falls
                            // through to the failure report below.
                            if(data != null && data.length == 12){
                                // 26 is 0x1A, the enable marker that GetAlarmWriteBytes writes;
                                // any other byte counts as disabled.
                                boolean lowEnable = data[0] == 26 ? true : false;
                                int lowAlarmType = data[1] == 0x1A ? 1 : 0;
                                // The delay is an unsigned 16-bit little-endian value: bytes 3 and
                                // 2 are joined as hex and parsed.
                                long lowDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3],data[2]}),16);
                                double ratio = (double)Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5],data[4]}),16);
                                // The threshold is a signed 16-bit value in tenths. Raw values
                                // above 32767 have 65536 taken away, so 0xFF38 (65336) gives -200
                                // and then -20.0, while 0x00FA gives 25.0.
                                double low = (ratio > Short.MAX_VALUE ? ratio-65536 : ratio) / 10;
                                boolean highEnable = data[6] == 26 ? true : false;
                                int highAlarmType = data[7] == 0x1A ? 1 : 0;
                                long highDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9],data[8]}),16);
                                ratio = (double)Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11],data[10]}),16);
                                double high = (ratio > Short.MAX_VALUE ? ratio-65536 : ratio) / 10;

                                if(TempAlarmList == null)
                                    TempAlarmList = new ArrayList<AlarmSetting>();

                                AlarmSetting tempAlarm = new AlarmSetting(lowEnable, low, highEnable, high, lowAlarmType,lowDelay,highAlarmType,highDelay);
                                TempAlarmList.add(tempAlarm);
                                Log.i(TAG,"TempAlarmList A1: " + tempAlarm.toString());

                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetAlarm(true, TempAlarmList,null, null);
                                // Returns so the failure report below does not also fire after a
                                // successful decode.
                                return;
                            }
                        }
                        catch (Exception ex) {
                            Log.e(TAG,"onSuccess => Exception: " + ex.toString());
                        }

                        // Reached when the reply was not 12 bytes or decoding threw.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetAlarm(false, null, null, null);

                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetAlarm(false, null, null, null);
                    }
                });
    }

    /**
     * Lays out 12 bytes. Bytes 0–5 are the low alarm: enable marker, type marker, little-endian
     * delay and little-endian threshold in tenths. Bytes 6–11 are the high alarm in the same
     * order. A disabled half stays all zeros. If an exception is thrown, it is logged and the
     * array is returned as filled so far.
     */
    private byte[] GetAlarmWriteBytes(AlarmSetting setting) {

        byte[] byAlarm = null;

        try {
            byAlarm = new byte[12];

            if (setting.getL_Enable()) {
                byAlarm[0] = 0x1A;


                if (setting.getL_AlarmType() == 1) {
                    byAlarm[1] = 0x1A;
                }

                // The delay goes out as four hex digits, swapped to little-endian as in
                // SetLogSetting.
                byte[] byDelay = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)setting.getL_DelayTime() ), 4));
                byAlarm[2] = byDelay[1];
                byAlarm[3] = byDelay[0];

                // The threshold is scaled to tenths and truncated toward zero. The 0xFFFF mask
                // turns negatives into 16-bit two's complement, so toHexString gives four digits
                // rather than eight. For example, -20.0 gives -200, then 0xFF38, so byte 4 is 0x38
                // and byte 5 is 0xFF; 25.5 gives 0x00FF.
                byte[] byI = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)(setting.getL() * 10) & 0xFFFF), 4));
                byAlarm[4] = byI[1];
                byAlarm[5] = byI[0];
            }

            if (setting.getH_Enable()) {
                byAlarm[6] = 0x1A;


                if (setting.getH_AlarmType() == 1) {
                    byAlarm[7] = 0x1A;
                }

                byte[] byDelay = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)setting.getH_DelayTime()), 4));
                byAlarm[8] = byDelay[1];
                byAlarm[9] = byDelay[0];

                // Same tenths scaling and 16-bit masking as the low threshold, written to bytes
                // 10–11.
                byte[] byI = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)(setting.getH() * 10) & 0xFFFF), 4));
                byAlarm[10] = byI[1];
                byAlarm[11] = byI[0];
            }
        }
        catch (Exception exception){
            Log.e(TAG,"GetAlarmWriteBytes:" + exception.getMessage());
        }
        return byAlarm;
    }

    /**
     * Sends a single command with a zero-length payload and reports the outcome through
     * onStartDfu.
     */
    @Override
    public void StartDfu() {
        if (_BleDevice == null)
            return;

        Log.i(TAG, "Start");

        ExecutCMD(new byte[]{}, new byte[]{},0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));

                        if (_ConfigCallback != null)
                            _ConfigCallback.onStartDfu(true);
                    }

                    @Override
                    public void onFailure(int code) {
                        Log.i(TAG, "onFailure: " + code);

                        if (_ConfigCallback != null)
                            _ConfigCallback.onStartDfu(false);
                    }
                });
    }

    /**
     * Sends up to three commands in sequence. The first, then a second whose callback waits 500 ms
     * instead of 200, then a third only when isImmediatelyStart is true. Any failure ends the
     * chain with onSetSaveChanged(false).
     */
    @Override
    public void SetSaveChanged(final Boolean isImmediatelyStart) {
        if(_BleDevice == null)
            return;

        Log.i(TAG,"SetSaveChanged");

        ExecutCMD(new byte[]{},null,0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {

                        // The 500 ms delay sets the pause between this command's result and any
                        // following step.
                        ExecutCMD(new byte[]{},null,500,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {

                                        // The Boolean is unboxed here, so the caller must pass a
                                        // non-null value.
                                        if(isImmediatelyStart) {
                                            ExecutCMD(new byte[]{},null,0,
                                                    new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            if (_ConfigCallback != null)
                                                                _ConfigCallback.onSetSaveChanged(true);
                                                        }

                                                        @Override
                                                        public void onFailure(int code) {
                                                            if (_ConfigCallback != null)
                                                                _ConfigCallback.onSetSaveChanged(false);
                                                        }
                                                    });
                                        }
                                        else {
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onSetSaveChanged(true);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code) {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onSetSaveChanged(false);
                                    }
                                });
                    }

                    @Override
                    public void onFailure(int code) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onSetSaveChanged(false);
                    }
                });
    }
}
