/*
 * Shows device JPEG and PNG images in a grid and returns the user's choice to the caller.
 * loadImages fills scannedImages on a background thread and returns that same list, which becomes
 * displayedImages. When the scan ends, the thread sizes selectedFlags and posts a message to
 * SelectImageHandler, which attaches the adapter on the main thread. Grid taps either start
 * clipping (when "from" is set) or toggle an entry in selectedImages and selectedFlags, followed
 * by updateFinishButton. onActivityResult forwards the clip screen's result unchanged.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import com.bumptech.glide.Glide;

/**
 * Grid picker for device images, newest first. The chosen entries go back to the caller as an
 * Images extra under "images" with result code 4; together with the "selected_images" the caller
 * already holds there are at most 8. With a "from" extra ("MyOccupation" or "userInfo") one tap
 * picks a single image, which is clipped and returned as the clip screen returns it (result code
 * 1 with "clipImagePath").
 */
public class SelectStoreImageActivity extends Activity {
    public static final int SELECT_IMAGE_REQUEST =1;
    TextView finishedText;
    ImageView closeButton;
    GridView gridView;
    ImageSelectAdapter imageAdapter;
    /**
     * Once initListeners runs, this is the same list object as scannedImages, so a grid position
     * indexes it, scannedImages and selectedFlags alike.
     */
    ArrayList<HashMap<String, String>> displayedImages;
    ArrayList<HashMap<String, String>> scannedImages = new ArrayList<>();//用来存放已扫描到的图片
    ArrayList<HashMap<String, Uri>> imageUris = new ArrayList<>();
    int screenWidth;
    float density;
    ArrayList<HashMap<String, String>> tempImages = new ArrayList<>();
    /**
     * Null until the first selecting tap or the finish tap; it holds the same map objects that
     * displayedImages holds.
     */
    ArrayList<HashMap<String,String>> selectedImages;
    ArrayList<HashMap<String, Uri>> spareUris;
    /**
     * One flag per scanned image, indexed by grid position; the scan thread allocates it only
     * after the scan is done.
     */
    boolean[] selectedFlags;
    private SelectImageHandler handler;
    /**
     * How many more images may be returned, fixed in onCreate.
     */
    private int maxCount;
    /**
     * Any non-null value switches grid taps from multi-select to single-image clipping.
     */
    private String from;

