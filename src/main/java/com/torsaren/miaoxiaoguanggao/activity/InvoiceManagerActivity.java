/*
 * Menu screen that opens the invoice apply, history, head, address and rule screens from their
 * rows. The first four rows pass through CommonUtils.checkLogin before they start their screen,
 * and the rule row opens for anyone.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;

public class InvoiceManagerActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private RelativeLayout applyInvoiceLayout;
    private RelativeLayout historyInvoiceLayout;
    private RelativeLayout headInvoiceLayout;
    private RelativeLayout addressInvoiceLayout;
    private RelativeLayout ruleLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_manager);
        // The views must be found before setListeners, because each listener is attached to one of
        // these fields.
        findViews();
        setListeners();
    }

    public void findViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        applyInvoiceLayout = (RelativeLayout) findViewById(R.id.rl_apply_invoice);
        historyInvoiceLayout = (RelativeLayout) findViewById(R.id.rl_history_invoice);
        headInvoiceLayout = (RelativeLayout) findViewById(R.id.rl_head_invoice);
        addressInvoiceLayout = (RelativeLayout) findViewById(R.id.rl_address_invoice);
        ruleLayout = (RelativeLayout) findViewById(R.id.rl_invoice_rule);
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        applyInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When checkLogin returns false, the click stops here and no screen is started.
                // The same guard is repeated on the history, head and address rows.
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                Intent intent = new Intent(InvoiceManagerActivity.this, InvoiceApplyActivity.class);
                startActivity(intent);
            }
        });

        historyInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                Intent intent = new Intent(InvoiceManagerActivity.this, InvoiceHistoryActivity.class);
                startActivity(intent);
            }
        });

        headInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                Intent intent = new Intent(InvoiceManagerActivity.this, InvoiceHeadActivity.class);
                startActivity(intent);
            }
        });

        addressInvoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                Intent intent = new Intent(InvoiceManagerActivity.this,
                        InvoiceAddressActivity.class);
                startActivity(intent);
            }
        });

        // This is the only row with no login check, so the rules can be read without signing in.
        ruleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InvoiceManagerActivity.this,
                        InvoiceRuleActivity.class);
                startActivity(intent);
            }
        });
    }
}
