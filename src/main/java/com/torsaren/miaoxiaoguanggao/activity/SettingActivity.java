/*
 * Settings screen that fills its rows from stored preferences each time it resumes, then wires
 * each row to a dialog, another screen or a server request. Values move through SpUtils keys: text
 * size position and size, reminder mode, push flag, phone and chosen server address. Each dialog
 * writes its key back and updates the row label at once. The three network methods share one
 * lazily created OkHttpUtil and post multipart forms built from the stored user id, then branch on
 * BaseResult.status. initViews must run before setListeners, because every listener is attached to
 * a field that initViews assigns.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ImageCatchUtil;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import app.task.UserSyncHelper;

import okhttp3.MultipartBody;

/**
 * 设置
 */

public class SettingActivity extends AppCompatActivity {


    ImageView backButton;
    RelativeLayout versionLayout;
    TextView logoutText;
    private TextView drawCashPasswordText;
    private TextView phoneText;
    private TextView phoneNumText;
    private TextView nowVersionText;
    private Switch pushSwitch;
    private RelativeLayout protocolLayout;
    private RelativeLayout cleanCacheLayout;
    private TextView cacheSizeText;
    private ImageCatchUtil imageCatchUtil;
    private RelativeLayout networkNoticeLayout;
    private TextView modeText;
    private RelativeLayout textSizeLayout;
    private TextView removeDrawAccountText;
    private TextView textSizeText;
    private OkHttpUtil okHttpUtil;
    TextView serverText;

    /**
     * Resets the cache label to a fixed text instead of measuring the cache again. The clear-cache
     * button calls handleMessage directly, so it runs at once on the calling thread and not
     * through the message queue. The message's arg1 is never read.
     */
    Handler cacheHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            cacheSizeText.setText("0.0B");
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here. View lookup and label filling happen in onResume, so the
        // labels refresh when the user comes back from screens opened by this one, such as the
        // system notification settings.
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onResume() {
        // Order matters: setListeners attaches to fields that initViews has just assigned,
        // including serverText, which is found last.
        initViews();
        setListeners();
        super.onResume();
    }

    /**
     * 初始化布局控件
     */
    public void initViews() {

        backButton = findViewById(R.id.iv_back);
        versionLayout = findViewById(R.id.rl_version);
        logoutText = findViewById(R.id.tv_logout);
        drawCashPasswordText = findViewById(R.id.tv_drawCashPassword);
        phoneText = findViewById(R.id.tv_phone);
        phoneNumText = findViewById(R.id.tv_phone_num);
        nowVersionText = findViewById(R.id.tv_now_version);
        pushSwitch = findViewById(R.id.st_can_push);
        protocolLayout = findViewById(R.id.rl_protocol);
        cleanCacheLayout = findViewById(R.id.rl_clean_cache);
        cacheSizeText = findViewById(R.id.tv_cache_size);
        networkNoticeLayout = findViewById(R.id.rl_network_notice);
        modeText = findViewById(R.id.tv_mode);
        textSizeLayout = findViewById(R.id.rl_text_size);
        removeDrawAccountText = findViewById(R.id.tv_remove_draw_account);
        textSizeText = findViewById(R.id.tv_text_size);

        // Positions 0, 1 and 2 map to the same labels as the items array in the text size dialog.
        // Any other stored value leaves the layout's own text in place.
        int textSizePosition = SpUtils.getInt(this, "textsizeposition", 0);
        if (textSizePosition == 0) {
            textSizeText.setText("小");
        }
        if (textSizePosition == 1) {
            textSizeText.setText("中");
        }
        if (textSizePosition == 2) {
            textSizeText.setText("大");
        }


        // The switch shows checked only when system notifications are enabled and the stored flag
        // is "1". Because the flag defaults to "1" when absent, a user with no stored value sees
        // it on whenever the system allows notifications.
        boolean noticeOpened = CommonUtils.isNotificationEnabled(getApplicationContext());
        String canPush = SpUtils.getString(getApplicationContext(), "canPush", "1");
        if (noticeOpened && canPush.equals("1")) {
            // The checked style is applied by hand because on the first resume the change listener
            // that sets styles is not attached yet.
            pushSwitch.setSwitchTextAppearance(this, R.style.s_true);
            pushSwitch.setChecked(true);
        } else {
            pushSwitch.setChecked(false);
        }


        String phone = SpUtils.getString(this, "phone", "");
        // An empty or absent phone leaves the layout's default text; otherwise CommonUtils masks
        // the middle digits before display.
        if (!TextUtils.isEmpty(phone)) {
            phoneNumText.setText(CommonUtils.changePhoneMiddleToHide(phone));
        }

        String versionName = CommonUtils.packageCode(getApplicationContext());
        nowVersionText.setText(versionName);


        updateCacheSize();

        // showModeDialog stores the chosen index as a string here. "0" (also the default) shows
        // the first mode, and any other value shows the second.
        String isOnlyOnce = SpUtils.getString(getApplicationContext(), "isOnlyOnce", "0");

        if (isOnlyOnce.equals("0")) {
            modeText.setText("提醒一次");
        } else {
            modeText.setText("每次提醒");
        }

        // Looked up after the other rows but still inside initViews, so the server row's listener
        // in setListeners finds it assigned.
        serverText = findViewById(R.id.tv_setting_server);

    }

