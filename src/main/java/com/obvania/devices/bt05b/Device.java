/*
 * Decodes a BLE scan record into battery, temperature and alarm values for the BT05B type, after
 * BaseDevice.fromBroadcast has accepted it. The first entry GetScanParam yields for "16" is read
 * as a hex string with fixed character offsets. Version must be at least 13. Fields persist across
 * calls, so values not present in a broadcast stay as last decoded, and Temperature starts at
 * -1000.
 */
package com.obvania.devices.bt05b;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.List;

public class Device extends BaseDevice implements IDevice {
    public final String TAG="Device";
    /**
     * 电池电量
     */
    private int Battery;
    /**
     * 温度
     */
    private double Temperature = -1000;
    public double getTemperature() { return Temperature; }

    /**
     * 电池电量
     */
    public int getBattery() {return Battery;}

    /**
     * 报警状态 int[温度,报警]
     */
    private int[] AlarmStatus = {(byte) 0x00, (byte)(0xFF & 0xFF)};
    /**
     * Hands out the live array rather than a copy. The second slot holds -1, from the (byte) cast
     * of 0xFF, and is never written by fromBroadcast.
     */
    public int[] getAlarmStatus() { return AlarmStatus; }

    /**
     * 扫描数据转记录仪
     */
    @Override
    public boolean fromBroadcast(BleDevice device) {
        try {
            if(!super.fromBroadcast(device))return false;

            if(getDeviceType()!= DeviceType.BT05B) return false;

            String HexString= HexUtil.formatHexString(device.getScanRecord()).toUpperCase();

            //region 数据解析，参数赋值
            List<String> w= BroadcastPacketsUtil.GetScanParam(HexString,"16");
            if(w ==null)return false;
            String info = w.get(0).toUpperCase();

            HardwareType = info.substring(6,10).toUpperCase();

            Version = info.substring(10,12);
            // A non-numeric version throws NumberFormatException, which the catch turns into
            // false. A version below 13 returns false with HardwareType already updated.
            if(Integer.parseInt(Version)< 13)return false;

            ID = info.substring(12,20);
            Battery = Integer.parseInt(info.substring(20,22),16);//电池电量

            Integer DataLen =Integer.parseInt(info.substring(22,24),16);//自定义数据长度

            if(DataLen==4){
                String Data = info.substring(24,26);//8位数据域
                Data=HexUtil.formatBinaryString(Data);
                if(Data.substring(0,1).equals("0")){//首位为0时解析温度
                    int Sign=1;
                    if(Data.substring(1,2).equals("1")) Sign=-1; //符号位 正负
                    // Drops the flag and sign bits and pads the remaining six bits to a byte. For
                    // example, 0x05 followed by 0xDC yields "05DC" = 1500, giving +15.00.
                    Data = Data.substring(2,8);
                    Data ="00"+  Data;
                    Data =HexUtil.formatHexString(HexUtil.binaryStringToBytes(Data)) +info.substring(26,28);
                    Temperature = Integer.parseInt(Data,16)  /100.00 * Sign;//摄氏度
                }
            }

            // The status byte is read only when the broadcast is long enough to hold it.
            Integer Status = 28 + (DataLen * 2);
            // With DataLen 4 this needs at least 38 characters, and the status byte is characters
            // 36-38. A shorter string leaves AlarmStatus untouched.
            if(info.length() >= Status + 2)
            {
                String Data = info.substring(Status,Status + 2);
                Data=HexUtil.formatBinaryString(Data);
                // Bit 6 sets the alarm to 3, and a clear bit resets it to 0.
                if(Data.substring(1,2).equals("1")) AlarmStatus[0] = 3;
                else AlarmStatus[0] = 0;
            }
            //endregion
            return  true;
        }catch (Exception ex){
            // Whatever was assigned before the exception stays changed; only the return value
            // signals the failure.
            Log.e(TAG, "fromScanData => "+ex.toString());
            return false;
        }
    }
}
