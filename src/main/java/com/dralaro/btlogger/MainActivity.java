/*
 * Drives the splash screen. It shows a language-specific image and a loading animation,
 * initialises the BLE and NFC managers, makes sure the needed permissions were asked for, and then
 * fetches publish information. Whether that fetch fails or succeeds, isNewVersion runs. If the
 * published version differs from the installed one, a dialog offers the download page, and every
 * choice leads to ToStart. ToStart initialises settings and then opens StartActivity after two
 * seconds, or closes this screen when settings cannot be initialised.
 */
package com.dralaro.btlogger;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.obvania.bluetooth.BleManager;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.utils.AppUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_pages.StartActivity;
import com.dralaro.btlogger.app_widgets.Loading.NewtonCradleLoading;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity {
    public final String TAG = "MainActivity";

    private NewtonCradleLoading newtonCradleLoading;

    /**
     * On SDK 30 and below, checkPermissions is meant to skip the two Bluetooth runtime permissions
     * in this list.
     */
    private String[] NeedPermissions = new String[]{"android.permission.CAMERA",
            "android.permission.BLUETOOTH_SCAN","android.permission.BLUETOOTH_CONNECT","android.permission.BLUETOOTH_ADVERTISE",
            "android.permission.ACCESS_COARSE_LOCATION","android.permission.ACCESS_FINE_LOCATION",
            "android.permission.RECEIVE_BOOT_COMPLETED",
            "android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"
            };
    /**
     * Makes sure the system request is made at most once per activity instance.
     */
    private boolean hasRequestPermission = false;
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        final View contentView = (ImageView) findViewById(R.id.fullscreen_content);
        // Any language other than "zh-CN" switches the image to the English one.
        if(!AppUtil.GetLanguage(this).equals("zh-CN"))
        {
            ((ImageView) contentView).setImageResource(R.mipmap.bootstrap_en_us);
        }

        newtonCradleLoading = (NewtonCradleLoading) findViewById(R.id.newton_cradle_loading);
        newtonCradleLoading.start();

        BleManager.getInstance().init(getApplication());
        NfcReaderManager.getInstance().init(getApplication());

        PermissionGranted();
    }

    public void PermissionGranted(){
        // When all permissions are held, the fetch starts at once. Otherwise the request goes out,
        // and the fetch starts from handlePermissionResult.
        if (checkPermissions(NeedPermissions)) {
            //获取发布信息,更新提示
            AppPublish.getXml(appPublishHandler);
        } else {
            if (!hasRequestPermission) {
                hasRequestPermission = true;
                // checkPermissions was just false, so applyPermissions goes to the system dialog
                // here.
                applyPermissions(NeedPermissions, 1);
            }
        }
    }

    @Override
    public boolean handlePermissionResult(int requestCode, boolean isGranted) {
        // The fetch runs whether or not the permissions were granted; isGranted is not read.
        if (requestCode == 1) {
            //获取发布信息,更新提示
            AppPublish.getXml(appPublishHandler);
        }
        // The base returns false, so BaseActivity also forwards the result to the framework.
        return super.handlePermissionResult(requestCode, isGranted);
    }

    /**
     * 获取发布信息处理
     */
    Handler appPublishHandler = new Handler() {
        // Created while the activity is constructed on the main thread, so its messages are
        // handled there. Both outcomes continue startup in the same way.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AppPublish.PARSEFAIL:
                    isNewVersion();
                    break;
                case AppPublish.PARSESUCCWSS:
                    isNewVersion();
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 是否为最新版本
     */
    public void isNewVersion()
    {
        try
        {
            // An empty PublishVersion, or one equal to the installed version, skips the dialog and
            // goes straight to ToStart below.
            if(!StringUtil.IsNullOrEmpty(AppPublish.PublishVersion)
                    &&!AppPublish.PublishVersion.equals(AppUtil.getVersion(this))){
                String publishDescription = "";
                // Index 1 is used for zh-CN and index 0 for every other language.
                if(AppUtil.GetLanguage(this).equals("zh-CN"))
                {
                    publishDescription = AppPublish.PublishDescription[1];
                }else{
                    publishDescription = AppPublish.PublishDescription[0];
                }

                AlertDialog.Builder importDialog = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.l_023) + ":" + getString(R.string.l_276))
                        .setMessage(publishDescription)
                        .setNegativeButton(getString(R.string.l_277), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try
                                {
                                    // Opens the download page in a browser. If that fails, a toast
                                    // reports it and startup continues either way.
                                    Intent intent = new Intent();
                                    intent.setAction("android.intent.action.VIEW");
                                    Uri content_url = Uri.parse("https://downloads.example");
                                    intent.setData(content_url);
                                    startActivity(intent);//启动浏览器
                                }catch(Exception e){
                                    Toast.makeText(MainActivity.this, "Open url:https://downloads.example error", Toast.LENGTH_SHORT).show();
                                    LogUtil.e(TAG,"isNewVersion => "+e.toString());
                                }

                                ToStart();
                            }
                        }).setPositiveButton(getString(R.string.l_050), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ToStart();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ToStart();
                            }
                        });
                importDialog.show();
                // Returns so that ToStart runs only from the dialog callbacks and not also here.
                return;
            }
        }catch(Exception e){
            // Any exception while checking or building the dialog falls through to ToStart, so
            // startup is not blocked.
            LogUtil.e(TAG,"isNewVersion => "+e.toString());
        }
        ToStart();
    }

    /**
     * 初始化并进入启动页
     */
    public void ToStart()
    {
        //初始化应用程序
        Boolean appEnv = AppBase.InitSetting(getApplication());
        // Settings could not be initialised: show the l_009 message and close this activity
        // without going on.
        if(!appEnv)
        {
            Toast.makeText(this, R.string.l_009, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        AppConfig.InitConfig();
        // The task runs on the timer's background thread after 2000 ms. It opens StartActivity and
        // finishes this one.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(MainActivity.this, StartActivity.class);
                startActivity(mainIntent);
                MainActivity.this.finish();
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a pending navigation from firing after this activity is gone. timer
        // stays null if ToStart was never reached or returned early.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }
}
