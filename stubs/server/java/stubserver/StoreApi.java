// Stands in for the app's own HTTP server, which can't be had: stores and follows, goods with
// comments and collections, orders through their states, refunds with their history.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static stubserver.Db.badToken;
import static stubserver.Db.ok;
import static stubserver.Db.orNull;
import static stubserver.Db.st;

class StoreApi {

    private static final long DAY = 24L * 3600 * 1000;

    private final Db db;

    StoreApi(Db db) {
        this.db = db;
    }

    void register(Map<String, StubServer.Handler> m) {
        m.put("/store/getStore.do", this::getStore);
        m.put("/store/updateStoreNoMedia.do", this::updateStore);
        m.put("/store/updateStoreIcon.do", this::updateStoreIcon);
        m.put("/concern/concernStore.do", this::follow);
        m.put("/user/getMyConcern.do", this::myFollows);
        m.put("/concern/mulConcernStore.do", this::unfollowMany);
        m.put("/store/getStoreVideos.do", this::storeVideos);
        m.put("/store/deleteStoreMedia.do", this::deleteMedia);
        m.put("/store/moveToFirst.do", this::mediaToFirst);
        m.put("/store/updateMediaDescription.do", this::mediaDescription);
        m.put("/goods/getGoods.do", this::getGoods);
        m.put("/goods/uploadGoodsWidthFile.do", this::uploadGoods);
        m.put("/goods/deleteGoods.do", this::deleteGoods);
        m.put("/goods/getGoodsComments.do", this::goodsComments);
        m.put("/goods/addGood.do", this::likeComment);
        m.put("/goods/publishGoodsComment.do", this::publishComment);
        m.put("/goods/deleteGoodsComment.do", this::deleteComment);
        m.put("/goods/collectGoods.do", this::collectGoods);
        m.put("/goods/getGoodsCommentsReply.do", this::replies);
        m.put("/goods/publishGoodsCommentReply.do", this::publishReply);
        m.put("/goods/deleteGoodsCommentReply.do", this::deleteReply);
        m.put("/goods/buyGoods.do", this::buy);
        m.put("/goods/doPayByBalance.do", this::payByBalance);
        m.put("/goods/deleteGoodsOrderById.do", this::deleteUnpaid);
        m.put("/goods/getGoodsOrder.do", r -> orders(r, "buyer_user_id", "_delBuyer"));
        m.put("/goods/getSellerGoodsOrder.do", r -> orders(r, "seller_user_id", "_delSeller"));
        m.put("/goods/deleteGoodsOrder.do", this::deleteOrders);
        m.put("/goods/receiveGoods.do", this::receive);
        m.put("/goods/saveGoodsOrderExpressInfo.do", this::saveExpress);
        m.put("/goods/expressGoods.do", this::ship);
        m.put("/goods/backMoneyWithFile.do", this::askRefund);
        m.put("/goods/cancelBackMoney.do", this::cancelRefund);
        m.put("/goods/agreeBackMoney.do", this::agreeRefund);
        m.put("/goods/refuseBackMoney.do", this::refuseRefund);
        m.put("/goods/getBackMoneyHistory.do", this::refundHistory);
    }

    // ---- stores -----------------------------------------------------------------------------

    /** A user's store (its id is the user id), made on first use. */
    private J store(String id) {
        J s = db.stores.get(id);
        J u = id == null ? null : db.users.get(id);
        if (s == null && u != null) {
            s = new J().with("store_id", id).with("name", u.s("nickname")).with("tel", u.s("phone"))
                    .with("is_finish_info", "0");
            db.stores.put(id, s);
        }
        return s;
    }

    private Object getStore(Req r) {
        J s = store(r.p("store_id"));
        if (s == null) {
            return st(0, "店铺不存在");
        }
        String id = s.s("store_id");
        return ok(s.pub().with("concern", db.count("follow|" + id + "|")))
                .with("isConcerned", db.has("follow|" + id + "|" + r.p("user_id", "")) ? 1 : 0);
    }

