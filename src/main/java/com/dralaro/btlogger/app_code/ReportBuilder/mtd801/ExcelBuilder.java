/*
 * Builds a one-sheet .xls report for a single logger, named by the MAC and serial given at
 * construction. SaveExcel first collects every row as a comma-separated string in a list: device
 * info, summary statistics, alarm rows for one device type, and optionally every logged reading.
 * It then writes each string to its own sheet row, one cell per comma-separated piece. Alarm rows
 * come from scanning the report's reading list once per enabled threshold. GetFilePath supplies
 * the output location, and the TemperatureUnit field set at the start of SaveExcel is read later
 * in the same call by the temperature alarm rows.
 */
package com.dralaro.btlogger.app_code.ReportBuilder.mtd801;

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

public class ExcelBuilder {

    /**
     * Built once when the class initialises from AppBase.ReportFolderPath, so a later change to
     * that value does not move the output folder.
     */
    private static final String FolderPath = AppBase.ReportFolderPath + "ReportFiles" + File.separator;
    /**
     * Unit suffix appended to temperature alarm thresholds. Each SaveExcel call overwrites it from
     * the report before any row reads it, so this initial value holds only until the first save.
     */
    private String TemperatureUnit = "°C";
    /**
     * Used in the output file name with its colons removed, together with SerialId; see
     * GetFilePath.
     */
    private String Mac;
    private String SerialId;


    /**
     * Only stores the identifiers; no folder or file is touched until GetFilePath or SaveExcel
     * runs.
     */
    public ExcelBuilder(String mac, String serialId) {
        Mac = mac;
        SerialId = serialId;
    }

    /**
     * Returns the per-device workbook path, creating the report folder first if needed. mkdir
     * creates only the last directory, so the parent path must already exist. Example: mac
     * AA:BB:CC:DD:EE:FF and serial 42 give FolderPath + Excel_AABBCCDDEEFF_42.xls. The same inputs
     * always give the same path, so each save replaces the previous one for that device.
     */
    public String GetFilePath() {
        try {

            File folder = new File(FolderPath);
            if (!folder.exists()) folder.mkdir();
            return FolderPath + "Excel_" + Mac.replace(":", "") + "_" + SerialId + ".xls";
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Writes the report to the path from GetFilePath. Returns true on success and false if any
     * exception is raised, so no exception reaches the caller. All rows are built as strings
     * first, so every localisation and formatting call is finished before the workbook is opened.
     */
    public boolean SaveExcel(Report report) {
        FileOutputStream fos = null;
        WritableWorkbook wwb = null;
        try {
            // Fahrenheit reports get the ℉ sign; every other unit type gets ℃.
            if (report.TemperatureUnitTypeID == TemperatureUnitType.F) {
                this.TemperatureUnit = "℉";
            } else {
                this.TemperatureUnit = "℃";
            }

            // For any language other than the one tested here, the single-character signs are
            // replaced by the two-character forms °C and °F.
            if (AppBase.AppLanguage != "zh-CN") {
                this.TemperatureUnit = this.TemperatureUnit.replace("℃", "°C");
                this.TemperatureUnit = this.TemperatureUnit.replace("℉", "°F");
            }
            // Called before any other report field is read, so whatever Generate computes is in
            // place for every row below.
            report.Generate();
            // Each entry becomes one sheet row. Commas split it into cells, and newlines are
            // stripped from each cell rather than starting a new row. Values placed in an entry
            // must therefore contain no commas of their own, or they spill into the next cell.
            List<String> excelCsvList = new ArrayList<String>();
            excelCsvList.add(AppBase.GetString(R.string.l_183) + "\n");
            excelCsvList.add("******************************\n");
            // Device type row: a resource label, then the name AppBase returns for the report's
            // device type ID.
            excelCsvList.add(AppBase.GetString(R.string.l_221) + ":," + AppBase.GetDeviceType(report.DeviceTypeID) + "\n");
            // The firmware row has hard-coded labels for two languages and uses a resource string
            // for all others.
            if (AppBase.AppLanguage == "en-US") {
                excelCsvList.add("Firmware Ver:," + report.Version.toString() + "\n");
            } else if (AppBase.AppLanguage.equals("kk-KZ")) {
                excelCsvList.add("Микробағдарлама нұсқасы:," + report.Version.toString() + "\n");
            } else {
                excelCsvList.add(AppBase.GetString(R.string.l_186) + "," + report.Version.toString() + "\n");
            }
            if (AppBase.AppLanguage == "en-US") {
                excelCsvList.add("ID:," + report.DeviceID + "\n");
            } else {
                excelCsvList.add(AppBase.GetString(R.string.l_184) + "," + report.DeviceID + "\n");
            }
            // StartDelay is divided by 60 before display, so a stored 300 shows as 5 followed by
            // the unit string.
            excelCsvList.add(AppBase.GetString(R.string.l_134) + "," + report.StartDelay / 60 + " " + AppBase.GetString(R.string.l_092) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_131) + "," + report.LoggingInterval + " " + AppBase.GetString(R.string.l_093) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_145) + ":," + report.Description + "\n");
            // en-US picks day-first when AppConfig.DateTimeFormat is 1 and month-first otherwise;
            // every other language uses year-first. The chosen pattern text and the app's time
            // zone then fill the format string on the next line.
            String rptFormatDateTime = AppBase.AppLanguage.equals("en-US") ? (AppConfig.DateTimeFormat == 1 ? "DD/MM/YY HH:MM:SS" : "MM/DD/YY HH:MM:SS") : "YY/MM/DD HH:MM:SS";
            excelCsvList.add(String.format(AppBase.GetString(R.string.l_214), AppBase.GetShowTimeZone(AppBase.GetAppTimeZone()), rptFormatDateTime) + "\n");
            excelCsvList.add("\n");
            excelCsvList.add(AppBase.GetString(R.string.l_222) + "\n");
            excelCsvList.add("******************************\n");
            // Begin and end times use AppBase.GetShowDateTime, the same formatter used for alarm
            // and data times, so every time in the sheet shares one format.
            excelCsvList.add(AppBase.GetString(R.string.l_179) + "," + AppBase.GetShowDateTime(report.BeginTime) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_180) + "," + AppBase.GetShowDateTime(report.EndTime) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_182) + "," + report.TotalCount + "\n");
            // TotalTime is cast to int before it is formatted as a time span.
            excelCsvList.add(AppBase.GetString(R.string.l_181) + "," + AppBase.GetTimeSpanString((int) report.TotalTime) + "\n");

