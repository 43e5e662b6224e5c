/*
 * Lists user locations in data; lat and lon are primitive doubles, so unset values read 0.0.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.List;

public class UserLocationResult extends BaseResult {
    public List<UserLocation> data;

    public class UserLocation {
        public int id;
        public String user_id;
        public double lat;
        public double lon;
    }
}
