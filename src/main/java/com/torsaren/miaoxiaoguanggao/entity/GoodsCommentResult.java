/*
 * Returns goods comments in data with Integer concern and collection flags, which may be null. Its
 * nested GoodsComment has the same fields as the top-level GoodsComment in this package.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.List;

public class GoodsCommentResult extends BaseResult {
    public Integer isConcerned;
    public Integer isCollected;
    /**
     * Inside this class the simple name GoodsComment resolves to the nested type below, not the
     * top-level class, so these elements cannot be assigned to that class.
     */
    public List<GoodsComment> data;

    public class GoodsComment implements Serializable {
        public int id;
        public String comment_id;
        public String user_id;
        public String nickname;
        public String icon;
        public String content;
        public int commentnumber;
        public int goodnumber;
        public String add_time;
        public String my_description;
        public int isAddGood;
    }
}
