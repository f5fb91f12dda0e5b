/*
 * Drives one Bluetooth LE data logger through BleManager. It subscribes to notifications, sends
 * commands one at a time and turns the replies into status, configuration, alarm, mark and sample
 * data for an IDataCallback. Every request goes through ExecutCMD, which stores the pending
 * Command in CMD, writes it, waits on a worker thread until its status changes or five seconds
 * pass, and then reports on the main thread. The notification handler feeds reply frames into that
 * same CMD, so multi-step operations such as SetConfig and GetAlarm start each next command only
 * from the previous callback. SetConfig caches the timezone, sample count, begin time and interval
 * that RequestDataInfo reports and that OnReceived needs to timestamp samples, so it must succeed
 * before Receive(true) switches notifications into a byte queue that is decoded once the transfer
 * goes quiet.
 */
package com.obvania.devices.u06;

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
import com.obvania.devices.u06.Command.Command;
import com.obvania.devices.u06.Command.CommandCallBack;
import com.obvania.devices.u06.Command.CommandStatus;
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
 * Uses _BleDevice and _DataCallback inherited from DataManagerBase. Most public fields are mutable
 * transfer state that the BLE notification thread, worker threads and the main thread all touch.
 */
public class DataManager extends DataManagerBase {

    public final String TAG = "DataManager";

    /**
     * Service and characteristic identifiers handed to BleManager: commands are written to TX
     * under DATA_SERVICE, and notifications are subscribed on RX.
     */
    public final String DATA_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    /**
     * Main-looper handler. ExecutCMD, Receive, RequestDataInfo and OnReceived post their
     * IDataCallback calls through it, so those results arrive on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * The single command awaiting a reply. ExecutCMD replaces it on every call, and reply frames
     * reach only whichever command is current. Starting a second ExecutCMD before the first has
     * reported therefore takes over its replies.
     */
    private Command CMD = null;

    /**
     * While true, notification frames are queued as sample data instead of being routed to CMD.
     * Receive sets it and OnReceived clears it.
     */
    public boolean IsSynchronizing = false;
    /**
     * Sample count reported by the device, set by SetConfig. AddQueue divides by it for the
     * progress percentage.
     */
    public int DataCount = 0;
    /**
     * Two-byte sample chunks. AddQueue fills it on the notification thread, and the OnReceived
     * worker thread drains it.
     */
    public Queue<byte[]> Buffer = new LinkedList();
    /**
     * First-sample time in epoch milliseconds after SetConfig removes the timezone shift. Zero
     * makes OnReceived report no data.
     */
    public long BeginTime = 0L;
    /**
     * Seconds between samples, as read by SetConfig. OnReceived multiplies it by 1000 for its
     * timestamp step.
     */
    public long TimeSpan = 0L;
    /**
     * Decoded samples. The same list instance is cleared at each OnReceived and handed to onData.
     */
    public List<LoggingData> Data = new ArrayList<>();

