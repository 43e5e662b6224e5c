/*
 * Loads the stored profile into the form and lets the user replace the avatar, area and job
 * through three picker screens. Each picker is started with "from" set to "userInfo" and answers
 * through onActivityResult, which fills iconPath, district and jobIds. saveUserInfo checks
 * nickname, district and job before any request and posts everything as one multipart form. It
 * writes to SpUtils only after the server answers with status 1, so a failed save leaves the
 * stored profile unchanged.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.customview.MyCornerImageview;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.JobCodeSelect;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 完善个人信息界面: nickname, description, avatar, area and job. A saved profile is complete, so
 * the caller gets result code 2 with "status" true and the wallet may withdraw.
 */
public class UserInfoActivity extends AppCompatActivity {
    /**
     * These are the request codes for the three pickers. onActivityResult branches on the result
     * code, so REQUEST_AREA and REQUEST_JOB are also compared against the codes that the area and
     * job pickers answer with.
     */
    private static final int REQUEST_ICON = 1;
    private static final int REQUEST_AREA = 3;
    private static final int REQUEST_JOB = 4;

    private RelativeLayout backLayout;
    private TextView finishedText;
    private MyCornerImageview iconView;
    private TextView phoneText;
    private EditText nicknameEdit;
    private EditText descriptionEdit;
    private TextView areaText;
    private TextView jobText;
    /**
     * Built on the first save and reused for later ones.
     */
    private OkHttpUtil httpUtil;
    /**
     * The clipped avatar, uploaded with the profile; null keeps the present one.
     */
    private String iconPath;
    /**
     * District code, stored as "belongArea" like the one login stores.
     */
    private String district;
    /**
     * Chosen job codes, comma-joined as push targeting sends them. A save keeps them, the shown
     * job names and area names under "jobIds", "jobNames" and "areaName" + the user id, so that
     * the next opening shows this user's own.
     */
    private String jobIds = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        initViews();
        bindListeners();
    }

    public void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        finishedText = (TextView) findViewById(R.id.tv_finished);
        iconView = (MyCornerImageview) findViewById(R.id.iv_icon);
        phoneText = (TextView) findViewById(R.id.tv_phone);
        nicknameEdit = (EditText) findViewById(R.id.et_nickname);
        descriptionEdit = (EditText) findViewById(R.id.et_description);
        areaText = (TextView) findViewById(R.id.tv_area);
        jobText = (TextView) findViewById(R.id.tv_job);

        // The phone is not editable here; it is shown through CommonUtils.changePhoneMiddleToHide
        // instead of raw.
        phoneText.setText(CommonUtils.changePhoneMiddleToHide(SpUtils.getString(getApplicationContext(), "phone", "")));
        nicknameEdit.setText(SpUtils.getString(getApplicationContext(), "nickname", ""));
        descriptionEdit.setText(SpUtils.getString(getApplicationContext(), "description", ""));
        // district starts from the stored belongArea, so a user who already has one can save
        // without opening the area picker again. The same holds for jobIds below.
        district = SpUtils.getString(getApplicationContext(), "belongArea", "");
        String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        // Area and job names are keyed by the user id, so another account's choices on the same
        // device are not shown. A user id with nothing stored reads empty strings.
        areaText.setText(SpUtils.getString(getApplicationContext(), "areaName" + userId, ""));
        jobIds = SpUtils.getString(getApplicationContext(), "jobIds" + userId, "");
        jobText.setText(SpUtils.getString(getApplicationContext(), "jobNames" + userId, ""));
        // Both Glide caches are skipped, so the avatar is fetched from the server path on each
        // opening and a newly uploaded icon shows. A failed load falls back to the xgg drawable.
        Glide.with(this).load(ConstantValue.serverUrl + "/upload/icon/" + userId + ".png")
                .asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                .error(R.drawable.xgg).into(iconView);
    }

    public void bindListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, SelectStoreImageActivity.class);
                // "from" tells each picker to answer in this screen's own form.
                intent.putExtra("from", "userInfo");
                startActivityForResult(intent, REQUEST_ICON);
            }
        });
        areaText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, AdAreaSelectActivity.class);
                intent.putExtra("from", "userInfo");
                startActivityForResult(intent, REQUEST_AREA);
            }
        });
        jobText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserInfoActivity.this, SelectJobActivity.class);
                intent.putExtra("from", "userInfo");
                startActivityForResult(intent, REQUEST_JOB);
            }
        });
        finishedText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUserInfo();
            }
        });
    }

    /**
     * Dispatch is on the result code: 1 the clipped avatar, 3 the area list (province, city,
     * district[, town] maps with "name" and "code"), 4 the chosen jobs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picker closed without a choice returns no data; returning here keeps every field as it
        // was.
        if (data == null) {
            return;
        }
        // RESULT_FIRST_USER is 1, the clipper's answer. The clipped file path is kept for upload
        // and shown from disk, with caches skipped.
        if (resultCode == RESULT_FIRST_USER) {
            iconPath = data.getStringExtra("clipImagePath");
            Glide.with(this).load(new File(iconPath)).asBitmap().centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(iconView);
        }
        if (resultCode == REQUEST_AREA) {
            List<Map<String, String>> areas = (List<Map<String, String>>) data.getExtras().get("nameAndCode");
            // Each name gets a trailing space: names A, B and C give "A B C ". That exact text is
            // later stored as areaName.
            String names = "";
            for (int i = 0; i < areas.size(); i++) {
                names += areas.get(i).get("name") + " ";
            }
            // The picker submits for this screen only from the district level down, so index 2 is
            // the district.
            district = areas.get(2).get("code");
            areaText.setText(names);
        }
        if (resultCode == REQUEST_JOB) {
            JobCodeSelect jobCodeSelect = (JobCodeSelect) data.getExtras().get("jobcode");
            List<HashMap<String, String>> jobs = jobCodeSelect.getSelectedJobCode();
            List<String> codes = new ArrayList<>();
            String names = "";
            for (int i = 0; i < jobs.size(); i++) {
                codes.add(jobs.get(i).get("jobcode"));
                names += jobs.get(i).get("jobname") + " ";
            }
            // Codes are joined in list order: job codes 12 and 30 give "12,30", which is sent as
            // job_id.
            jobIds = TextUtils.join(",", codes);
            jobText.setText(names);
        }
    }

    public void saveUserInfo() {
        // Kept final so the callback stores exactly the values that were sent.
        final String nickname = nicknameEdit.getText().toString().trim();
        final String description = descriptionEdit.getText().toString().trim();
        // Checks run nickname, then district, then job. The first failure shows its toast and
        // nothing is sent.
        if (TextUtils.isEmpty(nickname)) {
            ToastUtil.show(getApplicationContext(), "昵称不能为空");
            return;
        }
        if (TextUtils.isEmpty(district)) {
            ToastUtil.show(getApplicationContext(), "请选择所在地区");
            return;
        }
        if (TextUtils.isEmpty(jobIds)) {
            ToastUtil.show(getApplicationContext(), "请选择职业");
            return;
        }
        // Final because the callback builds the per-user keys from it.
        final String userId = SpUtils.getString(getApplicationContext(), "userid", "");
        String token = SpUtils.getString(getApplicationContext(), "token", "");
        String url = ConstantValue.serverUrl + "/user/updateUserInfo.do";
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("user_id", userId);
        builder.addFormDataPart("token", token);
        builder.addFormDataPart("nickname", nickname);
        builder.addFormDataPart("mydescription", description);
        builder.addFormDataPart("district", district);
        builder.addFormDataPart("job_id", jobIds);
        // Without a newly clipped avatar no file part is sent, so the present icon stays.
        if (iconPath != null) {
            File iconFile = new File(iconPath);
            builder.addFormDataPart("file", iconFile.getName(), RequestBody.create(MediaType.parse("image/*"), iconFile));
        }
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String msg) {
                ToastUtil.show(getApplicationContext(), msg);
            }

            @Override
            public void onSuccessData(String data) {
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                // Stored values change only on status 1; any other status shows the server message
                // and keeps the screen open for another try.
                if (result.status == 1) {
                    SpUtils.setString(getApplicationContext(), "nickname", nickname);
                    SpUtils.setString(getApplicationContext(), "description", description);
                    SpUtils.setString(getApplicationContext(), "belongArea", district);
                    // The texts are stored as shown on screen, trailing spaces included, and
                    // initViews reads them back.
                    SpUtils.setString(getApplicationContext(), "areaName" + userId, areaText.getText().toString());
                    SpUtils.setString(getApplicationContext(), "jobIds" + userId, jobIds);
                    SpUtils.setString(getApplicationContext(), "jobNames" + userId, jobText.getText().toString());
                    if (iconPath != null) {
                        // Set only after an upload, pointing at the same upload/icon/<userid>.png
                        // path that initViews loads.
                        SpUtils.setString(getApplicationContext(), "icon", "upload/icon/" + userId + ".png");
                    }
                    // Records the completed profile locally, alongside result 2 for the caller.
                    SpUtils.setString(getApplicationContext(), "finish_user_info", "1");
                    Intent intent = new Intent();
                    intent.putExtra("status", true);
                    setResult(2, intent);
                    finish();
                } else {
                    ToastUtil.show(getApplicationContext(), result.msg);
                }
            }
        });
    }
}
