// Stands in for the app's own HTTP server, which can't be had: payments (Alipay and WeChat are
// plain stand-ins that stay unpaid unless a test sets StubServer.setPaymentsSucceed; balance
// payments and withdrawals move the ledger), wallet and withdrawal accounts, trade records,
// invoice head and mailing data, invoices.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Db.badToken;
import static stubserver.Db.ok;
import static stubserver.Db.orNull;
import static stubserver.Db.st;

class WalletApi {

    private static final String[] HEAD = {"invoice_head_type", "invoice_attribute", "invoice_type", "invoice_head",
            "tax_number", "register_address", "fixed_tel", "open_account_bank", "bank_account"};
    private static final String[] POST = {"receive_name", "receive_tel", "receive_email", "post_number",
            "receive_address"};

    private final Db db;

    WalletApi(Db db) {
        this.db = db;
    }

    void register(Map<String, StubServer.Handler> m) {
        m.put("/pay/rechargeByAliPay.do", r -> recharge(r, r.money("total_amount"), false));
        m.put("/pay/wxpay.do", this::wxpay);
        m.put("/pay/wxpayGoods.do", r -> payGoods(r, true));
        m.put("/pay/doPayByAliPay.do", r -> payAd(r, false));
        m.put("/pay/doPayGoodsByAliPay.do", r -> payGoods(r, false));
        m.put("/pay/doPayByBalance.do", this::payAdByBalance);
        // This fixed auth string has no sign or sign_type field and no partner id, unlike the auth
        // info the Alipay SDK expects, which is signed, so it cannot start a real Alipay account
        // authorization.
        m.put("/pay/getAlipayAuthInfo.do", r -> ok("apiname=com.alipay.account.auth&app_id=stub&auth_type=AUTHACCOUNT"));
        m.put("/pay/drawCashByAliPay.do", r -> drawCash(r, "0"));
        m.put("/pay/drawCashByWeiPay.do", r -> drawCash(r, "1"));
        m.put("/order/getOrder.do", this::trades);
        m.put("/token/removeUserToken.do", r -> st(1, "成功"));
        m.put("/user/getBalance.do", this::balance);
        m.put("/user/getBundleData.do", this::bundleData);
        m.put("/user/associatedPayAccount.do", this::bindAccount);
        m.put("/user/unbundlePayAccount.do", this::unbindAccount);
        m.put("/user/isAssociatedAliPay.do", r -> canDraw(r, "alipay"));
        m.put("/user/isAssociatedWeiPay.do", r -> canDraw(r, "wepay"));
        m.put("/user/getInvoiceData.do", r -> userFields(r, HEAD));
        m.put("/user/saveInvoiceData.do", r -> saveUserFields(r, HEAD));
        m.put("/user/getInvoicePostData.do", r -> userFields(r, POST));
        m.put("/user/saveInvoicePostData.do", r -> saveUserFields(r, POST));
        m.put("/invoice/getAllInvoice.do", this::openInvoices);
        m.put("/invoice/applyInvoice.do", this::applyInvoices);
        m.put("/invoice/getInvoiceDetail.do", this::invoiceDetail);
        m.put("/invoice/getHistoryInvoice.do", this::invoiceHistory);
        m.put("/invoice/applyInvoiceBack.do", this::returnInvoice);
    }

    // ---- payments ---------------------------------------------------------------------------

    /** What the app hands to the payment SDK; paying it happens only when the switch is on. */
    private static String alipayOrder(String what, BigDecimal amount) {
        // The order string has a fixed app_id and no sign or sign_type fields, while the Alipay
        // SDK checks the signature on an app-pay order string, so a real Alipay client would
        // refuse it; whether anything counts as paid depends only on
        // StubServer.setPaymentsSucceed.
        return "app_id=stub&method=alipay.trade.app.pay&out_trade_no=" + Db.now() + "&subject=" + what
                + "&total_amount=" + amount.toPlainString();
    }

    private static J wxPrepay() {
        String nonce = Db.hex();
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // paySign here is just the upper-case MD5 of nonce and timestamp, with fixed "stub" app
        // and merchant ids. WeChat Pay instead signs the sorted appid, partnerid, prepayid,
        // package, noncestr and timestamp pairs with the merchant key, so this prepay data cannot
        // open a real WeChat payment.
        return new J().with("appId", "stub").with("mchId", "stub").with("packageValue", "Sign=WXPay")
                .with("nonceStr", nonce).with("timeStamp", time).with("signType", "MD5")
                .with("paySign", Db.md5(nonce + time).toUpperCase()).with("prepayId", "wx" + Db.hex());
    }

