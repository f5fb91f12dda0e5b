package com.obvania.nfc.callback;

import com.obvania.nfc.data.NfcDevice;

/**
 * onScanStarted(false) means NFC is off; onLeScan comes once per discovered tag, on the reader-mode
 * thread.
 */
public abstract class NfcScanCallback {

    public abstract void onScanStarted(boolean success);
    public abstract void onLeScan(NfcDevice device);
}
