/*
 * Tests the NFC logger screen against an NfcTagStandIn tag. setUp gives the tag a current reading
 * and a log, and each test opens DeviceNfcActivity the way DeviceActivity hands an NFC logger
 * over, then calls discover() to hold the tag near. Reads, key prompts, stored reports and mode
 * changes are checked through the screen's views, its IsRunning and RecordStatus fields, toasts,
 * the latest dialog and the report helper. Work on the tag runs off the main thread, so results
 * are awaited with TestSupport.waitFor. The access key is either typed into a prompt or cached
 * beforehand by rememberKey, which unlockedScreen relies on to finish a read without any prompt.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_pages.ConfigAccessKeyActivity;
import com.dralaro.btlogger.app_pages.DeviceActivity;
import com.dralaro.btlogger.app_pages.DeviceNfcActivity;
import com.dralaro.btlogger.app_pages.InfoActivity;
import com.dralaro.btlogger.app_pages.Nfc01ConfigActivity;
import com.dralaro.btlogger.stubs.NfcTagStandIn;
import com.obvania.devices.DeviceRecordType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The NFC logger screen (DeviceNfcActivity) on the NFC layer, with the tag stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    private Application app;
    private NfcTagStandIn tag;

    @Before
    public void setUp() {
        NfcTagStandIn.enableNfc();
        app = TestSupport.startApp();
        tag = new NfcTagStandIn();
        // The current reading supplies the temperature 4.5 and the voltage 3.1 that the read test
        // expects on screen.
        tag.setCurrent(-52, 4.5, 3.1);
        // A recording log starting at 1700000000 s with a 60 s interval and three samples. The
        // download test expects three readings and BeginTime 1700000000000, the same instant in
        // milliseconds.
        tag.setLog(NfcTagStandIn.MODE_RECORDING, 1700000000L, 60, 4.0, 5.5, 9.5);
        // the screen scans only while it is the top activity
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, DeviceNfcActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    /** The tag's ID, temperature and voltage show when it is held near; Read data shows its status. */
    @Test
    public void readShowsIdTemperatureVoltageAndStatus() throws Exception {
        // A stopped log with no samples: Read data then ends on the l_080 toast and shows l_074,
        // the status the start/stop test also shows after Stop.
        tag.setLog(NfcTagStandIn.MODE_STOP, 1700000000L, 60);
        rememberKey();
        DeviceNfcActivity screen = open();
        // discover() reports whether the screen picked the tag up. ID, temperature and voltage
        // appear from that alone, before Read data, and reader mode is off again afterwards.
        assertTrue(tag.discover());
        assertEquals("041A2B3C4D5E6F", text(screen, R.id.txtDeviceID));
        assertTrue(text(screen, R.id.txtTemperature).startsWith("4.5"));
        assertEquals("3.1V", text(screen, R.id.txtVoltage));
        assertFalse(NfcTagStandIn.isReaderModeOn());

        // btnStart is the Read data button. With the key cached by rememberKey, no prompt appears.
        screen.findViewById(R.id.btnStart).performClick();
        assertTrue(TestSupport.waitFor(() -> app.getString(R.string.l_080).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals(app.getString(R.string.l_074), text(screen, R.id.txtLoggerStatus));
    }

    /** Read data asks the key, saves a report and offers it; later reads append to it or start the next one. */
    @Test
    public void downloadSavesReportOffersItAndAppendsOnSameStart() throws Exception {
        // No key is cached here. Read data shows the progress text and then a key prompt, and
        // typing 123456 into its view and confirming lets the read go on.
        DeviceNfcActivity screen = open();
        tag.discover();
        screen.findViewById(R.id.btnStart).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.txtProgress).getVisibility());
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(prompt).getView()).setText("123456");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForOffer waits for a new showing dialog other than the prompt. The short idle then
        // lets the screen finish its main-thread work before the stored report is read back.
        AlertDialog offer = waitForOffer(prompt);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // The three samples from setUp give TotalCount 3, and BeginTime is the log start of
        // 1700000000 s in milliseconds.
        Report report = AppBase.getReportHelperInstance().GetLastReport(tag.getMac());
        assertEquals(3, report.TotalCount);
        assertEquals(1700000000000L, report.BeginTime);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnStart).getVisibility());
        // Accepting the offer starts InfoActivity for the report. Building it shows the count 3
        // once its load finishes.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity infoScreen = Robolectric.buildActivity(InfoActivity.class, info).setup().get();
        assertTrue(TestSupport.waitFor(() -> "3".equals(text(infoScreen, R.id.labTotalCount)), 10000));

        // next visit: the cached key unlocks, the same start appends the new sample
        tag.setLog(NfcTagStandIn.MODE_RECORDING, 1700000000L, 60, 4.0, 5.5, 9.5, 6.0);
        // The old offer is still the latest dialog, so it is passed to waitForOffer to avoid
        // mistaking it for the new one. The report keeps its ID and its count goes from 3 to 4.
        screen = open();
        tag.discover();
        screen.findViewById(R.id.btnStart).performClick();
        offer = waitForOffer(offer);
        Report appended = AppBase.getReportHelperInstance().GetLastReport(tag.getMac());
        assertEquals(report.ID, appended.ID);
        assertEquals(4, appended.TotalCount);

        // a new log is the next report; a read keeps retrying while the tag is away
        tag.setLog(NfcTagStandIn.MODE_RECORDING, 1700100000L, 60, 7.0, 7.5);
        // The tag leaves the field right after being picked up, so the read started below cannot
        // finish yet.
        screen = open();
        tag.discover();
        tag.setInField(false);
        screen.findViewById(R.id.btnStart).performClick();
        // A real sleep is used because the read runs on a worker thread. IsRunning still being
        // true afterwards shows the read waited instead of failing.
        Thread.sleep(1000);
        assertTrue(screen.IsRunning);
        tag.setInField(true);
        waitForOffer(offer);
        // The second report gets SerialID 000002 and holds only the two new samples.
        Report next = AppBase.getReportHelperInstance().GetLastReport(tag.getMac());
        assertEquals("000002", next.SerialID);
        assertEquals(2, next.TotalCount);
    }

    /** After a read, Stop and Start change the logger's mode and the shown status. */
    @Test
    public void startStopChangesLoggerAndStatus() throws Exception {
        // setUp's log is recording, so after the read the status shows l_073.
        DeviceNfcActivity screen = unlockedScreen();
        assertEquals(app.getString(R.string.l_073), text(screen, R.id.txtLoggerStatus));
        // btnStop toggles. From recording it stops the tag and relabels itself l_036, and a second
        // tap records again and shows l_037.
        screen.findViewById(R.id.btnStop).performClick();
        // the screen reads the logger's status back before the next tap
        assertTrue(TestSupport.waitFor(() -> screen.RecordStatus == DeviceRecordType.Stop, 10000));
        assertEquals(NfcTagStandIn.MODE_STOP, tag.getMode());
        assertEquals(app.getString(R.string.l_074), text(screen, R.id.txtLoggerStatus));
        assertEquals(app.getString(R.string.l_036), text(screen, R.id.txtStop));
        screen.findViewById(R.id.btnStop).performClick();
        assertTrue(TestSupport.waitFor(() -> screen.RecordStatus == DeviceRecordType.Recording, 10000));
        assertEquals(NfcTagStandIn.MODE_RECORDING, tag.getMode());
        assertEquals(app.getString(R.string.l_073), text(screen, R.id.txtLoggerStatus));
        assertEquals(app.getString(R.string.l_037), text(screen, R.id.txtStop));
    }

    /** The access key chosen on ConfigAccessKeyActivity comes back to the screen and its session. */
    @Test
    public void accessKeyResultIsApplied() throws Exception {
        // layoutAccessKey asks ConfigAccessKeyActivity for a result, and the key screen opens
        // filled with the cached 123456.
        DeviceNfcActivity screen = unlockedScreen();
        screen.findViewById(R.id.layoutAccessKey).performClick();
        Intent ask = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ConfigAccessKeyActivity.class.getName(), ask.getComponent().getClassName());
        ConfigAccessKeyActivity keyScreen = Robolectric.buildActivity(ConfigAccessKeyActivity.class, ask).setup().get();
        assertEquals("123456", ((EditText) keyScreen.findViewById(R.id.etxtPassword)).getText().toString());
        ((EditText) keyScreen.findViewById(R.id.etxtPassword)).setText("654321");
        // Confirming finishes the key screen. Robolectric does not deliver its result by itself,
        // so receiveResult hands the code and Intent back to the NFC screen.
        keyScreen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(keyScreen.isFinishing());
        shadowOf(screen).receiveResult(ask, shadowOf(keyScreen).getResultCode(), shadowOf(keyScreen).getResultIntent());
        // The new key becomes the screen's Password and the icon switches to the locked picture.
        // The l_082 toast appears, and the tag's own password is 654321 afterwards.
        assertEquals("654321", screen.Password);
        assertEquals(R.mipmap.locked, shadowOf(((ImageView) screen.findViewById(R.id.imageAccessKey)).getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.waitFor(() -> ShadowToast.showedToast(screen.getString(R.string.l_082)), 5000));
        assertEquals("654321", tag.getPassword());
    }

    /** With NFC off the screen asks for the NFC settings and nothing is read; once NFC is on, Read data finds the tag. */
    @Test
    public void nfcOffReadsNothingUntilTurnedOn() throws Exception {
        // The shadow of the tag's adapter lets the test switch NFC off after setUp turned it on.
        // Opening the screen then starts the NFC settings action.
        ShadowNfcAdapter nfc = Shadow.extract(NfcTagStandIn.adapter());
        nfc.setEnabled(false);
        DeviceNfcActivity screen = open();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // With NFC off, neither holding the tag near nor Read data reaches it. By this point the
        // TzoneNfc log has exactly two Nfc not enable! lines, the tag got no requests and the ID
        // stays --.
        assertFalse(tag.discover());
        screen.findViewById(R.id.btnStart).performClick();
        assertFalse(tag.discover());
        long said = ShadowLog.getLogsForTag("TzoneNfc").stream().filter(l -> "Nfc not enable!".equals(l.msg)).count();
        assertEquals(2, said);
        assertTrue(tag.getRequests().isEmpty());
        assertEquals("--", text(screen, R.id.txtDeviceID));

        // Two seconds of app time pass after NFC is turned back on. The next tap then finds the
        // tag and shows its ID.
        nfc.setEnabled(true);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        screen.findViewById(R.id.btnStart).performClick();
        assertTrue(tag.discover());
        assertEquals("041A2B3C4D5E6F", text(screen, R.id.txtDeviceID));
    }

    /** The NFC01 config screen opens from a stopped logger and stays as it is. */
    @Test
    public void configOpensForStoppedLogger() throws Exception {
        // A stopped log with one sample. btnConfig then starts Nfc01ConfigActivity, and building
        // that screen must succeed.
        tag.setLog(NfcTagStandIn.MODE_STOP, 1700000000L, 60, 4.0);
        DeviceNfcActivity screen = unlockedScreen();
        screen.findViewById(R.id.btnConfig).performClick();
        Intent config = shadowOf(app).getNextStartedActivity();
        assertEquals(Nfc01ConfigActivity.class.getName(), config.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(Nfc01ConfigActivity.class, config).setup().get());
    }

    /** Opens the screen as DeviceActivity hands an NFC logger over. */
    private DeviceNfcActivity open() {
        // DeviceActivity is only created, which is enough for it to start DeviceNfcActivity for
        // this MAC. The forwarded Intent is then built into the screen with setup().
        Intent intent = new Intent(app, DeviceActivity.class).putExtra("Mac", tag.getMac());
        Robolectric.buildActivity(DeviceActivity.class, intent).create();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceNfcActivity.class.getName(), next.getComponent().getClassName());
        shadowOf(app).clearNextStartedActivities(); // the Bluetooth and location settings DeviceActivity asks for
        return Robolectric.buildActivity(DeviceNfcActivity.class, next).setup().get();
    }

    /** A screen whose read has finished, with the key already cached. */
    private DeviceNfcActivity unlockedScreen() throws Exception {
        // With the key cached, Read data runs without a prompt. The screen is returned once
        // IsRunning drops, so its status and buttons reflect the finished read.
        rememberKey();
        DeviceNfcActivity screen = open();
        tag.discover();
        screen.findViewById(R.id.btnStart).performClick();
        assertTrue(TestSupport.waitFor(() -> !screen.IsRunning, 10000));
        return screen;
    }

    /** The key an earlier visit cached for this logger. */
    private void rememberKey() {
        // The cache is keyed by the tag's MAC, and SubmitChange stores the key that the screen
        // opened later finds.
        DeviceInfoCache cache = new DeviceInfoCache(tag.getMac());
        cache.setPassword("123456");
        cache.SubmitChange();
    }

    private static AlertDialog waitForOffer(android.app.Dialog before) throws Exception {
        // Comparing with the previous dialog by identity skips an older dialog that is still
        // showing, and the new one must also be showing, within 10 s.
        assertTrue(TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
