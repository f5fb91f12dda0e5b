/*
 * Robolectric tests that drive the app's BLE screens from the home screen to scanning,
 * registered-device alarms, wake-up advertising, the firmware prompt and a failed connection.
 * LoggerStandIn objects are installed per MAC and fed advertising payloads built by the byte
 * helpers. Screens are built through open(), which also records them for tearDown. until() and
 * pause() step the main looper while the screens' timer threads run in real time. State shared
 * across tests is reset in tearDown: registrations, the BleManager singleton and the static
 * AppConfig.PlayAlarm.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.DeviceInfoCache;
import com.dralaro.btlogger.app_code.Utils.FileUtil;
import com.dralaro.btlogger.app_pages.DFUNActivity;
import com.dralaro.btlogger.app_pages.DeviceActivity;
import com.dralaro.btlogger.app_pages.RegisteredDeviceActivity;
import com.dralaro.btlogger.app_pages.ScanDeviceActivity;
import com.dralaro.btlogger.app_pages.StartActivity;
import com.dralaro.btlogger.app_pages.WakeUpActivity;
import com.dralaro.btlogger.stubs.LoggerStandIn;
import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.utils.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The BLE screens (scan, registered devices with alarms, wake-up, firmware prompt) with logger stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BleScreensTest {
    /**
     * row() finds a list row by comparing these MACs with its txtDateTime text, so each logger in
     * one test needs its own address.
     */
    static final String A = "C0:11:22:33:44:01", B = "C0:11:22:33:44:02", C = "C0:11:22:33:44:03", D = "C0:11:22:33:44:04";
    private Application app;
    /**
     * Every controller made by open() goes here, so tearDown can close the ones a test left alive.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = TestSupport.startApp();
        // Gives the shadow MediaPlayer a default MediaInfo for any data source, so the alarm sound
        // can be prepared and played under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) close(screen);     // their scan timers run on threads
        List<DeviceInfoCache> registered = DeviceInfoCache.GetDeviceList();
        // Deletes every registration, whether written by register() or by a screen, so the next
        // test starts with no registered loggers; GetDeviceList may return null.
        if (registered != null) for (DeviceInfoCache cache : registered) cache.Delete();
        BleManager.getInstance().destroy();
        // PlayAlarm is static and one test sets it to true, so it is reset here to keep tests
        // independent.
        AppConfig.PlayAlarm = false;
    }

    /** Empty search box, Search, nearby loggers with their readings, both filters, tap, confirm, DeviceActivity. */
    @Test
    public void searchListsNearbyLoggersFiltersAndOpensOne() throws Exception {
        // The freezer sends a U06 payload with alarm 0 at -60 dBm; the fridge sends a BT04 payload
        // with its alarm bit set at -85 dBm.
        LoggerStandIn freezer = logger(A, "Freezer"), fridge = logger(B, "Fridge");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.btnSubmit).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ScanDeviceActivity.class.getName(), next.getComponent().getClassName());
        ScanDeviceActivity scan = open(ScanDeviceActivity.class, next).get();
        freezer.advertise(u06("1234567890", 0), -60);
        fridge.advertise(bt04(), -85);

        // Rows appear only after the broadcasts have been received and the list refreshed, so the
        // test polls for up to 8 s.
        assertTrue(until(() -> row(scan, A) != null && row(scan, B) != null, 8000));
        assertEquals(scan.getString(R.string.l_115) + "[2]", text(scan.getWindow().getDecorView(), R.id.txtActivityTitle));
        View a = row(scan, A), b = row(scan, B);
        // texts() joins txtName, txtDeviceID, txtId and txtRecordStatus with spaces, so txtId is
        // the field that shows the RSSI, here "-60dBm".
        assertEquals("Freezer U01234567890 -60dBm " + scan.getString(R.string.l_073), texts(a));
        assertTrue(text(a, R.id.txtTemperature).startsWith("25.3"));
        // With alarm 0 the freezer shows temp_alarm_n, while the fridge's set alarm bit gives
        // temp_alarm_up_down.
        assertEquals(R.mipmap.battery_20, icon(a, R.id.imageBattery));
        assertEquals(R.mipmap.temp_alarm_n, icon(a, R.id.imageTempAlarm));
        assertEquals("Fridge 87654321 -85dBm " + scan.getString(R.string.l_104), texts(b));
        assertTrue(text(b, R.id.txtHumidity).startsWith("50"));
        assertEquals(R.mipmap.temp_alarm_up_down, icon(b, R.id.imageTempAlarm));

        TextView search = scan.findViewById(R.id.txtSearch);
        search.setText("Fridge");
        // The name filter is only checked after the looper has run for 2.5 s; "Fridge" leaves a
        // single row.
        pause(2500);
        assertEquals(1, scan.getListView().getCount());
        assertNotNull(row(scan, B));

        // The search text is cleared first, because the signal filter writes its own label into
        // the search box and disables it.
        search.setText("");
        scan.findViewById(R.id.btnFilter).performClick();
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        // Progress 50 gives a -70 dBm threshold, per the next assertion; the freezer at -60 dBm
        // stays and the fridge at -85 dBm is dropped.
        find(filter.getWindow().getDecorView(), SeekBar.class).setProgress(50);
        click(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Filter:-70 dBm", search.getText().toString());
        assertFalse(search.isEnabled());
        pause(2500);
        assertEquals(1, scan.getListView().getCount());
        assertNotNull(row(scan, A));

        // The user first cancels the question, then taps again and agrees.
        row(scan, A).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(scan.getString(R.string.l_215), "U01234567890"), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the question starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        row(scan, A).performClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("U01234567890", next.getStringExtra("ID"));
        assertEquals(A, next.getStringExtra("Mac"));
        // After opening the device, the scan screen finishes itself.
        assertTrue(scan.isFinishing());
    }

    /** Registered loggers on air, broadcasts update rows, alarm dialog and sound, sound stops when cleared, switch saved, long-press delete. */
    @Test
    public void registeredLoggersFollowBroadcastsAlarmAndDelete() throws Exception {
        // Both registrations are written before the app restarts on the next lines, so that it
        // loads them.
        register(A, "U01234567890", "Freezer", "04", "1.05");
        register(B, "87654321", "Fridge", "3901", "30");
        TestSupport.startApp();     // the app starts again with two registered loggers
        AppConfig.PlayAlarm = true;
        LoggerStandIn freezer = logger(A, "Freezer"), fridge = logger(B, "Fridge");
        StartActivity home = Robolectric.buildActivity(StartActivity.class).setup().get();
        home.findViewById(R.id.txtRegistredDevices).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(RegisteredDeviceActivity.class.getName(), next.getComponent().getClassName());
        RegisteredDeviceActivity list = open(RegisteredDeviceActivity.class, next).get();
        pause(100);
        // Before any broadcast arrives, the freezer row shows the l_103 status.
        assertEquals(list.getString(R.string.l_103), text(row(list, A), R.id.txtRecordStatus));

        freezer.advertise(u06("1234567890", 0), -60);
        fridge.advertise(bt04NoAlarm(), -70);
        assertTrue(until(() -> list.getString(R.string.l_073).equals(text(row(list, A), R.id.txtRecordStatus))
                && list.getString(R.string.l_104).equals(text(row(list, B), R.id.txtRecordStatus)), 8000));
        assertEquals(list.getString(R.string.l_204) + "[2]", text(list.getWindow().getDecorView(), R.id.txtActivityTitle));
        assertTrue(text(row(list, A), R.id.txtTemperature).startsWith("25.3"));

        // Alarm byte 1 raises the alarm dialog with a count of 1, starts the alarm sound and
        // switches the row icon to temp_alarm_up.
        freezer.advertise(u06("1234567890", 1), -60);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        Dialog alarm = ShadowDialog.getLatestDialog();
        assertTrue(alarm.isShowing());
        assertEquals(String.format(list.getString(R.string.l_230), 1), text(alarm.getWindow().getDecorView(), R.id.labAlarmCont));
        assertTrue(list.mediaPlayer.isPlaying());
        assertTrue(until(() -> icon(row(list, A), R.id.imageTempAlarm) == R.mipmap.temp_alarm_up, 3000));

        // Sending alarm 0 again clears the alarm, which stops the sound.
        freezer.advertise(u06("1234567890", 0), -60);
        assertTrue(until(() -> !list.mediaPlayer.isPlaying(), 5000));

        // The sound button turns PlayAlarm off and saves it as "0" on the first line of
        // AppConfig.dat.
        list.findViewById(R.id.btnPlaySound).performClick();
        assertFalse(AppConfig.PlayAlarm);
        assertEquals("0", FileUtil.ReadFile(AppBase.RootFolderPath + "AppConfig.dat").get(0));

        row(list, B).performLongClick();     // the user first thinks better of it
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(list.getString(R.string.l_106), "Fridge"), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_NEGATIVE);
        // A cancelled delete keeps both registrations.
        assertEquals(2, DeviceInfoCache.GetDeviceList().size());
        row(list, B).performLongClick();
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        // A confirmed delete shows the l_108 toast and removes the logger from both the list and
        // the store.
        assertEquals(list.getString(R.string.l_108), ShadowToast.getTextOfLatestToast());
        assertEquals(1, list.getListView().getCount());
        assertEquals(1, DeviceInfoCache.GetDeviceList().size());
    }

    /** Wake up button (no ID), then an offline U06L row (ID-derived UUID and data) for 25 s, then back to the list. */
    @Test
    public void wakeUpAdvertisesThenReturnsToList() throws Exception {
        register(B, "87654321", "Fridge", "3901", "30");
        // Only C is a U06L-type registration, and no logger here advertises, so both rows stay
        // offline.
        register(C, "U0A1B2C3D4E5", "Cold room", "04", "1.05");
        TestSupport.startApp();
        logger(C, "Cold room");
        // The shadow advertiser records what WakeUpActivity advertises and counts the
        // advertisements still running.
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());

        ActivityController<RegisteredDeviceActivity> screen = open(RegisteredDeviceActivity.class, null);
        // The Wake Up button finishes the list and starts WakeUpActivity without an ID; its
        // advertisement then has a fixed UUID and no service data.
        screen.get().findViewById(R.id.btnWakeUp).performClick();
        assertTrue(screen.get().isFinishing());
        close(screen);
        Intent next = shadowOf(app).getNextStartedActivity();
        ActivityController<WakeUpActivity> wake = open(WakeUpActivity.class, next);
        AdvertiseData data = advertiser.getLastAdvertisingData();
        assertEquals(ParcelUuid.fromString("99999999-9999-990f-a22e-efc0f59e2aae"), data.getServiceUuids().get(0));
        assertTrue(data.getServiceData().isEmpty());
        wake.get().findViewById(R.id.btnBack).performClick();
        close(wake);
        // Back stops the advertisement, so no request remains.
        assertEquals(0, advertiser.getAdvertisementRequestCount());

        screen = open(RegisteredDeviceActivity.class, null);
        RegisteredDeviceActivity list = screen.get();
        pause(2000);    // the list ignores a confirmed tap in its first 2 s
        row(list, B).performClick();         // offline but not a U06L: nothing happens
        pause(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        // An offline U06L row asks the l_105 question naming its ID; confirming starts
        // WakeUpActivity with that ID.
        row(list, C).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(String.format(list.getString(R.string.l_105), "U0A1B2C3D4E5"), shadowOf(ask).getMessage().toString());
        click(ask, DialogInterface.BUTTON_POSITIVE);
        next = shadowOf(app).getNextStartedActivity();
        assertEquals("U0A1B2C3D4E5", next.getStringExtra("ID"));
        assertTrue(list.isFinishing());
        close(screen);
        wake = open(WakeUpActivity.class, next);
        // With an ID, both the service UUID and the service data are built from it; the test
        // checks their exact values.
        ParcelUuid uuid = ParcelUuid.fromString("0000E5D4-0000-1000-8000-00805f9b34fb");
        data = advertiser.getLastAdvertisingData();
        assertEquals(uuid, data.getServiceUuids().get(0));
        assertArrayEquals(HexUtil.hexStringToBytes("5530A1B2C3D4E5"), data.getServiceData().get(uuid));
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        wake.pause().resume();    // leaving the screen a moment doesn't end the wake-up
        assertEquals(1, advertiser.getAdvertisementRequestCount());

        final Intent[] back = new Intent[1];
        // The wake-up ends by itself and returns to the list, so the test polls for up to 30 s of
        // real time.
        assertTrue(until(() -> (back[0] = shadowOf(app).getNextStartedActivity()) != null, 30000));
        assertEquals(RegisteredDeviceActivity.class.getName(), back[0].getComponent().getClassName());
        assertTrue(wake.get().isFinishing());
        close(wake);
        // Ending the wake-up also stops its advertisement.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    /** A logger advertising OTA_BT06 (scan) or OTA_BT03 (registered) raises the update prompt, which opens DFUNActivity. */
    @Test
    public void firmwareUpdatePromptOpensDfu() throws Exception {
        logger(A, "Freezer").advertise(u06("1234567890", 0), -60);
        LoggerStandIn ota = logger(D, "OTA_BT06");
        // This payload is only a flags structure and a local-name structure; the name alone
        // triggers the update prompt.
        ota.advertise(named("OTA_BT06"));
        ActivityController<ScanDeviceActivity> scan = open(ScanDeviceActivity.class, null);
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null, 5000));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(scan.get().getString(R.string.l_339), shadowOf(prompt).getMessage().toString());
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertDfu(shadowOf(app).getNextStartedActivity(), "BT06");
        // Only the freezer is listed, so the OTA logger never becomes a row.
        assertTrue(until(() -> scan.get().getListView().getCount() == 1, 3000));
        close(scan);

        ota.advertise(named("OTA_BT03"));
        open(RegisteredDeviceActivity.class, null);
        // ShadowDialog still returns the first prompt until a new dialog is shown, so the test
        // waits for a different one.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != prompt, 5000));
        click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertDfu(shadowOf(app).getNextStartedActivity(), "BT03");
    }

    /** BLE rule: a logger that never answers connectGatt fails after the connect timeout (and one retry) through onConnectFail. */
    @Test
    public void connectTimeoutEndsInConnectFail() throws Exception {
        // With setConnectable(false), connection attempts to this logger are never answered.
        LoggerStandIn logger = logger(B, "Fridge").setConnectable(false);
        logger.advertise(bt04NoAlarm(), -60);
        Intent intent = new Intent(app, DeviceActivity.class).putExtra("ID", "87654321").putExtra("Mac", B);
        DeviceActivity device = open(DeviceActivity.class, intent).get();
        // Start is pressed only once the screen has shown the logger's ID from its broadcast.
        assertTrue(until(() -> "87654321".equals(text(device.getWindow().getDecorView(), R.id.txtDeviceID)), 5000));
        device.findViewById(R.id.btnStart).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.ConnectOverTime));
        // After one connect timeout no toast appears yet, because the attempt is retried.
        assertNull(ShadowToast.getTextOfLatestToast());
        // After the retry interval, a second timeout and 1 s of margin, the failure shows l_029
        // and Start is visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(AppConfig.ConnectOverTime + AppConfig.ReConnectInterval + 1));
        assertEquals(device.getString(R.string.l_029), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, device.findViewById(R.id.btnStart).getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs whatever the button's handler posted to the main looper, so the assertions see its
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertDfu(Intent intent, String type) {
        assertEquals(DFUNActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(D, intent.getStringExtra("Mac"));
        assertEquals(type, intent.getStringExtra("DeviceType"));
        // getIntExtra falls back to 0, so this checks that IsInterrupt was really sent as 1.
        assertEquals(1, intent.getIntExtra("IsInterrupt", 0));
    }

    private static LoggerStandIn logger(String mac, String name) {
        return new LoggerStandIn(mac, name).install();
    }

    /** What DeviceActivity writes when it first shows a logger. */
    private static void register(String mac, String id, String name, String type, String version) {
        DeviceInfoCache cache = new DeviceInfoCache(mac);
        cache.setId(id);
        cache.setName(name);
        cache.setHardwareType(type);
        cache.setVersion(version);
        cache.SubmitChange();
    }

    /** U06L60 manufacturer data: 23 08, type 04, v1.05, ID "U0"+digits, 3.00 V, recording, alarm bits, C, 25.3. */
    private static byte[] u06(String digits, int alarm) {
        // The manufacturer structure's length byte 0x14 (20) counts 9 fixed bytes, 5 bytes of
        // digits, 2 bytes, the alarm byte and 3 bytes, so it only matches when digits is exactly
        // 10 hex characters; %02X keeps alarm to one byte for values 0 to 255.
        return HexUtil.hexStringToBytes("020106" + "14FF2308040105005530" + digits + "6402" + String.format("%02X", alarm) + "00FD00");
    }

    /** BT04 service data: type 3901, v30, ID 87654321, 80 %, 25.00 C, 50.00 %, alarm bit set. */
    private static byte[] bt04() {
        // The length byte 0x14 (20) covers 7 + 4 + 2 + 4 + 2 + 1 bytes of the service-data
        // structure, so every part must keep its width.
        return HexUtil.hexStringToBytes("020106" + "1416000000390130" + "87654321" + "5004" + "09C41388" + "0000" + "40");
    }

    private static byte[] bt04NoAlarm() {
        // Same as bt04() except that the last byte is 00, which clears the alarm bit.
        return HexUtil.hexStringToBytes("020106" + "1416000000390130" + "87654321" + "5004" + "09C41388" + "0000" + "00");
    }

    private static byte[] named(String name) {
        // The length byte counts the name plus the 09 type byte; "OTA_BT06" has 8 characters and
        // so gives 09.
        return HexUtil.hexStringToBytes("020106" + String.format("%02X", name.length() + 1) + "09" + HexUtil.formatHexString(name.getBytes()));
    }

    /** Starts the screen as the top activity (the screens scan only while they are in front). */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        // setup() takes the screen through create, start and resume; recording it lets tearDown
        // close it if the test does not.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    /** What the system does with a finished screen. */
    private static void close(ActivityController<?> screen) {
        // Skips screens that are already destroyed, so closing them explicitly in a test and again
        // in tearDown is harmless.
        if (!screen.get().isDestroyed()) screen.pause().stop().destroy();
    }

    /** Runs the main looper (100 ms of its clock per step) while the screens' timers run in real time. */
    private static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is in wall-clock time; the condition is checked after each looper step, so
        // it can still return true on the step that passes the deadline.
        long end = System.nanoTime() + millis * 1000000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return true;
            if (System.nanoTime() > end) return false;
            // The short sleep lets the screens' timer threads run between looper steps; since each
            // step moves the looper 100 ms, its clock runs ahead of real time.
            Thread.sleep(20);
        }
    }

    private static void pause(long millis) throws InterruptedException {
        // The condition is never true, so this simply steps the looper until the wall-clock time
        // is up.
        until(() -> false, millis);
    }

    private static View row(ListActivity screen, String mac) {
        for (int i = 0; i < screen.getListView().getChildCount(); i++) {
            View row = screen.getListView().getChildAt(i);
            // Only the list's current child views are searched, so a row that is filtered out or
            // not laid out gives null.
            if (mac.equals(text(row, R.id.txtDateTime))) return row;
        }
        return null;
    }

    private static String texts(View row) {
        if (row == null) return null;
        // A missing row gives null, so a comparison with it fails as an assertion and not with a
        // NullPointerException.
        return text(row, R.id.txtName) + " " + text(row, R.id.txtDeviceID) + " " + text(row, R.id.txtId) + " " + text(row, R.id.txtRecordStatus);
    }

    private static String text(View view, int id) {
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        if (row == null) return -1;
        ImageView image = row.findViewById(id);
        // Returns -1 for a missing row, 0 for a hidden icon, and otherwise the resource the shown
        // drawable was created from, which the tests compare with R.mipmap values.
        return image.getVisibility() != View.VISIBLE ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first in child order: the view itself is checked first, then each child subtree,
        // and the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
