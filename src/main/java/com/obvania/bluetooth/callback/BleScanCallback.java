package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.data.BleDevice;

import java.util.List;

/**
 * Events of BleManager.scan (main thread): onScanStarted, onScanning for every advertisement
 * (repeats included), then onScanFinished with one entry per device when the scan ends.
 */
public abstract class BleScanCallback {

    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(List<BleDevice> scanResultList);
}
