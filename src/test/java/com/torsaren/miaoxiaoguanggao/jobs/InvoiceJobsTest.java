/*
 * Robolectric tests that drive the app's invoice screens against the stub server. Each test adds a
 * user to TestServer and may seed paid orders or invoice fields straight into the server's
 * database. It then signs in and walks from the start screen through the wallet to the invoice
 * manager, taps views, and asserts on screen text, toasts and stored records. Seeding helpers
 * (paidOrders, completeTitleAndAddress, issued) must run before the screen that reads the data is
 * opened, since screens load their lists when they start. Server replies arrive asynchronously, so
 * checks on loaded data poll through AppTestRunner.waitFor instead of asserting at once.
 */
package com.torsaren.miaoxiaoguanggao.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.AppLauncher;
import com.torsaren.miaoxiaoguanggao.AppTestRunner;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.TestServer;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceAddressActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceApplyActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceApplyBackActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceHeadActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceHistoryActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceHistoryDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceManagerActivity;
import com.torsaren.miaoxiaoguanggao.activity.InvoiceRuleActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyWalletActivity;
import com.torsaren.miaoxiaoguanggao.activity.StartActivity;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.J;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppTestRunner.class)
public class InvoiceJobsTest {

    /** Starts the app, signs the user in and opens the wallet's invoice entry. */
    private static InvoiceManagerActivity openInvoices(J user) {
        // Blocks until the app's preferences hold a non-empty "userid" from start-up, and only
        // then signs the given user in.
        AppTestRunner.waitFor("the start-up account", () -> !SpUtils.getString(RuntimeEnvironment.getApplication(), "userid", "").isEmpty());
        AppTestRunner.signIn(user);
        // Opens the start screen, then the "me" tab and the wallet row, and finally the wallet's
        // invoice row.
        Activity main = AppLauncher.launch(new Intent(RuntimeEnvironment.getApplication(), StartActivity.class));
        main.findViewById(R.id.rl_me).performClick();
        main.findViewById(R.id.ll_my_wallet).performClick();
        AppTestRunner.next(MyWalletActivity.class).findViewById(R.id.rl_invoice).performClick();
        return AppTestRunner.next(InvoiceManagerActivity.class);
    }

