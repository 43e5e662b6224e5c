/*
 * Collects a six-digit payment password through an on-screen keypad and pays for an ad from the
 * account balance. Each digit key appends to enteredDigits, and updatePointViews shows one filled
 * dot per digit. When the sixth digit lands, submitIfComplete joins the digits and payByBalance
 * posts the encrypted password with the ad id and token. The server's status code then decides
 * what happens next: the entry is cleared, the stored fault count is reset, a retry dialog is
 * shown, or the result screen opens. The host must be a PayActivity, and a day-scoped fault count
 * is loaded from SpUtils storage when the view is created.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.ModifyPasswordInputCodeActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayLeafletResultActivity;
import com.torsaren.miaoxiaoguanggao.entity.PayOrder;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;

/**
 * Entry state lives in instance fields, so a new instance starts with no digits and no request
 * pending.
 */
public class InputPwdFragment extends Fragment {

    private View rootView;

    /**
     * Host activity, cast in onCreateView; it supplies adId for the payment form and
     * hidePasswordPanel, and is the context for the HTTP helper and dialogs.
     */
    private PayActivity payActivity;

    private ImageView backImage;
    private LinearLayout holderLayout;
    private RelativeLayout descLayout;
    private LinearLayout thirdHeightLayout;
    private RelativeLayout keyBoardLayout;

    /**
     * One dot per entered digit; updatePointViews and clearPointViews switch them between VISIBLE
     * and INVISIBLE.
     */
    private ImageView firstPoint,secondPoint,thirdPoint,fourthPoint,fifthPoint,sixthPoint;

    private TextView oneText,twoText,threeText,fourText,fiveText,sixText,sevenText,eightText,nineText,zeroText;

    private RelativeLayout backLayout;

    /**
     * Digits in the order typed; the keypad handlers keep it at six or fewer, and reaching six
     * triggers submission.
     */
    private List<Integer> enteredDigits = new ArrayList<Integer>();

    private RelativeLayout forgetPasswordLayout;

    private TextView forgetPasswordText;

    // 存储密码错误的次数
    private int faultCount = 0;

    /**
     * Set just before a payment request and cleared in both of its callbacks, so a second request
     * cannot start while one is pending.
     */
    private boolean isSubmitting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the host is a PayActivity.
        payActivity = (PayActivity) getActivity();
        rootView = inflater.inflate(R.layout.input_pay_password,null);
        // Views must be found before bindListeners attaches handlers to them.
        initViews();

        checkFaultTimes();

        bindListeners();


