package com.obvania.devices;

public interface IDfuCallback {

    void onDfuStarted();
    /**
     * DfuService passes transfer speed in KB per second as speed.
     */
    void onDfuProgressChanged(int progress, float speed);
    void onDfuCompleted(boolean IsSuccess);
    void onError(String Message);
}
