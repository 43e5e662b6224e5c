/*
 * Lets a buyer file a refund request for one goods order. It reads the order from the launching
 * intent and shows its thumbnail, title, description and price, then collects a goods state, a
 * refund reason, a description and up to four images. Four bottom panels (media source, goods
 * state, received reason, not-received reason) slide in over a dimmed background holder, and each
 * panel's shown flag lets a tap on that background close whatever is open. Picked or photographed
 * images come back through onActivityResult, are compressed on a worker thread, and are kept in
 * imageItems ahead of a trailing plus placeholder that the grid renders as the add button.
 * Submitting sends a multipart POST of the form fields and every image except the placeholder; on
 * a success status the form is reset, a token removal request is sent, and the activity finishes
 * with a result.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCheckBox;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyGoodsMediaSelectFragment2;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyGoodsStateSelectFragment;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyReasonSelectFragment2;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * Only the compression loop in compressAndAppendImages runs off the main thread. The panel methods
 * still wrap their work in runOnUiThread, which runs it immediately when the caller is already on
 * the main thread, so they can be called from any thread.
 */
public class BackMoneyGoodsActivity extends AppCompatActivity {
    /**
     * Set in initViews from the intent's "goods_order_bundle" extra under the "goods_order" key.
     * The activity has to be launched with that bundle, because initViews dereferences it without
     * a null check. Its price, buyer name and order id are sent in submitBackMoney.
     */
    private GoodsOrderResult.GoodsOrder goodsOrder;
    /**
     * The text of these two views is the form state. backReasonSelectLayout's listener picks a
     * panel from goodsStateText, and submitBackMoney refuses to post while either text is empty.
     */
    private TextView goodsStateText, reasonText;
    private EditText backMoneyDescEdit;
    private RelativeLayout backReasonSelectLayout, goodsStateSelectLayout, backLayout,
                           submitLayout, progressLayout,
                           cancelLayout, backgroundHolder;
    private LinearLayout expressNotReachLayout, expressNotInTimeLayout, otherLayout;
    private FrameLayout notReceivedPanel;     //未收到货时选择原因的面板
    private FrameLayout reasonContainer;      //容纳已收到货时选择原因Fragment的容器
    private FrameLayout stateContainer;       //容纳选择货物状态Fragment的容器
    private MyCheckBox notSameCheckBox, expressNotReachCheckBox, otherCheckBox;
    /**
     * Refreshes the grid from messages. arg1 0 arrives after compressed images are appended and
     * also closes the media panel and background; arg1 1 arrives after a deletion.
     */
    private UiHandler handler;
    private ImageView goodsThumb;
    private FrameLayout mediaTypeContainer;//显示选择图片方式或者录制视频
    private BackMoneyReasonSelectFragment2 reasonSelectFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    GridView imageGrid;
    /**
     * Width in pixels and display density. ImageAdapter uses both to size each grid tile as a
     * quarter of the width left after a 45dp allowance.
     */
    int screenWidth;
    float screenDensity;
    private ImageAdapter imageAdapter;
    /**
     * Scratch list for the most recent gallery or camera result. compressAndAppendImages copies it
     * before starting its worker, so clearing it for the next result does not disturb a batch
     * already running.
     */
    ArrayList<HashMap<String, String>> pickedImages = new ArrayList<>();
    /**
     * Backing list of the grid, shared by reference with imageAdapter. The code keeps the plus
     * placeholder as its last entry, with real images before it, so size minus one is the number
     * of images picked; addImage, openGallery and submitBackMoney all rely on that.
     */
    ArrayList<HashMap<String,String>>imageItems = new ArrayList<>();
    /**
     * Shown flags are set inside the panels' show and hide runnables and read by
     * backgroundHolder's click listener. More than one can be true at once, and each true one is
     * closed in turn.
     */
    public boolean mediaPanelShown = false;
    public boolean reasonPanelShown = false;
    public boolean statePanelShown = false;
    public boolean notReceivedPanelShown = false;

    private OkHttpUtil httpClient;

