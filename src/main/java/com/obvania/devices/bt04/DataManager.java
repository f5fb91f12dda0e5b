/*
 * Drives one BLE temperature-and-humidity logger through a single GATT service, turning each
 * DataManagerBase request into characteristic reads, writes or notifications and reporting
 * outcomes to the IDataCallback stored by Initialize; every BLE request returns without effect
 * until a device is set. RequestDataInfo chains seven reads, each started from the previous one's
 * success, and fills the cached count, interval, note and description fields. Receive(true)
 * subscribes to notifications, AddQueue splits packets into timestamped seven-byte samples in
 * Buffer, and a watcher thread calls OnReceived once packets stop; OnReceived decodes them into
 * Data with LoggingDataAnalysis. Work done off the main thread reports back through _MainHandler.
 */
package com.obvania.devices.bt04;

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

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";

    /**
     * UUID strings of the service and of the characteristics used by name; the other
     * characteristics are written inline at each read or write.
     */
    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Unlock and SetPassword both write their six digit bytes to this same characteristic; only
     * the callback they report through differs.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Receives the nine-byte buffer built by SetConfig.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Source of the logging-data notifications, subscribed in Receive(true) and released in
     * Receive(false).
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Bound to the main looper, so callbacks posted from the watcher thread, the decoding thread
     * and the early validation exits run on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void Initialize(Object bleDevice, IDataCallback callback) {
        // Both arguments are required; a null for either throws before any field changes, so a
        // rejected call leaves an earlier device and callback in place.
        if (bleDevice == null)
            throw new IllegalArgumentException("BleDevice can not be Null!");
        if (callback == null)
            throw new IllegalArgumentException("DataCallback can not be Null!");
        // A non-BleDevice argument throws ClassCastException here, before the callback is stored.
        _BleDevice = (BleDevice)bleDevice;
        _DataCallback = callback;
    }

    @Override
    public void Unlock(String password) {
        if (_BleDevice == null) return;

        Log.i(TAG, "Unlock");

        // Only exactly six digits are sent; any other text reports onUnlock(true, false) on the
        // main thread without touching the device. In every outcome the first argument is true and
        // only the second tells whether the write succeeded.
        if (!Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onUnlock(true, false);
                }
            });
            return;
        }

        // Each digit becomes one byte holding its numeric value, not its character code: "120034"
        // gives {1, 2, 0, 0, 3, 4}.
        final byte[] buffer = new byte[] {
            (byte)Integer.parseInt(password.substring(0, 1)),
            (byte)Integer.parseInt(password.substring(1, 2)),
            (byte)Integer.parseInt(password.substring(2, 3)),
            (byte)Integer.parseInt(password.substring(3, 4)),
            (byte)Integer.parseInt(password.substring(4, 5)),
            (byte)Integer.parseInt(password.substring(5, 6)),
        };

        // Success is reported as soon as the write completes; nothing is read back to confirm the
        // device accepted the password.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, buffer, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onUnlock(true, false);
            }
        });
    }

    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;

        // Reads the characteristic that SetStart and SetStop write: a first byte of 0x01 maps to
        // Recording and any other value to Stop_App. The result is cached in RecordStatus, which
        // RequestDataInfo also sets.
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (data[0] == 0x01)
                    RecordStatus = DeviceRecordType.Recording;
                else
                    RecordStatus = DeviceRecordType.Stop_App;

                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(true, RecordStatus);
            }

            @Override
            public void onReadFailure(BleException exception) {
                // A failed read reports Unknown but leaves the cached RecordStatus unchanged.
                if (_DataCallback != null)
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    @Override
    public void SetConfig(long beginTime, long timeSpan) {
        if (_BleDevice == null) return;

        // Layout: bytes 0-3 hold the start time in seconds, bytes 4-7 the interval in seconds,
        // both high byte first, and byte 8 is a trailing 0x01.
        byte[] buffer = new byte[9];
        buffer[0] = (byte)0x00;
        buffer[1] = (byte)0x00;
        buffer[2] = (byte)0x00;
        buffer[3] = (byte)0x00;

        // Milliseconds are truncated to whole seconds, and a result of zero or below, including
        // any value under 1000 ms, leaves the four bytes at zero. Example: 90000 ms gives 90 s,
        // hex "5a", padded to "0000005a", bytes {0x00, 0x00, 0x00, 0x5A}.
        long num = beginTime / 1000;
        if (num > 0) {
            byte[] bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(num), 8));
            buffer[0] = bs[0];
            buffer[1] = bs[1];
            buffer[2] = bs[2];
            buffer[3] = bs[3];
        }

        buffer[4] = (byte)0x00;
        buffer[5] = (byte)0x00;
        buffer[6] = (byte)0x00;
        buffer[7] = (byte)0x00;

        // Same conversion for the interval: 60000 ms becomes 60 s and the bytes {0x00, 0x00, 0x00,
        // 0x3C}.
        num = timeSpan / 1000;
        if (num > 0) {
            byte[] bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(num), 8));
            buffer[4] = bs[0];
            buffer[5] = bs[1];
            buffer[6] = bs[2];
            buffer[7] = bs[3];
        }

        buffer[8] = (byte)0x01;

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, buffer, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onSetConfig(false);
            }
        });
    }

    @Override
    public void RequestDataInfo() {
        if (_BleDevice == null) return;

        Log.i(TAG, "RequestDataInfo");

        // Five zero-filled slots, four of 20 bytes and one of 16, exist before any read, so a
        // missing or short reply below still leaves a slot of the expected size for the merges.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[16]);

        // Each of the seven reads is started from the previous read's success callback, so they
        // run strictly one after another. Any read failure, or an exception in a step wrapped in
        // try, reports onRequestDataInfo(false, null) and ends the chain without the later reads.
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // The interval is the first two bytes, high byte first: {0x01, 0x2C} forms
                    // "012c" and gives 300. A reply shorter than two bytes throws and is reported
                    // as a failure by the catch below.
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[] { data[0], data[1] }), 16);
                    Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // The count arrives low byte first, so the bytes are swapped
                                // before parsing: {0x10, 0x02} becomes "0210", which is 528.
                                byte[] _bytes = new byte[] { data[1], data[0] };
                                DataCount = Integer.parseInt(HexUtil.formatHexString(_bytes), 16);
                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                        // A shorter or null reply keeps the zero-filled slot
                                        // instead of failing the chain; only the first 20 bytes of
                                        // a longer reply are kept.
                                        if ((data != null) && (data.length >= 20))
                                            OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                                if ((data != null) && (data.length >= 20))
                                                    OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));

                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                                        if ((data != null) && (data.length >= 20))
                                                            OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));

                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                                                if ((data != null) && (data.length >= 20))
                                                                    OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));

                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data == null ? "" : HexUtil.formatHexString(data)));
                                                                        // The last slot takes 16 bytes, giving 96 bytes for
                                                                        // the five slots together.
                                                                        if ((data != null) && (data.length >= 16))
                                                                            OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 16));

                                                                        try {
                                                                            // Slots 0 and 1 (40 bytes) form the note, with
                                                                            // TrimEnd applied before decoding as UTF-8; trim()
                                                                            // then also drops leading and trailing whitespace
                                                                            // and zero bytes, since it strips every character up
                                                                            // to the space code.
                                                                            byte[] byte1 = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (byte1 != null)
                                                                                Note = new String(byte1, "UTF-8").trim();

                                                                            // Slots 2 to 4 (56 bytes) form the description
                                                                            // without TrimEnd; the trim() after decoding is what
                                                                            // removes the trailing zero bytes here.
                                                                            byte[] byte2 = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (byte2 != null)
                                                                                Description = new String(byte2, "UTF-8").trim();

                                                                            // The last read repeats GetLogStatus so the reported
                                                                            // status is current: a first byte of 0x01 means
                                                                            // Recording, anything else Stop_App.
                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] data) {
                                                                                    if (data[0] == 0x01)
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    else
                                                                                        RecordStatus = DeviceRecordType.Stop_App;

                                                                                    // Thirteen entries in fixed order: count, begin
                                                                                    // time, interval, status ordinal, delay, repeat flag
                                                                                    // as 0/1, unit name, stop-button flag as 0/1, start
                                                                                    // mode, start time, description, note and an empty
                                                                                    // last entry. Fields not read above, such as
                                                                                    // BeginTime and DelayTime, carry whatever values
                                                                                    // they already hold.
                                                                                    String[] infos = new String[] {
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
                                                                                        (Description != null ? Description : ""),
                                                                                        (Note != null ? Note : ""),
                                                                                        "",
                                                                                    };
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(true, infos);
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    if (_DataCallback != null)
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                }
                                                                            });
                                                                        }
                                                                        catch (Exception ex) {
                                                                            if (_DataCallback != null)
                                                                                _DataCallback.onRequestDataInfo(false, null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_DataCallback != null)
                                                                            _DataCallback.onRequestDataInfo(false, null);
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                if (_DataCallback != null)
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_DataCallback != null)
                                                            _DataCallback.onRequestDataInfo(false, null);
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                if (_DataCallback != null)
                                                    _DataCallback.onRequestDataInfo(false, null);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_DataCallback != null)
                                            _DataCallback.onRequestDataInfo(false, null);
                                    }
                                });
                            }
                            catch (Exception ex) {
                                if (_DataCallback != null)
                                    _DataCallback.onRequestDataInfo(false, null);
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_DataCallback != null)
                                _DataCallback.onRequestDataInfo(false, null);
                        }
                    });
                }
                catch (Exception ex) {
                    if (_DataCallback != null)
                        _DataCallback.onRequestDataInfo(false, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onRequestDataInfo(false, null);
            }
        });
    }

    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetAlarm");

        // Cleared first so a failed read reports a null list rather than the result of an earlier
        // call.
        TempAlarmList = null;

        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900",  DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // The first two bytes are taken as signed values, so 0xFB gives -5.0 and 0x1E
                    // gives 30.0; a reply shorter than two bytes throws and is reported as failure
                    // through the catch.
                    double average = (data[0]);
                    double temp = (data[1]);

                    if (TempAlarmList == null)
                        TempAlarmList = new ArrayList<>();

                    // Exactly one AlarmSetting is built per read, with both boolean arguments true
                    // and the remaining four values zero.
                    AlarmSetting alarm = new AlarmSetting(true, average, true, temp, 0, 0, 0, 0);
                    TempAlarmList.add(alarm);

                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                }
                catch (Exception ex) {
                    if (_DataCallback != null)
                        _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
            }
        });
    }

    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) return;

        Log.i(TAG, "Receive: " + isOpen);

        // Opening empties Buffer and raises IsSynchronizing before subscribing, so nothing from an
        // earlier session is mixed in and AddQueue accepts packets from the first notification.
        if (isOpen) {
            Buffer.clear();
            IsSynchronizing = true;

            // High connection priority for the transfer; Receive(false) restores the balanced
            // setting.
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);

            // Subscription success or failure is reported from these callbacks; the watcher thread
            // below starts in either case.
            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(false, isOpen);
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // This lock is on the anonymous callback object, not on DataManager; AddQueue
                    // takes the DataManager lock itself.
                    synchronized (this) {
                        // Null or empty notifications are dropped, and packets arriving after
                        // IsSynchronizing is cleared, for example once OnReceived has run, are
                        // ignored.
                        if (data != null && data.length > 0) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            if (IsSynchronizing)
                                AddQueue(data);
                        }
                    }
                }
            });

            // Watcher thread that decides when the transfer is over: it polls Buffer every 100 ms
            // and leaves the loop once five seconds pass without Buffer growing, or once
            // IsSynchronizing is cleared, then posts OnReceived to the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The five-second window starts now, so a device that sends nothing ends the
                    // session about five seconds after the call.
                    long cacheTime = new Date().getTime();
                    int cacheSize = 0;

                    while (IsSynchronizing) {
                        try {
                            if ((new Date().getTime() - cacheTime) > 5000)
                                break;
                            // Any growth since the last poll restarts the window: samples arriving
                            // every two seconds keep the loop running, while a gap of just over
                            // five seconds ends it.
                            if (Buffer.size() > cacheSize)
                                cacheTime = new Date().getTime();
                            cacheSize = Buffer.size();
                            Thread.sleep(100);
                        }
                        catch (Exception ex) { }
                    }

                    _MainHandler.post(new Runnable() {
                        @Override public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        }
        else {
            // Clearing the flag also ends the watcher loop within one poll, so OnReceived still
            // runs for whatever was buffered.
            IsSynchronizing = false;

            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);

            // The stop is reported as successful right away, without waiting for stopNotify to
            // finish.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onReceive(true, isOpen);
                }
            });
        }
    }

    @Override
    public void SetPassword(int level, String password) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetPassword");

        // Only exactly six digits are accepted. Anything else reports onPassword(false) on the
        // main thread and writes nothing.
        if (password == null || !Pattern.matches("[0-9]{6}", password)) {
            _MainHandler.post(new Runnable() {
                @Override public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onPassword(false);
                }
            });
            return;
        }

        // Encoded digit by digit as in Unlock: "654321" gives {6, 5, 4, 3, 2, 1}.
        final byte[] buffer = new byte[] {
            (byte)Integer.parseInt(password.substring(0, 1)),
            (byte)Integer.parseInt(password.substring(1, 2)),
            (byte)Integer.parseInt(password.substring(2, 3)),
            (byte)Integer.parseInt(password.substring(3, 4)),
            (byte)Integer.parseInt(password.substring(4, 5)),
            (byte)Integer.parseInt(password.substring(5, 6)),
        };

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, buffer, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onPassword(false);
            }
        });
    }

    @Override
    public void SetStart() {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetStart");

        // Writes 0x01 to the status characteristic, which GetLogStatus reads back as Recording.
        final byte[] buffer = new byte[] { 0x01 };

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", buffer, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onStart(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onStart(false);
            }
        });
    }

    @Override
    public void SetStop() {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetStop");

        // Writes 0x00 to the same characteristic; GetLogStatus maps any value other than 0x01 to
        // Stop_App.
        final byte[] buffer = new byte[] { 0x00 };

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", buffer, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null)
                    _DataCallback.onStop(true);
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null)
                    _DataCallback.onStop(false);
            }
        });
    }

    @Override
    public void GetMark() {
    }

    @Override
    public void ClearFlash() {
    }

    @Override
    public void SetMark() {
    }

    @Override
    public void Notify() {
    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {
    }

    @Override
    public void SetFligthMode() {
    }

    //region Attribute

    public boolean IsSynchronizing = false;
    /**
     * Expected number of samples, set by RequestDataInfo and by count packets in AddQueue; it is
     * the denominator for progress.
     */
    public int DataCount = 0;
    /**
     * Seven-byte samples waiting to be decoded: a four-byte timestamp in seconds, high byte first,
     * followed by three raw data bytes from the packet. AddQueue fills it and OnReceived drains
     * it, both under the DataManager lock.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();;

    public long BeginTime = 0;
    public long TimeSpan = 0;

    private int Timezone = 0;
    /**
     * Updated by GetLogStatus and RequestDataInfo; RequestDataInfo reports its ordinal.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;

    private String Description = null;
    private String Note = null;
    /**
     * Raw reply slots for the note and the description, replaced with fresh zero-filled slots at
     * the start of each RequestDataInfo.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    private List<AlarmSetting> TempAlarmList = null;

    /**
     * Running timestamp in seconds for the next sample. A kind-1 header packet sets it, and it
     * advances by DataTimeSpan after every sample.
     */
    long DataDateTime = 0;
    /**
     * Seconds between samples, taken from the same header packet.
     */
    long DataTimeSpan = 0;

    /**
     * Decoded samples handed to onData; the same list instance is cleared and refilled on each
     * non-empty transfer, so a caller holding the reference sees it change.
     */
    public List<LoggingData> Data = new ArrayList<>();

    /**
     * Time of the last progress post, used by OnProgress to allow at most one post per 100 ms.
     */
    private Date _ProgressRefreshTime = new Date();

    //endregion


    //region Methods

    /***
     * 收到一段波分数据资料
     */
    private void AddQueue(byte[] bytes) {
        synchronized (this) {
            // The packet kind is the top three bits of the first byte, read from its binary string
            // padded to eight characters: 0x25 gives "00100101" and kind 1, 0x45 gives kind 2.
            // Kinds 2 and 3 carry only a count, kind 1 carries a time header plus up to three
            // samples, and any other kind carries up to six samples.
            try {
                // 是不是起始记录
                int logType = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(bytes[0]), 8).substring(0, 3), 2);
                Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(bytes, 0, 2)).substring(3), 2);

                // A count packet stores its total from bytes 2-3, high byte first: {0x40, 0x00,
                // 0x01, 0x2C} sets DataCount to 300. A kind-2 packet counts only when four bytes
                // long, and a kind-3 packet only when six bytes long.
                if ((bytes.length == 4) && (logType == 2))
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);
                if ((bytes.length == 6) && (logType == 3))
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 2)), 16);

                // The time header holds the start time in bytes 2-5 and the interval in bytes 6-9,
                // both in whole seconds, high byte first.
                if ((bytes.length >= 8) && (logType == 1)) {
                    // 起始时间
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 2, 4)), 16);
                    // 时间间隔
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(bytes, 6, 4)), 16);
                }

                // 起始资料
                if ((logType == 2) || (logType == 3))
                    return;

                // Each sample is three packet bytes prefixed with the current running timestamp,
                // after which the timestamp moves on by one interval. With start 1000 and interval
                // 60, the three samples of a 19-byte kind-1 packet get 1000, 1060 and 1120, and
                // the next packet continues at 1180.
                if (logType == 1) {
                    // A kind-1 packet puts its samples at offsets 10, 13 and 16, after the ten
                    // header bytes; each sample is taken only when the packet is long enough to
                    // hold all three of its bytes.
                    if (bytes.length >= 13) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 10, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 16) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 13, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 19) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 16, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }
                else {
                    // Other kinds put samples at offsets 2, 5, 8, 11, 14 and 17, so a 20-byte
                    // packet yields six samples and an 11-byte one yields three.
                    if (bytes.length >= 5) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 2, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 8) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 5, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 11) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 8, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 14) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 11, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 17) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 14, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                    if (bytes.length >= 20) {
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(bytes, 17, 3)));
                        DataDateTime += DataTimeSpan;
                    }
                }

                // Progress is the buffered sample count as a percentage of DataCount, capped at
                // 100: 45 of 300 gives 15. With DataCount at zero, the float division yields
                // infinity, which casts to Integer.MAX_VALUE and is capped to 100, or NaN, which
                // casts to 0.
                int process = (int)(Buffer.size() / (float)DataCount * 100.0);
                OnProgress(process > 100 ? 100 : process);
            }
            catch (Exception ex) {
                // A packet that throws while parsing is logged and skipped, and later packets are
                // still processed.
                Log.e(TAG, "AddQueue: Exception => " + ex.toString());
            }
        }
    }

    /**
     * Throttles progress callbacks: a value is posted only when more than 100 ms have passed since
     * the last post, or when it is 100, so the final value always arrives while values in between
     * may be dropped.
     */
    protected void OnProgress(int progress) {
        Date t1 = new Date();
        long time = t1.getTime() - _ProgressRefreshTime.getTime();

        if ((progress == 100) || (time > 100)) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null)
                        _DataCallback.onProgress(progress);
                }
            });
            // The reference time moves only when a post happens.
            _ProgressRefreshTime = t1;
        }
    }

    protected void OnReceived() {
        // Lowering the flag first stops AddQueue from taking packets out of any notification still
        // arriving while the buffer is drained.
        IsSynchronizing = false;
        // An empty transfer reports onData(null) rather than an empty list.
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

        // Data is cleared on the main thread before the decoding thread starts, so the list holds
        // only samples from this transfer.
        Data.clear();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int index = 0;
                    // Each poll takes the same DataManager lock as AddQueue; index numbers the
                    // samples from 0 in arrival order.
                    while (Buffer.size() > 0) {
                        byte[] bytes;
                        synchronized (DataManager.this) {
                            bytes = Buffer.poll();
                        }
                        if (bytes == null)
                            break;
                        LoggingData ld = LoggingDataAnalysis(index, bytes);
                        if (ld != null)
                            Data.add(ld);
                        index += 1;
                    }

                    // The full list is posted 100 ms after decoding ends. If decoding throws, the
                    // exception is only logged and onData is not called.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override public void run() {
                            if (_DataCallback != null)
                                _DataCallback.onData(Data);
                        }
                    }, 100);
                }
                catch (Exception ex) {
                    Log.e(TAG, "OnReceived => " + ex.toString());
                }
            }
        }).start();
    }

    /***
     * 实测资料解析, 返回记录时间、温度、湿度
     */
    public LoggingData LoggingDataAnalysis(int recordCount, byte[] bytes4) {
        // The seven-byte sample is read as a bit string: bits 0-31 are the timestamp in seconds,
        // bits 32-38 the humidity and bits 39-49 the temperature; the last six bits are not used.
        String bin0 = HexUtil.formatBinaryString(bytes4);
        long dateTime = Long.parseLong(bin0.substring(0, 32), 2);
        // Seconds become milliseconds for LoggingData and DateUtil.
        dateTime = dateTime * 1000;

        // The leading "0" keeps the 7-bit value unsigned, giving 0 to 127.
        int humidity = Integer.parseInt("0" + bin0.substring(32, 7 + 32), 2);

        // Temperature is an 11-bit value in tenths of a degree, and raw values from 1250 up count
        // as negative by subtracting 2048. Raw 253 gives 25.3; raw 2000 gives -48 and then -4.8.
        double temp = Integer.parseInt(bin0.substring(39, 11 + 39), 2);
        temp = temp >= 1250 ? temp - 2048 : temp;
        temp = temp / 10;

        temp = temp >= -200 && temp <= 600 ? temp : -1000;
        // Humidity above 100, possible because seven bits reach 127, is replaced by the -1000.0
        // marker.
        double humidityValue = humidity >= 0 && humidity <= 100 ? humidity : -1000.0;

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(dateTime) + " " + temp + " " + humidityValue);
        LoggingData ld = new LoggingData(recordCount, temp, humidityValue, LoggingData.DataType.Normal, dateTime);
        return ld;
    }

    /**
     * Sums the bytes as signed values modulo 65535 and returns the last two hex digits: {0x01,
     * 0x02, 0x10} sums to 19 and gives "13". A negative sum such as {0xFF} = -1 becomes "ffffffff"
     * and so "ff", and an empty array gives "00".
     */
    public String CRC(byte[] bytes) {
        int num = 0;

        for (int i = 0; i < bytes.length; i++)
            num = (num + bytes[i]) % 65535;

        String result = Integer.toHexString(num);

        // An odd-length hex string is padded, so a single digit such as "a" from {0x0A} still
        // leaves two characters to cut, "0a".
        if (result.length() % 2 > 0)
            result = "0" + result;

        return result.substring(result.length() - 2);
    }

    //endregion
}
