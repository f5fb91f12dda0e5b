/*
 * Drives a Bluetooth LE data logger through BleManager, reading and writing characteristics of one
 * service and reporting each outcome through the IDataCallback given to Initialize. Initialize
 * must run first, because every other operation returns silently while no device is set. Each
 * command (unlock, password, start, stop, configuration, alarm read) is a single BleManager read
 * or write, while RequestDataInfo chains eight reads into one string array. A download works in
 * stages: Receive(true) subscribes to notifications, AddQueue turns each notification into entries
 * holding a four-byte timestamp followed by three sample bytes, a watcher thread ends the transfer
 * after five idle seconds, and OnReceived decodes the queue into LoggingData on a background
 * thread. Results posted through the main-looper Handler reach the caller on the UI thread; those
 * raised inside BleManager callbacks run on whatever thread BleManager uses.
 */
package com.obvania.devices.bt05;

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
 * 数据处理管理器
 */
public class DataManager extends DataManagerBase {

    public final String TAG = "DataManager";

    // Service
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    // Characteristic
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic written by SetConfig with the nine-byte begin/end frame.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic whose notifications carry logged samples while Receive(true) is active;
     * Receive(false) unsubscribes from it.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Bound to the main looper so that results from the watcher and decoding threads, and progress
     * updates, reach the caller on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by Receive(true) and cleared by Receive(false) and OnReceived; while it is false,
     * incoming notifications are ignored and the watcher loop stops.
     */
    public boolean IsSynchronizing = false;

    /**
     * Expected number of samples, used as the denominator of the progress percentage;
     * RequestDataInfo sets it and count packets arriving in AddQueue overwrite it.
     */
    public int DataCount = 0;
    /**
     * AddQueue fills it on the notification thread and OnReceived's decoding thread drains it;
     * additions and polls take the DataManager lock, but size checks do not.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    /**
     * Reported as the second field of RequestDataInfo's result; nothing in this class assigns it.
     */
    public long BeginTime = 0l;
    /**
     * Sampling interval, read by RequestDataInfo from two big-endian bytes and reported in its
     * result.
     */
    public long TimeSpan = 0l;
    /**
     * Decoded records passed to onData; each OnReceived clears and refills this same list, so a
     * caller holding it sees the contents change on the next download.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();
    private int Timezone = 0;
    /**
     * Updated from the status characteristic by GetLogStatus and RequestDataInfo: a first byte of
     * 1 means Recording, and any other value means Stop_App.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    private long DelayTime = 0l;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0l;
    private String Description = null;
    private String Note = null;
    /**
     * Five raw text blocks of 20, 20, 20, 20 and 16 bytes filled by RequestDataInfo; the first two
     * form the note and the last three form the description.
     */
    private List<byte[]> OtherBytes = new ArrayList<byte[]>();
    /**
     * Alarm limits from GetAlarm; each call resets it to null first, so a read that fails before
     * parsing reports null rather than a stale list.
     */
    private List<AlarmSetting> TempAlarmList = null;
    /**
     * Running timestamp in seconds for the next queued sample; type-1 packets seed it and AddQueue
     * advances it by DataTimeSpan after each sample.
     */
    long DataDateTime = 0l;
    /**
     * Seconds between consecutive samples, taken from the same type-1 packets.
     */
    long DataTimeSpan = 0l;

    /**
     * 初始化
     * device  设备
     * callback 回调
     */
    @Override
    public void Initialize(Object device, IDataCallback callback) {
        // Stores the device, cast to BleDevice, and the callback used by every later operation; a
        // device of another type throws ClassCastException. A null argument throws before anything
        // is stored, so any earlier device and callback stay in place.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        else if (callback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        _BleDevice = (BleDevice)device;
        _DataCallback = callback;
    }

