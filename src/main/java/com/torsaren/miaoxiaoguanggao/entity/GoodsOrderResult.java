/*
 * Lists goods orders in data; BuyGoodsResult reuses the inner GoodsOrder type for a single order.
 * Each order holds buyer, seller, shipping and return details, with money as BigDecimal and states
 * as free strings.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class GoodsOrderResult extends BaseResult {
    public List<GoodsOrder> data;

    /**
     * Inner class, so creating one needs a GoodsOrderResult instance.
     */
    public class GoodsOrder implements Serializable {
        public Integer id;
        /**
         * Local selection flag, a primitive boolean that starts false.
         */
        public boolean isSelected;
        public String goods_order_id;
        public String goods_id;
        public String buyer_user_id;
        public String goods_title;
        public String goods_photos;
        public String goods_thumb;
        public String goods_desc;
        public BigDecimal goods_value;
        public BigDecimal goods_price;
        /**
         * Integer quantities may be null, and unboxing a null throws NullPointerException.
         */
        public Integer goods_number;
        public Integer buy_number;
        public String buyer_address;
        public String seller_address;
        public String buyer_name;
        public String seller_name;
        public String buyer_phone;
        public String seller_phone;
        public String seller_user_id;
        public String created_time;
        public String finish_time;
        public String expire_time;
        /**
         * Payment, settlement and order states are plain Strings; the class fixes no set of
         * allowed values.
         */
        public String is_payed;
        public String is_settlement;
        public String express_company;
        public String express_number;
        public String order_state;
        public String back_method;
        public String back_number;
        public BigDecimal back_money;
        public String back_photos;
        public String back_image_whs;
        public String back_reason;
        public String back_time;
        public String back_money_desc;
        public String state;
        public String goods_state;
    }
}
