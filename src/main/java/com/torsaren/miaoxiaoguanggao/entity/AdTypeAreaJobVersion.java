/*
 * Groups three int version numbers in a plain object outside BaseResult; each starts at 0.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class AdTypeAreaJobVersion {
    public int adTypeVersion;
    public int areaVersion;
    public int jobVersion;
}
