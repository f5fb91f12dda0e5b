/*
 * Holds a low and a high threshold alarm, each with its own enable flag, type code and delay, and
 * tests a reading against them.
 */
package com.obvania.devices;

public class AlarmSetting {

    public AlarmSetting() {
    }

    public AlarmSetting(boolean _LEnable,double _L,boolean _HEnable,double _H,int _LAlarmType,long _LDelayTime,int _HAlarmType,long _HDelayTime)
    {
        L_Enable = _LEnable;
        L = _L;
        L_AlarmType = _LAlarmType;
        L_DelayTime = _LDelayTime;

        H_Enable = _HEnable;
        H = _H;
        H_AlarmType = _HAlarmType;
        H_DelayTime = _HDelayTime;
    }

    /**
     * These are the defaults kept by the no-argument constructor: both alarms are off, with a low
     * limit of 2 and a high limit of 8.
     */
    public boolean L_Enable = false;
    public double L = 2;
    public int L_AlarmType = 0;
    public long L_DelayTime = 0;
    public boolean H_Enable = false;
    public double H = 8;
    public int H_AlarmType = 0;
    public long H_DelayTime = 0;

    public boolean getL_Enable() {
        return L_Enable;
    }

    public double getL() {
        return L;
    }

    public int getL_AlarmType() {
        return L_AlarmType;
    }

    public long getL_DelayTime() {
        return L_DelayTime;
    }

    public boolean getH_Enable() {
        return H_Enable;
    }

    public double getH() {
        return H;
    }

    public int getH_AlarmType() {
        return H_AlarmType;
    }

    public long getH_DelayTime() {
        return H_DelayTime;
    }


    /**
     * A limit counts only when it is enabled and strictly crossed. With L=2 enabled, 1.9 alarms
     * but 2.0 does not. The type codes and delays take no part in this test.
     */
    public boolean IsAlarm(double temp)
    {
        return (L_Enable && temp<L)||(H_Enable && temp>H);
    }

    @Override
    public String toString()
    {
        // Builds one label:value line from the getters, for logging.
        return "L_Enable:"+getL_Enable()+" L:"+getL()+" L_AlarmType:"+getL_AlarmType()+" L_DelayTime:"+getL_DelayTime()+
                " H_Enable:"+getH_Enable()+" H:"+getH()+" H_AlarmType:"+getH_AlarmType()+" H_DelayTime:"+getH_DelayTime();
    }


}
