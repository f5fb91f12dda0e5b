package com.obvania.devices;

/**
 * Temperature units: Celsius, Fahrenheit, Kelvin, Rankine, Réaumur. Ordinals 0-4 are persisted: never reorder.
 */
public enum TemperatureUnitType {
    C,
    F,
    K,
    R,
    Re
}
