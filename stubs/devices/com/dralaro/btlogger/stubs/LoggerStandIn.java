/*
 * A stand-in for one BLE temperature logger (test-only), played through Robolectric's Bluetooth
 * shadows: it advertises the scan record a test gives it, answers connectGatt with the services
 * and characteristics a test defines, keeps characteristic values, answers reads, stores every
 * write and sends the notifications a test queues once the app has subscribed. With the Secure DFU
 * service added it also plays the bootloader's side of that protocol (see Bootloader).
 */
package com.dralaro.btlogger.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Use inside a Robolectric test:
 * <pre>
 * LoggerStandIn logger = new LoggerStandIn("C0:11:22:33:44:55", "BT04")
 *         .addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS)
 *         .setValue("27763B40-999C-4D6A-9FC4-C7272BE10900", "Logger 1".getBytes())
 *         .install();                       // adapter on, BLE feature, answers connectGatt
 * logger.advertise(scanRecord);             // every second to every running LE scan
 * logger.queueNotification(chr, bytes);     // sent once the app enables notifications
 * ... idle the main looper ...
 * logger.getWrites(chr); logger.getWriteLog();
 * </pre>
 * Every characteristic is readable (empty until set), writable (with response) and notifiable,
 * with a CCCD.
 */
public class LoggerStandIn {

    public static final String BT04_SERVICE = "27763B10-999C-4D6A-9FC4-C7272BE10900";
    /** The BT04-family characteristics under BT04_SERVICE. */
    public static final String[] BT04_CHARACTERISTICS = {
            "27763B11-999C-4D6A-9FC4-C7272BE10900", "27763B12-999C-4D6A-9FC4-C7272BE10900",
            "27763B13-999C-4D6A-9FC4-C7272BE10900", "27763B14-999C-4D6A-9FC4-C7272BE10900",
            "27763B16-999C-4D6A-9FC4-C7272BE10900", "27763B18-999C-4D6A-9FC4-C7272BE10900",
            "27763B19-999C-4D6A-9FC4-C7272BE10900", "27763B20-999C-4D6A-9FC4-C7272BE10900",
            "27763B21-999C-4D6A-9FC4-C7272BE10900", "27763B22-999C-4D6A-9FC4-C7272BE10900",
            "27763B23-999C-4D6A-9FC4-C7272BE10900", "27763B27-999C-4D6A-9FC4-C7272BE10900",
            "27763B28-999C-4D6A-9FC4-C7272BE10900", "27763B29-999C-4D6A-9FC4-C7272BE10900",
            "27763B2A-999C-4D6A-9FC4-C7272BE10900", "27763B2B-999C-4D6A-9FC4-C7272BE10900",
            "27763B31-999C-4D6A-9FC4-C7272BE10900", "27763B40-999C-4D6A-9FC4-C7272BE10900",
    };
    /** com.obvania.devices.DfuService's service, control and data characteristics. */
    public static final String DFU_SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public static final String DFU_CONTROL = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public static final String DFU_DATA = "984227f3-34fc-4045-a5d0-2c581f81a153";

    /** The Secure DFU service, control point and packet characteristics the Nordic library updates a zip through. */
    public static final String SECURE_DFU_SERVICE = "0000FE59-0000-1000-8000-00805F9B34FB";
    public static final String SECURE_DFU_CONTROL = "8EC90001-F315-4F60-9FB8-838830DAEA50";
    public static final String SECURE_DFU_PACKET = "8EC90002-F315-4F60-9FB8-838830DAEA50";
    private static final int MAX_COMMAND_OBJECT = 256;
    private static final int MAX_DATA_OBJECT = 4096;
    /** How long after its last answer the bootloader resets into the new image. */
    private static final long DFU_RESET_DELAY_MS = 500;

    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final long ADVERTISING_INTERVAL_MS = 1000;

    private final String mac;
    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Map<UUID, List<byte[]>> writes = new LinkedHashMap<>();
    private final StringBuilder writeLog = new StringBuilder();
    private final Map<UUID, LinkedList<byte[]>> queued = new LinkedHashMap<>();
    private final Set<UUID> subscribed = new HashSet<>();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private boolean connectable = true;
    private byte[] scanRecord;
    private int rssi = -60;
    private boolean advertising;
    private final Bootloader bootloader = new Bootloader();

    public LoggerStandIn(String mac, String name) {
        this.mac = mac.toUpperCase();
        this.name = name;
    }

    // ---------------------------------------------------------------- setup

