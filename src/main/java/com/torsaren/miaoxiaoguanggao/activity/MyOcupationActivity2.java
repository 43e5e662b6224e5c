/*
 * Shows one store's page: a header image, name, address and a follow or edit button above three
 * tabbed fragments that scroll inside a HeaderViewPager. onCreate reads the store id passed in and
 * the saved user id, builds the views and fragments, wires the listeners and then posts to the
 * store endpoint; handleStoreResult parses the reply into storeResult, and most later actions read
 * that field. Whether the page is the user's own store is decided in three places by comparing
 * fromUserId with userId: the third tab, the button label and which controls appear. A new
 * background image goes through gallery selection or the camera, then clipping, then compression,
 * then upload. The flags selectMethodShown and mapShown record which bottom sheet is open, so the
 * back key and the dim layer close that sheet first.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.StoreResult;
import com.torsaren.miaoxiaoguanggao.fragment.MapStoreSelectFragment;
import com.torsaren.miaoxiaoguanggao.scrollfragments.AdListViewFragment;
import com.torsaren.miaoxiaoguanggao.scrollfragments.HeaderViewPager;
import com.torsaren.miaoxiaoguanggao.scrollfragments.HeaderViewPagerFragment;
import com.torsaren.miaoxiaoguanggao.scrollfragments.ImageGridViewFragment;
import com.torsaren.miaoxiaoguanggao.scrollfragments.OperateListViewFragment;
import com.torsaren.miaoxiaoguanggao.scrollfragments.VideoGridViewFragment;
import com.torsaren.miaoxiaoguanggao.utils.AMapUtil;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.StatusBarUtilTextColor;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import net.bither.util.NativeUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * Fields are declared after the methods, and most view fields are null until initViews has run.
 * ComponentCallbacks2 is implemented for the onTrimMemory override.
 */
public class MyOcupationActivity2 extends AppCompatActivity implements ComponentCallbacks2 {

