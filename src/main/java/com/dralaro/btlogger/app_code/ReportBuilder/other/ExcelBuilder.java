/*
 * Turns a Report into a one-sheet .xls file. SaveExcel first builds every row as a comma-separated
 * string in a list, then splits each string on commas into text cells of a jxl workbook, which it
 * writes to the path GetFilePath builds from the MAC and serial id. Rows come in this order:
 * device info, summary statistics, up to six marks, an alarm table whose rows and arithmetic
 * depend on the device type, and, if enabled, every reading. The alarm scans and humidity cells
 * treat a value at or below -1000 as missing. SaveExcel resets the TemperatureUnit field at the
 * start of each call and appends it to every temperature written later in that call.
 */
package com.dralaro.btlogger.app_code.ReportBuilder.other;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.Model.Report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Holds only the device identity used to name the output file, so repeated SaveExcel calls on one
 * instance overwrite the same file.
 */
public class ExcelBuilder {
    /**
     * Fixed once at class initialisation from AppBase.ReportFolderPath. The trailing separator
     * lets GetFilePath append the file name directly.
     */
    private static final String FolderPath = AppBase.ReportFolderPath + "ReportFiles" + File.separator;

    /**
     * Mac and SerialId are used only to form the file name, where the colons of Mac are removed.
     */
    private String SerialId;
    private String Mac;

    /**
     * SaveExcel assigns this before its first use, so the initial value never reaches a row.
     */
    private String TemperatureUnit = "°C";

    /**
     * Only stores the values; no folder or file is touched until GetFilePath or SaveExcel runs.
     */
    public ExcelBuilder(String mac, String serialId) {
        this.Mac = mac;
        this.SerialId = serialId;
    }

