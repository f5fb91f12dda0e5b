/*
 * Runs the device config screens against the logger that installLogger registers before the app
 * starts, checking read, password prompt, edit, save and configuration profile flows. open starts
 * a screen with the device extras; waitDialog polls for an AlertDialog by its title or message,
 * and ok and type answer it and then run the main looper. The BT04 family reads the logger for
 * real, while the other screens fail their read and are left open by openFailed, so their fields
 * and callbacks can be driven directly. Profiles are checked through SysSettingActivity,
 * ConfigActivity and ConfigProfileCache, with rows and row laying the list out so its row views
 * exist.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.ConfigProfileCache;
import com.dralaro.btlogger.app_pages.BT03ConfigActivity;
import com.dralaro.btlogger.app_pages.ConfigActivity;
import com.dralaro.btlogger.app_pages.SysSettingActivity;
import com.dralaro.btlogger.app_pages.BT04ConfigActivity;
import com.dralaro.btlogger.app_pages.BT04bConfigActivity;
import com.dralaro.btlogger.app_pages.BT05ConfigActivity;
import com.dralaro.btlogger.app_pages.BT05bConfigActivity;
import com.dralaro.btlogger.app_pages.BT06ConfigActivity;
import com.dralaro.btlogger.app_pages.BT07ConfigActivity;
import com.dralaro.btlogger.app_pages.MTD801ConfigActivity;
import com.dralaro.btlogger.app_pages.TempU02bConfigActivity;
import com.dralaro.btlogger.app_pages.TempU06L100ConfigActivity;
import com.dralaro.btlogger.app_pages.TempU06L200ConfigActivity;
import com.dralaro.btlogger.app_pages.TempU06L60ConfigActivity;
import com.dralaro.btlogger.app_pages.TempU06L80ConfigActivity;
import com.dralaro.btlogger.stubs.LoggerStandIn;
import com.obvania.bluetooth.BleManager;
import com.obvania.devices.AlarmSetting;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The BLE config screens against the logger stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigScreensTest {
    /**
     * Every screen is opened with this value as its Mac extra, the same value the logger is built
     * with.
     */
    static final String MAC = "C0:11:22:33:44:55";
    /**
     * Characteristic UUIDs the tests seed and read back: device name, log interval, alarm limits,
     * description and password.
     */
    static final String NAME = "27763B40-999C-4D6A-9FC4-C7272BE10900";
    static final String LOG = "27763B16-999C-4D6A-9FC4-C7272BE10900";
    static final String ALARM = "27763B19-999C-4D6A-9FC4-C7272BE10900";
    static final String DESC = "27763B29-999C-4D6A-9FC4-C7272BE10900";
    static final String PWD = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    /**
     * Set in setUp; bt04ReadsEditsSavesAndReopens clears it and reads back what the screen saved
     * through it.
     */
    LoggerStandIn logger;

    @Before
    public void setUp() {
        // The logger has to be installed before startApp, so it is in place from the app's start.
        logger = installLogger();
        TestSupport.startApp();
    }

    /** A BT04 logger named Cold: interval 5 min, alarm 2..8 °C, description Freezer, any 6-digit password. */
    static LoggerStandIn installLogger() {
        // The name value begins with its character count, 4 for Cold, matching the 3 later saved
        // for Lab; the description is padded with zero bytes to 20. The logger is returned so a
        // test can inspect its stored values.
        return new LoggerStandIn(MAC, "BT04").addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS)
                .setValue(NAME, new byte[]{4, 'C', 'o', 'l', 'd'})
                .setValue("27763B23-999C-4D6A-9FC4-C7272BE10900", new byte[]{1, 2, 3})
                .setValue("27763B20-999C-4D6A-9FC4-C7272BE10900", new byte[]{24, 3, 5, 14, 7, 9})
                .setValue("27763B12-999C-4D6A-9FC4-C7272BE10900", new byte[]{0x03, (byte) 0xE8})
                .setValue("27763B14-999C-4D6A-9FC4-C7272BE10900", new byte[]{1})
                .setValue(LOG, new byte[]{0x01, 0x2C, 0x01, 0x2C})
                .setValue(DESC, Arrays.copyOf("Freezer".getBytes(StandardCharsets.UTF_8), 20))
                .setValue(ALARM, new byte[]{2, 8})
                .install();
    }

    @After
    public void tearDown() {
        // Destroys the BleManager singleton so no connection survives into the next test.
        BleManager.getInstance().destroy();
    }

    /** Read, a wrong password asked again, a refused and a good edit, save, reopen. */
    @Test
    public void bt04ReadsEditsSavesAndReopens() throws Exception {
        // Opened without a Password extra, so the screen asks for one with an l_018 dialog.
        BT04ConfigActivity screen = open(BT04ConfigActivity.class, null);
        AlertDialog ask = waitDialog(screen.getString(R.string.l_018));
        type(ask, "12345"); // five digits: the logger cannot take it
        // A second, distinct l_018 dialog shows the five-digit answer was rejected, rather than
        // the old dialog being found again.
        AlertDialog again = waitDialog(screen.getString(R.string.l_018));
        assertTrue(again != ask);
        type(again, "123456");
        // The read is awaited by polling IsReadCompleted for up to ten seconds.
        assertTrue(TestSupport.waitFor(() -> screen.IsReadCompleted, 10000));
        assertEquals("Cold", text(screen, R.id.etxtDeviceName));
        assertEquals("Freezer", text(screen, R.id.etxtDescription));
        // Interval position 5 matches the 5-minute interval; on this screen degree 0 of the whole
        // alarm spinner sits at position 30, so the stored 2 and 8 show at 32 and 38.
        assertEquals(5, spinner(screen, R.id.spinnerLoggingInterval_M).getSelectedItemPosition());
        assertEquals(2 + 30, spinner(screen, R.id.spinnerL1_1).getSelectedItemPosition());
        assertEquals(8 + 30, spinner(screen, R.id.spinnerH1_1).getSelectedItemPosition());

        // With the low moved to 40 and the high still 8, Save must draw l_280; OK closes that
        // dialog and the screen stays open for the good edit.
        spinner(screen, R.id.spinnerL1_1).setSelection(40 + 30);
        screen.findViewById(R.id.btnSave).performClick();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.l_280), shadowOf(refused).getMessage().toString());
        ok(refused);

        ((EditText) screen.findViewById(R.id.etxtDeviceName)).setText("Lab");
        ((EditText) screen.findViewById(R.id.etxtDescription)).setText("Vaccines");
        spinner(screen, R.id.spinnerLoggingInterval_M).setSelection(10);
        spinner(screen, R.id.spinnerL1_1).setSelection(-5 + 30);
        spinner(screen, R.id.spinnerH1_1).setSelection(30 + 30);
        logger.clearWrites();
        screen.findViewById(R.id.btnSave).performClick();
        // The l_027 dialog confirms the save, and OK on it finishes the screen.
        AlertDialog done = waitDialog(screen.getString(R.string.l_027));
        ok(done);
        assertTrue(screen.isFinishing());
        // The logger now holds the new name with its count prefix, the limits -5 and 30 as signed
        // bytes, and the password typed at the prompt as the raw digit values 1 to 6.
        assertArrayEquals(new byte[]{3, 'L', 'a', 'b'}, logger.getValue(NAME));
        assertArrayEquals(new byte[]{0x02, 0x58, 0x02, 0x58}, logger.getValue(LOG));
        assertArrayEquals(new byte[]{-5, 30}, logger.getValue(ALARM));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, logger.getValue(PWD));

        // A fresh screen given the password directly reads back every edited value, showing the
        // logger kept them.
        BT04ConfigActivity reopened = open(BT04ConfigActivity.class, "123456");
        assertTrue(TestSupport.waitFor(() -> reopened.IsReadCompleted, 10000));
        assertEquals("Lab", text(reopened, R.id.etxtDeviceName));
        assertEquals("Vaccines", text(reopened, R.id.etxtDescription));
        assertEquals(10, spinner(reopened, R.id.spinnerLoggingInterval_M).getSelectedItemPosition());
        assertEquals(-5 + 30, spinner(reopened, R.id.spinnerL1_1).getSelectedItemPosition());
        assertEquals(30 + 30, spinner(reopened, R.id.spinnerH1_1).getSelectedItemPosition());
    }

    /** The other three of the family open and read the logger. */
    @Test
    public void bt04bBt05Bt05bOpenAndRead() throws Exception {
        // Each screen must show Cold and Freezer within ten seconds, with its class name as the
        // failure message. Afterwards it is finished and all devices are disconnected, so the next
        // screen opens without a connection held over.
        Class<?>[] screens = {BT04bConfigActivity.class, BT05ConfigActivity.class, BT05bConfigActivity.class};
        for (Class<?> type : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) type, "123456");
            assertTrue(type.getSimpleName(), TestSupport.waitFor(() -> "Cold".equals(text(screen, R.id.etxtDeviceName))
                    && "Freezer".equals(text(screen, R.id.etxtDescription)), 10000));
            screen.finish();
            BleManager.getInstance().disconnectAllDevice();
        }
    }


    /** The screens whose protocol constants are blank connect, then end on their own failure dialog. */
    @Test
    public void blankProtocolScreensEndOnTheirFailureDialog() throws Exception {
        // These screens connect with the password and must reach the l_024 dialog; pressing OK on
        // it finishes each one.
        Class<?>[] screens = {BT03ConfigActivity.class, BT06ConfigActivity.class, BT07ConfigActivity.class,
                MTD801ConfigActivity.class, TempU02bConfigActivity.class, TempU06L60ConfigActivity.class,
                TempU06L80ConfigActivity.class, TempU06L100ConfigActivity.class, TempU06L200ConfigActivity.class};
        for (Class<?> type : screens) {
            @SuppressWarnings("unchecked")
            Activity screen = open((Class<? extends Activity>) type, "123456");
            AlertDialog failed = waitDialog(screen.getString(R.string.l_024));
            ok(failed);
            assertTrue(type.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void bt06TakesTheLockLevelTheDeviceReports() throws Exception {
        BT06ConfigActivity screen = openFailed(BT06ConfigActivity.class);   // opened with Level 0
        // The callback is called directly on the test thread with level 2, with no device traffic.
        screen.configCallback.onDeviceInfo(true, "Cold", "A1", "1.0", "1.0", 2);
        assertEquals(2, screen.Config_PasswordLevel);
        assertEquals(screen.getString(R.string.l_032), text(screen, R.id.txtAccessKey));
    }

    @Test
    public void mtd801KeepsAHumidityOnlyAlarmListReadFromTheDevice() throws Exception {
        MTD801ConfigActivity screen = openFailed(MTD801ConfigActivity.class);
        // Only the second list carries a value, a humidity entry with 75; it becomes RhAlarmList
        // and the Alarms label shows l_015.
        screen.configCallback.onGetAlarm(true, Arrays.asList(new AlarmSetting()),
                Arrays.asList(new AlarmSetting(false, 0, true, 75, 0, 0, 0, 0)), Arrays.asList(new AlarmSetting()));
        assertEquals(75, screen.RhAlarmList.get(0).getH(), 0);
        assertEquals(screen.getString(R.string.l_015), text(screen, R.id.txtAlarms));
    }

    /** Save profiles from MTD801 and TempU06L, list them in Settings, pick them back, delete. */
    @Test
    public void profilesSaveListPickAndDelete() throws Exception {
        // MTD801 profile: Temperature1 H1 and humidity H1 at 75 are enabled, then interval
        // position 15 and a description are set before saving under Cold chain.
        MTD801ConfigActivity mtd = openFailed(MTD801ConfigActivity.class);
        Activity page = ConfigAlarmsTest.alarmPage(mtd);
        page.findViewById(R.id.rbtnAlarm).performClick();
        page.findViewById(R.id.switchTemperature1H1).performClick();
        page.findViewById(R.id.switchHumidityH1).performClick();
        ((Spinner) page.findViewById(R.id.spinnerHumidityH1_Val)).setSelection(75);
        ConfigAlarmsTest.back(mtd, page);
        spinner(mtd, R.id.spinnerLoggingInterval_M).setSelection(15);
        ((EditText) mtd.findViewById(R.id.etxtDescription)).setText("Cold chain");
        saveProfile(mtd, "Cold chain");

        TempU06L60ConfigActivity u06 = openFailed(TempU06L60ConfigActivity.class);
        spinner(u06, R.id.spinnerLoggingInterval_M).setSelection(20);
        page = ConfigAlarmsTest.alarmPage(u06);
        page.findViewById(R.id.rbtnAlarm).performClick();
        page.findViewById(R.id.switchL1).performClick();
        ConfigAlarmsTest.back(u06, page);
        // Choosing item 1 of the start-mode dialog and idling the main looper runs the work that
        // choice posts before the start-time spinners are set.
        u06.findViewById(R.id.txtStartMode).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // a specified start time
        shadowOf(Looper.getMainLooper()).idle();
        spinner(u06, R.id.spinnerStartTime_Month).setSelection(1);
        spinner(u06, R.id.spinnerStartTime_Day).setSelection(30); // 31 February
        // Add with an impossible date gets as far as the name prompt and is then refused with
        // toast l_281 instead of the confirmation.
        u06.findViewById(R.id.btnAdd).performClick();
        type(waitDialog(u06.getString(R.string.l_247)), "Freezer");
        assertEquals(u06.getString(R.string.l_281), ShadowToast.getTextOfLatestToast());
        // Day position 27 is valid, so this save succeeds.
        spinner(u06, R.id.spinnerStartTime_Day).setSelection(27);
        saveProfile(u06, "Freezer");

        // The Configuration Profile row in Settings starts ConfigActivity; it is built from that
        // intent and polled until both saved profiles are laid out as rows.
        SysSettingActivity settings = Robolectric.buildActivity(SysSettingActivity.class).setup().get();
        settings.findViewById(R.id.linearLayoutConfigurationProfile).performClick();
        ConfigActivity manage = Robolectric.buildActivity(ConfigActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertTrue(TestSupport.waitFor(() -> rows(manage) == 2, 10000));
        ConfigProfileCache saved = new ConfigProfileCache("Cold chain");
        // The profile read back by name has a positive creation time, which its row shows
        // formatted by AppBase.GetShowDateTime.
        assertTrue(saved.GetCache() && saved.getCreateTime() > 0);
        assertEquals(AppBase.GetShowDateTime(saved.getCreateTime()), text(row(manage, "Cold chain"), R.id.labCreateTime));

        // Changing the interval and clearing all three alarm lists first means the values checked
        // afterwards can only come from the picked profile.
        spinner(mtd, R.id.spinnerLoggingInterval_M).setSelection(1);
        mtd.IntTempAlarmList = mtd.RhAlarmList = mtd.ExtTempAlarmList = null;
        pickProfile(mtd, "Cold chain");
        assertEquals(15, spinner(mtd, R.id.spinnerLoggingInterval_M).getSelectedItemPosition());
        assertEquals("Cold chain", text(mtd, R.id.etxtDescription));
        assertEquals(75, mtd.RhAlarmList.get(0).getH(), 0);
        assertTrue(mtd.ExtTempAlarmList.get(0).getH_Enable());
        assertEquals(mtd.getString(R.string.l_015), text(mtd, R.id.txtAlarms));

        // Interval 1 and day position 0 are likewise overwritten by the Freezer profile, which
        // brings back 20, day 27 and month 1.
        spinner(u06, R.id.spinnerLoggingInterval_M).setSelection(1);
        spinner(u06, R.id.spinnerStartTime_Day).setSelection(0);
        pickProfile(u06, "Freezer");
        assertEquals(20, spinner(u06, R.id.spinnerLoggingInterval_M).getSelectedItemPosition());
        assertEquals(27, spinner(u06, R.id.spinnerStartTime_Day).getSelectedItemPosition());
        assertEquals(1, spinner(u06, R.id.spinnerStartTime_Month).getSelectedItemPosition());
        assertTrue(u06.TempAlarmList.get(0).getL_Enable());

        // A long click asks about the Freezer row with a dialog showing its name; OK on it leaves
        // one row.
        row(manage, "Freezer").performLongClick();
        ok(waitDialog("Freezer"));
        assertTrue(TestSupport.waitFor(() -> rows(manage) == 1, 10000));
        // The delete layout, confirmed through l_049, removes what is left, ending with no rows
        // and an empty saved profile list.
        manage.findViewById(R.id.layoutDelete).performClick();
        ok(waitDialog(manage.getString(R.string.l_049)));
        assertTrue(TestSupport.waitFor(() -> rows(manage) == 0 && ConfigProfileCache.GetConfigProfileList().isEmpty(), 10000));
    }

    /** A description of two lines keeps the profile's later lines, the alarm lists, readable. */
    @Test
    public void profileWithATwoLineDescriptionKeepsItsAlarms() {
        // The profile is written by SubmitChange and read into a separate ConfigProfileCache, so
        // the check passes through storage; Delete removes it again at the end.
        ConfigProfileCache profile = new ConfigProfileCache("Two lines");
        profile.getConfig().Description = "Cold chain\nkept at 2 to 8";
        profile.getConfig().RhAlarmList = Arrays.asList(new AlarmSetting(false, 0, true, 75, 0, 0, 0, 0));
        profile.SubmitChange();
        ConfigProfileCache read = new ConfigProfileCache("Two lines");
        assertTrue(read.GetCache());
        assertEquals("Cold chain\nkept at 2 to 8", read.getConfig().Description);
        assertEquals(75, read.getConfig().RhAlarmList.get(0).getH(), 0);
        read.Delete();
    }

    /**
     * Saves a profile from a screen: names it at the l_247 prompt, accepts the l_027 confirmation,
     * and checks the screen's profile label shows the name.
     */
    static void saveProfile(Activity screen, String name) throws InterruptedException {
        screen.findViewById(R.id.btnAdd).performClick();
        type(waitDialog(screen.getString(R.string.l_247)), name);
        ok(waitDialog(screen.getString(R.string.l_027)));
        assertEquals(name, text(screen, R.id.txtConfigName));
    }

    /**
     * Opens the profile list for result, waits until it has rows, clicks the named one, allows two
     * seconds for the list to finish, then hands its result back with the start intent and checks
     * the screen's profile label.
     */
    static void pickProfile(Activity screen, String name) throws InterruptedException {
        screen.findViewById(R.id.linearLayoutConfigurationProfile).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        ConfigActivity list = Robolectric.buildActivity(ConfigActivity.class, started).setup().get();
        assertTrue(TestSupport.waitFor(() -> rows(list) > 0, 10000));
        row(list, name).performClick();
        assertTrue(TestSupport.waitFor(list::isFinishing, 2000));
        shadowOf(screen).receiveResult(started, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals(name, text(screen, R.id.txtConfigName));
    }

    /**
     * Measures and lays the list out in a 480 by 2000 area so its row views exist; the count is of
     * those laid-out child views, not of the adapter's items.
     */
    static int rows(ConfigActivity list) {
        ListView view = list.getListView();
        view.measure(0, 0);
        view.layout(0, 0, 480, 2000);
        return view.getChildCount();
    }

    /**
     * Lays the list out first, then returns the first row whose labName text equals name, or fails
     * with an AssertionError.
     */
    static View row(ConfigActivity list, String name) {
        rows(list);
        ListView view = list.getListView();
        for (int i = 0; i < view.getChildCount(); i++)
            if (name.equals(text(view.getChildAt(i), R.id.labName))) return view.getChildAt(i);
        throw new AssertionError("no row " + name);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens a screen whose read fails on the blank protocol; the user dismisses the dialog with Back. */
    static <T extends Activity> T openFailed(Class<T> type) throws InterruptedException {
        // Cancelling rather than pressing OK, which finishes the screen in
        // blankProtocolScreensEndOnTheirFailureDialog, leaves it open for callers; idling the main
        // looper runs what the cancel posts.
        T screen = open(type, "123456");
        waitDialog(screen.getString(R.string.l_024)).cancel();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Level goes in as the string "0"; Password is added only when given, so null makes the screen
     * prompt for it, as bt04ReadsEditsSavesAndReopens needs.
     */
    static <T extends Activity> T open(Class<T> type, String password) {
        Intent intent = new Intent().putExtra("Mac", MAC).putExtra("DeviceId", "A1").putExtra("Level", "0");
        if (password != null) intent.putExtra("Password", password);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Polls up to ten seconds for the latest dialog to be a showing AlertDialog whose title or
     * message equals text. Progress dialogs are skipped, and only the latest dialog is checked, so
     * one hidden behind a newer dialog is not found. On timeout it fails with the latest dialog
     * described.
     */
    static AlertDialog waitDialog(String text) throws InterruptedException {
        final AlertDialog[] found = new AlertDialog[1];
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog extends AlertDialog, so it has to be excluded explicitly.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                CharSequence title = shadowOf((AlertDialog) d).getTitle();
                CharSequence message = shadowOf((AlertDialog) d).getMessage();
                if (text.equals(String.valueOf(title)) || text.equals(String.valueOf(message))) found[0] = (AlertDialog) d;
            }
            return found[0] != null;
        }, 10000);
        if (found[0] == null) throw new AssertionError("no dialog " + text + ", latest: " + describe(ShadowDialog.getLatestDialog()));
        return found[0];
    }

    static String describe(Dialog d) {
        // Anything that is not an AlertDialog, null included, is described by String.valueOf.
        if (!(d instanceof AlertDialog)) return String.valueOf(d);
        return shadowOf((AlertDialog) d).getTitle() + " / " + shadowOf((AlertDialog) d).getMessage();
    }

    /**
     * The dialog's custom view must be an EditText; the value is set there and then accepted with
     * OK.
     */
    static void type(AlertDialog dialog, String value) {
        ((EditText) shadowOf(dialog).getView()).setText(value);
        ok(dialog);
    }

    /**
     * Idling the main looper runs the work the click posts before the test goes on.
     */
    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the whole decor view, so any view in the activity's window is found.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }
}
