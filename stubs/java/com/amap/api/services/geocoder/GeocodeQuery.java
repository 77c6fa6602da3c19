/* Stand-in for the map services' GeocodeQuery: a place name and a city (name or code, empty for any). */
package com.amap.api.services.geocoder;

public final class GeocodeQuery {
    final String name;
    final String city;

    public GeocodeQuery(String name, String city) {
        this.name = name;
        this.city = city;
    }
}
