package com.obvania.nfc.callback;

/**
 * Every connection ends with onConnectFail or onDisConnected.
 */
public abstract class NfcConnectorCallback {

    public abstract void onStartConnect();
    public abstract void onConnectSuccess();
    public abstract void onConnectFail(Exception exception);
    public abstract void onDisConnected();
}
