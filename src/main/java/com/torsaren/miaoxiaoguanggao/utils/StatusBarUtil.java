package com.torsaren.miaoxiaoguanggao.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtil {
    /** Draws the status bar opaque in color. May run before setContentView. */
    public static void fixStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** The same for the main screens. */
    public static void fixStatusBarMain(Activity activity, int color) {
        fixStatusBar(activity, color);
    }

    /** Recolours the status bar, e.g. on a tab switch. */
    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }

    /** The status bar height in pixels, also stored as the int setting "statusBarHeight". */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
        SpUtils.setInt(context, "statusBarHeight", height);
        return height;
    }
}
