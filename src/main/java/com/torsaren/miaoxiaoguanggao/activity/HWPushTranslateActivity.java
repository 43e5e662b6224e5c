/*
 * Handles tapped push notifications that arrive as a URI whose ad_id query parameter carries a
 * pipe-separated message. The first field of that message picks the target. When the app's process
 * is running, dispatchPush either opens login or fetches an ad or push record from the server and
 * opens the matching screen from the HTTP callback. Otherwise it relaunches the app with the raw
 * message as an extra. finish() runs after dispatching whichever branch was taken, and every
 * intent started here carries FLAG_ACTIVITY_NEW_TASK.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.AdPushRecord;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;

import app.task.AppProcessUtil;

public class HWPushTranslateActivity extends AppCompatActivity {
    public static final String LOG_TAG = "HMS_action";
    /**
     * Sent as the "price" extra to both ad screens and never changed in this class.
     */
    private String price = "1";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Uri uri = getIntent().getData();
        // A missing data URI or a missing ad_id parameter ends the activity at once without
        // dispatching.
        String adId = uri == null ? null : uri.getQueryParameter("ad_id");
        if (adId == null) {
            finish();
            return;
        }
        dispatchPush(this, adId);
    }

    public void dispatchPush(Context context, String message) {
        String content = message;

        Log.i(LOG_TAG, content);
        Log.d(LOG_TAG, "onNotificationMessageClicked: " + message);

        // The message is split on a literal "|", escaped because split takes a regex. Example:
        // "ad_id|42" gives ["ad_id", "42"] and opens ad 42, while "pushfinished|7" loads push
        // record 7.
        String[] sparts = content.split("\\|");

        Log.i("ad_id", sparts.toString());

        // Whether the app's process is alive is checked by package name through AppProcessUtil.
        // That check decides whether screens open directly or the app is relaunched through its
        // launcher intent.
        if (AppProcessUtil.isPackageRunning(context, "com.torsaren.miaoxiaoguanggao")) {
            Log.i("NotificationReceiver", "the app process is alive");

            // Every keyed branch except "offline" needs a second field, and "offline" matches on
            // the first field alone. A message with an unknown key, or a key without its id,
            // matches nothing, and the activity just finishes.
            if (sparts.length > 1 && sparts[0].equals("ad_id")) {
                fetchAdAndOpen(context, sparts[1], "0");

            } else if (sparts.length > 1 && sparts[0].equals("pushfinished")) {
                fetchPushRecord(context, sparts[1]);
            } else if (sparts[0].equals("offline")) {
                openLogin(context);
            } else if(sparts.length > 1 && sparts[0].equals("auditFailure")) {
                // auditFailure reuses the ad fetch with flag "1", which sends the result to the
                // refusal screen instead of the detail screen.
                fetchAdAndOpen(context, sparts[1], "1");
            }

        } else {
            Log.i("NotificationReceiver", "the app process is dead");
            // The launcher intent carries the raw message under "message" and "fromnotice" set to
            // "todetail", leaving the launched app to decode it.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.torsaren.miaoxiaoguanggao");

            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            launch.putExtra("message", content);
            launch.putExtra("fromnotice", "todetail");
            context.startActivity(launch);

        }

        finish();

    }

    /**
     * flag selects what onSuccessData does with the raw JSON: "0" opens the ad detail or video
     * screen, "1" opens the refusal screen, and any other value does nothing. Errors are only
     * logged.
     */
    public void fetchAdAndOpen(Context context, String adId, final String flag) {
        final OkHttpUtil httpUtil = new OkHttpUtil();
        // Uri.encode keeps characters such as & or = in the id from breaking the query string.
        httpUtil.get(ConstantValue.serverUrl + "/ad/getAdById.do?id=" + Uri.encode(adId), new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("datada", data);
                if (flag.equals("0")) {
                    openAdDetail(context, data);
                } else if (flag.equals("1")) {
                    openRefuseAd(context, data);
                }

            }
        });
    }

    public void openAdDetail(Context context, String data) {
        // Status 0 opens AdDetailActivity with only ad_is_delete set to true and no ad fields. Any
        // other status reads the ad fields from data.
        AdDetail adDetail = new Gson().fromJson(data, AdDetail.class);

        Log.i("status", adDetail.status + "");
        if (adDetail.status == 0) {
            Intent intent = new Intent(context, AdDetailActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ad_is_delete", true);
            context.startActivity(intent);
            return;
        }

        String ad_id = adDetail.data.ad_id;
        String ad_own_user_id = adDetail.data.user_id;
        String nickname = adDetail.data.nickname;
        String title = adDetail.data.title;
        String content = adDetail.data.content;
        String photos = adDetail.data.photos;
        String imagewhs = adDetail.data.imagewhs;
        String videoSize = adDetail.data.videoSize;
        String pull_time = adDetail.data.pull_time;
        String address = adDetail.data.address;
        String telNumber = adDetail.data.tel;
        String storeLon = adDetail.data.storeLon;
        String storeLat = adDetail.data.storeLat;

        int comment_number = adDetail.data.comment_number;
        int mediatype = adDetail.data.mediatype;
        String has_intent_user = adDetail.data.has_intent_user;
        Log.i("pull_time", pull_time);

        // mediatype 1 goes to VideoActivity with the video size, video URL and poster. Every other
        // value goes to AdDetailActivity with photos and imagewhs instead. Both intents carry the
        // shared ad fields and fromnotice set to "todetail".
        if (mediatype == 1) {
            Integer videow = adDetail.data.videow;
            Integer videoh = adDetail.data.videoh;
            String videot = adDetail.data.video;
            // videot and video are both taken from data.video, so the two extras always hold the
            // same value.
            String video = adDetail.data.video;
            String poster = adDetail.data.poster;

            Intent toVideoIntent = new Intent(context, VideoActivity.class);

            toVideoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toVideoIntent.putExtra("ad_id", ad_id);
            toVideoIntent.putExtra("fromnotice", "todetail");
            toVideoIntent.putExtra("price", price);
            toVideoIntent.putExtra("ad_own_user_id", ad_own_user_id);
            toVideoIntent.putExtra("nickname", nickname);
            toVideoIntent.putExtra("comment_number", comment_number);
            toVideoIntent.putExtra("videow", videow);
            toVideoIntent.putExtra("videoh", videoh);
            toVideoIntent.putExtra("videot", videot);
            toVideoIntent.putExtra("video", video);
            toVideoIntent.putExtra("poster", poster);
            toVideoIntent.putExtra("title", title);
            toVideoIntent.putExtra("content", content);
            toVideoIntent.putExtra("videoSize", videoSize);
            toVideoIntent.putExtra("pull_time", pull_time);
            toVideoIntent.putExtra("address", address);
            toVideoIntent.putExtra("telNumber", telNumber);
            toVideoIntent.putExtra("storeLon", storeLon);
            toVideoIntent.putExtra("storeLat", storeLat);
            toVideoIntent.putExtra("has_intent_user", has_intent_user);

            context.startActivity(toVideoIntent);

        } else {

            Intent toAdDetailIntent = new Intent(context, AdDetailActivity.class);

            toAdDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            toAdDetailIntent.putExtra("ad_id", ad_id);
            toAdDetailIntent.putExtra("fromnotice", "todetail");
            toAdDetailIntent.putExtra("ad_own_user_id", ad_own_user_id);
            toAdDetailIntent.putExtra("nickname", nickname);
            toAdDetailIntent.putExtra("comment_number", comment_number);
            toAdDetailIntent.putExtra("price", price);
            toAdDetailIntent.putExtra("title", title);
            toAdDetailIntent.putExtra("content", content);
            toAdDetailIntent.putExtra("photos", photos);
            toAdDetailIntent.putExtra("imagewhs", imagewhs);
            toAdDetailIntent.putExtra("pull_time", pull_time);
            toAdDetailIntent.putExtra("address", address);
            toAdDetailIntent.putExtra("telNumber", telNumber);
            toAdDetailIntent.putExtra("storeLon", storeLon);
            toAdDetailIntent.putExtra("storeLat", storeLat);
            toAdDetailIntent.putExtra("has_intent_user", has_intent_user);

            context.startActivity(toAdDetailIntent);

        }
    }

    public void fetchPushRecord(Context context, String recordId) {
        final OkHttpUtil httpUtil = new OkHttpUtil();

        httpUtil.get(ConstantValue.serverUrl + "/acceptpush/getAdPushRecord.do?record_id=" + Uri.encode(recordId), new OkHttpUtil.HttpCallBack(null) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                openBackMoneyNotice(context, data);
            }
        });
    }

    public void openBackMoneyNotice(Context context, String data) {
        // Returns without opening anything when the JSON parses to null or has no data object.
        AdPushRecord record = new Gson().fromJson(data, AdPushRecord.class);
        if (record == null || record.data == null) {
            return;
        }

        String ad_title = record.data.ad_title;
        String back_money = record.data.back_money;
        String created_time = record.data.created_time;
        String finished_time = record.data.finished_time;
        int not_accept = record.data.not_accept;
        int total_number = record.data.total_number;

        Intent pushIntent = new Intent(context, BackMoneyNoticeActivity.class);
        pushIntent.putExtra("title", ad_title);
        pushIntent.putExtra("back_money", back_money);
        pushIntent.putExtra("created_time", created_time);
        pushIntent.putExtra("finished_time", finished_time);
        pushIntent.putExtra("not_accept", not_accept);
        pushIntent.putExtra("total_number", total_number);
        pushIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Logs the whole intent, extras included, as an intent: URI before starting it.
        Log.i(LOG_TAG, pushIntent.toUri(Intent.URI_INTENT_SCHEME));

        context.startActivity(pushIntent);
    }

    public void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void openRefuseAd(Context context, String data) {
        AdDetail adDetail = new Gson().fromJson(data, AdDetail.class);
        // Returns without opening anything when the JSON parses to null or has no data. Otherwise
        // it passes the title, refusal description and ad id, with is_push set to 1.
        if (adDetail == null || adDetail.data == null) {
            return;
        }

        Intent intent = new Intent(context, RefuseAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("title", adDetail.data.title);
        intent.putExtra("refuse_desc", adDetail.data.refuse_desc);
        intent.putExtra("ad_id", adDetail.data.ad_id);
        intent.putExtra("is_push", 1);

        context.startActivity(intent);
    }
}