    private Object updateStore(Req r) {
        J s = store(r.p("store_id"));
        if (s == null) {
            return st(0, "店铺不存在");
        }
        for (String k : new String[]{"name", "address", "tel", "keyword", "contact", "lon", "lat"}) {
            if (r.p(k) != null) {
                s.put(k, r.p(k));
            }
        }
        s.put("is_finish_info", "1");
        return st(1, "保存成功");
    }

    /** Keeps the picture at upload/storeicon/<store_id>.png, where the app reloads it. */
    private Object updateStoreIcon(Req r) {
        J u = db.auth(r, "store_id", "user_id");
        if (u == null) {
            return badToken();
        }
        if (r.files.isEmpty()) {
            return st(0, "请选择图片");
        }
        String path = "upload/storeicon/" + u.s("user_id") + ".png";
        db.write(path, r.files.get(0).bytes);
        store(u.s("user_id")).put("icon", path);
        return st(1, "上传成功");
    }

    private Object follow(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (store(r.p("store_id")) == null) {
            return st(0, "店铺不存在");
        }
        return db.toggle("follow|" + r.p("store_id") + "|" + u.s("user_id")) ? st(1, "关注成功") : st(2, "已取消关注");
    }

    private Object myFollows(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<Map.Entry<String, Long>> marks = new ArrayList<>();
        for (Map.Entry<String, Long> e : db.marks.entrySet()) {
            if (e.getKey().startsWith("follow|") && e.getKey().endsWith("|" + u.s("user_id"))) {
                marks.add(e);
            }
        }
        marks.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<J> all = new ArrayList<>();
        for (Map.Entry<String, Long> e : marks) {
            J s = store(e.getKey().split("\\|")[1]);
            if (s == null) {
                continue;
            }
            J latest = null;
            for (J ad : db.ads.values()) {
                if (ad.is("user_id", s.s("store_id")) && ad.is("status", "1")
                        && (latest == null || (Long) ad.get("_top") > (Long) latest.get("_top"))) {
                    latest = ad;
                }
            }
            all.add(new J().with("store_id", s.s("store_id")).with("store_name", s.s("name")).with("readed", "1")
                    .with("ad", latest == null ? null : latest.pub()));
        }
        return ok(orNull(Db.page(all, r)));
    }

    private Object unfollowMany(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        for (String id : r.p("store_ids", "").split(",")) {
            db.marks.remove("follow|" + id.trim() + "|" + u.s("user_id"));
        }
        return st(1, "已取消关注");
    }

    /** Store videos: the app has no upload for them, so the list holds what tests put there. */
    private List<J> videos(String storeId) {
        J s = store(storeId);
        if (s == null) {
            return new ArrayList<>();
        }
        if (s.get("_videos") == null) {
            s.put("_videos", new ArrayList<J>());
        }
        return Db.list(s, "_videos");
    }

    private Object storeVideos(Req r) {
        return ok(orNull(Db.page(videos(r.p("store_id")), r)));
    }

    private Object deleteMedia(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<String> ids = java.util.Arrays.asList(r.p("media_ids", "").split(","));
        videos(u.s("user_id")).removeIf(v -> ids.contains(v.s("video_id")));
        return st(1, "删除成功");
    }

    private J media(J u, Req r) {
        for (J v : videos(u.s("user_id"))) {
            if (v.is("video_id", r.p("media_id", ""))) {
                return v;
            }
        }
        return null;
    }

    private Object mediaToFirst(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J v = media(u, r);
        if (v == null) {
            return st(0, "视频不存在");
        }
        videos(u.s("user_id")).remove(v);
        videos(u.s("user_id")).add(0, v);
        return st(1, "置顶成功");
    }

    private Object mediaDescription(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J v = media(u, r);
        if (v == null) {
            return st(0, "视频不存在");
        }
        v.put("description", r.p("description"));
        return st(1, "保存成功");
    }

    // ---- goods ------------------------------------------------------------------------------

    private Object getGoods(Req r) {
        List<J> all = new ArrayList<>();
        for (J g : db.goods.values()) {
            if (g.is("seller_user_id", r.p("seller_user_id", ""))) {
                all.add(0, g.pub());
            }
        }
        return ok(orNull(Db.page(all, r)));
    }

