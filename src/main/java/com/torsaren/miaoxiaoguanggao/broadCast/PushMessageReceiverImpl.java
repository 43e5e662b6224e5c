/*
 * Receives push SDK callbacks and only logs them: the registration ID it is given, and the content
 * of each UPSNotificationMessage passed to onNotificationMessageClicked.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.Context;
import android.util.Log;

import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;

/**
 * vivo push通道
 */

public class PushMessageReceiverImpl extends OpenClientPushMessageReceiver {
    @Override
    public void onReceiveRegId(Context context, String s) {
        Log.i("PushMessageReceiverVivo", "onReceiveRegId regId = " + s);

    }

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        Log.i("PushMessageReceiverVivo", msg.getContent());
    }
}
