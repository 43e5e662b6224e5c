/*
 * Runs a login screen with two modes, SMS code (loginMode 0) and password (loginMode 1), and the
 * method label switches between them. On creation it starts a location request; the first callback
 * saves the coordinates to preferences and stops it, and login() later reads those values, with
 * fixed defaults, into its multipart form. Asking for an SMS code runs device checks and starts a
 * 60-second Timer that posts each tick to CountdownHandler. The handler updates the button on the
 * main thread while the form is sent with an MD5 value built by a chain of preference writes. On
 * success handleLoginResult stores the user fields and finishes with result code 7 or 5, and
 * codeSending, countdownTimer and countdownTask are shared by the SMS request, both login
 * callbacks, the handler and onDestroy.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyApplication;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.UserResult;
import com.torsaren.miaoxiaoguanggao.utils.AppUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.MD5Util;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.MultipartBody;

public class LoginActivity extends Activity {
    RelativeLayout backLayout;
    EditText usernameInput, passwordInput, codewordInput;
    LinearLayout loginButton;
    TextView titleText, loginMethodText, rightLineText, getCodeText;
    ImageView smsIcon, lockIcon;

    /**
     * Created anew on each accepted SMS request and null before the first one, which is why
     * onDestroy and the login callbacks check it for null.
     */
    Timer countdownTimer;
    /**
     * Written by the timer thread, which decrements it after posting each tick, and read by
     * CountdownHandler on the main thread.
     */
    int countdownSeconds = 60;
    /**
     * True from an accepted SMS request until the countdown ends or the request fails; while true,
     * further code requests return at once.
     */
    boolean codeSending = false;

    /**
     * 0 selects the code-based endpoint and the "code" field, 1 selects the password endpoint and
     * "login_password"; it is kept in step with the method label.
     */
    private int loginMode = 0;
    private OkHttpUtil httpUtil;
    private String fromSource;
    private LinearLayout rootLayout;
    private RelativeLayout progressHolder;
    /**
     * Holds the last successful fix from locationListener; login() reads the copies saved in
     * preferences, not these fields.
     */
    private double longitude;
    private double latitude;
    private TextView protocolText;
    private CheckBox agreeCheckBox;
    private RelativeLayout agreeProtocolLayout;
    private TimerTask countdownTask;
    private CountdownHandler handler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The handler has to exist before requestSmsCode can schedule a task that posts to it.
        handler = new CountdownHandler(LoginActivity.this);
        getWindow().setStatusBarColor(getResources().getColor(R.color.xgg_base_color));
        initViews();
        bindListeners();
        initLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // requestSmsCode assigns countdownTask right after countdownTimer, so a non-null timer
        // means the task is set too; cancelling stops ticks that would otherwise update views
        // after destruction.
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTask.cancel();
        }
        //停止定位后，本地定位服务并不会被销毁
        stopLocation();
        //销毁定位客户端，同时销毁本地定位服务。
        destroyLocation();
    }

    public void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        rightLineText = (TextView) findViewById(R.id.tv_right_line);
        getCodeText = (TextView) findViewById(R.id.tv_getCode);
        titleText = (TextView) findViewById(R.id.tv_title);
        usernameInput = (EditText) findViewById(R.id.et_username);
        passwordInput = (EditText) findViewById(R.id.et_password);
        codewordInput = (EditText) findViewById(R.id.et_codeword);
        loginButton = (LinearLayout) findViewById(R.id.ll_login);
        smsIcon = (ImageView) findViewById(R.id.iv_duanxin);
        lockIcon = (ImageView) findViewById(R.id.iv_lock);
        loginMethodText = (TextView) findViewById(R.id.tv_login_method);
        protocolText = (TextView) findViewById(R.id.tv_content);
        agreeCheckBox = (CheckBox)findViewById(R.id.cb_choice);
        agreeProtocolLayout = (RelativeLayout)findViewById(R.id.rl_agree_protocol);
        progressHolder = (RelativeLayout) findViewById(R.id.rl_pro_holder);

        Intent intent = getIntent();
        // May be null when the caller passes no "from" extra; handleLoginResult checks for null
        // before comparing.
        fromSource = intent.getStringExtra("from");
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        getCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // requestSmsCode sets codeSending only after passing every check, so the colour
                // change below happens only when a countdown has actually started.
                if (codeSending) return;
                   requestSmsCode();
                if (codeSending) getCodeText.setTextColor(getResources().getColor(R.color.xgg_base_color));
            }
        });

        loginMethodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label shows the mode to switch to, so its text picks the branch. INVISIBLE
                // keeps the hidden views' layout space, so the inputs stay in place.
                if (loginMethodText.getText().toString().equals("账号登录")) {
                    titleText.setText("账号登录");
                    loginMethodText.setText("免密登录");
                    rightLineText.setVisibility(View.INVISIBLE);
                    getCodeText.setVisibility(View.INVISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    codewordInput.setVisibility(View.INVISIBLE);
                    smsIcon.setVisibility(View.INVISIBLE);
                    lockIcon.setVisibility(View.VISIBLE);
                    loginMode = 1;
                } else {
                    titleText.setText("免密登录");
                    loginMethodText.setText("账号登录");
                    rightLineText.setVisibility(View.VISIBLE);
                    getCodeText.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.INVISIBLE);
                    codewordInput.setVisibility(View.VISIBLE);
                    smsIcon.setVisibility(View.VISIBLE);
                    lockIcon.setVisibility(View.INVISIBLE);
                    loginMode = 0;
                }
            }
        });

        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, ProtocolActivity.class);
                startActivity(intent);
            }
        });



        // onActivityResult ignores the request code and only looks at result code 1, which fills
        // the phone field from the returned extra.
        findViewById(R.id.tv_register).setOnClickListener(v -> startActivityForResult(new Intent(this, RegisterActivity.class), 1));

        // Tapping the whole row toggles the checkbox; login() refuses to continue while it is
        // unchecked.
        agreeProtocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox.isChecked()){
                    agreeCheckBox.setChecked(false);
                }else {
                    agreeCheckBox.setChecked(true);
                }
            }
        });

    }

    private void initLocation(){
        // Clears the stored region selections and the "islocation" flag each time this screen
        // starts a new location run.
        SpUtils.reMove(getApplicationContext(),"selectProvinceCode");
        SpUtils.reMove(getApplicationContext(),"selectcitycode");
        SpUtils.reMove(getApplicationContext(),"selectdistrictcode");
        SpUtils.reMove(getApplicationContext(),"selecttowncode");
        SpUtils.reMove(getApplicationContext(),"islocation");
        //初始化定位
        locationClient = new AMapLocationClient(getApplicationContext());
        //创建定位参数
        locationOption = createLocationOption();
        //给定位客户端对象设置定位参数
        locationClient.setLocationOption(locationOption);
        //设置定位监听
        locationClient.setLocationListener(locationListener);
        //启动定位
        startLocation();
    }

    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // Requests a fix every 2000 ms with a 6000 ms network timeout and no cache. The listener
        // stops the client after its first callback, so in practice this yields a single result.
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(6000);
        option.setInterval(2000);
        option.setNeedAddress(false);
        option.setOnceLocation(false);
        option.setOnceLocationLatest(false);
        // This is a static call, so it sets the protocol for the option class as a whole, not just
        // this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(false);
        return option;
    }

    //启动定位
    private void startLocation () {
        //启动定位
        locationClient.startLocation();
    }

    //停止定位
    private void stopLocation(){
        // The null check matters because destroyLocation clears the client while the listener may
        // still call this.
        if(locationClient != null){
            //停止定位
            locationClient.stopLocation();
        }
    }

    //销毁定位
    private void destroyLocation () {
        // The fields are cleared after the client is destroyed, so any later stop or destroy call
        // does nothing.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
            locationListener = null;
        }
    }

    public void requestSmsCode() {

        // If any of these device checks returns true, the method exits before starting a countdown
        // or sending anything.
        if (AppUtils.notHasBlueTooth() || AppUtils.notHasLightSensorManager(this) || AppUtils.isFeatures()
                || AppUtils.checkIsNotRealPhone() || AppUtils.checkPipes()) {

            ToastUtil.show(this,"检查到您的设备违规!");
            return;
        }

        if (codeSending) return;
        String phone = usernameInput.getText().toString().trim();
        // The number is trimmed before the empty check and the RegexUtil format check.
        if (phone.equals("")) {
            Toast.makeText(getApplicationContext(), "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        if(!RegexUtil.checkPhone(phone)){
            ToastUtil.show(getApplicationContext(),"请输入正确的手机号");
            return;
        }

        // State is set before scheduling so that a second tap during the request is rejected.
        codeSending = true;
        countdownSeconds = 60;
        countdownTimer = new Timer();

        // The timer thread cannot touch views, so it posts a message with arg1 0 and the handler
        // does the UI work. The message goes out before the decrement, so the handler may read
        // either value. After about 60 ticks the count reaches 0 and the handler ends the
        // countdown.
        countdownTask = new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.arg1 = 0;
                handler.sendMessage(msg);
                countdownSeconds--;
            }
        };
        countdownTimer.schedule(countdownTask, 1000, 1000);


        String url;
        url = ConstantValue.serverUrl + "/user/getPhoneCode.do";
        String userId = SpUtils.getString(this, "userid", "");
        Log.i("user_id", userId);

        // The three helpers rebuild the "sdtzdz" preference in a fixed order: base hash, then user
        // id, then salt. Each step reads what the previous one wrote, so reordering them changes
        // the result.
        MyApplication.sdtzdz = "";
        initDeviceHash();
        mixUserIdIntoHash(userId);
        mixSaltIntoHash();


        Log.i("code4", MyApplication.sdtzdz);

        if (httpUtil == null) httpUtil = new OkHttpUtil(this);
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("user_id", userId);
        // The "code" field is MD5 of the freshly built "sdtzdz" value followed by the first nine
        // characters of the phone number.
        builder.addFormDataPart("code", MD5Util.MD5Encode(SpUtils.getString(this, "sdtzdz", "") + phone.substring(0, 9), "utf8"));
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // A failed request undoes the countdown and re-enables the button so the user can
                // try again.
                codeSending = false;
                getCodeText.setText("获取验证码");
                getCodeText.setTextColor(getResources().getColor(R.color.color888));
                countdownTimer.cancel();
                countdownTask.cancel();
                ToastUtil.show(getApplicationContext(), error);
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String json) {
                BaseResult result = new Gson().fromJson(json, BaseResult.class);
                // Status 0 or 2 is treated as a refusal and resets the countdown; any other status
                // leaves the countdown running.
                if (result.status == 0 || result.status == 2) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                    codeSending = false;
                    getCodeText.setText("获取验证码");
                    getCodeText.setTextColor(getResources().getColor(R.color.color888));
                    countdownTimer.cancel();
                    countdownTask.cancel();
                }
            }
        });
    }

    private void initDeviceHash() {
        String str = "SIGNING_SECRET_PLACEHOLDER";
        // The base value is the MD5 of the first 11 characters of the constant. It overwrites
        // whatever was stored, so each request starts the chain fresh.
        SpUtils.setString(this, "sdtzdz", MD5Util.MD5Encode(str.substring(0, 11), "utf8"));
    }

    private void mixUserIdIntoHash(String userId) {
        // Skipped when there is no stored user id; otherwise substring(0, 16) requires at least 16
        // characters.
        if (!TextUtils.isEmpty(userId)) {
            SpUtils.setString(this, "sdtzdz", MD5Util.MD5Encode(SpUtils.getString(this, "sdtzdz", "") +
                    userId.substring(0, 16), "utf8"));
        }
    }

    private void mixSaltIntoHash() {
        String salt = SpUtils.getString(this, "salt", "");
        // Skipped when no salt is stored; otherwise substring(0, 23) requires at least 23
        // characters.
        if (!TextUtils.isEmpty(salt)) {
            SpUtils.setString(this, "sdtzdz", MD5Util.MD5Encode(SpUtils.getString(this, "sdtzdz", "") +
                    salt.substring(0, 23), "utf8"));
        }
    }

    public void login() {

        // The agreement checkbox gates every login attempt before any input is read.
        if(!agreeCheckBox.isChecked()){
            ToastUtil.show(getApplicationContext(),"请先同意渺小广告使用协议");
            return;
        }

        String phone = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String codeword = codewordInput.getText().toString();
        // Unlike requestSmsCode, the phone number is not trimmed or format-checked here; it is
        // only tested for emptiness.
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both callbacks hide this progress overlay again.
        progressHolder.setVisibility(View.VISIBLE);
        String url;
        if (loginMode == 0) {
            url = ConstantValue.serverUrl + "/user/loginWithoutPwd.do";
        } else {
            url = ConstantValue.serverUrl + "/user/login.do";
        }
        if (httpUtil == null) httpUtil = new OkHttpUtil(this);
        SharedPreferences preferences = getSharedPreferences("client_preferences",
                Context.MODE_PRIVATE);
        // Read from a separate preferences file; it is empty when absent.
        String xmppUsername = preferences.getString("XMPP_USERNAME", "");

        String devicetype = SpUtils.getString(getApplicationContext(),"manufacturer","a");

        String recommend_user_id = SpUtils.getString(getApplicationContext(), "recommend_user_id", "");
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("phone", phone)
                .addFormDataPart("recommend_user_id", recommend_user_id);
        // These are the values locationListener saved; the fixed defaults are sent when no fix has
        // been stored yet.
        String lon = SpUtils.getString(getApplicationContext(), "latestlongitude", "118.4275021");
        String lat = SpUtils.getString(getApplicationContext(), "latestlatitude", "35.5173135");
        String adcode = SpUtils.getString(getApplicationContext(), "latestadcode", "");
        String provinceCode ="";
        String cityCode ="";
        // Falls back from "latestadcode" to "lastadcode". If both are empty, the province and city
        // codes go out empty. For example, "123456" gives province "120000000" and city
        // "123400000".
        if (adcode.equals("")) {
            adcode = SpUtils.getString(getApplicationContext(), "lastadcode", "");
            if (adcode.equals("")) {
                adcode = "";
            } else {
                provinceCode = adcode.substring(0, 2) + "0000000";
                cityCode = adcode.substring(0, 4) + "00000";
            }
        } else {
            provinceCode = adcode.substring(0, 2) + "0000000";
            cityCode = adcode.substring(0, 4) + "00000";
        }

        builder.addFormDataPart("lon", lon);
        builder.addFormDataPart("lat", lat);
        builder.addFormDataPart("province_code", provinceCode);
        builder.addFormDataPart("city_code", cityCode);
        builder.addFormDataPart("district_code", adcode);
        builder.addFormDataPart("user_id", SpUtils.getString(getApplicationContext(), "userid", ""));
        builder.addFormDataPart("username", xmppUsername);

        // Code mode sends the SMS code, and password mode sends the password; both send
        // devicetype.
        if (loginMode == 0) {
            builder.addFormDataPart("code", codeword);
            builder.addFormDataPart("devicetype", devicetype);
        } else {
            builder.addFormDataPart("devicetype", devicetype);
            builder.addFormDataPart("login_password", password);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // Timer.cancel discards its scheduled task, so the countdown stops even though
                // countdownTask itself is not cancelled here.
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    codeSending = false;
                    getCodeText.setText("获取验证码");
                    getCodeText.setTextColor(getResources().getColor(R.color.color888));
                }
                progressHolder.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessData(String json) {
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    codeSending = false;
                    getCodeText.setText("获取验证码");
                    getCodeText.setTextColor(getResources().getColor(R.color.color888));
                }
                progressHolder.setVisibility(View.GONE);
                // The response is parsed only after the countdown and progress overlay have been
                // reset.
                handleLoginResult(json);
            }
        });
    }

    public void handleLoginResult(String json) {
        UserResult result = new Gson().fromJson(json, UserResult.class);

        // Status 1 stores the profile and closes the screen, status 0 only shows the server
        // message, and any other status does nothing.
        if (result.status == 1) {
            Intent intent = new Intent();
            SpUtils.setString(this, "phone", result.data.phone);
            SpUtils.setString(this, "nickname", result.data.nickname);
            SpUtils.setString(this, "icon", result.data.icon);
            SpUtils.setString(this, "userid", result.data.user_id);
            SpUtils.setString(this, "description", result.data.mydescription);
            SpUtils.setString(this, "belongArea", result.data.district);
            SpUtils.setString(this, "token", result.data.token);
            SpUtils.setString(this, "canPush", result.data.can_push);
            SpUtils.setString(this, "buyer_address", result.data.buyer_address);
            SpUtils.setString(this, "buyer_name", result.data.buyer_name);
            SpUtils.setString(this, "buyer_phone", result.data.buyer_phone);
            // The "hasmyType" extra is added only when the server returned an ad type.
            if (result.data.myType != null) {
                SpUtils.setString(getApplicationContext(), "firstAdType", result.data.myType);
                intent.putExtra("hasmyType", "1");//登录返回广告类型
            }
            // A caller that passed "from" = "my_wallet" gets result code 7, and every other caller
            // gets 5; the extras are identical.
            if (fromSource != null && fromSource.equals("my_wallet")) {
                intent.putExtra("status", true);
                intent.putExtra("finish_user_info", result.data.finish_user_info);
                setResult(7, intent);
            } else {
                intent.putExtra("status", true);
                intent.putExtra("finish_user_info", result.data.finish_user_info);
                setResult(5, intent);
            }
            finish();
            // The toast uses the application context, so it still shows after finish().
            Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
        } else if (result.status == 0) {
            Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 1) {
            if (data != null) {
                String phone = data.getStringExtra("phone");
                usernameInput.setText(phone);
            }
        }
    }

    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Stops the client after any callback, whether success, error or null, so each screen creation
     * saves at most one fix.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.i("location", String.valueOf(aMapLocation));
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //可在其中解析amapLocation获取相应内容。
                    longitude = aMapLocation.getLongitude();
                    latitude = aMapLocation.getLatitude();
                    // Saved as strings so that login() can read them from preferences.
                    SpUtils.setString(LoginActivity.this, "latestlongitude", String.valueOf(longitude));
                    SpUtils.setString(LoginActivity.this, "latestlatitude", String.valueOf(latitude));
                    stopLocation();
                } else {
                    stopLocation();
                }
            } else {
                stopLocation();
            }
        }
    };

    /**
     * Static with a weak reference, so queued countdown messages do not keep a finished activity
     * alive.
     */
    public static class CountdownHandler extends Handler {
        private WeakReference<LoginActivity> activityRef;
        public CountdownHandler(LoginActivity loginActivity) {
            activityRef = new WeakReference<>(loginActivity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity loginActivity = activityRef.get();
            if (msg.arg1 == 0) {
                // Once the count reaches zero, the button is re-enabled and the timer is
                // cancelled; otherwise the button shows the remaining seconds, for example "42s".
                if (loginActivity.countdownSeconds <= 0) {
                    loginActivity.codeSending = false;
                    loginActivity.getCodeText.setText("重新取验证码");
                    loginActivity.getCodeText.setTextColor(activityRef.get().getResources().getColor(R.color.color888));
                    loginActivity.countdownTimer.cancel();
                    loginActivity.countdownTask.cancel();
                } else {
                    loginActivity.getCodeText.setText(loginActivity.countdownSeconds + "s");
                }
            }
        }
    }

}
