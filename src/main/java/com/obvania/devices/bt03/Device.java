/*
 * Decodes a BT03 advertisement into device state. The base class must accept the broadcast and the
 * type must be BT03. The hex of the field tagged ff must then start with 23FF, and fixed character
 * offsets in it give version, ID, voltage, status flags, unit and temperature, while the name
 * comes from the field tagged 09. Fields are overwritten in order, so an exception part way
 * through returns false but keeps every field set before it; the getters expose the last decoded
 * values.
 */
package com.obvania.devices.bt03;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.BroadcastPacketsUtil;
import com.obvania.utils.BytesUtil;

import java.util.List;

public class Device extends BaseDevice implements IDevice {

    public final String TAG = "Device";
    private double Voltage = -1;
    private int Locklevel = 0;
    private boolean DataFull = false;
    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;
    private int AlarmStatus = 0;
    private boolean SensorEnable = true;
    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;
    /**
     * Stays -1000 until a reading is decoded, and keeps its previous value when the sensor is off
     * or the high byte is FE.
     */
    private double Temperature = -1000;
    public double[] TemperatureRange = new double[]{-20, 60};

    public Device() {

    }

    @Override
    public boolean fromBroadcast(BleDevice broadcast) {
        try {
            if (super.fromBroadcast(broadcast) == false) return false;
            if (getDeviceType() != DeviceType.BT03) return false;
            String scandata = HexUtil.formatHexString(broadcast.getScanRecord()).toUpperCase();
            List<String> temps = BroadcastPacketsUtil.GetScanParam(scandata, "ff");
            if (temps == null) return false;
            String bcd = temps.get(0).toUpperCase();
            if (bcd.substring(0, 4).equals("23FF") == false) return false;
            // Device name from the complete local name field, padding bytes (0xFF) removed
            Name = "";
            // Name was cleared just above, so a broadcast without this field leaves it empty.
            List<String> datas = BroadcastPacketsUtil.GetScanParam(scandata, "09");
            if (datas != null && datas.size() > 0) {
                String hex = datas.get(0);
                try {
                    byte[] bytes = HexUtil.hexStringToBytes(hex);
                    int length = bytes.length;
                    while (length > 0 && bytes[length - 1] == -1) length--;
                    bytes = BytesUtil.CloneRange(bytes, 0, length);
                    bytes = BytesUtil.TrimEnd(bytes);
                    if (bytes != null) {
                        Name = new String(bytes);
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "fromBroadcast: " + hex);
                }
            }
            HardwareType = "" + bcd.substring(4, 6);
            // Version takes the second character of chars 6-10 and their last two, so 0102 gives
            // 1.02.
            Version = bcd.substring(6, 10).substring(1, 2) + "." + bcd.substring(6, 10).substring(2, 4);
            ID = bcd.substring(12, 20);
            // One byte offset by 200 in steps of 10: a raw 0x64 (100) gives (100 + 200) * 10 /
            // 1000 = 3.0.
            Voltage = (Integer.parseInt(bcd.substring(26, 28), 16) + 200) * 10 / 1000d;
            // Status byte as a binary string: chars 2-3 are the lock level, char 5 the data-full
            // flag, chars 6-7 the record state. For example, 00010110 gives lock level 1, DataFull
            // true and Recording.
            String str = HexUtil.formatBinaryString(bcd.substring(28, 30));
            Locklevel = Integer.parseInt(str.substring(2, 4), 2);
            DataFull = Integer.parseInt(str.substring(5, 6), 2) == 1;
            switch (Integer.parseInt(str.substring(6, 8), 2)) {
                case 1:
                    RecordStatus = DeviceRecordType.Delay;
                    break;
                case 2:
                    RecordStatus = DeviceRecordType.Recording;
                    break;
                case 3:
                    RecordStatus = DeviceRecordType.Stop;
                    break;
                default:
                    RecordStatus = DeviceRecordType.Initialize;
                    break;
            }
            // Alarm status is the last two binary digits of the next byte, so it ranges from 0 to
            // 3.
            AlarmStatus = Integer.parseInt(HexUtil.formatBinaryString(bcd.substring(30, 32)).substring(6, 8), 2);
            // In the last two digits of this byte, 11 disables the sensor and leaves the unit as
            // it was, 01 selects F, and anything else selects C.
            if (HexUtil.formatBinaryString(bcd.substring(32, 34)).substring(6, 8).equals("11")) {
                SensorEnable = false;
            } else {
                SensorEnable = true;
                if (HexUtil.formatBinaryString(bcd.substring(32, 34)).substring(6, 8).equals("01")) {
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }
            // Temperature: little-endian, top bit is the sign, high byte FE means no reading
            if (SensorEnable) {
                // The high byte goes first, making 16 binary digits. The first digit is the sign
                // and the other 15 are tenths, so chars 34-38 of 6480 give sign 1, magnitude 100
                // and -10.0.
                String temp = HexUtil.formatBinaryString(bcd.substring(36, 38)) + HexUtil.formatBinaryString(bcd.substring(34, 36));
                if (bcd.substring(36, 38).equals("FE") == false) {
                    if (temp.substring(0, 1).equals("1")) {
                        Temperature = Integer.parseInt("0" + temp.substring(1), 2) / 10d * -1;
                    } else {
                        Temperature = Integer.parseInt("0" + temp.substring(1), 2) / 10d;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
        }
        return false;
    }

    public double getVoltage() {
        return Voltage;
    }

    public int getLocklevel() {
        return Locklevel;
    }

    public boolean getDataFull() {
        return DataFull;
    }

    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    public int getAlarmStatus() {
        return AlarmStatus;
    }

    public boolean getSensorEnable() {
        return SensorEnable;
    }

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    public double getTemperature() {
        return Temperature;
    }

    public double[] getTemperatureRange() {
        return TemperatureRange;
    }


}
