package com.obvania.devices;

import java.util.List;

/**
 * Results of device configuration requests. Each method receives isOK for its own request.
 */
public interface IConfigCallback {

    /**
     * 设备信息
     * @param isOK 是否成功
     * @param deviceName 设备名称
     * @param mac MAC地址
     * @param hardwareType 硬件类型
     * @param version 版本
     * @param lockLevel 锁定级别
     */
    void onDeviceInfo(boolean isOK, String deviceName, String mac, String hardwareType, String version, int lockLevel);

    /**
     * 设置设备时间
     * @param isOK 是否成功
     */
    void onSetDateTime(boolean isOK);

    /**
     * 获取设备时间
     * @param isOK 是否成功
     * @param timeZone 时区
     * @param dst 夏令时
     * @param dateTimeFormat 日期时间格式
     * @param dateTime 设备时间
     */
    void onGetDateTime(boolean isOK, int timeZone, boolean dst, int dateTimeFormat, long dateTime);

    /**
     * 密码设置
     * @param isOK 是否成功
     */
    void onSetPassword(boolean isOK);

    /**
     * 解密
     * @param isOK 是否成功
     * @param passwordValid 密码有效(已解锁)
     */
    void onUnlock(boolean isOK, boolean passwordValid);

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
     * @param language 语言
     * @param showData 显示数据
     * @param description 描述
     */
    void onGetPDFSetting(boolean isOK, String language, boolean showData, String description);

    /**
     * 设置PDF设置
     * @param isOK 是否成功
     */
    void onSetPDFSetting(boolean isOK);

    /**
     * 获取Log设置
     * @param isOK 是否成功
     * @param interval 记录间隔
     * @param delayTime 延时启动时间
     * @param repeatStart 重复启动
     * @param fullCoverage 循环覆盖
     * @param temperatureUnit 温度单位
     * @param stopButton 按键停止
     * @param startMode 启动模式
     * @param startTime 启动时间
     * @param logCycle 记录周期
     * @param buzzerTime 蜂鸣器时间
     */
    void onGetLogSetting(boolean isOK, long interval, long delayTime, boolean repeatStart, boolean fullCoverage, int temperatureUnit
            , boolean stopButton, int startMode, long startTime, int logCycle, long buzzerTime);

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
     * @param transmitRate 传输速率
     */
    void onGetBroadcastSetting(boolean isOK, long broadcastInterval, int transmitPower, int transmitRate);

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
    void onGetAlarm(boolean isOK, List<com.obvania.devices.AlarmSetting> tempAlarmList, List<com.obvania.devices.AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1);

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
