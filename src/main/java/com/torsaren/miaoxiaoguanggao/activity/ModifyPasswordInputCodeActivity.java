/*
 * Handles the SMS verification step before a password change: it requests a code for the stored
 * phone number, collects six digits through its own keypad, and checks them with the server. A
 * Timer ticks once a second on a background thread and sends messages to CountdownHandler, which
 * updates the resend label on the main thread. countingDown blocks new code requests until the
 * countdown ends or the request fails. Filling the sixth box, by keypad or by paste, sends the
 * code for checking. On success it opens AnswerQuestionActivity and finishes itself when that
 * screen returns a "status" of true.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyEditText;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.AppUtils;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.MD5Util;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;

/**
 * 输入验证码
 */
public class ModifyPasswordInputCodeActivity extends AppCompatActivity {
    private TextView oneText ;
    private TextView twoText ;
    private TextView threeText ;
    private TextView fourText ;
    private TextView fiveText ;
    private TextView sixText ;
    private TextView sevenText ;
    private TextView eightText ;
    private TextView nineText ;
    private TextView zeroText ;

    private MyEditText firstCodeEdit ;
    private MyEditText secondCodeEdit ;
    private MyEditText thirdCodeEdit ;
    private MyEditText fourthCodeEdit ;
    private MyEditText fifthCodeEdit ;
    private MyEditText sixthCodeEdit ;
    private TextView expireTimeText ;

    private RelativeLayout backLayout ;

    private RelativeLayout myBackLayout ;

    /**
     * Holds the six code boxes in on-screen order, so list index i matches the focusedIndex value
     * 0 to 5 that each box's focus listener sets.
     */
    private List<MyEditText> codeEdits = new ArrayList<>() ;

    private TextView phoneText ;

    /**
     * This is only updated by the focus listeners, so moving focus with requestFocus is what moves
     * the keypad's write position.
     */
    private int focusedIndex = 0 ;

    /**
     * It is set before the request is sent, so repeated taps on the resend label cannot start a
     * second request. It is cleared on a network error, on status 0 or 2, or when the countdown
     * reaches zero.
     */
    private boolean countingDown = false ; //是否正在读秒
    Timer timer;
    /**
     * The handler lowers this by one on each tick and puts it back to 60 when it reaches zero.
     */
    private int countdownSeconds = 60 ; //倒计时60秒
    /**
     * It must exist before requestPhoneCode runs, because the timer task sends its ticks to it.
     */
    private CountdownHandler countdownHandler ;

    /**
     * Fetched from the system the first time a paste happens and kept for later pastes.
     */
    private ClipboardManager clipboardManager = null ;

