/*
 * Runs one device's BLE link on the Android main thread. Public calls reach it through runOnMain,
 * and the stack's GATT callbacks copy their values and post the real handling to it, so every
 * field is changed only there. openGatt, connectionStateChanged, servicesDiscovered and
 * attemptFailed move state from CONNECTING to CONNECTED or DISCONNECTED, retrying while
 * reConnectLeft lasts. Once connected, read, write and notify build Operation objects that enqueue
 * appends. next starts one at a time through start and run, and the matching GATT answer or the
 * operate timeout reaches finish, which posts the user callback via complete and starts the next
 * one.
 */
package com.obvania.bluetooth.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleNotifyCallback;
import com.obvania.bluetooth.callback.BleReadCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.BleLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * One device's GATT connection: connect (connectGatt, discoverServices, with a timeout and
 * reconnect attempts), a FIFO of GATT operations run one at a time (each after its optional
 * pre-delay and under the operate timeout), and the notify callbacks by (service, characteristic).
 * All state is touched on the main thread; every user callback is posted to it.
 */
public class BleBluetooth {

    /**
     * Descriptor that run writes the enable or disable value to; for a characteristic without it,
     * setCharacteristicNotification is the whole setup.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * IDLE lasts until the first connect. CONNECTING covers connectGatt, discovery and reconnect
     * delays, and CONNECTED starts once services are discovered. DISCONNECTED follows a final
     * failure, a lost link or disconnect(), and connect from IDLE or DISCONNECTED starts over.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;
    private static final int STATE_DISCONNECTED = 3;

    /**
     * answer maps OP_STOP_NOTIFY to OP_NOTIFY because both end with a descriptor write; complete
     * posts nothing for a stop.
     */
    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    private static final int OP_NOTIFY = 3;
    private static final int OP_STOP_NOTIFY = 4;

    /**
     * Carries every state change and user callback, and holds the connect-timeout, reconnect and
     * operate-timeout runnables so they can be removed by identity.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final BleDevice bleDevice;

    /**
     * Replaced by each openGatt and nulled by closeGatt, so callbacks from an older GATT fail the
     * gatt != bluetoothGatt checks and are dropped.
     */
    private BluetoothGatt bluetoothGatt;
    private BleGattCallback bleGattCallback;
    /**
     * Volatile, so isConnected and isDisconnected called from another thread see the last value
     * written on main.
     */
    private volatile int state = STATE_IDLE;
    /**
     * connect sets it from reConnectCount, treating a negative count as 0, and attemptFailed
     * spends one per retry: reConnectCount 2 gives three connectGatt attempts.
     */
    private int reConnectLeft;
    /**
     * Handler delays, in milliseconds since they go to postDelayed: the pause before a retry, the
     * time allowed per connect attempt (re-armed by each openGatt) and the time allowed for one
     * GATT answer.
     */
    private long reConnectInterval;
    private long connectOverTime;
    private long operateTimeout;

    /**
     * Operations waiting to start, in call order; current is the started one awaiting its answer
     * or timeout, and null lets next start another.
     */
    private final LinkedList<Operation> operations = new LinkedList<>();
    private Operation current;
    /**
     * Filled when an OP_NOTIFY runs, before the peer confirms. Entries are removed when that
     * operation fails or on stopNotify, and the map is cleared on disconnect or link loss.
     */
    private final HashMap<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();

    /** One queued GATT operation; a split write is one Operation per packet sharing a WriteJob. */
    private static class Operation {
        /**
         * kind picks the branch in run and complete; delay postpones start, and a split write
         * gives it only to its first packet.
         */
        int kind;
        String service;
        String characteristic;
        long delay;
        /**
         * Set by run from findCharacteristic; answer compares its UUID with the callback's, and it
         * stays null if the lookup threw, so no answer can match.
         */
        BluetoothGattCharacteristic gattCharacteristic;
        byte[] data;
        /**
         * index is 1-based and total is the packet count, both passed to onWriteSuccess; report
         * marks the packets that post a success.
         */
        int index;
        int total;
        boolean report;
        WriteJob job;
        BleReadCallback readCallback;
        BleNotifyCallback notifyCallback;
    }

