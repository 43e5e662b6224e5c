package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;
import android.content.Intent;

import com.torsaren.miaoxiaoguanggao.activity.OppoPushTranslateActivity;

/** Routes an OPPO push payload "<kind>|<id>" the way the other push receivers do. */
public class MessageDispatcher {
    /** OppoPushTranslateActivity reads the payload from "message" and opens the matching screen. */
    public static void dispatch(Context context, String content) {
        Intent intent = new Intent(context, OppoPushTranslateActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", content);
        context.startActivity(intent);
    }
}
