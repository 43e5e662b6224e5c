/*
 * Offers a choice between electronic and paper invoices inside an InvoiceHeadActivity, which must
 * be the host because onCreateView casts to that type. Picking a row reports the choice to the
 * activity, then closes the panel and its background. Cancel closes both without reporting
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

public class InvoiceAttributeSelectFragment extends Fragment{
    private View rootView;

    private InvoiceHeadActivity activity;

    private RelativeLayout cancelLayout;

    private RelativeLayout electronicsLayout,paperLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (InvoiceHeadActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_invoice_attribute_select,null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        electronicsLayout = (RelativeLayout) rootView.findViewById(R.id.rl_electronics_invoice);
        paperLayout = (RelativeLayout) rootView.findViewById(R.id.rl_paper_invoice);


        bindListeners();
        return rootView;
    }

    public void bindListeners(){
        // Cancel leaves the activity's current invoice attribute as it was.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideAttributePanel();
                activity.hideBackground();
            }
        });

        // Electronic passes false and paper passes true to setInvoiceAttribute. The value is set
        // before the panel and background are hidden.
        electronicsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setInvoiceAttribute(false);
                activity.hideAttributePanel();
                activity.hideBackground();
            }
        });

        paperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setInvoiceAttribute(true);
                activity.hideAttributePanel();
                activity.hideBackground();
            }
        });
    }
}
