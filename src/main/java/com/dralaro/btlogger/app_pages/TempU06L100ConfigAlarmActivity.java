package com.dralaro.btlogger.app_pages;

import com.dralaro.btlogger.R;

/**
 * Alarm page of the TempU06 L100 (started by TempU06L100ConfigActivity with request code 3). All the
 * logic is in TempU06LConfigAlarmActivity; this gives only the layout and the model's range.
 */
public class TempU06L100ConfigAlarmActivity extends TempU06LConfigAlarmActivity {
    @Override
    protected int GetLayoutId() {
        return R.layout.activity_tempu06l100_config_alarm;
    }

    @Override
    protected double[] GetTemperatureRange() {
        return new com.obvania.devices.u06L100.Device().getTemperatureRange();
    }
}
