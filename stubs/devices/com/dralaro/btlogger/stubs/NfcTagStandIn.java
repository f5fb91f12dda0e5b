// A stand-in for an NFC01 logger tag (test-only): it plays the tag through Robolectric 4.18.1.
// The Tag is a real android.nfc.Tag (NfcA, 7-byte UID) whose tag service (INfcTag) is this
// stand-in. Robolectric's ShadowBasicTagTechnology fakes connect() and leaves transceive()
// failing, so the nested ShadowNfcA (register it: robolectric.properties
// "shadows=com.dralaro.btlogger.stubs.NfcTagStandIn$ShadowNfcA", or @Config(shadows=...)) routes
// NfcA connect/transceive/close to the tag service. ShadowNfcAdapter hands the Tag to the
// reader-mode callback that NfcScanner registers. It answers the frame documented at the top of
// com.obvania.nfc.core.NfcConnector: request = mode byte + ASCII inputs joined by ',';
// response = ASCII fields joined by ','.
package com.dralaro.btlogger.stubs;

import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.RemoteException;

import com.obvania.nfc.NfcReaderManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NfcTagStandIn {

    /** Record modes as the logger reports them (field [0] of mode 9). */
    public static final int MODE_DELAY = 0, MODE_RECORDING = 1, MODE_ANOMALY = 2, MODE_STOP = 3;

    public static final byte[] DEFAULT_UID = {0x04, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E, 0x6F};

    private final byte[] uid;
    private final Tag tag;

    private boolean inField = true;
    private int rssi = -40;
    private double temperature = 23.5;
    private double voltage = 3.0;
    private String password = "000000";
    private int mode = MODE_STOP;
    private long startSeconds = 0;
    private int delayMinutes = 0;
    private int intervalSeconds = 60;
    private double alarmLow = 2.0;
    private double alarmHigh = 8.0;
    private final List<Double> records = new ArrayList<>();
    private final List<byte[]> requests = new ArrayList<>();

    public NfcTagStandIn() {
        this(DEFAULT_UID);
    }

    /** uid: the tag UID, 7 bytes for an NFC01 (getMac() "04:1A:2B:3C:4D:5E:6F"). */
    public NfcTagStandIn(byte[] uid) {
        this.uid = uid.clone();
        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0x00);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, new TagService());
        tag = new Tag(this.uid, new int[]{TagTechnology.NFC_A}, new Bundle[]{nfcA}, 1, 1L, service);
    }

    // ---- Robolectric wiring ----

    /**
     * Gives the Robolectric app NFC: hardware, the android.hardware.nfc feature (reader mode
     * needs it) and an enabled adapter, also the one NfcReaderManager already holds. Call it in
     * each NFC test before the screens run. NfcReaderManager is a process-wide singleton whose
     * first init wins: if an earlier test initialised it without NFC hardware (null adapter),
     * this hands it the adapter.
     */
    public static void enableNfc() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(app);
        ((ShadowNfcAdapter) Shadow.extract(adapter)).setEnabled(true);
        NfcReaderManager manager = NfcReaderManager.getInstance();
        NfcAdapter held = manager.GetNfcAdapter();
        if (held != null) {
            ((ShadowNfcAdapter) Shadow.extract(held)).setEnabled(true);
        } else {
            try {
                java.lang.reflect.Field field = NfcReaderManager.class.getDeclaredField("nfcAdapter");
                field.setAccessible(true);
                field.set(manager, adapter);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
    }

    /** The adapter the app uses: NfcReaderManager's once initialised, else the default one. */
    public static NfcAdapter adapter() {
        NfcAdapter held = NfcReaderManager.getInstance().GetNfcAdapter();
        return held != null ? held : NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
    }

    /** True while an activity has reader mode on (NfcScanner.scan ran, cancelScan not yet). */
    public static boolean isReaderModeOn() {
        return ((ShadowNfcAdapter) Shadow.extract(adapter())).isInReaderMode();
    }

    /**
     * Brings the tag into the field and, if reader mode is on, calls the registered
     * onTagDiscovered(tag) on this thread. Returns whether a reader callback got it.
     */
    public boolean discover() {
        setInField(true);
        if (!isReaderModeOn()) return false;
        ((ShadowNfcAdapter) Shadow.extract(adapter())).dispatchTagDiscovered(tag);
        return true;
    }

    // ---- the tag ----

    public Tag getTag() {
        return tag;
    }

    /** The UID as NfcDevice.getMac() gives it, e.g. "04:1A:2B:3C:4D:5E:6F". */
    public String getMac() {
        StringBuilder sb = new StringBuilder();
        for (byte b : uid) {
            if (sb.length() > 0) sb.append(':');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** Out of the field, connect fails and transceive reports the tag lost. */
    public synchronized void setInField(boolean inField) {
        this.inField = inField;
    }

    // ---- the logger's state ----

    /** What mode 0 reports. */
    public synchronized void setCurrent(int rssi, double temperature, double voltage) {
        this.rssi = rssi;
        this.temperature = temperature;
        this.voltage = voltage;
    }

    /** A log: record mode (MODE_*), start in epoch seconds, interval in seconds and the samples. */
    public synchronized void setLog(int mode, long startSeconds, int intervalSeconds, double... samples) {
        this.mode = mode;
        this.startSeconds = startSeconds;
        this.intervalSeconds = intervalSeconds;
        records.clear();
        for (double s : samples) records.add(s);
    }

    public synchronized void setDelayMinutes(int delayMinutes) {
        this.delayMinutes = delayMinutes;
    }

    public synchronized void setAlarm(double low, double high) {
        this.alarmLow = low;
        this.alarmHigh = high;
    }

    public synchronized void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized int getMode() {
        return mode;
    }

    public synchronized long getStartSeconds() {
        return startSeconds;
    }

    public synchronized List<Double> getRecords() {
        return new ArrayList<>(records);
    }

    /** Held only: no frame of the app reads or checks it (nfc01 Unlock does not reach the tag). */
    public synchronized void setPassword(String password) {
        this.password = password;
    }

    public synchronized String getPassword() {
        return password;
    }

    /** Every request frame received, oldest first, as "mode" or "mode:inputs" (e.g. "9:1"). */
    public synchronized List<String> getRequests() {
        List<String> list = new ArrayList<>();
        for (byte[] r : requests) {
            String inputs = new String(r, 1, r.length - 1, StandardCharsets.US_ASCII);
            list.add((r[0] & 0xFF) + (inputs.isEmpty() ? "" : ":" + inputs));
        }
        return list;
    }

    /** The reply to one request frame, or null (no answer) for an unknown command. */
    private synchronized byte[] answer(byte[] request) {
        if (request == null || request.length == 0) return null;
        requests.add(request.clone());
        int command = request[0] & 0xFF;
        String inputs = new String(request, 1, request.length - 1, StandardCharsets.US_ASCII);
        List<String> fields = new ArrayList<>();
        switch (command) {
            case 0: // rssi, temperature, voltage
                fields.add("" + rssi);
                fields.add("" + temperature);
                fields.add("" + voltage);
                break;
            case 9:
                fields.add("" + mode);
                if ("1".equals(inputs)) {
                    // mode, start s, count, -, delay min, interval s, -, -, low, high, -, -, samples
                    fields.addAll(Arrays.asList("" + startSeconds, "" + records.size(), "0", "" + delayMinutes,
                            "" + intervalSeconds, "0", "0", "" + alarmLow, "" + alarmHigh, "0", "0"));
                    for (double r : records) fields.add("" + r);
                }
                break;
            case 7: // start: a new log from now, delayed when a start delay is set
                records.clear();
                startSeconds = System.currentTimeMillis() / 1000 + delayMinutes * 60L;
                mode = delayMinutes > 0 ? MODE_DELAY : MODE_RECORDING;
                fields.add("1");
                break;
            case 8: // stop
                mode = MODE_STOP;
                fields.add("1");
                break;
            case 10: // access key: level, key
                password = inputs.substring(inputs.indexOf(',') + 1);
                fields.add("1");
                break;
            default:
                return null;
        }
        return String.join(",", fields).getBytes(StandardCharsets.US_ASCII);
    }

    /** The tag service (android.nfc.INfcTag) behind the Tag, as the NFC system service would be. */
    private class TagService implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            boolean present;
            synchronized (NfcTagStandIn.this) {
                present = inField;
            }
            switch (method.getName()) {
                case "connect":
                case "reconnect":
                    return present ? ErrorCodes.SUCCESS : ErrorCodes.ERROR_IO;
                case "isPresent":
                    return present;
                case "isTagUpToDate":
                    return true;
                case "getTechList":
                    return tag.getTechCodeList();
                case "getMaxTransceiveLength":
                    return 253;
                case "transceive":
                    if (!present) return new TransceiveResult(TransceiveResult.RESULT_TAGLOST, null);
                    byte[] reply = answer((byte[]) args[1]);
                    return reply == null ? new TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                            : new TransceiveResult(TransceiveResult.RESULT_SUCCESS, reply);
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "NfcTagStandIn" + getMac();
                default: // asBinder, timeouts, NDEF: nothing
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    return null;
            }
        }
    }

    /**
     * NfcA as on a device: connect, transceive and close go to the Tag's service (for this
     * stand-in's Tags, the stand-in).
     */
    @Implements(NfcA.class)
    public static class ShadowNfcA extends ShadowBasicTagTechnology {
        @RealObject
        private NfcA realNfcA;
        private boolean connected;

        @Implementation
        protected void connect() throws IOException {
            Tag t = realNfcA.getTag();
            try {
                if (t.getTagService().connect(t.getServiceHandle(), TagTechnology.NFC_A) != ErrorCodes.SUCCESS) {
                    throw new IOException("connect failed");
                }
            } catch (RemoteException ex) {
                throw new IOException(ex);
            }
            connected = true;
        }

        @Implementation
        protected byte[] transceive(byte[] data) throws IOException {
            if (!connected) throw new IllegalStateException("Call connect() first!");
            Tag t = realNfcA.getTag();
            try {
                TransceiveResult result = t.getTagService().transceive(t.getServiceHandle(), data, true);
                if (result == null) throw new IOException("transceive failed");
                return result.getResponseOrThrow();
            } catch (RemoteException ex) {
                throw new IOException(ex);
            }
        }

        @Implementation
        protected boolean isConnected() {
            return connected;
        }

        @Implementation
        protected void close() {
            connected = false;
        }
    }
}
