package com.obvania.devices.bt07.Command;

/**
 * Receives the response bytes on success or an error code on failure.
 */
public interface CommandCallBack {
    /**
     * 回调成功
     */
    void onSuccess(byte[] data);

    /**
     * 回调失败
     *
     * @param errorCode 错误码
     */
    void onFailure(int errorCode);
}
