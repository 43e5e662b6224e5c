/*
 * Push SDK receiver for event callbacks, plus helpers that fetch server data and open screens.
 * onEvent parses the pushMsg extra as a JSON array, maps its first element to ClickPayload and
 * splits field a on the pipe character. loadAdDetail and loadPushRecord send GET requests built
 * from ConstantValue.serverUrl and hand the response body to showAdDetail or showPushRecord. Those
 * turn the JSON into extras for VideoActivity, AdDetailActivity or BackMoneyNoticeActivity. Every
 * screen is started with FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an Activity.
 */
package com.torsaren.miaoxiaoguanggao.broadCast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.huawei.hms.support.api.push.PushReceiver;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyNoticeActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;

import java.io.Serializable;

public class HuaweiBroadCastReceiverClick extends PushReceiver {
    public static final String TAG = "HMSClick";
    /**
     * Fixed value sent as the price extra to both detail screens; nothing in this class changes
     * it.
     */
    private String price = "1";

    @Override
    public void onEvent(final Context context, Event event, Bundle extras) {
        Log.i("HMSClick", "问他们被点击了" + extras.toString());
        Log.i("HMSClick", "问他们被点击了" + extras.getString("pushMsg"));
        // The extra must hold a JSON array string such as [{"a":"ad_id|42"}]; only element 0 is
        // read below.
        JsonArray jsonArray = CommonUtils.getGson().fromJson(extras.getString("pushMsg"), JsonArray.class);
        Log.i("HMSClick", "问他们被点击了" + jsonArray.get(0));
        ClickPayload clickPayload = CommonUtils.getGson().fromJson(jsonArray.get(0), ClickPayload.class);
        Log.i("HMSClick", "问他们被点击了" + clickPayload.a);
        String message = clickPayload.a;
        Log.i(TAG, "onNotificationMessageClicked: " + message);
        // The pipe is escaped because split takes a regex and a bare pipe would split between
        // every character; for a = ad_id|42 this gives [ad_id, 42].
        String[] messages = message.split("\\|");
        Log.i(TAG, messages.toString());


    }

    /**
     * Target type for element 0 of the pushMsg array; Gson ignores any other keys in that element.
     */
    class ClickPayload implements Serializable{

        // read by Gson under the JSON key "a"
        public String a;


    }



    /**
     * Appends ad_id to the query string as given, with no URL encoding. A successful body goes to
     * showAdDetail; failures are only logged, so no screen opens.
     */
    public void loadAdDetail(final Context context, String ad_id) {
        OkHttpUtil http = new OkHttpUtil();
        String url = ConstantValue.serverUrl + "/ad/getAdById.do?id=" + ad_id;
        http.get(url, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String res) {
                Log.i("error", res);
            }

            @Override
            public void onSuccessData(String res) {
                Log.i(TAG, res);
                showAdDetail(context,res);
            }
        });

    }

    /**
     * Status 0 opens AdDetailActivity with only ad_is_delete set and stops there. Otherwise
     * mediatype picks the screen and the ad fields are copied into extras.
     */
    public void showAdDetail(Context context ,String json){
        AdDetail adDetail = new Gson().fromJson(json, AdDetail.class);
        Log.i(TAG, adDetail.status+"");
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
        // Only mediatype 1 takes the video screen. Any other value, 0 included, opens
        // AdDetailActivity with photos and imagewhs instead of video fields.
        if(mediatype==1){
            Integer videow = adDetail.data.videow;
            Integer videoh = adDetail.data.videoh;
            // videot and video both receive data.video.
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
            // Integer arguments resolve to putExtra(String, Serializable) without unboxing, so a
            // null width or height is stored as null rather than throwing.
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
            // The tel field is sent under the key telNumber, which readers of this intent must
            // use.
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
            // This branch sends photos and imagewhs but no videoSize, video or poster extras.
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
     * Same request pattern as loadAdDetail, against the push record endpoint, with record_id
     * appended unencoded.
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
        // Gson returns null for empty input, and a body without data leaves data null; either way
        // no screen opens.
        if(adPushRecord == null || adPushRecord.data == null){
            return;
        }
        String title = adPushRecord.data.ad_title,
                back_money = adPushRecord.data.back_money,
                created_time = adPushRecord.data.created_time,
                finished_time = adPushRecord.data.finished_time;
        int not_accept = adPushRecord.data.not_accept,
                total_number = adPushRecord.data.total_number;
        Intent intent =  new Intent(context,BackMoneyNoticeActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("back_money", back_money);
        intent.putExtra("created_time",created_time);
        intent.putExtra("finished_time",finished_time);
        intent.putExtra("not_accept",not_accept);
        intent.putExtra("total_number",total_number);
        // Setting the flag after the extras leaves them intact; the flag is still needed to start
        // an activity from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.i(TAG, intent.toUri(Intent.URI_INTENT_SCHEME));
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
}
