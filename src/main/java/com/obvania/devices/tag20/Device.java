/*
 * Claims an NFC scan result only when the base parse succeeds and reports the TAG20 type. Any
 * other type, or any exception, which is logged, yields false.
 */
package com.obvania.devices.tag20;

import android.util.Log;

import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.nfc.data.NfcDevice;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";
    public Device() {
    }

    @Override
    public boolean fromNfcBroadcast(NfcDevice device)
    {
        try
        {
            // A false base result stops here, before the type is read.
            if(!super.fromNfcBroadcast(device)){
                return false;
            }

            if(this.getDeviceType() == DeviceType.TAG20){
                return true;
            }

            return false;

        }catch (Exception e){
            Log.e(TAG,"fromScanData => " + e.toString());
            return false;
        }
    }


}
