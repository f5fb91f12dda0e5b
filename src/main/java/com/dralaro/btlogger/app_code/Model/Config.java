package com.dralaro.btlogger.app_code.Model;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.TemperatureUnitType;

import java.util.List;

/**
 * Plain holder for one saved logger configuration (a config profile). ConfigProfileCache writes
 * and reads it line by line; the config screens fill it from their controls and show it back.
 * Times and intervals are in seconds, StartTime is epoch milliseconds.
 */
public class Config {
    public TemperatureUnitType TemperatureUnitTypeID;
    public long LoggingInterval;
    public long StartDelay;
    public int StartMode;
    public long StartTime;
    public boolean StopButton;
    public boolean RepeatStart;
    public boolean FullCoverage;
    public int Locklevel;
    public String Password;
    public List<AlarmSetting> TempAlarmList;//温度报警列表
    public List<AlarmSetting> RhAlarmList;//湿度报警列表
    public List<AlarmSetting> TempAlarmList1;//外部温度报警列表
    public int TimeZone;
    public boolean DST;
    public int DateTimeFormat;
    public boolean ShowTabularData;
    public String Language;
    public String Description;

    public Config() {
    }
}
