/*
 * Turns a received BLE or NFC advertisement into one set of readings, whatever the device model.
 * fromBroadcast first lets the base class accept the advertisement and then, based on the device
 * type, hands it to that model's parser and copies the readings that model supports into the
 * fields. Readings a model lacks stay at their sentinels: -1000 for numbers and -1 for lock level
 * and status slots. BroadcastUpdate lets a longer-lived instance take every reading from a freshly
 * parsed one, and the getters, notably getBatteryBar and getHumidity, turn raw values into display
 * values.
 */
package com.dralaro.btlogger.app_code.Model;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.nfc.data.NfcDevice;

import java.util.Date;

public class BroadcastDevice extends BaseDevice {

    /**
     * Battery voltage in volts; -1000 means the model reported none, and getBatteryBar checks for
     * that before applying its voltage thresholds.
     */
    private double Voltage=-1000;

    /**
     * Battery percentage, filled by the BT04, BT04B, BT05 and BT05B branches; -1000 marks it as
     * absent.
     */
    private int Battery=-1000;

    /**
     * Stays Celsius until a parser that reports a unit overwrites it.
     */
    private TemperatureUnitType TemperatureUnitTypeID=TemperatureUnitType.C;
    private double Temperature=-1000;//溫度
    /**
     * Second temperature, filled only for MTD801; it stays -1000 for the other models.
     */
    private double Temperature1=-1000;//溫度1
    /**
     * Raw value; getHumidity turns anything outside 0 to 100, including this -1000 default, into
     * -1000.
     */
    private double Humidity=-1000;//相對濕度

    /**
     * Stays -1 for BT04, BT04B, BT05, BT05B, TempU02B and NFC01, whose branches never set it.
     */
    private int Locklevel=-1;//鎖定層級

    /**
     * BT04, BT04B, BT05, BT05B and NFC01 reset this to Unknown on every successful parse.
     */
    private DeviceRecordType RecordStatus=DeviceRecordType.Unknown;//記錄狀態

    /**
     * Slot 0 is temperature and slot 1 humidity, with -1 when absent; BT03 and BT07 report one
     * value, which goes into slot 0 with -1 in slot 1.
     */
    private int[] AlarmStatus={-1,-1};//警報狀態{溫度,溼度}

    /**
     * Each slot becomes 1 or 0 once a U06L, BT06, BT03, BT07 or MTD801 parse fills it; models
     * without a USB flag get 0 in slot 0, not -1.
     */
    private int[] DeviceStatus={-1,-1};//狀態{USB插入,資料已滿}

    /**
     * Milliseconds since the epoch from the local clock, restamped on each successful parse or
     * BroadcastUpdate rather than taken from the advertisement.
     */
    private long LastActiveTime=0;

    public BroadcastDevice() {
    }

