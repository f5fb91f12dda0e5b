package com.obvania.bluetooth.data;

import android.bluetooth.BluetoothDevice;

/**
 * A scanned or connected BLE device: the BluetoothDevice plus its last advertisement.
 */
public class BleDevice {

    private final BluetoothDevice mDevice;
    private final int mRssi;
    private final byte[] mScanRecord;
    private final long mTimestampNanos;

    public BleDevice(BluetoothDevice device) {
        this(device, 0, null, 0);
    }

    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        mDevice = device;
        mRssi = rssi;
        mScanRecord = scanRecord;
        mTimestampNanos = timestampNanos;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    /**
     * Device name; null when unknown or when the permission is missing.
     */
    public String getName() {
        try {
            return mDevice.getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getMac() {
        return mDevice.getAddress();
    }

    public int getRssi() {
        return mRssi;
    }

    public byte[] getScanRecord() {
        return mScanRecord;
    }

    /**
     * Key of this device in the connection pool: its MAC.
     */
    public String getKey() {
        return getMac();
    }
}
