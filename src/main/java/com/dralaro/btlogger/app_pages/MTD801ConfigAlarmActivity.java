/*
 * Edits and checks the alarm thresholds of two temperature groups and one humidity group, then
 * hands them back to the caller as JSON strings. onCreate binds the views, wires the listeners,
 * reads the temperature unit from the intent, fills every spinner through SetControl, and then
 * loads the saved settings from the intent into the controls. The unit has to be read before
 * SetControl runs, because the temperature value lists are built from TemperatureMin and
 * TemperatureMax. Each group has four thresholds that must keep the order L2 < L1 < H1 < H2. They
 * are stored as a two-entry AlarmSetting list: entry 0 pairs L1 with H1 and entry 1 pairs L2 with
 * H2. The Confirm handler reads the spinners back through the Get*Spinner helpers, checks one
 * group after another, and finishes with RESULT_OK and three JSON strings.
 */
package com.dralaro.btlogger.app_pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.DateUtil;
import com.obvania.utils.DoubleUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.List;

import static java.lang.Math.abs;

/**
 * The three public list fields carry the state between loading and confirming. onCreate fills them
 * from the intent extras, and the Confirm handler rebuilds them from the controls before
 * serializing them. A group with no enabled threshold is kept as null rather than as a list of
 * disabled entries.
 */
public class MTD801ConfigAlarmActivity extends AppCompatActivity {
    private final String TAG = "MTD801ConfigAlarmActivity";  //Log tag
    /**
     * Stays C unless the intent extra TemperatureUnit is exactly the string "1". It selects the
     * unit label shown next to each temperature value and, through onCreate, which range
     * TemperatureMin and TemperatureMax hold.
     */
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;  //溫度單位
    /**
     * Built here with two entries: index 0 pairs L1 with H1 and index 1 pairs L2 with H2. onCreate
     * reads the same indices when loading. null means no threshold of the group is enabled, and it
     * is sent back as an empty string.
     */
    public List<AlarmSetting> TempAlarmList=null; //溫度警報設定
    /**
     * Same two-entry layout as TempAlarmList. Its values are whole percentages from 0 to 100,
     * taken straight from the humidity spinner positions.
     */
    public List<AlarmSetting> RhAlarmList=null; //濕度警報設定
    /**
     * Second temperature group. It is laid out like TempAlarmList and checked against the same
     * TemperatureMin..TemperatureMax range, because both groups share one unit.
     */
    public List<AlarmSetting> TempAlarmList1=null; //第2組溫度警報設定
    //for C
    public double TemperatureMin=-30;
    /**
     * With TemperatureMin this forms the inclusive range every enabled temperature threshold must
     * fall in. onCreate changes both to -22 and 158 for F. SetControl sizes the integer spinner
     * list from them once, and the Get/Set helpers read TemperatureMin again on every call.
     * Changing either after SetControl would therefore make spinner positions and values disagree.
     */
    public double TemperatureMax=70;
    private ImageView btnBack; //返回鈕
    private RadioButton rbtnNoAlarm; //不打開警報鈕
    private RadioButton rbtnAlarm; //打開警報鈕
    /**
     * Shown only while rbtnAlarm is checked. The controls inside keep their selections when it is
     * hidden, but Confirm does not read them then: it returns null lists for all three groups.
     */
    private LinearLayout linearLayoutAlarm;  //警報設定容器

    private TextView labTemperatureAlarmName; //第1組溫度警報名稱
    /**
     * Level-2 switches (H2 and L2) of every group can stay on only while both level-1 switches of
     * that group are on. The OnCheckedChange listeners in onCreate enforce this.
     */
    private Switch switchTemperatureH2; //溫度高位2
    private Spinner spinnerTemperatureH2_Type; //溫度高位2警報型態
    /**
     * The hour, minute and second spinners of every row list numbers starting at 00, so a selected
     * position is also the number shown. The delay in seconds is hour*3600 + minute*60 + second.
     */
    private Spinner spinnerTemperatureH2_H;  //溫度高位2延遲時-時
    private Spinner spinnerTemperatureH2_M; //溫度高位2延遲時-分
    private Spinner spinnerTemperatureH2_S; //溫度高位2延遲時-秒
    /**
     * The integer spinner uses the list built in SetControl, which contains a separate "-0" entry.
     * The tenths spinner holds one digit, 0..9. GetTemperatureSpinner combines the two positions
     * into one signed value.
     */
    private Spinner spinnerTemperatureH2_1_Val; //溫度高位2-整數
    private Spinner spinnerTemperatureH2_2_Val; //溫度高位2-小數
    private TextView labTemperatureH2_Unit; //溫度高位2-單位

    private Switch switchTemperatureH1; //溫度高位1
    private Spinner spinnerTemperatureH1_Type; //溫度高位1警報型態
    private Spinner spinnerTemperatureH1_H;  //溫度高位1延遲時-時
    private Spinner spinnerTemperatureH1_M; //溫度高位1延遲時-分
    private Spinner spinnerTemperatureH1_S; //溫度高位1延遲時-秒
    private Spinner spinnerTemperatureH1_1_Val; //溫度高位1-整數
    private Spinner spinnerTemperatureH1_2_Val; //溫度高位1-小數
    private TextView labTemperatureH1_Unit; //溫度高位1-單位

    private Switch switchTemperatureL1; //溫度低位1
    private Spinner spinnerTemperatureL1_Type; //溫度低位1警報型態
    private Spinner spinnerTemperatureL1_H;  //溫度低位1延遲時-時
    private Spinner spinnerTemperatureL1_M; //溫度低位1延遲時-分
    private Spinner spinnerTemperatureL1_S; //溫度低位1延遲時-秒
    private Spinner spinnerTemperatureL1_1_Val; //溫度低位1-整數
    private Spinner spinnerTemperatureL1_2_Val; //溫度低位1-小數
    private TextView labTemperatureL1_Unit; //溫度低位1-單位

    private Switch switchTemperatureL2; //溫度低位2
    private Spinner spinnerTemperatureL2_Type; //溫度低位2警報型態
    private Spinner spinnerTemperatureL2_H;  //溫度低位2延遲時-時
    private Spinner spinnerTemperatureL2_M; //溫度低位2延遲時-分
    private Spinner spinnerTemperatureL2_S; //溫度低位2延遲時-秒
    private Spinner spinnerTemperatureL2_1_Val; //溫度低位2-整數
    private Spinner spinnerTemperatureL2_2_Val; //溫度低位2-小數
    private TextView labTemperatureL2_Unit; //溫度低位2-單位

    /**
     * Title text for the second group is set in SetControl from string resources, as is the title
     * of the first group.
     */
    private TextView labTemperature1AlarmName; //第2組溫度警報名稱
    /**
     * The second group repeats the first group's rows control for control. It shares the first
     * group's value and type adapters, and its switch coupling is independent of the first group.
     */
    private Switch switchTemperature1H2; //第2組溫度高位2
    private Spinner spinnerTemperature1H2_Type; //第2組溫度高位2警報型態
    private Spinner spinnerTemperature1H2_H;  //第2組溫度高位2延遲時-時
    private Spinner spinnerTemperature1H2_M; //第2組溫度高位2延遲時-分
    private Spinner spinnerTemperature1H2_S; //第2組溫度高位2延遲時-秒
    private Spinner spinnerTemperature1H2_1_Val; //第2組溫度高位2-整數
    private Spinner spinnerTemperature1H2_2_Val; //第2組溫度高位2-小數
    private TextView labTemperature1H2_Unit; //第2組溫度高位2-單位

    private Switch switchTemperature1H1; //第2組溫度高位1
    private Spinner spinnerTemperature1H1_Type; //第2組溫度高位1警報型態
    private Spinner spinnerTemperature1H1_H;  //第2組溫度高位1延遲時-時
    private Spinner spinnerTemperature1H1_M; //第2組溫度高位1延遲時-分
    private Spinner spinnerTemperature1H1_S; //第2組溫度高位1延遲時-秒
    private Spinner spinnerTemperature1H1_1_Val; //第2組溫度高位1-整數
    private Spinner spinnerTemperature1H1_2_Val; //第2組溫度高位1-小數
    private TextView labTemperature1H1_Unit; //第2組溫度高位1-單位

    private Switch switchTemperature1L1; //第2組溫度低位1
    private Spinner spinnerTemperature1L1_Type; //第2組溫度低位1警報型態
    private Spinner spinnerTemperature1L1_H;  //第2組溫度低位1延遲時-時
    private Spinner spinnerTemperature1L1_M; //第2組溫度低位1延遲時-分
    private Spinner spinnerTemperature1L1_S; //第2組溫度低位1延遲時-秒
    private Spinner spinnerTemperature1L1_1_Val; //第2組溫度低位1-整數
    private Spinner spinnerTemperature1L1_2_Val; //第2組溫度低位1-小數
    private TextView labTemperature1L1_Unit; //第2組溫度低位1-單位

    private Switch switchTemperature1L2; //第2組溫度低位2
    private Spinner spinnerTemperature1L2_Type; //第2組溫度低位2警報型態
    private Spinner spinnerTemperature1L2_H;  //第2組溫度低位2延遲時-時
    private Spinner spinnerTemperature1L2_M; //第2組溫度低位2延遲時-分
    private Spinner spinnerTemperature1L2_S; //第2組溫度低位2延遲時-秒
    private Spinner spinnerTemperature1L2_1_Val; //第2組溫度低位2-整數
    private Spinner spinnerTemperature1L2_2_Val; //第2組溫度低位2-小數
    private TextView labTemperature1L2_Unit; //第2組溫度低位2-單位

    /**
     * Only the title label is kept for humidity; its text comes from the layout, because
     * SetControl sets only the two temperature titles.
     */
    private TextView labHumidityAlarmName; //濕度警報名稱

    /**
     * Each humidity row has a single value spinner (0..100, position equals percent) instead of
     * the integer/tenths pair used for temperature.
     */
    private Switch switchHumidityH2; //濕度高位2
    private Spinner spinnerHumidityH2_Type; //濕度高位2警報型態
    private Spinner spinnerHumidityH2_H;  //濕度高位2延遲時-時
    private Spinner spinnerHumidityH2_M; //濕度高位2延遲時-分
    private Spinner spinnerHumidityH2_S; //濕度高位2延遲時-秒
    private Spinner spinnerHumidityH2_Val; //濕度高位2-整數
    private TextView labHumidityH2_Unit; //濕度高位2-單位

    private Switch switchHumidityH1; //濕度高位1
    private Spinner spinnerHumidityH1_Type; //濕度高位1警報型態
    private Spinner spinnerHumidityH1_H;  //濕度高位1延遲時-時
    private Spinner spinnerHumidityH1_M; //濕度高位1延遲時-分
    private Spinner spinnerHumidityH1_S; //濕度高位1延遲時-秒
    private Spinner spinnerHumidityH1_Val; //濕度高位1-整數
    private TextView labHumidityH1_Unit; //濕度高位1-單位

    private Switch switchHumidityL1; //濕度低位1
    private Spinner spinnerHumidityL1_Type; //濕度低位1警報型態
    private Spinner spinnerHumidityL1_H;  //濕度低位1延遲時-時
    private Spinner spinnerHumidityL1_M; //濕度低位1延遲時-分
    private Spinner spinnerHumidityL1_S; //濕度低位1延遲時-秒
    private Spinner spinnerHumidityL1_Val; //濕度低位1-整數
    private TextView labHumidityL1_Unit; //濕度低位1-單位

