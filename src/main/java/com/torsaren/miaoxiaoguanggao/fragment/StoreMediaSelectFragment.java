/*
 * Shows the media menu from fragment_media_type_push inside StoreGoodsUploadActivity and routes
 * taps back to that activity. onCreateView keeps the host, finds the option rows including the
 * video ones, and then calls setClickListeners, which relies on those fields being set. Cancel
 * closes the menu and its backdrop, while photo and take-photo pass choices 1 and 2 to
 * onMediaTypeChosen, the same codes StoreGoodsMediaSelectFragment uses.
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

public class StoreMediaSelectFragment extends Fragment {

    private View rootView;
    private RelativeLayout cancelLayout;
    private RelativeLayout photoLayout;
    private RelativeLayout takePhotoLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout recordVideoLayout;
    private StickAdFragment stickAdFragment;
    private StoreGoodsUploadActivity uploadActivity;
    private LinearLayout listLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The cast fails with ClassCastException under any other host activity.
        uploadActivity = (StoreGoodsUploadActivity) getActivity();
        uploadActivity.getSupportFragmentManager();
        // Because the parent passed is null, the root view's layout_* attributes are not applied
        // against the container.
        rootView = inflater.inflate(R.layout.fragment_media_type_push, null);
        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        photoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        takePhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_takePhoto);
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video);
        recordVideoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_record_video);
        // Has to follow the findViewById calls, or attaching listeners would hit null fields.
        setClickListeners();

        return rootView;
    }

    public void setClickListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the menu first and then the dimmed backdrop, without reporting any media
                // type.
                uploadActivity.hideMediaLayout();
                uploadActivity.hideBackground();
            }
        });
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 1 stands for the photo row; the take-photo row below sends 2, and the host
                // branches on these numbers.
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
