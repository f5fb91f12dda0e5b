/*
 * Builds a summary of one logged run: it holds device and configuration details, the readings and
 * the alarm settings, and derives the time span, reading count, per-channel maximum, minimum,
 * average and MKT, plus alarm tags. Generate does the work. It computes statistics through
 * MathUtil, then picks an alarm pass by DeviceTypeID that rewrites the data type of matching
 * readings and sets Status to 1 when any check fires. Filter clones the report, keeps only the
 * readings inside a time window and runs Generate on the copy. Readings are shared objects, so
 * tags written through one report show in every list that holds them. A value of -1000 means no
 * value.
 */
package com.dralaro.btlogger.app_code.Model;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.BaseDevice;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Utils.MathUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * A mutable value object whose public fields are read and written directly. No field is recomputed
 * on its own, so Generate must be called after DataList or the alarm lists change. Implementing
 * Cloneable lets clone, which Filter uses, call Object.clone without it throwing.
 */
public class Report
        implements Cloneable
{
    /**
     * Log tag passed to LogUtil.e by Generate and Filter. It is an instance field, so each copy
     * made by clone carries it too.
     */
    public final String TAG = "Report";

    /**
     * Fills every field with a neutral value: text fields null, types Unknown, times and counts 0,
     * statistics -1000 and lists empty. ID is not set here and stays 0.
     */
    public Report()
    {
        this.DeviceID = null;
        this.SerialID = null;
        // Unknown sends Generate to the per-reading alarm pass until the device constructor sets
        // the real type.
        this.DeviceTypeID = DeviceType.Unknown;
        this.DeviceName = null;
        this.Version = null;
        this.Mac = null;
        this.TemperatureUnitTypeID = TemperatureUnitType.C;
        this.LoggingInterval = 0;
        this.StartDelay = 0;
        this.StartMode = 0;
        this.RecordStatus = DeviceRecordType.Unknown;
        this.Description = null;
        // BeginTime and EndTime stay 0 until Generate runs on a non-empty list; an empty list
        // leaves them unchanged.
        this.BeginTime = 0;
        this.EndTime = 0;
        this.TotalCount = 0;
        this.TotalTime = 0;
        // -1000 is the shared no-value marker. Filter writes the same value back before
        // regenerating, and Generate only replaces the maximum, minimum and average fields when
        // the run has readings.
        this.T_Max = -1000;
        this.T_Min = -1000;
        this.T_Average = -1000;
        // MKT and MKT1 must start at or below -1000, because Generate computes them only in that
        // case and otherwise keeps whatever value is already set.
        this.MKT = -1000;
        this.H_Max = -1000;
        this.H_Min = -1000;
        this.H_Average = -1000;
        this.T1_Max = -1000;
        this.T1_Min = -1000;
        this.T1_Average = -1000;
        this.MKT1 = -1000;

        // Status 0 means no alarm was found; Generate sets it to 1 when any reading is tagged.
        this.Status = 0;
        // Date.getTime gives milliseconds since the epoch, so CreateTime records when this object
        // was built. A copy made by Filter keeps the source's value.
        this.CreateTime = (new Date()).getTime();
        // Non-null empty lists let Generate return early and GetMarks return an empty list instead
        // of failing on null.
        this.DataList = new ArrayList<>();
        this.TempAlarmList = new ArrayList<>();
        this.TempAlarmList1 = new ArrayList<>();
        this.RhAlarmList = new ArrayList<>();
    }

    /**
     * Starts from the defaults, then takes identity fields from the device and logging settings
     * from config. SerialID, RecordStatus and the alarm lists keep their defaults, so a caller
     * must fill the alarm lists before Generate can tag anything. A null device or config throws
     * when its first getter or field is read.
     */
    public Report(BaseDevice device, Config config)
    {
        // Must come first so the defaults, including empty lists and -1000 statistics, are in
        // place before the copied fields replace some of them.
        this();

        this.DeviceID = device.getID();
        this.DeviceTypeID = device.getDeviceType();
        this.DeviceName = device.getName();
        this.Version = device.getVersion();
        this.Mac = device.getMac();
        // LoggingInterval is multiplied by counts of out-of-range readings and compared with alarm
        // delays, so it and the delays need to be in the same unit for the delays to mean what
        // they say.
        this.TemperatureUnitTypeID = config.TemperatureUnitTypeID;
        this.LoggingInterval = config.LoggingInterval;
        this.StartDelay = config.StartDelay;
        this.StartMode = config.StartMode;

        this.Description = config.Description;
    }

    /**
     * Not assigned by either constructor, so it is 0 until a caller sets it.
     */
    public int ID;

    public String DeviceID;

    public String SerialID;

    /**
     * Selects the alarm pass in Generate. The four TempU06L types, BT06 and MTD801 have their own
     * passes. Every other value, Unknown included, uses the per-reading pass without delay.
     */
    public DeviceType DeviceTypeID;

    public String DeviceName;

    public String Version;

    public String Mac;

    public TemperatureUnitType TemperatureUnitTypeID;

    /**
     * Time per reading. Generate multiplies it by a run length or a total count to compare with an
     * alarm delay, so a value of 0 makes every product 0.
     */
    public long LoggingInterval;

    public long StartDelay;

    public int StartMode;

    /**
     * Starts as Unknown and is not set by either constructor or by Generate.
     */
    public DeviceRecordType RecordStatus;

    public String Description;

    /**
     * Taken from the first entry of DataList as it stands, without sorting, so it is the earliest
     * time only if the list is in time order.
     */
    public long BeginTime;

    /**
     * Creation time of the last entry in DataList, taken the same way as BeginTime.
     */
    public long EndTime;

    /**
     * List size, which counts null entries even though the statistics skip them.
     */
    public int TotalCount;

    /**
     * Span between BeginTime and EndTime divided by 1000 and truncated, or 0 when the span is not
     * positive.
     */
    public long TotalTime;

    /**
     * Highest temperature over non-null readings; -1000 until Generate runs on a non-empty list.
     */
    public double T_Max;

    public double T_Min;

    public double T_Average;

    /**
     * Computed by MathUtil.calcMKT from temperatures only while still at or below -1000, so a
     * value set beforehand survives Generate.
     */
    public double MKT;

    /**
     * Humidity statistics, filled by Generate from getHumidity of each non-null reading.
     */
    public double H_Max;

    public double H_Min;

    public double H_Average;

    /**
     * Statistics of the second temperature channel, read through getTemperature1.
     */
    public double T1_Max;

    public double T1_Min;

    public double T1_Average;

    /**
     * Follows the same rule as MKT, but uses getTemperature1 values.
     */
    public double MKT1;

    /**
     * 0 after a Generate that tagged nothing, 1 once any alarm pass tags a reading. A failed
     * Generate leaves whatever value it had reached.
     */
    public int Status;

    public long CreateTime;

    /**
     * Readings the report is built from. Generate both reads them and changes their data type in
     * place, and a copy made by Filter shares the same reading objects.
     */
    public List<LoggingData> DataList;

    /**
     * Temperature alarm settings. Which entries are used depends on DeviceTypeID: only index 0 for
     * BT06, indexes 0 and 1 for the TempU06L types and MTD801, and every entry for other types.
     */
    public List<AlarmSetting> TempAlarmList;

    public List<AlarmSetting> TempAlarmList1;

    /**
     * Humidity alarm settings. Only index 0 is used, and only for BT06 and MTD801.
     */
    public List<AlarmSetting> RhAlarmList;

    /**
     * Recomputes span, count and statistics from DataList, then tags out-of-range readings and
     * sets Status. Readings are never set back to a normal type, so tags from an earlier call
     * remain even when this call would not set them. Errors are caught and logged rather than
     * thrown.
     */
    public void Generate()
    {
        // Reset first so an empty list reports no alarm, and a failure reports one only if a pass
        // reached Status = 1 before it.
        this.Status = 0;
        try
        {
            // An empty or null list returns here with every span and statistic field left as it
            // was, not reset to -1000.
            if (this.DataList == null || this.DataList.size() == 0)
            {
                return;
            }

            // get(0) throws on a null first entry. The catch below then ends the call with the
            // statistics not updated.
            this.BeginTime = this.DataList.get(0).getCreateTime();
            this.EndTime = this.DataList.get(this.DataList.size() - 1).getCreateTime();
            this.TotalCount = this.DataList.size();
            // Example: BeginTime 1000 and EndTime 62500 give (62500 - 1000) / 1000 = 61, with the
            // half unit dropped by integer division. Equal or reversed times give 0.
            this.TotalTime = this.EndTime - this.BeginTime > 0 ? (this.EndTime - this.BeginTime) / 1000 : 0;

            // Each statistic streams the list again and drops null entries with Objects.nonNull,
            // so a null reading in the middle is ignored here but still counted in TotalCount.
            this.T_Max = MathUtil.calcMax(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature()).toArray()
            );
            this.T_Min = MathUtil.calcMin(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature()).toArray()
            );
            this.T_Average = MathUtil.calcAverage(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature()).toArray()
            );
            // The -1000 guard lets a preset MKT stand. Filter resets it so a filtered copy
            // computes its own.
            if (this.MKT <= -1000)
            {
                this.MKT = MathUtil.calcMKT(
                        this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature()).toArray()
                );
            }

            // Humidity statistics are computed for every DeviceTypeID; the alarm passes below
            // decide separately whether humidity is checked.
            this.H_Max = MathUtil.calcMax(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getHumidity()).toArray()
            );
            this.H_Min = MathUtil.calcMin(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getHumidity()).toArray()
            );
            this.H_Average = MathUtil.calcAverage(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getHumidity()).toArray()
            );

            // The same three statistics for getTemperature1, again for every device type.
            this.T1_Max = MathUtil.calcMax(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature1()).toArray()
            );
            this.T1_Min = MathUtil.calcMin(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature1()).toArray()
            );
            this.T1_Average = MathUtil.calcAverage(
                    this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature1()).toArray()
            );
            // Same guard as MKT, so a preset MKT1 is kept.
            if (this.MKT1 <= -1000)
            {
                this.MKT1 = MathUtil.calcMKT(
                        this.DataList.stream().filter(o -> Objects.nonNull(o)).mapToDouble(o -> o.getTemperature1()).toArray()
                );
            }

            // Alarm type 0 needs consecutive out-of-range readings beyond the delay; other types count them cumulatively.
            if (this.DeviceTypeID == DeviceType.TempU06L60 ||
                    this.DeviceTypeID == DeviceType.TempU06L80 ||
                    this.DeviceTypeID == DeviceType.TempU06L100 ||
                    this.DeviceTypeID == DeviceType.TempU06L200)
            {

                // TempU06L types check up to two temperature settings, indexes 0 and 1. Each
                // setting has a high and a low limit checked against getTemperature, with one full
                // pass over DataList per check.
                if (this.TempAlarmList != null && this.TempAlarmList.size() > 0)
                {
                    AlarmSetting alarm = this.TempAlarmList.get(0);

                    // A check runs only when it is enabled and its limit is above -1000, so a
                    // limit left at the marker disables it.
                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        // hit holds the current unbroken run of readings above H and is emptied
                        // when a reading is not above it.
                        List<LoggingData> hit = new ArrayList<>();
                        // count is the total of readings above H in this pass; unlike hit, it is
                        // never reset.
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            // Readings at or below -1000 are skipped entirely. They neither extend
                            // nor break the current run, so out-of-range readings on either side
                            // of them count as one run.
                            if (data.getTemperature() > -1000)
                            {
                                // Strict comparison: a reading equal to H is in range and ends the
                                // run.
                                if (data.getTemperature() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        // Example with LoggingInterval 60 and H_DelayTime 300:
                                        // five readings above H give 5 * 60 = 300, which is not
                                        // greater, so none is tagged. The sixth gives 360 and is
                                        // tagged, as is each later reading in the same run. With a
                                        // positive LoggingInterval, a delay of 0 tags the first
                                        // reading above H.
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            // A reading already Mark or MarkAlarm becomes
                                            // MarkAlarm, so its mark stays visible to GetMarks.
                                            // Any other type is overwritten, so when several
                                            // passes fire on one reading the last one decides
                                            // between Alarm_H and Alarm_L.
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Example with LoggingInterval 60 and H_DelayTime 300:
                                        // runs of three and then four readings above H reach count
                                        // 6 at the third reading of the second run. Since 6 * 60 =
                                        // 360 > 300, that reading and every later reading above H
                                        // in this pass are tagged.
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Only the consecutive mode reads hit, but it is cleared in
                                    // both modes; count is left alone.
                                    hit.clear();
                                }
                            }
                        }
                    }

                    // Low-limit check for the same setting. It runs after the high check and keeps
                    // its own hit and count, so the two limits never share a run.
                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                // A reading equal to L is in range and breaks the run.
                                if (data.getTemperature() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        // Same delay rule as the high check, but against
                                        // L_DelayTime. With LoggingInterval 30 and L_DelayTime 90,
                                        // the fourth consecutive reading below L is the first
                                        // tagged, since 4 * 30 = 120 > 90.
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Cumulative mode: count keeps growing across breaks, so
                                        // once the total passes L_DelayTime every further reading
                                        // below L is tagged.
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    // Ends the consecutive run for the low check only.
                                    hit.clear();
                                }
                            }
                        }
                    }
                }

                // The second setting is checked on its own with the same rules, also against
                // getTemperature, so its tags may replace those of the first setting on the same
                // reading.
                if (this.TempAlarmList != null && this.TempAlarmList.size() > 1)
                {
                    AlarmSetting alarm = this.TempAlarmList.get(1);

                    // As with the first setting, a disabled check or an H at or below -1000 skips
                    // the whole scan.
                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    // H_AlarmType and L_AlarmType are read separately, so one
                                    // setting may use consecutive mode for its high limit and
                                    // cumulative mode for its low limit.
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }
            }
            else if (this.DeviceTypeID == DeviceType.BT06)
            {
                // BT06 checks temperature setting index 0 against getTemperature, then humidity
                // setting index 0 against getHumidity. Later entries in either list are not read
                // here.
                if (this.TempAlarmList != null && this.TempAlarmList.size() > 0)
                {
                    AlarmSetting alarm = this.TempAlarmList.get(0);

                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }

                // Humidity pass with the same delay rules. It runs after the temperature pass, so
                // where both fire on a reading the humidity tag is the one left.
                if (this.RhAlarmList != null && this.RhAlarmList.size() > 0)
                {
                    AlarmSetting alarm = this.RhAlarmList.get(0);

                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            // Readings whose humidity is at or below -1000 are skipped without
                            // breaking the run, as in the temperature checks.
                            if (data.getHumidity() > -1000)
                            {
                                if (data.getHumidity() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        // Example with H 65, LoggingInterval 600 and H_DelayTime
                                        // 1800, readings 70, 72, 50, 71, 73, 74: runs of two and
                                        // three give at most 3 * 600 = 1800, which is not greater,
                                        // so consecutive mode tags nothing.
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Same readings in cumulative mode: count reaches 3 at 71,
                                        // giving 1800 and no tag, then 4 at 73, giving 2400 >
                                        // 1800, so 73 and 74 are tagged.
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getHumidity() > -1000)
                            {
                                if (data.getHumidity() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        // Example with L 30 and readings 28, -1000, 25: the -1000
                                        // entry is skipped, so 28 and 25 count as two consecutive
                                        // readings below L.
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }
            }
            else if (this.DeviceTypeID == DeviceType.MTD801)
            {
                // MTD801 combines the other two passes: temperature settings 0 and 1 against
                // getTemperature, then humidity setting 0. Each of the six checks scans DataList
                // once.
                if (this.TempAlarmList != null && this.TempAlarmList.size() > 0)
                {
                    AlarmSetting alarm = this.TempAlarmList.get(0);

                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }

                // Second temperature setting for MTD801, compared with getTemperature like the
                // first.
                if (this.TempAlarmList != null && this.TempAlarmList.size() > 1)
                {
                    AlarmSetting alarm = this.TempAlarmList.get(1);

                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    // The mode is read for each reading inside the loop, but the
                                    // setting stays the same throughout, so one pass uses one
                                    // mode.
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }

                // Humidity setting 0 for MTD801 is checked last, so its tags replace earlier
                // temperature tags on the same reading.
                if (this.RhAlarmList != null && this.RhAlarmList.size() > 0)
                {
                    AlarmSetting alarm = this.RhAlarmList.get(0);

                    if (alarm.getH_Enable() && alarm.getH() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getHumidity() > -1000)
                            {
                                if (data.getHumidity() > alarm.getH())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getH_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getH_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }

                    // Low-humidity limit for MTD801; like every low check, it runs after the
                    // matching high check.
                    if (alarm.getL_Enable() && alarm.getL() > -1000)
                    {
                        List<LoggingData> hit = new ArrayList<>();
                        int count = 0;
                        for (int i = 0; i < this.DataList.size(); i++)
                        {
                            LoggingData data = this.DataList.get(i);
                            if (data.getHumidity() > -1000)
                            {
                                if (data.getHumidity() < alarm.getL())
                                {
                                    count += 1;
                                    hit.size();
                                    hit.add(data);
                                    if (alarm.getL_AlarmType() == 0)
                                    {
                                        if ((hit.size() * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        if ((count * this.LoggingInterval) > alarm.getL_DelayTime())
                                        {
                                            this.Status = 1;
                                            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                            {
                                                data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                            }
                                            else
                                            {
                                                data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    hit.clear();
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Every other device type: each reading is compared with every temperature setting
                // with no delay, and any out-of-range reading is tagged at once. Humidity settings
                // are not checked on this path.
                for (int i = 0; i < this.DataList.size(); i++)
                {
                    LoggingData data = this.DataList.get(i);

                    // A null or empty TempAlarmList skips every reading and leaves Status at 0.
                    if (this.TempAlarmList != null && this.TempAlarmList.size() > 0)
                    {
                        for (int j = 0; j < this.TempAlarmList.size(); j++)
                        {
                            AlarmSetting alarm = this.TempAlarmList.get(j);
                            // Readings at or below -1000 are skipped. Unlike the passes above, the
                            // limits themselves are not checked against -1000, only the enable
                            // flags.
                            if (data.getTemperature() > -1000)
                            {
                                // Flag records whether this setting tagged the reading, so Status
                                // is set in one place rather than in each branch.
                                boolean Flag = false;

                                // The low check runs before the high one, so a reading outside
                                // both limits of one setting ends as Alarm_H unless it is marked.
                                // A later setting in the list can overwrite either tag.
                                if (alarm.L_Enable)
                                {
                                    // No delay applies here: a single reading below L is tagged at
                                    // once, whatever L_DelayTime holds.
                                    if (data.getTemperature() < alarm.L)
                                    {
                                        Flag = true;
                                        if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                        {
                                            data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                        }
                                        else
                                        {
                                            data.setDataTypeID(LoggingData.DataType.Alarm_L);
                                        }
                                    }
                                }
                                // Example with L 2 and H 8: a reading of 9 becomes Alarm_H, 1
                                // becomes Alarm_L, and 5 keeps its type and leaves Flag false.
                                if (alarm.H_Enable)
                                {
                                    if (data.getTemperature() > alarm.H)
                                    {
                                        Flag = true;
                                        if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                                        {
                                            data.setDataTypeID(LoggingData.DataType.MarkAlarm);
                                        }
                                        else
                                        {
                                            data.setDataTypeID(LoggingData.DataType.Alarm_H);
                                        }
                                    }
                                }

                                // Status is never reset inside the loop, so one tagged reading for
                                // any setting leaves it at 1.
                                if (Flag)
                                {
                                    this.Status = 1;
                                }
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
            // Any runtime failure, such as a null reading reached by get(0) or by an alarm loop,
            // is logged and ends the call. Statistics and tags already written stay, and Status
            // keeps the value it had.
            LogUtil.e(this.TAG, "Generate: Exception => " + ex.toString());
            return;
        }
    }

    /**
     * Returns a new report covering readings whose creation time lies in [start, end], with span,
     * statistics and alarms recomputed by Generate. Returns null when this report has no readings
     * or anything fails.
     */
    public Report Filter(long start, long end)
    {
        try
        {
            if (this.DataList == null || this.DataList.size() == 0)
            {
                // Null here means there is nothing to filter; an empty window on a non-empty list
                // still returns a report.
                return null;
            }

            // Object.clone copies field values, so the copy shares this report's strings and alarm
            // lists, and also its DataList until that is replaced below.
            Report report = (Report) this.clone();
            // These resets matter when the window is empty. Generate then returns early, so the
            // copy shows count 0 and -1000 statistics, while BeginTime and EndTime, which are not
            // reset, keep the source's span.
            report.TotalCount = 0;
            report.TotalTime = 0;
            report.T_Max = -1000;
            report.T_Min = -1000;
            report.T_Average = -1000;
            // Without this reset, and the MKT1 reset below, Generate would keep the source's
            // values, since it only computes them at or below -1000.
            report.MKT = -1000;
            report.H_Max = -1000;
            report.H_Min = -1000;
            report.H_Average = -1000;
            report.T1_Max = -1000;
            report.T1_Min = -1000;
            report.T1_Average = -1000;
            report.MKT1 = -1000;

            List<LoggingData> list = new ArrayList<>();
            for (int i = 0; i < this.DataList.size(); i++)
            {
                // Entries are not null-checked; a null reading throws on getCreateTime and the
                // method returns null.
                LoggingData data = this.DataList.get(i);

                // Both bounds are inclusive. With start 1000 and end 2000, readings at 1000, 1500
                // and 2000 are kept and one at 2001 is dropped. If start is greater than end,
                // nothing is kept.
                if (data.getCreateTime() >= start && data.getCreateTime() <= end)
                {
                    list.add(data);
                }
            }
            // A fresh list, so dropping readings here does not alter this report's DataList; the
            // reading objects themselves are shared.
            report.DataList = list;
            // Tagging writes into the shared readings, so alarms found in the window also appear
            // on this report's readings. In consecutive mode a run is measured only inside the
            // window, so the window edges can shorten it. Generate also resets the copy's Status
            // before tagging.
            report.Generate();

            // Returned even when no reading fell inside the window.
            return report;
        }
        catch (Exception ex)
        {
            LogUtil.e(this.TAG, "Filter: Exception => " + ex.toString());
            // Callers get null both for an empty source and for any failure, so the result alone
            // does not tell the two apart.
            return null;
        }
    }

    /**
     * Returns the readings whose type is Mark or MarkAlarm, in DataList order, in a new list
     * holding the same objects. Generate turns a Mark reading that alarms into MarkAlarm, so
     * checking both types keeps marked readings after Generate runs.
     */
    public List<LoggingData> GetMarks()
    {
        List<LoggingData> list = new ArrayList<>();

        // DataList must not be null here; unlike Generate and Filter, this method has no null
        // check. A null entry in the list throws when its type is read.
        for (LoggingData data : this.DataList)
        {
            if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
            {
                list.add(data);
            }
        }

        // A new list on each call, so changing it does not change DataList.
        return list;
    }

    /**
     * Narrows the return type to Report while staying protected, so it is reachable only from this
     * package and subclasses. Object.clone does the copying, and because Report implements
     * Cloneable it does not throw.
     */
    @Override
    protected Report clone()
            throws CloneNotSupportedException
    {
        // Filter assigns a new DataList to the copy before calling Generate, so the copy's count
        // and span come from the window alone.
        return (Report) super.clone();
    }
}
