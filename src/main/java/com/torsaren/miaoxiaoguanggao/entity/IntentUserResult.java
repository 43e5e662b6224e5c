/*
 * Lists users who registered intent in data, each with a phone and a creation time as strings.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class IntentUserResult extends BaseResult {
    public List<IntentUser> data;

    public class IntentUser {
        public String intent_id;
        public String intent_user_id;
        public String nickname;
        public String phone;
        public String created_time;
    }
}