    private Object uploadGoods(Req r) {
        J u = db.auth(r, "seller_user_id", "user_id");
        if (u == null) {
            return badToken();
        }
        BigDecimal price = r.money("goods_price");
        Integer number = Db.toInt(r.p("goods_number"));
        if (r.p("goods_title", "").trim().isEmpty() || price == null || price.signum() <= 0 || number == null) {
            return st(0, "请填写商品标题、价格和库存");
        }
        List<String> photos = new ArrayList<>();
        List<String> whs = new ArrayList<>();
        for (Req.Upload f : r.files) {
            photos.add(db.store(f, "goods"));
            whs.add(Db.wh(f.bytes));
        }
        String id = db.next();
        db.goods.put(id, new J().with("id", Integer.parseInt(id)).with("goods_id", id)
                .with("goods_title", r.p("goods_title")).with("goods_desc", r.p("goods_desc"))
                .with("goods_price", price).with("goods_number", number).with("comment_number", 0)
                .with("goods_photos", Db.join(photos)).with("imagewhs", Db.join(whs))
                .with("thumbnail", photos.isEmpty() ? null : photos.get(0))
                .with("seller_user_id", u.s("user_id")).with("created_time", Db.now()));
        return st(1, "上传成功");
    }

    private Object deleteGoods(Req r) {
        J u = db.auth(r, "seller_user_id", "user_id");
        if (u == null) {
            return badToken();
        }
        for (String id : r.p("goods_ids", "").split(",")) {
            J g = db.goods.get(id.trim());
            if (g != null && g.is("seller_user_id", u.s("user_id"))) {
                db.goods.remove(id.trim());
            }
        }
        return st(1, "删除成功");
    }

    private J commentOut(J c, String viewerId) {
        String cid = c.s("comment_id");
        int replies = 0;
        for (J rep : db.goodsReplies.values()) {
            if (rep.is("comment_id", cid)) {
                replies++;
            }
        }
        return c.pub().with("goodnumber", db.count("glike|" + cid + "|")).with("commentnumber", replies)
                .with("isAddGood", db.has("glike|" + cid + "|" + viewerId) ? 1 : 0);
    }

    private Object goodsComments(Req r) {
        J g = db.goods.get(r.p("goods_id", ""));
        if (g == null) {
            return st(0, "商品已下架");
        }
        String uid = r.p("user_id", "");
        List<J> all = new ArrayList<>();
        for (J c : db.goodsComments.values()) {
            if (c.is("goods_id", g.s("goods_id"))) {
                all.add(0, commentOut(c, uid));
            }
        }
        return ok(orNull(Db.page(all, r)))
                .with("isConcerned", db.has("follow|" + g.s("seller_user_id") + "|" + uid) ? 1 : 0)
                .with("isCollected", db.has("gcollect|" + g.s("goods_id") + "|" + uid) ? 1 : 0);
    }

    private Object likeComment(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        return db.toggle("glike|" + r.p("comment_id") + "|" + u.s("user_id")) ? st(1, "点赞成功") : st(2, "已取消点赞");
    }

    private Object publishComment(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J g = db.goods.get(r.p("goods_id", ""));
        if (g == null) {
            return st(0, "商品已下架");
        }
        String id = db.next();
        J c = new J().with("id", Integer.parseInt(id)).with("comment_id", id).with("goods_id", g.s("goods_id"))
                .with("user_id", u.s("user_id")).with("nickname", r.p("nickname", u.s("nickname")))
                .with("content", r.p("content", "")).with("add_time", Db.now())
                .with("my_description", r.p("my_description"));
        db.goodsComments.put(id, c);
        g.put("comment_number", Db.intOf(g.get("comment_number")) + 1);
        return st(1, "评论成功").with("data", Collections.singletonList(commentOut(c, u.s("user_id"))));
    }

