/*
 * Exports stored reports to PDF, Excel and CSV and checks both the files and what happens to them
 * afterwards. store() saves a 100-reading report with alarms through the app's report helper.
 * generate() opens GeneratePDFActivity for it, waits for the charts and taps Generate, and the
 * menu shown after an export then opens a viewer, shares the files or mails them. file() locates
 * the outputs by the builders' naming, and they are parsed with iText for PDFs and jxl for sheets.
 * Some tests call the MTD801 builders or CsvBuilder directly instead of going through the screen.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.Model.MailSetting;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_code.ReportBuilder.other.CsvBuilder;
import com.dralaro.btlogger.app_pages.CsvViewerActivity;
import com.dralaro.btlogger.app_pages.GeneratePDFActivity;
import com.dralaro.btlogger.app_pages.PdfViewerActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStream;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.utils.OpenFileUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import jxl.Cell;
import jxl.Workbook;

/** Export a stored report to PDF and Excel, then open, share and mail the files. */
@RunWith(RobolectricTestRunner.class)
public class ReportFilesTest {
    /**
     * Time of the first reading in milliseconds; reading i is taken at T0 + i minutes.
     */
    private static final long T0 = 1700000000000L;
    /** The builders keep the reports folder of the first test in a static; all tests use that one. */
    private static String reports;
    private Application app;
    /**
     * Set by generate(); tests read its charts and later menus from it.
     */
    private GeneratePDFActivity screen;

    @Before
    public void setUp() {
        app = TestSupport.startApp();
        // Putting the saved folder back after startApp keeps file() pointing where the builders
        // write.
        if (reports == null) reports = AppBase.ReportFolderPath;
        AppBase.ReportFolderPath = reports;
        // The export files go in the ReportFiles subfolder, created here so it exists before any
        // builder writes.
        new File(reports, "ReportFiles").mkdirs();
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        // Both switches are set before every test because
        // mtd801PdfReportsSuccessAndNumbersItsPages turns PDFShowData off.
        AppConfig.PDFShowData = true;
        AppConfig.ExcelShowData = true;
    }