    /** Adds a primary service with these characteristics (before or after install). */
    public LoggerStandIn addService(String serviceUuid, String... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            chr.setValue(new byte[0]);
            chr.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(chr);
        }
        services.add(service);
        return this;
    }

    /** The value the next read of this characteristic returns (a write replaces it too). */
    @SuppressWarnings("deprecation")
    public LoggerStandIn setValue(String characteristicUuid, byte[] value) {
        characteristic(characteristicUuid).setValue(value);
        return this;
    }

    @SuppressWarnings("deprecation")
    public byte[] getValue(String characteristicUuid) {
        return characteristic(characteristicUuid).getValue();
    }

    /** When false, connectGatt gets no answer, so the app's connect times out. */
    public LoggerStandIn setConnectable(boolean connectable) {
        this.connectable = connectable;
        return this;
    }

    /** Turns Bluetooth on, declares the BLE feature and starts answering connectGatt for this MAC. */
    public LoggerStandIn install() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        return this;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    // ---------------------------------------------------------------- advertising

    /** Advertises this raw scan record (advertisement + scan response) every second until stopAdvertising. */
    public void advertise(byte[] scanRecord) {
        advertise(scanRecord, rssi);
    }

    public void advertise(byte[] scanRecord, int rssi) {
        this.scanRecord = scanRecord;
        this.rssi = rssi;
        if (!advertising) {
            advertising = true;
            handler.post(advertiseRunnable);
        }
    }

    public void stopAdvertising() {
        advertising = false;
        handler.removeCallbacks(advertiseRunnable);
    }

    private final Runnable advertiseRunnable = new Runnable() {
        @Override
        public void run() {
            if (!advertising)
                return;
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ScanCallback callback : shadowOf(scanner).getScanCallbacks())
                    callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
        }
    };

    // ---------------------------------------------------------------- connection

    private void onNewGattConnection(BluetoothGatt newGatt) {
        if (!connectable)
            return;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadowGatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic chr : service.getCharacteristics())
                shadowGatt.allowCharacteristicNotification(chr);
        }
        shadowGatt.setGattCallback(new Peripheral(shadowGatt.getGattCallback()));
        gatt = newGatt;
        subscribed.clear();
        handler.post(() -> {
            if (!shadowGatt.isClosed())
                shadowGatt.notifyConnection(mac);
        });
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The logger drops the link (out of range): the app sees an unexpected disconnect. */
    public void dropConnection() {
        if (isConnected())
            shadowOf(gatt).notifyDisconnection(mac);
    }

    public boolean isSubscribed(String characteristicUuid) {
        return subscribed.contains(UUID.fromString(characteristicUuid));
    }

    // ---------------------------------------------------------------- writes and notifications

    /** Every value written to this characteristic, oldest first. */
    public List<byte[]> getWrites(String characteristicUuid) {
        List<byte[]> list = writes.get(UUID.fromString(characteristicUuid));
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** One line per write, in order: "characteristic-uuid: hex bytes". */
    public String getWriteLog() {
        return writeLog.toString();
    }

    public void clearWrites() {
        writes.clear();
        writeLog.setLength(0);
    }

    /** The image a Secure DFU update ended with, or null. */
    public byte[] getDfuImage() {
        return bootloader.image;
    }

    /** Queues a notification; it is sent as soon as the app has notifications enabled on it. */
    public void queueNotification(String characteristicUuid, byte[] value) {
        UUID uuid = UUID.fromString(characteristicUuid);
        LinkedList<byte[]> list = queued.get(uuid);
        if (list == null) {
            list = new LinkedList<>();
            queued.put(uuid, list);
        }
        list.add(value);
        if (subscribed.contains(uuid))
            handler.post(() -> flush(uuid));
    }

    @SuppressWarnings("deprecation")
    private void flush(UUID uuid) {
        LinkedList<byte[]> list = queued.get(uuid);
        if (list == null || !subscribed.contains(uuid) || !isConnected())
            return;
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        BluetoothGattCharacteristic chr = characteristic(uuid.toString());
        while (!list.isEmpty()) {
            byte[] value = list.poll();
            chr.setValue(value);
            if (Build.VERSION.SDK_INT >= 33)
                callback.onCharacteristicChanged(gatt, chr, value);
            else
                callback.onCharacteristicChanged(gatt, chr);
        }
    }

    private BluetoothGattCharacteristic characteristic(String uuid) {
        UUID id = UUID.fromString(uuid);
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic chr = service.getCharacteristic(id);
            if (chr != null)
                return chr;
        }
        throw new IllegalArgumentException("No such characteristic on the stand-in: " + uuid);
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        if (data != null)
            for (byte b : data)
                sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /** Sits between the shadow GATT and the app's callback: records writes and subscriptions. */
    private class Peripheral extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Peripheral(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt)
                subscribed.clear();
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            app.onCharacteristicRead(g, chr, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value, int status) {
            app.onCharacteristicRead(g, chr, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic chr, int status) {
            byte[] value = chr.getValue() == null ? new byte[0] : chr.getValue().clone();
            List<byte[]> list = writes.get(chr.getUuid());
            if (list == null) {
                list = new ArrayList<>();
                writes.put(chr.getUuid(), list);
            }
            list.add(value);
            writeLog.append(chr.getUuid()).append(": ").append(hex(value)).append('\n');
            app.onCharacteristicWrite(g, chr, status);
            bootloader.onWrite(chr.getUuid(), value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr) {
            app.onCharacteristicChanged(g, chr);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic chr, byte[] value) {
            app.onCharacteristicChanged(g, chr, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic chr = descriptor.getCharacteristic();
            byte[] value = descriptor.getValue();
            // the answer comes later, as from a device, not within the app's call
            handler.post(() -> {
                app.onDescriptorWrite(g, descriptor, status);
                if (chr != null && CCCD.equals(descriptor.getUuid())) {
                    final UUID uuid = chr.getUuid();
                    if (value != null && value.length > 0 && value[0] != 0) {
                        subscribed.add(uuid);
                        handler.post(() -> flush(uuid));
                    } else {
                        subscribed.remove(uuid);
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }

    /**
     * The bootloader's side of Secure DFU. The app selects, creates, fills (through the packet
     * characteristic), checks (offset and CRC32 of what arrived) and executes a command object, the
     * init packet, then data objects, the image. This stand-in's init packet is the image's size and
     * CRC32, two little-endian uint32: once that many bytes are executed and their CRC32 matches, the
     * image is kept and, shortly after its answer, the logger resets into it (drops the link). Every answer goes out as a
     * control point notification: 0x60, the request's op code, the status, then its values.
     */
    private class Bootloader {
        private final UUID control = UUID.fromString(SECURE_DFU_CONTROL);
        private final UUID packet = UUID.fromString(SECURE_DFU_PACKET);
        private final ByteArrayOutputStream command = new ByteArrayOutputStream();
        private final ByteArrayOutputStream data = new ByteArrayOutputStream();
        private int type;
        private int receiptEvery;
        private int packets;
        private int executed;
        private int objectEnd;
        private int imageSize = -1;
        private int imageCrc;
        private volatile byte[] image;

        synchronized void onWrite(UUID uuid, byte[] value) {
            if (uuid.equals(packet)) {
                selected().write(value, 0, value.length);
                if (type == 2 && receiptEvery > 0 && ++packets % receiptEvery == 0)
                    respond(3, 1, checksum(data));
            } else if (uuid.equals(control) && value.length > 0) {
                request(value);
            }
        }

        private void request(byte[] v) {
            switch (v[0]) {
                case 6: // select: maximum object size, then offset and CRC32 of what is held
                    type = v[1];
                    int[] held = checksum(selected());
                    respond(6, 1, type == 1 ? MAX_COMMAND_OBJECT : MAX_DATA_OBJECT, held[0], held[1]);
                    break;
                case 1: // create: a new command object, or a data object after the executed bytes
                    type = v[1];
                    if (type == 1) {
                        command.reset();
                    } else {
                        byte[] kept = Arrays.copyOf(data.toByteArray(), executed);
                        data.reset();
                        data.write(kept, 0, kept.length);
                        objectEnd = executed + u32(v, 2);
                        packets = 0;
                    }
                    respond(1, 1);
                    break;
                case 2: // packet receipt notification every n packets (0: none)
                    receiptEvery = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
                    respond(2, 1);
                    break;
                case 3: // calculate checksum
                    respond(3, 1, checksum(selected()));
                    break;
                case 4: // execute
                    execute();
                    break;
                default:
                    respond(v[0], 2); // op code not supported
            }
        }

        private void execute() {
            if (type == 1) {
                byte[] init = command.toByteArray();
                if (init.length < 8) {
                    respond(4, 5); // invalid object
                    return;
                }
                imageSize = u32(init, 0);
                imageCrc = u32(init, 4);
                respond(4, 1);
            } else if (data.size() != objectEnd || imageSize < 0) {
                respond(4, 8); // operation not permitted
            } else {
                int size = data.size();
                if (size >= imageSize && (size != imageSize || checksum(data)[1] != imageCrc)) {
                    respond(4, 10); // operation failed: not the image the init packet names
                    return;
                }
                executed = size;
                respond(4, 1);
                if (executed == imageSize) {
                    image = data.toByteArray();
                    handler.postDelayed(LoggerStandIn.this::dropConnection, DFU_RESET_DELAY_MS);
                }
            }
        }

        /** The command object or the data, as the last select or create chose. */
        private ByteArrayOutputStream selected() {
            return type == 1 ? command : data;
        }

        private int[] checksum(ByteArrayOutputStream buffer) {
            CRC32 crc = new CRC32();
            byte[] bytes = buffer.toByteArray();
            crc.update(bytes);
            return new int[]{bytes.length, (int) crc.getValue()};
        }

        private int u32(byte[] bytes, int offset) {
            return ByteBuffer.wrap(bytes, offset, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        }

        private void respond(int opCode, int status, int... values) {
            ByteBuffer answer = ByteBuffer.allocate(3 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
            answer.put((byte) 0x60).put((byte) opCode).put((byte) status);
            for (int value : values)
                answer.putInt(value);
            queueNotification(SECURE_DFU_CONTROL, answer.array());
        }
    }
}
