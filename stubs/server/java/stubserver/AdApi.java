// Stands in for the app's own HTTP server, which can't be had: ads (lists, detail, publishing,
// managing), comments and replies with likes, reports, collections, sign-ups, push campaigns.
package stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubserver.Db.badToken;
import static stubserver.Db.ok;
import static stubserver.Db.orNull;
import static stubserver.Db.st;

/**
 * Serves the ad, comment, collection, sign-up and push-reward endpoints over the shared Db:
 * register maps each request path to a handler that reads Req parameters, changes Db maps and
 * answers with ok(...) or st(code, message). Ads are J maps in db.ads whose underscore keys hold
 * server state: _top for list order, _types for second types, _recipients for push targets, and
 * _pushStart, _finished and _back_money for the campaign. Likes and collections are keys of the
 * form kind|id|user in db.marks (a String to Long map), toggled, tested and counted by prefix. A
 * push ad picks its recipients at publishing; startPush opens claiming, acceptPush credits each
 * claim through db.trade, and finishPush, reached from pushRecord once the campaign is expired,
 * refunds unclaimed rewards to the publisher.
 */
class AdApi {

    /**
     * One day in milliseconds, compared against the time elapsed since _pushStart.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Parameters copied into a new ad as strings, and only when the request carries them.
     */
    private static final String[] TEXT = {"title", "content", "tel", "address", "belongArea", "icon",
            "country", "province", "city", "district", "town", "storeLon", "storeLat", "publishAreaName",
            "has_intent_user", "pushmethod", "radius", "agestart", "ageend", "sex", "job_id", "videoSize",
            "compress"};
    /**
     * Parameters parsed with Db.toInt; a missing or unparsable one leaves the key out of the ad.
     */
    private static final String[] INTS = {"type", "secondtype", "status", "ispush", "ispayed", "number",
            "videot", "videow", "videoh"};

    private final Db db;

    AdApi(Db db) {
        this.db = db;
    }

    /**
     * Some paths share a handler: all three upload paths go to publish, which tells video from
     * photos by the path ending, and both delete paths go to deleteAds.
     */
    void register(Map<String, StubServer.Handler> m) {
        m.put("/ad/getAds.do", this::getAds);
        m.put("/ad/getAdById.do", this::getAdById);
        m.put("/ad/stickAdFile.do", this::publish);
        m.put("/ad/stickAdFileVideo.do", this::publish);
        m.put("/ad/stickAd.do", this::publish);
        m.put("/ad/deleteAd.do", this::deleteAds);
        m.put("/user/deleteAd.do", this::deleteAds);
        m.put("/user/getMyAds.do", this::myAds);
        m.put("/user/pushAdTop.do", this::pushAdTop);
        m.put("/user/getStoreAds.do", this::storeAds);
        m.put("/ad/getComments.do", this::comments);
        m.put("/ad/publishAdComment.do", this::publishComment);
        m.put("/ad/deleteAdComment.do", this::deleteComment);
        // The prefix plus the id gives mark keys like "like|12|user", the same shape commentOut
        // counts and tests; reply likes use "rlike|" so the two never mix.
        m.put("/ad/addGood.do", r -> like(r, "like|", r.p("comment_id")));
        m.put("/ad/getCommentReplys.do", this::replies);
        m.put("/ad/publishAdCommentReply.do", this::publishReply);
        m.put("/ad/deleteAdCommentReply.do", this::deleteReply);
        m.put("/ad/addReplyGood.do", r -> like(r, "rlike|", r.p("comment_reply_id")));
        m.put("/ad/addReport.do", this::report);
        m.put("/ad/collectAd.do", this::collect);
        m.put("/ad/saveIntentUser.do", this::saveIntent);
        m.put("/user/getIntentUser.do", this::intentUsers);
        m.put("/user/getHasIntentUserAd.do", this::adsWithIntents);
        m.put("/user/getMyCollection.do", this::myCollection);
        m.put("/user/removeMulCollections.do", this::removeCollections);
        m.put("/ad/pushCollectAdTop.do", this::collectionTop);
        m.put("/acceptpush/acceptPushAd.do", this::acceptPush);
        m.put("/acceptpush/acceptExpirePushAd.do", this::acceptExpired);
        m.put("/acceptpush/getAdPushRecord.do", this::pushRecord);
        m.put("/user/getAllMyPushAds.do", this::myPushAds);
        m.put("/user/getBomb.do", this::nearbyAds);
    }