    private Object deleteComment(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J c = db.goodsComments.get(r.p("comment_id", ""));
        J g = c == null ? null : db.goods.get(c.s("goods_id"));
        if (c == null || !c.is("user_id", u.s("user_id")) && (g == null || !g.is("seller_user_id", u.s("user_id")))) {
            return st(0, "评论不存在");
        }
        db.goodsComments.remove(c.s("comment_id"));
        db.goodsReplies.values().removeIf(rep -> rep.is("comment_id", c.s("comment_id")));
        if (g != null) {
            g.put("comment_number", Math.max(0, Db.intOf(g.get("comment_number")) - 1));
        }
        return st(1, "删除成功");
    }

    private Object collectGoods(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (!db.goods.containsKey(r.p("goods_id", ""))) {
            return st(0, "商品已下架");
        }
        return db.toggle("gcollect|" + r.p("goods_id") + "|" + u.s("user_id")) ? st(1, "收藏成功") : st(2, "已取消收藏");
    }

    private Object replies(Req r) {
        List<J> all = new ArrayList<>();
        for (J rep : db.goodsReplies.values()) {
            if (rep.is("comment_id", r.p("comment_id", ""))) {
                all.add(0, rep.pub());
            }
        }
        return ok(orNull(Db.page(all, r)));
    }

    private Object publishReply(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J c = db.goodsComments.get(r.p("comment_id", ""));
        if (c == null) {
            return st(0, "该评论已被删除");
        }
        String id = db.next();
        J rep = new J().with("id", Integer.parseInt(id)).with("comment_reply_id", id).with("comment_id", c.s("comment_id"))
                .with("user_id", u.s("user_id")).with("nickname", r.p("nickname", u.s("nickname")))
                .with("content", r.p("content", "")).with("add_time", Db.now())
                .with("my_description", r.p("my_description"));
        db.goodsReplies.put(id, rep);
        return st(1, "回复成功").with("data", Collections.singletonList(rep.pub()));
    }

    private Object deleteReply(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J rep = db.goodsReplies.get(r.p("comment_reply_id", ""));
        J c = rep == null ? null : db.goodsComments.get(rep.s("comment_id"));
        if (rep == null || !rep.is("user_id", u.s("user_id")) && (c == null || !c.is("user_id", u.s("user_id")))) {
            return st(0, "回复不存在");
        }
        db.goodsReplies.remove(rep.s("comment_reply_id"));
        return st(1, "删除成功");
    }

    // ---- orders -----------------------------------------------------------------------------

    /** The order when the caller is its buyer ("buyer") or seller ("seller"). */
    private J order(Req r, J u, String side) {
        J o = db.orders.get(r.p("goods_order_id", ""));
        return o != null && o.is(side + "_user_id", u.s("user_id")) ? o : null;
    }

    /** Status 1 with the new unpaid order (order_state 1: to ship once paid); 3 with a message when it cannot be bought. */
    private Object buy(Req r) {
        J u = db.auth(r, "buyer_user_id", "user_id");
        if (u == null) {
            return badToken();
        }
        J g = db.goods.get(r.p("goods_id", ""));
        if (g == null) {
            return st(3, "商品已下架");
        }
        int n = r.i("buy_number", 0);
        if (g.is("seller_user_id", u.s("user_id"))) {
            return st(3, "不能购买自己的商品");
        }
        if (n < 1 || n > Db.intOf(g.get("goods_number"))) {
            return st(3, "库存不足");
        }
        BigDecimal price = (BigDecimal) g.get("goods_price");
        String id = Db.now() + db.next();
        J o = new J().with("id", db.orders.size() + 1).with("goods_order_id", id).with("goods_id", g.s("goods_id"))
                .with("buyer_user_id", u.s("user_id")).with("seller_user_id", g.s("seller_user_id"))
                .with("goods_title", g.s("goods_title")).with("goods_desc", g.s("goods_desc"))
                .with("goods_photos", g.s("goods_photos")).with("goods_thumb", g.s("thumbnail"))
                .with("goods_price", price).with("goods_number", g.get("goods_number")).with("buy_number", n)
                .with("goods_value", price.multiply(new BigDecimal(n)))
                .with("created_time", Db.now()).with("is_payed", "0").with("is_settlement", "0")
                .with("state", "0").with("order_state", "1");
        for (String k : new String[]{"buyer_name", "buyer_phone", "buyer_address", "seller_name", "seller_phone",
                "seller_address"}) {
            o.put(k, r.p(k));
        }
        db.orders.put(id, o);
        return st(1, "下单成功").with("data", o.pub());
    }

