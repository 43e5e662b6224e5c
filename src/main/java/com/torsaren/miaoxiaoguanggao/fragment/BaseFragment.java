/*
 * Base fragment type with a package-visible MainActivity reference and an empty, overridable init
 * hook.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.support.v4.app.Fragment;

import com.torsaren.miaoxiaoguanggao.activity.MainActivity;

public class BaseFragment extends Fragment{
    MainActivity activity;

    public void init(){

    }
}
