/*
 * Shows the activity_nfc01_config layout and does nothing else.
 */
package com.dralaro.btlogger.app_pages;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dralaro.btlogger.R;

public class Nfc01ConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc01_config);
    }
}
