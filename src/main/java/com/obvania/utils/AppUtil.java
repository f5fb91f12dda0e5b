package com.obvania.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Locale;

/**
 * Application and display helpers.
 */
public class AppUtil {

    public static int dip2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * versionName of this package; "" when it cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Current language as "lang-COUNTRY", e.g. "zh-CN" or "en-US".
     */
    public static String GetLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().getLocales().get(0);
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String getApplicationId(Context context) {
        return context.getPackageName();
    }
}
