package com.obvania.devices;

import java.util.List;

/**
 * Results of device configuration requests. Each method receives isOK for its own request.
 */
public interface IConfigCallback {

    /**
     * 设备信息
     * @param isOK 是否成功
     * @param deviceID 设备ID
     * @param deviceName 设备名称
     * @param firmwareVersion 固件版本
     * @param hardwareVersion 硬件版本
     * @param batteryLevel 电池电量
     */
    void onDeviceInfo(boolean isOK, String deviceID, String deviceName, String firmwareVersion, String hardwareVersion, int batteryLevel);

    /**
     * 设置设备时间
     * @param isOK 是否成功
     */
    void onSetDateTime(boolean isOK);

    /**
     * 获取设备时间
     * @param isOK 是否成功
     * @param timeZone 时区(IsHalf = true: 0 ~ 47)
     * @param isHalf 是否分数
     * @param minute 分钟
     * @param sencod 秒数
     */
    void onGetDateTime(boolean isOK, int timeZone, boolean isHalf, int minute, long sencod);

    /**
     * 密码设置
     * @param isOK 是否成功
     */
    void onSetPassword(boolean isOK);

    /**
     * 解密
     * @param isOK 是否成功
     * @param locked 锁机
     */
    void onUnlock(boolean isOK, boolean locked);

    /**
     * 设备名称设置
     * @param isOK 是否成功
     */
    void onSetDeviceName(boolean isOK);

    /**
     * 设备ID设置
     * @param isOK 是否成功
     */
    void onSetDeviceID(boolean isOK);

    /**
     * 获取PDF设置
     * @param isOK 是否成功
     * @param companyName 公司名称
     * @param showCompanyName 显示公司名称
     * @param pdfPin PDF-Pin
     */
    void onGetPDFSetting(boolean isOK, String companyName, boolean showCompanyName, String pdfPin);

    /**
     * 设置PDF设置
     * @param isOK 是否成功
     */
    void onSetPDFSetting(boolean isOK);

    /**
     * 获取Log设置
     * @param isOK 是否成功
     * @param logID 当前记录位置
     * @param totalGet 记录总数
     * @param isIDReset 当前ID是否已经重置
     * @param used 使用中
     * @param logTime 记录时间
     * @param isRestart 是否重新启动
     * @param sampleRateValue 采样率值
     * @param sampleRateUnit 采样率单位
     * @param recordMode 记录模式
     * @param capacity 容量
     */
    void onGetLogSetting(boolean isOK, long logID, long totalGet, boolean isIDReset, boolean used, int logTime
            , boolean isRestart, int sampleRateValue, long sampleRateUnit, int recordMode, long capacity);

    /**
     * 设置Log设置
     * @param isOK 是否成功
     */
    void onSetLogSetting(boolean isOK);

    /**
     * 获取广播设置
     * @param isOK 是否成功
     * @param broadcastInterval 广播间隔
     * @param transmitPower 传输功率
     * @param connectionInterval 连接间隔
     */
    void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int connectionInterval);

    /**
     * 设置广播设置
     * @param isOK 是否成功
     */
    void onSetBroadcastSetting(boolean isOK);

    /**
     * 保存改变
     * @param isOK 是否成功
     */
    void onSetSaveChanged(boolean isOK);

    /**
     * Dfu
     * @param isOK 是否成功
     */
    void onStartDfu(boolean isOK);

    /**
     * Alarm设置获取
     * @param isOK 是否成功
     */
    void onGetAlarm(boolean isOK, List<com.obvania.devices.AlarmSetting> HAlarmList, List<com.obvania.devices.AlarmSetting> LAlarmList, List<AlarmSetting> MarkAlarmSettingList);

    /**
     * Alarm设置
     * @param isOK 是否成功
     */
    void onSetAlarm(boolean isOK);

    /**
     * 通知订阅
     * @param isOK 是否成功
     */
    void onNotify(boolean isOK);

}
