/*
 * Serves as the start screen: it asks for or checks location permission, fetches version numbers
 * from the server, and passes the launch intent to the `a_2.a().a` call together with a callback
 * that stores a recommending user id. When permission is granted, or on API levels below 23, saved
 * area selections are cleared and an AMap client starts. Its first callback writes the location
 * results to SpUtils, stops the client and opens MainActivity. If the permission is denied, the
 * app goes straight to MainActivity. The version fetch runs on its own and never affects when the
 * app navigates.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.google.gson.Gson;
import com.sh.sdk.shareinstall.a_2;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdTypeAreaJobVersion;
import com.torsaren.miaoxiaoguanggao.entity.UserID;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import app.callback.MessageListener;

public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // Every route to navigateToMain starts here, through either the location listener or the
        // permission result, so nothing else in onCreate leaves this screen.
        checkLocationPermission();

        // Runs alongside the location request; navigation does not wait for it, so the stored
        // versions may arrive after MainActivity has started.
        loadAdTypeAreaJobVersion();

        try {
            // Any exception from the install call is caught and printed, so a failure there does
            // not stop the start screen.
            a_2.a().a(getIntent(),shareInstallCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Parses the install data as JSON into UserID and stores its user_id under
     * "recommend_user_id"; null data is skipped and nothing is written.
     */
    private MessageListener shareInstallCallback=new MessageListener() {
        @Override
        public void onMessage(String installData) {
            Log.d("ShareInstall", "info = " + installData);
            Gson gson=new Gson();
            if (installData!=null){
                try {
                    UserID userID = gson.fromJson(installData, UserID.class);
                    SpUtils.setString(getApplicationContext(),"recommend_user_id",userID.user_id);
                } catch (NullPointerException e){
                    e.printStackTrace();
                }
            }


        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            // This call receives the new intent, but setIntent is not called, so navigateToMain
            // still reads the extras of the original launch intent.
            a_2.a().a(intent,shareInstallCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private OkHttpUtil httpUtil;
    /**
     * Created only in initLocation, so it stays null when permission is denied; releaseLocation
     * depends on that null check.
     */
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Filled from the first successful fix as the string form of the double coordinates.
     */
    private String longitude;
    private String latitude;

    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.i("destroy","杀死了");
        // Frees the location client if initLocation ever ran.
        releaseLocation();
    }

    /**
     * 获取广告类型、地域、工作的版本号
     */
    public void loadAdTypeAreaJobVersion(){
        String url= ConstantValue.serverUrl+"/adtypeareajob.txt";
        // Created lazily and reused if this method is called again.
        if (httpUtil==null){
            httpUtil=new OkHttpUtil(this);
        }
        httpUtil.get(url, new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onSuccessData(String data) {
                // The three version numbers are stored as ints under the "new..." keys; if the
                // request fails, the values from earlier runs stay in place.
                AdTypeAreaJobVersion adTypeAreaJobVersion = new Gson().fromJson(data, AdTypeAreaJobVersion.class);
                SpUtils.setInt(getApplicationContext(),"newJobVersion",adTypeAreaJobVersion.jobVersion);
                SpUtils.setInt(getApplicationContext(),"newAdTypeVersion",adTypeAreaJobVersion.adTypeVersion);
                SpUtils.setInt(getApplicationContext(),"newAreaVersion",adTypeAreaJobVersion.areaVersion);
                Log.i("jobVersion",""+adTypeAreaJobVersion.jobVersion);
            }

            @Override
            public void onError(String data) {

            }
        });
    }

    public void proceedToMain()
    {
        navigateToMain();
    }

    /**
     * 在请求权限前检查权限   若是6.0以下权限直接开始
     */
    public void checkLocationPermission() {
        // Runtime permission checks apply only from API 23; on older versions the permission is
        // granted at install time.
        if (Build.VERSION.SDK_INT>=23)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                initLocation();
            } else {
                // Request code 1 must match the check in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},1);
            }
        }else{
            initLocation();
        }
    }

    /**
     * 权限请求结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode==1){
            // An empty grantResults, as from a cancelled request, counts as a denial, so the app
            // goes to main without writing "islocation".
            if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)
            {
                initLocation();
            }else {
                proceedToMain();
            }
        }

    }

    //初始化定位
    private void initLocation(){
        // Clears the previous selection and location flag first, so a later failure cannot leave
        // values from an earlier run behind.
        SpUtils.reMove(getApplicationContext(), "selectProvinceCode");
        SpUtils.reMove(getApplicationContext(), "selectcitycode");
        SpUtils.reMove(getApplicationContext(), "selectdistrictcode");
        SpUtils.reMove(getApplicationContext(), "selecttowncode");
        SpUtils.reMove(getApplicationContext(), "islocation");

        //初始化client
        locationClient = new AMapLocationClient(this.getApplicationContext());
        locationOption = createLocationOption();
        //设置定位参数
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
        // Results arrive asynchronously in locationListener.
        startLocation();
    }

    /**
     * 定位参数
     */
    private AMapLocationClientOption createLocationOption() {
        // The timeout works out to 600000/1000 = 600 ms and the interval to 2000 ms; continuous
        // mode is set, but the listener stops the client after the first callback.
        AMapLocationClientOption option = new AMapLocationClientOption();
        //设置定位模式为高精度
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置是否gps优先
        option.setGpsFirst(false);
        //设置网络请求超时时间
        option.setHttpTimeOut(600000/1000);
        //设置定位间隔
        option.setInterval(1000*2);
        //设置是否返回逆地理地址信息
        option.setNeedAddress(true);
        //设置是否单次定位
        option.setOnceLocation(false);
        //设置是否等待wifi刷新
        option.setOnceLocationLatest(false);
        //设置定位协议
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        //设置是否使用传感器
        option.setSensorEnable(false);
        //设置是否开启wifi扫描
        option.setWifiScan(true);
        //设置是否开启定位缓存
        option.setLocationCacheEnable(false);

        return option;
    }

    /**
     * 定位监听
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation location) {
            Log.i("location",String.valueOf(location));

            if (null != location) {
                if (location.getErrorCode() == 0) {
                    // A six-digit adcode gets "000" appended, e.g. "110105" becomes "110105000".
                    // Any other length sets locationFailure, yet the coordinates and names below
                    // are still saved.
                    if (location.getAdCode().length() == 6) {
                        SpUtils.setString(StartActivity.this, "latestadcode", location.getAdCode() + "000");
                        SpUtils.setString(StartActivity.this, "islocation", "location");
                    } else {
                        SpUtils.setString(StartActivity.this, "islocation", "locationFailure");
                    }
                    longitude = location.getLongitude()+"";
                    latitude = location.getLatitude()+"";

                    SpUtils.setString(StartActivity.this, "latestprovince", location.getProvince());
                    SpUtils.setString(StartActivity.this, "latestcity", location.getCity());
                    SpUtils.setString(StartActivity.this, "latestdistrict", location.getDistrict());
                    SpUtils.setString(StartActivity.this, "latestlongitude", longitude);
                    SpUtils.setString(StartActivity.this, "latestlatitude", latitude);
                    // Stopping here, before navigating, keeps the 2 s interval from delivering
                    // more fixes, so only one callback leads to main.
                    stopLocation();
                    proceedToMain();
                } else {
                    // A non-zero error code sets only the failure flag; the earlier latest* values
                    // are left as they were.
                    SpUtils.setString(StartActivity.this, "islocation", "locationFailure");
                    stopLocation();
                    proceedToMain();
                }
            }else{
                SpUtils.setString(StartActivity.this, "islocation", "locationFailure");
                stopLocation();
                proceedToMain();
            }
        }
    };

    /**
     * 开始定位
     */
    private void startLocation(){
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation(){
        locationClient.stopLocation();
    }

    /**
     * 销毁定位
     */
    private void releaseLocation(){
        // The guard covers the case where permission was denied and no client was created.
        if (null != locationClient) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
            locationListener = null;
        }
    }

    /**
     * 跳转到主界面
     */
    public void navigateToMain() {
        Intent intent=getIntent();
        // A launch marked "todetail" forwards that marker and its "message" extra to MainActivity;
        // any other launch starts it with no extras.
        if (intent.getStringExtra("fromnotice")!=null&&intent.getStringExtra("fromnotice").equals("todetail")){
            Intent intent1 = new Intent(StartActivity.this, MainActivity.class);
            intent1.putExtra("message",intent.getStringExtra("message"));
            intent1.putExtra("fromnotice","todetail");
            startActivity(intent1);
            // finish() takes the start screen off the back stack, so Back from main does not
            // return here.
            finish();
        }else{
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
