/*
 * Wraps one ad push record in data beside the inherited status and msg; Record is an inner class,
 * so it needs an AdPushRecord instance to be created.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class AdPushRecord extends BaseResult {
    public Record data;

    public class Record {
        public String ad_title;
        public Integer total_number;
        public String created_time;
        public String is_finished;
        public String finished_time;
        public Integer not_accept;
        public String back_money;
    }
}