    @Override
    public void Initialize(Object bleDevice, IDataCallback dataCallback) {
        if (bleDevice == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        _BleDevice = (BleDevice) bleDevice;
        _DataCallback = dataCallback;
    }

    @Override
    public void Notify() {
        if (_BleDevice == null) return;
        Log.i(TAG, "Notify");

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
                synchronized (this) {
                    if (data != null && data.length > 0) {
                        Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                        // During a transfer every non-empty frame goes to AddQueue, whatever its
                        // first byte.
                        if (IsSynchronizing) {
                            AddQueue(data);
                        } else {
                            // Outside a transfer only frames whose first byte is 0x26 are treated
                            // as command replies. Other frames are logged and dropped, as are
                            // frames that arrive before any command exists.
                            if (data[0] == 0x26) {
                                if (CMD != null) {
                                    // The wait loop in ExecutCMD watches this same Command object
                                    // for a status change.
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
     * Builds a Command from the flag and parameter bytes, writes it, and reports at most one
     * outcome on the main thread: onSuccess with ResponseData when the status is OK, otherwise
     * onFailure with Response. A null flag returns without writing or calling back.
     */
    public void ExecutCMD(byte[] flagByte, byte[] parmerByte, long timeout, CommandCallBack callBack) {
        if (flagByte == null) return;
        CMD = new Command(flagByte, parmerByte);
        // Captured locally because CMD may be replaced by a later call. The wait loop and the
        // delayed callback must keep looking at this command, not at the newest one.
        final Command command = CMD;
        byte[] cmd = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(cmd));
        // Set before the write so the wait loop starts polling an executing command. A write
        // failure switches it to Error and ends the wait early.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(_BleDevice, DATA_SERVICE, TX, cmd, new BleWriteCallback() {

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

        // Polls every 10 ms on its own thread so neither the BLE thread nor the main thread
        // blocks. After five seconds a command still executing is reported through onFailure, with
        // whatever Response holds.
        final long start = (new Date()).getTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Wait until the command leaves the executing state or 5 seconds pass
                while (true) {
                    try {
                        if ((new Date()).getTime() - start > 5 * 1000) break;
                        if (command == null || command.Status != CommandStatus.Executing) break;
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                }
                // The callback is delayed by a further timeout milliseconds, or by 200 ms when
                // timeout is zero or negative. Every caller in this class passes 0, so results
                // arrive at least 200 ms after the status changes.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command != null && callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + (int) command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            if (command.Status == CommandStatus.OK) {
                                callBack.onSuccess(command.ResponseData);
                            } else {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, timeout <= 0 ? 200 : timeout);
            }
        }).start();
    }

    @Override
    public void Unlock(final String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Unlock");

        final byte[] cmdData = new byte[]{};

        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if (data != null) {
                    if (data[0] == 0x00) {
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, true);
                        }
                        return;
                    } else if (!StringUtil.IsNullOrEmpty(password) && Pattern.matches("[0-9]{6}", password)) {
                        // Each digit becomes one byte by prefixing 0 and reading the result as
                        // hex. "123456" becomes "010203040506", then bytes 01 02 03 04 05 06; the
                        // regex check guarantees only digits reach this point.
                        byte[] cmdData = HexUtil.hexStringToBytes(
                            "0" + password.substring(0, 1)
                            + "0" + password.substring(1, 2)
                            + "0" + password.substring(2, 3)
                            + "0" + password.substring(3, 4)
                            + "0" + password.substring(4, 5)
                            + "0" + password.substring(5, 6)
                        );
                        ExecutCMD(new byte[]{}, cmdData, 0, new CommandCallBack() {

                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                if (_DataCallback != null) {
                                    _DataCallback.onUnlock(true, true);
                                }
                            }

                            @Override
                            public void onFailure(int response) {
                                Log.i(TAG, "onFailure: " + response);
                                if (_DataCallback != null) {
                                    _DataCallback.onUnlock(true, false);
                                }
                            }

                        });
                        return;
                    }else {
                        if (_DataCallback != null) {
                            _DataCallback.onUnlock(true, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int response) {
                Log.i(TAG, "onFailure: " + response);
                if (_DataCallback != null) {
                    _DataCallback.onUnlock(false, false);
                }
            }

        });

    }
    @Override
    public void ClearFlash() {

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly ) {

    }

    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetLogStatus");

        final byte[] cmdData = new byte[]{};

        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "GetLogStatus: " + HexUtil.formatHexString(data));
                try {
                    DeviceRecordType logStatus = DeviceRecordType.Unknown;
                    if (data != null && data.length > 3) {
                        int count = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]});
                        if (count > 0) {
                            switch (data[3]) {
                                case 1:
                                    logStatus = DeviceRecordType.Stop;
                                    break;
                                case 2:
                                    logStatus = DeviceRecordType.Stop_USB;
                                    break;
                                case 4:
                                    logStatus = DeviceRecordType.Stop_StorageFull;
                                    break;
                                case 5:
                                    logStatus = DeviceRecordType.Stop_App;
                                    break;
                                case 0x10:
                                    logStatus = DeviceRecordType.Recording;
                                    break;
                                case 0x11:
                                    logStatus = DeviceRecordType.Delay;
                                    break;
                                default:
                                    logStatus = DeviceRecordType.Initialize;
                            }
                        }
                    }
                    if (_DataCallback != null) {
                        _DataCallback.onGetLogStatus(true, logStatus);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "LogStatus: ex:" + ex.toString());
                    if (_DataCallback != null) {
                        _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                    }
                }

            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }

        });

    }

    @Override
    public void SetConfig(final long beginTime, final long endTime) {
        if (_BleDevice == null) return;

        final byte[] cmdData = new byte[]{};

        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                // The first reply must hold at least ten bytes, although only the first two are
                // read.
                if (data != null && data.length >= 10) {
                    try {
                        // Timezone offset in minutes
                        int offsetPN = data[0];
                        // Timezone is in minutes: the hour byte times 60, plus the minute byte
                        // when the hour byte is positive and minus it otherwise. For example, 8
                        // and 30 give 510; -5 and 30 give -300 - 30 = -330; 0 and 30 give -30.
                        int offsetQS = data[1];
                        Timezone = offsetPN * 60;
                        Timezone += offsetPN > 0 ? offsetQS : offsetQS * -1;

                        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "(0x4c01)onSuccess: " + HexUtil.formatHexString(data));
                                try {
                                    // Mode and status are decoded only when the count from data[1]
                                    // and data[0] is above zero. Otherwise StartMode, RecordStatus
                                    // and MKT keep their earlier values.
                                    if (data != null && data.length > 3 && TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[0]}) > 0) {
                                        // data[2] values 1 and 2 are kept as StartMode, and any
                                        // other value becomes 0.
                                        switch (data[2]) {
                                            case 1:
                                                StartMode = 1;
                                                break;
                                            case 2:
                                                StartMode = 2;
                                                break;
                                            default:
                                                StartMode = 0;
                                        }
                                        switch (data[3]) {
                                            case 1:
                                                RecordStatus = DeviceRecordType.Stop;
                                                break;
                                            case 2:
                                                RecordStatus = DeviceRecordType.Stop_USB;
                                                break;
                                            case 4:
                                                RecordStatus = DeviceRecordType.Stop_StorageFull;
                                                break;
                                            case 5:
                                                RecordStatus = DeviceRecordType.Stop_App;
                                                break;
                                            case 0x10:
                                                RecordStatus = DeviceRecordType.Recording;
                                                break;
                                            case 0x11:
                                                RecordStatus = DeviceRecordType.Delay;
                                                break;
                                            default:
                                                RecordStatus = DeviceRecordType.Initialize;
                                        }

                                        // -1000 marks MKT as absent. RequestDataInfo reports an
                                        // empty string unless a value above it was decoded.
                                        MKT = -1000;
                                        try {
                                            String tmp = HexUtil.formatBinaryString(new byte[]{data[13], data[12]}).toUpperCase();
                                            String hex = HexUtil.formatHexString(new byte[]{data[13], data[12]});
                                            // An all-zero pair in data[13] and data[12] leaves MKT
                                            // at -1000.
                                            if (!hex.substring(0, 2).toUpperCase().equals("")
                                                    && !hex.toUpperCase().equals("0000")) {
                                                // The first character is a sign and the rest a
                                                // magnitude in tenths. If the binary string reads
                                                // 1000000011111010, the magnitude is 250 and MKT
                                                // becomes -25.0.
                                                MKT = tmp.substring(0, 1).equals("1")
                                                    ? (Integer.parseInt("0" + tmp.substring(1), 2) / 10.00) * -1 :
                                                    Integer.parseInt("0" + tmp.substring(1), 2) / 10.00;
                                            }
                                            Log.i(TAG, "" + HexUtil.formatHexString(new byte[]{data[12], data[13]}) + " " + MKT);
                                        } catch (Exception ex) {
                                            Log.e(TAG, "SetConfig: MKT => " + ex.toString());
                                        }
                                    }

                                    // Time range as UTC seconds, little-endian
                                    byte[] configData = new byte[11];
                                    if (beginTime != 0 || endTime != 0) {
                                        configData[0] = 2;
                                        // The begin second is shifted by the timezone, truncated
                                        // and then increased by one, while zero stays zero.
                                        // Example: beginTime 60000 with Timezone 0 gives 61,
                                        // padded to "0000003d" and stored as 3D 00 00 00 in
                                        // configData[3..6].
                                        byte[] beginBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(
                                            beginTime > 0 ? (beginTime + Timezone * 60000) / 1000 + 1 : 0), 8));
                                        configData[3] = beginBytes[3];
                                        configData[4] = beginBytes[2];
                                        configData[5] = beginBytes[1];
                                        configData[6] = beginBytes[0];
                                        // The end second uses the same shift without the extra
                                        // second. For example, endTime 120000 with Timezone 60
                                        // gives (120000 + 3600000) / 1000 = 3720.
                                        byte[] endBytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(
                                            endTime > 0 ? (endTime + Timezone * 60000) / 1000 : 0), 8));
                                        configData[7] = endBytes[3];
                                        configData[8] = endBytes[2];
                                        configData[9] = endBytes[1];
                                        configData[10] = endBytes[0];
                                    }
                                    // Cleared before the request, so a failed or malformed reply
                                    // leaves no stale count or begin time for Receive and
                                    // OnReceived.
                                    DataCount = 0;
                                    BeginTime = 0L;
                                    Log.i(TAG, "SetConfig => " + HexUtil.formatHexString(configData));

                                    ExecutCMD(cmdData, configData, 0, new CommandCallBack() {

                                        @Override
                                        public void onSuccess(byte[] data) {
                                            Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                            // The range reply must be exactly ten bytes: a
                                            // little-endian count in data[0..1] and a begin second
                                            // in data[2..5]. Example: data[0] = 0x10 and data[1] =
                                            // 0x02 give 0x0210 = 528 samples.
                                            if (data != null && data.length == 10) {
                                                try {
                                                    DataCount = Integer.parseInt(
                                                        HexUtil.formatHexString(new byte[]{data[1], data[0]})
                                                        , 16
                                                    );
                                                    BeginTime = Long.parseLong(
                                                        HexUtil.formatHexString(new byte[]{data[5], data[4], data[3], data[2]})
                                                        , 16
                                                    ) * 1000;
                                                    // Reverses the timezone shift applied when sending.
                                                    // For example, 3600 seconds read back with Timezone
                                                    // 60 gives 3600000 - 3600000 = 0.
                                                    BeginTime = BeginTime - Timezone * 60000;
                                                    Log.i(TAG, "DataCount:" + DataCount + " BeginTime:" + BeginTime);
                                                    // With no samples, the remaining reads are skipped
                                                    // and the configuration is reported as successful.
                                                    if (DataCount == 0) {
                                                        if (_DataCallback != null) {
                                                            _DataCallback.onSetConfig(true);
                                                        }
                                                        return;
                                                    }

                                                    ExecutCMD(cmdData, null, 0, new CommandCallBack() {

                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            try {
                                                                // Interval in seconds from data[0..1], least
                                                                // significant byte first. For example, 3C 00 gives
                                                                // 60.
                                                                TimeSpan = Integer.parseInt(
                                                                    HexUtil.formatHexString(new byte[]{data[1], data[0]})
                                                                    , 16
                                                                );
                                                                // data[4] read unsigned and multiplied by 60, so 5
                                                                // gives 300.
                                                                DelayTime = (data[4] & 0xff) * 60;
                                                                // Each flag tests one exact value: only 1 sets
                                                                // RepeatStart or Fahrenheit, and only 0 sets
                                                                // StopButton.
                                                                RepeatStart = data[5] == 1;
                                                                TemperatureUnit = data[6] == 1 ? TemperatureUnitType.F : TemperatureUnitType.C;
                                                                StopButton = data[8] == 0;
                                                                // The year is data[9] plus 1980, and the other
                                                                // fields are used as plain numbers. A null reply or
                                                                // one shorter than fifteen bytes throws, and the
                                                                // catch below reports failure.
                                                                StartTime = DateUtil.fromString(data[9] + 1980 + "/" + (int) data[10] + "/" + (int) data[11]
                                                                    + " " + (int) data[12] + ":" + (int) data[13] + ":" + (int) data[14]).getTime();
                                                                Log.i(TAG, "TimeSpan: " + TimeSpan);

                                                                ExecutCMD(cmdData, null, 0, new CommandCallBack() {

                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        if (data != null) {
                                                                            // A null reply leaves Language unchanged and still
                                                                            // moves on to the description read.
                                                                            byte language = data[0];
                                                                            if (language == 0x00) {
                                                                                Language = "";
                                                                            } else if (language == 0x1A) {
                                                                                Language = "";
                                                                            } else {
                                                                                Language = "";
                                                                            }
                                                                        }

                                                                        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

                                                                            @Override
                                                                            public void onSuccess(byte[] data) {
                                                                                try {
                                                                                    if (Language.equals("")) {
                                                                                        Description = new String(data, "");
                                                                                    } else {
                                                                                        Description = new String(data, "UTF-8");
                                                                                    }
                                                                                    // This is the only successful end of the chain when
                                                                                    // the device holds samples.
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
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                                                }
                                            }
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
                                    return;
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess: ex:" + ex.toString());
                                }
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

                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "onSuccess => Exception:" + e.toString());
                    }
                }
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

    }

    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;
        Log.i(TAG, "RequestDataInfo");

        _MainHandler.post(new Runnable() {

            @Override
            public void run() {
                String[] infoArr = new String[13];
                infoArr[0] = "" + DataCount;
                infoArr[1] = "" + BeginTime;
                infoArr[2] = "" + TimeSpan;
                // Record status is sent as its enum ordinal, so reordering DeviceRecordType
                // changes what receivers see.
                infoArr[3] = "" + RecordStatus.ordinal();
                infoArr[4] = "" + DelayTime;
                infoArr[5] = "" + (RepeatStart ? 1 : 0);
                infoArr[6] = "" + TemperatureUnit.toString();
                infoArr[7] = "" + (StopButton ? 1 : 0);
                infoArr[8] = "" + StartMode;
                infoArr[9] = "" + StartTime;
                infoArr[10] = Description != null ? Description : "";
                infoArr[11] = "";
                // Slot 12 stays empty unless SetConfig decoded an MKT above -1000.
                infoArr[12] = MKT > -1000 ? "" + MKT : "";
                if (_DataCallback != null) {
                    _DataCallback.onRequestDataInfo(true, infoArr);
                }
            }

        });

    }

    /**
     * Device timezone offset in minutes. SetConfig uses it to shift times in both directions, and
     * with the fields below it forms the cache that RequestDataInfo reports.
     */
    int Timezone = 0;
    DeviceRecordType RecordStatus = DeviceRecordType.Unknown;
    long DelayTime = 0;
    boolean RepeatStart = false;
    TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    boolean StopButton = false;
    int StartMode = 0;
    long StartTime = 0L;
    String Language = "";
    String Description = null;
    double MKT = -1000;

    /**
     * Collects the two alarm entries across the two chained reads in GetAlarm. It is reset to null
     * at the start of each call, so a full run yields exactly two entries.
     */
    private List<AlarmSetting> TempAlarmList = null;
    /**
     * Rebuilt from scratch on every GetMark reply.
     */
    private List<Integer> MarkList = null;

    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetAlarm");

        TempAlarmList = null;
        final byte[] cmdData = new byte[]{};

        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                try {
                    if (data != null && data.length == 12) {
                        // Each block holds two six-byte channels: an enable byte and a direction
                        // byte, both true only for 0x1A, then a little-endian value and a signed
                        // limit in tenths.
                        boolean isEnable = data[0] == 0x1A;
                        int isAbove = data[1] == 0x1A ? 1 : 0;
                        long val = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[3], data[2]})
                            , 16
                        );
                        double alarm = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[5], data[4]})
                            , 16
                        );
                        // Two's complement with one decimal. data[5] = FF and data[4] = 9C read as
                        // 65436, which becomes -100 and then -10.0, while 00 FA gives 25.0.
                        alarm = (alarm > 32767 ? alarm - 65536 : alarm) / 10;//正负精度1位小数
                        boolean isEnable2 = data[6] == 0x1A;
                        int isAbove2 = data[7] == 0x1A ? 1 : 0;
                        long val2 = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[9], data[8]})
                            , 16
                        );
                        double alarm2 = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[11], data[10]})
                            , 16
                        );
                        alarm2 = (alarm2 > 32767 ? alarm2 - 65536 : alarm2) / 10;//正负精度1位小数

                        if (TempAlarmList == null) {
                            TempAlarmList = new ArrayList<>();
                        }
                        AlarmSetting alarmSetting = new AlarmSetting(isEnable, alarm, isEnable2, alarm2, isAbove, val, isAbove2, val2);
                        TempAlarmList.add(alarmSetting);
                        Log.i(TAG, alarmSetting.toString());

                        // The second read decodes another twelve-byte block with the same layout
                        // into a second AlarmSetting.
                        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    if (data != null && data.length == 12) {
                                        boolean isEnable = data[0] == 0x1A;
                                        int isAbove = data[1] == 0x1A ? 1 : 0;
                                        long val = Integer.parseInt(
                                            HexUtil.formatHexString(new byte[]{data[3], data[2]})
                                            , 16
                                        );
                                        double alarm = Integer.parseInt(
                                            HexUtil.formatHexString(new byte[]{data[5], data[4]})
                                            , 16
                                        );
                                        alarm = (alarm > 32767 ? alarm - 65536 : alarm) / 10;//正负精度1位小数
                                        boolean isEnable2 = data[6] == 0x1A;
                                        int isAbove2 = data[7] == 0x1A ? 1 : 0;
                                        long val2 = Integer.parseInt(
                                            HexUtil.formatHexString(new byte[]{data[9], data[8]})
                                            , 16
                                        );
                                        double alarm2 = Integer.parseInt(
                                            HexUtil.formatHexString(new byte[]{data[11], data[10]})
                                            , 16
                                        );
                                        alarm2 = (alarm2 > 32767 ? alarm2 - 65536 : alarm2) / 10;//正负精度1位小数

                                        if (TempAlarmList == null) {
                                            TempAlarmList = new ArrayList<>();
                                        }
                                        AlarmSetting alarmSetting = new AlarmSetting(isEnable, alarm, isEnable2, alarm2, isAbove, val, isAbove2, val2);
                                        TempAlarmList.add(alarmSetting);
                                        Log.i(TAG, alarmSetting.toString());
                                        // Success is reported only here, after both blocks have
                                        // been added.
                                        if (_DataCallback != null) {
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

    @Override
    public void GetMark() {
        if (_BleDevice == null) return;
        Log.i(TAG, "GetMark");

        final byte[] cmdData = new byte[]{};

        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                try {
                    MarkList = new ArrayList<>();
                    int offset = 0;
                    while (true) {
                        if (offset + 4 > data.length) break;
                        int len = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[offset + 1], data[offset + 0]})
                            , 16
                        );
                        int index = Integer.parseInt(
                            HexUtil.formatHexString(new byte[]{data[offset + 3], data[offset + 2]})
                            , 16
                        );
                        MarkList.add(len);
                        offset += 4;
                    }

                    if (_DataCallback != null) {
                        _DataCallback.onGetMark(true, MarkList);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                    if (_DataCallback != null) {
                        _DataCallback.onGetMark(false, null);
                    }
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onGetMark(false, null);
                }
            }

        });

    }

    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) return;
        Log.i(TAG, "Receive: " + isOpen);
        byte[] cmdData = null;
        if (isOpen) {
            cmdData = new byte[]{ (byte) 0x6c, 0x01};
            // Drops samples left from an earlier transfer before the new one starts.
            Buffer.clear();
            // high connection priority while transferring
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 1);
        }else{
            cmdData = new byte[]{ (byte) 0x6c, 0x03};
            // balanced connection priority
            BleManager.getInstance().requestConnectionPriority(_BleDevice, 0);
        }

        // Cleared before sending so the reply to this command reaches CMD instead of the queue.
        // Calling Receive(false) during a transfer also ends the watcher loop, which then decodes
        // whatever was queued.
        IsSynchronizing = false;
        ExecutCMD(cmdData, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                if (isOpen) {
                    // Start Synchronizing
                    IsSynchronizing = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            long time = new Date().getTime();
                            int count = 0;
                            // The five-second window restarts whenever the queue grows, so a
                            // steady transfer can run any length. If samples arrive every second,
                            // the loop ends five seconds after the last one.
                            while (IsSynchronizing) {
                                try {
                                    if ((new Date()).getTime() - time > 5000) break;
                                    if (Buffer.size() > count) {
                                        time = new Date().getTime();
                                    }
                                    count = Buffer.size();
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
                // onReceive fires at once for both open and close. Decoded samples arrive later
                // through onData.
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

    /**
     * Holds a leftover odd byte from the previous notification, so a sample split across two
     * packets is joined again.
     */
    private byte[] BufferTemp = null;

    /**
     * Cuts incoming bytes into two-byte samples, carries any leftover byte to the next call and
     * reports progress. Example: a five-byte packet queues two samples and keeps one byte; a
     * following three-byte packet is merged to four bytes and queues two more.
     */
    private void AddQueue(byte[] data) {
        synchronized (this) {
            try {
                if (BufferTemp != null) {
                    data = BytesUtil.MergeTowBytes(BufferTemp, data);
                    BufferTemp = null;
                }
                int offset = 0;
                while (true) {
                    if ((offset + 2) > data.length) break;
                    Buffer.add(BytesUtil.CloneRange(data, offset, 2));
                    offset += 2;
                }
                if (offset < data.length) {
                    BufferTemp = BytesUtil.CloneRange(data, offset, data.length - offset);
                }

                // Percentage of DataCount received, capped at 100, so 250 of 1000 gives 25. With
                // DataCount at zero the float division gives Infinity, which casts to
                // Integer.MAX_VALUE and is capped to 100. An empty queue gives NaN, which casts to
                // 0.
                int percent = (int) (((float) Buffer.size() / DataCount) * 100);
                OnProgress(percent > 100 ? 100 : percent);
            } catch (Exception ex) {
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    private Date _ProgressRefreshTime = new Date();

    /**
     * Limits progress callbacks to one per 100 ms but always lets 100 through. The timestamp moves
     * only when a callback fires, so updates within 100 ms of the last report are dropped.
     */
    protected void OnProgress(int percent) {
        Date currTime = new Date();
        long tValue = currTime.getTime() - _ProgressRefreshTime.getTime();
        if (percent != 100 && tValue <= 100) return;
        if (_DataCallback != null) {
            _DataCallback.onProgress(percent);
        }
        _ProgressRefreshTime = currTime;
    }

    /**
     * Ends synchronization and decodes the queue on a worker thread. With an empty queue, or with
     * BeginTime or TimeSpan still zero, it reports onData(null) at once. Otherwise samples get
     * sequence numbers 1, 2, and so on, with times stepping by TimeSpan seconds. With TimeSpan 60
     * the first three are stamped BeginTime, +60000 and +120000 ms, and the list is posted to
     * onData 100 ms later.
     */
    protected void OnReceived() {
        IsSynchronizing = false;
        if (Buffer.size() <= 0
            || this.BeginTime == 0 || this.TimeSpan == 0
        ) {
            if (_DataCallback != null) {
                _DataCallback.onData(null);
            }
            return;
        }

        Data.clear();
        new Thread(new Runnable() {

            @Override
            public void run() {

                try {
                    long utc = BeginTime;
                    long timespan = TimeSpan * 1000;

                    int sn = 0;
                    int size = 0;
                    // Draining removes every sample, so a second call right after reports
                    // onData(null).
                    while ((size = Buffer.size()) > 0) {
                        byte[] arr = Buffer.remove();
                        sn++;
                        LoggingData loggingData = LoggingDataAnalysis(sn, utc, arr);
                        if (loggingData != null) {
                            Data.add(loggingData);
                            // The timestamp advances only for samples that produced a result.
                            utc += timespan;
                        }
                    }

                    _MainHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (_DataCallback != null) {
                                _DataCallback.onData(Data);
                            }
                        }

                    }, 100);

                } catch (Exception ex) {
                    // An exception here is only logged, and onData is not called for this run.
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }

        }).start();
    }

    /**
     * Decodes one two-byte sample, high byte data[1], as a sign bit followed by a magnitude in
     * tenths, unlike the two's complement alarm limits. If the binary string reads
     * 1000000001100100 the value is -10.0, and 0000000011111010 gives 25.0. t2 always stays -1000,
     * and an exception such as a short array leaves t1 at -1000 too.
     */
    public LoggingData LoggingDataAnalysis(int sn, long utc, byte[] data) {
        double t1 = -1000;
        double t2 = -1000;
        try {
            String tmp = HexUtil.formatBinaryString(new byte[]{data[1], data[0]}).toUpperCase();
            if (HexUtil.formatHexString(new byte[]{data[1], data[0]})
                    .substring(0, 2).toUpperCase().equals("")) {
                t1 = -1000;
            } else {
                t1 = tmp.substring(0, 1).equals("1")
                    ? (Integer.parseInt("0" + tmp.substring(1), 2) / 10.00) * -1 :
                    Integer.parseInt("0" + tmp.substring(1), 2) / 10.00;
            }
        } catch (Exception ex) {
            Log.e(TAG, "LoggingDataAnalysis: Exception => " + ex.toString());
        }

        return new LoggingData(sn, t1, t2, LoggingData.DataType.Normal, utc);
    }

    @Override
    public void SetFligthMode() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetFligthMode");

        byte[] cmdData = new byte[] { 0};

        ExecutCMD(new byte[]{}, cmdData, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onFligthMode(true);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onFligthMode(false);
                }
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
                if (_DataCallback != null) {
                    _DataCallback.onStart(true);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onStart(false);
                }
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
                if (_DataCallback != null) {
                    _DataCallback.onStop(true);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onStop(false);
                }
            }

        });

    }

    @Override
    public void SetMark() {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetMark");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onMark(true);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onMark(false);
                }
            }

        });

    }

    @Override
    public void SetPassword(final int lockType, final String password) {
        if (_BleDevice == null) return;
        Log.i(TAG, "SetPassword");

        byte[] cmdData = new byte[]{ 0x00, 0x00,0x00,0x00,0x00,0x00,0x00 };
        if (lockType > 0) {
            if (lockType == 1) {
                cmdData[0] = (byte) 0x0A;
            } else if (lockType == 2) {
                cmdData[0] = (byte) 0x1A;
            }
        }
        if (password != null && password.length() == 6) {
            byte[] bytes = HexUtil.hexStringToBytes(
                "0" + password.substring(0, 1)
                + "0" + password.substring(1, 2)
                + "0" + password.substring(2, 3)
                + "0" + password.substring(3, 4)
                + "0" + password.substring(4, 5)
                + "0" + password.substring(5, 6)
            );
            cmdData[1] = bytes[0];
            cmdData[2] = bytes[1];
            cmdData[3] = bytes[2];
            cmdData[4] = bytes[3];
            cmdData[5] = bytes[4];
            cmdData[6] = bytes[5];
        }
        ExecutCMD(new byte[]{}, cmdData, 0, new CommandCallBack() {

            @Override
            public void onSuccess(byte[] data) {
                if (_DataCallback != null) {
                    _DataCallback.onPassword(true);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_DataCallback != null) {
                    _DataCallback.onPassword(false);
                }
            }

        });

    }

}
