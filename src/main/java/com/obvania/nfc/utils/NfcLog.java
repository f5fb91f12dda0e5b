/*
 * Sends debug and error lines to android.util.Log under one fixed tag, dropping null messages, and
 * drops everything while isPrint is false.
 */
package com.obvania.nfc.utils;

import android.util.Log;

final public class NfcLog {

    public static boolean isPrint = true;

    private final static String defaultTag = "TzoneNfc";

    public static void d(String msg) {
        if (isPrint && msg != null)
            Log.d(defaultTag, msg);
    }

    public static void e(String msg) {
        if (isPrint && msg != null)
            Log.e(defaultTag, msg);
    }

}