    /**
     * The call order matters: fromUserId and userId must be read before initViews, because
     * initFragments compares them to choose the third fragment. setListeners must follow
     * initViews, and loadStore comes last because it sets text and listeners on views that must
     * already be found.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // From API 21 the layout is drawn under a transparent status bar. applyStatusBarPadding
        // later makes the header and back bar taller by the status bar height so their content is
        // not covered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // 两个 flag 要结合使用，表示让应用的主体内容占用系统状态栏的空间
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

            // 状态栏改成透明
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_ocuption2);
        // The handler is created before any request can finish, because onActivityResult sends it
        // the message that redraws the text after an edit.
        handler = new StoreHandler(this);
        //接收商铺id
        fromUserId = getIntent().getStringExtra("fromAdDetailWithUserId");

        // "" is passed as the fallback for both keys. loadStore and handleStoreResult call equals
        // on userId, so it must not be null.
        userId = SpUtils.getString(getApplicationContext(), "userid", "");
        token = SpUtils.getString(getApplicationContext(), "token", "");

        initViews();
        setListeners();
        loadStore();
    }

    /**
     * Location is released and queued handler messages are dropped before super.onDestroy, so a
     * pending redraw message cannot reach views after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        clearTextLineCache();
        destroyLocation();
        handler.removeCallbacksAndMessages(null);
        releaseResources();
        super.onDestroy();
    }

    /**
     * Runs only on API 21 and below. It reflects into android.text.TextLine, reads the static
     * sCached array and sets every slot to null. Any reflection failure, such as a missing class
     * or field, is caught and printed, so the method never throws.
     */
    public static void clearTextLineCache() {
        //android5.1 及以上无需处理
        if (Build.VERSION.SDK_INT > 21) {
            return;
        }

        try {
            Class<?> textLineClass = Class.forName("android.text.TextLine");
            Field sCached = textLineClass.getDeclaredField("sCached");
            if (sCached == null) {
                return;
            }
            sCached.setAccessible(true);
            Object cached = sCached.get(null);
            if (cached == null) {
                return;
            }
            // java.lang.reflect.Array handles the array without knowing its component type. A
            // length of 0 skips the loop.
            int size = Array.getLength(cached);

            for (int i = 0; i < size; i++) {
                Array.set(cached, i, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Back closes the topmost overlay before leaving. The image-source sheet is checked before the
     * map sheet, each close also fades the dim layer, and the activity finishes only when neither
     * sheet is open.
     */
    @Override
    public void onBackPressed() {
        if (selectMethodShown) {
            hideSelectMethod();
            hideBackgroundHolder();
            return;
        }
        if (mapShown) {
            hideMapSelect();
            hideBackgroundHolder();
            return;
        }
        super.onBackPressed();
    }

    /**
     * TRIM_MEMORY_MODERATE is 60, so only the moderate and complete levels (60 and 80) ask for a
     * collection. For example, TRIM_MEMORY_UI_HIDDEN (20) only logs.
     */
    @Override
    public void onTrimMemory(int level) {
        Log.i("TRIM_MEMORY_MODERATE", level + "");
        super.onTrimMemory(level);
        if (level >= TRIM_MEMORY_MODERATE) {
            System.gc();
        }
    }

    /**
     * The heights of the header image and the header bar are only known after layout, so they are
     * read here and the pager's top offset is set from them. The header state is then rebuilt from
     * the last scrollY with the same threshold the scroll listener uses. The back and camera icons
     * are not swapped here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        imageHeight = storeIcon.getHeight();
        headerHeight = headerLayout.getHeight();
        headerViewPager.setTopOffset(headerHeight);
        headerLayout.setVisibility(View.VISIBLE);
        headerLayout.setAlpha(0);
        // The threshold is imageHeight minus headerHeight. For example, with a 600 px image and a
        // 150 px header, any scrollY above 450 gives an opaque white header with dark status bar
        // text.
        if (scrollY > imageHeight - headerHeight) {
            headerLayout.setBackground(getDrawable(R.color.white_background));
            headerTitle.setVisibility(View.VISIBLE);
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.setAlpha(1);

            //黑色字体
            final Window window = getWindow();
            StatusBarUtilTextColor.setStatusBarLightMode(window);
            //透明的状态栏
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );

        } else if (scrollY >= 0) {
            // The header fades in linearly. Using the numbers above, scrollY 225 gives 225 / 450 =
            // 0.5. The title stays invisible at exactly 0.5 because the test below is strictly
            // greater.
            float fraction = (float) scrollY / (float) (imageHeight - headerHeight);
            headerLayout.setVisibility(View.VISIBLE);
            headerLayout.setAlpha(fraction);

            if (fraction > 0.5) {
                headerTitle.setVisibility(View.VISIBLE);
            } else {
                headerTitle.setVisibility(View.INVISIBLE);
            }
            headerTitle.setAlpha(fraction);

            //白色字体
            final Window window = getWindow();
            StatusBarUtilTextColor.StatusBarDarkMode(window);
            //透明的状态栏
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            );
        }
    }

    /**
     * 刷新数据
     */
    public void refresh() {
        // Re-runs the whole load, including the owner checks and listener setup in loadStore, not
        // just the network request.
        loadStore();
    }

    /**
     * Must run after setContentView, because every lookup reads the inflated layout. The fragments
     * list is created before initFragments fills it, and applyStatusBarPadding runs last because
     * it needs headerLayout and backLayout.
     */
    public void initViews() {
        //标题栏
        backLayout = findViewById(R.id.rl_back);
        storeIcon = findViewById(R.id.iv_store_icon);
        iconImage = findViewById(R.id.iv_icon);
        phoneImage = findViewById(R.id.iv_phone);
        storeName = findViewById(R.id.tv_store_name);
        addressText = findViewById(R.id.tv_address);
        keywordText = findViewById(R.id.tv_keyword);
        locationImage = findViewById(R.id.iv_location);
        concernButton = findViewById(R.id.tv_concern);
        concernNumber = findViewById(R.id.tv_concern_number);

        headerLayout = findViewById(R.id.rl_store_header);
        headerTitle = findViewById(R.id.tv_store_name2);
        settingBackgroundText = findViewById(R.id.tv_setting_background);
        commentTab = findViewById(R.id.tv_comment);
        imageTab = findViewById(R.id.tv_imageshow);
        uploadLayout = findViewById(R.id.ll_upload);
        adsTab = findViewById(R.id.tv_ads);
        adsLayout = findViewById(R.id.ll_ads);

        // screenWidth and density are public and are not read anywhere else in this class.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        density = getResources().getDisplayMetrics().density;

        managerButtonsLayout = findViewById(R.id.rl_manager_buttons);
        cancelButton = findViewById(R.id.tv_cancel);
        deleteButton = findViewById(R.id.tv_delete);
        pushTopButton = findViewById(R.id.tv_push_top);
        modifyButton = findViewById(R.id.tv_modify);
        backImage = findViewById(R.id.iv_back);
        backgroundHolderLayout = findViewById(R.id.rl_background_holder);
        selectMethodLayout = findViewById(R.id.rl_select_image_method);
        changeBackgroundImage = findViewById(R.id.iv_change_store_background);
        photoButton = findViewById(R.id.tv_photo);
        takePhotoLayout = findViewById(R.id.rl_takePhoto);
        cancelSelectButton = findViewById(R.id.tv_cancel_select);

        headerViewPager = findViewById(R.id.scrollableLayout);
        mapSelectLayout = findViewById(R.id.fl_map_select);

        fragments = new ArrayList<>();
        initFragments();
        applyStatusBarPadding();
    }

    /**
     * Returns "" until loadStore assigns the id from the intent or from saved preferences.
     */
    public String getStoreId() {
        return storeId;
    }




    /**
     * The status bar height is read from preferences with 0 as the fallback, so nothing changes
     * until a positive value has been stored. For example, a 48 px header with a 24 px status bar
     * becomes 72 px, and the back bar grows by the same 24 px.
     */
    public void applyStatusBarPadding() {
        int statusBarHeight = SpUtils.getInt(getApplicationContext(), "statusBarHeight", 0);
        if (statusBarHeight > 0) {
            Log.i("padding", statusBarHeight + ":");
            ViewGroup.LayoutParams headerParams = headerLayout.getLayoutParams();
            Log.i("padding", headerParams.height + "");
            headerParams.height += statusBarHeight;
            headerLayout.setLayoutParams(headerParams);

            ViewGroup.LayoutParams backParams = backLayout.getLayoutParams();
            backParams.height += statusBarHeight;
            backLayout.setLayoutParams(backParams);
        }
    }

    /**
     * The order of the fragments list is a contract: index 0 is operate, 1 is image and 2 is the
     * ads of another user's store or the videos of one's own, matching TAB_OPERATE, TAB_IMAGE and
     * TAB_VIDEO, which other code uses as indices into this list. The tags "operate" and "image"
     * are how switchTab finds the same instances again.
     */
    public void initFragments() {
        // The same fragmentManager is reused by switchTab to find these fragments again by tag.
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        OperateListViewFragment operateListViewFragment = new OperateListViewFragment();
        ImageGridViewFragment imageGridViewFragment = new ImageGridViewFragment();
        // The user's own store, meaning no id was passed or the passed id equals userId, gets the
        // video grid. Any other store gets the ad list. This is the same owner test loadStore uses
        // for the button label and the visible controls.
        HeaderViewPagerFragment adListViewFragment = TextUtils.isEmpty(fromUserId) || fromUserId.equals(userId)
                ? new VideoGridViewFragment() : new AdListViewFragment();

        fragments.add(operateListViewFragment);
        fragments.add(imageGridViewFragment);
        fragments.add(adListViewFragment);

        transaction.add(R.id.rl_fragments, operateListViewFragment, "operate");
        transaction.add(R.id.rl_fragments, imageGridViewFragment, "image");
        transaction.add(R.id.rl_fragments, adListViewFragment, "adList");
        transaction.hide(operateListViewFragment);
        // The image tab is shown first, which matches the initial currentTab of TAB_IMAGE.
        transaction.show(imageGridViewFragment);
        transaction.hide(adListViewFragment);

        // The pager's scroll tracking follows the fragment that is shown first. switchTab moves it
        // on each tab change.
        headerViewPager.setCurrentScrollableContainer(fragments.get(TAB_IMAGE));

        // The map-choice fragment is placed in fl_map_select while that container is still hidden.
        // showMapSelect only makes the container visible and slides it in.
        transaction.replace(R.id.fl_map_select, new MapStoreSelectFragment());

        // commit schedules the transaction rather than running it at once, so the tags used by
        // switchTab can be found only after the main thread has executed it.
        transaction.commit();
    }


    /**
     * Each branch shows one fragment and hides the other two. Whenever the image tab was current
     * with managerMode on, its selection mode is closed first, even when the image tab is chosen
     * again. The third fragment is taken from the list, which works for both of its possible
     * types.
     */
    public void switchTab(int index) {
        Log.i("index", index + "");
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        OperateListViewFragment operateListViewFragment =
                (OperateListViewFragment) fragmentManager.findFragmentByTag("operate");
        ImageGridViewFragment imageGridViewFragment =
                (ImageGridViewFragment) fragmentManager.findFragmentByTag("image");
        HeaderViewPagerFragment adListViewFragment = fragments.get(TAB_VIDEO);
        if (index == TAB_OPERATE) {
            if (currentTab == TAB_IMAGE && managerMode) {
                imageGridViewFragment.hideSelectionMode();
            }

            transaction
                    .hide(imageGridViewFragment)
                    .show(operateListViewFragment)
                    .hide(adListViewFragment);
        } else if (index == TAB_IMAGE) {
            if (currentTab == TAB_IMAGE && managerMode) {
                imageGridViewFragment.hideSelectionMode();
            }
            transaction
                    .show(imageGridViewFragment)
                    .hide(operateListViewFragment)
                    .hide(adListViewFragment);
        } else if (index == TAB_VIDEO) {
            if (currentTab == TAB_IMAGE && managerMode) {
                imageGridViewFragment.hideSelectionMode();
            }
            transaction
                    .hide(imageGridViewFragment)
                    .hide(operateListViewFragment)
                    .show(adListViewFragment);
            // The ad or video list loads only on the first switch to this tab. The flag starts
            // true and is cleared after that load.
            if (adListLoaded) {
                if (adListViewFragment instanceof VideoGridViewFragment) {
                    ((VideoGridViewFragment) adListViewFragment).refreshData();
                } else {
                    ((AdListViewFragment) adListViewFragment).loadAds();
                }
                adListLoaded = false;
            }
        }
        // currentTab is updated only after the checks above, so those checks see the tab being
        // left.
        headerViewPager.setCurrentScrollableContainer(fragments.get(index));
        transaction.commit();
        currentTab = index;
    }

    /**
     * The sheet starts one full height of itself below its final position and slides up over 300
     * ms. fillAfter keeps it at the end position. mapShown is what onBackPressed and the dim layer
     * read.
     */
    public void showMapSelect() {
        mapShown = true;
        mapSelectLayout.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 1
                , Animation.RELATIVE_TO_SELF, 0
        );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        mapSelectLayout.startAnimation(translateAnimation);
    }

    /**
     * Clearing mapShown first means the next back press or tap on the dim layer no longer targets
     * the map sheet.
     */
    public void hideMapSelect() {
        mapShown = false;
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 1
        );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(false);
        mapSelectLayout.startAnimation(translateAnimation);
        mapSelectLayout.setVisibility(View.GONE);
    }

    /**
     * Same slide-up as the map sheet, for the gallery or camera choice. selectMethodShown is
     * checked before mapShown everywhere both are tested.
     */
    public void showSelectMethod() {
        selectMethodShown = true;
        selectMethodLayout.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 1
                , Animation.RELATIVE_TO_SELF, 0
        );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        selectMethodLayout.startAnimation(translateAnimation);
    }

    /**
     * Clears selectMethodShown, starts the slide-down and sets the sheet GONE in the same call.
     */
    public void hideSelectMethod() {
        selectMethodShown = false;
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 0
                , Animation.RELATIVE_TO_SELF, 1
        );
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(false);
        selectMethodLayout.startAnimation(translateAnimation);
        selectMethodLayout.setVisibility(View.GONE);
    }

