/*
 * Claims an NFC scan result for one device kind. The base class parses the NfcDevice first, and
 * the result is kept only when the parsed type is NFC02. Any exception is logged and counted as a
 * rejection.
 */
package com.obvania.devices.nfc02;

import android.util.Log;

import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.nfc.data.NfcDevice;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";
    private double Voltage = -1;
    /**
     * getAlarmStatus returns this array itself, which starts as {0, -1}.
     */
    private int[] AlarmStatus = new int[]{0,-1};
    private double Temperature = -1000;


    public Device() {
    }

    @Override
    public boolean fromNfcBroadcast(NfcDevice device)
    {
        try
        {
            if(!super.fromNfcBroadcast(device)){
                return false;
            }

            // Another parsed type, for example TAG20, returns false.
            if(this.getDeviceType() == DeviceType.NFC02){
                return true;
            }

            return false;

        }catch (Exception e){
            Log.e(TAG,"fromScanData => " + e.toString());
            return false;
        }
    }

    public double getTemperature() {
        return this.Temperature;
    }
    public double getVoltage() {
        return this.Voltage;
    }
    public int[] getAlarmStatus() {
        return this.AlarmStatus;
    }

}
