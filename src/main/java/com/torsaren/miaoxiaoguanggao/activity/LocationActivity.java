/*
 * Lets the user pick a place by panning an AMap map and returns it to the caller. The start point
 * comes from the intent's "lon" and "lat", or else from stored coordinates or fixed defaults. A
 * location client starts once permission is granted, and its first fix overwrites longitude and
 * latitude. Each camera move redraws a centre marker and updates the same fields, and when
 * movement ends the centre is reverse-geocoded into addressDesc. Confirming sends longitude,
 * latitude and addressDesc back, and the lifecycle callbacks forward to the MapView.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.util.ArrayList;

public class LocationActivity extends AppCompatActivity implements AMap.OnCameraChangeListener,
        GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Passed to setResult on confirm; the result intent carries "lon" and "lat" as doubles and
     * "address_desc" as a string.
     */
    public static final int RESULT_CODE = 1;

    private RelativeLayout backLayout;
    private FrameLayout mapContainer;
    private TextView sureText;
    private TextView locationDescText;

    /**
     * Kept so initMap can hand it to mapView.onCreate, which restores what onSaveInstanceState
     * saved.
     */
    private Bundle savedInstanceState;
    MapView mapView = null;
    AMap aMap = null;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * These starting values are replaced in onCreate before any use.
     */
    private double longitude = 116.405285;
    private double latitude = 39.904989;
    private GeocodeSearch geocodeSearch;
    private LatLng latLng = null;
    private Marker centerMarker;

    private String addressDesc = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_store_location);
        Intent intent = getIntent();
        String strLon = intent.getStringExtra("lon");
        String strLat = intent.getStringExtra("lat");
        // "lon" and "lat" arrive as strings. An empty string becomes 0, and a longitude of 0 falls
        // back to the stored latestlongitude/latestlatitude, or to the defaults.
        longitude = Double.valueOf(("".equals(strLon) ? "0" : strLon));
        latitude = Double.valueOf(("".equals(strLat) ? "0" : strLat));
        Log.i("lon", longitude + "");
        // Only longitude is tested. For example, lon "" with lat "30.5" gives longitude 0, so both
        // coordinates are replaced from the stored latestlongitude and latestlatitude.
        if (longitude == 0) {
            longitude = Double.parseDouble(SpUtils.getString(LocationActivity.this, "latestlongitude", "116.405285"));
            latitude = Double.parseDouble(SpUtils.getString(LocationActivity.this, "latestlatitude", "39.904989"));
            // Permission is requested in both branches, so the location client can start whichever
            // way the start point was chosen.
            requestLocationPermission();
        } else {
            requestLocationPermission();
        }

        initViews();
        setListeners();
        initMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != mapView) {
            mapView.onDestroy();
        }
        destroyLocationClient();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mapView) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != mapView) {
            mapView.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one used in requestLocationPermission. The null check stops a
        // second client from being built if one already exists. If permission is denied, no client
        // starts, but the map can still be panned.
        if (requestCode == 1 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && null == locationClient) {
            initLocationClient();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != mapView) {
            mapView.onSaveInstanceState(outState);
        }
    }

    //-----------------地图相关-----------------

    /**
     * 请求定位权限
     */
    public void requestLocationPermission() {
        // Below API 23, permissions are granted at install time, so the client starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { //表示大于等于6.0
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                initLocationClient();
            } else {
                // 申请一个（或多个）权限，并提供用于回调返回的获取码（用户定义）
                ActivityCompat.requestPermissions(this, new String[]
                                {Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            }
        } else { //6.0以下
            initLocationClient();
        }
    }

    /**
     * 初始化AMapLocationClient，并启动定位
     */
    public void initLocationClient() {
        //初始化AMapLocationClient,并启动定位
        locationClient = new AMapLocationClient(getApplicationContext());
        locationOption = createClientOption();
        locationClient.setLocationOption(locationOption);
        // The listener stops the client on its first callback whatever the outcome, so the
        // continuous 2000 ms interval gives only a single reading.
        locationClient.setLocationListener(locationListener);
        startLocation();
    }

    /**
     * 高德定位核心配置代码
     */
    private AMapLocationClientOption createClientOption() {
        AMapLocationClientOption clientOption = new AMapLocationClientOption();
        // 定位时的模式 高精度模式
        clientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 是否GPS优先
        clientOption.setGpsFirst(false);
        // 定位超时时间
        clientOption.setHttpTimeOut(6000);
        // 定位间隔
        clientOption.setInterval(2000);
        // 是否需要地址
        clientOption.setNeedAddress(true);
        // 是否单次定位
        clientOption.setOnceLocation(false);
        // 是否等待精准的定位结果
        clientOption.setOnceLocationLatest(false);
        // 定位协议是 http
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        // 是否使用传感器
        clientOption.setSensorEnable(false);
        // 是否扫描WiFi
        clientOption.setWifiScan(true);
        // 是否使用缓存定位
        clientOption.setLocationCacheEnable(false);
        return clientOption;
    }

    /**
     * 初始化定位回调
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Log.i("location", String.valueOf(aMapLocation));
            if (null != aMapLocation) {
                if (aMapLocation.getErrorCode() == 0) {
                    // A fix with error code 0 only updates the fields; the camera and marker stay
                    // put until the map moves, and confirming before then returns the fix.
                    longitude = aMapLocation.getLongitude();
                    latitude = aMapLocation.getLatitude();
                    stopLocation();
                } else {
                    stopLocation();
                }
            } else {
                stopLocation();
            }
        }
    };

    /**
     * 开始定位
     */
    private void startLocation() {
        // The client must already exist; this is called only from initLocationClient, right after
        // it is built.
        locationClient.startLocation();
    }

    /**
     * 停止定位
     */
    private void stopLocation() {
        // This is called only from the listener, which is registered on a client that already
        // exists.
        locationClient.stopLocation();
    }

    /**
     * 销毁定位
     */
    private void destroyLocationClient() {
        if (null != locationClient) {
            locationClient.onDestroy();
            // Clearing the reference lets the null checks elsewhere see that no client is running.
            locationClient = null;
            locationOption = null;
        }
    }

    public void initViews() {
        mapContainer = (FrameLayout) findViewById(R.id.fl_map_container);
        locationDescText = (TextView) findViewById(R.id.tv_location_desc);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        sureText = (TextView) findViewById(R.id.tv_sure);
    }

    public void setListeners() {
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        sureText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result carries the last camera target or fix, and the last reverse-geocoded
                // address, which is an empty string if none has arrived.
                Log.i("lon", longitude + "lon");
                Log.i("lat", latitude + "lat");
                Intent intent = new Intent();
                intent.putExtra("lon", longitude);
                intent.putExtra("lat", latitude);
                intent.putExtra("address_desc", addressDesc);
                setResult(RESULT_CODE, intent);
                finish();
            }
        });
    }

    public void initMap() {
        // The start camera and marker come from the position set in onCreate.
        latLng = new LatLng(latitude, longitude);
        AMapOptions aMapOptions = new AMapOptions();
        aMapOptions.camera(new CameraPosition(latLng, 13, 0, 0));
        mapView = new MapView(this, aMapOptions);
        mapContainer.addView(mapView);
        mapView.onCreate(savedInstanceState);

        // The AMap instance is fetched once and then reused.
        if (null == aMap) {
            aMap = mapView.getMap();
        }
        aMap.setOnCameraChangeListener(this);
        geocodeSearch = new GeocodeSearch(this);
        geocodeSearch.setOnGeocodeSearchListener(this);
        LatLng center = new LatLng(latitude, longitude);
        // This first marker marks the start point; onCameraChange clears it and draws a new one at
        // each new centre.
        centerMarker = aMap.addMarker(new MarkerOptions()
                .position(center)
                .title("haha")
                .snippet("DefaultMarker"));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(center));
    }

    private ArrayList<Marker> markers = new ArrayList<>();

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // clear removes every overlay, including the previous marker, so only one marker stays on
        // the map, following the camera target.
        aMap.clear();
        Log.i("center", cameraPosition.target.longitude + ":" + cameraPosition.target.latitude);
        latLng = cameraPosition.target;
        centerMarker = aMap.addMarker(new MarkerOptions()
                .position(latLng)
                .title("haha")
                .snippet("DefaultMarker"));
        aMap.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
        // The fields follow the centre during dragging, so confirming mid-move returns the latest
        // target.
        longitude = latLng.longitude;
        latitude = latLng.latitude;
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // When movement stops, the centre is sent for reverse geocoding within a 200 m radius,
        // using the "autonavi" coordinate type. The answer comes back through onRegeocodeSearched.
        longitude = cameraPosition.target.longitude;
        latitude = cameraPosition.target.latitude;
        LatLonPoint latLonPoint = new LatLonPoint(cameraPosition.target.latitude,
                cameraPosition.target.longitude);
        RegeocodeQuery regeocodeQuery = new RegeocodeQuery(latLonPoint, 200.0f,
                "autonavi");
        geocodeSearch.getFromLocationAsyn(regeocodeQuery);
        Log.i("center", cameraPosition.target.longitude + ":" + cameraPosition.target.latitude);
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
        // With no result or no address, the previous text and addressDesc are kept.
        if (null == regeocodeResult || null == regeocodeResult.getRegeocodeAddress()) {
            return;
        }
        locationDescText.setText(regeocodeResult.getRegeocodeAddress().getFormatAddress());
        addressDesc = regeocodeResult.getRegeocodeAddress().getFormatAddress();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {
        // This activity only issues reverse queries through geocodeSearch, so this forward-search
        // callback just logs.
        Log.i("lon", geocodeResult.getGeocodeQuery().getCity());
    }
}
