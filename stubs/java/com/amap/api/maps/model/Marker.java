// Stand-in for the AMap 3D map SDK (a renderer that can't run here): a marker the map keeps
// until it is removed.
package com.amap.api.maps.model;

import java.util.List;

public class Marker {
    private LatLng position;
    private final String title;
    private final String snippet;
    private final List<Marker> map;

    public Marker(MarkerOptions options, List<Marker> map) {
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        this.map = map;
    }

    public void setPosition(LatLng position) { this.position = position; }
    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public void remove() { map.remove(this); }
}
