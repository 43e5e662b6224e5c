/*
 * Shows the signed-in user's wallet and routes its actions: recharge, withdrawal, trade details,
 * invoices and an explanation of the unavailable balance. The balance is posted for with the
 * stored user id and token, parsed by updateBalance into the balance and bindBalance fields, and
 * shown in the two text views. Withdrawal runs as a chain: local login check, then the server's
 * pay-password status, then the stored finish_user_info flag, and only then DrawCashActivity with
 * both balances as string extras. onActivityResult matches the result codes the launched screens
 * return, then refreshes the balance or continues that chain.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torsaren.miaoxiaoguanggao.utils.StatusBarUtil;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.math.BigDecimal;

import okhttp3.MultipartBody;

/**
 * 我的余额
 */

public class MyWalletActivity extends AppCompatActivity {
    ImageView backButton;
    TextView balanceText;

    private RelativeLayout rechargeLayout;
    private RelativeLayout drawCashLayout;
    private TextView tradeDetailText;
    private RelativeLayout invoiceLayout;
    private TextView notUseBalanceText;
    private LinearLayout notAvailableLayout;

    /**
     * Created lazily by whichever request runs first, then shared by requestBalance and
     * checkPayPassword.
     */
    private OkHttpUtil httpUtil;
    /**
     * Available balance with two decimals, or null until the first successful updateBalance;
     * String.valueOf on a null value yields the text "null" in the DrawCashActivity extras.
     */
    private BigDecimal balance;
    /**
     * Unavailable balance; set only when a phone number is stored, so for a user without one it
     * keeps its previous value, which may be null.
     */
    private BigDecimal bindBalance;
    /**
     * Local copy of the finish_user_info preference; "0" or null means the profile is incomplete
     * and withdrawal is refused. Each check rereads the preference, and some results overwrite
     * this copy directly.
     */
    private String finishUserInfo = "0";
    /**
     * Set from the login screen's result and read by the back button, which reports the change to
     * whoever started this screen.
     */
    private boolean loginChanged;

    /**
     * These constants are compared with result codes in onActivityResult, not request codes, so a
     * launched screen must finish with the matching code for its branch to run.
     */
    private static final int REQUEST_RECHARGE = 4;
    private static final int REQUEST_DRAW_CASH = 5;
    private static final int REQUEST_CODE_SPARE = 5;
    /**
     * Also used by the back button as the result code this screen returns to its caller.
     */
    private static final int REQUEST_USER_INFO = 6;
    private static final int REQUEST_LOGIN = 7;

    @Override
    protected void onCreate(@Nullable Bundle
                                    savedInstanceState) {
        // One status bar call runs before super.onCreate and another after the layout is set; the
        // colours come from the app's colour resources.
        StatusBarUtil.fixStatusBar(this, getResources().getColor(R.color.colorPrimary));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        StatusBarUtil.fixStatusBarMain(this, getResources().getColor(R.color.xgg_base_color));
        // The views must be looked up before initData, because the balance reply writes to
        // balanceText and notUseBalanceText, and before setListeners, which attaches to them.
        initViews();
        initData();
        setListeners();
    }

