/*
 * Lets the user set low and high alarm thresholds for temperature and relative humidity, then
 * returns them to the calling screen. onCreate wires the controls and reads the temperature unit
 * and any saved alarm lists from the launching Intent's extras. It then builds the spinners
 * through SetControl and loads the saved thresholds into them. Each temperature threshold uses two
 * spinners, one for whole degrees and one for the tenth digit, which GetTemperatureSpinner and
 * SetTemperatureSpinner convert to and from a double. Humidity uses a single spinner whose
 * position is the percentage. The confirm button validates the choices and returns both lists as
 * JSON with RESULT_OK.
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

/**
 * Min and Max are shared by the spinner builder, the spinner readers and writers, and the confirm
 * checks, so they must hold the unit's range before SetControl runs.
 */
public class BT06ConfigAlarmActivity extends AppCompatActivity {

    private final String TAG = "BT06ConfigAlarmActivity";
    private ImageView btnBack;
    /**
     * The two radio buttons are kept mutually exclusive by their own listeners rather than by a
     * group, and they also show or hide the threshold panel.
     */
    private RadioButton rbtnNoAlarm;
    private RadioButton rbtnAlarm;
    private LinearLayout linearLayoutAlarm;
    private Switch switchTempL1;
    /**
     * The _1 spinner of each temperature pair holds the whole-degree list built in SetControl, and
     * the _2 spinner holds the tenth digit 0 to 9.
     */
    private Spinner spinnerTempL1_1;
    private Spinner spinnerTempL1_2;
    private Switch switchTempH1;
    private Spinner spinnerTempH1_1;
    private Spinner spinnerTempH1_2;
    private Switch switchRhL1;
    private Spinner spinnerRhL1;
    private Switch switchRhH1;
    private Spinner spinnerRhH1;
    private Button btnConfirm;

    /**
     * Parsed from the "TemperatureUnit" extra in onCreate; it decides the Min and Max range and
     * the unit text in range error dialogs.
     */
    public TemperatureUnitType TemperatureUnit = TemperatureUnitType.C;
    /**
     * Null means no temperature alarm; otherwise the list holds one AlarmSetting built on confirm
     * or parsed from the incoming extra.
     */
    public List<AlarmSetting> TempAlarmList = null;
    public List<AlarmSetting> RhAlarmList = null;

    /**
     * Range in the current unit: -30 to 70 for Celsius, replaced in onCreate by -22 to 158, the
     * same span expressed in Fahrenheit.
     */
    public double Min = -30d;
    public double Max = 70d;


