/*
 * Wraps runtime permission handling for activities. applyPermissions either reports success at
 * once or asks the system, and the system's answer returns through onRequestPermissionsResult.
 * Both paths end in handlePermissionResult, which subclasses override to act on their request
 * code.
 */
package com.dralaro.btlogger;

import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class BaseActivity extends Activity {
    public void applyPermissions(String[] permissions, int requestCode) {
        // When everything is already held, the callback runs synchronously, before
        // applyPermissions returns.
        if (this.checkPermissions(permissions)) {
            this.handlePermissionResult(requestCode, true);
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    /**
     * An empty array passes. A permission also counts as missing when the system says a rationale
     * should be shown, which sends the caller back to the request dialog.
     */
    public boolean checkPermissions(String[] permissions) {
        String[] list = permissions;
        int count = permissions.length;

        for(int index = 0; index < count; ++index) {
            String permission = list[index];
            if (Build.VERSION.SDK_INT <= 30) {
                // Bluetooth runtime permissions do not exist on these versions
                if (permission == "android.permission.BLUETOOTH_SCAN") {
                    continue;
                }

                if (permission == "android.permission.BLUETOOTH_CONNECT") {
                    continue;
                }
            }

            // 0 is PackageManager.PERMISSION_GRANTED.
            if (ContextCompat.checkSelfPermission(this, permission) != 0 ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A single denial makes the whole request count as refused; an empty result array leaves
        // granted true.
        boolean granted = true;
        int[] results = grantResults;
        int count = grantResults.length;

        for(int i = 0; i < count; ++i) {
            int result = results[i];
            if (result != 0) {
                granted = false;
            }
        }

        // An override that returns true consumes the result; false passes it on to the framework.
        if (!this.handlePermissionResult(requestCode, granted)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public boolean handlePermissionResult(int requestCode, boolean isGranted) {
        return false;
    }
}
