/* Stand-in for the map services' RegeocodeAddress: built from a place of the place list. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

public final class RegeocodeAddress {
    private final PoiItem place;

    RegeocodeAddress(PoiItem place) {
        this.place = place;
    }

    public String getFormatAddress() {
        return PlaceList.formatAddress(place);
    }

    public String getCity() {
        return place.getCityName();
    }

    public String getCityCode() {
        return place.getCityCode();
    }
}
