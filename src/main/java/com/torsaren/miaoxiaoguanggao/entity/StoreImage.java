/*
 * A top-level store image type shared by StoreImageResult and StoreResult.Store; isSelected starts
 * false.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;

public class StoreImage implements Serializable {
    public Integer id;
    public String image_id;
    public String image;
    public String thumbnail;
    public String description;
    public String add_time;
    public boolean isSelected;
    public String is_link;
    public String httpaddress;
}
