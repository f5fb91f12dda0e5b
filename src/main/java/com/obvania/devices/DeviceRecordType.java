package com.obvania.devices;

/**
 * Recording state of a logger. Ordinals are persisted (database, callbacks): append only, never reorder.
 */
public enum DeviceRecordType {
    Unknown,
    Initialize,
    Delay,
    Recording,
    Stop,
    Stop_USB,
    Stop_StorageFull,
    Stop_App,
    Anomaly
}
