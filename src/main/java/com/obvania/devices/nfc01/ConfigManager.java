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
    private Handler _MainHandler=new Handler(Looper.getMainLooper());
    public String ID=null;



    /**
     * Both arguments are required, and nfcDevice must be an NfcDevice or the cast throws. The
     * checks run before any assignment, so a rejected call leaves the earlier device and callback
     * in place.
     */
    @Override
    public void Initialize(Object nfcDevice, IConfigCallback configCallback) {
        if(nfcDevice==null){
            throw new java.lang.IllegalArgumentException("nfcDevice can not be Null!");
        }
        if(configCallback==null){
            throw new java.lang.IllegalArgumentException("DeviceConfigCallback can not be Null!");
        }
        // Later calls on this manager use this device and report through this callback.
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
    public void SetDeviceName(String name) {

    }

    @Override
    public void SetDeviceID(String id) {

    }

    @Override
    public void SetBroadcastSetting(long advertisingInterval, int runMode, int locationMethod) {

    }

    @Override
    public void SetAlarm(List<AlarmSetting> termAlarmSetting, List<AlarmSetting> humidityAlarmSetting, List<AlarmSetting> velocityAlarmSetting) {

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
    public void SetDateTime(int startDelay, boolean electromagnetGenerator, int battery, long timezoneOffset) {

    }

    @Override
    public void SetLogSetting(long delayStartTime, long logInterval, boolean logTempEnable, boolean logRHEnable,
                              int ALARM_SettingDetectionMode, boolean autoStopLoggingEnable, int stopModelNo,
                              long stopFoStartLogDelayTime, int ALARM_DetectionMode, long humidityAutoLoggingLower) {
    }

    @Override
    public void SetPDFSetting(String companyName, boolean pdfAutoOutputEnable, String passWord) {

    }

    @Override
    public void SetSaveChanged(Boolean changedEnable) {

    }

    @Override
    public void GetLogSetting() {

    }

    @Override
    public void GetPDFSetting() {

    }
}
