/*
 * A top-level ad comment type, so unlike CommentResult.Comment it needs no enclosing instance;
 * CommentResult.data holds elements of this type. It has every field of CommentResult.Comment plus
 * ad_id and no_comment.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;

/**
 * 广告的评论实体类
 */
public class Comment2 implements Serializable {

    public int id;
    public String comment_id;
    public String ad_id;
    public String user_id;
    public String ad_content;
    public String nickname;
    public String icon;
    public String content;
    public String addtime;
    public int commentnumber;
    public int goodnumber;
    /**
     * A String here, whereas the commentnumber and goodnumber counts are primitive ints that
     * default to 0.
     */
    public String intent_number;
    public String address;
    public String mydescription;
    /**
     * Primitive boolean, so it reads false unless set.
     */
    public boolean no_comment;
    public int isAddGood;//是否被我赞过了
    public String image;
    public String imageSize;
    public String comment_reply_id;

}
