// Stand-in for the ShareInstall SDK (an install-attribution service run from its maker's servers),
// named as the code calls it: a() the instance, a(Context) init, a(Intent, listener) hands the
// install parameters to the listener on the main looper. The parameters are the JSON string in
// the system property "shareinstall.params" ("{}" when unset).
package com.sh.sdk.shareinstall;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import app.callback.MessageListener;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    public static a_2 a() { return INSTANCE; }

    public void a(Context context) {
    }

    public void a(Intent intent, final MessageListener listener) {
        final String params = System.getProperty("shareinstall.params", "{}");
        new Handler(Looper.getMainLooper()).post(() -> listener.onMessage(params));
    }
}
