/*
 * Plain holder tying a firmware name and version to the device type it targets.
 */
package com.dralaro.btlogger.app_code.Model;

import com.obvania.devices.DeviceType;

public class Firmware {
    public String FirmwareName;
    public String FirmwareVersion;
    public DeviceType FirmwareType;
}
