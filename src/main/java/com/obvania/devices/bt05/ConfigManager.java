/*
 * Configures one BLE device through a single GATT service: each public method reads or writes
 * characteristics with the BleManager singleton and reports the result through the IConfigCallback
 * stored by Initialize. Initialize has to run first, because apart from SetSaveChanged every
 * method that talks to the device returns without any callback while no device is stored. Settings
 * spread over several characteristics are chained in nested callbacks, so each step starts only
 * after the previous one succeeded, and the first failure reports false and ends the chain. Fields
 * such as DeviceName, BroadcastInterval, OtherBytes and TempAlarmList carry values between a
 * method and its callbacks. Input rejected before any BLE call is reported either at once or by
 * posting to the main looper, depending on the method.
 */
package com.obvania.devices.bt05;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements the ConfigManagerBase operations against the characteristics below. The inherited
 * _BleDevice, _ConfigCallback and DefaultDelay supply the target device, the listener and the
 * delay passed to each BleManager read or write.
 */
public class ConfigManager extends ConfigManagerBase {

    public final String TAG = "ConfigManager";

    /**
     * UUID of the GATT service that holds every characteristic this class reads or writes. The
     * characteristic UUIDs are written inline at each call, except the password one.
     */
    public final String Device_SERVICE        = "27763B10-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Characteristic shared by Unlock and SetPassword. Both write the same six-byte,
     * one-byte-per-digit format to it and differ only in input checking and in which callback they
     * fire.
     */
    public final String Config_Password     = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper and used to post failure callbacks for input rejected before any
     * BLE call. Those callbacks therefore run after the calling method has returned, not inside
     * it.
     */
    private Handler _MainHandler  = new Handler(Looper.getMainLooper());
    /**
     * Resets the cached fields. The field declarations below have no initializers, so these values
     * stand. OtherBytes starts as an empty list and only gets its five slots when SetPDFSetting or
     * GetPDFSetting runs.
     */
    public ConfigManager(){

        ID          = null;
        DeviceName  = null;
        HardwareType= null;
        Version     = null;
        BroadcastInterval = 0;
        TransmitPower     = 0;
        OtherBytes        = new ArrayList<byte[]>();
        Description       = null;
        TempAlarmList     = null;

    }

    public String   ID;
    private String  DeviceName;
    private String  HardwareType;
    private String  Version;
    /**
     * Last interval decoded by GetBroadcastSetting. It is kept as a field so the nested
     * transmit-power callback can read it and pass it on with the power value.
     */
    private long    BroadcastInterval;
    /**
     * Last power value decoded from its device code by GetBroadcastSetting. It is 0 after
     * construction and for any unknown code.
     */
    private int     TransmitPower;
    /**
     * Five byte blocks of 20, 20, 20, 20 and 16 bytes, one for each characteristic from 3B27 to
     * 3B2B, used by both PDF setting methods. Blocks 2 to 4 carry the description text.
     */
    private List<byte[]> OtherBytes;
    /**
     * Text decoded by GetPDFSetting from blocks 2 to 4. It stays null until that read chain
     * reaches its last step.
     */
    private String  Description;
    /**
     * Built by GetAlarm with one entry per call. It is reset to null at the start of each call.
     */
    private List<AlarmSetting> TempAlarmList;

    @Override
    public void Notify() {



    }

    /**
     * Stores the target and the listener. Both must be non-null, or IllegalArgumentException is
     * thrown before anything is stored. device is cast to BleDevice, so any other type throws
     * ClassCastException. Calling it again replaces both. Callbacks of requests already in flight
     * then go to the new listener, because they read _ConfigCallback when they fire.
     */
    @Override
    public void Initialize(Object device, IConfigCallback DeviceConfigCallback) {

        if(device == null)
        {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if(DeviceConfigCallback == null)
        {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        this._BleDevice       = (BleDevice)device;
        this._ConfigCallback  = DeviceConfigCallback;

    }

    /**
     * Returns false before Initialize. Otherwise it asks BleManager whether the stored device is
     * connected. No method in this class calls it before reading or writing.
     */
    public boolean IsCnnected() {

        if(_BleDevice == null) return false;
        return BleManager.getInstance().isConnected(_BleDevice);

    }

    /**
     * Sends a six-digit password to the password characteristic. The callback's first argument is
     * true on every path here, so only the second argument tells whether the write went through.
     */
    @Override
    public void Unlock(String pwd) {

        if(_BleDevice == null) return;

        Log.i(TAG,"Unlock");

        // Anything other than exactly six ASCII digits, such as "12345" or "12a456", is rejected
        // without a write, and the failure is posted to the main looper. A null pwd makes
        // Pattern.matches throw NullPointerException to the caller, with no callback.
        if (!Pattern.matches("[0-9]{6}", pwd)) {

            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onUnlock(true, false);
                    }
                }
            });

