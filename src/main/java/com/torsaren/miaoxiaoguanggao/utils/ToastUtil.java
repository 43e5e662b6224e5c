package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    /** Shows a short toast. Must be called on the main thread. */
    public static void show(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /** Shows the error code that an AMap search callback reports, with its meaning if known. */
    public static void showerror(Context context, int rCode) {
        String text;
        switch (rCode) {
            case 1802:
                text = "连接超时";
                break;
            case 1804:
            case 1806:
                text = "网络连接异常，请检查网络";
                break;
            case 1001:
            case 1002:
            case 1008:
                text = "地图服务验证失败";
                break;
            default:
                text = "查询失败";
                break;
        }
        show(context, text + "，错误码:" + rCode);
    }
}
