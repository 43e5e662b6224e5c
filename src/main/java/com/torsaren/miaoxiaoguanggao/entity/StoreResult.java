/*
 * Returns one store in data with an Integer isConcerned flag. Store embeds lists of the top-level
 * StoreImage and StoreVideo types. The outer class is Serializable, but its superclass BaseResult
 * is not.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;
import java.util.List;

public class StoreResult extends BaseResult implements Serializable {
    /**
     * On Java deserialization, BaseResult's no-arg constructor runs instead of restoring its
     * fields, so status and msg come back null.
     */
    public Integer isConcerned;
    public Store data;


    /**
     * Inner class: serializing a Store also writes its enclosing StoreResult.
     */
    public class Store implements Serializable {
        public String store_id;
        public String name;
        public String contact;
        public String keyword;
        public String lat;
        public String lon;
        public String is_finish_info;
        public String tel;
        public Integer concern;
        public String icon;
        public String photos;
        public String address;
        public List<StoreImage> storeImages;
        public List<StoreVideo> storeVideos;
    }
}
