/*
 * Runs the screen for writing and publishing an ad. The form has a title, content that can hold
 * inline images, phone, address, category, area, target audience, number of copies and unit price,
 * and it can carry one video instead of images. Each picker is launched with
 * startActivityForResult, and onActivityResult reads the returned data back into fields. Most
 * results are matched by resultCode, a few by requestCode. Picked images are compressed on a
 * worker thread and then, on the main thread, either embedded in the content text or shown in the
 * grid. Publishing validates the form and posts a multipart request; a successful reply opens a
 * dialog that leads to payment or to deleting the ad.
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

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.activity.AdAreaSelectMethodActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.AdVideoPreviewActivity;
import com.torsaren.miaoxiaoguanggao.activity.CameraActivity;
import com.torsaren.miaoxiaoguanggao.activity.LocationActivity;
import com.torsaren.miaoxiaoguanggao.activity.LoginActivity;
import com.torsaren.miaoxiaoguanggao.activity.MainActivity;
import com.torsaren.miaoxiaoguanggao.activity.PayActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectAdTypeActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectStoreImageActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectTargetObjectActivity;
import com.torsaren.miaoxiaoguanggao.activity.SelectVideoActivity;
import com.torsaren.miaoxiaoguanggao.entity.AdDetail;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.Images;
import com.torsaren.miaoxiaoguanggao.entity.JobCodeSelect;
import com.torsaren.miaoxiaoguanggao.entity.Video;
import com.torsaren.miaoxiaoguanggao.utils.AMapUtil;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.ImageUtils;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.RegexUtil;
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
 * Also listens for results from the AMap geocode search, which rebuilds the area levels after a
 * radius-based area pick.
 */
public class PushAdFragment extends BaseFragment implements GeocodeSearch.OnGeocodeSearchListener {

    /**
     * The inflated layout. Every view lookup in init and bindListeners goes through it, so it must
     * be assigned before either of them runs.
     */
    View rootView;

    MainActivity mainActivity;

    private OkHttpUtil httpUtil;

    /**
     * Created in onCreateView on the main thread, so every message sent to it is handled on the
     * main thread.
     */
    private Handler handler;

    private FragmentManager childFragmentManager;

    private FragmentTransaction fragmentTransaction;

    private EditText titleEdit, contentEdit, telEdit, addressEdit, targetEdit, adTypeEdit, areaEdit;

    private CheckBox hasIntentUserBox;

    EditText numberEdit, priceEdit;

    /**
     * Kept as text because both are sent as the storeLon/storeLat form parts. They start at "0"
     * and return to "0" in resetForm.
     */
    private String longitude = "0";

    private String latitude = "0";

    private String street = "";

    /**
     * The description returned by the location picker; the same text is shown in addressEdit.
     */
    private String addressDesc = "";

    private GridView imageGrid;

    private FrameLayout mediaContainer;

    private RelativeLayout progressLayout, backgroundHolder;

    private LinearLayout bottomLayout;

    private TextView publishButton, previewButton;

    private EditText showSignEdit;

    ImageGridAdapter imageAdapter;

    /**
     * The newest batch from a picker. It is cleared before each batch and then read by loadImages
     * on its worker thread.
     */
    ArrayList<HashMap<String, String>> pickedImages = new ArrayList<>();

    /**
     * The grid's data. With no media it holds only the plus entry, a server-relative path to the
     * add icon; in video mode it holds the video thumbnail.
     */
    ArrayList<HashMap<String, String>> displayImages = new ArrayList<>();

    /**
     * The compressed image files to upload. Entry i belongs to mediaSpans entry i, so both lists
     * must be added to and removed from at the same index.
     */
    ArrayList<HashMap<String, String>> uploadImages = new ArrayList<>();

    /**
     * One map per inline image in the content, holding "start", "end" and "path". The path is also
     * the span's text, which is how images are found in the content string.
     */
    private List<HashMap<String, Object>> mediaSpans = new ArrayList<>();

    /**
     * Compressed images and thumbnail files written while composing. resetForm deletes all of
     * them.
     */
    ArrayList<String> tempFiles = new ArrayList<>();

    /**
     * Area levels in order, each a map with "name" and "code". The last entry may carry only
     * lng/lat/street. The list's size decides which area parts submitAd sends.
     */
    ArrayList<Map<String, String>> areaLevels = new ArrayList<>();

    /**
     * The chosen categories; null blocks publishing. The first becomes "type", the second
     * "secondtype", and later ones "secondtype1", "secondtype2" and so on.
     */
    ArrayList<HashMap<String, String>> adTypes;

    /**
     * location is set by a radius-based area pick and adds lon/lat/radius parts when non-null.
     * targetFilter holds the audience choice: sex, startage, endAge and occupationId.
     */
    HashMap<String, String> location, targetFilter;

    /**
     * "0" after an area-list pick and "1" after a radius pick; sent as the "pushmethod" part.
     */
    private String pushMethod = "0";

    /**
     * Rebuilt on each publish click. showSelectNumberDialog and goToPay read number and price from
     * it after the request returns.
     */
    HashMap<String, String> formData = new HashMap<>();

    /**
     * Holds the video path under "video". Any entry makes submitAd use the video endpoint.
     */
    HashMap<String, String> videoInfo = new HashMap<>();

    ArrayList<HashMap<String, String>> pendingImages = new ArrayList<>();

    /**
     * Mutually exclusive media modes. Together they decide what a grid tap does, which pickers
     * pickMedia allows and where loadImages puts its results.
     */
    private boolean hasVideo = false, hasImages = false;

    public boolean mediaPanelShown = false;

    /**
     * Set while a publish request is in flight so that repeated taps send nothing. It is cleared
     * by both callbacks and by the content-length rejection.
     */
    private boolean submitting;

    private String videoDuration;

    /**
     * Its width and height are sent as videow/videoh and passed to the video preview, so it must
     * be set whenever hasVideo is true.
     */
    private Bitmap videoThumbnail;

    /**
     * "1" for a video taken from the gallery picker, "0" for a recorded video or after
     * delete/reset. Sent as the "compress" part.
     */
    private String compressFlag = "0";

    /**
     * When true, the content watcher clears uploadImages and mediaSpans whenever it drops an
     * image. resetForm relies on this when it empties the content.
     */
    private boolean needsReset = false;

    /**
     * Shared by the title and price watchers so each toast shows once; losing focus in either
     * field clears it.
     */
    boolean toastShown = false;

    /**
     * Media types for pickMedia and requestMediaPermission. The literal 4 used there means
     * recording a video.
     */
    public static final int MEDIA_TYPE_ALBUM = 1;

    public static final int MEDIA_TYPE_PHOTO = 2;

    public static final int MEDIA_TYPE_VIDEO = 3;

    public static final int MEDIA_TYPE_IMAGE = 1;

    /**
     * Request code for the video gallery picker. Its result is matched by requestCode, unlike most
     * results here.
     */
    public static final int REQUEST_VIDEO = 5;

    /**
     * Base directory for the video thumbnail files written in onActivityResult.
     */
    private final String storageDir = Environment.getExternalStorageDirectory().getPath();

    /**
     * Set in bindListeners and used by the adapter to size grid cells.
     */
    private int screenWidth;

    private float screenDensity;

    /**
     * Lets PushHandler refresh the grid after media changes.
     */
    public ImageGridAdapter getImageAdapter() {
        return imageAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The handler is created first, and init runs before bindListeners because the listeners
        // are attached to the views init finds. initMediaFragment needs the container in rootView.
        mainActivity = (MainActivity)getActivity();

        handler = new PushHandler(this, mainActivity);

        // Inflated without a parent; the returned view is attached by the fragment framework.
        rootView = inflater.inflate(R.layout.fragment_pushad, null);

        init();

        bindListeners();

        initMediaFragment();

        return rootView;
    }

