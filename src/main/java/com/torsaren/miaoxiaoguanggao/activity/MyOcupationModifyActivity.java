/*
 * Edits a store's profile: name, phone, contact, keyword and a picked location. The store arrives
 * as the serializable "store" extra, and loadStoreInfo copies its fields into the inputs and the
 * coordinate fields. Tapping the location field opens LocationActivity, and a picked result
 * replaces longitude, latitude and address. Saving checks the required fields, posts them as a
 * multipart form, updates the store object on success and returns it. Back, the back button and a
 * successful save all finish through returnResult with result code 2 and the current store.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.BaseResult;
import com.torsaren.miaoxiaoguanggao.entity.StoreResult;
import com.torsaren.miaoxiaoguanggao.utils.CommonUtils;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import okhttp3.MultipartBody;

public class MyOcupationModifyActivity extends AppCompatActivity{

    /**
     * Compared with the result code that LocationActivity returns. The request code is not
     * checked.
     */
    public static final int RESULT_LOCATION_PICKED=1;
    TextView saveText;
    EditText nicknameEdit;
    EditText locationEdit;
    EditText telEdit;
    RelativeLayout backLayout;
    EditText keywordEdit;
    private OkHttpUtil httpUtil;
    private ImageView clearButton;
    private EditText contactEdit;
    /**
     * Stays null when the intent has no "store" extra. In that case a successful save does not
     * update it, and returnResult sends back null.
     */
    private StoreResult store;
    private RelativeLayout progressLayout;
    /**
     * Coordinates default to "0". address is the store's saved one until a location is picked
     * in this screen.
     */
    String longitude="0";
    String latitude="0";
    String address="";
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_ocupation);
        initViews();
        loadStoreInfo();
        setListeners();
    }

    public void initViews(){
        progressLayout=(RelativeLayout)findViewById(R.id.rl_progress);
        backLayout=(RelativeLayout)findViewById(R.id.rl_back);
        saveText=(TextView)findViewById(R.id.tv_save);
        nicknameEdit=(EditText) findViewById(R.id.et_nickname);
        locationEdit=(EditText) findViewById(R.id.et_location);
        telEdit=(EditText)findViewById(R.id.et_tel);
        keywordEdit=(EditText)findViewById(R.id.et_keyword);
        clearButton=(ImageView)findViewById(R.id.iv_clear);
        contactEdit=(EditText)findViewById(R.id.et_contact);
    }

    public void loadStoreInfo(){
        Bundle bundle=this.getIntent().getExtras();
        // getExtras is dereferenced directly, so this screen expects to be started with an extras
        // bundle.
        if(bundle.getSerializable("store")!=null){
            store=(StoreResult)bundle.getSerializable("store");
            nicknameEdit.setText(store.data.name);
            telEdit.setText(store.data.tel);
            keywordEdit.setText(store.data.keyword);
            contactEdit.setText(store.data.contact);
            longitude=store.data.lon;
            latitude=store.data.lat;
            address=store.data.address;
            locationEdit.setText(store.data.address);
            // Only the longitude is tested. When it is empty both coordinates become "0", even if
            // a latitude was stored.
            if(TextUtils.isEmpty(longitude)){
                longitude="0";
                latitude="0";
            }
        }
    }
    public void setListeners(){

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });

        locationEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(MyOcupationModifyActivity.this,LocationActivity.class);
                Log.i("lon",longitude);
                intent.putExtra("lon",longitude);
                intent.putExtra("lat",latitude);
                // The current coordinates are passed along, so the picker can start from the
                // store's saved position or from "0" defaults.
                startActivityForResult(intent,0);
            }
        });

        saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveStore();
            }
        });
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * 返回店铺信息 修改的信息
     */
    public void returnResult(){
        Intent intent=new Intent();
        Bundle bundle=new Bundle();
        bundle.putSerializable("store",store);
        intent.putExtras(bundle);
        // Result code 2 is the only code this activity sets, whether or not anything was saved.
        setResult(2,intent);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_LOCATION_PICKED&&data!=null){
            // 提取地址信息 用经纬度
            longitude=String.valueOf(data.getDoubleExtra("lon",0.00));
            latitude=String.valueOf(data.getDoubleExtra("lat",0.00));
            // The address shown and sent is replaced by the picker's description, even though the
            // edit field could hold other text.
            address=data.getStringExtra("address_desc");
            // 显示
            Log.i("lon",longitude+":"+latitude);
            locationEdit.setText(address);
        }
    }

    /**
     * 提交修改后的店铺信息
     */
    public void saveStore(){

        // 隐藏键盘
        CommonUtils.hiddenKeyBoard(this, saveText);

        // The store id sent to the server is the signed-in user's id from preferences.
        String store_id=SpUtils.getString(getApplicationContext(),"userid","");

        String url=ConstantValue.serverUrl+"/store/updateStoreNoMedia.do";
        if(httpUtil==null) {
            httpUtil = new OkHttpUtil(this);
        }
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        String name = nicknameEdit.getText().toString();
        String tel = telEdit.getText().toString();
        String keyword = keywordEdit.getText().toString();
        String contact=contactEdit.getText().toString();

        // The checks run in a fixed order, and the first empty field shows its message and stops
        // the save. The address check reads the field, not locationEdit, so it depends on
        // loadStoreInfo or a picked location.
        if(TextUtils.isEmpty(name)){
            ToastUtil.show(getApplicationContext(),"请输入店铺名称");
            return;
        }
        if(TextUtils.isEmpty(tel)){
            ToastUtil.show(getApplicationContext(),"请输入联系电话以用于和买家联系");
            return;
        }
        if(TextUtils.isEmpty(contact)){
            ToastUtil.show(getApplicationContext(),"请输入联系人");
            return;
        }
        if(TextUtils.isEmpty(keyword)){
            ToastUtil.show(getApplicationContext(),"请输入经营关键字，以便买家搜索");
            return;
        }
        if(TextUtils.isEmpty(address)){
            ToastUtil.show(getApplicationContext(),"请指定店铺地址以便收发货");
            return;
        }

        // The progress overlay is shown only after the checks pass. Both callbacks hide it again.
        progressLayout.setVisibility(View.VISIBLE);

        builder.addFormDataPart("store_id",store_id);
        builder.addFormDataPart("name",name);
        builder.addFormDataPart("address",address);
        builder.addFormDataPart("tel", telEdit.getText().toString());
        builder.addFormDataPart("keyword", keywordEdit.getText().toString());
        builder.addFormDataPart("contact", contact);
        // Null coordinates are sent as empty strings, so the form part is always present.
        builder.addFormDataPart("lon",longitude==null?"":longitude);
        builder.addFormDataPart("lat",latitude==null?"":latitude);
        httpUtil.postForm(url, builder, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String error) {
                progressLayout.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "保存失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccessData(String data) {
                progressLayout.setVisibility(View.GONE);
                BaseResult result = new Gson().fromJson(data, BaseResult.class);
                Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                // On any status other than 1 the screen stays open with the server message. The
                // store object then keeps its earlier values.
                if(result.status==1){
                    // 更新当前店铺实体中保存的数据
                    if(store!=null){
                        // The store object gets exactly the values that were sent, so the calling
                        // screen can show them without reloading.
                        store.data.address=address;
                        store.data.keyword=keyword;
                        store.data.name=name;
                        store.data.tel=tel;
                        store.data.contact=contact;
                        store.data.lon=longitude;
                        store.data.lat=latitude;
                        // 设置完成状态
                        store.data.is_finish_info="1";
                    }

                    returnResult();
                }
            }
        });
    }
}
