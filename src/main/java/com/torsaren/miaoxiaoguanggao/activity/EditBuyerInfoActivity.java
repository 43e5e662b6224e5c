/*
 * Lets the user edit a recipient's name, phone and address. The fields start from values cached in
 * SharedPreferences through SpUtils. Saving checks that all three are non-empty and posts them
 * with the stored user id and token. On status 1 it caches the buyer_* values from the response's
 * data and closes the screen. loadBuyerInfo instead fills the same fields from the server's
 * receive_* values.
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
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/**
 * 编辑买家信息界面
 */
public class EditBuyerInfoActivity extends AppCompatActivity {

    private EditText receiveNameEditText;
    private EditText receiveTelEditText;
    private EditText receiveAddressEditText;
    private TextView finishTextView;
    private OkHttpUtil httpUtil;
    private RelativeLayout backLayout;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_buyer_info);
        initViews();
        bindListeners();
    }

    /**
     * Prefills each field from the buyer_name, buyer_phone and buyer_address preferences, which
     * are empty when unset; saveBuyerInfo writes those same keys.
     */
    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        receiveNameEditText = (EditText) findViewById(R.id.et_invoice_receive_name);
        receiveTelEditText = (EditText) findViewById(R.id.et_receive_tel);
        receiveAddressEditText = (EditText) findViewById(R.id.et_receive_address);
        finishTextView = (TextView) findViewById(R.id.tv_finished);

        receiveNameEditText.setText(SpUtils.getString(getApplicationContext(),"buyer_name",""));
        receiveTelEditText.setText(SpUtils.getString(getApplicationContext(),"buyer_phone",""));
        receiveAddressEditText.setText(SpUtils.getString(getApplicationContext(),"buyer_address",""));
    }

    public void bindListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        finishTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveBuyerInfo();
            }
        });
    }

    /**
     * 加载买家信息
     */
    public void loadBuyerInfo(){
        // Posts the user id and token. On status 1 with non-null data it overwrites the three
        // fields with receive_name, receive_tel and receive_address; errors and other statuses
        // leave the fields as they are.
        String url = ConstantValue.serverUrl + "/user/getInvoicePostData.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onSuccessData(String data) {
                UserResult result = new Gson().fromJson(data, UserResult.class);
                if (result.status == 1) {
                    if (result.data != null) {
                        receiveNameEditText.setText(result.data.receive_name);
                        receiveTelEditText.setText(result.data.receive_tel);
                        receiveAddressEditText.setText(result.data.receive_address);
                    }
                }
            }
        });
    }

    /**
     * 提交买家信息并保存到本地
     */
    public void saveBuyerInfo(){
        String url = ConstantValue.serverUrl + "/user/savePostAddress.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(this);
        }

        // Fields are trimmed and checked in the order name, phone, address. The first empty one
        // shows its toast and returns before any request is made.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token",token);
        String name = receiveNameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)){
            ToastUtil.show(getApplicationContext(),"收件人姓名不可为空");
            return;
        }
        builder.addFormDataPart("buyer_name",name);
        String tel = receiveTelEditText.getText().toString().trim();
        if (TextUtils.isEmpty(tel)){
            ToastUtil.show(getApplicationContext(),"收件人电话不可为空");
            return;
        }
        builder.addFormDataPart("buyer_phone",tel);
        String address = receiveAddressEditText.getText().toString().trim();
        if (TextUtils.isEmpty(address)){
            ToastUtil.show(getApplicationContext(),"收件人地址不可为空");
            return;
        }
        builder.addFormDataPart("buyer_address",address);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMessage) {

            }

            @Override
            public void onSuccessData(String data) {
                // The reply is parsed twice: as BaseResult for status and msg, then as UserResult
                // for the buyer_* values in data.
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                if (result.status == 1){
                    ToastUtil.show(getApplicationContext(),result.msg);
                    UserResult re = CommonUtils.getGson().fromJson(data, UserResult.class);
                    // The cached preferences take their values from the response's data rather
                    // than from the text fields, so the next opening shows what the server
                    // returned.
                    SpUtils.setString(getApplicationContext(), "buyer_address",re.data.buyer_address);
                    SpUtils.setString(getApplicationContext(), "buyer_phone",re.data.buyer_phone);
                    SpUtils.setString(getApplicationContext(), "buyer_name",re.data.buyer_name);
                    finish();
                } else{
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }
}
