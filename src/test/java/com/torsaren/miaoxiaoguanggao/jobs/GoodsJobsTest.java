/*
 * Robolectric tests of the goods flows: comments and likes on a goods item, reply threads, buying
 * with each payment choice, the buyer's order list, confirming receipt, and the seller's shipping.
 * The setup goes through the server's HTTP API (seller, paidOrder, refundAsked, sellerDoes). post
 * asserts status 1, so a failed setup step stops the test at once. The UI is reached through
 * openMe and openGoods, and the server's records are then read under a lock on
 * TestServer.get().db. Results from child screens are replayed with receiveResult, using intents
 * peeked when those screens started.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.EditBuyerInfoActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsBuyActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsCommentReplysActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsOrderDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsOrderSnapshotActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyConcernActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.MySellerGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.SellerGoodsOrderDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests rely on AppTestRunner's next, waitFor, signIn and typeDigits.
 */
@RunWith(AppTestRunner.class)
public class GoodsJobsTest {

    /**
     * Bytes sent as the image/png photo of each goods item that seller() uploads.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    @Test
    public void goodsDetailCommentLikeDeleteAndCollect() throws Exception {
        J seller = seller("13710000001", "Tea set");
        J buyer = TestServer.get().addUser("13710000002", "123456");
        GoodsDetailActivity detail = openGoods(seller, buyer);
        ListView comments = detail.findViewById(R.id.lv_goods_comments);

        // Publishing with an empty field only shows a toast and sends nothing.
        detail.findViewById(R.id.tv_publish).performClick();
        assertEquals("内容不可为空", ShadowToast.getTextOfLatestToast());
        ((EditText) detail.findViewById(R.id.ed_comment)).setText("Is it porcelain?");
        detail.findViewById(R.id.tv_publish).performClick();
        // Item 0 is already present before the new comment, so a count of 2 means the comment
        // arrived, and row 1 is that comment.
        AppTestRunner.waitFor("the new comment", () -> comments.getAdapter().getCount() == 2);
        View row = comments.getAdapter().getView(1, null, comments);
        assertEquals("Is it porcelain?", text(row, R.id.tv_reply));

        row.findViewById(R.id.rl_good).performClick();
        AppTestRunner.waitFor("the like", () -> "1".equals(text(row, R.id.tv_goodnumber)));
        detail.findViewById(R.id.tv_collect).performClick();
        AppTestRunner.waitFor("the collection", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));

        row.findViewById(R.id.tv_remove).performClick();
        AppTestRunner.waitFor("the removal", () -> comments.getAdapter().getCount() == 1);
        // The server's comment map is read under its lock. After removal the buyer has no comment
        // left there.
        synchronized (TestServer.get().db) {
            assertTrue(TestServer.get().db.goodsComments.values().stream().noneMatch(c -> c.is("user_id", buyer.s("user_id"))));
        }
    }

    @Test
    public void commentRepliesArePublishedAndDeleted() throws Exception {
        J seller = seller("13710000003", "Oak stool");
        J buyer = TestServer.get().addUser("13710000004", "123456");
        // The seller's comment is created through the API first, so the detail opens with two
        // items and position 1 is that comment.
        post("/goods/publishGoodsComment.do", form("user_id", seller.s("user_id"), "token", seller.s("token"),
                "goods_id", goodsId(seller), "content", "Ask me anything", "nickname", "Seller"));
        GoodsDetailActivity detail = openGoods(seller, buyer);
        ListView comments = detail.findViewById(R.id.lv_goods_comments);
        AppTestRunner.waitFor("the comments", () -> comments.getAdapter().getCount() == 2);
        comments.performItemClick(null, 1, 1);
        GoodsCommentReplysActivity replies = AppTestRunner.next(GoodsCommentReplysActivity.class);
        ListView list = replies.findViewById(R.id.lv_comment_reply);

        ((EditText) replies.findViewById(R.id.ed_comment)).setText("Is it solid oak?");
        replies.findViewById(R.id.tv_publish).performClick();
        AppTestRunner.waitFor("the reply", () -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Is it solid oak?", text(row, R.id.tv_reply));
        // The server counts the buyer's replies: 1 after publishing, 0 after removal.
        assertEquals(1, replies(buyer));

        row.findViewById(R.id.tv_remove).performClick();
        AppTestRunner.waitFor("the removal", () -> list.getAdapter().getCount() == 1);
        assertEquals(0, replies(buyer));
    }

    @Test
    public void buyAfterEnteringTheAddressAndPayByAlipayWechatAndBalance() throws Exception {
        J seller = seller("13710000005", "Wool scarf");
        J buyer = TestServer.get().addUser("13710000006", "123456");
        // The buyer starts with a balance of 10 and a known pay password. The price of 12.50 is
        // above that balance, so the first balance payment must fail.
        TestServer.get().setPayPassword(buyer.s("user_id"), "123456");
        TestServer.get().credit(buyer.s("user_id"), new BigDecimal("10"));
        GoodsDetailActivity detail = openGoods(seller, buyer);
        detail.findViewById(R.id.tv_buy_now).performClick();
        GoodsBuyActivity buy = AppTestRunner.next(GoodsBuyActivity.class);

        // With no buyer address saved, confirming asks for one in a dialog. Its positive button
        // opens the address editor.
        buy.findViewById(R.id.tv_sure).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent editIntent = shadowOf(app()).peekNextStartedActivity();
        EditBuyerInfoActivity edit = AppTestRunner.next(EditBuyerInfoActivity.class);
        ((EditText) edit.findViewById(R.id.et_invoice_receive_name)).setText("Li Lei");
        ((EditText) edit.findViewById(R.id.et_receive_tel)).setText("13710000006");
        ((EditText) edit.findViewById(R.id.et_receive_address)).setText("1 Lake Road");
        edit.findViewById(R.id.tv_finished).performClick();
        AppTestRunner.waitFor("the address saved", edit::isFinishing);
        // The editor's result is replayed into the buy screen, which then shows the saved address.
        shadowOf(buy).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("1 Lake Road", text(buy.getWindow().getDecorView(), R.id.tv_buyer_address));

        ((CheckBox) buy.findViewById(R.id.cb_alipay)).setChecked(true);
        buy.findViewById(R.id.tv_sure).performClick();
        // Choosing cb_alipay creates an order that stays unpaid ("0"). This is the first of the
        // buyer's orders.
        AppTestRunner.waitFor("the Alipay order", () -> buy.getBuyGoodsResult() != null && orders(buyer).size() == 1);
        assertEquals("0", orders(buyer).get(0).s("is_payed"));

        ((CheckBox) buy.findViewById(R.id.cb_weipay)).setChecked(true);
        buy.findViewById(R.id.tv_sure).performClick();
        // Choosing cb_weipay shows the not-installed toast. The order count is still 1 afterwards.
        AppTestRunner.waitFor("the WeChat order deleted", () -> "请检查是否已安装微信客户端".equals(ShadowToast.getTextOfLatestToast())
                && orders(buyer).size() == 1);

        ((CheckBox) buy.findViewById(R.id.cb_balance)).setChecked(true);
        buy.findViewById(R.id.tv_sure).performClick();
        View pad = buy.findViewById(R.id.fragment_input_password);
        AppTestRunner.waitFor("the password pad", () -> pad.getVisibility() == View.VISIBLE);
        AppTestRunner.typeDigits(buy, "123456");
        // The right password with a balance of 10 against 12.50 is refused with the
        // balance-too-low toast.
        AppTestRunner.waitFor("the balance too low", () -> "余额不足".equals(ShadowToast.getTextOfLatestToast()));
        // The balance becomes 100. The wrong password then produces a platform AlertDialog, which
        // must differ from the last dialog seen before.
        TestServer.get().credit(buyer.s("user_id"), new BigDecimal("90"));
        Dialog before = ShadowDialog.getLatestDialog();
        AppTestRunner.typeDigits(buy, "654321");
        AppTestRunner.waitFor("the wrong password", () -> ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        ShadowDialog.getLatestDialog().dismiss();
        AppTestRunner.typeDigits(buy, "123456");
        AppTestRunner.waitFor("the payment", buy::isFinishing);
        GoodsOrderDetailActivity order = AppTestRunner.next(GoodsOrderDetailActivity.class);
        assertEquals("待收货", text(order.getWindow().getDecorView(), R.id.tv_desc_four));
        // 100 − 12.50 = 87.50. equals compares scale too, so the server must return two decimal
        // places. The two orders are the unpaid one from cb_alipay and the one paid from the
        // balance.
        assertEquals(new BigDecimal("87.50"), TestServer.get().balance(buyer.s("user_id")));
        assertEquals(2, orders(buyer).size());
    }

    @Test
    public void myPurchasesShowEachStateSnapshotAndDeleteFinished() throws Exception {
        J seller = seller("13710000007", "Desk lamp");
        J buyer = TestServer.get().addUser("13710000008", "123456");
        Map<String, String> expected = new HashMap<>();
        // Six orders are set up through the API, one for each buyer-side state, and each is mapped
        // to the state text its row must show.
        expected.put(paidOrder(seller, buyer), "等待卖家发货");
        String shipped = paidOrder(seller, buyer);
        sellerDoes("/goods/expressGoods.do", seller, shipped);
        expected.put(shipped, "卖家已发货");
        String done = paidOrder(seller, buyer);
        sellerDoes("/goods/expressGoods.do", seller, done);
        post("/goods/receiveGoods.do", form("user_id", buyer.s("user_id"), "token", buyer.s("token"), "goods_order_id", done));
        expected.put(done, "交易完成");
        expected.put(refundAsked(seller, buyer), "申请退款");
        String refused = refundAsked(seller, buyer);
        sellerDoes("/goods/refuseBackMoney.do", seller, refused);
        expected.put(refused, "卖家拒绝退款");
        String agreed = refundAsked(seller, buyer);
        sellerDoes("/goods/agreeBackMoney.do", seller, agreed);
        expected.put(agreed, "卖家已同意退款");

        Activity main = openMe(buyer);
        main.findViewById(R.id.ll_my_goods).performClick();
        MyGoodsActivity mine = AppTestRunner.next(MyGoodsActivity.class);
        ListView list = mine.findViewById(R.id.lv_goods_list);
        // The list loads asynchronously and may have no adapter at first.
        AppTestRunner.waitFor("my purchases", () -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
        Map<String, String> shown = new HashMap<>();
        int finished = -1;
        for (int i = 0; i < 6; i++) {
            String id = ((GoodsOrderResult.GoodsOrder) list.getAdapter().getItem(i)).goods_order_id;
            shown.put(id, text(list.getAdapter().getView(i, null, list), R.id.tv_goods_state));
            // Remembers the position of the completed order, whose edit menu is opened below.
            finished = id.equals(done) ? i : finished;
        }
        assertEquals(expected, shown);

        list.getAdapter().getView(finished, null, list).findViewById(R.id.rl_edit).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        // A completed order offers no refund entry in its menu, but it does offer the snapshot.
        assertEquals(View.GONE, menu.findViewById(R.id.ll_back_money).getVisibility());
        menu.findViewById(R.id.ll_snapshot).performClick();
        GoodsOrderSnapshotActivity snapshot = AppTestRunner.next(GoodsOrderSnapshotActivity.class);
        // The snapshot shows the price the goods had when ordered, 12.50 from seller().
        assertEquals("￥12.50", text(snapshot.getWindow().getDecorView(), R.id.tv_goods_price));

        // The row below, ticked for a batch delete first, stays ticked as the same order.
        mine.findViewById(R.id.tv_manager).performClick();
        int below = finished + 1;
        String belowId = ((GoodsOrderResult.GoodsOrder) list.getAdapter().getItem(below)).goods_order_id;
        // In manager mode a row tap ticks the order for batch deletion. Its id is saved so the
        // check does not depend on its position after a row goes away.
        list.performItemClick(list.getAdapter().getView(below, null, list), below, below);
        list.getAdapter().getView(finished, null, list).findViewById(R.id.rl_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_delete_order).performClick();
        AppTestRunner.waitFor("the deletion", () -> list.getAdapter().getCount() == 5);
        // Deleting via the menu sets _delBuyer on the server record, and the list shrinks from 6
        // to 5.
        assertEquals(true, TestServer.get().db.orders.get(done).get("_delBuyer"));
        mine.findViewById(R.id.tv_cancel_concern).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure).performClick();
        AppTestRunner.waitFor("the batch deletion", () -> list.getAdapter().getCount() == 4);
        // The batch delete removes the order ticked before the list shrank, which proves the tick
        // followed the order and not the position.
        assertEquals(true, TestServer.get().db.orders.get(belowId).get("_delBuyer"));
        // Exactly the two deleted orders of this buyer carry the flag.
        assertEquals(2, TestServer.get().db.orders.values().stream()
                .filter(o -> o.is("buyer_user_id", buyer.s("user_id")) && o.get("_delBuyer") != null).count());
    }

    @Test
    public void buyerConfirmsReceiptAndTheDealCompletes() throws Exception {
        J seller = seller("13710000009", "Rice cooker");
        J buyer = TestServer.get().addUser("13710000010", "123456");
        String id = paidOrder(seller, buyer);
        // The order has to be shipped before the buyer can confirm receipt.
        sellerDoes("/goods/expressGoods.do", seller, id);

        Activity main = openMe(buyer);
        main.findViewById(R.id.ll_my_goods).performClick();
        MyGoodsActivity mine = AppTestRunner.next(MyGoodsActivity.class);
        ListView list = mine.findViewById(R.id.lv_goods_list);
        AppTestRunner.waitFor("my purchases", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(app()).peekNextStartedActivity();
        GoodsOrderDetailActivity detail = AppTestRunner.next(GoodsOrderDetailActivity.class);
        detail.findViewById(R.id.tv_sure).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestRunner.waitFor("the completed deal", () -> "交易完成".equals(text(detail.getWindow().getDecorView(), R.id.tv_desc_four)));
        // State "10" is the server's completed state. The seller, whose balance started at 0, now
        // holds the full price of 12.50.
        assertEquals("10", TestServer.get().db.orders.get(id).s("state"));
        assertEquals(new BigDecimal("12.50"), TestServer.get().balance(seller.s("user_id")));

        detail.findViewById(R.id.rl_back).performClick();
        // The detail's result is replayed, and the purchases list reloads and shows the completed
        // state.
        shadowOf(mine).receiveResult(detailIntent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        AppTestRunner.waitFor("the reloaded list", () -> list.getAdapter().getCount() == 1
                && "交易完成".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_goods_state)));
    }

    @Test
    public void sellerSeesTheSaleAndShipsItWithTheExpressNumber() throws Exception {
        J seller = seller("13710000011", "Bamboo mat");
        J buyer = TestServer.get().addUser("13710000012", "123456");
        String id = paidOrder(seller, buyer);

        Activity main = openMe(seller);
        main.findViewById(R.id.ll_my_order).performClick();
        MySellerGoodsActivity sales = AppTestRunner.next(MySellerGoodsActivity.class);
        ListView list = sales.findViewById(R.id.lv_goods_list);
        AppTestRunner.waitFor("my sales", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("等待发货", text(list.getAdapter().getView(0, null, list), R.id.tv_goods_state));
        list.performItemClick(null, 0, 0);
        Intent shipIntent = shadowOf(app()).peekNextStartedActivity();
        SellerGoodsOrderDetailActivity ship = AppTestRunner.next(SellerGoodsOrderDetailActivity.class);
        // The address shown is the buyer_address that paidOrder sent.
        assertEquals("1 Lake Road", text(ship.getWindow().getDecorView(), R.id.tv_buyer_address));

        ship.findViewById(R.id.tv_sure).performClick();
        // Shipping with empty fields is refused with a toast, and nothing is sent.
        assertEquals("请输入物流单号或货流公司名称", ShadowToast.getTextOfLatestToast());
        ((EditText) ship.findViewById(R.id.et_order_number)).setText("SF1234567");
        ((EditText) ship.findViewById(R.id.et_order_company)).setText("SF Express");
        ship.findViewById(R.id.tv_sure).performClick();
        AppTestRunner.waitFor("the shipping", () -> "发货信息上传成功".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores the entered tracking number on the order.
        assertEquals("SF1234567", TestServer.get().db.orders.get(id).s("express_number"));

        ship.findViewById(R.id.rl_back).performClick();
        shadowOf(sales).receiveResult(shipIntent, shadowOf(ship).getResultCode(), shadowOf(ship).getResultIntent());
        // After the replayed result the sales list shows the shipped state.
        AppTestRunner.waitFor("the shipped sale", () -> list.getAdapter().getCount() == 1
                && "已发货".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_goods_state)));
    }

    // ---- shared steps -----------------------------------------------------------------------

    /** A seller with a finished store and one goods item (12.50, 10 in stock) with a photo, through the server's API. */
    static J seller(String phone, String title) throws IOException {
        // The store is keyed by the seller's user id. The goods are uploaded with the photo as a
        // file part.
        J seller = TestServer.get().addUser(phone, "123456");
        post("/store/updateStoreNoMedia.do", form("store_id", seller.s("user_id"), "name", "Shop " + phone,
                "contact", "Seller " + phone, "tel", phone, "address", "1 Market Street"));
        post("/goods/uploadGoodsWidthFile.do", form("goods_title", title, "goods_desc", title + ", post",
                "goods_price", "12.50", "goods_number", "10", "seller_user_id", seller.s("user_id"), "token", seller.s("token"))
                .addFormDataPart("file", "g.png", RequestBody.create(MediaType.parse("image/png"), PNG)));
        return seller;
    }

