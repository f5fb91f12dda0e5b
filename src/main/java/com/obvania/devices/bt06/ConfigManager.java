/*
 * Configures one BLE data-logger device by writing short command frames to a GATT characteristic
 * and taking replies from a notify subscription. Initialize must run first to store the device and
 * the IConfigCallback, and Notify must subscribe so that replies can reach the pending command.
 * Most Get and Set methods build a payload and call ExecutCMD, which waits on a background thread
 * and hands the result to a CommandCallBack on the main thread. Only one Command is tracked at a
 * time, in CMD, so multi-step operations start each next command inside the previous command's
 * onSuccess. Values decoded from replies are cached in private fields and passed to the matching
 * IConfigCallback method.
 */
package com.obvania.devices.bt06;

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
import com.obvania.devices.bt06.Command.Command;
import com.obvania.devices.bt06.Command.CommandCallBack;
import com.obvania.devices.bt06.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ConfigManager extends ConfigManagerBase
{
    public final String TAG = "ConfigManager";

    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    /**
     * Bound to the main looper, so every CommandCallBack result from ExecutCMD runs on the UI
     * thread even though the wait for the reply happens on a background thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    /**
     * The one command currently awaiting a reply. ExecutCMD overwrites it on every call, and the
     * notify callback forwards frames to whatever it holds. A second command started before the
     * first completes would therefore take over the first one's replies, which is why follow-up
     * commands are always started from inside onSuccess.
     */
    private Command CMD = null;

    public String ID = null;
    /**
     * Cleared only by a successful Unlock; Unlock sets it back to true at the start of each
     * attempt.
     */
    public boolean IsLock = true;
    public String Password = "";

    /**
     * Device info cache filled by GetDeviceInfo. It is reset at the start of each query so that
     * values from an earlier query do not carry into a new one.
     */
    private String DeviceName = null;
    private String Mac = null;
    private String HardwareType = null;
    private String Version = null;
    /**
     * Kept as 0, 1 or 2. SetPassword encodes these as wire bytes 0x00, 0x0A and 0x1A, and
     * GetDeviceInfo decodes them back.
     */
    private int Locklevel = 2; //0=open 1=limited 2=密碼

    /**
     * Values reported by GetDateTime. They are reset to zero at the start of each query, so
     * Timezone is 0 when DeviceDateTime is computed from the reply.
     */
    private int Timezone = 0;
    private boolean Dst = false;
    private int DateTimeFormat = 0;
    private long DeviceDateTime = 0;

    /**
     * BroadcastInterval is held in the caller's units, 100 times the raw 16-bit value on the wire;
     * TransmitPower holds the decoded dBm level, not the wire index.
     */
    private long BroadcastInterval = 0;
    private int TransmitPower = 0;
    private int TransmitRate = 0;

    /**
     * Log settings passed to onGetLogSetting; GetLogSetting fills only Interval and
     * TemperatureUnit from the reply and reports the rest as currently held.
     */
    private long Interval = 0;
    private long DelayTime = 0;
    private boolean RepeatStart = false;
    private boolean FullCoverage = false;
    private int TemperatureUnit = 0;
    private int StartMode = 0;
    private long StartTime = 0;
    private boolean StopButton = false;

    /**
     * PDF settings reported by GetPDFSetting, reset before each query.
     */
    private String Language = "";
    private boolean IsShowData = true;
    private String Description = null;

    /**
     * Alarm records assembled by GetAlarm, one AlarmSetting per list; both lists are set to null
     * before the query and rebuilt from the replies.
     */
    private List<AlarmSetting> TempAlarmList = null;
    private List<AlarmSetting> RhAlarmList = null;

    /**
     * Must be called before the other methods: Unlock and the Get and Set methods return at once
     * while _BleDevice is null. Both arguments are required and rejected with
     * IllegalArgumentException when null.
     */
    @Override
    public void Initialize(Object BleDevice, IConfigCallback ConfigCallback)
    {
        // 當 BleDevice 為 null 時拋錯IllegalArgumentException
        if (BleDevice == null) { throw new IllegalArgumentException("BleDevice can not be Null!"); }

        // 當 ConfigCallback 為 null 時拋錯IllegalArgumentException
        if (ConfigCallback == null) { throw new IllegalArgumentException("DeviceConfigCallback can not be Null!"); }

        // The parameter is typed Object to match the base-class signature; anything other than a
        // BleDevice throws ClassCastException here.
        _BleDevice = (BleDevice) BleDevice;
        _ConfigCallback = ConfigCallback;
    }

    /**
     * 設定裝置的ID。
     */
    @Override
    public void SetDeviceID(String id)
    {

    }

    /**
     * 檢查連線狀態，true 表示連線中，false 表示已斷線。
     */
    public boolean IsCnnected()
    {
        // Without a device there is nothing to ask BleManager about, so an uninitialized manager
        // reads as disconnected.
        if (_BleDevice == null) { return false; }
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * 訂閱訊息，訂閱後可取得裝置發出的通知訊息。
     */
    @Override
    public void Notify()
    {
        // Subscribes to the RX characteristic and reports the outcome through onNotify(true or
        // false). Replies reach a pending command only through onCharacteristicChanged below, so
        // without this subscription ExecutCMD ends only on a write failure or after its
        // five-second wait.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "Notify");
        //訂閱
        BleManager.getInstance().notify(_BleDevice, CONFIG_SERVICE, RX, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                Log.i(TAG, "onNotifySuccess: ");

                // 通知訊息訂閱完成
                if (_ConfigCallback != null) { _ConfigCallback.onNotify(true); }
            }

            @Override
            public void onNotifyFailure(final BleException exception) {
                Log.i(TAG, "onNotifyFailure: " + exception.toString());

                // 通知訊息訂閱異常
                if (_ConfigCallback != null) { _ConfigCallback.onNotify(false); }
            }

            @Override
            public void onCharacteristicChanged(byte[] Value) {
                // Locks this anonymous callback object, not the ConfigManager, so it only
                // serializes notifications arriving on this one subscription.
                synchronized (this){

                    //Notify返回值
                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(Value));

                    // Only non-empty frames whose first byte is 0x26 are passed on, and only while
                    // a command exists; other frames are just logged. The frame goes to whatever
                    // CMD holds at this moment, which is the most recently started command.
                    if(Value != null && Value.length > 0 && Value[0] == 0x26 && CMD != null)
                        CMD.Revice(Value);
                }

            }
        });
    }

    /**
     * 執行命令設定
     *
     * @param Cmd 命令編號
     * @param Data 命令對應的設定值
     * @param ResponseIntervalMilliseconds 回應等待的時間(毫秒)
     * @param Callback 內含 onSuccess 與 onFailure
     */
    public void ExecutCMD(final byte[] Cmd, final byte[] Data, final long ResponseIntervalMilliseconds, final CommandCallBack Callback)
    {
        // Writes one command, waits on a background thread for its status to change, then delivers
        // the result on the main thread. A null Cmd does nothing and no callback fires. Callback
        // gets onSuccess(ResponseData) only if Status is OK when the result is delivered; any
        // other status, including Executing after the wait runs out, gets onFailure(Response).
        if (Cmd == null) { return; }

        // Replacing CMD here redirects all later notification frames to this command. A command
        // still waiting from an earlier call keeps running its own wait loop but no longer
        // receives frames.
        CMD = new Command(Cmd, Data);
        // The write callback and the waiting thread use this local copy, so they keep referring to
        // this command even after a later ExecutCMD replaces CMD.
        final Command command = CMD;
        byte[] cmdBs = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => "+ HexUtil.formatHexString(cmdBs));

        // Status has to be Executing before the write starts, because the wait loop below treats
        // any other status as finished.
        CMD.Status = CommandStatus.Executing;
        BleManager.getInstance().write(
                _BleDevice,
                CONFIG_SERVICE,
                TX,
                cmdBs,
                new BleWriteCallback() {

                    @Override
                    public void onWriteSuccess(final int current, final int total, final byte[] justWrite) {
                        Log.i(TAG, "ExecutCMD => onWriteSuccess");

                    }

                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Log.i(TAG, "ExecutCMD => onWriteFailure " + exception.toString());

                        // A failed write ends the wait loop early, and because Error is not OK the
                        // caller gets onFailure.
                        command.Status = CommandStatus.Error;
                    }
                });

        //Thread等待回傳是否成功
        final long start = new Date().getTime();
        // The wait runs on its own thread so that the caller, often the main thread inside a
        // previous command's callback, is not blocked.
        new Thread(new Runnable(){
            @Override
            public void run() {
                // Polls every 10 ms for at most 5 seconds from the moment before the thread
                // started, and stops as soon as Status leaves Executing. Exceptions from sleep are
                // swallowed, so an interrupt only shortens one pause.
                while ((new Date().getTime() - start) <= 5 * 1000) {
                    try {

                        if(command == null) { break; }
                        if (command.Status != CommandStatus.Executing) { break; }
                        Thread.sleep(10);

                    } catch (Exception e) {}
                }

                // The result is posted after a further delay: 200 ms when
                // ResponseIntervalMilliseconds is zero or negative, as in every call in this
                // class, which passes 0; otherwise the given value. A reply that arrives 40 ms
                // after the write is therefore delivered about 240 ms after it. Status is read
                // when the posted task runs, so a change during the delay still counts.
                _MainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //回傳結果
                        if(command == null) { return; }
                        if(Callback == null) { return; }

                        Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));

                        if (command.Status == CommandStatus.OK) { Callback.onSuccess(command.ResponseData); }
                        else { Callback.onFailure(command.Response); }
                    }
                }, ResponseIntervalMilliseconds <= 0 ? 200 : ResponseIntervalMilliseconds);
            }
        }).start();
    }

    /**
     * 解鎖命令
     *
     * @param Password 裝置的密碼，6碼數字。
     */
    @Override
    public void Unlock(final String Password)
    {
        // Unlocks in up to two steps. The first command carries no payload; if the first byte of
        // its reply is 0x00, the device needs no password. Otherwise the six-digit password goes
        // out in a second command. The first onUnlock argument is false only when the first
        // command fails, and the second is true only when IsLock has just been cleared.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "Unlock");
        // Assume locked until one of the success paths below proves otherwise.
        this.IsLock = true;

        final byte[] cmd = new byte[] {};
        final byte[] data = null;
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(ResponseData));
                if(ResponseData != null){

                    if(ResponseData[0] == 0x00){
                        IsLock = false;

                        if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, true); }
                    }
                    else{
                        // The password must be exactly six ASCII digits; anything else, including
                        // null or empty, reports onUnlock(true, false) without sending a second
                        // command.
                        if(StringUtil.IsNullOrEmpty(Password) == false && Pattern.matches("[0-9]{6}",Password) == true){
                            char[] ResponseDatas = Password.toCharArray();
                            // Each digit is sent as its character code, not its numeric value:
                            // "123456" becomes 0x31 0x32 0x33 0x34 0x35 0x36.
                            final byte[] passBs = new byte[]{(byte)ResponseDatas[0], (byte)ResponseDatas[1], (byte)ResponseDatas[2],
                                    (byte)ResponseDatas[3], (byte)ResponseDatas[4], (byte)ResponseDatas[5]};

                            // Started from inside the first command's onSuccess, so only one
                            // command is pending. Any reply that reaches onSuccess counts as
                            // accepted; its content is not checked.
                            ExecutCMD(cmd, passBs, 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] ResponseData) {
                                    Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(ResponseData));

                                    IsLock = false;

                                    if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, true); }
                                }

                                @Override
                                public void onFailure(int ErrorCode) {
                                    Log.i(TAG, "onFailure: " + ErrorCode);

                                    if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, false); }
                                }
                            });
                        }
                        else{
                            if (_ConfigCallback != null) { _ConfigCallback.onUnlock(true, false); }
                        }
                    }

                }
            }

            @Override
            public void onFailure(int ErrorCode) {
                Log.i(TAG, "onFailure: " + ErrorCode);

                // The device did not answer the first command, so both flags are false.
                if (_ConfigCallback != null) { _ConfigCallback.onUnlock(false, false); }
            }
        });
    }

    /**
     * 執行更新版韌體
     */
    @Override
    public void StartDfu()
    {
        // Sends one command with an empty payload and reports onStartDfu(true) when it ends with
        // OK status, false otherwise; the reply bytes are only logged.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "Start");
        final byte[] cmd = new byte[] {};
        final byte[] data = new byte[] {};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(ResponseData));
                if (_ConfigCallback != null) { _ConfigCallback.onStartDfu(true); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                Log.i(TAG, "onFailure: " + ErrorCode);
                if (_ConfigCallback != null) { _ConfigCallback.onStartDfu(false); }
            }
        });
    }

    /**
     * 儲存設定
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart)
    {
        // Sends two commands in sequence, the second only after the first succeeds.
        // onSetSaveChanged(true) fires only when both succeed, and a failure at either step
        // reports false at once.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetSaveChanged");
        final byte[] cmd = new byte[] {};
        final byte[] data = null;

        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                final byte[] cmd = new byte[] {};
                final byte[] data = null;
                ExecutCMD(cmd, data, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] ResponseData) {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetSaveChanged(true); }
                    }

                    @Override
                    public void onFailure(int ErrorCode) {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetSaveChanged(false); }
                    }
                });
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetSaveChanged(false); }
            }
        });
    }

    /**
     * 查詢裝置資訊命令
     * 回傳 IConfigCallback.onDeviceInfo()
     */
    @Override
    public void GetDeviceInfo()
    {
        // Runs two chained queries: the first reply gives the device name and the second the lock
        // level. Only the lock-level step sets the success flag, so a name that cannot be read is
        // reported as null while success is still true. Mac, HardwareType and Version are reported
        // as held, which after the reset below is null.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDeviceInfo");

        // Reset before the query so that nothing from a previous call is reported when this reply
        // is partial.
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;

        final byte[] cmd = new byte[] {};
        final byte[] data = null;
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                //取得ResponseData
                if(ResponseData != null){

                    try
                    {
                        int len = ResponseData.length;
                        // Trailing 0xFF bytes are filler, the same filler SetDeviceName writes
                        // after the name. A 15-byte reply of 8 name bytes plus seven 0xFF gives
                        // len 8, and an all-0xFF reply gives len 0.
                        while (len > 0 && ResponseData[len - 1] == (byte)0xFF) {
                            len--;
                        }

                        // CloneRange copies the first len bytes, and TrimEnd then runs on that
                        // copy.
                        byte[] devName = BytesUtil.TrimEnd(BytesUtil.CloneRange(ResponseData, 0, len));
                        if(devName != null){
                            // Decoded with the platform default charset; an exception on the way
                            // is caught below and leaves DeviceName null.
                            DeviceName = new String(devName);
                        }

                        Log.i(TAG, "GetDeviceInfo => DeviceName:" + DeviceName);
                    }
                    catch (Exception ex)
                    {
                        Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                    }
                }

                final byte[] cmd = new byte[] {};
                final byte[] data = null;
                // The lock-level query starts only after the name reply has been handled, even
                // when that reply was null, so that CMD holds one command at a time.
                ExecutCMD(cmd, data, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] ResponseData) {
                        //取得ResponseData
                        boolean isSuccess = false;
                        if(ResponseData != null) {

                            try {
                                if (ResponseData.length > 0) {
                                    // 0x00, 0x0A and 0x1A map to lock levels 0, 1 and 2, the
                                    // inverse of SetPassword. Any other byte leaves Locklevel at
                                    // the reset value 2 and isSuccess false.
                                    byte lockLevel = ResponseData[0];
                                    if (lockLevel == 0x00) {
                                        Locklevel = 0;
                                        isSuccess = true;
                                    } else if (lockLevel == 0x0A) {
                                        Locklevel = 1;
                                        isSuccess = true;
                                    } else if (lockLevel == 0x1A) {
                                        Locklevel = 2;
                                        isSuccess = true;
                                    }
                                    Log.i(TAG, "GetDeviceInfo: Locklevel => " + Locklevel);
                                }
                            }catch (Exception ex){
                                Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                            }
                        }

                        // isSuccess is false for a null or empty reply or an unknown lock byte,
                        // but the cached values are passed in every case.
                        if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(isSuccess, DeviceName, Mac, HardwareType, Version, Locklevel); }
                    }

                    @Override
                    public void onFailure(int ErrorCode) {
                        // A failure at either step reports null strings and lock level 2.
                        if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2); }
                    }
                });
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onDeviceInfo(false, null, null, null, null, 2); }
            }
        });
    }

    /**
     * 設定密碼命令
     * 回傳 IConfigCallback.onSetPassword()
     *
     * @param LockLevel: 0=開放無密碼 1=延伸操作需要密碼 2=所功能皆需密碼.
     * @param Password 裝置的密碼，6碼數字。
     */
    @Override
    public void SetPassword(int LockLevel, String Password)
    {
        // Builds a 7-byte payload: byte 0 holds the lock-level code and bytes 1 to 6 the password
        // characters.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPassword");


        byte[] data = new byte[7];
        // Level 1 becomes 0x0A and level 2 becomes 0x1A; 0 or any other value leaves byte 0 at
        // 0x00.
        if(LockLevel > 0){
            if(LockLevel == 1)
                data[0] = 0x0A;
            else if(LockLevel == 2)
                data[0] = 0x1A;
        }

        // Only a six-character password is copied, each char cast to a byte, so "654321" gives
        // 0x36 0x35 0x34 0x33 0x32 0x31. Otherwise bytes 1 to 6 stay 0x00. Unlike Unlock, this
        // method does not check that the characters are digits.
        if(Password != null && Password.length() == 6){
            char[] pass = Password.toCharArray();
            data[1] = (byte) pass[0];
            data[2] = (byte) pass[1];
            data[3] = (byte) pass[2];
            data[4] = (byte) pass[3];
            data[5] = (byte) pass[4];
            data[6] = (byte) pass[5];
        }

        final byte[] cmd = new byte[] {};
        // Any OK reply counts as success; the reply content is not inspected.
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetPassword(true); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetPassword(false); }
            }
        });
    }

    /**
     * 設定裝置名稱命令
     * 回傳 IConfigCallback.onSetDeviceName()
     *
     * @param deviceName 裝置的名稱(UTF8)，超過最大長度15，會自動加以截斷。
     */
    @Override
    public void SetDeviceName(String deviceName)
    {
        // The name is sent as a fixed 15-byte field.
        if (_BleDevice == null) { return; }

        byte[] data = new byte[15];
        byte[] utf8 = null;
        // A null name throws on trim and the exception is caught, leaving utf8 null, so the whole
        // field becomes 0xFF filler.
        try {
            deviceName = deviceName.trim();
            utf8 = deviceName.getBytes("UTF-8");
        } catch (Exception ex) {
        }

        // Copies up to 15 UTF-8 bytes and fills the rest with 0xFF. "Logger 1" gives 8 text bytes
        // followed by seven 0xFF, and a 20-byte name keeps only its first 15 bytes. GetDeviceInfo
        // strips the same 0xFF filler when it reads the name back.
        for (int i = 0; i < data.length; i++) {

            if(utf8 != null && i < utf8.length)
                data[i] = utf8[i];
            else
                data[i] = (byte)0xFF;
        }

        Log.i(TAG, "SetDeviceName : " + deviceName + " bytes:" + HexUtil.formatHexString(data));

        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(true); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDeviceName(false); }
            }
        });
    }

    /**
     * 設定裝置UTC日期時間命令
     * 回傳 IConfigCallback.onSetDateTime()
     *
     * @param timeZone: 時區(分鐘Data)
     * @param dst: 是否啟用日光節約時間
     * @param dateTimeFormat: 日期與時間格式
     * @param dateTime: 連線時的UTC毫秒值，內部使用以計算裝置時間。
     */
    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime)
    {
        // Builds an 8-byte date-time payload from dateTime shifted by the requested zone offset.
        if (_BleDevice == null) { return; }


        //日期與時間設定
        byte[] data = new byte[8];

        Date now = new Date();
        // Shifts the UTC milliseconds by (timeZone - GetSystemTimeZone()) minutes at 60000 ms per
        // minute. With timeZone 480 and a system value of 0, the time moves forward 8 hours.
        // Calendar.getInstance() then splits the shifted value using the phone's default zone.
        now.setTime(((long)timeZone * 60000) - DateUtil.GetSystemTimeZone() * 60000 + dateTime);

        Calendar c_now = Calendar.getInstance();
        c_now.setTime(now);
        // The year is sent as an offset from 1980 so that it fits in one byte. The month is
        // converted from Calendar's 0-11 to 1-12, and the other fields go as they are. Bytes 6 and
        // 7 stay 0x00.
        data[0] = (byte)(c_now.get(Calendar.YEAR) - 1980);
        data[1] = (byte)(c_now.get(Calendar.MONTH) + 1);
        data[2] = (byte)(c_now.get(Calendar.DAY_OF_MONTH));
        data[3] = (byte)(c_now.get(Calendar.HOUR_OF_DAY));
        data[4] = (byte)(c_now.get(Calendar.MINUTE));
        data[5] = (byte)(c_now.get(Calendar.SECOND));

        Log.i(TAG, "SetDateTime : " + timeZone + " " + dst + " " + dateTimeFormat + " " + dateTime + "bytes:" + HexUtil.formatHexString(data));

        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDateTime(true); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetDateTime(false); }
            }
        });
    }

    /**
     * 查詢裝置日期時間命令
     * 回傳 IConfigCallback.onGetDateTime()
     */
    @Override
    public void GetDateTime()
    {
        // Reads the device clock as six bytes and converts it back to milliseconds, reversing the
        // shift that SetDateTime applies.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetDateTime");

        // Reset first. Timezone, Dst and DateTimeFormat are not read from the reply, so the
        // callback reports them with these values.
        Timezone = 0;
        Dst = false;
        DateTimeFormat = 0;
        DeviceDateTime = 0;

        final byte[] cmd = new byte[] {};
        final byte[] data = null;
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                //取得ResponseData
                boolean isSuccess = false;
                if(ResponseData != null) {

                    try {
                        // At least six bytes are needed; a shorter or null reply reports failure
                        // with the reset values.
                        if (ResponseData.length >= 6) {

                            // Builds an unpadded "year/month/day hour:minute:second" string for
                            // DateUtil.fromString, restoring the year by adding 1980; hour 9,
                            // minute 5 and second 0 appear as "9:5:0".
                            String ds = (ResponseData[0] + 1980) + "/" + (int)ResponseData[1] + "/" + (int)ResponseData[2]
                                    + " " + (int)ResponseData[3] + ":" + (int)ResponseData[4] + ":" + (int)ResponseData[5];

                            // Reverses the zone shift of SetDateTime. Because Timezone was reset
                            // to 0 above, the parsed value moves only by GetSystemTimeZone()
                            // minutes.
                            DeviceDateTime = DateUtil.fromString(ds).getTime() - ((long)Timezone * 60000) + DateUtil.GetSystemTimeZone() * 60000;
                            Log.i(TAG, "Timezone:" + Timezone + "(min)" + "  " + "Dst:" + Dst + " " + "DateTimeFormat:" + DateTimeFormat + " " + "DeviceDateTime:" + DeviceDateTime + " " + DateUtil.ToString(DeviceDateTime));

                            isSuccess = true;
                        }
                    }catch (Exception ex){
                        Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    }
                }

                // A parse exception is logged and leaves isSuccess false, while Timezone and the
                // other fields are still passed.
                if (_ConfigCallback != null) { _ConfigCallback.onGetDateTime(isSuccess, Timezone, Dst, DateTimeFormat, DeviceDateTime); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onGetDateTime(false, 0, false, 0, 0); }
            }
        });
    }

    /**
     * 設定Beacon參數命令
     * 回傳 IConfigCallback.onSetBroadcastSetting()
     *
     * @param broadcastInterval 廣播訊號發送間隔
     * @param transmitPower 傳送功率 (-20 ~ +8(dBm)) ex. -20、-16、-12、-8、-4、0、+4、+6、+8
     * @param transmitRate 傳送速率
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate)
    {
        // Sends two chained commands: the first carries the power level and the interval, and the
        // second, sent only after the first succeeds, carries the transmit rate as one byte.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetBroadcastSetting");

        // Byte 0 holds the power index and bytes 1 and 2 the scaled interval.
        byte[] data = new byte[3];

        // dBm levels map to wire indexes 1 to 9 in order from -20 to +8; a value not in the list
        // leaves data[0] at 0x00. GetBroadcastSetting maps the indexes back.
        if (transmitPower == -20){
            data[0] = (byte)0x01;
        }
        else if (transmitPower == -16){
            data[0] = (byte)0x02;
        }
        else if (transmitPower == -12){
            data[0] = (byte)0x03;
        }
        else if (transmitPower == -8){
            data[0] = (byte)0x04;
        }
        else if (transmitPower == -4){
            data[0] = (byte)0x05;
        }
        else if (transmitPower == 0){
            data[0] = (byte)0x06;
        }
        else if (transmitPower == 4){
            data[0] = (byte)0x07;
        }
        else if (transmitPower == 6){
            data[0] = (byte)0x08;
        }
        else if (transmitPower == 8){
            data[0] = (byte)0x09;
        }

        // The interval is sent in units of 100, so 1000 becomes 10. The cast to int happens before
        // the division, which is therefore integer division, and 1050 also becomes 10.
        // GetDevice2Bytes supplies the two bytes and their order.
        byte[] bs = TypeConvertUtil.GetDevice2Bytes((int)broadcastInterval / 100);
        data[1] = bs[0];
        data[2] = bs[1];

        //開始設定
        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {

                //開始設定
                final byte[] data = new byte[]{(byte)transmitRate};
                // The rate payload is (byte)transmitRate, so only the low 8 bits of the int are
                // sent.
                ExecutCMD(cmd, data, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] ResponseData) {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(true); }
                    }

                    @Override
                    public void onFailure(int ErrorCode) {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(false); }
                    }
                });
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetBroadcastSetting(false); }
            }
        });
    }

    /**
     * 查詢Beacon參數命令
     * 回傳 IConfigCallback.onGetBroadcastSetting()
     */
    @Override
    public void GetBroadcastSetting()
    {
        // Reads the power level and interval, then the transmit rate in a second chained command,
        // and reports all three in one onGetBroadcastSetting call.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetBroadcastSetting");

        // A 3-byte all-zero payload goes out with the query, and the same array is reused for the
        // rate query.
        byte[] bs = new byte[3];

        final byte[] cmd = new byte[] {};
        final byte[] data = bs;
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                //取得ResponseData
                if(ResponseData != null){
                    // Needs at least three bytes: the power index, then the two interval bytes. A
                    // shorter or null reply falls through to the failure report with zeros.
                    if(ResponseData.length >= 3){
                        // An index outside 1 to 9 leaves the power at 0 dBm, the same value that
                        // index 6 gives.
                        TransmitPower = 0;
                        byte txPower = ResponseData[0];
                        if (txPower == 0x01){
                            TransmitPower = -20;
                        }
                        else if (txPower == 0x02){
                            TransmitPower = -16;
                        }
                        else if (txPower == 0x03){
                            TransmitPower = -12;
                        }
                        else if (txPower == 0x04){
                            TransmitPower = -8;
                        }
                        else if (txPower == 0x05){
                            TransmitPower = -4;
                        }
                        else if (txPower == 0x06){
                            TransmitPower = 0;
                        }
                        else if (txPower == 0x07){
                            TransmitPower = 4;
                        }
                        else if (txPower == 0x08){
                            TransmitPower = 6;
                        }
                        else if (txPower == 0x09){
                            TransmitPower = 8;
                        }

                        // Decodes the two bytes with GetDeivceUint16 and multiplies by 100 to
                        // reverse the scaling in SetBroadcastSetting, so a raw 10 gives 1000.
                        BroadcastInterval = TypeConvertUtil.GetDeivceUint16(new byte[]{ResponseData[1], ResponseData[2]});
                        BroadcastInterval = BroadcastInterval * 100; //回傳

                        //查詢傳送速率
                        ExecutCMD(cmd, data, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] ResponseData) {
                                // The rate is the first byte of the second reply, widened from a
                                // signed byte.
                                TransmitRate = ResponseData[0];

                                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(true, BroadcastInterval, TransmitPower, TransmitRate); }
                            }

                            @Override
                            public void onFailure(int ErrorCode) {
                                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0); }
                            }
                        });
                        // Returning here means the failure report below runs only when the first
                        // reply was unusable; the nested callback makes the final report.
                        return;
                    }
                }
                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0); }

            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onGetBroadcastSetting(false, 0, 0, 0); }
            }
        });

    }

    /**
     * 設定紀錄設定命令
     * 回傳 IConfigCallback.onSetLogSetting()
     *
     * @param interval 裝置資料紀錄間隔時間
     * @param delayTime 延遲紀錄時間
     * @param repeatStart 重覆紀錄功能
     * @param fullCoverage 覆蓋與封存狀態
     * @param temperatureUnit 溫度單位
     * @param stopButton 紀錄碼撥停用
     * @param startMode 記錄碼器啟動方式
     * @param startTime 預設的UTC時間
     * @param logCycle 記錄週期(本裝置未使用)
     * @param buzzerTime 蜂鳴器時間(本裝置未使用)
     */
    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime)
    {
        // Builds a 15-byte log-setting payload. Only the interval and the temperature unit are
        // written, and every other byte stays 0x00.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetLogSetting");

        byte[] data = new byte[15];

        // The interval is written as a little-endian 16-bit value by way of hex text. 600 gives
        // "258", which is padded to four characters and turned into the bytes 0x02 0x58, then
        // stored as data[0]=0x58 and data[1]=0x02. GetLogSetting reverses this.
        byte[] ss = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)interval), 4));
        data[0] = ss[1]; //低位放前
        data[1] = ss[0]; //高位放後

        // Only the low 8 bits of temperatureUnit survive the cast. It sits at offset 6, where
        // GetLogSetting reads it.
        data[6] = (byte)temperatureUnit;

        //開始設定
        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetLogSetting(true); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onSetLogSetting(false); }
            }
        });
    }

    /**
     * 查詢紀錄設定命令
     * 回傳 IConfigCallback.onGetLogSetting()
     */
    @Override
    public void GetLogSetting()
    {
        // Queries the log settings with no payload and decodes the interval from bytes 0 and 1 and
        // the unit from byte 6.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetLogSetting");

        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                try {
                    // Rebuilds the interval from the little-endian pair: bytes 0x58, 0x02 become
                    // hex 0258, which parses to 600. A null or too-short reply throws, and the
                    // catch below reports failure with StartMode -1.
                    Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[1], ResponseData[0]}), 16);
                    TemperatureUnit = ResponseData[6];

                    // DelayTime, RepeatStart, FullCoverage, StopButton, StartMode and StartTime
                    // are reported from the fields as they stand, and the last two arguments are
                    // passed as 0.
                    if (_ConfigCallback != null) { _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage, TemperatureUnit, StopButton, StartMode, StartTime, 0, 0); }
                }catch (Exception ex){
                    Log.e(TAG, "onSuccess => Exception:" + ex.toString());

                    if (_ConfigCallback != null) { _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0, 0, 0); }
                }
            }

            @Override
            public void onFailure(int ErrorCode) {

                if (_ConfigCallback != null) { _ConfigCallback.onGetLogSetting(false, 0, 0, false, false, 0, false, -1, 0, 0, 0); }
            }
        });
    }

    /**
     * 設定PDF設定命令
     * 回傳 IConfigCallback.onSetPDFSetting()
     *
     * @param language 使用語系
     * @param showData 要產生結果資料顯示
     * @param description 要在PDF上顯示的內容
     */
    @Override
    public void SetPDFSetting(String language, boolean showData, String description)
    {
        // Sends the description as 15-byte packets, one command per packet, each started only
        // after the previous one succeeds.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetPDFSetting");

        byte[] utf8 = null;

        try {
            // A null description throws here and is caught, so utf8 stays null.
            utf8 = description.getBytes("UTF-8");
        } catch (Exception ex) {
        }

        // With utf8 null, success is reported without sending anything.
        if(utf8 == null){
            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
            return;
        }

        List<byte[]> byteList = new ArrayList<byte[]>();

        // Splits utf8 into consecutive 15-byte chunks; CloneRange is given the start offset and
        // the number of bytes to copy.
        int start = 0;
        while(start < utf8.length)
        {
            int lastPos = start + 15;
            if(lastPos > utf8.length)
            {
                // A short final chunk is padded with zero bytes to 15. 20 bytes of text give one
                // full chunk and then a second chunk of 5 text bytes plus 10 zeros.
                byte[] repair = new byte[15 - (utf8.length - start)];
                byte[] command = BytesUtil.Merge(new byte[][]{BytesUtil.CloneRange(utf8 ,start, utf8.length - start), repair});
                byteList.add(command);
                break;
            }
            else if(lastPos == utf8.length)
            {
                // When the text ends exactly on a chunk boundary, the last chunk needs no padding
                // and the loop stops.
                byte[] command = BytesUtil.CloneRange(utf8 ,start, utf8.length - start);
                byteList.add(command);
                break;
            }
            else
            {
                byte[] command = BytesUtil.CloneRange(utf8 ,start, 15);
                byteList.add(command);
                start = start + 15;
            }
        }

        //確保8個封包
        int needPackets = 8 - byteList.size();
        // Tops the list up to eight packets with all-zero 15-byte blocks, so the 20-byte example
        // sends 2 text packets and 6 zero packets. Text longer than 120 bytes yields more than
        // eight chunks, and the chain below sends only the first eight.
        if(needPackets > 0)
        {
            for(int i = 0 ; i < needPackets ; i++)
            {
                byte[] packet = new byte[15];
                byteList.add(packet);
            }
        }

        if(byteList.size() > 0)
        {
            //開始寫入數據
            Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
            final byte[] cmd = new byte[] {};
            // Packets go out strictly in order, nested one level per packet so that CMD holds one
            // command at a time. Each level sends the next packet on success, a failure at any
            // level reports false at once, and success is reported after packet 7 or after the
            // last packet in the list.
            ExecutCMD(cmd, byteList.get(0), 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] ResponseData) {

                    if(byteList.size() > 1){
                        Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(byteList.get(1)));
                        ExecutCMD(cmd, byteList.get(1), 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] ResponseData) {

                                if(byteList.size() > 2) {
                                    Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(byteList.get(2)));
                                    ExecutCMD(cmd, byteList.get(2), 0, new CommandCallBack() {
                                        @Override
                                        public void onSuccess(byte[] ResponseData) {

                                            if(byteList.size() > 3) {
                                                Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(byteList.get(3)));
                                                ExecutCMD(cmd, byteList.get(3), 0, new CommandCallBack() {
                                                    @Override
                                                    public void onSuccess(byte[] ResponseData) {

                                                        if(byteList.size() > 4) {
                                                            Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(byteList.get(4)));
                                                            ExecutCMD(cmd, byteList.get(4), 0, new CommandCallBack() {
                                                                @Override
                                                                public void onSuccess(byte[] ResponseData) {

                                                                    if(byteList.size() > 5) {
                                                                        Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(byteList.get(5)));
                                                                        ExecutCMD(cmd, byteList.get(5), 0, new CommandCallBack() {
                                                                            @Override
                                                                            public void onSuccess(byte[] ResponseData) {

                                                                                if(byteList.size() > 6) {
                                                                                    Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(byteList.get(6)));
                                                                                    ExecutCMD(cmd, byteList.get(6), 0, new CommandCallBack() {
                                                                                        @Override
                                                                                        public void onSuccess(byte[] ResponseData) {

                                                                                            if(byteList.size() > 7) {
                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                ExecutCMD(cmd, byteList.get(7), 0, new CommandCallBack() {
                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] ResponseData) {
                                                                                                        // All eight packets were acknowledged.
                                                                                                        if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }

                                                                                                    }

                                                                                                    @Override
                                                                                                    public void onFailure(int ErrorCode) {
                                                                                                        if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                                                                    }
                                                                                                });
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onFailure(int ErrorCode) {
                                                                                            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                                                        }
                                                                                    });
                                                                                }
                                                                                else
                                                                                {
                                                                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                                                                }
                                                                            }

                                                                            @Override
                                                                            public void onFailure(int ErrorCode) {
                                                                                if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                                            }
                                                                        });
                                                                    }
                                                                    else
                                                                    {
                                                                        if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onFailure(int ErrorCode) {
                                                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                                }
                                                            });
                                                        }
                                                        else
                                                        {
                                                            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(int ErrorCode) {
                                                        if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                                    }
                                                });
                                            }
                                            else
                                            {
                                                if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                            }
                                        }

                                        @Override
                                        public void onFailure(int ErrorCode) {
                                            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                                        }
                                    });
                                }
                                else
                                {
                                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                                }
                            }

                            @Override
                            public void onFailure(int ErrorCode) {
                                if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                            }
                        });
                    }
                    else
                    {
                        if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
                    }
                }

                @Override
                public void onFailure(int ErrorCode) {
                    if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(false); }
                }
            });
        }
        else
        {
            if (_ConfigCallback != null) { _ConfigCallback.onSetPDFSetting(true); }
        }
    }

    /**
     * 查詢PDF設定命令
     * 回傳 IConfigCallback.onGetPDFSetting()
     */
    @Override
    public void GetPDFSetting()
    {
        // Reads the description in one reply and reports it with Language and IsShowData as reset
        // here. Decoding errors are swallowed, and the callback then still reports true, with
        // Description left null.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetPDFSetting");

        Language = "";
        IsShowData = true;
        Description = null;

        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {

                //取得ResponseData
                if(ResponseData != null){

                    try{
                        if(Language.equals("")){
                            Description = new String(ResponseData, "").trim();
                        }
                        else{
                            Description = new String(ResponseData, "UTF-8").trim();
                        }
                    }catch (Exception ex){
                    }
                }

                Log.i(TAG, "Description:" + Description);

                if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description); }
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) { _ConfigCallback.onGetPDFSetting(false, null, false, null); }
            }
        });
    }

    /**
     * 設定告警命令
     * 回傳 IConfigCallback.onSetAlarm()
     *
     * @param tempAlarmList 溫度告警設定集合
     * @param rhAlarmList 濕度告警設定集合
     * @param tempAlarmList1 外部溫度告警設定集合
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1)
    {
        // Writes one temperature record and then, after it succeeds, one humidity record, each 12
        // bytes built by GetAlarmWriteBytes. Only the first element of each list is used, and
        // tempAlarmList1 is not read.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "SetAlarm");

        // A null list is replaced by a list holding one default AlarmSetting, so there is an
        // element to encode.
        if(tempAlarmList == null){
            tempAlarmList = new ArrayList<>();
            AlarmSetting temp = new AlarmSetting();
            tempAlarmList.add(temp);
        }

        if(rhAlarmList == null){
            rhAlarmList = new ArrayList<>();
            // The humidity default has both alarms off, a lower limit of 0 and an upper limit of
            // 100. Because both are off, GetAlarmWriteBytes encodes it as twelve zero bytes.
            AlarmSetting rh = new AlarmSetting(false, 0, false, 100, 0, 0, 0, 0);
            rhAlarmList.add(rh);
        }

        //有溫度與濕度告警設定
        final byte[] tempA1 = GetAlarmWriteBytes(tempAlarmList.get(0));
        final byte[] rhA1 = GetAlarmWriteBytes(rhAlarmList.get(0));

        Log.i(TAG, "SetTempAlarm A1 => "+ HexUtil.formatHexString(tempA1));
        //下A1
        final byte[] cmd = new byte[] {};
        ExecutCMD(cmd, tempA1, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {

                Log.i(TAG, "SetRhAlarm A1 => "+ HexUtil.formatHexString(rhA1));

                //下濕度A1
                final byte[] cmd = new byte[] {};
                // Humidity is sent only after the temperature record is acknowledged, so that CMD
                // holds one command at a time.
                ExecutCMD(cmd, rhA1, 0, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] ResponseData) {
                        if (_ConfigCallback != null) {_ConfigCallback.onSetAlarm(true); }
                    }

                    @Override
                    public void onFailure(int ErrorCode) {
                        if (_ConfigCallback != null) {_ConfigCallback.onSetAlarm(false); }
                    }
                });
            }

            @Override
            public void onFailure(int ErrorCode) {
                if (_ConfigCallback != null) {_ConfigCallback.onSetAlarm(false); }
            }
        });
    }

    /**
     * 查詢告警命令
     * 回傳 IConfigCallback.onGetAlarm()
     */
    @Override
    public void GetAlarm()
    {
        // Reads the temperature record and then the humidity record, each exactly 12 bytes, and
        // decodes each into one AlarmSetting. onGetAlarm gets true only when both replies decode,
        // and its third list argument is null in every call here.
        if (_BleDevice == null) { return; }
        Log.i(TAG, "GetAlarm");

//        A1
//        Temp 25.0  Humidity 49.6
//        0100 4e01：warningA_Enable  AlarmType  DelayTime   5e01  AlarmLowerTemp
//        0100 4e05：warningB_Enable  AlarmType  DelayTime   f107 AlarmUpperTemp
//        A2
//        Temp 25.0  Humidity 49.6
//        0100 1202：AlarmRh_Lower_Enable  AlarmType  DelayTime  0501  AlarmLowerRhData
//        0100 1205：AlarmRh_Uppper_Enable  AlarmType DelayTime  8f02：设定湿度上限比下限阈值高,写入时上下限都会对调成默认0-100；设定下限高于上限则沿用之前的上限值。
//        A3
//        Temp 25.0  Humidity 49.6

        //溫度告警
        TempAlarmList = null;
        //濕度告警
        RhAlarmList = null;

        //下A1
        final byte[] cmd = new byte[] {};
        final byte[] data = null;
        // The first query, answered with the temperature record.
        ExecutCMD(cmd, data, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] ResponseData) {
                try{
                    // Record layout: byte 0 is the low-alarm enable (0x1A means on), byte 1 the
                    // alarm type (0x1A gives 1), bytes 2-3 the low delay and bytes 4-5 the low
                    // limit, then bytes 6-11 repeat these fields for the high alarm. Multi-byte
                    // values are little-endian. A reply of any other length reports failure.
                    if(ResponseData != null && ResponseData.length == 12){
                        //溫度告警

                        boolean L_Enable = ResponseData[0] == 0x1A ? true : false;
                        int L_AlarmType = ResponseData[1] == 0x1A ? 1 : 0;
                        // Swapping the two bytes before hex formatting turns the little-endian
                        // pair into a normal number: bytes 0x2C, 0x01 give 0x012C, which is 300.
                        long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[3],ResponseData[2]}), 16);
                        long temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[5],ResponseData[4]}), 16);

                        //index = 5 溫度下限  se -20 ~ 70℃  ffff
                        double txt = (double)temp;
                        // Limits are signed 16-bit values in tenths. Raw 0x015E is 350 and becomes
                        // 35.0, while raw 0xFF38 is 65336, above 0x7FFF, so 65336 - 65536 = -200
                        // gives -20.0.
                        if(txt > 0x7FFF){ //小於零度之負數
                            txt = txt - 0x10000;
                        }
                        double l = txt; //度
                        l = l / 10;

                        boolean H_Enable = ResponseData[6] == 0x1A ? true : false;
                        int H_AlarmType = ResponseData[7] == 0x1A ? 1 : 0;
                        long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[9],ResponseData[8]}), 16);

                        //index = 5 溫度上限  se -20 ~ 70℃ ffff
                        temp = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[11],ResponseData[10]}), 16);
                        txt = (double)temp;
                        if(txt > 0x7FFF){ //小於零度之負數
                            txt = txt - 0x10000;
                        }
                        double h = txt; //度
                        h = h / 10;

                        // Created on demand, since it was set to null before the query.
                        if(TempAlarmList == null){
                            TempAlarmList = new ArrayList<>();
                        }
                        final AlarmSetting temp_Setting = new AlarmSetting(L_Enable, l, H_Enable, h, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                        TempAlarmList.add(temp_Setting);
                        Log.i(TAG, "TempAlarmList A1: " + temp_Setting.toString());


                        //下A1
                        final byte[] cmd = new byte[] {};
                        final byte[] data = null;
                        // The humidity query is nested so that it starts only after the
                        // temperature reply is decoded. It uses the same 12-byte layout and the
                        // same signed-tenths decoding, so a raw 0x01F0 gives 49.6.
                        ExecutCMD(cmd, data, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] ResponseData) {
                                try {
                                    if (ResponseData != null && ResponseData.length == 12) {
                                        //濕度告警

                                        boolean L_Enable = ResponseData[0] == 0x1A ? true : false;
                                        int L_AlarmType = ResponseData[1] == 0x1A ? 1 : 0;
                                        long L_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[3],ResponseData[2]}), 16);
                                        long rh = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[5],ResponseData[4]}), 16);

                                        //濕度下限
                                        double txt = (double)rh;
                                        if(txt > 0x7FFF){ //負數
                                            txt = txt - 0x10000;
                                        }
                                        double l = txt;
                                        l = l / 10;

                                        boolean H_Enable = ResponseData[6] == 0x1A ? true : false;
                                        int H_AlarmType = ResponseData[7] == 0x1A ? 1 : 0;
                                        long H_DelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[9],ResponseData[8]}), 16);

                                        //濕度上限
                                        rh = Integer.parseInt(HexUtil.formatHexString(new byte[]{ResponseData[11],ResponseData[10]}), 16);
                                        txt = (double)rh;
                                        if(txt > 0x7FFF){ //負數
                                            txt = txt - 0x10000;
                                        }
                                        double h = txt;
                                        h = h / 10;

                                        if(RhAlarmList == null){
                                            RhAlarmList = new ArrayList<>();
                                        }
                                        final AlarmSetting rh_Setting = new AlarmSetting(L_Enable, l, H_Enable, h, L_AlarmType, L_DelayTime, H_AlarmType, H_DelayTime);
                                        RhAlarmList.add(rh_Setting);
                                        Log.i(TAG, "RhAlarmList A1: " + rh_Setting.toString());

                                        // Both lists now hold one record each; returning skips the
                                        // failure report below.
                                        if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(true, TempAlarmList, RhAlarmList, null); }
                                        return;
                                    }

                                } catch (Exception ex) {
                                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                                }

                                if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, null, null, null); }
                            }

                            @Override
                            public void onFailure(int ErrorCode) {

                                if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, null, null, null); }
                            }
                        });
                        // The nested callback makes the final report, so the failure call below
                        // must not also run.
                        return;
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                }

                // Reached on a null or wrong-length first reply, or after a decoding exception.
                if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, null, null, null); }
            }

            @Override
            public void onFailure(int ErrorCode) {

                if (_ConfigCallback != null) { _ConfigCallback.onGetAlarm(false, null, null, null); }
            }
        });
    }

    /**
     * Encodes one AlarmSetting into the 12-byte layout that GetAlarm decodes. A disabled side
     * leaves its six bytes at 0x00, so a setting with both alarms off becomes twelve zero bytes.
     * After an exception the partly filled array is still returned, and a null setting yields an
     * all-zero array.
     */
    private byte[] GetAlarmWriteBytes(AlarmSetting a) {

        byte[] data = null;
        try {
            data = new byte[12];
            byte[] bs;

            //開啟下限告警
            if (a.getL_Enable()) {
                //此下限報警是否開啟 0x1A 表示開啟
                data[0] = 0x1A;

                //此下限報警是否立即響應
                data[1] = (byte) (a.getL_AlarmType() == 1 ? 0x1A : 0x00); //是否及時回應

                //此下限報警延遲
                bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) a.getL_DelayTime()), 4));
                // The delay goes through four hex digits and is stored low byte first: 300 gives
                // "12c", which is padded to four characters and becomes 0x01 0x2C, stored as 0x2C
                // then 0x01.
                data[2] = bs[1]; //低位放前
                data[3] = bs[0]; //高位放後

                //下限值，單位0.1
                double txt = a.getL() * 10;
                // The limit is scaled to tenths and truncated toward zero by the int cast, and
                // masking with 0xFFFF gives its 16-bit two's-complement form. -20.0 gives -200,
                // then 0xFF38, stored as 0x38 then 0xFF; 35.0 gives 350, stored as 0x5E then 0x01.
                bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) txt & 0xFFFF), 4));
                data[4] = bs[1]; //低位放前
                data[5] = bs[0]; //高位放後
            }


            //開啟上限告警
            if (a.getH_Enable()) {
                //此上限報警是否開啟 0x1A 表示開啟
                data[6] = 0x1A;

                //此上限報警是否立即響應
                data[7] = (byte) (a.getH_AlarmType() == 1 ? 0x1A : 0x00); //是否及時回應

                //此上限報警延遲
                bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) a.getH_DelayTime()), 4));
                // Same delay encoding as the low side, at offsets 8 and 9.
                data[8] = bs[1]; //低位放前
                data[9] = bs[0]; //高位放後

                //上限值，單位0.1
                double txt = a.getH() * 10;
                // Same tenths encoding as the low limit, at offsets 10 and 11: 49.6 becomes 496,
                // stored as 0xF0 then 0x01.
                bs = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) txt & 0xFFFF), 4));
                data[10] = bs[1]; //低位放前
                data[11] = bs[0]; //高位放後
            }


        } catch (Exception ex) {
            Log.e(TAG, "GetAlarmWriteBytes:" + ex.getMessage());
        }

        return data;
    }
}
