/*
 * Edits the outgoing-mail settings kept in the shared AppConfig.Mail object. On create, the form
 * is filled from any saved setting and the port is fixed at 25. GetMailSetting turns the form into
 * a MailSetting, or returns null if any field holds a comma. Both buttons store that result in
 * AppConfig.Mail and call SubmitChange. Test then also sends a text mail on a worker thread and
 * reports success or failure in a dialog on the UI thread.
 */
package com.dralaro.btlogger.app_pages;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.Model.MailSetting;
import com.dralaro.btlogger.app_code.Utils.MailUtil.SendMailUtil;

public class MailSettingActivity extends AppCompatActivity {

    private ImageView btnBack;
    private Switch switchIsOpen;
    private EditText etxtSMTP, etxtPort, etxtEmail, etxtPassword, etxtToMail;
    private Button btnTest, btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mail_setting);

        btnBack = (ImageView) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        switchIsOpen = (Switch) findViewById(R.id.switchIsOpen);
        etxtSMTP = (EditText) findViewById(R.id.etxtSMTP);
        etxtPort = (EditText) findViewById(R.id.etxtPort);
        etxtEmail = (EditText) findViewById(R.id.etxtEmail);
        etxtPassword = (EditText) findViewById(R.id.etxtPassword);
        etxtToMail = (EditText) findViewById(R.id.etxtToMail);
        btnTest = (Button) findViewById(R.id.btnTest);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null result means a field held a comma (a dialog has already been shown) or
                // reading the form threw, so nothing is saved or sent.
                MailSetting item = GetMailSetting();
                if (item != null) {
                    AppBase.ShowProgressDialog(MailSettingActivity.this, getString(R.string.l_337));
                    try {
                        // The entered setting is saved before sending because sendText receives no
                        // setting argument, so a test also commits the form values.
                        AppConfig.Mail = item;
                        AppConfig.SubmitChange();
                    } catch (Exception ex) {
                    }

                    // The send runs off the main thread because Android rejects network access on
                    // the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            // Any exception from sendText counts the same as a false return.
                            boolean result = false;
                            try {
                                result = SendMailUtil.sendText(
                                        AppBase.GetString(R.string.l_258),
                                        AppBase.GetString(R.string.l_259));
                            } catch (Exception ex) {
                                result = false;
                            }
                            final boolean sendResult = result;
                            // Closing the progress dialog and showing the result must happen on
                            // the UI thread, so both are posted back with runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppBase.CloseProgressDialog();
                                    if (sendResult) {
                                        AppBase.ShowDialog(MailSettingActivity.this,
                                                AppBase.GetString(R.string.l_260));
                                    } else {
                                        AppBase.ShowDialog(MailSettingActivity.this,
                                                AppBase.GetString(R.string.l_336));
                                    }
                                }
                            });
                        }
                    }).start();

                }

            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MailSetting mailSetting = GetMailSetting();
                if (mailSetting != null) {
                    AppConfig.Mail = mailSetting;
                    AppConfig.SubmitChange();
                    AppBase.ShowTips(AppBase.GetString(R.string.l_027));
                }
            }
        });


        // The port field only displays 25 and is disabled; GetMailSetting writes 25 regardless of
        // what the field shows.
        etxtPort.setText("25");
        etxtPort.setEnabled(false);
        // With no saved setting, the fields keep their layout defaults and the switch keeps its
        // initial state.
        if (AppConfig.Mail != null) {
            switchIsOpen.setChecked(AppConfig.Mail.isOpen());
            // Null getters are shown as empty strings rather than passed to setText.
            etxtSMTP.setText(AppConfig.Mail.getHOST() != null ? AppConfig.Mail.getHOST() : "");
            etxtEmail.setText(AppConfig.Mail.getEmail() != null ? AppConfig.Mail.getEmail() : "");
            etxtPassword.setText(AppConfig.Mail.getPassword() != null ? AppConfig.Mail.getPassword() : "");
            etxtToMail.setText(AppConfig.Mail.getToEmail() != null ? AppConfig.Mail.getToEmail() : "");
        }

    }

    /**
     * Builds a MailSetting from the switch and the four editable fields, or returns null. For
     * example, a host of "a,b" shows a dialog and returns null. Any exception while reading the
     * views also yields null.
     */
    public MailSetting GetMailSetting() {
        MailSetting item = null;
        try {
            // Only the host, sender, password and recipient fields are checked; the fixed port
            // field is not.
            if (etxtSMTP.getText().toString().indexOf(",") != -1
                    || etxtEmail.getText().toString().indexOf(",") != -1
                    || etxtPassword.getText().toString().indexOf(",") != -1
                    || etxtToMail.getText().toString().indexOf(",") != -1) {
                AppBase.ShowDialog(this, AppBase.GetString(R.string.l_256));
            } else {
                item = new MailSetting();
                item.setOpen(switchIsOpen.isChecked());
                item.setHOST(etxtSMTP.getText().toString());
                // The port is always stored as 25.
                item.setPORT(25);
                item.setEmail(etxtEmail.getText().toString());
                item.setPassword(etxtPassword.getText().toString());
                item.setToEmail(etxtToMail.getText().toString());
            }
        } catch (Exception ex) {
            item = null;
        }
        return item;
    }
}
