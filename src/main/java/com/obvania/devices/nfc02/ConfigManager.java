/*
 * Adapts the shared ConfigManagerBase contract to one NFC device kind. Initialize checks the
 * NfcDevice and IConfigCallback and stores them in the inherited _NfcDevice and _ConfigCallback
 * fields. The other overrides fill out the base's read, write, unlock, firmware-update and save
 * entry points. Initialize is the only method here that assigns those two fields.
 */
package com.obvania.devices.nfc02;

import android.os.Handler;
import android.os.Looper;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

public class ConfigManager extends ConfigManagerBase {
    public final String TAG = "ConfigManager";
    /**
     * Bound to the main thread's looper at construction, so anything posted through it runs on the
     * UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    public String ID = null;

    public ConfigManager() {
    }

    @Override
    public void Initialize(Object nfcDevice, IConfigCallback ConfigCallback) {
        // Both arguments are checked before either field is written, so a rejected call leaves any
        // earlier device and callback in place.
        if(nfcDevice == null){
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        }
        if(ConfigCallback == null){
            throw new IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        // The Object parameter matches the base signature; a non-null value that is not an
        // NfcDevice throws ClassCastException here, before the callback is stored.
        this._NfcDevice = (NfcDevice)nfcDevice;
        this._ConfigCallback = ConfigCallback;
    }

    @Override
    public void Unlock(String Password) {

    }

    @Override
    public void Notify() {

    }

    @Override
    public void GetDeviceInfo() {

    }

    @Override
    public void GetDateTime() {

    }

    @Override
    public void GetBroadcastSetting() {

    }

    @Override
    public void GetAlarm() {

    }

    @Override
    public void GetLogSetting() {

    }

    @Override
    public void GetPDFSetting() {

    }

    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {

    }

    @Override
    public void SetPDFSetting(String language, boolean showData, String description) {

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime) {

    }

    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {

    }

    @Override
    public void StartDfu() {

    }

    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit, boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime) {

    }

    @Override
    public void SetDeviceName(String deviceName) {

    }

    @Override
    public void SetDeviceID(String DevID) {

    }

    @Override
    public void SetPassword(int PasswordType, String PasswordHash) {

    }

    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

    }

}
