/*
 * Runs app start-up. It initializes user sync, calls a_2.a().a(...) only in the main process, and
 * then sets up push by device maker. On Huawei it creates a notification channel, stores a
 * manufacturer flag and initializes HMSAgent; on vivo it initializes PushClient and turns push on.
 */
package com.torsaren.miaoxiaoguanggao.customview;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.util.Log;

import com.huawei.android.hms.agent.HMSAgent;
import com.sh.sdk.shareinstall.a_2;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import app.task.UserSyncHelper;

public class MyApplication extends Application {
    /**
     * Static strings that start empty; nothing in this class assigns them.
     */
    public static String sdtzdz = "";

    public static String SALT = "";

    @Override
    public void onCreate() {
        super.onCreate();
        UserSyncHelper.initUser(this);
        // Application.onCreate runs in every process of the app, so this call is limited to the
        // process whose name equals the package name. A failure is printed and start-up goes on.
        if (isMainProcess()) {
            try {
                a_2.a().a(getApplicationContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Manufacturer checks are exact, case-sensitive string matches, so at most one of the two
        // vendor branches runs.
        if (Build.MANUFACTURER.equals("HUAWEI")) {
            createNotificationChannel();
            // Stores "h" under the "manufacturer" key in preferences for other code to read.
            SpUtils.setString(getApplicationContext(), "manufacturer", "h");
            HMSAgent.init(this);

        }
        if (Build.MANUFACTURER.equals("vivo")) {
            Log.i("vivo_status", "哈哈哈哈");
            PushClient.getInstance(getApplicationContext()).initialize();
            // The listener only logs the state code the push client reports.
            PushClient.getInstance(getApplicationContext()).turnOnPush(new IPushActionListener() {
                @Override
                public void onStateChanged(int state) {
                    Log.i("vivo_status", state + "");
                }
            });
        }
    }

    //android8.0以上创建通知需要渠道
    private void createNotificationChannel() {
        // 创建NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26, so below that nothing is created; notifications
            // must name the id "0" to be posted to this channel.
            String id = "0";
            CharSequence name = "ad";
            String description = "推送一条信息";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            // 向notification manager 提交channel
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Finds this process among the running app processes by pid and reports whether its name
     * equals the package name; it returns false if the pid isn't listed.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }
}
