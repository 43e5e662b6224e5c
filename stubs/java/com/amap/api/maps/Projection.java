// Stand-in for the AMap 3D map SDK (a renderer that can't run here): screen/map conversion. Plain
// equirectangular mapping: the camera target sits at the view centre, 256 * 2^zoom px per 360 deg.
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {
    private final CameraPosition camera;
    private final int width, height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    private double scale() { return 256 * Math.pow(2, camera.zoom) / 360; }

    public Point toScreenLocation(LatLng p) {
        return new Point((int) Math.round(width / 2.0 + (p.longitude - camera.target.longitude) * scale()),
                (int) Math.round(height / 2.0 - (p.latitude - camera.target.latitude) * scale()));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(camera.target.latitude - (p.y - height / 2.0) / scale(),
                camera.target.longitude + (p.x - width / 2.0) / scale());
    }
}
