package com.obvania.devices.bt06.Command;

/**
 * <summary>
 * 指令回调
 * </summary>
 */
public interface CommandCallBack {
    /// <summary>
    /// Success
    /// </summary>
    void onSuccess(byte[] response);
    /// <summary>
    /// Failure
    /// </summary>
    void onFailure(int callback);
}
