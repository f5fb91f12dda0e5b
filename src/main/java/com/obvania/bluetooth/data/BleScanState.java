/*
 * Scan state values: idle, or scanning.
 */
package com.obvania.bluetooth.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}
