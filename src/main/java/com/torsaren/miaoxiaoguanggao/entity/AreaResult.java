/*
 * Lists areas in data; each Area stores its own areacode next to a parentcode string.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.ArrayList;

public class AreaResult extends BaseResult {
    public ArrayList<Area> data;

    public class Area {
        public int id;
        public String areacode;
        public String areaname;
        public String parentcode;
    }
}
