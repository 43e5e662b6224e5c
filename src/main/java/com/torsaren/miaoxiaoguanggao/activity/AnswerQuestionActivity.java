/*
 * Posts a single typed answer, along with the stored user id and token, to the server's testAnswer
 * endpoint. A reply with status 1 opens ModifyPasswordActivity for a result. When that activity
 * returns result code 1 with a true "status", this one passes the same result to its own caller
 * and closes, so the success signal travels back up the chain of activities.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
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

import okhttp3.MultipartBody;

public class AnswerQuestionActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView submitView;
    private EditText streetEdit;
    /**
     * Created lazily on the first submit and reused for later taps.
     */
    private OkHttpUtil httpUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        // initViews must come before bindListeners, which sets listeners on the views it finds.
        initViews();
        bindListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        submitView = (TextView) findViewById(R.id.tv_submit);
        streetEdit = (EditText) findViewById(R.id.ed_street);
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnswerQuestionActivity.this.finish();
            }
        });
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswer();
            }
        });
    }

    public void submitAnswer() {
        // Both values come from stored preferences with an empty-string default, so a user who
        // never logged in sends empty fields.
        String uid = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/testAnswer.do";
        // The answer is trimmed, so surrounding spaces typed by the user never reach the server.
        String street = streetEdit.getText().toString().trim();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", uid);
        builder.addFormDataPart("answer", street);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(AnswerQuestionActivity.this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(AnswerQuestionActivity.this) {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                // The body is parsed as a BaseResult, and its status field alone decides the next
                // step.
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult.status == 1) {
                    Intent intent = new Intent(AnswerQuestionActivity.this, ModifyPasswordActivity.class);
                    // Request code 1 is not checked in onActivityResult; any child result with
                    // code 1 and a true status is treated the same.
                    startActivityForResult(intent, 1);
                } else if (baseResult.status == 0) {

                } else if (baseResult.status == 2) {

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Needs both a non-null result intent and result code 1; a child closed without setting a
        // result leaves this activity open.
        if (data != null && resultCode == 1) {
            boolean status = data.getBooleanExtra("status", false);
            if (status) {
                Intent intent = new Intent();
                intent.putExtra("status", true);
                // Re-sends result code 1 with status true to the caller, matching the shape this
                // method itself expects from its child.
                this.setResult(1, intent);
                finish();
            }
        }
    }
}
