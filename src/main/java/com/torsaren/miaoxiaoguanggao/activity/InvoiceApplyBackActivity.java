/*
 * Collects a request to send an invoice back: the user picks a reason from a sheet that slides up
 * over a fading overlay, types remarks and the shipment's carrier and tracking number, then posts
 * it all as a multipart form. The reasonShown flag is the shared state. The show and hide pairs
 * set it, the back key reads it to close the sheet before leaving, and the overlay's fade-out
 * listener reads it. Each close path calls hideBackReason before hideBackground, so the flag is
 * already false when the fade ends.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class InvoiceApplyBackActivity extends AppCompatActivity {

    private RelativeLayout backButton;
    private RelativeLayout backgroundHolder;
    private LinearLayout applyBackLayout;
    private LinearLayout backReasonLayout;
    private RelativeLayout backReasonButton;
    private TextView backReasonText;
    private RelativeLayout invoiceInfoFaultLayout;
    private RelativeLayout invoiceTypeFaultLayout;
    private RelativeLayout cancelLayout;
    private EditText backRemarksEdit;
    private EditText backLogisticsCompanyEdit;
    private EditText backLogisticsNoEdit;
    private OkHttpUtil httpUtil;
    /**
     * True while the reason sheet is open. It is set at the start of showBackReason and cleared at
     * the start of hideBackReason, before either animation runs.
     */
    private boolean reasonShown = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invoice_apply_back);
        initViews();
        // Listeners are attached after initViews because they use the view fields it fills.
        initListeners();
    }

    @Override
    public void onBackPressed() {
        // While the reason sheet is open, back closes the sheet and the overlay but keeps the
        // screen. Only a press with the sheet closed reaches the default handling that finishes
        // it.
        if (reasonShown) {
            hideBackReason();
            hideBackground();
        } else {
            super.onBackPressed();
        }
    }

    public void initViews() {
        backButton = (RelativeLayout) findViewById(R.id.rl_back);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        applyBackLayout = (LinearLayout) findViewById(R.id.ll_apply_back);
        backReasonLayout = (LinearLayout) findViewById(R.id.ll_back_reason);
        backReasonButton = (RelativeLayout) findViewById(R.id.rl_back_reason);
        backReasonText = (TextView) findViewById(R.id.tv_back_reason);
        invoiceInfoFaultLayout = (RelativeLayout) findViewById(R.id.rl_invoice_info_fault);
        invoiceTypeFaultLayout = (RelativeLayout) findViewById(R.id.rl_invoice_type_fault);
        cancelLayout = (RelativeLayout) findViewById(R.id.rl_cancel);
        backRemarksEdit = (EditText) findViewById(R.id.et_back_remarks);
        backLogisticsCompanyEdit = (EditText) findViewById(R.id.et_back_logistics_company);
        backLogisticsNoEdit = (EditText) findViewById(R.id.et_back_logistics_no);
    }

    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Opening the sheet also shows the overlay behind it. Tapping the overlay, the cancel row
        // or either reason row closes both.
        backReasonButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackReason();
                showBackground();
            }
        });
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackReason();
                hideBackground();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideBackReason();
                hideBackground();
            }
        });
        // Picking a reason only writes its label into backReasonText. submitBack later reads that
        // text as the back_reason field, so the label is the value sent.
        invoiceInfoFaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backReasonText.setText("发票信息错误");
                hideBackReason();
                hideBackground();
            }
        });
        invoiceTypeFaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backReasonText.setText("发票类型错误");
                hideBackReason();
                hideBackground();
            }
        });
        applyBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBack();
            }
        });
    }

    public void showBackReason() {
        reasonShown = true;
        // Y runs from 1 to 0 of the sheet's own height, so the sheet starts one full height below
        // its resting place and slides up over 200 ms. Fill-after keeps it at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        backReasonLayout.setAnimation(translateAnimation);
        backReasonLayout.setVisibility(View.VISIBLE);
        translateAnimation.start();
    }

    public void hideBackReason() {
        reasonShown = false;
        // Mirror of showBackReason: Y goes from 0 to 1 of the sheet's height, sliding it down out
        // of place over 200 ms.
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        translateAnimation.setDuration(200);
        backReasonLayout.setAnimation(translateAnimation);
        backReasonLayout.setVisibility(View.GONE);
        translateAnimation.start();
    }

    public void showBackground() {
        // The holder is made visible before its alpha goes from 0 to 1 over 300 ms, because a GONE
        // view would not draw the fade.
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0, 1);
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    public void hideBackground() {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1, 0);
        valueAnimator.setDuration(300);
        // The holder is hidden only when the 300 ms fade ends, and only if no sheet is open by
        // then. For example, if the user reopens the sheet 100 ms into a fade-out, reasonShown is
        // true again at the end and the overlay stays visible.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!reasonShown) {
                    backgroundHolder.setVisibility(View.GONE);
                }
            }
        });
        valueAnimator.start();
    }

    public void submitBack() {
        Intent intent = getIntent();
        // The invoice id comes from the starting Intent's invoice_id extra. User id and token come
        // from stored preferences and default to empty strings.
        String invoiceId = intent.getStringExtra("invoice_id");
        Log.i("invoice_id",invoiceId);
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl+"/invoice/applyInvoiceBack.do";

        if(httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.addFormDataPart("user_id",userId);
        multipartBodyBuilder.addFormDataPart("invoice_id", invoiceId);
        multipartBodyBuilder.addFormDataPart("token",token);
        // If no reason row was tapped, this sends whatever text the layout gave the reason label.
        // Remarks and both shipment fields are sent as typed, including when they are empty.
        multipartBodyBuilder.addFormDataPart("back_reason", backReasonText.getText().toString());
        multipartBodyBuilder.addFormDataPart("back_remarks",  backRemarksEdit.getText().toString());
        multipartBodyBuilder.addFormDataPart("back_logistics_company", backLogisticsCompanyEdit.getText().toString());
        multipartBodyBuilder.addFormDataPart("back_logistics_no", backLogisticsNoEdit.getText().toString());
        httpUtil.postForm(url, multipartBodyBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Log.i("msg",msg);
            }

            @Override
            public void onSuccessData(String json) {
                Log.i("data", json);
                Gson gson = new Gson();
                BaseResult baseResult = gson.fromJson(json,BaseResult.class);
                // Both status 1 and any other status show the server's msg as a toast, and the
                // screen stays open either way.
                if(baseResult.status.intValue() == 1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                } else {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                }
            }
        });

    }

}
