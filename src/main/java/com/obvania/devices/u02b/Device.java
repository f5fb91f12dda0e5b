/*
 * Parses a BLE advertisement into one device kind. After the base parse and a TempU02B type check,
 * it reads the upper-case hex of the scan record's ff field. That field must start with 23FF, and
 * fixed offsets in it are sliced into hardware type, version, ID and voltage. Any failure returns
 * false.
 */
package com.obvania.devices.u02b;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.List;

public class Device extends BaseDevice implements IDevice {
    public final String TAG = "Device";

    private double Voltage = -1;

    public Device() {
    }

    @Override
    public boolean fromBroadcast(BleDevice device)
    {
        try
        {
            if(!super.fromBroadcast(device)){
                return false;
            }

            if(this.getDeviceType() != DeviceType.TempU02B){
                return false;
            }

            List<String> vendormsg = BroadcastPacketsUtil.GetScanParam(HexUtil.formatHexString(device.getScanRecord()).toUpperCase(),"ff");
            if(vendormsg == null)
            {
                return false;
            }

            String vendor = vendormsg.get(0).toUpperCase();
            if(!vendor.substring(0,4).equals("23FF"))
            {
                return false;
            }

            this.HardwareType =  "" + vendor.substring(4,6);
            // Skips the character at index 6: for example, "0102" there gives version "1.02".
            this.Version = vendor.substring(6,10).substring(1,2) +"."+ vendor.substring(6,10).substring(2,4);

            this.ID =  new String(HexUtil.hexStringToBytes(vendor.substring(12,16))) + vendor.substring(16,26);
            // One hex byte plus 200, scaled by 10/1000: 0x64 is 100, giving 300*10/1000 = 3.0.
            this.Voltage = (((Integer.parseInt(vendor.substring(26,28),16)+200)*10)/(double)1000);

            return true;

        }catch (Exception e){
            // A too-short string or an empty list ends here. Fields set before the failure, such
            // as HardwareType, keep their new values.
            Log.e(TAG,"fromScanData => " + e.toString());
            return false;
        }
    }


    public double getVoltage() {
        return this.Voltage;
    }


}
