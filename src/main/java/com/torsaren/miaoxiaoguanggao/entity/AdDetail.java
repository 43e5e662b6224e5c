/*
 * Holds one ad's full detail for a single result: data carries the ad, and the ad carries its
 * poster as user and its comments as a list, beside the status and msg fields inherited from
 * BaseResult. The nested types are non-static inner classes, so each instance is tied to an
 * enclosing object of the type around it.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class AdDetail extends BaseResult {
    public Ad data;
    public int selectNumber;
    public int totalNumber;

    /**
     * Non-static, so creating an Ad needs an AdDetail (adDetail.new Ad()); AwardAd and
     * ConcernResult reuse this type as AdDetail.Ad.
     */
    public class Ad {
        public String ad_id;
        public String storeLon;
        public String storeLat;
        public String title;
        public String poster;
        public String refuse_desc;
        public String content;
        public String address;
        /**
         * Price is a BigDecimal here but a Double in AdResult.Ad, so copying between the two types
         * needs a conversion.
         */
        public BigDecimal price;
        public String user_id;
        public String nickname;
        public String icon;
        public String imagewhs;
        public String photos;
        public String thumbnail;
        /**
         * These counters and sizes are Integer wrappers and may be null; unboxing a null into an
         * int throws NullPointerException.
         */
        public Integer mediatype;
        public Integer comment_number;
        public Integer intent_number;
        public Integer clicks;
        public Integer videow;
        public Integer videoh;
        public Integer videot;
        public String video;
        public String videoSize;
        public String tel;
        public String pull_time;
        public String has_intent_user;
        public User user;
        public List<Comment> comments;

        public class User {
            public int id;
            public String phone;
            public String nickname;
            public String icon;
        }

        public class Comment {
            public int id;
            public String comment_id;
            public String user_id;
            public String nickname;
            public String icon;
            public String content;
            public String addtime;
            public int commentnumber;
            public int goodnumber;
        }
    }
}