    /** Marks an order paid: it waits for shipping and the stock goes down. */
    static void paid(Db db, J o) {
        o.with("is_payed", "1").with("order_state", "1");
        J g = db.goods.get(o.s("goods_id"));
        if (g != null) {
            g.put("goods_number", Math.max(0, Db.intOf(g.get("goods_number")) - Db.intOf(o.get("buy_number"))));
        }
    }

    private Object payByBalance(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null || o.is("is_payed", "1")) {
            return st(0, "订单不存在或已支付");
        }
        J wrong = db.payPasswordError(u, r.p("pay_password"));
        if (wrong != null) {
            return wrong;
        }
        BigDecimal value = (BigDecimal) o.get("goods_value");
        if (db.balance(u.s("user_id")).compareTo(value) < 0) {
            return st(2, "余额不足");
        }
        db.trade(u, value.negate(), value, "2", "购物消费", o.s("goods_title"));
        paid(db, o);
        return st(1, "支付成功").with("data", value.toPlainString());
    }

    private Object deleteUnpaid(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null || o.is("is_payed", "1")) {
            return st(0, "订单不存在或已支付");
        }
        db.orders.remove(o.s("goods_order_id"));
        return st(1, "已取消订单");
    }

    private Object orders(Req r, String side, String deleted) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> all = new ArrayList<>();
        for (J o : db.orders.values()) {
            if (o.is(side, u.s("user_id")) && o.is("is_payed", "1") && o.get(deleted) == null) {
                all.add(0, o.pub());
            }
        }
        return ok(orNull(Db.page(all, r)));
    }

    /** state "3" hides orders from the buyer's list, "4" from the seller's. */
    private Object deleteOrders(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        boolean buyer = "3".equals(r.p("state"));
        for (String id : r.p("goods_order_ids", "").split(",")) {
            J o = db.orders.get(id.trim());
            if (o != null && o.is(buyer ? "buyer_user_id" : "seller_user_id", u.s("user_id"))) {
                o.put(buyer ? "_delBuyer" : "_delSeller", true);
            }
        }
        return st(1, "删除成功");
    }

    /** The buyer confirms receipt: the deal completes and the seller is paid through the ledger. */
    private Object receive(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null || !o.is("is_payed", "1") || o.is("state", "10") || o.is("state", "7")) {
            return st(0, "订单状态不允许此操作");
        }
        o.with("order_state", "3").with("state", "10").with("finish_time", Db.now());
        settle(o);
        return st(1, "交易完成");
    }

    private void settle(J o) {
        J seller = db.users.get(o.s("seller_user_id"));
        if (seller != null && !o.is("is_settlement", "1")) {
            BigDecimal value = (BigDecimal) o.get("goods_value");
            db.trade(seller, value, value, "6", "商品收入", o.s("goods_title"));
            o.put("is_settlement", "1");
        }
    }

    /** Saving the express number ships the order. */
    private Object saveExpress(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "seller");
        if (o == null || !o.is("order_state", "1")) {
            return st(0, "订单状态不允许此操作");
        }
        o.with("express_number", r.p("express_number")).with("express_company", r.p("express_company"))
                .with("order_state", "2").with("expire_time", String.valueOf(System.currentTimeMillis() + 10 * DAY));
        return st(1, "保存成功");
    }

    private Object ship(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "seller");
        if (o == null || !o.is("order_state", "1")) {
            return st(0, "订单状态不允许此操作");
        }
        o.with("order_state", "2").with("expire_time", String.valueOf(System.currentTimeMillis() + 10 * DAY));
        return st(1, "已发货");
    }

    // ---- refunds ----------------------------------------------------------------------------

    private J history(J o, J u, String type, String state) {
        J h = new J().with("id", db.refundHistory.size() + 1).with("back_goods_id", db.next())
                .with("goods_order_id", o.s("goods_order_id")).with("user_id", u.s("user_id"))
                .with("type", type).with("state", state).with("created_time", Db.now());
        db.refundHistory.add(h);
        return h;
    }

    private String photos(Req r, List<String> whs) {
        List<String> paths = new ArrayList<>();
        for (Req.Upload f : r.files) {
            paths.add(db.store(f, "back"));
            whs.add(Db.wh(f.bytes));
        }
        return Db.join(paths);
    }

    /** The buyer asks for a refund (state 5), or modifies his request; data is the updated order with a refund number. */
    private Object askRefund(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null || !o.is("is_payed", "1") || o.is("state", "10") || o.is("state", "7")) {
            return st(0, "订单状态不允许申请退款");
        }
        BigDecimal back = r.money("back_money");
        if (back == null || back.signum() <= 0 || back.compareTo((BigDecimal) o.get("goods_value")) > 0) {
            return st(0, "退款金额不正确");
        }
        List<String> whs = new ArrayList<>();
        String photos = photos(r, whs);
        o.with("state", "5").with("back_method", r.p("back_method", "0")).with("back_number", r.p("back_number", db.next()))
                .with("back_money", back).with("back_reason", r.p("back_reason"))
                .with("back_money_desc", r.p("back_money_desc")).with("goods_state", r.p("goods_state"))
                .with("back_photos", photos).with("back_image_whs", Db.join(whs)).with("back_time", Db.now())
                .with("expire_time", String.valueOf(System.currentTimeMillis() + 3 * DAY));
        history(o, u, "0", "0").with("name", r.p("name")).with("back_reason", r.p("back_reason"))
                .with("back_method", o.s("back_method")).with("back_number", o.s("back_number"))
                .with("back_money", back).with("back_money_desc", r.p("back_money_desc"))
                .with("goods_state", r.p("goods_state")).with("photos", photos);
        return st(1, "退款申请已提交").with("data", o.pub());
    }

    private Object cancelRefund(Req r) {
        J u = db.auth(r, "buyer_user_id", "user_id");
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null || !(o.is("state", "5") || o.is("state", "6"))) {
            return st(0, "没有进行中的退款");
        }
        o.put("state", "0");
        history(o, u, "0", "1").with("name", o.s("buyer_name")).with("result", "买家已撤销退款申请");
        return st(1, "已撤销退款申请");
    }

    /** The seller agrees (state 7): the refund goes to the buyer's balance through the ledger. */
    private Object agreeRefund(Req r) {
        J u = db.auth(r, "user_id", "buyer_user_id");
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "seller");
        if (o == null || !(o.is("state", "5") || o.is("state", "6"))) {
            return st(0, "没有待处理的退款");
        }
        BigDecimal back = (BigDecimal) o.get("back_money");
        J buyer = db.users.get(o.s("buyer_user_id"));
        if (buyer != null) {
            db.trade(buyer, back, back, "7", "商品退款", o.s("goods_title"));
        }
        if (o.is("is_settlement", "1")) {
            db.trade(u, back.negate(), back, "2", "商品退款", o.s("goods_title"));
        }
        o.with("state", "7").with("finish_time", Db.now());
        history(o, u, "1", "1").with("name", r.p("name", o.s("seller_name")))
                .with("result", "卖家已同意退款，退款已退回买家余额").with("back_money", back);
        return st(1, "已同意退款");
    }

    private Object refuseRefund(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "seller");
        if (o == null || !o.is("state", "5")) {
            return st(0, "没有待处理的退款");
        }
        o.put("state", "6");
        history(o, u, "1", "0").with("name", r.p("name")).with("refuse_reason", r.p("refuse_reason"))
                .with("refuse_desc", r.p("refuse_desc")).with("back_number", r.p("back_number"))
                .with("photos", photos(r, new ArrayList<>()));
        return st(1, "已拒绝退款");
    }

    private Object refundHistory(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J o = order(r, u, "buyer");
        if (o == null) {
            o = order(r, u, "seller");
        }
        if (o == null) {
            return st(0, "订单不存在");
        }
        List<J> all = new ArrayList<>();
        for (J h : db.refundHistory) {
            if (h.is("goods_order_id", o.s("goods_order_id"))) {
                all.add(h.pub());
            }
        }
        return ok(all);
    }
}
