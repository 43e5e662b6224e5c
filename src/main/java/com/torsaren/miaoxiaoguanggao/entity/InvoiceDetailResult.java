/*
 * Returns one invoice in data; Invoice has every field of InvoiceResult.Invoice plus apply_date,
 * logistics_company and logistics_no. It is an inner class, so it needs an InvoiceDetailResult
 * instance to be created.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;

public class InvoiceDetailResult extends BaseResult {
    public Invoice data;

    public class Invoice {
        public Integer id;
        public String invoice_id;
        public String out_trade_no;
        /**
         * BigDecimal amount, while the invoice status, type and head fields are free strings.
         */
        public BigDecimal cost;
        public String created_time;
        public String apply_date;
        public String invoice_type;
        public String description;
        public String invoice_status;
        public String user_id;
        public String post_number;
        public String logistics_company;
        public String logistics_no;
        public String invoice_attribute;
        public String invoice_head;
        public String invoice_head_type;
        public String tax_number;
        public String bank_account;
        public String open_account_bank;
        public String fixed_tel;
        public String register_address;
        public String receive_name;
        public String receive_tel;
        public String receive_address;
        public String receive_email;

        /**
         * Local selection flag that starts false.
         */
        public boolean isSelected;
    }
}
