/*
 * Lists invoices in data, together with two string flags describing whether the invoice head and
 * postal details are filled in. UserResult.User.invoice reuses the inner Invoice type.
 */
package com.torsaren.miaoxiaoguanggao.entity;

import java.math.BigDecimal;
import java.util.List;

public class InvoiceResult extends BaseResult {
    public String isFinishInvoiceHead;
    public String isFinishInvoicePost;
    public List<Invoice> data;

    /**
     * Inner class, so it needs an InvoiceResult instance; it lacks the apply date and logistics
     * fields of InvoiceDetailResult.Invoice.
     */
    public class Invoice {
        public Integer id;
        public String invoice_id;
        public String out_trade_no;
        public BigDecimal cost;
        public String created_time;
        public String invoice_type;
        public String description;
        public String invoice_status;
        public String user_id;
        public String post_number;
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

        public boolean isSelected;
    }
}
