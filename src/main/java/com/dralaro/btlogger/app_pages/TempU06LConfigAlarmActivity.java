/*
 * Lets the user turn temperature alarms on or off and set up to four thresholds, then returns them
 * to the calling screen as JSON in the activity result. onCreate reads the model's range from the
 * subclass and converts it when the unit is Fahrenheit. SetControl then builds the spinner items,
 * and only after that is a saved list loaded into the controls. Each threshold value is split over
 * a whole-number spinner and a tenths spinner; GetTemperatureSpinner and SetTemperatureSpinner map
 * between a double and those two positions, using TemperatureMin to place a separate "-0" item.
 * The confirm handler reads all four blocks and checks ranges, delay limits and the order L2 < L1
 * < H1 < H2, and it builds the list only when every check passes.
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
 * Alarm page shared by the TempU06 L60/L80/L100/L200 config screens (request code 3). It works
 * like the first temperature block of MTD801ConfigAlarmActivity: H2/H1/L1/L2, each with a switch,
 * an alarm type, a delay and a value. In: extras "TemperatureUnit" ("1" = F) and "AlarmList"
 * (JSON or ""). Out: RESULT_OK with "AlarmList" = JSON of exactly 2 entries ([0]=L1/H1,
 * [1]=L2/H2, as u06 SetAlarm needs) or "" when no alarm is on. Back gives no result.
 * Each model's subclass gives only its layout and its Celsius range (from its Device class).
 */
public abstract class TempU06LConfigAlarmActivity extends AppCompatActivity {
    private final String TAG = "TempU06LConfigAlarmActivity";  //Log tag
    /**
     * Stays C unless the TemperatureUnit extra is exactly "1". It is fixed before SetControl runs,
     * and it decides both the unit labels and whether Min and Max are converted.
     */
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;  //溫度單位
    /**
     * Null means no enabled threshold. Otherwise entry 0 is L1/H1 and entry 1 is L2/H2.
     */
    public List<AlarmSetting> TempAlarmList=null; //溫度警報設定
    //範圍 (目前單位)
    public double TemperatureMin=0;
    /**
     * TemperatureMin and TemperatureMax start as the subclass's Celsius range. In Fahrenheit mode
     * they are replaced by the converted bounds, rounded to one decimal. The validation checks,
     * the whole-number spinner items and the value mapping all read these two fields.
     */
    public double TemperatureMax=0;
    private ImageView btnBack; //返回鈕
    private RadioButton rbtnNoAlarm; //不打開警報鈕
    private RadioButton rbtnAlarm; //打開警報鈕
    /**
     * Holds all four threshold blocks; it is shown only while rbtnAlarm is checked.
     */
    private LinearLayout linearLayoutAlarm;  //警報設定容器

    private Switch switchH2; //溫度高位2
    private Spinner spinnerH2; //溫度高位2警報型態
    private Spinner spinnerH2_H;  //溫度高位2延遲時-時
    private Spinner spinnerH2_M; //溫度高位2延遲時-分
    private Spinner spinnerH2_S; //溫度高位2延遲時-秒
    /**
     * Whole-number part of H2. Its items come from SetControl and include a separate "-0" entry,
     * so its position is not the value itself.
     */
    private Spinner spinnerH2_1; //溫度高位2-整數
    /**
     * Tenths digit of H2; positions 0..9 equal the digit.
     */
    private Spinner spinnerH2_2; //溫度高位2-小數
    private TextView labTemperatureH2_Unit; //溫度高位2-單位

    private Switch switchH1; //溫度高位1
    private Spinner spinnerH1; //溫度高位1警報型態
    private Spinner spinnerH1_H;  //溫度高位1延遲時-時
    private Spinner spinnerH1_M; //溫度高位1延遲時-分
    private Spinner spinnerH1_S; //溫度高位1延遲時-秒
    private Spinner spinnerH1_1; //溫度高位1-整數
    private Spinner spinnerH1_2; //溫度高位1-小數
    private TextView labTemperatureH1_Unit; //溫度高位1-單位

