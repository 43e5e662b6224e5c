package com.torsaren.miaoxiaoguanggao.utils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

public class AMapUtil {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /** The map's point type as the search service's point type. */
    public static LatLonPoint convertToLatLonPoint(LatLng latLng) {
        return new LatLonPoint(latLng.latitude, latLng.longitude);
    }

    /** A GCJ-02 (AMap) point in BD-09 (Baidu) coordinates, as {latitude, longitude}. */
    public static double[] gaoDeToBaidu(double lat, double lon) {
        double z = Math.sqrt(lon * lon + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lon) + 0.000003 * Math.cos(lon * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
