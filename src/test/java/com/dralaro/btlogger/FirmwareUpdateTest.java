/*
 * Drives the two firmware update screens under Robolectric against a LoggerStandIn that answers
 * over the app's Bluetooth layer. DFUNActivity streams a downloaded .bin over the DFU data
 * characteristic, and DFUActivity unlocks the logger and starts DfuService for a .zip. Each test
 * opens a screen with the extras built by open(), then polls with until(), which advances the main
 * looper's clock while the app's worker threads run in real time. The outcome is read from the
 * latest alert dialog through message(). Tests that reconnect reset ShadowAlertDialog and destroy
 * BleManager first, so a stale dialog or connection is not picked up.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.Model.Firmware;
import com.dralaro.btlogger.app_pages.DFUActivity;
import com.dralaro.btlogger.app_pages.DFUNActivity;
import com.dralaro.btlogger.stubs.LoggerStandIn;
import com.obvania.bluetooth.BleManager;
import com.obvania.devices.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Firmware update, vendor .bin (DFUNActivity) and Nordic zip (DFUActivity). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Address the logger is installed under. open() passes it lowercased as the Mac extra, and the
     * zip test expects this uppercase form back in the DfuService Intent.
     */
    private static final String MAC = "C0:11:22:33:44:66";
    /**
     * Characteristic whose first write the zip test checks as the password sent before the Nordic
     * service starts.
     */
    private static final String PASSWORD_CHR = "27763B13-999C-4D6A-9FC4-C7272BE10900";

    @Before
    public void setUp() throws Exception {
        TestSupport.startApp();
        // The release list is fetched only while AppPublish.PublishVersion is unset, so later
        // tests reuse the list loaded earlier. fetchReleaseList must report
        // AppPublish.PARSESUCCWSS, or setup fails.
        if (AppPublish.PublishVersion == null) assertEquals(AppPublish.PARSESUCCWSS, SettingsTest.fetchReleaseList());
    }

    @After
    public void tearDown() {
        // Destroying BleManager and AppBase after each test means the next test's startApp and
        // open() build them again rather than reusing this test's connection.
        BleManager.getInstance().destroy();
        AppBase.destroy();
    }

    // ---- .bin with the logger already in update mode ----

    @Test
    public void binUpdateStreamsTheDownloadedFileToTheLogger() throws Exception {
        // The logger offers only the plain DFU service. IsInterrupt 1 opens the screen for a
        // logger already in update mode, and the first dialog shown ends the update.
        LoggerStandIn logger = dfuLogger("BT06");
        DFUNActivity screen = open(DFUNActivity.class, "BT06", 1);
        // Waits up to 30 s of real time, advancing the app's clock 10 ms per turn, for the result
        // dialog; l_300 is the message a completed transfer ends on.
        assertTrue(until(() -> message() != null, 30000, 10));
        assertEquals(screen.getString(R.string.l_300), message());

        // The file saved in AppBase.DfuFolderPath must equal, byte for byte, the copy under the
        // btlogger.stubs folder that the download was served from.
        byte[] file = Files.readAllBytes(new File(AppBase.DfuFolderPath, "BT06V1.7.bin").toPath());
        byte[] served = Files.readAllBytes(new File(System.getProperty("btlogger.stubs"), "publish/DFU/BT06V1.7.bin").toPath());
        assertArrayEquals(served, file);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Concatenating every write to DFU_DATA in order must rebuild the whole file, and more
        // than one write shows it went out in chunks.
        for (byte[] chunk : logger.getWrites(LoggerStandIn.DFU_DATA)) received.write(chunk);
        assertArrayEquals(file, received.toByteArray());
        assertTrue(logger.getWrites(LoggerStandIn.DFU_DATA).size() > 1);
        // After completion the progress label reads l_298, the bar sits at 100 and the speed label
        // ends in Kb/s.
        assertEquals(screen.getString(R.string.l_298), text(screen, R.id.txtProgress));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbarProgress)).getProgress());
        assertTrue(text(screen, R.id.txtSpeed).endsWith("Kb/s"));

        // a logger in update mode that no longer answers: the update ends on the failure message
        ShadowAlertDialog.reset();
        // The dialog record is reset so message() cannot return the earlier l_300 dialog, and
        // BleManager is destroyed so the second screen opens a new connection to a logger that now
        // refuses it.
        BleManager.getInstance().destroy();
        logger.setConnectable(false);
        DFUNActivity unanswered = open(DFUNActivity.class, "BT06", 1);
        // Waits up to 60 s of real time and advances 200 ms of app time per turn, so connection
        // timeouts measured on the app's clock elapse quickly; l_301 is expected and IsUpgrading
        // must be cleared.
        assertTrue(until(() -> message() != null, 60000, 200));
        assertEquals(unanswered.getString(R.string.l_301), message());
        assertFalse(unanswered.IsUpgrading);
    }

    // ---- .bin through the bt06 unlock path, and a logger that does not answer ----

    @Test
    public void binUpdateThroughTheConfigPathEndsOnTheFailureMessages() throws Exception {
        LoggerStandIn logger = dfuLogger("BT03");
        // IsInterrupt 0 sends the BT03 screen down its config path. The logger connects, but the
        // update stops on l_301 before any DFU data is written.
        DFUNActivity screen = open(DFUNActivity.class, "BT03", 0);
        assertTrue(until(() -> message() != null, 30000, 10));
        assertTrue(logger.isConnected());
        assertEquals(screen.getString(R.string.l_301), message());   // the bt06 constants are blank
        assertTrue(logger.getWrites(LoggerStandIn.DFU_DATA).isEmpty());

        ShadowAlertDialog.reset();
        // Same reset as in the .bin test. With no connection on this path the screen ends on l_029
        // instead of l_301, and IsUpgrading is false again.
        BleManager.getInstance().destroy();
        logger.setConnectable(false);
        DFUNActivity unanswered = open(DFUNActivity.class, "BT03", 0);
        assertTrue(until(() -> message() != null, 30000, 200));
        assertEquals(unanswered.getString(R.string.l_029), message());
        assertFalse(unanswered.IsUpgrading);
    }

    // ---- zip update through the Nordic service ----

    @Test
    public void zipUpdateRunsTheNordicServiceToTheEnd() throws Exception {
        // The BT05 offers the BT04 service and also the secure DFU service, whose control and
        // packet characteristics DfuService drives.
        Application app = RuntimeEnvironment.getApplication();
        LoggerStandIn logger = new LoggerStandIn(MAC, "BT05")
                .addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS)
                .addService(LoggerStandIn.SECURE_DFU_SERVICE, LoggerStandIn.SECURE_DFU_CONTROL, LoggerStandIn.SECURE_DFU_PACKET)
                .install();
        // -1 leaves the IsInterrupt extra out. The one-slot array lets the lambda keep the Intent
        // it pulls, because getNextStartedService removes each Intent it returns.
        DFUActivity screen = open(DFUActivity.class, "BT05", -1);
        final Intent[] started = new Intent[1];
        assertTrue(until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null, 30000, 10));

        // The first password write is the six bytes 1 to 6, while open() passed the Password extra
        // 123456.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, logger.getWrites(PASSWORD_CHR).get(0));
        assertEquals(DfuService.class.getName(), started[0].getComponent().getClassName());
        assertEquals(MAC, started[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        String zip = started[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH);
        // DfuFolderPath is joined by plain concatenation, so it ends in a separator. The zip saved
        // there must equal the copy it was served from.
        assertEquals(AppBase.DfuFolderPath + "BT05V2.2.zip", zip);
        byte[] served = Files.readAllBytes(new File(System.getProperty("btlogger.stubs"), "publish/DFU/BT05V2.2.zip").toPath());
        assertArrayEquals(served, Files.readAllBytes(new File(zip).toPath()));

        // the host's part: the started Intent runs through the service on its worker thread
        Robolectric.buildService(DfuService.class, started[0]).create().startCommand(0, 1);
        // Robolectric only records startService, so the service is built and started by hand
        // above; l_300 then marks the end of the Nordic transfer.
        String done = screen.getString(R.string.l_300);
        assertTrue(until(() -> done.equals(message()), 60000, 10));
        // The image the logger received over the secure DFU packet characteristic must be the
        // app.bin entry of the downloaded zip.
        try (ZipFile file = new ZipFile(zip)) {
            assertArrayEquals(file.getInputStream(file.getEntry("app.bin")).readAllBytes(), logger.getDfuImage());
        }
        assertEquals(screen.getString(R.string.l_298), text(screen, R.id.txtProgress));
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.pbarProgress)).getProgress());
        assertTrue(text(screen, R.id.txtSpeed).endsWith("Kb/s"));
    }

    // ---- nothing published for the model, or a download that fails ----

    @Test
    public void missingOrUnreachableFirmwareShowsTheCodesMessage() throws Exception {
        // MTD801 has no firmware in the published list, so l_303 is already showing once setup()
        // returns, without any wait.
        DFUNActivity unpublished = open(DFUNActivity.class, "MTD801", 1);
        assertEquals(unpublished.getString(R.string.l_303), message());

        // A BT04B entry whose file the server lacks goes to the front of the shared
        // AppPublish.Firmwares list. The finally block removes it because the list outlives this
        // test.
        Firmware gone = new Firmware();
        gone.FirmwareType = DeviceType.BT04B;
        gone.FirmwareVersion = "9.9";
        gone.FirmwareName = "BT04BV9.9.zip";   // listed, but not on the server
        AppPublish.Firmwares.add(0, gone);
        try {
            DFUActivity failed = open(DFUActivity.class, "BT04B", -1);
            // A failed download closes the screen with an l_303 toast and leaves no partial zip
            // behind in the DFU folder.
            assertTrue(until(failed::isFinishing, 30000, 10));
            assertEquals(failed.getString(R.string.l_303), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(AppBase.DfuFolderPath, "BT04BV9.9.zip").exists());
        } finally {
            AppPublish.Firmwares.remove(gone);
        }
    }

    // ---- helpers ----

    private static LoggerStandIn dfuLogger(String name) {
        // A logger with only the plain DFU service and its control and data characteristics,
        // installed under MAC with the given model name.
        return new LoggerStandIn(MAC, name)
                .addService(LoggerStandIn.DFU_SERVICE, LoggerStandIn.DFU_CONTROL, LoggerStandIn.DFU_DATA).install();
    }

    /** Opens a DFU screen as the scan list does (Mac, DeviceType, IsInterrupt when >= 0, Password). */
    private static <T extends Activity> T open(Class<T> screen, String type, int interrupt) {
        Intent intent = new Intent(AppBase.context, screen).putExtra("Mac", MAC.toLowerCase())
                .putExtra("DeviceType", type).putExtra("Password", "123456");
        // A negative interrupt, as in the zip tests, omits the extra entirely rather than sending
        // -1.
        if (interrupt >= 0) intent.putExtra("IsInterrupt", interrupt);
        // setup() takes the screen through create, start and resume, so work begun in those
        // callbacks is already under way when this returns.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Lets the app's clock run (step ms per turn) while its worker threads run in real time. */
    private static boolean until(BooleanSupplier condition, long realMillis, long step) throws InterruptedException {
        // The deadline is wall-clock time. Each turn advances the main looper by step ms of
        // virtual time, checks the condition, then sleeps 2 ms so real worker threads progress.
        // Since a turn takes at least 2 ms, 30000 with step 10 advances at most about 15000 × 10
        // ms = 150 s of app time.
        long end = System.currentTimeMillis() + realMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(2);
        }
        // One last check after the deadline, so a condition met during the final sleep still
        // counts.
        return condition.getAsBoolean();
    }

    private static String message() {
        // Null when no alert dialog has been shown or the latest one is dismissed, so a closed
        // dialog never counts as a result.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
