/*
 * Checks the scan-to-search flow from the home screen. Tapping the scan icon starts
 * CaptureActivity for request code 0, the test feeds the scanner's camera preview callback with
 * NV21 frames built by frame(), and returnResult hands the scanner's result back to StartActivity.
 * A frame holding a QR code ends the scan and fills the search box, while a blank frame or the
 * cancel button leaves the box as it was.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.widget.EditText;

import com.dralaro.btlogger.app_pages.DeviceActivity;
import com.dralaro.btlogger.app_pages.StartActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

/** A logger ID scanned from a QR code fills the home screen's search box. */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    /**
     * Preview size set on the camera and also used to build every frame, so the two always agree.
     */
    private static final int W = 640, H = 480;
    private StartActivity home;

    @Before
    public void setUp() {
        TestSupport.startApp();
        // Granting CAMERA and registering camera 0 lets Camera.open, in the scanner and in
        // openScanner, find a camera.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        home = Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    @Test
    public void qrFrameFillsSearchBoxAndSearchOpensDevice() throws Exception {
        // A blank frame must not end the scan. A frame with the code must finish the scanner, and
        // its text then lands in the search box and in the ID extra of the DeviceActivity Intent.
        ActivityController<CaptureActivity> scanner = openScanner();
        feed(scanner.get(), frame(null));
        assertFalse("a frame with no code keeps scanning", scanner.get().isFinishing());

        feed(scanner.get(), frame("AB12345678CD"));
        assertTrue(scanner.get().isFinishing());
        returnResult(scanner.get());
        EditText search = home.findViewById(R.id.txtSearch);
        assertEquals("AB12345678CD", search.getText().toString());

        home.findViewById(R.id.btnSubmit).performClick();
        Intent device = shadowOf(home).getNextStartedActivity();
        assertEquals(DeviceActivity.class.getName(), device.getComponent().getClassName());
        assertEquals("AB12345678CD", device.getExtras().getString("ID"));
    }

    @Test
    public void cancelLeavesSearchBoxAsItWas() {
        // Text typed before scanning must survive a cancelled scan, which returns RESULT_CANCELED.
        EditText search = home.findViewById(R.id.txtSearch);
        search.setText("typed");
        ActivityController<CaptureActivity> scanner = openScanner();
        scanner.get().findViewById(R.id.btn_cancel_scan).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
        returnResult(scanner.get());
        assertEquals("typed", search.getText().toString());
    }

    private ActivityController<CaptureActivity> openScanner() {
        // The scanner is opened through the scan icon so the request is recorded with code 0,
        // which returnResult relies on.
        home.findViewById(R.id.CircleImageViewScan).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertEquals(0, asked.requestCode);
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class, asked.intent).setup();
        // The preview size is set on an opened camera, which is released again, so it matches the
        // W by H frames fed later.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(W, H);
        camera.setParameters(parameters);
        camera.release();
        return scanner;
    }

    private void returnResult(CaptureActivity scanner) {
        // receiveResult finds the recorded request from an Intent aimed at CaptureActivity, then
        // delivers the scanner's code and data to home.
        ShadowActivity shadow = shadowOf(scanner);
        shadowOf(home).receiveResult(new Intent(home, CaptureActivity.class), shadow.getResultCode(), shadow.getResultIntent());
    }

    /** The camera delivers one NV21 preview frame. */
    private static void feed(CaptureActivity scanner, byte[] nv21) throws Exception {
        // CaptureActivity keeps its camera in a private field named camera. Reflection reads it so
        // the camera's shadow can invoke the registered preview callback with the frame.
        java.lang.reflect.Field field = CaptureActivity.class.getDeclaredField("camera");
        field.setAccessible(true);
        shadowOf((Camera) field.get(scanner)).invokePreviewCallback(nv21);
    }

    /** A grey NV21 frame, with the QR code of the text in its middle when text is given. */
    private static byte[] frame(String text) throws Exception {
        // NV21 holds a W by H luma plane followed by half as many chroma bytes: 640 × 480 × 3 / 2
        // = 460800 bytes. Filling with 200 gives a uniform grey.
        byte[] nv21 = new byte[W * H * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            // The 300 by 300 code is centred: left = (640 − 300) / 2 = 170 and top = (480 − 300) /
            // 2 = 90. Only the luma plane is written, so module (x, y) goes to byte (90 + y) × 640
            // + 170 + x, which is 57770 for the top-left one. Dark modules are 0 and light ones
            // 255.
            int left = (W - 300) / 2, top = (H - 300) / 2;
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    nv21[(top + y) * W + left + x] = (byte) (code.get(x, y) ? 0 : 255);
        }
        return nv21;
    }
}
