// Stand-in for the AMap 3D map SDK (a renderer that can't run here): map start settings.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public class AMapOptions {
    CameraPosition camera;

    public AMapOptions camera(CameraPosition camera) { this.camera = camera; return this; }
}
