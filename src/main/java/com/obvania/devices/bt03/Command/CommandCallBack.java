/*
 * Callback pair reporting a command's outcome: response bytes on success, an integer code on
 * failure.
 */
package com.obvania.devices.bt03.Command;

public interface CommandCallBack {
    void onSuccess(byte[] Data);

    void onFailure(int errorCode);
}
