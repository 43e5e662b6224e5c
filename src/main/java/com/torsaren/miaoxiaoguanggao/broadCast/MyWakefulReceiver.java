/*
 * On every broadcast, whatever its action, initializes PushManager and registers MyGeTuiService as
 * its intent service. It then wakes the screen with a short-lived wake lock and disables and at
 * once re-enables the keyguard. Finally it starts MyGeTuiService through startWakefulService.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.igexin.sdk.PushManager;
import com.torsaren.miaoxiaoguanggao.service.MyGeTuiService;

public class MyWakefulReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        PushManager.getInstance().initialize(context, null);
        PushManager.getInstance().registerPushIntentService(context, MyGeTuiService.class);

        //获取PowerManager的WakeLock对象,设置唤醒级别和标记tag
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP makes acquire() turn the screen on; the lock is released a few
        // lines later, so it holds the screen on only briefly.
        PowerManager.WakeLock wk = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.SCREEN_DIM_WAKE_LOCK,"bright");
//保持唤醒
        wk.acquire();
        //获取Keyguard的KeyguardLock对象.
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        //使用km获得KeyguardLock对象
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        //禁用显示锁盘
        kl.disableKeyguard();
        kl.reenableKeyguard();
        //释放wakeLock
        wk.release();
        Log.i("com.torsaren","dsddsds");
        Intent i = new Intent(context, MyGeTuiService.class);
        startWakefulService(context, i);
    }
}
