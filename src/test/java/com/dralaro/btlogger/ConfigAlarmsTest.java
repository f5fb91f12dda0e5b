/*
 * Drives each device config screen's alarm page and its access key page through Robolectric,
 * checking that Confirm refuses bad limits with a dialog and hands good ones back to the screen.
 * Each screen is first opened with ConfigScreensTest.openFailed, so it stays open after its read
 * failed, and alarmPage then builds the activity the screen started for result. Values go in
 * through temp, which turns a number into positions on a whole-part spinner and a decimal spinner.
 * refused presses Confirm and expects the page to stay open; back presses it and delivers the
 * page's result to the screen. list reads the screen's public alarm list fields by reflection.
 */
package com.dralaro.btlogger;

import static com.dralaro.btlogger.ConfigScreensTest.ok;
import static com.dralaro.btlogger.ConfigScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSON;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_pages.BT03ConfigActivity;
import com.dralaro.btlogger.app_pages.BT06ConfigActivity;
import com.dralaro.btlogger.app_pages.BT07ConfigActivity;
import com.dralaro.btlogger.app_pages.ConfigAccessKeyActivity;
import com.dralaro.btlogger.app_pages.MTD801ConfigActivity;
import com.dralaro.btlogger.app_pages.TempU02bConfigActivity;
import com.dralaro.btlogger.app_pages.TempU06L80ConfigActivity;
import com.obvania.bluetooth.BleManager;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.TemperatureUnitType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The alarm pages and the access key page, reached from their config screens. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAlarmsTest {

    @Before
    public void setUp() {
        // The logger is installed before TestSupport.startApp, the same order
        // ConfigScreensTest.setUp uses.
        ConfigScreensTest.installLogger();
        TestSupport.startApp();
    }

    @After
    public void tearDown() {
        // Destroys the shared BleManager instance so no connection or device state carries into
        // the next test.
        BleManager.getInstance().destroy();
    }

    /** Single-block pages refuse out-of-range and misordered limits and return good ones to the screen. */
    @Test
    public void temperaturePagesRefuseBadLimitsAndReturnGoodOnes() throws Exception {
        // Each row holds the screen class, the count of negative whole degrees on its spinner, the
        // highest whole degree, and the string resource expected when low exceeds high; for BT03
        // and BT07 the range checked is -20.0 to 60.0.
        Object[][] pages = {{BT03ConfigActivity.class, 20, 60, R.string.l_053},
                {BT07ConfigActivity.class, 20, 60, R.string.l_053}, {TempU02bConfigActivity.class, 30, 60, R.string.l_353}};
        for (Object[] row : pages) {
            @SuppressWarnings("unchecked")
            Activity screen = ConfigScreensTest.openFailed((Class<? extends Activity>) row[0]);
            int minus = (Integer) row[1], max = (Integer) row[2];
            Activity page = alarmPage(screen);
            page.findViewById(R.id.rbtnAlarm).performClick();
            // Turning on the low switch leaves H1 checked as well, so both limits of block 1 are
            // checked on Confirm.
            page.findViewById(R.id.switchTempL1).performClick();
            assertTrue(isChecked(page, R.id.switchTempH1));
            // max + 0.5 goes just past the top: with minus 20 and max 60, temp picks whole
            // position 60 + 1 + 20 = 81 and decimal 5, and the refusal message is built from
            // -minus and max as doubles.
            temp(page, R.id.spinnerTempH1_1, R.id.spinnerTempH1_2, max + 0.5, minus);
            assertEquals("H1 " + page.getString(R.string.l_052) + " " + (double) -minus + " ~ " + (double) max + " "
                    + AppBase.GetTemperatureUnit(TemperatureUnitType.C), refused(page));
            // A low of 10 over a high of 5 is inside the range but misordered, which draws the
            // screen-specific string from row[3].
            temp(page, R.id.spinnerTempL1_1, R.id.spinnerTempL1_2, 10, minus);
            temp(page, R.id.spinnerTempH1_1, R.id.spinnerTempH1_2, 5, minus);
            assertEquals(page.getString((Integer) row[3]), refused(page));
            // -5.5 becomes whole position -5 + 20 = 15, because the cast truncates toward zero,
            // and decimal 5; with a high of 25 the pair is accepted.
            temp(page, R.id.spinnerTempL1_1, R.id.spinnerTempL1_2, -5.5, minus);
            temp(page, R.id.spinnerTempH1_1, R.id.spinnerTempH1_2, 25, minus);
            back(screen, page);
            // One entry comes back holding both limits of block 1, and the Alarms label changes to
            // l_015.
            List<AlarmSetting> list = list(screen, "TempAlarmList");
            assertEquals(1, list.size());
            assertEquals(-5.5, list.get(0).getL(), 0);
            assertEquals(25, list.get(0).getH(), 0);
            assertEquals(screen.getString(R.string.l_015), text(screen, R.id.txtAlarms));
        }
    }

    /** BT06 humidity, MTD801's three blocks and a TempU06L page. */
    @Test
    public void multiBlockPagesRefuseBadLimitsAndReturnGoodOnes() throws Exception {
        Activity bt06 = ConfigScreensTest.openFailed(BT06ConfigActivity.class);
        Activity page = alarmPage(bt06);
        page.findViewById(R.id.rbtnAlarm).performClick();
        // On the BT06 humidity spinners the position equals the value, as the later getL and getH
        // checks show, so positions 80 low and 40 high are misordered.
        page.findViewById(R.id.switchRhH1).performClick();
        ((Spinner) page.findViewById(R.id.spinnerRhL1)).setSelection(80);
        ((Spinner) page.findViewById(R.id.spinnerRhH1)).setSelection(40);
        assertEquals(page.getString(R.string.l_053), refused(page));
        ((Spinner) page.findViewById(R.id.spinnerRhL1)).setSelection(20);
        back(bt06, page);
        // BT06 fills only RhAlarmList; its temperature list stays null, which list passes through
        // unchanged.
        assertEquals(20, list(bt06, "RhAlarmList").get(0).getL(), 0);
        assertEquals(40, list(bt06, "RhAlarmList").get(0).getH(), 0);
        assertEquals(null, list(bt06, "TempAlarmList"));

        Activity mtd = ConfigScreensTest.openFailed(MTD801ConfigActivity.class);
        page = alarmPage(mtd);
        page.findViewById(R.id.rbtnAlarm).performClick();
        // MTD801 whole spinners carry 30 negative positions, so 70.5 is one step over the 70.0 top
        // and the range message starts as asserted.
        page.findViewById(R.id.switchTemperatureH1).performClick();
        temp(page, R.id.spinnerTemperatureH1_1_Val, R.id.spinnerTemperatureH1_2_Val, 70.5, 30);
        assertTrue(refused(page).startsWith("H1 " + page.getString(R.string.l_052) + " -30.0 ~ 70.0"));
        temp(page, R.id.spinnerTemperatureH1_1_Val, R.id.spinnerTemperatureH1_2_Val, 25, 30);
        // A low of 3 on the Temperature1 L2 switch is refused with l_233 and -10 is accepted;
        // after Confirm the H1 limit lands in IntTempAlarmList index 0 and this one in
        // ExtTempAlarmList index 1 with its enable flag set.
        page.findViewById(R.id.switchTemperature1L2).performClick();
        temp(page, R.id.spinnerTemperature1L2_1_Val, R.id.spinnerTemperature1L2_2_Val, 3, 30);
        assertEquals(page.getString(R.string.l_233), refused(page));
        temp(page, R.id.spinnerTemperature1L2_1_Val, R.id.spinnerTemperature1L2_2_Val, -10, 30);
        page.findViewById(R.id.switchHumidityH1).performClick();
        ((Spinner) page.findViewById(R.id.spinnerHumidityH1_Val)).setSelection(75);
        back(mtd, page);
        assertEquals(25, list(mtd, "IntTempAlarmList").get(0).getH(), 0);
        assertEquals(-10, list(mtd, "ExtTempAlarmList").get(1).getL(), 0);
        assertTrue(list(mtd, "ExtTempAlarmList").get(1).getL_Enable());
        assertEquals(75, list(mtd, "RhAlarmList").get(0).getH(), 0);

        Activity u06 = ConfigScreensTest.openFailed(TempU06L80ConfigActivity.class);
        page = alarmPage(u06);
        page.findViewById(R.id.rbtnAlarm).performClick();
        // The TempU06L80 spinners run from -80 to 80, so -80.5 picks whole position -80 + 80 = 0
        // and decimal 5, one step below the bottom, and is refused as L1 out of range.
        page.findViewById(R.id.switchL1).performClick();
        temp(page, R.id.spinnerL1_1, R.id.spinnerL1_2, -80.5, 80);
        assertTrue(refused(page).startsWith("L1 " + page.getString(R.string.l_052) + " -80.0 ~ 80.0"));
        temp(page, R.id.spinnerL1_1, R.id.spinnerL1_2, -75, 80);
        temp(page, R.id.spinnerH1_1, R.id.spinnerH1_2, -20, 80);
        back(u06, page);
        // This page returns two entries; the L1 and H1 set here both land in the first.
        List<AlarmSetting> list = list(u06, "TempAlarmList");
        assertEquals(2, list.size());
        assertEquals(-75, list.get(0).getL(), 0);
        assertEquals(-20, list.get(0).getH(), 0);
        assertEquals(u06.getString(R.string.l_015), text(u06, R.id.txtAlarms));
    }

    /** The key turned on with six digits and a level comes back; five digits are refused. */
    @Test
    public void accessKeyTakesSixDigitsAndALevel() throws Exception {
        // The Access Key row starts ConfigAccessKeyActivity for result; building it from that
        // intent lets back return its result to this screen.
        BT03ConfigActivity screen = ConfigScreensTest.openFailed(BT03ConfigActivity.class);
        screen.findViewById(R.id.txtAccessKey).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        ConfigAccessKeyActivity key = Robolectric.buildActivity(ConfigAccessKeyActivity.class, started).setup().get();
        key.findViewById(R.id.switchAccessKey).performClick();
        ((EditText) key.findViewById(R.id.etxtPassword)).setText("12345");
        key.findViewById(R.id.btnConfirm).performClick();
        // Five digits draw l_046 and the page stays open until the dialog is dismissed.
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(key.getString(R.string.l_046), shadowOf(refused).getMessage().toString());
        assertFalse(key.isFinishing());
        ok(refused);
        ((EditText) key.findViewById(R.id.etxtPassword)).setText("654321");
        ((Spinner) key.findViewById(R.id.spinnerPasswordLevel)).setSelection(1);
        back(screen, key);
        // Password and level arrive in the screen's public fields, and the Access Key label
        // changes to l_032.
        assertEquals("654321", screen.Config_Password);
        assertEquals(2, screen.Config_PasswordLevel);
        assertEquals(screen.getString(R.string.l_032), text(screen, R.id.txtAccessKey));
    }

    /**
     * Clicks the screen's Alarms row and builds an activity of whatever class the started intent
     * names, so one helper serves every device's alarm page. A missing class is rethrown as an
     * AssertionError, which fails the test without a checked exception.
     */
    static Activity alarmPage(Activity screen) {
        screen.findViewById(R.id.txtAlarms).performClick();
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        try {
            return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                    .asSubclass(Activity.class), started).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Confirms the page and hands its result back to the screen that started it. */
    static void back(Activity screen, Activity page) {
        // The result code and intent are the ones the page set on finishing; receiveResult replays
        // them into the screen, paired with the page's own start intent so Robolectric can match
        // the pending request.
        page.findViewById(R.id.btnConfirm).performClick();
        assertTrue(page.isFinishing());
        shadowOf(screen).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
    }

    /**
     * Presses Confirm expecting refusal: the page must not be finishing. The latest dialog's
     * message is returned after the dialog is dismissed with OK, so the next step starts with no
     * dialog showing.
     */
    static String refused(Activity page) {
        page.findViewById(R.id.btnConfirm).performClick();
        assertFalse(page.isFinishing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        ok(dialog);
        return message;
    }

    /** Picks a value on a whole-part spinner [-min..-1, "-0", 0..max] and its decimal spinner. */
    static void temp(Activity page, int wholeId, int decimalId, double value, int minus) {
        // The whole spinner holds minus negative entries, then "-0", then 0..max, so a negative
        // value sits at whole + minus and any other at whole + 1 + minus. Since the cast truncates
        // toward zero, -0.5 gives whole 0 and position minus, the "-0" entry. The decimal is the
        // tenths digit of the absolute fraction, rounded to absorb floating error.
        int whole = (int) value;
        ((Spinner) page.findViewById(wholeId)).setSelection(value < 0 ? whole + minus : whole + 1 + minus);
        ((Spinner) page.findViewById(decimalId)).setSelection((int) Math.round(Math.abs(value - whole) * 10));
    }

    /**
     * Works for any CompoundButton, whether switch or check box.
     */
    static boolean isChecked(Activity page, int id) {
        return ((android.widget.CompoundButton) page.findViewById(id)).isChecked();
    }

    /**
     * Reads a public field by name through reflection, then has fastjson serialize it and parse it
     * back into new AlarmSetting objects, so assertions work on typed copies; a null field stays
     * null.
     */
    @SuppressWarnings("unchecked")
    static List<AlarmSetting> list(Activity screen, String field) throws Exception {
        List<AlarmSetting> list = (List<AlarmSetting>) screen.getClass().getField(field).get(screen);
        return list == null ? null : JSON.parseArray(JSON.toJSONString(list), AlarmSetting.class);
    }
}
