/*
 * Downloads a URL over HTTP GET into a file, either returning success as a boolean or reporting
 * start, progress, success and failure through a callback. Both methods read the whole response
 * into memory and create the file only after the stream ends, so a failed read never opens the
 * target file. Only an HTTP 200 response counts; other status codes and exceptions end in false or
 * onFail.
 */
package com.dralaro.btlogger.app_code.Utils;

import com.dralaro.btlogger.app_code.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

public class DownloadFileUtil {
    public static boolean GetDownloadFile(String address, File file) {
        try {
            URL urlPodcast = new URL(address);//用这个URL类来获取下载地址
            HttpURLConnection connection = (HttpURLConnection) urlPodcast.openConnection();
            connection.setRequestMethod("GET");
            // Any status other than 200, including redirects, skips the body and falls through to
            // return false.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream stream = connection.getInputStream();
                ByteArrayOutputStream byteos = new ByteArrayOutputStream();
                byte[] buff = new byte[1024];
                int len = 0;
                try {
                    while ((len = stream.read(buff)) != -1) {
                        byteos.write(buff, 0, len);
                    }
                } finally {
                    stream.close();
                    connection.disconnect();
                }
                byteos.close();
                byte[] data = byteos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data);
                fos.close();
                return true;
            }
        } catch (Exception e) {
            LogUtil.e("DownloadFileUtil", "GetDownloadFile: " + e.getMessage());
        }
        return false;
    }

    /**
     * Runs on the calling thread despite its name. onFail is sent for a non-200 response and,
     * after it is logged, for an exception.
     */
    public static void GetAsyncDownloadFile(String address, File file, AsyncDownloadFileCallback callback) {
        try {
            Date now = new Date();
            URL urlPodcast = new URL(address);//用这个URL类来获取下载地址
            HttpURLConnection connection = (HttpURLConnection) urlPodcast.openConnection();
            connection.setRequestMethod("GET");
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                if (callback != null) callback.onStarted();
                InputStream stream = connection.getInputStream();
                // This is -1 when the server sends no Content-Length, which makes every interim
                // percent 0.
                int length = connection.getContentLength();

                ByteArrayOutputStream byteos = new ByteArrayOutputStream();
                Date dt = new Date();
                long ls = 0;
                byte[] buff = new byte[1024];
                int len = 0;
                try {
                    while ((len = stream.read(buff)) != -1) {
                        byteos.write(buff, 0, len);
                        long interval = new Date().getTime() - dt.getTime();
                        // Progress is reported at most once per elapsed second; since interval
                        // exceeds 1000 here, interval / 1000 is at least 1 and the speed division
                        // cannot hit zero.
                        if (interval > 1000) {
                            long received = byteos.size();
                            int progress = length > 0 ? (int) ((float) received / (float) length * 100f) : 0;
                            // Gives KB per whole second with integer division: 204800 new bytes
                            // over 1500 ms gives 200 / 1 = 200.
                            int speed = (int) ((received - ls) / 1024 / (interval / 1000));
                            if (callback != null) callback.onProgress(progress, speed);
                            dt = new Date();
                            // 已接收的字节数（文件要到下载结束才写入）
                            ls = received;
                        }
                        // Pauses after every chunk, which slows the download; an interrupt here
                        // lands in the catch and becomes onFail.
                        Thread.sleep(10);
                    }
                } finally {
                    stream.close();
                    connection.disconnect();
                }
                byteos.close();
                byte[] data = byteos.toByteArray();
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(data);
                fos.close();

                if (callback != null) {
                    long timeInterval = new Date().getTime() - now.getTime();
                    // 下载不足1秒时按1秒计算，避免除零
                    long seconds = Math.max(timeInterval / 1000, 1);
                    // Final speed uses the bytes actually read.
                    int speed = (int) ((data.length / 1024) / seconds);
                    // The average covers the whole call from before connecting, e.g. 5,242,880
                    // bytes over 2,500 ms gives 5120 KB / 2 s = 2560; 100 percent is sent even
                    // when no length was known.
                    callback.onProgress(100, speed);
                    callback.onSuccess();
                }
            } else {
                if (callback != null) callback.onFail();
            }
        } catch (Exception e) {
            LogUtil.e("DownloadFileUtil", "GetAsyncDownloadFile: " + e.getMessage());
            if (callback != null) callback.onFail();
        }
    }

    /**
     * Callbacks run on the thread that called GetAsyncDownloadFile; onStarted comes only after a
     * 200 response, and onFail can still follow onStarted if reading or writing throws.
     */
    public interface AsyncDownloadFileCallback {
        void onStarted();

        void onProgress(int percent, int speed);

        void onSuccess();

        void onFail();
    }
}