    private OkHttpUtil httpUtil ;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_password_get_code);
        // The handler is created first because requestPhoneCode, called at the end of onCreate,
        // schedules ticks that send messages to it.
        countdownHandler = new CountdownHandler(this) ;
        initViews();
        setListeners();
        requestPhoneCode() ;
    }

    public void initViews(){
        oneText = (TextView) findViewById(R.id.tv_one) ;
        twoText = (TextView) findViewById(R.id.tv_two) ;
        threeText = (TextView) findViewById(R.id.tv_three) ;
        fourText = (TextView) findViewById(R.id.tv_four) ;
        fiveText = (TextView) findViewById(R.id.tv_five) ;
        sixText = (TextView) findViewById(R.id.tv_six) ;
        sevenText = (TextView) findViewById(R.id.tv_seven) ;
        eightText = (TextView) findViewById(R.id.tv_eight) ;
        nineText = (TextView) findViewById(R.id.tv_nine) ;
        zeroText = (TextView) findViewById(R.id.tv_zero) ;

        backLayout = (RelativeLayout) findViewById(R.id.rl_back) ;

        myBackLayout = (RelativeLayout) findViewById(R.id.rl_my_back) ;

        firstCodeEdit = (MyEditText) findViewById(R.id.ed_first_code) ;
        secondCodeEdit = (MyEditText) findViewById(R.id.ed_second_code) ;
        thirdCodeEdit = (MyEditText) findViewById(R.id.ed_third_code) ;
        fourthCodeEdit = (MyEditText) findViewById(R.id.ed_firth_code) ;
        fifthCodeEdit = (MyEditText) findViewById(R.id.ed_fifth_code) ;
        sixthCodeEdit = (MyEditText) findViewById(R.id.ed_sixth_code) ;

        // The system soft keyboard is turned off on every box, so digits come only from the
        // on-screen keypad and from paste.
        firstCodeEdit.setShowSoftInputOnFocus(false);
        secondCodeEdit.setShowSoftInputOnFocus(false);
        thirdCodeEdit.setShowSoftInputOnFocus(false);
        fourthCodeEdit.setShowSoftInputOnFocus(false);
        fifthCodeEdit.setShowSoftInputOnFocus(false);
        sixthCodeEdit.setShowSoftInputOnFocus(false);

        codeEdits.add(firstCodeEdit) ;
        codeEdits.add(secondCodeEdit) ;
        codeEdits.add(thirdCodeEdit) ;
        codeEdits.add(fourthCodeEdit) ;
        codeEdits.add(fifthCodeEdit) ;
        codeEdits.add(sixthCodeEdit) ;

        expireTimeText = (TextView) findViewById(R.id.tv_expire_time) ;

        phoneText = (TextView) findViewById(R.id.tv_phone) ;
        String phone = SpUtils.getString(getApplicationContext() ,"phone" ,"");
        // The stored phone number is shown with its middle part hidden; it is empty when no phone
        // is stored.
        phoneText.setText(CommonUtils.changePhoneMiddleToHide(phone));
    }


    public void setListeners(){
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        expireTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap during a running countdown or an unfinished request does nothing.
                if(!countingDown) { //当countingDown变成false代表没在读秒
                    requestPhoneCode();
                }
            }
        });

        oneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("1" ,true) ;
            }
        });

        twoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("2" ,true) ;
            }
        });

        threeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("3" ,true) ;
            }
        });

        fourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("4" ,true) ;
            }
        });

        fiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("5" ,true) ;
            }
        });

        sixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("6" ,true) ;
            }
        });

        sevenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("7" ,true) ;
            }
        });

        eightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("8" ,true) ;
            }
        });

        nineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("9" ,true) ;
            }
        });

        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputKey("0" ,true) ;
            }
        });

        myBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty key with state false means delete rather than type.
                inputKey("",false) ;
            }
        });

        firstCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        secondCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        thirdCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        fourthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        fifthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                charSequence.length();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        sixthCodeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any text in the last box starts verification. Clearing the boxes after a
                // successful check sets this box to length 0, so it does not verify again.
                int length = charSequence.length();
                if (length >= 1) {

                    verifyCode() ;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // The six focus listeners keep focusedIndex in step with whichever box has focus, and they
        // ignore focus loss.
        firstCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 0 ;
                }
            }
        });

        secondCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 1 ;
                }
            }
        });

        thirdCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 2 ;
                }
            }
        });

        fourthCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 3 ;
                }
            }
        });

        fifthCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 4 ;
                }
            }
        });

        sixthCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    focusedIndex = 5 ;
                }
            }
        });

        // Only the first box handles paste; the clipboard text is spread over all six boxes
        // starting from the first.
        firstCodeEdit.setOnPasteListener(new MyEditText.OnPasteListener() { //粘贴
            @Override
            public void pasteCode() {
                fillCodeFromClipboard() ;
            }
        });
    }

    /**
     * With state true it writes the key into the focused box and moves focus forward. With state
     * false it clears the focused box and moves focus back. Example: focus on index 2, pressing
     * "7" puts "7" in the third box, moves focus to index 3, and its focus listener sets
     * focusedIndex to 3.
     */
    public void inputKey(String key ,boolean state){
        if(state) { //输入

                for (int i = 0; i < codeEdits.size(); i++) {
                    if (i == focusedIndex) {
                        codeEdits.get(i).setText(key);
                        // The key is one character, so position 1 puts the cursor after it.
                        codeEdits.get(i).setSelection(1);
                        // On the last box, focus stays put, so a further digit replaces it and
                        // starts verification again.
                        if (i < 5) { //第6个就不继续往下移
                            codeEdits.get(i).clearFocus();
                            codeEdits.get(i + 1).requestFocus();
                        }
                        break;
                    }
                }

        }else{ //删除

            for(int i=0 ;i<codeEdits.size() ;i++){
                if(i == focusedIndex){
                    // On the first box delete only clears it, because there is no earlier box to
                    // move to.
                    if(i==0){ //第1个
                        codeEdits.get(i).setText(key); //为空
                        break;
                    }
                    // Focus moves back after the current box is cleared. The earlier box keeps its
                    // digit, so the next delete clears that one.
                    codeEdits.get(i).clearFocus();
                    codeEdits.get(i).setText(key); //为空
                    codeEdits.get(i-1).requestFocus();
                    // The cursor goes to the end of the earlier box's existing text.
                    codeEdits.get(i-1).setSelection(codeEdits.get(i-1).getText().length());
                    break;
                }
            }

        }
    }

    /**
     * When the clipboard is empty, text stays "" and no box changes.
     */
    private void fillCodeFromClipboard() { //从剪切板识别验证码数据
        String text = "" ;
        if(clipboardManager == null){ //剪切板
            clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
        }
        if(clipboardManager.hasPrimaryClip()) {
            ClipData clip = clipboardManager.getPrimaryClip();
            int count = clip.getItemCount();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < count; i++) {
                CharSequence charSequence = clip.getItemAt(i)
                        .coerceToText(this);
                sb.append(charSequence);
            }

            text = sb.toString();

        }
        // The text is split into single characters after trimming the ends. Empty pieces from the
        // split are dropped, so "123456" gives six entries.
        String[] data = text.trim().split("") ;
        List<String> newData = new ArrayList<>() ;
        for(int i=0 ;i<data.length ;i++){
            if(!TextUtils.isEmpty(data[i])){
                newData.add(data[i]) ;
            }
        }
        // Extra characters past six are ignored, and shorter text fills only the first boxes. For
        // example, "1234" fills boxes one to four. Filling the sixth box starts verification
        // through its text watcher.
        for(int i=0 ;i<codeEdits.size() && i<newData.size() ;i++){
            codeEdits.get(i).setText(newData.get(i)) ;
        }
    }

    /**
     * Sends a request for a new SMS code and starts the 60-second resend countdown only when the
     * server reports status 1. Any failed device check shows a warning and returns before the
     * countdown flag is set.
     */
    public void requestPhoneCode() {
        if (AppUtils.notHasBlueTooth()) {
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        } else if (AppUtils.notHasLightSensorManager(this)) {
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        } else if (AppUtils.isFeatures()) {
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        } else if(AppUtils.checkIsNotRealPhone()) {
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        } else if (AppUtils.checkPipes()) {
            ToastUtil.show(this, "检查到您的设备违规!");
            return;
        }

        countingDown = true ; //开始读秒

        // The task is built here but scheduled only after the server reports success. Each run
        // sends a message with arg1 0 to the handler.
        TimerTask countingDownTask = new TimerTask() { //开始读秒
            @Override
            public void run() {
                Message message = new Message() ;
                message.arg1 = 0 ;
                countdownHandler.sendMessage(message);
            }
        };

        String phone = SpUtils.getString(getApplicationContext(),"phone" ,"");
        String userId = SpUtils.getString(getApplicationContext(),"userid" ,"");

        //获取验证码
        String url = ConstantValue.serverUrl + "/user/getPhoneCode.do" ;
        // The same client is shared with verifyCode.
        if(httpUtil == null){
            httpUtil = new OkHttpUtil(this) ;
        }
        //初始化
        initSdtzdzKey();
        //混淆userId
        mixUserId(userId);
        //混淆salt
        mixSalt();
        MultipartBody.Builder builder = new MultipartBody.Builder() ;
        builder.addFormDataPart("phone" ,phone) ;
        builder.addFormDataPart("user_id" ,userId) ;
        // The form's code field is the MD5 of the derived "sdtzdz" key followed by the first nine
        // characters of the stored phone number.
        String codeStr = SpUtils.getString(getApplicationContext(), "sdtzdz", "") + phone.substring(0,9);
        builder.addFormDataPart("code" ,MD5Util.MD5Encode(codeStr ,"utf8")) ;
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                // Clearing the flag lets the user tap the resend label again after a network
                // failure.
                countingDown = false ;
            }

            @Override
            public void onSuccessData(String responseData) {
                BaseResult result = new Gson().fromJson(responseData, BaseResult.class);
                if(result.status == 1){ //验证码发送成功
                    ToastUtil.show(getApplicationContext() ,result.msg);
                    // A new Timer runs the task after one second and then every second, giving 60
                    // ticks before the handler cancels it.
                    timer = new Timer() ;
                    timer.schedule(countingDownTask, 1000,1000);
                }else if(result.status == 2){
                    ToastUtil.show(getApplicationContext() ,result.msg);
                    countingDown = false ;
                }else if(result.status == 0){ //其他情况,这里是直接提示
                    ToastUtil.show(getApplicationContext() ,result.msg);
                    countingDown = false ;
                }
            }
        });
    }

    //初始化，第一步
    private void initSdtzdzKey(){
        // The key in preferences is overwritten on every code request, so mixes from earlier
        // requests do not pile up.
        SpUtils.setString(getApplicationContext(), "sdtzdz",
                MD5Util.MD5Encode("YOUR_SIGNING_KEY".substring(0, 11), "utf8"));
    }

    //混淆userId
    private void mixUserId(String userId){
        // When a user id is stored, the key becomes the MD5 of the current key plus the first 16
        // characters of that id; otherwise it is left unchanged.
        if(!TextUtils.isEmpty(userId)){
            String sdtzdz = SpUtils.getString(getApplicationContext(), "sdtzdz", "");
            SpUtils.setString(getApplicationContext(), "sdtzdz",
                    MD5Util.MD5Encode(sdtzdz + userId.substring(0, 16), "utf8"));
        }
    }

    //混淆salt
    private void mixSalt(){
        // Same rule as mixUserId, but using the first 23 characters of the stored salt, and
        // skipped when no salt is stored.
        String salt = SpUtils.getString(getApplicationContext(), "salt", "");
        if(!TextUtils.isEmpty(salt)){
            String sdtzdz = SpUtils.getString(getApplicationContext(), "sdtzdz", "");
            SpUtils.setString(getApplicationContext(), "sdtzdz",
                    MD5Util.MD5Encode(sdtzdz + salt.substring(0, 23), "utf8"));
        }

    }

    /**
     * 验证验证码
     */
    public void verifyCode() {
        // The code is the six boxes joined in order; empty boxes add nothing, so the code can be
        // shorter than six characters.
        String code = "";
        for (int i = 0; i < codeEdits.size(); i++) {
            code += codeEdits.get(i).getText().toString();
        }

        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String phone = SpUtils.getString(getApplicationContext(), "phone", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");

        String url = ConstantValue.serverUrl + "/user/testCode.do" ;

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("phone" ,phone) ;
        builder.addFormDataPart("code", code.trim());
        builder.addFormDataPart("token", token);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {

            }

            @Override
            public void onSuccessData(String responseData) {
                Log.i("data" ,responseData);
                BaseResult result = new Gson().fromJson(responseData, BaseResult.class);
                if(result.status == 1){ //验证码验证成功
                    ToastUtil.show(getApplicationContext(), result.msg);

                    // Clearing the boxes lets the user start over if they come back from the
                    // answer screen.
                    for(int i=0 ;i<codeEdits.size() ;i++){ //清空editText
                        codeEdits.get(i).setText("");
                    }

                    //跳转到答案输入页面
                    Intent intent = new Intent(ModifyPasswordInputCodeActivity.this, AnswerQuestionActivity.class) ;
                    // Request code 1; onActivityResult only checks the result code and the extra,
                    // not this request code.
                    startActivityForResult(intent ,1);

                }else if(result.status == 0){
                    ToastUtil.show(getApplicationContext(), result.msg);

                }else if(result.status == 2){
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 with a true "status" extra closes this screen as well. Any other
        // result leaves it open with empty boxes.
        if(data != null && resultCode == 1){ //接收了答案页面的结果
            boolean status = data.getBooleanExtra("status" ,false) ;
            if(status){
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when no code request has succeeded yet.
        if(timer != null){
            timer.cancel();
        }
        // Removing queued ticks and posted runnables stops them from updating views after the
        // activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Created on the main thread in onCreate, so its messages run there. This moves timer ticks
     * off the Timer's background thread before they touch views.
     */
    public static class CountdownHandler extends Handler { //读秒handler，弱引用持有Activity
        private WeakReference<ModifyPasswordInputCodeActivity> activityWeakReference;
        public CountdownHandler(ModifyPasswordInputCodeActivity activity){
            activityWeakReference = new WeakReference<>(activity) ;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ModifyPasswordInputCodeActivity activity = activityWeakReference.get();
            if(msg.arg1 == 0){
                activity.countdownSeconds -- ;
                // Stopping the timer here means no more ticks arrive after zero, while this last
                // tick still resets the state below.
                if(activity.countdownSeconds <= 0){
                    if(activity.timer != null){
                        activity.timer.cancel();
                    }
                }
                // The label update runs as a separate step on the same thread, after this message
                // has been handled.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if(activity.countdownSeconds <= 0){ //结束了
                            // Resetting to 60 and clearing countingDown lets the next tap on the
                            // label request a new code with a full countdown.
                            activity.countdownSeconds = 60 ;
                            activity.countingDown = false ; //读秒重置
                            activity.expireTimeText.setText("重新获取");
                        }else{
                            activity.expireTimeText.setText(activity.countdownSeconds+"秒后重新获取");
                        }

                    }
                });
            }
        }
    }
}
