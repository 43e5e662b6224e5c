/*
 * Push SDK receiver that turns pushed strings into screens and stores the client ID. b(Context,
 * o_2) splits the string from d() on the pipe character. When AppProcessUtil.isPackageRunning
 * returns true, it dispatches on the first token: ad_id and auditFailure fetch the ad and open
 * AdDetailActivity, VideoActivity or RefuseAdActivity; pushfinished fetches a push record; offline
 * opens LoginActivity. Otherwise it launches the app and passes the whole string along. b(Context,
 * n_2) saves the first argument of a register command whose c() is 0 as XMPP_USERNAME, then calls
 * UserSyncHelper.initUser.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyNoticeActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.xiaomi.mipush.sdk.n_2;
import com.xiaomi.mipush.sdk.o_2;

import app.task.AppProcessUtil;
import app.task.UserSyncHelper;

import java.util.List;

public class XiaomiBroadCastReceiver extends PushMessageReceiver {
    public static final String TAG = "XiaomiBroadCastReceiver";
    /**
     * Fixed value sent as the price extra to both detail screens; nothing here changes it.
     */
    private String price = "1";



    @Override
    public void a(Context context, n_2 commandMessage) {
        // Adds nothing beyond the superclass behavior.
        super.a(context, commandMessage);
    }

    @Override
    public void a(Context context, o_2 miPushMessage) {

        super.a(context, miPushMessage);
        // Runs after super.a and sets the same already_notice flag that the other push receiver
        // sets on its events.
        SpUtils.setBoolean(context, "already_notice", true);
    }

    @Override
    public void b(final Context context, o_2 miPushMessage) {
        String content = miPushMessage.d();
        miPushMessage.g();

        Log.d(TAG, "onNotificationMessageClicked: " + content);
        // split takes a regex, so the pipe is escaped; content ad_id|42 gives [ad_id, 42], and
        // messages[1] is then the ID. The ad_id, pushfinished and auditFailure cases need that
        // second token, or messages[1] throws ArrayIndexOutOfBoundsException.
        String[] messages = content.split("\\|");
        Log.i("ad_id", messages.toString());
        // The package name is a literal rather than context.getPackageName(), so it has to match
        // the installed package for this branch to be taken.
        boolean isAppRun = AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao");
        if (isAppRun) {
            Log.i("NotificationReceiver", "the app process is alive");
            // A first token matching none of the four cases does nothing.
            if(messages[0].equals("ad_id")){
                // Type 0 routes the fetched ad to showAdDetail; type 1 below routes it to
                // showRefuseAd.
                loadAdAndDispatch(context, messages[1], "0");

            }else if(messages[0].equals("pushfinished")){
                loadPushRecord(context,messages[1]);

            }else if(messages[0].equals("offline")){
                openLoginActivity(context);

            }else if(messages[0].equals("auditFailure")){
                loadAdAndDispatch(context, messages[1], "1");
            }

        } else {
            Log.i("NotificationReceiver", "the app process is dead");
            // getLaunchIntentForPackage returns null when the package has no launcher activity,
            // and setFlags would then throw. The two flags bring an existing task forward, reset
            // if needed, instead of stacking a new one.
            Intent mLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");
            mLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // In this branch the content is passed unsplit under message, and no dispatch happens
            // here.
            mLaunchIntent.putExtra("message", content);
            mLaunchIntent.putExtra("fromnotice", "todetail");
            context.startActivity(mLaunchIntent);
        }
    }

    @Override
    public void c(Context context, o_2 miPushMessage) {
        // Only logs the string from d().
        Log.d(TAG, "onReceivePassThroughMessage: "
                + miPushMessage.d());
    }

    @Override
    public void b(Context context, n_2 commandMessage) {
        Log.d(TAG, commandMessage.a());
        String command = commandMessage.a();
        List<String> args = commandMessage.b();
        // args may be null or short; missing entries become null rather than throwing.
        String cmdArg1 = ((args != null && args.size() > 0) ? args.get(0)
                : null);
        String cmdArg2 = ((args != null && args.size() > 1) ? args.get(1)
                : null);
        if ("register".equals(command)) {
            // The ID is stored only when c() returns 0; any other value leaves the preferences
            // untouched.
            if (commandMessage.c() == 0L) {
                Log.e(TAG, "onReceiveClientId -> clientid = " + cmdArg1);
                SharedPreferences mSharedPreferences = context.getSharedPreferences(
                        "client_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // If cmdArg1 is null, putString with a null value removes the key instead of
                // storing one.
                editor.putString("XMPP_USERNAME", cmdArg1);
                // commit() writes synchronously, so the value is saved before initUser runs.
                editor.commit();
                UserSyncHelper.initUser(context);

            }
        }
    }

    /**
     * type chooses the handler once the ad JSON arrives: 0 for showAdDetail, 1 for showRefuseAd,
     * anything else drops the body. ad_id is appended unencoded, and errors are only logged.
     */
    public void loadAdAndDispatch(final Context context, String ad_id, final String type) {
        OkHttpUtil http = new OkHttpUtil();
        String url = ConstantValue.serverUrl + "/ad/getAdById.do?id=" + ad_id;
        http.get(url, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String res) {
                Log.i("error", res);
            }

            @Override
            public void onSuccessData(String res) {
                Log.i("datada", res);
                if(type.equals("0")){
                    showAdDetail(context,res);
                }else if(type.equals("1")){
                    showRefuseAd(context,res);
                }
            }
        });

    }

    /**
     * Status 0 opens AdDetailActivity with only ad_is_delete set and returns. Otherwise mediatype
     * picks between VideoActivity and AdDetailActivity.
     */
    public void showAdDetail(Context context ,String json){
        AdDetail adDetail = new Gson().fromJson(json, AdDetail.class);
        Log.i("status", adDetail.status+"");
        if(adDetail.status==0){
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_is_delete", true);
            context.startActivity(intent);
            return;
        }
        String ad_id = adDetail.data.ad_id,
                user_id = adDetail.data.user_id,
                nickname = adDetail.data.nickname,
                title = adDetail.data.title,
                content = adDetail.data.content,
                photos = adDetail.data.photos,
                imagewhs = adDetail.data.imagewhs,
                videoSize=adDetail.data.videoSize,
                pull_time = adDetail.data.pull_time,
                address = adDetail.data.address,
                tel = adDetail.data.tel,
                storeLon = adDetail.data.storeLon,
                storeLat = adDetail.data.storeLat,
                has_intent_user = adDetail.data.has_intent_user;
        int comment_number = adDetail.data.comment_number;
        int mediatype = adDetail.data.mediatype;
        Log.i("pull_time", pull_time);
        // Only mediatype 1 opens VideoActivity. Every other value opens AdDetailActivity with
        // photos and imagewhs instead of video fields.
        if(mediatype==1){
            Integer videow = adDetail.data.videow;
            Integer videoh = adDetail.data.videoh;
            // videot and video both get data.video.
            String videot=adDetail.data.video;
            String video = adDetail.data.video;
            String poster = adDetail.data.poster;
            Intent intent = new Intent(context, VideoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_id", ad_id);
            intent.putExtra("fromnotice", "todetail");
            intent.putExtra("price",price);
            intent.putExtra("ad_own_user_id", user_id);
            intent.putExtra("nickname", nickname);
            intent.putExtra("comment_number", comment_number);
            // Integer arguments bind to putExtra(String, Serializable) without unboxing, so a null
            // size is stored as null instead of throwing.
            intent.putExtra("videow", videow);
            intent.putExtra("videoh", videoh);
            intent.putExtra("videot", videot);
            intent.putExtra("video", video);
            intent.putExtra("poster", poster);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("videoSize",videoSize);
            intent.putExtra("pull_time", pull_time);
            intent.putExtra("address", address);
            // tel goes out under the key telNumber.
            intent.putExtra("telNumber", tel);
            intent.putExtra("storeLon",storeLon);
            intent.putExtra("storeLat",storeLat);
            intent.putExtra("has_intent_user",has_intent_user);
            context.startActivity(intent);
        }else{
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_id", ad_id);
            intent.putExtra("fromnotice", "todetail");
            intent.putExtra("ad_own_user_id", user_id);
            intent.putExtra("nickname", nickname);
            intent.putExtra("comment_number", comment_number);
            intent.putExtra("price",price);
            intent.putExtra("title", title);
            intent.putExtra("content", content);
            intent.putExtra("photos", photos);
            intent.putExtra("imagewhs", imagewhs);
            intent.putExtra("pull_time", pull_time);
            intent.putExtra("address", address);
            intent.putExtra("telNumber", tel);
            intent.putExtra("storeLon",storeLon);
            intent.putExtra("storeLat",storeLat);
            intent.putExtra("has_intent_user",has_intent_user);
            context.startActivity(intent);
        }

    }

    /**
     * Fetches the push record by record_id, appended unencoded, and hands the body to
     * showPushRecord; errors are only logged.
     */
    public void loadPushRecord(final Context context, String record_id) {
        OkHttpUtil http = new OkHttpUtil();
        String url = ConstantValue.serverUrl + "/acceptpush/getAdPushRecord.do?record_id=" + record_id;
        http.get(url, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String res) {
                Log.i("error", res);
            }

            @Override
            public void onSuccessData(String res) {
                showPushRecord(context,res);
            }
        });

    }

    public void showPushRecord(Context context ,String json){
        AdPushRecord adPushRecord = new Gson().fromJson(json, AdPushRecord.class);
        // Gson yields null for empty input, and a body without data leaves data null; in both
        // cases nothing opens.
        if(adPushRecord == null || adPushRecord.data == null){
            return;
        }
        String title = adPushRecord.data.ad_title,
                back_money = adPushRecord.data.back_money,
                created_time = adPushRecord.data.created_time,
                finished_time = adPushRecord.data.finished_time;
        // not_accept and total_number travel as int extras, the rest as strings.
        int not_accept = adPushRecord.data.not_accept,
                total_number = adPushRecord.data.total_number;
        Intent intent =  new Intent(context,BackMoneyNoticeActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("back_money", back_money);
        intent.putExtra("created_time",created_time);
        intent.putExtra("finished_time",finished_time);
        intent.putExtra("not_accept",not_accept);
        intent.putExtra("total_number",total_number);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i("XiaomiBroadCastReceiver", intent.toUri(Intent.URI_INTENT_SCHEME));
        context.startActivity(intent);

    }

    /**
     * Opens LoginActivity in a new task with no extras.
     */
    public void openLoginActivity(Context context){
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike showAdDetail, this ignores status and needs only data. It sends title, refuse_desc
     * and ad_id, plus is_push as the int 1.
     */
    public void showRefuseAd(Context context ,String json){
        AdDetail adDetail = new Gson().fromJson(json, AdDetail.class);
        if(adDetail == null || adDetail.data == null){
            return;
        }
        Intent intent =  new Intent(context, RefuseAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", adDetail.data.title);
        intent.putExtra("refuse_desc", adDetail.data.refuse_desc);
        intent.putExtra("ad_id", adDetail.data.ad_id);
        intent.putExtra("is_push", 1);
        context.startActivity(intent);
    }
}
