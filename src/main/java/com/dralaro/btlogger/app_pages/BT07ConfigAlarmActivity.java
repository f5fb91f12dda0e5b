/*
 * Lets the user switch a temperature alarm off, or set a low (L1) and high (L2) threshold, then
 * returns the choice to the calling screen as a JSON string. onCreate first reads the unit from
 * the "TemperatureUnit" extra and sets Min/Max. Only then does SetControl build the spinner lists,
 * because the lists depend on that range. Saved settings from the "TempAlarmList" extra are then
 * loaded into the controls. Each threshold is shown as a whole-number spinner plus a tenths-digit
 * spinner, and GetTemperatureSpinner and SetTemperatureSpinner convert between that pair and a
 * double, using the same index layout that SetControl built.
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

public class BT07ConfigAlarmActivity extends AppCompatActivity {

    /*******************************************************************************************************************
     * Log Tips
     ******************************************************************************************************************/
    private final String TAG = "BT07ConfigAlarmActivity";
    /*******************************************************************************************************************
     * Controls
     ******************************************************************************************************************/
    //Navbar
    private ImageView btnBack;
    /**
     * The two radio buttons behave as one exclusive pair: their listeners in onCreate uncheck each
     * other and show or hide linearLayoutAlarm.
     */
    private RadioButton rbtnNoAlarm,rbtnAlarm;
    /**
     * Container for the threshold controls; it is visible only while rbtnAlarm is checked.
     */
    private LinearLayout linearLayoutAlarm;
    /**
     * switchTempL1 and switchTempH1 are kept in the same checked state by their listeners, so
     * enabling one enables the other.
     */
    private Switch switchTempL1;
    /**
     * The _1 spinner selects the signed whole part and the _2 spinner selects the tenths digit
     * (0-9).
     */
    private Spinner spinnerTempL1_1,spinnerTempL1_2;
    private Switch switchTempH1;
    private Spinner spinnerTempH1_1,spinnerTempH1_2;
    //Button
    private Button btnConfirm;
    /*******************************************************************************************************************
     * Field
     ******************************************************************************************************************/
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    /**
     * Set to null whenever no threshold is enabled; when built here on confirm it holds exactly
     * one AlarmSetting.
     */
    public List<AlarmSetting> TempAlarmList = null;
    /**
     * Bounds in the current unit, used for validation and for sizing the whole-number spinner
     * list; they become -4..140 when the caller asks for Fahrenheit.
     */
    public double Min = -20,Max = 60;

    /*******************************************************************************************************************
     * Load Event
     ******************************************************************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt07_config_alarm);

        //Nav
        btnBack = (ImageView)findViewById(R.id.btnBack);
        // Finishes without calling setResult, so the caller gets Activity's default
        // RESULT_CANCELED and no data.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //noAlarm,withAlarm
        rbtnNoAlarm = (RadioButton)findViewById(R.id.rbtnNoAlarm);
        rbtnAlarm = (RadioButton)findViewById(R.id.rbtnAlarm);
        linearLayoutAlarm = (LinearLayout)findViewById(R.id.linearLayoutAlarm);
        //Temp
        switchTempL1 = (Switch)findViewById(R.id.switchTempL1);
        spinnerTempL1_1 = (Spinner)findViewById(R.id.spinnerTempL1_1);
        spinnerTempL1_2 = (Spinner)findViewById(R.id.spinnerTempL1_2);
        switchTempH1 = (Switch)findViewById(R.id.switchTempH1);
        spinnerTempH1_1 = (Spinner)findViewById(R.id.spinnerTempH1_1);
        spinnerTempH1_2 = (Spinner)findViewById(R.id.spinnerTempH1_2);
        //Button
        btnConfirm = (Button)findViewById(R.id.btnConfirm);

        //Set Bind Event
        //Alarm
        rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking one button unchecks the other, which fires that button's listener. The
                // loop stops because setChecked notifies listeners only when the state actually
                // changes.
                if(b){
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnAlarm.setChecked(false);
                }else{
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnAlarm.setChecked(true);
                }
            }
        });
        rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnNoAlarm.setChecked(false);
                }else{
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnNoAlarm.setChecked(true);
                }
            }
        });
        //Temp
        switchTempL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                // The inequality guard stops the two switch listeners from calling setChecked back
                // and forth on every change.
                if(switchTempH1.isChecked() != isOpen){
                    switchTempH1.setChecked(isOpen);
                }
            }
        });
        switchTempH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isOpen) {
                if(switchTempL1.isChecked() != isOpen){
                    switchTempL1.setChecked(isOpen);
                }
            }
        });
        //Button
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if(rbtnAlarm.isChecked()){
                        //Alarm
                        double tempL1 = GetTemperatureSpinner("L1");
                        double tempH1 =  GetTemperatureSpinner("H1");
                        // A bound is checked only when its switch is on. A disabled threshold may
                        // hold any spinner value.
                        if(switchTempL1.isChecked() && (tempL1 < Min || tempL1 > Max)){
                            AppBase.ShowDialog(BT07ConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max+" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                            return;
                        }
                        if(switchTempH1.isChecked() && (tempH1 < Min || tempH1 > Max)){
                            AppBase.ShowDialog(BT07ConfigAlarmActivity.this, "H1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max+" " + AppBase.GetTemperatureUnit(TemperatureUnit));
                            return;
                        }
                        // With both thresholds on, low must be strictly below high; for example,
                        // L1 = 8.0 and H1 = 8.0 is rejected.
                        if(switchTempL1.isChecked() && switchTempH1.isChecked() && (tempL1 >= tempH1)){
                            AppBase.ShowDialog(BT07ConfigAlarmActivity.this, getString(R.string.l_053));
                            return;
                        }
                        TempAlarmList = new ArrayList<AlarmSetting>();
                        // Stores both enable flags and both values. The remaining four constructor
                        // arguments are passed as zero.
                        AlarmSetting temp = new AlarmSetting(switchTempL1.isChecked(),tempL1,switchTempH1.isChecked(),tempH1,0,0L,0,0L);
                        TempAlarmList.add(temp);
                        // If neither threshold is enabled, the list is dropped so the caller
                        // receives an empty string instead of a list with disabled entries.
                        if(!IsOpenAlarm(TempAlarmList)){
                            TempAlarmList = null;
                        }
                    }else{
                        TempAlarmList = null;
                    }
                    Intent intent = new Intent() ;
                    Bundle bundle = new Bundle() ;
                    // The caller always gets the "TempAlarmList" key: either fastjson output of
                    // the list or "" when there is no alarm.
                    bundle.putString("TempAlarmList" ,TempAlarmList != null ? JSON.toJSONString(TempAlarmList):"");
                    intent.putExtras(bundle) ;
                    setResult(RESULT_OK, intent) ;
                    finish();
                }catch (Exception e) {
                    // Any failure while building the result shows a tip and leaves the activity
                    // open with no result set.
                    AppBase.ShowTips(getString(R.string.l_055));
                }
            }
        });
        /*******************************************************************************************************************
         * Event
         ******************************************************************************************************************/
        //Temperature Unit
        try {
            String temperatureUnit = getIntent().getExtras().getString("TemperatureUnit");
            // Only the value "1" selects Fahrenheit; any other value keeps Celsius. If the extras
            // or the key are missing, the exception is logged and the defaults C and -20..60
            // remain.
            TemperatureUnit = temperatureUnit.equals("1")?TemperatureUnitType.F:TemperatureUnitType.C;
            if(TemperatureUnit ==  TemperatureUnitType.F){
                Min = -4;
                Max = 140;
            }
        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }
        //Set Control
        SetControl();
        //Get Temperature Data
        try {
            // This runs after SetControl, so the spinners already hold the lists for the chosen
            // unit and the saved values can be mapped onto them.
            String tempAlarmList = getIntent().getExtras().getString("TempAlarmList");
            LogUtil.i(TAG,"TempAlarmList: "+tempAlarmList);
            if(StringUtil.IsNullOrEmpty(tempAlarmList) == false){
                // A null or empty string leaves TempAlarmList as null, which IsOpenAlarm treats as
                // "no alarm".
                TempAlarmList = JSON.parseArray(tempAlarmList,AlarmSetting.class);
            }
            boolean open = IsOpenAlarm(TempAlarmList);
            if(open == false){
                linearLayoutAlarm.setVisibility(View.GONE);
                rbtnNoAlarm.setChecked(true);
                rbtnAlarm.setChecked(false);
            }else{
                linearLayoutAlarm.setVisibility(View.VISIBLE);
                rbtnNoAlarm.setChecked(false);
                rbtnAlarm.setChecked(true);
                if(TempAlarmList != null && TempAlarmList.size() > 0){
                    // Only the first AlarmSetting is shown; any further entries in the list are
                    // ignored.
                    AlarmSetting temp = TempAlarmList.get(0);
                    if(temp.getL_Enable()){
                        switchTempL1.setChecked(true);
                    }else{
                        switchTempL1.setChecked(false);
                    }
                    SetTemperatureSpinner("L1",temp.getL());
                    if(temp.getH_Enable()){
                        switchTempH1.setChecked(true);
                    }else{
                        switchTempH1.setChecked(false);
                    }
                    SetTemperatureSpinner("H1",temp.getH());
                 }
            }
        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }
    }

    /*******************************************************************************************************************
     * Set Control
     ******************************************************************************************************************/
    public void SetControl(){
        try {
            // Builds the spinner lists from the current Min/Max, so it must run after the unit has
            // been applied. On an exception the spinners are left without adapters.
            String[] tempTypes = new String[]{getString(R.string.l_056),getString(R.string.l_057)};
            ArrayAdapter<String> adapterTempTypes = new ArrayAdapter<String>(BT07ConfigAlarmActivity.this, R.layout.app_widgets_spinner_item, tempTypes);
            adapterTempTypes.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            // Integer part: Min..-1, then "-0", then 0..Max
            int len = (int)(Max - Min) + 2;
            String[] t_1_Str = new String[len];
            for (int i = 0; i < len; i++) {
                // The layout for Celsius is: indices 0..19 hold -20..-1, index 20 holds "-0", and
                // indices 21..81 hold 0..60. The "-0" entry lets values between -0.9 and -0.1 be
                // chosen. This layout relies on Min being negative.
                if (i < Math.abs(Min)) {
                    t_1_Str[i] = ((int) Min + i) + "";
                } else if(i == Math.abs(Min)){
                    t_1_Str[i] = "-0";
                }else{
                    t_1_Str[i] = ((int) Min - 1 + i) + "";
                }
            }
            // The second spinner lists only "0".."9", the tenths digit.
            len = 10;
            String[] t_2_Str = new String[len];
            for (int i = 0; i < len; i++) {
                t_2_Str[i] = i + "";
            }
            //adapter_1
            ArrayAdapter<String> adapter_1 = new ArrayAdapter<String>(BT07ConfigAlarmActivity.this, R.layout.app_widgets_spinner_item, t_1_Str);
            adapter_1.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            //adapter_2
            ArrayAdapter<String> adapter_2 = new ArrayAdapter<String>(BT07ConfigAlarmActivity.this, R.layout.app_widgets_spinner_item, t_2_Str);
            adapter_2.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            //H1
            spinnerTempH1_1.setAdapter(adapter_1);
            spinnerTempH1_2.setAdapter(adapter_2);
            //L1
            spinnerTempL1_1.setAdapter(adapter_1);
            spinnerTempL1_2.setAdapter(adapter_2);
            // Defaults of 2.0 and 8.0 are shown until saved settings, if any, overwrite them in
            // onCreate. A default outside Min..Max is silently skipped by SetTemperatureSpinner.
            SetTemperatureSpinner("L1", 2.0);
            SetTemperatureSpinner("H1", 8.0);
        }catch (Exception ex){
            LogUtil.e(TAG,"SetControl => Exception:"+ex.toString());
        }
    }
    /**
     * Fills obj with the strings for 0..length (length + 1 entries), each passed through
     * StringUtil.PadLeft with 2, using the same item and dropdown layouts as the other spinners.
     */
    public void SetTimeSpanSpinner(Spinner obj,int length){
        String[] str = new String[length+1];
        for (int i=0;i<=length;i++){
            str[i] = StringUtil.PadLeft(""+i,2);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(BT07ConfigAlarmActivity.this, R.layout.app_widgets_spinner_item, str);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        obj.setAdapter(adapter);
    }
    /**
     * Turns the selected (whole, tenths) positions of the H1 or L1 pair back into a double by
     * building a decimal string and parsing it. The result is NaN for any other name or on an
     * exception.
     */
    public double GetTemperatureSpinner(String name){
        double result = Double.NaN;
        try {
            // _index is the position of the "-0" entry (20 for Celsius, 4 for Fahrenheit).
            int _index = (int)Math.abs(Min);
            if(name.equals("H1")){
                if(spinnerTempH1_1.getSelectedItemPosition() < _index){
                    // Positions below _index map directly to negatives. For example, with Celsius,
                    // position 15 and digit 3 give (15 - 20) + ".3" = -5.3.
                    result = Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition()-_index)+"."+spinnerTempH1_2.getSelectedItemPosition());
                }else if(spinnerTempH1_1.getSelectedItemPosition() == _index){
                    // The "-0" entry parses as a negative fraction; for example, digit 4 gives
                    // -0.4.
                    result = Double.parseDouble("-0"+"."+spinnerTempH1_2.getSelectedItemPosition());
                }else{
                    // Positions above _index are shifted by one more to skip the "-0" entry. For
                    // example, with Celsius, position 30 and digit 5 give (30 - 21) + ".5" = 9.5.
                    result = Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition()-_index-1)+"."+spinnerTempH1_2.getSelectedItemPosition());
                }
            }else if(name.equals("L1")){
                if(spinnerTempL1_1.getSelectedItemPosition() < _index){
                    result = Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition()-_index)+"."+spinnerTempL1_2.getSelectedItemPosition());
                }else if(spinnerTempL1_1.getSelectedItemPosition() == _index){
                    result = Double.parseDouble("-0"+"."+spinnerTempL1_2.getSelectedItemPosition());
                }else{
                    result = Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition()-_index-1)+"."+spinnerTempL1_2.getSelectedItemPosition());
                }
            }
            LogUtil.i(TAG,"GetTemperatureSpinner: "+name+" "+result);
        }catch (Exception e){
            result = Double.NaN;
        }
        return result;
    }
    /**
     * The inverse of GetTemperatureSpinner: it selects the whole-number and tenths positions for
     * temp in the H1 or L1 pair. Exceptions are swallowed and leave the current selection
     * unchanged.
     */
    public void SetTemperatureSpinner(String name,double temp){
        try {
            int _index = (int)Math.abs(Min);
            double n = Min;
            double m = Max;
            // A value outside Min..Max leaves the spinners untouched instead of selecting an
            // invalid position.
            if(temp < n || temp > m){
                return;
            }
            // The cast truncates toward zero, so -5.3 gives t1 = -5. t2 is the tenths digit taken
            // from the remainder times ten, with its sign dropped, which gives 3.
            int t1 = (int) temp;
            int t2 = Math.abs((int) (DoubleUtil.sub(temp, t1) * 10));
            LogUtil.i(TAG,"SetTemperatureSpinner: "+name+" "+temp);
            if(name.equals("H1")){
                // Negatives use t1 + _index; for example, -5.3 selects 15, and -0.5 (t1 = 0)
                // selects 20, the "-0" entry. Values in [0, 1) select _index + 1, the "0" entry.
                // Values of 1 or more skip the "-0" entry, so 8.0 selects 29 with Celsius.
                if(temp < 0){
                    spinnerTempH1_1.setSelection(t1+_index);
                }else if(temp >= 0 && temp < 1){
                    spinnerTempH1_1.setSelection(1+_index);
                }else{
                    spinnerTempH1_1.setSelection(t1+_index+1);
                }
                spinnerTempH1_2.setSelection(t2);
            }else if(name.equals("L1")){
                if(temp < 0){
                    spinnerTempL1_1.setSelection(t1+_index);
                }else if(temp >= 0 && temp < 1){
                    spinnerTempL1_1.setSelection(1+_index);
                }else{
                    spinnerTempL1_1.setSelection(t1+_index+1);
                }
                spinnerTempL1_2.setSelection(t2);
            }
        }catch (Exception e){
        }
    }
    /**
     * Returns true as soon as any entry has its high or low threshold enabled. A null or empty
     * list gives false, meaning "no alarm".
     */
    public boolean IsOpenAlarm(List<AlarmSetting> alarmList){
        boolean res = false;
        if(alarmList == null || alarmList.size() == 0){
            res = false;
        }else{
            for (AlarmSetting item:alarmList){
                if(item.getH_Enable() == true || item.getL_Enable() == true){
                    res = true;
                    break;
                }
            }
        }
        return res;
    }
}
