/*
 * Lists followed stores in data; each Concern embeds an AdDetail.Ad and a local isSelected flag
 * that starts false.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class ConcernResult extends BaseResult {
    public List<Concern> data;

    public class Concern {
        public String store_id;
        public String store_name;
        public String readed;
        public AdDetail.Ad ad;
        public boolean isSelected;
    }
}
