package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a list of string maps for selected pictures; the setter stores the given list reference
 * and the getter returns that same reference.
 */
public class Images implements Serializable {
    /**
     * Package-private and null until the setter is called.
     */
    ArrayList<HashMap<String,String>> mSelectPictrues;

    public ArrayList<HashMap<String, String>> getmSelectPictrues() {
        return mSelectPictrues;
    }

    public void setmSelectPictrues(ArrayList<HashMap<String, String>> mSelectPictrues) {
        this.mSelectPictrues = mSelectPictrues;
    }
}
