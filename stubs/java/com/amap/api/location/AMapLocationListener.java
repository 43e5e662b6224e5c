// Stand-in for the AMap location SDK (a device service that can't run here): the fix listener.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
