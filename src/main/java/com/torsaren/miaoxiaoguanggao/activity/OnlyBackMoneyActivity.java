/*
 * Lets a buyer file a refund-only request for one goods order. It shows the order carried by the
 * launching intent, gathers a reason, a description and photos, and posts them as one multipart
 * form. Photos come from a picker or camera activity after runtime permission checks. They are
 * compressed on a worker thread and appended on the UI thread to imageList, whose last entry is
 * kept as an "add" placeholder; the grid adapter shares that list by reference. Media and reason
 * panels slide up over a dimmed background holder. On success, compressed files are deleted, the
 * refund state screen opens and this activity finishes with result 1.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import android.util.Log;
import android.view.Display;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BuyGoodsResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyGoodsMediaSelectFragment;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyReasonSelectFragment;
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
 * Activity to handle back money.
 */

public class OnlyBackMoneyActivity extends AppCompatActivity {

    /**
     * Screen width in pixels and display density; the grid adapter uses both to size each
     * thumbnail.
     */
    int screenWidth;
    float density;

    GridView imageGrid;
    private RelativeLayout backButtonLayout; //回退按钮
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private FrameLayout mediaTypeContainer;
    private FrameLayout reasonFragmentContainer;
    private RelativeLayout backgroundHolder;
    private RelativeLayout reasonSelectLayout;
    private ImageView goodsThumb;
    private TextView reasonText;
    private RelativeLayout submitLayout;
    private BackMoneyReasonSelectFragment reasonFragment;

    private EditText moneyDescEdit; //退款描述

    /**
     * Maximum image list size (including the "add" item) before adding is refused.
     */
    final static int MAX_ALLOWED_SELECTED_IMAGE_COUNT = 8;
    /**
     * Scratch list holding only the latest batch returned by the picker or camera; it is cleared
     * before each new batch and handed to addSelectedImages, which copies it.
     */
    ArrayList<HashMap<String, String>> selectedImages = new ArrayList<HashMap<String, String>>();
    /**
     * Entries shown in the grid, each a map with an "image_path" key. Real images come first and
     * the last entry is the "add" placeholder, whose path is relative to the server, so code that
     * handles real images skips the last index.
     */
    ArrayList<HashMap<String, String>> imageList = new ArrayList<HashMap<String, String>>();
    private ImageGridAdapter imageAdapter;
    /**
     * Track whether each slide-up panel is open, so the background click knows which one to close.
     */
    public boolean mediaPanelShown = false;
    public boolean reasonPanelShown = false;
    /**
     * Set true once the server accepts the refund and cleared again at the end of resetImages.
     */
    private boolean refundSubmitted = false;

