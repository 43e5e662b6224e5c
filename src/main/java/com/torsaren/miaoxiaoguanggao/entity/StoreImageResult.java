/*
 * Returns store images in data as an ArrayList of StoreImage.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.ArrayList;

public class StoreImageResult extends BaseResult {
    public ArrayList<StoreImage> data;
}