    /**
     * Order matters: listeners are attached first, then the unit and range are read, then
     * SetControl builds the spinners, and only then are the saved alarms applied on top of its
     * defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bt06_config_alarm);

        this.btnBack = this.findViewById(R.id.btnBack);
        this.btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BT06ConfigAlarmActivity.this.finish();
            }
        });

        this.rbtnNoAlarm = this.findViewById(R.id.rbtnNoAlarm);
        this.rbtnAlarm = this.findViewById(R.id.rbtnAlarm);
        this.linearLayoutAlarm = this.findViewById(R.id.linearLayoutAlarm);
        this.switchTempL1 = this.findViewById(R.id.switchTempL1);
        this.spinnerTempL1_1 = this.findViewById(R.id.spinnerTempL1_1);
        this.spinnerTempL1_2 = this.findViewById(R.id.spinnerTempL1_2);
        this.switchTempH1 = this.findViewById(R.id.switchTempH1);
        this.spinnerTempH1_1 = this.findViewById(R.id.spinnerTempH1_1);
        this.spinnerTempH1_2 = this.findViewById(R.id.spinnerTempH1_2);
        this.switchRhL1 = this.findViewById(R.id.switchRhL1);
        this.spinnerRhL1 = this.findViewById(R.id.spinnerRhL1);
        this.switchRhH1 = this.findViewById(R.id.switchRhH1);
        this.spinnerRhH1 = this.findViewById(R.id.spinnerRhH1);
        this.btnConfirm = this.findViewById(R.id.btnConfirm);

        // Checking one radio button unchecks the other and the chain stops there, because
        // CompoundButton.setChecked notifies only when the state actually changes.
        this.rbtnNoAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    BT06ConfigAlarmActivity.this.linearLayoutAlarm.setVisibility(View.GONE);
                    BT06ConfigAlarmActivity.this.rbtnAlarm.setChecked(false);
                } else {
                    BT06ConfigAlarmActivity.this.linearLayoutAlarm.setVisibility(View.VISIBLE);
                    BT06ConfigAlarmActivity.this.rbtnAlarm.setChecked(true);
                }
            }
        });

        this.rbtnAlarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    BT06ConfigAlarmActivity.this.linearLayoutAlarm.setVisibility(View.VISIBLE);
                    BT06ConfigAlarmActivity.this.rbtnNoAlarm.setChecked(false);
                } else {
                    BT06ConfigAlarmActivity.this.linearLayoutAlarm.setVisibility(View.GONE);
                    BT06ConfigAlarmActivity.this.rbtnNoAlarm.setChecked(true);
                }
            }
        });

        // The low and high switches of each quantity mirror each other, so toggling either one
        // toggles both; the inequality guard keeps the pair from calling back into each other.
        this.switchTempL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (BT06ConfigAlarmActivity.this.switchTempH1.isChecked() != isChecked) {
                    BT06ConfigAlarmActivity.this.switchTempH1.setChecked(isChecked);
                }
            }
        });

        this.switchTempH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (BT06ConfigAlarmActivity.this.switchTempL1.isChecked() != isChecked) {
                    BT06ConfigAlarmActivity.this.switchTempL1.setChecked(isChecked);
                }
            }
        });

        this.switchRhL1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (BT06ConfigAlarmActivity.this.switchRhH1.isChecked() != isChecked) {
                    BT06ConfigAlarmActivity.this.switchRhH1.setChecked(isChecked);
                }
            }
        });

        this.switchRhH1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (BT06ConfigAlarmActivity.this.switchRhL1.isChecked() != isChecked) {
                    BT06ConfigAlarmActivity.this.switchRhL1.setChecked(isChecked);
                }
            }
        });

        // The whole temperature section runs before any humidity code, so a temperature error
        // shows its dialog and leaves both lists unreturned; nothing is sent back until both
        // sections pass.
        this.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ////温度警报设置
                    if (BT06ConfigAlarmActivity.this.rbtnAlarm.isChecked()) {
                        // Both values are read even when a switch is off, because AlarmSetting
                        // stores a value next to each enable flag.
                        double vL1 = BT06ConfigAlarmActivity.this.GetTemperatureSpinner("L1");
                        double vH1 = BT06ConfigAlarmActivity.this.GetTemperatureSpinner("H1");
                        // Only an enabled threshold is range-checked; with Celsius, a chosen 70.5
                        // fails because it is above Max 70, although the spinners allow picking up
                        // to 70.9.
                        if(BT06ConfigAlarmActivity.this.switchTempL1.isChecked() && (vL1 < BT06ConfigAlarmActivity.this.Min || vL1 > BT06ConfigAlarmActivity.this.Max)){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, "L1 " + BT06ConfigAlarmActivity.this.getString(R.string.l_052) + " " + BT06ConfigAlarmActivity.this.Min + " ~ " + BT06ConfigAlarmActivity.this.Max + " " + AppBase.GetTemperatureUnit(BT06ConfigAlarmActivity.this.TemperatureUnit));
                            return;
                        }
                        if(BT06ConfigAlarmActivity.this.switchTempH1.isChecked() && (vH1 < BT06ConfigAlarmActivity.this.Min || vH1 > BT06ConfigAlarmActivity.this.Max)){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, "H1 " + BT06ConfigAlarmActivity.this.getString(R.string.l_052) + " " + BT06ConfigAlarmActivity.this.Min + " ~ " + BT06ConfigAlarmActivity.this.Max + " " + AppBase.GetTemperatureUnit(BT06ConfigAlarmActivity.this.TemperatureUnit));
                            return;
                        }
                        // When both limits are enabled, low must be strictly below high; for
                        // example, L1 8.0 with H1 8.0 is rejected.
                        if(BT06ConfigAlarmActivity.this.switchTempL1.isChecked() && BT06ConfigAlarmActivity.this.switchTempH1.isChecked() && vL1 >= vH1){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, BT06ConfigAlarmActivity.this.getString(R.string.l_053));
                            return;
                        }
                        BT06ConfigAlarmActivity.this.TempAlarmList = new ArrayList<>();
                        // The four trailing zero arguments are passed unchanged; only the two
                        // enable flags and the two thresholds come from the screen.
                        AlarmSetting a = new AlarmSetting(BT06ConfigAlarmActivity.this.switchTempL1.isChecked(), vL1, BT06ConfigAlarmActivity.this.switchTempH1.isChecked(), vH1, 0, 0L, 0, 0L);
                        BT06ConfigAlarmActivity.this.TempAlarmList.add(a);
                        // A setting with both switches off is returned as no alarm, so the extra
                        // becomes an empty string instead of a list with every alarm disabled.
                        if(!BT06ConfigAlarmActivity.this.IsOpenAlarm(BT06ConfigAlarmActivity.this.TempAlarmList)){
                            BT06ConfigAlarmActivity.this.TempAlarmList = null;
                        }
                    } else {
                        BT06ConfigAlarmActivity.this.TempAlarmList = null;
                    }
                } catch (Exception ee) {
                    AppBase.ShowTips(BT06ConfigAlarmActivity.this.getString(R.string.l_055));
                    return;
                }

                try {
                    ////湿度警报设置
                    if (BT06ConfigAlarmActivity.this.rbtnAlarm.isChecked()) {
                        double vL1 = BT06ConfigAlarmActivity.this.GetHumiditySpinner("L1");
                        double vH1 = BT06ConfigAlarmActivity.this.GetHumiditySpinner("H1");
                        // Humidity limits are whole percentages from spinner positions 0 to 100,
                        // and both ends are accepted.
                        if(BT06ConfigAlarmActivity.this.switchRhL1.isChecked() && (vL1 < 0 || vL1 > 100)){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, "L1 " + BT06ConfigAlarmActivity.this.getString(R.string.l_316) + " 0 ~ 100 %");
                            return;
                        }
                        if(BT06ConfigAlarmActivity.this.switchRhH1.isChecked() && (vH1 < 0 || vH1 > 100)){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, "H1 " + BT06ConfigAlarmActivity.this.getString(R.string.l_316) + " 0 ~ 100 %");
                            return;
                        }
                        // Same ordering rule as temperature: L1 must be strictly less than H1 when
                        // both are enabled.
                        if(BT06ConfigAlarmActivity.this.switchRhL1.isChecked() && BT06ConfigAlarmActivity.this.switchRhH1.isChecked() && vL1 >= vH1){
                            AppBase.ShowDialog(BT06ConfigAlarmActivity.this, BT06ConfigAlarmActivity.this.getString(R.string.l_053));
                            return;
                        }
                        BT06ConfigAlarmActivity.this.RhAlarmList = new ArrayList<>();
                        AlarmSetting a1 = new AlarmSetting(BT06ConfigAlarmActivity.this.switchRhL1.isChecked(), vL1, BT06ConfigAlarmActivity.this.switchRhH1.isChecked(), vH1, 0, 0L, 0, 0L);
                        BT06ConfigAlarmActivity.this.RhAlarmList.add(a1);
                        if(!BT06ConfigAlarmActivity.this.IsOpenAlarm(BT06ConfigAlarmActivity.this.RhAlarmList)){
                            BT06ConfigAlarmActivity.this.RhAlarmList = null;
                        }
                    } else {
                        BT06ConfigAlarmActivity.this.RhAlarmList = null;
                    }

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // A null list is sent as an empty string, which the reading side in onCreate
                    // treats as no alarm through StringUtil.IsNullOrEmpty.
                    bundle.putString("TempAlarmList", BT06ConfigAlarmActivity.this.TempAlarmList != null ? JSON.toJSONString(BT06ConfigAlarmActivity.this.TempAlarmList) : "");
                    bundle.putString("RhAlarmList", BT06ConfigAlarmActivity.this.RhAlarmList != null ? JSON.toJSONString(BT06ConfigAlarmActivity.this.RhAlarmList) : "");
                    intent.putExtras(bundle);
                    // The result is set only after both sections pass validation; the back button
                    // finishes without setting any result.
                    BT06ConfigAlarmActivity.this.setResult(RESULT_OK, intent);
                    BT06ConfigAlarmActivity.this.finish();
                } catch (Exception e) {
                    AppBase.ShowTips(BT06ConfigAlarmActivity.this.getString(R.string.l_055));
                    return;
                }
            }
        });

        try {
            // Only the value "1" selects Fahrenheit. Missing extras or a missing key throw here,
            // and the catch leaves Celsius with the -30 to 70 range.
            this.TemperatureUnit = this.getIntent().getExtras().getString("TemperatureUnit").equals("1") ? TemperatureUnitType.F : TemperatureUnitType.C;
            if (this.TemperatureUnit == TemperatureUnitType.F) {
                this.Min = -22.0d;
                this.Max = 158.0d;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "onCreate: " + e.toString());
        }


        // Builds the spinner lists from the Min and Max set just above and selects the defaults:
        // temperature 2.0 to 8.0 and humidity 0 to 100.
        this.SetControl();

        try {
            String TempAlarmListJson = this.getIntent().getExtras().getString("TempAlarmList");
            LogUtil.i(TAG, "TempAlarmList: " + TempAlarmListJson);
            String RhAlarmListJson = this.getIntent().getExtras().getString("RhAlarmList");
            LogUtil.i(TAG, "RhAlarmList: " + RhAlarmListJson);

            // Empty or missing JSON leaves the list null, so SetControl's defaults stay selected.
            if (!StringUtil.IsNullOrEmpty(TempAlarmListJson)) {
                this.TempAlarmList = JSON.parseArray(TempAlarmListJson, AlarmSetting.class);
            }
            if (!StringUtil.IsNullOrEmpty(RhAlarmListJson)) {
                this.RhAlarmList = JSON.parseArray(RhAlarmListJson, AlarmSetting.class);
            }

            // With no enabled alarm in either list, the panel is hidden and the method returns
            // before loading any thresholds, so the spinners keep SetControl's defaults.
            if(!IsOpenAlarm(this.TempAlarmList) && !IsOpenAlarm(this.RhAlarmList)){
                this.linearLayoutAlarm.setVisibility(View.GONE);
                this.rbtnNoAlarm.setChecked(true);
                this.rbtnAlarm.setChecked(false);
                return;
            }else{
                this.linearLayoutAlarm.setVisibility(View.VISIBLE);
                this.rbtnNoAlarm.setChecked(false);
                this.rbtnAlarm.setChecked(true);
            }

            // Only the first element of each list is used, which matches the single element the
            // confirm handler writes.
            if(this.TempAlarmList != null && this.TempAlarmList.size() > 0) {
                AlarmSetting tempAlarm = this.TempAlarmList.get(0);
                // The low and high switches are coupled by listeners, so setting L1 also sets H1,
                // and the later H1 call decides both. For example, L enabled with H disabled ends
                // with both off.
                if (tempAlarm.getL_Enable())
                    this.switchTempL1.setChecked(true);
                else
                    this.switchTempL1.setChecked(false);
                // Values outside Min to Max are ignored by SetTemperatureSpinner, which leaves the
                // default selection in place.
                this.SetTemperatureSpinner("L1", tempAlarm.getL());

                if (tempAlarm.getH_Enable())
                    this.switchTempH1.setChecked(true);
                else
                    this.switchTempH1.setChecked(false);
                this.SetTemperatureSpinner("H1", tempAlarm.getH());
            }

            if(this.RhAlarmList != null && this.RhAlarmList.size() > 0) {
                AlarmSetting RhAlarm = this.RhAlarmList.get(0);
                if (RhAlarm.getL_Enable())
                    this.switchRhL1.setChecked(true);
                else
                    this.switchRhL1.setChecked(false);
                this.SetHumiditySpinner("L1", RhAlarm.getL());

                if (RhAlarm.getH_Enable())
                    this.switchRhH1.setChecked(true);
                else
                    this.switchRhH1.setChecked(false);
                this.SetHumiditySpinner("H1", RhAlarm.getH());
            }
        } catch (
                Exception e) {
            LogUtil.e(TAG, "onCreate: " + e.toString());
        }
    }

    /**
     * Builds the spinner lists and selects defaults, relying on Min and Max already being set for
     * the unit. Any exception is logged and the spinners may be left without adapters.
     */
    public void SetControl() {
        try {
            // These unit names are wrapped in an adapter that is not attached to any spinner in
            // this method.
            String[] UnitTypeArr = new String[]{this.getString(R.string.l_056), this.getString(R.string.l_057)};
            ArrayAdapter<String> UnitTypeAdapter = new ArrayAdapter<>(this, R.layout.app_widgets_spinner_item, UnitTypeArr);
            UnitTypeAdapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Whole-degree items from Min to Max, with an extra "-0" entry between -1 and 0
            int LoopCount = (int) (this.Max - this.Min) + 2;
            // Celsius gives 100 + 2 = 102 items: indexes 0 to 29 are -30 to -1, index 30 is "-0",
            // and indexes 31 to 101 are 0 to 70. Fahrenheit gives 182 items with "-0" at index 22.
            String[] _item = new String[LoopCount];
            // The branches assume Min is negative, so abs(Min) is the index of the "-0" entry;
            // past it the label is Min - 1 + i, for example i 31 gives 0.
            for (int i = 0; i < LoopCount; i++) {
                if (i < Math.abs(this.Min)) {
                    _item[i] = (int) this.Min + i + "";
                } else if (i == Math.abs(this.Min)) {
                    _item[i] = "-0";
                } else {
                    _item[i] = ((int) this.Min - 1) + i + "";
                }
            }
            // The tenth digit: the position equals the digit, so no lookup table is needed when
            // reading it back.
            String[] place = new String[10];
            for (int i = 0; i < 10; i++)
                place[i] = i + "";
            ArrayAdapter<String> adapter1 = new ArrayAdapter<>(this, R.layout.app_widgets_spinner_item, _item);
            adapter1.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            ArrayAdapter<String> adapter2 = new ArrayAdapter<>(this, R.layout.app_widgets_spinner_item, place);
            adapter2.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);

            // Both temperature pairs share the same two adapters, so their item positions decode
            // the same way.
            this.spinnerTempH1_1.setAdapter(adapter1);
            this.spinnerTempH1_2.setAdapter(adapter2);
            this.spinnerTempL1_1.setAdapter(adapter1);
            this.spinnerTempL1_2.setAdapter(adapter2);
            this.SetTemperatureSpinner("L1", 2.0d);
            this.SetTemperatureSpinner("H1", 8.0d);

            // 101 entries, 0 to 100, so a humidity spinner's selected position equals its
            // percentage.
            String[] _item2 = new String[101];
            for (int i = 0; i < 101; i++)
                _item2[i] = i + "";
            ArrayAdapter<String> adapter3 = new ArrayAdapter<>(this, R.layout.app_widgets_spinner_item, _item2);
            adapter3.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
            this.spinnerRhH1.setAdapter(adapter3);
            this.spinnerRhL1.setAdapter(adapter3);
            this.SetHumiditySpinner("L1", 0.0d);
            this.SetHumiditySpinner("H1", 100.0d);
        } catch (Exception ee) {
            LogUtil.e("BT06ConfigAlarmActivity", "SetControl => Exception:" + ee.toString());
        }
    }

    /**
     * Fills the given spinner with the numbers 0 to Max, each passed through StringUtil.PadLeft
     * with width 2, giving Max + 1 items.
     */
    public void SetTimeSpanSpinner(Spinner spinnerTS, int Max) {
        String[] _item = new String[Max + 1];
        for (int i = 0; i <= Max; i++)
            _item[i] = StringUtil.PadLeft(i + "", 2);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.app_widgets_spinner_item, _item);
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerTS.setAdapter(adapter);
    }

    /**
     * Decodes the selected whole-degree position and tenth digit back into a value, and returns
     * NaN for an unknown sensor name or on any exception.
     */
    public double GetTemperatureSpinner(String Sensor) {
        try {
            double value = Double.NaN;
            // In Celsius min is 30, the index of "-0"; positions below it are negative degrees and
            // positions above it are offset by one for that extra entry.
            int min = (int) Math.abs(this.Min);
            if (Sensor.equals("H1")) {
                // The number is built as text so the tenth keeps the sign of the whole part. For
                // example, position 27 with digit 5 gives "-3.5", and position 33 with digit 2
                // gives "2.2".
                if (this.spinnerTempH1_1.getSelectedItemPosition() < min)
                    value = Double.parseDouble((this.spinnerTempH1_1.getSelectedItemPosition() - min) + "." + this.spinnerTempH1_2.getSelectedItemPosition());
                else if (this.spinnerTempH1_1.getSelectedItemPosition() == min)
                    value = Double.parseDouble("-0." + this.spinnerTempH1_2.getSelectedItemPosition());
                else
                    value = Double.parseDouble((this.spinnerTempH1_1.getSelectedItemPosition() - min - 1) + "." + this.spinnerTempH1_2.getSelectedItemPosition());
            } else if (Sensor.equals("L1")) {
                // Same decoding for the low threshold; position 30 with digit 4 reads as "-0.4",
                // the case that the extra "-0" entry exists to represent.
                if (this.spinnerTempL1_1.getSelectedItemPosition() < min)
                    value = Double.parseDouble((this.spinnerTempL1_1.getSelectedItemPosition() - min) + "." + this.spinnerTempL1_2.getSelectedItemPosition());
                else if (this.spinnerTempL1_1.getSelectedItemPosition() == min)
                    value = Double.parseDouble("-0." + this.spinnerTempL1_2.getSelectedItemPosition());
                else
                    value = Double.parseDouble((this.spinnerTempL1_1.getSelectedItemPosition() - min - 1) + "." + this.spinnerTempL1_2.getSelectedItemPosition());
            }
            LogUtil.i(TAG, "GetTemperatureSpinner: " + Sensor + " " + value);
            return value;
        } catch (Exception ee) {
            return Double.NaN;
        }
    }

    /**
     * The inverse of GetTemperatureSpinner: it splits the value into a whole part and a tenth
     * digit and selects the matching positions. Values outside Min to Max are ignored.
     */
    public void SetTemperatureSpinner(String Sensor, double value) {
        try {
            if (value < Min || value > Max)
                return;
            int min = (int) Math.abs(this.Min);
            // The int cast truncates toward zero, so -3.5 gives -3 and -0.5 gives 0; the sign is
            // kept by choosing the branch from value instead.
            int nTemp = (int) value;
            // Only one decimal place is kept, truncated. For -3.5 it is |(-3.5 - (-3)) * 10| = 5,
            // and 2.25 would give 2.
            int nTemp1 = Math.abs((int) (DoubleUtil.sub(value, (double) nTemp) * 10.0));
            LogUtil.i(TAG, "SetTemperatureSpinner: " + Sensor + " " + value);
            if (Sensor.equals("H1")) {
                // Traced in Celsius: -3.5 selects 30 - 3 = 27, -0.5 selects 30 (the "-0" entry),
                // 0.5 selects 31 ("0"), and 8.0 selects 30 + 1 + 8 = 39 ("8").
                if (value < 0)
                    this.spinnerTempH1_1.setSelection(min + nTemp);
                else if (value >= 0 && value < 1)
                    this.spinnerTempH1_1.setSelection(min + 1);
                else
                    this.spinnerTempH1_1.setSelection(min + 1 + nTemp);
                this.spinnerTempH1_2.setSelection(nTemp1);
            } else if (Sensor.equals("L1")) {
                if (value < 0)
                    this.spinnerTempL1_1.setSelection(min + nTemp);
                else if (value >= 0 && value < 1)
                    this.spinnerTempL1_1.setSelection(min + 1);
                else
                    this.spinnerTempL1_1.setSelection(min + 1 + nTemp);
                this.spinnerTempL1_2.setSelection(nTemp1);
            }
        } catch (Exception ee) {
        }
    }

    /**
     * The spinner holds 0 to 100 in order, so the selected position is returned directly as the
     * percentage; an unknown sensor name gives NaN.
     */
    public double GetHumiditySpinner(String Sensor) {
        try {
            double value = Double.NaN;
            if (Sensor.equals("H1"))
                value = this.spinnerRhH1.getSelectedItemPosition();
            else if (Sensor.equals("L1"))
                value = this.spinnerRhL1.getSelectedItemPosition();
            LogUtil.i(TAG, "GetHumiditySpinner: " + Sensor + " " + value);
            return value;
        } catch (Exception ee) {
            return Double.NaN;
        }
    }

    /**
     * Out-of-range values are ignored, and a fractional value is truncated to its whole percentage
     * by the cast.
     */
    public void SetHumiditySpinner(String Sensor, double value) {
        try {
            if (value < 0 || value > 100)
                return;
            LogUtil.i(TAG, "SetHumiditySpinner: " + Sensor + " " + value);
            if (Sensor.equals("H1"))
                this.spinnerRhH1.setSelection((int) value);
            else if (Sensor.equals("L1"))
                this.spinnerRhL1.setSelection((int) value);
        } catch (Exception ee) {
        }
    }

    /**
     * Returns true when at least one setting has its low or high alarm enabled; a null or empty
     * list counts as no alarm.
     */
    public boolean IsOpenAlarm(List<AlarmSetting> list) {
        boolean ret = false;
        if(list == null || list.size() == 0)
            return ret;

        // Stops at the first enabled setting, since one is enough to count the list as open.
        for(AlarmSetting alarmSetting : list){
            if(alarmSetting.getH_Enable() || alarmSetting.getL_Enable()){
                ret = true;
                break;
            }
        }
        return ret;
    }
}
