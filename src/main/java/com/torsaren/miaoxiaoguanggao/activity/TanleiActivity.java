/*
 * Shows an AMap map centred on the last saved location and fills a point overlay with items
 * fetched from the server around the map centre. onCameraChange keeps center and the centre marker
 * on the camera target, and loadBombs sends that centre plus a radius derived from the current
 * zoom, then hands the JSON reply to showBombs on the main thread. The detect button starts or
 * stops a timer that reveals five images one second apart while also reloading the points. The
 * requesting and retried flags are shared between the main thread and OkHttp callback threads, and
 * detectIndex is read on the timer thread and advanced on the main thread.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.MapView;
import com.amap.api.maps.Projection;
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
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.Gson;
import com.torsaren.miaoxiaoguanggao.R;
import com.torsaren.miaoxiaoguanggao.entity.AdResult;
import com.torsaren.miaoxiaoguanggao.utils.ConstantValue;
import com.torsaren.miaoxiaoguanggao.utils.MessageDispatcher;
import com.torsaren.miaoxiaoguanggao.utils.SpUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Registered in setListeners as the map's click, long-click, camera and touch listener; the click,
 * long-click, touch and geocode callbacks are empty.
 */
public class TanleiActivity extends AppCompatActivity implements AMap.OnCameraChangeListener, AMap.OnMapClickListener, AMap.OnMapLongClickListener, AMap.OnMapTouchListener, GeocodeSearch.OnGeocodeSearchListener {
    MapView mapView = null;
    AMap aMap = null;
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = null;
    /**
     * Defaults match the fallback strings in initMap, which overwrites both before they are used.
     */
    private double longitude = 116.405285;
    private double latitude = 39.904989;
    /**
     * Read by loadBombs for the lon and lat form fields and replaced by onCameraChange on every
     * camera move, so a request always uses the latest camera target.
     */
    private LatLng center = null;
    Marker resultMarker = null;
    Marker centerMarker = null;
    /**
     * When true, showBombs still replaces the old overlay but returns before giving the new one
     * any items.
     */
    boolean suppressUpdate = false;  //是否禁止更新覆盖物
    /**
     * Written on the main thread by loadBombs and showBombs and on OkHttp threads by the failure
     * and error paths.
     */
    boolean requesting = false;
    boolean retried = false; //是否重连过
    MultiPointOverlay pointOverlay;
    MultiPointOverlay spareOverlay;
    OkHttpClient httpClient;
    Gson gson;
    AdResult adResult;
    PolylineOptions polylineOptions;
    Polyline polyline;
    private ImageView detectImage1;
    private ImageView detectImage2;
    private ImageView detectImage3;
    private ImageView detectImage4;
    private ImageView detectImage5;
    private FrameLayout mapContainer;
    Animation detectAnimation1;
    Animation detectAnimation2;
    Animation detectAnimation3;
    Animation detectAnimation4;
    Animation detectAnimation5;
    private Bundle savedInstanceState;
    private TextView detectButton;
    private Circle circle;
    private int radius = 2000;
    /**
     * Order matters: detectIndex 0 to 4 picks the image shown on each timer tick.
     */
    private List<ImageView> detectImages = new ArrayList<>();
    /**
     * Counts how many detect images are visible; reset to 0 only when detection is stopped.
     */
    private int detectIndex = 0;
    private boolean detecting = false;
    private boolean active = true;
    /**
     * Never reset, so the centre marker bounces only on the first camera-change finish of this
     * activity instance.
     */
    private boolean centered = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;
        setContentView(R.layout.activity_tanlei);
        initMap();
        initViews();
        setListeners();
        loadBombs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (detectTimer != null)
            detectTimer.cancel();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    /**
     * Builds the MapView in code rather than from the layout so the starting camera can be passed
     * in through AMapOptions.
     */
    public void initMap() {
        mapContainer = (FrameLayout) findViewById(R.id.fl_map_container);
        // SpUtils returns strings, and Double.parseDouble throws NumberFormatException if a stored
        // value is not numeric.
        longitude = Double.parseDouble(SpUtils.getString(this, "latestlongitude", "116.405285"));
        latitude = Double.parseDouble(SpUtils.getString(this, "latestlatitude", "39.904989"));
        center = new LatLng(latitude, longitude);
        AMapOptions options = new AMapOptions();
        // Starting zoom 13 means the first loadBombs from onCreate sends radius 5000 (see
        // radiusForZoom).
        options.camera(new CameraPosition(center, 13, 0, 0));
        mapView = new MapView(this, options);
        mapContainer.addView(mapView);
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setMaxZoomLevel(19);
        aMap.setMinZoomLevel(2);
        // Hue 0 gives the default marker in red; this marker tracks the camera target in
        // onCameraChange.
        centerMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)));
        LatLng position = new LatLng(latitude, longitude, false);
        centerMarker.setPosition(position);
    }

    public void initViews() {
        detectButton = (TextView) findViewById(R.id.tv_detect);
        detectImage1 = (ImageView) findViewById(R.id.iv_detect1);
        detectImage2 = (ImageView) findViewById(R.id.iv_detect2);
        detectImage3 = (ImageView) findViewById(R.id.iv_detect3);
        detectImage4 = (ImageView) findViewById(R.id.iv_detect4);
        detectImage5 = (ImageView) findViewById(R.id.iv_detect5);
        detectImages.add(detectImage1);
        detectImages.add(detectImage2);
        detectImages.add(detectImage3);
        detectImages.add(detectImage4);
        detectImages.add(detectImage5);
    }

    public void setListeners() {
        aMap.setOnMapClickListener(this);
        aMap.setOnMapLongClickListener(this);
        aMap.setOnCameraChangeListener(this);
        aMap.setOnMapTouchListener(this);
        detectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop path: hides all five images, resets the index and ends the timer so the
                // next tap starts over from the first image.
                if (detecting) {
                    detecting = false;
                    detectButton.setText("探测");
                    for (int i = 0; i < detectImages.size(); i++) {
                        detectImages.get(i).clearAnimation();
                        detectImages.get(i).setVisibility(View.GONE);
                    }
                    detectIndex = 0;
                    detectTimer.cancel();
                } else {
                    // A fresh Timer each start, because a java.util.Timer cannot schedule new
                    // tasks after it has been cancelled.
                    detectTimer = new Timer();
                    // Does nothing if an earlier request is still pending.
                    loadBombs();
                    detectButton.setText("停止");
                    detectTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Set on the timer thread at the first tick, 10 ms after the tap, not
                            // at the moment of the tap.
                            detecting = true;
                            // Ticks at about 10, 1010, 2010, 3010 and 4010 ms post images 0 to 4;
                            // the tick at about 5010 ms sees 5 and cancels this task.
                            if (detectIndex >= 5) {
                                // Cancels only the task; the Timer thread, the "停止" label and
                                // detecting stay until the button is tapped again.
                                cancel();
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // detectIndex does not change until the runnable reaches
                                        // its last line, so exactly one of these five branches
                                        // runs per tick.
                                        if (detectIndex == 0) {
                                            detectImages.get(detectIndex).setVisibility(View.VISIBLE);
                                            detectAnimation1 = AnimationUtils.loadAnimation(TanleiActivity.this, R.anim.detect_anim);
                                            detectImages.get(detectIndex).setAnimation(detectAnimation1);
                                            detectAnimation1.start();
                                        }
                                        if (detectIndex == 1) {
                                            detectImages.get(detectIndex).setVisibility(View.VISIBLE);
                                            detectAnimation2 = AnimationUtils.loadAnimation(TanleiActivity.this, R.anim.detect_anim);
                                            detectImages.get(detectIndex).setAnimation(detectAnimation2);
                                            detectAnimation2.start();
                                        }
                                        if (detectIndex == 2) {
                                            detectImages.get(detectIndex).setVisibility(View.VISIBLE);
                                            detectAnimation3 = AnimationUtils.loadAnimation(TanleiActivity.this, R.anim.detect_anim);
                                            detectImages.get(detectIndex).setAnimation(detectAnimation3);
                                            detectAnimation3.start();
                                        }
                                        if (detectIndex == 3) {
                                            detectImages.get(detectIndex).setVisibility(View.VISIBLE);
                                            detectAnimation4 = AnimationUtils.loadAnimation(TanleiActivity.this, R.anim.detect_anim);
                                            detectImages.get(detectIndex).setAnimation(detectAnimation4);
                                            detectAnimation4.start();
                                        }
                                        if (detectIndex == 4) {
                                            detectImages.get(detectIndex).setVisibility(View.VISIBLE);
                                            detectAnimation5 = AnimationUtils.loadAnimation(TanleiActivity.this, R.anim.detect_anim);
                                            detectImages.get(detectIndex).setAnimation(detectAnimation5);
                                            detectAnimation5.start();
                                        }
                                        detectIndex++;
                                    }
                                });

                            }
                            // The index advances in the UI runnable, after it has been read there.
                        }
                    }, 10, 1000);
                }

            }
        });
    }

    /**
     * Created per detection run in the button listener and cancelled in the stop path and in
     * onDestroy.
     */
    Timer detectTimer = null;

    /**
     * requesting is set here and cleared at the end of showBombs, or when the request fails or the
     * server returns an error status, so a call made while a request is pending returns without
     * sending anything.
     */
    public void loadBombs() {
        if (requesting)
            return;
        requesting = true;
        String url = ConstantValue.serverUrl + "/user/getBomb.do";
        // A new client with 3 s read and connect timeouts is built for every call; the failure
        // callback reuses it for its single resend.
        httpClient = new OkHttpClient.Builder()
                .readTimeout(3, TimeUnit.SECONDS)
                .connectTimeout(3, TimeUnit.SECONDS)
                .build();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        builder.addFormDataPart("lon", String.valueOf(center.longitude));
        builder.addFormDataPart("lat", String.valueOf(center.latitude));
        // The zoom is a float in the camera position, and radiusForZoom matches only whole levels.
        double position = aMap.getCameraPosition().zoom;
        Log.i("position", "" + position);
        builder.addFormDataPart("radius", String.valueOf(radiusForZoom(position)));
        Request request = new Request.Builder()
                .post(builder.build())
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Computed before the branches below change retried, so it records whether this
                // failure triggers a resend.
                boolean resend = !retried && (e instanceof SocketTimeoutException || e instanceof ConnectException);
                if (e instanceof SocketTimeoutException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
                // After the timeout branch has resent, retried is already true here, so a
                // SocketTimeoutException only prints in this second check; a ConnectException
                // prints in the first check and resends here.
                if (e instanceof ConnectException && !retried) {
                    httpClient.newCall(call.request()).enqueue(this);
                    retried = true;
                } else {
                    e.printStackTrace();
                }
                // A resend leaves requesting set so that no other loadBombs call overlaps it;
                // retried is cleared only in onResponse, so after a failed resend later failures
                // get no resend until some response arrives.
                if (!resend)
                    requesting = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any reply, successful or not, re-enables the single resend for later failures.
                retried = false;
                if (response.isSuccessful()) {
                    // Reading the body with string() consumes and closes it, so only the error
                    // branch needs an explicit close.
                    final String result = response.body().string();
                    Log.i("resultuser", result.toString());
                    // This callback runs on an OkHttp worker thread, so showBombs is posted to
                    // the main thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBombs(result);
                        }
                    });
                } else {
                    // Error status: the body is discarded and requesting is cleared so a later
                    // call can send again.
                    response.close();
                    requesting = false;
                }
            }
        });
    }

    /**
     * Replaces the previous point overlay with a new one built from the JSON reply. When data is
     * null the overlay is added with no items. Each point keeps ad_id as its customer id, which a
     * tap opens as a notice's "ad_id|<id>" does.
     */
    public void showBombs(String result) {
        // Both the overlay and the result marker are removed before new ones are added, so at most
        // one of each stays on the map.
        if (pointOverlay != null)
            pointOverlay.remove();
        if (resultMarker != null)
            resultMarker.remove();
        resultMarker = aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.defaultMarker(0)));
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(R.drawable.guoqi);
        MultiPointOverlayOptions multiPointOverlayOptions = new MultiPointOverlayOptions();
        multiPointOverlayOptions.icon(bitmapDescriptor);
        // An anchor of (0.8, 1) puts the point's position at the bottom edge of the icon, 80% of
        // the way across.
        multiPointOverlayOptions.anchor(0.8f, 1f);// 图标中心默认是在图片中心，参数u,v分别是水平方向和竖直方向的系数

        pointOverlay = aMap.addMultiPointOverlay(multiPointOverlayOptions);
        gson = new Gson();
        // Runs on the main thread, so a reply that is not valid JSON for AdResult throws here.
        adResult = gson.fromJson(result, AdResult.class);
        List<MultiPointItem> items = new ArrayList<>();
        double lon;
        double lat;
        LatLng latLng;
        MultiPointItem item;
        if (adResult.data != null) {
            for (int i = 0; i < adResult.data.size(); i++) {
                lon = adResult.data.get(i).lon;
                lat = adResult.data.get(i).lat;
                latLng = new LatLng(lat, lon, false);
                item = new MultiPointItem(latLng);
                // The id kept here is what the click listener below passes on.
                item.setCustomerId(adResult.data.get(i).ad_id);
                item.setTitle(adResult.data.get(i).title);
                items.add(item);
            }
        }
        AMap.OnMultiPointClickListener clickClistener = new AMap.OnMultiPointClickListener() {
            @Override
            public boolean onPointClick(MultiPointItem multiPointItem) {
                MessageDispatcher.dispatch(TanleiActivity.this, "ad_id|" + multiPointItem.getCustomerId());
                return true;
            }
        };
        // Set again on every reply and replaces any earlier listener.
        aMap.setOnMultiPointClickListener(clickClistener);
        // Returns before requesting is cleared.
        if (suppressUpdate)
            return;
        if (pointOverlay != null) {
            pointOverlay.setItems(items);
            pointOverlay.setEnable(true);
        }
        requesting = false;
    }

    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onMapLongClick(LatLng latLng) {
    }

    @Override
    public void onTouch(MotionEvent motionEvent) {

    }


    /**
     * Fires repeatedly while the camera moves, so the marker follows the centre continuously and
     * the next loadBombs uses this target.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        center = cameraPosition.target;
        centerMarker.setPosition(center);
    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        // Uses the first camera-change finish as the moment to play the one-time drop-in bounce.
        if (!centered) {
            bounceMarker(centerMarker);
            centered = true;
        }
    }

    /**
     * Drops the marker from 100 screen pixels above its position back onto it over 1500 ms with a
     * bouncing ease. The handler uses the calling thread's Looper, and here that is the main
     * thread from onCameraChangeFinish.
     */
    public void bounceMarker(final Marker marker) {
//加载反弹动画
        final android.os.Handler handler = new android.os.Handler();
        final long start = SystemClock.uptimeMillis();

        Projection proj = aMap.getProjection();
        final LatLng target = marker.getPosition();
        // The screen offset is turned back into a LatLng so the blend below can work in map
        // coordinates; startPoint is a new Point, so target is not changed.
        Point startPoint = proj.toScreenLocation(target);
        startPoint.offset(0, -100);
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final android.view.animation.Interpolator interpolator =
                new android.view.animation.BounceInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // Progress is elapsed/1500, so after 750 ms the interpolator receives 0.5; t = 0
                // places the marker at the start point and t = 1 places it on the target.
                float t = interpolator.getInterpolation(elapsed / 1500f);
                double lng = t * target.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * target.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // About 16 ms between frames, roughly 60 per second, until the interpolated
                    // value reaches 1 once the 1500 ms have passed.
                    handler.postDelayed(this, 16);
                }
            }
        });
    }


    /**
     * Moves the marker from the top edge of the screen, in the same column, down onto its current
     * position over 800 ms, speeding up as it goes.
     */
    private void animateMarkerToTop(final Marker marker) {
        final android.os.Handler handler = new android.os.Handler();
        final long start = SystemClock.uptimeMillis();
        final LatLng markerLatlng = marker.getPosition();
        Projection projection = aMap.getProjection();
        Point markerPoint = projection.toScreenLocation(markerLatlng);
        // Screen y = 0 is the top edge of the map view, so the start LatLng sits straight above
        // the marker.
        final LatLng startLatLng = projection
                .fromScreenLocation(new Point(markerPoint.x, 0));
        final long duration = 800;
        final android.view.animation.Interpolator interpolator = new android.view.animation.AccelerateInterpolator();
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // AccelerateInterpolator squares the progress: at 400 ms the input is 0.5 and t is
                // 0.25, so the marker has covered a quarter of the way down.
                float t = interpolator.getInterpolation((float) elapsed
                        / duration);
                double lng = t * markerLatlng.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * markerLatlng.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    handler.postDelayed(this, 16);
                }
            }
        });
    }

    /**
     * Maps whole zoom levels to a search radius: 19 gives 100, 18 gives 500, 17 gives 1000, 16
     * gives 2000, 15 gives 3000, 14 gives 4000, and every other value gives 5000.
     */
    public double radiusForZoom(double position) {
        double radius;
        // These are exact double comparisons, so a fractional zoom such as 15.5 misses every
        // branch and gets 5000, as do all levels below 14.
        if (position == 19) {
            radius = 100;
        } else if (position == 18) {
            radius = 500;
        } else if (position == 17) {
            radius = 1000;
        } else if (position == 16) {
            radius = 2000;
        } else if (position == 15) {
            radius = 3000;
        } else if (position == 14) {
            radius = 4000;
        } else if (position == 13) {
            radius = 5000;
        } else {
            radius = 5000;
        }
        return radius;
    }

    /**
     * Empty; both geocode callbacks do nothing.
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {

    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }


}
