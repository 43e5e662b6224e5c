/*
 * Lists replies to goods comments in data; each reply keeps its own comment_reply_id next to a
 * comment_id string.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.List;

public class GoodsCommentReplyResult extends BaseResult implements Serializable {
    public List<GoodsCommentReply> data;

    /**
     * Inner class, so it needs a GoodsCommentReplyResult instance to be created.
     */
    public class GoodsCommentReply {
        public int id;
        public String comment_reply_id;
        public String user_id;
        public String nickname;
        public String content;
        public int comment_number;
        public String add_time;
        public String my_description;
        public String comment_id;
    }

}
