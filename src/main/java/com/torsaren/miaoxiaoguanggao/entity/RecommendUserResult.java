/*
 * Returns a list of UserResult.User objects in data.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class RecommendUserResult extends BaseResult {
    public List<UserResult.User> data;
}