    /**
     * 更新缓存大小
     */
    private void updateCacheSize() {
        //  obtain cache catch size

        imageCatchUtil = ImageCatchUtil.getInstance();
        // This method also assigns imageCatchUtil, which the clear-cache confirm button later
        // uses. Because initViews calls this before setListeners, the field is set before that
        // button can be pressed.
        String cacheSize = imageCatchUtil.getCacheSize(getApplicationContext());
        cacheSizeText.setText(cacheSize);
    }

    /**
     * 对控件的监听事件
     */
    public void setListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        /**
         * 退出当前用户
         */
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A custom dialog is used: cancel and confirm are found inside the inflated
                // layout, not supplied as builder buttons.
                final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                View alertView = View.inflate(getApplicationContext(), R.layout.dialog_logout, null);
                dialog.setView(alertView);
                TextView cancelText = (TextView) alertView.findViewById(R.id.tv_cancel);
                TextView sureText = (TextView) alertView.findViewById(R.id.tv_sure);
                dialog.show();
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                sureText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only these profile keys are cleared. The userid and token keys, which
                        // this class reads for its requests, are not removed here.
                        SpUtils.reMove(getApplicationContext(), "description");
                        SpUtils.reMove(getApplicationContext(), "icon");
                        SpUtils.reMove(getApplicationContext(), "jobcode");
                        SpUtils.reMove(getApplicationContext(), "nickname");
                        SpUtils.reMove(getApplicationContext(), "phone");
                        SpUtils.reMove(getApplicationContext(), "area");
                        SpUtils.reMove(getApplicationContext(), "islocation");

