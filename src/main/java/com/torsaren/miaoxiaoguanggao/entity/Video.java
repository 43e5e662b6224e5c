/*
 * Holds a list of string maps for selected videos; the setter stores the given list reference and
 * the getter returns that same reference.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Video implements Serializable {
    /**
     * Package-private and null until the setter is called.
     */
    ArrayList<HashMap<String, String>> mSelectVideos;

    public ArrayList<HashMap<String, String>> getmSelectVideos() {
        return mSelectVideos;
    }

    public void setmSelectVideos(ArrayList<HashMap<String, String>> mSelectVideos) {
        this.mSelectVideos = mSelectVideos;
    }
}
