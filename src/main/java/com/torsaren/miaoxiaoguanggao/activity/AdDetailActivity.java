/*
 * Renders one ad's detail screen with the comment thread beneath it, and runs every server action
 * the screen offers. The ad's text, photos, contact data and flags arrive as intent extras.
 * initData turns them into fixed rows at the head of the shared comments list, records
 * commentStartIndex, and then pages server comments in behind those rows through loadComments and
 * handleCommentResponse. CommentAdapter draws each row according to which Comment2 field is set,
 * and row actions such as like, delete, sign up, replies and map call back into the activity's
 * request methods, which edit comments and refresh the adapter. Two slide-up panels and a dimming
 * holder share visibility flags that onBackPressed checks first.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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
import com.torsaren.miaoxiaoguanggao.fragment.MapSelectFragment;
import com.torsaren.miaoxiaoguanggao.fragment.ShareMethodFragment;
import com.torsaren.miaoxiaoguanggao.utils.AMapUtil;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.GlideUtil;
import com.torsaren.miaoxiaoguanggao.utils.NetworkUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.ParseTime;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;

import com.bumptech.glide.Glide;

/**
 * onCreate must run initViews, which goes on to initFragments, initData and initListeners only
 * when the ad is not flagged as deleted; most methods below assume those steps ran. One OkHttpUtil
 * is created lazily by whichever request runs first and is then shared by all requests. onDestroy
 * calls its removeMessage.
 */
public class AdDetailActivity extends AppCompatActivity {

    LinearLayout rootLayout;
    RelativeLayout backLayout, backLayout2, shareLayout;
    private RelativeLayout userLayout;
    ImageView iconView;
    private EditText commentInput;
    LinearLayout methodLayout;
    private TextView publishView;
    ListView commentListView;
    private ImageView commentsIcon;
    private TextView collectView,concernView;

    TextView nicknameView;

    /**
     * adIntent and intent both hold getIntent(). intent is read in onCreate and initViews, and
     * adIntent is read in initData.
     */
    Intent adIntent;
    private Intent intent;

    private OkHttpUtil httpUtil;
    /**
     * storeUserId starts as "" but initData overwrites it with the ad_own_user_id extra, which may
     * be null. It forms the store icon URL and is sent to the store screen, the comment request
     * and the follow request.
     */
    private String userId, storeUserId="";
    private String adId;
    /**
     * hasIntentUser adds the sign-up row only when it is exactly the string "1".
     */
    private String token, nickname, hasIntentUser;
    private int scrollOffset = 0;
    /**
     * screenWidth is in pixels and is read once in onCreate to size image rows. textSizeLevel 1 or
     * 2 selects the larger header layouts and text sizes; any other value keeps the defaults.
     */
    private int screenWidth = 0, textSizeLevel;
    private TextView commentCountView;
    private FrameLayout commentsFrame,shareMethodFrame,mapSelectFrame;
    /**
     * shareMethodVisible, like mapSelectVisible below, tells the back press and the dimming holder
     * which panel to slide away.
     */
    private boolean shareMethodVisible;
    private String myNickname, myDescription,from;

    /**
     * density is the display's pixels-per-dp factor; getView multiplies it by 30 to turn a 30dp
     * margin into pixels.
     */
    float density;

    private LinearLayout inputContainer;
    private RelativeLayout backgroundHolder,noDataLayout;
    private String pullTime;

    /**
     * comments holds, in order, the ad's text and image pieces, an optional sign-up row, the
     * address row, and then either server comments or a single no-comment placeholder. The adapter
     * reads this list directly, so every change must be followed by notifyDataSetChanged.
     */
    private List<Comment2> comments = new ArrayList<>();
    /**
     * loadingComments is set when a comment page request starts and cleared in both of its
     * callbacks, so only one page request is in flight at a time.
     */
    private boolean loadingComments = false;
    private boolean noMoreComments = false;
    private Gson gson = new Gson();
    CommentAdapter adapter;
    /**
     * likedPositions holds the adapter positions liked during this session. It is cleared whenever
     * a publish or delete shifts positions, since stale entries would mark the wrong rows as
     * liked.
     */
    private List<Integer> likedPositions = new ArrayList<>();
    private String title,content,telNumber,storeLon,storeLat;
    private String firstImg="";
    private int secondType,type;
    /**
     * photoUrls holds the relative image paths, split in order from the photos extra. imageUrls is
     * rebuilt as full server URLs each time an image row is tapped.
     */
    private String photoUrls[];
    private String imageUrls[];
    /**
     * bitmapCache, drawableCache and cachedKeys are created together in initData, and only when
     * the photos extra is non-empty. All three are keyed by adapter position, and cachedKeys lets
     * recycleBitmaps walk the sparse arrays' keys.
     */
    private SparseArray<Bitmap> bitmapCache;
    private SparseArray<Drawable> drawableCache;
    private ArrayList<Integer> cachedKeys;

    private boolean mapSelectVisible=false;
    private ArrayList<ImageView> imageViews=new ArrayList<>();
    private ArrayList<String>imageUrlList=new ArrayList<>();
    //位置相关类
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * pageIndex is 1-based. It is raised before each scroll-triggered load and lowered again when
     * that load fails, but never below 1. pageSize is the number of comments requested per page.
     */
    private int pageIndex = 1;
    private int pageSize = 20;
    private Integer intentNumber = 0;
    /**
     * commentStartIndex counts the fixed rows, so it is also the index in comments of the first
     * server comment. For example, two text rows, one image row, a sign-up row and the address row
     * give 5.
     */
    private int commentStartIndex = 0;
    /**
     * isAddIntentUser and adDeleted are sent back in the result-12 intent so the caller can update
     * its own list.
     */
    private boolean isAddIntentUser = false;
    private boolean adDeleted=false;
    /**
     * thumbnail is "" rather than null when the extra is absent, because it is always added as a
     * form part in collectAd.
     */
    private String thumbnail="";
    /**
     * acceptedPush is set only when acceptPushAd receives status 1. It switches the back press
     * result from 12 to 10.
     */
    private boolean acceptedPush = false;

    /**
     * Reads the extras that later requests and rows depend on, then records screen width and
     * density before initViews, because image row sizing in getView uses them.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_detail);

        intent = getIntent();
        title=intent.getStringExtra("title");
        content=intent.getStringExtra("content");
        from=intent.getStringExtra("from");
        pullTime = intent.getStringExtra("pull_time");
        firstImg = intent.getStringExtra("firstImg");
        secondType=intent.getIntExtra("second_type",0);
        type=intent.getIntExtra("type",0);
        thumbnail=intent.getStringExtra("thumbnail")==null?"":intent.getStringExtra("thumbnail");
        myNickname = intent.getStringExtra("nickname");
        pullTime = intent.getStringExtra("pull_time");
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        screenWidth = display.getWidth();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        density = metrics.density;
        initViews();
        Intent intent2 = new Intent("android.intent.action.VIEW",
                Uri.parse("mxgg://com.torsaren.miaoxiaoguanggao/.activity.AdDetailActivity?message=what"));
        intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.e("PushDemoActivity","action是:"+intent2.toUri(Intent.URI_INTENT_SCHEME));
    }

    /**
     * Checks in a fixed order: an open share panel, then an open map panel, then the
     * main_activity_status preference, then acceptedPush, and only then the default. An open panel
     * therefore always closes first, and no result is set in that case.
     */
    @Override
    public void onBackPressed() {
        if (shareMethodVisible){
            hideShareMethod();
            hideBackgroundHolder();
        }else if (mapSelectVisible){
            hideMapSelect();
            hideBackgroundHolder();
        }else if (SpUtils.getBoolean(getApplicationContext(), "main_activity_status", false)){
            Log.i("main_activity_status","onBackPressed");
            super.onBackPressed();
        }else if (acceptedPush) {
            Intent intent = new Intent();
            intent.putExtra("accept_push_ad", true);
            setResult(10, intent);
            super.onBackPressed();
        } else {
            Intent intent = new Intent();
            intent.putExtra("ad_id", adId);
            intent.putExtra("isAddIntentUser", isAddIntentUser);
            intent.putExtra("ad_is_deleted", adDeleted);
            setResult(12, intent);
            super.onBackPressed();
        }
    }

