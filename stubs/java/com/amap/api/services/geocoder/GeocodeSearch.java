// Stand-in for the AMap search SDK (a remote geocoding service that can't be reached here):
// getFromLocationAsyn answers on the main looper with rCode 1000 and an address built from the
// query point and the fix settings (system properties amap.fix.adcode, amap.fix.province,
// amap.fix.city, amap.fix.district, amap.fix.address; the format address falls back to
// province + city + district, then to "lat,lng" of the query point).
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) { this.listener = listener; }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        String province = System.getProperty("amap.fix.province", "");
        String city = System.getProperty("amap.fix.city", "");
        String district = System.getProperty("amap.fix.district", "");
        String address = System.getProperty("amap.fix.address", province + city + district);
        LatLonPoint p = query.getPoint();
        if (address.isEmpty()) address = p.getLatitude() + "," + p.getLongitude();
        final RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(address,
                System.getProperty("amap.fix.adcode", ""), province, city, district));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onRegeocodeSearched(result, 1000);
        });
    }
}
