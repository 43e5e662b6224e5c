// Stand-in for the AMap 3D map SDK (a renderer that can't run here): a marker icon (a resource id
// or a default-marker hue; nothing is drawn).
package com.amap.api.maps.model;

public class BitmapDescriptor {
    final int resId;
    final float hue;

    BitmapDescriptor(int resId, float hue) {
        this.resId = resId;
        this.hue = hue;
    }
}
