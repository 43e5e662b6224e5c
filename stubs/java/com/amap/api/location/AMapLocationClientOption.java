// Stand-in for the AMap location SDK (a device service that can't run here): client options.
// Only the interval and once-flag change what the stand-in client does.
package com.amap.api.location;

/**
 * A fluent option builder whose setters return the same object. Here the GPS-first, timeout,
 * address, sensor, Wi-Fi scan, cache and latest-fix setters ignore their argument, whereas the
 * AMap SDK applies them.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }

    public enum AMapLocationProtocol { HTTP, HTTPS }

    private static AMapLocationProtocol protocol = AMapLocationProtocol.HTTP;
    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    long interval = 2000;
    boolean onceLocation;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) { this.mode = mode; return this; }
    public AMapLocationClientOption setGpsFirst(boolean gpsFirst) { return this; }
    public AMapLocationClientOption setHttpTimeOut(long timeout) { return this; }
    public AMapLocationClientOption setInterval(long interval) { this.interval = interval; return this; }
    public AMapLocationClientOption setNeedAddress(boolean needAddress) { return this; }
    public AMapLocationClientOption setOnceLocation(boolean once) { this.onceLocation = once; return this; }
    public AMapLocationClientOption setOnceLocationLatest(boolean latest) { return this; }
    public AMapLocationClientOption setSensorEnable(boolean enable) { return this; }
    public AMapLocationClientOption setWifiScan(boolean wifiScan) { return this; }
    public AMapLocationClientOption setLocationCacheEnable(boolean enable) { return this; }

    public static void setLocationProtocol(AMapLocationProtocol p) { protocol = p; }
}
