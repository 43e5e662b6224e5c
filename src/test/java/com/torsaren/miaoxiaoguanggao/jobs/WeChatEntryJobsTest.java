/*
 * Runs the two WeChat callback screens under Robolectric with intents shaped like the ones WeChat
 * sends, then checks what the user sees and what reaches the test server. The first test checks
 * that a successful share toasts and closes the screen. It then checks that an auth reply binds
 * WeChat to the signed-in test user. The second test checks that a successful payment shows the
 * order-progress panel. It then checks that a cancelled payment shows the error code and makes the
 * app delete the order named in shared preferences.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.wxapi.WXEntryActivity;
import com.torsaren.miaoxiaoguanggao.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppTestRunner.class)
public class WeChatEntryJobsTest {
    /**
     * The application context, used to write the order id into the same preferences the app reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shareResultToastsAndAuthCodeBindsWeChatForWithdrawals() {
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        // setup() drives create, start and resume, so the intent is handled before the assertions
        // run.
        Activity shared = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(share)).setup().get();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(shared.isFinishing());

        // Binding needs a signed-in account, and the assertion at the end reads this same user's
        // record on the server.
        J user = TestServer.get().addUser("13912100001", "123456");
        AppTestRunner.signIn(user);
        SendAuth.Resp auth = new SendAuth.Resp();
        auth.errCode = BaseResp.ErrCode.ERR_OK;
        auth.code = "code-13912100001";
        // Points the screen's WeChat API calls at the test server. The finally block clears it
        // even when the wait fails, so later tests don't inherit it.
        System.setProperty("wechatApiUrl", TestServer.get().getBaseUrl());
        try {
            Activity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(auth)).setup().get();
            // Binding runs off the main thread, so the test polls until the screen finishes
            // instead of asserting at once.
            AppTestRunner.waitFor("the account bound", entry::isFinishing);
        } finally {
            System.clearProperty("wechatApiUrl");
        }
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast());
        assertTrue(user.s("wepay").startsWith("wx"));
    }

    @Test
    public void payResultShowsProgressAndAFailedPayCancelsTheOrder() throws Exception {
        PayResp paid = new PayResp();
        // An errCode of 0 is the success branch: the progress panel is shown and the result panel
        // stays hidden.
        paid.errCode = 0;
        Activity progress = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(paid)).setup().get();
        assertEquals(View.VISIBLE, progress.findViewById(R.id.ll_order_progress).getVisibility());
        assertEquals(View.GONE, progress.findViewById(R.id.rl_state).getVisibility());

        J seller = TestServer.get().addUser("13912100002", "123456");
        J buyer = TestServer.get().addUser("13912100003", "123456");
        // Creates one item for the seller through the server's upload endpoint. The arguments are
        // name/value pairs for post.
        post("/goods/uploadGoodsWidthFile.do", "seller_user_id", seller.s("user_id"), "token", seller.s("token"),
                "goods_title", "Tea", "goods_price", "12", "goods_number", "3");
        String goodsId = null;
        // Scans all goods and keeps the id of the seller's item. The ternary leaves goodsId
        // unchanged on non-matches, so with several matches the last one seen wins, and with none
        // it stays null.
        for (J g : TestServer.get().db.goods.values()) {
            goodsId = g.is("seller_user_id", seller.s("user_id")) ? g.s("goods_id") : goodsId;
        }
        // The buy reply is JSON whose data object carries goods_order_id. A missing data object
        // would fail at the next line with a NullPointerException.
        Map<?, ?> order = (Map<?, ?>) new Gson().fromJson(post("/goods/buyGoods.do", "user_id", buyer.s("user_id"),
                "token", buyer.s("token"), "goods_id", goodsId, "buy_number", "1"), Map.class).get("data");
        String orderId = (String) order.get("goods_order_id");
        AppTestRunner.signIn(buyer);
        // The pay screen finds the order to delete through this preference, so it is written
        // before the screen starts.
        SpUtils.setString(app, "goods_order_id", orderId);

        PayResp cancelled = new PayResp();
        // The -2 is echoed verbatim in the result text, as the next assertion shows.
        cancelled.errCode = -2;
        Activity failed = Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat(cancelled)).setup().get();
        assertEquals("微信支付取消：-2", ((TextView) failed.findViewById(R.id.tv_recharge_result)).getText().toString());
        assertTrue(failed.isFinishing());
        // The delete request is asynchronous, so the test waits for the server's order table to
        // lose the id.
        AppTestRunner.waitFor("the order removed", () -> !TestServer.get().db.orders.containsKey(orderId));
    }

    /** The intent WeChat starts the entry screen with: the response and the message check it carries. */
    private static Intent fromWeChat(BaseResp resp) {
        // toBundle writes the response's fields as extras, so the screen can rebuild the response
        // from the intent.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The same content, SDK version and package are passed both as extras and into the
        // checksum call, so changing one without the others makes the checksum disagree with the
        // message.
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdkVersion = com.tencent.mm.opensdk.constants.Build.SDK_INT;
        return new Intent().putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
    }

    /**
     * Posts a multipart form whose varargs alternate name, value. An odd count throws
     * ArrayIndexOutOfBoundsException. The body is returned whatever the status, and
     * try-with-resources closes the response.
     */
    private static String post(String path, String... fields) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < fields.length; i += 2) {
            body.addFormDataPart(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }
}
