/*
 * Returns one order in data, reusing the GoodsOrderResult.GoodsOrder inner type.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class BuyGoodsResult extends BaseResult {
    public GoodsOrderResult.GoodsOrder data;
}
