package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_pages.*;
import com.dralaro.btlogger.stubs.LoggerStandIn;
import com.obvania.bluetooth.BleManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The Bluetooth logger screen (DeviceActivity) against the logger stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    static final String MAC = "C0:11:22:33:44:55";
    static final String CHR = "-999C-4D6A-9FC4-C7272BE10900";
    /**
     * Characteristic UUIDs share the suffix CHR and differ only in their first eight hex digits.
     */
    static final String DATA = "27763B21" + CHR, STATE = "27763B22" + CHR, SYNC = "27763B31" + CHR;

    Application app;
    LoggerStandIn logger;

    @Before
    public void setUp() {
        app = TestSupport.startApp();
        // Devices decoded in an earlier test would otherwise still match IDs typed here.
        AppBase.AppBroadcastDeviceList.clear();
        AppConfig.IsOpenDFU = false;
    }

    @After
    public void tearDown() {
        BleManager.getInstance().destroy();
        // Lets main-looper work posted while the manager shuts down run before the next test.
        idle(100);
        AppConfig.IsOpenDFU = false;
        AppBase.AppBroadcastDeviceList.clear();
    }

    /** Typed ID on the home screen and a row of the scan screen both show the logger's broadcast. */
    @Test
    public void openByTypedIdAndByScanRow() {
        bt04b(MAC);
        Activity device = open(search("12345678"));
        assertEquals("12345678", text(device, R.id.txtDeviceID));
        assertEquals(MAC, text(device, R.id.txtDeviceMac));
        assertEquals("25.0\u2103", text(device, R.id.txtTemperature));
        // Spaces are removed so the check does not depend on how the humidity text is spaced.
        assertEquals("50.0%", text(device, R.id.txtHumidity).replace(" ", ""));
        assertEquals("80%", text(device, R.id.txtVoltage));

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ScanDeviceActivity.class);
        // The ActivityManager shadow reports ScanDeviceActivity as the running top task before the
        // scan screen is built.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityController<ScanDeviceActivity> scan = Robolectric.buildActivity(ScanDeviceActivity.class).setup();
        idle(1500);
        // Taps the first row, which is the only advertised logger, and confirms the dialog it
        // opens. The resulting intent carries the MAC.
        scan.get().getListAdapter().getView(0, null, scan.get().getListView()).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent row = nextStarted();
        scan.pause().stop().destroy();
        assertEquals(MAC, row.getStringExtra("Mac"));
        device = open(row);
        assertEquals("12345678", text(device, R.id.txtDeviceID));
        assertEquals("25.0\u2103", text(device, R.id.txtTemperature));
    }

    /** Error paths of opening a logger: an ID no logger broadcasts, and an NFC tag UID, which goes to the NFC screen. */
    @Test
    public void wrongIdTellsAndNfcIdGoesToNfcScreen() {
        bt04b(MAC);
        Activity device = open(search("99999999"));
        // 31 s of looper time pass before the dialog is checked, by which point the unknown ID has
        // produced message l_058.
        idle(31000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.l_058), shadowOf(dialog).getMessage().toString());
        assertEquals("--", text(device, R.id.txtDeviceID));

        // A 14-hex-digit ID is sent on to DeviceNfcActivity. It is passed as seven upper-case
        // bytes joined by colons.
        Robolectric.buildActivity(DeviceActivity.class, search("04a1b2c3d4e5f6")).setup();
        Intent nfc = nextStarted();
        assertEquals(DeviceNfcActivity.class.getName(), nfc.getComponent().getClassName());
        assertEquals("04:A1:B2:C3:D4:E5:F6", nfc.getStringExtra("Mac"));
    }

    /** Read data downloads the queued records into a report InfoActivity shows; later reads append. */
    @Test
    public void downloadStoresReportAndSecondDownloadAppends() throws Exception {
        bt04b(MAC).setValue("27763B16" + CHR, new byte[]{0, 60}).setValue("27763B18" + CHR, new byte[]{4, 0})
                .setValue("27763B19" + CHR, new byte[]{2, 8}).setValue(STATE, new byte[]{0});
        long t0 = 1700000000L;
        // The header frame carries three records and the following plain frame one more, four in
        // all, which is the total InfoActivity shows.
        logger.queueNotification(DATA, header(t0, sample(21.5, 40), sample(25.0, 50), sample(-3.2, 45)));
        logger.queueNotification(DATA, records(sample(30.0, 60)));
        Activity device = open(search("12345678"));
        device.findViewById(R.id.btnStart).performClick();
        enterPassword("123456");
        openReportWhenSaved();
        // The typed password 123456 reaches the logger as the digit values 1 to 6, one per byte.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, logger.getWrites("27763B13" + CHR).get(0));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, nextStarted()).setup().get();
        // Waits up to 10 s of real time because the report is filled by background threads.
        assertTrue(waitFor(() -> "4".equals(text(info, R.id.labTotalCount)), 10000));
        assertEquals("-3.2\u2103", text(info, R.id.labTemperatureMin));
        assertEquals("30.0\u2103", text(info, R.id.labTemperatureMAX));

        // A second batch of two records, starting 240 s after t0, is queued for the next read.
        logger.queueNotification(DATA, header(t0 + 240, sample(31.5, 55), sample(-5.0, 35)));
        idle(2000);
        device.findViewById(R.id.btnStart).performClick();
        openReportWhenSaved();
        List<byte[]> sync = logger.getWrites(SYNC);
        // t0 + 180 is three 60 s intervals after t0, the time of the fourth record from the first
        // download.
        assertArrayEquals(bytes(t0 + 180, 4), java.util.Arrays.copyOf(sync.get(sync.size() - 1), 4));
        Report report = AppBase.getReportHelperInstance().GetLastReport(MAC);
        // 4 + 2 records, with the extremes taken across both downloads: -5.0 and 31.5.
        assertEquals(6, report.TotalCount);
        assertEquals(-5.0, report.T_Min, 0.001);
        assertEquals(31.5, report.T_Max, 0.001);

        // a later visit reads the whole log again: only the record after the stored ones is added
        device.finish();
        // Goes from {4, 0} to {7, 0}, matching the seven records queued below.
        logger.setValue("27763B18" + CHR, new byte[]{7, 0});
        logger.queueNotification(DATA, header(t0, sample(21.5, 40), sample(25.0, 50), sample(-3.2, 45)));
        logger.queueNotification(DATA, records(sample(30.0, 60), sample(31.5, 55), sample(-5.0, 35), sample(20.0, 50)));
        open(search("12345678")).findViewById(R.id.btnStart).performClick();
        openReportWhenSaved();
        // The same report ID with seven records shows the read was merged into the stored report:
        // of the seven, only sample(20.0, 50) was new.
        assertEquals(report.ID, AppBase.getReportHelperInstance().GetLastReport(MAC).ID);
        assertEquals(7, AppBase.getReportHelperInstance().GetLastReport(MAC).TotalCount);
    }

    /** The start/stop button writes the logger's state and shows the state read back; no mark for BT04B. */
    @Test
    public void startStopWritesLoggerState() {
        // A different MAC from the other tests. The state starts at 0, which the screen shows as
        // l_074.
        bt04b("C0:11:22:33:44:66").setValue(STATE, new byte[]{0});
        Activity device = open(search("12345678"));
        device.findViewById(R.id.linearLayoutUnlock).performClick();
        enterPassword("123456");
        idle(500);
        assertEquals(app.getString(R.string.l_074), text(device, R.id.txtLoggerStatus));
        assertEquals(View.GONE, device.findViewById(R.id.btnMark).getVisibility());

        device.findViewById(R.id.btnStop).performClick();
        idle(2500);
        // The first stop tap writes 1 to the state characteristic, and the screen switches to
        // l_073.
        assertArrayEquals(new byte[]{1}, logger.getValue(STATE));
        assertEquals(app.getString(R.string.l_073), text(device, R.id.txtLoggerStatus));
        assertEquals(app.getString(R.string.l_037), text(device, R.id.txtStop));

        device.findViewById(R.id.btnStop).performClick();
        idle(2500);
        assertArrayEquals(new byte[]{0}, logger.getValue(STATE));
        assertEquals(app.getString(R.string.l_074), text(device, R.id.txtLoggerStatus));
        // Each tap writes exactly once: two taps, two writes.
        assertEquals(2, logger.getWrites(STATE).size());
    }

    /** Config and DFU entries: each model's config button opens its screen; DFU shows only when enabled. */
    @Test
    public void configAndDfuButtonsOpenTheModelsScreens() {
        String mac = "C0:11:22:33:44:77";
        bt04b(mac);
        // Pairs each hardware code with the config screen its button must open.
        Object[][] models = {
                {"3901", BT04ConfigActivity.class}, {"3C01", BT04bConfigActivity.class}, {"3A01", BT05ConfigActivity.class},
                {"3A04", BT05bConfigActivity.class}, {"0A", BT03ConfigActivity.class}, {"09", BT06ConfigActivity.class},
                {"0B", BT07ConfigActivity.class}, {"10", MTD801ConfigActivity.class}, {"05", TempU02bConfigActivity.class},
                {"04", TempU06L60ConfigActivity.class}, {"07", TempU06L100ConfigActivity.class}, {"08", TempU06L200ConfigActivity.class}};
        AppConfig.IsOpenDFU = true;
        for (Object[] model : models) {
            BroadcastDevice known = new BroadcastDevice();
            // The device is put straight into the shared list, so DeviceActivity finds it by MAC
            // without any broadcast being decoded.
            known.Mac = mac;
            known.ID = "1234" + model[0];
            known.HardwareType = (String) model[0];
            known.Version = "1.0";
            AppBase.AppBroadcastDeviceList.clear();
            AppBase.AppBroadcastDeviceList.add(known);
            ActivityController<DeviceActivity> c = Robolectric.buildActivity(DeviceActivity.class, extras("Mac", mac)).setup();
            View config = c.get().findViewById(R.id.btnConfig);
            assertTrue(known.HardwareType, config.isShown());
            config.performClick();
            Intent intent = nextStarted();
            assertEquals(((Class<?>) model[1]).getName(), intent.getComponent().getClassName());
            assertEquals(mac, intent.getStringExtra("Mac"));
            assertEquals(known.ID, intent.getStringExtra("DeviceId"));
            assertEquals("", intent.getStringExtra("Password"));
            // No unlock happened, so the intent carries an empty password and level "-1".
            assertEquals("-1", intent.getStringExtra("Level"));

            View dfu = c.get().findViewById(R.id.layoutDFU);
            // With IsOpenDFU set, the DFU entry must be visible only for these three hardware
            // codes.
            boolean dfuModel = java.util.Arrays.asList("3C01", "3A01", "3A04").contains(known.HardwareType);
            assertEquals(known.HardwareType, dfuModel, dfu.isShown());
            if (dfuModel) {
                dfu.performClick();
                intent = nextStarted();
                assertEquals(DFUActivity.class.getName(), intent.getComponent().getClassName());
                assertEquals(mac, intent.getStringExtra("Mac"));
                assertEquals(known.getDeviceType().name(), intent.getStringExtra("DeviceType"));
                assertEquals("", intent.getStringExtra("Password"));
            }
            c.pause().stop().destroy();
        }
        AppConfig.IsOpenDFU = false;
        // The list still holds the last model's device. Its code is set to a DFU model, so the
        // check shows that IsOpenDFU alone hides the entry.
        AppBase.AppBroadcastDeviceList.get(0).HardwareType = "3A04";
        DeviceActivity bt05b = Robolectric.buildActivity(DeviceActivity.class, extras("Mac", mac)).setup().get();
        assertFalse(bt05b.findViewById(R.id.layoutDFU).isShown());
    }

    /** A BT06 connects, but with its blank protocol constants the session ends on the failure message. */
    @Test
    public void blankProtocolLoggerConnectsThenFails() {
        logger = new LoggerStandIn(MAC, "BT06").addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS).install();
        // A 0xFF AD record of length 0x16: the type byte plus 21 payload bytes.
        logger.advertise(hex("020106" + "16FF" + "23FF09011200" + "87654321" + "000000" + "64" + "03" + "00" + "00" + "FA00" + "F401"));
        Activity device = open(search("87654321"));
        assertEquals("25.0\u2103", text(device, R.id.txtTemperature));
        assertEquals(app.getString(R.string.l_074), text(device, R.id.txtLoggerStatus));
        device.findViewById(R.id.linearLayoutUnlock).performClick();
        boolean connected = false;
        // Runs one main-looper task at a time, up to 100, so the short connection is seen before
        // the failure disconnects it.
        for (int i = 0; i < 100 && !connected; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            connected = logger.isConnected();
        }
        assertTrue(connected);
        idle(500);
        assertFalse(logger.isConnected());
        assertEquals(app.getString(R.string.l_079), ShadowToast.getTextOfLatestToast());
        assertTrue(device.findViewById(R.id.linearLayoutUnlock).isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** A BT04B (hardware 3C01, v26) broadcasting ID 12345678, 80 %, 25.00 \u2103 and 50.00 %RH. */
    LoggerStandIn bt04b(String mac) {
        logger = new LoggerStandIn(mac, "BT04B").addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS).install();
        // The 0x16 record has length 0x14: the type byte plus 19 payload bytes.
        logger.advertise(hex("020106" + "1416" + "10B000" + "3C01" + "26" + "12345678" + "50" + "04" + "09C4" + "1388" + "0000" + "00"));
        return logger;
    }

    /** Types the ID into the home screen's search box and taps Search; returns the screen it opens. */
    Intent search(String id) {
        // A fresh home screen each time. Intents started before the Search tap are drained so
        // nextStarted returns the one the tap started.
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        ((EditText) home.findViewById(R.id.txtSearch)).setText(id);
        home.findViewById(R.id.btnSubmit).performClick();
        return nextStarted();
    }

    Activity open(Intent intent) {
        // Fails unless the home screen chose DeviceActivity, then allows 1.5 s of looper time for
        // the screen to show the broadcast.
        assertEquals(DeviceActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(DeviceActivity.class, intent).setup().get();
        idle(1500);
        return activity;
    }

    void enterPassword(String password) {
        // Waits up to 3 s for a visible alert titled l_018. Its custom view is the EditText the
        // password is typed into.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing(), 3000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.l_018), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Waits for the end of the transfer (5 s without records) and answers the "view report" question with OK. */
    void openReportWhenSaved() {
        String ask = app.getString(R.string.l_086);
        // String.valueOf turns a missing title into "null", so a dialog without a title just fails
        // the comparison. The wait allows up to 15 s of real time.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ask.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails the test if nothing was started since the last call.
        assertTrue(intent != null);
        return intent;
    }

    static Intent extras(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        // An intent without a component, holding one string extra, used to build DeviceActivity
        // directly.
        return new Intent().putExtras(bundle);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper with its clock following real time, for the DataManager's real-time worker threads. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // Alternates 20 ms of looper time with 20 ms of real sleep, so background threads and
        // posted tasks both make progress before each check.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            idle(20);
            if (condition.getAsBoolean()) return true;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return condition.getAsBoolean();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One record: 7 bits humidity, 11 bits temperature in tenths (two's complement), 6 bits unused. */
    static byte[] sample(double temperature, int humidity) {
        // sample(25.0, 50): 50 << 17 = 0x640000, and 250 << 6 = 0x3E80, giving bytes 64 3E 80. A
        // negative value such as -32 is masked to 11 bits, 0x7E0.
        return bytes(((long) humidity << 17) | ((Math.round(temperature * 10) & 0x7FF) << 6), 3);
    }

    /** Frame type 1: start time and interval (60 s) in seconds, then up to three records. */
    static byte[] header(long startSeconds, byte[]... samples) {
        // Two leading bytes, the four-byte start, the four-byte interval 60, then 3 bytes per
        // sample: with three samples, 19 bytes.
        return concat(new byte[]{0x20, 0}, bytes(startSeconds, 4), bytes(60, 4), concat(samples));
    }

    /** Frame type 0: up to six records following the previous ones. */
    static byte[] records(byte[]... samples) {
        // Two leading bytes then the samples: six samples make a 20-byte frame.
        return concat(new byte[]{0, 0}, concat(samples));
    }

    static byte[] bytes(long value, int length) {
        byte[] b = new byte[length];
        // Big-endian, keeping only the low length bytes: bytes(60, 4) is {0, 0, 0, 60}.
        for (int i = 0; i < length; i++) b[i] = (byte) (value >> (8 * (length - 1 - i)));
        return b;
    }

    static byte[] concat(byte[]... parts) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        // Parses two hex digits per byte; any odd trailing digit is ignored.
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
