/*
 * Logs each broadcast it receives and then starts LongRunningService, so any delivered intent
 * restarts or re-triggers that service, including the service's own one-minute alarm.
 */
package com.dralaro.btlogger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralaro.btlogger.app_code.LogUtil;

public class AppBroadcastReceiver extends BroadcastReceiver {
    public final String TAG = "AppBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        //这里可以写自己的逻辑 例如发送通知/启动指定的某个service服务等等
        //可以添加需要监听的广播类型，例如关机，开机，网络发生变化等
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            //开屏
            LogUtil.i(TAG, "onReceive: SCREEN_ON");
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            //锁屏
            LogUtil.i(TAG, "onReceive: SCREEN_OFF");
        }else{
            // The alarm intent from LongRunningService carries no action, so it lands here and
            // logs "onReceive: null".
            LogUtil.i(TAG, "onReceive: " + action);
        }

        // A failed start is only logged; the next broadcast tries again.
        try {
            Intent startServiceIntent = new Intent(context, LongRunningService.class);
            context.startService(startServiceIntent);

        } catch (Exception e) {
            LogUtil.e(TAG,"onReceive = >"+e.toString());
        }
    }
}
