/*
 * Adapts the DataManagerBase contract to one NFC device kind. Initialize validates the NfcDevice
 * and IDataCallback and keeps them in the inherited _NfcDevice and _DataCallback fields, which no
 * other method in this class assigns. The remaining overrides cover the base's unlock, password,
 * logging-control, marker and data-request entry points.
 */
package com.obvania.devices.nfc02;

import android.os.Handler;
import android.os.Looper;

import com.obvania.devices.DataManagerBase;
import com.obvania.devices.IDataCallback;
import com.obvania.nfc.data.NfcDevice;

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    /**
     * Tied to the main looper when the manager is built, so posted work lands on the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());


    public DataManager() {

    }

    @Override
    public void Initialize(Object nfcDevice, IDataCallback DataCallback) {
        // Null checks run before any assignment, so a failure throws without changing the stored
        // device or callback.
        if(nfcDevice == null){
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        }
        if(DataCallback == null){
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        // A non-NfcDevice argument throws ClassCastException here.
        this._NfcDevice = (NfcDevice)nfcDevice;
        this._DataCallback = DataCallback;
    }

    @Override
    public void Unlock(String Password) {

    }

    @Override
    public void SetPassword(int PasswordType, String Password) {

    }

    @Override
    public void Notify() {

    }

    @Override
    public void RequestDataInfo() {

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }

    @Override
    public void SetFligthMode() {

    }

    @Override
    public void Receive(boolean isOpen) {

    }

    @Override
    public void SetStart() {

    }

    @Override
    public void SetStop() {

    }

    @Override
    public void SetMark() {

    }

    @Override
    public void ClearFlash() {

    }

    @Override
    public void SetConfig(long beginTime, long endTime) {

    }

    @Override
    public void GetAlarm() {

    }

    @Override
    public void GetMark() {

    }

    @Override
    public void GetLogStatus() {

    }
}
