/*
 * Lists trade records in data; every field, including total_amount and balance, is a String, so
 * arithmetic on them needs parsing first.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class TradDetailResult extends BaseResult {
    public List<TradDetail> data;

    public class TradDetail {
        public String out_trade_no;
        public String total_amount;
        public String description;
        public String balance;
        public String pay_type;
        public String created_time;
        public String nickName;
        public String adTitle;
    }
}
