/*
 * Fills PDF form templates, stored as localized resources, with one logger report and merges the
 * results into one file per device MAC and serial. GeneratePDF drives the run: it calls
 * Report.Generate, splits the readings into chunks of 480, picks the temperature unit text, then
 * builds the summary page with GeneratePDF_Summary and, when AppConfig.PDFShowData is set, the
 * reading pages with GeneratePDF_Data, which draws them through DrawingTable. Both builders read
 * _Report, Pdf_PageSize, TerminalDatas and TemperatureUnit, so they work only after GeneratePDF
 * has set them. GetFileNames reverses the file naming of GetFilePath.
 */
package com.dralaro.btlogger.app_code.ReportBuilder.other;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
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
 * One instance holds the device identity and image bytes, plus state that GeneratePDF rebuilds on
 * each run. The builders share that state through fields rather than parameters, so one instance
 * should not run two reports at the same time.
 */
public class PdfBuilder
{
    private final String TAG = "PdfBuilder";
    /**
     * The unit suffix appended to every shown temperature. GeneratePDF overwrites it before any
     * page is built, so this starting value never reaches a page that GeneratePDF produces.
     */
    private String TemperatureUnit = "\u00b0C";
    /**
     * Static, so GetFileNames can scan the folder without an instance. It ends in a separator,
     * which lets GetFilePath add the file name by plain string concatenation.
     */
    private static final String FolderPath = AppBase.ReportFolderPath + "ReportFiles" + File.separator;
    /**
     * Set at the start of GeneratePDF and read by every builder method. It stays null until then,
     * which makes a direct call to GeneratePDF_Summary fail inside its catch and return null.
     */
    private Report _Report;
    /**
     * Total page count of the merged file: one summary page plus one page per 480-reading chunk.
     * It starts at 1, which means a summary page only, and keeps its last value when a later
     * report has no readings.
     */
    private int Pdf_PageSize;
    /**
     * One list per data page, each holding at most 480 consecutive readings. GeneratePDF_Data
     * indexes it with the same page index, so its length must equal Pdf_PageSize - 1.
     */
    private List<LoggingData>[] TerminalDatas = null;
    /**
     * Rows drawn into each txtList table field. With five such fields per data page, 96 × 5 gives
     * the 480 readings that GeneratePDF puts on each page.
     */
    private final int Pdf_Row_Size = 96;
    private final int Pdf_Column_Size = 5;

    private String Mac;
    private String SerialId;
    /**
     * The image arrays are optional: a null logo or chart means that image is not drawn, and the
     * alarm image is drawn only when both alarm arrays are non-null.
     */
    private byte[] PdfLogo;
    private byte[] PdfChart;
    private byte[] PdfChartAlarmX;
    private byte[] PdfChartAlarmV;

    /**
     * Stores only identity and image bytes; no file or report work happens here. Mac and SerialId
     * must be non-null, because GetFilePath calls replace on Mac and both go into the file name.
     */
    public PdfBuilder(String Mac, String SerialId, byte[] PdfLogo, byte[] PdfChart, byte[] PdfChartAlarmX, byte[] PdfChartAlarmV)
    {
        this.Pdf_PageSize = 1;
        this.Mac = Mac;
        this.SerialId = SerialId;
        this.PdfLogo = PdfLogo;
        this.PdfChart = PdfChart;
        this.PdfChartAlarmX = PdfChartAlarmX;
        this.PdfChartAlarmV = PdfChartAlarmV;
    }

    /**
     * Returns the one output path for this Mac and SerialId, so each new report for the same
     * device replaces the previous file. Any exception is logged and null is returned. GeneratePDF
     * then fails on new File(null) and ends through its catch.
     */
    public String GetFilePath()
    {
        try
        {
            File file = new File(FolderPath);
            if (!file.exists())
            {
                // mkdir creates only the last folder level, so the parent report folder must
                // already exist. A failed mkdir is not checked here; the error shows up later when
                // the file is opened.
                file.mkdir();
            }
            // Colons are removed from the MAC so the name contains only one kind of separator. For
            // example, Mac "A1:B2:C3:D4:E5:F6" and SerialId "77" give Pdf_A1B2C3D4E5F6_77.pdf,
            // which GetFileNames splits back on the underscore.
            return FolderPath + "Pdf_" + Mac.replace(":", "") + "_" + SerialId + ".pdf";
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GetFilePath:" + e.toString());
        }
        return null;
    }

    /**
     * Writes the merged PDF to GetFilePath() and replaces any earlier file for the same Mac and
     * SerialId. Any exception is logged and ends the run. A file left half-written is deleted.
     */
    public boolean GeneratePDF(Report report)
    {
        FileOutputStream OutputStream = null;
        try
        {
            _Report = report;

            //檢查顯示內容
            _Report.Generate();

            //計算頁數
            if (_Report.TotalCount > 0)
            {
                // One summary page plus one page per started block of 480. For 1000 readings, 1000
                // % 480 = 40 > 0, so 1000 / 480 + 2 = 4 pages. For exactly 960, the remainder is
                // 0, so 960 / 480 + 1 = 3 pages.
                Pdf_PageSize = _Report.TotalCount % 480 > 0 ? _Report.TotalCount / 480 + 2 : _Report.TotalCount / 480 + 1;
                // The array excludes the summary page. With 1000 readings it holds 3 lists of
                // sizes 480, 480 and 40; the last chunk gets only the remainder through the
                // LoopCount below.
                TerminalDatas = new ArrayList[Pdf_PageSize - 1];
                for (int S = 0; S < TerminalDatas.length; S++)
                {
                    int StartIndex = S * 480;
                    // The last chunk is clipped to what is left. For 1000 readings and S = 2,
                    // StartIndex is 960 and 1000 - 960 = 40, so 40 readings are copied.
                    int LoopCount = _Report.TotalCount - StartIndex > 480 ? 480 : _Report.TotalCount - StartIndex;
                    List<LoggingData> datas = new ArrayList<>();

                    for (int L = StartIndex; L < StartIndex + LoopCount; L++)
                    {
                        // Relies on DataList holding at least TotalCount entries. A shorter list
                        // throws, and GeneratePDF then logs the error and returns false.
                        datas.add(_Report.DataList.get(L));
                    }
                    TerminalDatas[S] = datas;
                }
            }

            //溫度單位
            if (_Report.TemperatureUnitTypeID == TemperatureUnitType.F)
            {
                TemperatureUnit = "\u2109";
            } else
            {
                TemperatureUnit = "\u2103";
            }

            // Only zh-CN keeps the single-character unit signs. Every other language gets the
            // two-character degree forms, so the chosen unit is still kept after the swap.
            if (!"zh-CN".equals(AppBase.AppLanguage))
            {
                TemperatureUnit = TemperatureUnit.replace("\u2103", "°C");
                TemperatureUnit = TemperatureUnit.replace("\u2109", "°F");
            }

            //開始產生
            ByteArrayOutputStream SummaryPdf = GeneratePDF_Summary();
            // Null when PDFShowData is off, and then only the summary page is written, or when
            // GeneratePDF_Data failed, which ends the run once the file is opened below.
            ByteArrayOutputStream[] DataPdf = AppConfig.PDFShowData ? GeneratePDF_Data() : null;

            //合併
            String FilePath = GetFilePath();
            // The previous file for this device is removed first, so a failed run leaves no file
            // rather than an old one.
            File file = new File(FilePath);
            if (file.exists())
            {
                file.delete();
            }

            OutputStream = new FileOutputStream(FilePath);
            if (AppConfig.PDFShowData && DataPdf == null) throw new Exception("GeneratePDF_Data returned null");
            // PdfCopy takes whole pages from finished PDFs. Because of this, each part is built
            // and flattened in memory first, then copied here in order: the summary first, then
            // the data pages from lowest to highest.
            Document Doc = new Document();
            PdfCopy PdfWriter = new PdfCopy(Doc, OutputStream);
            Doc.open();

            PdfReader reader = new PdfReader(SummaryPdf.toByteArray());
            Doc.newPage();
            PdfWriter.addDocument(reader);

            if (DataPdf != null)
            {
                for (int i = 0; i < DataPdf.length; i++)
                {
                    PdfReader reader2 = new PdfReader(DataPdf[i].toByteArray());
                    Doc.newPage();
                    PdfWriter.addDocument(reader2);
                }
            }

            // Closing the document completes the file on disk. The return value then reports
            // success only when every part was copied.
            Doc.close();

            return true;
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GeneratePDF: " + e.toString());
            if (OutputStream != null)
            {
                try
                {
                    OutputStream.close();
                } catch (Exception ignored)
                {
                }
                new File(GetFilePath()).delete();
            }
        }
        return false;
    }

