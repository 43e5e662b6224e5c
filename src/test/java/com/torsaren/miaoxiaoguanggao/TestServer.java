package com.torsaren.miaoxiaoguanggao;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.J;
import stubserver.StubServer;

/**
 * The server stand-in, started once on a free loopback port; points the app's server setting and
 * the location stand-in's fix at this machine before the app starts.
 */
public final class TestServer {
    private static StubServer server;

    private TestServer() {
    }

    public static synchronized StubServer get() {
        if (server == null) {
            try {
                server = new StubServer().start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("serverUrl", server.getBaseUrl());
            System.setProperty("amap.fix.latitude", "39.915");
            System.setProperty("amap.fix.longitude", "116.404");
            System.setProperty("amap.fix.adcode", "110101");
            System.setProperty("amap.fix.province", "北京市");
            System.setProperty("amap.fix.city", "北京市");
            System.setProperty("amap.fix.district", "东城区");
            System.setProperty("amap.fix.address", "北京市东城区");
        }
        return server;
    }

    /** Another user publishes a free text ad in the launcher's district, through the server's API. */
    public static J publishAd(String phone, String title, String type) throws IOException {
        J user = get().addUser(phone, "123456");
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("user_id", user.s("user_id")).addFormDataPart("token", user.s("token"))
                .addFormDataPart("title", title).addFormDataPart("content", title + "，就在附近")
                .addFormDataPart("status", "1").addFormDataPart("ispush", "0").addFormDataPart("type", type)
                .addFormDataPart("province", "110000000").addFormDataPart("city", "110100000")
                .addFormDataPart("district", "110101000").build();
        Request request = new Request.Builder().url(get().getBaseUrl() + "/ad/stickAd.do").post(body).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("publish failed: " + response.code());
            }
        }
        return user;
    }

    /** The ad with this title as the server holds it, or null. */
    public static J adOrNull(String title) {
        synchronized (get().db) {
            for (J ad : get().db.ads.values()) {
                if (title.equals(ad.s("title"))) {
                    return ad;
                }
            }
        }
        return null;
    }

    /** The ad with this title as the server holds it. */
    public static J adTitled(String title) {
        J ad = adOrNull(title);
        if (ad == null) {
            throw new AssertionError("no ad titled " + title);
        }
        return ad;
    }
}
