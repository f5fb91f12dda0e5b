/*
 * Configures a Bluetooth LE temperature logger by wrapping each request in a Command, writing it
 * to the device and waiting for the reply that arrives through notifications. Initialize must
 * supply the device and callback first, and Notify then subscribes so that incoming frames reach
 * the command held in CMD. Every getter and setter goes through ExecutCMD, which writes one
 * request, polls its status on a worker thread for up to five seconds and then hands the outcome
 * to a CommandCallBack on the main thread. Multi-step operations start each next request inside
 * the previous request's success callback, so within one operation only one request is pending at
 * a time. Decoded values are cached in fields and passed to the IConfigCallback.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.u06.Command.Command;
import com.obvania.devices.u06.Command.CommandCallBack;
import com.obvania.devices.u06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Device-specific subclass of ConfigManagerBase; it uses the inherited _BleDevice and
 * _ConfigCallback, which Initialize sets and which the request methods check before sending
 * anything.
 */
public class ConfigManager extends ConfigManagerBase {
    /**
     * Sets every cached value to its not-yet-read default: null for unread device info, zero for
     * time and log values, IsLock true until an unlock succeeds, and lock level 2, the same level
     * GetDeviceInfo reports when it fails.
     */
    public ConfigManager() {
        super();

        // 特征值
        TAG = "ConfigManager";
        // The service and the two characteristic identifiers are final and fixed here; Notify
        // subscribes to RX on CONFIG_SERVICE, and ExecutCMD writes to TX on the same service.
        CONFIG_SERVICE = "";
        TX = "";
        RX = "";

        // 初始化
        _MainHandler = new Handler(Looper.getMainLooper());
        // CMD stays null until the first ExecutCMD, and notifications are dropped while it is
        // null.
        CMD = null;

        ID = null;
        IsLock = true;
        Password = "";
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;


        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;

        Interval = 0;
        DelayTime = 0;
        RepeatStart = false;
        FullCoverage = false;
        TemperatureUnit = 0;
        StartMode = 0;
        StartTime = 0;
        StopButton = false;

        Language = "";
        IsShowData = true;
        Description = null;

        // Null means no alarm has been read yet; GetAlarm clears it and rebuilds it on each call.
        TempAlarmList = null;
    }

    /**
     * The most recently started request. The notification handler passes incoming frames only to
     * this instance, so starting a new request sends replies away from any earlier request that is
     * still waiting.
     */
    private Command CMD;

    public final String TAG;
    public final String CONFIG_SERVICE;
    public final String TX;
    public final String RX;
    private Handler _MainHandler;


    /**
     * ID, IsLock and Password are public so callers can read them directly; of the three, only
     * IsLock is changed in this class, by Unlock.
     */
    public String ID;
    public boolean IsLock;
    public String Password;
    /**
     * Device info cached by GetDeviceInfo. Only DeviceName and Locklevel are filled from replies,
     * so Mac, HardwareType and Version reach the callback as null.
     */
    private String DeviceName;
    private String Mac;
    private String HardwareType;
    private String Version;
    private int Locklevel;


    /**
     * Clock settings decoded by GetDateTime; Timezone is a signed count of minutes and
     * DeviceDateTime is in milliseconds.
     */
    private int Timezone;
    private boolean Dst;
    private int DateTimeFormat;
    private long DeviceDateTime;

    /**
     * Log settings decoded by GetLogSetting; unlike the other cached values these fields are
     * package-private. DelayTime holds the device's delay byte multiplied by 60.
     */
    long Interval;
    long DelayTime;
    boolean RepeatStart;
    boolean FullCoverage;
    int TemperatureUnit;
    int StartMode;
    long StartTime;
    boolean StopButton;

    /**
     * Print settings decoded by GetPDFSetting and passed to onGetPDFSetting.
     */
    private String Language;
    private boolean IsShowData;
    private String Description;

    private List<AlarmSetting> TempAlarmList;

