// Stand-in for the AMap location SDK (a device service that can't run here): a fix, or an error
// code (12: no location permission / no fix) when the launcher or test set no fix.
// The fix comes from the Java system properties amap.fix.latitude, amap.fix.longitude,
// amap.fix.adcode, amap.fix.province, amap.fix.city, amap.fix.district, amap.fix.street and
// amap.fix.address.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private int errorCode;
    private String adCode = "", province = "", city = "", district = "", street = "", address = "";

    public AMapLocation(String provider) {
        super(provider);
    }

    /** The fix from the amap.fix.* properties, or error 12 when latitude/longitude are unset. */
    static AMapLocation fromSettings() {
        AMapLocation l = new AMapLocation("lbs");
        String lat = System.getProperty("amap.fix.latitude"), lng = System.getProperty("amap.fix.longitude");
        if (lat == null || lng == null) {
            l.errorCode = ERROR_CODE_FAILURE_LOCATION_PERMISSION;
            return l;
        }
        l.setLatitude(Double.parseDouble(lat));
        l.setLongitude(Double.parseDouble(lng));
        l.setTime(System.currentTimeMillis());
        l.adCode = System.getProperty("amap.fix.adcode", "");
        l.province = System.getProperty("amap.fix.province", "");
        l.city = System.getProperty("amap.fix.city", "");
        l.district = System.getProperty("amap.fix.district", "");
        l.street = System.getProperty("amap.fix.street", "");
        l.address = System.getProperty("amap.fix.address", "");
        return l;
    }

    public int getErrorCode() { return errorCode; }
    public String getAdCode() { return adCode; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }

    @Override
    public String toString() {
        return "latitude=" + getLatitude() + "#longitude=" + getLongitude() + "#province=" + province
                + "#city=" + city + "#district=" + district + "#adCode=" + adCode + "#address=" + address
                + "#errorCode=" + errorCode;
    }
}
