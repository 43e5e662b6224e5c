/*
 * Runs the form for writing and publishing a local ad: title, text with inline photos, phone,
 * location, ad type, target area, and either photos or one video. Clicks open child activities,
 * and onActivityResult writes their results into the fields, mostly by matching the result code.
 * Photos are compressed on a worker thread, then placed in the text as ImageSpans, while
 * posterImages feeds the grid through AdImageAdapter and MediaHandler refreshes it. publishAd
 * builds a multipart form from this state, picks one of three endpoints, and posts it; on success
 * resetForm deletes temp files and clears everything. hasImages and videoMode are kept from both
 * being true.
 */
package com.torsaren.miaoxiaoguanggao.fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdVideoPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.CameraActivity;
import com.torsaren.miaoxiaoguanggao.activity.LocationActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectAdTypeActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectStoreImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectVideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.entity.Video;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;
import com.torsaren.miaoxiaoguanggao.utils.VideoUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.bumptech.glide.Glide;

/**
 * State is shared between UI callbacks, a compression worker thread that posts back through
 * runOnUiThread, and MediaHandler; every list below is only changed on the UI thread.
 */
public class StickAdFragment extends BaseFragment {

    private LinearLayout bottomBar;

    private FrameLayout mediaContainer;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private RelativeLayout maskView;
    private EditText signToggleView;
    private CheckBox intentUserCheckBox;
    private TextView previewButton;
    /**
     * Duration in seconds as text, shown on the video tile; taken from the picker's "duration"
     * entry or computed by getVideoDuration after recording.
     */
    private String videoDuration;
    /**
     * Blocks a second publish while a request is in flight; it is cleared on error, on any success
     * reply, and when the text is too long.
     */
    private boolean submitting;
    /**
     * Set when a video is attached; onActivityResult and deleteVideo keep it and hasImages from
     * both being true, and the grid adapter and onMediaTypeSelected branch on it.
     */
    private boolean videoMode = false;
    /**
     * True while the text holds at least one inline photo; the content watcher sets it false again
     * when the last photo's path text is deleted.
     */
    private boolean hasImages = false;
    /**
     * Frame whose width and height are sent as videow/videoh by both the video preview and
     * publishAd, so a video must have set it before either runs.
     */
    private Bitmap videoThumbnail;
    /**
     * MediaHandler built in onCreateView; a message with arg1 0 closes the media panel and redraws
     * the grid.
     */
    private Handler handler;
    /**
     * Created lazily by publishAd or removeUserToken and set to null after a failed publish, so
     * the next attempt gets a new one.
     */
    private OkHttpUtil okHttpUtil;

    //选择广告类型
    ArrayList<HashMap<String, String>> adTypes;
    //选择图片
    public static final int REQUEST_IMAGE = 1;
    /**
     * Shares the value 1 with REQUEST_IMAGE; the location picker is actually started with request
     * code 0, and its result is recognised by result code 1.
     */
    public static final int REQUEST_LOCATION = 1;
    //选择广告类型
    public static final int REQUEST_AD_TYPE = 2;
    //选择投放区域
    public static final int REQUEST_AREA = 3;
    //选择视频
    public static final int REQUEST_VIDEO = 5;
    protected Camera camera;

    /**
     * Screen width in pixels and density, both used only to size grid cells in
     * AdImageAdapter.getView.
     */
    int screenWidth;
    float screenDensity;
    MainActivity mainActivity;
    View rootView;

    GridView imageGrid;
    AdImageAdapter imageAdapter;
    //标题
    EditText titleEdit;
    //内容
    EditText contentEdit;
    //电话
    EditText phoneEdit;
    //地址
    EditText addressEdit;
    //广告类型
    EditText adTypeEdit;
    //地区
    EditText areaEdit;
    //发布按钮
    TextView publishButton;
    //加载
    RelativeLayout progressView;

    /**
     * Rebuilt on every publish click; publishAd rewrites its "content" entry in place before
     * sending.
     */
    HashMap<String, String> formData;

    //选择的图片
    ArrayList<HashMap<String, String>> selectedImages = new ArrayList<>();
    //发布时上传的主图
    ArrayList<HashMap<String, String>> posterImages = new ArrayList<>();
    //处理完成后的图片列表
    ArrayList<HashMap<String, String>> uploadedImages = new ArrayList<>();
    //内联图片
    private List<HashMap<String, Object>> inlineImageSpans = new ArrayList<>();
    //临时文件路径
    ArrayList<String> tempFiles = new ArrayList<String>();

    /**
     * Holds the video file path under "video"; publishAd picks the video endpoint whenever the map
     * is not empty, and deleteVideo and resetForm clear it.
     */
    HashMap<String, String> videoInfo = new HashMap<String, String>();

    ArrayList<HashMap<String, String>> extraEntries = new ArrayList<HashMap<String, String>>();

    /**
     * Area chain from province downward, each with "name" and "code", plus a last entry carrying
     * lng/lat (and street after a pick); publishAd uses the list size to decide which codes to
     * send.
     */
    ArrayList<Map<String, String>> areaList = new ArrayList<>();

    /**
     * Coordinates as text, "0" until a location or area with coordinates is picked; sent as both
     * lon/lat and storeLon/storeLat, and reset by resetForm.
     */
    private String longitude = "0";
    private String latitude = "0";

    private String street = "";
    private String addressDesc = "";

    /**
     * Mirrors whether the sliding media panel is open; it is only written by showMediaPanel and
     * hideMediaPanel.
     */
    public boolean mediaPanelVisible = false;

    //上传时的compress参数：相册选择的视频为1，拍摄的视频为0
    private String compressFlag = "0";

    /**
     * Raised just before resetForm so the content watcher, fired by clearing the text, drops both
     * inline image lists at once; lowered again at the end of resetForm.
     */
    private boolean uploadSucceeded = false;

    /**
     * Limits the 30-character title toast to once per focus; losing focus rearms it.
     */
    boolean titleLimitToasted = false;

    private int photoLimit = 0;

    /**
     * Folder where the video cover frame is saved before it is compressed.
     */
    private final String externalStorageRoot = Environment.getExternalStorageDirectory().getPath();


    public AdImageAdapter getAdapter() {
        return imageAdapter;
    }