    /**
     * Stamps the first-page template: images, device and trip details, statistics, up to six
     * marks, alarm condition rows and the page index. It returns the flattened page as bytes, or
     * null after logging any exception, including one from a template that lacks a named field.
     */
    public ByteArrayOutputStream GeneratePDF_Summary()
    {
        try
        {
            //取得Pdf範本
            String PdfTemplatePath = "/assets/template_summary.pdf";
            // Languages with no dedicated template, including en-US, use the default template. The
            // same choice is made per page in GeneratePDF_Data.
            if (AppBase.AppLanguage.equals("zh-CN"))
            {
                PdfTemplatePath = "/assets/template_summary_zh_CN.pdf";
            } else if (AppBase.AppLanguage.equals("ja-JP"))
            {
                PdfTemplatePath = "/assets/template_summary_ja_JP.pdf";
            } else if (AppBase.AppLanguage.equals("kk-KZ"))
            {
                PdfTemplatePath = "/assets/template_summary_kk_KZ.pdf";
            }

            InputStream inputStream = getClass().getResourceAsStream(PdfTemplatePath);
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            PdfReader reader = new PdfReader(inputStream);
            // The stamper writes into the in-memory stream; the bytes are complete only after
            // stamper.close at the end of this method.
            PdfStamper stamper = new PdfStamper(reader, outputStream);
            AcroFields form = stamper.getAcroFields();

            //填入Logo圖示
            {
                String FieldName = "ImageLogo_af_image";
                if (PdfLogo != null)
                {
                    // The template must contain this image field. A missing field makes this
                    // lookup throw, and the whole summary is lost through the catch. The image is
                    // placed on the field's page at its bottom-left corner.
                    int pageNo = form.getFieldPositions(FieldName).get(0).page;
                    com.itextpdf.text.Rectangle rect = form.getFieldPositions(FieldName).get(0).position;
                    float x = rect.getLeft();
                    float y = rect.getBottom();

                    Image imageInst = Image.getInstance(PdfLogo);
                    PdfContentByte cb = stamper.getOverContent(pageNo);
                    // scaleToFit keeps the image's aspect ratio, so it fits inside the field box
                    // without stretching and may leave space on one side.
                    imageInst.scaleToFit(rect.getWidth(), rect.getHeight());
                    imageInst.setAbsolutePosition(x, y);
                    cb.addImage(imageInst);
                }
            }

            //填入Alarm圖示
            {
                String FieldName = "ImageAlarm_af_image";
                if (PdfChartAlarmV != null && PdfChartAlarmX != null)
                {
                    int pageNo = form.getFieldPositions(FieldName).get(0).page;
                    com.itextpdf.text.Rectangle rect = form.getFieldPositions(FieldName).get(0).position;
                    float x = rect.getLeft();
                    float y = rect.getBottom();

                    // Status 1 picks the X image, and every other status picks the V image. The
                    // same Status test selects the alarm text below.
                    Image imageInst = Image.getInstance(_Report.Status == 1 ? PdfChartAlarmX : PdfChartAlarmV);
                    PdfContentByte cb = stamper.getOverContent(pageNo);
                    imageInst.scaleToFit(rect.getWidth(), rect.getHeight());
                    imageInst.setAbsolutePosition(x, y);
                    cb.addImage(imageInst);
                }
            }

            //填入Chart圖示
            {
                String FieldName = "ImageChart_af_image";
                if (PdfChart != null)
                {
                    int pageNo = form.getFieldPositions(FieldName).get(0).page;
                    com.itextpdf.text.Rectangle rect = form.getFieldPositions(FieldName).get(0).position;
                    float x = rect.getLeft();
                    float y = rect.getBottom();

                    Image imageInst = Image.getInstance(PdfChart);
                    PdfContentByte cb = stamper.getOverContent(pageNo);
                    imageInst.scaleToFit(rect.getWidth(), rect.getHeight());
                    imageInst.setAbsolutePosition(x, y);
                    cb.addImage(imageInst);
                }
            }

            //資料內容
            {
                form.setField("txtDeviceID", _Report.DeviceID);
                form.setField("txtAppVersion", "App(Android):v" + AppBase.AppVersion);

                if (_Report.Status == 1)
                {
                    form.setField("txtAlarm", AppBase.GetString(R.string.l_076));
                } else
                {
                    form.setField("txtAlarm", AppBase.GetString(R.string.l_075));
                }

                // The creation time is the moment the PDF is built, not a time taken from the
                // device.
                form.setField("txtCreateTime", AppBase.GetShowDateTime(new Date().getTime()));


                String TimeZone = AppBase.GetShowTimeZone(AppBase.GetAppTimeZone());
                // The note describes the date layout used on the pages. Only en-US depends on
                // AppConfig.DateTimeFormat: a value of 1 gives a day-first layout, and every other
                // value gives month-first.
                String TimeFormat = "YY/MM/DD HH:MM:SS";

                if (AppBase.AppLanguage.equals("en-US"))
                {
                    TimeFormat = AppConfig.DateTimeFormat == 1 ? "DD/MM/YY HH:MM:SS" : "MM/DD/YY HH:MM:SS";
                }
                // The string resource is a format with two placeholders, filled in order with the
                // time zone text and then the layout text.
                String Note = String.format(AppBase.GetString(R.string.l_214), TimeZone, TimeFormat);
                form.setField("txtNote", Note);
            }

            {
                //基本資料
                form.setField("txtDeviceType", AppBase.GetDeviceType(_Report.DeviceTypeID));
                form.setField("txtDeviceID2", _Report.DeviceID);
                // The delay is divided with integer division before display, so 90 becomes 1 and
                // anything below 60 becomes 0.
                form.setField("txtStartDelay", (_Report.StartDelay / 60) + " " + AppBase.GetString(R.string.l_092));
                {
                    String Description = _Report.Description;
                    form.setField("txtDescription", Description);
                }
                form.setField("txtFirmwareVersion", _Report.Version);
                form.setField("txtLogInterval", _Report.LoggingInterval + " " + AppBase.GetString(R.string.l_093));

                form.setField("txtFirstPoint", AppBase.GetShowDateTime(_Report.BeginTime));
                form.setField("txtStopTime", AppBase.GetShowDateTime(_Report.EndTime));
                form.setField("txtNumberOfPoints", "" + _Report.TotalCount);
                // The cast to int cuts off any fraction of TotalTime before the time span is
                // formatted.
                form.setField("txtTripLength", AppBase.GetTimeSpanString((int) _Report.TotalTime));

                {
                    String stopMode = "--";

                    // Each known record status maps to its own text. Any other value, including
                    // one this chain does not list, leaves "--" in the field.
                    if (_Report.RecordStatus == DeviceRecordType.Initialize)
                    {
                        stopMode = AppBase.GetString(R.string.l_096);
                    } else if (_Report.RecordStatus == DeviceRecordType.Stop)
                    {
                        stopMode = AppBase.GetString(R.string.l_097);
                    } else if (_Report.RecordStatus == DeviceRecordType.Stop_USB)
                    {
                        stopMode = AppBase.GetString(R.string.l_098);
                    } else if (_Report.RecordStatus == DeviceRecordType.Stop_StorageFull)
                    {
                        stopMode = AppBase.GetString(R.string.l_099);
                    } else if (_Report.RecordStatus == DeviceRecordType.Stop_App)
                    {
                        stopMode = AppBase.GetString(R.string.l_100);
                    } else if (_Report.RecordStatus == DeviceRecordType.Recording)
                    {
                        stopMode = AppBase.GetString(R.string.l_101);
                    } else if (_Report.RecordStatus == DeviceRecordType.Delay)
                    {
                        stopMode = AppBase.GetString(R.string.l_072);
                    }

                    form.setField("txtStopMode", stopMode);
                }

                // Temperature goes through GetShowTemperature with the report's unit, and element
                // 0 of the result is used. Humidity is printed raw when it is above -1000; -1000
                // or lower counts as no reading and prints "--". The same pattern serves the
                // minimum and average lines.
                form.setField("txtMax", (AppBase.GetShowTemperature(_Report.T_Max, _Report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")") + "/" +
                        (_Report.H_Max > -1000 ? _Report.H_Max + "" : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")");

                form.setField("txtMin", (AppBase.GetShowTemperature(_Report.T_Min, _Report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")") + "/" +
                        (_Report.H_Min > -1000 ? _Report.H_Min + "" : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")");

                form.setField("txtAverage", (AppBase.GetShowTemperature(_Report.T_Average, _Report.TemperatureUnitTypeID)[0] + TemperatureUnit + "(" + AppBase.GetString(R.string.l_354) + ")") + "/" +
                        (_Report.H_Average > -1000 ? _Report.H_Average + "" : "--") + "%RH(" + AppBase.GetString(R.string.l_087) + ")");

                // MKT has no humidity part, so only the converted temperature and unit are
                // written.
                form.setField("txtMKT", AppBase.GetShowTemperature(_Report.MKT, _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);

                // Start modes 0, 1 and 2 each have their own text; any other value shows "--".
                if (_Report.StartMode == 0)
                {
                    form.setField("txtStartMode", AppBase.GetString(R.string.l_095));
                } else if (_Report.StartMode == 1)
                {
                    form.setField("txtStartMode", AppBase.GetString(R.string.l_094));
                } else if (_Report.StartMode == 2)
                {
                    form.setField("txtStartMode", AppBase.GetString(R.string.l_249));
                } else
                {
                    form.setField("txtStartMode", "--");
                }
            }

            //判斷Mark
            {
                // Every mark field is reset first, so a report with no marks shows N/A in the
                // first line and blanks in the rest instead of template defaults.
                form.setField("txtMark1", "N/A");
                form.setField("txtMark2", "");
                form.setField("txtMark3", "");
                form.setField("txtMark4", "");
                form.setField("txtMark5", "");
                form.setField("txtMark6", "");

                // Only the first six marks are shown. Each line gives the time, the converted
                // temperature and the humidity, or "--" when humidity is -1000 or lower.
                List<LoggingData> MarkDatas = _Report.GetMarks();
                String MarkDateTime = "";

                if (MarkDatas != null && MarkDatas.size() > 0)
                {
                    if (MarkDatas.size() > 0)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(0).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(0).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(0).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(0).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark1", "1." + MarkDateTime);
                    }
                    if (MarkDatas.size() > 1)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(1).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(1).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(1).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(1).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark2", "2." + MarkDateTime);
                    }
                    if (MarkDatas.size() > 2)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(2).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(2).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(2).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(2).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark3", "3." + MarkDateTime);
                    }
                    if (MarkDatas.size() > 3)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(3).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(3).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(3).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(3).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark4", "4." + MarkDateTime);
                    }
                    if (MarkDatas.size() > 4)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(4).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(4).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(4).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(4).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark5", "5." + MarkDateTime);
                    }
                    if (MarkDatas.size() > 5)
                    {
                        MarkDateTime = AppBase.GetShowDateTime(MarkDatas.get(5).getCreateTime()) + " " + (AppBase.GetShowTemperature(MarkDatas.get(5).getTemperature(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit) + " " + (MarkDatas.get(5).getHumidity() > -1000 ? AppBase.GetShowHumidity(MarkDatas.get(5).getHumidity())[0] + "" : "--") + "%RH";
                        form.setField("txtMark6", "6." + MarkDateTime);
                    }
                }
            }

            //警報條件
            {
                BaseFont baseFont = BaseFont.createFont();
                Font AlarmFont = new Font(baseFont, 7.3f, Font.NORMAL, BaseColor.BLACK);
                Font AlarmFont2 = new Font(baseFont, 7.3f, Font.NORMAL, BaseColor.RED);

                // The four condition rows start as N/A. Only the branch below that matches the
                // device type and has enabled limits overwrites them, so a disabled limit keeps
                // its N/A row.
                form.setField("txtAlarmCondition1", "H2:N/A");
                form.setField("txtAlarmCondition2", "H1:N/A");
                form.setField("txtAlarmCondition3", "L1:N/A");
                form.setField("txtAlarmCondition4", "L2:N/A");
                // These four device types read up to two temperature settings. The first fills the
                // H1 and L1 rows (slots 2 and 3). The second fills H2 in slot 1 and L2 in slot 4,
                // so the page lists H2, H1, L1, L2 from top to bottom.
                if (_Report.DeviceTypeID == DeviceType.TempU06L60 || _Report.DeviceTypeID == DeviceType.TempU06L80 ||
                        _Report.DeviceTypeID == DeviceType.TempU06L100 || _Report.DeviceTypeID == DeviceType.TempU06L200)
                {
                    if (_Report.TempAlarmList != null)
                    {
                        if (_Report.TempAlarmList.size() > 0)
                        {
                            AlarmSetting alarmSetting = _Report.TempAlarmList.get(0);

                            if (alarmSetting.H_Enable && (alarmSetting.getH() > -1000))
                            {
                                form.setField("txtAlarmCondition2", "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                                form.setField("txtAlarmDelay2", AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                                form.setField("txtAlarmFirstPointTime2", "0000/00/00 00:00:00");
                                // AlarmTime counts readings beyond the limit over the whole
                                // report. AlarmCount counts runs of them. FirstTime records
                                // whether the delay condition has been met once.
                                int AlarmCount = 0;
                                int AlarmTime = 0;
                                boolean FirstTime = false;
                                List<LoggingData> TmpList = new ArrayList<>();
                                for (int i = 0; i < _Report.DataList.size(); i++)
                                {
                                    LoggingData data = _Report.DataList.get(i);
                                    // Readings at -1000 or lower are skipped entirely. They
                                    // neither count nor end a run, so a gap of missing readings
                                    // does not split one violation into two.
                                    if (data.getTemperature() > -1000)
                                    {
                                        if (data.getTemperature() > alarmSetting.getH())
                                        {
                                            AlarmTime++;
                                            // An empty TmpList means the previous reading was
                                            // within limits, so this reading starts a new run. For
                                            // example, the sequence high, high, normal, high gives
                                            // AlarmCount 2 and AlarmTime 3.
                                            if (TmpList.size() == 0)
                                            {
                                                AlarmCount++;
                                            }
                                            TmpList.add(data);
                                            if (!FirstTime)
                                            {
                                                // Alarm type 0 uses only the current run. With a 60
                                                // s interval and a 120 s delay, the third reading in
                                                // a row gives 3 × 60 = 180 > 120, and that reading's
                                                // time becomes the first alarm point.
                                                if (alarmSetting.getH_AlarmType() == 0)
                                                {
                                                    if (TmpList.size() * _Report.LoggingInterval > alarmSetting.getH_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime2", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        // Until the delay is exceeded, the loop skips
                                                        // setting FirstTime and moves to the next reading;
                                                        // the counters above have already been updated.
                                                        continue;
                                                    }
                                                } else
                                                {
                                                    // Alarm type 1 uses the count over all runs. With
                                                    // the same 60 s interval and 120 s delay, three
                                                    // single high readings spread over the trip also
                                                    // meet the condition on the third.
                                                    if (AlarmTime * _Report.LoggingInterval > alarmSetting.getH_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime2", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                }
                                                FirstTime = true;
                                            }
                                        } else
                                        {
                                            // A reading within limits ends the run. Only TmpList
                                            // is reset, so AlarmTime keeps growing over later
                                            // runs.
                                            TmpList.clear();
                                        }
                                    }
                                }

                                // Duration is the interval times one less than the reading count.
                                // Five high readings at a 60 s interval give 60 × 4 = 240 s, even
                                // when they fall in separate runs.
                                form.setField("txtAlarmTimeOfViolations2", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) _Report.LoggingInterval * (AlarmTime - 1)) : AppBase.GetTimeSpanString(0));
                                form.setField("txtAlarmNoOfViolations2", "" + AlarmCount);
                                // A met condition writes into a second status field; an unmet one
                                // writes into the plain one. The texts are the same ones chosen
                                // for txtAlarm from Status.
                                if (FirstTime)
                                {
                                    form.setField("txtAlarmStatus22", AppBase.GetString(R.string.l_076));
                                } else
                                {
                                    form.setField("txtAlarmStatus2", AppBase.GetString(R.string.l_075));
                                }
                            }

                            // The low-limit pass mirrors the high one, with a strict less-than
                            // test. A reading equal to the limit is never counted on either side.
                            if (alarmSetting.L_Enable && (alarmSetting.getL() > -1000))
                            {
                                form.setField("txtAlarmCondition3", "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                                form.setField("txtAlarmDelay3", AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                                form.setField("txtAlarmFirstPointTime3", "0000/00/00 00:00:00");
                                int AlarmCount = 0;
                                int AlarmTime = 0;
                                boolean FirstTime = false;

                                List<LoggingData> TmpList = new ArrayList<>();
                                for (int i = 0; i < _Report.DataList.size(); i++)
                                {
                                    LoggingData data = _Report.DataList.get(i);
                                    if (data.getTemperature() > -1000)
                                    {
                                        if (data.getTemperature() < alarmSetting.getL())
                                        {
                                            AlarmTime++;
                                            if (TmpList.size() == 0)
                                            {
                                                AlarmCount++;
                                            }
                                            TmpList.add(data);
                                            if (!FirstTime)
                                            {
                                                if (alarmSetting.getL_AlarmType() == 0)
                                                {
                                                    if (TmpList.size() * _Report.LoggingInterval > alarmSetting.getL_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime3", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                } else
                                                {
                                                    if (AlarmTime * _Report.LoggingInterval > alarmSetting.getL_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime3", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                }
                                                FirstTime = true;
                                            }
                                        } else
                                        {
                                            TmpList.clear();
                                        }
                                    }
                                }

                                form.setField("txtAlarmTimeOfViolations3", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) _Report.LoggingInterval * (AlarmTime - 1)) : AppBase.GetTimeSpanString(0));
                                form.setField("txtAlarmNoOfViolations3", "" + AlarmCount);
                                if (FirstTime)
                                {
                                    form.setField("txtAlarmStatus33", AppBase.GetString(R.string.l_076));
                                } else
                                {
                                    form.setField("txtAlarmStatus3", AppBase.GetString(R.string.l_075));
                                }
                            }
                        }

                        // The second setting repeats the same counting, but writes its high result
                        // into slot 1 and its low result into slot 4.
                        if (_Report.TempAlarmList.size() > 1)
                        {
                            AlarmSetting alarmSetting = _Report.TempAlarmList.get(1);

                            if (alarmSetting.H_Enable && (alarmSetting.getH() > -1000))
                            {
                                form.setField("txtAlarmCondition1", "H2 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                                form.setField("txtAlarmDelay1", AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                                form.setField("txtAlarmFirstPointTime1", "0000/00/00 00:00:00");
                                int AlarmCount = 0;
                                int AlarmTime = 0;
                                boolean FirstTime = false;

                                List<LoggingData> TmpList = new ArrayList<>();
                                for (int i = 0; i < _Report.DataList.size(); i++)
                                {
                                    LoggingData data = _Report.DataList.get(i);
                                    if (data.getTemperature() > -1000)
                                    {
                                        if (data.getTemperature() > alarmSetting.getH())
                                        {
                                            AlarmTime++;
                                            if (TmpList.size() == 0)
                                            {
                                                AlarmCount++;
                                            }
                                            TmpList.add(data);
                                            if (!FirstTime)
                                            {
                                                if (alarmSetting.getH_AlarmType() == 0)
                                                {
                                                    if (TmpList.size() * _Report.LoggingInterval > alarmSetting.getH_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime1", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                } else
                                                {
                                                    if (AlarmTime * _Report.LoggingInterval > alarmSetting.getH_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime1", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                }
                                                FirstTime = true;
                                            }
                                        } else
                                        {
                                            TmpList.clear();
                                        }
                                    }
                                }

                                form.setField("txtAlarmTimeOfViolations1", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) _Report.LoggingInterval * (AlarmTime - 1)) : AppBase.GetTimeSpanString(0));
                                form.setField("txtAlarmNoOfViolations1", "" + AlarmCount);

                                if (FirstTime)
                                {
                                    form.setField("txtAlarmStatus11", AppBase.GetString(R.string.l_076));
                                } else
                                {
                                    form.setField("txtAlarmStatus1", AppBase.GetString(R.string.l_075));
                                }
                            }

                            if (alarmSetting.L_Enable && (alarmSetting.getL() > -1000))
                            {
                                form.setField("txtAlarmCondition4", "L2 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                                form.setField("txtAlarmDelay4", AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                                form.setField("txtAlarmFirstPointTime4", "0000/00/00 00:00:00");
                                int AlarmCount = 0;
                                int AlarmTime = 0;
                                boolean FirstTime = false;

                                List<LoggingData> TmpList = new ArrayList<>();
                                for (int i = 0; i < _Report.DataList.size(); i++)
                                {
                                    LoggingData data = _Report.DataList.get(i);
                                    if (data.getTemperature() > -1000)
                                    {
                                        if (data.getTemperature() < alarmSetting.getL())
                                        {
                                            AlarmTime++;
                                            if (TmpList.size() == 0)
                                            {
                                                AlarmCount++;
                                            }
                                            TmpList.add(data);
                                            if (!FirstTime)
                                            {
                                                if (alarmSetting.getL_AlarmType() == 0)
                                                {
                                                    if (TmpList.size() * _Report.LoggingInterval > alarmSetting.getL_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime4", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                } else
                                                {
                                                    if (AlarmTime * _Report.LoggingInterval > alarmSetting.getL_DelayTime())
                                                    {
                                                        form.setField("txtAlarmFirstPointTime4", AppBase.GetShowDateTime(data.getCreateTime()));
                                                    } else
                                                    {
                                                        continue;
                                                    }
                                                }
                                                FirstTime = true;
                                            }
                                        } else
                                        {
                                            TmpList.clear();
                                        }
                                    }
                                }

                                form.setField("txtAlarmTimeOfViolations4", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) _Report.LoggingInterval * (AlarmTime - 1)) : AppBase.GetTimeSpanString(0));
                                form.setField("txtAlarmNoOfViolations4", "" + AlarmCount);

                                if (FirstTime)
                                {
                                    form.setField("txtAlarmStatus44", AppBase.GetString(R.string.l_076));
                                } else
                                {
                                    form.setField("txtAlarmStatus4", AppBase.GetString(R.string.l_075));
                                }
                            }
                        }
                    }

                } else if (_Report.DeviceTypeID == DeviceType.BT06)
                {
                    // BT06 uses the first temperature setting for slots 1 and 2 and the first
                    // humidity setting for slots 3 and 4. Here the first alarm point is simply the
                    // first reading beyond the limit; no delay or alarm type is applied.
                    if (_Report.TempAlarmList != null && _Report.TempAlarmList.size() > 0)
                    {
                        AlarmSetting alarmSetting = _Report.TempAlarmList.get(0);
                        if (alarmSetting.H_Enable && (alarmSetting.getH() > -1000))
                        {
                            form.setField("txtAlarmCondition1", "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                            form.setField("txtAlarmDelay1", AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                            form.setField("txtAlarmFirstPointTime1", "0000/00/00 00:00:00");

                            List<LoggingData> TmpList = new ArrayList<>();
                            int AlarmCount = 0;
                            // AlarmTime here holds milliseconds built from timestamp gaps, not a
                            // count of readings, so it is a long and is divided by 1000 before
                            // display.
                            long AlarmTime = 0;
                            long LastAlarmTime = 0;
                            boolean FirstTime = false;
                            for (int i = 0; i < _Report.DataList.size(); i++)
                            {
                                LoggingData data = _Report.DataList.get(i);
                                if (data.getTemperature() > -1000)
                                {
                                    if (data.getTemperature() > alarmSetting.getH())
                                    {
                                        if (TmpList.size() == 0)
                                        {
                                            AlarmCount++;
                                        }
                                        TmpList.add(data);

                                        if (!FirstTime)
                                        {
                                            form.setField("txtAlarmFirstPointTime1", AppBase.GetShowDateTime(data.getCreateTime()));
                                            FirstTime = true;
                                        }

                                        // Only gaps between consecutive readings in the same run
                                        // are added. A run at 0, 60000 and 120000 ms adds 120000
                                        // ms, which shows as 120 s, while a single-reading run
                                        // adds nothing.
                                        if (LastAlarmTime > 0)
                                        {
                                            AlarmTime += data.getCreateTime() - LastAlarmTime;
                                        }
                                        LastAlarmTime = data.getCreateTime();
                                    } else
                                    {
                                        TmpList.clear();
                                        // Resetting the last time makes the next run start a new
                                        // gap sum, so the time between runs is never counted.
                                        LastAlarmTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations1", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations1", "" + AlarmCount);
                            if (FirstTime)
                            {
                                form.setField("txtAlarmStatus11", AppBase.GetString(R.string.l_076));
                            } else
                            {
                                form.setField("txtAlarmStatus1", AppBase.GetString(R.string.l_075));
                            }
                        }
                        if (alarmSetting.L_Enable && (alarmSetting.getL() > -1000))
                        {
                            form.setField("txtAlarmCondition2", "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                            form.setField("txtAlarmDelay2", AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                            form.setField("txtAlarmFirstPointTime2", "0000/00/00 00:00:00");

                            List<LoggingData> TmpList = new ArrayList<>();
                            int AlarmCount = 0;
                            long AlarmTime = 0;
                            long LastAlarmTime = 0;
                            boolean FirstTime = false;
                            for (int i = 0; i < _Report.DataList.size(); i++)
                            {
                                LoggingData data = _Report.DataList.get(i);
                                if (data.getTemperature() > -1000)
                                {
                                    if (data.getTemperature() < alarmSetting.getL())
                                    {
                                        if (TmpList.size() == 0)
                                        {
                                            AlarmCount++;
                                        }
                                        TmpList.add(data);

                                        if (!FirstTime)
                                        {
                                            form.setField("txtAlarmFirstPointTime2", AppBase.GetShowDateTime(data.getCreateTime()));
                                            FirstTime = true;
                                        }

                                        if (LastAlarmTime > 0)
                                        {
                                            AlarmTime += data.getCreateTime() - LastAlarmTime;
                                        }
                                        LastAlarmTime = data.getCreateTime();
                                    } else
                                    {
                                        TmpList.clear();
                                        LastAlarmTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations2", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations2", "" + AlarmCount);

                            if (FirstTime)
                            {
                                form.setField("txtAlarmStatus22", AppBase.GetString(R.string.l_076));
                            } else
                            {
                                form.setField("txtAlarmStatus2", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }
                    if (_Report.RhAlarmList != null && _Report.RhAlarmList.size() > 0)
                    {
                        AlarmSetting alarmSetting = _Report.RhAlarmList.get(0);
                        if (alarmSetting.H_Enable && (alarmSetting.getH() > -1000))
                        {
                            // The humidity threshold is shown with both parts returned by
                            // GetShowHumidity, separated by a space, in place of the temperature
                            // unit field.
                            form.setField("txtAlarmCondition3", "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowHumidity(alarmSetting.getH())[0] + " " + AppBase.GetShowHumidity(alarmSetting.getH())[1]);
                            form.setField("txtAlarmDelay3", AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                            form.setField("txtAlarmFirstPointTime3", "0000/00/00 00:00:00");

                            List<LoggingData> TmpList = new ArrayList<>();
                            int AlarmCount = 0;
                            long AlarmTime = 0;
                            long LastAlarmTime = 0;
                            boolean FirstTime = false;
                            for (int i = 0; i < _Report.DataList.size(); i++)
                            {
                                LoggingData data = _Report.DataList.get(i);
                                if (data.getHumidity() > -1000)
                                {
                                    if (data.getHumidity() > alarmSetting.getH())
                                    {
                                        if (TmpList.size() == 0)
                                        {
                                            AlarmCount++;
                                        }
                                        TmpList.add(data);

                                        if (!FirstTime)
                                        {
                                            form.setField("txtAlarmFirstPointTime3", AppBase.GetShowDateTime(data.getCreateTime()));
                                            FirstTime = true;
                                        }

                                        if (LastAlarmTime > 0)
                                        {
                                            AlarmTime += data.getCreateTime() - LastAlarmTime;
                                        }
                                        LastAlarmTime = data.getCreateTime();
                                    } else
                                    {
                                        TmpList.clear();
                                        LastAlarmTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations3", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations3", "" + AlarmCount);

                            if (FirstTime)
                            {
                                form.setField("txtAlarmStatus33", AppBase.GetString(R.string.l_076));
                            } else
                            {
                                form.setField("txtAlarmStatus3", AppBase.GetString(R.string.l_075));
                            }
                        }
                        if (alarmSetting.L_Enable && (alarmSetting.getL() > -1000))
                        {
                            form.setField("txtAlarmCondition4", "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowHumidity(alarmSetting.getL())[0] + " " + AppBase.GetShowHumidity(alarmSetting.getL())[1]);
                            form.setField("txtAlarmDelay4", AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                            form.setField("txtAlarmFirstPointTime4", "0000/00/00 00:00:00");

                            List<LoggingData> TmpList = new ArrayList<>();
                            int AlarmCount = 0;
                            long AlarmTime = 0;
                            long LastAlarmTime = 0;
                            boolean FirstTime = false;
                            for (int i = 0; i < _Report.DataList.size(); i++)
                            {
                                LoggingData data = _Report.DataList.get(i);
                                if (data.getHumidity() > -1000)
                                {
                                    if (data.getHumidity() < alarmSetting.getL())
                                    {
                                        if (TmpList.size() == 0)
                                        {
                                            AlarmCount++;
                                        }
                                        TmpList.add(data);

                                        if (!FirstTime)
                                        {
                                            form.setField("txtAlarmFirstPointTime4", AppBase.GetShowDateTime(data.getCreateTime()));
                                            FirstTime = true;
                                        }

                                        if (LastAlarmTime > 0)
                                        {
                                            AlarmTime += data.getCreateTime() - LastAlarmTime;
                                        }
                                        LastAlarmTime = data.getCreateTime();
                                    } else
                                    {
                                        TmpList.clear();
                                        LastAlarmTime = 0;
                                    }
                                }
                            }

                            form.setField("txtAlarmTimeOfViolations4", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                            form.setField("txtAlarmNoOfViolations4", "" + AlarmCount);

                            if (FirstTime)
                            {
                                form.setField("txtAlarmStatus44", AppBase.GetString(R.string.l_076));
                            } else
                            {
                                form.setField("txtAlarmStatus4", AppBase.GetString(R.string.l_075));
                            }
                        }
                    }
                } else if (_Report.TempAlarmList != null && _Report.TempAlarmList.size() > 0)
                {
                    AlarmSetting alarmSetting = _Report.TempAlarmList.get(0);
                    if (alarmSetting.H_Enable && (alarmSetting.getH() > -1000))
                    {
                        form.setField("txtAlarmCondition2", "H1 " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowTemperature(alarmSetting.getH(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                        form.setField("txtAlarmDelay2", AppBase.GetTimeSpanString((int) alarmSetting.getH_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getH_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                        form.setField("txtAlarmFirstPointTime2", "0000/00/00 00:00:00");

                        List<LoggingData> TmpList = new ArrayList<>();
                        int AlarmCount = 0;
                        long AlarmTime = 0;
                        long LastAlarmTime = 0;
                        boolean FirstTime = false;
                        for (int i = 0; i < _Report.DataList.size(); i++)
                        {
                            LoggingData data = _Report.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() > alarmSetting.getH())
                                {
                                    if (TmpList.size() == 0)
                                    {
                                        AlarmCount++;
                                    }
                                    TmpList.add(data);

                                    if (!FirstTime)
                                    {
                                        form.setField("txtAlarmFirstPointTime2", AppBase.GetShowDateTime(data.getCreateTime()));
                                        FirstTime = true;
                                    }

                                    if (LastAlarmTime > 0)
                                    {
                                        AlarmTime += data.getCreateTime() - LastAlarmTime;
                                    }
                                    LastAlarmTime = data.getCreateTime();
                                } else
                                {
                                    TmpList.clear();
                                    LastAlarmTime = 0;
                                }
                            }
                        }

                        form.setField("txtAlarmTimeOfViolations2", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                        form.setField("txtAlarmNoOfViolations2", "" + AlarmCount);

                        if (FirstTime)
                        {
                            form.setField("txtAlarmStatus22", AppBase.GetString(R.string.l_076));
                        } else
                        {
                            form.setField("txtAlarmStatus2", AppBase.GetString(R.string.l_075));
                        }
                    }
                    if (alarmSetting.L_Enable && (alarmSetting.getL() > -1000))
                    {
                        form.setField("txtAlarmCondition3", "L1 " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowTemperature(alarmSetting.getL(), _Report.TemperatureUnitTypeID)[0] + TemperatureUnit);
                        form.setField("txtAlarmDelay3", AppBase.GetTimeSpanString((int) alarmSetting.getL_DelayTime()) + "   " + AppBase.GetString(alarmSetting.getL_AlarmType() == 1 ? R.string.l_057 : R.string.l_056));
                        form.setField("txtAlarmFirstPointTime3", "0000/00/00 00:00:00");

                        List<LoggingData> TmpList = new ArrayList<>();
                        int AlarmCount = 0;
                        long AlarmTime = 0;
                        long LastAlarmTime = 0;
                        boolean FirstTime = false;
                        for (int i = 0; i < _Report.DataList.size(); i++)
                        {
                            LoggingData data = _Report.DataList.get(i);
                            if (data.getTemperature() > -1000)
                            {
                                if (data.getTemperature() < alarmSetting.getL())
                                {
                                    if (TmpList.size() == 0)
                                    {
                                        AlarmCount++;
                                    }
                                    TmpList.add(data);

                                    if (!FirstTime)
                                    {
                                        form.setField("txtAlarmFirstPointTime3", AppBase.GetShowDateTime(data.getCreateTime()));
                                        FirstTime = true;
                                    }

                                    if (LastAlarmTime > 0)
                                    {
                                        AlarmTime += data.getCreateTime() - LastAlarmTime;
                                    }
                                    LastAlarmTime = data.getCreateTime();
                                } else
                                {
                                    TmpList.clear();
                                    LastAlarmTime = 0;
                                }
                            }
                        }

                        form.setField("txtAlarmTimeOfViolations3", AlarmTime > 0 ? AppBase.GetTimeSpanString((int) (AlarmTime / 1000)) : AppBase.GetTimeSpanString(0));
                        form.setField("txtAlarmNoOfViolations3", "" + AlarmCount);

                        if (FirstTime)
                        {
                            form.setField("txtAlarmStatus33", AppBase.GetString(R.string.l_076));
                        } else
                        {
                            form.setField("txtAlarmStatus3", AppBase.GetString(R.string.l_075));
                        }
                    }
                }
            }

            //分頁
            {
                // The summary shows its place in the full file only when data pages are built.
                // Otherwise the file is a single page and shows 1/1.
                if (AppConfig.PDFShowData)
                {
                    form.setField("txtPageIndex", 1 + "/" + Pdf_PageSize);
                } else
                {
                    form.setField("txtPageIndex", 1 + "/" + 1);
                }
            }

            // Flattening turns the filled fields into fixed page content. That keeps the values
            // visible after PdfCopy merges the pages.
            stamper.setFormFlattening(true);
            stamper.close();

            return outputStream;
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GeneratePDF_Summary:" + e.toString());
        }
        return null;
    }

    /**
     * Builds one stamped data page per TerminalDatas chunk, with page indexes starting at 2. It
     * returns an empty array when Pdf_PageSize is 1. On any exception it returns null, and
     * GeneratePDF then stops the run.
     */
    public ByteArrayOutputStream[] GeneratePDF_Data()
    {
        try
        {
            // The array is sized from Pdf_PageSize, so it only lines up with TerminalDatas when
            // both were set by the same GeneratePDF run.
            ByteArrayOutputStream[] pdf = new ByteArrayOutputStream[Pdf_PageSize - 1];

            for (int i = 0; i < pdf.length; i++)
            {
                //取得Pdf範本
                String PdfTemplatePath = "/assets/template_data.pdf";
                if (AppBase.AppLanguage.equals("zh-CN"))
                {
                    PdfTemplatePath = "/assets/template_data_zh_CN.pdf";
                } else if (AppBase.AppLanguage.equals("ja-JP"))
                {
                    PdfTemplatePath = "/assets/template_data_ja_JP.pdf";
                } else if (AppBase.AppLanguage.equals("kk-KZ"))
                {
                    PdfTemplatePath = "/assets/template_data_kk_KZ.pdf";
                }

                InputStream inputStream = getClass().getResourceAsStream(PdfTemplatePath);
                // Each page gets its own template read and its own stream, because a stamper
                // closed for one page cannot be reused for the next.
                pdf[i] = new ByteArrayOutputStream();
                PdfReader reader = new PdfReader(inputStream);
                PdfStamper stamper = new PdfStamper(reader, pdf[i]);
                AcroFields form = stamper.getAcroFields();

                //填入Logo圖示
                {
                    String FieldName = "ImageLogo_af_image";
                    if (PdfLogo != null)
                    {
                        int pageNo = form.getFieldPositions(FieldName).get(0).page;
                        com.itextpdf.text.Rectangle rect = form.getFieldPositions(FieldName).get(0).position;
                        float x = rect.getLeft();
                        float y = rect.getBottom();

                        Image imageInst = Image.getInstance(PdfLogo);
                        PdfContentByte cb = stamper.getOverContent(pageNo);
                        imageInst.scaleToFit(rect.getWidth(), rect.getHeight());
                        imageInst.setAbsolutePosition(x, y);
                        cb.addImage(imageInst);
                    }
                }


                {
                    //分頁
                    form.setField("txtPageIndex2", (i + 2) + "/" + Pdf_PageSize);


                    //數據
                    form.setField("txtT1", "  " + TemperatureUnit + "   %");
                    // The five header fields match the five txtList table columns, and each shows
                    // the unit chosen by GeneratePDF.
                    form.setField("txtT2", "  " + TemperatureUnit + "   %");
                    form.setField("txtT3", "  " + TemperatureUnit + "   %");
                    form.setField("txtT4", "  " + TemperatureUnit + "   %");
                    form.setField("txtT5", "  " + TemperatureUnit + "   %");

                    List<LoggingData> TmpData = TerminalDatas[i];
                    // A chunk is split into tables of 96 rows, rounded up. For 200 readings, 200 /
                    // 96 = 2 with remainder 8, so three tables of 96, 96 and 8 are drawn in
                    // txtList1 to txtList3.
                    int TablePageSize = TmpData.size() / Pdf_Row_Size;
                    if (TmpData.size() % Pdf_Row_Size > 0)
                    {
                        TablePageSize++;
                    }

                    // Chunks never hold more than 480 readings, so T stays below 5 and the field
                    // names stop at txtList5, which the template must provide.
                    for (int T = 0; T < TablePageSize; T++)
                    {
                        String FieldName = "txtList" + (T + 1);

                        List<LoggingData> list = new ArrayList<>();
                        int StartIndex = T * Pdf_Row_Size;
                        int LoopCount = TmpData.size() - StartIndex > Pdf_Row_Size ? Pdf_Row_Size : TmpData.size() - StartIndex;
                        for (int L = StartIndex; L < StartIndex + LoopCount; L++)
                        {
                            list.add(TmpData.get(L));
                        }

                        DrawingTable(stamper, form, FieldName, list);
                    }
                }

                // Flattening must come before close. After close, pdf[i] holds the finished page
                // bytes.
                stamper.setFormFlattening(true);
                stamper.close();
            }
            return pdf;
        } catch (Exception e)
        {
            LogUtil.e(TAG, "GeneratePDF_Data:" + e.toString());
        }
        return null;
    }

    /**
     * Draws the readings as one-column rows at the top-left of the named field, one line per
     * reading, colored by alarm state. Any error is logged and swallowed, so the page is still
     * produced but this table area stays empty.
     */
    private void DrawingTable(PdfStamper pdfStamper, AcroFields acroFields, String FildName, List<LoggingData> listContent)
    {
        try
        {
            PdfContentByte cb = pdfStamper.getOverContent(((AcroFields.FieldPosition) acroFields.getFieldPositions(FildName).get(0)).page);
            com.itextpdf.text.Rectangle rect = acroFields.getFieldPositions(FildName).get(0).position;

            PdfPTable table = new PdfPTable(1); //第一個參數是設定columns數

            float x = rect.getRight();
            float y = rect.getLeft();

            // The table is locked to the field width, so long lines wrap inside the column instead
            // of widening it.
            table.setTotalWidth(rect.getWidth()); //表格寬度與欄位同寬

            table.setLockedWidth(true);
            table.setKeepTogether(true);
            table.setSplitLate(false);
            table.setSplitRows(true);

            BaseFont baseFont = BaseFont.createFont();
            Font font = new Font(baseFont, 6, Font.NORMAL);
            font.setColor(BaseColor.BLACK);

            Font font2 = new Font(baseFont, 6, Font.NORMAL);
            font2.setColor(BaseColor.RED);

            Font font3 = new Font(baseFont, 6, Font.NORMAL);
            font3.setColor(BaseColor.BLUE);

            Font font4 = new Font(baseFont, 6, Font.NORMAL);
            // Color key: black for normal, red above a high limit, blue below a low limit, green
            // for marks, gray when the temperature is missing.
            font4.setColor(new BaseColor(4, 120, 4));

            Font font5 = new Font(baseFont, 6, Font.NORMAL);
            font5.setColor(BaseColor.GRAY);

            for (int i = 0; i < listContent.size(); i++)
            {
                LoggingData data = listContent.get(i);

                StringBuilder res = new StringBuilder();
                // Each row holds the time, the temperature and the humidity, separated by three
                // spaces. A temperature that is NaN or -1000 or lower shows as "--".
                res.append(AppBase.GetShowDateTime(data.getCreateTime()) + "   ");
                res.append(Double.isNaN(data.getTemperature()) || data.getTemperature() <= -1000 ? "--" : AppBase.GetShowTemperature(data.getTemperature(), AppConfig.TemperatureUnitTypeID)[0] + "   ");
                res.append(data.getHumidity() > -1000 ? AppBase.GetShowHumidity(data.getHumidity())[0] + "" : "--");
                String TmpContent = res.toString();

                Paragraph p2 = new Paragraph(TmpContent, font);

                // Marks take precedence over limit coloring and keep green even when beyond a
                // limit, unless the temperature is missing.
                if (data.getDataTypeID() == LoggingData.DataType.Mark || data.getDataTypeID() == LoggingData.DataType.MarkAlarm)
                {
                    p2 = new Paragraph(TmpContent, font4);
                } else
                {
                    // Humidity is checked before temperature, and a temperature match replaces the
                    // humidity color. Within each list, the first setting that matches wins, and
                    // its low test comes before its high test.
                    if (_Report.RhAlarmList != null && _Report.RhAlarmList.size() > 0)
                    {
                        for (int a = 0; a < _Report.RhAlarmList.size(); a++)
                        {
                            AlarmSetting setting = _Report.RhAlarmList.get(a);
                            if (data.getHumidity() > -1000)
                            {
                                if (setting.L_Enable && (data.getHumidity() < setting.L))
                                {
                                    p2 = new Paragraph(TmpContent, font3);
                                    break;
                                } else
                                {
                                    if (setting.H_Enable && (data.getHumidity() > setting.H))
                                    {
                                        p2 = new Paragraph(TmpContent, font2);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (_Report.TempAlarmList != null && _Report.TempAlarmList.size() > 0)
                    {
                        for (int a = 0; a < _Report.TempAlarmList.size(); a++)
                        {
                            AlarmSetting setting = _Report.TempAlarmList.get(a);
                            if (data.getTemperature() > -1000)
                            {
                                if (setting.L_Enable && (data.getTemperature() < setting.L))
                                {
                                    p2 = new Paragraph(TmpContent, font3);
                                    break;
                                } else
                                {
                                    if (setting.H_Enable && (data.getTemperature() > setting.H))
                                    {
                                        p2 = new Paragraph(TmpContent, font2);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // A missing temperature turns the row gray last, overriding a mark or humidity
                // color.
                if (Double.isNaN(data.getTemperature()) || data.getTemperature() <= -1000)
                {
                    p2 = new Paragraph(TmpContent, font5);
                }

                PdfPCell cell = new PdfPCell(p2);
                cell.setBorderWidth(0); // 設置邊框線寬
                cell.setVerticalAlignment(Element.ALIGN_CENTER); //垂直對齊方式
                cell.setHorizontalAlignment(Element.ALIGN_LEFT); //水平對齊方式
                // A multiplied leading of 0.5 gives lines half the font size apart, 3 points at
                // size 6. This keeps 96 rows compact in the field.
                cell.setLeading(0, 0.5f);
                table.addCell(cell);
            }

            // Rows 0 to -1 mean all rows. They are written from the field's top-left corner
            // downward, straight onto the page above the template content.
            table.writeSelectedRows(0, -1, rect.getLeft(), rect.getTop(), cb);
        } catch (Exception e)
        {
            LogUtil.e(TAG, "DrawingTable:" + e.toString());
        }
    }

    /**
     * Writes one paragraph in the given font inside a named field's rectangle using a ColumnText.
     * Exceptions are ignored without logging, so a missing field just leaves nothing drawn.
     */
    private void SetTextFont(PdfStamper pdfStamper, AcroFields acroFields, Font font, String FildName, String TextString)
    {
        try
        {
            int pageNo = acroFields.getFieldPositions(FildName).get(0).page;
            com.itextpdf.text.Rectangle rect = acroFields.getFieldPositions(FildName).get(0).position;
            float x1 = rect.getLeft();
            float x2 = rect.getRight();
            float y1 = rect.getTop();
            float y2 = rect.getBottom();

            PdfContentByte cb = pdfStamper.getOverContent(pageNo);
            ColumnText ct = new ColumnText(cb);
            // The Rectangle constructor takes lower-left then upper-right corners, hence left,
            // bottom, right, top.
            ct.setSimpleColumn(new com.itextpdf.text.Rectangle(x1, y2, x2, y1));
            Paragraph p = new Paragraph(TextString, font);
            ct.addElement(p);
            ct.go();
        } catch (Exception e)
        {
        }
    }

    /**
     * Lists the saved reports as pairs of MAC with colons and serial, rebuilt from names made by
     * GetFilePath. It returns an empty list when no name matches, and null after logging when the
     * folder cannot be listed.
     */
    public static List<String[]> GetFileNames()
    {
        try
        {
            List<String[]> list = new ArrayList<>();
            // listFiles returns null when the folder does not exist. The loop below then throws
            // and the method returns null.
            File[] files = new File(FolderPath).listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String name)
                {
                    return name.endsWith(".pdf");
                }
            });

            for (File f : files)
            {
                String fileName = f.getName();
                if (fileName.startsWith("Pdf_"))
                {
                    fileName = fileName.replace("Pdf_", "");
                    fileName = fileName.replace(".pdf", "");

                    String[] tmpName = fileName.split("_");
                    // Only names with exactly one underscore after the prefix and a 12-character
                    // first part are kept. A serial that itself holds an underscore splits into
                    // three parts, so its file is left out.
                    if (tmpName != null && tmpName.length == 2 && tmpName[0].length() == 12)
                    {
                        // Colons go back in after every two characters. For example, A1B2C3D4E5F6
                        // becomes A1:B2:C3:D4:E5:F6, matching the Mac passed to the constructor.
                        String mac = tmpName[0].substring(0, 2);
                        mac += ":" + tmpName[0].substring(2, 4);
                        mac += ":" + tmpName[0].substring(4, 6);
                        mac += ":" + tmpName[0].substring(6, 8);
                        mac += ":" + tmpName[0].substring(8, 10);
                        mac += ":" + tmpName[0].substring(10, 12);

                        String[] item = new String[]{mac, tmpName[1]};
                        list.add(item);
                    }
                }
            }
            return list;
        } catch (Exception e)
        {
            LogUtil.e("PdfCache", "GetFileNames => " + e.toString());
        }
        return null;
    }
}
