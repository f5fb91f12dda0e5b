/*
 * Reuses u06 broadcast parsing and sets TemperatureRange to {-60, 160} on construction.
 */
package com.obvania.devices.u06L60;

public class Device extends com.obvania.devices.u06.Device {
    public Device() {
        TemperatureRange = new double[]{-60, 160};
    }
}