    private Switch switchHumidityL2; //濕度低位2
    private Spinner spinnerHumidityL2_Type; //濕度低位2警報型態
    private Spinner spinnerHumidityL2_H;  //濕度低位2延遲時-時
    private Spinner spinnerHumidityL2_M; //濕度低位2延遲時-分
    private Spinner spinnerHumidityL2_S; //濕度低位2延遲時-秒
    private Spinner spinnerHumidityL2_Val; //濕度低位2-整數
    private TextView labHumidityL2_Unit; //濕度低位2-單位

    /**
     * Runs every check and, only if all pass, returns the three JSON lists and closes the
     * activity.
     */
    private Button btnConfirm; //確定鈕

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The steps below run in a fixed order: bind the views, attach the listeners, read the
        // unit, build the spinners in SetControl, then load saved settings. Because loading comes
        // last, the coupled switch listeners are already live and act on every loaded switch
        // state.
        super.onCreate(savedInstanceState);
        //建立UI介面
        setContentView(R.layout.activity_mtd801_config_alarm);
        //**********************【for (top start)】**********************//
        //設定【返回鈕】事件
        btnBack=(ImageView) findViewById(R.id.btnBack);
        // Closes without calling setResult, so the caller receives the activity's default canceled
        // result and none of the list extras.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing edited on the page is kept; the public list fields are discarded with
                // the activity.
                finish();
            }
        });
        //設定【不打開警報鈕】
        rbtnNoAlarm=(RadioButton) findViewById(R.id.rbtnNoAlarm);
        //設定【打開設定警報鈕】
        rbtnAlarm=(RadioButton) findViewById(R.id.rbtnAlarm);
        //警報設定容器
        linearLayoutAlarm=(LinearLayout) findViewById(R.id.linearLayoutAlarm);
        //**********************【for (top end)】**********************//

        //**********************【for T1 (middle start)】**********************//
        //溫度警報名稱
        labTemperatureAlarmName=(TextView) findViewById(R.id.labTemperatureAlarmName);

        // Each threshold row is found by its own id. The Get/Set helpers later reach these fields
        // by the keys "H2", "H1", "L1" and "L2", so renaming a row means changing the helper
        // branches too.
        switchTemperatureH2=(Switch) findViewById(R.id.switchTemperatureH2);
        spinnerTemperatureH2_Type=(Spinner) findViewById(R.id.spinnerTemperatureH2_Type);
        spinnerTemperatureH2_H=(Spinner) findViewById(R.id.spinnerTemperatureH2_H);
        spinnerTemperatureH2_M=(Spinner) findViewById(R.id.spinnerTemperatureH2_M);
        spinnerTemperatureH2_S=(Spinner) findViewById(R.id.spinnerTemperatureH2_S);
        spinnerTemperatureH2_1_Val=(Spinner) findViewById(R.id.spinnerTemperatureH2_1_Val);
        spinnerTemperatureH2_2_Val=(Spinner) findViewById(R.id.spinnerTemperatureH2_2_Val);
        labTemperatureH2_Unit=(TextView) findViewById(R.id.labTemperatureH2_Unit);
        switchTemperatureH1=(Switch) findViewById(R.id.switchTemperatureH1);
        spinnerTemperatureH1_Type=(Spinner) findViewById(R.id.spinnerTemperatureH1_Type);
        spinnerTemperatureH1_H=(Spinner) findViewById(R.id.spinnerTemperatureH1_H);
        spinnerTemperatureH1_M=(Spinner) findViewById(R.id.spinnerTemperatureH1_M);
        spinnerTemperatureH1_S=(Spinner) findViewById(R.id.spinnerTemperatureH1_S);
        spinnerTemperatureH1_1_Val=(Spinner) findViewById(R.id.spinnerTemperatureH1_1_Val);
        spinnerTemperatureH1_2_Val=(Spinner) findViewById(R.id.spinnerTemperatureH1_2_Val);
        labTemperatureH1_Unit=(TextView) findViewById(R.id.labTemperatureH1_Unit);
        switchTemperatureL1=(Switch) findViewById(R.id.switchTemperatureL1);
        spinnerTemperatureL1_Type=(Spinner) findViewById(R.id.spinnerTemperatureL1_Type);
        spinnerTemperatureL1_H=(Spinner) findViewById(R.id.spinnerTemperatureL1_H);
        spinnerTemperatureL1_M=(Spinner) findViewById(R.id.spinnerTemperatureL1_M);
        spinnerTemperatureL1_S=(Spinner) findViewById(R.id.spinnerTemperatureL1_S);
        spinnerTemperatureL1_1_Val=(Spinner) findViewById(R.id.spinnerTemperatureL1_1_Val);
        spinnerTemperatureL1_2_Val=(Spinner) findViewById(R.id.spinnerTemperatureL1_2_Val);
        labTemperatureL1_Unit=(TextView) findViewById(R.id.labTemperatureL1_Unit);
        switchTemperatureL2=(Switch) findViewById(R.id.switchTemperatureL2);
        spinnerTemperatureL2_Type=(Spinner) findViewById(R.id.spinnerTemperatureL2_Type);
        spinnerTemperatureL2_H=(Spinner) findViewById(R.id.spinnerTemperatureL2_H);
        spinnerTemperatureL2_M=(Spinner) findViewById(R.id.spinnerTemperatureL2_M);
        spinnerTemperatureL2_S=(Spinner) findViewById(R.id.spinnerTemperatureL2_S);
        spinnerTemperatureL2_1_Val=(Spinner) findViewById(R.id.spinnerTemperatureL2_1_Val);
        spinnerTemperatureL2_2_Val=(Spinner) findViewById(R.id.spinnerTemperatureL2_2_Val);
        labTemperatureL2_Unit=(TextView) findViewById(R.id.labTemperatureL2_Unit);
        //**********************【for T1 (middle end)】**********************//

        //**********************【for T2 (middle start)】**********************//
        labTemperature1AlarmName=(TextView) findViewById(R.id.labTemperature1AlarmName);

        // The second group's ids carry a 1 after "Temperature" but otherwise follow the first
        // group row for row.
        switchTemperature1H2=(Switch) findViewById(R.id.switchTemperature1H2);
        spinnerTemperature1H2_Type=(Spinner) findViewById(R.id.spinnerTemperature1H2_Type);
        spinnerTemperature1H2_H=(Spinner) findViewById(R.id.spinnerTemperature1H2_H);
        spinnerTemperature1H2_M=(Spinner) findViewById(R.id.spinnerTemperature1H2_M);
        spinnerTemperature1H2_S=(Spinner) findViewById(R.id.spinnerTemperature1H2_S);
        spinnerTemperature1H2_1_Val=(Spinner) findViewById(R.id.spinnerTemperature1H2_1_Val);
        spinnerTemperature1H2_2_Val=(Spinner) findViewById(R.id.spinnerTemperature1H2_2_Val);
        labTemperature1H2_Unit=(TextView) findViewById(R.id.labTemperature1H2_Unit);
        switchTemperature1H1=(Switch) findViewById(R.id.switchTemperature1H1);
        spinnerTemperature1H1_Type=(Spinner) findViewById(R.id.spinnerTemperature1H1_Type);
        spinnerTemperature1H1_H=(Spinner) findViewById(R.id.spinnerTemperature1H1_H);
        spinnerTemperature1H1_M=(Spinner) findViewById(R.id.spinnerTemperature1H1_M);
        spinnerTemperature1H1_S=(Spinner) findViewById(R.id.spinnerTemperature1H1_S);
        spinnerTemperature1H1_1_Val=(Spinner) findViewById(R.id.spinnerTemperature1H1_1_Val);
        spinnerTemperature1H1_2_Val=(Spinner) findViewById(R.id.spinnerTemperature1H1_2_Val);
        labTemperature1H1_Unit=(TextView) findViewById(R.id.labTemperature1H1_Unit);
        switchTemperature1L1=(Switch) findViewById(R.id.switchTemperature1L1);
        spinnerTemperature1L1_Type=(Spinner) findViewById(R.id.spinnerTemperature1L1_Type);
        spinnerTemperature1L1_H=(Spinner) findViewById(R.id.spinnerTemperature1L1_H);
        spinnerTemperature1L1_M=(Spinner) findViewById(R.id.spinnerTemperature1L1_M);
        spinnerTemperature1L1_S=(Spinner) findViewById(R.id.spinnerTemperature1L1_S);
        spinnerTemperature1L1_1_Val=(Spinner) findViewById(R.id.spinnerTemperature1L1_1_Val);
        spinnerTemperature1L1_2_Val=(Spinner) findViewById(R.id.spinnerTemperature1L1_2_Val);
        labTemperature1L1_Unit=(TextView) findViewById(R.id.labTemperature1L1_Unit);
        switchTemperature1L2=(Switch) findViewById(R.id.switchTemperature1L2);
        spinnerTemperature1L2_Type=(Spinner) findViewById(R.id.spinnerTemperature1L2_Type);
        spinnerTemperature1L2_H=(Spinner) findViewById(R.id.spinnerTemperature1L2_H);
        spinnerTemperature1L2_M=(Spinner) findViewById(R.id.spinnerTemperature1L2_M);
        spinnerTemperature1L2_S=(Spinner) findViewById(R.id.spinnerTemperature1L2_S);
        spinnerTemperature1L2_1_Val=(Spinner) findViewById(R.id.spinnerTemperature1L2_1_Val);
        spinnerTemperature1L2_2_Val=(Spinner) findViewById(R.id.spinnerTemperature1L2_2_Val);
        labTemperature1L2_Unit=(TextView) findViewById(R.id.labTemperature1L2_Unit);
        //**********************【for T2 (middle end)】**********************//

        //**********************【for RH通道 (middle start)】**********************//
        //濕度警報名稱
        labHumidityAlarmName=(TextView) findViewById(R.id.labHumidityAlarmName);

        // The humidity rows have no tenths spinner, only the single *_Val spinner.
        switchHumidityH2=(Switch) findViewById(R.id.switchHumidityH2);
        spinnerHumidityH2_Type=(Spinner) findViewById(R.id.spinnerHumidityH2_Type);
        spinnerHumidityH2_H=(Spinner) findViewById(R.id.spinnerHumidityH2_H);
        spinnerHumidityH2_M=(Spinner) findViewById(R.id.spinnerHumidityH2_M);
        spinnerHumidityH2_S=(Spinner) findViewById(R.id.spinnerHumidityH2_S);
        spinnerHumidityH2_Val=(Spinner) findViewById(R.id.spinnerHumidityH2_Val);
        labHumidityH2_Unit=(TextView) findViewById(R.id.labHumidityH2_Unit);

        switchHumidityH1=(Switch) findViewById(R.id.switchHumidityH1);
        spinnerHumidityH1_Type=(Spinner) findViewById(R.id.spinnerHumidityH1_Type);
        spinnerHumidityH1_H=(Spinner) findViewById(R.id.spinnerHumidityH1_H);
        spinnerHumidityH1_M=(Spinner) findViewById(R.id.spinnerHumidityH1_M);
        spinnerHumidityH1_S=(Spinner) findViewById(R.id.spinnerHumidityH1_S);
        spinnerHumidityH1_Val=(Spinner) findViewById(R.id.spinnerHumidityH1_Val);
        labHumidityH1_Unit=(TextView) findViewById(R.id.labHumidityH1_Unit);

        switchHumidityL1=(Switch) findViewById(R.id.switchHumidityL1);
        spinnerHumidityL1_Type=(Spinner) findViewById(R.id.spinnerHumidityL1_Type);
        spinnerHumidityL1_H=(Spinner) findViewById(R.id.spinnerHumidityL1_H);
        spinnerHumidityL1_M=(Spinner) findViewById(R.id.spinnerHumidityL1_M);
        spinnerHumidityL1_S=(Spinner) findViewById(R.id.spinnerHumidityL1_S);
        spinnerHumidityL1_Val=(Spinner) findViewById(R.id.spinnerHumidityL1_Val);
        labHumidityL1_Unit=(TextView) findViewById(R.id.labHumidityL1_Unit);

        switchHumidityL2=(Switch) findViewById(R.id.switchHumidityL2);
        spinnerHumidityL2_Type=(Spinner) findViewById(R.id.spinnerHumidityL2_Type);
        spinnerHumidityL2_H=(Spinner) findViewById(R.id.spinnerHumidityL2_H);
        spinnerHumidityL2_M=(Spinner) findViewById(R.id.spinnerHumidityL2_M);
        spinnerHumidityL2_S=(Spinner) findViewById(R.id.spinnerHumidityL2_S);
        spinnerHumidityL2_Val=(Spinner) findViewById(R.id.spinnerHumidityL2_Val);
        labHumidityL2_Unit=(TextView) findViewById(R.id.labHumidityL2_Unit);
        //**********************【for RH通道 (middle end)】**********************//

        //**********************【for (bottom start)】**********************//
        //【確定】按鈕
        btnConfirm=(Button) findViewById(R.id.btnConfirm);
        //**********************【for (bottom end)】**********************//
        //不打開警報鈕
        rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The two radio buttons are kept opposite each other here and in the rbtnAlarm
                // listener. setChecked on a CompoundButton notifies its listener only when the
                // state really changes, so the mutual calls stop after one round. Example:
                // checking rbtnNoAlarm hides the container and unchecks rbtnAlarm. rbtnAlarm's
                // listener hides the container again and finds rbtnNoAlarm already checked, so it
                // does nothing more.
                if(b){ //不打開警報
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnAlarm.setChecked(false);
                }else{ //打開設定警報
                    // Unchecking "no alarm" by code, as loading does, also shows the container and
                    // checks the other button.
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnAlarm.setChecked(true);
                }
            }
        });
        //打開設定警報鈕
        rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the handler above. Whichever of the two buttons changes last decides
                // whether the settings container is visible.
                if(b){ //打開警報設定
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnNoAlarm.setChecked(false);
                }else{ //不打開警報
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnNoAlarm.setChecked(true);
                }
            }
        });
        //【警報開關】
        //溫度高位2
        switchTemperatureH2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning H2 on forces L1 and H1 on; turning it off touches nothing else, so H2
                // can be cleared on its own. Checking L1 first already pulls H1 on through L1's
                // listener, so the second test here usually finds H1 set.
                if(b){
                    if(switchTemperatureL1.isChecked()==false)
                        switchTemperatureL1.setChecked(true);

                    if(switchTemperatureH1.isChecked()==false)
                        switchTemperatureH1.setChecked(true);
                }
            }
        });
        //溫度高位1
        switchTemperatureH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // H1 and L1 are kept equal: a change to either is copied to the other, and the
                // copy's listener then finds both states equal and stops. Example: unchecking H1
                // while H2 is on unchecks L1. L1's listener clears H2 and L2, and the block below
                // clears them again without effect.
                if(switchTemperatureL1.isChecked()!=b)
                    switchTemperatureL1.setChecked(b);

                // Reads the switch itself rather than b. Both agree here, because copying the
                // state to L1 cannot flip H1 back.
                if(switchTemperatureH1.isChecked()==false){
                    switchTemperatureH2.setChecked(false);
                    switchTemperatureL2.setChecked(false);
                }
            }
        });
        //溫度低位1
        switchTemperatureL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same coupling as the H1 listener with the roles swapped, so a user may toggle
                // either switch of the level-1 pair.
                if(switchTemperatureH1.isChecked()!=b)
                    switchTemperatureH1.setChecked(b);

                // Clearing the pair always clears both level-2 switches, which keeps the rule that
                // level 2 needs level 1.
                if(switchTemperatureL1.isChecked()==false){
                    switchTemperatureH2.setChecked(false);
                    switchTemperatureL2.setChecked(false);
                }
            }
        });
        //溫度低位2
        switchTemperatureL2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Like H2: switching L2 on forces the level-1 pair on, while switching it off
                // affects nothing else.
                if(b){
                    if(switchTemperatureL1.isChecked()==false)
                        switchTemperatureL1.setChecked(true);

                    if(switchTemperatureH1.isChecked()==false)
                        switchTemperatureH1.setChecked(true);
                }
            }
        });
        //第2組溫度高位2
        switchTemperature1H2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The second temperature group repeats the first group's coupling rules on its own
                // switches. No listener links switches of different groups.
                if(b){
                    if(switchTemperature1L1.isChecked()==false)
                        switchTemperature1L1.setChecked(true);

                    if(switchTemperature1H1.isChecked()==false)
                        switchTemperature1H1.setChecked(true);
                }
            }
        });
        //第2組溫度高位1
        switchTemperature1H1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Level-1 pair coupling for the second group, identical to the first group's H1
                // listener.
                if(switchTemperature1L1.isChecked()!=b)
                    switchTemperature1L1.setChecked(b);

                if(switchTemperature1H1.isChecked()==false){
                    switchTemperature1H2.setChecked(false);
                    switchTemperature1L2.setChecked(false);
                }
            }
        });
        //第2組溫度低位1
        switchTemperature1L1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the listener above for the second group's L1.
                if(switchTemperature1H1.isChecked()!=b)
                    switchTemperature1H1.setChecked(b);

                if(switchTemperature1L1.isChecked()==false){
                    switchTemperature1H2.setChecked(false);
                    switchTemperature1L2.setChecked(false);
                }
            }
        });
        //第2組溫度低位2
        switchTemperature1L2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The second group's L2 pulls its own L1 and H1 on, as L2 does in the first group.
                if(b){
                    if(switchTemperature1L1.isChecked()==false)
                        switchTemperature1L1.setChecked(true);

                    if(switchTemperature1H1.isChecked()==false)
                        switchTemperature1H1.setChecked(true);
                }
            }
        });
        //濕度高位2
        switchHumidityH2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Humidity uses the same coupling: turning H2 on forces the humidity L1/H1 pair
                // on.
                if(b){
                    if(switchHumidityL1.isChecked()==false)
                        switchHumidityL1.setChecked(true);

                    if(switchHumidityH1.isChecked()==false)
                        switchHumidityH1.setChecked(true);
                }
            }
        });
        //濕度高位1
        switchHumidityH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The humidity H1 and L1 are kept equal, and clearing them clears both humidity
                // level-2 switches.
                if(switchHumidityL1.isChecked()!=b)
                    switchHumidityL1.setChecked(b);

                if(switchHumidityH1.isChecked()==false){
                    switchHumidityH2.setChecked(false);
                    switchHumidityL2.setChecked(false);
                }
            }
        });
        //濕度低位1
        switchHumidityL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Mirror of the humidity H1 listener with the roles swapped.
                if(switchHumidityH1.isChecked()!=b)
                    switchHumidityH1.setChecked(b);

                if(switchHumidityL1.isChecked()==false){
                    switchHumidityH2.setChecked(false);
                    switchHumidityL2.setChecked(false);
                }
            }
        });
        //濕度低位2
        switchHumidityL2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning humidity L2 on forces the humidity level-1 pair on; turning it off
                // changes nothing else.
                if(b){
                    if(switchHumidityL1.isChecked()==false)
                        switchHumidityL1.setChecked(true);

                    if(switchHumidityH1.isChecked()==false)
                        switchHumidityH1.setChecked(true);
                }
            }
        });
        //設定【確定】按鈕
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Works in three stages: first temperature group, second temperature group, then
                // humidity. Each stage runs only if the one before set bSuccess. The first failing
                // check shows a dialog and returns with the activity still open. An exception
                // inside a stage instead leads to the l_055 tip. Only when all three stages pass
                // are the lists serialized and returned.
                String TempAlarmJSONString; //溫度警報JSON字串
                String RhAlarmJSONString; //濕度警報JSON字串
                String TempAlarmJSONString1; //第2組溫度警報JSON字串
                //--
                Exception Err=null;
                boolean bSuccess=false;
                // Declared outside the stages so that the second temperature group can reuse them
                // after the first group is finished with them.
                long ctTemp1H2DelayTime,ctTemp1H1DelayTime,ctTemp1L1DelayTime,ctTemp1L2DelayTime;
                double ctTemp1H2Value=0,ctTemp1H1Value=0,ctTemp1L1Value=0,ctTemp1L2Value=0;
                // This outer try catches anything thrown outside the inner stage try, for example
                // while testing rbtnAlarm.
                try {
                    // With alarms switched off, no spinner is read. The list is set to null here,
                    // and the later stages do the same, so the result carries three empty strings.
                    if(rbtnAlarm.isChecked()){ //打開設定警報
                        //判斷溫度警報參數
                        try{
                            //將溫度警報比對值從下拉選單取出
                            ctTemp1H2Value=GetTemperatureSpinner("H2");
                            // Each value comes from GetTemperatureSpinner, which turns the integer
                            // and tenths positions back into a signed number such as -12.5. It
                            // returns NaN for an unknown key or on an exception.
                            ctTemp1H1Value=GetTemperatureSpinner("H1");
                            ctTemp1L1Value=GetTemperatureSpinner("L1");
                            ctTemp1L2Value=GetTemperatureSpinner("L2");
                            //將溫度警報延遲時間從時間下拉選單取出
                            ctTemp1H2DelayTime=(spinnerTemperatureH2_H.getSelectedItemPosition()*3600)+(spinnerTemperatureH2_M.getSelectedItemPosition()*60)+spinnerTemperatureH2_S.getSelectedItemPosition();
                            ctTemp1H1DelayTime=(spinnerTemperatureH1_H.getSelectedItemPosition()*3600)+(spinnerTemperatureH1_M.getSelectedItemPosition()*60)+spinnerTemperatureH1_S.getSelectedItemPosition();
                            ctTemp1L1DelayTime=(spinnerTemperatureL1_H.getSelectedItemPosition()*3600)+(spinnerTemperatureL1_M.getSelectedItemPosition()*60)+spinnerTemperatureL1_S.getSelectedItemPosition();
                            ctTemp1L2DelayTime=(spinnerTemperatureL2_H.getSelectedItemPosition()*3600)+(spinnerTemperatureL2_M.getSelectedItemPosition()*60)+spinnerTemperatureL2_S.getSelectedItemPosition();

                            //警報值設定檢查
                            if(switchTemperatureL1.isChecked()){
                                //1.L1溫度下限不可低於範圍
                                //2.L1溫度下限不可大於範圍
                                if((ctTemp1L1Value<TemperatureMin)||(ctTemp1L1Value>TemperatureMax)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    //結束
                                    return;
                                }

                                //3.L1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctTemp1L1DelayTime>0)&&(ctTemp1L1DelayTime < 10))||(ctTemp1L1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // H1 gets the same range and delay rules as L1, judged independently.
                            if(switchTemperatureH1.isChecked()){
                                //4.H1溫度上限不可低於範圍
                                //5.H1溫度上限不可大於範圍
                                if((ctTemp1H1Value<TemperatureMin)||(ctTemp1H1Value>TemperatureMax)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    //結束
                                    return;
                                }

                                //6.H1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctTemp1H1DelayTime>0)&&(ctTemp1H1DelayTime < 10))||(ctTemp1H1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // The ordering checks and every level-2 check sit inside this block,
                            // so they run only when both L1 and H1 are enabled. The switch
                            // listeners keep L2 and H2 off otherwise.
                            if(switchTemperatureL1.isChecked()&&switchTemperatureH1.isChecked()){
                                //7.L1溫度下限不可大於等於H1溫度上限
                                if(ctTemp1L1Value>=ctTemp1H1Value){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_053));
                                    //結束
                                    return;
                                }
                                // L2 gets its range and delay rules here. It must also lie
                                // strictly below L1; L1 = 5.0 with L2 = 5.0 is refused.
                                if(switchTemperatureL2.isChecked()){
                                    //8.L2溫度下限不可低於範圍
                                    //9.L2溫度下限不可大於範圍
                                    if((ctTemp1L2Value<TemperatureMin)||(ctTemp1L2Value>TemperatureMax)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                        //結束
                                        return;
                                    }

                                    //10.L1下限不可小於等於L2下限
                                    if(ctTemp1L1Value<=ctTemp1L2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_233));
                                        //結束
                                        return;
                                    }

                                    //11.L2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctTemp1L2DelayTime>0)&&(ctTemp1L2DelayTime < 10))||(ctTemp1L2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // H2 gets its range and delay rules here. It must also lie
                                // strictly above H1.
                                if(switchTemperatureH2.isChecked()){
                                    //12.H2溫度上限不可低於範圍
                                    //13.H2溫度上限不可大於範圍
                                    if((ctTemp1H2Value<TemperatureMin)||(ctTemp1H2Value>TemperatureMax)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                        //結束
                                        return;
                                    }

                                    //14.H1上限不可大於等於H2上限
                                    if(ctTemp1H1Value>=ctTemp1H2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_234));
                                        //結束
                                        return;
                                    }

                                    //15.H2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctTemp1H2DelayTime>0)&&(ctTemp1H2DelayTime < 10))||(ctTemp1H2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // When both level-2 thresholds are on, L2 must also be strictly
                                // below H2.
                                if(switchTemperatureL2.isChecked()&&switchTemperatureH2.isChecked()){
                                    //16.L2溫度下限不可大於等於H2溫度上限
                                    if(ctTemp1L2Value>=ctTemp1H2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_054));
                                        //結束
                                        return;
                                    }
                                }
                            }

                            //**********************【建立溫度警報參數 (start)】**********************//
                            TempAlarmList =new ArrayList<AlarmSetting>();
                            //(第1組)溫度下限1/上限1
                            AlarmSetting AlarmSetting1=new AlarmSetting(switchTemperatureL1.isChecked(),ctTemp1L1Value,switchTemperatureH1.isChecked(),ctTemp1H1Value, spinnerTemperatureL1_Type.getSelectedItemPosition(),ctTemp1L1DelayTime, spinnerTemperatureH1_Type.getSelectedItemPosition(),ctTemp1H1DelayTime);
                            // Entry 0 is added first, so index 0 always holds the L1/H1 pair. The
                            // arguments go in the order low switch, low value, high switch, high
                            // value, low type, low delay, high type, high delay. The type is the
                            // spinner position, 0 or 1.
                            TempAlarmList.add(AlarmSetting1);
                            //(第1組)溫度下限2/上限2
                            AlarmSetting AlarmSetting2=new AlarmSetting(switchTemperatureL2.isChecked(),ctTemp1L2Value,switchTemperatureH2.isChecked(),ctTemp1H2Value, spinnerTemperatureL2_Type.getSelectedItemPosition(),ctTemp1L2DelayTime, spinnerTemperatureH2_Type.getSelectedItemPosition(),ctTemp1H2DelayTime);
                            // Entry 1 holds the L2/H2 pair even when both are disabled, so a
                            // non-null list always has two entries here.
                            TempAlarmList.add(AlarmSetting2);

                            // If no switch of the group is on, the list becomes null. It is then
                            // serialized as an empty string, and the caller sees the group as
                            // having no alarm.
                            if(IsOpenAlarm(TempAlarmList)==false) //檢查警報是否有開啟，若都無開啟，則設為null
                                TempAlarmList =null;
                            //**********************【建立溫度警報參數 (end)】**********************//
                            bSuccess=true;
                        } catch (Exception e) {
                            // Any exception while reading spinners or building the list marks the
                            // stage failed. The check after the outer try turns this into the
                            // l_055 tip.
                            bSuccess=false;
                            Err=e;
                        }

                    }else{
                        // With alarms off, group 1 needs no checks; the stage succeeds with an
                        // empty result.
                        TempAlarmList =null;
                        bSuccess=true;
                    }
                } catch (Exception e) {
                    // Reached only by an exception outside the inner try. It is treated the same
                    // as an inner failure.
                    bSuccess=false;
                    Err=e;
                }

                // The second group runs only when the first passed. By now TempAlarmList already
                // holds the new group 1 settings. It keeps them even if a later stage returns
                // early, and the next press rebuilds every list anyway.
                if(bSuccess==true){
                    // Reset so that a failure in this stage is not hidden by the first stage's
                    // success.
                    bSuccess=false;
                    Err=null;
                    // The same radio test is repeated in every stage. Alarms-off therefore yields
                    // null for every group.
                    if(rbtnAlarm.isChecked()){ //打開設定警報
                        //判斷第2組溫度警報參數
                        try{
                            //將溫度警報比對值從下拉選單取出
                            ctTemp1H2Value=GetTemperature1Spinner("H2");
                            ctTemp1H1Value=GetTemperature1Spinner("H1");
                            ctTemp1L1Value=GetTemperature1Spinner("L1");
                            ctTemp1L2Value=GetTemperature1Spinner("L2");
                            //將溫度警報延遲時間從時間下拉選單取出
                            ctTemp1H2DelayTime=(spinnerTemperature1H2_H.getSelectedItemPosition()*3600)+(spinnerTemperature1H2_M.getSelectedItemPosition()*60)+spinnerTemperature1H2_S.getSelectedItemPosition();
                            ctTemp1H1DelayTime=(spinnerTemperature1H1_H.getSelectedItemPosition()*3600)+(spinnerTemperature1H1_M.getSelectedItemPosition()*60)+spinnerTemperature1H1_S.getSelectedItemPosition();
                            ctTemp1L1DelayTime=(spinnerTemperature1L1_H.getSelectedItemPosition()*3600)+(spinnerTemperature1L1_M.getSelectedItemPosition()*60)+spinnerTemperature1L1_S.getSelectedItemPosition();
                            ctTemp1L2DelayTime=(spinnerTemperature1L2_H.getSelectedItemPosition()*3600)+(spinnerTemperature1L2_M.getSelectedItemPosition()*60)+spinnerTemperature1L2_S.getSelectedItemPosition();

                            //警報值設定檢查
                            if(switchTemperature1L1.isChecked()){
                                //1.L1溫度下限不可低於範圍
                                //2.L1溫度下限不可大於範圍
                                if((ctTemp1L1Value<TemperatureMin)||(ctTemp1L1Value>TemperatureMax)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    //結束
                                    return;
                                }

                                //3.L1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctTemp1L1DelayTime>0)&&(ctTemp1L1DelayTime < 10))||(ctTemp1L1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // Same per-threshold range and delay rules as the first group, applied
                            // to the second group's H1.
                            if(switchTemperature1H1.isChecked()){
                                //4.H1溫度上限不可低於範圍
                                //5.H1溫度上限不可大於範圍
                                if((ctTemp1H1Value<TemperatureMin)||(ctTemp1H1Value>TemperatureMax)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    //結束
                                    return;
                                }

                                //6.H1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctTemp1H1DelayTime>0)&&(ctTemp1H1DelayTime < 10))||(ctTemp1H1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // The ordering and level-2 checks for the second group again require
                            // both of its level-1 switches.
                            if(switchTemperature1L1.isChecked()&&switchTemperature1H1.isChecked()){
                                //7.L1溫度下限不可大於等於H1溫度上限
                                if(ctTemp1L1Value>=ctTemp1H1Value){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_053));
                                    //結束
                                    return;
                                }
                                // Second-group L2: in range, strictly below L1, and a delay of 0
                                // or 10..65530 seconds.
                                if(switchTemperature1L2.isChecked()){
                                    //8.L2溫度下限不可低於範圍
                                    //9.L2溫度下限不可大於範圍
                                    if((ctTemp1L2Value<TemperatureMin)||(ctTemp1L2Value>TemperatureMax)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                        //結束
                                        return;
                                    }

                                    //10.L1下限不可小於等於L2下限
                                    if(ctTemp1L1Value<=ctTemp1L2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_233));
                                        //結束
                                        return;
                                    }

                                    //11.L2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctTemp1L2DelayTime>0)&&(ctTemp1L2DelayTime < 10))||(ctTemp1L2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // Second-group H2: in range, strictly above H1, and a delay of 0
                                // or 10..65530 seconds.
                                if(switchTemperature1H2.isChecked()){
                                    //12.H2溫度上限不可低於範圍
                                    //13.H2溫度上限不可大於範圍
                                    if((ctTemp1H2Value<TemperatureMin)||(ctTemp1H2Value>TemperatureMax)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                        //結束
                                        return;
                                    }

                                    //14.H1上限不可大於等於H2上限
                                    if(ctTemp1H1Value>=ctTemp1H2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_234));
                                        //結束
                                        return;
                                    }

                                    //15.H2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctTemp1H2DelayTime>0)&&(ctTemp1H2DelayTime < 10))||(ctTemp1H2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // With both second-group level-2 thresholds on, L2 must stay
                                // strictly below H2.
                                if(switchTemperature1L2.isChecked()&&switchTemperature1H2.isChecked()){
                                    //16.L2溫度下限不可大於等於H2溫度上限
                                    if(ctTemp1L2Value>=ctTemp1H2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_054));
                                        //結束
                                        return;
                                    }
                                }
                            }

                            //**********************【建立溫度警報參數 (start)】**********************//
                            TempAlarmList1 =new ArrayList<AlarmSetting>();
                            //(第2組)溫度下限1/上限1
                            AlarmSetting AlarmSetting1=new AlarmSetting(switchTemperature1L1.isChecked(),ctTemp1L1Value,switchTemperature1H1.isChecked(),ctTemp1H1Value, spinnerTemperature1L1_Type.getSelectedItemPosition(),ctTemp1L1DelayTime, spinnerTemperature1H1_Type.getSelectedItemPosition(),ctTemp1H1DelayTime);
                            // Same entry layout as the first group: L1/H1 at index 0.
                            TempAlarmList1.add(AlarmSetting1);
                            //(第2組)溫度下限2/上限2
                            AlarmSetting AlarmSetting2=new AlarmSetting(switchTemperature1L2.isChecked(),ctTemp1L2Value,switchTemperature1H2.isChecked(),ctTemp1H2Value, spinnerTemperature1L2_Type.getSelectedItemPosition(),ctTemp1L2DelayTime, spinnerTemperature1H2_Type.getSelectedItemPosition(),ctTemp1H2DelayTime);
                            // L2/H2 at index 1.
                            TempAlarmList1.add(AlarmSetting2);

                            // A second group with every switch off is returned as an empty string.
                            if(IsOpenAlarm(TempAlarmList1)==false) //檢查警報是否有開啟，若都無開啟，則設為null
                                TempAlarmList1 =null;
                            //**********************【建立溫度警報參數 (end)】**********************//
                            bSuccess=true;
                        } catch (Exception e) {
                            // An exception here ends the handler at the next stage check with the
                            // l_055 tip.
                            bSuccess=false;
                            Err=e;
                        }

                    }else{
                        // With alarms off, the second group is cleared and the stage succeeds.
                        TempAlarmList1 =null;
                        bSuccess=true;
                    }
                }else{
                    // Stage 1 failed by exception: show the tip and stop without returning a
                    // result.
                    AppBase.ShowTips(getString(R.string.l_055));
                    //結束
                    return;
                }

                // Humidity runs only when both temperature stages passed.
                if(bSuccess==true){
                    bSuccess=false;
                    Err=null;
                    //判斷濕度警報參數
                    if(rbtnAlarm.isChecked()){ //打開設定警報
                        // Humidity has its own try, so its exceptions are reported like those of
                        // the temperature stages.
                        try{
                            // Humidity values are the spinner positions themselves, 0..100
                            // percent, with no tenths digit.
                            double ctRH2Value=GetHumiditySpinner("H2");
                            double ctRH1Value=GetHumiditySpinner("H1");
                            double ctRL1Value=GetHumiditySpinner("L1");
                            double ctRL2Value=GetHumiditySpinner("L2");
                            //
                            long ctRH2DelayTime=(spinnerHumidityH2_H.getSelectedItemPosition()*3600)+(spinnerHumidityH2_M.getSelectedItemPosition()*60)+spinnerHumidityH2_S.getSelectedItemPosition();
                            // Delays use the same hour/minute/second formula and the same 0 or
                            // 10..65530 rule as temperature.
                            long ctRH1DelayTime=(spinnerHumidityH1_H.getSelectedItemPosition()*3600)+(spinnerHumidityH1_M.getSelectedItemPosition()*60)+spinnerHumidityH1_S.getSelectedItemPosition();
                            long ctRL1DelayTime=(spinnerHumidityL1_H.getSelectedItemPosition()*3600)+(spinnerHumidityL1_M.getSelectedItemPosition()*60)+spinnerHumidityL1_S.getSelectedItemPosition();
                            long ctRL2DelayTime=(spinnerHumidityL2_H.getSelectedItemPosition()*3600)+(spinnerHumidityL2_M.getSelectedItemPosition()*60)+spinnerHumidityL2_S.getSelectedItemPosition();
                            //
                            if(switchHumidityL1.isChecked()){
                                //1.濕度警報下限1不能小於0或大於100%
                                if((ctRL1Value<0)||(ctRL1Value>100)){
                                    // The 0..100 range matches the 101 entries built in
                                    // SetControl.
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1 "+getString(R.string.l_316)+" 0 ~ 100 %");
                                    //結束
                                    return;
                                }

                                //3.濕度警報下限1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctRL1DelayTime>0)&&(ctRL1DelayTime < 10))||(ctRL1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // H1 gets the same range and delay rules as L1.
                            if(switchHumidityH1.isChecked()){
                                //4.濕度警報上限1不能小於0或大於100%
                                //5.濕度警報上限1不能小於0或大於100%
                                if((ctRH1Value<0)||(ctRH1Value>100)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1 "+getString(R.string.l_316)+" 0 ~ 100 %");
                                    //結束
                                    return;
                                }

                                //6.濕度警報上限1警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                if(((ctRH1DelayTime>0)&&(ctRH1DelayTime < 10))||(ctRH1DelayTime>65530)){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    //結束
                                    return;
                                }
                            }
                            // As with temperature, ordering and level-2 checks run only while both
                            // humidity level-1 switches are on. L1 must be strictly below H1.
                            if(switchHumidityL1.isChecked()&&switchHumidityH1.isChecked()){
                                //7.濕度警報下限1不可大於等於濕度警報上限1
                                if(ctRL1Value>=ctRH1Value){
                                    AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_053));
                                    //結束
                                    return;
                                }
                                // Humidity L2: within 0..100, strictly below L1, with a valid
                                // delay.
                                if(switchHumidityL2.isChecked()){
                                    //8.濕度警報下限2不能小於0或大於100%
                                    //9.濕度警報下限2不能小於0或大於100%
                                    if((ctRL2Value<0)||(ctRL2Value>100)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2 "+getString(R.string.l_052)+" 0 ~ 100 %");
                                        //結束
                                        return;
                                    }

                                    //10.濕度警報下限1不能小於等於濕度警報下限2
                                    if(ctRL1Value<=ctRL2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_233));
                                        //結束
                                        return;
                                    }

                                    //11.濕度警報下限2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctRL2DelayTime>0)&&(ctRL2DelayTime < 10))||(ctRL2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"L2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // Humidity H2: within 0..100, strictly above H1, with a valid
                                // delay.
                                if(switchHumidityH2.isChecked()){
                                    //12.濕度警報上限2不能小於0或大於100%
                                    //13.濕度警報上限2不能小於0或大於100%
                                    if((ctRH2Value<0)||(ctRH2Value>100)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2 "+getString(R.string.l_052)+" 0 ~ 100 %");
                                        //結束
                                        return;
                                    }

                                    //14.濕度警報上限1不能大於等於濕度警報上限2
                                    if(ctRH1Value>=ctRH2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,AppBase.GetString(R.string.l_234));
                                        //結束
                                        return;
                                    }

                                    //15.濕度警報上限2警報觸發時間在00:00:01~00:00:09內或大於65530秒(18時12分10秒)，則超出範圍
                                    if(((ctRH2DelayTime>0)&&(ctRH2DelayTime < 10))||(ctRH2DelayTime>65530)){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,"H2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                        //結束
                                        return;
                                    }
                                }

                                // With both humidity level-2 thresholds on, L2 must be strictly
                                // below H2.
                                if(switchHumidityL2.isChecked()&&switchHumidityH2.isChecked()){
                                    //16.濕度警報下限2不能大於等於濕度警報上限2
                                    if(ctRL2Value>=ctRH2Value){
                                        AppBase.ShowDialog(MTD801ConfigAlarmActivity.this,getString(R.string.l_054));
                                        //結束
                                        return;
                                    }
                                }
                            }

                            //**********************【建立濕度警報參數 (start)】**********************//
                            RhAlarmList =new ArrayList<AlarmSetting>();
                            // Same constructor order as for temperature: low switch, low value,
                            // high switch, high value, low type, low delay, high type, high delay.
                            AlarmSetting AlarmSetting1=new AlarmSetting(switchHumidityL1.isChecked(),ctRL1Value,switchHumidityH1.isChecked(),ctRH1Value, spinnerHumidityL1_Type.getSelectedItemPosition(),ctRL1DelayTime, spinnerHumidityH1_Type.getSelectedItemPosition(),ctRH1DelayTime);
                            // Humidity entry 0 is the L1/H1 pair, which onCreate reads back from
                            // index 0.
                            RhAlarmList.add(AlarmSetting1);
                            AlarmSetting AlarmSetting2=new AlarmSetting(switchHumidityL2.isChecked(),ctRL2Value,switchHumidityH2.isChecked(),ctRH2Value, spinnerHumidityL2_Type.getSelectedItemPosition(),ctRL2DelayTime, spinnerHumidityH2_Type.getSelectedItemPosition(),ctRH2DelayTime);
                            RhAlarmList.add(AlarmSetting2);

                            // An all-off humidity list is returned as an empty string.
                            if(IsOpenAlarm(RhAlarmList)==false) //檢查警報是否有開啟，若都無開啟，則設為null
                                RhAlarmList =null;
                            //**********************【建立濕度警報參數 (end)】**********************//

                            bSuccess=true;
                        } catch (Exception e) {
                            // An exception here skips the result and shows the l_055 tip below.
                            bSuccess=false;
                            Err=e;
                        }

                    }else{
                        // With alarms off, humidity is cleared and the stage succeeds.
                        RhAlarmList =null;
                        bSuccess=true;
                    }
                }else{
                    // The second temperature group failed by exception, so the handler stops
                    // before humidity.
                    AppBase.ShowTips(getString(R.string.l_055));
                    //結束
                    return;
                }

                //確定
                if(bSuccess==true){
                    // Reached only after all three stages pass. The serializing is guarded too, so
                    // a failure shows the tip and leaves the activity open.
                    try {
                        // fastjson's JSON.toJSONString serializes each list. A null list becomes
                        // an empty string, which onCreate's StringUtil.IsNullOrEmpty test treats
                        // as no alarm on the next load.
                        TempAlarmJSONString= TempAlarmList !=null? JSON.toJSONString(TempAlarmList):"";
                        RhAlarmJSONString= RhAlarmList !=null? JSON.toJSONString(RhAlarmList):"";
                        TempAlarmJSONString1= TempAlarmList1 !=null? JSON.toJSONString(TempAlarmList1):"";

                        //使用意圖(Intent)回傳資料及Activity關閉
                        Intent itRet = new Intent();
                        //使用套件(Bundle)存放取得的資料
                        Bundle bundle = new Bundle();
                        // The keys match the ones onCreate reads, so the caller can pass these
                        // strings straight back in on the next visit.
                        bundle.putString("TempAlarmList", TempAlarmJSONString);
                        bundle.putString("RhAlarmList", RhAlarmJSONString);
                        bundle.putString("TempAlarmList1", TempAlarmJSONString1);
                        itRet.putExtras(bundle);
                        // The result is set before finish(), so the caller's result callback
                        // receives the bundle with RESULT_OK.
                        setResult(RESULT_OK, itRet);
                        finish();
                    } catch (Exception e) {
                        // A serializing failure leaves the activity open and shows the same tip as
                        // a stage failure.
                        bSuccess = false;
                        Err = e;
                        AppBase.ShowTips(getString(R.string.l_055));
                    }
                }else{
                    // Humidity failed by exception: no result is returned.
                    AppBase.ShowTips(getString(R.string.l_055));
                }
            }
        });
        //------------------------------------------------------------------------
        try{
            //取得意圖(Intent)資料
            //溫度單位
            String ctTemperatureUnit=getIntent().getExtras().getString("TemperatureUnit");
            // Only the exact string "1" selects Fahrenheit; any other value keeps Celsius. A
            // missing extras bundle or key throws, the exception is logged below, and the Celsius
            // defaults remain.
            TemperatureUnit=ctTemperatureUnit.equals("1")?TemperatureUnitType.F:TemperatureUnitType.C;
            // Celsius needs no change here, because the field initializers already hold -30 and
            // 70.
            if(TemperatureUnit==TemperatureUnitType.F){ //for F
                // The F bounds are the C bounds converted: -30 * 9/5 + 32 = -22 and 70 * 9/5 + 32
                // = 158.
                TemperatureMin=-22;
                TemperatureMax=158;
            }
        }catch (Exception ex){
            // The page still opens in Celsius after this error. SetControl runs next regardless.
            LogUtil.e(TAG, "onCreate: "+ex.toString());
        }
        //控制項初始化
        SetControl();
        //嘗試取得警報設定內容
        try{
            //取得意圖(Intent)資料
            String TempAlarmListJSONString=getIntent().getExtras().getString("TempAlarmList");
            // Each list arrives as a JSON string that may be missing or empty. The three strings
            // are logged before parsing.
            LogUtil.i(TAG, "TempAlarmList: "+TempAlarmListJSONString);
            String RhAlarmListJSONString=getIntent().getExtras().getString("RhAlarmList");
            LogUtil.i(TAG, "RhAlarmList: "+RhAlarmListJSONString);
            String TempAlarmList1JSONString=getIntent().getExtras().getString("TempAlarmList1");
            LogUtil.i(TAG, "TempAlarmList1: "+TempAlarmList1JSONString);
            //**********************【顯示警報設定 (start)】**********************//
            if(StringUtil.IsNullOrEmpty(TempAlarmListJSONString)==false){
                // fastjson's JSON.parseArray rebuilds the AlarmSetting objects. A malformed string
                // throws, which skips all loading below, so the controls keep the SetControl
                // defaults.
                TempAlarmList = JSON.parseArray(TempAlarmListJSONString, AlarmSetting.class);
            }
            // Parsed only when present, so a missing humidity string leaves RhAlarmList null.
            if(StringUtil.IsNullOrEmpty(RhAlarmListJSONString)==false){
                RhAlarmList = JSON.parseArray(RhAlarmListJSONString, AlarmSetting.class);
            }
            if(StringUtil.IsNullOrEmpty(TempAlarmList1JSONString)==false){
                TempAlarmList1 = JSON.parseArray(TempAlarmList1JSONString, AlarmSetting.class);
            }

            // The no-alarm view is chosen only when none of the three lists has an enabled
            // threshold. A list left null, because its string was missing or empty, counts as
            // having none.
            if(IsOpenAlarm(TempAlarmList)==false&&IsOpenAlarm(RhAlarmList)==false&&IsOpenAlarm(TempAlarmList1)==false) {
                // Hiding the container and checking rbtnNoAlarm triggers the radio listeners,
                // which confirm the same state.
                linearLayoutAlarm.setVisibility(View.GONE);
                rbtnNoAlarm.setChecked(true);
                rbtnAlarm.setChecked(false);
            }else{
                // At least one group has an enabled threshold. The container is shown, and every
                // list present is loaded.
                linearLayoutAlarm.setVisibility(View.VISIBLE);
                rbtnNoAlarm.setChecked(false);
                rbtnAlarm.setChecked(true);
                //溫度警報
                if(TempAlarmList !=null){
                    // Entry 0 is loaded only if present, so a short list leaves the remaining rows
                    // at their defaults.
                    if(TempAlarmList.size()>0){
                        // Values go through setChecked, so the coupled switch listeners run during
                        // loading, and the second switch of a pair decides both. A stored L1 on
                        // with H1 off ends with L1, H1, L2 and H2 all off. Level 2 is loaded
                        // afterwards, so a stored L2 or H2 that is on turns the pair back on.
                        AlarmSetting AS0=TempAlarmList.get(0);
                        //溫度下限1
                        if(AS0.getL_Enable()==true)
                            switchTemperatureL1.setChecked(true);
                        else
                            switchTemperatureL1.setChecked(false);
                        // The alarm type was stored as a spinner position, so it is written back
                        // directly.
                        spinnerTemperatureL1_Type.setSelection(AS0.getL_AlarmType());
                        // Indices 1, 2 and 3 of the array from DateUtil.GetTimeSpan give the hour,
                        // minute and second positions. The call is repeated once for each spinner.
                        spinnerTemperatureL1_H.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[1]);
                        spinnerTemperatureL1_M.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[2]);
                        spinnerTemperatureL1_S.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[3]);
                        // SetTemperatureSpinner ignores a value outside
                        // TemperatureMin..TemperatureMax. A value saved in the other unit may
                        // therefore leave the default selection in place.
                        SetTemperatureSpinner("L1",AS0.getL());
                        //溫度上限1
                        if(AS0.getH_Enable()==true)
                            switchTemperatureH1.setChecked(true);
                        else
                            switchTemperatureH1.setChecked(false);
                        // H1 is loaded after L1, so its stored switch state is the one the coupled
                        // pair ends with.
                        spinnerTemperatureH1_Type.setSelection(AS0.getH_AlarmType());
                        spinnerTemperatureH1_H.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[1]);
                        spinnerTemperatureH1_M.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[2]);
                        spinnerTemperatureH1_S.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[3]);
                        SetTemperatureSpinner("H1",AS0.getH());
                    }
                    // Entry 1 is optional. Without it, L2 and H2 keep their defaults or the state
                    // the level-1 listeners left.
                    if(TempAlarmList.size()>1){
                        // Loading an enabled L2 or H2 here re-enables the level-1 pair through the
                        // listeners.
                        AlarmSetting AS1=TempAlarmList.get(1);
                        //溫度下限2
                        if(AS1.getL_Enable()==true)
                            switchTemperatureL2.setChecked(true);
                        else
                            switchTemperatureL2.setChecked(false);
                        spinnerTemperatureL2_Type.setSelection(AS1.getL_AlarmType());
                        spinnerTemperatureL2_H.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[1]);
                        spinnerTemperatureL2_M.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[2]);
                        spinnerTemperatureL2_S.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[3]);
                        // The value is restored even for a disabled threshold, so the next Confirm
                        // writes it back unchanged.
                        SetTemperatureSpinner("L2",AS1.getL());
                        //溫度上限2
                        if(AS1.getH_Enable()==true)
                            switchTemperatureH2.setChecked(true);
                        else
                            switchTemperatureH2.setChecked(false);
                        spinnerTemperatureH2_Type.setSelection(AS1.getH_AlarmType());
                        spinnerTemperatureH2_H.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[1]);
                        spinnerTemperatureH2_M.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[2]);
                        spinnerTemperatureH2_S.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[3]);
                        SetTemperatureSpinner("H2",AS1.getH());
                    }
                }
                //第2組溫度警報
                if(TempAlarmList1 !=null){
                    // The second group loads in the same order as the first: level 1, then level
                    // 2.
                    if(TempAlarmList1.size()>0){
                        AlarmSetting AS0=TempAlarmList1.get(0);
                        //第2組溫度下限1
                        if(AS0.getL_Enable()==true)
                            switchTemperature1L1.setChecked(true);
                        else
                            switchTemperature1L1.setChecked(false);
                        spinnerTemperature1L1_Type.setSelection(AS0.getL_AlarmType());
                        spinnerTemperature1L1_H.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[1]);
                        spinnerTemperature1L1_M.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[2]);
                        spinnerTemperature1L1_S.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[3]);
                        // Second-group values go through SetTemperature1Spinner, which uses the
                        // same list layout and range as the first group.
                        SetTemperature1Spinner("L1",AS0.getL());
                        //第2組溫度上限1
                        if(AS0.getH_Enable()==true)
                            switchTemperature1H1.setChecked(true);
                        else
                            switchTemperature1H1.setChecked(false);
                        spinnerTemperature1H1_Type.setSelection(AS0.getH_AlarmType());
                        spinnerTemperature1H1_H.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[1]);
                        spinnerTemperature1H1_M.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[2]);
                        spinnerTemperature1H1_S.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[3]);
                        SetTemperature1Spinner("H1",AS0.getH());
                    }
                    // The second group's entry 1, if present, fills the L2 and H2 rows.
                    if(TempAlarmList1.size()>1){
                        AlarmSetting AS1=TempAlarmList1.get(1);
                        //第2組溫度下限2
                        if(AS1.getL_Enable()==true)
                            switchTemperature1L2.setChecked(true);
                        else
                            switchTemperature1L2.setChecked(false);
                        spinnerTemperature1L2_Type.setSelection(AS1.getL_AlarmType());
                        spinnerTemperature1L2_H.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[1]);
                        spinnerTemperature1L2_M.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[2]);
                        spinnerTemperature1L2_S.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[3]);
                        SetTemperature1Spinner("L2",AS1.getL());
                        //第2組溫度上限2
                        if(AS1.getH_Enable()==true)
                            switchTemperature1H2.setChecked(true);
                        else
                            switchTemperature1H2.setChecked(false);
                        spinnerTemperature1H2_Type.setSelection(AS1.getH_AlarmType());
                        spinnerTemperature1H2_H.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[1]);
                        spinnerTemperature1H2_M.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[2]);
                        spinnerTemperature1H2_S.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[3]);
                        SetTemperature1Spinner("H2",AS1.getH());
                    }
                }
                //濕度警報
                if(RhAlarmList ==null)
                    return;
                // Reached only when RhAlarmList is not null. A null list returns from onCreate
                // just above, which ends loading because humidity is the last section.
                if(RhAlarmList.size()>0){
                    AlarmSetting AS0=RhAlarmList.get(0);
                    //濕度下限1
                    if(AS0.getL_Enable()==true)
                        switchHumidityL1.setChecked(true);
                    else
                        switchHumidityL1.setChecked(false);
                    spinnerHumidityL1_Type.setSelection(AS0.getL_AlarmType());
                    spinnerHumidityL1_H.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[1]);
                    spinnerHumidityL1_M.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[2]);
                    spinnerHumidityL1_S.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[3]);
                    // SetHumiditySpinner selects position (int)value, so a stored 45.7 shows as
                    // 45.
                    SetHumiditySpinner("L1",AS0.getL());
                    //濕度上限1
                    if(AS0.getH_Enable()==true)
                        switchHumidityH1.setChecked(true);
                    else
                        switchHumidityH1.setChecked(false);
                    spinnerHumidityH1_Type.setSelection(AS0.getH_AlarmType());
                    spinnerHumidityH1_H.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[1]);
                    spinnerHumidityH1_M.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[2]);
                    spinnerHumidityH1_S.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[3]);
                    SetHumiditySpinner("H1",AS0.getH());
                }
                // Humidity entry 1 fills the L2/H2 rows.
                if(RhAlarmList.size()>1){
                    AlarmSetting AS1=RhAlarmList.get(1);
                    //濕度下限2
                    if(AS1.getL_Enable()==true)
                        switchHumidityL2.setChecked(true);
                    else
                        switchHumidityL2.setChecked(false);
                    spinnerHumidityL2_Type.setSelection(AS1.getL_AlarmType());
                    spinnerHumidityL2_H.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[1]);
                    spinnerHumidityL2_M.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[2]);
                    spinnerHumidityL2_S.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[3]);
                    SetHumiditySpinner("L2",AS1.getL());
                    //濕度上限2
                    if(AS1.getH_Enable()==true)
                        switchHumidityH2.setChecked(true);
                    else
                        switchHumidityH2.setChecked(false);
                    spinnerHumidityH2_Type.setSelection(AS1.getH_AlarmType());
                    spinnerHumidityH2_H.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[1]);
                    spinnerHumidityH2_M.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[2]);
                    spinnerHumidityH2_S.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[3]);
                    // Last loaded value. Nothing in onCreate runs after this section.
                    SetHumiditySpinner("H2",AS1.getH());
                }
                //**********************【顯示警報設定 (end)】**********************//
            }
        }
        catch (Exception ex){
            // Any loading error is only logged. Controls already set keep their new values, and
            // the rest keep the SetControl defaults.
            LogUtil.e(TAG, "onCreate: "+ex.toString());
        }
    }
    //控制項初始化
    public void SetControl() {
        try {
            // Must run after the unit is known and before any Set*Spinner call: it gives every
            // spinner its adapter, and the integer list depends on TemperatureMin and
            // TemperatureMax. An exception stops the rest of the setup and is only logged.
            labTemperatureAlarmName.setText("["+AppBase.GetString(R.string.l_356)+"]"+ AppBase.GetString(R.string.l_314));
            labTemperature1AlarmName.setText("["+AppBase.GetString(R.string.l_357)+"]"+ AppBase.GetString(R.string.l_314));
            //時間下拉選單(時/分/秒)
            SetTimeSpanSpinner(spinnerTemperatureH2_H,18);
            // Hour spinners hold 0..18 and minute and second spinners 0..59. The largest delay
            // they can express, 18:59:59, is 68399 seconds.
            SetTimeSpanSpinner(spinnerTemperatureH2_M,59);
            SetTimeSpanSpinner(spinnerTemperatureH2_S,59);
            SetTimeSpanSpinner(spinnerTemperatureH1_H,18);
            SetTimeSpanSpinner(spinnerTemperatureH1_M,59);
            SetTimeSpanSpinner(spinnerTemperatureH1_S,59);
            SetTimeSpanSpinner(spinnerTemperatureL1_H,18);
            SetTimeSpanSpinner(spinnerTemperatureL1_M,59);
            SetTimeSpanSpinner(spinnerTemperatureL1_S,59);
            SetTimeSpanSpinner(spinnerTemperatureL2_H,18);
            SetTimeSpanSpinner(spinnerTemperatureL2_M,59);
            SetTimeSpanSpinner(spinnerTemperatureL2_S,59);

            // The second temperature group gets its own time adapters with the same ranges.
            SetTimeSpanSpinner(spinnerTemperature1H2_H,18);
            SetTimeSpanSpinner(spinnerTemperature1H2_M,59);
            SetTimeSpanSpinner(spinnerTemperature1H2_S,59);
            SetTimeSpanSpinner(spinnerTemperature1H1_H,18);
            SetTimeSpanSpinner(spinnerTemperature1H1_M,59);
            SetTimeSpanSpinner(spinnerTemperature1H1_S,59);
            SetTimeSpanSpinner(spinnerTemperature1L1_H,18);
            SetTimeSpanSpinner(spinnerTemperature1L1_M,59);
            SetTimeSpanSpinner(spinnerTemperature1L1_S,59);
            SetTimeSpanSpinner(spinnerTemperature1L2_H,18);
            SetTimeSpanSpinner(spinnerTemperature1L2_M,59);
            SetTimeSpanSpinner(spinnerTemperature1L2_S,59);

            // Humidity delays use the same 0..18 / 0..59 lists.
            SetTimeSpanSpinner(spinnerHumidityH2_H,18);
            SetTimeSpanSpinner(spinnerHumidityH2_M,59);
            SetTimeSpanSpinner(spinnerHumidityH2_S,59);
            SetTimeSpanSpinner(spinnerHumidityH1_H,18);
            SetTimeSpanSpinner(spinnerHumidityH1_M,59);
            SetTimeSpanSpinner(spinnerHumidityH1_S,59);
            SetTimeSpanSpinner(spinnerHumidityL1_H,18);
            SetTimeSpanSpinner(spinnerHumidityL1_M,59);
            SetTimeSpanSpinner(spinnerHumidityL1_S,59);
            SetTimeSpanSpinner(spinnerHumidityL2_H,18);
            SetTimeSpanSpinner(spinnerHumidityL2_M,59);
            SetTimeSpanSpinner(spinnerHumidityL2_S,59);
            //警報型態選項
            String[] spType=new String[2];
            // Two alarm types. AlarmSetting stores the chosen position, 0 or 1, so reordering
            // these strings changes the meaning of saved settings.
            spType[0]=getString(R.string.l_056);
            spType[1]=getString(R.string.l_057);
            // One adapter instance is shared by all twelve type spinners.
            ArrayAdapter<String> spTypeAdapter = new ArrayAdapter<String>(this,
                    R.layout.app_widgets_spinner_item, spType);
            spTypeAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            // Every type defaults to position 0 until saved settings are loaded.
            spinnerTemperatureH2_Type.setAdapter(spTypeAdapter);
            spinnerTemperatureH2_Type.setSelection(0);
            spinnerTemperatureH1_Type.setAdapter(spTypeAdapter);
            spinnerTemperatureH1_Type.setSelection(0);
            spinnerTemperatureL1_Type.setAdapter(spTypeAdapter);
            spinnerTemperatureL1_Type.setSelection(0);
            spinnerTemperatureL2_Type.setAdapter(spTypeAdapter);
            spinnerTemperatureL2_Type.setSelection(0);

            spinnerTemperature1H2_Type.setAdapter(spTypeAdapter);
            spinnerTemperature1H2_Type.setSelection(0);
            spinnerTemperature1H1_Type.setAdapter(spTypeAdapter);
            spinnerTemperature1H1_Type.setSelection(0);
            spinnerTemperature1L1_Type.setAdapter(spTypeAdapter);
            spinnerTemperature1L1_Type.setSelection(0);
            spinnerTemperature1L2_Type.setAdapter(spTypeAdapter);
            spinnerTemperature1L2_Type.setSelection(0);

            spinnerHumidityH2_Type.setAdapter(spTypeAdapter);
            spinnerHumidityH2_Type.setSelection(0);
            spinnerHumidityH1_Type.setAdapter(spTypeAdapter);
            spinnerHumidityH1_Type.setSelection(0);
            spinnerHumidityL1_Type.setAdapter(spTypeAdapter);
            spinnerHumidityL1_Type.setSelection(0);
            spinnerHumidityL2_Type.setAdapter(spTypeAdapter);
            spinnerHumidityL2_Type.setSelection(0);

            //溫度-整數
            int ctCount=(int)(TemperatureMax-TemperatureMin)+2; //項目數量
            // The list has TemperatureMax - TemperatureMin + 2 entries: every whole degree plus an
            // extra "-0", so values between -1 and 0 can be shown. For C that is 102 entries:
            // positions 0..29 read -30..-1, position 30 reads -0, and positions 31..101 read
            // 0..70.
            String[] sp1List=new String[ctCount];
            for (int i=0;i<ctCount;i++) {
                // Positions below |TemperatureMin| are the negatives. Position |TemperatureMin| is
                // "-0", and later positions are shifted down by one to skip it. For F, "-0" sits
                // at 22, and 0..158 fill positions 23..181. The layout relies on TemperatureMin
                // being a whole number at or below zero.
                if (i<abs(TemperatureMin)) //負數
                    sp1List[i]=((int)TemperatureMin+i)+"";
                else if (i==abs(TemperatureMin)) //-0
                    sp1List[i]="-0";
                else //0以上
                    sp1List[i]=((int)TemperatureMin-1+i)+"";
            }

            //溫度-小數
            ctCount=10; //項目數量
            // Ten tenths digits, 0..9. The position is the digit, and GetTemperatureSpinner
            // appends it after the decimal point.
            String[] sp2List=new String[ctCount];
            for (int i=0;i<ctCount;i++)
                sp2List[i]=i+"";

            // These two adapters are shared by all eight integer/tenths pairs, so both temperature
            // groups always show the same range.
            ArrayAdapter<String> sp1Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,sp1List);
            sp1Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            ArrayAdapter<String> sp2Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,sp2List);
            sp2Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Adapters must be set before the SetTemperatureSpinner calls below; otherwise the
            // selections there have nothing to select.
            spinnerTemperatureH2_1_Val.setAdapter(sp1Adapter);
            spinnerTemperatureH2_2_Val.setAdapter(sp2Adapter);
            spinnerTemperatureH1_1_Val.setAdapter(sp1Adapter);
            spinnerTemperatureH1_2_Val.setAdapter(sp2Adapter);
            spinnerTemperatureL1_1_Val.setAdapter(sp1Adapter);
            spinnerTemperatureL1_2_Val.setAdapter(sp2Adapter);
            spinnerTemperatureL2_1_Val.setAdapter(sp1Adapter);
            spinnerTemperatureL2_2_Val.setAdapter(sp2Adapter);

            //溫度警報
            SetTemperatureSpinner("H2",8);
            // Defaults before any saved settings load: both highs at 8 and both lows at 2, in the
            // current unit.
            SetTemperatureSpinner("H1",8);
            SetTemperatureSpinner("L1",2);
            SetTemperatureSpinner("L2",2);

            // The unit label comes from AppBase.GetTemperatureUnit, which the range dialogs in
            // Confirm also use.
            labTemperatureH2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureH1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureL1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureL2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));

            //第2組溫度警報
            spinnerTemperature1H2_1_Val.setAdapter(sp1Adapter);
            // The second group reuses the first group's integer and tenths adapters.
            spinnerTemperature1H2_2_Val.setAdapter(sp2Adapter);
            spinnerTemperature1H1_1_Val.setAdapter(sp1Adapter);
            spinnerTemperature1H1_2_Val.setAdapter(sp2Adapter);
            spinnerTemperature1L1_1_Val.setAdapter(sp1Adapter);
            spinnerTemperature1L1_2_Val.setAdapter(sp2Adapter);
            spinnerTemperature1L2_1_Val.setAdapter(sp1Adapter);
            spinnerTemperature1L2_2_Val.setAdapter(sp2Adapter);

            //第2組溫度警報
            SetTemperature1Spinner("H2",8);
            // The second group gets the same defaults as the first.
            SetTemperature1Spinner("H1",8);
            SetTemperature1Spinner("L1",2);
            SetTemperature1Spinner("L2",2);

            // Both groups display the single unit read from the intent.
            labTemperature1H2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperature1H1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperature1L1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperature1L2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            //濕度警報
            ctCount=100; //項目數量
            // 101 humidity entries, 0..100, so the position equals the percentage.
            String[] sp3List=new String[ctCount+1];
            for (int i=0;i<ctCount+1;i++)
                sp3List[i]=i+"";
            // One humidity adapter is shared by the four humidity value spinners.
            ArrayAdapter<String> sp3Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,sp3List);
            sp3Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            spinnerHumidityH2_Val.setAdapter(sp3Adapter);
            spinnerHumidityH1_Val.setAdapter(sp3Adapter);
            spinnerHumidityL1_Val.setAdapter(sp3Adapter);
            spinnerHumidityL2_Val.setAdapter(sp3Adapter);

            // Humidity defaults span the whole range: highs at 100 and lows at 0.
            SetHumiditySpinner("H2",100);
            SetHumiditySpinner("H1",100);
            SetHumiditySpinner("L1",0);
            SetHumiditySpinner("L2",0);

            // Humidity is always shown in percent, whatever the temperature unit.
            labHumidityH2_Unit.setText("%");
            labHumidityH1_Unit.setText("%");
            labHumidityL1_Unit.setText("%");
            labHumidityL2_Unit.setText("%");
        }
        catch (Exception ex){
            // After a failure here, some spinners may lack adapters; the Get helpers then fall
            // into their own catch and return NaN.
            LogUtil.e(TAG, "SetControl => Exception:"+ex.toString());
        }
    }
    //塞入時間下拉選單項目
    public void SetTimeSpanSpinner(Spinner spinner,int ctCount){
        // Builds ctCount + 1 entries, 0 through ctCount, so the position equals the value. Each
        // label passes through StringUtil.PadLeft with width 2.
        String[] list=new String[ctCount+1];
        for (int i=0;i<ctCount+1;i++)
            list[i]= StringUtil.PadLeft(i+"",2);
        // Each call creates its own adapter, unlike the shared type and value adapters.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }
    //將溫度警報比對值從下拉選單取出
    public double GetTemperatureSpinner(String key) {
        // Turns the integer and tenths positions back into degrees by reversing the SetControl
        // layout, joining the parts as text and parsing them. With C, position 18 and tenths 5
        // give -12.5; position 30 gives -0.5; position 56 and tenths 3 give 25.3. An unknown key
        // or any exception returns NaN.
        double ctValue;
        try {
            if (key.equals("H2")) {
                // |TemperatureMin| is the position of "-0" and splits the list into its three
                // zones.
                if (spinnerTemperatureH2_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    // Below "-0": position minus 30 (in C) is the negative whole part, so position
                    // 23 with tenths 4 builds "-7.4". The tenths digit makes the value more
                    // negative.
                    ctValue = Double.parseDouble(((spinnerTemperatureH2_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperatureH2_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperatureH2_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    // The "-0" slot cannot use the integer formula, because "0.5" would lose the
                    // sign. It builds "-0.d" directly.
                    ctValue = Double.parseDouble("-0." + spinnerTemperatureH2_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    // Above "-0", one more is subtracted to skip that slot: position 31 is 0 and
                    // position 101 is 70 in C.
                    ctValue = Double.parseDouble(((spinnerTemperatureH2_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperatureH2_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("H1")) {
                // H1, L1 and L2 repeat the H2 mapping on their own spinners.
                if (spinnerTemperatureH1_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureH1_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperatureH1_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperatureH1_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperatureH1_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureH1_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperatureH1_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("L1")) {
                if (spinnerTemperatureL1_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureL1_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperatureL1_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperatureL1_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperatureL1_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureL1_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperatureL1_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("L2")) {
                if (spinnerTemperatureL2_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureL2_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperatureL2_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperatureL2_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperatureL2_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperatureL2_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperatureL2_2_Val.getSelectedItemPosition());
                }
            }else {
                // Unknown keys yield NaN, which compares false in every range test.
                ctValue=Double.NaN;
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: "+key+" "+ctValue);
        } catch (Exception ex) {
            // A missing adapter or a parse failure also yields NaN, not an exception to the
            // caller.
            ctValue=Double.NaN;
        }
        return ctValue;
    }
    //將溫度警報比對值塞入到對應的下拉選單
    public void SetTemperatureSpinner(String key,double value) {
        try {
            // Values outside the current range are skipped without a message, leaving the previous
            // selection.
            if((value<TemperatureMin)||(value>TemperatureMax)) //超出範圍
                return;

            // The cast truncates toward zero: -12.5 gives -12 and -0.5 gives 0. The second case is
            // why negative values under one degree land on the "-0" slot below.
            int ctValue1=(int)value;
            // The tenths position is the result of DoubleUtil.sub of value and its whole part,
            // scaled by ten, truncated and made non-negative. The absolute value lets negative
            // thresholds reuse the same 0..9 list.
            int ctValue2=(int)abs(DoubleUtil.sub(value,ctValue1)*10);
            LogUtil.i(TAG, "SetTemperatureSpinner: "+key+" "+value);
            if (key.equals("H2")) {
                // Negative values select 30 + whole part in C: -12.x gives 18, the "-12" entry,
                // and -0.x gives 30, the "-0" entry. Values in [0, 1) select 31, the "0" entry.
                // Values of 1 or more skip "-0": 25.3 gives 30 + 1 + 25 = 56.
                if (value < 0) //小於零度
                    spinnerTemperatureH2_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperatureH2_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperatureH2_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                // Tenths are set after the integer part for every key. Values read back through
                // GetTemperatureSpinner return in the same unit.
                spinnerTemperatureH2_2_Val.setSelection(ctValue2);
            } else if (key.equals("H1")) {
                if (value < 0) //小於零度
                    spinnerTemperatureH1_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperatureH1_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperatureH1_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperatureH1_2_Val.setSelection(ctValue2);
            } else if (key.equals("L1")) {
                if (value < 0) //小於零度
                    spinnerTemperatureL1_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperatureL1_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperatureL1_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperatureL1_2_Val.setSelection(ctValue2);
            } else if (key.equals("L2")) {
                if (value < 0) //小於零度
                    spinnerTemperatureL2_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperatureL2_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperatureL2_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperatureL2_2_Val.setSelection(ctValue2);
            }
        } catch (Exception ex) {}
    }
    //將第2組溫度警報比對值從下拉選單取出
    public double GetTemperature1Spinner(String key) {
        // Same mapping as GetTemperatureSpinner, applied to the second group's spinners, which
        // share the integer and tenths adapters.
        double ctValue;
        try {
            if (key.equals("H2")) {
                if (spinnerTemperature1H2_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1H2_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperature1H2_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperature1H2_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperature1H2_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1H2_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperature1H2_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("H1")) {
                if (spinnerTemperature1H1_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1H1_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperature1H1_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperature1H1_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperature1H1_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1H1_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperature1H1_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("L1")) {
                if (spinnerTemperature1L1_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1L1_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperature1L1_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperature1L1_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperature1L1_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1L1_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperature1L1_2_Val.getSelectedItemPosition());
                }
            } else if (key.equals("L2")) {
                if (spinnerTemperature1L2_1_Val.getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1L2_1_Val.getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + spinnerTemperature1L2_2_Val.getSelectedItemPosition());
                }else if (spinnerTemperature1L2_1_Val.getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                    ctValue = Double.parseDouble("-0." + spinnerTemperature1L2_2_Val.getSelectedItemPosition());
                } else { //大於零度
                    ctValue = Double.parseDouble(((spinnerTemperature1L2_1_Val.getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + spinnerTemperature1L2_2_Val.getSelectedItemPosition());
                }
            }else {
                ctValue=Double.NaN;
            }
            LogUtil.i(TAG, "GetTemperature1Spinner: "+key+" "+ctValue);
        } catch (Exception ex) {
            ctValue=Double.NaN;
        }
        return ctValue;
    }
    //將第2組溫度警報比對值塞入到對應的下拉選單
    public void SetTemperature1Spinner(String key,double value) {
        // Inverse of GetTemperature1Spinner, with the same range guard and position arithmetic as
        // SetTemperatureSpinner.
        try {
            if((value<TemperatureMin)||(value>TemperatureMax)) //超出範圍
                return;

            // Truncation toward zero again sends -0.x to the "-0" slot.
            int ctValue1=(int)value;
            // The absolute value keeps the tenths position in 0..9 for negative values too.
            int ctValue2=(int)abs(DoubleUtil.sub(value,ctValue1)*10);
            LogUtil.i(TAG, "SetTemperature1Spinner: "+key+" "+value);
            if (key.equals("H2")) {
                if (value < 0) //小於零度
                    spinnerTemperature1H2_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperature1H2_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperature1H2_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperature1H2_2_Val.setSelection(ctValue2);
            } else if (key.equals("H1")) {
                if (value < 0) //小於零度
                    spinnerTemperature1H1_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperature1H1_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperature1H1_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperature1H1_2_Val.setSelection(ctValue2);
            } else if (key.equals("L1")) {
                if (value < 0) //小於零度
                    spinnerTemperature1L1_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperature1L1_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperature1L1_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperature1L1_2_Val.setSelection(ctValue2);
            } else if (key.equals("L2")) {
                if (value < 0) //小於零度
                    spinnerTemperature1L2_1_Val.setSelection((int)abs(TemperatureMin)+ctValue1);
                else if (value>=0 && value<1.0) //等於0~0.9度
                    spinnerTemperature1L2_1_Val.setSelection((int)abs(TemperatureMin)+1);
                else //大於等於1度
                    spinnerTemperature1L2_1_Val.setSelection((int)abs(TemperatureMin)+1+ctValue1);
                spinnerTemperature1L2_2_Val.setSelection(ctValue2);
            }
        } catch (Exception ex) {}
    }
    //將濕度警報比對值從下拉選單取出
    public double GetHumiditySpinner(String key) {
        // The position equals the percent, because the humidity list starts at 0. Unknown keys
        // give NaN.
        double ctValue;
        try {
            if (key.equals("H2")) {
                ctValue = spinnerHumidityH2_Val.getSelectedItemPosition();
            } else if (key.equals("H1")) {
                ctValue = spinnerHumidityH1_Val.getSelectedItemPosition();
            } else if (key.equals("L1")) {
                ctValue = spinnerHumidityL1_Val.getSelectedItemPosition();
            } else if (key.equals("L2")) {
                ctValue = spinnerHumidityL2_Val.getSelectedItemPosition();
            }else {
                ctValue=Double.NaN;
            }
            LogUtil.i(TAG, "GetHumiditySpinner: "+key+" "+ctValue);
        } catch (Exception ex) {
            ctValue=Double.NaN;
        }
        return ctValue;
    }
    //將濕度警報比對值塞入到對應的下拉選單
    public void SetHumiditySpinner(String key,double value) {
        try {
            // Values outside 0..100 are ignored. The cast drops any fraction, so 45.7 selects 45.
            if((value<0)||(value>100)) //超出範圍
                return;

            LogUtil.i(TAG, "SetHumiditySpinner: "+key+" "+value);
            if (key.equals("H2")) {
                // Positions 0..100 exist in the shared humidity list, so any value that passes the
                // guard is selectable.
                spinnerHumidityH2_Val.setSelection((int)value);
            } else if (key.equals("H1")) {
                spinnerHumidityH1_Val.setSelection((int)value);
            } else if (key.equals("L1")) {
                spinnerHumidityL1_Val.setSelection((int)value);
            } else if (key.equals("L2")) {
                spinnerHumidityL2_Val.setSelection((int)value);
            }
        } catch (Exception ex) {}
    }
    //檢查警報是否有開啟
    public boolean IsOpenAlarm(List<AlarmSetting> list){
        // Returns true as soon as any entry has its high or low side enabled. It decides the radio
        // buttons at load time and turns all-off lists into null on Confirm.
        boolean bRet=false;
        // null and empty lists count as having no alarm, which is how missing intent strings are
        // treated.
        if (list==null||list.size()==0)
            return bRet;

        for (AlarmSetting AS:list) {
            // Either side enabled in any entry is enough; the loop stops at the first hit.
            if(AS.getH_Enable()||AS.getL_Enable()){
                bRet=true;
                break;
            }
        }
        return bRet;
    }
}
