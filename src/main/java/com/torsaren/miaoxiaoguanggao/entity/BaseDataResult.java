/*
 * Pairs an Integer data with a Double total_award; either may be null, and unboxing a null throws
 * NullPointerException.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class BaseDataResult extends BaseResult {
    public Integer data;
    public Double total_award;
}
