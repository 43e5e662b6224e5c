/*
 * Lists pushed ads in data; each Push embeds an AdResult.Ad, whose price is a Double, alongside
 * its own BigDecimal price.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class PushAd extends BaseResult {

    public List<Push> data;

    public class Push {
        public String ad_id;
        public String user_id;
        public String user_accept_id;
        public AdResult.Ad ad;
        public BigDecimal price;
    }
}
