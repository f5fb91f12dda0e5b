/*
 * Holds app-wide settings as static fields, loads them from a text file under the app root folder
 * with one setting per line, writes them back, and pushes the connection settings into the
 * Bluetooth manager. InitConfig maps each line index to a fixed field; when no lines can be read
 * it writes the current defaults through SubmitChange instead. Both InitConfig and SubmitChange
 * finish in UpdateAppAllConfig, which clamps the connection values and re-initialises mail and
 * BLE. The write order in SubmitChange must stay in step with the line indices read in InitConfig.
 */
package com.dralaro.btlogger.app_code;

import com.obvania.bluetooth.BleManager;
import com.obvania.devices.TemperatureUnitType;
import com.dralaro.btlogger.app_code.Model.MailSetting;
import com.dralaro.btlogger.app_code.Utils.FileUtil;
import com.dralaro.btlogger.app_code.Utils.MailUtil.SendMailUtil;

import java.util.List;

public class AppConfig
{
    public static boolean PlayAlarm = false;
    public static boolean EnableTemperatureUnit = false;
    /**
     * Persisted as the enum ordinal and restored through values() only when the stored number lies
     * in 0..4.
     */
    public static TemperatureUnitType TemperatureUnitTypeID = TemperatureUnitType.C;
    public static boolean SystemTimeZone = true;
    public static int TimeZone = 0;
    public static boolean PDFShowData = true;
    public static boolean ExcelShowData = true;
    public static boolean IsOpenNotification = false;
    /**
     * Null means no mail settings; SubmitChange then writes an empty line at index 8 so the later
     * lines keep their positions.
     */
    public static MailSetting Mail = null;
    public static boolean IsRememberDevicePassword = true;
    public static int DateTimeFormat = 0;
    public static boolean IsOpenDFU = false;
    /**
     * Seconds; raised to at least 10 and converted to milliseconds in UpdateAppAllConfig.
     */
    public static int ConnectOverTime = 20;
    /**
     * Raised to at least 1 before it is handed to the BLE manager.
     */
    public static int ReConnectCount = 1;
    /**
     * Seconds between reconnect attempts; raised to at least 5 and multiplied by 1000.
     */
    public static int ReConnectInterval = 5;


