/*
 * A top-level goods comment type with exactly the fields of GoodsCommentResult.GoodsComment; the
 * two are still distinct, incompatible types.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;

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
