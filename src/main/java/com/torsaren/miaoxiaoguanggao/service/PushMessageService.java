/*
 * Overrides three PushService callbacks. Each first passes its argument to the superclass, then
 * logs a string taken from it. Only the g_2 callback forwards its string to
 * MessageDispatcher.dispatch.
 */
package com.torsaren.miaoxiaoguanggao.service;

import android.content.Context;
import android.util.Log;

import be.a_2;
import be.b_2;
import be.g_2;

import com.coloros.mcssdk.PushService;
import com.torsaren.miaoxiaoguanggao.utils.MessageDispatcher;

public class PushMessageService extends PushService{

    @Override
    public void a(Context context, b_2 pushnotificationmessage) {
        super.a(context,pushnotificationmessage);
        Log.i("oppo_receive1",pushnotificationmessage.f());
    }

    @Override
    public void a(Context context, a_2 pushcommandmessage) {
        super.a(context,pushcommandmessage);
        Log.i("oppo_receive2",pushcommandmessage.a());
    }

    @Override
    public void a(Context context, g_2 pushtransmitmessage) {
        // This callback gives the superclass the application context; the other two pass the
        // context they receive.
        super.a(context.getApplicationContext(),pushtransmitmessage);

        String content = pushtransmitmessage.b();
        Log.i("oppo_receive3",content);
        MessageDispatcher.dispatch(context,content);

    }


}
