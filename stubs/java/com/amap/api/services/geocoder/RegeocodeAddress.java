// Stand-in for the AMap search SDK (a remote geocoding service that can't be reached here): an
// address.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
    private final String formatAddress, adCode, province, city, district;

    public RegeocodeAddress(String formatAddress, String adCode, String province, String city, String district) {
        this.formatAddress = formatAddress;
        this.adCode = adCode;
        this.province = province;
        this.city = city;
        this.district = district;
    }

    public String getFormatAddress() { return formatAddress; }
    public String getAdCode() { return adCode; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
}