                        dialog.dismiss();
                        Intent intent = new Intent();
                        intent.putExtra("status", true);
                        // Returns result code 3 with the extra status=true to whichever activity
                        // started this one for a result, then closes the screen.
                        setResult(3, intent);
                        finish();

                    }
                });


            }
        });
        serverText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showServerDialog();
            }
        });
        /**
         * 提现密码
         */
        drawCashPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkPayPassword first checks login and asks the server before any password
                // screen opens.
                checkPayPassword();

            }
        });

        /**
         * 解绑提现账号
         */
        removeDrawAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, UnBundleDrawCashAccountActivity.class);
                startActivity(intent);
            }
        });

        /**
         * 更改手机号码
         */
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SettingActivity.this, ChangePhoneActivity.class);
                startActivity(intent);

            }
        });

        /**
         * 清除缓存
         */
        cleanCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog dialog = new AlertDialog.Builder(SettingActivity.this).create();
                View alertView = View.inflate(getApplicationContext(), R.layout.dialog_clean_cache, null);
                dialog.setView(alertView);
                TextView cancelText = (TextView) alertView.findViewById(R.id.tv_cancel);
                TextView sureText = (TextView) alertView.findViewById(R.id.tv_sure);
                dialog.show();
                cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                sureText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears the image cache through the instance set in updateCacheSize, then
                        // shows "0.0B" through the handler instead of measuring the size again.
                        imageCatchUtil.clearImageAllCache(getApplicationContext());
                        Message message = new Message();
                        message.arg1 = 0;
                        cacheHandler.handleMessage(message);
                        dialog.dismiss();

                    }
                });

            }
        });

        /**
         * 网络提醒
         */
        networkNoticeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showModeDialog();
            }
        });
        /**
         * 推送开关
         */
        pushSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // noticeOpened comes from CommonUtils.canPushNotice on every SDK level.
                boolean noticeOpened = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    noticeOpened = CommonUtils.canPushNotice(getApplicationContext());
                } else {
                    noticeOpened = CommonUtils.canPushNotice(getApplicationContext());
                }
                Log.i("noticeOpened", "" + noticeOpened);
                String canPush = SpUtils.getString(getApplicationContext(), "canPush", "1");
                // When notifications are allowed, the click asks the server to flip the stored
                // flag: a stored "0" requests "1", and any other value requests "0". When
                // notifications are not allowed, no request is sent and the system settings page
                // opens instead.
                if (noticeOpened) {
                    if (canPush.equals("0")) {
                        updatePushStatus("1");
                    } else {
                        updatePushStatus("0");
                    }

                } else {
                    openNotificationSettings();
                }
            }
        });
        // Only restyles the switch to match its checked state. Storing the flag and contacting the
        // server happen in updatePushStatus.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pushSwitch.setSwitchTextAppearance(SettingActivity.this, R.style.s_true);

                } else {
                    pushSwitch.setSwitchTextAppearance(SettingActivity.this, R.style.s_false);

                }
            }
        });


        textSizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The two arrays run in parallel. Index 1 gives the label "中" and the stored size
                // 20.
                final String[] items = {"小", "中", "大"};
                final int[] itemSize = {18, 20, 22};
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                builder.setTitle("选择字体大小");

                // checkedItem is read once when the dialog opens. Example: stored position 0, user
                // taps 2; the code saves position 2 and size 22 and sets textsizechange to true.
                // Tapping 0 again rewrites the same values and leaves textsizechange unchanged.
                final int checkedItem = SpUtils.getInt(SettingActivity.this, "textsizeposition", 0);
                builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        SpUtils.setInt(SettingActivity.this, "textsizeposition", i);
                        SpUtils.setInt(SettingActivity.this, "textsize", itemSize[i]);
                        if (checkedItem != i) {
                            SpUtils.setBoolean(SettingActivity.this, "textsizechange", true);
                        }
                        textSizeText.setText(items[i]);
                        dialogInterface.dismiss();
                    }
                });
                builder.show();
            }
        });

        /**
         * 协议
         */
        protocolLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingActivity.this, ProtocolActivity.class);
                startActivity(intent);
            }
        });


    }

    /**
     * 解绑xmpp
     */
    public void unbindUsername() {
        // The XMPP username comes from the separate "client_preferences" file, not through
        // SpUtils. The user id comes through SpUtils as in the other requests.
        SharedPreferences preferences = getSharedPreferences("client_preferences", MODE_PRIVATE);
        String xmpp_username = preferences.getString("XMPP_USERNAME", "");
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String url = ConstantValue.serverUrl + "/user/removeUsername.do";
        if (okHttpUtil == null) {
            okHttpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("username", xmpp_username);
        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                Log.i("data", error);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                Gson gson = CommonUtils.getGson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                // Only status 1 marks the name as bound through UserSyncHelper. Errors and other
                // statuses are just logged or ignored.
                if (result.status == 1) {
                    UserSyncHelper.bindUserName(getApplicationContext(), "1");
                }

            }
        });
    }

    /**
     * 设置推送开关
     *
     * @param modle 1,设置推送 0.关闭推送
     */
    public void updatePushStatus(final String modle) {

        // modle "1" asks the server to enable push and "0" to disable it. The switch is set in the
        // callbacks according to the server's answer.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        final String url = ConstantValue.serverUrl + "/user/forbidPushFunction.do";
        if (okHttpUtil == null) {
            okHttpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("modle", modle);
        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                // If the request fails, the switch is set to the opposite of what was requested,
                // and the stored flag is left as it was.
                if (modle.equals("1")) {
                    pushSwitch.setChecked(false);
                } else {
                    pushSwitch.setChecked(true);
                }
                Log.i("msg", error);
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = CommonUtils.getGson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                if (result.status == 1) {

                    if (modle.equals("1")) {
                        pushSwitch.setChecked(true);
                    } else {
                        pushSwitch.setChecked(false);
                    }
                    // The stored flag becomes result.msg, not modle. The next click compares it
                    // with "0", and initViews compares it with "1".
                    SpUtils.setString(getApplicationContext(), "canPush", result.msg);
                } else {


                    if (modle.equals("1")) {
                        pushSwitch.setChecked(false);
                    } else {
                        pushSwitch.setChecked(true);
                    }

                    // On any non-1 status the switch is set back to the opposite of the request,
                    // and the server's message is shown.
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });

    }


    /**
     * 检查设置过支付密码没
     */
    public void checkPayPassword() {
        // If the user is not logged in, a toast is shown and no request is sent.
        if (!CommonUtils.checkLogin(getApplicationContext())) {
            ToastUtil.show(getApplicationContext(), "请先登录");
            return;
        }
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/isSettingPayPassword.do";
        if (okHttpUtil == null) {
            okHttpUtil = new OkHttpUtil(this);
        }
        // This request sets the multipart type to FORM explicitly. The other two requests in this
        // class use the builder's default type.
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        okHttpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                // Status 1 opens the page in "notSetting2" mode and status 2 in "setting" mode.
                // Statuses 0 and -1 show the server message, and any other status does nothing.
                if (result.status == 1) {//没设置
                    openPayPasswordPage("notSetting2");
                } else if (result.status == 2) {//已经设置
                    openPayPasswordPage("setting");
                } else if (result.status == 0) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                } else if (result.status == -1) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }

            }
        });


    }

    /**
     * 打开设置或者修改密码界面
     */
    public void openPayPasswordPage(String status) {
        Intent intent = new Intent(this, SettingPayPasswordActivity.class);
        intent.putExtra("status", status);
        // The password screen receives the mode through the "status" extra and is started for a
        // result with request code 1.
        startActivityForResult(intent, 1);
    }

    /**
     * 打开通知设置界面
     */
    private void openNotificationSettings() {
        Intent intent = new Intent();
        // On Android O and later the platform extra EXTRA_APP_PACKAGE names the app. From Lollipop
        // to below O the same action takes "app_package" and "app_uid" extras. Older versions fall
        // back to the app details page, opened through a package URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
        }
        // NEW_TASK is set so the settings page starts as its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * 弹出对话框选择提醒模式
     */
    public void showModeDialog() {
        final String[] items = {"提醒一次", "每次提醒"};
        // The dialog's preselected row comes from lastModePosition. isOnlyOnce, which initViews
        // reads, gets the same index as a string. Example: choosing "每次提醒" (index 1) stores 1 and
        // "1".
        int lastPosition = SpUtils.getInt(this, "lastModePosition", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("视频流量消耗提醒");
        builder.setSingleChoiceItems(items, lastPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SpUtils.setInt(SettingActivity.this, "lastModePosition", i);
                SpUtils.setString(getApplicationContext(), "isOnlyOnce", i + "");
                modeText.setText(items[i]);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }


    public void showServerDialog() {
        // A fixed list of base server addresses. The index of the choice and its text are both
        // saved when the user picks one.
        final String[] items = {"https://www.server.example",
                "http://192.168.1.100:8080",
                "http://192.168.1.101:8080",
                "http://192.168.1.102:8080",
                "http://192.168.1.103:8080",
                "http://192.168.1.104:8080",
                "http://192.168.1.105:8080",
                "http://192.168.1.106:8080",
                "http://192.168.1.107:8080",
                "http://192.168.1.108:8080",
                "http://192.168.1.109:8080",
                "http://192.168.1.110:8080",
                "http://192.168.1.111:8080",
                "http://192.168.1.112:8080",
                "http://192.168.1.113:8080",
                "http://192.168.1.114:8080",
                "http://192.168.1.115:8080",
                "http://192.168.1.116:8080",
                "http://192.168.1.117:8080",
                "http://192.168.1.118:8080",
                "http://192.168.1.119:8080",
                "https://www.baidu.com",
                "http://192.168.1.121:8080",
                "http://192.168.1.122:8080",
                "http://192.168.1.123:8080",
                "http://192.168.1.124:8080",
                "http://192.168.1.125:8080",
                "http://192.168.1.126:8080",
                "http://192.168.1.127:8080",
                "http://192.168.1.128:8080",
                "http://192.168.1.129:8080",
                "http://192.168.1.130:8080"};

        // Preselects the previously chosen row; index 0 is used when nothing has been saved.
        int lastPosition = SpUtils.getInt(this, "lastPosition", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择服务器ip地址");
        builder.setSingleChoiceItems(items, lastPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The choice is saved under serverurl. The requests in this class build their URLs
                // from ConstantValue.serverUrl, not from this key.
                SpUtils.setInt(SettingActivity.this, "lastPosition", i);
                SpUtils.setString(getApplicationContext(), "serverurl", items[i]);
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
