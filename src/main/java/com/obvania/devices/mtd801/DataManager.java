/*
 * Drives a Bluetooth LE data logger through one write characteristic and one notify
 * characteristic. Each operation sends a command through ExecutCMD, chains any follow-up commands
 * from the success callback, and reports the outcome to the IDataCallback on the main thread.
 * Initialize must run first. Notify must be active for answers to arrive, because notification
 * bytes are the only path by which a response reaches the pending Command held in CMD. A log
 * download starts with Receive(true): AddQueue and Subcontract split notifications into ten-byte
 * records in Buffer, WaitingReceived detects the end of the transfer, and OnReceived decodes each
 * record into Data with LoggingDataAnalysis. SetConfig caches device settings that RequestDataInfo
 * later reports.
 */
package com.obvania.devices.mtd801;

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
import com.obvania.devices.mtd801.Command.Command;
import com.obvania.devices.mtd801.Command.CommandCallBack;
import com.obvania.devices.mtd801.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    public final String DATA_SERVICE = "";
    public final String TX = "";
    public final String RX = "";
    /**
     * Results are delivered through this handler, so IDataCallback methods run on the main looper
     * even though the waiting is done on worker threads.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last progress report, used by OnProgress to limit reports to about one every 100
     * ms.
     */
    private Date _ProgressRefreshTime = new Date();
    /**
     * The one command currently waiting for an answer. Notification bytes are routed only to this
     * instance, so a new ExecutCMD call takes over the routing from the previous command.
     */
    private Command CMD = null;
    /**
     * Set by Receive(true) and cleared by Receive(false) or OnReceived. While it is true, Notify
     * sends data packets to AddQueue instead of to CMD, and WaitingReceived keeps polling.
     */
    public boolean IsSynchronizing = false;
    /**
     * Set when a notification carries the end marker in byte 2. It is reset only by Receive(true),
     * so it must be cleared before each new download.
     */
    public boolean IsEndPacketReceived = false;
    /**
     * Record count the device returned to SetConfig. AddQueue uses it as the denominator of the
     * progress percentage.
     */
    public int DataCount = 0;
    /**
     * Ten-byte records: a four-byte little-endian timestamp in seconds, then three 16-bit sensor
     * values. OnReceived consumes the records in order.
     */
    public Queue<byte[]> Buffer = new LinkedList<byte[]>();
    /**
     * Log start in milliseconds, with the Timezone offset removed after it is read back in
     * SetConfig.
     */
    public long BeginTime = 0;
    /**
     * Raw 16-bit interval field from the settings response in SetConfig, reported unchanged by
     * RequestDataInfo.
     */
    public long TimeSpan = 0;
    /**
     * Decoded records. The same list object is cleared and refilled on every download.
     */
    public List<LoggingData> Data = new ArrayList<>();
    /**
     * Offset in minutes. SetConfig adds it to the times it writes and subtracts it from the begin
     * time it reads back, so both directions use the same shift.
     */
    private int Timezone = 0;
    /**
     * Record state decoded from the first SetConfig response. RequestDataInfo reports it as an
     * enum ordinal.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Stop_App;
    /**
     * Byte 4 of the settings response multiplied by 60.
     */
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = 0;
    private long StartTime = 0;
    private String Language = "";
    private String Description = null;
    /**
     * -1000 means there is no value, and RequestDataInfo then reports an empty string at index 12.
     */
    private double MKT = -1000;
    final int SensorDataLen = 6;


    @Override
    public void Initialize(Object device, IDataCallback callback) {
        if (device == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (callback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");
        _BleDevice = (BleDevice) device;
        _DataCallback = callback;
    }

    @Override
    public void Notify() {
        if (_BleDevice == null) return;
        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(_BleDevice, DATA_SERVICE, RX, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");
                if (_DataCallback != null) _DataCallback.onNotify(true);
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_DataCallback != null) _DataCallback.onNotify(false);
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                synchronized (this) {
                    if (data != null && data.length > 0) {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        if (IsSynchronizing) {
                            // During a download, a packet whose first three bytes are 0x26
                            // followed by the two bytes Receive sends when opening is the answer
                            // to that open command. It goes to CMD only while Buffer is still
                            // empty. Once records are queued, the same bytes are treated as data.
                            if (data.length > 2 && data[0] == 0x26 && data[1] == 0x6C && data[2] == 0x01 && Buffer.size() == 0) {
                                if (CMD != null) CMD.Revice(data);
                                return;
                            }
                            // A notification longer than three bytes with 0xFF in byte 2 ends the
                            // transfer. It is not queued, so its bytes never reach AddQueue. The
                            // test applies to the raw notification, not to a reassembled packet.
                            if (data.length > 3 && data[2] == (byte) 0xFF)
                                IsEndPacketReceived = true;
                            else
                                AddQueue(data);
                        } else {
                            // Outside a download, only notifications starting with 0x26 are passed
                            // to the pending command. All other bytes are dropped.
                            if (data[0] == 0x26) {
                                if (CMD != null) CMD.Revice(data);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends one command and reports its result once. It replaces CMD and writes the encoded bytes.
     * A worker thread then polls the command's Status every 10 ms for up to 5 s, and a runnable
     * posted to the main thread calls onSuccess with ResponseData only when Status is OK. A
     * timeout leaves Status at Executing, so it ends in onFailure with Response. Unlike the public
     * operations, this method does not check _BleDevice.
     */
    public void ExecutCMD(final byte[] cmd, final byte[] param, final long delay, final CommandCallBack callBack) {
        if (cmd == null) return;
        // If another ExecutCMD call starts before this one has called back, notification bytes go
        // to the new command, and this one no longer receives any.
        CMD = new Command(cmd, param);
        final Command command = CMD;
        final byte[] writeCmd = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(writeCmd));
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(_BleDevice, DATA_SERVICE, TX,
                writeCmd, new BleWriteCallback() {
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
        final long startTime = new Date().getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait up to 5 seconds for the device to answer the command
                while (true) {
                    try {
                        if (new Date().getTime() - startTime > 5000 || command == null || command.Status != CommandStatus.Executing)
                            break;
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                // The callback is posted to the main thread after the given delay, or after 200 ms
                // when the delay is zero or negative. A command chained from a callback is
                // therefore always started from the main thread.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command != null && callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString()
                                    + " Response:" + command.Response
                                    + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            if (command.Status == CommandStatus.OK)
                                callBack.onSuccess(command.ResponseData);
                            else
                                callBack.onFailure(command.Response);
                        }
                    }
                }, delay > 0 ? delay : 200);
            }
        }).start();
    }


    @Override
    public void Unlock(final String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if (data != null) {
                    if (data[0] == 0x00) {
                        if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                    } else {
                        // Only six ASCII digits are accepted. Anything else, including null,
                        // reports (true, false) without sending a second command.
                        if (!StringUtil.IsNullOrEmpty(password) && Pattern.matches("[0-9]{6}", password)) {
                            char[] psw = password.toCharArray();
                            // Each digit character is cast to one byte, so "123456" becomes 0x31
                            // through 0x36.
                            byte[] param = new byte[]{(byte) psw[0], (byte) psw[1], (byte) psw[2], (byte) psw[3], (byte) psw[4], (byte) psw[5]};
                            ExecutCMD(new byte[]{}, param, 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                    if (_DataCallback != null) _DataCallback.onUnlock(true, true);
                                }

                                @Override
                                public void onFailure(int error) {
                                    Log.i(TAG, "onFailure: " + error);
                                    if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                                }
                            });
                        } else {
                            if (_DataCallback != null) _DataCallback.onUnlock(true, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int error) {
                Log.i(TAG, "onFailure: " + error);
                if (_DataCallback != null) _DataCallback.onUnlock(false, false);
            }
        });
    }

    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogStatus");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    DeviceRecordType deviceRecordStatus = DeviceRecordType.Unknown;
                    if (data != null && data.length > 3 && TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]}) > 0) {
                        // The codes map as 1 Stop, 2 Stop_USB, 4 Stop_StorageFull, 5 Stop_App, 16
                        // Recording and 17 Delay. Any other code, such as 3, becomes Initialize.
                        deviceRecordStatus = data[3] == 1 ? DeviceRecordType.Stop
                                : data[3] == 2 ? DeviceRecordType.Stop_USB
                                : data[3] == 4 ? DeviceRecordType.Stop_StorageFull
                                : data[3] == 5 ? DeviceRecordType.Stop_App
                                : data[3] == 16 ? DeviceRecordType.Recording
                                : data[3] == 17 ? DeviceRecordType.Delay : DeviceRecordType.Initialize;
                    }
                    if (_DataCallback != null) _DataCallback.onGetLogStatus(true, deviceRecordStatus);
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null)
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    @Override
    public void SetConfig(final long beginTime, final long endTime) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetConfig => beginTime:" + beginTime + " endTime:" + endTime);
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                try {
                    // StartMode and RecordStatus are updated only when this check passes. The
                    // configuration write below is sent either way.
                    if (data != null && data.length > 3 && TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]}) > 0) {
                        DeviceRecordType deviceRecordStatus = DeviceRecordType.Initialize;
                        // A start mode of 1 or 2 is kept. Every other value stores 0.
                        StartMode = data[2] == 1 ? 1 : data[2] == 2 ? 2 : 0;
                        deviceRecordStatus = data[3] == 1 ? DeviceRecordType.Stop
                                : data[3] == 2 ? DeviceRecordType.Stop_USB
                                : data[3] == 4 ? DeviceRecordType.Stop_StorageFull
                                : data[3] == 5 ? DeviceRecordType.Stop_App
                                : data[3] == 16 ? DeviceRecordType.Recording
                                : data[3] == 17 ? DeviceRecordType.Delay : DeviceRecordType.Initialize;
                        RecordStatus = deviceRecordStatus;
                    }
                    {
                        // Parameter layout: byte 0 is set to 0x02 only when a range is given,
                        // bytes 3 to 6 hold the begin seconds and bytes 7 to 10 hold the end
                        // seconds, each in little-endian order. Bytes 1 and 2 are left zero.
                        byte[] param = new byte[11];
                        byte[] times = null;
                        // With both times zero, the parameter is sent with all eleven bytes zero.
                        // With only one time given, the other field encodes as 0.
                        if (beginTime != 0 || endTime != 0) {
                            param[0] = 0x02;
                            // The begin time is shifted by Timezone minutes, truncated to seconds
                            // and increased by one. For example, 90500 ms with Timezone 0 gives 90
                            // + 1 = 91 = 0x5B. The padded hex "0000005b" yields the bytes 00 00 00
                            // 5B, which are stored reversed as 5B 00 00 00.
                            long ts = beginTime > 0 ? (beginTime + Timezone * 60 * 1000) / 1000 + 1 : 0;
                            times = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(ts), 8));
                            param[3] = times[3];
                            param[4] = times[2];
                            param[5] = times[1];
                            param[6] = times[0];
                            // The end time uses the same conversion but without adding one second.
                            ts = endTime > 0 ? (endTime + Timezone * 60 * 1000) / 1000 : 0;
                            times = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(ts), 8));
                            param[7] = times[3];
                            param[8] = times[2];
                            param[9] = times[1];
                            param[10] = times[0];
                        }
                        // Cleared before the write, so a failed configuration leaves zero values
                        // for RequestDataInfo to report.
                        DataCount = 0;
                        BeginTime = 0;
                        Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(param));
                        ExecutCMD(new byte[]{}, param, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(final byte[] data) {
                                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                try {
                                    if (data != null && data.length == 10) {
                                        // Bytes 0 and 1 are read little-endian. For example, 2C 01
                                        // becomes "012C", which is 300 records.
                                        DataCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                        // Bytes 2 to 5 hold seconds in little-endian order. For
                                        // example, 10 00 00 00 is 16 s, or 16000 ms.
                                        BeginTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]}), 16) * 1000;
                                        // Removes the same minute offset that was added to the
                                        // written times.
                                        BeginTime = BeginTime - (Timezone * 60 * 1000);
                                        Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);

                                        // With no records, success is reported at once. DelayTime,
                                        // TimeSpan, TemperatureUnit and Description then keep the
                                        // values from an earlier call.
                                        if (DataCount == 0) {
                                            if (_DataCallback != null) _DataCallback.onSetConfig(true);
                                            return;
                                        }
                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                try {
                                                    // The & 0xff mask keeps values above 127 positive,
                                                    // so 0x80 gives 128 × 60 = 7680 rather than a
                                                    // negative number. A value of 5 gives 300.
                                                    DelayTime = (int) (data[4] & 0xff) * 60L;
                                                    // A little-endian 16-bit field. For example, 3C 00
                                                    // gives 60.
                                                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                    // Byte 6 equal to 1 selects Fahrenheit. Every other
                                                    // value selects Celsius.
                                                    TemperatureUnit = data[6] == 1 ? TemperatureUnitType.F : TemperatureUnitType.C;
                                                    // The whole answer of this last read becomes
                                                    // Description. A decoding exception reports
                                                    // onSetConfig(false).
                                                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            try {
                                                                Description = Language.equals("") ? new String(data, "") : new String(data, "UTF-8");
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onSetConfig(true);
                                                            } catch (Exception ex) {
                                                                Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onSetConfig(false);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int error) {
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
                                            public void onFailure(int error) {
                                                if (_DataCallback != null) _DataCallback.onSetConfig(false);
                                            }
                                        });

                                        return;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onSuccess => Exception:" + e.toString());
                                }
                                if (_DataCallback != null) _DataCallback.onSetConfig(false);
                            }

                            @Override
                            public void onFailure(int error) {
                                if (_DataCallback != null) _DataCallback.onSetConfig(false);
                            }
                        });
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                    if (_DataCallback != null) _DataCallback.onSetConfig(false);
                }
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onSetConfig(false);
            }
        });
    }

    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                String[] DeviceInfoList = new String[13];
                DeviceInfoList[0] = DataCount + "";
                DeviceInfoList[1] = BeginTime + "";
                DeviceInfoList[2] = TimeSpan + "";
                // Reported as the enum's ordinal, so changing the declaration order of
                // DeviceRecordType changes the numbers receivers see.
                DeviceInfoList[3] = RecordStatus.ordinal() + "";
                DeviceInfoList[4] = DelayTime + "";
                DeviceInfoList[5] = (RepeatStart ? 1 : 0) + "";
                DeviceInfoList[6] = TemperatureUnit.toString() + "";
                DeviceInfoList[7] = (StopButton ? 1 : 0) + "";
                DeviceInfoList[8] = StartMode + "";
                DeviceInfoList[9] = StartTime + "";
                DeviceInfoList[10] = Description != null ? Description : "";
                DeviceInfoList[11] = "";
                // Index 11 is always empty. MKT appears only when it is above its -1000 initial
                // value.
                DeviceInfoList[12] = MKT > -1000 ? MKT + "" : "";
                if (_DataCallback != null) _DataCallback.onRequestDataInfo(true, DeviceInfoList);
            }
        });
    }

    /**
     * Filled by GetAlarm, each with two entries after a complete run. All three are reset to null
     * at the start of each run.
     */
    private List<AlarmSetting> IntTempAlarmList = null;
    private List<AlarmSetting> RhAlarmList = null;
    private List<AlarmSetting> ExtTempAlarmList = null;

    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");
        // Starting from null keeps entries from an earlier run out of the new lists, since each
        // step only appends.
        IntTempAlarmList = null;
        RhAlarmList = null;
        ExtTempAlarmList = null;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    if (data != null && data.length == 12) {
                        // Layout of each 12-byte block: bytes 0 to 5 describe the upper limit and
                        // bytes 6 to 11 the lower. In each half, the first byte is an enable flag,
                        // the second a record flag, then a 16-bit delay and a 16-bit limit, both
                        // little-endian. A flag is true only when it equals 0x1A.
                        boolean UpperEnable = data[0] == 0x1A;
                        boolean UpperRecord = data[1] == 0x1A;
                        // Unsigned little-endian. For example, 2C 01 gives 300.
                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Limits are two's complement in tenths. For example, bytes 9C FF read as
                        // "FF9C" = 65436, which is above 32767, so subtracting 65536 gives -100,
                        // or -10.0. This differs from the sign-magnitude encoding used in log
                        // records.
                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                        UpperLimit /= 10;
                        boolean LowerEnable = data[6] == 0x1A;
                        boolean LowerRecord = data[7] == 0x1A;
                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                        LowerLimit /= 10;

                        if (IntTempAlarmList == null) IntTempAlarmList = new ArrayList<>();
                        // The record flags are passed as 1 or 0, and the delays as read.
                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                        IntTempAlarmList.add(alarmSetting);
                        Log.i(TAG, "TempAlarmList-1: " + alarmSetting.toString());
                        // Second block, appended to the same internal temperature list.
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    if (data != null && data.length == 12) {
                                        boolean UpperEnable = data[0] == 0x1A;
                                        boolean UpperRecord = data[1] == 0x1A;
                                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                        UpperLimit /= 10;
                                        boolean LowerEnable = data[6] == 0x1A;
                                        boolean LowerRecord = data[7] == 0x1A;
                                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                        LowerLimit /= 10;

                                        if (IntTempAlarmList == null) IntTempAlarmList = new ArrayList<>();
                                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                                        IntTempAlarmList.add(alarmSetting);
                                        Log.i(TAG, "TempAlarmList-2: " + alarmSetting.toString());
                                        // Third and fourth blocks go to RhAlarmList.
                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                try {
                                                    if (data != null && data.length == 12) {
                                                        boolean UpperEnable = data[0] == 0x1A;
                                                        boolean UpperRecord = data[1] == 0x1A;
                                                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                        UpperLimit /= 10;
                                                        boolean LowerEnable = data[6] == 0x1A;
                                                        boolean LowerRecord = data[7] == 0x1A;
                                                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                        LowerLimit /= 10;

                                                        if (RhAlarmList == null) RhAlarmList = new ArrayList<>();
                                                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                                                        RhAlarmList.add(alarmSetting);
                                                        Log.i(TAG, "RhAlarmList-1: " + alarmSetting.toString());
                                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                            @Override
                                                            public void onSuccess(byte[] data) {
                                                                try {
                                                                    if (data != null && data.length == 12) {
                                                                        boolean UpperEnable = data[0] == 0x1A;
                                                                        boolean UpperRecord = data[1] == 0x1A;
                                                                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                                                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                        UpperLimit /= 10;
                                                                        boolean LowerEnable = data[6] == 0x1A;
                                                                        boolean LowerRecord = data[7] == 0x1A;
                                                                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                                                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                        LowerLimit /= 10;

                                                                        if (RhAlarmList == null)
                                                                            RhAlarmList = new ArrayList<>();
                                                                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                                                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                                                                        RhAlarmList.add(alarmSetting);
                                                                        Log.i(TAG, "RhAlarmList-2: " + alarmSetting.toString());
                                                                        // Fifth and sixth blocks go to ExtTempAlarmList.
                                                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                                            @Override
                                                                            public void onSuccess(byte[] data) {
                                                                                try {
                                                                                    if (data != null && data.length == 12) {
                                                                                        boolean UpperEnable = data[0] == 0x1A;
                                                                                        boolean UpperRecord = data[1] == 0x1A;
                                                                                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                                                                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                                        UpperLimit /= 10;
                                                                                        boolean LowerEnable = data[6] == 0x1A;
                                                                                        boolean LowerRecord = data[7] == 0x1A;
                                                                                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                                                                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                                        LowerLimit /= 10;

                                                                                        if (ExtTempAlarmList == null)
                                                                                            ExtTempAlarmList = new ArrayList<>();
                                                                                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                                                                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                                                                                        ExtTempAlarmList.add(alarmSetting);
                                                                                        Log.i(TAG, "TempAlarmList1-1: " + alarmSetting.toString());
                                                                                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                                                                            @Override
                                                                                            public void onSuccess(byte[] data) {
                                                                                                try {
                                                                                                    if (data != null && data.length == 12) {
                                                                                                        boolean UpperEnable = data[0] == 0x1A;
                                                                                                        boolean UpperRecord = data[1] == 0x1A;
                                                                                                        long UpperDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                                                                                        long Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                                        double UpperLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                                                        UpperLimit /= 10;
                                                                                                        boolean LowerEnable = data[6] == 0x1A;
                                                                                                        boolean LowerRecord = data[7] == 0x1A;
                                                                                                        long LowerDelay = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                                                                                        Temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                                        double LowerLimit = Temp > 32767 ? Temp - 65536 : Temp;
                                                                                                        LowerLimit /= 10;

                                                                                                        if (ExtTempAlarmList == null)
                                                                                                            ExtTempAlarmList = new ArrayList<>();
                                                                                                        AlarmSetting alarmSetting = new AlarmSetting(UpperEnable, UpperLimit, LowerEnable, LowerLimit,
                                                                                                                UpperRecord ? 1 : 0, UpperDelay, LowerRecord ? 1 : 0, LowerDelay);
                                                                                                        ExtTempAlarmList.add(alarmSetting);
                                                                                                        Log.i(TAG, "TempAlarmList1-2: " + alarmSetting.toString());
                                                                                                        // At this point each of the three lists holds
                                                                                                        // exactly two entries.
                                                                                                        if (_DataCallback != null)
                                                                                                            _DataCallback.onGetAlarm(true, IntTempAlarmList, RhAlarmList, ExtTempAlarmList);
                                                                                                        return;
                                                                                                    }
                                                                                                } catch (Exception e) {
                                                                                                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                                                                                                }
                                                                                                if (_DataCallback != null)
                                                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(int error) {
                                                                                                if (_DataCallback != null)
                                                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                                                            }
                                                                                        });
                                                                                        return;
                                                                                    }
                                                                                } catch (Exception e) {
                                                                                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                                                                                }
                                                                                if (_DataCallback != null)
                                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int error) {
                                                                                if (_DataCallback != null)
                                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                                            }
                                                                        });
                                                                        return;
                                                                    }
                                                                } catch (Exception e) {
                                                                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                                                                }
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                            }

                                                            @Override
                                                            public void onFailure(int error) {
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                                            }
                                                        });
                                                        return;
                                                    }
                                                } catch (Exception e) {
                                                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                                                }
                                                if (_DataCallback != null)
                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                            }

                                            @Override
                                            public void onFailure(int error) {
                                                if (_DataCallback != null)
                                                    _DataCallback.onGetAlarm(false, null, null, null);
                                            }
                                        });
                                        return;
                                    }
                                } catch (Exception e) {
                                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                                }
                                if (_DataCallback != null)
                                    _DataCallback.onGetAlarm(false, null, null, null);
                            }

                            @Override
                            public void onFailure(int error) {
                                if (_DataCallback != null)
                                    _DataCallback.onGetAlarm(false, null, null, null);
                            }
                        });
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onSuccess => Exception: " + e.toString());
                }
                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null, null);
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onGetAlarm(false, null, null, null);
            }
        });
    }

    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + isOpen);
        byte[] cmd;
        if (isOpen) {
            Buffer.clear();
            IsSynchronizing = true;
            IsEndPacketReceived = false;
            cmd = new byte[]{0x6C, 0x01};
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            cmd = new byte[]{0x6C, 0x03};
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        }
        try {
            // Blocks the calling thread for 500 ms after the priority request, before any command
            // is sent.
            Thread.sleep(500);
        } catch (InterruptedException e) {

        }
        // The watcher starts before the command, so its 5 s idle limit counts from here. If the
        // open command fails, the watcher still runs until that limit and then calls OnReceived.
        if (isOpen) WaitingReceived();
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) _DataCallback.onReceive(true, isOpen);
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onReceive(false, isOpen);
            }
        });
    }

    /**
     * Watches Buffer on a worker thread and posts OnReceived to the main thread when the transfer
     * ends or Receive(false) clears IsSynchronizing.
     */
    private void WaitingReceived() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Finish once the end packet arrived and no new data came for 500 ms, or after 5 s without data
                long startTime = new Date().getTime();
                int lastBufferCount = 0;
                while (IsSynchronizing) {
                    try {
                        if ((new Date().getTime() - startTime > 500 && IsEndPacketReceived) || new Date().getTime() - startTime > 5000) {
                            break;
                        }
                        // Each time Buffer grows, startTime is reset, so both limits count from
                        // the latest growth. For example, with the end packet at 2.0 s and the
                        // last records at 2.1 s, the loop finishes at about 2.6 s.
                        if (Buffer.size() > lastBufferCount) startTime = new Date().getTime();
                        lastBufferCount = Buffer.size();
                        Thread.sleep(100);
                    } catch (Exception e) {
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

    @Override
    public void SetPassword(final int passwordMode, final String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        byte[] param = new byte[7];
        // Mode 1 sends 0x0A and mode 2 sends 0x1A. Every other mode leaves byte 0 at zero.
        if (passwordMode > 0) {
            if (passwordMode == 1) param[0] = 0x0A;
            else if (passwordMode == 2) param[0] = 0x1A;
        }
        // Only a string of exactly six characters is copied, one byte per character. Unlike
        // Unlock, the characters are not checked to be digits. Any other string leaves bytes 1 to
        // 6 at zero.
        if (password != null && password.length() == 6) {
            char[] psw = password.toCharArray();
            param[1] = (byte) psw[0];
            param[2] = (byte) psw[1];
            param[3] = (byte) psw[2];
            param[4] = (byte) psw[3];
            param[5] = (byte) psw[4];
            param[6] = (byte) psw[5];
        }
        ExecutCMD(new byte[]{}, param, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_DataCallback != null) _DataCallback.onPassword(true);
                    }

                    @Override
                    public void onFailure(int error) {
                        if (_DataCallback != null) _DataCallback.onPassword(false);
                    }
                });
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onPassword(false);
            }
        });
    }

    @Override
    public void SetStart() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStart");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) _DataCallback.onStart(true);
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onStart(false);
            }
        });
    }

    @Override
    public void SetStop() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetStop");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) _DataCallback.onStop(true);
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onStop(false);
            }
        });
    }

    @Override
    public void ClearFlash() {
        if (_BleDevice == null) return;
        Log.i(TAG, "ClearFlash");
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                int interval = (int) (new Date().getTime() / 1000);
                byte[] param = new byte[]{
                };
                ExecutCMD(new byte[]{'C', 'R'}, param, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // A 500 ms delay instead of the default 200 ms before the final result is
                        // posted.
                        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                if (_DataCallback != null) _DataCallback.onClearFlash(true);
                            }

                            @Override
                            public void onFailure(int error) {
                                if (_DataCallback != null) _DataCallback.onClearFlash(false);
                            }
                        });
                    }

                    @Override
                    public void onFailure(int error) {
                        if (_DataCallback != null) _DataCallback.onClearFlash(false);
                    }
                });
            }

            @Override
            public void onFailure(int error) {
                if (_DataCallback != null) _DataCallback.onClearFlash(false);
            }
        });
    }

    @Override
    public void SetDateTime(final int timeZone, final boolean dst, final int dateTimeFormat, final long dateTime, boolean dateTimeOnly) {
        if (_BleDevice == null) return;
        if (dateTimeOnly) {
            byte[] param = new byte[8];
            Calendar c = Calendar.getInstance();
            // Calendar fields are taken in UTC, so the bytes encode dateTime with no local-zone
            // shift applied.
            c.setTimeZone(TimeZone.getTimeZone("UTC"));
            c.setTimeInMillis(dateTime);
            int year = c.get(Calendar.YEAR);
            // The year is stored as an offset from 1980, so 2024 becomes 44. Bytes 6 and 7 of the
            // parameter stay zero.
            param[0] = (byte) (year - 1980);
            // Calendar months start at 0, so one is added to give 1 to 12.
            param[1] = (byte) (c.get(Calendar.MONTH) + 1);
            param[2] = (byte) c.get(Calendar.DAY_OF_MONTH);
            param[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
            param[4] = (byte) c.get(Calendar.MINUTE);
            param[5] = (byte) c.get(Calendar.SECOND);
            Log.i(TAG, "SetDateTime : " + dateTime + "bytes:" + HexUtil.formatHexString(param));
            ExecutCMD(new byte[]{'C', 'Q'}, param, 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] data) {
                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (_DataCallback != null) _DataCallback.onSetDateTime(true);
                        }

                        @Override
                        public void onFailure(int error) {
                            if (_DataCallback != null) _DataCallback.onSetDateTime(false);
                        }
                    });
                }

                @Override
                public void onFailure(int error) {
                    if (_DataCallback != null) _DataCallback.onSetDateTime(false);
                }
            });
        } else {
            byte[] param = new byte[10];
            // timeZone is in minutes. Integer division truncates toward zero, so -330 gives hours
            // -5, sent as byte 0xFB, and minutes -30, sent as 30 after Math.abs. The sign is
            // carried only by the hours byte.
            int hours = timeZone / 60;
            param[0] = (byte) (hours);
            int minutes = timeZone - hours * 60;
            param[1] = (byte) Math.abs(minutes);
            // The literals 01 and 00 are octal, with the same values as 1 and 0.
            if (dst) param[2] = 01;
            param[3] = 00;
            // Format 1 sends 26 and format 2 sends 1. Every other format sends 0.
            if (dateTimeFormat == 1) param[3] = 26;
            else if (dateTimeFormat == 2) param[3] = 01;
            Log.i(TAG, "SetDateTime 1 : " + timeZone + " " + dst + " " + dateTimeFormat);
            ExecutCMD(new byte[]{}, param, 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] data) {
                    byte[] param = new byte[8];
                    Calendar c = Calendar.getInstance();
                    c.setTimeZone(TimeZone.getTimeZone("UTC"));
                    c.setTimeInMillis(dateTime);
                    int year = c.get(Calendar.YEAR);
                    param[0] = (byte) (year - 1980);
                    param[1] = (byte) (c.get(Calendar.MONTH) + 1);
                    param[2] = (byte) c.get(Calendar.DAY_OF_MONTH);
                    param[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
                    param[4] = (byte) c.get(Calendar.MINUTE);
                    param[5] = (byte) c.get(Calendar.SECOND);
                    Log.i(TAG, "SetDateTime 2 : " + dateTime + "bytes:" + HexUtil.formatHexString(param));
                    ExecutCMD(new byte[]{'C', 'Q'}, param, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    if (_DataCallback != null) _DataCallback.onSetDateTime(true);
                                }

                                @Override
                                public void onFailure(int error) {
                                    if (_DataCallback != null) _DataCallback.onSetDateTime(false);
                                }
                            });
                        }

                        @Override
                        public void onFailure(int error) {
                            if (_DataCallback != null) _DataCallback.onSetDateTime(false);
                        }
                    });
                }

                @Override
                public void onFailure(int error) {
                    if (_DataCallback != null) _DataCallback.onSetDateTime(false);
                }
            });
        }
    }

    /**
     * Holds the tail of a notification that did not contain a complete packet. AddQueue prepends
     * it to the next notification.
     */
    private byte[] BufferTemp = null;

    /**
     * Reassembles length-prefixed packets from notification bytes. Each packet is passed to
     * Subcontract, then progress is reported. Packets may span notifications, and one notification
     * may hold several packets.
     */
    private void AddQueue(byte[] data) {
        if (data == null || data.length == 0) return;
        synchronized (this) {
            try {
                // Prepend the incomplete packet left over from the previous notification
                if (BufferTemp != null) {
                    data = BytesUtil.MergeTowBytes(BufferTemp, data);
                    BufferTemp = null;
                }
                int offset = 0;
                // At least two bytes are needed to read a length field. Fewer remaining bytes are
                // kept for the next call.
                while (offset + 2 <= data.length) {
                    // The length field excludes its own two bytes. For example, with 20 bytes and
                    // a first field of 12, the packet is bytes 0 to 13. If the next field at 14
                    // says 10, it needs bytes up to 25, so the loop stops and bytes 14 to 19 are
                    // saved in BufferTemp.
                    int len = TypeConvertUtil.GetDeivceUint16(new byte[]{data[offset], data[offset + 1]}) + 2;
                    int finish = offset + len;
                    if (finish <= data.length) {
                        byte[] item = BytesUtil.CloneRange(data, offset, len);
                        Subcontract(item);
                    } else
                        break;
                    offset = finish;
                }
                if (offset < data.length) BufferTemp = BytesUtil.CloneRange(data, offset, data.length - offset);
                // Progress is queued records over DataCount, so 150 of 300 gives 50. The float
                // division does not throw when DataCount is zero: a nonzero count over zero gives
                // Infinity, which casts to Integer.MAX_VALUE and is capped at 100, while 0/0 gives
                // NaN, which casts to 0.
                int progress = (int) (((float) Buffer.size() / (float) DataCount) * 100.0);
                OnProgress(progress > 100 ? 100 : progress);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Running timestamp in milliseconds and step for records that carry no time of their own. Type
     * 3 packets set both values, and type 2 packets continue from the current value.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;

    /**
     * Turns one packet into Buffer records based on the type byte at index 2. Every record it adds
     * is ten bytes in the layout LoggingDataAnalysis expects. An exception is logged, the rest of
     * the packet is skipped, and AddQueue goes on with the next packet.
     */
    private void Subcontract(byte[] data) {
        try {
            int len = TypeConvertUtil.GetDeivceUint16(new byte[]{data[0], data[1]});
            // Payload length after the type byte, since len counts the type byte itself.
            int serial = len - 1;
            int type = data[2];
            // Type 0 carries a packet count that is only logged.
            if (type == 0) {
                int packetCount = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16);
                Log.i(TAG, "Subcontract: DataCount = " + packetCount);
            } else if (type == 1) {
                // Type 1 records are already ten bytes, including their own timestamp. For
                // example, len 21 gives serial 20 and two records at offsets 3 and 13.
                for (int i = 0; i < serial / 10; i++) {
                    byte[] item = BytesUtil.CloneRange(data, (i * 10) + 3, 10);
                    Log.i(TAG, "Subcontract: " + " Add Buffer = " + HexUtil.formatHexString(item));
                    Buffer.add(item);
                }
            } else if (type == 2) {
                for (int i = 0; i < serial / 6; i++) {
                    byte[] item = BytesUtil.CloneRange(data, (i * 6) + 3, 6);
                    // Type 2 holds six-byte sensor values, each prefixed with the running
                    // timestamp to form a ten-byte record. The timestamp then advances by one
                    // step.
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), item));
                    DataDateTime += DataTimeSpan;
                    Log.i(TAG, "Subcontract: " + " Add Buffer = " + HexUtil.formatHexString(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), item)));
                }
            } else if (type == 3) {
                // Type 3 starts with a start time at bytes 3 to 6 and a step at bytes 7 to 10,
                // both little-endian seconds, converted to milliseconds.
                DataDateTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[6], data[5], data[4], data[3]}), 16) * 1000;
                DataTimeSpan = Long.parseLong(HexUtil.formatHexString(new byte[]{data[10], data[9], data[8], data[7]}), 16) * 1000;
                Log.i(TAG, "Subcontract: DataDateTime = " + DateUtil.ToString(DataDateTime) + " DataTimeSpan = " + DataTimeSpan + "");
                // The type byte and the eight header bytes are subtracted, leaving six-byte values
                // from offset 11. For example, len 21 gives two values, at offsets 11 and 17.
                int size = (len - 9) / 6;
                for (int i = 0; i < size; i++) {
                    byte[] item = BytesUtil.CloneRange(data, (i * 6) + 11, 6);
                    Buffer.add(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), item));
                    DataDateTime += DataTimeSpan;
                    Log.i(TAG, "Subcontract: " + " Add Buffer = " + HexUtil.formatHexString(BytesUtil.MergeTowBytes(GetDeviceTimeBytes(DataDateTime), item)));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Subcontract: Exception => " + ex.toString());
        }
    }

    /**
     * Forwards progress at most about once per 100 ms. A value of 100 always passes, so the final
     * report is not dropped.
     */
    protected void OnProgress(int progress) {
        Date date = new Date();
        if (progress == 100 || date.getTime() - _ProgressRefreshTime.getTime() > 100) {
            if (_DataCallback != null) _DataCallback.onProgress(progress);
            _ProgressRefreshTime = date;
        }
    }

    /**
     * Ends the download and decodes Buffer on a worker thread, then posts Data to the main thread.
     * An empty Buffer reports onData(null), not an empty list.
     */
    protected void OnReceived() {
        // Clearing the flag here makes Notify stop queueing records while Buffer is being drained.
        IsSynchronizing = false;
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) _DataCallback.onData(null);
                }
            });
            return;
        }
        // Receivers holding the list from an earlier download see it cleared here.
        Data.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;
                    while (true) {
                        if (Buffer.size() > 0) {
                            byte[] queue = Buffer.remove();
                            // LoggingDataAnalysis returns a new object on every path, so indices
                            // run 0 to n-1 in record order.
                            LoggingData data = LoggingDataAnalysis(index, queue);
                            if (data != null) {
                                Data.add(data);
                                index++;
                            }
                        } else {
                            break;
                        }
                    }
                    // The list is filled on the worker thread and handed to the main thread 100 ms
                    // after draining ends.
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
     * Decodes one ten-byte record: a little-endian timestamp in seconds, then the internal
     * temperature, external temperature and humidity, each a little-endian 16-bit sign-magnitude
     * value. On an exception, values decoded so far are kept and the rest stay at -1000, or 0 for
     * the time.
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] data) {
        long localTime = 0;
        double InternalTemperature = -1000;
        double RH = -1000;
        double ExternalTemperature = -1000;
        LoggingData.DataType dataType = LoggingData.DataType.Normal;
        // Hex strings that mark a missing reading. They are checked before the value is decoded.
        String[] ngValue = new String[]{"FFFF", "", "8000", ""};

        try {
            // The device time is used as is, with no Timezone adjustment, unlike BeginTime.
            localTime = Long.parseLong(HexUtil.formatHexString(new byte[]{data[3], data[2], data[1], data[0]}), 16) * 1000;
            {
                // Values are sign-magnitude: the top bit is the sign, the rest is the value in tenths
                String high = HexUtil.formatHexString(new byte[]{data[5], data[4]}).toUpperCase();
                String binary = HexUtil.formatBinaryString(new byte[]{data[5], data[4]}).toUpperCase();

                // Example: bytes E5 80 read as "80E5", with binary 1000000011100101. The top bit
                // is 1 and the rest is 229, so the value is -22.9. Bytes E5 00 give 22.9.
                if (!Arrays.asList(ngValue).contains(high)) {
                    if (binary.substring(0, 1).equals("1"))
                        InternalTemperature = (Integer.parseInt("0" + binary.substring(1), 2) / 10.0) * -1;
                    else
                        InternalTemperature = Integer.parseInt("0" + binary.substring(1), 2) / 10.0;
                } else {
                    InternalTemperature = -1000;
                    // For the internal temperature and humidity, "8000" gives -1001 and "FFFF"
                    // gives -1000.
                    if (high.equals("8000")) InternalTemperature = -1001;
                    if (high.equals("")) InternalTemperature = -1002;
                }
            }
            {
                String high = HexUtil.formatHexString(new byte[]{data[7], data[6]}).toUpperCase();
                String binary = HexUtil.formatBinaryString(new byte[]{data[7], data[6]}).toUpperCase();

                if (!Arrays.asList(ngValue).contains(high)) {
                    if (binary.substring(0, 1).equals("1"))
                        ExternalTemperature = (Integer.parseInt("0" + binary.substring(1), 2) / 10.0) * -1;
                    else
                        ExternalTemperature = Integer.parseInt("0" + binary.substring(1), 2) / 10.0;
                } else {
                    // For the external temperature, every marker gives -1000, with no distinction
                    // between them.
                    ExternalTemperature = -1000;
                }
            }
            {
                String high = HexUtil.formatHexString(new byte[]{data[9], data[8]}).toUpperCase();
                String binary = HexUtil.formatBinaryString(new byte[]{data[9], data[8]}).toUpperCase();

                // Humidity is decoded the same way as the internal temperature, with the same
                // marker values.
                if (!Arrays.asList(ngValue).contains(high)) {
                    if (binary.substring(0, 1).equals("1"))
                        RH = (Integer.parseInt("0" + binary.substring(1), 2) / 10.0) * -1;
                    else
                        RH = Integer.parseInt("0" + binary.substring(1), 2) / 10.0;
                } else {
                    RH = -1000;
                    if (high.equals("8000")) RH = -1001;
                    if (high.equals("")) RH = -1002;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }
        // The constructor takes humidity before the external temperature, which is not the order
        // the bytes are read in.
        return new LoggingData(index, InternalTemperature, RH, ExternalTemperature, dataType, localTime);
    }

    /**
     * Encodes a millisecond time as four little-endian bytes of whole seconds, the order
     * LoggingDataAnalysis reads back. For example, 91000 ms gives 91 = 0x5B and returns 5B 00 00
     * 00. Milliseconds below one second are dropped, and an exception returns null.
     */
    public byte[] GetDeviceTimeBytes(long ms) {
        try {
            byte[] bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(ms / 1000), 8));
            return new byte[]{bytes[3], bytes[2], bytes[1], bytes[0],};
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public void SetFligthMode() {
    }

    @Override
    public void SetMark() {
    }

    @Override
    public void GetMark() {
    }
}
