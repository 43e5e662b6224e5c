/*
 * Shows a three-option media menu and forwards each tap to the hosting StoreGoodsUploadActivity.
 * onCreateView stores the host, finds the cancel, photo and take-photo rows, and only then calls
 * setClickListeners, because the listeners dereference those fields. Cancel hides both the menu
 * and its backdrop, and the other two rows hand a numeric choice to onMediaTypeChosen.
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
import com.torsaren.miaoxiaoguanggao.activity.StoreGoodsUploadActivity;

public class StoreGoodsMediaSelectFragment extends Fragment {

    private View rootView;
    private RelativeLayout cancelLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout takePhotoLayout;
    private StoreGoodsUploadActivity uploadActivity;
    private LinearLayout mediaLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast throws ClassCastException if this fragment is attached to any other activity,
        // so it only works inside StoreGoodsUploadActivity.
        uploadActivity = (StoreGoodsUploadActivity) getActivity();
        // Inflating with a null parent means the layout_* attributes on the layout's root are not
        // resolved against the container.
        rootView = inflater.inflate(R.layout.fragment_media_type, null);
        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        photoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        takePhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_takePhoto);
        // Must run after the three findViewById calls, since every listener is attached to one of
        // those fields.
        setClickListeners();

        return rootView;
    }

    public void setClickListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the menu and then hides the backdrop behind it, with no media
                // choice reported.
                uploadActivity.hideMediaLayout();
                uploadActivity.hideBackground();
            }
        });
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo row reports choice 1 and the take-photo row reports choice 2; the
                // host's onMediaTypeChosen tells them apart by these values.
                uploadActivity.onMediaTypeChosen(1);
            }
        });
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadActivity.onMediaTypeChosen(2);
            }
        });
    }
}
