/*
 * Abstract contract for a device configuration manager. A subclass is first given a device and a
 * callback through Initialize, which it keeps in the shared fields. It then issues read and write
 * requests for device info, passwords, alarms, broadcast, clock, PDF report, logging, ID and name.
 */
package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

public abstract class ConfigManagerBase {

    public BleDevice _BleDevice = null;
    public NfcDevice _NfcDevice = null;

    public IConfigCallback _ConfigCallback = null;

    public final long DefaultDelay = 200;

    /**
     * device is an Object, which matches the two device fields above; the subclass decides which
     * kind it accepts.
     */
    public abstract void Initialize(Object device,IConfigCallback configCallback);

    public abstract void GetDeviceInfo();

    public abstract void Unlock(String password);

    public abstract void SetPassword(int level,String password);

    public abstract void GetAlarm();

    /**
     * Alarm lists come for temperature and humidity, plus a second temperature list.
     */
    public abstract void SetAlarm(List<AlarmSetting> tempAlarmList,List<AlarmSetting> rhAlarmList,List<AlarmSetting> tempAlarmList1);

    public abstract void GetBroadcastSetting();

    public abstract void SetBroadcastSetting(long broadcastInterval,int transmitPower,int transmitRate);

    public abstract void GetDateTime();

    public abstract void SetDateTime(int timeZone,boolean dst,int dateTimeFormat,long dateTime);

    public abstract void GetPDFSetting();

    public abstract void SetPDFSetting(String language,boolean showData,String description);

    public abstract void GetLogSetting();

    public abstract void SetLogSetting(long interval,long delayTime,boolean repeatStart,boolean fullCoverage,int temperatureUnit,boolean stopButton,int startMode,long startTime,int logCycle,long buzzerTime);

    /**
     * This takes a boxed Boolean, so callers may pass null.
     */
    public abstract void SetSaveChanged(Boolean isImmediatelyStart);

    public abstract void SetDeviceID(String id);

    public abstract void SetDeviceName(String deviceName);

    public abstract void Notify();

    public abstract void StartDfu();

}
