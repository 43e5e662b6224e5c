/*
 * A top-level store video type with Integer width, height and duration fields and a local
 * isSelected flag that starts false.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;

public class StoreVideo implements Serializable {
    public Integer id;
    public String video_id;
    public String video;
    public String poster;//视频封面
    public String thumbnail;//缩略图
    public String description;
    public String add_time;
    public Integer videow;
    public Integer videoh;
    public Integer videot;
    public boolean isSelected;
}
