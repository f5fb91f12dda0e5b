/*
 * Static logging front end in which i, d, e and w all route through log. log writes to Android
 * Logcat at the matching level when IsOpen is set, and when IsWriteToFile is also set it appends
 * the message to a per-level daily file under a Logs folder. Both flags are public mutable statics
 * read on every call.
 */
package com.dralaro.btlogger.app_code;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {
    public static boolean IsOpen = true;
    public static boolean IsWriteToFile = false;
    private static final String FolderPath = AppBase.RootFolderPath + "Logs" + File.separator;

    public static void i(String tag, String msg) {
        log("i", tag, msg);
    }

    public static void d(String tag, String msg) {
        log("d", tag, msg);
    }

    public static void e(String tag, String msg) {
        log("e", tag, msg);
    }

    public static void w(String tag, String msg) {
        log("w", tag, msg);
    }

    public static void log(String type, String tag, String msg) {
        if (IsOpen) {
            // Any type other than e, w, d or i is logged at verbose level.
            if (type.equals("e"))
                Log.e(tag, msg);
            else if (type.equals("w"))
                Log.w(tag, msg);
            else if (type.equals("d"))
                Log.d(tag, msg);
            else if (type.equals("i"))
                Log.i(tag, msg);
            else
                Log.v(tag, msg);

            // File output sits inside the IsOpen check, so clearing IsOpen stops both outputs.
            if (IsWriteToFile)
                writeLogToFile(type, tag, msg);
        }
    }

    /**
     * The file is named type_yyyyMMdd.log and opened in append mode. Only the time and message are
     * written; the tag is not. Write errors are reported to Logcat only.
     */
    private static void writeLogToFile(String type, String tag, String msg) {
        try {
            // A single timestamp feeds both the file name and the line prefix, so a line always
            // lands in the file for the same day as its prefix.
            Date nowTime = new Date();
            String needWriteFiel = new SimpleDateFormat("yyyyMMdd").format(nowTime);

            File tmp = new File(FolderPath);
            if (!tmp.exists()) tmp.mkdir();

            // Type e, for example, goes to e_ followed by the yyyyMMdd date and .log, so each
            // level gets its own file per day.
            String filePath = FolderPath + type + "_" + needWriteFiel + ".log";
            String needWriteMessage = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(nowTime) + " => " + msg;

            FileWriter fileWriter = new FileWriter(filePath, true);
            BufferedWriter writer = new BufferedWriter(fileWriter);

            // The finally block closes the writers even when the write fails, and the IOException
            // is then caught below.
            try {
                writer.write(needWriteMessage);
                writer.newLine();
            } finally {
                writer.close();
                fileWriter.close();
            }
        } catch (IOException e) {
            Log.e("LogUtil", "writeLogToFile: " + e.getMessage());
        }
    }
}
