/*
 * Shows a six-digit payment password pad for a GoodsBuyActivity host and, once six digits are
 * entered, posts them with the current goods order id to the server's goods payment endpoint. Each
 * digit key appends to pressedDigits. updatePointsVisibility mirrors the list's size in six dot
 * images, and onPasswordComplete joins the digits and hands them to submitPayment. The request
 * callback then branches on the returned status code. The submitting flag is shared between
 * onPasswordComplete and the callbacks so that only one request is pending at a time. A stored
 * fault counter is reset when the last recorded fault is over a day old, and by several status
 * outcomes.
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
import com.torsaren.miaoxiaoguanggao.activity.GoodsBuyActivity;
import com.torsaren.miaoxiaoguanggao.activity.GoodsOrderDetailActivity;
import com.torsaren.miaoxiaoguanggao.activity.ModifyPasswordInputCodeActivity;
import com.torsaren.miaoxiaoguanggao.entity.PayOrder;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.MultipartBody;

public class InputBuyGoodsPwdFragment extends Fragment {
    //根view
    private View rootView;
    //所属Activity
    private GoodsBuyActivity activity;
    //中间留空
    private LinearLayout holderLayout;
    //有description
    private RelativeLayout descLayout;
    //底部留空
    private LinearLayout thirdHeightLayout;
    //键盘Layout
    private RelativeLayout keyboardLayout;
    //后退按钮
    private ImageView backButton;
    //输入密码点的view
    private ImageView firstPoint;
    private ImageView secondPoint;
    private ImageView thirdPoint;
    private ImageView fourthPoint;
    private ImageView fifthPoint;
    private ImageView sixthPoint;
    //数字键
    private TextView oneKey;
    private TextView twoKey;
    private TextView threeKey;
    private TextView fourKey;
    private TextView fiveKey;
    private TextView sixKey;
    private TextView sevenKey;
    private TextView eightKey;
    private TextView nineKey;
    private TextView zeroKey;
    //删除键
    private RelativeLayout deleteLayout;
    //忘记密码Layout
    private RelativeLayout forgetPasswordLayout;
    //忘记密码view
    private TextView forgetPasswordView;
    /**
     * Digits entered so far, in order. The key handlers keep it at six entries or fewer, which is
     * exactly the range updatePointsVisibility handles.
     */
    private List<Integer> pressedDigits = new ArrayList<>();
    /**
     * Loaded from SpUtils by checkFaultTimes. Later resets are written straight to storage and do
     * not touch this field.
     */
    private int faultTimes = 0;
    /**
     * True from the moment a six-digit password is sent until onError or onSuccessData runs. It
     * blocks a second submission triggered by extra key events.
     */
    private boolean submitting = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the fragment to be attached to a GoodsBuyActivity; any other host
        // throws ClassCastException here.
        activity = (GoodsBuyActivity) getActivity();
        // Inflated without a parent, so the layout's root parameters are not resolved against
        // container.
        rootView = inflater.inflate(R.layout.input_pay_password,null);
        // Views must be looked up before setListeners, because the listeners dereference these
        // fields.
        findViews();
        checkFaultTimes();
        setListeners();
        return rootView;
    }


    public void findViews() {
        backButton = rootView.findViewById(R.id.iv_back);
        holderLayout = rootView.findViewById(R.id.ll_holder);
        descLayout = rootView.findViewById(R.id.rl_desc);
        thirdHeightLayout = rootView.findViewById(R.id.ll_third_height);
        keyboardLayout = rootView.findViewById(R.id.rl_key_board);
        firstPoint = rootView.findViewById(R.id.iv_first_point);
        secondPoint = rootView.findViewById(R.id.iv_second_point);
        thirdPoint = rootView.findViewById(R.id.iv_third_point);
        fourthPoint = rootView.findViewById(R.id.iv_fourth_point);
        fifthPoint = rootView.findViewById(R.id.iv_fifth_point);
        sixthPoint = rootView.findViewById(R.id.iv_sixth_point);
        oneKey = rootView.findViewById(R.id.tv_one);
        twoKey = rootView.findViewById(R.id.tv_two);
        threeKey = rootView.findViewById(R.id.tv_three);
        fourKey = rootView.findViewById(R.id.tv_four);
        fiveKey = rootView.findViewById(R.id.tv_five);
        sixKey = rootView.findViewById(R.id.tv_six);
        sevenKey =  rootView.findViewById(R.id.tv_seven);
        eightKey =  rootView.findViewById(R.id.tv_eight);
        nineKey =  rootView.findViewById(R.id.tv_nine);
        zeroKey =  rootView.findViewById(R.id.tv_zero);
        deleteLayout =  rootView.findViewById(R.id.rl_back);
        forgetPasswordLayout =  rootView.findViewById(R.id.rl_forget_password);
        forgetPasswordView =  rootView.findViewById(R.id.tv_forget_password);
    }

    public void checkFaultTimes() {
        //错误日期
        String notes =  SpUtils.getString(getContext(),"lastFaultTime","0");
        //当前日期
        Date now = new Date();
        Log.i("now",notes);
        long time = now.getTime();
        // lastFaultTime must parse as a long of epoch milliseconds. When it is more than
        // 86,400,000 ms (24 h) older than now, the stored counter is set back to 0 before being
        // read. With the default "0" the difference is the whole current epoch time, so a device
        // with no recorded fault always takes the reset.
        if (time - Long.parseLong(notes) > 1000 * 60 * 60 * 24){
            SpUtils.setInt(getContext(),"faultTimes",0);
        }
        faultTimes =  SpUtils.getInt(getContext(),"faultTimes",0);
        Log.i("FAULTTIMES",notes);
    }

    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the digits and hides all six dots before asking the host to hide this
                // input, so the pad starts empty the next time it is shown.
                pressedDigits.clear();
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
                activity.hidePasswordInput();
            }
        });

        // Even listeners that do nothing make a view clickable. Taps on these four areas are
        // therefore consumed here rather than reaching views underneath.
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




        keyboardLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });



        // Only logs. Opening the reset screen is handled by the text view's listener below.
        forgetPasswordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("hahah","jjjj");
            }
        });

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("hahah","jjjj");
                // Opens ModifyPasswordInputCodeActivity on top of the host, leaving the pad state
                // as it is.
                Intent intent = new Intent(getActivity(), ModifyPasswordInputCodeActivity.class);
                startActivity(intent);
            }
        });

        oneKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Presses are ignored once six digits are held, which keeps the list within 0..6.
                // All ten digit keys follow this same append, redraw, check sequence.
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(1);
                updatePointsVisibility();
                // Acts only when this press supplied the sixth digit.
                onPasswordComplete();
            }
        });

        twoKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(2);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        threeKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(3);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        fourKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(4);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        fiveKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(5);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        sixKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(6);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        sevenKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(7);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        eightKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(8);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        nineKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(9);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });

        zeroKey.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressedDigits.size() >= 6) return;
                pressedDigits.add(0);
                updatePointsVisibility();
                onPasswordComplete();
            }
        });


        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing on an empty list, so delete can never take the size below zero.
                if (pressedDigits.size() > 0) {
                    pressedDigits.remove(pressedDigits.size()-1);
                    updatePointsVisibility();
                }
            }
        });

    }


    /**
     * Updates the dots step by step instead of redrawing all six: case n shows dot n and hides dot
     * n+1. This is correct only because each add or delete changes the size by exactly one.
     * Example: deleting from 3 digits gives size 2, which shows the second dot and hides the
     * third; typing back to 3 shows the third and hides the fourth.
     */
    public void updatePointsVisibility() {
        switch (pressedDigits.size()) {
            // At zero only the first dot needs hiding, since reaching size 1 already hid the
            // second.
            case 0 :
                firstPoint.setVisibility(View.INVISIBLE);
                break;
            case 1 :
                firstPoint.setVisibility(View.VISIBLE);
                secondPoint.setVisibility(View.INVISIBLE);
                break;
            case 2 :
                secondPoint.setVisibility(View.VISIBLE);
                thirdPoint.setVisibility(View.INVISIBLE);
                break;
            case 3 :
                thirdPoint.setVisibility(View.VISIBLE);
                fourthPoint.setVisibility(View.INVISIBLE);
                break;
            case 4 :
                fourthPoint.setVisibility(View.VISIBLE);
                fifthPoint.setVisibility(View.INVISIBLE);
                break;
            case 5 :
                fifthPoint.setVisibility(View.VISIBLE);
                sixthPoint.setVisibility(View.INVISIBLE);
                break;
            case 6 :
                sixthPoint.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Joins the digits in entry order, so [1,2,3,4,5,6] becomes "123456".
     */
    public void onPasswordComplete() {
        if (pressedDigits.size() == 6) {
            String password = "";
            for (int i = 0; i < pressedDigits.size(); i++) {
                password += String.valueOf(pressedDigits.get(i));
            }
            // The join happens before this check, but nothing is sent while an earlier request is
            // still pending.
            if (submitting) return;
            submitting = true;
            submitPayment(password);
        }
    }

    public void submitPayment(String pwd) {
        String url = ConstantValue.serverUrl + "/goods/doPayByBalance.do";
        String token = SpUtils.getString(getContext(),"token","");
        String userId = SpUtils.getString(getContext(),"userid","");
        // The plain digits are not sent. CommonUtils.encryptPassword combines them with the stored
        // token, and that result goes into pay_password.
        String encryptPwd = CommonUtils.encryptPassword(pwd,token);
        OkHttpUtil okHttpUtil = new OkHttpUtil(activity);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // The host's buy result and its data must already be present, since the order id is read
        // from them at submit time.
        builder.addFormDataPart("goods_order_id",activity.getBuyGoodsResult().data.goods_order_id);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("pay_password",encryptPwd);
        builder.addFormDataPart("token",token);
        okHttpUtil.postForm(url,builder,new OkHttpUtil.HttpCallBack(activity){
            @Override
            public void onError(String message) {
                // On failure the flag is reset and the pad is emptied, so the user can type a
                // fresh six digits.
                submitting = false;
                pressedDigits.clear();
                clearPoints();
            }

            @Override
            public void onSuccessData(String data) {
                submitting = false;
                Log.i("result", data);
                Gson gson = new Gson();
                // Each status test below is checked in turn. 7, 5, 4 and 3 are separate ifs, while
                // 2, 1, 0 and -1 form one else-if chain.
                PayOrder order = gson.fromJson(data,PayOrder.class);
                // Status 7 clears the digits and dots and shows the server's message.
                if(order.status == 7) {
                    pressedDigits.clear();
                    clearPoints();
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
               }
                // Status 5 does the same and also resets the stored fault counter.
                if (order.status == 5) {
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
                    pressedDigits.clear();
                    clearPoints();
                    SpUtils.setInt(getContext(),"faultTimes",0);
                }
                // Status 4 shows the message and clears the pad without touching the counter.
                if (order.status == 4) {
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
                    pressedDigits.clear();
                    clearPoints();
                }
                // Status 3 clears the pad and opens a wrong-password dialog instead of a toast.
                if (order.status == 3) {
                    pressedDigits.clear();
                    clearPoints();
                    String msg = order.msg;
                    // msg is expected to hold two comma-separated parts, the second an integer
                    // count. The dialog reports 4 minus that count as the chances left. Example:
                    // "text,1" gives "text还有3次机会".
                    String[] msgArray = msg.split(",");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle("密码错误");
                    builder.setMessage(msgArray[0] + "还有" + (4 - Integer.parseInt(msgArray[1]) ) + "次机会");
                    // The negative button only dismisses, leaving the emptied pad ready for
                    // another try.
                    builder.setNegativeButton("继续尝试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The positive button opens the same password reset screen as the
                    // forget-password link.
                    builder.setPositiveButton("找回密码", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(activity, ModifyPasswordInputCodeActivity.class);
                            startActivity(intent);
                        }
                    });
                    builder.create().show();
                } if (order.status == 2) {
                    // Status 2 shows the message, clears the pad and resets the stored fault
                    // counter.
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
                    pressedDigits.clear();
                    clearPoints();
                    SpUtils.setInt(getContext(),"faultTimes",0);
                } else if (order.status == 1) {
                    //支付成功
                    SpUtils.setInt(getContext(),"faultTimes",0);
                    // On success the goods order data goes to the detail screen as a Serializable
                    // inside a bundle stored under goods_order_bundle. A paysuccess flag is saved
                    // and the host activity is finished.
                    Intent intent = new Intent(activity,GoodsOrderDetailActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods_order",activity.getBuyGoodsResult().data);
                    intent.putExtra("goods_order_bundle",bundle);
                    startActivity(intent);
                    SpUtils.setBoolean(getContext(), "paysuccess", true);
                    activity.finish();
                }
                else if (order.status == 0) {
                    // Status 0 shows the message, clears the pad and resets the stored fault
                    // counter.
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
                    pressedDigits.clear();
                    clearPoints();
                    SpUtils.setInt(getContext(),"faultTimes",0);
                }
                else if (order.status == -1) {
                    // Status -1 only shows the message. The six digits stay, so the digit keys do
                    // nothing until delete or back removes some.
                    Toast.makeText(getContext(),order.msg,Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Hides all six dots. Callers clear pressedDigits alongside it so the dots and the list stay
     * in step.
     */
    public void clearPoints() {
        firstPoint.setVisibility(View.INVISIBLE);
        secondPoint.setVisibility(View.INVISIBLE);
        thirdPoint.setVisibility(View.INVISIBLE);
        fourthPoint.setVisibility(View.INVISIBLE);
        fifthPoint.setVisibility(View.INVISIBLE);
        sixthPoint.setVisibility(View.INVISIBLE);
    }
    
}
