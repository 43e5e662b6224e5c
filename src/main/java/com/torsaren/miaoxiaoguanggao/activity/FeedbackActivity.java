/*
 * Shows one text box and posts its trimmed content, with the stored user id, to the feedback
 * endpoint as a multipart form. The back bar closes the screen without sending. The finish text
 * calls sendFeedback, and the server's answer decides what happens next: its message is always
 * toasted, and the screen closes only when the status is 1.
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
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

/**
 * 意见反馈界面: sends one text to the server and closes once it is stored.
 */
public class FeedbackActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView finishedText;
    private EditText feedbackEdit;
    private OkHttpUtil httpUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        finishedText = (TextView) findViewById(R.id.tv_finished);
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        finishedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
    }

    public void sendFeedback() {
        // Whitespace-only input trims to empty, so it is refused with a toast before any request
        // is made.
        String content = feedbackEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(getApplicationContext(), "请输入反馈内容");
            return;
        }
        String url = ConstantValue.serverUrl + "/user/feedback.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // An unknown user id is sent as an empty string rather than left out of the form.
        builder.addFormDataPart("user_id", SpUtils.getString(getApplicationContext(), "userid", ""));
        builder.addFormDataPart("content", content);
        // Created on the first send and reused afterwards, so repeated taps share one helper.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                ToastUtil.show(getApplicationContext(), msg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                ToastUtil.show(getApplicationContext(), result.msg);
                // Any status other than 1 keeps the screen and its text, so the user can edit and
                // send again.
                if (result.status == 1) {
                    finish();
                }
            }
        });
    }
}
