/*
 * Offers a choice of specialized or common invoice type inside an InvoiceHeadActivity, which must
 * be the host because onCreateView casts to that type. Picking a row reports the choice to the
 * activity, then closes the type panel and its background. Cancel closes both without reporting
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

public class InvoiceTypeSelectFragment extends Fragment{
    private View rootView;
    private InvoiceHeadActivity activity;

    private RelativeLayout cancelLayout;
    private RelativeLayout specializedLayout;
    private RelativeLayout commonLayout;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (InvoiceHeadActivity)getActivity();
        rootView = inflater.inflate(R.layout.fragment_invoice_type_select,null);


        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        specializedLayout = (RelativeLayout) rootView.findViewById(R.id.rl_specialized_invoice);
        commonLayout = (RelativeLayout) rootView.findViewById(R.id.rl_common_invoice);


        bindListeners();
        return rootView;
    }


    public void bindListeners(){
        // Cancel leaves the activity's current invoice type as it was.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideInvoiceTypePanel();
                activity.hideBackground();
            }
        });
        // Specialized passes false and common passes true to setInvoiceType. The value is set
        // before the panel and background are hidden.
        specializedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setInvoiceType(false);
                activity.hideInvoiceTypePanel();
                activity.hideBackground();
            }
        });
        commonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setInvoiceType(true);
                activity.hideInvoiceTypePanel();
                activity.hideBackground();
            }
        });
    }
}
