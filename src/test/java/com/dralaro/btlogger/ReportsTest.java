/*
 * Robolectric tests for the report screens: the history list, the summary with its time filter,
 * the single and comparison charts, the table and the events list. Each test saves reports with
 * `store`, which runs `Generate` and `Create` and then finds the saved ID by `DeviceID`, so the
 * device IDs within one test must differ. The screens load their data off the calling thread, so
 * every check first polls with `TestSupport.waitFor`. `setUp` deletes the database file so each
 * test begins empty, and `tearDown` calls `AppBase.destroy`. The chart helpers read
 * MPAndroidChart's private data and marker fields by reflection.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.ReportHelper;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_pages.ChartActivity;
import com.dralaro.btlogger.app_pages.EventActivity;
import com.dralaro.btlogger.app_pages.InfoActivity;
import com.dralaro.btlogger.app_pages.MultChartActivity;
import com.dralaro.btlogger.app_pages.ReportActivity;
import com.dralaro.btlogger.app_pages.TableActivity;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.DateUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** History list, summary with time filter, chart, comparison, table and events. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    private static final long MINUTE = 60_000L;
    /** Not on a 128 s boundary in epoch seconds, so float-rounded times would show. */
    private static final long T0 = 1_700_000_037_000L;

    @Before
    public void setUp() {
        TestSupport.startApp();
        // ReportHelper.FolderPath is fixed by the first test; each test starts on an empty database
        new java.io.File(ReportHelper.FolderPath + ReportHelper.DatabaseName + ".db").delete();
    }

    @After
    public void tearDown() {
        AppBase.destroy();
    }

    // ---- history ----

    @Test
    public void historyListsNewestFirstOpensSummaryAndDeletes() throws Exception {
        // Four reports that begin at `T0`, +10, +20 and −10 minutes; `CreateTime` is always begin
        // + 60 min, so both times give the same order.
        int first = store(report("A10001", DeviceType.BT04, TemperatureUnitType.C, T0, 5, 6));
        store(report("A10002", DeviceType.BT04, TemperatureUnitType.C, T0 + 10 * MINUTE, 5, 6));
        int newest = store(report("A10003", DeviceType.BT04, TemperatureUnitType.C, T0 + 20 * MINUTE, 5, 6));
        store(report("A10004", DeviceType.BT04, TemperatureUnitType.C, T0 - 10 * MINUTE, 5, 6));
        // `openList` waits until all four rows are loaded.
        ReportActivity list = openList(4);

        // Newest first: A10003 (begin +20 min) heads the list and A10004 (begin −10 min) ends it.
        assertEquals("A10003", text(row(list, 0), R.id.labName));
        assertEquals("A10004", text(row(list, 3), R.id.labName));
        row(list, 0).performClick();
        // A tap opens the summary, passing the report ID as a string extra.
        Intent summary = shadowOf(list).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("" + newest, summary.getStringExtra("ReportId"));

        // long press deletes one (A10003)
        row(list, 0).performLongClick();
        assertEquals(list.getString(R.string.l_102), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The message names the report as `DeviceName(ID:DeviceID)`; `report()` sets `DeviceName`
        // to "Logger " + id.
        answer("Logger A10003(ID:A10003)", DialogInterface.BUTTON_POSITIVE);
        // Deletion finishes asynchronously; the test waits until the adapter holds three rows,
        // then checks the stored report is gone.
        assertTrue(TestSupport.waitFor(() -> list.getListAdapter().getCount() == 3, 10000));
        assertNull(AppBase.getReportHelperInstance().GetReport(newest));

        // tick two (A10002, A10001) and Delete
        row(list, 0).findViewById(R.id.checkBoxId).performClick();
        row(list, 1).findViewById(R.id.checkBoxId).performClick();
        list.findViewById(R.id.btnDelete).performClick();
        // Confirming the ticked rows asks with `l_113` before deleting both.
        answer(list.getString(R.string.l_113), DialogInterface.BUTTON_POSITIVE);
        assertTrue(TestSupport.waitFor(() -> list.getListAdapter().getCount() == 1, 10000));
        assertEquals("A10004", text(row(list, 0), R.id.labName));
        // A10001 was one of the two ticked rows; only A10004 remains.
        assertNull(AppBase.getReportHelperInstance().GetReport(first));
    }

    /** Compare's rules: nothing ticked (also before the list has loaded), more than five, mixed units. */
    @Test
    public void compareAndDeleteRefuseWithTheCodesMessages() throws Exception {
        // Five reports in ℃ at `T0`..`T0 + 4` min and one in °F at +9 min, so the °F report
        // becomes row 0.
        for (int i = 0; i < 5; i++) store(report("C2000" + i, DeviceType.BT04, TemperatureUnitType.C, T0 + i * MINUTE, 5, 6));
        store(report("F20009", DeviceType.BT04, TemperatureUnitType.F, T0 + 9 * MINUTE, 41, 42));
        ReportActivity list = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // within the first second, before the list has loaded
        list.findViewById(R.id.btnComparison).performClick();
        // With nothing ticked, Compare answers `l_220` and Delete answers `l_219`.
        answer(list.getString(R.string.l_220), DialogInterface.BUTTON_POSITIVE);
        list.findViewById(R.id.btnDelete).performClick();
        answer(list.getString(R.string.l_219), DialogInterface.BUTTON_POSITIVE);
        // Only now does the test wait for all six rows to load.
        assertTrue(TestSupport.waitFor(() -> list.getListAdapter().getCount() == 6, 10000));

        for (int i = 0; i < 6; i++) row(list, i).findViewById(R.id.checkBoxId).performClick();
        list.findViewById(R.id.btnComparison).performClick();
        // Six ticked is over the limit of five, so Compare answers `l_114`.
        answer(list.getString(R.string.l_114), DialogInterface.BUTTON_POSITIVE);
        row(list, 1).findViewById(R.id.checkBoxId).performClick(); // five left, one in F
        list.findViewById(R.id.btnComparison).performClick();
        // Five ticked but mixed ℃ and °F gives `l_275`; neither refusal starts a screen.
        answer(list.getString(R.string.l_275), DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(list).getNextStartedActivity());

        row(list, 0).findViewById(R.id.checkBoxId).performClick(); // the F one (newest) off
        list.findViewById(R.id.btnComparison).performClick();
        Intent compare = shadowOf(list).getNextStartedActivity();
        assertEquals(MultChartActivity.class.getName(), compare.getComponent().getClassName());
        // Four ℃ reports are ticked, and all four IDs go to the comparison screen as an integer
        // list.
        assertEquals(4, compare.getIntegerArrayListExtra("ReportIds").size());
    }

    /** A save that fails rolls back its new tables, and the same logger's next save still stores its readings. */
    @Test
    public void failedSaveLeavesTheNextSaveWorking() throws Exception {
        // The second temperature is NaN, and `Create` is expected to report failure for this
        // report.
        Report broken = report("B04999", DeviceType.BT04, TemperatureUnitType.C, T0, 5.0, Double.NaN);
        broken.Generate();
        assertFalse(AppBase.getReportHelperInstance().Create(broken));
        // The same logger's `DeviceID` and `Mac` are saved again with valid values, and both
        // readings read back.
        int id = store(report("B04999", DeviceType.BT04, TemperatureUnitType.C, T0, 5.0, 6.0));
        assertEquals(2, AppBase.getReportHelperInstance().GetReport(id).DataList.size());
    }

    // ---- summary and time filter ----

    @Test
    public void summaryShowsTheReportAndTheFilterNarrowsIt() throws Exception {
        int id = store(probeReport());
        InfoActivity info = openSummary(id);

        assertEquals("Logger M80101", text(info, R.id.labDeviceName));
        assertEquals("M80101", text(info, R.id.labDeviceID));
        assertEquals("C0:00:00:00:00:01", text(info, R.id.labMac));
        assertEquals("V2.1", text(info, R.id.labFirmwareVersion));
        // Temperatures 5, 9, 9.5, 6, 1.5, 5 give min 1.5, max 9.5 and mean 36 / 6 = 6.0.
        assertEquals("1.5℃", text(info, R.id.labTemperatureMin));
        assertEquals("9.5℃", text(info, R.id.labTemperatureMAX));
        assertEquals("6.0℃", text(info, R.id.labTemperatureAverage));
        // Mean kinetic temperature is only range-checked: above the mean of 6.0 and below the max
        // of 9.5.
        double mkt = Double.parseDouble(text(info, R.id.labTemperatureMKT).replace("℃", ""));
        assertTrue("MKT " + mkt, mkt > 6.0 && mkt < 9.5);
        // Humidity 40, 50, 50, 80, 50, 60 gives min 40, max 80 and mean 330 / 6 = 55.
        assertEquals("40.0%", text(info, R.id.labHumidityMin));
        assertEquals("80.0%", text(info, R.id.labHumidityMAX));
        assertEquals("55.0%", text(info, R.id.labHumidityAverage));
        assertEquals(View.VISIBLE, info.findViewById(R.id.layoutTemperature1).getVisibility());
        // The second probe's readings −18, −17, −19, −16, −18, −20 give min −20 and max −16.
        assertEquals("-20.0℃", text(info, R.id.labTemperature1Min));
        assertEquals("-16.0℃", text(info, R.id.labTemperature1MAX));
        assertEquals(AppBase.GetShowDateTime(T0), text(info, R.id.labBeginTime));
        // The sixth reading at `T0 + 5` minutes is the end; `LoggingInterval` 60 shows as one
        // minute.
        assertEquals(AppBase.GetShowDateTime(T0 + 5 * MINUTE), text(info, R.id.labEndTime));
        assertEquals("6", text(info, R.id.labTotalCount));
        assertEquals("00h 01m 00s ", text(info, R.id.labLogInterval));
        assertEquals(info.getString(R.string.l_094), text(info, R.id.labStartMode));
        assertEquals(info.getString(R.string.l_097), text(info, R.id.labStopMode));
        String alarm = info.getString(R.string.l_076), normal = info.getString(R.string.l_075);
        assertEquals("H1: " + info.getString(R.string.l_090) + " 8.0℃", text(info, R.id.labTempH1));
        assertEquals(alarm, text(info, R.id.labTempH1_Status));     // 2 readings over 8 for 120 s > 60 s
        // Only the 1.5 reading falls under the low limit of 2.
        assertEquals("1", text(info, R.id.labTempL1_TotalCount));
        assertEquals(normal, text(info, R.id.labTempL1_Status));    // 60 s under 2 is not > 120 s
        // The second probe's limits, −19.5 and −16.5, have zero delays; −20 is under the low limit
        // and −16 is over the high limit.
        assertEquals(alarm, text(info, R.id.labTemp1H1_Status));
        assertEquals(alarm, text(info, R.id.labTemp1L1_Status));
        // The humidity reading of 80 exceeds the enabled high limit of 70.
        assertEquals(alarm, text(info, R.id.labRhH1_Status));
        assertEquals("L1 ", text(info, R.id.labRhL1));               // disabled limit

        // narrow to minutes 1..3
        filter(info, T0 + MINUTE, T0 + 3 * MINUTE);
        // Minutes 1..3 keep readings 9.0, 9.5 and 6.0, so the count becomes 3, with max 9.5 and
        // min 6.0.
        assertTrue(TestSupport.waitFor(() -> "3".equals(text(info, R.id.labTotalCount)), 10000));
        assertEquals("9.5℃", text(info, R.id.labTemperatureMAX));
        assertEquals("6.0℃", text(info, R.id.labTemperatureMin));
        info.findViewById(R.id.btnTable).performClick();
        Intent table = shadowOf(info).getNextStartedActivity();
        // The table screen receives the active filter as `"begin,end"` milliseconds.
        assertEquals((T0 + MINUTE) + "," + (T0 + 3 * MINUTE), table.getStringExtra("Filter"));

        // a range reaching outside the data: the code's tip
        filter(info, T0 - 60 * MINUTE, T0 + 3 * MINUTE);
        // From `T0 − 60` min to `T0 + 3` min keeps readings 0..3, so the count is 4, and the
        // `l_330` toast appears.
        assertTrue(TestSupport.waitFor(() -> "4".equals(text(info, R.id.labTotalCount))
                && info.getString(R.string.l_330).equals(ShadowToast.getTextOfLatestToast()), 10000));
    }

    // ---- chart ----

    @Test
    public void chartDrawsLinesLimitLinesAndMarksAndTheSecondProbe() throws Exception {
        int id = store(probeReport());
        InfoActivity info = openSummary(id);

        info.findViewById(R.id.btnChart).performClick();
        // The intent that the chart button started is used to build the chart screen.
        ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        LineChart view = chart.findViewById(R.id.chart);
        // Polls until the chart's data field is set, which happens once loading ends.
        assertTrue(TestSupport.waitFor(() -> data(view) != null, 10000));
        List<ILineDataSet> sets = data(view).getDataSets();
        // One dataset is for temperature and one for humidity.
        assertEquals(2, sets.size());
        assertEquals("[" + chart.getString(R.string.l_356) + "]" + chart.getString(R.string.l_045) + "℃", sets.get(0).getLabel());
        // Index 2 holds 9.5 in the temperature set, and index 3 holds 80 in the humidity set.
        assertEquals(9.5f, sets.get(0).getEntryForIndex(2).getY(), 0.001f);
        assertEquals(chart.getString(R.string.l_087) + "%", sets.get(1).getLabel());
        assertEquals(80f, sets.get(1).getEntryForIndex(3).getY(), 0.001f);
        // The temperature lines are high 8.0 and low 2.0 and the humidity line is high 70.0;
        // humidity's low limit is disabled, so no `l_312` line appears.
        assertEquals("[l_109H1:8.0℃, l_110L1:2.0℃, l_311H1:70.0%]",
                labels(view.getAxisLeft().getLimitLines(), chart).toString());
        assertEquals(1, view.getXAxis().getLimitLines().size());          // the mark
        // The mark is the reading at index 2 in `probeReport`, and its line sits at x = 2.
        assertEquals(2f, view.getXAxis().getLimitLines().get(0).getLimit(), 0f);
        assertEquals(Color.GREEN, view.getXAxis().getLimitLines().get(0).getLineColor());

        // the second probe, from the summary's second chart
        info.findViewById(R.id.linearLayoutChart1).performClick();
        ChartActivity chart1 = Robolectric.buildActivity(ChartActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        LineChart view1 = chart1.findViewById(R.id.chart);
        assertTrue(TestSupport.waitFor(() -> data(view1) != null, 10000));
        sets = data(view1).getDataSets();
        // The second probe's chart draws only that probe's temperatures.
        assertEquals(1, sets.size());
        assertEquals("[" + chart.getString(R.string.l_357) + "]" + chart.getString(R.string.l_045) + "℃", sets.get(0).getLabel());
        // Index 3 of the second probe is −16; the limit lines come from `TempAlarmList1`.
        assertEquals(-16f, sets.get(0).getEntryForIndex(3).getY(), 0.001f);
        assertEquals("[l_109H1:-16.5℃, l_110L1:-19.5℃]", labels(view1.getAxisLeft().getLimitLines(), chart).toString());
    }

    /** Shown in °F, a report kept in ℃ gets its limit lines and axis in °F too, like its points. */
    @Test
    public void chartInAnotherDisplayUnitConvertsLimitLinesAndAxis() throws Exception {
        // The report is kept in ℃, with readings 5 and 6 and an enabled low limit of 2 and high
        // limit of 8.
        Report r = report("F40001", DeviceType.BT04, TemperatureUnitType.C, T0, 5, 6);
        r.TempAlarmList.add(new AlarmSetting(true, 2, true, 8, 0, 0, 0, 0));
        int id = store(r);
        // The global display settings are saved here and restored in `finally`, so later tests see
        // the original unit.
        boolean enable = AppConfig.EnableTemperatureUnit;
        TemperatureUnitType unit = AppConfig.TemperatureUnitTypeID;
        try {
            AppConfig.EnableTemperatureUnit = true;
            AppConfig.TemperatureUnitTypeID = TemperatureUnitType.F;
            Intent intent = new Intent(AppBase.context, ChartActivity.class).putExtra("ReportId", "" + id);
            ChartActivity chart = Robolectric.buildActivity(ChartActivity.class, intent).setup().get();
            LineChart view = chart.findViewById(R.id.chart);
            assertTrue(TestSupport.waitFor(() -> data(view) != null, 10000));
            // 6 ℃ × 1.8 + 32 = 42.8 °F.
            assertEquals(42.8f, data(view).getDataSets().get(0).getEntryForIndex(1).getY(), 0.001f);
            List<LimitLine> lines = view.getAxisLeft().getLimitLines();
            assertEquals(46.4f, lines.get(0).getLimit(), 0.001f);   // H 8 ℃
            // 8 ℃ gives 46.4 °F and 2 ℃ gives 35.6 °F; the axis minimum is then 35.6 − 0.1 × (50 −
            // 35.6) = 34.16.
            assertEquals(35.6f, lines.get(1).getLimit(), 0.001f);   // L 2 ℃
            // lowest line 35.6 °F, highest humidity 50: 10% of the span below 35.6
            assertEquals(34.16f, view.getAxisLeft().getAxisMinimum(), 0.01f);
        } finally {
            AppConfig.EnableTemperatureUnit = enable;
            AppConfig.TemperatureUnitTypeID = unit;
        }
    }

    // ---- comparison ----

    @Test
    public void compareDrawsOneLinePerReportWithExactTimes() throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        // The first report has three readings from `T0`. The second starts 61 s later, off the
        // minute, with readings 7 and 8.
        ids.add(store(report("D30001", DeviceType.BT04, TemperatureUnitType.C, T0, 4, 5, 6)));
        ids.add(store(report("D30002", DeviceType.BT04, TemperatureUnitType.C, T0 + 61_000, 7, 8)));
        Intent intent = new Intent(AppBase.context, MultChartActivity.class);
        Bundle bundle = new Bundle();
        bundle.putIntegerArrayList("ReportIds", ids);
        intent.putExtras(bundle);
        MultChartActivity compare = Robolectric.buildActivity(MultChartActivity.class, intent).setup().get();
        LineChart view = compare.findViewById(R.id.chart);
        assertTrue(TestSupport.waitFor(() -> data(view) != null, 10000));

        List<ILineDataSet> sets = data(view).getDataSets();
        assertEquals(2, sets.size());
        // Each comparison line is labelled `DeviceID-SerialID`.
        assertEquals("D30001-000001", sets.get(0).getLabel());
        assertEquals(3, sets.get(0).getEntryCount());
        assertEquals(8f, sets.get(1).getEntryForIndex(1).getY(), 0f);
        // the axis and the marker tell each reading's own second
        Entry second = sets.get(1).getEntryForIndex(0);
        long when = T0 + 61_000;
        // The axis label of the second report's first point must give its exact second, not a
        // rounded one.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(when)),
                view.getXAxis().getFormattedLabel(second.getX()));
        assertTrue(markerText(view, second).contains(AppBase.GetShowDateTime(when)));

        // Switching to the second unit redraws both reports as humidity; index 1 of the first
        // report is 40 + 10 = 50.
        compare.findViewById(R.id.rbtnUnit1).performClick();
        sets = data(view).getDataSets();
        assertEquals(2, sets.size());
        assertEquals(50f, sets.get(0).getEntryForIndex(1).getY(), 0f);   // humidity
        assertTrue(markerText(view, sets.get(0).getEntryForIndex(1)).contains("50.0%"));
    }

    // ---- table ----

    @Test
    public void tableHasOneRowPerReadingWithTheSecondProbe() throws Exception {
        int id = store(probeReport());
        InfoActivity info = openSummary(id);
        info.findViewById(R.id.btnTable).performClick();
        TableActivity table = Robolectric.buildActivity(TableActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertTrue(TestSupport.waitFor(() -> table.getListAdapter() != null, 10000));

        // There is one row per reading, and the second probe's column is shown.
        assertEquals(6, table.getListAdapter().getCount());
        assertEquals(View.VISIBLE, table.findViewById(R.id.layoutTemperatureName1).getVisibility());
        View third = row(table, 2);
        // The third row shows the reading's own ID, `i + 1` = 3, with 9.5 ℃, 50 % and −19 ℃.
        assertEquals("3", text(third, R.id.labID));
        assertEquals(AppBase.GetShowDateTime(T0 + 2 * MINUTE), text(third, R.id.labDataTime));
        assertEquals("9.5℃", text(third, R.id.labTemperature));
        assertEquals("50.0%", text(third, R.id.labHumidity));
        assertEquals("-19.0℃", text(third, R.id.labTemperature1));
    }

    @Test
    public void tableOfAMissingReportSaysNoDataAndCloses() throws Exception {
        // The database is empty after `setUp`, so no report has ID 999.
        Intent intent = new Intent(AppBase.context, TableActivity.class).putExtra("ReportId", "999");
        TableActivity table = Robolectric.buildActivity(TableActivity.class, intent).setup().get();
        assertTrue(TestSupport.waitFor(table::isFinishing, 10000));
        assertEquals(table.getString(R.string.l_043), ShadowToast.getTextOfLatestToast());
    }

    // ---- events ----

    @Test
    public void eventsListTheMarksWithTheirTimes() throws Exception {
        Report report = probeReport();
        // Reading 5 becomes a second mark, beside the one at index 2 that `probeReport` sets.
        report.DataList.get(5).setDataTypeID(LoggingData.DataType.Mark);
        int id = store(report);
        InfoActivity info = openSummary(id);
        info.findViewById(R.id.btnEvents).performClick();
        EventActivity events = Robolectric.buildActivity(EventActivity.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertTrue(TestSupport.waitFor(() -> events.getListAdapter() != null, 10000));

        assertEquals(2, events.getListAdapter().getCount());
        View mark = row(events, 1);
        assertEquals(events.getString(R.string.l_163), text(mark, R.id.labDescription));
        assertEquals(AppBase.GetShowDateTime(T0 + 5 * MINUTE), text(mark, R.id.labDateTime));
        // Events come in time order: the mark at minute 2, then the one at minute 5.
        assertEquals(AppBase.GetShowDateTime(T0 + 2 * MINUTE), text(row(events, 0), R.id.labDateTime));
    }

    // ---- data and helpers ----

    /** A report of one reading a minute from begin; humidity 40, 50, 60, ... */
    private static Report report(String id, DeviceType type, TemperatureUnitType unit, long begin, double... temps) {
        // One reading is made per value in `temps`. The second probe is fixed at −18, and humidity
        // rises 10 per reading from 40.
        Report r = new Report();
        r.DeviceID = id;
        r.SerialID = "000001";
        r.DeviceTypeID = type;
        r.DeviceName = "Logger " + id;
        r.Version = "V2.1";
        // The last two characters of the ID end the `Mac`; for example, M80101 gives
        // `C0:00:00:00:00:01`.
        r.Mac = "C0:00:00:00:00:" + id.substring(id.length() - 2);
        r.TemperatureUnitTypeID = unit;
        r.LoggingInterval = 60;
        r.StartMode = 1;
        r.RecordStatus = DeviceRecordType.Stop;
        r.CreateTime = begin + 60 * MINUTE;
        for (int i = 0; i < temps.length; i++) {
            r.DataList.add(new LoggingData(i + 1, temps[i], -18, 40 + 10 * i, LoggingData.DataType.Normal, begin + i * MINUTE));
        }
        return r;
    }

    /** An MTD801 report with its second probe, a mark at reading 3 and limits on all three channels. */
    private static Report probeReport() {
        // No temperatures are passed, so `DataList` starts empty and the loop below fills all six
        // readings.
        Report r = report("M80101", DeviceType.MTD801, TemperatureUnitType.C, T0);
        double[] t = {5.0, 9.0, 9.5, 6.0, 1.5, 5.0}, t1 = {-18, -17, -19, -16, -18, -20}, h = {40, 50, 50, 80, 50, 60};
        for (int i = 0; i < t.length; i++) {
            r.DataList.add(new LoggingData(i + 1, t[i], t1[i], h[i],
                    i == 2 ? LoggingData.DataType.Mark : LoggingData.DataType.Normal, T0 + i * MINUTE));
        }
        r.TempAlarmList.add(new AlarmSetting(true, 2, true, 8, 0, 120, 0, 60));
        r.TempAlarmList1.add(new AlarmSetting(true, -19.5, true, -16.5, 0, 0, 0, 0));
        r.RhAlarmList.add(new AlarmSetting(false, 0, true, 70, 0, 0, 0, 0));
        return r;
    }

    /**
     * Finds the saved ID by the first report with the same `DeviceID` in `GetReports(0, 0)`, and
     * fails the test if none is found.
     */
    private static int store(Report r) {
        r.Generate();
        assertTrue(AppBase.getReportHelperInstance().Create(r));
        for (Report saved : AppBase.getReportHelperInstance().GetReports(0, 0)) {
            if (saved.DeviceID.equals(r.DeviceID)) return saved.ID;
        }
        throw new AssertionError("not saved");
    }

    private static ReportActivity openList(int count) throws Exception {
        ReportActivity list = Robolectric.buildActivity(ReportActivity.class).setup().get();
        // Waits up to 10 s for the expected row count; the list loads asynchronously.
        assertTrue(TestSupport.waitFor(() -> list.getListAdapter().getCount() == count, 10000));
        return list;
    }

    private static InfoActivity openSummary(int id) throws Exception {
        Intent intent = new Intent(AppBase.context, InfoActivity.class).putExtra("ReportId", "" + id);
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // The summary counts as loaded once the device name shows, since every `report()` name
        // starts with "Logger".
        assertTrue(TestSupport.waitFor(() -> text(info, R.id.labDeviceName).startsWith("Logger"), 10000));
        return info;
    }

    /** Opens the filter dialog, types the range and presses OK. */
    private static void filter(InfoActivity info, long begin, long end) throws Exception {
        info.findViewById(R.id.btnFilter).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        // Walks the dialog's views in order; the first two text fields are taken as begin and end.
        collect(dialog.getWindow().getDecorView(), fields);
        // The times are typed in `DateUtil.ToString`'s format, so the dialog can read them back.
        fields.get(0).setText(DateUtil.ToString(begin));
        fields.get(1).setText(DateUtil.ToString(end));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * A depth-first, pre-order walk that collects the `EditText`s in layout order.
     */
    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** Checks the latest dialog's message and presses a button. */
    private static void answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
    }

    /** The row view the list's adapter gives for a position. */
    private static View row(ListActivity activity, int position) {
        ListView list = activity.getListView();
        // A `null` convertView asks the adapter for a fresh row rather than a recycled one, so
        // each call reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Limit line labels with the strings put back to their names. */
    private static List<String> labels(List<LimitLine> lines, Activity a) {
        List<String> out = new ArrayList<>();
        for (LimitLine line : lines) {
            // Localized strings are turned back into their resource names, so the expected text
            // does not depend on the locale.
            out.add(line.getLabel().replace(a.getString(R.string.l_109), "l_109").replace(a.getString(R.string.l_110), "l_110")
                    .replace(a.getString(R.string.l_311), "l_311").replace(a.getString(R.string.l_312), "l_312"));
        }
        return out;
    }

    private static LineData data(LineChart chart) {
        // Returns the chart's current data, or `null` while it has not been loaded yet.
        return (LineData) field(chart, "mData");
    }

    /** Taps the entry's point and draws the chart; returns the marker's text. */
    private static String markerText(LineChart chart, Entry entry) {
        // Drawing first lays out the chart, so the transformer below gives real pixel positions.
        chart.getChartBitmap();
        float x = chart.getTransformer(YAxis.AxisDependency.LEFT).xToPixel(entry.getX());
        float y = chart.getTransformer(YAxis.AxisDependency.LEFT).yToPixel(entry.getY());
        // A press and release at the entry's pixel make a tap that highlights that point.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Drawing again lets the marker fill its text for the highlighted entry.
        chart.getChartBitmap();
        MarkerView marker = (MarkerView) field(chart, "mMarker");
        return ((TextView) marker.findViewById(R.id.labContent)).getText().toString();
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test rather than forcing callers to handle checked
            // exceptions.
            throw new AssertionError(e);
        }
    }
}
