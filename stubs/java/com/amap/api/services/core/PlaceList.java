/* Stand-in data for the map services: places.txt on the class path, one place a line:
   name|address|province|city|cityCode|district|lat|lng; lines starting with # are comments. */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceList {
    private static List<PoiItem> places;

    public static synchronized List<PoiItem> all() {
        if (places == null) {
            List<PoiItem> list = new ArrayList<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                    PlaceList.class.getResourceAsStream("/places.txt"), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String[] fields = line.split("\\|");
                    if (fields.length == 8 && !line.startsWith("#")) {
                        list.add(new PoiItem(fields));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Haversine distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLng = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    public static PoiItem nearest(LatLonPoint point) {
        PoiItem best = null;
        for (PoiItem place : all()) {
            if (best == null || distance(point, place.getLatLonPoint()) < distance(point, best.getLatLonPoint())) {
                best = place;
            }
        }
        return best;
    }

    /** Province, city, district and street address, as a formatted address reads. */
    public static String formatAddress(PoiItem place) {
        return place.getProvinceName() + place.getCityName() + place.getAdName() + place.getSnippet();
    }
}
