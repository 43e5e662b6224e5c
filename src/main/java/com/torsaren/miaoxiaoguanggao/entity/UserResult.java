/*
 * Returns one user in data; RecommendUserResult reuses the inner User type. User combines account,
 * balance, region, job, invoice and buyer details. Money uses Double and Integer, and coordinates
 * are Double wrappers, so any of these may be null.
 */
package com.torsaren.miaoxiaoguanggao.entity;

public class UserResult extends BaseResult {
    public User data;

    /**
     * Inner class, so creating a User needs a UserResult instance.
     */
    public class User {
        public Integer id;//主键编号
        public String user_id;
        public String token;
        public String username;
        public String password;
        public String nickname;
        public String login_password;
        public String name;
        public String bank_account;//银行账户
        public String email;//邮箱
        public String phone;//手机号
        public String icon;//头像
        public String sex;//性别
        public Integer age;
        /**
         * Double wrappers hold balances, so a missing value is null, and unboxing it to double
         * throws NullPointerException.
         */
        public Double bean;
        public Double balance;
        public String province;//省份
        public String city;//城市
        public String district;//县区
        public String town;//街道
        public Double bind_balance;
        public String alipay;
        public String wepay;
        /**
         * Integer totals, unlike the Double balances above, so mixing the two in arithmetic widens
         * to double.
         */
        public Integer total_cash;
        public Integer total_recharge;
        public Integer admin_id;
        public Integer status;

        public String code_path;
        public String job_id;
        public String job_id_second;
        public String job_id_third;
        public String job_name;
        public String invoice_type;//是否开票
        public String invoice_attribute;//发票属性
        public String invoice_head_type;//发票抬头类型（公司、个人）
        public String invoice_head;//发票抬头
        public String tax_number;//税号
        public String open_account_bank;//开户行
        public String fixed_tel;//电话
        public String register_address;//注册地址
        public String post_number;
        public String receive_name;//邮寄姓名
        public String receive_tel;//邮寄电话
        public String receive_address;//邮寄地址
        public String receive_email;//邮寄邮箱
        /**
         * Double wrappers here, unlike the primitive doubles in UserLocationResult.UserLocation,
         * so these can be null.
         */
        public Double lon;
        public Double lat;
        public String areadesc;
        public String salt;
        public String buyer_name;
        public String buyer_phone;
        public String buyer_address;
        public String finish_user_info;
        public String can_push;//是否可以推送
        /**
         * Reuses InvoiceResult.Invoice, which itself needs an InvoiceResult instance to be
         * created.
         */
        public InvoiceResult.Invoice invoice;//开票信息
        public String myType;
        public String mydescription;
    }
}
