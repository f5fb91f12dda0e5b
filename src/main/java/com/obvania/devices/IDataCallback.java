/*
 * Receives results of the data-session commands sent to a device; most methods report one
 * request's outcome as an isOK flag plus any values returned, while onProgress and onData carry a
 * progress value and LoggingData records.
 */
package com.obvania.devices;

import java.util.List;

public interface IDataCallback {

    void onStart(boolean isOK);

    /**
     * @param isOK 是否成功
     */
    void onSetDateTime(boolean isOK);

    void onFligthMode(boolean isOK);

    void onRequestDataInfo(boolean isOK, String[] config);

    void onSetConfig(boolean isOK);

    void onReceive(boolean isOK, boolean isOpen);

    /**
     * @param isOK 是否成功
     */
    void onNotify(boolean isOK);

    void onGetLogStatus(boolean isOK , DeviceRecordType deviceRecordType);

    void onPassword(boolean isOK);

    void onUnlock(boolean isOK , boolean passwordValid);

    void onProgress(int Progress);

    void onData(List<LoggingData> dataList);

    void onMark(boolean isOK);

    void onGetMark(boolean isOK , List<Integer> markList);

    /**
     * Receives three separate AlarmSetting lists, matching the same signature in IConfigCallback.
     */
    void onGetAlarm(boolean isOK, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1);

    void onClearFlash(boolean isOK);

    void onStop(boolean isOK);
}
