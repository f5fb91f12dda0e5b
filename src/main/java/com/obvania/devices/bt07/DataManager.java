/*
 * Drives a Bluetooth LE data logger. It subscribes to device notifications, sends commands one at
 * a time through ExecutCMD, and reports each outcome to the IDataCallback given to Initialize.
 * ExecutCMD replaces the shared CMD, writes its bytes, and then a background thread waits up to 5
 * seconds for the command's Status to change before posting onSuccess or onFailure to the main
 * thread; multi-step operations start their next command from inside those callbacks. While
 * Receive(true) has set IsSynchronizing, the notify listener sends data frames to AddQueue, which
 * splits them into length-prefixed packets and expands those into 6-byte records in Buffer. When
 * the stream ends or goes quiet, OnReceived turns Buffer into LoggingData objects in Data and
 * delivers them through onData.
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
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.devices.bt07.Command.Command;
import com.obvania.devices.bt07.Command.CommandCallBack;
import com.obvania.devices.bt07.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.regex.Pattern;

/**
 * _BleDevice and _DataCallback come from DataManagerBase and are assigned in Initialize. Most
 * public device operations here return without doing anything until _BleDevice is set.
 */
public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    public final String DATA_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * The command currently waiting for a reply. Each ExecutCMD overwrites it, so notify frames
     * reach only the most recent command. A command that has been replaced keeps polling until its
     * own 5-second limit runs out.
     */
    private Command CMD = null;
    /**
     * Set by Receive(true) and cleared by Receive(false) and by OnReceived. While it is true, the
     * notify listener sends data frames to AddQueue instead of to CMD.
     */
    public boolean IsSynchronizing = false;//判断设备是否处于缓存过程中
    /**
     * Set when an end frame (0xFF at index 2) arrives during a transfer. WaitingReceived finishes
     * 500 ms after the last new record once this flag is set.
     */
    public boolean IsEndPacketReceived = false;//是否收到结束包
    /**
     * Record count from the SetConfig reply; it is reset to 0 before that query. AddQueue uses it
     * as the divisor for the progress percentage.
     */
    public int DataCount = 0;//数据数量
    /**
     * Each entry is one 6-byte record: a 4-byte little-endian timestamp in seconds, followed by a
     * 2-byte value. AddQueue and Subcontract fill it, and OnReceived drains it.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();//数据缓存
    /**
     * Milliseconds of the first record, taken from the SetConfig reply with the Timezone offset
     * removed.
     */
    public long BeginTime = 0;//第一笔数据的时间

    /**
     * Raw 16-bit interval read during SetConfig. It is passed to RequestDataInfo unchanged, with
     * no unit conversion.
     */
    public long TimeSpan = 0;//记录间隔
    public List<LoggingData> Data = new ArrayList<>();//记录数据
    /**
     * Offset in minutes. Each use multiplies it by 60 * 1000 to get milliseconds.
     */
    private int Timezone = 0;//时区
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;//记录状态
    private long DelayTime = 0;//启动延时
    private boolean RepeatStart = false;//重复测量标记
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;//单位显示
    private boolean StopButton = false;//按键停止标记
    private int StartMode = 0;//启动模式
    private long StartTime = 0;//开始测量时间
    private String Language = "";//语言
    private String Description = null;

    /**
     * -1000 means "not set". RequestDataInfo sends an empty string unless the value is above
     * -1000.
     */
    private double MKT = -1000;//平均温度

    private List<AlarmSetting> TempAlarmList = null;//温度报警设置

    // region == General Setting ==

    /**
     * 数据管理器初始化
     *
     * @param device   设备
     * @param callback 回调函数
     */
    @Override
    public void Initialize(Object device, IDataCallback callback) {
        // Rejects null arguments immediately. A device object that is not a BleDevice fails at the
        // cast below with a ClassCastException.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (callback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        this._BleDevice = (BleDevice) device;
        this._DataCallback = callback;
    }

    /**
     * 建立通知
     */
    @Override
    public void Notify() {
        if (_BleDevice == null) return;
        Log.i(TAG, "Notify");
        // Registers for notifications on the TX characteristic of DATA_SERVICE. Every command
        // reply and every logged-data frame arrives through onCharacteristicChanged below.
        BleManager.getInstance().notify(_BleDevice, DATA_SERVICE, TX, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");
                if (_DataCallback != null) _DataCallback.onNotify(true);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_DataCallback != null) _DataCallback.onNotify(false);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Inside this callback, this refers to the anonymous BleNotifyCallback. The lock
                // therefore serializes only this listener's own deliveries.
                synchronized (this) {
                    if (data != null && data.length > 0) {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        if (IsSynchronizing) {//如果处于缓存中
                            // During a transfer, a frame beginning 0x26 0x6C 0x01 is the reply to
                            // the 0x6C 0x01 start command that Receive sends. It goes to CMD only
                            // while Buffer is still empty; once records have arrived, a frame that
                            // looks the same is queued as data.
                            if (data.length > 2 && data[0] == 0x26 && data[1] == 0x6C && data[2] == 0x01
                                    && Buffer.size() == 0) {
                                if (CMD != null) CMD.Revice(data);
                            } else if (data.length > 3 && data[2] == (byte) 0xFF) {
                                IsEndPacketReceived = true;
                            } else {
                                AddQueue(data);
                            }
                        } else {//不处于缓存中
                            // Outside a transfer, only frames whose first byte is 0x26 reach the
                            // pending command. All other frames are dropped.
                            if (data[0] == 0x26 && CMD != null) CMD.Revice(data);
                        }
                    }
                }
            }
        });
    }

    /**
     * 开始发送CMD命令
     *
     * @param commandCode     命令码
     * @param commandParams   命令参数
     * @param delayMillis     回调延迟时间(毫秒)，0为默认时间。
     * @param cmdCallBackBase 回调函数
     */
    public void ExecutCMD(byte[] commandCode, byte[] commandParams, long delayMillis, CommandCallBack cmdCallBackBase) {
        // A null command code returns silently, so the caller's callback is never invoked.
        if (commandCode == null) return;

        //创建新的CMD命令
        CMD = new Command(commandCode, commandParams);
        // Copying CMD into a final local lets the watcher thread and the write callback keep this
        // command even after a later ExecutCMD replaces CMD.
        final Command command = CMD;
        byte[] writeCmd = CMD.GetWriteCmd();

        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(writeCmd));

        // Executing keeps the watcher below waiting. A write failure sets Error, and any status
        // other than Executing ends the wait early.
        CMD.Status = CommandStatus.Executing;

        BleManager.getInstance().write(_BleDevice, DATA_SERVICE, RX, writeCmd, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i(TAG, "ExecutCMD => onWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                command.Status = CommandStatus.Error;
            }
        });

        // The watcher polls every 10 ms for at most 5000 ms. On a timeout the status is still
        // Executing, and the final check treats that as a failure, so onFailure receives whatever
        // command.Response holds at that moment.
        final long start = (new Date()).getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Exceptions inside the loop, including interrupts, are swallowed, and polling
                // continues until one of the exit conditions holds.
                while (true) {
                    try {
                        if (((new Date()).getTime() - start) > 5000 || command == null
                                || command.Status != CommandStatus.Executing) {
                            break;
                        }
                        Thread.sleep(10);
                    } catch (Exception ex) {

                    }
                }
                final CommandCallBack callBack = cmdCallBackBase;
                // The result is posted to the main looper after delayMillis, or after 200 ms when
                // delayMillis is 0 or negative. ClearFlash, for example, passes 500 for its last
                // step.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command != null && callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString()
                                    + " Response:" + (int) command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            // Only OK counts as success. Both Error and a timed-out Executing
                            // status go to onFailure.
                            if (command.Status == CommandStatus.OK) {
                                callBack.onSuccess(command.ResponseData);
                            } else {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, delayMillis <= 0 ? 200 : delayMillis);
            }
        }).start();
    }

    /**
     * 设备解锁
     *
     * @param password 密码
     */
    @Override
    public void Unlock(final String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        // The first command asks for the lock state. If byte 0 of the reply is 0x00, the device is
        // reported as unlocked without sending a password.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if (data == null) return;
                if (data[0] == (byte) 0x00) {
                    if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                } else {
                    //没有密码，不必密码解锁
                    if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password)) {
                        if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                        return;
                    }
                    //有密码
                    char[] chars = password.toCharArray();
                    // Each digit is sent as its character code; for example "123456" becomes 0x31
                    // 0x32 0x33 0x34 0x35 0x36.
                    byte[] b = {(byte) chars[0], (byte) chars[1], (byte) chars[2],
                            (byte) chars[3], (byte) chars[4], (byte) chars[5]};
                    ExecutCMD(new byte[]{}, b, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // The content of the second reply is not checked. Reaching onSuccess
                            // alone counts as unlocked.
                            if (null != _DataCallback) _DataCallback.onUnlock(true, true);
                        }

                        @Override
                        public void onFailure(int response) {
                            Log.i(TAG, "onFailure: " + response);
                            if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int response) {
                Log.i(TAG, "onFailure: " + response);
                // A failed first command reports (false, false), which differs from the (true,
                // false) reported when the password step fails.
                if (null != _DataCallback) _DataCallback.onUnlock(false, false);
            }
        });
    }

    /**
     * 检查日志状态
     */
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogStatus");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    DeviceRecordType status = DeviceRecordType.Unknown;
                    // The reply needs at least 4 bytes. Bytes 1 and 0 are passed in that order to
                    // GetDeivceUint16 to get a record count. If the reply is shorter or the count
                    // is 0, the status stays Unknown but is still reported as a success.
                    if (data != null && data.length > 3) {
                        int count = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]});
                        if (count > 0) {
                            // Byte 3 selects the record state. Any code not listed here maps to
                            // Initialize.
                            if (data[3] == (byte) 0x01) {
                                status = DeviceRecordType.Stop;
                            } else if (data[3] == (byte) 0x02) {
                                status = DeviceRecordType.Stop_USB;
                            } else if (data[3] == (byte) 0x04) {
                                status = DeviceRecordType.Stop_StorageFull;
                            } else if (data[3] == (byte) 0x05) {
                                status = DeviceRecordType.Stop_App;
                            } else if (data[3] == (byte) 0x10) {
                                status = DeviceRecordType.Recording;
                            } else if (data[3] == (byte) 0x11) {
                                status = DeviceRecordType.Delay;
                            } else {
                                status = DeviceRecordType.Initialize;
                            }
                        }
                    }
                    // Also reached with Unknown when the reply is short or the count is 0. Only an
                    // exception or a command failure sends success = false.
                    if (null != _DataCallback) _DataCallback.onGetLogStatus(true, status);
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (null != _DataCallback) _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    /**
     * 设置记录配置
     *
     * @param beginTime 开始记录时间，UTC时间戳，单位毫秒
     * @param endTime   结束记录时间，UTC时间戳，单位毫秒
     */
    @Override
    public void SetConfig(final long beginTime, final long endTime) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetConfig => beginTime:" + beginTime + " endTime:" + endTime);
        // First step of a chain of up to four commands. It reads the state into StartMode and
        // RecordStatus, sends the time window, reads the record count and first time, and, if any
        // records exist, reads the interval/unit and then the description. onSetConfig(true) fires
        // only at the end of the chain.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                try {
                    if (data != null && data.length > 3) {
                        int count = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]});
                        if (count > 0) {
                            // Byte 2 is the start mode: 1 or 2 are kept as they are, and any other
                            // value becomes 0. Byte 3 uses the same state codes as GetLogStatus,
                            // but the result is stored in RecordStatus.
                            if (data[2] == (byte) 1) {
                                StartMode = 1;
                            } else if (data[2] == (byte) 2) {
                                StartMode = 2;
                            } else {
                                StartMode = 0;
                            }
                            if (data[3] == (byte) 0x01) {
                                RecordStatus = DeviceRecordType.Stop;
                            } else if (data[3] == (byte) 0x02) {
                                RecordStatus = DeviceRecordType.Stop_USB;
                            } else if (data[3] == (byte) 0x04) {
                                RecordStatus = DeviceRecordType.Stop_StorageFull;
                            } else if (data[3] == (byte) 0x05) {
                                RecordStatus = DeviceRecordType.Stop_App;
                            } else if (data[3] == (byte) 0x10) {
                                RecordStatus = DeviceRecordType.Recording;
                            } else if (data[3] == (byte) 0x11) {
                                RecordStatus = DeviceRecordType.Delay;
                            } else {
                                RecordStatus = DeviceRecordType.Initialize;
                            }
                        }
                    }
                    // An 11-byte parameter. Byte 0 is the 0x02 flag, bytes 1-2 are zero, bytes 3-6
                    // hold the begin second and bytes 7-10 the end second, both little-endian.
                    // When both times are 0 the whole array stays zero.
                    byte[] byteTime = new byte[11];
                    long SyncBeginTime = beginTime;
                    long SyncEndTime = endTime;
                    if (beginTime != 0 || endTime != 0) {
                        byteTime[0] = 0x02;//时间有效
                        byteTime[1] = 0x00;
                        byteTime[2] = 0x00;
                        if (SyncBeginTime > 0) {
                            // The begin time is shifted by the timezone, truncated to whole
                            // seconds, and then moved one second later. With Timezone 0, both
                            // 1,000,000 ms and 1,000,500 ms become 1001.
                            SyncBeginTime += (Timezone * 60 * 1000);
                            SyncBeginTime /= 1000;
                            SyncBeginTime++;
                        } else {
                            SyncBeginTime = 0;
                        }
                        // The seconds value is padded to 8 hex digits and its bytes reversed. For
                        // example, 1001 becomes "000003e9", giving E9 03 00 00 in bytes 3-6.
                        byte[] bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(SyncBeginTime), 8));
                        byteTime[3] = bs[3];
                        byteTime[4] = bs[2];
                        byteTime[5] = bs[1];
                        byteTime[6] = bs[0];
                        if (SyncEndTime > 0) {
                            // The end time is shifted and truncated but not incremented, unlike
                            // the begin time.
                            SyncEndTime += (Timezone * 60 * 1000);
                            SyncEndTime /= 1000;
                        } else {
                            SyncEndTime = 0;
                        }
                        bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(SyncEndTime), 8));
                        byteTime[7] = bs[3];
                        byteTime[8] = bs[2];
                        byteTime[9] = bs[1];
                        byteTime[10] = bs[0];
                    }

                    // These are cleared before the query, so a failure later in the chain leaves
                    // them at 0 rather than at the previous session's values.
                    DataCount = 0;
                    BeginTime = 0;
                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(byteTime));
                    ExecutCMD(new byte[]{}, byteTime, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // The reply must be exactly 10 bytes. Bytes 0-1 give the record count
                            // (for example 64 00 gives "0064", which is 100). Bytes 2-5 give the
                            // first record's seconds, also little-endian.
                            if (null != data && data.length == 10) {
                                try {
                                    DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                            data[1], data[0]
                                    }), 16);
                                    BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{
                                            data[5], data[4], data[3], data[2]
                                    }), 16) * 1000;
                                    BeginTime -= Timezone * 60 * 1000;
                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);
                                    // With no records, the chain ends here with success. Otherwise
                                    // two more queries fill TimeSpan, TemperatureUnit and
                                    // Description before success is reported.
                                    if (DataCount == 0) {
                                        if (null != _DataCallback) _DataCallback.onSetConfig(true);
                                    } else {
                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                try {
                                                    // Bytes 0-1 are a little-endian interval. Byte 6
                                                    // equal to 0x01 selects Fahrenheit; any other value
                                                    // selects Celsius. A reply shorter than 7 bytes
                                                    // throws, which reports failure.
                                                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                                            data[1], data[0]
                                                    }), 16);
                                                    TemperatureUnit = data[6] == (byte) 0x01 ?
                                                            TemperatureUnitType.F : TemperatureUnitType.C;
                                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            try {
                                                                if (Language.equals("")) {
                                                                    Description = new String(data, "");
                                                                } else {
                                                                    Description = new String(data, "UTF-8");
                                                                }
                                                                if (null != _DataCallback) _DataCallback.onSetConfig(true);
                                                            } catch (Exception ex) {
                                                                Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                                if (null != _DataCallback) _DataCallback.onSetConfig(false);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int response) {
                                                            if (null != _DataCallback) _DataCallback.onSetConfig(false);
                                                        }
                                                    });
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                    if (null != _DataCallback) _DataCallback.onSetConfig(false);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int response) {
                                                if (null != _DataCallback) _DataCallback.onSetConfig(false);
                                            }
                                        });
                                    }
                                    // Returning here prevents the failure callback at the end of
                                    // the method from also firing. Parse exceptions skip this
                                    // return and fall through to that failure callback.
                                    return;
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                }
                            }

                            if (null != _DataCallback) _DataCallback.onSetConfig(false);
                        }

                        @Override
                        public void onFailure(int response) {
                            if (null != _DataCallback) _DataCallback.onSetConfig(false);
                        }
                    });

                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (null != _DataCallback) _DataCallback.onSetConfig(false);
                }
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * 询问时间段内数据信息
     */
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");

        // No device traffic happens here. The values cached by SetConfig are reported on the main
        // thread.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The array is positional, and callers depend on the order. Slot 3 holds the
                // ordinal of the DeviceRecordType constant, so reordering that enum changes what
                // the number means. Slot 11 is always empty.
                String[] data = new String[13];
                data[0] = DataCount + "";
                data[1] = BeginTime + "";
                data[2] = TimeSpan + "";
                data[3] = RecordStatus.ordinal() + "";
                data[4] = DelayTime + "";
                data[5] = RepeatStart ? 1 + "" : 0 + "";
                data[6] = TemperatureUnit.toString();
                data[7] = StopButton ? 1 + "" : 0 + "";
                data[8] = StartMode + "";
                data[9] = StartTime + "";
                data[10] = Description != null ? Description : "";
                data[11] = "";
                data[12] = MKT > -1000 ? MKT + "" : "";
                if (null != _DataCallback) _DataCallback.onRequestDataInfo(true, data);
            }
        });
    }

    /**
     * 获取报警设置
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");
        // Cleared first, so a failed or malformed reply leaves the list null.
        TempAlarmList = null;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // The reply must be exactly 12 bytes: a high-alarm block followed by a
                    // low-alarm block of 6 bytes each. Each block holds an enable byte (0x1A means
                    // on), a flag byte (0x1A gives 1), a little-endian duration, and a
                    // little-endian signed temperature in tenths.
                    if (data != null && data.length == 12) {

                        boolean A1_HEnabled = data[0] == (byte) 0x1A;
                        int A1_HFlag = data[1] == (byte) 0x1A ? 1 : 0;
                        long A1_HDuration = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                data[3], data[2]
                        }), 16);
                        double A1_HTemp = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                data[5], data[4]
                        }), 16);
                        // The 16-bit value is treated as two's complement. For example, bytes 9C
                        // FF give 65436, which becomes -100 and then -10.0.
                        A1_HTemp = A1_HTemp > 32767 ? A1_HTemp - 65536 : A1_HTemp;
                        A1_HTemp = A1_HTemp / 10;

                        boolean A1_LEnabled = data[6] == (byte) 0x1A;
                        int A1_LFlag = data[7] == (byte) 0x1A ? 1 : 0;
                        long A1_LDuration = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                data[9], data[8]
                        }), 16);
                        double A1_LTemp = Integer.parseInt(HexUtil.formatHexString(new byte[]{
                                data[11], data[10]
                        }), 16);
                        A1_LTemp = A1_LTemp > 32767 ? A1_LTemp - 65536 : A1_LTemp;
                        A1_LTemp = A1_LTemp / 10;

                        if (TempAlarmList == null) TempAlarmList = new ArrayList<>();
                        AlarmSetting A1 = new AlarmSetting(A1_HEnabled, A1_HTemp, A1_LEnabled, A1_LTemp,
                                A1_HFlag, A1_HDuration, A1_LFlag, A1_LDuration);
                        TempAlarmList.add(A1);
                        Log.i(TAG, "TempAlarmList A1: " + A1.toString());

                        // The list holds a single AlarmSetting. The two remaining arguments are
                        // always null here.
                        if (null != _DataCallback) _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                        return;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                if (null != _DataCallback) _DataCallback.onGetAlarm(false, null, null, null);
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onGetAlarm(false, null, null, null);
            }
        });
    }

    /**
     * 接收记录数据
     *
     * @param isOpen true：准备接收数据 false：停止接收数据
     */
    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + isOpen);

        final byte[] cmd;
        if (isOpen) {
            // The buffer and flags are reset before the start command, so records from an earlier
            // transfer are not mixed in. The 0x6C 0x01 code matches the reply filter in Notify.
            Buffer.clear();
            //准备数据回复
            IsSynchronizing = true;
            IsEndPacketReceived = false;
            cmd = new byte[]{0x6c, 0x01};
            //提高连接优先级
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);
        } else {
            // Stopping sends 0x6C 0x03 and clears IsSynchronizing right away. Later data frames
            // then go to command routing instead of the queue.
            cmd = new byte[]{0x6c, 0x03};
            IsSynchronizing = false;
            //降低连接优先级
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 2);
        }

        //等待0.5秒
        try {
            // Blocks the calling thread for 500 ms before anything is sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // The watcher starts before the start command is written. Its 5-second silence window
        // therefore begins counting now, not from the first record.
        if (isOpen) {
            //等待设备数据接收完成
            WaitingReceived();
        }

        // onReceive reports only the command's reply. The logged records arrive later through
        // onData, once OnReceived runs.
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (null != _DataCallback) _DataCallback.onReceive(true, isOpen);
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onReceive(false, isOpen);
            }
        });
    }

    /**
     * 等待数据接收完成
     */
    private void WaitingReceived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long lastTime = (new Date()).getTime();
                int lastCount = 0;
                // Exits in three cases: the transfer was stopped, an end frame was seen and 500 ms
                // passed with no new records, or 5000 ms passed with no new records. It checks
                // every 100 ms, so it stops roughly 500-600 ms after the last growth once the end
                // frame is flagged.
                while (true) {
                    try {
                        if (!IsSynchronizing
                                || ((((new Date()).getTime() - lastTime) > 500) && IsEndPacketReceived)
                                || ((new Date()).getTime() - lastTime) > 5000) {//超过5秒没数据。
                            break;
                        }
                        // Any growth in Buffer restarts both timing windows.
                        if (Buffer.size() > lastCount)//有新数据，刷新倒数5秒
                            lastTime = (new Date()).getTime();
                        lastCount = Buffer.size();
                        Thread.sleep(100);
                    } catch (Exception ex) {

                    }
                }
                // OnReceived is posted to the main thread, and it starts its own worker to decode
                // the records.
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnReceived();
                    }
                });
            }
        }).start();
    }

    /**
     * 设置密码
     *
     * @param type     类型
     * @param password 密码
     */
    @Override
    public void SetPassword(int type, String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        // A 7-byte parameter. Byte 0 is the type code (1 gives 0x0A, 2 gives 0x1A, anything else
        // stays 0), and bytes 1-6 hold the low byte of each password character. A password that is
        // not exactly 6 characters leaves bytes 1-6 zero.
        byte[] b = new byte[7];
        if (type > 0) {
            if (type == 1) b[0] = (byte) 0x0A;
            else if (type == 2) b[0] = (byte) 0x1A;
        }

        if (password != null && password.length() == 6) {
            char[] chars = password.toCharArray();
            b[1] = (byte) chars[0];
            b[2] = (byte) chars[1];
            b[3] = (byte) chars[2];
            b[4] = (byte) chars[3];
            b[5] = (byte) chars[4];
            b[6] = (byte) chars[5];
        }

        ExecutCMD(new byte[]{}, b, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                // A second command follows the first, and onPassword(true) is reported only after
                // both succeed. Neither reply's content is checked.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (null != _DataCallback) _DataCallback.onPassword(true);
                    }

                    @Override
                    public void onFailure(int response) {
                        if (null != _DataCallback) _DataCallback.onPassword(false);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * 启动日志记录
     */
    @Override
    public void SetStart() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");
        // A single command whose reply content is ignored; only success or failure is passed on.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (null != _DataCallback) _DataCallback.onStart(true);
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onStart(false);
            }
        });
    }

    /**
     * 停止日志记录
     */
    @Override
    public void SetStop() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");
        // A single command whose reply content is ignored; only success or failure is passed on.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (null != _DataCallback) _DataCallback.onStop(true);
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onStop(false);
            }
        });
    }

    /**
     * 清空FLASH
     */
    @Override
    public void ClearFlash() {
        if (_BleDevice == null) return;
        Log.i(TAG, "ClearFlash");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                int time = (int) ((new Date().getTime()) / 1000);
                byte[] params = {};
                // The middle step of three commands, using code 0x43 0x52 with empty parameters.
                // Any failure reports onClearFlash(false) and stops the chain.
                ExecutCMD(new byte[]{0x43, 0x52}, params, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The last step's result is delivered 500 ms after the command completes,
                        // instead of the default 200 ms.
                        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (null != _DataCallback) _DataCallback.onClearFlash(true);
                            }

                            @Override
                            public void onFailure(int response) {
                                if (null != _DataCallback) _DataCallback.onClearFlash(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int response) {
                        if (null != _DataCallback) _DataCallback.onClearFlash(false);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (null != _DataCallback) _DataCallback.onClearFlash(false);
            }
        });
    }

    /**
     * 开启飞行模式
     */
    @Override
    public void SetFligthMode() {

    }

    /**
     * 插入标记
     */
    @Override
    public void SetMark() {

    }

    /**
     * 获取标记
     */
    @Override
    public void GetMark() {

    }

    /**
     * 设置时间
     *
     * @param timeZone       时区
     * @param dst            夏令时
     * @param dateTimeFormat 日期时间格式
     * @param dateTime       日期时间, UTC时间戳
     * @param dateTimeOnly   只写日期时间
     */
    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }

    // endregion

    // region == Handle return data with subcontract ==

    /**
     * 上一包剩余的不完整数据
     */
    private byte[] BufferTemp = null;

    /**
     * 添加到缓存队列
     *
     * @param recev 数据
     */
    private void AddQueue(byte[] recev) {
        if (null != recev && recev.length != 0) {
            // Here this is the DataManager itself, so the lock serializes calls to AddQueue.
            synchronized (this) {
                try {
                    //上一包数据的剩余部分(不完整包)
                    if (null != BufferTemp) {
                        // Bytes left over from the previous frame are placed in front of this one,
                        // so a packet split across notifications is reassembled.
                        recev = BytesUtil.MergeTowBytes(BufferTemp, recev);
                        BufferTemp = null;
                    }
                    int offset = 0;
                    while (true) {
                        if ((offset + 2) <= recev.length) {
                            byte[] packetLengthBytes = new byte[]{recev[offset], recev[offset + 1]};
                            //数据方式是Lenght + 0 + (content)
                            int packetLength = TypeConvertUtil.GetDeivceUint16(packetLengthBytes) + 2;
                            if ((offset + packetLength) <= recev.length) {
                                byte[] packet = BytesUtil.CloneRange(recev, offset, packetLength);
                                offset += packetLength;
                                Subcontract(packet);
                            } else {
                                // An incomplete packet at the end stops the loop. Its bytes are
                                // kept in BufferTemp below to be completed by the next frame.
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    //保存不完整的剩余数据，等待下一包
                    if (offset < recev.length) {
                        BufferTemp = BytesUtil.CloneRange(recev, offset, recev.length - offset);
                    }
                    // Progress is records queued divided by DataCount, as a percentage capped at
                    // 100. If DataCount is 0, an empty buffer gives NaN, which casts to 0, and a
                    // non-empty buffer gives Infinity, which casts to Integer.MAX_VALUE and is
                    // then capped to 100.
                    int i = (int) (((float) Buffer.size() / DataCount) * 100);
                    OnProgress(i > 100 ? 100 : i);
                } catch (Exception ex) {
                    Log.e(TAG, "AddQueue: Exception => " + ex.toString());
                }
            }
        }
    }

    /**
     * 分包处理
     *
     * @param packet 数据包
     */
    private void Subcontract(byte[] packet) {
        try {
            int packetLength = TypeConvertUtil.GetDeivceUint16(new byte[]{packet[0], packet[1]});
            // Leaves out the type byte, so this is the number of content bytes after index 2.
            int effectiveLength = packetLength - 1;
            int add;
            byte type = packet[2];
            // Type 0x00 only logs the count in bytes 3-6; nothing is queued.
            if (type == 0x00)//回复包
            {
                Log.i(TAG, "Subcontract: DataCount = " + Integer.parseInt(HexUtil.formatHexString(new byte[]{
                        packet[6], packet[5], packet[4], packet[3]
                }), 16));
            } else if (type == 0x01)//少量数据
            {
                // Type 0x01 content is whole 6-byte records copied as they are. For example, L =
                // 13 gives 12 content bytes and 2 records. A trailing partial record is dropped by
                // the integer division.
                add = effectiveLength / 6;
                for (int i = 0; i < add; i++) {
                    byte[] b = BytesUtil.CloneRange(packet, 3 + i * 6, 6);
                    Buffer.add(b);
                }
            } else if (type == 0x02)//大量重复数据
            {
                // Type 0x02 carries only 2-byte values. Each one gets the running DataDateTime and
                // then advances it by DataTimeSpan, so these packets depend on a type 0x03 packet
                // having set the start time and interval first.
                add = effectiveLength / 2;
                for (int i = 0; i < add; i++) {
                    byte[] value = BytesUtil.CloneRange(packet, 3 + i * 2, 2);
                    byte[] b = BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), value);
                    Buffer.add(b);
                    DataDateTime += DataTimeSpan;
                }
            } else if (type == 0x03)//大量非重复数据
            {
                // Type 0x03 starts a run: bytes 3-6 give the start second and bytes 7-10 the
                // interval in seconds, both little-endian and converted to milliseconds. Values
                // begin at byte 11.
                DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{
                        packet[6], packet[5], packet[4], packet[3]
                }), 16) * 1000;
                DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{
                        packet[10], packet[9], packet[8], packet[7]
                }), 16) * 1000;
                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan + "");

                // L counts the type byte plus 8 header bytes, so L - 9 is the number of value
                // bytes. For example, L = 13 gives 2 values, timestamped at start and start +
                // interval.
                add = (packetLength - 9) / 2;
                for (int i = 0; i < add; i++) {
                    byte[] value = BytesUtil.CloneRange(packet, 11 + i * 2, 2);
                    byte[] b = BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), value);
                    Buffer.add(b);
                    DataDateTime += DataTimeSpan;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    // endregion

    // region == Device data type internal conversion ==

    private Date _ProgressRefreshTime = new Date();

    protected void OnProgress(int progress) {
        Date now = new Date();
        long ms = now.getTime() - _ProgressRefreshTime.getTime();
        // Reports at most once every 100 ms, except that 100 is always passed through so
        // completion is never dropped.
        if (progress == 100 || ms > 100) {//向用户报告进度
            if (_DataCallback != null) _DataCallback.onProgress(progress);
            _ProgressRefreshTime = now;
        }
    }

    /**
     * These are milliseconds, carried from one packet to the next and from one transfer to the
     * next. Only a type 0x03 packet resets them.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    protected void OnReceived() {
        // Cleared here as well, so notify frames that arrive late go back to command routing.
        IsSynchronizing = false;
        // An empty transfer reports onData(null) rather than an empty list.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (null != _DataCallback) _DataCallback.onData(null);
                }
            });
            return;
        }

        // The same Data list is cleared and refilled for every transfer. A caller that kept the
        // previous list will see it emptied when the next transfer starts.
        Data.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int i = 0;
                    while (true) {
                        if (Buffer.size() > 0) {
                            byte[] values = Buffer.remove();
                            // LoggingDataAnalysis always returns an object, so i becomes a running
                            // index over every record taken from Buffer.
                            LoggingData d = LoggingDataAnalysis(i, values);
                            if (d != null) {
                                Data.add(d);
                                i++;
                            }
                        } else {
                            break;
                        }
                    }
                    // Delivered to the main thread 100 ms after decoding finishes.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (null != _DataCallback) _DataCallback.onData(Data);
                        }
                    }, 100);
                } catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    public LoggingData LoggingDataAnalysis(int serial, byte[] values) {
        long d = 0;
        double v = -1000;
        try {
            // Bytes 0-3 are a little-endian count of seconds, converted to milliseconds. For
            // example, E9 03 00 00 gives 1001 seconds, which is 1,001,000 ms.
            d = Long.parseLong(HexUtil.formatHexString(new byte[]{
                    values[3], values[2], values[1], values[0]
            }), 16) * 1000;

            String t = HexUtil.formatBinaryString(new byte[]{values[5], values[4]}).toUpperCase();
            if (!HexUtil.formatHexString(new byte[]{values[5], values[4]}).substring(0, 2).toUpperCase().equals("")) {
                // The value uses sign-magnitude in tenths, not two's complement as in GetAlarm.
                // The top bit is the sign and the low 15 bits are the magnitude. For example,
                // bytes 05 80 give "1000000000000101", which decodes to -0.5.
                if (t.substring(0, 1).equals("1")) {
                    v = Integer.parseInt("0" + t.substring(1), 2) / 10.0 * -1.0;
                } else {
                    v = Integer.parseInt("0" + t.substring(1), 2) / 10.0;
                }
            }
        } catch (Exception ex) {
            // On any exception, the values reached so far are kept. The time stays 0 if it was not
            // parsed, and the value stays -1000 when it was not decoded.
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        return new LoggingData(serial, v, -1000.0, LoggingData.DataType.Normal, d);
    }

    public byte[] GetDeviceTimeBytes(long time) {
        try {
            time /= 1000;
            // Milliseconds are truncated to seconds, padded to 8 hex digits and then
            // byte-reversed, the inverse of the timestamp parse in LoggingDataAnalysis. For
            // example, 1,001,000 ms gives E9 03 00 00.
            byte[] timex = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(time), 8));
            return new byte[]{timex[3], timex[2], timex[1], timex[0]};
        } catch (Exception ex) {
            return null;
        }
    }

    // endregion

}
