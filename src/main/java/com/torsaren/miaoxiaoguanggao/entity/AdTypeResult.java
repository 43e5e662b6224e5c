/*
 * Lists ad types in data, each with an optional list of second-level types in seconds. It declares
 * its own status and msg instead of extending BaseResult, and all three classes implement
 * Serializable.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.ArrayList;

public class AdTypeResult implements Serializable {
    public Integer status;
    public String msg;
    public ArrayList<AdType> data;

    /**
     * Inner class: Java serialization writes the enclosing AdTypeResult along with it, which works
     * because the outer class is Serializable too.
     */
    public class AdType implements Serializable {
        public int id;
        public int firsttype;
        public int secondtype;
        public String adname;
        public ArrayList<SecondType> seconds;

        @Override
        public String toString() {
            // Builds JSON-like text with single quotes and leaves out seconds; id 3, firsttype 1,
            // secondtype 2, adname Food gives {'id':3, 'firsttype':1, 'secondtype':2,
            // 'adname':'Food'}, and a null adname prints as 'null'.
            return "{" +
                    "'id':" + id +
                    ", 'firsttype':" + firsttype +
                    ", 'secondtype':" + secondtype +
                    ", 'adname':'" + adname + '\'' +
                    '}';
        }
    }

    public class SecondType implements Serializable {
        public int id;
        public int firsttype;
        public int secondtype;
        public String adname;

        @Override
        public String toString() {
            // Uses a different format from AdType: the same values give SecondType{id=3,
            // firsttype=1, secondtype=2, adname='Food'}.
            return "SecondType{" +
                    "id=" + id +
                    ", firsttype=" + firsttype +
                    ", secondtype=" + secondtype +
                    ", adname='" + adname + '\'' +
                    '}';
        }
    }
}