    private Switch switchL1; //溫度低位1
    private Spinner spinnerL1; //溫度低位1警報型態
    private Spinner spinnerL1_H;  //溫度低位1延遲時-時
    private Spinner spinnerL1_M; //溫度低位1延遲時-分
    private Spinner spinnerL1_S; //溫度低位1延遲時-秒
    private Spinner spinnerL1_1; //溫度低位1-整數
    private Spinner spinnerL1_2; //溫度低位1-小數
    private TextView labTemperatureL1_Unit; //溫度低位1-單位

    private Switch switchL2; //溫度低位2
    private Spinner spinnerL2; //溫度低位2警報型態
    private Spinner spinnerL2_H;  //溫度低位2延遲時-時
    private Spinner spinnerL2_M; //溫度低位2延遲時-分
    private Spinner spinnerL2_S; //溫度低位2延遲時-秒
    private Spinner spinnerL2_1; //溫度低位2-整數
    private Spinner spinnerL2_2; //溫度低位2-小數
    private TextView labTemperatureL2_Unit; //溫度低位2-單位

    private Button btnConfirm; //確定鈕

    /** The model's layout (activity_tempu06lXX_config_alarm). */
    protected abstract int GetLayoutId();

    /** The model's range in C, {min, max}, from its Device class. */
    protected abstract double[] GetTemperatureRange();

