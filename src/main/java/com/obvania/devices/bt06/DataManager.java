/*
 * Drives a Bluetooth LE data logger through one write characteristic and one notify
 * characteristic, reporting every outcome to the IDataCallback given to Initialize. Each operation
 * builds a Command and sends it through ExecutCMD, which stores it in CMD so that Notify's handler
 * can feed the device's reply into it, then polls its status on a background thread and posts
 * onSuccess or onFailure to the main thread. Multi-step operations such as SetConfig and GetAlarm
 * chain further commands inside those callbacks. Notify must be subscribed before any command can
 * receive a reply. During a download opened by Receive(true), notifications skip the command path:
 * AddQueue rebuilds length-prefixed frames, Subcontract splits them into 8-byte records in Buffer,
 * and once the stream goes quiet OnReceived decodes them into LoggingData off the main thread.
 */
package com.obvania.devices.bt06;

import android.bluetooth.BluetoothGatt;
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
import com.obvania.devices.bt06.Command.Command;
import com.obvania.devices.bt06.Command.CommandCallBack;
import com.obvania.devices.bt06.Command.CommandStatus;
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
 * _BleDevice and _DataCallback come from DataManagerBase; every public operation returns silently
 * until Initialize has set the device.
 */
public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    /**
     * Service and characteristic identifiers handed to BleManager: TX is used for every write in
     * ExecutCMD and RX for the subscription in Notify.
     */
    public final String DATA_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    /**
     * Used to post results and the end of a download onto the main looper, so most IDataCallback
     * calls arrive on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the most recently issued command is kept here; the notify handler passes replies to
     * whatever this field holds when a packet arrives.
     */
    private Command CMD = null;

    /**
     * Switches the notify handler between command replies and download data, and keeps the
     * WaitingReceived loop running while true.
     */
    public boolean IsSynchronizing = false;
    /**
     * Set by the notify handler when a frame with 0xFF at index 2 arrives, so WaitingReceived can
     * end early instead of waiting out its 5 s timeout.
     */
    public boolean IsEndPacketReceived = false;
    /**
     * Record count the device reported in SetConfig's reply; AddQueue divides by it to compute
     * download progress.
     */
    public int DataCount = 0;
    /**
     * Holds download records, each 8 bytes: a little-endian 4-byte timestamp in seconds, then
     * temperature and humidity words. It is filled by Subcontract and drained by OnReceived.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    /**
     * Milliseconds; SetConfig subtracts the Timezone offset from the device's local seconds value.
     */
    public long BeginTime = 0;
    /**
     * Read from the third SetConfig reply and only reported through RequestDataInfo; record
     * timestamps use DataTimeSpan instead.
     */
    public long TimeSpan = 0;
    /**
     * The same list object is cleared at the start of each decode and handed to onData, so a
     * receiver that keeps it sees the next download overwrite it.
     */
    public List<LoggingData> Data = new ArrayList<LoggingData>();

    /**
     * Offset in minutes; it is multiplied by 60 * 1000 wherever device time and epoch milliseconds
     * are converted.
     */
    private int Timezone = 0;//时区

    /**
     * These settings are reported as strings by RequestDataInfo; RecordStatus, TemperatureUnit and
     * Description are refreshed by SetConfig.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = 2;
    private long StartTime = 0;
    private String Language = "";
    private String Description = null;
    /**
     * -1000 marks no MKT value, so RequestDataInfo sends an empty string; the same sentinel means
     * a missing temperature or humidity.
     */
    private double MKT = -1000;

    private List<AlarmSetting> TempAlarmList = null;
    private List<AlarmSetting> RhAlarmList = null;

    /**
     * Tail of a notification that ended mid-frame; AddQueue prepends it to the next packet.
     */
    private byte[] BufferTemp = null;

    /**
     * Running timestamp in milliseconds for records that carry no time of their own; a type 0x03
     * frame sets it and each record advances it by DataTimeSpan.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * Both arguments are required and throw IllegalArgumentException when null; the device object
     * must be a BleDevice or the cast throws.
     */
    public void Initialize(Object bleDevice, IDataCallback dataCallback) {
        if (bleDevice == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (dataCallback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");

        _BleDevice = (BleDevice) bleDevice;
        _DataCallback = dataCallback;
    }

    public void SetFligthMode() {
    }

    /**
     * onUnlock's first flag tells whether the device answered, the second whether it is now
     * unlocked. A first reply starting with 0x00 means no password is needed; otherwise the
     * password is sent in a second command.
     */
    public void Unlock(final String password) {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "Unlock");
        final byte[] cmd = new byte[]{};

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if (data != null) {
                    if (data[0] == (byte) 0x00) {
                        if (_DataCallback != null)
                            _DataCallback.onUnlock(true, true);
                    } else {
                        // Pattern.matches must match the whole string, so only exactly six digits
                        // pass, which also guards the six array reads below.
                        if (StringUtil.IsNullOrEmpty(password)
                                || !Pattern.matches("[0-9]{6}", password)) {
                            if (_DataCallback != null)
                                _DataCallback.onUnlock(true, false);
                            return;
                        }

                        char[] ss = password.toCharArray();
                        // Casting each char keeps its low 8 bits, so a digit goes out as its ASCII
                        // code, e.g. "123456" becomes 0x31 to 0x36.
                        byte[] pass = new byte[]{(byte) ss[0], (byte) ss[1], (byte) ss[2], (byte) ss[3], (byte) ss[4], (byte) ss[5]};

                        // The same command code is sent again, now carrying the password as its
                        // payload; any successful reply counts as unlocked.
                        ExecutCMD(cmd, pass, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                if (_DataCallback != null)
                                    _DataCallback.onUnlock(true, true);
                            }

                            @Override
                            public void onFailure(int status) {
                                Log.i(TAG, "onFailure: " + status);
                                if (_DataCallback != null)
                                    _DataCallback.onUnlock(true, false);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int status) {
                Log.i(TAG, "onFailure: " + status);
                if (_DataCallback != null)
                    _DataCallback.onUnlock(false, false);
            }
        });
    }

    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }

    /**
     * Reports Unknown when the reply has four bytes or fewer, or when the count in bytes 0 and 1
     * is zero; otherwise byte 3 picks the state.
     */
    public void GetLogStatus() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "GetLogStatus");
        byte[] cmd = new byte[]{};

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    DeviceRecordType log = DeviceRecordType.Unknown;
                    if (data != null && data.length > 3) {
                        // The two bytes are passed in swapped order, the same way SetConfig reads
                        // this reply.
                        int temp = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]});
                        if (temp > 0) {
                            switch (data[3]) {
                                case (byte) 0x01:
                                    log = DeviceRecordType.Stop;
                                    break;
                                case (byte) 0x02:
                                    log = DeviceRecordType.Stop_USB;
                                    break;
                                case (byte) 0x04:
                                    log = DeviceRecordType.Stop_StorageFull;
                                    break;
                                case (byte) 0x05:
                                    log = DeviceRecordType.Stop_App;
                                    break;
                                case (byte) 0x10:
                                    log = DeviceRecordType.Recording;
                                    break;
                                case (byte) 0x11:
                                    log = DeviceRecordType.Delay;
                                    break;
                                // Any status code not listed, including 0x00, is reported as
                                // Initialize rather than Unknown.
                                default:
                                    log = DeviceRecordType.Initialize;
                                    break;
                            }
                        }
                    }

                    if (_DataCallback != null)
                        _DataCallback.onGetLogStatus(true, log);
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null)
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    /**
     * Runs up to four commands in sequence: a status read, the config write, a timing/unit read
     * and a description read. Each failure or exception along the chain ends in
     * onSetConfig(false). If the device reports zero records, the chain stops after the write.
     */
    public void SetConfig(final long beginTime, final long endTime) {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetConfig => beginTime:" + beginTime + " endTime:" + endTime);
        byte[] cmd = new byte[]{};

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));

                try {
                    // Same parsing as GetLogStatus, but the result is stored in RecordStatus for
                    // RequestDataInfo; if the reply is too short the previous status is kept.
                    if (data != null && data.length > 3) {
                        int temp = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]});
                        if (temp > 0) {
                            switch (data[3]) {
                                case (byte) 0x01:
                                    RecordStatus = DeviceRecordType.Stop;
                                    break;
                                case (byte) 0x02:
                                    RecordStatus = DeviceRecordType.Stop_USB;
                                    break;
                                case (byte) 0x04:
                                    RecordStatus = DeviceRecordType.Stop_StorageFull;
                                    break;
                                case (byte) 0x05:
                                    RecordStatus = DeviceRecordType.Stop_App;
                                    break;
                                case (byte) 0x10:
                                    RecordStatus = DeviceRecordType.Recording;
                                    break;
                                case (byte) 0x11:
                                    RecordStatus = DeviceRecordType.Delay;
                                    break;
                                default:
                                    RecordStatus = DeviceRecordType.Initialize;
                                    break;
                            }
                        }
                    }

                    // When both times are zero, all 11 payload bytes stay zero; otherwise byte 0
                    // is 0x02 and bytes 3-6 and 7-10 carry the begin and end seconds.
                    byte[] cmd = new byte[11];
                    if (beginTime != 0 || endTime != 0) {
                        cmd[0] = (byte) 0x02;

                        // Epoch milliseconds are shifted to device local time, truncated to
                        // seconds and moved one second later; e.g. 1000500 ms with Timezone 0
                        // becomes 1001.
                        long begin = (beginTime > 0) ? ((beginTime + (Timezone * 60 * 1000)) / 1000) + 1 : 0;
                        // Long.toHexString gives big-endian digits, so the four bytes are copied
                        // in reverse: 1001 seconds is 0x000003E9 and is written as E9 03 00 00.
                        byte[] bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(begin), 8));
                        cmd[3] = bs[3];
                        cmd[4] = bs[2];
                        cmd[5] = bs[1];
                        cmd[6] = bs[0];

                        // Unlike the begin time, the end time is truncated without the extra
                        // second.
                        long end = (endTime > 0) ? ((endTime + (Timezone * 60 * 1000)) / 1000) : 0;
                        bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(end), 8));
                        cmd[7] = bs[3];
                        cmd[8] = bs[2];
                        cmd[9] = bs[1];
                        cmd[10] = bs[0];
                    }
                    // Cleared before the write so that a failed configuration leaves no stale
                    // count for progress or RequestDataInfo.
                    DataCount = 0;
                    BeginTime = 0;
                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(cmd));
                    ExecutCMD(new byte[]{}, cmd, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                            // The config reply must be exactly 10 bytes: bytes 0-1 hold the record
                            // count and bytes 2-5 the begin time, both little-endian.
                            if (data == null || data.length != 10) {
                                if (_DataCallback != null)
                                    _DataCallback.onSetConfig(false);
                                return;
                            }
                            try {
                                // Reversing the bytes into a hex string reads them little-endian:
                                // 0x2C then 0x01 gives "012C", which is 300.
                                DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000L;
                                // Device seconds are local time, so the offset is removed again
                                // after converting to milliseconds.
                                BeginTime = BeginTime - (Timezone * 60 * 1000);
                                Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);

                                if (DataCount == 0) {
                                    if (_DataCallback != null)
                                        _DataCallback.onSetConfig(true);
                                } else {
                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            try {
                                                // The third reply carries the interval in
                                                // little-endian bytes 0-1 and the unit flag in byte
                                                // 6, where 0x01 means Fahrenheit and any other value
                                                // Celsius.
                                                TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                TemperatureUnit = (data[6] == (byte) 0x01) ? TemperatureUnitType.F : TemperatureUnitType.C;

                                                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        try {
                                                            // The charset used for the description text depends
                                                            // on Language; success is reported only after the
                                                            // text has been decoded.
                                                            if (Language.equals(""))
                                                                Description = new String(data, "");
                                                            else
                                                                Description = new String(data, "UTF-8");

                                                            if (_DataCallback != null)
                                                                _DataCallback.onSetConfig(true);
                                                        } catch (Exception ex) {
                                                            Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                            if (_DataCallback != null)
                                                                _DataCallback.onSetConfig(false);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int status) {
                                                        if (_DataCallback != null)
                                                            _DataCallback.onSetConfig(false);
                                                    }
                                                });
                                            } catch (Exception e) {
                                                Log.e(TAG, "onSuccess => Exception:" + e.toString());
                                                if (_DataCallback != null)
                                                    _DataCallback.onSetConfig(false);
                                            }
                                        }

                                        @Override
                                        public void onFailure(int status) {
                                            if (_DataCallback != null)
                                                _DataCallback.onSetConfig(false);
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "onSuccess => Exception:" + e.toString());
                                if (_DataCallback != null)
                                    _DataCallback.onSetConfig(false);
                            }
                        }

                        @Override
                        public void onFailure(int status) {
                            if (_DataCallback != null)
                                _DataCallback.onSetConfig(false);
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (_DataCallback != null)
                        _DataCallback.onSetConfig(false);
                }
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }

    /**
     * Sends nothing to the device; it posts a snapshot of the cached fields as 13 strings in fixed
     * order: count, begin time, interval, status ordinal, delay, repeat flag, unit, stop button,
     * start mode, start time, description, an always-empty slot and MKT.
     */
    public void RequestDataInfo() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "RequestDataInfo");

        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] data = new String[13];
                data[0] = DataCount + "";
                data[1] = BeginTime + "";
                data[2] = TimeSpan + "";
                data[3] = RecordStatus.ordinal() + "";
                data[4] = DelayTime + "";
                data[5] = (RepeatStart ? 1 : 0) + "";
                data[6] = TemperatureUnit.toString() + "";
                data[7] = (StopButton ? 1 : 0) + "";
                data[8] = StartMode + "";
                data[9] = StartTime + "";
                data[10] = (Description != null) ? Description : "";
                data[11] = "";
                // The slot stays empty while MKT holds its -1000 sentinel.
                data[12] = (MKT > -1000) ? MKT + "" : "";

                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(true, data);
            }
        });
    }

    public void ClearFlash() {

    }

    /**
     * Reads two 12-byte alarm replies, the first for temperature and the second for humidity, and
     * reports both lists together only when both arrive.
     */
    public void GetAlarm() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "GetAlarm");
        byte[] cmd = new byte[]{};
        // The lists are reset first so that a failed read never hands back a previous result.
        TempAlarmList = null;
        RhAlarmList = null;

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    if (data != null && data.length == 12) {
                        // Byte layout: 0 high enabled, 1 high alarm, 2-3 interval, 4-5 high
                        // threshold, 6 low enabled, 7 low alarm, 8-9 delay, 10-11 low threshold; a
                        // flag byte is true only when it equals 0x1a.
                        boolean highIsReady = (data[0] == (byte) 0x1a);
                        int highAlarm = (data[1] == (byte) 0x1a) ? 1 : 0;
                        long executionInterval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        double highThreshold = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Two's complement on the 16-bit value, then tenths: bytes 0x38 0xFF give
                        // 0xFF38 = 65336, minus 65536 is -200, which is -20.0.
                        highThreshold = highThreshold > 32767 ? (highThreshold - 65536) : highThreshold;
                        highThreshold = highThreshold / 10;

                        boolean lowIsReady = (data[6] == (byte) 0x1a);
                        int lowAlarm = (data[7] == (byte) 0x1a) ? 1 : 0;
                        long temperatureDetectionDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double lowThreshold = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        lowThreshold = lowThreshold > 32767 ? (lowThreshold - 65536) : lowThreshold;
                        lowThreshold = lowThreshold / 10;

                        if (TempAlarmList == null)
                            TempAlarmList = new ArrayList<AlarmSetting>();
                        AlarmSetting setting = new AlarmSetting(highIsReady, highThreshold, lowIsReady, lowThreshold, highAlarm, executionInterval, lowAlarm, temperatureDetectionDelayTime);
                        TempAlarmList.add(setting);
                        Log.i(TAG, "TempAlarmList A1: " + setting.toString());

                        // The humidity reply is parsed with the same layout as the temperature
                        // one.
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    if (data != null && data.length == 12) {
                                        boolean highIsReady = (data[0] == (byte) 0x1a);
                                        int highAlarm = (data[1] == (byte) 0x1a) ? 1 : 0;
                                        long executionInterval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                        double highThreshold = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                        highThreshold = highThreshold > 32767 ? (highThreshold - 65536) : highThreshold;
                                        highThreshold = highThreshold / 10;

                                        boolean lowIsReady = (data[6] == (byte) 0x1a);
                                        int lowAlarm = (data[7] == (byte) 0x1a) ? 1 : 0;
                                        long humidityDetectionDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                        double lowThreshold = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                        lowThreshold = lowThreshold > 32767 ? (lowThreshold - 65536) : lowThreshold;
                                        lowThreshold = lowThreshold / 10;

                                        if (RhAlarmList == null)
                                            RhAlarmList = new ArrayList<AlarmSetting>();
                                        AlarmSetting setting = new AlarmSetting(highIsReady, highThreshold, lowIsReady, lowThreshold, highAlarm, executionInterval, lowAlarm, humidityDetectionDelayTime);
                                        RhAlarmList.add(setting);
                                        Log.i(TAG, "RhAlarmList A1: " + setting.toString());
                                        if (_DataCallback != null)
                                            _DataCallback.onGetAlarm(true, TempAlarmList, RhAlarmList, null);
                                    } else {
                                        if (_DataCallback != null)
                                            _DataCallback.onGetAlarm(false, null, null, null);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                    if (_DataCallback != null)
                                        _DataCallback.onGetAlarm(false, null, null, null);
                                }
                            }

                            @Override
                            public void onFailure(int status) {
                                if (_DataCallback != null)
                                    _DataCallback.onGetAlarm(false, null, null, null);
                            }
                        });
                        // Leaves the callback so the failure report below runs only when the first
                        // reply had the wrong length or its parsing threw.
                        return;
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, null, null, null);
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, null, null, null);
            }
        });
    }

    public void GetMark() {

    }

    public void SetMark() {

    }

    /**
     * Opening starts a download session and closing ends it; onReceive reports whether the open or
     * close command was acknowledged, while the records themselves arrive later through onData.
     */
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "Receive: " + isOpen);

        byte[] cmd;
        // Buffer and both flags are reset before anything is sent, so packets from an earlier
        // session cannot mix in.
        if (isOpen) {
            Buffer.clear();
            IsSynchronizing = true;
            IsEndPacketReceived = false;
            cmd = new byte[]{(byte) 0x6C, (byte) 0x01};
            // A high-priority connection speeds up the notification stream during the transfer;
            // closing goes back to the balanced priority.
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            // Clearing the flag ends the WaitingReceived loop, which then calls OnReceived with
            // whatever is buffered.
            cmd = new byte[]{(byte) 0x6C, (byte) 0x03};
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }

        // Sleeps on the calling thread for 500 ms after the priority request and before the
        // command is sent.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // The watcher starts before the open command, so its 5 s idle timer is already running
        // when the first records arrive.
        if (isOpen) {
            WaitingReceived();
        }

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null)
                    _DataCallback.onReceive(true, isOpen);
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onReceive(false, isOpen);
            }
        });
    }

    /**
     * Decides when a download has finished, then runs OnReceived on the main thread.
     */
    private void WaitingReceived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long waitingTime = new Date().getTime();
                int bufferCount = 0;
                // The loop ends when IsSynchronizing turns false, when the end packet has arrived
                // and Buffer has not grown for 500 ms, or when Buffer has not grown for 5000 ms.
                while (IsSynchronizing) {
                    try {
                        // The end packet alone is not enough: e.g. if records still arrive 200 ms
                        // before it, the loop waits until 500 ms after that last growth.
                        if (!((new Date().getTime() - waitingTime) > 500 && IsEndPacketReceived)) {
                            if ((new Date().getTime() - waitingTime) > 5000)
                                break;
                            else {
                                // Each increase in Buffer size restarts both timers, so only idle
                                // time counts.
                                if (Buffer.size() > bufferCount)
                                    waitingTime = new Date().getTime();
                                bufferCount = Buffer.size();
                                Thread.sleep(100);
                            }
                        } else
                            break;
                    } catch (Exception ex) {
                    }
                }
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
     * The 7-byte payload puts the password type in byte 0 (0x0a for type 1, 0x1a for type 2,
     * otherwise 0) and the password's ASCII codes in bytes 1-6.
     */
    public void SetPassword(int passType, final String password) {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetPassword");
        byte[] cmd = new byte[7];

        if (passType > 0) {
            if (passType == 1) {
                cmd[0] = (byte) 0x0a;
            } else if (passType == 2) {
                cmd[0] = (byte) 0x1a;
            }
        }
        // A password that is not exactly six characters leaves bytes 1-6 at zero.
        if (password != null && password.length() == 6) {
            char[] ss = password.toCharArray();
            cmd[1] = (byte) ss[0];
            cmd[2] = (byte) ss[1];
            cmd[3] = (byte) ss[2];
            cmd[4] = (byte) ss[3];
            cmd[5] = (byte) ss[4];
            cmd[6] = (byte) ss[5];
        }

        ExecutCMD(new byte[]{}, cmd, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // The first reply's content is ignored; onPassword(true) depends only on the
                // second command completing.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_DataCallback != null)
                            _DataCallback.onPassword(true);
                    }

                    @Override
                    public void onFailure(int status) {
                        if (_DataCallback != null)
                            _DataCallback.onPassword(false);
                    }
                });
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }

    /**
     * A single command; the reply bytes are ignored and only the command's final status picks
     * onStart(true) or onStart(false).
     */
    public void SetStart() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetStart");
        byte[] cmd = new byte[]{};

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }

    /**
     * A single command; the reply bytes are ignored and only the command's final status picks
     * onStop(true) or onStop(false).
     */
    public void SetStop() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "SetStop");
        byte[] cmd = new byte[]{};

        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override
            public void onFailure(int status) {
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }

    /**
     * Subscribes to RX and routes each incoming packet either to the pending command or into the
     * download buffer; no command can receive a reply until this subscription exists.
     */
    public void Notify() {
        if (_BleDevice == null)
            return;
        Log.i(TAG, "Notify");

        BleManager.getInstance().notify(_BleDevice, DATA_SERVICE, RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: ");
                        if (_DataCallback != null)
                            _DataCallback.onNotify(true);
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if (_DataCallback != null)
                            _DataCallback.onNotify(false);
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // The lock here is the anonymous callback object, which is a different
                        // monitor from the DataManager instance AddQueue locks.
                        synchronized (this) {
                            if (data != null && data.length > 0) {
                                Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                                if (IsSynchronizing) {
                                    // A packet starting 0x26 0x6C 0x01, the bytes of the open
                                    // command, is treated as its reply, but only while no records
                                    // have been queued yet.
                                    if ((data.length > 2) && (data[0] == 0x26) && (data[1] == 0x6C) && (data[2] == 0x01) && Buffer.size() == 0) {
                                        if (CMD != null)
                                            CMD.Revice(data);
                                    } else {
                                        // A packet with 0xFF at index 2 marks the end of the
                                        // stream and is not queued.
                                        if ((data.length > 3) && (data[2] == (byte) 0xFF)) {
                                            IsEndPacketReceived = true;
                                        } else {
                                            AddQueue(data);
                                        }
                                    }
                                } else {
                                    // Outside a download, only packets whose first byte is 0x26
                                    // reach the pending command; all others are dropped.
                                    if (data[0] == 0x26) {
                                        if (CMD != null)
                                            CMD.Revice(data);
                                    }
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Splits the byte stream into complete frames whatever way the notifications cut it, and keeps
     * any partial frame for the next call.
     */
    private void AddQueue(byte[] data) {
        if (data == null || data.length == 0)
            return;

        synchronized (this) {
            try {
                if (BufferTemp != null) {
                    data = BytesUtil.MergeTowBytes(BufferTemp, data);
                    BufferTemp = null;
                }

                // Each frame starts with a 2-byte length header
                int beginIndex = 0;
                while (beginIndex + 2 <= data.length) {
                    // The header value excludes the two header bytes, so a header decoding to 23
                    // means a 25-byte frame.
                    int length = TypeConvertUtil.GetDeivceUint16(new byte[]{data[beginIndex], data[beginIndex + 1]}) + 2;
                    // A frame that runs past the data received so far stops the split; its bytes
                    // become the new BufferTemp.
                    if (beginIndex + length > data.length)
                        break;
                    Subcontract(BytesUtil.CloneRange(data, beginIndex, length));
                    beginIndex += length;
                }
                if (beginIndex < data.length)
                    BufferTemp = BytesUtil.CloneRange(data, beginIndex, data.length - beginIndex);

                // Progress is buffered records over DataCount, capped at 100: 150 of 300 gives 50.
                // With DataCount 0 the float division gives NaN or Infinity, which becomes 0 or
                // 100 after the cast and cap.
                int progress = (int) ((((float) Buffer.size() / DataCount) * 100.0));
                progress = (progress > 100) ? 100 : progress;
                OnProgress(progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Turns one frame into 8-byte Buffer records according to the type in byte 2; any other type
     * is ignored.
     */
    private void Subcontract(byte[] data) {
        try {
            int length = TypeConvertUtil.GetDeivceUint16(new byte[]{data[0], data[1]});
            // The header length includes the type byte, so packLen is the payload size after it.
            int packLen = length - 1;
            int dataType = data[2];

            if (dataType == 0x00) {
                int dataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16);
                Log.i(TAG, "Subcontract: DataCount = " + dataCount);
            } else if (dataType == 0x01) {
                // Type 0x01 records already hold their own timestamp and are copied whole: a
                // header of 17 gives packLen 16, so two records.
                for (int i = 0, count = (packLen / 8); i < count; i++) {
                    byte[] bs = BytesUtil.CloneRange(data, 3 + (i * 8), 8);
                    Buffer.add(bs);
                }
            } else if (dataType == 0x02) {
                for (int i = 0, count = (packLen / 4); i < count; i++) {
                    byte[] bs = BytesUtil.CloneRange(data, 3 + (i * 4), 4);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), bs));
                    DataDateTime += DataTimeSpan;
                }
            } else if (dataType == 0x03) {
                // Bytes 3-6 give the start time and bytes 7-10 the interval, both in little-endian
                // seconds and converted here to milliseconds.
                DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16) * 1000;
                DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{data[10], data[9], data[8], data[7]}), 16) * 1000;
                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan + "");
                // The header counts the type byte plus eight time bytes, so readings start at
                // index 11: a header of 17 gives (17 - 9) / 4 = 2 records.
                for (int i = 0, count = ((length - 9) / 4); i < count; i++) {
                    byte[] bs = BytesUtil.CloneRange(data, 11 + (i * 4), 4);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), bs));
                    DataDateTime += DataTimeSpan;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    private Date _ProgressRefreshTime = new Date();

    /**
     * Reports at most once per 100 ms, except that a value of 100 is always passed on.
     */
    protected void OnProgress(final int progress) {
        Date now = new Date();
        if ((progress == 100) || ((now.getTime() - _ProgressRefreshTime.getTime()) > 100)) {
            if (_DataCallback != null)
                _DataCallback.onProgress(progress);
            _ProgressRefreshTime = now;
        }
    }

    /**
     * With an empty buffer it reports onData(null); otherwise it decodes every record on a new
     * thread and posts the list 100 ms later on the main thread.
     */
    protected void OnReceived() {
        IsSynchronizing = false;
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onData(null);
                }
            });
            return;
        }

        // Cleared on the calling thread before the decoder thread starts, so the list is empty
        // when decoding begins.
        Data.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;
                    // Drains Buffer until empty; index counts only non-null results, so it matches
                    // the record's position in Data.
                    while (true) {
                        if (Buffer.size() > 0) {
                            byte[] bs = Buffer.remove();
                            LoggingData data = LoggingDataAnalysis(index, bs);
                            if (data != null) {
                                Data.add(data);
                                index++;
                            }
                        } else
                            break;
                    }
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

    /**
     * Bytes 0-3 are a little-endian timestamp in seconds, bytes 4-5 temperature and 6-7 humidity;
     * e.g. a high byte of 0x80 and a low byte of 0xE1 set the sign bit with magnitude 225, which
     * is -22.5. Unlike GetAlarm, these words are sign-magnitude, not two's complement.
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] data) {
        long timestamp = 0;
        double temperature = -1000;
        double humidity = -1000;

        try {
            // Multiplied by 1000 to epoch milliseconds; no Timezone adjustment is applied here.
            timestamp = Long.parseLong(HexUtil.formatHexString(new byte[]{data[3], data[2], data[1], data[0]}), 16) * 1000;

            // Sign-magnitude values in tenths
            String dataStr = HexUtil.formatBinaryString(new byte[]{data[5], data[4]}).toUpperCase();
            temperature = (HexUtil.formatHexString(new byte[]{data[5], data[4]}).substring(0, 2).toUpperCase().equals("")) ? -1000 :
                    dataStr.substring(0, 1).equals("1") ? (Integer.parseInt("0" + dataStr.substring(1), 2) / 10d) * -1 : Integer.parseInt("0" + dataStr.substring(1), 2) / 10d;

            String humidityStr = HexUtil.formatBinaryString(new byte[]{data[7], data[6]}).toUpperCase();
            humidity = (HexUtil.formatHexString(new byte[]{data[7], data[6]}).substring(0, 2).toUpperCase().equals("")) ? -1000 :
                    humidityStr.substring(0, 1).equals("1") ? (Integer.parseInt("0" + humidityStr.substring(1), 2) / 10d) * -1 : Integer.parseInt("0" + humidityStr.substring(1), 2) / 10d;
        } catch (Exception ex) {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
            // Any parse failure forces humidity to the -1000 sentinel, while the timestamp and
            // temperature keep whatever was parsed before the failure.
            humidity = -1000;
        }
        return new LoggingData(index, temperature, humidity, LoggingData.DataType.Normal, timestamp);
    }

    /**
     * The inverse of the timestamp read in LoggingDataAnalysis: milliseconds are truncated to
     * seconds and returned little-endian, e.g. 1001000 ms gives E9 03 00 00; it returns null if
     * conversion throws.
     */
    public byte[] GetDeviceTimeBytes(long datetime) {
        try {
            byte[] bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(datetime / 1000), 8));
            return new byte[]{bs[3], bs[2], bs[1], bs[0]};
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Sends one command and waits for it to complete; a null cmd returns without ever calling
     * callBack. The delay sets how long to wait before the result is posted, with 200 ms used when
     * it is zero or negative, which is every call in this class.
     */
    public void ExecutCMD(final byte[] cmd, final byte[] value, final long delay, final CommandCallBack callBack) {
        if (cmd == null)
            return;

        CMD = new Command(cmd, value);
        // The local copy keeps this call bound to its own command even after a later call replaces
        // CMD.
        final Command command = CMD;
        final byte[] buffer = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(buffer));

        // The status is set before the write so that the poller below cannot see a finished state
        // too early; a write failure switches it to Error.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(_BleDevice, DATA_SERVICE, TX, buffer,
                new BleWriteCallback() {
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

        final long start = new Date().getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // Polls every 10 ms; after 5 s the status is still Executing, so the
                        // result goes to onFailure with whatever Response the command holds.
                        if (((new Date().getTime() - start) > 5000) || (command == null) || (command.Status != CommandStatus.Executing)) {
                            break;
                        }
                        Thread.sleep(10);
                    } catch (Exception ex) {

                    }
                }

                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command != null && callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + (int) command.Response + "  ResponseData:" + (HexUtil.formatHexString(command.ResponseData)));
                            // Only OK counts as success; Error, a timeout and any other status all
                            // go to onFailure.
                            if (command.Status == CommandStatus.OK) {
                                callBack.onSuccess(command.ResponseData);
                            } else {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, (delay > 0) ? delay : 200);
            }
        }).start();
    }
}
