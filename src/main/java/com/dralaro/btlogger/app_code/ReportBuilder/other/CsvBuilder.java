/*
 * Writes one device's logging report to a text file laid out in comma-separated sections, and
 * lists the report files already in the shared folder. A CsvBuilder is bound to one MAC and serial
 * ID, and these two values alone name its file, so GetFilePath returns the same path to SaveCSV
 * and to writeBytesToFile. SaveCSV first calls Generate on the Report. It then appends header,
 * summary, marks, alarm and optional data sections to one StringBuilder, encodes the result,
 * deletes any old file, writes through writeBytesToFile and checks the written length.
 * GetFileNames reverses the naming scheme to recover MAC and serial pairs from the file names.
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
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.Report;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One instance serves one device file. TemperatureUnit is instance state that SaveCSV overwrites
 * at the start of each call and every temperature line then reads, so two saves running on one
 * instance at the same time would share it.
 */
public class CsvBuilder
{
    /**
     * Colons are stripped when the file name is formed. GetFileNames only rebuilds a MAC when
     * exactly 12 characters remain, and then it inserts a colon after every two.
     */
    private String Mac;
    private String SerialId;

    /**
     * Nothing is checked here. A null mac makes GetFilePath throw inside its own try and return
     * null, and SaveCSV then fails when it builds a File from that null and returns false.
     */
    public CsvBuilder(String mac, String serialId)
    {
        this.Mac = mac;
        this.SerialId = serialId;
    }

    /**
     * Ends with File.separator so a bare file name can be appended to it. The path is static, so
     * GetFileNames scans the same folder every instance writes into.
     */
    private static final String FolderPath = AppBase.ReportFolderPath + "ReportFiles" + File.separator;
    /**
     * Called on each save and again on each write. It creates the folder on demand with mkdir,
     * which makes only the last directory level, and it does not check the result of mkdir before
     * returning the path.
     */
    public  String   GetFilePath()
    {
        try
        {
            File folder = new File(FolderPath);
            if (!folder.exists())
                folder.mkdir();

            // Example: Mac "AA:BB:CC:DD:EE:FF" with serial "1234" gives
            // "Csv_AABBCCDDEEFF_1234.csv". The fixed "Csv_" prefix and the single "_" separator
            // are what GetFileNames splits on later.
            String fileName = "Csv_" + this.Mac.replace(":", "") + "_" + this.SerialId + ".csv";
            return FolderPath + fileName;
        }
        catch (Exception ex) {
            // Reached, for example, when Mac is null. Callers that pass the result straight to new
            // File get an exception from that.
            return null;
        }
    }

    /**
     * The unit suffix written after every temperature in the summary, marks and alarm lines. Data
     * rows carry the unit only in their column header.
     */
    private String TemperatureUnit = "C";

