package com.dralaro.btlogger.app_pages;

import android.graphics.Color;
import android.view.View;

import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.DeviceType;
import com.obvania.devices.LoggingData;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the report screen reached through this$1.this$0 from its _Report: summary values, alarm
 * results for each channel and limit, and the logging settings. It only calls view setters and
 * chart loaders, so under Android rules it has to run on the main thread.
 */
class ReportLoadTask implements Runnable {

    /**
     * Every view and the report are reached through this reference, which is fixed at
     * construction.
     */
    final InfoActivity$11 this$1;

    ReportLoadTask(InfoActivity$11 owner) {
        this.this$1 = owner;
    }

    /**
     * The progress dialog is closed in finally on every path: empty report, normal end or
     * exception.
     */
    @Override
    public void run() {
        try {
            // Declared once, but replaced with a new list before each limit is scanned, so a run
            // left open by one limit never carries into the next.
            List<LoggingData> findList;
            // A null report, a null DataList or an empty one shows a tip and closes the screen.
            // Nothing below runs in that case, and the finally block still closes the progress
            // dialog.
            if (this.this$1.this$0._Report == null || this.this$1.this$0._Report.DataList == null || this.this$1.this$0._Report.DataList.size() == 0) {
                AppBase.ShowTips(AppBase.GetString(R.string.l_043));
                this.this$1.this$0.finish();
            } else {
                // The main chart is loaded for every device. LoadChart1 runs and its container is
                // shown only for MTD801; otherwise the container is GONE and takes no space.
                this.this$1.this$0.LoadChart();
                if (this.this$1.this$0._Report.DeviceTypeID == DeviceType.MTD801) {
                    this.this$1.this$0.linearLayoutChart1.setVisibility(View.VISIBLE);
                    this.this$1.this$0.LoadChart1();
                } else {
                    this.this$1.this$0.linearLayoutChart1.setVisibility(View.GONE);
                }
                // A null or empty name leaves the label blank.
                if (StringUtil.IsNullOrEmpty(this.this$1.this$0._Report.DeviceName)) {
                    this.this$1.this$0.labDeviceName.setText("");
                } else {
                    this.this$1.this$0.labDeviceName.setText(this.this$1.this$0._Report.DeviceName);
                }
                this.this$1.this$0.labDeviceID.setText(this.this$1.this$0._Report.DeviceID);
                this.this$1.this$0.labMac.setText(this.this$1.this$0._Report.Mac);
                this.this$1.this$0.labFirmwareVersion.setText(this.this$1.this$0._Report.Version);
                // Each value is shown as the two parts returned by GetShowTemperature joined
                // together, using the report's TemperatureUnitTypeID. The humidity lines below
                // take no unit argument.
                this.this$1.this$0.labTemperatureMin.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Min, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Min, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                this.this$1.this$0.labTemperatureMAX.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Max, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Max, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                this.this$1.this$0.labTemperatureAverage.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Average, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T_Average, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                this.this$1.this$0.labTemperatureMKT.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.MKT, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.MKT, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                this.this$1.this$0.labHumidityMin.setText(AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Min)[0] + AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Min)[1]);
                this.this$1.this$0.labHumidityMAX.setText(AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Max)[0] + AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Max)[1]);
                this.this$1.this$0.labHumidityAverage.setText(AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Average)[0] + AppBase.GetShowHumidity(this.this$1.this$0._Report.H_Average)[1]);
                // The T1 summary labels are written only in this branch. Other types hide that
                // layout and get plain channel titles.
                if (this.this$1.this$0._Report.DeviceTypeID == DeviceType.MTD801) {
                    this.this$1.this$0.layoutTemperature1.setVisibility(View.VISIBLE);
                    this.this$1.this$0.labTemperature.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labTemperature1.setText("[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labHumidity.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_087));
                    this.this$1.this$0.labTemperature1Min.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Min, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Min, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                    this.this$1.this$0.labTemperature1MAX.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Max, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Max, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                    this.this$1.this$0.labTemperature1Average.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Average, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.T1_Average, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                    this.this$1.this$0.labTemperature1MKT.setText(AppBase.GetShowTemperature(this.this$1.this$0._Report.MKT1, this.this$1.this$0._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.this$1.this$0._Report.MKT1, this.this$1.this$0._Report.TemperatureUnitTypeID)[1]);
                } else {
                    this.this$1.this$0.layoutTemperature1.setVisibility(View.GONE);
                    this.this$1.this$0.labTemperature.setText(AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labHumidity.setText(AppBase.GetString(R.string.l_087));
                }
                this.this$1.this$0.labBeginTime.setText(AppBase.GetShowDateTime(this.this$1.this$0._Report.BeginTime));
                this.this$1.this$0.labEndTime.setText(AppBase.GetShowDateTime(this.this$1.this$0._Report.EndTime));
                // The (int) cast narrows TotalTime before formatting, so a value beyond the int
                // range wraps rather than clamps.
                this.this$1.this$0.labTotalTime.setText(AppBase.GetTimeSpanString((int) this.this$1.this$0._Report.TotalTime));
                // "" + turns the number into text, because a bare int passed to setText would be
                // taken as a resource ID.
                this.this$1.this$0.labTotalCount.setText("" + this.this$1.this$0._Report.TotalCount);
                // Every alarm row is first reset to its bare label with an empty count and status.
                // Rows with no list entry, a disabled limit or a limit not above -1000 then show
                // only the label.
                this.this$1.this$0.labTempH1.setText("H1 ");
                this.this$1.this$0.labTempH1_TotalCount.setText("");
                this.this$1.this$0.labTempH1_Status.setText("");
                this.this$1.this$0.labTempL1.setText("L1 ");
                this.this$1.this$0.labTempL1_TotalCount.setText("");
                this.this$1.this$0.labTempL1_Status.setText("");
                this.this$1.this$0.labTempH2.setText("H2 ");
                this.this$1.this$0.labTempH2_TotalCount.setText("");
                this.this$1.this$0.labTempH2_Status.setText("");
                this.this$1.this$0.labTempL2.setText("L2 ");
                this.this$1.this$0.labTempL2_TotalCount.setText("");
                this.this$1.this$0.labTempL2_Status.setText("");
                // This runs only when the list has at least one entry. A null or empty list leaves
                // every temperature alarm row at the defaults written above.
                if (!(this.this$1.this$0._Report.TempAlarmList == null || this.this$1.this$0._Report.TempAlarmList.size() <= 0)) {
                    // Entry 0 feeds the H1/L1 rows. Entry 1, further down, feeds the H2/L2 rows.
                    AlarmSetting alarmData = this.this$1.this$0._Report.TempAlarmList.get(0);
                    // A limit not above -1000 is treated like a disabled one, and the H1 row then
                    // keeps its bare default.
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.this$1.this$0.labTempH1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                        // count: runs of consecutive readings past the limit; currCount: all such readings;
                        // the alarm fires once the time past the limit exceeds the delay
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        // Worked example with LoggingInterval 60 and delay 300. The readings past
                        // the limit come as a run of 3, then one reading back inside, then a run
                        // of 4. count ends at 2 and currCount at 7. With alarm type 0 the longest
                        // run gives 4 * 60 = 240, which is not above 300, so no alarm is set. With
                        // any other type, the sixth reading past the limit gives 6 * 60 = 360 >
                        // 300, and the alarm is set.
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            // Readings not above -1000 are skipped outright. They neither add to a
                            // run nor end it, so a run carries on across them.
                            if (loggingData.getTemperature() > -1000.0d) {
                                // The comparison is strict, so a reading equal to the limit counts
                                // as inside and ends the current run.
                                if (loggingData.getTemperature() > alarmData.getH()) {
                                    currCount++;
                                    // findList is empty only at the first reading of a run, so
                                    // count grows once per run, not once per reading.
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    // Once set, the alarm stays set and the delay is not checked
                                    // again. The loop still goes on to the end so that count
                                    // covers the whole list.
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            // Type 0 looks only at the current unbroken run, so
                                            // findList.size() starts again after any reading back
                                            // inside. The delay must be strictly exceeded: a run
                                            // lasting exactly the delay (5 * 60 = 300) does not
                                            // raise the alarm.
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            // Any type other than 0 adds up every reading past the
                                            // limit across the whole list. Several short runs can
                                            // then raise the alarm together even when none is long
                                            // enough alone.
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    // Only this branch ends a run. currCount is left untouched, so
                                    // the cumulative type keeps its total across runs.
                                    findList.clear();
                                }
                            }
                        }
                        // Prefixing "" turns the int into text. A bare int passed to
                        // TextView.setText would be looked up as a string resource ID.
                        this.this$1.this$0.labTempH1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            // Here the int argument is meant as a resource ID. The colour is set
                            // in both branches because a TextView otherwise keeps whatever colour
                            // it last had.
                            this.this$1.this$0.labTempH1_Status.setText(R.string.l_076);
                            this.this$1.this$0.labTempH1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labTempH1_Status.setText(R.string.l_075);
                            this.this$1.this$0.labTempH1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // This is the low-limit twin of the block above. The run and delay rules are
                    // the same, but a reading counts only when below L, and the L delay and L
                    // alarm type are used.
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.this$1.this$0.labTempL1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                // The comparison is strict, so a reading equal to L counts as
                                // inside and ends the run.
                                if (loggingData.getTemperature() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labTempL1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labTempL1_Status.setText(R.string.l_076);
                            this.this$1.this$0.labTempL1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labTempL1_Status.setText(R.string.l_075);
                            this.this$1.this$0.labTempL1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The second setting needs at least two entries. With only one entry, the H2/L2
                // rows keep their defaults.
                if (!(this.this$1.this$0._Report.TempAlarmList == null || this.this$1.this$0._Report.TempAlarmList.size() <= 1)) {
                    AlarmSetting alarmData = this.this$1.this$0._Report.TempAlarmList.get(1);
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.this$1.this$0.labTempH2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                if (loggingData.getTemperature() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labTempH2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labTempH2_Status.setText(R.string.l_076);
                            this.this$1.this$0.labTempH2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labTempH2_Status.setText(R.string.l_075);
                            this.this$1.this$0.labTempH2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.this$1.this$0.labTempL2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                if (loggingData.getTemperature() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labTempL2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labTempL2_Status.setText(R.string.l_076);
                            this.this$1.this$0.labTempL2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labTempL2_Status.setText(R.string.l_075);
                            this.this$1.this$0.labTempL2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The second-channel rows are reset for every device type, including types whose
                // layout holding them is hidden below.
                this.this$1.this$0.labTemp1H1.setText("H1 ");
                this.this$1.this$0.labTemp1H1_TotalCount.setText("");
                this.this$1.this$0.labTemp1H1_Status.setText("");
                this.this$1.this$0.labTemp1L1.setText("L1 ");
                this.this$1.this$0.labTemp1L1_TotalCount.setText("");
                this.this$1.this$0.labTemp1L1_Status.setText("");
                this.this$1.this$0.labTemp1H2.setText("H2 ");
                this.this$1.this$0.labTemp1H2_TotalCount.setText("");
                this.this$1.this$0.labTemp1H2_Status.setText("");
                this.this$1.this$0.labTemp1L2.setText("L2 ");
                this.this$1.this$0.labTemp1L2_TotalCount.setText("");
                this.this$1.this$0.labTemp1L2_Status.setText("");
                // Only MTD801 gets the second temperature channel on this screen. For other types
                // TempAlarmList1 is never read and its layout is hidden.
                if (this.this$1.this$0._Report.DeviceTypeID != DeviceType.MTD801) {
                    this.this$1.this$0.layoutTemperature1Alarm.setVisibility(View.GONE);
                    this.this$1.this$0.labTemperatureAlarmName.setText(AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labHumidityAlarmName.setText(AppBase.GetString(R.string.l_087));
                } else {
                    this.this$1.this$0.layoutTemperature1Alarm.setVisibility(View.VISIBLE);
                    // For MTD801 each channel title carries a bracketed prefix, l_356 for the
                    // first channel and l_357 for the second. Humidity is grouped under l_356.
                    this.this$1.this$0.labTemperatureAlarmName.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labTemperature1AlarmName.setText("[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045));
                    this.this$1.this$0.labHumidityAlarmName.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_087));
                    // Same index rule as the first channel: entry 0 feeds H1/L1 and entry 1 feeds
                    // H2/L2, each guarded by its own size check.
                    if (!(this.this$1.this$0._Report.TempAlarmList1 == null || this.this$1.this$0._Report.TempAlarmList1.size() <= 0)) {
                        AlarmSetting alarmData = this.this$1.this$0._Report.TempAlarmList1.get(0);
                        if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                            this.this$1.this$0.labTemp1H1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                                // These scans read getTemperature1 instead of getTemperature,
                                // while the limits are still shown in the report's
                                // TemperatureUnitTypeID.
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() > alarmData.getH()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getH_AlarmType() == 0) {
                                                if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            this.this$1.this$0.labTemp1H1_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.this$1.this$0.labTemp1H1_Status.setText(R.string.l_076);
                                this.this$1.this$0.labTemp1H1_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.this$1.this$0.labTemp1H1_Status.setText(R.string.l_075);
                                this.this$1.this$0.labTemp1H1_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                        if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                            this.this$1.this$0.labTemp1L1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() < alarmData.getL()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getL_AlarmType() == 0) {
                                                if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            this.this$1.this$0.labTemp1L1_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.this$1.this$0.labTemp1L1_Status.setText(R.string.l_076);
                                this.this$1.this$0.labTemp1L1_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.this$1.this$0.labTemp1L1_Status.setText(R.string.l_075);
                                this.this$1.this$0.labTemp1L1_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    }
                    if (!(this.this$1.this$0._Report.TempAlarmList1 == null || this.this$1.this$0._Report.TempAlarmList1.size() <= 1)) {
                        AlarmSetting alarmData = this.this$1.this$0._Report.TempAlarmList1.get(1);
                        if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                            this.this$1.this$0.labTemp1H2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() > alarmData.getH()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getH_AlarmType() == 0) {
                                                if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            this.this$1.this$0.labTemp1H2_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.this$1.this$0.labTemp1H2_Status.setText(R.string.l_076);
                                this.this$1.this$0.labTemp1H2_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.this$1.this$0.labTemp1H2_Status.setText(R.string.l_075);
                                this.this$1.this$0.labTemp1H2_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                        if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                            this.this$1.this$0.labTemp1L2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.this$1.this$0._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() < alarmData.getL()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getL_AlarmType() == 0) {
                                                if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            this.this$1.this$0.labTemp1L2_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.this$1.this$0.labTemp1L2_Status.setText(R.string.l_076);
                                this.this$1.this$0.labTemp1L2_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.this$1.this$0.labTemp1L2_Status.setText(R.string.l_075);
                                this.this$1.this$0.labTemp1L2_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    }
                }
                this.this$1.this$0.labRhH1.setText("H1 ");
                this.this$1.this$0.labRhH1_TotalCount.setText("");
                this.this$1.this$0.labRhH1_Status.setText("");
                this.this$1.this$0.labRhL1.setText("L1 ");
                this.this$1.this$0.labRhL1_TotalCount.setText("");
                this.this$1.this$0.labRhL1_Status.setText("");
                this.this$1.this$0.labRhH2.setText("H2 ");
                this.this$1.this$0.labRhH2_TotalCount.setText("");
                this.this$1.this$0.labRhH2_Status.setText("");
                this.this$1.this$0.labRhL2.setText("L2 ");
                this.this$1.this$0.labRhL2_TotalCount.setText("");
                this.this$1.this$0.labRhL2_Status.setText("");
                // Humidity alarms are evaluated for every device type. They read getHumidity and
                // use the same run and delay rules as temperature.
                if (!(this.this$1.this$0._Report.RhAlarmList == null || this.this$1.this$0._Report.RhAlarmList.size() <= 0)) {
                    AlarmSetting alarmData = this.this$1.this$0._Report.RhAlarmList.get(0);
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.this$1.this$0.labRhH1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmData.getH(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labRhH1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labRhH1_Status.setText(R.string.l_076);
                            this.this$1.this$0.labRhH1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labRhH1_Status.setText(R.string.l_075);
                            this.this$1.this$0.labRhH1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.this$1.this$0.labRhL1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmData.getL(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labRhL1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labRhL1_Status.setText(R.string.l_076);
                            this.this$1.this$0.labRhL1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labRhL1_Status.setText(R.string.l_075);
                            this.this$1.this$0.labRhL1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                if (!(this.this$1.this$0._Report.RhAlarmList == null || this.this$1.this$0._Report.RhAlarmList.size() <= 1)) {
                    AlarmSetting alarmData = this.this$1.this$0._Report.RhAlarmList.get(1);
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.this$1.this$0.labRhH2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmData.getH(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labRhH2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labRhH2_Status.setText(R.string.l_076);
                            this.this$1.this$0.labRhH2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labRhH2_Status.setText(R.string.l_075);
                            this.this$1.this$0.labRhH2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.this$1.this$0.labRhL2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmData.getL(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.this$1.this$0._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.this$1.this$0._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.this$1.this$0._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        this.this$1.this$0.labRhL2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.this$1.this$0.labRhL2_Status.setText(R.string.l_076);
                            this.this$1.this$0.labRhL2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.this$1.this$0.labRhL2_Status.setText(R.string.l_075);
                            this.this$1.this$0.labRhL2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The same int narrowing applies to StartDelay and LoggingInterval.
                this.this$1.this$0.labStartDelay.setText(AppBase.GetTimeSpanString((int) this.this$1.this$0._Report.StartDelay));
                this.this$1.this$0.labLogInterval.setText(AppBase.GetTimeSpanString((int) this.this$1.this$0._Report.LoggingInterval));
                // Only StartMode 0, 1 and 2 have a text; any other value shows "--".
                if (this.this$1.this$0._Report.StartMode == 0) {
                    this.this$1.this$0.labStartMode.setText(R.string.l_095);
                } else if (this.this$1.this$0._Report.StartMode == 1) {
                    this.this$1.this$0.labStartMode.setText(R.string.l_094);
                } else if (this.this$1.this$0._Report.StartMode == 2) {
                    this.this$1.this$0.labStartMode.setText(R.string.l_249);
                } else {
                    this.this$1.this$0.labStartMode.setText("--");
                }
                // "--" stays when RecordStatus matches none of the states listed below.
                String _text = "--";
                if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Initialize) {
                    _text = AppBase.GetString(R.string.l_096);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Stop) {
                    _text = AppBase.GetString(R.string.l_097);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Stop_USB) {
                    _text = AppBase.GetString(R.string.l_098);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Stop_StorageFull) {
                    _text = AppBase.GetString(R.string.l_099);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Stop_App) {
                    _text = AppBase.GetString(R.string.l_100);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Recording) {
                    _text = AppBase.GetString(R.string.l_101);
                } else if (this.this$1.this$0._Report.RecordStatus == DeviceRecordType.Delay) {
                    _text = AppBase.GetString(R.string.l_072);
                }
                this.this$1.this$0.labStopMode.setText(_text);
                // A null or empty description leaves the label blank.
                if (StringUtil.IsNullOrEmpty(this.this$1.this$0._Report.Description)) {
                    this.this$1.this$0.labDescription.setText("");
                } else {
                    this.this$1.this$0.labDescription.setText(this.this$1.this$0._Report.Description);
                }
            }
        } catch (Exception ex1) {
            // failures are ignored; the progress dialog is still closed below
        } finally {
            AppBase.CloseProgressDialog();
        }
    }
}
