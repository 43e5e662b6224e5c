/*
 * Receives callbacks from the GTIntentService push SDK: it stores the client id, and turns
 * pass-through message payloads of the form "<type>|<id>" into screens. "ad_id" and "auditFailure"
 * fetch an ad over HTTP and open a detail, video or refusal screen. "pushfinished" fetches a push
 * record and opens the back-money notice, and "offline" opens login. Each screen method checks
 * whether the app process is running and whether MainActivity heads or tops a task. It then starts
 * the target alone, stacks it above a new MainActivity, or hands the data as extras to the app's
 * launcher intent. The only instance state is price, which is put on each ad intent that carries
 * ad fields.
 */
package com.torsaren.miaoxiaoguanggao.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyNoticeActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.List;

import app.task.AppProcessUtil;
import app.task.UserSyncHelper;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

public class MyGeTuiService extends GTIntentService {
    /**
     * Never reassigned in this class, so every ad intent built by showAdDetail carries "price" =
     * "1".
     */
    private String price="1";
    @Override
    public void onReceiveServicePid(Context context, int i) {

        // Only logs the pid; nothing is stored.
        Log.i("i",""+i);

    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
        Log.e("GTIntentService",
                "onReceiveClientId -> "+"clientid = "+clientid);

        Log.d("AlarmReceiver", "service_start");

        // The SDK client id is kept under the key "XMPP_USERNAME" in the private
        // "client_preferences" file. commit() writes synchronously, so the value is saved before
        // UserSyncHelper.initUser is called.
        SharedPreferences sp = context.getSharedPreferences("client_preferences",MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("XMPP_USERNAME",clientid);
        editor.commit();



        UserSyncHelper.initUser(context);

    }

    @Override
    public void onReceiveOnlineState(Context context, boolean b) {

    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage gtCmdMessage) {

    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage gtTransmitMessage) {
        byte[]payload = gtTransmitMessage.getPayload();
        // Decodes the payload bytes with the platform default charset.
        String message = new String(payload);
        Log.i("messageId", "onReceiveMessageData: "+message);

        // payload format: "<type>|<id>"
        String[] ad_id = message.split("\\|");
        Log.i("ad_id", ad_id.toString());
        // Process state picks the route: while the app runs, the payload is parsed and handled
        // here; otherwise it is handed unparsed to the launcher activity.
        boolean isRunning = AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao");
        if(isRunning){
            Log.i("NotificationReceiver", "the app process is alive");
            // Example: payload "ad_id|42" splits into ["ad_id", "42"] and calls
            // fetchAdAndNotify(context, "42", "0"). "auditFailure|42" makes the same request but
            // passes "1", which leads to the refusal screen. While the app runs, any other type is
            // ignored.
            if(ad_id[0].equals("ad_id")){
                fetchAdAndNotify(context,ad_id[1],"0");
            }else if(ad_id[0].equals("pushfinished")){
                // Here the id is a push record id, not an ad id.
                fetchPushRecord(context,ad_id[1]);
            }else if(ad_id[0].equals("offline")){
                // The id part, if any, is not read for "offline".
                showLogin(context);
            }else if(ad_id[0].equals("auditFailure")){
                fetchAdAndNotify(context,ad_id[1],"1");
            }

        }else{
            Log.i("NotificationReceiver", "the app process is dead");
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");
            // FLAG_ACTIVITY_NEW_TASK is required because the context is a service, not an
            // activity. RESET_TASK_IF_NEEDED brings an existing task to its root state instead of
            // stacking on it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The raw payload travels as "message", with "fromnotice" = "todetail", so parsing is
            // left to the launched activity.
            intent.putExtra("message",message);
            intent.putExtra("fromnotice","todetail");
            context.startActivity(intent);
        }

    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage gtNotificationMessage) {

        // Arrival of a notification only sets the "already_notice" flag; no screen is opened here.
        SpUtils.setBoolean(context, "already_notice", true);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);
        // Logs after the superclass has handled the intent.
        Log.d("AlarmReceiver", "service_finish");
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage gtNotificationMessage) {
        // A click is only logged; no screen or request follows.
        String messageId = gtNotificationMessage.getMessageId();
        String taskId = gtNotificationMessage.getTaskId();

        Log.i("messageId", messageId);
        Log.i("task_id", taskId);


    }