    private Object recharge(Req r, BigDecimal amount, boolean wechat) {
        J u = db.userOf(r);
        if (u == null) {
            return st(0, "用户不存在");
        }
        if (amount == null || amount.signum() <= 0) {
            return st(0, "充值金额不正确");
        }
        if (db.paymentsSucceed) {
            db.invoiceable(u, db.trade(u, amount, amount, "0", wechat ? "微信充值" : "支付宝充值", null));
        }
        return ok(wechat ? wxPrepay() : alipayOrder("充值", amount));
    }

    private Object wxpay(Req r) {
        return "4".equals(r.p("pay_type")) ? payAd(r, true) : recharge(r, r.money("total_fee"), true);
    }

    /** The fee of a push ad: reward price times the recipients chosen at publishing. */
    private static BigDecimal fee(J ad) {
        BigDecimal price = ad.get("price") == null ? BigDecimal.ZERO : (BigDecimal) ad.get("price");
        Object rec = ad.get("_recipients");
        return price.multiply(new BigDecimal(rec == null ? 0 : ((Map<?, ?>) rec).size()));
    }

    private J unpaidAd(Req r, J u) {
        J ad = db.ads.get(r.p("ad_id", ""));
        return ad != null && ad.is("user_id", u.s("user_id")) && !ad.is("ispayed", "1") ? ad : null;
    }

    private Object payAd(Req r, boolean wechat) {
        J u = db.userOf(r);
        J ad = u == null ? null : unpaidAd(r, u);
        if (ad == null) {
            return st(0, "广告不存在或已支付");
        }
        BigDecimal fee = fee(ad);
        if (db.paymentsSucceed) {
            db.invoiceable(u, db.trade(u, BigDecimal.ZERO, fee, "2", wechat ? "微信支付-传单费用" : "支付宝-传单费用", ad.s("title")));
            AdApi.startPush(db, ad);
        }
        return ok(wechat ? wxPrepay() : alipayOrder("传单费用", fee));
    }

    /** 1 paid (data = fee), 0 no such unpaid ad, 2 balance too low, 3/4/5 pay password. */
    private Object payAdByBalance(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J ad = unpaidAd(r, u);
        if (ad == null) {
            return st(0, "广告不存在或已支付");
        }
        J wrong = db.payPasswordError(u, r.p("pay_password"));
        if (wrong != null) {
            return wrong;
        }
        BigDecimal fee = fee(ad);
        if (db.balance(u.s("user_id")).compareTo(fee) < 0) {
            return st(2, "余额不足");
        }
        db.trade(u, fee.negate(), fee, "2", "余额支付-传单费用", ad.s("title"));
        AdApi.startPush(db, ad);
        return ok(fee.toPlainString());
    }

    private Object payGoods(Req r, boolean wechat) {
        J u = db.userOf(r);
        J o = u == null ? null : db.orders.get(r.p("goods_order_id", ""));
        if (o == null || !o.is("buyer_user_id", u.s("user_id")) || o.is("is_payed", "1")) {
            return st(0, "订单不存在或已支付");
        }
        BigDecimal value = (BigDecimal) o.get("goods_value");
        if (db.paymentsSucceed) {
            db.trade(u, BigDecimal.ZERO, value, "2", wechat ? "微信支付-购物消费" : "支付宝-购物消费", o.s("goods_title"));
            StoreApi.paid(db, o);
        }
        return ok(wechat ? wxPrepay() : alipayOrder("购物消费", value));
    }

    // ---- wallet -----------------------------------------------------------------------------

    private Object balance(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return ok(new J().with("balance", db.balance(u.s("user_id"))).with("bind_balance", BigDecimal.ZERO)
                .with("finish_user_info", u.s("finish_user_info")));
    }

    private Object trades(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> all = new ArrayList<>();
        for (J t : db.ledger) {
            if (t.is("user_id", u.s("user_id"))) {
                all.add(0, t.pub());
            }
        }
        return ok(orNull(Db.page(all, r)));
    }

    private Object bundleData(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return ok(u.pick("alipay", "wepay"));
    }

    private Object bindAccount(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (r.p("payAccount", "").trim().isEmpty()) {
            return st(0, "账号不能为空");
        }
        u.put("1".equals(r.p("type")) ? "wepay" : "alipay", r.p("payAccount").trim());
        return st(1, "绑定成功");
    }

    private Object unbindAccount(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        u.remove("1".equals(r.p("type")) ? "wepay" : "alipay");
        return st(1, "已解除绑定");
    }

