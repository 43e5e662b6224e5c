// Stand-in for the Xiaomi push SDK (a push service run from its maker's servers): the receiver
// base, with the callbacks named as the code calls them:
//   a(Context, n_2) command result, b(Context, n_2) register result,
//   a(Context, o_2) notification arrived, b(Context, o_2) notification clicked,
//   c(Context, o_2) pass-through message.
// A test delivers by calling them, or by sending the broadcast the manifest routes here:
//   "com.xiaomi.mipush.RECEIVE_MESSAGE" with "command" (String), "command_args" (String list),
//       "result_code" (long) -> a(n_2), and b(n_2) for "register";
//   "com.xiaomi.mipush.RECEIVE_MESSAGE" with "content", "description" (String) and "clicked"
//       (boolean) -> b(o_2) when clicked, else c(o_2);
//   "com.xiaomi.mipush.MESSAGE_ARRIVED" with "content", "description" -> a(o_2).
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        o_2 message = new o_2(intent.getStringExtra("content"), intent.getStringExtra("description"));
        if (action.equals("com.xiaomi.mipush.MESSAGE_ARRIVED")) {
            a(context, message);
        } else if (action.equals("com.xiaomi.mipush.RECEIVE_MESSAGE")) {
            if (intent.hasExtra("command")) {
                n_2 command = new n_2(intent.getStringExtra("command"),
                        intent.getStringArrayListExtra("command_args"), intent.getLongExtra("result_code", 0L));
                a(context, command);
                if ("register".equals(command.a())) b(context, command);
            } else if (intent.getBooleanExtra("clicked", false)) {
                b(context, message);
            } else {
                c(context, message);
            }
        }
    }

    public void a(Context context, n_2 commandMessage) {
    }

    public void b(Context context, n_2 commandMessage) {
    }

    public void a(Context context, o_2 message) {
    }

    public void b(Context context, o_2 message) {
    }

    public void c(Context context, o_2 message) {
    }
}
