package com.obvania.bluetooth.callback;

import android.bluetooth.BluetoothGatt;

import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;

/**
 * Connection events of BleManager.connect, all delivered on the main thread: onStartConnect, then
 * onConnectSuccess (services already discovered) or onConnectFail (after the timeout and every
 * reconnect attempt), and onDisConnected once a connected device goes away.
 */
public abstract class BleGattCallback {

    public abstract void onStartConnect();

    public abstract void onConnectFail(BleDevice bleDevice, BleException exception);

    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);

    /**
     * @param isActiveDisConnected true when the app asked for the disconnect
     */
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