    /** 1 bound (ask the pay password), 2 balance too low, 3 no account bound. */
    private Object canDraw(Req r, String account) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (u.s(account) == null) {
            return st(3, "未绑定提现账户");
        }
        BigDecimal amount = r.money("total_amount");
        if (amount == null || amount.compareTo(db.balance(u.s("user_id"))) > 0) {
            return st(2, "余额不足");
        }
        return st(1, "已绑定提现账户");
    }

    private Object drawCash(Req r, String type) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        BigDecimal amount = r.money("total_amount");
        if (amount == null || amount.signum() <= 0) {
            return st(0, "提现金额不正确");
        }
        J wrong = db.payPasswordError(u, r.p("pay_password"));
        if (wrong != null) {
            return wrong;
        }
        if (u.s("0".equals(type) ? "alipay" : "wepay") == null) {
            return st(0, "未绑定提现账户");
        }
        if (amount.compareTo(db.balance(u.s("user_id"))) > 0) {
            return st(2, "余额不足");
        }
        db.trade(u, amount.negate(), amount, "1", "0".equals(type) ? "提现到支付宝" : "提现到微信", null);
        return st(1, "提现申请已提交");
    }

    // ---- invoices ---------------------------------------------------------------------------

    private Object userFields(Req r, String[] keys) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return ok(u.pick(keys));
    }

    private Object saveUserFields(Req r, String[] keys) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        for (String k : keys) {
            u.put(k, r.p(k));
        }
        return st(1, "保存成功");
    }

    private static boolean filled(J u, String key) {
        return u.s(key) != null && !u.s(key).trim().isEmpty();
    }

    private List<J> invoicesOf(J u, boolean applied) {
        List<J> out = new ArrayList<>();
        for (J inv : db.invoices.values()) {
            if (inv.is("user_id", u.s("user_id")) && (inv.get("invoice_status") != null) == applied) {
                out.add(0, inv);
            }
        }
        return out;
    }

    /** Payments not yet invoiced, with whether head and mailing data are filled in ("1"). */
    private Object openInvoices(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> out = new ArrayList<>();
        for (J inv : invoicesOf(u, false)) {
            out.add(inv.pub());
        }
        return ok(orNull(out)).with("isFinishInvoiceHead", filled(u, "invoice_head") ? "1" : "0")
                .with("isFinishInvoicePost", filled(u, "receive_address") ? "1" : "0");
    }

    private Object applyInvoices(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (!filled(u, "invoice_head")) {
            return st(0, "请先填写发票抬头");
        }
        if (!filled(u, "receive_address")) {
            return st(0, "请先填写邮寄地址");
        }
        int n = 0;
        for (String id : r.p("invoice_ids", "").split(",")) {
            J inv = db.invoices.get(id.trim());
            if (inv != null && inv.is("user_id", u.s("user_id")) && inv.get("invoice_status") == null) {
                inv.putAll(u.pick(HEAD));
                inv.putAll(u.pick(POST));
                inv.with("invoice_status", "1").with("apply_date", Db.now());
                n++;
            }
        }
        return n == 0 ? st(0, "没有可申请的发票") : st(1, "开票申请已提交");
    }

    private Object invoiceDetail(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J inv = db.invoices.get(r.p("invoice_id", ""));
        if (inv == null || !inv.is("user_id", u.s("user_id"))) {
            return st(0, "发票不存在");
        }
        J out = inv.pub();
        if (inv.get("invoice_status") == null) {
            out.putAll(u.pick(HEAD));
            out.putAll(u.pick(POST));
        }
        return ok(out);
    }

    private Object invoiceHistory(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> out = new ArrayList<>();
        for (J inv : Db.page(invoicesOf(u, true), r)) {
            out.add(inv.pub());
        }
        return ok(orNull(out));
    }

    /** Status "4": the invoice is being returned. */
    private Object returnInvoice(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J inv = db.invoices.get(r.p("invoice_id", ""));
        if (inv == null || !inv.is("user_id", u.s("user_id")) || inv.get("invoice_status") == null
                || inv.is("invoice_status", "4")) {
            return st(0, "该发票不能退回");
        }
        inv.with("invoice_status", "4").with("back_reason", r.p("back_reason")).with("back_remarks", r.p("back_remarks"))
                .with("back_logistics_company", r.p("back_logistics_company"))
                .with("back_logistics_no", r.p("back_logistics_no"));
        return st(1, "退票申请已提交");
    }
}
