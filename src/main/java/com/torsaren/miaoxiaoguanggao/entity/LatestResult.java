/*
 * Returns one Latest record in data, holding a job code, an ad type and an add time as strings.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class LatestResult extends BaseResult {
    public Latest data;

    public class Latest {
        public Integer id;
        public String jobcode;
        public String adtype;
        public String add_time;
    }
}
