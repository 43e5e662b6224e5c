// Stand-in for the vivo push SDK (a push service run from its maker's servers): turnOnPush
// answers state 0 on the main looper and, as the service does, sends a reg id (generated once per
// process) to the app's OpenClientPushMessageReceiver as a "com.vivo.pushclient.action.RECEIVE"
// broadcast with extra "reg_id".
package com.vivo.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private static final String REG_ID = UUID.randomUUID().toString().replace("-", "");
    private final Context context;

    private PushClient(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient(context);
        return instance;
    }

    public void initialize() {
    }

    public void turnOnPush(final IPushActionListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onStateChanged(0);
            context.sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE")
                    .setPackage(context.getPackageName()).putExtra("reg_id", REG_ID));
        });
    }
}