    /**
     * Creates the report folder when it is absent and returns the .xls path for this device. For
     * example, mac "AA:BB:CC:DD:EE:FF" and serial "123" give FolderPath +
     * "Excel_AABBCCDDEEFF_123.xls". The result of mkdir is not checked, so the path is returned
     * whether or not the folder now exists.
     */
    public String GetFilePath() {
        try {
            File file = new File(FolderPath);
            if (!file.exists()) {
                file.mkdir();
            }
            return FolderPath + "Excel_" + Mac.replace(":", "") + "_" + SerialId + ".xls";
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds the sheet content for report and writes it to GetFilePath(), replacing any earlier
     * file. Returns true only after the workbook has been written and closed, and false after any
     * exception, which is swallowed. Each list entry becomes one sheet row and each comma in it
     * starts a new column, so a comma inside a value such as the description spills into extra
     * cells.
     */
    public boolean SaveExcel(Report report) {
        // Declared outside the try so the finally block can close the stream however the method
        // exits.
        OutputStream out = null;
        try {
            // The symbol follows the report's own unit id, the same id passed to every
            // GetShowTemperature call below.
            if (report.TemperatureUnitTypeID == TemperatureUnitType.F) {
                TemperatureUnit = "℉";
            } else {
                TemperatureUnit = "℃";
            }
            // Outside zh-CN the single-character symbols are replaced by the two-character degree
            // forms, so Fahrenheit becomes "°F" and Celsius "°C".
            if (!"zh-CN".equals(AppBase.AppLanguage)) {
                TemperatureUnit = TemperatureUnit.replace("℃", "°C");
                TemperatureUnit = TemperatureUnit.replace("℉", "°F");
            }
            // Runs before any report field is read, so everything below sees the values Generate
            // leaves on the report.
            report.Generate();
            // Each string becomes one row; commas separate cells, and the trailing newline is
            // stripped when cells are written rather than used as a row break.
            List<String> list = new ArrayList<String>();
            list.add(AppBase.GetString(R.string.l_183) + "\n");
            list.add("******************************\n");
            // The ":," joiner puts the label in column A and the device type in column B. If the
            // label already ends in a colon, the doubled colon is collapsed when the cells are
            // written.
            list.add(AppBase.GetString(R.string.l_221) + ":," + AppBase.GetDeviceType(report.DeviceTypeID) + "\n");

            // en-US and kk-KZ use literal labels instead of the l_186 resource. A null AppLanguage
            // passes the null-safe en-US test, then throws on the kk-KZ equals call, and the
            // method returns false.
            if ("en-US".equals(AppBase.AppLanguage)) {
                list.add("Firmware Ver:," + report.Version.toString() + "\n");
            } else if (AppBase.AppLanguage.equals("kk-KZ")) {
                list.add("Микробағдарлама нұсқасы:," + report.Version.toString() + "\n");
            } else {
                list.add(AppBase.GetString(R.string.l_186) + "," + report.Version.toString() + "\n");
            }
            if ("en-US".equals(AppBase.AppLanguage)) {
                list.add("ID:," + report.DeviceID + "\n");
            } else {
                list.add(AppBase.GetString(R.string.l_184) + "," + report.DeviceID + "\n");
            }
            // StartDelay is divided by 60 with integer division, so 150 becomes 2 and the
            // remainder is dropped before the unit label.
            list.add(AppBase.GetString(R.string.l_134) + "," + (report.StartDelay / 60) + " " + AppBase.GetString(R.string.l_092) + "\n");
            // LoggingInterval is printed as stored; the TempU06 alarm rows also multiply it into
            // their delay and duration arithmetic.
            list.add(AppBase.GetString(R.string.l_131) + "," + report.LoggingInterval + " " + AppBase.GetString(R.string.l_093) + "\n");
            list.add(AppBase.GetString(R.string.l_145) + ":," + report.Description + "\n");
            // The pattern text only labels the timestamps and does not format them. en-US follows
            // AppConfig.DateTimeFormat (1 puts the day first, any other value the month first);
            // every other language puts the year first.
            String dateFormat = "";
            if (AppBase.AppLanguage.equals("en-US")) dateFormat = AppConfig.DateTimeFormat == 1 ? "DD/MM/YY HH:MM:SS" : "MM/DD/YY HH:MM:SS";
            else dateFormat = "YY/MM/DD HH:MM:SS";
            // l_214 is used as a format string taking the shown time zone first and the pattern
            // text second.
            list.add(String.format(AppBase.GetString(R.string.l_214), AppBase.GetShowTimeZone(AppBase.GetAppTimeZone()), dateFormat) + "\n");
            list.add("\n");
            list.add(AppBase.GetString(R.string.l_222) + "\n");
            list.add("******************************\n");
            // Start and end go through GetShowDateTime, the same formatter used for marks, alarm
            // times and the data table.
            list.add(AppBase.GetString(R.string.l_179) + "," + AppBase.GetShowDateTime(report.BeginTime) + "\n");
            list.add(AppBase.GetString(R.string.l_180) + "," + AppBase.GetShowDateTime(report.EndTime) + "\n");
            list.add(AppBase.GetString(R.string.l_182) + "," + report.TotalCount + "\n");
            // TotalTime is narrowed to int before GetTimeSpanString formats it.
            list.add(AppBase.GetString(R.string.l_181) + "," + AppBase.GetTimeSpanString((int) report.TotalTime) + "\n");
            // StartMode values 0, 1 and 2 map to resource labels; any other value leaves "--".
            String startModeStr = "--";
            if (report.StartMode == 0) startModeStr = AppBase.GetString(R.string.l_095);
            else if (report.StartMode == 1) startModeStr = AppBase.GetString(R.string.l_094);
            else if (report.StartMode == 2) startModeStr = AppBase.GetString(R.string.l_249);
            list.add(AppBase.GetString(R.string.l_035) + "," + startModeStr + "\n");
            // Each listed DeviceRecordType has its own label; any other status keeps "--".
            String recordStatusStr = "--";
            if (report.RecordStatus == DeviceRecordType.Initialize) recordStatusStr = AppBase.GetString(R.string.l_096);
            else if (report.RecordStatus == DeviceRecordType.Stop) recordStatusStr = AppBase.GetString(R.string.l_097);
            else if (report.RecordStatus == DeviceRecordType.Stop_USB) recordStatusStr = AppBase.GetString(R.string.l_098);
            else if (report.RecordStatus == DeviceRecordType.Stop_StorageFull)
                recordStatusStr = AppBase.GetString(R.string.l_099);
            else if (report.RecordStatus == DeviceRecordType.Stop_App) recordStatusStr = AppBase.GetString(R.string.l_100);
            else if (report.RecordStatus == DeviceRecordType.Recording) recordStatusStr = AppBase.GetString(R.string.l_101);
            else if (report.RecordStatus == DeviceRecordType.Delay) recordStatusStr = AppBase.GetString(R.string.l_072);
            list.add(AppBase.GetString(R.string.l_192) + "," + recordStatusStr + "\n");
            // Temperatures go through GetShowTemperature with the report's unit, and only element
            // 0 is used. Humidity is printed raw, and a value at or below -1000 shows as "--".
            list.add(AppBase.GetString(R.string.l_176) + "," + AppBase.GetShowTemperature(report.T_Max, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")/" + ((report.H_Max > -1000) ? report.H_Max : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")\n");
            list.add(AppBase.GetString(R.string.l_175) + "," + AppBase.GetShowTemperature(report.T_Min, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")/" + ((report.H_Min > -1000) ? report.H_Min : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")\n");
            list.add(AppBase.GetString(R.string.l_177) + "," + AppBase.GetShowTemperature(report.T_Average, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")/" + ((report.H_Average > -1000) ? report.H_Average : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")\n");
            // The MKT row has no humidity part and no trailing newline; neither changes the
            // output, since every list entry is its own row.
            list.add(AppBase.GetString(R.string.l_178) + "," + AppBase.GetShowTemperature(report.MKT, report.TemperatureUnitTypeID)[0] + TemperatureUnit);
            list.add("\n");
            list.add(AppBase.GetString(R.string.l_223) + "\n");
            list.add("******************************\n");
            // Only the first six marks are written, numbered 1 to 6; any further marks are left
            // out.
            List<LoggingData> markList = report.GetMarks();
            if (markList != null && markList.size() > 0) {
                if (markList.size() > 0) {
                    // Each mark row has no comma of its own, so it fills one cell: index, time,
                    // temperature with unit, then the shown humidity or "--" followed directly by
                    // "%RH" with no space.
                    list.add("1." + AppBase.GetShowDateTime(markList.get(0).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(0).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(0).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(0).getHumidity())[0] : "--") + "%RH\n");
                }
                if (markList.size() > 1) {
                    list.add("2." + AppBase.GetShowDateTime(markList.get(1).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(1).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(1).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(1).getHumidity())[0] : "--") + "%RH\n");
                }
                if (markList.size() > 2) {
                    list.add("3." + AppBase.GetShowDateTime(markList.get(2).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(2).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(2).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(2).getHumidity())[0] : "--") + "%RH\n");
                }
                if (markList.size() > 3) {
                    list.add("4." + AppBase.GetShowDateTime(markList.get(3).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(3).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(3).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(3).getHumidity())[0] : "--") + "%RH\n");
                }
                if (markList.size() > 4) {
                    list.add("5." + AppBase.GetShowDateTime(markList.get(4).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(4).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(4).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(4).getHumidity())[0] : "--") + "%RH\n");
                }
                if (markList.size() > 5) {
                    list.add("6." + AppBase.GetShowDateTime(markList.get(5).getCreateTime()) + " " + AppBase.GetShowTemperature(markList.get(5).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + ((markList.get(5).getHumidity() > -1000) ? AppBase.GetShowHumidity(markList.get(5).getHumidity())[0] : "--") + "%RH\n");
                }
            } else {
                // With no marks, the section still gets a placeholder row plus a blank row.
                list.add("N/A\n");
                list.add("\n");
            }
            // Seven headings for the alarm table. The padding spaces and tabs stay in the cell
            // text, because only newlines and doubled colons are cleaned later.
            list.add(AppBase.GetString(R.string.l_224) + "    \t ," + AppBase.GetString(R.string.l_225)
                    + "    \t ," + AppBase.GetString(R.string.l_152) + "    \t ," + AppBase.GetString(R.string.l_226)
                    + "        \t ," + AppBase.GetString(R.string.l_227) + "        \t ," + AppBase.GetString(R.string.l_188)
                    + "        \t ," + AppBase.GetString(R.string.l_159) + "\n");
            // The star row spans the same seven columns as the headings.
            list.add("******,******,******,******,******,******,******\n");
            // 计算温度报警次数
            if (report.DeviceTypeID == DeviceType.TempU06L60
                    || report.DeviceTypeID == DeviceType.TempU06L80
                    || report.DeviceTypeID == DeviceType.TempU06L100
                    || report.DeviceTypeID == DeviceType.TempU06L200) {
                // For the four TempU06 models, up to two temperature settings are evaluated: the
                // first fills H1 and L1, the second H2 and L2. A missing setting, or a limit that
                // is disabled or at or below -1000, keeps its N/A row. A null TempAlarmList writes
                // no alarm rows at all.
                if (report.TempAlarmList != null) {
                    // These defaults are written whenever the matching limit is not evaluated
                    // below.
                    String h2 = "H2:N/A\n";
                    String h1 = "H1:N/A\n";
                    String l1 = "L1:N/A\n";
                    String l2 = "L2:N/A\n";
                    if (report.TempAlarmList.size() > 0) {
                        AlarmSetting alarmSetting = report.TempAlarmList.get(0);
                        // The limit must be enabled and above -1000; otherwise the H1 row keeps
                        // its N/A default.
                        if (alarmSetting.getH_Enable() && alarmSetting.getH() > -1000) {
                            // h1_Count counts every exceeding sample in the whole list, h1_Total
                            // counts separate runs, and temp_List holds the current unbroken run.
                            int h1_Count = 0;
                            int h1_Total = 0;
                            boolean h1_Alarm = false;
                            // Each limit gets its own temp_List, so a run found in one scan never
                            // carries into another.
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String h1_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                // Missing readings are skipped without clearing temp_List, so a
                                // run continues across them.
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() > alarmSetting.getH()) {
                                    h1_Count++;
                                    // A new run starts when temp_List is empty, meaning the
                                    // previous valid sample was not above the limit. For example,
                                    // exceeding samples at positions 1, 2 and 5 give h1_Total 2.
                                    if (temp_List.size() == 0) h1_Total++;
                                    temp_List.add(item);
                                    if (!h1_Alarm) {
                                        // Alarm type 0 needs a single unbroken run whose length
                                        // times the interval exceeds the delay. With interval 60
                                        // and delay 120, a run of three samples gives 180 > 120
                                        // and triggers on the third sample, while two runs of two
                                        // samples never trigger.
                                        if (alarmSetting.getH_AlarmType() == 0) {
                                            if ((temp_List.size() * report.LoggingInterval) > alarmSetting.getH_DelayTime()) {
                                                // Only the first trigger is kept, since h1_Alarm
                                                // guards the whole check.
                                                h1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                h1_Alarm = true;
                                            }
                                        } else {
                                            // Any other alarm type compares the cumulative
                                            // exceeding count, so separate short runs add up. With
                                            // interval 60 and delay 120, runs of two and one
                                            // trigger on the third exceeding sample.
                                            if ((h1_Count * report.LoggingInterval) > alarmSetting.getH_DelayTime()) {
                                                h1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                h1_Alarm = true;
                                            }
                                        }
                                    }
                                } else {
                                    // A valid sample at or below the limit ends the run, so the
                                    // next exceeding sample starts a new one.
                                    temp_List.clear();
                                }
                            }
                            // Cells are: limit with unit, delay, alarm type label (with a leading
                            // space), trigger time or the zero placeholder, exceeding duration,
                            // run count, and the triggered flag label. Duration is interval ×
                            // (count − 1); for example, interval 60 and four exceeding samples
                            // give 180. The cast applies to LoggingInterval alone, before the
                            // multiplication.
                            h1 = "H1:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime())
                                    + ", " + (alarmSetting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + h1_Time
                                    + "," + (h1_Count > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (h1_Count - 1)) : AppBase.GetTimeSpanString(0))
                                    + "," + h1_Total
                                    + "," + (h1_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                        // Same scan as the high limit but with a strict less-than test, so a
                        // reading equal to either limit counts for neither.
                        if (alarmSetting.getL_Enable() && alarmSetting.getL() > -1000) {
                            int l1_Count = 0;
                            int l1_Total = 0;
                            boolean l1_Alarm = false;
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String l1_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() < alarmSetting.getL()) {
                                    l1_Count++;
                                    if (temp_List.size() == 0) l1_Total++;
                                    temp_List.add(item);
                                    if (!l1_Alarm) {
                                        if (alarmSetting.getL_AlarmType() == 0) {
                                            if ((temp_List.size() * report.LoggingInterval) > alarmSetting.getL_DelayTime()) {
                                                l1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                l1_Alarm = true;
                                            }
                                        } else {
                                            if ((l1_Count * report.LoggingInterval) > alarmSetting.getL_DelayTime()) {
                                                l1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                l1_Alarm = true;
                                            }
                                        }
                                    }
                                } else {
                                    temp_List.clear();
                                }
                            }
                            l1 = "L1:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime())
                                    + ", " + (alarmSetting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + l1_Time
                                    + "," + (l1_Count > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (l1_Count - 1)) : AppBase.GetTimeSpanString(0))
                                    + "," + l1_Total
                                    + "," + (l1_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                    }
                    // The second setting, when present, fills H2 and L2 using the same arithmetic
                    // as the first.
                    if (report.TempAlarmList.size() > 1) {
                        AlarmSetting alarmSetting = report.TempAlarmList.get(1);
                        if (alarmSetting.getH_Enable() && alarmSetting.getH() > -1000) {
                            int h2_Count = 0;
                            int h2_Total = 0;
                            boolean h2_Alarm = false;
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String h2_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() > alarmSetting.getH()) {
                                    h2_Count++;
                                    if (temp_List.size() == 0) h2_Total++;
                                    temp_List.add(item);
                                    if (!h2_Alarm) {
                                        if (alarmSetting.getH_AlarmType() == 0) {
                                            if ((temp_List.size() * report.LoggingInterval) > alarmSetting.getH_DelayTime()) {
                                                h2_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                h2_Alarm = true;
                                            }
                                        } else {
                                            if ((h2_Count * report.LoggingInterval) > alarmSetting.getH_DelayTime()) {
                                                h2_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                h2_Alarm = true;
                                            }
                                        }
                                    }
                                } else {
                                    temp_List.clear();
                                }
                            }
                            h2 = "H2:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime())
                                    + ", " + (alarmSetting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + h2_Time
                                    + "," + (h2_Count > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (h2_Count - 1)) : AppBase.GetTimeSpanString(0))
                                    + "," + h2_Total
                                    + "," + (h2_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                        if (alarmSetting.getL_Enable() && alarmSetting.getL() > -1000) {
                            int l2_Count = 0;
                            int l2_Total = 0;
                            boolean l2_Alarm = false;
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String l2_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() < alarmSetting.getL()) {
                                    l2_Count++;
                                    if (temp_List.size() == 0) l2_Total++;
                                    temp_List.add(item);
                                    if (!l2_Alarm) {
                                        if (alarmSetting.getL_AlarmType() == 0) {
                                            if ((temp_List.size() * report.LoggingInterval) > alarmSetting.getL_DelayTime()) {
                                                l2_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                l2_Alarm = true;
                                            }
                                        } else {
                                            if ((l2_Count * report.LoggingInterval) > alarmSetting.getL_DelayTime()) {
                                                l2_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                                l2_Alarm = true;
                                            }
                                        }
                                    }
                                } else {
                                    temp_List.clear();
                                }
                            }
                            l2 = "L2:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime())
                                    + ", " + (alarmSetting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + l2_Time
                                    + "," + (l2_Count > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (l2_Count - 1)) : AppBase.GetTimeSpanString(0))
                                    + "," + l2_Total
                                    + "," + (l2_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                    }
                    // Rows go out from highest to lowest limit (H2, H1, L1, L2), each either a
                    // computed row or its N/A default.
                    list.add(h2);
                    list.add(h1);
                    list.add(l1);
                    list.add(l2);
                }
            } else if (report.DeviceTypeID == DeviceType.BT06) {
                // BT06 reads only the first setting from each of the temperature and humidity
                // lists and adds each row as soon as it is computed. Here the flag is set by the
                // first exceeding sample, whatever the delay, and the duration comes from
                // timestamps rather than sample counts.
                if (report.TempAlarmList != null && report.TempAlarmList.size() > 0) {
                    AlarmSetting alarmSetting = report.TempAlarmList.get(0);
                    String h_Time = "00/00/00 00:00:00";
                    // A disabled limit, or one at or below -1000, gives the H1 N/A row instead of
                    // a scan.
                    if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                        int h1 = 0;
                        long temp = 0;
                        long temp_Total = 0;
                        boolean h_isFirst = false;
                        List<LoggingData> temp_List = new ArrayList<LoggingData>();
                        for (int i = 0; i < report.DataList.size(); i++) {
                            LoggingData item = report.DataList.get(i);
                            if (item.getTemperature() <= -1000) continue;
                            if (item.getTemperature() > alarmSetting.getH()) {
                                if (temp_List.size() == 0) h1++;
                                temp_List.add(item);
                                if (!h_isFirst) {
                                    // h_Time records the first exceeding sample; no delay is
                                    // checked before setting h_isFirst.
                                    h_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                    h_isFirst = true;
                                }
                                // temp_Total sums the gaps between consecutive exceeding samples
                                // of one run, so a one-sample run adds nothing. For example, a run
                                // at 0, 60000 and 120000 adds 120000, which the later division by
                                // 1000 shows as 120.
                                if (temp > 0) {
                                    temp_Total += (item.getCreateTime() - temp);
                                }
                                temp = item.getCreateTime();
                            } else {
                                // Resetting temp to 0 keeps the gap between two separate runs out
                                // of the total.
                                temp_List.clear();
                                temp = 0;
                            }
                        }
                        // The row starts with the l_045 resource, which also heads the temperature
                        // column of the data table, followed by "H1 " without a colon. The
                        // duration cell divides temp_Total by 1000 with integer division before
                        // narrowing.
                        list.add(AppBase.GetString(R.string.l_045) + "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                + "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime())
                                + ", " + (alarmSetting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                + "," + h_Time
                                + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                + "," + h1
                                + "," + (h_isFirst ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                + "\n");
                    } else {
                        // Without an enabled, set high limit, a placeholder row stands in for the
                        // computed one.
                        list.add("H1:N/A\n");
                    }
                    // The low-limit scan mirrors the high one with a strict less-than; the flag
                    // keeps the name h_isFirst but tracks the low limit here.
                    if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                        int l1 = 0;
                        long temp = 0;
                        long temp_Total = 0;
                        boolean h_isFirst = false;
                        List<LoggingData> temp_List = new ArrayList<LoggingData>();
                        String l_Time = "00/00/00 00:00:00";
                        for (int i = 0; i < report.DataList.size(); i++) {
                            LoggingData item = report.DataList.get(i);
                            if (item.getTemperature() <= -1000) continue;
                            if (item.getTemperature() < alarmSetting.getL()) {
                                if (temp_List.size() == 0) l1++;
                                temp_List.add(item);
                                if (!h_isFirst) {
                                    l_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                    h_isFirst = true;
                                }
                                if (temp > 0) {
                                    temp_Total += (item.getCreateTime() - temp);
                                }
                                temp = item.getCreateTime();
                            } else {
                                temp_List.clear();
                                temp = 0;
                            }
                        }
                        list.add(AppBase.GetString(R.string.l_045) + "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                + "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime())
                                + ", " + (alarmSetting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                + "," + l_Time
                                + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                + "," + l1
                                + "," + (h_isFirst ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                + "\n");
                    } else {
                        list.add("L1:N/A\n");
                    }
                } else {
                    // With no temperature settings both rows still appear as N/A, whereas the
                    // TempU06 branch writes nothing when its list is null.
                    list.add("H1:N/A\n");
                    list.add("L1:N/A\n");
                }
                // Humidity limits are checked against getHumidity with the same run and timestamp
                // logic, under the same H1/L1 names but the l_087 prefix.
                if (report.RhAlarmList != null && report.RhAlarmList.size() > 0) {
                    AlarmSetting alarmSetting = report.RhAlarmList.get(0);
                    String h_Time = "00/00/00 00:00:00";
                    if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                        int h1 = 0;
                        long temp = 0;
                        long temp_Total = 0;
                        boolean h_isFirst = false;
                        List<LoggingData> rh_List = new ArrayList<LoggingData>();

                        for (int i = 0; i < report.DataList.size(); i++) {
                            LoggingData item = report.DataList.get(i);
                            // Missing humidity readings are skipped without ending the current
                            // run, as in the temperature scans.
                            if (item.getHumidity() <= -1000) continue;
                            if (item.getHumidity() > alarmSetting.getH()) {
                                if (rh_List.size() == 0) h1++;
                                rh_List.add(item);
                                if (!h_isFirst) {
                                    h_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                    h_isFirst = true;
                                }
                                if (temp > 0) {
                                    temp_Total += (item.getCreateTime() - temp);
                                }
                                temp = item.getCreateTime();
                            } else {
                                rh_List.clear();
                                temp = 0;
                            }
                        }
                        // The humidity limit is shown as elements 0 and 1 of GetShowHumidity
                        // joined by a space, instead of a fixed unit suffix.
                        list.add(AppBase.GetString(R.string.l_087) + "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowHumidity(alarmSetting.getH())[0] + " " + AppBase.GetShowHumidity(alarmSetting.getH())[1]
                                + "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime())
                                + ", " + (alarmSetting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                + "," + h_Time
                                + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                + "," + h1
                                + "," + (h_isFirst ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                + "\n");
                    } else {
                        list.add("H1:N/A\n");
                    }
                    if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                        int l1 = 0;
                        long temp = 0;
                        long temp_Total = 0;
                        boolean h_isFirst = false;
                        List<LoggingData> rh_List = new ArrayList<LoggingData>();
                        String l_Time = "00/00/00 00:00:00";
                        for (int i = 0; i < report.DataList.size(); i++) {
                            LoggingData item = report.DataList.get(i);
                            if (item.getHumidity() <= -1000) continue;
                            if (item.getHumidity() < alarmSetting.getL()) {
                                if (rh_List.size() == 0) l1++;
                                rh_List.add(item);
                                if (!h_isFirst) {
                                    l_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                    h_isFirst = true;
                                }
                                if (temp > 0) {
                                    temp_Total += (item.getCreateTime() - temp);
                                }
                                temp = item.getCreateTime();
                            } else {
                                rh_List.clear();
                                temp = 0;
                            }
                        }
                        list.add(AppBase.GetString(R.string.l_087) + "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowHumidity(alarmSetting.getL())[0] + " " + AppBase.GetShowHumidity(alarmSetting.getL())[1]
                                + "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime())
                                + ", " + (alarmSetting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                + "," + l_Time
                                + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                + "," + l1
                                + "," + (h_isFirst ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                + "\n");
                    } else {
                        list.add("L1:N/A\n");
                    }
                } else {
                    // With no humidity settings, both humidity rows are written as N/A.
                    list.add("H1:N/A\n");
                    list.add("L1:N/A\n");
                }
            } else {
                // Every other device type uses only the first temperature setting; H2 and L2 are
                // always N/A, and a null TempAlarmList writes no alarm rows. As in the BT06
                // branch, the flag and time come from the first exceeding sample, and the duration
                // from timestamp gaps.
                if (report.TempAlarmList != null) {
                    String h1 = "H1:N/A\n";
                    String l1 = "L1:N/A\n";
                    if (report.TempAlarmList.size() > 0) {
                        AlarmSetting alarmSetting = report.TempAlarmList.get(0);
                        if (alarmSetting.getH_Enable() && alarmSetting.getH() > -1000) {
                            int h1_Total = 0;
                            long temp = 0;
                            long temp_Total = 0;
                            boolean h1_Alarm = false;
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String h1_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() > alarmSetting.getH()) {
                                    // h1_Total counts runs only; unlike the TempU06 branch there
                                    // is no per-sample counter.
                                    if (temp_List.size() == 0) h1_Total++;
                                    temp_List.add(item);
                                    if (!h1_Alarm) {
                                        h1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                        h1_Alarm = true;
                                    }
                                    if (temp > 0) {
                                        temp_Total += (item.getCreateTime() - temp);
                                    }
                                    temp = item.getCreateTime();
                                } else {
                                    temp_List.clear();
                                    temp = 0;
                                }
                            }
                            h1 = "H1:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime())
                                    + ", " + (alarmSetting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + h1_Time
                                    + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                    + "," + h1_Total
                                    + "," + (h1_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                        if (alarmSetting.getL_Enable() && alarmSetting.getL() > -1000) {
                            int l1_Total = 0;
                            long temp = 0;
                            long temp_Total = 0;
                            boolean l1_Alarm = false;
                            List<LoggingData> temp_List = new ArrayList<LoggingData>();
                            String l1_Time = "00/00/00 00:00:00";
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                if (item.getTemperature() <= -1000) continue;
                                if (item.getTemperature() < alarmSetting.getL()) {
                                    if (temp_List.size() == 0) l1_Total++;
                                    temp_List.add(item);
                                    if (!l1_Alarm) {
                                        l1_Time = AppBase.GetShowDateTime(item.getCreateTime());
                                        l1_Alarm = true;
                                    }
                                    if (temp > 0) {
                                        temp_Total += (item.getCreateTime() - temp);
                                    }
                                    temp = item.getCreateTime();
                                } else {
                                    temp_List.clear();
                                    temp = 0;
                                }
                            }
                            l1 = "L1:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit
                                    + "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime())
                                    + ", " + (alarmSetting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056))
                                    + "," + l1_Time
                                    + "," + (temp_Total > 0 ? AppBase.GetTimeSpanString((int) (temp_Total / 1000)) : AppBase.GetTimeSpanString(0))
                                    + "," + l1_Total
                                    + "," + (l1_Alarm ? AppBase.GetString(R.string.l_076) : AppBase.GetString(R.string.l_075))
                                    + "\n";
                        }
                    }
                    // The fixed N/A rows keep the same four-row order as the TempU06 branch.
                    list.add("H2:N/A\n");
                    list.add(h1);
                    list.add(l1);
                    list.add("L2:N/A\n");
                }
            }
            // The per-reading table is written only when AppConfig.ExcelShowData is set; otherwise
            // the sheet ends with the alarm rows.
            if (AppConfig.ExcelShowData) {
                list.add("\n");
                // Five headings: index, date, time, temperature and humidity, matching the cells
                // built for each reading below.
                list.add(AppBase.GetString(R.string.l_166) + "," + AppBase.GetString(R.string.l_228) + "," + AppBase.GetString(R.string.l_168) + "," + AppBase.GetString(R.string.l_045) + "," + AppBase.GetString(R.string.l_087) + "\n");
                list.add("******,******,******,******,******\n");
                // Numbering starts at 1. Readings are not filtered here, so every DataList entry
                // gets a row, including ones whose temperature is at or below -1000.
                int i = 0;
                for (LoggingData item : report.DataList) {
                    // Date and time are elements 0 and 1 of the shown timestamp split on spaces; a
                    // shown value with no space throws, and the method returns false. The
                    // temperature cell starts with the space from ", "; humidity gets "%" or "--".
                    list.add((i + 1) + "," + AppBase.GetShowDateTime(item.getCreateTime()).split(" ")[0] + "," + AppBase.GetShowDateTime(item.getCreateTime()).split(" ")[1] + ", " + AppBase.GetShowTemperature(item.getTemperature(), report.TemperatureUnitTypeID)[0] + "" + TemperatureUnit + "," + (item.getHumidity() > -1000 ? (AppBase.GetShowHumidity(item.getHumidity())[0] + "%") : "--") + "\n");
                    i++;
                }
                list.add("\n");
            }
            // Deleting and recreating gives an empty file even when this device was exported
            // before. createNewFile throws if the folder is missing, which also ends in false.
            File file = new File(GetFilePath());
            if (file.exists()) file.delete();
            file.createNewFile();
            WritableFont.FontName font_Name = null;
            // Upper-casing both sides makes this zh-CN test case-insensitive, unlike the exact
            // test used for the unit symbol. zh-CN gets the named font; every other language gets
            // Arial.
            if (AppBase.AppLanguage.toUpperCase().equals("zh-CN".toUpperCase())) {
                font_Name = WritableFont.createFont("黑体");
            } else {
                font_Name = WritableFont.createFont("Arial");
            }
            // One 10-point, non-bold format is shared by every cell.
            WritableFont wf = new WritableFont(font_Name, 10, WritableFont.NO_BOLD, false);
            WritableCellFormat wcf = new WritableCellFormat(wf);
            // A WriteException from the alignment setters is ignored, so those settings may be
            // left unapplied while the export continues.
            try {
                wcf.setAlignment(Alignment.LEFT);
                wcf.setVerticalAlignment(VerticalAlignment.CENTRE);
            } catch (WriteException e) {
            }
            //文档
            out = new FileOutputStream(file);
            // The workbook writes through out, which the finally block closes after the workbook
            // itself is closed.
            WritableWorkbook wwb = Workbook.createWorkbook(out);
            WritableSheet sheet = wwb.createSheet("Data", 0);
            // Row i of the sheet is list entry i, so a lone "\n" entry becomes an empty row.
            // String.split drops trailing empty strings, so a line ending in a comma gets no empty
            // last cell.
            for (int i = 0; i < list.size(); i++) {
                String[] array = list.get(i).split(",");
                for (int j = 0; j < array.length; j++) {
                    // Strips the newline and collapses the "::" left by labels that already end in
                    // a colon. For example, "Name:" + ":," + "X" gives the cells "Name:" and "X".
                    String value = array[j].replace("::", ":").replace("\n", "");
                    sheet.addCell(new Label(j, i, value, wcf));
                    // Every used column gets width 20; repeating the call for each cell gives the
                    // same result.
                    sheet.setColumnView(j, 20);
                }
            }
            // Cells are held in memory until write; close must follow it.
            wwb.write();
            wwb.close();
            // This is the only path that returns true; the stream is still closed in finally.
            return true;
        } catch (Exception e) {
        } finally {
            // Closes the stream on both success and failure; an exception from close is ignored
            // and does not change the result.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
        // Reached only when the try block threw.
        return false;
    }


}
