/*
 * Shows the profile tab of MainActivity: an avatar, nickname and description read through SpUtils,
 * plus rows that open the user's other screens. Login state is judged everywhere by whether the
 * stored "phone" string is non-empty. onCreateView finds the views through init, fills them
 * through refreshUserInfo and then attaches listeners, in that order because the later two use the
 * views init assigns. Screens started for a result report back through onActivityResult. It
 * refreshes the header when a screen returns a matching result code with a true "status" extra,
 * and onResume refreshes again while the user still appears logged out.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.FeedbackActivity;
import com.torsaren.miaoxiaoguanggao.activity.IntentUserAdActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyCollectionActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyConcernActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyOcupationActivity2;
import com.torsaren.miaoxiaoguanggao.activity.MyPublishActivity;
import com.torsaren.miaoxiaoguanggao.activity.MySellerGoodsActivity;
import com.torsaren.miaoxiaoguanggao.activity.MyWalletActivity;
import com.torsaren.miaoxiaoguanggao.activity.RecommendUserActivity;
import com.torsaren.miaoxiaoguanggao.activity.SettingActivity;
import com.torsaren.miaoxiaoguanggao.activity.UserInfoActivity;
import com.torsaren.miaoxiaoguanggao.customview.MyApplication;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import app.task.UserSyncHelper;

import java.io.File;

import com.bumptech.glide.Glide;

public class MeFragment extends BaseFragment {
    /**
     * Request codes passed to startActivityForResult for the login and user-info screens. Settings
     * and wallet use the literal codes 3 and 6, and onActivityResult tests result codes, not these
     * request codes.
     */
    public static final int REQUEST_LOGIN = 1;
    public static final int REQUEST_USER_INFO = 2;
    /**
     * Host activity, cast in onCreateView and used as the context for every SpUtils read and every
     * Intent built here.
     */
    MainActivity mainActivity;
    MyCornerImageview iconView;
    LinearLayout publishLayout;
    LinearLayout walletLayout;
    LinearLayout occupationLayout;
    LinearLayout settingLayout;
    TextView nicknameView;
    TextView descriptionView;
    View rootView;
    private LinearLayout concernLayout;
    private LinearLayout collectionLayout;
    private LinearLayout feedbackLayout;
    private ImageView notLoginIcon;
    private LinearLayout intentUserLayout;
    private LinearLayout recommendUserLayout;
    private RelativeLayout codeHolderLayout;
    private LinearLayout goodsLayout;
    private LinearLayout orderLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        rootView = inflater.inflate(R.layout.fragment_my, null);
        init();
        refreshUserInfo();
        setListeners();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The not-logged-in marker is visible only when the last refresh found no stored phone. A
        // header already showing a logged-in user is therefore not reloaded on every resume, while
        // a logged-out one is re-read in case a login happened meanwhile.
        if (notLoginIcon.getVisibility() == View.VISIBLE) {
            refreshUserInfo();
        }
    }

    /**
     * Assigns every view field from rootView, which onCreateView must inflate first, and wires the
     * name and description block.
     */
    @Override
    public void init() {
        iconView = (MyCornerImageview) rootView.findViewById(R.id.iv_icon);
        notLoginIcon = (ImageView) rootView.findViewById(R.id.iv_not_login);
        publishLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_publish);
        walletLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_wallet);
        occupationLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_ocuption);
        settingLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting);
        nicknameView = (TextView) rootView.findViewById(R.id.tv_nickname);
        descriptionView = (TextView) rootView.findViewById(R.id.tv_description);
        concernLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_concern);
        collectionLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_collection);
        goodsLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_goods);
        feedbackLayout = (LinearLayout) rootView.findViewById(R.id.ll_feedback);
        intentUserLayout = (LinearLayout) rootView.findViewById(R.id.ll_intent_user);
        recommendUserLayout = (LinearLayout) rootView.findViewById(R.id.ll_recommend_user);
        codeHolderLayout = (RelativeLayout) rootView.findViewById(R.id.rl_code_holder);
        orderLayout = (LinearLayout) rootView.findViewById(R.id.ll_my_order);
        // Tapping the name block routes the same way as the avatar: with no stored phone it opens
        // LoginActivity under REQUEST_LOGIN, otherwise UserInfoActivity under REQUEST_USER_INFO.
        rootView.findViewById(R.id.rl_name_desc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(SpUtils.getString(mainActivity, "phone", ""))) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    Intent intent = new Intent(mainActivity, UserInfoActivity.class);
                    startActivityForResult(intent, REQUEST_USER_INFO);
                }
            }
        });
    }

    /**
     * Re-reads the cached profile and repaints the header. Every branch overwrites the avatar, the
     * marker, the nickname and the description, so calling it again leaves no text from an earlier
     * user.
     */
    public void refreshUserInfo() {
        SpUtils.getString(mainActivity, "icon", "");
        String nickname = SpUtils.getString(mainActivity, "nickname", "");
        String userid = SpUtils.getString(mainActivity, "userid", "");
        String description = SpUtils.getString(mainActivity, "description", "");
        String phone = SpUtils.getString(mainActivity, "phone", "");
        if (!TextUtils.isEmpty(phone)) {
            // The avatar URL is built as serverUrl/upload/icon/<userid>.png, so userid 42 gives a
            // URL ending in upload/icon/42.png. Disk and memory caching are both turned off, so a
            // replaced avatar at the same URL is fetched again instead of served from cache, and
            // xgg shows while it loads.
            Glide.with(getContext())
                    .load(ConstantValue.serverUrl + File.separator + "upload" + File.separator + "icon" + File.separator + userid + ".png")
                    .asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).placeholder(R.drawable.xgg).into(iconView);
            notLoginIcon.setVisibility(View.GONE);
        } else {
            // When logged out, the avatar request gets login_holder as its error image and the
            // not-logged-in marker is shown, which is the state onResume checks.
            Glide.with(getContext()).load("").diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).error(R.drawable.login_holder).into(iconView);
            notLoginIcon.setVisibility(View.VISIBLE);
        }
        // The nickname line has three outcomes. A stored nickname is shown as is. With no nickname
        // and no phone, one fixed prompt is shown. With a phone but no nickname, a different fixed
        // prompt is shown.
        if (!TextUtils.isEmpty(nickname)) {
            nicknameView.setText(nickname);
        } else {
            if (TextUtils.isEmpty(phone)) {
                nicknameView.setText("登录后获取更精准信息");
            } else {
                nicknameView.setText("完善信息后可提现");
            }
        }
        if (!TextUtils.isEmpty(description)) {
            descriptionView.setText(description);
        } else {
            // Cleared explicitly so a description from an earlier login does not remain on screen
            // after logout.
            descriptionView.setText("");
        }
    }

    public void setListeners() {
        // Uses the same login-or-profile routing and the same request codes as the name block
        // wired in init.
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(SpUtils.getString(mainActivity, "phone", ""))) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                    startActivityForResult(intent, REQUEST_LOGIN);
                } else {
                    Intent intent = new Intent(mainActivity, UserInfoActivity.class);
                    startActivityForResult(intent, REQUEST_USER_INFO);
                }
            }
        });
        occupationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, MyOcupationActivity2.class);
                startActivity(intent);
            }
        });
        orderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only orders, goods and recommended users are gated by CommonUtils.checkLogin.
                // When it returns false no screen is started here, and the other rows open their
                // screens without any check.
                if (CommonUtils.checkLogin(getContext()))
                    startActivity(new Intent(mainActivity, MySellerGoodsActivity.class));
            }
        });
        goodsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.checkLogin(getContext()))
                    startActivity(new Intent(mainActivity, MyGoodsActivity.class));
            }
        });
        publishLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, MyPublishActivity.class);
                startActivity(intent);
            }
        });
        intentUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, IntentUserAdActivity.class);
                startActivity(intent);
            }
        });
        recommendUserLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CommonUtils.checkLogin(getContext()))
                    startActivity(new Intent(mainActivity, RecommendUserActivity.class));
            }
        });
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, SettingActivity.class);
                // Request code 3 is never read back; what the header reacts to is the result code
                // the settings screen returns.
                startActivityForResult(intent, 3);
            }
        });
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, MyWalletActivity.class);
                startActivityForResult(intent, 6);
            }
        });
        concernLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, MyConcernActivity.class);
                startActivity(intent);
            }
        });
        collectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, MyCollectionActivity.class);
                startActivity(intent);
            }
        });
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, FeedbackActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Accepts result codes 2, 5, 3 and 6 whichever request produced them. Any other code, or a
     * "status" extra that is absent or false, leaves the header unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 2 || resultCode == 5 || resultCode == 3 || resultCode == 6) {
            if (data.getBooleanExtra("status", false)) {
                Log.i("from_login", "haha");
                refreshUserInfo();
                // Result code 3 also clears MyApplication.sdtzdz and re-runs
                // UserSyncHelper.initUser, after the header has already been refreshed from
                // SpUtils.
                if (resultCode == 3) {
                    MyApplication.sdtzdz = "";
                    UserSyncHelper.initUser(mainActivity);
                }
            }
        }
    }
}
