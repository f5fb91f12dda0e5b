/*
 * Configuration manager for NFC01 devices, built on ConfigManagerBase. Initialize validates its
 * two arguments and stores the device and callback in the base class fields _NfcDevice and
 * _ConfigCallback. A handler bound to the main looper is kept for posting work to the UI thread.
 */
package com.obvania.devices.nfc01;

import android.os.Handler;
import android.os.Looper;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.ConfigManagerBase;
import com.obvania.devices.IConfigCallback;
import com.obvania.nfc.data.NfcDevice;

import java.util.List;

public class ConfigManager extends ConfigManagerBase {
    public final String TAG="ConfigManager";
    /**
     * Bound to the main looper at construction, so anything posted runs on the UI thread whichever
     * thread created this manager.
     */
    private Handler _MainHandler=new Handler(Looper.getMainLooper());
    public String ID=null;



    /**
     * Both null checks run before any assignment, so a rejected call keeps the earlier device and
     * callback. A non-null device of another type fails the cast with ClassCastException before
     * either field is written.
     */
    @Override
    public void Initialize(Object nfcDevice, IConfigCallback configCallback) {
        if(nfcDevice==null){
            throw new java.lang.IllegalArgumentException("nfcDevice can not be Null!");
        }
        if(configCallback==null){
            throw new java.lang.IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        _NfcDevice=(NfcDevice)nfcDevice;
        _ConfigCallback=configCallback;
    }

    @Override
    public void Unlock(String password) {

    }

    @Override
    public void StartDfu() {

    }

    @Override
    public void SetPassword(int passType, String password) {

    }

    @Override
    public void SetDeviceName(String deviceName) {

    }

    @Override
    public void SetDeviceID(String id) {

    }

    @Override
    public void SetBroadcastSetting(long broadcastInterval, int transmitPower, int transmitRate) {

    }

    @Override
    public void SetAlarm(List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {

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
    public void GetAlarm() {

    }

    @Override
    public void GetBroadcastSetting() {

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime) {

    }

    @Override
    public void SetLogSetting(long interval, long delayTime, boolean repeatStart, boolean fullCoverage,
                              int temperatureUnit, boolean stopButton, int startMode,
                              long startTime, int logCycle, long buzzerTime) {
    }

    @Override
    public void SetPDFSetting(String language, boolean showData, String description) {

    }

    @Override
    public void SetSaveChanged(Boolean isImmediatelyStart) {

    }

    @Override
    public void GetLogSetting() {

    }

    @Override
    public void GetPDFSetting() {

    }
}