    /**
     * Shared by all packets of one write; failed, set by the first failing packet, makes next skip
     * the rest and complete post nothing more.
     */
    private static class WriteJob {
        byte[] data;
        boolean eachPacket;
        boolean failed;
        BleWriteCallback callback;
    }

    public BleBluetooth(Context context, BleDevice bleDevice) {
        this.context = context;
        this.bleDevice = bleDevice;
    }

    public BleDevice getDevice() {
        return bleDevice;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    /** True once this connection is over (failed or disconnected); a new one is needed. */
    public boolean isDisconnected() {
        return state == STATE_DISCONNECTED;
    }

    // ---------------------------------------------------------------- connection

    public void connect(final BleGattCallback callback, final int reConnectCount, final long reConnectInterval,
                        final long connectOverTime, final long operateTimeout) {
        // The settings are stored even when a connection is already up or in progress, so later
        // retries and operations use the newest timeouts.
        runOnMain(() -> {
            // Replaced on every call, so only the latest caller receives the results of an attempt
            // already in progress.
            bleGattCallback = callback;
            this.reConnectInterval = reConnectInterval;
            this.connectOverTime = connectOverTime;
            this.operateTimeout = operateTimeout;
            // Posted, not called, so onStartConnect reaches the caller before any result posted
            // afterwards on the same handler.
            mainHandler.post(callback::onStartConnect);
            if (state == STATE_CONNECTED) {
                // Already connected: the new caller takes over this connection.
                final BluetoothGatt gatt = bluetoothGatt;
                mainHandler.post(() -> callback.onConnectSuccess(bleDevice, gatt, BluetoothGatt.GATT_SUCCESS));
                return;
            }
            // A second connect during an attempt only swaps the callback; the running attempt
            // keeps its reConnectLeft.
            if (state == STATE_CONNECTING)
                return;
            state = STATE_CONNECTING;
            reConnectLeft = Math.max(0, reConnectCount);
            openGatt();
        });
    }

    /**
     * Fires connectOverTime after an openGatt; the state check makes a firing after success or
     * disconnect do nothing.
     */
    private final Runnable connectTimeoutRunnable = () -> {
        if (state == STATE_CONNECTING)
            attemptFailed(BleException.ERROR_CODE_TIMEOUT, "Connect timed out");
    };

    /**
     * Posted by attemptFailed; disconnect removes it, and the CONNECTING check stops a later
     * firing from reopening.
     */
    private final Runnable reconnectRunnable = () -> {
        if (state == STATE_CONNECTING)
            openGatt();
    };

    private void openGatt() {
        BleLog.i("connect " + bleDevice.getMac());
        // Each attempt arms its own timeout before connectGatt, which uses autoConnect false and
        // forces the LE transport.
        mainHandler.postDelayed(connectTimeoutRunnable, connectOverTime);
        try {
            bluetoothGatt = bleDevice.getDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (Exception e) {
            BleLog.e("connectGatt: " + e);
            bluetoothGatt = null;
        }
        // A null or throwing connectGatt fails the attempt at once, which can schedule a retry.
        if (bluetoothGatt == null)
            attemptFailed(BleException.ERROR_CODE_CONNECT, "connectGatt failed");
    }

    /**
     * Cancels the attempt's timeout and closes its GATT so its later callbacks are ignored, then
     * retries after reConnectInterval or, with none left, posts onConnectFail. With reConnectCount
     * 1, the first failure sets reConnectLeft to 0 and retries, and the second reports.
     */
    private void attemptFailed(int code, String description) {
        mainHandler.removeCallbacks(connectTimeoutRunnable);
        closeGatt();
        if (reConnectLeft > 0) {
            reConnectLeft--;
            BleLog.w(description + ", reconnecting " + bleDevice.getMac());
            mainHandler.postDelayed(reconnectRunnable, reConnectInterval);
            return;
        }
        state = STATE_DISCONNECTED;
        final BleGattCallback callback = bleGattCallback;
        final BleException exception = new BleException(code, description);
        mainHandler.post(() -> callback.onConnectFail(bleDevice, exception));
    }

    /**
     * Detaches the field before disconnect and close so nothing later uses the closed object;
     * returns the old GATT or null for the onDisConnected report, and stack exceptions are only
     * logged.
     */
    private BluetoothGatt closeGatt() {
        BluetoothGatt gatt = bluetoothGatt;
        bluetoothGatt = null;
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (Exception e) {
                BleLog.e("close: " + e);
            }
        }
        return gatt;
    }

    private void connectionStateChanged(BluetoothGatt gatt, int status, int newState) {
        // A successful connect during CONNECTING only starts service discovery; the link counts as
        // connected once servicesDiscovered succeeds.
        if (gatt != bluetoothGatt)
            return;
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            // A connected event outside an attempt, such as a repeat, is ignored.
            if (state != STATE_CONNECTING)
                return;
            boolean started;
            try {
                started = gatt.discoverServices();
            } catch (Exception e) {
                started = false;
            }
            if (!started)
                attemptFailed(BleException.ERROR_CODE_CONNECT, "discoverServices failed");
        } else if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Any non-success status or a disconnect fails the attempt while connecting. Once
            // connected, it fails every queued operation and reports onDisConnected(false).
            if (state == STATE_CONNECTING) {
                attemptFailed(BleException.ERROR_CODE_CONNECT, "Connection failed, status " + status);
            } else if (state == STATE_CONNECTED) {
                // The device went away.
                state = STATE_DISCONNECTED;
                // Nulling the field makes further events from this gatt fail the first check; the
                // closed gatt is still handed to onDisConnected.
                closeGatt();
                failAll(new BleException(BleException.ERROR_CODE_OTHER, "Device disconnected"));
                final BleGattCallback callback = bleGattCallback;
                mainHandler.post(() -> callback.onDisConnected(false, bleDevice, gatt, status));
            }
        }
    }

    private void servicesDiscovered(final BluetoothGatt gatt, final int status) {
        // Only the attempt in progress counts; a failed discovery spends a retry like a failed
        // connect, and success cancels the timeout before marking CONNECTED.
        if (gatt != bluetoothGatt || state != STATE_CONNECTING)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attemptFailed(BleException.ERROR_CODE_GATT, "Service discovery failed, status " + status);
            return;
        }
        mainHandler.removeCallbacks(connectTimeoutRunnable);
        state = STATE_CONNECTED;
        final BleGattCallback callback = bleGattCallback;
        mainHandler.post(() -> callback.onConnectSuccess(bleDevice, gatt, status));
    }

    /**
     * App-initiated disconnect: drops queued operations and, if the device was connected, reports
     * onDisConnected(true, ...).
     */
    public void disconnect() {
        // Works in any state. Queued and current operations are dropped without posting their
        // callbacks, and cancelling a connect attempt reports nothing to the connect callback.
        runOnMain(() -> {
            int old = state;
            state = STATE_DISCONNECTED;
            mainHandler.removeCallbacks(connectTimeoutRunnable);
            mainHandler.removeCallbacks(reconnectRunnable);
            mainHandler.removeCallbacks(operateTimeoutRunnable);
            operations.clear();
            // A delayed start for the old current operation now fails its op == current check.
            current = null;
            notifyCallbacks.clear();
            final BluetoothGatt gatt = closeGatt();
            final BleGattCallback callback = bleGattCallback;
            if (old == STATE_CONNECTED && callback != null)
                mainHandler.post(() -> callback.onDisConnected(true, bleDevice, gatt, BluetoothGatt.GATT_SUCCESS));
        });
    }

    public boolean requestConnectionPriority(int connectionPriority) {
        // Reads the field once into a local because this runs on the caller's thread; returns
        // false when there is no GATT or the stack refuses or throws.
        BluetoothGatt gatt = bluetoothGatt;
        try {
            return gatt != null && gatt.requestConnectionPriority(connectionPriority);
        } catch (Exception e) {
            BleLog.e("requestConnectionPriority: " + e);
            return false;
        }
    }

    // ---------------------------------------------------------------- operations

    public void read(String service, String characteristic, long delay, BleReadCallback callback) {
        // An unknown UUID or a refused read reaches onReadFailure through start's catch.
        Operation op = newOperation(OP_READ, service, characteristic, delay);
        op.readCallback = callback;
        enqueue(op);
    }

    /**
     * Writes data in packets of split bytes. With eachPacket every packet reports a success;
     * otherwise one success (1, 1, data) follows the last packet.
     */
    public void write(String service, String characteristic, byte[] data, long delay, int split,
                      boolean eachPacket, BleWriteCallback callback) {
        WriteJob job = new WriteJob();
        job.data = data;
        job.eachPacket = eachPacket;
        job.callback = callback;
        // Null or empty data fails at once without queueing.
        if (data == null || data.length == 0) {
            mainHandler.post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER, "Data is empty")));
            return;
        }
        // Ceiling division: 45 bytes with split 20 give total 3, packets of 20, 20 and 5 bytes at
        // offsets 0, 20 and 40.
        int total = (data.length + split - 1) / split;
        Operation[] ops = new Operation[total];
        for (int i = 0; i < total; i++) {
            int from = i * split;
            byte[] packet = new byte[Math.min(split, data.length - from)];
            System.arraycopy(data, from, packet, 0, packet.length);
            // Only the first packet waits for delay; the rest start as soon as the previous answer
            // arrives.
            Operation op = newOperation(OP_WRITE, service, characteristic, i == 0 ? delay : 0);
            op.data = packet;
            op.index = i + 1;
            op.total = total;
            // Without eachPacket only the last packet posts, reporting the whole data as 1 of 1.
            op.report = eachPacket || i == total - 1;
            op.job = job;
            ops[i] = op;
        }
        // All packets are appended in one main-thread pass, so they stay adjacent in the queue.
        enqueue(ops);
    }

    public void notify(String service, String characteristic, BleNotifyCallback callback) {
        // The callback is stored only when the operation runs, so notifications reach it only
        // after it has started.
        Operation op = newOperation(OP_NOTIFY, service, characteristic, 0);
        op.notifyCallback = callback;
        enqueue(op);
    }

    /** Drops the notify callback at once and queues the notification disable. */
    public boolean stopNotify(String service, String characteristic) {
        // Checked on the calling thread against the current GATT; no connection or an unknown UUID
        // gives false and queues nothing, yet the callback removal below still runs.
        boolean found;
        try {
            found = isConnected() && findCharacteristic(bluetoothGatt, service, characteristic) != null;
        } catch (Exception e) {
            found = false;
        }
        final Operation op = newOperation(OP_STOP_NOTIFY, service, characteristic, 0);
        // Runs on main ahead of the queued disable, so notifications stop reaching the callback
        // before the peer is told.
        runOnMain(() -> {
            UUID s = toUuid(service), c = toUuid(characteristic);
            if (s != null && c != null)
                notifyCallbacks.remove(key(s, c));
        });
        if (found)
            enqueue(op);
        return found;
    }

    private static Operation newOperation(int kind, String service, String characteristic, long delay) {
        Operation op = new Operation();
        op.kind = kind;
        op.service = service;
        op.characteristic = characteristic;
        op.delay = delay;
        return op;
    }

    /**
     * The state is checked on main when the operations arrive. If not connected, each failure is
     * posted at once, and a split write reports once because complete marks its job failed.
     */
    private void enqueue(final Operation... ops) {
        runOnMain(() -> {
            if (state != STATE_CONNECTED) {
                BleException e = new BleException(BleException.ERROR_CODE_OTHER, "This device is not connected");
                for (Operation op : ops)
                    complete(op, null, e);
                return;
            }
            for (Operation op : ops)
                operations.add(op);
            next();
        });
    }

    private void next() {
        // Loops only to skip the leftovers of a failed split write. It stops once an operation
        // becomes current, even when its start is delayed, so one operation at a time holds the
        // GATT.
        while (current == null && !operations.isEmpty()) {
            Operation op = operations.poll();
            if (op.job != null && op.job.failed)
                continue;   // the rest of a failed split write
            current = op;
            // A delayed start rechecks op == current, so a disconnect or link loss in between
            // makes it a no-op.
            if (op.delay > 0)
                mainHandler.postDelayed(() -> start(op), op.delay);
            else
                start(op);
        }
    }

    /**
     * A refusal, lookup failure or lost connection is caught and finished as GATT_FAILURE with the
     * exception message. A false from run finishes at once as success with no value, and only true
     * arms the operate timeout.
     */
    private void start(Operation op) {
        if (op != current)
            return;
        try {
            if (bluetoothGatt == null || state != STATE_CONNECTED)
                throw new IllegalStateException("This device is not connected");
            if (run(bluetoothGatt, op))
                mainHandler.postDelayed(operateTimeoutRunnable, operateTimeout);
            else
                finish(op, null, BluetoothGatt.GATT_SUCCESS, null);
        } catch (Exception e) {
            finish(op, null, BluetoothGatt.GATT_FAILURE, new BleException(BleException.ERROR_CODE_OTHER, e.getMessage()));
        }
    }

    /**
     * Issues the operation. Returns true when a GATT answer is awaited, false when it is already
     * done; throws with a description when it cannot be issued.
     */
    @SuppressWarnings("deprecation")
    private boolean run(BluetoothGatt gatt, Operation op) {
        // Throws for a bad UUID or a missing service or characteristic before any branch runs.
        BluetoothGattCharacteristic chr = findCharacteristic(gatt, op.service, op.characteristic);
        op.gattCharacteristic = chr;
        switch (op.kind) {
            case OP_READ:
                if (!gatt.readCharacteristic(chr))
                    throw new IllegalStateException("readCharacteristic refused");
                return true;
            case OP_WRITE:
                // Deprecated pair: the value is set on the characteristic object, then written
                // with that characteristic's write type.
                chr.setValue(op.data);
                if (!gatt.writeCharacteristic(chr))
                    throw new IllegalStateException("writeCharacteristic refused");
                return true;
            case OP_NOTIFY: {
                int props = chr.getProperties();
                boolean notify = (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                boolean indicate = (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
                if (!notify && !indicate)
                    throw new IllegalArgumentException("Characteristic cannot notify: " + op.characteristic);
                // Stored before the enable is confirmed; complete removes it again if the
                // operation fails.
                notifyCallbacks.put(key(chr), op.notifyCallback);
                if (!gatt.setCharacteristicNotification(chr, true))
                    throw new IllegalStateException("setCharacteristicNotification refused");
                BluetoothGattDescriptor descriptor = chr.getDescriptor(CCCD);
                // Without the descriptor the local enable is the whole setup; returning false
                // makes start finish with success.
                if (descriptor == null)
                    return false;
                // Notify is chosen when the characteristic supports both notify and indicate.
                descriptor.setValue(notify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (!gatt.writeDescriptor(descriptor))
                    throw new IllegalStateException("writeDescriptor refused");
                return true;
            }
            default: {
                // The local disable result is not checked; a refused descriptor write returns
                // false and is finished as success, like a missing descriptor.
                gatt.setCharacteristicNotification(chr, false);
                BluetoothGattDescriptor descriptor = chr.getDescriptor(CCCD);
                if (descriptor == null)
                    return false;
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return gatt.writeDescriptor(descriptor);
            }
        }
    }

    /**
     * Armed by start for each awaited answer and removed by finish, failAll and disconnect; it
     * fails whatever operation is current with ERROR_CODE_TIMEOUT.
     */
    private final Runnable operateTimeoutRunnable = () -> {
        if (current != null)
            finish(current, null, BluetoothGatt.GATT_FAILURE,
                    new BleException(BleException.ERROR_CODE_TIMEOUT, "Operation timed out"));
    };

    /** A GATT answer for the running operation (main thread). */
    private void answer(BluetoothGatt gatt, int kind, UUID characteristic, byte[] value, int status) {
        // Matches by kind and characteristic UUID only, ignoring answers from an old GATT or with
        // nothing running; a descriptor write for characteristic X finishes a current OP_NOTIFY or
        // OP_STOP_NOTIFY on X.
        Operation op = current;
        if (gatt != bluetoothGatt || op == null || op.gattCharacteristic == null)
            return;
        int expected = op.kind == OP_STOP_NOTIFY ? OP_NOTIFY : op.kind;
        if (kind != expected || !op.gattCharacteristic.getUuid().equals(characteristic))
            return;
        finish(op, value, status, null);
    }

    private void finish(Operation op, byte[] value, int status, BleException error) {
        // Whichever of the GATT answer, the timeout or start's error path arrives first finishes
        // the operation; the others then find current changed and return.
        if (op != current)
            return;
        mainHandler.removeCallbacks(operateTimeoutRunnable);
        current = null;
        // A non-success status without an explicit error becomes ERROR_CODE_GATT; current is
        // cleared first so next can start another operation.
        if (error == null && status != BluetoothGatt.GATT_SUCCESS)
            error = new BleException(BleException.ERROR_CODE_GATT, "GATT status " + status);
        complete(op, value, error);
        next();
    }

    /**
     * Used on link loss: fails the running operation and every queued one with the same error, in
     * queue order, so a split write still posts a single failure.
     */
    private void failAll(BleException error) {
        mainHandler.removeCallbacks(operateTimeoutRunnable);
        List<Operation> ops = new ArrayList<>();
        if (current != null)
            ops.add(current);
        ops.addAll(operations);
        current = null;
        operations.clear();
        notifyCallbacks.clear();
        for (Operation op : ops)
            complete(op, null, error);
    }

    /** Posts the operation's user callback. */
    private void complete(final Operation op, final byte[] value, final BleException error) {
        // Callbacks are posted, never called here, so user code runs after the current main-thread
        // pass.
        switch (op.kind) {
            case OP_READ:
                if (error != null)
                    mainHandler.post(() -> op.readCallback.onReadFailure(error));
                else
                    mainHandler.post(() -> op.readCallback.onReadSuccess(value));
                break;
            case OP_WRITE: {
                final WriteJob job = op.job;
                // Once a job has failed, its remaining packets post nothing, so onWriteFailure
                // reaches the caller once.
                if (job.failed)
                    break;
                if (error != null) {
                    job.failed = true;
                    mainHandler.post(() -> job.callback.onWriteFailure(error));
                } else if (op.report) {
                    if (job.eachPacket)
                        mainHandler.post(() -> job.callback.onWriteSuccess(op.index, op.total, op.data));
                    else
                        mainHandler.post(() -> job.callback.onWriteSuccess(1, 1, job.data));
                }
                break;
            }
            case OP_NOTIFY:
                if (error != null) {
                    // Removes the stored callback only if it is still this operation's, so a newer
                    // notify on the same characteristic keeps its own.
                    if (op.gattCharacteristic != null && notifyCallbacks.get(key(op.gattCharacteristic)) == op.notifyCallback)
                        notifyCallbacks.remove(key(op.gattCharacteristic));
                    mainHandler.post(() -> op.notifyCallback.onNotifyFailure(error));
                } else {
                    mainHandler.post(op.notifyCallback::onNotifySuccess);
                }
                break;
            // OP_STOP_NOTIFY posts nothing; its only outcome is the boolean stopNotify returned.
            default:
                break;
        }
    }

    private void characteristicChanged(BluetoothGatt gatt, UUID service, UUID characteristic, byte[] value) {
        // Already running in a posted main-thread runnable, so the callback is called directly;
        // notifications from an old GATT or while not connected are dropped.
        if (gatt != bluetoothGatt || state != STATE_CONNECTED)
            return;
        BleNotifyCallback callback = notifyCallbacks.get(key(service, characteristic));
        if (callback != null)
            callback.onCharacteristicChanged(value);
    }

    // ---------------------------------------------------------------- helpers

    /** Finds a characteristic; an empty, malformed or unknown UUID throws with a description. */
    private static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, String service, String characteristic) {
        UUID serviceUuid = toUuid(service);
        UUID characteristicUuid = toUuid(characteristic);
        if (serviceUuid == null)
            throw new IllegalArgumentException("Bad service UUID: '" + service + "'");
        if (characteristicUuid == null)
            throw new IllegalArgumentException("Bad characteristic UUID: '" + characteristic + "'");
        BluetoothGattService gattService = gatt.getService(serviceUuid);
        if (gattService == null)
            throw new IllegalArgumentException("Service not found: " + service);
        BluetoothGattCharacteristic chr = gattService.getCharacteristic(characteristicUuid);
        if (chr == null)
            throw new IllegalArgumentException("Characteristic not found: " + characteristic);
        return chr;
    }

    /**
     * Trims and parses; blank or malformed text gives null, which findCharacteristic turns into a
     * described exception and stopNotify skips.
     */
    private static UUID toUuid(String uuid) {
        if (uuid == null || uuid.trim().isEmpty())
            return null;
        try {
            return UUID.fromString(uuid.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String key(BluetoothGattCharacteristic chr) {
        // A characteristic without a service gives a key starting with "null/".
        return key(chr.getService() == null ? null : chr.getService().getUuid(), chr.getUuid());
    }

    private static String key(UUID service, UUID characteristic) {
        // UUID.toString is lower case, so keys built from parsed strings and from stack objects
        // agree.
        return service + "/" + characteristic;
    }

    private static byte[] copy(byte[] value) {
        // Cloned on the callback thread, so later changes to the characteristic's value do not
        // alter what main handles.
        return value == null ? null : value.clone();
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline when already on main, so the call takes effect before returning; from
        // another thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    /** Stack callbacks may come on a binder thread: values are copied there, the rest runs on main. */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mainHandler.post(() -> connectionStateChanged(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mainHandler.post(() -> servicesDiscovered(gatt, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Older callback without a value argument: the value is read from the characteristic
            // here, before posting.
            byte[] value = copy(characteristic.getValue());
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> answer(gatt, OP_READ, uuid, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            byte[] data = copy(value);
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> answer(gatt, OP_READ, uuid, data, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> answer(gatt, OP_WRITE, uuid, null, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // A descriptor without a characteristic gives a null UUID, which answer never matches.
            UUID uuid = descriptor.getCharacteristic() == null ? null : descriptor.getCharacteristic().getUuid();
            mainHandler.post(() -> answer(gatt, OP_NOTIFY, uuid, null, status));
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            changed(gatt, characteristic, copy(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            changed(gatt, characteristic, copy(value));
        }

        private void changed(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Both UUIDs are read here so main can build the same key that run stored.
            UUID service = characteristic.getService() == null ? null : characteristic.getService().getUuid();
            UUID uuid = characteristic.getUuid();
            mainHandler.post(() -> characteristicChanged(gatt, service, uuid, value));
        }
    };
}
