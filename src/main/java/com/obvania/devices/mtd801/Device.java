/*
 * Turns one BLE advertisement into the state of an MTD801 logger with three channels: temperature,
 * humidity and a second temperature. fromBroadcast needs the base class to accept the device as
 * type MTD801. It then reads the manufacturer ("ff") field of the uppercase-hex scan record, which
 * must begin with "23FF", at fixed offsets of two hex characters per byte. The sensor byte at
 * 32-34 carries the channels' enable bits and the unit; an enabled channel parses its own
 * little-endian word, while a disabled one keeps its last reading. The getters hand out the same
 * arrays that parsing writes into.
 */
package com.obvania.devices.mtd801;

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

import java.util.Arrays;
import java.util.List;

/**
 * mtd801 设备模型信息, 继承与BaseDevice
 */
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

    /**
     * 报警状态, 三个通道各一个值
     */
    private int[] AlarmStatus = {0, 0, 0};

    public int[] getAlarmStatus() {
        return AlarmStatus;
    }

    /**
     * 传感器是否启用, 默认是启用的
     * 索引:0 temp 1:hum 2:temp2
     */
    private boolean[] SensorEnables = {true, true, true};

    public boolean[] getSensorEnables() {
        return SensorEnables;
    }

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    /**
     * Channel 0 reading: -1000 until parsed, -1001 for raw word 8000 and -1002 for 7FFF; FFFF and
     * FE00 leave it unchanged.
     */
    private double Temperature = -1000;

    public double getTemperature() {
        return Temperature;
    }

    /**
     * Channel 2 reading, with the same defaults and special values.
     */
    private double Temperature1 = -1000;

    public double getTemperature1() {
        return Temperature1;
    }

    /**
     * 湿度只有0到100是有效值, 无效值为-1000
     */
    private double Humidity = -1000;

    public double getHumidity() {
        // Out-of-range values, the -1000 default included, come back as -1000; a raw 1023 parses
        // to 102.3 and is reported as -1000.
        if (this.Humidity < 0 || this.Humidity > 100) {
            return -1000;
        } else {
            return this.Humidity;
        }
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

            if (this.getDeviceType() != DeviceType.MTD801)
                return false;

            String scanRecord = HexUtil.formatHexString(device.getScanRecord()).toUpperCase();
            List<String> values = BroadcastPacketsUtil.GetScanParam(scanRecord, "ff");
            // An empty list passes this check; get(0) then throws and the outer catch returns
            // false.
            if (values == null)
                return false;

            String manu = values.get(0).toUpperCase();
            if (!manu.substring(0, 4).equals("23FF"))
                return false;

            // Reset first so a broadcast without a usable name field leaves Name empty, not stale.
            this.Name = "";
            values = BroadcastPacketsUtil.GetScanParam(scanRecord, "09");
            if (values != null && values.size() > 0) {
                try {
                    byte[] nums = HexUtil.hexStringToBytes(values.get(0));
                    int len = nums.length;

                    //剪切 FF
                    while (len > 0 && nums[len - 1] == -1)
                        len--;
                    byte[] byts = BytesUtil.TrimEnd(BytesUtil.CloneRange(nums, 0, len));
                    if (byts != null) {
                        this.Name = new String(byts);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "fromBroadcast: " + values.get(0));
                }
            }

            this.HardwareType = "" + manu.substring(4, 6);
            this.Version = manu.substring(6, 10).substring(1, 2) + "." + manu.substring(6, 10).substring(2, 4);

            // Two bytes are decoded as text with the platform default charset, followed by the
            // next five bytes as ten hex characters.
            this.ID = new String(HexUtil.hexStringToBytes(manu.substring(12, 16))) + manu.substring(16, 26);

            //电量 = （电压hex数转int值 + 200）* 10 mV
            //例如：电压hex数是0x83，转换为int后是131， 中间值= 131+200=331，标准值=中间值*10=3310mV=3.31V
            this.Voltage = (Integer.parseInt(manu.substring(26, 28), 16) + 200) * 10 / 1000.0;

            //状态字节: 蓝牙锁等级, 数据满标志, 记录状态
            String bit = HexUtil.formatBinaryString(manu.substring(28, 30));
            // Bits are read leftmost first: 2-3 give the lock level, 5 gives DataFull and 6-7 give
            // the record state (1 Delay, 2 Recording, 3 Stop, 0 Initialize).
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

            String bitAlarmType = HexUtil.formatBinaryString(manu.substring(30, 32));
            // Three 2-bit alarm values are packed from the low end: for 00100111, channel 0 gets
            // 3, channel 1 gets 1 and channel 2 gets 2.
            this.AlarmStatus[0] = Integer.parseInt(bitAlarmType.substring(6, 8), 2);
            this.AlarmStatus[1] = Integer.parseInt(bitAlarmType.substring(4, 6), 2);
            this.AlarmStatus[2] = Integer.parseInt(bitAlarmType.substring(2, 4), 2);

            //特殊值: 8000 -> -1001, 7FFF -> -1002, 其它保持原值
            String[] beyond = {"FFFF", "FE00", "8000", "7FFF"};
            String bitTempSensorEnable = HexUtil.formatBinaryString(manu.substring(32, 34));
            // Lowest two bits: 11 disables channel 0; otherwise 01 means Fahrenheit and 00 or 10
            // means Celsius, so the unit only changes while channel 0 is on.
            if (bitTempSensorEnable.substring(6, 8).equals("11")) {
                this.SensorEnables[0] = false;
            } else {
                this.SensorEnables[0] = true;
                if (bitTempSensorEnable.substring(6, 8).equals("01")) {
                    this.TemperatureUnitTypeID = TemperatureUnitType.F;
                } else {
                    this.TemperatureUnitTypeID = TemperatureUnitType.C;
                }

                String strTemp1 = manu.substring(36, 38) + manu.substring(34, 36);
                // Sign-and-magnitude tenths, high byte first: high 80, low 0A gives -1.0; high 00,
                // low 0A gives 1.0.
                String strTemp = HexUtil.formatBinaryString(manu.substring(36, 38)) + HexUtil.formatBinaryString(manu.substring(34, 36));
                if (!Arrays.asList(beyond).contains(strTemp1)) {
                    if (strTemp.substring(0, 1).equals("1")) {
                        this.Temperature = Integer.parseInt("0" + strTemp.substring(1), 2) / 10.0 * (-1);
                    } else {
                        this.Temperature = Integer.parseInt("0" + strTemp.substring(1), 2) / 10.0;
                    }
                } else {
                    if (strTemp1.equals("8000")) {
                        this.Temperature = -1001;
                    }
                    if (strTemp1.equals("7FFF")) {
                        this.Temperature = -1002;
                    }
                }
            }

            String bitHumiSensorEnable = HexUtil.formatBinaryString(manu.substring(32, 34));
            // Bit 5 enables humidity, an unsigned word in tenths at 38-42: low 2C, high 02 (556)
            // gives 55.6; a high byte of FE keeps the earlier value.
            if (bitHumiSensorEnable.substring(5, 6).equals("0")) {
                this.SensorEnables[1] = false;
            } else {
                this.SensorEnables[1] = true;
                String strOtherData = HexUtil.formatBinaryString(manu.substring(40, 42)) + HexUtil.formatBinaryString(manu.substring(38, 40));
                if (!manu.substring(40, 42).equals("FE")) {
                    this.Humidity = Integer.parseInt(strOtherData, 2) / 10.0;
                }
            }

            String bitTempSensorEnable1 = HexUtil.formatBinaryString(manu.substring(32, 34));
            // Bit 4 enables the second temperature, read from 42-46 with the same layout and
            // special values as the first.
            if (bitTempSensorEnable1.substring(4, 5).equals("0")) {
                this.SensorEnables[2] = false;
            } else {
                this.SensorEnables[2] = true;
                String strTemp1 = manu.substring(44, 46) + manu.substring(42, 44);
                String strTemp = HexUtil.formatBinaryString(manu.substring(44, 46)) + HexUtil.formatBinaryString(manu.substring(42, 44));
                if (!Arrays.asList(beyond).contains(strTemp1)) {
                    if (strTemp.substring(0, 1).equals("1")) {
                        this.Temperature1 = Integer.parseInt("0" + strTemp.substring(1), 2) / 10.0 * (-1);
                    } else {
                        this.Temperature1 = Integer.parseInt("0" + strTemp.substring(1), 2) / 10.0;
                    }
                } else {
                    if (strTemp1.equals("8000")) {
                        this.Temperature1 = -1001;
                    }
                    if (strTemp1.equals("7FFF")) {
                        this.Temperature1 = -1002;
                    }
                }
            }
            return true;
        } catch (Exception ex) {
            // Any error, such as a field shorter than the offsets read, is logged and returns
            // false; fields already set keep their new values.
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }

    }
}
