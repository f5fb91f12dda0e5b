/*
 * Holds the scan duration, 10000 by default in both config and builder; build copies the builder's
 * value into a new config, the only place the config's field is set.
 */
package com.obvania.bluetooth.scan;

/**
 * Rule of the next BleManager.scan: how long it lasts.
 */
public class BleScanRuleConfig {

    private long mScanTimeOut = 10000;

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    public static class Builder {

        private long mScanTimeOut = 10000;

        public Builder setScanTimeOut(long timeOut) {
            this.mScanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mScanTimeOut = mScanTimeOut;
            return config;
        }
    }
}
