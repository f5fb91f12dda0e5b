/*
 * Edits one low/high temperature alarm, which arrives and leaves as a JSON list of AlarmSetting in
 * intent extras. onCreate wires the listeners, reads the unit extra to choose the Min..Max range,
 * builds the spinners with SetControl, and only then loads the incoming list, so the spinners
 * exist before values are placed in them. Each threshold is split over two spinners: a signed
 * integer part and one decimal digit. SetTemperatureSpinner and GetTemperatureSpinner convert
 * between a value and those positions using the same index layout. On confirm, the thresholds are
 * validated and the list, or an empty string when no alarm is on, is returned with RESULT_OK.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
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

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.DoubleUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.ArrayList;
import java.util.List;

//配置蓝牙报警
public class BT03ConfigAlarmActivity extends AppCompatActivity {
    private final String TAG=BT03ConfigAlarmActivity.class.getSimpleName();
    private ImageView btnBack;
    private RadioButton rbtnNoAlarm;                         //不报警
    private RadioButton rbtnAlarm;                           //启动报警
    private LinearLayout linearLayoutAlarm;                  //报警内容
    private Switch switchTempL1;                             //L1温度开关
    private Spinner spinnerTempL1_1;                         //L1的1位数
    private Spinner spinnerTempL1_2;                         //L1的小数位
    private Switch switchTempH1;                             //H1温度开关
    private Spinner spinnerTempH1_1;                         //H1的1位数
    private Spinner spinnerTempH1_2;                         //H1的小数位
    private Button btnConfirm;                               //确定按钮

    /**
     * Defaults to Celsius and is switched to Fahrenheit only when the TemperatureUnit extra equals
     * "1".
     */
    public TemperatureUnitType TemperatureUnit= TemperatureUnitType.C;      //C - 摄氏度 F - 华氏度
    /**
     * Holds the list loaded from the extras or built for the result; null means no alarm is on.
     */
    public List<AlarmSetting> TempAlarmList=null;
    /**
     * Allowed threshold range in the current unit: -20..60 for Celsius or -4..140 for Fahrenheit.
     * SetControl sizes the integer spinner from it, and the index math uses Math.abs(Min) as the
     * count of negative entries, so Min must not be positive.
     */
    public double Min=-20;
    public double Max=60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt03_config_alarm);

        //返回
        btnBack=findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rbtnNoAlarm=findViewById(R.id.rbtnNoAlarm);
        rbtnAlarm=findViewById(R.id.rbtnAlarm);
        linearLayoutAlarm=findViewById(R.id.linearLayoutAlarm);
        switchTempL1=findViewById(R.id.switchTempL1);
        spinnerTempL1_1=findViewById(R.id.spinnerTempL1_1);
        spinnerTempL1_2=findViewById(R.id.spinnerTempL1_2);
        switchTempH1=findViewById(R.id.switchTempH1);
        spinnerTempH1_1=findViewById(R.id.spinnerTempH1_1);
        spinnerTempH1_2=findViewById(R.id.spinnerTempH1_2);
        btnConfirm=findViewById(R.id.btnConfirm);

        //不报警
        rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two radio buttons are kept opposite by hand and control the panel's
                // visibility. setChecked only notifies on a real change, so the cross calls stop
                // after one round.
                if(isChecked) {
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnAlarm.setChecked(false);
                }
                else {
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnAlarm.setChecked(true);
                }
            }
        });
        //启动报警
        rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnNoAlarm.setChecked(false);
                }
                else {
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnNoAlarm.setChecked(true);
                }
            }
        });
        //L1温度开关
        switchTempL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The L1 and H1 switches mirror each other, so the low and high limits are always
                // enabled or disabled together. The inequality test stops the mutual updates from
                // repeating.
                if(switchTempH1.isChecked()!=isChecked){
                    switchTempH1.setChecked(isChecked);
                }
            }
        });
        //H1温度开关
        switchTempH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(switchTempL1.isChecked()!=isChecked){
                    switchTempL1.setChecked(isChecked);
                }
            }
        });
        //确定按钮
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean IsOpenAlarm=false;
                try{
                    IsOpenAlarm=rbtnAlarm.isChecked();
                }catch (Exception ex){
                    AppBase.ShowTips(getString(R.string.l_055));
                    return;
                }

                try{
                    if(IsOpenAlarm){
                        // Both values are read even when a switch is off, and both are stored in
                        // the AlarmSetting, so a disabled limit still carries its spinner value.
                        double L1=GetTemperatureSpinner("L1");
                        double H1=GetTemperatureSpinner("H1");
                        if(switchTempL1.isChecked()){
					        // The range is checked only for an enabled limit. The spinners can
					        // still produce values such as 60.5, just above the Celsius Max, and
					        // this check blocks them with a dialog.
					        if(L1 < Min || L1 > Max){
						        AppBase.ShowDialog(BT03ConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max+" "+ AppBase.GetTemperatureUnit(TemperatureUnit));
						        return;
					        }
				        }
                        if(switchTempH1.isChecked()){
					        if(H1 < Min || H1 > Max){
						        AppBase.ShowDialog(BT03ConfigAlarmActivity.this,"H1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max+" "+ AppBase.GetTemperatureUnit(TemperatureUnit));
						        return;
					        }
				        }
				        //下限 + 上限
                        if(switchTempL1.isChecked()&&switchTempH1.isChecked()){
						    // Equal limits are rejected too: L1 2.0 with H1 2.0 fails, while 2.0
						    // with 2.1 passes.
						    if(L1 >= H1){
							    AppBase.ShowDialog(BT03ConfigAlarmActivity.this,getString(R.string.l_053));
							    return;
						    }
                        }

                        TempAlarmList=new ArrayList<AlarmSetting>();
                        // Exactly one AlarmSetting is built from the two enable flags and values;
                        // the four trailing zeros are passed as they stand.
                        AlarmSetting TempAlarm=new AlarmSetting(switchTempL1.isChecked(),L1,switchTempH1.isChecked(),H1,0,0,0,0);
                        TempAlarmList.add(TempAlarm);
                        // With neither limit enabled, the alarm counts as off and the result
                        // carries no list.
                        if(!IsOpenAlarm(TempAlarmList))
                        {
                            TempAlarmList=null;
                        }
                    }
                    else
                    {
                        TempAlarmList=null;
                    }

                    Intent intent = new Intent();
                    Bundle bd = new Bundle();
                    // The caller gets the JSON array under TempAlarmList, or an empty string when
                    // the alarm is off; the loading code below also reads an empty string as no
                    // alarm.
                    bd.putString("TempAlarmList", TempAlarmList!=null? JSON.toJSONString(TempAlarmList):"");
                    intent.putExtras(bd);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }catch (Exception ex){
                    // A failure while building the result shows the l_055 tip and leaves the page
                    // open.
                    AppBase.ShowTips(getString(R.string.l_055));
                }
            }
        });

        try{
            // A missing extras bundle or unit key throws here and is only logged, which leaves
            // Celsius and the -20..60 range in place.
            TemperatureUnit=(getIntent().getExtras().getString("TemperatureUnit").equals("1"))?TemperatureUnitType.F:TemperatureUnitType.C;
			if(TemperatureUnit==TemperatureUnitType.F){
				Min=-4;
	            Max=140;
			}
        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }
        // Must run after Min and Max are final, because the integer spinner's entries and index
        // math depend on them. It also preselects 2 and 8, which a loaded alarm then overwrites.
        SetControl();

        try{
            String TempAlarmListJson=getIntent().getExtras().getString("TempAlarmList");
            LogUtil.i(TAG,"TempAlarmList: "+TempAlarmListJson);

            // Empty or missing JSON leaves TempAlarmList null, which IsOpenAlarm reports as off.
            if(!StringUtil.IsNullOrEmpty(TempAlarmListJson)){
			    TempAlarmList=JSON.parseArray(TempAlarmListJson, AlarmSetting.class);
		    }
            boolean IsOpenAlarm=IsOpenAlarm(TempAlarmList);
            if(!IsOpenAlarm)
            {
                // The radio listeners are already registered, so these setChecked calls also run
                // through them.
                linearLayoutAlarm.setVisibility(View.GONE);
                rbtnNoAlarm.setChecked(true);
                rbtnAlarm.setChecked(false);
                return;
            }
            linearLayoutAlarm.setVisibility(View.VISIBLE);
            rbtnNoAlarm.setChecked(false);
            rbtnAlarm.setChecked(true);

            if(TempAlarmList!=null&&TempAlarmList.size()>0){
                // Only the first AlarmSetting is shown and edited; confirm rebuilds a one-element
                // list, so any later entries are dropped.
                AlarmSetting TempAlarm=TempAlarmList.get(0);
                if(TempAlarm.getL_Enable()){
                    switchTempL1.setChecked(true);
                }else{
                    switchTempL1.setChecked(false);
                }
                SetTemperatureSpinner("L1",TempAlarm.getL());

                // Because the switches mirror each other, this H1 assignment decides the final
                // state of both. For example, L enabled with H disabled ends with both switches
                // off.
                if(TempAlarm.getH_Enable()){
                    switchTempH1.setChecked(true);
                }else{
                    switchTempH1.setChecked(false);
                }
                SetTemperatureSpinner("H1",TempAlarm.getH());

            }

        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }
    }

    /**
     * Sets up the adapters for the integer and decimal spinners and preselects the default limits.
     */
    public void SetControl() {
        try {
            String[] temperatureUnits = new String[] {getString(R.string.l_056), getString(R.string.l_057) };
            ArrayAdapter<String> temperature_units_adapter = new ArrayAdapter<String>(this,
                    R.layout.app_widgets_spinner_item, temperatureUnits);
            temperature_units_adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // There are Max - Min + 2 labels: the negatives from Min up to -1, a "-0" entry for
            // values between -1 and 0, then 0 up to Max. For Celsius that is 20 + 1 + 61 = 82
            // entries.
            int ValueLength=(int)(Max-Min)+2;
            String[] array = new String[ValueLength];
            for( int i=0;i<array.length;i++){
                // Indices below |Min| hold Min+i, index |Min| holds "-0", and later indices are
                // shifted down by one to skip that extra entry. With Celsius, index 20 is "-0" and
                // index 21 is 0; with Fahrenheit, index 4 is "-0" and index 5 is 0.
                if(i < Math.abs(Min)){
                    array[i]=""+((int)Min+i);
                }else if(i == Math.abs(Min)){
                    array[i]="-0";
                }else{
                    array[i]=""+((int)Min-1+i);
                }
            }
            // The decimal spinner holds the digits 0 to 9, giving one decimal place of precision.
            String [] decimalArray = new String[10];
            for( int i=0;i<decimalArray.length;i++){
                decimalArray[i]=""+i;
            }

            ArrayAdapter<String> L1_1_adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, array);
            L1_1_adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            ArrayAdapter<String> L1_2_adapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, decimalArray);
            L1_2_adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Both limits share one adapter pair, so their lists always match.
            spinnerTempH1_1.setAdapter(L1_1_adapter);
            spinnerTempH1_2.setAdapter(L1_2_adapter);
            spinnerTempL1_1.setAdapter(L1_1_adapter);
            spinnerTempL1_2.setAdapter(L1_2_adapter);

            SetTemperatureSpinner("L1", 2);
            SetTemperatureSpinner("H1", 8);
        }
        catch (Exception ex){
            LogUtil.e(TAG,"SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Builds value + 1 entries from 0 to value, each passed through StringUtil.PadLeft to width 2.
     * value must not be negative, because it sizes the array.
     */
    public void SetTimeSpanSpinner(Spinner timeSpanSpinner, int value) {
        String[] array = new String[value + 1];
        for (int i = 0; i <= value; i++) {
            array[i] = StringUtil.PadLeft(i + "", 2);
        }
        ArrayAdapter<String> timeSpanAdapter = new ArrayAdapter<String>(this, R.layout.app_widgets_spinner_item, array);
        timeSpanAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        timeSpanSpinner.setAdapter(timeSpanAdapter);
    }

    /**
     * Turns the selected positions back into a number by parsing a string of integer part, dot and
     * decimal digit. An unknown name or any exception gives NaN.
     */
    public double GetTemperatureSpinner(String propertyName){
        try {
            double value=Double.NaN;
            int ValueLength=(int) Math.abs(Min);
            if(propertyName.equals("H1"))
            {
                // With Min -20, position 5 and digit 3 give "-15.3", so the digit moves a negative
                // value further below zero. Position 20 gives "-0.d", and position 23 with digit 4
                // gives 23 - 21 = 2, so 2.4.
                if(spinnerTempH1_1.getSelectedItemPosition()<ValueLength)
                {
                    value=Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition() - ValueLength) + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
                else if(spinnerTempH1_1.getSelectedItemPosition() == ValueLength)
                {
                    value=Double.parseDouble("-0" + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
                else
                {
                    value=Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition() - ValueLength - 1) + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
            }
            else if(propertyName.equals("L1"))
            {
                if(spinnerTempL1_1.getSelectedItemPosition()<ValueLength)
                {
                    value=Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition() - ValueLength) + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
                else if(spinnerTempL1_1.getSelectedItemPosition() == ValueLength)
                {
                    value=Double.parseDouble("-0" + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
                else
                {
                    value=Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition() - ValueLength - 1) + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
            }

            LogUtil.i(TAG,"GetTemperatureSpinner: "+propertyName+" "+value);
            return value;
        }
        catch (Exception ex){
            return Double.NaN;
        }
    }

    /**
     * Reverses GetTemperatureSpinner. A value outside Min..Max is ignored, and any exception is
     * swallowed, so the spinners keep their previous selection.
     */
    public void SetTemperatureSpinner(String propertyName, double value){
        try {
            int ValueLength=(int) Math.abs(Min);
            if(value<Min||value>Max){
                return;
            }
            // The cast truncates toward zero, and the decimal digit is taken without sign. So
            // -15.3 gives -15 and 3, and any second decimal is dropped: 2.45 gives digit 4.
            int intPart=(int)value;
		    int decimalPart=Math.abs((int)(DoubleUtil.sub(value,intPart)*10));

            LogUtil.i(TAG,"SetTemperatureSpinner: "+propertyName+" "+value);

		    if(propertyName.equals("H1")){
                // A negative value keeps its truncated integer part: with Celsius, -15.3 selects
                // -15 + 20 = 5, and -0.5 selects 0 + 20 = 20, the "-0" entry. A value from 0 up
                // adds one to skip that entry, so 2.4 selects 23.
                if(value < 0)
                {
                    spinnerTempH1_1.setSelection(intPart + ValueLength);
                }
                else if(value >= 0 && value < 1)
                {
                    spinnerTempH1_1.setSelection(1 + ValueLength);
                }
                else
                {
                    spinnerTempH1_1.setSelection(intPart + 1 + ValueLength);
                }
			    spinnerTempH1_2.setSelection(decimalPart);
		    }
		    else if(propertyName.equals("L1")){
                if(value < 0)
                {
                    spinnerTempL1_1.setSelection(intPart + ValueLength);
                }
                else if(value >= 0 && value < 1)
                {
                    spinnerTempL1_1.setSelection(1 + ValueLength);
                }
                else
                {
                    spinnerTempL1_1.setSelection(intPart + 1 + ValueLength);
                }
			    spinnerTempL1_2.setSelection(decimalPart);
		    }
        }catch (Exception ex){
        }
    }

    /**
     * Returns true when the list holds at least one AlarmSetting with its low or high limit
     * enabled; a null or empty list counts as off.
     */
    public boolean IsOpenAlarm(List<AlarmSetting> TempAlarmList){
        boolean IsOpenAlarm=false;
        if(TempAlarmList!=null&&TempAlarmList.size()!=0){
            for(AlarmSetting TempAlarm:TempAlarmList){
                if(TempAlarm.getH_Enable()||TempAlarm.getL_Enable())
                {
                    IsOpenAlarm=true;
                    break;
                }
            }
        }
        return IsOpenAlarm;
    }
}
