/*
 * Keeps a single instance, reached through getInstance(), which needs an Application from init
 * before adapter lookups can succeed. Scanning is a small state machine: scan() claims
 * STATE_SCANNING and a new scanId under the object lock; the hardware start and all result
 * handling run on the main handler; cancelScan, the timeout and a scan failure all return to idle
 * and reach stopScanner, which reports the de-duplicated results. Connections live in an LRU map
 * keyed by device key, guarded by its own lock, and each GATT operation first looks up a connected
 * BleBluetooth or else posts a not-connected failure.
 */
package com.obvania.bluetooth;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.obvania.bluetooth.bluetooth.BleBluetooth;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleScanCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.data.BleScanState;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.scan.BleScanRuleConfig;
import com.obvania.bluetooth.utils.BleLog;
import com.obvania.bluetooth.utils.BleLruHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The app's BLE entry point: LE scan, a pool of GATT connections (one BleBluetooth per MAC) and
 * the GATT operations on them. Every callback arrives on the main thread; any thread may call in.
 */
public class BleManager {

    /**
     * Capacity given to the connection pool map.
     */
    private static final int DEFAULT_MAX_MULTIPLE_DEVICE = 7;
    /**
     * Packet size returned by getSplitWriteNum and passed to every write.
     */
    private static final int DEFAULT_WRITE_DATA_SPLIT_COUNT = 20;

    /**
     * The nested holder class is initialised on first use of getInstance, which the JVM does
     * exactly once and thread-safely.
     */
    private static class Holder {
        private static final BleManager INSTANCE = new BleManager();
    }

