package com.obvania.devices;

/**
 * Marker for the per-model Device classes.
 */
public interface IDevice {
}
