package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

/**
 * Fields hold the BLE or NFC device and the callback. Initialize takes Object so either kind of
 * device can be passed.
 */
public abstract class ConfigManagerBase {

    public BleDevice _BleDevice = null;
    public NfcDevice _NfcDevice = null;

    public IConfigCallback _ConfigCallback = null;

    /**
     * This is final, so subclasses share one value.
     */
    public final long DefaultDelay = 200;

    public abstract void Initialize(Object device,IConfigCallback configCallback);

    public abstract void GetDeviceInfo();

    public abstract void Unlock(String password);

    public abstract void SetPassword(int level,String password);

    public abstract void GetAlarm();

    /**
     * Takes three separate alarm lists.
     */
    public abstract void SetAlarm(List<AlarmSetting> data,List<AlarmSetting> data2,List<AlarmSetting> data3);

    public abstract void GetBroadcastSetting();

    public abstract void SetBroadcastSetting(long stdInterval,int count,int interval);

    public abstract void GetDateTime();

    public abstract void SetDateTime(int type,boolean UseTimeZone,int timeZone,long time);

    public abstract void GetPDFSetting();

    public abstract void SetPDFSetting(String ReportTitle,boolean ShowPrecision,String precision);

    public abstract void GetLogSetting();

    public abstract void SetLogSetting(long year,long month,boolean triggerEnable,boolean triggerAlarm,int alarmRule,boolean startEnable,int startType,long startTime,int endType,long endTime);

    /**
     * A boxed Boolean, so callers can pass null.
     */
    public abstract void SetSaveChanged(Boolean notSaved);

    public abstract void SetDeviceID(String id);

    public abstract void SetDeviceName(String id);

    public abstract void Notify();

    public abstract void StartDfu();

}