    /**
     * Returns the first goods of this seller. get() throws NoSuchElementException when none
     * exists.
     */
    static String goodsId(J seller) {
        synchronized (TestServer.get().db) {
            return TestServer.get().db.goods.values().stream().filter(g -> g.is("seller_user_id", seller.s("user_id")))
                    .findFirst().get().s("goods_id");
        }
    }

    /**
     * Counts the server's goods replies written by this user.
     */
    static long replies(J user) {
        synchronized (TestServer.get().db) {
            return TestServer.get().db.goodsReplies.values().stream().filter(r -> r.is("user_id", user.s("user_id"))).count();
        }
    }

    /** The buyer's orders kept by the server, paid or not. */
    static List<J> orders(J buyer) {
        // The matches are copied into a new list while the lock is held, so callers can iterate
        // after it is released.
        synchronized (TestServer.get().db) {
            List<J> all = new ArrayList<>();
            TestServer.get().db.orders.values().stream().filter(o -> o.is("buyer_user_id", buyer.s("user_id"))).forEach(all::add);
            return all;
        }
    }

    /** An order of one item, paid from the buyer's balance; answers its id. */
    static String paidOrder(J seller, J buyer) throws IOException {
        // Credits exactly 12.50, one item at the goods price, so this payment brings the buyer's
        // balance back to 0.
        TestServer.get().setPayPassword(buyer.s("user_id"), "123456");
        TestServer.get().credit(buyer.s("user_id"), new BigDecimal("12.50"));
        String body = post("/goods/buyGoods.do", form("goods_id", goodsId(seller), "buyer_user_id", buyer.s("user_id"),
                "token", buyer.s("token"), "buy_number", "1", "buyer_name", "Li Lei", "buyer_phone", buyer.s("phone"),
                "buyer_address", "1 Lake Road", "seller_name", "Seller", "seller_phone", seller.s("phone"),
                "seller_address", "1 Market Street"));
        // The id is cut from the raw body. The greedy ".*" before the group means the last
        // goods_order_id in the body wins; for example, "…"goods_order_id":"42"…" yields 42.
        String id = body.replaceAll(".*\"goods_order_id\":\"([^\"]+)\".*", "$1");
        post("/goods/doPayByBalance.do", form("goods_order_id", id, "user_id", buyer.s("user_id"),
                "token", buyer.s("token"), "pay_password", "123456"));
        return id;
    }

