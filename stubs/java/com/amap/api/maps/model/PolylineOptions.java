// Stand-in for the AMap 3D map SDK (a renderer that can't run here): line settings.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();
    float width;
    int color;

    public PolylineOptions add(LatLng... latLngs) {
        for (LatLng p : latLngs) points.add(p);
        return this;
    }

    public PolylineOptions width(float width) { this.width = width; return this; }
    public PolylineOptions useGradient(boolean useGradient) { return this; }
    public PolylineOptions color(int color) { this.color = color; return this; }
}
