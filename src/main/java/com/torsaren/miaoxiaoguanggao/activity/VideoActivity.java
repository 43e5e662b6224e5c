/*
 * Shows one video advertisement. It plays the clip in a 16:9 player, fills a list header with the
 * ad's text, contact and address taken from the launching Intent, and lists paged comments fetched
 * from the server under that header. Most user actions (comment, delete, like, collect, follow,
 * sign up, accept reward) post a multipart form through one lazily created OkHttpUtil, then update
 * views from the Gson-parsed result in the callback. The callbacks share state through fields: the
 * comments list and likedPositions behind CommentAdapter, the page cursor with its loading and end
 * flags, and adDeleted and acceptedPush, which onBackPressed turns into a result for the caller.
 * Two bottom sheets, for share methods and for map choice, are hosted in fragments and slide over
 * a dimming mask.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZUserAction;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Comment2;
import com.torsaren.miaoxiaoguanggao.entity.CommentResult;
import com.torsaren.miaoxiaoguanggao.fragment.MapSelectFragmentVideo;
import com.torsaren.miaoxiaoguanggao.fragment.ShareMethodFragmentVideo;
import com.torsaren.miaoxiaoguanggao.utils.AMapUtil;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.ScreenSwitchUtils;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * Launched with the ad's fields as Intent extras; onCreate reads the video ones (video, poster,
 * videow, videoh, title, content, clicks, thumbnail) and initData reads the rest (ad_id, owner,
 * contact, coordinates, counts and reward flags).
 */
public class VideoActivity extends AppCompatActivity {

    /**
     * Absolute URL built in onCreate by joining ConstantValue.serverUrl, a slash and the relative
     * path from the video extra.
     */
    private String videoUrl = "";

    private JZVideoPlayerStandard videoPlayer;

    /**
     * Server id of the ad, sent with every request here and returned to the caller on back; the
     * value offline makes initData send the user to login instead.
     */
    String adId;

    private TextView intentNumberView;
    /**
     * Title and content come from the Intent; posterUrl stays a server-relative path and is
     * prefixed with serverUrl only when loaded.
     */
    private String title;
    private String content;
    private String posterUrl;

    private RelativeLayout noDataView;

    /**
     * Pixel size of the default display, read once in onCreate; only the width is used, to size
     * the player box.
     */
    private int screenWidth;
    private int screenHeight;

    private RelativeLayout backView;

    ImageView iconView;

    TextView nicknameView;

    /**
     * Destination label placed in all three external map URIs.
     */
    String destinationName = "目的地";

    private LinearLayout noCommentsView;
    private RelativeLayout telLayout;

    private RelativeLayout playerContainer;

    /**
     * Store phone and coordinates from the telNumber, storeLon and storeLat extras, kept as
     * strings and parsed to double only where a map URI or route needs them, so a bad value fails
     * there.
     */
    private String telNumber;
    private String storeLon;
    private String storeLat;

    private int typeFlag;
    private int sourceFlag;
    /**
     * Hosts for the two sheet fragments placed by initFragments and slid in and out by the show
     * and hide methods.
     */
    private FrameLayout shareMethodContainer, mapSelectContainer;
    private boolean shareMethodShown;
    private SensorManager sensorManager;
    private Sensor sensor;

    /**
     * Text-size choice from prefs: 1 and 2 make comment text 18 and 20 sp in the adapter, and
     * initData uses the same setting to pick a larger header layout.
     */
    private int textSizePosition;

    private ScreenSwitchUtils screenSwitchUtils;
    private float lastSensorX, lastSensorY, lastSensorZ;

    private EditText commentEdit;

    private TextView publishView;

    private LinearLayout userLayout;

    private FrameLayout commentsContainer;

    private TextView commentCountView;

    private TextView shareView;

    private TextView concernView;

    private TextView collectView;

    private LinearLayout methodsLayout;

    private LinearLayout rootLayout;

    private LinearLayout inputContainer;

    private ListView commentList;

    /**
     * Registered with the player library's static hook in onCreate; it keeps only a weak reference
     * back to this activity.
     */
    private FullscreenListener playerListener;

    private String token;

    private String userId;

    private String userDescription;

    private RelativeLayout backgroundHolder;

    /**
     * Backing list for CommentAdapter in display order: each loaded page is appended at the end
     * and a newly published comment goes in front. It is created in initData right after the first
     * loadComments call.
     */
    private List<Comment2> comments;

    private ImageView commentIcon;

    private CommentAdapter commentAdapter;

    /**
     * Opened in initData on the client_preferences file in private mode.
     */
    private SharedPreferences prefs;

    private String userNickname;

    private RelativeLayout backView2;

    private String storeOwnerId = "";

    private String nickname;

    /**
     * The value 1 turns on the sign-up block in the header; only then is intentNumberView assigned
     * and refreshed from comment responses.
     */
    private String hasIntentUser;

    // 声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    // 声明AMapLocationClientOption对象
    private AMapLocationClientOption locationOption = null;

    /**
     * Sign-up count shown in the header: it starts from the intent_number extra, is replaced by
     * the server count on each status-1 comment response and rises by one after a successful
     * signUp.
     */
    private Integer intentNumber = 0;

    /**
     * One-based number of the comment page last requested; the scroll listener raises it before
     * loading, and the error path of loadComments lowers it again.
     */
    private int pageIndex = 1;

    private int pageSize = 20;

    /**
     * True while the map chooser sheet is up; back and mask taps check it only after
     * shareMethodShown.
     */
    private boolean shareMapShown = false;

    private String fromSource;

    /**
     * Set when a comment response reports status 0, and passed back to the caller as
     * ad_is_deleted.
     */
    private boolean adDeleted = false;

    /**
     * Set after a successful sign-up; the second back view returns it to the caller as
     * isAddIntentUser.
     */
    private boolean isAddIntentUser = false;

    private final Gson gson = new Gson();

    /**
     * Adapter positions liked on this screen, used by getView to pick the liked icon. Because
     * these are indexes, the list is cleared whenever a comment is inserted or removed, since
     * every later index would shift.
     */
    private List<Integer> likedPositions = new ArrayList<>();

    /**
     * From the thumbnail extra; sent along with the collect request.
     */
    private String thumbnail = "";

    /**
     * Video size from the videow and videoh extras, 0 when absent; static so the static
     * FullscreenListener can read them without an activity reference.
     */
    private static int videoWidth;
    private static int videoHeight;

    /**
     * Set when acceptAd succeeds; the system back key then answers the caller with result 11 and
     * accept_push_ad instead of result 12.
     */
    private boolean acceptedPush = false;

