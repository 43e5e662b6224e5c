/*
 * Carries a list of ads in data with the inherited status and msg. Each Ad mixes server-shaped
 * fields with isSelected, a local flag that a new instance starts as false. PushAd reuses this Ad
 * type.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.ArrayList;

public class AdResult extends BaseResult {
    public ArrayList<Ad> data;

    public class Ad {
        public int id;
        public String ad_id;
        public String storeLon;
        public String storeLat;
        public String title;
        public String poster;
        public String refuse_desc;//拒绝说明
        public Integer secondtype;
        public Integer status;
        public String content;
        public String address;
        /**
         * Double here, whereas AdDetail.Ad keeps price as a BigDecimal.
         */
        public Double price;
        public Integer ispayed; //是否已支付
        public Integer ispush; //是否已推送
        public String user_id;
        public String nickname;
        public String icon;
        public String imagewhs;
        public String photos;
        public String thumbnail;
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
        public Integer has_red_package; //是否有红包
        /**
         * Primitive doubles, so an unset lon or lat reads 0.0 rather than null, unlike the string
         * storeLon and storeLat above.
         */
        public double lon;
        public double lat;
        public String has_intent_user;
        /**
         * Integer wrappers, like the other counters here, can be null, and unboxing them to int
         * then throws NullPointerException.
         */
        public Integer number;
        public Integer type;

        public boolean isSelected;
    }
}
