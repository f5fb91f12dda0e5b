/*
 * Reuses u06 broadcast parsing and sets TemperatureRange to {-200, 80} on construction.
 */
package com.obvania.devices.u06L200;

public class Device extends com.obvania.devices.u06.Device {
    public Device() {
        TemperatureRange = new double[]{-200, 80};
    }
}
