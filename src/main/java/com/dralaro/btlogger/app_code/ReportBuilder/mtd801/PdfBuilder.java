/*
 * Builds a multi-page PDF report for one logger session and saves it under FolderPath as Pdf_<MAC
 * without colons>_<serial>.pdf. GeneratePDF is the entry point. It calls the report's Generate,
 * slices the readings into pages of 384 and picks the unit symbol. It then fills a summary
 * template, a chart template and, when AppConfig.PDFShowData is on, one data template per page,
 * each into its own in-memory buffer, and joins them with PdfCopy. The three page builders read
 * the state GeneratePDF leaves in _Report, TerminalDatas, DataPageSize and TemperatureUnit, so
 * they must run after it. GetFileNames lists saved reports by parsing that file-name pattern back
 * into a MAC and a serial.
 */
package com.dralaro.btlogger.app_code.ReportBuilder.mtd801;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The instance fields fall into two groups: identity and images fixed by the constructor, and
 * per-report state that GeneratePDF assigns and the page builders read.
 */
public class PdfBuilder {
    /**
     * Log tag used by the instance methods; the static GetFileNames cannot reach it and logs under
     * its own tag.
     */
    private final String TAG = "PdfBuilder";

    /**
     * Unit symbol appended to alarm thresholds and data column headers. GeneratePDF overwrites
     * this default on every call, choosing ℃/℉ for zh-CN and °C/°F otherwise.
     */
    private String TemperatureUnit = "°C";
    /**
     * Readings per column on a data page; each call to DrawingTable receives at most this many
     * records.
     */
    private final int Pdf_Row_Size = 96;
    /**
     * Columns per data page, so one data page holds Pdf_Row_Size × Pdf_Column_Size = 96 × 4 = 384
     * readings.
     */
    private final int Pdf_Column_Size = 4;

    /**
     * 目標檔案資料夾路徑
     */
    private static final String FolderPath = AppBase.ReportFolderPath + "ReportFiles" + File.separator;

    /**
     * Device MAC; its colons are stripped to form the file name, and GetFileNames expects the
     * stripped form to be exactly 12 characters.
     */
    private String Mac;
    /**
     * Serial part of the file name. GetFileNames splits names on underscores and drops any that do
     * not give exactly two parts, so a serial containing an underscore produces a file that the
     * listing skips.
     */
    private String SerialId;
    /**
     * Logo bytes drawn into the ImageLogo_af_image field of the summary, the chart and every data
     * page; null leaves the logo out of all of them.
     */
    private byte[] PdfLogo;
    /**
     * Chart images; only entries 0 and 1 are placed, into ImageChart_af_image and
     * ImageChart1_af_image on the chart page.
     */
    private List<byte[]> PdfCharts;
    /**
     * Summary-page alarm image, drawn when Report.Status is 1; it and PdfChartAlarmV must both be
     * non-null for either to be drawn.
     */
    private byte[] PdfChartAlarmX;
    /**
     * Drawn instead of PdfChartAlarmX whenever Report.Status is anything other than 1.
     */
    private byte[] PdfChartAlarmV;

    /**
     * Report being rendered; assigned at the start of GeneratePDF and read by every page builder
     * and by DrawingTable for row colouring.
     */
    private Report _Report;
    /**
     * Readings grouped per data page in DataList order; assigned only when TotalCount is positive,
     * and indexed by page in GeneratePDF_Data.
     */
    private List<LoggingData>[] TerminalDatas = null;
    /**
     * Number of data pages; every page prints its page count as DataPageSize + 2, adding the
     * summary and chart pages.
     */
    private int DataPageSize = 0;

    /**
     * Stores the arguments as given, with no checks. A null mac makes GetFilePath fail and return
     * null.
     */
    public PdfBuilder(String mac, String serialId
            , byte[] logo, List<byte[]> charts
            , byte[] pdf_chart_alarmx, byte[] pdf_chart_alarmv) {
        Mac = mac;
        SerialId = serialId;
        PdfLogo = logo;
        PdfCharts = charts;
        PdfChartAlarmX = pdf_chart_alarmx;
        PdfChartAlarmV = pdf_chart_alarmv;
    }

    /**
     * 取得 PDF 路徑
     */
    public String GetFilePath() {
        String path = null;
        try {
            // mkdir creates only the last folder level, so the parent ReportFolderPath has to
            // exist for the folder to appear; the path string is built either way.
            File folder = new File(FolderPath);
            if (!folder.exists()) {
                folder.mkdir();
            }
            // Example: Mac AA:BB:CC:DD:EE:FF and SerialId 123 give FolderPath +
            // Pdf_AABBCCDDEEFF_123.pdf, the pattern GetFileNames parses back.
            path = FolderPath + "Pdf_" + Mac.replace(":", "") + "_" + SerialId + ".pdf";
        } catch (Exception ex) {
            // Any exception, such as a null Mac, is logged and null is returned; new File(null) in
            // GeneratePDF then throws, so the report fails cleanly into its catch block.
            LogUtil.e(TAG, "GetFilePath:" + ex.toString());
        }
        return path;
    }

