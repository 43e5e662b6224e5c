/*
 * Exercises refunds of goods orders from both sides. The buyer asks for money only or for a
 * return, then follows, edits, withdraws or reviews the history of the request; the seller agrees
 * or refuses. Orders and requests are set up with GoodsJobsTest's helpers and form posts. The
 * tests then move through My purchases or My sales, open screens with AppTestRunner.next, and
 * check the server's orders and refund history. Where a list has to reload, each child's result is
 * handed back to its parent with receiveResult, innermost first, using the request intent peeked
 * before the child was taken.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.ApplyBackMoneyActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyHistoryActivity;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyStateActivity;
import com.torsaren.miaoxiaoguanggao.activity.BuyerApplyBackMoneyActivity;
import com.torsaren.miaoxiaoguanggao.activity.CameraActivity;
import com.torsaren.miaoxiaoguanggao.activity.CheckImageByOneActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.MySellerGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.OnlyBackMoneyActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseBackMoneyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.RefuseBackMoneyStateActivity;
import com.torsaren.miaoxiaoguanggao.activity.SellerHandleBackMoneyActivity;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import stubserver.J;

import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.app;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.form;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.paidOrder;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.post;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.refundAsked;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.seller;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.sellerDoes;
import static com.torsaren.miaoxiaoguanggao.jobs.GoodsJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class RefundJobsTest {

    @Test
    public void refundOfMoneyOnlyWithReasonDescriptionAndPhoto() throws Exception {
        J seller = seller("13720000001", "Linen shirt");
        J buyer = TestServer.get().addUser("13720000002", "123456");
        // A paid order gives the buyer one purchase, which myGoods waits to see listed.
        String id = paidOrder(seller, buyer);
        MyGoodsActivity mine = myGoods(buyer, 1);
        ListView list = mine.findViewById(R.id.lv_goods_list);
        menu(list, 0, R.id.ll_back_money);
        // The request intent is peeked before next() takes the screen, because receiveResult needs
        // it later to route the answer back.
        Intent applyIntent = shadowOf(app()).peekNextStartedActivity();
        ApplyBackMoneyActivity apply = AppTestRunner.next(ApplyBackMoneyActivity.class);
        apply.findViewById(R.id.ll_only_back_money).performClick();
        Intent onlyIntent = shadowOf(app()).peekNextStartedActivity();
        OnlyBackMoneyActivity only = AppTestRunner.next(OnlyBackMoneyActivity.class);

        only.findViewById(R.id.rl_back_reason_select).performClick();
        // The reason panel is a fragment; tapping "not as described" fills the reason field with
        // 与描述不符.
        panel(only, R.id.fragment_back_goods_reason, R.id.ll_not_same);
        assertEquals("与描述不符", text(only.getWindow().getDecorView(), R.id.tv_reason));
        ((EditText) only.findViewById(R.id.et_back_money_desc)).setText("The colour differs");
        // One photo is attached through the camera flow before the form is submitted.
        takePhoto(only);
        only.findViewById(R.id.rl_submit).performClick();
        AppTestRunner.waitFor("the refund request", only::isFinishing);
        // On submit the form finishes and opens the state screen, which repeats the chosen reason.
        BackMoneyStateActivity state = AppTestRunner.next(BackMoneyStateActivity.class);
        assertEquals("与描述不符", text(state.getWindow().getDecorView(), R.id.tv_back_reason));
        J order = TestServer.get().db.orders.get(id);
        // After a refund request the server puts the order in state 5 and stores the description
        // and photo paths.
        assertEquals("5", order.s("state"));
        assertEquals("The colour differs", order.s("back_money_desc"));
        assertNotNull(order.s("back_photos"));

        // Answers go back one level at a time: the form answers the apply screen, then the apply
        // screen answers the purchases list, which reloads and shows 申请退款 (refund requested).
        shadowOf(apply).receiveResult(onlyIntent, shadowOf(only).getResultCode(), shadowOf(only).getResultIntent());
        shadowOf(mine).receiveResult(applyIntent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        AppTestRunner.waitFor("the reloaded purchases", () -> list.getAdapter().getCount() == 1
                && "申请退款".equals(text(list.getAdapter().getView(0, null, list), R.id.tv_goods_state)));
    }

    @Test
    public void returnOfGoodsWithStateAndReasonPanels() throws Exception {
        J seller = seller("13730000003", "Hiking boots");
        J buyer = TestServer.get().addUser("13720000004", "123456");
        String id = paidOrder(seller, buyer);
        ListView list = myGoods(buyer, 1).findViewById(R.id.lv_goods_list);
        menu(list, 0, R.id.ll_back_money);
        AppTestRunner.next(ApplyBackMoneyActivity.class).findViewById(R.id.ll_back_goods_money).performClick();
        BackMoneyGoodsActivity back = AppTestRunner.next(BackMoneyGoodsActivity.class);

        // Submitting with no goods state chosen is refused by a toast asking for one.
        back.findViewById(R.id.rl_submit).performClick();
        assertEquals("请选择货物状态", ShadowToast.getTextOfLatestToast());
        back.findViewById(R.id.rl_goods_state_select).performClick();
        // Goods state "received" and reason "quality problem" are chosen from their panels.
        panel(back, R.id.fragment_back_goods_state, R.id.rl_accept_goods);
        back.findViewById(R.id.rl_back_reason_select).performClick();
        panel(back, R.id.fragment_back_goods_reason, R.id.ll_quality_problem);
        ((EditText) back.findViewById(R.id.et_back_money_desc)).setText("The sole came off");
        back.findViewById(R.id.rl_submit).performClick();
        AppTestRunner.waitFor("the return request", back::isFinishing);
        // The form hands state 1 back to its caller.
        assertEquals(1, shadowOf(back).getResultIntent().getIntExtra("state", -1));
        J order = TestServer.get().db.orders.get(id);
        assertEquals("5", order.s("state"));
        // A return is stored with back_method 1, and the panel texts are stored as goods_state and
        // back_reason.
        assertEquals("1", order.s("back_method"));
        assertEquals("已收到货", order.s("goods_state"));
        assertEquals("质量问题", order.s("back_reason"));
    }

    @Test
    public void buyerFollowsModifiesAndCancelsTheRefund() throws Exception {
        J seller = seller("13720000005", "Glass vase");
        J buyer = TestServer.get().addUser("13720000006", "123456");
        // refundAsked leaves an order with a pending request; the state screen expects its reason
        // to be Wrong size.
        String id = refundAsked(seller, buyer);
        ListView list = myGoods(buyer, 1).findViewById(R.id.lv_goods_list);
        // Tapping a row with a pending request opens that request's state screen.
        list.performItemClick(null, 0, 0);
        BackMoneyStateActivity state = AppTestRunner.next(BackMoneyStateActivity.class);
        assertEquals("Wrong size", text(state.getWindow().getDecorView(), R.id.tv_back_reason));

        // Modifying reuses the money-only form; after submit, the new reason "goods damaged"
        // replaces the old one.
        state.findViewById(R.id.rl_modify_apply).performClick();
        OnlyBackMoneyActivity modify = AppTestRunner.next(OnlyBackMoneyActivity.class);
        modify.findViewById(R.id.rl_back_reason_select).performClick();
        panel(modify, R.id.fragment_back_goods_reason, R.id.ll_goods_fault);
        modify.findViewById(R.id.rl_submit).performClick();
        AppTestRunner.waitFor("the modified request", modify::isFinishing);
        BackMoneyStateActivity modified = AppTestRunner.next(BackMoneyStateActivity.class);
        assertEquals("商品破损", text(modified.getWindow().getDecorView(), R.id.tv_back_reason));

        // Withdrawing asks for confirmation; after the positive button the screen closes and the
        // order goes back to state 0.
        modified.findViewById(R.id.rl_cancel).performClick();
        GoodsJobsTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestRunner.waitFor("the withdrawal", modified::isFinishing);
        assertEquals("你已撤销退款申请", ShadowToast.getTextOfLatestToast());
        assertEquals("0", TestServer.get().db.orders.get(id).s("state"));
    }

    @Test
    public void sellerListShowsRefundStatesAndTheSellerAgrees() throws Exception {
        J seller = seller("13720000007", "Silk scarf");
        J buyer = TestServer.get().addUser("13720000008", "123456");
        // Three orders for one seller: one with a pending request, one whose request the seller
        // refused, and one that was shipped and then received by the buyer.
        String asked = refundAsked(seller, buyer);
        String refused = refundAsked(seller, buyer);
        sellerDoes("/goods/refuseBackMoney.do", seller, refused);
        String done = paidOrder(seller, buyer);
        sellerDoes("/goods/expressGoods.do", seller, done);
        post("/goods/receiveGoods.do", form("user_id", buyer.s("user_id"), "token", buyer.s("token"), "goods_order_id", done));
        // The list labels them as buyer asked for a refund, refund refused and deal complete.
        MySellerGoodsActivity sales = mySales(seller, 3);
        ListView list = sales.findViewById(R.id.lv_goods_list);
        assertEquals("买家申请退款", state(list, asked));
        assertEquals("拒绝退款", state(list, refused));
        assertEquals("交易完成", state(list, done));

        // Rows are found by order id rather than by a fixed position.
        list.performItemClick(null, position(list, asked), 0);
        Intent applyIntent = shadowOf(app()).peekNextStartedActivity();
        BuyerApplyBackMoneyActivity apply = AppTestRunner.next(BuyerApplyBackMoneyActivity.class);
        apply.findViewById(R.id.tv_handle_apply_back_money).performClick();
        Intent handleIntent = shadowOf(app()).peekNextStartedActivity();
        SellerHandleBackMoneyActivity handle = AppTestRunner.next(SellerHandleBackMoneyActivity.class);
        // Agreeing needs confirmation, after which the refund reaches the buyer's balance.
        handle.findViewById(R.id.rl_agree_apply).performClick();
        GoodsJobsTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestRunner.waitFor("the agreement", handle::isFinishing);
        assertEquals("你已同意买家退款申请", ShadowToast.getTextOfLatestToast());
        // assertEquals on BigDecimal uses equals, so scale counts: 12.50 matches, but 12.5 would
        // not.
        assertEquals(new BigDecimal("12.50"), TestServer.get().balance(buyer.s("user_id")));
        // Results return from the handling screen to the apply screen and then to the list, which
        // reloads its three rows with 同意退款 (refund agreed) on the first.
        shadowOf(apply).receiveResult(handleIntent, shadowOf(handle).getResultCode(), shadowOf(handle).getResultIntent());
        shadowOf(sales).receiveResult(applyIntent, shadowOf(apply).getResultCode(), shadowOf(apply).getResultIntent());
        AppTestRunner.waitFor("the reloaded sales", () -> list.getAdapter().getCount() == 3 && "同意退款".equals(state(list, asked)));

        // A refused request can still be agreed to from its own screen, and the server then moves
        // the order to state 7.
        list.performItemClick(null, position(list, refused), 0);
        RefuseBackMoneyStateActivity refusal = AppTestRunner.next(RefuseBackMoneyStateActivity.class);
        refusal.findViewById(R.id.rl_agree_apply).performClick();
        GoodsJobsTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
        AppTestRunner.waitFor("the agreement after refusing", () -> TestServer.get().db.orders.get(refused).is("state", "7"));
    }

    @Test
    public void sellerRefusesWithReasonAndPhoto() throws Exception {
        J seller = seller("13720000009", "Leather belt");
        J buyer = TestServer.get().addUser("13720000010", "123456");
        String id = refundAsked(seller, buyer);
        ListView list = mySales(seller, 1).findViewById(R.id.lv_goods_list);
        menu(list, 0, R.id.ll_back_money);
        SellerHandleBackMoneyActivity handle = AppTestRunner.next(SellerHandleBackMoneyActivity.class);
        handle.findViewById(R.id.rl_refuse_apply).performClick();
        RefuseBackMoneyGoodsActivity refuse = AppTestRunner.next(RefuseBackMoneyGoodsActivity.class);

        // With no refusal reason chosen, submitting is refused by a toast.
        refuse.findViewById(R.id.rl_submit).performClick();
        assertEquals("请选择拒绝原因", ShadowToast.getTextOfLatestToast());
        refuse.findViewById(R.id.rl_back_reason_select).performClick();
        // The reason "buyer has received the goods" is chosen, a note is typed and a photo
        // attached.
        panel(refuse, R.id.fragment_back_goods_reason, R.id.ll_buyer_accept_goods);
        ((EditText) refuse.findViewById(R.id.et_back_money_desc)).setText("Signed for on Monday");
        takePhoto(refuse);
        refuse.findViewById(R.id.rl_submit).performClick();
        AppTestRunner.waitFor("the refusal", refuse::isFinishing);
        AppTestRunner.next(RefuseBackMoneyStateActivity.class);
        // A refusal puts the order in state 6 and adds a history entry of type 1 that keeps the
        // note and the photos.
        assertEquals("6", TestServer.get().db.orders.get(id).s("state"));
        J refusal = TestServer.get().db.refundHistory.stream().filter(h -> h.is("goods_order_id", id) && h.is("type", "1"))
                .findFirst().get();
        assertEquals("Signed for on Monday", refusal.s("refuse_desc"));
        assertNotNull(refusal.s("photos"));
    }

    @Test
    public void refundHistoryWithPhotos() throws Exception {
        J seller = seller("13720000011", "Wall clock");
        J buyer = TestServer.get().addUser("13720000012", "123456");
        String id = paidOrder(seller, buyer);
        // The request is posted directly with a PNG as a file part, so the history has a photo to
        // show.
        post("/goods/backMoneyWithFile.do", form("user_id", buyer.s("user_id"), "token", buyer.s("token"),
                "name", "Li Lei", "back_money", "12.50", "back_reason", "Stopped", "goods_order_id", id, "back_method", "0")
                .addFormDataPart("file", "p.png", RequestBody.create(MediaType.parse("image/png"), GoodsJobsTest.PNG)));
        // sellerDoes refuses the request, which gives the history its second entry.
        sellerDoes("/goods/refuseBackMoney.do", seller, id);
        ListView list = myGoods(buyer, 1).findViewById(R.id.lv_goods_list);
        menu(list, 0, R.id.ll_back_history);
        BackMoneyHistoryActivity history = AppTestRunner.next(BackMoneyHistoryActivity.class);
        ListView rows = history.findViewById(R.id.lv_history);
        // The buyer's request comes first, then the refusal, whose reason and note were supplied
        // by sellerDoes.
        AppTestRunner.waitFor("the history", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
        View request = rows.getAdapter().getView(0, null, rows);
        assertEquals("退款原因:Stopped", text(request, R.id.tv_desc));
        assertEquals("拒绝原因:Used  拒绝说明:It was used", text(rows.getAdapter().getView(1, null, rows), R.id.tv_desc));

        ((AdapterView<?>) request.findViewById(R.id.gv_images)).performItemClick(null, 0, 0);
        // Tapping the first photo opens the viewer with the order's stored photo path; tapping the
        // image closes it again.
        CheckImageByOneActivity image = AppTestRunner.next(CheckImageByOneActivity.class);
        assertEquals(TestServer.get().db.orders.get(id).s("back_photos"), image.getIntent().getStringExtra("image_path"));
        image.findViewById(R.id.iv_image).performClick();
        assertTrue(image.isFinishing());
    }

    // ---- shared steps -----------------------------------------------------------------------

    /** Me -> my purchases, once it lists the given number of orders. */
    private static MyGoodsActivity myGoods(J buyer, int orders) {
        // Each call opens the Me screen as the given user first.
        GoodsJobsTest.openMe(buyer).findViewById(R.id.ll_my_goods).performClick();
        MyGoodsActivity mine = AppTestRunner.next(MyGoodsActivity.class);
        ListView list = mine.findViewById(R.id.lv_goods_list);
        // Waits until the adapter holds exactly the expected count, so callers never read a
        // half-loaded list.
        AppTestRunner.waitFor("my purchases", () -> list.getAdapter() != null && list.getAdapter().getCount() == orders);
        return mine;
    }

    /** Me -> my sales, once it lists the given number of orders. */
    private static MySellerGoodsActivity mySales(J seller, int orders) {
        GoodsJobsTest.openMe(seller).findViewById(R.id.ll_my_order).performClick();
        MySellerGoodsActivity sales = AppTestRunner.next(MySellerGoodsActivity.class);
        ListView list = sales.findViewById(R.id.lv_goods_list);
        AppTestRunner.waitFor("my sales", () -> list.getAdapter() != null && list.getAdapter().getCount() == orders);
        return sales;
    }

    /** Opens the row's menu and taps one of its entries. */
    private static void menu(ListView list, int row, int entry) {
        // getView builds a fresh view of the row; its edit control opens a dialog, and the entry
        // is then clicked in the latest dialog.
        list.getAdapter().getView(row, null, list).findViewById(R.id.rl_edit).performClick();
        ShadowDialog.getLatestDialog().findViewById(entry).performClick();
    }

    /** Taps an entry of the bottom panel (fragment) shown in the container. */
    private static void panel(Activity activity, int container, int entry) {
        ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container).getView()
                .findViewById(entry).performClick();
        // Idling runs the work the tap posted to the main thread before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps "+" in the photo grid, chooses the camera and gives back the photo it took. */
    private static void takePhoto(Activity activity) throws Exception {
        // Both permissions are granted first so that choosing the camera does not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        AdapterView<?> grid = activity.findViewById(R.id.gv_images);
        // The last grid cell is the add tile.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        panel(activity, R.id.fragment_media_type, R.id.rl_takePhoto);
        // The camera never runs: its intent is checked and answered with a PNG written to the
        // cache dir, named with nanoTime so that repeated calls don't collide.
        Intent camera = shadowOf(app()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        File photo = new File(app().getCacheDir(), "photo" + System.nanoTime() + ".png");
        Files.write(photo.toPath(), GoodsJobsTest.PNG);
        shadowOf(activity).receiveResult(camera, 1008, new Intent().putExtra("imagePath", photo.getPath()));
        // Afterwards the grid has two cells: the new photo and the add tile.
        AppTestRunner.waitFor("the photo", () -> grid.getAdapter().getCount() == 2);
    }

    /**
     * Items are GoodsOrder objects matched by goods_order_id; a missing id fails the test with an
     * AssertionError.
     */
    private static int position(ListView list, String orderId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((GoodsOrderResult.GoodsOrder) list.getAdapter().getItem(i)).goods_order_id.equals(orderId)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + orderId);
    }

    private static String state(ListView list, String orderId) {
        // Reads the state label from a freshly built view of the order's row.
        return text(list.getAdapter().getView(position(list, orderId), null, list), R.id.tv_goods_state);
    }
}
