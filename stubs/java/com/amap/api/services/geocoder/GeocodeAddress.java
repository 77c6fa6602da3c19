/* Stand-in for the map services' GeocodeAddress: a formatted address and its point. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

public final class GeocodeAddress {
    private final PoiItem place;

    GeocodeAddress(PoiItem place) {
        this.place = place;
    }

    @Override
    public String toString() {
        return PlaceList.formatAddress(place) + " (" + place.getLatLonPoint().getLatitude() + ","
                + place.getLatLonPoint().getLongitude() + ")";
    }
}
