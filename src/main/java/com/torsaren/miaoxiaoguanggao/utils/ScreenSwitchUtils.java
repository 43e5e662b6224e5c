package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;

/**
 * Screen-rotation helper shared by the full-screen video players. The players only create it and
 * stop it in onStop; none of them starts an orientation listener, so stop has nothing to release.
 */
public class ScreenSwitchUtils {
    private static ScreenSwitchUtils instance;

    public static ScreenSwitchUtils init(Context context) {
        if (instance == null) {
            instance = new ScreenSwitchUtils();
        }
        return instance;
    }

    public void stop() {
    }
}
