/*
 * Shows one goods order and lets the user refuse its refund request by picking a reason, writing a
 * note and attaching up to eight images, then posting everything as one multipart form. Images
 * come back from a picker or camera screen through onActivityResult and are compressed on a worker
 * thread. Afterwards they are appended to imageItems, the grid's backing list, whose last entry is
 * kept as the add-button placeholder; the grid click handler, the adapter and the upload loop all
 * depend on that. Selection panels slide up over a fading backdrop, and the boolean flags record
 * which panel is open so that a tap on the backdrop closes it. A successful submit clears the
 * images, opens the refund state screen for the same order and finishes with a result.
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
import android.view.WindowManager;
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
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.GoodsOrderResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyGoodsMediaSelectFragment3;
import com.torsaren.miaoxiaoguanggao.fragment.BackMoneyReasonSelectFragment3;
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
 * Screen for refusing a refund. Panel visibility, the image list and the order all live in
 * instance fields that the listeners, fragments and handler share.
 */
public class RefuseBackMoneyGoodsActivity extends AppCompatActivity {
    private RelativeLayout backLayout;
    private RelativeLayout reasonSelectLayout;
    private TextView goodsStateText;
    private TextView reasonText;
    private RelativeLayout submitLayout;
    private RelativeLayout progressLayout;
    /**
     * Read from the launching intent in initViews. It supplies the header fields, the order ids
     * sent in the form, and the order passed on to the state screen.
     */
    private GoodsOrderResult.GoodsOrder goodsOrder;
    private ImageView goodsThumbView;
    private EditText backMoneyDescInput;
    private FrameLayout backReasonContainer;
    private FrameLayout goodsReasonContainer;
    private FragmentManager fragmentManager;
    /**
     * Used for the single transaction in initFragments that puts both fragments in place.
     */
    private FragmentTransaction fragmentTransaction;
    private BackMoneyReasonSelectFragment3 reasonSelectFragment;
    private RelativeLayout backgroundHolder;
    private FrameLayout mediaTypeContainer;
    private OkHttpUtil httpClient;
    /**
     * Request code for the picker. onActivityResult recognises the picker's answer by resultCode
     * 4, not by this code.
     */
    public final static int SELECT_IMAGE_REQUEST = 1;
    /**
     * Holds only the latest batch returned by the picker or camera. It is cleared before each
     * batch, and addImages copies it before the worker thread starts.
     */
    ArrayList<HashMap<String, String>> pickedImages = new ArrayList<HashMap<String, String>>();
    /**
     * Created before initViews so that it exists before addImages or removeImageAt can post to it.
     */
    private RefreshHandler handler;
    ImageGridAdapter imageAdapter;
    /**
     * Compressed images in order, followed by one placeholder entry. size() - 1 is the number of
     * real images, e.g. three photos give a size of 4.
     */
    ArrayList<HashMap<String, String>> imageItems = new ArrayList<HashMap<String, String>>();
    GridView imageGrid;
    /**
     * Set by the show and hide methods. The backdrop listener reads these flags to decide which
     * panel to close.
     */
    public boolean mediaPanelShown = false;
    public boolean reasonPanelShown = false;
    public boolean extraPanelShown = false;
    public boolean goodsReasonPanelShown = false;
    /**
     * Set on a successful submit and cleared again in resetImages.
     */
    private boolean submitted = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refuse_back_money);
        handler = new RefreshHandler(RefuseBackMoneyGoodsActivity.this);
        // initViews must run before setListeners, because the listeners are attached to views that
        // initViews looks up.
        initViews();
        setListeners();
        // Runs last, so the panel containers that the listeners animate are found here before any
        // click can arrive.
        initFragments();

    }

    /*****************************************************************************
     *
     * 初始化控件
     *
     *************************************************************************/
    int displayWidth;
    /**
     * Used with displayWidth in the adapter to size each grid tile.
     */
    float displayDensity;
    public void initViews() {
        WindowManager wm = this.getWindowManager();
        displayWidth = wm.getDefaultDisplay().getWidth();
        displayDensity = getResources().getDisplayMetrics().density;
        // Seeds the list with the placeholder so that an empty grid still shows the add tile. The
        // path is relative and the adapter prefixes it with the server URL.
        HashMap<String, String> item = new HashMap<>();
        item.put("image_path", "upload/constant/plus.png");
        imageItems.add(item);
        imageAdapter = new ImageGridAdapter();
        imageAdapter.setImages(imageItems);
        imageGrid = (GridView) findViewById(R.id.gv_images);
        // A transparent selector removes the default press highlight on grid tiles.
        imageGrid.setSelector(new ColorDrawable(0));
        imageGrid.setAdapter(imageAdapter);
        // The launching intent must carry this bundle with a "goods_order" entry. Without it
        // bundle is null and the next line throws.
        Bundle bundle = getIntent().getBundleExtra("goods_order_bundle");
        goodsOrder = (GoodsOrderResult.GoodsOrder) bundle.get("goods_order");
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        submitLayout = (RelativeLayout) findViewById(R.id.rl_submit);
        goodsReasonContainer = (FrameLayout) findViewById(R.id.fm_back_goods_reason);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        goodsThumbView = (ImageView) findViewById(R.id.iv_goods_thumb);
        reasonSelectLayout = (RelativeLayout) findViewById(R.id.rl_back_reason_select);
        goodsStateText = (TextView) findViewById(R.id.tv_goods_state);
        reasonText = (TextView) findViewById(R.id.tv_reason);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        TextView goodsTitleText = (TextView) findViewById(R.id.tv_goods_title);
        TextView goodsDescText = (TextView) findViewById(R.id.tv_goods_desc);
        TextView goodsPriceText = (TextView) findViewById(R.id.tv_goods_price);
        backMoneyDescInput = (EditText) findViewById(R.id.et_back_money_desc);
        // The thumbnail path is relative to the server URL. DiskCacheStrategy.NONE keeps Glide
        // from storing it in the disk cache.
        Glide.with(getApplicationContext()).load(ConstantValue.serverUrl + "/" + goodsOrder.goods_thumb).diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(goodsThumbView);
        goodsTitleText.setText(goodsOrder.goods_title);
        goodsDescText.setText(goodsOrder.goods_desc);
        goodsPriceText.setText("￥" + goodsOrder.goods_price.toString());
    }

    /*****************************************************************************
     *
     * 设置监听
     *
     **************************************************************************/
    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closes without setting a result.
                finish();
            }
        });
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the last tile, the placeholder, starts adding images. Taps on real images
                // do nothing here; they are removed through their own delete icon.
                if (position == imageItems.size() - 1) {
                    onAddImageClick();
                }
            }
        });
        backgroundHolder.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // All three flags are checked, so any panel that is open closes along with the
                // backdrop.
                if (mediaPanelShown) {
                    hideMediaPanel();
                    hideBackground();
                }
                if (reasonPanelShown) {
                    hideReasonPanel();
                    hideBackground();
                }
                if (goodsReasonPanelShown) {
                    hideGoodsReasonPanel();
                    hideBackground();
                }
            }
        });
        reasonSelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reason panel; its selection reaches reasonText only when
                // hideReasonPanel runs.
                showReasonPanel();
                showBackground();
            }
        });
        submitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation, form building and the upload all happen in submitRefund.
                submitRefund();
            }
        });
    }

    public void onAddImageClick() {
        // Hides the soft keyboard so it does not cover the sliding panel.
        CommonUtils.hiddenKeyBoard(RefuseBackMoneyGoodsActivity.this, imageGrid);
        // The count includes the placeholder. With seven images the size is 8, so the panel opens;
        // with eight images the size is 9 and the toast is shown instead.
        if (imageItems.size() > 8) {
            Toast.makeText(this, "一次最多上传八张图片", Toast.LENGTH_SHORT).show();
        } else {
            showMediaPanel();
            showBackground();
        }

    }

    /*****************************************************************************
     *
     * 初始化碎片
     *
     ****************************************************************************/
    public void initFragments() {
        fragmentManager = getSupportFragmentManager();
        BackMoneyGoodsMediaSelectFragment3 mediaSelectFragment = new BackMoneyGoodsMediaSelectFragment3();
        mediaTypeContainer = (FrameLayout) findViewById(R.id.fragment_media_type);
        fragmentTransaction = fragmentManager.beginTransaction();
        reasonSelectFragment = new BackMoneyReasonSelectFragment3();
        backReasonContainer = (FrameLayout) findViewById(R.id.fragment_back_goods_reason);
        // Both fragments go in one commit. reasonSelectFragment is kept in a field because
        // hideReasonPanel reads its selection later. goodsReasonContainer gets no fragment here.
        fragmentTransaction.replace(R.id.fragment_back_goods_reason, reasonSelectFragment);
        fragmentTransaction.replace(R.id.fragment_media_type, mediaSelectFragment);
        fragmentTransaction.commit();
    }

    /*****************************************************************************
     *
     * 显示媒体选择面板
     *
     ***************************************************************************/
    public void showMediaPanel() {
        // runOnUiThread runs the work at once on the main thread and posts it from other threads,
        // so callers on any thread can use this method.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides the panel from one of its own heights below into its resting place.
                // Fill-after keeps it at the end position.
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(true);
                mediaTypeContainer.startAnimation(mHiddenAction);
                mediaTypeContainer.setVisibility(View.VISIBLE);
                mediaPanelShown = true;
            }
        });

    }

    /*****************************************************************************
     *
     * 隐藏媒体选择面板
     *
     ***************************************************************************/
    public void hideMediaPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Slides from resting to one own-height down. Visibility is set to GONE straight
                // after starting, and fill-after is off so the panel does not stay offset.
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(false);
                mediaTypeContainer.startAnimation(mHiddenAction);
                mediaTypeContainer.setVisibility(View.GONE);
                mediaPanelShown = false;
            }
        });
    }

    /*****************************************************************************
     *
     * 显示原因选择面板
     *
     ***************************************************************************/
    public void showReasonPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(true);
                backReasonContainer.startAnimation(mHiddenAction);
                backReasonContainer.setVisibility(View.VISIBLE);
                reasonPanelShown = true;
            }
        });

    }

    /*****************************************************************************
     *
     * 隐藏原因选择面板
     *
     ***************************************************************************/
    public void hideReasonPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(false);
                backReasonContainer.startAnimation(mHiddenAction);
                backReasonContainer.setVisibility(View.GONE);
                reasonPanelShown = false;
            }
        });
        // Runs outside the posted runnable, so the label updates immediately on every close,
        // including a close from the backdrop. submitRefund refuses to send while this text is
        // empty.
        reasonText.setText(reasonSelectFragment.getSelectedReason());
    }

    /**
     * Same slide-up as the other panels, applied to goodsReasonContainer, and it sets
     * goodsReasonPanelShown so the backdrop can close it.
     */
    public void showGoodsReasonPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(true);
                goodsReasonContainer.startAnimation(mHiddenAction);
                goodsReasonContainer.setVisibility(View.VISIBLE);
                goodsReasonPanelShown = true;
            }
        });

    }

    /*****************************************************************************
     *
     * 隐藏原因选择面板
     *
     ***************************************************************************/
    public void hideGoodsReasonPanel() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TranslateAnimation mHiddenAction = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                mHiddenAction.setDuration(300);
                mHiddenAction.setFillAfter(false);
                goodsReasonContainer.startAnimation(mHiddenAction);
                goodsReasonContainer.setVisibility(View.GONE);
                goodsReasonPanelShown = false;
            }
        });
    }

    /*****************************************************************************
     *
     * 显示背景
     *
     *************************************************************************/
    public void showBackground() {
        // Visibility is set first so the fade from 0 to 1 alpha is drawn and the backdrop starts
        // catching taps.
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", new float[]{0.0f, 1.0f});
        animator.setDuration(300);
        animator.start();
    }

    /*****************************************************************************
     *
     * 隐藏背景
     *
     *************************************************************************/
    public void hideBackground() {
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder, "alpha", new float[]{1.0f, 0.0f});
        animator.setDuration(300);
        animator.start();
        // Set to GONE right after the fade starts, so the backdrop stops catching taps at once.
        backgroundHolder.setVisibility(View.GONE);
    }


    /*****************************************************************************
     *
     * 请求媒体资源
     *
     ***************************************************************************/
    public void requestMediaSource(int position) {
        // Position 1 goes to the gallery path and 2 to the camera path. Any other value does
        // nothing.
        switch (position) {
            case 1:
                checkPermissionsAndOpen(1);
                break;
            case 2:
                checkPermissionsAndOpen(2);
                break;
            default:
        }
    }
    /*****************************************************************************
     *
     * 检测权限并且打开相应页面
     *
     ******************************************************************************/
    private void checkPermissionsAndOpen(int type){
        // Runtime permissions exist only from Android M. On older versions the code opens the
        // picker or camera directly.
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.M){
            if(type == 1){
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
                    openImagePicker(type);
                }else{
                    // The request code equals type, so onRequestPermissionsResult case 1 or 2
                    // resumes the same action once permission is granted.
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
                }
            }else {
                // The camera path needs both storage and camera permissions.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED&&ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) ==PackageManager.PERMISSION_GRANTED){
                    // 1008 is used both as the request code and, in onActivityResult, as the
                    // expected result code for a photo.
                    openCamera(1008);
                }else{
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.CAMERA},type);
                }
            }
        }else{
            if(type == 1){
                openImagePicker(type);
            }else{
                openCamera(1008);
            }
        }
    }

    /*****************************************************************************
     *
     * 打开相机
     *
     ***************************************************************************/
    public void openCamera(int type) {
        Intent intent = new Intent(RefuseBackMoneyGoodsActivity.this, CameraActivity.class);
        if (type == 1008) {
            // Only request code 1008 adds the "picture" type for CameraActivity.
            intent.putExtra("type", "picture");
        }
        startActivityForResult(intent, type);
    }

    /*****************************************************************************
     *
     * 打开相册
     *
     ***************************************************************************/
    public void openImagePicker(int type) {
        // Only type 1 launches the picker. Other values return without doing anything.
        if (type == 1) {
            Intent intent = new Intent(RefuseBackMoneyGoodsActivity.this, SelectStoreImageActivity.class);
            // Passes the number of real images already chosen, which is the size minus the
            // placeholder.
            intent.putExtra("selected_images", imageItems.size() - 1);
            intent.putExtra("back", "back_goods");
            startActivityForResult(intent, SELECT_IMAGE_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // The picker's answer is matched by resultCode 4 together with non-null data. Its Images
        // extra supplies the selected paths, and the batch goes through addImages.
        if(resultCode == 4 && data !=null){
            Images images = (Images)data.getExtras().get("images");
            ArrayList<HashMap<String,String>> lists = images.getmSelectPictrues();
            if(lists !=null){
                pickedImages.clear();
                pickedImages.addAll(lists);
                addImages(pickedImages);
            }
        }
        // Camera result: both codes must be 1008. The photo path arrives in the "imagePath" extra
        // and is handled as a batch of one.
        if(requestCode == 1008 && resultCode ==1008){
            String imagePath = data.getStringExtra("imagePath");
            HashMap<String,String> item = new HashMap<>();
            item.put("image_path",imagePath);
            pickedImages.clear();
            pickedImages.add(item);
            addImages(pickedImages);
            hideMediaPanel();
            // The picker branch closes the panel through the handler after compression. The camera
            // branch also closes the panel and backdrop here, before compression ends.
            hideBackground();
        }
    }

    /**
     * Runs off the main thread because compression can be slow. It uses the copied batch, so later
     * clears of pickedImages do not affect a running job.
     */
    public void addImages(final ArrayList<HashMap<String,String>> images){
        // The worker thread compresses into a local list. The grid list is changed only on the
        // main thread, where the placeholder is dropped, the new images appended and the
        // placeholder put back at the end so it stays last.
        final ArrayList<HashMap<String,String>> batch = new ArrayList<HashMap<String,String>>(images);
        final ArrayList<HashMap<String,String>> compressed = new ArrayList<HashMap<String,String>>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0;i<batch.size();i++){
                    String originalImagePath = batch.get(i).get("image_path");
                    // Both branches are the same: quality 70 and a new entry with empty image_desc
                    // and http_address.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        String compressImagePath = ImageUtils.compressByLibJpeg(originalImagePath,70);
                        HashMap<String,String> item = new HashMap<>();
                        item.put("image_path",compressImagePath);
                        item.put("image_desc","");
                        item.put("http_address","");
                        compressed.add(item);
                    }else{
                        String compressImagePath = ImageUtils.compressByLibJpeg(originalImagePath,70);
                        HashMap<String,String> item = new HashMap<>();
                        item.put("image_path",compressImagePath);
                        item.put("image_desc","");
                        item.put("http_address","");
                        compressed.add(item);
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the placeholder, which is always last at this point, before
                        // appending, so the new images come before the add tile.
                        imageItems.remove(imageItems.size() - 1);
                        imageItems.addAll(compressed);
                        HashMap<String,String> item = new HashMap<>();
                        item.put("image_path","upload/constant/plus.png");
                        imageItems.add(item);
                        imageAdapter.setImages(imageItems);
                        imageAdapter.notifyDataSetChanged();
                        // arg1 0 tells RefreshHandler to close the media panel and backdrop and
                        // refresh the grid on the main thread.
                        Message message = new Message();
                        message.arg1 = 0;
                        handler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /*****************************************************************************
     *
     * 权限请求处理，根据用户选择处理。
     *
     ***************************************************************************/
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case 1:
                // An empty result array, as when the request is interrupted, causes no action.
                if(grantResults.length >= 1){
                    boolean writeExternalStoreAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeExternalStoreAccepted){
                        // Storage granted, so the picker opens that an earlier
                        // checkPermissionsAndOpen(1) call had to defer.
                        openImagePicker(1);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                if(grantResults.length >= 1){
                    // 本页只申请了存储和相机两项权限，结果数组可能不足三项
                    boolean writeExternalAccepted = grantResults[0] ==PackageManager.PERMISSION_GRANTED;
                    // Length checks keep the code from reading past the array. A missing third
                    // result counts as granted.
                    boolean cameraAccepted = grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean recordAccepted = grantResults.length < 3 || grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if(writeExternalAccepted && cameraAccepted && recordAccepted){
                        // All required grants are present, so the camera opens with request code
                        // 1008, matching the direct path.
                        openCamera(1008);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if(grantResults.length >=1){
                    boolean writeExternalAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if(writeExternalAccepted){
                        // Code 3 is never requested in this class. openImagePicker does nothing
                        // for any type other than 1.
                        openImagePicker(3);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4:
                if(grantResults.length >=1){
                    boolean writeExternalAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // Code 4 is never requested in this class. It reads three grant results and
                    // opens the camera with code 1009.
                    boolean audioAccepted = grantResults[1] ==PackageManager.PERMISSION_GRANTED;
                    boolean recordAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if(writeExternalAccepted && audioAccepted && recordAccepted){
                        openCamera(1009);
                    }else{
                        Toast.makeText(this,"请到设置-权限管理中开启",Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
    /**
     * Called from a tile's delete icon with that tile's position. The entry's file is deleted from
     * disk before the entry is removed from the list. The handler's arg1 1 then refreshes the
     * grid.
     */
    public void removeImageAt(int index){
        String path = imageItems.get(index).get("image_path");
        File file = new File(path);
        if(file.exists()){
            file.delete();
        }
        imageItems.remove(index);
        Message message = new Message();
        message.arg1=1;
        handler.sendMessage(message);
    }
    /**
     * Deletes the file behind every entry, then rebuilds the list holding only the placeholder.
     * The adapter is handed the same list again and refreshed, and the progress overlay is hidden.
     */
    public void resetImages(){
        for(int i = 0;i<imageItems.size();i++){
            String path = imageItems.get(i).get("image_path");
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
        }
        pickedImages.clear();
        imageItems.clear();
        HashMap<String,String> item = new HashMap<>();
        item.put("image_path","upload/constant/plus.png");
        imageItems.add(item);
        imageAdapter.setImages(imageItems);
        imageAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.GONE);
        onResume();
        submitted = false;
    }
    /**
     * Sends a GET to the token-removal endpoint with the stored user id. The result is only
     * logged.
     */
    public void removeUserToken(){
        String url =  ConstantValue.serverUrl + "/token/removeUserToken.do";
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        // Reuses the client that submitRefund created, and creates one only if none exists yet.
        if(httpClient == null){
            httpClient = new OkHttpUtil(this);
        }
        httpClient.get(url, userId, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                Log.i("error",error);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data",data);
            }
        });
    }

    /**
     * Static, holding the activity only through a WeakReference, so queued messages do not keep a
     * finished activity in memory. Messages that arrive after the activity is collected are
     * dropped.
     */
    public static class RefreshHandler extends Handler{
        WeakReference<RefuseBackMoneyGoodsActivity> activityRef;
        public RefreshHandler(RefuseBackMoneyGoodsActivity activity){
            this.activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message message){
            super.handleMessage(message);
            if(activityRef.get() == null){
                return;
            }
            // arg1 0 comes from addImages and arg1 1 from removeImageAt. Any other value is
            // ignored.
            if(message.arg1 ==0){
                activityRef.get().hideMediaPanel();
                activityRef.get().hideBackground();
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }
            if(message.arg1 ==1){
                activityRef.get().imageAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Holds a reference to the list passed to setImages rather than a copy, so callers that change
     * imageItems must call notifyDataSetChanged afterwards.
     */
    class ImageGridAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> images = new ArrayList<HashMap<String, String>>();

        public void setImages(ArrayList<HashMap<String, String>> images) {
            this.images = images;
        }

        @Override
        public int getCount() {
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
            // Each call inflates a new tile. convertView is not reused.
            View view = View.inflate(RefuseBackMoneyGoodsActivity.this, R.layout.image_store_relative, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.iv_upload_image);
            ImageView imageDelete = (ImageView) view.findViewById(R.id.iv_delete);
            // The last position is the placeholder: its relative path is loaded from the server.
            // All other positions load their local compressed file.
            if (position == images.size() - 1) {
                Glide.with(getApplicationContext())
                        .load(ConstantValue.serverUrl + File.separator + images.get(position).get("image_path"))
                        .placeholder(R.drawable.plus).error(R.drawable.plus).into(imageView);
            } else {
                Glide.with(getApplicationContext()).load(images.get(position).get("image_path"))
                        .placeholder(R.drawable.plus)
                        .error(R.drawable.plus).into(imageView);

                // Only real images get a visible delete icon. The captured position is the tile's
                // index in imageItems at bind time.
                imageDelete.setVisibility(View.VISIBLE);
                imageDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeImageAt(position);
                    }
                });
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Four square-ish tiles per row after 45dp of spacing. For example, width 1080 at
            // density 3 gives (1080 - 135) / 4 = 236 px.
            params.height = (displayWidth - (int) (45 * displayDensity)) / 4;
            return view;
        }
    }

    /**
     * Builds and posts the refusal form. The reason comes from the label that hideReasonPanel
     * fills, and the user id and token come from SpUtils.
     */
    public void submitRefund(){
        String reason = reasonText.getText().toString();
        // An empty reason stops the submit with a toast before any form is built.
        if(TextUtils.isEmpty(reason)){
            ToastUtil.show(getApplicationContext(),"请选择拒绝原因");
            return;
        }
        String userId = SpUtils.getString(getApplicationContext(),"userid","");
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String refuseDesc = backMoneyDescInput.getText().toString();
        String uploadUrl = ConstantValue.serverUrl + "/goods/refuseBackMoney.do";
        //表单属性生成
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // Text fields come first. The seller name, order id and back number are taken from the
        // order passed in by the intent.
        builder.addFormDataPart("user_id",userId);
        builder.addFormDataPart("name",goodsOrder.seller_name);
        builder.addFormDataPart("token",token);
        builder.addFormDataPart("refuse_desc",refuseDesc);
        builder.addFormDataPart("refuse_reason",reason);
        builder.addFormDataPart("goods_order_id",goodsOrder.goods_order_id);
        builder.addFormDataPart("back_number",goodsOrder.back_number);
        for (int i = 0;i<imageItems.size() -1;i++){
            File file = new File(imageItems.get(i).get("image_path"));
            RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"),file);
            builder.addFormDataPart("file",file.getName(),requestBody);
        }
        //执行请求
        progressLayout.setVisibility(View.VISIBLE);
        // The overlay shows before the request and is hidden in both callbacks.
        httpClient = new OkHttpUtil(RefuseBackMoneyGoodsActivity.this);
        httpClient.postForm(uploadUrl, builder, new OkHttpUtil.HttpCallBack(RefuseBackMoneyGoodsActivity.this) {
            @Override
            public void onError(String error) {
                progressLayout.setVisibility(View.GONE);
            }
            @Override
            public void onSuccessData(String data) {
                progressLayout.setVisibility(View.GONE);
                // The response is parsed as BaseResult. Only status 1 proceeds; any other status
                // just leaves the overlay hidden and shows no message.
                BaseResult result = CommonUtils.getGson().fromJson(data,BaseResult.class);
                if(result.status == 1){
                    submitted = true;
                    resetImages();
                    ToastUtil.show(getApplicationContext(),result.msg);
                    // After a successful refusal, the user token is removed on the server side and
                    // the state screen opens for the same order.
                    removeUserToken();
                    Intent intent = new Intent(RefuseBackMoneyGoodsActivity.this,RefuseBackMoneyStateActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("goods_order",goodsOrder);
                    intent.putExtra("goods_order_bundle",bundle);
                    startActivity(intent);
                    Intent intentBack = new Intent();
                    intentBack.putExtra("state",1);
                    // Result code 0 with "state" 1 tells the caller the refusal went through.
                    // finish then closes this screen.
                    setResult(0,intentBack);
                    finish();
                }
            }
        });

    }
}
