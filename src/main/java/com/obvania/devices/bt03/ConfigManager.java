/*
 * Drives a Bluetooth LE data-logging device through its configuration channel, turning each get or
 * set request into one or more command frames and reporting the outcome through an
 * IConfigCallback. Initialize must run first to bind the device and callback, and Notify must
 * subscribe to the reply characteristic so that replies reach the pending command. Every operation
 * goes through ExecutCMD, which writes a frame, waits up to five seconds on a background thread
 * for the command to leave the Executing state, then calls back on the main thread. Operations
 * that need several frames chain each next ExecutCMD inside the previous success callback. Values
 * read back are cached in private fields and passed to the matching IConfigCallback method.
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
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.bt03.Command.Command;
import com.obvania.devices.bt03.Command.CommandCallBack;
import com.obvania.devices.bt03.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TypeConvertUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Shares one CMD slot between the notify listener and ExecutCMD, so only the most recently issued
 * command receives incoming reply frames; callers should start a new command only from the
 * callback of the previous one.
 */
public class ConfigManager extends ConfigManagerBase {

    /**
     * Log tag used by every log line in this class.
     */
    public final String TAG = "ConfigManager";
    /**
     * Service identifier used both for the notify subscription in Notify and for every write in
     * ExecutCMD; TX names the characteristic written to and RX the one subscribed to.
     */
    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";

    /**
     * Bound to the main looper so that every CommandCallBack posted by ExecutCMD runs on the UI
     * thread, whichever thread finished waiting on the command.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * The command currently awaiting a reply; each ExecutCMD call replaces it, and the notify
     * listener forwards reply frames only to this instance.
     */
    private Command CMD=null;

    public String ID = null;//设备ID
    /**
     * Set back to true at the start of every Unlock call and cleared only when one of its commands
     * succeeds.
     */
    public boolean IsLock= true;//设备是否上锁
    public String Password = "";//上锁密码

    private String DeviceName= null;
    private String Mac=null;
    private String HardwareType=null;
    private String Version=null;
    /**
     * Reset to 2 at the start of GetDeviceInfo, so a reply byte that matches none of the known
     * codes leaves it at 2.
     */
    private int Locklevel=2;//0:无密码;
                            //1:权限Lv1;
                            //2:权限Lv2

    private int Timezone = 0;
    /**
     * Together with Timezone just above, these fields hold the last values parsed by the Get
     * methods; they start at zero, false or empty and are passed unchanged to the callbacks for
     * any setting that a reply does not carry.
     */
    private boolean Dst= false;
    private int DateTimeFormat= 0;
    private long DeviceDateTime= 0;
    private long BroadcastInterval=0;
    private int TransmitPower=0;
    private int TransmitRate=0;
    private long Interval=0;
    private long DelayTime=0;
    private boolean RepeatStart=false;
    private boolean FullCoverage=false;//是否覆盖
    private int TemperatureUnit=0;
    private int StartMode=0;
    private long StartTime=0;
    private boolean StopButton=false;
    private String Language="";
    private boolean IsShowData = true;
    private String Description = null;
    private List<AlarmSetting> TempAlarmList =null;

    public ConfigManager(){
    }

