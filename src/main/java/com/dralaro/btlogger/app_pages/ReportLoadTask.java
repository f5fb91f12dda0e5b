/*
 * Reads the report held by the screen two owners up and writes it into that screen's views in one
 * pass: charts first, then device identity and summary values, then alarm results, then logging
 * settings and the description. For each alarm limit that is set, it scans the whole reading list
 * in order. It counts separate runs of readings past the limit and decides whether the time past
 * it exceeded the limit's delay, so every alarm result is worked out from the raw readings.
 * Temperature and humidity limits come from entries 0 and 1 of the report's alarm lists, and the
 * second temperature channel is scanned only for the MTD801 device type. A missing or empty report
 * closes the screen instead, and the progress dialog is closed on every path.
 */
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
 * Fills the report screen reached through owner.owner from its _Report: summary values, alarm
 * results for each channel and limit, and the logging settings. It only calls view setters and
 * chart loaders, so under Android rules it has to run on the main thread.
 */
class ReportLoadTask implements Runnable {

    /**
     * Link back to the runnable that created this task. Every view and the _Report itself are
     * reached through its owner field, so this task keeps no state of its own and reads whatever
     * _Report holds at the moment run() executes.
     */
    final InfoActivityReportRunnable owner;

    /**
     * Only stores the link. Nothing is read from the report until run() is called, so the report
     * only has to be in place by the time the task runs, not when it is built.
     */
    ReportLoadTask(InfoActivityReportRunnable owner) {
        this.owner = owner;
    }