    /**
     * View count from the clicks extra, shown in the header by initData.
     */
    private int clicks;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // Built on the application context rather than this activity, and stopped again in onStop.
        screenSwitchUtils = ScreenSwitchUtils.init(getApplication().getApplicationContext());
        // 获取屏幕分辨率
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        playerContainer = (RelativeLayout) findViewById(R.id.rl_container);
        final LinearLayout networkNoticeContainer = (LinearLayout) findViewById(R.id.ll_network_notice);
        TextView continuePlay = (TextView) findViewById(R.id.tv_continue_play);
        TextView descriptionView = (TextView) findViewById(R.id.tv_desc);
        ViewGroup.LayoutParams containerLps = playerContainer.getLayoutParams();
        // The player box spans the screen width at a 16:9 height using integer math, so a 1080 px
        // wide screen gives 1080 * 9 / 16 = 607 px.
        containerLps.width = screenWidth;
        containerLps.height = screenWidth * 9 / 16;
        playerContainer.setLayoutParams(containerLps);

        Intent intent = getIntent();
        fromSource = intent.getStringExtra("from");

        videoUrl = ConstantValue.serverUrl + "/" + intent.getStringExtra("video");
        posterUrl = intent.getStringExtra("poster");

        // Read before the player is set up; FullscreenListener compares them to decide whether
        // full screen turns landscape.
        videoWidth = intent.getIntExtra("videow", 0);
        videoHeight = intent.getIntExtra("videoh", 0);
        intent.getStringExtra("videoSize");

        Log.i("videow", videoWidth + ":" + videoHeight);

        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
        clicks = intent.getIntExtra("clicks", 0);
        thumbnail = intent.getStringExtra("thumbnail");

        Log.i("video", videoUrl);

        videoPlayer = (JZVideoPlayerStandard) findViewById(R.id.videoplayer);
        // startVideo below plays whatever URL this call registers; the progress reset and zero
        // buffer progress then clear any earlier progress display.
        videoPlayer.setUp(videoUrl, 0, "");

        videoPlayer.resetProgressAndTime();

        //设置缓冲进度
        videoPlayer.setBufferProgress(0);

        // The poster shows in the player's thumbnail view; disk caching is off, so each visit
        // fetches it again.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + posterUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).into(videoPlayer.thumbImageView);

        if (NetworkUtils.checkNetwork(getApplicationContext()) == 2) {
            networkNoticeContainer.setVisibility(View.GONE);
            videoPlayer.startVideo();
        } else {
            networkNoticeContainer.setVisibility(View.GONE);
            videoPlayer.startVideo();
        }

        continuePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keeps the choice to play over mobile data by storing ismobilenetwork as 1 in
                // prefs, then starts playback and hides the notice.
                SpUtils.setString(getApplicationContext(), "ismobilenetwork", "1");
                videoPlayer.startVideo();
                networkNoticeContainer.setVisibility(View.GONE);
            }
        });

        playerListener = new FullscreenListener(this);

        // Player events go to one static hook, which is why the listener holds the activity only
        // weakly.
        JZVideoPlayer.setJzUserAction(playerListener);

        // The token has to be loaded before initViews, because initData may call acceptAd, which
        // sends it.
        token = SpUtils.getString(getApplicationContext(), "token", "");

        initViews();
    }

    // 音频服务改从应用级 Context 获取
    @Override
    protected void attachBaseContext(Context base) {
        // Every service name other than audio falls through to the wrapped base context unchanged.
        super.attachBaseContext(new ContextWrapper(base) {
            @Override
            public Object getSystemService(String name) {
                if (Context.AUDIO_SERVICE.equals(name)) {
                    return getApplicationContext().getSystemService(name);
                }
                return super.getSystemService(name);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open sheet first, the share sheet before the map chooser, and fades the
        // mask with it; only when neither is up does it leave the screen.
        if (shareMethodShown) {
            hideShareMethod();
            hideMask();
        } else if (shareMapShown) {
            hideMapSelect();
            hideMask();
        } else {
            // When the main_activity_status pref is true, MainActivity is started and this screen
            // finishes without setting a result.
            if (SpUtils.getBoolean(getApplicationContext(), "main_activity_status", false)) {
                startActivity(new Intent(this, MainActivity.class));
                super.onBackPressed();
            }else{
                // Result 11 tells the caller the push reward was accepted; result 12 carries the
                // ad id and whether the server reported the ad deleted.
                if (acceptedPush) {
                    Intent intent1 = new Intent();
                    intent1.putExtra("accept_push_ad", true);
                    setResult(11, intent1);
                    super.onBackPressed();
                } else {
                    Intent intent1 = new Intent();
                    intent1.putExtra("ad_id", adId);
                    intent1.putExtra("ad_is_deleted", adDeleted);
                    setResult(12, intent1);
                    // Videos are released before the player's own back handling runs; if backPress
                    // reports it handled the key, the activity stays open.
                    JZVideoPlayer.releaseAllVideos();
                    if (JZVideoPlayer.backPress()) {
                        return;
                    }
                    super.onBackPressed();
                }
            }

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is released whenever the screen leaves the foreground, including while an
        // activity opened from here is on top.
        JZVideoPlayer.releaseAllVideos();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Stops the ScreenSwitchUtils instance obtained in onCreate before the superclass stop
        // runs.
        screenSwitchUtils.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases all players, drops the player and listener references and tears down any
        // location client before the superclass runs.
        JZVideoPlayer.releaseAllVideos();
        videoPlayer = null;
        playerListener = null;
        destroyLocation();
        super.onDestroy();
    }

    private LinearLayout unusedLayout;

    /**
     * Every view is looked up first because setListeners and initData attach handlers to these
     * fields; initData runs last, since it reads the Intent and starts requests whose callbacks
     * write into these views.
     */
    public void initViews() {
        backView = (RelativeLayout) findViewById(R.id.rl_back);
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        commentEdit = (EditText) findViewById(R.id.ed_comment);
        // The second setInputType replaces the first; with single line off, no horizontal
        // scrolling and at most five lines, the field wraps up to five lines.
        commentEdit.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        commentEdit.setSingleLine(false);
        commentEdit.setHorizontallyScrolling(false);
        commentEdit.setMaxLines(5);
        methodsLayout = (LinearLayout) findViewById(R.id.ll_method);
        publishView = (TextView) findViewById(R.id.tv_publish);
        concernView = (TextView) findViewById(R.id.tv_concern);
        commentList = (ListView) findViewById(R.id.lv_ad_comments);
        commentIcon = (ImageView) findViewById(R.id.tv_comments);
        collectView = (TextView) findViewById(R.id.tv_collect);
        commentCountView = (TextView) findViewById(R.id.tv_comment_number);
        shareView = (TextView) findViewById(R.id.tv_share);
        inputContainer = (LinearLayout) findViewById(R.id.ll_input_container);
        userLayout = (LinearLayout) findViewById(R.id.ll_user);
        commentsContainer = (FrameLayout) findViewById(R.id.fl_comments);
        shareMethodContainer = (FrameLayout) findViewById(R.id.fl_share_method);
        mapSelectContainer = (FrameLayout) findViewById(R.id.fl_map_select);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        noDataView = (RelativeLayout) findViewById(R.id.rl_no_data);
        backView2 = (RelativeLayout) findViewById(R.id.rl_back2);
        initFragments();
        setListeners();
        initData();
    }

    /**
     * Public accessors for the ad's id, title, content and poster path as read from the Intent.
     */
    public String getAdId() {
        return adId;
    }

    public String getAdTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    /**
     * Fills both sheet containers with new fragments in one transaction; replace drops whatever a
     * container already held.
     */
    public void initFragments() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fl_share_method, new ShareMethodFragmentVideo());
        fragmentTransaction.replace(R.id.fl_map_select, new MapSelectFragmentVideo());
        fragmentTransaction.commit();
    }

    /**
     * Makes the share sheet visible and slides it up by one full height of its own into place over
     * 300 ms; fill-after keeps it at the end position. The flag lets back and mask taps know which
     * sheet to close.
     */
    public void showShareMethod() {
        shareMethodShown = true;
        shareMethodContainer.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);

        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        shareMethodContainer.startAnimation(translateAnimation);
    }

    /**
     * Clears the flag and starts the reverse slide from its place down by its own height.
     */
    public void hideShareMethod() {
        shareMethodShown = false;
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);

        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(false);
        shareMethodContainer.startAnimation(translateAnimation);
        shareMethodContainer.setVisibility(View.GONE);

    }

    /**
     * Same slide-in as showShareMethod, for the map chooser container, recorded in shareMapShown.
     */
    public void showMapSelect() {
        shareMapShown = true;
        mapSelectContainer.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);

        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        mapSelectContainer.startAnimation(translateAnimation);
    }

    /**
     * Reverse of showMapSelect; clearing shareMapShown lets back leave the screen again.
     */
    public void hideMapSelect() {
        shareMapShown = false;
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);

        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(false);
        mapSelectContainer.startAnimation(translateAnimation);
        mapSelectContainer.setVisibility(View.GONE);
    }

    /**
     * Shows the dimming layer and fades its alpha from 0 to 1 over 300 ms; its tap handler closes
     * whichever sheet is open.
     */
    public void showMask() {
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", new float[]{0, 1});
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * Fades the dimming layer from 1 to 0 over 300 ms and sets it GONE.
     */
    public void hideMask() {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", new float[]{1, 0});
        valueAnimator.setDuration(300);
        valueAnimator.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    public void setListeners() {
        // This back view only finishes without setting a result; the second one below also reports
        // the ad id, sign-up and deletion state.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        backView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When main_activity_status is true it only finishes; otherwise it sets result 12
                // with ad_id, isAddIntentUser and ad_is_deleted first.
                if (SpUtils.getBoolean(getApplicationContext(), "main_activity_status", false)) {
                    finish();
                } else {
                    Intent intent1 = new Intent();
                    intent1.putExtra("ad_id", adId);
                    intent1.putExtra("isAddIntentUser", isAddIntentUser);
                    intent1.putExtra("ad_is_deleted", adDeleted);
                    setResult(12, intent1);
                    finish();
                }
            }
        });
        // Keyboard up swaps the action row for the publish button and greys the input bar;
        // keyboard down restores the row and removes focus from the comment field.
        new CommonUtils().initKeyboardListener(rootLayout, this, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                methodsLayout.setVisibility(View.GONE);
                publishView.setVisibility(View.VISIBLE);
                inputContainer.setBackgroundColor(getResources().getColor(R.color.eee));
            }

            @Override
            public void down() {
                inputContainer.setBackgroundColor(getResources().getColor(R.color.white_background));
                methodsLayout.setVisibility(View.VISIBLE);
                publishView.setVisibility(View.GONE);
                commentEdit.clearFocus();
            }


        });

        commentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows a toast on each change while the text is at or past 240 characters; the
                // text itself is left as typed.
                if (s.length() >= 240) {
                    Toast.makeText(getApplicationContext(), "最多可输入240字", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the owner's page is skipped when this screen came from the user's own
                // store or publish list, and when typeFlag is 0 with sourceFlag 1.
                if (fromSource != null && fromSource.equals("myStore")) {
                    return;
                }
                if (fromSource != null && fromSource.equals("myPublish")) {
                    return;
                }
                if (typeFlag == 0 && sourceFlag == 1) {
                    return;
                }
                Intent intent = new Intent(VideoActivity.this, MyOcupationActivity2.class);
                intent.putExtra("fromAdDetailWithUserId", storeOwnerId);
                startActivity(intent);
            }
        });

        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Publishing, collecting and following each go ahead only when checkLogin passes.
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                publishComment();
            }
        });

        commentIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Posting defers the jump until the list is laid out; position 1 is the first
                // comment because position 0 is the header added in initData.
                commentList.post(new Runnable() {
                    @Override
                    public void run() {
                        commentList.setSelection(1);
                    }
                });
            }
        });

        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                collectAd();
            }
        });

        concernView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(getApplicationContext())) {
                    return;
                }
                concernStore();
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The share sheet and the mask open together and are closed together by back or by
                // a tap on the mask.
                showShareMethod();
                showMask();
            }
        });

        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mask tap closes the share sheet if it is up, otherwise the map chooser, and
                // then fades the mask out.
                if (shareMethodShown) {
                    hideShareMethod();
                } else {
                    hideMapSelect();
                }
                hideMask();
            }
        });

    }

    /**
     * Builds a route URI for the androidamap scheme from the user's position to the store and
     * starts it. The longitude is shifted by a fixed 0.0055 before use, while the latitude goes in
     * unchanged. A malformed storeLon raises NumberFormatException, which is caught and logged, so
     * the tap then does nothing.
     */
    public void navigateToAmap() {
        try {
            double lon = Double.valueOf(storeLon) - 0.0055;
            Intent intent = Intent.getIntent("androidamap://route?sourceApplication=" + getResources().getString(R.string.app_name) + "&sname=我的位置&dlat=" + storeLat + "&dlon=" + lon + "&dname=" + destinationName + "&dev=1&m=2&t=3");
            startActivity(intent);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts the stored coordinates with AMapUtil.gaoDeToBaidu, passing latitude first and
     * longitude second, and opens a baidumap marker URI with the two results in that order. Any
     * exception, such as an unparsable coordinate or no app for the scheme, is caught and logged.
     */
    public void navigateToBaiduMap() {
        try {
            Intent intent = new Intent();
            double[] truePoint = AMapUtil.gaoDeToBaidu(Double.valueOf(storeLat), Double.valueOf(storeLon));
            intent.setData(Uri.parse("baidumap://map/marker?location=" + truePoint[0] + "," + truePoint[1] + "&title=" + destinationName + "&content=" + destinationName + "&traffic=on"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a qqmap driving route plan to the store, with the raw coordinate strings passed as
     * latitude then longitude, unconverted and unshifted. Any exception, including a missing
     * handler app, is caught and logged.
     */
    public void navigateToQQMap() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&to=" + destinationName + "&tocoord=" + storeLat + "," + storeLon));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the remaining Intent extras, builds the list header, starts the advertiser, reward and
     * comment requests and wires the header's handlers.
     */
    public void initData() {
        textSizePosition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
        userId = SpUtils.getString(this, "userid", "");
        prefs = getSharedPreferences("client_preferences", MODE_PRIVATE);
        Intent intent = getIntent();
        adId = intent.getStringExtra("ad_id");
        storeOwnerId = intent.getStringExtra("ad_own_user_id");
        nickname = intent.getStringExtra("nickname");
        hasIntentUser = intent.getStringExtra("has_intent_user");
        intentNumber = intent.getIntExtra("intent_number", 0);
        int commentCount = intent.getIntExtra("comment_number", 0);
        Log.i("comment_number", "" + commentCount);
        // Zero comments hides the count badge; any other count shows it as a plain number.
        if (commentCount == 0) {
            commentCountView.setVisibility(View.INVISIBLE);
        } else {
            commentCountView.setText("" + commentCount);
        }

        // Depends on storeOwnerId and nickname, which are read just above.
        loadAdvertiserInfo();

        String fromNotice = intent.getStringExtra("fromnotice");
        // The offline marker sends the user to login and ends this screen before any reward or
        // comment request; the advertiser load above has already run by then.
        if (adId.equals("offline")) {
            startActivity(new Intent(VideoActivity.this, LoginActivity.class));
            this.finish();
            return;
        }
        // Opening from a notification with fromnotice set to todetail claims the push reward.
        if (fromNotice != null && fromNotice.equals("todetail")) {
            acceptAd(adId);
        }

        // has_red_package is -1 when absent and then nothing happens; 0 claims the reward, 2
        // reports it as expired, and any other value does nothing.
        int hasRedPackage = intent.getIntExtra("has_red_package", -1);
        if (hasRedPackage != -1) {
            if (hasRedPackage == 0) {
                acceptAd(adId);
            } else if (hasRedPackage == 2) {
                acceptExpiredAd(adId);
            }
        }

        int textPosition = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
        View headerView;
        // The header layout follows the text-size setting: 1 picks the middle layout, 2 the larger
        // one, and anything else the default.
        if (textPosition == 1) {
            headerView = View.inflate(getApplicationContext(), R.layout.ad_detail_video_middle, null);
        } else if (textPosition == 2) {
            headerView = View.inflate(getApplicationContext(), R.layout.ad_detail_video_larger, null);
        } else {
            headerView = View.inflate(getApplicationContext(), R.layout.ad_detail_video, null);
        }

        noCommentsView = (LinearLayout) headerView.findViewById(R.id.ll_no_comments);
        TextView goStore = (TextView) headerView.findViewById(R.id.tv_go_store);
        // The go-to-store link is hidden when this screen was opened from the user's own store or
        // publish list.
        if (fromSource != null && fromSource.equals("myStore")) {
            goStore.setVisibility(View.GONE);
        }
        if (fromSource != null && fromSource.equals("myPublish")) {
            goStore.setVisibility(View.GONE);
        }
        goStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(VideoActivity.this, MyOcupationActivity2.class);
                intent.putExtra("fromAdDetailWithUserId", storeOwnerId);
                startActivity(intent);
            }
        });

        TextView titleView = (TextView) headerView.findViewById(R.id.tv_title);
        TextView timeView = (TextView) headerView.findViewById(R.id.tv_time);
        TextView contentView = (TextView) headerView.findViewById(R.id.tv_content);
        contentView.setVisibility(View.VISIBLE);
        telLayout = (RelativeLayout) headerView.findViewById(R.id.rl_tel);
        TextView clicksView = (TextView) headerView.findViewById(R.id.tv_clicks);  //浏览量
        titleView.setText(intent.getStringExtra("title"));
        LinearLayout signButtonLayout = (LinearLayout) headerView.findViewById(R.id.ll_sign_button);
        // The publish time comes from the pull_time extra, formatted by ParseTime.
        timeView.setText("发布时间:" + ParseTime.parseToDateTime(intent.getStringExtra("pull_time")));
        clicksView.setText("浏览" + clicks + "次");
        contentView.setText(intent.getStringExtra("content"));
        telNumber = intent.getStringExtra("telNumber");
        storeLon = intent.getStringExtra("storeLon");
        storeLat = intent.getStringExtra("storeLat");
        // The sign-up block appears only when has_intent_user is 1; the count is rendered through
        // Html.fromHtml so the number shows in red.
        if (hasIntentUser != null && hasIntentUser.equals("1")) {
            signButtonLayout.setVisibility(View.VISIBLE);
            intentNumberView = (TextView) signButtonLayout.findViewById(R.id.tv_intent_number);
            TextView signUpView = (TextView) signButtonLayout.findViewById(R.id.tv_sign_up);
            String rawNumberText = "目前有<font color='#FF0000'>" + intentNumber + "</font>人报名";
            intentNumberView.setText(Html.fromHtml(rawNumberText));
            signUpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    signUp();
                }
            });
        }

        TextView addressView = (TextView) headerView.findViewById(R.id.tv_address);
        addressView.setText(intent.getStringExtra("address"));
        RelativeLayout addressLayout = (RelativeLayout) headerView.findViewById(R.id.rl_address);
        RelativeLayout addressLayout2 = (RelativeLayout) headerView.findViewById(R.id.rl_address_desc);
        RelativeLayout telLayout2 = (RelativeLayout) headerView.findViewById(R.id.rl_tel);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap is refused only when both coordinates are empty.
                if (TextUtils.isEmpty(storeLon) && TextUtils.isEmpty(storeLat)) {
                    ToastUtil.show(getApplicationContext(), "还未上传位置");
                    return;
                }
                startLocating();
            }
        });

        addressLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(storeLon) && TextUtils.isEmpty(storeLat)) {
                    ToastUtil.show(getApplicationContext(), "还未上传位置");
                    return;
                }
                startLocating();
            }
        });

        // The header is added before setAdapter below; it occupies list position 0, so a comment's
        // index is its list position minus one.
        commentList.addHeaderView(headerView);

        // Requests page 1 now; comments and the adapter are created next, and the response handler
        // writes into both.
        loadComments();

        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter();
        commentList.setAdapter(commentAdapter);

        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

                if (i == SCROLL_STATE_IDLE) {
                    // When scrolling stops near the end, the next page is loaded. With a header
                    // and 20 comments getCount is 21, so loading starts once the last visible
                    // position reaches 15. It is skipped while a request is in flight, while the
                    // header is the first visible item, and after a page came back without data.
                    if (commentList.getLastVisiblePosition() >= (commentList.getCount() - 6)
                            && !loadingComments && commentList.getFirstVisiblePosition() != 0) {
                        if (noMoreComments) {
                            return;
                        }
                        pageIndex++;
                        loadComments();

                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        commentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Log.d("position", i + "");
                // Subtracts one for the header; a tap on the header gives -1, which
                // openCommentReplies ignores.
                openCommentReplies(i - 1);
            }
        });

        telLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty number only shows a toast; otherwise an ACTION_VIEW on a tel: URI opens
                // the dialer with the number filled in.
                if(TextUtils.isEmpty(telNumber)){
                    Toast.makeText(getApplicationContext(), "暂时未填写手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + telNumber));
                startActivity(intent1);
            }
        });

        // A view holds one click listener, so these replace the startLocating handlers set above,
        // and an address tap opens the map chooser sheet with the mask.
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(storeLon) && TextUtils.isEmpty(storeLat)) {
                    ToastUtil.show(getApplicationContext(), "还未上传位置");
                    return;
                }
                showMapSelect();
                showMask();
            }
        });

        addressLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(storeLon) && TextUtils.isEmpty(storeLat)) {
                    ToastUtil.show(getApplicationContext(), "还未上传位置");
                    return;
                }
                showMapSelect();
                showMask();
            }
        });
    }

    /**
     * Creates a new location client on each call with the options from buildLocationOption and the
     * shared listener, then starts it; the listener stops the client after its first callback and,
     * on success, opens the route page.
     */
    public void startLocating() {
        //初始化client
        locationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位参数
        locationOption = buildLocationOption();
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // 启动定位
        startLocationRequest();
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption buildLocationOption() {
        // The client runs in continuous mode every 2000 ms, but locationListener stops it after
        // its first callback, so each tap uses one result.
        AMapLocationClientOption option = new AMapLocationClientOption();
        //设置定位模式为高精度模式
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //不优先使用gps
        option.setGpsFirst(false);
        //设置网络请求超时时间
        option.setHttpTimeOut(6000);
        //设置定位间隔
        option.setInterval(2000);
        //设置返回逆地理地址信息
        option.setNeedAddress(true);
        //设置是否单次定位
        option.setOnceLocation(false);
        //设置是否等待设备wifi刷新
        option.setOnceLocationLatest(false);
        //设置网络请求的协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //设置是否使用传感器
        option.setSensorEnable(false);
        //设置是否开启wifi扫描
        option.setWifiScan(true);
        //设置是否使用缓存定位
        option.setLocationCacheEnable(false);
        return option;
    }

    private void startLocationRequest() {
        // 启动定位
        locationClient.startLocation();
    }

    private void stopLocationRequest() {
        // 停止定位
        locationClient.stopLocation();
    }

    /**
     * Does nothing when no client was created; otherwise it releases the client and clears both
     * references.
     */
    private void destroyLocation() {
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * 声明定位回调监听器
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            Log.i("location", String.valueOf(amapLocation));
            // Every callback stops the client; only a fix with error code 0 opens the route,
            // passing longitude then latitude as showNaviRoute expects.
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == 0) {
                    showNaviRoute(amapLocation.getLongitude(), amapLocation.getLatitude());
                    stopLocationRequest();
                } else {
                    stopLocationRequest();
                }
            } else {
                stopLocationRequest();
            }
        }
    };

    /**
     * Opens the AMap SDK's driving route page from the given start to the store. LatLng takes
     * latitude first, so the arguments are put back in that order here. The store coordinates are
     * parsed at this point, so an unparsable value throws from Double.valueOf. Every callback
     * below is empty or returns null, so no navigation events are handled here.
     */
    public void showNaviRoute(double startLon, double startLat) {
        AmapNaviParams mAmapNaviParams = new AmapNaviParams(new Poi("", new LatLng(startLat, startLon), ""),
                null,
                new Poi("", new LatLng(Double.valueOf(storeLat), Double.valueOf(storeLon)), ""), AmapNaviType.DRIVER);
        AmapNaviPage.getInstance().showRouteActivity(this, mAmapNaviParams, new INaviInfoCallback() {
            @Override
            public void onInitNaviFailure() {

            }

            @Override
            public void onGetNavigationText(String s) {

            }

            @Override
            public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

            }

            @Override
            public void onArriveDestination(boolean b) {

            }

            @Override
            public void onStartNavi(int i) {

            }

            @Override
            public void onCalculateRouteSuccess(int[] ints) {

            }

            @Override
            public void onCalculateRouteFailure(int i) {

            }

            @Override
            public void onStopSpeaking() {

            }

            @Override
            public void onReCalculateRoute(int i) {

            }

            @Override
            public void onExitPage(int i) {

            }

            @Override
            public void onStrategyChanged(int i) {

            }

            @Override
            public void onArrivedWayPoint(int i) {

            }

            @Override
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }

            @Override
            public void onMapTypeChanged(int i) {

            }
        });
    }

    /**
     * Loads the owner's avatar from upload/icon/<owner id>.png with memory and disk cache both
     * skipped, so a changed avatar shows on every visit, with the xgg drawable until it arrives.
     * The nickname falls back to a fixed label, and the follow button is shown only when the owner
     * is not the signed-in user.
     */
    public void loadAdvertiserInfo() {
        Log.i("name", "hah");
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + storeOwnerId + ".png").asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).placeholder(R.drawable.xgg).into(iconView);
        nicknameView.setText(nickname != null ? nickname : "小广告");
        if (!storeOwnerId.equals(userId)) {
            concernView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requires a stored phone number and posts the ad id, phone, nickname, user id and token. On
     * status 1 the local count rises by one and the header is redrawn; the server message is shown
     * as a toast for every status.
     */
    public void signUp() {
        String phone = SpUtils.getString(getApplicationContext(), "phone", "");
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(getApplicationContext(), "请先登录，然后报名");
            return;
        }
        String serverUrl = ConstantValue.serverUrl + "/ad/saveIntentUser.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("nickname", SpUtils.getString(getApplicationContext(), "nickname", ""));
        builder.addFormDataPart("intent_user_id", userId);
        builder.addFormDataPart("token", SpUtils.getString(getApplicationContext(), "token", ""));

        // Every request method creates OkHttpUtil on first use and shares it afterwards.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }

        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {
                Log.i("error", errorCode);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseData = gson.fromJson(data, BaseResult.class);
                if (baseData.status == 1) {
                    isAddIntentUser = true;
                    intentNumber++;
                    String rawNumberText = "目前有<font color='#FF0000'>" + String.valueOf(intentNumber) + "</font>人报名";
                    intentNumberView.setText(Html.fromHtml(rawNumberText));
                }
                ToastUtil.show(getApplicationContext(), baseData.msg);
            }


        });

    }

    /**
     * One HTTP helper shared by all request methods of this screen and created lazily by whichever
     * runs first.
     */
    private OkHttpUtil httpUtil;

    /**
     * Posts the ad, user and store ids with the current pageIndex and pageSize; the success path
     * hands the body to handleCommentsResponse before clearing the in-flight flag.
     */
    public void loadComments() {
        // Only one page request runs at a time. The flag is cleared when a response or an error
        // arrives, and an error also takes the page step back.
        if (loadingComments) {
            return;
        }
        loadingComments = true;
        String serverUrl = ConstantValue.serverUrl + "/ad/getComments.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeOwnerId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                handleCommentsResponse(data);
                loadingComments = false;
            }

            @Override
            public void onError(String errorCode) {
                if (pageIndex > 1) {
                    pageIndex--;
                }
                loadingComments = false;
            }
        });
    }

    private boolean loadingComments = false;

    /**
     * Becomes true once a response arrives without a data list and then stays true, which ends
     * scroll paging for this screen.
     */
    private boolean noMoreComments = false;

    /**
     * Parses one page and also applies the per-user state sent with it: the collected and followed
     * flags, the sign-up count and a deleted-ad status. A null or empty body changes nothing but
     * still refreshes the adapter.
     */
    public void handleCommentsResponse(String responseData) {
        if (responseData != null && !responseData.equals("")) {
            CommentResult result = gson.fromJson(responseData, CommentResult.class);
            // The collect and follow flags are boxed, so a missing field leaves the buttons as
            // they are; only 1 switches them to the selected look.
            if(result.isCollected != null && result.isCollected == 1){
                collectView.setBackground(getDrawable(R.drawable.collect_selected));
            }
            if(result.isConcerned != null && result.isConcerned == 1){
                concernView.setBackground(getDrawable(R.drawable.shape_corner_gray_border));
                concernView.setText("已关注");
                concernView.setTextColor(getResources().getColor(R.color.color888));
            }
            if (result.status == 1) {
                // intentNumberView exists only when the sign-up block was set up, hence the same
                // has_intent_user check; the server count replaces the local one, including any
                // rise from signUp.
                if (hasIntentUser != null && hasIntentUser.equals("1")) {
                    intentNumber = result.intent_number;
                    String rawNumberText = "目前有<font color='#FF0000'>" + intentNumber + "</font>人报名";
                    intentNumberView.setText(Html.fromHtml(rawNumberText));
                }
            }
            // Status 0 marks the ad deleted: the no-data overlay is shown and the flag goes back
            // to the caller on back.
            if (result.status == 0) {
                adDeleted = true;
                noDataView.setVisibility(View.VISIBLE);
            }
            // A missing data list ends paging; a present list is appended after the comments
            // already shown.
            if (result.data != null) {
                comments.addAll(result.data);
            } else {
                noMoreComments = true;
            }
            // The empty notice shows only when page 1 itself has no data; every other response
            // hides it.
            if (pageIndex == 1 && result.data == null) {
                noCommentsView.setVisibility(View.VISIBLE);
            } else {
                noCommentsView.setVisibility(View.GONE);
            }
        }
        commentAdapter.notifyDataSetChanged();
    }

    /**
     * Claims the push reward for this ad. Status 1 sets acceptedPush and shows a dialog with the
     * amount from data.price; statuses 0, 2 and 3 show the server message, and any other status
     * does nothing.
     */
    public void acceptAd(String adId) {
        String serverUrl = ConstantValue.serverUrl + "/acceptpush/acceptPushAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {
                Log.i("error", errorCode);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);

                AdDetail adDetail = CommonUtils.getGson().fromJson(data, AdDetail.class);
                if (adDetail.status == 0) {
                    ToastUtil.show(getApplicationContext(), adDetail.msg);
                }
                if (adDetail.status == 1) {

                    acceptedPush = true;
                    // The dialog uses a custom layout whose confirm view only dismisses it.
                    final AlertDialog dialog = new AlertDialog.Builder(VideoActivity.this)
                            .create();

                    View view = View.inflate(getApplicationContext(), R.layout.dialog_accept_award, null);
                    TextView descriptionView = (TextView) view.findViewById(R.id.tv_desc);
                    TextView sureView = (TextView) view.findViewById(R.id.tv_sure);
                    //设置显示数据

                    descriptionView.setText("您有一笔信息费收入钱包" + adDetail.data.price.toString() + "元");

                    dialog.setView(view);

                    dialog.show();

                    sureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                if (adDetail.status == 2) {
                    ToastUtil.show(getApplicationContext(), adDetail.msg);
                }
                if (adDetail.status == 3) {
                    ToastUtil.show(getApplicationContext(), adDetail.msg);
                }
            }


        });
    }

    /**
     * Reports the expired reward through a postForm overload that also takes the user id and a
     * value from CommonUtils.makeAccessToken. Status 1 shows a fixed notice that the fee is past
     * its 24-hour claim window; statuses 0 and 2 show the server message.
     */
    public void acceptExpiredAd(String adId) {
        String time = CommonUtils.makeAccessToken();
        String serverUrl = ConstantValue.serverUrl + "/acceptpush/acceptExpirePushAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, userId, time, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {
                Log.i("error", errorCode);
            }

            @Override
            public void onSuccessData(String data) {
                AdDetail adDetail = CommonUtils.getGson().fromJson(data, AdDetail.class);
                if (adDetail.status == 0) {
                    ToastUtil.show(getApplicationContext(), adDetail.msg);
                }
                if (adDetail.status == 1) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setMessage("广告费已超过领取时间(24小时内有效)!");
                    dialog.show();
                }
                if (adDetail.status == 2) {
                    ToastUtil.show(getApplicationContext(), adDetail.msg);
                }
            }


        });
    }

    /**
     * Reads the field plus the user's nickname and description from prefs; empty text returns
     * before any request. On status 1 the returned comment is placed first, the keyboard is hidden
     * and the field cleared; on an error the text stays in the field for another try.
     */
    public void publishComment() {
        String content = commentEdit.getText().toString();
        userNickname = SpUtils.getString(this, "nickname", "");
        userDescription = SpUtils.getString(this, "description", "");
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String serverUrl = ConstantValue.serverUrl + "/ad/publishAdComment.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("content", content);
        builder.addFormDataPart("nickname", userNickname);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("mydescription", userDescription);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {
                Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                CommentResult result = gson.fromJson(data, CommentResult.class);
                if (result.status == -1) {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
                if (result.status == 1) {
                    noCommentsView.setVisibility(View.GONE);
                    comments.add(0, result.data.get(0));
                    // Inserting at index 0 moves every comment down one place, so the
                    // position-based like records are dropped.
                    likedPositions.clear();
                    commentAdapter.notifyDataSetChanged();
                    CommonUtils.hiddenKeyBoard(VideoActivity.this, commentEdit);
                    commentEdit.setText("");
                }
            }


        });
    }

    /**
     * The entry is captured before the request, and removal goes by that object rather than by
     * position, so pages or new comments added in the meantime don't change which entry is
     * removed.
     */
    public void deleteComment(final int position) {
        String serverUrl = ConstantValue.serverUrl + "/ad/deleteAdComment.do";
        final Comment2 deletedComment = comments.get(position);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {

            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                // Only status -1 keeps the comment and shows the message; any other result,
                // including a null parse, removes it.
                if (baseResult != null && baseResult.status == -1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                    return;
                }
                comments.remove(deletedComment);
                likedPositions.clear();
                commentAdapter.notifyDataSetChanged();
            }


        });
    }

    /**
     * Takes an index into comments, not a list position, and -1 comes from a header tap. The
     * comment goes out as a Serializable in a bundle, and request code 1 brings like changes back
     * through onActivityResult.
     */
    public void openCommentReplies(int position) {
        Log.i("position", "" + position);
        if (position == -1) {
            return;
        }
        Intent intent = new Intent(this, AdDetailReplysActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comments.get(position));
        intent.putExtra("commentBundle", bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 2 from the replies screen carries the comment back; its like count and liked
        // flag are written onto every entry with the same comment_id.
        if (resultCode == 2) {
            Bundle bundle = data.getBundleExtra("commentBundle");
            Comment2 retrivedComment = (Comment2) bundle.getSerializable("comment");
            for (int i = 0; i < comments.size(); i++) {
                if (retrivedComment.comment_id.equals(comments.get(i).comment_id)) {
                    comments.get(i).goodnumber = retrivedComment.goodnumber;
                    comments.get(i).isAddGood = retrivedComment.isAddGood;
                }
            }

            commentAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Toggles the like on the server: status 1 calls onLiked and shows the message, status 2 calls
     * onUnliked without a message, and anything else shows the message. A network error shows a
     * retry toast and leaves the row unchanged.
     */
    public void likeComment(int position, final AdDetailActivity.GoodCallback callback) {
        String serverUrl = ConstantValue.serverUrl + "/ad/addGood.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorCode) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseData = gson.fromJson(data, BaseResult.class);

                if (baseData.status == 1) {
                    callback.onLiked();
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                } else if (baseData.status == 2) {
                    callback.onUnliked();
                } else {
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                }
            }


        });
    }

    /**
     * Toggles collection, sending the thumbnail and type 1. Status 1 selects the collect icon and
     * shows the message, 2 resets it without a message, and other statuses show the message;
     * onStartRequest only warns when checkNetwork returns 0.
     */
    public void collectAd() {
        String serverUrl = ConstantValue.serverUrl + "/ad/collectAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("thumbnail", thumbnail);
        builder.addFormDataPart("type", "1");

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }

        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onStartRequest() {
                int status = NetworkUtils.checkNetwork(VideoActivity.this);
                if (status == 0) {
                    Toast.makeText(VideoActivity.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorCode) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseData = gson.fromJson(data, BaseResult.class);
                if (baseData.status == 2) {
                    collectView.setBackground(getDrawable(R.drawable.collect_normal));
                } else if (baseData.status == 1) {
                    collectView.setBackground(getDrawable(R.drawable.collect_selected));
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                }
            }


        });
    }

    /**
     * Toggles following the store owner: status 1 shows the grey followed style with the server
     * message, 2 restores the blue follow style without a message, and other statuses show the
     * message.
     */
    public void concernStore() {
        String serverUrl = ConstantValue.serverUrl + "/concern/concernStore.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeOwnerId);
        builder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }

        httpUtil.postForm(serverUrl, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onStartRequest() {
                int status = NetworkUtils.checkNetwork(VideoActivity.this);
                if (status == 0) {
                    Toast.makeText(VideoActivity.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorCode) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseData = gson.fromJson(data, BaseResult.class);
                if (baseData.status == 2) {
                    concernView.setBackground(getDrawable(R.drawable.shape_corner_blue_large));
                    concernView.setTextColor(getResources().getColor(R.color.text_white_color));
                    concernView.setText("关注");
                } else if (baseData.status == 1) {
                    concernView.setBackground(getDrawable(R.drawable.shape_corner_gray_border));
                    concernView.setText("已关注");
                    concernView.setTextColor(getResources().getColor(R.color.color888));
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), baseData.msg, Toast.LENGTH_SHORT).show();
                }
            }


        });
    }

    /**
     * Hides the status bar in landscape for full-screen video and shows it again in portrait,
     * reading the orientation from the current resources before calling the superclass.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("newCondfg", "2");
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            System.out.println("-----------------onConfigurationChanged--------->:1");
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            System.out.println("-----------------onConfigurationChanged--------->:2");
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            //键盘显示状态下
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            //键盘隐藏状态下
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adapter over the comments field; the positions it receives leave out the list header.
     */
    public class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return comments.size();
        }

        public Comment2 getComment(int position) {
            return comments.get(position);
        }

        @Override
        public Object getItem(int i) {
            return getComment(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Rows are recycled, so every view and listener is set again below for the new
            // position.
            if (view == null) {
                view = View.inflate(VideoActivity.this, R.layout.ad_comments_only, null);
            }
            TextView contentView = (TextView) view.findViewById(R.id.tv_reply);
            TextView nicknameView = (TextView) view.findViewById(R.id.tv_nickname);
            TextView descriptionView = (TextView) view.findViewById(R.id.tv_description);
            TextView timeView = (TextView) view.findViewById(R.id.tv_date);
            MyCornerImageview iconView = (MyCornerImageview) view.findViewById(R.id.iv_icon);
            TextView removeView = (TextView) view.findViewById(R.id.tv_remove);
            TextView replysView = (TextView) view.findViewById(R.id.tv_replys);
            RelativeLayout commentUserLayout = (RelativeLayout) view.findViewById(R.id.rl_comment_user);
            final TextView goodnumberView = (TextView) view.findViewById(R.id.tv_goodnumber);
            final ImageView goodView = (ImageView) view.findViewById(R.id.iv_good);
            contentView.setText(comments.get(position).content);
            contentView.setMaxLines(5);
            // A missing nickname falls back to a fixed prefix plus the user id.
            nicknameView.setText(TextUtils.isEmpty(comments.get(position).nickname) ? "小广告" + comments.get(position).user_id : comments.get(position).nickname);
            descriptionView.setText(TextUtils.isEmpty(comments.get(position).mydescription) ? "" : comments.get(position).mydescription);
            timeView.setText(ParseTime.parseTime(comments.get(position).addtime));
            // A like count of zero is shown as blank.
            goodnumberView.setText((comments.get(position).goodnumber == 0 ? "" : "" + comments.get(position).goodnumber));
            // Delete appears only on the signed-in user's own comments; other rows clear the
            // listener so a recycled row can't keep a delete handler for another position.
            if (comments.get(position).user_id.equals(userId)) {
                removeView.setVisibility(View.VISIBLE);
                removeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteComment(position);
                    }
                });
            } else {
                removeView.setVisibility(View.GONE);
                removeView.setOnClickListener(null);
            }

            // Only settings 1 and 2 change the size; others keep the size from the layout.
            if (textSizePosition == 1) {
                contentView.setTextSize(18);
            } else if (textSizePosition == 2) {
                contentView.setTextSize(20);
            }

            // The liked icon shows when this position was liked on this screen or when the server
            // marks isAddGood as 1.
            boolean hasLiked = false;

            for (int i = 0; i < likedPositions.size(); i++) {
                if (position == likedPositions.get(i)) {
                    hasLiked = true;
                }
            }

            if (!hasLiked) {
                goodView.setImageDrawable(getDrawable(R.drawable.good1));
            } else {
                goodView.setImageDrawable(getDrawable(R.drawable.good3));
            }

            if (comments.get(position).isAddGood == 1) {
                goodView.setImageDrawable(getDrawable(R.drawable.good3));
            }

            commentUserLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the screen came from the user's own store, tapping a commenter doesn't
                    // open their page.
                    if ("myStore".equals(fromSource)) {
                        return;
                    }
                    Intent intent = new Intent(VideoActivity.this, MyOcupationActivity2.class);
                    intent.putExtra("fromAdDetailWithUserId", comments.get(position).user_id);
                    startActivity(intent);
                }
            });

            goodView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback updates both the row and the model from the server outcome:
                    // with a count of 4, onLiked shows 5, stores 5, sets isAddGood to 1 and
                    // records the position, while onUnliked goes from 4 to 3 and drops it.
                    // Integer.valueOf makes remove drop the value rather than the element at that
                    // index.
                    likeComment(position, new AdDetailActivity.GoodCallback() {
                        @Override
                        public void onLiked() {
                            goodView.setImageDrawable(getDrawable(R.drawable.good3));
                            goodnumberView.setText(String.valueOf(comments.get(position).goodnumber + 1));
                            comments.get(position).goodnumber = comments.get(position).goodnumber + 1;
                            comments.get(position).isAddGood = 1;
                            likedPositions.add(position);
                        }

                        @Override
                        public void onUnliked() {
                            goodView.setImageDrawable(getDrawable(R.drawable.good1));
                            goodnumberView.setText(String.valueOf(comments.get(position).goodnumber - 1));
                            comments.get(position).goodnumber = comments.get(position).goodnumber - 1;
                            comments.get(position).isAddGood = 0;
                            likedPositions.remove(Integer.valueOf(position));
                        }
                    });
                }
            });

            // The label is the reply word plus the count and a suffix, or the word alone when
            // there are no replies.
            replysView.setText("回复" + (comments.get(position).commentnumber == 0 ? "" : comments.get(position).commentnumber + "次"));
            replysView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openCommentReplies(position);
                }
            });

            // Each commenter's avatar comes from upload/icon/<user id>.png, with caching left at
            // Glide's defaults.
            Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + comments.get(position).user_id + ".png").asBitmap().placeholder(R.drawable.xgg).into(iconView);

            return view;
        }
    }

    /**
     * Static and holding only a WeakReference, so the static player hook doesn't keep the activity
     * alive.
     */
    private static class FullscreenListener implements JZUserAction {

        private WeakReference<VideoActivity> activityRef;

        public FullscreenListener(VideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onEvent(int i, Object o, int i1, Object... objects) {
            // For the enter event, landscape is requested only for wider-than-tall video, so
            // 1920x1080 turns but 720x1280 or an unknown 0x0 size does not; the exit event always
            // goes back to portrait.
            switch (i) {
                // 进入全屏
                case 7:
                    Log.i("fullscreen", "nidaye");
                    if (videoWidth > videoHeight) {
                        activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                    break;
                // 退出全屏
                case 8:
                    Log.i("fullscreen", "nima");
                    activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }

    }

    /**
     * Two hooks for the outcomes of a like toggle, one for a newly added like and one for a
     * removed one.
     */
    public abstract static class GoodCallback {

        public abstract void onLiked();

        public abstract void onUnliked();
    }
}
