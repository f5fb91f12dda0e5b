package com.obvania.devices;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.nfc.data.NfcDevice;

/**
 * Fields hold the BLE or NFC device and the callback. Initialize takes Object so either kind of
 * device can be passed.
 */
public abstract class DataManagerBase {

    public BleDevice _BleDevice = null;
    public NfcDevice _NfcDevice = null;

    public IDataCallback _DataCallback = null;

    public final long DefaultDelay = 200;

    public abstract void Initialize(Object device,IDataCallback dataCallback);

    public abstract void GetLogStatus();

    public abstract void SetStart();

    public abstract void GetMark();

    public abstract void SetMark();

    public abstract void SetStop();

    public abstract void ClearFlash();

    public abstract void Unlock(String password);

    public abstract void SetPassword(int level,String password);

    public abstract void GetAlarm();

    public abstract void SetConfig(long beginTime,long endTime);

    /**
     * Adds a dateTimeOnly flag that ConfigManagerBase.SetDateTime lacks; when it is set, the
     * MTD801 manager writes the date and time alone, without time zone, DST or format.
     */
    public abstract void SetDateTime(int timeZone,boolean dst,int dateTimeFormat,long dateTime,boolean dateTimeOnly);

    public abstract void SetFligthMode();

    public abstract void RequestDataInfo();

    public abstract void Receive(boolean isOpen);

    public abstract void Notify();

}