        return rootView;
    }

    public void initViews(){
        backImage = (ImageView) rootView.findViewById(R.id.iv_back);
        holderLayout = (LinearLayout) rootView.findViewById(R.id.ll_holder);
        descLayout = (RelativeLayout) rootView.findViewById(R.id.rl_desc);
        thirdHeightLayout = (LinearLayout) rootView.findViewById(R.id.ll_third_height);
        keyBoardLayout = (RelativeLayout) rootView.findViewById(R.id.rl_key_board);
        firstPoint = (ImageView) rootView.findViewById(R.id.iv_first_point);
        secondPoint = (ImageView) rootView.findViewById(R.id.iv_second_point);
        thirdPoint = (ImageView) rootView.findViewById(R.id.iv_third_point);
        fourthPoint = (ImageView) rootView.findViewById(R.id.iv_fourth_point);
        fifthPoint = (ImageView) rootView.findViewById(R.id.iv_fifth_point);
        sixthPoint = (ImageView) rootView.findViewById(R.id.iv_sixth_point);
        oneText = (TextView) rootView.findViewById(R.id.tv_one);
        twoText = (TextView) rootView.findViewById(R.id.tv_two);
        threeText = (TextView) rootView.findViewById(R.id.tv_three);
        fourText = (TextView) rootView.findViewById(R.id.tv_four);
        fiveText = (TextView) rootView.findViewById(R.id.tv_five);
        sixText = (TextView) rootView.findViewById(R.id.tv_six);
        sevenText = (TextView) rootView.findViewById(R.id.tv_seven);
        eightText = (TextView) rootView.findViewById(R.id.tv_eight);
        nineText = (TextView) rootView.findViewById(R.id.tv_nine);
        zeroText = (TextView) rootView.findViewById(R.id.tv_zero);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        forgetPasswordLayout = (RelativeLayout) rootView.findViewById(R.id.rl_forget_password);
        forgetPasswordText = (TextView) rootView.findViewById(R.id.tv_forget_password);
    }


    /**
     * Resets the stored fault counter when the last recorded fault is more than a day old, then
     * loads the counter into faultCount. The limit is 3600 * 24 * 1000 = 86,400,000 ms. With no
     * stored time the default "0" is used, so now minus 0 exceeds a day and the counter is set to
     * 0. A stored value that is not a number makes Long.parseLong throw NumberFormatException.
     */
    public void checkFaultTimes(){
        String lastFaultTime = SpUtils.getString(getContext(),"lastFaultTime","0");
        Date date = new Date();
        Log.i("now",lastFaultTime);
        if(date.getTime() - Long.parseLong(lastFaultTime) > 3600 * 24 * 1000){
            SpUtils.setInt(getContext(),"faultTimes",0);
        }
        faultCount = SpUtils.getInt(getContext(),"faultTimes",0);
        Log.i("FAULTTIMES",lastFaultTime);
    }



    public void bindListeners(){
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the list means reopening the panel starts from zero digits; the dots
                // are hidden to match before the host hides the panel.
                enteredDigits.clear();
                // Click handlers already run on the UI thread, so runOnUiThread runs this block
                // immediately.
                payActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firstPoint.setVisibility(View.INVISIBLE);
                        secondPoint.setVisibility(View.INVISIBLE);
                        thirdPoint.setVisibility(View.INVISIBLE);
                        fourthPoint.setVisibility(View.INVISIBLE);
                        fifthPoint.setVisibility(View.INVISIBLE);
                        sixthPoint.setVisibility(View.INVISIBLE);
                    }
                });
                payActivity.hidePasswordPanel();

            }
        });


        // Empty listeners make these panel areas clickable, so taps on them are consumed here and
        // do not reach views behind the panel.
        holderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });
        descLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // do nothing
            }
        });

        thirdHeightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        keyBoardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });


        // A tap on this row outside its text only logs; the text view below is what opens the
        // forgot-password screen.
        forgetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("hahah","jjjj");

            }
        });


        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("hahah","jjjj");
                // 跳转到 忘记密码界面
                Intent toModifyPasswordInputCode = new Intent(getActivity(), ModifyPasswordInputCodeActivity.class);
                startActivity(toModifyPasswordInputCode);
            }
        });


        // Every digit key follows the same steps: ignore the tap once six digits are held, append
        // the digit, update the dots, then submit if that was the sixth digit.
        oneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(1);
                updatePointViews();
                submitIfComplete();
            }
        });


        twoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(2);
                updatePointViews();
                submitIfComplete();
            }
        });

        threeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(3);
                updatePointViews();
                submitIfComplete();
            }
        });

        fourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(4);
                updatePointViews();
                submitIfComplete();
            }
        });

        fiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(5);
                updatePointViews();
                submitIfComplete();
            }
        });

        sixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(6);
                updatePointViews();
                submitIfComplete();
            }
        });

        sevenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(7);
                updatePointViews();
                submitIfComplete();
            }
        });


        eightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(8);
                updatePointViews();
                submitIfComplete();
            }
        });

        nineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(9);
                updatePointViews();
                submitIfComplete();
            }
        });


        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() >= 6){ return; }
                enteredDigits.add(0);
                updatePointViews();
                submitIfComplete();
            }
        });



        // Backspace removes the last digit; on an empty list it does nothing, so the size never
        // goes below zero.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(enteredDigits.size() > 0){
                    enteredDigits.remove(enteredDigits.size() - 1);
                    updatePointViews();
                }
            }
        });


    }

    //更新密码视图
    public void updatePointViews(){
        // Only the dot at the new count and the one after it change. That is enough because each
        // key press moves the count by exactly one. Example: deleting from 3 digits gives size 2,
        // so the second dot stays shown and the third is hidden. Clearing many digits at once goes
        // through clearPointViews instead.
        switch (enteredDigits.size()){
            case 0:
                firstPoint.setVisibility(View.INVISIBLE);
                break;
            case 1:
                firstPoint.setVisibility(View.VISIBLE);
                secondPoint.setVisibility(View.INVISIBLE);
                break;
            case 2:
                secondPoint.setVisibility(View.VISIBLE);
                thirdPoint.setVisibility(View.INVISIBLE);
                break;
            case 3:
                thirdPoint.setVisibility(View.VISIBLE);
                fourthPoint.setVisibility(View.INVISIBLE);
                break;
            case 4:
                fourthPoint.setVisibility(View.VISIBLE);
                fifthPoint.setVisibility(View.INVISIBLE);
                break;
            case 5:
                fifthPoint.setVisibility(View.VISIBLE);
                sixthPoint.setVisibility(View.INVISIBLE);
                break;
            case 6:
                sixthPoint.setVisibility(View.VISIBLE);
                break;
        }
    }


    /**
     * Joins the digits into a string, so [1,2,3,4,5,6] becomes "123456". It then starts
     * payByBalance unless a request is already pending.
     */
    public void submitIfComplete() {
        if(enteredDigits.size() == 6){
            String enteredPwd = "";
            for (int i = 0; i < enteredDigits.size(); i++) {
                enteredPwd += String.valueOf(enteredDigits.get(i));
            }

            if(isSubmitting){
                return;
            }

            isSubmitting = true;
            payByBalance(enteredPwd);
        }
    }

    /**
     * Posts a multipart form to /pay/doPayByBalance.do with the ad id, the password encrypted with
     * the login token by CommonUtils.encryptPassword, and the token itself. The reply is parsed
     * into a PayOrder and handled by its status code.
     */
    public void payByBalance(final String password) {
        String url = ConstantValue.serverUrl + "/pay/doPayByBalance.do";
        String token = SpUtils.getString(getContext(), "token", "");
        String encryptStr = CommonUtils.encryptPassword(password,token);

        OkHttpUtil okHttpUtil = new OkHttpUtil(payActivity);

        MultipartBody.Builder  multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        // adId is read from the host activity at the moment of submission.
        multipartBuilder.addFormDataPart("ad_id",payActivity.adId);
        multipartBuilder.addFormDataPart("pay_password",encryptStr);
        multipartBuilder.addFormDataPart("token",token);
        okHttpUtil.postForm(url, multipartBuilder, new OkHttpUtil.HttpCallBack(payActivity) {
            @Override
            public void onSuccessData(String result) {
                // Cleared first so that later keypad input can submit again, whatever status comes
                // back.
                isSubmitting = false;

                Log.i("result",result);
                Gson gson = new Gson();
                PayOrder payOrder = gson.fromJson(result,PayOrder.class);
                // Statuses 7 and 4 show the server message and clear the entry, but leave the
                // stored fault count unchanged.
                if (payOrder.status == 7) {
                    enteredDigits.clear();
                    clearPointViews();
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                }

                if (payOrder.status == 5) {
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                    enteredDigits.clear();
                    clearPointViews();

                    // Statuses 5, 2 and 0 also reset the stored fault count to 0 after clearing
                    // the entry.
                    SpUtils.setInt(InputPwdFragment.this.getContext(), "faultTimes", 0);
                }

                if (payOrder.status == 4) {
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                    enteredDigits.clear();
                    clearPointViews();
                }

                if (payOrder.status == 3) {
                    // 密码错误：msg 为 "提示,已错误次数"
                    enteredDigits.clear();
                    clearPointViews();
                    String msg = payOrder.msg;
                    String[] messages = msg.split(",");

                    AlertDialog.Builder builder = new AlertDialog.Builder(payActivity);
                    builder.setTitle("密码错误");
                    // Remaining tries are 4 minus the count sent by the server; a second part of
                    // "1" gives 3 more. The message must contain a comma and a numeric second
                    // part, or the index or parseInt throws.
                    builder.setMessage(messages[0] + "还有" + (4 - Integer.parseInt(messages[1])) + "次机会");
                    builder.setNegativeButton("继续尝试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setPositiveButton("找回密码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 转到 ModifyPasswordInputCodeActivity
                            Intent toModifyPasswordInputCode = new Intent(payActivity, ModifyPasswordInputCodeActivity.class);
                            startActivity(toModifyPasswordInputCode);
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }

                if (payOrder.status == 2) {
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                    enteredDigits.clear();
                    clearPointViews();

                    SpUtils.setInt(InputPwdFragment.this.getContext(), "faultTimes", 0);
                }

                // On success the fault count is reset and PayLeafletResultActivity opens with
                // status "1" and payOrder.data as total_fee. The paysuccess flag is then stored as
                // true and the panel is hidden.
                if (payOrder.status == 1) {
                    SpUtils.setInt(InputPwdFragment.this.getContext(), "faultTimes", 0);

                    Intent toPayLeafletResult = new Intent(payActivity, PayLeafletResultActivity.class);
                    toPayLeafletResult.putExtra("status","1");
                    toPayLeafletResult.putExtra("total_fee",payOrder.data);
                    Log.i("total_fee",payOrder.data);
                    InputPwdFragment.this.startActivity(toPayLeafletResult);

                    SpUtils.setBoolean(InputPwdFragment.this.getContext(), "paysuccess",true);

                    payActivity.hidePasswordPanel();
                }

                if (payOrder.status == 0) {
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                    enteredDigits.clear();
                    clearPointViews();
                    SpUtils.setInt(InputPwdFragment.this.getContext(), "faultTimes", 0);
                }

                // Status -1 only shows the message and keeps all six digits. Digit keys are
                // therefore ignored until the user deletes with backspace or closes the panel.
                if (payOrder.status == -1) {
                    Toast.makeText(InputPwdFragment.this.getContext(), payOrder.msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String error) {
                // On a request error the guard is released and the entry is cleared, so the user
                // can type the password again.
                isSubmitting = false;
                enteredDigits.clear();
                clearPointViews();
            }
        });
    }

    /**
     * Posts the stored user id and token to /user/lockPay.do. Success shows a 24-hour lock notice,
     * and errors are ignored.
     */
    public void lockAccount() {
        String userId = SpUtils.getString(getContext(), "userid", "");
        String token = SpUtils.getString(getContext(), "token", "");
        String lockPayUrl = ConstantValue.serverUrl + "/user/lockPay.do";

        OkHttpUtil okHttpUtil = new OkHttpUtil(payActivity);

        MultipartBody.Builder  multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);

        okHttpUtil.postForm(lockPayUrl, multipartBuilder, new OkHttpUtil.HttpCallBack(payActivity) {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccessData(String result) {
                Toast.makeText(InputPwdFragment.this.getContext(),"账号已被锁定24小时之后再试",Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Hides all six dots at once; callers clear enteredDigits alongside it so the dots and the
     * list stay in step.
     */
    public void clearPointViews(){
        firstPoint.setVisibility(View.INVISIBLE);
        secondPoint.setVisibility(View.INVISIBLE);
        thirdPoint.setVisibility(View.INVISIBLE);
        fourthPoint.setVisibility(View.INVISIBLE);
        fifthPoint.setVisibility(View.INVISIBLE);
        sixthPoint.setVisibility(View.INVISIBLE);
    }


}