    /**
     * Builds the whole report in memory, then writes it to GetFilePath(). Returns false if
     * building throws, an alarm setting cannot be read or the file is not fully written, and true
     * otherwise.
     */
    public boolean SaveCSV(Report report)
    {
        try
        {

            // Only unit type F gives "F". Every other value, including any unit added later,
            // prints as "C".
            if (report.TemperatureUnitTypeID == TemperatureUnitType.F)
                TemperatureUnit = "F";
            else
                TemperatureUnit = "C";

            // Runs before any field of the report is read below, so whatever it sets on the report
            // is in place for the summary and alarm sections.
            report.Generate();

            // The whole file is built here as text and encoded only once at the end, so its byte
            // length is known before anything touches the disk.
            StringBuilder content = new StringBuilder();
            content.append(AppBase.GetString(R.string.l_183) + "\n");
            content.append("******************************\n");
            content.append(AppBase.GetString(R.string.l_221) + ":\t   " + AppBase.GetDeviceType(report.DeviceTypeID) + "\n");
            // For en-US the firmware and ID labels are fixed English text. Every other language
            // uses the resource strings l_186 and l_184.
            if ("en-US".equals(AppBase.AppLanguage))
                content.append("Firmware Ver:   " + report.Version.toString() + "\n");
            else
                content.append(AppBase.GetString(R.string.l_186) + "   " + report.Version.toString() + "\n");
            if ("en-US".equals(AppBase.AppLanguage)) content.append("ID:   " + report.DeviceID + "\n");
            else
                content.append(AppBase.GetString(R.string.l_184) + "   " + report.DeviceID + "\n");
            // StartDelay is divided by 60 before it is printed, so a value of 300 prints as 5
            // followed by the l_092 label.
            content.append(AppBase.GetString(R.string.l_134) + "   " + (report.StartDelay / 60) + " " + AppBase.GetString(R.string.l_092) + "\n");
            content.append(AppBase.GetString(R.string.l_131) + "   " + report.LoggingInterval + " " + AppBase.GetString(R.string.l_093) + "\n");
            content.append(AppBase.GetString(R.string.l_145) + ":      " + report.Description + "\n");

            // Slot 0 holds the displayed time zone and slot 1 holds a date pattern label. The
            // array goes to String.format as its varargs array, so the l_214 resource must take
            // two arguments in this order.
            Object[] argsx = {AppBase.GetShowTimeZone(AppBase.GetAppTimeZone()), ""};
            if (AppBase.AppLanguage.equals("en-US")) {

                // Only DateTimeFormat 1 selects the day-first label. Any other value selects
                // month-first.
                if (AppConfig.DateTimeFormat == 1)
                    argsx[1] = "DD/MM/YY HH:MM:SS";
                else
                    argsx[1] = "MM/DD/YY HH:MM:SS";
            } else {
                // Every language other than en-US gets the year-first label, whatever
                // DateTimeFormat is set to.
                argsx[1] = "YY/MM/DD HH:MM:SS";
            }
            content.append(String.format(AppBase.GetString(R.string.l_214), argsx) + "\n");
            content.append("\n");

            content.append(AppBase.GetString(R.string.l_222) + "\n");
            content.append("******************************\n");
            content.append(AppBase.GetString(R.string.l_179) + " \t" + AppBase.GetShowDateTime(report.BeginTime) + "\n");
            content.append(AppBase.GetString(R.string.l_180) + "      " + AppBase.GetShowDateTime(report.EndTime) + "\n");
            content.append(AppBase.GetString(R.string.l_182) + "      " + report.TotalCount + "\n");
            // TotalTime is cast to int before formatting, so any fractional part is dropped.
            content.append(AppBase.GetString(R.string.l_181) + "      " + AppBase.GetTimeSpanString((int) report.TotalTime) + "\n");

            // Start modes other than 0, 1 and 2 leave the "--" placeholder in this line.
            String marker = "--";
            if (report.StartMode == 0) {
                marker = AppBase.GetString(R.string.l_095);
            } else if (report.StartMode == 1) {
                marker = AppBase.GetString(R.string.l_094);
            } else if (report.StartMode == 2) {
                marker = AppBase.GetString(R.string.l_249);
            }
            content.append(AppBase.GetString(R.string.l_035) + "      " + marker + "\n");


            // Stays "--" when RecordStatus matches none of the seven listed states.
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
            content.append(AppBase.GetString(R.string.l_192) + "      " + recordStatus + "\n");
            // Layout of each statistics row: the first display element of the temperature, the
            // unit, "(Temp)/", then the humidity or "--", then "%RH(Humidity)". For example, H_Max
            // 55 prints "55%RH(Humidity)", while H_Max -1000 or lower prints "--%RH(Humidity)".
            content.append(AppBase.GetString(R.string.l_176) +
                    "        " + AppBase.GetShowTemperature(report.T_Max, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(Temp)/" +
                    (report.H_Max > -1000 ? (report.H_Max + "") : "--") + "%RH(Humidity)\n");

            content.append(AppBase.GetString(R.string.l_175) +
                    "        " + AppBase.GetShowTemperature(report.T_Min, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(Temp)/" +
                    (report.H_Min > -1000 ? (report.H_Min + "") : "--") + "%RH(Humidity)\n");
            content.append(AppBase.GetString(R.string.l_177) +
                    "        " + AppBase.GetShowTemperature(report.T_Average, report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(Temp)/" +
                    (report.H_Average > -1000 ? (report.H_Average + "") : "--") + "%RH(Humidity)\n");
            // Unlike the rows above, this line has no trailing newline. The "\n" appended next
            // ends it.
            content.append(AppBase.GetString(R.string.l_178) + AppBase.GetShowTemperature(report.MKT, report.TemperatureUnitTypeID)[0] +
                    TemperatureUnit);

            content.append("\n");
            content.append(AppBase.GetString(R.string.l_223) + "\n");
            content.append("******************************\n");

            // At most six marks are written, numbered 1 to 6, and any beyond the sixth are
            // ignored. A null or empty list writes "N/A" instead.
            List<LoggingData> marks = report.GetMarks();
            if (marks != null && marks.size() > 0) {
                if (marks.size() > 0) {
                    // Each mark line holds the index, the display time, the temperature and unit,
                    // then humidity or "--", then "%RH". Nothing separates the unit from the
                    // humidity, so 20.5 C with 40 humidity prints as "20.5C40%RH".
                    content.append("1." + AppBase.GetShowDateTime(marks.get(0).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(0).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(0).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(0).getHumidity()) [0]: "--") + "%RH\n");
                }
                if (marks.size() > 1) {
                    content.append("2." + AppBase.GetShowDateTime(marks.get(1).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(1).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(1).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(1).getHumidity())[0] : "--") + "%RH\n");
                }
                if (marks.size() > 2) {
                    content.append("3." + AppBase.GetShowDateTime(marks.get(2).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(2).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(2).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(2).getHumidity())[0] : "--") + "%RH\n");
                }
                if (marks.size() > 3) {
                    content.append("4." + AppBase.GetShowDateTime(marks.get(3).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(3).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(3).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(3).getHumidity())[0] : "--") + "%RH\n");
                }
                if (marks.size() > 4) {
                    content.append("5." + AppBase.GetShowDateTime(marks.get(4).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(4).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(4).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(4).getHumidity())[0] : "--") + "%RH\n");
                }
                if (marks.size() > 5) {
                    content.append("6." + AppBase.GetShowDateTime(marks.get(5).getCreateTime()) + " " +
                            AppBase.GetShowTemperature(marks.get(5).getTemperature(), report.TemperatureUnitTypeID)[0] + TemperatureUnit +
                            (marks.get(5).getHumidity() > -1000 ? AppBase.GetShowHumidity(marks.get(5).getHumidity())[0] : "--") + "%RH\n");
                }
            } else {
                // Only the empty case adds a blank line. With marks present, the column header
                // follows straight after the last mark.
                content.append("N/A\n");
                content.append("\n");
            }

