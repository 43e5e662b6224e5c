// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): the
// service that receives messages, with the callbacks named as the code overrides them:
// a(Context, be.b_2) app notification, a(Context, be.a_2) command, a(Context, be.g_2) transmitted
// data. A test delivers by calling them, or by starting the service with an intent carrying
// "type" (int: 4098 app notification, 4105 command, 4103 transmitted data) and "content" (String).
package com.coloros.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import be.a_2;
import be.b_2;
import be.g_2;

public class PushService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String content = intent.getStringExtra("content");
            switch (intent.getIntExtra("type", 0)) {
                case 4098: a(this, new b_2(content)); break;
                case 4105: a(this, new a_2(content)); break;
                case 4103: a(this, new g_2(content)); break;
                default: break;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void a(Context context, b_2 message) {
    }

    public void a(Context context, a_2 message) {
    }

    public void a(Context context, g_2 message) {
    }
}
