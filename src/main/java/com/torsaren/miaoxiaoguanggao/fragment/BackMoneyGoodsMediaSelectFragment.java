/*
 * Shows a three-row photo source panel for OnlyBackMoneyActivity and forwards each tap to that
 * activity, which owns the panel and the dimmed background behind it. onCreateView inflates the
 * layout and looks up the cancel, album and camera rows. Only then does it call setClickListeners,
 * which attaches listeners to those fields. The fragment keeps no result of its own; the chosen
 * source travels to the activity as an integer code.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.OnlyBackMoneyActivity;

public class BackMoneyGoodsMediaSelectFragment extends Fragment {

    private View rootView;
    private OnlyBackMoneyActivity activity;
    private LinearLayout mediaLinearLayout;
    private RelativeLayout cancelLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout takePhotoLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast makes an OnlyBackMoneyActivity host a precondition; any other host throws
        // ClassCastException as soon as the view is built. Every listener below reuses this
        // reference.
        activity = (OnlyBackMoneyActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_media_type, null);

        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        photoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        takePhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_takePhoto);

        // Must stay after the three lookups above, because setClickListeners dereferences those
        // fields.
        setClickListeners();

        return rootView;
    }

    public void setClickListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the panel and the background, and reports no source choice to
                // the activity.
                activity.hideMediaPanel();
                activity.hideBackgroundHolder();
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 1: choose from the photo album
                activity.onMediaSourceChosen(1);
            }
        });

        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 2: take a new photo
                activity.onMediaSourceChosen(2);
            }
        });
    }
}
