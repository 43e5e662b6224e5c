// Stand-in for the vivo push SDK (a push service run from its maker's servers): the receiver
// base. A test delivers by calling the callbacks, or by sending the broadcast the manifest routes
// here, "com.vivo.pushclient.action.RECEIVE", with extra "reg_id" (-> onReceiveRegId) or
// "content" (-> onNotificationMessageClicked).
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public abstract class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("reg_id")) {
            onReceiveRegId(context, intent.getStringExtra("reg_id"));
        } else if (intent.hasExtra("content")) {
            onNotificationMessageClicked(context, new UPSNotificationMessage(intent.getStringExtra("content")));
        }
    }

    public abstract void onReceiveRegId(Context context, String regId);

    public abstract void onNotificationMessageClicked(Context context, UPSNotificationMessage msg);
}