    // ---- shared -----------------------------------------------------------------------------

    /** Ads that pass the filter, newest or most recently moved to the top first. */
    private List<J> sorted(java.util.function.Predicate<J> filter) {
        List<J> out = new ArrayList<>();
        for (J ad : db.ads.values()) {
            if (filter.test(ad)) {
                out.add(ad);
            }
        }
        // Descending by _top, so every ad in db.ads must carry a Long under _top, as publish and
        // startPush set it; a missing one would fail the cast.
        out.sort((a, b) -> Long.compare((Long) b.get("_top"), (Long) a.get("_top")));
        return out;
    }

    /** An ad as the lists and the detail read it, with the viewer's reward state. */
    private J out(J ad, String viewerId) {
        J o = ad.pub();
        // has_red_package is added only for a viewer who is a recipient of a started campaign; for
        // everyone else the key is absent rather than null.
        Integer red = redPackage(ad, viewerId);
        if (red != null) {
            o.put("has_red_package", red);
        }
        return o;
    }

    private List<J> out(List<J> ads, String viewerId) {
        List<J> out = new ArrayList<>();
        for (J ad : ads) {
            out.add(out(ad, viewerId));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, J> recipients(J ad) {
        // Maps each recipient's user_id to a record holding "accept" ("0" or "1") and, once
        // claimed, "time"; ads that never went through push publishing have none.
        Map<String, J> r = (Map<String, J>) ad.get("_recipients");
        return r == null ? Collections.<String, J>emptyMap() : r;
    }

    private static boolean expired(J ad) {
        Object start = ad.get("_pushStart");
        // Expired once finished, or when strictly more than a day has passed since the push
        // started: at exactly DAY milliseconds it is still open.
        return ad.get("_finished") != null || start != null && System.currentTimeMillis() - (Long) start > DAY;
    }

    /** 0 unclaimed reward, 2 expired, 1 claimed; null when the viewer got no reward. */
    private static Integer redPackage(J ad, String viewerId) {
        J rec = viewerId == null ? null : recipients(ad).get(viewerId);
        if (rec == null || ad.get("_pushStart") == null) {
            return null;
        }
        // A claim outranks expiry, so a recipient who claimed still reads 1 after the day is over.
        return rec.is("accept", "1") ? 1 : expired(ad) ? 2 : 0;
    }

    /** Starts the push campaign of a paid ad: it is published and its recipients may claim. */
    static void startPush(Db db, J ad) {
        // number is reset to the recipient count chosen at publishing, and _pushStart starts the
        // one-day claiming window that expired measures.
        ad.with("status", 1).with("ispayed", 1).with("number", recipients(ad).size())
                .with("pull_time", Db.now()).with("_top", db.tick())
                .with("_pushStart", System.currentTimeMillis());
    }

    /** Ends a push campaign: unclaimed rewards go back to the publisher through the ledger. */
    static void finishPush(Db db, J ad) {
        // Returns at once for an ad that never started or already finished, so repeated calls from
        // pushRecord refund only once.
        if (ad == null || ad.get("_pushStart") == null || ad.get("_finished") != null) {
            return;
        }
        int notAccept = notAccepted(ad);
        // Refund is price times unclaimed recipients: price 0.50 with 3 of 5 unclaimed gives 1.50.
        BigDecimal back = price(ad).multiply(new BigDecimal(notAccept));
        J owner = db.users.get(ad.s("user_id"));
        if (back.signum() > 0 && owner != null) {
            // Ledger type "5" for the refund, as against "3" for a recipient's claim in
            // acceptPush; nothing is written when the refund is zero or the owner is gone, yet the
            // campaign is still marked finished.
            db.trade(owner, back, back, "5", "传单红包退回", ad.s("title"));
        }
        // _back_money keeps the plain decimal text, which pushRecord reports as back_money.
        ad.with("_finished", Db.now()).with("_back_money", back.toPlainString());
    }

    private static int notAccepted(J ad) {
        int n = 0;
        for (J rec : recipients(ad).values()) {
            if (!rec.is("accept", "1")) {
                n++;
            }
        }
        return n;
    }

    private static BigDecimal price(J ad) {
        return ad.get("price") == null ? BigDecimal.ZERO : (BigDecimal) ad.get("price");
    }

    private J ownAd(Req r, J u, String id) {
        J ad = db.ads.get(id);
        // Null both when the id is unknown and when the ad belongs to another user, so callers
        // cannot tell the two apart.
        return ad != null && ad.is("user_id", u.s("user_id")) ? ad : null;
    }

    // ---- lists and detail -------------------------------------------------------------------

    /** Home and search lists: always an array in data. */
    private Object getAds(Req r) {
        // A type of "-1" or "1" and a secondtype of "0" or "-1" switch that filter off; the
        // keyword is a plain substring match on title and content.
        String type = r.p("type", "-1");
        String second = r.p("secondtype", "0");
        String keyword = r.p("keyword", "").trim();
        String viewer = Db.mostSpecific(r.p("townCode"), r.p("districtCode"), r.p("cityCode"),
                r.p("provinceCode"), r.p("country"));
        // The viewer's area is the most specific of the region codes sent, and an ad passes when
        // Db.overlaps accepts it against the ad's own most specific region.
        List<J> list = sorted(ad -> ad.is("status", "1")
                && (type.equals("-1") || type.equals("1") || ad.is("type", type))
                && (second.equals("0") || second.equals("-1") || ((List<?>) ad.get("_types")).contains(second))
                && (keyword.isEmpty() || (ad.s("title") + " " + ad.s("content")).contains(keyword))
                && Db.overlaps(viewer, Db.mostSpecific(ad.s("town"), ad.s("district"), ad.s("city"),
                        ad.s("province"), ad.s("country"))));
        // user_id only selects the reward state shown by out; it is not authenticated here.
        return ok(out(Db.page(list, r), r.first("user_id")));
    }

    private Object getAdById(Req r) {
        J ad = db.ads.get(r.first("id", "ad_id"));
        if (ad == null) {
            return st(0, "该广告已被删除");
        }
        // Every fetch, including the publisher's own, adds one to clicks before the ad is
        // returned.
        ad.put("clicks", Db.intOf(ad.get("clicks")) + 1);
        J viewer = db.userOf(r);
        return ok(out(ad, viewer == null ? null : viewer.s("user_id")));
    }

    private Object myAds(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // Lists the caller's ads of every status, so unpaid push ads (status 2) show here but not
        // in the public lists.
        return ok(orNull(out(Db.page(sorted(ad -> ad.is("user_id", u.s("user_id"))), r), u.s("user_id"))));
    }

    private Object storeAds(Req r) {
        String store = r.p("user_id", "");
        // Public store page: only published ads, and no viewer, so has_red_package is never
        // included.
        return ok(orNull(out(Db.page(sorted(ad -> ad.is("user_id", store) && ad.is("status", "1")), r), null)));
    }

    private Object pushAdTop(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J ad = ownAd(r, u, r.p("ad_id"));
        if (ad == null) {
            return st(0, "广告不存在");
        }
        // A fresh db.tick() value replaces _top, which is the only key sorted orders by.
        ad.put("_top", db.tick());
        return st(1, "置顶成功");
    }

    private Object deleteAds(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // Takes a comma list in ad_ids, falling back to a single ad_id; ids that are unknown or
        // owned by someone else are skipped and the answer is still success.
        for (String id : r.p("ad_ids", r.p("ad_id", "")).split(",")) {
            if (ownAd(r, u, id.trim()) != null) {
                db.ads.remove(id.trim());
            }
        }
        return st(1, "删除成功");
    }

    private Object nearbyAds(Req r) {
        Double lon = Db.toDouble(r.p("lon"));
        Double lat = Db.toDouble(r.p("lat"));
        Double radius = Db.toDouble(r.p("radius"));
        List<J> out = new ArrayList<>();
        for (J ad : sorted(ad -> ad.is("status", "1") && ad.get("lon") != null && ad.get("lat") != null)) {
            // Without lon, lat and radius all parseable the list stays empty; radius is compared
            // with the distance Db.meters gives.
            if (lon != null && lat != null && radius != null
                    && Db.meters(lon, lat, (Double) ad.get("lon"), (Double) ad.get("lat")) <= radius) {
                // Only position, id and title go out for the map, not the full ad.
                out.add(ad.pick("lon", "lat", "ad_id", "title"));
            }
        }
        return ok(out);
    }

    // ---- publishing -------------------------------------------------------------------------

    /**
     * Free posts (status 1) are listed at once; push ads (ispush 1, status 2) get their
     * recipients chosen now and are published when paid.
     */
    private Object publish(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (r.p("title", "").trim().isEmpty()) {
            return st(0, "标题不能为空");
        }
        // The id must be numeric, since it is also stored parsed as the integer id.
        String id = db.next();
        J ad = new J().with("id", Integer.parseInt(id)).with("ad_id", id).with("user_id", u.s("user_id"))
                .with("nickname", r.p("nickname", u.s("nickname")));
        // Copied as sent, so a push ad's radius, sex and job_id stay strings that candidates reads
        // later.
        for (String k : TEXT) {
            if (r.p(k) != null) {
                ad.put(k, r.p(k));
            }
        }
        for (String k : INTS) {
            Integer v = Db.toInt(r.p(k));
            if (v != null) {
                ad.put(k, v);
            }
        }
        Double lon = Db.toDouble(r.p("lon"));
        Double lat = Db.toDouble(r.p("lat"));
        if (lon != null && lat != null) {
            ad.with("lon", lon).with("lat", lat);
        }
        if (r.money("price") != null) {
            ad.put("price", r.money("price"));
        }
        // The second types are secondtype, then secondtype1, secondtype2 and on until the first
        // missing number: secondtype=3, secondtype1=5 and secondtype3=7 give ["3","5"]; a missing
        // secondtype still adds "".
        List<String> types = new ArrayList<>();
        types.add(r.p("secondtype", ""));
        for (int i = 1; r.p("secondtype" + i) != null; i++) {
            types.add(r.p("secondtype" + i));
        }
        ad.put("_types", types);
        ad.put("mediatype", 0);
        // On a video path the first file is the video and an optional second file the poster and
        // thumbnail, and any further files are ignored; elsewhere every file is a photo, with its
        // size text from Db.wh kept in the same order.
        if (r.path.endsWith("Video.do") && !r.files.isEmpty()) {
            ad.with("video", db.store(r.files.get(0), "video")).with("mediatype", 1);
            if (r.files.size() > 1) {
                String cover = db.store(r.files.get(1), "poster");
                ad.with("poster", cover).with("thumbnail", cover);
            }
        } else if (!r.files.isEmpty()) {
            List<String> photos = new ArrayList<>();
            List<String> whs = new ArrayList<>();
            for (Req.Upload f : r.files) {
                photos.add(db.store(f, "ad"));
                whs.add(Db.wh(f.bytes));
            }
            ad.with("photos", Db.join(photos)).with("imagewhs", Db.join(whs)).with("thumbnail", photos.get(0));
        }
        ad.with("comment_number", 0).with("intent_number", 0).with("clicks", 0).with("pull_time", Db.now())
                .with("_top", db.tick());
        // Status defaults to listed; a push ad is expected to send its own status, since nothing
        // here forces it.
        ad.putIfAbsent("status", 1);
        ad.putIfAbsent("has_intent_user", "0");
        db.ads.put(id, ad);
        if (!ad.is("ispush", "1")) {
            return st(1, "发布成功").with("data", out(ad, null));
        }
        // ispayed defaults to 2 for push ads; startPush later sets it to 1.
        ad.putIfAbsent("ispayed", 2);
        List<J> candidates = candidates(ad, u.s("user_id"));
        // Requested number clamped to the candidates found: number 10 with 4 candidates selects 4,
        // a negative number selects 0.
        int selected = Math.min(candidates.size(), Math.max(0, Db.intOf(ad.get("number"))));
        // Kept in candidate order, which follows db.users iteration; every chosen recipient starts
        // unclaimed.
        Map<String, J> chosen = new LinkedHashMap<>();
        for (J c : candidates.subList(0, selected)) {
            chosen.put(c.s("user_id"), new J().with("accept", "0"));
        }
        ad.with("_recipients", chosen).with("number", selected);
        return st(1, "发布成功").with("data", out(ad, null)).with("selectNumber", selected)
                .with("totalNumber", candidates.size());
    }

    /** Users who allow pushes, are in the ad's area or radius, and pass its sex and job filters. */
    private List<J> candidates(J ad, String publisher) {
        String area = Db.mostSpecific(ad.s("town"), ad.s("district"), ad.s("city"), ad.s("province"), ad.s("country"));
        Double lon = (Double) ad.get("lon");
        Double lat = (Double) ad.get("lat");
        Double radius = Db.toDouble(ad.s("radius"));
        List<J> out = new ArrayList<>();
        for (J u : db.users.values()) {
            // The publisher never receives their own push, and users without can_push "1" are
            // never chosen.
            if (u.is("user_id", publisher) || !u.is("can_push", "1")) {
                continue;
            }
            boolean inside;
            // pushmethod "1" selects by distance, and then the ad and the user both need
            // coordinates and the ad a radius; any of them missing excludes the user.
            if (ad.is("pushmethod", "1")) {
                inside = lon != null && lat != null && radius != null && u.get("lon") != null && u.get("lat") != null
                        && Db.meters(lon, lat, (Double) u.get("lon"), (Double) u.get("lat")) <= radius;
            } else {
                String home = Db.mostSpecific(u.s("district"), u.s("city"), u.s("province"));
                // By region, an ad with no area reaches everyone, while a user needs a home region
                // from district, city or province (not town) that overlaps the ad's.
                inside = area == null || area.isEmpty() || home != null && Db.overlaps(area, home);
            }
            // A filter missing on either side lets the user through, so users with no sex or job
            // on file are always eligible.
            boolean sexOk = ad.s("sex") == null || u.s("sex") == null || ad.is("sex", u.s("sex"));
            // Commas around both sides match whole ids: ad job_id "3,12" admits user job "12" but
            // not "2", since ",3,12," has no ",2,".
            boolean jobOk = ad.s("job_id") == null || u.s("job_id") == null
                    || ("," + ad.s("job_id") + ",").contains("," + u.s("job_id") + ",");
            if (inside && sexOk && jobOk) {
                out.add(u);
            }
        }
        return out;
    }

    // ---- comments and replies ---------------------------------------------------------------

    private J commentOut(J c, String viewerId) {
        String cid = c.s("comment_id");
        int replies = 0;
        for (J rep : db.adReplies.values()) {
            if (rep.is("comment_id", cid)) {
                replies++;
            }
        }
        // Likes counted by the prefix with its trailing bar, so comment 1 does not count the likes
        // of comment 12; the reply count is found by scanning all replies.
        return c.pub().with("goodnumber", db.count("like|" + cid + "|")).with("commentnumber", replies)
                .with("isAddGood", db.has("like|" + cid + "|" + viewerId) ? 1 : 0);
    }

    private Object comments(Req r) {
        J ad = db.ads.get(r.p("ad_id"));
        if (ad == null) {
            return st(0, "该广告已被删除");
        }
        String uid = r.p("user_id", "");
        List<J> all = new ArrayList<>();
        for (J c : db.adComments.values()) {
            if (c.is("ad_id", ad.s("ad_id"))) {
                // Inserting at the front reverses the order of db.adComments, so later entries
                // come first.
                all.add(0, commentOut(c, uid));
            }
        }
        // isCollected uses the same key that collect toggles; isConcerned tests a follow mark for
        // store_id, defaulting to the ad's owner, and with an anonymous viewer the uid is "".
        return ok(orNull(Db.page(all, r)))
                .with("isCollected", db.has("collect|" + ad.s("ad_id") + "|" + uid) ? 1 : 0)
                .with("isConcerned", db.has("follow|" + r.p("store_id", ad.s("user_id")) + "|" + uid) ? 1 : 0)
                .with("intent_number", Db.intOf(ad.get("intent_number")));
    }

    private Object publishComment(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J ad = db.ads.get(r.p("ad_id"));
        if (ad == null) {
            return st(0, "该广告已被删除");
        }
        String id = db.next();
        J c = new J().with("id", Integer.parseInt(id)).with("comment_id", id).with("ad_id", ad.s("ad_id"))
                .with("user_id", u.s("user_id")).with("nickname", r.p("nickname", u.s("nickname")))
                .with("content", r.p("content", "")).with("addtime", Db.now())
                .with("mydescription", r.p("mydescription"));
        db.adComments.put(id, c);
        ad.put("comment_number", Db.intOf(ad.get("comment_number")) + 1);
        return st(1, "评论成功").with("data", Collections.singletonList(commentOut(c, u.s("user_id"))));
    }

    private Object deleteComment(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J c = db.adComments.get(r.p("comment_id"));
        J ad = c == null ? null : db.ads.get(c.s("ad_id"));
        // Either the comment's author or the owner of its ad may delete; anyone else, like an
        // unknown id, gets the not-found answer.
        if (c == null || !c.is("user_id", u.s("user_id")) && (ad == null || !ad.is("user_id", u.s("user_id")))) {
            return st(0, "评论不存在");
        }
        db.adComments.remove(c.s("comment_id"));
        // Its replies go with it, so they cannot be left behind; the comment count is floored at
        // zero.
        db.adReplies.values().removeIf(rep -> rep.is("comment_id", c.s("comment_id")));
        if (ad != null) {
            ad.put("comment_number", Math.max(0, Db.intOf(ad.get("comment_number")) - 1));
        }
        return st(1, "删除成功");
    }

    /** Like toggles: 1 liked, 2 like taken back. */
    private Object like(Req r, String kind, String id) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // db.toggle's result picks the answer: 1 when the mark is set, 2 when it is removed.
        return db.toggle(kind + id + "|" + u.s("user_id")) ? st(1, "点赞成功") : st(2, "已取消点赞");
    }

    private J replyOut(J rep, String viewerId) {
        String rid = rep.s("comment_reply_id");
        return rep.pub().with("goodnumber", db.count("rlike|" + rid + "|"))
                .with("isAddGood", db.has("rlike|" + rid + "|" + viewerId) ? 1 : 0);
    }

    private Object replies(Req r) {
        String uid = r.p("user_id", "");
        List<J> all = new ArrayList<>();
        for (J rep : db.adReplies.values()) {
            // An unknown comment id gives an empty page, not an error.
            if (rep.is("comment_id", r.p("comment_id", ""))) {
                all.add(0, replyOut(rep, uid));
            }
        }
        return ok(orNull(Db.page(all, r)));
    }

    private Object publishReply(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J c = db.adComments.get(r.p("comment_id"));
        if (c == null) {
            return st(0, "该评论已被删除");
        }
        String id = db.next();
        J rep = new J().with("id", Integer.parseInt(id)).with("comment_reply_id", id)
                .with("comment_id", c.s("comment_id")).with("user_id", u.s("user_id"))
                .with("nickname", r.p("nickname", u.s("nickname"))).with("content", r.p("content", ""))
                .with("addtime", Db.now()).with("mydescription", r.p("mydescription"));
        db.adReplies.put(id, rep);
        // No counter changes here; commentOut counts replies afresh on each read.
        return st(1, "回复成功").with("data", Collections.singletonList(replyOut(rep, u.s("user_id"))));
    }

    private Object deleteReply(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        J rep = db.adReplies.get(r.p("comment_reply_id"));
        J c = rep == null ? null : db.adComments.get(rep.s("comment_id"));
        // The reply's author or the author of its comment may delete; unlike comments, the ad
        // owner may not.
        if (rep == null || !rep.is("user_id", u.s("user_id")) && (c == null || !c.is("user_id", u.s("user_id")))) {
            return st(0, "回复不存在");
        }
        db.adReplies.remove(rep.s("comment_reply_id"));
        return st(1, "删除成功");
    }

    private Object report(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // A user may report a given comment_id once; a repeat returns 2 and adds nothing.
        for (J rep : db.reports) {
            if (rep.is("user_id", u.s("user_id")) && rep.is("comment_id", r.p("comment_id", ""))) {
                return st(2, "您已举报过，我们会尽快处理");
            }
        }
        db.reports.add(new J().with("user_id", u.s("user_id")).with("comment_user_id", r.p("comment_user_id"))
                .with("comment_id", r.p("comment_id", "")).with("reason", r.p("reason")).with("created_time", Db.now()));
        return st(1, "举报成功，我们会尽快处理");
    }

    // ---- collections and sign-ups -----------------------------------------------------------

    private Object collect(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        if (!db.ads.containsKey(r.p("ad_id", ""))) {
            return st(0, "该广告已被删除");
        }
        // The key is the same collect|ad|user that comments and myCollection read.
        return db.toggle("collect|" + r.p("ad_id") + "|" + u.s("user_id")) ? st(1, "收藏成功") : st(2, "已取消收藏");
    }

    private Object myCollection(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<Map.Entry<String, Long>> marks = new ArrayList<>();
        for (Map.Entry<String, Long> e : db.marks.entrySet()) {
            // The leading bar in the suffix makes the user match whole: user "2" does not match a
            // key ending in "|12".
            if (e.getKey().startsWith("collect|") && e.getKey().endsWith("|" + u.s("user_id"))) {
                marks.add(e);
            }
        }
        // Newest mark value first, so collectionTop's fresh tick moves an ad to the head; ads
        // deleted since are dropped.
        marks.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        List<J> ads = new ArrayList<>();
        for (Map.Entry<String, Long> e : marks) {
            J ad = db.ads.get(e.getKey().split("\\|")[1]);
            if (ad != null) {
                ads.add(ad);
            }
        }
        return ok(orNull(out(Db.page(ads, r), u.s("user_id"))));
    }

    private Object removeCollections(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // Only the caller's own marks are removed, and unknown ids are ignored.
        for (String id : r.p("ad_ids", "").split(",")) {
            db.marks.remove("collect|" + id.trim() + "|" + u.s("user_id"));
        }
        return st(1, "已取消收藏");
    }

    private Object collectionTop(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        String key = "collect|" + r.p("ad_id") + "|" + u.s("user_id");
        if (!db.has(key)) {
            return st(0, "未收藏该广告");
        }
        // Replaces the stored value with a new tick, which is what myCollection sorts by.
        db.marks.put(key, db.tick());
        return st(1, "置顶成功");
    }

    private Object saveIntent(Req r) {
        // db.auth is given extra parameter names for the user here, intent_user_id and user_id.
        J u = db.auth(r, "intent_user_id", "user_id");
        if (u == null) {
            return badToken();
        }
        J ad = db.ads.get(r.p("ad_id", ""));
        if (ad == null) {
            return st(0, "该广告已被删除");
        }
        // One sign-up per user per ad; a repeat returns 2 and leaves intent_number unchanged.
        for (J i : db.intents) {
            if (i.is("ad_id", ad.s("ad_id")) && i.is("intent_user_id", u.s("user_id"))) {
                return st(2, "您已报名");
            }
        }
        db.intents.add(new J().with("intent_id", db.next()).with("ad_id", ad.s("ad_id"))
                .with("intent_user_id", u.s("user_id")).with("nickname", r.p("nickname", u.s("nickname")))
                .with("phone", r.p("phone", u.s("phone"))).with("created_time", Db.now()));
        ad.put("intent_number", Db.intOf(ad.get("intent_number")) + 1);
        return st(1, "报名成功");
    }

    private Object intentUsers(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        List<J> all = new ArrayList<>();
        for (J i : db.intents) {
            if (i.is("ad_id", r.p("ad_id", ""))) {
                all.add(0, i);
            }
        }
        List<J> page = Db.page(all, r);
        // An empty page answers status 2 instead of an empty list.
        return page.isEmpty() ? st(2, "暂无报名用户") : ok(page);
    }

    private Object adsWithIntents(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        // has_intent_user is the text field set at publishing (default "0"), not derived from
        // existing sign-ups.
        List<J> page = Db.page(sorted(ad -> ad.is("user_id", u.s("user_id")) && ad.is("has_intent_user", "1")), r);
        return page.isEmpty() ? st(2, "暂无数据") : ok(out(page, u.s("user_id")));
    }

    // ---- push rewards -----------------------------------------------------------------------

    /** 1 credited (data.price), 2 not a recipient or expired, 3 already claimed, 5 ad gone. */
    private Object acceptPush(Req r) {
        J ad = db.ads.get(r.p("ad_id", ""));
        if (ad == null) {
            return st(5, "该广告已被删除");
        }
        J u = db.userOf(r);
        J rec = u == null ? null : recipients(ad).get(u.s("user_id"));
        // The user comes from db.userOf, so an unknown token is answered as not a recipient, not
        // as a bad token.
        if (rec == null || ad.get("_pushStart") == null) {
            return st(2, "您不在本次推送范围内");
        }
        // Checked before expiry, so a user who claimed gets 3 even after the day has passed.
        if (rec.is("accept", "1")) {
            return st(3, "您已领取过该红包");
        }
        if (expired(ad)) {
            return st(2, "红包已过期");
        }
        rec.with("accept", "1").with("time", Db.now());
        // Marked claimed before the credit, with ledger type "3"; notAccepted then leaves this
        // user out of the refund.
        db.trade(u, price(ad), price(ad), "3", "领取传单红包", ad.s("title"));
        return st(1, "领取成功").with("data", new J().with("ad_id", ad.s("ad_id")).with("price", price(ad)));
    }

    private Object acceptExpired(Req r) {
        J ad = db.ads.get(r.p("ad_id", ""));
        if (ad == null) {
            return st(5, "该广告已被删除");
        }
        J u = db.userOf(r);
        J rec = u == null ? null : recipients(ad).get(u.s("user_id"));
        // Answers 1 only to an unclaimed recipient of an expired campaign.
        if (rec == null || rec.is("accept", "1") || !expired(ad)) {
            return st(2, "没有过期的红包");
        }
        return st(1, "红包已过期（24小时）").with("data", new J().with("ad_id", ad.s("ad_id")));
    }

    /** The record of a push campaign; its id is the ad id. */
    private Object pushRecord(Req r) {
        J ad = db.ads.get(r.p("record_id", ""));
        if (ad == null || ad.get("_pushStart") == null) {
            return st(0, "记录不存在");
        }
        // Finishing happens on demand here: the first read after expiry refunds unclaimed rewards,
        // and the finishPush guard keeps later reads from doing it again.
        if (expired(ad)) {
            finishPush(db, ad);
        }
        // created_time is the start in raw milliseconds, while finished_time is the Db.now() text
        // stored by finishPush.
        return ok(new J().with("ad_title", ad.s("title")).with("total_number", recipients(ad).size())
                .with("created_time", String.valueOf(ad.get("_pushStart")))
                .with("is_finished", ad.get("_finished") != null ? "1" : "0")
                .with("finished_time", ad.s("_finished")).with("not_accept", notAccepted(ad))
                .with("back_money", ad.s("_back_money")));
    }

    private Object myPushAds(Req r) {
        J u = db.auth(r);
        if (u == null) {
            return badToken();
        }
        BigDecimal total = BigDecimal.ZERO;
        List<J> all = new ArrayList<>();
        // The filter guarantees a recipient record, so rec below is never null.
        for (J ad : sorted(ad -> ad.get("_pushStart") != null && recipients(ad).containsKey(u.s("user_id")))) {
            J rec = recipients(ad).get(u.s("user_id"));
            if (rec.is("accept", "1")) {
                // total_award adds the price only of claimed campaigns, while the list shows every
                // campaign the user was sent.
                total = total.add(price(ad));
            }
            all.add(new J().with("ad_id", ad.s("ad_id")).with("ad", out(ad, u.s("user_id")))
                    .with("accept", rec.s("accept")).with("time", rec.s("time")).with("price", price(ad)));
        }
        return ok(orNull(Db.page(all, r))).with("total_award", total);
    }
}
