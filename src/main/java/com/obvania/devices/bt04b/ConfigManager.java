/*
 * Configures a Bluetooth LE temperature logger by reading and writing fixed characteristics of one
 * GATT service through the BleManager singleton, and reports outcomes through the IConfigCallback
 * given to Initialize. Initialize must run first, because each method that touches the device
 * returns without any callback while _BleDevice is null. Multi-part operations chain their reads
 * or writes inside success callbacks, so each step starts only after the previous one succeeded
 * and the first failure ends the chain with one failure report. Some results decided locally, such
 * as a refused password format, are posted to the main thread through _MainHandler. Read results
 * are also cached in private fields (name, hardware type, version, broadcast values, description,
 * alarm list), which later calls of the same kind reset or overwrite, so overlapping calls share
 * that state.
 */
package com.obvania.devices.bt04b;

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
 * 蓝牙温度数采
 */
public class ConfigManager extends ConfigManagerBase
{
    //region ==========字段==========
    //region ---------- 公共 ----------
    public final String TAG="ConfigManager";
    /**
     * UUID of the service that holds every characteristic read or written in this class; each
     * BleManager call passes it together with a characteristic UUID.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic that both Unlock and SetPassword write to, each with six bytes built the same
     * way from a six-character digit string.
     */
    public final String Config_Password="27763B13-999C-4D6A-9FC4-C7272BE10900";
    //endregion

    //region ---------- 私有 ----------
    /**
     * 主线程处理器
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    //endregion

    //region ---------- DeviceInfo ----------
    /**
     * 设备编号
     */
    public String ID = null;
    /**
     * 设备名称
     */
    private String DeviceName = null;
    /**
     * 硬件型号
     */
    private String HardwareType = null;
    /**
     * 当前固件版本
     */
    private String Version = null;
    //endregion

    //region ---------- BroadcastSetting ----------
    /**
     * 广播间隔ms
     */
    private long BroadcastInterval = 0;
    /**
     * 发射功率dBm
     */
    private int TransmitPower = 0;
    //endregion

    //region ---------- PDFSetting ----------
    private List<byte[]> OtherBytes = new ArrayList<>();
    /**
     * Text decoded by GetPDFSetting from blocks 2 to 4 of OtherBytes; it is set to null when that
     * read starts and stays null if the read chain fails before decoding.
     */
    private String Description=null;
    //endregion

    //region ---------- AlarmSetting ----------
    /**
     * 温度报警信息列表(临时)
     */
    private List<AlarmSetting> TempAlarmList=null;
    //endregion
    //endregion

