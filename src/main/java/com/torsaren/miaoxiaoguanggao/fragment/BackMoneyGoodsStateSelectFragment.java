/*
 * Shows a panel asking whether the goods were received and sends the answer to
 * BackMoneyGoodsActivity as a fixed label string. onGoodsStateSelected receives the text itself
 * rather than a code, so editing either label changes the value the activity gets. The rows are
 * looked up in onCreateView before setClickListeners wires them.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.BackMoneyGoodsActivity;

public class BackMoneyGoodsStateSelectFragment extends Fragment {

    private View rootView;
    private BackMoneyGoodsActivity activity;
    private RelativeLayout cancelLayout;
    private RelativeLayout noGoodsLayout;
    private RelativeLayout acceptGoodsLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The host must be a BackMoneyGoodsActivity, or this cast throws ClassCastException.
        activity = (BackMoneyGoodsActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_goods_state_select, null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        noGoodsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_no_goods);
        acceptGoodsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_accept_goods);

        setClickListeners();

        return rootView;
    }

    public void setClickListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the panel and background without calling onGoodsStateSelected.
                activity.hideStatePanel();
                activity.fadeOutBackground();
            }
        });

        noGoodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the label meaning the goods were not received; the other row sends the
                // received label the same way.
                activity.onGoodsStateSelected("未收到货");
            }
        });

        acceptGoodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onGoodsStateSelected("已收到货");
            }
        });
    }
}