            // Seven comma-separated column labels, each padded with spaces and a tab. Each alarm
            // row below fills these columns in order: limit, delay, type, start time, total time,
            // periods and status.
            content.append(AppBase.GetString(R.string.l_224) + "    \t " + "," + AppBase.GetString(R.string.l_225) + "    \t " + "," +
                    AppBase.GetString(R.string.l_152) + "    \t " + "," + AppBase.GetString(R.string.l_226) + "        \t " + "," +
                    AppBase.GetString(R.string.l_227) + "        \t " + "," + AppBase.GetString(R.string.l_188) + "        \t " + "," +
                    AppBase.GetString(R.string.l_159) + "\n");
            // The separator has seven fields to match the seven header columns.
            content.append("******,******,******,******,******,******,******" + "\n");


            // Devices in the TempU06L family can carry two temperature alarm settings. If
            // TempAlarmList is null, this branch writes no alarm rows at all.
            if (report.DeviceTypeID == DeviceType.TempU06L60 || report.DeviceTypeID == DeviceType.TempU06L80 ||
                    report.DeviceTypeID == DeviceType.TempU06L100 || report.DeviceTypeID == DeviceType.TempU06L200) {
                if (report.TempAlarmList != null) {
                    // Each of the four rows starts as N/A, so a row whose setting is absent or
                    // disabled still appears.
                    String H2 = "H2:N/A\n";
                    String L2 = "L2:N/A\n";
                    String H1 = "H1:N/A\n";
                    String L1 = "L1:N/A\n";

                    if (report.TempAlarmList.size() > 0) {

                        AlarmSetting alarm1 = null;

                        // A failure here abandons the whole save and returns false. Nothing has
                        // been written to disk yet, so any old file is left as it was.
                        try {
                            alarm1 = report.TempAlarmList.get(0);
                        } catch (Exception ex) {
                            return false;

                        }

                        // A limit must be enabled and above -1000 to be evaluated. Otherwise the
                        // row stays N/A.
                        if (alarm1.getH_Enable() && alarm1.getH() > -1000) {

                            // alarmData holds the current run of consecutive readings above the
                            // limit. Its size is the run length for type 0 alarms. A reading at or
                            // below the limit clears the run. Readings at or below -1000 are
                            // skipped, so they neither extend nor break a run.
                            List<LoggingData> alarmData = new ArrayList<LoggingData>();
                            boolean isAlarmAble = false;

                            String startTime = "00/00/00 00:00:00";

                            // alarmCounts1 counts every reading above the limit across the whole
                            // list. alarmPeriods1 counts runs and rises each time a reading opens
                            // a new run.
                            int alarmCounts1 = 0;
                            int alarmPeriods1 = 0;

                            for (int m = 0; m < report.DataList.size(); m++) {

                                LoggingData point = report.DataList.get(m);

                                if (point.getTemperature() > -1000) {
                                    if (point.getTemperature() > alarm1.getH()) {
                                        alarmCounts1++;
                                        if (alarmData.size() == 0)
                                            alarmPeriods1++;

                                        alarmData.add(point);

                                        // The alarm starts once the time above the limit exceeds the delay:
                                        // type 0 counts the current run only, other types all points above the limit.
                                        if (!isAlarmAble) {
                                            // Example with LoggingInterval 60 and a delay of 120.
                                            // Type 0 needs one run of 3 readings (180 > 120). Any
                                            // other type needs 3 readings above the limit in
                                            // total, even if they fall in runs of 1 and 2.
                                            if (alarm1.getH_AlarmType() == 0) {
                                                if (report.LoggingInterval * alarmData.size() > alarm1.getH_DelayTime()) {
                                                    // Set once, from the reading that crosses the delay.
                                                    // If the delay is never exceeded, the placeholder
                                                    // text stays and the status uses l_075.
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            } else {
                                                if (report.LoggingInterval * alarmCounts1 > alarm1.getH_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            }
                                        }
                                    } else {
                                        // Resets only the run length. alarmCounts1 and
                                        // alarmPeriods1 keep their totals for the row.
                                        alarmData.clear();
                                    }
                                }
                            }

                            // The total time is LoggingInterval times (count minus 1); for
                            // example, 5 readings above the limit at interval 60 give 240, and
                            // zero readings give 0. The cast binds to LoggingInterval alone. Type
                            // 1 prints l_057 and every other type prints l_056.
                            H1 = "H1:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarm1.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                    AppBase.GetTimeSpanString((int) alarm1.getH_DelayTime()) + ", " + AppBase.GetString(alarm1.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                    (alarmCounts1 > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (alarmCounts1 - 1)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                    AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                        } else {
                            // Disabled, or limit at or below -1000.
                            H1 = "H1:N/A\n";
                        }

                        // Mirrors the H1 evaluation with the same first setting, but counts
                        // readings strictly below the low limit.
                        if (alarm1.getL_Enable() && alarm1.getL() > -1000) {

                            List<LoggingData> alarmData = new ArrayList<LoggingData>();
                            boolean isAlarmAble = false;

                            String startTime = "00/00/00 00:00:00";

                            int alarmCounts1 = 0;
                            int alarmPeriods1 = 0;

                            for (int m = 0; m < report.DataList.size(); m++) {

                                LoggingData point = report.DataList.get(m);

                                if (point.getTemperature() > -1000) {
                                    // The comparison is strict, so a reading exactly at the limit
                                    // ends the run instead of extending it.
                                    if (point.getTemperature() < alarm1.getL()) {
                                        alarmCounts1++;
                                        if (alarmData.size() == 0)
                                            alarmPeriods1++;

                                        alarmData.add(point);

                                        if (!isAlarmAble) {
                                            if (alarm1.getL_AlarmType() == 0) {
                                                if (report.LoggingInterval * alarmData.size() > alarm1.getL_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            } else {
                                                if (report.LoggingInterval * alarmCounts1 > alarm1.getL_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            }
                                        }
                                    } else {
                                        alarmData.clear();
                                    }
                                }
                            }

                            // Same column layout and total-time rule as the H1 row, with the
                            // low-limit label l_091.
                            L1 = "L1:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarm1.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                    AppBase.GetTimeSpanString((int) alarm1.getL_DelayTime()) + ", " + AppBase.GetString(alarm1.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                    (alarmCounts1 > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (alarmCounts1 - 1)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                    AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                        } else {
                            L1 = "L1:N/A\n";
                        }
                    }

                    // The second setting is read only when at least two exist. Its get call has no
                    // inner try, so a failure falls to the outer catch, which also returns false.
                    if (report.TempAlarmList.size() > 1) {

                        AlarmSetting alarm2 = report.TempAlarmList.get(1);

                        // Same high-limit evaluation as H1, applied to the second setting. It
                        // produces the H2 row.
                        if (alarm2.getH_Enable() && alarm2.getH() > -1000) {

                            List<LoggingData> alarmData = new ArrayList<LoggingData>();
                            boolean isAlarmAble = false;

                            String startTime = "00/00/00 00:00:00";

                            // Totals for this row alone. They start at zero again and are not
                            // shared with the H1 counters.
                            int alarmCounts = 0;
                            int alarmPeriods = 0;

                            for (int m = 0; m < report.DataList.size(); m++) {
                                LoggingData point = report.DataList.get(m);

                                if (point.getTemperature() > -1000) {
                                    if (point.getTemperature() > alarm2.getH()) {
                                        alarmCounts++;
                                        if (alarmData.size() == 0)
                                            alarmPeriods++;

                                        alarmData.add(point);

                                        if (!isAlarmAble) {
                                            if (alarm2.getH_AlarmType() == 0) {
                                                if (report.LoggingInterval * alarmData.size() > alarm2.getH_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            } else {
                                                if (report.LoggingInterval * alarmCounts > alarm2.getH_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            }
                                        }
                                    } else {
                                        alarmData.clear();
                                    }
                                }
                            }

                            // Same layout as H1: the limit, delay, type, start time, interval
                            // times (count minus 1), periods and status.
                            H2 = "H2:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarm2.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                    AppBase.GetTimeSpanString((int) alarm2.getH_DelayTime()) + ", " + AppBase.GetString(alarm2.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                    (alarmCounts > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (alarmCounts - 1)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods + "," +
                                    AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                        } else {
                            H2 = "H2:N/A" + "\n";
                        }

                        // Same low-limit evaluation as L1, applied to the second setting.
                        if (alarm2.getL_Enable() && alarm2.getL() > -1000) {

                            List<LoggingData> alarmData = new ArrayList<LoggingData>();
                            boolean isAlarmAble = false;

                            String startTime = "00/00/00 00:00:00";

                            int alarmCounts3 = 0;
                            int alarmPeriods3 = 0;

                            for (int m = 0; m < report.DataList.size(); m++) {
                                LoggingData point = report.DataList.get(m);

                                if (point.getTemperature() > -1000) {
                                    if (point.getTemperature() < alarm2.getL()) {
                                        alarmCounts3++;
                                        if (alarmData.size() == 0)
                                            alarmPeriods3++;

                                        alarmData.add(point);

                                        if (!isAlarmAble) {
                                            if (alarm2.getL_AlarmType() == 0) {
                                                if (report.LoggingInterval * alarmData.size() > alarm2.getL_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            } else {
                                                if (report.LoggingInterval * alarmCounts3 > alarm2.getL_DelayTime()) {
                                                    startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                                    isAlarmAble = true;
                                                }
                                            }
                                        }
                                    } else {
                                        alarmData.clear();
                                    }
                                }
                            }

                            // Same layout as L1, built from the second setting's low limit.
                            L2 = "L2:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarm2.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                    AppBase.GetTimeSpanString((int) alarm2.getL_DelayTime()) + ", " + AppBase.GetString(alarm2.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                    (alarmCounts3 > 0 ? AppBase.GetTimeSpanString((int) report.LoggingInterval * (alarmCounts3 - 1)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods3 + "," +
                                    AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                        } else {
                            L2 = "L2:N/A\n";
                        }
                    }

                    // The rows are always written in the order H2, H1, L1, L2, whichever of them
                    // were actually computed.
                    content.append(H2);
                    content.append(H1);
                    content.append(L1);
                    content.append(L2);
                }
            } else if (report.DeviceTypeID == DeviceType.BT06) {
                // In the BT06 branch, temperature and humidity alarms are each read from the first
                // setting of their list. The alarm is taken as started at the first reading past
                // the limit without consulting the delay, and total time is summed from reading
                // timestamps rather than from counts.
                String H1 = "H1:N/A\n";
                String L1 = "L1:N/A\n";

                // A null or empty list leaves both temperature rows at N/A and does not stop the
                // humidity rows.
                if (report.TempAlarmList != null && report.TempAlarmList.size() > 0) {

                    AlarmSetting alarm1 = null;

                    try {
                        alarm1 = report.TempAlarmList.get(0);
                    } catch (Exception ex) {
                        // As in the other branches, a failure here returns false before anything
                        // is written.
                        return false;

                    }
                    if (alarm1.H_Enable && alarm1.getH() > -1000) {

                        // alarmData only marks whether a run is open, so that a new run can be
                        // counted in alarmPeriods1.
                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        // alarmTime1 adds up the gaps between consecutive readings above the limit
                        // within a run. lastTime1_temp holds the previous such reading's timestamp
                        // and is 0 when no run is open.
                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getTemperature() > -1000) {
                                if (point.getTemperature() > alarm1.getH()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        // The first reading past the limit sets startTime and the
                                        // status, whatever the configured delay is.
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    // The first reading of a run adds nothing. A run at times
                                    // 1000, 61000 and 121000 adds 60000 twice, giving 120000,
                                    // which the row shows as 120 after the division by 1000. A
                                    // single-reading run contributes 0.
                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    // Resetting here keeps the gap across a break from being
                                    // counted. Readings skipped for being at or below -1000 do not
                                    // reset it, so the gap across them is counted.
                                    lastTime1_temp = 0;
                                }
                            }
                        }

                        // BT06 rows start with l_045 and "H1 " rather than "H1:", and their total
                        // time is the summed timestamp gaps divided by 1000.
                        H1 = AppBase.GetString(R.string.l_045) + "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarm1.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                AppBase.GetTimeSpanString((int) alarm1.getH_DelayTime()) + ", " + AppBase.GetString(alarm1.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        H1 = "H1:N/A\n";
                    }

                    // Same timestamp-based evaluation with a strict below-limit test.
                    if (alarm1.L_Enable && alarm1.getL() > -1000) {

                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getTemperature() > -1000) {
                                if (point.getTemperature() < alarm1.getL()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    lastTime1_temp = 0;
                                }
                            }
                        }
                        // Same layout as the BT06 H1 row, with "L1 " and the low-limit label.
                        L1 = AppBase.GetString(R.string.l_045) + "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarm1.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                AppBase.GetTimeSpanString((int) alarm1.getL_DelayTime()) + ", " + AppBase.GetString(alarm1.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        L1 = "L1:N/A\n";
                    }
                }

                // Humidity rows reuse the H1 and L1 N/A placeholders. Readings whose humidity is
                // at or below -1000 are skipped.
                String RhH1 = "H1:N/A\n";
                String RhL1 = "L1:N/A\n";

                // Only the first humidity setting is evaluated, even if the list holds more.
                if (report.RhAlarmList != null && report.RhAlarmList.size() > 0) {

                    AlarmSetting rhAlarm = null;

                    try {
                        rhAlarm = report.RhAlarmList.get(0);
                    } catch (Exception ex) {
                        return false;

                    }
                    if (rhAlarm.H_Enable && rhAlarm.getH() > -1000) {

                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getHumidity() > -1000) {
                                // Compares humidity, not temperature, against the setting's high
                                // limit.
                                if (point.getHumidity() > rhAlarm.getH()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    lastTime1_temp = 0;
                                }
                            }
                        }

                        // The humidity limit is printed as its two display elements joined by a
                        // space instead of TemperatureUnit, under the l_087 prefix.
                        RhH1 = AppBase.GetString(R.string.l_087) + "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowHumidity(rhAlarm.getH())[0] + " " + AppBase.GetShowHumidity(rhAlarm.getH())[1] + "," +
                                AppBase.GetTimeSpanString((int) rhAlarm.getH_DelayTime()) + ", " + AppBase.GetString(rhAlarm.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        RhH1 = "H1:N/A\n";
                    }

                    if (rhAlarm.L_Enable && rhAlarm.getL() > -1000) {

                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getHumidity() > -1000) {
                                // Strict below-limit test on humidity, mirroring the high-limit
                                // loop.
                                if (point.getHumidity() < rhAlarm.getL()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    lastTime1_temp = 0;
                                }
                            }
                        }

                        // Same layout as the humidity H1 row, using the low limit.
                        RhL1 = AppBase.GetString(R.string.l_087) + "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowHumidity(rhAlarm.getL())[0] + " " + AppBase.GetShowHumidity(rhAlarm.getL())[1] + "," +
                                AppBase.GetTimeSpanString((int) rhAlarm.getL_DelayTime()) + ", " + AppBase.GetString(rhAlarm.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        RhL1 = "L1:N/A\n";
                    }
                }

                // The temperature H1 and L1 rows come first, then the humidity H1 and L1 rows.
                // BT06 writes no H2 or L2 rows.
                content.append(H1);
                content.append(L1);
                content.append(RhH1);
                content.append(RhL1);
            } else if (report.TempAlarmList != null) {

                // For any other device type with a non-null TempAlarmList, only the first setting
                // is evaluated, using the timestamp method of the BT06 branch. Fixed N/A rows for
                // H2 and L2 keep the four-row layout of the TempU06L branch.
                String H1 = "H1:N/A\n";
                String L1 = "L1:N/A\n";

                if (report.TempAlarmList.size() > 0) {

                    AlarmSetting alarm1 = null;

                    try {
                        alarm1 = report.TempAlarmList.get(0);
                    } catch (Exception ex) {
                        // Returns false before any file is written, as in the other branches.
                        return false;

                    }

                    if (alarm1.getH_Enable() && alarm1.getH() > -1000) {

                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        // Same accumulators as BT06: summed timestamp gaps, a count of runs, and
                        // the previous timestamp, which is 0 outside a run.
                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getTemperature() > -1000) {
                                if (point.getTemperature() > alarm1.getH()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    lastTime1_temp = 0;
                                }
                            }
                        }

                        // Uses the "H1:" prefix like the TempU06L rows, but takes the BT06-style
                        // total time divided by 1000.
                        H1 = "H1:" + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarm1.getH(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                AppBase.GetTimeSpanString((int) alarm1.getH_DelayTime()) + ", " + AppBase.GetString(alarm1.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        H1 = "H1:N/A\n";
                    }

                    if (alarm1.getL_Enable() && alarm1.getL() > -1000) {

                        List<LoggingData> alarmData = new ArrayList<LoggingData>();
                        boolean isAlarmAble = false;

                        String startTime = "00/00/00 00:00:00";

                        long alarmTime1 = 0;
                        int alarmPeriods1 = 0;
                        long lastTime1_temp = 0;

                        for (int m = 0; m < report.DataList.size(); m++) {

                            LoggingData point = report.DataList.get(m);

                            if (point.getTemperature() > -1000) {
                                // Strict below-limit test. A reading equal to the limit closes the
                                // current run.
                                if (point.getTemperature() < alarm1.getL()) {

                                    if (alarmData.size() == 0)
                                        alarmPeriods1++;

                                    alarmData.add(point);

                                    if (!isAlarmAble) {
                                        startTime = AppBase.GetShowDateTime(point.getCreateTime());
                                        isAlarmAble = true;
                                    }

                                    if (lastTime1_temp > 0)
                                        alarmTime1 += point.getCreateTime() - lastTime1_temp;
                                    lastTime1_temp = point.getCreateTime();
                                } else {
                                    alarmData.clear();
                                    lastTime1_temp = 0;
                                }
                            }
                        }

                        // Same layout as this branch's H1 row, with the low-limit label.
                        L1 = "L1:" + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarm1.getL(), report.TemperatureUnitTypeID)[0] + TemperatureUnit + "," +
                                AppBase.GetTimeSpanString((int) alarm1.getL_DelayTime()) + ", " + AppBase.GetString(alarm1.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056) + "," + startTime + "," +
                                (alarmTime1 > 0 ? AppBase.GetTimeSpanString((int) (alarmTime1 / 1000)) : AppBase.GetTimeSpanString(0)) + "," + alarmPeriods1 + "," +
                                AppBase.GetString(isAlarmAble ? R.string.l_076 : R.string.l_075) + "\n";
                    } else {
                        L1 = "L1:N/A\n";
                    }
                }

                // The H2 and L2 rows are fixed N/A text here because this branch never reads a
                // second setting.
                content.append("H2:N/A\n");
                content.append(H1);
                content.append(L1);
                content.append("L2:N/A\n");
            }

