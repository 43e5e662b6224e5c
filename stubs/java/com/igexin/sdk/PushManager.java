// Stand-in for the Getui push SDK (a push service run from its maker's servers): once initialized,
// registerPushIntentService hands a client id (generated once per process) to the given service
// class, on the main looper, through its onReceiveClientId (the SDK would call it in that
// service; here a fresh instance gets the application context).
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();
    private final String clientId = UUID.randomUUID().toString().replace("-", "");
    private boolean initialized;

    public static PushManager getInstance() { return INSTANCE; }

    public void initialize(Context context, Class<?> userPushService) {
        initialized = true;
    }

    public void registerPushIntentService(Context context, final Class<? extends GTIntentService> serviceClass) {
        if (!initialized) return;
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                serviceClass.newInstance().dispatch(app, new Intent().putExtra("clientid", clientId));
            } catch (InstantiationException | IllegalAccessException e) {
                Log.e("PushManager", "cannot create " + serviceClass, e);
            }
        });
    }
}
