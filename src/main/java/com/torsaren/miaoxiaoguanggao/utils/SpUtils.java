/*
 * Typed reads and writes of the app's settings in one private preference file. Each getter returns
 * the caller's default when the key is missing. Each setter and reMove commits with apply, which
 * updates the in-memory copy at once and writes to disk in the background, so a read right after a
 * set already sees the new value.
 */
package com.torsaren.miaoxiaoguanggao.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings, all in one preference file. Any Context works: the file is the same
 * for activities, services and receivers.
 */
public class SpUtils {
    private static final String NAME = "config";

    /**
     * The file is looked up on every call; Android keeps one instance per file name in a process.
     */
    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return sp(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        sp(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key that holds a value of another type throws ClassCastException, as Android's
     * preferences do for any type mismatch.
     */
    public static int getInt(Context context, String key, int defValue) {
        return sp(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        sp(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return sp(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        sp(context).edit().putBoolean(key, value).apply();
    }

    public static void reMove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }
}
