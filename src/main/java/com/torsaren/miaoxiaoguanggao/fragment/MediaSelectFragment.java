/*
 * Offers four media sources plus cancel and reports the choice to a StickAdFragment instead of
 * acting on it itself. onCreateView finds that fragment in MainActivity's support fragment manager
 * under the tag "stick", inflates fragment_media_type, caches the five rows and wires them. The
 * chooser therefore needs a MainActivity host and a StickAdFragment already added with that tag
 * before its view is created.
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
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;

public class MediaSelectFragment extends Fragment {
    private View rootView;
    private RelativeLayout cancelLayout;
    private RelativeLayout recordVideoLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout takePhotoLayout;
    private RelativeLayout photoLayout;
    /**
     * Resolved once per view creation, so every click goes to the StickAdFragment that was
     * registered under "stick" at that moment.
     */
    private StickAdFragment stickAdFragment;
    private MainActivity mainActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // findFragmentByTag returns null when no fragment has that tag; the cast fails only if the
        // tagged fragment is of another type.
        stickAdFragment = (StickAdFragment) mainActivity.getSupportFragmentManager().findFragmentByTag("stick");
        rootView = inflater.inflate(R.layout.fragment_media_type, null);
        cancelLayout = (RelativeLayout) rootView.findViewById(R.id.rl_cancel);
        photoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_photo);
        takePhotoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_takePhoto);
        videoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_video);
        recordVideoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_record_video);
        setListeners();
        return rootView;
    }

    public void setListeners() {
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends no media code; it only asks the StickAdFragment to hide the panel
                // and then its mask.
                stickAdFragment.hideMediaPanel();
                stickAdFragment.hideMask();
            }
        });
        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes are 1 for rl_photo, 2 for take photo, 3 for video and 4 for record video.
                // onMediaTypeSelected must read them the same way.
                stickAdFragment.onMediaTypeSelected(1);
            }
        });
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickAdFragment.onMediaTypeSelected(2);
            }
        });
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickAdFragment.onMediaTypeSelected(3);
            }
        });
        recordVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stickAdFragment.onMediaTypeSelected(4);
            }
        });
    }

}
