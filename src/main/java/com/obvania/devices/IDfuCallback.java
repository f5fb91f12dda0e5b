package com.obvania.devices;

public interface IDfuCallback {

    void onDfuStarted();
    /**
     * DfuService passes transfer speed in KB per second as giveup.
     */
    void onDfuProgressChanged(int progress, float giveup);
    void onDfuCompleted(boolean IsSuccess);
    void onError(String Message);
}
