/*
 * Reuses u06 broadcast parsing and sets TemperatureRange to {-80, 80} on construction.
 */
package com.obvania.devices.u06L80;

public class Device extends com.obvania.devices.u06.Device {

    public Device() {
        TemperatureRange = new double[]{-80, 80};
    }
}