    /**
     * 解锁
     * 写password到Characteristic，解锁
     * password 密码
     */
    @Override
    public void Unlock(String password) {
        // The password must be exactly six ASCII digits. Each digit is written as one byte holding
        // its numeric value, so "123456" becomes {1, 2, 3, 4, 5, 6} rather than character codes. A
        // malformed password writes nothing and posts onUnlock(true, false) on the main thread.
        // The write result is reported directly from the BLE callback as onUnlock(true, true) or
        // onUnlock(true, false).
        if (_BleDevice == null)
            return;
        Log.i(TAG, "Unlock");
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 提示：密码错误
                    if (_DataCallback != null)
                        _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }
        byte[] pwd = new byte[] {
            (byte)Integer.parseInt(password.substring(0, 1)),
            (byte)Integer.parseInt(password.substring(1, 2)),
            (byte)Integer.parseInt(password.substring(2, 3)),
            (byte)Integer.parseInt(password.substring(3, 4)),
            (byte)Integer.parseInt(password.substring(4, 5)),
            (byte)Integer.parseInt(password.substring(5, 6))
        };
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, pwd, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // 回调：写成功
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // 回调：写失败
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, false);
            }
        });
    }

    /**
     * 获取记录状态
     */
    @Override
    public void GetLogStatus() {
        // Reads the status characteristic that SetStart and SetStop write. On success it maps the
        // first byte into RecordStatus and reports it; on failure it reports Unknown.
        if (_BleDevice == null)
            return;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (data[0] == 1)
                    RecordStatus = DeviceRecordType.Recording;
                else
                    RecordStatus = DeviceRecordType.Stop_App;
                // 回调：成功
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(true, RecordStatus);
            }

            @Override
            public void onReadFailure(BleException exception) {
                // 回调：失败
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    /**
     * 设置日志
     * @param beginTime 开始时间
     * @param endTime   结束时间
     */
    @Override
    public void SetConfig(long beginTime, long endTime) {
        // Builds a nine-byte frame: bytes 0-3 hold beginTime and bytes 4-7 hold endTime, each in
        // whole seconds and big-endian, and byte 8 is 1. A time of zero or less leaves its four
        // bytes at zero.
        if (_BleDevice == null)
            return;
        byte[] config = new byte[9];
        config[0] = 0;
        config[1] = 0;
        config[2] = 0;
        config[3] = 0;
        long begin = beginTime / 1000;
        if (begin > 0) {
            // Seconds become an eight-digit hex string and then four bytes. For example, 3,600,000
            // ms gives 3600 s, hex "e10", padded to "00000e10", so the bytes are 00 00 0E 10.
            byte[] by = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(begin), 8));
            config[0] = by[0];
            config[1] = by[1];
            config[2] = by[2];
            config[3] = by[3];
        }
        config[4] = 0;
        config[5] = 0;
        config[6] = 0;
        config[7] = 0;
        long end = endTime / 1000;
        if (end > 0) {
            byte[] by = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(end), 8));
            config[4] = by[0];
            config[5] = by[1];
            config[6] = by[2];
            config[7] = by[3];
        }
        config[8] = 1;
        // onSetConfig reports the write result directly, and nothing is retried.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, config, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // 回调：写成功
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // 回调：写失败
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * 获取数据详细
     */
    @Override
    public void RequestDataInfo() {
        // Runs eight reads strictly one after another, each started from the previous read's
        // success callback, so only one request is outstanding at a time. It reports
        // onRequestDataInfo with the assembled array after the last read, or with (false, null)
        // when a read fails or a caught parsing step throws.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "RequestDataInfo");
        // Fresh zero-filled blocks on every call, so a block whose reply comes back short holds
        // zeros instead of text from an earlier call.
        OtherBytes = new ArrayList<byte[]>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);
        // TimeSpan
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] timeSpan) {
                try {
                    // Big-endian: bytes {0x00, 0x3C} format as "003c" and parse to 60.
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[] { timeSpan[0], timeSpan[1] }), 16);
                    Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);
                    // DataCount
                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] flashData) {
                            try {
                                // The bytes are swapped before parsing, so this count is
                                // little-endian: {0x2C, 0x01} formats as "012c" and parses to 300.
                                DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[] { flashData[1], flashData[0] }), 16);
                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);
                                // OtherBytes0
                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] otherBytes0) {
                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (otherBytes0 != null ? HexUtil.formatHexString(otherBytes0) : ""));
                                        // Only the first 20 bytes are kept; a null or shorter
                                        // reply leaves the zero block in place.
                                        if (otherBytes0 != null && otherBytes0.length >= 20)
                                            OtherBytes.set(0, BytesUtil.CloneRange(otherBytes0, 0, 20));
                                        // OtherBytes1
                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] otherBytes1) {
                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (otherBytes1 != null ? HexUtil.formatHexString(otherBytes1) : ""));
                                                if (otherBytes1 != null && otherBytes1.length >= 20)
                                                    OtherBytes.set(1, BytesUtil.CloneRange(otherBytes1, 0, 20));
                                                // OtherBytes2
                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] otherBytes2) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (otherBytes2 != null ? HexUtil.formatHexString(otherBytes2) : ""));
                                                        if (otherBytes2 != null && otherBytes2.length >= 20)
                                                            OtherBytes.set(2, BytesUtil.CloneRange(otherBytes2, 0, 20));
                                                        // OtherBytes3
                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] otherBytes3) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (otherBytes3 != null ? HexUtil.formatHexString(otherBytes3) : ""));
                                                                if (otherBytes3 != null && otherBytes3.length >= 20)
                                                                    OtherBytes.set(3, BytesUtil.CloneRange(otherBytes3, 0, 20));
                                                                // OtherBytes4
                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] otherBytes4) {
                                                                        Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (otherBytes4 != null ? HexUtil.formatHexString(otherBytes4) : ""));
                                                                        // The last block is 16 bytes, so the five blocks
                                                                        // total 96 bytes.
                                                                        if (otherBytes4 != null && otherBytes4.length >= 16)
                                                                            OtherBytes.set(4, BytesUtil.CloneRange(otherBytes4, 0, 16));
                                                                        // OtherBytes を解析
                                                                        try {
                                                                            // The note spans blocks 0 and 1 (40 bytes); it goes
                                                                            // through TrimEnd before UTF-8 decoding and trim()
                                                                            // after.
                                                                            byte[] noteBytes = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (noteBytes != null)
                                                                                Note = new String(noteBytes, "UTF-8").trim();
                                                                            // The description joins blocks 2, 3 and 4 (56
                                                                            // bytes), and only trim() is applied after decoding.
                                                                            // String.trim also removes NUL characters, so zero
                                                                            // padding at either end disappears.
                                                                            byte[] descriptionBytes = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (descriptionBytes != null)
                                                                                Description = new String(descriptionBytes, "UTF-8").trim();
                                                                            // Currentstate
                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] currentState) {
                                                                                    // Same mapping as GetLogStatus; the status is read
                                                                                    // again here so the reported state is current at the
                                                                                    // end of the chain.
                                                                                    if (currentState[0] == 1)
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    else
                                                                                        RecordStatus = DeviceRecordType.Stop_App;
                                                                                    // Thirteen fields in fixed positions: count, begin
                                                                                    // time, interval, status ordinal, delay, repeat
                                                                                    // flag, unit name, stop-button flag, start mode,
                                                                                    // start time, description, note, and an empty last
                                                                                    // field. Delay, repeat flag, unit, stop-button flag,
                                                                                    // start mode and start time are private fields that
                                                                                    // no method here assigns, so they carry their
                                                                                    // declared values (0, 0, C, 0, -1, 0).
                                                                                    String[] result = new String[] {
                                                                                        "" + DataCount,
                                                                                        "" + BeginTime,
                                                                                        "" + TimeSpan,
                                                                                        "" + RecordStatus.ordinal(),
														                                "" + DelayTime,
                                                                                        "" + (RepeatStart ? 1 : 0),
                                                                                        "" + TemperatureUnit.toString(),
                                                                                        "" + (StopButton ? 1 : 0),
                                                                                        "" + StartMode,
                                                                                        "" + StartTime,
                                                                                        Description != null ? Description : "",
                                                                                        Note != null ? Note : "",
                                                                                        ""
                                                                                    };
                                                                                    // 返回数据

                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(true, result);
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    // 回调：失败

                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            });
                                                                        }
                                                                        catch (Exception err) {
                                                                            // 返回数据
                                                                            if (_DataCallback != null)
                                                                                _DataCallback.onRequestDataInfo(false, null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        // 回调：失败
                                                                        // 返回数据
                                                                        if (_DataCallback != null)
                                                                            _DataCallback.onRequestDataInfo(false, null);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                // 回调：失败
                                                                // 返回数据
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        // 回调：失败
                                                        // 返回数据
                                                        if (_DataCallback != null)
                                                            _DataCallback.onRequestDataInfo(false, null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                // 回调：失败
                                                // 返回数据
                                                if (_DataCallback != null)
                                                    _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        // 回调：失败
                                        // 返回数据
                                        if (_DataCallback != null)
                                            _DataCallback.onRequestDataInfo(false, null);
                                    }
                                });
                            }
                            catch (Exception err) {
                                // 返回数据
                                if (_DataCallback != null)
                                    _DataCallback.onRequestDataInfo(false, null);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            // 回调：失败
                            // 返回数据
                            if (_DataCallback != null)
                                _DataCallback.onRequestDataInfo(false, null);
                        }
                    });
                }
                catch (Exception err) {
                    // 返回数据
                    if (_DataCallback != null)
                        _DataCallback.onRequestDataInfo(false, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                // 回调：失败
                // 返回数据
                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(false, null);
            }
        });
    }

    /**
     * 获取报警信息
     */
    @Override
    public void GetAlarm() {
        // Reads two signed bytes as the upper and lower limit, so 0xFB reads as -5. It reports a
        // one-entry list whose AlarmSetting has true beside each limit and zero for the other
        // arguments. A reply shorter than two bytes throws before the list exists and is reported
        // as failure with a null list.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "GetAlarm");
        TempAlarmList = null;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    double upper = data[0];
                    double lower = data[1];
                    if (TempAlarmList == null)
                        TempAlarmList = new ArrayList<AlarmSetting>();
                    AlarmSetting alarmSetting = new AlarmSetting(true, upper, true, lower, 0, 0l, 0, 0l);
                    TempAlarmList.add(alarmSetting);
                    // 数据返回
                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                }
                catch (Exception err) {
                    // 回调：失败
                    if (_DataCallback != null) {
                        _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                    }
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                // 数据返回
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
            }
        });
    }

    /**
     * 接收方法
     * @param isOpen 开始
     */
    @Override
    public void Receive(boolean isOpen) {
        // With isOpen true it starts a download: it clears leftovers, sets the flag, requests
        // connection priority 1, subscribes to notifications and starts the watcher thread. With
        // false it ends the transfer and unsubscribes, and onReceive(true, false) is posted
        // whatever the unsubscribe does.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "Receive: " + isOpen);
        if (isOpen) {
            // Clearing first keeps entries left from an earlier, unfinished transfer out of this
            // one.
            Buffer.clear();
            IsSynchronizing = true;
            // Only Receive(false) sets the priority back to 0.
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);
            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                // onNotifySuccess reports only the subscription; samples arrive later through
                // onCharacteristicChanged.
                @Override
                public void onNotifySuccess() {
                    // 回调：设置成功
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    // 回调：设置失败
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(false, isOpen);
                    }
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // 接收数据，计算逻辑处理
                    // 接收数据添加到 Buffer
                    synchronized (this) {
                        if (data != null && data.length > 0) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Notifications that arrive after OnReceived or Receive(false) cleared
                            // the flag are dropped.
                            if (IsSynchronizing)
                                AddQueue(data);
                        }
                    }
                }
            });
            // Every 100 ms the watcher compares Buffer's size with its last check and restarts a
            // five-second idle timer whenever the queue has grown. When the timer expires or the
            // flag is cleared, it posts OnReceived to the main thread, so calling Receive(false)
            // during a transfer still runs OnReceived.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long time = new Date().getTime();
                    int bufSize = 0;
                    // 超过5秒没有新数据则结束接收
                    while (IsSynchronizing) {
                        try {
                            if (new Date().getTime() - time > 5000) {
                                break;
                            }
                            if (Buffer.size() > bufSize)
                                time = new Date().getTime();
                            bufSize = Buffer.size();
                            Thread.sleep(100);
                        }
                        catch (Exception err) {}
                    }
                    // 主线程执行 OnReceived
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        }
        else {
            // Clearing the flag first stops AddQueue from queueing and lets the watcher loop exit
            // after at most one 100 ms sleep.
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调：停止notify完成
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }
            });
        }
    }

    /**
     * 设置密码
     */
    @Override
    public void SetPassword(int type, String password) {
        // Unlike Unlock, which demands exactly six digits, this accepts a longer string and sends
        // only its first six characters, so "1234567" writes {1, 2, 3, 4, 5, 6}.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetPassword");
        // Fewer than six characters, or a non-digit among the first six, writes nothing and posts
        // onPassword(false) on the main thread. Digits are encoded as in Unlock and
        // written to the same characteristic.
        byte[] pwd;
        try {
            pwd = new byte[] {
                (byte)Integer.parseInt(password.substring(0, 1)),
                (byte)Integer.parseInt(password.substring(1, 2)),
                (byte)Integer.parseInt(password.substring(2, 3)),
                (byte)Integer.parseInt(password.substring(3, 4)),
                (byte)Integer.parseInt(password.substring(4, 5)),
                (byte)Integer.parseInt(password.substring(5, 6))
            };
        }
        catch (NumberFormatException | IndexOutOfBoundsException err) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调：密码格式错误
                    if (_DataCallback != null)
                        _DataCallback.onPassword(false);
                }
            });
            return;
        }
        // Success and failure of the write are reported directly from the BLE callback, not
        // posted.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, pwd, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // 回调：写成功
                if (_DataCallback != null)
                    _DataCallback.onPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // 回调：写失败
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * 设置开始记录
     */
    @Override
    public void SetStart() {
        // Writes the single byte 1 to the status characteristic that GetLogStatus reads, and
        // reports the write result through onStart.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetStart");
        byte[] cmd = new byte[] { 1 };
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", cmd, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // 回调：写成功
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // 回调：写失败
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }

    /**
     * 设置停止记录
     */
    @Override
    public void SetStop() {
        // Writes the single byte 0 to the same status characteristic, and reports the result
        // through onStop.
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetStop");
        byte[] cmd = new byte[] { 0 };
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", cmd, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                // 回调：写成功
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                // 回调：写失败
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }

    /**
     * 添加数据到队列中
     * @param data 原始数据
     */
    private void AddQueue(byte[] data) {
        // Decodes one notification. Types 1, 2 and 3 are recognised; every other type value takes
        // the six-sample branch. Type 2 with length 4 and type 3 with length 6 carry only a
        // big-endian sample count in bytes 2-3. A type-1 packet of at least 8 bytes resets the
        // running clock from bytes 2-5 and the interval from bytes 6-9 before its own samples. Any
        // exception drops the packet and is only logged.
        synchronized(this) {
            try {
                // The type is the top three bits of byte 0. For example, 0x45 gives "1000101",
                // padded to "01000101", prefix "010", so type 2.
                int type = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8).substring(0, 3), 2);
                Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(data, 0, 2)).substring(3), 2);
                if (data.length == 4 && type == 2) {
                    // Bytes 2-3 are big-endian: 0x02 0x58 formats as "0258" and parses to 600.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                }
                if (data.length == 6 && type == 3) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                }
                if (data.length >= 8 && type == 1) { // by[2-5]:datetime by[6-9]:timespan
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 6, 4)), 16);
                }
                // Count packets carry no samples, so they return here before the progress update.
                if (type == 2 || type == 3)
                    return;
                // Type 1 holds up to three samples at offsets 10, 13 and 16. Each is queued behind
                // the four bytes of the current DataDateTime, which then advances by DataTimeSpan.
                // With a clock of 1000 s and an interval of 60 s, a 19-byte packet queues stamps
                // 1000, 1060 and 1120.
                if (type == 1) {
                    if (data.length >= 13) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }
                else {
                    // Every other type holds up to six samples at offsets 2, 5, 8, 11, 14 and 17,
                    // stamped the same way. The packet length decides how many, so a 14-byte
                    // packet yields four.
                    if (data.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (data.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }
                // Percentage of the expected count: 150 queued out of 600 gives 25, and anything
                // above 100 is capped. With DataCount at 0, the float division gives infinity
                // (capped to 100) or NaN, which the int cast turns into 0.
                int progress = (int)((float)Buffer.size() / (float)DataCount * 100.0);
                OnProgress(progress > 100 ? 100 : progress);
            }
            catch(Exception err) {
                Log.e(TAG, "AddQueue: Exception => " + err.toString());
            }
        }
    }

    /**
     * Time of the last posted progress update; OnProgress uses it for throttling.
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * 进度
     * @param progress 进度
     */
    protected void OnProgress(int progress) {
        // Posts at most one update per 100 ms, except for 100, which always gets through so the
        // final value is not lost. The timestamp moves only when an update is actually posted.
        Date now = new Date();
        long span = now.getTime() - _ProgressRefreshTime.getTime();
        if (progress != 100 && span <= 100)
            return;
        // 主线程执行
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                // 回调：进度
                if (_DataCallback != null)
                    _DataCallback.onProgress(progress);
            }
        });
        _ProgressRefreshTime = now;
    }

    /**
     * 接收完成
     * 在后台处理 Buffer 数据转化为 LoggingData
     */
    protected void OnReceived() {
        // 停止同步
        IsSynchronizing = false;
        // 异常判断
        if (Buffer.size() == 0) {
            // Runs on the main thread, posted by the watcher; the flag was cleared just above, so
            // late notifications are dropped. An empty queue reports onData(null) rather than an
            // empty list.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // 回调：数据
                    if (_DataCallback != null)
                        _DataCallback.onData(null);
                }
            });
            return;
        }
        // 解析数据
        Data.clear();
        // Decoding runs off the main thread into the list that was just cleared. Each polled entry
        // gets the next index starting from 0, and polls take the DataManager lock to keep them
        // apart from AddQueue's additions. The finished list goes to onData after a 100 ms delay.
        // An exception from any entry abandons the rest and is only logged, so no onData follows.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;
                    while (Buffer.size() > 0) {
                        byte[] data;
                        synchronized (DataManager.this) {
                            data = Buffer.poll();
                        }
                        if (data == null)
                            break;
                        LoggingData log = LoggingDataAnalysis(index, data);
                        if (log != null)
                            Data.add(log);
                        index++;
                    }
                    // 主线程执行
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // 回调：数据
                            if (_DataCallback != null)
                                _DataCallback.onData(Data);
                        }
                    }, 100);
                }
                catch(Exception err) {
                    Log.e(TAG, "OnReceived => " + err.toString());
                }
            }
        }).start();
    }

    /**
     * 数据解析
     * @param index 索引
     * @param data  数据
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] data) {
        // Reads the entry as a bit string: bits 0-31 are the timestamp in seconds (0x00000E10
        // gives 3,600,000 ms), and bits 39-49 hold an 11-bit reading.
        String binary = HexUtil.formatBinaryString(data);
        long timestamp = Long.parseLong(binary.substring(0, 32), 2) * 1000;
        Integer.parseInt("0" + binary.substring(32, 39), 2);
        double val = Integer.parseInt(binary.substring(39, 50), 2);
        // Raw values of 1250 and above wrap below zero by subtracting 2048, then every value is
        // scaled by 0.1: 253 gives 25.3 and 2000 gives -4.8.
        double value = val >= 1250 ? val - 2048 : val;
        value /= 10;
        // A result outside -200 to 600 becomes -1000, the same value passed as the record's second
        // reading.
        value = value >= -200 && value <= 600 ? value : -1000;
        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(timestamp) + " " + value);
        // Each record carries the caller's index, type Normal and the timestamp in milliseconds.
        LoggingData result = new LoggingData(index, value, -1000, LoggingData.DataType.Normal, timestamp);
        return result;
    }

    /**
     * CRCコード
     */
    public String CRC(byte[] data) {
        // Adds the bytes as signed values modulo 65535 and returns the last two hex digits. For
        // example, {0x01, 0x02, 0x03} sums to 6, which pads to "06". A negative sum prints in
        // 32-bit two's complement, so {(byte)0xFF} gives "ff".
        int val = 0;
        for (int i = 0; i < data.length; i++)
            val = (val + data[i]) % 65535;
        String crc = Integer.toHexString(val);
        if (crc.length() % 2 > 0)
            crc = "0" + crc;
        crc = crc.substring(crc.length() - 2);
        return crc;
    }

    /**
     * These overrides are empty: the calls send nothing to the device and never invoke the
     * callback, so a caller waiting for a result gets none.
     */
    @Override
    public void ClearFlash() {}

    @Override
    public void GetMark() {}

    @Override
    public void Notify() {}

    /**
     * Every argument is ignored.
     */
    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {}

    @Override
    public void SetFligthMode() {}

    @Override
    public void SetMark() {}
}
