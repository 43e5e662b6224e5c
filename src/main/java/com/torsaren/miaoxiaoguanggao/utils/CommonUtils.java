package com.torsaren.miaoxiaoguanggao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.service.MyGeTuiService;

import java.util.ArrayList;
import java.util.List;

public class CommonUtils {
    private static final Gson GSON = new Gson();
    private static long lastClickTime;

    /** Keyboard state last reported by this instance's listener. */
    private boolean keyboardShown;

    /** Logged in means a non-empty stored "phone". If not, asks the user to log in. */
    public static boolean checkLogin(Context context) {
        boolean loggedIn = checkLoginNoNotice(context);
        if (!loggedIn) {
            ToastUtil.show(context, "请先登录");
        }
        return loggedIn;
    }

    /** The same test as checkLogin, without telling the user. */
    public static boolean checkLoginNoNotice(Context context) {
        return !TextUtils.isEmpty(SpUtils.getString(context, "phone", ""));
    }

    /**
     * Forgets the login after the server reports it expired: the token and the profile that
     * login stored. The userid stays, since the device account also uses it.
     */
    public static void clearLoginData(Context context) {
        String[] keys = {"phone", "nickname", "icon", "description", "belongArea", "token",
                "buyer_address", "buyer_name", "buyer_phone"};
        for (String key : keys) {
            SpUtils.reMove(context, key);
        }
    }

    public static Gson getGson() {
        return GSON;
    }

    /** v may be any view of the window (an input, a button, a layout). */
    public static void hiddenKeyBoard(Activity activity, View v) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public static void showKeyBoard(Activity activity, EditText editText) {
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /** A token made from the current time in milliseconds, sent alongside the user id. */
    public static String makeAccessToken() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** The pay password as sent: MD5 (32 lowercase hex) of the password followed by the login token. */
    public static String encryptPassword(String password, String token) {
        return MD5Util.MD5Encode(password + token, "utf-8");
    }

    /** Package names of the installed apps. */
    public static List<String> getApkList(Context context) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }

    /** Whether the system lets this app show notifications. */
    public static boolean canPushNotice(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean isNotificationEnabled(Context context) {
        return canPushNotice(context);
    }

    public static boolean isClsRunning(String pkg, String clsFullName, Context context) {
        return MyGeTuiService.isActivityRunning(pkg, clsFullName, context);
    }

    /** True when called again within 500 ms of the last call. */
    public static boolean isFastDoubleClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < 500;
        lastClickTime = now;
        return fast;
    }

    /** "13812345678" gives "138****5678". Shorter text is returned unchanged. */
    public static String changePhoneMiddleToHide(String phone) {
        if (phone == null || phone.length() < 11) {
            return phone;
        }
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    /** The app's version name. */
    public static String packageCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Calls up() when the soft keyboard appears and down() when it goes, judged from how much of
     * the window the visible frame leaves uncovered each time root is laid out.
     */
    public void initKeyboardListener(final View root, final Activity activity, final KeyboardCallBack callBack) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View decor = activity.getWindow().getDecorView();
                Rect visible = new Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                int height = decor.getRootView().getHeight();
                boolean shown = height - visible.bottom > height * 0.15;
                if (shown == keyboardShown) {
                    return;
                }
                keyboardShown = shown;
                if (shown) {
                    callBack.up();
                } else {
                    callBack.down();
                }
            }
        });
    }

    public interface KeyboardCallBack {
        /** The soft keyboard was shown. */
        void up();

        /** The soft keyboard was hidden. */
        void down();
    }
}
