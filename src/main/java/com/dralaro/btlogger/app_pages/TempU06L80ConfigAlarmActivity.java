package com.dralaro.btlogger.app_pages;

import com.dralaro.btlogger.R;

/**
 * Alarm page of the TempU06 L80 (started by TempU06L80ConfigActivity with request code 3). All the
 * logic is in TempU06LConfigAlarmActivity; this gives only the layout and the model's range.
 */
public class TempU06L80ConfigAlarmActivity extends TempU06LConfigAlarmActivity {
    @Override
    protected int GetLayoutId() {
        return R.layout.activity_tempu06l80_config_alarm;
    }

    @Override
    protected double[] GetTemperatureRange() {
        return new com.obvania.devices.u06L80.Device().getTemperatureRange();
    }
}
