/*
 * Lets the user pick an ad target area on an AMap map: the camera centre is the area's centre, a
 * ring shows the chosen radius, and confirming returns centre, radius and address to the caller.
 * When a camera move finishes, the centre is reverse geocoded and the last target, radius and user
 * id are posted to the server. The server's JSON list of user coordinates is drawn as a
 * multi-point overlay, with a count in the description text. The requesting flag allows one server
 * request at a time, and destroyed keeps late responses off the map. The activity forwards its
 * create, resume, pause, save and destroy callbacks to the MapView.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MultiPointItem;
import com.amap.api.maps.model.MultiPointOverlay;
import com.amap.api.maps.model.MultiPointOverlayOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.UserLocationResult;
import com.torsaren.miaoxiaoguanggao.utils.AMapUtil;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.OkHttpUtil;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;
import com.torsaren.miaoxiaoguanggao.utils.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

public class AdMapSelectActivity extends AppCompatActivity implements AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLongClickListener,
    AMap.OnMapTouchListener,
    GeocodeSearch.OnGeocodeSearchListener{
    //地图视图
    MapView mapView = null;
    //地图类
    AMap aMap = null;
    //中心点标记
    Marker centerMarker = null;
    RelativeLayout backLayout;
    TextView sureView;
    FrameLayout mapContainer;
    //半径圆圈
    private Circle radiusCircle;

    private TextView radiusChoiceView;
    private TextView descriptionView;
    //中心位置
    private LatLng center = new LatLng(116.405285,39.904989);
    //圆半径
    private int radius = 1000;
    /**
     * Position in the dialog's choices {500,1000,2000,4000}; the initial 1 preselects 1000, which
     * matches the initial radius.
     */
    private int radiusIndex = 1;
    /**
     * Set in onDestroy and read by updateMarkers, because the HTTP callback can arrive after the
     * activity and its map are gone.
     */
    boolean destroyed = false;
    String city = "";
    /**
     * Sent as the lon and lat form fields. They are first loaded from preferences, then replaced
     * with the camera target each time a move finishes.
     */
    String longitude;
    String latitude;
    /**
     * True while a location request is in flight. requestUserLocations returns early while it is
     * set, and onError or the end of updateMarkers clears it.
     */
    boolean requesting = false;
    boolean pending = false;
    MultiPointOverlay multiPointOverlay;
    Gson gson;
    UserLocationResult userLocationResult;

    private int nearbyCount = 0;
    private String addressName;
    private OkHttpUtil httpUtil = null;
    /**
     * Body of the last successful server response, parsed in updateMarkers.
     */
    private String responseJson = "";
    private String cityName;
    private GeocodeSearch geocodeSearch;
    private String district;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_map_select);
        mapContainer = (FrameLayout) findViewById(R.id.fl_map_container);
        // Last known coordinates saved in preferences as strings; if either one is empty, the
        // fixed default coordinates below are kept.
        longitude = SpUtils.getString(this,"latestlongitude","");
        latitude = SpUtils.getString(this,"latestlatitude","");
        double lngValue=116.405285;
        double latValue=39.904989;
        if(!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)){
            lngValue = Double.parseDouble(longitude);
            latValue = Double.parseDouble(latitude);
        }
        // LatLng takes latitude first.
        center = new LatLng(latValue, lngValue);

        AMapOptions mapOptions = new AMapOptions();
        // The first camera looks at center at zoom 15 with no tilt or rotation. The MapView is
        // built in code so these options apply when it is created.
        mapOptions.camera(new CameraPosition(center, 15, 0, 0));
            mapView = new MapView(this,mapOptions);
            mapContainer.addView(mapView);
        //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        mapView.onCreate(savedInstanceState);
        // initViews needs the MapView to exist to obtain aMap, and setListeners registers on aMap,
        // so this order is required.
        initViews();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //在activity执行onDestroy时执行mMapView.onDestroy()，地图销毁时必须调用
        mapView.onDestroy();
        destroyed = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        //在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //在activity执行onSaveInstanceState时执行mMapView.onSaveInstanceState (outState)，保存地图当前的状态
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 初始化UI
     */
    public void initViews(){
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        sureView = (TextView) findViewById(R.id.tv_sure);
        radiusChoiceView = (TextView) findViewById(R.id.tv_radius_choice);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        // The location layer updates every 2000 ms and stays enabled, while the built-in location
        // button is hidden.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.interval(2000);
        myLocationStyle.myLocationType(0);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);
    }

    /**
     * 设置监听
     */
    public void setListeners(){
        aMap.setOnMapClickListener(this);
        aMap.setOnMapLongClickListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapTouchListener(this);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns result code 7 with a HashMap under "lngLatRadius" holding lng, lat,
                // radius in metres, and addressName. addressName stays null until the first
                // reverse geocode succeeds.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                HashMap<String,String> lngLatRadius = new HashMap<String,String>();
                lngLatRadius.put("lng", String.valueOf(center.longitude));
                lngLatRadius.put("lat", String.valueOf(center.latitude));
                lngLatRadius.put("radius", String.valueOf(radius));
                lngLatRadius.put("addressName", addressName);
                bundle.putSerializable("lngLatRadius",lngLatRadius);

                intent.putExtras(bundle);//利用Bundle传递值
                AdMapSelectActivity.this.setResult(7,intent);
                finish();
            }
        });
        radiusChoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRadiusDialog();
            }
        });
        //地址逆解析
        geocodeSearch = new GeocodeSearch(this);
        // Routes results of reverseGeocode to onRegeocodeSearched. geocodeSearch must be set
        // before the first camera move finishes, because reverseGeocode uses it.
        geocodeSearch.setOnGeocodeSearchListener(this);
    }

    public void requestUserLocations() {
        Log.i("location","jsjs");
        String user_id = SpUtils.getString(
            getApplicationContext(), "userid", "");
        String token = SpUtils.getString(
            getApplicationContext(), "token", "");
        // Drops a second call while one is pending. For example, the call from
        // onCameraChangeFinish starts a request, and the call from onRegeocodeSearched returns
        // here unless that request has already finished.
        if (requesting) {
            return;
        }
        requesting = true;
        String url = ConstantValue.serverUrl + "/user/getUserLocations.do";
        MultipartBody.Builder builder = new MultipartBody.Builder()
            .setType(MultipartBody.FORM);
        // The form carries the last finished camera target, not center, plus the current radius in
        // metres.
        builder.addFormDataPart("lon", longitude);
        builder.addFormDataPart("lat", latitude);
        builder.addFormDataPart("radius",String.valueOf(radius));
        builder.addFormDataPart("user_id",user_id);
        if (httpUtil == null) {
            httpUtil = new OkHttpUtil(this);
        }
        httpUtil.postForm(url, builder,new OkHttpUtil.HttpCallBack(this) {
            @Override
            public void onError(String s) {
                Log.i("error",s);
                requesting = false;
            }

            @Override
            public void onSuccessData(String data) {
                Log.i("data", data);
                responseJson = data;
                // requesting is cleared at the end of updateMarkers, not here.
                updateMarkers();
            }

        });
    }

    public void updateMarkers() {
        if (destroyed) {
            return;
        }
        // The old overlay and centre marker are removed first so that repeated responses don't
        // stack layers.
        if (multiPointOverlay != null) {
            multiPointOverlay.remove();
        }
        if (centerMarker != null) {
            centerMarker.remove();
        }
        centerMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory
            .defaultMarker(0)));
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.point);
        MultiPointOverlayOptions overlayOptions = new MultiPointOverlayOptions();
        overlayOptions.icon(bitmapDescriptor);
        overlayOptions.anchor(0.8f, 0.8f);
        multiPointOverlay = aMap.addMultiPointOverlay(overlayOptions);
        gson = new Gson();
        // The whole response is mapped onto UserLocationResult; data holds one entry per nearby
        // user.
        userLocationResult = gson.fromJson(responseJson, UserLocationResult.class);
        List<MultiPointItem> items = new ArrayList<>();
        if(userLocationResult.data != null){
            nearbyCount = userLocationResult.data.size();

            for (int index = 0; index < userLocationResult.data.size(); index++) {
                double x = userLocationResult.data.get(index).lon;
                double y = userLocationResult.data.get(index).lat;
                // Entries give lon then lat, and LatLng wants latitude first; the false argument
                // skips LatLng's coordinate check.
                LatLng point = new LatLng(y, x,false);
                items.add(new MultiPointItem(point));
            }
            // Example: address "X" and 3 entries give "X附近,一共：3人"; a null address shows only the
            // suffix.
            descriptionView.setText((addressName == null ? "" : addressName) + "附近,一共："+nearbyCount+"人");
        }else {
            descriptionView.setText((addressName == null ? "" : addressName) + "附近,一共："+0+"人");
        }

        // Checked again before touching the overlay.
        if (destroyed) {
            return;
        }
        if (multiPointOverlay != null) {
            multiPointOverlay.setItems(items);
            multiPointOverlay.setEnable(true);
        }
        requesting = false;
    }

    //单选对话框
    public void showRadiusDialog(){
        // Radii in metres; their positions match radiusIndex.
        final String[] items = {"500","1000","2000","4000"};//创建item
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("选择范围单位半径/m");
        builder.setSingleChoiceItems(items, radiusIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                radiusIndex = which;
                // Example: which = 2 gives radius 2000 and the label "2000m范围内". The ring is
                // redrawn at once, but the server is asked again only after the next camera move
                // finishes.
                radius = Integer.parseInt(items[which]);
                radiusChoiceView.setText(items[which] + "m范围内");
                drawRadiusCircle(center,radius);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onMapClick(LatLng latLng) {
        Log.i("point=", latLng.longitude + "");
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        Log.i("long pressed, point=", latLng.longitude + "");
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        Log.i("point=s", cameraPosition.toString());
        // Called repeatedly while the camera moves, so center and the ring follow the drag; no
        // request is made until the move finishes.
        center = cameraPosition.target;
        drawRadiusCircle(center, radius);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // These strings feed the lon/lat form fields; nearbyCount is reset before fresh data
        // arrives.
        longitude = String.valueOf(cameraPosition.target.longitude);
        latitude = String.valueOf(cameraPosition.target.latitude);
        nearbyCount=0;
        // The request is started both here and again from onRegeocodeSearched; the requesting flag
        // drops whichever call comes while another is running.
        reverseGeocode(AMapUtil.convertToLatLonPoint(center));
        requestUserLocations();
    }

    /**
     * Approximates a circle of rad metres around latLng as a 360-point polyline, one point per
     * degree, and replaces any previous ring. Metre offsets are turned into degrees on a sphere of
     * radius 6371000.79 m.
     */
    public void drawRadiusCircle(LatLng latLng,int rad){
        //以一度为步长计算圆周上的点
        polylineOptions = new PolylineOptions();
        double piece =  2 * Math.PI / 360;
        for (int i = 0; i < 360; i++) {
            double lat =  (rad * Math.sin(i * piece));
            double lng =  (rad * Math.cos(i * piece));
            // 111194.94 is that sphere's metres per degree of latitude (6371000.79 × π / 180).
            // Example: rad 1000 at latitude 39.9 gives about 0.0090° north–south.
            double mLat = latLng.latitude + (lat / 111194.94043265983);
            // A degree of longitude shrinks with cos(latitude). At 39.9° it spans about 85,300 m,
            // so 1000 m is about 0.0117°.
            double mLng = latLng.longitude + lng / (6371000.79 * Math.cos(latLng.latitude * Math.PI / 180) * Math.PI / 180);
            polylineOptions.add(new LatLng(mLat,mLng));
        }
        // Removing the previous ring keeps only one ring on the map as the camera moves.
        if(radiusPolyline != null){
            radiusPolyline.remove();
        }
        radiusPolyline = aMap.addPolyline(polylineOptions.width(10).useGradient(true).color(ContextCompat.getColor(this, R.color.xgg_base_color)));
    }

    Polyline radiusPolyline;
    PolylineOptions polylineOptions;

    @Override
    public void onTouch(MotionEvent motionEvent) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // 1000 is treated as success; any other code shows an error toast.
        if (rCode == 1000) {
           if(result !=null && result.getRegeocodeAddress() !=null && result.getRegeocodeAddress().getFormatAddress() !=null){
               addressName = result.getRegeocodeAddress()
                   .getFormatAddress();
               // Example: "A市B区C路" splits into "A" and "B区C路", so city becomes the text after the
               // last 市; an address without 市 is kept whole.
               String[] separateWord = addressName.split("市");
               Log.i("addressName",addressName);
               if(separateWord.length >= 1){
                   city = separateWord[separateWord.length -1];
               }
               // Same last-piece rule applied to cityName, giving district.
               if (cityName != null) {
                   String[] separateWord2AD = cityName.split("市");
                   district = separateWord2AD[separateWord2AD.length -1];
               }
           }else {
               city = "无名地点";
               descriptionView.setText(city);
               ToastUtil.show(AdMapSelectActivity.this, "没有数据");
           }
        } else {
            ToastUtil.showerror(AdMapSelectActivity.this, rCode);
        }
        // Runs on success and failure alike, so the user count is refreshed even when no address
        // was found.
        requestUserLocations();//getUser
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    /**
     * 响应逆地理编码
     */
    public void reverseGeocode(LatLonPoint latLonPoint) {
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 500,
            GeocodeSearch.AMAP);// 第一个参数表示一个Latlng(经纬度)，第二个参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系

        // The result arrives in onRegeocodeSearched, which then starts the user request.
        geocodeSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

}
