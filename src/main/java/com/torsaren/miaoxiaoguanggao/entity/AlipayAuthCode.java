/*
 * Returns its payload as a single string in data, next to the inherited status and msg.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class AlipayAuthCode extends BaseResult {
    public String data;
}
