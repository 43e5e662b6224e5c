/*
 * Builds a media-type picker panel whose four option rows and cancel row forward to the
 * PushAdFragment the activity holds under the tag "push". onCreateView looks up that fragment,
 * inflates the layout, caches the rows and then wires them, so setClickListeners relies on those
 * fields already being set. Cancel hides the panel and its background, and each option passes a
 * fixed integer code to pickMedia.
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
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;

public class PushMediaSelectFragment extends Fragment {

    private MainActivity activity;
    private View rootView;


    private PushAdFragment pushAdFragment;

    private RelativeLayout cancelLayout;
    private LinearLayout containerLayout;

    private RelativeLayout photoLayout;
    private RelativeLayout takePhotoLayout;
    private RelativeLayout videoLayout;
    private RelativeLayout recordVideoLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        // Looked up each time the view is created. The "push" fragment must already be in the
        // activity's support fragment manager, or every click below would dereference null.
        pushAdFragment = (PushAdFragment) activity.getSupportFragmentManager().findFragmentByTag("push");
        // Inflated with a null parent, so layout params declared on the layout's root element are
        // not resolved against a container.
        rootView = inflater.inflate(R.layout.fragment_media_type_push,null);
        cancelLayout = rootView.findViewById(R.id.rl_cancel);

        photoLayout = rootView.findViewById(R.id.rl_photo);
        takePhotoLayout = rootView.findViewById(R.id.rl_takePhoto);
        videoLayout = rootView.findViewById(R.id.rl_video);
        recordVideoLayout = rootView.findViewById(R.id.rl_record_video);

        // Must run after the findViewById calls above, because it attaches listeners to those
        // cached fields.
        setClickListeners();
        return rootView;
    }

    /**
     * Codes sent to pickMedia are 1 from rl_photo, 2 from rl_takePhoto, 3 from rl_video and 4 from
     * rl_record_video. What each code does is decided inside pickMedia.
     */
    public void setClickListeners(){
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both calls go to PushAdFragment and close the panel and its background together.
                pushAdFragment.hideMediaPanel();
                pushAdFragment.hideBackground();
            }
        });

        photoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushAdFragment.pickMedia(1);
            }
        });
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushAdFragment.pickMedia(2);
            }
        });
        videoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushAdFragment.pickMedia(3);
            }
        });
        recordVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pushAdFragment.pickMedia(4);
            }
        });

    }



}
