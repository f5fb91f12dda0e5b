/*
 * Shows the system settings screen and writes the chosen values back into the static AppConfig
 * fields. onCreate binds the views and wires the listeners, then calls initControl, which loads
 * AppConfig into the widgets and into the staged Config_* fields. The picker dialogs (time zone,
 * date format, connect timeout, reconnect count and interval) change only the staged fields and
 * their labels. Nothing reaches AppConfig until Save copies the widget states and staged fields
 * and calls AppConfig.SubmitChange. The profile and mail rows open ConfigActivity and
 * MailSettingActivity.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.devices.TemperatureUnitType;
import com.obvania.utils.DateUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;

public class SysSettingActivity extends AppCompatActivity {

    private ImageView btnBack;
    private Button btnSave;
    /**
     * The order of these five temperature-unit buttons matches TemperatureUnitType ordinals 0 to
     * 4. Save and initControl both rely on that order.
     */
    private RadioButton rbtn0, rbtn1, rbtn2, rbtn3, rbtn4;
    private LinearLayout linearLayoutConfigurationProfile;
    private Switch switchIsRememberDevicePassword, switchIsOpenDfu;
    private Switch switchIsSystemTimezone;
    private TextView txtTimeZone, txtTimeZoneSetting;
    private TextView txtDateTimeFormat, txtDateTimeFormatSetting;
    private Switch switchPDFData;
    private Switch switchExcelData;
    private LinearLayout linearLayoutMailSetting;
    private TextView txtConnectOverTime, txtConnectOverTimeSetting;

    /**
     * Staged values that Save writes back. initControl overwrites them from AppConfig.
     */
    private int Config_TimeZone = 0;
    private int Config_DateTimeFormat = 0;
    /**
     * These starting values hold only until initControl runs at the end of onCreate. For example,
     * the 20 here is replaced by AppConfig.ConnectOverTime.
     */
    private int Config_ConnectOverTime = 20;
    private int Config_ReConnectCount = 1;
    private int Config_ReConnectInterval = 5;
    /**
     * One field is shared by every picker dialog. Each item listener dismisses whatever dialog was
     * stored here last, which is the dialog that is showing.
     */
    private AlertDialog _AlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sys_setting);

        btnBack = this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SysSettingActivity.this.finish();//结束Activity
            }
        });

        btnSave = this.findViewById(R.id.btnSave);
        rbtn0 = this.findViewById(R.id.rbtnTemperatureUnit0);
        rbtn1 = this.findViewById(R.id.rbtnTemperatureUnit1);
        rbtn2 = this.findViewById(R.id.rbtn2);
        rbtn3 = this.findViewById(R.id.rbtn3);
        rbtn4 = this.findViewById(R.id.rbtn4);
        linearLayoutConfigurationProfile = this.findViewById(R.id.linearLayoutConfigurationProfile);
        switchIsRememberDevicePassword = this.findViewById(R.id.switchIsRememberDevicePassword);
        switchIsOpenDfu = this.findViewById(R.id.switchIsOpenDfu);

        switchIsSystemTimezone = this.findViewById(R.id.switchIsSystemTimezone);
        txtTimeZone = this.findViewById(R.id.txtTimeZone);
        txtTimeZoneSetting = this.findViewById(R.id.txtTimeZoneSetting);
        txtDateTimeFormat = this.findViewById(R.id.txtDateTimeFormat);
        txtDateTimeFormatSetting = this.findViewById(R.id.txtDateTimeFormatSetting);

        switchPDFData = this.findViewById(R.id.switchPDFData);
        switchExcelData = this.findViewById(R.id.switchExcelData);
        linearLayoutMailSetting = this.findViewById(R.id.linearLayoutMailSetting);

        txtConnectOverTime = this.findViewById(R.id.txtConnectOverTime);
        txtConnectOverTimeSetting = this.findViewById(R.id.txtConnectOverTimeSetting);

        btnBack.setOnClickListener(new View.OnClickListener() { //返回
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The index comes from the last checked button in rbtn1..rbtn4 order. If none
                    // of them is checked, it stays 0, which is rbtn0.
                    int index = 0;
                    if (rbtn1.isChecked()) index = 1;
                    if (rbtn2.isChecked()) index = 2;
                    if (rbtn3.isChecked()) index = 3;
                    if (rbtn4.isChecked()) index = 4;

                    // Maps the index back to the enum by ordinal. If the enum had fewer values
                    // than the index, the array access would throw and the catch below would show
                    // l_119 instead of l_027.
                    AppConfig.TemperatureUnitTypeID = TemperatureUnitType.values()[index];
                    AppConfig.EnableTemperatureUnit = true;

                    // The system-zone flag and the staged manual zone are saved independently, so
                    // a manual zone chosen earlier is kept even while the system zone is in use.
                    AppConfig.SystemTimeZone = switchIsSystemTimezone.isChecked();
                    AppConfig.TimeZone = Config_TimeZone;
                    AppConfig.DateTimeFormat = Config_DateTimeFormat;
                    AppConfig.PDFShowData = switchPDFData.isChecked();
                    AppConfig.ExcelShowData = switchExcelData.isChecked();
                    // Notifications are always saved as off, whatever was stored before.
                    AppConfig.IsOpenNotification = false;
                    AppConfig.IsRememberDevicePassword = switchIsRememberDevicePassword.isChecked();
                    AppConfig.IsOpenDFU = switchIsOpenDfu.isChecked();
                    AppConfig.ConnectOverTime = Config_ConnectOverTime;
                    AppConfig.ReConnectCount = Config_ReConnectCount;
                    AppConfig.ReConnectInterval = Config_ReConnectInterval;

                    // Only after every field is assigned is the change submitted. Any exception in
                    // the assignments or in SubmitChange ends in the l_119 tip.
                    AppConfig.SubmitChange();
                    AppBase.ShowTips(getString(R.string.l_027));
                } catch (Exception ex) {
                    AppBase.ShowTips(getString(R.string.l_119));
                }
            }
        });

        linearLayoutConfigurationProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the row disabled for 2000 ms so repeated taps during that time cannot
                // start a second ConfigActivity.
                linearLayoutConfigurationProfile.setEnabled(false);

                Intent intent = new Intent(SysSettingActivity.this, ConfigActivity.class);
                startActivity(intent);
                linearLayoutConfigurationProfile.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutConfigurationProfile.setEnabled(true);
                    }
                }, 2000);
            }
        });

        // Changes only the display. Config_TimeZone is not touched, so turning the switch off
        // shows the staged zone.
        switchIsSystemTimezone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                if (isChecked) {
                    txtTimeZone.setText(AppBase.GetShowTimeZone(DateUtil.GetSystemTimeZone()));
                    txtTimeZoneSetting.setVisibility(View.GONE);
                } else {
                    txtTimeZone.setText(AppBase.GetShowTimeZone(Config_TimeZone));
                    txtTimeZoneSetting.setVisibility(View.VISIBLE);
                }
            }
        });

        txtTimeZone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zone picker opens only when the system-zone switch is off. With the switch
                // on, the zone text is just a display of the system zone.
                if (!switchIsSystemTimezone.isChecked()) txtTimeZone_click();
            }
        });

        txtTimeZoneSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!switchIsSystemTimezone.isChecked()) txtTimeZone_click();
            }
        });

        txtDateTimeFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });

        txtDateTimeFormatSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtDateTimeFormat_click();
            }
        });

        linearLayoutMailSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same 2000 ms tap guard as the profile row, here for MailSettingActivity.
                linearLayoutMailSetting.setEnabled(false);
                Intent intent = new Intent(SysSettingActivity.this, MailSettingActivity.class);
                startActivity(intent);
                linearLayoutMailSetting.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        linearLayoutMailSetting.setEnabled(true);
                    }
                }, 2000);
            }
        });

        txtConnectOverTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtConnectOverTime_click();
            }
        });

        txtConnectOverTimeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtConnectOverTime_click();
            }
        });

        // Runs after all listeners are attached, so the setChecked calls inside initControl may
        // fire the time-zone switch listener.
        initControl();
    }

    /**
     * Copies the current AppConfig into the widgets and the staged fields. It must run after the
     * views are bound, because it dereferences every widget field.
     */
    public void initControl() {
        // Any ordinal outside 1 to 4 falls to default and checks rbtn0.
        switch (AppConfig.TemperatureUnitTypeID.ordinal()) {
            case 1:
                rbtn1.setChecked(true);
                break;
            case 2:
                rbtn2.setChecked(true);
                break;
            case 3:
                rbtn3.setChecked(true);
                break;
            case 4:
                rbtn4.setChecked(true);
                break;
            default:
                rbtn0.setChecked(true);
                break;
        }

        // Stages the stored manual zone before branching, so that in the system-zone case, turning
        // the switch off later shows that stored zone.
        Config_TimeZone = AppConfig.TimeZone;
        if (AppConfig.SystemTimeZone) {
            // If this changes the switch state, the listener fires and sets the same text and
            // visibility as the two lines below, so the result is the same either way.
            switchIsSystemTimezone.setChecked(true);

            txtTimeZone.setText(AppBase.GetShowTimeZone(DateUtil.GetSystemTimeZone()));
            txtTimeZoneSetting.setVisibility(View.GONE);
        } else {
            switchIsSystemTimezone.setChecked(false);

            Config_TimeZone = AppConfig.TimeZone;
            txtTimeZone.setText(AppBase.GetShowTimeZone(AppConfig.TimeZone));
            txtTimeZoneSetting.setVisibility(View.VISIBLE);
        }

        txtDateTimeFormatSetting.setVisibility(View.VISIBLE);
        // An array index here equals the stored DateTimeFormat value: 0, 1 or 2.
        String[] arr = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS", "YY/MM/DD HH:MM:SS"};
        // Under en-US, the stored format is kept when it is 1, and any other value becomes 0.
        // Every other language is forced to format 2, whatever was stored.
        if (AppBase.AppLanguage.equals("en-US")) {
            if (AppConfig.DateTimeFormat == 1) {
                Config_DateTimeFormat = 1;
                txtDateTimeFormat.setText(arr[1]);
            } else {
                Config_DateTimeFormat = 0;
                txtDateTimeFormat.setText(arr[0]);
            }
        } else {
            Config_DateTimeFormat = 2;
            txtDateTimeFormat.setText(arr[2]);
        }

        // Each switch takes its AppConfig flag directly, and Save reads it back unchanged.
        if (AppConfig.PDFShowData) switchPDFData.setChecked(true);
        else switchPDFData.setChecked(false);

        if (AppConfig.ExcelShowData) switchExcelData.setChecked(true);
        else switchExcelData.setChecked(false);

        if (AppConfig.IsRememberDevicePassword) switchIsRememberDevicePassword.setChecked(true);
        else switchIsRememberDevicePassword.setChecked(false);

        if (AppConfig.IsOpenDFU) switchIsOpenDfu.setChecked(true);
        else switchIsOpenDfu.setChecked(false);

        // The seconds suffix from l_093 is appended the same way the timeout picker builds its
        // labels. For example, a stored 20 shows as "20" followed by that suffix.
        String sec = AppBase.GetString(R.string.l_093);
        Config_ConnectOverTime = AppConfig.ConnectOverTime;
        txtConnectOverTime.setText(AppConfig.ConnectOverTime + sec);
        // Reconnect count and interval are staged with no label on this screen. They are still
        // saved on Save.
        Config_ReConnectCount = AppConfig.ReConnectCount;
        Config_ReConnectInterval = AppConfig.ReConnectInterval;
    }

    /**
     * Lists column 0 of each AppBase.TimeZone row as the choices, and stages column 1 of the
     * chosen row as the zone number.
     */
    public void txtTimeZone_click() {
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.l_039);
        final String[] strings = new String[AppBase.TimeZone.length];
        for (int i = 0; i < AppBase.TimeZone.length; i++) strings[i] = AppBase.TimeZone[i][0];

        _Builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // parseInt throws if column 1 of the chosen row is not an integer string, and
                // Config_TimeZone is then left unchanged.
                Config_TimeZone = Integer.parseInt(AppBase.TimeZone[which][1]);
                txtTimeZone.setText(strings[which]);
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = _Builder.create();
        _AlertDialog.show();
    }

    /**
     * The choices depend on the app language. zh-CN gets only format 2, and any other language
     * gets formats 0 and 1.
     */
    public void txtDateTimeFormat_click() {
        if (AppBase.AppLanguage.equals("zh-CN")) {
            AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
            _Builder.setTitle(R.string.l_040);
            final String[] strings = {"YY/MM/DD HH:MM:SS"};

            _Builder.setItems(strings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The single zh-CN item always stages format 2, which matches what initControl
                    // sets for non-en-US languages.
                    Config_DateTimeFormat = 2;
                    txtDateTimeFormat.setText(strings[0]);
                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = _Builder.create();
            _AlertDialog.show();
        } else {
            AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
            _Builder.setTitle(R.string.l_040);
            final String[] strings = {"MM/DD/YY HH:MM:SS", "DD/MM/YY HH:MM:SS"};

            _Builder.setItems(strings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The position in this two-item list is the format value itself: 0 for the
                    // first item, 1 for the second.
                    Config_DateTimeFormat = which;
                    txtDateTimeFormat.setText(strings[which]);
                    _AlertDialog.dismiss();
                }
            });

            _AlertDialog = _Builder.create();
            _AlertDialog.show();
        }
    }

    /**
     * Offers six fixed timeouts in seconds. The 20-second entry carries the default tag from
     * l_309.
     */
    public void txtConnectOverTime_click() {
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.l_306);
        final String sec = AppBase.GetString(R.string.l_093);
        final String defaultVal = "(" + AppBase.GetString(R.string.l_309) + ")";
        final String[] strings = {
                "10" + sec,
                "15" + sec,
                "20" + sec + defaultVal,
                "30" + sec,
                "45" + sec,
                "60" + sec};

        _Builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Strips the suffix, then the default tag, and parses the digits. For the third
                // item, removing sec from "20"+sec+defaultVal leaves "20"+defaultVal, then
                // removing defaultVal leaves "20", so 20 is staged.
                Config_ConnectOverTime = Integer.parseInt(strings[which].replace(sec, "").replace(defaultVal, ""));
                // The label drops only the default tag, so it reads number plus suffix, the same
                // form initControl uses.
                txtConnectOverTime.setText(strings[which].replace(defaultVal, ""));
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = _Builder.create();
        _AlertDialog.show();
    }

    /**
     * Stages a reconnect count taken directly from the tapped label's digits, for example "3"
     * stages 3. No label is updated.
     */
    public void txtReConnectCount_click() {
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.l_307);
        final String[] strings = {"1", "2", "3", "5", "10"};

        _Builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Config_ReConnectCount = Integer.parseInt(strings[which]);
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = _Builder.create();
        _AlertDialog.show();
    }

    /**
     * Stages a reconnect interval from six fixed second values. The 5-second entry is tagged as
     * the default.
     */
    public void txtReConnectInterval_click() {
        AlertDialog.Builder _Builder = new AlertDialog.Builder(this);
        _Builder.setTitle(R.string.l_308);
        final String sec = AppBase.GetString(R.string.l_093);
        final String defaultVal = "(" + AppBase.GetString(R.string.l_309) + ")";
        final String[] strings = {
                "3" + sec,
                "5" + sec + defaultVal,
                "10" + sec,
                "15" + sec,
                "30" + sec,
                "60" + sec};

        _Builder.setItems(strings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Parsed the same way as the timeout. "5"+sec+defaultVal becomes "5", so 5 is
                // staged.
                Config_ReConnectInterval = Integer.parseInt(strings[which].replace(sec, "").replace(defaultVal, ""));
                _AlertDialog.dismiss();
            }
        });

        _AlertDialog = _Builder.create();
        _AlertDialog.show();
    }

}
