/*
 * Lists award pushes in data with a BigDecimal total_award beside them; each entry embeds a full
 * AdDetail.Ad, which can only be created through an AdDetail instance.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class AwardAd extends BaseResult {
    public BigDecimal total_award;
    public List<AwardPushAd> data;

    public class AwardPushAd {
        public String accept;
        public String ad_id;
        public AdDetail.Ad ad;
        public String time;
        public BigDecimal price;
    }
}
