/*
 * Result hook for a command: reply bytes on success, an integer code on failure.
 */
package com.obvania.devices.mtd801.Command;

public interface CommandCallBack {
    void onSuccess(byte[] data);
    void onFailure(int code);
}
