/*
 * Lets the user turn one temperature alarm on or off, set its low (L1) and high (H1) limits with
 * two spinners each (integer part and tenths digit), and send the result back as a JSON string in
 * the "TempAlarmList" extra via setResult. onCreate first reads the "TemperatureUnit" extra, where
 * "1" means Fahrenheit with a -22..140 range and anything else means Celsius with -30..60.
 * SetControl then builds the spinner lists from Min and Max, and only after that is an incoming
 * "TempAlarmList" applied to the controls. GetTemperatureSpinner and SetTemperatureSpinner share
 * one index layout, so a change to the list in SetControl must be matched in both.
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

public class TempU02bConfigAlarmActivity extends AppCompatActivity {

    private final String TAG = "TempU02bConfigAlarmActivity";

    /**
     * Only an extra value of "1" selects Fahrenheit; the unit also labels the range messages shown
     * on confirm.
     */
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;

    private ImageView btnBack;
    private RadioButton rbtnNoAlarm,rbtnAlarm;
    private LinearLayout linearLayoutAlarm;
    private Switch switchTempH1,switchTempL1;
    private Spinner spinnerTempH1_1,spinnerTempH1_2;
    private Spinner spinnerTempL1_1,spinnerTempL1_2;
    private Button btnConfirm;

    /**
     * Holds the list parsed from the incoming extra, then the list built on confirm; null means no
     * alarm and is returned as an empty string.
     */
    public List<AlarmSetting> TempAlarmList=null;

    /**
     * Allowed range for each limit in the current unit; Fahrenheit replaces these before
     * SetControl runs, since the spinner list and the index arithmetic in the get and set helpers
     * all derive from Min and Max.
     */
    public double Min=-30d,Max=60d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_temp_u02b_config_alarm);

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

        // The two radio buttons mirror each other so exactly one is checked and the limit panel
        // shows only in alarm mode; setChecked on the partner fires its listener once, and the
        // chain stops because setChecked notifies only on a real change.
        rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if(isCheck){
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnAlarm.setChecked(false);
                }
                else{
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnAlarm.setChecked(true);
                }
            }
        });

        rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if(isCheck){
                    linearLayoutAlarm.setVisibility(View.VISIBLE);
                    rbtnNoAlarm.setChecked(false);
                }
                else{
                    linearLayoutAlarm.setVisibility(View.GONE);
                    rbtnNoAlarm.setChecked(true);
                }
            }
        });

        // The low and high switches are tied: toggling either sets the other to match, and the
        // inequality test stops the mutual calls once both agree.
        switchTempL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if(switchTempH1.isChecked()!=isCheck){
                    switchTempH1.setChecked(isCheck);
                }
            }
        });
        switchTempH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isCheck) {
                if(switchTempL1.isChecked()!=isCheck){
                    switchTempL1.setChecked(isCheck);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try{
                    boolean _isOpenAlarm=rbtnAlarm.isChecked();
                    if(_isOpenAlarm){
                        double L1 = GetTemperatureSpinner("L1");
                        double H1 = GetTemperatureSpinner("H1");

                        // Each enabled limit must lie within Min..Max, e.g. -30 to 60 in Celsius.
                        if(switchTempL1.isChecked() && (L1 < Min || L1 > Max )){
                            AppBase.ShowDialog(TempU02bConfigAlarmActivity.this,"L1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max +" " + AppBase.GetTemperatureUnit(TemperatureUnit));
                            return;
                        }
                        if(switchTempH1.isChecked() && (H1 < Min || H1 > Max )){
                            AppBase.ShowDialog(TempU02bConfigAlarmActivity.this,"H1 "+getString(R.string.l_052)+" "+Min+" ~ "+Max +" "+AppBase.GetTemperatureUnit(TemperatureUnit));
                            return;
                        }

                        // With both limits on, low must be below high by at least 0.5: L1 5.0 with
                        // H1 5.4 is rejected, while 5.0 with 5.5 passes.
                        if(switchTempL1.isChecked() && switchTempH1.isChecked() &&
                                (L1 >= H1 || Math.abs(H1 - L1)<0.5)) {
                            AppBase.ShowDialog(TempU02bConfigAlarmActivity.this, getString(R.string.l_353));
                            return;
                        }

                        // A single AlarmSetting carries both limits and their enable flags; the
                        // four trailing arguments are passed as zero.
                        TempAlarmList=new ArrayList<>();
                        AlarmSetting alarmSetting=new AlarmSetting(switchTempL1.isChecked(),L1,
                                switchTempH1.isChecked(),H1,0,0L,0,0L);
                        TempAlarmList.add(alarmSetting);

                        // If neither limit is enabled, the result becomes null, the same as
                        // choosing no alarm.
                        if(!IsOpenAlarm(TempAlarmList))
                            TempAlarmList=null;

                    }
                    else{
                        TempAlarmList=null;
                    }

                    Intent intent=new Intent();
                    Bundle bundle=new Bundle();
                    // The caller receives a JSON array string, or an empty string when no alarm is
                    // set.
                    bundle.putString("TempAlarmList",TempAlarmList !=null ? JSON.toJSONString(TempAlarmList) : "");
                    intent.putExtras(bundle);
                    setResult(RESULT_OK,intent);

                    finish();
                }catch (Exception ex){
                    // Any failure while building the result shows a tip and leaves the screen open
                    // with no result set.
                    AppBase.ShowTips(getString(R.string.l_055));
                }
            }
        });

        try{
            // A missing bundle or key throws here and is only logged, which leaves Celsius and its
            // -30..60 range.
            String unit=getIntent().getExtras().getString("TemperatureUnit");
            TemperatureUnit=unit.equals( "1") ? TemperatureUnitType.F : TemperatureUnitType.C;
            if(TemperatureUnit==TemperatureUnitType.F){
                Min=-22;
                Max=140;
            }
        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }

        // Must run after the unit is known; it also selects the defaults 2 and 8, which remain if
        // no alarm is passed in.
        SetControl();

        try{
            String tempAlarmList=getIntent().getExtras().getString("TempAlarmList");
            LogUtil.i(TAG,"TempAlarmList: "+tempAlarmList);

            if(!StringUtil.IsNullOrEmpty(tempAlarmList))
                TempAlarmList= JSON.parseArray(tempAlarmList,AlarmSetting.class);

            // With no enabled limit in the incoming list, the screen starts in no-alarm mode and
            // returns before touching the spinners.
            boolean isOpenAlarm =IsOpenAlarm(TempAlarmList);
            if(!isOpenAlarm){
                linearLayoutAlarm.setVisibility(View.GONE);
                rbtnNoAlarm.setChecked(true);
                rbtnAlarm.setChecked(false);
                return;
            }
            else{
                linearLayoutAlarm.setVisibility(View.VISIBLE);
                rbtnNoAlarm.setChecked(false);
                rbtnAlarm.setChecked(true);
            }

            if(TempAlarmList==null || TempAlarmList.size()<=0)
                return;

            // Only the first AlarmSetting is shown and edited.
            AlarmSetting alarmSetting=TempAlarmList.get(0);

            // Because the switches are linked, setting L1 also sets H1, and the later H1 call then
            // sets both, so both end up following the H flag.
            boolean l_Enable=alarmSetting.getL_Enable();
            if(l_Enable)
                switchTempL1.setChecked(true);
            else
                switchTempL1.setChecked(false);
            // A stored value outside Min..Max leaves that spinner on its default.
            SetTemperatureSpinner("L1",alarmSetting.getL());

            boolean h_Enable=alarmSetting.getH_Enable();
            if(h_Enable)
                switchTempH1.setChecked(true);
            else
                switchTempH1.setChecked(false);
            SetTemperatureSpinner("H1",alarmSetting.getH());
        }catch (Exception ex){
            LogUtil.e(TAG,"onCreate: "+ex.toString());
        }

    }

    /**
     * Builds the integer-part and tenths lists and gives the same two adapters to the L1 and H1
     * spinners; exceptions are only logged.
     */
    public void SetControl(){
        try{
            String[] a =new String[2];
            a[0]= getString(R.string.l_056);
            a[1]= getString(R.string.l_057);

            ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(TempU02bConfigAlarmActivity.this,R.layout.app_widgets_spinner_item,a);
            arr_adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Integer part list: negatives, then an extra "-0" entry, then 0..Max
            int len=(int) (Max-Min)+1+1;
            // In Celsius the list has 92 entries: indices 0..29 hold -30..-1, index 30 holds "-0",
            // and 31..91 hold 0..60 through Min - 1 + i. The "-0" entry lets values between -1 and
            // 0, such as -0.5, be chosen, since the tenths digit carries no sign.
            a= new String[len];
            for(int i=0;i<len;i++){
                if(i<Math.abs(Min))
                    a[i]=""+((int)Min+i);
                else if(i==Math.abs(Min))
                    a[i]="-0";
                else
                    a[i]=""+((int)Min-1+i);
            }

            // Tenths digits "0" to "9", so each position equals its digit.
            String[] b =new String[10];
            for(int i=0;i<10;i++){
                b[i]=""+i;
            }

            ArrayAdapter<String> arr_adapter_1 = new ArrayAdapter<>(TempU02bConfigAlarmActivity.this,R.layout.app_widgets_spinner_item,a);
            arr_adapter_1.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            ArrayAdapter<String> arr_adapter_2 = new ArrayAdapter<>(TempU02bConfigAlarmActivity.this,R.layout.app_widgets_spinner_item,b);
            arr_adapter_2.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            spinnerTempH1_1.setAdapter(arr_adapter_1);
            spinnerTempH1_2.setAdapter(arr_adapter_2);

            spinnerTempL1_1.setAdapter(arr_adapter_1);
            spinnerTempL1_2.setAdapter(arr_adapter_2);

            // Default selections are a low limit of 2.0 and a high limit of 8.0.
            SetTemperatureSpinner("L1",2);
            SetTemperatureSpinner("H1",8);
        }catch (Exception ex){
            LogUtil.e(TAG,"SetControl => Exception:" + ex.toString());
        }
    }

    /**
     * Fills s with len + 1 entries for 0..len, each passed through StringUtil.PadLeft with width
     * 2; for example, len 59 gives 60 entries.
     */
    public void SetTimeSpanSpinner(Spinner s,int len){
        String[] a = new String[len+1];
        for(int i=0;i<=len;i++){
            a[i]= StringUtil.PadLeft(""+i,2);
        }

        ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(TempU02bConfigAlarmActivity.this,R.layout.app_widgets_spinner_item,a);
        aAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        s.setAdapter(aAdapter);
    }

    /**
     * Turns the two selected positions into a decimal string and parses it; coldIndex, which
     * equals |Min|, is the position of the "-0" entry. An unknown key leaves NaN.
     */
    public double GetTemperatureSpinner(String key){
        try{
            double temperature=Double.NaN;

            int coldIndex=(int) Math.abs(Min);

            if(key.equals("H1")){
                // Below coldIndex the integer is position minus coldIndex: in Celsius, position 27
                // with tenths 5 gives "-3.5".
                if(spinnerTempH1_1.getSelectedItemPosition()<coldIndex){
                    temperature = Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition() - coldIndex) + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
                else if(spinnerTempH1_1.getSelectedItemPosition() == coldIndex){
                    // The "-0" entry gives a small negative value such as -0.4.
                    temperature = Double.parseDouble("-" + "0" + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
                else{
                    // Above "-0" the extra entry is skipped: position 33 with tenths 2 gives
                    // "2.2".
                    temperature = Double.parseDouble((spinnerTempH1_1.getSelectedItemPosition() - (coldIndex + 1)) + "." + spinnerTempH1_2.getSelectedItemPosition());
                }
            }
            else if(key.equals("L1")){
                // Same mapping for the low-limit spinners.
                if(spinnerTempL1_1.getSelectedItemPosition()<coldIndex){
                    temperature = Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition() - coldIndex) + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
                else if(spinnerTempL1_1.getSelectedItemPosition() == coldIndex){
                    temperature = Double.parseDouble("-" + "0" + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
                else{
                    temperature = Double.parseDouble((spinnerTempL1_1.getSelectedItemPosition() - (coldIndex + 1)) + "." + spinnerTempL1_2.getSelectedItemPosition());
                }
            }

            LogUtil.i(TAG,"GetTemperatureSpinner: "+key +" "+temperature);
            return temperature;
        }catch (Exception ex){
            // Parse or other failures return NaN instead of throwing.
            return Double.NaN;
        }
    }

    /**
     * Inverse of GetTemperatureSpinner; values outside Min..Max are ignored, and all exceptions
     * are swallowed.
     */
    public void SetTemperatureSpinner(String key,double temperature){
        try{
            int coldIndex=(int) Math.abs(Min);
            if(temperature<Min || temperature>Max)
                return;

            // left truncates toward zero and right is the absolute tenths digit: -3.5 gives left
            // -3 and right 5.
            int left=(int) temperature;
            int right=Math.abs((int) (DoubleUtil.sub(temperature , left) * 10));

            LogUtil.i(TAG,"SetTemperatureSpinner: "+key+" "+temperature);
            if(key.equals("H1")){
                // Negative values land at left + coldIndex: -3.5 goes to 27 ("-3"), and -0.5 goes
                // to 30 ("-0").
                if(temperature<0){
                    spinnerTempH1_1.setSelection(left + coldIndex);
                }
                else if (temperature >= 0 && temperature < 1){
                    // Values in [0, 1) select coldIndex + 1, the "0" entry.
                    spinnerTempH1_1.setSelection(coldIndex + 1);
                }else{
                    // From 1 upward the "-0" slot is skipped: 8.0 goes to 39, whose label is 8.
                    spinnerTempH1_1.setSelection(left + coldIndex + 1);
                }
                spinnerTempH1_2.setSelection(right);
            }
            else if(key.equals("L1")){

                // Same mapping for the low-limit spinners.
                if(temperature<0){
                    spinnerTempL1_1.setSelection(left + coldIndex);
                }
                else if (temperature >= 0 && temperature < 1){
                    spinnerTempL1_1.setSelection(coldIndex + 1);
                }else{
                    spinnerTempL1_1.setSelection(left + coldIndex + 1);
                }
                spinnerTempL1_2.setSelection(right);
            }
        }catch (Exception ex){

        }
    }

    /**
     * Returns true as soon as any setting enables its high or low limit; a null or empty list
     * gives false.
     */
    public boolean IsOpenAlarm(List<AlarmSetting> alarmSettingList){
        boolean isOpen=false;
        if(alarmSettingList==null || alarmSettingList.size()==0)
            return isOpen;

        for(AlarmSetting alarmSetting:alarmSettingList){
            if(alarmSetting.getH_Enable() || alarmSetting.getL_Enable()){
                isOpen=true;
                break;
            }
        }

        return isOpen;
    }
}