    /**
     * Returns true only when the base class accepts the advertisement, its device type matches a
     * branch below and that model's parser also accepts it. Otherwise it returns false and the
     * readings copied below keep their old values. Each branch parses the same BleDevice a second
     * time with a fresh model parser, and Rssi is not copied on this path.
     */
    @Override
    public boolean fromBroadcast(BleDevice device) {
        if(super.fromBroadcast(device)) {

            // BT04 and BT04B report a battery percentage instead of a voltage, and no record
            // status, so RecordStatus is forced to Unknown.
            if(this.getDeviceType() == DeviceType.BT04) {

                com.obvania.devices.bt04.Device tmp=new com.obvania.devices.bt04.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Battery=tmp.getBattery();
                    this.RecordStatus=DeviceRecordType.Unknown;
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT04B) {

                com.obvania.devices.bt04b.Device tmp=new com.obvania.devices.bt04b.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Battery=tmp.getBattery();
                    this.RecordStatus=DeviceRecordType.Unknown;
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT05) {

                // BT05 and BT05B carry no humidity, so Humidity is left untouched and stays -1000
                // on a fresh object.
                com.obvania.devices.bt05.Device tmp=new com.obvania.devices.bt05.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Temperature=tmp.getTemperature();
                    this.Battery=tmp.getBattery();
                    this.RecordStatus=DeviceRecordType.Unknown;
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT05B) {

                com.obvania.devices.bt05b.Device tmp=new com.obvania.devices.bt05b.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Temperature=tmp.getTemperature();
                    this.Battery=tmp.getBattery();
                    this.RecordStatus=DeviceRecordType.Unknown;
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.TempU06L60) {

                // The U06L models fill every reading, including both DeviceStatus flags; the L60,
                // L80, L100 and L200 branches differ only in the parser class.
                com.obvania.devices.u06L60.Device tmp=new com.obvania.devices.u06L60.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=tmp.getAlarmStatus();
                    // Booleans become 1 or 0, with slot 0 for USB plugged in and slot 1 for data
                    // full.
                    this.DeviceStatus=new int[] {tmp.getUSBPlugIn()?1:0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.TempU06L80) {

                com.obvania.devices.u06L80.Device tmp=new com.obvania.devices.u06L80.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.DeviceStatus=new int[] {tmp.getUSBPlugIn()?1:0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.TempU06L100) {

                com.obvania.devices.u06L100.Device tmp=new com.obvania.devices.u06L100.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.DeviceStatus=new int[] {tmp.getUSBPlugIn()?1:0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.TempU06L200) {

                com.obvania.devices.u06L200.Device tmp=new com.obvania.devices.u06L200.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.DeviceStatus=new int[] {tmp.getUSBPlugIn()?1:0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT06) {

                // BT06 reports humidity but no USB flag, so slot 0 of DeviceStatus is fixed at 0.
                com.obvania.devices.bt06.Device tmp=new com.obvania.devices.bt06.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();//記錄狀態
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.DeviceStatus=new int[] {0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT03) {

                // BT03 and BT07 have no humidity: Humidity is set to -1000 explicitly, and their
                // single alarm value is wrapped as {value, -1} to match the two-slot layout.
                com.obvania.devices.bt03.Device tmp=new com.obvania.devices.bt03.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=-1000;
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=new int[] {tmp.getAlarmStatus(),-1};
                    this.DeviceStatus=new int[] {0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.TempU02B) {

                // TempU02B supplies only ID, voltage and version; Name and the other readings keep
                // their previous values.
                com.obvania.devices.u02b.Device tmp=new com.obvania.devices.u02b.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.BT07) {

                com.obvania.devices.bt07.Device tmp=new com.obvania.devices.bt07.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Humidity=-1000;
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=new int[] {tmp.getAlarmStatus(),-1};
                    this.DeviceStatus=new int[] {0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
            else if(this.getDeviceType() == DeviceType.MTD801) {
                // MTD801 is the only model that fills Temperature1 as well as Temperature.
                com.obvania.devices.mtd801.Device tmp=new com.obvania.devices.mtd801.Device();

                if(tmp.fromBroadcast(device)) {
                    this.ID=tmp.getID();
                    this.Name=tmp.getName();
                    this.Voltage=tmp.getVoltage();//電壓
                    this.TemperatureUnitTypeID =tmp.getTemperatureUnitTypeID();
                    this.Temperature=tmp.getTemperature();
                    this.Temperature1=tmp.getTemperature1();
                    this.Humidity=tmp.getHumidity();
                    this.Locklevel=tmp.getLocklevel();
                    this.RecordStatus=tmp.getRecordStatus();
                    this.AlarmStatus=tmp.getAlarmStatus();
                    this.DeviceStatus=new int[] {0,tmp.getDataFull()?1:0};
                    this.Version=tmp.getVersion();
                    this.setLastActiveTime(new Date().getTime());

                    return true;
                }
            }
        }

        // Reached for unmatched device types and whenever the base or model parser rejects the
        // advertisement.
        return false;
    }

    /**
     * Accepts only NFC01, and unlike the BLE path it copies Rssi from the model parser; humidity,
     * lock level and DeviceStatus are left untouched.
     */
    @Override
    public boolean fromNfcBroadcast(NfcDevice device) {
        if(super.fromNfcBroadcast(device) && getDeviceType() == DeviceType.NFC01) {
            com.obvania.devices.nfc01.Device tmp=new com.obvania.devices.nfc01.Device();

            if(tmp.fromNfcBroadcast(device)) {

                this.ID=tmp.getID();
                this.Name=tmp.getName();
                this.Rssi=tmp.getRssi();
                this.Temperature=tmp.getTemperature();
                this.Voltage=tmp.getVoltage();
                this.RecordStatus=DeviceRecordType.Unknown;//記錄狀態
                this.AlarmStatus=tmp.getAlarmStatus();
                this.Version=tmp.getVersion();
                this.setLastActiveTime(new Date().getTime());

                return true;
            }
        }

        return false;
    }

    /**
     * Overwrites every reading with the other instance's values, sentinels included, so a reading
     * the source lacks is cleared here instead of keeping the older value. Humidity passes through
     * getHumidity, so an out-of-range source value arrives as -1000. The arrays are shared with
     * the source by reference, not copied, and LastActiveTime is stamped now rather than taken
     * from the source.
     */
    public void BroadcastUpdate(BroadcastDevice device) {
        this.Rssi=device.getRssi();

        this.Name=device.getName();
        this.ID=device.getID();
        this.Voltage=device.getVoltage();//電壓
        this.Battery=device.getBattery();
        this.TemperatureUnitTypeID =device.getTemperatureUnitTypeID();
        this.Temperature=device.getTemperature();
        this.Temperature1=device.getTemperature1();
        this.Humidity=device.getHumidity();
        this.Locklevel=device.getLocklevel();
        this.RecordStatus=device.getRecordStatus();
        this.AlarmStatus=device.getAlarmStatus();
        this.DeviceStatus=device.getDeviceStatus();
        this.Version=device.getVersion();
        this.setLastActiveTime(new Date().getTime());
    }

    public double getVoltage() {
        return Voltage;
    }

    public int getBattery() {
        return Battery;
    }

    /**
     * Maps to 1 to 4 bars using per-family voltage thresholds, or the percentage for every other
     * model. For example, a U06L at 3.45 V gives 3 (above 3.4), a BT06 at exactly 2.7 V gives 3
     * because those comparisons are inclusive, an MTD801 at 3.8 V gives 2 and a BT04 at 70 % gives
     * 3. A missing reading (-1000) skips its block and yields 4.
     */
    public int getBatteryBar() {
        if(this.getDeviceType() == DeviceType.TempU06L60 || this.getDeviceType() == DeviceType.TempU06L80 || this.getDeviceType() == DeviceType.TempU06L100 || this.getDeviceType() == DeviceType.TempU06L200) {
            if(getVoltage()>-1000) {
                if(getVoltage()>3.55) return 4;
                if(getVoltage()>3.4) return 3;
                if(getVoltage()>3.2) return 2;
                return 1;
            }
        }
        else if(this.getDeviceType() == DeviceType.BT06 || this.getDeviceType() == DeviceType.BT03 || this.getDeviceType() == DeviceType.BT07) {
            if(getVoltage()>-1000) {
                if(getVoltage()>=2.8) return 4;
                if(getVoltage()>=2.7) return 3;
                if(getVoltage()>=2.55) return 2;
                return 1;
            }
        }
        else if(this.getDeviceType() == DeviceType.MTD801) {
            if(getVoltage()>-1000) {
                if(getVoltage()>=4.2) return 4;
                if(getVoltage()>=3.9) return 3;
                if(getVoltage()>=3.7) return 2;
                return 1;
            }
        }
        else {
            if(getBattery()>-1000) {
                if(getBattery()>85) return 4;
                if(getBattery()>65) return 3;
                if(getBattery()>35) return 2;
                return 1;
            }
        }

        return 4;
    }

    public TemperatureUnitType getTemperatureUnitTypeID() {
        return TemperatureUnitTypeID;
    }

    public double getTemperature() {
        return Temperature;
    }

    public double getTemperature1() {
        return Temperature1;
    }

    public double getHumidity() {
        // Values outside 0 to 100 are reported as -1000, so 101.5 becomes -1000 while 0 and 100
        // pass through.
        return (Humidity<0 || Humidity>100)?-1000:Humidity;
    }

    public int getLocklevel() {
        return Locklevel;
    }

    public DeviceRecordType getRecordStatus() {
        return RecordStatus;
    }

    public int[] getAlarmStatus() {
        // Returns the live array, so changes made by the caller show up in this object.
        return AlarmStatus;
    }

    public int[] getDeviceStatus() {
        return DeviceStatus;
    }

    public long getLastActiveTime() {
        return LastActiveTime;
    }

    public void setLastActiveTime(long lastActiveTime) {
        LastActiveTime = lastActiveTime;
    }

    public boolean IsExternalSensor() {
        // True only for MTD801, the one model here that also reports Temperature1.
        return getDeviceType()== DeviceType.MTD801;
    }
}