    public void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        balanceText = (TextView) findViewById(R.id.tv_balance_value);
        rechargeLayout = (RelativeLayout) findViewById(R.id.rl_reCharge);
        drawCashLayout = (RelativeLayout) findViewById(R.id.rl_drawCash);
        tradeDetailText = (TextView) findViewById(R.id.tv_trad_detail);
        invoiceLayout = (RelativeLayout) findViewById(R.id.rl_invoice);
        notUseBalanceText = (TextView) findViewById(R.id.tv_not_use_balance);
        notAvailableLayout = (LinearLayout) findViewById(R.id.ll_not_available);
    }

    public void initData() {
        requestBalance();
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a login that happened on this screen is reported back: result code 6 with a
                // boolean "status" of true.
                if (loginChanged) {
                    Intent intent = new Intent();
                    intent.putExtra("status", true);
                    setResult(REQUEST_USER_INFO, intent);
                }
                MyWalletActivity.this.finish();
            }
        });
        rechargeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recharge relies on CommonUtils.checkLogin, while withdrawal below uses this
                // screen's own isLoggedIn check and dialog.
                if (!CommonUtils.checkLogin(getApplicationContext()))
                    return;
                openRecharge();
            }
        });
        drawCashLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a stored phone number the user is offered the login screen; its result
                // is handled by the REQUEST_LOGIN branch, which refreshes the balance.
                if (!isLoggedIn(getApplicationContext())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyWalletActivity.this);
                    builder.setPositiveButton("去登陆", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(MyWalletActivity.this, LoginActivity.class);
                            intent.putExtra("from", "my_wallet");
                            startActivityForResult(intent, REQUEST_LOGIN);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setTitle("登陆提示");
                    builder.setMessage("登陆之后便可提现");
                    builder.create().show();
                } else {
                    // Logged in: ask the server whether a pay password exists before anything else
                    // in the withdrawal chain.
                    checkPayPassword();
                }
            }
        });
        tradeDetailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyWalletActivity.this, TradDetailActivity.class);
                startActivity(intent);
            }
        });
        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MyWalletActivity.this, InvoiceManagerActivity.class);
                startActivity(intent);
            }
        });
        notAvailableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows a fixed explanation of when the unavailable balance can be withdrawn; it
                // has no other effect.
                AlertDialog dialog = new AlertDialog.Builder(MyWalletActivity.this)
                        .setMessage("不可用余额需10元以上审核后可提现")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).create();
                dialog.show();
            }
        });
    }

    /**
     * Login state is judged only by a non-empty "phone" preference, not by the user id or token.
     */
    public boolean isLoggedIn(Context context) { // 判断是否已登录
        String phone = SpUtils.getString(context, "phone", "");
        return !TextUtils.isEmpty(phone);
    }

    /**
     * Posts the stored user id and token as multipart form fields; either may be the empty string
     * when no preference is stored.
     */
    public void requestBalance() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        Log.i("user_id", userId);
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        final String url = ConstantValue.serverUrl + "/user/getBalance.do";
        MultipartBody.Builder formData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        formData.addFormDataPart("user_id", userId);
        formData.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        // The reply arrives through OkHttpUtil's callback; errors are only logged, so the
        // displayed balance stays unchanged on failure.
        httpUtil.postForm(url, formData, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Log.i("error", msg);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                updateBalance(data);
            }
        });
    }

    /**
     * Parses the reply with Gson into UserResult and does nothing if its data part is null. It
     * also stores finish_user_info so the withdrawal checks can read it later.
     */
    public void updateBalance(String data) {
        Gson gson = new Gson();
        UserResult result = gson.fromJson(data, UserResult.class);
        if (result.data != null) {
            SpUtils.setString(getApplicationContext(), "finish_user_info", result.data.finish_user_info);
            // Without a stored phone number the main figure shows bind_balance and the unavailable
            // figure is fixed at "0.00"; otherwise balance is main and bind_balance is
            // unavailable.
            if (TextUtils.isEmpty(SpUtils.getString(this, "phone", ""))) {
                // Values go through their string form into BigDecimal and are truncated, not
                // rounded, to two places; for example 12.349 becomes 12.34.
                balance = new BigDecimal(String.valueOf(result.data.bind_balance))
                        .setScale(2, BigDecimal.ROUND_DOWN);
                balanceText.setText(String.valueOf(balance));
                notUseBalanceText.setText("0.00");
            } else {
                bindBalance = new BigDecimal(String.valueOf(result.data.bind_balance))
                        .setScale(2, BigDecimal.ROUND_DOWN); // 绑定余额
                balance = new BigDecimal(String.valueOf(result.data.balance))
                        .setScale(2, BigDecimal.ROUND_DOWN); // 余额
                balanceText.setText(String.valueOf(balance));
                notUseBalanceText.setText(bindBalance.toString());
            }
        }
    }

    public void openRecharge() {
        Intent intent = new Intent(this, RechargeActivity.class);
        startActivityForResult(intent, REQUEST_RECHARGE); // 打开充值页面
    }

    /**
     * Rereads finish_user_info; when it is "0" or missing, the user is offered UserInfoActivity
     * instead of the withdrawal screen.
     */
    public void openDrawCash() {
        finishUserInfo = SpUtils.getString(getApplicationContext(), "finish_user_info", "0");
        if (finishUserInfo == null || finishUserInfo.equals("0")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).setPositiveButton("前去完善", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(MyWalletActivity.this, UserInfoActivity.class);
                    startActivityForResult(intent, REQUEST_USER_INFO);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setTitle("提示");
            dialog.setMessage("完善个人信息后，便可提现");
            dialog.show();
        } else {
            // Both balances are passed as strings; a success status from that screen triggers
            // requestBalance in onActivityResult.
            Intent intent = new Intent(this, DrawCashActivity.class);
            intent.putExtra("balance", String.valueOf(balance));
            intent.putExtra("bind_balance", String.valueOf(bindBalance));
            startActivityForResult(intent, REQUEST_DRAW_CASH); // 打开提现页面
        }
    }

    /**
     * Asks the server whether a pay password is set and branches on the integer status. 1 offers
     * to set one, 2 and 3 continue to the profile check and withdrawal, 0 toasts the server
     * message, -1 offers the login screen, and any other value does nothing.
     */
    public void checkPayPassword() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        final String url = ConstantValue.serverUrl + "/user/isSettingPayPassword.do";
        MultipartBody.Builder formData = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        formData.addFormDataPart("user_id", userId);
        formData.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, formData, new OkHttpUtil.HttpCallBack(MyWalletActivity.this) {
            @Override
            public void onError(String msg) {
                Log.i("error", msg);
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                // Status 1: a custom dialog whose confirm button opens SettingPayPasswordActivity.
                if (result.status == 1) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(MyWalletActivity.this).create();
                    View view = View.inflate(getApplicationContext(), R.layout.dialog_setting_password, null);
                    alertDialog.setView(view);
                    TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                    TextView sure = (TextView) view.findViewById(R.id.tv_sure);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            openSetPayPassword();
                        }
                    });
                    alertDialog.show();
                } else if (result.status == 2) {
                    // Status 2 performs the same profile check as openDrawCash, so when the flag
                    // is set, openDrawCash finds it set again and goes straight to
                    // DrawCashActivity.
                    finishUserInfo = SpUtils.getString(getApplicationContext(), "finish_user_info", "0");
                    if (finishUserInfo == null || finishUserInfo.equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyWalletActivity.this);
                        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("前去完善", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MyWalletActivity.this, UserInfoActivity.class);
                                startActivityForResult(intent, REQUEST_USER_INFO);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("提示");
                        dialog.setMessage("完善个人信息后，便可提现");
                        dialog.show();
                    } else {
                        openDrawCash();
                    }
                } else if (result.status == 0) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                } else if (result.status == -1) {
                    // Status -1 reuses the password dialog layout, but its confirm button opens
                    // LoginActivity with startActivity, so no result comes back to this screen.
                    final AlertDialog alertDialog = new AlertDialog.Builder(MyWalletActivity.this).create();
                    View view = View.inflate(getApplicationContext(), R.layout.dialog_setting_password, null);
                    alertDialog.setView(view);
                    TextView cancel = (TextView) view.findViewById(R.id.tv_cancel);
                    TextView sure = (TextView) view.findViewById(R.id.tv_sure);
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    sure.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                            Intent intent = new Intent(MyWalletActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    });
                    alertDialog.show();
                } else if (result.status == 3) {
                    // Status 3 is handled exactly like status 2.
                    finishUserInfo = SpUtils.getString(getApplicationContext(), "finish_user_info", "0");
                    if (finishUserInfo == null || finishUserInfo.equals("0")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyWalletActivity.this);
                        builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).setPositiveButton("前去完善", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MyWalletActivity.this, UserInfoActivity.class);
                                startActivityForResult(intent, REQUEST_USER_INFO);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.setTitle("提示");
                        dialog.setMessage("完善个人信息后，便可提现");
                        dialog.show();
                    } else {
                        openDrawCash();
                    }
                }
            }
        });
    }

    /**
     * Launched with code 1 and a "notSetting" status extra; the branch for result code 1 below
     * handles what it returns.
     */
    public void openSetPayPassword() {
        Intent intent = new Intent(this, SettingPayPasswordActivity.class);
        intent.putExtra("status", "notSetting");
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A recharge result refreshes the balance only when its "status" string equals "9000".
        if (resultCode == REQUEST_RECHARGE && data != null) {
            String payState = data.getStringExtra("status"); // 支付状态
            if (payState.equals("9000"))
                requestBalance();
        }
        // A withdrawal result refreshes the balance only when its status is "success".
        if (resultCode == REQUEST_DRAW_CASH && data != null) {
            String status = data.getStringExtra("status");
            if (status.equals("success"))
                requestBalance();
        }
        // This branch opens DrawCashActivity for a result and passes the same balance extras as
        // openDrawCash.
        if ((resultCode == 2 || resultCode == REQUEST_USER_INFO) && data != null) {
            boolean status = data.getBooleanExtra("status", false);
            if (status) {
                // Only the field is updated here; the stored preference is not, so later checks
                // that reread it still see the stored value.
                finishUserInfo = "1";
                Intent intent = new Intent(this, DrawCashActivity.class);
                intent.putExtra("balance", String.valueOf(balance));
                intent.putExtra("bind_balance", String.valueOf(bindBalance));
                startActivityForResult(intent, REQUEST_DRAW_CASH); // 打开提现页面
            }
        }
        // A login result records whether login changed and takes finish_user_info from the extra.
        // getStringExtra gives null when the extra is absent, which the withdrawal checks treat as
        // an incomplete profile.
        if (resultCode == REQUEST_LOGIN && data != null) {
            loginChanged = data.getBooleanExtra("status", false);
            finishUserInfo = data.getStringExtra("finish_user_info");
            if (loginChanged) {
                requestBalance();
            }
        }
        // Result code 1 with an int "status" of 1 leads straight to the profile-completion prompt,
        // not to withdrawal.
        if (resultCode == 1 && data != null) {
            boolean status = data.getIntExtra("status", 0) == 1;
            if (status) {
                // The "later" button only dismisses, while the other button opens
                // UserInfoActivity, whose result code 6 or 2 with a true status continues to
                // DrawCashActivity through the branch above.
                AlertDialog.Builder builder = new AlertDialog.Builder(MyWalletActivity.this);
                builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("前去完善", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MyWalletActivity.this, UserInfoActivity.class);
                        startActivityForResult(intent, REQUEST_USER_INFO);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.setTitle("提示");
                dialog.setMessage("完善个人信息后，便可提现");
                dialog.show();
            }
        }
    }
}