    @Test
    public void exportWritesPdfAndExcelOfLogger() throws Exception {
        // BT04 report: temperatures 4.0 to 13.9 and humidity 50.0 to 69.8 give the Max line. The
        // temperature first exceeds 12.0 at reading 81 (4 + 8.1 = 12.1), so the alarm time is T0 +
        // 81 minutes.
        Report report = store(DeviceType.BT04, "AA:BB:CC:00:11:22", "7");
        generate(report);

        PdfReader pdf = new PdfReader(file(report, "Pdf_", ".pdf").getPath());
        // Two pages: page 1 holds the summary and the chart picture, and page 2 the data table,
        // whose first row is T0 with 4.0 and 50.0.
        assertEquals(2, pdf.getNumberOfPages());
        String summary = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(summary, summary.contains("Device ID L7"));
        assertTrue(summary, summary.contains("Max 13.9°C(Temp)/69.8%RH(Humidity)"));
        assertTrue(summary, summary.contains("H1 above 12.0°C"));
        assertTrue(summary, summary.contains(AppBase.GetShowDateTime(T0 + 81 * 60000L)));
        assertTrue("chart picture", hasPicture(pdf, 1, screen.findViewById(R.id.chart)));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 2).contains(AppBase.GetShowDateTime(T0) + "   4.0   50.0"));

        // In the sheet, date and time sit in separate cells, so replace(' ', '|') splits the
        // displayed date-time into two cells. The alarm's 00h 18m 00s matches readings 81 to 99,
        // which are 18 minutes apart.
        List<String> rows = rows(file(report, "Excel_", ".xls"));
        assertEquals(screen.getString(R.string.l_183), rows.get(0));
        assertTrue(rows.contains("Max|13.9°C(Temp)/69.8%RH(Humidity)"));
        assertTrue(rows.contains("H1:above 12.0°C|00h 00m 00s|Continuous|" + AppBase.GetShowDateTime(T0 + 81 * 60000L) + "|00h 18m 00s|1|Alarm"));
        assertTrue(rows.contains("1|" + AppBase.GetShowDateTime(T0).replace(' ', '|') + "|4.0°C|50.0%"));
    }

    @Test
    public void exportWritesPdfAndExcelOfMtd801() throws Exception {
        // MTD801 also uses the second temperature, 2 + i/20, which runs from 2.0 to 6.95 and is
        // shown as 6.9 External in the Max row. Its two charts are on page 2 and the data on page
        // 3.
        Report report = store(DeviceType.MTD801, "AA:BB:CC:00:11:33", "8");
        generate(report);

        PdfReader pdf = new PdfReader(file(report, "Pdf_", ".pdf").getPath());
        assertEquals(3, pdf.getNumberOfPages());
        String summary = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(summary, summary.contains("Device type MTD801"));
        assertTrue(summary, summary.contains("H1 above 60.0%"));
        assertTrue(summary, summary.contains("H1 above 5.0°C"));
        assertTrue("chart", hasPicture(pdf, 2, screen.findViewById(R.id.chart)));
        assertTrue("chart1", hasPicture(pdf, 2, screen.findViewById(R.id.chart1)));
        assertTrue(PdfTextExtractor.getTextFromPage(pdf, 3).contains(AppBase.GetShowDateTime(T0) + "   4.0    50.0    2.0"));

        List<String> rows = rows(file(report, "Excel_", ".xls"));
        assertTrue(rows.contains("Max|13.9℃[Internal]/6.9℃[External]/69.8%[Internal]"));
        assertTrue(rows.contains("[External]High and low temperature alarm"));
        assertTrue(rows.contains("1|" + AppBase.GetShowDateTime(T0).replace(' ', '|') + "|4.0℃|2.0℃|50.0%"));
    }

    @Test
    public void mtd801ExcelPutsAnUncrossedAlarmUnderItsHeaders() throws Exception {
        // The MTD801 Excel builder is called directly. No reading falls below 2.0: temperatures
        // start at 4.0 and the external ones at exactly 2.0. So the L1 row keeps zero times, a --
        // value, count 0 and Normal.
        Report report = store(DeviceType.MTD801, "AA:BB:CC:00:11:77", "12");
        com.dralaro.btlogger.app_code.ReportBuilder.mtd801.ExcelBuilder excel =
                new com.dralaro.btlogger.app_code.ReportBuilder.mtd801.ExcelBuilder(report.Mac, report.SerialID);
        assertTrue(excel.SaveExcel(report));
        List<String> rows = rows(new File(excel.GetFilePath()));
        assertTrue(rows.toString(), rows.contains("L1 below 2.0°C|00h 00m 00s    Continuous|0000/00/00 00:00:00|--|00h 00m 00s|0|Normal"));
    }

    @Test
    public void mtd801PdfReportsSuccessAndNumbersItsPages() throws Exception {
        // The PDF builder is built with four null arguments and used outside the screen, and it
        // must still report success.
        Report report = store(DeviceType.MTD801, "AA:BB:CC:00:11:88", "13");
        com.dralaro.btlogger.app_code.ReportBuilder.mtd801.PdfBuilder builder =
                new com.dralaro.btlogger.app_code.ReportBuilder.mtd801.PdfBuilder(report.Mac, report.SerialID, null, null, null, null);
        assertTrue(builder.GeneratePDF(report));
        PdfReader pdf = new PdfReader(builder.GetFilePath());
        assertEquals(3, pdf.getNumberOfPages());
        // The footer reads page/total, so the last of three pages shows 3/3. With PDFShowData off
        // one page goes, and page 1 reads 1/2.
        assertTrue(Arrays.asList(PdfTextExtractor.getTextFromPage(pdf, 3).split("\n")).contains("3/3"));

        AppConfig.PDFShowData = false;
        assertTrue(builder.GeneratePDF(report));
        pdf = new PdfReader(builder.GetFilePath());
        assertEquals(2, pdf.getNumberOfPages());
        assertTrue(Arrays.asList(PdfTextExtractor.getTextFromPage(pdf, 1).split("\n")).contains("1/2"));
    }

    @Test
    public void pdfAndCsvOpenInTheAppsViewers() throws Exception {
        Report report = store(DeviceType.BT04, "AA:BB:CC:00:11:44", "9");
        generate(report);
        // Item 0 of the menu opens the PDF. openChosen takes the chooser the screen started and
        // builds the single viewer that resolves for it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        File pdf = file(report, "Pdf_", ".pdf");
        Activity viewer = openChosen(PdfViewerActivity.class);
        assertEquals(pdf.getName(), ((TextView) viewer.findViewById(R.id.txtActivityTitle)).getText().toString());

        // The CSV is written from the report as read back from the store, then opened with
        // OpenFileUtil from the export screen.
        CsvBuilder csv = new CsvBuilder(report.Mac, report.SerialID);
        assertTrue(csv.SaveCSV(AppBase.getReportHelperInstance().GetReport(report.ID)));
        OpenFileUtil.OpenFile(screen, new File(csv.GetFilePath()));
        Activity table = openChosen(CsvViewerActivity.class);
        List<String> cells = new ArrayList<>();
        // The table fills in asynchronously, so the view tree is collected afresh on each poll.
        // Cells carry a trailing space, and the time cell is the part of T0's displayed date-time
        // after the space.
        assertTrue(TestSupport.waitFor(() -> {
            cells.clear();
            texts(table.findViewById(R.id.scrollView), cells);
            return cells.contains("Device information ") && cells.contains(AppBase.GetShowDateTime(T0).split(" ")[1] + " ");
        }, 10000));
    }

    @Test
    public void shareHandsBothFilesToTheChooser() throws Exception {
        Report report = store(DeviceType.BT04, "AA:BB:CC:00:11:55", "10");
        generate(report);
        // Item 2 shares. The chooser wraps one ACTION_SEND_MULTIPLE with two stream URIs, PDF
        // first and Excel second, each queried for its display name and size.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        File[] files = {file(report, "Pdf_", ".pdf"), file(report, "Excel_", ".xls")};
        assertEquals(2, streams.size());
        for (int i = 0; i < 2; i++) {
            try (Cursor c = app.getContentResolver().query(streams.get(i), null, null, null, null)) {
                assertTrue(c.moveToFirst());
                assertEquals(files[i].getName(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(files[i].length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void appMailSendsBothFilesOnlyWhenMailIsOn() throws Exception {
        // GreenMail listens on a free port of the loopback address. The mail settings point the
        // app at that port with the matching user.
        GreenMail smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        smtp.start();
        try {
            smtp.setUser("logger@example.test", "logger@example.test", "secret");
            Report report = store(DeviceType.BT04, "AA:BB:CC:00:11:66", "11");
            MailSetting mail = new MailSetting();
            mail.setHOST("127.0.0.1");
            mail.setPORT(smtp.getSmtp().getPort());
            mail.setEmail("logger@example.test");
            mail.setPassword("secret");
            mail.setToEmail("office@example.test");
            AppConfig.Mail = mail;

            // With mail off, the mail item ends on l_336; the later count of exactly two messages
            // shows nothing was sent here.
            mail.setOpen(false);
            AppConfig.SubmitChange();
            generate(report);
            assertEquals(screen.getString(R.string.l_336), mailResult());

            mail.setOpen(true);
            AppConfig.SubmitChange();
            // Two seconds of app time pass before Generate is tapped again on the same screen to
            // bring the menu back. This time the mail item ends on l_335.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            screen.findViewById(R.id.btnSubmit).performClick();
            waitForChoice();
            assertEquals(screen.getString(R.string.l_335), mailResult());
            // One message per file, each to the configured recipient, with the file attached as
            // body part 1 under its own name and with identical bytes.
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(2, received.length);
            File[] files = {file(report, "Pdf_", ".pdf"), file(report, "Excel_", ".xls")};
            for (int i = 0; i < 2; i++) {
                assertEquals("office@example.test", received[i].getAllRecipients()[0].toString());
                Multipart parts = (Multipart) received[i].getContent();
                assertEquals(files[i].getName(), parts.getBodyPart(1).getFileName());
                assertArrayEquals(Files.readAllBytes(files[i].toPath()), parts.getBodyPart(1).getInputStream().readAllBytes());
            }
        } finally {
            smtp.stop();
        }
    }

    /** Stores a report of 100 readings a minute apart, with alarms, through the app's report store. */
    private Report store(DeviceType type, String mac, String serial) {
        Report report = new Report();
        report.DeviceID = "L" + serial;
        report.SerialID = serial;
        report.DeviceTypeID = type;
        report.DeviceName = "Fridge";
        report.Version = "1.2";
        report.Mac = mac;
        report.LoggingInterval = 60;
        report.StartMode = 1;
        report.RecordStatus = DeviceRecordType.Stop;
        report.Description = "Cold room";
        // Reading i has temperature 4 + i/10, second temperature 2 + i/20 and humidity 50 + i/5,
        // at T0 + i minutes, and reading 40 is a Mark. Reading 99 gives the 13.9 and 69.8 maxima.
        for (int i = 0; i < 100; i++) {
            report.DataList.add(new LoggingData(i, 4 + i / 10.0, 2 + i / 20.0, 50 + i / 5.0,
                    i == 40 ? LoggingData.DataType.Mark : LoggingData.DataType.Normal, T0 + i * 60000L));
        }
        // One alarm setting each for temperature, second temperature and humidity. The tests
        // expect them as H1 above 12.0°C, H1 above 5.0°C and H1 above 60.0%.
        report.TempAlarmList.add(new AlarmSetting(true, 2, true, 12, 0, 0, 0, 0));
        report.TempAlarmList1.add(new AlarmSetting(true, 0, true, 5, 0, 0, 0, 0));
        report.RhAlarmList.add(new AlarmSetting(true, 20, true, 60, 0, 0, 0, 0));
        report.Generate();
        // Create must succeed. The stored ID is then read back by MAC and serial and copied onto
        // the returned object, which generate() sends as ReportId.
        assertTrue(AppBase.getReportHelperInstance().Create(report));
        report.ID = AppBase.getReportHelperInstance().GetReport(mac, serial).ID;
        return report;
    }

    /** Opens the export screen as the report screen does, waits for the charts and taps Generate. */
    private void generate(Report report) throws Exception {
        // ReportId travels as a string, and Filter as the report's begin and end joined by a
        // comma.
        Intent intent = new Intent(app, GeneratePDFActivity.class)
                .putExtra("ReportId", "" + report.ID).putExtra("Filter", report.BeginTime + "," + report.EndTime);
        screen = Robolectric.buildActivity(GeneratePDFActivity.class, intent).setup().get();
        String drawing = screen.getString(R.string.l_021);
        // The charts are ready once the latest dialog is the l_021 progress dialog and it has
        // closed.
        assertTrue(TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof ProgressDialog && !d.isShowing() && drawing.equals(shadowOf((ProgressDialog) d).getMessage().toString());
        }, 10000));
        screen.findViewById(R.id.btnSubmit).performClick();
        waitForChoice();
    }

    /** Waits for the "open with" menu that follows a finished export. */
    private void waitForChoice() throws Exception {
        assertTrue(TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is excluded to wait for the menu
            // only.
            return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
        }, 20000));
    }

    /** Picks the app mail in the menu and returns the message of the dialog that follows. */
    private String mailResult() throws Exception {
        Dialog menu = ShadowDialog.getLatestDialog();
        // Item 3 is the app's mail. The result is the next alert dialog other than the menu and
        // any progress dialog, within 20 s.
        shadowOf((AlertDialog) menu).clickOnItem(3);
        assertTrue(TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != menu && d instanceof AlertDialog && !(d instanceof ProgressDialog);
        }, 20000));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** The user picks the app's viewer in the system chooser that the screen started. */
    private Activity openChosen(Class<? extends Activity> viewer) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Exactly one activity in the app must handle the wrapped Intent, and it must be the
        // expected viewer. The Intent is then made explicit to build that viewer.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(view, 0);
        assertEquals(1, found.size());
        assertEquals(viewer.getName(), found.get(0).activityInfo.name);
        return Robolectric.buildActivity(viewer, new Intent(view).setClass(app, viewer)).setup().get();
    }

    private static File file(Report report, String prefix, String ext) {
        // MAC AA:BB:CC:00:11:22 with serial 7 gives Pdf_AABBCC001122_7.pdf. ReportFolderPath is
        // joined by plain concatenation, so it must end with a separator.
        return new File(AppBase.ReportFolderPath + "ReportFiles", prefix + report.Mac.replace(":", "") + "_" + report.SerialID + ext);
    }

    /** Whether the page holds a picture of the chart's size. */
    private static boolean hasPicture(PdfReader pdf, int page, View chart) {
        // Searches the page's XObject images for one whose pixel width and height equal the chart
        // view's. A chart not yet laid out has width 0 and never matches.
        PdfDictionary xobjects = pdf.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        for (PdfName key : xobjects.getKeys()) {
            PdfStream image = xobjects.getAsStream(key);
            if (PdfName.IMAGE.equals(image.getAsName(PdfName.SUBTYPE)) && chart.getWidth() > 0
                    && image.getAsNumber(PdfName.WIDTH).intValue() == chart.getWidth()
                    && image.getAsNumber(PdfName.HEIGHT).intValue() == chart.getHeight()) return true;
        }
        return false;
    }

    /** Each sheet row as its trimmed cells joined by "|". */
    private static List<String> rows(File xls) throws Exception {
        jxl.Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < sheet.getRows(); r++) {
            StringBuilder row = new StringBuilder();
            // Cells are trimmed and joined with |, with no separator while the row is still empty,
            // and trailing separators are dropped. Cells A, B, empty give A|B, and leading empty
            // cells vanish.
            for (Cell c : sheet.getRow(r)) row.append(row.length() > 0 ? "|" : "").append(c.getContents().trim());
            rows.add(row.toString().replaceAll("\\|+$", ""));
        }
        return rows;
    }

    private static void texts(View view, List<String> out) {
        // Depth-first: a view's own text comes before its children's, in child order.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
