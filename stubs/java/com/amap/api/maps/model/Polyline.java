// Stand-in for the AMap 3D map SDK (a renderer that can't run here): a line the map keeps.
package com.amap.api.maps.model;

import java.util.List;

public class Polyline {
    private final List<LatLng> points;
    private boolean removed;

    public Polyline(PolylineOptions options) { points = options.points; }

    public List<LatLng> getPoints() { return points; }
    public void remove() { removed = true; }
    public boolean isRemoved() { return removed; }
}
