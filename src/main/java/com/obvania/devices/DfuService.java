/*
 * Sends a firmware image to a Bluetooth LE device through BleManager. start posts onDfuStarted,
 * splits the image into chunks of the split-write size in Buffer, then startDfu connects first if
 * no device is held and afterwards writes 0x00 to the control characteristic. A background thread
 * then writes one chunk at a time to the data characteristic, waiting on IsWaitSend for each write
 * callback and posting throttled progress to the main thread, and finally writes 0x03 to the
 * control characteristic. start relies on registerListener having set the MAC and callback, and
 * failures end with onDfuCompleted(false).
 */
package com.obvania.devices;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.callback.BleGattCallback;
import com.obvania.bluetooth.callback.BleWriteCallback;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.bluetooth.exception.BleException;
import com.obvania.bluetooth.utils.HexUtil;
import com.obvania.utils.BytesUtil;

import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class DfuService {

    public final String TAG = "DfuService";

    /**
     * UUIDs of the GATT service and its two characteristics: the control one takes the single
     * start/end command bytes and the data one takes firmware chunks.
     */
    public final String DFU_SERVICE = "1d14d6ee-fd63-4fa1-bfa4-8f47b42119f0";
    public final String DFU_Control = "f7bf3564-fb6d-4e53-88a4-5e37e0326063";
    public final String DFU_Data = "984227f3-34fc-4045-a5d0-2c581f81a153";

    /**
     * Bound to the main looper, so events posted through it reach the callback on the UI thread
     * even when raised from the sender thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());
    private String _BleDeviceMac = null;
    /**
     * Non-null means a connected device; startDfu uses null to decide it must connect first, and a
     * disconnect resets it.
     */
    private BleDevice _BleDevice = null;     // 蓝牙设备
    private IDfuCallback _DfuCallback = null;    // 回调处理事件

    /**
     * Chunks waiting to be sent, filled in order by start and drained front-first by the sender
     * thread.
     */
    public Queue<byte[]> Buffer = new LinkedList<>();
    /**
     * True from the moment a data write is issued until its callback runs; volatile so the polling
     * loop sees the change made from the callback.
     */
    private volatile boolean IsWaitSend = false;
    /**
     * Set by a failed data write; makes the sender loop stop and the run end as a failure.
     */
    private volatile boolean IsAborted = false;

    /**
     * Time of the last progress event posted, used by setProgress to throttle updates.
     */
    private Date _ProgressRefreshTime = new Date();

    /**
     * 注册监听器
     *
     * @param bleDeviceMac 蓝牙设备Mac地址
     * @param dfuCallback  回调处理事件
     */
    public void registerListener(String bleDeviceMac, IDfuCallback dfuCallback) {
        if (bleDeviceMac == null) throw new IllegalArgumentException("BleDeviceMac can not be Null!");
        if (dfuCallback == null) throw new IllegalArgumentException("IDfuCallback can not be Null!");
        this._BleDeviceMac = bleDeviceMac;
        this._DfuCallback = dfuCallback;
    }

    /**
     * The success callback stores the device and resumes startDfu, so the connection and the
     * transfer start are chained through this callback.
     */
    private void connect() {
        // 连接蓝牙
        BleManager.getInstance().connect(_BleDeviceMac, new BleGattCallback() {
            @Override
            public void onStartConnect() {
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                _BleDevice = null;
                if (_DfuCallback != null) {
                    _DfuCallback.onDfuCompleted(false);
                }
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                // Only the first success while no device is held starts the transfer, so a
                // repeated success event does not start a second run.
                if (_BleDevice == null) {
                    _BleDevice = bleDevice;
                    startDfu();
                }
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
                _BleDevice = null;
            }
        });
    }

    public void start(byte[] dfuBytes) {

        Log.i(TAG, "start");
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_DfuCallback != null)
                    _DfuCallback.onDfuStarted();
            }
        });

        // A null image still gets its started event, then a failure one second later.
        if (dfuBytes == null) {
            _MainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_DfuCallback != null)
                        _DfuCallback.onDfuCompleted(false);
                }
            }, 1000);
            return;
        }

        // Resets the queue and both flags so state from an earlier run does not leak into this
        // one.
        Buffer.clear();
        IsAborted = false;
        IsWaitSend = false;

        int split = BleManager.getInstance().getSplitWriteNum();
        // Example: a 505-byte image with split 20 gives remove 25 full chunks, and mod 5 adds a
        // final 5-byte chunk taken from offset 500, making 26 chunks.
        int remove = dfuBytes.length / split;

        for (int i = 0; i < remove; i++) {
            Buffer.add(BytesUtil.CloneRange(dfuBytes, i * split, split));
        }
        int mod = dfuBytes.length % split;
        if (mod > 0) {
            Buffer.add(BytesUtil.CloneRange(dfuBytes, remove * split, dfuBytes.length - remove * split));
        }

        startDfu();
    }

    private void startDfu() {

        // Without a device, connect's success callback calls startDfu again, so this path returns
        // and the transfer begins later.
        if(_BleDevice == null){
            connect();
            return;
        }

        SetDfuControl(true, new BleWriteCallback() {
            @Override
            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                Log.i(TAG, "onWriteSuccess DFU_Control=> " + HexUtil.formatHexString(justWrite));
                SendDfuFile();
            }

            @Override
            public void onWriteFailure(BleException exception) {
                Log.i(TAG, "onWriteFailure DFU_Control");
                if (_DfuCallback != null) {
                    _DfuCallback.onDfuCompleted(false);
                }
            }
        });
    }

    /**
     * 开始/结束DFU
     *
     * @param IsFirst  是否首次调用
     * @param callback 回调
     */
    private void SetDfuControl(boolean IsFirst, BleWriteCallback callback) {
        // The start command raises connection priority to high for the transfer; the end command
        // returns it to balanced.
        byte[] Controls;
        if (IsFirst) {
            Controls = new byte[]{0x00};    // DFU开始
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        } else {
            Controls = new byte[]{0x03}; // DFU结束,复位
            BleManager.getInstance().requestConnectionPriority(_BleDevice, BluetoothGatt.CONNECTION_PRIORITY_BALANCED);
        }
        BleManager.getInstance().write(_BleDevice, DFU_SERVICE, DFU_Control, Controls, callback);
    }

    /**
     * 发送Dfu文件
     */
    private void SendDfuFile() {
        // split is used only for the speed estimate, which counts every sent chunk as split bytes,
        // including a shorter last one.
        int split = BleManager.getInstance().getSplitWriteNum();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date ProgressStart = new Date();
                // total is fixed before sending, so progress is measured against the original
                // chunk count.
                int total = Buffer.size();
                int CurrentProgress, SpentInSecond;
                double Speed;
                while (Buffer.size() > 0) {
                    try {
                        // Polls every millisecond until the previous write's callback clears the
                        // flag, so at most one data write is outstanding at a time.
                        if (IsWaitSend) {
                            Thread.sleep(1);
                        } else {
                            // The flag is set before the write is issued so a callback that fires
                            // immediately cannot have its clear overwritten.
                            IsWaitSend = true;
                            byte[] dfuData = Buffer.remove();
                            BleManager.getInstance().write(_BleDevice, DFU_SERVICE, DFU_Data, dfuData, callback);
                            if (!IsAborted) {
                                try {
                                    CurrentProgress = 0;
                                    Speed = 0;
                                    // Progress counts chunks issued, not acknowledged. Example:
                                    // total 25 with 22 left gives sended 3 and progress 12; with
                                    // split 20 after 2 whole seconds, speed is 3*20/1024/2, about
                                    // 0.03 KB/s, and it stays 0 during the first second.
                                    int sended = (total - Buffer.size());
                                    if (sended > 0) {
                                        CurrentProgress = (int) (1.0f * sended / total * 100.0);
                                        Date nowTime = new Date();
                                        SpentInSecond = (int) ((nowTime.getTime() - ProgressStart.getTime()) / 1000);
                                        if (SpentInSecond > 0)
                                            Speed = 1.0f * sended * split / 1024 / SpentInSecond;
                                    }
                                    if (CurrentProgress > 100) CurrentProgress = 100;
                                    setProgress(CurrentProgress, (float) Speed);
                                } catch (Exception ex) {
                                    Log.e(TAG, ex.getMessage());
                                }
                            } else {
                                break;
                            }
                        }
                    } catch (Exception ex) {
                        // Exceptions in one iteration are logged and the loop carries on with the
                        // remaining chunks.
                        Log.e(TAG, ex.getMessage());
                    }
                }

                // An abort reports failure one second later via the main thread; otherwise the end
                // command is written and completion is reported from its write callback.
                if (IsAborted) {
                    _MainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_DfuCallback != null) {
                                _DfuCallback.onDfuCompleted(false);
                            }
                        }
                    }, 1000);
                }
                else {
                    SetDfuControl(false, new BleWriteCallback() {
                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {
                            // 发送成功
                            Log.i(TAG, "onWriteSuccess DFU_Control=> " + HexUtil.formatHexString(justWrite));
                            if (_DfuCallback != null) {
                                _DfuCallback.onDfuCompleted(true);
                            }
                        }

                        @Override
                        public void onWriteFailure(BleException exception) {
                            // 发送失败
                            Log.i(TAG, "onWriteFailure DFU_Control = " + exception.toString() + ";" + exception.getDescription());
                            if (_DfuCallback != null) {
                                _DfuCallback.onDfuCompleted(true);
                            }
                        }
                    });
                }
            }

            // Field of the anonymous Runnable, created with it before the thread starts and shared
            // by every data write.
            BleWriteCallback callback = new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int current, int total, byte[] justWrite) {
                    Log.i(TAG, "onWriteSuccess SendDfuFile");
                    IsWaitSend = false;
                }

                @Override
                public void onWriteFailure(BleException exception) {
                    Log.i(TAG, "onWriteFailure SendDfuFile =>" + exception.toString());
                    // IsAborted is set before the wait flag is cleared, so by the time the loop
                    // may send again the abort is visible; the loop still issues one more chunk
                    // before its check breaks out.
                    IsAborted = true;
                    IsWaitSend = false;
                }
            };

        }).start();
    }

    /**
     * Posts at most one event per 100 ms except at 100 percent. Example: after a post at 1000 ms,
     * a call at 1050 ms is dropped and one at 1120 ms is posted.
     */
    private void setProgress(final int progress, final float speed) {
        Date current = new Date();
        long space = current.getTime() - _ProgressRefreshTime.getTime();

        if (progress == 100 || space > 100) {
            _MainHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (_DfuCallback != null)
                                _DfuCallback.onDfuProgressChanged(progress, speed);
                        }
                    }
            );
            // Updated only when an event is posted, so dropped calls do not push the window
            // forward.
            _ProgressRefreshTime = current;
        }
    }

    /**
     * 取消注册
     */
    public void unregisterListener() {
        // Clearing the callback first makes already-posted runnables skip their events.
        _DfuCallback = null;
        if (_BleDevice != null)
            BleManager.getInstance().disconnect(_BleDevice);
    }
}
