/*
 * Turns a tapped push message, passed in as the "message" string extra, into a jump to another
 * screen and then closes itself. onCreate hands the string to handlePushMessage, which splits it
 * on "|" and branches on the first token. Ad and audit-failure messages fetch the ad by id, then
 * open the detail, video or refusal screen. "pushfinished" fetches a push record for the
 * red-packet screen, and "offline" opens login. Each target is started with FLAG_ACTIVITY_NEW_TASK
 * and followed by finish(), and a network error also finishes, because no content view is ever set
 * here.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;

public class OppoPushTranslateActivity extends AppCompatActivity {

    /**
     * Fixed value passed as the "price" extra to both ad detail screens; nothing in this class
     * changes it.
     */
    private String price = "1";

    /**
     * Log tag shared by the message logging here and the intent URI dump in openBackMoneyNotice.
     */
    public static final String TAG_HMS_ACTION = "HMS_action";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // handlePushMessage calls split on this value, so the launching intent must carry a
        // non-null "message" extra.
        String message = intent.getStringExtra("message");
        handlePushMessage(OppoPushTranslateActivity.this, message);
    }

    public void handlePushMessage(final Context context, final String pushMessage) {
        Log.i(TAG_HMS_ACTION, pushMessage);
        Log.d(TAG_HMS_ACTION, "onNotificationMessageClicked: " + pushMessage);

        // split takes a regex, so the pipe is escaped; "ad_id|42" yields ["ad_id", "42"]. Each of
        // the four branches reads message[1], so the payload needs a second field after the pipe.
        String[] message = pushMessage.split("\\|");
        Log.i("ad_id", message.toString());
        if (message[0].equals("ad_id")) {
            //打开广告详情
            loadAdDetail(context, message[1], "0");
        } else if (message[0].equals("pushfinished")) {
            //加载推送领取红包信息
            loadPushRecord(context, message[1]);
        } else if (message[0].equals("offline")) {
            //跳转到登录页面
            openLogin(context);
        } else if (message[0].equals("auditFailure")) {
            // Audit failures reuse the same ad lookup with type "1", which sends the fetched JSON
            // to openRefuseAd instead of openAdDetail.
            loadAdDetail(context, message[1], "1");
        }
    }

    public void loadAdDetail(final Context context, final String adId, final String type) {
        OkHttpUtil httpUtil = new OkHttpUtil();
        // The id is appended to the query string as it arrived in the push payload, with no
        // encoding.
        String url = ConstantValue.serverUrl + "/ad/getAdById.do?id=" + adId;
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String err) {
                Log.i("error", err);
                // Finishing on error means a failed lookup does not leave this screen open, since
                // it has no layout of its own.
                finish();
            }

            @Override
            public void onSuccessData(String returnData) {
                Log.i("datada", returnData);
                // Callers pass only "0" or "1": "0" routes to the detail screens and "1" to the
                // refusal screen.
                if (type.equals("0")) {
                    //跳转到广告详情
                    openAdDetail(context, returnData);
                } else if (type.equals("1")) {
                    //跳转到审核未通过界面
                    openRefuseAd(context, returnData);
                }

            }
        });
    }

    //打开广告详情
    public void openAdDetail(final Context context, String jsonData) {
        Gson gson = new Gson();
        AdDetail adDetail = gson.fromJson(jsonData, AdDetail.class);
        // Kept only for the log line below.
        String status = adDetail.status + "";
        Log.i("status", status);
        // A status of 0 is treated as a deleted ad: AdDetailActivity gets just ad_is_delete=true
        // and none of the ad's fields.
        if (adDetail.status == 0) {
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_is_delete", true);
            context.startActivity(intent);
            finish();
        } else {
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
            int mediaType = adDetail.data.mediatype;
            String has_intent_user = adDetail.data.has_intent_user;
            Log.i("pull_time", pull_time);
            // A mediatype of 1 opens VideoActivity with the video size, dimensions and poster; any
            // other value opens AdDetailActivity with photos and imagewhs. Both carry
            // fromnotice="todetail" and the fixed price.
            if (mediaType == 1) {
                Integer videow = adDetail.data.videow;
                Integer videoh = adDetail.data.videoh;
                String video = adDetail.data.video;
                String videopath = video;
                String poster = adDetail.data.poster;

                Intent intentV = new Intent(context, VideoActivity.class);
                intentV.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentV.putExtra("ad_id", ad_id);
                intentV.putExtra("fromnotice", "todetail");
                intentV.putExtra("price", price);
                intentV.putExtra("ad_own_user_id", user_id);
                intentV.putExtra("nickname", nickname);
                intentV.putExtra("comment_number", comment_number);
                intentV.putExtra("videow", videow);
                intentV.putExtra("videoh", videoh);
                // The same video string goes out under both "videot" and "video".
                intentV.putExtra("videot", video);
                intentV.putExtra("video", videopath);
                intentV.putExtra("poster", poster);
                intentV.putExtra("title", title);
                intentV.putExtra("content", content);
                intentV.putExtra("videoSize", videoSize);
                intentV.putExtra("pull_time", pull_time);
                intentV.putExtra("address", address);
                // The receiving screens read the phone number under "telNumber", not under the
                // entity field name "tel".
                intentV.putExtra("telNumber", tel);
                intentV.putExtra("storeLon", storeLon);
                intentV.putExtra("storeLat", storeLat);
                intentV.putExtra("has_intent_user", has_intent_user);
                context.startActivity(intentV);
            } else {
                Intent intentP = new Intent(context, AdDetailActivity.class);
                intentP.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentP.putExtra("ad_id", ad_id);
                intentP.putExtra("fromnotice", "todetail");
                intentP.putExtra("ad_own_user_id", user_id);
                intentP.putExtra("nickname", nickname);
                intentP.putExtra("comment_number", comment_number);
                intentP.putExtra("price", price);
                intentP.putExtra("title", title);
                intentP.putExtra("content", content);
                intentP.putExtra("photos", photos);
                intentP.putExtra("imagewhs", imagewhs);
                intentP.putExtra("pull_time", pull_time);
                intentP.putExtra("address", address);
                intentP.putExtra("telNumber", tel);
                intentP.putExtra("storeLon", storeLon);
                intentP.putExtra("storeLat", storeLat);
                intentP.putExtra("has_intent_user", has_intent_user);
                context.startActivity(intentP);
            }

            // Runs after either launch, so this activity closes once the detail screen is started.
            finish();
        }

    }

    //加载领取红包详情
    public void loadPushRecord(final Context context, final String pushId) {
        OkHttpUtil httpUtil = new OkHttpUtil();
        // The push id from the message is sent as the record_id query parameter.
        String url = ConstantValue.serverUrl + "/acceptpush/getAdPushRecord.do?record_id=" + pushId;
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String err) {
                Log.i("error", err);
                finish();
            }

            @Override
            public void onSuccessData(String returnData) {
                // No finish here, because openBackMoneyNotice finishes on both of its paths.
                openBackMoneyNotice(context, returnData);
            }
        });

    }

    //跳转到领取红包界面
    public void openBackMoneyNotice(final Context context, String jsonData) {
        Gson gson = new Gson();
        AdPushRecord adPushRecord = gson.fromJson(jsonData, AdPushRecord.class);
        // Gson returns null for an empty body, and the data object may be absent; in either case
        // the screen just closes without launching anything.
        if (adPushRecord == null || adPushRecord.data == null) {
            finish();
            return;
        }
        String title = adPushRecord.data.ad_title;
        String back_money = adPushRecord.data.back_money;
        String created_time = adPushRecord.data.created_time;
        String finished_time = adPushRecord.data.finished_time;
        int not_accept = adPushRecord.data.not_accept;
        int totalNumber = adPushRecord.data.total_number;
        Intent intent = new Intent(context, BackMoneyNoticeActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("back_money", back_money);
        intent.putExtra("created_time", created_time);
        intent.putExtra("finished_time", finished_time);
        intent.putExtra("not_accept", not_accept);
        intent.putExtra("total_number", totalNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Logs the whole intent, extras included, as an intent: URI string.
        Log.i(TAG_HMS_ACTION, intent.toUri(Intent.URI_INTENT_SCHEME));
        context.startActivity(intent);
        finish();
    }

    //跳转到登录界面
    public void openLogin(final Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Closing here leaves only the login screen in view for an "offline" message.
        finish();
    }

    //打开审核不通过界面
    public void openRefuseAd(Context context, String jsonData) {
        Gson gson = new Gson();
        AdDetail adDetail = gson.fromJson(jsonData, AdDetail.class);
        // Same guard as in openBackMoneyNotice: a missing body or data object closes the screen
        // without launching anything.
        if (adDetail == null || adDetail.data == null) {
            finish();
            return;
        }
        Intent intent = new Intent(context, RefuseAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String title = adDetail.data.title;
        String refuseReason = adDetail.data.refuse_desc;
        String adId = adDetail.data.ad_id;
        intent.putExtra("title", title);
        intent.putExtra("refuse_desc", refuseReason);
        intent.putExtra("ad_id", adId);
        // Marks that RefuseAdActivity was reached from a push rather than from in-app navigation.
        intent.putExtra("is_push", 1);
        context.startActivity(intent);
        finish();
    }

}