    /**
     * Inflates the form, wires it up, then restores the last picked place from preferences so the
     * area field and areaList start filled in.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        // Created before any view work, because compressImages and video results send messages to
        // it.
        handler = new MediaHandler(this, mainActivity);
        rootView = inflater.inflate(R.layout.fragment_stickad, null);
        titleEdit = (EditText) rootView.findViewById(R.id.et_title);
        contentEdit = (EditText) rootView.findViewById(R.id.et_content);
        phoneEdit = (EditText) rootView.findViewById(R.id.ed_tel);
        addressEdit = (EditText) rootView.findViewById(R.id.et_address);
        publishButton = (TextView) rootView.findViewById(R.id.tv_publish);
        progressView = (RelativeLayout) rootView.findViewById(R.id.rl_progress);
        previewButton = (TextView) rootView.findViewById(R.id.tv_preview);
        maskView = (RelativeLayout) rootView.findViewById(R.id.rl_background_holder);
        signToggleView = (EditText) rootView.findViewById(R.id.ed_show_sign_button);
        intentUserCheckBox = (CheckBox) rootView.findViewById(R.id.cb_has_intent_user);
        areaEdit = (EditText) rootView.findViewById(R.id.ed_select_area);
        // Prefills the phone with the one saved under "phone", or empty.
        phoneEdit.setText(SpUtils.getString(mainActivity, "phone", ""));
        initViews();

        initMediaFragment();

        //获取本地存储的最后选择地点
        String province, city, district, adCode;

        province = SpUtils.getString(mainActivity, "latestprovince", "");
        city = SpUtils.getString(mainActivity, "latestcity", "");
        district = SpUtils.getString(mainActivity, "latestdistrict", "");
        adCode = SpUtils.getString(mainActivity, "latestadcode", "");
        String provinceCode, cityCode;

        // With no saved area code, the province code is "-1" and the city code empty; otherwise
        // both are derived from the code's prefix, so it needs at least four characters.
        if (adCode.length() == 0) {
            provinceCode = "-1";
            cityCode = "";
        } else {
            // Example: adCode "110105" gives province "11"+"0000000" = "110000000" and city
            // "1101"+"00000" = "110100000".
            provinceCode = adCode.substring(0, 2) + "0000000";
            cityCode = adCode.substring(0, 4) + "00000";

        }

        Map<String, String> item1 = new HashMap<String, String>();
        item1.put("name", province);
        item1.put("code", provinceCode);
        areaList.add(item1);

        Map<String, String> item2 = new HashMap<String, String>();
        item2.put("name", city);
        item2.put("code", cityCode);
        areaList.add(item2);

        Map<String, String> item3 = new HashMap<String, String>();
        item3.put("name", district);
        item3.put("code", adCode);
        areaList.add(item3);

        // The fourth entry carries only coordinates, so the name loop below skips it and publishAd
        // treats the list as province, city and district.
        Map<String, String> item4 = new HashMap<String, String>();
        item4.put("lng", SpUtils.getString(mainActivity, "latestlongitude", ""));
        item4.put("lat", SpUtils.getString(mainActivity, "latestlatitude", ""));


        //封装地区数据

        item1.put("street", street);

        areaList.add(item4);
        //将地区设置到edittext中
        String str = "";
        // Joins each entry that has a name, leaving a trailing space, e.g. "Beijing Beijing
        // Chaoyang ".
        for (int i = 0; i < areaList.size(); i++) {
            if (areaList.get(i).get("name") != null) {
                str += areaList.get(i).get("name") + " ";
            }
        }
        areaEdit.setText(str);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued MediaHandler messages so none reach this fragment's views after it is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Attaches every click, text and focus listener and seeds the grid with the single "plus"
     * placeholder; onCreateView must have found the views first.
     */
    public void initViews() {

        //定位选择
        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current coordinates as text; request code 0 is not checked on return,
                // and the result is matched by result code 1.
                Intent intent = new Intent(mainActivity, LocationActivity.class);
                Log.i("lon", longitude);
                intent.putExtra("lon", longitude);
                intent.putExtra("lat", latitude);
                startActivityForResult(intent, 0);
            }
        });

        //选择广告类型
        adTypeEdit = (EditText) rootView.findViewById(R.id.ed_select_ad);
        adTypeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, SelectAdTypeActivity.class);
                startActivityForResult(intent, REQUEST_AD_TYPE);
            }
        });


        //选择投放区域
        areaEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mainActivity, AdAreaSelectActivity.class);
                intent.putExtra("from", "stickfragment");
                startActivityForResult(intent, REQUEST_AREA);
            }
        });
        //初始化主图预览
        HashMap<String, String> imageInfo = new HashMap<>();
        imageInfo.put("image_path", "upload/constant/plus.png");
        posterImages.add(imageInfo);

        imageAdapter = new AdImageAdapter();
        imageAdapter.setData(posterImages);
        // Width in pixels, read once; rotating the screen does not update it.
        screenWidth = mainActivity.getWindowManager().getDefaultDisplay().getWidth();
        screenDensity = mainActivity.getResources().getDisplayMetrics().density;

        imageGrid = (GridView) rootView.findViewById(R.id.gv_images);
        imageGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        imageGrid.setAdapter(imageAdapter);
        //处理图片加减
        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Every tap opens the media panel except in video mode without photos, where
                // nothing happens and the video is removed through its delete button instead.
                if (!hasImages && !videoMode) {//如果没有图片且没有视频
                    openMediaPanel();
                } else {
                    if (hasImages) {//有图
                        openMediaPanel();
                    } else if (videoMode) {//有视频

                    }
                }
            }
        });
        //底部预览按钮
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Video preview reads videoThumbnail for size and the first poster entry as the
                // cover, so it relies on a video having been picked or recorded.
                if (StickAdFragment.this.videoMode) {
                    Intent intent;
                    intent = new Intent(mainActivity, AdVideoPreviewActivity.class);
                    intent.putExtra("title", StickAdFragment.this.titleEdit.getText().toString());
                    intent.putExtra("content", StickAdFragment.this.contentEdit.getText().toString());
                    intent.putExtra("address", StickAdFragment.this.addressEdit.getText().toString());
                    int videoh = StickAdFragment.this.videoThumbnail.getHeight();
                    int videow = StickAdFragment.this.videoThumbnail.getWidth();
                    intent.putExtra("poster", StickAdFragment.this.posterImages.get(0).get("image_path"));
                    intent.putExtra("video", StickAdFragment.this.videoInfo.get("video"));
                    intent.putExtra("videow", videow);
                    intent.putExtra("videoh", videoh);
                    intent.putExtra("has_intent_user", StickAdFragment.this.intentUserCheckBox.isChecked());
                    StickAdFragment.this.startActivity(intent);
                } else {
                    // Photo preview: empty text shows nothing; otherwise each inline photo's path
                    // text is removed from the content and the paths are sent separately.
                    String content = StickAdFragment.this.contentEdit.getText().toString();
                    if (content.equals("")) {
                        return;
                    } else {
                        for (int i = 0; i < StickAdFragment.this.inlineImageSpans.size(); i++) {
                            content = content.replace((String) StickAdFragment.this.inlineImageSpans.get(i).get("path"), "");
                        }
                    }

                    String photos = "";
                    // Joins paths with commas and no trailing comma, e.g. two photos a and b give
                    // "a,b".
                    for (int i = 0; i < StickAdFragment.this.inlineImageSpans.size(); i++) {
                        if (i != StickAdFragment.this.inlineImageSpans.size() - 1) {
                            photos += StickAdFragment.this.inlineImageSpans.get(i).get("path") + ",";
                        } else {
                            photos += StickAdFragment.this.inlineImageSpans.get(i).get("path");
                        }
                    }
                    Intent intent;
                    intent = new Intent(mainActivity, AdPreviewActivity.class);
                    intent.putExtra("title", StickAdFragment.this.titleEdit.getText().toString());
                    intent.putExtra("content", content);
                    intent.putExtra("photos", photos);
                    intent.putExtra("address", StickAdFragment.this.addressEdit.getText().toString());
                    intent.putExtra("has_intent_user", StickAdFragment.this.intentUserCheckBox.isChecked());
                    StickAdFragment.this.startActivity(intent);

                }
            }
        });


        //发布广告
        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: title, ad type, area, address, phone; the first one missing
                // shows its toast and stops, and only a full pass reaches publishAd.
                formData = new HashMap<>();
                String title = titleEdit.getText().toString();
                String content = contentEdit.getText().toString();
                String tel = phoneEdit.getText().toString();
                String address = addressEdit.getText().toString();
                formData.put("title", title);
                formData.put("content", content);
                formData.put("tel", tel);
                formData.put("address", address);
                if (formData.get("title") != null && !formData.get("title").equals("")) {
                    if (adTypes == null) {//广告类型
                        Toast.makeText(mainActivity.getApplication(), "请选择类别", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (areaList == null) {//广告投放区域
                        Toast.makeText(mainActivity.getApplication(), "请选择区域", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.isEmpty(address)) {
                        Toast.makeText(mainActivity.getApplication(), "请设置发布位置", Toast.LENGTH_SHORT).show();
                        return;
                    } else if (TextUtils.isEmpty(tel)) {
                        Toast.makeText(mainActivity.getApplication(), "请输入联系电话", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        publishAd(formData);
                    }
                } else {
                    Toast.makeText(mainActivity.getApplication(), "标题不可为空", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        });


        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Over 30 characters, the last character of the whole text is cut, not the one
                // just typed; setText fires this listener again, so a 33-character paste is
                // trimmed one step at a time, 33 to 32 to 31 to 30.
                Editable editable = titleEdit.getText();
                int len = editable.length();
                String str = editable.toString();
                if (str.length() > 30) {
                    int selEndIndex = Selection.getSelectionEnd(editable);
                    str = str.substring(0, len - 1);
                    //到最大长度时设置输入的字符
                    titleEdit.setText(str);
                    editable = titleEdit.getText();
                    //获取到当前光标
                    int newLen = editable.length();
                    // The saved cursor end is clamped to the shorter text before it is restored,
                    // since it can exceed the new length.
                    if (selEndIndex > newLen) selEndIndex = editable.length();
                    //重新设置光标为当前光标
                    Selection.setSelection(editable, selEndIndex);
                    if (!titleLimitToasted) {
                        ToastUtil.show(getContext(), "标题最多30个字");
                        titleLimitToasted = true;
                    }

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    titleLimitToasted = false;
                }
            }
        });


        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Finds the first inline photo whose path text no longer appears in the content,
                // so one deleted span is handled per edit.
                boolean toRemove = false;
                int index = 0;
                for (int i = 0; i < inlineImageSpans.size(); i++) {
                    if (!s.toString().contains((String) inlineImageSpans.get(i).get("path"))) {
                        index = i;
                        toRemove = true;
                        break;
                    }
                }

                // inlineImageSpans and uploadedImages are kept index-aligned, so the same index
                // removes the span record, the compressed file on disk and its upload entry
                // together.
                if (toRemove) {
                    inlineImageSpans.remove(index);
                    if (inlineImageSpans.size() == 0) {
                        hasImages = false;
                    } else {
                        hasImages = true;
                    }
                    if (uploadedImages.size() > 0) {
                        File file = new File(uploadedImages.get(index).get("image_path"));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    uploadedImages.remove(index);
                    // During resetForm the text is cleared while uploadSucceeded is true, so both
                    // lists are emptied here instead of one entry at a time.
                    if (uploadSucceeded) {
                        uploadedImages.clear();
                        inlineImageSpans.clear();
                    }
                }

            }
        });

        //maskView 点击事件
        maskView.setOnClickListener(new View.OnClickListener() {
            // Tapping the dark mask closes the media panel and fades the mask out.
            @Override
            public void onClick(View v) {
                hideMediaPanel();
                hideMask();
            }
        });

        //signToggleView 点击事件
        signToggleView.setOnClickListener(new View.OnClickListener() {
            // The text field acts as a switch for the checkbox, flipping its current state.
            @Override
            public void onClick(View v) {
                Boolean hasIntentUser = intentUserCheckBox.isChecked();
                intentUserCheckBox.setChecked(!hasIntentUser);
            }
        });


        intentUserCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    signToggleView.setText("");
                } else {
                    signToggleView.setText("");
                }
            }
        });
    }

    /**
     * Places MediaSelectFragment in the media container through the child fragment manager, and
     * keeps the activity's bottom bar so the panel can hide it.
     */
    public void initMediaFragment() {
        bottomBar = mainActivity.getBottomBar();
        fragmentManager = getChildFragmentManager();
        MediaSelectFragment fragment = new MediaSelectFragment();
        mediaContainer = (FrameLayout) rootView.findViewById(R.id.fragment_media_type);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_media_type, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Posts to the UI thread, so it may be called from any thread; it hides the keyboard and
     * bottom bar, then slides the container up from one full height below over 300 ms.
     */
    public void showMediaPanel() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.hiddenKeyBoard(mainActivity, bottomBar);
                bottomBar.setVisibility(View.GONE);
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
                animation.setDuration(300);
                animation.setFillAfter(true);
                mediaContainer.startAnimation(animation);
                mediaContainer.setVisibility(View.VISIBLE);
                mediaPanelVisible = true;
            }
        });


    }

    /**
     * Shows the bottom bar again and slides the container down; visibility becomes GONE right
     * after the animation starts.
     */
    public void hideMediaPanel() {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBar.setVisibility(View.VISIBLE);
                TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
                animation.setDuration(300);
                animation.setFillAfter(false);
                mediaContainer.startAnimation(animation);
                mediaContainer.setVisibility(View.GONE);
                mediaPanelVisible = false;
            }
        });

    }


    /**
     * Makes the mask visible first, then fades alpha from 0 to 1 over 300 ms.
     */
    public void showMask() {
        maskView.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(maskView, "alpha", 0f, 1f);
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Starts a 300 ms fade-out, then sets the mask to GONE at once without waiting for the
     * animation to end.
     */
    public void hideMask() {
        ValueAnimator animator = ObjectAnimator.ofFloat(maskView, "alpha", 1f, 0f);
        animator.setDuration(300);
        animator.start();
        maskView.setVisibility(View.GONE);
    }

    /**
     * The text field gets focus before the panel opens because insertImageSpan places new photos
     * at contentEdit's cursor.
     */
    public void openMediaPanel() {
        if (contentEdit.isFocused()) {
            showMediaPanel();
            showMask();
        } else {
            contentEdit.requestFocus();
            showMediaPanel();
            showMask();
        }
    }

    /**
     * Flags: 1 photo album, 2 camera photo, 3 video library, 4 record video; photos are refused
     * while a video is attached, and video is refused while photos exist or a video is already
     * set.
     */
    public void onMediaTypeSelected(int flag) {
        switch (flag) {
            case 1:
                if (StickAdFragment.this.videoMode) {
                    Toast.makeText(mainActivity, "不可再选择图片", Toast.LENGTH_SHORT).show();
                } else {
                    requestMedia(1);
                }
                break;
            case 2:
                if (StickAdFragment.this.videoMode) {
                    Toast.makeText(mainActivity, "不可再选择图片", Toast.LENGTH_SHORT).show();
                } else {
                    requestMedia(2);
                }

                break;
            case 3:
                if (StickAdFragment.this.hasImages) {
                    Toast.makeText(mainActivity, "不可再选择视频", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(videoInfo.get("video"))) {
                    Toast.makeText(mainActivity, "视频只可选择一个", Toast.LENGTH_SHORT).show();
                } else {
                    requestMedia(3);
                }
                break;

            case 4:
                if (StickAdFragment.this.hasImages) {
                    Toast.makeText(mainActivity, "不可再选择视频", Toast.LENGTH_SHORT).show();
                } else if (!TextUtils.isEmpty(videoInfo.get("video"))) {
                    Toast.makeText(mainActivity, "视频只可选择一个", Toast.LENGTH_SHORT).show();
                } else {
                    requestMedia(4);
                }
                break;
        }
    }

    /**
     * Flags 2 and 4 go to the camera with request 1008 (photo) or 1009 (video). On API 23 and up a
     * missing permission only triggers a request, using the flag as its code, and nothing opens in
     * this call.
     */
    private void requestMedia(int flag) {
        int request = 1008;
        if (flag == 4) {
            request = 1009;
        }
        if (Build.VERSION.SDK_INT >= 23) {//6.0以上动态申请权限
            String[] permissions;
            if (flag == 1 || flag == 3) {
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, flag);
                } else {
                    openMediaPicker(flag);
                }
            } else {
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                    ActivityCompat.requestPermissions(mainActivity, permissions, flag);
                } else {
                    openCamera(request);
                }
            }
        } else {
            // Below API 23 there is no runtime check; camera flags are opened only if the camera
            // can be opened and released first.
            if (flag == 1 || flag == 3) {
                openMediaPicker(flag);
            } else {
                if (isCameraAvailable()) {
                    openCamera(request);
                }
            }
        }
    }

    public void openCamera(int requestCode) {
        Intent intent = new Intent(mainActivity, CameraActivity.class);
        if (requestCode == 1008) {
            intent.putExtra("type", "picture");
        }
        if (requestCode == 1009) {
            intent.putExtra("type", "video");
        }
        startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the default camera and writes its parameters back; any exception means unavailable.
     * The camera is released either way so the real camera screen can take it.
     */
    public boolean isCameraAvailable() {
        boolean result = true;
        Camera mCamera = null;
        try {
            mCamera = Camera.open();
            Camera.Parameters mParameters = mCamera.getParameters();
            mCamera.setParameters(mParameters);
        } catch (Exception e) {
            result = false;
        }

        try {
            if (mCamera != null) {
                mCamera.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Photo picking stops at 8 compressed photos; the picker is told how many exist so it can
     * limit its own selection.
     */
    public void openMediaPicker(int flag) {
        if (flag == 1) {
            if (uploadedImages.size() >= 8) {
                ToastUtil.show(getContext(), "");
            } else {
                Intent intent = new Intent(mainActivity, SelectStoreImageActivity.class);
                intent.putExtra("selected_images", uploadedImages.size());
                startActivityForResult(intent, REQUEST_IMAGE);
            }
        }
        if (flag == 3) {
            Intent intent;
            intent = new Intent(mainActivity, SelectVideoActivity.class);
            startActivityForResult(intent, REQUEST_VIDEO);
        }
    }


    /**
     * Dispatch is mostly by result code, not request code: 2 area, 1 location, 3 ad type, 4
     * photos; video picks match REQUEST_VIDEO and camera results match 1008/1009 with result 1008.
     * The checks are separate ifs, so a result matching two of them runs both.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //选择投放区域
        if (resultCode == 2 && data != null) {
            // Replaces areaList with the picker's list; the last entry supplies coordinates (only
            // if lng is set) and street, and only the earlier names are shown, e.g. [prov, city,
            // coords] shows "prov city ".
            areaList = (ArrayList) data.getExtras().get("nameAndCode");
            Log.i("nameAndCode", areaList.toString());
            String str = "";
            for (int i = 0; i < areaList.size(); i++) {
                if (i == areaList.size() - 1) {
                    if (!TextUtils.isEmpty(areaList.get(i).get("lng"))) {
                        longitude = areaList.get(i).get("lng");
                        latitude = areaList.get(i).get("lat");
                    }
                    street = areaList.get(i).get("street");
                } else {
                    str += areaList.get(i).get("name") + " ";
                }
            }
            if (TextUtils.isEmpty(str)) {
                areaEdit.setText(str);
            } else {
                areaEdit.setText(str);
            }
        }
        //选择定位
        if (resultCode == 1 && data != null) {
            // Missing extras become 0.0, so the coordinates then read "0.0".
            longitude = String.valueOf(data.getDoubleExtra("lon", 0));
            latitude = String.valueOf(data.getDoubleExtra("lat", 0));
            Log.i("lon", longitude + ":" + latitude);
            addressDesc = data.getStringExtra("address_desc");
            addressEdit.setText(addressDesc);


        }
        //选择广告种类
        if (resultCode == 3 && data != null) {
            // Shows the chosen type names joined by spaces; publishAd sends their "adtype" values
            // in the same order.
            adTypes = (ArrayList<HashMap<String, String>>) data.getExtras().get("firstAndSecondAdType");
            String str = "";
            for (int i = 0; i < adTypes.size(); i++) {
                str += adTypes.get(i).get("adname") + " ";
            }
            adTypeEdit.setText(str);
        }

        // Switches to photo mode and replaces the pending selection before compressing; compressed
        // photos are added to what already exists rather than replacing it.
        if (resultCode == 4 && data != null) {//选择图片
            hasImages = true;
            videoMode = false;
            Images images = (Images) data.getExtras().get("images");
            ArrayList<HashMap<String, String>> imageList = images.getmSelectPictrues();
            if (imageList != null) {
                selectedImages.clear();
                selectedImages.addAll(imageList);
                compressImages(selectedImages);
            }
        }

        // Joins every returned path into one string, which is only a usable file path when exactly
        // one video is returned; the duration kept is the last entry's.
        if (requestCode == REQUEST_VIDEO && data != null) {//视频

            videoMode = true;
            hasImages = false;
            Video video = (Video) data.getExtras().get("video");
            ArrayList<HashMap<String, String>> videoList = video.getmSelectVideos();
            String path = "";
            for (int i = 0; i < videoList.size(); i++) {
                String videoFile = videoList.get(i).get("video_path");
                videoDuration = videoList.get(i).get("duration");
                path += videoFile;
            }
            posterImages.clear();
            HashMap<String, String> posterImage = new HashMap<>();
            videoThumbnail = VideoUtils.getVideoThumbnail(path);
            // The frame is saved under a time-stamped name and compressed at quality 70; both
            // files are listed in tempFiles so resetForm deletes them.
            String fileName = externalStorageRoot + "/xgg" + System.currentTimeMillis() + ".jpg";
            tempFiles.add(fileName);
            VideoUtils.saveBitmapFile(videoThumbnail, fileName);
            String compressedVideoCoverImage = ImageUtils.compressByLibJpeg(fileName, 70);
            tempFiles.add(compressedVideoCoverImage);
            posterImage.put("image_path", compressedVideoCoverImage);
            posterImages.add(posterImage);
            imageAdapter.setData(posterImages);
            videoInfo.put("video", path);

            Message msg = new Message();
            msg.arg1 = 0;
            handler.sendMessage(msg);
            hideMediaPanel();
            hideMask();
            // "1" marks a video taken from the library, which the server receives as the compress
            // part.
            compressFlag = "1";
        }

        // Camera photo: handled like an album pick of one image, then the panel is closed.
        if (requestCode == 1008 && resultCode == 1008) {
            hasImages = true;
            videoMode = false;
            String imagePath = data.getStringExtra("imagePath");
            HashMap<String, String> temp = new HashMap<>();
            temp.put("image_path", imagePath);
            selectedImages.clear();
            selectedImages.add(temp);
            compressImages(selectedImages);
            hideMediaPanel();
            hideMask();
        }
        // Recorded video: "imagePath" is the cover frame and "url" the video file. Because
        // hasImages is false, compressImages swaps the placeholder for the compressed cover in
        // posterImages.
        if (requestCode == 1009 && resultCode == 1008) {

            videoMode = true;
            hasImages = false;
            String imagePath = data.getStringExtra("imagePath");
            String url = data.getStringExtra("url");
            videoInfo.put("video", url);
            videoDuration = getVideoDuration(url);
            HashMap<String, String> temp = new HashMap<>();
            temp.put("image_path", imagePath);
            videoThumbnail = BitmapFactory.decodeFile(imagePath);
            selectedImages.clear();
            selectedImages.add(temp);
            compressImages(selectedImages);
            hideMediaPanel();
            hideMask();
            compressFlag = "0";
        }
    }


    /**
     * Decodes the file, scales it to 200x200 and inserts it as a span at the cursor;
     * compressImages calls this after adding the same path to uploadedImages.
     */
    public void insertImage(String imagePath) {
        Uri uri = Uri.fromFile(new File(imagePath));
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
        bitmap = scaleBitmap(bitmap, 200, 200);
        SpannableString span = createImageSpan(bitmap, uri);
        insertImageSpan(span, imagePath);
    }

    /**
     * The span covers the image's file path as literal text, so the content string contains that
     * path; the content watcher, preview and publishAd all find photos by searching for it.
     */
    private SpannableString createImageSpan(Bitmap bm, Uri imagePath) {
        String str = imagePath.getPath();
        SpannableString ss = new SpannableString(str);
        ImageSpan span = new ImageSpan(mainActivity, bm);
        ss.setSpan(span, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * After inserting, the cursor moves to the end of the span. If text after the cursor holds an
     * existing photo path, the new record goes before that photo so both lists stay in text order.
     */
    private void insertImageSpan(SpannableString span, String imagePath) {
        Editable editable = contentEdit.getText();
        int currentPos = contentEdit.getSelectionStart();
        editable.insert(currentPos, span);
        contentEdit.setText(editable);
        contentEdit.setSelection(span.length() + currentPos);
        int index = inlineImageSpans.size();
        String postfix = editable.toString().substring(currentPos);
        boolean replace = false;
        for (int i = 0; i < inlineImageSpans.size(); i++) {
            if (postfix.equals("")) {
                break;
            }
            // Example: spans [A,B] with the cursor before B; inserting C finds B after the cursor,
            // so index is 1 and the list becomes [A,C,B].
            if (postfix.contains((String) inlineImageSpans.get(i).get("path"))) {
                replace = true;
                index = i;
                break;
            }

        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("start", currentPos);
        params.put("end", currentPos + span.length() - 1);
        params.put("path", imagePath);
        inlineImageSpans.add(index, params);
        // compressImages appended the new upload entry last; it is moved to the same index as its
        // span record so the two lists stay aligned.
        if (replace) {
            uploadedImages.remove(uploadedImages.size() - 1);
            HashMap<String, String> uploaded = new HashMap<>();
            uploaded.put("image_path", imagePath);
            uploadedImages.add(index, uploaded);
        }
    }

    /**
     * Width and height are scaled separately, so aspect ratio is not kept: 400x100 uses factors
     * 0.5 and 2.0 and gives 200x200.
     */
    public Bitmap scaleBitmap(Bitmap bit, int newWidth, int newHeight) {
        int width = bit.getWidth();
        int height = bit.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidght = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        matrix.postScale(scaleWidght, scaleHeight);
        return Bitmap.createBitmap(bit, 0, 0, width, height, matrix, true);
    }

    /**
     * Same as openCamera(1009): opens the camera screen in video mode.
     */
    public void recordVideo() {
        Intent intent = new Intent(mainActivity, CameraActivity.class);
        intent.putExtra("type", "video");
        startActivityForResult(intent, 1009);
    }


    /**
     * Returns whole seconds as text, e.g. 65432 ms gives "65". An IOException during setup is only
     * printed, and the duration is still read before the player is released.
     */
    public String getVideoDuration(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String duration = String.valueOf(player.getDuration() / 1000);
        player.release();
        return duration;
    }

    /**
     * Only acts in video mode: deletes the cover file, puts the placeholder back and clears
     * videoInfo so publishAd no longer picks the video endpoint. compressFlag goes back to "0" in
     * every case.
     */
    public void deleteVideo(int pos) {
        compressFlag = "0";
        if (videoMode) {
            videoMode = false;
            File file = new File(posterImages.get(pos).get("image_path"));
            if (file.exists()) {
                file.delete();
            }
            posterImages.remove(pos);
            HashMap<String, String> temp = new HashMap<>();
            temp.put("image_path", "upload/constant/plus.png");
            posterImages.add(temp);
            videoInfo.clear();
        }
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * If no photos are in use (video cover case), the trailing placeholder is dropped first so the
     * compressed cover can replace it.
     */
    public void compressImages(final ArrayList<HashMap<String, String>> images) {
        if (!hasImages) {
            posterImages.remove(posterImages.size() - 1);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each image is compressed at quality 70 off the UI thread; results are applied on
                // the UI thread, to uploadedImages plus an inline span in photo mode, or to
                // posterImages otherwise. Both SDK branches do the same.
                for (int i = 0; i < images.size(); i++) {
                    final String path = images.get(i).get("image_path");
                    if (android.os.Build.VERSION.SDK_INT >= 24) {
                        final String compressedImage = ImageUtils.compressByLibJpeg(path, 70);
                        final HashMap<String, String> temp = new HashMap<>();
                        temp.put("image_path", compressedImage);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tempFiles.add(compressedImage);
                                if (hasImages) {
                                    uploadedImages.add(temp);
                                    insertImage(compressedImage);
                                } else {
                                    posterImages.add(temp);
                                }
                            }
                        });

                    } else {
                        final String compressedImage = ImageUtils.compressByLibJpeg(path, 70);
                        final HashMap<String, String> temp = new HashMap<>();
                        temp.put("image_path", compressedImage);
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tempFiles.add(compressedImage);
                                if (hasImages) {
                                    uploadedImages.add(temp);
                                    insertImage(compressedImage);
                                } else {
                                    posterImages.add(temp);
                                }
                            }
                        });
                    }
                }
                // runOnUiThread queues in order, so this final step runs after every per-image
                // update. In photo mode the grid shows only the placeholder, since photos live in
                // the text.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasImages) {
                            HashMap<String, String> plus = new HashMap<>();
                            plus.put("image_path", "upload/constant/plus.png");
                            ArrayList<HashMap<String, String>> temp = new ArrayList<>();
                            temp.add(plus);
                            imageAdapter.setData(temp);
                            Message msg = new Message();
                            msg.arg1 = 0;
                            handler.sendMessage(msg);
                        } else {
                            imageAdapter.setData(posterImages);
                            Message msg = new Message();
                            msg.arg1 = 0;
                            handler.sendMessage(msg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Not logged in: offers a login screen and sends nothing. Otherwise fields are added in order
     * to a multipart form and posted once, with the submitting flag keeping a second tap from
     * posting again.
     */
    public void publishAd(HashMap<String, String> formData) {

        String token = SpUtils.getString(getContext(), "token", "");

        String accessToken = CommonUtils.makeAccessToken();
        if (!CommonUtils.checkLoginNoNotice(mainActivity)) {

            AlertDialog.Builder loginDailog = new AlertDialog.Builder(mainActivity);
            loginDailog.setTitle("您还没有登录呢");
            loginDailog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            loginDailog.setPositiveButton("前去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);
                    intent.putExtra("from", "static_ad");
                    mainActivity.startActivity(intent);
                }
            });
            AlertDialog dialog = loginDailog.create();
            dialog.show();

        } else {
            //如果上传的图片数量大于8
            if (uploadedImages.size() > 8) {
                ToastUtil.show(getContext(), "");
                return;
            }
            if (submitting) {
                return;
            } else {
                submitting = true;
            }
            progressView.setVisibility(View.VISIBLE);
            final String userid = SpUtils.getString(mainActivity, "userid", "");
            final String nickname = SpUtils.getString(mainActivity, "nickname", "");
            final String belongArea = SpUtils.getString(mainActivity, "belongArea", "");
            final String icon = SpUtils.getString(mainActivity, "icon", "");
            // Calls the fragment's own onPause directly; resetForm calls onResume after a
            // successful publish.
            onPause();
            if (okHttpUtil == null) {
                okHttpUtil = new OkHttpUtil(mainActivity);
            }
            MultipartBody.Builder formBuild = new MultipartBody.Builder().setType(MultipartBody.FORM);
            String url = ConstantValue.serverUrl;
            int videoh, videow;
            MediaType IMAGE = MediaType.parse("application/octet-stream");
            MediaType JPG = MediaType.parse("image/*");

            // With a video, two "file" parts are sent, the video first and then the cover, along
            // with duration, cover size, file size and compressFlag; otherwise each compressed
            // photo is a "file" part, or none for the plain endpoint.
            if (videoInfo.size() > 0) {//有视频
                url = url + "/ad/stickAdFileVideo.do";
                File file = new File(videoInfo.get("video"));
                RequestBody requestBody = RequestBody.create(IMAGE, file);
                formBuild.addFormDataPart("file", file.getName(), requestBody);
                videow = videoThumbnail.getWidth();
                videoh = videoThumbnail.getHeight();
                file = new File(posterImages.get(0).get("image_path"));
                requestBody = RequestBody.create(JPG, file);
                formBuild.addFormDataPart("file", file.getName(), requestBody);
                formBuild.addFormDataPart("videot", getVideoDuration(videoInfo.get("video")));
                formBuild.addFormDataPart("videow", String.valueOf(videow));
                formBuild.addFormDataPart("videoh", String.valueOf(videoh));
                formBuild.addFormDataPart("videoSize", VideoUtils.getVideoSize(videoInfo.get("video")));
                formBuild.addFormDataPart("compress", compressFlag);
            } else {
                for (int i = 0; i < uploadedImages.size(); i++) {
                    Log.i("mImageAfterCompress", uploadedImages.get(i).get("image_path"));
                }
                if (uploadedImages.size() > 0) {
                    url = url + "/ad/stickAdFile.do";
                    for (int i = 0; i < uploadedImages.size(); i++) {
                        File file = new File(uploadedImages.get(i).get("image_path"));
                        RequestBody requestBody = RequestBody.create(JPG, file);
                        formBuild.addFormDataPart("file", file.getName(), requestBody);
                    }
                } else {
                    url = url + "/ad/stickAd.do";
                }
            }

            formBuild.addFormDataPart("title", formData.get("title"));


            // Each inline photo's path text is replaced by the same marker, so the text keeps the
            // photo positions in order while the files are sent in the matching uploadedImages
            // order.
            for (int i = 0; i < inlineImageSpans.size(); i++) {
                formData.put("content", formData.get("content").replace((String) inlineImageSpans.get(i).get("path"), "|ggxm|xggimagedxc|ggxm|"));
            }

            // The length check runs after the marker swap, so each photo's marker counts toward
            // the 1000 characters; the file parts are already built when it fails.
            if (formData.get("content").length() < 1000) {
                formBuild.addFormDataPart("content", formData.get("content"));
            } else {
                ToastUtil.show(getContext(), "内容长度不能超过1000个字");
                progressView.setVisibility(View.GONE);
                submitting = false;
                return;
            }
            formBuild.addFormDataPart("tel", formData.get("tel"));
            formBuild.addFormDataPart("address", formData.get("address"));
            formBuild.addFormDataPart("status", "1");
            formBuild.addFormDataPart("ispush", "0");
            formBuild.addFormDataPart("belongArea", belongArea);
            formBuild.addFormDataPart("lon", longitude);
            formBuild.addFormDataPart("lat", latitude);
            if (!icon.equals("")) {
                formBuild.addFormDataPart("icon", icon);
            }

            //选择的广告类型
            if (adTypes != null) {
                // The first type is sent as "type", the second as "secondtype", then
                // "secondtype1", "secondtype2" and so on; e.g. three types give type, secondtype,
                // secondtype1.
                for (int j = 0; j < adTypes.size(); j++) {
                    if (j == 0) {
                        formBuild.addFormDataPart("type", adTypes.get(j).get("adtype"));
                    } else if (j == 1) {
                        formBuild.addFormDataPart("secondtype", adTypes.get(j).get("adtype"));
                    } else {
                        formBuild.addFormDataPart("secondtype" + (j - 1), adTypes.get(j).get("adtype"));
                    }
                }
            }
            //投放区域
            String publishAreaName = "";
            if (areaList != null) {
                // The list size gives the depth, with the last entry being coordinates: size 2
                // sends one code (as "country" if it is all zeros), 3 province and city, 4 adds
                // district, 5 adds town. Any other size sends no area codes.
                if (areaList.size() == 2) {//选择时只确认了省级地区
                    if (areaList.get(0).get("code").equals("000000000")) {
                        formBuild.addFormDataPart("country", areaList.get(0).get("code"));
                    } else {
                        formBuild.addFormDataPart("province", areaList.get(0).get("code"));
                    }
                } else if (areaList.size() == 3) {//选择时只确认了省级 市级地区
                    formBuild.addFormDataPart("province", areaList.get(0).get("code"));
                    // publishAreaName joins the names with no separator, and stays empty for size
                    // 2.
                    publishAreaName += areaList.get(0).get("name");
                    formBuild.addFormDataPart("city", areaList.get(1).get("code"));
                    publishAreaName += areaList.get(1).get("name");
                } else if (areaList.size() == 4) {//选择时只确认了省级 市级地区 区级地区
                    formBuild.addFormDataPart("province", areaList.get(0).get("code"));
                    publishAreaName += areaList.get(0).get("name");
                    formBuild.addFormDataPart("city", areaList.get(1).get("code"));
                    publishAreaName += areaList.get(1).get("name");
                    formBuild.addFormDataPart("district", areaList.get(2).get("code"));
                    publishAreaName += areaList.get(2).get("name");
                } else if (areaList.size() == 5) {//选择时只确认了省级 市级地区 区级地区 乡镇级地区
                    formBuild.addFormDataPart("province", areaList.get(0).get("code"));
                    publishAreaName += areaList.get(0).get("name");
                    formBuild.addFormDataPart("city", areaList.get(1).get("code"));
                    publishAreaName += areaList.get(1).get("name");
                    formBuild.addFormDataPart("district", areaList.get(2).get("code"));
                    publishAreaName += areaList.get(2).get("name");
                    formBuild.addFormDataPart("town", areaList.get(3).get("code"));
                    publishAreaName += areaList.get(3).get("name");
                }
            }
            //投放区域坐标
            formBuild.addFormDataPart("storeLon", longitude);
            formBuild.addFormDataPart("storeLat", latitude);
            formBuild.addFormDataPart("publishAreaName", publishAreaName);

            formBuild.addFormDataPart("user_id", userid);
            formBuild.addFormDataPart("token", token);
            formBuild.addFormDataPart("nickname", nickname);
            if (intentUserCheckBox.isChecked()) {
                formBuild.addFormDataPart("has_intent_user", "1");
            } else {
                formBuild.addFormDataPart("has_intent_user", "0");
            }

            okHttpUtil.postForm(url, formBuild, userid, accessToken, new OkHttpUtil.HttpCallBack(mainActivity) {

                // On failure the spinner hides, submitting clears and the client is dropped so the
                // next attempt builds a new one.
                @Override
                public void onError(String msg) {
                    Log.i("msg", msg);
                    progressView.setVisibility(View.GONE);
                    submitting = false;
                    ToastUtil.show(StickAdFragment.this.getContext(), "发布失败，请稍后重试！");
                    okHttpUtil = null;
                }

                @Override
                public void onSuccessData(String data) {
                    submitting = false;
                    BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);
                    // Status 1 resets the form, which also hides the spinner, then shows the
                    // server message and calls removeUserToken; statuses 0 and -1 only hide the
                    // spinner and show a toast.
                    if (baseResult.status == 1) {
                        uploadSucceeded = true;
                        resetForm();
                        ToastUtil.show(StickAdFragment.this.getContext(), baseResult.msg);
                        removeUserToken();
                    }
                    if (baseResult.status == -1) {
                        progressView.setVisibility(View.GONE);
                        ToastUtil.show(StickAdFragment.this.getContext(), "");
                    }
                    if (baseResult.status == 0) {
                        progressView.setVisibility(View.GONE);
                        ToastUtil.show(StickAdFragment.this.getContext(), baseResult.msg);
                    }
                }
            });

        }

    }

    /**
     * Renders posterImages, or a one-placeholder list in photo mode; a new cell is inflated every
     * time and the recycled view is ignored.
     */
    class AdImageAdapter extends BaseAdapter {


        private ArrayList<HashMap<String, String>> items = new ArrayList<>();


        /**
         * Keeps the list it is given rather than a copy, so later edits to posterImages appear
         * after notifyDataSetChanged.
         */
        public void setData(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View contentView = View.inflate(mainActivity, R.layout.image_relative, null);

            ImageView imageView = (ImageView) contentView.findViewById(R.id.iv_upload_image);
            ImageView videoIcon = (ImageView) contentView.findViewById(R.id.iv_player);
            TextView videoDurationHint = (TextView) contentView.findViewById(R.id.tv_duration);

            // Video mode shows a delete button bound to this position, the play icon and the
            // duration, and loads the local cover with disk caching off so a new cover at a reused
            // path is not stale.
            if (videoMode) {
                ImageButton adDeleteButton;
                //显示删除按钮
                adDeleteButton = (ImageButton) contentView.findViewById(R.id.iv_delete);
                adDeleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteVideo(i);
                    }
                });
                adDeleteButton.setVisibility(View.VISIBLE);
                Glide.with(mainActivity.getApplicationContext()).load(items.get(i).get("image_path")).diskCacheStrategy(DiskCacheStrategy.NONE).into(imageView);
                //播放视频按钮
                videoIcon.setVisibility(View.VISIBLE);
                //视频时长
                videoDurationHint.setVisibility(View.VISIBLE);
                videoDurationHint.setText(videoDuration);
            } else {
                // Other modes load the entry as a path on the server, which is how the placeholder
                // path appears; the plus drawable is shown while loading and on error.
                Glide.with(mainActivity.getApplicationContext()).load(ConstantValue.serverUrl + File.separator + items.get(i).get("image_path"))
                        .placeholder(R.drawable.plus).error(R.drawable.plus).into(imageView);
                videoIcon.setVisibility(View.GONE);
                videoDurationHint.setVisibility(View.GONE);
            }


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imageView.getLayoutParams();

            // Cell height is screen width minus 45dp, divided by 4; e.g. 1080 px at density 3
            // gives (1080 - 135) / 4 = 236 px.
            params.height = (screenWidth - (int) (screenDensity * 45)) / 4;
            return contentView;
        }
    }

    /**
     * Static, holding the fragment only weakly, so a queued message does not keep a closed
     * fragment alive.
     */
    public static class MediaHandler extends Handler {

        private WeakReference<MainActivity> activityRef;
        private WeakReference<StickAdFragment> fragmentRef;

        public MediaHandler(StickAdFragment fragment, MainActivity activity) {
            fragmentRef = new WeakReference<>(fragment);
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            StickAdFragment fragment = fragmentRef.get();
            // arg1 0 is sent after media is processed: close the panel and mask, then redraw the
            // grid. arg1 1 resets the form the same way a successful publish does.
            if (msg.arg1 == 0) {
                fragment.hideMediaPanel();
                fragment.hideMask();
                fragment.getAdapter().notifyDataSetChanged();
            }
            if (msg.arg1 == 1) {
                fragment.uploadSucceeded = true;
                fragment.resetForm();
                Toast.makeText(fragment.getActivity(), "", Toast.LENGTH_SHORT).show();
            }
        }


    }

    /**
     * Deletes every temp file, clears media lists and the form, and returns to the no-media state;
     * the phone and areaList are kept. uploadSucceeded must be true while contentEdit is cleared
     * so the watcher empties the inline lists.
     */
    public void resetForm() {

        compressFlag = "0";
        for (int i = 0; i < tempFiles.size(); i++) {
            File file = new File(tempFiles.get(i));
            if (file.exists()) {
                file.delete();
            }
        }
        selectedImages.clear();
        tempFiles.clear();
        posterImages.clear();
        videoInfo.clear();
        extraEntries.clear();

        // The grid goes back to the lone placeholder, which compressImages expects to be last in
        // posterImages.
        HashMap<String, String> plus = new HashMap<>();
        plus.put("image_path", "upload/constant/plus.png");
        posterImages.add(plus);
        imageAdapter.setData(posterImages);
        titleEdit.setText("");
        contentEdit.setText("");
        addressEdit.setText("");
        adTypes = null;
        adTypeEdit.setText("");
        intentUserCheckBox.setChecked(false);

        imageAdapter.notifyDataSetChanged();

        progressView.setVisibility(View.GONE);
        hasImages = false;
        videoMode = false;
        latitude = "0";
        longitude = "0";
        onResume();
        uploadSucceeded = false;
    }

    /**
     * Fire-and-forget GET after a successful publish; both outcomes are only logged.
     */
    public void removeUserToken() {
        String url = ConstantValue.serverUrl + "/token/removeUserToken.do";
        String userId = SpUtils.getString(getContext(), "userid", "");
        if (okHttpUtil == null) {
            okHttpUtil = new OkHttpUtil(mainActivity);
        }
        okHttpUtil.get(url, userId, new OkHttpUtil.HttpCallBack(mainActivity) {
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
}
