package com.torsaren.miaoxiaoguanggao.utils;

import android.view.View;
import android.view.Window;

public class StatusBarUtilTextColor {
    /** Dark status bar text and icons, for a light background. */
    public static void setStatusBarLightMode(Window window) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /** White status bar text and icons, for a dark background. */
    public static void StatusBarDarkMode(Window window) {
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }
}
