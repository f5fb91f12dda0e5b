/*
 * Single shared entry point for NFC use, created lazily through a holder class. init must run
 * first: it stores the Application and its default NfcAdapter, but only on the first call with a
 * non-null context. scan, cancelScan and connect hand off to the NfcScanner and NfcConnector
 * singletons. scan and connect first report failure through their callback when the adapter is
 * missing or disabled.
 */
package com.obvania.nfc;

import android.app.Activity;
import android.app.Application;
import android.nfc.NfcAdapter;

import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.callback.NfcScanCallback;
import com.obvania.nfc.core.NfcConnector;
import com.obvania.nfc.core.NfcScanner;
import com.obvania.nfc.data.NfcDevice;
import com.obvania.nfc.utils.NfcLog;

public class NfcReaderManager {

    public static NfcReaderManager getInstance() {
        return NfcReaderManagerHolder.sNfcReaderManager;
    }

    private static class NfcReaderManagerHolder {
        private static final NfcReaderManager sNfcReaderManager = new NfcReaderManager();
    }

    private Application context;
    private NfcAdapter nfcAdapter;

    public void init(Application context) {

        if (this.context == null && context != null) {

            this.context = context;

            nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        }
    }

    public NfcAdapter GetNfcAdapter() {

        return nfcAdapter;
    }

    public boolean isNfcEnable() {

        // False before init, on hardware without NFC where the adapter is null, or when NFC is
        // switched off.
        return nfcAdapter != null && nfcAdapter.isEnabled();
    }

    /**
     * 扫描NFC设备
     */
    public void scan(Activity activity, NfcScanCallback callback) {

        // A null callback is rejected before the NFC check, because that check reports its failure
        // through the callback.
        if (callback == null) {
            throw new IllegalArgumentException("NfcScanCallback can not be Null!");
        }

        if (!isNfcEnable()) {
            NfcLog.e("Nfc not enable!");
            callback.onScanStarted(false);
            return;
        }

        NfcScanner.getInstance().scan(nfcAdapter, activity, callback);
    }

    /**
     * 取消扫描
     */
    public void cancelScan(Activity activity) {
        // Passes the adapter as it is, which is null if init never found one.
        NfcScanner.getInstance().cancelScan(nfcAdapter, activity);
    }

    /**
     * 连接NFC设备
     */
    public void connect(NfcDevice device, int mode, String[] filters, NfcConnectorCallback connectorCallback, NfcReadCallback readCallback) {
        if (connectorCallback == null || readCallback == null) {
            throw new IllegalArgumentException("NfcScanCallback can not be Null!");
        }
        if (!isNfcEnable()) {
            NfcLog.e("Nfc not enable!");
            connectorCallback.onConnectFail(new Exception("Nfc not enable!"));
            return;
        }
        NfcConnector.getInstance().connect(device, mode, filters, connectorCallback, readCallback);
    }
}
