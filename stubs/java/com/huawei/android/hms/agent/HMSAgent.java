// Stand-in for the Huawei HMS push agent (a push service run from its maker's servers): connect
// answers 0; Push.getToken answers 0 (or -1000 before init/connect) and, as the service does, sends
// the token (generated once per process) to the app's PushReceiver as a
// "com.huawei.android.push.intent.REGISTRATION" broadcast with extras "device_token" and
// "belongId".
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

import java.util.UUID;

public final class HMSAgent {
    private static Context appContext;
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    private static final String TOKEN = UUID.randomUUID().toString().replace("-", "");

    public static boolean init(Application app) {
        appContext = app;
        return true;
    }

    public static void connect(Activity activity, final ConnectHandler handler) {
        appContext = activity.getApplicationContext();
        HANDLER.post(() -> handler.onConnect(0));
    }

    public static final class Push {
        public static void getToken(final GetTokenHandler handler) {
            final Context context = appContext;
            HANDLER.post(() -> {
                if (context == null) {
                    handler.onResult(-1000);
                    return;
                }
                handler.onResult(0);
                context.sendBroadcast(new Intent("com.huawei.android.push.intent.REGISTRATION")
                        .setPackage(context.getPackageName())
                        .putExtra("device_token", TOKEN)
                        .putExtra("belongId", "1"));
            });
        }
    }
}
