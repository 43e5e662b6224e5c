/*
 * Inflates the fragment_manager layout for a MyConcernActivity host and looks up the
 * cancel-concern text view. initData holds no steps, so this fragment attaches no listener or data
 * to that view.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.MyConcernActivity;

public class ManagerFragment extends Fragment{
    private View rootView;
    private MyConcernActivity activity;
    private TextView cancelConcernText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_manager,null);
        // The cast throws ClassCastException under any other host activity.
        activity = (MyConcernActivity)getActivity();

        initViews();
        initData();
        return rootView;
    }

    public void initViews(){
        cancelConcernText = (TextView) rootView.findViewById(R.id.tv_cancel_concern);
    }

    public void initData(){

    }
}
