/*
 * Starts and stops NFC reader mode for an activity through one lazily created shared instance.
 * scan wraps each NFC-A or NFC-V tag in an NfcDevice and passes it to onLeScan, then reports
 * onScanStarted(true) right after enabling reader mode. cancelScan disables reader mode for the
 * activity.
 */
package com.obvania.nfc.core;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

import java.util.Date;

public class NfcScanner {

    public static NfcScanner getInstance() {
        return NfcScannerHolder.sNfcScanner;
    }

    public void scan(final NfcAdapter nfcAdapter, final Activity activity, final NfcScanCallback callback) {
        NfcLog.d("scan:" + new Date().toString());
        Bundle options = new Bundle();
        // Android waits 1000 ms between checks that the tag is still present.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

        nfcAdapter.enableReaderMode(
                activity,
                new NfcAdapter.ReaderCallback() {
                    @Override
                    public void onTagDiscovered(Tag tag) {
                        try{
                            // Locks on the anonymous ReaderCallback, so deliveries through this
                            // registration run one at a time.
                            synchronized (this) {
                                NfcDevice device = new NfcDevice(tag);
                                NfcLog.d("onTagDiscovered:" + device.getMac());
                                callback.onLeScan(device);
                            }
                        }catch (Exception ex){
                            // Errors are only logged, so a failing tag never throws out of the
                            // reader callback.
                            NfcLog.e("onTagDiscovered:" + ex.toString());
                        }
                    }
                },
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_V,
                options);

        callback.onScanStarted(true);
    }

    public void cancelScan(NfcAdapter nfcAdapter, Activity activity) {
        NfcLog.d("cancelScan:" + new Date().toString());
        if (nfcAdapter != null) {
            nfcAdapter.disableReaderMode(activity);
        }
    }

    /**
     * JVM class initialization creates the instance once, on the first getInstance call.
     */
    private static class NfcScannerHolder {
        private final static NfcScanner sNfcScanner = new NfcScanner();
    }
}
