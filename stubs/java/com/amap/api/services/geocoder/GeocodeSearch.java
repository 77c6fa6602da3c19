/* Stand-in for the map services' GeocodeSearch: answers from the place list on the main thread
   (reverse geocode: the nearest place; geocode: places whose name or address holds the text). */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {
    public static final String AMAP = "default";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The answer comes from the local place list rather than a network lookup, and the code is
     * always success: the nearest listed place is taken at any distance, while the map service
     * looks the point up online and can report error codes.
     */
    public void getFromLocationAsyn(RegeocodeQuery query) {
        RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(PlaceList.nearest(query.point)));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }

    public void getFromLocationNameAsyn(GeocodeQuery query) {
        List<GeocodeAddress> found = new ArrayList<>();
        for (PoiItem place : PlaceList.all()) {
            boolean inCity = query.city == null || query.city.isEmpty()
                    || query.city.equals(place.getCityName()) || query.city.equals(place.getCityCode());
            if (inCity && (place.getTitle().contains(query.name) || place.getSnippet().contains(query.name))) {
                found.add(new GeocodeAddress(place));
            }
        }
        GeocodeResult result = new GeocodeResult(found);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onGeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
