/*
 * Builds a non-connectable, untimed, low-latency, high-power advertisement carrying one service
 * UUID and optional service data. Problems before the start (no manager, adapter off or missing, a
 * malformed UUID string, an exception thrown by startAdvertising) are reported through
 * onStartFailure, not thrown. The advertiser is kept only after startAdvertising returns, so
 * stopAction knows whether there is anything to stop, and startAction always begins with
 * stopAction.
 */
package com.obvania.bluetooth.Advertise;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.ParcelUuid;

import com.obvania.bluetooth.utils.BleLog;

import java.util.UUID;

/**
 * LE advertising of one service UUID, with optional service data for that UUID. Results go to the
 * given AdvertiseCallback.
 */
public class BleAdvertise {

    private final BluetoothManager bluetoothManager;
    private final AdvertiseCallback advertiseCallback;
    /**
     * Non-null only while an advertisement started here has not been stopped.
     */
    private BluetoothLeAdvertiser advertiser;

    public BleAdvertise(BluetoothManager bluetoothManager, AdvertiseCallback advertiseCallback) {
        this.bluetoothManager = bluetoothManager;
        this.advertiseCallback = advertiseCallback;
    }

    /**
     * Starts advertising serviceUuid, plus data as its service data when data is not null. Stops
     * an earlier advertisement first.
     */
    public void startAction(String serviceUuid, byte[] data) {
        // Ends any earlier advertisement, so at most one started here runs at a time.
        stopAction();
        BluetoothLeAdvertiser leAdvertiser = null;
        ParcelUuid uuid = null;
        try {
            BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
            if (adapter != null && adapter.isEnabled())
                leAdvertiser = adapter.getBluetoothLeAdvertiser();
            // UUID.fromString throws on a malformed string; the catch below then leaves uuid null.
            uuid = new ParcelUuid(UUID.fromString(serviceUuid));
        } catch (Exception e) {
            BleLog.e("startAction: " + e);
        }
        // A missing advertiser wins over a bad UUID: Bluetooth off or unavailable gives
        // FEATURE_UNSUPPORTED even when the UUID is also bad, and only a present advertiser with a
        // bad UUID gives INTERNAL_ERROR.
        if (leAdvertiser == null || uuid == null) {
            advertiseCallback.onStartFailure(leAdvertiser == null ? AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED
                    : AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
            return;
        }
        // Timeout 0 means the advertisement has no time limit and runs until stopAction.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(0)
                .build();
        AdvertiseData.Builder builder = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .addServiceUuid(uuid);
        // The data is keyed by the same UUID that is advertised; with null data only the UUID is
        // sent.
        if (data != null)
            builder.addServiceData(uuid, data);
        try {
            leAdvertiser.startAdvertising(settings, builder.build(), advertiseCallback);
            // Stored only after the call returns without throwing; a later asynchronous failure
            // still reaches the callback, but the advertiser stays stored.
            advertiser = leAdvertiser;
        } catch (Exception e) {
            BleLog.e("startAdvertising: " + e);
            advertiseCallback.onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR);
        }
    }

    public void stopAction() {
        if (advertiser == null)
            return;
        try {
            advertiser.stopAdvertising(advertiseCallback);
        } catch (Exception e) {
            BleLog.e("stopAdvertising: " + e);
        }
        // Cleared even when stopAdvertising threw, so the next stopAction returns early.
        advertiser = null;
    }
}
