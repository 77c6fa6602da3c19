/* Stand-in for the map services' PoiSearch: places of the place list whose name or address holds the
   keyword and that lie within the bound, answered on the main thread; pages are numbered from 0. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private int pageNum;
        private int pageSize = 20;

        /**
         * Type and city are dropped here, so they don't narrow the search as they do in the map
         * service; a null keyword becomes empty, which every title contains, so every place inside
         * the bound matches.
         */
        public Query(String keyword, String type, String city) {
            this.keyword = keyword == null ? "" : keyword;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint centre;
        private final int radius;
        private final boolean distanceSort;

        public SearchBound(LatLonPoint centre, int radiusMetres, boolean distanceSort) {
            this.centre = centre;
            this.radius = radiusMetres;
            this.distanceSort = distanceSort;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The search runs over the local place list at call time, and the code is always success; the
     * map service searches online and can report error codes.
     */
    public void searchPOIAsyn() {
        List<PoiItem> found = new ArrayList<>();
        for (PoiItem place : PlaceList.all()) {
            if ((place.getTitle().contains(query.keyword) || place.getSnippet().contains(query.keyword))
                    && (bound == null || PlaceList.distance(bound.centre, place.getLatLonPoint()) <= bound.radius)) {
                found.add(place);
            }
        }
        if (bound != null && bound.distanceSort) {
            found.sort(Comparator.comparingDouble(p -> PlaceList.distance(bound.centre, p.getLatLonPoint())));
        }
        int size = Math.max(1, query.pageSize);
        int from = Math.min(Math.max(0, query.pageNum) * size, found.size());
        PoiResult result = new PoiResult(query,
                new ArrayList<>(found.subList(from, Math.min(from + size, found.size()))),
                (found.size() + size - 1) / size);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onPoiSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