    /** A paid order for which the buyer asked a refund of money only, through the server's API. */
    static String refundAsked(J seller, J buyer) throws IOException {
        String id = paidOrder(seller, buyer);
        // Asks for the full price back as money only ("back_method" "0").
        post("/goods/backMoneyWithFile.do", form("user_id", buyer.s("user_id"), "token", buyer.s("token"),
                "name", "Li Lei", "back_money", "12.50", "back_reason", "Wrong size", "back_money_desc", "Too small",
                "goods_order_id", id, "back_method", "0"));
        return id;
    }

    static void sellerDoes(String path, J seller, String orderId) throws IOException {
        // Every call sends the refusal fields, so one helper serves shipping, refusing and
        // agreeing.
        post(path, form("user_id", seller.s("user_id"), "token", seller.s("token"), "goods_order_id", orderId,
                "name", "Seller", "refuse_reason", "Used", "refuse_desc", "It was used"));
    }

    /** Signs in and opens the Me tab of the main screen. */
    static Activity openMe(J user) {
        // The user is signed in before the app starts, so the Me tab opens as that user.
        AppTestRunner.signIn(user);
        Activity main = AppLauncher.launch(new Intent(app(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        return main;
    }

    /** The buyer follows the seller's store, then: Me -> followed stores -> the store -> its goods grid -> the goods. */
    static GoodsDetailActivity openGoods(J seller, J buyer) throws IOException {
        // The follow is created through the API, so the store is the first entry in the followed
        // list.
        post("/concern/concernStore.do", form("user_id", buyer.s("user_id"), "store_id", seller.s("user_id"),
                "token", buyer.s("token")));
        openMe(buyer).findViewById(R.id.ll_my_concern).performClick();
        MyConcernActivity concerns = AppTestRunner.next(MyConcernActivity.class);
        ListView stores = concerns.findViewById(R.id.lv_concerns);
        AppTestRunner.waitFor("the followed stores", () -> stores.getAdapter() != null && stores.getAdapter().getCount() > 0);
        stores.performItemClick(null, 0, 0);
        MyOcupationActivity2 store = AppTestRunner.next(MyOcupationActivity2.class);
        AdapterView<?> grid = store.findViewById(R.id.gv_images);
        TextView name = store.findViewById(R.id.tv_store_name);
        // The test waits for both the store name and the goods grid, because the store screen
        // fills them from separate loads.
        AppTestRunner.waitFor("the store and its goods", () -> name.length() > 0
                && grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        grid.performItemClick(null, 0, 0);
        return AppTestRunner.next(GoodsDetailActivity.class);
    }
    /**
     * Clicks a button of the latest dialog, which may be a platform or a support-library
     * AlertDialog.
     */
    static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
        }
        // Idling the main looper runs the work that the click posted before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException when
     * the last value is read.
     */
    static MultipartBody.Builder form(String... pairs) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < pairs.length; i += 2) {
            form.addFormDataPart(pairs[i], pairs[i + 1]);
        }
        return form;
    }

    /** Posts to the server stand-in and checks that it answered status 1; answers the reply. */
    static String post(String path, MultipartBody.Builder form) throws IOException {
        Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + path).post(form.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            // The assertion message carries the path and the whole body, so a failed setup step
            // shows what the server answered.
            String body = response.body().string();
            assertTrue(path + " " + body, body.contains("\"status\":1"));
            return body;
        }
    }
}