    @Override
    public void init() {
        // Looks up the form views, then fills the phone and area fields from values saved earlier.
        titleEdit = (EditText)rootView.findViewById(R.id.et_title);

        contentEdit = (EditText)rootView.findViewById(R.id.et_content);

        telEdit = (EditText)rootView.findViewById(R.id.ed_tel);

        addressEdit = (EditText)rootView.findViewById(R.id.et_address);

        publishButton = (TextView)rootView.findViewById(R.id.tv_publish);

        progressLayout = (RelativeLayout)rootView.findViewById(R.id.rl_progress);

        adTypeEdit = (EditText)rootView.findViewById(R.id.ed_select_ad);

        areaEdit = (EditText)rootView.findViewById(R.id.ed_select_area);

        targetEdit = (EditText)rootView.findViewById(R.id.ed_select_object);

        numberEdit = (EditText)rootView.findViewById(R.id.ed_number);

        priceEdit = (EditText)rootView.findViewById(R.id.ed_price);

        previewButton = (TextView)rootView.findViewById(R.id.tv_preview);

        backgroundHolder = (RelativeLayout)rootView.findViewById(R.id.rl_background_holder);

        showSignEdit = (EditText)rootView.findViewById(R.id.ed_show_sign_button);

        hasIntentUserBox = (CheckBox)rootView.findViewById(R.id.cb_has_intent_user);

        // The phone field starts with the saved phone, or is empty when none is stored.
        telEdit.setText(SpUtils.getString(mainActivity, "phone", ""));

        // Builds a default area from the last stored location. If the stored code is shorter than
        // four characters (for example the empty default), substring throws before anything is
        // added, and areaLevels stays empty.
        try {
            String province = SpUtils.getString(mainActivity, "latestprovince", "");

            String city = SpUtils.getString(mainActivity, "latestcity", "");

            String area = SpUtils.getString(mainActivity, "latestdistrict", "");

            String adCode = SpUtils.getString(mainActivity, "latestadcode", "");

            // Codes are padded to nine digits. For "110105" the city code is "110100000" and the
            // province code is "110000000"; the district keeps the stored code as is.
            String cityCode = adCode.substring(0, 4)+"00000";

            String prvCode = adCode.substring(0, 2)+"0000000";

            Map<String,String> provinceMap = new HashMap<>();

            provinceMap.put("name", province);

            provinceMap.put("code", prvCode);

            areaLevels.add(provinceMap);

            Map<String,String> cityMap = new HashMap<>();

            cityMap.put("name", city);

            cityMap.put("code", cityCode);

            areaLevels.add(cityMap);

            Map<String,String> areaMap = new HashMap<>();

            areaMap.put("name", area);

            areaMap.put("code", adCode);

            areaLevels.add(areaMap);

            // This fourth entry has only coordinates and no "name". submitAd treats a four-entry
            // list as province, city and district and ignores it.
            Map<String,String> location = new HashMap<>();

            location.put("lng", SpUtils.getString(mainActivity, "latestlongitude", ""));

            location.put("lat", SpUtils.getString(mainActivity, "latestlatitude", ""));

            provinceMap.put("street", "");

            areaLevels.add(location);

            String areaText = "";

            // Entries without a name, such as the coordinate entry, are left out of the text. For
            // example, three names give "P C D ".
            for (int i = 0;i<areaLevels.size();i++){
                if (areaLevels.get(i).get("name")!=null){

                    areaText += areaLevels.get(i).get("name") + " ";

                }
            }

            areaEdit.setText(areaText);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void bindListeners() {
        // The views are looked up again; they are the same views init found.
        adTypeEdit = (EditText)rootView.findViewById(R.id.ed_select_ad);

        adTypeEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, SelectAdTypeActivity.class);

                // Request code 2. Results from the pickers are matched mostly by resultCode in
                // onActivityResult, not by these request codes.
                startActivityForResult(intent, 2);
            }
        });

        areaEdit = (EditText)rootView.findViewById(R.id.ed_select_area);

        areaEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, AdAreaSelectMethodActivity.class);

                // Tells the area method screen where it was opened from.
                intent.putExtra("from", "pushfragment");

                startActivityForResult(intent, 3);
            }
        });

        // Seeds the grid with the plus entry so an empty form shows one tappable add cell.
        HashMap<String,String> plus = new HashMap<>();

        plus.put("image_path", "upload/constant/plus.png");

        displayImages.add(plus);

        imageAdapter = new ImageGridAdapter();

        imageAdapter.setData(displayImages);

        // Used to size grid cells to a quarter of the usable width.
        screenWidth = mainActivity.getWindowManager().getDefaultDisplay().getWidth();

        screenDensity = mainActivity.getResources().getDisplayMetrics().density;

        imageGrid = (GridView)rootView.findViewById(R.id.gv_images);

        // A transparent selector, so tapped cells show no highlight.
        imageGrid.setSelector(new ColorDrawable(0));

        imageGrid.setAdapter(imageAdapter);

        imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens the media panel unless a video is attached; with a video, tapping the grid
                // does nothing.
                if (hasImages || hasVideo){
                    if (hasImages){
                        showInputPanel();
                    }
                    else if (hasVideo){

                        return;
                    }
                }
                else {
                    showInputPanel();
                }
            }
        });

        addressEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, LocationActivity.class);

                // Passes the current coordinates so the location picker can start from them ("0"
                // when unset).
                intent.putExtra("lon", longitude);

                intent.putExtra("lat", latitude);

                startActivityForResult(intent, 0);
            }
        });

        targetEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, SelectTargetObjectActivity.class);

                // Request code 1 is also used by the album picker; the two results are told apart
                // by resultCode.
                startActivityForResult(intent, 1 );
            }
        });

        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The video preview takes the thumbnail as poster and its pixel size as the video
                // size.
                if (hasVideo){
                    int videoHeight = videoThumbnail.getHeight();

                    int videoWidth = videoThumbnail.getWidth();

                    Intent intent = new Intent(mainActivity, AdVideoPreviewActivity.class);

                    intent.putExtra("title", titleEdit.getText().toString());

                    intent.putExtra("content", contentEdit.getText().toString());

                    intent.putExtra("address", addressEdit.getText().toString());

                    // In video mode the first grid entry is the thumbnail.
                    intent.putExtra("poster", displayImages.get(0).get("image_path"));

                    intent.putExtra("video", videoInfo.get("video"));

                    intent.putExtra("videow", videoWidth);

                    intent.putExtra("videoh", videoHeight);

                    intent.putExtra("has_intent_user", hasIntentUserBox.isChecked());

                    startActivity(intent);
                }
                else {
                    String previewContent = contentEdit.getText().toString();

                    // In image mode there is nothing to preview when the content is empty.
                    if (previewContent.equals("")){
                        return;
                    }

                    // Each inline image's path is replaced by the same placeholder marker that
                    // submitAd sends, so the preview sees the content as the server will.
                    for (int i = 0; i < mediaSpans.size(); i++){
                        previewContent = previewContent.replace((String)mediaSpans.get(i).get("path"), "|ggxm|xggimagedxc|ggxm|");
                    }

                    String imagePaths = "";

                    // Joins the inline paths with commas in span order. For example, paths a and b
                    // give "a,b".
                    for (int i = 0;i<mediaSpans.size();i++){
                        if (i!=mediaSpans.size()-1){
                            imagePaths += (String)mediaSpans.get(i).get("path") + ",";
                        }
                        else {
                            imagePaths += (String)mediaSpans.get(i).get("path");
                        }
                    }

                    Intent intent = new Intent(mainActivity, AdPreviewActivity.class);

                    intent.putExtra("title", titleEdit.getText().toString());

                    intent.putExtra("content", previewContent);

                    intent.putExtra("photos", imagePaths);

                    intent.putExtra("address", addressEdit.getText().toString());

                    intent.putExtra("has_intent_user", hasIntentUserBox.isChecked());

                    startActivity(intent);
                }
            }
        });

        publishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A fresh map on each click, so values from an earlier attempt never leak into
                // this one.
                formData = new HashMap<String, String>();

                String title = titleEdit.getText().toString();

                String content = contentEdit.getText().toString();

                String tel = telEdit.getText().toString();

                String address = addressEdit.getText().toString();

                String number = numberEdit.getText().toString();

                String price = priceEdit.getText().toString();

                formData.put("title", title);

                formData.put("content", content);

                formData.put("tel", tel);

                formData.put("address", address);

                formData.put("number", number);

                formData.put("price", price);

                // Checks run in order: title, category, area, address, phone, copies, price. The
                // first failure shows a toast and stops.
                if (formData.get("title") == null || formData.get("title").equals("")){
                    Toast.makeText(mainActivity.getApplication(), "标题不可为空", Toast.LENGTH_SHORT).show();

                    return;
                }

                if (adTypes == null){
                    Toast.makeText(mainActivity.getApplication(), "请选择类别", Toast.LENGTH_SHORT).show();

                    return;
                }

                if (areaLevels == null || areaLevels.isEmpty()) {
                    Toast.makeText(mainActivity.getApplication(), "请选择区域", Toast.LENGTH_SHORT).show();

                    return;
                }

                if (TextUtils.isEmpty(address)) {
                    Toast.makeText(mainActivity.getApplication(), "请设置发布位置", Toast.LENGTH_SHORT).show();

                    return;
                }

                if (TextUtils.isEmpty(tel)){
                    Toast.makeText(mainActivity.getApplication(), "请输入联系电话", Toast.LENGTH_SHORT).show();

                    return;
                }

                // The number watcher keeps the value below 1,000,000,000, so any value accepted
                // here fits in an int.
                if (number.equals("") || Integer.parseInt(number) == 0){
                    ToastUtil.show(getContext(), "份数不可为空");

                    return;
                }

                // An empty price counts as zero
                double priceActual = TextUtils.isEmpty(price) ? 0 : Double.valueOf(price);

                if (priceActual == 0){
                    ToastUtil.show(getContext(), "单价至少为0.1元");

                    return;
                }

                // The price must be above 0 and at most 10. For example, 0.5 and 10 pass, and 10.5
                // is rejected.
                if (priceActual > 10){
                    ToastUtil.show(getContext(), "单价不可超过10元");

                    return;
                }

                submitAd(formData);
            }
        });

        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Caps the title. Once the text reaches 50 characters, the last character of the
                // text is removed, wherever the cursor is.
                Editable editable = titleEdit.getText();

                int length = editable.length();

                String text = editable.toString();

                if (text.length()>=50) {
                    int selEndIndex = Selection.getSelectionEnd(editable);

                    String actualText = text.substring(0, length - 1);

                    // setText calls this watcher again, but the text is now 49 characters, so the
                    // second call changes nothing.
                    titleEdit.setText(actualText);

                    editable = titleEdit.getText();

                    int newLen = editable.length();

                    // The old cursor may now be past the end, so it is clamped to the new length.
                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }

                    Selection.setSelection(editable, selEndIndex);

                    // Shown once until the field loses focus, so repeated edits at the cap do not
                    // stack toasts.
                    if (!toastShown){
                        ToastUtil.show(getContext(), "标题最多30个字");

                        toastShown = true;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    toastShown = false;
                }
            }
        });

        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = numberEdit.getText();

                int length = editable.length();

                String text = editable.toString();

                // A value of one billion or more loses its last digit. Typing "1000000000" becomes
                // "100000000".
                if (text.length()>0 && Double.valueOf(text) >= 1000000000) {
                    int selEndIndex = Selection.getSelectionEnd(editable);

                    String actualText = text.substring(0, length - 1);

                    numberEdit.setText(actualText);

                    editable = numberEdit.getText();

                    int newLen = editable.length();

                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }

                    Selection.setSelection(editable, selEndIndex);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = priceEdit.getText();

                int length = editable.length();

                String text = editable.toString();

                // Rules for the price text: empty is left as is, a lone "." is removed, and text
                // that fails the RegexUtil check loses its last character.
                if (length==0){
                    return;
                }
                else if (text.toString().equals(".")) {
                    int selEndIndex = Selection.getSelectionEnd(editable);

                    String actualText = text.substring(0, length - 1);

                    priceEdit.setText(actualText);

                    editable = priceEdit.getText();

                    int newLen = editable.length();

                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }

                    Selection.setSelection(editable, selEndIndex);

                    return;
                }

                // Only warns here; a value above 10 is rejected on publish.
                if (Double.valueOf(text) > 10 && !toastShown){
                    ToastUtil.show(getContext(), "单价最多10元");

                    toastShown = true;
                }

                // setText calls this watcher again with the shorter text, which is checked again
                // the same way.
                if (!RegexUtil.isOnlyPointNumberOne(text)) {
                    int selEndIndex = Selection.getSelectionEnd(editable);

                    String actualText = text.substring(0, length - 1);

                    priceEdit.setText(actualText);

                    editable = priceEdit.getText();

                    int newLen = editable.length();

                    if (selEndIndex > newLen) {
                        selEndIndex = editable.length();
                    }

                    Selection.setSelection(editable, selEndIndex);

                    return;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        priceEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    toastShown = false;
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
                // Drops the first inserted image whose path is no longer in the text
                int isDeleted = 0;

                int deleteIndex = 0;

                // Only the first tracked image missing from the text is handled in each callback.
                for (int i = 0; i < mediaSpans.size(); i++){
                    if (!s.toString().contains((String)mediaSpans.get(i).get("path"))){
                        isDeleted = 1;

                        deleteIndex = i;

                        break;
                    }
                }

                if (isDeleted != 0){
                    mediaSpans.remove(deleteIndex);

                    if (mediaSpans.size() == 0){
                        hasImages = false;
                    }
                    else {
                        hasImages = true;
                    }

                    // uploadImages is index-aligned with mediaSpans, so the same index names the
                    // dropped image's compressed file, which is deleted from disk.
                    File imageFile = new File(uploadImages.get(deleteIndex).get("image_path"));

                    if (imageFile.exists()){
                        imageFile.delete();
                    }

                    uploadImages.remove(deleteIndex);

                    // During a reset the content is emptied, so both lists are cleared at once
                    // instead of one entry per callback.
                    if (needsReset){
                        uploadImages.clear();

                        mediaSpans.clear();
                    }
                }
            }
        });

        backgroundHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the dimmed backdrop closes the media panel and removes the backdrop.
                hideMediaPanel();

                hideBackground();
            }
        });

        showSignEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the label toggles the checkbox, which then updates the label through its
                // own listener.
                Boolean isChecked = hasIntentUserBox.isChecked();

                hasIntentUserBox.setChecked(!isChecked);
            }
        });

        hasIntentUserBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The label shows its text only while the box is checked.
                if (isChecked){
                    showSignEdit.setText("显示");
                }
                else {
                    showSignEdit.setText("");
                }

            }
        });
    }

    public void initMediaFragment(){
        // The activity's bottom bar, hidden while the media panel is open.
        bottomLayout = mainActivity.getBottomBar();

        childFragmentManager = getChildFragmentManager();

        PushMediaSelectFragment pushMediaSelectFragment = new PushMediaSelectFragment();

        mediaContainer = (FrameLayout)rootView.findViewById(R.id.fragment_media_type_push);

        fragmentTransaction = childFragmentManager.beginTransaction();

        // Puts the media selection fragment into the panel container once, when the view is
        // created.
        fragmentTransaction.replace(R.id.fragment_media_type_push, pushMediaSelectFragment);

        fragmentTransaction.commit();
    }

    public void showMediaPanel(){
        // Posted to the UI thread so it can be called from any thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtils.hiddenKeyBoard(mainActivity, bottomLayout);

                bottomLayout.setVisibility(View.GONE);

                // Type 1 is RELATIVE_TO_SELF, so the panel slides up from one full height below
                // its place over 300 ms. fillAfter keeps it at its end position.
                TranslateAnimation translateAnimation = new TranslateAnimation(1, 0, 1, 0, 1, 1, 1, 0);

                translateAnimation.setDuration(300);

                translateAnimation.setFillAfter(true);

                mediaContainer.startAnimation(translateAnimation);

                mediaContainer.setVisibility(View.VISIBLE);

                mediaPanelShown = true;
            }
        });
    }

    public void hideMediaPanel(){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomLayout.setVisibility(View.VISIBLE);

                // The reverse slide, ending one own height below. The container is set GONE right
                // after the animation starts.
                TranslateAnimation translateAnimation = new TranslateAnimation(1, 0, 1, 0, 1, 0, 1, 1);

                translateAnimation.setDuration(300);

                translateAnimation.setFillAfter(false);

                mediaContainer.startAnimation(translateAnimation);

                mediaContainer.setVisibility(View.GONE);

                mediaPanelShown = false;
            }
        });
    }

    public void showBackground(){
        backgroundHolder.setVisibility(View.VISIBLE);

        // Fades the backdrop in from transparent over 300 ms.
        ValueAnimator anim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 0.0f, 1.0f);

        anim.setDuration(300);

        anim.start();
    }

    public void hideBackground(){
        ValueAnimator anim = ObjectAnimator.ofFloat(backgroundHolder, "alpha", 1.0f, 0.0f);

        anim.setDuration(300);

        anim.start();

        backgroundHolder.setVisibility(View.GONE);
    }

    public void showInputPanel(){
        // The content field gets focus first so that images inserted by insertImageSpan go to its
        // cursor.
        if (contentEdit.isFocused()){
            showMediaPanel();

            showBackground();
        }
        else {
            contentEdit.requestFocus();

            showMediaPanel();

            showBackground();


        }
    }

    public void pickMedia(int type){
        // Cases 1 and 2 add photos (album, camera); cases 3 and 4 add a video (gallery,
        // recording). Images and a video cannot be mixed, and only one video is allowed.
        switch (type){
            case 1:
                if (hasVideo){
                    Toast.makeText(mainActivity, "不可再选择图片", Toast.LENGTH_SHORT).show();

                    return;
                }
                else {
                    requestMediaPermission(MEDIA_TYPE_ALBUM);
                }

                break;
            case 2:
                if (hasVideo){
                    Toast.makeText(mainActivity, "不可再选择图片", Toast.LENGTH_SHORT).show();

                    return;
                }
                else {
                    requestMediaPermission(MEDIA_TYPE_PHOTO);
                }

                break;
            case 3:
                if (hasImages){
                    Toast.makeText(mainActivity, "不可再选择视频", Toast.LENGTH_SHORT).show();

                    return;
                }
                else if (!TextUtils.isEmpty(videoInfo.get("video"))){
                    Toast.makeText(mainActivity, "视频只可选择一个", Toast.LENGTH_SHORT).show();

                    return;
                }
                else {
                    requestMediaPermission(MEDIA_TYPE_VIDEO);
                }

                break;
            case 4:
                if (hasImages){
                    Toast.makeText(mainActivity, "不可再选择视频", Toast.LENGTH_SHORT).show();

                    return;
                }
                else if (!TextUtils.isEmpty(videoInfo.get("video"))){
                    Toast.makeText(mainActivity, "视频只可选择一个", Toast.LENGTH_SHORT).show();

                    return;
                }
                else {
                    requestMediaPermission(4);
                }

                break;
            default:
                break;
        }
    }

    private void requestMediaPermission(int mediaType){
        int requestCode;

        // 1009 opens the camera for video and 1008 for a photo. The code matters only when the
        // camera is opened.
        if (mediaType == 4){
            requestCode = 1009;
        }
        else {
            requestCode = 1008;
        }

        // Runtime permissions are requested only from API 23. Below that, only the camera probe
        // runs. The permission request code is mediaType + 10 (11 to 14). Because the request goes
        // through mainActivity, the result arrives at the activity.
        if (Build.VERSION.SDK_INT >= 23){
            // Album and video gallery need only storage. Photo and recording also need microphone
            // and camera.
            if (mediaType == MEDIA_TYPE_ALBUM || mediaType == MEDIA_TYPE_VIDEO){
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                    startMediaPicker(mediaType);
                }
                else {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType + 10);
                }
            }
            else {
                if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    openCamera(requestCode);
                }
                else {
                    ActivityCompat.requestPermissions(mainActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, mediaType + 10);
                }
            }
        }
        else {
            if (mediaType == MEDIA_TYPE_ALBUM || mediaType == MEDIA_TYPE_VIDEO){
                startMediaPicker(mediaType);
            }
            else {
                if (isCameraAvailable()){
                    openCamera(requestCode);
                }
            }
        }
    }

    public void openCamera(int requestCode){
        Intent intent = new Intent(mainActivity, CameraActivity.class);

        // The "type" extra selects picture or video in CameraActivity. Both kinds return
        // resultCode 1008, so onActivityResult tells them apart by this request code.
        if (requestCode == 1008){
            intent.putExtra("type", "picture");
        }

        if (requestCode == 1009){
            intent.putExtra("type", "video");
        }

        startActivityForResult(intent, requestCode);
    }

    public boolean isCameraAvailable() {
        Camera camera = null;

        boolean available;

        try {
            // Opening the camera and setting its parameters serves as a probe; any exception means
            // no usable camera.
            camera = Camera.open();
            camera.setParameters(camera.getParameters());
            available = true;
        } catch (Exception e) {
            available = false;
        }

        // The camera is released whenever it was opened, so the probe does not hold it.
        if (camera != null) {
            try {
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return available;
    }

    public void startMediaPicker(int mediaType){
        if (mediaType == MEDIA_TYPE_ALBUM){
            // At most 8 images in total. The current count is passed so the picker can limit the
            // rest.
            if (uploadImages.size()>=8){
                ToastUtil.show(getContext(), "最多上传8张");

                return;
            }

            Intent intent = new Intent(mainActivity, SelectStoreImageActivity.class );

            intent.putExtra("selected_images", uploadImages.size());

            startActivityForResult(intent, 1);
        }

        if (mediaType == MEDIA_TYPE_VIDEO){
            Intent intent = new Intent(mainActivity, SelectVideoActivity.class);

            // The result is matched by requestCode REQUEST_VIDEO, not by resultCode.
            startActivityForResult(intent, REQUEST_VIDEO);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each block checks its own resultCode (or requestCode) with non-null data, so only the
        // block for the returning screen runs.
        if (resultCode == 1 && data != null){
            // The doubles are stored as text, for example 116.4 becomes "116.4". A missing extra
            // gives "0.0".
            longitude = String.valueOf(data.getDoubleExtra("lon", 0));

            latitude = String.valueOf(data.getDoubleExtra("lat", 0));

            Log.i("lon", longitude + ":" + latitude);

            addressDesc = data.getStringExtra("address_desc");

            addressEdit.setText(addressDesc);
        }

        if (resultCode == 2 && data != null) {
            Bundle bundle = data.getExtras();

            pushMethod = "0";

            // The area list is replaced. Every entry but the last supplies a name, and the last
            // supplies coordinates and street.
            areaLevels  = (ArrayList<Map<String, String>>)bundle.get("nameAndCode");

            Log.i("nameAndCode", areaLevels.toString());

            String areaText = "";

            for (int i = 0; i<areaLevels.size(); i++){
                if (i!=areaLevels.size() - 1){
                    areaText += areaLevels.get(i).get("name") + " ";
                }
                else {
                    // Coordinates are taken only when the last entry has a longitude; otherwise
                    // the earlier ones stay.
                    if (!TextUtils.isEmpty(areaLevels.get(i).get("lng"))) {
                        longitude = areaLevels.get(i).get("lng");

                        latitude = areaLevels.get(i).get("lat");
                    }

                    street = areaLevels.get(i).get("street");
                }
            }

            if (TextUtils.isEmpty(areaText)){
                areaEdit.setText(areaText);
            }
            else {
                areaEdit.setText(areaText);
            }
        }

        if (resultCode == 3 && data != null) {
            // The ad type names are joined with trailing spaces for display; their codes are read
            // in submitAd.
            adTypes  = (ArrayList<HashMap<String, String>>) data.getExtras().get("firstAndSecondAdType");

            String adTypeText = "";

            for (int i = 0; i<adTypes.size(); i++){
                adTypeText += adTypes.get(i).get("adname") + " ";
            }

            adTypeEdit.setText(adTypeText);
        }

        if (resultCode == 4 && data != null){
            // hasImages is set before loadImages, so the new images go inline into the content
            // rather than into the grid.
            hasImages = true;

            hasVideo = false;

            Images images = (Images)data.getExtras().get("images");

            ArrayList<HashMap<String,String>> selectedImages = images.getmSelectPictrues();

            if (selectedImages != null){
                pickedImages.clear();

                pickedImages.addAll(selectedImages);

                loadImages(pickedImages);
            }
        }

        if (requestCode == REQUEST_VIDEO && data != null){
            hasVideo = true;

            hasImages = false;

            Video video = (Video)data.getExtras().get("video");

            ArrayList<HashMap<String ,String>> videos = video.getmSelectVideos();

            String videoPath = "";

            // Paths are concatenated, so the result is a usable path only when the picker returns
            // a single video.
            for (int i = 0; i<videos.size(); i++){
                videoPath += videos.get(i).get("video_path");

                videoDuration = videos.get(i).get("duration");
            }

            // The grid now shows only the video thumbnail.
            displayImages.clear();

            HashMap<String, String> image = new HashMap<>();

            videoThumbnail = VideoUtils.getVideoThumbnail(videoPath);

            // The thumbnail is saved under a timestamped name, then compressed at quality 70. Both
            // files are added to tempFiles so resetForm deletes them.
            String thumbPath = storageDir+"/xgg"+System.currentTimeMillis()+".jpg";

            tempFiles.add(thumbPath);

            VideoUtils.saveBitmapFile(videoThumbnail, thumbPath);

            String compressedPath = ImageUtils.compressByLibJpeg(thumbPath, 70);

            tempFiles.add(compressedPath);

            image.put("image_path", compressedPath);

            displayImages.add(image);

            imageAdapter.setData(displayImages);

            videoInfo.put("video", videoPath);

            // arg1 0 makes the handler hide the panel and backdrop and refresh the grid.
            Message finishMsg = new Message();

            finishMsg.arg1 = 0;

            handler.sendMessage(finishMsg);

            hideMediaPanel();

            hideBackground();

            compressFlag = "1";
        }

        if (resultCode == 7 && data != null){
            // A radius pick. The area text becomes the address name and the radius in metres, for
            // example "X 500米范围内".
            location = (HashMap<String, String>)data.getExtras().get("lngLatRadius");

            String areaText = location.get("addressName") + " " + location.get("radius") + "米范围内";

            areaEdit.setText(areaText);

            // areaLevels is rebuilt asynchronously from the coordinates by onRegeocodeSearched.
            LatLng latLng = new LatLng(Double.parseDouble(location.get("lat")), Double.parseDouble(location.get("lng")));

            reverseGeocode(latLng);

            pushMethod = "1";
        }

        if (resultCode == 8 && data != null){
            JobCodeSelect jobCodeSelect = (JobCodeSelect)data.getExtras().get("jobcode");

            List<HashMap<String, String>> selectedJobCode = new ArrayList<>();

            if (jobCodeSelect != null){
                // Without a job selection the list stays empty, and jobText and jobCode stay "".
                selectedJobCode = jobCodeSelect.getSelectedJobCode();
            }

            String sex = data.getStringExtra("sex");

            String startage = data.getStringExtra("startage");

            String endage = data.getStringExtra("endage");

            Log.i("sex", "sex:"+sex+";startage:"+startage+"endAge:"+endage);

            String jobText = "", jobCode = "";

            for (int i = 0; i < selectedJobCode.size(); i++){
                if (i!=selectedJobCode.size()-1){
                    jobText += selectedJobCode.get(i).get("jobname") + ",";

                    jobCode += selectedJobCode.get(i).get("jobcode") + ",";
                }
                else {
                    jobText += selectedJobCode.get(i).get("jobname");

                    jobCode += selectedJobCode.get(i).get("jobcode");
                }
            }

            String sexText = "", sexFlag = "", ageText = "";

            // "男" maps to "1" and "女" to "0"; anything else leaves the flag empty, and no sex part
            // is sent.
            if (sex.equals("男")){
                sexFlag = "1";
            }

            if (sex.equals("女")){
                sexFlag = "0";
            }

            if (sex.equals("")){
                sexText = "";
            }
            else {
                sexText = sex + " ";
            }

            // Age text by case: both ages give a range, only a start gives "N岁以上", only an end
            // gives "N岁以下". For example, start "20" alone gives "20岁以上 ".
            if (startage.equals("") && endage.equals("")){
                ageText = " ";
            }
            else if (!startage.equals("") && !endage.equals("")){
                ageText = "年龄"+startage+"到"+endage+ " ";
            }
            else if (!startage.equals("")){
                ageText = startage+"岁以上" + " ";
            }
            else {
                ageText = endage+"岁以下" + " ";
            }

            targetFilter = new HashMap<>();

            targetFilter.put("sex", sexFlag);

            targetFilter.put("startage", startage);

            targetFilter.put("endAge", endage);

            targetFilter.put("occupationId", jobCode);

            // Trimmed because the age text is a single space when no age was chosen; with no
            // choice at all the field shows "不限".
            if (TextUtils.isEmpty((sexText + ageText + jobText).trim())){
                targetEdit.setText("不限");
            }
            else {
                targetEdit.setText(sexText + ageText + jobText);
            }
        }

        // A single photo taken with the camera, added inline like album images.
        if (requestCode == 1008 && resultCode == 1008){
            hasImages = true;

            hasVideo = false;

            String imagePath = data.getStringExtra("imagePath");

            HashMap<String,String> photo = new HashMap<>();

            photo.put("image_path", imagePath);

            pickedImages.clear();

            pickedImages.add(photo);

            loadImages(pickedImages);

            hideMediaPanel();

            hideBackground();
        }

        // A recorded video. The camera returns a thumbnail path and the video path, and the grid
        // shows the thumbnail.
        if (requestCode == 1009 && resultCode == 1008){
            hasVideo = true;

            hasImages = false;

            String imagePath = data.getStringExtra("imagePath");

            String videoPath = data.getStringExtra("url");

            videoInfo.put("video", videoPath);

            // The duration in whole seconds, shown on the grid cell and sent as "videot".
            videoDuration = getVideoDuration(videoPath);

            HashMap<String, String> image = new HashMap<>();

            image.put("image_path", imagePath);

            videoThumbnail = BitmapFactory.decodeFile(imagePath);

            pickedImages.clear();

            pickedImages.add(image);

            // hasImages is false here, so loadImages removes the plus entry and puts the
            // compressed thumbnail into the grid.
            loadImages(pickedImages);

            hideMediaPanel();

            hideBackground();

            compressFlag = "0";
        }
    }

    public void insertImageFromPath(String imagePath){
        // Decodes the compressed file, shrinks it to 200x200 and inserts it at the content cursor
        // as a span whose text is the path.
        Uri imageUri = Uri.fromFile(new File(imagePath));

        Bitmap oldBitmap = BitmapFactory.decodeFile(imagePath);

        Uri uri = imageUri;

        Bitmap newBitmap = scaleBitmap(oldBitmap, 200, 200);

        SpannableString ss = createImageSpan(newBitmap, uri);

        insertImageSpan(ss, imagePath);
    }

    private SpannableString createImageSpan(Bitmap newBitmap, Uri uri) {
        // The span's text is the file path itself, so the content string contains the path, and
        // the watcher, preview and submit code find images by searching for it.
        String str = uri.getPath();

        SpannableString ss = new SpannableString(str);

        ImageSpan imageSpan = new ImageSpan(mainActivity, newBitmap);

        ss.setSpan(imageSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    private void insertImageSpan(SpannableString ss, String url) {
        Editable editable = contentEdit.getText();

        int selectIndex = contentEdit.getSelectionStart();

        editable.insert(selectIndex, ss);

        // setText runs the content watcher before the new span is recorded. All earlier paths are
        // still present then, so nothing is dropped.
        contentEdit.setText(editable);

        contentEdit.setSelection(selectIndex + ss.length());

        int index = mediaSpans.size();

        int isImageRepeated = 0;

        // Finds the first tracked image whose path appears at or after the cursor, and inserts the
        // new entry before it so the list stays in text order.
        String editContent = editable.toString().substring(selectIndex);

        for (int i = 0; i < mediaSpans.size(); i++){
            if (!editContent.equals("")){
                if (editContent.contains((String)mediaSpans.get(i).get("path"))){
                    index = i;

                    isImageRepeated = 1;

                    break;
                }
            }
        }

        HashMap<String, Object> imageSpan = new HashMap<>();

        imageSpan.put("start", selectIndex);

        // The end is inclusive. For example, a 30-character path inserted at 5 gives start 5 and
        // end 34.
        imageSpan.put("end", selectIndex+ss.length() - 1);

        imageSpan.put("path", url);

        mediaSpans.add(index, imageSpan);

        // Precondition: the image being inserted is the last entry of uploadImages, because
        // loadImages appends it just before this call, in the same main-thread runnable. It is
        // moved to the span's index so mediaSpans and uploadImages stay index-aligned.
        if (isImageRepeated != 0) {
            uploadImages.remove(uploadImages.size() - 1);

            HashMap<String, String> image = new HashMap<>();

            image.put("image_path", url);

            uploadImages.add(index, image);
        }
    }

    /**
     * Scales each axis on its own, so the aspect ratio is not kept. For example, 400x800 gets
     * scales 0.5 and 0.25 and becomes 200x200.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int width = origin.getWidth();

        int height = origin.getHeight();

        Matrix matrix = new Matrix();

        float scaleWidth = ((float) newWidth) / width;

        float scaleHeight = ((float) newHeight) / height;

        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    public void deleteImage(int position){
        // Only the video case changes the data: the thumbnail file is deleted, the plus entry
        // takes its place and the video path is cleared. Otherwise the grid is only refreshed.
        compressFlag = "0";

        if (hasVideo){
            hasVideo = false;

            File file = new File(displayImages.get(position).get("image_path"));

            if (file.exists()){
                file.delete();
            }

            displayImages.remove(position);

            HashMap<String, String> plusSign = new HashMap<>();

            plusSign.put("image_path", "upload/constant/plus.png");

            displayImages.add(plusSign);

            videoInfo.clear();
        }

        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Draws the media grid from the list it was given, either the plus entry or a video thumbnail.
     */
    class ImageGridAdapter extends BaseAdapter {
        private ArrayList<HashMap<String, String>> data;

        public ImageGridAdapter() {
            this.data = new ArrayList<>();
        }

        public void setData(ArrayList<HashMap<String, String>> data) {
            // Keeps the caller's list, so later changes to that list show after
            // notifyDataSetChanged.
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is inflated on every call, so convertView is never reused.
            View item = View.inflate(mainActivity, R.layout.image_relative, null);

            ImageView imageButton = (ImageView) item.findViewById(R.id.iv_upload_image);

            ImageView playButton = (ImageView)item.findViewById(R.id.iv_player);

            TextView duration = (TextView)item.findViewById(R.id.tv_duration);

            // In video mode the cell loads the local thumbnail without disk caching, and shows a
            // delete button, play icon and duration.
            if (hasVideo){
                ImageButton videoDelete = (ImageButton) item.findViewById(R.id.iv_delete);

                videoDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteImage(position);
                    }
                });

                videoDelete.setVisibility(View.VISIBLE);

                Glide.with(mainActivity.getApplicationContext())
                        .load(data.get(position).get("image_path"))
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .into(imageButton);

                playButton.setVisibility(View.VISIBLE);

                duration.setVisibility(View.VISIBLE);

                duration.setText(videoDuration);
            }
            else {
                // Otherwise the entry is a server-relative path, such as the plus entry. Its URL
                // is the server address plus the path, with the plus drawable while loading or on
                // error.
                Glide.with(mainActivity.getApplicationContext())
                        .load(ConstantValue.serverUrl + File.separator + data.get(position).get("image_path"))
                        .placeholder(R.drawable.plus)
                        .error(R.drawable.plus)
                        .into(imageButton);

                playButton.setVisibility(View.GONE);

                duration.setVisibility(View.GONE);
            }

            RelativeLayout.LayoutParams imageBtnLayoutParams = (RelativeLayout.LayoutParams)imageButton.getLayoutParams();

            // Four cells per row after 45 dp of spacing. At 1080 px width and density 3, the
            // height is (1080 - 135) / 4 = 236 px.
            imageBtnLayoutParams.height = (screenWidth - (int)(45*screenDensity)) / 4;

            return item;
        }
    }

    /**
     * Rewrites each entry's image_path in place through resolveLocalPath, so the returned list
     * holds the same maps as the input.
     */
    public ArrayList<HashMap<String, String>> resolveImagePaths(ArrayList<HashMap<String,String>> pickedImages){
        ArrayList<HashMap<String, String>> newPaths = new ArrayList<>();

        for (int i = 0; i < pickedImages.size(); i++){
            HashMap<String,String> image = pickedImages.get(i);

            String newPath = resolveLocalPath(pickedImages.get(i).get("image_path"));

            image.put("image_path", newPath);

            newPaths.add(image);
        }

        return newPaths;
    }

    private String resolveLocalPath(String path){
        // The text after "external" is appended to the external storage root. For example,
        // "x/external/a.jpg" becomes "<root>/a.jpg".
        if (path.contains("external")){
            return Environment.getExternalStorageDirectory()+path.split("external")[1];
        }

        if (path.contains("nal_files")){
            return mainActivity.getExternalFilesDir(null)+path.split("nal_files")[1];
        }

        // Paths containing neither marker map to an empty string.
        return "";
    }

    public String getVideoDuration(String videoPath){
        MediaPlayer player = new MediaPlayer();

        try {
            // Failure of setDataSource or prepare is only logged, and the duration is read anyway.
            player.setDataSource(videoPath);

            player.prepare();
        }
        catch (IOException e){
            e.printStackTrace();
        }

        // Milliseconds divided as integers give whole seconds. For example, 65432 ms gives "65".
        String duration = String.valueOf(player.getDuration()/1000);

        player.release();

        return duration;
    }

    /**
     * A static class holding weak references, so pending messages do not keep the fragment alive.
     */
    public static class PushHandler extends Handler {
        private WeakReference<PushAdFragment> fragmentRef;

        private WeakReference<MainActivity> activityRef;

        public PushHandler(PushAdFragment fragment, MainActivity activity){
            fragmentRef = new WeakReference<>(fragment);

            activityRef = new WeakReference<MainActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            PushAdFragment fragment = fragmentRef.get();

            // arg1 0 is sent after media loads and refreshes the grid. arg1 1 resets the form and
            // shows a success toast.
            if (msg.arg1 == 0){
                fragment.hideMediaPanel();

                fragment.hideBackground();

                fragment.getImageAdapter().notifyDataSetChanged();
            }

            if (msg.arg1 == 1){
                // needsReset is set before resetForm so that emptying the content also clears the
                // inline image lists.
                fragment.needsReset = true;

                fragment.resetForm();

                Toast.makeText(fragment.getActivity(), "发布成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void loadImages(ArrayList<HashMap<String,String>> pickedImages){
        // In image mode the plus entry stays; otherwise the last grid entry (the plus) is removed
        // to make room for the loaded thumbnail.
        if (!hasImages){
            displayImages.remove(displayImages.size() - 1);
        }

        // Compression runs off the main thread; each result is posted back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i<pickedImages.size(); i++){
                    final String oldPath = pickedImages.get(i).get("image_path");

                    if (Build.VERSION.SDK_INT >= 24){
                        // Each image is compressed at quality 70.
                        final String imagePath = ImageUtils.compressByLibJpeg(oldPath, 70);

                        final HashMap<String,String> image = new HashMap<>();

                        image.put("image_path", imagePath);

                        // The lists, the grid's data and the inline insertion belong to the main
                        // thread, so they are changed there. The uploadImages entry is added first
                        // on that thread, which insertImageSpan relies on.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tempFiles.add(imagePath);

                                // In image mode the file is added to uploadImages before
                                // insertImageFromPath, which moves that last entry when the image
                                // lands before existing ones.
                                if (hasImages){
                                    uploadImages.add(image);

                                    insertImageFromPath(imagePath);
                                }
                                else {
                                    displayImages.add(image);
                                }
                            }
                        });
                    }
                    else {
                        final String imagePath = ImageUtils.compressByLibJpeg(oldPath, 70);

                        final HashMap<String,String> image = new HashMap<>();

                        image.put("image_path", imagePath);

                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tempFiles.add(imagePath);

                                if (hasImages){
                                    uploadImages.add(image);

                                    insertImageFromPath(imagePath);
                                }
                                else {
                                    displayImages.add(image);
                                }
                            }
                        });
                    }
                }

                // Posted after all the per-image runnables. The main thread runs posts in order,
                // so the grid is set only after every image has been handled.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Inline images live in the content, so in image mode the grid shows only
                        // the plus entry; otherwise it shows displayImages.
                        if (hasImages){
                            HashMap<String, String> plusSign = new HashMap<>();

                            plusSign.put("image_path", "upload/constant/plus.png");

                            ArrayList<HashMap<String, String>> newDisplay = new ArrayList<>();

                            newDisplay.add(plusSign);

                            imageAdapter.setData(newDisplay);

                            // The grid refresh goes through handler, which was created in
                            // onCreateView on the main thread.
                            Message finishMsg = new Message();

                            finishMsg.arg1 = 0;

                            handler.sendMessage(finishMsg);
                        }
                        else {
                            imageAdapter.setData(displayImages);

                            Message finishMsg = new Message();

                            finishMsg.arg1 = 0;

                            handler.sendMessage(finishMsg);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Checks login, the image count and the in-flight flag, then builds the multipart form and
     * posts it. The endpoint depends on whether a video, images or nothing is attached.
     */
    public void submitAd(HashMap<String, String> formData){
        String token = SpUtils.getString(getContext(), "token", "");

        String accessToken = CommonUtils.makeAccessToken();

        // A user who is not logged in gets a dialog offering the login screen, and nothing is
        // sent.
        if (!CommonUtils.checkLoginNoNotice(mainActivity)){
            AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);

            builder.setTitle("您还没有登录呢");

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setPositiveButton("前去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(mainActivity, LoginActivity.class);

                    intent.putExtra("from", "push_ad");

                    mainActivity.startActivity(intent);
                }
            });

            builder.create().show();

            return;
        }

        if (uploadImages.size() > 8){
            ToastUtil.show(getContext(), "图片一次最多上传8张");

            return;
        }

        if (submitting){
            return;
        }

        submitting = true;

        progressLayout.setVisibility(View.VISIBLE);

        String userId = SpUtils.getString(getContext(), "userid", "");

        String name = SpUtils.getString(getContext(), "nickname", "");

        // When no area is stored, nine zeros are sent.
        String belongArea = SpUtils.getString(getContext(), "belongArea", "000000000");

        // The HTTP helper is created on first use and then shared with removeUserToken and
        // deleteAd.
        if (httpUtil == null){
            httpUtil = new OkHttpUtil(mainActivity);
        }

        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        String url = "";

        String serverUrl = ConstantValue.serverUrl;

        // Video first: the video and its thumbnail are both sent under "file", followed by
        // duration, size, dimensions and the compress flag.
        if (videoInfo.size() > 0){
            url = serverUrl + "/ad/stickAdFileVideo.do";

            File videoFile = new File(videoInfo.get("video"));

            RequestBody videoBody = RequestBody.create(MediaType.parse("application/octet-stream"), videoFile);

            formBuilder.addFormDataPart("file", videoFile.getName(), videoBody);

            int originWidth = videoThumbnail.getWidth();

            int originHeight = videoThumbnail.getHeight();

            File imageFile = new File(displayImages.get(0).get("image_path"));

            RequestBody imageBody = RequestBody.create(MediaType.parse("image/*"), imageFile);

            formBuilder.addFormDataPart("file", imageFile.getName(), imageBody);

            formBuilder.addFormDataPart("videot", videoDuration);

            formBuilder.addFormDataPart("videow", String.valueOf(originWidth));

            formBuilder.addFormDataPart("videoh", String.valueOf(originHeight));

            formBuilder.addFormDataPart("videoSize", VideoUtils.getVideoSize(videoInfo.get("video")));

            formBuilder.addFormDataPart("compress", compressFlag);
        }
        else {
            // Otherwise each compressed inline image is a "file" part, in span order; with no
            // media the plain endpoint is used.
            if (uploadImages.size() > 0){
                url = serverUrl + "/ad/stickAdFile.do";

                for (int i = 0; i<uploadImages.size(); i++){
                    File file = new File(uploadImages.get(i).get("image_path"));

                    RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);

                    formBuilder.addFormDataPart("file", file.getName(), body);
                }
            }
            else {
                url = serverUrl + "/ad/stickAd.do";
            }
        }

        // Inline image paths are sent as the server's image placeholder
        for (int i = 0; i < mediaSpans.size(); i++){
            String imagePath = (String)mediaSpans.get(i).get("path");

            formData.put("content", formData.get("content").replace(imagePath, "|ggxm|xggimagedxc|ggxm|"));
        }

        // The length check runs after the replacement, so it counts placeholders, not file paths.
        // Only here is submitting cleared before any request is made.
        if (formData.get("content").length() >= 1000){
            submitting = false;

            progressLayout.setVisibility(View.GONE);

            ToastUtil.show(getContext(), "内容长度不能超过1000个字");

            return;
        }

        formBuilder.addFormDataPart("title", formData.get("title"));

        formBuilder.addFormDataPart("content", formData.get("content"));

        formBuilder.addFormDataPart("tel", formData.get("tel"));

        formBuilder.addFormDataPart("address", formData.get("address"));

        // The lon/lat/radius parts exist only after a radius pick; storeLon/storeLat are always
        // sent.
        if (location != null){
            formBuilder.addFormDataPart("lon", location.get("lng"));

            formBuilder.addFormDataPart("lat", location.get("lat"));

            formBuilder.addFormDataPart("radius", location.get("radius"));
        }

        formBuilder.addFormDataPart("storeLon", longitude);

        formBuilder.addFormDataPart("storeLat", latitude);

        if (targetFilter != null){
            // Each audience part is sent only when it has a value.
            if (!TextUtils.isEmpty(targetFilter.get("startage"))){
                formBuilder.addFormDataPart("agestart", targetFilter.get("startage"));
            }

            if (!TextUtils.isEmpty(targetFilter.get("endAge"))){
                formBuilder.addFormDataPart("ageend", targetFilter.get("endAge"));
            }

            if (!TextUtils.isEmpty(targetFilter.get("sex"))){
                formBuilder.addFormDataPart("sex", targetFilter.get("sex"));
            }

            if (!TextUtils.isEmpty(targetFilter.get("occupationId"))) {
                formBuilder.addFormDataPart("job_id", targetFilter.get("occupationId"));
            }
        }

        formBuilder.addFormDataPart("price", formData.get("price"));

        formBuilder.addFormDataPart("number", formData.get("number"));

        formBuilder.addFormDataPart("status", "2");

        formBuilder.addFormDataPart("ispush", "1");

        formBuilder.addFormDataPart("belongArea", belongArea);

        formBuilder.addFormDataPart("pushmethod", pushMethod);

        formBuilder.addFormDataPart("ispayed", "2");

        // For three types the parts are "type", "secondtype" and "secondtype1".
        if (adTypes!=null){
            for (int i = 0; i < adTypes.size(); i++){
                if (i == 0){
                    formBuilder.addFormDataPart("type", adTypes.get(i).get("adtype"));
                }
                else if (i == 1){
                    formBuilder.addFormDataPart("secondtype", adTypes.get(i).get("adtype"));
                }
                else {
                    formBuilder.addFormDataPart("secondtype" + (i-1), adTypes.get(i).get("adtype"));
                }
            }
        }

        String publishAreaName = "";

        // Two levels send country (when the first code is nine zeros) or province. Three send
        // province and city, four add district, and five add town. The names are joined without
        // separators into publishAreaName.
        if (areaLevels != null){
            if (areaLevels.size() == 2){
                if (areaLevels.get(0).get("code").equals("000000000")){
                    formBuilder.addFormDataPart("country", areaLevels.get(0).get("code"));
                }
                else {
                    formBuilder.addFormDataPart("province", areaLevels.get(0).get("code"));
                }
            }
            else if (areaLevels.size() == 3){
                formBuilder.addFormDataPart("province", areaLevels.get(0).get("code"));

                publishAreaName += areaLevels.get(0).get("name");

                formBuilder.addFormDataPart("city", areaLevels.get(1).get("code"));

                publishAreaName += areaLevels.get(1).get("name");
            }
            else if (areaLevels.size() == 4){
                formBuilder.addFormDataPart("province", areaLevels.get(0).get("code"));

                publishAreaName += areaLevels.get(0).get("name");

                formBuilder.addFormDataPart("city", areaLevels.get(1).get("code"));

                publishAreaName += areaLevels.get(1).get("name");

                formBuilder.addFormDataPart("district", areaLevels.get(2).get("code"));

                publishAreaName += areaLevels.get(2).get("name");
            }
            else if (areaLevels.size() == 5){
                formBuilder.addFormDataPart("province", areaLevels.get(0).get("code"));

                publishAreaName += areaLevels.get(0).get("name");

                formBuilder.addFormDataPart("city", areaLevels.get(1).get("code"));

                publishAreaName += areaLevels.get(1).get("name");

                formBuilder.addFormDataPart("district", areaLevels.get(2).get("code"));

                publishAreaName += areaLevels.get(2).get("name");

                formBuilder.addFormDataPart("town", areaLevels.get(3).get("code"));

                publishAreaName += areaLevels.get(3).get("name");
            }
        }

        formBuilder.addFormDataPart("user_id", userId);

        formBuilder.addFormDataPart("token", token);

        formBuilder.addFormDataPart("nickname", name);

        formBuilder.addFormDataPart("publishAreaName", publishAreaName);

        if (hasIntentUserBox.isChecked()){
            formBuilder.addFormDataPart("has_intent_user", "1");
        }
        else {
            formBuilder.addFormDataPart("has_intent_user", "0");
        }

        // The callbacks clear the in-flight flag so the user can publish again.
        httpUtil.postForm(url, formBuilder, userId, accessToken, new OkHttpUtil.HttpCallBack(mainActivity) {
            @Override
            public void onError(String error) {
                submitting = false;

                progressLayout.setVisibility(View.GONE);

                ToastUtil.show(PushAdFragment.this.getContext(), "发布失败，请稍后重试！");
            }

            @Override
            public void onSuccessData(String data) {
                submitting = false;

                BaseResult baseResult = CommonUtils.getGson().fromJson(data, BaseResult.class);

                // Status 1 opens the copies dialog, calls removeUserToken and sets needsReset.
                // Status -1 asks the user to log in again, and status 0 shows the server's
                // message.
                if (baseResult.status == 1){
                    showSelectNumberDialog(data);

                    removeUserToken();

                    needsReset = true;
                }

                if (baseResult.status == -1){
                    progressLayout.setVisibility(View.GONE);

                    ToastUtil.show(PushAdFragment.this.getContext(), "验证失败，请重新登录");
                }

                if (baseResult.status == 0){
                    progressLayout.setVisibility(View.GONE);

                    ToastUtil.show(PushAdFragment.this.getContext(), baseResult.msg);
                }
            }
        });
    }

    /**
     * Reads the server's matched and selected user counts and shows a dialog. Confirming goes to
     * payment; cancelling deletes the created ad.
     */
    public void showSelectNumberDialog(String data){
        int finalNumber;

        Gson gson = new Gson();

        AdDetail adDetail = gson.fromJson(data, AdDetail.class);

        // The copies paid for are the smaller of the requested count and the server's selected
        // count. For example, 50 requested with 30 selected gives 30.
        if (Integer.parseInt(formData.get("number")) >= adDetail.selectNumber){
            finalNumber = adDetail.selectNumber;
        }
        else {
            finalNumber = Integer.parseInt(formData.get("number"));
        }

        int total = adDetail.totalNumber;

        int selectNumber = adDetail.selectNumber;

        if (adDetail.status == 1){
            final AlertDialog dialog = new AlertDialog.Builder(mainActivity).create();

            View view = View.inflate(mainActivity, R.layout.dialog_select_number, null);

            dialog.setView(view);

            dialog.setCanceledOnTouchOutside(false);

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    // Any dismissal clears needsReset, so cancelling keeps the form as it is.
                    needsReset = false;
                }
            });

            TextView detailTv = (TextView)view.findViewById(R.id.tv_select_number);

            TextView cancel = (TextView)view.findViewById(R.id.tv_cancel);

            TextView sure = (TextView)view.findViewById(R.id.tv_sure);

            // The wording differs when more users matched than were selected.
            if (total > selectNumber){
                detailTv.setText("符合条件的用户一共有"+ total +"个用户，随机为您选出"+selectNumber+"个用户");
            }
            else {
                detailTv.setText("符合条件的用户一共有"+ total +"个用户，为您选出"+selectNumber+"个用户");
            }

            dialog.show();

            // With nothing to pay for, the confirm button is hidden.
            if (finalNumber == 0){
                sure.setVisibility(View.INVISIBLE);
            }
            else {
                final int adNumber = finalNumber;

                sure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The form is reset before payment, with needsReset set so the inline
                        // image lists are cleared too.
                        needsReset = true;

                        resetForm();

                        dialog.dismiss();

                        goToPay(adDetail.data.ad_id, adNumber);
                    }
                });
            }

            final int cancelNumber = finalNumber;

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A created ad is deleted only when there was something to pay for.
                    if (cancelNumber != 0){
                        deleteAd(adDetail.data.ad_id);
                    }

                    dialog.dismiss();
                }
            });
        }

        // The progress overlay is hidden even when the status is not 1 and no dialog appears.
        progressLayout.setVisibility(View.GONE);
    }

    public void resetForm(){
        // Deletes the temporary files and clears media state and most fields. Area, location,
        // phone and pushMethod keep their values.
        compressFlag = "0";

        for (int i = 0; i<tempFiles.size(); i++){
            File file = new File(tempFiles.get(i));

            if (file.exists()){
                file.delete();
            }
        }

        tempFiles.clear();

        displayImages.clear();

        videoInfo.clear();

        pendingImages.clear();

        HashMap<String,String> plus = new HashMap<>();

        plus.put("image_path", "upload/constant/plus.png");

        displayImages.add(plus);

        imageAdapter.setData(displayImages);

        titleEdit.setText("");

        // Emptying the content runs its watcher, which clears the inline image lists while
        // needsReset is true.
        contentEdit.setText("");

        addressEdit.setText("");

        numberEdit.setText("");

        priceEdit.setText("");

        targetEdit.setText("");

        adTypes = null;

        targetFilter = null;

        adTypeEdit.setText("");

        hasIntentUserBox.setChecked(false);

        imageAdapter.notifyDataSetChanged();

        progressLayout.setVisibility(View.GONE);

        hasImages = false;

        hasVideo = false;

        latitude = "0";

        longitude = "0";

        // onResume is called directly so whatever it does runs again for the empty form.
        onResume();

        // Cleared last, after the content watcher has run.
        needsReset = false;
    }

    public void removeUserToken(){
        // Sends a GET request with the user id to the token removal endpoint; both outcomes are
        // only logged.
        String servertUrl = ConstantValue.serverUrl + "/token/removeUserToken.do";

        String userId = SpUtils.getString(getContext(), "userid", "");

        if (httpUtil == null){
            httpUtil = new OkHttpUtil(mainActivity);
        }

        httpUtil.get(servertUrl, userId, new OkHttpUtil.HttpCallBack(mainActivity) {
            @Override
            public void onError(String error) {
                Log.i("error", error);
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
            }
        });
    }

    public void goToPay(String ad_id, int finalNumber){
        // Opens payment with the unit price, ad id and copy count as text, under request code 7.
        Intent intent = new Intent(mainActivity, PayActivity.class);

        intent.putExtra("price", formData.get("price"));

        intent.putExtra("ad_id", ad_id);

        intent.putExtra("number", ""+finalNumber);

        startActivityForResult(intent, 7);
    }

    public void deleteAd(String ad_id){
        // Posts the ad id, user id and token to the delete endpoint. The outcome is not used.
        String userId = SpUtils.getString(getContext(), "userid", "");

        String token = SpUtils.getString(getContext(), "token", "");

        String servertUrl = ConstantValue.serverUrl + "/ad/deleteAd.do";

        if (httpUtil == null){
            httpUtil = new OkHttpUtil(mainActivity);
        }

        MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        formBuilder.addFormDataPart("ad_id", ad_id);

        formBuilder.addFormDataPart("user_id", userId);

        formBuilder.addFormDataPart("token", token);

        httpUtil.postForm(servertUrl, formBuilder, new OkHttpUtil.HttpCallBack(mainActivity) {
            @Override
            public void onError(String error) {

            }

            @Override
            public void onSuccessData(String data) {

            }
        });
    }

    public void reverseGeocode(LatLng latLng){
        // Starts an async reverse geocode. The result comes to onRegeocodeSearched because this
        // fragment is the listener.
        GeocodeSearch geocodeSearch = new GeocodeSearch(mainActivity);

        geocodeSearch.setOnGeocodeSearchListener(this);

        RegeocodeQuery query = new RegeocodeQuery(AMapUtil.convertToLatLonPoint(latLng),
                500, "autonavi");

        geocodeSearch.getFromLocationAsyn(query);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // A missing result or area code leaves the previous areaLevels unchanged.
        if (regeocodeResult == null || regeocodeResult.getRegeocodeAddress() == null
                || TextUtils.isEmpty(regeocodeResult.getRegeocodeAddress().getAdCode())){
            return;
        }

        int adCode = Integer.parseInt(regeocodeResult.getRegeocodeAddress().getAdCode());

        areaLevels = new ArrayList<>();

        HashMap<String,String> provinceMap = new HashMap<>();

        // Integer arithmetic pads to nine digits. For adCode 110105 the province is 110000000, the
        // city 110100000 and the district 110105000.
        int provinceCode = (adCode/10000)*10000000;

        provinceMap.put("name", regeocodeResult.getRegeocodeAddress().getProvince());

        provinceMap.put("code", String.valueOf(provinceCode));

        areaLevels.add(provinceMap);

        HashMap<String,String> cityMap = new HashMap<>();

        int cityCode = (adCode/100)*100000;

        cityMap.put("name", regeocodeResult.getRegeocodeAddress().getCity());

        cityMap.put("code", String.valueOf(cityCode));

        areaLevels.add(cityMap);

        HashMap<String,String> areaMap = new HashMap<>();

        areaMap.put("name", regeocodeResult.getRegeocodeAddress().getDistrict());

        areaMap.put("code", String.valueOf(adCode*1000));

        areaLevels.add(areaMap);
    }

    /**
     * The body is empty; only reverse lookups are started here.
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }
}