            // The per-reading data section is written only when this global setting is on.
            // Otherwise the file ends after the alarm rows.
            if (AppConfig.ExcelShowData) {

                content.append("\n");
                // Four columns: date, time, temperature with the unit in its header, and humidity.
                content.append(AppBase.GetString(R.string.l_228) + "," + AppBase.GetString(R.string.l_168) + "," +
                        AppBase.GetString(R.string.l_045) + "(" + TemperatureUnit + ")," + AppBase.GetString(R.string.l_087) + "(%RH)\n");
                content.append("******,******,******,******\n");

                // Each row splits the display date-time at spaces, taking part 0 as the date and
                // part 1 as the time, so a value shaped like "DD/MM/YY HH:MM:SS" fills both
                // columns. A display string with no space makes index 1 throw, and the outer catch
                // then returns false. Humidity at or below -1000 prints "--".
                for (LoggingData data : report.DataList) {
                    content.append("" + AppBase.GetShowDateTime(data.getCreateTime()).split(" ")[0] + "," + AppBase.GetShowDateTime(data.getCreateTime()).split(" ")[1] + ", " +
                            AppBase.GetShowTemperature(data.getTemperature(), report.TemperatureUnitTypeID)[0] + "," + (data.getHumidity() > -1000 ? ("" + AppBase.GetShowHumidity(data.getHumidity())[0]) : "--") + "\n");

                }
                content.append("\n");
            }

