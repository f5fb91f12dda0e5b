/*
 * Configures a Bluetooth LE device by reading and writing characteristics of one GATT service
 * through the BleManager singleton. The settings covered are unlock and password, a four-byte ID,
 * the name, the clock, advertising interval and transmit power, sampling interval, a 56-byte
 * description and one pair of temperature alarm limits. Initialize must run first, because while
 * no device is set the device operations return at once without calling back. Each operation
 * encodes its arguments as bytes and issues one transfer, or a chain in which each next read or
 * write starts only inside the previous success callback. The outcome goes to the IConfigCallback,
 * and chained reads keep partial results in instance fields until the last step reports them.
 */
package com.obvania.devices.bt05b;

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
 * Uses _BleDevice, _ConfigCallback and DefaultDelay, which are not declared here and so come from
 * ConfigManagerBase; DefaultDelay is passed as the millisecond argument of every BleManager read
 * and write.
 */
public class ConfigManager extends ConfigManagerBase {

    /**
     * Bound to the main looper and used only for results decided before any BLE transfer starts
     * (rejected input, SetSaveChanged), so those callbacks still arrive on the main thread after
     * the calling method has returned.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * 初始化
     * @param mBleDevice
     * @param mDeviceConfigCallback
     */
    @Override
    public void Initialize(Object mBleDevice,IConfigCallback mDeviceConfigCallback)
    {
        // Both arguments are required, and the device object must be a BleDevice; otherwise the
        // cast below throws ClassCastException before either field is assigned.
        if(mBleDevice==null)
            throw new IllegalArgumentException("BleDevice can not be Null!");

        if(mDeviceConfigCallback==null)
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");

        _BleDevice=(BleDevice)mBleDevice;
        _ConfigCallback=mDeviceConfigCallback;
    }

