package com.obvania.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Shares and opens files through the app's FileProvider (authority "&lt;package&gt;.fileprovider").
 */
public class OpenFileUtil {

    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * Opens the file with a viewer picked from a chooser; the MIME type comes from the extension.
     */
    public static void OpenFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(getUriForFile(context, file), GetMimeType(file.getName()));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The app's own viewers (PdfViewerActivity, CsvViewerActivity) read these two extras.
        intent.putExtra("filename", file.getName());
        intent.putExtra("filepath", file.getAbsolutePath());
        context.startActivity(Intent.createChooser(intent, file.getName()));
    }

    private static String GetMimeType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".pdf"))
            return "application/pdf";
        if (lower.endsWith(".xls"))
            return "application/vnd.ms-excel";
        if (lower.endsWith(".csv"))
            return "text/csv";
        return "*/*";
    }
}