    /**
     * Serves both as the activity request code for the gallery and as the permission request code.
     * The literal 2 plays the same role for the camera path in onImageSourceChosen and
     * requestImagePermission.
     */
    public static final int REQUEST_SELECT_IMAGE = 1;

    private boolean submitted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_money_goods);
        // The handler is created before the views so that anything sending messages later finds it
        // ready.
        handler = new UiHandler(this);
        // initViews must run before initListeners, since the listeners attach to views found
        // there. initFragments needs the container ids to exist in the inflated layout.
        initViews();
        initListeners();
        initFragments();
    }


    public void initViews(){
        // Display width in pixels, read once. Later rotation does not update it.
        screenWidth = this.getWindowManager().getDefaultDisplay().getWidth();
        screenDensity = this.getResources().getDisplayMetrics().density;

        /** 设置默认的增加图片小图标 */
        HashMap<String,String>plusImage = new HashMap<String, String>();
        // The placeholder path is relative. ImageAdapter prefixes the server URL only for the last
        // cell, so it is loaded from the server while real images load from local paths.
        plusImage.put("image_path","upload"+ File.separator+"constant"+File.separator+"plus.png");
        imageItems.add(plusImage);
        imageAdapter = new ImageAdapter();
        imageAdapter.setImages(imageItems);
        imageGrid = (GridView) findViewById(R.id.gv_images);
        // A fully transparent selector, so pressing a cell shows no highlight.
        imageGrid.setSelector(new ColorDrawable(0));
        imageGrid.setAdapter(imageAdapter);

        Bundle bundle = getIntent().getBundleExtra("goods_order_bundle");
        // A missing bundle makes this line throw, and the activity cannot start.
        goodsOrder = (GoodsOrderResult.GoodsOrder) bundle.get("goods_order");

        backLayout = findViewById(R.id.rl_back);
        submitLayout = findViewById(R.id.rl_submit);
        notReceivedPanel = findViewById(R.id.fm_back_goods_reason);
        expressNotReachLayout = findViewById(R.id.ll_express_not_reach);
        expressNotInTimeLayout = findViewById(R.id.ll_express_not_in_time);
        expressNotReachCheckBox = findViewById(R.id.cb_express_not_reach);
        notSameCheckBox = findViewById(R.id.cb_not_same);
        otherCheckBox = findViewById(R.id.cb_other);
        otherLayout = findViewById(R.id.ll_other);
        cancelLayout = findViewById(R.id.rl_cancel);
        backgroundHolder = findViewById(R.id.rl_background_holder);
        goodsThumb = findViewById(R.id.iv_goods_thumb);
        backReasonSelectLayout = findViewById(R.id.rl_back_reason_select);
        goodsStateSelectLayout = findViewById(R.id.rl_goods_state_select);
        goodsStateText = findViewById(R.id.tv_goods_state);
        reasonText = findViewById(R.id.tv_reason);
        progressLayout = findViewById(R.id.rl_progress);
        TextView goodsTitleText = findViewById(R.id.tv_goods_title);
        TextView goodsDescText = findViewById(R.id.tv_goods_desc);
        TextView goodsPriceText = findViewById(R.id.tv_goods_price);
        TextView backMoneyText = findViewById(R.id.tv_back_money);
        backMoneyDescEdit = findViewById(R.id.et_back_money_desc);

        // Builds the thumbnail URL as serverUrl plus "/" plus the order's thumb path. Disk caching
        // is turned off, so each launch fetches the image again.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl+ "/"+goodsOrder.goods_thumb)
                .diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumb);
        goodsTitleText.setText(goodsOrder.goods_title);
        goodsDescText.setText(goodsOrder.goods_desc);
        // Both the price and the refund amount show the full goods price. submitBackMoney sends
        // that same value as back_money.
        goodsPriceText.setText("￥"+goodsOrder.goods_price.toString());
        backMoneyText.setText("￥"+goodsOrder.goods_price.toString());
    }

    public void initListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last cell, the plus placeholder, starts the add flow. Taps on image
                // cells do nothing here; deletion goes through each cell's delete icon.
                if(position ==  (imageItems.size()-1)){
                    addImage();
                }
            }
        });

        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each open panel is hidden and followed by its own fadeOutBackground call. If two
                // flags were true, the fade runs twice, which ends in the same GONE state.
                if(mediaPanelShown){
                    hideMediaPanel();
                    fadeOutBackground();
                }
                if(reasonPanelShown){
                    hideReceivedReasonPanel();
                    fadeOutBackground();
                }
                if(statePanelShown){
                    hideStatePanel();
                    fadeOutBackground();
                }
                if(notReceivedPanelShown){
                    hideNotReceivedPanel();
                    fadeOutBackground();
                }
            }
        });

        goodsStateSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatePanel();
                fadeInBackground();
            }
        });

        backReasonSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason picker depends on the goods state. Nothing opens until a state is
                // chosen, and the exact state text decides between the not-received panel and the
                // received-reason fragment panel. Any other text opens neither.
                if(TextUtils.isEmpty(goodsStateText.getText().toString())){
                    return;
                }
                if("未收到货".equals(goodsStateText.getText().toString())) {
                    showNotReceivedPanel();
                    fadeInBackground();
                }

                if("已收到货".equals(goodsStateText.getText().toString())) {
                    showReceivedReasonPanel();
                    fadeInBackground();
                }
            }
        });

        // The three rows act as a single-choice group. Each checks its own box, clears the other
        // two, writes its reason label into reasonText, and closes the panel.
        expressNotReachLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expressNotReachCheckBox.setChecked(true);
                notSameCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
                reasonText.setText("快递一直未收到");
                hideNotReceivedPanel();
                fadeOutBackground();
            }
        });

        // This row checks notSameCheckBox, the box paired with it in this group.
        expressNotInTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notSameCheckBox.setChecked(true);
                expressNotReachCheckBox.setChecked(false);
                otherCheckBox.setChecked(false);
                reasonText.setText("未按约定时间发货");
                hideNotReceivedPanel();
                fadeOutBackground();
            }
        });

        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                otherCheckBox.setChecked(true);
                notSameCheckBox.setChecked(false);
                expressNotReachCheckBox.setChecked(false);
                reasonText.setText("其他");
                hideNotReceivedPanel();
                fadeOutBackground();
            }
        });

        // Cancel only closes the panel, so any reason chosen before stays in reasonText.
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideNotReceivedPanel();
                fadeOutBackground();
            }
        });

        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBackMoney();
            }
        });
    }

    public void addImage(){
        // The keyboard is hidden first so the description field does not stay over the sliding
        // panel.
        CommonUtils.hiddenKeyBoard(BackMoneyGoodsActivity.this,imageGrid);
        // The size includes the placeholder, so this allows opening the panel while at most three
        // images are present. Size 4 (three images plus the plus cell) opens it; size 5 (four
        // images) shows the limit toast.
        if((imageItems.size() ) <= 4){
            showMediaPanel();
            fadeInBackground();
        }else{
            Toast.makeText(BackMoneyGoodsActivity.this,"一次最多上传四张图片",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * All three fragments go into their containers in one committed transaction. Only
     * reasonSelectFragment is kept in a field, because hideReceivedReasonPanel reads its
     * selection.
     */
    public void initFragments(){
        fragmentManager = getSupportFragmentManager();
        BackMoneyGoodsMediaSelectFragment2 mediaFragment = new BackMoneyGoodsMediaSelectFragment2();
        mediaTypeContainer = findViewById(R.id.fragment_media_type);
        fragmentTransaction = fragmentManager.beginTransaction();

        reasonSelectFragment = new BackMoneyReasonSelectFragment2();
        BackMoneyGoodsStateSelectFragment stateFragment = new BackMoneyGoodsStateSelectFragment();
        reasonContainer = findViewById(R.id.fragment_back_goods_reason);
        stateContainer = findViewById(R.id.fragment_back_goods_state);

        fragmentTransaction.replace(R.id.fragment_back_goods_reason,reasonSelectFragment);
        fragmentTransaction.replace(R.id.fragment_media_type,mediaFragment);
        fragmentTransaction.replace(R.id.fragment_back_goods_state,stateFragment);

        fragmentTransaction.commit();
    }

    /**
     * 显示选择媒体类型的面板
     */
    public void showMediaPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Starts one full own height below its final place (Y delta 1) and slides up to 0
                // over 300 ms. Fill-after keeps the panel at the end position.
                TranslateAnimation showPanel = new TranslateAnimation(Animation
                                                .RELATIVE_TO_SELF, 0, Animation
                                                .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF
                                                , 1, Animation.RELATIVE_TO_SELF, 0);
                showPanel.setDuration(300);
                showPanel.setFillAfter(true);
                mediaTypeContainer.startAnimation(showPanel);
                mediaTypeContainer.setVisibility(View.VISIBLE);
                mediaPanelShown = true;
            }
        });
    }

    /**
     * 隐藏选择媒体类型的面板
     */
    public void hideMediaPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides from 0 down to one own height. Fill-after is off, so the transform is
                // dropped once the animation ends.
                TranslateAnimation hidePanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                hidePanel.setDuration(300);
                hidePanel.setFillAfter(false);
                mediaTypeContainer.startAnimation(hidePanel);
                mediaTypeContainer.setVisibility(View.GONE);
                mediaPanelShown = false;
            }
        });
    }

    /**
     * 已收到货时，选择退款原因被点击触发该方法
     */
    public void showReceivedReasonPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same slide-up motion as the media panel, applied to the container of the
                // received-reason fragment.
                TranslateAnimation showPanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                showPanel.setDuration(300);
                showPanel.setFillAfter(true);
                reasonContainer.startAnimation(showPanel);
                reasonContainer.setVisibility(View.VISIBLE);
                reasonPanelShown = true;
            }
        });
    }

    /**
     * 隐藏已收到货时选择退款原因的面板，并且要把选择的原因显示到表单里面
     */
    public void hideReceivedReasonPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation hidePanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                hidePanel.setDuration(300);
                hidePanel.setFillAfter(false);
                reasonContainer.startAnimation(hidePanel);
                reasonContainer.setVisibility(View.GONE);
                reasonPanelShown = false;
            }
        });
        // Runs on the calling thread right after posting the hide work. It copies the fragment's
        // current selection into reasonText, so closing this panel any way, including a background
        // tap, overwrites the reason shown in the form.
        reasonText.setText(reasonSelectFragment.getSelectedReason());
    }

    /**
     * 显示选择：未收到货的退款原因面板
     */
    public void showNotReceivedPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation showPanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                showPanel.setDuration(300);
                showPanel.setFillAfter(true);
                notReceivedPanel.startAnimation(showPanel);
                notReceivedPanel.setVisibility(View.VISIBLE);
                notReceivedPanelShown = true;
            }
        });
    }

    /**
     * Called after a reason row tap, Cancel, or a background tap. Unlike hideReceivedReasonPanel
     * it leaves reasonText alone, because the rows set the text themselves.
     */
    public void hideNotReceivedPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation hidePanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                hidePanel.setDuration(300);
                hidePanel.setFillAfter(false);
                notReceivedPanel.startAnimation(hidePanel);
                notReceivedPanel.setVisibility(View.GONE);
                notReceivedPanelShown = false;
            }
        });
    }

    /**
     * Opened from the goods state row. It is closed either through onGoodsStateSelected or by a
     * background tap.
     */
    public void showStatePanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation showPanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                showPanel.setDuration(300);
                showPanel.setFillAfter(true);
                stateContainer.startAnimation(showPanel);
                stateContainer.setVisibility(View.VISIBLE);
                statePanelShown = true;
            }
        });
    }

    public void hideStatePanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation hidePanel = new TranslateAnimation(Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation
                        .RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                hidePanel.setDuration(300);
                hidePanel.setFillAfter(false);
                stateContainer.startAnimation(hidePanel);
                stateContainer.setVisibility(View.GONE);
                statePanelShown = false;
            }
        });
    }

    public void fadeInBackground(){
        // The holder is made visible before its alpha goes from 0 to 1, matching the 300 ms panel
        // slide. While visible it takes the taps that close panels.
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",0,1);
        animator.setDuration(300);
        animator.start();
    }

    public void fadeOutBackground(){
        // After this the holder is GONE, so it no longer intercepts touches on the form.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",1,0);
        animator.setDuration(300);
        animator.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    /**
     * 选择图片或者摄像
     * @param method 用户选择从图库选取1，选择摄像2
     */
    public void onImageSourceChosen(int method) {
        // 1 routes to the gallery and 2 to the camera; any other value is ignored.
        switch (method){
            case 1:
                requestImagePermission(REQUEST_SELECT_IMAGE);
                break;
            case 2:
                requestImagePermission(2);
                break;
        }
    }

    /**
     * 选择了本次退货的货物状态
     * @param state 货物状态
     */
    public void onGoodsStateSelected(String state){
        // The chosen state becomes the text that backReasonSelectLayout compares to choose a
        // reason panel.
        goodsStateText.setText(state);
        hideStatePanel();
        fadeOutBackground();
    }

    /**
     *
     * 在Android 6.0及以上，需要先判断是否获取了权限，才能使用
     */
    private void requestImagePermission(int fromType){
        // From API 23 on, permissions are checked at runtime. Below that, install-time grants
        // apply, so the gallery or camera opens directly in the else branch.
        if(Build.VERSION.SDK_INT >= 23){
            // The gallery path needs only storage permission. It requests with code 1, so the
            // answer arrives in the REQUEST_SELECT_IMAGE case of onRequestPermissionsResult.
            if(fromType == REQUEST_SELECT_IMAGE ){
                //已经有了
                if(ContextCompat.checkSelfPermission(this, Manifest.permission
                        .WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    openGallery(fromType);
                }else{
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission
                            .WRITE_EXTERNAL_STORAGE},fromType);
                }
                return;
            }
            // The camera path needs storage and camera together. The request uses fromType (2),
            // and the result array comes back in that order: storage, then camera.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                // 1008 is the request code, the value startCamera checks to add the picture extra,
                // and the result code onActivityResult expects from the camera.
                startCamera(1008);
            }else{
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},fromType);
            }
        }else{
            if(fromType == REQUEST_SELECT_IMAGE){
                openGallery(fromType);
            }else{
                startCamera(1008);
            }
        }
    }

    /**
     * 打开相机
     * @param requestCode 请求码，1008时拍照
     */
    public void startCamera(int requestCode){
        // The "type" extra is added only for request code 1008; any other code launches the camera
        // screen without it.
        Intent intent = new Intent(this,CameraActivity.class);
        if(requestCode == 1008){
            intent.putExtra("type","picture");
        }
        startActivityForResult(intent,requestCode);
    }

    public void openGallery(int method){
        if(method == REQUEST_SELECT_IMAGE){
            Intent selectImageIntent = new Intent(this, SelectStoreImageActivity.class);
            // Passes the number of images already picked, which excludes the placeholder. For
            // example, [a, b, plus] sends 2.
            selectImageIntent.putExtra("selected_images", imageItems.size() - 1);
            selectImageIntent.putExtra("back","back_goods");
            startActivityForResult(selectImageIntent,REQUEST_SELECT_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A gallery result is recognized by result code 4 alone, whatever the request code. A null
        // selection list is ignored; otherwise it replaces pickedImages and is compressed and
        // appended.
        if(resultCode == 4 && data != null){
            Bundle extras = data.getExtras();
            Images images = (Images) extras.get("images");
            ArrayList<HashMap<String,String>> temp = images.getmSelectPictrues();
            if(temp != null){
                pickedImages.clear();
                pickedImages.addAll(temp);
                compressAndAppendImages(pickedImages);
            }
        }
        // The camera returns result code 1008 with one "imagePath". It becomes a one-entry batch,
        // and the media panel is closed here and again by the arg1 0 message once compression
        // finishes.
        if(requestCode == 1008 && resultCode == 1008){
            String imagePath = data.getStringExtra("imagePath");
            HashMap<String, String> imageInfo = new HashMap<>();
            imageInfo.put("image_path", imagePath);
            pickedImages.clear();
            pickedImages.add(imageInfo);
            compressAndAppendImages(pickedImages);
            hideMediaPanel();
            fadeOutBackground();
        }
    }

    /**
     * The worker compresses each selected path into a separate list. Back on the main thread the
     * trailing plus placeholder is removed, one compressed entry per selected path is appended and
     * the placeholder is re-added, so the list ends with it again. With [a, plus] and two picks,
     * the result is [a, b', c', plus].
     */
    public void compressAndAppendImages(final ArrayList<HashMap<String,String>> selected){
        // The snapshot is taken on the calling thread, so the worker iterates its own list even if
        // pickedImages is cleared or refilled by a later result.
        final ArrayList<HashMap<String,String>> batch = new ArrayList<>(selected);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HashMap<String,String>> compressed = new ArrayList<>();
                // This loop runs off the main thread, so the adapter's list is changed only in
                // the main-thread block below.
                for(int i = 0 ; i < batch.size() ; i++){
                    String path = batch.get(i).get("image_path");
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        // The compressed file's path replaces the original one. image_desc and
                        // http_address start empty for each entry.
                        String newPath = ImageUtils.compressByLibJpeg(path,70);
                        HashMap<String,String>newImages = new HashMap<>();
                        newImages.put("image_path",newPath);
                        newImages.put("image_desc","");
                        newImages.put("http_address","");
                        compressed.add(newImages);
                    }else{
                        String newPath = ImageUtils.compressByLibJpeg(path,70);
                        HashMap<String,String>newImages = new HashMap<>();
                        newImages.put("image_path",newPath);
                        newImages.put("image_desc","");
                        newImages.put("http_address","");
                        compressed.add(newImages);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //处理完之后，把那张加号图片放到末尾
                        imageItems.remove(imageItems.size() - 1);
                        imageItems.addAll(compressed);
                        HashMap<String,String>plusImage = new HashMap<String, String>();
                        plusImage.put("image_path","upload"+ File.separator+"constant"+File.separator+"plus.png");
                        imageItems.add(plusImage);
                        // setImages hands over the same list object, so notifyDataSetChanged makes
                        // the grid pick up the new entries.
                        imageAdapter.setImages(imageItems);
                        imageAdapter.notifyDataSetChanged();
                        // arg1 0 tells UiHandler to close the media panel, fade the background and
                        // refresh the grid once more.
                        Message message = new Message();
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * 处理用户的权限请求结果
     * @param requestCode 本次请求的原因
     * @param permissions 各种权限
     * @param grantResults 各种权限的授予情况
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Counts denied permissions in the camera case; zero means everything asked for was
        // granted.
        int result = 0;
        switch (requestCode){
            case REQUEST_SELECT_IMAGE:
                // An empty result array, as delivered when the permission dialog is interrupted,
                // leads to no action and no toast.
                if(grantResults.length >= 1){
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeStorage){
                        openGallery(REQUEST_SELECT_IMAGE);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Answers the camera request made with code 2, whose array holds storage then camera.
            // The local named readStorage therefore holds the camera grant.
            case 2:
                if(grantResults.length >= 1){
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeStorage == false){
                        result++;
                    }
                    boolean readStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if(readStorage == false){
                        result++;
                    }
                    //本次只申请了两项权限时没有第三个结果
                    boolean writeFile = grantResults.length < 3 || grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if(writeFile == false){
                        result++;
                    }
                    if(result == 0){
                        startCamera(1008);//直接开启摄像头
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if(grantResults.length >= 1){
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeStorage){
                        openGallery(3);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4:
                if(grantResults.length >= 1){
                    boolean writeStorage = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeStorage == false){
                        result++;
                    }
                    boolean readStorage = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    if(readStorage == false){
                        result++;
                    }

                    boolean writeFile = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if(writeFile == false){
                        result++;
                    }
                    if(result == 0){
                        startCamera(1009);//直接开启摄像头
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除指定位置的图片文件，并从列表中移除
     */
    public void deleteImage(int position){
        // Reached only from the delete icon, which appears only on cells before the placeholder,
        // so the placeholder is never removed here. For example, deleting position 0 of [a, b,
        // plus] removes a's local file and leaves [b, plus].
        String path = imageItems.get(position).get("image_path");
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        imageItems.remove(position);
        Message message = new Message();
        message.arg1 = 1;
        // The list shared with the adapter has already shrunk; arg1 1 tells UiHandler to redraw
        // the grid from it.
        handler.sendMessage(message);
    }

    /**
     * 上传完图片之后，清空原来的照片，并把进度条消失
     */
    public void resetImages(){
        // Deletes the file behind every entry that exists on disk, then rebuilds the list as only
        // the placeholder, so the grid shows just the add cell.
        for(int i = 0 ; i < imageItems.size() ; i++){
            String path = imageItems.get(i).get("image_path");
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
        }
        pickedImages.clear();
        imageItems.clear();

        HashMap<String,String>plusImage = new HashMap<String, String>();
        plusImage.put("image_path","upload"+File.separator+"constant"+File.separator+"plus.png");
        imageItems.add(plusImage);
        imageAdapter.setImages(imageItems);
        imageAdapter.notifyDataSetChanged();
        // Hides the progress overlay that submitBackMoney showed.
        progressLayout.setVisibility(View.GONE);
        onResume();
        submitted = false;//表单提交成功时需要重置首次提交为false
    }

    /**
     * 把上一步认证过的用户的token删除
     */
    public void removeUserToken(){
        // Sends the stored user id to the token removal endpoint. Both the success and error
        // callbacks only log.
        String finalUrl = ConstantValue.serverUrl + "/token/removeUserToken.do";
        String userId = SpUtils.getString(getApplicationContext(),"userid","");

        // The client is created lazily and reused across calls.
        if(httpClient == null){
            httpClient = new OkHttpUtil(this);
        }
        httpClient.get(finalUrl, userId, new OkHttpUtil.HttpCallBack(BackMoneyGoodsActivity.this) {
            @Override
            public void onError(String msg) {
                Log.i("error", msg);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
            }
        });
    }

    /**
     * 提交整个退款表单
     */
    public void submitBackMoney(){
        /**
         * 把所有的数据收集起来，然后POST到服务端
         * 1、userId
         * 2、token
         * 3、goodsState 货物状态
         * 4、backReason 退款原因
         * 5、backMoneyDesc 退款描述
         * 6、backMoney 退款金额
         * 7、backMethod 退款方式
         * 8、buyerName 买家姓名
         * 9、图片List
         */
        String goodsState = goodsStateText.getText().toString();
        String backReason = reasonText.getText().toString();
        // The state is checked before the reason, so the first missing field is the one reported.
        // The description may be empty.
        if(TextUtils.isEmpty(goodsState)){
            ToastUtil.show(getApplicationContext(),"请选择货物状态");
            return;
        }
        if(TextUtils.isEmpty(backReason)){
            ToastUtil.show(getApplicationContext(),"请选择退款原因");
            return;
        }
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String backMoneyDesc = backMoneyDescEdit.getText().toString();
        String finalUrl = ConstantValue.serverUrl + "/goods/backMoneyWithFile.do";

        //生成PostBody
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.addFormDataPart("user_id",userId);
        multipartBuilder.addFormDataPart("token",token);
        multipartBuilder.addFormDataPart("back_money_desc",backMoneyDesc);
        // The refund amount is always the full goods price, and back_method is the fixed value
        // "1".
        multipartBuilder.addFormDataPart("back_money",goodsOrder.goods_price.toString());
        multipartBuilder.addFormDataPart("goods_state",goodsState);
        multipartBuilder.addFormDataPart("back_method","1");
        multipartBuilder.addFormDataPart("name",goodsOrder.buyer_name);
        multipartBuilder.addFormDataPart("back_reason",backReason);
        multipartBuilder.addFormDataPart("goods_order_id",goodsOrder.goods_order_id);
        for(int i = 0 ;i < (imageItems.size() - 1) ; i++){
            File file = new File(imageItems.get(i).get("image_path"));
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"),file);
            multipartBuilder.addFormDataPart("file",file.getName(),fileBody);
        }

        // The progress overlay stays up until one of the callbacks hides it.
        progressLayout.setVisibility(View.VISIBLE);

        // A fresh client is created for every submit, replacing any client kept by
        // removeUserToken.
        httpClient = new OkHttpUtil(this);
        httpClient.postForm(finalUrl, multipartBuilder, new OkHttpUtil.HttpCallBack(BackMoneyGoodsActivity.this) {
            @Override
            public void onError(String msg) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessData(String data) {
                progressLayout.setVisibility(View.GONE);
                BaseResult result = CommonUtils.getGson().fromJson(data,BaseResult.class);
                // Only status 1 acts on the result. Any other status just hides the progress
                // overlay and keeps the form filled in, so the user can submit again.
                if(result.status == 1){
                    submitted = true;
                    // Runs after the server has answered, so deleting the compressed files does
                    // not affect the upload already sent.
                    resetImages();
                    Log.i("data",result.msg);
                    ToastUtil.show(getApplicationContext(),result.msg);
                    removeUserToken();
                    Intent intent = new Intent();
                    intent.putExtra("state",1);
                    // Finishes with result code 0 and a "state" extra of 1 for the calling screen.
                    setResult(0,intent);
                    finish();
                }
            }
        });
    }

    /**
     * 显示已选择的图片资源
     */
    class ImageAdapter extends BaseAdapter {
        /**
         * After setImages this field points at the activity's imageItems itself, not a copy. Edits
         * to imageItems appear on the next notifyDataSetChanged.
         */
        private ArrayList<HashMap<String,String>> images = new ArrayList<>();
        public void setImages(ArrayList<HashMap<String,String>> data){
            this.images = data;
        }

        @Override
        public int getCount() {
            // The count includes the placeholder cell.
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new view is inflated for every call and convertView is ignored. Each cell's delete
            // listener is therefore bound to the position it was drawn at.
            View root = View.inflate(BackMoneyGoodsActivity.this,R.layout.image_store_relative,null);
            ImageView imageView = (ImageView) root.findViewById(R.id.iv_upload_image);
            ImageView deleteIcon = (ImageView) root.findViewById(R.id.iv_delete);

            // The last cell is the placeholder and is loaded from the server. Only the cells
            // before it show the delete icon and get a delete listener.
            if(position == (images.size() - 1)){//最后一个是plus.png加号
                Glide.with(getApplicationContext())
                        .load(ConstantValue.serverUrl + File.separator + images.get(position).get("image_path"))
                        .placeholder(R.drawable.plus)
                        .error(R.drawable.plus)
                        .into(imageView);
            }else{
                Glide.with(getApplicationContext())
                        .load(images.get(position).get("image_path"))
                        .placeholder(R.drawable.plus)
                        .error(R.drawable.plus)
                        .into(imageView);
                deleteIcon.setVisibility(View.VISIBLE);
                deleteIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured position is accurate until the list changes. deleteImage's
                        // arg1 1 message redraws the grid so positions match again.
                        deleteImage(position);
                    }
                });
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Tile height is a quarter of the width left after 45dp. On a 1080 px screen at
            // density 3 that is (1080 - 135) / 4 = 236 px.
            layoutParams.height = (screenWidth - (int)(screenDensity * 45))/4;
            return root;
        }
    }

    /**
     * A static class holding only a weak reference, so queued messages do not keep a finished
     * activity alive. Messages that arrive after it is collected are dropped.
     */
    public static class UiHandler extends Handler{
        WeakReference<BackMoneyGoodsActivity> activityRef;
        public UiHandler(BackMoneyGoodsActivity activity){
            activityRef = new WeakReference<BackMoneyGoodsActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef.get() == null){
                return;
            }
            // arg1 0 follows an append and also closes the media panel and background; arg1 1
            // follows a deletion and only refreshes the grid.
            if(msg.arg1 == 0){
                activityRef.get().hideMediaPanel();
                activityRef.get().fadeOutBackground();
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }
            if(msg.arg1 == 1){
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }
        }
    }
}
