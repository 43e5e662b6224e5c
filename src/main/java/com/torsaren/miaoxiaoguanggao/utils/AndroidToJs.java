package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;

/**
 * The object the ad page's scripts see as "Android". The app itself only pushes into the page
 * (javascript:initMobileWidth) and handles its tel: links, and nothing in the app names a method
 * the page calls, so it offers none.
 */
public class AndroidToJs {
    public AndroidToJs(Context context) {
    }
}