            // zh-CN text is encoded as GB2312 and every other language as UTF-8. buffer.length is
            // therefore a byte count, which the length check below relies on.
            byte[] buffer;
            if (AppBase.AppLanguage.equals("zh-CN"))
                buffer = content.toString().getBytes("gb2312");
            else
                buffer = content.toString().getBytes("UTF-8");

            // GetFilePath is called again here and once more inside writeBytesToFile. If it
            // returned null, new File throws and the save returns false.
            File trText = new File(GetFilePath());
            if (trText.exists())
                trText.delete();

            // writeBytesToFile catches its own errors, so the file length is checked afterwards
            // and an incomplete file is removed.
            writeBytesToFile(buffer);

            // Compares bytes on disk with bytes encoded, so multi-byte characters are accounted
            // for. A short file is deleted so that GetFileNames does not list it.
            if (trText.length() != buffer.length) {
                trText.delete();
                return false;
            }
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Copies the buffer to the file at GetFilePath in 1024-byte blocks. FileOutputStream truncates
     * any existing file. Every exception is swallowed, so the only sign of failure a caller gets
     * is the file's length.
     */
    public void writeBytesToFile(byte[] buffer)  {
        OutputStream os = null;
        try {

            os = new FileOutputStream(GetFilePath());
            InputStream is = new ByteArrayInputStream(buffer);

            // For example, 2500 bytes are written as blocks of 1024, 1024 and 452. The final read
            // returns -1, which ends the loop.
            byte[] block = new byte[1024];
            int length = 0;

            while ((length = is.read(block)) != -1) {
                os.write(block, 0, length);
            }

            is.close();
        }
        catch (Exception ex)
        {

        }
        finally
        {
            // os stays null when opening the file failed, so there is nothing to close.
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }
    }


