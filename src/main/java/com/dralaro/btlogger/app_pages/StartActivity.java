/*
 * The app's start screen: it sets up a sliding side menu and a device search panel, then sends
 * each tap to another activity. Menu entries and the scan icon open their pages. The scan icon's
 * result is written into the search box, and the submit button either opens a device scan or opens
 * one device by the typed ID. The static isExit flag and mHandler work together so that a single
 * back press only shows a tip and a second press within 2000 ms shuts the app down.
 */
package com.dralaro.btlogger.app_pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.utils.AppUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_widgets.SlidingMenu.SlidingMenu;
import com.zxing.activity.CaptureActivity;

public class StartActivity extends AppCompatActivity {
    /**
     * Static, so the value is shared by every instance of this activity. exit() sets it true on
     * the first back press and mHandler clears it 2000 ms later.
     */
    private static boolean isExit = false;
    private LinearLayout btnLogout;
    private LinearLayout layoutBluetooth;
    private Button btnSubmit;
    private ImageView CircleImageViewScan;
    private TextView txtAppVersion;
    private TextView txtRegistredDevices;
    private TextView txtHistory;
    private TextView txtSysSetting;
    private TextView txtAbout;
    private EditText txtSearch;
    private ImageView btnOptions;
    private SlidingMenu menu;
    private final String TAG = "StartActivity";
    protected int SelectDeviceType = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        // Runs after setContentView, because the findViewById lookups in PageInit need the
        // inflated layout.
        PageInit();
    }

    private void PageInit() {

        // The sliding menu is configured and attached to this activity, and its panel layout is
        // set last.
        menu = new SlidingMenu(this);
        menu.setMode(0);
        menu.setTouchModeAbove(1);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, 1);
        menu.setMenu(R.layout.activity_start_leftmenu);

        btnOptions = (ImageView) findViewById(R.id.btnOptions);
        txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
        txtRegistredDevices = (TextView) findViewById(R.id.txtRegistredDevices);
        txtHistory = (TextView) findViewById(R.id.txtHistory);
        txtSysSetting = (TextView) findViewById(R.id.txtSysSetting);
        txtAbout = (TextView) findViewById(R.id.txtAbout);
        btnLogout = (LinearLayout) findViewById(R.id.btnLogout);

        layoutBluetooth = (LinearLayout) findViewById(R.id.layoutBluetooth);
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        CircleImageViewScan = (ImageView) findViewById(R.id.CircleImageViewScan);
        btnSubmit = (Button) findViewById(R.id.btnSubmit);

        // The options icon acts as a toggle: it closes the menu if it is open and shows it if it
        // is closed.
        btnOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menu.isMenuShowing()) {
                    menu.toggle();
                } else {
                    menu.showMenu();
                }
            }
        });

        txtRegistredDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is disabled and then re-enabled 2000 ms later, so a quick double tap
                // cannot start the page twice. The delayed task also closes the side menu if it is
                // still open.
                txtRegistredDevices.setEnabled(false);
            Intent intent = new Intent(StartActivity.this, RegisteredDeviceActivity.class);
            // Request code 1 is not checked in onActivityResult, so whatever this page returns is
            // ignored. The same holds for request code 2 below.
            startActivityForResult(intent,1);
            txtRegistredDevices.postDelayed(new Runnable() {
                @Override
                public void run() {
                    txtRegistredDevices.setEnabled(true);
                    if (menu.isMenuShowing()) {
                        menu.toggle();
                    }
                }
            }, 2000);
            }
        });
        txtHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtHistory.setEnabled(false);
                Intent intent = new Intent(StartActivity.this, ReportActivity.class);
                startActivity(intent);
                txtHistory.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtHistory.setEnabled(true);
                    }
                }, 2000);
            }
        });
        txtSysSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtSysSetting.setEnabled(false);
                Intent intent = new Intent(StartActivity.this, SysSettingActivity.class);
                startActivityForResult(intent,2);
                txtSysSetting.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtSysSetting.setEnabled(true);
                    }
                }, 2000);
            }
        });
        txtAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtAbout.setEnabled(false);
                Intent intent = new Intent(StartActivity.this, AboutActivity.class);
                startActivity(intent);
                txtAbout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        txtAbout.setEnabled(true);
                    }
                }, 2000);
            }
        });
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation before quitting. The positive button ends the whole process with
                // System.exit(0). The negative button has a null listener, so it only dismisses
                // the dialog.
                new AlertDialog.Builder(StartActivity.this)
                        .setTitle(R.string.l_116)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(R.string.l_117)
                        .setPositiveButton(R.string.l_019,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        System.exit(0);
                                    }
                                }).setNegativeButton(R.string.l_050, null).show();
            }
        });
        CircleImageViewScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CircleImageViewScan.setEnabled(false);
                Intent intent = new Intent(StartActivity.this, CaptureActivity.class);
                // Request code 0 is the only one onActivityResult acts on, where the scanned text
                // is copied into txtSearch.
                startActivityForResult(intent, 0);
                CircleImageViewScan.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CircleImageViewScan.setEnabled(true);
                    }
                }, 2000);
            }
        });
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSubmit.setEnabled(false);
                // The text is not trimmed, so a single space counts as non-empty and is sent as
                // the ID.
                String value = txtSearch.getText().toString();
                // An empty box opens the scan page and re-enables the button at once, with no
                // delay. Otherwise the text goes to DeviceActivity under the "ID" key; for
                // example, typing A1B2 sends ID=A1B2, and the button stays disabled for 2000 ms.
                if(value.isEmpty()) {
                    Intent intent = new Intent(StartActivity.this, ScanDeviceActivity.class);
                    startActivity(intent);
                    btnSubmit.setEnabled(true);
                } else {
                    Intent intent = new Intent(StartActivity.this, DeviceActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("ID", value);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    btnSubmit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            btnSubmit.setEnabled(true);
                        }
                    }, 2000);
                }
            }
        });

        // Prefixes the version text with "v"; for example, if getVersion returns 1.2, the label
        // shows v1.2.
        String AppVersion = "v" + AppUtil.getVersion(this);
        txtAppVersion.setText(AppVersion);
        // The Bluetooth permission request is made only after all views and listeners are in
        // place.
        startBluetoothType();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A scan that is cancelled, or a result for any other request code, leaves the search box
        // as it is. A successful scan only fills in the box; the user still presses submit to open
        // the device.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String scanResult = bundle.getString("result");
            txtSearch.setText(scanResult);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // AppBase.destroy is also called from exit() before finish().
        AppBase.destroy();
    }

    protected void startBluetoothType() {
        AppBase.BluetoothPermissionRequest(this);
    }

    /**
     * Resets the exit flag once the double-press timeout has passed
     */
    Handler mHandler = new Handler() {
        // The message's content is ignored; any message that arrives clears the flag.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isExit = false;
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // For the back key, super.onKeyDown is skipped, so exit() decides whether to leave instead
        // of the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Press back twice to exit the app
     */
    private void exit() {
        try {
            // First press: show the tip and schedule the reset. For example, presses at 0 s and
            // 1.5 s exit the app, while a second press at 2.5 s finds the flag already cleared and
            // only shows the tip again.
            if (!isExit) {
                isExit = true;
                AppBase.ShowTips(getString(R.string.l_118));
                mHandler.sendEmptyMessageDelayed(0, 2000);
            } else {
                // Second press inside the window: release AppBase, finish the activity, and then
                // end the process.
                AppBase.destroy();
                finish();
                System.exit(0);
            }
        } catch (Exception e) {
            // Any failure while exiting is logged under TAG and swallowed, so the activity stays
            // open.
            LogUtil.e(TAG, "exit: " + e.getMessage());
        }
    }
}