            // Start modes 0, 1 and 2 each map to a resource string; any other value shows as --.
            String startMode = "--";
            if (report.StartMode == 0) startMode = AppBase.GetString(R.string.l_095);
            else if (report.StartMode == 1) startMode = AppBase.GetString(R.string.l_094);
            else if (report.StartMode == 2) startMode = AppBase.GetString(R.string.l_249);

            excelCsvList.add(AppBase.GetString(R.string.l_035) + "," + startMode + "\n");

            // A record status that matches none of the listed values falls through to --.
            String recordStatus = "--";
            if (report.RecordStatus == DeviceRecordType.Initialize) {
                recordStatus = AppBase.GetString(R.string.l_096);
            } else if (report.RecordStatus == DeviceRecordType.Stop) {
                recordStatus = AppBase.GetString(R.string.l_097);
            } else if (report.RecordStatus == DeviceRecordType.Stop_USB) {
                recordStatus = AppBase.GetString(R.string.l_098);
            } else if (report.RecordStatus == DeviceRecordType.Stop_StorageFull) {
                recordStatus = AppBase.GetString(R.string.l_099);
            } else if (report.RecordStatus == DeviceRecordType.Stop_App) {
                recordStatus = AppBase.GetString(R.string.l_100);
            } else if (report.RecordStatus == DeviceRecordType.Recording) {
                recordStatus = AppBase.GetString(R.string.l_101);
            } else if (report.RecordStatus == DeviceRecordType.Delay) {
                recordStatus = AppBase.GetString(R.string.l_072);
            }
            excelCsvList.add(AppBase.GetString(R.string.l_192) + "," + recordStatus + "\n");

