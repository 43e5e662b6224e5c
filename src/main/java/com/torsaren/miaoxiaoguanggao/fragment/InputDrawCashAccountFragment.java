/*
 * Inflates a draw-cash account input layout for a DrawCashActivity host, looks up its root, back,
 * confirm and account-entry views, and attaches click listeners to the root, back and confirm
 * views.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.DrawCashActivity;

public class InputDrawCashAccountFragment extends Fragment {

    private View rootView;
    private DrawCashActivity activity;
    private LinearLayout rootLayout;
    private ImageView backButton;
    private TextView sureView;
    private EditText accountInput;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the fragment to be attached to a DrawCashActivity; any other host
        // throws ClassCastException here.
        activity = (DrawCashActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_input_pay_account,null);
        // findViews must run before setListeners, which dereferences the fields it fills.
        findViews();
        init();
        setListeners();
        return rootView;
    }
    public void findViews() {
        rootLayout = rootView.findViewById(R.id.ll_root);
        backButton = rootView.findViewById(R.id.iv_back);
        sureView = rootView.findViewById(R.id.tv_sure);
        accountInput = rootView.findViewById(R.id.ed_drawCash_account);
    }
    public void init() {
    }
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // A listener on the root makes it clickable, so taps on the layout's background are
        // consumed by it.
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
}
