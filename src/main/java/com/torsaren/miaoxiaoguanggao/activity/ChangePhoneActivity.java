/*
 * Lets a logged-in user replace the stored phone number through three server requests. Tapping
 * change validates the typed number and asks the server whether it is available. On status 1,
 * sendPhoneCode runs device checks, rebuilds a signing value in SharedPreferences and requests a
 * code; if that succeeds, showCodeDialog opens a six-box code dialog with a 120-second countdown.
 * The dialog's confirm button calls changePhone, which posts the user id, token, number and code,
 * and on status 1 saves the new phone locally. A Timer thread drives the countdown by posting to
 * CountdownHandler, and onDestroy stops both.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.AppUtils;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.MD5Util;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;

public class ChangePhoneActivity extends AppCompatActivity {

    /**
     * Built in showCodeDialog; changePhone dismisses it when the change succeeds.
     */
    private AlertDialog codeDialog;

    /**
     * Set from the edit text in verifyPhoneAvailable and again in changePhone; sendPhoneCode reads
     * the first value.
     */
    private String newPhone;
    private EditText phoneEdit;

    /**
     * The six display boxes in on-screen order; onTextChanged fills them by index.
     */
    private ArrayList<TextView> codePoints;
    private EditText codeEdit;
    private TextView countdownText;

    private String verifyCode = "";

    /**
     * Null until the first dialog opens. It shares countdownSeconds with the handler: the timer
     * task decrements the counter and the handler displays it.
     */
    Timer countdownTimer;
    int countdownSeconds = 120;
    private CountdownHandler handler;

    /**
     * Static, holding the activity only weakly, so queued messages do not keep a finished activity
     * reachable.
     */
    public static class CountdownHandler extends Handler {
        WeakReference<ChangePhoneActivity> activityRef;

        public CountdownHandler(ChangePhoneActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // arg1 0 is the only message kind the timer task posts.
            if (msg.arg1 == 0) {
                // Once the counter reaches zero, the label reverts to the request text and the
                // timer is cancelled; otherwise the label shows the remaining seconds, such as
                // "45s".
                if (activityRef.get().countdownSeconds <= 0) {
                    activityRef.get().countdownText.setText("获取验证码");
                    activityRef.get().countdownTimer.cancel();
                } else {
                    activityRef.get().countdownText.setText(activityRef.get().countdownSeconds + "s");
                }
            }
        }
    }


    private OkHttpUtil httpUtil;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_phone);
        initViews();
        // Created after initViews; the handler is first used only when the dialog's timer starts,
        // which follows a network reply.
        handler = new CountdownHandler(this);
    }

    @Override
    protected void onDestroy() {
        // The timer exists only if a code dialog was opened.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // Drops queued countdown messages so none are handled after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void initViews() {
        RelativeLayout backButton = (RelativeLayout) findViewById(R.id.rl_back);
        TextView oldPhoneText = (TextView) findViewById(R.id.tv_old_phone);
        phoneEdit = (EditText) findViewById(R.id.ed_new_phone);
        LinearLayout changeButton = (LinearLayout) findViewById(R.id.ll_change);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The saved number is shown masked through CommonUtils; an empty value leaves the label as
        // laid out.
        String phone = SpUtils.getString(this, "phone", "");

        if (!TextUtils.isEmpty(phone)) {
            oldPhoneText.setText(CommonUtils.changePhoneMiddleToHide(phone));
        }

        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyPhoneAvailable();
            }
        });
    }

    public void verifyPhoneAvailable() {
        // Reads the number at click time. A number that fails RegexUtil stops here with a toast,
        // and no request is sent.
        newPhone = phoneEdit.getText().toString();
        if (!RegexUtil.checkPhone(newPhone)) {
            ToastUtil.show(getApplicationContext(), "请输入正确的手机号");
            return;
        }
        // OkHttpUtil is created lazily and then reused by all three requests.
        if (httpUtil == null)
            httpUtil = new OkHttpUtil(this);
        String url = ConstantValue.serverUrl + "/user/isAvailable.do?phone=" + newPhone;
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("msg", errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                // Only status 1 goes on to request a code; any other status shows the server's
                // msg.
                if (baseResult.status == 1) {
                    sendPhoneCode();
                } else {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                }
            }
        });
    }

    public void sendPhoneCode() {

        // If any device check fires, the method stops before the sign value is touched or a
        // request is sent.
        if (AppUtils.notHasBlueTooth()//有没有蓝牙设备
                || AppUtils.notHasLightSensorManager(this)//传感器
                || AppUtils.isFeatures()//检查广告商厂
                || AppUtils.checkIsNotRealPhone()//是否为模拟器
                || AppUtils.checkPipes()) {//根据管道查询系统根目录
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        }

        String url = ConstantValue.serverUrl + "/user/getPhoneCode.do?";
        if (httpUtil == null)
            httpUtil = new OkHttpUtil(this);

        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String oldPhone = SpUtils.getString(getApplicationContext(), "phone", "");

        // Order matters: initSignKey resets "sdtzdz", and each update then hashes the stored value
        // together with more input, so a different order gives a different result. A missing user
        // id or salt skips that step and keeps the previous hash.
        initSignKey();
        updateSignWithUserId(userId);
        updateSignWithSalt();

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("phone", newPhone);
        builder.addFormDataPart("oldPhone", oldPhone);
        builder.addFormDataPart("user_id", userId);
        // The code field is the MD5 of the stored sign value followed by the first nine characters
        // of the new number.
        builder.addFormDataPart("code", MD5Util.MD5Encode(SpUtils.getString(getApplicationContext(), "sdtzdz", "") + newPhone.substring(0, 9), "utf8"));
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("msg", errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                // A status other than 1 is ignored here without a toast, and no dialog opens.
                if (baseResult.status == 1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                    showCodeDialog();
                }
            }
        });
    }

    /**
     * Overwrites "sdtzdz" with the MD5 of the first 11 characters of a fixed string, discarding
     * any earlier value.
     */
    private void initSignKey() {
        String s = "SIGN_KEY_PLACEHOLDER";
        String temp = MD5Util.MD5Encode(s.substring(0, 11), "utf8");
        SpUtils.setString(getApplicationContext(), "sdtzdz", temp);

    }

    /**
     * An empty user id leaves the stored value unchanged; otherwise the stored value is rehashed
     * with the first 16 characters of the id.
     */
    private void updateSignWithUserId(String userId) {
        if (TextUtils.isEmpty(userId))
            return;
        String signKey = SpUtils.getString(getApplicationContext(), "sdtzdz", "");
        String temp = MD5Util.MD5Encode(signKey + userId.substring(0, 16), "utf8");
        SpUtils.setString(getApplicationContext(), "sdtzdz", temp);
    }

    /**
     * Same chaining as the user-id step, using the first 23 characters of the stored "salt".
     */
    private void updateSignWithSalt() {
        String salt = SpUtils.getString(getApplicationContext(), "salt", "");
        if (TextUtils.isEmpty(salt)) {
            return;
        }
        String signKey = SpUtils.getString(getApplicationContext(), "sdtzdz", "");
        String temp = MD5Util.MD5Encode(signKey + salt.substring(0, 23), "utf8");
        SpUtils.setString(getApplicationContext(), "sdtzdz", temp);
    }

    /**
     * Each call builds a fresh dialog and restarts the countdown from 120.
     */
    public void showCodeDialog() {
        CommonUtils.showKeyBoard(this, phoneEdit);
        codeDialog = new AlertDialog.Builder(this).create();
        View view = View.inflate(getApplicationContext(), R.layout.dialog_input_code, null);
        codeDialog.setView(view);
        codeDialog.show();
        TextView firstPoint = (TextView) view.findViewById(R.id.iv_first_point);
        TextView secondPoint = (TextView) view.findViewById(R.id.iv_second_point);
        TextView thirdPoint = (TextView) view.findViewById(R.id.iv_third_point);
        TextView fourthPoint = (TextView) view.findViewById(R.id.iv_fourth_point);
        TextView fifthPoint = (TextView) view.findViewById(R.id.iv_fifth_point);
        TextView sixthPoint = (TextView) view.findViewById(R.id.iv_sixth_point);
        // List order matches the index order onTextChanged uses.
        codePoints = new ArrayList<>();
        codePoints.add(firstPoint);
        codePoints.add(secondPoint);
        codePoints.add(thirdPoint);
        codePoints.add(fourthPoint);
        codePoints.add(fifthPoint);
        codePoints.add(sixthPoint);

        codeEdit = (EditText) view.findViewById(R.id.ed_input_code);
        TextView cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
        TextView sureButton = (TextView) view.findViewById(R.id.tv_sure);
        countdownText = (TextView) view.findViewById(R.id.tv_endtime);

        codeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = codeEdit.getText();
                int len = editable.length();
                // Input is capped at six characters. setText runs this watcher again on the
                // shortened text, and the cursor is clamped: a cursor at 7 after typing a seventh
                // digit moves to 6.
                if (len > 6) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    String str = editable.toString();
                    //截取新字符串
                    String newStr = str.substring(0, 6);
                    codeEdit.setText(newStr);
                    editable = codeEdit.getText();

                    //新字符串的长度
                    int newLen = editable.length();
                    //旧光标位置超过字符串长度
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();

                    }
                    //设置新光标所在的位置
                    Selection.setSelection(editable, selEndIndex);

                }
                // Each character goes into the box at its position and later boxes are cleared;
                // for example "123" fills the first three boxes and blanks the last three.
                String code = s.toString();
                String[] chars = code.split("");
                for (int i = 0; i < 6; i++) {
                    if (i < chars.length) {
                        codePoints.get(i).setText(chars[i]);
                    } else {
                        codePoints.get(i).setText("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Cancels any earlier countdown so only one timer decrements the shared counter.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownSeconds = 120;
        countdownTimer = new Timer();
        // Runs on the Timer thread: it posts a tick and then decrements. The first tick comes
        // after 1 s and the rest follow every 1 s.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.arg1 = 0;
                handler.sendMessage(message);
                countdownSeconds -= 1;
            }
        };
        countdownTimer.schedule(task, 1000, 1000);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only closes the dialog; the timer keeps running until the counter
                // reaches zero or the activity is destroyed.
                codeDialog.dismiss();
            }
        });

        sureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhone();
            }
        });
    }

    public void changePhone() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        // Re-reads the edit text, so an edit made after the code was sent goes into this request.
        newPhone = phoneEdit.getText().toString();
        String url = ConstantValue.serverUrl + "/user/changePhone.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("phone", newPhone);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("code", codeEdit.getText().toString());
        if (httpUtil == null)
            httpUtil = new OkHttpUtil(this);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("msg", errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                Log.i("msg", baseResult.msg);
                if (baseResult.status == 1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                    // On success the stored phone is replaced, so the next time the screen opens
                    // it masks the new number.
                    SpUtils.setString(getApplicationContext(), "phone", newPhone);
                    codeDialog.dismiss();
                } else {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                }
            }
        });
    }
}
