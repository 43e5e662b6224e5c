/*
 * Returns store videos in data as an ArrayList of StoreVideo.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.ArrayList;

public class StoreVideoResult extends BaseResult {
    public ArrayList<StoreVideo> data;
}
