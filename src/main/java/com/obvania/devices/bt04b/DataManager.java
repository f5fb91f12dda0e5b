/*
 * Drives one BLE data logger through the shared BleManager. Most public operations read or write a
 * characteristic of Device_SERVICE and report the outcome through the IDataCallback given to
 * Initialize, so Initialize must run first or each call returns silently. RequestDataInfo chains
 * reads one after another, each started from the previous read's success, and builds a positional
 * string array of settings. Receive(true) enables notifications and feeds each packet through
 * AddQueue into Buffer as timestamped samples, while a watchdog thread ends the transfer after
 * five seconds with no new samples. OnReceived then drains Buffer on a worker thread, decodes each
 * entry with LoggingDataAnalysis into Data, and delivers the list on the main thread.
 */
package com.obvania.devices.bt04b;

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
     * Posts callbacks that start in this class (validation failures, progress, final data) onto
     * the main looper; results from BleManager callbacks are passed on from the thread BleManager
     * calls them on.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public DataManager() {
        super();

        // Data has no initializer at its declaration, so it is created here; OnReceived clears and
        // refills this same list instance on every transfer.
        Data = new ArrayList<>();
    }

    /*region Config*/

    public final String Device_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Written with six one-digit bytes by both Unlock and SetPassword.
     */
    public final String Config_Password = "27763B13-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Receives the 9-byte begin/end window built by SetConfig.
     */
    public final String Config_SyncMode = "27763B31-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Its notifications carry the logged samples while Receive(true) is active.
     */
    public final String Config_Notify = "27763B21-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Both arguments are required; a device object that is not a BleDevice fails the cast with
     * ClassCastException.
     */
    @Override
    public void Initialize(Object device, IDataCallback dataCallback) {
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }

        _BleDevice = (BleDevice) device;
        _DataCallback = dataCallback;
    }

    //解锁，如果有非自定义密码，则返回密码不匹配
    @Override
    public void Unlock(final String password) {
        // Without Initialize no BLE call is made and no callback fires.
        if (_BleDevice == null) return;

        Log.i(TAG, "Unlock");

        // Only exactly six ASCII digits pass; each digit becomes one byte holding its numeric
        // value, not its character code, so "123456" is sent as {1,2,3,4,5,6}.
        if (Pattern.matches("[0-9]{6}", password)) {
            byte[] bs = new byte[]{(byte) Integer.parseInt(password.substring(0, 1)),
                    (byte) Integer.parseInt(password.substring(1, 2)),
                    (byte) Integer.parseInt(password.substring(2, 3)),
                    (byte) Integer.parseInt(password.substring(3, 4)),
                    (byte) Integer.parseInt(password.substring(4, 5)),
                    (byte) Integer.parseInt(password.substring(5, 6))};

            // The second argument to onUnlock reports whether the write was acknowledged; the
            // first is true on every path.
            BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bs, DefaultDelay, new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, true);
                    }
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, false);
                    }
                }
            });
        } else {
            // The rejection is posted instead of called directly so the caller gets the result
            // asynchronously, as on the write path.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onUnlock(true, false);
                    }
                }
            });
        }
    }

    /**
     * Stays at Recording until a read of the status characteristic, here or in RequestDataInfo,
     * replaces it.
     */
    private DeviceRecordType RecordStatus = DeviceRecordType.Recording;

    @Override
    public void GetLogStatus() {
        if (_BleDevice == null) return;

        // The same characteristic SetStart and SetStop write; a first byte of 0x01 maps to
        // Recording and any other value to Stop_App.
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                if (data[0] == (byte) 0x01) {
                    RecordStatus = DeviceRecordType.Recording;
                } else {
                    RecordStatus = DeviceRecordType.Stop_App;
                }

                if (_DataCallback != null) {
                    _DataCallback.onGetLogStatus(true, RecordStatus);
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null) {
                    _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
                }
            }
        });
    }

    //获取数据信息
    public long BeginTime = 0;/*开启时间*/
    /**
     * Recording interval taken from the first two bytes of a RequestDataInfo read and reported at
     * index 2 of its string array.
     */
    public long TimeSpan = 0;/*记录间隔*/
    /**
     * Set by RequestDataInfo and overwritten by count packets in AddQueue; AddQueue uses it as the
     * denominator of the progress percentage.
     */
    public int DataCount = 0;/*数据个数*/
    private int Timezone = 0;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    private boolean StopButton = false;
    private int StartMode = -1;
    private long StartTime = 0;
    private String Description = null;
    private String Note = null;
    /**
     * Holds five raw text blocks (20, 20, 20, 20 and 16 bytes) that RequestDataInfo fills and then
     * joins into Note and Description.
     */
    private List<byte[]> OtherBytes = new ArrayList<>();
    private List<AlarmSetting> TempAlarmList = null;

    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetAlarm");

        // Cleared first so each successful GetAlarm reports a list holding only the single alarm
        // read this time.
        TempAlarmList = null;
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B19-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // Array elements are signed bytes, so each limit is a whole number from -128
                    // to 127; a raw 0xF6 gives -10.0.
                    double min = data[0];
                    double max = data[1];

                    if (TempAlarmList == null) {
                        TempAlarmList = new ArrayList<>();
                    }

                    AlarmSetting alarm = new AlarmSetting(true, min, true, max, 0, 0L, 0, 0L);
                    TempAlarmList.add(alarm);

                    if (_DataCallback != null) {
                        _DataCallback.onGetAlarm(true, TempAlarmList, null, null);
                    }
                } catch (Exception e) {
                    // An array shorter than two bytes throws before the list is created, so this
                    // failure carries a null list.
                    if (_DataCallback != null) {
                        _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                    }
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                // A failed read passes the list as it stands, which is null because GetAlarm
                // cleared it.
                if (_DataCallback != null) {
                    _DataCallback.onGetAlarm(false, TempAlarmList, null, null);
                }
            }
        });
    }

    @Override
    public void Receive(final boolean isOpen) {
        if (_BleDevice == null) return;

        Log.i(TAG, "Receive: " + isOpen);

        if (isOpen) {
            // Clearing Buffer keeps samples from an earlier session out of this one; the flag both
            // lets AddQueue accept packets and keeps the watchdog loop alive.
            Buffer.clear();
            IsSynchronizing = true;

            // Raised while receiving and set back to balanced when Receive(false) closes the
            // stream.
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            BleManager.getInstance().notify(_BleDevice, Device_SERVICE, Config_Notify, new BleNotifyCallback() {
                @Override
                public void onNotifySuccess() {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, isOpen);
                    }
                }

                @Override
                public void onNotifyFailure(BleException exception) {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(false, isOpen);
                    }
                }

                @Override
                public void onCharacteristicChanged(byte[] data) {
                    // This locks the anonymous callback object; Buffer and the parsing state are
                    // guarded by the DataManager lock that AddQueue takes.
                    synchronized (this) {
                        if (data != null) {
                            if (data.length > 0) {
                                Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                                // Packets that arrive after the flag is cleared, by the watchdog
                                // path or Receive(false), are dropped.
                                if (IsSynchronizing) {
                                    AddQueue(data);
                                }
                            }
                        }
                    }
                }
            });

            /*判断是否超时的逻辑*/
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Timeout clock: any growth of Buffer resets it, and the loop exits once the
                    // size stays unchanged for more than 5000 ms or IsSynchronizing turns false.
                    long lastChangeTime = new Date().getTime();
                    long currentTime;
                    long lastCount = 0;
                    while (IsSynchronizing) {
                        try {
                            currentTime = new Date().getTime();
                            if (currentTime - lastChangeTime > 5000) {
                                break;
                            } else {
                                // Buffer only grows during a transfer because draining happens
                                // later in OnReceived, so a size increase marks fresh samples.
                                if (Buffer.size() > lastCount) {
                                    lastChangeTime = new Date().getTime();
                                }
                                lastCount = Buffer.size();
                            }

                            // Polls every 100 ms, so the timeout fires roughly 5.0 to 5.1 seconds
                            // after the last new sample.
                            Thread.sleep(100);
                        } catch (Exception e) {

                        }
                    }

                    // OnReceived runs on the main thread whichever way the loop ended, so onData
                    // follows a Receive(false) as well as a timeout.
                    _MainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            OnReceived();
                        }
                    });
                }
            }).start();
        } else {
            // Clearing the flag also ends the watchdog within about 100 ms; it then posts
            // OnReceived, so the buffered samples are still delivered after this onReceive.
            IsSynchronizing = false;
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
            BleManager.getInstance().stopNotify(_BleDevice, Device_SERVICE, Config_Notify);

            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onReceive(true, isOpen);
                    }
                }
            });
        }
    }

    /*endregion*/


    @Override
    public void SetConfig(long beginTime, long endTime) {
        if (_BleDevice == null) return;

        // Layout: bytes 0 to 3 hold beginTime and bytes 4 to 7 hold endTime, each as big-endian
        // whole seconds, and byte 8 is 1.
        byte[] source = new byte[9];
        source[0] = 0x00;
        source[1] = 0x00;
        source[2] = 0x00;
        source[3] = 0x00;

        // Milliseconds become seconds, and a result of zero or less leaves the slot at zeros;
        // 3,000,000 ms gives 3000 s, hex "00000bb8", bytes 00 00 0B B8.
        long time = beginTime / 1000;
        if (time > 0) {
            byte[] b = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(time), 8));
            source[0] = b[0];
            source[1] = b[1];
            source[2] = b[2];
            source[3] = b[3];
        }
        source[4] = 0x00;
        source[5] = 0x00;
        source[6] = 0x00;
        source[7] = 0x00;

        time = endTime / 1000;
        if (time > 0) {
            byte[] b = HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(time), 8));
            source[4] = b[0];
            source[5] = b[1];
            source[6] = b[2];
            source[7] = b[3];
        }

        // The final byte is 1 on every call.
        source[8] = 1;

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_SyncMode, source, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) {
                    _DataCallback.onSetConfig(true);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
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

        // Resetting to zero-filled blocks means a short or absent read leaves empty text instead
        // of text from an earlier call.
        OtherBytes = new ArrayList<>();
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[20]);
        OtherBytes.add(new byte[0x10]);

        // Chain order: interval, count, five text blocks, then record status; each read starts
        // only from the previous success, and any failure reports onRequestDataInfo(false, null)
        // and stops the chain.
        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B16-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
            @Override
            public void onReadSuccess(byte[] data) {
                try {
                    // The interval is big-endian: bytes 0x00 0x3C give "003c", which is 60.
                    TimeSpan = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[0], data[1]}), 16);

                    Log.i(TAG, "RequestDataInfo => TimeSpan:" + TimeSpan);

                    BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B18-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                        @Override
                        public void onReadSuccess(byte[] data) {
                            try {
                                // The two count bytes are swapped before parsing, so the value is
                                // little-endian: 0x10 0x27 gives "2710", which is 10000.
                                byte[] count = new byte[]{data[1], data[0]};
                                DataCount = Integer.parseInt(HexUtil.formatHexString(count), 16);

                                Log.i(TAG, "RequestDataInfo => DataCount:" + DataCount);

                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B27-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                    @Override
                                    public void onReadSuccess(byte[] data) {
                                        Log.i(TAG, "RequestDataInfo => OtherBytes0:" + (data == null ? "" : HexUtil.formatHexString(data)));

                                        if (data != null) {
                                            // A block shorter than 20 bytes is ignored and its
                                            // zero-filled slot stays in place.
                                            if (data.length >= 20) {
                                                OtherBytes.set(0, BytesUtil.CloneRange(data, 0, 20));
                                            }
                                        }

                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B28-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                            @Override
                                            public void onReadSuccess(byte[] data) {
                                                Log.i(TAG, "RequestDataInfo => OtherBytes1:" + (data == null ? "" : HexUtil.formatHexString(data)));

                                                if (data != null) {
                                                    if (data.length >= 20) {
                                                        OtherBytes.set(1, BytesUtil.CloneRange(data, 0, 20));
                                                    }
                                                }

                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B29-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                    @Override
                                                    public void onReadSuccess(byte[] data) {
                                                        Log.i(TAG, "RequestDataInfo => OtherBytes2:" + (data == null ? "" : HexUtil.formatHexString(data)));

                                                        if (data != null) {
                                                            if (data.length >= 20) {
                                                                OtherBytes.set(2, BytesUtil.CloneRange(data, 0, 20));
                                                            }
                                                        }

                                                        BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2A-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                            @Override
                                                            public void onReadSuccess(byte[] data) {
                                                                Log.i(TAG, "RequestDataInfo => OtherBytes3:" + (data == null ? "" : HexUtil.formatHexString(data)));

                                                                if (data != null) {
                                                                    if (data.length >= 20) {
                                                                        OtherBytes.set(3, BytesUtil.CloneRange(data, 0, 20));
                                                                    }
                                                                }

                                                                BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B2B-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                                    @Override
                                                                    public void onReadSuccess(byte[] data) {
                                                                        Log.i(TAG, "RequestDataInfo => OtherBytes4:" + (data == null ? "" : HexUtil.formatHexString(data)));

                                                                        if (data != null) {
                                                                            // The fifth block holds 16 bytes, so Description
                                                                            // joins 20 + 20 + 16 = 56 bytes.
                                                                            if (data.length >= 0x10) {
                                                                                OtherBytes.set(4, BytesUtil.CloneRange(data, 0, 0x10));
                                                                            }
                                                                        }

                                                                        try {
                                                                            // Note comes from blocks 0 and 1 (40 bytes);
                                                                            // String.trim strips characters up to U+0020, which
                                                                            // includes the NUL characters that zero padding
                                                                            // decodes to.
                                                                            byte[] bs = BytesUtil.TrimEnd(BytesUtil.MergeTowBytes(OtherBytes.get(0), OtherBytes.get(1)));
                                                                            if (bs != null) {
                                                                                Note = new String(bs, "UTF-8").trim();
                                                                            }

                                                                            // Description joins blocks 2, 3 and 4 without
                                                                            // TrimEnd and depends on trim alone to drop the zero
                                                                            // padding.
                                                                            bs = BytesUtil.Merge(OtherBytes.get(2), OtherBytes.get(3), OtherBytes.get(4));
                                                                            if (bs != null) {
                                                                                Description = new String(bs, "UTF-8").trim();
                                                                            }

                                                                            BleManager.getInstance().read(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", DefaultDelay, new BleReadCallback() {
                                                                                @Override
                                                                                public void onReadSuccess(byte[] data) {
                                                                                    // Refreshes RecordStatus the same way GetLogStatus
                                                                                    // does so that index 3 reflects this read.
                                                                                    if (data[0] == (byte) 0x01) {
                                                                                        RecordStatus = DeviceRecordType.Recording;
                                                                                    } else {
                                                                                        RecordStatus = DeviceRecordType.Stop_App;
                                                                                    }

                                                                                    // Entries are matched by position, given in the
                                                                                    // inline index comments, so inserting one shifts
                                                                                    // every later index. RecordStatus is sent as its
                                                                                    // ordinal, the unit as its enum name, the flags as 1
                                                                                    // or 0, and index 12 is empty.
                                                                                    String[] strings = new String[]{ /*0*/ /*Start_Info_DataCount*/"" + DataCount,
                                                                                            /*1*/ /*Start_Info_BeginTime*/"" + BeginTime,
                                                                                            /*2*/ /*Start_Info_Interval*/"" + TimeSpan,
                                                                                            /*3*/ /*Start_Info_RecordStatus*/"" + RecordStatus.ordinal(),
                                                                                            /*4*/ /*Start_Info_DelayTime*/"" + DelayTime,
                                                                                            /*5*/ /*Start_Info_RepeatStart*/"" + (RepeatStart ? 1 : 0),
                                                                                            /*6*/ /*Start_Info_TemperatureUnit*/"" + TemperatureUnit.toString(),
                                                                                            /*7*/ /*Start_Info_StopButton*/"" + (StopButton ? 1 : 0),
                                                                                            /*8*/ /*Start_Info_StartMode*/"" + StartMode,
                                                                                            /*9*/ /*Start_Info_StartTime*/"" + StartTime,
                                                                                            /*10*/ /*Start_Info_Description*/Description != null ? Description : "",
                                                                                            /*11*/ /*Start_Info_Note*/Note != null ? Note : "",
                                                                                            /*12*/ ""
                                                                                    };

                                                                                    if (_DataCallback != null) {
                                                                                        _DataCallback.onRequestDataInfo(true, strings);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onReadFailure(BleException exception) {
                                                                                    if (_DataCallback != null) {
                                                                                        _DataCallback.onRequestDataInfo(false, null);
                                                                                    }
                                                                                }
                                                                            });
                                                                        } catch (Exception ignored) {
                                                                            if (_DataCallback != null) {
                                                                                _DataCallback.onRequestDataInfo(false, null);
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onReadFailure(BleException exception) {
                                                                        if (_DataCallback != null) {
                                                                            _DataCallback.onRequestDataInfo(false, null);
                                                                        }
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onReadFailure(BleException exception) {
                                                                if (_DataCallback != null) {
                                                                    _DataCallback.onRequestDataInfo(false, null);
                                                                }
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onReadFailure(BleException exception) {
                                                        if (_DataCallback != null) {
                                                            _DataCallback.onRequestDataInfo(false, null);
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onReadFailure(BleException exception) {
                                                if (_DataCallback != null) {
                                                    _DataCallback.onRequestDataInfo(false, null);
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onReadFailure(BleException exception) {
                                        if (_DataCallback != null) {
                                            _DataCallback.onRequestDataInfo(false, null);
                                        }
                                    }
                                });
                            } catch (Exception ignored) {
                                if (_DataCallback != null) {
                                    _DataCallback.onRequestDataInfo(false, null);
                                }
                            }
                        }

                        @Override
                        public void onReadFailure(BleException exception) {
                            if (_DataCallback != null) {
                                _DataCallback.onRequestDataInfo(false, null);
                            }
                        }
                    });
                } catch (Exception ignored) {
                    if (_DataCallback != null) {
                        _DataCallback.onRequestDataInfo(false, null);
                    }
                }
            }

            @Override
            public void onReadFailure(BleException exception) {
                if (_DataCallback != null) {
                    _DataCallback.onRequestDataInfo(false, null);
                }
            }
        });
    }

    @Override
    public void ClearFlash() {

    }

    @Override
    public void SetFligthMode() {

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }

    @Override
    public void SetMark() {

    }

    @Override
    public void GetMark() {

    }

    @Override
    public void Notify() {

    }

    /**
     * The index argument does not affect what is written; the password goes to the same
     * characteristic and in the same one-digit-per-byte form as Unlock.
     */
    @Override
    public void SetPassword(int index, String password) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetPassword");

        // Only exactly six digits are accepted. Anything else reports onPassword(false) on the
        // main thread and writes nothing.
        if (password == null || !Pattern.matches("[0-9]{6}", password)) {
            // A null or malformed password is reported on the main thread and nothing is written.
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onPassword(false);
                    }
                }
            });
            return;
        }

        byte[] bs = new byte[]{(byte) Integer.parseInt(password.substring(0, 1)),
                (byte) Integer.parseInt(password.substring(1, 2)),
                (byte) Integer.parseInt(password.substring(2, 3)),
                (byte) Integer.parseInt(password.substring(3, 4)),
                (byte) Integer.parseInt(password.substring(4, 5)),
                (byte) Integer.parseInt(password.substring(5, 6))};

        // onPassword(true) means only that the write was acknowledged.
        BleManager.getInstance().write(_BleDevice, Device_SERVICE, Config_Password, bs, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) {
                    _DataCallback.onPassword(true);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) {
                    _DataCallback.onPassword(false);
                }
            }
        });
    }

    @Override
    public void SetStart() {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetStart");

        // 0x01 is the value GetLogStatus reads back as Recording.
        byte[] bs = new byte[]{(byte) 0x01};

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bs, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) {
                    _DataCallback.onStart(true);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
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

        // 0x00 is read back by GetLogStatus as Stop_App.
        byte[] bs = new byte[]{(byte) 0x00};

        BleManager.getInstance().write(_BleDevice, Device_SERVICE, "27763B22-999C-4D6A-9FC4-C7272BE10900", bs, DefaultDelay, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                if (_DataCallback != null) {
                    _DataCallback.onStop(true);
                }
            }

            @Override
            public void onWriteFailure(BleException exception) {
                if (_DataCallback != null) {
                    _DataCallback.onStop(false);
                }
            }
        });
    }

    /*region 接收数据*/

    public boolean IsSynchronizing = false;
    /**
     * Each entry is a 4-byte big-endian timestamp in seconds followed by 3 sample bytes. AddQueue
     * fills it under the DataManager lock and OnReceived drains it after the transfer ends.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    public List<LoggingData> Data;
    /**
     * Timestamp in seconds given to the next sample; each stored sample advances it by
     * DataTimeSpan, so samples carry on across packets.
     */
    long DataDateTime = 0;
    long DataTimeSpan = 0;
    /**
     * Time of the last posted progress callback, used by OnProgress to throttle.
     */
    private Date _ProgressRefreshTime = new Date();

    /*将数据添加到队列*/
    private void AddQueue(byte[] data) {
        synchronized (this) {
            try {
                // The packet type is the top three bits of the first byte: 0x25 gives "001", type
                // 1; 0x45 gives type 2; 0x65 gives type 3. A first byte of 0x80 or more becomes a
                // 32-bit string starting "111", type 7, and falls to the record branch.
                int type = Integer.parseInt(StringUtil.PadLeft(Integer.toBinaryString(data[0]), 8).substring(0, 3), 2);
                Integer.parseInt(HexUtil.formatBinaryString(BytesUtil.CloneRange(data, 0, 2)).substring(3), 2);

                if (data.length == 4 && type == 2) {
                    // Type 2 and type 3 count packets carry a big-endian total in bytes 2 and 3;
                    // 0x03 0xE8 sets DataCount to 1000.
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                }/*记录总数(ASC)*/
                if (data.length == 6 && type == 3) {
                    DataCount = Integer.parseInt(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 2)), 16);
                }/*实时数据总数(HEX)*/
                if (data.length >= 8 && type == 1) {
                    // Type 1 header: bytes 2 to 5 give the start time in seconds and bytes 6 to 9
                    // the interval, both big-endian, and both replace the running timestamp state.
                    DataDateTime = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 2, 4)), 16);
                    DataTimeSpan = Long.parseLong(HexUtil.formatHexString(BytesUtil.CloneRange(data, 6, 4)), 16);
                }/*记录开始时间和间隔(HEX)*/

                // Count packets only update DataCount and add no samples.
                if (type == 2 || type == 3) return;

                // Samples in a type 1 packet begin after the header at byte 10, three bytes each,
                // up to three per packet. With start 1000 and interval 60, a 19-byte packet stores
                // stamps 1000, 1060 and 1120 and leaves DataDateTime at 1180.
                if (type == 1) {
                    /*数据类型为实时数据(HEX)*/
                    if (data.length >= 13) {
                        /*数据实时数据一*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 10, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 16) {
                        /*数据实时数据二*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 13, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 19) {
                        /*数据实时数据三*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 16, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                } else {
                    /*数据类型为记录数据*/
                    if (data.length >= 5) {
                        /*数据记录数据一*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 2, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 8) {
                        /*数据记录数据二*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 5, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 11) {
                        /*数据记录数据三*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 8, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 14) {
                        /*数据记录数据四*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 11, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 17) {
                        /*数据记录数据五*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 14, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                    if (data.length >= 20) {
                        /*数据记录数据六*/
                        Buffer.add(BytesUtil.MergeTowBytes(HexUtil.hexStringToBytes(StringUtil.PadLeft(Long.toHexString(DataDateTime), 8)), BytesUtil.CloneRange(data, 17, 3)));
                        DataDateTime = DataDateTime + DataTimeSpan;
                    }
                }

                // Percent of DataCount stored so far, capped at 100: 450 of 1000 gives 45. With
                // DataCount 0 the float division gives Infinity, which casts to Integer.MAX_VALUE
                // and is capped to 100.
                int progress = (int) ((Buffer.size() / (float) DataCount) * 100.0);
                OnProgress(progress > 100 ? 100 : progress);
            } catch (Exception e) {
                // A malformed packet is logged and skipped; samples it added before the exception
                // stay in Buffer.
                Log.e(TAG, "AddQueue: Exception => " + e.toString());
            }
        }
    }

    protected void OnProgress(final int progress) {
        Date refreshTime = new Date();
        long span = refreshTime.getTime() - _ProgressRefreshTime.getTime();
        // Posts at most about once per 100 ms, but 100 always passes, so several 100s can arrive
        // near the end of a transfer.
        if (progress == 100 || span > 100) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onProgress(progress);
                    }
                }
            });

            // Updated only when a post happens, so the 100 ms window is measured from the last
            // delivered update.
            _ProgressRefreshTime = refreshTime;
        }
    }

    protected void OnReceived() {
        // Cleared first so any late notification is dropped by the IsSynchronizing check and
        // cannot add to Buffer while it drains.
        IsSynchronizing = false;

        //抛出所有数据
        if (Buffer.size() == 0) {
            _MainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (_DataCallback != null) {
                        _DataCallback.onData(null);
                    }
                }
            });
        } else {
            // The same Data instance is reused, so a list received from an earlier onData is
            // cleared and refilled by this transfer.
            Data.clear();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Index running across every sample of the transfer, in arrival order,
                        // passed to LoggingData.
                        int groupIndex = 0;

                        while (true) {
                            byte[] data;
                            // Polls under the same lock AddQueue uses.
                            synchronized (DataManager.this) {
                                data = Buffer.poll();
                            }
                            if (data != null) {

                                LoggingData loggingData = LoggingDataAnalysis(groupIndex, data);
                                if (loggingData != null) {
                                    Data.add(loggingData);
                                }

                                groupIndex++;
                            } else {
                                break;
                            }
                        }

                        // Delivered on the main thread after a 100 ms delay, once the worker has
                        // filled Data.
                        _MainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (_DataCallback != null) {
                                    _DataCallback.onData(Data);
                                }
                            }
                        }, 100);
                    } catch (Exception ex) {
                        Log.e(TAG, "OnReceived => " + ex.toString());
                    }
                }
            }).start();
        }
    }

    /**
     * Reads the 7-byte entry as a 56-bit string: bits 0 to 31 are seconds, bits 32 to 38 humidity,
     * bits 39 to 49 temperature in tenths, and bits 50 to 55 are unused.
     */
    public LoggingData LoggingDataAnalysis(int index, byte[] data) {
        String binary = HexUtil.formatBinaryString(data);

        long ms = Long.parseLong(binary.substring(0, 32), 2);
        // Seconds become milliseconds for LoggingData and DateUtil.
        ms = ms * 1000;
        // The leading "0" pads the seven humidity bits to eight characters without changing the
        // value, which stays in 0 to 127.
        String humidityBits = "0" + binary.substring(32, 39);
        String realData = binary.substring(39, 50);

        int humidity = Integer.parseInt(humidityBits, 2);
        double temp = Integer.parseInt(realData, 2);
        // An 11-bit raw value of 1250 or more is read as negative: raw 2000 becomes -48 and then
        // -4.8 degrees, while raw 253 gives 25.3.
        if (temp >= 1250) {
            temp = temp - 2048;
        }

        temp = temp / 10;
        if (temp < -200 || temp > 600) {
            temp = -1000;
        }

        double humidityValue;
        // A humidity of 101 to 127 is marked -1000; all bits set gives 127, which is marked.
        if ((humidity < 0) || (humidity > 100)) {
            humidityValue = -1000;
        } else {
            humidityValue = humidity;
        }

        Log.i(TAG, "LoggingDataAnalysis: " + DateUtil.ToString(ms) + " " + temp + " " + humidityValue);

        return new LoggingData(index,
                temp,
                humidityValue,
                LoggingData.DataType.Normal,
                ms);
    }

    /**
     * Adds the signed byte values modulo 65535 and returns the last two hex digits. {0x10, 0x20}
     * sums to 48, giving "30"; {0x01, 0x02} gives "3", padded to "03". A negative sum becomes
     * eight hex digits, so {(byte) 0xFF} gives "ff".
     */
    public String CRC(byte[] data) {
        int x = 0;
        for (int i = 0; i < data.length; i++) {
            x = (x + data[i]) % (65535);
        }

        String t = Integer.toHexString(x);
        if (t.length() % 2 > 0) {
            t = "0" + t;
        }

        return t.substring(t.length() - 2);
    }


    /*endregion*/
}
