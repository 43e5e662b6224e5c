// Stand-in for the AMap 3D map SDK (a renderer that can't run here): point overlay settings.
package com.amap.api.maps.model;

public class MultiPointOverlayOptions {
    BitmapDescriptor icon;
    float anchorU = 0.5f, anchorV = 0.5f;

    public MultiPointOverlayOptions icon(BitmapDescriptor icon) { this.icon = icon; return this; }
    public MultiPointOverlayOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
}
