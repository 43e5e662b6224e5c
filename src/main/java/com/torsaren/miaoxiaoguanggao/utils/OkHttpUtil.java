package com.torsaren.miaoxiaoguanggao.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends requests to the server and hands each result to its HttpCallBack on the main thread,
 * so callbacks may touch views directly. Results wait in this instance's Handler;
 * removeMessage() drops the ones not yet delivered (callers do this in onDestroy).
 */
public class OkHttpUtil {
    /** One client for the whole app, so connections and threads are shared. */
    static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public OkHttpUtil() {
    }

    /** The activity is not needed: results reach the main thread either way. */
    public OkHttpUtil(Activity activity) {
    }

    public void get(String url, HttpCallBack callBack) {
        send(new Request.Builder().url(url).get(), callBack);
    }

    /** GET that carries the user id and a fresh access token as the headers user_id and access_token. */
    public void get(String url, String userId, HttpCallBack callBack) {
        send(new Request.Builder().url(url).get()
                .header("user_id", userId)
                .header("access_token", CommonUtils.makeAccessToken()), callBack);
    }

    /** POSTs the caller's parts as multipart/form-data. */
    public void postForm(String url, MultipartBody.Builder builder, HttpCallBack callBack) {
        send(new Request.Builder().url(url).post(builder.setType(MultipartBody.FORM).build()), callBack);
    }

    /** postForm that also carries userId and accessToken as the headers user_id and access_token. */
    public void postForm(String url, MultipartBody.Builder builder, String userId, String accessToken,
                         HttpCallBack callBack) {
        send(new Request.Builder().url(url).post(builder.setType(MultipartBody.FORM).build())
                .header("user_id", userId)
                .header("access_token", accessToken), callBack);
    }

    /** Drops every result of this instance that has not reached its callback yet. */
    public void removeMessage() {
        handler.removeCallbacksAndMessages(null);
    }

    private void send(Request.Builder request, final HttpCallBack callBack) {
        callBack.onStartRequest();
        CLIENT.newCall(request.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                error(callBack, "网络请求失败" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        error(callBack, "服务器错误: " + response.code());
                        return;
                    }
                    final String body = response.body().string();
                    handler.post(() -> callBack.onSuccessData(body));
                } catch (IOException e) {
                    error(callBack, "读取数据失败" + (e.getMessage() == null ? "" : ": " + e.getMessage()));
                } finally {
                    response.close();
                }
            }
        });
    }

    private void error(final HttpCallBack callBack, final String message) {
        handler.post(() -> callBack.onError(message));
    }

    /**
     * Receives one request's result on the main thread. Services and receivers pass a null
     * activity; the activity is not used.
     */
    public static abstract class HttpCallBack {
        public HttpCallBack(Activity activity) {
        }

        /** Runs on the caller's thread just before the request is sent. */
        public void onStartRequest() {
        }

        /** The whole response body of a 2xx reply. */
        public abstract void onSuccessData(String data);

        /** A readable reason: no connection, a non-2xx status, or a broken body. */
        public abstract void onError(String msg);
    }
}