    //region ========方法==========
    /**
     * 初始化相关对象
     *
     * @param device 蓝牙温度数据采集器
     * @param callback 回调函数
     */
    public void Initialize(Object device, IConfigCallback callback)
    {
        // Both arguments are checked before either is stored, so a call that throws leaves any
        // device and callback from an earlier call in place.
        if (device==null)
        {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        //
        if ( callback==null)
        {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        //
        this._BleDevice = (BleDevice)device;
        // The cast above throws ClassCastException for an object that is not a BleDevice; once
        // both fields are set, the null guard at the top of each device method passes and results
        // flow to this callback.
        this._ConfigCallback = callback;
    }

    //region ---------- 基础方法 ----------
    /**
     * 是否连接
     *
     * @return
     */
    public boolean IsCnnected()
    {
        // Without a device from Initialize there is nothing to ask BleManager about, so false is
        // returned; otherwise the answer comes straight from BleManager's connection state for
        // that device.
        if (_BleDevice == null) { return false; }
        //
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * 开启中断通知服务
     */
    @Override
    public void Notify()
    {
    }
    //endregion

    //region ---------- 配置方法 ----------
    /**
     * 解锁校验
     *
     * @param Password 密码(6个ASCII码字符组成的字符串)
     */
    public void Unlock(String Password)
    {
        // No device means no write and no callback, so a caller waiting for onUnlock hears nothing
        // if Initialize has not run.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "Unlock");
        //校验密码格式
        if (!Pattern.matches("[0-9]{6}", Password))
        {
            // A password that is not exactly six ASCII digits is refused before any Bluetooth
            // traffic; the result is posted to the main looper, so onUnlock arrives after Unlock
            // has returned rather than inside it.
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_ConfigCallback != null)
                    {
                        // The second argument false signals the refusal; the same pair of
                        // arguments is sent when the write below fails, so the caller cannot tell
                        // the two apart.
                        _ConfigCallback.onUnlock(true, false);
                    }
                }
            });
            // Returning here keeps bad text away from the conversion below, which parses each
            // character separately with Integer.parseInt, so "123456" becomes the raw values 1, 2,
            // 3, 4, 5, 6 rather than the ASCII codes 0x31 to 0x36.
            return;
        }
        //
        byte[] Txt = {(byte)Integer.parseInt(Password.substring(0,1)),
                      (byte)Integer.parseInt(Password.substring(1,2)),
                      (byte)Integer.parseInt(Password.substring(2,3)),
                      (byte)Integer.parseInt(Password.substring(3,4)),
                      (byte)Integer.parseInt(Password.substring(4,5)),
                      (byte)Integer.parseInt(Password.substring(5,6))};
        //写入密码
        BleManager.getInstance().write(_BleDevice,
                                       Device_SERVICE,
                                       Config_Password,
                                       Txt,
                                       DefaultDelay,
                                       new BleWriteCallback()
                                       {
                                           // Success means only that the write completed; it is
                                           // reported as a successful unlock without reading
                                           // anything back from the device.
                                           @Override
                                           public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                           {
                                               if (_ConfigCallback != null)
                                               {
                                                   _ConfigCallback.onUnlock(true, true);
                                               }
                                           }

                                           @Override
                                           public void onWriteFailure(final BleException exception)
                                           {
                                               if (_ConfigCallback != null)
                                               {
                                                   // Any write failure is reported with the same
                                                   // arguments as a refused format.
                                                   _ConfigCallback.onUnlock(true, false);
                                               }
                                           }
                                       });
    }

    /**
     * 获取设备信息
     */
    public void GetDeviceInfo()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDeviceInfo");
        //
        DeviceName = null;
        // The three cached values are cleared first, so a failed read cannot leave values from an
        // earlier call looking fresh; the success path reports them straight from these fields.
        HardwareType = null;
        Version = null;
        //读取设备名称
        BleManager.getInstance().read(_BleDevice,
                                      Device_SERVICE,
                                      "27763B40-999C-4D6A-9FC4-C7272BE10900",
                                      DefaultDelay,
                                      new BleReadCallback()
                                      {
                                          // First read of the chain: the name characteristic
                                          // returns a length byte followed by the name bytes, the
                                          // layout SetDeviceName writes. The hardware-type read is
                                          // started only from here, so a failed name read ends the
                                          // operation with a single failure report.
                                          @Override
                                          public void onReadSuccess(final byte[] data)
                                          {
                                              // Bytes from offset 1 are taken for the count given
                                              // in data[0] and decoded as UTF-8, for example 03 41
                                              // 42 43 gives "ABC"; an exception while decoding or
                                              // while starting the second read goes to the catch
                                              // below.
                                              try
                                              {
                                                  //获取设备名称
                                                  DeviceName = new String(BytesUtil.CloneRange(data, 1, data[0]), "UTF-8").trim();
                                                  //获取硬件型号与当前固件版本
                                                  BleManager.getInstance().read(_BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B23-999C-4D6A-9FC4-C7272BE10900",
                                                                                DefaultDelay,
                                                                                new BleReadCallback()
                                                                                {
                                                                                    // This callback runs only after both reads succeed,
                                                                                    // and it reports the name cached by the first read
                                                                                    // together with the two values decoded here.
                                                                                    @Override
                                                                                    public void onReadSuccess(final byte[] data)
                                                                                    {
                                                                                        // The first two bytes are rendered together as hex
                                                                                        // text, so 0x01 0x02 gives the hex form of 0102 as
                                                                                        // the hardware type.
                                                                                        HardwareType = HexUtil.formatHexString(new byte[]{data[0], data[1]});
                                                                                        // The third byte alone becomes the version, again as
                                                                                        // hex text rather than a decimal number: a byte of
                                                                                        // 0x10 gives the hex text for 10, not 16.
                                                                                        Version = HexUtil.formatHexString(new byte[]{data[2]});
                                                                                        //
                                                                                        if (_ConfigCallback != null)
                                                                                        {
                                                                                            // The device ID argument is null because this read
                                                                                            // chain fetches none; the last argument is the fixed
                                                                                            // value 2 on every path of this method.
                                                                                            _ConfigCallback.onDeviceInfo(true, DeviceName, null, HardwareType, Version, 2);
                                                                                        }
                                                                                    }

                                                                                    // A failure of the second read reports every value
                                                                                    // as null even though DeviceName already holds the
                                                                                    // decoded name.
                                                                                    @Override
                                                                                    public void onReadFailure(final BleException exception)
                                                                                    {
                                                                                        if (_ConfigCallback != null)
                                                                                        {
                                                                                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                                                                        }
                                                                                    }
                                                                                });
                                                  //
                                              }catch(Exception e)
                                              {
                                                  // Reports the same failure as a read error when
                                                  // decoding the name throws, so the caller still gets
                                                  // one onDeviceInfo call.
                                                  if (_ConfigCallback != null)
                                                  {
                                                      _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                                  }
                                              }
                                          }

                                          // A failed name read ends the chain here; the
                                          // hardware-type read is never issued.
                                          @Override
                                          public void onReadFailure(final BleException exception)
                                          {
                                              if (_ConfigCallback != null)
                                              {
                                                  _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                              }
                                          }
                                      });
    }

    /**
     * 设置设备编号
     *
     * @param DeviceID 设备编号
     */
    public void SetDeviceID(String DeviceID)
    {

    }

    /**
     * 设置解锁密码
     *
     * @param oldPassword 旧密码
     * @param newPassword 新密码
     */
    public void SetPassword(int oldPassword,String newPassword)
    {
        // Like the other device methods, this returns without a callback when Initialize has not
        // supplied a device.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPassword");
        //密码
        byte[] Password={(byte)Integer.parseInt(newPassword.substring(0,1)),
                         (byte)Integer.parseInt(newPassword.substring(1,2)),
                         (byte)Integer.parseInt(newPassword.substring(2,3)),
                         (byte)Integer.parseInt(newPassword.substring(3,4)),
                         (byte)Integer.parseInt(newPassword.substring(4,5)),
                         (byte)Integer.parseInt(newPassword.substring(5,6))};
        // The new password is encoded exactly as Unlock encodes its input, one raw value per
        // digit, and written to the same characteristic. No format check runs first, so a string
        // shorter than six characters throws StringIndexOutOfBoundsException and a non-digit
        // throws NumberFormatException, both to the caller before anything is sent.
        BleManager.getInstance().write(_BleDevice,
                                       Device_SERVICE,
                                       Config_Password,
                                       Password,
                                       DefaultDelay,
                                       new BleWriteCallback()
                                       {
                                           // As in Unlock, only completion of the write is
                                           // reported; whether the device accepted the new value
                                           // is not read back.
                                           @Override
                                           public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                           {
                                               if (_ConfigCallback != null)
                                               {
                                                   _ConfigCallback.onSetPassword(true);
                                               }
                                           }

                                           @Override
                                           public void onWriteFailure(final BleException exception)
                                           {
                                               if (_ConfigCallback != null)
                                               {
                                                   _ConfigCallback.onSetPassword(false);
                                               }
                                           }
                                       });
    }

    /**
     * 设置设备名称
     *
     * @param deviceName 设备名称
     */
    public void SetDeviceName(String deviceName)
    {
        // The deviceName parameter is not the DeviceName field, so this method does not
        // update the cached name.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetDeviceName");
        // Encoding the name and starting the write both sit inside this try, so a throw from
        // either is reported as failure rather than escaping to the caller.
        try
        {
            //获取字节数组
            byte[] NameBytes = deviceName.getBytes("UTF-8");
            //字节数组(长度字节+名称字节组)
            byte[] Input = BytesUtil.MergeTowBytes(new byte[]{(byte)NameBytes.length}, NameBytes);
            //判断字节长度
            if (Input.length > 8)
            {
                // The payload is one length byte plus the UTF-8 bytes, so at most seven name bytes
                // fit in eight: "ABCDEFG" gives 8 bytes and passes, "ABCDEFGH" gives 9 and is
                // refused. A non-ASCII character takes several bytes, so fewer such characters
                // fit. The refusal is posted to the main thread without any write.
                _MainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetDeviceName(false);
                        }
                    }
                });
                //
                return;
            }
            //写入设备名称
            BleManager.getInstance().write(_BleDevice,
                                           Device_SERVICE,
                                           "27763B40-999C-4D6A-9FC4-C7272BE10900",
                                           Input,
                                           DefaultDelay,
                                           new BleWriteCallback()
                                           {
                                               // The name is neither read back nor cached here;
                                               // GetDeviceInfo has to run again to refresh
                                               // DeviceName.
                                               @Override
                                               public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                               {
                                                   if (_ConfigCallback != null)
                                                   {
                                                       _ConfigCallback.onSetDeviceName(true);
                                                   }
                                               }

                                               @Override
                                               public void onWriteFailure(final BleException exception)
                                               {
                                                   if (_ConfigCallback != null)
                                                   {
                                                       _ConfigCallback.onSetDeviceName(false);
                                                   }
                                               }
                                           });

        }catch(Exception e)
        {
            // A null deviceName makes getBytes throw NullPointerException, which lands here with
            // any encoding failure and is posted to the main thread as failure, matching the
            // length refusal.
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_ConfigCallback != null)
                    {
                        _ConfigCallback.onSetDeviceName(false);
                    }
                }
            });
        }
    }

    /**
     * 设置日期时间
     *
     * @param Type       0:设置当前系统时间  1:手动设置时间
     * @param OnTime     OnTime=true,表示设置开机后的时间
     * @param Year       年份
     * @param TimeStamp  从1970年1月1日00:00:00至今的UTC毫秒数
     */
    public void SetDateTime(int Type,boolean OnTime,int Year,long TimeStamp)
    {
        // The payload is built from the current clock, or from TimeStamp when Type is 1. The offset from
        // DateUtil.GetSystemTimeZone() is treated as minutes (×60000 ms) and subtracted before the
        // instant is split into calendar fields. GetDateTime adds the same offset back, so the two
        // methods must stay symmetric.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetDateTime");
        //系统时间时间戳
        long Time = ((Type==1?TimeStamp:new Date().getTime())-(DateUtil.GetSystemTimeZone()*60000));
        //
        Calendar C = Calendar.getInstance();
        // Example: if GetSystemTimeZone returns 480, 480 × 60000 ms, eight hours, is subtracted,
        // and Calendar.getInstance splits the shifted instant in the default time zone. The bytes
        // are year, month, day, hour, minute, second; the year keeps the digits after its first,
        // so 2024 gives "024" and is sent as 24, and Calendar.MONTH counts from 0, hence the +1,
        // so March is sent as 3.
        C.setTime(new Date(Time));
        //系统时间字节数组(先高后低)
        byte[] Input = new byte[]{(byte)TypeConvertUtil.GetUint8(Integer.parseInt(String.valueOf(C.get(Calendar.YEAR)).substring(1))),
                (byte)TypeConvertUtil.GetUint8(C.get(Calendar.MONTH)+1),
                (byte)TypeConvertUtil.GetUint8(C.get(Calendar.DAY_OF_MONTH)),
                (byte)TypeConvertUtil.GetUint8(C.get(Calendar.HOUR_OF_DAY)),
                (byte)TypeConvertUtil.GetUint8(C.get(Calendar.MINUTE)),
                (byte)TypeConvertUtil.GetUint8(C.get(Calendar.SECOND))};
        //设置设备时间
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                Input,
                DefaultDelay,
                new BleWriteCallback()
                {
                    // Completion of the write is reported as success; the device clock is not read
                    // back to confirm it.
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetDateTime(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetDateTime(false);
                        }
                    }
                });
    }

    /**
     * 获取设备日期时间
     */
    public void GetDateTime()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDateTime");
        //获取日期时间
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B20-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    // The reply is read as six bytes in the order SetDateTime writes them: year
                    // within the century, month, day, hour, minute, second.
                    @Override
                    public void onReadSuccess(final byte[] data)
                    {
                        // Each byte is printed as a signed decimal into the text given to
                        // DateUtil.fromString, so 24, 3, 5, 9, 7, 0 gives "2024/3/5 9:7:0"; a
                        // reply shorter than six bytes or text that cannot be parsed throws into
                        // the catch below and is reported as failure.
                        try
                        {
                            //获取带有时区调节的设备时间
                            long Time = DateUtil.fromString("20" + data[0] + "/" + data[1] + "/" + data[2] + " " + data[3] + ":" + data[4] + ":" + data[5]).getTime() + DateUtil.GetSystemTimeZone() * 60000;
                            //
                            if (_ConfigCallback != null)
                            {
                                // Only the timestamp carries data; the other arguments are fixed
                                // at 0 and false on every path of this method.
                                _ConfigCallback.onGetDateTime(true, 0, false, 0, Time);
                            }
                            //
                        }catch(Exception e)
                        {
                            if (_ConfigCallback != null)
                            {
                                _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                            }
                        }
                    }

                    // A failed read reports a timestamp of 0 together with the failure flag.
                    @Override
                    public void onReadFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }
                    }
                });
    }

    /**
     * 设置广播设置
     *
     * @param broadcastInterval 广播间隔
     * @param transmitPower     发射功率
     * @param transmitRate      传输速率
     */
    public void SetBroadcastSetting(long broadcastInterval,int transmitPower,int transmitRate)
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetBroadcastSetting");
        //广播间隔
        byte[] Input = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval) ;
        //写入广播间隔
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                Input,
                DefaultDelay,
                new BleWriteCallback()
                {
                    // The power byte is written only after the interval write succeeds, so the
                    // caller receives a single onSetBroadcastSetting covering both writes;
                    // transmitRate is not sent at all.
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite)
                    {
                        // transmitPower here is the method parameter, not the TransmitPower field, so
                        // the field is not updated by a set. dBm values map to codes: +4→0, 0→1,
                        // -4→2, -8→3, -12→4, -16→5, -30→7. Any other value keeps the default code
                        // 1. Code 6 is never produced here and is not recognised by
                        // GetBroadcastSetting.
                        byte[] Input= new byte[]{ 0x01 };
                        //根据发射功率匹配代码
                        if(transmitPower==(byte)+4)
                        {
                            Input = new byte[]{ 0x00 };
                        }else if(transmitPower==(byte)0)
                        {
                            Input = new byte[]{ 0x01 };
                        }else if(transmitPower==(byte)-4)
                        {
                            Input = new byte[]{ 0x02 };
                        }else if(transmitPower==(byte)-8)
                        {
                            Input = new byte[]{ 0x03 };
                        }else if(transmitPower==(byte)-12)
                        {
                            Input = new byte[]{ 0x04 };
                        }else if(transmitPower==(byte)-16)
                        {
                            Input = new byte[]{ 0x05 };
                        }else if(transmitPower==(byte)-30)
                        {
                            Input = new byte[]{ 0x07 };
                        }
                        //写入发射功率
                        BleManager.getInstance().write(_BleDevice,
                                Device_SERVICE,
                                "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                Input,
                                DefaultDelay,
                                new BleWriteCallback()
                                {
                                    // True is reported only when both the interval and the power
                                    // writes have completed.
                                    @Override
                                    public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                    {
                                        if (_ConfigCallback != null)
                                        {
                                            _ConfigCallback.onSetBroadcastSetting(true);
                                        }
                                    }

                                    // A failure here comes after the interval write already
                                    // completed; that value is not undone on the device.
                                    @Override
                                    public void onWriteFailure(final BleException exception)
                                    {
                                        if (_ConfigCallback != null)
                                        {
                                            _ConfigCallback.onSetBroadcastSetting(false);
                                        }
                                    }
                                });
                    }

                    // A failed interval write stops the operation before the power byte is sent.
                    @Override
                    public void onWriteFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetBroadcastSetting(false);
                        }
                    }
                });
    }


    /**
     * 获取广播设置
     */
    public void GetBroadcastSetting()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetBroadcastSetting");
        //获取广播间隔
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B12-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    // Interval and power live in two characteristics read in sequence; the power
                    // read starts only after the interval has been decoded into BroadcastInterval.
                    @Override
                    public void onReadSuccess(final byte[] data)
                    {
                        // The interval is decoded with GetDeivceUint16 from the characteristic
                        // SetBroadcastSetting writes with GetDevice2Bytes; if starting the power
                        // read throws, BroadcastInterval already holds the value just decoded
                        // while failure is reported.
                        try
                        {
                            //广播间隔
                            BroadcastInterval = TypeConvertUtil.GetDeivceUint16(data);
                            //读取发射功率
                            BleManager.getInstance().read(_BleDevice,
                                    Device_SERVICE,
                                    "27763B14-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback()
                                    {
                                        @Override
                                        public void onReadSuccess(final byte[] data)
                                        {
                                            try
                                            {
                                                // Codes map back to dBm by the same table
                                                // SetBroadcastSetting uses in the other direction,
                                                // for example 0 gives +4, 3 gives -8 and 7 gives
                                                // -30.
                                                if(data[0]==0)
                                                {
                                                    TransmitPower=4;
                                                }else if(data[0]==1)
                                                {
                                                    TransmitPower=0;
                                                }else if(data[0]==2)
                                                {
                                                    TransmitPower=-4;
                                                }else if(data[0]==3)
                                                {
                                                    TransmitPower=-8;
                                                }else if(data[0]==4)
                                                {
                                                    TransmitPower=-12;
                                                }else if(data[0]==5)
                                                {
                                                    TransmitPower=-16;
                                                }else if(data[0]==7)
                                                {
                                                    TransmitPower=-30;
                                                }else{
                                                    // Code 6, codes above 7 and any negative byte all
                                                    // fall back to 0 dBm, the value code 1 gives, so
                                                    // these cases cannot be told apart from code 1 by
                                                    // the caller.
                                                    TransmitPower=0;
                                                }
                                                //
                                                if (_ConfigCallback != null)
                                                {
                                                    // Both values are reported from the cached fields;
                                                    // the transmit-rate argument is 0 on every path of
                                                    // this method.
                                                    _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, 0);
                                                }
                                            }catch(Exception e)
                                            {
                                                // An empty reply makes data[0] throw
                                                // ArrayIndexOutOfBoundsException, which is caught
                                                // and reported here as failure.
                                                if (_ConfigCallback != null)
                                                {
                                                    _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(final BleException exception)
                                        {
                                            if (_ConfigCallback != null)
                                            {
                                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                                            }
                                        }
                                    });
                            //
                        }catch(Exception e)
                        {
                            // Reached if decoding the interval or starting the power read throws;
                            // a single failure is reported either way.
                            if (_ConfigCallback != null)
                            {
                                _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                            }
                        }

                    }

                    @Override
                    public void onReadFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0);
                        }
                    }
                });
    }

    /**
     * 设置运行模式与数采参数
     *
     * @param interval       记录间隔s
     */
    public void SetLogSetting(long interval,long delayTime,boolean repeatStart,boolean fullCoverage,int temperatureUnit,boolean stopButton,int startMode,long startTime,int logCycle,long buzzerTime)
    {
        // Only interval is encoded. It is narrowed to int before being converted to bytes.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetLogSetting");
        //拼接字节
        byte[] LogInt = TypeConvertUtil.GetDevice2Bytes((int)interval);
        // The same two bytes are sent twice, so a 60-second interval produces a four-byte payload
        // holding GetDevice2Bytes(60) two times over.
        byte[] RecordInt = TypeConvertUtil.GetDevice2Bytes((int)interval);
        byte[] Input = BytesUtil.MergeTowBytes(LogInt,RecordInt);
        //写入记录间隔
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                Input,
                DefaultDelay,
                new BleWriteCallback()
                {
                    // Success means the write completed; nothing is read back to confirm the
                    // stored interval.
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetLogSetting(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetLogSetting(false);
                        }
                    }
                });

    }

    /**
     * 获取运行模式与数采参数
     */
    public void GetLogSetting()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetLogSetting");
        //获取记录间隔
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    // Only the first two bytes are used, first byte high: 0x00 0x3C becomes the
                    // hex text for 003C, which parses with radix 16 to 60. The second copy written
                    // by SetLogSetting is not read.
                    @Override
                    public void onReadSuccess(final byte[] data)
                    {
                        //记录间隔
                        long LogInterval= Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 0,2)),16);
                        //
                        if (_ConfigCallback != null)
                        {
                            // Every value other than the interval is reported as 0 or false.
                            _ConfigCallback.onGetLogSetting(true, LogInterval,0,false,false,0,false,0,0,0,0);
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onGetLogSetting(false, 0,0,false,false,0,false,0,0,0,0);
                        }
                    }
                });
    }

    /**
     * 设置附加信息
     *
     * @param language       语言
     * @param showData       显示数据
     * @param description    描述
     */
    public void SetPDFSetting(String language,boolean showData,String description)
    {
        // When description is null, nothing is written and onSetPDFSetting(false) is reported. The
        // device holds five blocks of 20, 20, 20, 20 and 16 bytes, 96 in total. Blocks 0 and 1
        // are always sent as zeros. Blocks 2-4 carry the description.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPDFSetting");
        //初始化写入内容
        OtherBytes = new ArrayList<byte[]>();
        //
        OtherBytes.add(new byte[20]);
        // A fresh list of zero-filled blocks is built on each call, so bytes from an earlier call
        // do not leak in. The list lives in the shared OtherBytes field and each write callback
        // below fetches its block from it when it runs, so a GetPDFSetting call started before
        // this chain finishes replaces the blocks still to be sent.
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        //描述
        if (description != null)
        {
            // This try catches an encoding failure and any exception from starting the first
            // write; such failures are reported directly, without the main-thread post
            // SetDeviceName uses.
            try
            {
                byte[] InfoBytes = description.getBytes("UTF-8");
                // 56 is the room in blocks 2 to 4 (20 + 20 + 16); a longer description is refused
                // before anything is written, with onSetPDFSetting(false) called directly on the
                // caller's thread.
                if (InfoBytes == null || InfoBytes.length > 56) {
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onSetPDFSetting(false);
                    }
                    return;
                }
                //
                if (InfoBytes.length > 0)
                {
                    // Each block gets its slice of the description and PadRight extends it to the
                    // block size. Example: a 30-byte description fills block 2 with bytes 0 to 19,
                    // block 3 with bytes 20 to 29 plus padding, and leaves block 4 zero. An empty
                    // description skips all three branches, so every block is written as zeros.
                    OtherBytes.set(2, BytesUtil.PadRight(BytesUtil.CloneRange(InfoBytes, 0, InfoBytes.length >= 20 ? 20 : InfoBytes.length), 20));
                }
                if (InfoBytes.length > 20)
                {
                    // From 40 bytes up the slice is capped at 20; below that it takes whatever
                    // remains after byte 20.
                    OtherBytes.set(3, BytesUtil.PadRight(BytesUtil.CloneRange(InfoBytes, 20, InfoBytes.length >= 40 ? 20 : InfoBytes.length-20), 20));
                }
                if (InfoBytes.length > 40)
                {
                    // For exactly 56 bytes the last slice is the 16 bytes at offset 40, filling
                    // block 4 with no padding.
                    OtherBytes.set(4, BytesUtil.PadRight(BytesUtil.CloneRange(InfoBytes, 40, InfoBytes.length >= 56 ? 16 : InfoBytes.length-40), 16));
                }
                //写入附加信息0
                BleManager.getInstance().write(_BleDevice,
                        Device_SERVICE,
                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                        OtherBytes.get(0),
                        DefaultDelay,
                        new BleWriteCallback()
                        {
                            // Each write starts the next one from its success callback, in the
                            // order 0 to 4, so the device receives the blocks strictly one after
                            // another and the first failure ends the chain with a single false.
                            @Override
                            public void onWriteSuccess(int current, int total, final byte[] justWrite)
                            {
                                //写入附加信息1
                                BleManager.getInstance().write(_BleDevice,
                                        Device_SERVICE,
                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                        OtherBytes.get(1),
                                        DefaultDelay,
                                        new BleWriteCallback()
                                        {
                                            @Override
                                            public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                            {
                                                //写入附加信息2
                                                BleManager.getInstance().write(_BleDevice,
                                                        Device_SERVICE,
                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                        OtherBytes.get(2),
                                                        DefaultDelay,
                                                        new BleWriteCallback()
                                                        {
                                                            // Block 2 goes out only after blocks 0 and 1 have
                                                            // both been written; it holds the first 20
                                                            // description bytes.
                                                            @Override
                                                            public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                                            {
                                                                //写入附加信息3
                                                                BleManager.getInstance().write(_BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                        OtherBytes.get(3),
                                                                        DefaultDelay,
                                                                        new BleWriteCallback()
                                                                        {
                                                                            // Block 3 is done; the last write sends block 4,
                                                                            // which is the shorter 16-byte block.
                                                                            @Override
                                                                            public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                                                            {
                                                                                //写入附加信息4
                                                                                BleManager.getInstance().write(_BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                        OtherBytes.get(4),
                                                                                        DefaultDelay,
                                                                                        new BleWriteCallback()
                                                                                        {
                                                                                            // True is reported only after all five writes have
                                                                                            // completed.
                                                                                            @Override
                                                                                            public void onWriteSuccess(int current, int total, final byte[] justWrite)
                                                                                            {
                                                                                                if (_ConfigCallback != null)
                                                                                                {
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onWriteFailure(final BleException exception)
                                                                                            {
                                                                                                if (_ConfigCallback != null)
                                                                                                {
                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                            }

                                                                            @Override
                                                                            public void onWriteFailure(final BleException exception)
                                                                            {
                                                                                if (_ConfigCallback != null)
                                                                                {
                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                }
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onWriteFailure(final BleException exception)
                                                            {
                                                                if (_ConfigCallback != null)
                                                                {
                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                }
                                                            }
                                                        });
                                            }

                                            @Override
                                            public void onWriteFailure(final BleException exception)
                                            {
                                                if (_ConfigCallback != null)
                                                {
                                                    _ConfigCallback.onSetPDFSetting(false);
                                                }
                                            }
                                        });
                            }

                            // If the first write fails, blocks 1 to 4 are never sent.
                            @Override
                            public void onWriteFailure(final BleException exception)
                            {
                                if (_ConfigCallback != null)
                                {
                                    _ConfigCallback.onSetPDFSetting(false);
                                }
                            }
                        });
            }catch(Exception e)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetPDFSetting(false);
                }
            }
        }
        else
        {
            if (_ConfigCallback != null)
            {
                _ConfigCallback.onSetPDFSetting(false);
            }
        }
    }

    /**
     * 获取附加信息
     */
    public void GetPDFSetting()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetPDFSetting");
        //初始化读取内容
        OtherBytes = new ArrayList<byte[]>();
        //
        OtherBytes.add(new byte[20]);
        // The blocks are preset to zeros so that a reply shorter than its block size leaves a zero
        // block in place rather than a missing one, and the merge at the end still has five blocks
        // to work with.
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        //
        Description=null;
        //获取附加信息0
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B27-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    @Override
                    public void onReadSuccess(final byte[] Result)
                    {
                        // Each reply is logged as hex before it is used; a null reply logs an
                        // empty string instead of throwing.
                        Log.i(TAG,"GetPDFSetting => OtherBytes0"+":"+(Result!=null?HexUtil.formatHexString(Result):""));
                        //附加信息0
                        if (Result != null && Result.length >= 20)
                        {
                            // Only the first 20 bytes are kept: a longer reply is cut and a
                            // shorter or null one is ignored, leaving the zero block.
                            OtherBytes.set(0, BytesUtil.CloneRange(Result, 0, 20));
                        }
                        //获取附加信息1
                        BleManager.getInstance().read(_BleDevice,
                                Device_SERVICE,
                                "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                DefaultDelay,
                                new BleReadCallback()
                                {
                                    // Each read is issued from the previous read's success
                                    // callback, so the five reads run one at a time in order and
                                    // the first failure ends the chain.
                                    @Override
                                    public void onReadSuccess(final byte[] Result)
                                    {
                                        Log.i(TAG,"GetPDFSetting => OtherBytes1"+":"+(Result!=null?HexUtil.formatHexString(Result):""));
                                        //附加信息1
                                        if (Result != null && Result.length >= 20)
                                        {
                                            OtherBytes.set(1, BytesUtil.CloneRange(Result, 0, 20));
                                        }
                                        //获取附加信息2
                                        BleManager.getInstance().read(_BleDevice,
                                                Device_SERVICE,
                                                "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                DefaultDelay,
                                                new BleReadCallback()
                                                {
                                                    @Override
                                                    public void onReadSuccess(final byte[] Result)
                                                    {
                                                        Log.i(TAG,"GetPDFSetting => OtherBytes2"+":"+(Result!=null?HexUtil.formatHexString(Result):""));
                                                        //附加信息2
                                                        if (Result != null && Result.length >= 20)
                                                        {
                                                            // Block 2 is the first of the three blocks that
                                                            // together make up the description.
                                                            OtherBytes.set(2, BytesUtil.CloneRange(Result, 0,20));
                                                        }
                                                        //获取附加信息3
                                                        BleManager.getInstance().read(_BleDevice,
                                                                Device_SERVICE,
                                                                "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                DefaultDelay,
                                                                new BleReadCallback()
                                                                {
                                                                    @Override
                                                                    public void onReadSuccess(final byte[] Result)
                                                                    {
                                                                        Log.i(TAG,"GetPDFSetting => OtherBytes3"+":"+(Result!=null?HexUtil.formatHexString(Result):""));
                                                                        //附加信息3
                                                                        if (Result != null && Result.length >= 20)
                                                                        {
                                                                            OtherBytes.set(3, BytesUtil.CloneRange(Result, 0, 20));
                                                                        }
                                                                        //获取附加信息4
                                                                        BleManager.getInstance().read(_BleDevice,
                                                                                Device_SERVICE,
                                                                                "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                DefaultDelay,
                                                                                new BleReadCallback()
                                                                                {
                                                                                    @Override
                                                                                    public void onReadSuccess(final byte[] Result)
                                                                                    {
                                                                                        // Last read of the chain; everything below works on
                                                                                        // the five blocks gathered so far.
                                                                                        Log.i(TAG,"GetPDFSetting => OtherBytes4"+":"+(Result!=null?HexUtil.formatHexString(Result):""));
                                                                                        //附加信息4
                                                                                        if (Result != null && Result.length >= 16)
                                                                                        {
                                                                                            // Block 4 is 16 bytes long, so both the length check
                                                                                            // and the slice use 16 instead of 20.
                                                                                            OtherBytes.set(4, BytesUtil.CloneRange(Result,0, 16));
                                                                                        }
                                                                                        //
                                                                                        try
                                                                                        {
                                                                                            //删除空字节(结尾)
                                                                                            BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                            //描述字节组(拼接起来)
                                                                                            byte[] OtherSetting = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                            //<描述>
                                                                                            if (OtherSetting != null)
                                                                                            {
                                                                                                // Blocks 2 to 4 are joined and decoded as UTF-8;
                                                                                                // trim removes leading and trailing characters up to
                                                                                                // U+0020, which includes the U+0000 that zero bytes
                                                                                                // decode to, so the padding does not end up in the
                                                                                                // description.
                                                                                                Description = new String(OtherSetting, "UTF-8").trim();
                                                                                            }
                                                                                            //
                                                                                            if (_ConfigCallback != null)
                                                                                            {
                                                                                                // Only the description is reported; the language and
                                                                                                // showData arguments are fixed at null and false,
                                                                                                // and the contents of blocks 0 and 1 are not passed
                                                                                                // on.
                                                                                                _ConfigCallback.onGetPDFSetting(true, null,false, Description);
                                                                                            }
                                                                                        }catch(Exception e)
                                                                                        {
                                                                                            // A decoding failure is reported with a null
                                                                                            // description.
                                                                                            if (_ConfigCallback != null)
                                                                                            {
                                                                                                _ConfigCallback.onGetPDFSetting(false, null,false, null);
                                                                                            }
                                                                                        }
                                                                                    }

                                                                                    @Override
                                                                                    public void onReadFailure(final BleException exception)
                                                                                    {
                                                                                        if (_ConfigCallback != null)
                                                                                        {
                                                                                            _ConfigCallback.onGetPDFSetting(false, null,false, null);
                                                                                        }
                                                                                    }
                                                                                });
                                                                        //
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(final BleException exception)
                                                                    {
                                                                        if (_ConfigCallback != null)
                                                                        {
                                                                            _ConfigCallback.onGetPDFSetting(false, null,false, null);
                                                                        }
                                                                    }
                                                                });
                                                        //
                                                    }

                                                    @Override
                                                    public void onReadFailure(final BleException exception)
                                                    {
                                                        if (_ConfigCallback != null)
                                                        {
                                                            _ConfigCallback.onGetPDFSetting(false, null,false, null);
                                                        }
                                                    }
                                                });
                                        //
                                    }

                                    @Override
                                    public void onReadFailure(final BleException exception)
                                    {
                                        if (_ConfigCallback != null)
                                        {
                                            _ConfigCallback.onGetPDFSetting(false, null,false, null);
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onReadFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            // If the first read fails, none of the other four reads is issued.
                            _ConfigCallback.onGetPDFSetting(false, null,false, null);
                        }
                    }
                });
    }

    /**
     * 设置保存状态
     *
     * @param isImmediatelyStart 保存后立即启动
     */
    public void SetSaveChanged(Boolean isImmediatelyStart)
    {
        // No device traffic happens here and _BleDevice is not checked: onSetSaveChanged(true) is
        // posted to the main thread on every call, whatever isImmediatelyStart holds.
        _MainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetSaveChanged(true);
                }
            }
        });
    }

    /**
     * 设置温度报警信息列表
     *
     * @param tempAlarmList 温度报警信息列表
     * @param rhAlarmList   湿度报警信息列表
     * @param tempAlarmList1 外部温度报警信息列表
     */
    public void SetAlarm(List<AlarmSetting> tempAlarmList,List<AlarmSetting> rhAlarmList,List<AlarmSetting> tempAlarmList1)
    {
        // Only the first entry of tempAlarmList is used. Both its limits must be enabled, with L ≥
        // -40 and H ≤ 125, or false is reported synchronously. Both limits are sent as one signed
        // byte each. The double is truncated toward zero, so 25.7 is sent as 25 and -40 as 0xD8.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetAlarm");
        //检查报警阈值是否合法
        if (tempAlarmList== null || tempAlarmList.size()==0 || tempAlarmList.get(0).L_Enable==false || tempAlarmList.get(0).H_Enable==false || tempAlarmList.get(0).L<-40 || tempAlarmList.get(0).H>125)
        {
            // A refused alarm list is reported directly on the calling thread, not posted through
            // _MainHandler, and nothing is written to the device.
            if (_ConfigCallback != null)
            {
                _ConfigCallback.onSetAlarm(false);
            }
            return;
        }
        //
        byte[] Data= new byte[]{(byte) tempAlarmList.get(0).L,(byte) tempAlarmList.get(0).H};
        //写入报警阈值
        BleManager.getInstance().write(_BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                Data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    // Success means the two-byte write completed; GetAlarm reads the same
                    // characteristic to see the stored limits.
                    @Override
                    public void onWriteSuccess(int current, int total, final byte[] justWrite)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetAlarm(true);
                        }
                    }

                    @Override
                    public void onWriteFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetAlarm(false);
                        }
                    }
                });


    }

    /**
     * 获取温度报警信息列表
     */
    public void GetAlarm()
    {
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetAlarm");
        //清空
        TempAlarmList=null;
        //
        BleManager.getInstance().read(_BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    // The list was set to null when the call started, so each successful read
                    // builds a fresh list holding a single entry, and a read failure passes that
                    // still-null list to the callback.
                    @Override
                    public void onReadSuccess(final byte[] data)
                    {
                        try
                        {
                            // The two signed bytes become doubles directly, so 0xD8 reads back as
                            // -40.0 and 0x7D as 125.0; only whole degrees come back from the
                            // device.
                            double L=data[0];
                            double H= data[1];
                            if(TempAlarmList==null)
                            {
                                TempAlarmList=new ArrayList<AlarmSetting>();
                            }
                            //
                            AlarmSetting Item = new AlarmSetting(true,L,true,H,0,0,0,0);
                            TempAlarmList.add(Item);
                            //
                            if (_ConfigCallback != null)
                            {
                                // The second and third lists are passed as null; only the
                                // temperature list is produced by this read.
                                _ConfigCallback.onGetAlarm(true, TempAlarmList,null, null);
                            }
                        }catch(Exception e)
                        {
                            if (_ConfigCallback != null)
                            {
                                // A reply shorter than two bytes throws on data[0] or data[1]
                                // before the list is created, so failure is reported here with the
                                // list still null.
                                _ConfigCallback.onGetAlarm(false, TempAlarmList,null, null);
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(final BleException exception)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onGetAlarm(false, TempAlarmList,null, null);
                        }
                    }
                });
    }

    /**
     * 开始DFU
     */
    public void StartDfu()
    {
    }
    //endregion
    //endregion
}
