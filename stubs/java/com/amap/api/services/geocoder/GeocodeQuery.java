// Stand-in for the AMap search SDK (a remote geocoding service that can't be reached here): a
// geocode request (name, city).
package com.amap.api.services.geocoder;

public class GeocodeQuery {
    private final String city;

    public GeocodeQuery(String locationName, String city) {
        this.city = city;
    }

    public String getCity() { return city; }
}
