/*
 * Returns WeChat Pay prepay parameters in data as strings: app and merchant ids, package, nonce,
 * timestamp, sign type, signature and prepay id.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.io.Serializable;

/**
 * 微信预支付实体类
 */
public class WeiXinPrePay extends BaseResult implements Serializable {

    /**
     * A fixed serialVersionUID keeps the serialized class identity from depending on a value
     * computed from the class's structure.
     */
    private static final long serialVersionUID = 1L;

    public PrePay data;

    /**
     * Inner class, so it needs a WeiXinPrePay instance to be created.
     */
    public class PrePay {
        public String appId;
        public String mchId;
        public String packageValue;
        public String nonceStr;
        public String timeStamp;
        public String signType;
        public String paySign;
        public String prepayId;
    }
}