    /**
     * The steps below must run in order: listeners are attached, the range and unit are fixed,
     * SetControl builds the adapters from them, and only then is the saved list applied.
     * SetTemperatureSpinner needs both the adapters and the final Min.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //建立UI介面
        setContentView(GetLayoutId());
        //設定【返回鈕】事件
        btnBack=(ImageView) findViewById(R.id.btnBack);
        // Leaves without a result; nothing entered on this screen is returned.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        rbtnNoAlarm=(RadioButton) findViewById(R.id.rbtnNoAlarm);
        rbtnAlarm=(RadioButton) findViewById(R.id.rbtnAlarm);
        linearLayoutAlarm=(LinearLayout) findViewById(R.id.linearLayoutAlarm);

        switchH2=(Switch) findViewById(R.id.switchH2);
        spinnerH2=(Spinner) findViewById(R.id.spinnerH2);
        spinnerH2_H=(Spinner) findViewById(R.id.spinnerH2_H);
        spinnerH2_M=(Spinner) findViewById(R.id.spinnerH2_M);
        spinnerH2_S=(Spinner) findViewById(R.id.spinnerH2_S);
        spinnerH2_1=(Spinner) findViewById(R.id.spinnerH2_1);
        spinnerH2_2=(Spinner) findViewById(R.id.spinnerH2_2);
        labTemperatureH2_Unit=(TextView) findViewById(R.id.labTemperatureH2_Unit);
        switchH1=(Switch) findViewById(R.id.switchH1);
        spinnerH1=(Spinner) findViewById(R.id.spinnerH1);
        spinnerH1_H=(Spinner) findViewById(R.id.spinnerH1_H);
        spinnerH1_M=(Spinner) findViewById(R.id.spinnerH1_M);
        spinnerH1_S=(Spinner) findViewById(R.id.spinnerH1_S);
        spinnerH1_1=(Spinner) findViewById(R.id.spinnerH1_1);
        spinnerH1_2=(Spinner) findViewById(R.id.spinnerH1_2);
        labTemperatureH1_Unit=(TextView) findViewById(R.id.labTemperatureH1_Unit);
        switchL1=(Switch) findViewById(R.id.switchL1);
        spinnerL1=(Spinner) findViewById(R.id.spinnerL1);
        spinnerL1_H=(Spinner) findViewById(R.id.spinnerL1_H);
        spinnerL1_M=(Spinner) findViewById(R.id.spinnerL1_M);
        spinnerL1_S=(Spinner) findViewById(R.id.spinnerL1_S);
        spinnerL1_1=(Spinner) findViewById(R.id.spinnerL1_1);
        spinnerL1_2=(Spinner) findViewById(R.id.spinnerL1_2);
        labTemperatureL1_Unit=(TextView) findViewById(R.id.labTemperatureL1_Unit);
        switchL2=(Switch) findViewById(R.id.switchL2);
        spinnerL2=(Spinner) findViewById(R.id.spinnerL2);
        spinnerL2_H=(Spinner) findViewById(R.id.spinnerL2_H);
        spinnerL2_M=(Spinner) findViewById(R.id.spinnerL2_M);
        spinnerL2_S=(Spinner) findViewById(R.id.spinnerL2_S);
        spinnerL2_1=(Spinner) findViewById(R.id.spinnerL2_1);
        spinnerL2_2=(Spinner) findViewById(R.id.spinnerL2_2);
        labTemperatureL2_Unit=(TextView) findViewById(R.id.labTemperatureL2_Unit);
        //【確定】按鈕
        btnConfirm=(Button) findViewById(R.id.btnConfirm);

        //不打開警報鈕 / 打開設定警報鈕: kept opposite by hand, and they show or hide the container.
        rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Clearing rbtnAlarm here fires its listener with false, which sets rbtnNoAlarm to
                // true again. Because it is already checked, no further event follows and the pair
                // settles.
                if(b){ //不打開警報
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnAlarm.setChecked(false);
                }else{ //打開設定警報
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnAlarm.setChecked(true);
                }
            }
        });
        rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){ //打開警報設定
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnNoAlarm.setChecked(false);
                }else{ //不打開警報
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnNoAlarm.setChecked(true);
                }
            }
        });
        //【警報開關】 same pairing rules as MTD801: L1 and H1 mirror each other, H2 or L2 on
        //forces L1/H1 on, L1/H1 off clears H2 and L2.
        switchH2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(switchL1.isChecked()==false)
                        switchL1.setChecked(true);

                    if(switchH1.isChecked()==false)
                        switchH1.setChecked(true);
                }
            }
        });
        switchH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Turning H1 on turns L1 on. L1's listener then sees that H1 already matches and
                // stops, so the two listeners do not loop.
                if(switchL1.isChecked()!=b)
                    switchL1.setChecked(b);

                // Example: switching H1 off sets L1 off, and L1's listener clears H2 and L2; this
                // block then clears them again. The H2 and L2 listeners do nothing for false.
                if(switchH1.isChecked()==false){
                    switchH2.setChecked(false);
                    switchL2.setChecked(false);
                }
            }
        });
        switchL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(switchH1.isChecked()!=b)
                    switchH1.setChecked(b);

                if(switchL1.isChecked()==false){
                    switchH2.setChecked(false);
                    switchL2.setChecked(false);
                }
            }
        });
        switchL2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    if(switchL1.isChecked()==false)
                        switchL1.setChecked(true);

                    if(switchH1.isChecked()==false)
                        switchH1.setChecked(true);
                }
            }
        });
        //設定【確定】按鈕
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Invalid values show a dialog and return with the screen left open. An exception
                // shows the l_055 tip. RESULT_OK is sent only when the list was built.
                String TempAlarmJSONString; //溫度警報JSON字串
                // Stays false only if reading the spinners or building the list throws. A failed
                // validation returns before this flag is read.
                boolean bSuccess=false;
                long ctH2DelayTime,ctH1DelayTime,ctL1DelayTime,ctL2DelayTime;
                double ctH2Value=0,ctH1Value=0,ctL1Value=0,ctL2Value=0;
                try {
                    if(rbtnAlarm.isChecked()){ //打開設定警報
                        //將溫度警報比對值從下拉選單取出
                        ctH2Value=GetTemperatureSpinner("H2");
                        ctH1Value=GetTemperatureSpinner("H1");
                        ctL1Value=GetTemperatureSpinner("L1");
                        ctL2Value=GetTemperatureSpinner("L2");
                        //將溫度警報延遲時間從時間下拉選單取出
                        ctH2DelayTime=(spinnerH2_H.getSelectedItemPosition()*3600)+(spinnerH2_M.getSelectedItemPosition()*60)+spinnerH2_S.getSelectedItemPosition();
                        ctH1DelayTime=(spinnerH1_H.getSelectedItemPosition()*3600)+(spinnerH1_M.getSelectedItemPosition()*60)+spinnerH1_S.getSelectedItemPosition();
                        ctL1DelayTime=(spinnerL1_H.getSelectedItemPosition()*3600)+(spinnerL1_M.getSelectedItemPosition()*60)+spinnerL1_S.getSelectedItemPosition();
                        ctL2DelayTime=(spinnerL2_H.getSelectedItemPosition()*3600)+(spinnerL2_M.getSelectedItemPosition()*60)+spinnerL2_S.getSelectedItemPosition();

                        //警報值設定檢查
                        if(switchL1.isChecked()){
                            //1.L1溫度下限不可超出範圍
                            if((ctL1Value<TemperatureMin)||(ctL1Value>TemperatureMax)){
                                AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                return;
                            }
                            //2.L1警報觸發時間: 0, or 10..65530 s (18:12:10)
                            if(((ctL1DelayTime>0)&&(ctL1DelayTime < 10))||(ctL1DelayTime>65530)){
                                AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"L1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                return;
                            }
                        }
                        if(switchH1.isChecked()){
                            //3.H1溫度上限不可超出範圍
                            if((ctH1Value<TemperatureMin)||(ctH1Value>TemperatureMax)){
                                AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"H1 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                return;
                            }
                            //4.H1警報觸發時間
                            if(((ctH1DelayTime>0)&&(ctH1DelayTime < 10))||(ctH1DelayTime>65530)){
                                AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"H1"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                return;
                            }
                        }
                        // L2 and H2 are checked only inside this block. The switch listeners force
                        // L1 and H1 on whenever L2 or H2 is turned on, and clear L2 and H2 when
                        // the pair goes off.
                        if(switchL1.isChecked()&&switchH1.isChecked()){
                            //5.L1溫度下限不可大於等於H1溫度上限
                            if(ctL1Value>=ctH1Value){
                                AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,getString(R.string.l_053));
                                return;
                            }
                            if(switchL2.isChecked()){
                                //6.L2溫度下限不可超出範圍
                                if((ctL2Value<TemperatureMin)||(ctL2Value>TemperatureMax)){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"L2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    return;
                                }
                                //7.L1下限不可小於等於L2下限
                                if(ctL1Value<=ctL2Value){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,AppBase.GetString(R.string.l_233));
                                    return;
                                }
                                //8.L2警報觸發時間
                                if(((ctL2DelayTime>0)&&(ctL2DelayTime < 10))||(ctL2DelayTime>65530)){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"L2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    return;
                                }
                            }
                            if(switchH2.isChecked()){
                                //9.H2溫度上限不可超出範圍
                                if((ctH2Value<TemperatureMin)||(ctH2Value>TemperatureMax)){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"H2 "+getString(R.string.l_052)+" "+TemperatureMin+" ~ "+TemperatureMax+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                                    return;
                                }
                                //10.H1上限不可大於等於H2上限
                                if(ctH1Value>=ctH2Value){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,AppBase.GetString(R.string.l_234));
                                    return;
                                }
                                //11.H2警報觸發時間
                                if(((ctH2DelayTime>0)&&(ctH2DelayTime < 10))||(ctH2DelayTime>65530)){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,"H2"+ AppBase.GetString(R.string.l_153)+":"+String.format(getString(R.string.l_274),AppBase.GetTimeSpanString(10)+" - "+AppBase.GetTimeSpanString(65530)));
                                    return;
                                }
                            }
                            // L2 < H2 is checked only when both second-level thresholds are on.
                            // With only one on, check 7 or 10 already places it outside the L1..H1
                            // band.
                            if(switchL2.isChecked()&&switchH2.isChecked()){
                                //12.L2溫度下限不可大於等於H2溫度上限
                                if(ctL2Value>=ctH2Value){
                                    AppBase.ShowDialog(TempU06LConfigAlarmActivity.this,getString(R.string.l_054));
                                    return;
                                }
                            }
                        }

                        //**********************【建立溫度警報參數】**********************//
                        // Entry 0 holds L1/H1 and entry 1 holds L2/H2 (L enable, L value, H enable,
                        // H value, L type, L delay, H type, H delay); u06 SetAlarm writes both.
                        TempAlarmList =new ArrayList<AlarmSetting>();
                        // Both entries are added whenever alarms are on. A switched-off threshold
                        // still has its value, type and delay stored, with a false enable flag.
                        TempAlarmList.add(new AlarmSetting(switchL1.isChecked(),ctL1Value,switchH1.isChecked(),ctH1Value, spinnerL1.getSelectedItemPosition(),ctL1DelayTime, spinnerH1.getSelectedItemPosition(),ctH1DelayTime));
                        TempAlarmList.add(new AlarmSetting(switchL2.isChecked(),ctL2Value,switchH2.isChecked(),ctH2Value, spinnerL2.getSelectedItemPosition(),ctL2DelayTime, spinnerH2.getSelectedItemPosition(),ctH2DelayTime));