    /**
     * Created in the constructor so the handler can attach it later; it reads the activity's lists
     * live, so it shows whatever the scan put there.
     */
    public SelectStoreImageActivity(){
        imageAdapter = new ImageSelectAdapter();
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_image);
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        density = getResources().getDisplayMetrics().density;
        handler = new SelectImageHandler(this);
        // With "selected_images" 3 the limit is 8 - 3 = 5; with no extra it is 8.
        maxCount = 8 - getIntent().getIntExtra("selected_images", 0);
        from = getIntent().getStringExtra("from");
        initViews();
        initListeners();
    }
    public void initViews(){
        finishedText = (TextView)findViewById(R.id.tv_finished);
        gridView = (GridView)findViewById(R.id.gv_images);
        closeButton = (ImageView) findViewById(R.id.iv_close);
        finishedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // More than maxCount selections is refused with a toast and the activity stays
                // open. A count of maxCount or fewer is returned.
                if(selectedImages == null){
                    selectedImages = new ArrayList<>();
                }
                if(selectedImages.size()>maxCount){
                    ToastUtil.show(getApplicationContext(),"最多还能选择"+maxCount+"张");
                }else {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    Images images = new Images();
                    // Each returned map has an "image_path" key; entries scanned below Android N
                    // also carry "image_id" and "bucket_name".
                    images.setmSelectPictrues(selectedImages);
                    bundle.putSerializable("images", images);
                    intent.putExtras(bundle);
                    // Callers must check result code 4 to read the "images" extra.
                    setResult(4, intent);
                    finish();

                }
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
    public void initListeners(){
        // Returns at once with a still-empty list; the grid gets its adapter only when the scan
        // thread finishes.
        displayedImages = loadImages();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Shared across taps, so it is reset to false before each search.
            boolean contains;

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // In clip mode a tap never changes selectedImages or selectedFlags.
                if (from != null) {
                    clipImage(displayedImages.get(i).get("image_path"));
                    return;
                }
                // Covers the first tap and a selection that deselection has emptied; both start a
                // new list holding just the tapped image.
                if (selectedImages == null || !(selectedImages.size() > 0)) {
                    selectedImages = new ArrayList<>();
                    selectedImages.add(displayedImages.get(i));
                    ((ImageView) view.findViewById(R.id.iv_select)).setVisibility(View.VISIBLE);
                    // The flag is kept in step with the check mark so getView can redraw it on
                    // recycled cells.
                    selectedFlags[i] = true;
                    updateFinishButton();
                    return;
                }//第一次点击
                contains = false;
                //图片在选择列表中，将要取消这张图片的选择
                for (int j = 0; j < selectedImages.size(); j++) {
                    //如果有选中的就在已选择图片数组中选中图片
                    if (selectedImages.get(j).get("image_path") == displayedImages.get(i).get("image_path")) {
                        selectedImages.remove(j);
                        contains = true;
                        break;
                    }
                }
                // A match found in the loop means this tap deselects; otherwise the image is
                // appended.
                if (contains) {
                    ((ImageView) view.findViewById(R.id.iv_select)).setVisibility(View.INVISIBLE);
                    selectedFlags[i] = false;
                    updateFinishButton();

                }
                else {
                    // No limit is checked here, so the count can pass maxCount; the finish
                    // button's handler refuses such a selection.
                    selectedImages.add(displayedImages.get(i));
                    //点击时更新展示选中效果
                    ((ImageView) view.findViewById(R.id.iv_select)).setVisibility(View.VISIBLE);
                    selectedFlags[i] = true;
                    updateFinishButton();
                }
            }
        });
    }
    /**
     * The store background is clipped 2:1, an avatar square.
     */
    public void clipImage(String imagePath) {
        // Any non-null "from" other than "MyOccupation" opens ClipImageActivity.
        Intent intent = new Intent(this, "MyOccupation".equals(from) ? ClipStoreImageActivity.class : ClipImageActivity.class);
        intent.putExtra("image_path", imagePath);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER is 1, the result code the class comment names. The request code is not
        // checked, and any other result leaves the picker open.
        if (resultCode == RESULT_FIRST_USER) {
            setResult(resultCode, data);
            finish();
        }
    }

    public void updateFinishButton(){
        //选择完成按钮的文字根据点击选择状态进行更新
        if(selectedImages.size()>0){
            Log.i("size",""+selectedImages.size());
            finishedText.setText(selectedImages.size()+"完成");
            finishedText.setTextColor(Color.BLUE);
        }
        if(selectedImages.size()==0){
            Log.i("size",""+selectedImages.size());
            finishedText.setText("完成");
            finishedText.setTextColor(Color.GRAY);
        }
    }
    public ArrayList<HashMap<String, String>> loadImages(){
        // The query and file checks run off the main thread; the only hand-off to the UI is the
        // message at the end.
        Thread thread = new Thread(){
            @Override
            public void run() {
                //判断是否是牛轧版本
                if (isNougatOrLater()){
                    String[] project = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    };
                    //进行多条件筛选
                    String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?";
                    String[] selectionArgs = new String[]{"image/jpg","image/jpeg","image/png"};
                    String imageSort = MediaStore.Images.Media.DATE_TAKEN + " DESC ";
                    Cursor imagesCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, project, selection, selectionArgs, imageSort);
                    if(imagesCursor != null){
                        while (imagesCursor.moveToNext()){
                            // Index 1 is DATA because of the projection order; rows whose file is
                            // gone or has zero length are skipped.
                            String path = imagesCursor.getString(1);
                            File file = new File(path);
                            if(file.exists()){
                                long fileSize = file.length();
                                if(fileSize>0){
                                    HashMap<String,String> image = new HashMap<>();
                                    Uri end = FileProvider.getUriForFile(getApplicationContext(), "com.torsaren.miaoxiaoguanggao.fileprovider", file);
                                    image.put("image_path", ImageUtils.getFPUriToPath(getApplicationContext(), end));
                                    scannedImages.add(image);
                                }
                            }
                        }
                        imagesCursor.close();
                    }
                }
                else {
                    String[] project = {
                            MediaStore.Images.Media._ID,
                            MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    };
                    String selection = MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?";
                    String[] selectionArgs = new String[]{"image/jpg","image/jpeg","image/png"};
                    String imageSort = MediaStore.Images.Media.DATE_TAKEN + " DESC ";
                    Cursor imagesCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, project, selection, selectionArgs, imageSort);
                    if(imagesCursor != null){
                        while (imagesCursor.moveToNext()){
                            String path = imagesCursor.getString(1);
                            File file = new File(path);
                            if(file.exists()){
                                long fileSize = file.length();
                                if(fileSize>0){
                                    String bucketName = imagesCursor.getString(2);
                                    // Below N, images in a bucket named "package" are left out,
                                    // and the id, path and bucket name are all kept.
                                    if(!"package".equals(bucketName)){
                                        HashMap<String,String> image = new HashMap<>();
                                        image.put("image_id",imagesCursor.getString(0));
                                        image.put("image_path",imagesCursor.getString(1));
                                        image.put("bucket_name",imagesCursor.getString(2));
                                        scannedImages.add(image);
                                    }
                                }
                            }
                        }
                        imagesCursor.close();
                    }
                }
                // Sized after the loop, so its length equals the final list size.
                selectedFlags = new boolean[scannedImages.size()];
                Log.i("sizenima",displayedImages.toString());
                // arg1 = 1 is the only value SelectImageHandler acts on.
                Message message = new Message();
                message.arg1 = 1;
                handler.sendMessage(message);
            }
        };
        thread.start();
        // This is the list being filled, not a copy; the caller sees its entries once the thread
        // has added them.
        return scannedImages;
    }
    public static boolean isNougatOrLater(){
        return Build.VERSION.SDK_INT>= Build.VERSION_CODES.N;
    }

    /**
     * The count comes from scannedImages and the paths from displayedImages, which work because
     * both name the same list.
     */
    class ImageSelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return scannedImages.size();
        }

        @Override
        public Object getItem(int position) {
            return scannedImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // New cells keep the layout's default check mark. Recycled cells get theirs from
            // selectedFlags, because they may still show another position's state.
            if(convertView == null){
                convertView  = View.inflate(SelectStoreImageActivity.this, R.layout.image_select, null);
            } else {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.iv_select);
                if(selectedFlags[position]){
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }

            Log.i("image_path",displayedImages.get(position).get("image_path"));
            ImageView imageView = (ImageView)convertView.findViewById(R.id.iv_upload_image);
            Glide.with(getApplicationContext())
                    .load(displayedImages.get(position).get("image_path"))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(imageView);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            // The cell height is a quarter of the screen width less 15dp; at 1080 px wide and
            // density 3 that is (1080 - 45) / 4 = 258 px.
            params.height = (screenWidth - (int)(density*15))/4;
            return convertView;
        }
    }
    /**
     * Static, holding only a weak reference, so a pending message does not keep the activity
     * alive; once the activity is collected, the message is ignored.
     */
    public static class SelectImageHandler extends Handler{
        WeakReference<SelectStoreImageActivity> activityRef;

        public SelectImageHandler(SelectStoreImageActivity activity) {
            activityRef = new WeakReference<SelectStoreImageActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.arg1 == 1 && activityRef.get() != null){
                activityRef.get().gridView.setAdapter(activityRef.get().imageAdapter);
            }
        }
    }
}
