/*
 * Shows the about page: the installed version, read through AppUtil, and a button that appears
 * only when AppPublish holds a published version string different from it. Tapping that button
 * passes AppPublish.PublishDownloadUrl to whatever app handles a VIEW intent, and the back arrow
 * finishes the activity.
 */
package com.dralaro.btlogger.app_pages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvania.utils.AppUtil;
import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppPublish;
import com.dralaro.btlogger.app_code.LogUtil;

/**
 * 关于设置
 */
public class AboutActivity extends AppCompatActivity {
    public final String TAG = AboutActivity.class.getSimpleName();
    private ImageView btnBack;
    private TextView txtVersion;
    private Button btnNewVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        //返回
        btnBack=findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        txtVersion=findViewById(R.id.txtVersion);
        btnNewVersion=findViewById(R.id.txtNewVersion);
        btnNewVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is read when the button is tapped, not when the page is created.
                String DownLoadUrl= AppPublish.PublishDownloadUrl;
                // Any exception from parsing the link or starting the intent, such as no installed
                // app handling it, becomes a short toast plus an error log, and the page stays
                // open.
                try
                {
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse(DownLoadUrl);
                    intent.setData(content_url);
                    startActivity(intent);
                }
                catch (Exception error)
                {
                    Toast.makeText(AboutActivity.this, "Open url:" + DownLoadUrl+" error", Toast.LENGTH_SHORT).show();
                    LogUtil.e(TAG,error.toString());
                }
            }
        });
        //调用方法返回当前的版本号
        String version = AppUtil.getVersion(AboutActivity.this);
        //把版本号显示到TextView上
        txtVersion.setText("v" + version);
        // Hidden first, so it stays hidden unless the check below passes.
        btnNewVersion.setVisibility(View.GONE);
        // The test is plain string inequality, so any non-empty published value that differs from
        // the installed one, for example "1.2" against "1.2.0", shows the button.
        if(!StringUtil.IsNullOrEmpty(AppPublish.PublishVersion)&&!AppPublish.PublishVersion.equals(version)){
            btnNewVersion.setText(AppBase.GetString(R.string.l_277) + " v" +AppPublish.PublishVersion);
            btnNewVersion.setVisibility(View.VISIBLE);
        }
    }
}