    /**
     * Returns one {mac, serial} pair for each file in the folder whose name starts with "Csv_",
     * ends with ".csv", splits into exactly two parts on "_", and has a 12-character first part.
     * Names that fail these tests are skipped. Any exception, such as listFiles returning null for
     * a missing folder, is logged and turns the result into null rather than an empty list.
     */
    public static List<String[]> GetFileNames()
    {
        try {
            List<String[]> itemList = new ArrayList<>();

            File file = new File(FolderPath);
            // Only files ending in ".csv" pass this filter. The "Csv_" prefix is checked
            // separately in the loop.
            File[] logFiles = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".csv");
                }

            });
            for (File f : logFiles) {
                String name = f.getName();
                if (name.startsWith("Csv_"))
                {
                   // replace removes every occurrence of "Csv_" and ".csv", not only the prefix
                   // and suffix. A serial that contains "_" splits into more than two parts and
                   // the file is skipped.
                   String[] infos = name.replace("Csv_", "").replace(".csv", "").split("_");
                   if (infos!= null && infos.length==2 && infos[0].length()==12)
                   {
                       // Rebuilds the colon form by inserting a colon after every two characters.
                       // For example, "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF".
                       String mac = infos[0].substring(0,2) + ":" +infos[0].substring(2,4) + ":" +infos[0].substring(4,6) + ":" +infos[0].substring(6,8) + ":" +
                                    infos[0].substring(8,10) + ":" +infos[0].substring(10,12);
                       // The pairs come in whatever order listFiles returned the files, and
                       // File.listFiles does not guarantee any particular order.
                       itemList.add(new String[]{mac, infos[1]});
                   }
                }
            }

            return itemList;
        }
        catch (Exception ex) {
            // The failure is logged under the tag "CsvCache" and null is returned, so callers must
            // check for null before iterating.
            LogUtil.e("CsvCache", "GetFileNames => " + ex.toString());
            return null;
        }
    }

}
