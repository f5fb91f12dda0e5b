package com.dralaro.btlogger.app_code.Utils;

import com.dralaro.btlogger.app_code.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Small text-file helpers for the app's .dat files. Files are UTF-8.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * True when the folder exists (it is created if missing) and can be read and written.
     */
    public static boolean IsReadWritePermission(String folderPath) {
        try {
            File folder = new File(folderPath);
            if (!folder.exists())
                folder.mkdirs();
            return folder.isDirectory() && folder.canRead() && folder.canWrite();
        } catch (Exception e) {
            LogUtil.e(TAG, "IsReadWritePermission => " + e.toString());
            return false;
        }
    }

    /**
     * Returns every line of the file, blank ones included, or null when the file is missing or
     * cannot be read.
     */
    public static List<String> ReadFile(String filePath) {
        File file = new File(filePath);
        if (!file.isFile())
            return null;
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null)
                lines.add(line);
            return lines;
        } catch (Exception e) {
            LogUtil.e(TAG, "ReadFile => " + e.toString());
            return null;
        }
    }

    /**
     * Replaces the file with the given text, creating its parent folders first.
     */
    public static boolean WriteFile(String filePath, String content) {
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8)) {
                writer.write(content == null ? "" : content);
            }
            return true;
        } catch (Exception e) {
            LogUtil.e(TAG, "WriteFile => " + e.toString());
            return false;
        }
    }

    public static boolean DeleteFile(String filePath) {
        try {
            File file = new File(filePath);
            return !file.exists() || file.delete();
        } catch (Exception e) {
            LogUtil.e(TAG, "DeleteFile => " + e.toString());
            return false;
        }
    }
}