    @Override
    protected void onRestart() {
        Log.i("status","onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.i("status","onResume");
        super.onResume();
    }

    /**
     * Releases the location client, clears Glide and recycles the placeholder bitmaps, drops
     * pending HTTP messages, and finally clears the TextLine cache, all before super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        releaseLocation();
        recycleBitmaps();
        if (httpUtil!=null){
            httpUtil.removeMessage();
        }
        clearTextLineCache();
        super.onDestroy();
    }

    //回收所有的bitmap
    public void recycleBitmaps() {
        // Glide requests on the tracked image views are cleared before the placeholder bitmaps are
        // recycled. Each key in cachedKeys has both a bitmap and a drawable, because getView
        // appends all three together.
        recycleImageViews();
        if (bitmapCache!=null){
            for(int i=0;i<cachedKeys.size();i++){
                if (!bitmapCache.get(cachedKeys.get(i)).isRecycled()) {
                    bitmapCache.get(cachedKeys.get(i)).recycle();
                }
            }
            // Setting the fields to null after clearing makes a second call skip both blocks.
            bitmapCache.clear();
            bitmapCache=null;
        }
        if (drawableCache!=null){
            for (int i=0;i<cachedKeys.size();i++){
                // Removing each drawable's callback stops it from keeping a reference to the view
                // it was drawn in.
                if (drawableCache.get(cachedKeys.get(i)) != null) {
                    drawableCache.get(cachedKeys.get(i)).setCallback(null);
                }
            }
            drawableCache.clear();
            drawableCache=null;
        }
        System.gc();
    }

    /**
     * Static, and uses reflection on android.text.TextLine: it reads the static sCached array with
     * get(null) and sets every slot to null. Any reflective failure is caught and printed, so
     * callers never see an exception.
     */
    public static void  clearTextLineCache() {
        //仅在 API 21 及以下清理 TextLine 的静态缓存
        if (Build.VERSION.SDK_INT > 21) {
            return;
        }

        try {
            Field cacheField = Class.forName("android.text.TextLine").getDeclaredField("sCached");
            // getDeclaredField throws NoSuchFieldException instead of returning null, so a missing
            // field ends up in the catch block, not in this check.
            if (cacheField == null)
                return;
            cacheField.setAccessible(true);
            Object cachedObj = cacheField.get(null);
            if (cachedObj == null)
                return;
            // java.lang.reflect.Array is used because the array's element type is not accessible
            // here, so it cannot be cast to a typed array.
            int cacheLens = Array.getLength(cachedObj);//得到长度后进行遍历
            for (int i = 0; i < cacheLens; i++) {
                Array.set(cachedObj, i, null);
            }
        } catch (Exception loadCacheE) {
            loadCacheE.printStackTrace();
        }
    }
    //回收所有的图片视图
    public void recycleImageViews(){
        for (int i=0;i<imageViews.size();i++){
            Glide.clear(imageViews.get(i));
        }
    }

    /**
     * Binds the views and lets the comment box wrap over up to five lines. It installs the back
     * handlers before the deleted check so that back still works on the no-data screen.
     */
    public void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.ll_root);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout2 = (RelativeLayout) findViewById(R.id.rl_back2);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        commentInput = (EditText) findViewById(R.id.ed_comment);
        commentInput.setSingleLine(false);
        commentInput.setHorizontallyScrolling(false);
        commentInput.setMaxLines(5);
        methodLayout = (LinearLayout) findViewById(R.id.ll_method);
        publishView = (TextView) findViewById(R.id.tv_publish);
        concernView = (TextView) findViewById(R.id.tv_concern);
        commentListView = (ListView) findViewById(R.id.lv_ad_comments);
        commentsIcon=(ImageView)findViewById(R.id.tv_comments);
        collectView=(TextView)findViewById(R.id.tv_collect);
        commentCountView = (TextView) findViewById(R.id.tv_comment_number);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_share);
        inputContainer = (LinearLayout) findViewById(R.id.ll_input_container);
        userLayout=(RelativeLayout)findViewById(R.id.ll_user);
        commentsFrame=(FrameLayout)findViewById(R.id.fl_comments);
        shareMethodFrame=(FrameLayout)findViewById(R.id.fl_share_method);
        mapSelectFrame=(FrameLayout)findViewById(R.id.fl_map_select);
        backgroundHolder=(RelativeLayout)findViewById(R.id.rl_background_holder);
        //未找到信息
        noDataLayout=(RelativeLayout)findViewById(R.id.rl_no_data);
        // Mirrors the last branches of onBackPressed, but has no panel or accepted-push branch. It
        // finishes either with no result or with result 12.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpUtils.getBoolean(getApplicationContext(), "main_activity_status", false)){
                    Log.i("main_activity_status","onBackPressed");
                    finish();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("ad_id", adId);
                    intent.putExtra("isAddIntentUser", isAddIntentUser);
                    intent.putExtra("ad_is_deleted", adDeleted);
                    setResult(12, intent);
                    finish();
                }
            }
        });
        backLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SpUtils.getBoolean(getApplicationContext(), "main_activity_status", false)){
                    Log.i("main_activity_status","onBackPressed");
                    finish();
                }else {
                    Intent intent = new Intent();
                    intent.putExtra("ad_id", adId);
                    intent.putExtra("isAddIntentUser", isAddIntentUser);
                    intent.putExtra("ad_is_deleted", adDeleted);
                    setResult(12, intent);
                    finish();
                }
            }
        });
        // If the "ad_is_delete" extra is true, the no-data layout is shown and the method returns
        // before fragments, data and listeners are set up. adId then stays null, and only the two
        // back buttons respond.
        boolean ad_is_deleted=intent.getBooleanExtra("ad_is_delete",false);
        if (ad_is_deleted) {
            noDataLayout.setVisibility(View.VISIBLE);
            concernView.setVisibility(View.INVISIBLE);
            return;
        }
        initFragments();
        initData();
        initListeners();
    }

    public String getAdId() {
        return adId;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdContent() {
        return content;
    }

    public String getFirstImg() {
        return firstImg;
    }

    //初始化fragments
    public void initFragments(){
        // Both panels are installed in one transaction. Using replace means that committing again
        // swaps each container's fragment instead of stacking a second one.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        ShareMethodFragment shareMethodFragment=new ShareMethodFragment();
        MapSelectFragment mapSelectFragment=new MapSelectFragment();
        transaction.replace(R.id.fl_share_method,shareMethodFragment);
        transaction.replace(R.id.fl_map_select,mapSelectFragment);
        transaction.commit();
    }

    /**
     * Makes the frame visible first, then slides it up from one of its own heights below its place
     * to rest over 300 ms. setFillAfter keeps it at the end position.
     */
    public void showShareMethod(){
        shareMethodVisible=true;
        shareMethodFrame.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f
                );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        shareMethodFrame.startAnimation(translateAnimation);
    }

    /**
     * Clears the flag first, so a back press or holder tap made during the animation does not try
     * to hide the panel again. The frame is set to GONE right after the slide-down starts.
     */
    public void hideShareMethod(){
        shareMethodVisible=false;
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f
        );
        animation.setDuration(300);
        animation.setFillAfter(false);
        shareMethodFrame.startAnimation(animation);
        shareMethodFrame.setVisibility(View.GONE);
    }

    /**
     * Uses the same slide-up as showShareMethod, applied to the map picker frame. mapSelectVisible
     * is the flag that onBackPressed checks.
     */
    public void showMapSelect(){
        mapSelectVisible=true;
        mapSelectFrame.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f
        );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        mapSelectFrame.startAnimation(translateAnimation);

    }

    /**
     * Uses the same slide-down as hideShareMethod, applied to the map picker frame.
     */
    public void hideMapSelect(){
        mapSelectVisible=false;
        TranslateAnimation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,0.0f,
                TranslateAnimation.RELATIVE_TO_SELF,1.0f
        );
        animation.setDuration(300);
        animation.setFillAfter(false);
        mapSelectFrame.startAnimation(animation);
        mapSelectFrame.setVisibility(View.GONE);
    }

    /**
     * Makes the dimming holder visible before fading its alpha from 0 to 1 over 300 ms. An alpha
     * animation on a GONE view would not be seen.
     */
    public void showBackgroundHolder(){
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator alpha = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0f, 1f);
        alpha.setDuration(300);
        alpha.start();
    }

    public void  hideBackgroundHolder(){
        ValueAnimator alpha = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1f, 0f);
        alpha.setDuration(300);
        alpha.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    /**
     * Wires the keyboard state, the input length warning, the header and action buttons, list
     * paging and row taps. It runs only after initData has built the fixed rows and set the
     * adapter.
     */
    public void initListeners() {
        CommonUtils commonUtils = new CommonUtils();
        // When the keyboard comes up, the action icons are swapped for the publish button on a
        // grey bar. When it goes down, they are restored and focus leaves the input.
        commonUtils.initKeyboardListener(rootLayout, this, new CommonUtils.KeyboardCallBack() {
            @Override
            public void up() {
                methodLayout.setVisibility(View.GONE);
                publishView.setVisibility(View.VISIBLE);
                inputContainer.setBackgroundColor(getResources().getColor(R.color.eee));
            }

            @Override
            public void down() {
                inputContainer.setBackgroundColor(getResources().getColor(R.color.white_background));
                methodLayout.setVisibility(View.VISIBLE);
                publishView.setVisibility(View.GONE);
                commentInput.clearFocus();
            }
        });
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only warns, and never cuts the text. Every further keystroke at 240
                // characters or more shows the toast again.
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
            public void onClick(View v) {
                // When the screen was opened from myStore or myPublish, tapping the store icon
                // does nothing.
                if (from!=null&&from.equals("myStore"))return;
                if (from!=null&&from.equals("myPublish"))return;
                Intent intent = new Intent(AdDetailActivity.this, MyOcupationActivity2.class);
                intent.putExtra("fromAdDetailWithUserId", storeUserId);
                startActivity(intent);
            }
        });
        publishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CommonUtils.checkLogin(getApplicationContext())) return;
                publishComment();
            }
        });
        commentsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posting the call lets the selection apply after any pending layout pass. Because
                // the header takes list position 0, position commentStartIndex is the last fixed
                // row. For example, with commentStartIndex 5, list position 5 is comments[4], the
                // address row, which sits directly above the first comment.
                commentListView.post(new Runnable() {
                    @Override
                    public void run() {
                        commentListView.setSelection(commentStartIndex);
                    }
                });
            }
        });
        collectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(getApplicationContext())){
                    return;
                }
                collectAd();
            }
        });
        concernView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(getApplicationContext())) return;
                concernStore();
            }
        });

        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShareMethod();
                showBackgroundHolder();
            }
        });

        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Assumes only one panel is open. When the share flag is false, the map panel is
                // hidden even if it is not showing.
                if (shareMethodVisible){
                    hideShareMethod();
                }else{
                    hideMapSelect();
                }
                hideBackgroundHolder();
            }
        });

        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page when scrolling stops with the last visible position within
                // six rows of the end. For example, a count of 27 (header plus 26 rows) triggers
                // at last visible position 21 or later. The first-visible check keeps a short list
                // that is still at the top from paging.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && commentListView.getLastVisiblePosition() >= commentListView.getCount() - 6
                         && !loadingComments && commentListView.getFirstVisiblePosition() != 0 ) {
                    if (noMoreComments) {
                        return;
                    }
                    pageIndex++;
                    loadComments();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        commentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions include the header, so list position p maps to comments[p-1].
                // Position 0, the header, is ignored.
                if (position==0) return;
                if (comments.get(position-1).no_comment)return;
                Log.d("position", "" + position);
                // Positions up to commentStartIndex are the fixed rows. Only image rows whose path
                // is found in photoUrls open the viewer; text, sign-up and address rows find no
                // match and do nothing.
                if (position<=commentStartIndex) {
                    //查看图片
                    int index=0;
                    boolean contains=false;
                    if (photoUrls==null) return;
                    for (int i = 0; i < photoUrls.length; i++) {
                        if (photoUrls[i].equals(comments.get(position - 1).image)) {
                            index = i;
                            contains=true;
                            break;
                        }
                    }
                    if (contains) {
                        // All photos are passed, so the viewer can page through them. The index of
                        // the tapped photo goes as a string, and desc is an array of nulls of the
                        // same length.
                        imageUrls = new String[photoUrls.length];
                        for (int j = 0; j < imageUrls.length; j++) {
                            //组合url
                            imageUrls[j] = ConstantValue.serverUrl + "/" + photoUrls[j];
                        }
                        Log.i("index", "" + index);
                        String[] desc = new String[photoUrls.length];
                        Intent intent = new Intent(getApplicationContext(), CheckImagesActivity.class);
                        intent.putExtra("images", imageUrls);
                        intent.putExtra("imageIndex", String.valueOf(index));
                        intent.putExtra("desc", desc);
                        startActivity(intent);
                    }
                } else {
                    // Anything past the fixed rows is a server comment, so its replies screen
                    // opens with the list index.
                    openReplies(position-1);
                }
            }
        });
    }

    /**
     * Reads the session from preferences and the ad from extras, starts the header load and any
     * push-accept request, builds the fixed rows, and only then attaches the header and adapter
     * and requests the first page of comments.
     */
    public void initData() {
        userId = SpUtils.getString(getApplicationContext(), "userid", "");
        token = SpUtils.getString(getApplicationContext(), "token", "");
        adIntent = getIntent();
        adId = adIntent.getStringExtra("ad_id");
        storeUserId = adIntent.getStringExtra("ad_own_user_id");//店铺用户id
        nickname = adIntent.getStringExtra("nickname");
        hasIntentUser = adIntent.getStringExtra("has_intent_user");
        intentNumber = adIntent.getIntExtra("intent_number", 0);
        int commentNumber = adIntent.getIntExtra("comment_number", 0);
        Log.i("comment_number", ""+commentNumber);
        // A comment_number of 0, which is also the value when the extra is absent, hides the badge
        // instead of showing "0".
        if (commentNumber==0){
            commentCountView.setVisibility(View.INVISIBLE);
        }else {
            commentCountView.setText("" + commentNumber);
        }
        loadHeaderInfo();
        String notice=adIntent.getStringExtra("fromnotice");
        if (notice!=null&&notice.equals("todetail")){
            acceptPushAd(adId);
        }
        int hasRedPackage=adIntent.getIntExtra("has_red_package",-1);

        // The default -1 means the extra was absent. Value 0 calls acceptPushAd and value 2 calls
        // acceptExpiredPushAd; any other value sends no request.
        if (hasRedPackage!=-1){
            if (hasRedPackage==0){
                //在规定时间内领取,需要处理返回的数据
                acceptPushAd(adId);
            }else  if (hasRedPackage==2){
                //超过24h之后领取
                acceptExpiredPushAd(adId);
            }
        }
        // The "offline" check runs after the header load and any accept request above have already
        // started. It then opens login and stops before the list is built.
        if ("offline".equals(adId)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        textSizeLevel = SpUtils.getInt(getApplicationContext(), "textsizeposition", 0);
        View view;
        // Text size level 1 uses the middle header layout, level 2 the larger one, and anything
        // else the default layout.
        if (textSizeLevel == 1) {
            view = View.inflate(getApplicationContext(), R.layout.ad_detail_middle, null);
        } else if (textSizeLevel == 2) {
            view = View.inflate(getApplicationContext(), R.layout.ad_detail_larger, null);
        } else {
            view = View.inflate(getApplicationContext(), R.layout.ad_detail, null);
        }
        TextView titleView = (TextView) view.findViewById(R.id.tv_title);
        TextView timeView = (TextView) view.findViewById(R.id.tv_time);
        TextView goStoreView = (TextView) view.findViewById(R.id.tv_go_store);
        // The go-store link is hidden when the user came from their own store or their own publish
        // list, matching the guards on the icon and comment user taps.
        if (from!=null&&from.equals("myStore")) goStoreView.setVisibility(View.GONE);
        if (from!=null&&from.equals("myPublish")) goStoreView.setVisibility(View.GONE);
        goStoreView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AdDetailActivity.this, MyOcupationActivity2.class);
                intent.putExtra("fromAdDetailWithUserId", storeUserId);
                startActivity(intent);
            }
        });
        titleView.setText(adIntent.getStringExtra("title"));
        timeView.setText("发布时间:" + ParseTime.parseToDateTime(adIntent.getStringExtra("pull_time")));
        telNumber = adIntent.getStringExtra("telNumber");
        String photos = adIntent.getStringExtra("photos");
        String imagewhs = adIntent.getStringExtra("imagewhs");
        storeLon = adIntent.getStringExtra("storeLon");
        storeLat = adIntent.getStringExtra("storeLat");
        if (!TextUtils.isEmpty(photos)) {
            bitmapCache = new SparseArray<>();
            drawableCache = new SparseArray<>();
            cachedKeys = new ArrayList<>();
            // photos, and imagewhs when present, are comma lists consumed in the same order, one
            // entry per image marker in content. Each imagewhs entry has the form "w:h".
            photoUrls = photos.split(",");
            String[] wh = null;
            if (!TextUtils.isEmpty(imagewhs)) {
                wh = imagewhs.split(",");
            }
            // content is split on the literal |ggxm| separator, with the pipes escaped for the
            // regex. Each piece equal to "xggimagedxc" takes the next photo and size. For example,
            // "Hi|ggxm|xggimagedxc|ggxm|Bye" with photos "a.jpg" and imagewhs "600:400" gives a
            // text row "Hi", an image row a.jpg at 600:400, and a text row "Bye".
            String[] contentStrs = content.split("\\|ggxm\\|");
            List<String> template = new ArrayList<>();
            for (int i = 0; i < contentStrs.length; i++) {
                template.add(contentStrs[i]);
            }
            Log.i("size", "" + contentStrs.length);
            int index = 0;
            String[] imgs = new String[template.size()];
            String[] imageWhs = new String[template.size()];
            for (int i = 0; i < template.size(); i++) {
                if (template.get(i).equals("xggimagedxc")) {
                    imgs[i] = photoUrls[index];
                    // Without size data the row gets "", which getView replaces with a 300:200
                    // ratio.
                    imageWhs[i] = wh == null ? "" : wh[index];
                    index++;
                } else {
                    imgs[i] = "";
                    imageWhs[i] = "";
                }
            }

            for (int i = 0; i < template.size(); i++) {
                Comment2 comment = new Comment2();
                if (!template.get(i).equals("xggimagedxc")) {
                    comment.ad_content = template.get(i);
                } else {
                    comment.image = imgs[i];
                    comment.imageSize = imageWhs[i];
                }
                comments.add(comment);
            }

        } else {
            // Without photos, the whole content becomes one text row and is not split at all.
            Comment2 comment = new Comment2();
            comment.ad_content = content;
            comments.add(comment);
        }
        // The sign-up row carries only intent_number, which getView recognises once ad_content and
        // image are both null.
        if (hasIntentUser != null && hasIntentUser.equals("1")) {
            Comment2 comment = new Comment2();
            comment.intent_number = "" + intentNumber;
            comments.add(comment);
        }
        // The address row is always the last fixed row. commentStartIndex is taken right after it
        // is added, so it equals the number of fixed rows.
        Comment2 comment = new Comment2();
        comment.address = adIntent.getStringExtra("address");
        comments.add(comment);
        commentStartIndex = comments.size();
        // The header is added before setAdapter, because older ListView versions accept header
        // views only before an adapter is set.
        commentListView.addHeaderView(view);
        loadComments();
        adapter = new CommentAdapter();

        commentListView.setAdapter(adapter);
    }

    /**
     * 初始化定位
     */
    public void initLocation() {
        //初始化client
        locationClient = new AMapLocationClient(this.getApplicationContext());
        //设置定位参数
        locationOption = createLocationOption();
        // The option and listener must be on the client before startLocating, or the single fix
        // would be requested with default settings and reported to no one.
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // 启动定位
        startLocating();
    }

    /**
     * Requests one high-accuracy fix over HTTP, with a 6000 ms network timeout, a 2000 ms
     * interval, address data, Wi-Fi scanning and no cached locations. GPS is not preferred and
     * sensors are off.
     */
    private AMapLocationClientOption createLocationOption(){
        AMapLocationClientOption option=new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setGpsFirst(false);
        option.setHttpTimeOut(6000);
        option.setInterval(2000);
        option.setNeedAddress(true);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(false);
        option.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        option.setSensorEnable(false);
        option.setWifiScan(true);
        option.setLocationCacheEnable(false);
        return option;
    }

    private void startLocating(){
        locationClient.startLocation();
    }

    private void stopLocating(){
        locationClient.stopLocation();
    }

    private void releaseLocation(){
        if (locationClient!=null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
            locationListener = null;
        }
    }

    /**
     * A fix with error code 0 is handed to navigateToStore. Every branch stops the client
     * afterwards, so one fix leads to at most one navigation.
     */
    AMapLocationListener locationListener=new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.i("location", location.toString());
            if (location != null) {
                double lon;
                double lat;
                if (location.getErrorCode() == 0) {
                    lon = location.getLongitude();//获取经度
                    lat = location.getLatitude();//获取纬度
                    //跳转到导航页面
                    navigateToStore(lon,lat);
                    stopLocating();
                } else {
                    stopLocating();
                }
            }else{
                stopLocating();
            }
        }
    };

    /**
     * destName is the destination label placed in all three map-app URIs.
     */
    String destName="目的地";
    /**
     * 打开高德地图路线规划
     */
    public void openAmapRoute(){

        // Builds an androidamap route URI from my location to the store. dlat is storeLat
        // unchanged, while dlon is storeLon minus 0.0055; for example, "116.4000" becomes
        // 116.3945. Parse failures and malformed URIs are caught and printed.
        try {
            double lon = Double.valueOf(storeLon)-0.0055;
            String postion = "androidamap://route?sourceApplication="+getResources().getString(R.string.app_name)+"&sname=我的位置&dlat=" + storeLat + "&dlon=" + lon+"&dname="+destName+ "&dev=1&m=2&t=3";

            Intent intent = Intent.getIntent(postion);
            startActivity(intent); //启动调用
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes the store's latitude and then longitude to AMapUtil.gaoDeToBaidu and puts its two
     * results, in order, into the baidumap marker URI. Catching Exception covers bad coordinate
     * strings and the ActivityNotFoundException thrown when no app handles the URI.
     */
    public void openBaiduMap(){
        try {
            Intent intent = new Intent();
            double[] latLnb = AMapUtil.gaoDeToBaidu(
                    Double.valueOf(storeLat),
                    Double.valueOf(storeLon));
            intent.setData(Uri
                    .parse("baidumap://map/marker?location=" + latLnb[0] + "," + latLnb[1]
                            + "&title=" +destName+ "&content=" +destName+ "&traffic=on"));
            startActivity(intent); //启动调用
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the raw store coordinates, latitude first, in a qqmap drive route URI with no
     * conversion. Any failure, including no handling app, is caught and printed.
     */
    public void openQqMap(){
        try {

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri
                    .parse("qqmap://map/routeplan?type=drive&to=" +destName + "&tocoord=" + storeLat + ","
                            + storeLon));
            startActivity(intent); //启动调用
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes (lon, lat), but LatLng wants latitude first, so the arguments are swapped when the
     * start point is built. The end point is parsed from the store strings. null is passed as the
     * waypoint argument, and the empty callback means the navigation page reports nothing back
     * here.
     */
    public void navigateToStore(double lon,double lat){
        Poi start = new Poi("", new LatLng(lat, lon), "");
        Poi end = new Poi("", new LatLng(Double.valueOf(storeLat), Double.valueOf(storeLon)), "");
        AmapNaviParams params=new AmapNaviParams(start,null,end, AmapNaviType.DRIVER);
        AmapNaviPage.getInstance().showRouteActivity(getApplicationContext(),params, new INaviInfoCallback() {
            @Override
            public void onInitNaviFailure() {
            }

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
            public void onReCalculateRoute(int i) {

            }

            @Override
            public void onExitPage(int i) {

            }

            @Override
            public void onStrategyChanged(int i) {

            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }

            @Override
            public void onArrivedWayPoint(int i) {

            }

            @Override
            public void onMapTypeChanged(int i) {

            }

            @Override
            public void onStopSpeaking() {

            }
        });
    }

    //横屏时全屏并隐藏评论栏，竖屏时恢复
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the orientation from the activity's current resources rather than newConfig.
        // Landscape goes full screen and hides the comments frame, input bar, user bar and publish
        // button; portrait restores all four, and publish becomes visible even when the keyboard
        // is down.
        Log.i("newCondfg", "2");
        if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE) {//切换到横屏
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

            commentsFrame.setVisibility(View.GONE);
            inputContainer.setVisibility(View.GONE);
            userLayout.setVisibility(View.GONE);
            publishView.setVisibility(View.GONE);
            System.out.println("-----------------onConfigurationChanged--------->:" + 1);
        } else if (this.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {//切换到竖屏
            System.out.println("-----------------onConfigurationChanged--------->:" + 2);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            commentsFrame.setVisibility(View.VISIBLE);
            inputContainer.setVisibility(View.VISIBLE);
            userLayout.setVisibility(View.VISIBLE);
            publishView.setVisibility(View.VISIBLE);
        }

        //检测实体键盘的状态：拉出或者收起
        if (newConfig.hardKeyboardHidden == newConfig.HARDKEYBOARDHIDDEN_NO) {
            //实体键盘已拉出
        } else if (newConfig.hardKeyboardHidden == newConfig.HARDKEYBOARDHIDDEN_YES) {
            //实体键盘已收起
        }
        super.onConfigurationChanged(newConfig);
    }
    //显示页面头部信息(店铺头像，昵称)
    public void loadHeaderInfo() {
        // Loads the store icon from /upload/icon/<storeUserId>.png with memory and disk caching
        // off, so a changed icon is fetched again every time. A nickname that is empty or the
        // literal "null" shows as blank, and the follow button is hidden on the user's own store.
        Log.i("name", "hah");
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + storeUserId + ".png")
                .asBitmap().skipMemoryCache(true).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).placeholder(R.drawable.xgg).into(iconView);

        if (TextUtils.isEmpty(nickname) || "null".equals(nickname)) {
            nicknameView.setText("");
        } else {
            nicknameView.setText(nickname);
        }
        if (storeUserId!=null&&storeUserId.equals(userId)) concernView.setVisibility(View.GONE);

    }

    //加载评论内容
    public void loadComments() {
        // Returns at once while a page is loading. The flag is cleared in both callbacks, and a
        // failed request lowers pageIndex again so the next scroll retries the same page.
        if (loadingComments) return;
        loadingComments = true;
        String url = ConstantValue.serverUrl + "/ad/getComments.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeUserId);
        builder.addFormDataPart("pageIndex", String.valueOf(pageIndex));
        builder.addFormDataPart("pageSize", String.valueOf(pageSize));
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                if (pageIndex > 1) {
                    pageIndex--;
                }
                loadingComments = false;
            }

            @Override
            public void onSuccessData(String data) {
                handleCommentResponse(data);
                loadingComments = false;
            }
        });
    }

    /**
     * An empty or null body is ignored. When the page has no data, the no-comment placeholder is
     * added only for page 1, and only if it is not already last. If it is already last, the method
     * returns early and skips the collect, concern and status checks below.
     */
    public void handleCommentResponse(String data) {
        if (data == null || data.equals("")){
            return;
        }
        CommentResult result = gson.fromJson(data, CommentResult.class);
        if (result.data != null) {
            comments.addAll(result.data);
            adapter.notifyDataSetChanged();
        } else {
            if (comments.get(comments.size()-1).no_comment)return;
            if (pageIndex == 1) {
                Comment2 comment = new Comment2();
                comment.no_comment = true;
                comments.add(comment);
                adapter.notifyDataSetChanged();
            }
        }
        // The collect and concern states are only ever switched on here, when a flag equals 1; a 0
        // or null flag leaves the current look unchanged.
        if (result.isCollected!=null&&result.isCollected==1){
            collectView.setBackground(getDrawable(R.drawable.collect_selected));
        }
        if (result.isConcerned!=null&&result.isConcerned==1){
            concernView.setBackground(getDrawable(R.drawable.shape_corner_gray_border));
            concernView.setText("已关注");
            concernView.setTextColor(getResources().getColor(R.color.color888));
        }
        // Status 0 marks the ad as deleted, shows the no-data overlay, and makes the back result
        // report it to the caller.
        if (result.status==0){
            adDeleted=true;
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    //接受推送广告
    public void acceptPushAd(String adId){
        // Sends through the postForm overload that also takes userId and a value from
        // makeAccessToken. Errors are only logged.
        String timeStamp = CommonUtils.makeAccessToken();
        Log.i("acceptPushAd",adId);
        Log.i("acceptPushAd",userId);
        String url=ConstantValue.serverUrl+"/acceptpush/acceptPushAd.do";
        MultipartBody.Builder builder=new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id",adId);
        builder.addFormDataPart("user_id",userId);
        if (httpUtil==null)httpUtil=new OkHttpUtil(this);
        httpUtil.postForm(url, builder, userId, timeStamp, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("error",errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                //解析数据
                AdDetail adDetail = CommonUtils.getGson().fromJson(data, AdDetail.class);
                // Statuses 0, 2 and 3 show the server's message, 1 accepts the reward, and 5 marks
                // the ad as deleted. Any other status does nothing.
                if (adDetail.status==0) ToastUtil.show(getApplicationContext(),adDetail.msg);
                if (adDetail.status==1) {
                    acceptedPush=true;
                    // MainActivity.handler receives arg1 0, the ad id as obj, and arg2 1. The
                    // expired path sends arg2 3 instead.
                    Message message = Message.obtain();
                    message.arg1=0;
                    message.obj=adDetail.data.ad_id;
                    message.arg2=1;
                    MainActivity.handler.sendMessage(message);
                    // The dialog is created first and then given the inflated view. Its confirm
                    // button dismisses it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(AdDetailActivity.this);
                    View view = View.inflate(getApplicationContext(), R.layout.dialog_accept_award, null);
                    TextView descView=(TextView)view.findViewById(R.id.tv_desc);
                    TextView sureView=(TextView)view.findViewById(R.id.tv_sure);
                    descView.setText("您有一笔信息费收入钱包"+adDetail.data.price.toString()+"元");
                    final AlertDialog dialog=builder.create();
                    dialog.setView(view);
                    dialog.show();
                    sureView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                if (adDetail.status==2){
                    ToastUtil.show(getApplicationContext(),adDetail.msg);
                }
                if (adDetail.status==3){
                    ToastUtil.show(getApplicationContext(),adDetail.msg);
                }
                if (adDetail.status==5){
                    noDataLayout.setVisibility(View.VISIBLE);
                    adDeleted=true;
                }


            }
        });
    }

    //领取已过期的推送广告
    public void acceptExpiredPushAd(String adId){
        // Like acceptPushAd, but status 1 does not set acceptedPush, so back still returns result
        // 12. It shows a fixed message in a framework AlertDialog, and status 3 is not handled.
        String timeStamp = CommonUtils.makeAccessToken();
        Log.i("acceptPushAdExpire",adId);
        String url=ConstantValue.serverUrl+"/acceptpush/acceptExpirePushAd.do";
        MultipartBody.Builder builder=new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id",adId);
        builder.addFormDataPart("user_id",userId);
        if (httpUtil==null)httpUtil=new OkHttpUtil(this);
        httpUtil.postForm(url, builder, userId, timeStamp, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("error",errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                //解析数据
                AdDetail adDetail = CommonUtils.getGson().fromJson(data, AdDetail.class);
                if (adDetail.status==0) ToastUtil.show(getApplicationContext(),adDetail.msg);
                if (adDetail.status==1) {
                    Message message = Message.obtain();
                    message.arg1=0;
                    message.obj=adDetail.data.ad_id;
                    message.arg2=3;
                    MainActivity.handler.sendMessage(message);
                    android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(AdDetailActivity.this);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    android.app.AlertDialog alertDialog=builder.create();
                    alertDialog.setMessage("信息费已超过领取时间(24小时内有效)!");
                    alertDialog.show();
                }
                if (adDetail.status==2){
                    ToastUtil.show(getApplicationContext(),adDetail.msg);
                }
                if (adDetail.status==5){
                    noDataLayout.setVisibility(View.VISIBLE);
                    adDeleted=true;
                }


            }
        });
    }

    //发布评论
    public void publishComment() {
        // Nickname and description are read again from preferences at send time, so later edits to
        // the profile are picked up. An empty input returns silently; the login check happens in
        // the publish click listener.
        String content = commentInput.getText().toString();
        myNickname = SpUtils.getString(this, "nickname", "");
        myDescription = SpUtils.getString(this, "description", "");
        if (TextUtils.isEmpty(content)) {
            return;
        }
        String url = ConstantValue.serverUrl + "/ad/publishAdComment.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("content", content);
        builder.addFormDataPart("nickname", myNickname);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("mydescription", myDescription);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Toast.makeText(getApplicationContext(), "发布失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("status_comment",data);
                CommentResult commentResult = gson.fromJson(data, CommentResult.class);
                // Only status -1 counts as refusal. Any other status is treated as success, and
                // the first element of data is taken as the new comment.
                if (commentResult.status == -1) {
                    ToastUtil.show(getApplicationContext(),commentResult.msg);
                } else {
                    // If the placeholder is last, it is replaced, which puts the new comment at
                    // commentStartIndex. Otherwise the comment is inserted there, above older
                    // ones. For example, with commentStartIndex 5 and the placeholder at index 5,
                    // it is removed and the new comment lands at index 5.
                    if (comments.get(comments.size()-1).no_comment){
                        Log.i("status_comment",comments.get(comments.size()-1).no_comment+"dsdsdsd");
                        comments.remove(comments.size()-1);
                        comments.add(comments.size(), commentResult.data.get(0));
                    }else{
                        comments.add(commentStartIndex, commentResult.data.get(0));
                    }
                    // The insert shifts the positions of every comment after it, so the session's
                    // liked positions are dropped rather than left pointing at the wrong rows.
                    likedPositions.clear();
                    adapter.notifyDataSetChanged();
                    CommonUtils.hiddenKeyBoard(AdDetailActivity.this, commentInput);
                    commentInput.setText("");
                }
            }
        });
    }

    //删除评论
    public void deleteComment(final int position) {
        // comment_id is read when the delete is tapped. A failed request is ignored and leaves the
        // row in place.
        String url=ConstantValue.serverUrl+"/ad/deleteAdComment.do";
        final Comment2 deletedComment=comments.get(position);
        MultipartBody.Builder builder=new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id",comments.get(position).comment_id);
        builder.addFormDataPart("ad_id",adId);
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("token", token);
        if (httpUtil==null)httpUtil=new OkHttpUtil(this);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {

            }

            @Override
            public void onSuccessData(String data) {
                // The comment captured when delete was tapped is removed, once the server has
                // accepted the delete.
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult != null && baseResult.status == -1) {
                    ToastUtil.show(getApplicationContext(), baseResult.msg);
                    return;
                }
                // Removing the captured object, rather than an index, removes the right row even
                // if publishes moved it while the request ran.
                comments.remove(deletedComment);
                likedPositions.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }
    //打开评论回复详情
    public void openReplies(int position) {
        // The comment is passed as a Serializable inside a Bundle under "commentBundle". Request
        // code 1 is not checked by onActivityResult.
        if (position == -1)return;
        Intent intent = new Intent(this, AdDetailReplysActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("comment", comments.get(position));
        intent.putExtra("commentBundle", bundle);
        startActivityForResult(intent,1);
    }

    /**
     * Handles only resultCode 2, whatever the request code. Every row whose comment_id matches
     * takes the returned like count and state; fixed rows have a null comment_id and never match.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==2){
            Bundle bundleExtra = data.getBundleExtra("commentBundle");
            Comment2 comment = (Comment2) bundleExtra.getSerializable("comment");
            for (int i=0;i<comments.size();i++){
                if (comment.comment_id.equals(comments.get(i).comment_id)){
                    comments.get(i).goodnumber=comment.goodnumber;
                    comments.get(i).isAddGood=comment.isAddGood;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
    //点赞
    public void addGood(final int position, final GoodCallback callback) {
        // Reads the comment at position when the call is made. Status 1 calls onLiked and shows
        // the message, status 2 calls onUnliked, and any other status only shows the message.
        if (!CommonUtils.checkLogin(getApplicationContext())) return;
        String url = ConstantValue.serverUrl + "/ad/addGood.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("comment_id", comments.get(position).comment_id);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult.status == 1) {
                    callback.onLiked();
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }else if (baseResult.status==2){
                    callback.onUnliked();
                } else {
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends type "0" together with the thumbnail. Status 2 shows the uncollected icon, status 1
     * shows the collected icon with the message, and other statuses show only the message.
     */
    public void collectAd(){
        if (!CommonUtils.checkLogin(getApplicationContext())){
            return;
        }
        String url = ConstantValue.serverUrl + "/ad/collectAd.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("thumbnail",thumbnail);
        builder.addFormDataPart("type","0");
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onStartRequest() {
                if (NetworkUtils.checkNetwork(AdDetailActivity.this)==0){
                    Toast.makeText(getApplicationContext(), "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult.status == 2) {
                    collectView.setBackground(getDrawable(R.drawable.collect_normal));
                }else if (baseResult.status==1){
                    collectView.setBackground(getDrawable(R.drawable.collect_selected));
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Requires a saved phone number instead of calling checkLogin. Nickname and token are read
     * fresh from preferences. On status 1 the row's count string is incremented, for example "5"
     * to "6", and the server message is shown for every status.
     */
    public void signUp(final int position) {
        String phone = SpUtils.getString(getApplicationContext(), "phone", "");
        if (TextUtils.isEmpty(phone)) {
            ToastUtil.show(getApplicationContext(), "请先登录，然后报名");
            return;
        }
        String url = ConstantValue.serverUrl + "/ad/saveIntentUser.do";
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.addFormDataPart("ad_id", adId);
        builder.addFormDataPart("phone", phone);
        builder.addFormDataPart("nickname", SpUtils.getString(getApplicationContext(), "nickname", ""));
        builder.addFormDataPart("intent_user_id", userId);
        builder.addFormDataPart("token", SpUtils.getString(getApplicationContext(), "token", ""));
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String errorMsg) {
                Log.i("error", errorMsg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult.status == 1) {
                    isAddIntentUser = true;
                    comments.get(position).intent_number = "" + (Integer.parseInt(comments.get(position).intent_number) + 1);
                    adapter.notifyDataSetChanged();
                }
                ToastUtil.show(getApplicationContext(), baseResult.msg);
            }
        });
    }

    //关注商家
    public void concernStore(){
        // Status 2 restores the blue "关注" button, status 1 shows the followed style with the
        // message, and other statuses show only the message.
        if (!CommonUtils.checkLogin(getApplicationContext())) return;
        String url = ConstantValue.serverUrl + "/concern/concernStore.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("store_id", storeUserId);
        builder.addFormDataPart("token", token);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onStartRequest() {
                if (NetworkUtils.checkNetwork(AdDetailActivity.this)==0){
                    Toast.makeText(AdDetailActivity.this, "请检查网络设置", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(String errorMsg) {
                Toast.makeText(getApplicationContext(), "操作失败，请重试", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult baseResult = gson.fromJson(data, BaseResult.class);
                if (baseResult.status == 2) {
                    concernView.setBackground(getDrawable(R.drawable.shape_corner_blue_large));
                    concernView.setTextColor(getResources().getColor(R.color.text_white_color));
                    concernView.setText("关注");
                }else if (baseResult.status==1){
                    concernView.setBackground(getDrawable(R.drawable.shape_corner));
                    concernView.setTextColor(getResources().getColor(R.color.black));
                    concernView.setText("已关注");
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(getApplicationContext(), baseResult.msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Every row uses one layout with six sections, and getView shows the section matching the
     * row's data. Adapter position p is list position p+1, because the ListView adds the header
     * above the adapter's rows.
     */
    class CommentAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return getComment(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches the six sections and the image view. Other child views are looked up again on
         * each bind.
         */
        public class CommentViewHolder {
            public ImageView iconView;
            public LinearLayout contentLayout;
            public LinearLayout imageLayout;
            public LinearLayout signLayout;
            public LinearLayout telLayout;
            public LinearLayout commentsLayout;
            public LinearLayout noCommentsLayout;
        }

        public Comment2 getComment(int position) {
            return comments.get(position);
        }

        /**
         * Checks the row fields in order: ad_content, image, intent_number, address, no_comment,
         * and finally a server comment. Every branch sets all six sections, because a recycled
         * view may last have shown a different row type.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CommentViewHolder holder;
            Log.i("viewHolder_position3", "" + position);
            if (convertView == null) {
                holder = new CommentViewHolder();
                convertView = View.inflate(getApplicationContext(), R.layout.ad_comments, null);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_image);
                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.ll_ad_content);
                holder.imageLayout = (LinearLayout) convertView.findViewById(R.id.ll_ad_image);
                holder.signLayout = (LinearLayout) convertView.findViewById(R.id.ll_sign_button);
                holder.telLayout = (LinearLayout) convertView.findViewById(R.id.ll_tel_and_address);
                holder.commentsLayout = (LinearLayout) convertView.findViewById(R.id.ll_comments);
                holder.noCommentsLayout = (LinearLayout) convertView.findViewById(R.id.ll_no_comments);
                convertView.setTag(holder);
            } else {
                holder = (CommentViewHolder) convertView.getTag();
            }
            if (comments.get(position).ad_content != null) {
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.signLayout.setVisibility(View.GONE);
                holder.telLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.GONE);
                holder.noCommentsLayout.setVisibility(View.GONE);
                TextView textView=(TextView)convertView.findViewById(R.id.tv_ad_text);
                Log.d("content", "onItemClick: "+comments.get(position).ad_content);
                textView.setText(comments.get(position).ad_content);
                // Runs after setText, because it reads the current text and installs link spans on
                // it.
                linkifyUrls(textView);
                if (textSizeLevel == 1) {
                    textView.setTextSize(20);
                } else if (textSizeLevel == 2) {
                    textView.setTextSize(22);
                }
            } else if (comments.get(position).image != null) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.signLayout.setVisibility(View.GONE);
                holder.telLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.GONE);
                holder.noCommentsLayout.setVisibility(View.GONE);
                String[] wh = null;
                // imageSize has the form "w:h", for example "600:400".
                if (comments.get(position).imageSize != null && !TextUtils.isEmpty(comments.get(position).imageSize)) {
                    wh = comments.get(position).imageSize.split(":");
                } else {
                    wh = new String[]{"300", "200"};
                }
                // width is the screen width less 30dp, and height keeps the image's ratio. For
                // example, 1080 px at density 3 with "600:400" gives 990 and 400/600 × 990 = 660.
                float width = screenWidth - 30 * density;
                float height = ((float) Integer.parseInt(wh[1]) / Integer.parseInt(wh[0])) * width;
                // The image view's id is set to the position after each load. Rebinding the same
                // view to the same position therefore skips reloading, while a freshly inflated
                // view still carries its layout id.
                if (position == holder.iconView.getId()) {
                    Log.i("viewHolder_position", position + "");
                } else {
                    Log.i("viewHolder_position2", position + ":" + width + ":" + height);

                    // The first bind of a position creates a placeholder bitmap and drawable of
                    // the computed size and caches them. The image itself is requested, with
                    // that drawable as placeholder, on every bind of a new position.
                    if (bitmapCache.get(position) != null) {
                        Log.i("viewHolder_position4", position + "");
                        GlideUtil.loadIntoUseFitWidth(getApplicationContext(), ConstantValue.serverUrl + "/" + comments.get(position).image, drawableCache.get(position), holder.iconView);
                        holder.iconView.setId(position);
                    } else {
                        // ALPHA_8 uses one byte per pixel, so the 990 × 660 example costs 653,400
                        // bytes per image row.
                        Bitmap bitmap = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ALPHA_8);
                        BitmapDrawable background = new BitmapDrawable(getApplicationContext().getResources(), bitmap);
                        bitmapCache.append(position, bitmap);
                        drawableCache.append(position, background);
                        cachedKeys.add(position);
                        GlideUtil.loadIntoUseFitWidth(getApplicationContext(), ConstantValue.serverUrl + "/" + comments.get(position).image, background, holder.iconView);
                        holder.iconView.setId(position);
                    }
                }

            } else if (comments.get(position).intent_number != null) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.signLayout.setVisibility(View.VISIBLE);
                holder.telLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.GONE);
                holder.noCommentsLayout.setVisibility(View.GONE);
                TextView intentNumberView = (TextView) convertView.findViewById(R.id.tv_intent_number);
                // Html.fromHtml is used so the count alone renders in red.
                intentNumberView.setText(Html.fromHtml("目前有<font color='#FF0000'>"+comments.get(position).intent_number+"</font>人报名"));
                TextView signUp = (TextView) convertView.findViewById(R.id.tv_sign_up);
                // Tapping shows a confirmation dialog first. Only the positive button calls
                // signUp, with the position this row was bound to.
                signUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AdDetailActivity.this);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                signUp(position);
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        builder.setMessage("允许商家联系我");
                        builder.create().show();
                    }
                });
            } else if (comments.get(position).address != null) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.signLayout.setVisibility(View.GONE);
                holder.telLayout.setVisibility(View.VISIBLE);
                holder.noCommentsLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.GONE);
                TextView addressView = (TextView) convertView.findViewById(R.id.tv_address);
                addressView.setText(comments.get(position).address);
                RelativeLayout addressLayout = (RelativeLayout) convertView.findViewById(R.id.rl_address);
                RelativeLayout addressDescLayout = (RelativeLayout) convertView.findViewById(R.id.rl_address_desc);
                RelativeLayout telLayout = (RelativeLayout) convertView.findViewById(R.id.rl_tel);
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("lon",storeLat+"dsds");
                        // The toast appears only when both coordinates are empty; if either one is
                        // set, the map picker opens.
                        if (TextUtils.isEmpty(storeLon)&&TextUtils.isEmpty(storeLat)) {
                            ToastUtil.show(getApplicationContext(), "还未上传位置");
                            return;
                        }
                        showMapSelect();
                        showBackgroundHolder();
                    }
                });
                addressDescLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("lon1",storeLat+"dsds");
                        if (TextUtils.isEmpty(storeLon)&&TextUtils.isEmpty(storeLat)) {
                            ToastUtil.show(getApplicationContext(), "还未上传位置");
                            return;
                        }
                        showMapSelect();
                        showBackgroundHolder();
                    }
                });
                telLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A non-empty number is sent as a tel: VIEW intent, which opens the dialer
                        // with the number rather than placing the call.
                        if (TextUtils.isEmpty(telNumber)){
                            Toast.makeText(getApplicationContext(), "暂时未填写手机号", Toast.LENGTH_SHORT).show();
                        }else {
                            Intent intent2 = new Intent("android.intent.action.VIEW",
                                    Uri.parse("tel:" + telNumber));
                            startActivity(intent2); //启动调用
                        }
                    }
                });
            } else if (comments.get(position).no_comment) {
                holder.contentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.signLayout.setVisibility(View.GONE);
                holder.telLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.GONE);
                holder.noCommentsLayout.setVisibility(View.VISIBLE);
            } else {
                holder.contentLayout.setVisibility(View.GONE);
                holder.imageLayout.setVisibility(View.GONE);
                holder.signLayout.setVisibility(View.GONE);
                holder.telLayout.setVisibility(View.GONE);
                holder.noCommentsLayout.setVisibility(View.GONE);
                holder.commentsLayout.setVisibility(View.VISIBLE);
                TextView replyView = (TextView) convertView.findViewById(R.id.tv_reply);
                TextView nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname);
                TextView descView = (TextView) convertView.findViewById(R.id.tv_description);
                TextView dateView = (TextView) convertView.findViewById(R.id.tv_date);
                MyCornerImageview iconView = (MyCornerImageview) convertView.findViewById(R.id.iv_icon);
                TextView removeView = (TextView) convertView.findViewById(R.id.tv_remove);
                TextView repliesView = (TextView) convertView.findViewById(R.id.tv_replys);
                RelativeLayout userLayout = (RelativeLayout) convertView.findViewById(R.id.rl_comment_user);
                TextView goodNumberView = (TextView) convertView.findViewById(R.id.tv_goodnumber);
                RelativeLayout goodLayout = (RelativeLayout) convertView.findViewById(R.id.rl_good);
                ImageView goodView = (ImageView) convertView.findViewById(R.id.iv_good);
                if (textSizeLevel == 1) {
                    replyView.setTextSize(18);
                } else if (textSizeLevel == 2) {
                    replyView.setTextSize(20);
                }
                replyView.setText(comments.get(position).content);
                //最多显示5行
                replyView.setMaxLines(5);
                // A comment without a nickname is labelled "小广告" followed by the author's user_id.
                nicknameView.setText(TextUtils.isEmpty(comments.get(position).nickname) ? "小广告" + comments.get(position).user_id : comments.get(position).nickname);
                descView.setText(TextUtils.isEmpty(comments.get(position).mydescription) ? "" : comments.get(position).mydescription);
                dateView.setText(ParseTime.parseTime(comments.get(position).addtime));
                // A like count of 0 shows as blank instead of "0".
                goodNumberView.setText(comments.get(position).goodnumber == 0 ? "" : "" + comments.get(position).goodnumber);
                // The delete button appears only on the current user's own comments.
                if (comments.get(position).user_id != null && comments.get(position).user_id.equals(userId)) {
                    removeView.setVisibility(View.VISIBLE);
                    removeView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteComment(position);
                        }
                    });
                } else {
                    removeView.setVisibility(View.INVISIBLE);
                }
                // The filled icon shows when the position was liked this session or the server
                // marks the comment as liked. The isAddGood check comes last, so the server's
                // state can turn the icon on but never off.
                boolean hasFlag = false;
                for (int i = 0; i < likedPositions.size(); i++) {
                    if (position == likedPositions.get(i)) {
                        hasFlag = true;
                    }
                }
                if (!hasFlag) {
                    goodView.setImageDrawable(getDrawable(R.drawable.good1));
                } else {
                    goodView.setImageDrawable(getDrawable(R.drawable.good3));
                }
                if (comments.get(position).isAddGood==1){
                    goodView.setImageDrawable(getDrawable(R.drawable.good3));
                }
                userLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (from!=null&&from.equals("myStore"))return;
                        if (from!=null&&from.equals("myPublish"))return;
                        Intent intent = new Intent(AdDetailActivity.this, MyOcupationActivity2.class);
                        intent.putExtra("fromAdDetailWithUserId", comments.get(position).user_id);
                        startActivity(intent);
                    }
                });
                goodLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callbacks update both the bound views and the model. Unliking
                        // removes Integer.valueOf(position), so List.remove(Object) drops that
                        // value rather than the element at that index.
                        addGood(position, new GoodCallback() {
                            @Override
                            public void onLiked() {
                                goodView.setImageDrawable(getDrawable(R.drawable.good3));
                                goodNumberView.setText(String.valueOf(comments.get(position).goodnumber + 1));
                                comments.get(position).goodnumber++;
                                comments.get(position).isAddGood=1;
                                likedPositions.add(position);
                            }

                            @Override
                            public void onUnliked() {
                                goodView.setImageDrawable(getDrawable(R.drawable.good1));
                                goodNumberView.setText(String.valueOf(comments.get(position).goodnumber - 1));
                                comments.get(position).goodnumber--;
                                comments.get(position).isAddGood=0;
                                likedPositions.remove(Integer.valueOf(position));
                            }
                        });
                    }
                });

                // The button reads "回复" followed by the reply count and "次", or just "回复" when
                // there are no replies.
                repliesView.setText("回复" + (comments.get(position).commentnumber == 0 ? "" : (comments.get(position).commentnumber + "次")));
                repliesView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openReplies(position);
                    }
                });
                // Unlike the header icon, comment avatars keep Glide's default caching.
                Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/upload/icon/" + comments.get(position).user_id + ".png")
                        .asBitmap().placeholder(R.drawable.xgg).into(iconView);
            }
            return convertView;
        }

        /**
         * Opens the link in WebLinkActivity and draws it in red.
         */
        private class WebLinkSpan extends ClickableSpan {
            /**
             * updateDrawState sets only the colour and does not call super, so the underline
             * ClickableSpan normally draws is not applied. The click also toasts the URL before
             * opening it.
             */
            private String url;
            public WebLinkSpan(String url) {
                super();
                this.url = url;
            }

            @Override
            public void onClick(View widget) {
                Toast.makeText(AdDetailActivity.this, url + " is clicked", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(AdDetailActivity.this, WebLinkActivity.class);
                intent.putExtra("web_url", url);
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.RED);
            }
        }
    }

    /**
     * addGood calls onLiked for status 1 and onUnliked for status 2, and neither for any other
     * reply.
     */
    public abstract static class GoodCallback {
        public abstract void onLiked();

        public abstract void onUnliked();
    }

    /**
     * 链接文字并添加监听
     */
    private void linkifyUrls(TextView text) {
        // 使文本中的超链接起作用
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // setMovementMethod runs first because TextView then re-sets plain text as Spannable, so
        // this check passes for text set from a String.
        CharSequence content = text.getText();
        if (!(content instanceof Spannable))
            return;

        // 获取所有超链接
        Spannable spanText = (Spannable) text.getText();
        int end = content.length();
        // Only URLSpans already on the text are considered. If there are none, the text is left as
        // it is.
        URLSpan[] spans = spanText.getSpans(0, end, URLSpan.class);
        if (spans.length == 0)
            return;

        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        for (URLSpan source : spans) { // 全部转为带点击监听
            String url = source.getURL(); // 超链接
            if (url.indexOf("http://") == 0 || url.indexOf("https://") == 0) { // 只添加部分监听
                ContextUrlSpan localSource = new ContextUrlSpan(this, url);
                ssb.setSpan(localSource, spanText.getSpanStart(source), spanText.getSpanEnd(source),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // Setting the builder as the text is what puts the added spans on the view.
        text.setText(ssb); // 重新设置点击监听
    }

    /**
     * 链接点击监听
     */
    public class ContextUrlSpan extends ClickableSpan {
        /**
         * Opens the link in WebLinkActivity through the stored context, using the web_url extra.
         * It does not override updateDrawState, so it keeps ClickableSpan's default link styling.
         */
        private String url;
        private Context context;

        public ContextUrlSpan(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            // 在这里打开超链接
            Intent intent = new Intent(context, WebLinkActivity.class);
            intent.putExtra("web_url", url);
            context.startActivity(intent);
        }
    }
}
