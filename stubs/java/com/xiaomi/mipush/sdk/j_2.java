// Stand-in for the Xiaomi push SDK (a push service run from its maker's servers): the client
// (MiPushClient), named as the code calls it. a(context, appId, appKey) registers: as the service
// does, it sends the result to the app's PushMessageReceiver as a
// "com.xiaomi.mipush.RECEIVE_MESSAGE" broadcast: command "register", argument a reg id generated
// once per process, result code 0.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class j_2 {
    private static final String REG_ID = UUID.randomUUID().toString().replace("-", "");

    public static void a(Context context, String appId, String appKey) {
        context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .setPackage(context.getPackageName())
                .putExtra("command", "register")
                .putStringArrayListExtra("command_args", new ArrayList<>(Collections.singletonList(REG_ID)))
                .putExtra("result_code", 0L));
    }
}
