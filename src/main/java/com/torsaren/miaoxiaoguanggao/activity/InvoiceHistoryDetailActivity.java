/*
 * Shows one invoice's details fetched from the server and lets the user ask to return it. onCreate
 * binds the views and attaches click handlers, then loadDetail posts the user id, token and the
 * intent's invoice_id as a multipart form. On success, showDetail parses the JSON into
 * detailResult and fills the text views. The return-request handler reads detailResult and
 * invoiceId, so it can only act after a successful load. A slide-up panel and a fading overlay are
 * shown and hidden together, and panelShown records whether they are open so the back key can
 * close them first.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.InvoiceDetailResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class InvoiceHistoryDetailActivity extends AppCompatActivity {
    private RelativeLayout applyInvoiceBackLayout;//申请发票退回
    private OkHttpUtil httpUtil;

    private RelativeLayout backLayout;
    private TextView statusText;
    private RelativeLayout invoiceBackLayout;
    private RelativeLayout backgroundHolder;
    /**
     * Set to true only by showPanel and back to false only by hidePanel; onBackPressed reads it to
     * choose between closing the panel and leaving the screen.
     */
    private boolean panelShown = false;
    private LinearLayout applyBackPanel;
    private LinearLayout companyInfoLayout;

    private TextView applyDateText;
    private TextView invoiceHeadText;
    private TextView invoiceHeadTypeText;
    private TextView invoiceTypeText;
    private TextView costText;
    private TextView invoiceApplyDateText;
    private TextView invoiceNoText;
    private TextView receiveNameText;
    private TextView postTelText;
    private TextView postAddressText;
    private TextView logisticsCompanyText;
    private TextView logisticsNoText;
    private TextView taxNumberText;
    private TextView openAccountBankText;
    private TextView bankAccountText;
    private TextView registerAddressText;
    private TextView fixedTelText;

    private String invoiceId;
    /**
     * Stays null until a response arrives, and stays null if the request fails, so the return
     * handler must check it before use.
     */
    private InvoiceDetailResult detailResult;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_invoice_detail);
        initViews();
        setListeners();

        // The request is sent after initViews so the text views already exist when showDetail
        // writes into them.
        loadDetail();
    }

    @Override
    public void onBackPressed() {
        // While the panel is open, the back key closes the panel and the overlay instead of
        // finishing the activity.
        if (panelShown) {
            hidePanel();
            hideBackground();
        } else {
            super.onBackPressed();
        }
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        statusText = (TextView) findViewById(R.id.tv_invoice_status);
        applyInvoiceBackLayout = (RelativeLayout) findViewById(R.id.rl_apply_invoice_back);
        invoiceBackLayout = (RelativeLayout) findViewById(R.id.rl_invoice_back);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        applyBackPanel = (LinearLayout) findViewById(R.id.ll_apply_back);
        companyInfoLayout = (LinearLayout) findViewById(R.id.ll_company_info);

        applyDateText = (TextView) findViewById(R.id.tv_apply_date);
        invoiceHeadText = (TextView) findViewById(R.id.tv_invoice_head);
        invoiceHeadTypeText = (TextView) findViewById(R.id.tv_invoice_head_type);
        invoiceTypeText = (TextView) findViewById(R.id.tv_invoice_type);
        costText = (TextView) findViewById(R.id.tv_invoice_cost);
        invoiceApplyDateText = (TextView) findViewById(R.id.tv_invoice_apply_date);
        invoiceNoText = (TextView) findViewById(R.id.tv_invoice_no);
        receiveNameText = (TextView) findViewById(R.id.tv_receive_name);
        postTelText = (TextView) findViewById(R.id.tv_post_tel);
        postAddressText = (TextView) findViewById(R.id.tv_post_address);
        logisticsCompanyText = (TextView) findViewById(R.id.tv_logistics_company);
        logisticsNoText = (TextView) findViewById(R.id.tv_logistics_no);
        taxNumberText = (TextView) findViewById(R.id.tv_tax_number);
        openAccountBankText = (TextView) findViewById(R.id.tv_open_account_bank);
        bankAccountText = (TextView) findViewById(R.id.tv_bank_account);
        registerAddressText = (TextView) findViewById(R.id.tv_register_address);
        fixedTelText = (TextView) findViewById(R.id.tv_fixed__tel);
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        invoiceBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPanel();
                showBackground();
            }
        });

        // Tapping the dimmed overlay outside the panel dismisses both the panel and the overlay.
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePanel();
                hideBackground();
            }
        });

        applyInvoiceBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A return is allowed only when a detail has loaded and its status is "3", which
                // the status key in showDetail marks as finished. Before loading, after a failed
                // load, or for statuses 1, 2 and 4, the toast is shown instead. The id passed on
                // is the one loadDetail read from the intent.
                if (detailResult != null && detailResult.data != null
                        && "3".equals(detailResult.data.invoice_status)) {
                    Intent intent = new Intent(InvoiceHistoryDetailActivity.this,
                            InvoiceApplyBackActivity.class);
                    intent.putExtra("invoice_id", invoiceId);
                    startActivity(intent);
                } else {
                    ToastUtil.show(getApplicationContext(), "该票暂时不可退");
                }
            }
        });
    }

    public void showPanel() {
        panelShown = true;
        // The Y offset runs from 1.0 to 0.0 of the panel's own height, so the panel slides up from
        // just below its place. setFillAfter keeps it at the end position.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF,
                0.0f);
        animation.setDuration(200);
        animation.setFillAfter(true);
        applyBackPanel.setAnimation(animation);
        applyBackPanel.setVisibility(View.VISIBLE);
        animation.start();
    }

    public void hidePanel() {
        panelShown = false;
        // This is the reverse movement, from the panel's place down by one full own height, over
        // the same 200 ms.
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,
                0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF,
                1.0f);
        animation.setDuration(200);
        applyBackPanel.setAnimation(animation);
        applyBackPanel.setVisibility(View.GONE);
        animation.start();
    }

    public void showBackground() {
        backgroundHolder.setVisibility(View.VISIBLE);
        // The overlay is made visible first so that the fade from transparent to opaque over 300
        // ms can be seen.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0.0f, 1.0f);
        animator.setDuration(300);
        animator.start();
    }

    public void hideBackground() {
        // The fade runs the other way, from opaque to transparent, over the same 300 ms as
        // showBackground.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1.0f, 0.0f);
        animator.setDuration(300);
        animator.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    public void loadDetail() {
        // Kept in a field because the return handler forwards the same id to the return screen.
        invoiceId = getIntent().getStringExtra("invoice_id");
        // Both values come from shared preferences and fall back to an empty string when nothing
        // is stored.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/invoice/getInvoiceDetail.do";

        // The client is built once and reused if loadDetail runs again.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("invoice_id", invoiceId);
        // onError is empty, so a failed request leaves the layout's default texts and keeps
        // detailResult null, which blocks the return action.
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String response) {
                Log.i("data", response);
                showDetail(response);
            }

            @Override
            public void onError(String response) {

            }
        });
    }

    public void showDetail(String json) {
        // Each response replaces detailResult. When the response has no data object, no view is
        // touched.
        detailResult = new Gson().fromJson(json, InvoiceDetailResult.class);
        // A status other than "1" to "4" leaves statusText with whatever text it already had.
        if (detailResult.data != null) {
            //发票状态 1-代表正在开票(已申请发票), 2-代表正在邮寄  3-代表已完成  4-代表退票处理中
            if (detailResult.data.invoice_status.equals("1")) {
                statusText.setText("正在开票...");
            } else if (detailResult.data.invoice_status.equals("2")) {
                statusText.setText("正在邮寄...");
            } else if (detailResult.data.invoice_status.equals("3")) {
                statusText.setText("已完成");
            } else if (detailResult.data.invoice_status.equals("4")) {
                statusText.setText("退票处理中");
            }

            // The same apply_date fills both applyDateText and invoiceApplyDateText.
            applyDateText.setText(ParseTime.parseToDateTime(detailResult.data.apply_date));
            invoiceHeadText.setText(detailResult.data.invoice_head != null ?
                    detailResult.data.invoice_head : "");
            invoiceHeadTypeText.setText(detailResult.data.invoice_head_type != null ?
                    detailResult.data.invoice_head_type : "");
            invoiceTypeText.setText(detailResult.data.invoice_type != null ?
                    detailResult.data.invoice_type : "");
            // The cost is shown after a yen sign, so a cost of 100.5 appears as "￥100.5".
            costText.setText("￥" + detailResult.data.cost.toString());
            invoiceApplyDateText.setText(ParseTime.parseToDateTime(detailResult.data.apply_date));
            // The invoice number view shows the record's id field.
            invoiceNoText.setText(detailResult.data.id.toString());
            // The recipient name is shown after a fixed label rather than on its own.
            receiveNameText.setText("收件人：" + detailResult.data.receive_name);
            postTelText.setText(detailResult.data.receive_tel != null ?
                    detailResult.data.receive_tel : "");
            postAddressText.setText(detailResult.data.receive_address != null ?
                    detailResult.data.receive_address : "");
            logisticsCompanyText.setText(detailResult.data.logistics_company != null ?
                    detailResult.data.logistics_company : "");
            logisticsNoText.setText(detailResult.data.logistics_no != null ?
                    detailResult.data.logistics_no : "");

            // The company fields are shown only when the head type is exactly "企业". For any other
            // value, or for null, the whole block is hidden and its texts are left as they were.
            if (detailResult.data.invoice_head_type != null &&
                    detailResult.data.invoice_head_type.equals("企业")) {
                companyInfoLayout.setVisibility(View.VISIBLE);
                taxNumberText.setText(detailResult.data.tax_number != null ?
                detailResult.data.tax_number : "");
                openAccountBankText.setText(detailResult.data.open_account_bank != null ?
                        detailResult.data.open_account_bank : "");
                bankAccountText.setText(detailResult.data.bank_account != null ?
                        detailResult.data.bank_account : "");
                registerAddressText.setText(detailResult.data.register_address != null ?
                        detailResult.data.register_address : "");
            } else {
                companyInfoLayout.setVisibility(View.GONE);
            }
        }
    }
}