    /**
     * 设备是否已连接
     * @return
     */
    public boolean IsCnnected(){
        // Reports false until Initialize has stored a device; after that the answer comes from
        // BleManager's own connection state for that device.
        if(_BleDevice==null)return false;
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    public final String TAG="ConfigManager";
    /**
     * Every transfer in this class targets this service; each characteristic UUID differs from it
     * only in the last two hex digits of the first group, for example 3B13 for the password and
     * 3B40 for the length-prefixed name.
     */
    public final  String Device_SERVICE="27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword write the same six-byte digit encoding to this characteristic; they
     * differ only in Unlock's format check and in which callback they report to.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * 解锁
     * @param password 密码
     */
    @Override
    public void Unlock(String password)  {

        // Without a prior Initialize this returns silently, so no onUnlock callback is made at
        // all.
        if(_BleDevice == null)return ;
        Log.i(TAG,"Unlock");

        // Pattern.matches needs the whole string to match, so only exactly six ASCII digits pass:
        // "123456" passes, while "12345" and "12a456" are rejected.
        if(!Pattern.matches("[0-9]{6}",password)){
            // The format failure is posted to the main looper rather than called inline; the first
            // onUnlock argument is true on every path and only the second reflects the outcome.
            _MainHandler.post(new Runnable() { public void run() { if (_ConfigCallback != null)
                  _ConfigCallback.onUnlock(true, false); }});
            return;
        }

        // Each digit becomes one byte holding its numeric value, not its character code: "305917"
        // is sent as {3,0,5,9,1,7}, not as {0x33,0x30,0x35,...}.
        byte[] arr = new byte[6];
        arr[0] = (byte)Integer.parseInt(password.substring(0, 1));
        arr[1] = (byte)Integer.parseInt(password.substring(1, 2));
        arr[2] = (byte)Integer.parseInt(password.substring(2, 3));
        arr[3] = (byte)Integer.parseInt(password.substring(3, 4));
        arr[4] = (byte)Integer.parseInt(password.substring(4, 5));
        arr[5] = (byte)Integer.parseInt(password.substring(5, 6));

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {

                    // onUnlock(true, true) follows only from the write succeeding; nothing is read
                    // back from the device to confirm the password.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                        if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, false);
                    }
                });
    }

    public String  ID = null;
    /**
     * DeviceName, HardwareType and Version hold the values assembled by the last GetDeviceInfo;
     * they are cleared at its start and filled across its two chained reads.
     */
    private String DeviceName = null;
    private String HardwareType = null;
    private String Version= null;

    /**
     * 读取BT-05B设备基本信息(类型，版本，名称...)
     */
    @Override
    public void GetDeviceInfo(){

        if(_BleDevice==null)return ;
        Log.i(TAG,"GetDeviceInfo");

        // Cleared first so values from an earlier call do not survive into a new one.
        DeviceName = null;
        HardwareType = null;
        Version = null;

        // Two reads run in sequence: the name characteristic first, then the type and version
        // characteristic, requested only from inside the first read's success callback. A failure
        // at either step reports onDeviceInfo(false, ...).
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B40-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {

                    @Override
                    public void onReadSuccess(byte[] data) {
                        try{

                            //----------DeviceName---------------
                            final int LengthDeviceName=data[0];
                            // The reply is length-prefixed: byte 0 is the name length and the name
                            // bytes follow, the layout SetDeviceName writes. For
                            // {4,'T','e','m','p',0,0}, four bytes are taken from index 1 and the
                            // name is "Temp".
                            byte[] arrDeviceName = BytesUtil.CloneRange(data,1,LengthDeviceName);
                            // trim() drops leading and trailing characters up to U+0020, which
                            // includes any NUL padding inside the counted length.
                            DeviceName=new String( arrDeviceName, "UTF-8" ).trim();
                            //-----------------------------------------

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            // Bytes 0 and 1 become the hardware type and byte 2
                                            // the version, both as hex text from HexUtil rather
                                            // than as numbers; a reply {0x05,0x0B,0x12} gives the
                                            // hex of 05 0B and of 12.
                                            HardwareType =HexUtil.formatHexString(new byte[]{data[0],data[1]});
                                            Version = HexUtil.formatHexString(new byte[]{data[2]});

                                            // The ID slot is always null here, and the last
                                            // argument is the constant 2 on every path of this
                                            // method.
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onDeviceInfo(true, DeviceName,null, HardwareType, Version,2);
                                        }
                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onDeviceInfo(false, null,null, null, null,2);
                                        }
                                    });

                        }catch (Exception e){
                            // Catches failures while decoding the name reply, such as an empty
                            // reply (data[0] throws) or the checked encoding exception of new
                            // String; the second read is then never started.
                            if (_ConfigCallback != null)
                                _ConfigCallback.onDeviceInfo(false, null,null, null, null,2);
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onDeviceInfo(false, null,null, null, null,2);
                    }
                });
    }

    /**
     * 修改连接密码,密码为6位数字
     * @param optIndex 选项索引，忽略
     * @param password 密码
     */
    @Override
    public void SetPassword(int optIndex,String password) {
        // optIndex is ignored. There is no format check as in Unlock, so the caller must pass at
        // least six characters whose first six are digits; a shorter string or a non-digit throws
        // from substring or parseInt before any write is issued.
        if(_BleDevice == null)return ;
        Log.i(TAG,"SetPassword");

        // Same encoding as Unlock, one byte per digit value, written to the same characteristic.
        byte[] arr = new byte[6];
        arr[0] = (byte)Integer.parseInt(password.substring(0, 1));
        arr[1] = (byte)Integer.parseInt(password.substring(1, 2));
        arr[2] = (byte)Integer.parseInt(password.substring(2, 3));
        arr[3] = (byte)Integer.parseInt(password.substring(3, 4));
        arr[4] = (byte)Integer.parseInt(password.substring(4, 5));
        arr[5] = (byte)Integer.parseInt(password.substring(5, 6));

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {

                    // onSetPassword reflects only whether the write went through; the new password
                    // is not read back.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                        if (_ConfigCallback != null)  _ConfigCallback.onSetPassword(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        if (_ConfigCallback != null) _ConfigCallback.onSetPassword(false);
                    }
                });
    }

    /**
     * 修改设备ID
     * @param value 十六进制ID字符串，须为4字节
     */
    @Override
    public void SetDeviceID(String value)  {
        // Every rejection before the write is posted to the main looper, while write outcomes are
        // reported from the BLE callbacks below.
        if(_BleDevice == null)return ;
        Log.i(TAG, "SetDeviceID");

        try{

            // Surrounding whitespace is removed before decoding, so " 0A1B2C3D " becomes
            // {0x0A,0x1B,0x2C,0x3D}.
            byte[] Hexbys = HexUtil.hexStringToBytes(value.trim());
            // Exactly four bytes, that is eight hex digits, are accepted; "0A1B2C" (three bytes)
            // or a ten-digit string is rejected.
            if(Hexbys.length != 4){
                _MainHandler.post(new Runnable() { public void run() { if (_ConfigCallback != null)
                  _ConfigCallback.onSetDeviceID(false); }});
                return;
            }

            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B11-999C-4D6A-9FC4-C7272BE10900",
                    Hexbys,
                     DefaultDelay, //毫秒
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            if (_ConfigCallback != null)  _ConfigCallback.onSetDeviceID(true);
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                            if (_ConfigCallback != null) _ConfigCallback.onSetDeviceID(false);
                        }
                    });
        }catch (Exception e){
            // Reached for any exception before the write, including a null value (trim throws) or
            // an exception from HexUtil; both report onSetDeviceID(false) through the main looper.
            _MainHandler.post(new Runnable() { public void run() { if (_ConfigCallback != null)
              _ConfigCallback.onSetDeviceID(false); }});
        }
    }

    /**
     * 设备名称，UTF-8字节加上长度字节不能超过8字节
     * @param deviceName 设备名称
     */
    @Override
    public void SetDeviceName(String deviceName) {
        if(_BleDevice == null)return ;
        Log.i(TAG,"SetDeviceName");

        try {

            // The limit counts UTF-8 bytes, not characters: ASCII letters take one byte each, and
            // a CJK character takes three.
            byte[] asciiArr = deviceName.getBytes("UTF-8");
            // One length byte is prepended: "Lab-7" (5 bytes) becomes {5,'L','a','b','-','7'}, six
            // bytes in all.
            byte[] arr = BytesUtil.MergeTowBytes(new byte[]{(byte) asciiArr.length}, asciiArr);

            // With the prefix, at most 7 name bytes fit. A 7-byte name gives 8 bytes and is
            // written, an 8-byte name gives 9 and is rejected, and an empty name still sends the
            // single byte {0}.
            if (arr.length > 8) {
                _MainHandler.post(new Runnable() { public void run() { if (_ConfigCallback != null)
                  _ConfigCallback.onSetDeviceName(false); }});
                return;
            }

            // Written to the characteristic GetDeviceInfo reads first, which parses the same
            // length prefix.
            BleManager.getInstance().write(
                    _BleDevice,
                    Device_SERVICE,
                    "27763B40-999C-4D6A-9FC4-C7272BE10900",
                    arr,
                    DefaultDelay, //毫秒
                    new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                            if (_ConfigCallback != null)  _ConfigCallback.onSetDeviceName(true);
                        }
                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送数据到设备失败
                            if (_ConfigCallback != null) _ConfigCallback.onSetDeviceName(false);
                        }
                    });
        }catch (Exception e){
            // Catches a null name (getBytes throws) and encoding errors; the failure is posted the
            // same way as the length rejection.
            _MainHandler.post(new Runnable() { public void run() { if (_ConfigCallback != null)
              _ConfigCallback.onSetDeviceName(false); }});
        }
    }




    /**
     * 设置时间，写入的是当前系统时间，参数均不使用
     * @param timeZone 时区 暂时不支持
     * @param dst  夏令时 暂时不支持
     * @param dateTimeFormat 日期时间格式 暂时不支持
     * @param dateTime 时间戳(毫秒) 暂时不支持
     */
    @Override
    public void SetDateTime(int timeZone,boolean dst,int dateTimeFormat,long dateTime)  {
        // All four arguments are ignored; the clock is always set from this phone's current time.
        if(_BleDevice == null)return ;
        Log.i(TAG,"SetDateTime");

        // Shifts the current instant back by DateUtil.GetSystemTimeZone(), which the 60 * 1000
        // factor treats as minutes. An offset of 480 moves it 480 × 60 000 = 28 800 000 ms
        // earlier, and GetDateTime adds the same amount back after parsing.
        long lastModify = new Date().getTime() - DateUtil.GetSystemTimeZone() * 60 * 1000;
        Date newDate = new Date(lastModify);
        // Calendar.getInstance() uses the default time zone, so the fields below are the shifted
        // instant as seen in that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(newDate);

        byte[] arr= new byte[6];
        // The four-digit year is turned into text, its first digit dropped and the other three
        // parsed. Within the 2000s the byte therefore carries the last two digits (year 20xy gives
        // xy), and GetDateTime restores the century by prefixing "20".
        arr[0] = (byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)).substring(1)));
        // Calendar.MONTH counts from 0, so 1 is added to send 1–12. The remaining bytes follow as
        // day, 24-hour hour, minute and second, one byte each in that order.
        arr[1] = (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.MONTH) + 1);
        arr[2] = (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.DATE));
        arr[3] = (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.HOUR_OF_DAY));
        arr[4] = (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.MINUTE));
        arr[5] = (byte)TypeConvertUtil.GetUint8(calendar.get(Calendar.SECOND));

        // GetDateTime reads this same characteristic, with the six-byte layout year-in-century,
        // month, day, hour, minute, second.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                        if (_ConfigCallback != null)  _ConfigCallback.onSetDateTime(true);
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        if (_ConfigCallback != null) _ConfigCallback.onSetDateTime(false);
                    }
                });
    }

    /**
     * 读取时间
     */
    @Override
    public void GetDateTime(){
        if(_BleDevice == null)return ;

        Log.i(TAG,"GetDateTime");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try{
                            // Builds unpadded text: "20" followed by the year byte's decimal
                            // value, then month/day and hour:minute:second. DateUtil.fromString
                            // must accept this form, and a parse failure or a reply shorter than
                            // six bytes lands in the catch below.
                            final String str = "20" + (int)data[0] + "/" + (int)data[1] + "/" + (int)data[2] + " " + (int)data[3] + ":" + (int)data[4] + ":" + (int)data[5];
                            // Adds back the offset SetDateTime subtracted, giving the millisecond
                            // timestamp passed to onGetDateTime.
                            final long timeStamp = DateUtil.fromString(str).getTime() + DateUtil.GetSystemTimeZone() * 60 * 1000;
                            // The time zone, DST and format slots are always 0 or false; only the
                            // timestamp carries data.
                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetDateTime(true, 0, false, 0, timeStamp);
                        }catch (Exception e){
                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                    }
                });
    }

    /**
     * Filled by GetBroadcastSetting between its two reads; SetBroadcastSetting reads its
     * parameters and leaves these fields alone.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;

    /**
     * 设置蓝牙广播时间与广播功率
     * @param broadcastInterval  广播间隔
     * @param transmitPower  广播功率
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower,int transmitRate){
        // The interval is written first and the power only after the interval write succeeds. If
        // the power write fails, the new interval is already on the device but the result is still
        // reported as failure. transmitRate is not used.
        if(_BleDevice == null)return ;
        Log.i(TAG,"SetBroadcastSetting");

       // The long interval is narrowed to int and encoded as two bytes by GetDevice2Bytes;
       // GetBroadcastSetting decodes the same characteristic with GetDeivceUint16, the matching
       // reader for this encoding.
       final byte[] arr = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval);
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                            // The transmitPower and broadcastInterval parameters, not the fields
                            // of the same name, are read, including inside these callbacks, so this reads
                            // the caller's value and leaves the fields untouched. The dBm value
                            // maps to a device code: 4→0, 0→1, −4→2, −8→3, −12→4, −16→5, −30→7.
                            // Any other value is sent as code 1 (0 dBm). Code 6 is never written.
                            int txPower =transmitPower;
                            byte[] txBytes=null;
                            if (txPower == 4) txBytes= new byte[] { 0 };
                            else if (txPower == 0) txBytes= new byte[] { 1 };
                            else if (txPower == -4) txBytes= new byte[] { 2 };
                            else if (txPower == -8) txBytes= new byte[] { 3 };
                            else if (txPower == -12) txBytes= new byte[] { 4 };
                            else if (txPower == -16) txBytes= new byte[] { 5 };
                            else if (txPower == -30) txBytes= new byte[] { 7 };
                            else txBytes= new byte[] { 1 };

                        // The power code goes to a separate characteristic, and
                        // onSetBroadcastSetting(true) is reported only after both writes succeed.
                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                txBytes,
                                DefaultDelay, //毫秒
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                                        if (_ConfigCallback != null)  _ConfigCallback.onSetBroadcastSetting(true);
                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        // 发送数据到设备失败
                                        if (_ConfigCallback != null) _ConfigCallback.onSetBroadcastSetting(false);
                                    }
                                });
                    }
                    // A failed interval write ends the operation without attempting the power
                    // write.
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetBroadcastSetting(false);
                    }
                });
    }

    /**
     * 读取Broadcast
     */
    @Override
    public void GetBroadcastSetting(){
        if(_BleDevice == null)return ;

        Log.i(TAG,"GetBroadcastSetting");

        // Reads the interval characteristic, then the power characteristic from inside the first
        // success callback, in the same order SetBroadcastSetting writes them.
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        try {

                            // Kept in the field so the nested callback can report it together with
                            // the power value.
                            BroadcastInterval =TypeConvertUtil.GetDeivceUint16(data);

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback() {
                                        @Override
                                        public void onReadSuccess(byte[] data) {
                                            try {
                                                // Inverse of the mapping in SetBroadcastSetting:
                                                // codes 0–5 and 7 give 4, 0, −4, −8, −12, −16 and
                                                // −30 dBm, and code 6 or any other value is reported
                                                // as 0. A reply {3} yields −8.
                                                byte state = data[0];
                                                if (state == 0) TransmitPower = 4;
                                                else if (state == 1)TransmitPower = 0;
                                                else if (state == 2) TransmitPower = -4;
                                                else if (state == 3) TransmitPower = -8;
                                                else if (state == 4) TransmitPower = -12;
                                                else if (state == 5) TransmitPower = -16;
                                                else if (state == 7) TransmitPower = -30;
                                                else TransmitPower = 0;

                                                // The transmit rate slot is always reported as 0.
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval,TransmitPower,0);
                                            }catch (Exception e){
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                                            }
                                        }
                                        @Override
                                        public void onReadFailure(BleException exception) {
                                            if (_ConfigCallback != null)
                                                _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                                        }
                                    });
                        }catch (Exception e){
                            // Catches decoding errors from the interval reply; the power read is
                            // not started in that case.
                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                        }
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetBroadcastSetting(false, 0,0,0);
                    }
                });
    }


    /**
     * 设置操作日志配置，此设备只使用采样间隔，其余参数忽略
     * @param LogSamplingInterval 采样间隔
     */
    @Override
    public void SetLogSetting(long LogSamplingInterval, long delayTime,
                              boolean repeatStart,
                              boolean fullCoverage,
                              int temperatureUnit, boolean stopButton,
                              int startMode, long startTime, int logCycle, long buzzerTime) {

        if (_BleDevice == null) return;
        Log.i(TAG, "SetLogSetting");

        // 采样间隔连续写入两次
        int interval=(int)LogSamplingInterval;
        // Produces four bytes: the two-byte encoding of the interval twice in a row, so an
        // interval of 60 sends encode(60) followed by encode(60). The long is narrowed to int
        // first, and every parameter except LogSamplingInterval is ignored.
        byte[] arr = BytesUtil.MergeTowBytes(TypeConvertUtil.GetDevice2Bytes(interval),TypeConvertUtil.GetDevice2Bytes(interval));
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {
                    // onSetLogSetting(true) reports only the single write; the stored value is not
                    // read back.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                        if (_ConfigCallback != null) _ConfigCallback.onSetLogSetting(true);
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        if (_ConfigCallback != null) _ConfigCallback.onSetLogSetting(false);
                    }
                });
    }



    /**
     * 获取操作日志设置
     */
    @Override
    public void GetLogSetting(){
        if (_BleDevice == null) return ;

        Log.i(TAG,"GetLogSetting");

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        long SamplingInterval=-1;
                        byte[] arrInterval = BytesUtil.CloneRange(data,0,2);
                        // Only the first two bytes are used. Formatting them as hex and parsing in
                        // base 16 reads them high byte first: {0x00,0x3C} gives "003C", i.e. 60,
                        // and {0x01,0x2C} gives 300. The result cannot be negative because the hex
                        // text carries no sign.
                        SamplingInterval = Integer.parseInt(HexUtil.formatHexString( arrInterval),16);

                        // Only the sampling interval comes from the device; every other setting is
                        // reported as 0 or false.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetLogSetting(true,SamplingInterval, 0,false, false, 0,false,0,0,0,0);

                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetLogSetting(false, 0,0,false, false, 0,false,0,0,0,0);
                    }
                });
    }
    /**
     * Description decoded by the last GetPDFSetting; reset to null when a new read starts.
     */
    private String Description=null;

    /**
     * Five blocks of 20, 20, 20, 20 and 16 bytes (96 in all), one for each characteristic from
     * 3B27 to 3B2B. The description occupies blocks 2–4 (20 + 20 + 16 = 56 bytes). SetPDFSetting
     * and GetPDFSetting each replace the list when they start and then fill it.
     */
    private List<byte[]> OtherBytes=new ArrayList<byte[]>();

    /**
     * 设置PDF文件信息
     * @param language 语言
     * @param showData  是否显示数据
     * @param description   描述 最大56字节
     */
    @Override
    public void SetPDFSetting(String language,boolean showData, String description) {

        if(_BleDevice == null)return ;
        Log.i(TAG, "SetPDFSetting");

        // language and showData are ignored, so the first two blocks are always written as
        // zeros.
        OtherBytes = new ArrayList<byte[]>();
        // Fresh zero blocks, so any block the description does not reach is written as zeros
        // rather than keeping bytes from an earlier call.
        OtherBytes.add(new byte[20]); OtherBytes.add(new byte[20]); OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]); OtherBytes.add(new byte[16]);



        // A null description reports onSetPDFSetting(false), after the blocks have already been
        // reset.
        if(description==null) {
            if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
            return ;
        }
        try {

            byte[] bys = description.getBytes("UTF-8");
            // The 56-byte limit counts UTF-8 bytes: 56 ASCII characters fit, but only 18
            // three-byte CJK characters (54 bytes).
            if ((bys == null)|| bys.length > 56) {
                if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                return ;
            }

            // 描述写入后三段，前两段保持为零
            if (bys.length > 0)
                OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(bys, 0, bys.length >= 20 ? 20 : bys.length), 20));
            // Split example for a 45-byte description: block 2 gets bytes 0–19, block 3 bytes
            // 20–39, and block 4 the 5 bytes 40–44 padded to 16. A 12-byte description fills block
            // 2 with 12 bytes plus padding and leaves blocks 3 and 4 as zeros.
            if (bys.length > 20)
                OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(bys, 20, bys.length >= 40 ? 20 : bys.length - 20), 20));
            if (bys.length > 40)
                OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(bys, 40, bys.length >= 56 ? 16 : bys.length - 40), 16));

        // Five writes run strictly in order, blocks 0 to 4 to 3B27 through 3B2B, each started in
        // the previous write's success callback. The first failure reports false and stops the
        // chain, leaving the earlier blocks already written.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                OtherBytes.get(0),
                DefaultDelay, //毫秒
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        BleManager.getInstance().write(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                OtherBytes.get(1),
                                DefaultDelay, //毫秒
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        BleManager.getInstance().write(
                                                _BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                OtherBytes.get(2),
                                                DefaultDelay, //毫秒
                                                new BleWriteCallback() {
                                                    @Override
                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                        BleManager.getInstance().write(
                                                                _BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                OtherBytes.get(3),
                                                                DefaultDelay, //毫秒
                                                                new BleWriteCallback() {
                                                                    @Override
                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                        BleManager.getInstance().write(
                                                                                _BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                OtherBytes.get(4),
                                                                                DefaultDelay, //毫秒
                                                                                new BleWriteCallback() {
                                                                                    @Override
                                                                                    public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                                                                        // Success is reported only here, after the fifth
                                                                                        // block has been written.
                                                                                        if (_ConfigCallback != null)
                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                    }
                                                                                    @Override
                                                                                    public void onWriteFailure(BleException exception) {
                                                                                        if (_ConfigCallback != null)
                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                    }
                                                                                });
                                                                    }
                                                                    @Override
                                                                    public void onWriteFailure(BleException exception) {
                                                                        if (_ConfigCallback != null)
                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                    }
                                                                });

                                                    }
                                                    @Override
                                                    public void onWriteFailure(BleException exception) {
                                                        if (_ConfigCallback != null)
                                                            _ConfigCallback.onSetPDFSetting(false);
                                                    }
                                                });

                                    }
                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onSetPDFSetting(false);
                                    }
                                });
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                    }
                });
        }catch (Exception e) {
            // Catches the checked encoding exception of getBytes and any exception from the byte
            // helpers raised before the first write.
            if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
        }
    }



    /**
     * 读取PDFSetting
     */
    @Override
    public void GetPDFSetting(){
        if (_BleDevice == null) return;

        Log.i(TAG,"GetPDFSetting");

        // The zero blocks are defaults, so a block whose reply is missing or too short decodes as
        // zeros.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]); OtherBytes.add(new byte[20]); OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]); OtherBytes.add(new byte[16]);

        // Cleared so that a failed run does not leave an older description in the field.
        Description = null;
        // Reads 3B27 to 3B2B one after another, each from the previous success callback; any read
        // failure reports onGetPDFSetting(false, ...) and skips the remaining reads.
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {

                        Log.i(TAG, "GetPDFSetting => OtherBytes0:" + (data!= null ? HexUtil.formatHexString(data): ""));

                        // Only the first 20 bytes of a long enough reply are kept; a shorter reply
                        // leaves the zero block in place instead of failing.
                        if (data!=null && data.length >= 20)
                            OtherBytes.set(0,BytesUtil.CloneRange(data, 0, 20));

                        BleManager.getInstance().read(
                                _BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                DefaultDelay,
                                new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "GetPDFSetting => OtherBytes1:" + (data!= null ? HexUtil.formatHexString(data): ""));
                                        if (data!=null && data.length >= 20)
                                            OtherBytes.set(1,BytesUtil.CloneRange(data, 0, 20));


                                        BleManager.getInstance().read(
                                                _BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                DefaultDelay,
                                                new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "GetPDFSetting => OtherBytes2:" + (data!= null ? HexUtil.formatHexString(data): ""));
                                                        if (data!=null && data.length >= 20)
                                                            OtherBytes.set(2,BytesUtil.CloneRange(data, 0, 20));


                                                        BleManager.getInstance().read(
                                                                _BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                DefaultDelay,
                                                                new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes3:" + (data!= null ? HexUtil.formatHexString(data): ""));
                                                                        if (data!=null && data.length >= 20)
                                                                            OtherBytes.set(3,BytesUtil.CloneRange(data, 0, 20));

                                                                        BleManager.getInstance().read(
                                                                                _BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                DefaultDelay,
                                                                                new BleReadCallback() {
                                                                                    @Override
                                                                                    public void onReadSuccess(byte[] data) {
                                                                                        Log.i(TAG, "GetPDFSetting => OtherBytes4:" + (data!= null ? HexUtil.formatHexString(data): ""));
                                                                                        // The last block is 16 bytes, matching the tail
                                                                                        // SetPDFSetting writes.
                                                                                        if (data!=null && data.length >= 16)
                                                                                            OtherBytes.set(4,BytesUtil.CloneRange(data, 0, 16));


                                                                                        try{
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                            // The description is rebuilt from blocks 2, 3 and 4
                                                                                            // only, 56 bytes in that order.
                                                                                            byte[] arr2 = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3),OtherBytes.get(4));

                                                                                            if (arr2 != null) {
                                                                                                // String.trim() removes leading and trailing
                                                                                                // characters up to U+0020, which includes zero bytes
                                                                                                // such as those in default blocks; a 12-byte text
                                                                                                // followed by 44 zeros comes back as just that text.
                                                                                                Description = new String(arr2, "UTF-8").trim();
                                                                                            }
                                                                                            // The language is always null and showData false;
                                                                                            // only the description comes from the device.
                                                                                            if (_ConfigCallback != null)
                                                                                                _ConfigCallback.onGetPDFSetting(true, null,false,Description);
                                                                                        }catch (Exception e){
                                                                                            if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                                                                                        }
                                                                                    }
                                                                                    @Override
                                                                                    public void onReadFailure(BleException exception) {
                                                                                        if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                                                                                    }
                                                                                });
                                                                    }
                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                                                                    }
                                                                });
                                                    }
                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                                                    }
                                                });
                                    }
                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                                    }
                                });
                    }
                    @Override
                    public void onReadFailure(BleException exception) {
                        if (_ConfigCallback != null) _ConfigCallback.onGetPDFSetting(false, null,false,null);
                    }
                });
    }

    /**
     * Built by GetAlarm, reset to null at its start and passed to the callback even on failure,
     * when it may still be null.
     */
    private List<AlarmSetting> AlarmList=null;

    /**
     * 设置温度报警上下限，只使用opt1的第一项
     * @param tempAlarmList Alarm 模式1
     * @param rhAlarmList Alarm 模式2
     * @param tempAlarmList1 Alarm 模式3
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList,List<AlarmSetting> rhAlarmList,List<AlarmSetting> tempAlarmList1){
        if (_BleDevice == null) return;
        Log.i(TAG,"SetAlarm");

        // Both limits must be enabled, with L at least −40 and H at most 80. Only the first entry
        // of tempAlarmList is used, and rhAlarmList and tempAlarmList1 are ignored. This failure is reported inline, not
        // posted.
        if((tempAlarmList == null || tempAlarmList.size() ==0 ||!tempAlarmList.get(0).L_Enable ||!tempAlarmList.get(0).H_Enable || tempAlarmList.get(0).L < -40 || tempAlarmList.get(0).H > 80)){
            if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(false);
            return;
        }

        byte[] arr = new byte[2];
        // Each limit is sent as one signed byte. If L and H hold fractions, the (int) cast drops
        // them toward zero before the byte cast, so −10.5 becomes −10 and 25.9 becomes 25.
        arr[0] = (byte)(int)tempAlarmList.get(0).L;
        arr[1] = (byte)(int)tempAlarmList.get(0).H;
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                arr,
                DefaultDelay, //毫秒
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(true);
                    }
                    @Override
                    public void onWriteFailure(BleException exception) {
                        // 发送数据到设备失败
                        if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(false);
                    }
                });
    }

    /**
     * 读取Alarm
     */
     @Override
     public void GetAlarm(){

         if (_BleDevice == null) return ;
         Log.i(TAG,"GetAlarm");

         // Cleared so each call reports a fresh list with one entry, rather than entries appended
         // to a previous call's list.
         AlarmList = null;

         BleManager.getInstance().read(
                 _BleDevice,
                 Device_SERVICE,
                 "27763B19-999C-4D6A-9FC4-C7272BE10900",
                 DefaultDelay,
                 new BleReadCallback() {
                     @Override
                     public void onReadSuccess(byte[] data) {
                         try{

                             // Both bytes are read as signed values, so negative limits such as
                             // the −40 that SetAlarm allows decode directly; a reply shorter than
                             // two bytes throws into the catch.
                             double L1 = data[0], H1 = data[1];
                             if(AlarmList == null) AlarmList = new ArrayList<AlarmSetting>();

                             // The two boolean arguments are true and the last four are zero; only
                             // L1 and H1 come from the device.
                             AlarmSetting x=new AlarmSetting(true,L1,true, H1,0,0,0,0);

                             AlarmList.add(x);

                             // Only the first list is filled; the other two are always null.
                             if (_ConfigCallback != null)
                                 _ConfigCallback.onGetAlarm(true, AlarmList, null, null);

                         }catch (Exception e){
                             if (_ConfigCallback != null)
                                 _ConfigCallback.onGetAlarm(false, AlarmList, null, null);
                         }
                     }
                     @Override
                     public void onReadFailure(BleException exception) {
                         if (_ConfigCallback != null)
                             _ConfigCallback.onGetAlarm(false, AlarmList, null, null);
                     }
                 });
     }


    /**
     * 保存更改的配置
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart){
        // Nothing is written to the device. Success is always posted to the main looper, and
        // isImmediatelyStart is not used.
        _MainHandler.post(new Runnable() { public void run() {
            if (_ConfigCallback != null) _ConfigCallback.onSetSaveChanged(true);
        }});
    }


    /***
     * DFU，空实现
     */
     @Override
     public void StartDfu(){

     }



    /**
     * 通知特征，空实现
     */
    @Override
    public void Notify(){}

}
