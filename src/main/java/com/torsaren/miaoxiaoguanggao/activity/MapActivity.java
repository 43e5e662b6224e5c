/*
 * Shows a map and forwards the create, resume, pause, save-state and destroy callbacks to the
 * MapView, which needs them to manage its own lifecycle. A location style that updates every 2000
 * ms is applied to the map.
 */
package com.torsaren.miaoxiaoguanggao.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.torsaren.miaoxiaoguanggao.R;

public class MapActivity extends Activity {

    MapView mapView = null;
    MyLocationStyle locationStyle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        mapView = (MapView)findViewById(R.id.map);
        // The MapView has to receive the saved state before getMap is called on it.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
        locationStyle = new MyLocationStyle();
        locationStyle.interval(2000);
        aMap.setMyLocationStyle(locationStyle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("onDestroy","地图被销毁了");
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