    /**
     * The dim layer fades from alpha 0 to 1 over 300 ms. It is also the tap target that closes
     * whichever sheet is open.
     */
    public void showBackgroundHolder() {
        backgroundHolderLayout.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolderLayout, "alpha", 0f, 1f);
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    /**
     * The fade to 0 is started and the layer is set GONE in the same call.
     */
    public void hideBackgroundHolder() {
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolderLayout, "alpha", 1f, 0f);
        valueAnimator.setDuration(300);
        valueAnimator.start();
        backgroundHolderLayout.setVisibility(View.GONE);
    }

    /**
     * Picks the store id and the owner controls, then posts store_id and user_id to getStore.do. A
     * passed id that differs from userId shows the follow button and hides upload and background
     * change. The user's own store, passed or not, shows the edit label, the upload control and
     * the video tab label, and tapping the header image opens the image-source sheet after a login
     * check. Errors are only logged, so the views keep their layout defaults.
     */
    public void loadStore() {
        if (!TextUtils.isEmpty(fromUserId)) {
            storeId = fromUserId;
            if (!storeId.equals(userId)) {
                concernButton.setVisibility(View.VISIBLE);
                concernButton.setText("关注");
                uploadLayout.setVisibility(View.GONE);
                changeBackgroundImage.setVisibility(View.GONE);
            } else {
                concernButton.setText("编辑");
                uploadLayout.setVisibility(View.VISIBLE);
                adsTab.setText("视频");
                storeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                            return;
                        }
                        showSelectMethod();
                        showBackgroundHolder();
                    }
                });
            }
        } else {
            concernButton.setText("编辑");
            uploadLayout.setVisibility(View.VISIBLE);
            adsTab.setText("视频");
            // With no id passed, the store id is the saved user id, read again here rather than
            // taken from the userId field.
            storeId = SpUtils.getString(getApplicationContext(), "userid", "");
            storeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                            return;
                        }
                        showSelectMethod();
                        showBackgroundHolder();
                    }
                });
        }

        String url = ConstantValue.serverUrl + "/store/getStore.do";
        // httpUtil is created on first use and shared with uploadStoreIcon and toggleConcern.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        builder.addFormDataPart("store_id", storeId);
        builder.addFormDataPart("user_id", userId);

        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {

            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                handleStoreResult(data);

            }
        });
    }

    /**
     * The Gson instance is also created on first use. When the reply has no data object, no field
     * or view is changed, so phone, lon, lat and finishInfo keep their earlier values.
     */
    public void handleStoreResult(String data) {
        if (gson == null) {
            gson = new Gson();
        }
        storeResult = gson.fromJson(data, StoreResult.class);

        if (storeResult.data != null) {
            phone = storeResult.data.tel;
            lon = storeResult.data.lon;
            lat = storeResult.data.lat;
            finishInfo = storeResult.data.is_finish_info;
            // Four cases from whether an icon path exists and whether the store is the user's own.
            // With an icon, both owner and visitor load it from the server with the default
            // picture as placeholder. Without one, the owner sees the hint text from the layout,
            // while a visitor sees the hint replaced by "暂未设置背景图"; both get the default picture.
            // Memory and disk caching are off in every case, so each load fetches the image again
            // instead of showing a stored copy.
            if (storeResult.data.icon != null && userId.equals(storeId)) {
                Glide.with(getApplicationContext())
                        .load(ConstantValue.serverUrl + "/" + storeResult.data.icon)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.store_default_background)
                        .into(storeIcon);

            } else if (storeResult.data.icon == null && userId.equals(storeId)) {
                settingBackgroundText.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(Integer.valueOf(R.drawable.store_default_background))
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(storeIcon);
            } else if (storeResult.data.icon != null && !userId.equals(storeId)) {
                Glide.with(getApplicationContext())
                        .load(ConstantValue.serverUrl + "/" + storeResult.data.icon)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .placeholder(R.drawable.store_default_background)
                        .into(storeIcon);

            } else {
                settingBackgroundText.setText("暂未设置背景图");
                settingBackgroundText.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(Integer.valueOf(R.drawable.store_default_background))
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(storeIcon);
            }



            // An empty or missing name shows "小广告" in both the body and the header title.
            storeName.setText(TextUtils.isEmpty(storeResult.data.name) ?
                    "小广告" : storeResult.data.name);
            headerTitle.setText(TextUtils.isEmpty(storeResult.data.name) ?
                    "小广告" : storeResult.data.name);
            // The small avatar is fetched from a fixed path built from storeId, with the xgg
            // drawable shown until it arrives.
            Glide.with(getApplicationContext())
                    .load(ConstantValue.serverUrl + "/upload/icon/" + storeId + ".png")
                    .asBitmap()
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .placeholder(R.drawable.xgg)
                    .into(iconImage);
            addressText.setText("地址:" + (TextUtils.isEmpty(storeResult.data.address) ?
                    "详细地址" : storeResult.data.address));
            // The operate tab always gets exactly one line: the keyword, or "我的店描述" when the
            // keyword is empty.
            List<String> operates = new ArrayList<>();
            operates.add(TextUtils.isEmpty(storeResult.data.keyword) ? "我的店描述" : storeResult.data.keyword);
            ImageGridViewFragment fragment = (ImageGridViewFragment) fragments.get(TAB_IMAGE);
            OperateListViewFragment operateListViewFragment = (OperateListViewFragment) fragments.get(TAB_OPERATE);
            operateListViewFragment.setOperates(operates);

            // Both grids share the same bottom bar and the same three buttons, which the click
            // handlers in setListeners route by currentTab. The pairing differs per fragment: the
            // image grid receives deleteButton, pushTopButton and modifyButton as its edit, delete
            // and share texts, while the video grid receives them as left, right and middle action
            // texts.
            fragment.setBottomBar(managerButtonsLayout);
            fragment.setEditText(deleteButton);
            fragment.setDeleteText(pushTopButton);
            fragment.setShareText(modifyButton);
            // The video grid exists only on the user's own store, so a visitor's ad list gets no
            // bottom bar.
            if (fragments.get(TAB_VIDEO) instanceof VideoGridViewFragment) {
                VideoGridViewFragment videoFragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                videoFragment.setBottomBar(managerButtonsLayout);
                videoFragment.setLeftActionText(deleteButton);
                videoFragment.setMiddleActionText(modifyButton);
                videoFragment.setRightActionText(pushTopButton);
            }

            keywordText.setText(storeResult.data.keyword);
            concernNumber.setText(storeResult.data.concern + "关注");
            // Only the followed state is applied here. Otherwise the button keeps the label
            // loadStore set, which the concern click handler reads to choose its action.
            if (storeResult.isConcerned == 1) {
                concernButton.setText("已关注");
                concernButton.setTextColor(getResources().getColor(R.color.color888));
                concernButton.setBackground(getResources()
                        .getDrawable(R.drawable.shape_corner_gray_border));
            }
        }
    }

    /**
     * These three getters read storeResult.data directly, so they may only be called after
     * handleStoreResult has stored a reply that has data.
     */
    public String getContact() {
        return storeResult.data.contact;
    }

    public String getTel() {
        return storeResult.data.tel;
    }

    public String getAddress() {
        return storeResult.data.address;
    }

    // 设定监听器
    public void setListeners() {
        // Must run after initViews, because every listener is attached to a field that initViews
        // fills.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This reads storeResult.data, which is absent until the store has loaded.
                if (storeResult == null || storeResult.data == null || TextUtils.isEmpty(storeResult.data.lon)) {
                    ToastUtil.show(getApplicationContext(), "该店铺还未上传位置");
                    return;
                }
                // The dim layer is shown before the map sheet. A reply with data but an empty lon
                // still gets the toast.
                showBackgroundHolder();
                showMapSelect();
            }
        });
        addressText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (storeResult == null || storeResult.data == null || TextUtils.isEmpty(storeResult.data.lon)) {
                    ToastUtil.show(getApplicationContext(), "该店铺还未上传位置");
                    return;
                }
                showBackgroundHolder();
                showMapSelect();
            }
        });
        // Opens the same image-source sheet as tapping the header image, after a login check.
        changeBackgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                    return;
                }
                showSelectMethod();
                showBackgroundHolder();
            }
        });
        // Tapping the dim layer closes whichever sheet is open and then fades the layer itself.
        backgroundHolderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectMethodShown) {
                    hideSelectMethod();
                }
                if (mapShown) {
                    hideMapSelect();
                }
                hideBackgroundHolder();
            }
        });
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 检查权限
                if (Build.VERSION.SDK_INT >= 23) {
                    // From API 23, storage permission is needed before the gallery picker opens.
                    // Otherwise it is requested with code 1, and onRequestPermissionsResult opens
                    // the picker if it is granted. Below 23 the picker opens directly.
                    if (ContextCompat.checkSelfPermission(MyOcupationActivity2.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Intent intent = new Intent(MyOcupationActivity2.this, SelectStoreImageActivity.class);
                        intent.putExtra("from", "MyOccupation");
                        // Request code 0 is shared with the upload screen. onActivityResult treats
                        // resultCode 1 with a clipImagePath extra as a clipped image, whichever
                        // screen returned it.
                        startActivityForResult(intent, 0);
                        selectingImage = false;
                    } else {
                        ActivityCompat.requestPermissions(MyOcupationActivity2.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    }
                } else {
                    Intent intent = new Intent(MyOcupationActivity2.this, SelectStoreImageActivity.class);
                    intent.putExtra("from", "MyOccupation");
                    startActivityForResult(intent, 0);
                    selectingImage = false;
                }
            }
        });
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera path is camera permission, then CameraActivity (1008), then
                // ClipStoreImageActivity (1), then onImageClipped, then uploadStoreIcon.
                startPhotoFlow();
            }
        });
        cancelSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideSelectMethod();
                hideBackgroundHolder();
            }
        });
        phoneImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone comes from the last store reply and is empty until one has loaded.
                if (TextUtils.isEmpty(phone)) {
                    Toast.makeText(getApplicationContext(), "暂时未填写手机号", Toast.LENGTH_SHORT).show();
                    return;
                }
                // ACTION_VIEW with a tel: URI hands the number to a dialer rather than placing the
                // call, so no call permission is requested here.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
                startActivity(intent);
            }
        });
        commentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tab click sets the chosen tab to the base color, sets the other two to gray
                // and then switches.
                imageTab.setTextColor(getResources().getColor(R.color.color888));
                commentTab.setTextColor(getResources().getColor(R.color.xgg_base_color));
                adsTab.setTextColor(getResources().getColor(R.color.color888));
                switchTab(TAB_OPERATE);
            }
        });
        imageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTab.setTextColor(getResources().getColor(R.color.xgg_base_color));
                commentTab.setTextColor(getResources().getColor(R.color.color888));
                adsTab.setTextColor(getResources().getColor(R.color.color888));
                switchTab(TAB_IMAGE);
            }
        });
        adsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageTab.setTextColor(getResources().getColor(R.color.color888));
                commentTab.setTextColor(getResources().getColor(R.color.color888));
                adsTab.setTextColor(getResources().getColor(R.color.xgg_base_color));
                switchTab(TAB_VIDEO);
            }
        });
        concernButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The action is chosen from the button's current text, which loadStore,
                // handleStoreResult and toggleConcern set. Both follow labels call the same
                // toggleConcern, and the server reply decides the new state. The edit label opens
                // the edit screen with the whole StoreResult, with request code 2. Any other text
                // does nothing.
                if (concernButton.getText().toString().equals("关注")) {
                    if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                        return;
                    }
                    toggleConcern();
                } else if (concernButton.getText().toString().equals("已关注")) {
                    if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                        return;
                    }
                    toggleConcern();
                } else if (concernButton.getText().toString().equals("编辑")){
                    if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                        return;
                    }
                    Intent intent = new Intent(MyOcupationActivity2.this, MyOcupationModifyActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("store", storeResult);
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 2);
                }
            }
        });

        headerViewPager.setOnScrollerScrollListener(new HeaderViewPager.OnScrollerScrollListener() {
            @Override
            public void onScroll(int currentY, boolean reachTop, boolean detected) {
                // scrollY is kept so onWindowFocusChanged can rebuild the same header state later.
                // A negative currentY matches neither branch and leaves the header unchanged.
                isScrolling = detected;
                scrollY = currentY;
                if (currentY > imageHeight - headerHeight) {
                    headerLayout.setBackground(getDrawable(R.color.white_background));
                    headerTitle.setVisibility(View.VISIBLE);
                    headerLayout.setVisibility(View.VISIBLE);
                    headerLayout.setAlpha(1);

                    // Past the threshold the header turns white, so the back and camera icons
                    // switch to their dark versions. Below it they use the white versions over the
                    // image.
                    backImage.setImageResource(R.drawable.back);
                    changeBackgroundImage.setImageResource(R.drawable.store_camera);

                    //黑色字体
                    final Window window = getWindow();
                    StatusBarUtilTextColor.setStatusBarLightMode(window);
                    //透明的状态栏
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    );
                } else if (currentY >= 0) {
                    // This is the same fraction as in onWindowFocusChanged. For example, with a
                    // 450 px threshold, currentY 90 gives alpha 0.2 and a hidden title.
                    float fraction = (float) currentY / (float) (imageHeight - headerHeight);
                    headerLayout.setVisibility(View.VISIBLE);
                    headerLayout.setAlpha(fraction);

                    if (fraction > 0.5) {
                        headerTitle.setVisibility(View.VISIBLE);
                    } else {
                        headerTitle.setVisibility(View.INVISIBLE);
                    }
                    headerTitle.setAlpha(fraction);

                    backImage.setImageResource(R.drawable.back_white);
                    changeBackgroundImage.setImageResource(R.drawable.store_camera_white);

                    //白色字体
                    final Window window = getWindow();
                    StatusBarUtilTextColor.StatusBarDarkMode(window);
                    //透明的状态栏
                    window.setFlags(
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    );
                }
            }
        });

        uploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishInfo starts as "0" and is only replaced by a store reply or an edit
                // result, so upload is refused until the store shows as complete.
                if ("0".equals(finishInfo)) {
                    ToastUtil.show(getApplicationContext(), "请先完善店铺信息再上传");
                    return;
                }
                // The image grid's selection mode is closed before the login check, so it closes
                // even if login then stops the upload.
                if (currentTab == TAB_IMAGE && managerMode) {
                    ImageGridViewFragment fragment = (ImageGridViewFragment) fragmentManager.findFragmentByTag("image");
                    fragment.hideSelectionMode();
                }
                if (!CommonUtils.checkLogin(MyOcupationActivity2.this)) {
                    return;
                }
                Intent intent = new Intent(MyOcupationActivity2.this, StoreGoodsUploadActivity.class);
                startActivityForResult(intent, 0);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shared bottom-bar buttons act on whichever grid is current. Delete works on
                // both grids; push-to-top and modify act only on the video grid. The argument 2 is
                // passed as given to each video-grid call.
                if (currentTab == TAB_IMAGE) {
                    ImageGridViewFragment fragment = (ImageGridViewFragment) fragments.get(TAB_IMAGE);
                    fragment.hideSelectionMode();
                }
                if (currentTab == TAB_VIDEO) {
                    VideoGridViewFragment fragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                    fragment.exitSelectionMode();
                }
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == TAB_IMAGE) {
                    ImageGridViewFragment fragment = (ImageGridViewFragment) fragments.get(TAB_IMAGE);
                    fragment.deleteSelectedGoods();
                }
                if (currentTab == TAB_VIDEO) {
                    VideoGridViewFragment fragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                    fragment.deleteSelected(2);
                }
            }
        });
        pushTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == TAB_VIDEO) {
                    VideoGridViewFragment fragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                    fragment.moveSelectedToFirst(2);
                }
            }
        });
        modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab == TAB_VIDEO) {
                    VideoGridViewFragment fragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                    fragment.showEditDialog(2);
                }
            }
        });
    }

    public void startPhotoFlow() {
        checkCameraPermission();
    }

    /**
     * 检查相机权限
     */
    private void checkCameraPermission() {
        // From API 23 both storage and camera must already be granted to open the camera.
        // Otherwise both are requested together with code 2, in that order. Below 23 the hardware
        // is probed first and nothing happens when the probe fails.
        boolean permit = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(MyOcupationActivity2.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(MyOcupationActivity2.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                permit = true;
                openCamera();
            }
            if (!permit) {
                ActivityCompat.requestPermissions(MyOcupationActivity2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
            }
        } else {
            if (isCameraAvailable()) {
                openCamera();
            }
        }
    }

    /**
     * 打开相机
     */
    public void openCamera() {
        // CameraActivity is started with code 1008. onActivityResult continues only when both the
        // request and result codes are 1008, reading the imagePath extra.
        Intent intent = new Intent(this, CameraActivity.class);
        intent.putExtra("type", "picture");
        startActivityForResult(intent, 1008);
    }

    /**
     * 判断相机是否可用
     */
    public boolean isCameraAvailable() {
        // The camera counts as available only if open, getParameters and setParameters all
        // succeed, and any exception gives false. The camera is released whenever it was opened,
        // and a failed release still returns the value already computed.
        Camera camera = null;
        boolean isAvailable;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            camera.setParameters(parameters);
            isAvailable = true;
        } catch (Exception e) {
            isAvailable = false;
        }
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
                return isAvailable;
            }
        }
        return isAvailable;
    }


    // 定位监听
    AMapLocationListener mLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    //获取经纬度
                    startNavigation(aMapLocation.getLongitude(), aMapLocation.getLatitude());
                    stopLocating();
                } else {
                    stopLocating();
                }
            }else{
                stopLocating();
            }
        }
    };


    //声明mLocationOption对象
    private AMapLocationClientOption mLocationOption = null;
    private AMapLocationClient mLocationClient = null;

    /**
     * 初始化定位
     */
    public void initLocation() {
        //初始化client
        mLocationClient = new AMapLocationClient(getApplicationContext());
        //设置定位参数
        mLocationOption = getDefaultOption();
        // 设置定位参数
        mLocationClient.setLocationOption(mLocationOption);
        // 设置定位监听
        mLocationClient.setLocationListener(mLocationListener);
        startLocating();
    }

    /**
     * 默认的定位参数
     */
    private AMapLocationClientOption getDefaultOption() {
        AMapLocationClientOption mOption = new AMapLocationClientOption();
        mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//设置定位模式为高精度
        mOption.setGpsFirst(false);//设置是否gps优先
        mOption.setHttpTimeOut(6000);//设置网络请求超时时间
        mOption.setInterval(2000);//设置定位间隔
        mOption.setNeedAddress(true);//设置是否返回逆地理地址信息
        mOption.setOnceLocation(false);//设置是否单次定位
        mOption.setOnceLocationLatest(false);//设置是否等待wifi刷新
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);//设置网络请求的协议
        mOption.setSensorEnable(false);//设置是否使用传感器
        mOption.setWifiScan(true); //设置是否开启wifi扫描
        mOption.setLocationCacheEnable(false); //设置是否使用缓存定位
        return mOption;
    }


    /**
     * 开始定位
     *
     */
    private void startLocating() {
        //启动定位
        mLocationClient.startLocation();
    }

    /**
     * 停止定位
     *
     */
    private void stopLocating() {
        mLocationClient.stopLocation();
    }

    /**
     * 销毁定位
     *
     */
    private void destroyLocation() {
        if (null != mLocationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            mLocationClient.onDestroy();
            mLocationClient = null;
            mLocationOption = null;
            mLocationListener = null;
        }
    }

    /**
     * 用高德地图导航
     */
    public void navigateWithAmap() {
        try {

            // lon is parsed as a double and shifted by a fixed 0.0055 before it goes into the URI;
            // lat is passed as the stored string. A URI that cannot be parsed is caught and
            // printed.
            double destLon = Double.valueOf(lon) - 0.0055;
            //目的地的坐标
            StringBuffer stringBuffer = new StringBuffer()
                    .append("androidamap://route?sourceApplication=")
                    .append(getResources().getString(R.string.app_name))
                    .append("&sname=我的位置")
                    .append("&dlat=").append(lat)
                    .append("&dlon=").append(destLon)
                    .append("&dname=").append(destination)
                    .append("&dev=").append(1)
                    .append("&m=").append(2)
                    .append("&t=").append(3);
            // Intent.getIntent turns the androidamap route URI into an intent. The dev, m and t
            // values are sent exactly as written.
            Intent intent = Intent.getIntent(stringBuffer.toString());
            startActivity(intent); //启动地图
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 用百度地图导航
     */
    public void navigateWithBaidu() {
        try {
            Intent intent = new Intent();
            //高德坐标转换为百度坐标系
            double[] doubles = AMapUtil.gaoDeToBaidu(Double.valueOf(lat), Double.valueOf(lon));
            //目的地坐标
            intent.setData(Uri.parse("baidumap://map/marker?location=" + doubles[0] + "," + doubles[1] + "&title=" + destination
                    + "&content=" + destination + "&traffic=on"));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用腾讯地图导航
     */
    public void navigateWithQQ() {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            //目标地点名称，目的地纬度、经度，导航方式
            intent.setData(Uri.parse("qqmap://map/routeplan?type=drive&to=" + destination + "&tocoord=" + lat + "," + lon));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 用高德地图SDK自带导航
     */
    public void startNavigation(double longitude, double latitude) {
        //起始位置
        Poi start = new Poi("当前位置", new LatLng(latitude, longitude), "");
        //终点位置
        Poi end = new Poi(storeResult.data.name
                , new LatLng(Double.valueOf(storeResult.data.lat),
                Double.valueOf(storeResult.data.lon)), "");
        AmapNaviParams params = new AmapNaviParams(start, null, end, AmapNaviType.DRIVER);
        AmapNaviPage.getInstance().showRouteActivity(this, params, new INaviInfoCallback() {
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
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public void onArrivedWayPoint(int i) {

            }

            @Override
            public void onMapTypeChanged(int i) {

            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }
        });
    }

    /**
     * These are indices into fragments and must match the order in which initFragments adds them.
     */
    public static final int TAB_OPERATE = 0;
    public static final int TAB_IMAGE = 1;
    public static final int TAB_VIDEO = 2;

    /**
     * Saved token, sent with the icon upload and the follow request.
     */
    private String token;

    private RelativeLayout headerLayout;
    private TextView headerTitle;

    //标题栏
    private RelativeLayout backLayout;
    private ImageView storeIcon;
    private ImageView iconImage;
    private ImageView phoneImage;
    private TextView storeName;
    private TextView addressText;
    private TextView keywordText;
    private ImageView locationImage;
    private TextView concernButton;
    private TextView concernNumber;
    private TextView settingBackgroundText;
    //Tab
    private TextView commentTab;
    private TextView imageTab;
    private TextView adsTab;
    private LinearLayout uploadLayout;
    private LinearLayout adsLayout;

    private RelativeLayout managerButtonsLayout;
    private TextView cancelButton;
    private TextView deleteButton;
    private TextView pushTopButton;
    private TextView modifyButton;
    private ImageView backImage;

    private HeaderViewPager headerViewPager;

    /**
     * Holds operate, image and the third tab, in that order. The click handlers cast the third
     * entry to VideoGridViewFragment.
     */
    public List<HeaderViewPagerFragment> fragments;
    private FragmentManager fragmentManager;
    public int screenWidth;
    public float density;

    private String imagePath = null;
    boolean selectingImage = false;

    private String fromUserId = "";
    private String storeId = "";
    /**
     * Starts at the image tab, which is the fragment initFragments shows first.
     */
    private int currentTab = TAB_IMAGE;
    private int imageHeight = 0;
    private int headerHeight = 0;
    /**
     * Last vertical offset from the pager, shared between the scroll listener and
     * onWindowFocusChanged.
     */
    private int scrollY;
    /**
     * True until the first switch to the third tab has triggered its load.
     */
    private boolean adListLoaded = true;
    private boolean pendingLoad = true;

    private RelativeLayout backgroundHolderLayout;
    private RelativeLayout selectMethodLayout;
    private ImageView changeBackgroundImage;
    private TextView photoButton;
    private RelativeLayout takePhotoLayout;
    private TextView cancelSelectButton;

    private StoreHandler handler;
    /**
     * Null until the first store reply, and replaced by the edit screen's result. The getters,
     * startNavigation and the handler's redraw all dereference it.
     */
    private StoreResult storeResult;
    private Gson gson;

    /**
     * A boxed Boolean, read by switchTab and the upload click to decide whether the image grid's
     * selection mode must be closed.
     */
    public Boolean managerMode = false;
    public boolean isScrolling = false;
    private String userId;

    private FrameLayout mapSelectLayout;
    private boolean selectMethodShown = false;
    private boolean mapShown = false;
    private String lon;
    private String lat;
    private String phone;
    /**
     * Static, and holding the activity only through a WeakReference, so queued messages do not
     * keep a destroyed activity alive. Messages are routed by arg1: 1 reloads the store image from
     * the storeicon path and hides the hint text, and 2 redraws the text fields from storeResult.
     */
    public static class StoreHandler extends Handler {
        WeakReference<MyOcupationActivity2> activityRef;
        public StoreHandler (MyOcupationActivity2 activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MyOcupationActivity2 activity = activityRef.get();
            if (msg.arg1 == 1) {
                // File.separator is "/" on Android, so this builds the same storeicon URL as
                // uploadStoreIcon.
                Glide.with(activity)
                        .load(ConstantValue.serverUrl + File.separator + "upload" + File.separator + "storeicon" + File.separator + activity.storeId + ".png")
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(activity.storeIcon);
                activity.storeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                activity.settingBackgroundText.setVisibility(View.GONE);
            }
            if (msg.arg1 == 2) {
                // The body name falls back to "小广告" only when the name is present but blank after
                // trimming, and the header title gets the raw name with no fallback. The operate
                // tab is rebuilt with the same one-line rule as handleStoreResult.
                if (activity.storeResult.data.name != null) {
                    String storeName = TextUtils.isEmpty(activity.storeResult.data.name.trim()) ? "小广告" : activity.storeResult.data.name;
                    activity.storeName.setText(storeName);
                }
                activity.addressText.setText("地址:" + (TextUtils.isEmpty(activity.storeResult.data.address) ?
                        "详细地址" : activity.storeResult.data.address));
                activity.keywordText.setText(activity.storeResult.data.keyword);
                activity.headerTitle.setText(activity.storeResult.data.name);
                activity.phone = activity.storeResult.data.tel;
                List<String> operates = new ArrayList<>();
                operates.add(TextUtils.isEmpty(activity.storeResult.data.keyword) ? "我的店描述" : activity.storeResult.data.keyword);
                OperateListViewFragment operateListViewFragment = (OperateListViewFragment) activity.fragments.get(TAB_OPERATE);
                operateListViewFragment.setOperates(operates);
            }
        }
    }
    /**
     * "0" blocks the upload click. It is replaced by the value in each store reply and each edit
     * result.
     */
    private String finishInfo = "0";

    private OkHttpUtil httpUtil;

    /**
     * Label used as the destination name in the external map URIs.
     */
    String destination = "目的地";

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // Code 1 comes from the gallery button and carries only storage permission. If it
                // is granted, the picker opens with the same extras and request code as the direct
                // path.
                if (grantResults.length >= 1) {
                    boolean result = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (result) {
                        Intent intent = new Intent(MyOcupationActivity2.this, SelectStoreImageActivity.class);
                        intent.putExtra("from", "MyOccupation");
                        startActivityForResult(intent, 0);
                        selectingImage = false;
                    } else {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }

                }
                break;
            case 2:
                if (grantResults.length >= 1) {
                    // Code 2 comes from checkCameraPermission, which requests storage then camera,
                    // so index 0 is storage and index 1 is camera. Both must be granted to open
                    // the camera.
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean camera = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if (!writeStorage || !camera) {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    } else {
                        openCamera();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The checks below are independent ifs, not else-ifs, and most key on the resultCode the child
     * activity sets rather than on requestCode. Request code 0 is shared by SelectStoreImageActivity
     * and StoreGoodsUploadActivity, so only their result codes tell them apart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 is the clipped image, from either the gallery flow or the clip screen
        // opened after the camera. The path goes to onImageClipped, which compresses and uploads
        // it.
        if (resultCode == 1) {
            if (data != null) {
                String clipImagePath = data.getStringExtra("clipImagePath");
                onImageClipped(clipImagePath);
            }
        }
        // Result code 4 with state true reloads the whole store.
        if (resultCode == 4) {
            if (data.getBooleanExtra("state", false)) {
                refresh();
            }
        }

        // Request code 2 is the edit screen. Its serialized StoreResult replaces the loaded one,
        // and finishInfo is updated from it at once.
        if (requestCode == 2) {
            if (data != null) {
                // The edited StoreResult replaces the loaded one, and the views are redrawn by the
                // handler on a later pass of the message loop. An edit opened before the store had
                // loaded returns no store, so the store is loaded again.
                storeResult = (StoreResult) data.getExtras().getSerializable("store");
                if (storeResult == null) {
                    refresh();
                } else {
                    finishInfo = storeResult.data.is_finish_info;
                    Message msg = new Message();
                    msg.arg1 = 2;
                    handler.sendMessage(msg);
                }
            }
        }

        // Result codes 7 and 8 refresh only the image grid or the video grid, and only when the
        // child reports isChanged.
        if (resultCode == 7) {
            if (data.getBooleanExtra("isChanged", false)) {
                ImageGridViewFragment fragment = (ImageGridViewFragment) fragments.get(TAB_IMAGE);
                fragment.refresh();
            }
        }
        if (resultCode == 8) {
            if (data.getBooleanExtra("isChanged", false)) {
                VideoGridViewFragment fragment = (VideoGridViewFragment) fragments.get(TAB_VIDEO);
                fragment.refreshData();
            }
        }

        // The camera result is passed on to the clip screen with request code 1, whose reply comes
        // back through the resultCode 1 branch above.
        if (resultCode == 1008 && requestCode == 1008) {
            String imagePath = data.getStringExtra("imagePath");
            Intent intent = new Intent(this, ClipStoreImageActivity.class);
            intent.putExtra("image_path", imagePath);
            startActivityForResult(intent, 1);
        }
    }

    public void onImageClipped(String clipImagePath) {
        Log.i("imagePath", clipImagePath);
        // The clipped bitmap is shrunk by NativeUtil and written back using the clipped file's own
        // path, so the file that uploadStoreIcon sends is the processed one.
        File bitmapFile = new File(clipImagePath);
        Bitmap bitmap = NativeUtil.compressBitmapBySize(clipImagePath);
        NativeUtil.compressBitmap(bitmap,bitmap.getWidth(),bitmap.getHeight(),80,bitmapFile.getAbsolutePath().getBytes(),true);
        // imagePath must be set before the upload, because both uploadStoreIcon and resetIconState
        // read it.
        imagePath = clipImagePath;
        uploadStoreIcon();
    }

    public void uploadStoreIcon() {
        // The saved user id is sent as store_id, so this upload always targets the user's own
        // store. The file part is added only when imagePath is set.
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String url = ConstantValue.serverUrl + "/store/updateStoreIcon.do";
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (imagePath != null) {
            File imageFile = new File(imagePath);
            RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), imageFile);
            formBuilder.addFormDataPart("file", imageFile.getName(), imageBody);
        }
        formBuilder.addFormDataPart("store_id", userId);
        formBuilder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, formBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                // A network error closes the sheets and deletes the local image, just as a
                // successful upload does.
                resetIconState();
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                // Status 1 reloads the header image from the storeicon path with caching off, so
                // the new upload is fetched. Any other status only shows the server message,
                // leaving the sheets open and the local file in place.
                if (result.status == 1) {
                    resetIconState();
                    Glide.with(getApplicationContext())
                            .load(ConstantValue.serverUrl + File.separator + "upload" + File.separator + "storeicon" + File.separator + storeId + ".png")
                            .asBitmap()
                            .skipMemoryCache(true)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into(storeIcon);
                            storeIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            settingBackgroundText.setVisibility(View.GONE);

                } else {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });

    }

    /**
     * Hides the dim layer and the image-source sheet, then deletes the clipped file. imagePath
     * must be non-null here, because new File(null) throws.
     */
    public void resetIconState() {
        hideBackgroundHolder();
        hideSelectMethod();
        File imageFile = new File(imagePath);
        if (imageFile.exists()) {
            imageFile.delete();
        }
    }

    /**
     * The same request both follows and unfollows, and the server's status picks the result.
     * Status 1 shows the gray followed style, 2 restores the blue follow style, and -1 clears the
     * saved login and asks the user to log in again. Other statuses change nothing, and the
     * follower count text is not updated here.
     */
    public void toggleConcern() {
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String url = ConstantValue.serverUrl + "/concern/concernStore.do";
        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        formBuilder.addFormDataPart("user_id", userId);
        formBuilder.addFormDataPart("store_id", storeId);
        formBuilder.addFormDataPart("token", token);

        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, formBuilder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                Log.i("msg", msg);
            }

            @Override
            public void onSuccessData(String data) {
                Gson gson = new Gson();
                BaseResult result = gson.fromJson(data, BaseResult.class);
                if (result.status == 1) {
                    concernButton.setTextColor(getResources().getColor(R.color.color888));
                    concernButton.setText("已关注");
                    concernButton.setBackground(getResources().getDrawable(R.drawable.shape_corner_gray_border));
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
                if (result.status == 2) {
                    concernButton.setTextColor(getResources().getColor(R.color.text_white_color));
                    concernButton.setText("关注");
                    concernButton.setBackground(getResources().getDrawable(R.drawable.shape_corner_blue));
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
                if (result.status == -1) {
                    CommonUtils.clearLoginData(getApplicationContext());
                    ToastUtil.show(MyOcupationActivity2.this, "登录已失效，请重新登录");
                }
            }
        });
    }

    public void releaseResources() {
    }
}
