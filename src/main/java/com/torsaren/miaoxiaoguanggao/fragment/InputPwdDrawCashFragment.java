/*
 * Shows a six-digit payment-password keypad on the cash-withdrawal screen and sends the withdrawal
 * request once six digits are entered. onCreateView inflates the layout, binds the views in
 * initViews, loads the stored failure count and attaches the listeners. Each digit key appends to
 * pressedNumbers, redraws the six dots through updatePasswordDots and calls submitIfComplete. At
 * six digits, drawCash reads the user id, token and amount, encrypts the password with the token,
 * and posts a multipart form to the Alipay or WeChat endpoint. It then reacts to the status code
 * the server returns. The host DrawCashActivity supplies the amount field, the two payment
 * checkboxes, and the calls that hide the panel and finish the screen.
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

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.DrawCashActivity;
import com.torsaren.miaoxiaoguanggao.activity.ModifyPasswordInputCodeActivity;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;

public class InputPwdDrawCashFragment extends Fragment {

    private View rootView;
    /**
     * Host activity, cast in onCreateView. drawCash and its callbacks read its amount field and
     * payment checkboxes, and call hidePwdPanel and finishWithSuccess on it.
     */
    private DrawCashActivity activity;

    private ImageView firstPoint;

    private ImageView secondPoint;

    private ImageView thirdPoint;

    private ImageView fourthPoint;

    private ImageView fifthPoint;

    private ImageView sixthPoint;

    private TextView oneText;

    private TextView twoText;

    private TextView threeText;

    private TextView fourText;

    private TextView fiveText;

    private TextView sixText;

    private TextView sevenText;

    private TextView eightText;

    private TextView nineText;

    private TextView zeroText;

    private RelativeLayout backLayout;

    private TextView forgetPasswordText;

    private RelativeLayout forgetPasswordLayout;

    /**
     * Digits in the order they were pressed. The key handlers keep it between zero and six
     * entries, and its size alone decides which dots show and when the request is sent.
     */
    private List<Integer> pressedNumbers = new ArrayList<Integer>();

    private ImageView backButton;

    private LinearLayout holderLayout;
    private RelativeLayout descLayout;
    private LinearLayout thirdHeightLayout;
    private RelativeLayout keyBoardLayout;

    /**
     * Failure count loaded from preferences by checkFaultTimes, which first resets the stored
     * value to zero when the last recorded failure is more than a day old.
     */
    private int faultTimes = 0;

    /**
     * Created on first use by drawCash or lockAccount, then reused by both.
     */
    private OkHttpUtil httpUtil;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by DrawCashActivity; any other host makes it
        // throw ClassCastException here.
        activity = (DrawCashActivity) getActivity();
        rootView = inflater.inflate(R.layout.input_pay_password, null);

        // Views must be bound before setListeners attaches handlers to them, or those calls would
        // dereference null fields.
        initViews();
        checkFaultTimes();
        setListeners();

        return rootView;
    }

    public void initViews() {
        backButton = (ImageView) rootView.findViewById(R.id.iv_back);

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

    public void checkFaultTimes() {
        // The stored value is a millisecond timestamp held as text. The default "0" makes the
        // elapsed time far larger than a day, so a user with no recorded failure gets the count
        // reset. A non-numeric stored value makes Long.parseLong throw NumberFormatException.
        String lastFaultTime = SpUtils.getString(getContext(), "lastFaultTime", "0");

        Date currentTime = new Date();

        Log.i("now", lastFaultTime);

        // 距上次输错超过一天则重设错误次数
        if (currentTime.getTime() - Long.parseLong(lastFaultTime) > 24 * 60 * 60 * 1000) {
            // Example: a stored 1,000,000,000 and a current 1,086,400,001 differ by 86,400,001 ms.
            // That is one more than 24*60*60*1000 = 86,400,000, so the count is reset; a
            // difference of exactly 86,400,000 would not reset it.
            SpUtils.setInt(getContext(), "faultTimes", 0);
        }

        // Read after the possible reset so the field reflects it.
        faultTimes = SpUtils.getInt(getContext(), "faultTimes", 0);
        Log.i("FAULTTIMES", lastFaultTime);
    }

    public void  setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the digits and hides every dot before hiding the panel, so the next time
                // the panel opens the entry starts empty.
                pressedNumbers.clear();
                activity.runOnUiThread(new Runnable() {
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
                activity.hidePwdPanel();
            }
        });

        // These empty listeners make the containers clickable, so taps on blank parts of the panel
        // are consumed here instead of reaching views underneath.
        holderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        descLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
        forgetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the password-recovery screen; the digits already typed stay in
                // pressedNumbers.
                Intent intent = new Intent(getActivity(), ModifyPasswordInputCodeActivity.class);
                startActivity(intent);
            }
        });

        oneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every digit key follows the same order: ignore the key once six digits are in,
                // record the digit, refresh the dots, then submit if six digits are present.
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(1);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        twoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(2);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        threeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(3);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        fourText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(4);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        fiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(5);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        sixText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(6);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        sevenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(7);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        eightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(8);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        nineText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(9);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        zeroText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedNumbers.size() >= 6) return;
                pressedNumbers.add(0);
                updatePasswordDots();
                submitIfComplete();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backspace removes the last digit only when one exists, then redraws the dots. It
                // never submits, because the count has just dropped below six.
                if (pressedNumbers.size() > 0) {
                    pressedNumbers.remove(pressedNumbers.size() - 1);
                    updatePasswordDots();
                }
            }
        });
    }

    /**
     * Only touches the dot for the newest position and the one after it, which is enough because
     * each key press changes the count by exactly one. Example: backspace from 3 to 2 shows the
     * second dot, already visible, and hides the third. Typing from 2 to 3 shows the third and
     * hides the fourth, already hidden.
     */
    public void updatePasswordDots() {
        switch (pressedNumbers.size()) {
            // At zero only the first dot needs hiding, since the count can reach zero only by
            // removing the first digit.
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
            // No later dot exists, so nothing else changes at six.
            case 6:
                sixthPoint.setVisibility(View.VISIBLE);
                break;
        }
    }

    public void submitIfComplete() {
        if (pressedNumbers.size() == 6) {
            // Joins the digits in press order, e.g. [1, 2, 0, 4, 5, 6] becomes "120456". Building
            // a string keeps a leading zero that a numeric conversion would drop.
            String password = "";

            for (int i = 0; i < pressedNumbers.size(); i++) {
                password += pressedNumbers.get(i) + "";
            }

            // Each checkbox is tested on its own. Pay type "0" selects the Alipay endpoint in
            // drawCash and "1" the WeChat one. With neither checked, no request is sent and the
            // six digits stay entered.
            if (activity.alipayCheckBox.isChecked()) {
                drawCash(password, "0");
            }

            if (activity.weixinCheckBox.isChecked()) {
                drawCash(password, "1");
            }
        }
    }

    public void drawCash(String password, String payType) {
        String userId = SpUtils.getString(activity, "userid", "");
        String token = SpUtils.getString(activity, "token", "");

        // The password leaves the device only in the form returned by CommonUtils.encryptPassword,
        // which is given the stored token along with it.
        String encryptedPassword = CommonUtils.encryptPassword(password, token);

        // When checkLogin reports false, nothing is posted and the entered digits and dots stay as
        // they are.
        if (!CommonUtils.checkLogin(getContext())) {
            return;
        }
        // The amount is sent as the raw text of the host's field, without being parsed here.
        String amount = activity.amountEditText.getText().toString();

        String url = "";

        // url stays empty for any pay type other than "0" or "1"; submitIfComplete passes only
        // those two.
        if (payType.equals("0")){
            url = ConstantValue.serverUrl + "/pay/drawCashByAliPay.do";
        }

        if (payType.equals("1")){
            url = ConstantValue.serverUrl + "/pay/drawCashByWeiPay.do";
        }

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(activity);
        }

        MultipartBody.Builder postBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        postBody.addFormDataPart("user_id", userId);
        postBody.addFormDataPart("token", token);
        postBody.addFormDataPart("total_amount", amount);
        postBody.addFormDataPart("type", payType);
        postBody.addFormDataPart("pay_password", encryptedPassword);

        httpUtil.postForm(url, postBody, new OkHttpUtil.HttpCallBack(activity) {
            @Override
            public void onError(String error) {
                // A request failure clears the entry so the user types all six digits again, then
                // shows the error text.
                Log.i("error", error);
                pressedNumbers.clear();
                clearPasswordDots();
                ToastUtil.show(activity, error);
            }

            @Override
            public void onSuccessData(String string) {
                // Each status is checked by its own if. A status not handled below, such as 4, 5
                // or 6, leaves the digits and dots as they were and shows nothing.
                BaseResult result = CommonUtils.getGson().fromJson(string, BaseResult.class);

                // Status -1 shows the message but keeps all six digits. Further digit presses are
                // then ignored until backspace or the back button clears room.
                if (result.status == -1) {
                    ToastUtil.show(activity, result.msg);
                }

                if (result.status == 0) {
                    pressedNumbers.clear();
                    clearPasswordDots();
                    ToastUtil.show(activity, result.msg);
                }

                if (result.status == 1) {
                    // On success the stored failure count is reset, the entry and amount are
                    // cleared, the panel is hidden and the host is told to finish.
                    SpUtils.setInt(InputPwdDrawCashFragment.this.getContext(), "faultTimes", 0);


                    pressedNumbers.clear();
                    clearPasswordDots();

                    activity.amountEditText.setText("");

                    ToastUtil.show(activity, result.msg);

                    activity.hidePwdPanel();

                    activity.finishWithSuccess();
                }

                if (result.status == 2) {
                    pressedNumbers.clear();
                    clearPasswordDots();

                    ToastUtil.show(activity, result.msg);
                }

                if (result.status == 3) {
                    pressedNumbers.clear();
                    clearPasswordDots();

                    // The message must hold text and an integer count separated by a comma.
                    // Without a comma, reading parts[1] throws ArrayIndexOutOfBoundsException; a
                    // non-integer count makes Integer.parseInt throw.
                    final String[] parts = result.msg.split(",");

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    dialogBuilder.setTitle("密码错误");
                    // Remaining tries are 4 minus the count. For example, the message "X,1" splits
                    // into ["X", "1"], so the dialog shows "X" followed by 3 chances.
                    dialogBuilder.setMessage(parts[0] + "还有" + (4 - Integer.parseInt(parts[1])) + "次机会");
                    dialogBuilder.setNegativeButton("继续尝试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    // The positive button opens the same password-recovery screen as the
                    // forget-password text.
                    dialogBuilder.setPositiveButton("找回密码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent intent = new Intent(activity, ModifyPasswordInputCodeActivity.class);
                            startActivity(intent);
                        }
                    });

                    AlertDialog dialog = dialogBuilder.create();
                    dialog.show();
                }


                // Status 7 clears the entry and shows the message through Toast directly, using
                // the fragment's context.
                if (result.status == 7) {
                    pressedNumbers.clear();
                    clearPasswordDots();
                    Toast.makeText(InputPwdDrawCashFragment.this.getContext(), result.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the user id and token to the lock endpoint. On success it shows a toast saying the
     * account is locked for 24 hours; errors are ignored.
     */
    public void lockAccount() {
        String userId = SpUtils.getString(getContext(), "userid", "");
        String token = SpUtils.getString(getContext(), "token", "");

        String url = ConstantValue.serverUrl + "/user/lockPay.do";

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(activity);
        }

        MultipartBody.Builder postBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        postBody.addFormDataPart("user_id", userId);
        postBody.addFormDataPart("token", token);

        httpUtil.postForm(url, postBody, new OkHttpUtil.HttpCallBack(activity) {
            @Override
            public void onSuccessData(String string) {
                Toast.makeText(InputPwdDrawCashFragment.this.getContext(), "账号已被锁定24小时之后再试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Hides all six dots whatever the count. Callers clear pressedNumbers alongside it so the list
     * and the dots stay in step.
     */
    public void clearPasswordDots() {

        firstPoint.setVisibility(View.INVISIBLE);
        secondPoint.setVisibility(View.INVISIBLE);
        thirdPoint.setVisibility(View.INVISIBLE);
        fourthPoint.setVisibility(View.INVISIBLE);
        fifthPoint.setVisibility(View.INVISIBLE);
        sixthPoint.setVisibility(View.INVISIBLE);

    }
}
