/*
 * Decodes a BLE advertisement into the state of a temperature recording device. fromBroadcast
 * first runs the base parse and accepts only the four TempU06 types. It then reads fixed hex
 * positions (hardware type, version, ID, voltage, status bits, unit, temperature) from the first
 * string BroadcastPacketsUtil returns for type ff, and a name from an optional second string. It
 * returns true only when the whole parse finishes. The getters expose the latest values, and model
 * subclasses set TemperatureRange in their constructors.
 */
package com.obvania.devices.u06;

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

    public Device() {

    }


    private double Voltage = -1;

    private int Locklevel = 0;

    private boolean USBPlugIn = false;


    private boolean DataFull = false;

    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;


    @Override
    public boolean fromBroadcast(BleDevice bleDevice) {
        try {

            boolean isSuccess = super.fromBroadcast(bleDevice);
            if (!isSuccess) {

                return false;
            }


            // Any other type fails the parse even though the base parse succeeded.
            if (this.getDeviceType() != DeviceType.TempU06L60 && this.getDeviceType() != DeviceType.TempU06L80
                    && this.getDeviceType() != DeviceType.TempU06L100 && this.getDeviceType() != DeviceType.TempU06L200) {
                return false;
            }


            List<String> lat = BroadcastPacketsUtil.GetScanParam(HexUtil.formatHexString(bleDevice.getScanRecord()).toUpperCase(), "ff");
            // An empty list passes this check but throws at get(0), and the catch returns false.
            if (lat == null) {
                return false;
            }

            String data = lat.get(0).toUpperCase();

            // The offsets below count hex characters in this string, two per byte.
            if (!data.substring(0, 4).equals("2308")) {
                return false;
            }

            if (lat.size() >= 2) {
                try {

                    byte[] proBytes = HexUtil.hexStringToBytes(lat.get(1));
                    // skip trailing 0xFF padding
                    int i = proBytes.length;
                    while (i > 0 && proBytes[i - 1] == (byte) 0xFF) {
                        i--;
                    }

                    // Drops the first two bytes of the name entry and trims its end. A failure
                    // here is only logged, and parsing goes on.
                    byte[] nameBytes = BytesUtil.TrimEnd(BytesUtil.CloneRange(proBytes, 2, i - 2));
                    if (nameBytes != null) {
                        Name = new String(nameBytes);
                    }

                } catch (Exception ex) {
                    Log.e(TAG, "fromBroadcast: " + lat.get(1));
                }
            }


            HardwareType = "" + data.substring(4, 6);
            // Uses characters 1 and 2-3 of a four-character field, so 0123 gives 1.23.
            Version = data.substring(6, 10).substring(1, 2) + "." + data.substring(6, 10).substring(2, 4);
            // Two bytes are decoded as text, then ten hex characters are kept as they stand, so
            // 4142 and 0011223344 give AB0011223344.
            ID = new String(HexUtil.hexStringToBytes(data.substring(12, 16))) + data.substring(16, 26);


            // The sum is scaled in integer math before dividing by 1000.0, so byte 64 (100) gives
            // 300 * 10 / 1000.0 = 3.0.
            Voltage = (Integer.parseInt(data.substring(26, 28), 16) + 200) * 10 / (double) 1000;

            // Characters 2-3 give the lock level, 4 USB, 5 data full and 6-7 the record state.
            // 00011010 gives lock 1, USB true, data full false and state 2, Recording.
            String strLockRecord = HexUtil.formatBinaryString(data.substring(28, 30));
            Locklevel = Integer.parseInt(strLockRecord.substring(2, 4), 2);
            USBPlugIn = Integer.parseInt(strLockRecord.substring(4, 5), 2) == 1;
            DataFull = Integer.parseInt(strLockRecord.substring(5, 6), 2) == 1;


            int mDeviceRecord = Integer.parseInt(strLockRecord.substring(6, 8), 2);

            if (mDeviceRecord == 1) {
                RecordStatus = DeviceRecordType.Delay;
            } else if (mDeviceRecord == 2) {
                RecordStatus = DeviceRecordType.Recording;
            } else if (mDeviceRecord == 3) {
                RecordStatus = DeviceRecordType.Stop;
            } else {
                RecordStatus = DeviceRecordType.Initialize;
            }


            String strBattery = HexUtil.formatBinaryString(data.substring(30, 32));
            // Only slot 0 is written; slot 1 keeps -1.
            AlarmStatus[0] = Integer.parseInt(strBattery.substring(6, 8), 2);


            String strTemperatureUnits = HexUtil.formatBinaryString(data.substring(32, 34));
            // Low characters 11 disable the sensor and keep the previous unit; 01 selects F, while
            // 00 and 10 select C.
            if (strTemperatureUnits.substring(6, 8).equals("11")) {

                SensorEnable = false;
            } else {
                SensorEnable = true;
                if (HexUtil.formatBinaryString(data.substring(32, 34)).substring(6, 8).equals("01")) {
                    TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    TemperatureUnitTypeID = TemperatureUnitType.C;
                }
            }


            if (SensorEnable) {

                // sign bit followed by magnitude in tenths of a degree
                String strTemperature = HexUtil.formatBinaryString(data.substring(36, 38)) + HexUtil.formatBinaryString(data.substring(34, 36));
                // A high byte of FE keeps the previous Temperature, which is -1000 before any
                // reading. Otherwise the high then low byte form 16 bits, so 80 FA gives sign 1,
                // magnitude 250 and -25.0.
                if (!data.substring(36, 38).equals("FE")) {
                    if (strTemperature.substring(0, 1).equals("1")) {
                        Temperature = Integer.parseInt("0" + strTemperature.substring(1), 2) / (double) 10 * -1;
                    } else {

                        Temperature = Integer.parseInt("0" + strTemperature.substring(1), 2) / (double) 10;
                    }
                }
            }

            return true;

        } catch (Exception ex) {
            // Fields assigned before the exception keep their new values even though false is
            // returned.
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

    public boolean getUSBPlugIn() {
        return USBPlugIn;
    }

    public boolean getDataFull() {
        return DataFull;
    }

    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    /**告警状态*/
    private int[] AlarmStatus = new int[]{0, -1};

    /**传感器启用*/
    private boolean SensorEnable = true;

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;

    private double Temperature = -1000;

    /**
     * Returns the array itself, so writes by the caller change this device's state.
     */
    public int[] getAlarmStatus() {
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

    private double Humidity = -1000;

    public double[] TemperatureRange = new double[]{0, 0};

    public double[] getTemperatureRange() {
        return TemperatureRange;
    }

    public double getHumidity() {
        // Values outside 0-100, including the initial -1000, read as -1000.
        if (Humidity < 0 || Humidity > 100) {
            return -1000;
        }

        return Humidity;
    }
}