    /**
     * Request code shared by the storage permission request, the permission result switch and the
     * image picker activity; the camera path uses 2 for its permission request and 1008 for the
     * camera activity.
     */
    public static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Created in onCreate on the main thread, so its messages are handled on that thread.
     */
    private UpdateHandler handler;
    /**
     * Order shown and refunded; read from the launching intent in initViews and used again in
     * submitBackMoney.
     */
    private GoodsOrderResult.GoodsOrder goodsOrder;
    private RelativeLayout progressLayout;
    /**
     * Created lazily by removeUserToken and replaced on every submit.
     */
    private OkHttpUtil httpClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The handler must exist before any image work can post to it. initViews must run before
        // initListeners because the listeners attach to views it looks up. initFragments fills the
        // two panel containers last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_only_back_money);
        handler = new UpdateHandler(this);
        initViews();
        initListeners();
        initFragments();
    }

    /**
     * Initialize all views.
     */
    public void initViews(){
        // Cached for the adapter's thumbnail sizing; Display.getWidth returns the width in pixels.
        Display display = getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth(); // deprecated
        density = getResources().getDisplayMetrics().density;

        // Seed the list with the placeholder entry so the grid starts with a single "add" cell.
        HashMap<String, String> plusPicture = new HashMap<String, String>();
        plusPicture.put("image_path", "upload/constant/plus.png");
        imageList.add(plusPicture);
        imageAdapter = new ImageGridAdapter();
        // The adapter keeps this same list object, so later changes to imageList only need
        // notifyDataSetChanged.
        imageAdapter.setData(imageList);
        imageGrid = (GridView) findViewById(R.id.gv_images);
        //从内存中消除点击item的黑色背景.实际是设置点击item的选择器为一个没有颜色的color.
        imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        imageGrid.setAdapter(imageAdapter);

        // The launching intent must carry a bundle "goods_order_bundle" holding a serializable
        // "goods_order"; without it this line throws and the activity cannot start.
        goodsOrder = (GoodsOrderResult.GoodsOrder) getIntent().getBundleExtra("goods_order_bundle").get("goods_order");

        //初始化控件
        backButtonLayout = (RelativeLayout) findViewById(R.id.rl_back);
        submitLayout = (RelativeLayout) findViewById(R.id.rl_submit);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        goodsThumb = (ImageView) findViewById(R.id.iv_goods_thumb);
        reasonSelectLayout = (RelativeLayout) findViewById(R.id.rl_back_reason_select);
        reasonText = (TextView) findViewById(R.id.tv_reason);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        TextView goodsTitle = (TextView)findViewById(R.id.tv_goods_title); //商品标题
        TextView goodsDesc = (TextView)findViewById(R.id.tv_goods_desc); //商品描述
        TextView goodsPrice = (TextView)findViewById(R.id.tv_goods_price); //商品价格
        TextView backMoney = (TextView)findViewById(R.id.tv_back_money); //退款金额
        moneyDescEdit = (EditText)findViewById(R.id.et_back_money_desc); //退款描述

        // The thumbnail path is relative to the server. Disk caching is turned off, so the image
        // is fetched again rather than read from Glide's disk cache.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl +"/"+ goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE).into(goodsThumb);
        goodsTitle.setText(goodsOrder.goods_title);
        goodsDesc.setText(goodsOrder.goods_desc);
        goodsPrice.setText("￥"+goodsOrder.goods_price.toString());
        // The refund amount shown is the full goods price, the same value submitted as back_money.
        backMoney.setText("￥"+goodsOrder.goods_price.toString());
    }

    /**
     * Initialize all listeners.
     */
    public void initListeners(){
        //点击回退按钮
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //监听选择照片变化
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Only the last cell, the placeholder, opens the add flow; taps on real images do
                // nothing here, and their delete icon is handled in the adapter.
                if(i == imageList.size() - 1){
                    onAddImageClicked();
                }

            }
        });

        //监听背景区域点击事件
        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks run, so whichever panel is open gets closed along with the dimmed
                // background.
                if(mediaPanelShown){
                    hideMediaPanel();
                    hideBackgroundHolder();
                }
                if(reasonPanelShown){
                    hideReasonPanel();
                    hideBackgroundHolder();
                }
            }
        });

        //监听退款理由选择
        reasonSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the reason panel also shows the background holder, whose click listener
                // above closes it again.
                showReasonPanel();
                showBackgroundHolder();
            }
        });

        //监听提交按钮点击事件
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBackMoney();
            }
        });
    }

    /**
     * Called when user clicked "add image" button.
     */
    public void onAddImageClicked(){
        // The keyboard is hidden first so it does not stay over the panel that slides up.
        CommonUtils.hiddenKeyBoard(this, this.imageGrid);
        // The size counts the placeholder. With eight real images the size is 9 and adding is
        // refused; with seven (size 8) the panel still opens.
        if(imageList.size() > MAX_ALLOWED_SELECTED_IMAGE_COUNT){
            Toast.makeText(this, "一次最多上传八张图片", Toast.LENGTH_SHORT).show();
        }else {
            this.showMediaPanel();
            this.showBackgroundHolder();
        }
    }

    /**
     * Initialize Fragments used in this activity.
     */
    public void initFragments(){
        // Both panel fragments are put into their containers in one transaction; the containers
        // are also kept so the show and hide methods can animate them.
        fragmentManager =  getSupportFragmentManager();

        BackMoneyGoodsMediaSelectFragment mediaSelectFragment = new BackMoneyGoodsMediaSelectFragment();
        mediaTypeContainer = (FrameLayout)findViewById(R.id.fragment_media_type);
        fragmentTransaction = fragmentManager.beginTransaction();
        reasonFragment = new BackMoneyReasonSelectFragment();
        reasonFragmentContainer = (FrameLayout)findViewById(R.id.fragment_back_goods_reason);
        fragmentTransaction.replace(R.id.fragment_back_goods_reason, reasonFragment);
        fragmentTransaction.replace(R.id.fragment_media_type, mediaSelectFragment);
        fragmentTransaction.commit();
    }

    /**
     * Slides the media panel up from one full height below its own position to rest, over 300 ms,
     * and fillAfter keeps the final frame. Posting through runOnUiThread lets it be called from
     * any thread, and the shown flag is set only when the runnable runs.
     */
    public void showMediaPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation slideInBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,1.0f, Animation.RELATIVE_TO_SELF,0.0f);
                slideInBottom.setDuration(300);
                slideInBottom.setFillAfter(true);
                mediaTypeContainer.startAnimation(slideInBottom);
                mediaTypeContainer.setVisibility(View.VISIBLE);
                mediaPanelShown = true;
            }
        });
    }

    /**
     * Reverse slide down by one full height, after which the container is GONE and the flag
     * cleared; fillAfter is off so the moved frame is not kept.
     */
    public void hideMediaPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation slideInBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,1.0f);
                slideInBottom.setDuration(300);
                slideInBottom.setFillAfter(false);
                mediaTypeContainer.startAnimation(slideInBottom);
                mediaTypeContainer.setVisibility(View.GONE);
                mediaPanelShown = false;
            }
        });
    }

    /**
     * Same slide-up as showMediaPanel, applied to the reason container.
     */
    public void showReasonPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation slideInBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,1.0f, Animation.RELATIVE_TO_SELF,0.0f);
                slideInBottom.setDuration(300);
                slideInBottom.setFillAfter(true);
                reasonFragmentContainer.startAnimation(slideInBottom);
                reasonFragmentContainer.setVisibility(View.VISIBLE);
                reasonPanelShown = true;
            }
        });
    }

    /**
     * Same slide-down as hideMediaPanel, applied to the reason container, followed by copying the
     * chosen reason into the row.
     */
    public void hideReasonPanel(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation slideInBottom = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,0.0f, Animation.RELATIVE_TO_SELF,1.0f);
                slideInBottom.setDuration(300);
                slideInBottom.setFillAfter(false);
                reasonFragmentContainer.startAnimation(slideInBottom);
                reasonFragmentContainer.setVisibility(View.GONE);
                reasonPanelShown = false;
            }
        });
        // Runs on the calling thread right after posting. It copies the reason the fragment
        // currently reports into the text that submitBackMoney later sends as back_reason.
        reasonText.setText(reasonFragment.getSelectedReason());
    }

    public void showBackgroundHolder(){
        // The holder is made visible before the alpha animation from 0 to 1 so the fade can be
        // seen.
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder,"alpha", 0f,1f);
        valueAnimator.setDuration(300);
        valueAnimator.start();
    }

    public void hideBackgroundHolder(){
        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(backgroundHolder,"alpha", 1f,0f);
        valueAnimator.setDuration(300);
        valueAnimator.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    /**
     * Called when user selects to take a photo or to select a picture from gallary.
     * @param id 1: choose a picture from gallery. 2: take a photo using camera.
     */
    public void onMediaSourceChosen(int id){
        // Id 1 goes to the gallery path with REQUEST_PICK_IMAGE as its request code, and id 2 goes
        // to the camera path with request code 2; any other id is ignored.
        switch(id){
            case 1:
                this.requestMediaPermission(REQUEST_PICK_IMAGE);
                break;
            case 2:
                this.requestMediaPermission(2);
                break;
            default:
                break;
        }


    }

    /**
     * 根据手机版本以及申请的权限类型选择操作
     * @param type 申请的权限类型
     */
    private void requestMediaPermission(int type) {
        // Runtime permissions exist from API 23; below that the picker or camera is opened
        // directly. The type is reused as the permission request code, so
        // onRequestPermissionsResult receives 1 for the gallery and 2 for the camera.
        if(Build.VERSION.SDK_INT >= 23) {
            if (type == REQUEST_PICK_IMAGE) {
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    this.openImagePicker(type);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
                }
            } else {
                // The camera path needs both storage and camera permission; if either is missing,
                // both are requested together.
                if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    this.openCamera(1008);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CAMERA"}, type);
                }
            }
        }else {
            if (type == REQUEST_PICK_IMAGE) {
                this.openImagePicker(type);
            } else {
                this.openCamera(1008);
            }
        }
    }

    /**
     * Called when user selects to take a photo.
     * @param flag request code; 1008 takes a picture.
     */
    public void openCamera(int flag){
        // Flag 1008 adds the "picture" type extra and is also the request code; onActivityResult
        // accepts a camera result only when both the request and result codes are 1008.
        Intent toCamera = new Intent(this, CameraActivity.class);
        if(flag == 1008) {
            toCamera.putExtra("type", "picture");
        }
        startActivityForResult(toCamera, flag);
    }

    /**
     * Called when user selects to select a picture from gallary.
     * @param flag only 1 opens the image picker.
     */
    public void openImagePicker(int flag){
        if(flag == REQUEST_PICK_IMAGE){
            Intent toImagePicker = new Intent(this, SelectStoreImageActivity.class);
            // Tells the picker how many real images are already chosen: the list size minus the
            // placeholder, e.g. 3 for a list of size 4.
            toImagePicker.putExtra("selected_images", imageList.size() - 1);
            toImagePicker.putExtra("back", "back_goods");
            startActivityForResult(toImagePicker, REQUEST_PICK_IMAGE);
        }

    }

    /**
     * Callback after result from other activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 0x004 with data is read as a picker result. Its "images" extra must be an
        // Images object, whose selection replaces selectedImages before being compressed and
        // appended.
        if (resultCode == 0x004 && data!=null) {
            Object picture = data.getExtras().get("images");
            ArrayList<HashMap<String, String>> res = ((Images) picture).getmSelectPictrues();
            if(res != null){
                selectedImages.clear();
                selectedImages.addAll(res);
                addSelectedImages(selectedImages);
            }
        }
        // Camera result: the single returned path becomes the new batch, and the media panel and
        // background are closed here as well.
        if(requestCode==1008&& resultCode==1008) {
            String path = data.getStringExtra("imagePath");
            HashMap<String,String> hashMap=new HashMap<String,String>();
            hashMap.put("image_path",path);
            selectedImages.clear();
            selectedImages.add(hashMap);
            addSelectedImages(selectedImages);
            this.hideMediaPanel();
            this.hideBackgroundHolder();
        }
    }

    /**
     * Add selected images into the grid view.
     * @param selected Array of selected images.
     */
    public void addSelectedImages(final ArrayList<HashMap<String, String>> selected){
        // A copy is taken because selectedImages can be cleared or refilled on the UI thread while
        // the worker thread is still reading the batch.
        final ArrayList<HashMap<String, String>> batch = new ArrayList<HashMap<String, String>>(selected);
        final ArrayList<HashMap<String, String>> compressed = new ArrayList<HashMap<String, String>>();
        // Compression runs off the UI thread into a separate list. On the main thread the trailing
        // "add" placeholder is then removed, the new images are appended after the existing real
        // ones, and a fresh placeholder is put back at the end before the grid is refreshed.
        Thread imageLoadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                //重新把选择的图片添加到imagelist中
                String compressedPath;
                // Each source path is passed to ImageUtils.compressByLibJpeg with 70, and the
                // returned path is stored with empty "image_desc" and "http_address" values in the
                // separate compressed list.
                for (int i = 0; i < batch.size(); i++) {
                    String imagePath = batch.get(i).get("image_path");
                    if (Build.VERSION.SDK_INT >= 24) {
                        compressedPath = ImageUtils.compressByLibJpeg(imagePath, 70);
                        HashMap<String, String> compressedImage = new HashMap<String, String>();
                        compressedImage.put("image_path", compressedPath);
                        compressedImage.put("image_desc", "");
                        compressedImage.put("http_address", "");
                        compressed.add(compressedImage);
                    }else{
                        //压缩图片
                        compressedPath = ImageUtils.compressByLibJpeg(imagePath, 70);
                        HashMap<String, String> compressedImage = new HashMap<String, String>();
                        compressedImage.put("image_path", compressedPath);
                        compressedImage.put("image_desc", "");
                        compressedImage.put("http_address", "");
                        compressed.add(compressedImage);
                    }
                }

                // The list and adapter are changed only on the UI thread, since the grid reads
                // imageList when it lays out.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drop the placeholder, append the batch after the existing real images,
                        // then add a new placeholder so it stays last. For example, 2 real images
                        // plus the placeholder and a batch of 3 give 5 real images plus the
                        // placeholder.
                        imageList.remove(imageList.size() - 1);
                        imageList.addAll(compressed);
                        HashMap<String, String> plusPicture = new HashMap<String, String>();
                        plusPicture.put("image_path", "upload/constant/plus.png");
                        imageList.add(plusPicture);

                        //设置数据并且通知UI，图片数据已经发生改变
                        imageAdapter.setData(imageList);
                        imageAdapter.notifyDataSetChanged();

                        Message message = new Message();
                        //0代表请求动画
                        message.arg1 = 0;

                        // The handler then closes the media panel and background and refreshes the
                        // grid again.
                        handler.sendMessage(message);
                    }
                });
            }
        });

        imageLoadThread.start();
    }

    /**
     * Callback for permission request result.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch(requestCode){
            case 2://用户申请的权限为照相
                boolean flag = false;
                int length=grantResults.length;
                if (length>=1){
                    flag = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    if (!flag && length>=2){
                        flag = grantResults[1] != PackageManager.PERMISSION_GRANTED;
                    }if (!flag && length>=3){
                        flag = grantResults[2] != PackageManager.PERMISSION_GRANTED;
                    }

                    if(!flag){
                        openCamera(1008);
                    }else{
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_PICK_IMAGE://用户申请的权限为读取或者写入权限
                flag = false;
                if (grantResults.length>=1){
                    flag = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    if(!flag){
                        openImagePicker(REQUEST_PICK_IMAGE);
                    }else{
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3://用户申请的权限为读取或者写入权限
                flag = false;
                if (grantResults.length>=1){
                    flag = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    if(!flag){
                        openImagePicker(3);
                    }else{
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4://用户申请的权限为照相
                flag = false;
                if (grantResults.length>=1){
                    flag = grantResults[0] != PackageManager.PERMISSION_GRANTED;
                    if (!flag && grantResults.length>=2){
                        flag = grantResults[1] != PackageManager.PERMISSION_GRANTED;
                    }if (!flag && grantResults.length>=3){
                        flag = grantResults[2] != PackageManager.PERMISSION_GRANTED;
                    }

                    if(!flag){
                        openCamera(1009);
                    }else{
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Delete an image from the list.
     * @param index position of the image in the list
     */
    public void deleteImage(int index){
        // For entries added by addSelectedImages the stored path is the compressed copy, so that
        // file is removed from storage before the entry leaves the list. The arg1 1 message then
        // refreshes the grid.
        String imagePath = imageList.get(index).get("image_path");
        File compressedImage = new File(imagePath);
        if(compressedImage.exists()){
            compressedImage.delete();
        }
        imageList.remove(index);
        Message message = new Message();
        message.arg1 = 1;
        handler.sendMessage(message);
    }

    /**
     * Reset all UI elements to initial state and remove compressed files from storage.
     */
    public void resetImages(){
        //delete all compressed files
        for(int i=0;i<imageList.size();i++){
            // Every entry's path is checked, including the placeholder's relative one; only files
            // that exist are deleted.
            File compressedImage = new File(imageList.get(i).get("image_path"));
            if(compressedImage.exists()){
                compressedImage.delete();
            }
        }
        // Rebuild the list as a single placeholder, as in initViews, and hide the progress
        // overlay.
        selectedImages.clear();
        imageList.clear();
        HashMap<String, String> plusPicture = new HashMap<String, String>();
        plusPicture.put("image_path", "upload/constant/plus.png");
        imageList.add(plusPicture);
        imageAdapter.setData(imageList);
        imageAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.GONE);

        onResume();
        refundSubmitted = false;
    }

    public void removeUserToken(){
        // Sends a GET to the token removal endpoint with the stored user id, which is empty if
        // none is stored; errors and responses are only logged.
        String url = ConstantValue.serverUrl +"/token/removeUserToken.do";
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        if(httpClient==null){
            httpClient = new OkHttpUtil(this);
        }
        httpClient.get(url, userId, new OkHttpUtil.HttpCallBack(OnlyBackMoneyActivity.this) {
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
     * 提交紧退款订单.
     */
    public void submitBackMoney(){
        // User id and token come from shared preferences and default to empty strings; both are
        // sent as form fields.
        final String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        final String token = SpUtils.getString(getApplicationContext(), "token", "");
        String backMoneyDesc = moneyDescEdit.getText().toString();
        String url = ConstantValue.serverUrl +"/goods/backMoneyWithFile.do";

        //Construct files that should be posted to server.
        MultipartBody.Builder builder =  new MultipartBody.Builder();
        // back_money is the full goods price, back_reason is the text shown in the reason row, and
        // back_method is always sent as "0".
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("name", goodsOrder.buyer_name);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("back_money", goodsOrder.goods_price.toString());
        builder.addFormDataPart("back_money_desc", backMoneyDesc);
        builder.addFormDataPart("back_reason", reasonText.getText().toString());
        builder.addFormDataPart("goods_order_id", goodsOrder.goods_order_id);
        builder.addFormDataPart("back_method", "0");
        for(int i=0;i<imageList.size()-1;i++){
            File file = new File(imageList.get(i).get("image_path"));//图片地址
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), file);
            builder.addFormDataPart("file",file.getName(),requestBody);
        }

        //Show progress bar.
        progressLayout.setVisibility(View.VISIBLE);
        // A new client is made for each submit and also replaces the one removeUserToken would
        // otherwise reuse.
        httpClient = new OkHttpUtil(OnlyBackMoneyActivity.this);
        httpClient.postForm(url, builder, new OkHttpUtil.HttpCallBack(OnlyBackMoneyActivity.this) {
            @Override
            public void onError(String msg) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onSuccessData(String data) {
                progressLayout.setVisibility(View.GONE);
                BuyGoodsResult result = CommonUtils.getGson().fromJson(data, BuyGoodsResult.class);
                // Only status 1 counts as success; any other status just hides the progress
                // overlay and leaves the form as it was.
                if(result.status==1) {
                    refundSubmitted = true;
                    resetImages();
                    ToastUtil.show(getApplicationContext(), result.msg);
                    removeUserToken();
                    Log.i("result", "" + result.status);
                    // The order returned by the server is passed under the same bundle and key
                    // names that initViews reads: "goods_order_bundle" holding "goods_order".
                    Intent intent = new Intent(OnlyBackMoneyActivity.this, BackMoneyStateActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods_order", result.data);
                    intent.putExtra("goods_order_bundle", bundle);
                    startActivity(intent);

                    //告诉上一个activity或者fragment，当前activity是携带数据而返回的
                    //会在后面的finish()传递，onActivityResult()获取到回传数据
                    Intent intent2 = new Intent();
                    intent2.putExtra("state",1);
                    setResult(1, intent2);
                    finish();
                }
            }
        });
    }

    /**
     * 九宫格适配器
     */
    class ImageGridAdapter extends BaseAdapter {
        /**
         * Holds the list passed to setData by reference, not a copy, so imageList edits show after
         * notifyDataSetChanged.
         */
        private ArrayList<HashMap<String,String>> imageData = new ArrayList<HashMap<String,String>>();
        public void setData(ArrayList<HashMap<String,String>> data){
            this.imageData = data;
        }

        @Override
        public int getCount() {
            // The count includes the placeholder cell.
            return imageData.size();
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
            // A new row is inflated on every call and convertView is not reused, so each bind also
            // attaches a new delete listener.
            View view = View.inflate(OnlyBackMoneyActivity.this, R.layout.image_store_relative, null);
            final ImageView imageView_Delete = (ImageView) view.findViewById(R.id.iv_delete);
            ImageView imageView_upload = (ImageView) view.findViewById(R.id.iv_upload_image);

            // The last position is the placeholder: its path is joined to the server URL and it
            // gets no delete icon. Other positions load a local file path and show the delete
            // icon.
            if(position == imageData.size()-1){
                Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + File.separator + imageData.get(position).get("image_path")).placeholder(R.drawable.plus).error(R.drawable.plus).into(imageView_upload);
            }else{
                Glide.with(getApplicationContext()).load(imageData.get(position).get("image_path")).placeholder(R.drawable.plus).error(R.drawable.plus).into(imageView_upload);
                imageView_Delete.setVisibility(View.VISIBLE);
                imageView_Delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is the index captured at bind time; deleteImage removes that
                        // index and the handler refreshes the grid.
                        deleteImage(position);
                    }
                });
            }

            //设置每个图片的大小
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView_upload.getLayoutParams();
            // The height is a quarter of the screen width minus 45 dp. For example, 1080 px at
            // density 3 gives (1080 - 135) / 4 = 236 px.
            int picSpanningScreenWidth = screenWidth - (int)(density*45);
            params.height = (picSpanningScreenWidth)/4;

            return view;
        }
    }

    /**
     * Custom handler to prevent memory leak.
     */
    public static class UpdateHandler extends Handler {
        /**
         * The weak reference lets the activity be collected while messages are pending;
         * handleMessage returns early once it is gone.
         */
        WeakReference<OnlyBackMoneyActivity> activityRef;

        public UpdateHandler(OnlyBackMoneyActivity mActivity) {
            activityRef = new WeakReference<OnlyBackMoneyActivity>(mActivity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(activityRef.get() == null){
                return;
            }
            // arg1 0 follows an image batch and closes the media panel and background before
            // refreshing the grid; arg1 1 follows a delete and only refreshes.
            if(msg.arg1 == 0){
                activityRef.get().hideMediaPanel();
                activityRef.get().hideBackgroundHolder();
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }

            if(msg.arg1 == 1){
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }

        }
    }
}
