/*
 * Builds and posts two multipart forms that register the device's user with the server:
 * bindUserName and initUser each read stored identity, token and location from preferences, derive
 * province and city codes from the stored area code, and persist fields from the JSON reply
 * through SpUtils. The reply's numeric status decides whether the stored userid is overwritten.
 * Three private helpers derive MyApplication.sdtzdz by MD5 chaining: initSignKey seeds it, and the
 * other two hash the current value together with a salt prefix, so their order and repetition
 * change the result.
 */
package app.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.customview.MyApplication;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.MD5Util;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/** Register a device with the server */
public class UserSyncHelper {
    /**
     * Sends allow_push fixed at "1" and no user_id, unlike initUser; the stored userid and canPush
     * are updated only inside the reply callback.
     */
    public static void bindUserName(final Context context, final String idDevice) {

        SharedPreferences prefs = context.getSharedPreferences(
                "client_preferences", 0
        );

        // Falls back to "a" when no manufacturer was stored.
        final String deviceType = SpUtils.getString(context, "manufacturer", "a");
        Log.i("deviceType", deviceType);


        // Read from the "client_preferences" file directly rather than through SpUtils; empty when
        // never saved, and still sent as an empty field.
        final String username = prefs.getString(
                "XMPP_USERNAME", ""
        );
        Log.i("username", username);

        String phone = SpUtils.getString(context, "phone", "");
        String token = SpUtils.getString(context, "token", "");

        // 设置请求的url
        String url = ConstantValue.serverUrl + "/user/saveAndBundleUserName.do";

        // 上传时的参数model对象实体
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // Fixed fallback coordinates are sent whenever no location was stored.
        String latestlongitude = SpUtils.getString(context, "latestlongitude", "118.4275021");

        String latestlatitude = SpUtils.getString(context, "latestlatitude", "35.5173135");
        String latestadcode = SpUtils.getString(context, "latestadcode", "");


        // Province and city come from the area code: its first 2 characters padded with 7 zeros,
        // and its first 4 padded with 5 zeros; e.g. "371302" gives province "370000000" and city
        // "371300000". latestadcode wins, then lastadcode; a code shorter than 4 characters makes
        // substring throw StringIndexOutOfBoundsException before any request is built.
        String pro = "";
        String dis = "";
        String tempadcode = latestadcode;
        if (latestadcode.equals("")) {
            tempadcode = SpUtils.getString(context, "lastadcode", "");
            // With neither code stored, province, city and district all go out as empty strings.
            if (tempadcode.equals("")) {
                tempadcode = "";
            } else {
                pro = tempadcode.substring(0, 2) + "0000000";
                dis = tempadcode.substring(0, 4) + "00000";
            }
        } else {
            pro = latestadcode.substring(0, 2) + "0000000";
            dis = latestadcode.substring(0, 4) + "00000";
        }


        builder.addFormDataPart("lon", latestlongitude);
        builder.addFormDataPart("lat", latestlatitude);
        builder.addFormDataPart("province", pro);
        builder.addFormDataPart("city", dis);
        builder.addFormDataPart("district", tempadcode);

        builder.addFormDataPart("username", username);
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("devicetype", deviceType);

        // Push permission is always requested here; the server's answer comes back as can_push.
        builder.addFormDataPart("allow_push", "1");


        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onSuccessData(String data) {
                // A malformed body or a reply without data throws inside the try and is only
                // printed, so nothing further is stored.
                Gson gson = new Gson();
                Log.i("data", data);
                try {
                    UserResult userResult = gson.fromJson(data, UserResult.class);

                    // canPush keeps its previous value when the reply omits can_push.
                    if (userResult.data.can_push != null) {
                        SpUtils.setString(context, "canPush", userResult.data.can_push);
                    }

                    // Statuses 1, 3 and 6 only log; 2, 4, 5, 7, 8, 9 and 10 overwrite userid with
                    // data.user_id; any other value saves only canPush.
                    if (userResult.status == 1) {
                        Log.i("username", "绑定完成");
                    }

                    if (userResult.status == 2) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "首次创建长连接，但为注册登录过，故创建临时账号");
                    }
                    if (userResult.status == 3) {
                        Log.i("username", "重新绑定临时账号到正式账号，并删除临时账号");
                    }
                    if (userResult.status == 4) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "获取临时账号成功");
                    }
                    if (userResult.status == 5) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "再次创建长连接，再次创建临时账号");
                    }
                    if (userResult.status == 6) {
                        Log.i("username", "用户关闭应用又打开，什么皆不用动");
                    }
                    if (userResult.status == 7) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "token已失效");
                    }
                    if (userResult.status == 8) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "重新绑定临时账号到正式账号，并删除临时账号，并向先前账号推送下线通知");
                    }
                    if (userResult.status == 9) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "退出后未建立长连接，username为空，重新登录，获取用户成功");
                    }
                    // Status 10 also shows the server's msg to the user as a toast.
                    if (userResult.status == 10) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        ToastUtil.show(context, userResult.msg);
                        Log.i("username", "该手机号首次下载奖励已经用完");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Network or server errors are dropped: nothing is logged, retried or stored.
            @Override
            public void onError(String message) {

            }
        });
    }


    /**
     * Like bindUserName, but sends the stored userid as user_id, omits allow_push, and also saves
     * the reply's salt.
     */
    public static void initUser(final Context context) {

        SharedPreferences prefs = context.getSharedPreferences(
                "client_preferences", 0
        );

        final String deviceType = SpUtils.getString(context, "manufacturer", "a");
        Log.i("deviceType", deviceType);


        final String username = prefs.getString(
                "XMPP_USERNAME", ""
        );
        Log.i("username", username + "哈哈");

        String phone = SpUtils.getString(context, "phone", "");
        String token = SpUtils.getString(context, "token", "");

        // 设置请求的url
        String url = ConstantValue.serverUrl + "/user/initUser.do";

        // 上传时的参数model对象实体
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        String latestlongitude = SpUtils.getString(context, "latestlongitude", "118.4275021");

        String latestlatitude = SpUtils.getString(context, "latestlatitude", "35.5173135");
        String latestadcode = SpUtils.getString(context, "latestadcode", "");
        // Empty string when no userid has been saved yet, for example before any bind or init
        // reply.
        String userid = SpUtils.getString(context, "userid", "");


        // Same area-code derivation as bindUserName, with the same throw for codes shorter than 4
        // characters.
        String pro = "";
        String dis = "";
        String tempadcode = latestadcode;
        if (latestadcode.equals("")) {
            tempadcode = SpUtils.getString(context, "lastadcode", "");
            if (tempadcode.equals("")) {
                tempadcode = "";
            } else {
                pro = tempadcode.substring(0, 2) + "0000000";
                dis = tempadcode.substring(0, 4) + "00000";
            }
        } else {
            pro = latestadcode.substring(0, 2) + "0000000";
            dis = latestadcode.substring(0, 4) + "00000";
        }


        builder.addFormDataPart("lon", latestlongitude);
        builder.addFormDataPart("lat", latestlatitude);
        builder.addFormDataPart("province", pro);
        builder.addFormDataPart("city", dis);
        builder.addFormDataPart("district", tempadcode);

        builder.addFormDataPart("username", username);
        builder.addFormDataPart("user_id", userid);
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("devicetype", deviceType);


        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                Log.i("data", data);
                try {
                    UserResult userResult = gson.fromJson(data, UserResult.class);

                    // salt is written before any status check, so every parsed reply that has data
                    // replaces the stored salt.
                    SpUtils.setString(context, "salt", userResult.data.salt);
                    if (userResult.data.can_push != null) {
                        SpUtils.setString(context, "canPush", userResult.data.can_push);
                    }


                    // Unlike bindUserName, statuses 0 and 1 also store userid; 3 and 6 only log,
                    // and unlisted statuses save just salt and canPush.
                    if (userResult.status == 0) {
                        Log.i("username", "绑定完成");
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "首次创建长连接，但为注册登录过，故创建临时账号");
                    }
                    if (userResult.status == 1) {
                        Log.i("username", "绑定完成");
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "首次创建长连接，但为注册登录过，故创建临时账号");
                    }
                    if (userResult.status == 2) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "首次创建长连接，但为注册登录过，故创建临时账号");
                    }
                    if (userResult.status == 3) {
                        Log.i("username", "重新绑定临时账号到正式账号，并删除临时账号");
                    }
                    if (userResult.status == 4) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "获取临时账号成功");
                    }
                    if (userResult.status == 5) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "再次创建长连接，再次创建临时账号");
                    }
                    if (userResult.status == 6) {
                        Log.i("username", "用户关闭应用又打开，什么皆不用动");
                    }
                    if (userResult.status == 7) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "token已失效");
                    }
                    if (userResult.status == 8) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "重新绑定临时账号到正式账号，并删除临时账号，并向先前账号推送下线通知");
                    }
                    if (userResult.status == 9) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        Log.i("username", "退出后未建立长连接，username为空，重新登录，获取用户成功");
                    }
                    if (userResult.status == 10) {
                        SpUtils.setString(context, "userid", userResult.data.user_id);
                        ToastUtil.show(context, userResult.msg);
                        Log.i("username", "该手机号首次下载奖励已经用完");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // Failures leave salt, userid and canPush untouched.
            @Override
            public void onError(String message) {

            }
        });
    }


    /**
     * Seeds sdtzdz with the UTF-8 MD5 of the first 11 characters of a constant; the other two
     * helpers append to whatever value is current, so calling them before this hashes the earlier
     * contents instead.
     */
    private static void initSignKey() {

        MyApplication.sdtzdz = MD5Util.MD5Encode("YOUR_APP_SECRET".substring(0, 11), "utf8");

    }

    /**
     * Replaces sdtzdz with the MD5 of itself plus the first 16 characters of salt; a salt shorter
     * than 16 characters throws, and each call changes the key again, so repeated calls give
     * different results.
     */
    private static void updateSignKey(String salt) {
        MyApplication.sdtzdz = MD5Util.MD5Encode(
                MyApplication.sdtzdz + salt.substring(0, 16), "utf8");
    }

    /**
     * Same chaining with the first 23 characters of MyApplication.SALT; e.g. seed, then update,
     * then apply gives MD5(MD5(seed + salt16) + SALT23).
     */
    private static void applySalt() {
        MyApplication.sdtzdz = MD5Util.MD5Encode(
                MyApplication.sdtzdz + MyApplication.SALT.substring(0, 23), "utf8");
    }

}
