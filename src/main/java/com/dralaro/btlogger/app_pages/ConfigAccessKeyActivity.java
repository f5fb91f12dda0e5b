/*
 * Edits a device access key made of a six-digit numeric password and a level. onCreate reads
 * Password and Level as string extras and shapes the form by the sign of Level: 0 hides the key
 * fields, a positive value opens them for editing and a negative one locks the switch on with the
 * second level fixed. The confirm button checks the password, derives the level from the spinner
 * and returns both as string extras with RESULT_OK. The back button closes without setting a
 * result.
 */
package com.dralaro.btlogger.app_pages;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.LogUtil;

import java.util.regex.Pattern;

public class ConfigAccessKeyActivity extends AppCompatActivity {

    private final String TAG = "ConfigAccessKeyActivity";
    private ImageView btnBack;

    private LinearLayout layoutAccessKey;
    private Switch switchAccessKey;
    private EditText etxtPassword;
    private Spinner spinnerPasswordLevel;
    private Button btnConfirm;
    /**
     * Level 0 means no key and 1 or 2 are the spinner levels, while a negative value is the locked
     * mode; the confirm handler never changes a negative Level, so it goes back to the caller as
     * received.
     */
    public String Password = "";
    public int Level = 0 ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_access_key);

        //返回
        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        layoutAccessKey = (LinearLayout) findViewById(R.id.layoutAccessKey);
        switchAccessKey = (Switch) findViewById(R.id.switchAccessKey);
        etxtPassword = (EditText) findViewById(R.id.etxtPassword);
        spinnerPasswordLevel = (Spinner) findViewById(R.id.spinnerPasswordLevel);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);

        // Numeric password keyboard limited to six characters; the confirm check still enforces
        // exactly six digits.
        etxtPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        etxtPassword.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(6)});
        switchAccessKey.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutAccessKey.setVisibility(View.VISIBLE);
                    // Turning the switch on resets the choice to the first entry, Level 1; turning
                    // it off only hides the fields, and confirming then returns an empty password
                    // with Level "0".
                    spinnerPasswordLevel.setSelection(0);
                } else {
                    layoutAccessKey.setVisibility(View.GONE);
                }
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(switchAccessKey.isChecked()){
                    // Accepts exactly six digits: "12345" fails on length and "12a456" on the
                    // digit pattern, and either one shows the alert and keeps the page open with
                    // no result set.
                    if(StringUtil.IsNullOrEmpty(etxtPassword.getText().toString()) || etxtPassword.getText().toString().length()!=6 ||
                            !Pattern.matches("[0-9]+",etxtPassword.getText().toString())){
                        new AlertDialog.Builder(ConfigAccessKeyActivity.this)
                                .setTitle(R.string.l_023)
                                .setMessage(getString(R.string.l_046))
                                .setPositiveButton(R.string.l_019, null)
                                .show();
                        return;
                    }
                    ConfigAccessKeyActivity.this.Password = etxtPassword.getText().toString();
                    // Spinner position 0 gives Level 1 and position 1 gives Level 2; a negative
                    // Level is left as it is.
                    if(ConfigAccessKeyActivity.this.Level > -1){
                        ConfigAccessKeyActivity.this.Level = spinnerPasswordLevel.getSelectedItemPosition() + 1;
                    }
                }else{
                    ConfigAccessKeyActivity.this.Password = "";
                    if(ConfigAccessKeyActivity.this.Level > -1) {
                        ConfigAccessKeyActivity.this.Level = 0;
                    }
                }
                try {
                    Intent intent = new Intent();
                    Bundle bundle=new Bundle();
                    // An empty password always reports Level "0", whatever Level holds.
                    if(!StringUtil.IsNullOrEmpty(Password)){
                        bundle.putString("Password", ConfigAccessKeyActivity.this.Password);
                        bundle.putString("Level", ConfigAccessKeyActivity.this.Level + "");
                    }else{
                        bundle.putString("Password", "");
                        bundle.putString("Level", "0");
                    }
                    intent.putExtras(bundle);
                    ConfigAccessKeyActivity.this.setResult(RESULT_OK, intent);
                } catch(Exception ex) {
                    LogUtil.e(TAG, "onClick: " + ex.toString());
                }
                // finish runs even when building the result failed.
                finish();
            }
        });

        //绑定数据
        String[] arr = new String[]{getString(R.string.l_047),getString(R.string.l_048)};         //添加一个下拉列表数据
        //创建适配器
        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                R.layout.app_widgets_spinner_item, arr);
        //设置下拉列表的风格
        adapter.setDropDownViewResource(R.layout.app_widgets_spinner_dropdown_stytle);
        spinnerPasswordLevel.setAdapter(adapter);

        // Parse failures are ignored; Level then keeps 0, so the key fields stay hidden.
        try {
            Password = getIntent().getExtras().getString("Password");
            if(!StringUtil.IsNullOrEmpty(Password)){
                Password = Password.toUpperCase();
            }
            Level = Integer.parseInt(getIntent().getExtras().getString("Level"));
        } catch (Exception ex) { }
        //0为未配置授权
        //1为授权Level 1
        //2为授权Level 2
        if(Level == 0) {
            layoutAccessKey.setVisibility(View.GONE);
        }else if(Level > 0){ //已授权
            layoutAccessKey.setVisibility(View.VISIBLE);
            // setChecked fires the switch listener, which selects spinner position 0; the
            // setSelection below must come after it to restore the stored level, putting Level 1
            // at position 0 and Level 2 at position 1.
            switchAccessKey.setChecked(true);
            switchAccessKey.setEnabled(true);
            etxtPassword.setText(Password);
            spinnerPasswordLevel.setSelection(Level-1);
            spinnerPasswordLevel.setEnabled(true);
        }else if(Level < 0){ //灌装授权
            layoutAccessKey.setVisibility(View.VISIBLE);
            switchAccessKey.setChecked(true);
            // With the switch and spinner disabled, confirm always takes the validated-password
            // branch and keeps the negative Level.
            switchAccessKey.setEnabled(false);
            etxtPassword.setText(Password);
            spinnerPasswordLevel.setSelection(1); //固定为 Level2
            spinnerPasswordLevel.setEnabled(false);
        }
    }

}
