// Stand-in for the AMap search SDK (a remote geocoding service that can't be reached here): a
// geocode answer (the code only reads its query back; nothing in the code sends a geocode request).
package com.amap.api.services.geocoder;

public class GeocodeResult {
    private final GeocodeQuery query;

    public GeocodeResult(GeocodeQuery query) { this.query = query; }

    public GeocodeQuery getGeocodeQuery() { return query; }
}
