/*
 * Receives a command's outcome: response bytes on success, an integer code on failure.
 */
package com.obvania.devices.u06.Command;

public interface CommandCallBack {

    void onSuccess(byte[] response);

    void onFailure(int code);
}
