/*
 * Configures a Bluetooth LE device's clock, logging interval, temperature alarms and description
 * text by writing command frames and reading back replies. Initialize stores the device and a
 * result listener. Notify subscribes to the receive characteristic and hands incoming frames to
 * the command currently in flight. ExecutCMD writes one frame, waits on a background thread for
 * that command's status to leave Executing, and then reports the result on the main thread. The
 * Set and Get operations build or parse fixed byte layouts, and they chain multi-step exchanges by
 * starting each next command from inside the previous command's callback.
 */
package com.obvania.devices.u02b;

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
import com.obvania.devices.u02b.Command.Command;
import com.obvania.devices.u02b.Command.CommandCallBack;
import com.obvania.devices.u02b.Command.CommandStatus;
import com.obvania.utils.BytesUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Carries out the ConfigManagerBase operations for this device by routing each request through
 * ExecutCMD. Results go to the listener given to Initialize, and the Get operations also cache the
 * values they decode in the private fields below.
 */
public class ConfigManager extends ConfigManagerBase
{
    public final String TAG = "ConfigManager";
    public final String CONFIG_SERVICE = "";
    public final String TX = "";
    public final String RX = "";
    /**
     * Bound to the main looper so that every CommandCallBack built in ExecutCMD runs on the UI
     * thread, whichever thread the BLE library or the polling thread used.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the one command whose reply is being awaited. ExecutCMD writes it and the notify
     * callback reads it, so starting a second command before the first one reports would send
     * later replies to the second command.
     */
    private Command CMD = null;


    public String ID;
    public boolean IsLock;
    public String Password;


    /**
     * Cache filled by GetDateTime. Timezone is an offset in minutes, and DeviceDateTime is epoch
     * milliseconds rebuilt from the device's seconds counter.
     */
    private int  Timezone;
    private boolean Dst;
    private int DateTimeFormat;
    private long DeviceDateTime;


    /**
     * Cache filled by GetLogSetting. Interval comes from a 16-bit field, and DelayTime is in
     * seconds, rebuilt from a minute count. RepeatStart, FullCoverage, StopButton, StartMode and
     * StartTime are assigned nowhere in this class except the constructor, so GetLogSetting
     * reports their defaults.
     */
    private long Interval;
    private long DelayTime;
    private boolean RepeatStart;
    private boolean FullCoverage;
    private int TemperatureUnit;

    private int StartMode;
    private long StartTime;
    private boolean StopButton;


    /**
     * Cache filled by GetPDFSetting. It is reset before each read so that a failed decode leaves
     * Description null instead of a stale value.
     */
    private String Language;
    private boolean IsShowData;
    private String Description;

    /**
     * Set to null at the start of each GetAlarm call and rebuilt with at most one entry, the
     * single temperature alarm that the device reply carries.
     */
    private List<AlarmSetting> TempAlarmList;




    //#region Method

    public ConfigManager()
    {
        // Defaults before any Get call: the device counts as locked, data display is on, and every
        // cached setting is zero, false or null.
        this.ID = null;
        this.IsLock = true;
        this.Password = "";


        this.Timezone = 0;
        this.Dst = false;
        this.DateTimeFormat = 0;
        this.DeviceDateTime = 0L;


        this.Interval = 0;
        this.DelayTime = 0;
        this.RepeatStart = false;
        this.FullCoverage = false;
        this.TemperatureUnit = 0;


        this.StartMode = 0;
        this.StartTime = 0;
        this.StopButton = false;


        this.Language = "";
        this.IsShowData = true ;
        this.Description = null;


        this.TempAlarmList = null;
    }


    /**
     * Must run before the other operations, because most of them return silently while the device
     * is null. Both arguments are checked up front so that a missing listener fails here rather
     * than inside a later BLE callback.
     */
    @Override
    public void Initialize(Object bleDevice, IConfigCallback ConfigCallback)
    {
        if (bleDevice == null)
        {
            throw new IllegalArgumentException("BleDevice can not be Null!");
        }


        if (ConfigCallback == null)
        {
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }


        // The cast requires the library's BleDevice type, and any other object throws
        // ClassCastException here.
        _BleDevice = (BleDevice)bleDevice;
        _ConfigCallback = ConfigCallback;
    }


    /**
     * Returns false when no device has been stored. Otherwise the connection state is taken from
     * the shared BleManager instance.
     */
    public boolean IsCnnected()
    {
        if( _BleDevice == null)
        {
            return false;
        }

        return BleManager.getInstance().isConnected(_BleDevice);
    }




