/*
 * Lets the user view and edit the recipient details for posting invoices: name, phone, email,
 * postal code and address. On creation it binds the five input fields, wires the back and finish
 * buttons, and posts the stored user id and token to the server so the reply can prefill the
 * fields. The finish button runs saveInvoicePostData. That method checks that each trimmed field
 * is non-empty, posts all five with the credentials, and toasts the server's reply message. Both
 * requests share one OkHttpUtil, created on first use.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/**
 * 填写发票的快递收件人信息页面
 */

public class InvoiceAddressActivity extends AppCompatActivity {

    /**
     * The five inputs are filled by loadInvoicePostData and read, trimmed and validated by
     * saveInvoicePostData.
     */
    private EditText receiveNameEdit;
    private EditText receiveTelEdit;
    private EditText receiveEmailEdit;
    private EditText postNumberEdit;
    private EditText receiveAddressEdit;
    private TextView finishButton;
    private RelativeLayout backLayout;
    /**
     * Created by whichever request runs first and then reused by both load and save.
     */
    private OkHttpUtil httpUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_address);
        // Views must be bound before setListeners attaches handlers to them, or those calls would
        // hit null fields.
        findViews();
        setListeners();
        // The request is asynchronous, so the fields are filled when the reply arrives through the
        // callback, not before onCreate returns.
        loadInvoicePostData();
    }

    public void findViews() {
        backLayout = findViewById(R.id.rl_back);
        receiveNameEdit = findViewById(R.id.et_invoice_receive_name);
        receiveTelEdit = findViewById(R.id.et_receive_tel);
        receiveEmailEdit = findViewById(R.id.et_receive_email);
        postNumberEdit = findViewById(R.id.et_post_number);
        receiveAddressEdit = findViewById(R.id.et_receive_address);
        finishButton = findViewById(R.id.tv_finished);
    }

    public void setListeners() {

        backLayout.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                finish();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                saveInvoicePostData();
            }
        });

    }

    public void loadInvoicePostData() {
        String url = ConstantValue.serverUrl + "/user/getInvoicePostData.do";
        // Missing credentials fall back to empty strings, and the request is still sent with them.
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                UserResult result = gson.fromJson(data, UserResult.class);
                // Fields are filled only when status is 1 and a data object is present; any other
                // reply leaves them as they are.
                if(result.status == 1 && result.data!=null) {
                    receiveNameEdit.setText(result.data.receive_name);
                    receiveTelEdit.setText(result.data.receive_tel);
                    receiveEmailEdit.setText(result.data.receive_email);
                    postNumberEdit.setText(result.data.post_number);
                    receiveAddressEdit.setText(result.data.receive_address);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    public void saveInvoicePostData() {
        String url = ConstantValue.serverUrl + "/user/saveInvoicePostData.do";
        String user_id = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", user_id);
        builder.addFormDataPart("token", token);

        // Fields are checked in a fixed order: name, phone, email, postal code, address. The first
        // one that is empty after trimming shows a toast and returns, so no request is sent.
        // Whitespace-only input counts as empty.
        String receive_name = receiveNameEdit.getText().toString().trim();
        if(TextUtils.isEmpty(receive_name)) {
            ToastUtil.show(getApplicationContext(), "收件人姓名不可为空");
            return;
        }
        // Each part is added only after its check passes; an early return just drops the partly
        // built form.
        builder.addFormDataPart("receive_name", receive_name);
        String receive_tel = receiveTelEdit.getText().toString().trim();
        if(TextUtils.isEmpty(receive_tel)) {
            ToastUtil.show(getApplicationContext(), "收件人电话不可为空");
            return;
        }
        builder.addFormDataPart("receive_tel", receive_tel);
        String receive_email = receiveEmailEdit.getText().toString().trim();
        if(TextUtils.isEmpty(receive_email)) {
            ToastUtil.show(getApplicationContext(), "收件人邮箱不可为空");
            return;
        }
        builder.addFormDataPart("receive_email", receive_email);
        String post_number = postNumberEdit.getText().toString().trim();
        if(TextUtils.isEmpty(post_number)) {
            ToastUtil.show(getApplicationContext(), "邮政编码不可为空");
            return;
        }
        builder.addFormDataPart("post_number", post_number);
        String receive_address = receiveAddressEdit.getText().toString().trim();
        if(TextUtils.isEmpty(receive_address)) {
            ToastUtil.show(getApplicationContext(), "收件地址不可为空");
            return;
        }
        builder.addFormDataPart("receive_address", receive_address);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                // Both branches show the server's msg, so the user gets the reply text whatever
                // the status.
                if(result.status == 1) {
                    ToastUtil.show(InvoiceAddressActivity.this.getApplicationContext(), result.msg);
                } else {
                    ToastUtil.show(InvoiceAddressActivity.this.getApplicationContext(), result.msg);
                }
            }

            @Override
            public void onError(String error) {

            }
        });
    }
}
