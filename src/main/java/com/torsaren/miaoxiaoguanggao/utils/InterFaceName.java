/*
 * Relative server request paths for store updates and user-location lookups, shared as string
 * constants.
 */
package com.torsaren.miaoxiaoguanggao.utils;

public class InterFaceName {
    public static final String updateStore ="/store/updateStore.do";
    public static final String updateStoreNoNewImg ="/store/updateStoreNoNewImg.do";
    public static final String getUserLocations ="/user/getUserLocations.do";
    public static final String getByCircle ="/user/getByCircle.do";
}
