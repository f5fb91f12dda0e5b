/*
 * Drives one BLE temperature logger: Initialize stores the device and result callback, Notify
 * subscribes to the device's notifications, and every operation sends commands through ExecutCMD
 * and reports the outcome to the IDataCallback on the main thread. Multi-step operations such as
 * SetConfig, Unlock and ClearFlash chain commands by issuing the next one from the previous one's
 * success callback. Incoming notifications go either to the most recent Command or, while
 * IsSynchronizing is set, into AddQueue, which splits length-prefixed frames into per-sample
 * entries in Buffer. Receive(true) starts a download, WaitingReceived decides when it has
 * finished, and OnReceived turns Buffer into LoggingData. SetConfig should run before a download
 * because it sets DataCount, which AddQueue uses to compute progress.
 */
package com.obvania.devices.bt03;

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
import com.obvania.devices.bt03.Command.Command;
import com.obvania.devices.bt03.Command.CommandCallBack;
import com.obvania.devices.bt03.Command.CommandStatus;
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
 * Uses _BleDevice, _DataCallback and DefaultDelay without declaring them here, so they come from
 * DataManagerBase; every public operation returns silently, without a callback, while _BleDevice
 * is null.
 */
public class DataManager extends DataManagerBase {

    /***************************
     * Common
     ***************************/

    public final String TAG = "DataManager";

    /***************************
     * BLE
     ***************************/

    public final String DATA_SERVICE = "";
    /**
     * Characteristic that ExecutCMD writes commands to.
     */
    public final String TX = "";
    /**
     * Characteristic that Notify subscribes to; both command responses and record data arrive
     * here.
     */
    public final String RX = "";

    /***************************
     * Other
     ***************************/

    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only the latest command: each ExecutCMD call replaces it, so a response that arrives
     * after a newer command was issued is delivered to the newer one. The polling thread of an
     * older command still watches its own captured object.
     */
    private Command CMD = null;

    /***************************
     * DataInfo
     ***************************/

    // 同步锁
    public boolean IsSynchronizing = false;

    // 数据接受结束标志
    public boolean IsEndPacketReceived = false;

    // 记录数目
    public int DataCount = 0;
    // 记录缓冲区
    public Queue<byte[]> Buffer = new LinkedList<>();
    // 记录开始时间
    public long BeginTime = 0;
    // 间隔时间
    public long TimeSpan = 0;
    // 记录数组
    public List<LoggingData> Data = new ArrayList<LoggingData>();

    // 时区
    private int Timezone = 0;
    // 记录状态
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;
    // 设备延时储存秒数
    private long DelayTime = 0;
    // 使用重复启停模式
    private boolean RepeatStart = false;
    // 美式/公制
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    // 自动停止模式
    private boolean StopButton = false;
    // 启停模式
    private int StartMode = 2;
    // 延时开始时间
    private long StartTime = 0;
    // 设备语言
    private String Language = "";
    // 设备描述
    private String Description = null;
    // MKT 参数
    private double MKT = -1000;
    // 温度警报
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Holds the tail of a notification that did not complete a length-prefixed frame; AddQueue
     * prepends it to the next notification, so a frame may span several BLE packets.
     */
    private byte[] BufferTemp = null;

    /**
     * Timestamp in milliseconds that the next sample in a type 0x02 or 0x03 frame receives; a type
     * 0x03 frame sets it, and each sample advances it by DataTimeSpan. Receive does not reset it.
     */
    long DataDateTime = 0;
    /**
     * Interval in milliseconds between consecutive samples, read from the most recent type 0x03
     * frame.
     */
    long DataTimeSpan = 0;

    /**
     * Time of the last progress report; OnProgress uses it to skip reports that come within 100 ms
     * of each other.
     */
    private Date _ProgressRefreshTime = new Date();

    /***************************
     * Method
     ***************************/

    // Initialize
    @Override
    public void Initialize(Object device, IDataCallback dataCallback) {
        // Both arguments are required because every later method writes through _BleDevice and
        // reports through _DataCallback.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        // The cast throws ClassCastException for any object that is not a BleDevice.
        _BleDevice = (BleDevice) device;
        _DataCallback = dataCallback;
    }

