/*
 * Lets the user set a new payment password by typing it twice and sending it to the server.
 * Tapping the finish text runs submitPassword, which checks the two fields locally, then posts the
 * user id and token from SharedPreferences and the password as a multipart form. Only a response
 * with status 1 closes the screen, after handing back result code 1 with a "status" extra of true;
 * a status of -1 shows the server message and keeps the screen open.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class ModifyPasswordActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private TextView finishedText;
    private EditText passwordEdit ; //支付密码
    private EditText passwordSureEdit ; //确认支付密码

    /**
     * Created on the first submit and reused for every later submit from this screen.
     */
    private OkHttpUtil httpUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password);
        initViews();
        setListeners();
    }

    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.rl_back) ;
        finishedText = (TextView) findViewById(R.id.tv_finished) ;
        passwordEdit = (EditText) findViewById(R.id.ed_password) ;
        passwordSureEdit = (EditText) findViewById(R.id.ed_password_sure) ;
    }


    public void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        finishedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitPassword(); //提交密码
            }
        });
    }

    /**
     * 提交密码
     */
    public void submitPassword() {
        // Both fields are trimmed before checking, so an entry of only spaces counts as empty and
        // "1234 " matches "1234".
        String password = passwordEdit.getText().toString().trim();
        String surePassword = passwordSureEdit.getText().toString().trim();
        if (password.isEmpty()) {
            ToastUtil.show(getApplicationContext(),"请输入支付密码");
            return;
        }
        // This also rejects a filled password when the confirmation field is left empty.
        if (!password.equals(surePassword)) {
            ToastUtil.show(getApplicationContext(),"两次输入的密码不一致");
            return;
        }

        // Both values fall back to an empty string when they are not stored, and the request is
        // still sent.
        String userid = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String url = ConstantValue.serverUrl + "/user/modifyPassword.do";
        MultipartBody.Builder  builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id" ,userid) ;
        builder.addFormDataPart("token" ,token) ;
        // Only the first field is sent; the confirmation field is used only for the local match
        // check.
        builder.addFormDataPart("pay_password" ,password) ;

        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this) ;
        }
        httpUtil.postForm(url ,builder ,new OkHttpUtil.HttpCallBack(this){
            @Override
            public void onError(String msg) {
                // Network failures are only logged, so the user sees no message and the screen
                // stays open.
                Log.i("error" ,msg);
            }

            @Override
            public void onSuccessData(String responseData) {
                BaseResult result = CommonUtils.getGson().fromJson(responseData, BaseResult.class);
                // Statuses other than -1 and 1 fall through both checks with no message and no
                // change.
                if(result.status == -1){
                    ToastUtil.show(getApplicationContext(),result.msg);
                }
                if(result.status == 1){
                    ToastUtil.show(getApplicationContext(),result.msg);
                    // The caller can read result code 1 and the boolean "status" extra to tell
                    // that the password was changed.
                    Intent intent = new Intent() ;
                    intent.putExtra("status" ,true) ;
                    setResult(1 ,intent) ;
                    finish();
                }
            }
        });
    }
}
