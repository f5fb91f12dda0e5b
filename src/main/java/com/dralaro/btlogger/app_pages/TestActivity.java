/*
 * Debug screen that, on first creation, opens BT05ConfigActivity with a fixed "Mac" extra. It also
 * holds a DataManager and a callback that chain device requests: a successful unlock with a valid
 * password sends SetConfig(0, 0), a successful config requests data info, that in turn requests
 * alarms, and a successful alarm read calls Receive(true). The remaining callbacks only log or do
 * nothing. There are helpers to write a one-paragraph PDF in an iText CJK font, and destruction
 * shuts the shared BleManager down.
 */
package com.dralaro.btlogger.app_pages;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.itextpdf.text.Document;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfWriter;
import com.obvania.bluetooth.BleManager;
import com.obvania.devices.AlarmSetting;
import com.obvania.devices.DeviceRecordType;
import com.obvania.devices.IDataCallback;
import com.obvania.devices.LoggingData;
import com.obvania.devices.bt05b.DataManager;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.LogUtil;

import java.io.FileOutputStream;
import java.util.List;

public class TestActivity extends AppCompatActivity {

    private final String TAG = "TestActivity";

    private static final String FolderPath=AppBase.RootFolderPath;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        Intent intent = new Intent(this, BT05ConfigActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("Mac", "00:11:22:33:44:55");
        intent.putExtras(bundle);
        // Skips the launch when the activity is recreated from saved state, so the config screen
        // is not opened again.
        if (savedInstanceState == null) {
            startActivity(intent);
        }
    }

    /**
     * Each activity instance creates its own DataManager, which the callback below drives.
     */
    DataManager dataManager=new DataManager();
    public IDataCallback dataCallback=new IDataCallback() {
        @Override
        public void onNotify(boolean success) {
            LogUtil.i(TAG,"onNotify: "+success);
        }

        @Override
        public void onUnlock(boolean success,boolean passwordValid) {
            LogUtil.i(TAG,"onUnlock: "+success);
            // The chain continues only when both the unlock and the password check succeed.
            if(success && passwordValid){
                dataManager.SetConfig(0L,0L);
            }
        }

        @Override
        public void onSetConfig(boolean success) {
            LogUtil.i(TAG,"onSetConfig: "+success);

            if(success){
                dataManager.RequestDataInfo();
            }
        }

        @Override
        public void onRequestDataInfo(boolean success, String[] strArray) {
            LogUtil.i(TAG,"onRequestDataInfo: "+success);
            if(success){
                dataManager.GetAlarm();
            }
        }

        @Override
        public void onGetLogStatus(boolean success, DeviceRecordType deviceRecordType) {

        }

        @Override
        public void onGetAlarm(boolean success, List<AlarmSetting> tempAlarmList, List<AlarmSetting> rhAlarmList, List<AlarmSetting> tempAlarmList1) {
            LogUtil.i(TAG,"onGetAlarm: "+success);

            // Only the first alarm list is logged; rhAlarmList and tempAlarmList1 are ignored, and tempAlarmList may be null.
            if(tempAlarmList!=null){
                for(int i=0;i<tempAlarmList.size();i++){
                    AlarmSetting alarmSetting=tempAlarmList.get(i);
                    LogUtil.i(TAG,"onGetAlarm: "+alarmSetting.L+" "+alarmSetting.H);
                }
            }

            // The alarm values are logged whatever success is; only the Receive call depends on
            // it.
            if(success)
                dataManager.Receive(true);

        }

        @Override
        public void onStart(boolean success) {

        }

        @Override
        public void onPassword(boolean success) {

        }

        @Override
        public void onFligthMode(boolean success) {

        }

        @Override
        public void onSetDateTime(boolean success) {

        }

        @Override
        public void onReceive(boolean success,boolean isOpen) {
            LogUtil.i(TAG,"onReceive: "+success+" isOpen:"+isOpen);
        }

        @Override
        public void onStop(boolean success) {

        }

        @Override
        public void onProgress(int length) {
            LogUtil.i(TAG,"progress: "+length);
        }

        @Override
        public void onData(List<LoggingData> dataList) {
            // Logs the item count, or an empty string for a null list.
            LogUtil.i(TAG,"onData: " +(dataList!=null?dataList.size():""));
        }

        @Override
        public void onMark(boolean success) {

        }

        @Override
        public void onClearFlash(boolean success) {

        }

        @Override
        public void onGetMark(boolean success, List<Integer> list) {

        }
    };

    /**
     * Writes one paragraph to filename in the font from setChineseFont and logs any error; close
     * sits after the try, so it is reached whether or not writing threw.
     */
    public void pdf(String title,String filename){
        Document doc=new Document();
        try{
            PdfWriter.getInstance(doc,new FileOutputStream(filename));
            doc.open();
            doc.add(new Paragraph("中国",setChineseFont()));
        }catch (Exception ex){
            LogUtil.e("Test","pdf: "+ex.toString());
        }
        doc.close();
    }
    public Font setChineseFont(){
        try{
            // STSong-Light with UniGB-UCS2-H is an iText CJK font and encoding pair, created here
            // without embedding and used at 12 points; on failure it logs the error and returns
            // null.
            BaseFont bFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false);
            Font fontChinese = new Font(bFont, 12, Font.NORMAL);
            return fontChinese;
        }catch (Exception ex){
            LogUtil.e("Test","setChineseFont: "+ex.toString());
            return null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects every BLE device before destroying the BleManager singleton.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }
}
