package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.Model.Report;
import com.dralaro.btlogger.app_pages.BlePrintActivity;
import com.dralaro.btlogger.stubs.PrinterStandIn;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Print a stored report on a paired Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class ReportPrintTest {
    /**
     * Epoch milliseconds of the first reading; `store` spaces the readings one minute apart, from
     * `T0` to `T0 + 99` minutes.
     */
    private static final long T0 = 1700000000000L;
    private Application app;
    private PrinterStandIn printer;
    private BlePrintActivity screen;

    @Before
    public void setUp() throws Exception {
        app = TestSupport.startApp();
        // Granted on the shadowed application before any screen opens, so the print screen starts
        // with Bluetooth access.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The address and name given here are the texts the row and confirmation-dialog assertions
        // expect.
        printer = new PrinterStandIn("00:11:22:33:44:55", "Receipt printer");
    }

    @Test
    public void chosenPrinterPrintsTheReport() throws Exception {
        Report report = store();
        View row = choosePrinter(report);
        assertEquals("Receipt printer", ((TextView) row.findViewById(R.id.txtName)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) row.findViewById(R.id.txtMacAddress)).getText().toString());
        confirm();

        // Printing finishes asynchronously, so the test polls for up to 10 s for the closing
        // banner before checking the rest of the output.
        assertTrue(TestSupport.waitFor(() -> printer.printed().contains("************* END *************"), 10000));
        String printed = printer.printed();
        assertTrue(printed, printed.contains(screen.getString(R.string.l_221) + ": BT04\n"));
        // The last reading, `i = 99`, gives 4 + 9.9 = 13.9 and 50 + 19.8 = 69.8; this line checks
        // those values.
        assertTrue(printed, printed.contains(screen.getString(R.string.l_176) + " 13.9℃(Temp)/69.8%RH(Humidity)\n"));
        // Reading `i = 0` gives 4.0 and 50.0, and reading 99 gives the last row at `T0 + 99`
        // minutes.
        assertTrue(printed, printed.contains(AppBase.GetShowDateTime(T0) + "  4.0 50.0\n"));
        assertTrue(printed, printed.contains(AppBase.GetShowDateTime(T0 + 99 * 60000L) + "  13.9 69.8\n"));
    }

    @Test
    public void refusedConnectionSaysSo() throws Exception {
        // Set before the printer is chosen, so the connection attempt made after confirmation
        // fails.
        printer.refuseConnection();
        choosePrinter(store());
        confirm();
        assertTrue(TestSupport.waitFor(() -> screen.getString(R.string.l_029).equals(ShadowToast.getTextOfLatestToast()), 10000));
        // Nothing reaches the printer when its connection is refused.
        assertEquals("", printer.printed());
    }

    /** Stores a report of 100 readings a minute apart through the app's own report store. */
    private Report store() {
        Report report = new Report();
        report.DeviceID = "L7";
        report.SerialID = "7";
        report.DeviceTypeID = DeviceType.BT04;
        report.Version = "1.2";
        report.Mac = "AA:BB:CC:00:11:22";
        report.LoggingInterval = 60;
        report.RecordStatus = DeviceRecordType.Stop;
        report.Description = "Cold room";
        for (int i = 0; i < 100; i++) {
            // Temperature rises by 0.1 and humidity by 0.2 per reading, so the first and last
            // values are easy to predict.
            report.DataList.add(new LoggingData(i, 4 + i / 10.0, 50 + i / 5.0, LoggingData.DataType.Normal, T0 + i * 60000L));
        }
        report.Generate();
        assertTrue(AppBase.getReportHelperInstance().Create(report));
        // The stored ID is read back by `Mac` and `SerialID` rather than taken from the object
        // passed to `Create`.
        report.ID = AppBase.getReportHelperInstance().GetReport(report.Mac, report.SerialID).ID;
        return report;
    }

    /** Opens the print screen as the report screen does; discovery finds the printer; the user taps its row. */
    private View choosePrinter(Report report) throws Exception {
        // The print screen receives the report ID as a string and the time filter as `"begin,end"`
        // milliseconds.
        Intent intent = new Intent(app, BlePrintActivity.class)
                .putExtra("ReportId", "" + report.ID).putExtra("Filter", report.BeginTime + "," + report.EndTime);
        screen = Robolectric.buildActivity(BlePrintActivity.class, intent).setup().get();
        Thread.sleep(1100); // the list redraws at most once a second
        printer.discoveredBy(screen);
        ListView list = screen.getListView();
        // Waits up to 5 s for the discovered printer to appear as the list's only row.
        assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 1, 5000));
        View row = list.getChildAt(0);
        // Tapping the row opens the confirmation dialog that `confirm` reads.
        row.performClick();
        return row;
    }

    private void confirm() {
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is `l_318` formatted with the chosen printer's name.
        assertEquals(screen.getString(R.string.l_318, "Receipt printer"), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
