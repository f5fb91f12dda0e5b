/*
 * Plain value object, not a Throwable, handed to failure callbacks. The connection code uses the
 * four codes for timeouts, non-success GATT statuses, connect failures and other errors.
 */
package com.obvania.bluetooth.exception;

/**
 * Why a BLE operation failed: a code and a readable description.
 */
public class BleException {

    public static final int ERROR_CODE_TIMEOUT = 100;
    public static final int ERROR_CODE_GATT = 101;
    public static final int ERROR_CODE_CONNECT = 102;
    public static final int ERROR_CODE_OTHER = 103;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException { code=" + code + ", description='" + description + "' }";
    }
}
