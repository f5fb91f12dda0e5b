/*
 * Downloads a release manifest in XML on a background thread and parses the app version, date,
 * two-language description, download link and per-device firmware entries into static fields, then
 * reports the outcome to a Handler. Callers start getXml and read the fields only after the
 * PARSESUCCWSS message; a PARSEFAIL message covers network, status and parse failures.
 * getFirmwareVersion and getDfuDownloadUrl search the Firmwares list that the last successful
 * parse published. Base address, manifest and firmware paths all derive from baseUrl.
 */
package com.dralaro.btlogger.app_code;

import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.obvania.devices.DeviceType;
import com.dralaro.btlogger.app_code.Model.Firmware;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class AppPublish
{
    /**
     * Stored statically and read when the message is sent, so a second getXml call redirects an
     * earlier thread's message to the newer handler.
     */
    private static Handler _Handler;
    // 路径地址: the system property btlogger.publish points the release list and firmware at another server
    private static final String baseUrl = System.getProperty("btlogger.publish", "https://d.vendor.example/f/app/BTLogger/Android/");
    private static final String url = baseUrl + "app_publish.xml";
    public static String PublishVersion;
    public static String PublishDate;
    /**
     * Index 0 holds the en-US text and index 1 the zh-CN text.
     */
    public static String[] PublishDescription = new String[2];
    /**
     * Used until a manifest supplies its own PublishDownloadUrl element.
     */
    public static String PublishDownloadUrl = "https://d.vendor.example/f/app/BTLogger/Android/app.apk";
    /**
     * Replaced as a whole once parsing finishes, so readers see either the previous list or the
     * complete new one.
     */
    public static volatile List<Firmware> Firmwares = new ArrayList<>();
    /**
     * Values of Message.what sent to the handler.
     */
    public static final int PARSEFAIL = 0;
    public static final int PARSESUCCWSS = 1;

    /**
     * Returns at once; the result arrives later as a message on the given handler.
     */
    public static void getXml(Handler handler)
    {
        _Handler = handler;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                boolean pullType = false;
                try
                {
                    URL realUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
                    try
                    {
                    conn.setConnectTimeout(5 * 1000);
                    conn.setRequestMethod("GET");
                    // Any status other than 200 sends no success message and falls through to the
                    // failure message below.
                    if(conn.getResponseCode() == 200)
                    {
                        InputStream inputStream = conn.getInputStream();
                        // When parsing fails, the scalar fields already assigned during the parse
                        // keep their new values, but Firmwares is not replaced.
                        boolean parsed = pullXml(inputStream);
                        inputStream.close();
                        if(parsed)
                        {
                            pullType = true;
                            Message msg = new Message();
                            msg.what = PARSESUCCWSS;
                            _Handler.sendMessage(msg);
                        }
                    }
                    } finally
                    {
                        // Runs on success and on exception alike, so the connection is released
                        // before any failure message is sent.
                        conn.disconnect();
                    }
                } catch (Exception e)
                {

                }

                // Exceptions are swallowed above, so this flag is the only path to PARSEFAIL.
                if(!pullType)
                {
                    Message msg = new Message();
                    msg.what = PARSEFAIL;
                    _Handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Writes version, date, description and download URL as soon as their tags are met, and
     * publishes the firmware list only after the whole document has been read; returns false on
     * any parser exception.
     */
    private static boolean pullXml(InputStream inputStream)
    {
        try
        {
            // A local list that shadows the static field, so lookups never see a half-filled list.
            List<Firmware> Firmwares = new ArrayList<>();
            XmlPullParser parser = Xml.newPullParser();// 由android.util.Xml创建一个XmlPullParser实例
            parser.setInput(inputStream, "utf-8");// 设置输入流 并指明编码方式
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                // Null on text events; calling equals on the string literals keeps null names
                // safe.
                String name = parser.getName();
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        // The version comes from the element's first attribute, not from its text.
                        if("Version".equals(name))
                            PublishVersion = parser.getAttributeValue(0);
                        else if("PublishDate".equals(name))
                            PublishDate = parser.nextText();
                        else if("PublishDescription".equals(name))
                            PublishDescription = new String[2];
                        else if("en-US".equals(name))
                            PublishDescription[0] = parser.nextText();
                        else if("zh-CN".equals(name))
                            PublishDescription[1] = parser.nextText();
                        else if("PublishDownloadUrl".equals(name))
                            PublishDownloadUrl = parser.nextText();
                        else if("BT04".equals(name))
                        {
                            // Every device element follows this pattern: attribute 0 is the
                            // version and the text is a file name or full URL; e.g. a BT05 element
                            // with attribute "1.2" and text "x.zip" adds version "1.2" for BT05.
                            // Repeated elements for the same device all get added, but lookups
                            // return the first.
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT04;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT05".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT05;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT04B".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT04B;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT05B".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT05B;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT06".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT06;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT03".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT03;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("BT07".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.BT07;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        } else if("MTD801".equals(name))
                        {
                            Firmware firmware = new Firmware();
                            firmware.FirmwareVersion = parser.getAttributeValue(0);
                            firmware.FirmwareType = DeviceType.MTD801;
                            firmware.FirmwareName = parser.nextText();
                            Firmwares.add(firmware);
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if("Version".equals(name))
                        {
                        }
                        break;
                }
                // nextText has already moved the parser to the element's end tag, so this step
                // continues past it.
                eventType = parser.next();
            }
            AppPublish.Firmwares = Firmwares;
            return true;
        } catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns the first matching entry's version, or null when the device is absent or no manifest
     * has been parsed yet.
     */
    public static String getFirmwareVersion(DeviceType deviceType)
    {
        for(Firmware firmware : AppPublish.Firmwares)
        {
            if(firmware.FirmwareType == deviceType)
                return firmware.FirmwareVersion;
        }
        return null;
    }

    public static String getDfuDownloadUrl(DeviceType deviceType)
    {
        for(Firmware firmware : AppPublish.Firmwares)
        {
            if(firmware.FirmwareType == deviceType)
            {
                // The match looks for the scheme anywhere in the name; otherwise a relative name
                // such as "bt05.zip" becomes baseUrl + "DFU/bt05.zip".
                if(firmware.FirmwareName.indexOf("http://") > -1 || firmware.FirmwareName.indexOf("https://") > -1)
                    return firmware.FirmwareName;
                else
                    return baseUrl + "DFU/" + firmware.FirmwareName;
            }
        }
        return null;
    }
}
