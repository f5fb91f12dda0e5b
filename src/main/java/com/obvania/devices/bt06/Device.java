/*
 * Decodes a BT06 logger's BLE advertisement into voltage, calibration level, record state, alarm
 * bits, sensor presence, unit, temperature and humidity. fromBroadcast runs the base-class parse,
 * requires DeviceType.BT06 and a first "ff" entry beginning "23FF", and refreshes Name from the
 * "09" entry. It then slices fixed two-character hex bytes and reads their bits as an 8-character
 * binary string whose first character is bit 7. Getters return whatever the last full or partial
 * parse left, since fields are not cleared between calls.
 */
package com.obvania.devices.bt06;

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
    /**
     * 电压
     */
    public double getVoltage() {
        return Voltage;
    }

    private int Locklevel = 0;

    /**
     * 校准等级
     */
    public int getLocklevel() {
        return Locklevel;
    }

    private boolean DataFull = false;

    /**
     * 数据已满
     */
    public boolean getDataFull() {
        return DataFull;
    }

    private DeviceRecordType RecordStatus = DeviceRecordType.Unknown;

    /**
     * 记录仪状态
     */
    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    /**
     * Element 0 takes bits 1-0 of the alarm byte and element 1 takes bits 3-2. getAlarmStatus
     * returns this same array.
     */
    private int[] AlarmStatus = {(byte) 0x00, (byte) 0x00};

    /**
     * 报警状态 int[温度,报警]
     */
    public int[] getAlarmStatus() {
        return AlarmStatus;
    }

    private boolean SensorEnable = true;

    /**
     * 是否有传感器
     */
    public boolean getSensorEnable() {
        return SensorEnable;
    }

    public TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;

    /**
     * 温度单位
     */
    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    /**
     * 温度
     */
    private double Temperature = -1000;

    /**
     * 温度
     */
    public double getTemperature() {
        return Temperature;
    }

    /**
     * 温度检测范围 -30~70度
     */
    public double[] TemperatureRange = new double[]{-30, 70};


    /**
     * 湿度
     */
    private double Humidity = -1000;

    /**
     * 湿度，超出0~100时返回-1000
     */
    public double getHumidity() {
        // Anything outside 0-100, including the initial -1000 and negative decoded readings, is
        // reported as -1000.
        if (Humidity < 0 || Humidity > 100) return -1000;
        return Humidity;
    }

    @Override
    public boolean fromBroadcast(BleDevice device) {
        try {
            if (!super.fromBroadcast(device)) return false;

            if (getDeviceType() != DeviceType.BT06) return false;

            String HexString = HexUtil.formatHexString(device.getScanRecord()).toUpperCase();

            List<String> w = BroadcastPacketsUtil.GetScanParam(HexString, "ff");
            if (w == null) return false;
            String ble = w.get(0).toUpperCase();
            if (!ble.substring(0, 4).equals("23FF")) return false;//包头须为23FF

            //region 数据解析，参数赋值
            Name = "";
            // Name was just cleared, so a broadcast without a readable "09" entry leaves it empty
            // rather than stale.
            w = BroadcastPacketsUtil.GetScanParam(HexString, "09");
            if (w != null && w.size() > 0) {
                try {
                    byte[] bytes = HexUtil.hexStringToBytes(w.get(0));
                    int len = bytes.length;
                    while (len > 0 && bytes[len - 1] == (byte) 0xff) len--;
                    // len now excludes trailing 0xFF padding. TrimEnd runs on the copy, and new
                    // String decodes it with the platform default charset.
                    byte[] t = BytesUtil.CloneRange(bytes, 0, len);
                    t = BytesUtil.TrimEnd(t);
                    if(t!=null)Name = new String(t);
                }catch (Exception ex){
                    // A bad name entry is only logged, and parsing continues with Name still
                    // empty.
                    Log.e(TAG, "fromBroadcast: " + w.get(0));
                }
            }

            HardwareType = "" + ble.substring(4, 6);
            // Keeps the second character and the last two of characters 6-10, so "0112" becomes
            // "1.12".
            Version = ble.substring(6, 10).substring(1, 2) + "." + ble.substring(6, 10).substring(2, 4);
            ID = ble.substring(12, 20);

            {
                String data = "";
                // Raw byte plus 200, times 10, over 1000. For example, 0x64 gives (100+200)*10 =
                // 3000 as an int, then /1000.00 = 3.0.
                Voltage = (Integer.parseInt(ble.substring(26, 28), 16) + 200) * 10/ 1000.00;//电压
                data = HexUtil.formatBinaryString(ble.substring(28, 30));
                //校准等级
                Locklevel = Integer.parseInt(data.substring(2, 4),2);
                // Character 5 is bit 2; bit 3 (character 4) is not read.
                DataFull = Integer.parseInt(data.substring(5, 6),2) == 1;
                Integer i = Integer.parseInt(data.substring(6, 8),2);  //2:Recording 3:Stop  1:Delay 0:初始状态
                if (i == 1) RecordStatus = DeviceRecordType.Delay;
                else if (i == 2) RecordStatus = DeviceRecordType.Recording;
                else if (i == 3) RecordStatus = DeviceRecordType.Stop;
                else RecordStatus = DeviceRecordType.Initialize;

                data = HexUtil.formatBinaryString(ble.substring(30, 32));
                // Only bits 3-0 of the alarm byte are used; bits 7-4 are ignored.
                AlarmStatus[0] = Integer.parseInt(data.substring(6, 8),2);     //温度
                AlarmStatus[1] = Integer.parseInt(data.substring(4, 6),2);     //报警状态

                data = HexUtil.formatBinaryString(ble.substring(32, 34));
                // Low bits 11 mean no sensor and leave the unit as it was. 01 selects F, while 00
                // and 10 both select C.
                if (data.substring(6, 8).equals("11"))SensorEnable = false;//没有温度传感器
                else {
                    SensorEnable = true;//有温度传感器
                    if (data.substring(6, 8).equals("01"))TemperatureUnitTypeID = TemperatureUnitType.F;//华氏度
                    else TemperatureUnitTypeID = TemperatureUnitType.C; //摄氏度
                }
                // Without a sensor, neither temperature nor humidity is touched, so both keep
                // earlier values.
                if (SensorEnable) {//有温度传感器
                    // The high byte (36-38) goes first, giving a 16-bit sign-magnitude value in
                    // tenths. For example, low "2C" and high "01" give 0x012C = 300, so 30.0. With
                    // "81" as the high byte, the sign bit makes it -30.0.
                    data = HexUtil.formatBinaryString(ble.substring(36, 38))+ HexUtil.formatBinaryString(ble.substring(34, 36));//温度
                    // A high byte of FE skips the update, so Temperature keeps its previous value,
                    // initially -1000.
                    if (!ble.substring(36, 38).equals("FE")) {//判断不为0xFE
                        if (data.substring(0, 1).equals("1")) {//符号位为1时为负数
                            Temperature = Integer.parseInt("0"+ data.substring(1),2)/ 10.00 * -1;
                        } else {
                            Temperature = Integer.parseInt("0"+ data.substring(1),2)/ 10.00;
                        }
                    }

                    // Humidity uses the same layout from characters 38-42. A negative result is
                    // still stored, and getHumidity then reports -1000.
                    data = HexUtil.formatBinaryString(ble.substring(40, 42))+ HexUtil.formatBinaryString(ble.substring(38, 40));//湿度
                    if (!ble.substring(40, 42).equals("FE")) {
                        if (data.substring(0, 1).equals("1")) //符号位为1时为负数
                        {
                            Humidity = Integer.parseInt( "0"+data.substring(1),2) / 10.00 * -1;
                        } else {
                            Humidity = Integer.parseInt("0"+ data.substring(1),2) / 10.00;
                        }
                    }
                }
                // Reaching here means every slice was present: up to character 34, or 42 with a
                // sensor. A shorter string throws into the catch instead.
                return true;
            }
            //endregion
        } catch (Exception ex) {
            // Fields set before the failure, such as Name, HardwareType or Voltage, keep their new
            // values.
            Log.e(TAG, "fromScanData => " + ex.toString());
            return false;
        }
    }

}
