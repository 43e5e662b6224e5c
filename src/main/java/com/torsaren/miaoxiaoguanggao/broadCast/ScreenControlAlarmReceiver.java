/*
 * Writes one fixed log line for every broadcast it receives; the intent and its action are
 * ignored.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenControlAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("haha","jjj");
    }
}
