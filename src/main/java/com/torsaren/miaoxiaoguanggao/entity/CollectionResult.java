/*
 * Lists collected items in data; each Collection pairs server-shaped fields with a local
 * isSelected flag.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class CollectionResult extends BaseResult {
    public List<Collection> data;

    public class Collection {
        public Integer id;
        public String type;
        public String ad_id;
        public String title;
        public String content;
        public String user_id;
        public String nickname;
        /**
         * BigDecimal price, while videot is an Integer that can be null.
         */
        public BigDecimal price;
        public Integer videot;
        public String thumbnail;
        public String publish_time;
        public String time;
        /**
         * Primitive boolean that starts false on each new Collection.
         */
        public boolean isSelected;
    }
}
