/*
 * Builds a sheet of navigation choices inside an AdDetailActivity and passes each choice on to
 * that activity. onCreateView casts the host, inflates fragment_map_select and then wires the
 * rows, so the host must be an AdDetailActivity and setupMapButtons must run only after rootView
 * is set. Three app rows are made visible when the installed-package list from
 * CommonUtils.getApkList mentions their package. The fourth row and the cancel text are wired in
 * every case. Beyond that visibility check, all behaviour lives in the host's methods.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class MapSelectFragment extends Fragment {
    /**
     * Weak handle to the host, read by most click handlers at click time; the cancel handler uses
     * the strong activity field below instead.
     */
    WeakReference<AdDetailActivity> activityRef;
    private View rootView;
    private AdDetailActivity activity;
    private TextView cancelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast throws ClassCastException if this fragment is attached to any other activity,
        // before anything is inflated.
        activity = (AdDetailActivity) getActivity();
        activityRef = new WeakReference<>(activity);
        rootView = inflater.inflate(R.layout.fragment_map_select, null);
        setupMapButtons();
        return rootView;
    }

    public void setupMapButtons() {
        cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        RelativeLayout amapLayout = (RelativeLayout) rootView.findViewById(R.id.rl_amap);
        RelativeLayout bmapLayout = (RelativeLayout) rootView.findViewById(R.id.rl_bmap);
        RelativeLayout tmapLayout = (RelativeLayout) rootView.findViewById(R.id.rl_tmap);
        RelativeLayout naviLayout = (RelativeLayout) rootView.findViewById(R.id.rl_my_navi);
        List<String> apkList = CommonUtils.getApkList(activityRef.get().getApplicationContext());
        // Each entry is matched by case-sensitive substring, so a row turns visible as soon as any
        // one entry contains its package text. Rows are only ever made visible here and never
        // hidden, so an empty list leaves all three as the layout declares them.
        for (int i = 0; i < apkList.size(); i++) {
            if (apkList.get(i).contains("com.autonavi.minimap")) {
                amapLayout.setVisibility(View.VISIBLE);
            }
            if (apkList.get(i).contains("com.baidu.BaiduMap")) {
                bmapLayout.setVisibility(View.VISIBLE);
            }
            if (apkList.get(i).contains("com.tencent.map")) {
                tmapLayout.setVisibility(View.VISIBLE);
            }
        }

        amapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this row shows a toast, and it does so before handing off to the host.
                ToastUtil.show(activityRef.get(), "开启高德地图");
                activityRef.get().openAmapRoute();
            }
        });
        bmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().openBaiduMap();
            }
        });
        tmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().openQqMap();
            }
        });
        naviLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().initLocation();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel starts no navigation; it hides the chooser first and the background
                // holder second.
                activity.hideMapSelect();
                activity.hideBackgroundHolder();
            }
        });
    }
}
