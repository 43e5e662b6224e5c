/*
 * Static helpers for a push-message screen: a newest-first, size-capped log kept in logText that
 * can be saved to and reloaded from default shared preferences under "log_text", plus manifest
 * meta-data lookup, comma splitting and UTF-8 URL encoding.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PushLogUtil {
    public static final String logTag = "PushDemoActivity"; // log标签
    public static String logText = "";   // 界面日志

    /**
     * Puts the new line in front of logText, so the newest entry comes first; logText is one
     * static string shared by every caller.
     */
    public static void appendLog(String text) {
		Log.d(logTag, "updateContent");
		String log;
		String time = "";
		SimpleDateFormat sdf = new SimpleDateFormat("HH-mm-ss", Locale.CHINA);
		time = sdf.format(new Date());
		// For example, at 14:05:09 the text "bind ok" becomes "14-05-09: bind ok".
		log = time + ": " + text;

		Log.i(logTag, "updateContent : " + log);

		if (!TextUtils.isEmpty(logText)) {
		    logText += "\n";
		}
		logText = log + "\n" + logText;
		
		String[] arrayLog = logText.split("\n");
		// Past 50 lines, the text is cut at the last occurrence of the oldest line's text, which
		// drops that line.
		if (arrayLog.length > 50) {
		    logText = logText.substring(0, logText.lastIndexOf(arrayLog[arrayLog.length - 1]));
		}
	}
    
    /**
     * Returns null when either argument is null, when the app has no meta-data, when the key is
     * absent or not a string, or when the package lookup throws NameNotFoundException, which is
     * swallowed.
     */
    public static String readMetaData(Context con, String key) {
        if (con == null || key == null) {
            return null;
        }
        ApplicationInfo ai;
        String ret = null;
        try {
            ai = con.getPackageManager().getApplicationInfo(con.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle bundle = null;
            if (null != ai) {
                bundle = ai.metaData;
            }
            if (null != bundle) {
                ret = bundle.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return ret;
    }
    
    /**
     * Splits at every comma and keeps empty pieces, so "a,,b" gives [a, "", b] and "a," gives [a,
     * ""]; null or empty input gives null, not an empty list.
     */
    public static ArrayList<String> splitByComma(String userIds) {

        if (userIds == null) {
            return null;
        }

        if (userIds.equals("")) {
            return null;
        }

        ArrayList<String> temp = new ArrayList<String>();

        int index = userIds.indexOf(',');
        while (index != -1) {
            temp.add(userIds.substring(0, index));
            userIds = userIds.substring(index + 1);
            index = userIds.indexOf(',');
        }
        temp.add(userIds);

        return temp;
    }

    /**
     * Returns an empty string when nothing has been saved yet.
     */
    public static String loadSavedLog(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("log_text", "");
    }

    public static void saveLog(Context context, String logText) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("log_text", logText);
        // commit writes synchronously and its boolean result is not checked.
        editor.commit();
    }
    
    /**
     * Form-encodes the text, so a space becomes "+"; any exception is printed and an empty string
     * is returned.
     */
    public static String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
