package com.dralaro.btlogger.app_pages;

import com.dralaro.btlogger.R;

/**
 * Alarm page of the TempU06 L60 (started by TempU06L60ConfigActivity with request code 3). All the
 * logic is in TempU06LConfigAlarmActivity; this gives only the layout and the model's range.
 */
public class TempU06L60ConfigAlarmActivity extends TempU06LConfigAlarmActivity {
    @Override
    protected int GetLayoutId() {
        return R.layout.activity_tempu06l60_config_alarm;
    }

    @Override
    protected double[] GetTemperatureRange() {
        return new com.obvania.devices.u06L60.Device().getTemperatureRange();
    }
}
