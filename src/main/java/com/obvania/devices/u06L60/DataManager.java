/*
 * Model-specific data manager that inherits all behaviour from the u06 one.
 */
package com.obvania.devices.u06L60;

public class DataManager extends com.obvania.devices.u06.DataManager {
}
