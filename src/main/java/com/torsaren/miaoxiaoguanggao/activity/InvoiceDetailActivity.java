/*
 * Shows one invoice's details fetched from the server and lets the user submit an application for
 * it. onCreate fetches right away, keeping the parsed reply in detailResult and the invoice id in
 * invoiceId. applyInvoice reads both later, so applying only goes ahead once a reply with a head
 * and a receive address has arrived. After a successful application the screen hands an
 * applySuccess flag back to its caller and closes.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.InvoiceDetailResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class InvoiceDetailActivity extends AppCompatActivity {

    private RelativeLayout backButton;
    private TextView costText;
    private TextView invoiceHeadText;
    private TextView invoiceHeadTypeText;
    private TextView invoiceTypeText;
    private TextView taxNumberText;
    private TextView openAccountBankText;
    private TextView bankAccountText;
    private TextView registerAddressText;
    private TextView fixedTelText;
    private TextView postAddressText;
    private LinearLayout applyLayout;
    private OkHttpUtil httpUtil;
    /**
     * Filled by loadDetail from the invoice_id extra, and later sent by applyInvoice as
     * invoice_ids.
     */
    private String invoiceId;
    /**
     * Null until a detail reply has been parsed; applyInvoice checks it before posting.
     */
    private InvoiceDetailResult detailResult;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_detail);
        initViews();
        initListeners();
        loadDetail();
    }

    public void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.rl_back);
        costText = (TextView) findViewById(R.id.tv_cost);
        invoiceHeadText = (TextView) findViewById(R.id.tv_invoice_head);
        invoiceHeadTypeText =  (TextView) findViewById(R.id.tv_invoice_head_type);
        invoiceTypeText = (TextView) findViewById(R.id.tv_invoice_type);
        taxNumberText = (TextView) findViewById(R.id.tv_tax_number);
        openAccountBankText = (TextView) findViewById(R.id.tv_open_account_bank);
        bankAccountText = (TextView) findViewById(R.id.tv_bank_account);
        registerAddressText = (TextView) findViewById(R.id.tv_register_address);
        fixedTelText = (TextView) findViewById(R.id.tv_fixed__tel);
        postAddressText = (TextView) findViewById(R.id.tv_post_address);
        applyLayout = (LinearLayout) findViewById(R.id.ll_apply);
    }

    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        applyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyInvoice();
            }
        });
    }

    public void loadDetail() {
        Intent intent = getIntent();
        invoiceId = intent.getStringExtra("invoice_id");
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl+"/invoice/getInvoiceDetail.do";
        if(httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        // Posts user_id, token and invoice_id as a multipart form. User id and token come from
        // stored preferences with empty-string defaults.
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.addFormDataPart("user_id", userId);
        multipartBodyBuilder.addFormDataPart("token", token);
        multipartBodyBuilder.addFormDataPart("invoice_id", invoiceId);

        httpUtil.postForm(url, multipartBodyBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String json) {
                Log.i("data",json);
                showDetail(json);
            }

            // An error changes nothing: detailResult stays null and the views keep their layout
            // text. Tapping apply then shows the prompt to complete the head and address.
            @Override
            public void onError(String msg) {

            }
        });
    }

    public void showDetail(String json) {
        Gson gson = new Gson();
        detailResult = gson.fromJson(json,InvoiceDetailResult.class);
        // A reply with null data leaves every view as it was. detailResult still holds that reply,
        // so applyInvoice rejects it as well.
        if(detailResult.data != null) {
            // Cost is shown as the ￥ sign followed by the string form of cost. The post address
            // view shows the reply's receive_address field.
            costText.setText("￥"+detailResult.data.cost.toString());
            invoiceHeadText.setText(detailResult.data.invoice_head);
            invoiceHeadTypeText.setText(detailResult.data.invoice_head_type);
            invoiceTypeText.setText(detailResult.data.invoice_type);
            taxNumberText.setText(detailResult.data.tax_number);
            openAccountBankText.setText(detailResult.data.open_account_bank);
            bankAccountText.setText(detailResult.data.bank_account);
            registerAddressText.setText(detailResult.data.register_address);
            fixedTelText.setText(detailResult.data.fixed_tel);
            postAddressText.setText(detailResult.data.receive_address);
        }

    }

    /**
     * Posts an application for the loaded invoice only when the detail has a non-empty invoice
     * head and receive address. Otherwise it shows a prompt to complete them and sends nothing.
     */
    public  void applyInvoice() {
        // the detail may not have loaded yet, or came back without data
        if(detailResult != null && detailResult.data != null
                && !TextUtils.isEmpty(detailResult.data.invoice_head) && !TextUtils.isEmpty(detailResult.data.receive_address)) {
            final String url = ConstantValue.serverUrl+"/invoice/applyInvoice.do";

            String userId = SpUtils.getString(getApplicationContext(), "userid", "");
            String token = SpUtils.getString(getApplicationContext(), "token","");
            if(httpUtil == null) {
                httpUtil = new OkHttpUtil(this);
            }
            MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
            multipartBodyBuilder.addFormDataPart("user_id",userId);
            multipartBodyBuilder.addFormDataPart("token",token);
            // The single id from the Intent is sent under the plural key invoice_ids.
            multipartBodyBuilder.addFormDataPart("invoice_ids",invoiceId);
            httpUtil.postForm(url, multipartBodyBuilder, new OkHttpUtil.HttpCallBack(this) {
                @Override
                public void onError(String msg) {
                    Log.i("msg",msg);
                }

                @Override
                public void onSuccessData(String json) {
                    Log.i("data",json);
                    Gson gson = new Gson();
                    BaseResult baseResult = gson.fromJson(json,BaseResult.class);
                    if(baseResult.status.intValue() == 1) {
                        // Shown only once the server has accepted the application.
                        ToastUtil.show(getApplicationContext(),"您的开票申请已提交，请耐心等候");
                        // The result Intent carries applySuccess=true back to the activity that
                        // started this screen, and then the screen closes. A status other than 1
                        // shows the server's msg and leaves the screen open.
                        Intent intent = new Intent();
                        intent.putExtra("applySuccess",true);
                        setResult(0,intent);
                        finish();
                    } else {
                        ToastUtil.show(getApplicationContext(),baseResult.msg);
                    }
                }
            });
        } else {
            ToastUtil.show(getApplicationContext(),"请先完善发票抬头信息和收件地址信息");
        }
    }
}
