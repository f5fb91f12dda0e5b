/*
 * Receives either the bytes read or the failure for one queued read operation.
 */
package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

/**
 * Result of BleManager.read (main thread).
 */
public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
