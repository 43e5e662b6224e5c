/*
 * Offers the same navigation chooser as the ad-detail version, but hosted by VideoActivity and
 * calling that activity's navigateTo methods and startLocating. The host is cast once in
 * onCreateView and kept only through a weak reference, which every click handler reads at click
 * time. Rows for three map apps become visible when CommonUtils.getApkList returns an entry
 * containing their package text. The navigation row and the cancel text are wired whether or not
 * any app is found.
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
import com.torsaren.miaoxiaoguanggao.activity.VideoActivity;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class MapSelectFragmentVideo extends Fragment {
    WeakReference<VideoActivity> activityRef;
    private View rootView;
    private TextView cancelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity() must already return a VideoActivity here; any other host fails the cast
        // before the view is inflated.
        activityRef = new WeakReference<VideoActivity>((VideoActivity) getActivity());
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
        // The package list is fetched once per view creation, so apps installed or removed while
        // the sheet stays open do not change which rows show.
        List<String> apkList = CommonUtils.getApkList(activityRef.get().getApplicationContext());
        for (int i = 0; i < apkList.size(); i++) {
            // This is a substring test, so an entry holding this text plus any suffix also counts
            // as a match; visibility is only raised, never lowered.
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
                ToastUtil.show(activityRef.get(), "开启高德地图");
                activityRef.get().navigateToAmap();
            }
        });
        bmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().navigateToBaiduMap();
            }
        });
        tmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().navigateToQQMap();
            }
        });
        naviLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().startLocating();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks the host to close the chooser and then its mask, in that order,
                // without starting any navigation.
                activityRef.get().hideMapSelect();
                activityRef.get().hideMask();
            }
        });
    }
}
