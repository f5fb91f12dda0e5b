package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

/**
 * Result of BleManager.write (main thread). A split write reports each packet: current of total,
 * and the bytes of that packet; a failure ends the write and is reported once.
 */
public abstract class BleWriteCallback {

    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
