/*
 * Fills a device's identity from either a BLE advertisement or an NFC tag, then maps the stored
 * hardware code to a DeviceType. fromBroadcast parses a hex string of the scan record, picks one
 * of four layouts and returns false on any unmatched or malformed record. fromNfcBroadcast takes
 * its fields from the tag's MAC and first tag type. getDeviceType reads HardwareType from either
 * path.
 */
package com.obvania.devices;

import android.util.Log;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.nfc.core.NfcType;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.utils.BroadcastPacketsUtil;

import java.util.Date;
import java.util.List;

public class BaseDevice {

    /**
     * -1000 marks that no signal strength has been read, since NFC parsing never sets it.
     */
    public int Rssi = -1000;
    public long DeviceTime = 0;

    public String ID;
    public String Name;
    public String Mac;
    public String HardwareType;
    public String Version;

    public boolean fromBroadcast(BleDevice device)
    {
        try {
            if (device == null || device.getScanRecord() == null || device.getScanRecord().length == 0)
                return false;

            String scanRecord = HexUtil.formatHexString(device.getScanRecord()).toUpperCase();
            // m takes the first value found for type "16" and s the first for type "ff". An empty
            // list makes get(0) throw, and the catch turns that into false.
            List<String> manufacturerPacket = BroadcastPacketsUtil.GetScanParam(scanRecord, "16");
            List<String> serviceDataPacket = BroadcastPacketsUtil.GetScanParam(scanRecord, "ff");
            if (manufacturerPacket == null && serviceDataPacket == null) {
                return false;
            }
            String m = null;
            String s = null;
            if (manufacturerPacket != null) {
                m = manufacturerPacket.get(0).toUpperCase();
            }
            if (serviceDataPacket != null) {
                s = serviceDataPacket.get(0).toUpperCase();
            }
            Name = "";
            // The s layouts are tested before the m layouts, so s wins when both match. For s
            // "2308040102...", HardwareType is "04" and the digits "0102" give Version "1" + "." +
            // "02" = "1.02". A string that is too short throws and the method returns false.
            if (s != null && s.substring(0, 4).equals("2308")) {
                HardwareType = s.substring(4, 6);
                Version = s.substring(6, 10).substring(1, 2) + "." + s.substring(6, 10).substring(2, 4);
                if (device.getName() != null)
                    Name = device.getName();
            } else if (s != null && s.substring(0, 4).equals("23FF")) {
                HardwareType = s.substring(4, 6);
                Version = s.substring(6, 10).substring(1, 2) + "." + s.substring(6, 10).substring(2, 4);
            } else if (m != null && m.substring(4, 6).equals("A0")) {
                HardwareType = "A0";
                Version = "" + Integer.parseInt(m.substring(6, 8), 16);
                if (device.getName() != null)
                    Name = device.getName();
            } else if(m != null && (m.substring(6,10).equals("3901") || m.substring(6,10).equals("3A01") || m.substring(6,10).equals("3C01") || m.substring(6,10).equals("3A04"))){
                HardwareType = m.substring(6,10);
                Version = ""+Integer.parseInt(m.substring(10,12),16);

                if (device.getName() != null)
                    Name = device.getName();
            }
            else
                return false;

            // These are set only on success, and ID is never set by this path.
            Mac = device.getMac();
            Rssi = device.getRssi();
            DeviceTime = new Date().getTime();

            return true;
        }
        catch (Exception ex)
        {
            Log.e("BaseDevice","fromBroadcast => "+ex.toString());
            return false;
        }
    }

    public boolean fromNfcBroadcast(NfcDevice device)
    {
        if(device == null)
            return false;

        try {
            // ID is the MAC without colons; for example, "04:A1:B2" gives "04A1B2". A null MAC or
            // an empty tag list throws and returns false.
            ID = device.getMac().replace(":","");
            HardwareType = ((NfcType) device.getTagType().get(0)).toString();
            Version = "1.0";
            Mac = device.getMac();
            DeviceTime = new Date().getTime();
            return true;
        }
        catch (Exception ex)
        {
            Log.e("BaseDevice","fromNfcBroadcast => "+ex.toString());
            return false;
        }
    }

    //region GET

    public String getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getMac() {
        return Mac;
    }

    public String getHardwareType() {
        return HardwareType;
    }

    public String getVersion() {
        return Version;
    }

    public int getRssi() {
        return Rssi;
    }

    public long getDeviceTime() {
        return DeviceTime;
    }

    /**
     * Exact codes are checked first, then substring checks. The order decides overlaps, so a code
     * holding both "05" and "10" maps to TempU02B.
     */
    public DeviceType getDeviceType()
    {
        DeviceType result = DeviceType.Unknown;
        if(HardwareType == null || HardwareType.equals(""))
            return result;
        if(HardwareType.equals("3901"))
            result =  DeviceType.BT04;
        else if(HardwareType.equals("3A01"))
            result =  DeviceType.BT05;
        else if(HardwareType.equals("3C01"))
            result =  DeviceType.BT04B;
        else if(HardwareType.equals("3A04"))
            result =  DeviceType.BT05B;
        else if(HardwareType.equals("A0"))
            result = DeviceType.BT10;
        else if(HardwareType.equals("04"))
            result = DeviceType.TempU06L60;
        else if(HardwareType.equals("07"))
            result = DeviceType.TempU06L100;
        else if(HardwareType.equals("08"))
            result = DeviceType.TempU06L200;
        else if(HardwareType.equals("09"))
            result = DeviceType.BT06;
        else if(HardwareType.equals("0A"))
            result = DeviceType.BT03;
        else if(HardwareType.contains("NfcA"))
            result = DeviceType.NFC01;
        else if(HardwareType.contains("NfcV"))
            result = DeviceType.NFC02;
        else if(HardwareType.contains("05"))
            result = DeviceType.TempU02B;
        else if(HardwareType.contains("0B"))
            result = DeviceType.BT07;
        else if(HardwareType.contains("10"))
            result = DeviceType.MTD801;
        else
            result = DeviceType.Unknown;

        return result;
    }



    //endregion

}