            // Each statistic row puts the temperature text for both probes and the humidity text,
            // separated by a slash, into a single cell.
            excelCsvList.add(AppBase.GetString(R.string.l_176) + "," + AppBase.GetShowStringTemperature(report.T_Max, report.T1_Max, report.TemperatureUnitTypeID) + "/" + AppBase.GetShowStringHumidity(report.H_Max, report.DeviceTypeID) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_175) + "," + AppBase.GetShowStringTemperature(report.T_Min, report.T1_Min, report.TemperatureUnitTypeID) + "/" + AppBase.GetShowStringHumidity(report.H_Min, report.DeviceTypeID) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_177) + "," + AppBase.GetShowStringTemperature(report.T_Average, report.T1_Average, report.TemperatureUnitTypeID) + "/" + AppBase.GetShowStringHumidity(report.H_Average, report.DeviceTypeID) + "\n");
            excelCsvList.add(AppBase.GetString(R.string.l_178) + "," + AppBase.GetShowStringTemperature(report.MKT, report.MKT1, report.TemperatureUnitTypeID));
            excelCsvList.add("\n");
            //alarm table header
            excelCsvList.add(AppBase.GetString(R.string.l_224) + "    \t ," + AppBase.GetString(R.string.l_225) + "    \t ," + AppBase.GetString(R.string.l_152) + "    \t ," + AppBase.GetString(R.string.l_226) + "        \t ," + AppBase.GetString(R.string.l_227) + "        \t ," + AppBase.GetString(R.string.l_188) + "        \t ," + AppBase.GetString(R.string.l_159) + "\n");
            excelCsvList.add("******,******,******,******,******,******,******\n");
            //temp alarm
            if (report.DeviceTypeID == DeviceType.MTD801) {
                // Section heading: the first probe tag in brackets, then a resource title. The
                // humidity and second-probe sections use the same pattern.
                excelCsvList.add("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_111) + "\n");
                // Each of the four rows keeps this N/A text when the alarm list is null or too
                // short, when its setting is disabled, or when its threshold is -1000 or lower.
                String h1 = "H1:N/A" + "\n", l1 = "L1:N/A" + "\n", h2 = "H2:N/A" + "\n", l2 = "L2:N/A" + "\n";
                if (report.TempAlarmList != null) {
                    if (report.TempAlarmList.size() > 0) {
                        // The first setting in the list feeds the H1 and L1 rows; the second
                        // setting, further down, feeds H2 and L2.
                        AlarmSetting alarmSetting = report.TempAlarmList.get(0);
                        List<LoggingData> alarmData;
                        double tempData;
                        //H1
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            // Element 0 of GetShowTemperature gives the threshold number, and the
                            // TemperatureUnit field is appended to it.
                            h1 = "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            h1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            // The same fixed literal fills the third column of every active
                            // threshold row.
                            h1 += "," + "0000/00/00 00:00:00";
                            // alarmData holds the current run of consecutive readings past the
                            // threshold. beginTime is the time of the last reading in that run, or
                            // 0 outside a run. alarmTime is the summed milliseconds between
                            // readings inside runs, and alarmCount is the number of runs.
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            // Example with readings at 0, 60000, 120000, 180000 and 240000 ms,
                            // values 5, 9, 9, 3, 9, and H = 8. The 60000 reading opens run 1 and
                            // records the first crossing time. The 120000 reading adds 60000 ms.
                            // The 180000 reading ends the run. The 240000 reading opens run 2 with
                            // no time added. Result: count 2, total 60 s.
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature();
                                // Readings at -1000 or below are skipped entirely. They neither
                                // extend nor end a run, so time across them still counts once the
                                // next reading in that run arrives.
                                if (tempData > -1000) {
                                    // The comparison is strict: a reading equal to H counts as in
                                    // range and closes any open run.
                                    if (tempData > alarmSetting.getH()) {
                                        // A run is counted only on its first reading, while the
                                        // list is still empty.
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        // isAlarming is never reset, so only the earliest crossing
                                        // in the whole list is written.
                                        if (!isAlarming) {
                                            h1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        // A run of one reading adds no time, because time is
                                        // measured between consecutive readings and beginTime is 0
                                        // when a run opens.
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        // An in-range reading closes the run, so the next crossing
                                        // is counted as a new run.
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            // With no crossing, the first-time column shows -- and the total time
                            // below is the zero span.
                            if (!isAlarming) h1 += ",--";
                            // alarmTime is in milliseconds. Dividing by 1000 and casting to int
                            // passes whole seconds to the formatter, so 1500 ms shows as 1 s.
                            h1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            // The count is the number of separate runs, not the number of readings
                            // past the threshold.
                            h1 += "," + alarmCount;
                            // The status cell shows whether any reading crossed at all, not
                            // whether the last reading is still past the threshold.
                            if (isAlarming) h1 += "," + AppBase.GetString(R.string.l_076);
                            else h1 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L1
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            l1 = "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            l1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l1 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature();
                                if (tempData > -1000) {
                                    if (tempData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l1 += ",--";
                            l1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l1 += "," + alarmCount;
                            if (isAlarming) l1 += "," + AppBase.GetString(R.string.l_076);
                            else l1 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                    //H2, L2
                    if (report.TempAlarmList.size() > 1) {
                        AlarmSetting alarmSetting = report.TempAlarmList.get(1);
                        List<LoggingData> alarmData;
                        double tempData;
                        //H2
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            h2 = "H2 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            h2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            h2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature();
                                if (tempData > -1000) {
                                    if (tempData > alarmSetting.getH()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            h2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) h2 += ",--";
                            h2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            h2 += "," + alarmCount;
                            if (isAlarming) h2 += "," + AppBase.GetString(R.string.l_076);
                            else h2 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L2
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            l2 = "L2 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            l2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature();
                                if (tempData > -1000) {
                                    if (tempData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l2 += ",--";
                            l2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l2 += "," + alarmCount;
                            if (isAlarming) l2 += "," + AppBase.GetString(R.string.l_076);
                            else l2 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                }

                // Rows are added in the order H2, H1, L1, L2, which differs from the order they
                // were computed in.
                excelCsvList.add(h2);
                excelCsvList.add(h1);
                excelCsvList.add(l1);
                excelCsvList.add(l2);
                //end temp alarm
                //humi alarm
                excelCsvList.add("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_313) + "\n");
                // The four row strings are reset to N/A so that no temperature text carries over
                // into the humidity rows.
                h1 = "H1:N/A" + "\n";
                l1 = "L1:N/A" + "\n";
                h2 = "H2:N/A" + "\n";
                l2 = "L2:N/A" + "\n";
                if (report.RhAlarmList != null) {
                    if (report.RhAlarmList.size() > 0) {
                        // Humidity alarms use the same run-counting scan, but read getHumidity
                        // instead of temperature.
                        AlarmSetting alarmSetting = report.RhAlarmList.get(0);
                        List<LoggingData> alarmData;
                        double humiData;
                        //H1
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            // The humidity threshold is formatted by GetShowStringHumidity with
                            // DeviceType.Unknown, and no temperature unit is appended.
                            h1 = "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmSetting.getH(), DeviceType.Unknown);
                            h1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            h1 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                humiData = item.getHumidity();
                                if (humiData > -1000) {
                                    if (humiData > alarmSetting.getH()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            h1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) h1 += ",--";
                            h1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            h1 += "," + alarmCount;
                            if (isAlarming) h1 += "," + AppBase.GetString(R.string.l_076);
                            else h1 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L1
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            // The low humidity threshold uses the strict below comparison, as the
                            // temperature L rows do.
                            l1 = "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmSetting.getL(), DeviceType.Unknown);
                            l1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l1 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                humiData = item.getHumidity();
                                if (humiData > -1000) {
                                    if (humiData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l1 += ",--";
                            l1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l1 += "," + alarmCount;
                            if (isAlarming) l1 += "," + AppBase.GetString(R.string.l_076);
                            else l1 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                    //H2, L2
                    if (report.RhAlarmList.size() > 1) {
                        AlarmSetting alarmSetting = report.RhAlarmList.get(1);
                        List<LoggingData> alarmData;
                        double humiData;
                        //H2
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            h2 = "H2 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmSetting.getH(), DeviceType.Unknown);
                            h2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            h2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                humiData = item.getHumidity();
                                if (humiData > -1000) {
                                    if (humiData > alarmSetting.getH()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            h2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) h2 += ",--";
                            h2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            h2 += "," + alarmCount;
                            if (isAlarming) h2 += "," + AppBase.GetString(R.string.l_076);
                            else h2 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L2
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            l2 = "L2 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmSetting.getL(), DeviceType.Unknown);
                            l2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                humiData = item.getHumidity();
                                if (humiData > -1000) {
                                    if (humiData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l2 += ",--";
                            l2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l2 += "," + alarmCount;
                            if (isAlarming) l2 += "," + AppBase.GetString(R.string.l_076);
                            else l2 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                }

                // Same H2, H1, L1, L2 order as the temperature rows.
                excelCsvList.add(h2);
                excelCsvList.add(h1);
                excelCsvList.add(l1);
                excelCsvList.add(l2);
                //end humi alarm
                //second probe temp alarm
                excelCsvList.add("[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_111) + "\n");
                // Reset again so the second probe's rows start from N/A.
                h1 = "H1:N/A" + "\n";
                l1 = "L1:N/A" + "\n";
                h2 = "H2:N/A" + "\n";
                l2 = "L2:N/A" + "\n";
                // Second-probe alarms come from TempAlarmList1 and scan getTemperature1. They
                // share the report's temperature unit and the TemperatureUnit suffix with the
                // first probe.
                if (report.TempAlarmList1 != null) {
                    if (report.TempAlarmList1.size() > 0) {
                        AlarmSetting alarmSetting = report.TempAlarmList1.get(0);
                        List<LoggingData> alarmData;
                        double tempData;
                        //H1
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            h1 = "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            h1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            h1 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                // Only the reading source differs from the first-probe H1 scan;
                                // the -1000 filter and the run logic are unchanged.
                                tempData = item.getTemperature1();
                                if (tempData > -1000) {
                                    if (tempData > alarmSetting.getH()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            h1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) h1 += ",--";
                            h1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            h1 += "," + alarmCount;
                            if (isAlarming) h1 += "," + AppBase.GetString(R.string.l_076);
                            else h1 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L1
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            l1 = "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            l1 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l1 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature1();
                                if (tempData > -1000) {
                                    if (tempData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l1 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l1 += ",--";
                            l1 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l1 += "," + alarmCount;
                            if (isAlarming) l1 += "," + AppBase.GetString(R.string.l_076);
                            else l1 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                    //H2, L2
                    if (report.TempAlarmList1.size() > 1) {
                        AlarmSetting alarmSetting = report.TempAlarmList1.get(1);
                        List<LoggingData> alarmData;
                        double tempData;
                        //H2
                        if (alarmSetting.H_Enable && alarmSetting.getH() > -1000) {
                            h2 = "H2 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            h2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            h2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature1();
                                if (tempData > -1000) {
                                    if (tempData > alarmSetting.getH()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            h2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) h2 += ",--";
                            h2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            h2 += "," + alarmCount;
                            if (isAlarming) h2 += "," + AppBase.GetString(R.string.l_076);
                            else h2 += "," + AppBase.GetString(R.string.l_075);
                        }
                        //L2
                        if (alarmSetting.L_Enable && alarmSetting.getL() > -1000) {
                            l2 = "L2 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), report.TemperatureUnitTypeID)[0] + this.TemperatureUnit;
                            l2 += "," + AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056);
                            l2 += "," + "0000/00/00 00:00:00";
                            alarmData = new ArrayList<>();
                            long beginTime = 0;
                            long alarmTime = 0;
                            int alarmCount = 0;
                            boolean isAlarming = false;
                            for (int i = 0; i < report.DataList.size(); i++) {
                                LoggingData item = report.DataList.get(i);
                                tempData = item.getTemperature1();
                                if (tempData > -1000) {
                                    if (tempData < alarmSetting.getL()) {
                                        if (alarmData.size() == 0) alarmCount++;
                                        alarmData.add(item);
                                        if (!isAlarming) {
                                            l2 += "," + AppBase.GetShowDateTime(item.getCreateTime());
                                            isAlarming = true;
                                        }
                                        if (beginTime > 0) alarmTime += (item.getCreateTime() - beginTime);
                                        beginTime = item.getCreateTime();
                                    } else {
                                        alarmData.clear();
                                        beginTime = 0;
                                    }
                                }
                            }
                            if (!isAlarming) l2 += ",--";
                            l2 += "," + (alarmTime > 0 ? AppBase.GetTimeSpanString((int) (alarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            l2 += "," + alarmCount;
                            if (isAlarming) l2 += "," + AppBase.GetString(R.string.l_076);
                            else l2 += "," + AppBase.GetString(R.string.l_075);
                        }
                    }
                }

                excelCsvList.add(h2);
                excelCsvList.add(h1);
                excelCsvList.add(l1);
                excelCsvList.add(l2);
                //end second probe temp alarm

            }

            // The per-reading table is written only when AppConfig.ExcelShowData is set; with it
            // off, the sheet ends after the alarm section.
            if (AppConfig.ExcelShowData) {
                //data
                excelCsvList.add("\n");
                // Column headings for the data rows. The two temperature columns carry the same
                // probe tags used in the alarm section headings.
                excelCsvList.add(AppBase.GetString(R.string.l_166) + "," + AppBase.GetString(R.string.l_228) + "," + AppBase.GetString(R.string.l_168) + "," + "[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045) + "," + "[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045) + "," + AppBase.GetString(R.string.l_087) + "\n");
                excelCsvList.add("******,******,******,******,******\n");
                // index is incremented before use, so the first data row is numbered 1.
                int index = 0;
                for (LoggingData item : report.DataList) {
                    index++;
                    // The display date-time string is split on spaces into element 0 (date) and
                    // element 1 (time), so it must contain a space. Otherwise the exception makes
                    // SaveExcel return false. Each temperature joins elements 0 and 1 of
                    // GetShowTemperature with no separator and no -1000 filter. Humidity at -1000
                    // or below shows as --.
                    excelCsvList.add(index + "," + AppBase.GetShowDateTime(item.getCreateTime()).split(" ")[0] + "," + AppBase.GetShowDateTime(item.getCreateTime()).split(" ")[1] + ", " + AppBase.GetShowTemperature(item.getTemperature(), report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(item.getTemperature(), report.TemperatureUnitTypeID)[1] + ", " + AppBase.GetShowTemperature(item.getTemperature1(), report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(item.getTemperature1(), report.TemperatureUnitTypeID)[1] + "," + (item.getHumidity() > -1000 ? AppBase.GetShowHumidity(item.getHumidity())[0] + "%" : "--") + "\n");
                }
                excelCsvList.add("\n");
            }


            // A null from GetFilePath makes this constructor throw, and the outer catch turns that
            // into false.
            File file = new File(GetFilePath());
            // Any earlier workbook for this device is deleted and an empty file created first, so
            // a failure after this point leaves no previous report behind.
            if (file.exists()) file.delete();
            file.createNewFile();
            String fileName[] = null;
            Label label = null;
            WritableFont font;
            // The language is compared case-insensitively here. zh-CN selects the CJK font name
            // and all others use Arial, both at 10 points and not bold.
            if (AppBase.AppLanguage.toUpperCase().equals("zh-CN".toUpperCase())) {
                font = new WritableFont(WritableFont.createFont("黑体"), 10, WritableFont.NO_BOLD, false);
            } else {
                font = new WritableFont(WritableFont.createFont("Arial"), 10, WritableFont.NO_BOLD, false);
            }
            // This one format is shared by every cell in the sheet.
            WritableCellFormat wcfF = new WritableCellFormat(font);
            // A WriteException while setting alignment is ignored, so cells still get the font,
            // just with default alignment.
            try {
                wcfF.setAlignment(Alignment.LEFT); // 设置对齐方式
                wcfF.setVerticalAlignment(VerticalAlignment.CENTRE); // 设置垂直对齐
            } catch (WriteException e) {

            }
            // The workbook writes through this stream, which finally closes on every path.
            fos = new FileOutputStream(file);
            wwb = Workbook.createWorkbook(fos);
            // All rows go on one sheet named Data at index 0.
            WritableSheet wsPage = wwb.createSheet("Data", 0);
            for (int i = 0; i < excelCsvList.size(); i++) {
                // Sheet row i is list entry i, and column j is its j-th comma-separated piece.
                // String.split drops trailing empty pieces, so an entry ending in a comma gets no
                // empty last cell.
                fileName = excelCsvList.get(i).split(",");
                for (int j = 0; j < fileName.length; j++) {
                    // Doubled colons collapse to one. For example, a label text that already ends
                    // in a colon, followed by the appended colon, gives ID:: and is written as
                    // ID:.
                    String str = fileName[j].replace("::", ":").replace("\n", "");
                    label = new Label(j, i, str, wcfF);
                    wsPage.addCell(label);
                    // Width 20 is set for every column that any row reaches; setting it again for
                    // each cell gives the same result.
                    wsPage.setColumnView(j, 20);
                }
            }

            // write() must come before close(). The workbook contents are produced by write, and
            // the file stream is closed after the workbook.
            wwb.write();
            // Closing the workbook here comes before the stream is closed in finally.
            wwb.close();

            return true;
        } catch (Exception ex) {
            // On failure, the workbook is closed if it was created and any error from that close
            // is swallowed, so the method still returns false.
            if (wwb != null) {
                try {
                    wwb.close();
                } catch (Exception e) {
                }
            }
            return false;
        } finally {
            // Runs after both return paths. A failure to close is ignored and does not change the
            // returned value.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