            return;
        }

        // one byte per digit
        byte[] Data = new byte[6];
        // Each character becomes the byte of its digit value, not its ASCII code. For example,
        // "123456" gives {1,2,3,4,5,6}, so every byte is between 0 and 9.
        for(int i = 0; i < 6; i++) {
            Data[i] = (byte)Integer.parseInt(pwd.substring(i, i+1));
        }

        // No reply is read back from the device, so the reported result reflects only the outcome
        // of this write.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                Data,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, true);
                        }

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(true, false);
                        }

                    }

                });

    }

    /**
     * Reads the name characteristic, then the hardware and version characteristic, and reports all
     * three in one onDeviceInfo call. The three fields are cleared first, so a failed run leaves
     * no values from an earlier call.
     */
    @Override
    public void GetDeviceInfo() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetDeviceInfo");

        DeviceName = null;
        HardwareType= null;
        Version = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        try
                        {
                            // The name block starts with a length byte, the same layout
                            // SetDeviceName writes. For example, {5,'P','r','o','b','e',...} gives
                            // "Probe". Any exception from decoding is caught below and reported as
                            // a failure.
                            DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();

                            // The second read starts only after the name has decoded. A failure at
                            // either step therefore produces one failure callback and no partial
                            // data.
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {

                                            // Bytes 0 and 1 give the hardware type and byte 2 the
                                            // version, each as hex text from formatHexString. The
                                            // read must return at least three bytes for these
                                            // indexes to exist.
                                            HardwareType = HexUtil.formatHexString(new byte[]{data[0],data[1]});
                                            Version          = HexUtil.formatHexString(new byte[]{data[2]});

                                            if(_ConfigCallback != null ){
                                                _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                                            }

                                        }

                                        @Override
                                        public void onReadFailure(final BleException exception) {

                                            if(_ConfigCallback != null ){
                                                _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                            }

                                        }

                                    });


                        }
                        catch (Exception e)
                        {

                            if(_ConfigCallback != null ){
                                _ConfigCallback.onDeviceInfo(false, null, null, null, null,2);
                            }

                        }


                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }

                    }

                });

    }

    @Override
    public void StartDfu() {



    }

    /**
     * Writes a new password in the same one-byte-per-digit form as Unlock, but with no format
     * check, and type is not read. A string shorter than six characters, or one with a non-digit,
     * makes substring or parseInt throw to the caller with no callback. Characters after the sixth
     * are ignored.
     */
    @Override
    public void SetPassword(int type, String new_pwd) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetPassword");

        // one byte per digit
        byte[] Data = new byte[6];
        for(int i = 0; i < 6; i++) {
            Data[i] = (byte)Integer.parseInt(new_pwd.substring(i, i+1));
        }

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                Config_Password,
                Data,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(true);
                        }

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(false);
                        }

                    }

                });

    }

    /**
     * Writes a four-byte ID, parsed from hex text, to its own characteristic.
     */
    @Override
    public void SetDeviceID(String id) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetDeviceID");

        try
        {
            // The trimmed text must decode to exactly four bytes, such as "0A1B2C3D"; any other
            // length is rejected before writing. A null id throws on trim and lands in the catch,
            // which posts the same failure.
            byte[] Data = HexUtil.hexStringToBytes(id.trim());
            if(Data.length != 4)
            {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceID(false);
                        }
                    }
                });

                return;
            }

            BleManager.getInstance().write(
                    this._BleDevice,
                    Device_SERVICE,
                    "27763B11-999C-4D6A-9FC4-C7272BE10900",
                    Data,
                    DefaultDelay,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceID(true);
                            }

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceID(false);
                            }

                        }

                    });

        }
        catch (Exception e)
        {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetDeviceID(false);
                    }
                }
            });

            return;
        }

    }

    @Override
    public void SetDeviceName(String deviceName) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetDeviceName");

        try
        {
            // A null deviceName throws on trim and is reported through the catch, which posts the
            // failure to the main looper.
            byte[] deviceNameBuff = deviceName.trim().getBytes("UTF-8");

            // The UTF-8 name is prefixed with its byte count, and the whole block may be at most 8
            // bytes, leaving 7 for the name. "Probe1" gives 1 + 6 = 7 bytes and passes. A
            // 7-character name with one two-byte character needs 1 + 8 = 9 bytes and is rejected.
            byte[] Data = BytesUtil.MergeTowBytes(new byte[] {(byte)deviceNameBuff.length}, deviceNameBuff);
            if(Data.length > 8)
            {
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceName(false);
                        }
                    }
                });

                return;
            }

            // This is the same characteristic GetDeviceInfo reads the name from, in the same
            // length-prefixed layout.
            BleManager.getInstance().write(
                    this._BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",
                    Data,
                    DefaultDelay,
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(true);
                            }

                        }

                        @Override
                        public void onWriteFailure(BleException exception) {

                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetDeviceName(false);
                            }

                        }

                    });

        }
        catch (Exception e)
        {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetDeviceName(false);
                    }
                }
            });

            return;
        }

    }

    /**
     * Writes the phone's current time as six one-byte fields. None of the four arguments is read,
     * so dateTime has no effect on what is sent.
     */
    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetDateTime");

        long _time = new Date().getTime();
        // GetSystemTimeZone is scaled by 60 * 1000, so it is treated as minutes. For example, a
        // value of 480 moves the time back by 28,800,000 ms, which is eight hours. GetDateTime
        // adds the same amount back after reading.
        _time = _time - ((long) DateUtil.GetSystemTimeZone() * 60 * 1000);

        // Calendar.getInstance uses the default time zone, so the fields below are taken from the
        // shifted instant as seen in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(_time));

        //年 月 日 时 分 秒
        byte[] Data	= new byte[] {

                (byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)).substring(1))),//年
                (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.MONTH) + 1),  //月
                (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.DAY_OF_MONTH)), //日
                (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.HOUR_OF_DAY)),  //时
                (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.MINUTE)), //分
                (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.SECOND)), //秒

        };

        // Data holds year, month, day, hour, minute and second. The year keeps only its digits
        // after the first: 2024 becomes "024" and then 24. The month adds 1 because Calendar
        // months run from 0. Each value passes through GetUint8 before the byte cast.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                Data,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(true);
                        }


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(false);
                        }

                    }

                });

    }

    /**
     * Reads the six time bytes back and reports the result in milliseconds. The callback's time
     * zone, DST and format arguments are passed as 0 or false.
     */
    @Override
    public void GetDateTime() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetDateTime");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        try
                        {
                            // Builds date text from the raw bytes with no zero padding. For
                            // example, {24,3,5,14,7,9} gives "2024/3/5 14:7:9". A short array or a
                            // parse exception is caught below and reported as a failure.
                            long _time = DateUtil.fromString("20"+data[0]+"/"+data[1]+"/"+data[2]+" "+data[3]+":"+data[4]+":"+data[5]).getTime();
                            // Reverses the shift applied in SetDateTime, using the same
                            // minutes-to-milliseconds scaling.
                            _time = _time + ((long) DateUtil.GetSystemTimeZone() * 60 * 1000);

                            if(_ConfigCallback != null )
                            {
                                _ConfigCallback.onGetDateTime(true, 0, false, 0, _time);
                            }
                        }
                        catch (Exception e)
                        {
                            if(_ConfigCallback != null )
                            {
                                _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                            }
                        }



                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }

                    }

                });

    }

    /**
     * Writes the broadcast interval, then the transmit power code, and reports one result for
     * both; transmitRate is not read. If the first write fails, the second is never attempted.
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetBroadcastSetting");

        //常用广播间隔
        byte[] Data1 = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval);

        // The interval is cast to int and packed into two bytes by GetDevice2Bytes before this
        // write to the interval characteristic.
        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                Data1,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        byte[] Data = null;
                        // transmitPower here is the method parameter, not the TransmitPower field. It
                        // maps 4, 0, -4, -8, -12, -16 and -30 to codes 0 to 5 and 7. Code 6 is
                        // never sent. Any other value is sent as 1, the same code as 0.
                        if(transmitPower == 4)
                        {
                            Data = new byte[]{0};
                        }
                        else if(transmitPower == 0)
                        {
                            Data = new byte[]{1};
                        }
                        else if(transmitPower == -4)
                        {
                            Data = new byte[]{2};
                        }
                        else if(transmitPower == -8)
                        {
                            Data = new byte[]{3};
                        }
                        else if(transmitPower == -12)
                        {
                            Data = new byte[]{4};
                        }
                        else if(transmitPower == -16)
                        {
                            Data = new byte[]{5};
                        }
                        else if(transmitPower == -30)
                        {
                            Data = new byte[]{7};
                        }
                        else
                        {
                            Data = new byte[]{1};
                        }


                        // Started from the first write's success callback, so the two writes never
                        // overlap. Once the interval is in place, the outcome of this write alone
                        // decides the reported result.
                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                Data,
                                DefaultDelay,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(true);
                                        }

                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {

                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetBroadcastSetting(false);
                                        }


                                    }

                                });

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetBroadcastSetting(false);
                        }

                    }

                });

    }

    /**
     * Reads the interval and then the power code, decodes them into the BroadcastInterval and
     * TransmitPower fields, and makes one onGetBroadcastSetting call. The rate argument is 0 on
     * every path.
     */
    @Override
    public void GetBroadcastSetting() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetBroadcastSetting");

        //常用广播间隔
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        try
                        {
                            // Decoded by GetDeivceUint16. An exception here skips the power read
                            // and reports failure from the catch below.
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);

                            // Started from inside this callback, so the power is read only after
                            // the interval has decoded. The inner callback takes the interval from
                            // the field rather than from a local.
                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {

                                            try
                                            {
                                                // Inverse of the code table in SetBroadcastSetting.
                                                // Code 6, and anything outside 0 to 7, falls to the
                                                // else branch and reads as 0, the same as code 1. A
                                                // value of 0 therefore does not prove the device
                                                // holds code 1. An empty reply throws at data[0] and
                                                // is caught as a failure.
                                                if(data[0] == 0)
                                                {
                                                    TransmitPower = 4;
                                                }
                                                else if(data[0] == 1)
                                                {
                                                    TransmitPower = 0;
                                                }
                                                else if(data[0] == 2)
                                                {
                                                    TransmitPower = -4;
                                                }
                                                else if(data[0] == 3)
                                                {
                                                    TransmitPower = -8;
                                                }
                                                else if(data[0] == 4)
                                                {
                                                    TransmitPower = -12;
                                                }
                                                else if(data[0] == 5)
                                                {
                                                    TransmitPower = -16;
                                                }
                                                else if(data[0] == 7)
                                                {
                                                    TransmitPower = -30;
                                                }
                                                else
                                                {
                                                    TransmitPower = 0;
                                                }

                                                if(_ConfigCallback != null)
                                                {
                                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, 0);
                                                }
                                            }
                                            catch (Exception e)
                                            {
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                                                }
                                            }


                                        }

                                        @Override
                                        public void onReadFailure(final BleException exception) {

                                            if(_ConfigCallback != null ){
                                                _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                                            }
                                        }

                                    });

                        }
                        catch (Exception e)
                        {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                            }

                            return;
                        }


                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                        }

                    }

                });

    }

    /**
     * Only interval is used: it is cast to int, packed into two bytes and written twice, giving a
     * four-byte block. The other nine arguments are not read.
     */
    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetLogSetting");

        //记录参数(采样间隔、下载间隔)
        byte[] Data = BytesUtil.MergeTowBytes(TypeConvertUtil.GetDevice2Bytes((int)interval), TypeConvertUtil.GetDevice2Bytes((int)interval));

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                Data,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(true);
                        }

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(false);
                        }

                    }

                });

    }

    /**
     * Reads the same block back and reports only its first two bytes, as the sampling interval.
     * Every other onGetLogSetting argument is 0 or false.
     */
    @Override
    public void GetLogSetting() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetLogSetting");

        //记录参数(采样间隔)
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        // The first two bytes are rendered as hex text and parsed in base 16, most
                        // significant byte first. For example, bytes 01 2C give "012C", which is
                        // 300.
                        long SamplingInterval = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 0, 2)), 16);

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onGetLogSetting(true, SamplingInterval, 0, false, false, 0, false, 0, 0, 0, 0);
                        }

                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, 0, 0, 0, 0);
                        }

                    }

                });

    }

    /**
     * Writes the description into five fixed blocks on characteristics 3B27 to 3B2B, in that
     * order; language and showData are not read. Blocks 0 and 1 are fresh arrays, which Java fills
     * with zeros, so zeros are sent for them on every call.
     */
    @Override
    public void SetPDFSetting(String language, boolean showData, String description) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetPDFSetting");

        try
        {

            // Replaces the shared list rather than reusing it. The nested callbacks read
            // OtherBytes each time they fire, so a GetPDFSetting started before this chain ends
            // would swap the list being written.
            OtherBytes = new ArrayList<byte[]>();
            OtherBytes.add(new byte[20]);
            OtherBytes.add(new byte[20]);
            OtherBytes.add(new byte[20]);
            OtherBytes.add(new byte[20]);
            OtherBytes.add(new byte[16]);

            // description here is the parameter, not the Description field. The
            // length is counted in UTF-8 bytes, not characters, so multi-byte characters use up
            // the 56-byte limit faster.
            if(description != null)
            {
                // A null description goes to the else branch and reports failure. An empty one
                // passes the checks and writes all five blocks as zeros.
                byte[] _b = description.getBytes("UTF-8");

                // Text over 56 bytes is rejected synchronously: this callback runs before
                // SetPDFSetting returns, unlike the posted failures in SetDeviceID or
                // SetDeviceName.
                if(_b != null && _b.length > 56)
                {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPDFSetting(false);
                    }
                    return;
                }

                if(_b.length > 0)
                {
                    // Bytes 0 to 19 go to block 2, bytes 20 to 39 to block 3, and bytes 40 to 55
                    // to block 4, each padded to its block size by PadRight. For a 45-byte text,
                    // block 4 gets bytes 40 to 44 padded to 16.
                    OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(_b, 0, (_b.length >= 20 ? 20 : _b.length)), 20));
                }
                if(_b.length > 20)
                {
                    OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(_b, 20, (_b.length >= 40 ? 20 : (_b.length - 20))), 20));
                }
                if(_b.length > 40)
                {
                    OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(_b, 40, (_b.length >= 56 ? 16 : (_b.length - 40))), 16));
                }

                // Each write starts from the previous one's success callback, so the five blocks
                // reach the device in order. The first failure reports false without sending the
                // rest, and only the last block's success reports true.
                BleManager.getInstance().write(
                        this._BleDevice,
                        Device_SERVICE,
                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                        OtherBytes.get(0),
                        DefaultDelay,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                BleManager.getInstance().write(
                                        _BleDevice,
                                        Device_SERVICE,
                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                        OtherBytes.get(1),
                                        DefaultDelay,
                                        new BleWriteCallback() {
                                            @Override
                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                BleManager.getInstance().write(
                                                        _BleDevice,
                                                        Device_SERVICE,
                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                        OtherBytes.get(2),
                                                        DefaultDelay,
                                                        new BleWriteCallback() {
                                                            @Override
                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                BleManager.getInstance().write(
                                                                        _BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                        OtherBytes.get(3),
                                                                        DefaultDelay,
                                                                        new BleWriteCallback() {
                                                                            @Override
                                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                                BleManager.getInstance().write(
                                                                                        _BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                        OtherBytes.get(4),
                                                                                        DefaultDelay,
                                                                                        new BleWriteCallback() {
                                                                                            @Override
                                                                                            public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                }

                                                                                            }

                                                                                            @Override
                                                                                            public void onWriteFailure(BleException exception) {

                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                                }

                                                                                            }

                                                                                        });

                                                                            }

                                                                            @Override
                                                                            public void onWriteFailure(BleException exception) {

                                                                                if (_ConfigCallback != null) {
                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                }

                                                                            }

                                                                        });

                                                            }

                                                            @Override
                                                            public void onWriteFailure(BleException exception) {

                                                                if (_ConfigCallback != null) {
                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                }

                                                            }

                                                        });

                                            }

                                            @Override
                                            public void onWriteFailure(BleException exception) {

                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onSetPDFSetting(false);
                                                }

                                            }

                                        });

                            }

                            @Override
                            public void onWriteFailure(BleException exception) {

                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onSetPDFSetting(false);
                                }

                            }

                        });

            }
            else
            {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetPDFSetting(false);
                }
            }


        }
        catch (Exception e)
        {
            // Covers exceptions raised while encoding the text, splitting it into blocks or
            // starting the first write.
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(false);
            }

            return;
        }

    }

    /**
     * Reads the five blocks in the same order SetPDFSetting writes them and rebuilds the
     * description from blocks 2 to 4. The list is first reset to zero-filled blocks, so a block
     * that comes back null or short keeps zeros instead of data from an earlier call.
     */
    @Override
    public void GetPDFSetting() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetPDFSetting");

        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Cleared so it stays null if the chain stops partway.
        Description = null;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        // Logs each raw block as hex before checking it; a null block logs an
                        // empty string.
                        Log.i(TAG, "GetPDFSetting => OtherBytes0:"+(data != null ? HexUtil.formatHexString(data) : ""));
                        // Only the first 20 bytes are kept. A shorter reply leaves the zero block
                        // in place, and the chain continues instead of failing.
                        if(data != null && data.length >= 20)
                        {
                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                        }

                        BleManager.getInstance().read(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                DefaultDelay,
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {

                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:"+(data != null ? HexUtil.formatHexString(data) : ""));
                                        if(data != null && data.length >= 20)
                                        {
                                            OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                        }

                                        BleManager.getInstance().read(
                                                _BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                DefaultDelay,
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {

                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:"+(data != null ? HexUtil.formatHexString(data) : ""));
                                                        if(data != null && data.length >= 20)
                                                        {
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                        }

                                                        BleManager.getInstance().read(
                                                                _BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                DefaultDelay,
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {

                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:"+(data != null ? HexUtil.formatHexString(data) : ""));
                                                                        if(data != null && data.length >= 20)
                                                                        {
                                                                            OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                        }

                                                                        BleManager.getInstance().read(
                                                                                _BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                DefaultDelay,
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(byte[] data) {

                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:"+(data != null ? HexUtil.formatHexString(data) : ""));
                                                                                        // The last block is 16 bytes, which matches the
                                                                                        // 56-byte description limit: 20 + 20 + 16.
                                                                                        if(data != null && data.length >= 16)
                                                                                        {
                                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                        }

                                                                                        try
                                                                                        {
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));

                                                                                            // Joins blocks 2, 3 and 4 into the 56 description
                                                                                            // bytes, in the same order SetPDFSetting split them.
                                                                                            byte[] _b = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));

                                                                                            if(_b != null)
                                                                                            {
                                                                                                // String.trim drops leading and trailing characters
                                                                                                // at or below U+0020, which includes NUL. A short
                                                                                                // description followed by zero bytes therefore comes
                                                                                                // back without the trailing zeros.
                                                                                                Description = new String(_b, "UTF-8").trim();
                                                                                            }

                                                                                            if(_ConfigCallback != null ){
                                                                                                // Only the description is reported; the language and
                                                                                                // showData arguments are passed as null and false.
                                                                                                _ConfigCallback.onGetPDFSetting(true, null, false, Description);

                                                                                            }
                                                                                        }
                                                                                        catch (Exception e)
                                                                                        {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                            }
                                                                                        }


                                                                                    }

                                                                                    @Override
                                                                                    public void onReadFailure(final BleException exception) {

                                                                                        if(_ConfigCallback != null ){
                                                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                                        }

                                                                                    }

                                                                                });

                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(final BleException exception) {

                                                                        if(_ConfigCallback != null ){
                                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                                        }

                                                                    }

                                                                });

                                                    }

                                                    @Override
                                                    public void onReadFailure(final BleException exception) {

                                                        if(_ConfigCallback != null ){
                                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                                        }

                                                    }

                                                });

                                    }

                                    @Override
                                    public void onReadFailure(final BleException exception) {

                                        if(_ConfigCallback != null ){
                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                        }

                                    }

                                });

                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                        }

                    }

                });

    }

    /**
     * Writes one temperature low and high pair. Only the first entry of tempAlarmList is used, and
     * rhAlarmList and tempAlarmList1 are not read.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {

        if(_BleDevice == null) return;

        Log.i(TAG,"SetAlarm");

        // Both limits must be enabled, L at least -20 and H at most 60. The size check runs before
        // get(0), so an empty list fails instead of throwing. The failure callback runs
        // synchronously, before this method returns.
        if(tempAlarmList == null || tempAlarmList.size() == 0 || tempAlarmList.get(0).L_Enable != true || tempAlarmList.get(0).H_Enable != true || tempAlarmList.get(0).L < -20 || tempAlarmList.get(0).H > 60)
        {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetAlarm(false);
            }
            return;
        }

        // Each limit is truncated toward zero by the int cast and stored as a signed byte. For
        // example, L = -5.7 becomes -5 and H = 30.9 becomes 30.
        byte[] Data	= new byte[] {

                (byte)(int)tempAlarmList.get(0).L,
                (byte)(int)tempAlarmList.get(0).H,

        };

        BleManager.getInstance().write(
                this._BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                Data,
                DefaultDelay,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(true);
                        }


                    }

                    @Override
                    public void onWriteFailure(BleException exception) {

                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(false);
                        }

                    }

                });

    }

    /**
     * Reads the pair back into a fresh one-entry TempAlarmList and reports it as the temperature
     * list; the other two lists are passed as null.
     */
    @Override
    public void GetAlarm() {

        if(_BleDevice == null) return;

        Log.i(TAG,"GetAlarm");

        // Cleared so each call reports only the pair it reads, not entries from earlier calls.
        TempAlarmList = null;

        //温度
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        try
                        {
                            // Bytes are read as signed, so a stored -5 (0xFB) comes back as -5.0.
                            // A reply shorter than two bytes throws here, before the list is
                            // built, so the failure callback below receives null.
                            double L = data[0];
                            double H = data[1];

                            if(TempAlarmList == null) TempAlarmList = new ArrayList<AlarmSetting>();
                            // Both limits are marked as enabled, matching the check SetAlarm
                            // applies; the remaining four arguments are passed as 0.
                            AlarmSetting one = new AlarmSetting(true, L, true, H, 0, 0, 0, 0);
                            TempAlarmList.add(one);

                            if(_ConfigCallback != null ){
                                _ConfigCallback.onGetAlarm(true, TempAlarmList, null, null);
                            }
                        }
                        catch (Exception e)
                        {
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetAlarm(false, TempAlarmList, null, null);
                            }
                        }



                    }

                    @Override
                    public void onReadFailure(final BleException exception) {

                        if(_ConfigCallback != null ){
                            // TempAlarmList was cleared at the start of this call and is only
                            // filled on success, so this failure normally passes null.
                            _ConfigCallback.onGetAlarm(false, TempAlarmList, null, null);
                        }

                    }

                });

    }

    /**
     * Sends nothing to the device and does not check for one. It only posts onSetSaveChanged(true)
     * to the main looper, so success is reported whatever the earlier writes did.
     * isImmediatelyStart is not read.
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetSaveChanged(true);
                }
            }
        });

    }

}
