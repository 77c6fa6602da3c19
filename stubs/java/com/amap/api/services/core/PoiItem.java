/* Stand-in for the map services' PoiItem: one place of the stand-in place list. */
package com.amap.api.services.core;

public final class PoiItem {
    private final String title;
    private final String snippet;
    private final String provinceName;
    private final String cityName;
    private final String cityCode;
    private final String adName;
    private final LatLonPoint latLonPoint;

    /**
     * Built here only from a place-list line, whereas the SDK's PoiItem takes an id, point, title
     * and snippet.
     */
    PoiItem(String[] f) {
        title = f[0];
        snippet = f[1];
        provinceName = f[2];
        cityName = f[3];
        cityCode = f[4];
        adName = f[5];
        latLonPoint = new LatLonPoint(Double.parseDouble(f[6]), Double.parseDouble(f[7]));
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getAdName() {
        return adName;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }
}
