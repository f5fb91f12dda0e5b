package com.obvania.utils;

import com.obvania.devices.TemperatureUnitType;

/**
 * Converts temperatures between units, going through Celsius.
 */
public class TemperatureUnitTypeUtil {

    private double celsius;

    public TemperatureUnitTypeUtil() {
    }

    /**
     * @param celsius the value GetTemperature converts
     */
    public TemperatureUnitTypeUtil(double celsius) {
        this.celsius = celsius;
    }

    /**
     * value in unit src, converted to Celsius.
     */
    public double GetCelsius(TemperatureUnitType src, double value) {
        switch (src) {
            case F:
                return (value - 32) / 1.8;
            case K:
                return value - 273.15;
            case R:
                return (value - 491.67) / 1.8;
            case Re:
                return value * 1.25;
            default:
                return value;
        }
    }

    /**
     * The constructor's Celsius value, converted to unit dst.
     */
    public double GetTemperature(TemperatureUnitType dst) {
        switch (dst) {
            case F:
                return celsius * 1.8 + 32;
            case K:
                return celsius + 273.15;
            case R:
                return (celsius + 273.15) * 1.8;
            case Re:
                return celsius * 0.8;
            default:
                return celsius;
        }
    }
}