                        if(IsOpenAlarm(TempAlarmList)==false) //檢查警報是否有開啟，若都無開啟，則設為null
                            TempAlarmList =null;
                    }else{
                        // No alarm was chosen, so the result will carry an empty string.
                        TempAlarmList =null;
                    }
                    bSuccess=true;
                } catch (Exception e) {
                    // The exception text goes only to the log. With bSuccess false, the screen
                    // stays open.
                    LogUtil.e(TAG, "btnConfirm: "+e.toString());
                    bSuccess=false;
                }

                //確定
                if(bSuccess==true){
                    try {
                        // A null list is sent as an empty string, never as JSON null.
                        TempAlarmJSONString= TempAlarmList !=null? JSON.toJSONString(TempAlarmList):"";
                        //使用意圖(Intent)回傳資料及Activity關閉
                        Intent itRet = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("AlarmList", TempAlarmJSONString);
                        itRet.putExtras(bundle);
                        // The result is set before finish, so the caller receives it in
                        // onActivityResult.
                        setResult(RESULT_OK, itRet);
                        finish();
                    } catch (Exception e) {
                        AppBase.ShowTips(getString(R.string.l_055));
                    }
                }else{
                    AppBase.ShowTips(getString(R.string.l_055));
                }
            }
        });
        //------------------------------------------------------------------------
        //範圍 (C, from the model's Device class)
        double[] range=GetTemperatureRange();
        // The Celsius bounds are stored first. They remain in use when the unit is C or when the
        // unit extra cannot be read.
        TemperatureMin=range[0];
        TemperatureMax=range[1];
        try{
            //溫度單位: only "1" selects Fahrenheit
            String ctTemperatureUnit=getIntent().getExtras().getString("TemperatureUnit");
            TemperatureUnit=ctTemperatureUnit.equals("1")?TemperatureUnitType.F:TemperatureUnitType.C;
        }catch (Exception ex){
            LogUtil.e(TAG, "onCreate: "+ex.toString());
        }
        if(TemperatureUnit==TemperatureUnitType.F){ //for F
            // Converted with F = C*1.8+32 and rounded to tenths; for example, -40 C gives -40.0 F
            // and 85 C gives 185.0 F.
            TemperatureMin=Math.round((range[0]*1.8+32)*10)/10.0;
            TemperatureMax=Math.round((range[1]*1.8+32)*10)/10.0;
        }
        //控制項初始化
        SetControl();
        //嘗試取得警報設定內容
        try{
            // An empty string leaves TempAlarmList null. IsOpenAlarm is then false, so the
            // No-alarm option is checked and the blocks are hidden.
            String TempAlarmListJSONString=getIntent().getExtras().getString("AlarmList");
            LogUtil.i(TAG, "AlarmList: "+TempAlarmListJSONString);
            if(StringUtil.IsNullOrEmpty(TempAlarmListJSONString)==false){
                // A parse error jumps to the catch, which leaves the radio buttons and blocks as
                // they were before this try.
                TempAlarmList = JSON.parseArray(TempAlarmListJSONString, AlarmSetting.class);
            }

            if(IsOpenAlarm(TempAlarmList)==false) {
                linearLayoutAlarm.setVisibility(View.GONE);
                rbtnNoAlarm.setChecked(true);
                rbtnAlarm.setChecked(false);
            }else{
                linearLayoutAlarm.setVisibility(View.VISIBLE);
                rbtnNoAlarm.setChecked(false);
                rbtnAlarm.setChecked(true);
                // The switch listeners stay active while loading, as in MTD801: the saved H flag
                // decides the L1/H1 pair, and an enabled L2 or H2 turns the pair back on.
                if(TempAlarmList.size()>0){
                    AlarmSetting AS0=TempAlarmList.get(0);
                    //溫度下限1
                    switchL1.setChecked(AS0.getL_Enable());
                    spinnerL1.setSelection(AS0.getL_AlarmType());
                    // GetTimeSpan is called once per field. Its elements 1, 2 and 3 go to the
                    // hour, minute and second spinners, whose positions equal the numbers.
                    spinnerL1_H.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[1]);
                    spinnerL1_M.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[2]);
                    spinnerL1_S.setSelection(DateUtil.GetTimeSpan(AS0.getL_DelayTime())[3]);
                    // A saved value outside the current Min..Max keeps the default of 2 that
                    // SetControl selected, because SetTemperatureSpinner returns early.
                    SetTemperatureSpinner("L1",AS0.getL());
                    //溫度上限1
                    switchH1.setChecked(AS0.getH_Enable());
                    spinnerH1.setSelection(AS0.getH_AlarmType());
                    spinnerH1_H.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[1]);
                    spinnerH1_M.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[2]);
                    spinnerH1_S.setSelection(DateUtil.GetTimeSpan(AS0.getH_DelayTime())[3]);
                    SetTemperatureSpinner("H1",AS0.getH());
                }
                // With a one-entry list, the L2 and H2 controls are left untouched.
                if(TempAlarmList.size()>1){
                    AlarmSetting AS1=TempAlarmList.get(1);
                    //溫度下限2
                    switchL2.setChecked(AS1.getL_Enable());
                    spinnerL2.setSelection(AS1.getL_AlarmType());
                    spinnerL2_H.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[1]);
                    spinnerL2_M.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[2]);
                    spinnerL2_S.setSelection(DateUtil.GetTimeSpan(AS1.getL_DelayTime())[3]);
                    SetTemperatureSpinner("L2",AS1.getL());
                    //溫度上限2
                    switchH2.setChecked(AS1.getH_Enable());
                    spinnerH2.setSelection(AS1.getH_AlarmType());
                    spinnerH2_H.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[1]);
                    spinnerH2_M.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[2]);
                    spinnerH2_S.setSelection(DateUtil.GetTimeSpan(AS1.getH_DelayTime())[3]);
                    SetTemperatureSpinner("H2",AS1.getH());
                }
            }
        }
        catch (Exception ex){
            LogUtil.e(TAG, "onCreate: "+ex.toString());
        }
    }
    //控制項初始化
    public void SetControl() {
        // Adapters first (TemperatureUnit/Min/Max must be final here), then the defaults.
        try {
            //時間下拉選單(時/分/秒)
            SetTimeSpanSpinner(spinnerH2_H,18);
            SetTimeSpanSpinner(spinnerH2_M,59);
            SetTimeSpanSpinner(spinnerH2_S,59);
            SetTimeSpanSpinner(spinnerH1_H,18);
            SetTimeSpanSpinner(spinnerH1_M,59);
            SetTimeSpanSpinner(spinnerH1_S,59);
            SetTimeSpanSpinner(spinnerL1_H,18);
            SetTimeSpanSpinner(spinnerL1_M,59);
            SetTimeSpanSpinner(spinnerL1_S,59);
            SetTimeSpanSpinner(spinnerL2_H,18);
            SetTimeSpanSpinner(spinnerL2_M,59);
            SetTimeSpanSpinner(spinnerL2_S,59);
            //警報型態選項 (position = AlarmType 0/1)
            String[] spType=new String[2];
            spType[0]=getString(R.string.l_056);
            spType[1]=getString(R.string.l_057);
            ArrayAdapter<String> spTypeAdapter = new ArrayAdapter<String>(this,
                    R.layout.app_widgets_spinner_item, spType);
            spTypeAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            spinnerH2.setAdapter(spTypeAdapter);
            spinnerH2.setSelection(0);
            spinnerH1.setAdapter(spTypeAdapter);
            spinnerH1.setSelection(0);
            spinnerL1.setAdapter(spTypeAdapter);
            spinnerL1.setSelection(0);
            spinnerL2.setAdapter(spTypeAdapter);
            spinnerL2.setSelection(0);

            //溫度-整數: [Min..-1, "-0", 0..Max]
            int ctCount=(int)(TemperatureMax-TemperatureMin)+2; //項目數量
            String[] sp1List=new String[ctCount];
            for (int i=0;i<ctCount;i++) {
                if (i<abs(TemperatureMin)) //負數
                    sp1List[i]=((int)TemperatureMin+i)+"";
                else if (i==abs(TemperatureMin)) //-0
                    sp1List[i]="-0";
                else //0以上
                    sp1List[i]=((int)TemperatureMin-1+i)+"";
            }
            //溫度-小數
            String[] sp2List=new String[10];
            for (int i=0;i<10;i++)
                sp2List[i]=i+"";

            ArrayAdapter<String> sp1Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,sp1List);
            sp1Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            ArrayAdapter<String> sp2Adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,sp2List);
            sp2Adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // All four blocks share these two adapters, so every threshold offers the same item
            // lists.
            spinnerH2_1.setAdapter(sp1Adapter);
            spinnerH2_2.setAdapter(sp2Adapter);
            spinnerH1_1.setAdapter(sp1Adapter);
            spinnerH1_2.setAdapter(sp2Adapter);
            spinnerL1_1.setAdapter(sp1Adapter);
            spinnerL1_2.setAdapter(sp2Adapter);
            spinnerL2_1.setAdapter(sp1Adapter);
            spinnerL2_2.setAdapter(sp2Adapter);

            //溫度警報 (defaults as MTD801)
            SetTemperatureSpinner("H2",8);
            SetTemperatureSpinner("H1",8);
            SetTemperatureSpinner("L1",2);
            SetTemperatureSpinner("L2",2);

            labTemperatureH2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureH1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureL1_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
            labTemperatureL2_Unit.setText(AppBase.GetTemperatureUnit(TemperatureUnit));
        }
        catch (Exception ex){
            LogUtil.e(TAG, "SetControl => Exception:"+ex.toString());
        }
    }
    //塞入時間下拉選單項目 (0..ctCount, position = number)
    public void SetTimeSpanSpinner(Spinner spinner,int ctCount){
        // Builds ctCount+1 items, so position n shows n padded by StringUtil.PadLeft to width 2;
        // for example, 5 shows as "05".
        String[] list=new String[ctCount+1];
        for (int i=0;i<ctCount+1;i++)
            list[i]= StringUtil.PadLeft(i+"",2);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item,list);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinner.setAdapter(adapter);
    }
    //取得某一門檻的 整數/小數 下拉選單
    private Spinner[] GetValueSpinners(String key) {
        // Keys are matched exactly. Any other string gives null, which GetTemperatureSpinner turns
        // into NaN and SetTemperatureSpinner into an early return.
        if (key.equals("H2")) return new Spinner[]{spinnerH2_1,spinnerH2_2};
        if (key.equals("H1")) return new Spinner[]{spinnerH1_1,spinnerH1_2};
        if (key.equals("L1")) return new Spinner[]{spinnerL1_1,spinnerL1_2};
        if (key.equals("L2")) return new Spinner[]{spinnerL2_1,spinnerL2_2};
        return null;
    }
    //將溫度警報比對值從下拉選單取出
    public double GetTemperatureSpinner(String key) {
        // Same mapping as MTD801: left of the "-0" slot the whole part is index - |Min|, the
        // "-0" slot gives -0.x, right of it the whole part is index - (|Min|+1). NaN for an
        // unknown key or an exception.
        double ctValue;
        try {
            // With Min = -40: index 37 with tenths 5 gives "-3.5"; index 40 gives -0.5; index 45
            // with tenths 2 gives 45-41 = 4, so 4.2. The tenths digit is appended as text, so for
            // negatives it moves the value further below zero, matching the item label.
            Spinner[] sp=GetValueSpinners(key);
            if (sp==null) {
                ctValue=Double.NaN;
            } else if (sp[0].getSelectedItemPosition() < (int)abs(TemperatureMin)) { //小於零度
                ctValue = Double.parseDouble(((sp[0].getSelectedItemPosition() - (int)abs(TemperatureMin))) + "." + sp[1].getSelectedItemPosition());
            } else if (sp[0].getSelectedItemPosition() == (int)abs(TemperatureMin)) { //等於-0度
                ctValue = Double.parseDouble("-0." + sp[1].getSelectedItemPosition());
            } else { //大於零度
                ctValue = Double.parseDouble(((sp[0].getSelectedItemPosition() - ((int)abs(TemperatureMin)+1))) + "." + sp[1].getSelectedItemPosition());
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: "+key+" "+ctValue);
        } catch (Exception ex) {
            ctValue=Double.NaN;
        }
        return ctValue;
    }
    //將溫度警報比對值塞入到對應的下拉選單
    public void SetTemperatureSpinner(String key,double value) {
        // Inverse of GetTemperatureSpinner; a value outside Min..Max keeps the current selection.
        try {
            // Out-of-range values return before the spinners are touched; values exactly at Min or
            // Max pass.
            if((value<TemperatureMin)||(value>TemperatureMax)) //超出範圍
                return;
            Spinner[] sp=GetValueSpinners(key);
            if (sp==null)
                return;

            // ctValue1 truncates toward zero, and ctValue2 is the tenths digit of the remainder
            // taken as positive; for example, -3.5 gives -3 and 5.
            int ctValue1=(int)value;
            int ctValue2=(int)abs(DoubleUtil.sub(value,ctValue1)*10);
            LogUtil.i(TAG, "SetTemperatureSpinner: "+key+" "+value);
            // Example with Min = -40: -3.5 selects index 37; -0.5 has ctValue1 0 and selects the
            // "-0" index 40; 0.5 selects index 41; 4.2 selects index 45 with tenths 2.
            if (value < 0) //小於零度
                sp[0].setSelection((int)abs(TemperatureMin)+ctValue1);
            else if (value>=0 && value<1.0) //等於0~0.9度
                sp[0].setSelection((int)abs(TemperatureMin)+1);
            else //大於等於1度
                sp[0].setSelection((int)abs(TemperatureMin)+1+ctValue1);
            sp[1].setSelection(ctValue2);
        } catch (Exception ex) {}
    }
    //檢查警報是否有開啟
    public boolean IsOpenAlarm(List<AlarmSetting> list){
        // Returns true as soon as any entry has its L or H enable flag set. A null or empty list
        // counts as no alarm.
        boolean bRet=false;
        if (list==null||list.size()==0)
            return bRet;

        for (AlarmSetting AS:list) {
            if(AS.getH_Enable()||AS.getL_Enable()){
                bRet=true;
                break;
            }
        }
        return bRet;
    }
}
