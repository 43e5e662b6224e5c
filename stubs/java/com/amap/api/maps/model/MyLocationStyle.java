// Stand-in for the AMap 3D map SDK (a renderer that can't run here): the my-location layer style.
package com.amap.api.maps.model;

public class MyLocationStyle {
    long interval = 1000;
    int myLocationType;

    public MyLocationStyle interval(long interval) { this.interval = interval; return this; }
    public MyLocationStyle myLocationType(int type) { myLocationType = type; return this; }
}
