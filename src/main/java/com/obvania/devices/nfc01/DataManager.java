/*
 * Drives an NFC01 device through NfcReaderManager and turns the string arrays it returns into
 * IDataCallback reports. GetLogStatus, RequestDataInfo, SetPassword, SetStart and SetStop each go
 * through read, which runs one command at a time. In read, a worker thread retries the connection
 * until a reply arrives, and a watcher thread posts the outcome to the main thread, so every
 * handler runs there. RequestDataInfo turns one reply into three reports: status, alarm setting
 * and timed samples. read does nothing while _NfcDevice is null, and Initialize sets it.
 */
package com.obvania.devices.nfc01;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DataManagerBase;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.nfc.callback.NfcConnectorCallback;
import com.obvania.nfc.callback.NfcReadCallback;
import com.obvania.nfc.data.NfcDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DataManager extends DataManagerBase {
    public final String TAG = "DataManager";
    /**
     * Every IDataCallback call in this class is made through this handler, so reports arrive on
     * the UI thread.
     */
    private Handler _MainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void Initialize(Object nfcDevice, IDataCallback dataCallback) {
        if (nfcDevice == null) {
            throw new IllegalArgumentException("nfcDevice can not be Null!");
        }
        if (dataCallback == null) {
            throw new IllegalArgumentException("DataCallback can not be Null!");
        }
        _NfcDevice = (NfcDevice) nfcDevice;
        _DataCallback = dataCallback;
    }

    private final int maximumNumberOfReads = 3; //读取次数
    /**
     * Set by read on the calling thread and cleared on the main thread just before the result
     * callback runs.
     */
    private boolean isReading = false;
    /**
     * True while a connect attempt is in flight. The worker waits on it; the connect-fail,
     * disconnect and read-success callbacks clear it to allow the next attempt.
     */
    private volatile boolean isExecuting = false;
    /**
     * Set only by a successful read and polled by both threads.
     */
    private volatile boolean readComplete = false;
    /**
     * Holds the reply until the watcher hands it to the caller.
     */
    private String[] readOutStrings = null;

    /**
     * Returns at once, with no callback, when there is no device or a read is already running.
     * Otherwise one thread keeps reconnecting until a read succeeds or the result is reported, and
     * a second thread reports the result on the main thread. That report is success with the
     * strings, or failure with null once more than 60 seconds have passed.
     */
    public void read(final int commandId, final String[] inputStrings, final NfcReadCallback readCallback) {
        if (_NfcDevice == null || isReading) return;
        isReading = true;
        readComplete = false;
        readOutStrings = null;
        // Per-call stop signal for this call's worker. The watcher sets it when it reports,
        // whether the read succeeded or timed out.
        final AtomicBoolean timedOut = new AtomicBoolean(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts clear so the first attempt does not wait.
                isExecuting = false;

                while (true) {
                    try {
                        while (isExecuting) Thread.sleep(500);
                        // Checked after each wait, so no new connection starts once the read has
                        // succeeded or the watcher has reported.
                        if (readComplete || timedOut.get()) return;

                        // Set before connect so the next pass waits until one of the clearing
                        // callbacks fires.
                        isExecuting = true;
                        NfcReaderManager.getInstance().connect(_NfcDevice, commandId, inputStrings, new NfcConnectorCallback() {
                            @Override
                            public void onStartConnect() {
                                Log.i(TAG,"onStartConnect: ");
                            }

                            @Override
                            public void onConnectSuccess() {
                                Log.i(TAG,"onConnectSuccess: ");
                            }

                            @Override
                            public void onConnectFail(Exception e) {
                                Log.e(TAG,"onConnectFail: "+e.getMessage());
                                isExecuting = false;
                            }

                            @Override
                            public void onDisConnected() {
                                Log.i(TAG,"onDisConnected: ");
                                isExecuting = false;
                            }
                        }, new NfcReadCallback() {
                            @Override
                            public void onReadSuccess(String[] outStrings) {
                                Log.i(TAG,"onReadSuccess: ");

                                isExecuting = false;
                                // Stored before readComplete is set. The watcher reads the
                                // volatile readComplete first, so it always sees these strings.
                                readOutStrings = outStrings;
                                readComplete = true;
                            }

                            @Override
                            public void onReadFailure(Exception e) {
                                // Does not clear isExecuting, so the loop keeps waiting until a
                                // disconnect or connect failure clears it.
                                Log.e(TAG,"onReadFailure: "+e.getMessage());
                            }
                        });

                        // Short pause before the next pass. Any exception, interruption included,
                        // is swallowed and the loop goes on.
                        Thread.sleep(100);
                    } catch (Exception te) {
                    }
                }
            }
        }).start();

        final Date startTime = new Date();
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Date current = new Date();
                        // Whole seconds by integer division, so the limit trips only at 61 s or
                        // later: at 60.9 s the value is still 60.
                        long duration = (current.getTime() - startTime.getTime()) / 1000;
                        if (duration > 60 || readComplete) {
                            // Stops this call's worker at its next check, whichever way the call
                            // ends.
                            timedOut.set(true);

                            _MainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cleared before the callback runs, so the callback itself may
                                    // start another read.
                                    isReading = false;
                                    if (readComplete) {
                                        readCallback.onReadSuccess(readOutStrings);
                                    } else {
                                        readCallback.onReadFailure(null);
                                    }
                                }
                            });
                            return;
                        }
                    } catch (Exception te) {
                    }
                }
            }
        }).start();

    }


    @Override
    public void Notify() {
        Log.i(TAG,"Notify");

    }

    @Override
    public void Unlock(String password) {
        Log.i(TAG,"Unlock");
        // Reports success on the main thread without contacting the device.
        _MainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (_DataCallback != null) _DataCallback.onUnlock(true, true);
            }
        });
    }

    @Override
    public void GetLogStatus() {
        Log.i(TAG,"GetLogStatus");
        // Command 9 with no input; [0] is the MODEL number, mapped as in RequestDataInfo.
        read(9, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outStrings) {
                // Indexed by the device's MODEL number, 0 to 3.
                DeviceRecordType[] models = {DeviceRecordType.Delay, DeviceRecordType.Recording, DeviceRecordType.Anomaly, DeviceRecordType.Stop};
                // matches needs the whole string to be one digit from 0 to 3. "2" gives index 2,
                // Anomaly; "4", "12" or an empty reply give -1, which reports failure with
                // Unknown.
                int model = outStrings != null && outStrings.length > 0 && outStrings[0].matches("[0-3]") ? Integer.parseInt(outStrings[0]) : -1;
                _DataCallback.onGetLogStatus(model >= 0, model >= 0 ? models[model] : DeviceRecordType.Unknown);
            }

            @Override
            public void onReadFailure(Exception e) {
                _DataCallback.onGetLogStatus(false, DeviceRecordType.Unknown);
            }
        });
    }

    @Override
    public void SetConfig(long beginTime, long endTime) {
        Log.i(TAG,"SetConfig");

    }

    @Override
    public void GetAlarm() {
        Log.i(TAG,"GetAlarm");

    }

    @Override
    public void GetMark() {
        Log.i(TAG,"GetMark");

    }

    @Override
    public void RequestDataInfo() {
        Log.i(TAG,"RequestDataInfo");
        // Command 9 with input "1". The reply needs at least 12 fields: [0] mode, [1] start in
        // seconds, [4] delay in minutes, [5] interval in seconds, [8] and [9] low and high bounds,
        // and samples from [12] on.
        read(9, new String[]{"1"}, new NfcReadCallback() {
            @Override
            public void onReadSuccess(final String[] outStrings) {
                // The read callback already runs on the main thread, so this post only defers the
                // work until after the current message.
                _MainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Exactly 12 fields passes this check and yields an empty sample list.
                            if (outStrings == null || outStrings.length < 12) {
                                _DataCallback.onRequestDataInfo(false, null);
                                return;
                            }

                            // Layout: [0] raw field 2, [1] start in ms, [2] interval as received,
                            // [3] record type ordinal, [4] delay in s. The rest are fixed
                            // placeholders.
                            final String[] values = new String[13];
                            values[0] = "" + outStrings[2];
                            // For example, "120" becomes "120000".
                            values[1] = "" + Long.parseLong(outStrings[1]) * 1000; //记录开始时间戳
                            values[2] = "" + outStrings[5];//记录间隔
                            // A MODEL other than "0" to "3" matches no branch and leaves values[3]
                            // null.
                            String model = outStrings[0];
                            if ("0".equals(model)) {//MODEL号（0：延时记录、1：记录、2：异常时记录、3：停止MODEL）
                                values[3] = "" + DeviceRecordType.Delay.ordinal();
                            } else if ("1".equals(model)) {
                                values[3] = "" + DeviceRecordType.Recording.ordinal();
                            } else if ("2".equals(model)) {
                                values[3] = "" + DeviceRecordType.Anomaly.ordinal();
                            } else if ("3".equals(model)) {
                                values[3] = "" + DeviceRecordType.Stop.ordinal();
                            }
                            // Minutes to seconds, the unit of Report.StartDelay, e.g. "5" becomes 300.
                            values[4] = "" + Integer.parseInt(outStrings[4]) * 60;//延时记录启动时间
                            values[5] = "0";
                            values[6] = "0";
                            values[7] = "0";
                            values[8] = "0";
                            values[9] = "0";
                            values[10] = "";
                            values[11] = "";
                            values[12] = "";

                            // Sent before [8], [9] and the samples are parsed. If one of them
                            // fails, the catch sends a second onRequestDataInfo, this time with
                            // false.
                            _DataCallback.onRequestDataInfo(true, values);
                            // The reports go out in order (info, alarm, data), with a 100 ms pause
                            // after each of the first two on this thread.
                            Thread.sleep(100);

                            List<AlarmSetting> alarmSetting = new ArrayList<AlarmSetting>();
                            // [8] and [9] are passed as the two bounds, each with a true flag and
                            // zeros in the remaining slots. The same two values classify the
                            // samples below.
                            alarmSetting.add(new AlarmSetting(true, Double.parseDouble(outStrings[8]), true, Double.parseDouble(outStrings[9]), 0, 0L, 0, 0L));

                            _DataCallback.onGetAlarm(false, alarmSetting, null, null);
                            Thread.sleep(100);

                            // Start and interval are both converted from seconds to milliseconds,
                            // so sample times can be summed directly.
                            long createTime = Long.parseLong(outStrings[1]) * 1000;
                            long recordInterval = Long.parseLong(outStrings[5]) * 1000;
                            double humidityAlarmLow = Double.parseDouble(outStrings[8]);
                            double humidityAlarmHigh = Double.parseDouble(outStrings[9]);
                            List<LoggingData> dataList = new ArrayList<>();

                            // Samples are numbered from 1, and each is stamped one interval after
                            // the previous. With start "100", interval "60" and two samples, they
                            // get 100000 and 160000 ms.
                            for (int i = 12, index = 1; i < outStrings.length; i++, index++) {
                                double hum = Double.parseDouble(outStrings[i]);
                                // A value equal to a bound counts as Normal; only strictly lower
                                // or higher values are alarms.
                                if (hum < humidityAlarmLow) {              //湿度低于设定值
                                    // -1000 is the same value Device holds as Temperature before
                                    // any reading.
                                    dataList.add(new LoggingData(index, hum, -1000, LoggingData.DataType.Alarm_L, createTime));
                                } else if (hum > humidityAlarmHigh) {   //湿度高于设定值
                                    dataList.add(new LoggingData(index, hum, -1000, LoggingData.DataType.Alarm_H, createTime));
                                } else {
                                    dataList.add(new LoggingData(index, hum, -1000, LoggingData.DataType.Normal, createTime));
                                }
                                createTime += recordInterval;
                            }

                            _DataCallback.onData(dataList);
                        } catch (Exception e) {
                            // A parse failure, such as a non-numeric field, ends here and reports
                            // failure; none of the samples built so far are sent.
                            Log.e(TAG,e.toString());
                            _DataCallback.onRequestDataInfo(false, null);
                        }
                    }
                });
            }

            @Override
            public void onReadFailure(Exception e) {
                _DataCallback.onRequestDataInfo(false, null);
            }
        });


    }

    @Override
    public void Receive(boolean isOpen) {
        Log.i(TAG,"Receive");

    }

    @Override
    public void SetPassword(int passType, String newPassword) {
        Log.i(TAG,"SetPassword");
        // Command 10 with the level and the key; any successful read counts as written.
        read(10, new String[]{"" + passType, newPassword}, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outStrings) {
                _DataCallback.onPassword(true);
            }

            @Override
            public void onReadFailure(Exception e) {
                _DataCallback.onPassword(false);
            }
        });
    }

    @Override
    public void SetFligthMode() {
        Log.i(TAG,"SetFligthMode");

    }

    @Override
    public void SetStart() {
        Log.i(TAG,"SetStart");

        // Command 7 with no input. The reply content is ignored: success or timeout alone decides
        // the report, and nothing is reported if another read is running.
        read(7, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outStrings) {
                _DataCallback.onStart(true);
            }

            @Override
            public void onReadFailure(Exception e) {
                _DataCallback.onStart(false);
            }
        });
    }

    @Override
    public void SetStop() {
        Log.i(TAG,"SetStop");
        // Command 8, handled like SetStart.
        read(8, null, new NfcReadCallback() {
            @Override
            public void onReadSuccess(String[] outStrings) {
                _DataCallback.onStop(true);
            }

            @Override
            public void onReadFailure(Exception e) {
                _DataCallback.onStop(false);
            }
        });


    }

    @Override
    public void SetMark() {
        Log.i(TAG,"SetMark");

    }

    @Override
    public void SetDateTime(int timeZone, boolean dst, int dateTimeFormat, long dateTime, boolean dateTimeOnly) {

    }

    @Override
    public void ClearFlash() {

    }
}
