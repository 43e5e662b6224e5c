/*
 * Describes one app release with a float version number, an int size, a download path, a
 * description and a display name; it does not extend BaseResult.
 */
package com.torsaren.miaoxiaoguanggao.entity;

/**
 * app versioncode apkpath
 */
public class Version {
    /**
     * A float, so comparing two versions with == can fail for values that are not exactly
     * representable.
     */
    public float version;
    public int size;
    public String apkPath;
    public String description;
    public String versionName;
}