    /**
     * Notify Start
     */
    @Override
    public void Notify() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Notify");

        // The boolean passed to onNotify is the subscription result; packets then arrive in
        // onCharacteristicChanged.
        BleManager.getInstance().notify(_BleDevice, DATA_SERVICE, RX, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");
                if (_DataCallback != null) {
                    _DataCallback.onNotify(true);
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_DataCallback != null) {
                    _DataCallback.onNotify(false);
                }
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                // Here `this` is the anonymous callback, not the DataManager, so this lock
                // serializes notifications but is a different monitor from the one AddQueue takes.
                synchronized (this) {
                    if (data != null && data.length > 0) {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                        // During a download, a packet counts as a command response only if it
                        // begins 0x26 0x6C 0x01 and Buffer is still empty. This catches the reply
                        // to the 0x6C 0x01 start command that Receive sends, while later data
                        // packets with the same leading bytes still go to reassembly.
                        if (IsSynchronizing) {
                            // 如果以(0x26,0x6c,0x01)开头, 将其作为指令来处理
                            if (data.length > 2 && data[0] == (byte) 0x26 && data[1] == (byte) 0x6c && data[2] == (byte) 0x01 && Buffer.size() == 0) {
                                // 接受命令成功
                                if (CMD != null) {
                                    CMD.Revice(data);
                                }
                            } else {
                                // A packet of at least four bytes whose third byte is 0xFF marks
                                // the end of the transfer. Its bytes are not queued; it only lets
                                // WaitingReceived finish once the line has been quiet for 500 ms.
                                if (data.length > 3 && data[2] == (byte) 0xFF)
                                    IsEndPacketReceived = true;
                                else
                                    AddQueue(data);
                            }
                        } else {
                            // Outside a download, only packets starting with 0x26 are passed to
                            // the current command; all others are dropped.
                            if (data[0] == (byte) 0x26) {
                                if (CMD != null) {
                                    CMD.Revice(data);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 发送命令
     *
     * @param header   头部字节
     * @param data     数据正文
     * @param delay    回调延时时间(0:默认延时)
     * @param callBack 事件
     */
    public void ExecutCMD(final byte[] header, final byte[] data, final long delay, final CommandCallBack callBack) {
        // A null header returns without invoking callBack, while an empty header is still sent.
        if (header == null)
            return;
        // The command is copied to a final local so that the polling thread and the delayed
        // callback keep referring to this command even after a later call replaces CMD.
        CMD = new Command(header, data);
        final Command command = CMD;
        final byte[] writeData = CMD.GetWriteCmd();

        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(writeData));
        // The status must be Executing before the write, because the polling loop below waits only
        // while it stays Executing; onWriteFailure ends the wait early by setting Error.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(_BleDevice, DATA_SERVICE, TX, writeData, new BleWriteCallback() {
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

        // The deadline is measured from this moment, so the write itself counts toward the 5000 ms
        // limit.
        final long start = new Date().getTime();
        // Polls on a separate thread so the caller is not blocked while waiting for the response.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Checks the status every 10 ms for up to 5000 ms. If a command is still
                        // Executing at the timeout, its status is not OK, so it is reported
                        // through onFailure with whatever Response it holds.
                        while ((new Date().getTime() - start <= 5000)
                                && command != null && command.Status == CommandStatus.Executing) {
                            Thread.sleep(10);
                        }
                    } catch (Exception ex) {
                        // An interruption restarts the inner loop with the same start time, so the
                        // 5000 ms deadline is kept rather than extended.
                        continue;
                    }
                    break;
                }

                // Results are always delivered on the main thread after a delay: the given delay,
                // or DefaultDelay when delay is 0 or negative. For example, ClearFlash passes 500
                // for its last step, so that callback fires 500 ms after the wait ends.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command == null || callBack == null)
                            return;
                        Log.i(TAG, "ExecutCMD => " + "Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));

                        // Only the OK status counts as success; Error, or a status still Executing
                        // after the timeout, goes to onFailure.
                        if (command.Status == CommandStatus.OK) {
                            callBack.onSuccess(command.ResponseData);
                        } else {
                            callBack.onFailure(command.Response);
                        }
                    }
                }, delay <= 0 ? DefaultDelay : delay);
            }
        }).start();
    }

    // 解锁密码
    @Override
    public void Unlock(final String password) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Unlock");

        final byte[] header = new byte[]{};
        // 测试PIN
        ExecutCMD(header, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));

                if (data != null) {
                    // A leading zero byte in the reply is reported as onUnlock(true, true),
                    // meaning unlocked with no password sent. The first argument says whether the
                    // device answered and the second whether it is unlocked.
                    if (data[0] == (byte) 0) {
                        if (_DataCallback != null)
                            _DataCallback.onUnlock(true, true);
                        return;
                    }

                    // 有密码
                    if (!StringUtil.IsNullOrEmpty(password) && Pattern.matches("[0-9]{6}", password)) {
                        char[] pas = password.toCharArray();
                        // Each digit character is cast to its ASCII code, so "123456" becomes the
                        // bytes 0x31 through 0x36.
                        byte[] content = new byte[]{(byte) pas[0], (byte) pas[1], (byte) pas[2], (byte) pas[3], (byte) pas[4], (byte) pas[5]};
                        ExecutCMD(header, content, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));

                                if (_DataCallback != null)
                                    _DataCallback.onUnlock(true, true);
                            }

                            @Override
                            public void onFailure(int response) {
                                Log.i(TAG, "onFailure: " + response);

                                if (_DataCallback != null)
                                    _DataCallback.onUnlock(true, false);
                            }
                        });
                        return;
                    }
                    // Reached when a PIN is required but the given password is missing or not six
                    // digits.
                    if (_DataCallback != null)
                        _DataCallback.onUnlock(true, false);
                }
            }

            @Override
            public void onFailure(int response) {
                Log.i(TAG, "onFailure: " + response);

                if (_DataCallback != null)
                    _DataCallback.onUnlock(false, false);
            }
        });
    }

    // 获取设备状态
    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetLogStatus");

        final byte[] header = new byte[]{};
        ExecutCMD(header, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    DeviceRecordType status = DeviceRecordType.Unknown;
                    // The status byte is read only when the reply has at least four bytes and the
                    // 16-bit value read from its first two bytes (passed in reversed order) is
                    // nonzero. Otherwise success is still reported, but with Unknown.
                    if (data != null && data.length > 3 && TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]}) > 0) {
                        // Byte 3 maps 0x01, 0x02, 0x04, 0x05, 0x10 and 0x11 to specific states;
                        // any other value becomes Initialize.
                        if (data[3] == (byte) 0x01)
                            status = DeviceRecordType.Stop;
                        else if (data[3] == (byte) 0x02)
                            status = DeviceRecordType.Stop_USB;
                        else if (data[3] == (byte) 0x04)
                            status = DeviceRecordType.Stop_StorageFull;
                        else if (data[3] == (byte) 0x05)
                            status = DeviceRecordType.Stop_App;
                        else if (data[3] == (byte) 0x10)
                            status = DeviceRecordType.Recording;
                        else if (data[3] == (byte) 0x11)
                            status = DeviceRecordType.Delay;
                        else
                            status = DeviceRecordType.Initialize;
                    }
                    if (_DataCallback != null)
                        _DataCallback.onGetLogStatus(true, status);
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null)
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    // 设置数据过滤条件
    @Override
    public void SetConfig(final long beginTime, final long endTime) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetConfig => " + "beginTime:" + beginTime + " endTime:" + endTime);

        final byte[] header = new byte[]{};
        // Step one of four: reads the record state into RecordStatus, using the same byte-3
        // mapping as GetLogStatus, for later use by RequestDataInfo.
        ExecutCMD(header, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));

                try {
                    if (data != null && data.length > 3 && TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]}) > 0) {
                        if (data[3] == (byte) 0x01)
                            RecordStatus = DeviceRecordType.Stop;
                        else if (data[3] == (byte) 0x02)
                            RecordStatus = DeviceRecordType.Stop_USB;
                        else if (data[3] == (byte) 0x04)
                            RecordStatus = DeviceRecordType.Stop_StorageFull;
                        else if (data[3] == (byte) 0x05)
                            RecordStatus = DeviceRecordType.Stop_App;
                        else if (data[3] == (byte) 0x10)
                            RecordStatus = DeviceRecordType.Recording;
                        else if (data[3] == (byte) 0x11)
                            RecordStatus = DeviceRecordType.Delay;
                        else
                            RecordStatus = DeviceRecordType.Initialize;
                    }

                    // An 11-byte filter that stays all zero when both times are 0. Otherwise byte
                    // 0 is 0x02, bytes 1 and 2 stay zero, bytes 3 to 6 hold the start and bytes 7
                    // to 10 hold the end, each in seconds, least significant byte first.
                    byte[] config = new byte[11];
                    if (!(beginTime == 0 && endTime == 0)) {
                        config[0] = 0x02;

                        long start = 0;
                        if (beginTime > 0)
                            start = (beginTime + (Timezone * 60000)) / 1000 + 1;
                        byte[] beginTimeBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(start), 8));
                        config[3] = beginTimeBytes[3];
                        config[4] = beginTimeBytes[2];
                        config[5] = beginTimeBytes[1];
                        config[6] = beginTimeBytes[0];

                        long end = 0;
                        if (endTime > 0)
                            end = (endTime + (Timezone * 60000)) / 1000;
                        byte[] endTimeBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(end), 8));
                        config[7] = endTimeBytes[3];
                        config[8] = endTimeBytes[2];
                        config[9] = endTimeBytes[1];
                        config[10] = endTimeBytes[0];
                    }

                    // Both values are cleared before the reply arrives, so a failed or short reply
                    // leaves zeros rather than values from an earlier configuration.
                    DataCount = 0;
                    BeginTime = 0;

                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(config));

                    ExecutCMD(new byte[]{}, config, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            try {
                                // The reply must be exactly 10 bytes. DataCount comes from bytes 1
                                // and 0, so data[0]=0x10 and data[1]=0x02 give hex 0210, which is
                                // 528. BeginTime comes from bytes 5 down to 2, read as seconds and
                                // turned into milliseconds.
                                if (data != null && data.length == 10) {
                                    DataCount = Integer.parseInt(
                                            HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                    BeginTime = Long.parseLong(
                                            HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000;

                                    // Removes the timezone offset that was added when the filter
                                    // was built, returning BeginTime to the caller's time base.
                                    BeginTime = BeginTime - Timezone * 60000;

                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);

                                    // With no records, success is reported at once; TimeSpan,
                                    // TemperatureUnit and Description keep whatever values they
                                    // had before.
                                    if (DataCount == 0) {
                                        if (_DataCallback != null) {
                                            _DataCallback.onSetConfig(true);
                                        }
                                        return;
                                    }

                                    // Step three reads the logging interval from bytes 1 and 0,
                                    // stored without scaling, and the unit flag from byte 6, where
                                    // 0x01 means Fahrenheit and anything else means Celsius. A
                                    // reply shorter than 7 bytes throws and is reported as
                                    // failure.
                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            try {
                                                TimeSpan = Integer.parseInt(
                                                        HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                TemperatureUnit = data[6] == (byte) 0x01 ? TemperatureUnitType.F : TemperatureUnitType.C;
                                                // Step four reads the device description as raw
                                                // bytes. onSetConfig(true) is sent only after every
                                                // step has succeeded.
                                                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        try {
                                                            if (Language.equals("")) {
                                                                Description = new String(data, "");
                                                            } else {
                                                                Description = new String(data, "UTF-8");
                                                            }

                                                            if (_DataCallback != null) {
                                                                _DataCallback.onSetConfig(true);
                                                            }
                                                        } catch (Exception ex) {
                                                            Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                            if (_DataCallback != null) {
                                                                _DataCallback.onSetConfig(false);
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int response) {
                                                        if (_DataCallback != null) {
                                                            _DataCallback.onSetConfig(false);
                                                        }
                                                    }
                                                });
                                            } catch (Exception ex) {
                                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                if (_DataCallback != null) {
                                                    _DataCallback.onSetConfig(false);
                                                }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int response) {
                                            if (_DataCallback != null) {
                                                _DataCallback.onSetConfig(false);
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                            }

                            // Reached when the filter reply is not 10 bytes long or its parsing
                            // threw.
                            if (_DataCallback != null) {
                                _DataCallback.onSetConfig(false);
                            }
                        }

                        @Override
                        public void onFailure(int response) {
                            if (_DataCallback != null) {
                                _DataCallback.onSetConfig(false);
                            }
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());

                    if (_DataCallback != null)
                        _DataCallback.onSetConfig(false);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }

    // 获取数据信息
    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "RequestDataInfo");

        // Posts a snapshot of the cached fields as 13 strings in a fixed index order that callers
        // rely on.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] data = new String[13];
                data[0] = "" + DataCount;
                data[1] = "" + BeginTime;
                data[2] = "" + TimeSpan;
                // Sends the enum's ordinal, so reordering DeviceRecordType changes the value
                // callers receive.
                data[3] = "" + RecordStatus.ordinal();
                data[4] = "" + DelayTime;
                data[5] = "" + (RepeatStart ? 1 : 0);
                data[6] = "" + TemperatureUnit.toString();
                data[7] = "" + (StopButton ? 1 : 0);
                data[8] = "" + StartMode;
                data[9] = "" + StartTime;
                data[10] = Description != null ? Description : "";
                data[11] = "";
                // -1000 is the "no value" marker for MKT and becomes an empty string.
                data[12] = MKT > -1000 ? "" + MKT : "";
                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(true, data);
            }
        });
    }

    // 获取警报参数
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetAlarm");
        // Cleared first, so a failed read leaves the list null rather than holding a previous
        // result.
        TempAlarmList = null;

        final byte[] header = new byte[]{};
        ExecutCMD(header, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    // Only a 12-byte reply is accepted, in two 6-byte halves (high, then low). In
                    // each half, byte 0 is an enable flag and byte 1 a second flag, each true only
                    // when it equals 0x1A; bytes 3 and 2 hold the alarm time, and bytes 5 and 4
                    // hold a signed limit in tenths.
                    if (data != null && data.length == 12) {
                        boolean waHigh = data[0] == (byte) 0x1A;
                        boolean adHigh = data[1] == (byte) 0x1A;

                        long waHighAlarmTime = Integer.parseInt(
                                HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        double highD = Integer.parseInt(
                                HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Two's complement on 16 bits: bytes 4 and 5 equal to 0x06 and 0xFF give
                        // hex FF06, which is 65286; subtracting 65536 gives -250, and dividing by
                        // 10 gives -25.0.
                        double waHighAD = highD > 32767 ? highD - 65536 : highD;
                        waHighAD = waHighAD / 10;

                        boolean waLow = data[6] == (byte) 0x1A;
                        boolean adLow = data[7] == (byte) 0x1A;

                        long waLowAlarmTime = Integer.parseInt(
                                HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double lowD = Integer.parseInt(
                                HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        double waLowAD = lowD > 32767 ? lowD - 65536 : lowD;
                        waLowAD = waLowAD / 10;

                        if (TempAlarmList == null)
                            TempAlarmList = new ArrayList<AlarmSetting>();
                        AlarmSetting alarmSetting = new AlarmSetting(waHigh, waHighAD, waLow, waLowAD, (adHigh ? 1 : 0), waHighAlarmTime, (adLow ? 1 : 0), waLowAlarmTime);
                        TempAlarmList.add(alarmSetting);
                        Log.i(TAG, "TempAlarmList A1: " + alarmSetting.toString());

                        if (_DataCallback != null) {
                            // Only one temperature alarm is reported; the other two alarm lists
                            // are passed as null.
                            _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                        }
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }

                if (_DataCallback != null) {
                    _DataCallback.onGetAlarm(false, null, null, null);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onGetAlarm(false, null, null, null);
                }
            }
        });
    }

    // 接受数据
    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Receive: " + isOpen);

        byte[] command = null;
        // Starting a download clears Buffer and the end flag, then sets the sync flag before the
        // start command is sent, so the first data packets are already routed to AddQueue.
        if (isOpen) {
            Buffer.clear();
            IsSynchronizing = true;
            IsEndPacketReceived = false;

            command = new byte[]{(byte) 0x6C, (byte) 0x01};
            // 提高优先级
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);
        } else {
            // Clearing IsSynchronizing also ends the WaitingReceived loop, which then calls
            // OnReceived with whatever has been buffered.
            command = new byte[]{(byte) 0x6C, (byte) 0x03};
            IsSynchronizing = false;
            // 恢复优先级
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);
        }

        try {
            // Blocks the calling thread for 500 ms after the connection-priority request and
            // before the command is sent.
            Thread.sleep(500);
        } catch (InterruptedException ex) {
        }

        if (isOpen) {
            // The watcher starts before the start command is written, so its 5000 ms quiet timeout
            // also covers the command round trip.
            WaitingReceived();
        }

        ExecutCMD(command, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onReceive(true, isOpen);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onReceive(false, isOpen);
                }
            }
        });
    }

    private void WaitingReceived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = new Date().getTime();
                int count = 0;
                while (IsSynchronizing) {
                    try {
                        // 结束包已收到且静默超过500ms, 或静默超过5000ms
                        if ((new Date().getTime() - start > 500 && IsEndPacketReceived) || new Date().getTime() - start > 5000) {
                            break;
                        }
                        // The timer restarts whenever Buffer has grown since the last check, so a
                        // long transfer does not time out while data is still flowing.
                        if (Buffer.size() > count)
                            start = new Date().getTime();
                        count = Buffer.size();
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                }
                // OnReceived runs on the main thread; it clears IsSynchronizing and parses the
                // buffer on its own worker thread.
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnReceived();
                    }
                });
            }
        }).start();
    }

    // 设置设备密码
    @Override
    public void SetPassword(int type, String newPassword) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPassword");

        // Byte 0 is the password type (1 gives 0x0A, 2 gives 0x1A, any other value gives 0). Bytes
        // 1 to 6 hold the character codes of a six-character password, or stay zero when the
        // password is null or has a different length. Unlike Unlock, the characters are not
        // required to be digits.
        byte[] header = new byte[7];
        if (type > 0) {
            if (type == 1)
                header[0] = 0x0A;
            else if (type == 2)
                header[0] = 0x1A;
        }
        if (newPassword != null && newPassword.length() == 6) {
            char[] pas = newPassword.toCharArray();
            header[1] = (byte) pas[0];
            header[2] = (byte) pas[1];
            header[3] = (byte) pas[2];
            header[4] = (byte) pas[3];
            header[5] = (byte) pas[4];
            header[6] = (byte) pas[5];
        }

        // onPassword(true) is sent only after this command and the follow-up command both succeed.
        ExecutCMD(new byte[]{}, header, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_DataCallback != null)
                            _DataCallback.onPassword(true);
                    }

                    @Override
                    public void onFailure(int response) {
                        if (_DataCallback != null)
                            _DataCallback.onPassword(false);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }

    // 开始记录指令
    @Override
    public void SetStart() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetStart");

        // A single command without a body; its OK or failure maps directly to onStart.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override

            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }

    // 停止记录指令
    @Override
    public void SetStop() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetStop");

        // A single command without a body; its OK or failure maps directly to onStop.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override

            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }

    // 清除记录数据指令
    @Override
    public void ClearFlash() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "ClearFlash");

        // Three commands in sequence, each sent only after the previous one succeeds; a failure at
        // any step reports onClearFlash(false).
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                int time = (int) (new Date().getTime() / 1000);

                byte[] content = new byte[]{};
                // The middle step uses the fixed header 0x43 0x52 and an empty body.
                ExecutCMD(new byte[]{(byte) 0x43, (byte) 0x52}, content, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // The final step waits 500 ms instead of DefaultDelay before reporting.
                        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (_DataCallback != null)
                                    _DataCallback.onClearFlash(true);
                            }

                            @Override
                            public void onFailure(int response) {
                                if (_DataCallback != null)
                                    _DataCallback.onClearFlash(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int response) {
                        if (_DataCallback != null)
                            _DataCallback.onClearFlash(false);
                    }
                });
            }

            @Override

            public void onFailure(int response) {
                if (_DataCallback != null)
                    _DataCallback.onClearFlash(false);
            }
        });
    }

    @Override
    public void SetFligthMode() {
    }

    /**
     * 进行分包处理
     *
     * @param data 待分包的数据
     */
    private void AddQueue(byte[] data) {
        if (data == null || data.length == 0)
            return;

        synchronized (this) {
            try {

                // Joins any leftover partial frame with the new packet so that frames split across
                // notifications are rebuilt.
                byte[] buffer = data;
                if (BufferTemp != null) {
                    buffer = BytesUtil.MergeTowBytes(BufferTemp, data);
                    BufferTemp = null;
                }

                int offsetIndex = 0;
                // Each frame starts with a 2-byte length value, and the whole frame is that value
                // plus 2. For example, in a 25-byte buffer whose first length reads 20, bytes 0 to
                // 21 form one frame; if the next length reads 10, its 12 bytes exceed the 3
                // remaining, so those 3 bytes are kept in BufferTemp.
                while (offsetIndex + 2 <= buffer.length) {

                    int subLen = TypeConvertUtil.GetDeivceUint16(new byte[]{buffer[offsetIndex], buffer[offsetIndex + 1]}) + 2;
                    if (offsetIndex + subLen > buffer.length) {
                        break;
                    }

                    Subcontract(BytesUtil.CloneRange(buffer, offsetIndex, subLen));
                    offsetIndex += subLen;
                }
                if (offsetIndex < buffer.length) {
                    BufferTemp = BytesUtil.CloneRange(buffer, offsetIndex, buffer.length - offsetIndex);
                }

                // Progress is the number of buffered samples as a percentage of DataCount, capped
                // at 100; 264 of 528 gives 50. When DataCount is 0, the float division gives
                // infinity, which casts to the largest int and is capped to 100, or NaN, which
                // casts to 0 when Buffer is empty.
                int temp = (int) ((float) Buffer.size() / DataCount * 100.0);
                OnProgress(temp > 100 ? 100 : temp);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    // 分包
    private void Subcontract(byte[] data) {
        try {
            // The length value covers the type byte at index 2 plus the payload, so valueLen is
            // the payload size alone.
            int len = TypeConvertUtil.GetDeivceUint16(new byte[]{data[0], data[1]});
            int valueLen = len - 1;
            // Type 0x00 carries only a record count, which is logged and otherwise ignored.
            if (data[2] == 0x00) {
                int dataCount = Integer.parseInt(
                        HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16);

                Log.i(TAG, "Subcontract: DataCount = " + dataCount);
            } else if (data[2] == 0x01) {
                int count = valueLen / 6;
                for (int i = 0; i < count; i++) {
                    byte[] temp = BytesUtil.CloneRange(data, i * 6 + 3, 6);
                    Buffer.add(temp);
                }
            } else if (data[2] == 0x02) {
                int count = valueLen / 2;
                for (int i = 0; i < count; i++) {
                    byte[] temp = BytesUtil.CloneRange(data, i * 2 + 3, 2);
                    // Prepending the 4-byte little-endian time gives these entries the same 6-byte
                    // layout as type 0x01, so LoggingDataAnalysis handles all entries alike.
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), temp));

                    DataDateTime = DataDateTime + DataTimeSpan;
                }
            } else if (data[2] == 0x03) {
                // Type 0x03 starts with a 4-byte start time at bytes 3 to 6 and a 4-byte interval
                // at bytes 7 to 10, both in seconds and least significant byte first.
                DataDateTime = Long.parseLong(
                        HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16) * 1000;
                DataTimeSpan = Long.parseLong(
                        HexUtil.formatHexString(new byte[]{data[10], data[9], data[8], data[7]}), 16) * 1000;

                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan + "");

                // Subtracting 9 removes the type byte and the 8 header bytes. For a length of 13,
                // (13 - 9) / 2 gives 2 samples at bytes 11 to 12 and 13 to 14, filling the 15-byte
                // frame.
                int count = (len - 9) / 2;
                for (int i = 0; i < count; i++) {
                    byte[] temp = BytesUtil.CloneRange(data, i * 2 + 11, 2);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), temp));

                    DataDateTime = DataDateTime + DataTimeSpan;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    // Progress事件
    protected void OnProgress(int progress) {
        Date now = new Date();
        long val = now.getTime() - _ProgressRefreshTime.getTime();
        // Skips reports made within 100 ms of the previous one, except 100, which is always sent;
        // the reference time moves only when a report is actually sent.
        if (progress != 100 && val <= 100) {
            return;
        }

        if (_DataCallback != null)
            _DataCallback.onProgress(progress);

        _ProgressRefreshTime = now;
    }

    // 获取所有指令接受消息
    protected void OnReceived() {
        // Clearing the flag first sends any later notifications back to command handling rather
        // than into Buffer.
        IsSynchronizing = false;
        // An empty download is reported as onData(null), not as an empty list.
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onData(null);
                }
            });

            return;
        } else {
            // The shared Data list is cleared and refilled on a worker thread, then the same list
            // object is passed to onData, so the next download clears what the caller received.
            Data.clear();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int index = 0;
                        while (true) {
                            if (Buffer.size() > 0) {
                                byte[] temp = Buffer.remove();
                                LoggingData temphld = LoggingDataAnalysis(index, temp);
                                // The index counts only accepted entries, so the numbering stays
                                // continuous.
                                if (temphld != null) {
                                    Data.add(temphld);
                                    index++;
                                }
                            } else {
                                break;
                            }
                        }
                        // Delivered on the main thread 100 ms after parsing ends; if parsing
                        // throws, onData is not called.
                        _MainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (_DataCallback != null)
                                    _DataCallback.onData(Data);
                            }
                        }, 100);
                    } catch (Exception ex) {
                        Log.e(TAG, "OnReceived => " + ex.toString());
                    }
                }
            }).start();
        }
    }

    /***************************
     * LoggingData 解析
     ***************************/

    public LoggingData LoggingDataAnalysis(int index, byte[] data) {

        // -1000 is the "no reading" marker: humidity always keeps it here, and temperature keeps
        // it if parsing fails.
        long date = 0;
        double temperature = -1000, humidity = -1000;
        try {
            // Bytes 0 to 3 are seconds, least significant byte first, converted to milliseconds.
            date = Long.parseLong(HexUtil.formatHexString(new byte[]{data[3], data[2], data[1], data[0]}), 16) * 1000;
            // The value in bytes 5 and 4 is sign and magnitude in tenths rather than two's
            // complement. If the binary string lists the 16 bits in order, bytes 4 and 5 equal to
            // 0xFA and 0x80 give a sign bit of 1 and a magnitude of 250, which is -25.0.
            String binary = HexUtil.formatBinaryString(new byte[]{data[5], data[4]}).toUpperCase();
            if (HexUtil.formatHexString(new byte[]{data[5], data[4]}).substring(0, 2).toUpperCase().equals("")) {
                temperature = -1000;
            } else {
                if (binary.substring(0, 1).equals("1")) {
                    temperature = (Integer.parseInt(("0" + binary.substring(1)), 2) / (double) 10) * -1;
                } else {
                    temperature = (Integer.parseInt(("0" + binary.substring(1)), 2) / (double) 10);
                }
            }
        } catch (Exception ex) {
            // An exception still returns an entry, with whatever date was parsed and the -1000
            // marker for temperature, so a malformed sample does not stop the list.
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        return new LoggingData(index, temperature, humidity, LoggingData.DataType.Normal, date);
    }

    public byte[] GetDeviceTimeBytes(long time) {
        try {
            // Converts milliseconds to seconds and produces 4 bytes, least significant first;
            // 1,001,000 ms gives 1001, hex 000003E9, which becomes E9 03 00 00. It returns null if
            // the conversion throws.
            byte[] temp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(time / 1000), 8));
            return new byte[]{temp[3], temp[2], temp[1], temp[0]};
        } catch (Exception ex) {
            return null;
        }
    }

    // 获取Mark
    @Override
    public void GetMark() {

    }

    @Override
    public void SetMark() {

    }

    // 设置设备时间
    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }
}
