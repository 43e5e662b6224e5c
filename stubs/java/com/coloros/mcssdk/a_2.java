// Stand-in for the OPPO push SDK (mcssdk; a push service run from its maker's servers): the push
// manager, named as the code calls it: a(Context) is-supported (true), c() the instance, and
// a(context, appKey, appSecret, callback) registers, answering callback.a(0, regId) on the main
// looper with a reg id generated once per process.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import bd.c_2;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private static final String REG_ID = UUID.randomUUID().toString().replace("-", "");

    public static boolean a(Context context) { return true; }

    public static a_2 c() { return INSTANCE; }

    public void a(Context context, String appKey, String appSecret, final c_2 callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.a(0, REG_ID));
    }
}
