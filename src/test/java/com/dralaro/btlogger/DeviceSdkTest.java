/*
 * Feeds hand-built BLE advertising records through BroadcastDevice.fromBroadcast and checks the
 * decoded fields for each logger family. It also checks AppBase.GetTimeSpanString, and drives a
 * BT04 ConfigManager connected to a LoggerStandIn. A dynamic proxy stands in for the config
 * callback and records each reply by method name. Records are built as hex text by decode, ad and
 * ascii, then turned into bytes by advertised. Tests change the default time zone and the shared
 * BleManager, so tearDown puts the zone back and destroys the manager after every test.
 */
package com.dralaro.btlogger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.stubs.LoggerStandIn;
import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.IConfigCallback;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.devices.bt04.ConfigManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The SDK's broadcast decoding and the rules of its utilities, through their callers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSdkTest {

    /**
     * A complete AD structure of length 2 and type 0x01 (Flags), placed at the front of every
     * built record.
     */
    private static final String FLAGS = "020106";
    /**
     * Captured when the test instance is created, before any test changes the default zone, so
     * tearDown can restore it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        // Ends connections made through the shared manager so they do not carry into the next
        // test.
        BleManager.getInstance().destroy();
    }

    /** BT04 family: service data (AD 0x16) with model code, decimal version, ID, battery, 14-bit values. */
    @Test
    public void bt04FamilyBroadcast() {
        // The second argument is the AD type, and decode adds the length byte: this 19-byte
        // payload gets length 0x14. The battery byte 0x50 comes back as 80.
        BroadcastDevice bt04 = decode("0A18" + "00" + "3901" + "25" + "12345678" + "50" + "04" + "45DC" + "1194" + "0000" + "40", "16");
        assertEquals(DeviceType.BT04, bt04.getDeviceType());
        assertEquals("12345678", bt04.getID());
        assertEquals(-15.0, bt04.getTemperature(), 1e-9);
        assertEquals(45.0, bt04.getHumidity(), 1e-9);
        assertEquals(80, bt04.getBattery());
        assertEquals(3, bt04.getBatteryBar());
        assertArrayEquals(new int[]{3, -1}, bt04.getAlarmStatus());
        assertEquals(DeviceRecordType.Unknown, bt04.getRecordStatus());

        // BT05: temperature only, no alarm bit
        BroadcastDevice bt05 = decode("0A18" + "00" + "3A01" + "12" + "87654321" + "20" + "04" + "0A28" + "0000" + "0000" + "00", "16");
        assertEquals(DeviceType.BT05, bt05.getDeviceType());
        assertEquals(26.0, bt05.getTemperature(), 1e-9);
        // A model without a humidity channel reports -1000 instead of a reading.
        assertEquals(-1000, bt05.getHumidity(), 1e-9);
        assertEquals(1, bt05.getBatteryBar());
        assertArrayEquals(new int[]{0, -1}, bt05.getAlarmStatus());
    }

    /** BT04 family with a 2-byte sensor block: the alarm byte right after it is still read. */
    @Test
    public void bt04FamilyShortPayloadAlarm() {
        // The same short record is checked under each of the four model codes, so every one of
        // them reads the alarm byte after the two-byte block.
        for (String model : new String[]{"3901", "3C01", "3A01", "3A04"}) {
            BroadcastDevice device = decode("0A18" + "00" + model + "26" + "12345678" + "50" + "02" + "0A28" + "0000" + "40", "16");
            assertArrayEquals(model, new int[]{3, -1}, device.getAlarmStatus());
        }
    }

    /** 2308 (U06) and 23FF (BT06) manufacturer data (AD 0xFF, read whatever the case) plus the 0x09 name. */
    @Test
    public void marker2308And23FFBroadcasts() {
        // A lowercase "ff" becomes the same 0xFF byte as "FF" once advertised parses the hex, so
        // the AD type case never reaches the decoder.
        BroadcastDevice u06 = decode("2308" + "04" + "0105" + "00" + "5436" + "1234567890" + "96" + "1A" + "02" + "01" + "0F80", "ff");
        assertEquals(DeviceType.TempU06L60, u06.getDeviceType());
        assertEquals("T61234567890", u06.getID());
        assertEquals("1.05", u06.getVersion());
        assertEquals(3.5, u06.getVoltage(), 1e-9);
        assertEquals(3, u06.getBatteryBar());
        assertEquals(1, u06.getLocklevel());
        assertEquals(DeviceRecordType.Recording, u06.getRecordStatus());
        assertArrayEquals(new int[]{2, -1}, u06.getAlarmStatus());
        assertArrayEquals(new int[]{1, 0}, u06.getDeviceStatus());
        assertEquals(TemperatureUnitType.F, u06.getTemperatureUnitTypeID());
        assertEquals(-1.5, u06.getTemperature(), 1e-9);
        assertEquals(-1000, u06.getHumidity(), 1e-9);

        // Extra arguments come in pairs of type and payload, and each pair becomes its own AD
        // structure. This one is a 0x09 name record with two 0xFF bytes after the text.
        BroadcastDevice bt06 = decode("23FF" + "09" + "0112" + "00" + "A1B2C3D4" + "000000" + "50" + "27" + "09" + "00" + "FA00" + "5802", "FF",
                "09", ascii("Cold room") + "FFFF");
        assertEquals(DeviceType.BT06, bt06.getDeviceType());
        assertEquals("A1B2C3D4", bt06.getID());
        // The name stops at the text even though the same record carries the trailing 0xFF bytes.
        assertEquals("Cold room", bt06.getName());
        assertEquals("1.12", bt06.getVersion());
        assertEquals(4, bt06.getBatteryBar());
        assertEquals(2, bt06.getLocklevel());
        assertEquals(DeviceRecordType.Stop, bt06.getRecordStatus());
        assertArrayEquals(new int[]{1, 2}, bt06.getAlarmStatus());
        assertArrayEquals(new int[]{0, 1}, bt06.getDeviceStatus());
        assertEquals(TemperatureUnitType.C, bt06.getTemperatureUnitTypeID());
        assertEquals(25.0, bt06.getTemperature(), 1e-9);
        assertEquals(60.0, bt06.getHumidity(), 1e-9);
    }

    /** MTD801: three alarm channels, humidity and the second (external) probe. */
    @Test
    public void mtd801BroadcastWithSecondProbe() {
        BroadcastDevice mtd = decode("23FF" + "10" + "0201" + "00" + "4D54" + "0801000001" + "DC" + "01" + "26" + "0C" + "6480" + "5802" + "F500", "FF",
                "09", ascii("Freezer"));
        assertEquals(DeviceType.MTD801, mtd.getDeviceType());
        assertTrue(mtd.IsExternalSensor());
        assertEquals("MT0801000001", mtd.getID());
        assertEquals("Freezer", mtd.getName());
        assertEquals(4, mtd.getBatteryBar());
        assertEquals(DeviceRecordType.Delay, mtd.getRecordStatus());
        // MTD801 reports three alarm channels, where the other models report two.
        assertArrayEquals(new int[]{2, 1, 2}, mtd.getAlarmStatus());
        assertEquals(-10.0, mtd.getTemperature(), 1e-9);
        assertEquals(60.0, mtd.getHumidity(), 1e-9);
        assertEquals(24.5, mtd.getTemperature1(), 1e-9);
    }

    /** A record naming no known model, or carrying neither 0x16 nor 0xFF data, is refused. */
    @Test
    public void unknownOrForeignRecordIsRefused() {
        BroadcastDevice other = new BroadcastDevice();
        // Built without decode, so there is no trailing zero padding. Model code 1234 matches no
        // known model, so fromBroadcast returns false.
        assertFalse(other.fromBroadcast(advertised(FLAGS + ad("16", "0A18" + "00" + "1234" + "25" + "12345678" + "50" + "04" + "45DC" + "1194"))));
        assertEquals(DeviceType.Unknown, other.getDeviceType());
        // A refused record leaves the ID unset and the type Unknown.
        assertNull(other.getID());

        BroadcastDevice nameOnly = new BroadcastDevice();
        assertFalse(nameOnly.fromBroadcast(advertised(FLAGS + ad("09", ascii("Phone")))));
        assertEquals(DeviceType.Unknown, nameOnly.getDeviceType());
        // A BleDevice made from the adapter alone, with no scan record, is refused too.
        assertFalse(new BroadcastDevice().fromBroadcast(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:56"))));
    }

    /** Time spans as the config and report screens show them: days only when present, zero-padded. */
    @Test
    public void timeSpanText() {
        // 90061 s = 86400 + 3600 + 60 + 1, so each unit is 1. Each part is two digits followed by
        // a space, including the last.
        assertEquals("01d 01h 01m 01s ", AppBase.GetTimeSpanString(90061));
        assertEquals("01h 00m 00s ", AppBase.GetTimeSpanString(3600));
        // Under a day, the days part is left out, but hours and minutes still show as 00.
        assertEquals("00h 00m 10s ", AppBase.GetTimeSpanString(10));
    }

    /** BT04 ConfigManager: big-endian broadcast interval both ways, clock reply parsed, unset clock refused. */
    @Test
    public void bt04ConfigIntervalAndClock() throws Exception {
        // The default zone is moved away from UTC. The clock check below still expects the six
        // bytes read as a UTC time, which shows the result does not depend on the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        TestSupport.startApp();
        String interval = "27763B12-999C-4D6A-9FC4-C7272BE10900";
        String clock = "27763B20-999C-4D6A-9FC4-C7272BE10900";
        // The clock characteristic starts with year-in-century, month, day, hour, minute and
        // second bytes, which GetDateTime reads back.
        LoggerStandIn logger = new LoggerStandIn("C0:11:22:33:44:55", "BT04")
                .addService(LoggerStandIn.BT04_SERVICE, LoggerStandIn.BT04_CHARACTERISTICS)
                .setValue(clock, new byte[]{24, 3, 5, 14, 7, 9})
                .install();
        Map<String, Object[]> calls = new HashMap<>();
        ConfigManager manager = new ConfigManager();
        // Initialize runs only once the connection succeeds. The test therefore waits for
        // _BleDevice to be set before sending any command.
        BleManager.getInstance().connect("C0:11:22:33:44:55", new BleGattCallback() {
            @Override public void onStartConnect() {}
            @Override public void onConnectFail(BleDevice device, BleException e) {}
            @Override public void onConnectSuccess(BleDevice device, BluetoothGatt gatt, int status) {
                // Each callback invocation stores its arguments under the method name. A later
                // call to the same method replaces the earlier one.
                manager.Initialize(device, (IConfigCallback) Proxy.newProxyInstance(IConfigCallback.class.getClassLoader(),
                        new Class<?>[]{IConfigCallback.class}, (p, m, args) -> calls.put(m.getName(), args)));
            }
            @Override public void onDisConnected(boolean active, BleDevice device, BluetoothGatt gatt, int status) {}
        });
        assertTrue(settles(() -> manager._BleDevice != null));

        manager.SetBroadcastSetting(300, -8, 0);
        assertTrue(settles(() -> calls.containsKey("onSetBroadcastSetting")));
        List<byte[]> written = logger.getWrites(interval);
        // 300 = 0x012C, so the last write to the interval characteristic is high byte 0x01, then
        // 0x2C.
        assertArrayEquals(new byte[]{0x01, 0x2C}, written.get(written.size() - 1));
        manager.GetBroadcastSetting();
        assertTrue(settles(() -> calls.containsKey("onGetBroadcastSetting")));
        // The boxed arguments show the interval comes back as a long, while the other two values
        // come back as the ints that were set.
        assertArrayEquals(new Object[]{true, 300L, -8, 0}, calls.get("onGetBroadcastSetting"));

        manager.GetDateTime();
        assertTrue(settles(() -> calls.containsKey("onGetDateTime")));
        assertEquals(true, calls.get("onGetDateTime")[0]);
        // Argument 4 of onGetDateTime is the clock in epoch milliseconds.
        assertEquals(Instant.parse("2024-03-05T14:07:09Z").toEpochMilli(), calls.get("onGetDateTime")[4]);

        // Cleared so the next settles waits for a new onGetDateTime rather than finding the
        // previous one.
        calls.clear();
        // A clock of all 0xFF bytes makes the reply report failure.
        logger.setValue(clock, new byte[]{-1, -1, -1, -1, -1, -1});
        manager.GetDateTime();
        assertTrue(settles(() -> calls.containsKey("onGetDateTime")));
        assertEquals(false, calls.get("onGetDateTime")[0]);
    }

    /** Runs the main looper in 100 ms steps of device time (the BLE layer paces each operation). */
    private static boolean settles(BooleanSupplier condition) {
        // At most 100 steps of 100 ms, so a condition gets 10 s of looper time before it counts as
        // failed.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return condition.getAsBoolean();
    }

    /**
     * Builds FLAGS, the main AD structure, then any type/payload pairs. It adds two zero bytes at
     * the end and fails the test if the record is refused.
     */
    private static BroadcastDevice decode(String payload, String type, String... more) {
        StringBuilder record = new StringBuilder(FLAGS).append(ad(type, payload));
        for (int i = 0; i < more.length; i += 2) record.append(ad(more[i], more[i + 1]));
        BroadcastDevice device = new BroadcastDevice();
        assertTrue(device.fromBroadcast(advertised(record + "0000")));
        return device;
    }

    private static String ad(String type, String payload) {
        // The length byte counts the type byte plus the payload bytes: ascii("Freezer") is 7
        // bytes, giving "08".
        return String.format("%02X", payload.length() / 2 + 1) + type + payload;
    }

    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.US_ASCII)) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /**
     * Parses hex pairs into bytes, so an odd trailing character is dropped. The device always uses
     * the same MAC, RSSI -60 and timestamp 0.
     */
    private static BleDevice advertised(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:11:22:33:44:55"), -60, bytes, 0);
    }
}
