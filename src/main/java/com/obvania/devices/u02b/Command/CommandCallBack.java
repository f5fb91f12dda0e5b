/*
 * Reports a command outcome: bytes on success, an int state on failure.
 */
package com.obvania.devices.u02b.Command;

public interface CommandCallBack {
    void onSuccess(byte[] data);
    void onFailure(int state);
}
