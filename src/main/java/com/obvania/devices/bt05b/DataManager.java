/*
 * Drives one Bluetooth LE temperature logger through a single GATT service. Most public methods
 * issue one read, write or notification request through BleManager and report the outcome through
 * the IDataCallback given to Initialize; until a device is stored, the methods that check it
 * return without doing anything. RequestDataInfo chains seven reads, each started from the
 * previous one's success, and assembles a 13-field string array. A download runs in stages:
 * Receive(true) subscribes to notifications, AddQueue turns each packet into 7-byte timestamped
 * entries in Buffer, a watcher thread waits for the stream to go quiet, and OnReceived decodes the
 * entries into Data with LoggingDataAnalysis. Callbacks posted through the main-thread handler
 * reach the listener on the UI thread; the others run on whatever thread BleManager calls them on.
 */
package com.obvania.devices.bt05b;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * Inherits _BleDevice, _DataCallback and DefaultDelay from DataManagerBase, since none of them is
 * declared in this class, and fills in that base's device operations for this logger.
 */
public class DataManager extends DataManagerBase
{
    public final String TAG = "DataManager";

    /**
     * Every read, write and notification here goes to this one service. The characteristic UUIDs
     * are either the constants below or literals written inline. The literal ending in 3B22 holds
     * the record state and is shared by GetLogStatus, SetStart, SetStop and RequestDataInfo.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900"; //设备服务
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900"; //用户密码
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900"; //同步模式
    /**
     * Receive subscribes to and unsubscribes from this characteristic; its notifications are the
     * packets that AddQueue decodes.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900"; //通知(Notify)

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread. It carries
     * validation failures, progress updates, the end of a download, onData and the onReceive reply
     * when closing.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the device and listener that every other method uses. Both must be non-null,
     * otherwise IllegalArgumentException is thrown. The device argument is cast to BleDevice, so
     * any other type fails with ClassCastException. Calling it again swaps the device and
     * listener; no other state is reset here.
     */
    @Override
    public void Initialize(Object bluetooth, IDataCallback callback)
    {
        if (bluetooth == null)
        {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }

        if (callback == null)
        {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        this._BleDevice = (BleDevice) bluetooth;
        this._DataCallback = callback;
    }

    //region 解锁
    @Override
    public void Unlock(String password)
    {
        // Sends the six-digit password as six bytes, one digit per byte: "123456" becomes
        // {1,2,3,4,5,6}. The result arrives through onUnlock, whose first argument is true on
        // every path; the second is true only when the write succeeds.
        if(_BleDevice == null) return;
        Log.i(TAG, "Unlock");

        // A password that is not exactly six ASCII digits is rejected before any write. The
        // failure is posted to the main thread, so the listener still hears back once.
        if(Pattern.matches("[0-9]{6}", password) == false)
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_DataCallback != null) _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }
        // Each substring is one digit, so every byte lies in 0..9, and parseInt cannot fail
        // because the pattern check has already passed.
        byte[] data = new byte[]{(byte)Integer.parseInt(password.substring(0, 1)),
                (byte)Integer.parseInt(password.substring(1, 2)),
                (byte)Integer.parseInt(password.substring(2, 3)),
                (byte)Integer.parseInt(password.substring(3, 4)),
                (byte)Integer.parseInt(password.substring(4, 5)),
                (byte)Integer.parseInt(password.substring(5, 6))
        };