    /**
     * Generate PDF
     * @param report Report
     */
    public boolean GeneratePDF(Report report) {
        // Turns true only after the merged document closes, so every failure path returns false.
        boolean isDone = false;
        // Declared outside the try so the catch block can close it and delete the half-written
        // file.
        FileOutputStream fileOutputStream = null;
        try {
            _Report = report;

            // Generate runs before any report value is read; TotalCount, DataList and the
            // statistics below are read only after it returns.
            _Report.Generate();

            // With zero readings no slices are built; on a fresh builder DataPageSize stays 0, so
            // no data pages follow.
            if (_Report.TotalCount > 0) {
                // Example: 1000 readings / 384 per page = 2.6, rounded up to 3 pages. The double
                // cast keeps integer division from truncating before the ceiling.
                DataPageSize = (int) Math.ceil(_Report.TotalCount / (double) (Pdf_Row_Size * Pdf_Column_Size));

                TerminalDatas = new List[DataPageSize];

                for (int dindex = 0; dindex < TerminalDatas.length; dindex++) {
                    // Start offset of this page's slice: page 0 begins at 0, page 1 at 384, page 2
                    // at 768.
                    int currentIndex = dindex * (Pdf_Row_Size * Pdf_Column_Size);
                    // Full pages take 384 readings and the last takes what remains; with 1000
                    // readings the third page gets 1000 - 768 = 232.
                    int currentDataSize = (_Report.TotalCount - currentIndex) > (Pdf_Row_Size * Pdf_Column_Size)
                            ? (Pdf_Row_Size * Pdf_Column_Size) : (_Report.TotalCount - currentIndex);

                    // A new list per page holding references to the same LoggingData objects as
                    // DataList.
                    List<LoggingData> ld = new ArrayList<>();

                    for (int index = currentIndex; index < (currentIndex + currentDataSize); index++) {
                        ld.add(_Report.DataList.get(index));
                    }

                    TerminalDatas[dindex] = ld;
                }
            }

            // The symbol follows the report's own unit setting; any value other than F counts as
            // Celsius.
            if (_Report.TemperatureUnitTypeID == TemperatureUnitType.F) {
                TemperatureUnit = "℉";
            } else {
                TemperatureUnit = "℃";
            }

            // Outside zh-CN the single-glyph ℃/℉ symbols are replaced by a degree sign plus
            // letter, so only the Chinese templates use the combined glyphs.
            if (!"zh-CN".equals(AppBase.AppLanguage)) {
                TemperatureUnit = TemperatureUnit.replace("℃", "°C").replace("℉", "°F");
            }

            //自定報表- Summary
            ByteArrayOutputStream baos_summary = GeneratePDF_Summary();

            //自定報表- Chart
            ByteArrayOutputStream baos_chart = GeneratePDF_Chart();

            //自定報表- Data
            ByteArrayOutputStream[] baos_data = null;
            // Data pages are built only when the app setting asks for them; otherwise baos_data
            // stays null and the report has two pages.
            if (AppConfig.PDFShowData) {
                baos_data = GeneratePDF_Data();
            }

            File file;
            // Any earlier report for the same MAC and serial is removed so the new file replaces
            // it.
            String path = GetFilePath();

            file = new File(path);
            if (file.exists()) {
                file.delete();
            }

            // The stream is opened before the data check below, so a failed data build still
            // creates the file, which the catch block then deletes.
            fileOutputStream = new FileOutputStream(path);
            // Failures are handled unevenly. A null summary fails later with a
            // NullPointerException on baos_summary. A null chart page is skipped. Missing data
            // pages, when they were requested, abort the whole report here.
            if (AppConfig.PDFShowData && baos_data == null) throw new Exception("GeneratePDF_Data returned null");

            Document document = new Document();
            // PdfCopy imports whole pages from other PDFs, so each part is rendered and flattened
            // into memory first and then appended in order: summary, chart, data pages.
            PdfCopy copy = new PdfCopy(document, fileOutputStream);

            // The document must be open before any page can be copied into it.
            document.open();

            // Each buffer is read back as a complete PDF; this relies on the page builders having
            // closed their stampers before returning.
            PdfReader reader = new PdfReader(baos_summary.toByteArray());
            document.newPage();
            copy.addDocument(reader);

            if (baos_chart != null) {
                PdfReader readerChart = new PdfReader(baos_chart.toByteArray());
                document.newPage();
                copy.addDocument(readerChart);
            }
            if (baos_data != null) {
                for (int i = 0; i < baos_data.length; i++) {
                    PdfReader readerData = new PdfReader(baos_data[i].toByteArray());
                    document.newPage();
                    copy.addDocument(readerData);
                }
            }
            // Closing finishes writing the file; isDone is set only after this returns without
            // error.
            document.close();
            isDone = true;
        } catch (Exception ex) {
            LogUtil.e(TAG, "GeneratePDF: " + ex.toString());
            // Cleanup happens only when the output stream was opened: the stream is closed,
            // ignoring its errors, and the partial file is deleted by recomputing its path.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {
                }
                new File(GetFilePath()).delete();
            }
        }
        return isDone;
    }

    /**
     * 產生 PDF - Summary
     */
    public ByteArrayOutputStream GeneratePDF_Summary() {
        // Null is returned on any failure, which GeneratePDF turns into an overall failure.
        ByteArrayOutputStream baos = null;

        try {
            // The default template is opened first; for zh-CN it is closed and the Chinese
            // template opened instead, and the same field names are filled in either one.
            InputStream stream = this.getClass().getResourceAsStream("/assets/mtd801/template_summary.pdf");

            if (AppBase.AppLanguage.equals("zh-CN")) {
                if (stream != null) stream.close();
                stream = this.getClass().getResourceAsStream("/assets/mtd801/template_summary_zh_CN.pdf");
            }

            baos = new ByteArrayOutputStream();

            PdfReader reader = new PdfReader(stream);
            // The stamper writes the filled template into baos only when it is closed at the end
            // of the method.
            PdfStamper stamper = new PdfStamper(reader, baos);

            // Form fields serve both as text slots and, through getFieldPositions, as anchors that
            // give the page and rectangle for images.
            AcroFields form = stamper.getAcroFields();

            // The logo is scaled to fit the field rectangle, keeping its proportions, and anchored
            // at the rectangle's bottom-left. It is drawn on the over-content layer so it sits
            // above the template artwork. If the template lacks the field, the lookup throws and
            // the whole summary returns null.
            if (PdfLogo != null) {
                PdfContentByte pcb = null;
                Rectangle rect = null;
                Image img = null;
                float x = 0;
                float y = 0;

                int pagenumber = form.getFieldPositions("ImageLogo_af_image").get(0).page;
                rect = form.getFieldPositions("ImageLogo_af_image").get(0).position;
                x = rect.getLeft();
                y = rect.getBottom();

                img = Image.getInstance(PdfLogo);
                pcb = stamper.getOverContent(pagenumber);
                img.scaleToFit(rect.getWidth(), rect.getHeight());
                img.setAbsolutePosition(x, y);
                pcb.addImage(img);
            }

            // Both images must be present. The Status test that picks the image here is the same
            // one that picks the txtAlarm text below, so picture and text agree.
            if (PdfChartAlarmV != null && PdfChartAlarmX != null) {
                PdfContentByte pcb = null;
                Rectangle rect = null;
                Image img = null;
                float x = 0;
                float y = 0;

                int pagenumber = form.getFieldPositions("ImageAlarm_af_image").get(0).page;
                rect = form.getFieldPositions("ImageAlarm_af_image").get(0).position;
                x = rect.getLeft();
                y = rect.getBottom();

                img = Image.getInstance(_Report.Status == 1 ? PdfChartAlarmX : PdfChartAlarmV);
                pcb = stamper.getOverContent(pagenumber);
                img.scaleToFit(rect.getWidth(), rect.getHeight());
                img.setAbsolutePosition(x, y);
                pcb.addImage(img);
            }

            form.setField("txtDeviceID", _Report.DeviceID);
            form.setField("txtAppVersion", "App(Android):v" + AppBase.AppVersion);
            form.setField("txtAlarm", AppBase.GetString(_Report.Status == 1 ? R.string.l_076 : R.string.l_075));
            // Creation time is the moment the PDF is built, not a time taken from the report.
            form.setField("txtCreateTime", AppBase.GetShowDateTime(new Date().getTime()));

            String sTimeZone = "";
            String sDateTimeFormat = "";
            // The note states a readable date pattern. For en-US it is DD/MM/YY when
            // DateTimeFormat is 1 and MM/DD/YY otherwise; every other language gets YY/MM/DD.
            if (AppBase.AppLanguage.equals("en-US")) {
                sDateTimeFormat = AppConfig.DateTimeFormat == 1 ? "DD/MM/YY HH:MM:SS" : "MM/DD/YY HH:MM:SS";
            } else {
                sDateTimeFormat = "YY/MM/DD HH:MM:SS";
            }
            sTimeZone = AppBase.GetShowTimeZone(AppBase.GetAppTimeZone());
            // l_214 is a format string that takes the time zone as its first argument and the date
            // pattern as its second.
            form.setField("txtNote", String.format(AppBase.GetString(R.string.l_214), sTimeZone, sDateTimeFormat));
            form.setField("txtDeviceType", AppBase.GetDeviceType(_Report.DeviceTypeID));

            form.setField("txtDeviceID2", _Report.DeviceID);
            // StartDelay is divided by 60 before the l_092 unit label is appended.
            form.setField("txtStartDelay", (_Report.StartDelay/60) + " " + AppBase.GetString(R.string.l_092));
            form.setField("txtDescription", _Report.Description);
            form.setField("txtFirmwareVersion", _Report.Version);
            form.setField("txtLogInterval", _Report.LoggingInterval + " " + AppBase.GetString(R.string.l_093));
            form.setField("txtFirstPoint", AppBase.GetShowDateTime(_Report.BeginTime));
            form.setField("txtStopTime", AppBase.GetShowDateTime(_Report.EndTime));
            // Concatenation with an empty string turns the count into text.
            form.setField("txtNumberOfPoints", "" + _Report.TotalCount);
            // TotalTime is cast to int before being formatted as a time span.
            form.setField("txtTripLength", AppBase.GetTimeSpanString((int) _Report.TotalTime));

            // Each known RecordStatus maps to its own label, checked in this order; any other
            // value shows '--'.
            form.setField("txtStopMode"
                    , _Report.RecordStatus == DeviceRecordType.Initialize ? AppBase.GetString(R.string.l_096)
                            : _Report.RecordStatus == DeviceRecordType.Stop ? AppBase.GetString(R.string.l_097)
                            : _Report.RecordStatus == DeviceRecordType.Stop_USB ? AppBase.GetString(R.string.l_098)
                            : _Report.RecordStatus == DeviceRecordType.Stop_StorageFull ? AppBase.GetString(R.string.l_099)
                            : _Report.RecordStatus == DeviceRecordType.Stop_App ? AppBase.GetString(R.string.l_100)
                            : _Report.RecordStatus == DeviceRecordType.Recording ? AppBase.GetString(R.string.l_101)
                            : _Report.RecordStatus == DeviceRecordType.Delay ? AppBase.GetString(R.string.l_072)
                            : "--");

            // The max, min and average fields each join three values with '/': Temperature,
            // Humidity, then Temperature1 (T1). txtMKT below joins only the two temperature
            // values.
            form.setField("txtMax", AppBase.GetShowStringTemperature(
                    _Report.T_Max, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID)
                    + "/" + AppBase.GetShowStringHumidity(_Report.H_Max, _Report.DeviceTypeID)
                    + "/" + AppBase.GetShowStringTemperature(
                    _Report.T1_Max, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID));

            form.setField("txtMin", AppBase.GetShowStringTemperature(
                    _Report.T_Min, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID) + "/"
                    + AppBase.GetShowStringHumidity(_Report.H_Min, _Report.DeviceTypeID)
                    + "/" + AppBase.GetShowStringTemperature(
                    _Report.T1_Min, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID));

            form.setField("txtAverage", AppBase.GetShowStringTemperature(
                    _Report.T_Average, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID) + "/"
                    + AppBase.GetShowStringHumidity(_Report.H_Average, _Report.DeviceTypeID)
                    + "/" + AppBase.GetShowStringTemperature(
                    _Report.T1_Average, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID));

            form.setField("txtMKT", AppBase.GetShowStringTemperature(
                    _Report.MKT, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID)
                    + "/" + AppBase.GetShowStringTemperature(
                    _Report.MKT1, _Report.TemperatureUnitTypeID, _Report.DeviceTypeID));

            // StartMode 0, 1 and 2 map to l_095, l_094 and l_249; any other value shows '--'.
            if (_Report.StartMode == 0) {
                form.setField("txtStartMode", AppBase.GetString(R.string.l_095));
            } else if (_Report.StartMode == 1) {
                form.setField("txtStartMode", AppBase.GetString(R.string.l_094));
            } else if (_Report.StartMode == 2) {
                form.setField("txtStartMode", AppBase.GetString(R.string.l_249));
            } else {
                form.setField("txtStartMode", "--");
            }

            BaseFont BF = BaseFont.createFont();
            Font font12 = new Font(BF, 7.3f, Font.NORMAL, BaseColor.BLACK);
            Font font14Red = new Font(BF, 7.3f, Font.NORMAL, BaseColor.RED);

            //Alarm
            form.setField("txtAlarmCondition1", "H2:N/A");
            // Every alarm slot is preset to N/A, so a slot with no setting, a disabled setting or
            // a non-MTD801 device still shows text. Slots map as 1 = H2, 2 = H1, 3 = L1, 4 = L2.
            // H1/L1 come from the first entry of an alarm list and H2/L2 from the second.
            form.setField("txtAlarmCondition2", "H1:N/A");
            form.setField("txtAlarmCondition3", "L1:N/A");
            form.setField("txtAlarmCondition4", "L2:N/A");

            //RhAlarm
            form.setField("txtRhAlarmCondition1", "H2:N/A");
            // Humidity slots use the same 1 = H2, 2 = H1, 3 = L1, 4 = L2 layout.
            form.setField("txtRhAlarmCondition2", "H1:N/A");
            form.setField("txtRhAlarmCondition3", "L1:N/A");
            form.setField("txtRhAlarmCondition4", "L2:N/A");

            //ExtTempAlarm
            form.setField("txtExtTempAlarmCondition1", "H2:N/A");
            // External temperature slots use the same layout again.
            form.setField("txtExtTempAlarmCondition2", "H1:N/A");
            form.setField("txtExtTempAlarmCondition3", "L1:N/A");
            form.setField("txtExtTempAlarmCondition4", "L2:N/A");

            // Alarm statistics are computed only for MTD801; for any other device type the N/A
            // presets are what the page shows.
            if (_Report.DeviceTypeID == DeviceType.MTD801) {
                // Three blocks follow, one per alarm list: TempAlarmList on Temperature,
                // RhAlarmList on Humidity, TempAlarmList1 on Temperature1. Each runs up to four
                // scans (H1, L1, H2, L2) that differ only in field suffix, reading and comparison
                // direction.
                if (_Report.TempAlarmList != null) {
                    if (_Report.TempAlarmList.size() > 0) {
                        //H1/L1
                        AlarmSetting setting = _Report.TempAlarmList.get(0);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {

                            // Reached only when H is enabled and above -1000. The threshold is
                            // converted to the report's unit, and the first element of the
                            // returned array is shown with TemperatureUnit.
                            form.setField("txtAlarmCondition2"
                                    , "H1 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowTemperature(setting.getH(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            // Alarm type 1 selects label l_057 and any other type l_056; the delay
                            // is shown as a time span, three spaces, then that label.
                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtAlarmDelay2", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            // Placeholder kept when no reading crosses the threshold; the first
                            // violating reading below overwrites it.
                            form.setField("txtAlarmFirstPointTime2", "0000/00/00 00:00:00");

                            // Scan state. alarmList collects the readings of the current run above
                            // H and is checked only for emptiness, to spot a run's start. sTime
                            // holds the time of the previous violating reading in the run, with 0
                            // meaning none yet.
                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            // Example with H = 8 and readings (ms, value): (1000,5), (61000,9),
                            // (121000,-1000), (181000,9), (241000,4), (301000,10). The run starts
                            // at 61000: count 1, first point 61000. The -1000 reading is skipped
                            // without ending the run, so 181000 adds 120000 ms. The 4 ends the
                            // run. The 10 starts a second run, count 2, adding nothing. Result: 2
                            // violations lasting 120 s.
                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);

                                // Readings at or below -1000 are ignored entirely: they neither
                                // count as violations nor end the current run.
                                if(d.getTemperature() > -1000) {
                                    // Strictly greater: a reading equal to H is within limits and
                                    // ends the run.
                                    if (d.getTemperature() > setting.getH()) {
                                        // Counts runs, not readings; only the first violating
                                        // reading after a non-violating one raises the count.
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        // Only the first violating reading of the whole scan sets
                                        // the first-point time; later runs leave it unchanged.
                                        if (!first) {
                                            first = true;
                                            form.setField("txtAlarmFirstPointTime2", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        // A run's first reading adds nothing, so a single-reading
                                        // run contributes zero time; each later reading adds the
                                        // gap since the previous violating one.
                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        // A valid reading within the limit closes the run and
                                        // clears the gap origin.
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            // The summed gaps are divided by 1000 before formatting, so create
                            // times are treated as milliseconds and the span is shown in seconds.
                            form.setField("txtAlarmTimeOfViolations2", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations2", "" + noOfViolations);

                            // The outcome goes to different fields: txtAlarmStatus2_1 gets l_076
                            // when any violation occurred, otherwise txtAlarmStatus2 gets l_075.
                            // Only one field of the pair is filled.
                            if (first) {
                                form.setField("txtAlarmStatus2_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtAlarmStatus2", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {

                            // L1 slot: the same scan as H1, except that a reading violates when
                            // strictly below L.
                            form.setField("txtAlarmCondition3"
                                    , "L1 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowTemperature(setting.getL(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtAlarmDelay3", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtAlarmFirstPointTime3", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature() > -1000) {
                                    // Strictly less than L; a reading equal to L is within limits
                                    // and ends the run.
                                    if (d.getTemperature() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtAlarmFirstPointTime3", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();

                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            // Same milliseconds-to-seconds conversion as the H1 slot; zero
                            // violation time prints a zero span.
                            form.setField("txtAlarmTimeOfViolations3", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations3", "" + noOfViolations);

                            // As with H1, txtAlarmStatus3_1 is filled on a violation and
                            // txtAlarmStatus3 otherwise.
                            if (first) {
                                form.setField("txtAlarmStatus3_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtAlarmStatus3", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }

                    // The second list entry, when present, fills H2 (slot 1 fields) and L2 (slot 4
                    // fields) with the same scans.
                    if (_Report.TempAlarmList.size() > 1) {
                        //H2/L2
                        AlarmSetting setting = _Report.TempAlarmList.get(1);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {
                            // H2 writes to the slot-1 fields (…Condition1, …Delay1,
                            // …FirstPointTime1 and so on).
                            form.setField("txtAlarmCondition1"
                                    , "H2 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowTemperature(setting.getH(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtAlarmDelay1", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtAlarmFirstPointTime1", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature() > -1000) {
                                    if (d.getTemperature() > setting.getH()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtAlarmFirstPointTime1", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations1", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations1", "" + noOfViolations);

                            if (first) {
                                form.setField("txtAlarmStatus1_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtAlarmStatus1", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {
                            // L2 writes to the slot-4 fields.
                            form.setField("txtAlarmCondition4"
                                    , "L2 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowTemperature(setting.getL(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtAlarmDelay4", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtAlarmFirstPointTime4", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature() > -1000) {
                                    if (d.getTemperature() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtAlarmFirstPointTime4", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations4", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations4", "" + noOfViolations);

                            if (first) {
                                form.setField("txtAlarmStatus4_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtAlarmStatus4", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }
                }

                // Humidity alarms: the same four scans over getHumidity. Thresholds are formatted
                // by GetShowStringHumidity with no TemperatureUnit appended.
                if (_Report.RhAlarmList != null) {
                    if (_Report.RhAlarmList.size() > 0) {
                        //H1/L1
                        AlarmSetting setting = _Report.RhAlarmList.get(0);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {
                            // DeviceType.Unknown is passed when formatting the threshold, while
                            // the statistics above use the report's DeviceTypeID.
                            form.setField("txtRhAlarmCondition2"
                                    , "H1 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowStringHumidity(setting.getH(), DeviceType.Unknown)
                            );

                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtRhAlarmDelay2", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtRhAlarmFirstPointTime2", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                // Humidity at or below -1000 is skipped and keeps the run open, as
                                // in the temperature scans.
                                if(d.getHumidity() > -1000) {
                                    if (d.getHumidity() > setting.getH()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtRhAlarmFirstPointTime2", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtRhAlarmTimeOfViolations2", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtRhAlarmNoOfViolations2", "" + noOfViolations);

                            if (first) {
                                form.setField("txtRhAlarmStatus2_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtRhAlarmStatus2", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {

                            form.setField("txtRhAlarmCondition3"
                                    , "L1 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowStringHumidity(setting.getL(), DeviceType.Unknown)
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtRhAlarmDelay3", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtRhAlarmFirstPointTime3", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getHumidity() > -1000) {
                                    // Strictly below L counts as a humidity violation; an equal
                                    // value ends the run.
                                    if (d.getHumidity() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtRhAlarmFirstPointTime3", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();

                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtRhAlarmTimeOfViolations3", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtRhAlarmNoOfViolations3", "" + noOfViolations);

                            if (first) {
                                form.setField("txtRhAlarmStatus3_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtRhAlarmStatus3", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }

                    // The second humidity entry fills the H2 and L2 slots.
                    if (_Report.RhAlarmList.size() > 1) {
                        //H2/L2
                        AlarmSetting setting = _Report.RhAlarmList.get(1);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {
                            form.setField("txtRhAlarmCondition1"
                                    , "H2 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowStringHumidity(setting.getH(), DeviceType.Unknown)
                            );

                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtRhAlarmDelay1", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtRhAlarmFirstPointTime1", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getHumidity() > -1000) {
                                    if (d.getHumidity() > setting.getH()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtRhAlarmFirstPointTime1", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtRhAlarmTimeOfViolations1", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtRhAlarmNoOfViolations1", "" + noOfViolations);

                            if (first) {
                                form.setField("txtRhAlarmStatus1_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtRhAlarmStatus1", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {
                            form.setField("txtRhAlarmCondition4"
                                    , "L2 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowStringHumidity(setting.getL(), DeviceType.Unknown)
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtRhAlarmDelay4", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtRhAlarmFirstPointTime4", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getHumidity() > -1000) {
                                    if (d.getHumidity() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtRhAlarmFirstPointTime4", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtRhAlarmTimeOfViolations4", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtRhAlarmNoOfViolations4", "" + noOfViolations);

                            if (first) {
                                form.setField("txtRhAlarmStatus4_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtRhAlarmStatus4", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }
                }

                // External temperature alarms: the same scans over getTemperature1, with
                // thresholds formatted like the main temperature ones.
                if (_Report.TempAlarmList1 != null) {
                    if (_Report.TempAlarmList1.size() > 0) {
                        //H1/L1
                        AlarmSetting setting = _Report.TempAlarmList1.get(0);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {
                            form.setField("txtExtTempAlarmCondition2"
                                    , "H1 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowTemperature(setting.getH(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtExtTempAlarmDelay2", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtExtTempAlarmFirstPointTime2", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                // Validity here depends on Temperature1 alone, so a reading can
                                // count for this slot while its main Temperature is invalid.
                                if(d.getTemperature1() > -1000) {
                                    if (d.getTemperature1() > setting.getH()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtExtTempAlarmFirstPointTime2", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtExtTempAlarmTimeOfViolations2", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtExtTempAlarmNoOfViolations2", "" + noOfViolations);

                            if (first) {
                                form.setField("txtExtTempAlarmStatus2_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtExtTempAlarmStatus2", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {

                            form.setField("txtExtTempAlarmCondition3"
                                    , "L1 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowTemperature(setting.getL(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtExtTempAlarmDelay3", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtExtTempAlarmFirstPointTime3", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature1() > -1000) {
                                    if (d.getTemperature1() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtExtTempAlarmFirstPointTime3", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtExtTempAlarmTimeOfViolations3", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtExtTempAlarmNoOfViolations3", "" + noOfViolations);

                            if (first) {
                                form.setField("txtExtTempAlarmStatus3_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtExtTempAlarmStatus3", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }

                    // The second external-temperature entry fills the H2 and L2 slots.
                    if (_Report.TempAlarmList1.size() > 1) {
                        //H2/L2
                        AlarmSetting setting = _Report.TempAlarmList1.get(1);

                        //H
                        if (setting.H_Enable && setting.getH() > -1000) {
                            form.setField("txtExtTempAlarmCondition1"
                                    , "H2 " + AppBase.GetString(R.string.l_090) + " "
                                    + AppBase.GetShowTemperature(setting.getH(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getH_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtExtTempAlarmDelay1", AppBase.GetTimeSpanString((int) setting.getH_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtExtTempAlarmFirstPointTime1", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature1() > -1000) {
                                    if (d.getTemperature1() > setting.getH()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtExtTempAlarmFirstPointTime1", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtExtTempAlarmTimeOfViolations1", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtExtTempAlarmNoOfViolations1", "" + noOfViolations);

                            if (first) {
                                form.setField("txtExtTempAlarmStatus1_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtExtTempAlarmStatus1", AppBase.GetString(R.string.l_075));
                            }
                        }

                        //L
                        if (setting.L_Enable && setting.getL() > -1000) {
                            form.setField("txtExtTempAlarmCondition4"
                                    , "L2 " + AppBase.GetString(R.string.l_091) + " "
                                    + AppBase.GetShowTemperature(setting.getL(), _Report.TemperatureUnitTypeID)[0]
                                    + TemperatureUnit
                            );

                            String tagAlarmEvent = setting.getL_AlarmType() == 1 ? AppBase.GetString(R.string.l_057) : AppBase.GetString(R.string.l_056);
                            form.setField("txtExtTempAlarmDelay4", AppBase.GetTimeSpanString((int) setting.getL_DelayTime()) + "   " + tagAlarmEvent);

                            form.setField("txtExtTempAlarmFirstPointTime4", "0000/00/00 00:00:00");

                            List<LoggingData> alarmList = new ArrayList<>();
                            long timeOfViolations = 0;
                            int noOfViolations = 0;
                            long sTime = 0;
                            boolean first = false;

                            for (int i = 0; i < _Report.DataList.size(); i++) {
                                LoggingData d = _Report.DataList.get(i);
                                if(d.getTemperature1() > -1000) {
                                    if (d.getTemperature1() < setting.getL()) {
                                        if (alarmList.size() == 0) noOfViolations++;

                                        alarmList.add(d);

                                        if (!first) {
                                            first = true;
                                            form.setField("txtExtTempAlarmFirstPointTime4", AppBase.GetShowDateTime(d.getCreateTime()));
                                        }

                                        if (sTime > 0) {
                                            timeOfViolations = timeOfViolations + (d.getCreateTime() - sTime);
                                        }

                                        sTime = d.getCreateTime();
                                    } else {
                                        alarmList.clear();
                                        sTime = 0;
                                    }
                                }
                            }

                            form.setField("txtExtTempAlarmTimeOfViolations4", timeOfViolations > 0 ? AppBase.GetTimeSpanString((int) (timeOfViolations / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtExtTempAlarmNoOfViolations4", "" + noOfViolations);

                            if (first) {
                                form.setField("txtExtTempAlarmStatus4_1", AppBase.GetString(R.string.l_076));
                            } else {
                                form.setField("txtExtTempAlarmStatus4", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }
                }
            }

            // The page count is summary + chart + data pages: with 3 data pages this shows 1/5,
            // and without data pages it is 1/2.
            if (AppConfig.PDFShowData) {
                form.setField("txtPageIndex", "1/" + (DataPageSize + 2));
            } else {
                form.setField("txtPageIndex", "1/2");
            }

            // Flattening turns the filled fields into plain page content, so the values survive
            // the PdfCopy merge as static text.
            stamper.setFormFlattening(true);

            // Closing writes the finished PDF into baos; GeneratePDF reads the bytes only after
            // this.
            stamper.close();
        } catch (Exception ex) {
            LogUtil.e(TAG, "GeneratePDF_Summary:" + ex.toString());
            baos = null;
        }

        return baos;
    }

    /**
     * Fills the chart template with the logo and up to two chart images and returns it in memory,
     * or null on any failure. GeneratePDF leaves out the chart page when it gets null.
     */
    public ByteArrayOutputStream GeneratePDF_Chart() {
        ByteArrayOutputStream baos = null;

        try {
            // Template choice follows the same language rule as the summary page.
            InputStream stream = this.getClass().getResourceAsStream("/assets/mtd801/template_chart.pdf");

            if (AppBase.AppLanguage.equals("zh-CN")) {
                if (stream != null) stream.close();
                stream = this.getClass().getResourceAsStream("/assets/mtd801/template_chart_zh_CN.pdf");
            }

            baos = new ByteArrayOutputStream();

            PdfReader reader = new PdfReader(stream);
            PdfStamper stamper = new PdfStamper(reader, baos);

            AcroFields form = stamper.getAcroFields();

            if (PdfLogo != null) {
                PdfContentByte pcb = null;
                Rectangle rect = null;
                Image img = null;
                float x = 0;
                float y = 0;

                int pagenumber = form.getFieldPositions("ImageLogo_af_image").get(0).page;
                rect = form.getFieldPositions("ImageLogo_af_image").get(0).position;
                x = rect.getLeft();
                y = rect.getBottom();

                img = Image.getInstance(PdfLogo);
                pcb = stamper.getOverContent(pagenumber);
                img.scaleToFit(rect.getWidth(), rect.getHeight());
                img.setAbsolutePosition(x, y);
                pcb.addImage(img);
            }

            // A null or empty list leaves the chart areas blank; entries beyond the second are
            // never placed.
            if (PdfCharts != null) {
                if (PdfCharts.size() > 0) {
                    PdfContentByte pcb = null;
                    Rectangle rect = null;
                    Image img = null;
                    float x = 0;
                    float y = 0;
                    byte[] pdfchart = PdfCharts.get(0);

                    // Placed the same way as the logo: fitted inside the field rectangle, anchored
                    // bottom-left, on the over-content layer.
                    int pagenumber = form.getFieldPositions("ImageChart_af_image").get(0).page;
                    rect = form.getFieldPositions("ImageChart_af_image").get(0).position;
                    x = rect.getLeft();
                    y = rect.getBottom();

                    img = Image.getInstance(pdfchart);
                    pcb = stamper.getOverContent(pagenumber);
                    img.scaleToFit(rect.getWidth(), rect.getHeight());
                    img.setAbsolutePosition(x, y);
                    pcb.addImage(img);
                }

                if (PdfCharts.size() > 1) {
                    PdfContentByte pcb = null;
                    Rectangle rect = null;
                    Image img = null;
                    float x = 0;
                    float y = 0;
                    byte[] pdfchart2 = PdfCharts.get(1);

                    // The second chart goes into its own field, ImageChart1_af_image.
                    int pagenumber = form.getFieldPositions("ImageChart1_af_image").get(0).page;
                    rect = form.getFieldPositions("ImageChart1_af_image").get(0).position;
                    x = rect.getLeft();
                    y = rect.getBottom();

                    img = Image.getInstance(pdfchart2);
                    pcb = stamper.getOverContent(pagenumber);
                    img.scaleToFit(rect.getWidth(), rect.getHeight());
                    img.setAbsolutePosition(x, y);
                    pcb.addImage(img);
                }
            }

            // The chart is always page 2 of the report.
            if (AppConfig.PDFShowData) {
                form.setField("txtPageIndex", "2/" + (DataPageSize + 2));
            } else {
                form.setField("txtPageIndex", "2/2");
            }

            // Flattened for the same reason as the summary, so the page count survives the merge.
            stamper.setFormFlattening(true);

            stamper.close();
        } catch (Exception ex) {
            LogUtil.e(TAG, "GeneratePDF_Summary:" + ex.toString());
            baos = null;
        }

        return baos;
    }

    /**
     * Builds one flattened PDF per data page from TerminalDatas and DataPageSize as prepared by
     * GeneratePDF. A failure on any page discards the whole array and returns null.
     */
    public ByteArrayOutputStream[] GeneratePDF_Data() {
        ByteArrayOutputStream[] baos_array = null;
        // Running page number printed on each data page.
        int i = 0;

        try {
            // Data page numbers start at 3, after the summary and chart pages, and go up by one
            // per page.
            i = 3;
            // With DataPageSize 0 the array is empty and the loop body never runs.
            baos_array = new ByteArrayOutputStream[DataPageSize];

            for (int x = 0; x < baos_array.length; x++) {
                // Each page gets a new template stream and stamper writing into its own buffer, in
                // the same language as the other pages.
                InputStream stream = this.getClass().getResourceAsStream("/assets/mtd801/template_data.pdf");

                if (AppBase.AppLanguage.equals("zh-CN")) {
                    if (stream != null) stream.close();
                    stream = this.getClass().getResourceAsStream("/assets/mtd801/template_data_zh_CN.pdf");
                }

                baos_array[x] = new ByteArrayOutputStream();

                PdfReader reader = new PdfReader(stream);
                PdfStamper stamper = new PdfStamper(reader, baos_array[x]);

                AcroFields form = stamper.getAcroFields();

                if (PdfLogo != null) {
                    PdfContentByte pcb = null;
                    Rectangle rect = null;
                    Image img = null;
                    float rx = 0;
                    float ry = 0;

                    int pagenumber = form.getFieldPositions("ImageLogo_af_image").get(0).page;
                    rect = form.getFieldPositions("ImageLogo_af_image").get(0).position;
                    rx = rect.getLeft();
                    ry = rect.getBottom();

                    img = Image.getInstance(PdfLogo);
                    pcb = stamper.getOverContent(pagenumber);
                    img.scaleToFit(rect.getWidth(), rect.getHeight());
                    img.setAbsolutePosition(rx, ry);
                    pcb.addImage(img);
                }

                // Example: with 3 data pages the loop prints 3/5, 4/5 and 5/5.
                form.setField("txtPageIndex2", (i) + "/" + (2 + DataPageSize));

                StringBuilder value = null;

                value = new StringBuilder();
                // Header text is the unit symbol with label l_356, then ' % ', then the unit
                // symbol with label l_357; the same text goes into all five header fields.
                value.append(TemperatureUnit).append("[").append(AppBase.GetString(R.string.l_356)).append("]")
                        .append(" % ")
                        .append(TemperatureUnit).append("[").append(AppBase.GetString(R.string.l_357)).append("]");

                form.setField("txtT1", value.toString());
                form.setField("txtT2", value.toString());
                form.setField("txtT3", value.toString());
                form.setField("txtT4", value.toString());
                form.setField("txtT5", value.toString());

                // One column (txtList1..) per Pdf_Row_Size records
                List<LoggingData> datas = TerminalDatas[x];
                // Columns are rounded up: 232 readings give 232 / 96 = 2 remainder 40, so 3
                // columns of 96, 96 and 40.
                int pageSize = datas.size() / Pdf_Row_Size;
                if (datas.size() % Pdf_Row_Size > 0) pageSize++;

                for (int f = 0; f < pageSize; f++) {
                    int index = f + 1;
                    // Column fields are named txtList1, txtList2 and so on; a full page of 384
                    // readings fills txtList1 to txtList4.
                    String field = "txtList" + index;

                    List<LoggingData> list = new ArrayList<>();
                    int currentIndex = f * Pdf_Row_Size;
                    // Every column takes 96 readings except the last, which takes what remains.
                    int currentSize = (datas.size() - currentIndex) > Pdf_Row_Size ? Pdf_Row_Size : (datas.size() - currentIndex);

                    for (int index2 = currentIndex; index2 < (currentIndex + currentSize); index2++) {
                        list.add(datas.get(index2));
                    }

                    // DrawingTable logs and swallows its own errors, so a failed column stays
                    // blank without failing the page.
                    DrawingTable(stamper, form, field, list);

                }

                // Flattening removes the form fields, leaving the drawn tables and the page number
                // as static content.
                stamper.setFormFlattening(true);

                stamper.close();

                // Advances the printed page number for the next data page.
                i++;
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "GeneratePDF_Data:" + ex.toString());
            baos_array = null;
        }

        return baos_array;
    }

    /**
     * Renders readings as a one-column borderless table written at the top-left of the named form
     * field, one coloured row per reading.
     */
    private void DrawingTable(PdfStamper stamper, AcroFields form, String field, List<LoggingData> datas) {
        try {
            Rectangle rect = null;
            PdfPTable table = null;
            PdfPCell cell1 = null;

            // The page and the rectangle both come from the field's first widget position.
            PdfContentByte pcb = stamper.getOverContent(form.getFieldPositions(field).get(0).page);
            rect = form.getFieldPositions(field).get(0).position;
            // Width is locked to the field width so each row wraps within the column.
            table = new PdfPTable(1);
            float right = rect.getRight();
            float left = rect.getLeft();
            table.setTotalWidth(rect.getWidth());
            table.setLockedWidth(true);
            table.setKeepTogether(true);
            table.setSplitLate(false);
            table.setSplitRows(true);

            BaseFont bf = BaseFont.createFont();
            // Row fonts, all 6 pt: black by default, green for marks, blue below a low limit, red
            // above a high limit, gray for an invalid main temperature.
            Font font_black = new Font(bf, 6.0f, Font.NORMAL);
            font_black.setColor(BaseColor.BLACK);
            Font font_red = new Font(bf, 6.0f, Font.NORMAL);
            font_red.setColor(BaseColor.RED);
            Font font_blue = new Font(bf, 6.0f, Font.NORMAL);
            font_blue.setColor(BaseColor.BLUE);
            Font font_green = new Font(bf, 6.0f, Font.NORMAL);
            font_green.setColor(new BaseColor(4, 120, 4));
            Font font_gray = new Font(bf, 6.0f, Font.NORMAL);
            font_gray.setColor(BaseColor.GRAY);

            for (int i = 0; i < datas.size(); i++) {
                LoggingData aData = datas.get(i);

                // Row text is the formatted time, then Temperature, Humidity and Temperature1,
                // each replaced by '--' when invalid.
                String value = AppBase.GetShowDateTime(aData.getCreateTime()) + "   ";

                // Shown in AppConfig's unit setting, using the first element of the returned
                // array; NaN or a value at or below -1000 prints '--'.
                if (!Double.isNaN(aData.getTemperature()) && !(aData.getTemperature() <= -1000)) {
                    value += AppBase.GetShowTemperature(aData.getTemperature(), AppConfig.TemperatureUnitTypeID)[0] + "    ";
                } else {
                    value += "--";
                }

                // Humidity is tested only against the -1000 floor, not for NaN.
                value += (aData.getHumidity() > -1000 ? AppBase.GetShowHumidity(aData.getHumidity())[0] : "--") + "    ";

                if (!Double.isNaN(aData.getTemperature1()) && !(aData.getTemperature1() <= -1000)) {
                    value += AppBase.GetShowTemperature(aData.getTemperature1(), AppConfig.TemperatureUnitTypeID)[0] + "    ";
                } else {
                    value += "--";
                }

                Paragraph p = new Paragraph(String.valueOf(value), font_black);

                // Mark rows are green and skip the limit tests. Otherwise humidity limits are
                // tested first and temperature limits second, so a temperature colour overrides a
                // humidity one. Example: humidity below its L and temperature above its H gives
                // red.
                if (aData.getDataTypeID() == LoggingData.DataType.Mark || aData.getDataTypeID() == LoggingData.DataType.MarkAlarm) {
                    p = new Paragraph(String.valueOf(value), font_green);
                } else {
                    if (_Report.RhAlarmList != null && _Report.RhAlarmList.size() > 0) {
                        // Within one list the first setting that matches wins, and for each
                        // setting the low limit is checked before the high one.
                        for (int j = 0; j < _Report.RhAlarmList.size(); j++) {
                            AlarmSetting setting = _Report.RhAlarmList.get(j);

                            if (aData.getHumidity() > -1000) {
                                // Uses the L and H fields directly; a value equal to a limit does
                                // not colour the row.
                                if (setting.L_Enable && aData.getHumidity() < setting.L) {
                                    p = new Paragraph(String.valueOf(value), font_blue);
                                    break;
                                }
                                if (setting.H_Enable && aData.getHumidity() > setting.H) {
                                    p = new Paragraph(String.valueOf(value), font_red);
                                    break;
                                }
                            }
                        }
                    }

                    if (_Report.TempAlarmList != null && _Report.TempAlarmList.size() > 0) {
                        for (int j = 0; j < _Report.TempAlarmList.size(); j++) {
                            AlarmSetting setting = _Report.TempAlarmList.get(j);

                            if (aData.getTemperature() > -1000) {
                                if (setting.L_Enable && aData.getTemperature() < setting.L) {
                                    p = new Paragraph(String.valueOf(value), font_blue);
                                    break;
                                }
                                if (setting.H_Enable && aData.getTemperature() > setting.H) {
                                    p = new Paragraph(String.valueOf(value), font_red);
                                    break;
                                }
                            }
                        }
                    }
                }

                // Final override: an invalid main temperature turns the row gray whatever colour
                // was chosen before, marks included.
                if (Double.isNaN(aData.getTemperature()) || aData.getTemperature() <= -1000) {
                    p = new Paragraph(String.valueOf(value), font_gray);
                }

                cell1 = new PdfPCell(p);
                cell1.setBorderWidth(0);
                cell1.setVerticalAlignment(Element.ALIGN_CENTER);
                cell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                // Leading is 0 + 0.5 × font size, which gives 3 pt line spacing at 6 pt and packs
                // the rows tightly.
                cell1.setLeading(0, 0.5f);

                table.addCell(cell1);
            }

            // Rows 0 to -1 means all rows; the field's top is passed because the rows are drawn
            // downward from that point.
            table.writeSelectedRows(0, -1, rect.getLeft(), rect.getTop(), pcb);
        } catch (Exception ex) {
            LogUtil.e(TAG, "DrawingTable:" + ex.toString());
        }
    }

    /**
     * Draws a value in the given font inside a form field's rectangle using ColumnText on the
     * over-content layer, bypassing setField so the font and colour are chosen here. Any exception
     * is dropped without logging.
     */
    private void SetTextFont(PdfStamper stamper, AcroFields form, Font font, String field, String value) {
        try {
            int pagenumber = form.getFieldPositions(field).get(0).page;
            Rectangle rect = form.getFieldPositions(field).get(0).position;
            float x = rect.getLeft();
            float x2 = rect.getRight();
            float y = rect.getTop();
            float y2 = rect.getBottom();

            PdfContentByte pcb = stamper.getOverContent(pagenumber);

            ColumnText ct = new ColumnText(pcb);
            // Rectangle takes the lower-left corner then the upper-right, hence bottom before top.
            Rectangle rectText = new Rectangle(x, y2, x2, y);
            ct.setSimpleColumn(rectText);

            Paragraph p = new Paragraph(value, font);
            ct.addElement(p);
            ct.go();
        } catch (Exception ex) {

        }
    }

    /**
     * Lists saved reports as {MAC, serial} pairs by parsing the names GetFilePath produces.
     */
    public static List<String[]> GetFileNames() {
        List<String[]> result = null;

        try {
            result = new ArrayList<>();
            String[] filenames = null;

            File f = new File(FolderPath);

            // Only .pdf names pass the filter. If the folder does not exist, listFiles returns
            // null, the loop throws, and the method returns null rather than an empty list.
            File[] files = f.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return filename.endsWith(".pdf");
                }
            });

            for (File f1 : files) {
                String filename = f1.getName();
                if (filename.startsWith("Pdf_")) {
                    // Example: Pdf_AABBCCDDEEFF_123.pdf becomes AABBCCDDEEFF_123, which splits
                    // into the bare MAC and 123.
                    filename = filename.replace("Pdf_", "");
                    filename = filename.replace(".pdf", "");
                    filenames = filename.split("_");

                    // Names that do not split into exactly two parts, or whose MAC part is not 12
                    // characters, are skipped silently.
                    if (filenames == null || filenames.length != 2 || filenames[0].length() != 12) continue;

                    // Colons are reinserted after every two characters, turning AABBCCDDEEFF back
                    // into AA:BB:CC:DD:EE:FF.
                    result.add(new String[]{
                            filenames[0].substring(0, 2) + ":" + filenames[0].substring(2, 4) + ":"
                                    + filenames[0].substring(4, 6) + ":" + filenames[0].substring(6, 8) + ":"
                                    + filenames[0].substring(8, 10) + ":" + filenames[0].substring(10, 12),
                            filenames[1]
                    });
                }
            }
        } catch (Exception ex) {
            // Any failure while listing or parsing discards the partial list and returns null.
            LogUtil.e("PdfCache", "GetFileNames => " + ex.toString());
            result = null;
        }

        return result;
    }
}
