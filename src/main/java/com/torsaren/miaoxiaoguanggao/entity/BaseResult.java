/*
 * Base for the result classes that extend it, giving them a status code and msg; status is an
 * Integer and can be null.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class BaseResult {
    public Integer status;
    public String msg;
}