        // Writes the digits to the password characteristic. The listener hears success or failure
        // straight from BleManager's callback, not through the main-thread handler.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if(_DataCallback != null) _DataCallback.onUnlock(true, true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onUnlock(true, false);
                    }
                });
    }
    //endregion

    //region 蓝牙通知(Notify)
    @Override
    public void Notify()
    {
    }

    /**
     * Writes a new password to the same characteristic Unlock uses, with the same digit-per-byte
     * encoding. The outcome reaches the listener as onPassword(true) or onPassword(false).
     */
    @Override
    public void SetPassword(int changeMode, String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");

        // Exactly six digits are required, encoded as in Unlock. Anything else reports
        // onPassword(false) on the main thread and writes nothing.
        if(password == null || Pattern.matches("[0-9]{6}", password) == false)
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_DataCallback != null) _DataCallback.onPassword(false);
                }
            });
            return;
        }
        byte[] data = new byte[]{(byte)Integer.parseInt(password.substring(0, 1)),
                (byte)Integer.parseInt(password.substring(1, 2)),
                (byte)Integer.parseInt(password.substring(2, 3)),
                (byte)Integer.parseInt(password.substring(3, 4)),
                (byte)Integer.parseInt(password.substring(4, 5)),
                (byte)Integer.parseInt(password.substring(5, 6))
        };

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_Password,
                data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if(_DataCallback != null) _DataCallback.onPassword(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onPassword(false);
                    }
                });
    }
    //endregion

    //region 获取记录仪状态
    @Override
    public void GetLogStatus()
    {
        // Reads the record-state characteristic that SetStart and SetStop write. Only a first byte
        // of 1 counts as Recording; any other value, including 0, becomes Stop_App. The decoded
        // state is kept in RecordStatus, which RequestDataInfo also overwrites and reports.
        if(_BleDevice == null) return;

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback()
                {
                    @Override
                    public void onReadSuccess(byte[] data)
                    {
                        if(data[0] == (byte)1)
                            RecordStatus = DeviceRecordType.Recording;
                        else
                            RecordStatus = DeviceRecordType.Stop_App;

                        if(_DataCallback != null) _DataCallback.onGetLogStatus(true, RecordStatus);
                    }

                    @Override
                    public void onReadFailure(BleException exception)
                    {
                        // A failed read reports Unknown to the listener but leaves RecordStatus as
                        // it was.
                        if(_DataCallback != null) _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                    }
                });
    }
    //endregion

    //region 开始
    @Override
    public void SetStart() {
        // Writes the single byte 1 to the record-state characteristic, which is the value
        // GetLogStatus decodes as Recording; the reply comes through onStart.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");

        byte[] data = {(byte)1};

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if(_DataCallback != null) _DataCallback.onStart(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onStart(false);
                    }
                });
    }
    //endregion

    //region 停止
    @Override
    public void SetStop() {
        // Writes the single byte 0 to the same characteristic, which GetLogStatus decodes as
        // Stop_App; the reply comes through onStop.
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");

        byte[] data = {(byte)0};

        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                "27763B22-999C-4D6A-9FC4-C7272BE10900",
                data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if(_DataCallback != null) _DataCallback.onStop(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if (_DataCallback != null) _DataCallback.onStop(false);
                    }
                });
    }
    //endregion

    //region 飞行模式
    @Override
    public void SetFligthMode() {

    }
    //endregion

    //region 配置
    @Override
    public void SetConfig(long beginTime, long delayTime)
    {
        // Builds a 9-byte sync-mode frame. Bytes 0-3 carry beginTime and bytes 4-7 carry
        // delayTime, each converted from milliseconds to whole seconds and written high byte
        // first. Byte 8 is always 1. A time under 1000 ms leaves its four bytes zero.
        if(_BleDevice == null) return;

        byte[] data = new byte[9];
        data[0] = 0x00; //开始时间 s
        data[1] = 0x00;
        data[2] = 0x00;
        data[3] = 0x00;
        // Example: beginTime 1,000,000 ms is 1000 s, hex 3e8, padded to eight hex digits as
        // 000003e8, which gives the bytes 00 00 03 E8.
        if(beginTime / 1000 > 0)
        {
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(beginTime / 1000), 8));
            data[0] = temp[0];
            data[1] = temp[1];
            data[2] = temp[2];
            data[3] = temp[3];
        }
        data[4] = 0x00;
        data[5] = 0x00;
        data[6] = 0x00;
        data[7] = 0x00;
        if(delayTime / 1000 > 0)
        {
            byte[] temp2 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(delayTime / 1000), 8));
            data[4] = temp2[0];
            data[5] = temp2[1];
            data[6] = temp2[2];
            data[7] = temp2[3];
        }
        data[8] = 0x01;

        // onSetConfig reports only whether BleManager's write succeeded.
        BleManager.getInstance().write(
                _BleDevice,
                Device_SERVICE,
                Config_SyncMode,
                data,
                DefaultDelay,
                new BleWriteCallback()
                {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite)
                    {
                        if (_DataCallback != null) _DataCallback.onSetConfig(true);
                    }

                    @Override
                    public void onWriteFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onSetConfig(false);
                    }
                });
    }
    //endregion

    //region 同步数据信息
    @Override
    public void RequestDataInfo()
    {
        // Collects logger information through seven reads run strictly in sequence, each started
        // inside the previous read's success handler: sample interval, record count, four 20-byte
        // and one 16-byte text block, then record state. Any read failure or caught exception ends
        // the chain with onRequestDataInfo(false, null). Only the last read's success produces the
        // filled array.
        if(_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");

        // Refilled with zeroed blocks of 20, 20, 20, 20 and 16 bytes before the chain starts. A
        // block whose read returns null or too few bytes therefore stays zero instead of keeping
        // bytes from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B16-999C-4D6A-9FC4-C7272BE10900",//记录间隔
                DefaultDelay,
                new BleReadCallback()
                {
                    @Override
                    public void onReadSuccess(byte[] data)
                    {
                        try
                        {
                            // The interval is the first two bytes, high byte first: {0x00, 0x3C}
                            // gives hex 003c, which is 60. An array shorter than two bytes throws,
                            // and the catch below reports that as a failure.
                            TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[] {data[0], data[1]}), 16);

                            Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                            BleManager.getInstance().read(
                                    _BleDevice,
                                    Device_SERVICE,
                                    "27763B18-999C-4D6A-9FC4-C7272BE10900",
                                    DefaultDelay,
                                    new BleReadCallback()
                                    {
                                        @Override
                                        public void onReadSuccess(byte[] data)
                                        {
                                            try
                                            {
                                                // The count is stored low byte first, so the two
                                                // bytes are swapped before parsing: data {0x2C,
                                                // 0x01} becomes {0x01, 0x2C}, hex 012c, which is
                                                // 300.
                                                byte[] temp = new byte[] {data[1], data[0]};
                                                DataCount = Integer.parseInt(HexUtil.formatHexString(temp), 16);

                                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                                BleManager.getInstance().read(
                                                        _BleDevice,
                                                        Device_SERVICE,
                                                        "27763B27-999C-4D6A-9FC4-C7272BE10900",
                                                        DefaultDelay,
                                                        new BleReadCallback()
                                                        {
                                                            @Override
                                                            public void onReadSuccess(byte[] data)
                                                            {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                // A block shorter than 20 bytes is ignored rather
                                                                // than partly copied, and the preset zero block
                                                                // stays in place.
                                                                if(data != null && data.length >= 20)
                                                                {
                                                                    OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                                                                }

                                                                BleManager.getInstance().read(
                                                                        _BleDevice,
                                                                        Device_SERVICE,
                                                                        "27763B28-999C-4D6A-9FC4-C7272BE10900",
                                                                        DefaultDelay,
                                                                        new BleReadCallback()
                                                                        {
                                                                            @Override
                                                                            public void onReadSuccess(byte[] data)
                                                                            {
                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                if(data != null && data.length >= 20)
                                                                                {
                                                                                    OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                                                                }

                                                                                BleManager.getInstance().read(
                                                                                        _BleDevice,
                                                                                        Device_SERVICE,
                                                                                        "27763B29-999C-4D6A-9FC4-C7272BE10900",
                                                                                        DefaultDelay,
                                                                                        new BleReadCallback()
                                                                                        {
                                                                                            @Override
                                                                                            public void onReadSuccess(byte[] data)
                                                                                            {
                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                if(data != null && data.length >= 20)
                                                                                                {
                                                                                                    OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                                                                }

                                                                                                BleManager.getInstance().read(
                                                                                                        _BleDevice,
                                                                                                        Device_SERVICE,
                                                                                                        "27763B2A-999C-4D6A-9FC4-C7272BE10900",
                                                                                                        DefaultDelay,
                                                                                                        new BleReadCallback()
                                                                                                        {
                                                                                                            @Override
                                                                                                            public void onReadSuccess(byte[] data)
                                                                                                            {
                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                                if(data != null && data.length >= 20)
                                                                                                                {
                                                                                                                    OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                                                                }

                                                                                                                BleManager.getInstance().read(
                                                                                                                        _BleDevice,
                                                                                                                        Device_SERVICE,
                                                                                                                        "27763B2B-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                        DefaultDelay,
                                                                                                                        new BleReadCallback()
                                                                                                                        {
                                                                                                                            @Override
                                                                                                                            public void onReadSuccess(byte[] data)
                                                                                                                            {
                                                                                                                                Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data != null ? HexUtil.formatHexString(data) : ""));

                                                                                                                                // The last block is 16 bytes, which gives the
                                                                                                                                // description 56 bytes in all across blocks 2 to 4.
                                                                                                                                if(data != null && data.length >= 16)
                                                                                                                                {
                                                                                                                                    OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));
                                                                                                                                }

                                                                                                                                try
                                                                                                                                {
                                                                                                                                    // Blocks 0 and 1 form a 40-byte note, which TrimEnd
                                                                                                                                    // shortens before UTF-8 decoding; trim() then drops
                                                                                                                                    // surrounding whitespace. Blocks 2, 3 and 4 form the
                                                                                                                                    // description and are decoded without TrimEnd.
                                                                                                                                    byte[] note = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                                                                                    if (note != null) Note = new String(note, "UTF-8").trim();

                                                                                                                                    byte[] name = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                                                                                    if (name != null) Description = new String(name, "UTF-8").trim();

                                                                                                                                    // Reads the record state last and decodes it as
                                                                                                                                    // GetLogStatus does. Only this read's success sends
                                                                                                                                    // the assembled array.
                                                                                                                                    BleManager.getInstance().read(
                                                                                                                                            _BleDevice,
                                                                                                                                            Device_SERVICE,
                                                                                                                                            "27763B22-999C-4D6A-9FC4-C7272BE10900",
                                                                                                                                            DefaultDelay,
                                                                                                                                            new BleReadCallback()
                                                                                                                                            {
                                                                                                                                                @Override
                                                                                                                                                public void onReadSuccess(byte[] data)
                                                                                                                                                {
                                                                                                                                                    if (data[0] == (byte) 1)
                                                                                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                                                                                    else
                                                                                                                                                        RecordStatus = DeviceRecordType.Stop_App;

                                                                                                                                                    //返回数据信息[0:记录数 1:开始时间 2:采样间隔 3:记录状态 4:延迟 5:重复 6:温度类型 7:停止按钮 8:开始模式 9:启动时间 10:描述 11:备注 12:保留]
                                                                                                                                                    String[] info = new String[13];
                                                                                                                                                    // Only the count, interval, status, description and
                                                                                                                                                    // note come from this chain. Begin time, delay,
                                                                                                                                                    // repeat, unit, stop button, start mode and start
                                                                                                                                                    // time report whatever the fields currently hold.
                                                                                                                                                    // info[3] is the enum's ordinal, not its name.
                                                                                                                                                    info[0] = DataCount + "";
                                                                                                                                                    info[1] = BeginTime + "";
                                                                                                                                                    info[2] = TimeSpan + "";
                                                                                                                                                    info[3] = RecordStatus.ordinal() + "";
                                                                                                                                                    info[4] = DelayTime + "";
                                                                                                                                                    info[5] = (RepeatStart == true ? 1 : 0) + "";
                                                                                                                                                    info[6] = TemperatureUnit.toString() + "";
                                                                                                                                                    info[7] = (StopButton == true ? 1 : 0) + "";
                                                                                                                                                    info[8] = StartMode + "";
                                                                                                                                                    info[9] = StartTime + "";
                                                                                                                                                    info[10] = (Description != null ? Description : "");
                                                                                                                                                    info[11] = (Note != null ? Note : "");
                                                                                                                                                    info[12] = "";

                                                                                                                                                    if (_DataCallback != null) _DataCallback.onRequestDataInfo(true, info);
                                                                                                                                                }

                                                                                                                                                @Override
                                                                                                                                                public void onReadFailure(BleException exception)
                                                                                                                                                {
                                                                                                                                                    if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                                }
                                                                                                                                            });
                                                                                                                                }
                                                                                                                                catch (Exception ex)
                                                                                                                                {
                                                                                                                                    if (_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                                                                                }
                                                                                                                            }

                                                                                                                            @Override
                                                                                                                            public void onReadFailure(BleException exception)
                                                                                                                            {
                                                                                                                                if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                                                                            }
                                                                                                                        });
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void onReadFailure(BleException exception)
                                                                                                            {
                                                                                                                if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                                                            }
                                                                                                        });
                                                                                            }

                                                                                            @Override
                                                                                            public void onReadFailure(BleException exception)
                                                                                            {
                                                                                                if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                                            }
                                                                                        });
                                                                            }

                                                                            @Override
                                                                            public void onReadFailure(BleException exception)
                                                                            {
                                                                                if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                                            }
                                                                        });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception)
                                                            {
                                                                if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                                            }
                                                        });
                                            }
                                            catch (Exception ex)
                                            {
                                                if (_DataCallback != null) _DataCallback.onRequestDataInfo(false,null);
                                            }
                                        }

                                        @Override
                                        public void onReadFailure(BleException exception)
                                        {
                                            if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                                        }
                                    });

                        }
                        catch(Exception ex)
                        {
                            if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onRequestDataInfo(false, null);
                    }
                });
    }
    //endregion

    //region 获取报警功能
    @Override
    public void GetAlarm()
    {
        // Reads one pair of temperature limits and reports them as a single AlarmSetting in a
        // fresh list. The last two onGetAlarm arguments are always null here.
        if(_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        // Cleared before the read, so a failed read reports null instead of a list left from a
        // previous call.
        TempAlarmList = null;
        //读取温度报警阈值
        BleManager.getInstance().read(
                _BleDevice,
                Device_SERVICE,
                "27763B19-999C-4D6A-9FC4-C7272BE10900",
                DefaultDelay,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data)
                    {
                        try
                        {
                            // Each limit is one signed byte taken as a whole number from -128 to
                            // 127; a byte of 0xF6 gives -10.0. An empty array throws here and is
                            // reported as a failure.
                            double temperatureTop = data[0];
                            double temperatureBottom = data[1];

                            if (TempAlarmList == null) TempAlarmList = new ArrayList<AlarmSetting>();
                            // Each limit is passed with true beside it, and the last four
                            // constructor arguments are zeros.
                            AlarmSetting alarm = new AlarmSetting(true, temperatureTop, true, temperatureBottom, 0, 0L, 0, 0L);
                            TempAlarmList.add(alarm);

                            if(_DataCallback != null) _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                        }
                        catch(Exception ex)
                        {
                            if(_DataCallback != null) _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception)
                    {
                        if(_DataCallback != null) _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                    }
                });
    }
    //endregion

    //region 接收数据
    @Override
    public void Receive(final boolean isOpen)
    {
        // Opens or closes a download. Opening clears Buffer, sets IsSynchronizing, asks for high
        // connection priority, subscribes to notifications and starts a watcher thread. Closing
        // clears IsSynchronizing, which also ends that watcher, then restores balanced priority
        // and unsubscribes.
        if(_BleDevice == null) return;

        Log.i(TAG, "Receive: " + isOpen);

        if(isOpen == true)
        {
            // Clearing first keeps entries left from an earlier, unfinished download from mixing
            // into this one.
            Buffer.clear();
            IsSynchronizing = true;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            BleManager.getInstance().notify(
                    _BleDevice,
                    Device_SERVICE,
                    Config_Notify,
                    new BleNotifyCallback() {
                        @Override
                        public void onNotifySuccess()
                        {
                            // onReceive reports whether the subscription succeeded, and echoes
                            // isOpen so the listener can tell opening from closing.
                            if(_DataCallback != null) _DataCallback.onReceive(true, isOpen);
                        }

                        @Override
                        public void onNotifyFailure(BleException exception) {
                            if(_DataCallback != null) _DataCallback.onReceive(false, isOpen);
                        }

                        @Override
                        public void onCharacteristicChanged(byte[] data)
                        {
                            // Here this is the anonymous callback object. Buffer itself is guarded
                            // by the lock AddQueue takes on the DataManager instance.
                            synchronized (this)
                            {
                                if(data != null && data.length>0)
                                {
                                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                                    // Packets that arrive after IsSynchronizing turns false, for
                                    // example after OnReceived or Receive(false), are dropped.
                                    if(IsSynchronizing == true) AddQueue(data);
                                }
                            }
                        }
                    });

            //等待接收完成数据
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The watcher polls every 100 ms and restarts its five-second window whenever
                    // Buffer has grown since the last poll. It stops after five seconds without
                    // growth, or once IsSynchronizing is false. Example: if entries keep arriving
                    // until t = 12 s, the loop ends near t = 17 s.
                    long startTime = (new Date()).getTime();
                    int len = 0;

                    while (IsSynchronizing == true)
                    {
                        try
                        {
                            if((new Date()).getTime() - startTime > 5000) break; //5s秒超时

                            if(Buffer.size() > len) startTime = (new Date()).getTime();

                            len = Buffer.size();

                            Thread.sleep(100);
                        }
                        catch (Exception ex) { }
                    }

                    // OnReceived runs on the main thread after the loop, whether the loop ended by
                    // timeout or by Receive(false).
                    _MainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            OnReceived();
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Setting this false stops notifications from being queued and lets the watcher thread
            // exit; the watcher then hands whatever is buffered to OnReceived.
            IsSynchronizing = false;

            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);
            // Unlike opening, closing reports success on the main thread without regard to the
            // outcome of stopNotify.
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_DataCallback != null) _DataCallback.onReceive(true, isOpen);
                }
            });
        }
    }
    //endregion

    //region 标记
    @Override
    public void SetMark()
    {

    }

    @Override
    public void GetMark()
    {

    }
    //endregion

    //region 清除Flash
    @Override
    public void ClearFlash() {

    }
    //endregion

    //region 设置日期时间
    @Override
    public void SetDateTime(int timeZone,boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly)
    {

    }
    //endregion

    //region 属性
    long DataDateTime;
    /**
     * Running timestamp in seconds for the next sample (DataDateTime), and the step added after
     * each sample (DataTimeSpan). Both are set from a type 1 header packet in AddQueue, and they
     * carry over from one packet to the next.
     */
    long DataTimeSpan;

    /**
     * Written by Receive and OnReceived, and read by the notification callback and the watcher
     * thread; it decides whether incoming packets are queued.
     */
    public boolean IsSynchronizing = false; //同步中
    /**
     * Expected number of records. RequestDataInfo sets it, and so do type 2 and type 3 packets;
     * AddQueue divides by it to compute progress.
     */
    public int DataCount = 0;
    /**
     * Each entry is 7 bytes: a 4-byte timestamp in seconds, high byte first, followed by the 3 raw
     * sample bytes, kept in arrival order.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    public long BeginTime = 0L;
    public long TimeSpan = 0L;
    /**
     * OnReceived refills its contents rather than replacing it, so the same list object is handed
     * to onData each time.
     */
    public List<LoggingData> Data;

    private int Timezone = 0;
    /**
     * Starts as Recording until a read decodes the device's actual state.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    private long DelayTime = 0L;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0L;
    private String Description = null;
    private String Note = null;
    /**
     * Five raw text blocks read by RequestDataInfo, indexed 0 to 4.
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Time of the last progress post; OnProgress compares the current time against it to throttle
     * updates.
     */
    private Date _ProgressRefreshTime = new Date();
    //endregion

    //region 构造方法
    public DataManager()
    {
        // Data is created once here, so OnReceived can clear and refill it without a null check.
        Data = new ArrayList<LoggingData>();
    }
    //endregion

    //region Add
    private void AddQueue(byte[] data)
    {
        // Decodes one notification packet while holding the DataManager lock, which OnReceived
        // also holds while draining Buffer. Types 2 and 3 only update DataCount. Type 1 sets the
        // running timestamp and step and carries up to three samples; any other type carries up to
        // six. Each sample becomes one Buffer entry stamped with DataDateTime, which then advances
        // by DataTimeSpan. Any exception is logged and the packet is skipped.
        synchronized (this)
        {
            try
            {
                // The type is the first three binary digits of the padded first byte: 0x25
                // (00100101) gives 001, type 1; 0x45 gives type 2 and 0x65 gives type 3.
                int type = Integer.parseInt(
                        StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8).substring(0, 3),
                        2
                );
                //校验包头格式
                Integer.parseInt(
                        HexUtil.formatBinaryString(BytesUtil.CloneRange(data, 0, 2)).substring(3),
                        2
                );

                // A 4-byte type 2 packet or a 6-byte type 3 packet carries the record count in
                // bytes 2 and 3, high byte first: 01 2C gives 300. Packets of these types with
                // other lengths change nothing but still return below.
                if(data.length == 4 && type == 2) DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);

                if(data.length == 6 && type == 3) DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);

                // Bytes 2 to 5 give the start timestamp in seconds, and bytes 6 to 9 give the
                // interval between samples.
                if(data.length >= 8 && type == 1)
                {
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 6, 4)), 16);
                }

                if(type == 2 || type == 3)
                {
                    return;
                }
                else if(type == 1)
                {
                    // After the 10-byte header, samples sit at offsets 10, 13 and 16, three bytes
                    // each. A packet of 13 to 15 bytes carries one sample, 16 to 18 bytes carry
                    // two, and 19 or more carry three.
                    if(data.length >= 13)
                    {
                        // The timestamp is written as eight hex digits, turned into four bytes
                        // with the high byte first, and joined with the sample bytes. With a start
                        // of 0x5F000000 and a step of 60, three samples get 0x5F000000, 0x5F00003C
                        // and 0x5F000078.
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 16)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 19)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }
                else
                {
                    // Without a header, samples start at offset 2 and follow in three-byte steps
                    // up to offset 17, so a 20-byte packet yields six entries. They continue the
                    // timestamp run left by earlier packets.
                    if(data.length >= 5)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 8)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 11)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 14)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 17)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }

                    if(data.length >= 20)
                    {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)),BytesUtil.CloneRange(data, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }

                // Progress is entries so far over the expected count, capped at 100: 150 of 300
                // gives 50. With DataCount 0 the float division gives Infinity, which casts to
                // Integer.MAX_VALUE and is capped to 100. If Buffer is also empty, the result is
                // NaN, which casts to 0.
                int percentProgress = (int)((Buffer.size() / (float)DataCount) * 100.0);
                OnProgress((percentProgress > 100 ? 100 : percentProgress));
            }
            catch (Exception ex)
            {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }
    //endregion

    //region 函数

    //region OnProgress
    protected void OnProgress(final int progress)
    {
        // Posts progress to the main thread at most about once per 100 ms, but always posts 100,
        // so the throttle never drops the final value. The refresh time is updated only when a
        // post is made.
        Date now = new Date();
        if(progress == 100 || (now.getTime() - _ProgressRefreshTime.getTime()) > 100)
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_DataCallback != null) _DataCallback.onProgress(progress);
                }
            });

            _ProgressRefreshTime = now;
        }
    }
    //endregion

    //region OnReceived
    protected void OnReceived()
    {
        // Run from the watcher's post on the main thread. Clearing IsSynchronizing first makes
        // late notifications drop out, so Buffer stops growing before it is drained.
        IsSynchronizing = false;

        // An empty download reports onData(null), not an empty list.
        if(Buffer.size() == 0)
        {
            _MainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(_DataCallback != null) _DataCallback.onData(null);
                }
            });

            return;
        }

        // Cleared on the calling thread before the worker starts, so the refilled list holds only
        // this download's records.
        Data.clear();
        //读取数据

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;

                    // Holding the DataManager lock keeps AddQueue from adding while entries are
                    // removed. Samples are numbered from 0 in Buffer order.
                    synchronized (DataManager.this) {
                        while (Buffer.size() > 0) {

                            byte[] data = Buffer.remove();
                            LoggingData log = LoggingDataAnalysis(index++, data);
                            // A null result would be skipped, but LoggingDataAnalysis as written
                            // either returns an object or throws. A throw ends the loop and is
                            // logged, and onData is then not posted.
                            if (log != null)
                                Data.add(log);
                        }
                    }

                    // The list reaches the listener on the main thread 100 ms after decoding
                    // finishes.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DataCallback != null) _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception this_ex) {
                    Log.e(TAG, "OnReceived => " + this_ex.toString());
                }
            }
        }).start();
    }
    //endregion

    //region LoggingDataAnalysis
    public LoggingData LoggingDataAnalysis(int sampleID, byte[] data)
    {
        // Reads a 7-byte Buffer entry as 56 binary digits, each byte high bit first. Digits 0-31
        // are the timestamp in seconds, converted to milliseconds. Digits 39-49 form an 11-bit
        // temperature in tenths. Raw values of 1250 or more are negative and are found by
        // subtracting 2048; results outside -200 to 600 become the -1000 sentinel. Example: sample
        // bytes 00 3E 80 contribute 0, then 00111110, then 10, for a raw value of 250, so 25.0. A
        // raw value of 2000 gives -48, so -4.8.
        String binaryStr = HexUtil.formatBinaryString(data);
        long dateTime = Long.parseLong(binaryStr.substring(0, 32), 2) * 1000;
        Integer.parseInt("0" + binaryStr.substring(32, 39), 2);
        double temperature = Integer.parseInt(binaryStr.substring(39, 50), 2);

        if(temperature >= 1250)
            temperature = temperature - 2048;

        temperature = temperature / 10;
        if(temperature < -200 || temperature > 600) temperature = -1000;

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(dateTime) + " " + temperature);

        // Every record is of type Normal and carries -1000.0 as its second value, the same
        // out-of-range marker used for bad temperatures.
        return new LoggingData(sampleID, temperature, -1000.0, LoggingData.DataType.Normal, dateTime);
    }

    //endregion

    //region CRC
    public String CRC(byte[] data)
    {
        // Adds the bytes as signed values, taking each partial sum modulo 0xffff, then returns the
        // last two lowercase hex digits of that reduced sum. Examples: {0x01, 0x02} gives 03, and
        // an empty array gives 00. A negative sum, such as a single 0xFF byte (-1), prints as
        // ffffffff and so returns ff.
        int checkcode = 0;
        for(int i = 0; i < data.length; i++) {
            checkcode = (checkcode + data[i]) % 0xffff;
        }
        String code = Integer.toHexString(checkcode);
        if(code.length() % 2 > 0) code = "0" + code;
        code = code.substring(code.length() - 2);

        return code;
    }
    //endregion
    //endregion
}
