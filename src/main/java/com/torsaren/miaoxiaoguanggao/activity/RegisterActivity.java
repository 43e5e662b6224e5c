/*
 * Registers an account in two steps. sendCode posts the phone number to the getcode endpoint and
 * starts a 120-second countdown on the code button. register then posts the phone, password, code
 * and a stored username to the register endpoint. A java.util.Timer ticks once a second on its own
 * thread and messages CountdownHandler, which updates the button text on the main thread. Both
 * requests share one lazily built OkHttpClient and one retried flag, which allows a single re-send
 * after a timeout or a connection failure. A successful registration hands the phone back to the
 * caller and finishes.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RegisterActivity extends AppCompatActivity {
    ImageView backButton;
    EditText usernameInput;
    TextView getCodeButton;
    EditText passwordInput;
    EditText passwordConfirmInput;
    EditText codeInput;
    /**
     * Created in initViews on the main thread, so its messages are handled there.
     */
    private CountdownHandler handler;
    /**
     * Decremented on the timer thread and read by the handler on the main thread. sendCode resets
     * it to 120.
     */
    int countdownSeconds = 120;
    /**
     * Kept so that a new sendCode call or onDestroy can cancel the running countdown.
     */
    Timer timer;

    /**
     * Shared by the callbacks of both requests. After one re-send it is true, so the next timeout
     * or connection failure is not re-sent. sendCode's onResponse clears it and register's
     * onResponse sets it.
     */
    boolean retried = false;

    OkHttpClient httpClient;

    private SharedPreferences preferences;

    /**
     * Static, holding the activity only through a WeakReference, so queued countdown messages do
     * not keep the activity strongly reachable.
     */
    public static class CountdownHandler extends Handler {
        WeakReference<RegisterActivity> activityRef;

        public CountdownHandler(RegisterActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 0 is the only message kind the timer posts. Any other value is ignored.
            if (msg.arg1 == 0) {
                // Once the counter reaches 0, the button gets its original label back and the
                // timer is cancelled, which ends the ticks. Until then, each tick shows the
                // remaining seconds.
                if (activityRef.get().countdownSeconds <= 0) {
                    activityRef.get().getCodeButton.setText("获取验证码");
                    activityRef.get().timer.cancel();
                } else {
                    activityRef.get().getCodeButton.setText(activityRef.get().countdownSeconds + "秒后重新获取");
                }
                Log.i("time", "" + activityRef.get().countdownSeconds);
            }
        }
    }

    LinearLayout registerLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(getResources().getColor(R.color.xgg_base_color));
        setContentView(R.layout.activity_register);
        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the timer thread so it no longer posts messages after the screen is destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }

    public void initViews() {
        backButton = findViewById(R.id.iv_back);
        usernameInput = findViewById(R.id.et_username);
        getCodeButton = findViewById(R.id.tv_getCode);
        passwordInput = findViewById(R.id.et_password);
        passwordConfirmInput = findViewById(R.id.et_password_sure);
        codeInput = findViewById(R.id.et_duanxin);
        registerLayout = findViewById(R.id.ll_register);
        handler = new CountdownHandler(RegisterActivity.this);
        // Mode 0 is MODE_PRIVATE. register reads XMPP_USERNAME from this file.
        preferences = getSharedPreferences("client_preferences", 0);
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterActivity.this.finish();
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCode();
            }
        });

        registerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    public void sendCode() {

        String phone = usernameInput.getText().toString().trim();
        // Only an empty value is rejected after trimming. The number's format is not checked here.
        if (phone.equals("")) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }

        // The countdown starts after the phone check. Any earlier timer is cancelled and the
        // counter starts again from 120.
        if (timer != null) {
            timer.cancel();
        }
        countdownSeconds = 120;
        timer = new Timer();
        // The first run comes after 1000 ms and then one every 1000 ms. Each run posts a message
        // first and then decrements the counter.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = 0;
                handler.sendMessage(msg);
                countdownSeconds--;
            }
        }, 1000, 1000);

        String url = ConstantValue.serverUrl + "/user/getcode.do";
        // Built on first use and reused by register, with 3-second connect and read timeouts.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
        }

        // FORM makes the body multipart/form-data.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("phone", phone);

        Request request = new Request.Builder().url(url).post(builder.build()).build();
        Call call = httpClient.newCall(request);
        // enqueue returns at once, and the callbacks run on an OkHttp thread rather than the main
        // thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A first timeout re-sends the same request with this same callback and marks the
                // single retry as used.
                if (e instanceof SocketTimeoutException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
                // A ConnectException gets the same one-time re-send, provided the timeout branch
                // above has not already used it.
                if (e instanceof ConnectException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response, successful or not, re-arms the single retry.
                retried = false;
                if (response.isSuccessful()) {
                    String resultStr = response.body().string();
                    Log.i("result", resultStr);
                }
                // Closing releases the connection whether or not the body was read.
                response.close();
            }
        });

    }

    /**
     * Network callbacks run off the main thread, so the Toast is posted through runOnUiThread.
     */
    private void showRegisterFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void register() {
        final String phone = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        String passwordConfirm = passwordConfirmInput.getText().toString().trim();
        String code = codeInput.getText().toString().trim();
        final String url = ConstantValue.serverUrl + "/user/register.do";
        // Only the two password fields are compared, so two empty passwords pass this check.
        if (!password.equals(passwordConfirm)) {
            Toast.makeText(getApplicationContext(), "两次输入的密码不一致", Toast.LENGTH_SHORT).show();
            return;
        }
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(3, TimeUnit.SECONDS)
                    .readTimeout(3, TimeUnit.SECONDS)
                    .build();
        }

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("login_password", password);
        builder.addFormDataPart("code", code);
        // Sends the stored XMPP_USERNAME preference as "username", or "" if that preference was
        // never saved.
        String xmpp_username = preferences.getString("XMPP_USERNAME", "");
        builder.addFormDataPart("username", xmpp_username);
        Request request = new Request.Builder().post(builder.build()).url(url).build();

        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Computed before the branches below change retried, so it records whether this
                // failure gets re-sent. Example: the first timeout with retried false gives true
                // and shows no toast. A second timeout then finds retried true, gets false, and
                // shows "注册失败".
                boolean willRetry = (e instanceof SocketTimeoutException || e instanceof ConnectException) && !retried;
                if (e instanceof SocketTimeoutException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
                if (e instanceof ConnectException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
                if (!willRetry) {
                    showRegisterFailed();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Marks the retry as used, so later failures of either request are not re-sent
                // until a getcode response clears the flag.
                retried = true;
                if (response.isSuccessful()) {
                    String resultstr = response.body().string();
                    Log.i("resultstr", resultstr);
                    Gson gson = new Gson();
                    UserResult userResult = gson.fromJson(resultstr, UserResult.class);
                    // Only status 1 counts as success, and any other parsed status shows the
                    // failure toast.
                    if (userResult.status == 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "注册成功", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent();
                                intent.putExtra("phone", phone);
                                // Returns result code 1 with the registered phone under "phone" to
                                // the activity that started this one.
                                setResult(1, intent);
                                RegisterActivity.this.finish();
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), "注册失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // A non-2xx response closes the unread body and shows the failure toast.
                    response.close();
                    showRegisterFailed();
                }
            }
        });
    }
}
