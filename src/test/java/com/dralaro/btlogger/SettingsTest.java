/*
 * Drives the settings, mail settings and About screens through Robolectric and checks what they
 * write to AppConfig.dat, how a restart reads it back, and how saved choices change a shown
 * report. AppConfig keeps its values in static fields shared by every test, so tearDown resets
 * them with defaults before AppBase.destroy. The About and release-list tests both go through
 * fetchReleaseList, which fills AppPublish's static fields before anything reads them. The mail
 * test runs a local GreenMail SMTP server. The boot test follows a broadcast to the service, then
 * its alarm, then the service again.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_code.ReportHelper;
import com.dralaro.btlogger.app_code.Utils.FileUtil;
import com.dralaro.btlogger.app_pages.AboutActivity;
import com.dralaro.btlogger.app_pages.InfoActivity;
import com.dralaro.btlogger.app_pages.MailSettingActivity;
import com.dralaro.btlogger.app_pages.SysSettingActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

/** Settings, mail settings, About with the release check, the release list and the boot alarm service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Base timestamp in milliseconds: the report's data points and CreateTime are offsets from it,
     * and the expected begin time is formatted from it directly.
     */
    private static final long T0 = 1_700_000_037_000L;

    @Before
    public void setUp() {
        TestSupport.startApp();
    }

    @After
    public void tearDown() {
        // Runs before destroy so the next test does not start with this test's saved choices still
        // in AppConfig.
        defaults();
        AppBase.destroy();
    }

    /** What AppConfig holds before a settings file is read (a fresh process). */
    private static void defaults() {
        AppConfig.EnableTemperatureUnit = false;
        AppConfig.TemperatureUnitTypeID = TemperatureUnitType.C;
        AppConfig.SystemTimeZone = true;
        AppConfig.TimeZone = 0;
        AppConfig.DateTimeFormat = 0;
        AppConfig.PDFShowData = true;
        AppConfig.ExcelShowData = true;
        AppConfig.IsRememberDevicePassword = true;
        AppConfig.IsOpenDFU = false;
        AppConfig.ConnectOverTime = 20;
        AppConfig.Mail = null;
    }

    // ---- settings ----

    @Test
    public void settingsSaveShowAgainAfterRestartAndChangeTheReport() throws Exception {
        SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        settings.findViewById(R.id.rbtnTemperatureUnit1).performClick();               // °F
        settings.findViewById(R.id.switchIsSystemTimezone).performClick();             // off: chosen zone
        // Tapping the field opens a list dialog; pick then clicks the item whose label matches.
        settings.findViewById(R.id.txtTimeZone).performClick();
        pick("UTC +8:00");
        settings.findViewById(R.id.txtDateTimeFormat).performClick();
        pick("DD/MM/YY HH:MM:SS");
        settings.findViewById(R.id.switchPDFData).performClick();
        settings.findViewById(R.id.switchExcelData).performClick();
        settings.findViewById(R.id.switchIsRememberDevicePassword).performClick();
        settings.findViewById(R.id.switchIsOpenDfu).performClick();
        settings.findViewById(R.id.txtConnectOverTime).performClick();
        // The timeout list labels are a number followed by the l_093 suffix, so the expected label
        // is built from that resource rather than written out.
        String sec = settings.getString(R.string.l_093);
        pick("45" + sec);
        settings.findViewById(R.id.btnSave).performClick();
        // The l_027 toast is the save confirmation.
        assertEquals(settings.getString(R.string.l_027), ShadowToast.getTextOfLatestToast());

        List<String> lines = FileUtil.ReadFile(AppBase.RootFolderPath + "AppConfig.dat");
        // Fifteen fields, one per line: index 4 holds 480 for the picked UTC +8:00 zone, index 8
        // is empty because no mail settings exist, and index 12 holds the 45-second timeout.
        assertEquals("[0, 1, 1, 0, 480, 0, 0, 0, , 0, 1, 1, 45, 1, 5]", lines.toString());

        // a restart reads the file back, and the screen shows the saved choices
        defaults();
        // defaults comes first so every value the new screen shows must come from the file, not
        // from fields left over from the first screen.
        AppConfig.InitConfig();
        SysSettingActivity again = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        assertTrue(checked(again, R.id.rbtnTemperatureUnit1));
        assertFalse(checked(again, R.id.switchIsSystemTimezone));
        assertEquals("UTC +8:00", text(again, R.id.txtTimeZone));
        assertEquals("DD/MM/YY HH:MM:SS", text(again, R.id.txtDateTimeFormat));
        assertFalse(checked(again, R.id.switchPDFData));
        assertFalse(checked(again, R.id.switchExcelData));
        assertFalse(checked(again, R.id.switchIsRememberDevicePassword));
        assertTrue(checked(again, R.id.switchIsOpenDfu));
        assertEquals("45" + sec, text(again, R.id.txtConnectOverTime));

        // a report recorded in °C shows in °F, with its times in the chosen zone and format
        Report report = new Report();
        report.DeviceID = "A10001";
        report.SerialID = "000001";
        report.DeviceTypeID = DeviceType.BT04;
        report.DeviceName = "Logger A10001";
        report.Mac = "C0:00:00:00:00:01";
        report.TemperatureUnitTypeID = TemperatureUnitType.C;
        report.LoggingInterval = 60;
        report.StartMode = 1;
        report.RecordStatus = DeviceRecordType.Stop;
        report.CreateTime = T0 + 3_600_000L;
        // The readings 10 and 20 are in °C, and 10 × 9/5 + 32 = 50 and 20 × 9/5 + 32 = 68 give the
        // expected 50.0℉ and 68.0℉.
        report.DataList.add(new LoggingData(1, 10, -18, 40, LoggingData.DataType.Normal, T0));
        report.DataList.add(new LoggingData(2, 20, -18, 40, LoggingData.DataType.Normal, T0 + 60_000L));
        report.Generate();
        // Deleting the database file leaves this report as the only stored row, so the first entry
        // returned by GetReports is this report.
        new java.io.File(ReportHelper.FolderPath + ReportHelper.DatabaseName + ".db").delete();
        assertTrue(AppBase.getReportHelperInstance().Create(report));
        int id = AppBase.getReportHelperInstance().GetReports(0, 0).get(0).ID;
        // InfoActivity takes the report id as a string extra.
        Intent open = new Intent(AppBase.context, InfoActivity.class).putExtra("ReportId", "" + id);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, open).setup().get();
        // The labels fill in after the screen loads, so the test polls for up to 5000 ms until the
        // device name appears.
        assertTrue(TestSupport.waitFor(() -> text(info, R.id.labDeviceName).startsWith("Logger"), 5000));
        assertEquals("50.0℉", text(info, R.id.labTemperatureMin));
        assertEquals("68.0℉", text(info, R.id.labTemperatureMAX));
        // The pattern matches the chosen DD/MM/YY HH:MM:SS format with a four-digit year, and the
        // expected text is T0 formatted in GMT+08:00.
        SimpleDateFormat utc8 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        utc8.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));
        assertEquals(utc8.format(new Date(T0)), text(info, R.id.labBeginTime));
    }

    @Test
    public void saveWithTheSystemZoneKeepsTheStoredManualZone() {
        AppConfig.SystemTimeZone = true;
        AppConfig.TimeZone = 480;
        SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        settings.findViewById(R.id.btnSave).performClick();
        // With the system zone switched on, saving leaves the stored manual zone at 480 instead of
        // clearing it.
        assertEquals(480, AppConfig.TimeZone);
    }

    // ---- mail settings ----

    /**
     * The screen fixes the SMTP port at 25 (Test and Save write 25), so the local SMTP server
     * listens on the loopback address at port 25.
     */
    @Test
    public void mailSettingsRefuseCommasSaveAndTestSendsTheMail() throws Exception {
        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try {
            // Creates the account the screen logs in with, so the first test send is accepted.
            smtp.setUser("logger@example.test", "logger@example.test", "secret");
            MailSettingActivity mail = Robolectric.buildActivity(MailSettingActivity.class).setup().get();
            assertEquals("25", text(mail, R.id.etxtPort));
            // The port field shows 25 and is disabled, so the user cannot change it.
            assertFalse(mail.findViewById(R.id.etxtPort).isEnabled());
            mail.findViewById(R.id.switchIsOpen).performClick();
            type(mail, R.id.etxtSMTP, "127.0.0.1");
            type(mail, R.id.etxtEmail, "logger@example.test");
            type(mail, R.id.etxtPassword, "sec,ret");
            type(mail, R.id.etxtToMail, "lab@example.test");
            // The saved mail line joins its fields with commas, so a password containing a comma
            // is refused with the l_256 message and AppConfig.Mail stays null.
            mail.findViewById(R.id.btnSubmit).performClick();
            assertEquals(mail.getString(R.string.l_256), message());
            assertEquals(null, AppConfig.Mail);

            type(mail, R.id.etxtPassword, "secret");
            mail.findViewById(R.id.btnSubmit).performClick();
            assertEquals(mail.getString(R.string.l_027), ShadowToast.getTextOfLatestToast());
            List<String> lines = FileUtil.ReadFile(AppBase.RootFolderPath + "AppConfig.dat");
            // Index 8 of the settings file is the mail line: the enabled flag, host, port 25, a 0
            // field, sender, password and recipient, joined by commas.
            assertEquals("1,127.0.0.1,25,0,logger@example.test,secret,lab@example.test", lines.get(8));

            mail.findViewById(R.id.btnTest).performClick();
            String sent = mail.getString(R.string.l_260);
            // The send runs off the main thread, so the test polls up to 20 seconds for the l_260
            // dialog message before it inspects what the server received.
            assertTrue(TestSupport.waitFor(() -> sent.equals(message()), 20000));
            MimeMessage[] received = smtp.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals(mail.getString(R.string.l_258), received[0].getSubject());
            assertEquals("logger@example.test", received[0].getFrom()[0].toString());
            assertEquals("lab@example.test", received[0].getAllRecipients()[0].toString());
            assertTrue(received[0].getContent().toString().contains(mail.getString(R.string.l_259)));

            // a server that refuses the login gives the failure message
            smtp.setUser("logger@example.test", "logger@example.test", "other");
            // After the account's password changes, the same stored settings fail to log in, and
            // the screen reports this with l_336.
            mail.findViewById(R.id.btnTest).performClick();
            String failed = mail.getString(R.string.l_336);
            assertTrue(TestSupport.waitFor(() -> failed.equals(message()), 20000));
        } finally {
            smtp.stop();
        }
    }

    // ---- About and the release check ----

    @Test
    public void aboutOffersTheNewerPublishedVersionOnly() throws Exception {
        // Fills AppPublish with the published 1.1.0 before About opens, so the screen can compare
        // it with the installed v1.0.0.
        fetchReleaseList();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("v1.0.0", text(about, R.id.txtVersion));
        View update = about.findViewById(R.id.txtNewVersion);
        assertEquals(View.VISIBLE, update.getVisibility());
        assertEquals(about.getString(R.string.l_277) + " v1.1.0", ((TextView) update).getText().toString());
        // Clicking the offer starts an ACTION_VIEW intent on the download URL, and shadowOf(about)
        // captures it.
        update.performClick();
        Intent download = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/app.apk", download.getDataString());

        AppPublish.PublishVersion = "1.0.0";   // the server publishes the installed version
        AboutActivity same = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // With equal versions the offer stays hidden.
        assertEquals(View.GONE, same.findViewById(R.id.txtNewVersion).getVisibility());
    }

    // ---- the release and firmware list ----

    @Test
    public void releaseListGivesVersionDatesTextsAndEachModelsFirmware() throws Exception {
        // PARSESUCCWSS is the handler message that getXml sends when the list parses.
        assertEquals(AppPublish.PARSESUCCWSS, fetchReleaseList());
        assertEquals("1.1.0", AppPublish.PublishVersion);
        assertEquals("2026-12-01", AppPublish.PublishDate);
        assertEquals("Faster downloads and a new report layout.", AppPublish.PublishDescription[0]);
        assertEquals("下载更快，报告版式更新。", AppPublish.PublishDescription[1]);
        // Download URLs are the base from the btlogger.publish property, then DFU/, the model, V
        // and the version; BT04B's file ends in .zip and BT03's in .bin.
        String base = System.getProperty("btlogger.publish");
        assertEquals("3.0", AppPublish.getFirmwareVersion(DeviceType.BT04B));
        assertEquals(base + "DFU/BT04BV3.0.zip", AppPublish.getDfuDownloadUrl(DeviceType.BT04B));
        assertEquals("1.5", AppPublish.getFirmwareVersion(DeviceType.BT03));
        assertEquals(base + "DFU/BT03V1.5.bin", AppPublish.getDfuDownloadUrl(DeviceType.BT03));
        // A model missing from the list gives null for both its version and its URL.
        assertEquals(null, AppPublish.getFirmwareVersion(DeviceType.MTD801));
        assertEquals(null, AppPublish.getDfuDownloadUrl(DeviceType.MTD801));
    }

    // ---- boot and the alarm service ----

    @Test
    public void bootStartsTheServiceWhichRearmsItsAlarm() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition is always false, so this only lets 50 ms pass while the receiver handles
        // the broadcast.
        TestSupport.waitFor(() -> false, 50);
        Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        assertEquals(LongRunningService.class.getName(), start.getComponent().getClassName());

        // Creates the service from the intent the receiver started and delivers one start command,
        // which schedules the alarm.
        Robolectric.buildService(LongRunningService.class, start).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm is a wakeup on the elapsed-time clock, one minute after the current elapsed
        // time.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.getTriggerAtMs());

        // the alarm's broadcast reaches the receiver, which starts the service again
        alarm.operation.send();
        // Another 50 ms pause so the receiver can handle the alarm's broadcast before the check.
        TestSupport.waitFor(() -> false, 50);
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull(again);
        assertEquals(LongRunningService.class.getName(), again.getComponent().getClassName());
    }

    // ---- helpers ----

    /** Runs AppPublish.getXml against the release server stand-in; returns the handler's message. */
    static int fetchReleaseList() throws Exception {
        TestSupport.startPublishServer();
        // -1 means no message yet; a one-element array lets the handler lambda write the result.
        final int[] what = {-1};
        // The handler runs on the main looper and records only msg.what.
        AppPublish.getXml(new Handler(Looper.getMainLooper(), msg -> {
            what[0] = msg.what;
            return true;
        }));
        // Waits up to 10 seconds for getXml to reply, and fails if it never does.
        assertTrue(TestSupport.waitFor(() -> what[0] != -1, 10000));
        return what[0];
    }

    /** Picks the item with this label in the latest list dialog. */
    private static void pick(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // contentEquals compares the label with a CharSequence item character by character.
            if (label.contentEquals(items[i])) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Fails the test when the dialog does not offer the label, instead of going on with a
        // wrong choice.
        throw new AssertionError(label + " not offered");
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists, when it is not showing or when it has no message, so
        // a waitFor loop keeps polling until the expected message is on screen.
        return dialog == null || !dialog.isShowing() || shadowOf(dialog).getMessage() == null
                ? null : shadowOf(dialog).getMessage().toString();
    }

    private static boolean checked(android.app.Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void type(android.app.Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
