package com.obvania.bluetooth.callback;

import com.obvania.bluetooth.exception.BleException;

/**
 * Result of BleManager.notify, then every notification of that characteristic (main thread).
 */
public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
