/*
 * Offers a choice of personal or company invoice heading inside an InvoiceHeadActivity, which must
 * be the host because onCreateView casts to that type. Picking a row reports the choice to the
 * activity, then closes the heading panel and its background. Cancel closes both without reporting
 * anything.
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
import com.torsaren.miaoxiaoguanggao.activity.InvoiceHeadActivity;

public class InvoiceHeadSelectFragment extends Fragment{
    private View rootView;
    private InvoiceHeadActivity activity;

    private RelativeLayout cancelLayout;
    private RelativeLayout personalLayout,companyLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (InvoiceHeadActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_invoice_head_type_select,null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        personalLayout = (RelativeLayout) rootView.findViewById(R.id.rl_personal);
        companyLayout = (RelativeLayout) rootView.findViewById(R.id.rl_company);

        bindListeners();

        return rootView;
    }

    public void bindListeners(){
        // Cancel leaves the activity's current heading choice as it was.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideHeadTypePanel();
                activity.hideBackground();
            }
        });

        personalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setCompanyOrPersonal(false);  // 点击了个人
                activity.hideHeadTypePanel();
                activity.hideBackground();
            }
        });
        // Company passes true to setCompanyOrPersonal, the opposite of personal. The value is set
        // before the panel and background are hidden.
        companyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setCompanyOrPersonal(true);
                activity.hideHeadTypePanel();
                activity.hideBackground();
            }
        });
    }
}