    /**
     * 根据ad_id去查询广告
     * @param context
     * @param ad_id
     * @param type "0" 显示广告详情, "1" 显示审核未通过
     */
    public void fetchAdAndNotify(final Context context, String ad_id, final String type) {
        // Each call makes a new OkHttpUtil and builds the URL by plain concatenation, for example
        // serverUrl + "/ad/getAdById.do?id=42", without encoding the id.
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        okHttpUtil.get(ConstantValue.serverUrl+"/ad/getAdById.do?id="+ad_id, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String error) {
                // A failed request is only logged, so no screen opens.
                Log.i("error",error);
            }

            @Override
            public void onSuccessData(String result) {
                Log.i("data",result);
                // type "0" opens the ad screen and type "1" the refusal screen; any other value
                // drops the result.
                if(type.equals("0")){
                    showAdDetail(context,result);
                }else if(type.equals("1")){
                    showRefuseAd(context, result);
                }
            }
        });
    }

    public void showAdDetail(Context context, String result) {
        // A status of 0 is treated as a deleted ad. AdDetailActivity then gets only "ad_is_delete"
        // = true and none of the ad fields, and the method returns before data is read.
        AdDetail adDetail = new Gson().fromJson(result,AdDetail.class);
        if(adDetail.status==0){
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_is_delete",true);
            context.startActivity(intent);
            return;
        }
        // The fields are copied into locals once, so the three launch paths below share the same
        // values.
        String ad_id = adDetail.data.ad_id;
        String user_id = adDetail.data.user_id;
        String nickname = adDetail.data.nickname;
        String title = adDetail.data.title;
        String content = adDetail.data.content;
        String photos = adDetail.data.photos;
        String imagewhs = adDetail.data.imagewhs;
        String videoSize = adDetail.data.videoSize;
        String pull_time = adDetail.data.pull_time;
        String address = adDetail.data.address;
        String tel = adDetail.data.tel;
        String storeLon = adDetail.data.storeLon;
        String storeLat = adDetail.data.storeLat;
        int comment_number = adDetail.data.comment_number;
        int mediatype = adDetail.data.mediatype;
        String has_intent_user = adDetail.data.has_intent_user;
        Log.i("pull_time", pull_time);
        // Three paths follow. If the process runs and MainActivity is in a task, the target starts
        // alone. If the process runs without MainActivity, it starts stacked above a new
        // MainActivity. If the process is dead, the launcher intent carries the fields instead.
        boolean isRunning = AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao");
        if(isRunning){
            Log.i("NotificationReceiver", "the app process is alive");
            // True when MainActivity is the top or base activity of any task that
            // isActivityRunning can see.
            boolean isMainActivityAlvie = isActivityRunning("com.torsaren.miaoxiaoguanggao","com.torsaren.miaoxiaoguanggao.activity.MainActivity",context);
            Log.i("NotificationReceiver", ""+isMainActivityAlvie);

            if(isMainActivityAlvie){
                Log.i("isMainActivityAlvie", ""+isMainActivityAlvie);

                // mediatype 1 opens VideoActivity with the video size, URL and poster. Any other
                // value opens AdDetailActivity with photos and imagewhs.
                if(mediatype==1){
                    Integer videow = adDetail.data.videow;
                    Integer videoh = adDetail.data.videoh;
                    // Both "videot" and "video" are filled from data.video.
                    String videot = adDetail.data.video;
                    String video = adDetail.data.video;
                    String poster = adDetail.data.poster;

                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("fromnotice", "todetail");
                    intent.putExtra("price",price);
                    intent.putExtra("ad_own_user_id",user_id);
                    intent.putExtra("nickname",nickname);
                    intent.putExtra("comment_number", comment_number);
                    intent.putExtra("videow", videow);
                    intent.putExtra("videoh", videoh);
                    intent.putExtra("videot", videot);
                    intent.putExtra("video", video);
                    intent.putExtra("poster", poster);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);

                    intent.putExtra("videoSize", videoSize);
                    intent.putExtra("pull_time", pull_time);

                    intent.putExtra("address", address);
                    intent.putExtra("telNumber", tel);
                    intent.putExtra("storeLon", storeLon);
                    intent.putExtra("storeLat", storeLat);
                    intent.putExtra("has_intent_user", has_intent_user);
                    context.startActivity(intent);
                }else{
                    Intent intent = new Intent(context, AdDetailActivity.class);
                    intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("fromnotice", "todetail");
                    intent.putExtra("ad_own_user_id",user_id);
                    intent.putExtra("nickname",nickname);
                    intent.putExtra("comment_number", comment_number);
                    intent.putExtra("price",price);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);
                    intent.putExtra("photos", photos);
                    intent.putExtra("imagewhs", imagewhs);
                    intent.putExtra("pull_time", pull_time);
                    intent.putExtra("address", address);
                    intent.putExtra("telNumber", tel);
                    intent.putExtra("storeLon", storeLon);
                    intent.putExtra("storeLat", storeLat);
                    intent.putExtra("has_intent_user", has_intent_user);
                    context.startActivity(intent);
                }

            }else{
                // Only intent1 carries FLAG_ACTIVITY_NEW_TASK. startActivities builds the back
                // stack in array order, so Back from the detail screen returns to the new
                // MainActivity.
                Intent intent1 = new Intent(context, MainActivity.class);
                intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);
                if(mediatype==1){
                    Integer videow = adDetail.data.videow;
                    Integer videoh = adDetail.data.videoh;
                    String videot = adDetail.data.video;
                    String video = adDetail.data.video;
                    String poster = adDetail.data.poster;
                    Intent intent = new Intent(context, VideoActivity.class);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("fromnotice", "todetail");
                    intent.putExtra("ad_own_user_id",user_id);
                    intent.putExtra("nickname",nickname);
                    intent.putExtra("comment_number", comment_number);
                    intent.putExtra("videow", videow);
                    intent.putExtra("videoh", videoh);
                    intent.putExtra("videot", videot);
                    intent.putExtra("video", video);
                    intent.putExtra("poster", poster);
                    intent.putExtra("price",price);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);
                    intent.putExtra("videoSize", videoSize);
                    intent.putExtra("pull_time", pull_time);
                    intent.putExtra("address", address);
                    intent.putExtra("telNumber", tel);
                    intent.putExtra("storeLon", storeLon);
                    intent.putExtra("storeLat", storeLat);
                    intent.putExtra("has_intent_user", has_intent_user);
                    // Order matters: MainActivity first, detail second.
                    Intent[] intents = new Intent[]{intent1, intent};
                    context.startActivities(intents);
                }else{
                    Intent intent = new Intent(context, AdDetailActivity.class);
                    intent.putExtra("ad_id", ad_id);
                    intent.putExtra("fromnotice", "todetail");
                    intent.putExtra("ad_own_user_id",user_id);
                    intent.putExtra("nickname",nickname);
                    intent.putExtra("comment_number", comment_number);
                    intent.putExtra("price",price);
                    intent.putExtra("title", title);
                    intent.putExtra("content", content);
                    intent.putExtra("photos", photos);
                    intent.putExtra("imagewhs", imagewhs);
                    intent.putExtra("pull_time", pull_time);
                    intent.putExtra("address", address);
                    intent.putExtra("telNumber", tel);
                    intent.putExtra("storeLon", storeLon);
                    intent.putExtra("storeLat", storeLat);
                    intent.putExtra("has_intent_user", has_intent_user);
                    Intent[] intents = new Intent[]{intent1, intent};
                    context.startActivities(intents);
                }

            }


        }else{
            Log.i("NotificationReceiver", "the app process is dead");
            PackageManager packageManager = context.getPackageManager();
            // Unlike the other two paths, this one names no target activity. The ad fields, plus
            // "mediatype" at the end, ride on the launcher intent.
            Intent intent = packageManager.getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            Bundle bundle = new Bundle();
            bundle.putString("name","小广告");
            intent.putExtra("ad_id", ad_id);
            intent.putExtra("fromnotice","todetail");
            intent.putExtra("ad_own_user_id",user_id);
            intent.putExtra("nickname",nickname);
            intent.putExtra("comment_number", comment_number);
            // The shared extras above are set for both media types; this branch adds only the
            // type-specific ones.
            if(mediatype==1){
                Integer videow = adDetail.data.videow;
                Integer videoh = adDetail.data.videoh;
                String videot = adDetail.data.video;
                String video = adDetail.data.video;
                String poster = adDetail.data.poster;
                intent.putExtra("videow", videow);
                intent.putExtra("videoh", videoh);
                intent.putExtra("videot", videot);
                intent.putExtra("video", video);
                intent.putExtra("poster", poster);
                intent.putExtra("price",price);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("videoSize", videoSize);
                intent.putExtra("pull_time", pull_time);
                intent.putExtra("address", address);
                intent.putExtra("telNumber", tel);
                intent.putExtra("storeLon", storeLon);
                intent.putExtra("storeLat", storeLat);
                intent.putExtra("has_intent_user", has_intent_user);
            }else{
                intent.putExtra("ad_id", ad_id);
                intent.putExtra("price",price);
                intent.putExtra("title", title);
                intent.putExtra("content", content);
                intent.putExtra("photos", photos);
                intent.putExtra("imagewhs", imagewhs);
                intent.putExtra("pull_time", pull_time);
                intent.putExtra("address", address);
                intent.putExtra("telNumber", tel);
                intent.putExtra("storeLon", storeLon);
                intent.putExtra("storeLat", storeLat);
                intent.putExtra("has_intent_user", has_intent_user);
            }
            // "mediatype" is added only on this path, since no activity class was chosen here.
            intent.putExtra("mediatype", mediatype);

            context.startActivity(intent);
        }


    }

    /**
     * 根据recordid来获取推送记录
     * @param context
     * @param record_id
     */
    public void fetchPushRecord(final Context context,String record_id){
        // Example URL: serverUrl + "/acceptpush/getAdPushRecord.do?record_id=7". An error is only
        // logged.
        OkHttpUtil okHttpUtil = new OkHttpUtil();
        okHttpUtil.get(ConstantValue.serverUrl+"/acceptpush/getAdPushRecord.do?record_id="+record_id, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String error) {
                Log.i("error",error);
            }

            @Override
            public void onSuccessData(String result) {
                showPushFinished(context,result);
            }
        });
    }

    /**
     * 跳转到push完成的信息
     * @param context
     * @param result
     */
    public void showPushFinished(Context context, String result) {
        // No status check is made here, unlike showAdDetail; a response without "data" is
        // ignored.
        AdPushRecord adPushRecord = new Gson().fromJson(result,AdPushRecord.class);
        // A null parse result or a response without "data" ends the method with no screen.
        if(adPushRecord == null || adPushRecord.data == null){
            return;
        }

        String title = adPushRecord.data.ad_title;
        String back_money = adPushRecord.data.back_money;

        String created_time = adPushRecord.data.created_time;
        String finished_time = adPushRecord.data.finished_time;
        int not_accept = adPushRecord.data.not_accept;
        int total_number = adPushRecord.data.total_number;

        boolean isRunning = AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao");
        if(isRunning){
            Log.i("NotificationReceiver", "the app process is alive");
            // MainActivity is checked with CommonUtils.isClsRunning here, not with
            // isActivityRunning as in showAdDetail and showLogin.
            boolean isMainActivityAlvie = CommonUtils.isClsRunning("com.torsaren.miaoxiaoguanggao","com.torsaren.miaoxiaoguanggao.activity.MainActivity",context);
            Log.i("NotificationReceiver", ""+isMainActivityAlvie);
            if(isMainActivityAlvie){

                // The record fields go straight to BackMoneyNoticeActivity, which starts alone in
                // a new task.
                Intent intent = new Intent(context, BackMoneyNoticeActivity.class);
                intent.putExtra("title", title);
                intent.putExtra("back_money", back_money);
                intent.putExtra("created_time", created_time);
                intent.putExtra("finished_time", finished_time);
                intent.putExtra("not_accept", not_accept);
                intent.putExtra("total_number", total_number);
                intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                // BackMoneyNoticeActivity, given the record fields gathered on the first intent,
                // is stacked above a plain MainActivity.
                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("title", title);
                // The "fromnotice" marker is copied into intent2 along with the other extras.
                intent.putExtra("fromnotice", "toPushfinishedActivity");
                intent.putExtra("back_money", back_money);
                intent.putExtra("created_time", created_time);
                intent.putExtra("finished_time", finished_time);
                intent.putExtra("not_accept", not_accept);
                intent.putExtra("total_number", total_number);
                intent.setFlags(FLAG_ACTIVITY_NEW_TASK);

                Intent intent1 = new Intent(context, MainActivity.class);
                intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);

                Intent intent2 = new Intent(context, BackMoneyNoticeActivity.class);
                // putExtras copies only the extras of intent; its MainActivity class and its flags
                // are not carried over.
                intent2.putExtras(intent);

                // MainActivity sits below the notice, so Back from the notice returns to it.
                Intent[] intents = new Intent[]{intent1,intent2};
                context.startActivities(intents);
            }

        }else{
            Log.i("NotificationReceiver", "the app process is dead");
            PackageManager packageManager = context.getPackageManager();
            // With the process dead, the launcher intent carries the record fields, and
            // "fromnotice" = "toPushfinishedActivity" marks what to show.
            Intent intent = packageManager.getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            intent.putExtra("title", title);
            intent.putExtra("fromnotice", "toPushfinishedActivity");
            intent.putExtra("back_money", back_money);
            intent.putExtra("created_time", created_time);
            intent.putExtra("finished_time", finished_time);
            intent.putExtra("not_accept", not_accept);
            intent.putExtra("total_number", total_number);
            context.startActivity(intent);
        }



    }

    /**
     * 跳转到登录界面
     * @param context
     */

    public void showLogin(Context context) {
        // Follows the same three paths as showAdDetail, with no extra data beyond the "fromnotice"
        // marker.
        boolean isRunning = AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao");
        if(isRunning){
            Log.i("NotificationReceiver", "the app process is alive");

            boolean isMainActivityAlvie = isActivityRunning("com.torsaren.miaoxiaoguanggao","com.torsaren.miaoxiaoguanggao.activity.MainActivity",context);
            Log.i("NotificationReceiver", ""+isMainActivityAlvie);
            if(isMainActivityAlvie){
                // When MainActivity is present, LoginActivity gets no "fromnotice" extra; only the
                // stacked and relaunch paths set "toLoginActivity".
                Intent intent = new Intent(context, LoginActivity.class);
                intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }else{
                Intent intent1 = new Intent(context, MainActivity.class);
                intent1.setFlags(FLAG_ACTIVITY_NEW_TASK);
                Intent intent = new Intent(context, LoginActivity.class);
                intent.putExtra("fromnotice","toLoginActivity");
                Intent[] intents = new Intent[]{intent1, intent};
                // MainActivity is placed below LoginActivity in the new task.
                context.startActivities(intents);
            }
        }else{
            Log.i("NotificationReceiver", "the app process is dead");
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("fromnotice","toLoginActivity");
            context.startActivity(intent);
        }

    }

    /**
     * Asks ActivityManager for up to 100 running tasks and returns true at the first whose top or
     * base activity class name equals activityNameWithFullPath exactly. It returns false when none
     * match or the list is empty. On newer Android versions, getRunningTasks returns only the
     * caller's own tasks.
     */
    public static boolean isActivityRunning(String pkgName, String activityNameWithFullPath, Context context){
        ActivityManager activityManager=(ActivityManager)context.getSystemService( ACTIVITY_SERVICE );
        List<ActivityManager.RunningTaskInfo> runningTasks=activityManager.getRunningTasks( 100 );
        for(ActivityManager.RunningTaskInfo info : runningTasks){
            // Logs each task's base activity as the tasks are scanned.
            Log.i("activity", info.baseActivity.getClassName());
            if(info.topActivity.getClassName().equals( activityNameWithFullPath ) ||info.baseActivity.getClassName().equals( activityNameWithFullPath ) ){
                Log.i("activity", info.baseActivity.getPackageName() + " info.baseActivity.getPackageName()=" + info.baseActivity.getPackageName());
                return true;
            }
        }
        return false;
    }

    public void showRefuseAd(Context context, String result) {
        // Unlike showAdDetail, status is not checked; a null result or a missing "data" returns
        // with no screen.
        AdDetail adDetail = new Gson().fromJson(result,AdDetail.class);
        if(adDetail == null || adDetail.data == null){
            return;
        }


        Intent intent = new Intent(context, RefuseAdActivity.class);
        intent.setFlags(FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", adDetail.data.title);
        intent.putExtra("refuse_desc", adDetail.data.refuse_desc);
        intent.putExtra("ad_id", adDetail.data.ad_id);
        // "is_push" = 1 is set on every intent this method builds.
        intent.putExtra("is_push", 1);
        context.startActivity(intent);
    }
}
