/*
 * Decodes a BT04B advertisement from the field tagged 16. The base class must accept it, the type
 * must be BT04B and the decimal version must be at least 26. Fixed offsets give hardware type,
 * version, ID and battery. The length byte num then controls the sensor block and the alarm byte
 * position.
 */
package com.obvania.devices.bt04b;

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
    /**
     * Stays -1000 until decoded, and is left unchanged when num is not 4 or the high byte's first
     * bit is set.
     */
    private double Temperature = -1000;
    private double Humidity = -1000;
    private int Battery;
    private int[] AlarmStatus = new int[]{0, -1};

    public Device() {

    }

    @Override
    public boolean fromBroadcast(BleDevice broadcast) {
        try {
            if (super.fromBroadcast(broadcast) == false) return false;
            if (getDeviceType() != DeviceType.BT04B) return false;
            String scandata = HexUtil.formatHexString(broadcast.getScanRecord()).toUpperCase();
            List<String> temps = BroadcastPacketsUtil.GetScanParam(scandata, "16");
            if (temps == null) return false;
            String bcd = temps.get(0).toUpperCase();
            HardwareType = bcd.substring(6, 10).toUpperCase();
            Version = bcd.substring(10, 12);
            // A non-decimal version such as 2A throws and ends as false, after HardwareType has
            // already been replaced.
            if (Integer.parseInt(Version) < 26) return false;
            ID = bcd.substring(12, 20);
            Battery = Integer.parseInt(bcd.substring(20, 22), 16);
            // Length of the sensor data block; 4 bytes holds temperature and humidity
            int num = Integer.parseInt(bcd.substring(22, 24), 16);
            if (num == 4) {
                // The first bit must be clear, and the second bit is the sign. The low six bits,
                // padded to a byte, precede the next byte as hex: 45 DC gives 05DC = 1500, negated
                // to -15.00.
                String str = HexUtil.formatBinaryString(bcd.substring(24, 26));
                if (str.substring(0, 1).equals("0")) {
                    int b = 1;
                    if (str.substring(1, 2).equals("1")) b = -1;
                    Temperature = Integer.parseInt(HexUtil.formatHexString(HexUtil.binaryStringToBytes("00" + str.substring(2, 8))) + bcd.substring(26, 28), 16) / 100d * b;
                }
                str = HexUtil.formatBinaryString(bcd.substring(28, 30));
                if (str.substring(0, 1).equals("0")) {
                    // Same encoding as temperature without the sign bit, so 0F A0 gives 4000 and
                    // 40.00.
                    Humidity = Integer.parseInt(HexUtil.formatHexString(HexUtil.binaryStringToBytes("00" + str.substring(2, 8))) + bcd.substring(30, 32), 16) / 100d;
                }
            }
            // When num is 4 the alarm byte sits at chars 36-38. Bit 6 sets AlarmStatus[0] to 3,
            // and a clear bit resets it to 0.
            if (bcd.length() >= 30 + num * 2) {
                // The alarm byte follows the num-byte block, and the length check prevents reading
                // past the end. AlarmStatus[1] is not touched here and stays -1.
                if (HexUtil.formatBinaryString(bcd.substring(28 + num * 2, 30 + num * 2)).substring(1, 2).equals("1")) {
                    AlarmStatus[0] = 3;
                } else {
                    AlarmStatus[0] = 0;
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
        }
        return false;
    }

    public double getTemperature() {
        return Temperature;
    }

    public double getHumidity() {
        return Humidity;
    }

    public int getBattery() {
        return Battery;
    }

    /**
     * The array itself is returned, not a copy, so callers share it with this device.
     */
    public int[] getAlarmStatus() {
        return AlarmStatus;
    }

}
