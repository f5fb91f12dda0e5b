/*
 * Reuses u06 broadcast parsing and sets TemperatureRange to {-100, 80} on construction.
 */
package com.obvania.devices.u06L100;

public class Device extends com.obvania.devices.u06.Device {
    public Device() {
        TemperatureRange = new double[]{-100, 80};
    }
}
