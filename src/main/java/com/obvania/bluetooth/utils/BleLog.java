/*
 * Writes to android.util.Log at four levels under one fixed tag; each call is dropped when isPrint
 * is false or the message is null.
 */
package com.obvania.bluetooth.utils;

import android.util.Log;

final public class BleLog {

    /**
     * A global switch read on every call with no synchronization; setting it false silences all
     * four methods at once.
     */
    public static boolean isPrint = true;

    private final static String defaultTag = "TzoneBle";

    public static void d(String msg) {
        if (isPrint && msg != null)
            Log.d(defaultTag, msg);
    }

    public static void i(String msg) {
        if (isPrint && msg != null)
            Log.i(defaultTag, msg);
    }

    public static void w(String msg) {
        if (isPrint && msg != null)
            Log.w(defaultTag, msg);
    }

    public static void e(String msg) {
        if (isPrint && msg != null)
            Log.e(defaultTag, msg);
    }

}
