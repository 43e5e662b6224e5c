/*
 * Collects a goods listing (title, description, price, quantity, two delivery options and up to
 * eight photos) and posts it as a multipart form. Photos come from a gallery picker or a camera
 * activity, opened after a runtime permission check from a slide-up panel hosted in a fragment.
 * Each returned batch is compressed on a worker thread and appended to imageList, whose last entry
 * is kept as a "plus" tile that opens the panel. The grid adapter holds the same list object as
 * the activity, and UiHandler refreshes the grid after adds and deletes. Publishing validates the
 * fields, sends every entry except the tile, and on success resets the form and calls a second
 * endpoint, with isUploading blocking repeat submissions.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.Manifest;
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.fragment.StoreGoodsMediaSelectFragment;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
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

public class StoreGoodsUploadActivity extends AppCompatActivity {
    /**
     * Passed to startActivityForResult for the gallery picker; onActivityResult recognises the
     * picker by result code 4, not by this request code.
     */
    public static final int REQUEST_SELECT_IMAGE = 1;
    private RelativeLayout backLayout;
    private EditText titleEdit;
    private EditText descEdit;
    private EditText priceEdit;
    private TextView publishView;
    /**
     * Screen width in pixels and density, read once in initView and used only to size grid cells.
     */
    int screenWidth;
    float screenDensity;
    GridView imageGrid;
    private FrameLayout mediaTypeContainer;
    private ImageView faceToFaceImage;
    private ImageView postImage;
    /**
     * Holds only the most recent batch returned by the picker or camera; it is cleared before each
     * batch, so it never accumulates across picks.
     */
    ArrayList<HashMap<String, String>> selectedImages = new ArrayList<>();
    /**
     * Compressed photo entries keyed by image_path, image_desc and http_address, followed by the
     * plus tile, whose image_path is relative to the server URL rather than a local file.
     */
    ArrayList<HashMap<String, String>> imageList = new ArrayList<>();
    private ImageGridAdapter imageAdapter;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * Set to true by showMediaLayout and to false by hideMediaLayout, inside their UI-thread
     * runnables.
     */
    public boolean mediaPanelVisible = false;
    private UiHandler uiHandler;
    private RelativeLayout backgroundHolder;
    private OkHttpUtil httpUtil;
    private RelativeLayout progressLayout;
    private boolean uploadSucceeded = false;
    /**
     * Lets the title-length toast appear once per editing session; losing focus on the title or
     * the price field clears it.
     */
    boolean limitToastShown = false;
    /**
     * Set at the start of publishGoods and cleared on error, on success or when no photo is
     * present, so a second tap while a request is in flight does nothing.
     */
    private boolean isUploading = false;
    private EditText numberEdit;
    private RelativeLayout faceToFaceLayout;
    private RelativeLayout postLayout;
    /**
     * Delivery options toggled by their rows; when set, publishGoods appends text for each to the
     * description.
     */
    private boolean faceToFaceChecked = false;
    private boolean postChecked = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before the views and listeners so any message sent later finds it
        // in place.
        uiHandler = new UiHandler(this);
        setContentView(R.layout.activity_store_goods_upload);
        initView();
        setListeners();
    }

    public void initView() {
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenDensity = getResources().getDisplayMetrics().density;
        // Seeds the list with the plus tile so the grid shows one cell to tap before any photo
        // exists.
        HashMap<String, String> map = new HashMap<>();
        map.put("image_path","upload/constant/plus.png");
        imageList.add(map);
        imageAdapter = new ImageGridAdapter();
        // setImages keeps this same list object rather than a copy, so later changes to imageList
        // reach the grid once notifyDataSetChanged is called.
        imageAdapter.setImages(imageList);
        imageGrid = (GridView) findViewById(R.id.gv_images);
        // A transparent selector stops the grid from drawing a press highlight over the cells.
        imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        imageGrid.setAdapter(imageAdapter);
        // Also looks up mediaTypeContainer, which the show and hide animations need.
        initMediaFragment();
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backgroundHolder = (RelativeLayout) findViewById(R.id.rl_background_holder);
        titleEdit = (EditText) findViewById(R.id.et_goods_title);
        descEdit = (EditText) findViewById(R.id.et_goods_desc);
        priceEdit = (EditText) findViewById(R.id.ed_goods_price);
        publishView = (TextView) findViewById(R.id.tv_publish);
        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        numberEdit = (EditText) findViewById(R.id.et_goods_number);
        faceToFaceLayout = (RelativeLayout) findViewById(R.id.rl_face_to_face);
        postLayout = (RelativeLayout) findViewById(R.id.rl_post);
        faceToFaceImage = (ImageView) findViewById(R.id.iv_face_to_face);
        postImage = (ImageView) findViewById(R.id.iv_post);
    }

    public void setListeners() {
        backLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );
        imageGrid.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only the last cell, the plus tile, reacts to taps; taps on photo cells
                        // are ignored here and handled by their own delete buttons.
                        if (position == imageList.size()-1) {
                            openMediaSelector();
                        }
                    }
                }
        );
        backgroundHolder.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the dimmed backdrop dismisses the panel and the backdrop
                        // together.
                        hideMediaLayout();
                        hideBackground();
                    }
                }
        );
        titleEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Reads from the field itself rather than from s, so each pass sees the
                        // text as it stands after any earlier trimming.
                        Editable editable = titleEdit.getText();
                        int len = editable.length();
                        String str = editable.toString();
                        // setText below fires this watcher again, so overlong text is trimmed one
                        // character per pass until it is 20 at most. For example, pasting 25
                        // characters ends with 20 kept. The cursor is clamped to the shorter text
                        // each time.
                        if (str.length()>20) {
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            String newStr = str.substring(0, len - 1);
                            titleEdit.setText(newStr);
                            editable = titleEdit.getText();
                            int newLen = editable.length();
                            if (selEndIndex > newLen) {
                                selEndIndex = editable.length();
                            }
                            Selection.setSelection(editable, selEndIndex);
                            // The toast shows only on the first trim; further trims stay silent
                            // until the title loses focus.
                            if (!limitToastShown) {
                                ToastUtil.show(getApplicationContext(), "标题最多20个字");
                                limitToastShown = true;
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the title re-arms the length toast for the next time the limit is hit.
                if (!hasFocus) {
                    limitToastShown = false;
                }
            }
        });
        priceEdit.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Editable editable = priceEdit.getText();
                        int len = editable.length();
                        String str = editable.toString();
                        // An empty field is accepted as it is, which also ends the repeated
                        // trimming below once nothing is left.
                        if (len==0) {
                            return;
                        }
                        // A lone "." is removed, so typing "." into an empty field leaves it empty
                        // again.
                        if (str.toString().equals(".")) {
                            int selEndIndex = Selection.getSelectionEnd(editable);
                            String newStr = str.substring(0, len - 1);
                            priceEdit.setText(newStr);
                            editable = priceEdit.getText();
                            int newLen = editable.length();
                            if (selEndIndex > newLen) {
                                selEndIndex = editable.length();
                            }
                            Selection.setSelection(editable, selEndIndex);
                        } else {
                            // When the text fails the RegexUtil check, its final character is
                            // dropped wherever the cursor sits; setText runs this watcher again,
                            // so dropping repeats until the check passes or the field is empty.
                            if (!RegexUtil.isOnlyPointNumberTwo(str)) {
                                int selEndIndex = Selection.getSelectionEnd(editable);
                                String newStr = str.substring(0, len - 1);
                                priceEdit.setText(newStr);
                                editable = priceEdit.getText();
                                int newLen = editable.length();
                                if (selEndIndex > newLen) {
                                    selEndIndex = editable.length();
                                }
                                Selection.setSelection(editable, selEndIndex);
                            }
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                }
        );
        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus here clears the same flag that the title watcher sets.
                if (!hasFocus) {
                    limitToastShown = false;
                }
            }
        });
        faceToFaceLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each tap flips the flag and shows or hides the check mark to match; the
                        // mark is visible while the flag is true.
                        if (!faceToFaceChecked) {
                            faceToFaceImage.setVisibility(View.VISIBLE);
                        } else {
                            faceToFaceImage.setVisibility(View.INVISIBLE);
                        }
                        faceToFaceChecked = !faceToFaceChecked;
                    }
                }
        );
        postLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same toggle as the face-to-face row, applied to the post option.
                        if (!postChecked) {
                            postImage.setVisibility(View.VISIBLE);
                        } else {
                            postImage.setVisibility(View.INVISIBLE);
                        }
                        postChecked = !postChecked;
                    }
                }
        );
        publishView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        publishGoods();
                    }
                }
        );
    }

    public void openMediaSelector() {
        // The keyboard is hidden before the panel slides up so it does not cover the panel.
        CommonUtils.hiddenKeyBoard(this, imageGrid);
        // The size includes the plus tile, so eight photos give a size of 9 and block the panel.
        // Seven photos give 8 and still open it.
        if (imageList.size()>8) {
            Toast.makeText(this, "一次最多上传八张图片", Toast.LENGTH_SHORT).show();
            return;
        }
        showMediaLayout();
        showBackground();
    }

    public void initMediaFragment() {
        // Places a new media-type fragment in the panel container. The container is only animated
        // and shown or hidden afterwards; the fragment is not replaced again.
        fragmentManager = getSupportFragmentManager();
        StoreGoodsMediaSelectFragment fragment = new StoreGoodsMediaSelectFragment();
        mediaTypeContainer = (FrameLayout) findViewById(R.id.fragment_media_type);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_media_type, fragment);
        fragmentTransaction.commit();
    }

    public void showMediaLayout() {
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Slides the panel up from one full own height below its place to its
                        // resting position over 300 ms; fillAfter keeps it at the end position.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f);
                        animation.setDuration(300);
                        animation.setFillAfter(true);
                        mediaTypeContainer.startAnimation(animation);
                        // Visibility is set right after the animation starts, so the panel is
                        // visible while it slides.
                        mediaTypeContainer.setVisibility(View.VISIBLE);
                        mediaPanelVisible = true;
                    }
                }
        );
    }

    public void hideMediaLayout(){
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Slides the panel down by its own height. fillAfter is false, and the
                        // view is set GONE in the same call right after the animation starts.
                        TranslateAnimation animation = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 1.0f);
                        animation.setDuration(300);
                        animation.setFillAfter(false);
                        mediaTypeContainer.startAnimation(animation);
                        mediaTypeContainer.setVisibility(View.GONE);
                        mediaPanelVisible = false;
                    }
                }
        );
    }

    public void showBackground() {
        // Made visible before the fade starts, so the backdrop fades in from fully transparent to
        // opaque over 300 ms.
        backgroundHolder.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",0f, 1f);
        animator.setDuration(300);
        animator.start();
    }

    public void hideBackground() {
        // The fade-out starts, and the backdrop is set GONE in the same call right after it.
        ValueAnimator animator = ObjectAnimator.ofFloat(backgroundHolder,"alpha",1f, 0f);
        animator.setDuration(300);
        animator.start();
        backgroundHolder.setVisibility(View.GONE);
    }

    public void onMediaTypeChosen(int mediaType) {
        // 1 selects the gallery and 2 the camera; any other value is ignored.
        switch (mediaType) {
            case 1:
                requestMediaPermission(mediaType);
                break;
            case 2:
                requestMediaPermission(mediaType);
                break;
            default:
                break;
        }
    }

    private void requestMediaPermission(int mediaType) {
        // Below API 23 permissions are granted at install time, so the selector or camera opens
        // directly. From 23 the mediaType is also passed as the permission request code, which
        // onRequestPermissionsResult matches as case 1 or 2.
        if (Build.VERSION.SDK_INT >= 23) {
            if (mediaType==1) {
                // The gallery needs storage access only; the camera path below needs both storage
                // and camera.
                boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                if (hasWriteStoragePermission) {
                    openImageSelector(mediaType);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
                }
            } else {
                boolean hasWriteStoragePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
                boolean hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                if (hasWriteStoragePermission && hasCameraPermission) {
                    // 1008 is used both as the camera request code and as the result code that
                    // onActivityResult expects back.
                    openCamera(1008);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, mediaType);
                }
            }
        } else {
            if (mediaType==1) {
                openImageSelector(mediaType);
            } else {
                openCamera(1008);
            }
        }
    }

    public void openCamera(int requestCode) {
        Intent intent = new Intent(this, CameraActivity.class);
        // The "type" extra with the value "picture" is added only for request code 1008.
        if (requestCode == 1008) {
            intent.putExtra("type", "picture");
        }
        startActivityForResult(intent,requestCode);
    }

    public void openImageSelector(int mediaType) {
        switch (mediaType) {
            case 1:
                Intent intent = new Intent(this, SelectStoreImageActivity.class);
                // Tells the picker how many photos are already chosen, not counting the tile. For
                // example, three photos plus the tile give a size of 4 and pass 3.
                intent.putExtra("selected_images", imageList.size()-1);
                startActivityForResult(intent, REQUEST_SELECT_IMAGE);
                break;
                default:
                    break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code of 4 is treated as a picker result, whatever the request code. The
        // picked list arrives in an Images object under the "images" extra.
        if (resultCode == 4) {
            if (data != null) {
                Images multiImages = (Images) data.getExtras().get("images");
                ArrayList<HashMap<String, String>> mSelectPictrues = multiImages.getmSelectPictrues();
                if (mSelectPictrues != null) {
                    // The new batch replaces selectedImages. imageList is what accumulates, in
                    // processSelectedImages.
                    selectedImages.clear();
                    selectedImages.addAll(mSelectPictrues);
                    processSelectedImages(selectedImages);
                }
            }
        }
        // A camera result carries one file path under "imagePath" and becomes a one-item batch.
        // The panel is closed here because this path does not go through the handler's close
        // message.
        if (requestCode == 1008 && resultCode == 1008) {
            Intent intent = data;
            String imagePath = intent.getStringExtra("imagePath");
            HashMap<String, String> map = new HashMap<>();
            map.put("image_path", imagePath);
            selectedImages.clear();
            selectedImages.add(map);
            processSelectedImages(selectedImages);
            hideMediaLayout();
            hideBackground();
        }
    }

    public void processSelectedImages(final ArrayList<HashMap<String, String>> selected) {
        // The worker gets its own copy, so a later result clearing selectedImages cannot change
        // the list while it is being read.
        final ArrayList<HashMap<String, String>> batch = new ArrayList<>(selected);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<HashMap<String, String>> compressed = new ArrayList<>();
                int len = batch.size();
                for (int i = 0; i < len; i++) {
                    String imagePath = batch.get(i).get("image_path");
                    // Both branches do the same work: each photo is compressed at quality 70, and
                    // the path ImageUtils returns replaces the original in the new entry.
                    if (Build.VERSION.SDK_INT>=24) {
                        String savePath = ImageUtils.compressByLibJpeg(imagePath, 70);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("image_path", savePath);
                        map.put("image_desc", "");
                        map.put("http_address", "");
                        compressed.add(map);
                    } else {
                        String savePath = ImageUtils.compressByLibJpeg(imagePath, 70);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("image_path", savePath);
                        map.put("image_desc", "");
                        map.put("http_address", "");
                        compressed.add(map);
                    }
                }
                // imageList is changed on the UI thread because the grid adapter reads the same
                // list while drawing.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The trailing "plus" tile is removed here and appended again after the compressed images
                        imageList.remove(imageList.size()-1);
                        imageList.addAll(compressed);
                        HashMap<String,String> map = new HashMap<>();
                        map.put("image_path","upload/constant/plus.png");
                        imageList.add(map);
                        imageAdapter.setImages(imageList);
                        // arg1 0 tells UiHandler to close the panel and backdrop and then refresh
                        // the grid.
                        Message message = new Message();
                        message.arg1 = 0;
                        uiHandler.sendMessage(message);
                    }
                });
            }
        }).start();
    }

    /**
     * Draws the last position as the plus tile, loaded from the server, and every other position
     * as a local photo with a delete button.
     */
    class ImageGridAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> images = new ArrayList<>();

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
            View rootView = View.inflate(StoreGoodsUploadActivity.this, R.layout.image_store_relative, null);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.iv_upload_image);
            ImageView delete = (ImageView) rootView.findViewById(R.id.iv_delete);
            if (position==images.size()-1) {
                Glide.with(getApplicationContext()).
                        load(ConstantValue.serverUrl + File.separator + images.get(position).get("image_path")).
                        placeholder(R.drawable.plus).
                        error(R.drawable.plus).
                        into(imageView);
            } else {
                Glide.with(getApplicationContext()).
                        load(images.get(position).get("image_path")).
                        placeholder(R.drawable.plus).
                        error(R.drawable.plus).
                        into(imageView);
                // The delete button is shown only on photo cells, so the trailing tile can never
                // be removed and stays last in the list.
                delete.setVisibility(View.VISIBLE);
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The captured position is the cell's index at the time it was drawn,
                        // which matches imageList because each delete refreshes the grid.
                        deleteImage(position);
                    }
                });
            }
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            // Sets each cell's height to a quarter of the screen width after subtracting 45 dp.
            // For example, 1080 px at density 3 gives (1080 - 135) / 4 = 236 px.
            params.height = (screenWidth - (int)(45 * screenDensity))/4;
            return rootView;
        }
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Codes 1 and 2 are the mediaType values passed by requestMediaPermission: 1 asks for
        // storage, and 2 asks for storage then camera.
        switch (requestCode) {
            case 1:
                // The results array can be empty if the request was interrupted; that case does
                // nothing.
                if (grantResults.length>=1) {
                    boolean writeStorageAccepted = grantResults[0]== PackageManager.PERMISSION_GRANTED;
                    if (writeStorageAccepted) {
                        openImageSelector(1);
                    } else {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 2:
                if (grantResults.length>=1) {
                    // Results come in the order the permissions were requested, so index 0 is
                    // storage and index 1 is camera.
                    boolean writeStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = grantResults[1]==PackageManager.PERMISSION_GRANTED;
                    // Only two permissions are requested for this code, so a third result may be absent
                    boolean recordAudioAccepted = grantResults.length < 3 || grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (writeStorageAccepted && cameraAccepted && recordAudioAccepted) {
                        openCamera(1008);
                    } else {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 3:
                if (grantResults.length>=1) {
                    boolean recordAudioAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (recordAudioAccepted) {
                        openImageSelector(3);
                    } else {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 4:
                if (grantResults.length>=1) {
                    boolean writeStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean cameraAccepted = grantResults[1]==PackageManager.PERMISSION_GRANTED;
                    boolean recordAudioAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
                    if (writeStorageAccepted && cameraAccepted && recordAudioAccepted) {
                        openCamera(1009);
                    } else {
                        Toast.makeText(this, "请到设置-权限管理中开启", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    public void deleteImage(int position) {
        // The compressed copy is deleted from disk before its entry is removed. arg1 1 asks the
        // handler only to refresh the grid.
        String path = imageList.get(position).get("image_path");
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        imageList.remove(position);
        Message message = new Message();
        message.arg1 = 1;
        uiHandler.sendMessage(message);
    }

    public void publishGoods() {
        String goodsTitle = titleEdit.getText().toString();
        String goodsDesc = descEdit.getText().toString();
        String goodsPrice = priceEdit.getText().toString();
        String goodsNumber = numberEdit.getText().toString();
        // An empty quantity is sent as "1"; title, description and price are required.
        if (TextUtils.isEmpty(goodsNumber)) {
            goodsNumber = "1";
        }
        if (TextUtils.isEmpty(goodsTitle) || TextUtils.isEmpty(goodsDesc) || TextUtils.isEmpty(goodsPrice)) {
            ToastUtil.show(getApplicationContext(), "请输入商品标题或描述或价格");
            return;
        }
        // Delivery text is appended in a fixed order, face-to-face first and then post, each after
        // a comma.
        if (faceToFaceChecked) {
            goodsDesc = goodsDesc + ",支持同城当面交易";
        }
        if (postChecked) {
            goodsDesc = goodsDesc + ",支持邮寄";
        }
        String token = SpUtils.getString(getApplicationContext(),"token","");
        String accessToken = CommonUtils.makeAccessToken();
        // The guard comes after validation, so a rejected form never sets the flag; setting it is
        // what hides repeat taps.
        if (isUploading) {
            return;
        } else {
            isUploading = true;
        }
        progressLayout.setVisibility(View.VISIBLE);
        String seller_user_id = SpUtils.getString(this, "userid", "");
        // The HTTP helper is created lazily and dropped in onError, so a retry after a failure
        // builds a new one.
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        String uploadUrl = ConstantValue.serverUrl + "/goods/uploadGoodsWidthFile.do";
        for (int i=0; i < imageList.size(); i++) {
            Log.i("mImageAfterCompress",imageList.get(i).get("image_path"));
        }
        // Only the "plus" tile is present, so no image has been picked
        if (imageList.size() == 1) {
            ToastUtil.show(getApplicationContext(), "照片至少传一张");
            progressLayout.setVisibility(View.GONE);
            isUploading = false;
            return;
        }
        for (int i = 0; i < imageList.size()-1; i++) {
            File file = new File(imageList.get(i).get("image_path"));
            RequestBody fileBody = RequestBody.create(MediaType.parse("image/*"),file);
            builder.addFormDataPart("file",file.getName(),fileBody);
        }
        // The text fields follow the file parts in the same form, along with the stored seller id
        // and token.
        builder.addFormDataPart("goods_title", goodsTitle);
        builder.addFormDataPart("goods_desc", goodsDesc);
        builder.addFormDataPart("goods_price", goodsPrice);
        builder.addFormDataPart("goods_number", goodsNumber);
        builder.addFormDataPart("seller_user_id", seller_user_id);
        builder.addFormDataPart("token", token);
        // The seller id and the access token made above are passed to postForm alongside the form
        // builder.
        httpUtil.postForm(
                uploadUrl,
                builder,
                seller_user_id,
                accessToken,
                new OkHttpUtil.HttpCallBack(this) {
                    @Override
                    public void onError(String msg) {
                        Log.i("msg", msg);
                        // On failure the progress overlay is hidden and the flag cleared so the
                        // user can submit again.
                        progressLayout.setVisibility(View.GONE);
                        isUploading = false;
                        ToastUtil.show(getApplicationContext(), "发布失败，请稍后重试！");
                        httpUtil = null;
                    }

                    @Override
                    public void onSuccessData(String data) {
                        Log.i("result","data: " + data);
                        isUploading = false;
                        // Status 1 means success, -1 a failed login check and 0 a server message.
                        // For any other status only isUploading is cleared, and the progress
                        // overlay stays up.
                        BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                        if (baseResult.status==1) {
                            uploadSucceeded = true;
                            // Result code 7 with isChanged tells the calling screen the goods
                            // changed; the activity itself stays open.
                            setResult(7, new Intent().putExtra("isChanged", true));
                            // resetForm also hides the progress overlay on this path.
                            resetForm();
                            ToastUtil.show(getApplicationContext(), baseResult.msg);
                            // After a successful publish, the second endpoint is called with the
                            // user id.
                            removeUserToken();
                        }
                        if (baseResult.status==-1) {
                            progressLayout.setVisibility(View.GONE);
                            ToastUtil.show(getApplicationContext(), "验证失败，请重新登录");
                        }
                        if (baseResult.status==0) {
                            progressLayout.setVisibility(View.GONE);
                            ToastUtil.show(getApplicationContext(), baseResult.msg);
                        }
                    }
                }
        );
    }

    public void resetForm() {
        int len = imageList.size();
        // Deletes any file that exists at each listed path, the compressed photos included, before
        // the list is cleared.
        for (int i = 0; i < len; i++) {
            File file = new File(imageList.get(i).get("image_path"));
            if (file.exists()) {
                file.delete();
            }
        }
        selectedImages.clear();
        imageList.clear();
        // The list is rebuilt with just the plus tile, so publishing again without new photos is
        // caught by the size-1 check.
        HashMap<String,String> map = new HashMap<>();
        map.put("image_path","upload/constant/plus.png");
        imageList.add(map);
        imageAdapter.setImages(imageList);
        // The quantity field and the two delivery check marks are not reset here.
        titleEdit.setText("");
        descEdit.setText("");
        priceEdit.setText("");
        imageAdapter.notifyDataSetChanged();
        progressLayout.setVisibility(View.GONE);
        uploadSucceeded = false;
    }

    public void removeUserToken() {
        // Sends a GET with the stored user id; both callbacks only log, so its outcome does not
        // affect the screen.
        String uploadUrl = ConstantValue.serverUrl + "/token/removeUserToken.do";
        String userid = SpUtils.getString(getApplicationContext(), "userid", "");
        if (httpUtil== null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.get(
                uploadUrl,
                userid,
                new OkHttpUtil.HttpCallBack(this) {
                    @Override
                    public void onError(String msg) {
                        Log.i("error",msg);
                    }

                    @Override
                    public void onSuccessData(String data) {
                        Log.i("data",data);
                    }
                }
        );
    }

    /**
     * A static class holding a weak reference, so queued messages do not keep a finished activity
     * in memory; a message arriving after the activity is collected is dropped.
     */
    public static class UiHandler extends Handler {
        WeakReference<StoreGoodsUploadActivity> activityRef;
        public UiHandler(StoreGoodsUploadActivity activity) {
            activityRef = new WeakReference<StoreGoodsUploadActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StoreGoodsUploadActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // arg1 0 follows an added batch and closes the panel before refreshing; arg1 1 follows
            // a delete and only refreshes.
            if (msg.arg1 == 0) {
                activity.hideMediaLayout();
                activity.hideBackground();
                activity.imageAdapter.notifyDataSetChanged();
            }
            if (msg.arg1 == 1) {
                activity.imageAdapter.notifyDataSetChanged();
            }
        }
    }
}
