/*
 * Holds a single user_id string and nothing else; it does not extend BaseResult.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class UserID {
    public String user_id;
}
