/*
 * Lists goods in data; each Goods is an inner class with a local isSelected flag and BigDecimal
 * price.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class GoodsResult extends BaseResult {
    public List<Goods> data;

    public class Goods implements Serializable {
        public Integer id;
        public boolean isSelected;
        public String goods_id;
        public String goods_title;
        public String goods_photos;
        public String thumbnail;
        public String imagewhs;
        public String goods_desc;
        public BigDecimal goods_price;
        /**
         * Integer stock and comment counts may be null, so unboxing them needs a null check.
         */
        public Integer goods_number;
        public Integer comment_number;
        public String seller_user_id;
        public String created_time;
    }
}
