/*
 * Runs a foreground service that repeats itself about once a minute. Each onStartCommand pushes
 * alerts for the devices in AppBase.AppAlarmDeviceList. It then sets an exact alarm whose
 * broadcast reaches AppBroadcastReceiver, which starts this service again. For each alarm device,
 * PushNotificationMessage builds one line of text, mails it on a separate thread and posts it as a
 * notification keyed by the device ID. The foreground notification and the alert notifications
 * share the channel created in onCreate.
 */
package com.dralaro.btlogger;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.SystemClock;

import com.obvania.utils.StringUtil;
import com.dralaro.btlogger.app_code.AppBase;
import com.dralaro.btlogger.app_code.AppConfig;
import com.dralaro.btlogger.app_code.LogUtil;
import com.dralaro.btlogger.app_code.Model.BroadcastDevice;
import com.dralaro.btlogger.app_code.Utils.MailUtil.SendMailUtil;
import com.dralaro.btlogger.app_pages.RegisteredDeviceActivity;

public class LongRunningService extends Service {
    public final String TAG = "LongRunningService";

    /**
     * Set in onCreate. It stays null if that setup throws early, and Notification then posts
     * nothing.
     */
    NotificationManager notificationManager;
    /**
     * Channel ID used by the foreground notification and by every alert notification.
     */
    String notificationId = "1";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        LogUtil.i(TAG, "LongRunningService 启动");
        try
        {
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // High importance lets alerts on this channel make sound and pop up.
            NotificationChannel notificationChannel = new NotificationChannel(notificationId, AppBase.GetString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this);
            builder.setChannelId(notificationId);

            Notification notification = builder.build();
            // The foreground notification has no content; it only keeps the service in the
            // foreground.
            startForeground(1, notification);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "LongRunningService onCreate = >" + e.toString());
        }
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.i(TAG, "onStartCommand ");
        // Alerts for this round go out first. PushAlarm catches its own failures, so the
        // scheduling below still runs.
        OnTrigger();
        try
        {
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            // 60 * 1000 ms is one minute, the spacing between rounds.
            int anHour = 60 * 1000;
            Intent alarmIntent = new Intent(this,AppBroadcastReceiver.class);
            // Request code 0 with the same intent yields the same PendingIntent each time, so each
            // new alarm replaces the pending one instead of adding another.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, alarmIntent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device; AllowWhileIdle lets
            // the alarm fire during Doze.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + anHour, pendingIntent);
        }catch(Exception e)
        {
            LogUtil.e(TAG, "onStartCommand = >" + e.toString());
        }

        // Returns the Service default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        LogUtil.i(TAG, "LongRunningService 关闭");
        super.onDestroy();
    }

    /**
     * Created on the first trigger and reused by later rounds.
     */
    private PushNotificationMessage _pushMessage = null;
    public void OnTrigger(){
        // With notifications turned off in AppConfig nothing is sent, but the alarm chain keeps
        // running.
        if(AppConfig.IsOpenNotification)
        {
            if(_pushMessage == null)
            {
                _pushMessage = new PushNotificationMessage();
            }

            // Each round re-sends for every device still in the list, so a listed device alerts
            // once a minute until it is removed.
            if(AppBase.AppAlarmDeviceList!=null&&AppBase.AppAlarmDeviceList.size()>0)
            {
                for(BroadcastDevice device: AppBase.AppAlarmDeviceList)
                {
                    _pushMessage.PushAlarm(device);
                }
            }
        }
    }

    /**
     * Inner, not static, so it can use the service's context, notificationManager and
     * notificationId.
     */
    @SuppressLint("WrongConstant")
    public class PushNotificationMessage
    {
        public String TAG = "PushNotificationMessage";
        public PushNotificationMessage(){

        }

        public void PushAlarm(BroadcastDevice device){
            try
            {
                // Builds text such as "Name(ID) <l_045>:<temperature>,<l_109>|<l_311>,<l_168> :
                // <time>". The name part is left out when it is empty.
                String message = "";

                if(!StringUtil.IsNullOrEmpty(device.getName()))
                {
                    message += device.getName();
                }

                message += "(" + device.getID()+") ";
                message += AppBase.GetString(R.string.l_045) + ":" + AppBase.GetShowStringTemperature(device.getTemperature(),device.getTemperatureUnitTypeID()) + ",";

                // Slot 0 picks one of three texts for the values 1, 2 or 3. Any other value adds
                // nothing, so the comma after the temperature is followed directly by the next
                // part.
                if(device.getAlarmStatus()[0] == 1)
                {
                    message +=  AppBase.GetString(R.string.l_109);
                }else if(device.getAlarmStatus()[0] == 2)
                {
                    message += AppBase.GetString(R.string.l_110);
                }else if(device.getAlarmStatus()[0] == 3)
                {
                    message += AppBase.GetString(R.string.l_111);
                }

                // -1 in slot 1 means no second status. Otherwise the values 1 to 3 append "|" and
                // a text.
                if(device.getAlarmStatus()[1] != -1)
                {
                    if(device.getAlarmStatus()[1] == 1)
                    {
                        message += "|" + AppBase.GetString(R.string.l_311);
                    }
                    else if(device.getAlarmStatus()[1] == 2)
                    {
                        message +="|" + AppBase.GetString(R.string.l_312);
                    }else if(device.getAlarmStatus()[1] == 3)
                    {
                        message += "|" + AppBase.GetString(R.string.l_313);
                    }
                }

                message += ","+AppBase.GetString(R.string.l_168) +" : " + AppBase.GetShowDateTime(device.getLastActiveTime());

                // A copy the anonymous Runnable can capture, since message itself is reassigned.
                String sendAlarmMsg = message;
                try
                {
                    // The mail goes out on its own thread, so PushAlarm does not wait for it. This
                    // catch only covers creating and starting the thread.
                    Thread mThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            SendMailUtil.sendText(device.getID(), sendAlarmMsg);
                        }
                    });
                    mThread.start();
                }catch(Exception e)
                {
                    LogUtil.e(TAG, "PushAlarm: " + e.getMessage());
                }

                // Drops the first two characters of the ID and parses the rest, so an ID "XY0042"
                // gives notification ID 42. A device keeps the same ID, so a new alert replaces
                // its previous notification. A non-numeric remainder throws into the outer catch
                // after the mail has already started.
                int notifyId = Integer.parseInt(device.getID().substring(2));
                String notifyTitle = device.getID();

                {
                    Notification(notifyId,notifyTitle, sendAlarmMsg);
                }

            }catch(Exception e)
            {
                LogUtil.e(TAG, "PushAlarm: " + e.getMessage());
            }
        }

        /**
         * Posts one alert on the shared channel; tapping it opens RegisteredDeviceActivity.
         */
        public void Notification(int notifyId,String title,String content)
        {
            try {
                Notification.Builder builder =new Notification.Builder(getApplicationContext());
                Intent intent =new Intent(getApplicationContext(), RegisteredDeviceActivity.class);
                // Request code 0 means all alert notifications share one PendingIntent.
                PendingIntent pi = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setContentTitle(title)
                        .setContentText(content)
                        .setContentIntent(pi)
                        .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(),R.mipmap.ic_launcher))
                        .setDefaults(Notification.DEFAULT_SOUND| Notification.DEFAULT_VIBRATE);
                if(android.os.Build.VERSION.SDK_INT >=android.os.Build.VERSION_CODES.LOLLIPOP) {
                    //设置状态栏的通知图标
                    builder.setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setCategory(Notification.CATEGORY_MESSAGE)
                            .setSmallIcon(R.mipmap.ic_launcher) ;
                }
                builder.setChannelId(notificationId);
                // Null when onCreate failed; the alert then goes out only by mail.
                if (notificationManager != null) {
                    notificationManager.notify(notifyId, builder.build());
                }

            }catch(Exception e)
            {
                LogUtil.e(TAG, "Notification: " + e.getMessage());
            }
        }
    }
}
