package com.obvania.nfc.core;

import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;

import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Runs one command on a tag: connect, one transceive, close.
 *
 * The frame (this project's own; the logger's byte protocol is not in this tree), sent as one
 * NfcA or NfcV transceive:
 *   request  = 1 byte: the command mode, then the ASCII inputs joined by ',' (nothing when null),
 *              e.g. mode 9 with {"1"} is 0x09 '1';
 *   response = the ASCII result fields joined by ',' (an empty response is no field).
 * The fields are what the callers read, e.g. mode 0 gives "rssi,temperature,voltage"; mode 9
 * gives the record mode (0 delay, 1 recording, 2 anomaly, 3 stop) first; mode 9 with {"1"} gives
 * mode,start s,count,-,delay min,interval s,-,-,low,high,-,-,samples...; modes 7 and 8 start and
 * stop the recording; mode 10 with {level, key} sets the access key.
 */
public class NfcConnector {

    public static NfcConnector getInstance() {
        return NfcConnectorHolder.sNfcConnector;
    }

    /**
     * Synchronous on the calling thread, one command at a time. A failed connection ends with
     * onConnectFail; a connection that was made ends with onDisConnected, after onReadSuccess or
     * onReadFailure.
     */
    public synchronized void connect(NfcDevice device, int mode, String[] filters, NfcConnectorCallback connectorCallback, NfcReadCallback readCallback) {
        connectorCallback.onStartConnect();

        TagNfc nfc;
        try {
            nfc = new TagNfc(device.getTag());
            nfc.connect();
        } catch (Exception ex) {
            NfcLog.e("connect:" + ex.toString());
            connectorCallback.onConnectFail(ex);
            return;
        }
        connectorCallback.onConnectSuccess();

        String[] result = null;
        Exception failure = null;
        try {
            result = decode(nfc.transceive(encode(mode, filters)));
        } catch (Exception ex) {
            NfcLog.e("transceive:" + ex.toString());
            failure = ex;
        } finally {
            nfc.close();
        }

        try {
            if (failure == null) {
                readCallback.onReadSuccess(result);
            } else {
                readCallback.onReadFailure(failure);
            }
        } finally {
            connectorCallback.onDisConnected();
        }
    }

    private static byte[] encode(int mode, String[] filters) {
        byte[] inputs = filters == null ? new byte[0] : String.join(",", filters).getBytes(StandardCharsets.US_ASCII);
        byte[] request = new byte[1 + inputs.length];
        request[0] = (byte) mode;
        System.arraycopy(inputs, 0, request, 1, inputs.length);
        return request;
    }

    private static String[] decode(byte[] response) throws IOException {
        if (response == null) {
            throw new IOException("no response");
        }
        String text = new String(response, StandardCharsets.US_ASCII);
        return text.isEmpty() ? new String[0] : text.split(",", -1);
    }

    /**
     * The tag's NfcA, or else its NfcV.
     */
    private static class TagNfc extends TzoneBaseNfc {
        private final NfcA nfcA;
        private final NfcV nfcV;

        TagNfc(Tag tag) throws IOException {
            nfcA = NfcA.get(tag);
            nfcV = nfcA == null ? NfcV.get(tag) : null;
            if (nfcA == null && nfcV == null) {
                throw new IOException("Tag has neither NfcA nor NfcV");
            }
        }

        private TagTechnology tech() {
            return nfcA != null ? nfcA : nfcV;
        }

        void connect() throws IOException {
            tech().connect();
        }

        @Override
        public byte[] transceive(byte[] data) throws IOException {
            return nfcA != null ? nfcA.transceive(data) : nfcV.transceive(data);
        }

        void close() {
            try {
                tech().close();
            } catch (Exception ex) {
                NfcLog.e("close:" + ex.toString());
            }
        }
    }

    private static class NfcConnectorHolder {
        private final static NfcConnector sNfcConnector = new NfcConnector();
    }
}
