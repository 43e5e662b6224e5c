/*
 * Shows a navigation chooser hosted by MyOcupationActivity2, reusing the fragment_map_select
 * layout of the other map choosers. onCreateView casts the host into a weak reference, inflates
 * the layout and then calls setupMapButtons, which needs rootView already inflated. Each of three
 * app rows is shown when an installed-package name from CommonUtils.getApkList contains that app's
 * package text. Every click is handed to a navigateWith method, to initLocation or to the hide
 * calls on the host.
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
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.List;

public class MapStoreSelectFragment extends Fragment {
    /**
     * Package-private weak handle to the host; all five click handlers read it at click time
     * rather than holding the activity directly.
     */
    WeakReference<MyOcupationActivity2> activityRef;
    private View rootView;
    private TextView cancelButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activityRef = new WeakReference<MyOcupationActivity2>((MyOcupationActivity2) getActivity());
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
        // Package names come back as plain strings. With an empty list no row is made visible
        // here, and the three app rows keep their layout visibility.
        List<String> apkList = CommonUtils.getApkList(activityRef.get().getApplicationContext());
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
                // The toast is shown before handing off to the host; only this row shows one, and
                // the other two app rows go straight to the host.
                ToastUtil.show(activityRef.get(), "开启高德地图");
                activityRef.get().navigateWithAmap();
            }
        });
        bmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().navigateWithBaidu();
            }
        });
        tmapLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().navigateWithQQ();
            }
        });
        naviLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().initLocation();
            }
        });
        // Cancel starts nothing; it hides the chooser first and the background holder second.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get().hideMapSelect();
                activityRef.get().hideBackgroundHolder();
            }
        });
    }
}
