/*
 * Lists refund records in data with the inherited status and msg; each record is an inner class
 * and so needs a BackMoneyHistoryResult instance to be created.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class BackMoneyHistoryResult extends BaseResult {
    public List<BackMoneyHistory> data;

    public class BackMoneyHistory {
        public Integer id;
        public String back_goods_id;
        public String user_id;
        public String goods_order_id;
        public String name;
        public String type;
        public String back_reason;
        public String back_method;
        /**
         * The count is kept as a String while the amount below is a BigDecimal, so any arithmetic
         * on back_number needs parsing first.
         */
        public String back_number;
        public BigDecimal back_money;
        public String photos;
        public String service_reason;
        public String refuse_reason;
        public String refuse_desc;
        public String service_desc;
        public String result;
        public String goods_state;
        public String back_money_desc;
        /**
         * Every status-like field here is a free String; the class puts no fixed set of values on
         * them.
         */
        public String state;
        public String created_time;
        public String back_time;
    }
}