    /**
     * Fills the screen in one call. Everything after the guard at the top relies on that guard
     * having passed: DataList and the report fields are read without the report being checked
     * again.
     */
    @Override
    public void run() {
        // Any exception thrown by a setter, a chart loader or a formatter stops the fill at that
        // point. Views set so far keep their new text, the rest keep their old text, and control
        // goes to the empty catch below.
        try {
            // Shared by every limit block. Each block assigns a fresh list before its scan, so a
            // run of readings found for one limit never carries into the next limit's scan.
            List<LoggingData> findList;
            // A null report, a null reading list and an empty reading list all take this branch. A
            // tip is shown, the activity is finished, and no view is filled.
            if (this.owner.owner._Report == null || this.owner.owner._Report.DataList == null || this.owner.owner._Report.DataList.size() == 0) {
                AppBase.ShowTips(AppBase.GetString(R.string.l_043));
                // After finish() control leaves the if-else and goes straight to the finally
                // block, which still closes the progress dialog.
                this.owner.owner.finish();
            } else {
                // The main chart is loaded before any label is set. If it throws, none of the
                // labels below are filled, because control jumps to the catch.
                this.owner.owner.LoadChart();
                // Only the MTD801 device type gets the second chart. For any other type the
                // container is set to GONE, so it takes no layout space instead of showing an
                // empty chart.
                if (this.owner.owner._Report.DeviceTypeID == DeviceType.MTD801) {
                    this.owner.owner.linearLayoutChart1.setVisibility(View.VISIBLE);
                    this.owner.owner.LoadChart1();
                } else {
                    this.owner.owner.linearLayoutChart1.setVisibility(View.GONE);
                }
                // Null and empty names are both written as an empty string, so the label is always
                // overwritten rather than left with whatever text it held before.
                if (StringUtil.IsNullOrEmpty(this.owner.owner._Report.DeviceName)) {
                    this.owner.owner.labDeviceName.setText("");
                } else {
                    this.owner.owner.labDeviceName.setText(this.owner.owner._Report.DeviceName);
                }
                // Identity fields go straight to setText with no empty check, unlike the name
                // above.
                this.owner.owner.labDeviceID.setText(this.owner.owner._Report.DeviceID);
                this.owner.owner.labMac.setText(this.owner.owner._Report.Mac);
                this.owner.owner.labFirmwareVersion.setText(this.owner.owner._Report.Version);
                // GetShowTemperature returns an array, and elements 0 and 1 are joined with no
                // separator to form the label. The reading is converted using the report's
                // TemperatureUnitTypeID. The helper is called twice per label, once for each
                // element, and the same pattern is used for max, average and MKT.
                this.owner.owner.labTemperatureMin.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T_Min, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T_Min, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                this.owner.owner.labTemperatureMAX.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T_Max, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T_Max, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                this.owner.owner.labTemperatureAverage.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T_Average, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T_Average, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                this.owner.owner.labTemperatureMKT.setText(AppBase.GetShowTemperature(this.owner.owner._Report.MKT, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.MKT, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                // Humidity uses GetShowHumidity with the same two-element join but takes no unit
                // argument, so humidity text does not depend on TemperatureUnitTypeID.
                this.owner.owner.labHumidityMin.setText(AppBase.GetShowHumidity(this.owner.owner._Report.H_Min)[0] + AppBase.GetShowHumidity(this.owner.owner._Report.H_Min)[1]);
                this.owner.owner.labHumidityMAX.setText(AppBase.GetShowHumidity(this.owner.owner._Report.H_Max)[0] + AppBase.GetShowHumidity(this.owner.owner._Report.H_Max)[1]);
                this.owner.owner.labHumidityAverage.setText(AppBase.GetShowHumidity(this.owner.owner._Report.H_Average)[0] + AppBase.GetShowHumidity(this.owner.owner._Report.H_Average)[1]);
                // For MTD801 the two temperature channels get the l_356 and l_357 prefixes in
                // square brackets. Humidity gets the l_356 prefix, which puts it with the first
                // channel. The second channel's summary row is shown and filled from the T1_
                // fields and MKT1.
                if (this.owner.owner._Report.DeviceTypeID == DeviceType.MTD801) {
                    this.owner.owner.layoutTemperature1.setVisibility(View.VISIBLE);
                    // Each title joins the bracketed prefix and the l_045 or l_087 string with no
                    // space between the closing bracket and the title.
                    this.owner.owner.labTemperature.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045));
                    this.owner.owner.labTemperature1.setText("[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045));
                    this.owner.owner.labHumidity.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_087));
                    // Second-channel values are converted with the same TemperatureUnitTypeID as
                    // the first channel, so both channels always display in one unit.
                    this.owner.owner.labTemperature1Min.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T1_Min, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T1_Min, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                    this.owner.owner.labTemperature1MAX.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T1_Max, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T1_Max, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                    this.owner.owner.labTemperature1Average.setText(AppBase.GetShowTemperature(this.owner.owner._Report.T1_Average, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.T1_Average, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                    this.owner.owner.labTemperature1MKT.setText(AppBase.GetShowTemperature(this.owner.owner._Report.MKT1, this.owner.owner._Report.TemperatureUnitTypeID)[0] + AppBase.GetShowTemperature(this.owner.owner._Report.MKT1, this.owner.owner._Report.TemperatureUnitTypeID)[1]);
                } else {
                    // Other device types hide the second-channel row with GONE and get the plain
                    // titles. The T1_ summary labels are not written in this branch, so they keep
                    // whatever they held.
                    this.owner.owner.layoutTemperature1.setVisibility(View.GONE);
                    this.owner.owner.labTemperature.setText(AppBase.GetString(R.string.l_045));
                    this.owner.owner.labHumidity.setText(AppBase.GetString(R.string.l_087));
                }
                // Begin and end times are both formatted by GetShowDateTime, so they always appear
                // in the same format.
                this.owner.owner.labBeginTime.setText(AppBase.GetShowDateTime(this.owner.owner._Report.BeginTime));
                this.owner.owner.labEndTime.setText(AppBase.GetShowDateTime(this.owner.owner._Report.EndTime));
                // TotalTime is narrowed to int before it is formatted as a time span. The same
                // formatter is used below for the start delay and the logging interval.
                this.owner.owner.labTotalTime.setText(AppBase.GetTimeSpanString((int) this.owner.owner._Report.TotalTime));
                // Concatenating with an empty string turns the count into a String. Passing the
                // bare int to setText would make TextView treat it as a string resource ID.
                this.owner.owner.labTotalCount.setText("" + this.owner.owner._Report.TotalCount);
                // The four temperature limit rows are reset to bare tags with empty count and
                // status before the alarm list is read. A row whose limit is missing, disabled or
                // at or below -1000 then shows only its H1, L1, H2 or L2 tag.
                this.owner.owner.labTempH1.setText("H1 ");
                this.owner.owner.labTempH1_TotalCount.setText("");
                this.owner.owner.labTempH1_Status.setText("");
                this.owner.owner.labTempL1.setText("L1 ");
                this.owner.owner.labTempL1_TotalCount.setText("");
                this.owner.owner.labTempL1_Status.setText("");
                this.owner.owner.labTempH2.setText("H2 ");
                this.owner.owner.labTempH2_TotalCount.setText("");
                this.owner.owner.labTempH2_Status.setText("");
                this.owner.owner.labTempL2.setText("L2 ");
                this.owner.owner.labTempL2_TotalCount.setText("");
                this.owner.owner.labTempL2_Status.setText("");
                // Entry 0 of TempAlarmList feeds the H1 and L1 rows. A null or empty list leaves
                // both rows at the values just reset.
                if (!(this.owner.owner._Report.TempAlarmList == null || this.owner.owner._Report.TempAlarmList.size() <= 0)) {
                    // One AlarmSetting holds both a high and a low limit, each with its own enable
                    // flag, alarm type and delay time, so each half below is judged on its own.
                    AlarmSetting alarmData = this.owner.owner._Report.TempAlarmList.get(0);
                    // A limit is evaluated only when its flag is set and its value is above -1000.
                    // Otherwise the row stays reset and DataList is not scanned for it.
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        // The row title joins the tag, the l_090 string and the limit formatted in
                        // the report's temperature unit.
                        this.owner.owner.labTempH1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.owner.owner._Report.TemperatureUnitTypeID));
                        // count: runs of consecutive readings past the limit; currCount: all such readings;
                        // the alarm fires once the time past the limit exceeds the delay
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        // Readings are scanned in list order, so a run means readings that are
                        // adjacent in DataList. The loop always goes to the end, even after the
                        // alarm is decided, so count covers every run in the list.
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            // Readings at or below -1000 are skipped without touching findList.
                            // They neither extend nor end a run, so two stretches past the limit
                            // separated only by skipped readings count as one run.
                            if (loggingData.getTemperature() > -1000.0d) {
                                // The comparison is strict. A reading exactly equal to H is not
                                // past the limit and ends the current run through the else branch.
                                if (loggingData.getTemperature() > alarmData.getH()) {
                                    currCount++;
                                    // An empty findList means the previous checked reading was not
                                    // past the limit, or there was none. This reading therefore
                                    // opens a new run, and count goes up by one.
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    // Adding the reading grows findList by one, and its size is
                                    // the current run length that alarm type 0 multiplies by the
                                    // interval.
                                    findList.add(loggingData);
                                    // Once alarmFlag is true it is never reset, so the status
                                    // shows whether the delay was exceeded at any point in the
                                    // list, not only at the end.
                                    if (!alarmFlag) {
                                        // Alarm type 0 measures only the current run:
                                        // findList.size() times LoggingInterval must exceed
                                        // H_DelayTime. Any other type measures every reading past
                                        // the limit so far, through currCount, whether or not
                                        // those readings were adjacent.
                                        if (alarmData.getH_AlarmType() == 0) {
                                            // Example: LoggingInterval 60, H_DelayTime 120,
                                            // readings past H at positions 1, 2, 4, 5 and 6. Type
                                            // 0 sees a run of 2 (120, not over 120) and then a run
                                            // of 3 (180), so it alarms at position 6. Any other
                                            // type reaches currCount 3 (180) at position 4 and
                                            // alarms there. count is 2 in both cases. With a delay
                                            // of 0 and a positive interval, a single reading past
                                            // the limit is enough.
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    // Clearing the list ends the run. currCount is not reset,
                                    // which is what lets the non-zero alarm types add up time
                                    // across separate runs.
                                    findList.clear();
                                }
                            }
                        }
                        // count is the number of separate runs past H, not the number of readings.
                        // A list with no reading past H shows 0.
                        this.owner.owner.labTempH1_TotalCount.setText("" + count);
                        // Both branches set the text colour as well as the text, so the colour
                        // always matches the current result.
                        if (alarmFlag) {
                            // Here setText is given an int as a string resource ID on purpose,
                            // unlike the count above, which has to be a String. l_076 is shown in
                            // red when the delay was exceeded.
                            this.owner.owner.labTempH1_Status.setText(R.string.l_076);
                            this.owner.owner.labTempH1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            // l_075 in black covers two cases: a limit that was never passed, and
                            // one passed for no longer than its delay.
                            this.owner.owner.labTempH1_Status.setText(R.string.l_075);
                            this.owner.owner.labTempH1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // The low limit is scanned the same way as the high one, with its own list,
                    // counters and flag. A reading counts only when it is strictly below L, and
                    // L_AlarmType and L_DelayTime decide the alarm.
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        // The low row title uses the l_091 string where the high row uses l_090.
                        this.owner.owner.labTempL1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.owner.owner._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                // A reading equal to L is not below it, so it ends the run just as
                                // any reading above L does.
                                if (loggingData.getTemperature() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            // Example: L 2.0, interval 300, delay 600, readings
                                            // 1.5, 1.8, 2.0, 1.0. Type 0 sees runs of 2 (600, not
                                            // over 600) and 1 (300), so no alarm. Other types
                                            // reach currCount 3 (900) at the fourth reading and
                                            // alarm. count is 2.
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // Low runs are counted apart from high runs. One reading can fall in both
                        // only when L is set above H.
                        this.owner.owner.labTempL1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labTempL1_Status.setText(R.string.l_076);
                            this.owner.owner.labTempL1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labTempL1_Status.setText(R.string.l_075);
                            this.owner.owner.labTempL1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // Entry 1 feeds the H2 and L2 rows and is read only when the list has at least two
                // entries. Entries past index 1 are never read.
                if (!(this.owner.owner._Report.TempAlarmList == null || this.owner.owner._Report.TempAlarmList.size() <= 1)) {
                    AlarmSetting alarmData = this.owner.owner._Report.TempAlarmList.get(1);
                    // Same scan as H1 on the first temperature channel, but with the second
                    // setting's limit, type and delay. The two levels are computed independently
                    // and may both alarm.
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.owner.owner.labTempH2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.owner.owner._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        // The same DataList readings are scanned again from the start for this
                        // limit; nothing from the H1 scan is reused.
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                if (loggingData.getTemperature() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // The H2 count and status come only from this scan, so H1 and H2 can show
                        // different run counts for the same data.
                        this.owner.owner.labTempH2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labTempH2_Status.setText(R.string.l_076);
                            this.owner.owner.labTempH2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labTempH2_Status.setText(R.string.l_075);
                            this.owner.owner.labTempH2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // L2 uses entry 1's low limit on the first temperature channel. Its runs and
                    // status are worked out from scratch, not from the L1 results.
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.owner.owner.labTempL2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.owner.owner._Report.TemperatureUnitTypeID));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getTemperature() > -1000.0d) {
                                if (loggingData.getTemperature() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // As with L1, a reading at exactly the L2 limit is not counted and breaks
                        // a run.
                        this.owner.owner.labTempL2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labTempL2_Status.setText(R.string.l_076);
                            this.owner.owner.labTempL2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labTempL2_Status.setText(R.string.l_075);
                            this.owner.owner.labTempL2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The second-channel rows are reset for every device type, including those where
                // their layout is hidden just below.
                this.owner.owner.labTemp1H1.setText("H1 ");
                this.owner.owner.labTemp1H1_TotalCount.setText("");
                this.owner.owner.labTemp1H1_Status.setText("");
                this.owner.owner.labTemp1L1.setText("L1 ");
                this.owner.owner.labTemp1L1_TotalCount.setText("");
                this.owner.owner.labTemp1L1_Status.setText("");
                this.owner.owner.labTemp1H2.setText("H2 ");
                this.owner.owner.labTemp1H2_TotalCount.setText("");
                this.owner.owner.labTemp1H2_Status.setText("");
                this.owner.owner.labTemp1L2.setText("L2 ");
                this.owner.owner.labTemp1L2_TotalCount.setText("");
                this.owner.owner.labTemp1L2_Status.setText("");
                // Non-MTD801 devices hide the second-channel alarm rows and skip TempAlarmList1
                // entirely, so its settings are never evaluated for them. labTemperature1AlarmName
                // is not written in this branch.
                if (this.owner.owner._Report.DeviceTypeID != DeviceType.MTD801) {
                    this.owner.owner.layoutTemperature1Alarm.setVisibility(View.GONE);
                    this.owner.owner.labTemperatureAlarmName.setText(AppBase.GetString(R.string.l_045));
                    this.owner.owner.labHumidityAlarmName.setText(AppBase.GetString(R.string.l_087));
                } else {
                    this.owner.owner.layoutTemperature1Alarm.setVisibility(View.VISIBLE);
                    // Alarm section titles reuse the bracket prefixes from the summary titles, so
                    // each channel's summary and alarm headings match.
                    this.owner.owner.labTemperatureAlarmName.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_045));
                    this.owner.owner.labTemperature1AlarmName.setText("[" + AppBase.GetString(R.string.l_357) + "]" + AppBase.GetString(R.string.l_045));
                    this.owner.owner.labHumidityAlarmName.setText("[" + AppBase.GetString(R.string.l_356) + "]" + AppBase.GetString(R.string.l_087));
                    // TempAlarmList1 holds the second channel's settings. Entry 0 feeds that
                    // channel's H1 and L1 rows under the same rules as TempAlarmList.
                    if (!(this.owner.owner._Report.TempAlarmList1 == null || this.owner.owner._Report.TempAlarmList1.size() <= 0)) {
                        AlarmSetting alarmData = this.owner.owner._Report.TempAlarmList1.get(0);
                        if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                            // Limits are formatted with the report's TemperatureUnitTypeID, the
                            // same unit as the first channel.
                            this.owner.owner.labTemp1H1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.owner.owner._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                                // Only the reading source changes here. getTemperature1 supplies
                                // both the skip test against -1000 and the comparison with the
                                // limit.
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() > alarmData.getH()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getH_AlarmType() == 0) {
                                                if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            // This count and status describe the second channel only. A run on the
                            // first channel has no effect here, even when it covers the same
                            // readings.
                            this.owner.owner.labTemp1H1_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.owner.owner.labTemp1H1_Status.setText(R.string.l_076);
                                this.owner.owner.labTemp1H1_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.owner.owner.labTemp1H1_Status.setText(R.string.l_075);
                                this.owner.owner.labTemp1H1_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                        // The second channel's low limit follows the L1 rules, with strict
                        // less-than and L_AlarmType choosing between run length and total.
                        if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                            this.owner.owner.labTemp1L1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.owner.owner._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                                // A reading skipped here for getTemperature1 may still have been
                                // counted on the first channel, since each channel is tested on
                                // its own.
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() < alarmData.getL()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getL_AlarmType() == 0) {
                                                if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            // The count shows runs below the second channel's L1 limit, starting
                            // at 0 when no reading falls below it.
                            this.owner.owner.labTemp1L1_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.owner.owner.labTemp1L1_Status.setText(R.string.l_076);
                                this.owner.owner.labTemp1L1_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.owner.owner.labTemp1L1_Status.setText(R.string.l_075);
                                this.owner.owner.labTemp1L1_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    }
                    // Entry 1 of TempAlarmList1 feeds the second channel's H2 and L2 rows and is
                    // read only when the list has at least two entries.
                    if (!(this.owner.owner._Report.TempAlarmList1 == null || this.owner.owner._Report.TempAlarmList1.size() <= 1)) {
                        AlarmSetting alarmData = this.owner.owner._Report.TempAlarmList1.get(1);
                        // Same scan as the second channel's H1, using entry 1's high limit, type
                        // and delay.
                        if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                            this.owner.owner.labTemp1H2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringTemperature(alarmData.getH(), this.owner.owner._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() > alarmData.getH()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getH_AlarmType() == 0) {
                                                if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            // Count and colour are set from this limit's own scan, never from the
                            // H1 result above.
                            this.owner.owner.labTemp1H2_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.owner.owner.labTemp1H2_Status.setText(R.string.l_076);
                                this.owner.owner.labTemp1H2_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.owner.owner.labTemp1H2_Status.setText(R.string.l_075);
                                this.owner.owner.labTemp1H2_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                        // Second channel's L2 uses entry 1's low limit and the same run and delay
                        // rules.
                        if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                            this.owner.owner.labTemp1L2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringTemperature(alarmData.getL(), this.owner.owner._Report.TemperatureUnitTypeID));
                            findList = new ArrayList<>();
                            int count = 0;
                            int currCount = 0;
                            boolean alarmFlag = false;
                            for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                                LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                                if (loggingData.getTemperature1() > -1000.0d) {
                                    if (loggingData.getTemperature1() < alarmData.getL()) {
                                        currCount++;
                                        if (findList.size() == 0) {
                                            count++;
                                        }
                                        findList.add(loggingData);
                                        if (!alarmFlag) {
                                            if (alarmData.getL_AlarmType() == 0) {
                                                if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                    alarmFlag = true;
                                                }
                                            } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        }
                                    } else {
                                        findList.clear();
                                    }
                                }
                            }
                            // An empty run history leaves the count at 0 and the status at l_075
                            // in black.
                            this.owner.owner.labTemp1L2_TotalCount.setText("" + count);
                            if (alarmFlag) {
                                this.owner.owner.labTemp1L2_Status.setText(R.string.l_076);
                                this.owner.owner.labTemp1L2_Status.setTextColor(Color.parseColor("#ff0000"));
                            } else {
                                this.owner.owner.labTemp1L2_Status.setText(R.string.l_075);
                                this.owner.owner.labTemp1L2_Status.setTextColor(Color.parseColor("#000000"));
                            }
                        }
                    }
                }
                // Humidity rows are reset to bare tags for every device type, before RhAlarmList
                // is read.
                this.owner.owner.labRhH1.setText("H1 ");
                this.owner.owner.labRhH1_TotalCount.setText("");
                this.owner.owner.labRhH1_Status.setText("");
                this.owner.owner.labRhL1.setText("L1 ");
                this.owner.owner.labRhL1_TotalCount.setText("");
                this.owner.owner.labRhL1_Status.setText("");
                this.owner.owner.labRhH2.setText("H2 ");
                this.owner.owner.labRhH2_TotalCount.setText("");
                this.owner.owner.labRhH2_Status.setText("");
                this.owner.owner.labRhL2.setText("L2 ");
                this.owner.owner.labRhL2_TotalCount.setText("");
                this.owner.owner.labRhL2_Status.setText("");
                // Entry 0 of RhAlarmList is checked against getHumidity for every device type. For
                // MTD801 the humidity titles set earlier place humidity with the l_356 channel.
                if (!(this.owner.owner._Report.RhAlarmList == null || this.owner.owner._Report.RhAlarmList.size() <= 0)) {
                    AlarmSetting alarmData = this.owner.owner._Report.RhAlarmList.get(0);
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        // Humidity limits are formatted by GetShowStringHumidity with
                        // DeviceType.Unknown as the second argument rather than the report's
                        // DeviceTypeID.
                        this.owner.owner.labRhH1.setText("H1: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmData.getH(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            // Humidity readings use the same -1000 skip rule. A skipped humidity
                            // reading leaves the humidity run as it was, whatever the temperature
                            // on that same reading.
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    // A humidity reading not above H ends the run. The delay test
                                    // uses the report's single LoggingInterval, the same one the
                                    // temperature scans use.
                                    findList.clear();
                                }
                            }
                        }
                        this.owner.owner.labRhH1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labRhH1_Status.setText(R.string.l_076);
                            this.owner.owner.labRhH1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labRhH1_Status.setText(R.string.l_075);
                            this.owner.owner.labRhH1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // The low humidity limit follows the temperature low-limit rules: strict
                    // less-than, and L_AlarmType chooses between run length and total time.
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.owner.owner.labRhL1.setText("L1: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmData.getL(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // This count covers runs below the humidity L1 limit only.
                        this.owner.owner.labRhL1_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labRhL1_Status.setText(R.string.l_076);
                            this.owner.owner.labRhL1_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labRhL1_Status.setText(R.string.l_075);
                            this.owner.owner.labRhL1_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The second humidity setting needs at least two entries in RhAlarmList. Entries
                // past index 1 are never read.
                if (!(this.owner.owner._Report.RhAlarmList == null || this.owner.owner._Report.RhAlarmList.size() <= 1)) {
                    AlarmSetting alarmData = this.owner.owner._Report.RhAlarmList.get(1);
                    if (alarmData.H_Enable && alarmData.getH() > -1000.0d) {
                        this.owner.owner.labRhH2.setText("H2: " + AppBase.GetString(R.string.l_090) + " " + AppBase.GetShowStringHumidity(alarmData.getH(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() > alarmData.getH()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getH_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getH_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // H2 humidity results come only from this scan, independent of H1.
                        this.owner.owner.labRhH2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labRhH2_Status.setText(R.string.l_076);
                            this.owner.owner.labRhH2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labRhH2_Status.setText(R.string.l_075);
                            this.owner.owner.labRhH2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                    // L2 humidity uses entry 1's low limit with the same rules as L1.
                    if (alarmData.L_Enable && alarmData.getL() > -1000.0d) {
                        this.owner.owner.labRhL2.setText("L2: " + AppBase.GetString(R.string.l_091) + " " + AppBase.GetShowStringHumidity(alarmData.getL(), DeviceType.Unknown));
                        findList = new ArrayList<>();
                        int count = 0;
                        int currCount = 0;
                        boolean alarmFlag = false;
                        for (int i = 0; i < this.owner.owner._Report.DataList.size(); i++) {
                            LoggingData loggingData = this.owner.owner._Report.DataList.get(i);
                            if (loggingData.getHumidity() > -1000.0d) {
                                if (loggingData.getHumidity() < alarmData.getL()) {
                                    currCount++;
                                    if (findList.size() == 0) {
                                        count++;
                                    }
                                    findList.add(loggingData);
                                    if (!alarmFlag) {
                                        if (alarmData.getL_AlarmType() == 0) {
                                            if ((findList.size() * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                                alarmFlag = true;
                                            }
                                        } else if ((currCount * this.owner.owner._Report.LoggingInterval) > alarmData.getL_DelayTime()) {
                                            alarmFlag = true;
                                        }
                                    }
                                } else {
                                    findList.clear();
                                }
                            }
                        }
                        // The last alarm row written. Anything set after this point concerns
                        // logging settings, not alarms.
                        this.owner.owner.labRhL2_TotalCount.setText("" + count);
                        if (alarmFlag) {
                            this.owner.owner.labRhL2_Status.setText(R.string.l_076);
                            this.owner.owner.labRhL2_Status.setTextColor(Color.parseColor("#ff0000"));
                        } else {
                            this.owner.owner.labRhL2_Status.setText(R.string.l_075);
                            this.owner.owner.labRhL2_Status.setTextColor(Color.parseColor("#000000"));
                        }
                    }
                }
                // The start delay and logging interval are narrowed to int before formatting.
                // LoggingInterval here is the same value that multiplied run lengths in every
                // alarm scan above.
                this.owner.owner.labStartDelay.setText(AppBase.GetTimeSpanString((int) this.owner.owner._Report.StartDelay));
                this.owner.owner.labLogInterval.setText(AppBase.GetTimeSpanString((int) this.owner.owner._Report.LoggingInterval));
                // StartMode 0, 1 and 2 map to l_095, l_094 and l_249, and any other value shows
                // "--".
                if (this.owner.owner._Report.StartMode == 0) {
                    this.owner.owner.labStartMode.setText(R.string.l_095);
                } else if (this.owner.owner._Report.StartMode == 1) {
                    this.owner.owner.labStartMode.setText(R.string.l_094);
                } else if (this.owner.owner._Report.StartMode == 2) {
                    this.owner.owner.labStartMode.setText(R.string.l_249);
                } else {
                    this.owner.owner.labStartMode.setText("--");
                }
                // _text starts as "--", so a RecordStatus that matches none of the seven checks
                // below still writes a value.
                String _text = "--";
                if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Initialize) {
                    _text = AppBase.GetString(R.string.l_096);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Stop) {
                    _text = AppBase.GetString(R.string.l_097);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Stop_USB) {
                    _text = AppBase.GetString(R.string.l_098);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Stop_StorageFull) {
                    _text = AppBase.GetString(R.string.l_099);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Stop_App) {
                    _text = AppBase.GetString(R.string.l_100);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Recording) {
                    _text = AppBase.GetString(R.string.l_101);
                } else if (this.owner.owner._Report.RecordStatus == DeviceRecordType.Delay) {
                    _text = AppBase.GetString(R.string.l_072);
                }
                // The record status goes into labStopMode. It covers states such as Recording and
                // Delay as well as the Stop variants.
                this.owner.owner.labStopMode.setText(_text);
                // Description follows the same null-or-empty rule as the device name, so the label
                // is always overwritten.
                if (StringUtil.IsNullOrEmpty(this.owner.owner._Report.Description)) {
                    this.owner.owner.labDescription.setText("");
                } else {
                    this.owner.owner.labDescription.setText(this.owner.owner._Report.Description);
                }
            }
        } catch (Exception ex1) {
            // failures are ignored; the progress dialog is still closed below
        } finally {
            // Runs after a full fill, after the early finish for an empty report and after a
            // swallowed exception, so every call to run() closes the dialog once.
            AppBase.CloseProgressDialog();
        }
    }
}
