/*
 * Keeps the app-wide state behind the logger app's screens in static fields: the Application
 * context, storage folder paths, and the in-memory lists of broadcast and alarming devices. It
 * also formats temperature, humidity, time zone, date and duration values for display, and wraps
 * toasts, dialogs, Bluetooth, location and NFC prompts. InitSetting must run first, because
 * GetString, ShowTips and the folder paths all read state it sets. The TimeZone table pairs each
 * "UTC ±h:mm" label with its offset in minutes, such as "UTC +5:30" with 330 (5·60+30).
 * AppDeviceUpdate keeps both device lists current as broadcasts arrive, and destroy releases the
 * report helper and the BLE manager.
 */
package com.dralaro.btlogger.app_code;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.widget.Toast;

import com.obvania.bluetooth.BleManager;
import com.obvania.bluetooth.data.BleDevice;
import com.obvania.devices.DeviceType;
import com.obvania.devices.TemperatureUnitType;
import com.obvania.nfc.NfcReaderManager;
import com.obvania.utils.AppUtil;
import com.obvania.utils.DateUtil;
import com.obvania.utils.StringUtil;
import com.obvania.utils.TemperatureUnitTypeUtil;
import com.dralaro.btlogger.R;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.app_code.Utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppBase
{
    /**
     * Log tag for the LogUtil calls in the report helper, device update and BLE methods.
     */
    private static final String TAG = "AppBase";

    /**
     * Compile-time flags that stay false in this code; any branch elsewhere that tests them is
     * fixed at build time.
     */
    public final static boolean IsFactory = false;
    public final static boolean IsBeta = false;
    /**
     * Application上下文
     */
    public static Application context = null;

    /**
     * 程序ID
     */
    public static String AppId;
    /**
     * 程序版本
     */
    public static String AppVersion = "";
    /**
     * APP语言
     */
    public static String AppLanguage = "en-US";
    /**
     * AppLatlng
     */
    public static String AppLatlng = "";
    /**
     * 程序根目录
     */
    public static String RootFolderPath;
    /**
     * 程序数据库目录
     */
    public static String DatabaseFolderPath;
    /**
     * 程序升级目录
     */
    public static String DfuFolderPath;
    /**
     * 程序报告目录
     */
    public static String ReportFolderPath;

    /**
     * 广播设备
     */
    public static List<BroadcastDevice> AppBroadcastDeviceList = new ArrayList<>();

    /**
     * 有告警的设备
     */
    public static List<BroadcastDevice> AppAlarmDeviceList = new ArrayList<>();

    /**
     * 时区
     */
    public static final String[][] TimeZone = new String[][]
            {
                    {"UTC -12:00", "-720"}, {"UTC -11:00", "-660"}, {"UTC -10:00", "-600"}, {"UTC -9:30", "-570"}, {"UTC -9:00", "-540"},
                    {"UTC -8:00", "-480"}, {"UTC -7:00", "-420"}, {"UTC -6:00", "-360"}, {"UTC -5:00", "-300"}, {"UTC -4:00", "-240"},
                    {"UTC -3:30", "-210"}, {"UTC -3:00", "-180"}, {"UTC -2:00", "-120"}, {"UTC -1:00", "-60"}, {"UTC +0:00", "0"},

                    {"UTC +1:00", "60"}, {"UTC +2:00", "120"}, {"UTC +3:00", "180"}, {"UTC +3:30", "210"}, {"UTC +4:00", "240"},
                    {"UTC +4:30", "270"}, {"UTC +5:00", "300"}, {"UTC +5:30", "330"}, {"UTC +5:45", "345"}, {"UTC +6:00", "360"},
                    {"UTC +6:30", "390"}, {"UTC +7:00", "420"}, {"UTC +8:00", "480"}, {"UTC +8:45", "525"}, {"UTC +9:00", "540"},

                    {"UTC +9:30", "570"}, {"UTC +10:00", "600"}, {"UTC +10:30", "630"}, {"UTC +11:00", "660"}, {"UTC +12:00", "720"},
                    {"UTC +12:45", "765"}, {"UTC +13:00", "780"}, {"UTC +14:00", "840"},
            };

    // region 初始化

    /**
     * 初始化
     *
     * @param _context: Application
     * @return boolean
     */
    public static boolean InitSetting(Application _context)
    {
        // With no Application there is nothing to read IDs, paths or strings from, so setup
        // reports failure without touching any static state.
        if (_context == null)
        {
            return false;
        }
        try
        {
            // The context is stored first because AppUtil, the folder paths and GetString all rely
            // on it; if a later step fails, the context and any fields set before it stay
            // assigned.
            context = _context;

            // 得到程序ID
            AppId = AppUtil.getApplicationId(context);
            // 得到程序版本
            AppVersion = AppUtil.getVersion(context);
            // 得到程序语言
            AppLanguage = AppUtil.GetLanguage(context);
            // 程序根目录
            RootFolderPath = context.getDataDir().getPath() + File.separator;
            // If the data folder cannot be read and written, the method returns false here,
            // leaving the DB and DFU paths unset while AppId, AppVersion and AppLanguage are
            // already filled in.
            if (!FileUtil.IsReadWritePermission(RootFolderPath))
            {
                return false;
            }
            // mkdir creates only this one level, which is enough because RootFolderPath already
            // exists as the app's data directory; its boolean result is not checked.
            DatabaseFolderPath = RootFolderPath + "DB" + File.separator;
            File file = new File(DatabaseFolderPath);
            if (!file.exists())
            {
                file.mkdir();
            }
            // 程序升级目录
            DfuFolderPath = RootFolderPath + "DFU" + File.separator;
            // The same File variable is reused for the firmware-update folder, which is created
            // the same way as the DB folder.
            file = new File(DfuFolderPath);
            if (!file.exists())
            {
                file.mkdir();
            }
            // 程序报告目录
            ReportFolderPath = context.getExternalCacheDir().getPath() + File.separator;
            // 广播设备
            AppBroadcastDeviceList.clear();
            // Both lists are cleared so that a repeated InitSetting does not add duplicates; only
            // the broadcast list is refilled from the cache, so the alarm list starts empty until
            // AppDeviceUpdate adds entries.
            AppAlarmDeviceList.clear();
            // Each cached device becomes a BroadcastDevice holding only its stored ID, MAC, name,
            // hardware type and version, so live readings arrive later through AppDeviceUpdate.
            List<DeviceInfoCache> deviceList = DeviceInfoCache.GetDeviceList();
            if (deviceList != null && deviceList.size() > 0)
            {
                for (DeviceInfoCache model : deviceList)
                {
                    BroadcastDevice broadcastDevice = new BroadcastDevice();
                    broadcastDevice.ID = model.getId();
                    broadcastDevice.Mac = model.getMac();
                    broadcastDevice.Name = model.getName();
                    broadcastDevice.HardwareType = model.getHardwareType();
                    broadcastDevice.Version = model.getVersion();

                    AppBroadcastDeviceList.add(broadcastDevice);
                }
            }

            // True is returned only when every step above has finished; getExternalCacheDir can
            // return null when external storage is unavailable, and the resulting exception ends
            // in the false return below.
            return true;
        } catch (Exception ex)
        {

        }
        return false;
    }

    // endregion

    // region private 温度

    private static String GetShowStringError(double data)
    {
        // Maps reading sentinels to short labels: -1001 gives "LO", -1002 gives "HI", and any
        // other value passed here gives "--".
        String error = "--";
        if (data == -1001)
        {
            error = "LO";
        }
        else if (data == -1002)
        {
            error = "HI";
        }
        return error;
    }

    // endregion

    // region public 温度

    /**
     * GetShowTemperature's display value as a number, for chart points, axes and limit lines.
     */
    public static float GetShowTemperatureValue(double temperature, TemperatureUnitType srcType)
    {
        // The value text must be numeric: NaN leaves it null and sentinel readings give "LO"/"HI",
        // so callers should pass only real readings above -1000.
        return Float.parseFloat(GetShowTemperature(temperature, srcType)[0]);
    }

    /**
     * 根据原温度获取不同的显示温度
     *
     * @param temperature: 温度
     * @param srcType:     原温度类型
     * @return String[]
     */
    public static String[] GetShowTemperature(double temperature, TemperatureUnitType srcType)
    {
        // The result is {value text, unit text}; for NaN both stay null, and an exception partway
        // through can leave only the first filled.
        String[] value = new String[2];
        try
        {
            if (!Double.isNaN(temperature))
            {
                if (temperature > -1000)
                {
                    // When a display unit is configured, the reading is shown in that unit;
                    // otherwise it keeps its source unit.
                    if (AppConfig.EnableTemperatureUnit)
                    {
                        if (AppConfig.TemperatureUnitTypeID == srcType)
                        {
                            value[0] = StringUtil.ToOneDecimalString(temperature);
                        }
                        else
                        {
                            // The conversion goes through Celsius: first the source value becomes
                            // Celsius, then a second helper built from that Celsius value gives
                            // the configured unit.
                            TemperatureUnitTypeUtil m1 = new TemperatureUnitTypeUtil();
                            double data = m1.GetCelsius(srcType, temperature);
                            TemperatureUnitTypeUtil m2 = new TemperatureUnitTypeUtil(data);
                            value[0] = StringUtil.ToOneDecimalString(m2.GetTemperature(AppConfig.TemperatureUnitTypeID));
                        }
                        value[1] = GetTemperatureUnit(AppConfig.TemperatureUnitTypeID);
                    }
                    else
                    {
                        value[0] = StringUtil.ToOneDecimalString(temperature);
                        value[1] = GetTemperatureUnit(srcType);
                    }
                }
                else
                {
                    // Sentinel readings become LO/HI/-- and always carry the source unit's symbol,
                    // even when a different display unit is configured.
                    value[0] = GetShowStringError(temperature);
                    value[1] = GetTemperatureUnit(srcType);
                }
            }
        } catch (Exception ex)
        {
        }
        return value;
    }

    /**
     * 获取温度字符串显示
     *
     * @param temperature: 温度
     * @param srcType:     原温度类型
     * @param deviceType:  设备类型
     * @return 温度字符串显示
     */
    public static String GetShowStringTemperature(double temperature, TemperatureUnitType srcType, DeviceType deviceType)
    {
        // Unlike GetShowTemperature, NaN gives "--" here instead of null parts.
        if (Double.isNaN(temperature))
        {
            return "--";
        }
        String msg = "";
        // For MTD801 devices, the resource string l_356 is appended in brackets, for example
        // "21.5℃[" + l_356 + "]".
        if (deviceType == DeviceType.MTD801)
        {
            String battery = GetString(R.string.l_356);
            if (temperature > -1000)
            {
                String[] value = GetShowTemperature(temperature, srcType);
                msg = value[0] + value[1] + "[" + battery + "]";
            }
            else
            {
                msg = GetShowStringError(temperature) + GetTemperatureUnit(srcType) + "[" + battery + "]";
            }
        }
        else
        {
            if (temperature > -1000)
            {
                String[] value = GetShowTemperature(temperature, srcType);
                msg = value[0] + value[1];
            }
            else
            {
                msg = GetShowStringError(temperature) + GetTemperatureUnit(srcType);
            }
        }
        return msg;
    }

    /**
     * 获取温度字符串显示
     *
     * @param temperature: 温度
     * @param type:        原温度类型
     * @return 温度字符串显示
     */
    public static String GetShowStringTemperature(double temperature, TemperatureUnitType type)
    {
        // Passing DeviceType.Unknown skips the MTD801 branch, so the result is just value plus
        // unit.
        return GetShowStringTemperature(temperature, type, DeviceType.Unknown);
    }

    /**
     * 获取温度字符串显示
     *
     * @param temperature1: 温度1
     * @param temperature2: 温度2
     * @param srcType:      原温度类型
     * @return 温度字符串显示
     */
    public static String GetShowStringTemperature(double temperature1, double temperature2, TemperatureUnitType srcType)
    {
        // Builds "first[l_356]/second[l_357]", for example "21.5℃[…]/--[…]" when the second
        // reading is NaN; each part handles NaN, sentinel and normal values on its own.
        String msg1 = "";
        if (!Double.isNaN(temperature1))
        {
            if (temperature1 > -1000)
            {
                String[] value = GetShowTemperature(temperature1, srcType);
                msg1 = value[0] + value[1] + "[" + GetString(R.string.l_356) + "]";
            }
            else
            {
                msg1 = GetShowStringError(temperature1) + GetTemperatureUnit(srcType) + "[" + GetString(R.string.l_356) + "]";
            }
        }
        else
        {
            msg1 = "--[" + GetString(R.string.l_356) + "]";
        }
        String msg2 = "";
        if (!Double.isNaN(temperature2))
        {
            if (temperature2 > -1000)
            {
                String[] value = GetShowTemperature(temperature2, srcType);
                msg2 = "/" + value[0] + value[1] + "[" + GetString(R.string.l_357) + "]";
            }
            else
            {
                msg2 = "/" + GetShowStringError(temperature2) + GetTemperatureUnit(srcType) + "[" + GetString(R.string.l_357) + "]";
            }
        }
        else
        {
            msg2 = "/" + "--" + "[" + GetString(R.string.l_357) + "]";
        }
        return msg1 + msg2;
    }

    // endregion

    // region public 湿度

    public static String[] GetShowHumidity(double humidity)
    {
        // Same shape as GetShowTemperature, but with "%" as the unit and no conversion: NaN leaves
        // both parts null, and sentinels map to LO/HI/--.
        String[] value = new String[2];
        try
        {
            if (!Double.isNaN(humidity))
            {
                if (humidity > -1000)
                {
                    value[0] = StringUtil.ToOneDecimalString(humidity);
                    value[1] = "%";
                }
                else
                {
                    value[0] = GetShowStringError(humidity);
                    value[1] = "%";
                }
            }
        } catch (Exception ex)
        {
        }
        return value;
    }

    /**
     * 获取湿度字符串显示
     *
     * @param humidity:   湿度
     * @param deviceType: 设备类型
     * @return 湿度字符串显示
     */
    public static String GetShowStringHumidity(double humidity, DeviceType deviceType)
    {
        if (Double.isNaN(humidity))
        {
            return "--";
        }
        String msg = "";
        // As with temperature, MTD801 readings get the bracketed l_356 label.
        if (deviceType == DeviceType.MTD801)
        {
            String battery = GetString(R.string.l_356);
            if (humidity > -1000)
            {
                String[] value = GetShowHumidity(humidity);
                msg = value[0] + value[1] + "[" + battery + "]";
            }
            else
            {
                msg = GetShowStringError(humidity) + "%" + "[" + battery + "]";
            }
        }
        else
        {
            if (humidity > -1000)
            {
                String[] value = GetShowHumidity(humidity);
                msg = value[0] + value[1];
            }
            else
            {
                msg = GetShowStringError(humidity) + "%";
            }
        }
        return msg;
    }

    // endregion

    // region Public 温度类型

    public static int GetAppTimeZone()
    {
        // The offset is in minutes, the same unit as the TimeZone table: either the system zone or
        // the configured AppConfig.TimeZone value.
        if (AppConfig.SystemTimeZone)
        {
            return DateUtil.GetSystemTimeZone();
        }
        else
        {
            return AppConfig.TimeZone;
        }
    }

    /**
     * 返回时间格式
     *
     * @return 时间格式
     */
    public static String GetDateTimeFormat()
    {
        // The date order depends on language: en-US gives day-first when AppConfig.DateTimeFormat
        // is 1 and month-first otherwise, and every other language gives year-first.
        if (AppLanguage.equals("en-US"))
        {
            if (AppConfig.DateTimeFormat == 1)
            {
                return "dd/MM/yyyy HH:mm:ss";
            }
            else
            {
                return "MM/dd/yyyy HH:mm:ss";
            }
        }
        else
        {
            return "yyyy/MM/dd HH:mm:ss";
        }
    }

    public static String GetShowDateTime(long lDateTime)
    {
        String sShowDateTime = "";

        try
        {
            if (AppConfig.SystemTimeZone)
            {
                return DateUtil.ToString(lDateTime, GetDateTimeFormat());
            }
            else
            {
                // Both offsets are turned from minutes into milliseconds as long values, because
                // the left operand is cast to long before the multiplication.
                long lTimeZone = (long) DateUtil.GetSystemTimeZone() * 60 * 1000;
                long lTempTimeZone = (long) AppConfig.TimeZone * 60 * 1000;
                // The timestamp is shifted by (configured − system) offset before formatting; for
                // example, system 480 and configured 60 gives 25,200,000 ms subtracted
                // (420·60·1000).
                return DateUtil.ToString(lDateTime - lTimeZone + lTempTimeZone, GetDateTimeFormat());
            }
        } catch (Exception ex)
        {
        }
        // Reached only when formatting throws, so the caller gets an empty string.
        return sShowDateTime;
    }

    /**
     * 返回当前温度单位
     *
     * @param type: 类型
     * @return 当前温度单位
     */
    public static String GetTemperatureUnit(TemperatureUnitType type)
    {
        // Celsius is the default, so any type not matched below, including null, shows "℃".
        String unit1 = "℃";
        if (type == TemperatureUnitType.F)
        {
            unit1 = "℉";
        }
        else if (type == TemperatureUnitType.K)
        {
            unit1 = "K";
        }
        else if (type == TemperatureUnitType.R)
        {
            unit1 = "°R";
        }
        else if (type == TemperatureUnitType.Re)
        {
            unit1 = "°Re";
        }
        return unit1;
    }

    /**
     * 显示时区
     *
     * @param TimeZone: 时区
     * @return 显示时区
     */
    public static String GetShowTimeZone(int TimeZone)
    {
        // Turns a minute offset into a label of the same shape as the TimeZone table; for example,
        // -330 gives sign "-", hour 5, and minute 330 − 300 = 30, so "UTC -5:30".
        String sShowTimeZone = "";
        try
        {
            String sUTCTimeZone = "UTC ";
            String plus = "";
            plus = "+";
            if (TimeZone < 0)
            {
                plus = "-";
            }

            int hour = Math.abs(TimeZone) / 60;

            // The minute part is the remainder after whole hours, written as a subtraction with
            // integer division, then padded to width two by StringUtil.PadRight.
            String minute = Math.abs(TimeZone) - Math.abs(TimeZone) / 60 * 60 + "";
            minute = StringUtil.PadRight(minute, 2);

            sShowTimeZone = sUTCTimeZone + plus + hour + ":" + minute;
        } catch (Exception ex)
        {
        }

        return sShowTimeZone;
    }

    /**
     * 将总秒数转为显示型
     *
     * @param sec 总秒数
     * @return 显示型
     */
    public static String GetTimeSpanString(int sec)
    {
        // DateUtil.GetTimeSpan is expected to return {days, hours, minutes, seconds}; a null
        // result or one of any other length gives "".
        String result = "";
        int[] timeSpan = DateUtil.GetTimeSpan(sec);
        if (timeSpan != null && timeSpan.length == 4)
        {
            // Days are shown only when non-zero, so 3,725 s gives hours, minutes and seconds only
            // (1h, 2m, 5s) with each number left-padded to two characters; each form ends with a
            // trailing space.
            if (timeSpan[0] > 0)
            {
                result = StringUtil.PadLeft(timeSpan[0] + "", 2) + "d " +
                        StringUtil.PadLeft(timeSpan[1] + "", 2) + "h " +
                        StringUtil.PadLeft(timeSpan[2] + "", 2) + "m " +
                        StringUtil.PadLeft(timeSpan[3] + "", 2) + "s " +
                        "";
            }
            else
            {
                result = StringUtil.PadLeft(timeSpan[1] + "", 2) + "h " +
                        StringUtil.PadLeft(timeSpan[2] + "", 2) + "m " +
                        StringUtil.PadLeft(timeSpan[3] + "", 2) + "s " +
                        "";
            }
        }
        return result;
    }

    // endregion

    // region public 资源

    /**
     * 提示
     *
     * @param string: 提示内容
     */
    public static void ShowTips(String string)
    {
        // Uses the stored Application context rather than an Activity, so it does nothing before
        // InitSetting, and any toast error is swallowed.
        try
        {
            if (context != null)
            {
                Toast toast = Toast.makeText(context, string, Toast.LENGTH_LONG);
                toast.setText(string);
                toast.show();
            }
        } catch (Exception ex)
        {
        }
    }

    /**
     * The parameter shadows the static Application field; an AlertDialog needs the window-backed
     * context the caller passes in.
     */
    public static void ShowDialog(Context context, String msg)
    {
        if (context != null)
        {
            try
            {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.l_023).setIcon(android.R.drawable.ic_dialog_info)
                        .setMessage(msg).setPositiveButton(R.string.l_019, null)
                        .show();
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * The two checks are independent, so one call can open both the Bluetooth enable request and
     * the location settings screen.
     */
    public static void BluetoothPermissionRequest(Context context)
    {
        if (context != null)
        {
            try
            {
                if (!BleManager.getInstance().isSupportBle() || !BleManager.getInstance().isBlueEnable())
                {
                    ShowTips(GetString(R.string.l_062));
                    context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
                }
                // The LocationManager comes from the static Application context, not from the
                // parameter, so it needs InitSetting to have run; if it has not, the exception is
                // caught and the location check is skipped.
                LocationManager locationManager = (LocationManager) AppBase.context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                {
                    ShowTips(GetString(R.string.l_002));
                    context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            } catch (Exception e)
            {
            }
        }
    }

    public static void NFCPermissionRequest(Context context)
    {
        if (context != null)
        {
            try
            {
                // With no NFC adapter, the user only gets a tip; with an adapter that is off, the
                // system NFC settings screen opens.
                NfcAdapter adapter = NfcReaderManager.getInstance().GetNfcAdapter();
                if (adapter == null)
                {
                    ShowTips(GetString(R.string.l_344));
                    return;
                }
                else
                {
                    if (!adapter.isEnabled())
                    {
                        context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    }
                }
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * The only progress dialog tracked, shared by every screen; showing a new one first dismisses
     * the old one through CloseProgressDialog.
     */
    private static ProgressDialog progressDialog = null;

    /**
     * 显示等待对话框
     *
     * @param message 消息
     */
    public static void ShowProgressDialog(Context context, String message)
    {
        ShowProgressDialog(context, false, message);
    }

    /**
     * 显示等待对话框
     *
     * @param canceledTouchOutside 是否可取消
     * @param message              消息
     */
    public static void ShowProgressDialog(Context context, boolean canceledTouchOutside, String message)
    {
        // Closing first means at most one tracked dialog is visible, even when calls from
        // different screens overlap.
        CloseProgressDialog();
        if (context != null)
        {
            try
            {
                new ProgressDialog(context);

                // The dialog is indeterminate (true), and canceledTouchOutside is passed as
                // ProgressDialog's cancelable argument.
                progressDialog = ProgressDialog.show(context, "", message, true, canceledTouchOutside, null);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * 关闭等待对话框
     */
    public static void CloseProgressDialog()
    {
        try
        {
            // The field is not cleared after dismiss, so a later call tests the same finished
            // dialog again; isShowing keeps that harmless.
            if (progressDialog != null && progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
        } catch (Exception ex)
        {
        }
    }

    public static String GetString(int id)
    {
        // Returns "" before InitSetting instead of throwing, which is why the formatting methods
        // still produce text, such as "[]" labels, without a context.
        return context != null ? context.getString(id) : "";
    }

    /**
     * 检测程序是否位于前台运行
     *
     * @param activity 活动
     * @return true, 位于前台运行
     */
    public static boolean isForeground(Activity activity)
    {
        // Uses the Activity's own fully qualified class name as the name to match.
        return isForeground(activity, activity.getClass().getName());
    }

    /**
     * 检测程序是否位于前台运行
     *
     * @param context   上下文
     * @param className 窗口名
     * @return true, 位于前台运行
     */
    public static boolean isForeground(Context context, String className)
    {
        if (context == null || StringUtil.IsNullOrEmpty(className))
        {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the newest task is asked for, and its top activity is compared by exact class name
        // with the given name.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        if (list != null && list.size() > 0)
        {
            ComponentName cpn = list.get(0).topActivity;
            if (className.equals(cpn.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取设备类型显示名称
     *
     * @param type: 设备类型
     * @return 设备类型显示名称
     */
    public static String GetDeviceType(DeviceType type)
    {
        // TempU06L80 has a fixed display name; every other enum name gets a space before each
        // capital L, so a name such as XL5 shows as "X L5".
        if (type == DeviceType.TempU06L80)
        {
            return "TempU06";
        }
        else
        {
            return type.toString().replace("L", " L");
        }
    }

    // endregion

    // region static 记录报告

    private static ReportHelper _ReportHelper = null;

    /**
     * 记录报告
     *
     * @return ReportHelper
     */
    public static ReportHelper getReportHelperInstance()
    {
        // Lazily creates a single ReportHelper kept in a static field; after destroy clears it,
        // the next call builds a new one.
        try
        {
            if (_ReportHelper == null)
            {
                _ReportHelper = new ReportHelper();
            }
        } catch (Exception ex)
        {
            LogUtil.e(TAG, "getReportHelperInstance: " + ex.toString());
        }
        return _ReportHelper;
    }

    // endregion

    // region static 公用

    public static void AppDeviceUpdate(BroadcastDevice model)
    {
        // Only devices already in the DeviceInfoCache list are handled; a broadcast from an
        // unknown MAC changes neither in-memory list.
        if (model == null)
        {
            return;
        }
        try
        {
            List<DeviceInfoCache> caches = DeviceInfoCache.GetDeviceList();
            if (caches != null && caches.size() > 0)
            {
                for (int index = 0; index < caches.size(); index++)
                {
                    DeviceInfoCache item = caches.get(index);
                    // MACs are compared with case-sensitive equals here, while GetBleDevice
                    // ignores case.
                    if (item.getMac().equals(model.getMac()))
                    {
                        // The cache is written only when the version differs: the record is
                        // reloaded by MAC and, if that load succeeds, its name and version are
                        // saved with SubmitChange.
                        if (!item.getVersion().equals(model.getVersion()))
                        {
                            DeviceInfoCache cache = new DeviceInfoCache(item.getMac());
                            if (cache.GetCache())
                            {
                                cache.setName(model.getName());
                                cache.setVersion(model.getVersion());

                                // 更新
                                cache.SubmitChange();
                            }
                        }

                        // 设备
                        int i = -1;
                        if (AppBroadcastDeviceList != null && AppBroadcastDeviceList.size() > 0)
                        {
                            for (int k = 0; k < AppBroadcastDeviceList.size(); k++)
                            {
                                if (AppBroadcastDeviceList.get(k).getMac().equals(model.getMac()))
                                {
                                    i = k;
                                    break;
                                }
                            }
                        }

                        // Upsert by MAC: a new device is appended, and a known one is replaced in
                        // place so its position in the list stays the same.
                        if (i == -1)
                        {
                            AppBroadcastDeviceList.add(model);
                        }
                        else
                        {
                            AppBroadcastDeviceList.set(i, model);
                        }

                        // 告警设备
                        int j = -1;
                        if (AppAlarmDeviceList != null && AppAlarmDeviceList.size() > 0)
                        {
                            for (int k = 0; k < AppAlarmDeviceList.size(); k++)
                            {
                                if (AppAlarmDeviceList.get(k).getMac().equals(model.getMac()))
                                {
                                    j = k;
                                    break;
                                }
                            }
                        }

                        int[] alarmStatus = model.getAlarmStatus();
                        // A device is kept in the alarm list while either of the first two
                        // alarm-status counts is positive, and removed once both are zero or less;
                        // this assumes the status array has at least two entries.
                        if (alarmStatus[0] > 0 || alarmStatus[1] > 0)
                        {
                            if (j == -1)
                            {
                                AppAlarmDeviceList.add(model);
                            }
                            else
                            {
                                AppAlarmDeviceList.set(j, model);
                            }
                        }
                        else
                        {
                            if (j > -1)
                            {
                                AppAlarmDeviceList.remove(j);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            LogUtil.e(TAG, "AppDeviceUpdate: " + ex.toString());
        }
    }

    // endregion

    // region static 设备操作
    public static BleDevice GetBleDevice(String mac)
    {
        try
        {
            // Searches only devices BleManager currently reports as connected; the MAC match
            // ignores case, and a null mac throws inside the try, so the method returns null.
            List<BleDevice> devices = BleManager.getInstance().getAllConnectedDevice();
            if (devices != null)
            {
                for (BleDevice item : devices)
                {
                    if (item.getMac().toUpperCase().equals(mac.toUpperCase()))
                    {
                        return item;
                    }
                }
            }
        } catch (Exception ex)
        {
            LogUtil.e(TAG, "GetBleDevice: " + ex.toString());
        }
        return null;
    }

    public static void RemoveBleDevice(BleDevice device)
    {
        if (device == null)
        {
            return;
        }
        try
        {
            LogUtil.i(TAG, "RemoveBleDevice: " + device.getName() + " " + device.getMac());
            // The disconnect is left to BleManager; any error is logged and not passed on to the
            // caller.
            BleManager.getInstance().disconnect(device);
        } catch (Exception ex)
        {
            LogUtil.e(TAG, "RemoveBleDevice: " + ex.toString());
        }
    }

    // endregion

    public static void destroy()
    {
        // The report helper is destroyed and its field cleared before the BLE manager is shut
        // down; the static lists and context are left as they are.
        if (_ReportHelper != null)
        {
            _ReportHelper.destroy();
            _ReportHelper = null;
        }
        BleManager.getInstance().destroy();
    }
}