    public static void InitConfig()
    {
        String filePath = AppBase.RootFolderPath + "AppConfig.dat";
        try
        {
            List<String> lines = FileUtil.ReadFile(filePath);
            // A null result leads to writing the in-memory defaults, which creates the file;
            // SubmitChange applies the configuration itself, so returning here skips nothing.
            if(lines == null)
            {
                SubmitChange();
                return;
            }
            // Each line is optional, so a shorter file still loads and missing settings keep their
            // defaults; boolean lines count as true only for 1, and a non-numeric boolean line
            // throws to the outer catch, which abandons the remaining lines.
            if(lines.size() > 0)
                AppConfig.PlayAlarm = Integer.parseInt(lines.get(0).toString().trim()) == 1;
            if(lines.size() > 1)
                AppConfig.EnableTemperatureUnit = Integer.parseInt(lines.get(1).toString().trim()) == 1;
            if(lines.size() > 2)
            {
                // The inner try limits a bad value to this one field; the line is not trimmed, so
                // surrounding spaces make the parse fail and the default stays.
                try
                {
                    int val = Integer.parseInt(lines.get(2).toString());
                    if(val >= 0 && val <= 4)
                        AppConfig.TemperatureUnitTypeID = TemperatureUnitType.values()[val];
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 3)
                AppConfig.SystemTimeZone = Integer.parseInt(lines.get(3).toString().trim()) == 1;
            if(lines.size() > 4)
            {
                try
                {
                    AppConfig.TimeZone = Integer.parseInt(lines.get(4).toString());
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 5)
                AppConfig.PDFShowData = Integer.parseInt(lines.get(5).toString().trim()) == 1;
            if(lines.size() > 6)
                AppConfig.ExcelShowData = Integer.parseInt(lines.get(6).toString().trim()) == 1;
            // The stored value is not parsed; whenever the line exists the flag is set to false.
            if(lines.size() > 7)
                AppConfig.IsOpenNotification = false;
            if(lines.size() > 8)
            {
                MailSetting mail = null;
                try
                {
                    // Fields in write order: enabled, host, port, SSL, sender, password,
                    // recipient; for example "1,h,465,1,..." gives open true, port 465 and SSL
                    // true. A value that contains a comma shifts every later field.
                    String[] props = lines.get(8).toString().split(",");
                    mail = new MailSetting();
                    if(props.length > 0)
                        mail.setOpen(Integer.parseInt(props[0]) == 1);
                    if(props.length > 1)
                        mail.setHOST(props[1]);
                    if(props.length > 2)
                        mail.setPORT(Integer.parseInt(props[2]));
                    // Accepts "1" as written by SubmitChange and also "true".
                    if(props.length > 3)
                        mail.setSSL("1".equals(props[3]) || Boolean.parseBoolean(props[3]));
                    if(props.length > 4)
                        mail.setEmail(props[4]);
                    if(props.length > 5)
                        mail.setPassword(props[5]);
                    if(props.length > 6)
                        mail.setToEmail(props[6]);
                } catch (Exception e)
                {

                }
                // The object is assigned even when a field fails to parse. An empty line saved
                // while Mail was null makes parseInt("") throw, so after reload Mail is a
                // MailSetting with default values rather than null.
                AppConfig.Mail = mail;
            }
            if(lines.size() > 9)
                IsRememberDevicePassword = Integer.parseInt(lines.get(9).toString().trim()) == 1;
            if(lines.size() > 10)
            {
                try
                {
                    AppConfig.DateTimeFormat = Integer.parseInt(lines.get(10).toString());
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 11)
                AppConfig.IsOpenDFU = Integer.parseInt(lines.get(11).toString().trim()) == 1;
            if(lines.size() > 12)
            {
                try
                {
                    AppConfig.ConnectOverTime = Integer.parseInt(lines.get(12).toString());
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 13)
            {
                try
                {
                    AppConfig.ReConnectCount = Integer.parseInt(lines.get(13).toString());
                } catch (Exception e)
                {

                }
            }
            if(lines.size() > 14)
            {
                try
                {
                    AppConfig.ReConnectInterval = Integer.parseInt(lines.get(14).toString());
                } catch (Exception e)
                {

                }
            }
        } catch (Exception e)
        {
            // Even after a failure, the values loaded so far are applied below.
            LogUtil.e("AppConfig", "InitConfig => " + e.toString());
        }
        UpdateAppAllConfig();
    }

    public static void SubmitChange()
    {
        try
        {
            String filePath = AppBase.RootFolderPath + "AppConfig.dat";
            String content = "";
            // Booleans are stored as 1/0 so that InitConfig can read them back with
            // Integer.parseInt.
            content += (AppConfig.PlayAlarm ? 1 : 0) + "\n";
            content += (AppConfig.EnableTemperatureUnit ? 1 : 0) + "\n";
            content += AppConfig.TemperatureUnitTypeID.ordinal() + "\n";
            content += (AppConfig.SystemTimeZone ? 1 : 0) + "\n";
            content += AppConfig.TimeZone + "\n";
            content += (AppConfig.PDFShowData ? 1 : 0) + "\n";
            content += (AppConfig.ExcelShowData ? 1 : 0) + "\n";
            content += (AppConfig.IsOpenNotification ? 1 : 0) + "\n";
            if(AppConfig.Mail != null)
            {
                content += (AppConfig.Mail.isOpen() ? 1 : 0) + ","; //0
                content += (AppConfig.Mail.getHOST() != null ? AppConfig.Mail.getHOST() : "") + ","; //1
                content += AppConfig.Mail.getPORT() + ","; //2
                content += (AppConfig.Mail.isSSL() ? 1 : 0) + ","; //3
                content += (AppConfig.Mail.getEmail() != null ? AppConfig.Mail.getEmail() : "") + ","; //4
                content += (AppConfig.Mail.getPassword() != null ? AppConfig.Mail.getPassword() : "") + ","; //5
                content += (AppConfig.Mail.getToEmail() != null ? AppConfig.Mail.getToEmail() : ""); //6
            }
            // Ends the mail line, or writes an empty one, so that indices 9 to 14 stay fixed.
            content += "\n";
            content += (IsRememberDevicePassword ? 1 : 0) + "\n";
            content += (DateTimeFormat) + "\n";
            content += (IsOpenDFU ? 1 : 0) + "\n";
            content += (ConnectOverTime) + "\n";
            content += (ReConnectCount) + "\n";
            content += (ReConnectInterval) + "\n";
            FileUtil.WriteFile(filePath, content);
            // The file receives the values before clamping; the clamped values are applied here
            // and again on the next load.
            UpdateAppAllConfig();
        } catch (Exception e)
        {
            LogUtil.e("AppConfig", "SubmitChange => " + e.toString());
        }
    }

    /**
     * Runs after every load and every save, so the clamps and the BLE settings always follow the
     * current fields.
     */
    private static void UpdateAppAllConfig()
    {
        if(AppConfig.Mail != null)
            SendMailUtil.Init(AppConfig.Mail);
        // The clamped values are written back into the fields, e.g. a stored ConnectOverTime of 3
        // becomes 10 and a 10000 ms timeout.
        if(ConnectOverTime < 10)
            ConnectOverTime = 10;
        if(ReConnectCount < 1)
            ReConnectCount = 1;
        if(ReConnectInterval < 5)
            ReConnectInterval = 5;
        // Seconds are converted to milliseconds here; the operation timeout is fixed at 5000 ms.
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(ReConnectCount, ReConnectInterval * 1000)
                .setConnectOverTime(ConnectOverTime * 1000)
                .setOperateTimeout(5000);
    }
}
