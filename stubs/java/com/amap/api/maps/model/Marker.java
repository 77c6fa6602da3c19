/* Stand-in for the map SDK's Marker: a screen-pinned icon the stand-in MapView draws (no animation renderer). */
package com.amap.api.maps.model;

import android.graphics.Canvas;
import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.TranslateAnimation;

public final class Marker {
    private final AMap map;
    private final MarkerOptions options;
    private Point pixels;
    private TranslateAnimation animation;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.options = options;
    }

    public void setPositionByPixels(int x, int y) {
        pixels = new Point(x, y);
    }

    public LatLng getPosition() {
        return pixels == null ? null : map.getProjection().fromScreenLocation(pixels);
    }

    public void setAnimation(TranslateAnimation animation) {
        this.animation = animation;
    }

    /** No renderer to play the animation on: it is kept, and the marker stays where it is. */
    public boolean startAnimation() {
        return animation != null;
    }

    /** Called by the stand-in MapView when it draws. */
    public void draw(Canvas canvas) {
        if (pixels == null || options.icon == null || options.icon.bitmap == null) {
            return;
        }
        canvas.drawBitmap(options.icon.bitmap, pixels.x - options.anchorU * options.icon.bitmap.getWidth(),
                pixels.y - options.anchorV * options.icon.bitmap.getHeight(), null);
    }
}
