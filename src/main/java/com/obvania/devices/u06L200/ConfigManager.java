/*
 * Model-specific config manager that inherits all behaviour from the u06 one.
 */
package com.obvania.devices.u06L200;

public class ConfigManager extends com.obvania.devices.u06.ConfigManager {
}