    /** The user pays the platform (recharges) these amounts, each an order that can be invoiced; answers their invoice ids. */
    private static List<String> paidOrders(J user, String... amounts) throws IOException {
        List<String> ids = new ArrayList<>();
        // Payments are switched to succeed only around the recharge calls; the finally block
        // switches them back off even when an assertion inside fails.
        TestServer.get().setPaymentsSucceed(true);
        try {
            for (String amount : amounts) {
                // Each amount becomes one form POST of user_id and total_amount to the recharge
                // endpoint; try-with-resources closes each response.
                Request request = new Request.Builder().url(TestServer.get().getBaseUrl() + "/pay/rechargeByAliPay.do")
                        .post(new FormBody.Builder().add("user_id", user.s("user_id")).add("total_amount", amount).build()).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    assertTrue(response.isSuccessful());
                }
            }
        } finally {
            TestServer.get().setPaymentsSucceed(false);
        }
        // Every invoice whose user_id matches is collected while holding the db lock, so the map
        // is not read while the server changes it. The ids come back in the map's iteration order.
        synchronized (TestServer.get().db) {
            for (J invoice : TestServer.get().db.invoices.values()) {
                if (invoice.is("user_id", user.s("user_id"))) {
                    ids.add(invoice.s("invoice_id"));
                }
            }
        }
        return ids;
    }

    /** Title and mailing address filled in, as the title and address screens save them. */
    private static void completeTitleAndAddress(J user) {
        // Writes the fields that the title and address screens would save straight onto the user
        // record under the db lock. The values match what the tests later expect on screen, such
        // as the title "Harbour Trading Co." and the receiver "Li Lei".
        synchronized (TestServer.get().db) {
            user.with("invoice_head_type", "企业").with("invoice_attribute", "纸质发票").with("invoice_type", "普通增值税发票")
                    .with("invoice_head", "Harbour Trading Co.").with("tax_number", "91310000X").with("register_address", "1 Quay Road")
                    .with("fixed_tel", "021-5555").with("open_account_bank", "City Bank").with("bank_account", "6222000")
                    .with("receive_name", "Li Lei").with("receive_tel", "13800000000").with("receive_email", "li@example.com")
                    .with("post_number", "200000").with("receive_address", "2 Quay Road");
        }
    }

    /**
     * Taps the given row on the screen and returns the activity of the given type that the tap
     * started.
     */
    private static <T extends Activity> T open(Activity from, int row, Class<T> type) {
        from.findViewById(row).performClick();
        return AppTestRunner.next(type);
    }

    /**
     * Polls until the adapter exists and holds exactly count rows. A list that passes through that
     * count on its way to a different one can still satisfy the wait.
     */
    private static ListView waitForList(Activity screen, int count) {
        ListView list = (ListView) screen.findViewById(R.id.lv_invoice);
        AppTestRunner.waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return list;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Only the latest toast is compared, so an earlier toast with the same text does not end the
     * wait.
     */
    private static void waitForToast(String text) {
        AppTestRunner.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Three orders of 10, 20 and 30 give an invoiceable total of 60.00. Applying is refused with a
     * toast while the title and address are blank. After they are filled in, applying for one row
     * leaves 2 rows and 30.00 available (60 - 30). Applying for the rest empties the list, and
     * every order ends with invoice_status "1".
     */
    @Test
    public void applyForInvoicesOnceTitleAndAddressAreComplete() throws Exception {
        J user = TestServer.get().addUser("13721000001", "123456");
        List<String> ids = paidOrders(user, "10", "20", "30");
        InvoiceManagerActivity manager = openInvoices(user);

        InvoiceApplyActivity apply = open(manager, R.id.rl_apply_invoice, InvoiceApplyActivity.class);
        waitForList(apply, 3);
        assertEquals("可开票的金额：￥60.00", text(apply, R.id.tv_available_item));
        ((CheckBox) apply.findViewById(R.id.cb_select_all)).setChecked(true);
        apply.findViewById(R.id.tv_apply_invoice).performClick();
        assertEquals("请先完善发票抬头信息和收件地址信息", ShadowToast.getTextOfLatestToast());
        // The first apply screen is closed so that the next one is opened fresh and loads the user
        // record with its completed title and address.
        apply.finish();

        completeTitleAndAddress(user);
        apply = open(manager, R.id.rl_apply_invoice, InvoiceApplyActivity.class);
        ListView list = waitForList(apply, 3);
        // The first row is expected to be the 30.00 order, which is what the detail screen shows.
        list.performItemClick(list.getChildAt(0), 0, 0);
        InvoiceDetailActivity detail = AppTestRunner.next(InvoiceDetailActivity.class);
        AppTestRunner.waitFor("the invoice", () -> text(detail, R.id.tv_invoice_head).equals("Harbour Trading Co."));
        assertEquals("￥30.00", text(detail, R.id.tv_cost));
        detail.findViewById(R.id.ll_apply).performClick();
        AppTestRunner.waitFor("the application", detail::isFinishing);
        // Robolectric does not route results between activities, so the detail screen's result
        // code and intent are fed into the apply screen by hand. The refreshed count and total are
        // checked only after this.
        shadowOf(apply).receiveResult(shadowOf(apply).peekNextStartedActivityForResult().intent,
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("可开票的金额：￥30.00", text(apply, R.id.tv_available_item));

        // A second tap before the reply comes is refused by the server and removes no other row.
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cb_selected)).setChecked(true);
        // The count before the double tap lets the wait require exactly two new toasts, one per
        // tap.
        int toasts = ShadowToast.shownToastCount();
        apply.findViewById(R.id.tv_apply_invoice).performClick();
        apply.findViewById(R.id.tv_apply_invoice).performClick();
        AppTestRunner.waitFor("both replies", () -> ShadowToast.shownToastCount() == toasts + 2);
        // One row is left of the two, so only one order was removed even though apply was tapped
        // twice.
        assertEquals(1, list.getAdapter().getCount());

        ((CheckBox) apply.findViewById(R.id.cb_select_all)).setChecked(true);
        apply.findViewById(R.id.tv_apply_invoice).performClick();
        AppTestRunner.waitFor("the application", () -> list.getAdapter().getCount() == 0);
        assertEquals("您的开票申请已提交，请耐心等候", ShadowToast.getTextOfLatestToast());
        for (String id : ids) {
            assertEquals("1", TestServer.get().db.invoices.get(id).s("invoice_status"));
        }
    }

    /** Invoices applied for, then moved by the platform to the given states (1 issuing .. 4 returning). */
    private static void issued(J user, List<String> ids, String... states) {
        completeTitleAndAddress(user);
        synchronized (TestServer.get().db) {
            for (int i = 0; i < states.length; i++) {
                TestServer.get().db.invoices.get(ids.get(i)).putAll(user.pick("invoice_head", "invoice_head_type",
                        "invoice_type", "receive_name", "receive_address"));
                TestServer.get().db.invoices.get(ids.get(i)).with("invoice_status", states[i]).with("apply_date", "1700000000000");
            }
        }
    }

    /**
     * Orders of 11 to 14 are put into states 1 to 4. The history list is expected to show row i
     * with cost 14 - i: row 0 is the returning invoice at ￥14.00, and row 3 is the issuing invoice
     * at ￥11.00.
     */
    @Test
    public void invoiceHistoryAndDetailInEachState() throws Exception {
        J user = TestServer.get().addUser("13721000002", "123456");
        List<String> ids = paidOrders(user, "11", "12", "13", "14");
        issued(user, ids, "1", "2", "3", "4");
        InvoiceManagerActivity manager = openInvoices(user);

        InvoiceHistoryActivity history = open(manager, R.id.rl_history_invoice, InvoiceHistoryActivity.class);
        ListView list = waitForList(history, 4);
        // Row labels and detail labels are indexed by row, from the returning state at row 0 down
        // to the issuing state at row 3.
        String[] rows = {"退票中...", "已完成", "邮寄中...", "开票中..."};
        String[] details = {"退票处理中", "已完成", "正在邮寄...", "正在开票..."};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(rows[i], text(row, R.id.tv_invoice_status));
            assertEquals("Harbour Trading Co.", text(row, R.id.tv_invoice_head));
            // A fresh row view is clicked at position i. The detail screen is closed after each
            // pass so that the next click opens a new one.
            list.performItemClick(row, i, i);
            InvoiceHistoryDetailActivity detail = AppTestRunner.next(InvoiceHistoryDetailActivity.class);
            String expected = details[i];
            AppTestRunner.waitFor(expected, () -> text(detail, R.id.tv_invoice_status).equals(expected));
            assertEquals("￥" + (14 - i) + ".00", text(detail, R.id.tv_invoice_cost));
            assertEquals("收件人：Li Lei", text(detail, R.id.tv_receive_name));
            detail.finish();
        }
    }

    /**
     * Two orders (15 and 16) are put into states 2 (mailing) and 3 (done). The mailing invoice
     * refuses a return with a toast. The done invoice accepts the return form, after which the
     * second id's record holds status "4", the chosen reason and the logistics number.
     */
    @Test
    public void returnAnIssuedInvoice() throws Exception {
        J user = TestServer.get().addUser("13721000003", "123456");
        List<String> ids = paidOrders(user, "15", "16");
        issued(user, ids, "2", "3");
        InvoiceManagerActivity manager = openInvoices(user);
        InvoiceHistoryActivity history = open(manager, R.id.rl_history_invoice, InvoiceHistoryActivity.class);
        ListView list = waitForList(history, 2);

        // Row 1 is expected to be the mailing invoice; the click passes no view, only the
        // position.
        list.performItemClick(null, 1, 1);
        InvoiceHistoryDetailActivity mailing = AppTestRunner.next(InvoiceHistoryDetailActivity.class);
        AppTestRunner.waitFor("the mailing invoice", () -> text(mailing, R.id.tv_invoice_status).equals("正在邮寄..."));
        mailing.findViewById(R.id.rl_invoice_back).performClick();
        // Opening the return panel and tapping apply on a mailing invoice yields the refusal toast
        // and no return screen.
        mailing.findViewById(R.id.rl_apply_invoice_back).performClick();
        assertEquals("该票暂时不可退", ShadowToast.getTextOfLatestToast());
        mailing.finish();

        list.performItemClick(null, 0, 0);
        InvoiceHistoryDetailActivity done = AppTestRunner.next(InvoiceHistoryDetailActivity.class);
        AppTestRunner.waitFor("the issued invoice", () -> text(done, R.id.tv_invoice_status).equals("已完成"));
        done.findViewById(R.id.rl_invoice_back).performClick();
        // For a done invoice, the return section must be visible before its apply row is tapped.
        assertEquals(View.VISIBLE, done.findViewById(R.id.ll_apply_back).getVisibility());
        InvoiceApplyBackActivity back = open(done, R.id.rl_apply_invoice_back, InvoiceApplyBackActivity.class);
        back.findViewById(R.id.rl_back_reason).performClick();
        // Choosing the "invoice information wrong" reason fills the reason label, and that same
        // text reaches the server as back_reason.
        back.findViewById(R.id.rl_invoice_info_fault).performClick();
        assertEquals("发票信息错误", text(back, R.id.tv_back_reason));
        ((EditText) back.findViewById(R.id.et_back_remarks)).setText("wrong tax number");
        ((EditText) back.findViewById(R.id.et_back_logistics_company)).setText("SF Express");
        ((EditText) back.findViewById(R.id.et_back_logistics_no)).setText("SF123");
        back.findViewById(R.id.ll_apply_back).performClick();
        waitForToast("退票申请已提交");
        J invoice = TestServer.get().db.invoices.get(ids.get(1));
        assertEquals("4", invoice.s("invoice_status"));
        assertEquals("发票信息错误", invoice.s("back_reason"));
        assertEquals("SF123", invoice.s("back_logistics_no"));
    }

    /**
     * Choosing "personal" closes the head-type panel and leaves the default invoice type shown.
     * Saving without an attribute is refused with a toast. Choosing company, electronic and
     * special opens each panel in turn. The six company fields are filled, saving writes them to
     * the user record, and reopening the screen loads them back.
     */
    @Test
    public void invoiceTitleWithItsThreeChoicePanels() {
        J user = TestServer.get().addUser("13721000004", "123456");
        InvoiceManagerActivity manager = openInvoices(user);
        InvoiceHeadActivity head = open(manager, R.id.rl_head_invoice, InvoiceHeadActivity.class);

        head.findViewById(R.id.tv_invoice_head_type).performClick();
        assertEquals(View.VISIBLE, head.findViewById(R.id.fragment_head_type).getVisibility());
        head.findViewById(R.id.rl_personal).performClick();
        assertEquals(View.GONE, head.findViewById(R.id.fragment_head_type).getVisibility());
        assertEquals("普通增值税发票", text(head, R.id.tv_invoice_type));
        head.findViewById(R.id.ll_save).performClick();
        assertEquals("请选择发票性质", ShadowToast.getTextOfLatestToast());

        head.findViewById(R.id.tv_invoice_head_type).performClick();
        head.findViewById(R.id.rl_company).performClick();
        head.findViewById(R.id.tv_invoice_attribute).performClick();
        assertEquals(View.VISIBLE, head.findViewById(R.id.fragment_invoice_attribute).getVisibility());
        head.findViewById(R.id.rl_electronics_invoice).performClick();
        head.findViewById(R.id.tv_invoice_type).performClick();
        assertEquals(View.VISIBLE, head.findViewById(R.id.fragment_invoice_type).getVisibility());
        head.findViewById(R.id.rl_specialized_invoice).performClick();
        assertEquals("电子发票", text(head, R.id.tv_invoice_attribute));
        assertEquals("增值税专用发票", text(head, R.id.tv_invoice_type));
        int[] fields = {R.id.et_invoice_head, R.id.et_tax_number, R.id.et_register_address, R.id.et_fixed_tel,
                R.id.et_open_account_bank, R.id.et_bank_account};
        String[] values = {"Harbour Trading Co.", "91310000X", "1 Quay Road", "021-5555", "City Bank", "6222000"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) head.findViewById(fields[i])).setText(values[i]);
        }
        head.findViewById(R.id.ll_save).performClick();
        waitForToast("保存成功");
        assertEquals("企业", user.s("invoice_head_type"));
        assertEquals("增值税专用发票", user.s("invoice_type"));
        assertEquals("6222000", user.s("bank_account"));

        // The screen is closed and reopened to prove that the values come from the saved record
        // and not from the old views.
        head.finish();
        InvoiceHeadActivity again = open(manager, R.id.rl_head_invoice, InvoiceHeadActivity.class);
        AppTestRunner.waitFor("the saved title", () -> text(again, R.id.et_invoice_head).equals("Harbour Trading Co."));
        assertEquals("电子发票", text(again, R.id.tv_invoice_attribute));
    }

    /**
     * The five receiver fields are filled and saved through the finish button. The user record
     * gets the address, and a reopened screen loads the address and email back once the reply
     * arrives.
     */
    @Test
    public void invoiceMailingAddress() {
        J user = TestServer.get().addUser("13721000005", "123456");
        InvoiceManagerActivity manager = openInvoices(user);
        InvoiceAddressActivity address = open(manager, R.id.rl_address_invoice, InvoiceAddressActivity.class);
        int[] fields = {R.id.et_invoice_receive_name, R.id.et_receive_tel, R.id.et_receive_email, R.id.et_post_number,
                R.id.et_receive_address};
        String[] values = {"Li Lei", "13800000000", "li@example.com", "200000", "2 Quay Road"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) address.findViewById(fields[i])).setText(values[i]);
        }
        address.findViewById(R.id.tv_finished).performClick();
        waitForToast("保存成功");
        assertEquals("2 Quay Road", user.s("receive_address"));

        address.finish();
        InvoiceAddressActivity again = open(manager, R.id.rl_address_invoice, InvoiceAddressActivity.class);
        AppTestRunner.waitFor("the saved address", () -> text(again, R.id.et_receive_address).equals("2 Quay Road"));
        assertEquals("li@example.com", text(again, R.id.et_receive_email));
    }

    /**
     * The rules page is only opened and closed; its back row must finish the activity.
     */
    @Test
    public void invoiceRulesPage() {
        InvoiceManagerActivity manager = openInvoices(TestServer.get().addUser("13721000006", "123456"));
        InvoiceRuleActivity rules = open(manager, R.id.rl_invoice_rule, InvoiceRuleActivity.class);
        rules.findViewById(R.id.rl_back).performClick();
        assertTrue(rules.isFinishing());
    }
}
