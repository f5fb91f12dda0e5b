/*
 * Configures a Bluetooth LE logging device through a request and reply exchange over one GATT
 * service. ExecutCMD writes each command frame to the TX characteristic, and the RX notification
 * listener that Notify sets up hands the device's reply to the current Command. A background
 * poller then reports the outcome on the main thread. Only one Command is tracked at a time in
 * CMD, so every multi-step operation starts its next ExecutCMD from the previous step's onSuccess,
 * and a failed step ends the chain with a failure result on the IConfigCallback. Initialize must
 * run first and Notify before any command, or no reply is ever matched. Multi-byte numbers are
 * sent low byte first, and dates are sent as six bytes with the year stored as an offset from
 * 1980.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.mtd801.Command.Command;
import com.obvania.devices.mtd801.Command.CommandCallBack;
import com.obvania.devices.mtd801.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Inherits _BleDevice and _ConfigCallback from ConfigManagerBase. Initialize sets both, and every
 * operation here reads them.
 */
public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";
    /**
     * Notify subscribes to RX on this service and ExecutCMD writes every frame to TX on it, so all
     * three must name the same service and its two characteristics for replies to pair with
     * requests.
     */
    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";
    /**
     * ExecutCMD posts every command result through this handler, so CommandCallBack methods, and
     * the next ExecutCMD they chain, run on the main looper rather than on the polling thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper()); // 主线程Handler
    /**
     * The single command in flight. ExecutCMD replaces it on every call, and the notify listener
     * passes incoming frames to whatever it holds at that moment. If a second command starts
     * before the first has finished, every later reply goes to the second one, which is why all
     * multi-step operations here wait for each step's callback before sending the next.
     */
    private Command CMD = null;

    // <editor-fold defaultstate="collapsed" desc="属性定义">
    public String ID = null; // 设备ID
    /**
     * Unlock sets this back to true before it sends anything, and only a successful unlock step
     * clears it, so a pending or failed unlock leaves it true.
     */
    public boolean IsLock = true; // 是否加锁
    public String Password = ""; // 设备密码
    private String DeviceName = null; // 设备名称
    private String Mac = null;
    private String HardwareType = null; // 硬件类型
    private String Version = null; // 软件版本
    /**
     * The default 2 matches the value GetDeviceInfo resets to and the level its failure callbacks
     * report, so callers see one value for an unknown level.
     */
    private int Locklevel = 2; // 加密等级

    /**
     * Offset in minutes as GetDateTime rebuilds it from an hour byte and a minute byte. For
     * example, hour byte -5 with minute byte 30 gives -330.
     */
    private int Timezone = 0; // 时区+0000(分钟)
    private boolean Dst = false; // 0=禁用 1=启用
    private int DateTimeFormat = 0; // 时间格式
    /**
     * Epoch milliseconds produced by GetDateTime after shifting the device's clock reading by the
     * device offset and by the phone's zone offset.
     */
    private long DeviceDateTime = 0; // 设备时间
    /**
     * These log settings are cached by GetLogSetting in the units it decodes. Interval, buzzerTime
     * and logCycle are unsigned 16-bit counts, DelayTime is in seconds (the minute byte times 60),
     * and StartTime is in epoch milliseconds. GetLogSetting does not reset them before a read.
     */
    private long Interval = 0;
    private int logCycle = 0;
    private long DelayTime = 0;
    /**
     * Read inverted from the device: a zero byte means true. The same holds for StopButton.
     */
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0; // 启动模式
    private long StartTime = 0;
    private boolean StopButton = false; // =true启用按钮停止
    private long buzzerTime = 0;
    private String Language = "";
    private boolean IsShowData = true;
    private String Description = null; // 描述说明

    /**
     * GetAlarm fills these lists two entries at a time in reply order: the first two replies go
     * here, the next two to RhAlarmList and the last two to ExtTempAlarmList. GetAlarm sets all
     * three to null before it starts, and each list is created only when its first frame arrives.
     */
    private List<AlarmSetting> IntTempAlarmList = null; // 内置温度
    private List<AlarmSetting> RhAlarmList = null; // 湿度
    private List<AlarmSetting> ExtTempAlarmList = null; // 外置温度

    // </editor-fold>

    @Override
    public void Initialize(Object bleDevice, IConfigCallback deviceConfigCallback) {
        // Both arguments are required before anything is stored. The device object is then cast to
        // BleDevice, so an object of any other type fails with ClassCastException before the
        // callback is kept.
        if (bleDevice == null) {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if (deviceConfigCallback == null) {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        _BleDevice = (BleDevice) bleDevice;
        _ConfigCallback = deviceConfigCallback;
    }

    /**
     * Reports false before Initialize instead of asking BleManager about a null device; after
     * that, BleManager alone decides.
     */
    public boolean IsCnnected() {
        if (_BleDevice == null) {
            return false;
        }
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * Subscribes to notifications on RX and reports through onNotify whether the subscription was
     * created. This must run before any ExecutCMD, because a Command receives its reply only
     * through this listener.
     */
    @Override
    public void Notify() {
        // Without Initialize there is no device to subscribe to, and no onNotify callback fires at
        // all. Most operations below return early in the same silent way.
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Notify");
        BleManager.getInstance().notify(
                _BleDevice,
                CONFIG_SERVICE,
                RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() { // Notify创建成功回调
                        Log.i(TAG, "onNotifySuccess: ");
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onNotify(true);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) { // Notify创建失败回调
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onNotify(false);
                        }
                    }

                    // Runs for every notified frame. It forwards a frame only while a Command
                    // exists, so a frame that arrives before the first ExecutCMD is logged and
                    // dropped.
                    @Override
                    public void onCharacteristicChanged(byte[] data) { // Notify接收数据
                        // The lock is the listener object itself, so concurrent deliveries through
                        // this listener are handled one at a time.
                        synchronized (this) {
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Only non-empty frames whose first byte is 38 reach the command.
                            // Frames with any other first byte are only logged, so they never
                            // complete or fail a command.
                            if (data != null && data.length > 0 && data[0] == 38 && CMD != null) {
                                // Whatever Revice leaves in Status, Response and ResponseData is
                                // what ExecutCMD's poller reads when the wait ends.
                                CMD.Revice(data);
                            }
                        }
                    }
                });
    }

    /**
     * Sends one command and reports its outcome exactly once. It builds a Command from the code
     * bytes and optional parameter, writes its frame to TX, and polls on a new thread until the
     * status leaves Executing or 5000 ms pass. It then posts the result to the main thread after
     * delay milliseconds, or 200 ms when delay is zero or negative. onSuccess gets ResponseData
     * only when Status is OK; any other final status calls onFailure with Response. A null cmd
     * returns with no callback.
     */
    public void ExecutCMD(byte[] cmd, byte[] param, long delay, final CommandCallBack callBack) {
        if (cmd == null) {
            return;
        }
        // Replacing CMD makes the notify listener route all later replies to this command. The
        // final local copy keeps the write callback and the poller tied to this command even if a
        // later call replaces CMD meanwhile.
        CMD = new Command(cmd, param);
        final Command command = CMD;
        byte[] cmdbuf = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(cmdbuf));
        // Set before the write is issued, so an Error set by a failing write callback is not
        // overwritten afterwards, and the poller finds Executing while the reply is pending.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
                TX,
                cmdbuf,
                new BleWriteCallback() {
                    // A successful write changes nothing. Completion comes only from the notified
                    // reply, from a write failure, or from the timeout.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) { // 发送数据到设备成功（分包发送的情况下，可以通过方法中返回的参数可以查看发送进度）
                        Log.i(TAG, "ExecutCMD => onWriteSuccess");
                    }

                    @Override
                    public void onWriteFailure(final BleException exception) { // 发送数据到设备失败
                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());
                        command.Status = CommandStatus.Error;
                    }
                });
        // The 5000 ms limit counts from this point, after write has been called, not from when the
        // Command was created.
        final long start = new Date().getTime();
        // Polling runs on its own thread. Chained commands are started from callbacks on the main
        // looper, and blocking there would also hold back the posted results that this loop waits
        // to deliver.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mainLoop :
                while (true) {
                    try {
                        long time = new Date().getTime() - start;
                        // For example, if the device never answers, Status stays at Executing and
                        // the loop ends once more than 5000 ms have passed. The posted callback
                        // then sees a status other than OK and calls onFailure with whatever
                        // Response holds.
                        boolean f = time > 5000;
                        if (f) {
                            break mainLoop;
                        }
                        if (command == null) {
                            break mainLoop;
                        }
                        // Checked every 10 ms. Any status other than Executing ends the wait,
                        // whether it is OK or Error.
                        if (command.Status == CommandStatus.Executing) {
                            Thread.sleep(10);
                        } else {
                            break mainLoop;
                        }
                    } catch (Exception ex) {

                    }
                }
                // The result goes to the main looper after a pause. Every caller in this class
                // passes 0, so each result arrives 200 ms after the wait ends, which also spaces
                // out the commands that a chain sends one after another.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Results are read only here, after the pause, so Status, Response and
                        // ResponseData are whatever the command holds at that moment. A null
                        // callBack drops the result silently.
                        if (command != null) {
                            if (callBack != null) {
                                Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                                if (command.Status == CommandStatus.OK) {
                                    callBack.onSuccess(command.ResponseData);
                                } else {
                                    callBack.onFailure(command.Response);
                                }
                            }
                        }
                    }
                }, delay > 0 ? delay : 200);

            }
        }).start();
    }

    /**
     * Unlocks in up to two commands. First, a query is sent with no parameter; if the first byte
     * of its reply is 0, the device counts as unlocked without a password. Otherwise the password
     * must be exactly six ASCII digits and is sent in a second command. onUnlock gets false as its
     * first flag only when the first query fails, and true as its second flag only when the device
     * ends up unlocked.
     */
    @Override
    public void Unlock(String password) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "Unlock");
        // Reset to locked before anything is sent, so a failure at either step leaves IsLock true.
        IsLock = true;
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                        // A null reply produces no onUnlock callback. Otherwise the first reply
                        // byte chooses between an immediate unlock and the password step.
                        if (data != null) {
                            if (data[0] == 0) {
                                IsLock = false;
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onUnlock(true, true);
                                }
                            } else {
                                // An invalid password ends the unlock here without contacting the
                                // device again. For example, 12345 (five digits) or 12a456 both
                                // fail the six-digit pattern and report onUnlock(true, false).
                                if (StringUtil.IsNullOrEmpty(password) || !Pattern.matches("[0-9]{6}", password)) { // 如果password不正确，则直接返回失败
                                    if (_ConfigCallback != null) {
                                        _ConfigCallback.onUnlock(true, false);
                                    }
                                } else { // 如果password正确，则进行解锁
                                    // Each digit character becomes its ASCII byte, so 123456 is
                                    // sent as 0x31 0x32 0x33 0x34 0x35 0x36. The pattern check
                                    // above guarantees exactly six characters, so indexes 0 to 5
                                    // exist.
                                    char[] cs = password.toCharArray();
                                    byte[] pwd = new byte[]{
                                            (byte) cs[0],
                                            (byte) cs[1],
                                            (byte) cs[2],
                                            (byte) cs[3],
                                            (byte) cs[4],
                                            (byte) cs[5],
                                    };
                                    // Sent only from inside the first command's success callback,
                                    // so the first command is no longer in flight when this one
                                    // replaces CMD.
                                    ExecutCMD(
                                            new byte[]{},
                                            pwd,
                                            0,
                                            new CommandCallBack() {
                                                @Override
                                                public void onSuccess(byte[] data) {
                                                    Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(data));
                                                    // Any successful reply to the password command
                                                    // counts as unlocked; its data is only logged, not
                                                    // inspected.
                                                    IsLock = false;
                                                    if (_ConfigCallback != null) {
                                                        _ConfigCallback.onUnlock(true, true);
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int errorCode) {
                                                    Log.i(TAG, "onFailure: " + errorCode);
                                                    if (_ConfigCallback != null) {
                                                        _ConfigCallback.onUnlock(true, false);
                                                    }
                                                }
                                            }
                                    );
                                }
                            }
                        }
                    }

                    // Only a failure of the first query reaches this branch, which is why it is
                    // the only place that reports false as the first flag.
                    @Override
                    public void onFailure(int errorCode) {
                        Log.i(TAG, "onFailure: " + errorCode);
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onUnlock(false, false);
                        }
                    }
                }
        );
    }

    @Override
    public void SetDeviceID(String id) {

    }

    /**
     * Reads the device name and then the lock level in two chained commands, and reports both
     * through a single onDeviceInfo call. It first asks for high connection priority, which
     * SetSaveChanged lowers again. Mac, HardwareType and Version are passed on as they stand after
     * the reset below.
     */
    @Override
    public void GetDeviceInfo() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetDeviceInfo");
        // 设置请求连接优先级
        BleManager.getInstance().requestConnectionPriority(
                _BleDevice,
                BluetoothGatt.CONNECTION_PRIORITY_HIGH);

        // Cached values are reset first, so a successful report never carries a name or lock level
        // left over from an earlier call.
        this.DeviceName = null;
        this.Mac = null;
        this.HardwareType = null;
        this.Version = null;
        this.Locklevel = 2;

        // The first command takes no parameter, and its reply carries the name bytes.
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // A failure while parsing the name is only logged. The lock-level query
                        // below runs either way, with DeviceName left null.
                        try {
                            if (data != null) {
                                int i = data.length;
                                // Strips trailing 0xFF bytes, the same filler SetDeviceName writes
                                // after the name. For example, 41 42 FF FF FF leaves the two bytes
                                // 41 42, and a reply that is all 0xFF leaves zero bytes.
                                while (i > 0) {
                                    if (data[i - 1] == (byte) 0xFF) {
                                        i--;
                                    } else {
                                        break;
                                    }
                                }
                                byte[] buf = BytesUtil.CloneRange(data, 0, i);
                                // BytesUtil.TrimEnd runs after the 0xFF strip. The name is then
                                // built with the platform default charset, which is UTF-8 on
                                // Android, matching the encoding SetDeviceName uses.
                                buf = BytesUtil.TrimEnd(buf);
                                if (buf != null) {
                                    DeviceName = new String(buf);
                                }
                                Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                        }
                        // Started from the name callback, so only one command is in flight at a
                        // time. It runs whether or not the name parse succeeded.
                        ExecutCMD(
                                new byte[]{},
                                null,
                                0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        boolean IsSuccess = false;
                                        try {
                                            // Lock-level codes are the ones SetPassword writes: a
                                            // first byte of 0 gives level 0, 10 gives level 1 and
                                            // 26 gives level 2. Any other byte, or an empty reply,
                                            // leaves Locklevel at the reset value 2 and reports
                                            // IsSuccess as false, but the name parsed earlier is
                                            // still passed on.
                                            if (data != null && data.length > 0) {
                                                if (data[0] == 0) {
                                                    Locklevel = 0;
                                                    IsSuccess = true;
                                                } else if (data[0] == 10) {
                                                    Locklevel = 1;
                                                    IsSuccess = true;
                                                } else if (data[0] == 26) {
                                                    Locklevel = 2;
                                                    IsSuccess = true;
                                                }
                                                Log.i(TAG, "GetDeviceInfo: " + "Locklevel => " + Locklevel);
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                                        }

                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onDeviceInfo(IsSuccess, DeviceName, Mac, HardwareType, Version, Locklevel);
                                        }
                                    }

                                    // A failure at either step reports no name and level 2,
                                    // regardless of what the first step parsed.
                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                                        }
                                    }
                                }
                        );
                    }


                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2);
                        }
                    }
                }
        );
    }

    /**
     * Writes the lock level and password in one 7-byte parameter. Byte 0 holds the level code: 10
     * for level 1, 26 for level 2, and 0 for any other value. Bytes 1 to 6 hold the password
     * characters, and they stay zero when the password is null or not exactly six characters.
     * onSetPassword reports only whether the command succeeded.
     */
    @Override
    public void SetPassword(int Locklevel, String password) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPassword");
        byte[] data = new byte[7];
        if (Locklevel > 0) {
            if (Locklevel == 1) {
                data[0] = 10;
            } else if (Locklevel == 2) {
                data[0] = 26;
            }
        }
        // Each character is narrowed to its low eight bits, and no digit check is made here. For
        // example, level 2 with 654321 gives 1A 36 35 34 33 32 31.
        if (!(password == null) && password.length() == 6) {
            char[] cs = password.toCharArray();
            data[1] = (byte) cs[0];
            data[2] = (byte) cs[1];
            data[3] = (byte) cs[2];
            data[4] = (byte) cs[3];
            data[5] = (byte) cs[4];
            data[6] = (byte) cs[5];
        }
        ExecutCMD(
                new byte[]{},
                data,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(true);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPassword(false);
                        }
                    }
                }
        );
    }

    /**
     * Sends the name as exactly 15 bytes: the trimmed UTF-8 bytes, cut after 15 and padded with
     * 0xFF, which GetDeviceInfo strips again when reading. onSetDeviceName reports only whether
     * the command succeeded.
     */
    @Override
    public void SetDeviceName(String deviceName) {
        if (_BleDevice == null) {
            return;
        }
        byte[] data = new byte[15];
        byte[] buf = null;
        try {
            // A null name throws here, the exception is swallowed, and buf stays null, so all 15
            // bytes are sent as 0xFF.
            deviceName = deviceName.trim();
            buf = deviceName.getBytes("UTF-8");
        } catch (Exception ex) {

        }

        // For example, Cold5 becomes its five bytes followed by ten 0xFF. A name whose UTF-8 form
        // is longer than 15 bytes is cut at byte 15, even when the cut falls inside a multi-byte
        // character.
        for (int i = 0; i < 15; i++) {
            if (buf == null || i >= buf.length) {
                data[i] = (byte) 0xFF;
            } else {
                data[i] = buf[i];
            }
        }
        Log.i(TAG, "SetDeviceName : " + deviceName + " bytes:" + HexUtil.formatHexString(data));
        ExecutCMD(
                new byte[]{},
                data,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceName(true);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDeviceName(false);
                        }
                    }
                }
        );
    }

    /**
     * Sets the clock in two commands. The first sends the zone offset, the daylight-saving flag
     * and the display format in a 10-byte parameter. The second, sent only after the first
     * succeeds, sends the date and time. timeZone is in minutes and dateTime is in epoch
     * milliseconds. Failure at either step reports onSetDateTime(false).
     */
    @Override
    public void SetDateTime(final int timeZone, final boolean dst, final int dateTimeFormat, final long dateTime) {
        if (_BleDevice == null) {
            return;
        }
        byte[] data = new byte[10];
        // Integer division truncates toward zero, so the sign is carried only by the hour byte.
        // For example, 330 gives hour 5 and minute 30, and -330 gives hour -5 (0xFB) and minute
        // 30. An offset under one hour, such as -30, gives hour 0 and minute 30, which GetDateTime
        // reads back as -30.
        int timezone = timeZone / 60;
        data[0] = (byte) (timezone);
        data[1] = (byte) Math.abs(timeZone - (timezone * 60));
        if (dst) {
            data[2] = 0x01;
        }
        data[3] = 0x00;
        // Format codes: 1 is sent as 26, 2 as 1, and any other value as 0. GetDateTime maps them
        // back the same way. Bytes 4 to 9 of the parameter stay zero.
        if (dateTimeFormat == 1) {
            data[3] = 26;
        } else if (dateTimeFormat == 2) {
            data[3] = 1;
        }
        Log.i(TAG, "SetDateTime 1 : " + timeZone + " " + dst + " " + dateTimeFormat);
        ExecutCMD(
                new byte[]{},
                data,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Eight bytes: the year minus 1980, the month (Calendar months are
                        // zero-based, hence the +1), the day, hour, minute and second, followed by
                        // two zero bytes. For example, 2024-03-15 08:30:05 UTC gives 44 3 15 8 30
                        // 5 0 0.
                        byte[] cmdbuff = new byte[8];
                        Calendar c = Calendar.getInstance();
                        // The fields are taken in UTC, so the bytes do not depend on the phone's
                        // own zone; the offset travels separately in the first command.
                        c.setTimeZone(TimeZone.getTimeZone("UTC"));
                        c.setTimeInMillis(dateTime);
                        cmdbuff[0] = (byte) ((int) c.get(Calendar.YEAR) - 1980);
                        cmdbuff[1] = (byte) ((int) c.get(Calendar.MONTH) + 1);
                        cmdbuff[2] = (byte) ((int) c.get(Calendar.DAY_OF_MONTH));
                        cmdbuff[3] = (byte) ((int) c.get(Calendar.HOUR_OF_DAY));
                        cmdbuff[4] = (byte) ((int) c.get(Calendar.MINUTE));
                        cmdbuff[5] = (byte) ((int) c.get(Calendar.SECOND));

                        Log.i(TAG, "SetDateTime 2 : " + dateTime + "bytes:" + HexUtil.formatHexString(cmdbuff));

                        // Unlike the other commands in this class, this one is built with its own
                        // two-byte code. It is sent only after the zone command has succeeded.
                        ExecutCMD(
                                new byte[]{67, 81},
                                cmdbuff,
                                0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetDateTime(true);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetDateTime(false);
                                        }
                                    }
                                });
                    }

                    // A failure of the zone command means the clock command is never sent.
                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetDateTime(false);
                        }
                    }
                });
    }

    /**
     * Reads the zone offset, daylight-saving flag, display format and clock from one reply of at
     * least 10 bytes, and reports them through onGetDateTime. Cached values are reset to zero
     * first, so a reply shorter than 10 bytes reports false together with those zeros.
     */
    @Override
    public void GetDateTime() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetDateTime");
        this.Timezone = 0;
        this.Dst = false;
        this.DateTimeFormat = 0;
        this.DeviceDateTime = 0;
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        boolean isSuccess = false;
                        try {
                            // A null reply or one shorter than 10 bytes skips parsing and reports
                            // isSuccess false with the reset values.
                            if (data != null && data.length >= 10) {
                                // 时区
                                Timezone = (int) data[0] * 60;
                                // Rebuilds the minutes from the hour and minute bytes, giving the
                                // minute part the hour's sign: hour 5 with minute 30 gives 330,
                                // and hour -5 with minute 30 gives -330. When the hour byte is 0,
                                // the minutes are taken as negative.
                                if (Timezone > 0) {
                                    Timezone += (int) data[1];
                                } else {
                                    Timezone += (int) data[1] * -1;
                                }
                                // 夏令时
                                if (data[2] == (byte) 0x01) {
                                    Dst = true;
                                }
                                // 时间格式
                                DateTimeFormat = 0;
                                // Reverses SetDateTime's format codes: 0x1A (26) becomes 1, 0x01
                                // becomes 2, and any other byte becomes 0.
                                if (data[3] == (byte) 0x1A) {
                                    DateTimeFormat = 1;
                                } else if (data[3] == (byte) 0x01) {
                                    DateTimeFormat = 2;
                                }
                                // 设备当前时间的时间戳
                                String devtimeStr = (1980 + (int) data[4]) + "/" + ((int) data[5]) + "/" + ((int) data[6]) + " " + ((int) data[7]) + ":" + ((int) data[8]) + ":" + ((int) data[9]);
                                // The device fields are joined into text without zero padding, for
                                // example 2024/3/15 8:30:5, and parsed by DateUtil.fromString. The
                                // result is then shifted by the device offset and by
                                // DateUtil.GetSystemTimeZone(), each in minutes times 60000 ms.
                                // When both offsets are 480 minutes, the shifts cancel and the
                                // parsed value is kept.
                                DeviceDateTime = DateUtil.fromString(devtimeStr).getTime() - (Timezone * 60000) + (DateUtil.GetSystemTimeZone() * 60000);

                                isSuccess = true;
                                Log.i(TAG, "Timezone:" + Timezone + " min  Dst:" + Dst + " DateTimeFormat:" + DateTimeFormat + " DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                        }
                        // Runs on both outcomes. If parsing throws partway through, the values
                        // reported are those set before the exception, on top of the reset zeros,
                        // together with isSuccess false.
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetDateTime(
                                    isSuccess,
                                    Timezone,
                                    Dst,
                                    DateTimeFormat,
                                    DeviceDateTime
                            );
                        }
                    }


                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            // A failed command reports literal zeros and false rather than the
                            // cached fields.
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0L);
                        }
                    }
                }
        );
    }

    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {

    }

    @Override
    public void GetBroadcastSetting() {

    }

    /**
     * Writes the log settings as three chained commands, each with a 15-byte parameter: first the
     * main settings, then buzzerTime, then logCycle. The last two carry their value in the first
     * two bytes, low byte first, with the rest zero. onSetLogSetting(true) is reported only after
     * all three succeed; the first failure reports false, and nothing further is sent.
     */
    @Override
    public void SetLogSetting(final long interval, final long delayTime, final boolean repeatStart, final boolean fullCoverage,
                              final int temperatureUnit,
                              final boolean stopButton,
                              final int startMode, final long startTime,
                              final int logCycle,
                              final long buzzerTime) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetLogSetting");

        byte[] buffer = new byte[15];
        // The interval is sent as an unsigned 16-bit value, low byte first. The hex text of the
        // int is padded by StringUtil.PadLeft, converted to bytes, and the two bytes are swapped.
        // For example, 600 is hex 258, padded to 0258, so buffer[0] is 0x58 and buffer[1] is 0x02.
        // GetLogSetting reverses this to get 600 again.
        byte[] bufferN = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) interval), 4));
        buffer[0] = bufferN[1];
        buffer[1] = bufferN[0];

        // The delay travels as whole minutes in one byte. For example, 600 s gives 10, seconds
        // below a full minute are dropped, and only the low eight bits are kept, so 16200 s (270
        // minutes) is sent as 14.
        buffer[4] = (byte) ((delayTime / 60) & 0xFF);

        // Inverted on the device side: the byte is 1 when repeatStart is false and 0 when it is
        // true, matching how GetLogSetting reads it back.
        buffer[5] = 0x1;
        if (repeatStart) {
            buffer[5] = 0x0;
        }
        // Only the exact values 1 set bytes 6 and 7. Any other temperatureUnit or startMode leaves
        // the byte at zero.
        if (temperatureUnit == 1) {
            buffer[6] = 0x01;
        }
        if (startMode == 1) {
            buffer[7] = 0x01;
        }
        // Also inverted: an enabled stop button is sent as 0.
        if (stopButton) {
            buffer[8] = 0x00;
        } else {
            buffer[8] = 0x01;
        }
        // The start-time fields use the phone's default time zone, unlike SetDateTime, which uses
        // UTC. The year is again an offset from 1980, so 2024 is sent as 44 and the month as its
        // one-based number.
        Date date = new Date();
        date.setTime(startTime);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        buffer[9] = (byte) ((int) c.get(Calendar.YEAR) - 1980);
        buffer[10] = (byte) ((int) c.get(Calendar.MONTH) + 1);
        buffer[11] = (byte) ((int) c.get(Calendar.DAY_OF_MONTH));
        buffer[12] = (byte) ((int) c.get(Calendar.HOUR_OF_DAY));
        buffer[13] = (byte) ((int) c.get(Calendar.MINUTE));
        buffer[14] = (byte) ((int) c.get(Calendar.SECOND));

        // The first frame; the buzzer and cycle frames below are sent only after it succeeds.
        ExecutCMD(
                new byte[]{},
                buffer,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // This frame shadows the outer buffer. It carries buzzerTime low byte
                        // first, so 30 gives 1E 00 followed by thirteen zeros.
                        byte[] buffer = new byte[15];
                        byte[] bufferN = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) buzzerTime), 4));
                        buffer[0] = bufferN[1];
                        buffer[1] = bufferN[0];
                        ExecutCMD(
                                new byte[]{},
                                buffer,
                                0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        byte[] buffer = new byte[15];
                                        // The third frame uses the same layout for logCycle. For
                                        // example, 1000 is hex 3e8, padded to 03e8, and sent as E8
                                        // 03.
                                        byte[] bufferN = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(logCycle), 4));
                                        buffer[0] = bufferN[1];
                                        buffer[1] = bufferN[0];
                                        ExecutCMD(
                                                new byte[]{},
                                                buffer,
                                                0,
                                                new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        // Reached only when all three frames have been
                                                        // accepted.
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onSetLogSetting(true);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int errorCode) {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onSetLogSetting(false);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetLogSetting(false);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetLogSetting(false);
                        }
                    }
                }
        );
    }

    /**
     * Reads the three log frames in the same order SetLogSetting writes them, and reports
     * everything in one onGetLogSetting call after the third reply. Failures report false with
     * zeros and -1 as the start mode. Fields are not reset first, so StartTime keeps an earlier
     * value when the device reports an all-zero start time.
     */
    @Override
    public void GetLogSetting() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetLogSetting");
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            byte[] buffer;
                            // Bytes 0 and 1 are swapped back to high-first order, formatted as hex
                            // text and parsed in base 16, so 58 02 reads as 0x0258, which is 600.
                            // A null reply or one shorter than 15 bytes throws here or a few steps
                            // below, and the catch reports failure.
                            Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);

                            // Masking with 0xFF reads the minute byte as unsigned, so 0xF0 gives
                            // 240 minutes, or 14400 s, rather than a negative count.
                            DelayTime = ((int) data[4] & 0xFF) * 60;

                            RepeatStart = (data[5] == 0x00 ? true : false);

                            // As when writing, only the exact byte value 1 selects unit 1 or start
                            // mode 1; any other byte gives 0.
                            TemperatureUnit = (data[6] == 0x01 ? 1 : 0);

                            StartMode = (data[7] == 0x01 ? 1 : 0);

                            StopButton = (data[8] == 0x00 ? true : false);

                            // The start time is taken only when the six date bytes at offsets 9 to
                            // 14 are not all zero. The text built from them is parsed by
                            // DateUtil.fromString with no zone shift.
                            buffer = BytesUtil.CloneRange(data, 9, 6);
                            if (!HexUtil.formatHexString(buffer).equals("000000000000")) {
                                String str = (1980 + (int) data[9]) + "/" + ((int) data[10]) + "/" + ((int) data[11]) + " " + ((int) data[12]) + ":" + ((int) data[13]) + ":" + ((int) data[14]);
                                long timestamp = DateUtil.fromString(str).getTime();
                                StartTime = timestamp;
                            }

                            // Chained from inside the try, so an exception earlier in the parse
                            // skips the remaining reads and reports failure once.
                            ExecutCMD(
                                    new byte[]{},
                                    null,
                                    0,
                                    new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] data) {
                                            // buzzerTime and, in the next step, logCycle use the
                                            // same byte swap and base-16 parse as the interval.
                                            buzzerTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                            ExecutCMD(
                                                    new byte[]{},
                                                    null,
                                                    0,
                                                    new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            logCycle = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                                                            Log.i(TAG, "logInterval: " + Interval + " DelayTime:" + DelayTime + " RepeatStart:" + RepeatStart + " TemperatureUnit:" + TemperatureUnit + " StopButton:" + StopButton + " StartMode:" + StartMode + " StartTime:" + StartTime + " logCycle:" + logCycle + " buzzerTime:" + buzzerTime);
                                                            if (_ConfigCallback != null) {
                                                                // All cached values go out in one call only after
                                                                // the third reply, so a caller never sees a partial
                                                                // set with success true.
                                                                _ConfigCallback.onGetLogSetting(
                                                                        true,
                                                                        Interval,
                                                                        DelayTime,
                                                                        RepeatStart,
                                                                        FullCoverage,
                                                                        TemperatureUnit,
                                                                        StopButton,
                                                                        StartMode,
                                                                        StartTime,
                                                                        logCycle,
                                                                        buzzerTime
                                                                );
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int errorCode) {
                                                            if (_ConfigCallback != null) {
                                                                // The same failure values are used at every step, so
                                                                // a caller cannot tell which frame failed.
                                                                _ConfigCallback.onGetLogSetting(false, 0L, 0L, false, false, 0, false, -1, 0L, 0, 0L);
                                                            }
                                                        }
                                                    }
                                            );
                                        }

                                        @Override
                                        public void onFailure(int errorCode) {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onGetLogSetting(false, 0L, 0L, false, false, 0, false, -1, 0L, 0, 0L);
                                            }
                                        }
                                    }
                            );
                        } catch (Exception ex) {
                            Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onGetLogSetting(false, 0L, 0L, false, false, 0, false, -1, 0L, 0, 0L);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetLogSetting(false, 0L, 0L, false, false, 0, false, -1, 0L, 0, 0L);
                        }
                    }
                });
    }

    /**
     * Writes the PDF settings as a chain of commands. The first is a 4-byte settings frame holding
     * a language code and a show-data flag. After it, the description is sent as up to eight
     * 15-byte chunks in order, one command per chunk. onSetPDFSetting(true) follows the last chunk
     * sent, and any failed command reports false and stops the chain.
     */
    @Override
    public void SetPDFSetting(final String language, final boolean showData, final String description) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetPDFSetting");
        byte[] buffer = new byte[4];
        // The language text selects byte 0 from the codes 0x00, 0x1A and 0x3E. Bytes 2 and 3 stay
        // zero.
        if ("".equals(language)) {
            buffer[0] = (byte) 0x00;
        } else if ("".equals(language)) {
            buffer[0] = (byte) 0x1A;
        } else {
            buffer[0] = (byte) 0x3E;
        }
        // Inverted like the log flags: showing data is sent as 0 and hiding it as 1.
        buffer[1] = showData ? (byte) 0x00 : (byte) 0x01;
        ExecutCMD(
                new byte[]{},
                buffer,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Chunk building and the whole chain of chunk sends sit in this try, so an
                        // exception while building chunks reports failure once.
                        try {
                            byte[] buf = null;
                            // A null description throws at trim, and the exception is swallowed,
                            // leaving buf null. The method then reports success with only the
                            // settings frame sent.
                            try {
                                String descStr = description.trim();
                                if (language.equals("")) {
                                    buf = descStr.getBytes("");
                                } else {
                                    buf = descStr.getBytes();
                                }
                            } catch (Exception ex) {

                            }
                            if (buf != null) {
                                List<byte[]> byteList = new ArrayList<>();
                                int startIndex = 0;
                                // Splits the bytes into 15-byte chunks and zero-fills the last
                                // partial one. For example, 20 bytes give chunk 0 with bytes 0 to
                                // 14 and chunk 1 with bytes 15 to 19 plus ten zeros. An exact
                                // multiple, such as 30 bytes, ends with a full chunk and no
                                // filler. An empty description adds no chunk here.
                                while (startIndex < buf.length) {
                                    if (startIndex + 15 > buf.length) {
                                        byteList.add(
                                                BytesUtil.Merge(new byte[][]{
                                                        BytesUtil.CloneRange(buf, startIndex, buf.length - startIndex),
                                                        new byte[15 - (buf.length - startIndex)]
                                                })
                                        );
                                        break;
                                    } else if (startIndex + 15 == buf.length) {
                                        byteList.add(
                                                BytesUtil.CloneRange(buf, startIndex, buf.length - startIndex)
                                        );
                                        break;
                                    } else {
                                        byteList.add(
                                                BytesUtil.CloneRange(buf, startIndex, 15)
                                        );
                                    }
                                    startIndex += 15;
                                }
                                // Pads the list to eight chunks with all-zero frames. The 20-byte
                                // example gets six zero chunks, making eight frames, and an empty
                                // description sends eight zero frames. A description over 120
                                // bytes yields more than eight chunks, but the chain below stops
                                // after index 7, so bytes past 120 are not sent.
                                int private_char_count = 8 - byteList.size();
                                if (private_char_count > 0) {
                                    int i = 0;
                                    while (i < private_char_count) {
                                        byteList.add(new byte[15]);
                                        i++;
                                    }
                                }
                                // Each nested level sends the next chunk only after the previous
                                // one succeeds, which keeps one Command in flight. byteList is
                                // captured by the nested callbacks, so it must stay effectively
                                // final.
                                if (byteList.size() > 0) {
                                    Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
                                    ExecutCMD(
                                            new byte[]{},
                                            byteList.get(0),
                                            0,
                                            new CommandCallBack() {
                                                @Override
                                                public void onSuccess(byte[] data) {
                                                    if (byteList.size() > 1) {
                                                        Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                                                        ExecutCMD(
                                                                new byte[]{},
                                                                byteList.get(1),
                                                                0,
                                                                new CommandCallBack() {
                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        if (byteList.size() > 2) {
                                                                            Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                                                            ExecutCMD(
                                                                                    new byte[]{},
                                                                                    byteList.get(2),
                                                                                    0,
                                                                                    new CommandCallBack() {
                                                                                        @Override
                                                                                        public void onSuccess(byte[] data) {
                                                                                            if (byteList.size() > 3) {
                                                                                                Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                                                                ExecutCMD(
                                                                                                        new byte[]{},
                                                                                                        byteList.get(3),
                                                                                                        0,
                                                                                                        new CommandCallBack() {
                                                                                                            @Override
                                                                                                            public void onSuccess(byte[] data) {
                                                                                                                if (byteList.size() > 4) {
                                                                                                                    Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                                                                                    ExecutCMD(
                                                                                                                            new byte[]{},
                                                                                                                            byteList.get(4),
                                                                                                                            0,
                                                                                                                            new CommandCallBack() {
                                                                                                                                @Override
                                                                                                                                public void onSuccess(byte[] data) {
                                                                                                                                    if (byteList.size() > 5) {
                                                                                                                                        Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                                                                                        ExecutCMD(
                                                                                                                                                new byte[]{},
                                                                                                                                                byteList.get(5),
                                                                                                                                                0,
                                                                                                                                                new CommandCallBack() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onSuccess(byte[] data) {
                                                                                                                                                        if (byteList.size() > 6) {
                                                                                                                                                            Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                                                                                            ExecutCMD(
                                                                                                                                                                    new byte[]{},
                                                                                                                                                                    byteList.get(6),
                                                                                                                                                                    0,
                                                                                                                                                                    new CommandCallBack() {
                                                                                                                                                                        @Override
                                                                                                                                                                        public void onSuccess(byte[] data) {
                                                                                                                                                                            // Index 7 is the last chunk sent, and its success
                                                                                                                                                                            // ends the chain with onSetPDFSetting(true).
                                                                                                                                                                            if (byteList.size() > 7) {
                                                                                                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                                                                                                ExecutCMD(
                                                                                                                                                                                        new byte[]{},
                                                                                                                                                                                        byteList.get(7),
                                                                                                                                                                                        0,
                                                                                                                                                                                        new CommandCallBack() {
                                                                                                                                                                                            @Override
                                                                                                                                                                                            public void onSuccess(byte[] data) {
                                                                                                                                                                                                if (_ConfigCallback != null) {
                                                                                                                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                                                                                                                }
                                                                                                                                                                                            }

                                                                                                                                                                                            @Override
                                                                                                                                                                                            public void onFailure(int errorCode) {
                                                                                                                                                                                                if (_ConfigCallback != null) {
                                                                                                                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                                                                                                                                }
                                                                                                                                                                                            }
                                                                                                                                                                                        }
                                                                                                                                                                                );
                                                                                                                                                                            } else {
                                                                                                                                                                                if (_ConfigCallback != null) {
                                                                                                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                                                                                                }
                                                                                                                                                                            }
                                                                                                                                                                        }

                                                                                                                                                                        @Override
                                                                                                                                                                        public void onFailure(int errorCode) {
                                                                                                                                                                            if (_ConfigCallback != null) {
                                                                                                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                                                                                                            }
                                                                                                                                                                        }
                                                                                                                                                                    }
                                                                                                                                                            );
                                                                                                                                                        } else {
                                                                                                                                                            if (_ConfigCallback != null) {
                                                                                                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                                                                                                            }
                                                                                                                                                        }
                                                                                                                                                    }

                                                                                                                                                    @Override
                                                                                                                                                    public void onFailure(int errorCode) {
                                                                                                                                                        if (_ConfigCallback != null) {
                                                                                                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                        );
                                                                                                                                    } else {
                                                                                                                                        if (_ConfigCallback != null) {
                                                                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }

                                                                                                                                @Override
                                                                                                                                public void onFailure(int errorCode) {
                                                                                                                                    if (_ConfigCallback != null) {
                                                                                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                    );
                                                                                                                } else {
                                                                                                                    if (_ConfigCallback != null) {
                                                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                                                    }
                                                                                                                }
                                                                                                            }

                                                                                                            @Override
                                                                                                            public void onFailure(int errorCode) {
                                                                                                                if (_ConfigCallback != null) {
                                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                );
                                                                                            } else {
                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                                                }
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(int errorCode) {
                                                                                            if (_ConfigCallback != null) {
                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                            }
                                                                                        }
                                                                                    }
                                                                            );
                                                                        } else {
                                                                            if (_ConfigCallback != null) {
                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errorCode) {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                    } else {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onSetPDFSetting(true);
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onFailure(int errorCode) {
                                                    if (_ConfigCallback != null) {
                                                        _ConfigCallback.onSetPDFSetting(false);
                                                    }
                                                }
                                            }
                                    );
                                } else {
                                    if (_ConfigCallback != null) {
                                        _ConfigCallback.onSetPDFSetting(true);
                                    }
                                }
                            } else {
                                // Reached when the description could not be encoded: the settings
                                // frame alone counts as success.
                                if (_ConfigCallback != null) {
                                    _ConfigCallback.onSetPDFSetting(true);
                                }
                            }
                        } catch (Exception ex) {
                            // An exception anywhere in chunk building or in starting the first
                            // chunk command reports false once, and no chunk is sent after it.
                            Log.e(TAG, "onSuccess: Exception => " + ex.toString());
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetPDFSetting(false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetPDFSetting(false);
                        }
                    }
                }
        );
    }

    /**
     * Reads the PDF settings frame and then the description frame, and reports both in one
     * onGetPDFSetting call. Cached values are reset first. If the first reply has two bytes or
     * fewer, the reset values are kept, but the description read still runs.
     */
    @Override
    public void GetPDFSetting() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetPDFSetting");
        this.Language = "";
        this.IsShowData = true;
        this.Description = null;
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Byte 0 is matched against the three language codes SetPDFSetting writes.
                        // A byte 1 of exactly 1 hides data; any other value keeps the reset value
                        // true.
                        if (data != null && data.length > 2) {  //抽取Language参数
                            if (data[0] == (byte) 0x00) {
                                Language = "";
                            } else if (data[0] == (byte) 0x1A) {
                                Language = "";
                            } else {
                                Language = "";
                            }
                            if (data[1] == (byte) 0x01) {
                                IsShowData = false;
                            }
                            Log.i(TAG, "Language: " + Language + " IsShowData:" + IsShowData);
                        }
                        // Chained from the first callback even when its reply was too short, so
                        // the description is read in every case except a failed first command.
                        ExecutCMD(
                                new byte[]{},
                                null,
                                0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        // The whole reply is decoded as text, including any zero
                                        // filler the write side added. The charset depends on the
                                        // Language value read above. A decoding exception leaves
                                        // Description null, and a null reply also leaves it null;
                                        // both still report success.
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
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);
                                        }
                                    }


                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            // Failure at either step reports nulls and false
                                            // rather than the cached fields.
                                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetPDFSetting(false, null, false, null);
                        }
                    }
                }
        );
    }

    /**
     * Writes six 12-byte alarm frames in a fixed order: two from tempAlarmList, two from
     * rhAlarmList and two from tempAlarmList1, which is the order GetAlarm reads them back. A null
     * list is replaced by two default AlarmSetting objects. Entries past the second are ignored,
     * and a non-null list with fewer than two entries throws at get(1) before anything is sent.
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "SetAlarm");
        List<AlarmSetting> tempAlarmList_T = null;
        if (tempAlarmList == null) {
            tempAlarmList_T = new ArrayList<>();
            tempAlarmList_T.add(new AlarmSetting());
            tempAlarmList_T.add(new AlarmSetting());
        } else {
            tempAlarmList_T = tempAlarmList;
        }
        List<AlarmSetting> rhAlarmList_T = null;
        if (rhAlarmList == null) {
            rhAlarmList_T = new ArrayList<>();
            rhAlarmList_T.add(new AlarmSetting());
            rhAlarmList_T.add(new AlarmSetting());
        } else {
            rhAlarmList_T = rhAlarmList;
        }
        List<AlarmSetting> tempAlarmList1_T = null;
        if (tempAlarmList1 == null) {
            tempAlarmList1_T = new ArrayList<>();
            tempAlarmList1_T.add(new AlarmSetting());
            tempAlarmList1_T.add(new AlarmSetting());
        } else {
            tempAlarmList1_T = tempAlarmList1;
        }
        // All six frames are built before the first command is sent. The arrays are never
        // reassigned, so the nested callbacks can capture them.
        byte[] tempAlarmList_bytes1 = this.GetAlarmWriteBytes(tempAlarmList_T.get(0));
        byte[] tempAlarmList_bytes2 = this.GetAlarmWriteBytes(tempAlarmList_T.get(1));
        byte[] rhAlarmList_bytes1 = this.GetAlarmWriteBytes(rhAlarmList_T.get(0));
        byte[] rhAlarmList_bytes2 = this.GetAlarmWriteBytes(rhAlarmList_T.get(1));
        byte[] tempAlarmList1_bytes1 = this.GetAlarmWriteBytes(tempAlarmList1_T.get(0));
        byte[] tempAlarmList1_bytes2 = this.GetAlarmWriteBytes(tempAlarmList1_T.get(1));

        Log.i(TAG, "tempAlarmList_bytes1 => " + HexUtil.formatHexString(tempAlarmList_bytes1));
        // Each step starts the next one from its onSuccess, so only one Command is ever in flight.
        // The first failure reports onSetAlarm(false) and sends nothing further.
        ExecutCMD(
                new byte[]{},
                tempAlarmList_bytes1,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        Log.i(TAG, "tempAlarmList_bytes2 => " + HexUtil.formatHexString(tempAlarmList_bytes2));
                        ExecutCMD(
                                new byte[]{},
                                tempAlarmList_bytes2,
                                0,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        Log.i(TAG, "rhAlarmList_bytes1 => " + HexUtil.formatHexString(rhAlarmList_bytes1));
                                        ExecutCMD(
                                                new byte[]{},
                                                rhAlarmList_bytes1,
                                                0,
                                                new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] data) {
                                                        Log.i(TAG, "rhAlarmList_bytes2 => " + HexUtil.formatHexString(rhAlarmList_bytes2));
                                                        ExecutCMD(
                                                                new byte[]{},
                                                                rhAlarmList_bytes2,
                                                                0,
                                                                new CommandCallBack() {
                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        Log.i(TAG, "tempAlarmList1_bytes1 => " + HexUtil.formatHexString(tempAlarmList1_bytes1));
                                                                        ExecutCMD(
                                                                                new byte[]{},
                                                                                tempAlarmList1_bytes1,
                                                                                0,
                                                                                new CommandCallBack() {
                                                                                    @Override
                                                                                    public void onSuccess(byte[] data) {
                                                                                        Log.i(TAG, "tempAlarmList1_bytes2 => " + HexUtil.formatHexString(tempAlarmList1_bytes2));
                                                                                        ExecutCMD(
                                                                                                new byte[]{},
                                                                                                tempAlarmList1_bytes2,
                                                                                                0,
                                                                                                new CommandCallBack() {
                                                                                                    // Reached only after all six frames have been
                                                                                                    // accepted.
                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] data) {
                                                                                                        if (_ConfigCallback != null) {
                                                                                                            _ConfigCallback.onSetAlarm(true);
                                                                                                        }
                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFailure(int errorCode) {
                                                                                                        if (_ConfigCallback != null) {
                                                                                                            _ConfigCallback.onSetAlarm(false);
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                        );
                                                                                    }

                                                                                    @Override
                                                                                    public void onFailure(int errorCode) {
                                                                                        if (_ConfigCallback != null) {
                                                                                            _ConfigCallback.onSetAlarm(false);
                                                                                        }
                                                                                    }
                                                                                }
                                                                        );
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errorCode) {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onSetAlarm(false);
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                    }

                                                    @Override
                                                    public void onFailure(int errorCode) {
                                                        if (_ConfigCallback != null) {
                                                            _ConfigCallback.onSetAlarm(false);
                                                        }
                                                    }
                                                }
                                        );
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetAlarm(false);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetAlarm(false);
                        }
                    }
                }
        );
    }

    /**
     * Encodes one AlarmSetting. Bytes 0 to 5 hold the low limit and bytes 6 to 11 the high limit.
     * Each half holds an enable flag, an alarm-type flag, a 16-bit delay and a 16-bit limit times
     * ten, with numbers low byte first. Flags use 0x1A for true. A disabled half stays all zero.
     * An exception is logged and the buffer built so far is returned, so a null setting yields
     * twelve zero bytes.
     */
    private byte[] GetAlarmWriteBytes(AlarmSetting alarmSetting) {
        byte[] buffer = null;
        try {
            buffer = new byte[12];
            if (alarmSetting.getL_Enable()) {
                buffer[0] = (byte) 0x1A;
                if (alarmSetting.getL_AlarmType() == 1) {
                    buffer[1] = (byte) 0x1A;
                }
                // Delay example: 300 is hex 12c, padded to 012c, so bytes 2 and 3 become 2C 01.
                byte[] buf = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getL_DelayTime()), 4));
                buffer[2] = buf[1];
                buffer[3] = buf[0];
                // The limit is scaled by ten, truncated toward zero and masked to 16 bits. For
                // example, -20.0 gives -200, masked to 0xFF38 and sent as 38 FF. 25.37 gives 253,
                // so the second decimal place is lost. GetAlarm reverses this.
                buf = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarmSetting.getL() * 10) & 0xFFFF), 4));
                buffer[4] = buf[1];
                buffer[5] = buf[0];
            }
            if (alarmSetting.getH_Enable()) {
                buffer[6] = (byte) 0x1A;
                if (alarmSetting.getH_AlarmType() == 1) {
                    buffer[7] = (byte) 0x1A;
                }
                byte[] buf = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarmSetting.getH_DelayTime()), 4));
                buffer[8] = buf[1];
                buffer[9] = buf[0];
                buf = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarmSetting.getH() * 10) & 0xFFFF), 4));
                buffer[10] = buf[1];
                buffer[11] = buf[0];
            }
        } catch (Exception ex) {
            Log.e(TAG, "GetAlarmWriteBytes:" + ex.getMessage());
        }
        return buffer;
    }

    /**
     * Reads six 12-byte alarm frames in a chain and sorts them into three lists: the first two
     * replies go to IntTempAlarmList, the next two to RhAlarmList and the last two to
     * ExtTempAlarmList, matching SetAlarm's write order. onGetAlarm(true, ...) fires only after
     * all six frames have been parsed. A failed command, a reply that is not exactly 12 bytes, or
     * a parse exception reports false with null lists and stops the chain.
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) {
            return;
        }
        Log.i(TAG, "GetAlarm");
        // Reset before reading so each list is created anew. The lazy null checks below then
        // create each list on the first frame it receives.
        this.IntTempAlarmList = null;
        this.RhAlarmList = null;
        this.ExtTempAlarmList = null;
        ExecutCMD(
                new byte[]{},
                null,
                0,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        try {
                            // Exactly 12 bytes are required; any other reply falls through to the
                            // failure callback below the try.
                            if (data != null && data.length == 12) {
                                boolean L_Enable = (data[0] == (byte) 0x1A);
                                int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                // The delay is unsigned: bytes 2 and 3 are swapped back to
                                // high-first order and parsed as hex, so 2C 01 gives 300.
                                long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                double L;
                                // The limit is a signed 16-bit value in tenths. Raw values above
                                // 32767 wrap to negative: 38 FF reads as 0xFF38, which is 65336,
                                // minus 65536 gives -200, and dividing by ten gives -20.0. FD 00
                                // reads as 253 and gives 25.3.
                                if (L_bytes > 32767) {
                                    L = (L_bytes - 65536) / 10;
                                } else {
                                    L = L_bytes / 10;
                                }

                                boolean H_Enable = (data[6] == (byte) 0x1A);
                                int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                double H;
                                if (H_bytes > 32767) {
                                    H = (H_bytes - 65536) / 10;
                                } else {
                                    H = H_bytes / 10;
                                }
                                if (IntTempAlarmList == null) {
                                    IntTempAlarmList = new ArrayList<>();
                                }
                                AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                // The first and second replies both go to IntTempAlarmList.
                                IntTempAlarmList.add(alarmSetting);
                                Log.i(TAG, "TempAlarmList-1: " + alarmSetting.toString());
                                // Scheduled from inside the parse step; the return that follows it
                                // keeps the failure callback below from also firing.
                                ExecutCMD(
                                        new byte[]{},
                                        null,
                                        0,
                                        new CommandCallBack() {
                                            @Override
                                            public void onSuccess(byte[] data) {
                                                try {
                                                    if (data != null && data.length == 12) {
                                                        boolean L_Enable = (data[0] == (byte) 0x1A);
                                                        int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                                        long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                                        double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                        double L;
                                                        if (L_bytes > 32767) {
                                                            L = (L_bytes - 65536) / 10;
                                                        } else {
                                                            L = L_bytes / 10;
                                                        }

                                                        boolean H_Enable = (data[6] == (byte) 0x1A);
                                                        int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                                        long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                                        double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                        double H;
                                                        if (H_bytes > 32767) {
                                                            H = (H_bytes - 65536) / 10;
                                                        } else
                                                            H = H_bytes / 10;
                                                        if (IntTempAlarmList == null) {
                                                            IntTempAlarmList = new ArrayList<>();
                                                        }
                                                        AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                                        IntTempAlarmList.add(alarmSetting);
                                                        Log.i(TAG, "TempAlarmList-2: " + alarmSetting.toString());

                                                        ExecutCMD(
                                                                new byte[]{},
                                                                null,
                                                                0,
                                                                new CommandCallBack() {
                                                                    @Override
                                                                    public void onSuccess(byte[] data) {
                                                                        try {
                                                                            if (data != null && data.length == 12) {
                                                                                boolean L_Enable = (data[0] == (byte) 0x1A);
                                                                                int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                                                                long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                                                                double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                double L;
                                                                                if (L_bytes > 32767) {
                                                                                    L = (L_bytes - 65536) / 10;
                                                                                } else
                                                                                    L = L_bytes / 10;

                                                                                boolean H_Enable = (data[6] == (byte) 0x1A);
                                                                                int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                                                                long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                                                                double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                double H;
                                                                                if (H_bytes > 32767) {
                                                                                    H = (H_bytes - 65536) / 10;
                                                                                } else
                                                                                    H = H_bytes / 10;
                                                                                // The third and fourth replies fill RhAlarmList.
                                                                                if (RhAlarmList == null) {
                                                                                    RhAlarmList = new ArrayList<>();
                                                                                }
                                                                                AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                                                                RhAlarmList.add(alarmSetting);
                                                                                Log.i(TAG, "RhAlarmList-1: " + alarmSetting.toString());

                                                                                ExecutCMD(
                                                                                        new byte[]{},
                                                                                        null,
                                                                                        0,
                                                                                        new CommandCallBack() {
                                                                                            @Override
                                                                                            public void onSuccess(byte[] data) {
                                                                                                try {
                                                                                                    if (data != null && data.length == 12) {
                                                                                                        boolean L_Enable = (data[0] == (byte) 0x1A);
                                                                                                        int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                                                                                        long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                                                                                        double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                                        double L;
                                                                                                        if (L_bytes > 32767) {
                                                                                                            L = (L_bytes - 65536) / 10;
                                                                                                        } else
                                                                                                            L = L_bytes / 10;

                                                                                                        boolean H_Enable = (data[6] == (byte) 0x1A);
                                                                                                        int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                                                                                        long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                                                                                        double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                                        double H;
                                                                                                        if (H_bytes > 32767) {
                                                                                                            H = (H_bytes - 65536) / 10;
                                                                                                        } else
                                                                                                            H = H_bytes / 10;
                                                                                                        if (RhAlarmList == null) {
                                                                                                            RhAlarmList = new ArrayList<>();
                                                                                                        }
                                                                                                        AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                                                                                        RhAlarmList.add(alarmSetting);
                                                                                                        Log.i(TAG, "RhAlarmList-2: " + alarmSetting.toString());

                                                                                                        ExecutCMD(
                                                                                                                new byte[]{},
                                                                                                                null,
                                                                                                                0,
                                                                                                                new CommandCallBack() {
                                                                                                                    @Override
                                                                                                                    public void onSuccess(byte[] data) {
                                                                                                                        try {
                                                                                                                            if (data != null && data.length == 12) {
                                                                                                                                boolean L_Enable = (data[0] == (byte) 0x1A);
                                                                                                                                int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                                                                                                                long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                                                                                                                double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                                                                double L;
                                                                                                                                if (L_bytes > 32767) {
                                                                                                                                    L = (L_bytes - 65536) / 10;
                                                                                                                                } else
                                                                                                                                    L = L_bytes / 10;

                                                                                                                                boolean H_Enable = (data[6] == (byte) 0x1A);
                                                                                                                                int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                                                                                                                long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                                                                                                                double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                                                                double H;
                                                                                                                                if (H_bytes > 32767) {
                                                                                                                                    H = (H_bytes - 65536) / 10;
                                                                                                                                } else
                                                                                                                                    H = H_bytes / 10;
                                                                                                                                // The fifth and sixth replies fill ExtTempAlarmList.
                                                                                                                                if (ExtTempAlarmList == null) {
                                                                                                                                    ExtTempAlarmList = new ArrayList<>();
                                                                                                                                }
                                                                                                                                AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                                                                                                                ExtTempAlarmList.add(alarmSetting);
                                                                                                                                Log.i(TAG, "TempAlarmList1-1: " + alarmSetting.toString());
                                                                                                                                ExecutCMD(
                                                                                                                                        new byte[]{},
                                                                                                                                        null,
                                                                                                                                        0,
                                                                                                                                        new CommandCallBack() {
                                                                                                                                            @Override
                                                                                                                                            public void onSuccess(byte[] data) {
                                                                                                                                                try {
                                                                                                                                                    if (data != null && data.length == 12) {
                                                                                                                                                        boolean L_Enable = (data[0] == (byte) 0x1A);
                                                                                                                                                        int L_AlarmType = (data[1] == (byte) 0x1A) ? 1 : 0;
                                                                                                                                                        long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);

                                                                                                                                                        double L_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                                                                                                                                                        double L;
                                                                                                                                                        if (L_bytes > 32767) {
                                                                                                                                                            L = (L_bytes - 65536) / 10;
                                                                                                                                                        } else
                                                                                                                                                            L = L_bytes / 10;

                                                                                                                                                        boolean H_Enable = (data[6] == (byte) 0x1A);
                                                                                                                                                        int H_AlarmType = (data[7] == (byte) 0x1A) ? 1 : 0;
                                                                                                                                                        long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);

                                                                                                                                                        double H_bytes = (double) Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                                                                                                                                                        double H;
                                                                                                                                                        if (H_bytes > 32767) {
                                                                                                                                                            H = (H_bytes - 65536) / 10;
                                                                                                                                                        } else
                                                                                                                                                            H = H_bytes / 10;
                                                                                                                                                        if (ExtTempAlarmList == null) {
                                                                                                                                                            ExtTempAlarmList = new ArrayList<>();
                                                                                                                                                        }
                                                                                                                                                        AlarmSetting alarmSetting = new AlarmSetting(L_Enable, L, H_Enable, H, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                                                                                                                                        ExtTempAlarmList.add(alarmSetting);
                                                                                                                                                        Log.i(TAG, "TempAlarmList1-2: " + alarmSetting.toString());

                                                                                                                                                        // Reported only here, after the sixth frame has been
                                                                                                                                                        // parsed. The return below skips the failure
                                                                                                                                                        // callback.
                                                                                                                                                        if (_ConfigCallback != null) {
                                                                                                                                                            _ConfigCallback.onGetAlarm(
                                                                                                                                                                    true,
                                                                                                                                                                    IntTempAlarmList,
                                                                                                                                                                    RhAlarmList,
                                                                                                                                                                    ExtTempAlarmList
                                                                                                                                                            );
                                                                                                                                                        }
                                                                                                                                                        return;
                                                                                                                                                    }
                                                                                                                                                } catch (Exception ex) {
                                                                                                                                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                                                                                                                                }
                                                                                                                                                // Reached when the sixth reply is null, not 12
                                                                                                                                                // bytes, or throws while being parsed. Frames
                                                                                                                                                // collected earlier stay in the fields but are not
                                                                                                                                                // reported.
                                                                                                                                                if (_ConfigCallback != null) {
                                                                                                                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                                                                }
                                                                                                                                            }

                                                                                                                                            @Override
                                                                                                                                            public void onFailure(int errorCode) {
                                                                                                                                                if (_ConfigCallback != null) {
                                                                                                                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                );
                                                                                                                                return;
                                                                                                                            }
                                                                                                                        } catch (Exception ex) {
                                                                                                                            Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                                                                                                        }
                                                                                                                        if (_ConfigCallback != null) {
                                                                                                                            _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                                        }
                                                                                                                    }

                                                                                                                    @Override
                                                                                                                    public void onFailure(int errorCode) {
                                                                                                                        if (_ConfigCallback != null) {
                                                                                                                            _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                        );
                                                                                                        return;
                                                                                                    }
                                                                                                } catch (Exception ex) {
                                                                                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                                                                                }
                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(int errorCode) {
                                                                                                if (_ConfigCallback != null) {
                                                                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                );
                                                                                return;
                                                                            }
                                                                        } catch (Exception ex) {
                                                                            Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                                                        }
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int errorCode) {
                                                                        if (_ConfigCallback != null) {
                                                                            _ConfigCallback.onGetAlarm(false, null, null, null);
                                                                        }
                                                                    }
                                                                }
                                                        );
                                                        return;
                                                    }
                                                } catch (Exception ex) {
                                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                                }
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                }
                                            }

                                            @Override
                                            public void onFailure(int errorCode) {
                                                if (_ConfigCallback != null) {
                                                    _ConfigCallback.onGetAlarm(false, null, null, null);
                                                }
                                            }
                                        }
                                );
                                // Returning here skips the failure callback below. A reply that is
                                // null, not 12 bytes, or throws while being parsed reaches that
                                // callback instead.
                                return;
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                        }
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetAlarm(false, null, null, null);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetAlarm(false, null, null, null);
                        }
                    }
                }
        );
    }

    /**
     * Drops the connection priority to low power, the counterpart of GetDeviceInfo raising it to
     * high. It then runs two commands in order and, when isImmediatelyStart is true, a third.
     * onSetSaveChanged(true) follows the last command that runs, and any failure reports false and
     * stops the chain.
     */
    @Override
    public void SetSaveChanged(final Boolean isImmediatelyStart) {
        Log.i(TAG, "SetSaveChanged");
        // 设置请求连接优先级
        BleManager.getInstance().requestConnectionPriority(
                _BleDevice,
                BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER);
        ExecutCMD(
                new byte[]{},
                null,
                0L,
                new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        ExecutCMD(
                                new byte[]{},
                                null,
                                0L,
                                new CommandCallBack() {
                                    @Override
                                    public void onSuccess(byte[] data) {
                                        // Checked only after both earlier commands succeed, so the
                                        // third command is never sent after a failure.
                                        if (isImmediatelyStart) {
                                            ExecutCMD(
                                                    new byte[]{},
                                                    null,
                                                    0L,
                                                    new CommandCallBack() {
                                                        @Override
                                                        public void onSuccess(byte[] data) {
                                                            if (_ConfigCallback != null) {
                                                                _ConfigCallback.onSetSaveChanged(true);
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int errorCode) {
                                                            if (_ConfigCallback != null) {
                                                                _ConfigCallback.onSetSaveChanged(false);
                                                            }
                                                        }
                                                    }
                                            );
                                        } else {
                                            if (_ConfigCallback != null) {
                                                _ConfigCallback.onSetSaveChanged(true);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int errorCode) {
                                        if (_ConfigCallback != null) {
                                            _ConfigCallback.onSetSaveChanged(false);
                                        }
                                    }
                                }
                        );
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetSaveChanged(false);
                        }
                    }
                }
        );
    }

    @Override
    public void StartDfu() {

    }
}