    /**
     * 初始化配置命令处理器
     * @param obj
     * @param callback
     */
    @Override
    public void Initialize(Object obj, IConfigCallback callback){
        // Both arguments are required and a non-BleDevice object fails at the cast; until this
        // succeeds _BleDevice stays null and every other method returns at once without calling
        // the callback.
        if(obj==null){
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }
        if(callback==null){
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        _BleDevice=(BleDevice)obj;
        _ConfigCallback=callback;
    }

    /**
     * Returns false before Initialize has supplied a device; otherwise the connection state comes
     * from BleManager.
     */
    public boolean IsCnnected(){
        if(_BleDevice==null) return false;
        return BleManager.getInstance().isConnected(_BleDevice);
    }

    /**
     * 开始监听配置命令返回值
     */
    @Override
    public void Notify() {
        // Must be called after connecting and before sending commands, because the listener
        // registered here is the only path by which reply frames reach the pending Command.
        if (_BleDevice==null) return;

        Log.i(TAG, "Notify");

        BleManager.getInstance().notify(
                _BleDevice,
                CONFIG_SERVICE,
                RX,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        Log.i(TAG, "onNotifySuccess: ");
                        if(_ConfigCallback!=null)
                        {
                            _ConfigCallback.onNotify(true);
                        }
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        Log.i(TAG, "onNotifyFailure: " + exception.toString());
                        if(_ConfigCallback!=null)
                        {
                            _ConfigCallback.onNotify(false);
                        }
                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        // Locks the anonymous callback object, so notifications delivered on
                        // different threads hand their frames to CMD one at a time.
                        synchronized (this){
                            Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));
                            // Empty or null notifications are dropped, and frames whose first byte
                            // is not 0x26 are ignored, so the command only sees frames starting
                            // with that byte.
                            if(data==null||data.length<=0)return;
                            if(data[0]!=0x26) return;
                            // Reads CMD at the moment the frame arrives, so a frame that arrives
                            // after a newer ExecutCMD call goes to the newer command.
                            if(CMD!=null)CMD.Revice(data);
                        }
                    }
                });

    }

    /**
     * 执行配置命令
     * @param sourceAddress
     * @param desData
     * @param delay
     * @param callBack
     */
    public void ExecutCMD(byte[] sourceAddress,byte[] desData,long delay,CommandCallBack callBack){

        // A null source address returns without writing anything and without calling the callback,
        // so the caller receives no result at all.
        if (sourceAddress==null) return;

        // The new command is stored in the shared CMD slot before the write starts, so a reply
        // that comes back quickly already finds it waiting.
        CMD = new Command(sourceAddress,desData);
        // A final local copy is kept because CMD may be replaced by a later call; the
        // write-failure handler and the waiting thread must keep referring to this command.
        final Command command = CMD;
        byte[] cmdBytes = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => " + HexUtil.formatHexString(cmdBytes));

        // Marked Executing before the write so the waiting thread below polls from the start; a
        // write failure switches it to Error, which ends the wait early.
        CMD.Status= CommandStatus.Executing;
        //开始发送配置命令
        BleManager.getInstance().write(
                this._BleDevice,
                CONFIG_SERVICE,
                TX,
                cmdBytes,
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
        //配置命令发送完成


        final long start = new Date().getTime();
            // Polls on a separate thread every 10 ms rather than blocking the caller; the loop
            // ends when the status leaves Executing or after 5000 ms, whichever comes first, and
            // exceptions inside the loop are swallowed so it keeps polling.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            // Timeout check: with start at time T, the loop stops at the first
                            // poll later than T + 5000 ms even if the status is still Executing,
                            // and that status then leads to onFailure below.
                            if (new Date().getTime() - start > 5000) {
                                break;
                            } else if (command!=null&&command.Status==CommandStatus.Executing) {
                                Thread.sleep(10);
                            } else {
                                break;
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // The result is posted to the main thread after the caller's delay, or
                    // DefaultDelay from the base class when delay is zero or negative; for example
                    // SetSaveChanged passes 500 so its next step starts half a second after the
                    // reply.
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //执行回调函数
                            if(command!=null&&callBack!=null) {
                                Log.i(TAG, "ExecutCMD => Status:" + command.Status.toString() + " Response:" + command.Response + "  ResponseData:" + HexUtil.formatHexString(command.ResponseData));
                                // Only status OK counts as success and hands over ResponseData;
                                // Error, a timeout still at Executing, or any other status goes to
                                // onFailure with the command's Response code.
                                if(command.Status==CommandStatus.OK) {
                                    callBack.onSuccess(command.ResponseData);
                                }
                                else{
                                    callBack.onFailure(command.Response);
                                }
                            }
                        }
                    },delay<=0?DefaultDelay:delay);
                }
            }).start();
    }

    /**
     * 解锁，连接上设备第一条命令，先发送空命令判断是否能解锁
     * @param password
     */
    @Override
    public void Unlock(final String password) {
        // Unlock first sends a command with no data; if the device answers with byte 0 equal to 0
        // it is already open, otherwise a six-digit password is sent in a second command.
        if (_BleDevice==null) return;

        Log.i(TAG, "Unlock" );

        // Assumes locked until a command in this method proves otherwise.
        IsLock=true;
        // onUnlock receives two flags: the first is false only when this first command fails, the
        // second is true only when unlocking succeeded.
        ExecutCMD(new byte[]{},null,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: "+ HexUtil.formatHexString(data));
                // A null reply reports nothing at all; a non-null reply is checked on its first
                // byte, where 0 means the device needs no password.
                if(data!=null)
                {
                    //data[0]==0表示返回成功
                    if(data[0]==0)
                    {
                        //解锁成功
                        IsLock=false;
                        if(_ConfigCallback!=null)
                        {
                            _ConfigCallback.onUnlock(true,true);
                        }
                    }
                    else{//返回失败
                        // The password must be exactly six ASCII digits; anything else, including
                        // null or empty, reports (true, false) without sending a second command.
                        if(StringUtil.IsNullOrEmpty(password)||!Pattern.matches("[0-9]{6}",password))
                        {
                            //没有输入密码或者密码格式不对
                            if(_ConfigCallback!=null)
                            {
                                _ConfigCallback.onUnlock(true,false);
                            }
                            return;
                        }
                        char[] chars=password.toCharArray();
                        // Each digit character is cast to its byte code, so "123456" becomes the
                        // six bytes 0x31 to 0x36.
                        byte[] desAddress=new byte[]{(byte)chars[0],(byte)chars[1],(byte)chars[2],(byte)chars[3],(byte)chars[4],(byte)chars[5]};
                        // Any OK status on this second command counts as unlocked, whatever the
                        // reply bytes contain.
                        ExecutCMD(new byte[]{}, desAddress, 0, new CommandCallBack() {
                            @Override
                            public void onSuccess(byte[] data) {
                                Log.i(TAG, "onSuccess: "+ HexUtil.formatHexString(data));
                                //解锁成功
                                IsLock=false;
                                if(_ConfigCallback!=null)
                                {
                                    _ConfigCallback.onUnlock(true,true);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                Log.i(TAG, "onFailure: "+errorCode);
                                //解锁失败，原因是密码错误
                                if(_ConfigCallback!=null)
                                {
                                    // A failed password command reports (true, false), which
                                    // differs from a failure of the first command reporting
                                    // (false, false).
                                    _ConfigCallback.onUnlock(true,false);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Log.i(TAG, "onFailure: "+errorCode);
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    // The first command failed or timed out, so the lock state is unknown and both
                    // flags are false.
                    _ConfigCallback.onUnlock(false,false);
                }
            }
        });
    }

    /**
     * 获取设备信息
     */
    @Override
    public void GetDeviceInfo() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetDeviceInfo");

        // The cached info is cleared before querying so a failed read cannot report values from an
        // earlier device; Locklevel goes back to its default of 2.
        DeviceName = null;
        Mac = null;
        HardwareType = null;
        Version = null;
        Locklevel = 2;
        // Two commands run in sequence: the first returns the name bytes, and the second, issued
        // only from the first one's success callback, returns the lock level byte.
        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                //获取设备名称
                if(data!=null) {
                    try {
                        int n=data.length;
                        // Walks backwards from the end and drops trailing 0xFF bytes (−1 as a
                        // signed byte); for a reply 41 42 FF FF the count n falls from 4 to 2, so
                        // only 41 42 are kept.
                        for(int i=n;i>0;i--){
                            if(data[i-1]==-1){
                                n--;
                                continue;
                            }
                            break;
                        }
                        // A name that fails to decode leaves DeviceName null, but the exception is
                        // logged and the lock level query still runs.
                        byte[] name = BytesUtil.TrimEnd(BytesUtil.CloneRange(data,0,n));
                        if (name != null){
                            DeviceName = new String(name);
                        }
                        Log.i(TAG, "GetDeviceInfo => DeviceName:"+DeviceName);
                    } catch (Exception ex) {
                        Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                    }
                }
                //获取访问权限等级
                ExecutCMD(new byte[]{},null,0,new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Lock level codes: 0x00 maps to 0, 0x0A to 1 and 0x1A to 2; any other
                        // first byte, an empty reply or a null reply leaves sucess false and
                        // Locklevel at 2.
                        boolean sucess=false;
                        if(data!=null) {
                            try {
                                if(data.length>0){
                                    if(data[0]==0x00) {
                                        Locklevel = 0;
                                        sucess=true;
                                    }
                                    else if(data[0]==0x0A) {
                                        Locklevel = 1;
                                        sucess=true;
                                    }
                                    else if(data[0]==0x1A) {
                                        Locklevel = 2;
                                        sucess=true;
                                    }
                                    Log.i(TAG, "GetDeviceInfo: Locklevel => "+ Locklevel);
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, "GetDeviceInfo => Exception:" + ex.toString());
                            }
                        }

                        if(_ConfigCallback!=null)
                        {
                            // The DeviceName from the first command is passed along with the lock
                            // level; Mac, HardwareType and Version are passed as they stand after
                            // the reset at the top of the method.
                            _ConfigCallback.onDeviceInfo(sucess,DeviceName,Mac,HardwareType,Version,Locklevel);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        //执行命令失败
                        if(_ConfigCallback!=null)
                        {
                            // A failure of either command reports false with null strings and lock
                            // level 2.
                            _ConfigCallback.onDeviceInfo(false,null,null,null,null,2);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onDeviceInfo(false,null,null,null,null,2);
                }
            }
        });
    }

    /**
     * 修改密码
     * @param level
     * @param password
     */
    @Override
    public void SetPassword(int level, String password) {
        if (_BleDevice==null) return;

        Log.i(TAG, "SetPassword");
        // Seven bytes: byte 0 holds the level code (0x0A for 1, 0x1A for 2, and 0 for any other
        // level) and bytes 1 to 6 hold the password.
        byte[] desData = new byte[7];
        if(level>0){
            if (level==1){
                desData[0] = 0x0A;
            }
            else if (level==2){
                desData[0] = 0x1A;
            }
        }
        // The password is copied only when it is exactly six characters long, each character cast
        // to a byte; otherwise bytes 1 to 6 stay zero.
        if (password!=null&&password.length()==6){
            char[] chars=password.toCharArray();
            desData[1] = (byte)chars[0];
            desData[2] = (byte)chars[1];
            desData[3] = (byte)chars[2];
            desData[4] = (byte)chars[3];
            desData[5] = (byte)chars[4];
            desData[6] = (byte)chars[5];
        }

        // Success means only that the command returned status OK; the reply bytes are not
        // inspected.
        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetPassword(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetPassword(false);
                }
            }
        });
    }

    /**
     * 设置设备名称
     * @param deviceName
     */
    @Override
    public void SetDeviceName(String deviceName) {
        if (_BleDevice==null) return;

        // The name always occupies exactly 15 bytes: the UTF-8 bytes of the trimmed name, cut at
        // 15, followed by 0xFF filler that GetDeviceInfo strips again when reading.
        byte[] desData = new byte[15];
        byte[] bs=null;
        try{
            // A null name throws here and is caught, leaving bs null so that all 15 bytes become
            // 0xFF.
            deviceName=deviceName.trim();
            bs=deviceName.getBytes("UTF-8");
        }
        catch (Exception ex){}

        // For "Box1" bytes 0 to 3 become 42 6F 78 31 and bytes 4 to 14 become 0xFF; a 20-byte name
        // keeps only its first 15 bytes.
        for (int i = 0; i < 15; i++) {
            if (bs!=null&&i<bs.length) {
                desData[i] = bs[i];
            } else {
                desData[i] = (byte) 0xFF;
            }
        }

        Log.i(TAG, "SetDeviceName : "+deviceName+" bytes:" + HexUtil.formatHexString(desData));

        // Success is reported whenever the command returns status OK, without checking the reply
        // content.
        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetDeviceName(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetDeviceName(false);
                }
            }
        });
    }

    /**
     * 设置设备时区与时间
     * @param timeZone
     * @param dst
     * @param dateTimeFormat
     * @param dateTime
     */
    @Override
    public void SetDateTime( int timeZone, boolean dst, int dateTimeFormat, long dateTime)
    {
        if (_BleDevice==null) return;
        int second=(int)(dateTime/1000);
        byte[] desData = new byte[]{};
        Log.i(TAG, "SetDateTime : "+timeZone+" "+dst+" "+dateTimeFormat+" "+dateTime + "bytes:" + HexUtil.formatHexString(desData));

        // The callback reports true for status OK and false for Error or for the five-second
        // timeout in ExecutCMD.
        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetDateTime(true);
                }
            }
            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetDateTime(false);
                }
            }
        });
    }

    /**
     * 获取设备时区与时间
     */
    @Override
    public void GetDateTime() {
        if (_BleDevice==null) return;

        Log.i(TAG, "GetDateTime");

        //复位
        Timezone = 0;
        // The cached time fields are reset before the read, so the callback reports zero or false
        // for everything the reply does not supply.
        Dst= false;
        DateTimeFormat= 0;
        DeviceDateTime= 0;

        ExecutCMD(new byte[]{},null,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                boolean sucess=false;
                if(data!=null) {
                    try {
                        //byte D0 D1 D2 D3
                        if(data.length>=4) {
                            // The device sends the time as four bytes, least significant first (D0
                            // to D3); reversing them puts D3 first so the hex string reads most
                            // significant byte first.
                            byte[] arr = new byte[]{data[3], data[2], data[1], data[0]};
                            // The four bytes are seconds and are multiplied by 1000 to get
                            // milliseconds; for D0..D3 = 10 00 00 00 the string is 00000010, which
                            // is 16 seconds or 16000 ms.
                            DeviceDateTime=Long.parseLong(HexUtil.formatHexString(arr),16)*1000;
                            sucess = true;
                            Log.i(TAG, " DeviceDateTime:" + DeviceDateTime+" "+ DateUtil.ToString(DeviceDateTime));
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "onSuccess => Exception:" + ex.toString());
                    }
                }
                if(_ConfigCallback!=null)
                {
                    // Timezone, Dst and DateTimeFormat are passed with their reset values; success
                    // needs at least four reply bytes, and a shorter reply reports false with
                    // DeviceDateTime 0.
                    _ConfigCallback.onGetDateTime(sucess,Timezone, Dst,DateTimeFormat,DeviceDateTime);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    // On command failure every value is zero or false, matching the reset state.
                    _ConfigCallback.onGetDateTime(false,0,false,0, 0);
                }
            }
        });
    }

    /**
     * 设置设备广播设置
     * @param broadcastInterval
     * @param transmitPower
     * @param transmitRate
     */
    @Override
    public void SetBroadcastSetting(long broadcastInterval,int transmitPower,int transmitRate) {
        if (_BleDevice==null) return;

        Log.i(TAG, "SetBroadcastSetting");

        // Three bytes: byte 0 is a power code and bytes 1 to 2 the broadcast interval; the power
        // code runs from 1 for −20 through 9 for 8, and any power not in that list leaves byte 0
        // at 0.
        byte[] desData = new byte[3];
        //byte D0 发射功率
        if (transmitPower==-20){
            desData[0] = 1;
        }
        else if (transmitPower==-16){
            desData[0] = 2;
        }
        else if (transmitPower==-12){
            desData[0] = 3;
        }
        else if (transmitPower==-8){
            desData[0] = 4;
        }
        else if (transmitPower==-4){
            desData[0] = 5;
        }
        else if (transmitPower==0){
            desData[0] = 6;
        }
        else if (transmitPower==4){
            desData[0] = 7;
        }
        else if (transmitPower==6){
            desData[0] = 8;
        }
        else if (transmitPower==8){
            desData[0] = 9;
        }
        //byte D1,D2 广播间隔
        byte[] bytes = TypeConvertUtil.GetDevice2Bytes((int) broadcastInterval/100);
        // The interval is cast to int before dividing by 100, so 2000 is sent as 20 and anything
        // under 100 is sent as 0; GetBroadcastSetting multiplies by 100 again when reading.
        desData[1] = bytes[0];
        desData[2] = bytes[1];

        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetBroadcastSetting(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetBroadcastSetting(false);
                }
            }
        });
    }

    /**
     * 获取设备广播设置
     */
    @Override
    public void GetBroadcastSetting() {
        if (_BleDevice==null) return;

        Log.i(TAG, "GetBroadcastSetting");

        // The three zero bytes are sent as the command data; the answer supplies the actual
        // settings.
        byte[] desData = new byte[3];
        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // Replies shorter than three bytes report failure with zeros instead of reading
                // past the end.
                if(data==null||data.length<3){
                    if(_ConfigCallback!=null)
                    {
                        _ConfigCallback.onGetBroadcastSetting(false,0,0,0);
                    }
                    return;
                }
                //byte D0 发射功率
                TransmitPower=0;
                // Reverse of the table in SetBroadcastSetting: codes 1 to 9 map back to −20
                // through 8, and an unknown code leaves TransmitPower at 0.
                if (data[0]==1){
                    TransmitPower=-20;
                }
                else if (data[0]==2){
                    TransmitPower=-16;
                }
                else if (data[0]==3){
                    TransmitPower=-12;
                }
                else if (data[0]==4){
                    TransmitPower=-8;
                }
                else if (data[0]==5){
                    TransmitPower=-4;
                }
                else if (data[0]==6){
                    TransmitPower=0;
                }
                else if (data[0]==7){
                    TransmitPower=4;
                }
                else if (data[0]==8){
                    TransmitPower=6;
                }
                else if (data[0]==9){
                    TransmitPower=8;
                }
                //byte D1,D2 广播间隔
                BroadcastInterval = TypeConvertUtil.GetDeivceUint16(new byte[]{data[1], data[2]}) * 100;

                // BroadcastInterval is the two-byte value times 100, so a raw 20 comes back as
                // 2000; TransmitRate is passed as the cached field, which this reply does not
                // update.
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onGetBroadcastSetting(true,BroadcastInterval,TransmitPower,TransmitRate);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onGetBroadcastSetting(false,0,0,0);
                }
            }
        });
    }

    /**
     * 设置log设置
     * @param interval
     * @param delayTime
     * @param fullCoverage
     * @param temperatureUnit
     * @param stopButton
     * @param startMode
     * @param startTime
     */
    @Override
    public void SetLogSetting(long interval, long delayTime,boolean repeatStart,boolean fullCoverage,int temperatureUnit,boolean stopButton,int startMode,long startTime,int logCycle,long buzzerTime){
        if (_BleDevice==null) return;

        Log.i(TAG, "SetLogSetting");

        // Fifteen bytes: bytes 0 to 1 hold the interval with the low byte first and byte 6 holds
        // the temperature unit; all other bytes remain zero.
        byte[] desData = new byte[15];
        //2Byte记录间隔
        byte[] bytes1 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) interval),4));
        // The interval becomes hex text widened to four digits, then bytes that are swapped so the
        // low byte goes first; for 60 the text is 003c, so byte 0 is 0x3C and byte 1 is 0x00.
        desData[0] = bytes1[1];
        desData[1] = bytes1[0];
        //温度单位
        desData[6] = (byte) temperatureUnit;

        // Success reflects only the command's status, not the reply content.
        ExecutCMD(new byte[]{},desData,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetLogSetting(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetLogSetting(false);
                }
            }
        });
    }

    /**
     * 获取log设置
     */
    @Override
    public void GetLogSetting() {
        if (_BleDevice==null) return;

        Log.i(TAG, "GetLogSetting");

        ExecutCMD(new byte[]{},null,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // A null reply or one shorter than seven bytes throws inside this try and is
                // reported as failure by the catch below.
                try{
                    //2Byte记录间隔
                    Interval = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[1], data[0]}), 16);
                    //温度单位
                    TemperatureUnit = data[6];

                    // The interval is read back low byte first, so bytes 3C 00 give 60;
                    // TemperatureUnit takes byte 6 as a signed value, and the remaining arguments
                    // are the cached fields, which this reply does not change.
                    if(_ConfigCallback!=null)
                    {
                        _ConfigCallback.onGetLogSetting(true,Interval,DelayTime,RepeatStart,FullCoverage,TemperatureUnit,StopButton,StartMode,StartTime,0, 0);
                    }
                }
                catch (Exception ex){
                    Log.e(TAG, "onSuccess => Exception:"+ex.toString());
                    if(_ConfigCallback!=null)
                    {
                        // Failure passes startMode as −1, where a successful read passes the
                        // cached StartMode.
                        _ConfigCallback.onGetLogSetting(false,0,0,false,false,0,false,-1,0,0, 0);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onGetLogSetting(false,0,0,false,false,0,false,-1,0,0, 0);
                }
            }
        });
    }

    /**
     * 设置PDF设置
     * @param language
     * @param showData
     * @param description
     */
    @Override
    public void SetPDFSetting(String language, boolean showData, String description) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetPDFSetting");

        // A null description throws, is caught here and leaves bs null, which the next check turns
        // into a success report with nothing written.
        byte[] bs = null;
        try {
            bs = description.getBytes("UTF-8");
        } catch (Exception ex) {
        }
        if(bs==null) {
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(true);
            }
            return;
        }

        // The description bytes are split into 15-byte pieces, the last one padded with zeros to
        // 15.
        final List<byte[]> byteList = new ArrayList<byte[]>();
        int index = 0;
        while (index < bs.length) {
            // Final piece shorter than 15: the remaining bytes are copied and zeros appended; for
            // a 20-byte description index 15 leaves 5 bytes, so 10 zero bytes follow them.
            if (index + 15 > bs.length) {
                byte[] temp = new byte[15 - (bs.length - index)];
                byteList.add(BytesUtil.Merge(new byte[][]{BytesUtil.CloneRange(bs, index, bs.length - index), temp}));
                break;
            }
            // A remainder of exactly 15 bytes is added as is, so a 15-byte description gives a
            // single piece with no padding.
            if (index + 15 == bs.length) {
                byteList.add(BytesUtil.CloneRange(bs, index, bs.length - index));
                break;
            }
            // A full middle piece; index moves on by 15 and the loop checks the remainder again.
            byteList.add(BytesUtil.CloneRange(bs, index, 15));
            index += 15;
        }
        // The list is topped up with all-zero 15-byte pieces until it holds eight, so a 20-byte
        // description yields two data pieces and six zero pieces, and an empty one yields eight
        // zero pieces.
        int len = 8 - byteList.size();
        if(len>0) {
            for (int i = 0; i < len; i++) {
                byteList.add(new byte[15]);
            }
        }

        // After the top-up the list always holds at least eight pieces, so this branch and every
        // size check down the chain pass, and exactly the first eight pieces are sent; bytes past
        // the 120th are never sent.
        if(byteList.size()>0) {
            Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(byteList.get(0)));
            ExecutCMD(new byte[]{}, byteList.get(0), 0, new CommandCallBack() {
                @Override
                public void onSuccess(byte[] data) {
                    // Each piece is sent only from the success callback of the one before it, so
                    // at most one command is pending in CMD; any failure stops the chain and
                    // reports false.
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
                                                                                            // The eighth piece is the last one sent; its success
                                                                                            // is the only path that reaches the final success
                                                                                            // report in normal use.
                                                                                            if (byteList.size() > 7) {
                                                                                                Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(byteList.get(7)));
                                                                                                ExecutCMD(new byte[]{}, byteList.get(7), 0, new CommandCallBack() {
                                                                                                    @Override
                                                                                                    public void onSuccess(byte[] data) {
                                                                                                        // All eight pieces were acknowledged with status OK.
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
                                                                                                });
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
                                                                                    });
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
                                                                        });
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
                                                            });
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
                                                });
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
                                    });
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
                        });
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
            });
        }
        else{
            if (_ConfigCallback != null) {
                _ConfigCallback.onSetPDFSetting(true);
            }
        }
    }

    /**
     * 获取PDF设置
     */
    @Override
    public void GetPDFSetting() {
        if (_BleDevice==null) return;

        Log.i(TAG, "GetPDFSetting");

        //复位
        Language = "";
        // The PDF fields are reset so the callback reports defaults for everything the reply does
        // not carry.
        IsShowData = true;
        Description = null;

        ExecutCMD(new byte[]{},null,0,new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if(data!=null) {
                    try {
                        if (Language.equals("")) {
                            Description = new String(data, "").trim();
                        }
                        else {
                            Description = new String(data, "UTF-8");
                        }
                    }
                    catch (Exception ex){}
                }

                Log.i(TAG, "Description:" + Description);

                // Language and IsShowData are passed with their reset values; this callback
                // reports true whenever the command itself succeeded, even if the reply was null.
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onGetPDFSetting(true,Language,IsShowData,Description);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onGetPDFSetting(false,null,false,null);
                }
            }
        });
    }

    /**
     * 设置报警
     */
    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList,List<AlarmSetting> rhAlarmList,List<AlarmSetting> tempAlarmList1) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetAlarm");

        // A null list is replaced by a list holding one default AlarmSetting, so the device still
        // receives a full 12-byte alarm frame.
        if (tempAlarmList == null) {
            tempAlarmList = new ArrayList<AlarmSetting>();
            tempAlarmList.add(new AlarmSetting());
        }

        // Only the first entry of tempAlarmList is encoded and sent; it is turned into the 12-byte
        // layout built by GetAlarmWriteBytes.
        byte[] bytes = GetAlarmWriteBytes(tempAlarmList.get(0));

        Log.i(TAG, "SetTempAlarm A1 => " + HexUtil.formatHexString(bytes));

        // A single command carries the alarm; the result reflects only its status.
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetAlarm(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if (_ConfigCallback != null) {
                    _ConfigCallback.onSetAlarm(false);
                }
            }
        });
    }

    /**
     * 获取报警
     */
    @Override
    public void GetAlarm() {
        if (_BleDevice == null) return;

        Log.i(TAG, "GetAlarm");

        // The cached list is cleared so a failed read never reports alarms from an earlier device.
        TempAlarmList = null;

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                try{
                    // The reply must be exactly 12 bytes, matching the layout written by
                    // GetAlarmWriteBytes; any other length reports failure with all lists null.
                    if(data==null||data.length!=12){
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onGetAlarm(false,null,null,null);
                        }
                    }
                    else{
                        // An enable or type byte counts as set only when it equals 0x1A; any other
                        // value reads as disabled or type 0.
                        boolean lowEnable=data[0]==0x1A;
                        int lowAlarmType=data[1]==0x1A?1:0;
                        // Two-byte fields come low byte first, so bytes 2C 01 give a delay of
                        // 0x012C, which is 300.
                        long lowDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[3], data[2]}), 16);
                        // The raw value is unsigned 0 to 65535; values above 32767 are shifted
                        // down by 65536 to restore the sign, then divided by 10. For bytes C9 FF
                        // the value 65481 becomes −55 and then −5.5.
                        double lowAlarmTemp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[5], data[4]}), 16);
                        if(lowAlarmTemp>32767)
                            lowAlarmTemp=lowAlarmTemp-65536;
                        lowAlarmTemp = lowAlarmTemp / 10;

                        boolean highEnable=data[6]==0x1A;
                        int highAlarmType=data[7]==0x1A?1:0;
                        long highDelayTime = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[9], data[8]}), 16);
                        double highAlarmTemp = Integer.parseInt(HexUtil.formatHexString(new byte[]{data[11], data[10]}), 16);
                        if(highAlarmTemp>32767)
                            highAlarmTemp=highAlarmTemp-65536;
                        highAlarmTemp = highAlarmTemp / 10;

                        // A new list is created and filled with the single decoded alarm; the
                        // humidity and second temperature lists are reported as null.
                        if (TempAlarmList == null) {
                            TempAlarmList = new ArrayList<>();
                        }

                        AlarmSetting alarm =new AlarmSetting(lowEnable,lowAlarmTemp, highEnable ,highAlarmTemp,lowAlarmType,lowDelayTime,highAlarmType,highDelayTime);

                        TempAlarmList.add(alarm);
                        Log.i(TAG, "TempAlarmList A1: " + alarm.toString());
                        if (_ConfigCallback != null) {
                            // Reply parsing failures are caught below and reported as failure
                            // rather than passed on.
                            _ConfigCallback.onGetAlarm(true,TempAlarmList,null,null);
                        }
                    }
                }
                catch (Exception ex){
                    Log.e(TAG, "onSuccess => Exception: " + ex.toString());
                    if (_ConfigCallback != null) {
                        _ConfigCallback.onGetAlarm(false,null,null,null);
                    }
                }
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if (_ConfigCallback != null) {
                    _ConfigCallback.onGetAlarm(false,null,null,null);
                }
            }
        });
    }

    /**
     * 启动Dfu升级
     */
    @Override
    public void StartDfu(){
        if (_BleDevice == null) return;

        Log.i(TAG, "Start");

        // Sends one command with empty data; success is reported whenever the command returns OK.
        ExecutCMD(new byte[]{}, new byte[]{} , 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                Log.i(TAG, "onSuccess: "+ HexUtil.formatHexString(data));
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onStartDfu(true);
                }
            }

            @Override
            public void onFailure(int errorCode) {
                Log.i(TAG, "onFailure: "+errorCode);
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onStartDfu(false);
                }
            }
        });
    }

    /**
     * 保存修改的设置
     */
    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {
        if (_BleDevice == null) return;

        Log.i(TAG, "SetSaveChanged");


        // Two or three commands run in sequence: the first, then a second whose result is
        // delivered 500 ms late, and a third only when isImmediatelyStart is true.
        ExecutCMD(new byte[]{}, null , 0, new CommandCallBack() {
            @Override
            public void onSuccess(byte[] data) {
                // The 500 ms delay holds back this command's callback, and so any third command,
                // by half a second after the reply arrives.
                ExecutCMD(new byte[]{}, null , 500, new CommandCallBack() {
                    @Override
                    public void onSuccess(byte[] data) {
                        // Without immediate start the chain ends after two commands and reports
                        // success; with it, the outcome of the third command decides the result.
                        if(isImmediatelyStart) {
                            ExecutCMD(new byte[]{}, null , 0, new CommandCallBack() {
                                @Override
                                public void onSuccess(byte[] data) {
                                    if(_ConfigCallback!=null)
                                    {
                                        _ConfigCallback.onSetSaveChanged(true);
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode) {
                                    //执行命令失败
                                    if(_ConfigCallback!=null)
                                    {
                                        _ConfigCallback.onSetSaveChanged(false);
                                    }
                                }
                            });
                        }else{
                            if (_ConfigCallback != null) {
                                _ConfigCallback.onSetSaveChanged(true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        //执行命令失败
                        if (_ConfigCallback != null) {
                            _ConfigCallback.onSetSaveChanged(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode) {
                //执行命令失败
                if(_ConfigCallback!=null)
                {
                    _ConfigCallback.onSetSaveChanged(false);
                }
            }
        });
    }

    /**
     * Builds the 12-byte alarm frame read back by GetAlarm: bytes 0 to 5 describe the low alarm
     * and bytes 6 to 11 the high alarm, each half left all zero when that alarm is disabled.
     */
    private byte[] GetAlarmWriteBytes(AlarmSetting alarm) {
        byte[] bytes = null;

        try {
            // The array is allocated before any field is read, so even an exception from a null
            // alarm returns a 12-byte array, zero-filled or partly filled.
            bytes = new byte[12];
            //Byte0 低报警是否启动
            if (alarm.getL_Enable()) {
                // 0x1A marks the alarm as enabled; the type byte gets 0x1A only for alarm type 1,
                // else it stays 0.
                bytes[0] = 0x1A;
                //Byte1 低报警方式
                if (alarm.getL_AlarmType() == 1) {
                    bytes[1] = 0x1A;
                }
                //Byte2-3 低报警延时
                byte[] l_bytes1_2 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarm.getL_DelayTime()), 4));
                // The delay is widened to four hex digits and stored low byte first, so 300
                // becomes 0x012C, giving 2C in byte 2 and 01 in byte 3.
                bytes[2] = l_bytes1_2[1];
                bytes[3] = l_bytes1_2[0];
                //Byte4-5 低报警临界值
                byte[] l_bytes3_4 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarm.getL() * 10) & 0XFFFF), 4));
                // The threshold is multiplied by 10, truncated to int and masked to 16 bits, so
                // −5.5 becomes −55, then 0xFFC9, stored as C9 in byte 4 and FF in byte 5.
                bytes[4] = l_bytes3_4[1];
                bytes[5] = l_bytes3_4[0];
            }

            //Byte6 高报警是否启动
            if (alarm.getH_Enable()) {
                // Same encoding as the low half, placed in bytes 6 to 11 for the high alarm.
                bytes[6] = 0x1A;
                //Byte7 高报警方式
                if (alarm.getH_AlarmType() == 1) {
                    bytes[7] = 0x1A;
                }
                //Byte8-9 高报警延时
                byte[] h_bytes1_2 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) alarm.getH_DelayTime()), 4));
                // High alarm delay, low byte first in byte 8 and high byte in byte 9.
                bytes[8] = h_bytes1_2[1];
                bytes[9] = h_bytes1_2[0];
                //Byte10-11 高报警临界值
                byte[] h_bytes3_4 = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) (alarm.getH() * 10) & 0XFFFF), 4));
                // High threshold times 10 as 16-bit two's complement, low byte in byte 10; 30.0
                // gives 300 = 0x012C, so byte 10 is 2C and byte 11 is 01.
                bytes[10] = h_bytes3_4[1];
                bytes[11] = h_bytes3_4[0];
            }
        }catch (Exception ex){
            Log.e(TAG, "GetAlarmWriteBytes:" + ex.getMessage());
        }

        return bytes;
    }

    @Override
    public void SetDeviceID(String id) {
    }
}
