// Stand-in for the Getui push SDK (a push service run from its maker's servers): the app's
// IntentService for push callbacks. A test delivers a message by calling the callbacks directly,
// or by handing the service an intent with extras:
//   "clientid" (String)   -> onReceiveClientId
//   "payload" (byte[])    -> onReceiveMessageData (pass-through message)
//   "messageId", "taskId" (String) and "clicked" (boolean)
//                         -> onNotificationMessageClicked / onNotificationMessageArrived
package com.igexin.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends IntentService {
    public GTIntentService() {
        super("GTIntentService");
    }

    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

    public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) dispatch(this, intent);
    }

    void dispatch(Context context, Intent intent) {
        if (intent.hasExtra("clientid")) {
            onReceiveClientId(context, intent.getStringExtra("clientid"));
        } else if (intent.hasExtra("payload")) {
            onReceiveMessageData(context, new GTTransmitMessage(intent.getByteArrayExtra("payload")));
        } else if (intent.hasExtra("messageId")) {
            GTNotificationMessage msg = new GTNotificationMessage(intent.getStringExtra("messageId"),
                    intent.getStringExtra("taskId"));
            if (intent.getBooleanExtra("clicked", false)) onNotificationMessageClicked(context, msg);
            else onNotificationMessageArrived(context, msg);
        }
    }
}
