/* Stand-in for the map SDK's Projection: linear around the view's centre, 256-pixel world at zoom 0. */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class Projection {
    private final LatLng centre;
    private final int cx;
    private final int cy;
    private final double lngPerPx;
    private final double latPerPx;

    Projection(CameraPosition camera, int width, int height) {
        centre = camera.target;
        cx = width / 2;
        cy = height / 2;
        lngPerPx = 360 / (256 * Math.pow(2, camera.zoom));
        // The mapping stays linear around the centre, unlike the SDK's Mercator projection, so it
        // drifts for far points.
        latPerPx = lngPerPx * Math.cos(Math.toRadians(centre.latitude));
    }

    public Point toScreenLocation(LatLng p) {
        return new Point(cx + (int) Math.round((p.longitude - centre.longitude) / lngPerPx),
                cy - (int) Math.round((p.latitude - centre.latitude) / latPerPx));
    }

    public LatLng fromScreenLocation(Point p) {
        return new LatLng(centre.latitude - (p.y - cy) * latPerPx, centre.longitude + (p.x - cx) * lngPerPx);
    }
}
