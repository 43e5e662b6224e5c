/*
 * Returns comments in data as Comment2 objects, together with Integer flags for concern and
 * collection state and an intent count. The nested Comment type has the same fields as Comment2
 * except ad_id and no_comment.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.List;

public class CommentResult extends BaseResult {
    /**
     * These three are Integer wrappers and may be null; unboxing them into a primitive throws
     * NullPointerException.
     */
    public Integer isConcerned;
    public Integer isCollected;
    public Integer intent_number;
    public List<Comment2> data;


    /**
     * Inner class: it needs a CommentResult instance to be created, and Java serialization of it
     * also writes that enclosing object.
     */
    public class Comment implements Serializable{
        public int id;
        public String comment_id;
        public String user_id;
        public String nickname;
        public String icon;
        public String content;
        public String intent_number;
        public String address;
        public String mydescription;
        public String addtime;
        public int commentnumber;
        public int goodnumber;
        public String ad_content;
        public int isAddGood;//是否被我赞过了
        public String image;
        public String imageSize;
        public String comment_reply_id;
    }

}
