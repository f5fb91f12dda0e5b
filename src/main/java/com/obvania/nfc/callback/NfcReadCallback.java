/*
 * Abstract callback that reports an NFC read as a block list or an exception.
 */
package com.obvania.nfc.callback;

public abstract class NfcReadCallback {

    public abstract void onReadSuccess(String[] blockList);
    public abstract void onReadFailure(Exception exception);
}