    /**
     * 初始化配置管理
     *
     * @param device         要操作的设备
     * @param configcallback 回调
     */
    @Override
    public void Initialize(Object device, IConfigCallback configcallback) {
        // A null device or callback is rejected with IllegalArgumentException before any field
        // changes, so a failed call leaves the previous device and callback in place.
        if (device == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (configcallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }

        // The device is stored as a BleDevice, so any other object type throws ClassCastException
        // here. Once this is set, the request methods stop returning early.
        this._BleDevice = (BleDevice) device;
        this._ConfigCallback = configcallback;
    }

    /**
     * 当前是否已经连接
     *
     * @return 是否连接成功
     */
    public boolean IsCnnected() {
        // Before Initialize there is no device to look up, so the answer is false without asking
        // the BLE manager.
        if (this._BleDevice == null) return false;
        return BleManager.getInstance().isConnected(this._BleDevice);
    }


    /**
     * 开启通知
     */
    @Override
    public void Notify() {
        // Without Initialize the subscription is skipped and no onNotify result is delivered.
        if (this._BleDevice == null) return;
        Log.i(TAG, "Notify");
        // This subscription is the only path in this class by which device frames reach the
        // pending command. Without it, ExecutCMD keeps waiting until the status changes some other
        // way, such as a write failure, or until five seconds pass.
        BleManager.getInstance().notify(this._BleDevice, CONFIG_SERVICE, RX, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");
                // onNotify(true) signals that replies can now be received; replies to requests
                // sent before this point may be missed.
                if (_ConfigCallback != null) _ConfigCallback.onNotify(true);
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());
                if (_ConfigCallback != null) _ConfigCallback.onNotify(false);
            }

            @Override
            public void onCharacteristicChanged(final byte[] data) {
                // Locks on this callback object, so frames that arrive back to back are handed to
                // the command one at a time.
                synchronized (this) {
                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                    // Only non-empty frames whose first byte is the ASCII character '&' are
                    // forwarded. Any other frame, or any frame that arrives before the first
                    // request, is logged and dropped.
                    if (data != null && data.length > 0 && data[0] == '&' && CMD != null) {
                        CMD.Revice(data);
                    }
                }
            }
        });
    }

    /**
     * 执行命令
     *
     * @param Prefix   命令前缀
     * @param data     数据
     * @param timespan 延时
     */
    public void ExecutCMD(byte[] Prefix, byte[] data, long timespan, CommandCallBack callBack) {
        // A null prefix returns without calling callBack, so any chain of requests that depends on
        // this call simply stops.
        if (Prefix == null) return;
        // Replacing CMD makes the new request the target of incoming notifications. The final
        // local copy ties the write callback and the waiting thread to this request, even if
        // another ExecutCMD replaces CMD in the meantime.
        CMD = new Command(Prefix, data);
        final Command command = CMD;
        byte[] _cmd = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(_cmd));
        // Status is set to Executing before the write, so the wait loop below has a state to
        // watch. The request leaves that state on a write failure or when something else sets its
        // Status.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(this._BleDevice, this.CONFIG_SERVICE, this.TX, _cmd, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                // A successful write only means the request left the phone; success or failure is
                // decided later by the command's Status.
                Log.i(TAG, "ExecutCMD => onWriteSuccess");
            }

            @Override
            public void onWriteFailure(final BleException exception) {
                Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                // Marking the request Error ends the wait loop at its next 10 ms check, instead of
                // after the full five seconds.
                command.Status = CommandStatus.Error;
            }
        });
        // Wall-clock start of the wait, used for the five-second limit below.
        final long start = new Date().getTime();
        // The wait runs on a new thread, one per request, so the caller is never blocked; the
        // caller is often the main thread running a previous callback.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        // The loop exits once more than 5000 ms have passed or as soon as Status
                        // leaves Executing. A request that times out is still Executing when the
                        // callback below runs, so it is reported through onFailure.
                        if ((new Date().getTime() - start) > (1000 * 5)) break;
                        if (command == null) break;
                        if (command.Status != CommandStatus.Executing) break;
                        // Polls every 10 ms. An exception here, such as an interrupt, is swallowed
                        // and polling continues.
                        Thread.sleep(10);
                    } catch (Exception ex) {
                    }
                }
                // The result is delivered on the main thread after an extra delay: timespan
                // milliseconds when positive, otherwise 200 ms. Every caller in this class passes
                // 0, so a reply that arrives after 50 ms is reported about 250 ms after the write.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (command != null && callBack != null) {
                            Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + (int) command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                            // Only Status OK counts as success and passes on the reply payload.
                            // Error, a timeout or any other state calls onFailure with the
                            // command's Response code.
                            if (command.Status == CommandStatus.OK) {
                                callBack.onSuccess(command.ResponseData);
                            } else {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, timespan > 0 ? timespan : 200);
            }
        });
        thread.start();
    }


    /**
     * 解锁
     *
     * @param password 6为数字密码
     */
    @Override
    public void Unlock(final String password) {
        // Without Initialize nothing is sent and onUnlock is never called.
        if (this._BleDevice == null) return;
        Log.i(TAG, "Unlock");
        // IsLock is treated as locked until one of the success paths below clears it.
        IsLock = true;
        // The first exchange carries no data and asks the device for its lock state. The second
        // exchange, which carries the password, is sent only when that state is not zero.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                if (data != null) {
                    // A first reply byte of 0 means no password is needed, so the device is
                    // reported unlocked without sending one.
                    if (data[0] == 0) {
                        IsLock = false;
                        if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, true);
                    } else {
                        // Only exactly six decimal digits are sent. Anything else, including null
                        // or empty, ends with onUnlock(true, false) and no second request.
                        if (StringUtil.IsNullOrEmpty(password) == false && Pattern.matches("[0-9]{6}", password)) {
                            // Each digit becomes one byte holding that digit's value, by prefixing
                            // it with 0 in hex text. Example: "123456" becomes "010203040506", the
                            // six bytes 1, 2, 3, 4, 5, 6.
                            byte[] psw = HexUtil.hexStringToBytes("0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6));
                            ExecutCMD(new byte[]{}, psw, 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                    // Any OK reply to the password request counts as unlocked; the
                                    // reply contents are only logged.
                                    IsLock = false;
                                    if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, true);
                                }

                                @Override
                                public void onFailure(int response) {
                                    Log.i(TAG, "onFailure: " + response);
                                    // The first flag is true because the device answered the lock
                                    // query; the second flag is false because it stays locked.
                                    if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, false);
                                }
                            });
                        } else {
                            if (_ConfigCallback != null) _ConfigCallback.onUnlock(true, false);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int response) {
                Log.i(TAG, "onFailure: " + response);
                // Both flags are false because the lock-state query itself got no OK reply.
                if (_ConfigCallback != null) _ConfigCallback.onUnlock(false, false);
            }
        });
    }

    /**
     * 获取设备基本信息,包括设备名称、Mac、硬件型号及版本等
     */
    @Override
    public void GetDeviceInfo() {
        // With no device, nothing is cleared or reported.
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetDeviceInfo");
        // Cached info is reset first, so values from an earlier call never appear in this result;
        // the last three stay null throughout this method.
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;
        // Two requests run in sequence: the first returns the name bytes and the second returns
        // the lock level. onDeviceInfo fires once, after the second.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (data != null) {
                    // The name field is padded with 0xFF bytes, the same filler SetDeviceName
                    // writes, so trailing 0xFF bytes are cut before decoding. Example: "AB"
                    // followed by thirteen 0xFF bytes becomes the two bytes of "AB".
                    try {
                        // 设备名称
                        int len = data.length;
                        while (len > 0 && data[len - 1] == (byte) 0xff) len--;
                        data = BytesUtil.CloneRange(data, 0, len);
                        // TrimEnd then removes further trailing bytes as BytesUtil defines. The
                        // remaining bytes are decoded with the platform default charset, which is
                        // UTF-8 on Android.
                        data = BytesUtil.TrimEnd(data);
                        if (data != null)
                            DeviceName = new String(data);

                        Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                    } catch (Exception ex) {
                        // A decoding problem is only logged; the name stays null and the
                        // lock-level request is still sent.
                        Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                    }
                }

                // Sent from inside the first success callback, so it starts only after the name
                // reply has been handled.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean b = false;
                        if (data != null) {
                            try {
                                //  加锁等级
                                if (data.length > 0) {
                                    // Reply byte 0, 10 or 26 maps to lock level 0, 1 or 2, the
                                    // inverse of what SetPassword writes (0x0A is 10 and 0x1A is
                                    // 26). Any other byte keeps level 2 and leaves b false.
                                    if (data[0] == 0) {
                                        Locklevel = 0;
                                        b = true;
                                    } else if (data[0] == 10) {
                                        Locklevel = 1;
                                        b = true;
                                    } else if (data[0] == 26) {
                                        Locklevel = 2;
                                        b = true;
                                    }
                                    Log.i(TAG, "GetDeviceInfo: Locklevel => " + Locklevel);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                            }
                        }
                        // b is true only when a known lock byte arrived; the decoded name is
                        // passed even when b is false.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onDeviceInfo(b, DeviceName, Mac, HardwareType, Version, Locklevel);
                    }

                    @Override
                    public void onFailure(int response) {
                        // If either request fails, failure is reported with all info null and
                        // level 2, the same values as the reset above.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
            }
        });
    }


    /**
     * 设置加锁等级密码
     *
     * @param lockLevel 加锁等级
     * @param password  设置的密码
     */
    @Override
    public void SetPassword(int lockLevel, String password) {
        // Builds a 7-byte payload: one lock-level byte followed by six password digit bytes.
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetPassword");
        byte[] data = new byte[7];

        // Level 1 writes 0x0A and level 2 writes 0x1A. Zero, a negative level or any other level
        // leaves the byte at 0, which GetDeviceInfo reads back as level 0.
        if (lockLevel > 0) {
            if (lockLevel == 1) {
                data[0] = 0x0A;
            } else if (lockLevel == 2) {
                data[0] = 0x1A;
            }
        }
        // A password is encoded only when it has exactly six characters; otherwise bytes 1 to 6
        // stay zero.
        if (password != null && password.length() == 6) {
            // Uses the same digit encoding as Unlock, so "654321" puts the bytes 6, 5, 4, 3, 2, 1
            // into positions 1 to 6.
            byte[] psw = HexUtil.hexStringToBytes("0" + password.substring(0, 1) + "0" + password.substring(1, 2) + "0" + password.substring(2, 3) + "0" + password.substring(3, 4) + "0" + password.substring(4, 5) + "0" + password.substring(5, 6));
            data[1] = psw[0];
            data[2] = psw[1];
            data[3] = psw[2];
            data[4] = psw[3];
            data[5] = psw[4];
            data[6] = psw[5];
        }

        ExecutCMD(new byte[]{}, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // Any OK reply counts as success; its payload is ignored.
                if (_ConfigCallback != null) _ConfigCallback.onSetPassword(true);
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetPassword(false);
            }
        });
    }


    /**
     * 设置设备名称
     *
     * @param deviceName 15位以内的String类型
     */
    @Override
    public void SetDeviceName(String deviceName) {
        // A null name is not rejected here; it is handled by the catch below.
        if (this._BleDevice == null) return;

        // The name field on the wire is always exactly 15 bytes.
        byte[] data = new byte[15];
        byte[] _data = null;
        try {
            // Surrounding spaces are removed and the name is encoded as UTF-8. A null name throws
            // here and the exception is swallowed, leaving _data null.
            deviceName = deviceName.trim();
            _data = deviceName.getBytes("UTF-8");
        } catch (Exception ex) {
        }

        // Copies at most 15 encoded bytes and fills the rest with 0xFF, which GetDeviceInfo strips
        // when reading back. Example: "Box1" gives 4 bytes then eleven 0xFF bytes, a null name
        // gives fifteen 0xFF bytes, and a longer name is cut to its first 15 bytes.
        for (int i = 0; i < 15; i++) {
            if (_data != null && i < _data.length) {
                data[i] = _data[i];
            } else {
                data[i] = (byte) 0xff;
            }
        }
        Log.i(TAG, "SetDeviceName : " + deviceName + " bytes:" + HexUtil.formatHexString(data));
        ExecutCMD(new byte[]{}, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) _ConfigCallback.onSetDeviceName(true);
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetDeviceName(false);
            }
        });
    }

    /**
     * 设置时间
     *
     * @param timeZone 时区（分钟）
     * @param dst      是否DST
     * @param dateTimeFormat 日期格式
     * @param dateTime       当前日期时间（毫秒）
     */
    @Override
    public void SetDateTime(int timeZone, boolean dst,int dateTimeFormat, long dateTime) {
        // The 10-byte payload holds zone hours, zone minutes, a DST flag, a format byte and six
        // date-time bytes.
        if (this._BleDevice == null) return;
        byte[] data = new byte[10];
        // Integer division truncates toward zero, so the hour byte carries the sign. Example: 330
        // minutes gives 5, and -330 gives -5.
        data[0] = (byte) (timeZone / 60);
        // Minutes are sent without sign. 330 gives |330 - 300| = 30, and -330 gives |-330 + 300| =
        // 30.
        data[1] = (byte) Math.abs(timeZone - ((int) data[0] * 60));
        // Byte 2 is 1 with DST and stays 0 without it.
        if (dst)
            data[2] = 0x01;
        data[3] = 0x00;
        // Format 1 sends 0x1A, format 2 sends 0x01 and any other value sends 0; GetDateTime maps
        // these back to 1, 2 and 0.
        if (dateTimeFormat == 1)
            data[3] = 0x1A;
        else if (dateTimeFormat == 2)
            data[3] = 0x01;
        {
            Date d = new Date();
            // Shifts the instant by the device zone minus the phone zone, so the Calendar fields
            // below, which use the phone's default zone, show the wall-clock time at the device.
            // Example: device zone 60 and phone zone 480 minutes move the instant back 420
            // minutes.
            d.setTime(((long) timeZone * 60 * 1000) - ((long)DateUtil.GetSystemTimeZone() * 60 * 1000) + dateTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);

            // The year is sent as an offset from 1980 and the month as 1 to 12, because Calendar
            // months start at 0; each value must fit in one byte.
            data[4] = (byte) (calendar.get(Calendar.YEAR) - 1980);
            data[5] = (byte) (calendar.get(Calendar.MONTH) + 1);
            data[6] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            data[7] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            data[8] = (byte) calendar.get(Calendar.MINUTE);
            data[9] = (byte) calendar.get(Calendar.SECOND);
        }
        Log.i(TAG, "SetDateTime : " + timeZone + " " + dst + " " + dateTimeFormat + " " + dateTime + "bytes:" + HexUtil.formatHexString(data));
        ExecutCMD(new byte[]{}, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) _ConfigCallback.onSetDateTime(true);
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetDateTime(false);
            }
        });
    }


    /**
     * 获取时间
     */
    @Override
    public void GetDateTime() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetDateTime");
        // Cached clock values are reset, so a failed parse reports zeros rather than values from
        // an earlier call.
        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {

                boolean b=false;
                if (data != null) {
                    try {
                        // Replies shorter than 10 bytes leave b false and report the reset zeros
                        // as failure.
                        if (data.length >= 10) {
                            // 设备时区
                            Timezone = (int) data[0] * 60;
                            // Timezone now holds whole hours taken from the signed byte 0. The
                            // minutes in byte 1 are added when that total is positive and
                            // subtracted otherwise. Example: bytes 5 and 30 give 330, and bytes -5
                            // and 30 give -300 - 30 = -330.
                            Timezone += Timezone > 0 ? (int) data[1] : (int) data[1] * -1;
                            // 是否DST
                            if (data[2] == 1)
                                Dst = true;
                            // 日期格式
                            DateTimeFormat = 0;
                            // Inverse of the format byte written by SetDateTime.
                            if (data[3] == 0x1A) {
                                DateTimeFormat = 1;
                            } else if (data[3] == 0x01) {
                                DateTimeFormat = 2;
                            }
                            // 设备当前时间
                            String datetimestr = ((int) data[4] + 1980) + "/" + (int) data[5] + "/" + (int) data[6] + " " + (int) data[7] + ":" + (int) data[8] + ":" + (int) data[9];
                            // The device wall-clock fields, with 1980 added back to the year, are
                            // parsed as text and then shifted by the phone zone minus the device
                            // zone, which undoes SetDateTime's shift. Example: with device zone 60
                            // and phone zone 480 minutes, 420 minutes are added back.
                            DeviceDateTime = (DateUtil.fromString(datetimestr).getTime() - ((long) Timezone * 60 * 1000)+((long) DateUtil.GetSystemTimeZone() * 60 * 1000));
                            b=true;
                            Log.i(TAG, "Timezone:" + Timezone + " min  Dst:" + Dst + " DateTimeFormat:" + DateTimeFormat + " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                        }
                    } catch (Exception ex) {
                        // A parse failure is logged, and failure is reported with whatever fields
                        // were set before the error.
                        Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    }
                }
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetDateTime(b, Timezone, Dst, DateTimeFormat, DeviceDateTime);
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onGetDateTime(false, 0, false,0, 0);
            }
        });
    }

    /**
     * 设置记录值
     *
     * @param interval             记录间隔
     * @param delayTime            延时
     * @param repeatStart          是否重复记录
     * @param fullCoverage         是否覆盖
     * @param temperatureUnit      温度单位
     * @param stopButton           停止按钮
     * @param startMode            启动模式
     * @param startTime            启动时间
     * @param logCycle             本设备未使用
     * @param buzzerTime           本设备未使用
     */
    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle,long buzzerTime) {
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetLogSetting");
        // 15-byte payload; bytes 2 and 3 are always left 0.
        byte[] data = new byte[15];
        byte[] bytes = null;
        {
            // The interval goes out as two bytes, low byte first, taken from a four-digit hex
            // string. Example: 600 is 0x0258, sent as 0x58 then 0x02.
            bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) interval), 4));
            data[0] = bytes[1];
            data[1] = bytes[0];
        }
        // 延时
        data[4] = (byte) ((delayTime / 60) & 0xFF);
        // 是否重复记录
        data[5]=0x01;
        // In the bytes that follow, unit 1 and start mode 1 each write 0x01 and any other value
        // leaves 0. The stop-button byte is inverted like repeat start: 0x00 when enabled and 0x01
        // when disabled.
        if (repeatStart)
            data[5] = 0x00;

        //温度单位
        if(temperatureUnit==1)
            data[6]=0x01;
        // 启动模式
        if (startMode==1)
            data[7]=0x01;
        //按钮
        if(stopButton)
            data[8]=0x00;
        else
            data[8]=0x01;
        {
            // The start time is written as six bytes in the same layout as SetDateTime's clock,
            // but in the phone's default zone with no zone shift.
            Date d = new Date();
            d.setTime(startTime);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);

            data[9] = (byte) (calendar.get(Calendar.YEAR) - 1980);
            data[10] = (byte) (calendar.get(Calendar.MONTH) + 1);
            data[11] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
            data[12] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            data[13] = (byte) calendar.get(Calendar.MINUTE);
            data[14] = (byte) calendar.get(Calendar.SECOND);
        }
        // Two writes run in sequence: the main settings, then a 15-byte packet whose first byte is
        // 1 for full coverage and 0 otherwise. onSetLogSetting(true) fires only after both
        // succeed.
        ExecutCMD(new byte[]{}, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // fullCoverage is read from the method parameter; it is effectively final, which
                // Java requires for use inside this callback.
                byte[] _data = new byte[15];
                if (fullCoverage) _data[0] = 0x01;
                ExecutCMD(new byte[]{}, _data, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetLogSetting(true);
                    }

                    @Override
                    public void onFailure(int response) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetLogSetting(false);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetLogSetting(false);
            }
        });
    }


    /**
     * 获取设备的当前记录的配置
     */
    @Override
    public void GetLogSetting() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetLogSetting");
        // Two reads run in sequence: the main log packet, then a packet whose first byte gives
        // full coverage. Results are cached in the package-private fields and reported once.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // A null or short reply throws here, by null or index access, and reaches the
                // catch, which reports failure.
                try {
                    // The interval is little-endian: bytes 0x58 and 0x02 give the hex text "0258",
                    // which is 600.
                    Interval = (long) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                    // The byte is masked to 0 to 255 before multiplying, so byte 30 gives 1800.
                    DelayTime = (long) (data[4] & 0xFF) * 60;

                    // Repeat start and the stop button are stored inverted on the device, so 0x00
                    // reads as true.
                    RepeatStart = data[5] == 0x00 ? true : false;
                    TemperatureUnit = data[6] == 0x01 ? 1 : 0;
                    StartMode = data[7] == 0x01 ? 1 : 0;
                    StopButton = data[8] == 0x00 ? true : false;



                    // An all-zero start time means none is set. StartTime then keeps its previous
                    // value, because it is not reset at the start of this method.
                    String hex = HexUtil.formatHexString(BytesUtil.CloneRange(data, 9, 6));
                    if (hex.equals("000000000000") == false) {
                        String datetimestr = ((int) data[9] + 1980) + "/" + (int) data[10] + "/" + (int) data[11] + " " + (int) data[12] + ":" + (int) data[13] + ":" + (int) data[14];
                        // Parsed in the phone's default zone with no zone shift, matching
                        // SetLogSetting.
                        StartTime = DateUtil.fromString(datetimestr).getTime();
                    }

                    // The second read is sent only after the first packet has decoded without
                    // error.
                    ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                        @Override
                        public void onSuccess(byte[] data) {
                            if (data != null && data.length > 0) {
                                // Any first byte other than 0x01 means no full coverage.
                                if (data[0] == 0x01)
                                    FullCoverage = true;
                                else
                                    FullCoverage = false;

                                Log.i(TAG, "logInterval: " + Interval + " DelayTime:" + DelayTime + " RepeatStart:" + RepeatStart + " TemperatureUnit:" + TemperatureUnit + " StopButton:" + StopButton + " StartMode:" + StartMode + " StartTime:" + StartTime);
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage, TemperatureUnit, StopButton, StartMode, StartTime,0,0);
                            } else {
                                // An empty reply reports failure with zeros and start mode -1, the
                                // same values used on the other failure paths in this method.
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false,0, false, -1, 0,0,0);
                            }
                        }

                        @Override
                        public void onFailure(int response) {
                            if (_ConfigCallback != null)
                                _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0,false, -1, 0,0,0);
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0,false, -1, 0,0,0);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetLogSetting(false, 0, 0, false, false,0, false, -1, 0,0,0);
            }
        });
    }

    /**
     * 设置打印设置参数
     *
     * @param language 语言代码,未定义本参数的设备此处请传入空字符串""
     * @param showData 是否显示数据
     * @param remark   打印的备注信息
     */
    @Override
    public void SetPDFSetting(final String language, boolean showData, String remark) {
        // Sends a 4-byte options packet, then the remark as a series of 15-byte packets, each sent
        // only after the previous one succeeds.
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetPDFSetting");

        byte[] data = new byte[4];
        if (language == "")
            data[0] = 0x00;
        else if (language == "")
            data[0] = 0x1A;
        else
            data[0] = 0x3E;
        // Byte 1 is inverted: 0x00 shows data and 0x01 hides it; GetPDFSetting reads 0x01 back as
        // IsShowData false.
        data[1] = showData ? (byte) 0x00 : (byte) 0x01;

        ExecutCMD(new byte[]{}, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {
                    final byte[] description;
                    try {
                        String text = remark.trim();

                        if (language.equals("")) {
                            description = text.getBytes("");
                        } else {
                            description = text.getBytes();
                        }
                    } catch (Exception ex) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(true);
                        return;
                    }
                    if (description != null) {
                        // 按15字节分包,最后一包补零
                        final List<byte[]> byteList = new ArrayList<>();
                        // Example: a 20-byte remark gives one full packet of bytes 0 to 14, then
                        // bytes 15 to 19 followed by 10 zero bytes. A 30-byte remark gives exactly
                        // two full packets, and an empty remark gives none.
                        for (int i = 0; i < description.length; i = i + 15) {
                            if (i + 15 > description.length) {
                                byteList.add(BytesUtil.Merge(new byte[][]{BytesUtil.CloneRange(description, i, description.length - i), new byte[15 - (description.length - i)]}));
                                break;
                            }
                            if (i + 15 == description.length) {
                                byteList.add(BytesUtil.CloneRange(description, i, description.length - i));
                                break;
                            } else {
                                byteList.add(BytesUtil.CloneRange(description, i, 15));
                            }
                        }

                        // Pads the list with all-zero packets up to eight. So 20 bytes of text
                        // become 2 data packets and 6 zero packets, and an empty remark becomes 8
                        // zero packets. Text longer than 120 bytes yields more than eight packets,
                        // and only the first eight are sent below.
                        int howmany=8- byteList.size();
                        if(howmany>0){
                            for (int i=0;i<howmany;i++){
                                byteList.add(new byte[15]);
                            }
                        }

                        // From here the list always holds at least eight packets. The chain below
                        // sends packets 0 to 7 in order, each from the previous success callback,
                        // and reports success only after the eighth. The first failure stops the
                        // chain and reports false.
                        if (byteList.size() > 0) {
                            Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
                            ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    if (byteList.size() > 1) {
                                        Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                                        ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                if (byteList.size() > 2) {
                                                    Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                                    ExecutCMD(new byte[]{}, byteList.get(2), 0, new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            if (byteList.size() > 3) {
                                                                Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                                ExecutCMD(new byte[]{}, byteList.get(3), 0, new CommandCallBack() {
                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        if (byteList.size() > 4) {
                                                                            Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                                            ExecutCMD(new byte[]{}, byteList.get(4), 0, new CommandCallBack() {
                                                                                @Override
                                                                                public void onSuccess(byte[] data) {
                                                                                    if (byteList.size() > 5) {
                                                                                        Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                                        ExecutCMD(new byte[]{}, byteList.get(5), 0, new CommandCallBack() {
                                                                                            @Override
                                                                                            public void onSuccess(byte[] data) {
                                                                                                if (byteList.size() > 6) {
                                                                                                    Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                                    ExecutCMD(new byte[]{}, byteList.get(6), 0, new CommandCallBack() {
                                                                                                        @Override
                                                                                                        public void onSuccess(byte[] data) {
                                                                                                            if (byteList.size() > 7) {
                                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                                ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {
                                                                                                                    @Override
                                                                                                                    public void onSuccess(byte[] data) {
                                                                                                                        if (_ConfigCallback != null)
                                                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onFailure(int response) {
                                                                                                                        if (_ConfigCallback != null)
                                                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                                                    }
                                                                                                                });
                                                                                                            } else {
                                                                                                                if (_ConfigCallback != null)
                                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onFailure(int response) {
                                                                                                            if (_ConfigCallback != null)
                                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                                        }
                                                                                                    });
                                                                                                } else {
                                                                                                    if (_ConfigCallback != null)
                                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(int response) {
                                                                                                if (_ConfigCallback != null)
                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        });
                                                                                    } else {
                                                                                        if (_ConfigCallback != null)
                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onFailure(int response) {
                                                                                    if (_ConfigCallback != null)
                                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                                }
                                                                            });
                                                                        } else {
                                                                            if (_ConfigCallback != null)
                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int response) {
                                                                        if (_ConfigCallback != null)
                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                    }
                                                                });
                                                            } else {
                                                                if (_ConfigCallback != null)
                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int response) {
                                                            if (_ConfigCallback != null)
                                                                _ConfigCallback.onSetPDFSetting(false);
                                                        }
                                                    });
                                                } else {
                                                    if (_ConfigCallback != null)
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int response) {
                                                if (_ConfigCallback != null)
                                                    _ConfigCallback.onSetPDFSetting(false);
                                            }
                                        });
                                    } else {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onSetPDFSetting(true);
                                    }
                                }

                                @Override
                                public void onFailure(int response) {
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onSetPDFSetting(false);
                                }
                            });
                        } else {
                            if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(true);
                        }
                    } else {
                        if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(true);
                    }
                } catch (Exception ex) {
                    // Any exception while building or starting the packets reports failure.
                    Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                    if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetPDFSetting(false);
            }
        });
    }


    /**
     *  获取设备打印设置
     */
    @Override
    public void GetPDFSetting() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetPDFSetting");
        // Cached values are reset to their defaults first, so a short first reply leaves these
        // defaults in the result.
        Language = "";
        IsShowData = true;
        Description = null;
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // A reply of fewer than three bytes skips decoding, but the remark request is
                // still sent.
                if (data != null && data.length > 2) {
                    if (data[0] == 0x00) {
                        Language = "";
                    } else {
                        if (data[0] == 0x1A) {
                            Language = "";
                        } else {
                            Language = "";
                        }
                    }

                    // Only 0x01 hides data; any other byte leaves IsShowData true, the inverse of
                    // SetPDFSetting's byte 1.
                    if (data[1] == 0x01) {
                        IsShowData = false;
                    }
                    Log.i(TAG, "Language: " + Language + " IsShowData:" + IsShowData);

                }

                // The second read returns the remark bytes; it runs even when the first reply was
                // empty or null.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // A null reply or a decoding error leaves Description null; in both cases
                        // the callback below still runs.
                        if (data != null) {
                            try {
                                if (Language.equals("")) {
                                    Description = new String(data, "");
                                } else {
                                    Description = new String(data, "UTF-8");
                                }
                            } catch (Exception ex) {
                            }

                        }
                        Log.i(TAG, "Description:" + Description);
                        // The first reply does not affect this flag; success depends only on the
                        // second request getting an OK reply.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);

                    }

                    @Override
                    public void onFailure(int response) {
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);

                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
            }
        });

    }

    /**
     *  设置报警设置
     *
     * @param tempAlarmList 温度报警
     * @param rhAlarmList   湿度报警
     * @param tempAlarmList1 外部温度报警
     */
    @Override
    public void SetAlarm(final List<AlarmSetting> tempAlarmList, final List<AlarmSetting> rhAlarmList, final List<AlarmSetting> tempAlarmList1) {
        // Only tempAlarmList is sent; rhAlarmList and tempAlarmList1 are not read here.
        if (this._BleDevice == null) return;
        Log.i(TAG, "SetAlarm");


        // Exactly two settings are always sent: a null or short list is filled with new
        // AlarmSetting objects, and items beyond the second are ignored. Example: a one-item list
        // sends that item plus one new default setting.
        List<AlarmSetting> _AlarmSettings = new ArrayList<>();
        if (tempAlarmList == null) {
            _AlarmSettings.add(new AlarmSetting());
            _AlarmSettings.add(new AlarmSetting());
        } else {
            if (tempAlarmList.size() > 0)
                _AlarmSettings.add(tempAlarmList.get(0));
            if (tempAlarmList.size() > 1)
                _AlarmSettings.add(tempAlarmList.get(1));
        }
        while (_AlarmSettings.size() < 2) _AlarmSettings.add(new AlarmSetting());

        List<byte[]> byteList = new ArrayList<>();
        for (int i = 0; i < _AlarmSettings.size(); i++) {
            // Each setting becomes 12 bytes: the low limit in bytes 0 to 5 and the high limit in
            // bytes 6 to 11. A disabled side stays all zero.
            byte[] data = new byte[12];
            AlarmSetting alarmSetting = _AlarmSettings.get(i);

            // 低温
            if (alarmSetting.getL_Enable()) {
                // 0x1A marks the side as enabled, and a second 0x1A marks alarm type 1; any other
                // type leaves that byte 0.
                data[0] = 0x1A;
                if (alarmSetting.getL_AlarmType() == 1)
                    data[1] = 0x1A;

                // The delay goes out as two bytes, low byte first. Example: 300 is 0x012C, sent as
                // 0x2C then 0x01.
                byte[] _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getL_DelayTime()), 4));
                data[2] = _bytes[1];
                data[3] = _bytes[0];

                // The limit is scaled by 10, truncated to an int and kept to 16 bits of two's
                // complement, low byte first. Example: -5.5 becomes -55, masked to 0xFFC9 and sent
                // as 0xC9 then 0xFF; 25.0 becomes 250, sent as 0xFA then 0x00.
                _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarmSetting.getL() * 10) & 0xFFFF), 4));
                data[4] = _bytes[1];
                data[5] = _bytes[0];
            }

            // 高温
            if (alarmSetting.getH_Enable()) {
                data[6] = 0x1A;
                if (alarmSetting.getH_AlarmType() == 1)
                    data[7] = 0x1A;

                // Same delay and limit encoding as the low side, written into bytes 8 to 11.
                byte[] _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getH_DelayTime()), 4));
                data[8] = _bytes[1];
                data[9] = _bytes[0];

                _bytes = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarmSetting.getH() * 10) & 0xFFFF), 4));
                data[10] = _bytes[1];
                data[11] = _bytes[0];
            }
            byteList.add(data);
        }


        // The two packets are written in order, the second only after the first succeeds;
        // onSetAlarm(true) requires both.
        Log.i(TAG, "SetAlarm : 1 => " + HexUtil.formatHexString(byteList.get(0)));
        ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "SetAlarm : 2 => " + HexUtil.formatHexString(byteList.get(1)));
                ExecutCMD(new byte[]{}, byteList.get(1), 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(true);
                    }

                    @Override
                    public void onFailure(int response) {
                        if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(false);
                    }
                });
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null) _ConfigCallback.onSetAlarm(false);
            }
        });

    }

    /**
     *   获取报警
     */
    @Override
    public void GetAlarm() {
        if (this._BleDevice == null) return;
        Log.i(TAG, "GetAlarm");
        // Cleared so that each call builds a fresh list, which holds exactly two entries on
        // success.
        TempAlarmList = null;

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try {

                    // Any reply that is not exactly 12 bytes reports failure, and the second
                    // request is not sent.
                    if (data != null && data.length == 12) {
                        boolean l_enable = data[0] == 0x1A ? true : false;
                        int l_alarmtype = data[1] == 0x1A ? 1 : 0;
                        // Inverse of SetAlarm's delay encoding: the bytes are read little-endian,
                        // so 0x2C then 0x01 gives 300.
                        long l_delaytime = (long) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        double temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        // Values above 32767 are treated as negative by subtracting 65536, then
                        // divided by 10. Example: 0xFFC9 is 65481, minus 65536 gives -55, which
                        // becomes -5.5.
                        double l = (temp > (Math.pow(2, 15) - 1) ? temp - Math.pow(2, 16) : temp) / 10;

                        boolean h_enable = data[6] == 0x1A ? true : false;
                        int h_alarmtype = data[7] == 0x1A ? 1 : 0;
                        long h_delaytime = (long) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        double h = (temp > (Math.pow(2, 15) - 1) ? temp - Math.pow(2, 16) : temp) / 10;

                        if (TempAlarmList == null)
                            TempAlarmList = new ArrayList<>();
                        // The first packet becomes the first list entry; the second request is
                        // made only after this entry is decoded.
                        AlarmSetting alarmSetting = new AlarmSetting(l_enable, l, h_enable, h, l_alarmtype, l_delaytime, h_alarmtype, h_delaytime);
                        TempAlarmList.add(alarmSetting);
                        Log.i(TAG, "" + alarmSetting.toString());

                        // Decodes the second packet the same way and adds it as the second entry
                        // before reporting.
                        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                try {
                                    if (data != null && data.length == 12) {
                                        boolean l_enable = data[0] == 0x1A ? true : false;
                                        int l_alarmtype = data[1] == 0x1A ? 1 : 0;
                                        long l_delaytime = (long) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                                        double temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                        double l = (temp > (Math.pow(2, 15) - 1) ? temp - Math.pow(2, 16) : temp) / 10;

                                        boolean h_enable = data[6] == 0x1A ? true : false;
                                        int h_alarmtype = data[7] == 0x1A ? 1 : 0;
                                        long h_delaytime = (long) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                                        temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                        double h = (temp > (Math.pow(2, 15) - 1) ? temp - Math.pow(2, 16) : temp) / 10;

                                        if (TempAlarmList == null)
                                            TempAlarmList = new ArrayList<>();
                                        AlarmSetting alarmSetting = new AlarmSetting(l_enable, l, h_enable, h, l_alarmtype, l_delaytime, h_alarmtype, h_delaytime);
                                        TempAlarmList.add(alarmSetting);
                                        Log.i(TAG, "" + alarmSetting.toString());

                                        // Only temperature alarms are returned; the humidity and
                                        // external lists are passed as null.
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onGetAlarm(true, TempAlarmList, null, null);
                                    } else {
                                        if (_ConfigCallback != null)
                                            _ConfigCallback.onGetAlarm(false, null, null, null);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                    if (_ConfigCallback != null)
                                        _ConfigCallback.onGetAlarm(false, null, null, null);
                                }
                            }

                            @Override
                            public void onFailure(int response) {
                                if (_ConfigCallback != null)
                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                            }
                        });
                    } else {
                        // A first packet that is not exactly 12 bytes ends the read here, without
                        // the second request.
                        if (_ConfigCallback != null)
                            _ConfigCallback.onGetAlarm(false, null, null, null);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                    if (_ConfigCallback != null)
                        _ConfigCallback.onGetAlarm(false, null, null, null);
                }
            }

            @Override
            public void onFailure(int response) {
                if (_ConfigCallback != null)
                    _ConfigCallback.onGetAlarm(false, null, null, null);
            }
        });
    }


    @Override
    public void StartDfu() {}

    @Override
    public void GetBroadcastSetting(){}

    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {}

    @Override
    public void SetDeviceID(String id) {}

    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {
        // No device request is made. Success is posted to the main thread regardless of
        // isImmediatelyStart, even before Initialize.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_ConfigCallback != null)
                    _ConfigCallback.onSetSaveChanged(true);
            }
        });
    }
}
