// Stand-in for the AMap 3D map SDK (a renderer that can't run here): one point of a point overlay.
package com.amap.api.maps.model;

public class MultiPointItem {
    private final LatLng latLng;
    private String customerId;
    private String title;

    public MultiPointItem(LatLng latLng) { this.latLng = latLng; }

    public LatLng getLatLng() { return latLng; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public String getCustomerId() { return customerId; }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() { return title; }
}