    public static BleManager getInstance() {
        return Holder.INSTANCE;
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final BleLruHashMap<String, BleBluetooth> bleLruHashMap = new BleLruHashMap<>(DEFAULT_MAX_MULTIPLE_DEVICE);
    private Application context;
    /**
     * Default rules; of these, only the scan timeout is read in this class.
     */
    private BleScanRuleConfig bleScanRuleConfig = new BleScanRuleConfig.Builder().build();
    private int reConnectCount = 0;
    private long reConnectInterval = 5000;
    private long connectOverTime = 10000;
    /**
     * These four values are passed to each connect call.
     */
    private long operateTimeout = 5000;

    // Scan: state and id may change on any thread (under this); the rest is main-thread only.
    private volatile BleScanState scanState = BleScanState.STATE_IDLE;
    /**
     * Generation counter: scan(), cancelScan and the timeout each increment it, so a startScan
     * that is still queued with an older id knows it was cancelled.
     */
    private int scanId = 0;
    private BleScanCallback bleScanCallback;
    private BluetoothLeScanner bluetoothLeScanner;
    private final List<BleDevice> scanResults = new ArrayList<>();

    private BleManager() {
    }

    public void init(Application app) {
        // Null is ignored; until a non-null app arrives, getBluetoothAdapter returns null, so
        // isSupportBle is false and scan and connect report failure through their callbacks.
        if (app != null)
            context = app;
    }

    public BleManager enableLog(boolean enable) {
        BleLog.isPrint = enable;
        return this;
    }

    /**
     * @param count    reconnect attempts after a failed connect
     * @param interval milliseconds between attempts
     */
    public BleManager setReConnectCount(int count, long interval) {
        // Negative values are clamped to 0, e.g. (-2, -100) becomes (0, 0).
        reConnectCount = Math.max(0, count);
        reConnectInterval = Math.max(0, interval);
        return this;
    }

    public BleManager setConnectOverTime(long time) {
        // Zero or negative values keep the previous timeout.
        if (time > 0)
            connectOverTime = time;
        return this;
    }

    public BleManager setOperateTimeout(int timeout) {
        if (timeout > 0)
            operateTimeout = timeout;
        return this;
    }

    public int getSplitWriteNum() {
        return DEFAULT_WRITE_DATA_SPLIT_COUNT;
    }

    private BluetoothAdapter getBluetoothAdapter() {
        if (context == null)
            return null;
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isSupportBle() {
        return context != null && getBluetoothAdapter() != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isBlueEnable() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        try {
            // Any exception from the adapter counts as disabled.
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- scan

    public void initScanRule(BleScanRuleConfig config) {
        if (config != null)
            bleScanRuleConfig = config;
    }

    public BleScanState getScanSate() {
        return scanState;
    }

    public void scan(final BleScanCallback callback) {
        if (callback == null)
            return;
        final int id;
        synchronized (this) {
            // A second scan while one runs gets onScanStarted(false) and leaves the running scan
            // untouched.
            if (scanState == BleScanState.STATE_SCANNING) {
                mainHandler.post(() -> callback.onScanStarted(false));
                return;
            }
            scanState = BleScanState.STATE_SCANNING;
            // The state is claimed before the hardware start, so concurrent scan() calls are
            // refused at once.
            id = ++scanId;
        }
        mainHandler.post(() -> startScan(id, callback));
    }

    private void startScan(int id, BleScanCallback callback) {
        synchronized (this) {
            // E.g. scan() posts startScan(1), cancelScan then makes scanId 2 and the state idle;
            // startScan(1) returns here without starting and without any callback.
            if (id != scanId || scanState != BleScanState.STATE_SCANNING)
                return;     // cancelled before it started
        }
        BluetoothLeScanner scanner = null;
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null && adapter.isEnabled())
                scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                // Null filters mean every advertising device is reported to the shared
                // scanCallback.
                scanner.startScan(null, settings, scanCallback);
            }
        } catch (Exception e) {
            BleLog.e("startScan: " + e);
            scanner = null;
        }
        // Start failed: the state goes back to idle, and bleScanCallback was never set, so no
        // onScanFinished follows.
        if (scanner == null) {
            synchronized (this) {
                scanState = BleScanState.STATE_IDLE;
            }
            callback.onScanStarted(false);
            return;
        }
        bluetoothLeScanner = scanner;
        bleScanCallback = callback;
        // Cleared only when a new scan actually starts, so each scan reports only its own devices.
        scanResults.clear();
        mainHandler.postDelayed(scanTimeoutRunnable, bleScanRuleConfig.getScanTimeOut());
        callback.onScanStarted(true);
    }

    public void cancelScan() {
        synchronized (this) {
            if (scanState != BleScanState.STATE_SCANNING)
                return;
            scanState = BleScanState.STATE_IDLE;
            scanId++;
        }
        // stopScanner touches main-thread-only fields, so it runs inline on the main thread or is
        // posted there.
        runOnMain(this::stopScanner);
    }

    /**
     * Ends the scan like cancelScan but without checking the state; it also serves the
     * scan-failure path.
     */
    private final Runnable scanTimeoutRunnable = () -> {
        synchronized (BleManager.this) {
            scanState = BleScanState.STATE_IDLE;
            scanId++;
        }
        stopScanner();
    };

    private void stopScanner() {
        // Removes a still-pending timeout, so a cancelled scan does not end a later one.
        mainHandler.removeCallbacks(scanTimeoutRunnable);
        if (bluetoothLeScanner != null) {
            try {
                bluetoothLeScanner.stopScan(scanCallback);
            } catch (Exception e) {
                BleLog.e("stopScan: " + e);
            }
            bluetoothLeScanner = null;
        }
        final BleScanCallback callback = bleScanCallback;
        bleScanCallback = null;
        if (callback != null) {
            // A copy is handed over, so a later scan that clears scanResults cannot change the
            // list the callback receives.
            final List<BleDevice> list = new ArrayList<>(scanResults);
            mainHandler.post(() -> callback.onScanFinished(list));
        }
    }

    private void scanned(ScanResult result) {
        BleScanCallback callback = bleScanCallback;
        // Results posted before the scan stopped but run afterwards are dropped by the
        // null-callback and state checks.
        if (callback == null || scanState != BleScanState.STATE_SCANNING || result == null || result.getDevice() == null)
            return;
        ScanRecord record = result.getScanRecord();
        BleDevice device = new BleDevice(result.getDevice(), result.getRssi(),
                record == null ? null : record.getBytes(), result.getTimestampNanos());
        // De-duplicates by device key: the old entry is removed and the new one is appended, e.g.
        // [A, B] plus A again becomes [B, A] with A's newest RSSI.
        for (int i = 0; i < scanResults.size(); i++) {
            if (scanResults.get(i).getKey().equals(device.getKey())) {
                scanResults.remove(i);
                break;
            }
        }
        scanResults.add(device);
        callback.onScanning(device);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Scan results arrive off the main thread and are posted so that scanResults is
            // touched only there.
            mainHandler.post(() -> scanned(result));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results)
                mainHandler.post(() -> scanned(result));
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.e("onScanFailed: " + errorCode);
            // A scan failure ends the scan like the timeout does: the state goes idle, the scanner
            // stops and onScanFinished reports what was found so far.
            mainHandler.post(() -> {
                mainHandler.removeCallbacks(scanTimeoutRunnable);
                scanTimeoutRunnable.run();
            });
        }
    };

    // ---------------------------------------------------------------- connections

    public void connect(String mac, final BleGattCallback callback) {
        if (callback == null)
            return;
        BluetoothDevice device = null;
        try {
            BluetoothAdapter adapter = getBluetoothAdapter();
            // The MAC is trimmed and upper-cased first, e.g. " aa:bb:cc:dd:ee:ff " becomes
            // "AA:BB:CC:DD:EE:FF"; getRemoteDevice throws on an invalid address, and the catch
            // leaves device null.
            if (adapter != null && adapter.isEnabled() && mac != null)
                device = adapter.getRemoteDevice(mac.trim().toUpperCase(Locale.US));
        } catch (Exception e) {
            BleLog.e("connect: " + e);
        }
        if (device == null) {
            // Both callbacks are posted in this order, so a caller sees the same
            // onStartConnect-then-result sequence as in a real attempt.
            mainHandler.post(callback::onStartConnect);
            mainHandler.post(() -> callback.onConnectFail(null,
                    new BleException(BleException.ERROR_CODE_CONNECT, "Bluetooth is off or the MAC is invalid: " + mac)));
            return;
        }
        BleBluetooth bleBluetooth;
        synchronized (bleLruHashMap) {
            BleDevice bleDevice = new BleDevice(device);
            bleBluetooth = bleLruHashMap.get(bleDevice.getKey());
            // A pooled connection is reused unless it is disconnected; otherwise a new
            // BleBluetooth replaces it under the same key.
            if (bleBluetooth == null || bleBluetooth.isDisconnected()) {
                bleBluetooth = new BleBluetooth(context, bleDevice);
                bleLruHashMap.put(bleDevice.getKey(), bleBluetooth);
            }
        }
        // Called outside the pool lock.
        bleBluetooth.connect(callback, reConnectCount, reConnectInterval, connectOverTime, operateTimeout);
    }

    /** The pooled connection of this device, or null when it is not connected. */
    private BleBluetooth getConnected(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getKey() == null)
            return null;
        synchronized (bleLruHashMap) {
            BleBluetooth bleBluetooth = bleLruHashMap.get(bleDevice.getKey());
            // A pooled entry that is still connecting counts as not connected here.
            return bleBluetooth != null && bleBluetooth.isConnected() ? bleBluetooth : null;
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return getConnected(bleDevice) != null;
    }

    public List<BleDevice> getAllConnectedDevice() {
        List<BleDevice> list = new ArrayList<>();
        synchronized (bleLruHashMap) {
            for (BleBluetooth bleBluetooth : bleLruHashMap.values()) {
                if (bleBluetooth.isConnected())
                    list.add(bleBluetooth.getDevice());
            }
        }
        return list;
    }

    public void disconnect(BleDevice bleDevice) {
        if (bleDevice == null || bleDevice.getKey() == null)
            return;
        BleBluetooth bleBluetooth;
        synchronized (bleLruHashMap) {
            // Removed from the pool before disconnecting, so GATT operations on this device fail
            // as not connected from now on.
            bleBluetooth = bleLruHashMap.remove(bleDevice.getKey());
        }
        if (bleBluetooth != null)
            bleBluetooth.disconnect();
    }

    public void disconnectAllDevice() {
        List<BleBluetooth> list;
        synchronized (bleLruHashMap) {
            // Copy the entries and clear the pool under the lock, then disconnect outside it.
            list = new ArrayList<>(bleLruHashMap.values());
            bleLruHashMap.clear();
        }
        for (BleBluetooth bleBluetooth : list)
            bleBluetooth.disconnect();
    }

    /** Stops the scan and every connection; the manager stays usable. */
    public void destroy() {
        cancelScan();
        disconnectAllDevice();
    }

    public boolean requestConnectionPriority(BleDevice bleDevice, int connectionPriority) {
        BleBluetooth bleBluetooth = getConnected(bleDevice);
        return bleBluetooth != null && bleBluetooth.requestConnectionPriority(connectionPriority);
    }

    // ---------------------------------------------------------------- GATT operations

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_OTHER, "This device is not connected");
    }

    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        BleBluetooth bleBluetooth = getConnected(bleDevice);
        // The failure is posted, so it reaches the callback on the main thread like a real result.
        if (bleBluetooth == null)
            mainHandler.post(() -> callback.onNotifyFailure(notConnected()));
        else
            bleBluetooth.notify(uuid_service, uuid_notify, callback);
    }

    public boolean stopNotify(BleDevice bleDevice, String uuid_service, String uuid_notify) {
        BleBluetooth bleBluetooth = getConnected(bleDevice);
        // False both when the device is not connected and when BleBluetooth returns false.
        return bleBluetooth != null && bleBluetooth.stopNotify(uuid_service, uuid_notify);
    }

    /**
     * Reads a characteristic after a pre-delay of delayMs.
     */
    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, long delayMs, BleReadCallback callback) {
        BleBluetooth bleBluetooth = getConnected(bleDevice);
        if (bleBluetooth == null)
            mainHandler.post(() -> callback.onReadFailure(notConnected()));
        else
            bleBluetooth.read(uuid_service, uuid_read, delayMs, callback);
    }

    /**
     * Writes data after a pre-delay of delayMs; exactly one onWriteSuccess (or one failure).
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, long delayMs,
                      BleWriteCallback callback) {
        // eachPacket false: the data goes out after delayMs with a single success report.
        write(bleDevice, uuid_service, uuid_write, data, delayMs, false, callback);
    }

    /**
     * Writes data in getSplitWriteNum()-byte packets, one onWriteSuccess(current, total, packet)
     * per packet.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data,
                      BleWriteCallback callback) {
        // eachPacket true: no pre-delay, with a success report for every packet.
        write(bleDevice, uuid_service, uuid_write, data, 0, true, callback);
    }

    private void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data, long delayMs,
                       boolean eachPacket, BleWriteCallback callback) {
        BleBluetooth bleBluetooth = getConnected(bleDevice);
        if (bleBluetooth == null)
            mainHandler.post(() -> callback.onWriteFailure(notConnected()));
        else
            bleBluetooth.write(uuid_service, uuid_write, data, delayMs, getSplitWriteNum(), eachPacket, callback);
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline on the main thread; from any other thread it is queued behind work already
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }
}
