// Replacement for the embedded ZXing scanner screen (com.zxing.activity.CaptureActivity), which
// no registry serves: shows the camera preview, decodes each preview frame with zxing core and
// returns the first code found as the String extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.dralaro.btlogger.R;

import java.util.List;

/**
 * The camera is opened in onResume and released in onPause. Frames (NV21) arrive on the main
 * thread and are decoded one at a time; a frame without a code is dropped and scanning goes on.
 * On a result the activity ends with RESULT_OK and a Bundle holding "result"; the cancel button
 * (or a camera that cannot be opened) ends it with RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView previewView;
    private Camera camera;
    private boolean hasSurface = false;
    private boolean done = false;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
        previewView = (SurfaceView) findViewById(R.id.preview_view);
        previewView.getHolder().addCallback(this);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel_scan);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            camera = Camera.open();
        } catch (Exception e) {
            camera = null;
        }
        if (camera == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setFocusMode();
        camera.setDisplayOrientation(getDisplayOrientation());
        camera.setPreviewCallback(this);
        if (hasSurface)
            startPreview(previewView.getHolder());
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        hasSurface = true;
        if (camera != null)
            startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (done || data == null || frameCamera == null)
            return;
        String text = decode(data, frameCamera);
        if (text == null)
            return;
        done = true;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("result", text);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the text of a code in the frame, or null when there is none.
     */
    private String decode(byte[] data, Camera frameCamera) {
        try {
            Camera.Size size = frameCamera.getParameters().getPreviewSize();
            if (size == null || data.length < size.width * size.height)
                return null;
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void setFocusMode() {
        try {
            Camera.Parameters parameters = camera.getParameters();
            List<String> modes = parameters.getSupportedFocusModes();
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(parameters);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The back camera's sensor is mounted in landscape (90 degrees), so the preview is turned by
     * 90 degrees less the screen's own rotation.
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        switch (getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        return (90 - degrees + 360) % 360;
    }
}
