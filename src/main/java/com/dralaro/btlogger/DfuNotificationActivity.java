package com.dralaro.btlogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened when the user taps the DFU progress notification (DfuService.getNotificationTarget).
 * If the app is already running, finishing this activity brings its task, and so the DFU screen
 * on top of it, to the front. If it is the only activity of its task, the app was not running,
 * so it starts the app from its launcher activity first.
 */
public class DfuNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
