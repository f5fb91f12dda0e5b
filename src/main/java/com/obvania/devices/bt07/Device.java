/*
 * Turns one BLE advertisement into the state of a BT07 logger. fromBroadcast needs the base class
 * to accept the device as type BT07 and renders the scan record as uppercase hex. It then reads
 * hardware type, version, ID, voltage, status flags, alarm, unit and temperature at fixed offsets
 * in the manufacturer ("ff") field, which must begin with "23FF", two hex characters per byte. The
 * getters return whatever parsing last stored.
 */
package com.obvania.devices.bt07;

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
    /**
     * 电量 = (电压hex数转int值 + 200) * 10 mV, 以V保存
     */
    private double Voltage = -1;

    public double getVoltage() {
        return Voltage;
    }

    /**
     * 蓝牙锁等级
     */
    private int Locklevel = 0;

    public int getLocklevel() {
        return Locklevel;
    }

    private boolean DataFull = false;

    public boolean getDataFull() {
        return DataFull;
    }

    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;

    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    private int AlarmStatus = 0;

    public int getAlarmStatus() {
        return AlarmStatus;
    }

    /**
     * 传感器是否启用, 默认是启用的
     */
    private boolean SensorEnable = true;

    public boolean getSensorEnable() {
        return SensorEnable;
    }

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    /**
     * Stays -1000 until a reading is parsed; a disabled sensor or a high byte of FE keeps the
     * earlier value.
     */
    private double Temperature = -1000;

    public double getTemperature() {
        return Temperature;
    }

    public double[] TemperatureRange = {-20, 60};

    public double[] getTemperatureRange() {
        return TemperatureRange;
    }


    @Override
    public boolean fromBroadcast(BleDevice device) {
        try {
            if (!super.fromBroadcast(device)) {
                return false;
            }

            if (this.getDeviceType() != DeviceType.BT07)
                return false;

            String scanRecord = HexUtil.formatHexString(device.getScanRecord()).toUpperCase();
            List<String> values = BroadcastPacketsUtil.GetScanParam(scanRecord, "ff");
            if (values == null)
                return false;

            String manu = values.get(0).toUpperCase();
            if (!manu.substring(0, 4).equals("23FF"))
                return false;

            // Reset first so a broadcast without a usable name field leaves Name empty instead of
            // stale.
            this.Name = "";
            values = BroadcastPacketsUtil.GetScanParam(scanRecord, "09");
            if (values != null && values.size() > 0) {
                try {
                    byte[] nums = HexUtil.hexStringToBytes(values.get(0));
                    int len = nums.length;

                    //剪切 FF
                    while (len > 0 && nums[len - 1] == -1)
                        len--;
                    // 0xFF is -1 as a signed byte, so the loop drops trailing 0xFF padding; an
                    // all-0xFF field yields length 0.
                    byte[] byts = BytesUtil.TrimEnd(BytesUtil.CloneRange(nums, 0, len));
                    if (byts != null) {
                        this.Name = new String(byts);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fromBroadcast: " + values.get(0));
                }
            }

            this.HardwareType = "" + manu.substring(4, 6);
            // Version word "0105" gives "1.05", because its first hex character is dropped.
            this.Version = manu.substring(6, 10).substring(1, 2) + "." + manu.substring(6, 10).substring(2, 4);
            this.ID = manu.substring(12, 20);

            //电量 = （电压hex数转int值 + 200）* 10 mV
            //例如：电压hex数是0x83，转换为int后是131， 中间值= 131+200=331，标准值=中间值*10=3310mV=3.31V
            this.Voltage = (Integer.parseInt(manu.substring(26, 28), 16) + 200) * 10 / 1000.0;

            //状态字节: 蓝牙锁等级, 数据满标志, 记录状态
            String bit = HexUtil.formatBinaryString(manu.substring(28, 30));
            // Bits are read by position, leftmost first: for 00100110, bits 2-3 give lock level 2,
            // bit 5 sets DataFull and bits 6-7 (10) give Recording; 00 maps to Initialize.
            this.Locklevel = Integer.parseInt(bit.substring(2, 4), 2);
            this.DataFull = Integer.parseInt(bit.substring(5, 6), 2) == 1;
            int recordType = Integer.parseInt(bit.substring(6, 8), 2);
            if (recordType == 1) {
                this.RecordStatus = DeviceRecordType.Delay;
            } else if (recordType == 2) {
                this.RecordStatus = DeviceRecordType.Recording;
            } else if (recordType == 3) {
                this.RecordStatus = DeviceRecordType.Stop;
            } else {
                this.RecordStatus = DeviceRecordType.Initialize;
            }

            // Only the two lowest bits are kept, so AlarmStatus is 0 to 3.
            int AlarmType = Integer.parseInt(HexUtil.formatBinaryString(manu.substring(30, 32)).substring(6, 8), 2);
            this.AlarmStatus = AlarmType;

            // The two lowest bits: 11 turns the sensor off and skips the temperature, 01 means
            // Fahrenheit, and 00 or 10 means Celsius.
            if (HexUtil.formatBinaryString(manu.substring(32, 34)).substring(6, 8).equals("11")) {
                this.SensorEnable = false;
            } else {
                this.SensorEnable = true;
            }

            if (this.SensorEnable) {
                if (HexUtil.formatBinaryString(manu.substring(32, 34)).substring(6, 8).equals("01")) {
                    this.TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    this.TemperatureUnitTypeID = TemperatureUnitType.C;
                }

                // Temperature is a little-endian word in sign-and-magnitude tenths: the byte at
                // 36-38 is high and 34-36 is low, the top bit is the sign and the other 15 bits
                // the size. E.g. low FA, high 00 is 25.0 and low FA, high 80 is -25.0; a high byte
                // of FE leaves Temperature as it was.
                String strTemp1 = HexUtil.formatBinaryString(manu.substring(36, 38)) + HexUtil.formatBinaryString(manu.substring(34, 36));
                if (!manu.substring(36, 38).equals("FE")) {
                    if (strTemp1.substring(0, 1).equals("1")) {
                        this.Temperature = Integer.parseInt("0" + strTemp1.substring(1), 2) / 10.0 * (-1);
                    } else {
                        this.Temperature = Integer.parseInt("0" + strTemp1.substring(1), 2) / 10.0;
                    }
                }
            }

            return true;
        } catch (Exception ex) {
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }
    }
}