    /**
     * Subscribes to device notifications and reports the subscription result through onNotify. The
     * notify callback below is the only place where incoming bytes reach a Command, so this
     * normally has to succeed before ExecutCMD can get a reply.
     */
    @Override
    public void Notify()
    {
        if(_BleDevice == null)
        {
            return;
        }


        Log.i(TAG, "Notify");

        // The library keeps this callback for the life of the subscription, so
        // onCharacteristicChanged runs once for every frame the device pushes.
        BleManager.getInstance().notify(_BleDevice,CONFIG_SERVICE, RX, new BleNotifyCallback()
        {
            @Override
            public void onNotifySuccess()
            {
                // 打开通知操作成功
                Log.i(TAG, "onNotifySuccess: ");

                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onNotify(true);
                }
            }


            @Override
            public void onNotifyFailure(BleException exception)
            {
                // 打开通知操作失败
                Log.i(TAG, "onNotifyFailure: " + exception.toString());

                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onNotify(false);
                }

            }


            @Override
            public void onCharacteristicChanged(byte[] data)
            {
                // 打开通知后，设备发过来的数据将在这里出现
                synchronized (this)
                {
                    Log.i(TAG, "Notify.onCharacteristicChanged => " + HexUtil.formatHexString(data));

                    // Frames are passed on only when their first byte is 0x26 and a command
                    // exists. Empty frames and frames with any other leading byte are logged and
                    // then dropped.
                    if (data != null && data.length > 0 && data[0] == (byte)0x26 && CMD != null)
                    {
                        CMD.Revice(data);
                    }
                }
            }
        });
    }



    /**
     * Sends one frame and calls back exactly once per call that gets past the null-header check.
     * The outcome depends on the Command's Status once waiting ends: OK gives onSuccess with
     * ResponseData, and anything else gives onFailure with Response. With a null header the method
     * returns without calling back at all, so a caller chain would stall.
     */
    public void ExecutCMD(byte[] header, byte[] body, long delay, CommandCallBack callBack)
    {
        if(header == null)
        {
            return;
        }


        // Replacing CMD here makes this command the target of all later notify frames, and the
        // previous command no longer receives replies.
        CMD = new Command(header, body);
        // The callbacks and the polling thread capture this local instead of CMD, so a later
        // ExecutCMD cannot change which command they inspect or report.
        final Command command = CMD;
        byte[] writeCmd = CMD.GetWriteCmd();
        Log.i(TAG, "ExecutCMD => "+ HexUtil.formatHexString(writeCmd));
        // Status is set before the write is queued, so the polling loop sees Executing from its
        // first check even if the write callback runs right away.
        CMD.Status =  CommandStatus.Executing;


        BleManager.getInstance().write(_BleDevice,CONFIG_SERVICE, TX, writeCmd, new BleWriteCallback()
        {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite)
            {
                Log.i(TAG, "ExecutCMD => onWriteSuccess");
            }

            @Override
            public void onWriteFailure(BleException exception)
            {
                Log.i(TAG, "ExecutCMD => onWriteFailure "+exception.toString());
                // A write failure ends the wait early. The loop sees Status is no longer Executing
                // and the caller gets onFailure, usually within about 10 ms instead of the full 5
                // seconds.
                command.Status =  CommandStatus.Error;
            }
        });


        // Wall-clock start of the 5-second reply window measured by the polling thread.
        final long start = (new Date()).getTime();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Polls for at most 5000 ms. If the status is still Executing when time runs out,
                // the loop just ends, and the check below reports failure because Status is not
                // OK.
                while((new Date()).getTime() - start<= (5 * 1000))
                {
                    try
                    {
                        // Any status other than Executing, whether set by the reply handling or by
                        // the write-failure callback, stops the wait immediately.
                        if(command == null || command.Status != CommandStatus.Executing)
                        {
                            break;
                        }

                        // A 10 ms sleep keeps the loop from spinning. An interrupt is swallowed by
                        // the catch below, and polling continues until the deadline.
                        Thread.sleep(10);
                    }
                    catch(Exception err)
                    {
                    }
                }

                // The result is always posted after an extra pause: the caller's delay when it is
                // positive, and otherwise 200 ms. For example, SetSaveChanged passes 500, so its
                // callback runs at least 500 ms after the wait ends.
                _MainHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(command != null && callBack!= null)
                        {
                            Log.i(TAG, "ExecutCMD => Status:"+command.Status.toString()+" Response:"+command.Response+"  ResponseData:"+HexUtil.formatHexString(command.ResponseData));

                            // Only OK counts as success. Error, a timeout that left Executing, and
                            // any other status all go to onFailure with the command's Response
                            // code.
                            if(command.Status == CommandStatus.OK)
                            {
                                callBack.onSuccess(command.ResponseData);
                            }
                            else
                            {
                                callBack.onFailure(command.Response);
                            }
                        }
                    }
                }, delay >0 ? delay :  200);
            }
        }).start();
    }



    //#endregion




    //#region Devices Configuration


    @Override
    public void SetDateTime(final int timeZone, final boolean dst, final int dateTimeFormat, final long dateTime)
    {
        // Writes the clock settings as two commands in order: first the frame with an empty body,
        // then the 10-byte zone frame from inside the first one's success callback. A failure at
        // either step reports onSetDateTime(false), and only success of the second step reports
        // true.
        if(_BleDevice == null)
        {
            return;
        }

        //Local Style，Unit Second
        final int datetime = (int)(dateTime/(long)1000);
        byte[] value = new byte[0];


        Log.i(TAG, "SetDateTime:"+timeZone +" "+dst+" "+dateTimeFormat+" "+dateTime+" bytes:"+ HexUtil.formatHexString(value));
        // The second command starts only from this callback, after the first has reported, so CMD
        // is never shared by the two steps.
        ExecutCMD(new byte[]{}, value, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                // Layout: byte 0 holds the whole hours of the zone offset, byte 1 the remaining
                // minutes, byte 2 the daylight-saving flag and byte 3 the format code. Bytes 4 to
                // 9 stay zero.
                byte[] bytes1 = new byte[10];
                // timeZone is in minutes, and integer division truncates toward zero. For 330 this
                // gives 5 hours and a remainder of 30 minutes. For -330 it gives -5 hours, and
                // Math.abs turns the remainder of -30 into 30, so the sign travels only in byte 0.
                bytes1[0] = (byte)(timeZone / 60);
                bytes1[1] = (byte)Math.abs(timeZone - (bytes1[0]*60));
                if (dst)
                {
                    bytes1[2] = (byte)0x01;
                }
                else
                {
                    bytes1[2] = (byte)0x00;
                }


                bytes1[3] = (byte)0x00;
                // Format 1 maps to 0x1A and format 2 maps to 0x01. Any other value, including 0,
                // leaves the byte at 0x00. GetDateTime maps these codes back the same way.
                if (dateTimeFormat == 1)
                {
                    bytes1[3] = (byte)0x1A;
                }
                else if (dateTimeFormat == 2)
                {
                    bytes1[3] = (byte)0x01;
                }


                ExecutCMD(new byte[]{}, bytes1, 0, new CommandCallBack()
                {
                    @Override
                    public void onSuccess(byte[] bytes)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetDateTime(true);
                        }

                    }

                    @Override
                    public void onFailure(int code)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetDateTime(false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetDateTime(false);
                }
            }
        });
    }


    /**
     * Reads the clock in two steps: the zone frame first, then a seconds counter. One
     * onGetDateTime call reports the combined result, and it reports true only when the second
     * reply has at least 4 bytes. A failure at either step reports false with zeroed values.
     */
    @Override
    public void GetDateTime()
    {
        if (_BleDevice == null)
        {
            return;
        }

        Log.i(TAG, "GetDateTime");

        // The cache is cleared first, so a short or unparseable first reply leaves zone, DST and
        // format at these defaults while the chain still goes on to read the time.
        this.Timezone = 0;
        this.Dst = false;
        this.DateTimeFormat = 0;
        this.DeviceDateTime = 0;


        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                try
                {
                    // Replies shorter than 10 bytes are ignored here. The method does not fail; it
                    // keeps the defaults and still asks for the time.
                    if(bytes != null && bytes.length >= 10)
                    {
                        // Rebuilds the signed minute offset from the hour byte and the unsigned
                        // minute byte. Bytes 5 and 30 give 300 + 30 = 330. Bytes -5 and 30 give
                        // -300 - 30 = -330, because the minutes are subtracted whenever the hour
                        // part is not positive.
                        Timezone = bytes[0] * 60;
                        if(Timezone > 0)
                        {
                            Timezone = Timezone + (int)bytes[1];
                        }
                        else
                        {
                            Timezone = Timezone + (int)(bytes[1] * -1);
                        }


                        // DST becomes true only for an exact 0x01, and any other byte leaves it
                        // false.
                        if(bytes[2] == (byte)0x01)
                        {
                            Dst = true;
                        }


                        // Inverse of the SetDateTime mapping: 0x1A gives 1, 0x01 gives 2, and any
                        // other code gives 0.
                        DateTimeFormat = 0;
                        if(bytes[3] == (byte)0x1A)
                        {
                            DateTimeFormat =  1;
                        }
                        else if(bytes[3] == (byte)0x01)
                        {
                            DateTimeFormat =  2;
                        }
                    }
                }
                catch(Exception err)
                {
                    Log.e(TAG, "onSuccess => Exception:"+err.toString());
                }


                // The time read starts whether or not the zone reply parsed, so the listener
                // always hears from this second step.
                ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
                {
                    @Override
                    public void onSuccess(byte[] bytes)
                    {
                        boolean result = false;

                        try
                        {
                            if(bytes != null && bytes.length >= 4)
                            {
                                // Bytes 0 to 3 are a little-endian seconds count. They are
                                // reversed into a big-endian hex string and parsed as an unsigned
                                // long. For example, 00 E1 F5 05 becomes "05f5e100", which is
                                // 100000000 seconds, or 100000000000 ms.
                                String str1 = HexUtil.formatHexString(new byte[]{ bytes[3], bytes[2], bytes[1],bytes[0]});
                                DeviceDateTime = Long.parseLong(str1,16) * 1000;
                                result = true;


                                Log.i(TAG, " DeviceDateTime:"+DeviceDateTime+" "+ DateUtil.ToString(DeviceDateTime));
                            }
                        }
                        catch (Exception err)
                        {
                            Log.e(TAG, "onSuccess => Exception:"+err.toString());
                        }

                        if (_ConfigCallback != null)
                        {
                            // Zone, DST and format come from the cache set in the first step, so
                            // when that step's reply was short they are reported as defaults even
                            // though result is true.
                            _ConfigCallback.onGetDateTime(result, Timezone, Dst, DateTimeFormat, DeviceDateTime);
                        }
                    }

                    @Override
                    public void onFailure(int code)
                    {
                        if (_ConfigCallback != null)
                        {
                            // This failure path reports zeros and does not use the partly filled
                            // cache.
                            _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                        }
                    }
                });
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onGetDateTime(false, 0, false, 0, 0);
                }
            }
        });
    }


    @Override
    public void SetDeviceName(String deviceName)
    {

    }


    @Override
    public void SetDeviceID(String id)
    {

    }


    @Override
    public void SetPassword(int option, String password)
    {

    }


    @Override
    public void Unlock(String password)
    {

    }




    /**
     * Sends one 15-byte logging frame. Only the interval (bytes 0 and 1), the delay in whole
     * minutes (byte 4) and the temperature unit (byte 6) are encoded, and all other bytes are sent
     * as zero. The other parameters do not affect the frame.
     */
    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage,
                              int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime)
    {
        if (_BleDevice == null)
        {
            return;
        }



        Log.i(TAG, "SetLogSetting");
        // Delay is sent as minutes truncated to the low 8 bits: 300 s gives 5, and 90 s gives 1,
        // because the leftover seconds are dropped.
        byte[] bytes = new byte[15];

        //Interval
        byte[] time = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int) interval),4 ));
        // The interval goes through a four-digit hex string and is stored low byte first. For 600
        // the string is "0258", so byte 0 becomes 0x58 and byte 1 becomes 0x02. GetLogSetting
        // reverses this order.
        bytes[0] = time[1];
        bytes[1] = time[0];


        //Delay
        bytes[4] = (byte)(((int)(delayTime/(long)60)) & 0xFF);


        //TemperatureUnit
        bytes[6] =(byte)temperatureUnit;


        // One command carries the whole frame, and its outcome maps directly to onSetLogSetting.
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetLogSetting(true);
                }
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetLogSetting(false);
                }
            }
        });
    }


    /**
     * Reads the logging frame and decodes the same three fields that SetLogSetting writes. A null
     * or too-short reply throws inside the try and is reported as failure, with StartMode -1 as
     * the failure marker.
     */
    @Override
    public void GetLogSetting()
    {
        if(_BleDevice == null)
        {
            return;
        }


        Log.i(TAG, "GetLogSetting");

        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                try
                {
                    // Bytes 1 and 0 are joined high byte first, so 0x58 and 0x02 rebuild "0258",
                    // which is 600.
                    Interval =  Integer.parseInt(HexUtil.formatHexString(new byte[]{ bytes[1], bytes[0]}), 16);
                    // Masking with 0xFF reads the minute count as unsigned 0 to 255 before it is
                    // turned back into seconds. For example, 0xB4 gives 180 minutes, which is
                    // 10800 s.
                    DelayTime = ((int)bytes[4] & 0xFF) * 60;
                    // The unit byte is widened as a signed byte, so raw values above 0x7F come out
                    // negative.
                    TemperatureUnit = bytes[6];

                    if (_ConfigCallback != null)
                    {
                        // The decoded interval, delay and unit are sent together with the cached
                        // values that this class never updates, and both log-cycle and buzzer
                        // values are sent as 0.
                        _ConfigCallback.onGetLogSetting(true, Interval, DelayTime, RepeatStart, FullCoverage ,TemperatureUnit, StopButton, StartMode, StartTime, 0, 0);
                    }
                }
                catch(Exception err)
                {
                    Log.e(TAG, "onSuccess => Exception:"+err.toString());
                    if (_ConfigCallback != null)
                    {
                        _ConfigCallback.onGetLogSetting(false, 0, 0, false, false ,0, false, -1,0, 0, 0);
                    }
                }
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onGetLogSetting( false, 0, 0, false, false ,0, false, -1,0, 0, 0);
                }
            }
        });
    }



    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate)
    {

    }


    @Override
    public void GetBroadcastSetting()
    {

    }


    @Override
    public void GetDeviceInfo()
    {

    }





    /**
     * Writes the description as UTF-8 in 15-byte blocks, always padded to at least eight blocks.
     * The blocks are sent one per command, and each block is sent only after the previous one
     * succeeds. The language and showData arguments do not reach the device. The first failure
     * stops the chain and reports false.
     */
    @Override
    public void SetPDFSetting(String language, final boolean showData, String description)
    {
        if(_BleDevice == null)
        {
            return;
        }

        Log.i(TAG, "SetPDFSetting");
        byte[] coding = null;
        try
        {
            // A null description throws inside this try, so coding stays null and the method
            // reports success without writing anything.
            coding = description.getBytes("UTF-8");
        }
        catch (Exception err)
        {
            coding = null;
        }


        //拆分多个数组
        if(coding != null)
        {
            // Splits coding into consecutive 15-byte slices. For 40 bytes the slices are 0 to 14,
            // 15 to 29, and 30 to 39 padded with five zeros.
            final List<byte[]> list = new ArrayList<byte[]>();
            int index = 0;
            // An empty description skips this loop completely and produces no slices, so the
            // padding step below fills all eight blocks with zeros.
            while (index < coding.length)
            {
                // The fixed block length of 15 must match the 15-byte zero blocks added below and
                // the padding of the last slice.
                int len =15;
                if (index + len > coding.length)
                {
                    // Pad the last block with zeros up to 15 bytes
                    byte[] bytes = BytesUtil.Merge(new byte[][]{
                            BytesUtil.CloneRange(coding, index, coding.length - index),
                            new byte[15 - (coding.length - index)]});
                    list.add(bytes);
                    break;
                }
                else if (index + len == coding.length)
                {
                    //Clone bytes
                    list.add(BytesUtil.CloneRange(coding, index, coding.length - index));
                    break;
                }
                else
                {
                    //Clone bytes
                    list.add(BytesUtil.CloneRange(coding, index, len));
                }

                // Only the full-length branch reaches this step. Both tail branches break out of
                // the loop first, so index never moves past the end.
                index += len;
            }

            // Fills up to eight blocks with zero blocks so the device region is fully overwritten.
            // For example, 3 text blocks get 5 zero blocks. A text longer than 120 bytes yields
            // more than eight blocks, and the chain below sends only the first eight.
            int whileCount = 8 - list.size();
            if (whileCount > 0)
            {
                for (int i = 0; i < whileCount; i++)
                {
                    byte[] bytes = new byte[15];
                    list.add(bytes);
                }
            }


            //写描述信息
            if (list.size() > 0)
            {
                Log.i(TAG, "SetPDFSetting :  description-0 => " + HexUtil.formatHexString(list.get(0)));
                // Each block's write starts from the previous block's success callback, which
                // keeps a single command in CMD at a time and preserves block order on the device.
                ExecutCMD(new byte[]{}, list.get(0), 0, new CommandCallBack()
                {
                    @Override
                    public void onSuccess(byte[] bytes)
                    {
                        if (list.size() > 1)
                        {
                            Log.i(TAG, "SetPDFSetting :  description-1 => " + HexUtil.formatHexString(list.get(1)));
                            ExecutCMD(new byte[]{}, list.get(1), 0, new CommandCallBack()
                            {
                                @Override
                                public void onSuccess(byte[] bytes)
                                {
                                    if (list.size() > 2)
                                    {
                                        Log.i(TAG, "SetPDFSetting :  description-2 => " + HexUtil.formatHexString(list.get(2)));
                                        ExecutCMD(new byte[]{}, list.get(2), 0, new CommandCallBack()
                                        {
                                            @Override
                                            public void onSuccess(byte[] bytes)
                                            {
                                                if (list.size() > 3)
                                                {
                                                    Log.i(TAG, "SetPDFSetting :  description-3 => " + HexUtil.formatHexString(list.get(3)));
                                                    ExecutCMD(new byte[]{}, list.get(3), 0, new CommandCallBack()
                                                    {
                                                        @Override
                                                        public void onSuccess(byte[] bytes)
                                                        {
                                                            if (list.size() > 4)
                                                            {
                                                                Log.i(TAG, "SetPDFSetting :  description-4 => " + HexUtil.formatHexString(list.get(4)));
                                                                ExecutCMD(new byte[]{}, list.get(4), 0, new CommandCallBack()
                                                                {
                                                                    @Override
                                                                    public void onSuccess(byte[] bytes)
                                                                    {
                                                                        if (list.size() > 5)
                                                                        {
                                                                            Log.i(TAG, "SetPDFSetting :  description-5 => " + HexUtil.formatHexString(list.get(5)));
                                                                            ExecutCMD(new byte[]{}, list.get(5), 0, new CommandCallBack()
                                                                            {
                                                                                @Override
                                                                                public void onSuccess(byte[] bytes)
                                                                                {
                                                                                    if (list.size() > 6)
                                                                                    {
                                                                                        Log.i(TAG, "SetPDFSetting :  description-6 => " + HexUtil.formatHexString(list.get(6)));
                                                                                        ExecutCMD(new byte[]{}, list.get(6), 0, new CommandCallBack()
                                                                                        {
                                                                                            @Override
                                                                                            public void onSuccess(byte[] bytes)
                                                                                            {
                                                                                                if (list.size() > 7)
                                                                                                {
                                                                                                    Log.i(TAG, "SetPDFSetting :  description-7 => " + HexUtil.formatHexString(list.get(7)));
                                                                                                    // The eighth block is the last one sent. Its result
                                                                                                    // is the final onSetPDFSetting outcome when all
                                                                                                    // earlier blocks succeed.
                                                                                                    ExecutCMD(new byte[]{}, list.get(7), 0, new CommandCallBack()
                                                                                                    {
                                                                                                        @Override
                                                                                                        public void onSuccess(byte[] bytes)
                                                                                                        {
                                                                                                            if (_ConfigCallback != null)
                                                                                                            {
                                                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                                                            }
                                                                                                        }

                                                                                                        @Override
                                                                                                        public void onFailure(int code)
                                                                                                        {
                                                                                                            if (_ConfigCallback != null)
                                                                                                            {
                                                                                                                _ConfigCallback.onSetPDFSetting(false);
                                                                                                            }
                                                                                                        }
                                                                                                    });
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    if (_ConfigCallback != null)
                                                                                                    {
                                                                                                        _ConfigCallback.onSetPDFSetting(true);
                                                                                                    }
                                                                                                }
                                                                                            }

                                                                                            @Override
                                                                                            public void onFailure(int code)
                                                                                            {
                                                                                                if (_ConfigCallback != null)
                                                                                                {
                                                                                                    _ConfigCallback.onSetPDFSetting(false);
                                                                                                }
                                                                                            }
                                                                                        });
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (_ConfigCallback != null)
                                                                                        {
                                                                                            _ConfigCallback.onSetPDFSetting(true);
                                                                                        }
                                                                                    }
                                                                                }

                                                                                @Override
                                                                                public void onFailure(int code)
                                                                                {
                                                                                    if (_ConfigCallback != null)
                                                                                    {
                                                                                        _ConfigCallback.onSetPDFSetting(false);
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                        else
                                                                        {
                                                                            if (_ConfigCallback != null)
                                                                            {
                                                                                _ConfigCallback.onSetPDFSetting(true);
                                                                            }
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onFailure(int code)
                                                                    {
                                                                        if (_ConfigCallback != null)
                                                                        {
                                                                            _ConfigCallback.onSetPDFSetting(false);
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                            else
                                                            {
                                                                if (_ConfigCallback != null)
                                                                {
                                                                    _ConfigCallback.onSetPDFSetting(true);
                                                                }
                                                            }
                                                        }

                                                        @Override
                                                        public void onFailure(int code)
                                                        {
                                                            if (_ConfigCallback != null)
                                                            {
                                                                _ConfigCallback.onSetPDFSetting(false);
                                                            }
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                    if (_ConfigCallback != null)
                                                    {
                                                        _ConfigCallback.onSetPDFSetting(true);
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailure(int code)
                                            {
                                                if (_ConfigCallback != null)
                                                {
                                                    _ConfigCallback.onSetPDFSetting(false);
                                                }
                                            }
                                        });
                                    }
                                    else
                                    {
                                        if (_ConfigCallback != null)
                                        {
                                            _ConfigCallback.onSetPDFSetting(true);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(int code)
                                {
                                    if (_ConfigCallback != null)
                                    {
                                        _ConfigCallback.onSetPDFSetting(false);
                                    }
                                }
                            });
                        }
                        else
                        {
                            if (_ConfigCallback != null)
                            {
                                _ConfigCallback.onSetPDFSetting(true);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int code)
                    {
                        if (_ConfigCallback != null)
                        {
                            _ConfigCallback.onSetPDFSetting(false);
                        }
                    }
                });
            }
            else
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetPDFSetting(true);
                }
            }
        }
        else
        {
            // Reached when encoding failed. Success is reported with nothing written.
            if (_ConfigCallback != null)
            {
                _ConfigCallback.onSetPDFSetting(true);
            }
        }
    }


    /**
     * Reads the description in one command and reports it together with the cached language and
     * show-data values. The reply bytes are decoded as text and then trimmed.
     */
    @Override
    public void GetPDFSetting()
    {
        if(_BleDevice == null)
        {
            return;
        }

        Log.i(TAG, "GetPDFSetting");


        // Resetting here means a reply that fails to decode reports the default language,
        // show-data on, and a null description.
        Language = "";
        IsShowData = true;
        Description = null;


        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                // A decoding exception is swallowed, so the listener still gets success=true, with
                // Description null when decoding failed.
                if (bytes != null)
                {
                    try
                    {
                        if (Language.equals(""))
                        {
                            Description = (new String(bytes, "")).trim();
                        }
                        else
                        {
                            Description = (new String(bytes, "UTF-8")).trim();
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }


                Log.i(TAG, "Description:" + Description);
                // Success is reported whenever the command succeeded, even when the reply was null
                // and Description stayed null.
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onGetPDFSetting(true, Language, IsShowData, Description);
                }
            }

            @Override
            public void onFailure(int i)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onGetPDFSetting(false, null, false, null);
                }
            }
        });
    }




    //#region Alarm Configuration


    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1)
    {
        // Writes one 12-byte temperature alarm frame built from the first element of
        // tempAlarmList. The humidity list and the third list do not reach the device.
        if (_BleDevice == null)
        {
            return;
        }


        Log.i(TAG, "SetAlarm");



        // A null list is replaced by one default AlarmSetting, so some frame is always sent. A
        // non-null empty list makes get(0) throw IndexOutOfBoundsException.
        if (tempAlarmList == null)
        {
            tempAlarmList = new ArrayList<>();
            tempAlarmList.add(new AlarmSetting());
        }


        // GetAlarmWriteBytes returns a 12-byte frame for any input. If reading the setting throws,
        // the frame comes back all zero, which disables both limits.
        byte[] bytes = GetAlarmWriteBytes(tempAlarmList.get(0));
        Log.i(TAG, "SetTempAlarm A1 => " + HexUtil.formatHexString(bytes));


        // A single command carries the frame, and its outcome maps directly to onSetAlarm.
        ExecutCMD(new byte[]{}, bytes, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetAlarm(true);
                }
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetAlarm(false);
                }
            }
        });
    }


    /**
     * Reads the 12-byte alarm frame and decodes it into one AlarmSetting. Bytes 0 to 5 hold the
     * low limit and bytes 6 to 11 hold the high limit. Any reply of a different length, or any
     * parse exception, falls through to a failure report.
     */
    @Override
    public void GetAlarm()
    {
        if(_BleDevice ==null)
        {
            return;
        }

        Log.i(TAG, "GetAlarm");



        // The cache is cleared first, so after a failed read TempAlarmList stays null instead of
        // holding the previous alarm.
        TempAlarmList = null;


        ExecutCMD(new byte[]{}, null, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                try
                {
                    // An exact length is required. A 13-byte reply is treated the same as a null
                    // one and reported as failure.
                    if(bytes != null && bytes.length == 12)
                    {
                        // The enable flag is true only for the exact byte 0x1A, and any other
                        // value reads as disabled.
                        boolean L_Enable = bytes[0] == (byte)0x1A;

                        int l_AlarmType = 0;
                        if(bytes[1] ==  (byte)0x1A)
                        {
                            l_AlarmType = 1;
                        }

                        // The delay is an unsigned 16-bit little-endian value: bytes 3 and 2 are
                        // joined high byte first before parsing as hex.
                        long l_Delay = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[3], bytes[2]}), 16);

                        double l_Temp = 0;
                        // The temperature is a signed 16-bit little-endian count of tenths. For
                        // example, bytes 0x38 and 0xFF give 0xFF38, which is 65336. That is above
                        // 32767, so it becomes 65336 - 65536 = -200, and -200 / 10 = -20.0.
                        double t1 = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[5], bytes[4]}),16);
                        if(t1 > 32767.0D)
                        {
                            t1 = t1 - 65536.0D;
                        }

                        l_Temp = t1 / 10;




                        // The high-limit half mirrors the low half at offset 6: enable flag, alarm
                        // type, little-endian delay, and signed tenths.
                        boolean H_Enable = bytes[6] == (byte)0x1A;

                        int h_AlarmType = 0;
                        if(bytes[7] ==  (byte)0x1A)
                        {
                            h_AlarmType = 1;
                        }

                        long h_Delay = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[9], bytes[8]}), 16);

                        double h_Temp = 0;
                        double t2 = Integer.parseInt(HexUtil.formatHexString(new byte[]{bytes[11], bytes[10]}),16);
                        if(t2 > 32767.0D)
                        {
                            t2 = t2 - 65536.0D;
                        }

                        h_Temp = t2 / 10;



                        // The list was set to null when the call began, so this builds a fresh
                        // list that holds only this reply's alarm.
                        if(TempAlarmList ==null)
                        {
                            TempAlarmList = new ArrayList<>();
                        }


                        // The constructor takes the values in the order low enable, low
                        // temperature, high enable, high temperature, low type, low delay, high
                        // type, high delay. This order differs from the byte order, so a change to
                        // either side has to keep the two matched.
                        AlarmSetting setting = new AlarmSetting(L_Enable,l_Temp, H_Enable, h_Temp, l_AlarmType, l_Delay, h_AlarmType, h_Delay);
                        TempAlarmList.add(setting);



                        Log.i(TAG, "TempAlarmList A1: " + setting.toString());
                        if(_ConfigCallback != null)
                        {
                            _ConfigCallback.onGetAlarm(true, TempAlarmList, null, null);
                        }

                        // Returning here skips the failure report below. Only a fully parsed
                        // 12-byte reply reaches success.
                        return;
                    }
                }
                catch(Exception err)
                {
                    Log.e(TAG, "onSuccess => Exception: "+err.toString());
                }


                // Reached for a null or wrong-length reply and for any parse exception.
                if(_ConfigCallback != null)
                {
                    _ConfigCallback.onGetAlarm(false, null, null, null);
                }
            }

            @Override
            public void onFailure(int code)
            {
                if(_ConfigCallback != null)
                {
                    _ConfigCallback.onGetAlarm(false, null, null, null);
                }
            }
        });
    }




    /**
     * Encodes an AlarmSetting into the 12-byte layout that GetAlarm decodes. A disabled half stays
     * all zero, so its type, delay and temperature are not sent.
     */
    private  byte[]  GetAlarmWriteBytes(AlarmSetting alarm)
    {
        byte[] bytes = null;

        try
        {
            // The array is allocated before the setting is read, so an exception such as a null
            // alarm still returns 12 zero bytes rather than null.
            bytes = new byte[12];

            //Low
            if (alarm.getL_Enable())
            {
                bytes[0] = (byte)0x1A;
                if (alarm.getL_AlarmType() == 1)
                {
                    bytes[1] = (byte)0x1A;
                }
                else
                {
                    bytes[1] = (byte)0x00;
                }


                // The delay is written low byte first. A delay of 300 gives "012c", so byte 2
                // becomes 0x2C and byte 3 becomes 0x01.
                byte[] dt = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString(((int)alarm.getL_DelayTime())), 4));
                bytes[2] = (byte)dt[1];
                bytes[3] = (byte)dt[0];


                // Degrees times 10 are truncated toward zero and masked to 16 bits, which gives
                // two's complement for negative values. For -20.0 this is -200, which becomes
                // 0xFF38, stored as 0x38 then 0xFF. A value of -20.05 also truncates to -200.
                byte[] tp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)(alarm.getL() * 10) & (int)0xFFFF), 4));
                bytes[4] = (byte)tp[1];
                bytes[5] = (byte)tp[0];
            }
            else
            {
                // With the low limit disabled, bytes 1 to 5 also stay zero from the allocation.
                bytes[0] = (byte)0x00;
            }




            //High
            if (alarm.getH_Enable())
            {
                bytes[6] = (byte)0x1A;
                if (alarm.getH_AlarmType() == 1)
                {
                    bytes[7] = (byte)0x1A;
                }
                else
                {
                    bytes[7] = (byte)0x00;
                }


                byte[] dt = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)alarm.getH_DelayTime()), 4));
                bytes[8] = dt[1];
                bytes[9] = dt[0];


                byte[] tp = HexUtil.hexStringToBytes(StringUtil.PadLeft(Integer.toHexString((int)(alarm.getH() * 10) & (int)0xFFFF), 4));
                bytes[10] = tp[1];
                bytes[11] = tp[0];
            }
            else
            {
                bytes[6] = (byte)0x00;
            }
        }
        catch (Exception err)
        {
            Log.e(TAG, "GetAlarmWriteBytes:" + err.getMessage());
        }

        return bytes;
    }





    //#endregion Alarm Configuration




    //#region Other




    //#region DFU


    @Override
    public void StartDfu()
    {
        // Sends one command with an empty body and reports its outcome through onStartDfu, logging
        // the reply bytes on success.
        if(_BleDevice == null)
        {
            return;
        }

        Log.i(TAG, "Start");


        // An empty body array is passed here instead of null, and the write frame is built from
        // it.
        ExecutCMD(new byte[]{}, new byte[] {}, 0, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                Log.i(TAG, "onSuccess: " + HexUtil.formatHexString(bytes));

                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onStartDfu(true);
                }
            }

            @Override
            public void onFailure(int code)
            {
                Log.i(TAG, "onFailure: " + code);

                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onStartDfu(false);
                }
            }
        });
    }


    //#endregion




    @Override
    public void SetSaveChanged(final Boolean isImmediatelyStart)
    {
        // Sends the save command with a 500 ms result delay, so onSetSaveChanged arrives at least
        // half a second after the reply wait ends. The isImmediatelyStart argument does not reach
        // the device.
        if(_BleDevice == null)
        {
            return;
        }


        Log.i(TAG, "SetSaveChanged");

        // Passing null as the body means the frame carries only the header.
        ExecutCMD(new byte[]{}, null, 500, new CommandCallBack()
        {
            @Override
            public void onSuccess(byte[] bytes)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetSaveChanged(true);
                }
            }

            @Override
            public void onFailure(int code)
            {
                if (_ConfigCallback != null)
                {
                    _ConfigCallback.onSetSaveChanged(false);
                }
            }
        });
    }



    //#endregion Other


}
