/*
 * Returns two separate string lists, data and data2; nothing in the class ties their lengths
 * together.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.util.ArrayList;

public class StoreMediaResult extends BaseResult {
    public ArrayList<String> data;
    public ArrayList<String> data2;
}
